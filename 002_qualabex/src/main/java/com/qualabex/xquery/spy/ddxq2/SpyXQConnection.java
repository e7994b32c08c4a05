/*
 * Wraps an XQConnection delegate so that calls on it can be traced. Each forwarding method asks
 * the inherited isLoggable; if true, it formats the arguments, passes them to enterMethodCall,
 * calls the same method on the delegate, then hands exitMethodCall the formatted result or the
 * thrown exception before returning or rethrowing. If false, the call goes straight to the
 * delegate. Objects the delegate creates are wrapped in matching Spy classes, with this connection
 * passed in, only on the tracing path. Each instance's logId tags its calls and is also its
 * toString, and unlock skips tracing.
 */
package com.qualabex.xquery.spy.ddxq2;

import java.io.Reader;

/**
 * Extends Logger for isLoggable, enterMethodCall, exitMethodCall, the argument-taking toString
 * overloads and the validationAsString, xmlSpaceAsString and langTypeAsString helpers used below.
 * It also implements ExtEmbeddedConnection, whose unlock is forwarded by casting the delegate. The
 * delegate given to either constructor must therefore implement that interface too before unlock
 * is called.
 */
public class SpyXQConnection extends Logger
  implements com.qualabex.xquery.XQConnection
, com.qualabex.xquery.ExtEmbeddedConnection
 {
    /**
     * Shared by every instance and only ever incremented, by nextInstanceId from the logId
     * initializer below.
     */
    private static int instanceCount = 0;

    /**
     * Declared static synchronized, so it locks the class object and concurrent constructions in
     * different threads still receive distinct numbers. The post-increment hands back the value
     * from before the increment: the first instance gets 0 and the second gets 1. Past
     * Integer.MAX_VALUE the int wraps to Integer.MIN_VALUE, and the numbers go negative from
     * there.
     */
    private static synchronized int nextInstanceId() {
        // Reads and bumps the shared counter in one step under the class lock, so no two callers
        // can read the same value.
        return instanceCount++;
    }
    /**
     * An instance field initializer runs in every constructor, after the super call and before the
     * constructor body. That gives each object its own number. The first connection built is
     * tagged "XQConnection(0)" and the third "XQConnection(2)". Every enterMethodCall and
     * exitMethodCall below passes this tag, and toString returns it, so calls from different
     * connections can be told apart.
     */
    private final String logId = "XQConnection(" + SpyXQConnection.nextInstanceId() + ")";
    /**
     * The wrapped connection that both the traced and the untraced branches call. Its null
     * initializer runs before either constructor body assigns the delegate. Neither constructor
     * checks for null, so a null delegate shows up only as a NullPointerException at the first
     * forwarded call.
     */
    private com.qualabex.xquery.XQConnection spyObj = null;

    /**
     * Package-private constructor that takes an existing Logger from a caller in this package,
     * plus the connection to forward to. It differs from the public constructor only in which
     * Logger super constructor it calls. Both end with the delegate stored and a fresh logId
     * assigned.
     */
    SpyXQConnection (final Logger logger, final com.qualabex.xquery.XQConnection delegate) {

        // Java runs the super call before the field initializers, so logId and spyObj are still
        // null while the Logger constructor runs.
        super(logger);

        // Replaces the null set by the field initializer. From here on, every forwarding method
        // reaches this delegate.
        spyObj = delegate;
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#bindBase64Binary(QName,byte[])
     */
    public void bindBase64Binary(final javax.xml.namespace.QName varname, final byte[] value) throws com.qualabex.xquery.XQTypeException {
        // Tracing is decided on each call, not once per connection, so consecutive calls can take
        // different branches if isLoggable changes. The traced branch below is laid out the same
        // way in every forwarding method of this class: format the arguments, call
        // enterMethodCall, call the delegate, then call exitMethodCall with the result text or the
        // exception.
        if (isLoggable()) {
            // The try begins before argument formatting. A RuntimeException thrown while
            // formatting is therefore also reported through exitMethodCall, even though
            // enterMethodCall was never reached and the delegate was never called.
            try {
                // Both arguments are turned into text before the delegate runs, so the text
                // entered is fixed at call time and does not depend on what the delegate later
                // does with the array.
                final String varnameString  = toString(varname);
                final String valueString    = toString(value);

                // With two or more arguments, each is sent as a "name : value" entry in a String
                // array in parameter order. One-argument methods pass a single String instead, and
                // no-argument methods pass only the tag and the signature.
                enterMethodCall(logId, "bindBase64Binary(QName varname, byte[] value)", new String[] {"varname : " + varnameString, "value : " + valueString});

                     // The delegate receives the caller's original varname and value objects; only
                     // their text form goes to enterMethodCall.
                     spyObj.bindBase64Binary(varname, value);


                // A typed String variable, rather than a bare null, steers the call below to the
                // exitMethodCall overload that takes a result string. The catch blocks pass
                // exceptions in the same position, so an untyped null could match those overloads
                // too.
                final String retValString = null;

                // Reached only when the delegate returned normally. A void method has no result,
                // so null is what gets reported.
                exitMethodCall(logId, "bindBase64Binary(QName varname, byte[] value)", retValString);
            } catch (com.qualabex.xquery.XQTypeException e) {
                // XQTypeException is the checked exception this method declares. It is reported,
                // then the same object is rethrown, so the caller sees exactly what the delegate
                // threw. Error subclasses match neither catch and propagate without an exit
                // report.
                exitMethodCall(logId, "bindBase64Binary(QName varname, byte[] value)", e);  throw e;
            } catch (RuntimeException rte) {
                // Unchecked exceptions, including a NullPointerException from a null delegate or a
                // null argument the delegate rejects, are reported and rethrown unchanged.
                exitMethodCall(logId, "bindBase64Binary(QName varname, byte[] value)", rte); throw rte;
            }
        } else {
                 // Untraced branch: no formatting and no reporting happen, so the only cost over a
                 // direct delegate call is the isLoggable check.
                 spyObj.bindBase64Binary(varname, value);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#bindBoolean(QName,boolean)
     */
    public void bindBoolean(final javax.xml.namespace.QName varname, final boolean value) throws com.qualabex.xquery.XQTypeException {
        // Follows the same split as bindBase64Binary. The primitive boolean is formatted by the
        // inherited toString, and the delegate receives the raw value.
        if (isLoggable()) {
            try {
                final String varnameString  = toString(varname);
                final String valueString    = toString(value);

                enterMethodCall(logId, "bindBoolean(QName varname, boolean value)", new String[] {"varname : " + varnameString, "value : " + valueString});

                     spyObj.bindBoolean(varname, value);


                final String retValString = null;

                exitMethodCall(logId, "bindBoolean(QName varname, boolean value)", retValString);
            } catch (com.qualabex.xquery.XQTypeException e) {
                // The first catch lists the narrower checked type, which is required here because
                // it is declared. Any RuntimeException is handled by the second catch, so both
                // kinds are reported before leaving.
                exitMethodCall(logId, "bindBoolean(QName varname, boolean value)", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindBoolean(QName varname, boolean value)", rte); throw rte;
            }
        } else {
                 spyObj.bindBoolean(varname, value);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#bindByte(QName,byte)
     */
    public void bindByte(final javax.xml.namespace.QName varname, final byte value) throws com.qualabex.xquery.XQTypeException {
        // A byte of any sign, from -128 to 127, is forwarded unchanged; only its text goes into
        // the enter entry.
        if (isLoggable()) {
            try {
                final String varnameString  = toString(varname);
                final String valueString    = toString(value);

                // The same signature literal appears in the enter call and in all three exit calls
                // of this method. Changing the method's parameters therefore means editing four
                // string literals so that they still agree.
                enterMethodCall(logId, "bindByte(QName varname, byte value)", new String[] {"varname : " + varnameString, "value : " + valueString});

                     spyObj.bindByte(varname, value);


                final String retValString = null;

                exitMethodCall(logId, "bindByte(QName varname, byte value)", retValString);
            } catch (com.qualabex.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindByte(QName varname, byte value)", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindByte(QName varname, byte value)", rte); throw rte;
            }
        } else {
                 spyObj.bindByte(varname, value);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#bindContextItem(XQItem)
     */
    public void bindContextItem(final com.qualabex.xquery.XQItem contextitem) {
        // Declares no checked exception, so only RuntimeException is caught. A failure in the
        // delegate reaches the caller as an unchecked exception after exitMethodCall has seen it.
        if (isLoggable()) {
            try {
                final String contextitemString  = toString(contextitem);

                // Only one argument, so the entry is a single String rather than an array.
                enterMethodCall(logId, "bindContextItem(XQItem contextitem)", "contextitem : " + contextitemString);

                     // The context item goes to the delegate exactly as received. No unwrapping is
                     // done here, whatever kind of XQItem the caller passes.
                     spyObj.bindContextItem(contextitem);


                final String retValString = null;

                exitMethodCall(logId, "bindContextItem(XQItem contextitem)", retValString);
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindContextItem(XQItem contextitem)", rte); throw rte;
            }
        } else {
                 spyObj.bindContextItem(contextitem);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#bindDecimal(QName,BigDecimal)
     */
    public void bindDecimal(final javax.xml.namespace.QName varname, final java.math.BigDecimal value) throws com.qualabex.xquery.XQTypeException {
        // No null check is made on the BigDecimal. A null value is formatted and forwarded as is,
        // and whatever the delegate does with it is reported like any other outcome.
        if (isLoggable()) {
            try {
                final String varnameString  = toString(varname);
                final String valueString    = toString(value);

                enterMethodCall(logId, "bindDecimal(QName varname, BigDecimal value)", new String[] {"varname : " + varnameString, "value : " + valueString});

                     spyObj.bindDecimal(varname, value);


                final String retValString = null;

                exitMethodCall(logId, "bindDecimal(QName varname, BigDecimal value)", retValString);
            } catch (com.qualabex.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindDecimal(QName varname, BigDecimal value)", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindDecimal(QName varname, BigDecimal value)", rte); throw rte;
            }
        } else {
                 spyObj.bindDecimal(varname, value);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#bindDouble(QName,double)
     */
    public void bindDouble(final javax.xml.namespace.QName varname, final double value) throws com.qualabex.xquery.XQTypeException {
        // Doubles such as NaN or the infinities reach the delegate unchanged. This wrapper formats
        // and forwards but does not inspect the number.
        if (isLoggable()) {
            try {
                final String varnameString  = toString(varname);
                final String valueString    = toString(value);

                enterMethodCall(logId, "bindDouble(QName varname, double value)", new String[] {"varname : " + varnameString, "value : " + valueString});

                     spyObj.bindDouble(varname, value);


                final String retValString = null;

                exitMethodCall(logId, "bindDouble(QName varname, double value)", retValString);
            } catch (com.qualabex.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindDouble(QName varname, double value)", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindDouble(QName varname, double value)", rte); throw rte;
            }
        } else {
                 spyObj.bindDouble(varname, value);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#bindFloat(QName,float)
     */
    public void bindFloat(final javax.xml.namespace.QName varname, final float value) throws com.qualabex.xquery.XQTypeException {
        // The float is passed to the delegate's bindFloat with its own type, so it is not widened
        // to double on the way through.
        if (isLoggable()) {
            try {
                final String varnameString  = toString(varname);
                final String valueString    = toString(value);

                enterMethodCall(logId, "bindFloat(QName varname, float value)", new String[] {"varname : " + varnameString, "value : " + valueString});

                     spyObj.bindFloat(varname, value);


                final String retValString = null;

                exitMethodCall(logId, "bindFloat(QName varname, float value)", retValString);
            } catch (com.qualabex.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindFloat(QName varname, float value)", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindFloat(QName varname, float value)", rte); throw rte;
            }
        } else {
                 spyObj.bindFloat(varname, value);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#bindHexBinary(QName,byte[])
     */
    public void bindHexBinary(final javax.xml.namespace.QName varname, final byte[] value) throws com.qualabex.xquery.XQTypeException {
        // Same shape as bindBase64Binary. The two differ only in which delegate method receives
        // the byte array and in the signature text reported.
        if (isLoggable()) {
            try {
                final String varnameString  = toString(varname);
                final String valueString    = toString(value);

                enterMethodCall(logId, "bindHexBinary(QName varname, byte[] value)", new String[] {"varname : " + varnameString, "value : " + valueString});

                     spyObj.bindHexBinary(varname, value);


                final String retValString = null;

                exitMethodCall(logId, "bindHexBinary(QName varname, byte[] value)", retValString);
            } catch (com.qualabex.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindHexBinary(QName varname, byte[] value)", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindHexBinary(QName varname, byte[] value)", rte); throw rte;
            }
        } else {
                 spyObj.bindHexBinary(varname, value);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#bindInt(QName,int)
     */
    public void bindInt(final javax.xml.namespace.QName varname, final int value) throws com.qualabex.xquery.XQTypeException {
        // The int is forwarded to the delegate's bindInt as an int. Nothing here checks its range
        // against the variable's declared type.
        if (isLoggable()) {
            try {
                final String varnameString  = toString(varname);
                final String valueString    = toString(value);

                enterMethodCall(logId, "bindInt(QName varname, int value)", new String[] {"varname : " + varnameString, "value : " + valueString});

                     spyObj.bindInt(varname, value);


                final String retValString = null;

                exitMethodCall(logId, "bindInt(QName varname, int value)", retValString);
            } catch (com.qualabex.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindInt(QName varname, int value)", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindInt(QName varname, int value)", rte); throw rte;
            }
        } else {
                 spyObj.bindInt(varname, value);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#bindItem(QName,XQItem)
     */
    public void bindItem(final javax.xml.namespace.QName varname, final com.qualabex.xquery.XQItem item) throws com.qualabex.xquery.XQTypeException {
        // The item is forwarded as received, with no unwrapping. Whatever object the caller holds,
        // including one returned from a traced create call, is what the delegate sees.
        if (isLoggable()) {
            try {
                final String varnameString  = toString(varname);
                final String itemString     = toString(item);

                enterMethodCall(logId, "bindItem(QName varname, XQItem item)", new String[] {"varname : " + varnameString, "item : " + itemString});

                     spyObj.bindItem(varname, item);


                final String retValString = null;

                exitMethodCall(logId, "bindItem(QName varname, XQItem item)", retValString);
            } catch (com.qualabex.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindItem(QName varname, XQItem item)", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindItem(QName varname, XQItem item)", rte); throw rte;
            }
        } else {
                 spyObj.bindItem(varname, item);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#bindLexicalValue(QName,String,XQItemType)
     */
    public void bindLexicalValue(final javax.xml.namespace.QName varname, final String value, final com.qualabex.xquery.XQItemType type) throws com.qualabex.xquery.XQTypeException {
        // Three arguments, formatted in parameter order and sent as a three-entry array. The
        // lexical string and the type reach the delegate unchanged, so any parsing of the string
        // is left to the delegate.
        if (isLoggable()) {
            try {
                final String varnameString  = toString(varname);
                final String valueString    = toString(value);
                final String typeString     = toString(type);

                // If the type was built by a traced createItemType, it may be a SpyXQItemType; it
                // is formatted and forwarded as is, without being unwrapped.
                enterMethodCall(logId, "bindLexicalValue(QName varname, String value, XQItemType type)", new String[] {"varname : " + varnameString, "value : " + valueString, "type : " + typeString});

                     spyObj.bindLexicalValue(varname, value, type);


                final String retValString = null;

                exitMethodCall(logId, "bindLexicalValue(QName varname, String value, XQItemType type)", retValString);
            } catch (com.qualabex.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindLexicalValue(QName varname, String value, XQItemType type)", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindLexicalValue(QName varname, String value, XQItemType type)", rte); throw rte;
            }
        } else {
                 spyObj.bindLexicalValue(varname, value, type);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#bindLong(QName,long)
     */
    public void bindLong(final javax.xml.namespace.QName varname, final long value) throws com.qualabex.xquery.XQTypeException {
        // The long is forwarded unchanged. No range check is made here before the delegate gets
        // it.
        if (isLoggable()) {
            try {
                final String varnameString  = toString(varname);
                final String valueString    = toString(value);

                enterMethodCall(logId, "bindLong(QName varname, long value)", new String[] {"varname : " + varnameString, "value : " + valueString});

                     spyObj.bindLong(varname, value);


                final String retValString = null;

                exitMethodCall(logId, "bindLong(QName varname, long value)", retValString);
            } catch (com.qualabex.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindLong(QName varname, long value)", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindLong(QName varname, long value)", rte); throw rte;
            }
        } else {
                 spyObj.bindLong(varname, value);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#bindNode(QName,Node)
     */
    public void bindNode(final javax.xml.namespace.QName varname, final org.w3c.dom.Node node) throws com.qualabex.xquery.XQTypeException {
        // The DOM node object itself goes to the delegate; only the output of toString(node) is
        // kept for the enter entry.
        if (isLoggable()) {
            try {
                final String varnameString  = toString(varname);
                final String nodeString     = toString(node);

                enterMethodCall(logId, "bindNode(QName varname, Node node)", new String[] {"varname : " + varnameString, "node : " + nodeString});

                     spyObj.bindNode(varname, node);


                final String retValString = null;

                exitMethodCall(logId, "bindNode(QName varname, Node node)", retValString);
            } catch (com.qualabex.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindNode(QName varname, Node node)", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindNode(QName varname, Node node)", rte); throw rte;
            }
        } else {
                 spyObj.bindNode(varname, node);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#bindNotation(QName,String)
     */
    public void bindNotation(final javax.xml.namespace.QName varname, final String value) throws com.qualabex.xquery.XQTypeException {
        // The notation string is forwarded as given. Any check of its form is left to the
        // delegate, and an XQTypeException it throws is reported below.
        if (isLoggable()) {
            try {
                final String varnameString  = toString(varname);
                final String valueString    = toString(value);

                enterMethodCall(logId, "bindNotation(QName varname, String value)", new String[] {"varname : " + varnameString, "value : " + valueString});

                     spyObj.bindNotation(varname, value);


                final String retValString = null;

                exitMethodCall(logId, "bindNotation(QName varname, String value)", retValString);
            } catch (com.qualabex.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindNotation(QName varname, String value)", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindNotation(QName varname, String value)", rte); throw rte;
            }
        } else {
                 spyObj.bindNotation(varname, value);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#bindSequence(QName,XQSequence)
     */
    public void bindSequence(final javax.xml.namespace.QName varname, final com.qualabex.xquery.XQSequence seq) throws com.qualabex.xquery.XQTypeException {
        // A sequence object is forwarded as received. Formatting it for the enter entry happens
        // before the delegate consumes it, so the text reflects the sequence as it stood when this
        // call began.
        if (isLoggable()) {
            try {
                final String varnameString  = toString(varname);
                final String seqString      = toString(seq);

                enterMethodCall(logId, "bindSequence(QName varname, XQSequence seq)", new String[] {"varname : " + varnameString, "seq : " + seqString});

                     spyObj.bindSequence(varname, seq);


                final String retValString = null;

                exitMethodCall(logId, "bindSequence(QName varname, XQSequence seq)", retValString);
            } catch (com.qualabex.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindSequence(QName varname, XQSequence seq)", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindSequence(QName varname, XQSequence seq)", rte); throw rte;
            }
        } else {
                 spyObj.bindSequence(varname, seq);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#bindString(QName,String)
     */
    public void bindString(final javax.xml.namespace.QName varname, final String value) throws com.qualabex.xquery.XQTypeException {
        // Strings, including empty ones or null, are forwarded unchanged. Only the formatted text
        // differs between what enterMethodCall sees and what the delegate receives.
        if (isLoggable()) {
            try {
                final String varnameString  = toString(varname);
                final String valueString    = toString(value);

                enterMethodCall(logId, "bindString(QName varname, String value)", new String[] {"varname : " + varnameString, "value : " + valueString});

                     spyObj.bindString(varname, value);


                final String retValString = null;

                exitMethodCall(logId, "bindString(QName varname, String value)", retValString);
            } catch (com.qualabex.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindString(QName varname, String value)", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindString(QName varname, String value)", rte); throw rte;
            }
        } else {
                 spyObj.bindString(varname, value);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#bindTime(QName,Time)
     */
    public void bindTime(final javax.xml.namespace.QName varname, final java.sql.Time value) throws com.qualabex.xquery.XQTypeException {
        // java.sql.Time is forwarded as is. Its conversion to a query value is left to the
        // delegate.
        if (isLoggable()) {
            try {
                final String varnameString  = toString(varname);
                final String valueString    = toString(value);

                enterMethodCall(logId, "bindTime(QName varname, Time value)", new String[] {"varname : " + varnameString, "value : " + valueString});

                     spyObj.bindTime(varname, value);


                final String retValString = null;

                exitMethodCall(logId, "bindTime(QName varname, Time value)", retValString);
            } catch (com.qualabex.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindTime(QName varname, Time value)", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindTime(QName varname, Time value)", rte); throw rte;
            }
        } else {
                 spyObj.bindTime(varname, value);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#bindTimestamp(QName,Timestamp)
     */
    public void bindTimestamp(final javax.xml.namespace.QName varname, final java.sql.Timestamp value) throws com.qualabex.xquery.XQTypeException {
        // Timestamp is handled like Time above: it is formatted for the entry and passed on
        // unchanged.
        if (isLoggable()) {
            try {
                final String varnameString  = toString(varname);
                final String valueString    = toString(value);

                enterMethodCall(logId, "bindTimestamp(QName varname, Timestamp value)", new String[] {"varname : " + varnameString, "value : " + valueString});

                     spyObj.bindTimestamp(varname, value);


                final String retValString = null;

                exitMethodCall(logId, "bindTimestamp(QName varname, Timestamp value)", retValString);
            } catch (com.qualabex.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindTimestamp(QName varname, Timestamp value)", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindTimestamp(QName varname, Timestamp value)", rte); throw rte;
            }
        } else {
                 spyObj.bindTimestamp(varname, value);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#bindURI(QName,URI)
     */
    public void bindURI(final javax.xml.namespace.QName varname, final java.net.URI value) throws com.qualabex.xquery.XQTypeException {
        // The URI object goes straight to the delegate; the string form recorded comes from the
        // inherited toString.
        if (isLoggable()) {
            try {
                final String varnameString  = toString(varname);
                final String valueString    = toString(value);

                enterMethodCall(logId, "bindURI(QName varname, URI value)", new String[] {"varname : " + varnameString, "value : " + valueString});

                     spyObj.bindURI(varname, value);


                final String retValString = null;

                exitMethodCall(logId, "bindURI(QName varname, URI value)", retValString);
            } catch (com.qualabex.xquery.XQTypeException e) {
                exitMethodCall(logId, "bindURI(QName varname, URI value)", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindURI(QName varname, URI value)", rte); throw rte;
            }
        } else {
                 spyObj.bindURI(varname, value);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#clearWarnings()
     */
    public void clearWarnings() throws com.qualabex.xquery.XQException {
        // No arguments, so enterMethodCall receives only the tag and the signature. The declared
        // checked exception is the broader XQException, and that is what the first catch takes.
        if (isLoggable()) {
            try {

                enterMethodCall(logId, "clearWarnings()");

                     spyObj.clearWarnings();


                final String retValString = null;

                exitMethodCall(logId, "clearWarnings()", retValString);
            } catch (com.qualabex.xquery.XQException e) {
                exitMethodCall(logId, "clearWarnings()", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "clearWarnings()", rte); throw rte;
            }
        } else {
                 spyObj.clearWarnings();
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#close()
     */
    public void close() throws com.qualabex.xquery.XQException {
        // This wrapper keeps no open or closed flag of its own. isClosed below asks the delegate,
        // and calls made after close are still forwarded to the delegate rather than refused here.
        if (isLoggable()) {
            try {

                enterMethodCall(logId, "close()");

                     spyObj.close();


                final String retValString = null;

                exitMethodCall(logId, "close()", retValString);
            } catch (com.qualabex.xquery.XQException e) {
                exitMethodCall(logId, "close()", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "close()", rte); throw rte;
            }
        } else {
                 spyObj.close();
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#commit()
     */
    public void commit() throws com.qualabex.xquery.XQException {
        // Commit is forwarded with no state kept here. Whether it succeeds is decided by the
        // delegate, and its XQException is reported then rethrown.
        if (isLoggable()) {
            try {

                enterMethodCall(logId, "commit()");

                     spyObj.commit();


                final String retValString = null;

                exitMethodCall(logId, "commit()", retValString);
            } catch (com.qualabex.xquery.XQException e) {
                exitMethodCall(logId, "commit()", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "commit()", rte); throw rte;
            }
        } else {
                 spyObj.commit();
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#createCachedSequence()
     */
    public com.qualabex.xquery.XQCachedSequence createCachedSequence() {
        // No checked exception is declared, so the only failure route is a RuntimeException, which
        // is reported below.
        if (isLoggable()) {
            try {

                enterMethodCall(logId, "createCachedSequence()");

                // The delegate call is nested inside the wrapper construction. If the delegate
                // throws, no SpyXQCachedSequence is built and control goes straight to the catch.
                final com.qualabex.xquery.XQCachedSequence retVal = new SpyXQCachedSequence(this, spyObj.createCachedSequence());

                // Formats the wrapper that will be returned, not the delegate's raw sequence.
                final String retValString = toString(retVal);

                exitMethodCall(logId, "createCachedSequence()", retValString);

                // On the traced path the caller gets the SpyXQCachedSequence. The else branch
                // returns the delegate's own object, so the object's type depends on isLoggable at
                // the moment of creation.
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "createCachedSequence()", rte); throw rte;
            }
        } else {
                // Returned unwrapped. An object obtained here is not replaced later, even if
                // isLoggable starts returning true.
                return spyObj.createCachedSequence();
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#createCachedSequence(XQSequenceType)
     */
    public com.qualabex.xquery.XQCachedSequence createCachedSequence(final com.qualabex.xquery.XQSequenceType seqtype) {
        // seqtype is forwarded as received. If it came from a traced createSequenceType, it is the
        // Spy wrapper object itself that reaches the delegate.
        if (isLoggable()) {
            try {
                final String seqtypeString  = toString(seqtype);

                enterMethodCall(logId, "createCachedSequence(XQSequenceType seqtype)", "seqtype : " + seqtypeString);

                // Wrapped in SpyXQCachedSequence with this connection, exactly like the
                // no-argument overload.
                final com.qualabex.xquery.XQCachedSequence retVal = new SpyXQCachedSequence(this, spyObj.createCachedSequence(seqtype));

                final String retValString = toString(retVal);

                exitMethodCall(logId, "createCachedSequence(XQSequenceType seqtype)", retValString);

                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "createCachedSequence(XQSequenceType seqtype)", rte); throw rte;
            }
        } else {
                return spyObj.createCachedSequence(seqtype);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#createExpression()
     */
    public com.qualabex.xquery.XQExpression createExpression() throws com.qualabex.xquery.XQException {
        // On the traced path the caller receives a SpyXQExpression built around the delegate's
        // expression. On the untraced path it receives the delegate's expression directly.
        if (isLoggable()) {
            try {

                enterMethodCall(logId, "createExpression()");

                // If the delegate throws XQException, construction of the wrapper is skipped and
                // the exception goes to the first catch.
                final com.qualabex.xquery.XQExpression retVal = new SpyXQExpression(this, spyObj.createExpression());

                final String retValString = toString(retVal);

                exitMethodCall(logId, "createExpression()", retValString);

                return retVal;
            } catch (com.qualabex.xquery.XQException e) {
                exitMethodCall(logId, "createExpression()", e); throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "createExpression()", rte); throw rte;
            }
        } else {
                return spyObj.createExpression();
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#createItem(XQItem)
     */
    public com.qualabex.xquery.XQCachedItem createItem(final com.qualabex.xquery.XQItem item) throws com.qualabex.xquery.XQException {
        // Returns a SpyXQCachedItem around the delegate's copy when traced. The item argument
        // itself is handed to the delegate unwrapped.
        if (isLoggable()) {
            try {
                final String itemString = toString(item);

                enterMethodCall(logId, "createItem(XQItem item)", "item : " + itemString);

                final com.qualabex.xquery.XQCachedItem retVal = new SpyXQCachedItem(this, spyObj.createItem(item));

                final String retValString = toString(retVal);

                exitMethodCall(logId, "createItem(XQItem item)", retValString);

                return retVal;
            } catch (com.qualabex.xquery.XQException e) {
                exitMethodCall(logId, "createItem(XQItem item)", e); throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "createItem(XQItem item)", rte); throw rte;
            }
        } else {
                return spyObj.createItem(item);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#createItemFromByte(byte[],XQItemType)
     */
    public com.qualabex.xquery.XQCachedItem createItemFromByte(final byte[] bytes, final com.qualabex.xquery.XQItemType type) throws com.qualabex.xquery.XQTypeException {
        // The byte array and type go to the delegate unchanged. Only the returned item is wrapped,
        // and only on the traced path.
        if (isLoggable()) {
            try {
                final String bytesString    = toString(bytes);
                final String typeString     = toString(type);

                enterMethodCall(logId, "createItemFromByte(byte[] bytes, XQItemType type)", new String[] {"bytes : " + bytesString, "type : " + typeString});

                final com.qualabex.xquery.XQCachedItem retVal = new SpyXQCachedItem(this, spyObj.createItemFromByte(bytes, type));

                final String retValString = toString(retVal);

                exitMethodCall(logId, "createItemFromByte(byte[] bytes, XQItemType type)", retValString);

                return retVal;
            } catch (com.qualabex.xquery.XQTypeException e) {
                exitMethodCall(logId, "createItemFromByte(byte[] bytes, XQItemType type)", e); throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "createItemFromByte(byte[] bytes, XQItemType type)", rte); throw rte;
            }
        } else {
                return spyObj.createItemFromByte(bytes, type);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#createItemFromDate(Calendar,XQItemType)
     */
    public com.qualabex.xquery.XQCachedItem createItemFromDate(final java.util.Calendar date, final com.qualabex.xquery.XQItemType type) throws com.qualabex.xquery.XQTypeException {
        // The Calendar is formatted before the delegate call, so the entry shows the date as
        // passed in even if the delegate reads it differently.
        if (isLoggable()) {
            try {
                final String dateString = toString(date);
                final String typeString = toString(type);

                enterMethodCall(logId, "createItemFromDate(Calendar date, XQItemType type)", new String[] {"date : " + dateString, "type : " + typeString});

                final com.qualabex.xquery.XQCachedItem retVal = new SpyXQCachedItem(this, spyObj.createItemFromDate(date, type));

                final String retValString = toString(retVal);

                exitMethodCall(logId, "createItemFromDate(Calendar date, XQItemType type)", retValString);

                return retVal;
            } catch (com.qualabex.xquery.XQTypeException e) {
                exitMethodCall(logId, "createItemFromDate(Calendar date, XQItemType type)", e); throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "createItemFromDate(Calendar date, XQItemType type)", rte); throw rte;
            }
        } else {
                return spyObj.createItemFromDate(date, type);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#createItemFromInt(int,XQItemType)
     */
    public com.qualabex.xquery.XQCachedItem createItemFromInt(final int intval, final com.qualabex.xquery.XQItemType type) throws com.qualabex.xquery.XQTypeException {
        // The int and type go to the delegate, and its result is wrapped in SpyXQCachedItem on the
        // traced path. The checked exception reported is XQTypeException.
        if (isLoggable()) {
            try {
                final String intvalString   = toString(intval);
                final String typeString     = toString(type);

                enterMethodCall(logId, "createItemFromInt(int intval, XQItemType type)", new String[] {"intval : " + intvalString, "type : " + typeString});

                final com.qualabex.xquery.XQCachedItem retVal = new SpyXQCachedItem(this, spyObj.createItemFromInt(intval, type));

                final String retValString = toString(retVal);

                exitMethodCall(logId, "createItemFromInt(int intval, XQItemType type)", retValString);

                return retVal;
            } catch (com.qualabex.xquery.XQTypeException e) {
                exitMethodCall(logId, "createItemFromInt(int intval, XQItemType type)", e); throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "createItemFromInt(int intval, XQItemType type)", rte); throw rte;
            }
        } else {
                return spyObj.createItemFromInt(intval, type);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#createItemFromLong(long,XQItemType)
     */
    public com.qualabex.xquery.XQCachedItem createItemFromLong(final long longval, final com.qualabex.xquery.XQItemType type) throws com.qualabex.xquery.XQTypeException {
        // Mirrors createItemFromInt with a long argument. The value is not narrowed or checked
        // here before the delegate sees it.
        if (isLoggable()) {
            try {
                final String longvalString  = toString(longval);
                final String typeString     = toString(type);

                enterMethodCall(logId, "createItemFromLong(long longval, XQItemType type)", new String[] {"longval : " + longvalString, "type : " + typeString});

                final com.qualabex.xquery.XQCachedItem retVal = new SpyXQCachedItem(this, spyObj.createItemFromLong(longval, type));

                final String retValString = toString(retVal);

                exitMethodCall(logId, "createItemFromLong(long longval, XQItemType type)", retValString);

                return retVal;
            } catch (com.qualabex.xquery.XQTypeException e) {
                exitMethodCall(logId, "createItemFromLong(long longval, XQItemType type)", e); throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "createItemFromLong(long longval, XQItemType type)", rte); throw rte;
            }
        } else {
                return spyObj.createItemFromLong(longval, type);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#createItemFromString(String,XQItemType)
     */
    public com.qualabex.xquery.XQCachedItem createItemFromString(final String strval, final com.qualabex.xquery.XQItemType type) throws com.qualabex.xquery.XQTypeException {
        // The string value and type are passed as received. A failure converting the string is the
        // delegate's XQTypeException, reported then rethrown.
        if (isLoggable()) {
            try {
                final String strvalString   = toString(strval);
                final String typeString     = toString(type);

                enterMethodCall(logId, "createItemFromString(String strval, XQItemType type)", new String[] {"strval : " + strvalString, "type : " + typeString});

                final com.qualabex.xquery.XQCachedItem retVal = new SpyXQCachedItem(this, spyObj.createItemFromString(strval, type));

                final String retValString = toString(retVal);

                exitMethodCall(logId, "createItemFromString(String strval, XQItemType type)", retValString);

                return retVal;
            } catch (com.qualabex.xquery.XQTypeException e) {
                exitMethodCall(logId, "createItemFromString(String strval, XQItemType type)", e); throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "createItemFromString(String strval, XQItemType type)", rte); throw rte;
            }
        } else {
                return spyObj.createItemFromString(strval, type);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#createItemType(int,QName,QName[],boolean,boolean)
     */
    public com.qualabex.xquery.XQItemType createItemType(final int itemtype, final javax.xml.namespace.QName nodename, final javax.xml.namespace.QName[] context_path, final boolean firstQNameIsType, final boolean nillable) throws com.qualabex.xquery.XQException {
        // Five arguments are formatted in order and sent as a five-entry array. context_path is an
        // array and goes through the inherited toString for arrays of QName.
        if (isLoggable()) {
            try {
                final String itemtypeString         = toString(itemtype);
                final String nodenameString         = toString(nodename);
                final String context_pathString     = toString(context_path);
                final String firstQNameIsTypeString = toString(firstQNameIsType);
                final String nillableString         = toString(nillable);

                enterMethodCall(logId, "createItemType(int itemtype, QName nodename, QName[] context_path, boolean firstQNameIsType, boolean nillable)", new String[] {"itemtype : " + itemtypeString, "nodename : " + nodenameString, "context_path : " + context_pathString, "firstQNameIsType : " + firstQNameIsTypeString, "nillable : " + nillableString});

                // The new item type is wrapped in SpyXQItemType with this connection. The untraced
                // branch below returns the delegate's type object instead.
                final com.qualabex.xquery.XQItemType retVal = new SpyXQItemType(this, spyObj.createItemType(itemtype, nodename, context_path, firstQNameIsType, nillable));

                final String retValString = toString(retVal);

                exitMethodCall(logId, "createItemType(int itemtype, QName nodename, QName[] context_path, boolean firstQNameIsType, boolean nillable)", retValString);

                return retVal;
            } catch (com.qualabex.xquery.XQException e) {
                exitMethodCall(logId, "createItemType(int itemtype, QName nodename, QName[] context_path, boolean firstQNameIsType, boolean nillable)", e); throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "createItemType(int itemtype, QName nodename, QName[] context_path, boolean firstQNameIsType, boolean nillable)", rte); throw rte;
            }
        } else {
                return spyObj.createItemType(itemtype, nodename, context_path, firstQNameIsType, nillable);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#createItemType(int,QName,QName,boolean)
     */
    public com.qualabex.xquery.XQItemType createItemType(final int itemtype, final javax.xml.namespace.QName nodename, final javax.xml.namespace.QName typename, final boolean nillable) throws com.qualabex.xquery.XQException {
        // The four-argument overload. It differs from the five-argument one only in taking a
        // single typename in place of the path array and the firstQNameIsType flag.
        if (isLoggable()) {
            try {
                final String itemtypeString = toString(itemtype);
                final String nodenameString = toString(nodename);
                final String typenameString = toString(typename);
                final String nillableString = toString(nillable);

                enterMethodCall(logId, "createItemType(int itemtype, QName nodename, QName typename, boolean nillable)", new String[] {"itemtype : " + itemtypeString, "nodename : " + nodenameString, "typename : " + typenameString, "nillable : " + nillableString});

                final com.qualabex.xquery.XQItemType retVal = new SpyXQItemType(this, spyObj.createItemType(itemtype, nodename, typename, nillable));

                final String retValString = toString(retVal);

                exitMethodCall(logId, "createItemType(int itemtype, QName nodename, QName typename, boolean nillable)", retValString);

                return retVal;
            } catch (com.qualabex.xquery.XQException e) {
                exitMethodCall(logId, "createItemType(int itemtype, QName nodename, QName typename, boolean nillable)", e); throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "createItemType(int itemtype, QName nodename, QName typename, boolean nillable)", rte); throw rte;
            }
        } else {
                return spyObj.createItemType(itemtype, nodename, typename, nillable);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#createSequenceType(QName,int)
     */
    public com.qualabex.xquery.XQSequenceType createSequenceType(final javax.xml.namespace.QName name, final int occurence) {
        // No checked exception. The new sequence type is wrapped in SpyXQSequenceType on the
        // traced path.
        if (isLoggable()) {
            try {
                final String nameString         = toString(name);
                // occurence is formatted with the generic int toString, not one of the named
                // helpers, so the entry shows the number itself.
                final String occurenceString    = toString(occurence);

                enterMethodCall(logId, "createSequenceType(QName name, int occurence)", new String[] {"name : " + nameString, "occurence : " + occurenceString});

                final com.qualabex.xquery.XQSequenceType retVal = new SpyXQSequenceType(this, spyObj.createSequenceType(name, occurence));

                final String retValString = toString(retVal);

                exitMethodCall(logId, "createSequenceType(QName name, int occurence)", retValString);

                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "createSequenceType(QName name, int occurence)", rte); throw rte;
            }
        } else {
                return spyObj.createSequenceType(name, occurence);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#createSequenceType(XQItemType,int)
     */
    public com.qualabex.xquery.XQSequenceType createSequenceType(final com.qualabex.xquery.XQItemType item, final int occurence) {
        // Same as the QName overload, except that the item type argument is forwarded as received.
        // That argument may itself be a wrapper from createItemType.
        if (isLoggable()) {
            try {
                final String itemString         = toString(item);
                final String occurenceString    = toString(occurence);

                enterMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", new String[] {"item : " + itemString, "occurence : " + occurenceString});

                final com.qualabex.xquery.XQSequenceType retVal = new SpyXQSequenceType(this, spyObj.createSequenceType(item, occurence));

                final String retValString = toString(retVal);

                exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", retValString);

                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", rte); throw rte;
            }
        } else {
                return spyObj.createSequenceType(item, occurence);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#getBaseURI()
     */
    public String getBaseURI() {
        // A plain String getter: the delegate's value is formatted for the exit entry and then
        // returned unchanged, with no wrapping.
        if (isLoggable()) {
            try {

                enterMethodCall(logId, "getBaseURI()");

                final String retVal = spyObj.getBaseURI();

                final String retValString = toString(retVal);

                exitMethodCall(logId, "getBaseURI()", retValString);

                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getBaseURI()", rte); throw rte;
            }
        } else {
                return spyObj.getBaseURI();
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#getDefaultCollation()
     */
    public int getDefaultCollation() {
        // The int collation is reported through the generic toString and returned as is.
        if (isLoggable()) {
            try {

                enterMethodCall(logId, "getDefaultCollation()");

                final int retVal = spyObj.getDefaultCollation();

                final String retValString = toString(retVal);

                exitMethodCall(logId, "getDefaultCollation()", retValString);

                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getDefaultCollation()", rte); throw rte;
            }
        } else {
                return spyObj.getDefaultCollation();
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#getDefaultElementTypeNamespace()
     */
    public String getDefaultElementTypeNamespace() {
        // String getter handled like getBaseURI: formatted for the exit entry and returned
        // unwrapped.
        if (isLoggable()) {
            try {

                enterMethodCall(logId, "getDefaultElementTypeNamespace()");

                final String retVal = spyObj.getDefaultElementTypeNamespace();

                final String retValString = toString(retVal);

                exitMethodCall(logId, "getDefaultElementTypeNamespace()", retValString);

                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getDefaultElementTypeNamespace()", rte); throw rte;
            }
        } else {
                return spyObj.getDefaultElementTypeNamespace();
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#getDefaultFunctionNamespace()
     */
    public String getDefaultFunctionNamespace() {
        // Same as getDefaultElementTypeNamespace, but for the function namespace.
        if (isLoggable()) {
            try {

                enterMethodCall(logId, "getDefaultFunctionNamespace()");

                final String retVal = spyObj.getDefaultFunctionNamespace();

                final String retValString = toString(retVal);

                exitMethodCall(logId, "getDefaultFunctionNamespace()", retValString);

                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getDefaultFunctionNamespace()", rte); throw rte;
            }
        } else {
                return spyObj.getDefaultFunctionNamespace();
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#getDefaultValidationMode()
     */
    public int getDefaultValidationMode() {
        if (isLoggable()) {
            try {

                enterMethodCall(logId, "getDefaultValidationMode()");

                final int retVal = spyObj.getDefaultValidationMode();

                // The int mode is rendered by validationAsString rather than the generic toString,
                // so the exit entry shows that helper's text while the caller still receives the
                // raw int.
                final String retValString = validationAsString(retVal);

                exitMethodCall(logId, "getDefaultValidationMode()", retValString);

                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getDefaultValidationMode()", rte); throw rte;
            }
        } else {
                return spyObj.getDefaultValidationMode();
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#getDefaultXMLSpacePolicy()
     */
    public int getDefaultXMLSpacePolicy() {
        if (isLoggable()) {
            try {

                enterMethodCall(logId, "getDefaultXMLSpacePolicy()");

                final int retVal = spyObj.getDefaultXMLSpacePolicy();

                // Rendered by xmlSpaceAsString instead of toString. The returned value is the
                // delegate's int, untouched.
                final String retValString = xmlSpaceAsString(retVal);

                exitMethodCall(logId, "getDefaultXMLSpacePolicy()", retValString);

                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getDefaultXMLSpacePolicy()", rte); throw rte;
            }
        } else {
                return spyObj.getDefaultXMLSpacePolicy();
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#getHoldability()
     */
    public int getHoldability() throws com.qualabex.xquery.XQException {
        // Holdability is a plain int in both branches; the exit entry uses the generic toString.
        if (isLoggable()) {
            try {

                enterMethodCall(logId, "getHoldability()");

                final int retVal = spyObj.getHoldability();

                final String retValString = toString(retVal);

                exitMethodCall(logId, "getHoldability()", retValString);

                return retVal;
            } catch (com.qualabex.xquery.XQException e) {
                exitMethodCall(logId, "getHoldability()", e); throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getHoldability()", rte); throw rte;
            }
        } else {
                return spyObj.getHoldability();
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#getImplicitTimeZone()
     */
    public java.util.TimeZone getImplicitTimeZone() {
        // The TimeZone object the delegate returns is handed back as is, not copied or wrapped
        // here.
        if (isLoggable()) {
            try {

                enterMethodCall(logId, "getImplicitTimeZone()");

                final java.util.TimeZone retVal = spyObj.getImplicitTimeZone();

                final String retValString = toString(retVal);

                exitMethodCall(logId, "getImplicitTimeZone()", retValString);

                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getImplicitTimeZone()", rte); throw rte;
            }
        } else {
                return spyObj.getImplicitTimeZone();
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#getInScopeNamespacePrefixes()
     */
    public String[] getInScopeNamespacePrefixes() {
        // The array returned is the delegate's own array reference. It is formatted for the exit
        // entry, but not copied here.
        if (isLoggable()) {
            try {

                enterMethodCall(logId, "getInScopeNamespacePrefixes()");

                final String[] retVal = spyObj.getInScopeNamespacePrefixes();

                final String retValString = toString(retVal);

                exitMethodCall(logId, "getInScopeNamespacePrefixes()", retValString);

                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getInScopeNamespacePrefixes()", rte); throw rte;
            }
        } else {
                return spyObj.getInScopeNamespacePrefixes();
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#getMetaData()
     */
    public com.qualabex.xquery.XQMetaData getMetaData() throws com.qualabex.xquery.XQException {
        // Metadata is wrapped in SpyXQMetaData when traced. Callers that check the concrete class
        // will see a different type on the two branches.
        if (isLoggable()) {
            try {

                enterMethodCall(logId, "getMetaData()");

                final com.qualabex.xquery.XQMetaData retVal = new SpyXQMetaData(this, spyObj.getMetaData());

                final String retValString = toString(retVal);

                exitMethodCall(logId, "getMetaData()", retValString);

                return retVal;
            } catch (com.qualabex.xquery.XQException e) {
                exitMethodCall(logId, "getMetaData()", e); throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getMetaData()", rte); throw rte;
            }
        } else {
                return spyObj.getMetaData();
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#getMetaDataProperty(String)
     */
    public String getMetaDataProperty(final String key) throws com.qualabex.xquery.XQException {
        // The key goes to the delegate unchanged. A missing or unsupported key surfaces however
        // the delegate reports it: as a returned value, or as an XQException that is logged and
        // rethrown.
        if (isLoggable()) {
            try {
                final String keyString = toString(key);

                enterMethodCall(logId, "getMetaDataProperty(String key)", "key : " + keyString);

                final String retVal = spyObj.getMetaDataProperty(key);

                final String retValString = toString(retVal);

                exitMethodCall(logId, "getMetaDataProperty(String key)", retValString);

                return retVal;
            } catch (com.qualabex.xquery.XQException e) {
                exitMethodCall(logId, "getMetaDataProperty(String key)", e); throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getMetaDataProperty(String key)", rte); throw rte;
            }
        } else {
                return spyObj.getMetaDataProperty(key);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#getNamespaceURI(String)
     */
    public String getNamespaceURI(final String prefix) {
        // Prefix lookups are not cached; each call goes to the delegate and, when traced, records
        // both the prefix and the URI returned.
        if (isLoggable()) {
            try {
                final String prefixString = toString(prefix);

                enterMethodCall(logId, "getNamespaceURI(String prefix)", "prefix : " + prefixString);

                final String retVal = spyObj.getNamespaceURI(prefix);

                final String retValString = toString(retVal);

                exitMethodCall(logId, "getNamespaceURI(String prefix)", retValString);

                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getNamespaceURI(String prefix)", rte); throw rte;
            }
        } else {
                return spyObj.getNamespaceURI(prefix);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#getQueryLanguageTypeAndVersion()
     */
    public int getQueryLanguageTypeAndVersion() throws com.qualabex.xquery.XQException {
        // Formatted with langTypeAsString, the same helper setQueryLanguageAndVersion uses for its
        // argument, so getter and setter entries render the value alike.
        if (isLoggable()) {
            try {

                enterMethodCall(logId, "getQueryLanguageTypeAndVersion()");

                final int retVal = spyObj.getQueryLanguageTypeAndVersion();

                final String retValString = langTypeAsString(retVal);

                exitMethodCall(logId, "getQueryLanguageTypeAndVersion()", retValString);

                return retVal;
            } catch (com.qualabex.xquery.XQException e) {
                exitMethodCall(logId, "getQueryLanguageTypeAndVersion()", e); throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getQueryLanguageTypeAndVersion()", rte); throw rte;
            }
        } else {
                return spyObj.getQueryLanguageTypeAndVersion();
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#getScrollability()
     */
    public int getScrollability() throws com.qualabex.xquery.XQException {
        // Scrollability is returned as the delegate's int; the exit entry uses the generic
        // toString rather than a named helper.
        if (isLoggable()) {
            try {

                enterMethodCall(logId, "getScrollability()");

                final int retVal = spyObj.getScrollability();

                final String retValString = toString(retVal);

                exitMethodCall(logId, "getScrollability()", retValString);

                return retVal;
            } catch (com.qualabex.xquery.XQException e) {
                exitMethodCall(logId, "getScrollability()", e); throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getScrollability()", rte); throw rte;
            }
        } else {
                return spyObj.getScrollability();
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#getStaticInScopeVariableNames()
     */
    public javax.xml.namespace.QName[] getStaticInScopeVariableNames() {
        // The QName array is the delegate's own reference, returned uncopied after formatting.
        if (isLoggable()) {
            try {

                enterMethodCall(logId, "getStaticInScopeVariableNames()");

                final javax.xml.namespace.QName[] retVal = spyObj.getStaticInScopeVariableNames();

                final String retValString = toString(retVal);

                exitMethodCall(logId, "getStaticInScopeVariableNames()", retValString);

                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getStaticInScopeVariableNames()", rte); throw rte;
            }
        } else {
                return spyObj.getStaticInScopeVariableNames();
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#getStaticInScopeVariableType(QName)
     */
    public com.qualabex.xquery.XQSequenceType getStaticInScopeVariableType(final javax.xml.namespace.QName varname) {
        // Unlike the other getters, this one wraps its result, in SpyXQSequenceType, on the traced
        // path. The untraced branch returns the delegate's object.
        if (isLoggable()) {
            try {
                final String varnameString = toString(varname);

                enterMethodCall(logId, "getStaticInScopeVariableType(QName varname)", "varname : " + varnameString);

                final com.qualabex.xquery.XQSequenceType retVal = new SpyXQSequenceType(this, spyObj.getStaticInScopeVariableType(varname));

                final String retValString = toString(retVal);

                exitMethodCall(logId, "getStaticInScopeVariableType(QName varname)", retValString);

                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getStaticInScopeVariableType(QName varname)", rte); throw rte;
            }
        } else {
                return spyObj.getStaticInScopeVariableType(varname);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#getSupportedMetaDataPropertyNames()
     */
    public String[] getSupportedMetaDataPropertyNames() throws com.qualabex.xquery.XQException {
        // The name array is returned as the delegate gave it. Its text is built before
        // exitMethodCall, after the delegate has returned.
        if (isLoggable()) {
            try {

                enterMethodCall(logId, "getSupportedMetaDataPropertyNames()");

                final String[] retVal = spyObj.getSupportedMetaDataPropertyNames();

                final String retValString = toString(retVal);

                exitMethodCall(logId, "getSupportedMetaDataPropertyNames()", retValString);

                return retVal;
            } catch (com.qualabex.xquery.XQException e) {
                exitMethodCall(logId, "getSupportedMetaDataPropertyNames()", e); throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getSupportedMetaDataPropertyNames()", rte); throw rte;
            }
        } else {
                return spyObj.getSupportedMetaDataPropertyNames();
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#getUpdatability()
     */
    public int getUpdatability() throws com.qualabex.xquery.XQException {
        // Same int getter pattern as getScrollability, for updatability.
        if (isLoggable()) {
            try {

                enterMethodCall(logId, "getUpdatability()");

                final int retVal = spyObj.getUpdatability();

                final String retValString = toString(retVal);

                exitMethodCall(logId, "getUpdatability()", retValString);

                return retVal;
            } catch (com.qualabex.xquery.XQException e) {
                exitMethodCall(logId, "getUpdatability()", e); throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getUpdatability()", rte); throw rte;
            }
        } else {
                return spyObj.getUpdatability();
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#getWarnings()
     */
    public com.qualabex.xquery.XQWarning getWarnings() throws com.qualabex.xquery.XQException {
        // Warnings are not wrapped: the delegate's XQWarning is formatted and returned as the same
        // object.
        if (isLoggable()) {
            try {

                enterMethodCall(logId, "getWarnings()");

                final com.qualabex.xquery.XQWarning retVal = spyObj.getWarnings();

                final String retValString = toString(retVal);

                exitMethodCall(logId, "getWarnings()", retValString);

                return retVal;
            } catch (com.qualabex.xquery.XQException e) {
                exitMethodCall(logId, "getWarnings()", e); throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getWarnings()", rte); throw rte;
            }
        } else {
                return spyObj.getWarnings();
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#isClosed()
     */
    public boolean isClosed() {
        // Delegates entirely, so the answer reflects the delegate's state and is not tracked here.
        if (isLoggable()) {
            try {

                enterMethodCall(logId, "isClosed()");

                final boolean retVal = spyObj.isClosed();

                final String retValString = toString(retVal);

                exitMethodCall(logId, "isClosed()", retValString);

                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "isClosed()", rte); throw rte;
            }
        } else {
                return spyObj.isClosed();
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#prepareExpression(Reader)
     */
    public com.qualabex.xquery.XQPreparedExpression prepareExpression(Reader xquery) throws com.qualabex.xquery.XQException {
        if (isLoggable()) {
            try {
                // The reader is formatted before it is replaced below, so the text comes from the
                // caller's original Reader object.
                final String xqueryString = toString(xquery);
                // Replaces the local parameter with a SpyReader that wraps the original, so the
                // delegate reads through the wrapper. This is why xquery is the only parameter in
                // the class not declared final.
                xquery = new SpyReader(this, xquery);
                enterMethodCall(logId, "prepareExpression(Reader xquery)", "xquery : " + xqueryString);

                // The delegate parses from the SpyReader, not the caller's reader. The resulting
                // prepared expression is then wrapped in SpyXQPreparedExpression.
                final com.qualabex.xquery.XQPreparedExpression retVal = new SpyXQPreparedExpression(this, spyObj.prepareExpression(xquery));

                final String retValString = toString(retVal);

                exitMethodCall(logId, "prepareExpression(Reader xquery)", retValString);

                return retVal;
            } catch (com.qualabex.xquery.XQException e) {
                exitMethodCall(logId, "prepareExpression(Reader xquery)", e); throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "prepareExpression(Reader xquery)", rte); throw rte;
            }
        } else {
                // Untraced: the caller's own Reader goes straight to the delegate, with no
                // SpyReader in between.
                return spyObj.prepareExpression(xquery);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#prepareExpression(String)
     */
    public com.qualabex.xquery.XQPreparedExpression prepareExpression(final String xquery) throws com.qualabex.xquery.XQException {
        // The String overload needs no reader wrapping. The query text is formatted once for the
        // enter entry and passed to the delegate unchanged.
        if (isLoggable()) {
            try {
                final String xqueryString = toString(xquery);

                enterMethodCall(logId, "prepareExpression(String xquery)", "xquery : " + xqueryString);

                final com.qualabex.xquery.XQPreparedExpression retVal = new SpyXQPreparedExpression(this, spyObj.prepareExpression(xquery));

                final String retValString = toString(retVal);

                exitMethodCall(logId, "prepareExpression(String xquery)", retValString);

                return retVal;
            } catch (com.qualabex.xquery.XQException e) {
                exitMethodCall(logId, "prepareExpression(String xquery)", e); throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "prepareExpression(String xquery)", rte); throw rte;
            }
        } else {
                return spyObj.prepareExpression(xquery);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#rollback()
     */
    public void rollback() throws com.qualabex.xquery.XQException {
        // Rollback is forwarded like commit; no transaction state is kept in this wrapper.
        if (isLoggable()) {
            try {

                enterMethodCall(logId, "rollback()");

                     spyObj.rollback();


                final String retValString = null;

                exitMethodCall(logId, "rollback()", retValString);
            } catch (com.qualabex.xquery.XQException e) {
                exitMethodCall(logId, "rollback()", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "rollback()", rte); throw rte;
            }
        } else {
                 spyObj.rollback();
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#setCommonHandler(XQCommonHandler)
     */
    public void setCommonHandler(final com.qualabex.xquery.XQCommonHandler hdlr) throws com.qualabex.xquery.XQException {
        // The handler object is passed through as is. It is formatted for the entry but not
        // wrapped.
        if (isLoggable()) {
            try {
                final String hdlrString = toString(hdlr);

                enterMethodCall(logId, "setCommonHandler(XQCommonHandler hdlr)", "hdlr : " + hdlrString);

                     spyObj.setCommonHandler(hdlr);


                final String retValString = null;

                exitMethodCall(logId, "setCommonHandler(XQCommonHandler hdlr)", retValString);
            } catch (com.qualabex.xquery.XQException e) {
                exitMethodCall(logId, "setCommonHandler(XQCommonHandler hdlr)", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "setCommonHandler(XQCommonHandler hdlr)", rte); throw rte;
            }
        } else {
                 spyObj.setCommonHandler(hdlr);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#setHoldability(int)
     */
    public void setHoldability(final int holdability) throws com.qualabex.xquery.XQException {
        // The int goes to the delegate unchanged; its text uses the generic toString.
        if (isLoggable()) {
            try {
                final String holdabilityString = toString(holdability);

                enterMethodCall(logId, "setHoldability(int holdability)", "holdability : " + holdabilityString);

                     spyObj.setHoldability(holdability);


                final String retValString = null;

                exitMethodCall(logId, "setHoldability(int holdability)", retValString);
            } catch (com.qualabex.xquery.XQException e) {
                exitMethodCall(logId, "setHoldability(int holdability)", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "setHoldability(int holdability)", rte); throw rte;
            }
        } else {
                 spyObj.setHoldability(holdability);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#setImplicitTimeZone(TimeZone)
     */
    public void setImplicitTimeZone(final java.util.TimeZone implicitTimeZone) {
        // The time zone is forwarded with no checked exception declared, so only the
        // RuntimeException catch applies.
        if (isLoggable()) {
            try {
                final String implicitTimeZoneString = toString(implicitTimeZone);

                enterMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", "implicitTimeZone : " + implicitTimeZoneString);

                     spyObj.setImplicitTimeZone(implicitTimeZone);


                final String retValString = null;

                exitMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", retValString);
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", rte); throw rte;
            }
        } else {
                 spyObj.setImplicitTimeZone(implicitTimeZone);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#setQueryLanguageAndVersion(int)
     */
    public void setQueryLanguageAndVersion(final int langType) throws com.qualabex.xquery.XQException {
        if (isLoggable()) {
            try {
                // The input int is rendered with langTypeAsString before the call, matching how
                // getQueryLanguageTypeAndVersion renders its result.
                final String langTypeString = langTypeAsString(langType);

                enterMethodCall(logId, "setQueryLanguageAndVersion(int langType)", "langType : " + langTypeString);

                     spyObj.setQueryLanguageAndVersion(langType);


                final String retValString = null;

                exitMethodCall(logId, "setQueryLanguageAndVersion(int langType)", retValString);
            } catch (com.qualabex.xquery.XQException e) {
                exitMethodCall(logId, "setQueryLanguageAndVersion(int langType)", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "setQueryLanguageAndVersion(int langType)", rte); throw rte;
            }
        } else {
                 spyObj.setQueryLanguageAndVersion(langType);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#setScrollability(int)
     */
    public void setScrollability(final int scrollability) throws com.qualabex.xquery.XQException {
        // Forwarded like setHoldability; the delegate decides whether the value is accepted.
        if (isLoggable()) {
            try {
                final String scrollabilityString = toString(scrollability);

                enterMethodCall(logId, "setScrollability(int scrollability)", "scrollability : " + scrollabilityString);

                     spyObj.setScrollability(scrollability);


                final String retValString = null;

                exitMethodCall(logId, "setScrollability(int scrollability)", retValString);
            } catch (com.qualabex.xquery.XQException e) {
                exitMethodCall(logId, "setScrollability(int scrollability)", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "setScrollability(int scrollability)", rte); throw rte;
            }
        } else {
                 spyObj.setScrollability(scrollability);
        }
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.XQConnection#setUpdatability(int)
     */
    public void setUpdatability(final int updatability) throws com.qualabex.xquery.XQException {
        // Same shape as setScrollability, for updatability.
        if (isLoggable()) {
            try {
                final String updatabilityString = toString(updatability);

                enterMethodCall(logId, "setUpdatability(int updatability)", "updatability : " + updatabilityString);

                     spyObj.setUpdatability(updatability);


                final String retValString = null;

                exitMethodCall(logId, "setUpdatability(int updatability)", retValString);
            } catch (com.qualabex.xquery.XQException e) {
                exitMethodCall(logId, "setUpdatability(int updatability)", e);  throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "setUpdatability(int updatability)", rte); throw rte;
            }
        } else {
                 spyObj.setUpdatability(updatability);
        }
    }

    /**
     * Public constructor that builds its Logger from the spyAttributes text rather than from an
     * existing Logger. Its parameter shadows the spyObj field, so the body must assign through
     * this.
     */
    public SpyXQConnection(final com.qualabex.xquery.XQConnection spyObj, final String spyAttributes) throws com.qualabex.xquery.XQException {
        // spyAttributes is read only by the Logger constructor; this class does not keep it.
        super(spyAttributes);

        // Without "this." the parameter would be assigned to itself, and the field would stay
        // null.
        this.spyObj = spyObj;
    }

    /**
     * The only member that skips isLoggable and both report calls, so the password never passes
     * through enterMethodCall. It is synchronized on this wrapper and casts the delegate. A
     * delegate that does not implement ExtEmbeddedConnection makes the cast throw
     * ClassCastException.
     */
    public synchronized void unlock(final String password) {
        ((com.qualabex.xquery.ExtEmbeddedConnection)spyObj).unlock(password);
    }

    /**
     * Final, so subclasses cannot change the text. It returns the same logId that tags every call
     * made on this connection, for example "XQConnection(0)" for the first instance.
     */
    public final String toString() {
        return logId;
    }
}
