/*
 * Reads an XML-type variable's event stream and exposes each value through one of three event
 * objects, each built by a static factory here: plain or atomic text, the single attribute of an
 * element, or a QName held in an element's attributes. Each subclass overrides doRuntimeStuff to
 * step the stream it inherits through super.doRuntimeStuff, skipping end and separator events. It
 * then sets the inherited event field to a code that the accessors report. Returning null means
 * this object now holds a value, and returning getNext() hands control on once the stream reports
 * event type 0.
 */
package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xquery.extractor.resultset.EventChain;
import com.qualabex.xquery.extractor.resultset.EventGenerator;
import com.qualabex.xquery.saxon.tinytree.CharSlice;
import com.qualabex.xquery.util.FastStringBuffer;
import com.qualabex.xquery.util.XQueryException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import javax.xml.namespace.QName;

/**
 * Only holds the static factories and their classes; the private constructor stops anyone from
 * creating an instance.
 */
public class XMLTypeEventObjectUnWrap {

	private XMLTypeEventObjectUnWrap() {
		// Do not instantiate from outside
	}

	/**
	 * The returned object skips elements until it finds one with exactly one attribute, then
	 * reports that attribute's name, value and type.
	 */
	public static XMLTypeEventObject createXMLTypeUnWrapEventAttributes(EventChain ec, String varName) throws XQueryException {
		return new XMLTypeEventObjectUnWrapAttribute(ec, varName);
	}

	public static EventValue createXMLTypeUnWrapEventQName(EventChain ec, String varName) throws XQueryException {
		return new XMLTypeEventObjectUnWrapQName(ec, varName);
	}

	/**
	 * The atomic flag chooses between gathering text into one buffered value and passing the
	 * stream's text straight through; atomicType picks the conversion that getObject applies.
	 */
	public static XMLTypeEventObject createXMLTypeUnWrapEventText(EventChain ec, String varName, boolean atomic, int atomicType) throws XQueryException {
		return new XMLTypeEventObjectUnWrapText(ec, varName, atomic, atomicType);
	}

	static class XMLTypeEventObjectUnWrapText extends XMLTypeEventObject {
		private final boolean _atomic;
		private final int _atomicType;
		/**
		 * Set when no text event lies between the separators, so getText returns "" and the next
		 * call does not advance past a text event that was never there.
		 */
		private boolean _returnEmptyString = false;
		/**
		 * Created once in the constructor and cleared at the start of each later call, so the
		 * buffer is reused across values.
		 */
		private FastStringBuffer _cachedValue = null;

		public XMLTypeEventObjectUnWrapText(EventChain ec, String varName, boolean atomic, int atomicType) throws XQueryException {
			super(ec, varName);
			_atomic = atomic;
			_atomicType = atomicType;
			_cachedValue = new FastStringBuffer();
		}

		public EventObject doRuntimeStuff(EventGenerator eg) throws XQueryException {
			// A non-null stream means an earlier value was read. A non-empty, non-atomic value
			// still sits on its text event, so it is passed first. Atomic and empty values already
			// stand on the separator's begin event, so only its begin and end are passed.
			if (stream != null) {
				// First skip the current block
				_cachedValue.clear();
				if (!_returnEmptyString && !_atomic) {
					super.doRuntimeStuff(eg);
				}
				// First event from stream is always #BEGIN(sep)
				assert stream.getEventType() == 1 : "stream event " + stream.getEventType();
				assert getLocalName() == "sep";
				super.doRuntimeStuff(eg); // => #END
				assert getEventType() == 2;

				super.doRuntimeStuff(eg); // skip #END(sep)
			} else {
				super.doRuntimeStuff(eg);
			}
			// Event type 0 or XMLTYPE_DUMMY means there is no further value, so control passes to
			// the next object in the chain.
			if (getEventType() != 0 && getEventType() != XMLTYPE_DUMMY) {
				_returnEmptyString = false;
				// Landing straight on a begin event means the item has no text, so it reads as the
				// empty string.
				if (stream.getEventType() == 1) {
					// first event from stream is already BEGIN (sep)
					_returnEmptyString = true;
				}
				if (_atomic) {
					// Collect all consecutive text events into the cached value
					while (stream.getEventType() == 12 || stream.getEventType() == 4) {
						_cachedValue.append(stream.getText());
						super.doRuntimeStuff(eg); // next text
					}
					event = 11;
				}
				assert _returnEmptyString || _atomic || stream.getEventType() == 4 || stream.getEventType() == 12 : "Unexpected event " + stream.getEventType();
				return null;
			} else {
				return getNext();
			}
		}

		public String getText() {
			// Atomic values come from the buffer, and empty items give "" without asking the
			// stream.
			String value = _atomic ? _cachedValue.toString() : (_returnEmptyString ? "" : super.getText());
			return value;
		}

		/**
		 * Converts the buffered text according to _atomicType. Parse failures are rethrown
		 * unchecked with the offending text, and codes that are not listed fall through to
		 * default, which returns the text unchanged.
		 */
		public Object getObject() {
			assert _atomic;
			String value = getText();
			switch (_atomicType) {
			case 39:
				// Only "true" in any letter case gives TRUE; "1" or "yes" give FALSE.
				return value.equalsIgnoreCase("true") ? Boolean.TRUE : Boolean.FALSE;
			case 14:
				try {
					return new BigDecimal(value);
				} catch (NumberFormatException e) {
					throw new RuntimeException("Error during conversion BigDecimal-value " + value, e);
				}
			case 13:
				try {
					return new Double(value);
				} catch (NumberFormatException e) {
					throw new RuntimeException("Error during conversion Double-value " + value, e);
				}
			case 12:
				try {
					return new Float(value);
				} catch (NumberFormatException e) {
					throw new RuntimeException("Error during conversion Float-value " + value, e);
				}
			// Codes 15 and 18 both parse to Long.
			case 15:
			case 18:
				try {
					return new Long(value);
				} catch (NumberFormatException e) {
					throw new RuntimeException("Error during conversion Long-value " + value, e);
				}
			case 19:
				try {
					return new Integer(value);
				} catch (NumberFormatException e) {
					throw new RuntimeException("Error during conversion Integer-value " + value, e);
				}
			case 20:
				try {
					return new Short(value);
				} catch (NumberFormatException e) {
					throw new RuntimeException("Error during conversion Short-value " + value, e);
				}
			case 21:
				try {
					return new Byte(value);
				} catch (NumberFormatException e) {
					throw new RuntimeException("Error during conversion Byte-value " + value, e);
				}
			case 41: {
				// Each character first gives its digit value 0..15, then digit pairs are joined
				// into one byte, so "1F" gives {31}. Characters outside 0-9 and A-F (either case) leave 0.
				byte[] byteArr = new byte[value.length()];
				for (int i = 0; i < byteArr.length; i++) {
					switch (Character.toUpperCase(value.charAt(i))) {
					case '0':
						byteArr[i] = 0;
						break;
					case '1':
						byteArr[i] = 1;
						break;
					case '2':
						byteArr[i] = 2;
						break;
					case '3':
						byteArr[i] = 3;
						break;
					case '4':
						byteArr[i] = 4;
						break;
					case '5':
						byteArr[i] = 5;
						break;
					case '6':
						byteArr[i] = 6;
						break;
					case '7':
						byteArr[i] = 7;
						break;
					case '8':
						byteArr[i] = 8;
						break;
					case '9':
						byteArr[i] = 9;
						break;
					case 'A':
						byteArr[i] = 10;
						break;
					case 'B':
						byteArr[i] = 11;
						break;
					case 'C':
						byteArr[i] = 12;
						break;
					case 'D':
						byteArr[i] = 13;
						break;
					case 'E':
						byteArr[i] = 14;
						break;
					case 'F':
						byteArr[i] = 15;
						break;
					}
				}
				// Digits are paired from the left, so an odd length drops the last one: "ABC"
				// gives the single byte 0xAB.
				byte[] result = new byte[byteArr.length / 2];
				for (int i = 0; i < result.length; i++) {
					// The first digit is shifted into the high four bits: "1F" gives 1 << 4 | 15 =
					// 31.
					result[i] = (byte) ((byteArr[2 * i] << 4) | byteArr[2 * i + 1]);
				}
				return result;
			}
			case 31:
				try {
					// A 'T' after the ten-character date part is replaced by a space, the form
					// Timestamp.valueOf accepts. Text shorter than eleven characters fails this
					// index and is reported as unsupported.
					if (value.charAt(10) == 'T') {
						value = value.substring(0, 10) + ' ' + value.substring(11);
					}
				} catch (IndexOutOfBoundsException e) {
					throw new RuntimeException("Unsupported dateTime-value \"" + value + "\"");
				}
				try {
					return Timestamp.valueOf(value);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException("Unsupported dateTime-value \"" + value + "\": " + e.getMessage(), e);
				}
			case 32:
                try {
                	return Date.valueOf(value);
                } catch (IllegalArgumentException e) {
                	throw new RuntimeException("Unsupported date-value \"" + value + "\": " + e.getMessage(), e);
                }
			case 33:
                try {
                	return Time.valueOf(value);
                } catch (IllegalArgumentException e) {
                	throw new RuntimeException("Unsupported time-value \"" + value + "\": " + e.getMessage(), e);
                }
			// Default shares the branch with codes 1 and 2, so every code not listed above yields
			// the raw string.
			default:
			case 1:
			case 2:
				return value;
			}
		}

		public int getObjectAtomicType() {
			assert _atomic;
			return _atomicType;
		}

		public String toStringShort() {
			return (_atomic ? "XMLTYPE_EVENT_UNWRAP_ATOMIC=" : "XMLTYPE_EVENT_UNWRAP_TEXT=") + _varName;
		}
	}

	static class XMLTypeEventObjectUnWrapAttribute extends XMLTypeEventObject {
		public XMLTypeEventObjectUnWrapAttribute(EventChain ec, String varName) throws XQueryException {
			super(ec, varName);
		}

		public EventObject doRuntimeStuff(EventGenerator eg) throws XQueryException {
			// Each pass advances one event and skips an end event. It returns getNext() when the
			// stream ends and otherwise expects a top-level begin event. Elements with zero or
			// several attributes are passed over.
			do {
				super.doRuntimeStuff(eg);
				if (getEventType() == 2) {
					// Skip #END
					super.doRuntimeStuff(eg);
				}
				if (getEventType() == 0 || getEventType() == XMLTYPE_DUMMY) {
					return getNext();
				} else {
					assert super.getEventType() == 1 : "Current event type " + super.getEventType();
					assert isTopLevelElement();
				}
			} while (super.getAttributeCount() != 1);
			// Found an element with exactly one attribute
			event = 10;
			return null;
		}

		public String toStringShort() {
			return "XMLTYPE_EVENT_UNWRAP_ATTR=" + _varName;
		}

		public int getObjectAtomicType() {
			return getAttributeAtomicType(0);
		}

		public Object getObject() {
			return getAttributeObject(0);
		}

		public String getLocalName() {
			return getAttributeLocalName(0);
		}

		public String getNamespaceURI() {
			return getAttributeNamespace(0);
		}

		public String getPrefix() {
			return getAttributePrefix(0);
		}

		/**
		 * Namespace declarations are not exposed here; these methods assert false and return 0 or
		 * null.
		 */
		public int getNamespaceCount() {
			assert false : "Unsupported method";
			return 0;
		}

		public String getNamespacePrefix(int index) {
			assert false : "Unsupported method";
			return null;
		}

		public String getNamespaceURI(int index) {
			assert false : "Unsupported method";
			return null;
		}
	}

	static class XMLTypeEventObjectUnWrapQName extends XMLTypeEventObject implements EventValue {
		public XMLTypeEventObjectUnWrapQName(EventChain ec, String varName) throws XQueryException {
			super(ec, varName);
		}

		public EventObject doRuntimeStuff(EventGenerator eg) throws XQueryException {
			// When a stream already exists, closeAndReturnNext is called and event is reset to 0
			// before advancing, so each call reads a fresh element.
			if (stream != null) {
				closeAndReturnNext();
				event = 0;
			}
			super.doRuntimeStuff(eg);
			if (getEventType() == 2) {
				// Skip #END
				super.doRuntimeStuff(eg);
			}
			if (getEventType() == 0) {
				return getNext();
			} else {
				assert super.getEventType() == 1 : "Current event type " + super.getEventType();
				assert isTopLevelElement();
			}
			// Event 11 marks that a QName is ready; getObject checks for 0 to tell an exhausted
			// stream from a value.
			event = 11;
			return null;
		}

		public String toStringShort() {
			return "XMLTYPE_EVENT_UNWRAP_QNAME=" + _varName;
		}

		public String getLocalName() {
			assert false : "Unsupported method";
			return null;
		}

		public int getNamespaceCount() {
			assert false : "Unsupported method";
			return 0;
		}

		public String getNamespacePrefix(int index) {
			assert false : "Unsupported method";
			return null;
		}

		public String getNamespaceURI() {
			assert false : "Unsupported method";
			return null;
		}

		public String getNamespaceURI(int index) {
			assert false : "Unsupported method";
			return null;
		}

		public String getPrefix() {
			assert false : "Unsupported method";
			return null;
		}

		/**
		 * Always reports 43, whatever the attributes hold.
		 */
		public int getObjectAtomicType() {
			return 43;
		}

		public Object getObject() {
			// Attributes named "ns" and "name" are matched without regard to case at either index,
			// and a missing one becomes "". With name="a" and ns="u" the result is QName("u", "a",
			// ""). With a single attribute, the second name is the placeholder "empty", so only
			// index 0 can match.
			int attrCount = getAttributeCount();
			assert attrCount == 1 || attrCount == 2;
			String attr0Name = getAttributeLocalName(0);
			String attr1Name = attrCount == 2 ? getAttributeLocalName(1) : "empty";
			String namespaceUri = attr0Name.equalsIgnoreCase("ns") ? getAttributeValue(0)
					: (attr1Name.equalsIgnoreCase("ns") ? getAttributeValue(1) : "");
			String localName = attr1Name.equalsIgnoreCase("name") ? getAttributeValue(1)
					: (attr0Name.equalsIgnoreCase("name") ? getAttributeValue(0) : "");
			return event == 0 ? null : new QName(namespaceUri, localName, "");
		}

		public String getText() {
			// Only the local name is rendered, because textOfQName gets a null prefix; the
			// namespace does not appear in the text.
			int attrCount = getAttributeCount();
			assert attrCount == 1 || attrCount == 2;
			String attr0Name = getAttributeLocalName(0);
			String attr1Name = attrCount == 2 ? getAttributeLocalName(1) : "empty";
			String localName = attr1Name.equalsIgnoreCase("name") ? getAttributeValue(1)
					: (attr0Name.equalsIgnoreCase("name") ? getAttributeValue(0) : "");
			return textOfQName(null, localName);
		}

		/**
		 * Both hooks do nothing, so calls from the chain leave this object unchanged.
		 */
		public void setStringOnly(EventChain ec) {
		}

		public void setObjectUsed(EventChain ec) {
		}

		/**
		 * "p" with "a" gives "p:a"; a null or empty prefix gives just "a".
		 */
		public static String textOfQName(String prefix, String localName) {
			String retval;
			if (prefix != null && prefix.length() > 0) {
				retval = prefix + ":" + localName;
			} else {
				retval = localName;
			}
			return retval;
		}

		public boolean isStaticallyCalculated() {
			return false;
		}

		/**
		 * Advances to the next element before reading, so each call moves the stream forward.
		 */
		public String computeString(EventGenerator eg) throws XQueryException {
			doRuntimeStuff(eg);
			return getText();
		}

		/**
		 * Counts 0 when getObject returns null because event is 0, and 1 otherwise.
		 */
		public int getTopLevelValues() throws XQueryException {
			return (getObject() == null ? 0 : 1);
		}
		public CharSlice getCharactersArray() {
			assert false : "Unsupported method";
			return null;
		}
	}
}
