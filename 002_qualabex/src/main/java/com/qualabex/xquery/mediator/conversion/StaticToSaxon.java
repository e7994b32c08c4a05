/*
 * Converts Java values, DOM nodes, XML sources and literal expressions into Saxon items, and maps
 * the engine's XQType descriptions onto Saxon item types. Most public entry points take an
 * optional XQType target: null picks a default schema type for the Java class, otherwise the
 * target is checked and a mismatch is reported through exceptionFailedToMap as message ME1017. A
 * private overload keyed by built-in type id then builds the value, with checkRange rejecting
 * out-of-range integers before any narrow value is built. convertObject routes any object by
 * runtime class, reaching javax.xml.datatype values through reflectGetMethod. All fields are
 * static final constants.
 */
package com.qualabex.xquery.mediator.conversion;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.Constants;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.xtuple.DDXQCustomURIResolver;
import com.qualabex.xquery.mediator.xtuple.ObjectModelFactory;
import com.qualabex.xquery.mediator.xtuple.XQueryStreamReaderToSaxon;
import com.qualabex.xquery.saxon.Controller;
import com.qualabex.xquery.saxon.event.Builder;
import com.qualabex.xquery.saxon.event.PipelineConfiguration;
import com.qualabex.xquery.saxon.event.ReceivingContentHandler;
import com.qualabex.xquery.saxon.event.Sender;
import com.qualabex.xquery.saxon.expr.XPathContext;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.Name10Checker;
import com.qualabex.xquery.saxon.om.Orphan;
import com.qualabex.xquery.saxon.om.StandardNames;
import com.qualabex.xquery.saxon.pattern.NodeKindTest;
import com.qualabex.xquery.saxon.pull.PullSource;
import com.qualabex.xquery.saxon.pull.StaxBridge;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.type.AnyItemType;
import com.qualabex.xquery.saxon.type.BuiltInAtomicType;
import com.qualabex.xquery.saxon.type.ItemType;
import com.qualabex.xquery.saxon.type.Type;
import com.qualabex.xquery.saxon.type.ValidationException;
import com.qualabex.xquery.saxon.type.ValidationFailure;
import com.qualabex.xquery.saxon.value.AnyURIValue;
import com.qualabex.xquery.saxon.value.AtomicValue;
import com.qualabex.xquery.saxon.value.Base64BinaryValue;
import com.qualabex.xquery.saxon.value.BigIntegerValue;
import com.qualabex.xquery.saxon.value.BooleanValue;
import com.qualabex.xquery.saxon.value.DateTimeValue;
import com.qualabex.xquery.saxon.value.DateValue;
import com.qualabex.xquery.saxon.value.DayTimeDurationValue;
import com.qualabex.xquery.saxon.value.DecimalValue;
import com.qualabex.xquery.saxon.value.DoubleValue;
import com.qualabex.xquery.saxon.value.DurationValue;
import com.qualabex.xquery.saxon.value.EmptySequence;
import com.qualabex.xquery.saxon.value.FloatValue;
import com.qualabex.xquery.saxon.value.GDayValue;
import com.qualabex.xquery.saxon.value.GMonthDayValue;
import com.qualabex.xquery.saxon.value.GMonthValue;
import com.qualabex.xquery.saxon.value.GYearMonthValue;
import com.qualabex.xquery.saxon.value.GYearValue;
import com.qualabex.xquery.saxon.value.HexBinaryValue;
import com.qualabex.xquery.saxon.value.Int64Value;
import com.qualabex.xquery.saxon.value.IntegerValue;
import com.qualabex.xquery.saxon.value.QNameValue;
import com.qualabex.xquery.saxon.value.SequenceExtent;
import com.qualabex.xquery.saxon.value.StringValue;
import com.qualabex.xquery.saxon.value.TimeValue;
import com.qualabex.xquery.saxon.value.UntypedAtomicValue;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.saxon.value.YearMonthDurationValue;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.typing.XQNodeType;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This is a collection of static methods for converting to Saxon values.
 */
public class StaticToSaxon {

    /**
     * Upper bound of a signed byte, paired with MIN_BYTE_AS_LONG in checkRange(long) for xs:byte,
     * so a long such as 128 is refused with ME1020 while 127 passes.
     */
    private static final long MAX_BYTE_AS_LONG = 127L;

    private static final long MIN_BYTE_AS_LONG = -128L;

    /**
     * Upper bound for xs:unsignedByte in checkRange(long); the lower bound for every unsigned type
     * is the literal 0 set in that switch rather than a field.
     */
    private static final long MAX_UBYTE_AS_LONG = 255L;

    /**
     * Signed 16-bit bounds, paired with MIN_SHORT_AS_LONG for xs:short: -32768 and 32767 pass,
     * 32768 is refused.
     */
    private static final long MAX_SHORT_AS_LONG = 32767L;

    private static final long MIN_SHORT_AS_LONG = -32768L;

    /**
     * Upper bound for xs:unsignedShort, so 65535 passes and 65536 is refused.
     */
    private static final long MAX_USHORT_AS_LONG = 65535L;

    /**
     * Signed 32-bit bounds, paired with MIN_INT_AS_LONG for xs:int; these are compared as longs,
     * so a Java long of 2147483648 is refused without any overflow in the comparison.
     */
    private static final long MAX_INT_AS_LONG = 2147483647L;

    private static final long MIN_INT_AS_LONG = -2147483648L;

    /**
     * Upper bound for xs:unsignedInt; it exceeds Integer.MAX_VALUE, which is why every bound here
     * is held as a long.
     */
    private static final long MAX_UINT_AS_LONG = 4294967295L;

    private static final long MAX_NOLIMIT_AS_LONG = Long.MAX_VALUE;

    private static final long MIN_NOLIMIT_AS_LONG = Long.MIN_VALUE;

    /**
     * Returns null for an empty type and for any kind not covered by the switches; the two
     * occurrence-insensitive checks run first, so item()* and node()+ map to the generic types
     * before the empty and atomic tests are reached.
     */
    public static ItemType convertXQType2ItemType(XQType xqType) {

        // equalsIgnoreOccurrence lets item(), item()? and item()* all map to the single
        // AnyItemType instance.
        if (xqType.equalsIgnoreOccurrence(XQType.createItem())) {
            return AnyItemType.getInstance();
        }

        if (xqType.equalsIgnoreOccurrence(XQType.createNode())) {
            return Type.NODE_TYPE;
        }

        // An empty-sequence type has no Saxon item type here, so callers receive null and must
        // handle it.
        if (xqType.isEmpty()) {
            return null;
        }

        // Each built-in atomic id maps one-to-one onto the matching BuiltInAtomicType constant; an
        // unlisted id trips the assertion and, with assertions disabled, yields null.
        if (xqType.isAtomicType()) {
            // Returns atomic type
            switch (xqType.getBuiltInAtomicTypeId()) {
                case BuiltInType.XDT_ANYATOMICTYPE:
                    return BuiltInAtomicType.ANY_ATOMIC;
                case BuiltInType.XDT_UNTYPEDATOMIC:
                    return BuiltInAtomicType.UNTYPED_ATOMIC;
                case BuiltInType.XS_STRING:
                    return BuiltInAtomicType.STRING;
                case BuiltInType.XS_NORMALIZEDSTRING:
                    return BuiltInAtomicType.NORMALIZED_STRING;
                case BuiltInType.XS_TOKEN:
                    return BuiltInAtomicType.TOKEN;
                case BuiltInType.XS_LANGUAGE:
                    return BuiltInAtomicType.LANGUAGE;
                case BuiltInType.XS_NMTOKEN:
                    return BuiltInAtomicType.NMTOKEN;
                case BuiltInType.XS_NAME:
                    return BuiltInAtomicType.NAME;
                case BuiltInType.XS_NCNAME:
                    return BuiltInAtomicType.NCNAME;
                case BuiltInType.XS_ID:
                    return BuiltInAtomicType.ID;
                case BuiltInType.XS_IDREF:
                    return BuiltInAtomicType.IDREF;
                case BuiltInType.XS_ENTITY:
                    return BuiltInAtomicType.ENTITY;
                case BuiltInType.XS_FLOAT:
                    return BuiltInAtomicType.FLOAT;
                case BuiltInType.XS_DOUBLE:
                    return BuiltInAtomicType.DOUBLE;
                case BuiltInType.XS_DECIMAL:
                    return BuiltInAtomicType.DECIMAL;
                case BuiltInType.XS_INTEGER:
                    return BuiltInAtomicType.INTEGER;
                case BuiltInType.XS_NONPOSITIVEINTEGER:
                    return BuiltInAtomicType.NON_POSITIVE_INTEGER;
                case BuiltInType.XS_NEGATIVEINTEGER:
                    return BuiltInAtomicType.NEGATIVE_INTEGER;
                case BuiltInType.XS_LONG:
                    return BuiltInAtomicType.LONG;
                case BuiltInType.XS_INT:
                    return BuiltInAtomicType.INT;
                case BuiltInType.XS_SHORT:
                    return BuiltInAtomicType.SHORT;
                case BuiltInType.XS_BYTE:
                    return BuiltInAtomicType.BYTE;
                case BuiltInType.XS_NONNEGATIVEINTEGER:
                    return BuiltInAtomicType.NON_NEGATIVE_INTEGER;
                case BuiltInType.XS_UNSIGNEDLONG:
                    return BuiltInAtomicType.UNSIGNED_LONG;
                case BuiltInType.XS_UNSIGNEDINT:
                    return BuiltInAtomicType.UNSIGNED_INT;
                case BuiltInType.XS_UNSIGNEDSHORT:
                    return BuiltInAtomicType.UNSIGNED_SHORT;
                case BuiltInType.XS_UNSIGNEDBYTE:
                    return BuiltInAtomicType.UNSIGNED_BYTE;
                case BuiltInType.XS_POSITIVEINTEGER:
                    return BuiltInAtomicType.POSITIVE_INTEGER;
                case BuiltInType.XS_DURATION:
                    return BuiltInAtomicType.DURATION;
                case BuiltInType.XDT_YEARMONTHDURATION:
                    return BuiltInAtomicType.YEAR_MONTH_DURATION;
                case BuiltInType.XDT_DAYTIMEDURATION:
                    return BuiltInAtomicType.DAY_TIME_DURATION;
                case BuiltInType.XS_DATETIME:
                    return BuiltInAtomicType.DATE_TIME;
                case BuiltInType.XS_DATE:
                    return BuiltInAtomicType.DATE;
                case BuiltInType.XS_TIME:
                    return BuiltInAtomicType.TIME;
                case BuiltInType.XS_GYEARMONTH:
                    return BuiltInAtomicType.G_YEAR_MONTH;
                case BuiltInType.XS_GYEAR:
                    return BuiltInAtomicType.G_YEAR;
                case BuiltInType.XS_GMONTHDAY:
                    return BuiltInAtomicType.G_MONTH_DAY;
                case BuiltInType.XS_GDAY:
                    return BuiltInAtomicType.G_DAY;
                case BuiltInType.XS_GMONTH:
                    return BuiltInAtomicType.G_MONTH;
                case BuiltInType.XS_BOOLEAN:
                    return BuiltInAtomicType.BOOLEAN;
                case BuiltInType.XS_BASE64BINARY:
                    return BuiltInAtomicType.BASE64_BINARY;
                case BuiltInType.XS_HEXBINARY:
                    return BuiltInAtomicType.HEX_BINARY;
                case BuiltInType.XS_ANYURI:
                    return BuiltInAtomicType.ANY_URI;
                case BuiltInType.XS_QNAME:
                    return BuiltInAtomicType.QNAME;
                default:
                    assert false;
                    return null;
            }

        } else {
            // Returns node type
            assert xqType.isNode();

            // The cast relies on the preceding isNode assertion; only the six node kinds listed
            // are mapped, each to the NodeKindTest constant of the same kind, and any other kind
            // returns null once assertions are off.
            switch (((XQNodeType) xqType).getNodeKind()) {
                case Constants.ITEMKIND_DOCUMENT:
                    return NodeKindTest.DOCUMENT;
                case Constants.ITEMKIND_COMMENT:
                    return NodeKindTest.COMMENT;
                case Constants.ITEMKIND_TEXT:
                    return NodeKindTest.TEXT;
                case Constants.ITEMKIND_PI:
                    return NodeKindTest.PROCESSING_INSTRUCTION;
                case Constants.ITEMKIND_ATTRIBUTE:
                    return NodeKindTest.ATTRIBUTE;
                case Constants.ITEMKIND_ELEMENT:
                    return NodeKindTest.ELEMENT;
                default:
                    assert false;
                    return null;
            }
        }
    }

    /**
     * Converts String to Saxon AtomicValue.
     *
     * @param value        String representation of AtomicValue.
     * @param targetType type of pointed XQType object.
     * @return the result of conversion.
     * @throws XQueryException
     */
    public static Item convertAtomicValue(String value, XQType targetType)
        throws XQueryException {

        // Only atomic, non-node targets have a lexical mapping; anything else fails with ME1023,
        // which carries the target's display form.
        if (!targetType.isAtomic() || targetType.isNode()) {
            // Mapping rules are not defined.
            throw MediatorMessage.createException("ME1023",
                new Object[]{targetType.toDisplayType()});
        }

        return convertAtomicValue(value, targetType.getBuiltInAtomicTypeId());
    }

    /**
     * Converts String to Saxon AtomicValue.
     *
     * @param value          String representation of AtomicValue.
     * @param targetType built-in atomic type id
     * @return the result of conversion.
     * @throws XQueryException
     */
    private static AtomicValue convertAtomicValue(String value, int targetType)
        throws XQueryException {
        // Parses a lexical string into the Saxon value for a built-in type id; any XPathException
        // thrown by a Saxon parser inside the switch is rewrapped below as ME1019 carrying the
        // input text and the xs-prefixed type name.
        AtomicValue item = null;
        try {
            switch (targetType) {
                // The string-derived types and xs:anyURI are delegated to convertString, so the
                // restricted-string validation for them lives in one place.
                case BuiltInType.XDT_UNTYPEDATOMIC:
                case BuiltInType.XS_STRING:
                case BuiltInType.XS_NORMALIZEDSTRING:
                case BuiltInType.XS_TOKEN:
                case BuiltInType.XS_LANGUAGE:
                case BuiltInType.XS_NMTOKEN:
                case BuiltInType.XS_NAME:
                case BuiltInType.XS_NCNAME:
                case BuiltInType.XS_ID:
                case BuiltInType.XS_IDREF:
                case BuiltInType.XS_ENTITY:
                case BuiltInType.XS_ANYURI:
                    item = convertString(value, targetType);
                    break;
                // FloatValue and DoubleValue here use their String constructors, so the value is
                // parsed rather than copied from a Java number.
                case BuiltInType.XS_FLOAT:
                    item = new FloatValue(value);
                    break;
                case BuiltInType.XS_DOUBLE:
                    item = new DoubleValue(value);
                    break;
                case BuiltInType.XS_DECIMAL:
                    item = DecimalValue.makeDecimalValue(value, true).asAtomic();
                    break;
                // All integer subtypes are parsed as xs:integer first and then narrowed in
                // convertAtomicNumber, which reports range failures as ME1020 rather than ME1019.
                case BuiltInType.XS_INTEGER:
                case BuiltInType.XS_NONPOSITIVEINTEGER:
                case BuiltInType.XS_NEGATIVEINTEGER:
                case BuiltInType.XS_LONG:
                case BuiltInType.XS_INT:
                case BuiltInType.XS_SHORT:
                case BuiltInType.XS_BYTE:
                case BuiltInType.XS_NONNEGATIVEINTEGER:
                case BuiltInType.XS_UNSIGNEDLONG:
                case BuiltInType.XS_UNSIGNEDINT:
                case BuiltInType.XS_UNSIGNEDSHORT:
                case BuiltInType.XS_UNSIGNEDBYTE:
                case BuiltInType.XS_POSITIVEINTEGER:
                    item = convertAtomicNumber(value, targetType);
                    break;
                case BuiltInType.XS_DURATION:
                    item = DurationValue.makeDuration(value).asAtomic();
                    break;
                // The text is read as a general xs:duration and then cast with convertPrimitive to
                // the requested subtype; an XPathException from either step lands in the catch
                // below.
                case BuiltInType.XDT_YEARMONTHDURATION:
                    DurationValue duration = (DurationValue)DurationValue
                        .makeDuration(value).asAtomic();
                    item = duration.convertPrimitive(
                        BuiltInAtomicType.YEAR_MONTH_DURATION, true, null)
                        .asAtomic();
                    break;
                case BuiltInType.XDT_DAYTIMEDURATION:
                    duration = (DurationValue)DurationValue.makeDuration(value)
                        .asAtomic();
                    item = duration.convertPrimitive(
                        BuiltInAtomicType.DAY_TIME_DURATION, true, null)
                        .asAtomic();
                    break;
                case BuiltInType.XS_DATETIME:
                    item = DateTimeValue.makeDateTimeValue(value).asAtomic();
                    break;
                case BuiltInType.XS_DATE:
                    item = DateValue.makeDateValue(value).asAtomic();
                    break;
                case BuiltInType.XS_TIME:
                    item = TimeValue.makeTimeValue(value).asAtomic();
                    break;
                case BuiltInType.XS_GYEARMONTH:
                    item = GYearMonthValue.makeGYearMonthValue(value).asAtomic();
                    break;
                case BuiltInType.XS_GYEAR:
                    item = GYearValue.makeGYearValue(value).asAtomic();
                    break;
                case BuiltInType.XS_GMONTHDAY:
                    item = GMonthDayValue.makeGMonthDayValue(value).asAtomic();
                    break;
                case BuiltInType.XS_GDAY:
                    item = GDayValue.makeGDayValue(value).asAtomic();
                    break;
                case BuiltInType.XS_GMONTH:
                    item = GMonthValue.makeGMonthValue(value).asAtomic();
                    break;
                case BuiltInType.XS_BOOLEAN:
                    item = BooleanValue.fromString(value).asAtomic();
                    break;
                case BuiltInType.XS_BASE64BINARY:
                    item = new Base64BinaryValue(value);
                    break;
                case BuiltInType.XS_HEXBINARY:
                    item = new HexBinaryValue(value);
                    break;
                // QName.valueOf accepts "{uri}local" or a bare local name and leaves the prefix
                // empty, so the resulting QNameValue never carries a prefix from this path.
                case BuiltInType.XS_QNAME:
                    QName qName = QName.valueOf(value);
                    item = convertQName(qName);
                    break;
                // Ids without a lexical rule here, such as the anyAtomicType id, are reported with
                // the same ME1019 message used for unparsable text.
                default:
                    throw MediatorMessage.createException("ME1019",
                        new Object[]{value,
                            BuiltInType.asString(targetType, "xs", "xs")});
            }
        } catch (XPathException xpe) {
            throw MediatorMessage.createException("ME1019",
                new Object[]{value, BuiltInType.asString(targetType, "xs", "xs")}, xpe);
        }

        return item;
    }

    /**
     * Two-stage integer parse: the text becomes an xs:integer, and unless the target is xs:integer
     * itself the value is cast to the requested subtype; both failures raise ME1020 with the input
     * text and target name, without the underlying cause.
     */
    private static AtomicValue convertAtomicNumber(String value, int targetType)
        throws XQueryException {
        AtomicValue item = null;
        try {
            // stringToInteger may produce either an Int64Value or a BigIntegerValue depending on
            // magnitude, which is why both representations are handled in the narrowing step
            // below.
            item = IntegerValue.stringToInteger(value).asAtomic();
        } catch (ValidationException e) {
            throw MediatorMessage.createException("ME1020",
                new String[]{value, BuiltInType.asString(targetType, "xs", "xs")});
        }

        BuiltInAtomicType target = null;
        switch (targetType) {
            // xs:integer needs no narrowing, so the parsed value is returned as is and the target
            // table below is skipped.
            case BuiltInType.XS_INTEGER:
                return item;
            case BuiltInType.XS_NONPOSITIVEINTEGER:
                target = BuiltInAtomicType.NON_POSITIVE_INTEGER;
                break;
            case BuiltInType.XS_NEGATIVEINTEGER:
                target = BuiltInAtomicType.NEGATIVE_INTEGER;
                break;
            case BuiltInType.XS_LONG:
                target = BuiltInAtomicType.LONG;
                break;
            case BuiltInType.XS_INT:
                target = BuiltInAtomicType.INT;
                break;
            case BuiltInType.XS_SHORT:
                target = BuiltInAtomicType.SHORT;
                break;
            case BuiltInType.XS_BYTE:
                target = BuiltInAtomicType.BYTE;
                break;
            case BuiltInType.XS_NONNEGATIVEINTEGER:
                target = BuiltInAtomicType.NON_NEGATIVE_INTEGER;
                break;
            case BuiltInType.XS_UNSIGNEDLONG:
                target = BuiltInAtomicType.UNSIGNED_LONG;
                break;
            case BuiltInType.XS_UNSIGNEDINT:
                target = BuiltInAtomicType.UNSIGNED_INT;
                break;
            case BuiltInType.XS_UNSIGNEDSHORT:
                target = BuiltInAtomicType.UNSIGNED_SHORT;
                break;
            case BuiltInType.XS_UNSIGNEDBYTE:
                target = BuiltInAtomicType.UNSIGNED_BYTE;
                break;
            case BuiltInType.XS_POSITIVEINTEGER:
                target = BuiltInAtomicType.POSITIVE_INTEGER;
                break;
            // Only integer ids are routed here by convertAtomicValue, so this message-less
            // exception is reached only if another caller passes a non-integer id.
            default:
                throw new XQueryException();
        }

        try {
            // The cast uses the representation stringToInteger chose; for example "300" targeted
            // at xs:unsignedByte is parsed as an integer, and a ValidationException raised by the
            // cast is reported as ME1020.
            if (item instanceof Int64Value) {
                item = ((Int64Value)item).convertPrimitive(target, true,
                    (XPathContext)null).asAtomic();
            } else if (item instanceof BigIntegerValue) {
                item = ((BigIntegerValue)item).convertPrimitive(target, true,
                    (XPathContext)null).asAtomic();
            }
        } catch (ValidationException e) {
            throw MediatorMessage.createException("ME1020",
                new String[]{value, BuiltInType.asString(targetType, "xs", "xs")});
        }
        return item;
    }

    /**
     * Converts byte array to Saxon [Hex|Base64]BinaryValue.
     *
     * @param value        byte array.
     * @param targetType target type.
     * @return the result of conversion.
     * @throws XQueryException
     */
    public static Item convertByteArray(byte[] value, XQType targetType)
        throws XQueryException {
        // Without a declared target, bytes become xs:hexBinary rather than xs:base64Binary.
        if (targetType == null) {
            return convertByteArray(value, BuiltInType.XS_HEXBINARY);
        }

        // Only the two binary types are acceptable; any other target fails with ME1017 naming
        // byte[] as the source.
        if (!targetType.isXsHexBinary() && !targetType.isXsBase64Binary()) {
            throw exceptionFailedToMap(byte[].class, targetType);
        }

        return convertByteArray(value, targetType.getBuiltInAtomicTypeId());
    }

    /**
     * Converts byte array to Saxon [Hex|Base64]BinaryValue.
     *
     * @param value          byte array.
     * @param targetType built-in atomic type id
     * @return the result of conversion.
     * @throws XQueryException
     */
    private static Item convertByteArray(byte[] value, int targetType)
        throws XQueryException {
        // The byte array is handed straight to the binary value constructors, so no text encoding
        // or decoding happens on this path, unlike the String constructors used in
        // convertAtomicValue.
        AtomicValue item = null;
        switch (targetType) {
            case BuiltInType.XS_BASE64BINARY:
                item = new Base64BinaryValue(value);
                break;
            case BuiltInType.XS_HEXBINARY:
                item = new HexBinaryValue(value);
                break;
            default:
                throw new XQueryException();
        }
        return item;
    }

    /**
     * Converts boolean to Saxon BooleanValue.
     *
     * @param value        boolean.
     * @param targetType target type.
     * @return the result of conversion.
     * @throws XQueryException
     */
    public static Item convertBoolean(boolean value, XQType targetType)
        throws XQueryException {
        // A null target and an xs:boolean target produce the same BooleanValue; the check only
        // decides whether to fail first.
        if (targetType == null) {
            return convertBoolean(value);
        }

        if (!targetType.isXsBoolean()) {
            throw exceptionFailedToMap(Boolean.class, targetType);
        }

        return convertBoolean(value);
    }

    /**
     * Converts boolean to Saxon BooleanValue.
     *
     * @param value boolean.
     * @return BooleanValue.
     */
    private static Item convertBoolean(boolean value) throws XQueryException {
        return BooleanValue.get(value);
    }

    /**
     * Converts byte to a Saxon numeric value.
     *
     * @param value        byte.
     * @param targetType target type.
     * @return the result of conversion.
     * @throws XQueryException
     */
    public static Item convertByte(byte value, XQType targetType)
        throws XQueryException {
        // A literal type id is passed as the default; it goes through the same checkRange and
        // constructor switch in the private convertLong as a declared target would.
        if (targetType == null) {
            return convertLong(value, 21, Byte.class.getName());
        }

        // Only targets for which isXsDecimal holds get through; the target's id then picks the
        // range check, so a Byte of -1 sent to xs:unsignedByte is rejected with ME1020 because
        // that range starts at 0.
        if (!targetType.isXsDecimal()) {
            throw exceptionFailedToMap(Byte.class, targetType);
        }

        return convertLong(value, targetType.getBuiltInAtomicTypeId(), Byte.class.getName());
    }

    /**
     * Converts double to Saxon DoubleValue.
     *
     * @param value        double.
     * @param targetType target type.
     * @return the result of conversion.
     * @throws XQueryException
     */
    public static Item convertDouble(double value, XQType targetType)
        throws XQueryException {
        // The double is wrapped as is; the XQType only gates whether the mapping is allowed.
        if (targetType == null) {
            return convertDouble(value);
        }

        if (!targetType.isXsDouble()) {
            throw exceptionFailedToMap(Double.class, targetType);
        }

        return convertDouble(value);
    }

    /**
     * Converts double to Saxon DoubleValue.
     *
     * @param value double.
     * @return DoubleValue.
     */
    private static Item convertDouble(double value) throws XQueryException {
        return new DoubleValue(value);
    }

    /**
     * Converts float to Saxon FloatValue.
     *
     * @param value        float.
     * @param targetType target type.
     * @return the result of conversion.
     * @throws XQueryException
     */
    public static Item convertFloat(float value, XQType targetType)
        throws XQueryException {
        // Same pattern as convertDouble: the target is a gate, and the float is wrapped without
        // conversion.
        if (targetType == null) {
            return convertFloat(value);
        }

        if (!targetType.isXsFloat()) {
            throw exceptionFailedToMap(Float.class, targetType);
        }

        return convertFloat(value);
    }

    /**
     * Converts float to Saxon FloatValue.
     *
     * @param value float.
     * @return FloatValue.
     */
    private static Item convertFloat(float value) throws XQueryException {
        return new FloatValue(value);
    }

    /**
     * Converts int to a Saxon numeric value.
     *
     * @param value        int.
     * @param targetType target type.
     * @return the result of conversion.
     * @throws XQueryException
     */
    public static Item convertInt(int value, XQType targetType)
        throws XQueryException {
        // With a declared target the int is widened to long and range-checked against it, so 70000
        // aimed at xs:short fails because the short range ends at 32767.
        if (targetType == null) {
            return convertLong(value, 19, Integer.class.getName());
        }

        if (!targetType.isXsDecimal()) {
            throw exceptionFailedToMap(Integer.class, targetType);
        }

        return convertLong(value, targetType.getBuiltInAtomicTypeId(), Integer.class.getName());
    }

    /**
     * Converts long to a Saxon numeric value.
     *
     * @param value        long.
     * @param targetType target type.
     * @return the result of conversion.
     * @throws XQueryException
     */
    public static Item convertLong(long value, XQType targetType)
        throws XQueryException {
        // A long of 5000000000 aimed at xs:unsignedInt fails the range check, since
        // MAX_UINT_AS_LONG is 4294967295.
        if (targetType == null) {
            return convertLong(value, 18, Long.class.getName());
        }

        if (!targetType.isXsDecimal()) {
            throw exceptionFailedToMap(Long.class, targetType);
        }

        return convertLong(value, targetType.getBuiltInAtomicTypeId(), Long.class.getName());
    }

    /**
     * Converts literal expression to value.
     *
     * @param e expression.
     * @return converted value.
     */
    public static Value convertLiteral(Expression e) {
        // Accepts either a parenthesised sequence of literals or a single literal; any other
        // expression kind trips the assertion and returns null when assertions are disabled.
        assert e != null;

        switch (e.getExpressionKind()) {
            // sequence
            case Expression.EXPR: {
                Expr sequence = (Expr)e;
                ExpressionList seq = sequence.getSequence();
                // An empty sequence expression becomes the shared EmptySequence rather than a
                // zero-length SequenceExtent.
                if (seq.isEmpty()) {
                    return EmptySequence.getInstance();
                }

                // The array is sized from the sequence before iterating; each member is cast to
                // Literal, so a member that is any other expression kind throws ClassCastException
                // here.
                Item[] items = new Item[seq.size()];

                int i = 0;
                ExpressionIterator iter = sequence.getSequence().iterator();
                while (iter.hasNext()) {
                    items[i++] = convertLiteral((Literal)iter.next());
                }
                return new SequenceExtent(items);
            }

            // literal
            case Expression.LITERAL:
                return convertLiteral((Literal)e);

            default:
                assert false;
                return null;
        }
    }

    /**
     * Converts literal expression to value.
     *
     * @param l literal expression.
     * @return converted value.
     */
    public static AtomicValue convertLiteral(Literal l) {
        // Maps the literal's lexical kind onto a built-in type id and reuses the string parser, so
        // a decimal literal "1.50" becomes an xs:decimal parsed by DecimalValue.makeDecimalValue.
        assert l != null;

        // String value
        String value = l.getCharacters();
        // The -1 sentinel remains only for an unrecognised literal kind; convertAtomicValue then
        // rejects it through its default branch.
        int targetType = -1;
        switch (l.getType()) {
            case Literal.DECIMAL:
                targetType = BuiltInType.XS_DECIMAL;
                break;
            case Literal.DOUBLE:
                targetType = BuiltInType.XS_DOUBLE;
                break;
            case Literal.INTEGER:
                targetType = BuiltInType.XS_INTEGER;
                break;
            case Literal.STRING:
                targetType = BuiltInType.XS_STRING;
                break;
            default:
                assert false;
        }

        // Literal text has already been accepted by the query parser, so a conversion failure is
        // treated as impossible: it trips the assertion and, with assertions off, the caller gets
        // null instead of an exception.
        try {
            return convertAtomicValue(value, targetType);
        } catch (XQueryException e) {
            assert false;
            return null;
        }
    }

    private static Item convertLong(long value, int targetType, String sourceJavaTypeName)
        throws XQueryException {
        // Checks boundary values.
        checkRange(value, targetType);

        // checkRange has already thrown for any id outside the switch below and for any value
        // outside the target's bounds, so each constructor here is reached only with a value that
        // fits.
        AtomicValue item = null;
        try {
            switch (targetType) {
                // xs:decimal takes the long directly, keeping it exact with no fractional part.
                case BuiltInType.XS_DECIMAL:
                    item = new DecimalValue(value);
                    break;
                case BuiltInType.XS_INTEGER:
                    item = new Int64Value(value);
                    break;
                case BuiltInType.XS_NONPOSITIVEINTEGER:
                    item = new Int64Value(value,
                        BuiltInAtomicType.NON_POSITIVE_INTEGER, false);
                    break;
                case BuiltInType.XS_NEGATIVEINTEGER:
                    item = new Int64Value(value,
                        BuiltInAtomicType.NEGATIVE_INTEGER, false);
                    break;
                case BuiltInType.XS_LONG:
                    item = new Int64Value(value, BuiltInAtomicType.LONG, false);
                    break;
                case BuiltInType.XS_INT:
                    item = new Int64Value(value, BuiltInAtomicType.INT, false);
                    break;
                case BuiltInType.XS_SHORT:
                    item = new Int64Value(value, BuiltInAtomicType.SHORT, false);
                    break;
                case BuiltInType.XS_BYTE:
                    item = new Int64Value(value, BuiltInAtomicType.BYTE, false);
                    break;
                case BuiltInType.XS_NONNEGATIVEINTEGER:
                    item = new Int64Value(value,
                        BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
                    break;
                // xs:unsignedLong is built as a BigIntegerValue and narrowed with
                // convertToSubType; since checkRange limited the value to 0 through
                // Long.MAX_VALUE, the returned failure is expected to be null.
                case BuiltInType.XS_UNSIGNEDLONG:
                    item = new BigIntegerValue(value);
                    ValidationFailure error = ((BigIntegerValue)item).convertToSubType(
                        BuiltInAtomicType.UNSIGNED_LONG, false);
                    assert error == null;
                    break;
                case BuiltInType.XS_UNSIGNEDINT:
                    item = new Int64Value(value,
                        BuiltInAtomicType.UNSIGNED_INT, false);
                    break;
                case BuiltInType.XS_UNSIGNEDSHORT:
                    item = new Int64Value(value,
                        BuiltInAtomicType.UNSIGNED_SHORT, false);
                    break;
                case BuiltInType.XS_UNSIGNEDBYTE:
                    item = new Int64Value(value,
                        BuiltInAtomicType.UNSIGNED_BYTE, false);
                    break;
                case BuiltInType.XS_POSITIVEINTEGER:
                    item = new Int64Value(value,
                        BuiltInAtomicType.POSITIVE_INTEGER, false);
                    break;
                default:
                    // Both this default and the one in checkRange(long) cover the same set of ids,
                    // so an unknown id is already rejected by checkRange before control gets here.
                    throw new XQueryException();
            }
        } catch (XPathException e) {
            // An XPathException would mean the range check and Saxon disagree; with assertions off
            // it is still reported as ME1020 with the cause attached.
            assert false : "Range checking is already done, so this should not happen.";

            throw MediatorMessage.createException("ME1020",
                new String[]{String.valueOf(value),
                    BuiltInType.asString(targetType, "xs", "xs")}, e);
        }
        return item;
    }

    /**
     * Converts short to a Saxon numeric value.
     *
     * @param value        short.
     * @param targetType target type.
     * @return the result of conversion.
     * @throws XQueryException
     */
    public static Item convertShort(short value, XQType targetType)
        throws XQueryException {
        // A Short of -1 aimed at xs:unsignedShort fails checkRange because the unsigned range
        // starts at 0, while 300 aimed at xs:byte fails because the byte range ends at 127.
        if (targetType == null) {
            return convertLong(value, 20, Short.class.getName());
        }

        if (!targetType.isXsDecimal()) {
            throw exceptionFailedToMap(Short.class, targetType);
        }

        return convertLong(value, targetType.getBuiltInAtomicTypeId(), Short.class.getName());
    }

    /**
     * Converts String to Saxon [Name|SubAtomic]Value.
     *
     * @param value        string.
     * @param targetType target type.
     * @return the result of conversion.
     * @throws XQueryException
     */
    public static Item convertString(String value, XQType targetType)
        throws XQueryException {
        // A null target yields a plain xs:string.
        if (targetType == null) {
            return convertString(value, BuiltInType.XS_STRING);
        }

        // Only string-family, anyURI and untypedAtomic targets pass this gate; the target's own id
        // then decides whether restricted-string validation runs.
        if (!targetType.isXsString() && !targetType.isXsAnyURI() && !targetType.isXdtUntypedAtomic()) {
            throw exceptionFailedToMap(String.class, targetType);
        }

        return convertString(value, targetType.getBuiltInAtomicTypeId());
    }

    /**
     * Converts String to Saxon [Name|SubAtomic]Value.
     *
     * @param value          string.
     * @param targetType built-in atomic type id
     * @return the result of conversion.
     * @throws XQueryException
     */
    private static AtomicValue convertString(String value, int targetType)
        throws XQueryException {
        // Builds the string-derived value for a type id; untypedAtomic and xs:string take the text
        // unchecked, while the restricted types are validated and any failure becomes ME1019 with
        // the cause attached.
        AtomicValue item = null;
        switch (targetType) {
            case BuiltInType.XDT_UNTYPEDATOMIC:
                item = new UntypedAtomicValue(value);
                break;
            case BuiltInType.XS_STRING:
                item = StringValue.makeStringValue(value);
                break;
            case BuiltInType.XS_NORMALIZEDSTRING:
            case BuiltInType.XS_TOKEN:
            case BuiltInType.XS_LANGUAGE:
            case BuiltInType.XS_NMTOKEN:
            case BuiltInType.XS_NAME:
            case BuiltInType.XS_NCNAME:
            case BuiltInType.XS_ID:
            case BuiltInType.XS_IDREF:
            case BuiltInType.XS_ENTITY:
                // ellefen2saxonatomictype supplies the Saxon type for the id and Name10Checker the
                // name rules; text such as "1abc" aimed at xs:NCName raises a ValidationException,
                // reported as ME1019.
                try {
                    item = StringValue.makeRestrictedString(value,
                        BuiltInType.ellefen2saxonatomictype(targetType),
                        Name10Checker.getInstance()).asAtomic();
                } catch (ValidationException e) {
                    throw MediatorMessage.createException("ME1019", new String[]
                        {value, BuiltInType.asString(targetType, "xs", "xs")}, e);
                }
                break;
            // xs:anyURI goes through Saxon's general string-to-built-in conversion rather than the
            // restricted-string path, with the same ME1019 reporting.
            case BuiltInType.XS_ANYURI:
                try {
                    item = StringValue.convertStringToBuiltInType(value,
                        BuiltInAtomicType.ANY_URI, Name10Checker.getInstance()).asAtomic();
                } catch (ValidationException e) {
                    throw MediatorMessage.createException("ME1019", new String[]
                        {value, BuiltInType.asString(targetType, "xs", "xs")}, e);
                }
                break;
            // Other ids reach this only when a caller passes a non-string id; ME1017 then names
            // java.lang.String as the source class.
            default:
                throw MediatorMessage.createException("ME1017", new String[]
                    {String.class.getName(), BuiltInType.asString(targetType, "xs", "xs")});
        }

        return item;
    }

    /**
     * Converts XMLGregorianCalendar to YearMonthValue or ...
     *
     * @param value        XMLGregorianCalendar.
     * @param targetType target type.
     * @return the result of conversion.
     * @throws XQueryException
     */
    public static Item convertXMLGregorianCalendar(Object value,
                                                   XQType targetType)
        throws XQueryException {
        // The calendar is handled as a plain Object and queried by reflection; getXMLSchemaType
        // throws IllegalStateException when the set fields match no schema type, which
        // reflectGetMethod reports as ME1026.
        QName xmlSchemaType = (QName)reflectGetMethod(value, "getXMLSchemaType");
        String dataType = xmlSchemaType.getLocalPart();
        // Each schema-type branch accepts a null target or exactly the matching type; for example
        // a calendar reporting "date" with an xs:dateTime target fails with ME1017 naming
        // "XMLGregorianCalendar as xs:date".
        if (dataType.equals("dateTime")) {
            if (targetType != null && !targetType.isXsDateTime()) {
                throw exceptionFailedToMap("javax.xml.datatype."
                    + "XMLGregorianCalendar as xs:dateTime", targetType);
            }

            return convertXMLGregorianCalendar(value, BuiltInType.XS_DATETIME);
        }
        if (dataType.equals("date")) {
            if (targetType != null && !targetType.isXsDate()) {
                throw exceptionFailedToMap("javax.xml.datatype."
                    + "XMLGregorianCalendar as xs:date", targetType);
            }

            return convertXMLGregorianCalendar(value, BuiltInType.XS_DATE);
        }
        if (dataType.equals("time")) {
            if (targetType != null && !targetType.isXsTime()) {
                throw exceptionFailedToMap("javax.xml.datatype."
                    + "XMLGregorianCalendar as xs:time", targetType);
            }

            return convertXMLGregorianCalendar(value, BuiltInType.XS_TIME);
        }
        if (dataType.equals("gDay")) {
            if (targetType != null && !targetType.isXsGDay()) {
                throw exceptionFailedToMap("javax.xml.datatype."
                    + "XMLGregorianCalendar as xs:gDay", targetType);
            }

            return convertXMLGregorianCalendar(value, BuiltInType.XS_GDAY);
        }
        if (dataType.equals("gMonth")) {
            if (targetType != null && !targetType.isXsGMonth()) {
                throw exceptionFailedToMap("javax.xml.datatype."
                    + "XMLGregorianCalendar as xs:gMonth", targetType);
            }

            return convertXMLGregorianCalendar(value, BuiltInType.XS_GMONTH);
        }
        if (dataType.equals("gMonthDay")) {
            if (targetType != null && !targetType.isXsGMonthDay()) {
                throw exceptionFailedToMap("javax.xml.datatype."
                    + "XMLGregorianCalendar as xs:gMonthDay", targetType);
            }

            return convertXMLGregorianCalendar(value, BuiltInType.XS_GMONTHDAY);
        }
        if (dataType.equals("gYear")) {
            if (targetType != null && !targetType.isXsGYear()) {
                throw exceptionFailedToMap("javax.xml.datatype."
                    + "XMLGregorianCalendar as xs:gYear", targetType);
            }

            return convertXMLGregorianCalendar(value, BuiltInType.XS_GYEAR);
        }
        if (dataType.equals("gYearMonth")) {
            if (targetType != null && !targetType.isXsGYearMonth()) {
                throw exceptionFailedToMap("javax.xml.datatype."
                    + "XMLGregorianCalendar as xs:gYearMonth", targetType);
            }

            return convertXMLGregorianCalendar(value, BuiltInType.XS_GYEARMONTH);
        }
        // Reached only when the reported local part names none of the eight calendar types handled
        // above.
        throw exceptionFailedToMap("javax.xml.datatype.XMLGregorianCalendar",
            targetType);
    }

    /**
     * Converts XMLGregorianCalendar to YearMonthValue or ...
     *
     * @param value          XMLGregorianCalendar.
     * @param targetType built-in atomic type id
     * @return the result of conversion.
     * @throws XQueryException
     */
    private static Item convertXMLGregorianCalendar(Object value, int targetType)
        throws XQueryException {
        // The calendar's toString output is its XML lexical form, which the Saxon factory for the
        // chosen type then parses.
        String string = (String)reflectGetMethod(value, "toString");

        AtomicValue item = null;
        try {
            switch (targetType) {
                case BuiltInType.XS_DATETIME:
                    item = DateTimeValue.makeDateTimeValue(string).asAtomic();
                    break;
                case BuiltInType.XS_DATE:
                    item = DateValue.makeDateValue(string).asAtomic();
                    break;
                case BuiltInType.XS_TIME:
                    item = TimeValue.makeTimeValue(string).asAtomic();
                    break;
                case BuiltInType.XS_GYEARMONTH:
                    item = GYearMonthValue.makeGYearMonthValue(string)
                        .asAtomic();
                    break;
                case BuiltInType.XS_GYEAR:
                    item = GYearValue.makeGYearValue(string).asAtomic();
                    break;
                case BuiltInType.XS_GMONTHDAY:
                    item = GMonthDayValue.makeGMonthDayValue(string)
                        .asAtomic();
                    break;
                case BuiltInType.XS_GDAY:
                    item = GDayValue.makeGDayValue(string).asAtomic();
                    break;
                case BuiltInType.XS_GMONTH:
                    item = GMonthValue.makeGMonthValue(string).asAtomic();
                    break;
                default:
                    // The public caller only passes the eight calendar ids, so this message-less
                    // exception is not reached through it.
                    throw new XQueryException();
            }
        } catch (XPathException e) {
            // A parse failure reports the calendar's lexical text, not the calendar object, in the
            // ME1019 message.
            throw MediatorMessage.createException("ME1019",
                new String[]{string, BuiltInType.asString(targetType, "xs", "xs")}, e);
        }
        return item;
    }

    /**
     * Get schema type from duration value
     */
    public static String getSchemaTypeFromDuration(Object value)
        throws XQueryException {
        // Each getter is called reflectively through reflectGetMethod and its int result arrives
        // boxed as Integer, so the casts hold for javax.xml.datatype.Duration getters.
        Integer years = (Integer)reflectGetMethod(value, "getYears");
        Integer months = (Integer)reflectGetMethod(value, "getMonths");
        Integer days = (Integer)reflectGetMethod(value, "getDays");
        Integer hours = (Integer)reflectGetMethod(value, "getHours");
        Integer minutes = (Integer)reflectGetMethod(value, "getMinutes");
        Integer seconds = (Integer)reflectGetMethod(value, "getSeconds");

        // For P1Y2D years is 1 and days is 2, so both flags are true and "duration" is returned;
        // P3M gives "yearMonthDuration" and PT5H gives "dayTimeDuration".
        boolean isYearMonth = (years.intValue() != 0) || (months.intValue() != 0);
        boolean isDayTime = (days.intValue() != 0) || (hours.intValue() != 0) || (minutes.intValue() != 0) || (seconds.intValue() != 0);
        if (isYearMonth && isDayTime)
            return "duration";
        else if (isYearMonth)
            return "yearMonthDuration";
        else if (isDayTime)
            return "dayTimeDuration";
        // When every field read here is zero no category applies, and null is returned;
        // convertDuration then fails with ME1017.
        return null;
    }

    /**
     * Converts Duration to YearMonthDurationValue or DayTimeDurationValue or DurationValue.
     *
     * @param value        Duration.
     * @param targetType target type.
     * @return the result of conversion.
     * @throws XQueryException
     */
    public static Item convertDuration(Object value, XQType targetType)
        throws XQueryException {
        // The duration is classified first; a null target picks the id matching that category, and
        // any target for which isXsDuration holds passes its own id on, leaving the private
        // overload to reject an inconsistent pairing.
        String dataType = getSchemaTypeFromDuration(value);
        if ("duration".equals(dataType)) {
            if (targetType == null)
                return convertDuration(value, BuiltInType.XS_DURATION);
            if (targetType.isXsDuration())
                return convertDuration(value, targetType.getBuiltInAtomicTypeId());
            throw exceptionFailedToMap("javax.xml.datatype.Duration as xs:duration", targetType);
        } else if ("dayTimeDuration".equals(dataType)) {
            if (targetType == null)
                return convertDuration(value, BuiltInType.XDT_DAYTIMEDURATION);
            if (targetType.isXsDuration())
                return convertDuration(value, targetType.getBuiltInAtomicTypeId());
            throw exceptionFailedToMap("javax.xml.datatype.Duration as xs:dayTimeDuration", targetType);
        } else if ("yearMonthDuration".equals(dataType)) {
            if (targetType == null)
                return convertDuration(value, BuiltInType.XDT_YEARMONTHDURATION);
            if (targetType.isXsDuration())
                return convertDuration(value, targetType.getBuiltInAtomicTypeId());
            throw exceptionFailedToMap("javax.xml.datatype.Duration as xs:yearMonthDuration", targetType);
        } else {
            // A null category, meaning every field is zero, has no mapping and fails with ME1017.
            throw exceptionFailedToMap("javax.xml.datatype.Duration", targetType);
        }
    }

    /**
     * Converts Duration to YearMonthDurationValue or DayTimeDurationValue or DurationValue.
     *
     * @param value          Duration.
     * @param targetType built-in atomic type id
     * @return the result of conversion.
     * @throws XQueryException
     */
    private static Item convertDuration(Object value, int targetType)
        throws XQueryException {
        // The field flags are recomputed here rather than passed in, so this overload applies the
        // same classification as getSchemaTypeFromDuration.
        Integer years = (Integer)reflectGetMethod(value, "getYears");
        Integer months = (Integer)reflectGetMethod(value, "getMonths");
        Integer days = (Integer)reflectGetMethod(value, "getDays");
        Integer hours = (Integer)reflectGetMethod(value, "getHours");
        Integer minutes = (Integer)reflectGetMethod(value, "getMinutes");
        Integer seconds = (Integer)reflectGetMethod(value, "getSeconds");

        boolean isYearMonth = (years.intValue() != 0) || (months.intValue() != 0);
        boolean isDayTime = (days.intValue() != 0) || (hours.intValue() != 0) || (minutes.intValue() != 0) || (seconds.intValue() != 0);
        // isDuration is true only when both other flags are, so the checks below that test it
        // alongside one flag add no extra cases.
        boolean isDuration = isYearMonth && isDayTime;
        String string = (String)reflectGetMethod(value, "toString");

        AtomicValue item = null;
        try {
            switch (targetType) {
                // xs:duration accepts any mix of fields, so no consistency check is made before
                // parsing.
                case BuiltInType.XS_DURATION:
                    item = DurationValue.makeDuration(string).asAtomic();
                    break;
                case BuiltInType.XDT_YEARMONTHDURATION:
                    // P1Y2D aimed at xs:yearMonthDuration has a non-zero day field, so ME1020 is
                    // raised before YearMonthDurationValue parses the text.
                    if (isDayTime || isDuration)
                        throw MediatorMessage.createException(
                            "ME1020",
                            new String[]{string,
                                BuiltInType.asString(targetType, "xs", "xs")});
                    item = YearMonthDurationValue.makeYearMonthDurationValue(string).asAtomic();
                    break;
                case BuiltInType.XDT_DAYTIMEDURATION:
                    // Symmetric rule: any non-zero year or month field rules out
                    // xs:dayTimeDuration, so P1M is refused here.
                    if (isYearMonth || isDuration)
                        throw MediatorMessage.createException(
                            "ME1020",
                            new String[]{string,
                                BuiltInType.asString(targetType, "xs", "xs")});
                    item = DayTimeDurationValue.makeDayTimeDurationValue(string).asAtomic();
                    break;
                default:
                    // The public overload only sends the three duration ids, so this message-less
                    // exception is not reached through it.
                    throw new XQueryException();
            }
        } catch (XPathException e) {
            throw MediatorMessage.createException("ME1019",
                new String[]{string, BuiltInType.asString(targetType, "xs", "xs")}, e);
        }
        return item;
    }

    /**
     * Builds an integer-family value from a BigInteger; xs:decimal and xs:integer keep arbitrary
     * magnitude, while every subtype is range-checked first and then built either as Int64Value or
     * as a narrowed BigIntegerValue.
     */
    private static Item convertBigInteger(BigInteger value, int targetType)
        throws XQueryException {
        AtomicValue item = null;
        try {
            switch (targetType) {
                case BuiltInType.XS_DECIMAL:
                    item = new DecimalValue(new BigDecimal(value));
                    break;
                // No range check for xs:integer, since a BigInteger of any size is a valid
                // xs:integer.
                case BuiltInType.XS_INTEGER:
                    item = new BigIntegerValue(value);
                    break;
                // Unbounded subtypes stay BigIntegerValue; checkRange has already enforced the
                // sign rule, for example rejecting 1 for xs:nonPositiveInteger.
                case BuiltInType.XS_NONPOSITIVEINTEGER:
                    checkRange(value, targetType);
                    item = new BigIntegerValue(value);
                    ((BigIntegerValue)item).convertToSubType(
                        BuiltInAtomicType.NON_POSITIVE_INTEGER, false);
                    break;
                case BuiltInType.XS_NEGATIVEINTEGER:
                    checkRange(value, targetType);
                    item = new BigIntegerValue(value);
                    ((BigIntegerValue)item).convertToSubType(
                        BuiltInAtomicType.NEGATIVE_INTEGER, false);
                    break;
                // checkRange first confirms the value lies within long bounds, so longValue is
                // exact; 2^63 aimed at xs:long is rejected there, whereas longValue alone would
                // wrap it to Long.MIN_VALUE.
                case BuiltInType.XS_LONG:
                    checkRange(value, targetType);
                    item = new Int64Value(value.longValue(),
                        BuiltInAtomicType.LONG, false);
                    break;
                case BuiltInType.XS_INT:
                    checkRange(value, targetType);
                    item = new Int64Value(value.longValue(),
                        BuiltInAtomicType.INT, false);
                    break;
                case BuiltInType.XS_SHORT:
                    checkRange(value, targetType);
                    item = new Int64Value(value.longValue(),
                        BuiltInAtomicType.SHORT, false);
                    break;
                case BuiltInType.XS_BYTE:
                    checkRange(value, targetType);
                    item = new Int64Value(value.longValue(),
                        BuiltInAtomicType.BYTE, false);
                    break;
                case BuiltInType.XS_NONNEGATIVEINTEGER:
                    checkRange(value, targetType);
                    item = new BigIntegerValue(value);
                    ((BigIntegerValue)item).convertToSubType(
                        BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
                    break;
                // xs:unsignedLong can exceed a long, so it stays a BigIntegerValue after
                // checkRange confirms 0 through 18446744073709551615.
                case BuiltInType.XS_UNSIGNEDLONG:
                    checkRange(value, targetType);
                    item = new BigIntegerValue(value);
                    ((BigIntegerValue)item).convertToSubType(
                        BuiltInAtomicType.UNSIGNED_LONG, false);
                    break;
                case BuiltInType.XS_UNSIGNEDINT:
                    checkRange(value, targetType);
                    item = new Int64Value(value.longValue(),
                        BuiltInAtomicType.UNSIGNED_INT, false);
                    break;
                case BuiltInType.XS_UNSIGNEDSHORT:
                    checkRange(value, targetType);
                    item = new Int64Value(value.longValue(),
                        BuiltInAtomicType.UNSIGNED_SHORT, false);
                    break;
                case BuiltInType.XS_UNSIGNEDBYTE:
                    checkRange(value, targetType);
                    item = new Int64Value(value.longValue(),
                        BuiltInAtomicType.UNSIGNED_BYTE, false);
                    break;
                case BuiltInType.XS_POSITIVEINTEGER:
                    checkRange(value, targetType);
                    item = new BigIntegerValue(value);
                    ((BigIntegerValue)item).convertToSubType(
                        BuiltInAtomicType.POSITIVE_INTEGER, false);
                    break;
                default:
                    throw new XQueryException();
            }
        } catch (XPathException e) {
            // An XPathException from construction is reported as ME1019 with the decimal text of
            // the BigInteger.
            throw MediatorMessage.createException("ME1019",
                new String[]{value.toString(),
                    BuiltInType.asString(targetType, "xs", "xs")}, e);
        }
        return item;
    }

    /**
     * A null target keeps the value as an unbounded xs:integer; a declared target must satisfy
     * isXsDecimal and its id selects the range check.
     */
    public static Item convertBigInteger(BigInteger value, XQType targetType)
        throws XQueryException {
        if (targetType == null) {
            return convertBigInteger(value, BuiltInType.XS_INTEGER);
        }

        if (!targetType.isXsDecimal()) {
            throw exceptionFailedToMap(BigInteger.class, targetType);
        }

        return convertBigInteger(value, targetType.getBuiltInAtomicTypeId());
    }

    /**
     * Builds a numeric value from a BigDecimal; only xs:decimal keeps a fractional part, and every
     * integer target passes checkRange(BigDecimal), which requires a zero scale before the value
     * is truncated to BigInteger or long.
     */
    private static Item convertBigDecimal(BigDecimal value, int targetType)
        throws XQueryException {
        AtomicValue item = null;
        try {
            switch (targetType) {
                case BuiltInType.XS_DECIMAL:
                    // xs:decimal takes the BigDecimal unchecked, so a value such as 12.50 keeps
                    // its fraction.
                    item = new DecimalValue(value);
                    break;
                case BuiltInType.XS_INTEGER:
                    // The scale check makes toBigInteger exact: new BigDecimal("12") passes, while
                    // "12.50" has scale 2 and "1.0" has scale 1, so both are refused with ME1020
                    // even though the second is integral.
                    checkRange(value, targetType);

                    item = new BigIntegerValue(value.toBigInteger());
                    break;
                case BuiltInType.XS_NONPOSITIVEINTEGER:
                    checkRange(value, targetType);
                    item = new BigIntegerValue(value.toBigInteger());
                    ((BigIntegerValue)item).convertToSubType(
                        BuiltInAtomicType.NON_POSITIVE_INTEGER, false);
                    break;
                case BuiltInType.XS_NEGATIVEINTEGER:
                    checkRange(value, targetType);
                    item = new BigIntegerValue(value.toBigInteger());
                    ((BigIntegerValue)item).convertToSubType(
                        BuiltInAtomicType.NEGATIVE_INTEGER, false);
                    break;
                case BuiltInType.XS_LONG:
                    // For the long-sized types checkRange has confirmed both a zero scale and long
                    // bounds, so longValue neither truncates nor wraps.
                    checkRange(value, targetType);
                    item = new Int64Value(value.longValue(),
                        BuiltInAtomicType.LONG, false);
                    break;
                case BuiltInType.XS_INT:
                    checkRange(value, targetType);
                    item = new Int64Value(value.longValue(),
                        BuiltInAtomicType.INT, false);
                    break;
                case BuiltInType.XS_SHORT:
                    checkRange(value, targetType);
                    item = new Int64Value(value.longValue(),
                        BuiltInAtomicType.SHORT, false);
                    break;
                case BuiltInType.XS_BYTE:
                    checkRange(value, targetType);
                    item = new Int64Value(value.longValue(),
                        BuiltInAtomicType.BYTE, false);
                    break;
                case BuiltInType.XS_NONNEGATIVEINTEGER:
                    checkRange(value, targetType);
                    item = new BigIntegerValue(value.toBigInteger());
                    ((BigIntegerValue)item).convertToSubType(
                        BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
                    break;
                case BuiltInType.XS_UNSIGNEDLONG:
                    checkRange(value, targetType);
                    item = new BigIntegerValue(value.toBigInteger());
                    ((BigIntegerValue)item).convertToSubType(
                        BuiltInAtomicType.UNSIGNED_LONG, false);
                    break;
                case BuiltInType.XS_UNSIGNEDINT:
                    checkRange(value, targetType);
                    item = new Int64Value(value.longValue(),
                        BuiltInAtomicType.UNSIGNED_INT, false);
                    break;
                case BuiltInType.XS_UNSIGNEDSHORT:
                    checkRange(value, targetType);
                    item = new Int64Value(value.longValue(),
                        BuiltInAtomicType.UNSIGNED_SHORT, false);
                    break;
                case BuiltInType.XS_UNSIGNEDBYTE:
                    checkRange(value, targetType);
                    item = new Int64Value(value.longValue(),
                        BuiltInAtomicType.UNSIGNED_BYTE, false);
                    break;
                case BuiltInType.XS_POSITIVEINTEGER:
                    checkRange(value, targetType);
                    item = new BigIntegerValue(value.toBigInteger());
                    ((BigIntegerValue)item).convertToSubType(
                        BuiltInAtomicType.POSITIVE_INTEGER, false);
                    break;
                default:
                    throw new XQueryException();
            }
        } catch (XPathException e) {
            throw MediatorMessage.createException("ME1019",
                new String[]{value.toString(),
                    BuiltInType.asString(targetType, "xs", "xs")}, e);
        }
        return item;
    }

    /**
     * Converts BigDecimal to Saxon AtomicValue ([i|D]ecimalValue).
     *
     * @param value        big decimal.
     * @param targetType target type.
     * @return the result of conversion.
     * @throws XQueryException
     */
    public static Item convertBigDecimal(BigDecimal value, XQType targetType)
        throws XQueryException {
        // A null target keeps the full precision as xs:decimal; any declared target must satisfy
        // isXsDecimal, and integer targets then require a whole-number scale.
        if (targetType == null) {
            return convertBigDecimal(value, BuiltInType.XS_DECIMAL);
        }

        if (!targetType.isXsDecimal()) {
            throw exceptionFailedToMap(BigDecimal.class, targetType);
        }

        return convertBigDecimal(value, targetType.getBuiltInAtomicTypeId());
    }

    /**
     * Parses the document at systemId with the given XMLReader into a Saxon node.
     *
     * @param omFactory
     * @param reader
     * @param systemId
     * @return Saxon NodeInfo
     * @throws XQueryException
     */
    public static Item convertDocument(ObjectModelFactory omFactory,
                                       XMLReader reader,
                                       String systemId) throws XQueryException {

        // Parses with the caller's XMLReader into a tree built by the controller's Builder; the
        // reader's content handler is replaced, so the reader is not left as it was configured.
        Controller controller = omFactory.getController();
        Builder builder = controller.makeBuilder();

        PipelineConfiguration pipeLine = controller.makePipelineConfiguration();

        // The ReceivingContentHandler turns SAX callbacks into Saxon receiver events and forwards
        // them to the builder, which needs the pipeline configuration set before any event
        // arrives.
        ReceivingContentHandler rch = new ReceivingContentHandler();
        rch.setPipelineConfiguration(pipeLine);
        rch.setReceiver(builder);
        try {
            reader.setContentHandler(rch);
            // Registering the same handler for lexical events lets comments and CDATA boundaries
            // reach the builder; a reader that does not recognise this property throws a
            // SAXException subclass, reported as ME1021 like a parse error.
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", rch);
            reader.parse(systemId);
        } catch (IOException ioe) {
            throw MediatorMessage.createException("ME1021", ioe);
        } catch (SAXException saxe) {
            throw MediatorMessage.createException("ME1021", saxe);
        }
        // The builder's current root is the document node produced by the parse.
        return builder.getCurrentRoot();
    }

    /**
     * Converts Source into Saxon NodeInfo.
     *
     * @param omFactory
     * @param source
     * @param targetType
     * @return Saxon NodeInfo
     * @throws XQueryException
     */
    public static Item convertDocument(ObjectModelFactory omFactory,
                                       Source source,
                                       XQType targetType)
        throws XQueryException {

        // Unlike the value converters, this overload requires a non-null target, and that target
        // must be a document type before any source is read.
        assert source != null;
        assert targetType != null;

        // checks type
        validateTypeForDocument(targetType);

        // DOMSource optimization
        if (source instanceof DOMSource) {
            // The node held by the DOMSource is converted directly by convertDOMNode, choosing the
            // conversion by the node's own kind, with no Builder involved.
            Node domNode = ((DOMSource)source).getNode();
            return convertDOMNode(omFactory, domNode);
        }

        // StAXSource optimization
        if (DDXQCustomURIResolver.isStAXSource(source)) {
            // A StAX source is unpacked into its XMLStreamReader; a TransformerException from that
            // step is wrapped without a mediator message code.
            XMLStreamReader reader = null;
            try {
                reader = DDXQCustomURIResolver.getXMLStreamReaderFromStAXSource(source);
            } catch (TransformerException e) {
                throw new XQueryException(e);
            }

            Controller controller = omFactory.getController();
            Builder builder = controller.makeBuilder();

            PipelineConfiguration pipeLine = controller.makePipelineConfiguration();

            // StaxBridge presents the stream reader as a pull source, and Sender pushes its events
            // into the builder, which then holds the resulting tree.
            StaxBridge bridge = new StaxBridge();
            bridge.setXMLStreamReader(reader);
            PullSource pullSource = new PullSource(bridge);

            try {
                new Sender(pipeLine).send(pullSource, builder);
            } catch (XPathException e) {
                // Parse failures from the StAX path carry the source's system id into the reported
                // exception.
                throw MediatorMessage.createXMLParseXQueryException(e, source.getSystemId());
            }
            return builder.getCurrentRoot();
        }

        // general cases
        Controller controller = omFactory.getController();

        // Any other Source is handed to Sender, which pushes its content into a fresh builder from
        // the controller.
        Builder builder = controller.makeBuilder();

        PipelineConfiguration pipeLine = controller.makePipelineConfiguration();

        try {
            new Sender(pipeLine).send(source, builder);
        } catch (XPathException e) {
            throw MediatorMessage.createXMLParseXPathException(e, source.getSystemId());
        }

        return builder.getCurrentRoot();
    }

    /**
     * Fails with ME1021 unless the type is a document type; convertDocument(Source) calls this
     * before reading anything.
     */
    public static void validateTypeForDocument(XQType type)
        throws XQueryException {
        if (!type.isDocument()) {
            throw MediatorMessage.createException("ME1021");
        }
    }

    /**
     * Checks that a DOM node's kind fits the requested XQType, throwing ME1017 with the DOM
     * interface name on a mismatch; it returns normally when the kinds agree.
     */
    public static void conversionRuleForNode(Node node, XQType targetType) throws XQueryException {
        // With a null target no check is made at all, not even the unknown-kind check, so a node
        // of any kind passes.
        if (targetType != null) {
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    if (!targetType.isElement()) {
                        throw exceptionFailedToMap(Element.class, targetType);
                    }
                    break;
                case Node.ATTRIBUTE_NODE:
                    if (!targetType.isAttribute()) {
                        throw exceptionFailedToMap(Attr.class, targetType);
                    }
                    break;
                case Node.TEXT_NODE:
                    if (!targetType.isText()) {
                        throw exceptionFailedToMap(Text.class, targetType);
                    }
                    break;
                // CDATA sections count as text, so they are accepted wherever a text-node target
                // is.
                case Node.CDATA_SECTION_NODE:
                    if (!targetType.isText()) {
                        throw exceptionFailedToMap(CDATASection.class, targetType);
                    }
                    break;
                case Node.PROCESSING_INSTRUCTION_NODE:
                    if (!targetType.isPI()) {
                        throw exceptionFailedToMap(ProcessingInstruction.class,
                            targetType);
                    }
                    break;
                case Node.COMMENT_NODE:
                    if (!targetType.isComment()) {
                        throw exceptionFailedToMap(Comment.class, targetType);
                    }
                    break;
                case Node.DOCUMENT_NODE:
                    if (!targetType.isDocument()) {
                        throw exceptionFailedToMap(Document.class, targetType);
                    }
                    break;
                // A DocumentFragment is accepted for a document target, matching convertDOMNode,
                // which converts fragments alongside documents.
                case Node.DOCUMENT_FRAGMENT_NODE:
                    if (!targetType.isDocument()) {
                        throw exceptionFailedToMap(DocumentFragment.class, targetType);
                    }
                    break;
                default:
                    // Other DOM kinds such as entity references fail with ME1003 when a target is
                    // given.
                    throw MediatorMessage.createException("ME1003");
            }
        }
    }

    /**
     * Converts an XQueryStreamReader into a Saxon item.
     *
     * @param omFactory
     * @param reader
     * @return
     * @throws XQueryException
     */
    public static Item convertXQueryStream(ObjectModelFactory omFactory,
                                XQueryStreamReader reader) throws XQueryException {
        // The factory supplies the converter, which consumes the stream reader and returns its
        // result as a single Saxon item.
        XQueryStreamReaderToSaxon streamReaderToSaxon = omFactory.createXQueryStreamReaderToSaxon();
        return streamReaderToSaxon.process(reader).asItem();
    }

    /**
     * Converts DOM node into a Saxon node.
     *
     * @param omFactory
     * @param domNode
     * @param targetType
     * @return
     * @throws XQueryException
     */
    public static Item convertDOMNode(ObjectModelFactory omFactory,
                                      Node domNode,
                                      XQType targetType)
        throws XQueryException {

        // The kind check runs before any conversion, so a mismatch fails without creating any
        // Saxon node.
        conversionRuleForNode(domNode, targetType);
        // convert node itself
        return convertDOMNode(omFactory, domNode);
    }

    /**
     * Converts DOM node into a Saxon node.
     *
     * @param omFactory
     * @param domNode
     * @return
     * @throws XQueryException
     */
    public static Item convertDOMNode(ObjectModelFactory omFactory,
                                      Node domNode)
        throws XQueryException {
        // Documents, fragments and elements are handed to the factory, while the remaining node
        // kinds are rebuilt as parentless Orphan nodes holding just a name and string value.
        Item item;
        switch (domNode.getNodeType()) {
            case Node.ELEMENT_NODE:
            case Node.DOCUMENT_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
                // These three kinds are converted by the factory's convertNodeToItem, so the whole
                // subtree handling is left to that method.
                item = omFactory.convertNodeToItem(domNode);
                break;
            case Node.ATTRIBUTE_NODE:
                Attr domattr = (Attr)domNode;
                // The attribute becomes a parentless Orphan carrying only its name and string
                // value, so it has no link back to its DOM owner element.
                Orphan attr = omFactory.makeOrphan();
                attr.setNodeKind(org.w3c.dom.Node.ATTRIBUTE_NODE);
                // --- Set TypeAnnotation
                attr.setTypeAnnotation(StandardNames.XS_UNTYPED_ATOMIC);

                String prefix = domattr.getPrefix();
                // Missing prefix and namespace become empty strings, so an unqualified attribute
                // is allocated with "" for both.
                prefix = prefix == null ? "" : prefix;
                String uri = domattr.getNamespaceURI();
                uri = uri == null ? "" : uri;
                String localName = domattr.getLocalName();
                // DOM returns a null local name for nodes created with non-namespace-aware
                // methods, so the qualified name from getName is used instead.
                if (localName == null) {
                    localName = domattr.getName();
                }
                // The name triple is registered through the factory, and the returned code is what
                // the Orphan stores as its name.
                int nameCode = omFactory.allocate(prefix, uri, localName);
                attr.setNameCode(nameCode);
                // --- Set StringValue
                attr.setStringValue(domattr.getValue());

                item = attr;
                break;
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                CharacterData domcharacters = (CharacterData)domNode;
                // Text and CDATA both become a plain text Orphan holding the character data, so
                // the CDATA boundary is not kept.
                Orphan text = omFactory.makeOrphan();
                text.setNodeKind(org.w3c.dom.Node.TEXT_NODE);
                // --- Set StringValue
                text.setStringValue(domcharacters.getData());

                item = text;
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                ProcessingInstruction dompi = (ProcessingInstruction)domNode;
                // The PI target is allocated as a name with empty prefix and namespace, and the PI
                // data becomes the string value.
                Orphan pi = omFactory.makeOrphan();
                pi.setNodeKind(org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE);
                // --- Set NameCode
                pi.setNameCode(omFactory.allocate("", "", dompi.getTarget()));
                // --- Set StringValue
                pi.setStringValue(dompi.getData());

                item = pi;
                break;
            case Node.COMMENT_NODE:
                Comment domcomment = (Comment)domNode;
                // A comment keeps only its data as the string value; it has no name code.
                Orphan comment = omFactory.makeOrphan();
                comment.setNodeKind(org.w3c.dom.Node.COMMENT_NODE);
                // --- Set StringValue
                comment.setStringValue(domcomment.getData());

                item = comment;
                break;
            default:
                // Any other kind, such as an entity reference, fails with ME1003;
                // conversionRuleForNode only raises that for a non-null target, so this is where
                // unchecked calls fail.
                throw MediatorMessage.createException("ME1003");
        }

        return item;
    }

    /**
     * Same gate as the other converters: a null target or an xs:QName target produce the same
     * value.
     */
    private static Item convertQName(QName value, XQType targetType)
        throws XQueryException {
        if (targetType == null) {
            return convertQName(value);
        }

        if (!targetType.isXsQName()) {
            throw exceptionFailedToMap(QName.class, targetType);
        }

        return convertQName(value);
    }

    /**
     * Converts QName to Saxon QNameValue.
     */
    private static AtomicValue convertQName(QName value) throws XQueryException {
        // The prefix, namespace and local part are taken from the QName, and Name10Checker
        // supplies the name rules applied by the QNameValue constructor; a rejected name is
        // reported as ME1019 with "xs:QName".
        try {
            return new QNameValue(value.getPrefix(), value.getNamespaceURI(),
                value.getLocalPart(), BuiltInAtomicType.QNAME, Name10Checker.getInstance());

        } catch (XPathException xpe) {
            throw MediatorMessage.createException("ME1019",
                new String[]{value.toString(), "xs:QName"}, xpe);
        }
    }

    /**
     * Converts (internal object) to Saxon AtomicValue.
     *
     * @param o       java object
     * @param builtInType built-in atomic type id
     * @return result of conversion
     * @throws XQueryException
     */
    public static AtomicValue convertObjectXQJ020(Object o, int builtInType)
        throws XQueryException {

        // Builds a value from an object whose Java class must already match the type id, since
        // each branch casts directly; for example the xs:int branch expects an Integer and a Long
        // there throws ClassCastException.
        switch (builtInType) {

            // The string goes into the value without any validation, unlike the restricted-string
            // branch below.
            case BuiltInType.XDT_UNTYPEDATOMIC:
                return new UntypedAtomicValue((String)o);

            case BuiltInType.XS_STRING:
                return new StringValue((String)o);
            case BuiltInType.XS_NORMALIZEDSTRING:
            case BuiltInType.XS_TOKEN:
            case BuiltInType.XS_LANGUAGE:
            case BuiltInType.XS_NMTOKEN:
            case BuiltInType.XS_NAME:
            case BuiltInType.XS_NCNAME:
            case BuiltInType.XS_ID:
            case BuiltInType.XS_IDREF:
            case BuiltInType.XS_ENTITY:
                // The restricted string types are validated through makeRestrictedString; this
                // method declares XQueryException only, so the result of a rejected value follows
                // from what that call throws.
                return StringValue.makeRestrictedString(
                    (String)o,
                    BuiltInType.ellefen2saxonatomictype(builtInType),
                    Name10Checker.getInstance()).asAtomic();

            case BuiltInType.XS_FLOAT:
                return new FloatValue(((Float)o).floatValue());

            case BuiltInType.XS_DOUBLE:
                return new DoubleValue(((Double)o).doubleValue());

            case BuiltInType.XS_DECIMAL:
                return new DecimalValue((BigDecimal)o);

            case BuiltInType.XS_INTEGER:
                return new BigIntegerValue((BigInteger)o);

            // The unbounded integer subtypes expect a BigInteger, wrapped and narrowed with
            // convertToSubType with no range check in this method.
            case BuiltInType.XS_NONPOSITIVEINTEGER: {
                BigIntegerValue v = new BigIntegerValue((BigInteger)o);
                v.convertToSubType(BuiltInAtomicType.NON_POSITIVE_INTEGER, false);
                return v;
            }

            case BuiltInType.XS_NEGATIVEINTEGER: {
                BigIntegerValue v = new BigIntegerValue((BigInteger)o);
                v.convertToSubType(BuiltInAtomicType.NEGATIVE_INTEGER, false);
                return v;
            }

            // The signed long-sized types expect the Java wrapper of the same width, such as Long
            // for xs:long and Byte for xs:byte.
            case BuiltInType.XS_LONG:
                return new Int64Value(((Long)o).longValue(), BuiltInAtomicType.LONG, false);

            case BuiltInType.XS_INT:
                return new Int64Value(((Integer)o).longValue(), BuiltInAtomicType.INT, false);
            case BuiltInType.XS_SHORT:
                return new Int64Value(((Short)o).longValue(), BuiltInAtomicType.SHORT, false);
            case BuiltInType.XS_BYTE:
                return new Int64Value(((Byte)o).longValue(), BuiltInAtomicType.BYTE, false);

            case BuiltInType.XS_NONNEGATIVEINTEGER: {
                BigIntegerValue v = new BigIntegerValue((BigInteger)o);
                v.convertToSubType(BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
                return v;
            }

            case BuiltInType.XS_UNSIGNEDLONG: {
                BigIntegerValue v = new BigIntegerValue((BigInteger)o);
                v.convertToSubType(BuiltInAtomicType.UNSIGNED_LONG, false);
                return v;
            }
            // The unsigned types expect the next wider wrapper: Long for xs:unsignedInt, Integer
            // for xs:unsignedShort and Short for xs:unsignedByte.
            case BuiltInType.XS_UNSIGNEDINT:
                return new Int64Value(((Long)o).longValue(), BuiltInAtomicType.UNSIGNED_INT, false);
            case BuiltInType.XS_UNSIGNEDSHORT:
                return new Int64Value(((Integer)o).longValue(), BuiltInAtomicType.UNSIGNED_SHORT, false);
            case BuiltInType.XS_UNSIGNEDBYTE:
                return new Int64Value(((Short)o).longValue(), BuiltInAtomicType.UNSIGNED_BYTE, false);

            case BuiltInType.XS_POSITIVEINTEGER: {
                BigIntegerValue v = new BigIntegerValue((BigInteger)o);
                v.convertToSubType(BuiltInAtomicType.POSITIVE_INTEGER, false);
                return v;
            }

            // Durations and the date/time types return null from this method, so callers must
            // supply these another way or accept a null result.
            case BuiltInType.XS_DURATION:
            case BuiltInType.XDT_YEARMONTHDURATION:
            case BuiltInType.XDT_DAYTIMEDURATION:
            case BuiltInType.XS_DATETIME:
            case BuiltInType.XS_DATE:
            case BuiltInType.XS_TIME:
            case BuiltInType.XS_GYEARMONTH:
            case BuiltInType.XS_GYEAR:
            case BuiltInType.XS_GMONTHDAY:
            case BuiltInType.XS_GDAY:
            case BuiltInType.XS_GMONTH:
                // Durations and date/time types are not supported here
                return null;

            case BuiltInType.XS_BOOLEAN:
                return BooleanValue.get(((Boolean)o).booleanValue());

            case BuiltInType.XS_BASE64BINARY:
                return new Base64BinaryValue((byte[])o);

            case BuiltInType.XS_HEXBINARY:
                return new HexBinaryValue((byte[])o);

            // The URI's string form is wrapped directly as an AnyURIValue.
            case BuiltInType.XS_ANYURI:
                return new AnyURIValue(((URI)o).toString());

            // The three-argument QNameValue constructor is used here, unlike convertQName, which
            // also passes the QName type and a name checker.
            case BuiltInType.XS_QNAME:
                return new QNameValue(((QName)o).getPrefix(),
                    ((QName)o).getNamespaceURI(),
                    ((QName)o).getLocalPart());

            default:
                // An unlisted id trips the assertion and returns null once assertions are
                // disabled.
                assert false;
                return null;
        }
    }

    /**
     * Converts object to a Saxon item.
     *
     * @param o          java object.
     * @param targetType target type.
     * @return result of conversion.
     * @throws XQueryException
     */
    public static Item convertObject(ObjectModelFactory omFactory, Object o, XQType targetType)
        throws XQueryException {
        // Dispatch is by the first matching instanceof test, each boxed or reference type going to
        // its typed converter with the same optional target; the tests are disjoint except among
        // DOM interfaces.
        if (o instanceof Boolean) {
            return convertBoolean(((Boolean)o).booleanValue(), targetType);
        } else if (o instanceof Byte) {
            return convertByte(((Byte)o).byteValue(), targetType);
        } else if (o instanceof Float) {
            return convertFloat(((Float)o).floatValue(), targetType);
        } else if (o instanceof Double) {
            return convertDouble(((Double)o).doubleValue(), targetType);
        } else if (o instanceof Integer) {
            return convertInt(((Integer)o).intValue(), targetType);
        } else if (o instanceof Long) {
            return convertLong(((Long)o).longValue(), targetType);
        } else if (o instanceof Short) {
            return convertShort(((Short)o).shortValue(), targetType);
        } else if (o instanceof String) {
            return convertString((String)o, targetType);
        } else if (o instanceof BigDecimal) {
            return convertBigDecimal((BigDecimal)o, targetType);
        } else if (o instanceof BigInteger) {
            return convertBigInteger((BigInteger)o, targetType);
        } else if (o instanceof byte[]) {
            return convertByteArray((byte[])o, targetType);
        } else if (o instanceof QName) {
            return convertQName((QName)o, targetType);
        } else if (o instanceof Document) {
            // Each DOM node type is converted with the node-kind check against the target; a
            // CDATASection is a Text in DOM, so it takes the Text branch.
            return convertDOMNode(omFactory, (Document)o, targetType);
        } else if (o instanceof Element) {
            return convertDOMNode(omFactory, (Element)o, targetType);
        } else if (o instanceof Attr) {
            return convertDOMNode(omFactory, (Attr)o, targetType);
        } else if (o instanceof Comment) {
            return convertDOMNode(omFactory, (Comment)o, targetType);
        } else if (o instanceof ProcessingInstruction) {
            return convertDOMNode(omFactory, (ProcessingInstruction)o, targetType);
        } else if (o instanceof Text) {
            return convertDOMNode(omFactory, (Text)o, targetType);
        } else if (o instanceof DocumentFragment) {
            return convertDOMNode(omFactory, (DocumentFragment)o, targetType);
        } else {
            // Only the direct superclass's name is compared, so a Duration or XMLGregorianCalendar
            // implementation that extends another subclass is not recognised and ends in ME1018.
            Class c = o.getClass();
            Class sc = c.getSuperclass();
            if (sc != null) {
                if (sc.getName().equals("javax.xml.datatype.Duration"))
                    return convertDuration(o, targetType);
                else if (sc.getName().equals("javax.xml.datatype.XMLGregorianCalendar"))
                    return convertXMLGregorianCalendar(o, targetType);
            }
        }
        // Reached for every unmatched class; a null object also arrives here after failing every
        // instanceof test, and its getClass call throws NullPointerException.
        throw MediatorMessage.createException("ME1018", o.getClass().toString());
    }

    /**
     * Uses the fully qualified class name, such as "java.lang.Short", as the source text of the
     * message.
     */
    private static XQueryException exceptionFailedToMap(Class source, XQType target) {
        return exceptionFailedToMap(source.getName(), target);
    }

    private static XQueryException exceptionFailedToMap(String source, XQType target) {
        // Names with the xdt prefix are shown under xs: "xdt:untypedAtomic" becomes "xs" plus
        // ":untypedAtomic", giving "xs:untypedAtomic"; a null target leaves the type slot null.
        String displayType = target == null ? null : target.toDisplayType().toString();
        if (displayType != null && displayType.startsWith("xdt"))
            displayType = "xs" + displayType.substring(3);
        return MediatorMessage.createException("ME1017", new String[]{source, displayType});
    }

    /**
     * Calls a public no-argument method looked up on the object's direct superclass; because
     * Method.invoke dispatches virtually, an override such as toString in the runtime class is
     * still the one that runs.
     */
    public static Object reflectGetMethod(Object obj, String methodName) throws XQueryException {
        try {
            Class clss = obj.getClass();
            Class superClass = clss.getSuperclass();
            // The method must be public and declared on or inherited by the superclass; if it
            // cannot be found there the lookup fails and ME1024 is raised.
            Method getter = superClass.getMethod(methodName, null);
            return getter.invoke(obj, null);
        } catch (NoSuchMethodException e) {
            throw MediatorMessage.createException("ME1024", e);
        } catch (IllegalAccessException e) {
            throw MediatorMessage.createException("ME1024", e);
        } catch (InvocationTargetException e) {
            // An exception thrown by the invoked getter itself is unwrapped from
            // InvocationTargetException so ME1026 carries the real cause.
            throw MediatorMessage.createException("ME1026", e.getTargetException());
        } catch (Exception e) {
            // Anything else, such as a NullPointerException for a null object, is also reported as
            // ME1026.
            throw MediatorMessage.createException("ME1026", e);
        }
    }

    /**
     * BigDecimalの範囲チェックを行う。
     *
     * @param value 検査する値
     * @param targetType   型ID
     */
    static void checkRange(BigDecimal value, int targetType)
        throws XQueryException {
        // Checks scale value is zero
        if (0 != value.scale()) {
            // A BigDecimal with non-zero scale cannot go to an integer type: 5.0 has scale 1 and
            // is refused, while a BigDecimal with value 5 and scale 0 goes on to the BigInteger
            // check.
            throw MediatorMessage.createException("ME1020",
                new Object[]{value.toString(),
                    BuiltInType.asString(targetType, "xs", "xs")});
        }

        // With scale zero the conversion to BigInteger is exact, so the integer bounds below see
        // the full value.
        checkRange(value.toBigInteger(), targetType);
    }

    /**
     * BigIntegerの範囲チェックを行う。
     *
     * @param value 検査する値
     * @param targetType   型ID
     */
    static void checkRange(BigInteger value, int targetType)
        throws XQueryException {
        // Checks a BigInteger against the bounds of an integer type id, throwing ME1020 with its
        // decimal text on failure; xs:decimal and xs:integer accept any value.
        switch (targetType) {
            case BuiltInType.XS_DECIMAL:
            case BuiltInType.XS_INTEGER:
                return;
            case BuiltInType.XS_NONPOSITIVEINTEGER:
                if (value.compareTo(ZERO_AS_BIGINT) > 0) {
                    throw MediatorMessage.createException("ME1020",
                        new Object[]{value.toString(),
                            BuiltInType.asString(targetType, "xs", "xs")});
                }
                break;
            case BuiltInType.XS_NEGATIVEINTEGER:
                if (value.compareTo(ZERO_AS_BIGINT) >= 0) {
                    throw MediatorMessage.createException("ME1020",
                        new Object[]{value.toString(),
                            BuiltInType.asString(targetType, "xs", "xs")});
                }
                break;
            case BuiltInType.XS_LONG:
            case BuiltInType.XS_INT:
            case BuiltInType.XS_SHORT:
            case BuiltInType.XS_BYTE:
            case BuiltInType.XS_UNSIGNEDINT:
            case BuiltInType.XS_UNSIGNEDSHORT:
            case BuiltInType.XS_UNSIGNEDBYTE:
                // Long-sized types are checked in two stages: first against long bounds so
                // longValue cannot wrap, then through checkRange(long); 40000 aimed at xs:short
                // passes the first stage and fails the second.
                if ((value.compareTo(MAX_LONG_AS_BIGINT) > 0)
                    || (value.compareTo(MIN_LONG_AS_BIGINT) < 0)) {
                    throw MediatorMessage.createException("ME1020",
                        new Object[]{value.toString(),
                            BuiltInType.asString(targetType, "xs", "xs")});
                }
                checkRange(value.longValue(), targetType);
                break;
            case BuiltInType.XS_NONNEGATIVEINTEGER:
                if (value.compareTo(ZERO_AS_BIGINT) < 0) {
                    throw MediatorMessage.createException("ME1020",
                        new Object[]{value.toString(),
                            BuiltInType.asString(targetType, "xs", "xs")});
                }
                break;
            case BuiltInType.XS_UNSIGNEDLONG:
                // xs:unsignedLong runs past Long.MAX_VALUE, so it is checked here against 0 and
                // MAX_ULONG_AS_BIGINT instead of through the long overload.
                if ((value.compareTo(MAX_ULONG_AS_BIGINT) > 0)
                    || (value.compareTo(ZERO_AS_BIGINT) < 0)) {
                    throw MediatorMessage.createException("ME1020",
                        new Object[]{value.toString(),
                            BuiltInType.asString(targetType, "xs", "xs")});
                }
                break;
            case BuiltInType.XS_POSITIVEINTEGER:
                // Zero fails for xs:positiveInteger because the test is less-or-equal, whereas
                // xs:nonNegativeInteger above accepts it.
                if (value.compareTo(ZERO_AS_BIGINT) <= 0) {
                    throw MediatorMessage.createException("ME1020",
                        new Object[]{value.toString(),
                            BuiltInType.asString(targetType, "xs", "xs")});
                }
                break;
            default:
                // An id outside the integer family fails with a message-less XQueryException.
                throw new XQueryException();
        }
    }

    /**
     * longの範囲チェックを行う。
     *
     * @param value
     * @param targetType   型ID
     */
    static void checkRange(long value, int targetType)
        throws XQueryException {
        // Chooses inclusive min and max for the target id and rejects any value outside them with
        // ME1020.
        long min = 0, max = 0;
        switch (targetType) {
            // These types admit every long, so the method returns before the bounds test.
            case BuiltInType.XS_DECIMAL:
            case BuiltInType.XS_LONG:
            case BuiltInType.XS_INTEGER:
                // No check is required because the range of long is greater.
                return;
            case BuiltInType.XS_INT:
                min = MIN_INT_AS_LONG;
                max = MAX_INT_AS_LONG;
                break;
            case BuiltInType.XS_SHORT:
                min = MIN_SHORT_AS_LONG;
                max = MAX_SHORT_AS_LONG;
                break;
            case BuiltInType.XS_BYTE:
                min = MIN_BYTE_AS_LONG;
                max = MAX_BYTE_AS_LONG;
                break;
            case BuiltInType.XS_UNSIGNEDINT:
                min = 0;
                max = MAX_UINT_AS_LONG;
                break;
            case BuiltInType.XS_UNSIGNEDSHORT:
                min = 0;
                max = MAX_USHORT_AS_LONG;
                break;
            case BuiltInType.XS_UNSIGNEDBYTE:
                min = 0;
                max = MAX_UBYTE_AS_LONG;
                break;
            case BuiltInType.XS_NEGATIVEINTEGER:
                /*
                 * （注意）-1はNEGATIVE_INTEGERの範囲内
                 */
                min = Long.MIN_VALUE;
                max = -1;
                break;
            case BuiltInType.XS_NONPOSITIVEINTEGER:
                min = Long.MIN_VALUE;
                max = 0;
                break;
            case BuiltInType.XS_NONNEGATIVEINTEGER:
            // A long cannot exceed Long.MAX_VALUE, so for these two types only the lower bound of
            // 0 can fail.
            case BuiltInType.XS_UNSIGNEDLONG:
                min = 0;
                max = Long.MAX_VALUE;
                break;
            case BuiltInType.XS_POSITIVEINTEGER:
                // Zero is refused for xs:positiveInteger because the lower bound is 1.
                min = 1;
                max = Long.MAX_VALUE;
                break;
            default:
                throw new XQueryException();
        }
        // Both bounds are inclusive: for xs:unsignedByte, 0 and 255 pass while 256 fails with
        // ME1020.
        if (value < min || value > max) {
            throw MediatorMessage.createException("ME1020",
                new Object[]{String.valueOf(value),
                    BuiltInType.asString(targetType, "xs", "xs")});
        }
    }

    /**
     * Long bounds as BigIntegers, used by checkRange(BigInteger) to make sure longValue will be
     * exact before the long-range check runs.
     */
    static final BigInteger MAX_LONG_AS_BIGINT = BigInteger.valueOf(Long.MAX_VALUE);

    static final BigInteger MIN_LONG_AS_BIGINT = BigInteger.valueOf(Long.MIN_VALUE);

    /**
     * The largest xs:unsignedLong value, 2^64 - 1, which no Java long can hold.
     */
    private static final BigInteger MAX_ULONG_AS_BIGINT = new BigInteger("18446744073709551615");

    /**
     * Zero for the BigInteger sign checks in checkRange(BigInteger).
     */
    private static final BigInteger ZERO_AS_BIGINT = BigInteger.ZERO;

}
