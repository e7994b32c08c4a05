/*
 * Serves one shared view of the built-in function signatures, loaded once into a static map from a
 * QName value key to an array of overloads. Lookups by name, or by name and arity, read that map.
 * When getFunction(name, arity) finds no overload with that arity, it can build a new declaration
 * for concat (arity above 1) or for three SQL functions (odd arity above 3), cloning parameters
 * from a stored blueprint and appending the result to the map. The static block must find these
 * blueprints in the loaded map, and assertions check this. Queries for user-defined functions
 * always yield an empty iterator, and addFunction always throws.
 */
package com.qualabex.xquery;

import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.util.EmptyIterator;
import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;
import java.util.Map;

/**
 * XQuery Runtime FunctionContext Implementation that supports the built-in
 * XQuery functions.
 */
final class BuiltInFunctionContext implements FunctionContext {

    /**
     * Maps each value key to a FunctionDecl[] of overloads; entries are replaced with a longer
     * array only inside synchronized blocks on this map.
     */
    private static final Map BuiltInFunctions
            = BuiltInFunctionLoader.loadBuiltInFunctions();

    /**
     * Blueprint declarations with their cached value keys, used to recognise a requested name and
     * to clone parameter and result types when building declarations for other arities.
     */
    private static final FunctionDecl FnConcat2;
    private static final Object FnConcat2VK;
    private static final FunctionDecl EllefenSqlUpdate3;
    private static final Object EllefenSqlUpdate3VK;
    private static final FunctionDecl EllefenSqlInsert3;
    private static final Object EllefenSqlInsert3VK;
    private static final FunctionDecl EllefenSqlDb2Xmlquery3;
    private static final Object EllefenSqlDb2Xmlquery3VK;

    static {
        // Expects exactly one loaded concat declaration, with two parameters.
        FunctionDecl[] decls = (FunctionDecl[])BuiltInFunctions.get(
                new QName("ellefen-fn",
                        "concat", "http://www.w3.org/2005/xpath-functions")
                        .getValueKey());
        assert (decls != null && decls.length == 1);
        FnConcat2 = decls[0];
        assert (FnConcat2.nrOfParameters() == 2);
        FnConcat2VK = FnConcat2.getName().getValueKey();
        decls = (FunctionDecl[])BuiltInFunctions.get(
                new QName("ellefen", "sql-update",
                        "http://www.datadirect.com/xquery")
                        .getValueKey());
        assert (decls != null && decls.length == 1);
        EllefenSqlUpdate3 = decls[0];
        assert (EllefenSqlUpdate3.nrOfParameters() == 3);
        EllefenSqlUpdate3VK = EllefenSqlUpdate3.getName().getValueKey();
        decls = (FunctionDecl[])BuiltInFunctions.get(
                new QName("ellefen", "sql-insert",
                        "http://www.datadirect.com/xquery")
                        .getValueKey());
        assert (decls != null && decls.length == 1);
        EllefenSqlInsert3 = decls[0];
        assert (EllefenSqlInsert3.nrOfParameters() == 3);
        EllefenSqlInsert3VK = EllefenSqlInsert3.getName().getValueKey();
        decls = (FunctionDecl[])BuiltInFunctions.get(
                new QName("ellefen-sql", "db2-xmlquery",
                        "http://www.datadirect.com/xquery/sql-function")
                        .getValueKey());
        // db2-xmlquery has two loaded overloads; the second, with three parameters, is the one
        // used as the blueprint.
        assert (decls != null && decls.length == 2);
        EllefenSqlDb2Xmlquery3 = decls[1];
        assert (EllefenSqlDb2Xmlquery3.nrOfParameters() == 3);
        EllefenSqlDb2Xmlquery3VK = EllefenSqlDb2Xmlquery3.getName().getValueKey();
    }

    /**
     * Every call to newInstance returns this instance, so all callers share the map, including
     * declarations appended later.
     */
    private static final BuiltInFunctionContext Singleton
            = new BuiltInFunctionContext();

    public static FunctionContext newInstance() {
        return Singleton;
    }

    private BuiltInFunctionContext() {
    }

    public void addFunction(FunctionDecl functionDecl) {
        // Read-only context
        throw new UnsupportedOperationException();
    }

    public boolean isInScopeFunction(QName name) {
        return BuiltInFunctions.containsKey(name.getValueKey());
    }

    /**
     * Only inspects stored overloads and never builds new ones; for example, concat with arity 5
     * is in scope here only after getFunction(name, 5) has appended it.
     */
    public boolean isInScopeFunction(QName name, int arity) {
        FunctionDecl[] decls = (FunctionDecl[])BuiltInFunctions.get(name.
                getValueKey());
        if (decls == null) {
            return false;
        }
        for (int ix = 0;
             ix < decls.length;
             ix++) {
            if (decls[ix].nrOfParameters() == arity) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stored array itself, not a copy, or the shared empty array for an unknown name.
     */
    public FunctionDecl[] getFunction(QName name) {
        FunctionDecl[] decls = (FunctionDecl[])BuiltInFunctions.get(name.
                getValueKey());
        if (decls == null) {
            return EmptyFunctionDeclArray;
        }
        return decls;
    }

    public Iterator getFunctions() {
        return new FunctionContext.FunctionDeclArrayIterator(
                BuiltInFunctions.values().iterator());
    }

    public Iterator getUserDefinedFunctions() {
        return EmptyIterator.Instance;
    }

    public Iterator getUserDefinedFunctions(boolean snapshot) {
        return EmptyIterator.Instance;
    }

    public Iterator getExternalUserDefinedFunctions() {
        return EmptyIterator.Instance;
    }

    /**
     * A single stored overload with the right arity is returned directly; otherwise matching
     * overloads are collected, and if none match, a declaration may be built. For concat with
     * arity 3, the stored two-parameter overload fails both checks, so arr stays empty and the
     * concat branch runs.
     */
    public FunctionDecl[] getFunction(QName name, int arity) {
        FunctionDecl[] decls = (FunctionDecl[])BuiltInFunctions.get(name.
                getValueKey());
        if (decls == null) {
            return EmptyFunctionDeclArray;
        }
        if (decls.length == 1 && decls[0].nrOfParameters() == arity) {
            return decls;
        }
        // Starting from the shared empty array lets the identity tests below tell whether any
        // overload matched.
        FunctionDecl[] arr = EmptyFunctionDeclArray;
        for (int ix = 0;
             ix < decls.length;
             ix++) {
            if (decls[ix].nrOfParameters() == arity) {
                FunctionDecl[] tmp = arr;
                arr = new FunctionDecl[tmp.length + 1];
                System.arraycopy(tmp, 0, arr, 0, tmp.length);
                arr[tmp.length] = decls[ix];
            }
        }
        // Builds concat for any arity above 1 by cloning its first parameter arity times; arity 4
        // gives parameters arg1 to arg4, and the result type is cloned from the two-parameter
        // declaration.
        if (arr == EmptyFunctionDeclArray
                && FnConcat2VK.equals(name.getValueKey())
                && arity > 1) {
            try {
                ExpressionList parameters = new DefaultExpressionList(arity);
                Param bluePrintParam = (Param)FnConcat2.getParameters().get(0);
                String bluePrintName = "arg";
                for (int ix = 0;
                     ix < arity;
                     ix++) {
                    Param p = (Param)bluePrintParam.cloneExpression();
                    p.getName().getName().setLocalPart(bluePrintName + (ix + 1));
                    parameters.add(p);
                }
                SequenceType resultType
                        = (SequenceType)FnConcat2.getResultType().
                        cloneExpression();
                FunctionDecl fd = new FunctionDecl(name.cloneQName(),
                        parameters, resultType);
                // Type 0 matches what the loader sets on every declaration it adds.
                fd.setType(0);
                // Reads the current array under the lock and stores a copy with the new
                // declaration appended, so later lookups for this arity find it in the matching
                // loop.
                synchronized (BuiltInFunctions) {
                    FunctionDecl[] tmp = (FunctionDecl[])BuiltInFunctions.get(FnConcat2VK);
                    decls = new FunctionDecl[tmp.length + 1];
                    System.arraycopy(tmp, 0, decls, 0, tmp.length);
                    decls[tmp.length] = fd;
                    BuiltInFunctions.put(FnConcat2VK, decls);
                }
                arr = new FunctionDecl[1];
                arr[0] = fd;
            } catch (XQueryException ex) {
                // With assertions disabled, a failure here leaves arr as the empty array.
                assert false
                        : ex;
            }
        } else if (arr == EmptyFunctionDeclArray && arity > 3
                && (arity % 2) == 1) {
            // For odd arities above 3, the SQL blueprints keep their first parameter and repeat
            // parameters 1 and 2 as numbered pairs.
            FunctionDecl bluePrintDecl = null;
            Object bluePrintDeclVK = null;
            if (EllefenSqlUpdate3VK.equals(name.getValueKey())) {
                bluePrintDecl = EllefenSqlUpdate3;
                bluePrintDeclVK = EllefenSqlUpdate3VK;
            } else if (EllefenSqlInsert3VK.equals(name.getValueKey())) {
                bluePrintDecl = EllefenSqlInsert3;
                bluePrintDeclVK = EllefenSqlInsert3VK;
            } else if (EllefenSqlDb2Xmlquery3VK.equals(name.getValueKey())) {
                bluePrintDecl = EllefenSqlDb2Xmlquery3;
                bluePrintDeclVK = EllefenSqlDb2Xmlquery3VK;
            }
            if (bluePrintDecl != null) {
                try {
                    ExpressionList parameters = new DefaultExpressionList(arity);
                    parameters.add(bluePrintDecl.getParameters().get(0).
                            cloneExpression());
                    Param bluePrintParam1 = (Param)bluePrintDecl.getParameters().
                            get(1);
                    Param bluePrintParam2 = (Param)bluePrintDecl.getParameters().
                            get(2);
                    String bluePrintName1 = bluePrintParam1.getName().getName().
                            getLocalPart();
                    String bluePrintName2 = bluePrintParam2.getName().getName().
                            getLocalPart();
                    // With arity 7, (7 - 1) / 2 gives 3 pairs, so the list becomes the first
                    // parameter followed by name1 and name2 suffixed 1, 2 and 3, which is 7
                    // parameters.
                    int nrOfPairLoops = (arity - 1) / 2;
                    for (int ix = 0;
                         ix < nrOfPairLoops;
                         ix++) {
                        Param p1 = (Param)bluePrintParam1.cloneExpression();
                        p1.getName().getName().setLocalPart(bluePrintName1 + (ix
                                + 1));
                        parameters.add(p1);
                        Param p2 = (Param)bluePrintParam2.cloneExpression();
                        p2.getName().getName().setLocalPart(bluePrintName2 + (ix
                                + 1));
                        parameters.add(p2);
                    }
                    SequenceType resultType
                            = (SequenceType)bluePrintDecl.getResultType().
                            cloneExpression();
                    FunctionDecl fd = new FunctionDecl(name.cloneQName(),
                            parameters, resultType);
                    fd.setType(0);
                    // Appends to the blueprint's entry in the same way as the concat case.
                    synchronized (BuiltInFunctions) {
                        FunctionDecl[] tmp = (FunctionDecl[])BuiltInFunctions.get(bluePrintDeclVK);
                        decls = new FunctionDecl[tmp.length + 1];
                        System.arraycopy(tmp, 0, decls, 0, tmp.length);
                        decls[tmp.length] = fd;
                        BuiltInFunctions.put(bluePrintDeclVK, decls);
                    }
                    arr = new FunctionDecl[1];
                    arr[0] = fd;
                } catch (XQueryException ex) {
                    assert false
                            : ex;
                }
            }
        }
        // Holds the stored matches, a one-element array with a newly built declaration, or the
        // shared empty array.
        return arr;
    }
}
