/*
 * Holds a library module's parse-tree node: an optional version declaration and prolog kept by
 * Module, plus a module declaration that this class requires. Cloning copies each child deeply
 * and, when the clone context carries a unique-variable-name context, runs its pre-visitor on the
 * original before copying and its post-visitor on the finished clone.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

public class LibraryModule
extends Module {
	protected ModuleDecl moduleDecl;

	public LibraryModule(VersionDecl versionDecl, ModuleDecl moduleDecl, Prolog prolog) {
		setVersionDecl(versionDecl);
		setModuleDecl(moduleDecl);
		setProlog(prolog);
	}
	
	/**
	 * Get the module declaration.
	 * @return The declaration, never null.
	 */

	public ModuleDecl getModuleDecl() {
		return moduleDecl;
	}

	/**
	 * Set the module declaration.
	 * @param moduleDecl The new module declaration, may not be null.
	 */
	public void setModuleDecl(ModuleDecl moduleDecl) {
		assert (moduleDecl != null);
		// The old and new children are reported before the field is overwritten, so the previous
		// value is still reachable during that call.
		expressionPropertyChanged(this.moduleDecl, moduleDecl);
		this.moduleDecl = moduleDecl;
	}

	public void accept(ExpressionVisitor visitor)
	throws XQueryException {
		visitor.visit(this);
	}

	public int getExpressionKind() {
		return 38;
	}

	public Expression _cloneExpression(CloneContext cloneContext)
	throws XQueryException {
		// The pre-visit must come before any child is cloned and the post-visit after the common
		// properties are copied; moving either changes what those visitors see.
		if (cloneContext.uniqueVariableNameContext != null) {
			cloneContext.uniqueVariableNameContext.preVisitor.visit(this);
		}
		// Version declaration and prolog may be null and are cloned only when present; the module
		// declaration needs no check because its setter asserts non-null.
		VersionDecl vd = (versionDecl != null) ? (VersionDecl) versionDecl._cloneExpression(cloneContext) : null;
		ModuleDecl md = (ModuleDecl) moduleDecl._cloneExpression(cloneContext);
		Prolog p = (prolog == null) ? null : (Prolog) prolog._cloneExpression(cloneContext);
		LibraryModule clone =
			new LibraryModule(vd, md, p);
		cloneCommonExpressionProperties(cloneContext, this, clone);
		if (cloneContext.uniqueVariableNameContext != null) {
			cloneContext.uniqueVariableNameContext.postVisitor.visit(clone);
		}
		return clone;
	}
}
