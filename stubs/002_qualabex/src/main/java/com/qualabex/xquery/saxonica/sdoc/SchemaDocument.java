// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.sdoc;

/**
 * A schema document as read by the schema reader, which is not available.
 */

public abstract class SchemaDocument {
}
