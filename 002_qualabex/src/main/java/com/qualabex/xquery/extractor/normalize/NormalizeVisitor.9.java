package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.XQueryException;
import java.util.LinkedList;
import java.util.ListIterator;

public class NormalizeVisitor
extends TomBaseSubstitutionVisitor
{
	// compOp: 400 = eq, 500 = lt, 501 = gt
	// value comparison: 200 = eq, 202 = lt, 204 = gt
	private Expression compareNodeIds(ExprId lhsNodeId, int compOp, ExprId rhsNodeId)
	throws XQueryException {
		// Comparison results come in three forms: FnTrue/FnFalse when the ids decide it, null when
		// the order cannot be determined (two XML-query ids with the same tree and fixed id), and
		// otherwise an expression over the remaining keys that is evaluated at run time.
		int lhsTreeId = lhsNodeId.getTreeId();
		int rhsTreeId = rhsNodeId.getTreeId();
		int lhsFixedNodeId = lhsNodeId.getFixedId();
		int rhsFixedNodeId = rhsNodeId.getFixedId();
		boolean lhsTreeIsXMLType = lhsNodeId.isXMLQueryId();
		boolean rhsTreeIsXMLType = rhsNodeId.isXMLQueryId();

		// first handle the case where the nodes originate from different trees
		// in this case document order is not important as long as we're
		// consistent in the document ordering
		if (lhsTreeId != rhsTreeId) {
			// Nodes of different trees are never equal, and lt/gt follow the tree ids. For
			// example, tree 1 against tree 2 gives true for 500 and false for 501.
			switch (compOp) {
				case 400:
					return tom_make_FnFalse();

				case 500:
					return (lhsTreeId < rhsTreeId)? tom_make_FnTrue() : tom_make_FnFalse();

				case 501:
					return (lhsTreeId > rhsTreeId)? tom_make_FnTrue() : tom_make_FnFalse();

				default:
					assert false;
					return null;
			}
		}
		else if (lhsFixedNodeId != rhsFixedNodeId) {
			// from here on, treeIds are equal
			if (compOp == 400) {
				// Same tree but different fixed ids can never be equal. This is what lets the
				// equality branches below assume that the fixed ids match.
				return tom_make_FnFalse();
			}
		}

		// get a list of all keys before the ordering
		ExprId lhsOrigExprId = (ExprId)lhsNodeId.getExpression().getNormalizationContext();
		// The key lists are cloned because the pruning below removes elements through the
		// iterators. Without the clone the ExprIds' own key lists would shrink.
		LinkedList lhsOrigKeys = (LinkedList)lhsOrigExprId.getKeys().clone();
		ListIterator lhsOrigKeyIt = lhsOrigKeys.listIterator();

		ExprId rhsOrigExprId = (ExprId)rhsNodeId.getExpression().getNormalizationContext();
		LinkedList rhsOrigKeys = (LinkedList)rhsOrigExprId.getKeys().clone();
		ListIterator rhsOrigKeyIt = rhsOrigKeys.listIterator();

		// create a clone of the original lists containing all keys
		LinkedList lhsKeys = (LinkedList)lhsNodeId.getKeys().clone();
		ListIterator lhsKeyIt = lhsKeys.listIterator();

		LinkedList rhsKeys = (LinkedList)rhsNodeId.getKeys().clone();
		ListIterator rhsKeyIt = rhsKeys.listIterator();

		// All leading keys are pruned from the keylists as long as they match.
		// Once a non-matching key is found, the iteration is terminated
		while (lhsKeyIt.hasNext() && rhsKeyIt.hasNext()) {
			Expression lhsCurrKey = (Expression)lhsKeyIt.next();
			// The original key lists advance in step with the current ones. They must be at least
			// as long, or next() throws NoSuchElementException.
			Expression lhsOrigCurrKey = (Expression)lhsOrigKeyIt.next();
			Expression rhsCurrKey = (Expression)rhsKeyIt.next();
			Expression rhsOrigCurrKey = (Expression)rhsOrigKeyIt.next();

			// check if the original key expressions match with each other
			// and check whether the respective key expressions match with each other
			if (!lhsOrigCurrKey.equalsExpression(rhsOrigCurrKey) ||
				!lhsCurrKey.equalsExpression(rhsCurrKey))
			{
				// found the divergence
				break;
			}

			// prune all successfully compared key expressions from the lists
			lhsKeyIt.remove();
			lhsOrigKeyIt.remove();
			rhsKeyIt.remove();
			rhsOrigKeyIt.remove();
		}

		// One side ran out of keys inside a fully matching prefix. For example, keys [a,b] against
		// [a,b] leave both lists empty, so the ids alone decide.
		if (lhsKeys.size() == 0 || rhsKeys.size() == 0) {
			// at least one side has no remaining keys,
			// so the order is decided without any keys
			if (lhsFixedNodeId == rhsFixedNodeId) {
				// same fixed, treeIds are equal
				if (lhsTreeIsXMLType && !rhsTreeIsXMLType) {
					// xml source before no source
					return (compOp==500)? tom_make_FnTrue() : tom_make_FnFalse();
				}
				else if (!lhsTreeIsXMLType && rhsTreeIsXMLType) {
					// no source after xml source
					return (compOp==501)? tom_make_FnTrue() : tom_make_FnFalse();
				}
				else if (lhsTreeIsXMLType && rhsTreeIsXMLType) {
					// both xml sources. can't determine order
					return null;
				}
			}

			// decide by the fixed ids alone
			switch (compOp) {
				case 400:
					// For 400 the fixed ids are equal here, because unequal fixed ids already
					// returned false above.
					return (lhsFixedNodeId == rhsFixedNodeId)? tom_make_FnTrue() : tom_make_FnFalse();

				case 500:
					return (lhsFixedNodeId < rhsFixedNodeId)? tom_make_FnTrue() : tom_make_FnFalse();

				case 501:
					return (lhsFixedNodeId > rhsFixedNodeId)? tom_make_FnTrue() : tom_make_FnFalse();

				default:
					assert false;
					return null;
			}
		}

		// both xml sources with the same fixed id: can't determine order
		if (lhsTreeIsXMLType && rhsTreeIsXMLType && lhsFixedNodeId == rhsFixedNodeId) {
			// Callers must handle null as "order unknown"; it is not a false result.
			return null;
		}

		// Both sides have remaining keys: build an expression that compares
		// them at run time. It is an OR over the key positions of
		// (all previous keys equal AND this key satisfies the comparison).
		Expression trueExpr = null;
		// Node comparison 400/500/501 maps to value comparison 200/202/204. Any other operator
		// leaves -1 and hits the assertion further down.
		int valCompOp = -1;
		switch (compOp) {
			case 400:
				valCompOp = 200;
				break;

			case 500:
				valCompOp = 202;
				break;

			case 501:
				valCompOp = 204;
				break;

			default:
				// not a node comparison
				break;
		}
		// comparison used for equal key values
		int eqValCompOp = 200;

		// conjunction of equality comparisons of the keys handled so far
		Expression eqPrefix = null;

		// helper variables for the key values
		Expression lhsExpr = null;
		Expression lhsOrigExpr = null;
		Expression rhsExpr = null;
		Expression rhsOrigExpr = null;
		Expression eic = null;
		Expression exprPart = null;

		// reset all iterators
		lhsKeyIt = lhsKeys.listIterator();
		lhsOrigKeyIt = lhsOrigKeys.listIterator();
		rhsKeyIt = rhsKeys.listIterator();
		rhsOrigKeyIt = rhsOrigKeys.listIterator();

		while (lhsKeyIt.hasNext() && rhsKeyIt.hasNext()) {
			// store the original key
			lhsOrigExpr = (Expression)lhsOrigKeyIt.next();
			rhsOrigExpr = (Expression)rhsOrigKeyIt.next();

			// stop at keys that can't be compared with each other
			if (!lhsOrigExpr.equalsExpression(rhsOrigExpr) &&
				!comparableSortGroups(lhsOrigExpr, rhsOrigExpr))
			{
				// Keys whose original expressions differ and do not share a literal sort-group
				// name cannot be compared. Keys after this point add nothing to the result.
				break;
			}

			lhsExpr = (Expression)lhsKeyIt.next();
			rhsExpr = (Expression)rhsKeyIt.next();

			eic = buildExprIdComparison(lhsExpr, compOp, rhsExpr);
			exprPart = null;

			// and create "AND" with equal expressions where key columns match
			if (eqPrefix != null) {
				// eqPrefix is reused by later keys and by the final result, so each use gets its
				// own unique copy. Example for 500 with keys k1,k2: (l1<r1) OR (l1=r1 AND l2<r2).
				exprPart = tom_make_AndExpr(
						cloneAndMakeUnique(eqPrefix),
						eic);
			} else {
				exprPart = eic;
			}

			// and create "OR" with AndExpr or the expression directly
			if (trueExpr != null) {
				trueExpr = tom_make_OrExpr(
						trueExpr,
						exprPart);
			} else {
				trueExpr = exprPart;
			}

			// Remember we have to add expressions for the equal case
			// extract the key from the key expression
			lhsExpr = extractKeyExpr(lhsExpr);
			rhsExpr = extractKeyExpr(rhsExpr);

			if (eqPrefix == null) {
				eqPrefix = tom_make_ComparisonExpr(cloneAndMakeUnique(lhsExpr), eqValCompOp, cloneAndMakeUnique(rhsExpr));
			} else {
				eqPrefix = tom_make_AndExpr(eqPrefix,
						tom_make_ComparisonExpr(cloneAndMakeUnique(lhsExpr), eqValCompOp, cloneAndMakeUnique(rhsExpr)));
			}
		}

		// whether the fixed ids alone satisfy the comparison
		boolean fixedCompare = false;
		switch (valCompOp) {
			case 200:
				// Equal fixed ids for 200 are guaranteed by the early false return for unequal
				// fixed ids in the same tree.
				assert lhsFixedNodeId == rhsFixedNodeId;
				fixedCompare = true;
				break;

			case 202:
				// lhsFixedId simply less than rhsFixedId
				fixedCompare = (lhsFixedNodeId < rhsFixedNodeId);
				break;

			case 204:
				// lhsFixedId simply greater than rhsFixedId
				fixedCompare = (lhsFixedNodeId > rhsFixedNodeId);
				break;

			default:
				assert false;
				break;
		}

		// now its time to check the fixedId compare
		if (valCompOp == 200) {
			// for equality all keys must be equal
			trueExpr = cloneAndMakeUnique(eqPrefix);
		} else if ((trueExpr != null) && fixedCompare && (eqPrefix != null)) {
			// all keys equal and the fixed ids satisfy the comparison
			trueExpr = tom_make_OrExpr(trueExpr, cloneAndMakeUnique(eqPrefix));
		} else {
			assert trueExpr != null;
		}

		return trueExpr;
	}

	/**
	 * Reduces a key to the value it compares: a distinct-values variable becomes the variable, an
	 * OrderSpec over a sort group becomes the group's second argument, another OrderSpec becomes
	 * its expression, and a VarName stays as is. A null key passes through unchanged.
	 */
	private Expression extractKeyExpr(Expression expr)
	throws XQueryException {
		if (expr instanceof Expression) {
			if (tom_is_fun_sym_SaKeyVal(expr)) {
				Expression term_arg1 = tom_get_slot_SaKeyVal_arg1(expr);
				// The SaKeyVal argument must be a VarName, or the cast throws ClassCastException.
				Expression term_declaration = ((VarName)term_arg1).getVariableDeclaration().getExpression();
				if (term_declaration instanceof Expression) {
					if (tom_is_fun_sym_FnDistinctValues(term_declaration)) {
						tom_get_slot_FnDistinctValues_arg(term_declaration);
						// a variable bound to distinct values is its own key
						return term_arg1;
					}
					return expr;
				}
			}
			// This check must stay before the general OrderSpec check at 285, or sort groups would
			// be returned unwrapped only one level.
			if (tom_is_fun_sym_OrderSpec(expr)) {
				Expression term_expression = tom_get_slot_OrderSpec_expression(expr);
				tom_get_slot_OrderSpec_order(expr);
				tom_get_slot_OrderSpec_emptyOrder(expr);
				tom_get_slot_OrderSpec_collation(expr);
				if (tom_is_fun_sym_SaSortGroup(term_expression)) {
					tom_get_slot_SaSortGroup_arg1(term_expression);
					Expression term_arg2 = tom_get_slot_SaSortGroup_arg2(term_expression);
					return term_arg2;
				}
			}
			if (tom_is_fun_sym_OrderSpec(expr)) {
				Expression term_expression = tom_get_slot_OrderSpec_expression(expr);
				tom_get_slot_OrderSpec_order(expr);
				tom_get_slot_OrderSpec_emptyOrder(expr);
				tom_get_slot_OrderSpec_collation(expr);
				return term_expression;
			}

			// a variable reference is its own key
			if (tom_is_fun_sym_VarName(expr)) {
				tom_get_slot_VarName_name(expr);
				return expr;
			}

			// unexpected key expression
			assert false;
		}

		// fallback
		return expr;
	}

	/**
	 * Builds the comparison for one key position. Descending keys swap lt and gt: 500 with order
	 * 1401 compares with 204. Only OrderSpec keys read the order; other keys use the plain
	 * operator.
	 */
	private Expression buildExprIdComparison(Expression lhsExpr, int compOp, Expression rhsExpr)
	throws XQueryException {
		int valCompOp = 0;
		int descValCompOp = 0;
		int eqValCompOp = 200;
		switch (compOp) {
			case 400:
				valCompOp = 200;
				descValCompOp = 200;
				break;

			case 500:
				valCompOp = 202;
				descValCompOp = 204;
				break;

			case 501:
				valCompOp = 204;
				descValCompOp = 202;
				break;

			default:
				// not a node comparison
				break;
		}
		int currCompOp = valCompOp;

		if (lhsExpr instanceof Expression) {
			if (tom_is_fun_sym_SaKeyVal(lhsExpr)) {
				Expression term_arg1 = tom_get_slot_SaKeyVal_arg1(lhsExpr);
				Expression term_declaration = ((VarName)term_arg1).getVariableDeclaration().getExpression();
				if (term_declaration instanceof Expression) {
					if (tom_is_fun_sym_FnDistinctValues(term_declaration)) {
						tom_get_slot_FnDistinctValues_arg(term_declaration);
						// compare the distinct-values variables themselves
						lhsExpr = term_arg1;

						// Now we check the other Expression
						if (rhsExpr instanceof Expression) {
							if (tom_is_fun_sym_SaKeyVal(rhsExpr)) {
								Expression term_2_arg1 = tom_get_slot_SaKeyVal_arg1(rhsExpr);
								Expression term_2_declaration = ((VarName)term_2_arg1).getVariableDeclaration().getExpression();
								if (term_2_declaration instanceof Expression) {
									if (tom_is_fun_sym_FnDistinctValues(term_2_declaration)) {
										tom_get_slot_FnDistinctValues_arg(term_2_declaration);
										// We save the VarName expression
										rhsExpr = term_2_arg1;

										return tom_make_ComparisonExpr(cloneAndMakeUnique(lhsExpr), currCompOp, cloneAndMakeUnique(rhsExpr));
									}
									assert false;
								}
							}
							assert false;
						}
					}
				}
				// An SaKeyVal that is not bound to distinct values is compared as the SaKeyVal
				// expression itself.
				return tom_make_ComparisonExpr(cloneAndMakeUnique(lhsExpr), currCompOp, cloneAndMakeUnique(rhsExpr));
			}
			if (tom_is_fun_sym_OrderSpec(lhsExpr)) {
				Expression term_expression = tom_get_slot_OrderSpec_expression(lhsExpr);
				int term_order = tom_get_slot_OrderSpec_order(lhsExpr);
				tom_get_slot_OrderSpec_emptyOrder(lhsExpr);
				tom_get_slot_OrderSpec_collation(lhsExpr);
				lhsExpr = term_expression;
				// descending order (1401) reverses the comparison
				currCompOp = (term_order == 1401)?
						descValCompOp : valCompOp;

				if (rhsExpr instanceof Expression) {
					if (tom_is_fun_sym_OrderSpec(rhsExpr)) {
						Expression term_2_expression = tom_get_slot_OrderSpec_expression(rhsExpr);
						int term_2_order = tom_get_slot_OrderSpec_order(rhsExpr);
						tom_get_slot_OrderSpec_emptyOrder(rhsExpr);
						tom_get_slot_OrderSpec_collation(rhsExpr);
						// Both sides must sort in the same direction, because one operator is
						// applied to both sides.
						assert term_order == term_2_order;
						rhsExpr = term_2_expression;
						// for sort groups on both sides compare the sort group values
						if (lhsExpr instanceof Expression) {
						if (rhsExpr instanceof Expression) {
						if (tom_is_fun_sym_SaSortGroup(lhsExpr)) {
							tom_get_slot_SaSortGroup_arg1(lhsExpr);
							Expression term_arg2 = tom_get_slot_SaSortGroup_arg2(lhsExpr);
							if (tom_is_fun_sym_SaSortGroup(rhsExpr)) {
								tom_get_slot_SaSortGroup_arg1(rhsExpr);
								Expression term_2_arg2 = tom_get_slot_SaSortGroup_arg2(rhsExpr);
								lhsExpr = term_arg2;
								rhsExpr = term_2_arg2;
							}
						}
						}
						}
						return tom_make_ComparisonExpr(cloneAndMakeUnique(lhsExpr), currCompOp, cloneAndMakeUnique(rhsExpr));
					}
					assert false;
				}
			}
			else if (tom_is_fun_sym_VarName(lhsExpr)) {
				tom_get_slot_VarName_name(lhsExpr);
				if (rhsExpr instanceof Expression) {
					if (tom_is_fun_sym_VarName(rhsExpr)) {
						tom_get_slot_VarName_name(rhsExpr);
						// simply generate a predicate out of both
						return tom_make_ComparisonExpr(cloneAndMakeUnique(lhsExpr), currCompOp, cloneAndMakeUnique(rhsExpr));
					}
					assert false;
				}
			}
			// unexpected key expression
			assert false;
		}

		// fallback
		return tom_make_ComparisonExpr(cloneAndMakeUnique(lhsExpr), currCompOp, cloneAndMakeUnique(rhsExpr));
	}

	/**
	 * True only when both keys are OrderSpecs over SaSortGroups whose first arguments are literal
	 * strings with equal text. Every other shape gives false.
	 */
	private boolean comparableSortGroups(Expression lhsOrigExpr, Expression rhsOrigExpr) {
		if (lhsOrigExpr instanceof Expression) {
		if (rhsOrigExpr instanceof Expression) {
			// we only can compare sort group values when they are of type OrderSpec
			if (tom_is_fun_sym_OrderSpec(lhsOrigExpr)) {
				Expression term_exp = tom_get_slot_OrderSpec_expression(lhsOrigExpr);
				tom_get_slot_OrderSpec_order(lhsOrigExpr);
				tom_get_slot_OrderSpec_emptyOrder(lhsOrigExpr);
				tom_get_slot_OrderSpec_collation(lhsOrigExpr);
				// we only can compare sort group values when they are of type
				// SaSortGroup with a literal group name
				if (tom_is_fun_sym_SaSortGroup(term_exp)) {
					Expression term_exp_arg1 = tom_get_slot_SaSortGroup_arg1(term_exp);
					tom_get_slot_SaSortGroup_arg2(term_exp);
					if (tom_is_fun_sym_LiteralString(term_exp_arg1)) {
						String term_exp_arg1TXT = tom_get_slot_LiteralString_value(term_exp_arg1);
					if (tom_is_fun_sym_OrderSpec(rhsOrigExpr)) {
					Expression term_2_exp = tom_get_slot_OrderSpec_expression(rhsOrigExpr);
					tom_get_slot_OrderSpec_order(rhsOrigExpr);
					tom_get_slot_OrderSpec_emptyOrder(rhsOrigExpr);
					tom_get_slot_OrderSpec_collation(rhsOrigExpr);
					if (tom_is_fun_sym_SaSortGroup(term_2_exp)) {
						Expression term_2_exp_arg1 = tom_get_slot_SaSortGroup_arg1(term_2_exp);
						tom_get_slot_SaSortGroup_arg2(term_2_exp);
						if (tom_is_fun_sym_LiteralString(term_2_exp_arg1)) {
							String term_2_exp_arg1TXT = tom_get_slot_LiteralString_value(term_2_exp_arg1);
							return term_exp_arg1TXT.equals(term_2_exp_arg1TXT);
						}
					}
					}
					}
				}
			}
		}
		}

		// fallback
		return false;
	}
}
