// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxonica.validate.SchemaAwareConfiguration;

/**
 * A reference by name to a schema component in a symbol space.
 */

public interface ComponentReference {

    /**
     * Get the fingerprint of the name of the referenced component
     */

    public int getFingerprint();

    /**
     * Get the symbol space of the referenced component, one of the {@link SymbolSpace} codes
     */

    public int getSymbolSpace();

    public SchemaAwareConfiguration getConfiguration();

    /**
     * Get the line number of the reference in the schema document
     */

    public int getLineNumber();

    /**
     * Get the system id of the schema document holding the reference
     */

    public String getSystemId();

}
