package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraTools;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.Mapper;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

/**
 * Union (UNION ALL, or UNION when distinct) of two queries. Each operand is
 * a projection or another union, so a union of n queries is a tree of n - 1
 * merges whose leaves are the projections; the columns are those of the
 * first projection.
 */
public final class BinOpMerge extends BinaryAlgebra {

    /**
     * True for UNION, false for UNION ALL.
     */
    private boolean _distinct = false;

    /**
     * The mapper of the query whose top node this is; null for inner nodes.
     */
    private Mapper _mapper = null;

    public BinOpMerge(Expression leftOperand, Expression rightOperand) {
        super(leftOperand, rightOperand);
    }

    public boolean getDistinct() {
        return _distinct;
    }

    public void setDistinct(boolean distinct) {
        _distinct = distinct;
    }

    public Mapper getMapper() {
        return _mapper;
    }

    public void setMapper(Mapper mapper) {
        _mapper = mapper;
    }

    /**
     * Returns a new list with the projections below this union, from left to
     * right.
     */
    public List getAllUnOpProjects() {
        List retVal = AlgebraTools.CreateList();
        addUnOpProjects(retVal, getLeftOperand());
        addUnOpProjects(retVal, getRightOperand());
        return retVal;
    }

    private static void addUnOpProjects(List list, Expression operand) {
        if (operand.getExpressionKind() == Expression.BIN_OP_MERGE) {
            BinOpMerge merge = (BinOpMerge) operand;
            addUnOpProjects(list, merge.getLeftOperand());
            addUnOpProjects(list, merge.getRightOperand());
        } else {
            list.add(operand);
        }
    }

    /**
     * The leftmost projection, which gives the columns of the union.
     */
    public UnOpProject getFirstUnOpProject() {
        Expression operand = getLeftOperand();
        while (operand.getExpressionKind() == Expression.BIN_OP_MERGE) {
            operand = ((BinOpMerge) operand).getLeftOperand();
        }
        return (UnOpProject) operand;
    }

    /**
     * A union of one column queries, used as a value, has the type of that
     * column.
     */
    public JdbcType getJdbcType() {
        return getFirstUnOpProject().getJdbcType();
    }

    public int getExpressionKind() {
        return 7;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    /**
     * Operands are projections, aggregates or unions.
     */
    public boolean isValidOperand(Expression operand) {
        if (operand == null) {
            return false;
        }
        switch (operand.getExpressionKind()) {
            case Expression.BIN_OP_MERGE:
            case Expression.UN_OP_PROJECT:
            case Expression.UN_OP_AGGREGATE:
                return true;
            default:
                return false;
        }
    }
}
