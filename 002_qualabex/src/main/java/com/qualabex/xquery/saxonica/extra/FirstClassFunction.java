/*
 * Wraps a bound UserFunctionCall as an atomic value, so a user-defined function can be passed
 * around as an item. bind builds the call with placeholder parameters. getArity reads the arity
 * back from the number of those placeholders. invoke runs the call with the supplied argument
 * values.
 */
package com.qualabex.xquery.saxonica.extra;

import com.qualabex.xquery.saxon.expr.Expression;
import com.qualabex.xquery.saxon.expr.StaticContext;
import com.qualabex.xquery.saxon.expr.SuppliedParameterReference;
import com.qualabex.xquery.saxon.expr.UserFunctionCall;
import com.qualabex.xquery.saxon.expr.XPathContext;
import com.qualabex.xquery.saxon.functions.FunctionLibrary;
import com.qualabex.xquery.saxon.functions.VendorFunctionLibrary;
import com.qualabex.xquery.saxon.om.StructuredQName;
import com.qualabex.xquery.saxon.om.ValueRepresentation;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.type.BuiltInAtomicType;
import com.qualabex.xquery.saxon.value.ObjectValue;

/**
* This class represents an item of type xs:anyAtomic in the XPath data model
* that represents a first-class function defined using the saxon:function extension.
*/

public class FirstClassFunction extends ObjectValue {

    public FirstClassFunction(UserFunctionCall exp) {
        super(exp);
        // Labels the value as xs:anyAtomicType, so it can be passed where an item is expected.
        setTypeLabel(BuiltInAtomicType.ANY_ATOMIC);
    }

    public int getArity() {
        // The arity is the number of arguments of the wrapped call, which is the number of
        // placeholders created in bind.
        return ((UserFunctionCall) getObject()).getNumberOfArguments();
    }

    public static FirstClassFunction bind(StructuredQName functionName, int arity, StaticContext env) throws XPathException {
        FunctionLibrary lib = env.getFunctionLibrary();
        // Each placeholder refers to a parameter by position. For arity 2, references 0 and 1
        // stand for the first and second values later given to invoke.
        Expression[] dummyArgs = new Expression[arity];
        for (int i = 0; i < arity; i++) {
            dummyArgs[i] = new SuppliedParameterReference(i);
        }
        Expression exp = lib.bind(functionName, dummyArgs, env);
        // Only a confirmed UserFunctionCall is accepted; any other result of the library binding
        // leads to the error below.
        if (exp instanceof UserFunctionCall && ((UserFunctionCall) exp).isConfirmed()) {
            return new FirstClassFunction((UserFunctionCall) exp);
        }
        // The message gives the function's Clark name and the arity, with the argument word made
        // plural by pluralArguments.
        throw new XPathException("There is no user-defined function named " +
                functionName.getClarkName() + " with " +
                arity + VendorFunctionLibrary.pluralArguments(arity));
    }

    public ValueRepresentation invoke(ValueRepresentation[] args, XPathContext context)
            throws XPathException {
        UserFunctionCall exp = (UserFunctionCall) getObject();
        // The argument values fill the placeholders by position; DynamicFunctionCall checks their
        // count against the arity before calling.
        return exp.dynamicCall(args, context);

    }

}
