/*
 * Wraps an XQResultSequence so that each interface call can be traced through the inherited Logger
 * hooks while the wrapped sequence does the real work. Every method first asks isLoggable(); when
 * that is false it forwards to spyObj and returns its result, so nothing is logged and nothing is
 * wrapped. When it is true the method formats its arguments, calls enterMethodCall, forwards,
 * formats the result, calls exitMethodCall and returns; an XQException or RuntimeException is
 * handed to exitMethodCall and rethrown unchanged. Connections and item types are wrapped in
 * sibling spy classes that receive this object as their Logger; items are wrapped without a null
 * check; STAX readers and SAX handlers are wrapped only under extra flags.
 */
package com.qualabex.xquery.spy.ddxq3;

import com.qualabex.xquery3.XQConnection;
import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQItem;
import com.qualabex.xquery3.XQItemType;
import com.qualabex.xquery3.XQResultSequence;
import com.qualabex.xquery3.XQWarning;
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
 * Logging wrapper around an XQResultSequence: every call is traced on entry and exit
 * when logging is enabled, otherwise it is passed straight through to the delegate.
 */
class SpyXQResultSequence extends Logger implements XQResultSequence {

    /**
     * Shared by every instance and read and incremented only under the class lock in the
     * constructor, so two wrappers never get the same number; the first wrapper is numbered 0, the
     * second 1, and so on.
     */
    private static int instanceCount = 0;
    /**
     * Label passed as the first argument of every enter and exit log call, for example
     * "XQResultSequence(0)" for the first instance, so log lines from several sequences open at
     * once can be told apart.
     */
    private final String logId;
    /**
     * Wrapped sequence; every method ends by calling the same-named method on it, whether or not
     * logging is on. It is set once in the constructor and never reassigned in the code here.
     */
    private XQResultSequence spyObj;

    /**
     * The given logger goes to the Logger superclass and the delegate is stored as passed in; the
     * numbered label is fixed here, so a wrapper keeps the same label for its whole life.
     */
    SpyXQResultSequence(final Logger logger, final XQResultSequence resultSequence) {
        super(logger);
        // Locking on the class object rather than on this makes the read and post-increment of the
        // shared counter atomic across all instances; without it two constructors running at once
        // could read the same count and log under one label.
        synchronized (SpyXQResultSequence.class) {
            this.logId = "XQResultSequence(" + (instanceCount++) + ")";
        }
        spyObj = resultSequence;
    }

    /**
     * Moves the cursor to an absolute position. In the logged path the argument is formatted
     * before the enter call so the entry line carries "itempos : <value>", and the boolean outcome
     * is formatted for the exit line; relative follows the same steps.
     */
    @Override
    public boolean absolute(final int itempos) throws XQException {
        // Fast path when tracing is off: the call is forwarded directly, and any exception passes
        // through without an exit record.
        if (!this.isLoggable()) {
            return spyObj.absolute(itempos);
        }
        try {
            // Formatting happens inside the try, so a RuntimeException thrown while formatting is
            // also reported through exitMethodCall and rethrown, even though no entry line was
            // written.
            final String itemposString = toString(itempos);
            this.enterMethodCall(this.logId, "absolute(int itempos)", "itempos : " + itemposString);
            final boolean retVal = spyObj.absolute(itempos);
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "absolute(int itempos)", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "absolute(int itempos)", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "absolute(int itempos)", rte);
            throw rte;
        }
    }

    /**
     * Void cursor move; logged as an entry with no argument text followed by an exit whose result
     * is null.
     */
    @Override
    public void afterLast() throws XQException {
        if (!this.isLoggable()) {
            spyObj.afterLast();
            return;
        }
        try {
            this.enterMethodCall(this.logId, "afterLast()");
            spyObj.afterLast();
            // Void methods report a null result. The String-typed local selects the String
            // overload of exitMethodCall; a bare null literal would match the String, XQException
            // and RuntimeException overloads alike and would not compile.
            final String retValString = (String) null;
            this.exitMethodCall(this.logId, "afterLast()", retValString);
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "afterLast()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "afterLast()", rte);
            throw rte;
        }
    }

    /**
     * Same void pattern as afterLast: no arguments to format, a null result on exit, and both
     * exception kinds logged then rethrown.
     */
    @Override
    public void beforeFirst() throws XQException {
        if (!this.isLoggable()) {
            spyObj.beforeFirst();
            return;
        }
        try {
            this.enterMethodCall(this.logId, "beforeFirst()");
            spyObj.beforeFirst();
            final String retValString = (String) null;
            this.exitMethodCall(this.logId, "beforeFirst()", retValString);
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "beforeFirst()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "beforeFirst()", rte);
            throw rte;
        }
    }

    /**
     * Clears the delegate's warnings; only the call itself is traced, since there is nothing to
     * return or format.
     */
    @Override
    public void clearWarnings() throws XQException {
        if (!this.isLoggable()) {
            spyObj.clearWarnings();
            return;
        }
        try {
            this.enterMethodCall(this.logId, "clearWarnings()");
            spyObj.clearWarnings();
            final String retValString = (String) null;
            this.exitMethodCall(this.logId, "clearWarnings()", retValString);
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "clearWarnings()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "clearWarnings()", rte);
            throw rte;
        }
    }

    /**
     * Closes only the delegate. This wrapper keeps no state of its own to release, and isClosed
     * below asks the delegate, so closed-ness is always read from spyObj.
     */
    @Override
    public void close() throws XQException {
        if (!this.isLoggable()) {
            spyObj.close();
            return;
        }
        try {
            this.enterMethodCall(this.logId, "close()");
            spyObj.close();
            final String retValString = (String) null;
            this.exitMethodCall(this.logId, "close()", retValString);
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "close()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "close()", rte);
            throw rte;
        }
    }

    /**
     * Returns the delegate's item count unchanged; toString(int) is chosen at compile time from
     * the declared int type to render it for the exit line.
     */
    @Override
    public int count() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.count();
        }
        try {
            this.enterMethodCall(this.logId, "count()");
            final int retVal = spyObj.count();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "count()", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "count()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "count()", rte);
            throw rte;
        }
    }

    /**
     * The boolean result of the move is both logged and returned; false is passed back as-is, with
     * no extra handling here.
     */
    @Override
    public boolean first() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.first();
        }
        try {
            this.enterMethodCall(this.logId, "first()");
            final boolean retVal = spyObj.first();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "first()", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "first()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "first()", rte);
            throw rte;
        }
    }

    /**
     * The caller receives the delegate's own string; the formatted copy is used only for the exit
     * line, so the text that toString produces never changes the returned value.
     */
    @Override
    public String getAtomicValue() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.getAtomicValue();
        }
        try {
            this.enterMethodCall(this.logId, "getAtomicValue()");
            final String retVal = spyObj.getAtomicValue();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "getAtomicValue()", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "getAtomicValue()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "getAtomicValue()", rte);
            throw rte;
        }
    }

    /**
     * The boolean overload of toString renders the value; the primitive is returned exactly as the
     * delegate produced it.
     */
    @Override
    public boolean getBoolean() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.getBoolean();
        }
        try {
            this.enterMethodCall(this.logId, "getBoolean()");
            final boolean retVal = spyObj.getBoolean();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "getBoolean()", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "getBoolean()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "getBoolean()", rte);
            throw rte;
        }
    }

    /**
     * Declared byte, so the byte overload of toString is selected statically; the value is
     * returned without widening.
     */
    @Override
    public byte getByte() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.getByte();
        }
        try {
            this.enterMethodCall(this.logId, "getByte()");
            final byte retVal = spyObj.getByte();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "getByte()", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "getByte()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "getByte()", rte);
            throw rte;
        }
    }

    /**
     * Only a non-null connection is wrapped, in a SpyXQConnection carrying this object as its
     * Logger. When logging is off the raw connection is returned, so whether the caller gets a
     * traced connection depends on isLoggable() at the time of this call.
     */
    @Override
    public XQConnection getConnection() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.getConnection();
        }
        try {
            this.enterMethodCall(this.logId, "getConnection()");
            final XQConnection retVal = spyObj.getConnection();
            // A null connection is logged as the literal "null" without calling toString and
            // returned as null, so no wrapper is ever built around null.
            if (retVal == null) {
                final String retValString = "null";
                this.exitMethodCall(this.logId, "getConnection()", retValString);
                return null;
            } else {
                // The exit line shows the wrapper's formatted form rather than the raw delegate's,
                // and the wrapper is what the caller receives.
                final XQConnection retSpyVal = new SpyXQConnection(this, retVal);
                final String retValString = toString(retSpyVal);
                this.exitMethodCall(this.logId, "getConnection()", retValString);
                return retSpyVal;
            }
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "getConnection()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "getConnection()", rte);
            throw rte;
        }
    }

    /**
     * Double result formatted with the double overload of toString and returned unchanged.
     */
    @Override
    public double getDouble() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.getDouble();
        }
        try {
            this.enterMethodCall(this.logId, "getDouble()");
            final double retVal = spyObj.getDouble();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "getDouble()", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "getDouble()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "getDouble()", rte);
            throw rte;
        }
    }

    /**
     * Float counterpart of getDouble: formatted for the exit line, returned untouched.
     */
    @Override
    public float getFloat() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.getFloat();
        }
        try {
            this.enterMethodCall(this.logId, "getFloat()");
            final float retVal = spyObj.getFloat();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "getFloat()", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "getFloat()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "getFloat()", rte);
            throw rte;
        }
    }

    /**
     * Int result formatted with toString(int) and returned untouched.
     */
    @Override
    public int getInt() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.getInt();
        }
        try {
            this.enterMethodCall(this.logId, "getInt()");
            final int retVal = spyObj.getInt();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "getInt()", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "getInt()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "getInt()", rte);
            throw rte;
        }
    }

    /**
     * Wrapping happens only in the logged path; with logging off the delegate's item is returned
     * directly.
     */
    @Override
    public XQItem getItem() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.getItem();
        }
        try {
            this.enterMethodCall(this.logId, "getItem()");
            // The delegate's item is cast to DDXQResultItem before being wrapped in
            // SpyXQResultItem. If the delegate returns another XQItem implementation, the
            // ClassCastException is a RuntimeException and goes through the rte branch below,
            // logged and then rethrown.
            final XQItem retVal = new SpyXQResultItem(this, (DDXQResultItem)spyObj.getItem());
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "getItem()", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "getItem()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "getItem()", rte);
            throw rte;
        }
    }

    /**
     * Returns a STAX reader over the current item. The reader is logged in its raw form first;
     * only afterwards, and only when isLogSTAX() holds, is it wrapped in SpyXMLStreamReader with
     * this object as its Logger.
     */
    @Override
    public XMLStreamReader getItemAsStream() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.getItemAsStream();
        }
        try {
            this.enterMethodCall(this.logId, "getItemAsStream()");
            final XMLStreamReader retVal = spyObj.getItemAsStream();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "getItemAsStream()", retValString);
            // With STAX logging off, the caller gets the delegate's reader unchanged even though
            // the call itself was traced.
            if (!this.isLogSTAX()) {
                return retVal;
            } else {
                return new SpyXMLStreamReader(this, retVal);
            }
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "getItemAsStream()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "getItemAsStream()", rte);
            throw rte;
        }
    }

    /**
     * props is formatted for the entry line and forwarded as received; the serialized item string
     * is returned exactly as the delegate produced it.
     */
    @Override
    public String getItemAsString(final Properties props) throws XQException {
        if (!this.isLoggable()) {
            return spyObj.getItemAsString(props);
        }
        try {
            final String propsString = toString(props);
            this.enterMethodCall(this.logId, "getItemAsString(Properties props)", "props : " + propsString);
            final String retVal = spyObj.getItemAsString(props);
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "getItemAsString(Properties props)", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "getItemAsString(Properties props)", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "getItemAsString(Properties props)", rte);
            throw rte;
        }
    }

    /**
     * Mirrors getConnection: a non-null item type is wrapped in SpyXQItemType, null is logged as
     * the literal "null" and returned as null, and with logging off the raw type is returned.
     */
    @Override
    public XQItemType getItemType() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.getItemType();
        }
        try {
            this.enterMethodCall(this.logId, "getItemType()");
            final XQItemType retVal = spyObj.getItemType();
            if (retVal == null) {
                final String retValString = "null";
                this.exitMethodCall(this.logId, "getItemType()", retValString);
                return null;
            } else {
                // The exit line shows the wrapper's formatted form, and the caller receives the
                // wrapper rather than the delegate's object.
                final XQItemType retSpyVal = new SpyXQItemType(this, retVal);
                final String retValString = toString(retSpyVal);
                this.exitMethodCall(this.logId, "getItemType()", retValString);
                return retSpyVal;
            }
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "getItemType()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "getItemType()", rte);
            throw rte;
        }
    }

    /**
     * Long result formatted with toString(long) and returned unchanged.
     */
    @Override
    public long getLong() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.getLong();
        }
        try {
            this.enterMethodCall(this.logId, "getLong()");
            final long retVal = spyObj.getLong();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "getLong()", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "getLong()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "getLong()", rte);
            throw rte;
        }
    }

    /**
     * The DOM node is returned unwrapped even in the logged path; only its formatted text appears
     * on the exit line.
     */
    @Override
    public Node getNode() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.getNode();
        }
        try {
            this.enterMethodCall(this.logId, "getNode()");
            final Node retVal = spyObj.getNode();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "getNode()", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "getNode()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "getNode()", rte);
            throw rte;
        }
    }

    /**
     * URI returned as received from the delegate; formatting is used only for the log.
     */
    @Override
    public URI getNodeUri() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.getNodeUri();
        }
        try {
            this.enterMethodCall(this.logId, "getNodeUri()");
            final URI retVal = spyObj.getNodeUri();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "getNodeUri()", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "getNodeUri()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "getNodeUri()", rte);
            throw rte;
        }
    }

    /**
     * Declared Object, so the Object overload of toString formats whatever runtime type the
     * delegate returns; the object itself is passed back unwrapped.
     */
    @Override
    public Object getObject() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.getObject();
        }
        try {
            this.enterMethodCall(this.logId, "getObject()");
            final Object retVal = spyObj.getObject();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "getObject()", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "getObject()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "getObject()", rte);
            throw rte;
        }
    }

    /**
     * Cursor position reported by the delegate, logged and returned without change.
     */
    @Override
    public int getPosition() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.getPosition();
        }
        try {
            this.enterMethodCall(this.logId, "getPosition()");
            final int retVal = spyObj.getPosition();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "getPosition()", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "getPosition()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "getPosition()", rte);
            throw rte;
        }
    }

    /**
     * Same two-stage handling as getItemAsStream, but over the whole sequence: log the raw reader,
     * then wrap it only when isLogSTAX() holds.
     */
    @Override
    public XMLStreamReader getSequenceAsStream() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.getSequenceAsStream();
        }
        try {
            this.enterMethodCall(this.logId, "getSequenceAsStream()");
            final XMLStreamReader retVal = spyObj.getSequenceAsStream();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "getSequenceAsStream()", retValString);
            // With STAX logging off the delegate's reader is returned directly.
            if (!this.isLogSTAX()) {
                return retVal;
            } else {
                return new SpyXMLStreamReader(this, retVal);
            }
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "getSequenceAsStream()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "getSequenceAsStream()", rte);
            throw rte;
        }
    }

    /**
     * Serializes the whole sequence; props is formatted for the entry line, and the resulting
     * string is returned as produced.
     */
    @Override
    public String getSequenceAsString(final Properties props) throws XQException {
        if (!this.isLoggable()) {
            return spyObj.getSequenceAsString(props);
        }
        try {
            final String propsString = toString(props);
            this.enterMethodCall(this.logId, "getSequenceAsString(Properties props)", "props : " + propsString);
            final String retVal = spyObj.getSequenceAsString(props);
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "getSequenceAsString(Properties props)", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "getSequenceAsString(Properties props)", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "getSequenceAsString(Properties props)", rte);
            throw rte;
        }
    }

    /**
     * Short result formatted with toString(short) and returned unchanged.
     */
    @Override
    public short getShort() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.getShort();
        }
        try {
            this.enterMethodCall(this.logId, "getShort()");
            final short retVal = spyObj.getShort();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "getShort()", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "getShort()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "getShort()", rte);
            throw rte;
        }
    }

    /**
     * The warning object is returned unwrapped; only its formatted text is logged.
     */
    @Override
    public XQWarning getWarnings() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.getWarnings();
        }
        try {
            this.enterMethodCall(this.logId, "getWarnings()");
            final XQWarning retVal = spyObj.getWarnings();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "getWarnings()", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "getWarnings()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "getWarnings()", rte);
            throw rte;
        }
    }

    /**
     * The type argument is formatted and forwarded as received, never unwrapped, so an item type
     * obtained from getItemType in logged mode reaches the delegate as the SpyXQItemType wrapper.
     */
    @Override
    public boolean instanceOf(final XQItemType type) throws XQException {
        if (!this.isLoggable()) {
            return spyObj.instanceOf(type);
        }
        try {
            final String typeString = toString(type);
            this.enterMethodCall(this.logId, "instanceOf(XQItemType type)", "type : " + typeString);
            final boolean retVal = spyObj.instanceOf(type);
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "instanceOf(XQItemType type)", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "instanceOf(XQItemType type)", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "instanceOf(XQItemType type)", rte);
            throw rte;
        }
    }

    /**
     * State query: forwards, logs the boolean, and returns it.
     */
    @Override
    public boolean isAfterLast() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.isAfterLast();
        }
        try {
            this.enterMethodCall(this.logId, "isAfterLast()");
            final boolean retVal = spyObj.isAfterLast();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "isAfterLast()", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "isAfterLast()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "isAfterLast()", rte);
            throw rte;
        }
    }

    /**
     * State query matching isAfterLast: the boolean is logged and returned.
     */
    @Override
    public boolean isBeforeFirst() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.isBeforeFirst();
        }
        try {
            this.enterMethodCall(this.logId, "isBeforeFirst()");
            final boolean retVal = spyObj.isBeforeFirst();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "isBeforeFirst()", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "isBeforeFirst()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "isBeforeFirst()", rte);
            throw rte;
        }
    }

    /**
     * Declares no XQException, so the logged path catches only RuntimeException; it is logged and
     * rethrown like in the other methods.
     */
    @Override
    public boolean isClosed() {
        if (!this.isLoggable()) {
            return spyObj.isClosed();
        }
        try {
            this.enterMethodCall(this.logId, "isClosed()");
            final boolean retVal = spyObj.isClosed();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "isClosed()", retValString);
            return retVal;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "isClosed()", rte);
            throw rte;
        }
    }

    /**
     * Boolean state query, traced with no arguments.
     */
    @Override
    public boolean isFirst() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.isFirst();
        }
        try {
            this.enterMethodCall(this.logId, "isFirst()");
            final boolean retVal = spyObj.isFirst();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "isFirst()", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "isFirst()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "isFirst()", rte);
            throw rte;
        }
    }

    /**
     * Boolean state query; the delegate decides the answer, and this wrapper only logs it.
     */
    @Override
    public boolean isLast() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.isLast();
        }
        try {
            this.enterMethodCall(this.logId, "isLast()");
            final boolean retVal = spyObj.isLast();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "isLast()", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "isLast()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "isLast()", rte);
            throw rte;
        }
    }

    /**
     * Reports whether the cursor sits on an item; logged and returned as the delegate gives it.
     */
    @Override
    public boolean isOnItem() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.isOnItem();
        }
        try {
            this.enterMethodCall(this.logId, "isOnItem()");
            final boolean retVal = spyObj.isOnItem();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "isOnItem()", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "isOnItem()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "isOnItem()", rte);
            throw rte;
        }
    }

    /**
     * Boolean query on the delegate's scrollability, traced and returned.
     */
    @Override
    public boolean isScrollable() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.isScrollable();
        }
        try {
            this.enterMethodCall(this.logId, "isScrollable()");
            final boolean retVal = spyObj.isScrollable();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "isScrollable()", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "isScrollable()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "isScrollable()", rte);
            throw rte;
        }
    }

    /**
     * Cursor move to the last item; the boolean outcome is logged and returned.
     */
    @Override
    public boolean last() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.last();
        }
        try {
            this.enterMethodCall(this.logId, "last()");
            final boolean retVal = spyObj.last();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "last()", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "last()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "last()", rte);
            throw rte;
        }
    }

    /**
     * Each cursor move is logged separately, so a while(next()) loop over three items writes four
     * next() entry and exit pairs, the last with false.
     */
    @Override
    public boolean next() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.next();
        }
        try {
            this.enterMethodCall(this.logId, "next()");
            final boolean retVal = spyObj.next();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "next()", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "next()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "next()", rte);
            throw rte;
        }
    }

    /**
     * Backward cursor move, traced the same way as next.
     */
    @Override
    public boolean previous() throws XQException {
        if (!this.isLoggable()) {
            return spyObj.previous();
        }
        try {
            this.enterMethodCall(this.logId, "previous()");
            final boolean retVal = spyObj.previous();
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "previous()", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "previous()", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "previous()", rte);
            throw rte;
        }
    }

    /**
     * Same steps as absolute: the offset is formatted for the entry line, then the boolean outcome
     * for the exit line.
     */
    @Override
    public boolean relative(final int itempos) throws XQException {
        if (!this.isLoggable()) {
            return spyObj.relative(itempos);
        }
        try {
            final String itemposString = toString(itempos);
            this.enterMethodCall(this.logId, "relative(int itempos)", "itempos : " + itemposString);
            final boolean retVal = spyObj.relative(itempos);
            final String retValString = toString(retVal);
            this.exitMethodCall(this.logId, "relative(int itempos)", retValString);
            return retVal;
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "relative(int itempos)", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "relative(int itempos)", rte);
            throw rte;
        }
    }

    /**
     * With two arguments the String[] overload of enterMethodCall is used, one "name : value"
     * entry per parameter in declaration order; the stream itself is forwarded unwrapped.
     */
    @Override
    public void writeItem(final OutputStream os, final Properties props) throws XQException {
        if (!this.isLoggable()) {
            spyObj.writeItem(os, props);
            return;
        }
        try {
            final String osString = toString(os);
            final String propsString = toString(props);
            this.enterMethodCall(this.logId, "writeItem(OutputStream os, Properties props)", new String[] { "os : " + osString, "props : " + propsString });
            spyObj.writeItem(os, props);
            // Null result for the void call; the String type picks the String overload of
            // exitMethodCall.
            final String retValString = (String) null;
            this.exitMethodCall(this.logId, "writeItem(OutputStream os, Properties props)", retValString);
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "writeItem(OutputStream os, Properties props)", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "writeItem(OutputStream os, Properties props)", rte);
            throw rte;
        }
    }

    /**
     * Writer counterpart of the OutputStream writeItem: both arguments formatted into the String[]
     * entry record, and the writer passed through unwrapped.
     */
    @Override
    public void writeItem(final Writer ow, final Properties props) throws XQException {
        if (!this.isLoggable()) {
            spyObj.writeItem(ow, props);
            return;
        }
        try {
            final String owString = toString(ow);
            final String propsString = toString(props);
            this.enterMethodCall(this.logId, "writeItem(Writer ow, Properties props)", new String[] { "ow : " + owString, "props : " + propsString });
            spyObj.writeItem(ow, props);
            final String retValString = (String) null;
            this.exitMethodCall(this.logId, "writeItem(Writer ow, Properties props)", retValString);
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "writeItem(Writer ow, Properties props)", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "writeItem(Writer ow, Properties props)", rte);
            throw rte;
        }
    }

    /**
     * The Result is forwarded unwrapped; only its formatted form is logged.
     */
    @Override
    public void writeItemToResult(final Result result) throws XQException {
        if (!this.isLoggable()) {
            spyObj.writeItemToResult(result);
            return;
        }
        try {
            final String resultString = toString(result);
            this.enterMethodCall(this.logId, "writeItemToResult(Result result)", "result : " + resultString);
            spyObj.writeItemToResult(result);
            final String retValString = (String) null;
            this.exitMethodCall(this.logId, "writeItemToResult(Result result)", retValString);
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "writeItemToResult(Result result)", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "writeItemToResult(Result result)", rte);
            throw rte;
        }
    }

    /**
     * The parameter is not final because the logged path may replace it with a wrapper before
     * forwarding.
     */
    @Override
    public void writeItemToSAX(ContentHandler saxhdlr) throws XQException {
        if (!this.isLoggable()) {
            spyObj.writeItemToSAX(saxhdlr);
            return;
        }
        try {
            // Formatted before any swap, so the entry line names the caller's handler and not the
            // wrapper.
            final String saxhdlrString = toString(saxhdlr);
            // A null handler is never wrapped and is forwarded as null; with SAX logging off the
            // caller's handler is forwarded unchanged as well.
            if (this.isLogSAX() && saxhdlr != null) {
                saxhdlr = new SpyContentHandler(this, saxhdlr);
            }
            this.enterMethodCall(this.logId, "writeItemToSAX(ContentHandler saxhdlr)", "saxhdlr : " + saxhdlrString);
            // When wrapping happened, the delegate receives the SpyContentHandler in place of the
            // caller's handler.
            spyObj.writeItemToSAX(saxhdlr);
            final String retValString = (String) null;
            this.exitMethodCall(this.logId, "writeItemToSAX(ContentHandler saxhdlr)", retValString);
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "writeItemToSAX(ContentHandler saxhdlr)", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "writeItemToSAX(ContentHandler saxhdlr)", rte);
            throw rte;
        }
    }

    /**
     * Sequence counterpart of writeItem with an OutputStream: the two arguments go to the String[]
     * entry record and the stream is forwarded unwrapped.
     */
    @Override
    public void writeSequence(final OutputStream os, final Properties props) throws XQException {
        if (!this.isLoggable()) {
            spyObj.writeSequence(os, props);
            return;
        }
        try {
            final String osString = toString(os);
            final String propsString = toString(props);
            this.enterMethodCall(this.logId, "writeSequence(OutputStream os, Properties props)", new String[] { "os : " + osString, "props : " + propsString });
            spyObj.writeSequence(os, props);
            final String retValString = (String) null;
            this.exitMethodCall(this.logId, "writeSequence(OutputStream os, Properties props)", retValString);
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "writeSequence(OutputStream os, Properties props)", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "writeSequence(OutputStream os, Properties props)", rte);
            throw rte;
        }
    }

    /**
     * Writer form of writeSequence; same entry record layout and a null result on exit.
     */
    @Override
    public void writeSequence(final Writer ow, final Properties props) throws XQException {
        if (!this.isLoggable()) {
            spyObj.writeSequence(ow, props);
            return;
        }
        try {
            final String owString = toString(ow);
            final String propsString = toString(props);
            this.enterMethodCall(this.logId, "writeSequence(Writer ow, Properties props)", new String[] { "ow : " + owString, "props : " + propsString });
            spyObj.writeSequence(ow, props);
            final String retValString = (String) null;
            this.exitMethodCall(this.logId, "writeSequence(Writer ow, Properties props)", retValString);
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "writeSequence(Writer ow, Properties props)", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "writeSequence(Writer ow, Properties props)", rte);
            throw rte;
        }
    }

    /**
     * Sequence counterpart of writeItemToResult: the Result is formatted for the log and forwarded
     * as received.
     */
    @Override
    public void writeSequenceToResult(final Result result) throws XQException {
        if (!this.isLoggable()) {
            spyObj.writeSequenceToResult(result);
            return;
        }
        try {
            final String resultString = toString(result);
            this.enterMethodCall(this.logId, "writeSequenceToResult(Result result)", "result : " + resultString);
            spyObj.writeSequenceToResult(result);
            final String retValString = (String) null;
            this.exitMethodCall(this.logId, "writeSequenceToResult(Result result)", retValString);
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "writeSequenceToResult(Result result)", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "writeSequenceToResult(Result result)", rte);
            throw rte;
        }
    }

    /**
     * Same handler swap as writeItemToSAX, applied to the whole sequence.
     */
    @Override
    public void writeSequenceToSAX(ContentHandler saxhdlr) throws XQException {
        if (!this.isLoggable()) {
            spyObj.writeSequenceToSAX(saxhdlr);
            return;
        }
        try {
            // Formatted before any swap, so the log names the handler the caller passed.
            final String saxhdlrString = toString(saxhdlr);
            // Wrapped only when SAX logging is on and the handler is non-null; otherwise the
            // caller's value is forwarded as-is.
            if (this.isLogSAX() && saxhdlr != null) {
                saxhdlr = new SpyContentHandler(this, saxhdlr);
            }
            this.enterMethodCall(this.logId, "writeSequenceToSAX(ContentHandler saxhdlr)", "saxhdlr : " + saxhdlrString);
            spyObj.writeSequenceToSAX(saxhdlr);
            final String retValString = (String) null;
            this.exitMethodCall(this.logId, "writeSequenceToSAX(ContentHandler saxhdlr)", retValString);
        } catch (final XQException e) {
            this.exitMethodCall(this.logId, "writeSequenceToSAX(ContentHandler saxhdlr)", e);
            throw e;
        } catch (final RuntimeException rte) {
            this.exitMethodCall(this.logId, "writeSequenceToSAX(ContentHandler saxhdlr)", rte);
            throw rte;
        }
    }
}
