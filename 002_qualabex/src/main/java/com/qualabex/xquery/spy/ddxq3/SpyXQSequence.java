/*
 * Forwards XQSequence calls to a wrapped delegate and, when the inherited logger reports that
 * logging is on, records each call's entry with its formatted arguments and its exit with either
 * the formatted return value or the thrown exception. An exception is rethrown unchanged after it
 * is logged. When logging is off, each wrapped method passes straight through to the delegate and
 * does no formatting. Some results are wrapped in their own spy classes with this sequence as
 * their logger: items, item types, and XML stream readers when StAX logging is also on. Content
 * handlers passed in are wrapped the same way when SAX logging is on. Each instance carries a
 * numbered label that prefixes its log entries and is returned by toString.
 */
package com.qualabex.xquery.spy.ddxq3;

import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQItem;
import com.qualabex.xquery3.XQItemType;
import com.qualabex.xquery3.XQSequence;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * Logging proxy for one XQSequence. It is the sequence handed to callers, and through its Logger
 * base it is also the logger argument given to every spy it creates for items, item types, stream
 * readers and content handlers.
 */
class SpyXQSequence
    extends Logger
    implements XQSequence
{
    /**
     * Counter shared by all instances, used to number new wrappers. It is read and incremented
     * only inside the class-level lock in the constructor. Being an int, the post-increment wraps
     * to negative values after Integer.MAX_VALUE, and later labels can then repeat earlier ones.
     */
    private static int instanceCount = 0;
    /**
     * Per-instance label such as XQSequence(0). It is fixed at construction, passed as the first
     * argument of every enter and exit log call, and returned by toString.
     */
    private final String logId;
    /**
     * The real sequence that all work is forwarded to. It is assigned only in the constructor and
     * read by every wrapped method without a null check. A null delegate therefore fails with a
     * NullPointerException at the first forwarded call; in the logging branch that failure is
     * logged as the exit and rethrown.
     */
    private XQSequence spyObj;

    /**
     * Takes the logger that is creating this spy, which is handed to the Logger base, and the
     * delegate to wrap. Being package-private, it can only be called from classes in this package.
     */
    SpyXQSequence(Logger logger, XQSequence delegate) {
        super(logger);
        // Locking on the class object makes the read-and-increment of the static counter atomic
        // across threads, so sequences built concurrently get distinct numbers. For example, the
        // first sequence built is labelled XQSequence(0) and the next XQSequence(1).
        synchronized (SpyXQSequence.class) {
            logId = "XQSequence(" + instanceCount++ + ")";
        }
        spyObj = delegate;
    }

    /**
        Wraps {@link XQSequence#absolute}.
    */
    public boolean absolute(int itempos)
        throws XQException
    {
        // Shared shape of the wrapped methods. Format the arguments, log the entry, call the
        // delegate, then format and log the result and return it. An XQException or
        // RuntimeException from any step in the try, formatting included, is logged as the exit
        // and rethrown as the same object. Errors are not caught, so they propagate without an
        // exit entry.
        if (isLoggable()) {
            try {
                // The argument is formatted before the entry is logged so the entry carries its
                // value. For absolute(3), the entry text is itempos : followed by what the
                // inherited toString(int) yields for 3.
                String itemposString = toString(itempos);
                enterMethodCall(logId, "absolute(int itempos)",
                    "itempos : " + itemposString);
                // The delegate is called only after the entry is written, so the log shows the
                // entry even when the delegate then throws.
                boolean retVal = spyObj.absolute(itempos);
                String retValString = toString(retVal);
                exitMethodCall(logId, "absolute(int itempos)", retValString);
                return retVal;
            }
            catch (XQException e) {
                // Logging the failure before rethrowing keeps each entry record paired with an
                // exit record when the delegate throws a checked exception.
                exitMethodCall(logId, "absolute(int itempos)", e);
                throw e;
            }
            catch (RuntimeException rte) {
                // Unchecked failures get the same treatment as checked ones, so an unexpected
                // runtime error in the delegate is still logged with this sequence's label.
                exitMethodCall(logId, "absolute(int itempos)", rte);
                throw rte;
            }
        }
        else {
            // Logging off means a plain pass-through: neither the argument nor the result is
            // formatted.
            return spyObj.absolute(itempos);
        }
    }

    /**
        Wraps {@link XQSequence#afterLast}.
    */
    public void afterLast()
        throws XQException
    {
        if (isLoggable()) {
            try {
                // Methods without parameters log their entry with only the label and signature
                // text, with no argument list.
                enterMethodCall(logId, "afterLast()");
                spyObj.afterLast();
                // There is no return value, so a null of type String is logged as the exit value.
                // Its String type selects the result overload of exitMethodCall rather than the
                // overloads taking an exception.
                String retValString = (String) null;
                exitMethodCall(logId, "afterLast()", retValString);
            }
            catch (XQException e) {
                exitMethodCall(logId, "afterLast()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "afterLast()", rte);
                throw rte;
            }
        }
        else {
            // With logging off the cursor move goes straight to the delegate; this wrapper keeps
            // no cursor state of its own, so both branches leave the delegate in the same
            // position.
            spyObj.afterLast();
        }
    }

    /**
        Wraps {@link XQSequence#beforeFirst}.
    */
    public void beforeFirst()
        throws XQException
    {
        if (isLoggable()) {
            try {
                // Same void-call shape as afterLast: the entry has no arguments and the exit logs
                // a String-typed null.
                enterMethodCall(logId, "beforeFirst()");
                spyObj.beforeFirst();
                String retValString = (String) null;
                exitMethodCall(logId, "beforeFirst()", retValString);
            }
            catch (XQException e) {
                // The exception object is rethrown unchanged, so callers can inspect the
                // delegate's original XQException.
                exitMethodCall(logId, "beforeFirst()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "beforeFirst()", rte);
                throw rte;
            }
        }
        else {
            // The pass-through branch calls the identical delegate method, so whether logging is
            // on never changes what the sequence does.
            spyObj.beforeFirst();
        }
    }

    /**
        Wraps {@link XQSequence#close}.
    */
    public void close()
        throws XQException
    {
        if (isLoggable()) {
            try {
                // The entry is logged before the delegate closes, so a close that fails still
                // leaves an entry followed by an exception exit.
                enterMethodCall(logId, "close()");
                spyObj.close();
                String retValString = (String) null;
                // The exit is written after the delegate's close returns, so it records a
                // completed close.
                exitMethodCall(logId, "close()", retValString);
            }
            catch (XQException e) {
                exitMethodCall(logId, "close()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "close()", rte);
                throw rte;
            }
        }
        else {
            // Close is forwarded even with logging off; this wrapper holds only its label and
            // delegate, so it has nothing of its own to release.
            spyObj.close();
        }
    }

    /**
        Wraps {@link XQSequence#count}.
    */
    public int count()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "count()");
                // The count is formatted only after the delegate returns. If count() throws,
                // formatting is skipped and control goes to the matching catch.
                int retVal = spyObj.count();
                String retValString = toString(retVal);
                exitMethodCall(logId, "count()", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "count()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "count()", rte);
                throw rte;
            }
        }
        else {
            // Pass-through returns the delegate's count unchanged; the wrapper adds no caching.
            return spyObj.count();
        }
    }

    /**
        Wraps {@link XQSequence#first}.
    */
    public boolean first()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "first()");
                // Only the boolean outcome of the move is recorded, for example true when the
                // delegate reports it reached an item.
                boolean retVal = spyObj.first();
                String retValString = toString(retVal);
                exitMethodCall(logId, "first()", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "first()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "first()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.first();
        }
    }

    /**
        Wraps {@link XQSequence#getAtomicValue}.
    */
    public String getAtomicValue()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getAtomicValue()");
                // The string is returned exactly as the delegate produced it; only a formatted
                // copy reaches the log.
                String retVal = spyObj.getAtomicValue();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getAtomicValue()", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "getAtomicValue()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getAtomicValue()", rte);
                throw rte;
            }
        }
        else {
            // No formatting of the returned string happens when logging is off.
            return spyObj.getAtomicValue();
        }
    }

    /**
        Wraps {@link XQSequence#getBoolean}.
    */
    public boolean getBoolean()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getBoolean()");
                // Typed getters such as this one return primitives, so there is nothing to wrap;
                // the value is only formatted for the exit entry.
                boolean retVal = spyObj.getBoolean();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getBoolean()", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "getBoolean()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getBoolean()", rte);
                throw rte;
            }
        }
        else {
            // Primitive results pass straight through when logging is off.
            return spyObj.getBoolean();
        }
    }

    /**
        Wraps {@link XQSequence#getByte}.
    */
    public byte getByte()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getByte()");
                // The byte is formatted through the inherited toString overload for its argument
                // type before being returned.
                byte retVal = spyObj.getByte();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getByte()", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "getByte()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getByte()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getByte();
        }
    }

    /**
        Wraps {@link XQSequence#getDouble}.
    */
    public double getDouble()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getDouble()");
                // The double result is logged and returned unchanged; any formatting detail is
                // left to the inherited toString.
                double retVal = spyObj.getDouble();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getDouble()", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "getDouble()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getDouble()", rte);
                throw rte;
            }
        }
        else {
            // Pass-through with no conversion of the delegate's double.
            return spyObj.getDouble();
        }
    }

    /**
        Wraps {@link XQSequence#getFloat}.
    */
    public float getFloat()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getFloat()");
                // The float keeps its own type in both branches; it is not widened before being
                // returned.
                float retVal = spyObj.getFloat();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getFloat()", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "getFloat()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getFloat()", rte);
                throw rte;
            }
        }
        else {
            return spyObj.getFloat();
        }
    }

    /**
        Wraps {@link XQSequence#getInt}.
    */
    public int getInt()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getInt()");
                // The int result follows the same format-log-return order as the other typed
                // getters.
                int retVal = spyObj.getInt();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getInt()", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "getInt()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getInt()", rte);
                throw rte;
            }
        }
        else {
            // Direct delegation with logging off.
            return spyObj.getInt();
        }
    }

    /**
        Wraps {@link XQSequence#getItem}.
    */
    public XQItem getItem()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getItem()");
                XQItem retVal = spyObj.getItem();
                // A null item is logged as the literal text null and returned as null without
                // wrapping, so a SpyXQItem is built only around a real item.
                if (retVal == null) {
                    String retValString = "null";
                    exitMethodCall(logId, "getItem()", retValString);
                    return null;
                }
                // The caller receives a SpyXQItem built with this sequence as its logger instead
                // of the delegate's item, so later calls on that item go through a spy as well.
                retVal = new SpyXQItem(this, retVal);
                // The exit entry formats the spy wrapper, not the raw item.
                String retValString = toString(retVal);
                exitMethodCall(logId, "getItem()", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "getItem()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getItem()", rte);
                throw rte;
            }
        }
        else {
            // With logging off the raw item is returned unwrapped, so whether a caller holds a spy
            // depends on isLoggable at the moment of this call.
            return spyObj.getItem();
        }
    }

    /**
        Wraps {@link XQSequence#getItemAsStream}.
    */
    public XMLStreamReader getItemAsStream()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getItemAsStream()");
                XMLStreamReader retVal = spyObj.getItemAsStream();
                // The raw reader is formatted and the exit logged before any wrapping, so the log
                // always describes the delegate's reader.
                String retValString = toString(retVal);
                exitMethodCall(logId, "getItemAsStream()", retValString);
                // A SpyXMLStreamReader is returned only when both general logging and StAX logging
                // are on; otherwise the caller gets the delegate's reader.
                if (!isLogSTAX()) {
                    return retVal;
                }
                // The spy reader is constructed after the exit has been logged, so its creation is
                // not part of this call's logged span.
                return new SpyXMLStreamReader(this, retVal);
            }
            catch (XQException e) {
                exitMethodCall(logId, "getItemAsStream()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getItemAsStream()", rte);
                throw rte;
            }
        }
        else {
            // With logging off the delegate's reader is returned unwrapped even if StAX logging is
            // enabled.
            return spyObj.getItemAsStream();
        }
    }

    /**
        Wraps {@link XQSequence#getItemAsString}.
    */
    public String getItemAsString(Properties props)
        throws XQException
    {
        if (isLoggable()) {
            try {
                // The properties are formatted ahead of the call, and the same Properties object
                // is passed on to the delegate as given.
                String propsString = toString(props);
                enterMethodCall(logId, "getItemAsString(Properties props)",
                    "props : " + propsString);
                // The serialized text comes entirely from the delegate; this wrapper does not
                // alter it.
                String retVal = spyObj.getItemAsString(props);
                String retValString = toString(retVal);
                exitMethodCall(logId, "getItemAsString(Properties props)",
                    retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "getItemAsString(Properties props)", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getItemAsString(Properties props)",
                    rte);
                throw rte;
            }
        }
        else {
            // Pass-through with the caller's properties.
            return spyObj.getItemAsString(props);
        }
    }

    /**
        Wraps {@link XQSequence#getItemType}.
    */
    public XQItemType getItemType()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getItemType()");
                XQItemType retVal = spyObj.getItemType();
                // A null type is logged as null and returned unwrapped, mirroring getItem.
                if (retVal == null) {
                    String retValString = "null";
                    exitMethodCall(logId, "getItemType()", retValString);
                    return null;
                }
                // A non-null item type is replaced by a SpyXQItemType that uses this sequence as
                // its logger.
                retVal = new SpyXQItemType(this, retVal);
                String retValString = toString(retVal);
                exitMethodCall(logId, "getItemType()", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "getItemType()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getItemType()", rte);
                throw rte;
            }
        }
        else {
            // With logging off the delegate's item type object is returned as is.
            return spyObj.getItemType();
        }
    }

    /**
        Wraps {@link XQSequence#getLong}.
    */
    public long getLong()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getLong()");
                // The long result is formatted and logged, then returned unchanged.
                long retVal = spyObj.getLong();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getLong()", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "getLong()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getLong()", rte);
                throw rte;
            }
        }
        else {
            // Direct delegation.
            return spyObj.getLong();
        }
    }

    /**
        Wraps {@link XQSequence#getNode}.
    */
    public Node getNode()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getNode()");
                // A DOM node is returned as is, without a spy, in both branches; only its
                // formatted form reaches the log.
                Node retVal = spyObj.getNode();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getNode()", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "getNode()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getNode()", rte);
                throw rte;
            }
        }
        else {
            // Pass-through returns the delegate's node.
            return spyObj.getNode();
        }
    }

    /**
        Wraps {@link XQSequence#getNodeUri}.
    */
    public URI getNodeUri()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getNodeUri()");
                // The URI is returned unwrapped; only its formatted text is logged.
                URI retVal = spyObj.getNodeUri();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getNodeUri()", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "getNodeUri()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getNodeUri()", rte);
                throw rte;
            }
        }
        else {
            // Direct delegation.
            return spyObj.getNodeUri();
        }
    }

    /**
        Wraps {@link XQSequence#getObject}.
    */
    public Object getObject()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getObject()");
                // The object result is returned without any spy wrapping, unlike getItem, whatever
                // its runtime type.
                Object retVal = spyObj.getObject();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getObject()", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "getObject()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getObject()", rte);
                throw rte;
            }
        }
        else {
            // Pass-through returns the delegate's object.
            return spyObj.getObject();
        }
    }

    /**
        Wraps {@link XQSequence#getPosition}.
    */
    public int getPosition()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getPosition()");
                // The position is formatted after the delegate returns it; no position is tracked
                // here.
                int retVal = spyObj.getPosition();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getPosition()", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "getPosition()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getPosition()", rte);
                throw rte;
            }
        }
        else {
            // Direct delegation.
            return spyObj.getPosition();
        }
    }

    /**
        Wraps {@link XQSequence#getSequenceAsStream}.
    */
    public XMLStreamReader getSequenceAsStream()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getSequenceAsStream()");
                // The raw reader is formatted and logged first, following the same rule as
                // getItemAsStream.
                XMLStreamReader retVal = spyObj.getSequenceAsStream();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getSequenceAsStream()", retValString);
                // The reader is wrapped only when StAX logging is on.
                if (!isLogSTAX()) {
                    return retVal;
                }
                return new SpyXMLStreamReader(this, retVal);
            }
            catch (XQException e) {
                exitMethodCall(logId, "getSequenceAsStream()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getSequenceAsStream()", rte);
                throw rte;
            }
        }
        else {
            // With logging off the delegate's reader is returned unwrapped.
            return spyObj.getSequenceAsStream();
        }
    }

    /**
        Wraps {@link XQSequence#getSequenceAsString}.
    */
    public String getSequenceAsString(Properties props)
        throws XQException
    {
        if (isLoggable()) {
            try {
                // Properties are formatted into the entry before the delegate serializes the whole
                // sequence.
                String propsString = toString(props);
                enterMethodCall(logId, "getSequenceAsString(Properties props)",
                    "props : " + propsString);
                // The returned text is produced only by the delegate.
                String retVal = spyObj.getSequenceAsString(props);
                String retValString = toString(retVal);
                exitMethodCall(logId, "getSequenceAsString(Properties props)",
                    retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "getSequenceAsString(Properties props)",
                    e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getSequenceAsString(Properties props)",
                    rte);
                throw rte;
            }
        }
        else {
            // Pass-through with the caller's properties.
            return spyObj.getSequenceAsString(props);
        }
    }

    /**
        Wraps {@link XQSequence#getShort}.
    */
    public short getShort()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getShort()");
                // The short result is formatted and logged, then returned.
                short retVal = spyObj.getShort();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getShort()", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "getShort()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "getShort()", rte);
                throw rte;
            }
        }
        else {
            // Direct delegation.
            return spyObj.getShort();
        }
    }

    /**
        Wraps {@link XQSequence#instanceOf}.
    */
    public boolean instanceOf(XQItemType type)
        throws XQException
    {
        if (isLoggable()) {
            try {
                // The type is formatted and passed through unchanged. If the caller passes a
                // SpyXQItemType obtained from getItemType, the delegate receives that spy object.
                String typeString = toString(type);
                enterMethodCall(logId, "instanceOf(XQItemType type)",
                    "type : " + typeString);
                // The delegate alone decides the boolean outcome.
                boolean retVal = spyObj.instanceOf(type);
                String retValString = toString(retVal);
                exitMethodCall(logId, "instanceOf(XQItemType type)",
                    retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "instanceOf(XQItemType type)", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "instanceOf(XQItemType type)", rte);
                throw rte;
            }
        }
        else {
            // Pass-through with the caller's type argument.
            return spyObj.instanceOf(type);
        }
    }

    /**
        Wraps {@link XQSequence#isAfterLast}.
    */
    public boolean isAfterLast()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isAfterLast()");
                // The query result is logged as a boolean; calling it does not move any cursor in
                // this wrapper.
                boolean retVal = spyObj.isAfterLast();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isAfterLast()", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "isAfterLast()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "isAfterLast()", rte);
                throw rte;
            }
        }
        else {
            // Direct delegation.
            return spyObj.isAfterLast();
        }
    }

    /**
        Wraps {@link XQSequence#isBeforeFirst}.
    */
    public boolean isBeforeFirst()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isBeforeFirst()");
                // As with isAfterLast, only the boolean answer is logged.
                boolean retVal = spyObj.isBeforeFirst();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isBeforeFirst()", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "isBeforeFirst()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "isBeforeFirst()", rte);
                throw rte;
            }
        }
        else {
            // Direct delegation.
            return spyObj.isBeforeFirst();
        }
    }

    /**
        Wraps {@link XQSequence#isClosed}.
    */
    public boolean isClosed()
    {
        // isClosed declares no checked exception, so this is the one wrapped method here that
        // catches only RuntimeException.
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isClosed()");
                // Checking whether the sequence is closed is logged like any other call, so
                // frequent polling adds log entries.
                boolean retVal = spyObj.isClosed();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isClosed()", retValString);
                return retVal;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "isClosed()", rte);
                throw rte;
            }
        }
        else {
            // Direct delegation.
            return spyObj.isClosed();
        }
    }

    /**
        Wraps {@link XQSequence#isFirst}.
    */
    public boolean isFirst()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isFirst()");
                // The boolean answer is formatted and logged before being returned.
                boolean retVal = spyObj.isFirst();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isFirst()", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "isFirst()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "isFirst()", rte);
                throw rte;
            }
        }
        else {
            // Direct delegation.
            return spyObj.isFirst();
        }
    }

    /**
        Wraps {@link XQSequence#isLast}.
    */
    public boolean isLast()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isLast()");
                // Same logging as isFirst, with its own signature text.
                boolean retVal = spyObj.isLast();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isLast()", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "isLast()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "isLast()", rte);
                throw rte;
            }
        }
        else {
            // Direct delegation.
            return spyObj.isLast();
        }
    }

    /**
        Wraps {@link XQSequence#isOnItem}.
    */
    public boolean isOnItem()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isOnItem()");
                // The boolean answer is logged before being returned.
                boolean retVal = spyObj.isOnItem();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isOnItem()", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "isOnItem()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "isOnItem()", rte);
                throw rte;
            }
        }
        else {
            // Direct delegation.
            return spyObj.isOnItem();
        }
    }

    /**
        Wraps {@link XQSequence#isScrollable}.
    */
    public boolean isScrollable()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isScrollable()");
                // The delegate's scrollability answer is logged and returned unchanged.
                boolean retVal = spyObj.isScrollable();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isScrollable()", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "isScrollable()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "isScrollable()", rte);
                throw rte;
            }
        }
        else {
            // Direct delegation.
            return spyObj.isScrollable();
        }
    }

    /**
        Wraps {@link XQSequence#last}.
    */
    public boolean last()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "last()");
                // The move result is logged as a boolean.
                boolean retVal = spyObj.last();
                String retValString = toString(retVal);
                exitMethodCall(logId, "last()", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "last()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "last()", rte);
                throw rte;
            }
        }
        else {
            // Direct delegation.
            return spyObj.last();
        }
    }

    /**
        Wraps {@link XQSequence#next}.
    */
    public boolean next()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "next()");
                // Each call of next is logged separately, so iterating over n items writes about
                // n+1 entry and exit pairs, counting the final call that returns false.
                boolean retVal = spyObj.next();
                String retValString = toString(retVal);
                exitMethodCall(logId, "next()", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "next()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "next()", rte);
                throw rte;
            }
        }
        else {
            // Direct delegation.
            return spyObj.next();
        }
    }

    /**
        Wraps {@link XQSequence#previous}.
    */
    public boolean previous()
        throws XQException
    {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "previous()");
                // The move result is logged as a boolean.
                boolean retVal = spyObj.previous();
                String retValString = toString(retVal);
                exitMethodCall(logId, "previous()", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "previous()", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "previous()", rte);
                throw rte;
            }
        }
        else {
            // Direct delegation.
            return spyObj.previous();
        }
    }

    /**
        Wraps {@link XQSequence#relative}.
    */
    public boolean relative(int itempos)
        throws XQException
    {
        if (isLoggable()) {
            try {
                // As in absolute, the offset is formatted into the entry; a negative offset is
                // logged and forwarded without any check here.
                String itemposString = toString(itempos);
                enterMethodCall(logId, "relative(int itempos)",
                    "itempos : " + itemposString);
                // How the offset moves the cursor is decided entirely by the delegate.
                boolean retVal = spyObj.relative(itempos);
                String retValString = toString(retVal);
                exitMethodCall(logId, "relative(int itempos)", retValString);
                return retVal;
            }
            catch (XQException e) {
                exitMethodCall(logId, "relative(int itempos)", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "relative(int itempos)", rte);
                throw rte;
            }
        }
        else {
            // Pass-through with the caller's offset.
            return spyObj.relative(itempos);
        }
    }

    /**
        Wraps {@link XQSequence#writeItem(OutputStream, Properties)}.
    */
    public void writeItem(OutputStream os, Properties props)
        throws XQException
    {
        if (isLoggable()) {
            try {
                // Both arguments are formatted before the entry. The two-argument form of
                // enterMethodCall takes them as an array with one labelled string per parameter,
                // in parameter order.
                String osString = toString(os);
                String propsString = toString(props);
                enterMethodCall(logId, 
                    "writeItem(OutputStream os, Properties props)",
                    new String[] {
                        "os : " + osString,
                        "props : " + propsString,
                    });
                // The stream goes to the delegate unwrapped, so the bytes written are not logged,
                // only the call itself.
                spyObj.writeItem(os, props);
                String retValString = (String) null;
                exitMethodCall(logId,
                    "writeItem(OutputStream os, Properties props)",
                    retValString);
            }
            catch (XQException e) {
                exitMethodCall(logId,
                    "writeItem(OutputStream os, Properties props)", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId,
                    "writeItem(OutputStream os, Properties props)", rte);
                throw rte;
            }
        }
        else {
            // Pass-through with the caller's stream and properties.
            spyObj.writeItem(os, props);
        }
    }

    /**
        Wraps {@link XQSequence#writeItem(Writer, Properties)}.
    */
    public void writeItem(Writer ow, Properties props)
        throws XQException
    {
        if (isLoggable()) {
            try {
                // The character-writer overload logs its writer under the label ow; otherwise it
                // matches the stream overload.
                String owString = toString(ow);
                String propsString = toString(props);
                enterMethodCall(logId,
                    "writeItem(Writer ow, Properties props)",
                    new String[] {
                        "ow : " + owString,
                        "props : " + propsString,
                    });
                // The writer is passed through unwrapped.
                spyObj.writeItem(ow, props);
                String retValString = (String) null;
                exitMethodCall(logId,
                    "writeItem(Writer ow, Properties props)", retValString);
            }
            catch (XQException e) {
                exitMethodCall(logId,
                    "writeItem(Writer ow, Properties props)", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId,
                    "writeItem(Writer ow, Properties props)", rte);
                throw rte;
            }
        }
        else {
            // Direct delegation.
            spyObj.writeItem(ow, props);
        }
    }

    /**
        Wraps {@link XQSequence#writeItemToResult}.
    */
    public void writeItemToResult(Result result)
        throws XQException
    {
        if (isLoggable()) {
            try {
                // The Result is formatted for the entry and then passed to the delegate unchanged.
                String resultString = toString(result);
                enterMethodCall(logId, "writeItemToResult(Result result)",
                    "result : " + resultString);
                spyObj.writeItemToResult(result);
                String retValString = (String) null;
                exitMethodCall(logId, "writeItemToResult(Result result)",
                    retValString);
            }
            catch (XQException e) {
                exitMethodCall(logId, "writeItemToResult(Result result)", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "writeItemToResult(Result result)", rte);
                throw rte;
            }
        }
        else {
            // Direct delegation.
            spyObj.writeItemToResult(result);
        }
    }

    /**
        Wraps {@link XQSequence#writeItemToSAX}.
    */
    public void writeItemToSAX(ContentHandler saxhdlr)
        throws XQException
    {
        if (isLoggable()) {
            try {
                // The handler is formatted before it may be replaced, so the entry shows the
                // caller's handler, not the spy.
                String saxhdlrString = toString(saxhdlr);
                // Wrapping happens only when SAX logging is on and a handler was supplied. A null
                // handler is forwarded as null, so the delegate sees exactly what the caller
                // passed.
                if (isLogSAX() && saxhdlr != null) {
                    // Reassigning the parameter means the delegate call below receives the spy
                    // whenever one was built.
                    saxhdlr = new SpyContentHandler(this, saxhdlr);
                }
                enterMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)",
                    "saxhdlr : " + saxhdlrString);
                // The delegate writes its events to the possibly wrapped handler.
                spyObj.writeItemToSAX(saxhdlr);
                String retValString = (String) null;
                exitMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)",
                    retValString);
            }
            catch (XQException e) {
                exitMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)",
                    e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "writeItemToSAX(ContentHandler saxhdlr)",
                    rte);
                throw rte;
            }
        }
        else {
            // With logging off the caller's handler reaches the delegate unwrapped, even if SAX
            // logging is configured.
            spyObj.writeItemToSAX(saxhdlr);
        }
    }

    /**
        Wraps {@link XQSequence#writeSequence(OutputStream, Properties)}.
    */
    public void writeSequence(OutputStream os, Properties props)
        throws XQException
    {
        if (isLoggable()) {
            try {
                // Whole-sequence counterpart of the OutputStream writeItem, formatting and logging
                // both arguments in order.
                String osString = toString(os);
                String propsString = toString(props);
                enterMethodCall(logId,
                    "writeSequence(OutputStream os, Properties props)",
                    new String[] {
                        "os : " + osString,
                        "props : " + propsString,
                    });
                // The stream goes to the delegate unwrapped.
                spyObj.writeSequence(os, props);
                String retValString = (String) null;
                exitMethodCall(logId,
                    "writeSequence(OutputStream os, Properties props)",
                    retValString);
            }
            catch (XQException e) {
                exitMethodCall(logId,
                    "writeSequence(OutputStream os, Properties props)", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId,
                    "writeSequence(OutputStream os, Properties props)", rte);
                throw rte;
            }
        }
        else {
            // Direct delegation.
            spyObj.writeSequence(os, props);
        }
    }

    /**
        Wraps {@link XQSequence#writeSequence(Writer, Properties)}.
    */
    public void writeSequence(Writer ow, Properties props)
        throws XQException
    {
        if (isLoggable()) {
            try {
                // Writer overload for the whole sequence, logging its writer under the label ow.
                String owString = toString(ow);
                String propsString = toString(props);
                enterMethodCall(logId,
                    "writeSequence(Writer ow, Properties props)",
                    new String[] {
                        "ow : " + owString,
                        "props : " + propsString,
                    });
                // The writer is passed through unwrapped.
                spyObj.writeSequence(ow, props);
                String retValString = (String) null;
                exitMethodCall(logId,
                    "writeSequence(Writer ow, Properties props)", retValString);
            }
            catch (XQException e) {
                exitMethodCall(logId,
                    "writeSequence(Writer ow, Properties props)", e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId,
                    "writeSequence(Writer ow, Properties props)", rte);
                throw rte;
            }
        }
        else {
            // Direct delegation.
            spyObj.writeSequence(ow, props);
        }
    }

    /**
        Wraps {@link XQSequence#writeSequenceToResult}.
    */
    public void writeSequenceToResult(Result result)
        throws XQException
    {
        if (isLoggable()) {
            try {
                // The Result is formatted, then passed unchanged for the whole sequence.
                String resultString = toString(result);
                enterMethodCall(logId, "writeSequenceToResult(Result result)",
                    "result : " + resultString);
                spyObj.writeSequenceToResult(result);
                String retValString = (String) null;
                exitMethodCall(logId, "writeSequenceToResult(Result result)",
                    retValString);
            }
            catch (XQException e) {
                exitMethodCall(logId, "writeSequenceToResult(Result result)",
                    e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "writeSequenceToResult(Result result)",
                    rte);
                throw rte;
            }
        }
        else {
            // Direct delegation.
            spyObj.writeSequenceToResult(result);
        }
    }

    /**
        Wraps {@link XQSequence#writeSequenceToSAX}.
    */
    public void writeSequenceToSAX(ContentHandler saxhdlr)
        throws XQException
    {
        if (isLoggable()) {
            try {
                // As in writeItemToSAX, the caller's handler is formatted before it may be
                // wrapped.
                String saxhdlrString = toString(saxhdlr);
                // A spy handler is built only with SAX logging on and a non-null handler.
                if (isLogSAX() && saxhdlr != null) {
                    saxhdlr = new SpyContentHandler(this, saxhdlr);
                }
                enterMethodCall(logId,
                    "writeSequenceToSAX(ContentHandler saxhdlr)",
                    "saxhdlr : " + saxhdlrString);
                // The delegate receives the spy handler when one was built, otherwise the caller's
                // own handler.
                spyObj.writeSequenceToSAX(saxhdlr);
                String retValString = (String) null;
                exitMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)",
                    retValString);
            }
            catch (XQException e) {
                exitMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)",
                    e);
                throw e;
            }
            catch (RuntimeException rte) {
                exitMethodCall(logId, "writeSequenceToSAX(ContentHandler saxhdlr)",
                    rte);
                throw rte;
            }
        }
        else {
            // With logging off the caller's handler is forwarded unwrapped.
            spyObj.writeSequenceToSAX(saxhdlr);
        }
    }

    /**
     * Returns the per-instance label, so printing this wrapper yields text such as XQSequence(2)
     * and shows nothing of the delegate. It is declared final so subclasses keep that label.
     */
    public final String toString() {
        return logId;
    }


}
