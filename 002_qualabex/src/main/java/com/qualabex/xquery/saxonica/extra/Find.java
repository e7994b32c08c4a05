/*
 * Looks up items in an IndexedSequence that saxon:index has wrapped in an ObjectValue. With one
 * argument it returns the whole indexed sequence. With two it returns the items whose index key
 * matches any of the supplied key values. Keys are compared with the collator stored with the
 * index.
 */
package com.qualabex.xquery.saxonica.extra;

import com.qualabex.xquery.saxon.expr.XPathContext;
import com.qualabex.xquery.saxon.functions.SystemFunction;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.sort.AtomicComparer;
import com.qualabex.xquery.saxon.sort.GenericAtomicComparer;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.type.BuiltInAtomicType;
import com.qualabex.xquery.saxon.value.ObjectValue;

/**
* Implement the saxon:find() extension function
*/

public class Find extends SystemFunction {

    /**
* Evaluate the function to return an iteration of selected items
*/

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Only a single item is read from argument 0.
        Item arg0 = argument[0].evaluateItem(context);
        // Any value other than an ObjectValue wrapping an IndexedSequence falls through to the
        // error below.
        if (arg0 instanceof ObjectValue && ((ObjectValue) arg0).getObject() instanceof IndexedSequence) {
            IndexedSequence seq = (IndexedSequence) ((ObjectValue) arg0).getObject();
            if (getNumberOfArguments() == 1) {
                return seq.getSequence().iterate();
            }
            // The key values are taken as an iterator, so several keys may be looked up in one
            // call.
            SequenceIterator keys = argument[1].iterate(context);
            // The comparer accepts any atomic type on both sides and uses the index's own
            // collator, so string keys compare the same way they did when the index was built.
            AtomicComparer comparer = GenericAtomicComparer.makeAtomicComparer(
                    BuiltInAtomicType.ANY_ATOMIC, BuiltInAtomicType.ANY_ATOMIC, seq.getStringCollator(), context);
            // The lookup uses the key expression stored with the index together with the supplied
            // keys.
            return seq.getSequence().findItems(
                    seq.getExpression(), keys, false, comparer, context);
        } else {
            // The error carries both the dynamic context and this call's location.
            XPathException err = new XPathException("The first argument to saxon:find must be an " +
                    "indexed sequence, as returned by saxon:index");
            err.setXPathContext(context);
            err.setLocator(this);
            throw err;
        }
    }


}
