/*
 * Logs calls made through an XQConnection by forwarding each one to a wrapped connection and
 * writing entry, exit and failure events through the inherited Logger. Each XQConnection method
 * asks isLoggable() on every call. When it is true, the method formats the arguments, logs the
 * entry, calls the wrapped connection, and wraps any returned type, item, sequence, sequence type,
 * expression, prepared expression, metadata or static context in the matching Spy class, handing
 * it this connection. It then logs the result or the exception before returning or rethrowing.
 * When it is false, the call passes straight through and the raw result is returned. Instances
 * share only a static counter that gives each one a distinct log id, and the three extension
 * methods cast the wrapped connection and forward without logging.
 */
package com.qualabex.xquery.spy.ddxq3;

import com.qualabex.xquery3.ExtEmbeddedConnection;
import com.qualabex.xquery3.ExtPooledConnection;
import com.qualabex.xquery3.XQConnection;
import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQExpression;
import com.qualabex.xquery3.XQItem;
import com.qualabex.xquery3.XQItemType;
import com.qualabex.xquery3.XQMetaData;
import com.qualabex.xquery3.XQPreparedExpression;
import com.qualabex.xquery3.XQSequence;
import com.qualabex.xquery3.XQSequenceType;
import com.qualabex.xquery3.XQStaticContext;
import com.qualabex.xquery3.XQWarning;

import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;

import org.w3c.dom.Node;
import org.xml.sax.XMLReader;

/**
 * An implementation of the XQConnection interface which
 * can be used to log information about usage through another
 * implementation of this interface.
 */
public class SpyXQConnection extends Logger
   implements XQConnection,ExtEmbeddedConnection,ExtPooledConnection {


    /**
     * Shared by all instances and raised once per construction by either constructor, so ids are
     * not reused until the int passes Integer.MAX_VALUE and wraps into negative numbers.
     */
    private static int instanceCount=0;

    /**
     * Returns the current count and raises it, under the class lock.
     */
    private static synchronized int nextInstanceCount() {
        // Post-increment hands back the value before raising it, so the first connection gets 0
        // and the second 1. The static synchronized lock stops two threads that construct at the
        // same time from reading the same value.
        return instanceCount++;
    }

    /**
     * Built once per instance; for example, the third connection created reads XQConnection(2). As
     * an instance field initializer it runs only after the superclass constructor has returned, so
     * it is still null while Logger's constructor executes. It tags every log entry this class
     * writes and is also what toString() returns.
     */
    private final String logId = "XQConnection("+nextInstanceCount() +")";
    /**
     * The connection that every call is forwarded to; in the code shown only the two constructors
     * assign it. The extension methods also need it to implement the Ext interface they cast to.
     */
    private XQConnection spyObj;


    /**
     * Creates a Spy XQConnection that wraps the passed in
     * XQConnection.
     *
     * @param logger A logger for sending messages to the log
     * @param spyObj The XQConnection to wrap
     */
    SpyXQConnection(Logger logger, XQConnection spyObj) {
        // Passes an existing Logger to the superclass constructor. Being package-private, this
        // form can only be called from inside the package, unlike the public constructor further
        // down that takes an attribute string.
        super(logger);
        // No null check is made here: a null connection is accepted and only surfaces as a
        // NullPointerException on the first forwarded call, in either branch.
        this.spyObj = spyObj;
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#clearWarnings
     */
    @Override
    public void clearWarnings() throws XQException {
        // The logging decision is taken anew on each call, so logging can be switched on or off
        // between calls. Void methods such as this follow the same enter, delegate and exit
        // sequence as the value-returning ones but have no result to wrap.
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "clearWarnings()");
                // The exit entry is written only after the wrapped call returns normally; if it
                // throws, the catch blocks below write the failure entry instead, so each logged
                // entry has at most one outcome.
                spyObj.clearWarnings();
                {
                            // Declaring the variable as String makes exitMethodCall resolve to its
                            // result-string form, since a bare null literal could also match the
                            // forms that take an exception. A null result string is how a call
                            // with no return value is recorded.
                            String retValString = (String)null;
                            exitMethodCall(
                              logId, "clearWarnings()", retValString);
                }
                        }
            catch(XQException e) {
                        // The XQException is logged with the method signature and then rethrown as
                        // the same object, so the caller sees exactly what the wrapped connection
                        // raised. Errors and other Throwables are not caught and leave no exit
                        // entry.
                        exitMethodCall(logId, "clearWarnings()", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        // Runtime exceptions from the wrapped connection, or from the logging
                        // helpers, are logged and rethrown in the same way as XQException.
                        exitMethodCall(logId, "clearWarnings()", rte); throw rte;
                    }

        } else {
            // With logging off, the only cost is the isLoggable() check plus the delegation:
            // nothing is formatted and no entry is written.
            spyObj.clearWarnings();
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#close
     */
    @Override
    public void close() throws XQException {
        // The wrapper keeps no open or closed state of its own; close only forwards, so isClosed()
        // afterwards reports whatever the wrapped connection says.
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "close()");
                // If this throws, the exception is logged below and the wrapper keeps its
                // reference to the wrapped connection, so a later close() is forwarded again in
                // the same way.
                spyObj.close();
                {
                            String retValString = (String)null;
                            exitMethodCall(
                              logId, "close()", retValString);
                }
                        }
            catch(XQException e) {
                        // A failed close is recorded against this connection's log id before the
                        // exception reaches the caller.
                        exitMethodCall(logId, "close()", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "close()", rte); throw rte;
                    }

        } else {
            spyObj.close();
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#commit
     */
    @Override
    public void commit() throws XQException {
        // Transaction control is forwarded unchanged. The wrapper tracks neither autocommit mode
        // nor pending work, so whether a commit is allowed is decided entirely by the wrapped
        // connection.
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "commit()");
                // The entry is logged before this call, so a commit that blocks or runs long shows
                // up in the log as an entry with no exit yet.
                spyObj.commit();
                {
                            String retValString = (String)null;
                            exitMethodCall(
                              logId, "commit()", retValString);
                }
                        }
            catch(XQException e) {
                        // A failed commit is logged with its exception next to the matching entry
                        // and then rethrown unchanged.
                        exitMethodCall(logId, "commit()", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "commit()", rte); throw rte;
                    }

        } else {
            spyObj.commit();
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createAtomicType
     */
    @Override
    public XQItemType createAtomicType(int basetype) throws XQException {
        // With logging on, the caller receives a logging wrapper around the created type; with
        // logging off, it receives the raw type. Whether later calls on that type are logged
        // therefore depends on the logging state at creation time.
        if (isLoggable()) {
            try {
                // Integer type codes are formatted through the inherited baseTypeAsString helper
                // rather than the generic toString used for other arguments. This happens before
                // the entry is logged, so the entry can include it.
                String basetypeString = baseTypeAsString(basetype);
                enterMethodCall(logId, "createAtomicType(int basetype)",
                    "basetype : "+ basetypeString);
                XQItemType retVal;
                // The int is passed on exactly as received; checking whether it names a valid
                // atomic type is left to the wrapped connection, whose XQException is logged and
                // rethrown below.
                retVal = spyObj.createAtomicType(
                           basetype);
// A null result is logged as the text null and returned without wrapping. Callers therefore still
// get null and can test for it, rather than a non-null wrapper around nothing.
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createAtomicType(int basetype)", retValString);
                            return null;
                }
                // The wrapper is handed this connection, which is itself a Logger. The exit entry
                // is then formatted from the wrapper rather than from the raw type, so it reflects
                // how the wrapper renders itself.
                retVal = new SpyXQItemType(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createAtomicType(int basetype)", retValString);
                }
                // The caller gets the wrapper, so later calls on this type go through a spy object
                // created here.
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createAtomicType(int basetype)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createAtomicType(int basetype)", rte); throw rte;
                    }


        } else {
            // Returned unwrapped: a type created while logging is off stays unlogged even if
            // logging is switched on later.
            return spyObj.createAtomicType(
                                            basetype);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createAttributeType
     */
    @Override
    public XQItemType createAttributeType(
        QName nodename,
        int basetype)
            throws
        XQException {
        // Both arguments are formatted before anything is logged, then logged as one array of
        // "name : value" strings in parameter order.
        if (isLoggable()) {
            try {
                String nodenameString = toString(nodename);
                String basetypeString = baseTypeAsString(basetype);
                // Multi-argument methods use the String-array form of enterMethodCall;
                // single-argument methods pass one string and no-argument methods pass none.
                enterMethodCall(
                    logId, "createAttributeType(QName nodename, int basetype)",
                    new String[]{"nodename : "+ nodenameString, "basetype : "+ basetypeString});
                XQItemType retVal;
                // Arguments are forwarded unchanged, including a null nodename, which the wrapped
                // connection may accept or reject.
                retVal = spyObj.createAttributeType(
                           nodename,
                           basetype);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createAttributeType(QName nodename, int basetype)", retValString);
                            return null;
                }
                // Same wrapping rule as the other type factories: only a non-null result is
                // wrapped, and the exit entry describes the wrapper.
                retVal = new SpyXQItemType(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createAttributeType(QName nodename, int basetype)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createAttributeType(QName nodename, int basetype)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createAttributeType(QName nodename, int basetype)", rte); throw rte;
                    }


        } else {
            // The logging-off path forwards the same two arguments in the same order and does no
            // null handling of its own.
            return spyObj.createAttributeType(
                                               nodename,
                                               basetype);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createAttributeType
     */
    @Override
    public XQItemType createAttributeType(
        QName nodename,
        int basetype,
        QName typename,
        URI schemaURI)
            throws
        XQException {
        // Four arguments are formatted: the int code through baseTypeAsString, and the names and
        // URI through the generic toString helper. All four are logged as one entry in declaration
        // order.
        if (isLoggable()) {
            try {
                String nodenameString = toString(nodename);
                String basetypeString = baseTypeAsString(basetype);
                String typenameString = toString(typename);
                String schemaURIString = toString(schemaURI);
                enterMethodCall(
                    logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)",
                    new String[]{"nodename : "+ nodenameString, "basetype : "+ basetypeString, "typename : "+ typenameString, "schemaURI : "+ schemaURIString});
                XQItemType retVal;
                // This overload and the two-argument one forward to the matching overloads of the
                // wrapped connection; neither calls the other.
                retVal = spyObj.createAttributeType(
                           nodename,
                           basetype,
                           typename,
                           schemaURI);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", retValString);
                            return null;
                }
                // The schema-aware attribute type is wrapped like any other item type, with the
                // same null short-cut above it.
                retVal = new SpyXQItemType(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", rte); throw rte;
                    }


        } else {
            // Without logging, the four values go straight through, so a null typename or
            // schemaURI reaches the wrapped connection untouched.
            return spyObj.createAttributeType(
                                               nodename,
                                               basetype,
                                               typename,
                                               schemaURI);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createCommentType
     */
    @Override
    public XQItemType createCommentType() throws XQException {
        // With no arguments, the entry uses the two-argument form of enterMethodCall and shows
        // only the signature.
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "createCommentType()");
                XQItemType retVal;
                // Whatever the wrapped connection returns is taken as is; the null check below is
                // the only inspection before wrapping.
                retVal = spyObj.createCommentType();
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createCommentType()", retValString);
                            return null;
                }
                // Wrapping happens after the null check, so a SpyXQItemType always holds a
                // non-null type when it is created here.
                retVal = new SpyXQItemType(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createCommentType()", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createCommentType()", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createCommentType()", rte); throw rte;
                    }


        } else {
            return spyObj.createCommentType();
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createDocumentElementType
     */
    @Override
    public XQItemType createDocumentElementType(
        XQItemType elementType)
            throws
        XQException {
        // The element type argument may itself be a wrapper returned earlier by this connection.
        // It is formatted and forwarded exactly as received, with no unwrapping before the wrapped
        // connection sees it.
        if (isLoggable()) {
            try {
                String elementTypeString = toString(elementType);
                enterMethodCall(
                    logId, "createDocumentElementType(XQItemType elementType)",
                    "elementType : "+ elementTypeString);
                XQItemType retVal;
                // Any check that elementType really describes an element is done by the wrapped
                // connection; a rejection comes back as XQException and is logged below.
                retVal = spyObj.createDocumentElementType(
                           elementType);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createDocumentElementType(XQItemType elementType)", retValString);
                            return null;
                }
                // The document type built around the element type is wrapped separately, so it
                // gets its own wrapper distinct from the argument's.
                retVal = new SpyXQItemType(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createDocumentElementType(XQItemType elementType)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createDocumentElementType(XQItemType elementType)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createDocumentElementType(XQItemType elementType)", rte); throw rte;
                    }


        } else {
            return spyObj.createDocumentElementType(
                                                     elementType);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createDocumentType
     */
    @Override
    public XQItemType createDocumentType() throws XQException {
        // Identical in flow to createCommentType: no arguments, a null short-cut, then wrapping in
        // SpyXQItemType.
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "createDocumentType()");
                XQItemType retVal;
                retVal = spyObj.createDocumentType();
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createDocumentType()", retValString);
                            return null;
                }
                // Only reached for a non-null type; the exit entry is formatted from the new
                // wrapper.
                retVal = new SpyXQItemType(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createDocumentType()", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createDocumentType()", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createDocumentType()", rte); throw rte;
                    }


        } else {
            return spyObj.createDocumentType();
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createElementType
     */
    @Override
    public XQItemType createElementType(
        QName nodename,
        int basetype)
            throws
        XQException {
        // The QName goes to the generic toString helper and the int code to baseTypeAsString,
        // matching the attribute-type factory with the same parameters.
        if (isLoggable()) {
            try {
                String nodenameString = toString(nodename);
                String basetypeString = baseTypeAsString(basetype);
                enterMethodCall(
                    logId, "createElementType(QName nodename, int basetype)",
                    new String[]{"nodename : "+ nodenameString, "basetype : "+ basetypeString});
                XQItemType retVal;
                retVal = spyObj.createElementType(
                           nodename,
                           basetype);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createElementType(QName nodename, int basetype)", retValString);
                            return null;
                }
                // Element types are wrapped in the same SpyXQItemType class as every other item
                // type; this class keeps no separate wrapper for element types.
                retVal = new SpyXQItemType(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createElementType(QName nodename, int basetype)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createElementType(QName nodename, int basetype)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createElementType(QName nodename, int basetype)", rte); throw rte;
                    }


        } else {
            return spyObj.createElementType(
                                             nodename,
                                             basetype);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createElementType
     */
    @Override
    public XQItemType createElementType(
        QName nodename,
        int basetype,
        QName typename,
        URI schemaURI,
        boolean allowNill)
            throws
        XQException {
        // Five arguments are formatted in parameter order, which is also the order of the logged
        // array. allowNill goes through the boolean overload of the toString helper.
        if (isLoggable()) {
            try {
                String nodenameString = toString(nodename);
                String basetypeString = baseTypeAsString(basetype);
                String typenameString = toString(typename);
                String schemaURIString = toString(schemaURI);
                String allowNillString = toString(allowNill);
                enterMethodCall(
                    logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)",
                    new String[]{"nodename : "+ nodenameString, "basetype : "+ basetypeString, "typename : "+ typenameString, "schemaURI : "+ schemaURIString, "allowNill : "+ allowNillString});
                XQItemType retVal;
                // The flag is forwarded as is; its effect on the resulting type is decided by the
                // wrapped connection.
                retVal = spyObj.createElementType(
                           nodename,
                           basetype,
                           typename,
                           schemaURI,
                           allowNill);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", retValString);
                            return null;
                }
                // The returned type is wrapped like the others, so item types built with schema
                // information are logged the same way as simple ones.
                retVal = new SpyXQItemType(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", rte); throw rte;
                    }


        } else {
            // The logging-off path passes all five values in the same order to the same overload.
            return spyObj.createElementType(
                                             nodename,
                                             basetype,
                                             typename,
                                             schemaURI,
                                             allowNill);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createExpression
     */
    @Override
    public XQExpression createExpression() throws XQException {
        // The expression factory wraps its result in SpyXQExpression, so later calls on the
        // expression go through a spy object too; with logging off, the caller gets the wrapped
        // connection's own expression.
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "createExpression()");
                XQExpression retVal;
                retVal = spyObj.createExpression();
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createExpression()", retValString);
                            return null;
                }
                // The wrapper is handed this connection, so objects created through the expression
                // can be tied back to this logger.
                retVal = new SpyXQExpression(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createExpression()", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createExpression()", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createExpression()", rte); throw rte;
                    }


        } else {
            // An expression obtained here is never logged afterwards, because it is the unwrapped
            // object.
            return spyObj.createExpression();
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createExpression
     */
    @Override
    public XQExpression createExpression(
        XQStaticContext staticContext)
            throws
        XQException {
        // The static context is formatted for the entry and then forwarded unchanged. If it is a
        // SpyXQStaticContext obtained from getStaticContext while logging was on, the wrapped
        // connection receives that wrapper, not the context inside it.
        if (isLoggable()) {
            try {
                String staticContextString = toString(staticContext);
                enterMethodCall(
                    logId, "createExpression(XQStaticContext staticContext)",
                    "staticContext : "+ staticContextString);
                XQExpression retVal;
                retVal = spyObj.createExpression(
                           staticContext);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createExpression(XQStaticContext staticContext)", retValString);
                            return null;
                }
                // Wrapped the same way as the no-argument overload; the two overloads differ only
                // in the argument passed on.
                retVal = new SpyXQExpression(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createExpression(XQStaticContext staticContext)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createExpression(XQStaticContext staticContext)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createExpression(XQStaticContext staticContext)", rte); throw rte;
                    }


        } else {
            return spyObj.createExpression(
                                            staticContext);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createItem
     */
    @Override
    public XQItem createItem(
        XQItem item)
            throws
        XQException {
        // The item to copy is forwarded as received, wrapped or not. Only the new item that comes
        // back is wrapped here, in SpyXQItem.
        if (isLoggable()) {
            try {
                String itemString = toString(item);
                enterMethodCall(
                    logId, "createItem(XQItem item)",
                    "item : "+ itemString);
                XQItem retVal;
                retVal = spyObj.createItem(
                           item);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createItem(XQItem item)", retValString);
                            return null;
                }
                // The copy gets its own SpyXQItem, distinct from any wrapper around the source
                // item.
                retVal = new SpyXQItem(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createItem(XQItem item)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createItem(XQItem item)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createItem(XQItem item)", rte); throw rte;
                    }


        } else {
            return spyObj.createItem(
                                      item);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createItemFromAtomicValue
     */
    @Override
    public XQItem createItemFromAtomicValue(
        String value,
        XQItemType type)
            throws
        XQException {
        // The value is the lexical form as a String and goes through the String overload of the
        // toString helper. Conversion against the type happens entirely in the wrapped connection.
        if (isLoggable()) {
            try {
                String valueString = toString(value);
                String typeString = toString(type);
                enterMethodCall(
                    logId, "createItemFromAtomicValue(String value, XQItemType type)",
                    new String[]{"value : "+ valueString, "type : "+ typeString});
                XQItem retVal;
                // A value that does not match the type is rejected by the wrapped connection; its
                // XQException is logged with this signature and rethrown.
                retVal = spyObj.createItemFromAtomicValue(
                           value,
                           type);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createItemFromAtomicValue(String value, XQItemType type)", retValString);
                            return null;
                }
                // Items from every createItemFrom method are wrapped in SpyXQItem, whatever the
                // source value's Java type.
                retVal = new SpyXQItem(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createItemFromAtomicValue(String value, XQItemType type)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)", rte); throw rte;
                    }


        } else {
            return spyObj.createItemFromAtomicValue(
                                                     value,
                                                     type);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createItemFromBoolean
     */
    @Override
    public XQItem createItemFromBoolean(
        boolean value,
        XQItemType type)
            throws
        XQException {
        // The primitive flag is formatted by the boolean overload of the toString helper; the type
        // argument, which may be null, is formatted separately.
        if (isLoggable()) {
            try {
                String valueString = toString(value);
                String typeString = toString(type);
                enterMethodCall(
                    logId, "createItemFromBoolean(boolean value, XQItemType type)",
                    new String[]{"value : "+ valueString, "type : "+ typeString});
                XQItem retVal;
                retVal = spyObj.createItemFromBoolean(
                           value,
                           type);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createItemFromBoolean(boolean value, XQItemType type)", retValString);
                            return null;
                }
                // The null check above still applies, even though a primitive value was passed in.
                retVal = new SpyXQItem(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createItemFromBoolean(boolean value, XQItemType type)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)", rte); throw rte;
                    }


        } else {
            return spyObj.createItemFromBoolean(
                                                 value,
                                                 type);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createItemFromByte
     */
    @Override
    public XQItem createItemFromByte(
        byte value,
        XQItemType type)
            throws
        XQException {
        // The byte is formatted by whichever inherited toString overload Java resolution selects
        // for a byte argument, which may be a widened numeric form.
        if (isLoggable()) {
            try {
                String valueString = toString(value);
                String typeString = toString(type);
                enterMethodCall(
                    logId, "createItemFromByte(byte value, XQItemType type)",
                    new String[]{"value : "+ valueString, "type : "+ typeString});
                XQItem retVal;
                // The byte is forwarded without widening; the wrapped connection decides how it
                // maps onto the given type.
                retVal = spyObj.createItemFromByte(
                           value,
                           type);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createItemFromByte(byte value, XQItemType type)", retValString);
                            return null;
                }
                retVal = new SpyXQItem(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createItemFromByte(byte value, XQItemType type)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createItemFromByte(byte value, XQItemType type)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createItemFromByte(byte value, XQItemType type)", rte); throw rte;
                    }


        } else {
            return spyObj.createItemFromByte(
                                              value,
                                              type);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createItemFromDocument
     */
    @Override
    public XQItem createItemFromDocument(
        InputStream value)
            throws
        XQException {
        // The stream is formatted and forwarded unchanged, unlike the Reader overload which wraps
        // its argument. Bytes the wrapped connection reads from it pass through no spy.
        if (isLoggable()) {
            try {
                String valueString = toString(value);
                enterMethodCall(
                    logId, "createItemFromDocument(InputStream value)",
                    "value : "+ valueString);
                XQItem retVal;
                // The wrapped connection consumes the stream; this method neither reads nor closes
                // it.
                retVal = spyObj.createItemFromDocument(
                           value);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createItemFromDocument(InputStream value)", retValString);
                            return null;
                }
                retVal = new SpyXQItem(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createItemFromDocument(InputStream value)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createItemFromDocument(InputStream value)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createItemFromDocument(InputStream value)", rte); throw rte;
                    }


        } else {
            return spyObj.createItemFromDocument(
                                                  value);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createItemFromDocument
     */
    @Override
    public XQItem createItemFromDocument(
        Reader value)
            throws
        XQException {
        if (isLoggable()) {
            try {
                String valueString = toString(value);
                // The text for the entry is taken before wrapping, so the entry describes the
                // caller's reader. The SpyReader then replaces the parameter so the wrapped
                // connection reads through it. This only happens when logging is on; the else
                // branch passes the original reader.
                value = new SpyReader(this,value);
                enterMethodCall(
                    logId, "createItemFromDocument(Reader value)",
                    "value : "+ valueString);
                XQItem retVal;
                // The wrapped connection receives the SpyReader, not the caller's reader, and
                // reads the document through it.
                retVal = spyObj.createItemFromDocument(
                           value);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createItemFromDocument(Reader value)", retValString);
                            return null;
                }
                retVal = new SpyXQItem(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createItemFromDocument(Reader value)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createItemFromDocument(Reader value)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createItemFromDocument(Reader value)", rte); throw rte;
                    }


        } else {
            // The caller's own reader is passed here, with no SpyReader in between.
            return spyObj.createItemFromDocument(
                                                  value);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createItemFromDocument
     */
    @Override
    public XQItem createItemFromDocument(
        Source value)
            throws
        XQException {
        if (isLoggable()) {
            try {
                // A Source is formatted and forwarded as is; no spy is placed around it, whatever
                // its concrete kind.
                String valueString = toString(value);
                enterMethodCall(
                    logId, "createItemFromDocument(Source value)",
                    "value : "+ valueString);
                XQItem retVal;
                retVal = spyObj.createItemFromDocument(
                           value);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createItemFromDocument(Source value)", retValString);
                            return null;
                }
                // As with the other document overloads, only the resulting item is wrapped.
                retVal = new SpyXQItem(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createItemFromDocument(Source value)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createItemFromDocument(Source value)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createItemFromDocument(Source value)", rte); throw rte;
                    }


        } else {
            return spyObj.createItemFromDocument(
                                                  value);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createItemFromDocument
     */
    @Override
    public XQItem createItemFromDocument(
        String value)
            throws
        XQException {
        if (isLoggable()) {
            try {
                // Here the String is the document text itself, and it is formatted by the String
                // toString helper. Long documents therefore go through that helper whole.
                String valueString = toString(value);
                enterMethodCall(
                    logId, "createItemFromDocument(String value)",
                    "value : "+ valueString);
                XQItem retVal;
                // Parsing is done by the wrapped connection; a parse failure comes back as
                // XQException and is logged below.
                retVal = spyObj.createItemFromDocument(
                           value);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createItemFromDocument(String value)", retValString);
                            return null;
                }
                retVal = new SpyXQItem(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createItemFromDocument(String value)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createItemFromDocument(String value)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createItemFromDocument(String value)", rte); throw rte;
                    }


        } else {
            return spyObj.createItemFromDocument(
                                                  value);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createItemFromDocument
     */
    @Override
    public XQItem createItemFromDocument(
        XMLReader value)
            throws
        XQException {
        if (isLoggable()) {
            try {
                // The SAX reader is formatted and forwarded unchanged; events it produces pass to
                // the wrapped connection without going through this class.
                String valueString = toString(value);
                enterMethodCall(
                    logId, "createItemFromDocument(XMLReader value)",
                    "value : "+ valueString);
                XQItem retVal;
                retVal = spyObj.createItemFromDocument(
                           value);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createItemFromDocument(XMLReader value)", retValString);
                            return null;
                }
                retVal = new SpyXQItem(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createItemFromDocument(XMLReader value)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createItemFromDocument(XMLReader value)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createItemFromDocument(XMLReader value)", rte); throw rte;
                    }


        } else {
            return spyObj.createItemFromDocument(
                                                  value);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createItemFromDocument
     */
    @Override
    public XQItem createItemFromDocument(
        XMLStreamReader value)
            throws
        XQException {
        if (isLoggable()) {
            try {
                // The streaming reader is forwarded unchanged, so its cursor is advanced by the
                // wrapped connection, not by this wrapper.
                String valueString = toString(value);
                enterMethodCall(
                    logId, "createItemFromDocument(XMLStreamReader value)",
                    "value : "+ valueString);
                XQItem retVal;
                retVal = spyObj.createItemFromDocument(
                           value);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createItemFromDocument(XMLStreamReader value)", retValString);
                            return null;
                }
                retVal = new SpyXQItem(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createItemFromDocument(XMLStreamReader value)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createItemFromDocument(XMLStreamReader value)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createItemFromDocument(XMLStreamReader value)", rte); throw rte;
                    }


        } else {
            return spyObj.createItemFromDocument(
                                                  value);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createItemFromDouble
     */
    @Override
    public XQItem createItemFromDouble(
        double value,
        XQItemType type)
            throws
        XQException {
        if (isLoggable()) {
            try {
                // The double goes through the double overload of the toString helper, so NaN and
                // infinities are formatted there and not checked here.
                String valueString = toString(value);
                String typeString = toString(type);
                enterMethodCall(
                    logId, "createItemFromDouble(double value, XQItemType type)",
                    new String[]{"value : "+ valueString, "type : "+ typeString});
                XQItem retVal;
                retVal = spyObj.createItemFromDouble(
                           value,
                           type);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createItemFromDouble(double value, XQItemType type)", retValString);
                            return null;
                }
                // The item is wrapped after the null check, like every item factory in this class.
                retVal = new SpyXQItem(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createItemFromDouble(double value, XQItemType type)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createItemFromDouble(double value, XQItemType type)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createItemFromDouble(double value, XQItemType type)", rte); throw rte;
                    }


        } else {
            return spyObj.createItemFromDouble(
                                                value,
                                                type);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createItemFromFloat
     */
    @Override
    public XQItem createItemFromFloat(
        float value,
        XQItemType type)
            throws
        XQException {
        if (isLoggable()) {
            try {
                // The float overload is chosen by the parameter's static type, so the float is not
                // widened to double before formatting.
                String valueString = toString(value);
                String typeString = toString(type);
                enterMethodCall(
                    logId, "createItemFromFloat(float value, XQItemType type)",
                    new String[]{"value : "+ valueString, "type : "+ typeString});
                XQItem retVal;
                retVal = spyObj.createItemFromFloat(
                           value,
                           type);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createItemFromFloat(float value, XQItemType type)", retValString);
                            return null;
                }
                retVal = new SpyXQItem(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createItemFromFloat(float value, XQItemType type)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createItemFromFloat(float value, XQItemType type)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createItemFromFloat(float value, XQItemType type)", rte); throw rte;
                    }


        } else {
            return spyObj.createItemFromFloat(
                                               value,
                                               type);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createItemFromInt
     */
    @Override
    public XQItem createItemFromInt(
        int value,
        XQItemType type)
            throws
        XQException {
        if (isLoggable()) {
            try {
                // The int goes through the int toString helper and is forwarded as is; whether it
                // fits the requested type is left to the wrapped connection.
                String valueString = toString(value);
                String typeString = toString(type);
                enterMethodCall(
                    logId, "createItemFromInt(int value, XQItemType type)",
                    new String[]{"value : "+ valueString, "type : "+ typeString});
                XQItem retVal;
                retVal = spyObj.createItemFromInt(
                           value,
                           type);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createItemFromInt(int value, XQItemType type)", retValString);
                            return null;
                }
                retVal = new SpyXQItem(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createItemFromInt(int value, XQItemType type)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createItemFromInt(int value, XQItemType type)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createItemFromInt(int value, XQItemType type)", rte); throw rte;
                    }


        } else {
            return spyObj.createItemFromInt(
                                             value,
                                             type);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createItemFromLong
     */
    @Override
    public XQItem createItemFromLong(
        long value,
        XQItemType type)
            throws
        XQException {
        if (isLoggable()) {
            try {
                // The long is formatted without narrowing and passed on unchanged.
                String valueString = toString(value);
                String typeString = toString(type);
                enterMethodCall(
                    logId, "createItemFromLong(long value, XQItemType type)",
                    new String[]{"value : "+ valueString, "type : "+ typeString});
                XQItem retVal;
                retVal = spyObj.createItemFromLong(
                           value,
                           type);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createItemFromLong(long value, XQItemType type)", retValString);
                            return null;
                }
                retVal = new SpyXQItem(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createItemFromLong(long value, XQItemType type)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createItemFromLong(long value, XQItemType type)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createItemFromLong(long value, XQItemType type)", rte); throw rte;
                    }


        } else {
            return spyObj.createItemFromLong(
                                              value,
                                              type);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createItemFromNode
     */
    @Override
    public XQItem createItemFromNode(
        Node value,
        XQItemType type)
            throws
        XQException {
        if (isLoggable()) {
            try {
                // The DOM node is formatted by the generic toString helper and forwarded as the
                // same node object, so the wrapped connection sees the caller's node.
                String valueString = toString(value);
                String typeString = toString(type);
                enterMethodCall(
                    logId, "createItemFromNode(Node value, XQItemType type)",
                    new String[]{"value : "+ valueString, "type : "+ typeString});
                XQItem retVal;
                retVal = spyObj.createItemFromNode(
                           value,
                           type);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createItemFromNode(Node value, XQItemType type)", retValString);
                            return null;
                }
                // Only the new item is wrapped; the DOM node passed in stays unwrapped.
                retVal = new SpyXQItem(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createItemFromNode(Node value, XQItemType type)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createItemFromNode(Node value, XQItemType type)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createItemFromNode(Node value, XQItemType type)", rte); throw rte;
                    }


        } else {
            return spyObj.createItemFromNode(
                                              value,
                                              type);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createItemFromObject
     */
    @Override
    public XQItem createItemFromObject(
        Object value,
        XQItemType type)
            throws
        XQException {
        if (isLoggable()) {
            try {
                // An arbitrary Object is formatted by the generic toString helper; mapping its
                // Java class to an XQuery value is done by the wrapped connection.
                String valueString = toString(value);
                String typeString = toString(type);
                enterMethodCall(
                    logId, "createItemFromObject(Object value, XQItemType type)",
                    new String[]{"value : "+ valueString, "type : "+ typeString});
                XQItem retVal;
                retVal = spyObj.createItemFromObject(
                           value,
                           type);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createItemFromObject(Object value, XQItemType type)", retValString);
                            return null;
                }
                // Whatever kind of item results, it is wrapped in the same SpyXQItem class.
                retVal = new SpyXQItem(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createItemFromObject(Object value, XQItemType type)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createItemFromObject(Object value, XQItemType type)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createItemFromObject(Object value, XQItemType type)", rte); throw rte;
                    }


        } else {
            return spyObj.createItemFromObject(
                                                value,
                                                type);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createItemFromShort
     */
    @Override
    public XQItem createItemFromShort(
        short value,
        XQItemType type)
            throws
        XQException {
        if (isLoggable()) {
            try {
                // The short is formatted by whichever toString overload resolves for a short
                // argument and forwarded unchanged.
                String valueString = toString(value);
                String typeString = toString(type);
                enterMethodCall(
                    logId, "createItemFromShort(short value, XQItemType type)",
                    new String[]{"value : "+ valueString, "type : "+ typeString});
                XQItem retVal;
                retVal = spyObj.createItemFromShort(
                           value,
                           type);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createItemFromShort(short value, XQItemType type)", retValString);
                            return null;
                }
                retVal = new SpyXQItem(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createItemFromShort(short value, XQItemType type)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createItemFromShort(short value, XQItemType type)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createItemFromShort(short value, XQItemType type)", rte); throw rte;
                    }


        } else {
            return spyObj.createItemFromShort(
                                               value,
                                               type);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createItemFromString
     */
    @Override
    public XQItem createItemFromString(
        String value,
        XQItemType type)
            throws
        XQException {
        if (isLoggable()) {
            try {
                // Unlike createItemFromAtomicValue, the value here is forwarded for the wrapped
                // connection to treat as a string value against the given type; both methods
                // format it the same way for the log.
                String valueString = toString(value);
                String typeString = toString(type);
                enterMethodCall(
                    logId, "createItemFromString(String value, XQItemType type)",
                    new String[]{"value : "+ valueString, "type : "+ typeString});
                XQItem retVal;
                retVal = spyObj.createItemFromString(
                           value,
                           type);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createItemFromString(String value, XQItemType type)", retValString);
                            return null;
                }
                // The wrapped item is returned only after the exit entry has been written.
                retVal = new SpyXQItem(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createItemFromString(String value, XQItemType type)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createItemFromString(String value, XQItemType type)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createItemFromString(String value, XQItemType type)", rte); throw rte;
                    }


        } else {
            return spyObj.createItemFromString(
                                                value,
                                                type);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createItemType
     */
    @Override
    public XQItemType createItemType() throws XQException {
        if (isLoggable()) {
            try {
                // The generic item type factory takes no arguments and follows the same
                // null-then-wrap order as the other type factories.
                enterMethodCall(logId, "createItemType()");
                XQItemType retVal;
                retVal = spyObj.createItemType();
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createItemType()", retValString);
                            return null;
                }
                retVal = new SpyXQItemType(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createItemType()", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createItemType()", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createItemType()", rte); throw rte;
                    }


        } else {
            return spyObj.createItemType();
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createNodeType
     */
    @Override
    public XQItemType createNodeType() throws XQException {
        if (isLoggable()) {
            try {
                // Node types are wrapped in SpyXQItemType just like atomic and element types.
                enterMethodCall(logId, "createNodeType()");
                XQItemType retVal;
                retVal = spyObj.createNodeType();
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createNodeType()", retValString);
                            return null;
                }
                retVal = new SpyXQItemType(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createNodeType()", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createNodeType()", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createNodeType()", rte); throw rte;
                    }


        } else {
            return spyObj.createNodeType();
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createProcessingInstructionType
     */
    @Override
    public XQItemType createProcessingInstructionType(
        String piTarget)
            throws
        XQException {
        if (isLoggable()) {
            try {
                // The target string is formatted and forwarded as is, so a null target reaches the
                // wrapped connection unchanged.
                String piTargetString = toString(piTarget);
                enterMethodCall(
                    logId, "createProcessingInstructionType(String piTarget)",
                    "piTarget : "+ piTargetString);
                XQItemType retVal;
                retVal = spyObj.createProcessingInstructionType(
                           piTarget);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createProcessingInstructionType(String piTarget)", retValString);
                            return null;
                }
                // The resulting processing-instruction type is wrapped after the null check like
                // the others.
                retVal = new SpyXQItemType(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createProcessingInstructionType(String piTarget)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createProcessingInstructionType(String piTarget)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createProcessingInstructionType(String piTarget)", rte); throw rte;
                    }


        } else {
            return spyObj.createProcessingInstructionType(
                                                           piTarget);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createSequence
     */
    @Override
    public XQSequence createSequence(
        Iterator i)
            throws
        XQException {
        if (isLoggable()) {
            try {
                // The iterator is formatted before it is forwarded, but the wrapped connection
                // consumes it afterwards. The log shows the iterator object, not the items it
                // yields.
                String iString = toString(i);
                enterMethodCall(
                    logId, "createSequence(Iterator i)",
                    "i : "+ iString);
                XQSequence retVal;
                // The elements are not inspected here, so wrapped and unwrapped items can be mixed
                // in the iterator as the caller supplies them.
                retVal = spyObj.createSequence(
                           i);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createSequence(Iterator i)", retValString);
                            return null;
                }
                // The new sequence is wrapped in SpyXQSequence, so moving through it can be logged
                // through this connection as well.
                retVal = new SpyXQSequence(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createSequence(Iterator i)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createSequence(Iterator i)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createSequence(Iterator i)", rte); throw rte;
                    }


        } else {
            return spyObj.createSequence(
                                          i);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createSequence
     */
    @Override
    public XQSequence createSequence(
        XQSequence s)
            throws
        XQException {
        if (isLoggable()) {
            try {
                // The source sequence is formatted and forwarded as received; if it is a spy
                // sequence, the wrapped connection sees that spy.
                String sString = toString(s);
                enterMethodCall(
                    logId, "createSequence(XQSequence s)",
                    "s : "+ sString);
                XQSequence retVal;
                retVal = spyObj.createSequence(
                           s);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createSequence(XQSequence s)", retValString);
                            return null;
                }
                // The copy gets a fresh SpyXQSequence of its own.
                retVal = new SpyXQSequence(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createSequence(XQSequence s)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createSequence(XQSequence s)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createSequence(XQSequence s)", rte); throw rte;
                    }


        } else {
            return spyObj.createSequence(
                                          s);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createSequenceType
     */
    @Override
    public XQSequenceType createSequenceType(
        XQItemType item,
        int occurence)
            throws
        XQException {
        if (isLoggable()) {
            try {
                String itemString = toString(item);
                // The occurrence code is formatted through occurrenceAsString, not
                // baseTypeAsString, because it names a count indicator rather than a type.
                String occurenceString = occurrenceAsString(occurence);
                enterMethodCall(
                    logId, "createSequenceType(XQItemType item, int occurence)",
                    new String[]{"item : "+ itemString, "occurence : "+ occurenceString});
                XQSequenceType retVal;
                // The item type argument may be a SpyXQItemType from this connection and is
                // forwarded unchanged together with the occurrence code.
                retVal = spyObj.createSequenceType(
                           item,
                           occurence);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createSequenceType(XQItemType item, int occurence)", retValString);
                            return null;
                }
                // The result is wrapped in SpyXQSequenceType, the only factory here that returns a
                // sequence type.
                retVal = new SpyXQSequenceType(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createSequenceType(XQItemType item, int occurence)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", rte); throw rte;
                    }


        } else {
            return spyObj.createSequenceType(
                                              item,
                                              occurence);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#createTextType
     */
    @Override
    public XQItemType createTextType() throws XQException {
        if (isLoggable()) {
            try {
                // Text types follow the same no-argument pattern as comment and document types.
                enterMethodCall(logId, "createTextType()");
                XQItemType retVal;
                retVal = spyObj.createTextType();
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "createTextType()", retValString);
                            return null;
                }
                retVal = new SpyXQItemType(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "createTextType()", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "createTextType()", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "createTextType()", rte); throw rte;
                    }


        } else {
            return spyObj.createTextType();
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#getAutoCommit
     */
    @Override
    public boolean getAutoCommit() throws XQException {
        // A primitive boolean cannot be null, so there is no null branch; the value is formatted,
        // logged and returned.
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getAutoCommit()");
                boolean retVal;
                retVal = spyObj.getAutoCommit();
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "getAutoCommit()", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "getAutoCommit()", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "getAutoCommit()", rte); throw rte;
                    }


        } else {
            // Reads the mode straight from the wrapped connection; the wrapper caches nothing.
            return spyObj.getAutoCommit();
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#getMetaData
     */
    @Override
    public XQMetaData getMetaData() throws XQException {
        // Metadata is wrapped in SpyXQMetaData, so queries on it can be logged too; it is obtained
        // fresh from the wrapped connection on each call.
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getMetaData()");
                XQMetaData retVal;
                retVal = spyObj.getMetaData();
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "getMetaData()", retValString);
                            return null;
                }
                // A new wrapper is created on each call, so two calls return two distinct wrapper
                // objects even if the wrapped connection returns the same metadata.
                retVal = new SpyXQMetaData(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "getMetaData()", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "getMetaData()", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "getMetaData()", rte); throw rte;
                    }


        } else {
            return spyObj.getMetaData();
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#getMetaDataProperty
     */
    @Override
    public String getMetaDataProperty(
        String key)
            throws
        XQException {
        if (isLoggable()) {
            try {
                // The key is formatted and forwarded unchanged; which keys are supported is known
                // only to the wrapped connection.
                String keyString = toString(key);
                enterMethodCall(
                    logId, "getMetaDataProperty(String key)",
                    "key : "+ keyString);
                String retVal;
                // A String result is never wrapped, so there is no null branch; a null value goes
                // straight to the toString helper and is returned as null.
                retVal = spyObj.getMetaDataProperty(
                           key);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "getMetaDataProperty(String key)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "getMetaDataProperty(String key)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "getMetaDataProperty(String key)", rte); throw rte;
                    }


        } else {
            return spyObj.getMetaDataProperty(
                                               key);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#getStaticContext
     */
    @Override
    public XQStaticContext getStaticContext() throws XQException {
        if (isLoggable()) {
            try {
                // The static context is wrapped in SpyXQStaticContext on each call. Changes made
                // through that wrapper only take effect once it is passed back through
                // setStaticContext or an expression factory.
                enterMethodCall(logId, "getStaticContext()");
                XQStaticContext retVal;
                retVal = spyObj.getStaticContext();
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "getStaticContext()", retValString);
                            return null;
                }
                // The wrapper, not the raw context, is what the caller later passes back, and this
                // class forwards it as received.
                retVal = new SpyXQStaticContext(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "getStaticContext()", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "getStaticContext()", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "getStaticContext()", rte); throw rte;
                    }


        } else {
            return spyObj.getStaticContext();
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#getSupportedMetaDataPropertyNames
     */
    @Override
    public String[] getSupportedMetaDataPropertyNames() throws XQException {
        if (isLoggable()) {
            try {
                // No arguments; the whole result array is formatted for the exit entry.
                enterMethodCall(logId, "getSupportedMetaDataPropertyNames()");
                String[] retVal;
                // The same array reference the wrapped connection returned is logged and handed
                // back; no copy is made here, so the caller and the wrapped connection share it.
                retVal = spyObj.getSupportedMetaDataPropertyNames();
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "getSupportedMetaDataPropertyNames()", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "getSupportedMetaDataPropertyNames()", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "getSupportedMetaDataPropertyNames()", rte); throw rte;
                    }


        } else {
            return spyObj.getSupportedMetaDataPropertyNames();
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#getWarnings
     */
    @Override
    public XQWarning getWarnings() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getWarnings()");
                XQWarning retVal;
                // XQWarning is not one of the wrapped result types, so the warning object is
                // logged and returned directly even when logging is on, and a null warning needs
                // no special branch.
                retVal = spyObj.getWarnings();
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "getWarnings()", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "getWarnings()", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "getWarnings()", rte); throw rte;
                    }


        } else {
            return spyObj.getWarnings();
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#isClosed
     */
    @Override
    public boolean isClosed() {
        // isClosed declares no checked exception, so only the runtime-exception handler appears
        // and any XQException path is absent.
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isClosed()");
                boolean retVal;
                // The closed state always comes from the wrapped connection, so a connection
                // closed through another reference still reports closed here.
                retVal = spyObj.isClosed();
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "isClosed()", retValString);
                }
                return retVal;
            }
            catch(RuntimeException rte) {
                        exitMethodCall(logId, "isClosed()", rte); throw rte;
                    }


        } else {
            return spyObj.isClosed();
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#prepareExpression
     */
    @Override
    public XQPreparedExpression prepareExpression(
        InputStream xquery)
            throws
        XQException {
        if (isLoggable()) {
            try {
                // The InputStream holding the query is formatted and forwarded unchanged; unlike
                // the Reader overloads, no spy is placed around it.
                String xqueryString = toString(xquery);
                enterMethodCall(
                    logId, "prepareExpression(InputStream xquery)",
                    "xquery : "+ xqueryString);
                XQPreparedExpression retVal;
                // The query is compiled by the wrapped connection; a syntax error comes back as
                // XQException and is logged below.
                retVal = spyObj.prepareExpression(
                           xquery);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "prepareExpression(InputStream xquery)", retValString);
                            return null;
                }
                // Prepared expressions are wrapped in SpyXQPreparedExpression so that later calls
                // on them go through a spy object.
                retVal = new SpyXQPreparedExpression(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "prepareExpression(InputStream xquery)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "prepareExpression(InputStream xquery)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "prepareExpression(InputStream xquery)", rte); throw rte;
                    }


        } else {
            return spyObj.prepareExpression(
                                             xquery);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#prepareExpression
     */
    @Override
    public XQPreparedExpression prepareExpression(
        InputStream xquery,
        XQStaticContext staticContext)
            throws
        XQException {
        if (isLoggable()) {
            try {
                // The query stream and the static context are formatted in parameter order and
                // logged together before forwarding.
                String xqueryString = toString(xquery);
                String staticContextString = toString(staticContext);
                enterMethodCall(
                    logId, "prepareExpression(InputStream xquery, XQStaticContext staticContext)",
                    new String[]{"xquery : "+ xqueryString, "staticContext : "+ staticContextString});
                XQPreparedExpression retVal;
                retVal = spyObj.prepareExpression(
                           xquery,
                           staticContext);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "prepareExpression(InputStream xquery, XQStaticContext staticContext)", retValString);
                            return null;
                }
                // Same wrapping as the one-argument form; the static context passed in is not
                // retained by this wrapper.
                retVal = new SpyXQPreparedExpression(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "prepareExpression(InputStream xquery, XQStaticContext staticContext)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "prepareExpression(InputStream xquery, XQStaticContext staticContext)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "prepareExpression(InputStream xquery, XQStaticContext staticContext)", rte); throw rte;
                    }


        } else {
            return spyObj.prepareExpression(
                                             xquery,
                                             staticContext);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#prepareExpression
     */
    @Override
    public XQPreparedExpression prepareExpression(
        Reader xquery)
            throws
        XQException {
        if (isLoggable()) {
            try {
                // The reader is formatted before being wrapped, so the entry names the caller's
                // reader.
                String xqueryString = toString(xquery);
                // Reassigning the parameter means the wrapped connection reads the query text
                // through a SpyReader handed this connection, which only happens when logging is
                // on.
                xquery = new SpyReader(this,xquery);
                enterMethodCall(
                    logId, "prepareExpression(Reader xquery)",
                    "xquery : "+ xqueryString);
                XQPreparedExpression retVal;
                retVal = spyObj.prepareExpression(
                           xquery);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "prepareExpression(Reader xquery)", retValString);
                            return null;
                }
                // The prepared expression is wrapped after the wrapped connection has finished
                // reading the query through the SpyReader.
                retVal = new SpyXQPreparedExpression(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "prepareExpression(Reader xquery)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "prepareExpression(Reader xquery)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "prepareExpression(Reader xquery)", rte); throw rte;
                    }


        } else {
            // With logging off, the caller's reader is passed straight through and no SpyReader is
            // created.
            return spyObj.prepareExpression(
                                             xquery);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#prepareExpression
     */
    @Override
    public XQPreparedExpression prepareExpression(
        Reader xquery,
        XQStaticContext staticContext)
            throws
        XQException {
        if (isLoggable()) {
            try {
                // Both argument strings are built before the reader is replaced, so the entry
                // shows the original reader and the static context side by side.
                String xqueryString = toString(xquery);
                String staticContextString = toString(staticContext);
                // Wrapping happens after formatting and before the entry is logged, so formatting
                // never sees the SpyReader.
                xquery = new SpyReader(this,xquery);
                enterMethodCall(
                    logId, "prepareExpression(Reader xquery, XQStaticContext staticContext)",
                    new String[]{"xquery : "+ xqueryString, "staticContext : "+ staticContextString});
                XQPreparedExpression retVal;
                retVal = spyObj.prepareExpression(
                           xquery,
                           staticContext);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "prepareExpression(Reader xquery, XQStaticContext staticContext)", retValString);
                            return null;
                }
                // Wrapped like every other prepared expression in this class.
                retVal = new SpyXQPreparedExpression(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "prepareExpression(Reader xquery, XQStaticContext staticContext)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "prepareExpression(Reader xquery, XQStaticContext staticContext)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "prepareExpression(Reader xquery, XQStaticContext staticContext)", rte); throw rte;
                    }


        } else {
            return spyObj.prepareExpression(
                                             xquery,
                                             staticContext);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#prepareExpression
     */
    @Override
    public XQPreparedExpression prepareExpression(
        String xquery)
            throws
        XQException {
        if (isLoggable()) {
            try {
                // The query text itself is formatted as a String, so the whole query appears in
                // the entry.
                String xqueryString = toString(xquery);
                enterMethodCall(
                    logId, "prepareExpression(String xquery)",
                    "xquery : "+ xqueryString);
                XQPreparedExpression retVal;
                retVal = spyObj.prepareExpression(
                           xquery);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "prepareExpression(String xquery)", retValString);
                            return null;
                }
                // A successfully compiled query always comes back wrapped while logging is on;
                // only a null result skips wrapping.
                retVal = new SpyXQPreparedExpression(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "prepareExpression(String xquery)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "prepareExpression(String xquery)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "prepareExpression(String xquery)", rte); throw rte;
                    }


        } else {
            return spyObj.prepareExpression(
                                             xquery);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#prepareExpression
     */
    @Override
    public XQPreparedExpression prepareExpression(
        String xquery,
        XQStaticContext staticContext)
            throws
        XQException {
        if (isLoggable()) {
            try {
                // The query text and the static context are formatted separately and logged as a
                // two-element array.
                String xqueryString = toString(xquery);
                String staticContextString = toString(staticContext);
                enterMethodCall(
                    logId, "prepareExpression(String xquery, XQStaticContext staticContext)",
                    new String[]{"xquery : "+ xqueryString, "staticContext : "+ staticContextString});
                XQPreparedExpression retVal;
                retVal = spyObj.prepareExpression(
                           xquery,
                           staticContext);
if (retVal == null) {
    String retValString = "null";
                            exitMethodCall(
                              logId, "prepareExpression(String xquery, XQStaticContext staticContext)", retValString);
                            return null;
                }
                // The context may be a spy wrapper and is forwarded without unwrapping; only the
                // prepared expression returned is wrapped.
                retVal = new SpyXQPreparedExpression(this, retVal);
{
    String retValString = toString(retVal);
                            exitMethodCall(
                              logId, "prepareExpression(String xquery, XQStaticContext staticContext)", retValString);
                }
                return retVal;
            }
            catch(XQException e) {
                        exitMethodCall(logId, "prepareExpression(String xquery, XQStaticContext staticContext)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "prepareExpression(String xquery, XQStaticContext staticContext)", rte); throw rte;
                    }


        } else {
            return spyObj.prepareExpression(
                                             xquery,
                                             staticContext);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#rollback
     */
    @Override
    public void rollback() throws XQException {
        if (isLoggable()) {
            try {
                // Like commit, rollback is forwarded as is, and this wrapper discards no state of
                // its own.
                enterMethodCall(logId, "rollback()");
                spyObj.rollback();
                {
                            // No result to record, so the exit entry carries a null result string,
                            // the same way as in commit.
                            String retValString = (String)null;
                            exitMethodCall(
                              logId, "rollback()", retValString);
                }
                        }
            catch(XQException e) {
                        exitMethodCall(logId, "rollback()", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "rollback()", rte); throw rte;
                    }

        } else {
            spyObj.rollback();
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#setAutoCommit
     */
    @Override
    public void setAutoCommit(
        boolean autoCommit)
            throws
        XQException {
        if (isLoggable()) {
            try {
                // The flag is formatted by the boolean helper before the entry, so the log shows
                // which mode was requested even if the change fails.
                String autoCommitString = toString(autoCommit);
                enterMethodCall(
                    logId, "setAutoCommit(boolean autoCommit)",
                    "autoCommit : "+ autoCommitString);
                // The wrapper does not remember the mode; getAutoCommit asks the wrapped
                // connection again.
                spyObj.setAutoCommit(
                         autoCommit);
                {
                            String retValString = (String)null;
                            exitMethodCall(
                              logId, "setAutoCommit(boolean autoCommit)", retValString);
                }
                        }
            catch(XQException e) {
                        exitMethodCall(logId, "setAutoCommit(boolean autoCommit)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "setAutoCommit(boolean autoCommit)", rte); throw rte;
                    }

        } else {
            spyObj.setAutoCommit(
                            autoCommit);
        }
    }




    /**
     * Spys on the XQConnection implementation.
     *
     * @see com.qualabex.xquery3.XQConnection#setStaticContext
     */
    @Override
    public void setStaticContext(
        XQStaticContext staticContext)
            throws
        XQException {
        if (isLoggable()) {
            try {
                // The context is formatted and then forwarded exactly as received, so a
                // SpyXQStaticContext from getStaticContext is what the wrapped connection is
                // given.
                String staticContextString = toString(staticContext);
                enterMethodCall(
                    logId, "setStaticContext(XQStaticContext staticContext)",
                    "staticContext : "+ staticContextString);
                // This wrapper does not keep the new context; later expressions depend on the
                // wrapped connection's own state.
                spyObj.setStaticContext(
                         staticContext);
                {
                            String retValString = (String)null;
                            exitMethodCall(
                              logId, "setStaticContext(XQStaticContext staticContext)", retValString);
                }
                        }
            catch(XQException e) {
                        exitMethodCall(logId, "setStaticContext(XQStaticContext staticContext)", e); throw e;
                    }
                    catch(RuntimeException rte) {
                        exitMethodCall(logId, "setStaticContext(XQStaticContext staticContext)", rte); throw rte;
                    }

        } else {
            spyObj.setStaticContext(
                            staticContext);
        }
    }


    //
    // Extensions
    //

    /**
     * Creates a new SpyXQConnection object that wraps the given
     * XQConnection.
     *
     * @param connection The XQConnection to log against.
     * @param spyAttributes A string containing the spy attributes.
     */
    public SpyXQConnection(XQConnection connection,
                         String spyAttributes)
        throws XQException {

        // The attribute string goes to Logger's constructor, the only call here that can raise the
        // declared XQException. The logId initializer runs after it returns, and the counter is
        // raised even if an earlier instance's construction failed.
        super(spyAttributes);
        // Assigned last, after the superclass constructor and the logId initializer have run.
        this.spyObj = connection;
    }

    /**
     * Unlocks the wrapped embedded connection with the given password.
     *
     * @param password The unlock password.
     */
    @Override
    public synchronized void unlock(String password) {
        
        ((ExtEmbeddedConnection)spyObj).unlock(password);
	}

    /**
     * Forwarded without an isLoggable() check or any log entry. The cast throws ClassCastException
     * if the wrapped connection does not implement ExtPooledConnection, and synchronized makes
     * calls on the same wrapper run one at a time.
     */
    @Override
    public synchronized void setConnectionPooled(boolean pooled) {
	
        ((ExtPooledConnection)spyObj).setConnectionPooled(pooled);
    }
    
    /**
     * Like setConnectionPooled, this casts and forwards without logging, so an unconditional close
     * leaves no entry in the log. Its XQException reaches the caller unchanged.
     */
    @Override
    public synchronized void closeUnconditionally() throws XQException {

        ((ExtPooledConnection)spyObj).closeUnconditionally();
    }

    
    
    /**
     * Returns the log id of this connection.
     *
     * @return Concise information about this connection in a String.
     */
    @Override
    public final String toString() {
        // Marked final, so the id cannot be changed by a subclass; the first instance created
        // returns XQConnection(0). The exit entries of methods that wrap their results format
        // those wrappers, not this connection.
        return logId;
    }

    

}
