package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * Represents an NCName which has been posited in computed constructors to
 * disambiguate an expression (such as an expression in a step) which otherwise
 * would be lexically ambiguous.
 */
public class CompNCName extends Expression {
    /**
     * Creates a new <code>CompNCName</code> with the specified name.
     * @param name  the name (must not be <code>null</code>)
     */
    public CompNCName(String name) {
        setName(name);
    }
    
    /**
     * Returns the name.
     * @return  the name
     */
    public String getName() {
        return name;
    }
    
    /**
     * Sets the name.
     * @param name  the name  (must not be <code>null</code>)
     */
    public void setName(String name) {
        // The name is a String, not an Expression, so unlike the other setters this one sends no
        // expressionPropertyChanged notification.
        assert name != null;
        this.name = name;
    }

    public void accept(ExpressionVisitor v) throws XQueryException {
        v.visit(this);
    }
    
    public int getExpressionKind() {
        return 77;
    }
    
    public Expression _cloneExpression(CloneContext cx) throws XQueryException {
        // The name string is passed over unchanged; String is immutable, so sharing it is enough.
        Expression result = new CompNCName(name);
        cloneCommonExpressionProperties(cx, this, result);
        return result;
    }
    
    private String name;
}
