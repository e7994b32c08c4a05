/*
 * Registers the Saxon-PJ extension functions in the vendor function library. Each register call
 * gives the function name, its implementing class, an integer code, the minimum and maximum number
 * of arguments, and the result type and cardinality. The arg calls that follow set each argument's
 * type and cardinality by position. The class named in each entry is the one that compiles or
 * evaluates the call.
 */
package com.qualabex.xquery.saxonica.extra;

import com.qualabex.xquery.saxon.expr.StaticProperty;
import com.qualabex.xquery.saxon.functions.FormatDate;
import com.qualabex.xquery.saxon.functions.FormatNumber;
import com.qualabex.xquery.saxon.functions.StandardFunction;
import com.qualabex.xquery.saxon.functions.VendorFunctionLibrary;
import com.qualabex.xquery.saxon.pattern.NodeKindTest;
import com.qualabex.xquery.saxon.type.BuiltInAtomicType;
import com.qualabex.xquery.saxon.type.Type;

/**
* This class defines the extension functions provided in Saxon-PJ.
*/

public class ExtraFunctionLibrary extends VendorFunctionLibrary {

    @Override
    protected void init() {
        // The inherited registrations run first, then the entries below.
        super.init();

        // One entry variable is reused; each arg call applies to the entry most recently
        // registered.
        StandardFunction.Entry e;

        // analyze-string takes four or five arguments. AnalyzeStringFunction treats a fifth
        // argument as the flags and defaults it to an empty string.
        e = register("analyze-string", AnalyzeStringFunction.class, 0, 4, 5,
                Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        // The input string may be an empty sequence, but the regex must be exactly one string.
        StandardFunction.arg(e, 0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);
        // The match and non-match handlers are typed only as items; whether they are function
        // values is checked later by saxon:call.
        StandardFunction.arg(e, 2, Type.ITEM_TYPE, StaticProperty.ALLOWS_ONE, null);
        StandardFunction.arg(e, 3, Type.ITEM_TYPE, StaticProperty.ALLOWS_ONE, null);
        StandardFunction.arg(e, 4, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);

        // call takes from 1 to 999 arguments. Only the first is declared here; DynamicFunctionCall
        // gives every argument the any-sequence type.
        e = register("call", DynamicFunctionCall.class, 0, 1, 999,
                Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

        // find with one argument returns the whole indexed sequence; with two it looks up the
        // supplied keys.
        e = register("find", Find.class, 0, 1, 2,
                Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ONE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.ANY_ATOMIC, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

        // function takes exactly two arguments. DynamicFunction also requires both to be literals,
        // although these declarations allow sequences.
        e = register("function", DynamicFunction.class, 0, 2, 2,
                Type.ITEM_TYPE, StaticProperty.ALLOWS_ONE);
        StandardFunction.arg(e, 0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.INTEGER, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

        // for-each-group takes the population, then the key function, then the action function.
        e = register("for-each-group", ForEachGroupFunction.class, 0, 3, 3,
                Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
        StandardFunction.arg(e, 1, Type.ITEM_TYPE, StaticProperty.ALLOWS_ONE, null);
        StandardFunction.arg(e, 2, Type.ITEM_TYPE, StaticProperty.ALLOWS_ONE, null);

        // format-date, format-dateTime and format-time share the FormatDate class and differ in
        // the integer code and in the type of argument 0; each takes two to five arguments.
        e = register("format-date", FormatDate.class, 521, 2, 5,
                BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE);
        StandardFunction.arg(e, 0, BuiltInAtomicType.DATE, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 3, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 4, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

        e = register("format-dateTime", FormatDate.class, 519, 2, 5,
                BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE);
        StandardFunction.arg(e, 0, BuiltInAtomicType.DATE_TIME, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 3, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 4, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

        // format-number takes exactly a number and a picture string.
        e = register("format-number", FormatNumber.class, 0, 2, 2,
                BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE);
        StandardFunction.arg(e, 0, BuiltInAtomicType.NUMERIC, StaticProperty.ALLOWS_ONE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);

        e = register("format-time", FormatDate.class, 520, 2, 5,
                BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE);
        StandardFunction.arg(e, 0, BuiltInAtomicType.TIME, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 3, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 4, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

        // index takes two or three arguments; the third, when present, is a single string.
        e = register("index", Index.class, 0, 2, 3,
                Type.ITEM_TYPE, StaticProperty.ALLOWS_ONE);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.ANY_ATOMIC, StaticProperty.ALLOWS_ONE, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);

        // stream takes a single argument of any cardinality.
        e = register("stream", StreamFn.class, 0, 1, 1,
                Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

        // result-document requires its third argument to be exactly one element node.
        e = register("result-document", ResultDocumentFunction.class, 0, 3, 3,
                Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);
        StandardFunction.arg(e, 0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);
        StandardFunction.arg(e, 1, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
        StandardFunction.arg(e, 2, NodeKindTest.ELEMENT, StaticProperty.ALLOWS_ONE, null);

        // try takes exactly two arguments, each of any type and cardinality.
        e = register("try", Try.class, 0, 2, 2,
                Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
        StandardFunction.arg(e, 1, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);


    }

}
