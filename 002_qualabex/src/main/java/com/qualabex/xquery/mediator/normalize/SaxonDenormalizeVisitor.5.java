package com.qualabex.xquery.mediator.normalize;
import com.qualabex.xquery.expr.AdditiveExpr;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.SubstituteVisitor;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.XQueryException;

/**
 * The SaxonDenormalizeVisitor class processes a query in the augmented
 * normalized form in order to recreate a form of the query compatible with the
 * Saxon parser.
 *
 */
public class SaxonDenormalizeVisitor extends TomBaseSubstitutionVisitor {

	/**
	 * The ContextualizeExpressionVisitor class is a visitor that replaces any
	 * variable name that corresponds to a positional or a name key used in the
	 * definition of the dot operator with the corresponding XPath expression
	 * that is compatible with Saxon.
	 */
	private class ContextualizeExpressionVisitor extends
			SubstituteVisitor {

		/** The variable name declaration corresponding to the dot operator. */
		private VarDecl varDecl;

		/**
		 * The name key associated with the name of the node that is the
		 * context.
		 */
		private Object nameKey;

		/** The positional key in the dot operator. */
		private Object positionalKey;

		/** The original ancestor expression containing the dot operator. */
		private Expression contextualizingExpression;

		/**
		 * Indicates whether or not the ancestor expression was a for loop.
		 */
		private boolean forwardDocumentOrder;

		/** Creates a new instance. */
		public ContextualizeExpressionVisitor() {
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.qualabex.xquery.expr.SubstituteVisitor#visit(
		 * com.qualabex.xquery.expr.AdditiveExpr)
		 */
		@Override
		public void visit(AdditiveExpr expression)
				throws XQueryException {
			/*
			 * Converts count($name) op (position() op 1), with the operators
			 * 601 and 600, into position() when not in forward document order.
			 */
			if (!forwardDocumentOrder && expression instanceof Expression) {
				Expression addExpr = expression;
				if (tom_is_fun_sym_AdditiveExpr(addExpr)) {
					Expression leftOperand = tom_get_slot_AdditiveExpr_leftHandSide(addExpr);
					int operator = tom_get_slot_AdditiveExpr_operator(addExpr);
					Expression rightOperand = tom_get_slot_AdditiveExpr_rightHandSide(addExpr);
					if (tom_is_fun_sym_FnCount(leftOperand)) {
						Expression countArg = tom_get_slot_FnCount_arg(leftOperand);
						if (tom_is_fun_sym_VarName(countArg)) {
							Expression varNameExpr = tom_get_slot_VarName_name(countArg);
							Expression countedName = varNameExpr;
							int firstOperator = operator;
							if (tom_is_fun_sym_AdditiveExpr(rightOperand)) {
								Expression positionLeft = tom_get_slot_AdditiveExpr_leftHandSide(rightOperand);
								int innerOperator = tom_get_slot_AdditiveExpr_operator(rightOperand);
								Expression positionOne = tom_get_slot_AdditiveExpr_rightHandSide(rightOperand);
								if (tom_is_fun_sym_FnPosition(positionLeft)) {
									int secondOperator = innerOperator;
									if (tom_is_fun_sym_One(positionOne)) {
										boolean constraintsHold = true;
										// Both operator codes and the counted variable's key must
										// match; any other count expression is left to the default
										// traversal below.
										if (constraintsHold && firstOperator == 601 && secondOperator == 600 && countedName.getValueKey().equals(nameKey)) {
											/* Replaces the whole additive expression. */
											setSubstituteExpression(tom_make_FnPosition());
											// Returning skips super.visit, so the operands of the
											// replaced expression are not visited.
											return;
										}
									}
								}
							}
						}
					}
				}
			}
			// Reached whenever the pattern does not fully match, including in forward document
			// order.
			super.visit(expression);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.qualabex.xquery.expr.SubstituteVisitor#visit(
		 * com.qualabex.xquery.expr.ComparisonExpr)
		 */
		@Override
		public void visit(ComparisonExpr expression)
				throws XQueryException {
			/* Only the contextualizing comparison with operator 200 is
			 * rewritten. */
			if (expression == contextualizingExpression
					&& expression.getOperator() == 200) {
				// Stays null when neither side matches, in which case the fallback traversal has
				// already run and nothing more is substituted.
				Expression s = null;
				equalitySelfSubstitution: {
					// In forward order the positional key marks the comparison; otherwise the
					// count-based form does. Forward order without a positional key falls to plain
					// traversal.
					if (forwardDocumentOrder && positionalKey != null){
						/*
						 * Replaces the declaration positionalKey op $name or
						 * $name op positionalKey with a substitution of the
						 * uninvolved member of the comparison expression.
						 */
						if (expression instanceof Expression) {
							Expression cmpExpr = expression;
							if (tom_is_fun_sym_ComparisonExpr(cmpExpr)) {
								Expression cmpLeft = tom_get_slot_ComparisonExpr_leftHandSide(cmpExpr);
								tom_get_slot_ComparisonExpr_operator(cmpExpr);
								Expression cmpRight = tom_get_slot_ComparisonExpr_rightHandSide(cmpExpr);
								Expression lhs = cmpLeft;
								Expression rhs = cmpRight;
								boolean cmpHolds = true;
								if (cmpHolds) {
									if (lhs instanceof Expression) {
										Expression leftVar = lhs;
										if (tom_is_fun_sym_VarName(leftVar)) {
											Expression leftVarName = tom_get_slot_VarName_name(leftVar);
											Expression nameExpr = leftVarName;
											boolean leftVarHolds = true;
											// positionalKey is known to be non-null here from the
											// guard above. For example, a positional variable
											// compared with E leaves E, which is then rewritten
											// itself.
											if (leftVarHolds && positionalKey.equals(nameExpr
													.getValueKey())) {
												s = rhs;
												// The labeled break skips the fallback super.visit
												// below, so a matched comparison is never traversed
												// twice; s then holds the other side.
												break equalitySelfSubstitution;
											}
										}
									}
									// The left side is tested first, so if both sides are the
									// positional variable the right side is kept.
									if (rhs instanceof Expression) {
										Expression rightVar = rhs;
										if (tom_is_fun_sym_VarName(rightVar)) {
											Expression rightVarName = tom_get_slot_VarName_name(rightVar);
											Expression nameExpr = rightVarName;
											boolean rightVarHolds = true;
											if (rightVarHolds && positionalKey.equals(nameExpr
													.getValueKey())) {
												s = lhs;
												break equalitySelfSubstitution;
											}
										}
									}
								}
							}
							boolean cmpFallback = true;
							if (cmpFallback) {
								super.visit(expression);
							}
						}
					} else if (!forwardDocumentOrder) {
						/*
						 * Replaces the declaration count($name) op (position()
						 * op 1) compared with another member by a substitution
						 * of that uninvolved member of the comparison expression.
						 */
						if (expression instanceof Expression) {
							Expression cmpExpr = expression;
							if (tom_is_fun_sym_ComparisonExpr(cmpExpr)) {
								Expression cmpLeft = tom_get_slot_ComparisonExpr_leftHandSide(cmpExpr);
								tom_get_slot_ComparisonExpr_operator(cmpExpr);
								Expression cmpRight = tom_get_slot_ComparisonExpr_rightHandSide(cmpExpr);
								Expression lhs = cmpLeft;
								Expression rhs = cmpRight;
								boolean cmpHolds = true;
								if (cmpHolds) {
									if (lhs instanceof Expression) {
										Expression leftAdd = lhs;
										if (tom_is_fun_sym_AdditiveExpr(leftAdd)) {
											Expression leftAddLeft = tom_get_slot_AdditiveExpr_leftHandSide(leftAdd);
											int leftAddOperator = tom_get_slot_AdditiveExpr_operator(leftAdd);
											Expression leftAddRight = tom_get_slot_AdditiveExpr_rightHandSide(leftAdd);
											if (tom_is_fun_sym_FnCount(leftAddLeft)) {
												Expression leftCountArg = tom_get_slot_FnCount_arg(leftAddLeft);
												if (tom_is_fun_sym_VarName(leftCountArg)) {
													Expression leftCountName = tom_get_slot_VarName_name(leftCountArg);
													Expression countedName = leftCountName;
													int firstOperator = leftAddOperator;
													if (tom_is_fun_sym_AdditiveExpr(leftAddRight)) {
														Expression leftPosLeft = tom_get_slot_AdditiveExpr_leftHandSide(leftAddRight);
														int leftPosOperator = tom_get_slot_AdditiveExpr_operator(leftAddRight);
														Expression leftPosRight = tom_get_slot_AdditiveExpr_rightHandSide(leftAddRight);
														if (tom_is_fun_sym_FnPosition(leftPosLeft)) {
															int secondOperator = leftPosOperator;
															if (tom_is_fun_sym_One(leftPosRight)) {
																boolean leftAddHolds = true;
																// Same count/position pattern as in
																// visit(AdditiveExpr), but only the operand that
																// does not contain it is kept, so the comparison
																// collapses to that other operand.
																if (leftAddHolds && firstOperator == 601 && secondOperator == 600 && countedName.getValueKey().equals(nameKey)) {
																	s = rhs;
																	break equalitySelfSubstitution;
																}
															}
														}
													}
												}
											}
										}
									}
									if (rhs instanceof Expression) {
										Expression rightAdd = rhs;
										if (tom_is_fun_sym_AdditiveExpr(rightAdd)) {
											Expression rightAddLeft = tom_get_slot_AdditiveExpr_leftHandSide(rightAdd);
											int rightAddOperator = tom_get_slot_AdditiveExpr_operator(rightAdd);
											Expression rightAddRight = tom_get_slot_AdditiveExpr_rightHandSide(rightAdd);
											if (tom_is_fun_sym_FnCount(rightAddLeft)) {
												Expression rightCountArg = tom_get_slot_FnCount_arg(rightAddLeft);
												if (tom_is_fun_sym_VarName(rightCountArg)) {
													Expression rightCountName = tom_get_slot_VarName_name(rightCountArg);
													Expression countedName = rightCountName;
													int firstOperator = rightAddOperator;
													if (tom_is_fun_sym_AdditiveExpr(rightAddRight)) {
														Expression rightPosLeft = tom_get_slot_AdditiveExpr_leftHandSide(rightAddRight);
														int rightPosOperator = tom_get_slot_AdditiveExpr_operator(rightAddRight);
														Expression rightPosRight = tom_get_slot_AdditiveExpr_rightHandSide(rightAddRight);
														if (tom_is_fun_sym_FnPosition(rightPosLeft)) {
															int secondOperator = rightPosOperator;
															if (tom_is_fun_sym_One(rightPosRight)) {
																boolean rightAddHolds = true;
																if (rightAddHolds && firstOperator == 601 && secondOperator == 600 && countedName.getValueKey().equals(nameKey)) {
																	s = lhs;
																	break equalitySelfSubstitution;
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
							boolean cmpFallback = true;
							if (cmpFallback) {
								super.visit(expression);
							}
						}
					}
					else {
						super.visit(expression);
					}
				}
				// The kept side is first run through this visitor so that name or positional keys
				// inside it are rewritten too; only if that pass registered no substitution of its
				// own does the bare side replace the whole comparison.
				if (s != null) {
					s.accept(this);
					if (!isSubstitutionRegistered()) {
						setSubstituteExpression(s);
					}
				}
				// Returns in every case for the contextualizing comparison, because each branch
				// above has already either captured s or called super.visit.
				return;
			}
			super.visit(expression);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.qualabex.xquery.expr.SubstituteVisitor#visit(
		 * com.qualabex.xquery.expr.FunctionCall)
		 */
		@Override
		public void visit(FunctionCall expression)
				throws XQueryException {
			/*
			 * Converts count($name) into last() if inside a let statement.
			 */
			if (varDecl instanceof Expression) {
				Expression letDecl = varDecl;
				// The count-to-last() rewrite applies only when the declaration is an untyped let;
				// other declarations keep count($name) unchanged.
				if (tom_is_fun_sym_LetVarUntyped(letDecl)) {
					tom_get_slot_LetVarUntyped_name(letDecl);
					tom_get_slot_LetVarUntyped_expr(letDecl);
					boolean letHolds = true;
					if (letHolds && expression instanceof Expression) {
						Expression countCall = expression;
						if (tom_is_fun_sym_FnCount(countCall)) {
							Expression countArg = tom_get_slot_FnCount_arg(countCall);
							if (tom_is_fun_sym_VarName(countArg)) {
								Expression countArgName = tom_get_slot_VarName_name(countArg);
								Expression argName = countArgName;
								boolean countHolds = true;
								// Only a count over the variable bound to the name key is
								// replaced; counts over other variables are traversed normally.
								if (countHolds && argName.getValueKey()
										.equals(nameKey)) {
									setSubstituteExpression(tom_make_FnLast());
									return;
								}
							}
						}
					}
				}
			}
			super.visit(expression);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.qualabex.xquery.expr.SubstituteVisitor#visit(
		 * com.qualabex.xquery.expr.VarName)
		 */
		@Override
		public void visit(VarName expression)
				throws XQueryException {
			/*
			 * Add to the substitute expression either the node or the function
			 * associated with the dot operator if the variable name is
			 * suitable.
			 */
			Object key = expression.getName().getValueKey();
			// The name key is checked before the positional key, so a variable matching both
			// becomes the context item rather than position().
			if (key.equals(nameKey)) {
				setSubstituteExpression(tom_make_ContextItemExpr());
			} else if (positionalKey != null && key.equals(positionalKey)) {
				setSubstituteExpression(tom_make_FnPosition());
			}
		}
	}

}
