package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.util.XQueryException;

/**
 * Operator for the some function.
 *
 */
public class XSome extends XQuantify {
	/**
	 * Creates a XSome operator.
	 * 
	 * @param targetVariable target variable
	 * @param expression     expression
	 */
	XSome(String targetVariable, Expression expression) 
		throws XQueryException {
		
	    // XQuantify keeps the target variable and the expression; XSome adds only its visitor
	    // dispatch, kind and string form.
	    super(targetVariable, expression);
	}

	/**
	 * Visitor pattern to visit this object.
	 * 
	 * @param visitor Client that implements a visit method.
	 */
	@Override
	public void accept(AlgebraVisitor visitor) 
		throws XQueryException {
	    visitor.visit(this);
	}

	/**
	 * Returns the kind of this operator.
	 * 
	 * @return kind of this operator
	 */
	@Override
	public int getOperatorKind() {
		return XOperator.XSOME;
	}
	
	/**
	 * @see com.qualabex.xquery.mediator.algebra.XOperator#toString()
	 */
	@Override
	public String toString() {
		return "XSome (" + getExpression().toString() + ")";
	}

	/**
	 * Clones this operator.
	 * 
	 * @return The clone of the operator.
	 * @postcondition RET != null
	 */
	@Override
	public XOperator cloneOperator() 
		throws XQueryException {
		String targetVariable = getTargetVariable();
		// The expression is cloned so that the copy and the original do not share an expression
		// tree. The target name is an immutable String and is shared.
		Expression expression = getExpression().cloneExpression();
		
		XSome xsome = new XSome(targetVariable, expression);

		// clone the common properties of all XQuantify operators
		cloneCommonProperties(xsome);
		cloneCommonProperaties(xsome);
		return xsome;
	}
}
