package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.VariableContext;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.CheckParentsVisitor;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.ExpressionListIterator;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.QuantifiedExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.util.XQueryException;

public class NormalizeVisitor extends TomBaseSubstitutionVisitor
{
	private AssignExprId assignExprId = null;
	protected com.qualabex.xquery.extractor.normalize.NormalizeVisitorUtil nvu;
	private static final boolean $assertionsOff = !NormalizeVisitor.class.desiredAssertionStatus();

	private Expression normalizeQuantifiedExpression(final QuantifiedExpr e) throws XQueryException
	{
		final int qeType = e.getType();
		final ExpressionList qeVars = e.getVariables();
		Expression qeExpr   = e.getSatisfiesExpression();
		// An 'every' is rewritten into a negated 'some' and returned at once, so everything below
		// only ever handles the 'some' form.
		if (qeType == 1601)
		{
			/* every $x in $p satisfies C  ==  not(some $x in $p satisfies not(C)) */
			e.setType(1600);
			Expression fnNotSatisfies = tom_make_FnNot(qeExpr);
			e.setSatisfiesExpression( fnNotSatisfies );
			e.setTryNormalization(true);
			Expression fnNotSome = tom_make_FnNot(e);
			assert CheckParentsVisitor.checkExpression(fnNotSome);
			return fnNotSome;
		}
		
		assert qeType == 1600;
		Expression rewritten = nvu.rewriteSomeXmlqueryIntoExistsFLWOR(e);
		if(rewritten != null)
			return rewritten;
		
		// A 'some' whose condition is fn:false() is false for any bindings, so the condition
		// itself is the result.
		if (qeExpr != null && tom_is_fun_sym_FnFalse(qeExpr))
			return qeExpr;
	
		Expression effB = effectiveBoolean(qeExpr, false, false);
		if (effB != null)
		{
			e.setSatisfiesExpression(effB);
			e.setTryNormalization(true);
			return e;
		}
		if (qeExpr != null && tom_is_fun_sym_QuantifiedExpr(qeExpr))
		{
			final int tom_qeType = tom_get_slot_QuantifiedExpr_type(qeExpr);
			final ExpressionList tom_qeVars = tom_get_slot_QuantifiedExpr_variables(qeExpr);
			final Expression tom_qeExpr = tom_get_slot_QuantifiedExpr_satisfiesExpression(qeExpr);
			if (tom_qeType == 1600)
			{
				/* 'merge' nested 'some' into this one */
				qeVars.addAll(tom_qeVars);
				e.setSatisfiesExpression(tom_qeExpr);
				e.setTryNormalization(true);
				return e;
			}
		}

		/* 'split up' quantifiers */
		ExpressionList normSomeVars = null;
		ExpressionList varsHandled = new DefaultExpressionList();
		for (final ExpressionListIterator eli = qeVars.listIterator();
		                                  eli.hasNext();)
		{
			boolean matched = false;
			VarDecl currVar = (VarDecl)eli.next();
			Expression varExpr = currVar.getExpression();
			if (varExpr != null)
			{
				if (tom_is_fun_sym_FLWORExpr(varExpr))
				{
					final ExpressionList tom_flwrVars = tom_get_slot_FLWORExpr_vars(varExpr);
					final Expression tom_flwrPred = tom_get_slot_FLWORExpr_whereExpr(varExpr);
					final Expression tom_flwrRet = tom_get_slot_FLWORExpr_returnExpr(varExpr);
					if (tom_is_fun_sym_ExpressionList(tom_flwrVars))
					{
						matched = true;
						boolean foundLet = false;
						for (ExpressionList rest = tom_flwrVars;
						     !tom_is_empty_ExpressionList_jtExpressionList(rest);
						     rest = tom_get_tail_ExpressionList_jtExpressionList(rest))
						{
							if (tom_is_fun_sym_LetVar(tom_get_head_ExpressionList_jtExpressionList(rest)))
							{
								foundLet = true;
								break;
							}
						}
						
						// Only a FLWOR with no let is flattened. some $x in (for $y in P where W
						// return R) satisfies C becomes some $y in P, $x in R satisfies C and W.
						if (!foundLet)
						{
							// Reusing varsHandled keeps the earlier plain variables first and in
							// order. From then on varsHandled stops growing (see the check at the
							// end of the loop).
							if (normSomeVars == null) // make sure we only add them ONCE!
								normSomeVars = varsHandled.size() != 0 ? varsHandled : new DefaultExpressionList();
							
							// put children for-vars in 'normal quantifier' position
							for (ExpressionList rest = tom_flwrVars;
							     !tom_is_empty_ExpressionList_jtExpressionList(rest);
							     rest = tom_get_tail_ExpressionList_jtExpressionList(rest))
							{
								final Expression tom_qvar = tom_get_head_ExpressionList_jtExpressionList(rest);
								if (tom_is_fun_sym_ForVar(tom_qvar))
								{
									((VarDecl)tom_qvar).setType(2303);
									normSomeVars.add(tom_qvar);
								}
							}
							
							currVar.setExpression(tom_flwrRet);
							currVar.setXQType(null);
							normSomeVars.add(currVar);
							
							if (tom_flwrPred != null) { // move the 'where' clause inside 'some'
								qeExpr = tom_make_AndExpr(qeExpr, tom_flwrPred);
								e.setSatisfiesExpression(qeExpr);
								e.setTryNormalization(true);
							}
						}
						else if (normSomeVars != null) // found a let and there are quantifiers - merge them
							normSomeVars.add(currVar);
					}
				}
				
				if (tom_is_fun_sym_Expr(varExpr))
				{
					ExpressionList seq = tom_get_slot_Expr_sequence(varExpr);
					
					// An empty sequence gives no binding at all, so the 'some' is false.
					if (seq.size() == 0)
						return tom_make_FnFalse();
					
					Expression orExpr = null;
					
					// add "earlier" quantifiers
					ExpressionList newQeEl = new DefaultExpressionList();
					if (normSomeVars != null)
						newQeEl.addAll(normSomeVars);
					else if (varsHandled.size() > 0)
						newQeEl.addAll(varsHandled);
					
					// add current 
					newQeEl.add(currVar);
					// Position of currVar in each copied variable list, used to find its clone in
					// every later disjunct.
					final int currVarPos = newQeEl.size()-1;
					
					// add "later" quantifiers
					if (eli.nextIndex() < qeVars.size())
					{
						for (final ExpressionListIterator elin = qeVars.listIterator(eli.nextIndex());
						                                  elin.hasNext();)
							newQeEl.add((VarDecl)elin.next());
					}
					
					/* one 'some' per sequence member, joined by 'or' */
					for (ExpressionList rest = seq;
					     !tom_is_empty_ExpressionList_jtExpressionList(rest);
					     rest = tom_get_tail_ExpressionList_jtExpressionList(rest))
					{
						final Expression candidate = tom_get_head_ExpressionList_jtExpressionList(rest);
						// The first member reuses the original nodes, and later members work on
						// clones so that no node is shared. some $x in (a, b) satisfies C gives
						// (some $x in a satisfies C) or (some $x in b satisfies C).
						if (orExpr == null)
						{
							currVar.setExpression(candidate);
							orExpr = tom_make_QuantifiedExpr(1600, newQeEl, qeExpr);
							nvu.clearXQType(currVar);
							qeExpr.setTryNormalization(true);
						}
						else
						{
							QuantifiedExpr newQe = (QuantifiedExpr)tom_make_QuantifiedExpr(1600,
							                                                               cloneExpressionList(newQeEl),
							                                                               cloneExpression(qeExpr));
							
							/* replace this sequence member */
							((VarDecl)newQe.getVariables().get(currVarPos)).setExpression(candidate);
							nvu.clearXQType((VarDecl)newQe.getVariables().get(currVarPos));
							newQe.getSatisfiesExpression().setTryNormalization(true);
							
							orExpr = tom_make_OrExpr(orExpr, newQe);
						}
					}
					
					VariableContext varctxt = new VariableContext();
					varctxt.restoreDefaults();
					final UniqueVariableNameVisitor uvn = new UniqueVariableNameVisitor();
					// The clones repeat the same variable names, so they are renamed to be unique
					// before the result is returned.
					uvn.makeUniqueVariables(orExpr, varctxt, vng);
					return orExpr;
				}
				
				if (!matched)
				{
					/* see if we really can remove this quantifier */
					final int quantifier = nvu.exprQuantifier(varExpr);
					if (((quantifier == 0) || (quantifier == 1)) 
					    && (nvu.isAtomic(varExpr) || (assignExprId(varExpr, 1) == 1)) )
					{
						if (!NormalizeVisitorUtil.isSaTable(varExpr)
						    && !nvu.isXMLQuery(varExpr))
						{
							SubstituteVarNameVisitor svn = new SubstituteVarNameVisitor(currVar.createVarName(), varExpr, this);
							
							qeExpr = svn.substitute(qeExpr);
							if (svn.getSubstCounter() != 0)
							{
								e.setTryNormalization(true);
							}
							// If substitution turned the whole condition into varExpr itself, a
							// clone is used so the node is not held in two places.
							if (qeExpr == varExpr)
							{
								qeExpr = cloneAndMakeUnique(qeExpr);
							}
							
							if (quantifier == 1)
							{
								// Wrapping varExpr in exists() reparents it. The old parent is
								// restored afterwards so varExpr stays attached where it was.
								Expression origParent = varExpr.getParent();
								final FunctionCall exists = (FunctionCall)tom_make_FnExists(varExpr);
								
								/* make sure not to add exists() more than once */
								if (!predIncludesFnExistsOnCol(qeExpr, exists))
									qeExpr = tom_make_AndExpr(qeExpr, cloneAndMakeUnique((Expression)exists));
								
								varExpr.setParent(origParent);
							}
							
							// Later variable declarations may use the removed variable, so the
							// same substitution is applied to them.
							if (eli.nextIndex() < qeVars.size())
							{
								for (final ExpressionListIterator elin = qeVars.listIterator(eli.nextIndex());
								     elin.hasNext();)
								{
									VarDecl cv = (VarDecl)elin.next();
									final int currSubstCnt = svn.getSubstCounter();
									cv = (VarDecl)svn.substitute(cv);
									if (svn.getSubstCounter() != currSubstCnt)
										e.setTryNormalization(true);
								}
							}
							
							// Setting normSomeVars stops the substituted variable from being added
							// to varsHandled, so it drops out of the quantifier.
							if (normSomeVars == null) // make sure we only add them ONCE!
							{
								normSomeVars = varsHandled.size() != 0  ? varsHandled: new DefaultExpressionList();
							}
							continue; // substituted; next quantified variable
						}
					}
					
					if (normSomeVars != null) // maintain all variables encountered thus far
						normSomeVars.add(currVar);
				}
			}
			
			if (normSomeVars == null) // no type of replacement made so add as 'normal'
				varsHandled.add(currVar);
		}
		
		if (normSomeVars != null)
		{
			// Every variable was substituted away, so no quantifier remains and the condition
			// becomes the result as an effective boolean. Whether an empty result counts depends
			// on the parent.
			if (normSomeVars.size() == 0)
			{
				assert CheckParentsVisitor.checkExpression(qeExpr);
				
				final boolean treatEmpty = isNullSensitiveFnBoolean(e);
				final Expression fnBooleanOfSatisifies = effectiveBoolean(qeExpr, false, treatEmpty);
				return fnBooleanOfSatisifies != null ? fnBooleanOfSatisifies: qeExpr;
			}
			else
			{
				e.setVariables(normSomeVars);
				e.setSatisfiesExpression(qeExpr);
				e.setTryNormalization(true);
				
				assert CheckParentsVisitor.checkExpression(e);
				
				final Expression rewrittenSome = nvu.rewriteSomeXmlqueryIntoExistsFLWOR(e);
				if (rewrittenSome != null)
					return rewrittenSome;
				
				return e;
			}
		}
		
		// Null tells the caller that no rewrite was made.
		return null;
	}

	/**
	 * Find out whether surrounding fn:boolean wrapper, if any,
	 * can eliminate empty sequences
	 * 
	 * @param expr the extracted expression
	 * 
	 * @return false if an empty result is treated like false by the parent, true otherwise
	 *
	 * @throws XQueryException
	 */
	private boolean isNullSensitiveFnBoolean(final Expression expr)
		throws XQueryException
	{
		// With no parent there is nothing to absorb an empty result, so it is treated as
		// significant.
		Expression parent = expr.getParent();
		if (parent == null)
			return true;
		
		switch (expr.getParent().getExpressionKind())
		{
			case 1:
			case 45:
				return false;
			
			case 6:
				return !((AxisStep)expr.getParent())
						.getPredicates()
						.contains(expr);
	
			case 29:
				return isNullSensitiveFnBoolean(parent);
			
			case 30:
				// A where clause treats an empty result like false. A return clause passes the
				// question up to the FLWOR's own parent.
				if (expr == ((FLWORExpr)parent).getWhereClause())
					return false;
				if (expr == ((FLWORExpr)parent).getReturnExpression())
					return isNullSensitiveFnBoolean(parent);
				break;
			
			case 34:
				if (expr == ((IfExpr)parent).getIfExpression())
					return false;
				return isNullSensitiveFnBoolean(parent);
			
			case 56:
				if (expr == ((QuantifiedExpr)parent).getSatisfiesExpression())
					return false;
				break;
			
			default:
				break;
		}
		// Any parent not handled above is assumed to tell an empty result apart from false.
		return true;
	}
}
