/*
 * Wraps an XQExpression so that, while logging is on, every call to it is traced through the
 * inherited Logger before and after it reaches the wrapped object. Each traced method turns its
 * arguments into strings, records the entry under this instance's id, forwards to the delegate,
 * and then records either the result string or the thrown XQException or RuntimeException, which
 * it rethrows unchanged. Objects that outlive the call are wrapped as well: Reader arguments
 * become SpyReader, and non-null query results and static contexts come back as
 * SpyXQResultSequence and SpyXQStaticContext bound to this instance, so later calls on them can be
 * traced too. When isLoggable() is false, each XQExpression method forwards straight to the
 * delegate and returns its objects unwrapped. The plan-explain methods are forwarded under this
 * object's monitor with no tracing at all.
 */
package com.qualabex.xquery.spy.ddxq3;

import com.qualabex.xquery3.ExtPlanExplain;
import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQExpression;
import com.qualabex.xquery3.XQItem;
import com.qualabex.xquery3.XQItemType;
import com.qualabex.xquery3.XQResultSequence;
import com.qualabex.xquery3.XQSequence;
import com.qualabex.xquery3.XQStaticContext;
import com.qualabex.xquery3.XQWarning;

import java.io.InputStream;
import java.io.Reader;
import java.util.TimeZone;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;

import org.w3c.dom.Node;
import org.xml.sax.XMLReader;

/**
 * Sits between the caller and the real expression. The delegate's behaviour, including every
 * exception it throws, passes through unchanged; only the log output and the wrapping of returned
 * objects and Reader arguments differ. The base Logger supplies isLoggable, enterMethodCall,
 * exitMethodCall and the toString(...) renderers that every method here relies on.
 */
class SpyXQExpression extends com.qualabex.xquery.spy.ddxq3.Logger
implements XQExpression, ExtPlanExplain {

    /**
     * Counter shared by every instance of this class. It is read and bumped only inside the class
     * lock in the constructor, so two expressions built concurrently still get distinct ids: the
     * first one built gets 0, the next 1, and so on.
     */
    private static int instanceCount = 0;
    /**
     * Label that prefixes this instance's log lines and that toString returns. For example, the
     * fourth expression built gets the label XQExpression(3). It is fixed at construction and
     * never changes afterwards.
     */
    private final String logId;

    //////////////////////////////////////////////
    // fields

    private XQExpression spyObj;


    //////////////////////////////////////////////
    // constructors

    SpyXQExpression(Logger logger, XQExpression delegate) {
        // The logger is handed to the base class, whose isLoggable() decides, call by call, which
        // branch every method below takes.
        super(logger);
        final int id;
        // The lock is on the class object rather than on this instance because the counter is
        // static. A per-instance lock would let two threads read the same value and hand out the
        // same id.
        synchronized (SpyXQExpression.class) {
            // Post-increment returns the value before the bump, so the first id handed out is 0,
            // not 1.
            id = instanceCount++;
        }
        logId = "XQExpression" + "(" + id + ")";
        // Every call is forwarded to this delegate. It is assigned only here and is never
        // replaced, so one wrapper always traces the same underlying expression.
        spyObj = delegate;
    }


    //////////////////////////////////////////////
    // methods

    public void bindAtomicValue(
        QName varName, String value, XQItemType type)
    throws XQException {
        // The choice between the traced and the plain path is made once per call, so a single call
        // follows one branch from start to finish.
        if( isLoggable() ) {
            try {
                // Arguments are rendered before the delegate runs, so the log shows them as they
                // were passed in. Rendering happens inside the try, so if it throws a
                // RuntimeException, the exit is logged with that exception and it is rethrown,
                // even though no entry line was ever written.
                final String varNameString  = toString(varName);
                final String valueString    = toString(value);
                final String typeString     = toString(type);
                // Multi-argument methods log one "name : value" string per parameter, in
                // declaration order, through the String[] overload of enterMethodCall.
                enterMethodCall(logId, "bindAtomicValue(QName varName, String value, XQItemType type)", new String[] {
                    "varName : " + varNameString,
                    "value : " + valueString,
                    "type : " + typeString,
                });
                spyObj.bindAtomicValue(varName, value, type);
                // Void methods have no result to report. Declaring the null as a String selects
                // the exitMethodCall overload that logs a result string. A bare null literal could
                // not choose between that overload and the ones taking exceptions.
                String retValString = (String)null;
                exitMethodCall(logId, "bindAtomicValue(QName varName, String value, XQItemType type)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "bindAtomicValue(QName varName, String value, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindAtomicValue(QName varName, String value, XQItemType type)", rte);
                throw rte;
            }
        } else {
            // With logging off there is no string building and no wrapping, so the only extra cost
            // is the isLoggable() check.
            spyObj.bindAtomicValue(varName, value, type);
        }
    }

    /**
     * Follows the same trace pattern as bindAtomicValue. The primitive value goes through the base
     * class's toString before the call, just like the reference arguments.
     */
    public void bindBoolean(QName varName, boolean value, XQItemType type)
    throws XQException {
        if( isLoggable() ) {
            try {
                final String varNameString  = toString(varName);
                final String valueString    = toString(value);
                final String typeString     = toString(type);
                enterMethodCall(logId, "bindBoolean(QName varName, boolean value, XQItemType type)", new String[] {
                    "varName : " + varNameString,
                    "value : " + valueString,
                    "type : " + typeString,
                });
                spyObj.bindBoolean(varName, value, type);
                String retValString = (String)null;
                exitMethodCall(logId, "bindBoolean(QName varName, boolean value, XQItemType type)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "bindBoolean(QName varName, boolean value, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindBoolean(QName varName, boolean value, XQItemType type)", rte);
                throw rte;
            }
        } else {
            spyObj.bindBoolean(varName, value, type);
        }
    }

    /**
     * Same pattern again. The byte and its XQItemType are passed to the delegate untouched, so any
     * check that the value fits the type happens there.
     */
    public void bindByte(QName varName, byte value, XQItemType type)
    throws XQException {
        if( isLoggable() ) {
            try {
                final String varNameString  = toString(varName);
                final String valueString    = toString(value);
                final String typeString     = toString(type);
               enterMethodCall(logId, "bindByte(QName varName, byte value, XQItemType type)", new String[] {
                    "varName : " + varNameString,
                    "value : " + valueString,
                    "type : " + typeString,
                });
                spyObj.bindByte(varName, value, type);
                String retValString = (String)null;
                exitMethodCall(logId, "bindByte(QName varName, byte value, XQItemType type)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "bindByte(QName varName, byte value, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindByte(QName varName, byte value, XQItemType type)", rte);
                throw rte;
            }
        } else {
            spyObj.bindByte(varName, value, type);
        }
    }

    /**
     * Unlike the Reader overload, the stream is handed to the delegate as given. Reads from it are
     * therefore not traced; only its string form at entry is logged.
     */
    public void bindDocument(QName varName, InputStream value)
    throws XQException {
        if( isLoggable() ) {
            try {
                final String varNameString  = toString(varName);
                final String valueString    = toString(value);
                enterMethodCall(logId, "bindDocument(QName varName, InputStream value)", new String[] {
                    "varName : " + varNameString,
                    "value : " + valueString,
                });
                spyObj.bindDocument(varName, value);
                String retValString = (String)null;
                exitMethodCall(logId, "bindDocument(QName varName, InputStream value)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "bindDocument(QName varName, InputStream value)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindDocument(QName varName, InputStream value)", rte);
                throw rte;
            }
        } else {
            spyObj.bindDocument(varName, value);
        }
    }

    /**
     * In the Reader overload the reader is rendered for the log first and then replaced by a
     * SpyReader bound to this expression, so every read the delegate makes goes through the spy.
     */
    public void bindDocument(QName varName, Reader value)
    throws XQException {
        if( isLoggable() ) {
            try {
                final String varNameString  = toString(varName);
                final String valueString    = toString(value);
                // The order matters here. valueString was taken from the caller's reader before
                // the swap, so the entry line names the original reader, not the wrapper built on
                // this line.
                value = new SpyReader(this, value);
                enterMethodCall(logId, "bindDocument(QName varName, Reader value)", new String[] {
                    "varName : " + varNameString,
                    "value : " + valueString,
                });
                spyObj.bindDocument(varName, value);
                String retValString = (String)null;
                exitMethodCall(logId, "bindDocument(QName varName, Reader value)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "bindDocument(QName varName, Reader value)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindDocument(QName varName, Reader value)", rte);
                throw rte;
            }
        } else {
            // With logging off, the caller's own reader reaches the delegate unwrapped. Whether
            // reads are traced therefore depends on the logging state at the moment of binding.
            spyObj.bindDocument(varName, value);
        }
    }

    /**
     * The Source, String, XMLReader and XMLStreamReader overloads are traced but hand the value
     * through unwrapped, the same as the InputStream one.
     */
    public void bindDocument(QName varName, Source value)
    throws XQException {
        if( isLoggable() ) {
            try {
                final String varNameString  = toString(varName);
                final String valueString    = toString(value);
                enterMethodCall(logId, "bindDocument(QName varName, Source value)", new String[] {
                    "varName : " + varNameString,
                    "value : " + valueString,
                });
                spyObj.bindDocument(varName, value);
                String retValString = (String)null;
                exitMethodCall(logId, "bindDocument(QName varName, Source value)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "bindDocument(QName varName, Source value)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindDocument(QName varName, Source value)", rte);
                throw rte;
            }
        } else {
            spyObj.bindDocument(varName, value);
        }
    }

    /**
     * The document text itself is the value here. Its rendering is left entirely to the base
     * class's toString(String).
     */
    public void bindDocument(QName varName, String value)
    throws XQException {
        if( isLoggable() ) {
            try {
                final String varNameString  = toString(varName);
                final String valueString    = toString(value);
                enterMethodCall(logId, "bindDocument(QName varName, String value)", new String[] {
                    "varName : " + varNameString,
                    "value : " + valueString,
                });
                spyObj.bindDocument(varName, value);
                String retValString = (String)null;
                exitMethodCall(logId, "bindDocument(QName varName, String value)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "bindDocument(QName varName, String value)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindDocument(QName varName, String value)", rte);
                throw rte;
            }
        } else {
            spyObj.bindDocument(varName, value);
        }
    }

    public void bindDocument(QName varName, XMLReader value)
    throws XQException {
        if( isLoggable() ) {
            try {
                final String varNameString  = toString(varName);
                final String valueString    = toString(value);
                enterMethodCall(logId, "bindDocument(QName varName, XMLReader value)", new String[] {
                    "varName : " + varNameString,
                    "value : " + valueString,
                });
                spyObj.bindDocument(varName, value);
                String retValString = (String)null;
                exitMethodCall(logId, "bindDocument(QName varName, XMLReader value)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "bindDocument(QName varName, XMLReader value)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindDocument(QName varName, XMLReader value)", rte);
                throw rte;
            }
        } else {
            spyObj.bindDocument(varName, value);
        }
    }

    public void bindDocument(QName varName, XMLStreamReader value)
    throws XQException {
        if( isLoggable() ) {
            try {
                final String varNameString  = toString(varName);
                final String valueString    = toString(value);
                enterMethodCall(logId, "bindDocument(QName varName, XMLStreamReader value)", new String[] {
                    "varName : " + varNameString,
                    "value : " + valueString,
                });
                spyObj.bindDocument(varName, value);
                String retValString = (String)null;
                exitMethodCall(logId, "bindDocument(QName varName, XMLStreamReader value)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "bindDocument(QName varName, XMLStreamReader value)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindDocument(QName varName, XMLStreamReader value)", rte);
                throw rte;
            }
        } else {
            spyObj.bindDocument(varName, value);
        }
    }

    /**
     * The numeric binders from here on differ only in parameter type. Each one passes the
     * primitive and the XQItemType through unchanged, so any range or type check is done by the
     * delegate.
     */
    public void bindDouble(QName varName, double value, XQItemType type)
    throws XQException {
        if( isLoggable() ) {
            try {
                final String varNameString  = toString(varName);
                final String valueString    = toString(value);
                final String typeString     = toString(type);
                enterMethodCall(logId, "bindDouble(QName varName, double value, XQItemType type)", new String[] {
                    "varName : " + varNameString,
                    "value : " + valueString,
                    "type : " + typeString,
                });
                spyObj.bindDouble(varName, value, type);
                String retValString = (String)null;
                exitMethodCall(logId, "bindDouble(QName varName, double value, XQItemType type)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "bindDouble(QName varName, double value, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindDouble(QName varName, double value, XQItemType type)", rte);
                throw rte;
            }
        } else {
            spyObj.bindDouble(varName, value, type);
        }
    }

    /**
     * A float goes through the same flow. toString renders it before the call, so a failing bind
     * still has its value recorded in the entry line.
     */
    public void bindFloat(QName varName, float value, XQItemType type)
    throws XQException {
        if( isLoggable() ) {
            try {
                final String varNameString  = toString(varName);
                final String valueString    = toString(value);
                final String typeString     = toString(type);
                enterMethodCall(logId, "bindFloat(QName varName, float value, XQItemType type)", new String[] {
                    "varName : " + varNameString,
                    "value : " + valueString,
                    "type : " + typeString,
                });
                spyObj.bindFloat(varName, value, type);
                String retValString = (String)null;
                exitMethodCall(logId, "bindFloat(QName varName, float value, XQItemType type)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "bindFloat(QName varName, float value, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindFloat(QName varName, float value, XQItemType type)", rte);
                throw rte;
            }
        } else {
            spyObj.bindFloat(varName, value, type);
        }
    }

    /**
     * Same as the other numeric binders. On failure the exception is logged against this method's
     * signature string and then rethrown.
     */
    public void bindInt(QName varName, int value, XQItemType type)
    throws XQException {
        if( isLoggable() ) {
            try {
                final String varNameString  = toString(varName);
                final String valueString    = toString(value);
                final String typeString     = toString(type);
                enterMethodCall(logId, "bindInt(QName varName, int value, XQItemType type)", new String[] {
                    "varName : " + varNameString,
                    "value : " + valueString,
                    "type : " + typeString,
                });
                spyObj.bindInt(varName, value, type);
                String retValString = (String)null;
                exitMethodCall(logId, "bindInt(QName varName, int value, XQItemType type)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "bindInt(QName varName, int value, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindInt(QName varName, int value, XQItemType type)", rte);
                throw rte;
            }
        } else {
            spyObj.bindInt(varName, value, type);
        }
    }

    /**
     * Nothing here unwraps spy objects, so the delegate receives whatever item object the caller
     * holds.
     */
    public void bindItem(QName varName, XQItem value)
    throws XQException {
        if( isLoggable() ) {
            try {
                final String varNameString  = toString(varName);
                final String valueString    = toString(value);
                enterMethodCall(logId, "bindItem(QName varName, XQItem value)", new String[] {
                    "varName : " + varNameString,
                    "value : " + valueString,
                });
                spyObj.bindItem(varName, value);
                String retValString = (String)null;
                exitMethodCall(logId, "bindItem(QName varName, XQItem value)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "bindItem(QName varName, XQItem value)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindItem(QName varName, XQItem value)", rte);
                throw rte;
            }
        } else {
            spyObj.bindItem(varName, value);
        }
    }

    /**
     * The long is passed straight through. Only its rendered form is added to the log.
     */
    public void bindLong(QName varName, long value, XQItemType type)
    throws XQException {
        if( isLoggable() ) {
            try {
                final String varNameString  = toString(varName);
                final String valueString    = toString(value);
                final String typeString     = toString(type);
                enterMethodCall(logId, "bindLong(QName varName, long value, XQItemType type)", new String[] {
                    "varName : " + varNameString,
                    "value : " + valueString,
                    "type : " + typeString,
                });
                spyObj.bindLong(varName, value, type);
                String retValString = (String)null;
                exitMethodCall(logId, "bindLong(QName varName, long value, XQItemType type)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "bindLong(QName varName, long value, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindLong(QName varName, long value, XQItemType type)", rte);
                throw rte;
            }
        } else {
            spyObj.bindLong(varName, value, type);
        }
    }

    /**
     * The DOM node is rendered for the log before the delegate sees it, and the node object itself
     * is handed over unchanged.
     */
    public void bindNode(QName varName, Node value, XQItemType type)
    throws XQException {
        if( isLoggable() ) {
            try {
                final String varNameString  = toString(varName);
                final String valueString    = toString(value);
                final String typeString     = toString(type);
                enterMethodCall(logId, "bindNode(QName varName, Node value, XQItemType type)", new String[] {
                    "varName : " + varNameString,
                    "value : " + valueString,
                    "type : " + typeString,
                });
                spyObj.bindNode(varName, value, type);
                String retValString = (String)null;
                exitMethodCall(logId, "bindNode(QName varName, Node value, XQItemType type)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "bindNode(QName varName, Node value, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindNode(QName varName, Node value, XQItemType type)", rte);
                throw rte;
            }
        } else {
            spyObj.bindNode(varName, value, type);
        }
    }

    /**
     * Converting an arbitrary Object into a value of the given type is left entirely to the
     * delegate. The wrapper only logs the object's string form and the type.
     */
    public void bindObject(QName varName, Object value, XQItemType type)
    throws XQException {
        if( isLoggable() ) {
            try {
                final String varNameString  = toString(varName);
                final String valueString    = toString(value);
                final String typeString     = toString(type);
                enterMethodCall(logId, "bindObject(QName varName, Object value, XQItemType type)", new String[] {
                    "varName : " + varNameString,
                    "value : " + valueString,
                    "type : " + typeString,
                });
                spyObj.bindObject(varName, value, type);
                String retValString = (String)null;
                exitMethodCall(logId, "bindObject(QName varName, Object value, XQItemType type)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "bindObject(QName varName, Object value, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindObject(QName varName, Object value, XQItemType type)", rte);
                throw rte;
            }
        } else {
            spyObj.bindObject(varName, value, type);
        }
    }

    /**
     * As with bindItem, no unwrapping is done, so a sequence obtained from a spy reaches the
     * delegate as the object the caller passes.
     */
    public void bindSequence(QName varName, XQSequence value)
    throws XQException {
        if( isLoggable() ) {
            try {
                final String varNameString  = toString(varName);
                final String valueString    = toString(value);
                enterMethodCall(logId, "bindSequence(QName varName, XQSequence value)", new String[] {
                    "varName : " + varNameString,
                    "value : " + valueString,
                });
                spyObj.bindSequence(varName, value);
                String retValString = (String)null;
                exitMethodCall(logId, "bindSequence(QName varName, XQSequence value)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "bindSequence(QName varName, XQSequence value)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindSequence(QName varName, XQSequence value)", rte);
                throw rte;
            }
        } else {
            spyObj.bindSequence(varName, value);
        }
    }

    /**
     * Same flow as the other numeric binders, with a short value.
     */
    public void bindShort(QName varName, short value, XQItemType type)
    throws XQException {
        if( isLoggable() ) {
            try {
                final String varNameString  = toString(varName);
                final String valueString    = toString(value);
                final String typeString     = toString(type);
                enterMethodCall(logId, "bindShort(QName varName, short value, XQItemType type)", new String[] {
                    "varName : " + varNameString,
                    "value : " + valueString,
                    "type : " + typeString,
                });
                spyObj.bindShort(varName, value, type);
                String retValString = (String)null;
                exitMethodCall(logId, "bindShort(QName varName, short value, XQItemType type)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "bindShort(QName varName, short value, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindShort(QName varName, short value, XQItemType type)", rte);
                throw rte;
            }
        } else {
            spyObj.bindShort(varName, value, type);
        }
    }

    /**
     * The String value and its type are logged and forwarded. Unlike bindDocument(String), this
     * call also carries an XQItemType.
     */
    public void bindString(QName varName, String value, XQItemType type)
    throws XQException {
        if( isLoggable() ) {
            try {
                final String varNameString  = toString(varName);
                final String valueString    = toString(value);
                final String typeString     = toString(type);
                enterMethodCall(logId, "bindString(QName varName, String value, XQItemType type)", new String[] {
                    "varName : " + varNameString,
                    "value : " + valueString,
                    "type : " + typeString,
                });
                spyObj.bindString(varName, value, type);
                String retValString = (String)null;
                exitMethodCall(logId, "bindString(QName varName, String value, XQItemType type)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "bindString(QName varName, String value, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "bindString(QName varName, String value, XQItemType type)", rte);
                throw rte;
            }
        } else {
            spyObj.bindString(varName, value, type);
        }
    }

    /**
     * The methods with no arguments use the two-argument enterMethodCall, which logs no parameter
     * list.
     */
    public void cancel()
    throws XQException {
        if( isLoggable() ) {
            try {
                enterMethodCall(logId, "cancel()");
                spyObj.cancel();
                String retValString = (String)null;
                exitMethodCall(logId, "cancel()", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "cancel()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "cancel()", rte);
                throw rte;
            }
        } else {
            spyObj.cancel();
        }
    }

    /**
     * Forwarded and logged like the other void methods. This wrapper keeps no warning state of its
     * own.
     */
    public void clearWarnings()
    throws XQException {
        if( isLoggable() ) {
            try {
                enterMethodCall(logId, "clearWarnings()");
                spyObj.clearWarnings();
                String retValString = (String)null;
                exitMethodCall(logId, "clearWarnings()", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "clearWarnings()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "clearWarnings()", rte);
                throw rte;
            }
        } else {
            spyObj.clearWarnings();
        }
    }

    /**
     * Closing is forwarded and logged. This wrapper keeps no resources of its own to release, and
     * it does not itself touch the spies it handed out earlier.
     */
    public void close()
    throws XQException {
        if( isLoggable() ) {
            try {
                enterMethodCall(logId, "close()");
                spyObj.close();
                String retValString = (String)null;
                exitMethodCall(logId, "close()", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "close()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "close()", rte);
                throw rte;
            }
        } else {
            spyObj.close();
        }
    }

    /**
     * Works like bindDocument(Reader): the command reader is logged, then swapped for a SpyReader.
     * With a single parameter, the single-string enterMethodCall overload is used instead of an
     * array.
     */
    public void executeCommand(Reader cmd)
    throws XQException {
        if( isLoggable() ) {
            try {
                final String cmdString  = toString(cmd);
                cmd = new SpyReader(this, cmd);
                enterMethodCall(logId, "executeCommand(Reader cmd)", "cmd : " + cmdString);
                spyObj.executeCommand(cmd);
                String retValString = (String)null;
                exitMethodCall(logId, "executeCommand(Reader cmd)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "executeCommand(Reader cmd)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "executeCommand(Reader cmd)", rte);
                throw rte;
            }
        } else {
            spyObj.executeCommand(cmd);
        }
    }

    /**
     * The command text is logged in full as one "cmd : ..." entry and then forwarded.
     */
    public void executeCommand(String cmd)
    throws XQException {
        if( isLoggable() ) {
            try {
                final String cmdString  = toString(cmd);
                enterMethodCall(logId, "executeCommand(String cmd)", "cmd : " + cmdString);
                spyObj.executeCommand(cmd);
                String retValString = (String)null;
                exitMethodCall(logId, "executeCommand(String cmd)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "executeCommand(String cmd)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "executeCommand(String cmd)", rte);
                throw rte;
            }
        } else {
            spyObj.executeCommand(cmd);
        }
    }

    /**
     * The query stream is not wrapped, but the result sequence is.
     */
    public XQResultSequence executeQuery(InputStream xquery)
    throws XQException {
        if( isLoggable() ) {
            try {
                final String xqueryString   = toString(xquery);
                enterMethodCall(logId, "executeQuery(InputStream xquery)", "xquery : " + xqueryString);
                XQResultSequence retVal = spyObj.executeQuery(xquery);
                // A null result is logged as the literal text null and returned as null, so no
                // wrapper is ever built around null.
                if( retVal == null ) {
                    final String retValString = "null";
                    exitMethodCall(logId, "executeQuery(InputStream xquery)", retValString);
                    return null;
                } else {
                    // Wrapping happens before logging, so the exit line shows the wrapper's string
                    // form. The caller receives the wrapper, whose later calls are tied to this
                    // expression.
                    retVal = new SpyXQResultSequence(this, retVal);
                    final String retValString = toString(retVal);
                    exitMethodCall(logId, "executeQuery(InputStream xquery)", retValString);
                    return retVal;
                }
            } catch (XQException e) {
                exitMethodCall(logId, "executeQuery(InputStream xquery)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "executeQuery(InputStream xquery)", rte);
                throw rte;
            }
        } else {
            // The unlogged path returns the delegate's sequence directly. A result obtained while
            // logging was off therefore stays unwrapped, even if logging is turned on later.
            return spyObj.executeQuery(xquery);
        }
    }

    /**
     * Both ends are wrapped here: the query reader becomes a SpyReader before execution, and a
     * non-null result becomes a SpyXQResultSequence.
     */
    public XQResultSequence executeQuery(Reader query)
    throws XQException {
        if( isLoggable() ) {
            try {
                final String queryString    = toString(query);
                // The reader is swapped after queryString is taken, so the entry line describes
                // the caller's reader.
                query = new SpyReader(this, query);
                enterMethodCall(logId, "executeQuery(Reader query)", "query : " + queryString);
                XQResultSequence retVal = spyObj.executeQuery(query);
                if( retVal == null ) {
                    final String retValString = "null";
                    exitMethodCall(logId, "executeQuery(Reader query)", retValString);
                    return null;
                } else {
                    retVal = new SpyXQResultSequence(this, retVal);
                    final String retValString = toString(retVal);
                    exitMethodCall(logId, "executeQuery(Reader query)", retValString);
                    return retVal;
                }
            } catch (XQException e) {
                exitMethodCall(logId, "executeQuery(Reader query)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "executeQuery(Reader query)", rte);
                throw rte;
            }
        } else {
            return spyObj.executeQuery(query);
        }
    }

    /**
     * A String query has nothing to wrap on the way in; only the non-null result is wrapped.
     */
    public XQResultSequence executeQuery(String query)
    throws XQException {
        if( isLoggable() ) {
            try {
                final String queryString    = toString(query);
                enterMethodCall(logId, "executeQuery(String query)", "query : " + queryString);
                XQResultSequence retVal = spyObj.executeQuery(query);
                if( retVal == null ) {
                    final String retValString = "null";
                    exitMethodCall(logId, "executeQuery(String query)", retValString);
                    return null;
                } else {
                    retVal = new SpyXQResultSequence(this, retVal);
                    final String retValString = toString(retVal);
                    exitMethodCall(logId, "executeQuery(String query)", retValString);
                    return retVal;
                }
            } catch (XQException e) {
                exitMethodCall(logId, "executeQuery(String query)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "executeQuery(String query)", rte);
                throw rte;
            }
        } else {
            return spyObj.executeQuery(query);
        }
    }

    /**
     * The TimeZone is logged and returned unwrapped. There is no null check, so a null result is
     * passed to toString as it is.
     */
    public TimeZone getImplicitTimeZone()
    throws XQException {
        if( isLoggable() ) {
            try {
                enterMethodCall(logId, "getImplicitTimeZone()");
                TimeZone retVal = spyObj.getImplicitTimeZone();
                final String retValString = toString(retVal);
                exitMethodCall(logId, "getImplicitTimeZone()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getImplicitTimeZone()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getImplicitTimeZone()", rte);
                throw rte;
            }
        } else {
            return spyObj.getImplicitTimeZone();
        }
    }

    /**
     * Uses the same null handling as executeQuery. A non-null context is wrapped in a
     * SpyXQStaticContext bound to this expression, so each traced call builds a fresh wrapper
     * around the delegate's context.
     */
    public XQStaticContext getStaticContext()
    throws XQException {
        if( isLoggable() ) {
            try {
                enterMethodCall(logId, "getStaticContext()");
                XQStaticContext retVal = spyObj.getStaticContext();
                if( retVal == null ) {
                    final String retValString = "null";
                    exitMethodCall(logId, "getStaticContext()", retValString);
                    return null;
                } else {
                    retVal = new SpyXQStaticContext(this, retVal);
                    final String retValString = toString(retVal);
                    exitMethodCall(logId, "getStaticContext()", retValString);
                    return retVal;
                }
            } catch (XQException e) {
                exitMethodCall(logId, "getStaticContext()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getStaticContext()", rte);
                throw rte;
            }
        } else {
            return spyObj.getStaticContext();
        }
    }

    /**
     * Warnings are logged through toString and returned unwrapped, whether or not they are null.
     */
    public XQWarning getWarnings()
    throws XQException {
        if( isLoggable() ) {
            try {
                enterMethodCall(logId, "getWarnings()");
                XQWarning retVal = spyObj.getWarnings();
                final String retValString = toString(retVal);
                exitMethodCall(logId, "getWarnings()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getWarnings()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getWarnings()", rte);
                throw rte;
            }
        } else {
            return spyObj.getWarnings();
        }
    }

    /**
     * This method declares no checked exception, so only the RuntimeException clause is needed.
     * The boolean result is rendered for the exit line.
     */
    public boolean isClosed() {
        if( isLoggable() ) {
            try {
                enterMethodCall(logId, "isClosed()");
                boolean retVal = spyObj.isClosed();
                final String retValString = toString(retVal);
                exitMethodCall(logId, "isClosed()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "isClosed()", rte);
                throw rte;
            }
        } else {
            return spyObj.isClosed();
        }
    }

    /**
     * The time zone is rendered and logged before the delegate applies it. A rejected value
     * therefore still appears in the entry line, followed by the exit line recording the
     * exception.
     */
    public void setImplicitTimeZone(TimeZone implicitTimeZone)
    throws XQException {
        if( isLoggable() ) {
            try {
                final String implicitTimeZoneString = toString(implicitTimeZone);
                enterMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", "implicitTimeZone : " + implicitTimeZoneString);
                spyObj.setImplicitTimeZone(implicitTimeZone);
                String retValString = (String)null;
                exitMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", rte);
                throw rte;
            }
        } else {
            spyObj.setImplicitTimeZone(implicitTimeZone);
        }
    }

    //////////////////////////////////////////////////////////////
    // ExtPlanExplain methods

    public synchronized XQResultSequence explain(InputStream query) throws XQException {
        // The delegate must also implement ExtPlanExplain; if it does not, this cast throws
        // ClassCastException. The explain calls are neither logged nor wrapped, and unlike the
        // XQExpression methods they hold this instance's lock.
        return ((ExtPlanExplain)spyObj).explain(query);
    }

    /**
     * Uses the same cast and locking as the stream version. The Reader is passed through without a
     * SpyReader, even when logging is on.
     */
    public synchronized XQResultSequence explain(Reader query) throws XQException {
        return ((ExtPlanExplain)spyObj).explain(query);
    }

    /**
     * The String form is forwarded unchanged, and its result comes back unwrapped.
     */
    public synchronized XQResultSequence explain(String query) throws XQException {
        return ((ExtPlanExplain)spyObj).explain(query);
    }

    /**
     * This setting goes straight to the delegate. Holding this object's lock orders it against
     * concurrent explain calls on the same wrapper, but not against the unsynchronized
     * XQExpression methods.
     */
    public synchronized void setResourceLocation(String resourceLocation) throws XQException {
        ((ExtPlanExplain)spyObj).setResourceLocation(resourceLocation);
    }

    /**
     * Forwarded under the same lock as setResourceLocation. The format string is handed over as
     * given.
     */
    public synchronized void setPlanFormat(String format) throws XQException {
        ((ExtPlanExplain)spyObj).setPlanFormat(format);
    }


    //////////////////////////////////////////////
    // overrides

    public final String toString() {
        // Returns only the id label, for example XQExpression(0), and nothing from the delegate's
        // state. The method is final, so subclasses cannot change how this object identifies
        // itself.
        return logId;
    }

}
