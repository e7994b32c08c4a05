package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraTools;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;
import java.util.Map;

/**
 * Outer join of two relations on a list of predicates, which are combined
 * with AND. The join type indexes Constants.OUTER_JOIN_TYPE (0 is
 * LEFT OUTER JOIN, which keeps every row of the left operand).
 */
public final class BinOpOuterJoin extends BinaryAlgebra {

    private final int _joinType;

    /**
     * The join predicates, may be null when there are none.
     */
    private List _predicateList = null;

    public BinOpOuterJoin(Expression leftOperand, Expression rightOperand, int joinType, List predicateList) {
        super(leftOperand, rightOperand);
        assert joinType >= 0 && joinType < Constants.OUTER_JOIN_TYPE.length : "Invalid join type " + joinType;
        _joinType = joinType;
        setPredicateList(predicateList);
    }

    /**
     * Operands are cloned before the predicates, so that predicates find the
     * clones of the table instances they refer to.
     */
    protected synchronized Object clone(Map clonedExprs) throws CloneNotSupportedException {
        BinOpOuterJoin retVal = (BinOpOuterJoin) super.clone(clonedExprs);
        retVal.setPredicateList(cloneExprList(getPredicateList(), clonedExprs));
        return retVal;
    }

    public int getJoinType() {
        return _joinType;
    }

    public List getPredicateList() {
        return _predicateList;
    }

    private void setPredicateList(List predicateList) {
        _predicateList = predicateList;
        assert isValidParameterList(predicateList);
        setThisAsFather(_predicateList);
    }

    /**
     * Adds the predicates of the list and makes this their father. A null
     * list adds nothing.
     */
    public void addPredicateList(List predicateList) {
        if (predicateList == null) {
            return;
        }
        if (_predicateList == null) {
            _predicateList = AlgebraTools.CreateList();
        }
        _predicateList.addAll(predicateList);
        setThisAsFather(predicateList);
        assert isValidParameterList(predicateList);
    }

    /**
     * The operands are tried first, then the predicates.
     */
    public boolean replaceChild(Expression oldChild, Expression newChild) {
        boolean retVal = super.replaceChild(oldChild, newChild);
        if (!retVal) {
            retVal = replaceChildInList(getPredicateList(), oldChild, newChild);
        }
        return retVal;
    }

    // Interface Relation, as for Join

    public Expression getFirstAttribute() {
        assert false;
        return null;
    }

    public List getAllAttributes() {
        return null;
    }

    public Expression getAttribute(String name) {
        return null;
    }

    public int getExpressionKind() {
        return 13;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    /**
     * Operands are relations.
     */
    public boolean isValidOperand(Expression operand) {
        return operand != null && IsRelation(operand);
    }

    public boolean isValidParameter(Expression parameter) {
        return parameter != null && IsBooleanExpression(parameter);
    }

    public boolean isValidParameterList(List parameterList) {
        if (parameterList != null) {
            for (int i = 0, maxI = parameterList.size(); i < maxI; i++) {
                if (!isValidParameter((Expression) parameterList.get(i))) {
                    return false;
                }
            }
        }
        return true;
    }
}
