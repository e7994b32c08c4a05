package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.Map;

/**
 * Delete of the rows of a relation. The operand holds the relation to delete
 * from, the update relation, alone, under a restriction, or joined with
 * other relations.
 */
public final class UnOpDelete extends UnaryAlgebra {

    /**
     * The table instance rows are deleted from; it is part of the operand.
     */
    private RenameRelation _updateRelation;

    /**
     * The algebra that fills the temporary table this delete reads from,
     * null if it needs none.
     */
    private Expression _uTempTable = null;

    public UnOpDelete(RenameRelation updateRelation, Expression operand) {
        super(operand);
        assert updateRelation != null;
        _updateRelation = updateRelation;
    }

    /**
     * The copy refers to the clone of the update relation.
     */
    protected synchronized Object clone(Map clonedExprs) throws CloneNotSupportedException {
        UnOpDelete retVal = (UnOpDelete) super.clone(clonedExprs);
        RenameRelation clonedUpdateRelation = (RenameRelation) clonedExprs.get(_updateRelation);
        if (clonedUpdateRelation != null) {
            retVal._updateRelation = clonedUpdateRelation;
        }
        return retVal;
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

    public int getExpressionKind() {
        return 49;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    /**
     * The operand is the update relation, a restriction or a join.
     */
    public boolean isValidOperand(Expression operand) {
        return operand != null && IsRelation(operand);
    }
}
