package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

import java.util.Map;

/**
 * Represents a computed attribute constructor expression.
 */
public class CompAttrConstructor extends Expression {
    /**
     * Creates a new <code>CompAttrConstructor</code> with the specified name.
     * @param name  the expression which evaluates to the name of the attribute
     * being constructed
     */
    public CompAttrConstructor(Expression name) {
        // Chains to the three-argument form, so the value expression and the namespace context
        // both start as null.
        this(name, null);
    }
    
    /**
     * Creates a new <code>CompAttrConstructor</code> with the specified name
     * and value.
     * @param name  the expression which evaluates to the name of the attribute
     * being constructed
     * @param initialExpression     the expression which evaluates to the
     * value of the attribute being constructed
     */
    public CompAttrConstructor(Expression name, Expression initialExpression) {
        this(name, initialExpression, null);
    }
    
    /**
     * Creates a new <code>CompAttrConstructor</code> with the specified name,
     * value, and prefix to URI mappings.
     * @param name  the expression which evaluates to the name of the attribute
     * being constructed
     * @param initialExpression     the expression which evaluates to the
     * value of the attribute being constructed
     * @param nsContext     the prefix to URIs mappings of this expression
     */
    public CompAttrConstructor(Expression name, Expression initialExpression, Map nsContext) {
        // Goes through the setters instead of writing fields, so expressionPropertyChanged sees
        // each new child with null as the previous value.
        setName(name);
        setExpression(initialExpression);
        setNsContext(nsContext);
    }
    
    /**
     * Returns the name of the attribute being constructed.
     * @return  the name of the attribute being constructed (never
     * <code>null</code>)
     */
    public Expression getName() {
        return name;
    }
    
    /**
     * Sets the name of the attribute being constructed.
     * @param name  the new name of the attribute being constructed
     * (must not be <code>null</code>)
     */
    public void setName(Expression name) {
        assert name != null;
        
        // Runs before the field is overwritten, so the notification still receives the outgoing
        // child along with the new one.
        expressionPropertyChanged(this.name, name);
        this.name = name;
    }
    
    /**
     * Returns the initial value of the attribute being constructed as an
     * <code>Expression</code>.
     * @return  the initial value of the attribute being constructed
     */
    public Expression getExpression() {
        return expression;
    }
    
    /**
     * Indicates if this <code>CompAttrConstructor</code> has an initial value.
     * @return  <code>true</code> if this <code>CompAttrConstructor</code>
     * has an initial value, otherwise <code>false</code>
     */
    public boolean hasExpression() {
        return expression != null;
    }
    
    /**
     * Sets the initial value of the attribute being constructed.
     * @param expression    the new initial value of the attribute being
     * constructed
     */
    public void setExpression(Expression expression) {
        // Unlike setName, null is accepted here; it means the attribute has no value expression,
        // which hasExpression reports as false.
        expressionPropertyChanged(this.expression, expression);
        this.expression = expression;
    }
    
    /**
     * Returns the prefix-to-URI mapping of this expression.
     * @return  the prefix-to-URI mapping of this expression, or
     * <code>null</code> if none
     */
    public Map getNsContext() {
        return nsContext;
    }
    
    /**
     * Sets the prefix-to-URI mapping of this expression.
     * @param nsContext     the new prefix-to-URI mapping of this expression,
     * or <code>null</code> to indicate no context
     */
    public void setNsContext(Map nsContext) {
        // The map is stored as given. The clone below passes the same reference, so the original
        // and its clones share one map.
        this.nsContext = nsContext;
    }
    
    public void accept(ExpressionVisitor v) throws XQueryException {
        v.visit(this);
    }
    
    public int getExpressionKind() {
        return 12;
    }
    
    public Expression _cloneExpression(CloneContext cx) throws XQueryException {
        // Name and value are cloned, but nsContext is shared. The null check keeps an absent value
        // absent in the clone.
        Expression result = new CompAttrConstructor(
            name._cloneExpression(cx), 
            (expression == null) ? null : expression._cloneExpression(cx),
            nsContext);
        // Runs after the clone is fully built, so it receives a complete result.
        cloneCommonExpressionProperties(cx, this, result);
        return result;
    }
    
    private Expression name;
    private Expression expression;
    private Map nsContext;
}
