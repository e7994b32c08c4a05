package com.qualabex.xml.schema;

import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.saxon.om.NamePool;
import com.qualabex.xquery.saxon.type.SchemaType;
import com.qualabex.xquery.saxonica.schema.AttributeDecl;

/**
 * Wraps a Saxon attribute declaration and reads its name from the default NamePool.
 */
public class SchemaAttributeDeclaration extends AttributeDeclaration
{
    private AttributeDecl declaration_ = null;

    public SchemaAttributeDeclaration(AttributeDecl declaration)
    {
        assert declaration != null;
        declaration_ = declaration;
    }

    /**
     * Builds a new QName on every call from the fingerprint's entries in the default NamePool. The
     * prefix and the namespace URI are passed through SchemaManager.saxon2ddtekNamespace before use.
     */
    public QName getQName()
    {
        int    fingerprint;
        String prefix;
        String localname;
        String namespace;

        fingerprint = declaration_.getFingerprint();
        prefix      = NamePool.getDefaultNamePool().getPrefix(fingerprint);
        localname   = NamePool.getDefaultNamePool().getLocalName(fingerprint);
        namespace   = NamePool.getDefaultNamePool().getURI(fingerprint);

        prefix = SchemaManager.saxon2ddtekNamespace(prefix);
        namespace = SchemaManager.saxon2ddtekNamespace(namespace);

        return new QName(prefix, localname, namespace);
    }

    public AttributeDecl getAttributeDecl()
    {
        return declaration_;
    }

    public SchemaType getSchemaType()
    {
        return declaration_.getType();
    }
}
