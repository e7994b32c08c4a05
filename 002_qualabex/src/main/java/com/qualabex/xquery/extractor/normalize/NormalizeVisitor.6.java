package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.expr.AtomicType;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

/**
 * Substitution visitor that normalizes comparison expressions into simpler forms, constant results
 * or value comparisons.
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor {
    /**
     * Set when a general comparison was turned into a value comparison because only its effective
     * boolean value is needed.
     */
    private boolean GCtoVCOccurred;
    protected NormalizeVisitorUtil nvu;

    /**
     * Rewrites one comparison node, or returns null when no rule applies. The first block only
     * handles operator code 200 and tries its patterns in order, so the first match wins. If none
     * returns, control falls through to the general/value block at 273, which is reached for every
     * operator. Callers must treat null as "leave the node unchanged".
     */
    private Expression normalizeGeneralOrValueComparisonExpr(ComparisonExpr ce) throws XQueryException {
        if (ce instanceof Expression) {
            Expression subject = ce;
            if (tom_is_fun_sym_ComparisonExpr(subject)) {
                Expression lhs = tom_get_slot_ComparisonExpr_leftHandSide(subject);
                int compOp = tom_get_slot_ComparisonExpr_operator(subject);
                Expression rhs = tom_get_slot_ComparisonExpr_rightHandSide(subject);
                if (compOp == 200 && lhs instanceof Expression && rhs instanceof Expression) {
                    if (tom_is_fun_sym_SaKeyVal(lhs)) {
                        Expression varName1 = tom_get_slot_SaKeyVal_arg1(lhs);
                        if (tom_is_fun_sym_SaKeyVal(rhs)) {
                            Expression varName2 = tom_get_slot_SaKeyVal_arg1(rhs);
                            // Equal first arguments on both SaKeyVal sides fold to true.
                            // equalsExpression is called with false here.
                            if (varName1.equalsExpression(varName2, false)) {
                                return tom_make_FnTrue();
                            }
                        }
                    }
                    if (tom_is_fun_sym_VarName(lhs)) {
                        Expression varName1 = tom_get_slot_VarName_name(lhs);
                        Expression varRef1 = lhs;
                        if (tom_is_fun_sym_VarName(rhs)) {
                            Expression varName2 = tom_get_slot_VarName_name(rhs);
                            Expression varRef2 = rhs;
                            // Same variable on both sides folds to true only when both references
                            // have quantifier 0. With any other quantifier the comparison is left
                            // alone.
                            if (varName1.equalsExpression(varName2, false)) {
                                int quant1 = nvu.exprQuantifier(varRef1);
                                int quant2 = nvu.exprQuantifier(varRef2);
                                if (quant1 == 0 && quant2 == 0) {
                                    return tom_make_FnTrue();
                                }
                            }
                        }
                    }
                    if (tom_is_fun_sym_XsQName(lhs)) {
                        Expression qnArg = tom_get_slot_XsQName_arg(lhs);
                        if (tom_is_fun_sym_LiteralString(qnArg)) {
                            String qn = tom_get_slot_LiteralString_value(qnArg);
                            Expression xsQName = lhs;
                            if (tom_is_fun_sym_FnQName(rhs)) {
                                Expression rhsUri = tom_get_slot_FnQName_arg1(rhs);
                                Expression rhsName = tom_get_slot_FnQName_arg2(rhs);
                                String prefix = null, name = null, uri = null;
                                int ix;
                                // Splits only at the first colon, and only when it is not at index
                                // 0. For example, "p:x" gives prefix "p" and name "x". ":x" and
                                // "x" both take the default-namespace branch, with ":x" kept whole
                                // as the local name.
                                if ((ix = qn.indexOf(':')) > 0) {
                                    prefix = qn.substring(0, ix);
                                    name = qn.substring(ix + 1);
                                    uri = resolvePrefix(((FunctionCall) xsQName).getNsContext(), prefix);
                                } else {
                                    prefix = null;     //use default namespace
                                    name = qn;
                                    uri = resolvePrefix(((FunctionCall) xsQName).getNsContext(), prefix);
                                }
                                assert uri != null;
                                Expression uri2 = tom_make_LiteralString(uri);
                                Expression name2 = tom_make_LiteralString(name);
                                // The fn:QName side is always passed first, so both mixed orders
                                // at 51 and 77 reach genericQNameCompare with the same argument
                                // layout.
                                return genericQNameCompare(rhsUri, rhsName, uri2, name2);
                            }
                        }
                    }
                    if (tom_is_fun_sym_FnQName(lhs)) {
                        Expression lhsUri = tom_get_slot_FnQName_arg1(lhs);
                        Expression lhsName = tom_get_slot_FnQName_arg2(lhs);
                        if (tom_is_fun_sym_XsQName(rhs)) {
                            Expression qnArg = tom_get_slot_XsQName_arg(rhs);
                            if (tom_is_fun_sym_LiteralString(qnArg)) {
                                String qn = tom_get_slot_LiteralString_value(qnArg);
                                Expression xsQName = rhs;
                                String prefix = null, name = null, uri = null;
                                int ix;
                                if ((ix = qn.indexOf(':')) > 0) {
                                    prefix = qn.substring(0, ix);
                                    name = qn.substring(ix + 1);
                                    uri = resolvePrefix(((FunctionCall) xsQName).getNsContext(), prefix);
                                } else {
                                    prefix = null;     //use default namespace
                                    name = qn;
                                    uri = resolvePrefix(((FunctionCall) xsQName).getNsContext(), prefix);
                                }
                                assert uri != null;
                                Expression uri2 = tom_make_LiteralString(uri);
                                Expression name2 = tom_make_LiteralString(name);
                                return genericQNameCompare(lhsUri, lhsName, uri2, name2);
                            }
                        }
                    }
                    if (tom_is_fun_sym_FnQName(lhs)) {
                        Expression lhsUri = tom_get_slot_FnQName_arg1(lhs);
                        Expression lhsName = tom_get_slot_FnQName_arg2(lhs);
                        if (tom_is_fun_sym_FnQName(rhs)) {
                            Expression rhsUri = tom_get_slot_FnQName_arg1(rhs);
                            Expression rhsName = tom_get_slot_FnQName_arg2(rhs);
                            return genericQNameCompare(lhsUri, lhsName, rhsUri, rhsName);
                        }
                    }
                    if (tom_is_fun_sym_XsQName(lhs)) {
                        Expression qnArg1 = tom_get_slot_XsQName_arg(lhs);
                        if (tom_is_fun_sym_LiteralString(qnArg1)) {
                            String qualName1 = tom_get_slot_LiteralString_value(qnArg1);
                            Expression qName1 = lhs;
                            if (tom_is_fun_sym_XsQName(rhs)) {
                                Expression qnArg2 = tom_get_slot_XsQName_arg(rhs);
                                if (tom_is_fun_sym_LiteralString(qnArg2)) {
                                    String qualName2 = tom_get_slot_LiteralString_value(qnArg2);
                                    Expression qName2 = rhs;

                                    String prefix1 = null, localName1 = null, uri1 = null;
                                    int ix;
                                    if ((ix = qualName1.indexOf(':')) > 0) {
                                        prefix1 = qualName1.substring(0, ix);
                                        localName1 = qualName1.substring(ix + 1);
                                        uri1 = resolvePrefix(((FunctionCall) qName1).getNsContext(), prefix1);
                                    } else {
                                        prefix1 = null;     //use default namespace
                                        localName1 = qualName1;
                                        uri1 = resolvePrefix(((FunctionCall) qName1).getNsContext(), prefix1);
                                    }
                                    assert uri1 != null;

                                    String prefix2 = null, localName2 = null, uri2 = null;
                                    if ((ix = qualName2.indexOf(':')) > 0) {
                                        prefix2 = qualName2.substring(0, ix);
                                        localName2 = qualName2.substring(ix + 1);
                                        uri2 = resolvePrefix(((FunctionCall) qName2).getNsContext(), prefix2);
                                    } else {
                                        prefix2 = null;     //use default namespace
                                        localName2 = qualName2;
                                        uri2 = resolvePrefix(((FunctionCall) qName2).getNsContext(), prefix2);
                                    }
                                    assert uri2 != null;

                                    // Two literal QNames are decided here: only the resolved URI
                                    // and the local name matter, and the prefix is ignored. "p:x"
                                    // and "q:x" give true when both prefixes resolve to the same
                                    // URI.
                                    if (uri1.equals(uri2) && localName1.equals(localName2))
                                        return tom_make_FnTrue();
                                    else
                                        return tom_make_FnFalse();
                                }
                            }
                        }
                    }
                    // true compared with e collapses to e only when e has quantifier 0 and is
                    // boolean. Otherwise the comparison is kept.
                    if (tom_is_fun_sym_FnTrue(lhs)) {
                        Expression tom_e = rhs;
                        if (nvu.exprQuantifier(tom_e) == 0 && nvu.isBoolean(tom_e)) {
                            return tom_e;
                        }
                    }
                    // Mirror of the rule above with true on the right. tom_e is bound before the
                    // test because the match needs lhs whatever rhs is.
                    Expression tom_e = lhs;
                    if (tom_is_fun_sym_FnTrue(rhs)) {
                        if (nvu.exprQuantifier(tom_e) == 0 && nvu.isBoolean(tom_e)) {
                            return tom_e;
                        }
                    }
                    if (tom_is_fun_sym_FLWORExpr(lhs)) {
                        ExpressionList vars = tom_get_slot_FLWORExpr_vars(lhs);
                        Expression whereExpr = tom_get_slot_FLWORExpr_whereExpr(lhs);
                        Expression orderby = tom_get_slot_FLWORExpr_orderby(lhs);
                        Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(lhs);
                        if (tom_is_fun_sym_ExpressionList(vars)) {
                            ExpressionList remainingVars = vars;
                            if (!tom_is_empty_ExpressionList_jtExpressionList(remainingVars)) {
                                Expression firstVar = tom_get_head_ExpressionList_jtExpressionList(remainingVars);
                                remainingVars = tom_get_tail_ExpressionList_jtExpressionList(remainingVars);
                                if (tom_is_fun_sym_ForVar(firstVar)) {
                                    tom_get_slot_ForVar_name(firstVar);
                                    Expression forExpr = tom_get_slot_ForVar_expr(firstVar);
                                    if (tom_is_fun_sym_LiteralInteger(forExpr)) {
                                        String forValue = tom_get_slot_LiteralInteger_value(forExpr);
                                        // Matches exactly one for variable over the integer
                                        // literal "0", with a where of the form string-length(e)
                                        // op 0. A second for variable, a non-zero bound or any
                                        // other where shape stops the rewrite.
                                        if (tom_terms_equal_String("0", forValue)
                                                && tom_is_empty_ExpressionList_jtExpressionList(remainingVars)
                                                && tom_is_fun_sym_ComparisonExpr(whereExpr)) {
                                            Expression whereLhs = tom_get_slot_ComparisonExpr_leftHandSide(whereExpr);
                                            int whereOp = tom_get_slot_ComparisonExpr_operator(whereExpr);
                                            Expression whereRhs = tom_get_slot_ComparisonExpr_rightHandSide(whereExpr);
                                            if (tom_is_fun_sym_FnStringLength(whereLhs)) {
                                                Expression strLenArg = tom_get_slot_FnStringLength_arg1(whereLhs);
                                                int op = whereOp;
                                                if (tom_is_fun_sym_LiteralInteger(whereRhs)) {
                                                    String whereRhsValue = tom_get_slot_LiteralInteger_value(whereRhs);
                                                    if (tom_terms_equal_String("0", whereRhsValue)) {
                                                        Expression orderBy = orderby;
                                                        Expression letReturnElem = returnExpr;
                                                        if (tom_is_fun_sym_LiteralString(rhs)) {
                                                            tom_get_slot_LiteralString_value(rhs);
                                                            Expression lit = rhs;
                                                            // An order by, an inner operator other than 201, or
                                                            // an empty literal rhs leaves the node unchanged.
                                                            // The empty-literal case is checked at 202.
                                                            if (orderBy == null && op == 201) {
                                                                String litVal = ((Literal) lit).getCharacters();
                                                                if (litVal.length() != 0) {
                                                                    final Expression parent = ce.getParent();
                                                                    if (parent != null) {
                                                                        parent.getExpressionKind();
                                                                        if (parent instanceof Expression) {
                                                                            Expression parentExpr = parent;
                                                                            if (tom_is_fun_sym_AndExpr(parentExpr)) {
                                                                                tom_get_slot_AndExpr_lhs(parentExpr);
                                                                                tom_get_slot_AndExpr_rhs(parentExpr);
                                                                                // The string-length argument must equal the return
                                                                                // expression structurally. Otherwise the where tests
                                                                                // a different value than the one being compared.
                                                                                if (strLenArg.equalsExpression(letReturnElem)) {
                                                                                    // The new comparison uses the outer operator compOp,
                                                                                    // not the inner op 201. It compares the FLWOR's
                                                                                    // return expression directly with the non-empty
                                                                                    // literal, dropping the for/where wrapper.
                                                                                    Expression res = tom_make_ComparisonExpr(letReturnElem, compOp, lit);
                                                                                    return res;
                                                                                }
                                                                            }
                                                                            if (tom_is_fun_sym_OrExpr(parentExpr)) {
                                                                                tom_get_slot_OrExpr_leftHandSide(parentExpr);
                                                                                tom_get_slot_OrExpr_rightHandSide(parentExpr);
                                                                                if (strLenArg.equalsExpression(letReturnElem)) {
                                                                                    Expression res = tom_make_ComparisonExpr(letReturnElem, compOp, lit);
                                                                                    return res;
                                                                                }
                                                                            }
                                                                            if (tom_is_fun_sym_FnNot(parentExpr)) {
                                                                                tom_get_slot_FnNot_arg(parentExpr);
                                                                                if (strLenArg.equalsExpression(letReturnElem)) {
                                                                                    Expression res = tom_make_ComparisonExpr(letReturnElem, compOp, lit);
                                                                                    return res;
                                                                                }
                                                                            }
                                                                            if (tom_is_fun_sym_FnBoolean(parentExpr)) {
                                                                                tom_get_slot_FnBoolean_arg(parentExpr);
                                                                                if (strLenArg.equalsExpression(letReturnElem)) {
                                                                                    Expression res = tom_make_ComparisonExpr(letReturnElem, compOp, lit);
                                                                                    return res;
                                                                                }
                                                                            }
                                                                            if (tom_is_fun_sym_IfExpr(parentExpr)) {
                                                                                Expression ifExpr = tom_get_slot_IfExpr_ifExpression(parentExpr);
                                                                                tom_get_slot_IfExpr_thenExpression(parentExpr);
                                                                                tom_get_slot_IfExpr_elseExpression(parentExpr);
                                                                                // Identity check: the rewrite applies only when this
                                                                                // comparison is the if condition itself, not the
                                                                                // then or else branch. A comparison used there as a
                                                                                // value keeps its original form.
                                                                                if (ifExpr == ce && strLenArg.equalsExpression(letReturnElem)) {
                                                                                    Expression res = tom_make_ComparisonExpr(letReturnElem, compOp, lit);
                                                                                    return res;
                                                                                }
                                                                            }
                                                                            if (tom_is_fun_sym_FLWORExpr(parentExpr)) {
                                                                                tom_get_slot_FLWORExpr_vars(parentExpr);
                                                                                Expression parentWhere = tom_get_slot_FLWORExpr_whereExpr(parentExpr);
                                                                                tom_get_slot_FLWORExpr_orderby(parentExpr);
                                                                                tom_get_slot_FLWORExpr_returnExpr(parentExpr);
                                                                                // Same rule for a FLWOR parent: only the where
                                                                                // clause counts. The comparison must be that exact
                                                                                // node, not an equal copy, and not a use in the
                                                                                // return or order by.
                                                                                if (parentWhere == ce && strLenArg.equalsExpression(letReturnElem)) {
                                                                                    Expression res = tom_make_ComparisonExpr(letReturnElem, compOp, lit);
                                                                                    return res;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (tom_is_fun_sym_ComparisonExpr(subject)) {
                Expression lhs = tom_get_slot_ComparisonExpr_leftHandSide(subject);
                int compOp = tom_get_slot_ComparisonExpr_operator(subject);
                Expression rhs = tom_get_slot_ComparisonExpr_rightHandSide(subject);

                // Used for every quantified wrapper built below, including the nested two-variable
                // form.
                int quant = 1600;     // "some" quantifier
                int VAR_EXPR = 2303;  // kind of the variables bound by the quantified expression

                XQType lhsXQType = nvu.getExprType(lhs);
                XQType rhsXQType = nvu.getExprType(rhs);

                // A missing static type, or one equal to xdt:anyAtomicType, blocks every rewrite
                // below. No operator-specific step is tried then.
                if (   lhsXQType == null || lhsXQType.equalsIgnoreOccurrence(XQType.createXdtAnyAtomicType())
                    || rhsXQType == null || rhsXQType.equalsIgnoreOccurrence(XQType.createXdtAnyAtomicType()))
                {
                    return null;
                }

                // True for xdt:untypedAtomic and xs:string. forEachR applies this to the type's
                // members, so a sequence passes only if all of them qualify.
                XQType.BooleanFunction isUntypedAtomicOrString = new XQType.BooleanFunction() {
                                                                        @Override
                                                                        public boolean f(XQType type) {
                                                                            return type.isXdtUntypedAtomic() || type.isXsString();
                                                                        }
                                                                   };
                boolean lhsIsSingleAtomicOrNumericType = (   lhsXQType != null && (   (   lhsXQType.isSingleAtomic() && !lhsXQType.isSequence() && !lhsXQType.isUnion() && !lhsXQType.equalsIgnoreOccurrence(XQType.createXdtAnyAtomicType())
                                                                                        || nvu.isNumeric(lhs))
                                                                                        || //OR: is string/untypedAtomic or sequence whose members are all strings/untypedAtomic
                                                                                        lhsXQType.forEachR(isUntypedAtomicOrString)));
                boolean rhsIsSingleAtomicOrNumericType = (   rhsXQType != null && (   (   rhsXQType.isSingleAtomic() && !rhsXQType.isSequence() && !rhsXQType.isUnion() && !rhsXQType.equalsIgnoreOccurrence(XQType.createXdtAnyAtomicType())
                                                                                        || nvu.isNumeric(rhs))
                                                                                        || //OR: is string/untypedAtomic or sequence whose members are all strings/untypedAtomic
                                                                                        rhsXQType.forEachR(isUntypedAtomicOrString)));
                // Each side must be a single non-sequence, non-union atomic type other than
                // anyAtomicType, or numeric, or only string/untypedAtomic, or empty. Both sides
                // must qualify before the value-comparison form is built.
                boolean canConvertToValueComparision = (lhsIsSingleAtomicOrNumericType || isEmpty(lhs)) && (rhsIsSingleAtomicOrNumericType || isEmpty(rhs));

                // These six codes are the operators that generalToValueCompOp maps to a
                // value-comparison operator. Any other code skips to the atomize-and-cast step at
                // 387.
                if (   compOp == 300 || compOp == 304 || compOp == 305
                    || compOp == 302 || compOp == 303 || compOp == 301)
                {
                    int valueCompOp = generalToValueCompOp(compOp);

                    int lhsQ = nvu.exprQuantifier(lhs);
                    int rhsQ = nvu.exprQuantifier(rhs);

                    Expression result = null;
                    //
                    // If the result is only being used for an effective boolean value, then
                    // GC can be treated as a VC when the variable range quantifiers are
                    // different.
                    //
                    if (   (   (lhsQ == 0 && rhsQ == 1)
                            || (rhsQ == 0 && lhsQ == 1)
                           )
                        && canConvertToValueComparision && compOp == 300 && onlyEffectiveBooleanNeeded(ce))
                    {
                        // The EBV shortcut applies only to operator 300 when one quantifier is 0
                        // and the other is 1. This method only ever sets the flag and never clears
                        // it.
                        GCtoVCOccurred = true;
                        result = createValueCompFromGeneralComp(ce, lhs, nvu.isXdtUntypedAtomic(lhs), valueCompOp, rhs, nvu.isXdtUntypedAtomic(rhs));
                    } else if (lhsQ == 0 && rhsQ == 0) {
                        // With both quantifiers 0 the only rewrite is a direct value comparison,
                        // so an unconvertible pair yields null rather than a quantified wrapper.
                        if (! canConvertToValueComparision) {
                            return null;
                        }
                        //can rewrite as a VC
                        result = createValueCompFromGeneralComp(ce, lhs, nvu.isXdtUntypedAtomic(lhs), valueCompOp, rhs, nvu.isXdtUntypedAtomic(rhs));
                    } else if (lhsQ == 0) {
                        //can rewrite as
                        //  some $x in rhs satisfies op:value-compare(lhs,$x)
                        String vn1 = vng.newVarName();
                        // The binding is built from the original rhs before ce's right side is
                        // replaced, so the sequence being iterated is captured first.
                        VarDecl vd1 = (VarDecl) tom_make_VarDecl(VAR_EXPR, tom_make_QName(null, vn1, null), null, rhs);
                        if (! canConvertToValueComparision) {
                            //some $x in rhs satisfies (lhs op $x)
                            ce.setRightHandSide(vd1.createVarName());
                            result = tom_make_QuantifiedExpr(quant, tom_cons_list_ExpressionList(vd1, tom_empty_list_ExpressionList()), ce);
                        } else {
                            // The untypedAtomic flag for the bound variable comes from the rhs
                            // sequence, since each bound value is a member of it.
                            Expression valueComp = createValueCompFromGeneralComp(ce, lhs, nvu.isXdtUntypedAtomic(lhs), valueCompOp, vd1.createVarName(), nvu.isXdtUntypedAtomic(rhs));
                            assert(null != valueComp);
                            result = tom_make_QuantifiedExpr(quant, tom_cons_list_ExpressionList(vd1, tom_empty_list_ExpressionList()), valueComp);
                        }
                    } else if (rhsQ == 0) {
                        //can rewrite as
                        //  some $x in lhs satisfies op:value-compare($x,rhs)
                        String vn1 = vng.newVarName();
                        VarDecl vd1 = (VarDecl) tom_make_VarDecl(VAR_EXPR, tom_make_QName(null, vn1, null), null, lhs);
                        if (! canConvertToValueComparision) {
                            //some $x in lhs satisfies ($x op rhs)
                            ce.setLeftHandSide(vd1.createVarName());
                            result = tom_make_QuantifiedExpr(quant, tom_cons_list_ExpressionList(vd1, tom_empty_list_ExpressionList()), ce);
                        } else {
                            Expression valueComp = createValueCompFromGeneralComp(ce, vd1.createVarName(), nvu.isXdtUntypedAtomic(lhs), valueCompOp, rhs, nvu.isXdtUntypedAtomic(rhs));
                            assert(null != valueComp);
                            result = tom_make_QuantifiedExpr(quant, tom_cons_list_ExpressionList(vd1, tom_empty_list_ExpressionList()), valueComp);
                        }
                    } else {
                        //can rewrite as
                        //  some $x in lhs satisfies some $y in rhs satisfies op:value-compare($x,$y)
                        String vn1 = vng.newVarName();
                        String vn2 = vng.newVarName();
                        // vd1 binds lhs and is the outer quantifier, while vd2 binds rhs and is
                        // the inner one. Each gets its own fresh name from vng, so the two never
                        // collide.
                        VarDecl vd1 = (VarDecl) tom_make_VarDecl(VAR_EXPR, tom_make_QName(null, vn1, null), null, lhs);
                        VarDecl vd2 = (VarDecl) tom_make_VarDecl(VAR_EXPR, tom_make_QName(null, vn2, null), null, rhs);
                        if (! canConvertToValueComparision) {
                            //some $x in lhs satisfies some $y in rhs satisfies ($x op $y)
                            ce.setLeftHandSide(vd1.createVarName());
                            ce.setRightHandSide(vd2.createVarName());
                            result = tom_make_QuantifiedExpr(quant, tom_cons_list_ExpressionList(vd1, tom_empty_list_ExpressionList()),
                                                                    tom_make_QuantifiedExpr(quant, tom_cons_list_ExpressionList(vd2, tom_empty_list_ExpressionList()),
                                                                                                      ce));
                        } else {
                            Expression valueComp = createValueCompFromGeneralComp(ce, vd1.createVarName(), nvu.isXdtUntypedAtomic(lhs), valueCompOp, vd2.createVarName(), nvu.isXdtUntypedAtomic(rhs));
                            assert(null != valueComp);
                            result = tom_make_QuantifiedExpr(quant, tom_cons_list_ExpressionList(vd1, tom_empty_list_ExpressionList()),
                                                                    tom_make_QuantifiedExpr(quant, tom_cons_list_ExpressionList(vd2, tom_empty_list_ExpressionList()),
                                                                                                      valueComp));
                        }
                    }
                    return result;
                }

                //Else first atomize/untypedAtomic-cast of operands to VC is necessary
                if (! canConvertToValueComparision) {
                    return null;
                }
                //Return the empty sequence if either operand is empty
                if (lhs instanceof Expression && rhs instanceof Expression) {
                    // An empty operand makes the whole comparison the empty sequence, so no cast
                    // is built.
                    if (tom_is_fun_sym_EmptyExpr(lhs)) {
                        return tom_make_EmptyExpr();
                    }
                    if (tom_is_fun_sym_EmptyExpr(rhs)) {
                        return tom_make_EmptyExpr();
                    }
                }

                //atomize all args and then cast untypedAtomic to string
                Expression lhsCast = nvu.atomizeAllAndCastUntypedAtomic(lhs, new AtomicType(new QName("xs", "string", "http://www.w3.org/2001/XMLSchema")), false, false);
                Expression rhsCast = nvu.atomizeAllAndCastUntypedAtomic(rhs, new AtomicType(new QName("xs", "string", "http://www.w3.org/2001/XMLSchema")), false, false);
                if (lhsCast != null)
                    ce.setLeftHandSide(lhsCast);
                if (rhsCast != null)
                    ce.setRightHandSide(rhsCast);

                // ce is returned only if at least one side changed. Otherwise the method ends with
                // null, so an unchanged node is never reported as rewritten.
                if (lhsCast != null || rhsCast != null)
                    return ce;
            }
        }
        return null;
    }
}
