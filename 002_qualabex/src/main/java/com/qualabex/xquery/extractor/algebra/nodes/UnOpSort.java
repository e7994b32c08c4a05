package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

/**
 * Sort (ORDER BY) of a relation. The parameters are SortSpecifications, the
 * first one being the major sort key.
 */
public final class UnOpSort extends UnaryAlgebra {

    public UnOpSort(Expression relation, List sortSpecificationList) {
        super(relation, sortSpecificationList);
    }

    /**
     * The live list of sort specifications, the same list as
     * getParameterList.
     */
    public List getSortSpecificationList() {
        return getParameterList();
    }

    /**
     * Removes every sort specification whose sort expression repeats the one
     * of an earlier specification; that one already decides the order.
     */
    public void removeDuplicateSortExpr() {
        List sortList = getSortSpecificationList();
        if (sortList == null) {
            return;
        }
        for (int i = sortList.size() - 1; i > 0; i--) {
            Expression sortExpr = ((SortSpecification) sortList.get(i)).getSortExpression();
            for (int j = 0; j < i; j++) {
                Expression earlierSortExpr = ((SortSpecification) sortList.get(j)).getSortExpression();
                if (sortExpr.equals(earlierSortExpr)) {
                    sortList.remove(i);
                    break;
                }
            }
        }
    }

    public int getExpressionKind() {
        return 38;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    /**
     * Every parameter is a SortSpecification.
     */
    public boolean isValidParameter(Expression parameter) {
        return parameter != null && parameter.getExpressionKind() == Expression.SORT_SPECIFICATION;
    }

    public boolean isValidOperand(Expression operand) {
        return operand != null && IsRelation(operand);
    }
}
