package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.extractor.resultset.EventChain;
import com.qualabex.xquery.extractor.resultset.EventGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.Map;

/**
 * Eventvalue for QNames which compute URI/LocalPart at runtime; these QNames are not qualified by a namespace
 * context.
 * <p>
 * The constructor takes the function call of fn:QName();
 * 
 * 
 */
class EventValueFNQName extends EventValueQName {
	private final EventValue _fnqname_uri;
	private final EventValue _fnqname_localname;
	private final String _initialPref;

	/**
	 * Arguments 0 and 1 of the call become the URI and local-name values. They are built without a
	 * namespace context, so they are not wrapped in EventValueQNameRT.
	 */
	public EventValueFNQName(EventChain ec, Expression e, Map nsContext) throws XQueryException {
		_nsContext = nsContext;
		_initialPref = _pref;
		assert e.getExpressionKind() == Expression.FUNCTION_CALL
				&& ((FunctionCall) e).getBuiltInFunction() == BuiltInFunctions.FN_QNAME;
		FunctionCall fc = (FunctionCall) e;
		_fnqname_uri = EventValueImpl.newEventValue(ec, (fc.getArguments().get(0)), null);
		_fnqname_localname = EventValueImpl.newEventValue(ec, (fc.getArguments().get(1)), null);
		assert _fnqname_uri != null;
		assert _fnqname_localname != null;
	}

	public boolean isStaticallyCalculated() {
		return false;
	}

	/**
	 * Both arguments are re-evaluated on every run. The local-name text must not be null, because
	 * indexOf is called on it.
	 */
	public EventObject doRuntimeStuff(EventGenerator eg) throws XQueryException {
		_fnqname_localname.doRuntimeStuff(eg);
		_fnqname_uri.doRuntimeStuff(eg);
		_localname = _fnqname_localname.getText();
		_uri = _fnqname_uri.getText();
		// _localname may contain prefix:localname
		int ix = _localname.indexOf(':');
		// ix > 0 keeps a leading colon inside the local name. "p:a" gives prefix "p" and local
		// name "a". Without a colon, _pref goes back to its initial value.
		if (ix > 0) {
			_pref = _localname.substring(0, ix);
			_localname = _localname.substring(ix + 1);
		} else {
			_pref = _initialPref;
		}

		return null;
	}

	public String toString() {
		return "fn:QName(\n  uri=" + _fnqname_uri + "\n  name=" + _fnqname_localname + ")";
	}
}
