package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AtomicType;
import com.qualabex.xquery.expr.CompNCName;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.util.XQueryException;

public class NormalizeVisitor extends TomBaseSubstitutionVisitor {
    /**
     * This must be set before evalNamespaceURI reaches the FLWOR rule, because that rule resolves
     * QN_I2AV through it.
     */
    StaticContext staticContext = null;
    protected NormalizeVisitorUtil nvu;

    private boolean isTopLevelText(CompTextConstructor ct) {
        Expression curr = ct;
        if (ct.getNormalizationContext() != null) {
            // The walk starts from the expression that this text constructor was normalized from,
            // not from the constructor itself.
            curr = ((ExprId) ct.getNormalizationContext()).getExpression();
        }

        // The nearest matching ancestor decides the answer: an enclosing element or document
        // constructor makes the text non-top-level, while SaI2av or SaI2n ends the search as
        // top-level. Reaching the root with neither also counts as top-level.
        while (curr != null) {
            if (tom_is_fun_sym_CompElemConstructor(curr)) {
                return false;
            }
            if (tom_is_fun_sym_CompDocConstructor(curr)) {
                return false;
            }
            if (tom_is_fun_sym_SaI2av(curr)) {
                return true;
            }
            if (tom_is_fun_sym_SaI2n(curr)) {
                return true;
            }
            curr = curr.getParent();
        }
        return true;
    }

    /**
     *  Evaluate max functions on sequences
     *  returns max value from a sequence
     */
    private Expression evalMax(FunctionCall fc) throws XQueryException {
        // The target type is xs:double for both max and min.
        return evalAgg(fc,new AtomicType(new QName("xs", "double","http://www.w3.org/2001/XMLSchema") ),true);
    }
     /**
     *  Evaluate min functions on sequences
     *  returns min value from a sequence
     */
    private Expression evalMin(FunctionCall fc) throws XQueryException {
       return  evalAgg(fc,new AtomicType(new QName("xs", "double","http://www.w3.org/2001/XMLSchema") ),true);
    }

    private Expression evalNamespaceURI(FunctionCall fc) throws XQueryException {
        ExpressionList fcArgs = fc.getArguments();
        //namespace-uri() is location dependent
        if (fcArgs == null || fcArgs.size() == 0) {
            return null;
        } else {
            // Pushing the whole call into an SaXmlQuery is tried first. Only if that fails is the
            // URI worked out from node-name().
            Expression r= nvu.pushInSaXmlQuery(fc, false);
            if (r != null) {
                return tom_make_XsString(r);
            }

            Expression nodeExpr = fcArgs.get(0);

            // Building the node-name() wrapper below can reparent nodeExpr, so the original parent
            // is kept and put back only when no rule matches; a branch that returns keeps the
            // rewritten tree.
            Expression origParent = nodeExpr.getParent();
            Expression nodeName = evalNodeName(
                    (FunctionCall) tom_make_FnNodeName(nodeExpr));

            if (nodeName != null) {
                if (tom_is_fun_sym_Literal(nodeName)) {
                    // node-name() will return the empty sequence when the context
                    // node is an unnamed node, such as a text node, a comment node,
                    // or a document node, or when the context item is an atomic value.
                    return tom_make_CompTextConstructor(tom_make_EmptyExpr());
                }
                if (tom_is_fun_sym_EmptyExpr(nodeName)) {
                    return tom_make_CompTextConstructor(tom_make_EmptyExpr());
                }
                if (tom_is_fun_sym_FnQName(nodeName)) {
                    Expression uri = tom_get_slot_FnQName_arg1(nodeName);
                    if (tom_is_fun_sym_EmptyExpr(uri)) {
                        // The namespace URI is represented
                        // by the empty string instead of the empty sequence.
                        return tom_make_LiteralString("");
                    }
                    return uri;
                }

                if (tom_is_fun_sym_FLWORExpr(nodeName)) {
                    Expression re = tom_get_slot_FLWORExpr_returnExpr(nodeName);
                    if (tom_is_fun_sym_FnQName(re)) {
                        Expression uri = tom_get_slot_FnQName_arg1(re);
                        // The FLWOR from node-name() is changed in place and returned, so its
                        // return clause now yields the URI instead of the QName.
                        FLWORExpr flworArg = (FLWORExpr) nodeName;
                        flworArg.setReturnExpression(uri);
                        return flworArg;
                    }

                    if (isEmpty(re)) {
                        // return the empty sequence
                        return re;
                    }

                    // The return value is not yet a QName. It is wrapped as namespace-uri(element
                    // {re} {}) and the whole FLWOR is passed to the QN_I2AV function, which is
                    // looked up through staticContext.
                    FLWORExpr flworArg = (FLWORExpr) nodeName;
                    flworArg.setReturnExpression(tom_make_FnNamespaceURI(
                                tom_make_CompElemConstructor(re,
                                    tom_make_EmptyExpr())));

                    FunctionCall tmp = FunctionDecl.createFunctionCall(staticContext.
                            getFunction(SqlConstants.QN_I2AV),
                            tom_cons_list_ExpressionList(flworArg,
                                tom_empty_list_ExpressionList()));

                    return tmp;
                }

                if (tom_is_fun_sym_IfExpr(nodeName)) {
                    Expression e1 = tom_get_slot_IfExpr_thenExpression(nodeName);
                    Expression e2 = tom_get_slot_IfExpr_elseExpression(nodeName);
                    IfExpr ifExprArg = (IfExpr) nodeName;

                    // Only when both branches are already QNames can each branch be replaced
                    // directly by its URI. Otherwise each branch is wrapped in its own
                    // namespace-uri call.
                    if (tom_is_fun_sym_FnQName(e1) && tom_is_fun_sym_FnQName(e2)) {
                        Expression uri1 = tom_get_slot_FnQName_arg1(e1);
                        Expression uri2 = tom_get_slot_FnQName_arg1(e2);
                        ifExprArg.setThenExpression(uri1);
                        ifExprArg.setElseExpression(uri2);

                        return ifExprArg;
                    }

                    ifExprArg.setThenExpression(tom_make_FnNamespaceURI(
                                tom_make_CompElemConstructor(e1,
                                    tom_make_EmptyExpr())));

                    ifExprArg.setElseExpression(tom_make_FnNamespaceURI(
                                tom_make_CompElemConstructor(e2,
                                    tom_make_EmptyExpr())));

                    return ifExprArg;
                }

                if (tom_is_fun_sym_Expr(nodeName)) {
                    ExpressionList el = tom_get_slot_Expr_sequence(nodeName);

                    DefaultExpressionList newEl = new DefaultExpressionList();
                    if (el != null && tom_is_fun_sym_ExpressionList(el)) {
                        for (ExpressionList rest = el; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                            Expression curr = tom_get_head_ExpressionList_jtExpressionList(rest);
                            // Null items are dropped, so the new sequence can be shorter than the
                            // original.
                            if (curr == null) {
                                continue;
                            }
                            if (tom_is_fun_sym_FnQName(curr)) {
                                newEl.add(tom_get_slot_FnQName_arg1(curr));
                                continue;
                            }
                            newEl.add(tom_make_FnNamespaceURI(
                                        tom_make_CompElemConstructor(curr,
                                            tom_make_EmptyExpr())));
                        }
                    }
                    return tom_make_Expr(newEl);
                }

                if (tom_is_fun_sym_SaXmlQuery(nodeName)) {
                    // push the namespace-uri call down into the query
                    FunctionCall newFc = NormalizeVisitorUtil.newFc(50145,
                            nodeName);

                    Expression pushed = nvu.pushInSaXmlQuery(newFc,
                            false);
                    if (pushed != null) {
                        return tom_make_XsString(pushed);

                    } else {
                        // With assertions disabled, the unpushed call newFc is returned as the
                        // result.
                        assert false : "should be pushed??";

                        return newFc;
                    }
                }
            }

            // no rule matched: restore the original parent
            nodeExpr.setParent(origParent);
            // A null result tells the caller that this call was not rewritten.
            return null;
        }
    }

    private Expression evalNamespaceURIFromQName(FunctionCall fc) throws XQueryException {
        // expects QName as type
        Expression origParent = fc.getArguments().get(0).getParent();
        // wrap the argument in an element constructor
        Expression enu=evalNamespaceURI((FunctionCall) tom_make_FnNamespaceURI(
                        tom_make_CompElemConstructor(fc.getArguments().
                            get(0),
                            tom_make_EmptyExpr())));
        if (enu == null) {
            // restore old parent
            fc.getArguments().get(0).setParent(origParent);
        }
        return enu;
    }

    private Expression evalName(FunctionCall fc) throws XQueryException {
        ExpressionList fcArgs = fc.getArguments();

        // name() with no argument depends on the context item, so it is left unchanged.
        if (fcArgs == null || fcArgs.size() == 0) {
            return null;
        } else {
            Expression arg = fcArgs.get(0);

            Expression r=nvu.pushInSaXmlQuery(fc, false);

            if(r!=null){
                return tom_make_XsString(r);
            }

            if (arg != null) {
                if (tom_is_fun_sym_CompElemConstructor(arg)) {
                    Expression name = tom_get_slot_CompElemConstructor_name(arg);
                    // The cast requires every name of kind 55 to be a QName, and the one at line
                    // 243 requires kind 77 to be a CompNCName. Any other name is converted to a
                    // string at runtime.
                    if (name.getExpressionKind()==55) {
                        QName qName = ((QName) name);
                        String local = qName.getLocalPart();
                        String prefix = qName.getPrefix();

                        if (prefix != null &&
                                prefix.length() > 0) {
                            // "\072" is the octal escape for ':', so prefix "xs" and local part
                            // "double" give the string "xs:double".
                            return tom_make_LiteralString(prefix +
                                "\072" +
                                local);
                        } else {
                            return tom_make_LiteralString(local);
                        }
                    } else if (name.getExpressionKind()==77) {
                        CompNCName n = (CompNCName) name;
                        return tom_make_LiteralString(n.getName());
                    } else {
                        return tom_make_XsString(name);
                    }
                }

                if (tom_is_fun_sym_CompAttrConstructor(arg)) {
                    Expression name = tom_get_slot_CompAttrConstructor_name(arg);
                    if (name.getExpressionKind()==55) {
                        QName qName = ((QName) name);
                        String local = qName.getLocalPart();
                        String prefix = qName.getPrefix();

                        if (prefix != null &&
                                prefix.length() > 0) {
                            return tom_make_LiteralString(prefix +
                                "\072" +
                                local);
                        } else {
                            return tom_make_LiteralString(local);
                        }
                    } else if (name.getExpressionKind()==77) {
                        CompNCName n = (CompNCName) name;
                        return tom_make_LiteralString(n.getName());
                    } else {
                        return tom_make_XsString(name);
                    }
                }

                if (tom_is_fun_sym_CompPIConstructor(arg)) {
                    Expression name = tom_get_slot_CompPIConstructor_target(arg);
                    if (name.getExpressionKind()==55) {
                        QName qName = ((QName) name);
                        String local = qName.getLocalPart();
                        String prefix = qName.getPrefix();

                        if (prefix != null &&
                                prefix.length() > 0) {
                            return tom_make_LiteralString(prefix +
                                "\072" +
                                local);
                        } else {
                            return tom_make_LiteralString(local);
                        }
                    } else if (name.getExpressionKind()==77) {
                        CompNCName n = (CompNCName) name;
                        return tom_make_LiteralString(n.getName());
                    } else {
                        return tom_make_XsString(name);
                    }
                }

                // Document, text and comment nodes have no name, and an empty argument has none
                // either, so each of these yields the empty string.
                if (tom_is_fun_sym_CompDocConstructor(arg)) {
                    return tom_make_LiteralString("");
                }

                if (tom_is_fun_sym_CompTextConstructor(arg)) {
                    return tom_make_LiteralString("");
                }

                if (tom_is_fun_sym_CompCommentConstructor(arg)) {
                    return tom_make_LiteralString("");
                }

                if (tom_is_fun_sym_EmptyExpr(arg)) {
                    return tom_make_LiteralString("");
                }

                if (tom_is_fun_sym_FLWORExpr(arg)) {
                    Expression ret = tom_get_slot_FLWORExpr_returnExpr(arg);
                    FLWORExpr flworArg = ((FLWORExpr) arg);
                    flworArg.setReturnExpression(tom_make_FnName(ret));
                    // Once the return clause is a name() call, the type recorded for the old
                    // return no longer fits, so it is cleared.
                    flworArg.setXQType(null);

                    return flworArg;
                }

                if (tom_is_fun_sym_IfExpr(arg)) {
                    Expression t = tom_get_slot_IfExpr_thenExpression(arg);
                    Expression e = tom_get_slot_IfExpr_elseExpression(arg);
                    IfExpr ie = ((IfExpr) arg);
                    ie.setThenExpression(tom_make_FnName(t));
                    ie.setElseExpression(tom_make_FnName(e));

                    return ie;
                }

                if (tom_is_fun_sym_Expr(arg)) {
                    ExpressionList el = tom_get_slot_Expr_sequence(arg);

                    DefaultExpressionList newEl = new DefaultExpressionList();
                    if (el != null && tom_is_fun_sym_ExpressionList(el)) {
                        for (ExpressionList rest = el; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                            Expression curr = tom_get_head_ExpressionList_jtExpressionList(rest);
                            newEl.add(tom_make_FnName(curr));
                        }
                    }
                    return tom_make_Expr(newEl);
                }
            }

            // no rule matched
            return null;
        }
    }
}
