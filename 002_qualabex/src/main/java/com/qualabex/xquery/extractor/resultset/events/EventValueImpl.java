package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.expr.CompNCName;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.normalize.NormalizeVisitorUtil;
import com.qualabex.xquery.extractor.resultset.EventChain;
import com.qualabex.xquery.extractor.resultset.EventGenerator;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.Map;

/**
 * An object which contains event values. An eventvalue may be a literal (2, 'x'), a variable ($a), or an expression
 * include a function calls (xs:int('44')). An alternative, string based implementation exists which does not need static
 * calculation (EventValueRTComputedString).
 * 
 * 
 */
public abstract class EventValueImpl implements EventValue {
	/** The datatype (builtin datatype) of this eventvalue (object) */
	protected int _xDatatype;
	/** Not null if this eventvalue is statically calculated. */
	protected Object _value;
	/** The string representation of this object. */
	protected String _stringval;

	/** Can be called by EventChain to erase all event values but strings since they are only used by xdb:selections. */
	public void setStringOnly(EventChain ec) {
	}

	/** Can be called by EventChain to finish the event chain with this object. */
	public void setObjectUsed(EventChain ec) {
	}

	/**
	 * Returns a string representation of the given object, calls doRuntimeStuff. *
	 */
	public String computeString(EventGenerator eg) throws XQueryException {
		// getText is only meaningful after doRuntimeStuff has run, hence the order.
		doRuntimeStuff(eg);
		return getText();
	}

	/**
	 * Returns the Object representation of the current results. Requires active setSelection or doRuntimeStuff.
	 */
	public Object getObject() {
		return _value;
	}

	/** Returns the current builtin datatype for this value. */
	public int getObjectAtomicType() {
		return _xDatatype;
	}

	/** Returns the String string representation of the current results. Requires active setSelection or doRuntimeStuff. */
	public String getText() {
		return _stringval;
	}

	/**
	 * Returns true if the selected string is static, e.g. a string literal or an literal integer.
	 */
	public boolean isStaticallyCalculated() {
		return false;
	}
	/** Returns zero if this eventvalue returns an empty sequence, one if one value, and two if two or more values. */
	public int getTopLevelValues() {
		// only distinguishes between no value and one value
		return getObject() != null ? 1 : 0;
	}

	// factories,statics
	public static EventValue newEventValue(EventChain ec, Expression e, Map nsContext) throws XQueryException {
		// A null expression yields an empty literal with a null value and datatype 2.
		if (e == null)
			return new EventValueLiteral((Expr) null);
		EventValue ev = null;
		// An expression with a qdb number other than -1 skips all specialised cases. It ends up as
		// a runtime computed string, or wrapped in EventValueQNameRT when a context is given.
		if (ec.getQdbNr(e) == -1)
			switch (e.getExpressionKind()) {
			// Only an empty sequence becomes a literal. Any other sequence leaves ev null and
			// falls through to the runtime string.
			case Expression.EXPR: {
				// empty sequence
				if (((Expr) e).getSequence().isEmpty())
					ev = new EventValueLiteral((Expr) e);
			}
				break;
			case Expression.FUNCTION_CALL:
				switch (((FunctionCall) e).getBuiltInFunction()) {
				case BuiltInFunctions.XS_QNAME: {
					// The recursion passes no namespace context. The nsContext check below still
					// applies to the returned value.
					ev = EventValueImpl.newEventValue(ec, ((FunctionCall) e).getArguments().get(0), null); // evaluated as its first argument
				}
					break;
				case BuiltInFunctions.FN_QNAME: {
					// Uses the call's own namespace context, not the nsContext parameter.
					ev = new EventValueFNQName(ec, e, ((FunctionCall) e).getNsContext());
				}
					break;
				default:
					if (NormalizeVisitorUtil.isXMLUnwrapQNames(e)) {
						// the first argument is the variable to unwrap
						VarName vn = (VarName) ((FunctionCall) e).getArguments().get(0);
						ev = XMLTypeEventObjectUnWrap.createXMLTypeUnWrapEventQName(ec, vn.getName().getLocalPart());
					}
				}
				break;
			case Expression.LITERAL:
				ev = new EventValueLiteral((Literal) e);
				break;
			case Expression.QNAME: /* QName literal */
				ev = new EventValueQNameLiteral(ec, e, nsContext);
				break;
			case Expression.VAR_NAME:
				ev = new EventValueVarName(ec, (VarName) e);
				break;
			case Expression.COMP_NCNAME: // NCnameLiteral is like literal
				ev = new EventValueLiteral((CompNCName) e);
				break;
			}
		// With a namespace context, any result that is not already a QName value is wrapped, so
		// its text is parsed as prefix:localname at runtime. A null ev wraps a runtime computed
		// string.
		if (nsContext != null && !(ev instanceof EventValueQName)) // morph value to qname-value if namespace-context available
			return new EventValueQNameRT(ev == null ? new EventValueRTComputedString(e, ec) : ev, nsContext);
		if (ev != null)
			return ev;
		return new EventValueRTComputedString(e, ec); // the non-qualified more complex expression evaluated at runtime

	}

	/**
	 * Gets the BaseBuiltinType of the given XQType. Builtin datatypes are types defined in XMLSchema.
	 * 
	 * @param xqt
	 *            The object which contains the datatype.
	 * @return The builtin atomic type id, or for generic types the base builtin type of the common base type if that is 2.
	 */
	public static int getBaseBuiltinType(XQType xqt) {
		// Ids 0, -1 and -3 trigger a common-base lookup. That base id is used only when it is 2;
		// otherwise the original id stays, e.g. -1 with common base 2 -> 2.
		int retval = xqt.getBuiltInAtomicTypeId();
		if (retval == BuiltInType.XDT_ANYATOMICTYPE || retval == -1 || retval == -3) {
			XQType basetype = XQType.getCommonBaseType(xqt);
			retval = (basetype.getBaseBuiltInTypeId() == BuiltInType.XS_STRING) ? basetype.getBaseBuiltInTypeId() : retval;
		}
		return retval;
	}

	/**
	 * Returns the datatype of the given expression as a builtin type id.
	 * 
 	 * Builtin datatypes are types defined in XMLSchema. If the given Expression is a variable, generic types
	 * are converted to -1.
	 * 
	 * @return the datatype of the expression as an integer builtin type id
	 */
	protected static int calculateDatatype(Expression e) throws XQueryException {
		int datatype = getBaseBuiltinType(e.getXQType());
		// For variable expressions (kind 71), ids 0, -1 and -3 all collapse to -1.
		if (e.getExpressionKind() == Expression.VAR_NAME) {
			switch (datatype) {
			case -3:
			case -1:
			case 0:
				datatype = -1;
				break;
			}
		}
		return datatype;
	}

}
