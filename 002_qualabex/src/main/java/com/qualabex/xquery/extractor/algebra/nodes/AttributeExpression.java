package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;
import java.util.Map;

/**
 * A reference to a column of a relation: the underlying expression is the
 * column (an attribute of a table, an item of a projection, ...) and the
 * table instance is the RenameRelation through which it is seen, or null
 * when the column is referred to without a table instance.
 * <p>
 * The underlying expression belongs to its relation, so it is not a child of
 * this node and its father is left unchanged. Two attribute expressions are
 * equal when they refer to the same column through the same table instance.
 */
public final class AttributeExpression extends Expression {

    /**
     * The table instance, may be null.
     */
    private RenameRelation _tableInstance;

    /**
     * The referred column.
     */
    private Expression _underlyingExpr;

    public AttributeExpression(RenameRelation tableInstance, Expression underlyingExpr) {
        setTableInstance(tableInstance);
        setUnderlyingExpr(underlyingExpr);
    }

    /**
     * The copy refers to the clones of the table instance and of the
     * underlying expression if these were cloned in the same run, otherwise
     * to the same ones as this.
     */
    protected synchronized Object clone(Map clonedExprs) throws CloneNotSupportedException {
        AttributeExpression retVal = (AttributeExpression) super.clone(clonedExprs);

        RenameRelation clonedTableInstance = (RenameRelation) clonedExprs.get(_tableInstance);
        if (clonedTableInstance != null) {
            retVal._tableInstance = clonedTableInstance;
        }
        Expression clonedUnderlyingExpr = (Expression) clonedExprs.get(_underlyingExpr);
        if (clonedUnderlyingExpr != null) {
            retVal._underlyingExpr = clonedUnderlyingExpr;
        }
        return retVal;
    }

    public RenameRelation getTableInstance() {
        return _tableInstance;
    }

    public void setTableInstance(RenameRelation tableInstance) {
        _tableInstance = tableInstance;
    }

    public Expression getUnderlyingExpr() {
        return _underlyingExpr;
    }

    private void setUnderlyingExpr(Expression underlyingExpr) {
        assert isValidUnderlyingExpression(underlyingExpr) : "Invalid underlying expression " + underlyingExpr;
        _underlyingExpr = underlyingExpr;
    }

    /**
     * Columns are attributes of tables (1), table functions (47), temp tables
     * (32), update temp tables (54) and XML tables (142), items of projections
     * (40), or other attribute expressions (3).
     */
    public boolean isValidUnderlyingExpression(Expression expr) {
        if (expr == null) {
            return false;
        }
        switch (expr.getExpressionKind()) {
            case Expression.ATTRIBUTE:
            case Expression.ATTRIBUTE_EXPRESSION:
            case Expression.TEMP_TABLE_ATTRIBUTE:
            case Expression.RENAME_ITEM:
            case Expression.TABLE_FUNCTION_ATTRIBUTE:
            case Expression.UTEMP_TABLE_ATTRIBUTE:
            case Expression.XMLQUERYTABLE_ATTRIBUTE:
                return true;
            default:
                return false;
        }
    }

    /**
     * The name of the referred column.
     */
    public String getName() {
        return _underlyingExpr.getName();
    }

    /**
     * The type of the referred column; an attribute expression has no type of
     * its own.
     */
    public JdbcType getJdbcType() {
        return _underlyingExpr.getJdbcType();
    }

    /**
     * True if this is a target column of an insert or update, i.e. it is, by
     * itself or inside an expression list, at an even position of the
     * column/value pairs of an UnOpChange.
     */
    public boolean isUpdateTarget() {
        Expression target = this;
        Expression father = getFather();
        if (father != null && father.getExpressionKind() == Expression.EXPRESSION_LIST) {
            target = father;
            father = father.getFather();
        }
        if (father != null && father.getExpressionKind() == Expression.UN_OP_CHANGE) {
            List pairs = ((UnOpChange) father).getParameterList();
            for (int i = 0, maxI = pairs.size(); i < maxI; i += 2) {
                if (pairs.get(i) == target) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces the underlying expression; the father of the new one is not
     * changed.
     */
    public boolean replaceChild(Expression oldChild, Expression newChild) {
        assert oldChild != null && newChild != null;
        if (_underlyingExpr == oldChild) {
            setUnderlyingExpr(newChild);
            return true;
        }
        return false;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AttributeExpression)) {
            return false;
        }
        AttributeExpression other = (AttributeExpression) obj;
        return _tableInstance == other._tableInstance && _underlyingExpr.equals(other._underlyingExpr);
    }

    public int hashCode() {
        int tableInstanceHash = (_tableInstance == null) ? 0 : _tableInstance.hashCode();
        return 31 * tableInstanceHash + _underlyingExpr.hashCode();
    }

    public int getExpressionKind() {
        return 3;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
}
