/*
 * Rewrites a one-argument distinct-doc-order call into an expression that gives the same result.
 * The argument is returned unchanged when canOptimize finds it already in distinct document order,
 * or when the argument-info helper reports an XML-type key. Otherwise ResultConstructor builds a
 * new expression from the argument's sorted info, its variables are made unique and its sort
 * groups are renamed. Parent links are checked by assertions after the steps that rewrite the
 * result.
 */
package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.VariableContext;
import com.qualabex.xquery.expr.CheckParentsVisitor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.util.XQueryException;

import java.util.SortedMap;

/**
 * This class normalizes distinct-doc-order expression.
 * 
 */
public class NormalizeDistinctDocOrder {
    NormalizeVisitor normalizeVisitor = null;

    /**
     * Keeps state between calls: hasXMLTypeKey is read after getArgInfo, so it must be checked
     * only after that call.
     */
    DdoArgInfoHelper argInfoHelper = null;

    ResultConstructor resCons = null;

    public NormalizeDistinctDocOrder(NormalizeVisitor nv) {
        normalizeVisitor = nv;
        argInfoHelper = new DdoArgInfoHelper(normalizeVisitor);
        resCons = new ResultConstructor(normalizeVisitor);
    }

    /**
     * The steps run in this order: optimization check, collecting argument info, XML-type key
     * check, building the result, renaming variables, and renaming sort groups.
     */
    public Expression normalizeDdo(FunctionCall ddoFc) throws XQueryException {
        ExpressionList args = ddoFc.getArguments();
        assert (args.size() == 1);
        if (canOptimize(args.get(0))) {
            return args.get(0);
        }

        SortedMap argInfo = argInfoHelper.getArgInfo(args.get(0));

        // Read after getArgInfo, which fills it for this argument.
        if (argInfoHelper.hasXMLTypeKey) {
            return args.get(0);
        }

        Expression result = resCons.getResult(argInfo);

        assert (CheckParentsVisitor.checkExpression(result));

        // Renaming starts from a variable context reset to its defaults and takes fresh names from
        // the normalize visitor's name generator.
        VariableContext varctxt = new VariableContext();
        UniqueVariableNameVisitor uvn = new UniqueVariableNameVisitor();
        varctxt.restoreDefaults();
        uvn.makeUniqueVariables(result, varctxt, normalizeVisitor.vng);

        assert (CheckParentsVisitor.checkExpression(result));

        // Sort groups are renamed only after the variables have been made unique.
        normalizeVisitor.nvu.renameSortGroups(result);

        assert (CheckParentsVisitor.checkExpression(result));

        assert (CheckParentsVisitor.checkExpression(result));

        return result;
    }

    private boolean isSaTable(Expression e) {
        return NormalizeVisitorUtil.isSaTable(e);
    }

    /**
     * checks the order by expression of a single variable: $V order by
     * key($V)/....
     * 
     * @param arg argument of distinct-doc-order
     * @return true if the argument is already in distinct document order
     * @throws XQueryException
     */
    private boolean canOptimize(Expression arg) throws XQueryException {
        // Only a FLWOR with exactly one variable can qualify. Without an order by, that variable
        // must be bound to an sa table typed zero-or-one and the return type must be non-empty.
        if (arg.getExpressionKind() == Expression.FLWOR_EXPR) {
            FLWORExpr fArg = (FLWORExpr) arg;
            if (fArg.getVariables().size() == 1) {
                QName fvdn = ((VarDecl) fArg.getVariables().get(0)).getName();
                // check order by expression
                if (!fArg.hasOrderByClause()) {
                    Expression satbl = ((VarDecl) fArg.getVariables().get(0))
                            .getExpression();
                    if (!isSaTable(satbl) || satbl.getXQType() == null
                            || satbl.getXQType().getOccurrence() != Quantifier.ZERO_OR_ONE)
                        return false;
                    boolean returnclausenonempty = fArg.getReturnExpression()
                            .getXQTypeOrNone().isEmpty() ? false : true;
                    return returnclausenonempty;
                }
                // check order by expression
                OrderByClause obc = fArg.getOrderByClause();
                // With an order by, there must be a single spec of the form keyval($V) over the
                // FLWOR's own variable $V.
                if (obc.getOrderSpecList().size() != 1)
                    return false;
                OrderSpec os = (OrderSpec) obc.getOrderSpecList().get(0);
                if (os.getExpression().getExpressionKind() != Expression.FUNCTION_CALL)
                    return false;
                // check function
                FunctionCall ofbfc = (FunctionCall) os.getExpression();
                if (!ofbfc.getName().equalsIgnorePrefix(
                        SqlConstants.QN_KEYVAL))
                    return false;
                // check variable
                QName obkvn = ((VarName) ofbfc.getArguments().get(0))
                        .getName();
                if (!obkvn.equalsExpression(fvdn))
                    return false;
                // check elem construction
                if (fArg.getReturnExpression().getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR) {
                    CompElemConstructor cfec = (CompElemConstructor) fArg
                            .getReturnExpression();
                    // The constructor's normalization context is cast to ExprId, so it must
                    // already have been set.
                    ExprId cfecExprId = (ExprId) cfec
                            .getNormalizationContext();
                    if (cfecExprId.getKeys().size() != 1)
                        return false;
                    Expression cfeckey = (Expression) cfecExprId.getKeys()
                            .get(0);
                    QName kvn = AssignExprId.extractKeyValVarName(cfeckey)
                            .getName();
                    if (kvn.equalsExpression(fvdn))
                        return true;
                    else
                        return false;
                }
                // check elem construction
                if (fArg.getReturnExpression().getExpressionKind() == Expression.FLWOR_EXPR) {
                    FLWORExpr f2 = (FLWORExpr) fArg.getReturnExpression();
                    if (!isDummyFlwor(f2))
                        return false;

                    if (f2.getReturnExpression().getExpressionKind() != Expression.COMP_ELEM_CONSTRUCTOR)
                        return false;
                    CompElemConstructor cfec = (CompElemConstructor) f2
                            .getReturnExpression();
                    ExprId cfecExprId = (ExprId) cfec
                            .getNormalizationContext();
                    if (cfecExprId.getKeys().size() != 1)
                        return false;
                    Expression cfeckey = (Expression) cfecExprId.getKeys()
                            .get(0);
                    QName kvn = AssignExprId.extractKeyValVarName(cfeckey)
                            .getName();
                    if (kvn.equalsExpression(fvdn))
                        return true;
                    else
                        return false;

                }
            }
        }
        return false;
    }

    /**
     * returns whether the flwor is a dummy case
     * 
     * e.g. for $v in 0 where exists(col(...)) return
     * element x {...}.
     * 
     * @param flwor flwor to check
     * @return true if the flwor has this dummy form
     */
    static boolean isDummyFlwor(FLWORExpr flwor) {
        // The single variable must be bound to a literal whose characters are exactly "0", so "00"
        // or 0.0 fails.
        if (flwor.getVariables().size() != 1)
            return false;
        VarDecl vd = (VarDecl) flwor.getVariables().get(0);
        if (vd.getExpression().getExpressionKind() != Expression.LITERAL)
            return false;
        Literal vde = (Literal) vd.getExpression();
        if (!vde.getCharacters().equals("0"))
            return false;
        // The where clause must be an fn:exists call with one argument, a col or xmlcol call; the
        // return must be an element constructor.
        if (flwor.getWhereClause() == null
                || flwor.getWhereClause().getExpressionKind() != Expression.FUNCTION_CALL
                || ((FunctionCall) flwor.getWhereClause())
                        .getBuiltInFunction() != BuiltInFunctions.FN_EXISTS)
            return false;
        FunctionCall fnExists = (FunctionCall) flwor.getWhereClause();
        if (!fnExists.hasArguments() || fnExists.getArguments().size() != 1
                || fnExists.getArguments().get(0).getExpressionKind() != Expression.FUNCTION_CALL
                || (!((FunctionCall) fnExists.getArguments().get(0)).getName()
                        .equalsIgnorePrefix(SqlConstants.QN_COL)
                 && !((FunctionCall) fnExists.getArguments()
                         .get(0)).getName()
							.equalsIgnorePrefix(SqlConstants.QN_XMLCOL)))
            return false;
        if (flwor.getReturnExpression().getExpressionKind() != Expression.COMP_ELEM_CONSTRUCTOR)
            return false;
        return true;
    }

}
