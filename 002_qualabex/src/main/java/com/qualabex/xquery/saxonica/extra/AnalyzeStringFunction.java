/*
 * Rewrites a call to analyze-string during simplification into an AnalyzeString instruction that
 * does the work at run time. The function item for matches is wrapped in a vendor "call" with the
 * context item and the regex groups as arguments. The function item for non-matches is wrapped in
 * a "call" with the context item only. When the regex and the flags are both string literals, the
 * pattern is compiled once here. Otherwise the pattern is left null. RegexGroupSequence reads the
 * groups from the context's current regex iterator at each call.
 */
package com.qualabex.xquery.saxonica.extra;

import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.Platform;
import com.qualabex.xquery.saxon.expr.ContextItemExpression;
import com.qualabex.xquery.saxon.expr.Expression;
import com.qualabex.xquery.saxon.expr.ExpressionTool;
import com.qualabex.xquery.saxon.expr.ExpressionVisitor;
import com.qualabex.xquery.saxon.expr.SimpleExpression;
import com.qualabex.xquery.saxon.expr.StaticContext;
import com.qualabex.xquery.saxon.expr.StaticProperty;
import com.qualabex.xquery.saxon.expr.StringLiteral;
import com.qualabex.xquery.saxon.expr.XPathContext;
import com.qualabex.xquery.saxon.functions.CompileTimeFunction;
import com.qualabex.xquery.saxon.functions.VendorFunctionLibrary;
import com.qualabex.xquery.saxon.instruct.AnalyzeString;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.regex.RegularExpression;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.value.StringValue;

/**
* Implement the analyze-string() function in Saxon-PJ. This function performs a regex
* analysis of a supplied string, calling supplied first-class functions to process the
* matching and non-matching substrings.
*/

public class AnalyzeStringFunction extends CompileTimeFunction {

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {

        // Lets the superclass simplify the call first; the argument array is read only after that.
        super.simplify(visitor);

        Expression select = argument[0];
        Expression regex = argument[1];

        StaticContext env = visitor.getStaticContext();
        Configuration config = visitor.getConfiguration();
        VendorFunctionLibrary lib = config.getVendorFunctionLibrary();
        // The matching function is called with two values: the context item at the time of the
        // call, then the sequence of regex groups.
        Expression[] argsM = new Expression[]{
                argument[2],
                new ContextItemExpression(),
                new RegexGroupSequence()
        };
        Expression matching = lib.makeSaxonFunction("call", env, argsM);
        // The non-matching function gets only the context item, so it has one argument where the
        // matching function has two.
        Expression[] argsN = new Expression[]{
                argument[3],
                new ContextItemExpression()
        };
        Expression nonMatching = lib.makeSaxonFunction("call", env, argsN);
        // With four arguments the flags default to an empty string literal, so a literal regex
        // alone is still enough to compile the pattern below.
        Expression flags = (getNumberOfArguments() == 5 ? argument[4] : new StringLiteral(StringValue.EMPTY_STRING));

        RegularExpression pattern = null;
        // The pattern is compiled only when both the regex and the flags are known at compile
        // time; otherwise pattern stays null when handed to AnalyzeString.
        if (regex instanceof StringLiteral && flags instanceof StringLiteral) {
            String flagstr = ((StringLiteral) flags).getStringValue();
            try {
                Platform platform = Configuration.getPlatform();
                String regexstr = ((StringLiteral) regex).getStringValue();
                int xmlVersion = config.getXMLVersion();
                // The configuration's XML version is passed to the platform compiler along with
                // the flag string.
                pattern = platform.compileRegularExpression(regexstr, xmlVersion, 0, flagstr);
            } catch (XPathException err) {
                // Attaches this call's location to a compile error, so the error reports the
                // position of the analyze-string call.
                err.maybeSetLocation(this);
                throw err;
            }
        }

        AnalyzeString exp = new AnalyzeString(select, regex, flags, matching, nonMatching, pattern);
        // The new instruction takes this call's location, so later errors point at the original
        // source.
        ExpressionTool.copyLocationInfo(this, exp);
        return visitor.simplify(exp);
    }

    /**
* Dummy expression to return the regex group (used as an argument when calling
* the function supplied for matching substrings).
*/

    static class RegexGroupSequence extends SimpleExpression {

        /**
         * Evaluated only by iteration, because the groups form a sequence.
         */
        public int getImplementationMethod() {
            return ITERATE_METHOD;
        }

        public SequenceIterator iterate(XPathContext context) throws XPathException {
            return context.getCurrentRegexIterator().getRegexGroupIterator();
        }

        /**
         * Declares a dependency on the regex group, so the expression is not treated as
         * independent of the current match.
         */
        public int computeDependencies() {
            return StaticProperty.DEPENDS_ON_REGEX_GROUP;
        }
    }
}
