package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraTools;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.GenerationContext;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

/**
 * Projection (SELECT list) of a relation. The parameters are the items of
 * the select list, never null; items added through addItem are RenameItems,
 * each with a name that is unique within the projection.
 */
public class UnOpProject extends UnaryAlgebra {

    /**
     * True for SELECT DISTINCT.
     */
    private boolean _distinct = false;

    /**
     * Gives the names of new columns.
     */
    private final GenerationContext _generationContext;

    /**
     * A projection of the relation with no items yet.
     */
    public UnOpProject(Expression relation, GenerationContext generationContext) {
        super(relation, AlgebraTools.CreateList());
        _generationContext = generationContext;
    }

    /**
     * A projection of the relation with one item.
     */
    public UnOpProject(Expression relation, Expression item, GenerationContext generationContext) {
        this(relation, generationContext);
        addItem(item);
    }

    /**
     * A projection of the relation with an item for each expression of the
     * list, in list order.
     */
    public UnOpProject(Expression relation, List items, GenerationContext generationContext, boolean distinct) {
        this(relation, generationContext);
        for (int i = 0, maxI = items.size(); i < maxI; i++) {
            addItem((Expression) items.get(i));
        }
        setDistinct(distinct);
    }

    public boolean getDistinct() {
        return _distinct;
    }

    public void setDistinct(boolean distinct) {
        _distinct = distinct;
    }

    /**
     * The live list of items, the same list as getParameterList.
     */
    public List getItemList() {
        return getParameterList();
    }

    public RenameItem getItem(int index) {
        return (RenameItem) getItemList().get(index);
    }

    /**
     * Adds the expression as item and returns the item. A RenameItem is added
     * as it is; any other expression is wrapped in a new RenameItem. The name
     * of a RenameItem, or of the projection item an attribute expression
     * refers to, is kept if no other item has it; otherwise a new name is
     * generated.
     */
    public Expression addItem(Expression expr) {
        String name = null;
        int kind = expr.getExpressionKind();
        if (kind == Expression.RENAME_ITEM
            || (kind == Expression.ATTRIBUTE_EXPRESSION && ((AttributeExpression) expr).getUnderlyingExpr().getExpressionKind() == Expression.RENAME_ITEM)) {
            name = expr.getName();
        }
        if (name == null || getAttribute(name) != null) {
            name = _generationContext.getColumnAliasName();
        }
        return addRenamedItem(expr, name);
    }

    /**
     * Adds the expression as item under a newly generated name and returns the
     * item.
     */
    public Expression addItemForceRename(Expression expr) {
        return addRenamedItem(expr, _generationContext.getColumnAliasName());
    }

    /**
     * Adds the given RenameItem as it is, keeping its name, and returns it.
     */
    public Expression addItemWithoutRename(Expression item) {
        assert item.getExpressionKind() == Expression.RENAME_ITEM : "Not a rename item " + item;
        _parameterList.add(item);
        item.setFather(this);
        return item;
    }

    private Expression addRenamedItem(Expression expr, String name) {
        Expression item;
        if (expr.getExpressionKind() == Expression.RENAME_ITEM) {
            ((RenameItem) expr).setName(name);
            item = expr;
        } else {
            item = new RenameItem(expr, name);
        }
        return addItemWithoutRename(item);
    }

    /**
     * Returns the expression below any RenameItems.
     */
    public static Expression GetRealExpression(Expression expr) {
        while (expr != null && expr.getExpressionKind() == Expression.RENAME_ITEM) {
            expr = ((RenameItem) expr).getOperand();
        }
        return expr;
    }

    /**
     * A projection with one item, used as a value, has the type of that item;
     * otherwise it has no type.
     */
    public JdbcType getJdbcType() {
        List itemList = getItemList();
        if (itemList.size() == 1) {
            return ((Expression) itemList.get(0)).getJdbcType();
        }
        return super.getJdbcType();
    }

    // Interface Relation

    public Expression getFirstAttribute() {
        assert !getItemList().isEmpty();
        return (Expression) getItemList().get(0);
    }

    public List getAllAttributes() {
        return getItemList();
    }

    /**
     * Returns the item with the given name, null if there is none.
     */
    public Expression getAttribute(String name) {
        List itemList = getItemList();
        for (int i = 0, maxI = itemList.size(); i < maxI; i++) {
            Expression item = (Expression) itemList.get(i);
            if (name.equals(item.getName())) {
                return item;
            }
        }
        return null;
    }

    public int getExpressionKind() {
        return 35;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    /**
     * The operand is a relation, or a grouping of one.
     */
    public boolean isValidOperand(Expression operand) {
        return operand != null && (IsRelation(operand) || operand.getExpressionKind() == Expression.UN_OP_GROUP);
    }
}
