package com.qualabex.xml.schema;

import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.saxon.om.NamePool;
import com.qualabex.xquery.saxon.type.SchemaType;
import com.qualabex.xquery.saxonica.schema.ElementDecl;

/**
 * This is the Saxon backed implementation of the ElementDeclaration interface 
 * used to describe schema declarations in the query environment.
 */
public class SchemaElementDeclaration extends ElementDeclaration 
{   
    private ElementDecl declaration_;

    /**
     * Create a new SchemaElementDeclaration that reflects the information 
     * stored in the underlying Saxon ElementDecl declaration. 
     * @param declaration the declaration on which this implementation will be based
     */
    public SchemaElementDeclaration( ElementDecl declaration )
    { 
        // getQName and getSchemaType dereference the wrapped declaration without checks, so it
        // must never be null.
        assert declaration != null;
        declaration_ = declaration; 
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Declaration decl)
    {
        // Two Saxon-backed declarations are equal only when they wrap the very same ElementDecl
        // instance; any other kind of declaration falls back to the superclass rule.
        if( decl instanceof SchemaElementDeclaration )
            return declaration_ == ((SchemaElementDeclaration)decl).declaration_;
        return super.equals(decl);
    }

    /**
     * {@inheritDoc}
     */
    public QName getQName()
    {
        int fp = declaration_.getFingerprint();
        String prefix = NamePool.getDefaultNamePool().getPrefix(fp);
        String name = NamePool.getDefaultNamePool().getLocalName( fp );
        String uri = NamePool.getDefaultNamePool().getURI( fp );
        // Saxon reports "no prefix" and "no namespace" as empty strings, while the ellefen QName
        // uses null for them.
        prefix = SchemaManager.saxon2ddtekNamespace( prefix );
        uri = SchemaManager.saxon2ddtekNamespace( uri );
        return new QName( prefix, name, uri );
    }

    public ElementDecl getElementDecl()
    { return declaration_; }

    /**
     * Return the schema defined type associated with the element declaration.
     * @return the schema provided type information.
     */
    public SchemaType getSchemaType()
    { return declaration_.getType(); }
}
