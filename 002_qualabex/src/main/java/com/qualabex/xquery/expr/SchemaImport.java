/*
 * Represents a schema import: the prefix, the target-namespace literal and the optional location
 * list live in the Import parent, and this class adds a default-element-namespace flag. The
 * one-argument constructor leaves the flag false. Cloning copies the target namespace and, when
 * present, the locations. It then builds a new import with the same prefix and flag.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

public class SchemaImport extends Import {
    
    private boolean defaultElementNamespace = false;

    public SchemaImport(Literal targetNamespace) {
        super(targetNamespace);
    }

    public SchemaImport(String prefix, Literal targetNamespace, ExpressionList locations, boolean defaultElementNamespace) {
        super(prefix, targetNamespace, locations);
        setDefaultElementNamespace(defaultElementNamespace);
    }

    public boolean isDefaultElementNamespace() {
        return defaultElementNamespace;
    }

    public void setDefaultElementNamespace(boolean defaultElementNamespace) {
        this.defaultElementNamespace = defaultElementNamespace;
    }
    
    public void accept(ExpressionVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public int getExpressionKind() {
        return 60;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        // The cast assumes that cloning a Literal yields a Literal; otherwise a ClassCastException
        // is thrown.
        Literal tn = (Literal)getTargetNamespace()
            ._cloneExpression(cloneContext);
        // Without locations the clone receives null, not an empty list.
        ExpressionList l = hasLocations()
            ? getLocations().cloneExpressionList(cloneContext)
            : null;
        Expression clone = new SchemaImport(
            getPrefix(),
            tn,
            l,
            this.defaultElementNamespace
        );
        cloneCommonExpressionProperties(cloneContext, this, clone);
        return clone;
    }
    
}
