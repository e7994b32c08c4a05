/*
 * Models a boundary-space declaration whose policy is one of two int codes, checked by assertion
 * in setPolicy and turned into "preserve" or "strip" by getPolicyAsString.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * A 'BoundarySpaceDecl' expression.
 */
public class BoundarySpaceDecl extends Expression {

	public static final int PRESERVE = 2000;

	public static final int STRIP = 2001;

	private int policy;

	/**
	 * The argument is the policy code, PRESERVE or STRIP.
	 */
	public BoundarySpaceDecl(int type) {
		setPolicy(type);
	}

	public int getPolicy() {
		return policy;
	}

	public String getPolicyAsString() {
		switch (getPolicy()) {
		case PRESERVE: return "preserve";
		case STRIP: return "strip";
		}
		// Only reached for a code that setPolicy's assertion would have rejected.
		assert false;
		return "UnknownPolicy";
	}

	public void setPolicy(int policy) {
		assert policy == PRESERVE || policy == STRIP;
		this.policy = policy;
	}

	public void accept(ExpressionVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	public int getExpressionKind() {
		return 73;
	}

	public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
		Expression clone = new BoundarySpaceDecl(policy);
		cloneCommonExpressionProperties(cloneContext, this, clone);
		return clone;
	}
}
