package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * <p>Represents the declaration &apos;default element namespace&apos; or 
 * &apos;default function namespace&apos; in the Prolog of a XQuery Module.</p>
 */
public class DefaultNamespaceDecl
        extends Expression
{
    /**
     * <p>Default namespace declaration for element names.</p>
     */
    public static final int ELEMENT = 2100;
    
    /**
     * <p>Default namespace declaration for function names.</p>
     */
    public static final int FUNCTION = 2101;
    
    /**
     * This holds ELEMENT or FUNCTION. Only an assertion in setType enforces that, and only when
     * assertions are enabled.
     */
    private int type;
    private Literal URI;
    
    /**
     * <p>Create an instance.</p>
     * @param type the type of this declaration. Allowed values {@link #ELEMENT}, 
     *        {@link #FUNCTION}.
     * @param uri a namespace uri. A <code>Literal</code> of type string.
     */
    public DefaultNamespaceDecl(final int type, 
                                final Literal uri)
    {
        // The constructor goes through the setters so their assertions and change notification
        // also apply to construction.
        setType(type);
        setURI(uri);
    }
    
    /**
     * <p>Retrieve namespace type.</p>
     * @return the type of this namespace declaration.
     */
    public int getType()
    {
        return this.type;
    }
    
    /**
     * <p>Retrieve namespace type as String.</p>
     * @return the type of this namespace declaration
     *         as human readable <code>String</code>.
     */
    public String getTypeAsString()
    {
        switch(getType())
        {
            case(ELEMENT):
                return "element";
            case(FUNCTION):
                return "function";
        }
        
        // This fires only with assertions enabled. Otherwise a type outside the two constants
        // yields "UnknownType".
        assert(false);
        return "UnknownType";
    }

    /**
     * <p>Set namespace declaration type.</p>
     * @param type the new type to be set
     */
    public void setType(final int type)
    {
        // When assertions are disabled, any int is stored unchecked.
        assert(type == ELEMENT || type == FUNCTION);
        this.type = type;
    }

    /**
     * <p>Retrieve namespace URI.</p>
     * @return the namespace URI from this declaration
     *         as <code>Literal</code> of type string.
     */
    public Literal getURI()
    {
        return  this.URI;
    }
    
    /**
     * <p>Set namespace URI.</p>
     * @param uri an namespace uri as <code>Literal</code>
     *        of type string.
     */
    public void setURI(final Literal uri)
    {
        assert(uri != null && uri.isString());
        // The notification runs before the assignment, so it receives both the old URI (null on
        // first call) and the new one.
        expressionPropertyChanged(URI, uri);
        this.URI = uri;
    }

    public void accept(final ExpressionVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }

    public int getExpressionKind()
    {
        return 22;
    }

    public Expression _cloneExpression(final CloneContext cloneContext) throws XQueryException
    {
        // The URI literal is cloned deeply and the int type is copied. Rebuilding through the
        // constructor re-runs the setter assertions on the clone.
        final Expression clone = new DefaultNamespaceDecl(this.type, 
                                                          (Literal) this.URI._cloneExpression(cloneContext));
        cloneCommonExpressionProperties(cloneContext, this, clone);
        return clone;
    }

}
