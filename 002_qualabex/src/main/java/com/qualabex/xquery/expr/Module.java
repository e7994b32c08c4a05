package com.qualabex.xquery.expr;

public abstract class Module
extends Expression {
	/** See {@link #getVersionDecl() getVersionDecl}. */
	protected VersionDecl versionDecl;

	/** See {@link #getProlog() getProlog}. */
	protected Prolog prolog;
	
	/** See {@link #getAllPragmas() getAllPragmas}. */
	protected ExpressionList allPragmas;
	
	/**
	 * Create an instance of this class without a version declaration.
	 */
	protected Module() {
		this(null);
	}

	/**
	 * Create an instance of this class.
	 * @param versionDecl The optional version declaration, may be null.
	 */
	protected Module(VersionDecl versionDecl) {
		setVersionDecl(versionDecl);
	}

	/**
	 * Get the version declaration, if any.
	 * @return The version declaration, or null if no such
	 * declaration was valid for this module.
	 */
	public VersionDecl getVersionDecl() {
		return versionDecl;
	}

	/**
	 * Does this module declare an explicit XQuery version?
	 * @return True if the module has a version declaration.
	 */
	public boolean hasVersionDecl() {
		return versionDecl != null;
	}

	/**
	 * Set the version declaration.
	 * @param versionDecl The new version declaration, may be null.
	 */
	public void setVersionDecl(VersionDecl versionDecl) {
		// Null is allowed and is still passed to the change notification.
		expressionPropertyChanged(this.versionDecl, versionDecl);
		this.versionDecl = versionDecl;
	}

	/**
	 * Get the prolog.
	 * @return The prolog, or null.
	 */
	public Prolog getProlog() {
		return prolog;
	}

	/**
	 * Does this module have a prolog?
	 * @return True if it does.
	 */
	public boolean hasProlog() {
		return prolog != null;
	}

	/**
	 * Set the prolog.
	 * @param prolog The new prolog, may be null.
	 */
	public void setProlog(Prolog prolog) {
		expressionPropertyChanged(this.prolog, prolog);
		this.prolog = prolog;
	}
	
	/**
	 * Get the list of all pragmas collected at the top of this
	 * module.
	 * @return The list of pragmas, or null which means 'not yet
	 * collected'.
	 */
	public ExpressionList getAllPragmas() {
		return allPragmas;
	}
	
	/**
	 * Does this module have any top-level pragmas?
	 * @return True if it does.
	 */
	public boolean hasAllPragmas() {
		// Null means not yet collected, so this reports whether collection happened. An empty
		// collected list still gives true.
		return allPragmas != null;
	}

	/**
	 * Set the list of top-level pragmas.
	 * @param pragmas The pragmas list, may be null.
	 */
	public void setPragmas(ExpressionList pragmas) {
		// Stored directly, without an expressionPropertyChanged call.
		this.allPragmas = pragmas;
	}
}
