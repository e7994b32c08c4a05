package com.qualabex.xquery.extractor.normalize;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.ExpressionListIterator;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.util.XQueryException;

/**
 * A normalization transformer.
 * Normalizes an abstract syntax tree for an expression.
 */

public class NormalizeVisitor extends TomBaseSubstitutionVisitor 
{

	private AssignExprId assignExprId = null;

	/**
	 * Rewrites a comparison by its operands. A FLWOR or sequence operand is restructured and
	 * returned at once. Node constructors, query calls and for-variables over a query get an
	 * ExprId, and the two ids are compared. Returns null when either id is missing or assignment
	 * fails.
	 */
	private Expression normalizeNodeComparisonExpr(ComparisonExpr ce)
	throws XQueryException
	{
			    ExprId rhsNodeId = null;
			    ExprId lhsNodeId = null;
			
			// instanceof is false for null, so a null ce falls through to the final return null.
			if (ce instanceof Expression) {
				if (tom_is_fun_sym_ComparisonExpr(ce)) {
					Expression lhs = tom_get_slot_ComparisonExpr_leftHandSide(ce);
					int compOp = tom_get_slot_ComparisonExpr_operator(ce);
					Expression rhs = tom_get_slot_ComparisonExpr_rightHandSide(ce);

					if (lhs instanceof Expression) {
						if (tom_is_fun_sym_FLWORExpr(lhs)) {
							// Moves the comparison inside the FLWOR, e.g. (for $x in S return E)
							// op R becomes for $x in S return (E op R). The comparison must take
							// the return expression as its left side before setReturnExpression
							// replaces it with the comparison.
							tom_get_slot_FLWORExpr_vars(lhs);
							tom_get_slot_FLWORExpr_whereExpr(lhs);
							tom_get_slot_FLWORExpr_orderby(lhs);
							tom_get_slot_FLWORExpr_returnExpr(lhs);
							/* Flatten return expression. */
							ce.setLeftHandSide(((FLWORExpr)lhs).getReturnExpression());
							// Both rewritten nodes are flagged for another normalization pass and
							// lose their cached type, because their result shape has changed.
							ce.setTryNormalization(true);
							ce.setXQType(null);
							((FLWORExpr)lhs).setReturnExpression(ce);
							((FLWORExpr)lhs).setTryNormalization(true);
							((FLWORExpr)lhs).setXQType(null);
							// The right-hand side is not examined here; it is handled when the
							// returned comparison is normalized again.
							return lhs;
						}
						if (tom_is_fun_sym_Expr(lhs)) {
							// Push comparison inside sequence constructor. Access each item and put it under the operator
							ExpressionList el = tom_get_slot_Expr_sequence(lhs);
							// Distributes the comparison over the items, e.g. (a, b) = r becomes
							// (a = r, b = r'). Only the first item reuses the original right side;
							// later items get a unique clone so no subtree has two parents.
							ExpressionListIterator eli = el.listIterator();
							boolean first = true;
							while (eli.hasNext()) {
								if (first) {
									// next() is evaluated as an argument, so it runs before set.
									eli.set(tom_make_ComparisonExpr(eli.next(), ce.getOperator(), ce.getRightHandSide()));
								} else {
									eli.set(tom_make_ComparisonExpr(eli.next(), ce.getOperator(), cloneAndMakeUnique(ce.getRightHandSide())));
								}
								first = false;
							}
							// An empty sequence yields an empty expression instead of an empty
							// sequence node.
							return (el.size() > 0) ? lhs : tom_make_EmptyExpr();
						}
						if (tom_is_fun_sym_CompElemConstructor(lhs)) {
							// CElems[Name[...],C]
							tom_get_slot_CompElemConstructor_name(lhs);
							tom_get_slot_CompElemConstructor_expression(lhs);
						    // The ExprId is kept as the node's normalization context, so a node
						    // already seen reuses its id rather than getting a new one.
						    lhsNodeId = (ExprId)(lhs.getNormalizationContext());
						    if (lhsNodeId == null) {
						    	// Assign fresh ExprId.
								if (assignExprId(lhs, 1) != 1)
									return null;
								// Retrieve assigned lhsNodeId.
								lhsNodeId = (ExprId)(lhs.getNormalizationContext());
								// Only checked when assertions are enabled.
								assert(lhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_CompDocConstructor(lhs)) {
							// CDocs[{C}]
							tom_get_slot_CompDocConstructor_expression(lhs);
						    lhsNodeId = (ExprId)(lhs.getNormalizationContext());
						    if (lhsNodeId == null) {
								// Assign fresh ExprId.
								if (assignExprId(lhs, 1) != 1)
							    	return null;
								// Retrieve assigned lhsNodeId.
								lhsNodeId = (ExprId)(lhs.getNormalizationContext());
								assert(lhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_CompAttrConstructor(lhs)) {
							// CAttrs[Name[...],C]
							tom_get_slot_CompAttrConstructor_name(lhs);
							tom_get_slot_CompAttrConstructor_expression(lhs);
						    lhsNodeId = (ExprId)(lhs.getNormalizationContext());
						    if (lhsNodeId == null) {
								// Assign fresh ExprId.
								if (assignExprId(lhs, 1) != 1)
							    	return null;
								// Retrieve assigned lhsNodeId.
								lhsNodeId = (ExprId)(lhs.getNormalizationContext());
								assert(lhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_CompTextConstructor(lhs)) {
							// CTexts["..."]
							tom_get_slot_CompTextConstructor_expression(lhs);
						    lhsNodeId = (ExprId)(lhs.getNormalizationContext());
						    if (lhsNodeId == null) {
								// Assign fresh exprId.
								if (assignExprId(lhs, 1) != 1)
							    	return null;
								// Retrieve assigned lhsNodeId.
								lhsNodeId = (ExprId)(lhs.getNormalizationContext());
								assert(lhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_CompCommentConstructor(lhs)) {
							// CComments[""]
							tom_get_slot_CompCommentConstructor_expression(lhs);
						    lhsNodeId = (ExprId)(lhs.getNormalizationContext());
						    if (lhsNodeId == null) {
								// Assign fresh exprId.
								if (assignExprId(lhs, 1) != 1)
							    	return null;
								// Retrieve assigned lhsNodeId.
								lhsNodeId = (ExprId)(lhs.getNormalizationContext());
								assert(lhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_CompPIConstructor(lhs)) {
							// CPIs[PITarget[""],PIContent[""]]
							tom_get_slot_CompPIConstructor_target(lhs);
							tom_get_slot_CompPIConstructor_characters(lhs);
						    lhsNodeId = (ExprId)(lhs.getNormalizationContext());
						    if (lhsNodeId == null) {
								// Assign fresh exprId.
								if (assignExprId(lhs, 1) != 1)
									    return null;
								// Retrieve assigned lhsNodeId.
								lhsNodeId = (ExprId)(lhs.getNormalizationContext());
								assert(lhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_SaXmlQuery(lhs)) {
							// {}
							tom_get_slot_SaXmlQuery_arg1(lhs);
						    lhsNodeId = (ExprId)(lhs.getNormalizationContext());
						    if (lhsNodeId == null) {
								// Assign fresh exprId.
								if (assignExprId(lhs, 1) != 1)
								    	return null;
								// Retrieve assigned lhsNodeId.
								lhsNodeId = (ExprId)(lhs.getNormalizationContext());
								assert(lhsNodeId != null);
						    }
						}
						// Only a variable bound by a for clause over a query call gets an id. The
						// id is stored on the variable reference, not on its declaration.
						if (tom_is_fun_sym_DeclVarName(lhs)) {
							Expression decl = tom_get_slot_DeclVarName_decl(lhs);
							if (tom_is_fun_sym_ForVar(decl)) {
								tom_get_slot_ForVar_name(decl);
								Expression declExpr = tom_get_slot_ForVar_expr(decl);
								if (tom_is_fun_sym_SaXmlQuery(declExpr)) {
									tom_get_slot_SaXmlQuery_arg1(declExpr);
								    lhsNodeId = (ExprId)(lhs.getNormalizationContext());
								    if (lhsNodeId == null) {
										// Assign fresh exprId.
										if (assignExprId(lhs, 1) != 1)
										    	return null;
										// Retrieve assigned lhsNodeId.
										lhsNodeId = (ExprId)(lhs.getNormalizationContext());
										assert(lhsNodeId != null);
								    }
								}
							}
						}
					}

					// Reached only if the left side was not a FLWOR or sequence. lhsNodeId keeps
					// whatever value the checks above gave it.
					if (rhs instanceof Expression) {
						if (tom_is_fun_sym_FLWORExpr(rhs)) {
							tom_get_slot_FLWORExpr_vars(rhs);
							tom_get_slot_FLWORExpr_whereExpr(rhs);
							tom_get_slot_FLWORExpr_orderby(rhs);
							tom_get_slot_FLWORExpr_returnExpr(rhs);
							/* Flatten return expression. */
							ce.setRightHandSide(((FLWORExpr)rhs).getReturnExpression());
							ce.setTryNormalization(true);
							ce.setXQType(null);
							((FLWORExpr)rhs).setReturnExpression(ce);
							((FLWORExpr)rhs).setTryNormalization(true);
							((FLWORExpr)rhs).setXQType(null);
							return rhs;
						}
						if (tom_is_fun_sym_Expr(rhs)) {
							// Push comparison inside sequence constructor. Access each item and put it under the operator
							ExpressionList el = tom_get_slot_Expr_sequence(rhs);
							ExpressionListIterator eli = el.listIterator();
							boolean first = true;
							while (eli.hasNext()) {
								if (first) {
									// The first item keeps the original left side; later items get
									// unique clones of it.
									eli.set(tom_make_ComparisonExpr(ce.getLeftHandSide(), ce.getOperator(), eli.next()));
								} else {
									eli.set(tom_make_ComparisonExpr(cloneAndMakeUnique(ce.getLeftHandSide()), ce.getOperator(), eli.next()));
								}
								first = false;
							}
							// The cached type is cleared because the items are now comparisons.
							rhs.setXQType(null);
							// An empty sequence yields an empty expression.
							return (el.size() > 0) ? rhs : tom_make_EmptyExpr();
						}
						if (tom_is_fun_sym_CompElemConstructor(rhs)) {
							// {CElems[Name[...],C]}
							tom_get_slot_CompElemConstructor_name(rhs);
							tom_get_slot_CompElemConstructor_expression(rhs);
						    // Same id lookup and assignment as on the left side.
						    rhsNodeId = (ExprId)(rhs.getNormalizationContext());
						    if (rhsNodeId == null) {
								// Assign fresh ExprId.
								if (assignExprId(rhs, 1) != 1)
								    return null;
								// Retrieve assigned rhsNodeId.
								rhsNodeId = (ExprId)(rhs.getNormalizationContext());
								assert(rhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_CompDocConstructor(rhs)) {
							// {CDocs[...]}
							tom_get_slot_CompDocConstructor_expression(rhs);
						    rhsNodeId = (ExprId)(rhs.getNormalizationContext());
						    if (rhsNodeId == null) {
								// Assign fresh ExprId.
								if (assignExprId(rhs, 1) != 1)
								    return null;
								// Retrieve assigned rhsNodeId.
								rhsNodeId = (ExprId)(rhs.getNormalizationContext());
								assert(rhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_CompAttrConstructor(rhs)) {
							// {CAttrs[Name[...],C]}
							tom_get_slot_CompAttrConstructor_name(rhs);
							tom_get_slot_CompAttrConstructor_expression(rhs);
						    rhsNodeId = (ExprId)(rhs.getNormalizationContext());
						    if (rhsNodeId == null) {
								// Assign fresh ExprId.
								if (assignExprId(rhs, 1) != 1)
								    return null;
								// Retrieve assigned rhsNodeId.
								rhsNodeId = (ExprId)(rhs.getNormalizationContext());
								assert(rhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_CompTextConstructor(rhs)) {
							// {CTexts["..."]}
							tom_get_slot_CompTextConstructor_expression(rhs);
						    rhsNodeId = (ExprId)(rhs.getNormalizationContext());
						    if (rhsNodeId == null) {
								// Assign fresh ExprId.
								if (assignExprId(rhs, 1) != 1)
								    return null;
								// Retrieve assigned rhsNodeId.
								rhsNodeId = (ExprId)(rhs.getNormalizationContext());
								assert(rhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_CompCommentConstructor(rhs)) {
							// {CComments[""]}
							tom_get_slot_CompCommentConstructor_expression(rhs);
						    rhsNodeId = (ExprId)(rhs.getNormalizationContext());
						    if (rhsNodeId == null) {
								// Assign fresh ExprId.
								if (assignExprId(rhs, 1) != 1)
								    return null;
								// Retrieve assigned rhsNodeId.
								rhsNodeId = (ExprId)(rhs.getNormalizationContext());
								assert(rhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_CompPIConstructor(rhs)) {
							// {CPIs[PITarget["..."],PIContent[{}]]}
							tom_get_slot_CompPIConstructor_target(rhs);
							tom_get_slot_CompPIConstructor_characters(rhs);
						    rhsNodeId = (ExprId)(rhs.getNormalizationContext());
						    if (rhsNodeId == null) {
								// Assign fresh ExprId.
								if (assignExprId(rhs, 1) != 1)
								    return null;
								// Retrieve assigned rhsNodeId.
								rhsNodeId = (ExprId)(rhs.getNormalizationContext());
								assert(rhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_SaXmlQuery(rhs)) {
							// {}
							tom_get_slot_SaXmlQuery_arg1(rhs);
						    rhsNodeId = (ExprId)(rhs.getNormalizationContext());
						    if (rhsNodeId == null) {
								// Assign fresh ExprId.
								if (assignExprId(rhs, 1) != 1)
								    return null;
								// Retrieve assigned rhsNodeId.
								rhsNodeId = (ExprId)(rhs.getNormalizationContext());
								assert(rhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_DeclVarName(rhs)) {
							Expression decl = tom_get_slot_DeclVarName_decl(rhs);
							if (tom_is_fun_sym_ForVar(decl)) {
								tom_get_slot_ForVar_name(decl);
								Expression declExpr = tom_get_slot_ForVar_expr(decl);
								if (tom_is_fun_sym_SaXmlQuery(declExpr)) {
									tom_get_slot_SaXmlQuery_arg1(declExpr);
								    rhsNodeId = (ExprId)(rhs.getNormalizationContext());
								    if (rhsNodeId == null) {
										// Assign fresh ExprId.
										if (assignExprId(rhs, 1) != 1)
											return null;
										// Retrieve assigned rhsNodeId.
										rhsNodeId = (ExprId)(rhs.getNormalizationContext());
										assert(rhsNodeId != null);
								    }
								}
							}
						}
					}

					/* Return only if both ExprId could be retrieved 
					 * or assigned.
					 */
					if ((lhsNodeId != null) && (rhsNodeId != null)) {
						// Uses the operator read from the original comparison.
						return compareNodeIds(lhsNodeId, compOp, rhsNodeId);
					}
					// Null when either side has no id, for example when one side is a literal.
					return null;
				}
				// A ComparisonExpr always matches the pattern above.
				assert false;
			}
			// Reached only when ce is null.
			return null;
	}
	
}
