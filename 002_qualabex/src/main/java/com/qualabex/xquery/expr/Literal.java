package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.FastStringBuffer;
import com.qualabex.xquery.util.XQueryException;

/**
 * A generic literal of a specific type. It is a {@link RequiredCharacters}
 * class containing the literal's value, with the type information
 * specified using the constants {@link #DECIMAL DECIMAL}, {@link #DOUBLE
 * DOUBLE}, {@link #INTEGER INTEGER} and {@link #STRING STRING}.
 */
public class Literal
extends RequiredCharacters {

	/**
	 * The type codes are consecutive, so type - DECIMAL gives 0 to 3 for the description key
	 * suffix.
	 */
	public static final int DECIMAL = 1700;
	public static final int DOUBLE = 1701;
	public static final int INTEGER = 1702;
	public static final int STRING = 1703;

	private int type;
	private String unparsedCharacters;

	/**
	 * Returns true if the expression is a string literal,
	 * false otherwise.
	 * @param expression The expression to test.
	 * @return True if the expression is a string literal.
	 */
	public static boolean isStringLiteral(Expression expression) {
		// The kind check runs before the cast, so a non-literal expression returns false instead
		// of throwing ClassCastException. 79 is the value Literal.getExpressionKind returns.
		return (expression.getExpressionKind() == Expression.LITERAL
			&& ((Literal) expression).type == STRING);
	}

	/**
	 * Create an instance of this class.
	 * @param type The type, one of {@link #DECIMAL DECIMAL}, {@link #DOUBLE
	 * DOUBLE}, {@link #INTEGER INTEGER} and {@link #STRING STRING}.
	 * @param characters The value of this literal.
	 */
	public Literal(int type, String characters) {
		// Unparsed characters default to null, so toString re-escapes the value with
		// printStringLiteral.
		this(type, characters, null);
	}

	/**
	 * Create an instance of this class with the unparsed characters given
	 * for a string literal.
	 * @param type The type, one of {@link #DECIMAL DECIMAL}, {@link #DOUBLE
	 * DOUBLE}, {@link #INTEGER INTEGER} and {@link #STRING STRING}.
	 * @param characters The value of this literal.
	 * @param unparsedCharacters If this is a string literal, the unparsed characters.
	 */
	public Literal(int type, String characters, String unparsedCharacters) {
		// The value characters are stored by the superclass before the type is asserted.
		super(characters);
		setType(type);
		setUnparsedCharacters(unparsedCharacters);
	}

	/**
	 * Get the type of this literal.
	 * @return The type, one of {@link #DECIMAL DECIMAL}, {@link #DOUBLE DOUBLE},
	 * {@link #INTEGER INTEGER} and {@link #STRING STRING}.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Get the type of this literal as a string, such as 'DoubleLiteral'
	 * or 'IntegerLiteral'.
	 * @return The type, as a string, never null.
	 */
	public String getTypeAsString() {
		switch (getType()) {
			case DECIMAL: return "DecimalLiteral";
			case DOUBLE: return "DoubleLiteral";
			case INTEGER: return "IntegerLiteral";
			case STRING: return "StringLiteral";
			default:
				assert (false);
				return "UnknownType";
		}
	}

	/**
	 * Set the type of this literal.
	 * @param type The type, one of {@link #DECIMAL DECIMAL}, {@link #DOUBLE
	 * DOUBLE}, {@link #INTEGER INTEGER} and {@link #STRING STRING}.
	 */
	public void setType(int type) {
		assert (type == DECIMAL || type == DOUBLE || type == INTEGER || type == STRING);
		this.type = type;
	}

	/**
	 * Does this literal contain a decimal value?
	 * @return True if it does.
	 */
	public boolean isDecimal() {
		return type == DECIMAL;
	}

	/**
	 * Does this literal contain a double value?
	 * @return True if it does.
	 */
	public boolean isDouble() {
		return type == DOUBLE;
	}

	/**
	 * Does this literal contain an integer value?
	 * @return True if it does.
	 */
	public boolean isInteger() {
		return type == INTEGER;
	}
	
	/**
	 * Does this literal contain a numeric value, ie.
	 * decimal, double or int?
	 * @return True if it does.
	 */
	public boolean isNumeric() {
		// Anything that is not STRING counts as numeric, i.e. DECIMAL, DOUBLE or INTEGER.
		return type != STRING;
	}

	/**
	 * Does this literal contain a string value?
	 * @return True if it does.
	 */
	public boolean isString() {
		return type == STRING;
	}

	/**
	 * Set the unparsed characters for a string literal value.
	 * May be null to indicate unknown.
	 * @param unparsedCharacters The unparsed characters.
	 */
	public void setUnparsedCharacters(String unparsedCharacters) {
		this.unparsedCharacters = unparsedCharacters;
	}

	/**
	 * Get the unparsed characters for a string literal value.
	 * @return The unparsed characters with a leading and trailing
	 * double-quote character, or null if the unparsed character
	 * are unknown.
	 */
	public String getUnparsedCharacters() {
		char q='"', r='\'';
		// Only text whose first character is not a double quote is rewritten. The first and last
		// characters are dropped as delimiters and replaced by double quotes.
		if (unparsedCharacters != null && unparsedCharacters.charAt(0) != '"') {
			StringBuffer b = new StringBuffer();
			b.append('"');
			// Inner double quotes are doubled, and an apostrophe skips the following character.
			// For example 'it''s' becomes "it's" and 'a"b' becomes "a""b".
			for (int ix = 1; ix < unparsedCharacters.length()-1; ix++) {
				char c = unparsedCharacters.charAt(ix);
				b.append(c);
				if (c =='"') {
					b.append(c);
				} else if (c=='\'') {
					ix++;
				}
			}
			b.append('"');
			// The rewritten text replaces the stored field, so later calls and toString return the
			// double-quoted form.
			unparsedCharacters = b.toString();
		}
		return unparsedCharacters;
	}

	public void accept(ExpressionVisitor visitor)
	throws XQueryException {
		visitor.visit(this);
	}
	
	protected String getExpressionDescriptionKey() {
		String key = super.getExpressionDescriptionKey();
		// For example STRING (1703) - DECIMAL (1700) gives the suffix "_3".
		key += ('_' + Integer.toString(type - DECIMAL));
		return key;
	}

	public int getExpressionKind() {
		return 79;
	}

	public Expression _cloneExpression(CloneContext cloneContext)
	throws XQueryException {
		// Calling the getter here rewrites this literal's own stored text to the double-quoted
		// form, and the clone receives that form.
		Expression clone = new Literal(type, getCharacters(), getUnparsedCharacters());
		cloneCommonExpressionProperties(cloneContext, this, clone);
		return clone;
	}

	/**
	 * If true, string literals are printed wrapped in
	 * double quotes, using toString(), else the original
	 * text is returned. Intead of explicitly modifying
	 * this value, run the JVM with
	 * <ul>
	 * <li>-Dcom.qualabex.xquery.expr.Literal.doubleQuotes=true to enable printing with double-quotes, or
	 * <li>-Dcom.qualabex.xquery.expr.Literal.doubleQuotes=false to disable
	 * </ul>
	 */
	private static boolean PrintDoubleQuotes = Boolean.getBoolean("com.qualabex.xquery.expr.Literal.doubleQuotes");

	public String toString() {
		switch (type) {
			case DECIMAL:
			case DOUBLE:
			case INTEGER: return getCharacters();
			case STRING:
				// The stored source text is printed unless the doubleQuotes system property was
				// true when the class loaded. Without stored text, the value is re-escaped.
				if (unparsedCharacters != null && !PrintDoubleQuotes) {
					return unparsedCharacters;
				}
				FastStringBuffer b = new FastStringBuffer();
				SerializeExpressionVisitor.printStringLiteral(getCharacters(), b);
				return b.toString();
			default:
				assert (false);
				return null;
		}
	}

	/**
	 * Appends into the caller's buffer and returns that same buffer, following the same rules as
	 * toString().
	 */
	public FastStringBuffer toString(FastStringBuffer b) {
		assert (b != null);
		switch (type) {
			case DECIMAL:
			case DOUBLE:
			case INTEGER: return b.append(getCharacters());
			case STRING:
				if (unparsedCharacters != null && !PrintDoubleQuotes) {
					return b.append(unparsedCharacters);
				}
				SerializeExpressionVisitor.printStringLiteral(getCharacters(), b);
				return b;
			default:
				assert (false);
				return b;
		}
	}
}
