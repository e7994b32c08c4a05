/*
 * Forwards every XQJ result-sequence call to a wrapped delegate and, when the inherited Logger's
 * isLoggable() is true, records an entry line with the argument strings and an exit line with
 * either the result string or the thrown exception, all tagged with a per-instance id. Each public
 * method has two branches: a logging branch that follows the sequence enter, delegate call, exit,
 * and a plain branch that only calls the delegate. In the logging branch some results are wrapped
 * before they are returned. Connections, item types and items are always wrapped there, except
 * that a null connection or item type is returned as null. XML stream readers are wrapped only
 * when isLogSTAX() is true, and SAX handlers only when isLogSAX() is true. Wrapped objects receive
 * this instance as their Logger, so calls made on them are logged as well.
 */
package com.qualabex.xquery.spy.xqj;

import com.qualabex.xquery.xqj.DDXQResultItem;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQResultSequence;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * Package-private decorator: it is built only by code in this package, which passes a parent
 * Logger and the real XQResultSequence to the constructor.
 */
class SpyXQResultSequence extends Logger implements XQResultSequence {

    /**
     * Shared by all instances and read and incremented only inside the synchronized
     * nextInstanceCount, so two threads creating sequences at once never draw the same number.
     */
    private static int instanceCount = 0;
    /**
     * Fixed once at construction, so every log line from one object carries the same tag. The
     * first instance created in the JVM gets "XQResultSequence(0)", the next
     * "XQResultSequence(1)", and so on.
     */
    private final String logId = "XQResultSequence(" + nextInstanceCount() + ")";
    /**
     * Static synchronized, so it locks the class object rather than an instance; that lock is what
     * keeps the read and the increment of instanceCount together.
     */
    private static synchronized int nextInstanceCount() {
        return instanceCount++;
    }
    /**
     * The wrapped sequence that does all real work. It is set only in the constructor, and every
     * method reads it on both the logging and the plain branch.
     */
    private XQResultSequence spyObj;

    /**
     * The logger argument goes to the Logger superclass, which is where isLoggable, isLogSTAX,
     * isLogSAX and the enter and exit calls used below come from.
     */
    SpyXQResultSequence(Logger logger, XQResultSequence delegate) {
        super(logger);
        spyObj = delegate;
    }

    /**
     * The pattern used by every method: the argument is turned into a string before the delegate
     * moves the cursor, so the entry line shows what the caller asked for. For example,
     * absolute(5) logs "itempos : " plus the string for 5, then the exit line logs the boolean the
     * delegate returned.
     */
    public boolean absolute(int itempos) throws XQException {
        if (isLoggable()) {
            try {
                String itemposString = toString(itempos);
                enterMethodCall(logId, "absolute(int itempos)", "itempos : " + itemposString);
                boolean retVal = spyObj.absolute(itempos);
                String retValString = toString(retVal);
                exitMethodCall(logId, "absolute(int itempos)", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "absolute(int itempos)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "absolute(int itempos)", rte);
                throw rte;
            }
        } else {
            // With logging off the call goes straight to the delegate: no strings are built and no
            // wrapper is created.
            return spyObj.absolute(itempos);
        }
    }

    /**
     * A void method, so the exit line carries no value; it only marks that the delegate call
     * returned normally.
     */
    public void afterLast() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "afterLast()");
                spyObj.afterLast();
                // The cast picks the String overload of exitMethodCall. A bare null would match
                // the XQException and RuntimeException overloads as well and would not compile.
                String retValString = (String) null;
                exitMethodCall(logId, "afterLast()", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "afterLast()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "afterLast()", rte);
                throw rte;
            }
        } else {
            spyObj.afterLast();
        }
    }

    public void beforeFirst() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "beforeFirst()");
                spyObj.beforeFirst();
                String retValString = (String) null;
                exitMethodCall(logId, "beforeFirst()", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "beforeFirst()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "beforeFirst()", rte);
                throw rte;
            }
        } else {
            spyObj.beforeFirst();
        }
    }

    /**
     * Logged like the other void calls. The logging branch and the plain branch both reach
     * spyObj.close(), and nothing in this class tracks whether the sequence is closed.
     */
    public void close() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "close()");
                spyObj.close();
                String retValString = (String) null;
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
     * The int from the delegate is kept in retVal before it is formatted, so the caller gets
     * exactly the delegate's count and the exit line shows the same number.
     */
    public int count() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "count()");
                int retVal = spyObj.count();
                String retValString = toString(retVal);
                exitMethodCall(logId, "count()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "count()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "count()", rte);
                throw rte;
            }
        } else {
            return spyObj.count();
        }
    }

    /**
     * Returns the delegate's boolean unchanged; only its string form goes into the log.
     */
    public boolean first() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "first()");
                boolean retVal = spyObj.first();
                String retValString = toString(retVal);
                exitMethodCall(logId, "first()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "first()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "first()", rte);
                throw rte;
            }
        } else {
            return spyObj.first();
        }
    }

    /**
     * The atomic value string is both logged and returned, so a long value appears in full in the
     * exit line.
     */
    public String getAtomicValue() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getAtomicValue()");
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

    /**
     * Same enter, call, exit shape as count(); toString is given the primitive boolean.
     */
    public boolean getBoolean() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getBoolean()");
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

    /**
     * The byte value is logged through toString(retVal); the returned value is the delegate's
     * primitive, not anything parsed back from the log string.
     */
    public byte getByte() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getByte()");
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

    /**
     * Unlike most getters, the logging branch returns a logging wrapper in place of the delegate's
     * connection, so statements prepared from it are traced under the same logger chain.
     */
    public XQConnection getConnection() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getConnection()");
                XQConnection retVal = spyObj.getConnection();
                // Checked before wrapping so that a null connection is returned as null with
                // "null" logged, and no wrapper is built around null.
                if (retVal == null) {
                    String retValString = "null";
                    exitMethodCall(logId, "getConnection()", retValString);
                    return null;
                }
                // Passes this as the wrapper's Logger, so the connection's log lines come from a
                // child of this sequence's logger. The exit line then formats the wrapper, not the
                // raw connection.
                retVal = new SpyXQConnection(this, retVal);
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
            // The plain branch hands back the raw connection, so whether a caller gets a logging
            // wrapper depends on isLoggable() at the moment getConnection() is called.
            return spyObj.getConnection();
        }
    }

    /**
     * The double is formatted for the log after the call; special values such as NaN are returned
     * unchanged.
     */
    public double getDouble() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getDouble()");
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

    /**
     * The float result follows the same path as getDouble: keep the primitive, format it for the
     * exit line, return it.
     */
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

    /**
     * No conversion happens here; the delegate decides what getInt() does with non-integer items
     * and any XQException it throws is logged and rethrown.
     */
    public int getInt() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getInt()");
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
     * In the logging branch every item returned is a SpyXQResultItem, so the caller's later calls
     * on that item are logged too.
     */
    public XQItem getItem() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getItem()");
                // The cast requires the delegate's item to be a DDXQResultItem; any other type
                // raises ClassCastException, which the RuntimeException clause logs as the exit
                // and rethrows.
                XQItem retVal = new SpyXQResultItem(this, (DDXQResultItem) spyObj.getItem());
                String retValString = toString(retVal);
                exitMethodCall(logId, "getItem()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getItem()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getItem()", rte);
                throw rte;
            }
        } else {
            // Without logging the delegate's item goes back unwrapped and uncast.
            return spyObj.getItem();
        }
    }

    /**
     * The reader is logged first and is wrapped only when STAX logging is on as well, so general
     * call logging and event-level stream logging can be switched separately.
     */
    public XMLStreamReader getItemAsStream() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getItemAsStream()");
                XMLStreamReader retVal = spyObj.getItemAsStream();
                String retValString = toString(retVal);
                // The exit line is written before any wrapping, so it describes the delegate's
                // reader rather than the SpyXMLStreamReader.
                exitMethodCall(logId, "getItemAsStream()", retValString);
                // With STAX logging off the caller receives the raw reader, and reading events
                // from it produces no log lines even though this call itself was logged.
                if (!isLogSTAX()) {
                    return retVal;
                }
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

    /**
     * The properties are formatted before the call, so the entry line shows the options as they
     * stood when they were handed to the delegate.
     */
    public String getItemAsString(Properties props) throws XQException {
        if (isLoggable()) {
            try {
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

    /**
     * Item types get the same treatment as connections: wrapped in the logging branch, returned
     * raw otherwise.
     */
    public XQItemType getItemType() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getItemType()");
                XQItemType retVal = spyObj.getItemType();
                // A null type is returned as null with "null" logged; only non-null results get a
                // SpyXQItemType.
                if (retVal == null) {
                    String retValString = "null";
                    exitMethodCall(logId, "getItemType()", retValString);
                    return null;
                }
                // This sequence becomes the wrapper's logger, so calls on the item type are logged
                // under this sequence's logger chain.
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
            return spyObj.getItemType();
        }
    }

    /**
     * The long value travels unchanged from delegate to caller; only its string form goes to the
     * log.
     */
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

    /**
     * The DOM node is logged and returned as is, with no wrapper, so later navigation of the node
     * produces no log lines.
     */
    public Node getNode() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getNode()");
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

    /**
     * The URI from the delegate is returned unchanged; a null URI is handed to toString like any
     * other value.
     */
    public URI getNodeUri() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getNodeUri()");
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

    /**
     * The object's string form depends on Logger.toString(Object); the object itself is returned
     * untouched.
     */
    public Object getObject() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getObject()");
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
     * Position queries move nothing, yet they still produce an entry and exit pair each time the
     * logging branch runs.
     */
    public int getPosition() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getPosition()");
                int retVal = spyObj.getPosition();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getPosition()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getPosition()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getPosition()", rte);
                throw rte;
            }
        } else {
            return spyObj.getPosition();
        }
    }

    /**
     * Mirrors getItemAsStream: exit logged on the raw reader, then wrapped only when isLogSTAX()
     * is true.
     */
    public XMLStreamReader getSequenceAsStream() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getSequenceAsStream()");
                XMLStreamReader retVal = spyObj.getSequenceAsStream();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getSequenceAsStream()", retValString);
                if (!isLogSTAX()) {
                    return retVal;
                }
                return new SpyXMLStreamReader(this, retVal);
            } catch (XQException e) {
                exitMethodCall(logId, "getSequenceAsStream()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getSequenceAsStream()", rte);
                throw rte;
            }
        } else {
            return spyObj.getSequenceAsStream();
        }
    }

    /**
     * Same flow as getItemAsString, but the delegate serializes the whole sequence rather than the
     * current item.
     */
    public String getSequenceAsString(Properties props) throws XQException {
        if (isLoggable()) {
            try {
                String propsString = toString(props);
                enterMethodCall(logId, "getSequenceAsString(Properties props)", "props : " + propsString);
                String retVal = spyObj.getSequenceAsString(props);
                String retValString = toString(retVal);
                exitMethodCall(logId, "getSequenceAsString(Properties props)", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getSequenceAsString(Properties props)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getSequenceAsString(Properties props)", rte);
                throw rte;
            }
        } else {
            return spyObj.getSequenceAsString(props);
        }
    }

    /**
     * Like the other numeric getters, the short is kept as a primitive and only formatted for the
     * log.
     */
    public short getShort() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getShort()");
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

    /**
     * The type argument goes to the delegate exactly as received. If the caller passes a
     * SpyXQItemType obtained from getItemType(), that wrapper is what the delegate sees.
     */
    public boolean instanceOf(XQItemType type) throws XQException {
        if (isLoggable()) {
            try {
                String typeString = toString(type);
                enterMethodCall(logId, "instanceOf(XQItemType type)", "type : " + typeString);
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

    /**
     * The cursor state queries that follow all use the same pattern; each call is forwarded once
     * and its boolean result is logged.
     */
    public boolean isAfterLast() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isAfterLast()");
                boolean retVal = spyObj.isAfterLast();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isAfterLast()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "isAfterLast()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "isAfterLast()", rte);
                throw rte;
            }
        } else {
            return spyObj.isAfterLast();
        }
    }

    /**
     * Returns the delegate's answer; this class keeps no cursor state of its own to check against.
     */
    public boolean isBeforeFirst() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isBeforeFirst()");
                boolean retVal = spyObj.isBeforeFirst();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isBeforeFirst()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "isBeforeFirst()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "isBeforeFirst()", rte);
                throw rte;
            }
        } else {
            return spyObj.isBeforeFirst();
        }
    }

    /**
     * Declared without throws XQException, so the logging branch can only catch and log a
     * RuntimeException.
     */
    public boolean isClosed() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isClosed()");
                boolean retVal = spyObj.isClosed();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isClosed()", retValString);
                // The only exit path for a failure here: the runtime exception is logged and
                // rethrown as the same object.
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
     * Forwarded and logged; the result reflects the delegate's cursor, which every navigation
     * method in this class moves.
     */
    public boolean isFirst() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isFirst()");
                boolean retVal = spyObj.isFirst();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isFirst()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "isFirst()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "isFirst()", rte);
                throw rte;
            }
        } else {
            return spyObj.isFirst();
        }
    }

    /**
     * Same shape as isFirst(); the boolean comes straight from the delegate.
     */
    public boolean isLast() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isLast()");
                boolean retVal = spyObj.isLast();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isLast()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "isLast()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "isLast()", rte);
                throw rte;
            }
        } else {
            return spyObj.isLast();
        }
    }

    /**
     * Forwarded once per call; a loop that checks isOnItem() before each getter doubles the number
     * of entry and exit pairs.
     */
    public boolean isOnItem() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isOnItem()");
                boolean retVal = spyObj.isOnItem();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isOnItem()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "isOnItem()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "isOnItem()", rte);
                throw rte;
            }
        } else {
            return spyObj.isOnItem();
        }
    }

    /**
     * Whether scrolling calls such as absolute or previous will succeed is decided by the
     * delegate; this method only reports and logs its answer.
     */
    public boolean isScrollable() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isScrollable()");
                boolean retVal = spyObj.isScrollable();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isScrollable()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "isScrollable()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "isScrollable()", rte);
                throw rte;
            }
        } else {
            return spyObj.isScrollable();
        }
    }

    /**
     * Moves the delegate's cursor; the boolean result is logged and returned.
     */
    public boolean last() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "last()");
                boolean retVal = spyObj.last();
                String retValString = toString(retVal);
                exitMethodCall(logId, "last()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "last()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "last()", rte);
                throw rte;
            }
        } else {
            return spyObj.last();
        }
    }

    /**
     * Each call is one entry and exit pair. A delegate holding three items that returns true,
     * true, true, then false gives a typical while(next()) loop four logged pairs, the last with
     * false.
     */
    public boolean next() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "next()");
                boolean retVal = spyObj.next();
                String retValString = toString(retVal);
                exitMethodCall(logId, "next()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "next()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "next()", rte);
                throw rte;
            }
        } else {
            return spyObj.next();
        }
    }

    /**
     * Backward move, forwarded like next(); any exception the delegate raises for it is logged and
     * rethrown.
     */
    public boolean previous() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "previous()");
                boolean retVal = spyObj.previous();
                String retValString = toString(retVal);
                exitMethodCall(logId, "previous()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "previous()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "previous()", rte);
                throw rte;
            }
        } else {
            return spyObj.previous();
        }
    }

    /**
     * The offset is logged before the move. For example, relative(-2) records "itempos : -2" on
     * entry and the delegate's boolean on exit.
     */
    public boolean relative(int itempos) throws XQException {
        if (isLoggable()) {
            try {
                String itemposString = toString(itempos);
                enterMethodCall(logId, "relative(int itempos)", "itempos : " + itemposString);
                boolean retVal = spyObj.relative(itempos);
                String retValString = toString(retVal);
                exitMethodCall(logId, "relative(int itempos)", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "relative(int itempos)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "relative(int itempos)", rte);
                throw rte;
            }
        } else {
            return spyObj.relative(itempos);
        }
    }

    /**
     * Two arguments, so the entry details are passed as a String[] with one "name : value" string
     * per argument, in parameter order.
     */
    public void writeItem(OutputStream os, Properties props) throws XQException {
        if (isLoggable()) {
            try {
                String osString = toString(os);
                String propsString = toString(props);
                enterMethodCall(logId, "writeItem(OutputStream os, Properties props)", new String[]{"os : " + osString, "props : " + propsString});
                spyObj.writeItem(os, props);
                String retValString = (String) null;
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

    /**
     * The Writer overload logs its arguments the same way; the writer itself is passed through
     * unwrapped.
     */
    public void writeItem(Writer ow, Properties props) throws XQException {
        if (isLoggable()) {
            try {
                String owString = toString(ow);
                String propsString = toString(props);
                enterMethodCall(logId, "writeItem(Writer ow, Properties props)", new String[]{"ow : " + owString, "props : " + propsString});
                spyObj.writeItem(ow, props);
                String retValString = (String) null;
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
     * The Result is formatted for the entry line and passed on unwrapped, so output written to it
     * is not traced.
     */
    public void writeItemToResult(Result result) throws XQException {
        if (isLoggable()) {
            try {
                String resultString = toString(result);
                enterMethodCall(logId, "writeItemToResult(Result result)", "result : " + resultString);
                spyObj.writeItemToResult(result);
                String retValString = (String) null;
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
     * The only method, along with writeSequenceToSAX, that may replace its argument before
     * delegating; SAX events written by the delegate are then logged by the handler wrapper.
     */
    public void writeItemToSAX(ContentHandler saxhdlr) throws XQException {
        if (isLoggable()) {
            try {
                // Formatted before the possible wrap below, so the entry line names the caller's
                // handler rather than the SpyContentHandler.
                String saxhdlrString = toString(saxhdlr);
                // Wraps only when SAX logging is on and a handler exists; a null handler is passed
                // to the delegate unchanged.
                if (isLogSAX() && saxhdlr != null) {
                    saxhdlr = new SpyContentHandler(this, saxhdlr);
                }
                enterMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)", "saxhdlr : " + saxhdlrString);
                // The delegate receives the wrapped handler whenever the wrap above happened, so
                // each event callback goes through the wrapper before reaching the caller's
                // handler.
                spyObj.writeItemToSAX(saxhdlr);
                String retValString = (String) null;
                exitMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)", rte);
                throw rte;
            }
        } else {
            // The plain branch never wraps, so no SAX events are logged here whatever isLogSAX()
            // would return.
            spyObj.writeItemToSAX(saxhdlr);
        }
    }

    /**
     * Serializes the whole sequence; argument logging matches writeItem(OutputStream, Properties).
     */
    public void writeSequence(OutputStream os, Properties props) throws XQException {
        if (isLoggable()) {
            try {
                String osString = toString(os);
                String propsString = toString(props);
                enterMethodCall(logId, "writeSequence(OutputStream os, Properties props)", new String[]{"os : " + osString, "props : " + propsString});
                spyObj.writeSequence(os, props);
                String retValString = (String) null;
                exitMethodCall(logId, "writeSequence(OutputStream os, Properties props)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "writeSequence(OutputStream os, Properties props)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "writeSequence(OutputStream os, Properties props)", rte);
                throw rte;
            }
        } else {
            spyObj.writeSequence(os, props);
        }
    }

    /**
     * Writer variant of writeSequence; both the writer and the properties are formatted before the
     * delegate runs.
     */
    public void writeSequence(Writer ow, Properties props) throws XQException {
        if (isLoggable()) {
            try {
                String owString = toString(ow);
                String propsString = toString(props);
                enterMethodCall(logId, "writeSequence(Writer ow, Properties props)", new String[]{"ow : " + owString, "props : " + propsString});
                spyObj.writeSequence(ow, props);
                String retValString = (String) null;
                exitMethodCall(logId, "writeSequence(Writer ow, Properties props)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "writeSequence(Writer ow, Properties props)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "writeSequence(Writer ow, Properties props)", rte);
                throw rte;
            }
        } else {
            spyObj.writeSequence(ow, props);
        }
    }

    /**
     * The Result passes through unwrapped, just as in writeItemToResult.
     */
    public void writeSequenceToResult(Result result) throws XQException {
        if (isLoggable()) {
            try {
                String resultString = toString(result);
                enterMethodCall(logId, "writeSequenceToResult(Result result)", "result : " + resultString);
                spyObj.writeSequenceToResult(result);
                String retValString = (String) null;
                exitMethodCall(logId, "writeSequenceToResult(Result result)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "writeSequenceToResult(Result result)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "writeSequenceToResult(Result result)", rte);
                throw rte;
            }
        } else {
            spyObj.writeSequenceToResult(result);
        }
    }

    /**
     * Same handler wrapping rules as writeItemToSAX, applied to the whole sequence.
     */
    public void writeSequenceToSAX(ContentHandler saxhdlr) throws XQException {
        if (isLoggable()) {
            try {
                String saxhdlrString = toString(saxhdlr);
                // Checked in the logging branch only, after the handler string was taken, so the
                // log names the original handler and null is never wrapped.
                if (isLogSAX() && saxhdlr != null) {
                    saxhdlr = new SpyContentHandler(this, saxhdlr);
                }
                enterMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", "saxhdlr : " + saxhdlrString);
                spyObj.writeSequenceToSAX(saxhdlr);
                String retValString = (String) null;
                exitMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", rte);
                throw rte;
            }
        } else {
            // Passes the caller's handler straight through, without the SAX wrapper.
            spyObj.writeSequenceToSAX(saxhdlr);
        }
    }
}
