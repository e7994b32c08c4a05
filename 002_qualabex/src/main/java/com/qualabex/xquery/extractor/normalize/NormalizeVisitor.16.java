package com.qualabex.xquery.extractor.normalize;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AnyKindTest;
import com.qualabex.xquery.expr.AtomicType;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.ExpressionListIterator;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

/**
 * Rewrites built-in function calls into normalized forms. Each eval method returns the replacement
 * expression, or null where it makes no rewrite.
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor {
    protected NormalizeVisitorUtil nvu;
    /**
     * Computed once. The size checks guarded by it run only when assertions are enabled.
     */
    private static final boolean $assertionsOff = !NormalizeVisitor.class.desiredAssertionStatus();

    /**
     * The cases are tried in order: FLWOR first, then a sequence expression, then anything else.
     * The last branch accepts every Expression, so it must come after the two more specific
     * matches.
     */
    private Expression evalNumber(FunctionCall fc) throws XQueryException {
        ExpressionList fcArgs=fc.getArguments();

        if ((fcArgs==null) || (fcArgs.size() == 0)){
            return null;
        }

        if (!$assertionsOff && !(fcArgs.size() == 1)) {
            throw new AssertionError();
        }

        Expression arg = fcArgs.get(0);
        Expression matched;

        if ((arg instanceof Expression) &&
                tom_is_fun_sym_FLWORExpr(matched = (Expression)arg)) {

            Expression flwor = matched;
            tom_get_slot_FLWORExpr_vars(matched);
            tom_get_slot_FLWORExpr_whereExpr(matched);
            tom_get_slot_FLWORExpr_orderby(matched);
            Expression retExpr = tom_get_slot_FLWORExpr_returnExpr(matched);
            boolean llltmcond;
            if (llltmcond = true) {

                // number(for $v1 in exp1 ... for $vn in expn return exp) =
                // for $v1 in exp1 ... for $vn in expn return xs:double(exp)

                XQType retT = nvu.getExprType(retExpr);
                // an xs:double return value needs no conversion
                if ((retT != null) && retT.isXsDouble()) {
                    return flwor;
                }

                ((FLWORExpr) flwor).setReturnExpression(tom_make_XsDouble(retExpr));
                // The FLWOR is changed in place. Only its return expression is wrapped, so the
                // for/where/order by clauses still drive the iteration.
                return flwor;

            }
        }

        if ((arg instanceof Expression) &&
                tom_is_fun_sym_Expr(matched = (Expression)arg)) {

            Expression expr = matched;
            ExpressionList el = tom_get_slot_Expr_sequence(matched);

            boolean llltmcond;
            if (llltmcond = true) {

                // convert every item of the sequence that is not already xs:double
                boolean changed = false;
                // Items are copied into a new list in their original order. The original sequence
                // is left as it was.
                ExpressionList newEl = new DefaultExpressionList();
                ExpressionList matchedListHead = el;
                if (((matchedListHead instanceof ExpressionList) && tom_is_fun_sym_ExpressionList(matchedListHead))) {

                    // el0 and matchedListHead move forward together. The head is read before the
                    // tail is taken, so each item is visited exactly once.
                    for (ExpressionList el0 = el;
                            !(tom_is_empty_ExpressionList_jtExpressionList(el0));
                            el0 = tom_get_tail_ExpressionList_jtExpressionList(el0), matchedListHead = el0) {
                        Expression curr = tom_get_head_ExpressionList_jtExpressionList(matchedListHead);
                        matchedListHead = tom_get_tail_ExpressionList_jtExpressionList(matchedListHead);
                        boolean llltmcond0;
                        if (llltmcond0 = true) {
                            XQType currT = nvu.getExprType(curr);
                            if ((currT != null) && currT.isXsDouble()) {
                                newEl.add(curr);
                            } else {
                                newEl.add(tom_make_XsDouble(curr));
                                changed = true;
                            }
                        }
                    }
                }
                // If every item was already xs:double, the original expression is returned and no
                // new node is built.
                if (!changed) {
                    return expr;
                }
                return tom_make_Expr(newEl);

            }
        }

        if (arg instanceof Expression) {
            boolean llltmcond;
            if (llltmcond = true) {

                // number(xs:double) = xs:double
                // number(xs:XXX) = xs:double(xs:XXX) for numeric and string types
                // number(other) = xs:double(xs:string(other))

                XQType argT = nvu.getExprType(arg);
                if ((argT != null) && argT.isXsDouble()) {
                    return arg;
                }

                // numeric and string values convert directly to xs:double
                if ((argT != null) && (argT.isNumeric() || argT.isXsString())){
                    return tom_make_XsDouble(fcArgs.get(0));
                }

                // A value that is neither numeric nor a string is first turned into a string, then
                // into xs:double.
                return tom_make_XsDouble(tom_make_XsString(fcArgs.get(0)));

            }
        }

        if (!$assertionsOff) {
            throw new AssertionError();
        }

        return null;

    }


    /**
     * Check to see if an expression structurally contains an xmlquery function call
     *
     * @param e an <code>Expression</code>
     * @return true if no xmlquery function in e, else false
     */
    private boolean doesNotContainXmlQuery(Expression e)
    throws XQueryException
    {
        class FindXmlQueryVisitor extends AllExpressionVisitor
        {
           public boolean xmlqueryfound = false;

           @Override
           public void visit(FunctionCall fn) throws XQueryException
           {
               // The match ignores the prefix, so a call is found under any prefix bound to the
               // xmlquery name.
               if (fn.getName().equalsIgnorePrefix(SqlConstants.QN_XMLQUERY))
               {
                   xmlqueryfound = true;
               }
           }
        }

        FindXmlQueryVisitor vis = new FindXmlQueryVisitor();
        // The whole tree is walked. The flag is never reset, so a single xmlquery call anywhere
        // makes the result false.
        e.accept(vis);
        return !vis.xmlqueryfound;
    }

    private Expression evalRoot(FunctionCall fc) throws XQueryException {
        ExpressionList args=fc.getArguments();

        if ((fc.getArguments() == null) || (fc.getArguments().size() == 0)){
            return null;
        }

        Expression root;
        Expression matched;

        if (
                ((root = args.get(0))instanceof Expression) &&
                (tom_is_fun_sym_EmptyExpr(matched =(Expression) root))) {

            boolean llltmcond;
            if (llltmcond = true) {
                // root(()) = ()
                return root;
            }
        }

        if (
                ((root = args.get(0))instanceof Expression) &&
                (tom_is_fun_sym_IfExpr(matched =(Expression) root))) {

            Expression ie = matched;
            tom_get_slot_IfExpr_ifExpression(matched);
            tom_get_slot_IfExpr_thenExpression(matched);
            tom_get_slot_IfExpr_elseExpression(matched);
            boolean llltmcond;
            if (llltmcond = true) {

                // root ( if ( c ) then e1 else e2 ) =
                // if ( c ) then root(e1) else root(e2)

                ((IfExpr) ie).setThenExpression(tom_make_FnRoot(((IfExpr) ie).getThenExpression()));
                ((IfExpr) ie).setElseExpression(tom_make_FnRoot(((IfExpr) ie).getElseExpression()));
                // The IfExpr is changed in place. The condition stays as it is, and only the two
                // branches are wrapped.
                return ie;

            }
        }

        if (
                ((root = args.get(0))instanceof Expression) &&
                (tom_is_fun_sym_Expr(matched =(Expression) root))) {

            ExpressionList el = tom_get_slot_Expr_sequence(matched);

            boolean llltmcond;
            if (llltmcond = true) {

                // root ( (e1, ...,en) ) = (root(e1), ..., root(en))

                nvu.typeVisitor.typeExpression(fc);

                ExpressionListIterator ei = el.listIterator();

                while (ei.hasNext()) {
                    // set replaces the item that next just returned. Each item is wrapped once, in
                    // order.
                    ei.set(tom_make_FnRoot(ei.next()));
                }

                // The same sequence node is returned, now holding the wrapped items.
                return root;

            }
        }

        // Otherwise walk up the parent axis until no further parent is found.

        Expression currParentNode = root;
        Expression lastParentNode = currParentNode;
        Expression parent;

        while (true) {
            // Checked before every step up. A node from an xmlquery, even one reached through a
            // FLWOR return or a bound variable, raises EX0101.
            if (returnsDbXMLTypeNode(currParentNode))
                throw new XQueryException("EX0101", ExtractorMessage.Messages);

            PathExpr pe = new PathExpr();
            // The current node is cloned, so building the path does not attach it to a second
            // parent.
            pe.getSteps().add(cloneExpression(currParentNode));
            pe.getSteps().add(new AxisStep(1200, new AnyKindTest()));
            parent = normalizePathExprSteps(pe);

            // If normalizing the step fails, the whole root rewrite gives up.
            if (parent == null) {
                return null;
            }


            if (
                    (parent instanceof Expression) &&
                    (tom_is_fun_sym_EmptyExpr(matched =(Expression) parent))) {

                boolean llltmcond;
                if (llltmcond = true) {
                    // When no further parent exists, the last node reached is the root.
                    return lastParentNode;
                }
            }

            if (isEmptyFromExpr(parent)) {
                return lastParentNode;
            }

            currParentNode = parent;
            lastParentNode = currParentNode;

        }


    }


    private boolean returnsDbXMLTypeNode(Expression e)
    throws XQueryException
    {
        // the result of an xmlquery is a database XML node
        if (nvu.isXMLQuery(e) || nvu.isVarBoundToXMLQuery(e))
            return true;

        // Kind 30 is treated as a FLWORExpr, and its return expression decides the result.
        if (e.getExpressionKind() == 30)
            return returnsDbXMLTypeNode(((FLWORExpr)e).getReturnExpression());

        return false;
    }


    /**
     * Takes the part of the string form before ":". For example, "xs:int" gives "xs".
     */
    private Expression evalPrefixFromQName(FunctionCall fc) throws XQueryException {
        Expression arg = fc.getArguments().get(0);
        Expression res = tom_make_FnSubStringBefore(tom_make_XsString(arg), tom_make_LiteralString(":"));
        int argQ = nvu.exprQuantifier(arg);
        if ((argQ == 1) ||
            (argQ == 3)) {
            // For quantifiers 1 and 3, an empty input yields the empty sequence instead of "". The
            // argument is cloned because the test and the result may not share nodes.
            res = tom_make_IfExpr(tom_make_FnEmpty(cloneAndMakeUnique(arg)), tom_make_EmptyExpr(), res);
        }

        return res;
    }

    private Expression evalQName(FunctionCall fc) throws XQueryException {
        Expression retval=null;

        ExpressionList args=fc.getArguments();

        Expression arg = fc.getArguments().get(1);
        nvu.exprQuantifier(arg);
        if (isEmpty(arg)) {
            // An empty second argument is wrapped with a "" default, and the call is returned as
            // is, without going through evalFunctionCall.
            args.set(1,tomCreateBuiltInFunctionCall(50092,DefaultExpressionList.create(arg,tom_make_LiteralString(""))));
            return fc;
        }

        return evalFunctionCall(fc);

    }

    private Expression evalString(FunctionCall fc) throws XQueryException {
        ExpressionList fcArgs=fc.getArguments();

        if ((fcArgs==null) || (fcArgs.size() == 0)){
            return null;
        }

        if (!$assertionsOff && !(fcArgs.size() == 1)) {
            throw new AssertionError();
        }

        Expression arg = fcArgs.get(0);

        // string(()) = ""
        if ((arg.getExpressionKind() == 29) &&
            (((Expr)arg).getSequence().size() == 0)) {

            return tom_make_LiteralString("");
        }


        boolean atomic = nvu.isAtomic(arg);
        boolean node = nvu.isNode(arg);

        boolean string = nvu.isString(arg);
        int quantifier = nvu.exprQuantifier(arg);

        Expression nsv;

        if (atomic) {

            // string(atomic) =
            //  0      = arg if it is a string, else xs:string(arg)
            //  2      = xs:string(arg)
            //  others = if (fn:exists(arg)) then xs:string(arg) else ""

            if (quantifier == 0) {

                if (string) {
                    return arg;
                }
                return tom_make_XsString(arg);

            } else if (quantifier == 2) {
                return tom_make_XsString(arg);
            }

            if (string) {
                // The argument is cloned so the condition and the then-branch each hold their own
                // node.
                return tom_make_IfExpr(tom_make_FnExists(cloneAndMakeUnique(arg)), arg, tom_make_LiteralString(""));
            } else {
                return tom_make_IfExpr(tom_make_FnExists(cloneAndMakeUnique(arg)), tom_make_XsString(arg), tom_make_LiteralString(""));
            }
        } else if (node) {
            // string(node) = string value of the node
                  nsv = nodeStringValue(arg);
                    if (nsv!=null){
                    	if (nvu.isString(nsv))
                    		return nsv;
                          else
                        	  return tom_make_XsString(nsv);
                    }
                    else
                        return null;

    	}
        return null;
    }

    private Expression evalStringJoin(FunctionCall fc) throws XQueryException {

        Expression arg = fc.getArguments().get(0);
        // The quantifier comes from the argument before atomization, so the switch below uses the
        // original cardinality.
        int quantifier = nvu.exprQuantifier(arg);

        Expression atomArg = atomizeExpression(arg, true);//The input expression can be a sequence expression but it has to be atomizable
        arg = (atomArg == null ? arg : atomArg);
        boolean isAtomic = nvu.isAtomic(arg);
        boolean isString = nvu.isString(arg);

        // abort when arg is not atomic
        if (!isAtomic) {
            return null;
        }

        //a)  0, 1   = arg if it is a string, else xs:string(arg)
        //b)  others = string-join with the atomized arg, if atomizing changed it

        switch (quantifier) {
        case 0:
        case 1:
            if (isString) {
                return arg;
            } else {
                return tom_make_XsString(arg);
            }

        default:
            if (atomArg != null) {
                // The atomized argument replaces the first argument of the original call.
                fc.getArguments().set(0, atomArg);
                return fc;
            } else {
                return null;
            }
        }

    }

	private Expression evalSum(FunctionCall fc) throws XQueryException
    {
		Expression eval = null;
        ExpressionList args=fc.getArguments();

        boolean changed = false;

        if (!$assertionsOff && !(fc.hasArguments() &&
                 ((args.size() == 1) || (args.size() == 2)))) {
             throw new AssertionError();
        }

        // The second argument is atomized first. A string or untypedAtomic value then becomes
        // xs:double, so both sides of the sum share that type.
        if (args.size() == 2) { // the 2nd arg is the value returned for an empty sequence
            Expression arg2 = args.get(1);

            Expression atomArg2 = atomizeExpression(arg2, true);
            if (atomArg2 != null) {
                args.set(1, atomArg2);
                arg2 = atomArg2;
                changed = true;
            }

            if (nvu.isStringOrUntypedAtomic(arg2)) {
                args.set(1, tom_make_XsDouble(arg2));
                changed = true;
            }
        }

        if ((eval=evalAgg(fc, new AtomicType(new QName("xs","double","http://www.w3.org/2001/XMLSchema")), false)) != null){
        	// If the aggregate was rewritten into something other than call 50177, it is guarded
        	// with an exists check. The empty case yields the second argument, or literal "0" when
        	// the call has only one argument.
        	if (!NormalizeVisitorUtil.isBuiltinFunctionCall(eval, 50177)){
                Expression nullExpr = (args.size() == 2 ? args.get(1) : tom_make_Literal(1702,"0"));

                // eval itself serves as the condition, and a unique clone serves as the
                // then-branch.
                return tom_make_IfExpr(tom_make_FnExists(eval),cloneAndMakeUnique(eval), nullExpr);
            }
            changed = true;
            fc=(FunctionCall)eval;
        }

        // null tells the caller that nothing was rewritten.
        return (changed ? fc : null);
	}

	private Expression evalTrim(FunctionCall fc) throws XQueryException
    {
	 	ExpressionList args=fc.getArguments();

	    boolean changed = false;

	    if (!$assertionsOff && !(fc.hasArguments() &&
	                 ((args.size() == 1)))) {
	             throw new AssertionError();
	    }

	    // The inner call receives the original argument list. The outer call wraps the inner call
	    // as its only argument.
	    FunctionCall lt = StaticContext.createBuiltInFunctionCall(50021,args);
	    FunctionCall rt = StaticContext.createBuiltInFunctionCall(50024, DefaultExpressionList.create(lt));
	    return rt;
	}



}
