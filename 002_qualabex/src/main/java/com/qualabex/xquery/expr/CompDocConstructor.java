package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * Represents a computed document constructor expression.
 */
public class CompDocConstructor extends Expression {
    /**
     * Creates a new <code>CompDocConstructor</code> with the specified
     * expression.
     * @param initialExpression     the expression which evaluates to the
     * content of the document node being constructed
     */
    public CompDocConstructor(Expression initialExpression) {
        // Uses the setter so the non-null assertion and the change notification apply from
        // construction on.
        setExpression(initialExpression);
    }
    
    /**
     * Returns the initial content of the document node being constructed
     * as an <code>Expression</code>.
     * @return  The initial content of the document node being constructed
     * (never <code>null</code>)
     */
    public Expression getExpression() {
        return expression;
    }
    
    /**
     * Sets the content of the document node being constructed.
     * @param expression    the new content of the document node being
     * constructed (must not be <code>null</code>)
     */
    public void setExpression(Expression expression) {
        // Content is required here, unlike the optional value of attribute and element
        // constructors; the check runs only with assertions enabled.
        assert expression != null;
        
        expressionPropertyChanged(this.expression, expression);
        this.expression = expression;
    }
    
    public void accept(ExpressionVisitor v) throws XQueryException {
        v.visit(this);
    }
    
    public int getExpressionKind() {
        return 14;
    }
    
    public Expression _cloneExpression(CloneContext cx) throws XQueryException {
        // Cloned without a null guard, because the setter requires the content to be present.
        Expression result = new CompDocConstructor(expression._cloneExpression(cx));
        cloneCommonExpressionProperties(cx, this, result);
        return result;
    }
    
    private Expression expression;
}
