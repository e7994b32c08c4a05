package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.util.XQueryException;

/**
 * Update operator.
 * <p>
 * Subclass of {@link XLeafOperator}. Its expression is an update expression.
 * </p>
 */
public class XUpdate extends XLeafOperator {
	/**
	 * Sets the expression and targetVariable.
	 * <p>
	 * The constructor is package protected.
	 * </p>
	 * 
	 * @throws XQueryException
	 */
	XUpdate(Expression sourceExpression, String targetVariable)
		throws XQueryException {
		// The super call must come first in a Java constructor, so the checks can only follow it.
		super(sourceExpression, targetVariable);
		assert sourceExpression != null;
		// Only expressions of these four update kinds are accepted. Any other kind fails when
		// assertions are enabled.
		assert (sourceExpression.getExpressionKind() == Expression.INSERT_EXPR) ||
			   (sourceExpression.getExpressionKind() == Expression.DELETE_EXPR) ||
			(sourceExpression.getExpressionKind() == Expression.REPLACE_EXPR) ||
			(sourceExpression.getExpressionKind() == Expression.RENAME_EXPR);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.qualabex.xquery.mediator.algebra.XOperator#accept(com.qualabex.xquery
	 * .mediator.algebra.AlgebraVisitor)
	 */
	public void accept(AlgebraVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.qualabex.xquery.mediator.algebra.XOperator#getOperatorKind&#40;&#41;
	 */
	public int getOperatorKind() {
		return XOperator.XUPDATE;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.qualabex.xquery.mediator.algebra.XLeafOperator#getOperatorName()
	 */
	protected String getOperatorName() {
		return "XUpdate";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.qualabex.xquery.mediator.algebra.XOperator#cloneOperator&#40;&#41;
	 */
	public XOperator cloneOperator() throws XQueryException {
		String targetVariable = getTargetVariable();
		// The expression is cloned so the copy does not share it with this operator, while the
		// target variable name is shared as is.
		Expression expression = getExpression().cloneExpression();
		XUpdate xupdate = new XUpdate(expression, targetVariable);
		cloneCommonProperaties(xupdate);
		return xupdate;
	}
}
