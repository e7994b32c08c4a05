// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica;

import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.TransformerFactoryImpl;
import com.qualabex.xquery.saxon.type.SchemaException;

import javax.xml.transform.Source;

/**
 * A transformer factory whose configuration can load schemas.
 */

public class SchemaAwareTransformerFactory extends TransformerFactoryImpl {

    public SchemaAwareTransformerFactory(Configuration config) {
        super(config);
    }

    /**
     * Add a schema to the configuration's schema cache
     */

    public void addSchema(Source schemaSource) throws SchemaException {
        getConfiguration().addSchemaSource(schemaSource);
    }

}
