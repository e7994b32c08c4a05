package com.qualabex.xquery.extractor.normalize;
import com.qualabex.xquery.expr.CompNCName;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.util.XQueryException;

/* This class applies a term rewriting system that normalizes XQuery expressions. */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor {
    protected NormalizeVisitorUtil nvu;
    
    /**
     * Returns a rewritten replacement for a local-name call, or null when no rewrite applies and
     * the call must stay as it is.
     */
    private Expression evalLocalName(FunctionCall fc) throws XQueryException {
        ExpressionList fcArgs = fc.getArguments();
        if(fcArgs == null || fcArgs.size() == 0) {
            return null;
        } else {
            // Here, we optimize when the argument is a sa XML document. 
            Expression r = nvu.pushInSaXmlQuery(fc, false);
            // The result of pushing the call into the query is wrapped as an xs:string.
            if(r != null) {
                return tom_make_XsString(r);
            }
            // When the push fails, exactly one argument is expected.
            assert fcArgs.size() == 1;
        }
        Expression arg = fc.getArguments().get(0);
        if(arg instanceof Expression) {
            if(tom_is_fun_sym_CompElemConstructor(arg)) {
                Expression name = tom_get_slot_CompElemConstructor_name(arg);
                tom_get_slot_CompElemConstructor_expression(arg);
                if(name.getExpressionKind() == 55) {
                    QName qName = (QName) name;
                    String local = qName.getLocalPart();
                    // A missing local part becomes an empty string, so the literal never holds
                    // null.
                    local = local == null ? "" : local;
                    return tom_make_LiteralString(local);
                }
                if(name.getExpressionKind() == 77) {
                    CompNCName ncName = (CompNCName) name;
                    return tom_make_LiteralString(ncName.getName());
                }
                if(name.getExpressionKind() == 32) {
                    // computed name: match on the form of the name expression
                    if(tom_is_fun_sym_XsQName(name)) {
                        Expression qne = tom_get_slot_XsQName_arg(name);
                        if(tom_is_fun_sym_LiteralString(qne)) {
                            String qn = tom_get_slot_LiteralString_value(qne);
                            // For "ns:item", ix is 2 and the result is "item". When there is no
                            // colon (ix is -1) or the colon comes first (ix is 0), the literal is
                            // returned unchanged.
                            int ix = qn.indexOf(':');
                            if (ix > 0) {
                                String local = qn.substring(ix+1);
                                return tom_make_LiteralString(local);
                            }
                            return qne;
                        }
                    }
                    if(tom_is_fun_sym_FnNodeName(name)) {
                        tom_get_slot_FnNodeName_arg(name);
                        // A name taken from another node cannot be known statically, so the call
                        // is left alone.
                        return null;
                    }
                    if(tom_is_fun_sym_VarName(name)) {
                        tom_get_slot_VarName_name(name);
                        // A name held in a variable is likewise unknown until run time.
                        return null;
                    }
                    if(tom_is_fun_sym_FunctionCall(name)) {
                        tom_get_slot_FunctionCall_name(name);
                        tom_get_slot_FunctionCall_args(name);
                        Expression fcArg = name;
                        // User-defined functions outside sa_uri block the rewrite. Built-in and
                        // sa_uri functions fall through to the FnQName test and then to the
                        // generic rewrite.
                        if(((FunctionCall)fcArg).getBuiltInFunction() == -1
                                && !((FunctionCall)fcArg).getName().getNamespaceURI().equals(sa_uri)) {
                            return null;
                        }
                    }
                    if(tom_is_fun_sym_FnQName(name)) {
                        tom_get_slot_FnQName_arg1(name);
                        Expression qn = tom_get_slot_FnQName_arg2(name);
                        // The lexical QName is the second argument, so the result is if
                        // contains(qn, ":") then substring-after(qn, ":") else qn. For example,
                        // "p:item" gives "item" and "item" stays "item". The test and the
                        // substring each get their own clone because the same subtree would
                        // otherwise sit in three places of the tree.
                        return tom_make_IfExpr(
                          tom_make_FnContains(cloneAndMakeUnique(qn), tom_make_LiteralString(":")),
                          tom_make_FnSubStringAfter(cloneAndMakeUnique(qn), tom_make_LiteralString(":")),
                          qn);
                    }
                    // Any other computed name gets the same contains/substring-after rewrite,
                    // applied to the name expression itself.
                    return tom_make_IfExpr(
                      tom_make_FnContains(cloneAndMakeUnique(name), tom_make_LiteralString(":")),
                      tom_make_FnSubStringAfter(cloneAndMakeUnique(name), tom_make_LiteralString(":")),
                      name);
                }
                // Name expressions of any other kind are not rewritten.
                return null;
            }
            // Attribute constructors follow exactly the same name rules as element constructors.
            if(tom_is_fun_sym_CompAttrConstructor(arg)) {
                Expression name = tom_get_slot_CompAttrConstructor_name(arg);
                tom_get_slot_CompAttrConstructor_expression(arg);
                if(name.getExpressionKind() == 55) {
                    QName qName = (QName) name;
                    String local = qName.getLocalPart();
                    local = local == null ? "" : local;
                    return tom_make_LiteralString(local);
                }
                if(name.getExpressionKind() == 77) {
                    CompNCName ncName = (CompNCName) name;
                    return tom_make_LiteralString(ncName.getName());
                }
                if(name.getExpressionKind() == 32) {
                    // computed name: match on the form of the name expression
                    if(tom_is_fun_sym_XsQName(name)) {
                        Expression qne = tom_get_slot_XsQName_arg(name);
                        if(tom_is_fun_sym_LiteralString(qne)) {
                            String qn = tom_get_slot_LiteralString_value(qne);
                            int ix = qn.indexOf(':');
                            if (ix > 0) {
                                String local = qn.substring(ix+1);
                                return tom_make_LiteralString(local);
                            }
                            return qne;
                        }
                    }
                    if(tom_is_fun_sym_FnNodeName(name)) {
                        tom_get_slot_FnNodeName_arg(name);
                        return null;
                    }
                    if(tom_is_fun_sym_VarName(name)) {
                        tom_get_slot_VarName_name(name);
                        return null;
                    }
                    if(tom_is_fun_sym_FunctionCall(name)) {
                        tom_get_slot_FunctionCall_name(name);
                        tom_get_slot_FunctionCall_args(name);
                        Expression fcArg = name;
                        if(((FunctionCall)fcArg).getBuiltInFunction() == -1
                                && !((FunctionCall)fcArg).getName().getNamespaceURI().equals(sa_uri)) {
                            return null;
                        }
                    }
                    if(tom_is_fun_sym_FnQName(name)) {
                        tom_get_slot_FnQName_arg1(name);
                        Expression qn = tom_get_slot_FnQName_arg2(name);
                        return tom_make_IfExpr(
                          tom_make_FnContains(cloneAndMakeUnique(qn), tom_make_LiteralString(":")),
                          tom_make_FnSubStringAfter(cloneAndMakeUnique(qn), tom_make_LiteralString(":")),
                          qn);
                    }
                    return tom_make_IfExpr(
                      tom_make_FnContains(cloneAndMakeUnique(name), tom_make_LiteralString(":")),
                      tom_make_FnSubStringAfter(cloneAndMakeUnique(name), tom_make_LiteralString(":")),
                      name);
                }
                return null;
            }
            // For processing instructions, the target takes the place of the name under the same
            // rules.
            if(tom_is_fun_sym_CompPIConstructor(arg)) {
                Expression name = tom_get_slot_CompPIConstructor_target(arg);
                tom_get_slot_CompPIConstructor_characters(arg);
                if(name.getExpressionKind() == 55) {
                    QName qName = (QName) name;
                    String local = qName.getLocalPart();
                    local = local == null ? "" : local;
                    return tom_make_LiteralString(local);
                }
                if(name.getExpressionKind() == 77) {
                    CompNCName ncName = (CompNCName) name;
                    return tom_make_LiteralString(ncName.getName());
                }
                if(name.getExpressionKind() == 32) {
                    // computed name: match on the form of the name expression
                    if(tom_is_fun_sym_XsQName(name)) {
                        Expression qne = tom_get_slot_XsQName_arg(name);
                        if(tom_is_fun_sym_LiteralString(qne)) {
                            String qn = tom_get_slot_LiteralString_value(qne);
                            int ix = qn.indexOf(':');
                            if (ix > 0) {
                                String local = qn.substring(ix+1);
                                return tom_make_LiteralString(local);
                            }
                            return qne;
                        }
                    }
                    if(tom_is_fun_sym_FnNodeName(name)) {
                        tom_get_slot_FnNodeName_arg(name);
                        return null;
                    }
                    if(tom_is_fun_sym_VarName(name)) {
                        tom_get_slot_VarName_name(name);
                        return null;
                    }
                    if(tom_is_fun_sym_FunctionCall(name)) {
                        tom_get_slot_FunctionCall_name(name);
                        tom_get_slot_FunctionCall_args(name);
                        Expression fcArg = name;
                        if(((FunctionCall)fcArg).getBuiltInFunction() == -1
                                && !((FunctionCall)fcArg).getName().getNamespaceURI().equals(sa_uri)) {
                            return null;
                        }
                    }
                    if(tom_is_fun_sym_FnQName(name)) {
                        tom_get_slot_FnQName_arg1(name);
                        Expression qn = tom_get_slot_FnQName_arg2(name);
                        return tom_make_IfExpr(
                          tom_make_FnContains(cloneAndMakeUnique(qn), tom_make_LiteralString(":")),
                          tom_make_FnSubStringAfter(cloneAndMakeUnique(qn), tom_make_LiteralString(":")),
                          qn);
                    }
                    return tom_make_IfExpr(
                      tom_make_FnContains(cloneAndMakeUnique(name), tom_make_LiteralString(":")),
                      tom_make_FnSubStringAfter(cloneAndMakeUnique(name), tom_make_LiteralString(":")),
                      name);
                }
                return null;
            }
            // Document, text and comment nodes have no name, so local-name on them is the empty
            // string.
            if(tom_is_fun_sym_CompDocConstructor(arg)) {
                tom_get_slot_CompDocConstructor_expression(arg);
                return tom_make_LiteralString("");
            }
            if(tom_is_fun_sym_CompTextConstructor(arg)) {
                tom_get_slot_CompTextConstructor_expression(arg);
                return tom_make_LiteralString("");
            }
            if(tom_is_fun_sym_CompCommentConstructor(arg)) {
                tom_get_slot_CompCommentConstructor_expression(arg);
                return tom_make_LiteralString("");
            }
            // local-name of the empty sequence is the empty string.
            if(tom_is_fun_sym_EmptyExpr(arg)) {
                return tom_make_LiteralString("");
            }
            if(tom_is_fun_sym_FLWORExpr(arg)) {
                tom_get_slot_FLWORExpr_vars(arg);
                tom_get_slot_FLWORExpr_whereExpr(arg);
                tom_get_slot_FLWORExpr_orderby(arg);
                Expression ret = tom_get_slot_FLWORExpr_returnExpr(arg);
                // The FLWOR node is changed in place so that local-name is applied to each
                // returned item. Clearing the type forces it to be computed again, and the
                // normalization flag lets the new inner call be rewritten in turn.
                FLWORExpr flworArg = (FLWORExpr) arg;
                flworArg.setReturnExpression(tom_make_FnLocalName(ret));
                flworArg.setXQType(null);
                flworArg.setTryNormalization(true);
                return flworArg;
            }
            // The if node is changed in place the same way, wrapping both branches, so each branch
            // can later fold to a literal on its own.
            if(tom_is_fun_sym_IfExpr(arg)) {
                tom_get_slot_IfExpr_ifExpression(arg);
                Expression thenExpr = tom_get_slot_IfExpr_thenExpression(arg);
                Expression elseExpr = tom_get_slot_IfExpr_elseExpression(arg);
                ((IfExpr)arg).setThenExpression(tom_make_FnLocalName(thenExpr));
                ((IfExpr)arg).setElseExpression(tom_make_FnLocalName(elseExpr));
                arg.setXQType(null);
                arg.setTryNormalization(true);
                return arg;
            }
            // Each item of the sequence is wrapped in its own local-name call. An empty sequence
            // yields an empty Expr.
            if(tom_is_fun_sym_Expr(arg)) {
                ExpressionList sequence = tom_get_slot_Expr_sequence(arg);
                DefaultExpressionList newEl = new DefaultExpressionList();
                if(sequence instanceof ExpressionList && tom_is_fun_sym_ExpressionList(sequence)) {
                    for(ExpressionList rest = sequence; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                        newEl.add(tom_make_FnLocalName(tom_get_head_ExpressionList_jtExpressionList(rest)));
                    }
                }
                return tom_make_Expr(newEl);
            }
        }
        // No pattern matched, so the call stays unchanged.
        return null;
    }
    
    /**
     * Returns a simplified replacement for a not call, or null when nothing changes. The call must
     * have exactly one argument.
     */
    private Expression evalNot(FunctionCall fc) throws XQueryException {
        assert fc.hasArguments() && fc.getArguments().size() == 1;
        Expression arg = fc.getArguments().get(0);
        if(nvu.isXMLQuery(arg)) {
            // The push is tried only when the argument is an XML query, and it is done with the
            // second flag set.
            Expression pushed = nvu.pushInSaXmlQuery(fc, true);
            if(pushed != null) {
                return pushed;
            }
        }
        if(arg instanceof Expression) {
            // Constant arguments are folded directly.
            if(tom_is_fun_sym_FnFalse(arg)) {
                return tom_make_FnTrue();
            }
            if(tom_is_fun_sym_FnTrue(arg)) {
                return tom_make_FnFalse();
            }
            // The empty sequence has effective boolean value false, so its negation is true.
            if(tom_is_fun_sym_EmptyExpr(arg)) {
                return tom_make_FnTrue();
            }
            if(tom_is_fun_sym_FunctionCall(arg)) {
                tom_get_slot_FunctionCall_name(arg);
                ExpressionList notArgs = tom_get_slot_FunctionCall_args(arg);
                // a nested not call with a single argument
                if(tom_is_fun_sym_ExpressionList(notArgs)
                        && !tom_is_empty_ExpressionList_jtExpressionList(notArgs)
                        && tom_is_empty_ExpressionList_jtExpressionList(tom_get_tail_ExpressionList_jtExpressionList(notArgs))
                        && ((FunctionCall)arg).getBuiltInFunction() == 50150) {
                    // Double negation: not(not(x)) becomes the effective boolean value of x. When
                    // that cannot be formed, x itself is returned.
                    assert notArgs != null && notArgs.size() == 1;
                    Expression notArg = notArgs.get(0);
                    Expression effBool = effectiveBoolean(notArg, false, true);
                    if(effBool != null) {
                        return effBool;
                    }
                    return notArg;
                }
            }
            
            /* Otherwise, replace the argument of the not by its effective boolean value */
            Expression argEffBool =null;
            // The flags here differ from the nested case, so the two calls of effectiveBoolean are
            // not interchangeable.
            argEffBool = effectiveBoolean(arg, false, false);
            if(argEffBool !=null){
                // The argument is replaced inside the existing call, so the caller gets back the
                // same node it passed in.
                fc.getArguments().set(0, argEffBool);
                return fc;
            }
            else{
                return null;
            }
        }
        // Reached only when the argument is null.
        assert false;
        return null;
    }
}
