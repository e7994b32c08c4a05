// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.ptree;

import com.qualabex.xquery.saxon.event.Sink;
import com.qualabex.xquery.saxon.trans.XPathException;

/**
 * The emitter of the ptree output method, which is not available.
 */

public class PTreeEmitter extends Sink {

    public void open() throws XPathException {
        throw new XPathException("Operation requires a license for schema-aware processing");
    }

}
