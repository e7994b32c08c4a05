/*
 * Holds a QName literal that is fully resolved at construction. The prefix and URI become "" when
 * absent, and the local part is kept as is. Runtime evaluation does nothing, and the value reports
 * itself as statically calculated.
 */
package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.extractor.resultset.EventChain;
import com.qualabex.xquery.extractor.resultset.EventGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.Map;

/**
 * EventValue for QName-Literal-Values.
 * 
 * 
 */
class EventValueQNameLiteral extends EventValueQName {
	public EventValueQNameLiteral(EventChain ec, Expression e, Map nsContext) throws XQueryException {
		assert (e.getExpressionKind() == Expression.QNAME);
		_nsContext = nsContext;
		QName myqname = (QName) e;
		_pref = myqname.getPrefix() == null ? "" : myqname.getPrefix();
		_localname = myqname.getLocalPart();
		_uri = myqname.getNamespaceURI() == null ? "" : myqname.getNamespaceURI();
	}

	public boolean isStaticallyCalculated() {
		return true;
	}

	public EventObject doRuntimeStuff(EventGenerator eg) throws XQueryException {
		return null; // nothing to do since already calculated
	}

	public String toString() {
		// Prints only the local part, without the prefix or URI.
		return getLocalName();
	}

}
