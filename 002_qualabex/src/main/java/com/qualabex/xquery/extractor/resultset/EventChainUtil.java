package com.qualabex.xquery.extractor.resultset;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.saxon.value.Base64BinaryValue;
import com.qualabex.xquery.saxon.value.DecimalValue;
import com.qualabex.xquery.saxon.value.DoubleValue;
import com.qualabex.xquery.saxon.value.FloatValue;
import com.qualabex.xquery.saxon.value.HexBinaryValue;
import com.qualabex.xquery.saxon.value.Value;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Turns the values of the event chain into the text the query result shows: the string value
 * that XQuery gives a value of the atomic type, e.g. "1.5" for the decimal 1.50, "1000" for the
 * double 1.0E3, "2004-05-06T07:08:09" for a timestamp.
 */
public final class EventChainUtil {

    private EventChainUtil() {
    }

    /**
     * Returns the text of a value read from the database or bound to the query.
     *
     * @param value the value, as the JDBC driver returned it, or as bound
     * @param atomicType the atomic type id of the value (BuiltInType)
     * @return the text, null for a null value
     */
    public static String ConvertObject2Characters(Object value, int atomicType) {
        if (value == null) {
            return null;
        }
        try {
            // large objects are read whole
            if (value instanceof Clob) {
                Clob clob = (Clob) value;
                return clob.getSubString(1, (int) clob.length());
            }
            if (value instanceof Blob) {
                Blob blob = (Blob) value;
                value = blob.getBytes(1, (int) blob.length());
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        if (value instanceof byte[]) {
            return (atomicType == BuiltInType.XS_BASE64BINARY) ?
                    new Base64BinaryValue((byte[]) value).getStringValue() :
                    new HexBinaryValue((byte[]) value).getStringValue();
        }

        switch (atomicType) {
            case BuiltInType.XS_BOOLEAN:
                if (value instanceof Number) {
                    return (((Number) value).intValue() != 0) ? "true" : "false";
                }
                break;
            case BuiltInType.XS_DOUBLE:
                if (value instanceof Number) {
                    return DoubleValue.doubleToString(((Number) value).doubleValue()).toString();
                }
                break;
            case BuiltInType.XS_FLOAT:
                if (value instanceof Number) {
                    return new FloatValue(((Number) value).floatValue()).getStringValue();
                }
                break;
            case BuiltInType.XS_DECIMAL:
                if (value instanceof BigDecimal) {
                    return new DecimalValue((BigDecimal) value).getStringValue();
                }
                if (value instanceof Number) {
                    return new DecimalValue(new BigDecimal(value.toString())).getStringValue();
                }
                break;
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
                // a DECIMAL column read for an integer drops its (zero) fraction
                if (value instanceof BigDecimal) {
                    return ((BigDecimal) value).toBigInteger().toString();
                }
                if (value instanceof Double || value instanceof Float) {
                    return new BigDecimal(value.toString()).toBigInteger().toString();
                }
                break;
            case BuiltInType.XS_DATETIME:
                if (value instanceof java.util.Date) {
                    return FormatDateTime(value);
                }
                break;
            case BuiltInType.XS_DATE:
                if (value instanceof java.util.Date) {
                    // yyyy-mm-dd
                    return FormatDateTime(value).substring(0, 10);
                }
                break;
            case BuiltInType.XS_TIME:
                if (value instanceof java.util.Date) {
                    // hh:mm:ss with the fraction of a timestamp
                    return FormatDateTime(value).substring(11);
                }
                break;
            default:
                break;
        }
        return value.toString();
    }

    /**
     * Returns the text of a literal of the query as XQuery shows its value: numbers in their
     * canonical form ("007" gives "7", "1.50" gives "1.5", "1e3" gives "1000"), any other text
     * unchanged.
     *
     * @param value the characters of the literal
     * @param atomicType the atomic type id of the literal (BuiltInType)
     * @return the text, null for null
     */
    public static String FormatString(String value, int atomicType) {
        if (value == null) {
            return null;
        }
        switch (atomicType) {
            case BuiltInType.XS_DOUBLE:
                return DoubleValue.doubleToString(Value.stringToNumber(value)).toString();
            case BuiltInType.XS_FLOAT:
                return new FloatValue((float) Value.stringToNumber(value)).getStringValue();
            case BuiltInType.XS_DECIMAL:
                return new DecimalValue(new BigDecimal(value.trim())).getStringValue();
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
                return new BigInteger(value.trim()).toString();
            default:
                return value;
        }
    }

    /**
     * Returns yyyy-mm-ddThh:mm:ss, followed by the fraction of the second without trailing zeros
     * when it is not zero.
     */
    private static String FormatDateTime(Object date) {
        Timestamp ts = (date instanceof Timestamp) ?
                (Timestamp) date :
                new Timestamp(((java.util.Date) date).getTime());
        // Timestamp.toString gives yyyy-mm-dd hh:mm:ss.f... without trailing zeros, at least ".0"
        String text = ts.toString();
        if (text.endsWith(".0")) {
            text = text.substring(0, text.length() - 2);
        }
        return text.substring(0, 10) + 'T' + text.substring(11);
    }
}
