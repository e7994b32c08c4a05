/*
 * Models a binary plus or minus node whose two operands are held by LeftRightHandSideExpression.
 * The operator is stored as one of two int codes, checked by an assertion in setOperator, and it
 * feeds the text form, the description key and the clone.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * An 'AdditiveExpr' expression.
 */
public class AdditiveExpr extends LeftRightHandSideExpression {

	public static final int PLUS = 600;

	public static final int MINUS = 601;

	private int operator;

	public AdditiveExpr(Expression leftHandSide, int operator, Expression rightHandSide) {
		super(leftHandSide, rightHandSide);
		setOperator(operator);
	}

	public int getOperator() {
		return operator;
	}

	public String getOperatorAsString() {
		switch (getOperator()) {
		case PLUS: return "+";
		case MINUS: return "-";
		}
		// Reached only for a code other than PLUS or MINUS, which setOperator's assertion rejects
		// when assertions are enabled.
		assert false;
		return "UnknownOperator";
	}

	public void setOperator(int operator) {
		assert operator == PLUS || operator == MINUS;
		this.operator = operator;
	}

	public void accept(ExpressionVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	protected String getExpressionDescriptionKey() {
		String key = super.getExpressionDescriptionKey();
		// The code is taken as an offset from PLUS, so PLUS appends "_0" and MINUS appends "_1" to
		// the inherited key.
		key += '_' + Integer.toString(operator - PLUS);
		return key;
	}

	public int getExpressionKind() {
		return 0;
	}

	public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
		Expression clone = new AdditiveExpr(getLeftHandSide()._cloneExpression(cloneContext), operator, getRightHandSide()._cloneExpression(cloneContext));
		cloneCommonExpressionProperties(cloneContext, this, clone);
		return clone;
	}
}
