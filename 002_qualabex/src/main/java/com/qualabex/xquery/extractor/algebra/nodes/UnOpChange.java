package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraTools;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.Map;

/**
 * Insert (type 1) or update (type 2) of the rows of a relation. The
 * parameters are pairs of a target column (or an ExpressionList of target
 * columns) and its value: [target1, value1, target2, value2, ...]. The operand
 * holds the relation that is changed, the update relation, alone, under a
 * restriction, or joined with other relations.
 */
public final class UnOpChange extends UnaryAlgebra {

    private final int _type;

    /**
     * The table instance that is changed; it is part of the operand.
     */
    private RenameRelation _updateRelation;

    /**
     * The algebra that fills the temporary table this change reads from,
     * null if it needs none.
     */
    private Expression _uTempTable = null;

    public UnOpChange(int type, RenameRelation updateRelation, Expression operand) {
        super(operand);
        assert type == 1 || type == 2 : "Invalid change type " + type;
        assert updateRelation != null;
        _type = type;
        _updateRelation = updateRelation;
    }

    /**
     * The copy refers to the clone of the update relation.
     */
    protected synchronized Object clone(Map clonedExprs) throws CloneNotSupportedException {
        UnOpChange retVal = (UnOpChange) super.clone(clonedExprs);
        RenameRelation clonedUpdateRelation = (RenameRelation) clonedExprs.get(_updateRelation);
        if (clonedUpdateRelation != null) {
            retVal._updateRelation = clonedUpdateRelation;
        }
        return retVal;
    }

    /**
     * 1 for insert, 2 for update.
     */
    public int getType() {
        return _type;
    }

    public RenameRelation getUpdateRelation() {
        return _updateRelation;
    }

    public Expression getUTempTable() {
        return _uTempTable;
    }

    public void setUTempTable(Expression uTempTable) {
        _uTempTable = uTempTable;
    }

    /**
     * Appends a target and its value to the parameters and makes this their
     * father.
     */
    public void addValuePair(Expression target, Expression value) {
        assert isValidParameter(target) && isValidParameter(value) : "Invalid value pair " + target + " = " + value;
        if (_parameterList == null) {
            _parameterList = AlgebraTools.CreateList();
        }
        _parameterList.add(target);
        _parameterList.add(value);
        target.setFather(this);
        value.setFather(this);
    }

    public int getExpressionKind() {
        return 50;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    /**
     * Targets are items or lists of items; values are items or queries.
     */
    public boolean isValidParameter(Expression parameter) {
        return parameter != null && (IsExpression(parameter) || IsRelation(parameter));
    }

    /**
     * The operand is the update relation, a restriction or a join.
     */
    public boolean isValidOperand(Expression operand) {
        return operand != null && IsRelation(operand);
    }
}
