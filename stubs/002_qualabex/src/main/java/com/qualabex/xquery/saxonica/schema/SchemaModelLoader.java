// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxonica.validate.SchemaAwareConfiguration;

import javax.xml.transform.Source;

/**
 * Loads an exported schema component model. Loading is not available.
 */

public class SchemaModelLoader {

    public SchemaModelLoader(SchemaAwareConfiguration config) {
    }

    public PreparedSchema load(Source source) throws SchemaException {
        throw new SchemaException("Operation requires a license for schema-aware processing");
    }

}
