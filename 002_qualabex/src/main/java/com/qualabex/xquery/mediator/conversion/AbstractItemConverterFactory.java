/*
 * Turns XQuery values into Java objects for code that obtains converters through a
 * ConverterFactory. Each getter returns a shared singleton converter. Every converter offers two
 * entry points: one takes a Saxon Item, and the other takes an XQueryStreamReader, which most of
 * them advance with next() before reading. The int and long converters reject fractional and
 * out-of-range values with ME1005 or ME1006, and reject other types with ME1001. The object
 * converter maps each atomic primitive type to a Java type, builds durations and calendars through
 * a DatatypeFactory found by reflection, and hands nodes to a DOM parser through a reader that
 * replays the event already consumed.
 */
package com.qualabex.xquery.mediator.conversion;

import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.xtuple.ObjectModelFactory;
import com.qualabex.xquery.mediator.xtuple.SaxonToXQueryStreamReader;
import com.qualabex.xquery.mediator.xtuple.XQueryStreamReaderToSaxon;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.om.StandardNames;
import com.qualabex.xquery.saxon.type.BuiltInAtomicType;
import com.qualabex.xquery.saxon.type.ItemType;
import com.qualabex.xquery.saxon.type.TypeHierarchy;
import com.qualabex.xquery.saxon.value.AnyURIValue;
import com.qualabex.xquery.saxon.value.AtomicValue;
import com.qualabex.xquery.saxon.value.Base64BinaryValue;
import com.qualabex.xquery.saxon.value.BigIntegerValue;
import com.qualabex.xquery.saxon.value.BooleanValue;
import com.qualabex.xquery.saxon.value.DateTimeValue;
import com.qualabex.xquery.saxon.value.DateValue;
import com.qualabex.xquery.saxon.value.DecimalValue;
import com.qualabex.xquery.saxon.value.DoubleValue;
import com.qualabex.xquery.saxon.value.DurationValue;
import com.qualabex.xquery.saxon.value.FloatValue;
import com.qualabex.xquery.saxon.value.GDayValue;
import com.qualabex.xquery.saxon.value.GMonthDayValue;
import com.qualabex.xquery.saxon.value.GMonthValue;
import com.qualabex.xquery.saxon.value.GYearMonthValue;
import com.qualabex.xquery.saxon.value.GYearValue;
import com.qualabex.xquery.saxon.value.HexBinaryValue;
import com.qualabex.xquery.saxon.value.Int64Value;
import com.qualabex.xquery.saxon.value.NotationValue;
import com.qualabex.xquery.saxon.value.NumericValue;
import com.qualabex.xquery.saxon.value.ObjectValue;
import com.qualabex.xquery.saxon.value.QNameValue;
import com.qualabex.xquery.saxon.value.StringValue;
import com.qualabex.xquery.saxon.value.TimeValue;
import com.qualabex.xquery.saxon.value.UntypedAtomicValue;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.stream.DelegateXQueryStreamReader;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.namespace.QName;

/**
 *　继承ConveterFactory类，实现与数据类型进行转换的接口方法
 */
public abstract class AbstractItemConverterFactory implements ConverterFactory {
    /**
     * Returns the shared int converter. The same instance serves every caller, so it must not hold
     * per-call state.
     */
    public Converter getIntegerConverter() {
        return XQJItem2IntegerConverter.getInstance();
    }

    /**
     * Returns the converter that gives the string value of any atomic value. The string converter,
     * by contrast, accepts only string-typed items.
     */
    public Converter getAtomicValueConverter() {
        return XQJItem2AtomicValueConverter.getInstance();
    }

    /**
     * Returns the shared long converter. It accepts the same inputs as the int converter but
     * checks them against the 64-bit bounds.
     */
    public Converter getLongConverter() {
        return XQJItem2LongConverter.getInstance();
    }

    /**
     * Returns the converter that accepts only string-typed items and raises ME1001 for anything
     * else.
     */
    @Override
    public Converter getStringConverter() {
        return XQJItem2StringConverter.getInstance();
    }

    /**
     * Returns the converter that exposes a value as a stream reader. It wraps Items and passes
     * readers through untouched.
     */
    @Override
    public Converter getXQueryStreamReaderConverter() {
        return XQJItem2XQueryStreamReaderConverter.getInstance();
    }

    /**
     * Returns the converter that yields a Saxon Item, building one from a stream reader when the
     * input is a reader.
     */
    @Override
    public Converter getItemConverter() {
        return XQJItem2ItemConverter.getInstance();
    }

    /**
     * 执行XQuery中的int类型到java中int类型的转换，如果int溢出则抛出异常
     */
    private static class XQJItem2IntegerConverter implements Converter {
        /**
         * The int bounds are kept as BigDecimal so that arbitrary-precision values can be
         * range-checked with compareTo before narrowing, since BigDecimal.intValue would otherwise
         * keep only the low-order bits.
         */
        private static BigDecimal MININT_AS_DECIMAL = new BigDecimal(Integer.MIN_VALUE);
        private static BigDecimal MAXINT_AS_DECIMAL = new BigDecimal(Integer.MAX_VALUE);
        /**
         * Created once when the class is initialised; getInstance always returns this object.
         */
        private static Converter instance = new XQJItem2IntegerConverter();

        public static Converter getInstance() {
            return instance;
        }

        /**
         * Accepts Int64Value, BigIntegerValue and DecimalValue, and returns a boxed Integer for
         * each. A value that does not fit raises ME1005 carrying its string form, and any other
         * item raises ME1001 with the item's type and "int".
         */
        public Object convert(ObjectModelFactory omFactory, Item i)
                throws XQueryException {
            if (i instanceof Int64Value) {
                long l = ((Int64Value) i).longValue();
                // Both bounds are inclusive, so -2147483648 and 2147483647 pass, while 3000000000
                // fails and becomes ME1005.
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                    // value fits within an int
                    return new Integer((int) ((Int64Value) i).longValue());
                } else {
                    // range violation
                    throw MediatorMessage.createException("ME1005", new Object[]{
                            ((Int64Value) i).getStringValue() });
                }
            } else if (i instanceof BigIntegerValue) {
                // check if it lies in range of an int
                BigDecimal bd = ((BigIntegerValue) i).asDecimal();
                // The range test must come before intValue(), because intValue() on an
                // out-of-range BigDecimal wraps silently instead of failing.
                if (bd.compareTo(MININT_AS_DECIMAL) >= 0
                        && bd.compareTo(MAXINT_AS_DECIMAL) <= 0) {
                    return new Integer(bd.intValue());
                } else {
                    // range violation
                    throw MediatorMessage.createException("ME1005", new Object[]{
                            ((BigIntegerValue) i).getStringValue() });
                }
            } else if (i instanceof DecimalValue) {
                // check if it lies in range of an int
                BigDecimal bd = ((DecimalValue) i).getDecimalValue();
                // Values rejected by Utils.isBigDecimalIntegral throw ME1005 before the range
                // test, so the intValue() call below never drops a fractional part.
                if (!Utils.isBigDecimalIntegral(bd)) {
                    // decimal is a fraction
                    throw MediatorMessage.createException("ME1005", new Object[]{
                            ((DecimalValue) i).getStringValue() });
                }
                // Same inclusive bound test as the BigIntegerValue branch; it is reached only by
                // values that passed the integral check.
                if (bd.compareTo(MININT_AS_DECIMAL) >= 0
                        && bd.compareTo(MAXINT_AS_DECIMAL) <= 0) {
                    return new Integer(bd.intValue());
                } else {
                    // range violation
                    throw MediatorMessage.createException("ME1005", new Object[]{
                            ((DecimalValue) i).getStringValue() });
                }
            } else {
                // Any other item, such as a string, a double or a node, is reported with its type
                // name from StaticFromSaxon and the target name "int".
                throw MediatorMessage.createException("ME1001", new Object[] {
                        StaticFromSaxon.getTypeAsString(i), "int" });
            }
        }

        /**
         * Calls next() once, so the reader advances even when conversion fails; the reader must
         * sit just before the value to convert. The atomic type code is examined only when next()
         * returns 11. Codes not handled by the switch, and any other event, fall through to
         * ME1001.
         */
        public Object convert(ObjectModelFactory omFactory, XQueryStreamReader xqsr)
                throws XQueryException {
            if (xqsr.next() == 11) {
                switch (xqsr.getObjectAtomicType()) {

                    // Each case block ends in a return or a throw, so no break is needed and no
                    // case runs on into the next.
                    case 14: // ITT_DECIMAL
                    {
                        BigDecimal bd = (BigDecimal) xqsr.getObject();
                        // The decimal object is checked exactly as in the DecimalValue branch of
                        // the Item overload: first that it is integral, then that it lies within
                        // the inclusive int bounds.
                        if (!Utils.isBigDecimalIntegral(bd)) {
                            // decimal is a fraction
                            throw MediatorMessage.createException("ME1005", new Object[]{bd.toString() });
                        }
                        if (bd.compareTo(MININT_AS_DECIMAL) >= 0
                                && bd.compareTo(MAXINT_AS_DECIMAL) <= 0) {
                            return new Integer(bd.intValue());
                        } else {
                            // range violation
                            throw MediatorMessage.createException("ME1005", new Object[]{bd.toString() });
                        }
                    }

                    // Both of these type codes deliver a Long, which is narrowed only after the
                    // inclusive int bound check; for example, 2147483648 raises ME1005.
                    case 18: // ITT_LONG
                    case 15: // ITT_INTEGER
                    {
                        Long l = (Long) xqsr.getObject();
                        if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                            return new Integer(l.intValue());
                        } else {
                            // range violation
                            throw MediatorMessage.createException("ME1005", new Object[]{l.toString() });
                        }
                    }

                    // The long converter casts the object for this code to Integer, so here it is
                    // returned unchanged without rewrapping.
                    case 19: // ITT_INT
                        return xqsr.getObject();

                    // Short and byte values always fit in an int, so these cases widen without any
                    // range check.
                    case 20: // ITT_SHORT
                    {
                        Short s = (Short) xqsr.getObject();
                        return new Integer(s.intValue());
                    }

                    case 21: // ITT_BYTE
                    {
                        Byte b = (Byte) xqsr.getObject();
                        return new Integer(b.intValue());
                    }
                }
            }

            // Reached both for events other than 11 and for type codes the switch does not handle.
            // The type string comes from Utils.getTypeAsString on the reader at its new, advanced
            // position.
            throw MediatorMessage.createException("ME1001", new Object[] {
                    Utils.getTypeAsString(xqsr), "int" });
        }
    }

    /**
     * 执行XQuery中的long类型到java中long类型的转换
     */
    private static class XQJItem2LongConverter implements Converter {
        /**
         * The long bounds are kept as BigDecimal for range tests on values that may exceed 64
         * bits.
         */
        private static BigDecimal MINLONG_AS_DECIMAL = new BigDecimal(Long.MIN_VALUE);
        private static BigDecimal MAXLONG_AS_DECIMAL = new BigDecimal(Long.MAX_VALUE);
        private static Converter instance = new XQJItem2LongConverter();

        public static Converter getInstance() {
            return instance;
        }

        /**
         * Mirrors the int converter but targets Long, raising ME1006 instead of ME1005 for
         * fractions and out-of-range values.
         */
        public Object convert(ObjectModelFactory omFactory, Item i)
                throws XQueryException {
            // An Int64Value needs no bound check, because its longValue() is already a long.
            if (i instanceof Int64Value) {
                // value fits within a long
                return new Long(((Int64Value) i).longValue());
            } else if (i instanceof BigIntegerValue) {
                // check if it lies in range of a long
                BigDecimal bd = ((BigIntegerValue) i).asDecimal();
                // The bounds are inclusive: 9223372036854775808, one past Long.MAX_VALUE, fails
                // with ME1006. The test also keeps longValue() from wrapping.
                if (bd.compareTo(MINLONG_AS_DECIMAL) >= 0
                        && bd.compareTo(MAXLONG_AS_DECIMAL) <= 0) {
                    return new Long(bd.longValue());
                } else {
                    // range violation
                    throw MediatorMessage.createException("ME1006", new Object[]{
                            ((BigIntegerValue) i).getStringValue() });
                }
            } else if (i instanceof DecimalValue) {
                // check if it lies in range of a long
                BigDecimal bd = ((DecimalValue) i).getDecimalValue();
                // Fractional decimals are rejected before the range test, as in the int converter.
                if (!Utils.isBigDecimalIntegral(bd)) {
                    // decimal has a fraction
                    throw MediatorMessage.createException("ME1006", new Object[]{
                            ((DecimalValue) i).getStringValue() });
                }
                if (bd.compareTo(MINLONG_AS_DECIMAL) >= 0
                        && bd.compareTo(MAXLONG_AS_DECIMAL) <= 0) {
                    return new Long(bd.longValue());
                } else {
                    // range violation
                    throw MediatorMessage.createException("ME1006", new Object[]{
                            ((DecimalValue) i).getStringValue() });
                }
            } else {
                throw MediatorMessage.createException("ME1001", new Object[] {
                        StaticFromSaxon.getTypeAsString(i), "long" });
            }
        }

        /**
         * Advances the reader by one event and converts only when next() returns 11. Decimals are
         * checked for being integral and within range; the integer, long, int, short and byte
         * codes always fit in a long.
         */
        public Object convert(ObjectModelFactory omFactory, XQueryStreamReader xqsr)
                throws XQueryException {
            if (xqsr.next() == 11) {
                switch (xqsr.getObjectAtomicType()) {
                    case 14: // ITT_DECIMAL
                    {
                        BigDecimal bd = (BigDecimal) xqsr.getObject();
                        if (!Utils.isBigDecimalIntegral(bd)) {
                            // decimal has a fraction
                            throw MediatorMessage.createException("ME1006", new Object[]{bd.toString() });
                        }
                        if (bd.compareTo(MINLONG_AS_DECIMAL) >= 0
                                && bd.compareTo(MAXLONG_AS_DECIMAL) <= 0) {
                            return new Long(bd.longValue());
                        } else {
                            // range violation
                            throw MediatorMessage.createException("ME1006", new Object[]{bd.toString() });
                        }
                    }

                    // These objects are returned as delivered, without a cast; the int converter
                    // casts the same two codes to Long.
                    case 15: // ITT_INTEGER
                    case 18: // ITT_LONG
                        return xqsr.getObject();

                    case 19: // ITT_INT
                        // The Integer is widened to Long so that every successful result of this
                        // converter has the same Java type.
                        return new Long(((Integer) xqsr.getObject()).intValue());

                    case 20: // ITT_SHORT
                    {
                        Short s = (Short) xqsr.getObject();
                        return new Long(s.intValue());
                    }

                    case 21: // ITT_BYTE
                    {
                        Byte b = (Byte) xqsr.getObject();
                        return new Long(b.intValue());
                    }
                }
            }

            // Any other event or type code ends here with ME1001, naming "long" as the target.
            throw MediatorMessage.createException("ME1001", new Object[] {
                    Utils.getTypeAsString(xqsr), "long" });
        }
    }

    /**
     * 执行XQuery中的数据类型string到java中string的转换
     */
    private static class XQJItem2StringConverter implements Converter {
        private static Converter instance = new XQJItem2StringConverter();

        public static Converter getInstance() {
            return instance;
        }

        /**
         * Only StringValue instances pass. Other atomic values, including numbers, raise ME1001
         * instead of being turned into their string form, which is what the atomic-value converter
         * does.
         */
        public Object convert(ObjectModelFactory omFactory, Item i)
                throws XQueryException {
            if (i instanceof StringValue) {
                return ((StringValue) i).getStringValue();
            } else {
                throw MediatorMessage.createException("ME1001", new Object[] {
                        StaticFromSaxon.getTypeAsString(i), "java.lang.String" });
            }
        }
        public Object convert(ObjectModelFactory omFactory, XQueryStreamReader xqsr)
                throws XQueryException {
            // The && short-circuits, so the type code is queried only after next() has returned
            // 11. The object for type code 2 is returned unchanged.
            if (xqsr.next() == 11 && xqsr.getObjectAtomicType() == 2) {
                return xqsr.getObject();
            } else {
                throw MediatorMessage.createException("ME1001", new Object[] {
                        Utils.getTypeAsString(xqsr), "java.lang.String" });
            }
        }
    }

/**
 * 执行XQuery中的atomicvalue类型到java中string的转换
 */
private static class XQJItem2AtomicValueConverter implements Converter {
    private static Converter instance = new XQJItem2AtomicValueConverter();

    public static Converter getInstance() {
        return instance;
    }

    /**
     * Accepts any AtomicValue and returns its string value, so the integer 42 comes back as "42".
     * Nodes and other items raise ME1001.
     */
    public Object convert(ObjectModelFactory omFactory, Item i)
            throws XQueryException {
        if (i instanceof AtomicValue) {
            return ((AtomicValue) i).getStringValue();
        } else {
            throw MediatorMessage.createException("ME1001", new Object[] {
                    StaticFromSaxon.getTypeAsString(i), "java.lang.String" });
        }
    }

    /**
     * Uses getText() on the event reached by next(), rather than getObject(), so every atomic type
     * code yields a string. Any event other than 11 raises ME1001.
     */
    public Object convert(ObjectModelFactory omFactory, XQueryStreamReader xqsr)
            throws XQueryException {
        if (xqsr.next() == 11) {
            return xqsr.getText();
        } else {
            throw MediatorMessage.createException("ME1001", new Object[] {
                    Utils.getTypeAsString(xqsr), "java.lang.String" });
        }
    }
}
    /**
     * 执行XQuery中的其他数据类型到java中xquerystreamreader的转换
     */
    private static class XQJItem2XQueryStreamReaderConverter implements Converter {
        private static Converter instance = new XQJItem2XQueryStreamReaderConverter();

        public static Converter getInstance() {
            return instance;
        }

        /**
         * Never raises a type error: atomic values and nodes alike are wrapped in a new
         * SaxonToXQueryStreamReader on each call.
         */
        public Object convert(ObjectModelFactory omFactory, Item i)
                throws XQueryException {
            return new SaxonToXQueryStreamReader(i);
        }

        /**
         * The reader is returned itself, not copied, so the caller and the result share one
         * position and reading from either advances both.
         */
        public Object convert(ObjectModelFactory omFactory, XQueryStreamReader xqsr)
                throws XQueryException {
            return xqsr;
        }
    }

    /**
     * 执行XQuery中的不需要进行数据类型转换的元素项到java中item类型的转换
     */
    private static class XQJItem2ItemConverter implements Converter {
        private static Converter instance = new XQJItem2ItemConverter();

        public static Converter getInstance() {
            return instance;
        }

        /**
         * An Item is already in the target form, so the same reference is returned.
         */
        public Object convert(ObjectModelFactory omFactory, Item i)
                throws XQueryException {
            return i;
        }

        /**
         * Builds a Saxon value from the reader through the object model factory, then reduces it
         * to one Item with Value.asItem. Unlike the other stream overloads, this one does not call
         * next() before handing the reader on.
         */
        public Object convert(ObjectModelFactory omFactory, XQueryStreamReader xqsr)
                throws XQueryException {
            XQueryStreamReaderToSaxon xqsr2saxon = omFactory.createXQueryStreamReaderToSaxon(false);
            Value val = xqsr2saxon.process(xqsr);
            return Value.asItem(val);
        }
    }

    /**
     * 执行XQuery中的其他数据类型到java中object类型数据的转换
     */
    protected static class XQJItem2ObjectConverter implements Converter {
        /**
         * Declared before the reflective fields so that the constructor fills them during class
         * initialisation. Because those fields have no initialisers of their own, later static
         * initialisation leaves them alone; adding "= null" to any of them would wipe out what the
         * constructor stored.
         */
        private static Converter instance = new XQJItem2ObjectConverter();
        /**
         * Holds the DatatypeFactory instance, or null when the class could not be found.
         * checkForJAXP13 tests this field before any factory method is invoked.
         */
        private static Object datatypeFactory;
        /**
         * Reflective handles to the factory methods; each helper below invokes one of them on
         * datatypeFactory.
         */
        private static Method methodNewDuration;
        private static Method methodNewXMLGregorianCalendarTime;
        private static Method methodNewXMLGregorianCalendarDate;
        private static Method methodNewXMLGregorianCalendar;

        /**
         * Equals the value that javax.xml.datatype.DatatypeConstants uses for an undefined field,
         * so passing it leaves that calendar field unset. It is also compared against Saxon's
         * microsecond value.
         */
        private static final int FIELD_UNDEFINED = Integer.MIN_VALUE;

        public static Converter getInstance() {
            return instance;
        }

        /**
         * Protected so that subclasses can be created. Each construction repeats the reflective
         * lookup and overwrites the shared static handles.
         */
        protected XQJItem2ObjectConverter() {
            // Look up the JAXP 1.3 DatatypeFactory reflectively
            try {
                // Loading by name and calling the static newInstance() reflectively keeps this
                // class loadable when the datatype package is missing. The two lookup failures are
                // swallowed, leaving datatypeFactory null when the class is not found.
                Class factoryClass = Class.forName("javax.xml.datatype.DatatypeFactory");
                Method newInstanceMethod = factoryClass.getMethod("newInstance", null);
                datatypeFactory = newInstanceMethod.invoke(null, null);

                // The three calendar methods are looked up on the factory's runtime class, and
                // newDuration on DatatypeFactory itself. The parameter lists must match exactly,
                // or NoSuchMethodException is thrown.
                methodNewXMLGregorianCalendarTime =
                        datatypeFactory.getClass().getMethod(
                                "newXMLGregorianCalendarTime",
                                new Class[] { int.class, int.class, int.class, int.class, int.class });
                methodNewXMLGregorianCalendarDate =
                        datatypeFactory.getClass().getMethod(
                                "newXMLGregorianCalendarDate",
                                new Class[] { int.class, int.class, int.class, int.class });
                methodNewXMLGregorianCalendar =
                        datatypeFactory.getClass().getMethod(
                                "newXMLGregorianCalendar",
                                new Class[] { int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class });
                methodNewDuration =
                        factoryClass.getMethod(
                                "newDuration",
                                new Class[] { boolean.class, BigInteger.class, BigInteger.class, BigInteger.class,
                                        BigInteger.class, BigInteger.class, BigDecimal.class });
            } catch (NoSuchMethodException e) {
                // JAXP 1.3 not available; checkForJAXP13 reports it on use
            } catch (ClassNotFoundException e) {
                // JAXP 1.3 not available; checkForJAXP13 reports it on use
            } catch (IllegalArgumentException e) {
                // Errors while invoking newInstance are not treated as absence. They become an
                // unchecked RuntimeException carrying ME1025; during class initialisation, this
                // surfaces as ExceptionInInitializerError.
                throw new RuntimeException(MediatorMessage.Messages.getMessage("ME1025"), e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(MediatorMessage.Messages.getMessage("ME1025"), e);
            } catch (InvocationTargetException e) {
                // The target exception, not its reflective wrapper, becomes the cause, so the
                // factory's own error is what appears in the chain.
                throw new RuntimeException(MediatorMessage.Messages.getMessage("ME1025"), e.getTargetException());
            }
        }

        /**
         * Called first by every helper that calls invoke. It raises ME1024 as a checked
         * XQueryException rather than letting a null factory reach invoke.
         */
        private static void checkForJAXP13() throws XQueryException {
            if (datatypeFactory == null) {
                throw MediatorMessage.createException("ME1024");
            }
        }

        /**
         * Builds a duration from all six components. The sign is passed separately as the first
         * argument and comes from signum().
         */
        private static Object newDuration(DurationValue dv) throws XQueryException {
            checkForJAXP13();
            Boolean positive = new Boolean(dv.signum() > 0);
            BigInteger year = BigInteger.valueOf(dv.getYears());
            BigInteger months = BigInteger.valueOf(dv.getMonths());
            BigInteger days = BigInteger.valueOf(dv.getDays());
            BigInteger hours = BigInteger.valueOf(dv.getHours());
            BigInteger minutes = BigInteger.valueOf(dv.getMinutes());
            BigDecimal seconds;
            // Seconds and microseconds are merged into one unscaled value at scale 6, so 5 seconds
            // and 250000 microseconds give 5.250000. Without microseconds, the seconds stay a
            // whole number at scale 0.
            if (dv.getMicroseconds() != 0) {
                seconds =
                        BigDecimal.valueOf(dv.getSeconds() * 1000000 + dv.getMicroseconds(), 6);
            } else {
                seconds = BigDecimal.valueOf(dv.getSeconds(), 0);
            }
            // An InvocationTargetException means the factory itself rejected the arguments, and it
            // is reported as ME1028 with the factory's exception. Any other failure of the call
            // becomes ME1026.
            try {
                Object object = methodNewDuration.invoke(datatypeFactory,
                        new Object[] { positive, year, months, days, hours, minutes, seconds});
                return object;
            } catch (InvocationTargetException e) {
                throw MediatorMessage.createException("ME1028", e.getTargetException());
            } catch (Exception e) {
                throw MediatorMessage.createException("ME1026", e);
            }
        }

        /**
         * Day-time variant: years and months are passed as null, so the resulting duration leaves
         * those fields unset. Seconds are built the same way as in newDuration.
         */
        private static Object newDurationDayTime(DurationValue dv) throws XQueryException {
            checkForJAXP13();
            Boolean positive = new Boolean(dv.signum() > 0);
            BigInteger days = BigInteger.valueOf(dv.getDays());
            BigInteger hours = BigInteger.valueOf(dv.getHours());
            BigInteger minutes = BigInteger.valueOf(dv.getMinutes());
            BigDecimal seconds;
            if (dv.getMicroseconds() != 0) {
                seconds =
                        BigDecimal.valueOf(dv.getSeconds() * 1000000 + dv.getMicroseconds(), 6);
            } else {
                seconds = BigDecimal.valueOf(dv.getSeconds(), 0);
            }
            try {
                Object object = methodNewDuration.invoke(datatypeFactory,
                        new Object[] { positive, null, null, days, hours, minutes, seconds });
                return object;
            } catch (InvocationTargetException e) {
                throw MediatorMessage.createException("ME1028", e.getTargetException());
            } catch (Exception e) {
                throw MediatorMessage.createException("ME1026", e);
            }
        }

        /**
         * Year-month variant: only the sign, years and months are given, and the four
         * day-to-second components are passed as null.
         */
        private static Object newDurationYearMonth(DurationValue dv) throws XQueryException {
            checkForJAXP13();
            Boolean positive = new Boolean(dv.signum() > 0);
            BigInteger year = BigInteger.valueOf(dv.getYears());
            BigInteger months = BigInteger.valueOf(dv.getMonths());
            try {
                Object object = methodNewDuration.invoke(datatypeFactory,
                        new Object[] { positive, year, months, null, null, null, null });
                return object;
            } catch (InvocationTargetException e) {
                throw MediatorMessage.createException("ME1028", e.getTargetException());
            } catch (Exception e) {
                throw MediatorMessage.createException("ME1026", e);
            }
        }

        /**
         * Invokes the eight-int factory method; the seventh argument is milliseconds, and
         * FIELD_UNDEFINED in any slot leaves that field unset. Factory errors become ME1027, and
         * other invocation failures become ME1026.
         */
        private static Object newXMLGregorianCalendar(int year, int month, int day, int hour, int minute, int second, int fractionalSecond, int timezone)
                throws XQueryException {
            checkForJAXP13();
            try {
                Object object = methodNewXMLGregorianCalendar.invoke(datatypeFactory, new Object[] {
                        new Integer(year),
                        new Integer(month),
                        new Integer(day),
                        new Integer(hour),
                        new Integer(minute),
                        new Integer(second),
                        new Integer(fractionalSecond),    // milliseconds
                        new Integer(timezone)
                });
                return object;
            } catch (InvocationTargetException e) {
                throw MediatorMessage.createException("ME1027", e.getTargetException());
            } catch (Exception e) {
                throw MediatorMessage.createException("ME1026", e);
            }
        }

        /**
         * The cast requires a DateTimeValue. Microseconds are reduced to milliseconds by integer
         * division, so 123456 microseconds becomes 123 and the sub-millisecond part is dropped.
         */
        private static Object newXMLGregorianCalendar(AtomicValue av) throws XQueryException {
            DateTimeValue d = (DateTimeValue)av;
            int milliseconds = FIELD_UNDEFINED;
            // The check keeps FIELD_UNDEFINED from being divided; Integer.MIN_VALUE / 1000 would
            // pass a real-looking negative number instead of the undefined marker.
            if (d.getMicrosecond() != FIELD_UNDEFINED) {
                milliseconds = d.getMicrosecond()/1000;
            }

            // The timezone is passed in minutes, the unit the factory's timezone parameter takes.
            return newXMLGregorianCalendar(
                    d.getYear(),
                    d.getMonth(),
                    d.getDay(),
                    d.getHour(),
                    d.getMinute(),
                    d.getSecond(),
                    milliseconds,
                    d.getTimezoneInMinutes());
        }

        /**
         * Builds a date-only calendar. The g-type helpers below reuse it and fill the parts they
         * lack with FIELD_UNDEFINED.
         */
        private static Object newXMLGregorianCalendarDate(int year, int month, int day, int timezone)
                throws XQueryException {
            checkForJAXP13();
            try {
                Object object = methodNewXMLGregorianCalendarDate.invoke(datatypeFactory, new Object[] {
                        new Integer(year),
                        new Integer(month),
                        new Integer(day),
                        new Integer(timezone)
                });
                return object;
            } catch (InvocationTargetException e) {
                throw MediatorMessage.createException("ME1027", e.getTargetException());
            } catch (Exception e) {
                throw MediatorMessage.createException("ME1026", e);
            }
        }

        /**
         * The cast requires a DateValue; year, month, day and the timezone in minutes map straight
         * across.
         */
        private static Object newXMLGregorianCalendarDate(AtomicValue av) throws XQueryException {
            DateValue d = (DateValue)av;
            return newXMLGregorianCalendarDate(
                    d.getYear(),
                    d.getMonth(),
                    d.getDay(),
                    d.getTimezoneInMinutes());
        }

      

        /**
         * A gYear keeps only the year and timezone; month and day are passed as FIELD_UNDEFINED.
         */
        private static Object newXMLGregorianCalendarGYear(GYearValue g) throws XQueryException {
            return newXMLGregorianCalendarDate(
                    g.getYear(),
                    FIELD_UNDEFINED,
                    FIELD_UNDEFINED,
                    g.getTimezoneInMinutes());
        }

        /**
         * A gYearMonth leaves only the day undefined.
         */
        private static Object newXMLGregorianCalendarGYearMonth(GYearMonthValue g) throws XQueryException {
            return newXMLGregorianCalendarDate(
                    g.getYear(),
                    g.getMonth(),
                    FIELD_UNDEFINED,
                    g.getTimezoneInMinutes());
        }

        /**
         * A gMonth keeps only the month and timezone.
         */
        private static Object newXMLGregorianCalendarGMonth(GMonthValue g) throws XQueryException {
            return newXMLGregorianCalendarDate(
                    FIELD_UNDEFINED,
                    g.getMonth(),
                    FIELD_UNDEFINED,
                    g.getTimezoneInMinutes());
        }

        /**
         * A gMonthDay leaves only the year undefined.
         */
        private static Object newXMLGregorianCalendarGMonthDay(GMonthDayValue g) throws XQueryException {
            return newXMLGregorianCalendarDate(
                    FIELD_UNDEFINED,
                    g.getMonth(),
                    g.getDay(),
                    g.getTimezoneInMinutes());
        }

        /**
         * A gDay keeps only the day and timezone.
         */
        private static Object newXMLGregorianCalendarGDay(GDayValue g) throws XQueryException {
            return newXMLGregorianCalendarDate(
                    FIELD_UNDEFINED,
                    FIELD_UNDEFINED,
                    g.getDay(),
                    g.getTimezoneInMinutes());
        }

        /**
         * Builds a time-only calendar from hour, minute, second, milliseconds and timezone. Errors
         * are mapped as in the date and date-time helpers.
         */
        private static Object newXMLGregorianCalendarTime(int hour, int minute, int second, int fractionalSecond, int timezone)
                throws XQueryException {
            checkForJAXP13();
            try {
                Object object = methodNewXMLGregorianCalendarTime.invoke(datatypeFactory, new Object[] {
                        new Integer(hour),
                        new Integer(minute),
                        new Integer(second),
                        new Integer(fractionalSecond),     // milliseconds
                        new Integer(timezone)
                });
                return object;
            } catch (InvocationTargetException e) {
                throw MediatorMessage.createException("ME1027", e.getTargetException());
            } catch (Exception e) {
                throw MediatorMessage.createException("ME1026", e);
            }
        }

        /**
         * The TimeValue is first turned into a DateTimeValue with toDateTime, so the date-time
         * getters can be used. Only the time fields and timezone are passed on, and microseconds
         * are reduced to milliseconds as before; for example, 500000 becomes 500.
         */
        private static Object newXMLGregorianCalendarTime(AtomicValue av) throws XQueryException {
            DateTimeValue d = ((TimeValue)av).toDateTime();
            int milliseconds = FIELD_UNDEFINED;
            if (d.getMicrosecond() != FIELD_UNDEFINED) {
                milliseconds = d.getMicrosecond()/1000;
            }

            return newXMLGregorianCalendarTime(
                    d.getHour(),
                    d.getMinute(),
                    d.getSecond(),
                    milliseconds,
                    d.getTimezoneInMinutes());
        }

        /**
         * Dispatches atomic values on their primitive type, then refines the integer case below.
         * Nodes go through the stream overload, and any other item raises ME1001 with the target
         * "java.lang.Object".
         */
        public Object convert(ObjectModelFactory omFactory, Item i)
                throws XQueryException {
            if (i instanceof AtomicValue) {
                AtomicValue av = (AtomicValue) i;
                // Utils.th is the shared type hierarchy used here and in the integer subtype tests
                // below.
                ItemType it = av.getItemType(Utils.th);
                // primitive type fingerprints
                switch (it.getPrimitiveType()) {
                    case StandardNames.XS_STRING:
                        return ((StringValue)av).getStringValue();
                    // Returns the shared Boolean constants rather than new objects.
                    case StandardNames.XS_BOOLEAN:
                        if (((BooleanValue)av).getBooleanValue()){
                            return Boolean.TRUE;
                        }
                        else return Boolean.FALSE;
                    case StandardNames.XS_DECIMAL:
                        return StaticFromSaxon.convert2BigDecimal(av);
                    case StandardNames.XS_FLOAT:
                        return new Float(((FloatValue)av).getFloatValue());
                    case StandardNames.XS_DOUBLE:
                        return new Double(((DoubleValue)av).getDoubleValue());
                    // Durations, dates, times and g-types become javax.xml.datatype objects built
                    // through the reflective factory, so they raise ME1024 when that factory is
                    // unavailable.
                    case StandardNames.XS_DURATION:
                        return newDuration((DurationValue)av);
                    case StandardNames.XS_DATE_TIME:
                        return newXMLGregorianCalendar(av);
                    case StandardNames.XS_TIME:
                        return newXMLGregorianCalendarTime(av);
                    case StandardNames.XS_DATE:
                        return newXMLGregorianCalendarDate(av);
                    case StandardNames.XS_G_YEAR_MONTH:
                        return newXMLGregorianCalendarGYearMonth((GYearMonthValue)av);
                    case StandardNames.XS_G_YEAR:
                        return newXMLGregorianCalendarGYear((GYearValue)av);
                    case StandardNames.XS_G_MONTH_DAY:
                        return newXMLGregorianCalendarGMonthDay((GMonthDayValue)av);
                    case StandardNames.XS_G_DAY:
                        return newXMLGregorianCalendarGDay((GDayValue)av);
                    case StandardNames.XS_G_MONTH:
                        return newXMLGregorianCalendarGMonth((GMonthValue)av);
                    // Both binary types return their content from getBinaryValue; the hex or
                    // base64 lexical form is not kept.
                    case StandardNames.XS_HEX_BINARY:
                        return ((HexBinaryValue)av).getBinaryValue();
                    case StandardNames.XS_BASE64_BINARY:
                        return ((Base64BinaryValue)av).getBinaryValue();
                    case StandardNames.XS_ANY_URI:
                        return ((AnyURIValue)av).getStringValue();
                    case StandardNames.XS_QNAME:
                        // Namespace URI, local name and prefix are passed in the argument order of
                        // the three-argument QName constructor.
                        return new QName(((QNameValue)av).getNamespaceURI(), ((QNameValue)av).getLocalName(), ((QNameValue)av).getPrefix());
                    case StandardNames.XS_NOTATION:
                        return ((NotationValue)av).toString();
                    // Tests the exact type with SAME_TYPE, so a value typed xs:int matches only
                    // the INT branch, even though it also derives from LONG and INTEGER. Each Java
                    // type holds the full range of its type: unsignedInt (up to 4294967295) needs
                    // Long, unsignedShort (up to 65535) needs Integer, and unsignedByte (up to
                    // 255) needs Short. Unbounded types and unsignedLong become BigInteger.
                    case StandardNames.XS_INTEGER:
                        if (Utils.th.relationship(it, BuiltInAtomicType.INTEGER) == TypeHierarchy.SAME_TYPE) {
                            return StaticFromSaxon.convert2BigInteger(av);
                        } else if (Utils.th.relationship(it, BuiltInAtomicType.BYTE) == TypeHierarchy.SAME_TYPE) {
                            // The casts narrow the long without a check; the schema range of each
                            // matched type already fits the Java type it is cast to.
                            return new Byte((byte)((NumericValue)av).longValue());
                        } else if (Utils.th.relationship(it, BuiltInAtomicType.SHORT) == TypeHierarchy.SAME_TYPE) {
                            return new Short((short)((NumericValue)av).longValue());
                        } else if (Utils.th.relationship(it, BuiltInAtomicType.INT) == TypeHierarchy.SAME_TYPE) {
                            return new Integer((int)((NumericValue)av).longValue());
                        } else if (Utils.th.relationship(it, BuiltInAtomicType.LONG) == TypeHierarchy.SAME_TYPE) {
                            return new Long(((NumericValue)av).longValue());
                        } else if (Utils.th.relationship(it, BuiltInAtomicType.NON_POSITIVE_INTEGER) == TypeHierarchy.SAME_TYPE) {
                            return StaticFromSaxon.convert2BigInteger(av);
                        } else if (Utils.th.relationship(it, BuiltInAtomicType.NEGATIVE_INTEGER) == TypeHierarchy.SAME_TYPE) {
                            return StaticFromSaxon.convert2BigInteger(av);
                        } else if (Utils.th.relationship(it, BuiltInAtomicType.NON_NEGATIVE_INTEGER) == TypeHierarchy.SAME_TYPE) {
                            return StaticFromSaxon.convert2BigInteger(av);
                        } else if (Utils.th.relationship(it, BuiltInAtomicType.POSITIVE_INTEGER) == TypeHierarchy.SAME_TYPE) {
                            return StaticFromSaxon.convert2BigInteger(av);
                        } else if (Utils.th.relationship(it, BuiltInAtomicType.UNSIGNED_LONG) == TypeHierarchy.SAME_TYPE) {
                            return StaticFromSaxon.convert2BigInteger(av);
                        } else if (Utils.th.relationship(it, BuiltInAtomicType.UNSIGNED_INT) == TypeHierarchy.SAME_TYPE) {
                            return new Long(((NumericValue)av).longValue());
                        } else if (Utils.th.relationship(it, BuiltInAtomicType.UNSIGNED_SHORT) == TypeHierarchy.SAME_TYPE) {
                            return new Integer((int)((NumericValue)av).longValue());
                        } else if (Utils.th.relationship(it, BuiltInAtomicType.UNSIGNED_BYTE) == TypeHierarchy.SAME_TYPE) {
                            return new Short((short)((NumericValue)av).longValue());
                        } else {
                            assert(false);
                            return null;
                        }
                    // Untyped atomic values come back as their string value.
                    case StandardNames.XS_UNTYPED_ATOMIC:
                        return ((UntypedAtomicValue)av).getStringValue();
                    // Only an ObjectValue carried as any-atomic-type has a wrapped Java object,
                    // and that object is returned as stored.
                    case StandardNames.XS_ANY_ATOMIC_TYPE:
                        if (av instanceof ObjectValue) {
                            return ((ObjectValue) av).getObject();
                        }
                        assert(false);
                        return null;
                    // These two duration cases set only the year-month fields or only the day-time
                    // fields on the result.
                    case StandardNames.XS_YEAR_MONTH_DURATION:
                        return newDurationYearMonth((DurationValue) av);
                    case StandardNames.XS_DAY_TIME_DURATION:
                        return newDurationDayTime((DurationValue) av);
                    default:
                        assert(false);
                        return null;
                }
            } else if (i instanceof NodeInfo) {
                // The node is wrapped in a new reader and passed to the stream overload, whose
                // next() call then reads the wrapper's first event.
                XQueryStreamReader xqsr = new SaxonToXQueryStreamReader(i);
                return convert(omFactory, xqsr);
            } else {
                throw MediatorMessage.createException("ME1001", new Object[] {
                        StaticFromSaxon.getTypeAsString(i), "java.lang.Object" });
            }
        }

        /**
         * Reads one event. For event 11, the object and its atomic type code go to
         * Utils.convertXQueryStreamReaderAtomicValueToXQJObject; for any other event, the reader
         * is wrapped so that the event just read is replayed, then parsed by
         * XQueryStreamReaderToDOMNode.
         */
        public Object convert(ObjectModelFactory omFactory, XQueryStreamReader xqsr)
                throws XQueryException {
            if (xqsr.next() == 11) {

                return Utils.convertXQueryStreamReaderAtomicValueToXQJObject(
                        xqsr.getObject(),
                        xqsr.getObjectAtomicType());

            } else {

                // next() has already consumed the first event; without the wrapper, the parser
                // would start at the event after it and miss it.
                XQueryStreamReader xqsr2 = new ReInitXQueryStreamReader(xqsr);
                return new XQueryStreamReaderToDOMNode().parse(xqsr2);

            }
        }
    }

    /**
     * Internal stream reader for saving current element event that is already on stream
     * to be used in future.
     *
     */
    static class ReInitXQueryStreamReader extends DelegateXQueryStreamReader {
        /**
         * A per-instance flag that stays true until the first _next() call, so the saved event is
         * replayed exactly once.
         */
        boolean firstEvent = true;

        ReInitXQueryStreamReader(XQueryStreamReader xqsr) {
            super(xqsr);
            // Saves the delegate's current event type into the inherited eventType field before
            // any reading happens.
            this.eventType = xqsr.getEventType();
        }

        /**
         * The first call returns the saved event without moving the delegate, and every later call
         * delegates. The caller therefore sees the saved event followed by the rest of the
         * delegate stream.
         */
        protected int _next() throws XQueryException {
            if (firstEvent) {
                firstEvent = false;
                return getEventType(); // returns current event saved in constructor
            } else {
                return super._next(); // returns next event from delegate stream
            }
        }

    }

}
