/*
 * Wraps one prepared XQuery expression so that calls on it can be traced through the inherited
 * Logger methods without changing what the caller gets back. Each public method first asks
 * isLoggable. If it says no, the call goes straight to the delegate held in spyObj. If it says
 * yes, the arguments become strings, an entry record is written under logId, the delegate runs,
 * and an exit record carries either the result text or the thrown exception, which is then
 * rethrown. executeQuery is the one method that wraps what it returns, handing back a
 * SpyXQResultSequence built with this wrapper. The item, context item and sequence binds pass
 * their argument through unwrap before the delegate sees it.
 */
package com.qualabex.xquery.spy.ddxq2;

import com.qualabex.xquery.XQException;
import com.qualabex.xquery.XQItem;
import com.qualabex.xquery.XQItemType;
import com.qualabex.xquery.XQPreparedExpression;
import com.qualabex.xquery.XQResultSequence;
import com.qualabex.xquery.XQSequence;
import com.qualabex.xquery.XQTypeException;
import com.qualabex.xquery.XQWarning;

import java.math.BigDecimal;
import java.net.URI;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.TimeZone;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * Logging wrapper around an XQPreparedExpression, made the same way as SpyXQExpression. Each
 * interface method forwards to the wrapped prepared expression. When logging is on, the call is
 * recorded on entry and on exit, with its arguments and its result or exception.
 */
class SpyXQPreparedExpression extends Logger implements XQPreparedExpression
{
    /**
     * Shared by every instance and only ever incremented, so each wrapper built in this JVM gets a
     * distinct number in its log id.
     */
    private static int instanceCount = 0;
    /**
     * Fixed at construction, and toString returns it. Every log line from this wrapper carries the
     * same tag.
     */
    private final String logId;
    /**
     * Set once, in the constructor. Every call, logged or not, ends up here.
     */
    private XQPreparedExpression spyObj;

    /**
     * The Logger passed in goes to the superclass, which makes the logging decisions. The delegate
     * is the prepared expression that does the real work.
     */
    SpyXQPreparedExpression(final Logger logger, final XQPreparedExpression delegate)
    {
        // super must be the first statement, so the Logger base is fully built before logId or
        // spyObj is assigned. Nothing in this constructor calls isLoggable or writes a log record.
        super(logger);
        // Post-increment means the first wrapper is "XQPreparedExpression(0)", the next
        // "XQPreparedExpression(1)", and so on.
        synchronized (SpyXQPreparedExpression.class)
        {
            // The lock is the Class object, so threads building these wrappers take turns on it.
            // Without it, two constructors could both read a count of 4 and both produce
            // "XQPreparedExpression(4)". The counter is an int, so after 2147483647 it wraps to
            // negative numbers, and ids repeat after a full cycle.
            logId = "XQPreparedExpression(" + instanceCount++ + ")";
        }
        // No null check is made here. A null delegate is accepted and first shows up as a
        // NullPointerException on a forwarded call. On the logging path that exception is caught
        // and logged as the call's exit.
        spyObj = delegate;
    }

    /**
     * Template for every bind method below. Convert the arguments to strings, log entry, call the
     * delegate, then log exit with a null result. On failure, log the exception as the exit result
     * and rethrow it unchanged.
     */
    public void bindBase64Binary(QName varname, byte[] value)
            throws XQTypeException
    {
        // Checked on every call rather than once. Logging can therefore start or stop between
        // calls on the same wrapper.
        if (isLoggable())
        {
            // Everything from argument conversion to the exit record sits inside this try. A
            // RuntimeException from toString or enterMethodCall is therefore also caught below and
            // logged as an exit, even though the delegate was never called.
            try
            {
                // Arguments are converted before the delegate runs, so the log shows them as the
                // caller passed them.
                final String varnameString = toString(varname);
                // The string is built now, before the delegate runs, so later changes to the
                // caller's array cannot alter what was logged. A null array is handed to toString
                // as it is.
                final String valueString = toString(value);

                // Each argument appears as "name : text" in parameter order. The signature string
                // is what ties this entry to the matching exitMethodCall, so the copies in the
                // entry, exit and both catch blocks must stay identical if any one is edited.
                enterMethodCall(logId, "bindBase64Binary(QName varname, byte[] value)",
                                new String[] { "varname : " + varnameString,
                                               "value : " + valueString });
                // The delegate receives the caller's own array and QName. No unwrap step is
                // applied, unlike the item, context item and sequence binds.
                spyObj.bindBase64Binary(varname, value);

                // The typed null selects the exitMethodCall overload that takes a result string
                // rather than an exception. A bare null literal would leave the overload choice to
                // the compiler.
                final String retValString = (String) null;
                // Reached only when the delegate returned normally. A void method has no value to
                // show, so the exit record carries the null string.
                exitMethodCall(logId, "bindBase64Binary(QName varname, byte[] value)", retValString);
            }
            catch (final XQTypeException e)
            {
                // Logs the failure as this call's exit, then rethrows the same object so the
                // caller sees exactly what the delegate threw.
                exitMethodCall(logId, "bindBase64Binary(QName varname, byte[] value)", e);
                // Rethrowing the caught reference keeps the stack trace filled in when the
                // delegate created the exception, so it still points into the delegate rather than
                // this wrapper.
                throw e;
            }
            catch (final RuntimeException rte)
            {
                // Unchecked exceptions are logged and rethrown the same way. Errors are not
                // caught, so they pass through with no exit entry.
                exitMethodCall(logId, "bindBase64Binary(QName varname, byte[] value)", rte);
                // rte is declared as RuntimeException, so rethrowing it adds nothing to the throws
                // clause, which stays limited to XQTypeException.
                throw rte;
            }
        }
        else
        {
            // With logging off the call goes straight to the delegate, with no argument
            // conversion.
            spyObj.bindBase64Binary(varname, value);
        }
    }

    /**
     * Same bind pattern. The boolean is logged via the toString overload for its type.
     */
    public void bindBoolean(QName varname, boolean value) throws XQTypeException
    {
        // isLoggable is read once per call, and the branch is chosen here. If logging is switched
        // while the delegate runs, this call still finishes on the branch it took.
        if (isLoggable())
        {
            try
            {
                final String varnameString = toString(varname);
                // value is a primitive, so it can never be null here. The compiler picks whichever
                // Logger toString overload best matches a boolean argument.
                final String valueString = toString(value);

                enterMethodCall(logId, "bindBoolean(QName varname, boolean value)",
                                new String[] { "varname : " + varnameString,
                                               "value : " + valueString });
                spyObj.bindBoolean(varname, value);

                // This is the same typed-null step as in every void method of this class, so the
                // exit overload resolves the same way each time.
                final String retValString = (String) null;
                exitMethodCall(logId, "bindBoolean(QName varname, boolean value)", retValString);
            }
            catch (final XQTypeException e)
            {
                // The failure record uses the same signature string as the entry, so a reader can
                // pair an entry with its failure just as with a normal return.
                exitMethodCall(logId, "bindBoolean(QName varname, boolean value)", e);
                throw e;
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "bindBoolean(QName varname, boolean value)", rte);
                throw rte;
            }
        }
        else
        {
            // With logging off, nothing is recorded even if the delegate throws. The exception
            // reaches the caller directly.
            spyObj.bindBoolean(varname, value);
        }
    }

    /**
     * Same bind pattern for a single byte.
     */
    public void bindByte(QName varname, byte value) throws XQTypeException
    {
        if (isLoggable())
        {
            try
            {
                final String varnameString = toString(varname);
                final String valueString = toString(value);

                enterMethodCall(logId, "bindByte(QName varname, byte value)",
                                new String[] { "varname : " + varnameString,
                                               "value : " + valueString });
                // The byte goes to the delegate unchanged. The logged text came from a separate
                // toString call and has no effect on what is bound.
                spyObj.bindByte(varname, value);

                final String retValString = (String) null;
                exitMethodCall(logId, "bindByte(QName varname, byte value)", retValString);
            }
            catch (final XQTypeException e)
            {
                // Only two kinds of failure get an exit record here: XQTypeException and unchecked
                // exceptions. The delegate method's declared throws clause limits the checked case
                // to that one type.
                exitMethodCall(logId, "bindByte(QName varname, byte value)", e);
                throw e;
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "bindByte(QName varname, byte value)", rte);
                throw rte;
            }
        }
        else
        {
            spyObj.bindByte(varname, value);
        }
    }

    /**
     * The interface declares no checked exception here, so only RuntimeException needs to be
     * logged and rethrown.
     */
    public void bindContextItem(XQItem contextitem)
    {
        if (isLoggable())
        {
            try
            {
                // The string is taken from the argument as the caller passed it, before unwrap.
                // The log shows the caller's object even though the delegate may receive a
                // different one.
                final String contextitemString = toString(contextitem);

                // One argument, so the single-string enterMethodCall overload is used instead of
                // an array.
                enterMethodCall(logId, "bindContextItem(XQItem contextitem)",
                                "contextitem : " + contextitemString);
                // The cast applies to whatever unwrap returns. If that object is not an XQItem,
                // the ClassCastException is a RuntimeException and is logged as this call's exit
                // by the handler below.
                spyObj.bindContextItem((XQItem)unwrap(contextitem));

                final String retValString = (String) null;
                // Written only after the delegate has accepted the context item. A failed bind
                // never produces a null-result exit record.
                exitMethodCall(logId, "bindContextItem(XQItem contextitem)", retValString);
            }
            catch (final RuntimeException rte)
            {
                // No checked exception can reach this point. None of the calls inside the try
                // declares one that the compiler would let escape a method with no throws clause.
                exitMethodCall(logId, "bindContextItem(XQItem contextitem)", rte);
                throw rte;
            }
        }
        else
        {
            // unwrap is applied on both branches, so the delegate receives the same object whether
            // or not logging is on.
            spyObj.bindContextItem((XQItem)unwrap(contextitem));
        }
    }

    /**
     * Same bind pattern. The BigDecimal is converted for the log before the delegate sees it.
     */
    public void bindDecimal(QName varname, BigDecimal value)
            throws XQTypeException
    {
        if (isLoggable())
        {
            try
            {
                final String varnameString = toString(varname);
                final String valueString = toString(value);

                enterMethodCall(logId, "bindDecimal(QName varname, BigDecimal value)",
                                new String[] { "varname : " + varnameString,
                                               "value : " + valueString });
                // BigDecimal is immutable, so the value logged above and the value bound here
                // cannot differ. For example, 1.50 keeps its scale of 2 in both.
                spyObj.bindDecimal(varname, value);

                final String retValString = (String) null;
                exitMethodCall(logId, "bindDecimal(QName varname, BigDecimal value)", retValString);
            }
            catch (final XQTypeException e)
            {
                exitMethodCall(logId, "bindDecimal(QName varname, BigDecimal value)", e);
                throw e;
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "bindDecimal(QName varname, BigDecimal value)", rte);
                throw rte;
            }
        }
        else
        {
            // A null BigDecimal is forwarded as it is on this branch too. Any rejection comes from
            // the delegate alone.
            spyObj.bindDecimal(varname, value);
        }
    }

    /**
     * Same bind pattern for a double.
     */
    public void bindDouble(QName varname, double value) throws XQTypeException
    {
        if (isLoggable())
        {
            try
            {
                final String varnameString = toString(varname);
                // Special values such as NaN or infinity are converted and forwarded like any
                // other double. This wrapper applies no range check.
                final String valueString = toString(value);

                enterMethodCall(logId, "bindDouble(QName varname, double value)",
                                new String[] { "varname : " + varnameString,
                                               "value : " + valueString });
                spyObj.bindDouble(varname, value);

                final String retValString = (String) null;
                exitMethodCall(logId, "bindDouble(QName varname, double value)", retValString);
            }
            catch (final XQTypeException e)
            {
                exitMethodCall(logId, "bindDouble(QName varname, double value)", e);
                throw e;
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "bindDouble(QName varname, double value)", rte);
                throw rte;
            }
        }
        else
        {
            spyObj.bindDouble(varname, value);
        }
    }

    /**
     * Same bind pattern for a float.
     */
    public void bindFloat(QName varname, float value) throws XQTypeException
    {
        if (isLoggable())
        {
            try
            {
                final String varnameString = toString(varname);
                final String valueString = toString(value);

                enterMethodCall(logId, "bindFloat(QName varname, float value)",
                                new String[] { "varname : " + varnameString,
                                               "value : " + valueString });
                // The delegate gets the float exactly as passed. There is no widening to double on
                // the way to bindFloat.
                spyObj.bindFloat(varname, value);

                final String retValString = (String) null;
                exitMethodCall(logId, "bindFloat(QName varname, float value)", retValString);
            }
            catch (final XQTypeException e)
            {
                exitMethodCall(logId, "bindFloat(QName varname, float value)", e);
                throw e;
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "bindFloat(QName varname, float value)", rte);
                throw rte;
            }
        }
        else
        {
            spyObj.bindFloat(varname, value);
        }
    }

    /**
     * Logged with the same byte[] conversion as bindBase64Binary. Only the method name in the log
     * tells the two binary bindings apart.
     */
    public void bindHexBinary(QName varname, byte[] value)
            throws XQTypeException
    {
        // Control flow matches bindBase64Binary exactly, and only the delegate method and the
        // signature strings differ. A change to one of these two methods should be mirrored in the
        // other.
        if (isLoggable())
        {
            try
            {
                final String varnameString = toString(varname);
                final String valueString = toString(value);

                enterMethodCall(logId, "bindHexBinary(QName varname, byte[] value)",
                                new String[] { "varname : " + varnameString,
                                               "value : " + valueString });
                spyObj.bindHexBinary(varname, value);

                final String retValString = (String) null;
                exitMethodCall(logId, "bindHexBinary(QName varname, byte[] value)", retValString);
            }
            catch (final XQTypeException e)
            {
                exitMethodCall(logId, "bindHexBinary(QName varname, byte[] value)", e);
                throw e;
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "bindHexBinary(QName varname, byte[] value)", rte);
                throw rte;
            }
        }
        else
        {
            spyObj.bindHexBinary(varname, value);
        }
    }

    /**
     * Same bind pattern for an int.
     */
    public void bindInt(QName varname, int value) throws XQTypeException
    {
        if (isLoggable())
        {
            try
            {
                final String varnameString = toString(varname);
                final String valueString = toString(value);

                enterMethodCall(logId, "bindInt(QName varname, int value)",
                                new String[] { "varname : " + varnameString,
                                               "value : " + valueString });
                // Every int value, including 0, negatives and Integer.MIN_VALUE, is forwarded. No
                // range check happens in this wrapper.
                spyObj.bindInt(varname, value);

                final String retValString = (String) null;
                exitMethodCall(logId, "bindInt(QName varname, int value)", retValString);
            }
            catch (final XQTypeException e)
            {
                exitMethodCall(logId, "bindInt(QName varname, int value)", e);
                throw e;
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "bindInt(QName varname, int value)", rte);
                throw rte;
            }
        }
        else
        {
            spyObj.bindInt(varname, value);
        }
    }

    /**
     * Same bind pattern. The item is logged through the XQItem conversion before it is bound.
     */
    public void bindItem(QName varname, XQItem item) throws XQTypeException
    {
        if (isLoggable())
        {
            try
            {
                final String varnameString = toString(varname);
                // The item text comes from the object the caller passed, while the bind below uses
                // the unwrapped form. The log and the delegate can therefore refer to different
                // objects.
                final String itemString = toString(item);

                enterMethodCall(logId, "bindItem(QName varname, XQItem item)",
                                new String[] { "varname : " + varnameString,
                                               "item : " + itemString });
                spyObj.bindItem(varname, (XQItem)unwrap(item));

                final String retValString = (String) null;
                exitMethodCall(logId, "bindItem(QName varname, XQItem item)", retValString);
            }
            catch (final XQTypeException e)
            {
                exitMethodCall(logId, "bindItem(QName varname, XQItem item)", e);
                throw e;
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "bindItem(QName varname, XQItem item)", rte);
                throw rte;
            }
        }
        else
        {
            // The same unwrap-and-cast runs here as on the logging branch. A failed cast surfaces
            // unlogged as a ClassCastException.
            spyObj.bindItem(varname, (XQItem)unwrap(item));
        }
    }

    /**
     * Three arguments, so the array passed to enterMethodCall has three entries, in parameter
     * order.
     */
    public void bindLexicalValue(QName varname, String value, XQItemType type)
            throws XQTypeException
    {
        if (isLoggable())
        {
            try
            {
                final String varnameString = toString(varname);
                final String valueString = toString(value);
                // The type object is converted like the other arguments. A null type is converted
                // and forwarded without any check at this level.
                final String typeString = toString(type);

                enterMethodCall(logId, "bindLexicalValue(QName varname, String value, XQItemType type)",
                                new String[] { "varname : " + varnameString,
                                               "value : " + valueString,
                                               "type : " + typeString });
                // value and type are forwarded as given, and type is not unwrapped. Any
                // XQTypeException comes from the delegate's handling of these three arguments and
                // is logged as the exit below.
                spyObj.bindLexicalValue(varname, value, type);

                final String retValString = (String) null;
                exitMethodCall(logId, "bindLexicalValue(QName varname, String value, XQItemType type)", retValString);
            }
            catch (final XQTypeException e)
            {
                exitMethodCall(logId, "bindLexicalValue(QName varname, String value, XQItemType type)", e);
                throw e;
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "bindLexicalValue(QName varname, String value, XQItemType type)", rte);
                throw rte;
            }
        }
        else
        {
            spyObj.bindLexicalValue(varname, value, type);
        }
    }

    /**
     * Same bind pattern for a long.
     */
    public void bindLong(QName varname, long value) throws XQTypeException
    {
        if (isLoggable())
        {
            try
            {
                final String varnameString = toString(varname);
                // The long is converted and forwarded without narrowing. Values up to
                // Long.MAX_VALUE reach the delegate intact.
                final String valueString = toString(value);

                enterMethodCall(logId, "bindLong(QName varname, long value)",
                                new String[] { "varname : " + varnameString,
                                               "value : " + valueString });
                spyObj.bindLong(varname, value);

                final String retValString = (String) null;
                exitMethodCall(logId, "bindLong(QName varname, long value)", retValString);
            }
            catch (final XQTypeException e)
            {
                exitMethodCall(logId, "bindLong(QName varname, long value)", e);
                throw e;
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "bindLong(QName varname, long value)", rte);
                throw rte;
            }
        }
        else
        {
            spyObj.bindLong(varname, value);
        }
    }

    /**
     * Same bind pattern. The DOM node is converted for the log before the delegate receives it.
     */
    public void bindNode(QName varname, Node node) throws XQTypeException
    {
        if (isLoggable())
        {
            try
            {
                final String varnameString = toString(varname);
                final String nodeString = toString(node);

                enterMethodCall(logId, "bindNode(QName varname, Node node)",
                                new String[] { "varname : " + varnameString,
                                               "node : " + nodeString });
                // The DOM node is forwarded as the same reference that was converted for the log.
                // No unwrap step is applied to it.
                spyObj.bindNode(varname, node);

                final String retValString = (String) null;
                exitMethodCall(logId, "bindNode(QName varname, Node node)", retValString);
            }
            catch (final XQTypeException e)
            {
                exitMethodCall(logId, "bindNode(QName varname, Node node)", e);
                throw e;
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "bindNode(QName varname, Node node)", rte);
                throw rte;
            }
        }
        else
        {
            spyObj.bindNode(varname, node);
        }
    }

    /**
     * Same bind pattern. The value string is logged as passed.
     */
    public void bindNotation(QName varname, String value) throws XQTypeException
    {
        if (isLoggable())
        {
            try
            {
                final String varnameString = toString(varname);
                final String valueString = toString(value);

                enterMethodCall(logId, "bindNotation(QName varname, String value)",
                                new String[] { "varname : " + varnameString,
                                               "value : " + valueString });
                // The string is not checked here. The delegate decides whether it is acceptable,
                // and any XQTypeException it raises is logged below.
                spyObj.bindNotation(varname, value);

                final String retValString = (String) null;
                exitMethodCall(logId, "bindNotation(QName varname, String value)", retValString);
            }
            catch (final XQTypeException e)
            {
                exitMethodCall(logId, "bindNotation(QName varname, String value)", e);
                throw e;
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "bindNotation(QName varname, String value)", rte);
                throw rte;
            }
        }
        else
        {
            spyObj.bindNotation(varname, value);
        }
    }

    /**
     * Same bind pattern. The sequence is converted for the log before binding.
     */
    public void bindSequence(QName varname, XQSequence seq)
            throws XQTypeException
    {
        if (isLoggable())
        {
            try
            {
                final String varnameString = toString(varname);
                final String seqString = toString(seq);

                enterMethodCall(logId, "bindSequence(QName varname, XQSequence seq)",
                                new String[] { "varname : " + varnameString,
                                               "seq : " + seqString });
                // As with bindItem, the logged text describes the caller's sequence, while the
                // delegate gets unwrap's result cast to XQSequence. A failed cast is logged as a
                // ClassCastException exit.
                spyObj.bindSequence(varname, (XQSequence)unwrap(seq));

                final String retValString = (String) null;
                exitMethodCall(logId, "bindSequence(QName varname, XQSequence seq)", retValString);
            }
            catch (final XQTypeException e)
            {
                exitMethodCall(logId, "bindSequence(QName varname, XQSequence seq)", e);
                throw e;
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "bindSequence(QName varname, XQSequence seq)", rte);
                throw rte;
            }
        }
        else
        {
            spyObj.bindSequence(varname, (XQSequence)unwrap(seq));
        }
    }

    /**
     * Same bind pattern for a string value.
     */
    public void bindString(QName varname, String value) throws XQTypeException
    {
        if (isLoggable())
        {
            try
            {
                final String varnameString = toString(varname);
                final String valueString = toString(value);

                enterMethodCall(logId, "bindString(QName varname, String value)",
                                new String[] { "varname : " + varnameString,
                                               "value : " + valueString });
                // A null value is forwarded unchanged. The wrapper treats no string value
                // specially.
                spyObj.bindString(varname, value);

                final String retValString = (String) null;
                exitMethodCall(logId, "bindString(QName varname, String value)", retValString);
            }
            catch (final XQTypeException e)
            {
                exitMethodCall(logId, "bindString(QName varname, String value)", e);
                throw e;
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "bindString(QName varname, String value)", rte);
                throw rte;
            }
        }
        else
        {
            spyObj.bindString(varname, value);
        }
    }

    /**
     * Same bind pattern for a java.sql.Time.
     */
    public void bindTime(QName varname, Time value) throws XQTypeException
    {
        if (isLoggable())
        {
            try
            {
                final String varnameString = toString(varname);
                // Time is mutable, so its text is captured now. If the caller later calls setTime
                // on the same object, that object changes but this log entry does not.
                final String valueString = toString(value);

                enterMethodCall(logId, "bindTime(QName varname, Time value)",
                                new String[] { "varname : " + varnameString,
                                               "value : " + valueString });
                spyObj.bindTime(varname, value);

                final String retValString = (String) null;
                exitMethodCall(logId, "bindTime(QName varname, Time value)", retValString);
            }
            catch (final XQTypeException e)
            {
                exitMethodCall(logId, "bindTime(QName varname, Time value)", e);
                throw e;
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "bindTime(QName varname, Time value)", rte);
                throw rte;
            }
        }
        else
        {
            spyObj.bindTime(varname, value);
        }
    }

    /**
     * Same bind pattern for a java.sql.Timestamp.
     */
    public void bindTimestamp(QName varname, Timestamp value)
            throws XQTypeException
    {
        if (isLoggable())
        {
            try
            {
                final String varnameString = toString(varname);
                // Timestamp is mutable through setTime and setNanos. The text captured here
                // reflects the value at the moment of the call, not any later change to the same
                // object.
                final String valueString = toString(value);

                enterMethodCall(logId, "bindTimestamp(QName varname, Timestamp value)",
                                new String[] { "varname : " + varnameString,
                                               "value : " + valueString });
                spyObj.bindTimestamp(varname, value);

                final String retValString = (String) null;
                exitMethodCall(logId, "bindTimestamp(QName varname, Timestamp value)", retValString);
            }
            catch (final XQTypeException e)
            {
                exitMethodCall(logId, "bindTimestamp(QName varname, Timestamp value)", e);
                throw e;
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "bindTimestamp(QName varname, Timestamp value)", rte);
                throw rte;
            }
        }
        else
        {
            spyObj.bindTimestamp(varname, value);
        }
    }

    /**
     * Same bind pattern for a URI.
     */
    public void bindURI(QName varname, URI value) throws XQTypeException
    {
        if (isLoggable())
        {
            try
            {
                final String varnameString = toString(varname);
                // URI is immutable, so the logged text and the bound value describe the same URI.
                final String valueString = toString(value);

                enterMethodCall(logId, "bindURI(QName varname, URI value)",
                                new String[] { "varname : " + varnameString,
                                               "value : " + valueString });
                spyObj.bindURI(varname, value);

                final String retValString = (String) null;
                exitMethodCall(logId, "bindURI(QName varname, URI value)", retValString);
            }
            catch (final XQTypeException e)
            {
                exitMethodCall(logId, "bindURI(QName varname, URI value)", e);
                throw e;
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "bindURI(QName varname, URI value)", rte);
                throw rte;
            }
        }
        else
        {
            spyObj.bindURI(varname, value);
        }
    }

    /**
     * No arguments, so the name-only enterMethodCall overload is used. XQException from the
     * delegate is logged and rethrown.
     */
    public void cancel() throws XQException
    {
        if (isLoggable())
        {
            try
            {
                // Only the constructor synchronizes, not the methods. If cancel and another method
                // run on different threads, their entry and exit records can interleave in the
                // log.
                enterMethodCall(logId, "cancel()");
                spyObj.cancel();

                final String retValString = (String) null;
                exitMethodCall(logId, "cancel()", retValString);
            }
            catch (final XQException e)
            {
                // A failed cancel is recorded and rethrown in the same way as a failed bind. The
                // caller still receives the delegate's XQException.
                exitMethodCall(logId, "cancel()", e);
                throw e;
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "cancel()", rte);
                throw rte;
            }
        }
        else
        {
            spyObj.cancel();
        }
    }

    /**
     * Same no-argument pattern as cancel.
     */
    public void clearWarnings() throws XQException
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "clearWarnings()");
                // The wrapper keeps no copy of warnings. A later getWarnings through this wrapper
                // reads whatever state the delegate holds after this call.
                spyObj.clearWarnings();

                final String retValString = (String) null;
                exitMethodCall(logId, "clearWarnings()", retValString);
            }
            catch (final XQException e)
            {
                exitMethodCall(logId, "clearWarnings()", e);
                throw e;
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "clearWarnings()", rte);
                throw rte;
            }
        }
        else
        {
            spyObj.clearWarnings();
        }
    }

    /**
     * Same no-argument pattern. The wrapper holds no state of its own to release.
     */
    public void close() throws XQException
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "close()");
                // The wrapper keeps no closed flag of its own. After a successful close, isClosed
                // and every other method still go through isLoggable and reach the delegate.
                spyObj.close();

                final String retValString = (String) null;
                exitMethodCall(logId, "close()", retValString);
            }
            catch (final XQException e)
            {
                // spyObj is never cleared, even when close fails. Later calls still reach the same
                // delegate.
                exitMethodCall(logId, "close()", e);
                throw e;
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "close()", rte);
                throw rte;
            }
        }
        else
        {
            spyObj.close();
        }
    }

    /**
     * The query was prepared with the expression; the result is wrapped when logging is on.
     */
    public XQResultSequence executeQuery() throws XQException
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "executeQuery()");

                // The delegate's executeQuery runs first, as the constructor argument. Only if it
                // returns is the SpyXQResultSequence built, receiving this wrapper and the raw
                // result sequence.
                final XQResultSequence retVal =
                        new SpyXQResultSequence(this, spyObj.executeQuery());
                // Converted after wrapping, so the exit record describes the object the caller
                // will actually receive.
                final String retValString = toString(retVal);
                exitMethodCall(logId, "executeQuery()", retValString);

                return retVal;
            }
            catch (final XQException e)
            {
                // If the delegate throws, no wrapper is built and nothing is returned. The
                // exception becomes the exit record.
                exitMethodCall(logId, "executeQuery()", e);
                throw e;
            }
            catch (final RuntimeException rte)
            {
                // A RuntimeException from the SpyXQResultSequence constructor also lands here. In
                // that case the delegate's result has already been produced but is not returned.
                exitMethodCall(logId, "executeQuery()", rte);
                throw rte;
            }
        }
        else
        {
            // Unwrapped result. Sequences obtained while logging is off stay unlogged even if
            // logging is turned on later.
            return spyObj.executeQuery();
        }
    }

    /**
     * No checked exception is declared, so only RuntimeException is caught. The returned TimeZone
     * is logged and returned as received.
     */
    public TimeZone getImplicitTimeZone()
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getImplicitTimeZone()");

                // The same TimeZone reference from the delegate is both converted for the log and
                // returned. Because TimeZone is mutable, a caller's later changes affect that
                // object but not the logged text.
                final TimeZone retVal = spyObj.getImplicitTimeZone();
                final String retValString = toString(retVal);
                exitMethodCall(logId, "getImplicitTimeZone()", retValString);

                return retVal;
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "getImplicitTimeZone()", rte);
                throw rte;
            }
        }
        else
        {
            return spyObj.getImplicitTimeZone();
        }
    }

    /**
     * The timeout in seconds is logged as the delegate reports it and returned unchanged.
     */
    public int getQueryTimeout() throws XQException
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getQueryTimeout()");

                // The result is a primitive int, so there is no null case. A value such as 0 is
                // logged and returned like any other.
                final int retVal = spyObj.getQueryTimeout();
                final String retValString = toString(retVal);
                exitMethodCall(logId, "getQueryTimeout()", retValString);

                return retVal;
            }
            catch (final XQException e)
            {
                exitMethodCall(logId, "getQueryTimeout()", e);
                throw e;
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "getQueryTimeout()", rte);
                throw rte;
            }
        }
        else
        {
            return spyObj.getQueryTimeout();
        }
    }

    /**
     * The warning, possibly none, is logged as returned and passed through without wrapping.
     */
    public XQWarning getWarnings() throws XQException
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "getWarnings()");

                // If the delegate returns null, that null is converted for the exit record and
                // returned unchanged. The warning object is never wrapped.
                final XQWarning retVal = spyObj.getWarnings();
                final String retValString = toString(retVal);
                exitMethodCall(logId, "getWarnings()", retValString);

                return retVal;
            }
            catch (final XQException e)
            {
                exitMethodCall(logId, "getWarnings()", e);
                throw e;
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "getWarnings()", rte);
                throw rte;
            }
        }
        else
        {
            return spyObj.getWarnings();
        }
    }

    /**
     * Only RuntimeException can escape here. The boolean result is logged before it is returned.
     */
    public boolean isClosed()
    {
        if (isLoggable())
        {
            try
            {
                enterMethodCall(logId, "isClosed()");

                // The boolean comes straight from the delegate. Its value depends only on the
                // delegate's state, since this wrapper tracks nothing about closing.
                final boolean retVal = spyObj.isClosed();
                final String retValString = toString(retVal);
                exitMethodCall(logId, "isClosed()", retValString);

                return retVal;
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "isClosed()", rte);
                throw rte;
            }
        }
        else
        {
            // With logging off, this is a plain pass-through with no extra work.
            return spyObj.isClosed();
        }
    }

    /**
     * Setter with no checked exception. The zone is logged before the delegate applies it.
     */
    public void setImplicitTimeZone(TimeZone implicitTimeZone)
    {
        if (isLoggable())
        {
            try
            {
                // The zone is converted before the delegate can read it, so the entry shows the
                // zone as it was when passed in.
                final String implicitTimeZoneString = toString(implicitTimeZone);

                enterMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)",
                                "implicitTimeZone : " + implicitTimeZoneString);
                // The same mutable TimeZone reference is passed on. The wrapper makes no copy of
                // its own before forwarding.
                spyObj.setImplicitTimeZone(implicitTimeZone);

                final String retValString = (String) null;
                exitMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", retValString);
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", rte);
                throw rte;
            }
        }
        else
        {
            spyObj.setImplicitTimeZone(implicitTimeZone);
        }
    }

    /**
     * The seconds value is logged as passed. Any check on it is left to the delegate.
     */
    public void setQueryTimeout(int seconds) throws XQException
    {
        if (isLoggable())
        {
            try
            {
                // A negative value such as -5 is converted and forwarded like any other. Any
                // rejection comes from the delegate and is logged as the exit below.
                final String secondsString = toString(seconds);

                enterMethodCall(logId, "setQueryTimeout(int seconds)",
                                "seconds : " + secondsString);
                spyObj.setQueryTimeout(seconds);

                final String retValString = (String) null;
                exitMethodCall(logId, "setQueryTimeout(int seconds)", retValString);
            }
            catch (final XQException e)
            {
                exitMethodCall(logId, "setQueryTimeout(int seconds)", e);
                throw e;
            }
            catch (final RuntimeException rte)
            {
                exitMethodCall(logId, "setQueryTimeout(int seconds)", rte);
                throw rte;
            }
        }
        else
        {
            // The seconds value reaches the delegate unchanged on both branches. Only the logging
            // differs.
            spyObj.setQueryTimeout(seconds);
        }
    }

    /**
     * Returns the log id. The method is final, so subclasses cannot change how this wrapper names
     * itself.
     */
    public final String toString()
    {
        // Repeated calls return the same string for the life of the wrapper. The first wrapper
        // built always reports "XQPreparedExpression(0)", whatever state its delegate is in.
        return logId;
    }
}
