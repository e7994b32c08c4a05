/*
 * Wraps a DDXQResultItem so that each call on it can be logged through the inherited Logger. Every
 * delegating method checks isLoggable() once on entry. When logging is on, it writes an entry
 * line, forwards to the delegate, then writes an exit line with either the rendered result or the
 * exception, which is rethrown unchanged. When logging is off, the call goes straight to the
 * delegate. Returned connections and item types are wrapped in their own spies, with this object
 * as their logger; stream readers and SAX handlers are wrapped only when STAX or SAX logging is
 * also on; nodes, URIs, strings and plain objects come back as the delegate gave them.
 */
package com.qualabex.xquery.spy.ddxq3;

import com.qualabex.xquery3.XQConnection;
import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQItemType;
import com.qualabex.xquery3.XQResultItem;
import com.qualabex.xquery3.xqj.DDXQResultItem;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * Logging spy that wraps an item of a result sequence and logs every call made on it. Besides what
 * SpyXQItem wraps, the connection it hands back is wrapped in SpyXQConnection.
 */
class SpyXQResultItem extends Logger implements XQResultItem {
    /**
     * Shared by every SpyXQResultItem, so each wrapper gets its own number in the log. The first
     * one built is numbered 0.
     */
    private static int instanceCount = 0;

    /**
     * Fixed at construction and returned by toString, so any log line that renders this object
     * shows this id.
     */
    private final String logId;

    /**
     * The wrapped result item. Every call on this spy is forwarded to it exactly once, whether or
     * not logging is on.
     */
    private XQResultItem spyObj;

    /**
     * The logger goes to the superclass and the delegate is stored as given; nothing is called on
     * the delegate here.
     */
    SpyXQResultItem(Logger logger, DDXQResultItem delegate) {
        // The given logger goes up to Logger. Wrappers this spy builds later receive this spy as
        // their logger in the same way, so every object reached through a result item reports into
        // the same logger line.
        super(logger);
        // Locking on the class turns the read and the increment of the shared counter into one
        // step, so two threads building wrappers at once cannot take the same number. The
        // post-increment hands out the old value: with the counter at 2, the id becomes
        // "XQResultItem(2)" and the counter moves to 3. Past Integer.MAX_VALUE the int wraps round
        // to negative numbers.
        synchronized (SpyXQResultItem.class) {
            logId = "XQResultItem(" + instanceCount++ + ")";
        }
        // The constructor accepts only a DDXQResultItem, so spies of this class always wrap that
        // implementation, although the field keeps only its XQResultItem view.
        spyObj = delegate;
    }

    /**
     * close is forwarded like any other call. The spy keeps no closed flag of its own, so isClosed
     * and every later call still reach the delegate and get its answer.
     */
    public void close() throws XQException {
        if (isLoggable()) {
            try {
                // The entry line is written before the delegate is touched, so a call that fails
                // still shows its entry line followed by an exception exit.
                enterMethodCall(logId, "close()");
                spyObj.close();
                // The cast selects the String overload of exitMethodCall. A bare null would also
                // match the XQException and RuntimeException overloads and would not compile. For
                // a void method, this null stands for "no return value".
                String retValString = (String)null;
                exitMethodCall(logId, "close()", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "close()", e);
                // The same exception object is rethrown, so callers see exactly what the delegate
                // threw. Only XQException and RuntimeException are caught, so an Error from the
                // delegate leaves the entry line without a matching exit line.
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "close()", rte);
                throw rte;
            }
        } else {
            // With logging off, the call passes straight through, with no entry or exit line and
            // no extra work.
            spyObj.close();
        }
    }

    /**
     * isClosed declares no checked exception, so only runtime failures get an exception exit.
     */
    public boolean isClosed() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isClosed()");
                boolean retVal = spyObj.isClosed();
                // The boolean overload of toString renders the result only for the exit line; the
                // raw boolean is what the caller gets.
                String retValString = toString(retVal);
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
     * A non-null connection is wrapped with this spy as its logger, so calls made on it are logged
     * as well; null passes through unwrapped.
     */
    public XQConnection getConnection() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getConnection()");
                XQConnection retVal = spyObj.getConnection();
                // Null is checked before wrapping, so the exit line reads the literal "null" and
                // the caller gets a plain null rather than a wrapper around nothing.
                if (retVal == null) {
                    String retValString = "null";
                    exitMethodCall(logId, "getConnection()", retValString);
                    return null;
                }
                // A new wrapper is built on every call, so two calls return two distinct
                // SpyXQConnection objects even when the delegate hands back the same connection
                // both times.
                retVal = new SpyXQConnection(this, retVal);
                // retVal now holds the wrapper, so the exit line renders the SpyXQConnection
                // rather than the delegate's connection.
                String retValString = toString(retVal);
                exitMethodCall(logId, "getConnection()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getConnection()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getConnection()", rte);
                throw rte;
            }
        } else {
            // Unlogged calls return the raw connection, so calls made on it stay unlogged even if
            // logging is turned on afterwards.
            return spyObj.getConnection();
        }
    }

    public boolean getBoolean() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getBoolean()");
                // Any conversion of the item to a boolean, and any failure to convert it, happens
                // in the delegate; a failure surfaces through the XQException exit below.
                boolean retVal = spyObj.getBoolean();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getBoolean()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getBoolean()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getBoolean()", rte);
                throw rte;
            }
        } else {
            return spyObj.getBoolean();
        }
    }

    public byte getByte() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getByte()");
                // The value lies in -128 to 127 and is returned unchanged; only its rendered form
                // goes into the exit line.
                byte retVal = spyObj.getByte();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getByte()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getByte()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getByte()", rte);
                throw rte;
            }
        } else {
            return spyObj.getByte();
        }
    }

    public double getDouble() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getDouble()");
                // The double is rendered by the double overload of toString and returned exactly
                // as the delegate produced it.
                double retVal = spyObj.getDouble();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getDouble()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getDouble()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getDouble()", rte);
                throw rte;
            }
        } else {
            return spyObj.getDouble();
        }
    }

    public float getFloat() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getFloat()");
                float retVal = spyObj.getFloat();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getFloat()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getFloat()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getFloat()", rte);
                throw rte;
            }
        } else {
            return spyObj.getFloat();
        }
    }

    public int getInt() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getInt()");
                // As with the other typed getters, an item that the delegate cannot read as an int
                // ends in the exception exit rather than the normal one.
                int retVal = spyObj.getInt();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getInt()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getInt()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getInt()", rte);
                throw rte;
            }
        } else {
            return spyObj.getInt();
        }
    }

    /**
     * A non-null type is wrapped with this spy as its logger, so calls on it are logged too; null
     * passes through unwrapped.
     */
    public XQItemType getItemType() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getItemType()");
                XQItemType retVal = spyObj.getItemType();
                if (retVal == null) {
                    String retValString = "null";
                    exitMethodCall(logId, "getItemType()", retValString);
                    return null;
                }
                // This spy itself, not the logger it was built with, is passed as the logger of
                // the type wrapper. Each call builds a fresh SpyXQItemType.
                retVal = new SpyXQItemType(this, retVal);
                String retValString = toString(retVal);
                exitMethodCall(logId, "getItemType()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getItemType()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getItemType()", rte);
                throw rte;
            }
        } else {
            // Unlogged, the raw item type is returned, so calls on it are not logged either.
            return spyObj.getItemType();
        }
    }

    public String getAtomicValue() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getAtomicValue()");
                // The string is returned exactly as the delegate gave it; the spy only renders it
                // for the exit line.
                String retVal = spyObj.getAtomicValue();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getAtomicValue()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getAtomicValue()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getAtomicValue()", rte);
                throw rte;
            }
        } else {
            return spyObj.getAtomicValue();
        }
    }

    public long getLong() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getLong()");
                long retVal = spyObj.getLong();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getLong()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getLong()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getLong()", rte);
                throw rte;
            }
        } else {
            return spyObj.getLong();
        }
    }

    public Node getNode() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getNode()");
                // Nodes are not wrapped, so calls made on the returned DOM node are not logged by
                // this spy.
                Node retVal = spyObj.getNode();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getNode()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getNode()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getNode()", rte);
                throw rte;
            }
        } else {
            return spyObj.getNode();
        }
    }

    public URI getNodeUri() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getNodeUri()");
                // The URI is passed back unwrapped; it is only rendered for the exit line.
                URI retVal = spyObj.getNodeUri();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getNodeUri()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getNodeUri()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getNodeUri()", rte);
                throw rte;
            }
        } else {
            return spyObj.getNodeUri();
        }
    }

    public Object getObject() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getObject()");
                // The returned object is passed back unwrapped, whatever its runtime type, and is
                // rendered by the Object overload of toString.
                Object retVal = spyObj.getObject();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getObject()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getObject()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getObject()", rte);
                throw rte;
            }
        } else {
            return spyObj.getObject();
        }
    }

    /**
     * The exit line names the delegate's reader. It is wrapped in a SpyXMLStreamReader only when
     * STAX logging is on as well.
     */
    public XMLStreamReader getItemAsStream() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getItemAsStream()");
                XMLStreamReader retVal = spyObj.getItemAsStream();
                // Rendering happens before the STAX check, so the exit line is written whether or
                // not the reader is wrapped afterwards.
                String retValString = toString(retVal);
                exitMethodCall(logId, "getItemAsStream()", retValString);
                // With STAX logging off, the raw reader is returned even though the call itself
                // was logged, so reads on it are not logged.
                if (!isLogSTAX())
                    return retVal;
                // The reader wrapper gets this spy as its logger and is built only after the exit
                // line has been written.
                return new SpyXMLStreamReader(this, retVal);
            } catch (XQException e) {
                exitMethodCall(logId, "getItemAsStream()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getItemAsStream()", rte);
                throw rte;
            }
        } else {
            return spyObj.getItemAsStream();
        }
    }

    public String getItemAsString(Properties props) throws XQException {
        if (isLoggable()) {
            try {
                // props is rendered before the delegate runs, so the entry line shows the
                // properties as they were passed in.
                String propsString = toString(props);
                enterMethodCall(logId, "getItemAsString(Properties props)", "props : " + propsString);
                String retVal = spyObj.getItemAsString(props);
                String retValString = toString(retVal);
                exitMethodCall(logId, "getItemAsString(Properties props)", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getItemAsString(Properties props)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getItemAsString(Properties props)", rte);
                throw rte;
            }
        } else {
            return spyObj.getItemAsString(props);
        }
    }

    public short getShort() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getShort()");
                // The value lies in -32768 to 32767 and is returned unchanged after being rendered
                // for the exit line.
                short retVal = spyObj.getShort();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getShort()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getShort()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getShort()", rte);
                throw rte;
            }
        } else {
            return spyObj.getShort();
        }
    }

    public boolean instanceOf(XQItemType type) throws XQException {
        if (isLoggable()) {
            try {
                String typeString = toString(type);
                enterMethodCall(logId, "instanceOf(XQItemType type)", "type : " + typeString);
                // The type is forwarded as given; when the caller passes a SpyXQItemType, the
                // delegate receives that wrapper, not the type inside it.
                boolean retVal = spyObj.instanceOf(type);
                String retValString = toString(retVal);
                exitMethodCall(logId, "instanceOf(XQItemType type)", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "instanceOf(XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "instanceOf(XQItemType type)", rte);
                throw rte;
            }
        } else {
            return spyObj.instanceOf(type);
        }
    }

    public void writeItem(OutputStream os, Properties props) throws XQException {
        if (isLoggable()) {
            try {
                String osString = toString(os);
                String propsString = toString(props);
                // With two arguments, the entry line takes a String array: one "name : value"
                // entry per argument, in parameter order.
                enterMethodCall(logId, "writeItem(OutputStream os, Properties props)", new String[] {"os : " + osString, "props : " + propsString});
                // The stream reaches the delegate unwrapped, so the bytes written to it are not
                // logged.
                spyObj.writeItem(os, props);
                String retValString = (String)null;
                exitMethodCall(logId, "writeItem(OutputStream os, Properties props)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "writeItem(OutputStream os, Properties props)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "writeItem(OutputStream os, Properties props)", rte);
                throw rte;
            }
        } else {
            spyObj.writeItem(os, props);
        }
    }

    public void writeItem(Writer ow, Properties props) throws XQException {
        if (isLoggable()) {
            try {
                String owString = toString(ow);
                String propsString = toString(props);
                enterMethodCall(logId, "writeItem(Writer ow, Properties props)", new String[] {"ow : " + owString, "props : " + propsString});
                // As with the stream form, the Writer reaches the delegate unwrapped and the
                // characters written are not logged.
                spyObj.writeItem(ow, props);
                String retValString = (String)null;
                exitMethodCall(logId, "writeItem(Writer ow, Properties props)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "writeItem(Writer ow, Properties props)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "writeItem(Writer ow, Properties props)", rte);
                throw rte;
            }
        } else {
            spyObj.writeItem(ow, props);
        }
    }

    /**
     * The entry line names the caller's handler. With SAX logging on, a non-null handler is
     * wrapped in a SpyContentHandler before it reaches the delegate.
     */
    public void writeItemToSAX(ContentHandler saxhdlr) throws XQException {
        if (isLoggable()) {
            try {
                String saxhdlrString = toString(saxhdlr);
                // The null test keeps a missing handler from being wrapped, so the delegate still
                // receives null in that case.
                if (isLogSAX() && saxhdlr != null)
                    saxhdlr = new SpyContentHandler(this, saxhdlr);
                enterMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)", "saxhdlr : " + saxhdlrString);
                // saxhdlr may now be the SpyContentHandler, in which case the delegate sends its
                // SAX events to that wrapper.
                spyObj.writeItemToSAX(saxhdlr);
                String retValString = (String)null;
                exitMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)", rte);
                throw rte;
            }
        } else {
            // Unlogged, the caller's handler reaches the delegate unwrapped even if SAX logging is
            // on, because isLogSAX is consulted only in the logged branch.
            spyObj.writeItemToSAX(saxhdlr);
        }
    }

    public void writeItemToResult(Result result) throws XQException {
        if (isLoggable()) {
            try {
                String resultString = toString(result);
                enterMethodCall(logId, "writeItemToResult(Result result)", "result : " + resultString);
                // The Result is forwarded as given; whatever it points to is written by the
                // delegate without logging.
                spyObj.writeItemToResult(result);
                String retValString = (String)null;
                exitMethodCall(logId, "writeItemToResult(Result result)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "writeItemToResult(Result result)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "writeItemToResult(Result result)", rte);
                throw rte;
            }
        } else {
            spyObj.writeItemToResult(result);
        }
    }

    /**
     * Final, and returns only the id, so rendering this spy in a log never calls into the
     * delegate.
     */
    public final String toString() {
        return logId;
    }
}
