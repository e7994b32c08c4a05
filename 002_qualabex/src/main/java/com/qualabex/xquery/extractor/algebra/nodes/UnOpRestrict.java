package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraTools;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

/**
 * Restriction (WHERE) of a relation. The parameters are the predicates,
 * which are combined with AND.
 */
public final class UnOpRestrict extends UnaryAlgebra {

    public UnOpRestrict(Expression relation, List predicateList) {
        super(relation, predicateList);
    }

    /**
     * The live list of predicates, the same list as getParameterList.
     */
    public List getPredicateList() {
        return getParameterList();
    }

    /**
     * Adds the predicates of the list and makes this their father. A null
     * list adds nothing.
     */
    public void addPredicateList(List predicateList) {
        if (predicateList == null) {
            return;
        }
        assert isValidParameterList(predicateList);
        if (_parameterList == null) {
            _parameterList = AlgebraTools.CreateList();
        }
        _parameterList.addAll(predicateList);
        setThisAsFather(predicateList);
    }

    public int getExpressionKind() {
        return 37;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    /**
     * Every predicate is a boolean expression.
     */
    public boolean isValidParameter(Expression parameter) {
        return parameter != null && IsBooleanExpression(parameter);
    }

    public boolean isValidOperand(Expression operand) {
        return operand != null && IsRelation(operand);
    }
}
