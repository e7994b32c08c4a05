/*
 * Holds a run of literal characters inside an attribute value, tagged with one of two quote-style
 * codes and an optional unparsed form of the same text.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * An <code>AttrCharContent</code> expression.
 */
public class AttrCharContent extends RequiredCharacters {

	public static final int QUOT_ATTR_VALUE_CONTENT = 1900;

	public static final int APOS_ATTR_VALUE_CONTENT = 1901;

	private int type;

	private String unparsedCharacters;

	public AttrCharContent(int type, String characters) {
		// The unparsed text is left null when only the characters are given.
		this(type, characters, null);
	}

	public AttrCharContent(int type, String characters, String unparsedCharacters) {
		super(characters);
		setType(type);
		setUnparsedCharacters(unparsedCharacters);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		// Only the two constants above are accepted, and only when assertions are enabled.
		assert type == QUOT_ATTR_VALUE_CONTENT || type == APOS_ATTR_VALUE_CONTENT;
		this.type = type;
	}

	public void setUnparsedCharacters(String unparsedCharacters) {
		this.unparsedCharacters = unparsedCharacters;
	}

	public String getUnparsedCharacters() {
		return unparsedCharacters;
	}

	public void accept(ExpressionVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	public int getExpressionKind() {
		return 75;
	}

	public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
		// Both strings are shared with the clone rather than copied, since Java strings cannot
		// change; a null unparsed text stays null.
		Expression clone = new AttrCharContent(type, getCharacters(), getUnparsedCharacters());
		cloneCommonExpressionProperties(cloneContext, this, clone);
		return clone;
	}
}
