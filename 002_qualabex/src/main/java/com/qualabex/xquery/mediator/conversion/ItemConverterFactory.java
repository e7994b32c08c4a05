package com.qualabex.xquery.mediator.conversion;

import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.xtuple.ObjectModelFactory;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.value.BigIntegerValue;
import com.qualabex.xquery.saxon.value.BooleanValue;
import com.qualabex.xquery.saxon.value.DecimalValue;
import com.qualabex.xquery.saxon.value.DoubleValue;
import com.qualabex.xquery.saxon.value.FloatValue;
import com.qualabex.xquery.saxon.value.Int64Value;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

import java.math.BigDecimal;

/**
 * The converter factory used by the XQJ items and result sequences. It adds the converters to
 * boolean, byte, double, float and short and the object converter to those of the base class.
 */
public class ItemConverterFactory extends AbstractItemConverterFactory {
    private static ConverterFactory instance = new ItemConverterFactory();

    private ItemConverterFactory() {
    }

    /**
     * Returns the shared factory. Like the converters it hands out, it keeps no state.
     */
    public static ConverterFactory getInstance() {
        return instance;
    }

    @Override
    public Converter getBooleanConverter() {
        return XQJItem2BooleanConverter.getInstance();
    }

    @Override
    public Converter getByteConverter() {
        return XQJItem2ByteConverter.getInstance();
    }

    @Override
    public Converter getDoubleConverter() {
        return XQJItem2DoubleConverter.getInstance();
    }

    @Override
    public Converter getFloatConverter() {
        return XQJItem2FloatConverter.getInstance();
    }

    @Override
    public Converter getShortConverter() {
        return XQJItem2ShortConverter.getInstance();
    }

    @Override
    public Converter getObjectConverter() {
        return XQJItem2ObjectConverter.getInstance();
    }

    /**
     * Narrows an integral value after checking it: a fraction or a value outside [min, max]
     * raises errorCode with the value's lexical form. The check is done in BigDecimal, so no digits
     * are lost before the comparison.
     */
    private static long checkedValue(BigDecimal bd, BigDecimal min, BigDecimal max,
            String errorCode, String lexical) throws XQueryException {
        if (!Utils.isBigDecimalIntegral(bd)
                || bd.compareTo(min) < 0 || bd.compareTo(max) > 0) {
            throw MediatorMessage.createException(errorCode, new Object[] { lexical });
        }
        return bd.longValue();
    }

    /**
     * Gives the value of an xs:decimal item or of an item of a subtype as a BigDecimal; null for
     * any other item.
     */
    private static BigDecimal decimalOf(Item i) {
        if (i instanceof Int64Value) {
            return BigDecimal.valueOf(((Int64Value) i).longValue());
        } else if (i instanceof BigIntegerValue) {
            return ((BigIntegerValue) i).asDecimal();
        } else if (i instanceof DecimalValue) {
            return ((DecimalValue) i).getDecimalValue();
        }
        return null;
    }

    /**
     * Gives the value of an integral or decimal atomic stream event as a BigDecimal; null for any
     * other type code. The reader must be on the atomic value event.
     */
    private static BigDecimal decimalOf(XQueryStreamReader xqsr) {
        switch (xqsr.getObjectAtomicType()) {
            case 14: // ITT_DECIMAL
                return (BigDecimal) xqsr.getObject();
            case 15: // ITT_INTEGER
            case 18: // ITT_LONG
                return BigDecimal.valueOf(((Long) xqsr.getObject()).longValue());
            case 19: // ITT_INT
                return BigDecimal.valueOf(((Integer) xqsr.getObject()).intValue());
            case 20: // ITT_SHORT
                return BigDecimal.valueOf(((Short) xqsr.getObject()).shortValue());
            case 21: // ITT_BYTE
                return BigDecimal.valueOf(((Byte) xqsr.getObject()).byteValue());
        }
        return null;
    }

    /**
     * Converts an xs:boolean item to a java.lang.Boolean.
     */
    private static class XQJItem2BooleanConverter implements Converter {
        private static Converter instance = new XQJItem2BooleanConverter();

        public static Converter getInstance() {
            return instance;
        }

        public Object convert(ObjectModelFactory omFactory, Item i)
                throws XQueryException {
            // Only xs:boolean is accepted; no effective boolean value is computed.
            if (i instanceof BooleanValue) {
                return ((BooleanValue) i).getBooleanValue() ? Boolean.TRUE : Boolean.FALSE;
            } else {
                throw MediatorMessage.createException("ME1001", new Object[] {
                        StaticFromSaxon.getTypeAsString(i), "boolean" });
            }
        }

        public Object convert(ObjectModelFactory omFactory, XQueryStreamReader xqsr)
                throws XQueryException {
            if (xqsr.next() == 11 && xqsr.getObjectAtomicType() == 39) { // ITT_BOOLEAN
                return xqsr.getObject();
            } else {
                throw MediatorMessage.createException("ME1001", new Object[] {
                        Utils.getTypeAsString(xqsr), "boolean" });
            }
        }
    }

    /**
     * Converts an xs:decimal item, or one of a subtype, to a java.lang.Byte; a value out of the byte
     * range raises an error.
     */
    private static class XQJItem2ByteConverter implements Converter {
        private static BigDecimal MINBYTE_AS_DECIMAL = new BigDecimal(Byte.MIN_VALUE);
        private static BigDecimal MAXBYTE_AS_DECIMAL = new BigDecimal(Byte.MAX_VALUE);
        private static Converter instance = new XQJItem2ByteConverter();

        public static Converter getInstance() {
            return instance;
        }

        public Object convert(ObjectModelFactory omFactory, Item i)
                throws XQueryException {
            BigDecimal bd = decimalOf(i);
            if (bd == null) {
                throw MediatorMessage.createException("ME1001", new Object[] {
                        StaticFromSaxon.getTypeAsString(i), "byte" });
            }
            // 128 or 1.5 raise ME1013; nothing is wrapped or truncated.
            return new Byte((byte) checkedValue(bd, MINBYTE_AS_DECIMAL, MAXBYTE_AS_DECIMAL,
                    "ME1013", i.getStringValue()));
        }

        public Object convert(ObjectModelFactory omFactory, XQueryStreamReader xqsr)
                throws XQueryException {
            if (xqsr.next() == 11) {
                BigDecimal bd = decimalOf(xqsr);
                if (bd != null) {
                    return new Byte((byte) checkedValue(bd, MINBYTE_AS_DECIMAL, MAXBYTE_AS_DECIMAL,
                            "ME1013", bd.toString()));
                }
            }
            throw MediatorMessage.createException("ME1001", new Object[] {
                    Utils.getTypeAsString(xqsr), "byte" });
        }
    }

    /**
     * Converts an xs:double item to a java.lang.Double.
     */
    private static class XQJItem2DoubleConverter implements Converter {
        private static Converter instance = new XQJItem2DoubleConverter();

        public static Converter getInstance() {
            return instance;
        }

        public Object convert(ObjectModelFactory omFactory, Item i)
                throws XQueryException {
            // No numeric promotion: an xs:float or xs:decimal item is rejected.
            if (i instanceof DoubleValue) {
                return new Double(((DoubleValue) i).getDoubleValue());
            } else {
                throw MediatorMessage.createException("ME1001", new Object[] {
                        StaticFromSaxon.getTypeAsString(i), "double" });
            }
        }

        public Object convert(ObjectModelFactory omFactory, XQueryStreamReader xqsr)
                throws XQueryException {
            if (xqsr.next() == 11 && xqsr.getObjectAtomicType() == 13) { // ITT_DOUBLE
                return xqsr.getObject();
            } else {
                throw MediatorMessage.createException("ME1001", new Object[] {
                        Utils.getTypeAsString(xqsr), "double" });
            }
        }
    }

    /**
     * Converts an xs:float item to a java.lang.Float.
     */
    private static class XQJItem2FloatConverter implements Converter {
        private static Converter instance = new XQJItem2FloatConverter();

        public static Converter getInstance() {
            return instance;
        }

        public Object convert(ObjectModelFactory omFactory, Item i)
                throws XQueryException {
            if (i instanceof FloatValue) {
                return new Float(((FloatValue) i).getFloatValue());
            } else {
                throw MediatorMessage.createException("ME1001", new Object[] {
                        StaticFromSaxon.getTypeAsString(i), "float" });
            }
        }

        public Object convert(ObjectModelFactory omFactory, XQueryStreamReader xqsr)
                throws XQueryException {
            if (xqsr.next() == 11 && xqsr.getObjectAtomicType() == 12) { // ITT_FLOAT
                return xqsr.getObject();
            } else {
                throw MediatorMessage.createException("ME1001", new Object[] {
                        Utils.getTypeAsString(xqsr), "float" });
            }
        }
    }

    /**
     * Converts an xs:decimal item, or one of a subtype, to a java.lang.Short; a value out of the short
     * range raises an error.
     */
    private static class XQJItem2ShortConverter implements Converter {
        private static BigDecimal MINSHORT_AS_DECIMAL = new BigDecimal(Short.MIN_VALUE);
        private static BigDecimal MAXSHORT_AS_DECIMAL = new BigDecimal(Short.MAX_VALUE);
        private static Converter instance = new XQJItem2ShortConverter();

        public static Converter getInstance() {
            return instance;
        }

        public Object convert(ObjectModelFactory omFactory, Item i)
                throws XQueryException {
            BigDecimal bd = decimalOf(i);
            if (bd == null) {
                throw MediatorMessage.createException("ME1001", new Object[] {
                        StaticFromSaxon.getTypeAsString(i), "short" });
            }
            // 32768 or 1.5 raise ME1014; nothing is wrapped or truncated.
            return new Short((short) checkedValue(bd, MINSHORT_AS_DECIMAL, MAXSHORT_AS_DECIMAL,
                    "ME1014", i.getStringValue()));
        }

        public Object convert(ObjectModelFactory omFactory, XQueryStreamReader xqsr)
                throws XQueryException {
            if (xqsr.next() == 11) {
                BigDecimal bd = decimalOf(xqsr);
                if (bd != null) {
                    return new Short((short) checkedValue(bd, MINSHORT_AS_DECIMAL, MAXSHORT_AS_DECIMAL,
                            "ME1014", bd.toString()));
                }
            }
            throw MediatorMessage.createException("ME1001", new Object[] {
                    Utils.getTypeAsString(xqsr), "short" });
        }
    }
}
