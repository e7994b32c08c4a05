/*
 * Models an atomic type named by a required QName. The setter asserts a non-null name and passes
 * the old and new values to expressionPropertyChanged before storing, and cloning copies the name
 * through cloneQName with the same clone context.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * An 'AtomicType' expression.
 */
public class AtomicType extends Expression {

	private QName name;

	public AtomicType(QName name) {
		setName(name);
	}

	public QName getName() {
		return name;
	}

	public void setName(QName name) {
		assert name != null;
		expressionPropertyChanged(this.name, name);
		this.name = name;
	}

	public void accept(ExpressionVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	public int getExpressionKind() {
		return 3;
	}

	public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
		Expression clone = new AtomicType(name.cloneQName(cloneContext));
		cloneCommonExpressionProperties(cloneContext, this, clone);
		return clone;
	}
}
