package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

import java.util.Map;

/**
 * Represents a computed element constructor expression.
 */
public class CompElemConstructor extends Expression {
    /**
     * Creates a new <code>CompElemConstructor</code> with the specified name.
     * @param name  the expression which evaluates to the name of the element
     * being constructed (must not be <code>null</code>)
     */
    public CompElemConstructor(Expression name) {
        // Chains down to the three-argument form, so the content and the namespace context start
        // as null.
        this(name, null);
    }
    
    /**
     * Creates a new <code>CompElemConstructor</code> with the specified name
     * and content.
     * @param name  the expression which evaluates to the name of the element
     * being constructed (must not be <code>null</code>)
     * @param initialExpression     the expression which evaluates to the
     * content of the element being constructed (may be empty)
     */
    public CompElemConstructor(Expression name, Expression initialExpression) {
        this(name, initialExpression, null);        
    }
    
    /**
     * Creates a new <code>CompElemConstructor</code> with the specified name,
     * content, and prefix to URI mappings.
     * @param name  the expression which evaluates to the name of the element
     * being constructed (must not be <code>null</code>)
     * @param initialExpression     the expression which evaluates to the
     * content of the element being constructed (may be empty)
     * @param nsContext     the prefix-to-URI mapping of this expression
     */
    public CompElemConstructor(Expression name, Expression initialExpression, Map nsContext) {
        // Goes through the setters instead of writing fields, so the name assertion and
        // expressionPropertyChanged apply, with null as each previous value.
        setName(name);
        setExpression(initialExpression);
        setNsContext(nsContext);
    }
    
    /**
     * Returns the name of the element being constructed.
     * @return  the name of the element being constructed
     */
    public Expression getName() {
        return name;
    }
    
    /**
     * Sets the name of the element being constructed.
     * @param name  the new name of the element being constructed (must not
     * be <code>null</code>)
     */
    public void setName(Expression name) {
        assert name != null;
        
        // Runs before the field is overwritten, so the notification still receives the outgoing
        // child along with the new one.
        expressionPropertyChanged(this.name, name);
        this.name = name;
    }
    
    /**
     * Returns the initial content of the element being constructed as an
     * <code>Expression</code>.
     * @return  the initial content of the element being constructed
     */
    public Expression getExpression() {
        return expression;
    }
    
    /**
     * Indicates if this <code>CompElemConstructor</code> has an initial
     * content.
     * @return  <code>true</code> if this <code>CompElemConstructor</code>
     * has an initial content, otherwise <code>false</code>
     */
    public boolean hasExpression() {
        return expression != null;
    }
    
    /**
     * Sets the content of the element being constructed.
     * @param expression    the new content of the element being constructed
     */
    public void setExpression(Expression expression) {
        // Null is accepted here; it stands for an element with no content expression, which
        // hasExpression reports as false.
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
        return 15;
    }
    
    public Expression _cloneExpression(CloneContext cx) throws XQueryException {
        // Name and content are cloned, but nsContext is shared. The null check keeps absent
        // content absent in the clone.
        Expression result = new CompElemConstructor(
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
