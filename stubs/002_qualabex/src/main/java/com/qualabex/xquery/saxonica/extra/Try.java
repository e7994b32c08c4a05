// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.extra;

import com.qualabex.xquery.saxon.functions.SystemFunction;

/**
 * The try() extension function. Its implementation belongs to the schema-aware
 * processing, which is not available.
 */

public abstract class Try extends SystemFunction {
}
