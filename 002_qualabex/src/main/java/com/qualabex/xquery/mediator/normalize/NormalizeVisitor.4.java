package com.qualabex.xquery.mediator.normalize;

import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;
import java.util.Set;

/*
 * Normalization of FLWOR expressions: simplifies nested and redundant
 * clauses, substitutes variables, and introduces let clauses where needed.
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor implements AllExpressionVisitor.Functor {

	private final VarNameGenerator vng;
	private final SubstituteVarNameVisitor svv;

	private Set allUsedVariables;

	private boolean ancestorChanged = false;

	/**
	 * Children are visited first, then the rewrites below are tried in order. Some return right
	 * after a change; others fall through, so later rewrites see the variable list an earlier one
	 * produced.
	 */
	@Override
	public void visit(FLWORExpr expression) throws XQueryException {
		super.visit(expression);
		// When an ancestor has already changed, this node is left as it is after its children are
		// visited.
		if (ancestorChanged)
			return;
		if (!hasExprChanged()) {
			// Unused constant declarations are removed only if nothing has changed yet in this
			// pass.
			if (NormalizeUtil.removeUnusedConstantDecls(expression, allUsedVariables)) {
				exprChanged();
				return;
			}
		}
		if (expression instanceof Expression) {
			Expression subject = expression;

			// let $x := e return $x  =>  e
			if (tom_is_fun_sym_FLWORExpr(subject)) {
				ExpressionList vars = tom_get_slot_FLWORExpr_vars(subject);
				Expression whereExpr = tom_get_slot_FLWORExpr_whereExpr(subject);
				Expression orderBy = tom_get_slot_FLWORExpr_orderby(subject);
				Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(subject);
				if (tom_is_fun_sym_ExpressionList(vars)) {
					ExpressionList rest = vars;
					if (!tom_is_empty_ExpressionList_jtExpressionList(rest)) {
						Expression first = tom_get_head_ExpressionList_jtExpressionList(rest);
						rest = tom_get_tail_ExpressionList_jtExpressionList(rest);
						if (tom_is_fun_sym_VarDecl(first)) {
							Expression name1 = tom_get_slot_VarDecl_name(first);
							Expression typeDeclaration = tom_get_slot_VarDecl_typeDeclaration(first);
							Expression boundExpr = tom_get_slot_VarDecl_expression(first);
							if (tom_is_fun_sym_NullExpr(typeDeclaration)) {
								if (tom_is_empty_ExpressionList_jtExpressionList(rest)
										&& tom_is_fun_sym_NullExpr(whereExpr)
										&& tom_is_fun_sym_NullExpr(orderBy)
										&& tom_is_fun_sym_VarName(returnExpr)) {
									Expression name2 = tom_get_slot_VarName_name(returnExpr);
									if (boundExpr.getExpressionKind() != 32 && !expression.hasMediatorEvaluatePragma()
											&& name1.getValueKey().equals(name2.getValueKey())) {
										// subsitute a let-expression by its atom
										setSubstituteExpression(boundExpr);
										exprChanged();
										return;
									}
								}
							}
						}
					}
				}
			}

			// A variable clause whose expression is itself a FLWOR expression with only let clauses
			// and no where or order by: insert the inner clauses before it and bind it to the
			// inner return expression. This is a kind of associative law for flwor expressions.
			if (tom_is_fun_sym_FLWORExpr(subject)) {
				ExpressionList outerVars = tom_get_slot_FLWORExpr_vars(subject);
				ExpressionList newVarList = null;
				// Counts the clauses already inserted, because each insertion shifts later
				// positions in newVarList.
				int extraOffset = 0;
				if (outerVars instanceof ExpressionList) {
					if (tom_is_fun_sym_ExpressionList(outerVars)) {
						for (ExpressionList end = outerVars; !tom_is_empty_ExpressionList_jtExpressionList(end); end = tom_get_tail_ExpressionList_jtExpressionList(end)) {
							ExpressionList head = tom_get_slice_ExpressionList(outerVars, end);
							Expression varExpr = tom_get_head_ExpressionList_jtExpressionList(end);
							if (tom_is_fun_sym_VarDecl(varExpr)) {
								Expression typeDeclaration = tom_get_slot_VarDecl_typeDeclaration(varExpr);
								Expression boundExpr = tom_get_slot_VarDecl_expression(varExpr);
								if (tom_is_fun_sym_NullExpr(typeDeclaration) && tom_is_fun_sym_FLWORExpr(boundExpr)) {
									ExpressionList innerVars = tom_get_slot_FLWORExpr_vars(boundExpr);
									Expression innerWhere = tom_get_slot_FLWORExpr_whereExpr(boundExpr);
									Expression innerOrderBy = tom_get_slot_FLWORExpr_orderby(boundExpr);
									Expression innerReturn = tom_get_slot_FLWORExpr_returnExpr(boundExpr);
									if (tom_is_fun_sym_NullExpr(innerWhere) && tom_is_fun_sym_NullExpr(innerOrderBy)) {
										boolean canNormalize = true;
										if (boundExpr.hasMediatorEvaluatePragma()) {
											canNormalize = false;
										}
										// only let clauses may be moved out of the inner expression
										if (canNormalize && innerVars instanceof ExpressionList) {
											if (tom_is_fun_sym_ExpressionList(innerVars)) {
												for (ExpressionList innerEnd = innerVars; !tom_is_empty_ExpressionList_jtExpressionList(innerEnd); innerEnd = tom_get_tail_ExpressionList_jtExpressionList(innerEnd)) {
													Expression innerVar = tom_get_head_ExpressionList_jtExpressionList(innerEnd);
													if (!tom_is_fun_sym_LetVar(innerVar)) {
														canNormalize = false;
														break;
													}
												}
											}
										}
										if (canNormalize) {
											VarDecl var = (VarDecl) varExpr;
											// The position in the original list, taken from the
											// slice of clauses before this one.
											int varIx = head.size();
											if (newVarList == null) {
												newVarList = tom_empty_list_ExpressionList();
												// The list is built only on the first match, so
												// insertions go into newVarList rather than into
												// outerVars while it is being walked.
												newVarList.addAll(outerVars);
											}
											// The inner lets go just before the clause that used
											// them, so its new binding can see them. For outer [a,
											// b, c] with b holding two lets, they go in at 1,
											// giving [a, x, y, b, c]. If c also matches, it is at
											// 2, plus the offset of 2, which puts its lets at 4.
											newVarList.addAll(varIx + extraOffset, innerVars);
											// The clause object is changed in place; the new list
											// keeps referring to it.
											var.setExpression(innerReturn);
											extraOffset += innerVars.size();
										}
									}
								}
							}
						}
					}
				}
				if (newVarList != null) {
					expression.setVariables(newVarList);
					exprChanged();
				}
			}

			// Untyped let clauses that only rename another variable are removed and their
			// references substituted by the referenced variable.
			if (tom_is_fun_sym_FLWORExpr(subject)) {
				ExpressionList outerVars = tom_get_slot_FLWORExpr_vars(subject);
				ExpressionList newVarList = null;
				boolean retypeExpression = false;
				scan: {
					if (outerVars instanceof ExpressionList) {
						if (tom_is_fun_sym_ExpressionList(outerVars)) {
							for (ExpressionList end = outerVars; !tom_is_empty_ExpressionList_jtExpressionList(end); end = tom_get_tail_ExpressionList_jtExpressionList(end)) {
								ExpressionList head = tom_get_slice_ExpressionList(outerVars, end);
								Expression varExpr = tom_get_head_ExpressionList_jtExpressionList(end);
								if (varExpr instanceof Expression) {
									if (tom_is_fun_sym_LetVarUntyped(varExpr)) {
										Expression boundExpr = tom_get_slot_LetVarUntyped_expr(varExpr);
										if (tom_is_fun_sym_VarName(boundExpr)) {
											// A sole renaming clause is left unchanged; newVarList
											// is still null here.
											if (outerVars.size() == 1) {
												break scan;
											}
											VarDecl newVarDecl = ((VarName) boundExpr).getVariableDeclaration();
											// external node variables are kept
											if (newVarDecl.isExternal() && newVarDecl.getXQTypeOrNone().isNode()) {
												if (newVarList != null) {
													newVarList.add(varExpr);
												}
												continue;
											}
											VarDecl var = (VarDecl) varExpr;
											if (newVarList == null) {
												newVarList = tom_empty_list_ExpressionList();
												// head holds the earlier clauses, all of which were
												// kept.
												newVarList.addAll(head);
											}
											QName oldVarName = var.getName();
											svv.substituteVarName(expression, oldVarName, newVarDecl);
											// Substituting a positional variable changes types
											// beyond this expression, so the whole tree is retyped
											// from its root.
											if (newVarDecl.isPositional()) {
												retypeExpression = true;
											}
											continue;
										}
									}
									// Once the new list exists, every clause that is kept must be
									// appended explicitly.
									if (newVarList != null) {
										newVarList.add(varExpr);
									}
								}
							}
						}
					}
				}
				if (newVarList != null) {
					// This happens only when every clause of a list of two or more was a renaming.
					if (newVarList.size() == 0) {
						// every clause was removed: bind the return expression to a fresh let variable
						VarDecl letDecl = (VarDecl) tom_make_LetVar(createUniqueName(vng),
								expression.getReturnExpression());
						FLWORExpr flwor = createFLWORExpr(letDecl, tom_make_DeclVarName(letDecl));
						typeExpression(flwor);
						setSubstituteExpression(flwor);
						exprChanged();
						return;
					}
					assert newVarList.size() > 0;
					expression.setVariables(newVarList);
					if (retypeExpression) {
						typeExpression(expression.root(), true);
					}
					exprChanged();
				}
			}

			// A FLWOR expression returning another FLWOR expression (neither with order by)
			// is merged into one, the where clauses being combined.
			if (tom_is_fun_sym_FLWORExpr(subject)) {
				ExpressionList outerVars = tom_get_slot_FLWORExpr_vars(subject);
				Expression outerWhere = tom_get_slot_FLWORExpr_whereExpr(subject);
				Expression outerOrderBy = tom_get_slot_FLWORExpr_orderby(subject);
				Expression outerReturn = tom_get_slot_FLWORExpr_returnExpr(subject);
				if (tom_is_fun_sym_NullExpr(outerOrderBy) && tom_is_fun_sym_FLWORExpr(outerReturn)) {
					ExpressionList innerVars = tom_get_slot_FLWORExpr_vars(outerReturn);
					Expression innerWhere = tom_get_slot_FLWORExpr_whereExpr(outerReturn);
					Expression innerOrderBy = tom_get_slot_FLWORExpr_orderby(outerReturn);
					Expression innerReturn = tom_get_slot_FLWORExpr_returnExpr(outerReturn);
					if (tom_is_fun_sym_NullExpr(innerOrderBy)) {
						if (!outerReturn.hasMediatorEvaluatePragma()) {
							Expression newPredicate = null;
							// Both where clauses become one AndExpr, which needs its own type;
							// otherwise whichever one exists is used.
							if (outerWhere != null && innerWhere != null) {
								newPredicate = tom_make_AndExpr(outerWhere, innerWhere);
								typeExpression(newPredicate);
							} else if (outerWhere != null) {
								newPredicate = outerWhere;
							} else if (innerWhere != null) {
								newPredicate = innerWhere;
							}
							// The inner clauses are appended to outerVars in place, after the
							// outer ones, so they keep seeing the outer variables.
							outerVars.addAll(innerVars);
							expression.setWhereClause(newPredicate);
							expression.setReturnExpression(innerReturn);
							exprChanged();
							return;
						}
					}
				}
			}

			// A where clause that is not a simple expression is bound to a new let variable.
			if (tom_is_fun_sym_FLWORExpr(subject)) {
				Expression whereExpr = tom_get_slot_FLWORExpr_whereExpr(subject);
				if (tom_is_fun_sym_NoXQMSimpleExpression(whereExpr)) {
					Expression whereClause = whereExpr;
					ExpressionList vars = expression.getVariables();
					VarDecl let = new VarDecl(2302, createUniqueName(vng), whereClause);
					// The new let is appended last, so the bound expression can still see every
					// earlier clause.
					vars.add(let);
					typeExpression(let);
					whereClause = let.createVarName();
					typeExpression(whereClause);
					expression.setWhereClause(whereClause);
					exprChanged();
				}
			}

			// A return expression that is not a variable reference is bound to a new let variable.
			if (tom_is_fun_sym_FLWORExpr(subject)) {
				Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(subject);
				if (tom_is_fun_sym_NoVarName(returnExpr)) {
					Expression returnExpression = returnExpr;
					ExpressionList vars = expression.getVariables();
					// This runs after the where binding, so the return's let follows the where's
					// let.
					VarDecl let = new VarDecl(2302, createUniqueName(vng), returnExpression);
					vars.add(let);
					typeExpression(let);
					returnExpression = let.createVarName();
					typeExpression(returnExpression);
					expression.setReturnExpression(returnExpression);
					exprChanged();
				}
			}
		}
	}

}
