// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.extra;

import com.qualabex.xquery.saxon.event.ProxyReceiver;
import com.qualabex.xquery.saxon.expr.PathMap;

/**
 * The filter that projects a source document to the paths a query uses. Document projection
 * is not available.
 */

public class Projector extends ProxyReceiver {

    public Projector(PathMap.PathMapRoot root) {
        throw new UnsupportedOperationException("Operation requires a license for schema-aware processing");
    }

}
