/*
 * Wraps an XQSequence delegate and, while isLoggable() returns true, records an entry line and an
 * exit line for each call made through it. Each interface method has the same shape. It formats
 * the arguments with the inherited toString helpers and calls enterMethodCall. It then forwards to
 * spyObj and reports the formatted result, or the caught exception, through exitMethodCall before
 * returning or rethrowing. Items and item types returned while logging are wrapped in spies that
 * take this object as their logger. Stream readers and SAX handlers are wrapped only when
 * isLogSTAX() or isLogSAX() allows it. When logging is off, every call goes straight to the
 * delegate with no formatting and no wrapping.
 */
package com.qualabex.xquery.spy.xqj;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQSequence;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * Logging spy that wraps an XQSequence and logs every call made on it.
 */
class SpyXQSequence extends Logger implements XQSequence {
    /**
     * Class-wide counter that numbers the instances. It is read and incremented only inside the
     * constructor's lock on SpyXQSequence.class, so two sequences built at the same time still get
     * different numbers. Because of the post-increment, the first instance is labelled
     * XQSequence(0) and the next XQSequence(1). Past Integer.MAX_VALUE the int wraps, and later
     * labels carry negative numbers.
     */
    private static int instanceCount = 0;

    /**
     * Label that opens every entry and exit line this wrapper writes, and the value its toString()
     * returns. It is fixed at construction, so all calls on one sequence share the same label in
     * the log.
     */
    private final String logId;

    /**
     * Underlying sequence that receives every call. It is assigned only in the constructor. Both
     * the logging and the non-logging branch of each method forward to it, so cursor state lives
     * only in the delegate and never in this wrapper.
     */
    private XQSequence spyObj;

    /**
     * Passes the parent logger to the Logger base, which supplies isLoggable, the enter and exit
     * methods and the toString helpers used throughout. It then claims the next instance number
     * and keeps the delegate.
     */
    SpyXQSequence(Logger logger, XQSequence delegate) {
        super(logger);
        // The lock makes the read and the increment of instanceCount one step, so concurrent
        // constructions cannot both read the same value and produce duplicate labels.
        synchronized (SpyXQSequence.class) {
            logId = "XQSequence(" + instanceCount++ + ")";
        }
        // The delegate is stored without a null check. With a null delegate, every forwarded call
        // throws NullPointerException. In the logging branch that exception is caught as a
        // RuntimeException, logged and rethrown.
        spyObj = delegate;
    }

    /**
     * Pattern for all logged calls: the argument is converted to text before the call so the entry
     * line shows it. For example, absolute(3) logs "itempos : " followed by toString(3). The
     * delegate's boolean result is then converted the same way for the exit line.
     */
    public boolean absolute(int itempos) throws XQException {
        // isLoggable() is consulted once per call. The branch taken decides both whether an entry
        // line is written and whether the matching exit line follows, so each logged entry gets an
        // exit unless a java.lang.Error escapes, since only XQException and RuntimeException are
        // caught.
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
            // Non-logging path: no argument or result formatting happens, so turning logging off
            // removes the toString cost from every call.
            return spyObj.absolute(itempos);
        }
    }

    public void afterLast() throws XQException {
        if (isLoggable()) {
        try {
            enterMethodCall(logId, "afterLast()");
            spyObj.afterLast();
            // Void methods report a null result. Holding it in a String-typed local makes the call
            // select the result overload of exitMethodCall rather than the overload used for
            // exceptions.
            String retValString = (String)null;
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
            String retValString = (String)null;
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
     * Closing is forwarded and logged like any other call. The wrapper keeps no closed flag of its
     * own, so later calls still reach the delegate, which decides how to respond.
     */
    public void close() throws XQException {
        if (isLoggable()) {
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
     * The int count from the delegate is returned unchanged. Only its text form goes into the exit
     * line.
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
     * The atomic value string is returned as received. A null from the delegate is passed to
     * toString(String) for logging and then returned as null.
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
     * The primitive getters from here on differ only in type. Each uses the matching toString
     * overload for the exit line and returns the primitive value untouched.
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
     * Unlike the primitive getters, the returned item is replaced by a spy while logging, so later
     * calls on that item are logged through this sequence's logger chain.
     */
    public XQItem getItem() throws XQException {
        if (isLoggable()) {
        try {
            enterMethodCall(logId, "getItem()");
            XQItem retVal = spyObj.getItem();
            // Null is checked before wrapping, so a null item reaches the caller as null and is
            // logged as the literal text "null" instead of being wrapped.
            if (retVal==null) {
                String retValString = "null";
                exitMethodCall(logId, "getItem()", retValString);
                return null;
            }
            // The wrapper receives this sequence as its logger, and the exit line is built from
            // the wrapper rather than the raw item.
            retVal = new SpyXQItem(this, retVal);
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
            // Items fetched while logging is off come back unwrapped. Turning logging on later
            // does not make calls on those items appear in the log.
            return spyObj.getItem();
        }
    }

    public XMLStreamReader getItemAsStream() throws XQException {
        if (isLoggable()) {
        try {
            enterMethodCall(logId, "getItemAsStream()");
            // The exit line below is built from the raw reader, before any wrapping.
            XMLStreamReader retVal = spyObj.getItemAsStream();
            String retValString = toString(retVal);
            exitMethodCall(logId, "getItemAsStream()", retValString);
            // The exit line has already been written at this point. When isLogSTAX() is false the
            // raw reader is returned, so only the fact of the call is logged. Otherwise a
            // SpyXMLStreamReader with this object as its logger is returned, so streaming events
            // are logged too.
            if (!isLogSTAX())
                return retVal;
            return new SpyXMLStreamReader(this, retVal);
        } catch (XQException e) {
            exitMethodCall(logId, "getItemAsStream()", e);
            throw e;
        } catch (RuntimeException rte) {
            exitMethodCall(logId, "getItemAsStream()", rte);
            throw rte;
        }
        } else {
            // With logging off, the reader is never wrapped, whatever isLogSTAX() would return.
            return spyObj.getItemAsStream();
        }
    }

    public String getItemAsString(Properties props) throws XQException {
        if (isLoggable()) {
        try {
            // The properties are formatted for the entry line only. The same Properties object is
            // then passed to the delegate unchanged.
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
     * Follows the same null-check-then-wrap sequence as getItem, using SpyXQItemType, so a null
     * type is returned and logged as "null".
     */
    public XQItemType getItemType() throws XQException {
        if (isLoggable()) {
        try {
            enterMethodCall(logId, "getItemType()");
            XQItemType retVal = spyObj.getItemType();
            if (retVal==null) {
                String retValString = "null";
                exitMethodCall(logId, "getItemType()", retValString);
                return null;
            }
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
            // Item types obtained with logging off stay unwrapped.
            return spyObj.getItemType();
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

    /**
     * The DOM node is returned as received and is not wrapped, so work on the node itself never
     * appears in this log. Only its text form is recorded here.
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
     * The object is returned unwrapped. Its text form in the exit line comes from
     * toString(Object).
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
     * The position is read from the delegate each time, because the wrapper keeps no copy of the
     * cursor.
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
     * Same rules as getItemAsStream. The exit line describes the raw reader, and a
     * SpyXMLStreamReader wrapper is returned only when isLogSTAX() is true.
     */
    public XMLStreamReader getSequenceAsStream() throws XQException {
        if (isLoggable()) {
        try {
            enterMethodCall(logId, "getSequenceAsStream()");
            XMLStreamReader retVal = spyObj.getSequenceAsStream();
            String retValString = toString(retVal);
            exitMethodCall(logId, "getSequenceAsStream()", retValString);
            if (!isLogSTAX())
                return retVal;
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
     * The properties are logged on entry and passed through unchanged. The whole serialized
     * sequence then appears as the logged result, so large sequences produce long exit lines.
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
     * The type argument goes to the delegate exactly as given. If the caller passes a
     * SpyXQItemType obtained from getItemType, the delegate receives that wrapper, not the type it
     * wraps.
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
     * The XQSequence interface declares no XQException here, so only RuntimeException is caught
     * and logged before being rethrown.
     */
    public boolean isClosed() {
        if (isLoggable()) {
        try {
            enterMethodCall(logId, "isClosed()");
            boolean retVal = spyObj.isClosed();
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
     * Each advance writes its own entry and exit pair. A while(next()) loop over three items logs
     * four next() calls, the last reporting false.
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
     * The offset is logged on entry, so negative moves appear with their sign. For example,
     * relative(-2) logs "itempos : " followed by toString(-2).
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
     * With two arguments, enterMethodCall receives an array with one labelled string per argument
     * instead of a single string. The stream and properties are then passed to the delegate
     * unchanged.
     */
    public void writeItem(OutputStream os, Properties props) throws XQException {
        if (isLoggable()) {
        try {
            String osString = toString(os);
            String propsString = toString(props);
            enterMethodCall(logId, "writeItem(OutputStream os, Properties props)", new String[] {"os : " + osString, "props : " + propsString});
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

    /**
     * Same as the OutputStream overload, except that the character writer is the logged and
     * forwarded target.
     */
    public void writeItem(Writer ow, Properties props) throws XQException {
        if (isLoggable()) {
        try {
            String owString = toString(ow);
            String propsString = toString(props);
            enterMethodCall(logId, "writeItem(Writer ow, Properties props)", new String[] {"ow : " + owString, "props : " + propsString});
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
     * The Result is formatted for the entry line and forwarded as given. It is not wrapped, so
     * output written to it is not logged.
     */
    public void writeItemToResult(Result result) throws XQException {
        if (isLoggable()) {
        try {
            String resultString = toString(result);
            enterMethodCall(logId, "writeItemToResult(Result result)", "result : " + resultString);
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

    public void writeItemToSAX(ContentHandler saxhdlr) throws XQException {
        if (isLoggable()) {
        try {
            // The handler's text is taken before any wrapping, so the entry line names the
            // caller's handler rather than the spy.
            String saxhdlrString = toString(saxhdlr);
            // The handler is wrapped only when isLogSAX() is true and a handler was supplied. A
            // null handler reaches the delegate as null, and the delegate's reaction is logged if
            // it throws.
            if (isLogSAX() && saxhdlr != null)
                saxhdlr = new SpyContentHandler(this, saxhdlr);
            enterMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)", "saxhdlr : " + saxhdlrString);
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
            // The non-logging branch never wraps the handler, even if SAX logging is configured.
            spyObj.writeItemToSAX(saxhdlr);
        }
    }

    /**
     * Serializes the whole sequence rather than the current item. The two arguments are logged as
     * an array exactly as in writeItem.
     */
    public void writeSequence(OutputStream os, Properties props) throws XQException {
        if (isLoggable()) {
        try {
            String osString = toString(os);
            String propsString = toString(props);
            enterMethodCall(logId, "writeSequence(OutputStream os, Properties props)", new String[] {"os : " + osString, "props : " + propsString});
            spyObj.writeSequence(os, props);
            String retValString = (String)null;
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
     * Writer variant of writeSequence. Both arguments are logged on entry and forwarded unchanged.
     */
    public void writeSequence(Writer ow, Properties props) throws XQException {
        if (isLoggable()) {
        try {
            String owString = toString(ow);
            String propsString = toString(props);
            enterMethodCall(logId, "writeSequence(Writer ow, Properties props)", new String[] {"ow : " + owString, "props : " + propsString});
            spyObj.writeSequence(ow, props);
            String retValString = (String)null;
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
     * The Result target is logged and forwarded as given, without wrapping.
     */
    public void writeSequenceToResult(Result result) throws XQException {
        if (isLoggable()) {
        try {
            String resultString = toString(result);
            enterMethodCall(logId, "writeSequenceToResult(Result result)", "result : " + resultString);
            spyObj.writeSequenceToResult(result);
            String retValString = (String)null;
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

    public void writeSequenceToSAX(ContentHandler saxhdlr) throws XQException {
        if (isLoggable()) {
        try {
            // As in writeItemToSAX, the handler is formatted before being replaced by a
            // SpyContentHandler, and it is replaced only when SAX logging is on and the handler is
            // not null.
            String saxhdlrString = toString(saxhdlr);
            if (isLogSAX() && saxhdlr != null)
                saxhdlr = new SpyContentHandler(this, saxhdlr);
            enterMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", "saxhdlr : " + saxhdlrString);
            spyObj.writeSequenceToSAX(saxhdlr);
            String retValString = (String)null;
            exitMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", retValString);
        } catch (XQException e) {
            exitMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", e);
            throw e;
        } catch (RuntimeException rte) {
            exitMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)", rte);
            throw rte;
        }
        } else {
            spyObj.writeSequenceToSAX(saxhdlr);
        }
    }

    /**
     * Returns the fixed label instead of describing the delegate, so any string conversion of this
     * wrapper yields XQSequence(n). The method is final, so subclasses cannot change that.
     */
    public final String toString() {
        return logId;
    }
}
