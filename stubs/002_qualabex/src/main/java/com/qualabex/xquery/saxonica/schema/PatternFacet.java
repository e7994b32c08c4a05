// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.schema;

/**
 * The pattern facet of a simple type. Only the schema compiler, which is not available, makes one.
 */

public abstract class PatternFacet extends Facet {
}
