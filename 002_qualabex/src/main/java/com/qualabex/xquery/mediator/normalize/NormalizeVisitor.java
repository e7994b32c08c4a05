package com.qualabex.xquery.mediator.normalize;

import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.VarNameGenerator;

import java.util.Collections;
import java.util.Set;

public class NormalizeVisitor extends TomBaseSubstitutionVisitor
        implements AllExpressionVisitor.Functor {
    /**
     * Collections.EMPTY_SET is immutable, so callers must not add to it.
     */
    private static final Set EmptySet = Collections.EMPTY_SET;

    public static final VarNameGenerator createVarNameGenerator () {
        return new VarNameGenerator("mnrm");
    }

    public static boolean isNamespacePreserveWrapper (PathExpr expression) {
        return PreserveScopedNamespacesVisitor.isNamespacePreserveWrapper(expression);
    }

    private static final Expression dummyExpr = new Literal (1703, "dummy");

    private static class NotNumeric implements XQType.BooleanFunction {
        public static NotNumeric Singleton = new NotNumeric();
        @Override
        public boolean f (XQType type) {
            if (type.isSequence())
                return type.forEachInSequence(Singleton);
            else if (type.isUnion())
                return type.forEachInUnion(Singleton);
            else
                return !type.isNumeric() || type.isNode();
        }
    }

    private static class NotAtomicNumeric implements XQType.BooleanFunction {
        public static NotAtomicNumeric Singleton = new NotAtomicNumeric();
        @Override
        public boolean f (XQType type) {
            // Empty and two-or-more types fail at once, so only a type that is exactly one value
            // can count as atomic numeric.
            if (type.isEmpty() || type.isTwoOrMore())
                return true;
            else if (type.isSequence()) {
                // Members of a sequence are checked with NotNumeric, not with this class, so the
                // cardinality test above is not repeated per member.
                boolean b = type.forEachInSequence(NotNumeric.Singleton);
                if (b) return true;
                else return false;
            } else if (type.isUnion()) {
                boolean b = type.forEachInUnion(Singleton);
                if (b) return true;
                else return false;
            }
            if (type.isNumeric() && !type.isNode()) return false;
            else
                return true;
        }
    }

    private static boolean cmpFunSym(Object s1, Object s2) {
        // Two null symbols compare as equal.
        if (s1 == null && s2 == null) return true;
        if (s1 == null || s2 == null) return false;
        return s1.equals(s2);
    }

    /**
     * Inserts at the front of the given list and returns that same list, so the caller's list is
     * changed.
     */
    private static ExpressionList addList(ExpressionList l, Expression e) {
        l.add(0, e);
        return l;
    }

    /**
     * intern() returns the pooled instance, so this is the same object as the literal "E" and
     * identity comparison with it holds.
     */
    private static final Object TOM_EXPRESSION = new String("E").intern();
    private static final Object TOM_EXPRESSION_LIST = new String("L").intern();
    private String tomBuiltInFunctionCallNamePrefix = null;
    @Override
    protected void setBuiltInFunctionCallNamePrefix(String prefix) {
        tomBuiltInFunctionCallNamePrefix = prefix;
    }
    @Override
    protected FunctionCall tomCreateBuiltInFunctionCall(int fo, ExpressionList arguments) {
        FunctionCall f = StaticContext.createBuiltInFunctionCall(fo, arguments);
        // The prefix is applied only once one has been set; while it is null the created name is
        // left unchanged.
        if (tomBuiltInFunctionCallNamePrefix != null)
            f.getName().setPrefix(tomBuiltInFunctionCallNamePrefix);
        return f;
    }

    private final VarNameGenerator vng;
    private final SubstituteContextItemVisitor scv;
    private final SubstituteVarNameVisitor svv;
    private final PreserveScopedNamespacesVisitor psnv;
    private NormalizeInlining inliner;
    protected ModuleStaticContext moduleStaticContext;
    private TypeVisitor typeVisitor;
    private Expression mainQueryBody;
    private Set referencedDeclarations, allUsedVariables;
    protected Set allPassThroughFunctionDecl;

}
