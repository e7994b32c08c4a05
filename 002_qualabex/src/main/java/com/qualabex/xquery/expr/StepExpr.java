/*
 * Base for path steps: the predicates are kept in the inherited optional expression list, the
 * no-argument constructor passes null for them, and hasPredicates delegates to hasExpressions.
 */
package com.qualabex.xquery.expr;

/**
 * 表示XQuery表达式中的StepExpr，可带有谓词列表。
 *
 */
public abstract class StepExpr extends OptionalExpressionList {

    protected StepExpr() {
        this(null);
    }

    protected StepExpr(ExpressionList predicates) {
        setPredicates(predicates);
    }

    public boolean hasPredicates() {
        return hasExpressions();
    }

    public ExpressionList getPredicates() {
        return getExpressionList();
    }

    public void setPredicates(ExpressionList predicates) {
        setExpressionList(predicates);
    }

}
