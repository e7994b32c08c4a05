/*
 * Represents a module import whose prefix, target namespace and locations live in Import; this
 * class adds visitor dispatch, its kind number and deep cloning.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

public class ModuleImport
extends Import {
	public ModuleImport(Literal targetNamespace) {
		super(targetNamespace);
	}
	
	public ModuleImport(String prefix, Literal targetNamespace, ExpressionList locations) {
		super(prefix, targetNamespace, locations);
	}

	public void accept(ExpressionVisitor visitor)
	throws XQueryException {
		visitor.visit(this);
	}
	
	public int getExpressionKind() {
		return 41;
	}
	
	public Expression _cloneExpression(CloneContext cloneContext)
	throws XQueryException {
		Literal tn = (Literal) getTargetNamespace()._cloneExpression(cloneContext);
		// A null list and an empty list both give a null list in the clone, because hasLocations
		// is false for either.
		ExpressionList l = hasLocations() ? getLocations().cloneExpressionList(cloneContext) : null;
		Expression clone = new ModuleImport(getPrefix(), tn, l);
		cloneCommonExpressionProperties(cloneContext, this, clone);
		return clone;
	}
}
