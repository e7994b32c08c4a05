package com.qualabex.xquery.mediator.conversion;

import com.qualabex.xquery.Constants;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.om.Orphan;
import com.qualabex.xquery.saxon.type.Type;
import com.qualabex.xquery.saxon.value.AtomicValue;
import com.qualabex.xquery.saxon.value.Base64BinaryValue;
import com.qualabex.xquery.saxon.value.BigIntegerValue;
import com.qualabex.xquery.saxon.value.BooleanValue;
import com.qualabex.xquery.saxon.value.DateTimeValue;
import com.qualabex.xquery.saxon.value.DateValue;
import com.qualabex.xquery.saxon.value.DecimalValue;
import com.qualabex.xquery.saxon.value.DoubleValue;
import com.qualabex.xquery.saxon.value.FloatValue;
import com.qualabex.xquery.saxon.value.HexBinaryValue;
import com.qualabex.xquery.saxon.value.Int64Value;
import com.qualabex.xquery.saxon.value.ObjectValue;
import com.qualabex.xquery.saxon.value.StringValue;
import com.qualabex.xquery.saxon.value.TimeValue;
import com.qualabex.xquery.saxon.value.UntypedAtomicValue;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * StaticFromSaxon is a collection of static methods used to convert types from
 * Saxon to other types.
 */
public class StaticFromSaxon {

	/**
	 * Convert to the given built-in type and return the corresponding source object.
	 * 
	 * @param value
	 *            a saxon value.
	 * @param type
	 *            built-in type code to convert to.
	 * 
	 * @return the object that corresponds to the given type.
	 * @throws XQueryException
	 *             if not able to convert.
	 */
	public static Object convert2XQueryStreamReaderObject(Value value, int type)
			throws XQueryException {
		Object sqlValue = null;

		// A null value yields null for every type code, even an unknown one, because the switch is
		// skipped.
		if (value != null) {
			switch (type) {
			case 1:
				sqlValue = ((UntypedAtomicValue) value).getStringValue();
				break;
			// String types
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				sqlValue = ((StringValue) value).getStringValue();
				break;
			case 12:
				sqlValue = new Float(((FloatValue) value).getFloatValue());
				break;
			case 13:
				sqlValue = new Double(((DoubleValue) value).getDoubleValue());
				break;
			// Integral Types
			case 14:
				sqlValue = convert2BigDecimal((AtomicValue) value);
				break;

			case 15:
			case 16:
			case 17:
			case 18:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
				// A value that is neither Int64Value nor BigIntegerValue fails here with a
				// ClassCastException.
				if (value instanceof Int64Value) {
					sqlValue = new Long(((Int64Value) value).longValue());
				} else {
					BigIntegerValue bigIntegerValue = (BigIntegerValue) value;
					BigInteger bigInteger = bigIntegerValue.asBigInteger();
					// Longs created from non-longs
					if (bigInteger.compareTo(StaticToSaxon.MAX_LONG_AS_BIGINT) <= 0
							&& bigInteger.compareTo(StaticToSaxon.MIN_LONG_AS_BIGINT) >= 0) {
						sqlValue = new Long(bigInteger.longValue());
					}
					else {
						throw MediatorMessage.createException("ME1030",
								new Object[] { bigInteger.toString() });
					}
				}
				break;
			case 19:

				sqlValue = new Integer((int) ((Int64Value) value).longValue());

				break;
			case 20:

				sqlValue = new Short((short) ((Int64Value) value).longValue());

				break;

			case 21:

				sqlValue = new Byte((byte) ((Int64Value) value).longValue());

				break;
			// Unsupported types
			case 28:
			case 29:
			case 30:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 42:
			case 43:
			case 44:
				// The throw keeps the failure when assertions are disabled.
				assert (false) : "Unsupported BuiltInType type : " + type;
				throw new XQueryException();

			case 31:
				// Timezones are not supported
				DateTimeValue dtv = (DateTimeValue) value;
				if (dtv.hasTimezone()) {
					throw MediatorMessage.createException("ME1007");
				}
				// The Gregorian Calendar handles these sorts of things
				// that may occur
				GregorianCalendar dtcalendar = new GregorianCalendar();
				// Clearing first leaves every field not set below, such as milliseconds, at zero
				// instead of the current time.
				dtcalendar.clear();
				// A non-lenient calendar rejects out-of-range fields when getTime() is called
				// rather than rolling them into the next month or day.
				dtcalendar.setLenient(false);
				int year = dtv.getYear();
				boolean beforeChrist = year <= 0;
				// Need to compensate for how the GregorianCalendar
				// deals with eras
				if (beforeChrist) {
					// Year 0 becomes 1 in the BC era and year -1 becomes 2 BC, because the
					// calendar has no year zero.
					year = -(year - 1);
				}
				// Calendar months are zero-based, so month 1 maps to 0.
				dtcalendar.set(year, dtv.getMonth() - 1, dtv.getDay(), dtv
						.getHour(), dtv.getMinute(), dtv.getSecond());
				if (beforeChrist) {
					dtcalendar.set(Calendar.ERA, GregorianCalendar.BC);
				}
				// Need to copy the saxon fractional seconds to the java object
				Timestamp ts = new Timestamp(dtcalendar.getTime().getTime());
				// Microseconds scale to nanoseconds, so 123456 becomes 123456000. The calendar's
				// milliseconds are already zero, so nothing is counted twice.
				ts.setNanos(dtv.getMicrosecond() * 1000);

				sqlValue = ts;
				break;

			// Date Types. Convert to appropriate java.sql.* object
			case 32:
				DateValue dv = (DateValue) value;
				if (dv.hasTimezone()) {
					throw MediatorMessage.createException("ME1007");
				}
				GregorianCalendar dcalendar = new GregorianCalendar();
				dcalendar.clear();
				dcalendar.setLenient(false);
				year = dv.getYear();
				beforeChrist = year <= 0;
				if (beforeChrist) {
					year = -(year - 1);
				}
				dcalendar.set(year, dv.getMonth() - 1, dv
						.getDay());
				if (beforeChrist) {
					dcalendar.set(Calendar.ERA, GregorianCalendar.BC);
				}
				sqlValue = new java.sql.Date(dcalendar.getTime().getTime());

				break;
			case 33:
				// Timezones are not supported
				TimeValue tv = (TimeValue) value;
				if (tv.hasTimezone()) {
					throw MediatorMessage.createException("ME1007");
				}
				// need to get a full date time value out in order to convert to
				// a GregorianCalendar.
				DateTimeValue tmp = tv.toDateTime();
				GregorianCalendar tcalendar = new GregorianCalendar();
				tcalendar.clear();
				tcalendar.setLenient(false);
				// The date part is pinned to 31 December 1972, since month 11 is December, so
				// every time converts against the same day.
				tcalendar.set(1972, 11, 31, tmp.getHour(), tmp.getMinute(), tmp
						.getSecond());
				// Set the milliseconds here
				tcalendar.set(Calendar.MILLISECOND, tmp.getMicrosecond() / 1000);
				sqlValue = new java.sql.Time(tcalendar.getTime().getTime());
				break;
			case 39:
				sqlValue = ((BooleanValue) value).getBooleanValue();

				break;
			case 40:
				sqlValue = ((Base64BinaryValue) value).getBinaryValue();
				break;
			case 41:

				sqlValue = ((HexBinaryValue) value).getBinaryValue();
				break;
			case 45:
				sqlValue = ((ObjectValue) value).getObject();
				break;
			default:
				assert (false) : "Unknown BuiltInType type : " + type;
				throw new XQueryException();
			}
		}

		return sqlValue;
	}

	/**
	 * Returns the item type with instance type syntax
	 * 
	 * @param item
	 *            the item to describe.
	 * @return the type of the item as a string.
	 */
	public static String getTypeAsString(Item item) {
		if (item instanceof AtomicValue) {
			// ObjectValue is tested inside the atomic branch so its wrapped Java class is reported
			// instead of a schema type.
			if (item instanceof ObjectValue) {
				return XQType.createJavaObjectType(
						((ObjectValue) item).getObject().getClass())
						.debugToString();
			} else {
				return ((AtomicValue) item).getItemType(Utils.th).toString();
			}
		}

		int nodeKind;
		if (item instanceof NodeInfo) {
			nodeKind = ((NodeInfo) item).getNodeKind();
		} else if (item instanceof Orphan) {
			nodeKind = ((Orphan) item).getNodeKind();
		} else {
			nodeKind = -1;
		}

		switch (nodeKind) {
		case Type.ELEMENT:
			return Utils.ELEMENT;
		case Type.ATTRIBUTE:
			return Utils.ATTRIBUTE;
		case Type.TEXT:
			return Utils.TEXT;
		case Type.PROCESSING_INSTRUCTION:
			return Utils.PROCESSING_INSTRUCTION;
		case Type.COMMENT:
			return Utils.COMMENT;
		case Type.DOCUMENT:
			return Utils.DOCUMENT;
		}

		// With assertions disabled, non-node items and unlisted node kinds fall through to
		// "unknown".
		assert (false);
		return "unknown";
	}

	public static int getItemKind(Item item) {
		// ObjectValue must be tested before AtomicValue; in the other order, object values would
		// be reported as kind 7.
		if (item instanceof ObjectValue) {
			return Constants.ITEMKIND_ITEM;
		} else if (item instanceof AtomicValue) {
			return Constants.ITEMKIND_ATOMIC;
		}
		int nodeKind;
		if (item instanceof NodeInfo) {
			nodeKind = ((NodeInfo) item).getNodeKind();
		} else if (item instanceof Orphan) {
			nodeKind = ((Orphan) item).getNodeKind();
		} else {
			assert (false) : "Unexpected item with class "
					+ ((item == null) ? "null" : item.getClass().toString());
			// With assertions disabled, the default branch is reached and -1 is returned.
			nodeKind = -1;
		}

		// Map the node kind to the item kind
		switch (nodeKind) {
		case Type.ELEMENT:
			return Constants.ITEMKIND_ELEMENT;
		case Type.ATTRIBUTE:
			return Constants.ITEMKIND_ATTRIBUTE;
		case Type.TEXT:
			return Constants.ITEMKIND_TEXT;
		case Type.PROCESSING_INSTRUCTION:
			return Constants.ITEMKIND_PI;
		case Type.COMMENT:
			return Constants.ITEMKIND_COMMENT;
		case Type.DOCUMENT:
			return Constants.ITEMKIND_DOCUMENT;
		default:
			assert (false) : "Unsupported node kind " + nodeKind;
		}

		return -1;
	}

	/**
	 * Decimals return their integer part, so 12.5 yields 12.
	 */
	static BigInteger convert2BigInteger(AtomicValue av) {
		if (av instanceof Int64Value)
			return BigInteger.valueOf(((Int64Value) av).longValue());
		else if (av instanceof BigIntegerValue)
			return ((BigIntegerValue) av).asDecimal().unscaledValue();
		else
			return ((DecimalValue) av).getDecimalValue().toBigInteger();
	}

	static BigDecimal convert2BigDecimal(AtomicValue av) {
		if (av instanceof DecimalValue) {
			// Raising a negative scale to zero is exact and never throws, so 1E+3 (unscaled 1,
			// scale -3) becomes 1000 with scale 0.
			BigDecimal d = ((DecimalValue) av).getDecimalValue();
			// check that scale is zero or positive.
			if (d.scale() < 0) {
				// round at the decimal:
				return d.setScale(0);
			}
			return d;
		}
		else if (av instanceof Int64Value) {
			return BigDecimal.valueOf(((Int64Value) av).longValue());
		} 
		return ((BigIntegerValue) av).asDecimal();
	}
}
