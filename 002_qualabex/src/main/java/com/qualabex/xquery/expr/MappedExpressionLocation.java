package com.qualabex.xquery.expr;

import com.qualabex.xquery.XQXMLMessage;

/**
 * A source location tagged with the role an expression plays there. The role drives a
 * message-based description.
 */
public class MappedExpressionLocation
extends ExpressionLocation {
	
	/** A role constant, see {@link #getRoleDescription() getRoleDescription}. */
	public static final int EXPRESSION = 0;

	/** A role constant, see {@link #getRoleDescription() getRoleDescription}. */
	public static final int FUNCTION = 1;

	/** A role constant, see {@link #getRoleDescription() getRoleDescription}. */
	public static final int VARIABLE = 2;

	/**
	 * A default no-location expression in case the actual
	 * information can't be found.
	 */
	public static final MappedExpressionLocation NoLocation =
		new MappedExpressionLocation(-1, -1, null, EXPRESSION, null, -1);

	/**
	 * The role that the described expressions plays at the
	 * specified location. Must be one of {@link #EXPRESSION},
	 * {@link #FUNCTION} and {@link #VARIABLE}.
	 */
	public final int role;

	/**
	 * The name used in the role description; for a {@link #FUNCTION}
	 * or {@link #VARIABLE} this is the function's or variable's name.
	 */
	public final String name;
	
	/**
	 * For a {@link #FUNCTION}, this is the function's
	 * argument position. Ignored for other roles.
	 */
	public final int position;

	/**
	 * Create an instance of this class.
	 * @param lineNumber The line number, or -1 if unknown.
	 * @param columnNumber The column number, or -1 if unknown.
	 * @param locationUri The location's URI, or null.
	 * @param role The expression location's intended role (see
	 * the {@link #role role} member).
	 * @param name For a {@link #FUNCTION} role, the function's name.
	 * For a {@link #VARIABLE} role, the variable's name. For an
	 * {@link #EXPRESSION} role, the name used in its description.
	 * @param position For a {@link #FUNCTION} role, the argument
	 * position. For any other role, the information is ignored.
	 */
	public MappedExpressionLocation(
		int lineNumber,
		int columnNumber,
		String locationUri,
		int role,
		String name,
		int position)
	{
		super(lineNumber, columnNumber, locationUri);
		// The role must be one of the three constants. Name and position are stored without
		// checks.
		assert (role == EXPRESSION || role == FUNCTION || role == VARIABLE);
		this.role = role;
		this.name = name;
		this.position = position;
	}

	public MappedExpressionLocation(
		Expression expression,
		String locationUri,
		int role,
		String name,
		int position)
	{
		// Line and column are read from the expression, so it must not be null.
		this(expression.getLineNumber(), expression.getColumnNumber(), locationUri, role, name, position);
	}

	/**
	 * Get a text description of the role this expression
	 * location plays for the described expression.
	 * @return The expression's role description.
	 */
	public String getRoleDescription() {
		switch (role) {
			case EXPRESSION:
				// The name may be null, as in NoLocation, and is passed through as the message
				// argument.
				return XQXMLMessage.Messages.getMessageWithoutPrefix("U0009", new String[] { name });
			case FUNCTION:
				// Position 0 selects the message taking only the name. Any other position is
				// passed as the first argument, before the name.
				if (position == 0) {
					return XQXMLMessage.Messages.getMessageWithoutPrefix("U0010", new String[] { name });
				} else {
					return XQXMLMessage.Messages.getMessageWithoutPrefix("U0011", new String[] { Integer.toString(position), name });
				}
			case VARIABLE:
				return XQXMLMessage.Messages.getMessageWithoutPrefix("U0012", new String[] { name });
			default:
				assert (false);
				return "";
		}
	}

	public String toString() {
		// Appends the role description after the base location text, joined by " for ".
		return super.toString()+" for "+getRoleDescription();
	}
}
