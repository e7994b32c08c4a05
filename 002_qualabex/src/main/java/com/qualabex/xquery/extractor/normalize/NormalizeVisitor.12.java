package com.qualabex.xquery.extractor.normalize;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AtomicType;
import com.qualabex.xquery.expr.CheckParentsVisitor;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Normalizes built-in function calls. Each eval method returns a replacement expression, the same
 * call changed in place, or null when it has no rewrite to offer.
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor {

    protected NormalizeVisitorUtil nvu;

    /**
     * Inlined collections keyed by the string literal passed to the collection call, so repeated
     * calls for one name reuse one InlinedCollection.
     */
    private Map inlinedCollectionMap;

    /**
     * The same InlinedCollection objects keyed by their metadata type name; filled together with
     * inlinedCollectionMap.
     */
    private Map inlinedCollectionMapBySchemaType;

    StaticContext staticContext = null;

    /**
     * Shared rewrite for aggregate-style calls on the first argument. The argument is atomized,
     * untyped atomic values are optionally cast to untypedAtomicType, and FLWOR expressions are
     * expanded. A bounded atomic or empty argument replaces the whole call. A changed argument is
     * stored back into fc. Null means nothing changed.
     */
    private Expression evalAgg(FunctionCall fc, AtomicType untypedAtomicType, boolean dupAllowed) throws XQueryException {
        ExpressionList args = fc.getArguments();

        Expression arg = args.get(0);
        Expression atomArg = atomizeExpression(arg, true);
        if (untypedAtomicType != null) {
            if (atomArg == null) {
                atomArg = nvu.atomizeAllAndCastUntypedAtomic(arg, untypedAtomicType, true, false);
            } else {
                Expression castArg = nvu.atomizeAllAndCastUntypedAtomic(atomArg, untypedAtomicType, true, false);
                if (castArg != null) {
                    atomArg = castArg;
                }
            }
        }

        ExpressionList expArgs = new DefaultExpressionList();
        boolean changed = false;
        if (atomArg == null) {
            changed = expandFLWORExpr(arg, expArgs, dupAllowed);
        } else {
            // Atomization already rewrote the argument, so the call counts as changed whatever the
            // expansion reports.
            changed = true;
            expandFLWORExpr(atomArg, expArgs, dupAllowed);
        }
        if (changed) {
            // An expansion to zero items leaves arg as it was.
            if (expArgs.size() > 1) {
                arg = tom_make_Expr(expArgs);
            } else if (expArgs.size() == 1) {
                arg = expArgs.get(0);
            }
        }
        int argQuantifier = nvu.exprQuantifier(arg);

        // An argument with a bounded quantifier that is atomic or empty is returned in place of
        // the call, so the aggregate disappears.
        if (!Quantifier.unbounded(argQuantifier) && (nvu.isAtomic(arg) || isEmpty(arg))) {
            return arg;
         } else if (changed) {
            args.set(0, arg);
            assert CheckParentsVisitor.checkExpression(fc);
            return fc;
         } else {
            return null;
         }
    }

    /**
     * Untyped atomic inputs are cast to xs:double, and duplicates are not allowed when expanding.
     */
    private Expression evalAvg(FunctionCall fc) throws XQueryException {
        return evalAgg(
                fc,
                 new AtomicType(new QName("xs", "double", "http://www.w3.org/2001/XMLSchema")),
                false);
     }
    private Expression evalBoolean(FunctionCall fc) throws XQueryException {
        Expression arg = fc.getArguments().get(0);

         boolean treatEmpty = isNullSensitiveFnBoolean(fc);
        Expression ebv = effectiveBoolean(arg, true, treatEmpty);

        return ebv;
    }

    /**
     * If either argument is the empty sequence, the result is the empty sequence without
     * evaluating the other. Otherwise the generic function-call path handles it.
     */
    private Expression evalCompare(FunctionCall fc) throws XQueryException {
        assert fc.getArguments().size() == 2;
        Expression a1 = fc.getArguments().get(0);
        Expression a2 = fc.getArguments().get(1);

        if (a1 instanceof Expression) {
            Expression arg1Match = a1;
            if (a2 instanceof Expression) {
                Expression arg2Match = a2;
                if (tom_is_fun_sym_EmptyExpr(arg1Match)) {
                    boolean antiConstraintsOk = true;
                    if (antiConstraintsOk) {
                        return tom_make_EmptyExpr();
                    }
                }

                if (tom_is_fun_sym_EmptyExpr(arg2Match)) {
                    boolean antiConstraintsOk = true;
                    if (antiConstraintsOk) {
                        return tom_make_EmptyExpr();
                    }

                }

            }
        }
        return evalFunctionCall(fc);
    }
    /**
     * Only a single string-literal argument is inlined; any other form gives null. The first call
     * for a name caches the collection and returns a clone. The second call hands out the cached
     * expression itself and sets the flag. Every later call gets a unique clone, so no two uses
     * share one tree.
     */
    private Expression evalCollection(FunctionCall fc) throws XQueryException {
        if (fc.getArguments().size() != 1) {
            assert false;
            return null;
        }
        Expression collectionArg = fc.getArguments().get(0);
        // 79: literal expression
        if (collectionArg.getExpressionKind() == 79 && ((Literal)collectionArg).isString()) {
            String collection = ((Literal)collectionArg).getCharacters();
            InlinedCollection cachedCollection = (InlinedCollection)inlinedCollectionMap.get(collection);
            if (cachedCollection != null) {
                if (!cachedCollection.isMainFLWVarCloneNecessary()) {
                    cachedCollection.setMainFLWORVarCloneNecessary(true);
                    return cachedCollection.getInlinedCollection();
                } else {
                    return cloneAndMakeUnique(cachedCollection.getInlinedCollection());
                }
            } else {
                cachedCollection = new InlinedCollection(fc, this);
                inlinedCollectionMap.put(collection, cachedCollection);
                inlinedCollectionMapBySchemaType.put(cachedCollection.getMetadataTypeName(), cachedCollection);
                return cachedCollection.getInlinedCollection().cloneExpression();
            }
        }
        assert false;
        return null;
    }

    /**
     * Rewrites count(...) into simpler forms. The argument is first expanded in place; expArgs
     * records that, so the unchanged branches can still report the call as changed.
     */
    private Expression evalCount(FunctionCall fc) throws XQueryException {
        boolean expArgs = false;
        ExpressionList ea = new DefaultExpressionList();
         if (expandFLWORExpr(fc.getArguments().get(0), ea, false)) {
            expArgs = true;
            if (ea.size() == 1) {
                fc.getArguments().set(0, ea.get(0));
             } else {
                fc.getArguments().set(0, tom_make_Expr(ea));
             }
        }

        ExpressionList args = fc.getArguments();
        assert args.size() == 1;
        Expression arg = args.get(0);

        if (arg instanceof Expression) {
            Expression argMatch = arg;
            if (tom_is_fun_sym_FLWORExpr(argMatch)) {
                ExpressionList varsMatch = tom_get_slot_FLWORExpr_vars(argMatch);
                tom_get_slot_FLWORExpr_whereExpr(argMatch);
                tom_get_slot_FLWORExpr_orderby(argMatch);
                Expression matchReturnExpr = tom_get_slot_FLWORExpr_returnExpr(argMatch);
                if (tom_is_fun_sym_ExpressionList(varsMatch)) {
                    ExpressionList flwrVars = varsMatch;
                    Expression flwrRet = matchReturnExpr;

                    boolean antiConstraintsOk = true;
                    Expression flwr = argMatch;
                    if (antiConstraintsOk) {
                        FLWORExpr flwor = (FLWORExpr)flwr;
                        // Judging by the results built here, quantifier 0 means exactly one item
                        // and 1 means at most one. At most one item gives the exists test instead
                        // of a count.
                        if (nvu.exprQuantifier(arg) == 1) {
                            return tom_make_IfExpr(tom_make_FnExists(arg), tom_make_LiteralInteger("1"), tom_make_LiteralInteger("0"));
                        }
                        int flwrQ = nvu.exprQuantifier(flwrRet);
                        // One item per iteration: the count equals the number of iterations. The
                        // return becomes literal 1, and order by is dropped because order does not
                        // affect a count. The type is reset, and the FLWOR is marked for
                        // normalization again.
                        if (flwrQ == 0) {
                            // A literal return has already been rewritten this way, so nothing
                            // more is done; this stops the rewrite from repeating.
                            if (flwrRet.getExpressionKind() == 79) {
                                return expArgs ? fc : null;
                             }
                            flwor.setReturnExpression(tom_make_LiteralInteger("1"));
                            flwor.setOrderByClause(null);
                            flwor.setXQType(null);
                            flwor.setTryNormalization(true);
                            return fc;
                        } else if (flwrRet.getExpressionKind() != 29 && flwrRet.getExpressionKind() != 30) {
                            // count the items of the return expression through an extra for variable
                            String vn = vng.newVarName();
                            // Example: count(for $x in X return $x/a) becomes count(for $x in X,
                            // $v in $x/a return 1), which yields one 1 per returned item.
                            flwor.setOrderByClause(null);
                            Expression for4FlwrRet = tom_make_ForVar(tom_make_QName(null, vn, null), flwrRet);
                            flwrVars.add(for4FlwrRet);
                            flwor.setReturnExpression(tom_make_LiteralInteger("1"));
                            flwor.setXQType(null);
                            flwor.setTryNormalization(true);
                            return fc;
                        } else {
                            return expArgs ? fc : null;
                        }
                    }
                }
            }
            if (tom_is_fun_sym_Expr(argMatch)) {
                ExpressionList tom_el = tom_get_slot_Expr_sequence(argMatch);

                boolean antiConstraintsOk = true;
                if (antiConstraintsOk) {
                    if (tom_el != null && tom_el.size() != 0) {
                        // A sequence of one item is unwrapped and counted directly.
                        if (tom_el.size() == 1) {
                            fc.setArguments(tom_cons_list_ExpressionList(tom_el.get(0), tom_empty_list_ExpressionList()));
                            return fc;
                        }
                        // sum of the counts of every sequence item
                        Expression addAllCount = null;
                        if (tom_el instanceof ExpressionList) {
                            if (tom_is_fun_sym_ExpressionList(tom_el)) {
                                ExpressionList cursor = tom_el;
                                while (!tom_is_empty_ExpressionList_jtExpressionList(cursor)) {
                                    Expression tom_expr = tom_get_head_ExpressionList_jtExpressionList(cursor);
                                    cursor = tom_get_tail_ExpressionList_jtExpressionList(cursor);
                                    boolean itemAntiConstraintsOk = true;

                                    if (itemAntiConstraintsOk) {
                                        if (addAllCount == null) {
                                            addAllCount = tom_make_FnCount(tom_expr);
                                        } else {
                                            int plus = 600;
                                            Expression newCount = tom_make_FnCount(tom_expr);
                                            addAllCount = tom_make_AdditiveExpr(addAllCount, plus, newCount);
                                        }
                                    }
                                }
                            }
                        }
                        return addAllCount;
                    }
                    // count of the empty sequence is 0.
                    return tom_make_LiteralInteger("0");
                }
            }
            boolean antiConstraintsOk = true;
            if (antiConstraintsOk) {

                if (nvu.exprQuantifier(arg) == 0) {
                     return tom_make_LiteralInteger("1");
                } else if (nvu.exprQuantifier(arg) == 1) {
                     return tom_make_IfExpr(tom_make_FnExists(arg), tom_make_LiteralInteger("1"), tom_make_LiteralInteger("0"));
                } else {
                    // Any other multi-item argument becomes count(for $v in arg return 1).
                    String vn = vng.newVarName();
                    fc.getArguments().set(0,
                            tom_make_FLWORExpr(
                                tom_cons_list_ExpressionList(tom_make_ForVar(tom_make_QName(null, vn, null), arg), tom_empty_list_ExpressionList()),
                                null,
                                null,
                                tom_make_LiteralInteger("1")));
                    return fc;
                 }
            }
        }
        assert false;
        return null;
    }
    /**
     * An atomic or empty argument is already its own data value. Otherwise atomization is tried,
     * and null means it could not be done.
     */
    private Expression evalData(FunctionCall fc, boolean supportSequence) throws XQueryException {
        Expression arg = fc.getArguments().get(0);
        if (nvu.isAtomic(arg) || isEmpty(arg)) {
            return arg;
        } else {
            Expression ae = atomizeExpression(arg, supportSequence);
            return ae != null ? ae : null;
        }
    }
    private Expression evalDoc(FunctionCall fc) throws XQueryException {
        if (!extractorPragma.enableFnDoc())
            return null;

        return nvu.fnDoc(staticContext, fc);
    }

     private Expression evalDistinctValues(FunctionCall fc) throws XQueryException {

         ExpressionList args = fc.getArguments();
        assert args.size() == 1;
        Expression arg = args.get(0);

        if (isEmpty(arg))
            return tom_make_EmptyExpr();
        AtomicType targettype = null;
		// If the argument can be untyped atomic, it is cast to xs:string before the values are
		// compared.
		boolean xmlType = this.nvu.canBeXdtUntypedAtomic(fc);
		if (xmlType) {
			targettype = new AtomicType(new QName("xs", "string", "http://www.w3.org/2001/XMLSchema"));
		 }
         boolean changed = false;
        Expression eval = evalAgg(fc, targettype, true);
        if (eval != null) {
            // If evalAgg returned anything other than a built-in call with id 50105, that result
            // is final. Otherwise normalization continues on the returned call, which is marked
            // for another normalization pass.
            if (!NormalizeVisitorUtil.isBuiltinFunctionCall(eval, 50105)) {
                return eval;
             }
            changed = true;
            fc = (FunctionCall) eval;
            fc.setTryNormalization(true);
         }
        args = fc.getArguments();
        assert args.size() == 1;
        arg = args.get(0);

         int argQuantifier = this.nvu.exprQuantifier(arg);
        boolean atomic = this.nvu.isAtomic(arg);

        // A single value cannot contain duplicates, so an atomic argument replaces the call.
        if (argQuantifier == 0 || argQuantifier == 1) {
            return atomic ? arg : null;
        } else {
            boolean allHandled = true;
            ExpressionList numericArgs = new DefaultExpressionList();
            Map otherArgs = new HashMap();
            if (arg instanceof Expression) {
                Expression argMatch = arg;
                if (tom_is_fun_sym_Expr(argMatch)) {
                    ExpressionList tom_el = tom_get_slot_Expr_sequence(argMatch);

                    boolean antiConstraintsOk = true;
                    if (antiConstraintsOk) {
                        // group the sequence items by numeric and by built-in base type
                        obtainList: {
                            if (tom_el instanceof ExpressionList) {
                                if (tom_is_fun_sym_ExpressionList(tom_el)) {
                                    ExpressionList cursor = tom_el;
                                    while (!tom_is_empty_ExpressionList_jtExpressionList(cursor)) {
                                        Expression tom_curr = tom_get_head_ExpressionList_jtExpressionList(cursor);
                                        cursor = tom_get_tail_ExpressionList_jtExpressionList(cursor);
                                        boolean itemAntiConstraintsOk = true;

                                        if (itemAntiConstraintsOk) {
                                            if (this.nvu.isNumeric(tom_curr)) {
                                                numericArgs.add(tom_curr);
                                             } else {
                                                XQType currType = this.nvu.getExprType(tom_curr);
                                                int bit = this.nvu.getBaseBuiltInTypeId(currType);
                                                if (currType == null || !currType.isAtomic() || currType.isSequence() || currType.isUnion()) {
                                                    allHandled = false;
                                                    break obtainList;
                                                 }
                                                assert this.nvu.isSimpleAtomic(bit);
                                                // type id 1 is grouped with type id 2
                                                if (bit == 1) bit = 2;
                                                Integer bitInteger = new Integer(bit);
                                                ExpressionList tl = (ExpressionList) otherArgs.get(new Integer(bit));
                                                if (tl == null) {
                                                    tl = new DefaultExpressionList();
                                                    otherArgs.put(bitInteger, tl);
                                                 }
                                                tl.add(tom_curr);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The split happens only when there is more than one group. Example:
                        // distinct-values((1, 2.0, "a", "a")) becomes (distinct-values((1, 2.0)),
                        // distinct-values(("a", "a"))).
                        if (allHandled &&
                            (((numericArgs.size() > 0) && (otherArgs.size() > 0)) || otherArgs.size() > 1)) {
                            ExpressionList distValList = new DefaultExpressionList();
                            Expr expr = (Expr) tom_make_Expr(distValList);

                            if (numericArgs.size() == 1) {
                                distValList.add(tom_make_FnDistinctValues(numericArgs.get(0)));
                            } else if (numericArgs.size() > 1) {
                                distValList.add(tom_make_FnDistinctValues(tom_make_Expr(numericArgs)));
                            }
                            // The numeric group comes first, and the other groups follow in
                            // HashMap order. The result order therefore does not follow the input
                            // order.
                            Iterator it = otherArgs.values().iterator();
                            while (it.hasNext()) {
                                ExpressionList oa = (ExpressionList)it.next();
                                if (oa.size() == 1) {
                                    distValList.add(tom_make_FnDistinctValues(oa.get(0)));
                                 } else if (oa.size() > 1) {
                                    distValList.add(tom_make_FnDistinctValues(tom_make_Expr(oa)));
                                 }
                            }
                            return expr;
                        }
                    }
                }
            }
            // The wrapper built below puts this call directly inside a variable declaration, so
            // this shape check stops the call being wrapped again on a later pass.
            Expression dvP1 = fc.getParent();
            Expression dvP2 = dvP1 != null ? dvP1.getParent() : null;
            if (dvP1 != null && dvP2 != null) {
                if (dvP1.getExpressionKind() == 70
                    && ((dvP2.getExpressionKind() == 30 && ((VarDecl)dvP1).isFor())
                        || dvP2.getExpressionKind() == 56)) {
                    return (changed) ? fc : null;
                 }
             }
            // Wraps the call as for $v in distinct-values(...) return $v, with the returned
            // variable reference bound to its declaration.
            String vn = vng.newVarName();
            int forVar = 2301;
            VarDecl flworVar = (VarDecl)tom_make_VarDecl(forVar, tom_make_QName(null, vn, null), null, fc);

            VarName flworRet = flworVar.createVarName();
            flworRet.setVariableDeclaration(flworVar);
            return
                tom_make_FLWORExpr(
                    tom_cons_list_ExpressionList(flworVar, tom_empty_list_ExpressionList()),
                    null,
                    null,
                    flworRet);
         }
    }
    /**
     * empty(x) is rewritten as not(exists(x)).
     */
    private Expression evalEmpty(FunctionCall fc) throws XQueryException {
        assert fc.hasArguments() && fc.getArguments().size() == 1;
        Expression arg = fc.getArguments().get(0);
        return tom_make_FnNot(tom_make_FnExists(arg));
    }
}
