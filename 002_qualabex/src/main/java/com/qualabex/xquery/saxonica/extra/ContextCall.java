/*
 * Calls a first-class function with the context item as its single argument and iterates the
 * result. ForEachGroupFunction wraps it in an Atomizer and uses it as the grouping key expression.
 */
package com.qualabex.xquery.saxonica.extra;

import com.qualabex.xquery.saxon.expr.SimpleExpression;
import com.qualabex.xquery.saxon.expr.XPathContext;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.om.ValueRepresentation;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.value.Value;

/*
* The call made from the group-by iterator to the key function
*/

class ContextCall extends SimpleExpression {

    private FirstClassFunction fcf;

    public ContextCall(FirstClassFunction fcf) {
        this.fcf = fcf;
    }

    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // The function always receives exactly one argument, the current context item, so the key
        // function is expected to take one parameter.
        ValueRepresentation[] args = new ValueRepresentation[]{context.getContextItem()};
        return Value.getIterator(fcf.invoke(args, context));
    }
}
