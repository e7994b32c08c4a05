package com.qualabex.xquery.extractor.normalize;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompNCName;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.util.XQueryException;

public class NormalizeVisitor extends TomBaseSubstitutionVisitor {
    protected NormalizeVisitorUtil nvu;

    /**
     * Rewrites a node-name call by looking at its single argument. A null result means the call is
     * left as it is; any other result replaces it.
     */
    private Expression evalNodeName(FunctionCall fc) throws XQueryException{        
        ExpressionList fcArgs = fc.getArguments();
        assert(fcArgs.size()==1);
        Expression arg = fcArgs.get(0);
        // A rewrite from pushInSaXmlQuery takes priority over every case below.
        Expression r = nvu.pushInSaXmlQuery(fc, false);
        if(r != null)return r;
        if (arg instanceof Expression) {
            if (tom_is_fun_sym_CompElemConstructor(arg)) {
                Expression  name= tom_get_slot_CompElemConstructor_name(arg);
                
                /* a static QName becomes fn:QName(uri, prefixed local name) */
                if(name.getExpressionKind() == 55){
                    QName qName = (QName)name;
                    String uri = qName.getNamespaceURI();
                    // Null namespace, local part and prefix become "", so the literals below never
                    // hold null.
                    uri = uri == null ? "" : uri;
                    Expression fnQNameArg1 = tom_make_LiteralString(uri);
                    String local = qName.getLocalPart();
                    local = local == null ? "" : local;
                    String prefix = qName.getPrefix();
                    prefix = prefix == null ? "" : prefix;
                    Expression fnQNameArg2 = null;
                    // Prefix "x" with local "a" gives "x:a". An empty prefix gives just "a".
                    if(prefix != null && prefix.length() > 0){
                        fnQNameArg2 = tom_make_LiteralString(prefix + ":" + local);
                    }else{
                        fnQNameArg2 = tom_make_LiteralString(local);
                    }
                    return tom_make_FnQName(fnQNameArg1, fnQNameArg2);
                }
                
                if(name.getExpressionKind() == 32){
                    if(tom_is_fun_sym_FnQName(name)){
                        return name;
                    }
                    
                    if(tom_is_fun_sym_XsQName(name)){
                        Expression  qne= tom_get_slot_XsQName_arg(name);
                        if(tom_is_fun_sym_LiteralString(qne)){
                            String  qn= tom_get_slot_LiteralString_value(qne);
                            String prefix = null;
                            String uri = null;
                            // Only a colon after the first character counts as a prefix, so ":a"
                            // is handled as unprefixed.
                            final int ix = qn.indexOf(':');
                            if(ix > 0){
                                prefix =  qn.substring(0, ix);
                                uri = resolvePrefix(((FunctionCall) name).getNsContext() , prefix);
                                assert(uri != null);
                                // The original literal is reused as the second argument. Only the
                                // URI is resolved.
                                return tom_make_FnQName(tom_make_LiteralString(uri), qne);
                            }else{
                                prefix = null;
                                // With no prefix, resolvePrefix is called with null. Both branches
                                // build the same shape of call.
                                uri = resolvePrefix(((FunctionCall) name).getNsContext() , prefix);
                                assert(uri != null);
                                return tom_make_FnQName(tom_make_LiteralString(uri), qne);
                            }    
                        }
                    }
                    
                    /* push the node-name call into the return clause of the query that computes the name */
                    if(tom_is_fun_sym_SaXmlQuery(name)){
                        Expression  xmlQuery= tom_get_slot_SaXmlQuery_arg1(name);
                        FLWORExpr xmlqueryArg = (FLWORExpr)xmlQuery;
                        // The constructor drops its content and takes the query's old return
                        // expression as its name. The node-name call then becomes the new return.
                        // The query replaces the name call's first argument, so the name call
                        // returned below wraps the whole query.
                        switch(arg.getExpressionKind()){
                            case 12 : 
                                ((CompAttrConstructor)arg).setExpression(null);
                                ((CompAttrConstructor)arg).setName(xmlqueryArg.getReturnExpression());
                                break;                                                                                  
                            case 15:
                                ((CompElemConstructor)arg).setExpression(null);
                                ((CompElemConstructor)arg).setName(xmlqueryArg.getReturnExpression());
                                break;
                            default:assert(false);
                                break;
                        }
                        fcArgs.set(0, arg);
                        xmlqueryArg.setReturnExpression(fc);
                        ((FunctionCall) name).getArguments().set(0, xmlqueryArg);
                        return name;
                    }
                }

                // These name kinds, and an empty sequence, are returned unchanged in place of the
                // call.
                if(name.getExpressionKind() == 34){
                    return name;
                }
                
                if(name.getExpressionKind() == 30){
                    return name;
                }
                
                if(name.getExpressionKind() == 29 && ((Expr)name).isEmpty()){
                    return name;
                }
                // Any other name kind leaves the call unevaluated.
                return null;
            }
            // Same rules as the element case above.
            if (tom_is_fun_sym_CompAttrConstructor(arg)) {
                Expression  name= tom_get_slot_CompAttrConstructor_name(arg);
                
                /* a static QName becomes fn:QName(uri, prefixed local name) */
                if(name.getExpressionKind() == 55){
                    QName qName = (QName)name;
                    String uri = qName.getNamespaceURI();
                    uri = uri == null ? "" : uri;
                    Expression fnQNameArg1 = tom_make_LiteralString(uri);
                    String local = qName.getLocalPart();
                    local = local == null ? "" : local;
                    String prefix = qName.getPrefix();
                    prefix = prefix == null ? "" : prefix;
                    Expression fnQNameArg2 = null;
                    if(prefix != null && prefix.length() > 0){
                        fnQNameArg2 = tom_make_LiteralString(prefix + ":" + local);
                    }else{
                        fnQNameArg2 = tom_make_LiteralString(local);
                    }
                    return tom_make_FnQName(fnQNameArg1, fnQNameArg2);
                }
                
                if(name.getExpressionKind() == 32){
                    if(tom_is_fun_sym_FnQName(name)){
                        return name;
                    }
                    
                    if(tom_is_fun_sym_XsQName(name)){
                        Expression  qne= tom_get_slot_XsQName_arg(name);
                        if(tom_is_fun_sym_LiteralString(qne)){
                            String  qn= tom_get_slot_LiteralString_value(qne);
                            String prefix = null;
                            String uri = null;
                            final int ix = qn.indexOf(':');
                            if(ix > 0){
                                prefix =  qn.substring(0, ix);
                                uri = resolvePrefix(((FunctionCall) name).getNsContext() , prefix);
                                assert(uri != null);
                                return tom_make_FnQName(tom_make_LiteralString(uri), qne);
                            }else{
                                prefix = null;
                                uri = resolvePrefix(((FunctionCall) name).getNsContext() , prefix);
                                assert(uri != null);
                                return tom_make_FnQName(tom_make_LiteralString(uri), qne);
                            }    
                        }
                    }
                    
                    /* push the node-name call into the return clause of the query that computes the name */
                    if(tom_is_fun_sym_SaXmlQuery(name)){
                        Expression  xmlQuery= tom_get_slot_SaXmlQuery_arg1(name);
                        FLWORExpr xmlqueryArg = (FLWORExpr)xmlQuery;
                        switch(arg.getExpressionKind()){
                            case 12 : 
                                ((CompAttrConstructor)arg).setExpression(null);
                                ((CompAttrConstructor)arg).setName(xmlqueryArg.getReturnExpression());
                                break;                                                                                  
                            case 15:
                                ((CompElemConstructor)arg).setExpression(null);
                                ((CompElemConstructor)arg).setName(xmlqueryArg.getReturnExpression());
                                break;
                            default:assert(false);
                                break;
                        }
                        fcArgs.set(0, arg);
                        xmlqueryArg.setReturnExpression(fc);
                        ((FunctionCall) name).getArguments().set(0, xmlqueryArg);
                        return name;
                    }
                }

                if(name.getExpressionKind() == 34){
                    return name;
                }
                
                if(name.getExpressionKind() == 30){
                    return name;
                }
                
                if(name.getExpressionKind() == 29 && ((Expr)name).isEmpty()){
                    return name;
                }
                return null;
            }
            if (tom_is_fun_sym_CompPIConstructor(arg)) {
                Expression  name= tom_get_slot_CompPIConstructor_target(arg);
                 
                // A processing instruction always gets an empty namespace URI. A plain NCName
                // target is turned into a string literal; any other target expression is passed
                // through.
                if(name.getExpressionKind()==77){
                    final CompNCName ncnam = (CompNCName)name;
                    return tom_make_FnQName(tom_make_LiteralString(""), tom_make_LiteralString(ncnam.getName()));
                }
                return tom_make_FnQName(tom_make_LiteralString(""), name);
            }
            // Document, text and comment nodes, and the empty sequence, have no name, so the
            // result is the empty sequence.
            if (tom_is_fun_sym_CompDocConstructor(arg)) {
                return tom_make_EmptyExpr();
            }
            if (tom_is_fun_sym_CompTextConstructor(arg)) {
                return tom_make_EmptyExpr();
            }
            if (tom_is_fun_sym_CompCommentConstructor(arg)) {
                return tom_make_EmptyExpr();
            }
            if (tom_is_fun_sym_EmptyExpr(arg)) {
                return tom_make_EmptyExpr();
            }
            if (tom_is_fun_sym_FLWORExpr(arg)) {
                Expression  ret= tom_get_slot_FLWORExpr_returnExpr(arg);
                FLWORExpr flworArg = (FLWORExpr)arg;
                // The call moves into the return clause, so it is applied to each item the FLWOR
                // yields.
                flworArg.setReturnExpression(tom_make_FnNodeName(ret));
                // The stored type described the old return values, not names, so it is cleared.
                flworArg.setXQType(null);
                flworArg.setTryNormalization(true);
                return flworArg;
            }
            if (tom_is_fun_sym_IfExpr(arg)) {
                Expression  thenPart= tom_get_slot_IfExpr_thenExpression(arg);
                Expression  elsePart= tom_get_slot_IfExpr_elseExpression(arg);
                IfExpr ifExprArg = (IfExpr)arg;
                // Both branches are wrapped, so the choice made at run time is kept.
                ifExprArg.setThenExpression(tom_make_FnNodeName(thenPart));
                ifExprArg.setElseExpression(tom_make_FnNodeName(elsePart));
                ifExprArg.setXQType(null);
                ifExprArg.setTryNormalization(true);
                return ifExprArg;
            }
            if (tom_is_fun_sym_Expr(arg)) {
                ExpressionList  list= tom_get_slot_Expr_sequence(arg);
                DefaultExpressionList newEl = new DefaultExpressionList();
                
                /* apply node-name to every item of the sequence */
                if (list instanceof ExpressionList) {
                    if (tom_is_fun_sym_ExpressionList(list)) {
                        // Each item gets its own node-name call. An empty sequence gives an empty
                        // result.
                        for (ExpressionList rest = list; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                            newEl.add(tom_make_FnNodeName(tom_get_head_ExpressionList_jtExpressionList(rest)));
                        }
                    }
                }
                return tom_make_Expr(newEl);
            }
        }
         
        // Argument kinds not matched above are not evaluated.
        return null;
    }
    /**
     * Gets the local name from a QName value by wrapping it in an element constructor and reusing
     * evalLocalName.
     */
    private Expression evalLocalNameFromQName(FunctionCall fc) throws XQueryException {
        // An empty argument gives an empty sequence, and no constructor is built.
        if(isEmpty(fc.getArguments().get(0))){
            return new Expr();
        }
        // Saved first, because building the constructor on the next line changes the argument's
        // parent.
        final Expression origParent = fc.getArguments().get(0).getParent();
        final FunctionCall eln = (FunctionCall) tom_make_FnLocalName(tom_make_CompElemConstructor(fc.getArguments().get(0), tom_make_EmptyExpr()));
        final Expression elnm = evalLocalName(eln);
        if(elnm == null){ /* not evaluated: restore the argument's original parent */
            fc.getArguments().get(0).setParent(origParent);
        }
        return elnm;
    }
    
}
