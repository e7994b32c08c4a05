/*
 * Resolves saxon:function(name, arity) entirely during simplification. The name is bound to a
 * user-defined function of that arity, and the call is replaced by a literal that holds the
 * resulting FirstClassFunction. No work is left for run time.
 */
package com.qualabex.xquery.saxonica.extra;

import com.qualabex.xquery.saxon.expr.Expression;
import com.qualabex.xquery.saxon.expr.ExpressionVisitor;
import com.qualabex.xquery.saxon.expr.Literal;
import com.qualabex.xquery.saxon.expr.StringLiteral;
import com.qualabex.xquery.saxon.expr.UserFunctionCall;
import com.qualabex.xquery.saxon.functions.CompileTimeFunction;
import com.qualabex.xquery.saxon.om.StructuredQName;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.value.Int64Value;

public class DynamicFunction extends CompileTimeFunction {

    @Override
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        // Both arguments must be literals, and the arity must be an integer literal; anything else
        // fails with the error below, whatever the declared cardinalities allow.
        if (argument[0] instanceof StringLiteral &&
                argument[1] instanceof Literal &&
                ((Literal) argument[1]).getValue() instanceof Int64Value) {

            String lexicalName = ((StringLiteral) argument[0]).getStringValue();
            // The prefix in the lexical name is resolved against the namespaces in scope at
            // compile time.
            StructuredQName functionName = StructuredQName.fromLexicalQName(
                    lexicalName, false, visitor.getConfiguration().getNameChecker(),
                    visitor.getStaticContext().getNamespaceResolver());
            // The integer literal is narrowed to int; for example, saxon:function('my:f', 2) gives
            // arity 2.
            int arity = (int) ((Int64Value) ((Literal) argument[1]).getValue()).longValue();
            FirstClassFunction fcf = FirstClassFunction.bind(functionName, arity, visitor.getStaticContext());
            UserFunctionCall ufc = (UserFunctionCall) fcf.getObject();
            // Makes the bound call a child of this expression, so it is attached to the expression
            // tree.
            adoptChildExpression(ufc);

            // The result is a constant, so every evaluation yields the same function value.
            return new Literal(fcf);

        } else {
            throw new XPathException("Arguments to saxon:function() must be literals");
        }
    }

}
