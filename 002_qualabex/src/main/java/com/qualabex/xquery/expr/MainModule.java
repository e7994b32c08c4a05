/*
 * Holds a main module's parse-tree node: an optional version declaration and prolog from Module,
 * plus a required query body. Cloning follows the same order as for library modules: optional
 * pre-visit of the original, deep copies of each child (null ones stay null), copying of common
 * properties, then optional post-visit of the clone.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

public class MainModule
extends Module {
	private Expression queryBody;
	
	public MainModule(VersionDecl versionDecl, Prolog prolog, Expression queryBody) {
		setVersionDecl(versionDecl);
		setProlog(prolog);
		setQueryBody(queryBody);
	}

	/**
	 * Get the query body.
	 * @return The query body, never null.
	 */
	public Expression getQueryBody() {
		return queryBody;
	}

	/**
	 * Set the query body.
	 * @param queryBody The new query body, may not be null.
	 */
	public void setQueryBody(Expression queryBody) {
		assert (queryBody != null);
		expressionPropertyChanged(this.queryBody, queryBody);
		this.queryBody = queryBody;
	}

	public void accept(ExpressionVisitor visitor)
	throws XQueryException {
		visitor.visit(this);
	}

	public int getExpressionKind() {
		return 39;
	}

	public Expression _cloneExpression(CloneContext cloneContext)
	throws XQueryException {
		// The pre-visitor sees the untouched original before the prolog and body are cloned; the
		// post-visitor sees the clone only after cloneCommonExpressionProperties has run.
		if (cloneContext.uniqueVariableNameContext != null) {
			cloneContext.uniqueVariableNameContext.preVisitor.visit(this);
		}
		VersionDecl vd = (versionDecl != null) ? (VersionDecl) versionDecl._cloneExpression(cloneContext) : null;
		Prolog p = (prolog == null) ? null : (Prolog) prolog._cloneExpression(cloneContext);
		// The query body is cloned without a null check since its setter asserts it is never null.
		Expression qb = queryBody._cloneExpression(cloneContext);
		MainModule clone =
			new MainModule(vd, p, qb);
		cloneCommonExpressionProperties(cloneContext, this, clone);
		if (cloneContext.uniqueVariableNameContext != null) {
			cloneContext.uniqueVariableNameContext.postVisitor.visit(clone);
		}
		return clone;
	}
}
