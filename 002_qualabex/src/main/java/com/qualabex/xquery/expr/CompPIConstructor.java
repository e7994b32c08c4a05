package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * Represents a computed processing instruction constructor expression.
 */
public class CompPIConstructor extends Expression {
    /**
     * Creates a new <code>CompPIConstructor</code> with the specified
     * target.
     * @param target    the expression which evaluates to the target of the
     * processing instruction being constructed (must not be <code>null</code>)
     */
    public CompPIConstructor(Expression target) {
        // Content starts as null, which hasCharacters reports as false.
        this(target, null);
    }
    
    /**
     * Creates a new <code>CompPIConstructor</code> with the specified
     * target and content.
     * @param target    the expression which evaluates to the target of the
     * processing instruction being constructed (must not be <code>null</code>)
     * @param initialExpression     the expression which evaluates to the
     * content of the processing instruction being constructed (may be empty)
     */
    public CompPIConstructor(Expression target, Expression initialExpression) {
        // The target is set first and is asserted non-null. Unlike the attribute and element
        // constructors, there is no namespace context.
        setPITarget(target);
        setCharacters(initialExpression);
    }

    /**
     * Returns the target of the processing instruction being constructed.
     * @return  the target of the processing instruction being constructed
     * (never <code>null</code>)
     */
    public Expression getPITarget() {
        return target;
    }
    
    /**
     * Sets the target of the processing instruction being constructed.
     * @param target    the new target of the processing instruction being
     * constructed (must not be <code>null</code>)
     */
    public void setPITarget(Expression target) {
        assert target != null;
        
        // Runs before the field is overwritten, so the notification still receives the outgoing
        // target along with the new one.
        expressionPropertyChanged(this.target, target);
        this.target = target;
    }
    
    /**
     * Returns the initial content of the processing instruction being
     * constructed as an <code>Expression</code>.
     * @return  the initial content of the processing instruction being
     * constructed
     */
    public Expression getCharacters() {
        return characters;
    }
    
    /**
     * Indicates if this <code>CompPIConstructor</code> has an initial
     * content.
     * @return  <code>true</code> if this <code>CompPIConstructor</code>
     * has an initial content, otherwise <code>false</code>
     */
    public boolean hasCharacters() {
        return characters != null;
    }
    
    /**
     * Sets the content of the processing instruction being constructed.
     * @param characters    the new content of the processing instruction
     * being constructed
     */
    public void setCharacters(Expression characters) {
        // Null is accepted and means a processing instruction with no content expression.
        expressionPropertyChanged(this.characters, characters);
        this.characters = characters;
    }

    public void accept(ExpressionVisitor v) throws XQueryException {
        v.visit(this);
    }
    
    public int getExpressionKind() {
        return 17;
    }
    
    public Expression _cloneExpression(CloneContext cx) throws XQueryException {
        // The target is always cloned. The content is cloned only when present, so absent content
        // stays absent in the clone.
        Expression result = new CompPIConstructor(target._cloneExpression(cx),
            (characters == null) ? null : characters._cloneExpression(cx));
        // Runs after the clone is fully built, so it receives a complete result.
        cloneCommonExpressionProperties(cx, this, result);
        return result;
    }
    
    private Expression target;
    private Expression characters;
}
