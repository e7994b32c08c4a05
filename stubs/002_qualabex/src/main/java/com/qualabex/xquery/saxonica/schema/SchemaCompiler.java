// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.event.PipelineConfiguration;
import com.qualabex.xquery.saxon.om.NamePool;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxonica.sdoc.SchemaDocument;
import com.qualabex.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.Collection;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

/**
 * The compiler that turns schema documents into schema components. Compiling is not available:
 * every method that reads a schema reports so.
 */

public class SchemaCompiler {

    private SchemaAwareConfiguration config;
    private PreparedSchema preparedSchema;
    private int languageVersion;

    public SchemaCompiler(SchemaAwareConfiguration config) {
        this.config = config;
        preparedSchema = new PreparedSchema(config);
    }

    public SchemaAwareConfiguration getConfiguration() {
        return config;
    }

    public NamePool getNamePool() {
        return config.getNamePool();
    }

    /**
     * Get the schema being built
     */

    public PreparedSchema getPreparedSchema() {
        return preparedSchema;
    }

    /**
     * Set the version of XML Schema to be compiled
     */

    public void setLanguageVersion(int version) {
        languageVersion = version;
    }

    /**
     * Report an error in a schema, by throwing it
     */

    public void error(String message, SourceLocator locator) throws SchemaException {
        throw new SchemaException(message, locator);
    }

    /**
     * Report a warning about a schema to the configuration's error listener
     */

    public void warning(String message, SourceLocator locator) {
        try {
            config.getErrorListener().warning(new SchemaException(message, locator));
        } catch (TransformerException err) {
            // a warning never stops the compiler
        }
    }

    public String readSchema(PipelineConfiguration pipe, String baseURI, String schemaLocation, String expected)
            throws SchemaException {
        throw new SchemaException("Operation requires a license for schema-aware processing");
    }

    public void readMultipleSchemas(PipelineConfiguration pipe, String baseURI, Collection schemaLocations, String expected)
            throws SchemaException {
        throw new SchemaException("Operation requires a license for schema-aware processing");
    }

    public String readInlineSchema(NodeInfo root, String expected, ErrorListener errorListener)
            throws SchemaException {
        throw new SchemaException("Operation requires a license for schema-aware processing");
    }

    public void validate(SchemaDocument document) throws SchemaException {
        throw new SchemaException("Operation requires a license for schema-aware processing");
    }

}
