package com.qualabex.xquery.expr;

/**
 * An abstract base-class for the {@link SchemaImport} and {@link ModuleImport} classes.
 */
abstract class Import
extends Expression {
	/** See {@link #getPrefix() getPrefix}. */
	private String prefix;

	/** See {@link #getTargetNamespace() getTargetNamespace}. */
	private Literal targetNamespace;
	
	/** See {@link #getLocations() getLocations}. */
	private ExpressionList locations;

	/**
	 * Create an instance without any locations or an explicit
	 * defining namespace prefix.
	 * @param targetNamespace The Literal with the target
	 * namespace value.
	 */
	public Import(Literal targetNamespace) {
		// Passes a null prefix and null locations, so hasPrefix() and hasLocations() both return
		// false for such an instance.
		this(null, targetNamespace, null);
	}
	
	/**
	 * Create an instance.
	 * @param prefix The namespace prefix, may be null but not zero-length.
	 * @param targetNamespace The Literal with the target namespace value.
	 * @param locations An expression list holding the location expressions,
	 * may be null.
	 */
	public Import(String prefix, Literal targetNamespace, ExpressionList locations) {
		setPrefix(prefix);
		setTargetNamespace(targetNamespace);
		setLocations(locations);
	}

	/**
	 * Get the namespace prefix.
	 * @return The namespace prefix, may be null but not zero-length.
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * Does this instance have a defining namespace prefix?
	 * @return True if it does.
	 */
	public boolean hasPrefix() {
		// Only null means no prefix. An empty string would still count as a prefix here.
		return prefix != null;
	}

	/**
	 * Set the namespace prefix.
	 * @param prefix The new namespace prefix, may be null but not zero-length.
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	/**
	 * Get the target namespace literal used in the import.
	 * @return The Literal with the target namespace string.
	 */
	public Literal getTargetNamespace() {
		return targetNamespace;
	}
	
	/**
	 * Set the target namespace literal used in the import.
	 * @param targetNamespaceLiteral The Literal with the target namespace string.
	 */
	public void setTargetNamespace(Literal targetNamespaceLiteral) {
		// The target namespace must be a string Literal. A numeric literal fails this assertion
		// when assertions are enabled.
		assert (targetNamespaceLiteral != null && targetNamespaceLiteral.isString());
		expressionPropertyChanged(this.targetNamespace, targetNamespaceLiteral);
		this.targetNamespace = targetNamespaceLiteral;
	}
	
	/**
	 * Get the list of locations from where the imported declarations come.
	 * @return An expression list with the locations, may be null.
	 */
	public ExpressionList getLocations() {
		return locations;
	}
	
	/**
	 * Does this instance have any import location specifications?
	 * @return True if it has.
	 */
	public boolean hasLocations() {
		// An empty list counts the same as null, so callers cannot tell an empty location list
		// from none.
		return locations != null && locations.size() > 0;
	}
	
	/**
	 * Set the list of locations from where the imported
	 * declarations come.
	 * @param locations The new locations, may be null.
	 */
	public void setLocations(ExpressionList locations) {
		// Uses the list form of the change notification; null is passed through when locations are
		// cleared.
		expressionListPropertyChanged(this.locations, locations);
		this.locations = locations;
	}
}
