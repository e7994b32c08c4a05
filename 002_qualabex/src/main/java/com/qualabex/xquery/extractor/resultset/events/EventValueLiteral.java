package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.expr.CompNCName;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.extractor.resultset.EventChainUtil;
import com.qualabex.xquery.extractor.resultset.EventGenerator;
import com.qualabex.xquery.util.XQueryException;

/**
 * Value which holds Literal values, these are statically calculated, as string and object. During creation the
 * literal is converted to its assigned datatype; if the string has no valid format for that datatype the string
 * itself is stored as object.
 * 
 * 
 */
class EventValueLiteral extends EventValueImpl {

	/** For literals. */
	EventValueLiteral(Literal l) throws XQueryException {
		assert (l != null);
		assert (l.getXQType() != null);
		// The string is formatted for the base builtin type, while _xDatatype comes from
		// calculateDatatype and may differ.
		_stringval = EventChainUtil.FormatString(l.getCharacters(), l.getXQType().getBaseBuiltInTypeId());
		_xDatatype = calculateDatatype(l);
		try {
			_value = BuiltInType.ObjectFromString(_stringval, _xDatatype);
		} catch (NumberFormatException e) { // if literal string has not a valid format for assigned datatype
			_value = _stringval; // then just let the object be a string
		}
		// A null object with non-null text becomes "". So _value is null only when the text is
		// null, and getTopLevelValues reports 0 only for a truly empty literal.
		_value = _value == null && _stringval != null ? "" : _value;
	}

	/** For NCName literals. */
	EventValueLiteral(CompNCName ncnName) throws XQueryException {
		assert (ncnName != null);
		_stringval = ncnName.getName();
		// An NCName literal is always datatype 8, with the name itself as the object.
		_xDatatype = 8;
		_value = _stringval;
	}

	/**
	 * Initialize with empty value (in reality this is a object with _value null). Also used as a default first
	 * eventobject.
	 */
	EventValueLiteral(Expr expr) throws XQueryException {
		// Both value and text stay null, so getTopLevelValues reports 0 and getText returns null.
		assert (expr == null || expr.getSequence().isEmpty());
		_stringval = null;
		_xDatatype = 2;
		_value = _stringval;
	}

	/** Just returns null since the literal is statically calculated. */
	public EventObject doRuntimeStuff(EventGenerator eg) throws XQueryException {
		return null;
	}

	/** Returns true since the literal is statically calculated. */
	public boolean isStaticallyCalculated() {
		return true;
	}

	public String toString() {
		String log = "LITERAL";
		log += "(" + BuiltInType.asString(_xDatatype, "xs", "xs") + ")";
		log += "=" + getText();
		return log;
	}
}
