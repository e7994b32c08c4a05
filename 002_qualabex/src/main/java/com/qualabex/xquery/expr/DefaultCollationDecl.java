package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * Represents a "declare default collation" declaration expression.
 */
public class DefaultCollationDecl extends Expression {
    /**
     * Creates a new <code>DefaultCollationDecl</code> with the specified
     * URI literal.
     * @param collation     the collation URI (must not be <code>null</code>)
     */
    public DefaultCollationDecl(Literal collation) {
        setCollation(collation);
    }
    
    /**
     * Returns the URI literal which specifies the collation.
     * @return          the collation URI (never <code>null</code>)
     */
    public Literal getCollation() {
        return collation;
    }
    
    /**
     * Sets the URI literal which specifies the collation.
     * @param collation     the new collation URI (must not be
     * <code>null</code>)
     */
    public void setCollation(Literal collation) {
        // The literal must be non-null and have type 1703. Both conditions are checked only when
        // assertions are enabled.
        assert collation != null && collation.getType() == Literal.STRING;
        
        expressionPropertyChanged(this.collation, collation);
        this.collation = collation;
    }

    public void accept(ExpressionVisitor v) throws XQueryException {
        v.visit(this);
    }

    public int getExpressionKind() {
        return 21;
    }
    
    public Expression _cloneExpression(CloneContext cx) throws XQueryException {
        // The clone is cast back to Literal, so a clone of any other class throws
        // ClassCastException here.
        Expression result = new DefaultCollationDecl((Literal)(collation._cloneExpression(cx)));
        cloneCommonExpressionProperties(cx, this, result);
        return result;
    }
    
    private Literal collation;
}
