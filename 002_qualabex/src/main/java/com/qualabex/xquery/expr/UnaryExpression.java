/*
 * Base class for nodes with exactly one required operand, which subclasses read through
 * getExpression and replace through setExpression, reporting the change before storing it.
 */
package com.qualabex.xquery.expr;

/**
 * <p>A base class for the different types of unary expressions.</p>
 */
public abstract class UnaryExpression extends Expression {
    
    private Expression expression;
    
    public UnaryExpression(Expression expression) {
        setExpression(expression);
    }
    
    public Expression getExpression() {
        return expression;
    }
    
    public void setExpression(Expression expression) {
        assert expression != null;
        
        expressionPropertyChanged(this.expression, expression);
        this.expression = expression;
    }
    
}
