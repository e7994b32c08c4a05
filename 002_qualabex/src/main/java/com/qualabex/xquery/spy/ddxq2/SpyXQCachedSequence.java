/*
 * Records each call made on an XQCachedSequence by forwarding it to the delegate held in spyObj.
 * While isLoggable() from the inherited Logger is true, each forwarded call is bracketed by an
 * entry record and an exit record: the entry names the method and its formatted arguments, and the
 * exit carries the formatted result, null for a void call, or the thrown exception, which is then
 * rethrown unchanged. When logging is off, each method calls the delegate directly and returns its
 * raw result. On the logging path, returned items, item types and stream readers, and SAX handlers
 * passed in, are wrapped in further spy objects that receive this instance as their Logger;
 * isLogSTAX() and isLogSAX() decide whether readers and handlers are wrapped. A numbered
 * per-instance id, also returned by toString, tells instances apart in the log.
 */
package com.qualabex.xquery.spy.ddxq2;

import com.qualabex.xquery.XQCachedSequence;
import com.qualabex.xquery.XQCommonHandler;
import com.qualabex.xquery.XQException;
import com.qualabex.xquery.XQItem;
import com.qualabex.xquery.XQItemType;
import com.qualabex.xquery.XQSequence;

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
 * Extending Logger supplies the isLoggable, isLogSTAX, isLogSAX, enterMethodCall, exitMethodCall
 * and toString helpers that every method calls unqualified. Implementing XQCachedSequence lets an
 * instance stand wherever the delegate would, so callers do not need to know they hold a wrapper.
 */
class SpyXQCachedSequence extends Logger implements XQCachedSequence {
    /**
     * Shared by all instances, and read and incremented only inside the class-level lock in the
     * constructor. Being an int, it turns negative after 2147483647 instances have been built.
     */
    private static int instanceCount = 0;
    /**
     * Fixed per instance at construction and passed as the first argument of every enter and exit
     * record, so all records from one sequence carry the same id; toString returns this same
     * value.
     */
    private final String logId;
    /**
     * The wrapped sequence that every method forwards to. It is assigned only in the constructor
     * and is not checked for null, so with a null delegate each call throws NullPointerException,
     * which the logging branches record as an exit with that exception before rethrowing it.
     */
    private XQCachedSequence spyObj;

    /**
     * The logger argument goes to the Logger constructor, which Java requires to run before any
     * field here is set; the delegate reference is then stored as given.
     */
    SpyXQCachedSequence(Logger logger, XQCachedSequence delegate) {
        super(logger);
        // Locking on the Class object serializes the read and increment of the static counter
        // across all threads. Without the lock, two threads could read the same value and produce
        // duplicate ids.
        synchronized (SpyXQCachedSequence.class) {
            // Post-increment appends the count before raising it, so the first instance gets
            // XQCachedSequence(0) and the second gets XQCachedSequence(1).
            this.logId = new StringBuilder().append("XQCachedSequence(").append(instanceCount++).append(")").toString();
        }
        this.spyObj = delegate;
    }

    /**
     * Logs the requested position under the label absolute(int itempos), forwards the position
     * unchanged and logs the boolean the delegate returns. The label is a fixed literal, so
     * renaming the Java parameter leaves the log text unchanged.
     */
    public boolean absolute(int position) throws XQException {
        if (isLoggable()) {
            try {
                // The argument is formatted before the entry record is written. Because this
                // happens inside the try, a RuntimeException thrown while formatting reaches the
                // handler below and is logged as an exit of absolute even though no entry was
                // recorded.
                String positionString = toString(position);
                enterMethodCall(this.logId, "absolute(int itempos)", new StringBuilder().append("itempos : ").append(positionString).toString());
                boolean result = this.spyObj.absolute(position);
                exitMethodCall(this.logId, "absolute(int itempos)", toString(result));
                return result;
            } catch (XQException e) {
                // A checked failure from the delegate is logged with the exception, then rethrown
                // as the same object, so callers see exactly what the delegate threw; nothing is
                // wrapped or swallowed.
                exitMethodCall(this.logId, "absolute(int itempos)", e);
                throw e;
            } catch (RuntimeException rte) {
                // Unchecked exceptions are handled the same way. Errors and other throwables are
                // not caught here, so they propagate without an exit record.
                exitMethodCall(this.logId, "absolute(int itempos)", rte);
                throw rte;
            }
        } else {
            // With logging off, the delegate is called directly with no argument formatting and no
            // records; the wrapper adds only the isLoggable check.
            return this.spyObj.absolute(position);
        }
    }

    /**
     * The delegate's afterLast declares no checked exception, so only RuntimeException is caught
     * and logged; the exit record carries null because the method returns nothing.
     */
    public void afterLast() {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "afterLast()");
                this.spyObj.afterLast();
                // The cast makes the call resolve to the exitMethodCall overload that takes a
                // String result, which here records that afterLast returns no value.
                exitMethodCall(this.logId, "afterLast()", (String) null);
                // This return is required: without it, control would fall through to the
                // unconditional call below and invoke the delegate's afterLast a second time.
                return;
            } catch (RuntimeException e) {
                exitMethodCall(this.logId, "afterLast()", e);
                throw e;
            }
        }
        // Reached only when logging is off, because the logging branch above always returns or
        // throws.
        this.spyObj.afterLast();
    }

    /**
     * Same structure as afterLast: one delegate call inside the logged try, a null exit value, and
     * an early return that keeps the trailing direct call from also running.
     */
    public void beforeFirst() {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "beforeFirst()");
                this.spyObj.beforeFirst();
                exitMethodCall(this.logId, "beforeFirst()", (String) null);
                return;
            } catch (RuntimeException e) {
                exitMethodCall(this.logId, "beforeFirst()", e);
                throw e;
            }
        }
        this.spyObj.beforeFirst();
    }

    /**
     * XQException and RuntimeException are both logged before being rethrown, so a failed close
     * still produces an exit record. The wrapper holds no sequence state of its own, so after a
     * failure it is in whatever state the delegate leaves.
     */
    public void close() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "close()");
                this.spyObj.close();
                exitMethodCall(this.logId, "close()", (String) null);
                // The early return keeps close from reaching the delegate twice through the direct
                // call after the if block.
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "close()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "close()", rte);
                throw rte;
            }
        }
        this.spyObj.close();
    }

    /**
     * Returns the delegate's count unchanged. When logging is on, the int is formatted for the
     * exit record after the call, so the logged value is the one the caller receives.
     */
    public int count() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "count()");
                int count = this.spyObj.count();
                exitMethodCall(this.logId, "count()", toString(count));
                return count;
            } catch (XQException e) {
                exitMethodCall(this.logId, "count()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "count()", rte);
                throw rte;
            }
        } else {
            return this.spyObj.count();
        }
    }

    /**
     * Declares no checked exception, so the logging branch catches RuntimeException only. The
     * boolean result is logged and returned exactly as the delegate gave it.
     */
    public boolean first() {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "first()");
                boolean first = this.spyObj.first();
                exitMethodCall(this.logId, "first()", toString(first));
                return first;
            } catch (RuntimeException e) {
                exitMethodCall(this.logId, "first()", e);
                throw e;
            }
        } else {
            return this.spyObj.first();
        }
    }

    /**
     * With logging on, the delegate's item is wrapped in a SpyXQItem built with this sequence as
     * its Logger, and that wrapper is what gets logged and returned. With logging off, the raw
     * item is returned, so whether a caller holds a wrapper depends on the logging state at the
     * time of this call, not at later use.
     */
    public XQItem getCachedItem() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "getCachedItem()");
                // The delegate is called inside the constructor argument, so a failure from
                // getCachedItem is thrown before any wrapper exists. Each logged call builds a new
                // wrapper, so two calls return distinct objects, and the result is wrapped even
                // when it is null because nothing checks it first.
                XQItem spy = new SpyXQItem(this, this.spyObj.getCachedItem());
                exitMethodCall(this.logId, "getCachedItem()", toString(spy));
                return spy;
            } catch (XQException e) {
                exitMethodCall(this.logId, "getCachedItem()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "getCachedItem()", rte);
                throw rte;
            }
        } else {
            // Only this path hands back the delegate's own item object.
            return this.spyObj.getCachedItem();
        }
    }

    /**
     * The Calendar is returned as the same reference the delegate produced, without a spy wrapper,
     * so changes the caller later makes to it leave no record here.
     */
    public Calendar getCalendar() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "getCalendar()");
                Calendar calendar = this.spyObj.getCalendar();
                exitMethodCall(this.logId, "getCalendar()", toString(calendar));
                return calendar;
            } catch (XQException e) {
                exitMethodCall(this.logId, "getCalendar()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "getCalendar()", rte);
                throw rte;
            }
        } else {
            return this.spyObj.getCalendar();
        }
    }

    /**
     * Primitive results such as this double pass through untouched; the only extra work when
     * logging is on is formatting the value for the exit record.
     */
    public double getDouble() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "getDouble()");
                double value = this.spyObj.getDouble();
                exitMethodCall(this.logId, "getDouble()", toString(value));
                return value;
            } catch (XQException e) {
                exitMethodCall(this.logId, "getDouble()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "getDouble()", rte);
                throw rte;
            }
        } else {
            return this.spyObj.getDouble();
        }
    }

    /**
     * Same forwarding as getDouble but with an int result. An XQException from the delegate is
     * logged, then rethrown.
     */
    public int getInt() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "getInt()");
                int value = this.spyObj.getInt();
                exitMethodCall(this.logId, "getInt()", toString(value));
                return value;
            } catch (XQException e) {
                exitMethodCall(this.logId, "getInt()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "getInt()", rte);
                throw rte;
            }
        } else {
            return this.spyObj.getInt();
        }
    }

    /**
     * Wraps the result exactly as getCachedItem does but logs under the label getItem(), so log
     * readers can tell which accessor produced a given item.
     */
    public XQItem getItem() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "getItem()");
                XQItem spy = new SpyXQItem(this, this.spyObj.getItem());
                exitMethodCall(this.logId, "getItem()", toString(spy));
                return spy;
            } catch (XQException e) {
                exitMethodCall(this.logId, "getItem()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "getItem()", rte);
                throw rte;
            }
        } else {
            return this.spyObj.getItem();
        }
    }

    /**
     * The item type is wrapped in SpyXQItemType, with this instance as its Logger, only on the
     * logging path. That wrapper is both the value formatted for the exit record and the object
     * the caller receives.
     */
    public XQItemType getItemType() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "getItemType()");
                XQItemType spy = new SpyXQItemType(this, this.spyObj.getItemType());
                exitMethodCall(this.logId, "getItemType()", toString(spy));
                return spy;
            } catch (XQException e) {
                exitMethodCall(this.logId, "getItemType()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "getItemType()", rte);
                throw rte;
            }
        } else {
            return this.spyObj.getItemType();
        }
    }

    /**
     * Forwards and returns the delegate's string reference. A null result is still passed to the
     * formatter for the exit record and is returned as null.
     */
    public String getLexicalValue() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "getLexicalValue()");
                String lexicalValue = this.spyObj.getLexicalValue();
                exitMethodCall(this.logId, "getLexicalValue()", toString(lexicalValue));
                return lexicalValue;
            } catch (XQException e) {
                exitMethodCall(this.logId, "getLexicalValue()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "getLexicalValue()", rte);
                throw rte;
            }
        } else {
            return this.spyObj.getLexicalValue();
        }
    }

    /**
     * Long results are forwarded the same way as getInt's; the value formatted into the exit
     * record is the one returned.
     */
    public long getLong() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "getLong()");
                long value = this.spyObj.getLong();
                exitMethodCall(this.logId, "getLong()", toString(value));
                return value;
            } catch (XQException e) {
                exitMethodCall(this.logId, "getLong()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "getLong()", rte);
                throw rte;
            }
        } else {
            return this.spyObj.getLong();
        }
    }

    /**
     * The DOM Node is returned without a spy wrapper on both paths, so later operations on it
     * bypass this logger; only the call itself and the formatted node appear in the log.
     */
    public Node getNode() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "getNode()");
                Node node = this.spyObj.getNode();
                exitMethodCall(this.logId, "getNode()", toString(node));
                return node;
            } catch (XQException e) {
                exitMethodCall(this.logId, "getNode()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "getNode()", rte);
                throw rte;
            }
        } else {
            return this.spyObj.getNode();
        }
    }

    /**
     * java.net.URI is immutable, so returning the delegate's reference directly means the logged
     * value and the caller's value cannot diverge.
     */
    public URI getNodeUri() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "getNodeUri()");
                URI nodeUri = this.spyObj.getNodeUri();
                exitMethodCall(this.logId, "getNodeUri()", toString(nodeUri));
                return nodeUri;
            } catch (XQException e) {
                exitMethodCall(this.logId, "getNodeUri()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "getNodeUri()", rte);
                throw rte;
            }
        } else {
            return this.spyObj.getNodeUri();
        }
    }

    /**
     * The object is returned as is, whatever its runtime type. Unlike the results of getItem or
     * getXMLStreamReader, it is never wrapped.
     */
    public Object getObject() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "getObject()");
                Object object = this.spyObj.getObject();
                exitMethodCall(this.logId, "getObject()", toString(object));
                return object;
            } catch (XQException e) {
                exitMethodCall(this.logId, "getObject()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "getObject()", rte);
                throw rte;
            }
        } else {
            return this.spyObj.getObject();
        }
    }

    /**
     * The handler is formatted for the entry record but handed to the delegate unwrapped, unlike
     * the ContentHandler in writeSAX, so its callbacks are not recorded by this class.
     */
    public Object getObject(XQCommonHandler handler) throws XQException {
        if (isLoggable()) {
            try {
                String handlerString = toString(handler);
                enterMethodCall(this.logId, "getObject(XQCommonHandler hdlr)", new StringBuilder().append("hdlr : ").append(handlerString).toString());
                Object object = this.spyObj.getObject(handler);
                exitMethodCall(this.logId, "getObject(XQCommonHandler hdlr)", toString(object));
                return object;
            } catch (XQException e) {
                exitMethodCall(this.logId, "getObject(XQCommonHandler hdlr)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "getObject(XQCommonHandler hdlr)", rte);
                throw rte;
            }
        } else {
            return this.spyObj.getObject(handler);
        }
    }

    /**
     * Reports the delegate's position. The wrapper keeps no cursor of its own, so the value
     * reflects every move made on the delegate.
     */
    public int getPosition() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "getPosition()");
                int position = this.spyObj.getPosition();
                exitMethodCall(this.logId, "getPosition()", toString(position));
                return position;
            } catch (XQException e) {
                exitMethodCall(this.logId, "getPosition()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "getPosition()", rte);
                throw rte;
            }
        } else {
            return this.spyObj.getPosition();
        }
    }

    /**
     * Two switches apply here: isLoggable() decides whether the call is recorded at all, and
     * inside the logging branch isLogSTAX() decides whether the returned reader is wrapped in
     * SpyXMLStreamReader. A reader obtained while logging is off is never wrapped, even when
     * isLogSTAX() is true.
     */
    public XMLStreamReader getSequenceAsStream() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "getSequenceAsStream()");
                XMLStreamReader sequenceAsStream = this.spyObj.getSequenceAsStream();
                // The exit record formats the raw reader before any wrapping, so the log names the
                // delegate's reader rather than the spy around it.
                exitMethodCall(this.logId, "getSequenceAsStream()", toString(sequenceAsStream));
                // When isLogSTAX() is false, the caller receives the same reader object that was
                // just logged.
                return isLogSTAX() ? new SpyXMLStreamReader(this, sequenceAsStream) : sequenceAsStream;
            } catch (XQException e) {
                exitMethodCall(this.logId, "getSequenceAsStream()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "getSequenceAsStream()", rte);
                throw rte;
            }
        } else {
            return this.spyObj.getSequenceAsStream();
        }
    }

    /**
     * The no-argument form is logged under its own label, so its records stay distinct from those
     * of the Properties overload below.
     */
    public String getSequenceAsString() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "getSequenceAsString()");
                String sequenceAsString = this.spyObj.getSequenceAsString();
                exitMethodCall(this.logId, "getSequenceAsString()", toString(sequenceAsString));
                return sequenceAsString;
            } catch (XQException e) {
                exitMethodCall(this.logId, "getSequenceAsString()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "getSequenceAsString()", rte);
                throw rte;
            }
        } else {
            return this.spyObj.getSequenceAsString();
        }
    }

    /**
     * The Properties object is formatted for the entry record before the call and then passed on
     * as the same reference. If the delegate changes it, the logged text still shows its state on
     * entry.
     */
    public String getSequenceAsString(Properties properties) throws XQException {
        if (isLoggable()) {
            try {
                String propertiesString = toString(properties);
                enterMethodCall(this.logId, "getSequenceAsString(Properties props)", new StringBuilder().append("props : ").append(propertiesString).toString());
                String sequenceAsString = this.spyObj.getSequenceAsString(properties);
                exitMethodCall(this.logId, "getSequenceAsString(Properties props)", toString(sequenceAsString));
                return sequenceAsString;
            } catch (XQException e) {
                exitMethodCall(this.logId, "getSequenceAsString(Properties props)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "getSequenceAsString(Properties props)", rte);
                throw rte;
            }
        } else {
            return this.spyObj.getSequenceAsString(properties);
        }
    }

    /**
     * Forwards to the delegate's getString and records the returned string, including null, in the
     * exit record.
     */
    public String getString() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "getString()");
                String string = this.spyObj.getString();
                exitMethodCall(this.logId, "getString()", toString(string));
                return string;
            } catch (XQException e) {
                exitMethodCall(this.logId, "getString()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "getString()", rte);
                throw rte;
            }
        } else {
            return this.spyObj.getString();
        }
    }

    /**
     * Follows getSequenceAsStream step for step: the raw reader is logged, then wrapped in
     * SpyXMLStreamReader when isLogSTAX() is true, and the non-logging path returns the raw
     * reader.
     */
    public XMLStreamReader getXMLStreamReader() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "getXMLStreamReader()");
                XMLStreamReader reader = this.spyObj.getXMLStreamReader();
                exitMethodCall(this.logId, "getXMLStreamReader()", toString(reader));
                return isLogSTAX() ? new SpyXMLStreamReader(this, reader) : reader;
            } catch (XQException e) {
                exitMethodCall(this.logId, "getXMLStreamReader()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "getXMLStreamReader()", rte);
                throw rte;
            }
        } else {
            return this.spyObj.getXMLStreamReader();
        }
    }

    /**
     * Two-argument methods build a String array with one labelled entry per argument, in
     * declaration order, for the entry record; here bytes comes first, then type. Both arguments
     * then go to the delegate unchanged.
     */
    public void insertBinary(byte[] bytes, XQItemType type) throws XQException {
        if (isLoggable()) {
            try {
                // Both arguments are formatted before the delegate runs, so the logged text
                // reflects them as they were on entry, whatever the delegate does with them
                // afterwards.
                enterMethodCall(this.logId, "insertBinary(byte[] bytes, XQItemType type)", new String[]{"bytes : " + toString(bytes), "type : " + toString(type)});
                this.spyObj.insertBinary(bytes, type);
                exitMethodCall(this.logId, "insertBinary(byte[] bytes, XQItemType type)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "insertBinary(byte[] bytes, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "insertBinary(byte[] bytes, XQItemType type)", rte);
                throw rte;
            }
        }
        // The direct, unlogged insert; the logging branch returns before reaching it, so the
        // delegate receives each insert once.
        this.spyObj.insertBinary(bytes, type);
    }

    /**
     * The label names the calendar argument date, whereas replaceWithDate uses dateval; anyone
     * searching the log has to match each literal as written.
     */
    public void insertDate(Calendar calendar, XQItemType type) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "insertDate(Calendar date, XQItemType type)", new String[]{"date : " + toString(calendar), "type : " + toString(type)});
                this.spyObj.insertDate(calendar, type);
                exitMethodCall(this.logId, "insertDate(Calendar date, XQItemType type)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "insertDate(Calendar date, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "insertDate(Calendar date, XQItemType type)", rte);
                throw rte;
            }
        }
        this.spyObj.insertDate(calendar, type);
    }

    /**
     * The int is formatted through the same helper as other primitives, and the type is passed
     * through the argument array in second place.
     */
    public void insertInt(int intval, XQItemType type) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "insertInt(int intval, XQItemType type)", new String[]{"intval : " + toString(intval), "type : " + toString(type)});
                this.spyObj.insertInt(intval, type);
                exitMethodCall(this.logId, "insertInt(int intval, XQItemType type)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "insertInt(int intval, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "insertInt(int intval, XQItemType type)", rte);
                throw rte;
            }
        }
        this.spyObj.insertInt(intval, type);
    }

    /**
     * Single-argument inserts build one labelled string instead of an array. The item is forwarded
     * exactly as given, so an item obtained from getItem while logging was on reaches the delegate
     * as its SpyXQItem wrapper.
     */
    public void insertItem(XQItem item) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "insertItem(XQItem item)", new StringBuilder().append("item : ").append(toString(item)).toString());
                this.spyObj.insertItem(item);
                exitMethodCall(this.logId, "insertItem(XQItem item)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "insertItem(XQItem item)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "insertItem(XQItem item)", rte);
                throw rte;
            }
        }
        this.spyObj.insertItem(item);
    }

    /**
     * Same structure as insertInt, using a long value and its own label.
     */
    public void insertLong(long longval, XQItemType type) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "insertLong(long longval, XQItemType type)", new String[]{"longval : " + toString(longval), "type : " + toString(type)});
                this.spyObj.insertLong(longval, type);
                exitMethodCall(this.logId, "insertLong(long longval, XQItemType type)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "insertLong(long longval, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "insertLong(long longval, XQItemType type)", rte);
                throw rte;
            }
        }
        this.spyObj.insertLong(longval, type);
    }

    /**
     * The Node is logged under the label dom and forwarded as the same reference, without any
     * wrapping.
     */
    public void insertNode(Node node, XQItemType type) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "insertNode(Node dom, XQItemType type)", new String[]{"dom : " + toString(node), "type : " + toString(type)});
                this.spyObj.insertNode(node, type);
                exitMethodCall(this.logId, "insertNode(Node dom, XQItemType type)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "insertNode(Node dom, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "insertNode(Node dom, XQItemType type)", rte);
                throw rte;
            }
        }
        this.spyObj.insertNode(node, type);
    }

    /**
     * Forwards the object and type unchanged after formatting both; the runtime type of objval
     * does not affect how it is logged or passed on.
     */
    public void insertObject(Object objval, XQItemType type) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "insertObject(Object objval, XQItemType type)", new String[]{"objval : " + toString(objval), "type : " + toString(type)});
                this.spyObj.insertObject(objval, type);
                exitMethodCall(this.logId, "insertObject(Object objval, XQItemType type)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "insertObject(Object objval, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "insertObject(Object objval, XQItemType type)", rte);
                throw rte;
            }
        }
        this.spyObj.insertObject(objval, type);
    }

    /**
     * seq is forwarded unchanged; if it is itself a spy wrapper, the delegate receives that
     * wrapper.
     */
    public void insertSequence(XQSequence seq) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "insertSequence(XQSequence seq)", new StringBuilder().append("seq : ").append(toString(seq)).toString());
                this.spyObj.insertSequence(seq);
                exitMethodCall(this.logId, "insertSequence(XQSequence seq)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "insertSequence(XQSequence seq)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "insertSequence(XQSequence seq)", rte);
                throw rte;
            }
        }
        this.spyObj.insertSequence(seq);
    }

    /**
     * A null string is formatted like any other argument and is passed to the delegate as null.
     */
    public void insertString(String strval, XQItemType type) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "insertString(String strval, XQItemType type)", new String[]{"strval : " + toString(strval), "type : " + toString(type)});
                this.spyObj.insertString(strval, type);
                exitMethodCall(this.logId, "insertString(String strval, XQItemType type)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "insertString(String strval, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "insertString(String strval, XQItemType type)", rte);
                throw rte;
            }
        }
        this.spyObj.insertString(strval, type);
    }

    /**
     * The reader argument is not wrapped in SpyXMLStreamReader even when isLogSTAX() is true; only
     * the readers this class returns get that wrapper.
     */
    public void insertXMLStream(XMLStreamReader reader, XQItemType type) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "insertXMLStream(XMLStreamReader reader, XQItemType type)", new String[]{"reader : " + toString(reader), "type : " + toString(type)});
                this.spyObj.insertXMLStream(reader, type);
                exitMethodCall(this.logId, "insertXMLStream(XMLStreamReader reader, XQItemType type)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "insertXMLStream(XMLStreamReader reader, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "insertXMLStream(XMLStreamReader reader, XQItemType type)", rte);
                throw rte;
            }
        }
        this.spyObj.insertXMLStream(reader, type);
    }

    /**
     * Formats the type before the call, forwards it as given and logs the boolean answer.
     */
    public boolean instanceOf(XQItemType type) throws XQException {
        if (isLoggable()) {
            try {
                String typeString = toString(type);
                enterMethodCall(this.logId, "instanceOf(XQItemType type)", new StringBuilder().append("type : ").append(typeString).toString());
                boolean instanceOf = this.spyObj.instanceOf(type);
                exitMethodCall(this.logId, "instanceOf(XQItemType type)", toString(instanceOf));
                return instanceOf;
            } catch (XQException e) {
                exitMethodCall(this.logId, "instanceOf(XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "instanceOf(XQItemType type)", rte);
                throw rte;
            }
        } else {
            return this.spyObj.instanceOf(type);
        }
    }

    /**
     * Declares no checked exception, so only RuntimeException is logged on failure; the boolean is
     * logged and returned unchanged.
     */
    public boolean isAfterLast() {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "isAfterLast()");
                boolean isAfterLast = this.spyObj.isAfterLast();
                exitMethodCall(this.logId, "isAfterLast()", toString(isAfterLast));
                return isAfterLast;
            } catch (RuntimeException e) {
                exitMethodCall(this.logId, "isAfterLast()", e);
                throw e;
            }
        } else {
            return this.spyObj.isAfterLast();
        }
    }

    /**
     * Same single-catch shape as isAfterLast, with its own label.
     */
    public boolean isBeforeFirst() {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "isBeforeFirst()");
                boolean isBeforeFirst = this.spyObj.isBeforeFirst();
                exitMethodCall(this.logId, "isBeforeFirst()", toString(isBeforeFirst));
                return isBeforeFirst;
            } catch (RuntimeException e) {
                exitMethodCall(this.logId, "isBeforeFirst()", e);
                throw e;
            }
        } else {
            return this.spyObj.isBeforeFirst();
        }
    }

    /**
     * Unlike close, isClosed declares no XQException, so its logging branch has just the
     * RuntimeException handler. It can be called after close and still produces entry and exit
     * records.
     */
    public boolean isClosed() {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "isClosed()");
                boolean isClosed = this.spyObj.isClosed();
                exitMethodCall(this.logId, "isClosed()", toString(isClosed));
                return isClosed;
            } catch (RuntimeException e) {
                exitMethodCall(this.logId, "isClosed()", e);
                throw e;
            }
        } else {
            return this.spyObj.isClosed();
        }
    }

    /**
     * Single-catch logged query, like isAfterLast.
     */
    public boolean isFirst() {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "isFirst()");
                boolean isFirst = this.spyObj.isFirst();
                exitMethodCall(this.logId, "isFirst()", toString(isFirst));
                return isFirst;
            } catch (RuntimeException e) {
                exitMethodCall(this.logId, "isFirst()", e);
                throw e;
            }
        } else {
            return this.spyObj.isFirst();
        }
    }

    /**
     * Unlike isFirst, isLast declares XQException, so its logging branch carries two catch blocks,
     * one for each exception kind.
     */
    public boolean isLast() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "isLast()");
                boolean isLast = this.spyObj.isLast();
                exitMethodCall(this.logId, "isLast()", toString(isLast));
                return isLast;
            } catch (XQException e) {
                exitMethodCall(this.logId, "isLast()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "isLast()", rte);
                throw rte;
            }
        } else {
            return this.spyObj.isLast();
        }
    }

    /**
     * Logged without a checked exception, like isFirst; the returned flag comes straight from the
     * delegate.
     */
    public boolean isOnItem() {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "isOnItem()");
                boolean isOnItem = this.spyObj.isOnItem();
                exitMethodCall(this.logId, "isOnItem()", toString(isOnItem));
                return isOnItem;
            } catch (RuntimeException e) {
                exitMethodCall(this.logId, "isOnItem()", e);
                throw e;
            }
        } else {
            return this.spyObj.isOnItem();
        }
    }

    /**
     * Declares XQException, so both exception kinds are logged before rethrow.
     */
    public boolean isScrollable() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "isScrollable()");
                boolean isScrollable = this.spyObj.isScrollable();
                exitMethodCall(this.logId, "isScrollable()", toString(isScrollable));
                return isScrollable;
            } catch (XQException e) {
                exitMethodCall(this.logId, "isScrollable()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "isScrollable()", rte);
                throw rte;
            }
        } else {
            return this.spyObj.isScrollable();
        }
    }

    /**
     * Declares no checked exception, like first, so only RuntimeException is recorded.
     */
    public boolean last() {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "last()");
                boolean last = this.spyObj.last();
                exitMethodCall(this.logId, "last()", toString(last));
                return last;
            } catch (RuntimeException e) {
                exitMethodCall(this.logId, "last()", e);
                throw e;
            }
        } else {
            return this.spyObj.last();
        }
    }

    /**
     * Each step of iteration produces an entry and exit pair when logging is on, so a loop over n
     * items writes at least 2n records from next alone.
     */
    public boolean next() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "next()");
                boolean next = this.spyObj.next();
                exitMethodCall(this.logId, "next()", toString(next));
                return next;
            } catch (XQException e) {
                exitMethodCall(this.logId, "next()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "next()", rte);
                throw rte;
            }
        } else {
            return this.spyObj.next();
        }
    }

    /**
     * Same two-catch logging as next, with its own label.
     */
    public boolean previous() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "previous()");
                boolean previous = this.spyObj.previous();
                exitMethodCall(this.logId, "previous()", toString(previous));
                return previous;
            } catch (XQException e) {
                exitMethodCall(this.logId, "previous()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "previous()", rte);
                throw rte;
            }
        } else {
            return this.spyObj.previous();
        }
    }

    /**
     * Logged under relative(int itempos), with the offset formatted before the entry record, as in
     * absolute; the offset reaches the delegate unchanged.
     */
    public boolean relative(int position) throws XQException {
        if (isLoggable()) {
            try {
                String positionString = toString(position);
                enterMethodCall(this.logId, "relative(int itempos)", new StringBuilder().append("itempos : ").append(positionString).toString());
                boolean result = this.spyObj.relative(position);
                exitMethodCall(this.logId, "relative(int itempos)", toString(result));
                return result;
            } catch (XQException e) {
                exitMethodCall(this.logId, "relative(int itempos)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "relative(int itempos)", rte);
                throw rte;
            }
        } else {
            return this.spyObj.relative(position);
        }
    }

    /**
     * A void mutation: the exit record carries null, and the early return prevents a second remove
     * through the direct call below.
     */
    public void remove() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "remove()");
                this.spyObj.remove();
                exitMethodCall(this.logId, "remove()", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "remove()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "remove()", rte);
                throw rte;
            }
        }
        this.spyObj.remove();
    }

    /**
     * The label reads replaceWithByte to match the method name; the argument array lists bytes and
     * then type.
     */
    public void replaceWithByte(byte[] bytes, XQItemType type) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "replaceWithByte(byte[] bytes, XQItemType type)", new String[]{"bytes : " + toString(bytes), "type : " + toString(type)});
                this.spyObj.replaceWithByte(bytes, type);
                exitMethodCall(this.logId, "replaceWithByte(byte[] bytes, XQItemType type)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "replaceWithByte(byte[] bytes, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "replaceWithByte(byte[] bytes, XQItemType type)", rte);
                throw rte;
            }
        }
        this.spyObj.replaceWithByte(bytes, type);
    }

    /**
     * The calendar argument is labelled dateval here, unlike the date label used by insertDate.
     */
    public void replaceWithDate(Calendar calendar, XQItemType type) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "replaceWithDate(Calendar dateval, XQItemType type)", new String[]{"dateval : " + toString(calendar), "type : " + toString(type)});
                this.spyObj.replaceWithDate(calendar, type);
                exitMethodCall(this.logId, "replaceWithDate(Calendar dateval, XQItemType type)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "replaceWithDate(Calendar dateval, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "replaceWithDate(Calendar dateval, XQItemType type)", rte);
                throw rte;
            }
        }
        this.spyObj.replaceWithDate(calendar, type);
    }

    /**
     * Same array-building pattern as insertInt, under the replaceWithInt label.
     */
    public void replaceWithInt(int intval, XQItemType type) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "replaceWithInt(int intval, XQItemType type)", new String[]{"intval : " + toString(intval), "type : " + toString(type)});
                this.spyObj.replaceWithInt(intval, type);
                exitMethodCall(this.logId, "replaceWithInt(int intval, XQItemType type)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "replaceWithInt(int intval, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "replaceWithInt(int intval, XQItemType type)", rte);
                throw rte;
            }
        }
        this.spyObj.replaceWithInt(intval, type);
    }

    /**
     * The item is forwarded unchanged, so a SpyXQItem passed in reaches the delegate as that
     * wrapper, as in insertItem.
     */
    public void replaceWithItem(XQItem item) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "replaceWithItem(XQItem item)", new StringBuilder().append("item : ").append(toString(item)).toString());
                this.spyObj.replaceWithItem(item);
                exitMethodCall(this.logId, "replaceWithItem(XQItem item)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "replaceWithItem(XQItem item)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "replaceWithItem(XQItem item)", rte);
                throw rte;
            }
        }
        this.spyObj.replaceWithItem(item);
    }

    /**
     * Same structure as replaceWithInt, with a long value.
     */
    public void replaceWithLong(long longval, XQItemType type) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "replaceWithLong(long longval, XQItemType type)", new String[]{"longval : " + toString(longval), "type : " + toString(type)});
                this.spyObj.replaceWithLong(longval, type);
                exitMethodCall(this.logId, "replaceWithLong(long longval, XQItemType type)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "replaceWithLong(long longval, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "replaceWithLong(long longval, XQItemType type)", rte);
                throw rte;
            }
        }
        this.spyObj.replaceWithLong(longval, type);
    }

    /**
     * The Node is labelled dom, as in insertNode, and is forwarded as the same reference.
     */
    public void replaceWithNode(Node node, XQItemType type) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "replaceWithNode(Node dom, XQItemType type)", new String[]{"dom : " + toString(node), "type : " + toString(type)});
                this.spyObj.replaceWithNode(node, type);
                exitMethodCall(this.logId, "replaceWithNode(Node dom, XQItemType type)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "replaceWithNode(Node dom, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "replaceWithNode(Node dom, XQItemType type)", rte);
                throw rte;
            }
        }
        this.spyObj.replaceWithNode(node, type);
    }

    /**
     * Formats objval and type, then forwards both to the delegate without conversion.
     */
    public void replaceWithObject(Object objval, XQItemType type) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "replaceWithObject(Object objval, XQItemType type)", new String[]{"objval : " + toString(objval), "type : " + toString(type)});
                this.spyObj.replaceWithObject(objval, type);
                exitMethodCall(this.logId, "replaceWithObject(Object objval, XQItemType type)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "replaceWithObject(Object objval, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "replaceWithObject(Object objval, XQItemType type)", rte);
                throw rte;
            }
        }
        this.spyObj.replaceWithObject(objval, type);
    }

    /**
     * As with insertXMLStream, the incoming reader is never wrapped, whatever isLogSTAX() returns.
     */
    public void replaceWithReader(XMLStreamReader reader, XQItemType type) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "replaceWithReader(XMLStreamReader reader, XQItemType type)", new String[]{"reader : " + toString(reader), "type : " + toString(type)});
                this.spyObj.replaceWithReader(reader, type);
                exitMethodCall(this.logId, "replaceWithReader(XMLStreamReader reader, XQItemType type)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "replaceWithReader(XMLStreamReader reader, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "replaceWithReader(XMLStreamReader reader, XQItemType type)", rte);
                throw rte;
            }
        }
        this.spyObj.replaceWithReader(reader, type);
    }

    /**
     * The last replace variant; a null strval is formatted and passed through like any other
     * value.
     */
    public void replaceWithString(String strval, XQItemType type) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "replaceWithString(String strval, XQItemType type)", new String[]{"strval : " + toString(strval), "type : " + toString(type)});
                this.spyObj.replaceWithString(strval, type);
                exitMethodCall(this.logId, "replaceWithString(String strval, XQItemType type)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "replaceWithString(String strval, XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "replaceWithString(String strval, XQItemType type)", rte);
                throw rte;
            }
        }
        this.spyObj.replaceWithString(strval, type);
    }

    /**
     * The only methods that wrap an incoming argument are this one and writeSequenceToSAX. The
     * caller's handler may be replaced by a SpyContentHandler before it reaches the delegate.
     */
    public void writeSAX(ContentHandler contentHandler) throws XQException {
        if (isLoggable()) {
            try {
                // The handler is formatted before it may be replaced, so the entry record names
                // the caller's handler rather than the wrapper.
                String handlerString = toString(contentHandler);
                // Wrapping requires logging to be on, isLogSAX() to be true and a non-null
                // handler. A null handler is forwarded as null, so the delegate applies its own
                // handling of null.
                if (isLogSAX() && contentHandler != null) {
                    contentHandler = new SpyContentHandler(this, contentHandler);
                }
                enterMethodCall(this.logId, "writeSAX(ContentHandler saxhdlr)", new StringBuilder().append("saxhdlr : ").append(handlerString).toString());
                // The delegate receives the possibly wrapped handler, so its SAX callbacks pass
                // through the SpyContentHandler when one was created.
                this.spyObj.writeSAX(contentHandler);
                exitMethodCall(this.logId, "writeSAX(ContentHandler saxhdlr)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "writeSAX(ContentHandler saxhdlr)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "writeSAX(ContentHandler saxhdlr)", rte);
                throw rte;
            }
        }
        // The non-logging path never wraps the handler, whatever isLogSAX() returns.
        this.spyObj.writeSAX(contentHandler);
    }

    /**
     * The stream and properties are formatted and forwarded unchanged. The written output itself
     * is not captured in the log, only the call and its outcome.
     */
    public void writeSequence(OutputStream outputStream, Properties properties) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "writeSequence(OutputStream os, Properties props)", new String[]{"os : " + toString(outputStream), "props : " + toString(properties)});
                this.spyObj.writeSequence(outputStream, properties);
                exitMethodCall(this.logId, "writeSequence(OutputStream os, Properties props)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "writeSequence(OutputStream os, Properties props)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "writeSequence(OutputStream os, Properties props)", rte);
                throw rte;
            }
        }
        this.spyObj.writeSequence(outputStream, properties);
    }

    /**
     * The Writer is forwarded unwrapped, so the characters it receives do not appear in the log.
     */
    public void writeSequence(Writer writer) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "writeSequence(Writer ow)", new StringBuilder().append("ow : ").append(toString(writer)).toString());
                this.spyObj.writeSequence(writer);
                exitMethodCall(this.logId, "writeSequence(Writer ow)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "writeSequence(Writer ow)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "writeSequence(Writer ow)", rte);
                throw rte;
            }
        }
        this.spyObj.writeSequence(writer);
    }

    /**
     * Two-argument form that builds an argument array with ow first and props second.
     */
    public void writeSequence(Writer writer, Properties properties) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "writeSequence(Writer ow, Properties props)", new String[]{"ow : " + toString(writer), "props : " + toString(properties)});
                this.spyObj.writeSequence(writer, properties);
                exitMethodCall(this.logId, "writeSequence(Writer ow, Properties props)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "writeSequence(Writer ow, Properties props)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "writeSequence(Writer ow, Properties props)", rte);
                throw rte;
            }
        }
        this.spyObj.writeSequence(writer, properties);
    }

    /**
     * Same handler treatment as writeSAX: the entry record uses the caller's handler, and the spy
     * wrapper is applied only when logging is on, isLogSAX() is true and the handler is not null.
     */
    public void writeSequenceToSAX(ContentHandler contentHandler) throws XQException {
        if (isLoggable()) {
            try {
                String handlerString = toString(contentHandler);
                if (isLogSAX() && contentHandler != null) {
                    contentHandler = new SpyContentHandler(this, contentHandler);
                }
                enterMethodCall(this.logId, "writeSequenceToSAX(ContentHandler saxhdlr)", new StringBuilder().append("saxhdlr : ").append(handlerString).toString());
                this.spyObj.writeSequenceToSAX(contentHandler);
                exitMethodCall(this.logId, "writeSequenceToSAX(ContentHandler saxhdlr)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "writeSequenceToSAX(ContentHandler saxhdlr)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "writeSequenceToSAX(ContentHandler saxhdlr)", rte);
                throw rte;
            }
        }
        this.spyObj.writeSequenceToSAX(contentHandler);
    }

    /**
     * The XMLStreamWriter is forwarded unwrapped; isLogSTAX() affects only the readers this class
     * returns, not writers passed in.
     */
    public void writeSequenceToStream(XMLStreamWriter writer) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "writeSequenceToStream(XMLStreamWriter writer)", new StringBuilder().append("writer : ").append(toString(writer)).toString());
                this.spyObj.writeSequenceToStream(writer);
                exitMethodCall(this.logId, "writeSequenceToStream(XMLStreamWriter writer)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "writeSequenceToStream(XMLStreamWriter writer)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "writeSequenceToStream(XMLStreamWriter writer)", rte);
                throw rte;
            }
        }
        this.spyObj.writeSequenceToStream(writer);
    }

    /**
     * Forwards the writer without wrapping, under its own label, so its records stay distinct from
     * those of writeSequenceToStream.
     */
    public void writeXMLStream(XMLStreamWriter writer) throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId, "writeXMLStream(XMLStreamWriter writer)", new StringBuilder().append("writer : ").append(toString(writer)).toString());
                this.spyObj.writeXMLStream(writer);
                exitMethodCall(this.logId, "writeXMLStream(XMLStreamWriter writer)", (String) null);
                return;
            } catch (XQException e) {
                exitMethodCall(this.logId, "writeXMLStream(XMLStreamWriter writer)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId, "writeXMLStream(XMLStreamWriter writer)", rte);
                throw rte;
            }
        }
        this.spyObj.writeXMLStream(writer);
    }

    /**
     * Declared final, so a subclass cannot change the text. It returns the per-instance id built
     * in the constructor, for example XQCachedSequence(0) for the first instance.
     */
    public final String toString() {
        return this.logId;
    }
}
