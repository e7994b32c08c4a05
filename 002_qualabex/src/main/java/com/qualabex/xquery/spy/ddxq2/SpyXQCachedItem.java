/*
 * Wraps an XQCachedItem and forwards every call to the wrapped delegate. When the inherited
 * isLoggable check passes, each call logs an entry line with its argument strings. It then logs an
 * exit line with either the result's string form or the XQException or RuntimeException thrown,
 * and rethrows that exception unchanged. When logging is off, calls go straight to the delegate.
 * Results and arguments are wrapped in further spy objects only on the logging path: item types
 * always, stream readers when isLogSTAX is on, and SAX handlers when isLogSAX is on. A class-wide
 * counter gives each instance its own numbered id for the log.
 */
package com.qualabex.xquery.spy.ddxq2;

import com.qualabex.xquery.XQCachedItem;
import com.qualabex.xquery.XQCommonHandler;
import com.qualabex.xquery.XQException;
import com.qualabex.xquery.XQItemType;

import java.net.URI;
import java.util.Calendar;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * Extends Logger so it inherits the logging switches and helpers used below, and passes itself as
 * the logger to any spy objects it creates.
 */
class SpyXQCachedItem extends Logger implements XQCachedItem
{
    /**
     * Shared by every instance of this class and changed only through the synchronized
     * nextInstanceCount, so two threads creating items at once cannot get the same number.
     */
    private static int instanceCount = 0;
    /**
     * Assigned once per instance during construction. The first instance gets "XQCachedItem(0)"
     * and the next "XQCachedItem(1)". This id starts every log entry and is what toString returns.
     */
    private final String logId = "XQCachedItem(" + nextInstanceCount() + ")";
    /**
     * The post-increment returns the old value, so numbering starts at 0. Being static and
     * synchronized, it locks on the class object.
     */
    private static synchronized int nextInstanceCount() {
        return instanceCount++;
    }
    /**
     * The delegate that does the real work; it is assigned only in the constructor.
     */
    private XQCachedItem spyObj;

    /**
     * The given logger goes to Logger's constructor. No null check is made on delegateObj, so a
     * null delegate shows up as a NullPointerException on the first call, which the logging path
     * records as a RuntimeException exit before rethrowing.
     */
    SpyXQCachedItem(Logger logger, XQCachedItem delegateObj)
    {
        super(logger);
        this.spyObj = delegateObj;
    }

    public void close() throws XQException 
    {
        // isLoggable is checked again on every call, so switching logging on or off takes effect
        // at the next call. A result obtained while logging was off is never wrapped afterwards.
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "close()");
                    this.spyObj.close();
                // close returns nothing. Typing this null as String selects the exitMethodCall
                // overload that records a result rather than one of the exception overloads, so
                // the exit entry carries no value.
                String retValString = (String)null;
                this.exitMethodCall(this.logId, "close()", retValString);
            } catch (XQException e) {
                this.exitMethodCall(this.logId, "close()", e);
                throw e;
            } catch (RuntimeException rte) {
                this.exitMethodCall(this.logId, "close()", rte);
                throw rte;
            }
        } else
            this.spyObj.close();
    }

    public Calendar getCalendar() throws XQException 
    {
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "getCalendar()");
                    Calendar retVal = this.spyObj.getCalendar();
                // The string form is built after the delegate returns. If toString itself throws a
                // RuntimeException, the catch below logs that exception as the exit even though
                // the delegate succeeded.
                String retValString = this.toString(retVal);
                this.exitMethodCall(this.logId, "getCalendar()", retValString);
                return retVal;
            } catch (XQException e) {
                this.exitMethodCall(this.logId, "getCalendar()", e);
                throw e;
            } catch (RuntimeException rte) {
                this.exitMethodCall(this.logId, "getCalendar()", rte);
                throw rte;
            }
        } else
            return this.spyObj.getCalendar();
    }

    public double getDouble() throws XQException 
    {
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "getDouble()");
                    double retVal = this.spyObj.getDouble();
                // The primitive result goes to Logger's toString helper, so a value such as 2.5 is
                // logged as text while the caller still gets the primitive.
                String retValString = this.toString(retVal);
                this.exitMethodCall(this.logId, "getDouble()", retValString);
                return retVal;
            } catch (XQException e) {
                this.exitMethodCall(this.logId, "getDouble()", e);
                throw e;
            } catch (RuntimeException rte) {
                this.exitMethodCall(this.logId, "getDouble()", rte);
                throw rte;
            }
        } else
            return this.spyObj.getDouble();
    }

    public int getInt() throws XQException 
    {
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "getInt()");
                    int retVal = this.spyObj.getInt();
                String retValString = this.toString(retVal);
                this.exitMethodCall(this.logId, "getInt()", retValString);
                return retVal;
            } catch (XQException e) {
                this.exitMethodCall(this.logId, "getInt()", e);
                throw e;
            } catch (RuntimeException rte) {
                this.exitMethodCall(this.logId, "getInt()", rte);
                throw rte;
            }
        } else
            return this.spyObj.getInt();
    }

    public XQItemType getItemType() throws XQException 
    {
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "getItemType()");
                    // On this path the delegate's item type is wrapped in SpyXQItemType with this
                    // object as its logger, so calls on the returned type are logged too. The
                    // non-logging branch returns the delegate's type unwrapped.
                    XQItemType retVal = new SpyXQItemType(this, this.spyObj.getItemType());
                String retValString = this.toString(retVal);
                this.exitMethodCall(this.logId, "getItemType()", retValString);
                return retVal;
            } catch (XQException e) {
                this.exitMethodCall(this.logId, "getItemType()", e);
                throw e;
            } catch (RuntimeException rte) {
                this.exitMethodCall(this.logId, "getItemType()", rte);
                throw rte;
            }
        } else
            return this.spyObj.getItemType();
    }

    public String getLexicalValue() throws XQException 
    {
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "getLexicalValue()");
                    String retVal = this.spyObj.getLexicalValue();
                String retValString = this.toString(retVal);
                this.exitMethodCall(this.logId, "getLexicalValue()", retValString);
                return retVal;
            } catch (XQException e) {
                this.exitMethodCall(this.logId, "getLexicalValue()", e);
                throw e;
            } catch (RuntimeException rte) {
                this.exitMethodCall(this.logId, "getLexicalValue()", rte);
                throw rte;
            }
        } else
            return this.spyObj.getLexicalValue();
    }

    public long getLong() throws XQException 
    {
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "getLong()");
                    long retVal = this.spyObj.getLong();
                String retValString = this.toString(retVal);
                this.exitMethodCall(this.logId, "getLong()", retValString);
                return retVal;
            } catch (XQException e) {
                this.exitMethodCall(this.logId, "getLong()", e);
                throw e;
            } catch (RuntimeException rte) {
                this.exitMethodCall(this.logId, "getLong()", rte);
                throw rte;
            }
        } else
            return this.spyObj.getLong();
    }

    public Node getNode() throws XQException 
    {
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "getNode()");
                    Node retVal = this.spyObj.getNode();
                String retValString = this.toString(retVal);
                this.exitMethodCall(this.logId, "getNode()", retValString);
                return retVal;
            } catch (XQException e) {
                this.exitMethodCall(this.logId, "getNode()", e);
                throw e;
            } catch (RuntimeException rte) {
                this.exitMethodCall(this.logId, "getNode()", rte);
                throw rte;
            }
        } else
            return this.spyObj.getNode();
    }

    public URI getNodeUri() throws XQException 
    {
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "getNodeUri()");
                    URI retVal = this.spyObj.getNodeUri();
                String retValString = this.toString(retVal);
                this.exitMethodCall(this.logId, "getNodeUri()", retValString);
                return retVal;
            } catch (XQException e) {
                this.exitMethodCall(this.logId, "getNodeUri()", e);
                throw e;
            } catch (RuntimeException rte) {
                this.exitMethodCall(this.logId, "getNodeUri()", rte);
                throw rte;
            }
        } else
            return this.spyObj.getNodeUri();
    }

    public Object getObject() throws XQException 
    {
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "getObject()");
                    Object retVal = this.spyObj.getObject();
                String retValString = this.toString(retVal);
                this.exitMethodCall(this.logId, "getObject()", retValString);
                return retVal;
            } catch (XQException e) {
                this.exitMethodCall(this.logId, "getObject()", e);
                throw e;
            } catch (RuntimeException rte) {
                this.exitMethodCall(this.logId, "getObject()", rte);
                throw rte;
            }
        } else
            return this.spyObj.getObject();
    }

    public Object getObject(XQCommonHandler hdlr) throws XQException 
    {
        if (this.isLoggable()) {
            try {
                // The argument is rendered before enterMethodCall. A RuntimeException thrown here
                // therefore yields an exit entry with no entry before it.
                String hdlrString = this.toString(hdlr);
                this.enterMethodCall(this.logId, "getObject(XQCommonHandler hdlr)", 
                "hdlr : " + hdlrString);
                    // The handler is handed to the delegate as received; it is not wrapped in a
                    // spy, so callbacks into it are not logged here.
                    Object retVal = this.spyObj.getObject(hdlr);
                String retValString = this.toString(retVal);
                this.exitMethodCall(this.logId, "getObject(XQCommonHandler hdlr)", retValString);
                return retVal;
            } catch (XQException e) {
                this.exitMethodCall(this.logId, "getObject(XQCommonHandler hdlr)", e);
                throw e;
            } catch (RuntimeException rte) {
                this.exitMethodCall(this.logId, "getObject(XQCommonHandler hdlr)", rte);
                throw rte;
            }
        } else
            return this.spyObj.getObject(hdlr);
    }

    public String getString() throws XQException 
    {
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "getString()");
                    String retVal = this.spyObj.getString();
                String retValString = this.toString(retVal);
                this.exitMethodCall(this.logId, "getString()", retValString);
                return retVal;
            } catch (XQException e) {
                this.exitMethodCall(this.logId, "getString()", e);
                throw e;
            } catch (RuntimeException rte) {
                this.exitMethodCall(this.logId, "getString()", rte);
                throw rte;
            }
        } else
            return this.spyObj.getString();
    }

    public XMLStreamReader getXMLStreamReader() throws XQException 
    {
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "getXMLStreamReader()");
                    XMLStreamReader retVal = this.spyObj.getXMLStreamReader();
                // The logged string describes the delegate's own reader, even when the caller
                // receives a wrapper.
                String retValString = this.toString(retVal);
                this.exitMethodCall(this.logId, "getXMLStreamReader()", retValString);
                // The reader is wrapped only when StAX logging is also on, so StAX events are
                // logged only when both isLoggable and isLogSTAX hold.
                return ((this.isLogSTAX()) ? new SpyXMLStreamReader(this, retVal) : retVal);
            } catch (XQException e) {
                this.exitMethodCall(this.logId, "getXMLStreamReader()", e);
                throw e;
            } catch (RuntimeException rte) {
                this.exitMethodCall(this.logId, "getXMLStreamReader()", rte);
                throw rte;
            }
        } else
            return this.spyObj.getXMLStreamReader();
    }

    public boolean instanceOf(XQItemType type) throws XQException 
    {
        if (this.isLoggable()) {
            try {
                String typeString = this.toString(type);
                this.enterMethodCall(this.logId, "instanceOf(XQItemType type)", 
                "type : " + typeString);
                    // The type argument goes to the delegate exactly as passed; a SpyXQItemType
                    // obtained from getItemType is not unwrapped first.
                    boolean retVal = this.spyObj.instanceOf(type);
                String retValString = this.toString(retVal);
                this.exitMethodCall(this.logId, "instanceOf(XQItemType type)", retValString);
                return retVal;
            } catch (XQException e) {
                this.exitMethodCall(this.logId, "instanceOf(XQItemType type)", e);
                throw e;
            } catch (RuntimeException rte) {
                this.exitMethodCall(this.logId, "instanceOf(XQItemType type)", rte);
                throw rte;
            }
        } else
            return this.spyObj.instanceOf(type);
    }

    /**
     * isClosed declares no checked exception, so only a RuntimeException needs logging on the way
     * out.
     */
    public boolean isClosed() 
    {
        if (this.isLoggable()) {
            try {
                this.enterMethodCall(this.logId, "isClosed()");
                    boolean retVal = this.spyObj.isClosed();
                String retValString = this.toString(retVal);
                this.exitMethodCall(this.logId, "isClosed()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                this.exitMethodCall(this.logId, "isClosed()", rte);
                throw rte;
            }
        } else
            return this.spyObj.isClosed();
    }

    public void writeSAX(ContentHandler saxhdlr) throws XQException 
    {
        if (this.isLoggable()) {
            try {
                // Rendered before the wrapping below, so the entry line shows the caller's
                // handler, not the wrapper.
                String saxhdlrString = this.toString(saxhdlr);
                // A null handler is never wrapped and reaches the delegate as null, leaving any
                // rejection to the delegate, whose exception is then logged. SAX events are logged
                // only when isLogSAX is on.
                saxhdlr = ((this.isLogSAX() && saxhdlr != null) ? new SpyContentHandler(this, saxhdlr) : saxhdlr);
                this.enterMethodCall(this.logId, "writeSAX(ContentHandler saxhdlr)", 
                "saxhdlr : " + saxhdlrString);
                    this.spyObj.writeSAX(saxhdlr);
                String retValString = (String)null;
                this.exitMethodCall(this.logId, "writeSAX(ContentHandler saxhdlr)", retValString);
            } catch (XQException e) {
                this.exitMethodCall(this.logId, "writeSAX(ContentHandler saxhdlr)", e);
                throw e;
            } catch (RuntimeException rte) {
                this.exitMethodCall(this.logId, "writeSAX(ContentHandler saxhdlr)", rte);
                throw rte;
            }
        } else
            this.spyObj.writeSAX(saxhdlr);
    }

    public void writeXMLStream(XMLStreamWriter writer) throws XQException 
    {
        if (this.isLoggable()) {
            try {
                String writerString = this.toString(writer);
                this.enterMethodCall(this.logId, "writeXMLStream(XMLStreamWriter writer)", 
                "writer : " + writerString);
                    // Unlike the SAX handler in writeSAX, the writer is never wrapped, so
                    // individual StAX write events are not logged by this class.
                    this.spyObj.writeXMLStream(writer);
                String retValString = (String)null;
                this.exitMethodCall(this.logId, "writeXMLStream(XMLStreamWriter writer)", retValString);
            } catch (XQException e) {
                this.exitMethodCall(this.logId, "writeXMLStream(XMLStreamWriter writer)", e);
                throw e;
            } catch (RuntimeException rte) {
                this.exitMethodCall(this.logId, "writeXMLStream(XMLStreamWriter writer)", rte);
                throw rte;
            }
        } else
            this.spyObj.writeXMLStream(writer);
    }

    /**
     * Final, so subclasses cannot change how this object appears in log output; it returns the
     * same numbered id used in every entry.
     */
    public final String toString() 
    {
        return logId;
    }
}
