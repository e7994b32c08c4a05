package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * Tests the operand held by UnaryExpression against a required sequence type.
 */
public class InstanceofExpr
extends UnaryExpression {
	private SequenceType sequenceType;
	
	public InstanceofExpr(Expression expression, SequenceType sequenceType) {
		super(expression);
		setSequenceType(sequenceType);
	}
	
	/**
	 * Get the sequence type instance operand.
	 * @return The type to match, never null.
	 */
	public SequenceType getSequenceType() {
		return sequenceType;
	}
	
	/**
	 * Set the sequence type instance operand.
	 * @param sequenceType The new operand, may not be null.
	 */
	public void setSequenceType(SequenceType sequenceType) {
		assert (sequenceType != null);
		expressionPropertyChanged(this.sequenceType, sequenceType);
		this.sequenceType = sequenceType;
	}
	
	public void accept(ExpressionVisitor visitor)
	throws XQueryException {
		visitor.visit(this);
	}

	public int getExpressionKind()
	{
		return 36;
	}
	
	public Expression _cloneExpression(CloneContext cloneContext)
	throws XQueryException {
		Expression e = getExpression()._cloneExpression(cloneContext);
		// The sequence type is cloned as an expression and cast back. The constructor then
		// re-asserts it is non-null and reports it as a child.
		SequenceType st = (SequenceType) sequenceType._cloneExpression(cloneContext);
		Expression clone = new InstanceofExpr(e, st);
		cloneCommonExpressionProperties(cloneContext, this, clone);
		return clone;
	}
}
