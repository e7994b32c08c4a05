package com.qualabex.xquery.expr;

/**
 * <p>The location of an expression: line number, column number
 * and location URI.</p>
 * 
 *
 */
public class ExpressionLocation {

	/**
	 * Line number of the expression.
	 * 
	 * @see Expression#getLineNumber()
	 */
	public final int lineNumber;
	
	/**
	 * Column number of the expression.
	 * 
	 * @see Expression#getColumnNumber()
	 */
	public final int columnNumber;

	/**
	 * Location URI of the expression.
	 */
	public final String locationUri;

	/**
	 * Constructor
	 * 
	 * @param lineNumber 
	 * @param columnNumber 
	 * @param locationUri 
	 */
	public ExpressionLocation(int lineNumber, int columnNumber, String locationUri) {
		this.lineNumber = lineNumber;
		this.columnNumber = columnNumber;
		this.locationUri = locationUri; 
	}

	/**
	 * Constructor
	 * 
	 * @param expression The expression
	 * @param locationUri
	 */
	public ExpressionLocation(Expression expression, String locationUri) {
		// The numbers are read once here, so later changes to the expression's position are not
		// reflected.
		this.lineNumber = expression.getLineNumber();
		this.columnNumber = expression.getColumnNumber();
		this.locationUri = locationUri; 
	}

	/**
	 * Return a String representation of this location.
	 * 
	 * @return A String representation of this location.
	 */
	public String toString() {
		// Unknown positions print as -1 and a missing URI as "null", for example "line -1, column
		// -1 in null".
		return "line " +lineNumber+ ", column " +columnNumber+ " in " + locationUri;
	}
}
