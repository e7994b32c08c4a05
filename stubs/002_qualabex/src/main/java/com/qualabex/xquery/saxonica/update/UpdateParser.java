// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.update;

import com.qualabex.xquery.saxon.query.QueryParser;

/**
 * The query parser for the XQuery Update syntax, which is not available.
 */

public class UpdateParser extends QueryParser {

    public UpdateParser() {
        throw new UnsupportedOperationException("Operation requires a license for schema-aware processing");
    }

}
