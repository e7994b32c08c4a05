// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.type.SchemaComponent;
import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxon.type.UnresolvedReferenceException;
import com.qualabex.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.Stack;

import javax.xml.transform.SourceLocator;

/**
 * Base class of the schema components: it holds the configuration the component belongs to,
 * its location in the schema document, and its fix-up status.
 */

public abstract class SchemaStructure implements SchemaComponent, SourceLocator {

    private SchemaAwareConfiguration config;
    private String systemId;
    private String publicId;
    private int lineNumber = -1;
    private int columnNumber = -1;

    /**
     * 0 = not fixed up, 2 = being fixed up, 3 = fixed up, 4 = invalid
     */
    private int fixupStatus = 0;

    /**
     * Get the configuration the component belongs to
     */

    public SchemaAwareConfiguration getConfiguration() {
        return config;
    }

    /**
     * Set the configuration the component belongs to
     */

    public void setConfiguration(SchemaAwareConfiguration config) {
        this.config = config;
    }

    /**
     * Copy the location of the component in its schema document from a locator
     */

    public void setLocator(SourceLocator locator) {
        systemId = locator.getSystemId();
        publicId = locator.getPublicId();
        lineNumber = locator.getLineNumber();
        columnNumber = locator.getColumnNumber();
    }

    public String getSystemId() {
        return systemId;
    }

    public String getPublicId() {
        return publicId;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public int getFixupStatus() {
        return fixupStatus;
    }

    public void setFixupStatus(int status) {
        fixupStatus = status;
    }

    /**
     * The validation status is the fix-up status
     */

    public int getValidationStatus() {
        return fixupStatus;
    }

    /**
     * A component that refers to no other component by derivation or content can't be part of
     * a cycle, so there is nothing to check.
     */

    public void lookForCycles(Stack refStack, SchemaCompiler compiler)
            throws SchemaException, UnresolvedReferenceException {
    }

}
