// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.sdoc;

import com.qualabex.xquery.saxon.event.PipelineConfiguration;
import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxonica.schema.SchemaCompiler;

import javax.xml.transform.Source;

/**
 * Reads schema documents for the schema compiler. Reading is not available.
 */

public class SchemaReader {

    /**
     * @param expected the namespace the schema must have as its target namespace, or null
     */

    public static SchemaDocument read(Source source, SchemaCompiler compiler, PipelineConfiguration pipe, String expected)
            throws SchemaException {
        throw new SchemaException("Operation requires a license for schema-aware processing");
    }

}
