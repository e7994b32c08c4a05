// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.extra;

import com.qualabex.xquery.saxon.expr.Expression;
import com.qualabex.xquery.saxon.expr.XPathContext;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.sort.AtomicComparer;
import com.qualabex.xquery.saxon.trans.XPathException;

/**
 * The items of a sequence indexed by the index() extension function, which is not available.
 */

public abstract class IndexedValue {

    public abstract SequenceIterator iterate() throws XPathException;

    /**
     * Find the items whose key, computed by the key expression, matches one of the given keys
     * @param flag a lookup option, false for the find() extension function
     */

    public abstract SequenceIterator findItems(Expression keyExpression, SequenceIterator keys, boolean flag,
                                               AtomicComparer comparer, XPathContext context) throws XPathException;

}
