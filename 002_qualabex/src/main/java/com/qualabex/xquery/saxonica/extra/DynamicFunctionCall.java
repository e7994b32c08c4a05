/*
 * Runs saxon:call at run time. Argument 0 must evaluate to a FirstClassFunction, and the remaining
 * arguments are passed to it in order. The number of remaining arguments must equal the function's
 * arity.
 */
package com.qualabex.xquery.saxonica.extra;

import com.qualabex.xquery.saxon.expr.Expression;
import com.qualabex.xquery.saxon.expr.ExpressionTool;
import com.qualabex.xquery.saxon.expr.ExpressionVisitor;
import com.qualabex.xquery.saxon.expr.XPathContext;
import com.qualabex.xquery.saxon.functions.SystemFunction;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.om.ValueRepresentation;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.value.SequenceType;
import com.qualabex.xquery.saxon.value.Value;

public class DynamicFunctionCall extends SystemFunction {

    /**
     * Returning this unchanged keeps the call from being computed at compile time, even when all
     * its arguments are constant.
     */
    @Override
    public Expression preEvaluate(ExpressionVisitor visitor) throws XPathException {
        // don't pre-evaluate
        return this;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Item f = argument[0].evaluateItem(context);
        // Any other item, including an ordinary atomic value, is rejected here with a dynamic
        // error.
        if (!(f instanceof FirstClassFunction)) {
            XPathException err = new XPathException("First argument to saxon:call() must be a value obtained from saxon:function()");
            err.setXPathContext(context);
            throw err;
        }
        FirstClassFunction fcf = (FirstClassFunction) f;
        int arity = fcf.getArity();
        // Argument 0 is the function itself. So saxon:call($f, $a, $b) has three arguments and
        // needs a function of arity 2.
        if (arity != getNumberOfArguments() - 1) {
            XPathException err = new XPathException("Number of arguments required = " + arity +
                    "; number supplied = " + (getNumberOfArguments() - 1));
            err.setXPathContext(context);
            throw err;
        }
        ValueRepresentation[] args = new ValueRepresentation[arity];
        for (int i = 0; i < arity; i++) {
            // Each remaining argument goes through ExpressionTool.lazyEvaluate, shifted by one
            // because argument 0 is the function.
            args[i] = ExpressionTool.lazyEvaluate(argument[i + 1], context, 10);
        }
        return Value.getIterator(fcf.invoke(args, context));
    }

    /**
     * Every argument accepts any sequence, so no static type conversion is applied to the values
     * passed on.
     */
    protected SequenceType getRequiredType(int arg) {
        return SequenceType.ANY_SEQUENCE;
    }
}
