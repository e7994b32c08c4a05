package com.qualabex.xquery.mediator.normalize;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.DeleteExpr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.InsertExpr;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.Pragma;
import com.qualabex.xquery.expr.RangeExpr;
import com.qualabex.xquery.expr.RenameExpr;
import com.qualabex.xquery.expr.ReplaceExpr;
import com.qualabex.xquery.expr.TreatExpr;
import com.qualabex.xquery.expr.TypeswitchExpr;
import com.qualabex.xquery.expr.UnaryExpr;
import com.qualabex.xquery.expr.UnionExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.expr.WindowClause;
import com.qualabex.xquery.mediator.algebra.ExprUtil;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Normalizes expressions by moving compound operands into let-bound variables, inlining simple
 * local variables and rewriting typeswitch into if chains.
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor implements AllExpressionVisitor.Functor {

	/**
	 * Shared sentinel for "no prolog declarations referenced yet".
	 */
	private static final Set EmptySet = Collections.EMPTY_SET;

	// Placeholder else-branch, replaced while chaining the typeswitch cases
	private static final Expression dummyExpr = new Literal(1703, "dummy");

	private final VarNameGenerator vng;

	private final SubstituteVarNameVisitor svv;

	private Set referencedDeclarations;

	private Set allUsedVariables;

	private boolean ancestorChanged = false;

	@Override
	public void visit(RangeExpr expression) throws XQueryException {
		super.visit(expression);
		// Nothing more is rewritten once ancestorChanged is set.
		if (ancestorChanged) {
			return;
		}

		if (expression instanceof Expression) {
			Expression rangeMatch = (Expression) expression;

			if (rangeMatch instanceof RangeExpr) {
				{
					if (tom_is_fun_sym_RangeExpr(rangeMatch)) {
						Expression lhs = tom_get_slot_RangeExpr_leftHandSide(rangeMatch);
						tom_get_slot_RangeExpr_rightHandSide(rangeMatch);
						{
							if (tom_is_fun_sym_NoXQMSimpleExpression(lhs)) {
								boolean constraints = true;
								if (constraints) {
									moveLhs2VarDecl(expression);
								}

							}

						}

					}

				}

			}

		}

		// The slots are read again here rather than reusing lhs, so the right operand is matched
		// after the left one may already have been moved.
		if (expression instanceof Expression) {
			Expression rangeMatch2 = (Expression) expression;

			if (rangeMatch2 instanceof RangeExpr) {
				{
					if (tom_is_fun_sym_RangeExpr(rangeMatch2)) {
						tom_get_slot_RangeExpr_leftHandSide(rangeMatch2);
						Expression rhs = tom_get_slot_RangeExpr_rightHandSide(rangeMatch2);
						{
							if (tom_is_fun_sym_NoXQMSimpleExpression(rhs)) {
								boolean constraints = true;
								if (constraints) {
									moveRhs2VarDecl(expression);
								}

							}

						}

					}

				}

			}

		}

	}

	@Override
	public void visit(TreatExpr expression) throws XQueryException {
		super.visit(expression);
		if (ancestorChanged) {
			return;
		}

		if (expression instanceof Expression) {
			Expression treatMatch = (Expression) expression;

			if (treatMatch instanceof TreatExpr) {
				{
					if (tom_is_fun_sym_TreatExpr(treatMatch)) {
						Expression treatOperand = tom_get_slot_TreatExpr_expression(treatMatch);
						tom_get_slot_TreatExpr_sequenceType(treatMatch);
						{
							if (tom_is_fun_sym_NoXQMSimpleExpression(treatOperand)) {
								Expression nxe = (Expression) treatOperand;
								boolean constraints = true;
								if (constraints) {
									expression.setExpression(moveExpression2VarDecl(nxe));
								}

							}

						}

					}

				}

			}

		}

		if (ancestorChanged) {
			return;
		}

		// Applied only if nothing changed above. A treat whose item type is kind 23, around a
		// one-argument call of built-in 50161 whose argument is a document, is replaced by that
		// argument.
		if (!hasExprChanged() && expression.getSequenceType().getItemType() != null) {
			if (expression.getSequenceType().getItemType().getExpressionKind() == 23) {
				Expression expr = expression.getExpression();
				if (expr.getExpressionKind() == 32) {
					FunctionCall fc = (FunctionCall) expr;
					if (fc.getBuiltInFunction() == 50161 && fc.nrOfArguments() == 1) {
						Expression arg0 = (Expression) fc.getArguments().get(0);
						if (arg0.getXQType().isDocument()) {
							setSubstituteExpression(arg0);
							exprChanged();
						}

					}

				}

			}

		}

	}

	/**
	 * Rewrites a typeswitch as a let of its operand followed by a chain of if/instance-of tests.
	 * With cases A and B the result is: let $v := operand return if ($v instance of A) then (let
	 * $a := $v treat as A return retA) else if ($v instance of B) then ... else default.
	 */
	@Override
	public void visit(TypeswitchExpr expression) throws XQueryException {
		if (ancestorChanged) {
			return;
		}

		VarDecl letVar = null;
		IfExpr ifExpr = null;
		IfExpr rootIfExpr = null;

		if (expression instanceof Expression) {
			Expression switchMatch = (Expression) expression;

			if (switchMatch instanceof TypeswitchExpr) {
				{
					if (tom_is_fun_sym_TypeswitchExpr(switchMatch)) {
						tom_get_slot_TypeswitchExpr_typeswitchExpression(switchMatch);
						ExpressionList matchCaseClauses = tom_get_slot_TypeswitchExpr_caseClauses(switchMatch);
						Expression matchDefaultVarName = tom_get_slot_TypeswitchExpr_defaultVarName(switchMatch);
						Expression matchDefaultReturnExpression = tom_get_slot_TypeswitchExpr_defaultReturnExpression(switchMatch);
						ExpressionList caseClauses = matchCaseClauses;
						Expression defaultVarName = matchDefaultVarName;
						Expression defaultReturnExpression = matchDefaultReturnExpression;
						{
							boolean constraints = true;
							if (constraints) {
								Expression twExpr = expression.getTypeswitchExpression();
								VarName twExprAsVarName = (twExpr.getExpressionKind() == 71 ? (VarName) twExpr : null);
								letVar = (VarDecl) tom_make_LetVar(createUniqueName(vng), twExpr);
								if (caseClauses instanceof ExpressionList) {
									ExpressionList caseList = (ExpressionList) caseClauses;
									if (tom_is_fun_sym_ExpressionList(caseList)) {
										ExpressionList listHead = caseList;
										ExpressionList listBegin = listHead;
										for (ExpressionList listEnd = listHead; !tom_is_empty_ExpressionList_jtExpressionList(listEnd); listEnd = tom_get_tail_ExpressionList_jtExpressionList(listEnd)) {
											listHead = listEnd;
											Expression caseClause = tom_get_head_ExpressionList_jtExpressionList(listHead);
											listHead = tom_get_tail_ExpressionList_jtExpressionList(listHead);
											if (tom_is_fun_sym_CaseClause(caseClause)) {
												Expression caseVarName = tom_get_slot_CaseClause_varName(caseClause);
												Expression caseSequenceType = tom_get_slot_CaseClause_sequenceType(caseClause);
												Expression caseReturnExpression = tom_get_slot_CaseClause_returnExpression(caseClause);
												Expression varName = caseVarName;
												Expression sequenceType = caseSequenceType;
												Expression returnExpression = caseReturnExpression;
												{
													boolean constraints2 = true;
													if (constraints2) {
														Expression instanceOf = (Expression) tom_make_InstanceofExpr(letVar.createVarName(), sequenceType);
														// The sequence type is cloned so that the
														// instance-of test and the treat-as don't share one
														// node.
														Expression treatAs = (Expression) tom_make_TreatExpr(letVar.createVarName(), (sequenceType).cloneExpression());
														VarDecl ifLet = (VarDecl) tom_make_LetVar(createUniqueName(vng), treatAs);
														FLWORExpr ifFlwor = createFLWORExpr(ifLet, returnExpression);
														if (varName != null) {
															// References to the case variable are redirected to
															// the treat-as binding, so the return expression
															// sees the value with its narrowed type.
															svv.substituteVarName(returnExpression, ((VarName) varName).getName(), ifLet);
														}

														// If the operand is itself a variable name, uses of
														// that variable inside the case are redirected to
														// the narrowed binding too.
														if (twExprAsVarName != null) {
															svv.substituteVarName(returnExpression, twExprAsVarName.getName(), ifLet);
														}

														// The first case becomes the root of the chain. Each
														// later case replaces the dummy else-branch of the
														// case before it, so the tests run in the order the
														// cases were written.
														IfExpr prevIfExpr = ifExpr;
														ifExpr = (IfExpr) tom_make_IfExpr(instanceOf, ifFlwor, dummyExpr);
														if (prevIfExpr == null) {
															rootIfExpr = ifExpr;
														}
														 else {
															prevIfExpr.setElseExpression(ifExpr);
														}

													}

												}

											}

										}

										listHead = listBegin;
									}

								}

								if (defaultVarName != null) {
									// The default branch has no type test, so its variable is
									// bound straight to the let of the operand and not to a
									// treat-as.
									svv.substituteVarName(defaultReturnExpression, ((VarName) defaultVarName).getName(), letVar);
								}

								ifExpr.setElseExpression(defaultReturnExpression);
							}

						}

					}

				}

			}

		}

		assert letVar != null;
		Expression flwor = (Expression) tom_make_FLWORExpr(tom_cons_list_ExpressionList(letVar, tom_empty_list_ExpressionList()), null, null, rootIfExpr);
		// The new FLWOR is typed before it replaces the typeswitch.
		typeExpression(flwor);
		setSubstituteExpression(flwor);
		exprChanged();
	}

	@Override
	public void visit(UnaryExpr expression) throws XQueryException {
		super.visit(expression);
		if (ancestorChanged) {
			return;
		}

		if (expression instanceof Expression) {
			Expression unaryMatch = (Expression) expression;

			if (unaryMatch instanceof UnaryExpr) {
				{
					if (tom_is_fun_sym_UnaryExpr(unaryMatch)) {
						tom_get_slot_UnaryExpr_operator(unaryMatch);
						Expression operand = tom_get_slot_UnaryExpr_expression(unaryMatch);
						{
							if (tom_is_fun_sym_NoXQMSimpleExpression(operand)) {
								Expression nxe = (Expression) operand;
								boolean constraints = true;
								if (constraints) {
									expression.setExpression(moveExpression2VarDecl(nxe));
								}

							}

						}

					}

				}

			}

		}

	}

	@Override
	public void visit(UnionExpr expression) throws XQueryException {
		super.visit(expression);
		if (ancestorChanged) {
			return;
		}

		if (expression instanceof Expression) {
			Expression unionMatch = (Expression) expression;

			if (unionMatch instanceof UnionExpr) {
				{
					if (tom_is_fun_sym_UnionExpr(unionMatch)) {
						Expression lhs = tom_get_slot_UnionExpr_leftHandSide(unionMatch);
						tom_get_slot_UnionExpr_rightHandSide(unionMatch);
						{
							if (tom_is_fun_sym_NoXQMSimpleExpression(lhs)) {
								boolean constraints = true;
								if (constraints) {
									moveLhs2VarDecl(expression);
								}

							}

						}

					}

				}

			}

		}

		if (expression instanceof Expression) {
			Expression unionMatch2 = (Expression) expression;

			if (unionMatch2 instanceof UnionExpr) {
				{
					if (tom_is_fun_sym_UnionExpr(unionMatch2)) {
						tom_get_slot_UnionExpr_leftHandSide(unionMatch2);
						Expression rhs = tom_get_slot_UnionExpr_rightHandSide(unionMatch2);
						{
							if (tom_is_fun_sym_NoXQMSimpleExpression(rhs)) {
								boolean constraints = true;
								if (constraints) {
									moveRhs2VarDecl(expression);
								}

							}

						}

					}

				}

			}

		}

	}

	@Override
	public void visit(VarName expression) throws XQueryException {
		VarDecl varDecl = (VarDecl) expression.getVariableDeclaration();
		Expression parent = (Expression) expression.getParent();

		if (!ancestorChanged) {
			// Substitute local variables which can be substituted
			if ((varDecl.getType() == 2302 || varDecl.getType() == 2300) && !varDecl.isExternal() && !varDecl.isParam() && !varDecl.hasTypeDeclaration() && (varDecl.getExpression().getExpressionKind() == 79
					|| (!NormalizeUtil.isParentPathExpr(expression) && ExprUtil.isLiteralOrSequenceOfLiterals(varDecl.getExpression())))
					&& ((parent != null && (ExprUtil.isFnDoc(parent) || ExprUtil.isFileCollection(parent)) && (varDecl.getExpression().getExpressionKind() == 79)) || isXQMSimpleExpression(parent) || NormalizeUtil.isParentExpr(expression) || NormalizeUtil.isParentIfExpr(expression) || NormalizeUtil.isParentFilterExpr(expression))
					&& (!ExprUtil.isFnPut(parent) || (ExprUtil.isFnPut(parent) && varDecl.getExpression().getExpressionKind() == 79))) {
				// Each use site gets its own clone, and the use is dropped from the declaration's
				// references. The early return means an inlined variable is not recorded as used.
				setSubstituteExpression(((varDecl.getExpression()).cloneExpression()));
				varDecl.removeReference(expression);
				exprChanged();
				return;
			}

		}

		if (varDecl.isProlog() && !varDecl.isExternal()) {
			// EmptySet is the shared immutable empty set, compared by identity. Adding to it would
			// throw UnsupportedOperationException, so it is swapped for an insertion-ordered set
			// on the first add.
			if (referencedDeclarations == EmptySet) {
				referencedDeclarations = new LinkedHashSet();
			}

			referencedDeclarations.add(varDecl);
		}

		super.visit(expression);
		// Only the local part is recorded, so names differing only in namespace count as one.
		allUsedVariables.add(expression.getName().getLocalPart());
	}

	@Override
	public void visit(WindowClause expression) throws XQueryException {
		super.visit(expression);
		Expression child = (Expression) expression.getExpression();
		// The expression is moved into its own variable unless it is kind 71 and not an external
		// node-typed variable.
		if (child.getExpressionKind() != 71 || ExprUtil.isExtVarNodeType(child)) {
			expression.setExpression(moveExpression2VarDecl(child));
		}

	}

	@Override
	public void visit(InsertExpr expression) throws XQueryException {
		super.visit(expression);
		Expression sourceExpression = (Expression) expression.getSourceExpression();
		// Insert, delete, replace and rename operands that are not kind 71 are each moved into a
		// let-bound variable.
		if (sourceExpression.getExpressionKind() != 71) {
			expression.setSourceExpression(moveExpression2VarDecl(sourceExpression));
		}

		Expression targetExpression = (Expression) expression.getTargetExpression();
		if (targetExpression.getExpressionKind() != 71) {
			expression.setTargetExpression(moveExpression2VarDecl(targetExpression));
		}

	}

	@Override
	public void visit(DeleteExpr expression) throws XQueryException {
		super.visit(expression);
		Expression targetExpression = (Expression) expression.getTargetExpression();
		if (targetExpression.getExpressionKind() != 71) {
			expression.setTargetExpression(moveExpression2VarDecl(targetExpression));
		}

	}

	@Override
	public void visit(ReplaceExpr expression) throws XQueryException {
		super.visit(expression);
		Expression targetExpression = (Expression) expression.getTargetExpression();
		if (targetExpression.getExpressionKind() != 71) {
			expression.setTargetExpression(moveExpression2VarDecl(targetExpression));
		}

		Expression newValueExpression = (Expression) expression.getNewValueExpression();
		if (newValueExpression.getExpressionKind() != 71) {
			expression.setNewValueExpression(moveExpression2VarDecl(newValueExpression));
		}

	}

	@Override
	protected void subVisit(RenameExpr expression) throws XQueryException {
		super.subVisit(expression);
		Expression targetExpression = (Expression) expression.getTargetExpression();
		if (targetExpression.getExpressionKind() != 71) {
			expression.setTargetExpression(moveExpression2VarDecl(targetExpression));
		}

		Expression newNameExpression = (Expression) expression.getNewNameExpression();
		if (newNameExpression.getExpressionKind() != 71) {
			expression.setNewNameExpression(moveExpression2VarDecl(newNameExpression));
		}

	}

	@Override
	public void fPre(Expression expression) throws XQueryException {
		if (ancestorChanged) {
			return;
		}

		if (expression.getExpressionKind() != 30) {
			Pragma pragma = expression.removeMediatorEvaluatePragma();

			if (pragma != null) {
				Expression let = (Expression) tom_make_LetVar(createUniqueName(vng), expression);
				expression = (Expression) tom_make_FLWORExpr(tom_cons_list_ExpressionList(let, tom_empty_list_ExpressionList()), null, null, tom_make_DeclVarName(let));
				typeExpression(expression);

				expression.setPragmas(tom_cons_list_ExpressionList(pragma, tom_empty_list_ExpressionList()));

				setSubstituteExpression(expression);
				exprChanged();
			}

		}

	}

	/**
	 * No work is done after the children are visited.
	 */
	@Override
	public void fPost(Expression expression) throws XQueryException {
	}

}
