// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.validate;

import com.qualabex.xquery.saxon.event.Sink;

/**
 * A receiver that watches the events of an element for a check and passes none of them on;
 * subclasses override the events they act on.
 */

public abstract class Checker extends Sink {
}
