/*
 * Holds the version of an XQuery version declaration as a string Literal, asserted non-null and of
 * type STRING on every set. Cloning copies that literal into a new declaration and copies the
 * common expression properties.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * <p>XQuery Version Declaration.</p>
 */
public class VersionDecl extends Expression {
    
    private Literal version;
    
    public VersionDecl(Literal version) {
        setVersion(version);
    }
    
    public Literal getVersion() {
        return version;
    }
    
    public void setVersion(Literal version) {
        assert version != null && version.getType() == Literal.STRING;
        
        expressionPropertyChanged(this.version, version);
        this.version = version;
    }
    
    public void accept(ExpressionVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public int getExpressionKind() {
        return 72;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        // The constructor re-runs the STRING assertion on the cloned literal.
        Literal v = (Literal) version._cloneExpression(cloneContext);
        
        Expression clone = new VersionDecl(v);
        cloneCommonExpressionProperties(cloneContext, this, clone);
        
        return clone;
    }

}
