/*
 * Wraps an XQDynamicContext so that each call can be traced through the inherited Logger on its
 * way to the wrapped context. Each public method first checks isLoggable(). When that is false,
 * the call goes straight to the wrapped object. When it is true, the method turns the arguments
 * into strings, records entry with enterMethodCall, forwards the call, then records exit with
 * exitMethodCall, passing either a result string or the thrown exception. Exceptions are rethrown
 * unchanged after logging, so callers see the wrapped context's behaviour, and every record
 * carries this instance's logId, which is also its toString.
 */
package com.qualabex.xquery.spy.ddxq2;

import com.qualabex.xquery.XQDynamicContext;
import com.qualabex.xquery.XQItem;
import com.qualabex.xquery.XQItemType;
import com.qualabex.xquery.XQSequence;
import com.qualabex.xquery.XQTypeException;

import java.math.BigDecimal;
import java.net.URI;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.TimeZone;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * Extends Logger, which supplies isLoggable, enterMethodCall, exitMethodCall and the
 * argument-taking toString overloads used below. The class is package-private, so only code in
 * this package can wrap a context with an existing Logger.
 */
class SpyXQDynamicContext extends Logger implements XQDynamicContext {

    /**
     * Shared by all instances and read only inside the logId initializer. It goes up by one per
     * construction and is never reset, so ids keep growing for as long as the class is loaded.
     */
    private static int instanceCount = 0;
    /**
     * Computed once per instance from the counter's value before the increment, so the first
     * wrapper is XQDynamicContext(0) and the next XQDynamicContext(1). It tags every enter and
     * exit record, so traces from several wrappers used at once can be told apart.
     */
    private final String logId = "XQDynamicContext(" + instanceCount++ + ")";
    /**
     * The wrapped context that does all the real work; every method delegates to it, whether or
     * not logging is on. It is assigned only in the constructor with no null check. A null context
     * therefore shows up as a NullPointerException on first use, which the logged branch records
     * as an exit before rethrowing it.
     */
    private XQDynamicContext spyObj;

    /**
     * The logger goes to the Logger superclass. Field initializers, including logId and its
     * counter increment, run after super(logger) returns and before spyObj is assigned.
     */
    SpyXQDynamicContext (Logger logger, XQDynamicContext xqDynamicContext) {
        super(logger);
        this.spyObj = xqDynamicContext;
    }

    /**
     * Sets the pattern that every bind method follows. The later ones differ only in parameter
     * types, the delegate method called and the signature text.
     */
    public void bindBase64Binary(QName varname, byte[] value) throws XQTypeException {
        if (isLoggable()) {
            try {
                // The argument strings are built inside the try block. If one of these conversions
                // throws a RuntimeException, exitMethodCall is still called with it, even though
                // no entry record was written for this call.
                String varnameString = toString(varname);
                String valueString = toString(value);
                // The same signature text goes to the enter call and to both exit calls of this
                // method. Keep all three copies in step when changing parameters, or the records
                // for one call will carry different labels.
                enterMethodCall(logId,"bindBase64Binary(QName varname, byte[] value)",new String[]{"varname : " + varnameString, "value : " + valueString});
                // The delegate is called only after the entry record is written, so the entry
                // still appears when the wrapped context rejects the binding.
                spyObj.bindBase64Binary(varname, value);
                // Void methods pass a null result string to exitMethodCall; getImplicitTimeZone is
                // the only method here that passes a real result.
                String retValString = null;
                exitMethodCall(logId,"bindBase64Binary(QName varname, byte[] value)",retValString);
            } catch (XQTypeException e) {
                exitMethodCall(logId,"bindBase64Binary(QName varname, byte[] value)",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId,"bindBase64Binary(QName varname, byte[] value)",rte);
                throw rte;
            }
        } else {
            // With logging off, no argument strings are built and nothing is recorded, so this
            // branch costs one isLoggable check more than calling the wrapped context directly.
            spyObj.bindBase64Binary(varname, value);
        }
    }

    /**
     * Same trace-and-forward steps as bindBase64Binary, for a boolean. The primitive is handed to
     * the same toString helper before the entry record.
     */
    public void bindBoolean(QName varname, boolean value) throws XQTypeException {
        if (isLoggable()) {
            try {
                String varnameString = toString(varname);
                String valueString = toString(value);
                enterMethodCall(logId,"bindBoolean(QName varname, boolean value)",new String[]{"varname : " + varnameString, "value : " + valueString});
                spyObj.bindBoolean(varname, value);
                String retValString = null;
                exitMethodCall(logId,"bindBoolean(QName varname, boolean value)",retValString);
            } catch (XQTypeException e) {
                exitMethodCall(logId,"bindBoolean(QName varname, boolean value)",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId,"bindBoolean(QName varname, boolean value)",rte);
                throw rte;
            }
        } else {
            spyObj.bindBoolean(varname, value);
        }
    }

    /**
     * Same trace-and-forward steps for a byte value. A type failure from the wrapped context is
     * logged with this method's own signature text and then rethrown.
     */
    public void bindByte(QName varname, byte value) throws XQTypeException {
        if (isLoggable()) {
            try {
                String varnameString = toString(varname);
                String valueString = toString(value);
                enterMethodCall(logId,"bindByte(QName varname, byte value)",new String[]{"varname : " + varnameString, "value : " + valueString});
                spyObj.bindByte(varname, value);
                String retValString = null;
                exitMethodCall(logId,"bindByte(QName varname, byte value)",retValString);
            } catch (XQTypeException e) {
                exitMethodCall(logId,"bindByte(QName varname, byte value)",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId,"bindByte(QName varname, byte value)",rte);
                throw rte;
            }
        } else {
            spyObj.bindByte(varname, value);
        }
    }

    /**
     * Unlike the name-based bind methods, this one declares no checked exception, so it catches
     * only RuntimeException and has no XQTypeException branch.
     */
    public void bindContextItem(XQItem contextitem) {
        if (isLoggable()) {
            try {
                String contextitemString = toString(contextitem);
                // With a single argument, the entry record takes one labelled string rather than
                // an array, which selects the other enterMethodCall overload.
                enterMethodCall(logId,"bindContextItem(XQItem contextitem)","contextitem : " + contextitemString);
                spyObj.bindContextItem(contextitem);
                String retValString = null;
                exitMethodCall(logId,"bindContextItem(XQItem contextitem)",retValString);
            } catch (RuntimeException rte) {
                exitMethodCall(logId,"bindContextItem(XQItem contextitem)",rte);
                throw rte;
            }
        } else {
            spyObj.bindContextItem(contextitem);
        }
    }

    /**
     * Nothing here checks the value for null. A null BigDecimal reaches the toString helper and
     * then the wrapped context exactly as passed.
     */
    public void bindDecimal(QName varname, BigDecimal value) throws XQTypeException {
        if (isLoggable()) {
            try {
                String varnameString = toString(varname);
                String valueString = toString(value);
                enterMethodCall(logId,"bindDecimal(QName varname, BigDecimal value)",new String[]{"varname : " + varnameString, "value : " + valueString});
                spyObj.bindDecimal(varname, value);
                String retValString = null;
                exitMethodCall(logId,"bindDecimal(QName varname, BigDecimal value)",retValString);
            } catch (XQTypeException e) {
                exitMethodCall(logId,"bindDecimal(QName varname, BigDecimal value)",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId,"bindDecimal(QName varname, BigDecimal value)",rte);
                throw rte;
            }
        } else {
            spyObj.bindDecimal(varname, value);
        }
    }

    /**
     * Same steps for a double; the string for the value is fixed before the wrapped context sees
     * it.
     */
    public void bindDouble(QName varname, double value) throws XQTypeException {
        if (isLoggable()) {
            try {
                String varnameString = toString(varname);
                String valueString = toString(value);
                enterMethodCall(logId,"bindDouble(QName varname, double value)",new String[]{"varname : " + varnameString, "value : " + valueString});
                spyObj.bindDouble(varname, value);
                String retValString = null;
                exitMethodCall(logId,"bindDouble(QName varname, double value)",retValString);
            } catch (XQTypeException e) {
                exitMethodCall(logId,"bindDouble(QName varname, double value)",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId,"bindDouble(QName varname, double value)",rte);
                throw rte;
            }
        } else {
            spyObj.bindDouble(varname, value);
        }
    }

    /**
     * Same steps for a float, with its own signature text in the enter and exit records.
     */
    public void bindFloat(QName varname, float value) throws XQTypeException {
        if (isLoggable()) {
            try {
                String varnameString = toString(varname);
                String valueString = toString(value);
                enterMethodCall(logId,"bindFloat(QName varname, float value)",new String[]{"varname : " + varnameString, "value : " + valueString});
                spyObj.bindFloat(varname, value);
                String retValString = null;
                exitMethodCall(logId,"bindFloat(QName varname, float value)",retValString);
            } catch (XQTypeException e) {
                exitMethodCall(logId,"bindFloat(QName varname, float value)",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId,"bindFloat(QName varname, float value)",rte);
                throw rte;
            }
        } else {
            spyObj.bindFloat(varname, value);
        }
    }

    /**
     * Uses the same byte[] rendering as bindBase64Binary. The two methods differ only in which
     * delegate method they call and in their labels.
     */
    public void bindHexBinary(QName varname, byte[] value) throws XQTypeException {
        if (isLoggable()) {
            try {
                String varnameString = toString(varname);
                String valueString = toString(value);
                enterMethodCall(logId,"bindHexBinary(QName varname, byte[] value)",new String[]{"varname : " + varnameString, "value : " + valueString});
                spyObj.bindHexBinary(varname, value);
                String retValString = null;
                exitMethodCall(logId,"bindHexBinary(QName varname, byte[] value)",retValString);
            } catch (XQTypeException e) {
                exitMethodCall(logId,"bindHexBinary(QName varname, byte[] value)",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId,"bindHexBinary(QName varname, byte[] value)",rte);
                throw rte;
            }
        } else {
            spyObj.bindHexBinary(varname, value);
        }
    }

    /**
     * Same trace-and-forward steps for an int value.
     */
    public void bindInt(QName varname, int value) throws XQTypeException {
        if (isLoggable()) {
            try {
                String varnameString = toString(varname);
                String valueString = toString(value);
                enterMethodCall(logId,"bindInt(QName varname, int value)",new String[]{"varname : " + varnameString, "value : " + valueString});
                spyObj.bindInt(varname, value);
                String retValString = null;
                exitMethodCall(logId,"bindInt(QName varname, int value)",retValString);
            } catch (XQTypeException e) {
                exitMethodCall(logId,"bindInt(QName varname, int value)",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId,"bindInt(QName varname, int value)",rte);
                throw rte;
            }
        } else {
            spyObj.bindInt(varname, value);
        }
    }

    /**
     * The item is turned into a string before the delegate is called, so the log shows the item as
     * it was passed in, before any binding work.
     */
    public void bindItem(QName varname, XQItem item) throws XQTypeException {
        if (isLoggable()) {
            try {
                String varnameString = toString(varname);
                String itemString = toString(item);
                enterMethodCall(logId,"bindItem(QName varname, XQItem item)",new String[]{"varname : " + varnameString, "item : " + itemString});
                spyObj.bindItem(varname, item);
                String retValString = null;
                exitMethodCall(logId,"bindItem(QName varname, XQItem item)",retValString);
            } catch (XQTypeException e) {
                exitMethodCall(logId,"bindItem(QName varname, XQItem item)",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId,"bindItem(QName varname, XQItem item)",rte);
                throw rte;
            }
        } else {
            spyObj.bindItem(varname, item);
        }
    }

    /**
     * The only method here with three arguments. All three are rendered before the entry record,
     * so a failure while rendering the type still happens before any delegation.
     */
    public void bindLexicalValue(QName varname, String value, XQItemType type) throws XQTypeException {
        if (isLoggable()) {
            try {
                String varnameString = toString(varname);
                String valueString = toString(value);
                String typeString = toString(type);
                // The array follows parameter order and gives three labelled entries: varname,
                // then value, then type.
                enterMethodCall(logId,"bindLexicalValue(QName varname, String value, XQItemType type)",new String[]{"varname : " + varnameString, "value : " + valueString, "type : " + typeString});
                spyObj.bindLexicalValue(varname, value, type);
                String retValString = null;
                exitMethodCall(logId,"bindLexicalValue(QName varname, String value, XQItemType type)",retValString);
            } catch (XQTypeException e) {
                exitMethodCall(logId,"bindLexicalValue(QName varname, String value, XQItemType type)",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId,"bindLexicalValue(QName varname, String value, XQItemType type)",rte);
                throw rte;
            }
        } else {
            spyObj.bindLexicalValue(varname, value, type);
        }
    }

    /**
     * Same trace-and-forward steps for a long value.
     */
    public void bindLong(QName varname, long value) throws XQTypeException {
        if (isLoggable()) {
            try {
                String varnameString = toString(varname);
                String valueString = toString(value);
                enterMethodCall(logId,"bindLong(QName varname, long value)",new String[]{"varname : " + varnameString, "value : " + valueString});
                spyObj.bindLong(varname, value);
                String retValString = null;
                exitMethodCall(logId,"bindLong(QName varname, long value)",retValString);
            } catch (XQTypeException e) {
                exitMethodCall(logId,"bindLong(QName varname, long value)",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId,"bindLong(QName varname, long value)",rte);
                throw rte;
            }
        } else {
            spyObj.bindLong(varname, value);
        }
    }

    /**
     * A DOM Node goes through the same toString path as the other object arguments before being
     * passed on.
     */
    public void bindNode(QName varname, Node node) throws XQTypeException {
        if (isLoggable()) {
            try {
                String varnameString = toString(varname);
                String nodeString = toString(node);
                enterMethodCall(logId,"bindNode(QName varname, Node node)",new String[]{"varname : " + varnameString, "node : " + nodeString});
                spyObj.bindNode(varname, node);
                String retValString = null;
                exitMethodCall(logId,"bindNode(QName varname, Node node)",retValString);
            } catch (XQTypeException e) {
                exitMethodCall(logId,"bindNode(QName varname, Node node)",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId,"bindNode(QName varname, Node node)",rte);
                throw rte;
            }
        } else {
            spyObj.bindNode(varname, node);
        }
    }

    /**
     * Same steps for a String value bound as a notation; the value goes to the wrapped context
     * exactly as passed.
     */
    public void bindNotation(QName varname, String value) throws XQTypeException {
        if (isLoggable()) {
            try {
                String varnameString = toString(varname);
                String valueString = toString(value);
                enterMethodCall(logId,"bindNotation(QName varname, String value)",new String[]{"varname : " + varnameString, "value : " + valueString});
                spyObj.bindNotation(varname, value);
                String retValString = null;
                exitMethodCall(logId,"bindNotation(QName varname, String value)",retValString);
            } catch (XQTypeException e) {
                exitMethodCall(logId,"bindNotation(QName varname, String value)",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId,"bindNotation(QName varname, String value)",rte);
                throw rte;
            }
        } else {
            spyObj.bindNotation(varname, value);
        }
    }

    /**
     * The sequence is rendered before it is handed to the wrapped context. Both failure branches
     * log with this method's signature text before rethrowing.
     */
    public void bindSequence(QName varname, XQSequence seq) throws XQTypeException {
        if (isLoggable()) {
            try {
                String varnameString = toString(varname);
                String seqString = toString(seq);
                enterMethodCall(logId,"bindSequence(QName varname, XQSequence seq)",new String[]{"varname : " + varnameString, "seq : " + seqString});
                spyObj.bindSequence(varname, seq);
                String retValString = null;
                exitMethodCall(logId,"bindSequence(QName varname, XQSequence seq)",retValString);
            } catch (XQTypeException e) {
                exitMethodCall(logId,"bindSequence(QName varname, XQSequence seq)",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId,"bindSequence(QName varname, XQSequence seq)",rte);
                throw rte;
            }
        } else {
            spyObj.bindSequence(varname, seq);
        }
    }

    /**
     * Same trace-and-forward steps for a String value.
     */
    public void bindString(QName varname, String value) throws XQTypeException {
        if (isLoggable()) {
            try {
                String varnameString = toString(varname);
                String valueString = toString(value);
                enterMethodCall(logId,"bindString(QName varname, String value)",new String[]{"varname : " + varnameString, "value : " + valueString});
                spyObj.bindString(varname, value);
                String retValString = null;
                exitMethodCall(logId,"bindString(QName varname, String value)",retValString);
            } catch (XQTypeException e) {
                exitMethodCall(logId,"bindString(QName varname, String value)",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId,"bindString(QName varname, String value)",rte);
                throw rte;
            }
        } else {
            spyObj.bindString(varname, value);
        }
    }

    /**
     * Same trace-and-forward steps for a java.sql.Time value.
     */
    public void bindTime(QName varname, Time value) throws XQTypeException {
        if (isLoggable()) {
            try {
                String varnameString = toString(varname);
                String valueString = toString(value);
                enterMethodCall(logId,"bindTime(QName varname, Time value)",new String[]{"varname : " + varnameString, "value : " + valueString});
                spyObj.bindTime(varname, value);
                String retValString = null;
                exitMethodCall(logId,"bindTime(QName varname, Time value)",retValString);
            } catch (XQTypeException e) {
                exitMethodCall(logId,"bindTime(QName varname, Time value)",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId,"bindTime(QName varname, Time value)",rte);
                throw rte;
            }
        } else {
            spyObj.bindTime(varname, value);
        }
    }

    /**
     * Same trace-and-forward steps for a java.sql.Timestamp value.
     */
    public void bindTimestamp(QName varname, Timestamp value) throws XQTypeException {
        if (isLoggable()) {
            try {
                String varnameString = toString(varname);
                String valueString = toString(value);
                enterMethodCall(logId,"bindTimestamp(QName varname, Timestamp value)",new String[]{"varname : " + varnameString, "value : " + valueString});
                spyObj.bindTimestamp(varname, value);
                String retValString = null;
                exitMethodCall(logId,"bindTimestamp(QName varname, Timestamp value)",retValString);
            } catch (XQTypeException e) {
                exitMethodCall(logId,"bindTimestamp(QName varname, Timestamp value)",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId,"bindTimestamp(QName varname, Timestamp value)",rte);
                throw rte;
            }
        } else {
            spyObj.bindTimestamp(varname, value);
        }
    }

    /**
     * Same trace-and-forward steps for a java.net.URI value.
     */
    public void bindURI(QName varname, URI value) throws XQTypeException {
        if (isLoggable()) {
            try {
                String varnameString = toString(varname);
                String valueString = toString(value);
                enterMethodCall(logId,"bindURI(QName varname, URI value)",new String[]{"varname : " + varnameString, "value : " + valueString});
                spyObj.bindURI(varname, value);
                String retValString = null;
                exitMethodCall(logId,"bindURI(QName varname, URI value)",retValString);
            } catch (XQTypeException e) {
                exitMethodCall(logId,"bindURI(QName varname, URI value)",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId,"bindURI(QName varname, URI value)",rte);
                throw rte;
            }
        } else {
            spyObj.bindURI(varname, value);
        }
    }

    /**
     * The only method here that returns a value. With no arguments, entry is recorded through the
     * two-argument enterMethodCall.
     */
    public TimeZone getImplicitTimeZone() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId,"getImplicitTimeZone()");
                TimeZone retVal = spyObj.getImplicitTimeZone();
                // The result is rendered only after the delegate returns. A failing call therefore
                // logs the exception and produces no result string.
                String retValString = toString(retVal);
                exitMethodCall(logId,"getImplicitTimeZone()",retValString);
                // The caller gets back the same TimeZone object the wrapped context returned; the
                // wrapper does not replace it.
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId,"getImplicitTimeZone()",rte);
                throw rte;
            }
        } else {
            return spyObj.getImplicitTimeZone();
        }
    }

    /**
     * Declares no checked exception, so like bindContextItem it catches only RuntimeException. The
     * new zone is rendered before it is passed on.
     */
    public void setImplicitTimeZone(TimeZone implicitTimeZone) {
        if (isLoggable()) {
            try {
                String implicitTimeZoneString = toString(implicitTimeZone);
                enterMethodCall(logId,"setImplicitTimeZone(TimeZone implicitTimeZone)","implicitTimeZone : " + implicitTimeZoneString);
                spyObj.setImplicitTimeZone(implicitTimeZone);
                String retValString = null;
                exitMethodCall(logId,"setImplicitTimeZone(TimeZone implicitTimeZone)",retValString);
            } catch (RuntimeException rte) {
                exitMethodCall(logId,"setImplicitTimeZone(TimeZone implicitTimeZone)",rte);
                throw rte;
            }
        } else {
            spyObj.setImplicitTimeZone(implicitTimeZone);
        }
    }

    /**
     * Returns the per-instance id, such as XQDynamicContext(0). It is final, so subclasses cannot
     * change how the wrapper names itself. Because this version takes no arguments, it does not
     * hide the inherited toString overloads that the other methods use to render arguments.
     */
    public final String toString () {
        return logId;
    }
}
