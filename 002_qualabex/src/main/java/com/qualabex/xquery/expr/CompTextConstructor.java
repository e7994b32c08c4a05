package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * Represents a computed text node constructor expression.
 */
public class CompTextConstructor extends Expression {
    /**
     * Creates a new <code>CompTextConstructor</code> with the specified
     * characters.
     * @param initialExpression     the expression which evaluates to the
     * character data of the text node being constructed
     */
    public CompTextConstructor(Expression initialExpression) {
        setExpression(initialExpression);
    }
    
    /**
     * Returns the initial character data of the text node being constructed
     * as an <code>Expression</code>.
     * @return  the initial character data of the text node being constructed
     * (never <code>null</code>)
     */
    public Expression getExpression() {
        return expression;
    }
    
    /**
     * Sets the character data of the text node being constructed.
     * @param expression    the new content of the text node being
     * constructed (must not be <code>null</code>)
     */
    public void setExpression(Expression expression) {
        assert expression != null;
        
        expressionPropertyChanged(this.expression, expression);
        this.expression = expression;
    }

    public void accept(ExpressionVisitor v) throws XQueryException {
        v.visit(this);
    }
    
    public int getExpressionKind() {
        return 16;
    }
    
    public Expression _cloneExpression(CloneContext cx) throws XQueryException {
        Expression result = new CompTextConstructor(expression._cloneExpression(cx));
        cloneCommonExpressionProperties(cx, this, result);
        return result;
    }
    
    private Expression expression;
}
