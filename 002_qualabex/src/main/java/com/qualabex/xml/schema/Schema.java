package com.qualabex.xml.schema;

import com.qualabex.xquery.saxon.om.NamePool;
import com.qualabex.xquery.saxon.type.SchemaType;
import com.qualabex.xquery.saxonica.schema.ElementDecl;
import com.qualabex.xquery.saxonica.schema.PreparedSchema;
import com.qualabex.xquery.saxonica.schema.SingleNamespaceSchema;
import com.qualabex.xquery.saxonica.validate.SchemaAwareConfiguration;
import com.qualabex.xquery.util.SaxonConfiguration;

public class Schema
{    
    /**
     * preparedschema must be a SingleNamespaceSchema. Without assertions, any other type fails at
     * the cast with ClassCastException. The name is looked up in the schema's target namespace
     * through the default NamePool, so the schema's names must be registered there.
     */
    public static SchemaType getType(PreparedSchema preparedschema, String localname)
    {
        assert preparedschema != null;
        assert (preparedschema instanceof SingleNamespaceSchema);
        
        String namespace;
        int    fingerprint;
        namespace = ((SingleNamespaceSchema)preparedschema).getTargetNamespace();
        fingerprint = NamePool.getDefaultNamePool().getFingerprint(namespace, localname);
        return preparedschema.getType(fingerprint);
    }

    /**
     * Has the same preconditions and namespace rule as getType.
     */
    public static ElementDecl getElementDecl(PreparedSchema preparedschema, String localname)
    {
        assert preparedschema != null;
        assert (preparedschema instanceof SingleNamespaceSchema);
         
        String namespace;
        int    fingerprint;
        namespace = ((SingleNamespaceSchema)preparedschema).getTargetNamespace();
        fingerprint = NamePool.getDefaultNamePool().getFingerprint(namespace, localname);
        return preparedschema.getElementDecl(fingerprint);
    }

    /**
     * Every call builds a new Saxon configuration, so schemas from separate calls share no
     * configuration.
     */
    public static PreparedSchema newInstance()
    {
        SchemaAwareConfiguration saxonschemaconfiguration;
        saxonschemaconfiguration = SaxonConfiguration.createSaxonConfiguration();
        return new PreparedSchema(saxonschemaconfiguration);
    }

    private Schema() { throw new RuntimeException("Intstantiation not allowed."); }
}
