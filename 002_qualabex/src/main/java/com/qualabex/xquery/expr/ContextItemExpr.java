/*
 * Represents the context item as a node with no operands or fields, so visiting passes only itself
 * and cloning creates a fresh node before copying the common expression properties.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * Represents a context item expression.
 */
public class ContextItemExpr extends Expression {
    public void accept(ExpressionVisitor v) throws XQueryException {
        v.visit(this);
    }
    
    public int getExpressionKind() {
        return 20;
    }
    
    public Expression _cloneExpression(CloneContext cx) throws XQueryException {
        Expression result = new ContextItemExpr();
        cloneCommonExpressionProperties(cx, this, result);
        return result;
    }
}
