package com.qualabex.xquery.extractor.normalize;
import com.qualabex.xquery.expr.CheckParentsVisitor;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

public class NormalizeVisitor extends TomBaseSubstitutionVisitor {
	protected NormalizeVisitorUtil nvu;
	boolean keepIfExpr;

	/**
	 * Rewrites an if expression into FLWOR form, or simplifies it when a branch or the condition
	 * is trivial. Returns null only when the if expression is kept and nothing in it changed.
	 */
	private Expression normalizeIfExpr(IfExpr ie) throws XQueryException{
		boolean changed = false;
		
		Expression if1 = ie.getIfExpression();    		
		if ((if1 instanceof Expression)) {
			Expression tom_match35_4 = (Expression)if1;
			// A constant condition collapses to the branch it selects, so the other branch is
			// dropped unevaluated.
			if (tom_is_fun_sym_FnTrue(tom_match35_4)) {
				boolean constraints_ok35_0 = true;
				if (constraints_ok35_0) {
					return ie.getThenExpression();
				}
			}        		
			if (tom_is_fun_sym_FnFalse(tom_match35_4)) {
				boolean constraints_ok35_1 = true;
				if (constraints_ok35_1) {
					return ie.getElseExpression();
				}
			}        	
		}        
		Expression then1 = ie.getThenExpression();    	
		Expression else1 = ie.getElseExpression();
		if ((then1 instanceof Expression)) {
			Expression tom_match35_5 = (Expression)then1;
			if ((else1 instanceof Expression)) {
				Expression tom_match35_6 = (Expression)else1;
				// If both branches are empty, the whole expression is empty whatever the
				// condition.
				if (tom_is_fun_sym_EmptyExpr(tom_match35_5) && 
						tom_is_fun_sym_EmptyExpr(tom_match35_6)) {
					boolean constraints_ok35_2 = true;
					if (constraints_ok35_2) {
						return tom_make_EmptyExpr();
					}
				}
			}
		}

		if ((then1 instanceof Expression)) {
			if ((else1 instanceof Expression)) {
				Expression elseMatch = (Expression)else1;        		
				if (tom_is_fun_sym_EmptyExpr(elseMatch)) {
					boolean constraints_ok35_3 = true;
					if (constraints_ok35_3) {
						// The fresh name cannot clash with variables in the condition or branches.
						// A for over the single literal 0 runs exactly once, so the where clause
						// acts as a filter on the then branch.
						String vn = vng.newVarName();
						
						VarDecl vd = (VarDecl)tom_make_ForVar(

								tom_make_QName(null, vn, null), 
								tom_make_LiteralInteger("0"));
						Expression result = tom_make_FLWORExpr(tom_cons_list_ExpressionList(vd, tom_empty_list_ExpressionList()), 
								if1,
								null, 
								ie.getThenExpression());

						return result;
					}
				}     
			}
		}
		if ((then1 instanceof Expression)) {
			Expression thenMatch = (Expression)then1;

			if ((else1 instanceof Expression)) {
				if (tom_is_fun_sym_EmptyExpr(thenMatch)) {
					boolean constraints_ok35_4 = true;
					if (constraints_ok35_4) {
						// This mirrors the empty-else case: negating the condition keeps only the
						// else branch.
						String vn = vng.newVarName();
						
						VarDecl vd = (VarDecl)tom_make_ForVar(

								tom_make_QName(null, vn, null), 
								tom_make_LiteralInteger("0"));        				
						Expression result = tom_make_FLWORExpr(tom_cons_list_ExpressionList(vd, tom_empty_list_ExpressionList()), 
								tom_make_FnNot(if1),
								null, 
								ie.getElseExpression());
						return result;
					}
				}
			}
		}

		// Keep the IfExpr when it yields at most one item and its type is not empty
		if (keepIfExpr(ie)) {
			// Reduce the condition to an effective boolean value			
			Expression ebv = effectiveBoolean(ie.getIfExpression(), false, false);
			if (ebv != null) {
				changed = true;				
				// Later steps work on the reduced condition through if1.
				if1 = ebv;				
				ie.setIfExpression(ebv);				
				// The cached type is cleared so it is computed again for the new condition.
				ie.getIfExpression().setXQType(null);
				ie.getIfExpression().setTryNormalization(true);
			}

			// Remove the order by from the condition
			Expression wob = nvu.removeOrderBy(if1);
			if (wob != null) {
				changed = true;
				if1 = wob;
			}

			// The if expression is kept only for zero or one item with a type that is not empty. A
			// null type counts as not empty.
			int q = nvu.exprQuantifier(ie);
			if (q == 0 || q == 1) {
				XQType xqt = nvu.getExprType(ie);
				if (xqt == null || !xqt.isEmpty()) {
					if (changed) {
						return ie;
					} else {
						return null;
					}
				}
			}
		}

		// The general case becomes two single-pass FLWORs, each guarded by one of the two
		// complementary conditions.
		String vn1 = vng.newVarName();		
		VarDecl vd1 = (VarDecl)tom_make_ForVar(

				tom_make_QName(null, vn1, null), 
				tom_make_LiteralInteger("0"));
		String vn2 = vng.newVarName();		
		VarDecl vd2 = (VarDecl)tom_make_ForVar(

				tom_make_QName(null, vn2, null), 
				tom_make_LiteralInteger("0"));
		final Expression result1 = tom_make_FLWORExpr(tom_cons_list_ExpressionList(vd1, tom_empty_list_ExpressionList()), 
				ie.getIfExpression(),
				null, 
				ie.getThenExpression());
		// Updating flags come from the branch each FLWOR returns. The sequence is updating if
		// either part is.
		result1.setUpdating(ie.getThenExpression().isUpdating());
		final Expression result2 = tom_make_FLWORExpr(tom_cons_list_ExpressionList(vd2, 		 
				tom_empty_list_ExpressionList()), 
				tom_make_FnNot(cloneAndMakeUnique(ie.getIfExpression())),
				null, 
				ie.getElseExpression());
		result2.setUpdating(ie.getElseExpression().isUpdating());

		Expression result = tom_make_Expr(tom_cons_list_ExpressionList(result1, tom_cons_list_ExpressionList(result2, tom_empty_list_ExpressionList())));

		result.setUpdating(result1.isUpdating() || result2.isUpdating());

		assert(CheckParentsVisitor.checkExpression(result));

		return result;
	}

	/**
	 * Returns whether the if expression should be kept instead of being
	 * rewritten into a sequence of two FLWOR expressions.
	 */
	private boolean keepIfExpr(IfExpr ie) {
		return keepIfExpr;
	}
	
	/**
	 * Moves a FLWOR expression whose single for clause ranges over an SA:XMLQuery
	 * and whose return expression is an SA:XMLQuery (possibly wrapped in constructor
	 * functions) into the returned SA:XMLQuery. Returns null if the pattern does not match.
	 */
	public Expression moveSequenceIntoXMLQuery(Expression expr, boolean supportSequence) throws XQueryException {
		// Matches a for over an SA:XMLQuery, with no other variables and no where clause.
		if (expr instanceof Expression) {
			Expression tom_match121_27 = (Expression)expr;
			{
				{
					if (tom_is_fun_sym_FLWORExpr(tom_match121_27)) {
						ExpressionList tom_match121_30 = (ExpressionList)tom_get_slot_FLWORExpr_vars(tom_match121_27);
						{
							{
								if (tom_is_fun_sym_ExpressionList(tom_match121_30)) {
									if (!(tom_is_empty_ExpressionList_jtExpressionList(tom_match121_30))) {
										Expression tom_match121_32 = (Expression)tom_get_head_ExpressionList_jtExpressionList(tom_match121_30);
										ExpressionList remainingVars = (ExpressionList)tom_get_tail_ExpressionList_jtExpressionList(tom_match121_30);
										if (tom_is_fun_sym_ForVar(tom_match121_32)) {
											tom_get_slot_ForVar_name(tom_match121_32);
											Expression tom_match121_33 = (Expression)tom_get_slot_ForVar_expr(tom_match121_32);
											{
												{
													if (tom_is_fun_sym_SaXmlQuery(tom_match121_33)) {
														Expression xmlQueryArg1 = (Expression)tom_get_slot_SaXmlQuery_arg1(tom_match121_33);
														{
															{
																Expression whereExpr = (Expression)tom_get_slot_FLWORExpr_whereExpr(tom_match121_27);
																tom_get_slot_FLWORExpr_orderby(tom_match121_27);
																if (tom_is_empty_ExpressionList_jtExpressionList(remainingVars)) {
																	if (tom_is_fun_sym_NullExpr(whereExpr)) {

																		// Merge the outer SA:XMLQuery into the one in the return expression

																		Expression returnExpr = (Expression)tom_get_slot_FLWORExpr_returnExpr(tom_match121_27);																
																		{
																			boolean constraints_ok121_2 = true;
																			if (constraints_ok121_2) {
																				Expression saXmlQuery = returnExpr;																			
																				// Steps through constructor functions, which wrap
																				// their operand as argument 0, to reach the inner
																				// SA:XMLQuery.
																				while (NormalizeVisitorUtil.isConstructorFunction(saXmlQuery)) {
																					saXmlQuery = ((FunctionCall)saXmlQuery).getArguments().get(0);																				
																				}
																																				
																				if (nvu.isXMLQuery(saXmlQuery)) {
																					// Both casts assume that the SA:XMLQuery argument is
																					// a FLWOR expression.
																					FLWORExpr outerFlwor = (FLWORExpr) xmlQueryArg1;
																					FLWORExpr flworExpr = (FLWORExpr) nvu.getXMLQueryArg(saXmlQuery);																				

																					if (flworExpr.getVariables().size() == 1) {

																						Expression varExpr = ((VarDecl)flworExpr.getVariables().get(0)).getExpression();
																						if (varExpr.getExpressionKind() == 71) {
																							Expression varParent = ((VarName)varExpr).getVariableDeclaration().getParent();
																							// The inner FLWOR must iterate over the variable
																							// bound by this outer FLWOR.
																							if (varParent == expr) {
																								
																								if (supportSequence) {
																									Expression current = saXmlQuery.getParent();																			
																									while (current != null && NormalizeVisitorUtil.isConstructorFunction(current)) {
																										Expression origParent = current.getParent();																				
																										FunctionCall constructorCall = (FunctionCall)current;
																										// Each enclosing constructor is pushed inside the
																										// SA:XMLQuery. The result replaces argument 0 of the
																										// next constructor up, so the chain stays linked.
																										current = nvu.pushInSaXmlQuery(constructorCall, false);
																										assert(current != null);
																																						
																										// 32: function call
																										if(origParent.getExpressionKind() == 32) {
																											assert(((FunctionCall)origParent).isConstructorFunction());
																											((FunctionCall)origParent).getArguments().set(0, current);
																										}
																										current = origParent;																				
																									}																																			
																									
																									((FLWORExpr)expr).setReturnExpression(saXmlQuery);
																								}

																								// The result has the form "for outer-vars return for
																								// new-var in outer-return return inner-return".
																								// References to the old inner variable are renamed
																								// to the new one.
																								VarDecl vdl = nvu.newForVar(outerFlwor.getReturnExpression());

																								SubstituteVarNameVisitor svn = new SubstituteVarNameVisitor(((VarDecl)flworExpr.getVariables().get(0)).createVarName(), vdl.createVarName(), this);
																								flworExpr.setVariables(outerFlwor.getVariables());
																								flworExpr.setReturnExpression(new FLWORExpr(
																										DefaultExpressionList.create(vdl), 
																										null, 
																										null, 
																										svn.substitute(flworExpr.getReturnExpression())));
																								flworExpr.setXQType(null);
																								
																								saXmlQuery = ((FLWORExpr)expr).getReturnExpression();																																					

																								// Every wrapper and the query itself now hold new
																								// content, so their cached types are cleared.
																								while (NormalizeVisitorUtil.isConstructorFunction(saXmlQuery)) {
																									saXmlQuery.setXQType(null);
																									saXmlQuery = ((FunctionCall)saXmlQuery).getArguments().get(0);																				
																								}																																				
																								saXmlQuery.setXQType(null);

																								return ((FLWORExpr)expr).getReturnExpression();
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
					}
				}
			}

		}

		// Null means the pattern did not match and nothing was changed.
		return null;
	}	
}
