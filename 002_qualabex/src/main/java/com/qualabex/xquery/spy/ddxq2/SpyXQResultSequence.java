/*
 * Wraps an XQResultSequence so that, while the inherited isLoggable() reports true, each interface
 * call is logged by enterMethodCall before it is forwarded to the wrapped sequence and by
 * exitMethodCall afterwards. The exit entry carries either the result or the thrown exception,
 * which is then rethrown unchanged. When logging is off, each method forwards straight to the
 * wrapped sequence and returns its result as is. With logging on, items, item types and the
 * connection come back inside further spy wrappers built with this object as their Logger.
 * XMLStreamReader results and SAX handlers are wrapped only when isLogSTAX() or isLogSAX() also
 * holds, and each instance draws a distinct number from a class-wide counter to form the id that
 * labels its log entries.
 */
package com.qualabex.xquery.spy.ddxq2;

import com.qualabex.xquery.XQCommonHandler;
import com.qualabex.xquery.XQConnection;
import com.qualabex.xquery.XQException;
import com.qualabex.xquery.XQItem;
import com.qualabex.xquery.XQItemType;
import com.qualabex.xquery.XQResultSequence;
import com.qualabex.xquery.XQWarning;
import com.qualabex.xquery.xqj.mediator.DDXQResultItem;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Calendar;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * Extends Logger to reach its switches (isLoggable, isLogSTAX, isLogSAX), its enter and exit hooks
 * and its toString conversions. The constructor hands the parent Logger to super, and spyObj holds
 * the sequence that every method forwards to.
 */
class SpyXQResultSequence extends Logger implements XQResultSequence {
    /**
     * Shared by all instances and changed only through nextInstanceCount, so sequences built on
     * different threads never draw the same number. After Integer.MAX_VALUE instances the int
     * wraps to negative values.
     */
    private static int instanceCount= 0;
    /**
     * Built once per instance as a field initializer, which Java runs after super(logger) returns,
     * so toString() yields null until then. The first instance is labelled XQResultSequence(0),
     * the second XQResultSequence(1), and so on.
     */
    private final String logId= "XQResultSequence("+ nextInstanceCount() + ")";
    /**
     * Synchronized on the class because instanceCount is static. The post-increment returns the
     * old value, so numbering starts at zero and the stored count is always one ahead of the last
     * label handed out.
     */
    private static synchronized int nextInstanceCount() {
        return instanceCount++;
    }
    /**
     * The sequence that every call forwards to; it is set only in the constructor. It is not
     * checked for null, so a null instance shows up as a NullPointerException on the first
     * forwarded call, which the logging branch records and rethrows like any other
     * RuntimeException.
     */
    private XQResultSequence spyObj;
    /**
     * Package-private, so spies are created only by code in this package; the logger argument goes
     * to the Logger superclass constructor before any field here is initialized.
     */
    SpyXQResultSequence(Logger logger, XQResultSequence instance) {
        super(logger);
        spyObj= instance;
    }
    /*===== XQResultSequence interface =====*/
    public boolean absolute(int itempos
    ) throws XQException {
        // This is the shape every method follows: arguments are turned into strings and logged,
        // the call is forwarded, and the result's string form is logged on exit. A failure is
        // logged as the exit value and the same exception object is rethrown, so callers see
        // exactly what the wrapped sequence threw. An Error is not caught, so it leaves no exit
        // entry.
        if(isLoggable()) {
            try {
                // The conversion runs inside the try, so a RuntimeException from toString is
                // logged as an exit with no matching entry, and the wrapped sequence is never
                // called.
                String itemposString= toString(itempos);
    			enterMethodCall(this.logId, "absolute(int itempos)", "itempos : " + itemposString);
                boolean retVal= spyObj.absolute(itempos
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "absolute(int itempos)", retValString);
                return retVal;
            } catch(XQException e) {
                exitMethodCall(this.logId, "absolute(int itempos)", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "absolute(int itempos)", rte);
                throw rte;
            }
        } else {
            // With logging off, no argument or result is converted to a string and nothing is
            // recorded; the call costs one extra method dispatch.
            return spyObj.absolute(itempos
            );
        }
    }
    public void afterLast(
    ) {
        // Only RuntimeException is caught here because afterLast declares no XQException, and Java
        // rejects a catch of a checked exception that the try block cannot throw.
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "afterLast()");
                spyObj.afterLast(
                );
                // Void methods have no result, so a null String is logged as the exit value.
                // Declaring it as a String binds the call to the same exitMethodCall overload used
                // for returned values, not to one of the exception overloads.
                String retValString= (String) null;
                exitMethodCall(this.logId, "afterLast()", retValString);
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "afterLast()", rte);
                throw rte;
            }
        } else {
            spyObj.afterLast(
            );
        }
    }
    public void beforeFirst(
    ) {
        // This is the same shape as afterLast: no checked exception is declared, and a null exit
        // value marks the call as void.
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "beforeFirst()");
                spyObj.beforeFirst(
                );
                String retValString= (String) null;
                exitMethodCall(this.logId, "beforeFirst()", retValString);
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "beforeFirst()", rte);
                throw rte;
            }
        } else {
            spyObj.beforeFirst(
            );
        }
    }
    public void clearWarnings(
    ) throws XQException {
        // Only the clearing is forwarded and logged; the warnings themselves are read through
        // getWarnings, which logs the returned XQWarning's string form.
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "clearWarnings()");
                spyObj.clearWarnings(
                );
                String retValString= (String) null;
                exitMethodCall(this.logId, "clearWarnings()", retValString);
            } catch(XQException e) {
                exitMethodCall(this.logId, "clearWarnings()", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "clearWarnings()", rte);
                throw rte;
            }
        } else {
            spyObj.clearWarnings(
            );
        }
    }
    public void close(
    ) throws XQException {
        // Closing is forwarded to the wrapped sequence, and an XQException from it is logged and
        // rethrown. This wrapper holds no resource or flag of its own to release.
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "close()");
                spyObj.close(
                );
                String retValString= (String) null;
                exitMethodCall(this.logId, "close()", retValString);
            } catch(XQException e) {
                exitMethodCall(this.logId, "close()", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "close()", rte);
                throw rte;
            }
        } else {
            spyObj.close(
            );
        }
    }
    public boolean first(
    ) {
        // Cursor moves such as first, last, next and previous each produce one enter/exit pair
        // when logging is on, with the boolean outcome as the exit value.
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "first()");
                boolean retVal= spyObj.first(
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "first()", retValString);
                return retVal;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "first()", rte);
                throw rte;
            }
        } else {
            return spyObj.first(
            );
        }
    }
    public XQItem getCachedItem(
    ) throws XQException {
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "getCachedItem()");
                // The returned item is wrapped in SpyXQItem with this object as its Logger, so
                // calls made on the item can be logged too. No null check precedes the wrapping,
                // so a null result still yields a wrapper object. The exit entry logs the
                // wrapper's string form, not the raw item's.
                XQItem retVal= new SpyXQItem(this, spyObj.getCachedItem(
                ));
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "getCachedItem()", retValString);
                return retVal;
            } catch(XQException e) {
                exitMethodCall(this.logId, "getCachedItem()", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "getCachedItem()", rte);
                throw rte;
            }
        } else {
            // With logging off the item comes back unwrapped, so calls on it are never logged,
            // even if logging is switched on later.
            return spyObj.getCachedItem(
            );
        }
    }
    public Calendar getCalendar(
    ) throws XQException {
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "getCalendar()");
                // Calendar, double, int, long and String results are returned as they are, with
                // only their string forms logged, because they are not XQJ objects with methods
                // worth recording.
                Calendar retVal= spyObj.getCalendar(
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "getCalendar()", retValString);
                return retVal;
            } catch(XQException e) {
                exitMethodCall(this.logId, "getCalendar()", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "getCalendar()", rte);
                throw rte;
            }
        } else {
            return spyObj.getCalendar(
            );
        }
    }
    public XQConnection getConnection(
    ) throws XQException {
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "getConnection()");
                // A new SpyXQConnection is built on each call, so two calls return two distinct
                // wrapper objects even when the wrapped sequence returns the same connection.
                XQConnection retVal= new SpyXQConnection(this, spyObj.getConnection(
                ));
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "getConnection()", retValString);
                return retVal;
            } catch(XQException e) {
                exitMethodCall(this.logId, "getConnection()", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "getConnection()", rte);
                throw rte;
            }
        } else {
            // The unlogged branch returns the wrapped sequence's own connection, so statements
            // created from it are not spied.
            return spyObj.getConnection(
            );
        }
    }
    public double getDouble(
    ) throws XQException {
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "getDouble()");
                double retVal= spyObj.getDouble(
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "getDouble()", retValString);
                return retVal;
            } catch(XQException e) {
                exitMethodCall(this.logId, "getDouble()", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "getDouble()", rte);
                throw rte;
            }
        } else {
            return spyObj.getDouble(
            );
        }
    }
    public int getInt(
    ) throws XQException {
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "getInt()");
                int retVal= spyObj.getInt(
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "getInt()", retValString);
                return retVal;
            } catch(XQException e) {
                exitMethodCall(this.logId, "getInt()", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "getInt()", rte);
                throw rte;
            }
        } else {
            return spyObj.getInt(
            );
        }
    }
    public XQItem getItem(
    ) throws XQException {
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "getItem()");
                // Unlike getCachedItem, the raw item is cast to DDXQResultItem before it is
                // wrapped in SpyXQResultItem. An item of any other class raises a
                // ClassCastException inside the try, which is logged as the exit and rethrown. The
                // unlogged branch does no cast, so any XQItem is returned there.
                XQItem retVal= new SpyXQResultItem(this,(DDXQResultItem) spyObj.getItem(
                ));
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "getItem()", retValString);
                return retVal;
            } catch(XQException e) {
                exitMethodCall(this.logId, "getItem()", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "getItem()", rte);
                throw rte;
            }
        } else {
            return spyObj.getItem(
            );
        }
    }
    public XQItemType getItemType(
    ) throws XQException {
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "getItemType()");
                // The item type is wrapped in SpyXQItemType with this object as its Logger, and a
                // fresh wrapper is made on each call.
                XQItemType retVal= new SpyXQItemType(this, spyObj.getItemType(
                ));
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "getItemType()", retValString);
                return retVal;
            } catch(XQException e) {
                exitMethodCall(this.logId, "getItemType()", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "getItemType()", rte);
                throw rte;
            }
        } else {
            return spyObj.getItemType(
            );
        }
    }
    public String getLexicalValue(
    ) throws XQException {
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "getLexicalValue()");
                // The lexical form is returned exactly as the wrapped sequence produced it; the
                // string is both the logged value and the returned one.
                String retVal= spyObj.getLexicalValue(
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "getLexicalValue()", retValString);
                return retVal;
            } catch(XQException e) {
                exitMethodCall(this.logId, "getLexicalValue()", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "getLexicalValue()", rte);
                throw rte;
            }
        } else {
            return spyObj.getLexicalValue(
            );
        }
    }
    public long getLong(
    ) throws XQException {
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "getLong()");
                long retVal= spyObj.getLong(
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "getLong()", retValString);
                return retVal;
            } catch(XQException e) {
                exitMethodCall(this.logId, "getLong()", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "getLong()", rte);
                throw rte;
            }
        } else {
            return spyObj.getLong(
            );
        }
    }
    public Node getNode(
    ) throws XQException {
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "getNode()");
                // The DOM node is returned as is, not wrapped, so operations on it are never
                // logged; only its string form is recorded on exit.
                Node retVal= spyObj.getNode(
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "getNode()", retValString);
                return retVal;
            } catch(XQException e) {
                exitMethodCall(this.logId, "getNode()", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "getNode()", rte);
                throw rte;
            }
        } else {
            return spyObj.getNode(
            );
        }
    }
    public URI getNodeUri(
    ) throws XQException {
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "getNodeUri()");
                URI retVal= spyObj.getNodeUri(
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "getNodeUri()", retValString);
                return retVal;
            } catch(XQException e) {
                exitMethodCall(this.logId, "getNodeUri()", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "getNodeUri()", rte);
                throw rte;
            }
        } else {
            return spyObj.getNodeUri(
            );
        }
    }
    public Object getObject(
    ) throws XQException {
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "getObject()");
                // Returned unwrapped even when logging is on, because the object's type is not
                // known here and no spy wrapper applies to it.
                Object retVal= spyObj.getObject(
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "getObject()", retValString);
                return retVal;
            } catch(XQException e) {
                exitMethodCall(this.logId, "getObject()", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "getObject()", rte);
                throw rte;
            }
        } else {
            return spyObj.getObject(
            );
        }
    }
    public Object getObject(XQCommonHandler hdlr
    ) throws XQException {
        if(isLoggable()) {
            try {
                // The handler is logged and forwarded as given; unlike the ContentHandler in
                // writeSAX, it is never wrapped.
                String hdlrString= toString(hdlr);
    			enterMethodCall(this.logId, "getObject(XQCommonHandler hdlr)", "hdlr : " + hdlrString);
                Object retVal= spyObj.getObject(hdlr
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "getObject(XQCommonHandler hdlr)", retValString);
                return retVal;
            } catch(XQException e) {
                exitMethodCall(this.logId, "getObject(XQCommonHandler hdlr)", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "getObject(XQCommonHandler hdlr)", rte);
                throw rte;
            }
        } else {
            return spyObj.getObject(hdlr
            );
        }
    }
    public XMLStreamReader getSequenceAsStream(
    ) throws XQException {
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "getSequenceAsStream()");
                XMLStreamReader retVal= spyObj.getSequenceAsStream(
                );
                // The string form is taken from the raw reader, and the exit is logged before any
                // wrapping. As a result, the log names the wrapped sequence's reader, not the
                // SpyXMLStreamReader that may be handed back.
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "getSequenceAsStream()", retValString);
                // With isLogSTAX() false the raw reader is returned, so its streaming events go
                // unrecorded even though the call itself was logged. The unlogged branch also
                // returns the raw reader.
                if(!isLogSTAX()) return retVal;
                return new SpyXMLStreamReader(this, retVal);
            } catch(XQException e) {
                exitMethodCall(this.logId, "getSequenceAsStream()", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "getSequenceAsStream()", rte);
                throw rte;
            }
        } else {
            return spyObj.getSequenceAsStream(
            );
        }
    }
    public String getSequenceAsString(
    ) throws XQException {
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "getSequenceAsString()");
                String retVal= spyObj.getSequenceAsString(
                );
                // The whole serialized sequence is passed to toString for the exit entry, so the
                // logged argument is as long as the result.
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "getSequenceAsString()", retValString);
                return retVal;
            } catch(XQException e) {
                exitMethodCall(this.logId, "getSequenceAsString()", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "getSequenceAsString()", rte);
                throw rte;
            }
        } else {
            return spyObj.getSequenceAsString(
            );
        }
    }
    public String getSequenceAsString(Properties props
    ) throws XQException {
        if(isLoggable()) {
            try {
                // The Properties are forwarded unchanged; only their string form, taken before the
                // call, reaches the log.
                String propsString= toString(props);
    			enterMethodCall(this.logId, "getSequenceAsString(Properties props)", "props : " + propsString);
                String retVal= spyObj.getSequenceAsString(props
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "getSequenceAsString(Properties props)", retValString);
                return retVal;
            } catch(XQException e) {
                exitMethodCall(this.logId, "getSequenceAsString(Properties props)", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "getSequenceAsString(Properties props)", rte);
                throw rte;
            }
        } else {
            return spyObj.getSequenceAsString(props
            );
        }
    }
    public String getString(
    ) throws XQException {
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "getString()");
                String retVal= spyObj.getString(
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "getString()", retValString);
                return retVal;
            } catch(XQException e) {
                exitMethodCall(this.logId, "getString()", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "getString()", rte);
                throw rte;
            }
        } else {
            return spyObj.getString(
            );
        }
    }
    public XQWarning getWarnings(
    ) throws XQException {
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "getWarnings()");
                // The XQWarning is returned unwrapped, and only its string form is logged.
                XQWarning retVal= spyObj.getWarnings(
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "getWarnings()", retValString);
                return retVal;
            } catch(XQException e) {
                exitMethodCall(this.logId, "getWarnings()", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "getWarnings()", rte);
                throw rte;
            }
        } else {
            return spyObj.getWarnings(
            );
        }
    }
    public XMLStreamReader getXMLStreamReader(
    ) throws XQException {
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "getXMLStreamReader()");
                XMLStreamReader retVal= spyObj.getXMLStreamReader(
                );
                // The order matches getSequenceAsString's sibling getSequenceAsStream: the exit is
                // logged from the raw reader first, and the reader is wrapped only when
                // isLogSTAX() holds.
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "getXMLStreamReader()", retValString);
                if(!isLogSTAX()) return retVal;
                return new SpyXMLStreamReader(this, retVal);
            } catch(XQException e) {
                exitMethodCall(this.logId, "getXMLStreamReader()", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "getXMLStreamReader()", rte);
                throw rte;
            }
        } else {
            return spyObj.getXMLStreamReader(
            );
        }
    }
    public boolean instanceOf(XQItemType type
    ) throws XQException {
        if(isLoggable()) {
            try {
                // The type is logged as the caller passed it, before any unwrapping.
                String typeString= toString(type);
    			enterMethodCall(this.logId, "instanceOf(XQItemType type)", "type : " + typeString);
                // This is the only method here that passes an argument through the inherited
                // unwrap before forwarding, and it does so in both branches. A type obtained from
                // getItemType while logging was on is therefore treated the same way whether or
                // not logging is on now.
                boolean retVal= spyObj.instanceOf((XQItemType)unwrap(type)
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "instanceOf(XQItemType type)", retValString);
                return retVal;
            } catch(XQException e) {
                exitMethodCall(this.logId, "instanceOf(XQItemType type)", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "instanceOf(XQItemType type)", rte);
                throw rte;
            }
        } else {
            return spyObj.instanceOf((XQItemType)unwrap(type)
            );
        }
    }
    public boolean isAfterLast(
    ) {
        // Position queries such as isAfterLast, isBeforeFirst, isFirst and isOnItem declare no
        // XQException, so only runtime failures are caught and logged.
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "isAfterLast()");
                boolean retVal= spyObj.isAfterLast(
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "isAfterLast()", retValString);
                return retVal;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "isAfterLast()", rte);
                throw rte;
            }
        } else {
            return spyObj.isAfterLast(
            );
        }
    }
    public boolean isBeforeFirst(
    ) {
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "isBeforeFirst()");
                boolean retVal= spyObj.isBeforeFirst(
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "isBeforeFirst()", retValString);
                return retVal;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "isBeforeFirst()", rte);
                throw rte;
            }
        } else {
            return spyObj.isBeforeFirst(
            );
        }
    }
    public boolean isClosed(
    ) {
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "isClosed()");
                // The wrapped sequence is asked each time, so the answer reflects a close made
                // either through this wrapper or directly on the wrapped object.
                boolean retVal= spyObj.isClosed(
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "isClosed()", retValString);
                return retVal;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "isClosed()", rte);
                throw rte;
            }
        } else {
            return spyObj.isClosed(
            );
        }
    }
    public boolean isFirst(
    ) {
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "isFirst()");
                boolean retVal= spyObj.isFirst(
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "isFirst()", retValString);
                return retVal;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "isFirst()", rte);
                throw rte;
            }
        } else {
            return spyObj.isFirst(
            );
        }
    }
    public boolean isLast(
    ) throws XQException {
        // Unlike the other position queries, isLast declares XQException, so it also catches, logs
        // and rethrows that type.
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "isLast()");
                boolean retVal= spyObj.isLast(
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "isLast()", retValString);
                return retVal;
            } catch(XQException e) {
                exitMethodCall(this.logId, "isLast()", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "isLast()", rte);
                throw rte;
            }
        } else {
            return spyObj.isLast(
            );
        }
    }
    public boolean isOnItem(
    ) {
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "isOnItem()");
                boolean retVal= spyObj.isOnItem(
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "isOnItem()", retValString);
                return retVal;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "isOnItem()", rte);
                throw rte;
            }
        } else {
            return spyObj.isOnItem(
            );
        }
    }
    public boolean isScrollable(
    ) throws XQException {
        // Scrollability belongs to the wrapped sequence. The wrapper adds no restriction, so
        // absolute, relative, previous and the other moves behave as the wrapped sequence allows.
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "isScrollable()");
                boolean retVal= spyObj.isScrollable(
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "isScrollable()", retValString);
                return retVal;
            } catch(XQException e) {
                exitMethodCall(this.logId, "isScrollable()", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "isScrollable()", rte);
                throw rte;
            }
        } else {
            return spyObj.isScrollable(
            );
        }
    }
    public boolean last(
    ) {
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "last()");
                boolean retVal= spyObj.last(
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "last()", retValString);
                return retVal;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "last()", rte);
                throw rte;
            }
        } else {
            return spyObj.last(
            );
        }
    }
    public boolean next(
    ) throws XQException {
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "next()");
                // In a typical loop of next() followed by a getter, each item yields two
                // enter/exit pairs, so log volume grows with the number of items read.
                boolean retVal= spyObj.next(
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "next()", retValString);
                return retVal;
            } catch(XQException e) {
                exitMethodCall(this.logId, "next()", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "next()", rte);
                throw rte;
            }
        } else {
            return spyObj.next(
            );
        }
    }
    public boolean previous(
    ) throws XQException {
        if(isLoggable()) {
            try {
    			enterMethodCall(this.logId, "previous()");
                boolean retVal= spyObj.previous(
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "previous()", retValString);
                return retVal;
            } catch(XQException e) {
                exitMethodCall(this.logId, "previous()", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "previous()", rte);
                throw rte;
            }
        } else {
            return spyObj.previous(
            );
        }
    }
    public boolean relative(int itempos
    ) throws XQException {
        if(isLoggable()) {
            try {
                // The offset is logged before the move, so an entry for a failed move still shows
                // the offset that was requested.
                String itemposString= toString(itempos);
    			enterMethodCall(this.logId, "relative(int itempos)", "itempos : " + itemposString);
                boolean retVal= spyObj.relative(itempos
                );
                String retValString= toString(retVal);
                exitMethodCall(this.logId, "relative(int itempos)", retValString);
                return retVal;
            } catch(XQException e) {
                exitMethodCall(this.logId, "relative(int itempos)", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "relative(int itempos)", rte);
                throw rte;
            }
        } else {
            return spyObj.relative(itempos
            );
        }
    }
    public void writeSAX(ContentHandler saxhdlr
    ) throws XQException {
        if(isLoggable()) {
            try {
                String saxhdlrString= toString(saxhdlr);
                // The handler's string form is captured before wrapping, so the entry log names
                // the caller's handler. With isLogSAX() true and a non-null handler, the wrapped
                // sequence writes into a SpyContentHandler built around it. A null handler is
                // passed on as null, and the unlogged branch never wraps.
                if(isLogSAX() && saxhdlr!=null) saxhdlr= new SpyContentHandler(this, saxhdlr);
    			enterMethodCall(this.logId, "writeSAX(ContentHandler saxhdlr)", "saxhdlr : " + saxhdlrString);
                spyObj.writeSAX(saxhdlr
                );
                String retValString= (String) null;
                exitMethodCall(this.logId, "writeSAX(ContentHandler saxhdlr)", retValString);
            } catch(XQException e) {
                exitMethodCall(this.logId, "writeSAX(ContentHandler saxhdlr)", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "writeSAX(ContentHandler saxhdlr)", rte);
                throw rte;
            }
        } else {
            spyObj.writeSAX(saxhdlr
            );
        }
    }
    public void writeSequence(OutputStream os, Properties props
    ) throws XQException {
        if(isLoggable()) {
            try {
                String osString= toString(os);
                String propsString= toString(props);
    			// Two arguments are passed to enterMethodCall as a String array holding one "name
    			// : value" entry each, instead of the single-string form used for one argument.
    			enterMethodCall(this.logId, "writeSequence(OutputStream os, Properties props)",new String[]{"os : " + osString,"props : " + propsString});
                // The stream and properties are forwarded unchanged. The bytes written are not
                // recorded; only the two objects' string forms are.
                spyObj.writeSequence(os,props
                );
                String retValString= (String) null;
                exitMethodCall(this.logId, "writeSequence(OutputStream os, Properties props)", retValString);
            } catch(XQException e) {
                exitMethodCall(this.logId, "writeSequence(OutputStream os, Properties props)", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "writeSequence(OutputStream os, Properties props)", rte);
                throw rte;
            }
        } else {
            spyObj.writeSequence(os,props
            );
        }
    }
    public void writeSequence(Writer ow
    ) throws XQException {
        if(isLoggable()) {
            try {
                String owString= toString(ow);
    			enterMethodCall(this.logId, "writeSequence(Writer ow)", "ow : " + owString);
                // Text goes straight to the caller's Writer, so the log records only that the call
                // happened and how it ended.
                spyObj.writeSequence(ow
                );
                String retValString= (String) null;
                exitMethodCall(this.logId, "writeSequence(Writer ow)", retValString);
            } catch(XQException e) {
                exitMethodCall(this.logId, "writeSequence(Writer ow)", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "writeSequence(Writer ow)", rte);
                throw rte;
            }
        } else {
            spyObj.writeSequence(ow
            );
        }
    }
    public void writeSequence(Writer ow, Properties props
    ) throws XQException {
        if(isLoggable()) {
            try {
                String owString= toString(ow);
                String propsString= toString(props);
    			// This is the same two-entry array form as the OutputStream variant, with the
    			// Writer in place of the stream.
    			enterMethodCall(this.logId, "writeSequence(Writer ow, Properties props)",new String[]{"ow : " + owString,"props : " + propsString});
                spyObj.writeSequence(ow,props
                );
                String retValString= (String) null;
                exitMethodCall(this.logId, "writeSequence(Writer ow, Properties props)", retValString);
            } catch(XQException e) {
                exitMethodCall(this.logId, "writeSequence(Writer ow, Properties props)", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "writeSequence(Writer ow, Properties props)", rte);
                throw rte;
            }
        } else {
            spyObj.writeSequence(ow,props
            );
        }
    }
    public void writeSequenceToSAX(ContentHandler saxhdlr
    ) throws XQException {
        if(isLoggable()) {
            try {
                String saxhdlrString= toString(saxhdlr);
                // The wrapping rule is the same as in writeSAX: a SpyContentHandler is inserted
                // only when isLogSAX() holds and the handler is not null, and the logged name is
                // the caller's handler.
                if(isLogSAX() && saxhdlr!=null) saxhdlr= new SpyContentHandler(this, saxhdlr);
    			enterMethodCall(this.logId, "writeSequenceToSAX(ContentHandler saxhdlr)", "saxhdlr : " + saxhdlrString);
                spyObj.writeSequenceToSAX(saxhdlr
                );
                String retValString= (String) null;
                exitMethodCall(this.logId, "writeSequenceToSAX(ContentHandler saxhdlr)", retValString);
            } catch(XQException e) {
                exitMethodCall(this.logId, "writeSequenceToSAX(ContentHandler saxhdlr)", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "writeSequenceToSAX(ContentHandler saxhdlr)", rte);
                throw rte;
            }
        } else {
            spyObj.writeSequenceToSAX(saxhdlr
            );
        }
    }
    public void writeSequenceToStream(XMLStreamWriter writer
    ) throws XQException {
        if(isLoggable()) {
            try {
                String writerString= toString(writer);
    			enterMethodCall(this.logId, "writeSequenceToStream(XMLStreamWriter writer)", "writer : " + writerString);
                // The XMLStreamWriter is passed through unwrapped. Unlike readers and SAX
                // handlers, writers are not spied even when isLogSTAX() is true.
                spyObj.writeSequenceToStream(writer
                );
                String retValString= (String) null;
                exitMethodCall(this.logId, "writeSequenceToStream(XMLStreamWriter writer)", retValString);
            } catch(XQException e) {
                exitMethodCall(this.logId, "writeSequenceToStream(XMLStreamWriter writer)", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "writeSequenceToStream(XMLStreamWriter writer)", rte);
                throw rte;
            }
        } else {
            spyObj.writeSequenceToStream(writer
            );
        }
    }
    public void writeXMLStream(XMLStreamWriter writer
    ) throws XQException {
        if(isLoggable()) {
            try {
                String writerString= toString(writer);
    			enterMethodCall(this.logId, "writeXMLStream(XMLStreamWriter writer)", "writer : " + writerString);
                // This is forwarded like writeSequenceToStream, with the writer unwrapped and only
                // its string form logged.
                spyObj.writeXMLStream(writer
                );
                String retValString= (String) null;
                exitMethodCall(this.logId, "writeXMLStream(XMLStreamWriter writer)", retValString);
            } catch(XQException e) {
                exitMethodCall(this.logId, "writeXMLStream(XMLStreamWriter writer)", e);
                throw e;
            } catch(RuntimeException rte) {
                exitMethodCall(this.logId, "writeXMLStream(XMLStreamWriter writer)", rte);
                throw rte;
            }
        } else {
            spyObj.writeXMLStream(writer
            );
        }
    }
    /*===== methods added =====*/
    Object getSpyObj() {
        // This gives package code the wrapped sequence, as an Object, which is the same instance
        // given to the constructor.
        return spyObj;
    }
    /**
     * Final, so subclasses cannot change the label. It returns only logId and never consults the
     * wrapped sequence's own toString.
     */
    public final String toString() {
        return logId;
    }
}
