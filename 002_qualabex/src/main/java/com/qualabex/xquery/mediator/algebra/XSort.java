/*
 * Represents an order-by sort as a unary algebra operator over one child operator, holding the
 * clause and a cached set of the variable names it uses. The constructor and setExpression both
 * refill that cache, and the variable calculations rely on it. Declared variables and cardinality
 * are taken straight from the child. External variables are the child's external variables plus
 * the clause's variables, minus whatever the child declares.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Set;

public class XSort extends XUnaryOperator {

	private OrderByClause expression;

	/**
	 * Must match the current clause, so it is recomputed whenever the clause is assigned.
	 */
	private Set expressionVariables;

	XSort(OrderByClause expression, XOperator child) throws XQueryException {

		super(child);

		assert expression != null;
		this.expression = expression;

		expressionVariables = ExprGetAllVariableNames.getVariableNames(expression);
	}

	public OrderByClause getExpression() {

		return expression;
	}

	public void setExpression(OrderByClause expression) throws XQueryException {

		assert expression != null;

		this.expression = expression;
		// Only the cache is refreshed here; allExternalVariables keeps its earlier value until
		// calculateVariables runs again.
		expressionVariables = ExprGetAllVariableNames.getVariableNames(expression);
	}

	/**
	 * Returns the set of variable names that appear in the
	 * expression tree (all the leaf nodes).
	 */
	public Set getExpressionVariables() {

		return expressionVariables;
	}

	@Override
	void calculateVariables() throws XQueryException {

		calculateAllDeclaredVariables();
		calculateAllExternalVariables();
	}

	@Override
	public void calculateVariables(RecalculateVariablesFlags recalculateVariablesFlags) throws XQueryException {

		assert recalculateVariablesFlags != null;
		assert recalculateVariablesFlags.isSet();

		if (recalculateVariablesFlags.isAllDeclaredVariablesFlagSet()) {
			calculateAllDeclaredVariables();
		}
		if (recalculateVariablesFlags.isAllExternalVariablesFlagSet()) {
			calculateAllExternalVariables();
		}
	}

	private void calculateAllDeclaredVariables() throws XQueryException {

		assert getChild().getAllDeclaredVariables() != null;
		// Sorting binds no names, so this holds the same set reference as the child, not a copy.
		allDeclaredVariables = getChild().getAllDeclaredVariables();
	}

	private void calculateAllExternalVariables() throws XQueryException {

		assert getChild().getAllDeclaredVariables() != null;
		assert getChild().getAllExternalVariables() != null;

		allExternalVariables = new VarSet();
		allExternalVariables.addAll(getChild().getAllExternalVariables());
		allExternalVariables.addAll(expressionVariables);

		// Removal comes after both additions so that clause variables bound by the child are
		// dropped too. For example, child external {a}, clause variables {x, a}, child declared
		// {x} gives {a}.
		allExternalVariables.removeAll(getChild().getAllDeclaredVariables());
	}

	@Override
	void calculateQuantifiers(Algebra algebra) throws XQueryException {

		// Sorting only reorders items, so the cardinality and void state are the child's.
		quantifier = getChild().getQuantifier();
		assert Quantifier.debugCheck(quantifier);

		isVoid = getChild().isVoid;
		assert isVoid && (quantifier == Quantifier.ZERO_OR_ONE) || !isVoid;
	}

	@Override
	public void accept(AlgebraVisitor visitor) throws XQueryException {

		visitor.visit(this);
	}

	@Override
	public int getOperatorKind() {

		return XOperator.XSORT;
	}

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();

		sb.append("XSort (");
		sb.append(expression.toString());
		sb.append(')');

		return sb.toString();
	}

	@Override
	public XOperator cloneOperator() throws XQueryException {

		XOperator child = getChild().cloneOperator();
		OrderByClause expression = (OrderByClause) this.expression.cloneExpression();

		XSort newXSort = new XSort(expression, child);

		// Replaces the set the constructor built from the cloned clause with a separate copy of
		// this operator's set.
		newXSort.expressionVariables = new HashSet(expressionVariables.size());
		newXSort.expressionVariables.addAll(expressionVariables);

		cloneCommonProperaties(newXSort);

		return newXSort;
	}

}
