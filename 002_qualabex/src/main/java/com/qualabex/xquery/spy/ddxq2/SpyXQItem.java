/*
 * Wraps an XQItem and forwards each interface call to it. When isLoggable() is true, the call is
 * logged on entry with its arguments, the delegate runs, and then the result is logged on exit, or
 * the XQException or RuntimeException it threw is logged and rethrown. When isLoggable() is false,
 * the call only delegates. In the logging branch some values are wrapped in spy classes that get
 * this object as their Logger: item types in SpyXQItemType, stream readers in SpyXMLStreamReader
 * and SAX handlers in SpyContentHandler. Each instance is named by a numbered id, which its
 * toString returns.
 */
package com.qualabex.xquery.spy.ddxq2;

import com.qualabex.xquery.XQCommonHandler;
import com.qualabex.xquery.XQException;
import com.qualabex.xquery.XQItem;
import com.qualabex.xquery.XQItemType;

import java.net.URI;
import java.util.Calendar;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * The Logger base supplies the methods used below: isLoggable, isLogSTAX, isLogSAX,
 * enterMethodCall, exitMethodCall, unwrap and the one-argument toString overloads.
 */
class SpyXQItem extends Logger implements XQItem {
    
    /**
     * Shared by all instances of this class, and read and incremented only inside the class-level
     * lock in the constructor.
     */
    private static int instanceCount=0;
    
    /**
     * Fixed at construction, for example "XQItem(0)" for the first instance and "XQItem(1)" for
     * the second; it is the first argument of every log call.
     */
    private final String logId;
    
    /**
     * The delegate that receives every call; it is set once by the constructor and not checked for
     * null.
     */
    private XQItem spyObj = null;
    
    SpyXQItem(Logger logger,XQItem orig) {
        // The parent logger goes to the Logger base first, as Java requires of a super call.
        super(logger);
        // Locking on the class object makes the read and the increment one step, so two threads
        // constructing at once cannot get the same number.
        synchronized (SpyXQItem.class) {
            // Post-increment puts the current count into the id and then raises it, so the first
            // id ends in 0.
            this.logId = "XQItem("+instanceCount++ +')';
        }
        this.spyObj = orig;
    }
    
    public void close() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId,"close()");
                spyObj.close();
                // close returns nothing, so null is passed as the result to exitMethodCall.
                String retValString =  null;
                exitMethodCall(this.logId,"close()", retValString);
            } catch (XQException e) {
                exitMethodCall(this.logId,"close()",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId,"close()",rte);
                throw rte;
            }
        } else {
            spyObj.close();
        }
    }
    
    
    public Calendar getCalendar() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId,"getCalendar()");
                Calendar retVal = spyObj.getCalendar();
                // The inherited one-argument toString renders the result for the log; it runs only
                // in the logging branch.
                String retValString = toString(retVal);
                exitMethodCall(this.logId,"getCalendar()",retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(this.logId,"getCalendar()",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId,"getCalendar()",rte);
                throw rte;
            }
        } else {
            return spyObj.getCalendar();
        }
    }
    
    
    public double getDouble() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId,"getDouble()");
                double retVal = spyObj.getDouble();
                String retValString = toString(retVal);
                exitMethodCall(this.logId,"getDouble()",retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(this.logId,"getDouble()",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId,"getDouble()",rte);
                throw rte;
            }
        } else {
            return spyObj.getDouble();
        }
    }
    
    
    public int getInt() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId,"getInt()");
                int retVal = spyObj.getInt();
                String retValString = toString(retVal);
                exitMethodCall(this.logId,"getInt()",retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(this.logId,"getInt()",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId,"getInt()",rte);
                throw rte;
            }
        } else {
            return spyObj.getInt();
        }
    }
    
    
    public XQItemType getItemType() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId,"getItemType()");
                // Only the logging branch wraps the delegate's type, with this object as its
                // Logger; if the delegate throws, no wrapper is built and the catch below logs the
                // failure.
                XQItemType retVal = new SpyXQItemType(this,spyObj.getItemType());
                String retValString = toString(retVal);
                exitMethodCall(this.logId,"getItemType()",retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(this.logId,"getItemType()",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId,"getItemType()",rte);
                throw rte;
            }
        } else {
            // Without logging the raw type is returned, so whether callers get a SpyXQItemType
            // depends on the logging state at the time of the call.
            return spyObj.getItemType();
        }
    }
    
    
    public String getLexicalValue() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId,"getLexicalValue()");
                String retVal = spyObj.getLexicalValue();
                String retValString = toString(retVal);
                exitMethodCall(this.logId,"getLexicalValue()",retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(this.logId,"getLexicalValue()",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId,"getLexicalValue()",rte);
                throw rte;
            }
        } else {
            return spyObj.getLexicalValue();
        }
    }
    
    
    public long getLong() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId,"getLong()");
                long retVal = spyObj.getLong();
                String retValString = toString(retVal);
                exitMethodCall(this.logId,"getLong()",retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(this.logId,"getLong()",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId,"getLong()",rte);
                throw rte;
            }
        } else {
            return spyObj.getLong();
        }
    }
    
    
    public Node getNode() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId,"getNode()");
                Node retVal = spyObj.getNode();
                String retValString = toString(retVal);
                exitMethodCall(this.logId,"getNode()",retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(this.logId,"getNode()",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId,"getNode()",rte);
                throw rte;
            }
        } else {
            return spyObj.getNode();
        }
    }
    
    
    public URI getNodeUri() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId,"getNodeUri()");
                URI retVal = spyObj.getNodeUri();
                String retValString = toString(retVal);
                exitMethodCall(this.logId,"getNodeUri()",retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(this.logId,"getNodeUri()",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId,"getNodeUri()",rte);
                throw rte;
            }
        } else {
            return spyObj.getNodeUri();
        }
    }
    
    
    public Object getObject() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId,"getObject()");
                Object retVal = spyObj.getObject();
                String retValString = toString(retVal);
                exitMethodCall(this.logId,"getObject()",retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(this.logId,"getObject()",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId,"getObject()",rte);
                throw rte;
            }
        } else {
            return spyObj.getObject();
        }
    }
    
    
    public Object getObject(XQCommonHandler hdlr) throws XQException {
        if (isLoggable()) {
            try {
                // Only the handler's string form goes to the log; the handler itself reaches the
                // delegate unchanged.
                String hdlrString = toString(hdlr);
                enterMethodCall(this.logId,"getObject(XQCommonHandler hdlr)","hdlr : "+hdlrString);
                Object retVal = spyObj.getObject(hdlr);
                String retValString = toString(retVal);
                exitMethodCall(this.logId,"getObject(XQCommonHandler hdlr)",retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(this.logId,"getObject(XQCommonHandler hdlr)",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId,"getObject(XQCommonHandler hdlr)",rte);
                throw rte;
            }
        } else {
            return spyObj.getObject(hdlr);
        }
    }
    
    
    public String getString() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId,"getString()");
                String retVal = spyObj.getString();
                String retValString = toString(retVal);
                exitMethodCall(this.logId,"getString()",retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(this.logId,"getString()",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId,"getString()",rte);
                throw rte;
            }
        } else {
            return spyObj.getString();
        }
    }
    
    
    public XMLStreamReader getXMLStreamReader() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId,"getXMLStreamReader()");
                XMLStreamReader retVal = spyObj.getXMLStreamReader();
                // The log records the delegate's reader before any wrapping.
                String retValString = toString(retVal);
                exitMethodCall(this.logId,"getXMLStreamReader()",retValString);
                // The reader is wrapped only when both isLoggable() and isLogSTAX() are true; with
                // logging off, the plain branch returns the raw reader.
                if (isLogSTAX()) {
                    return new SpyXMLStreamReader(this,retVal);
                } else {
                    return retVal;
                }
            } catch (XQException e) {
                exitMethodCall(this.logId,"getXMLStreamReader()",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId,"getXMLStreamReader()",rte);
                throw rte;
            }
        } else {
            return spyObj.getXMLStreamReader();
        }
    }
    
    
    public boolean instanceOf(XQItemType type) throws XQException {
        if (isLoggable()) {
            try {
                // The log shows the argument as the caller gave it, not the unwrapped value passed
                // to the delegate.
                String typeString = toString(type);
                enterMethodCall(this.logId,"instanceOf(XQItemType type)","type : "+typeString);
                // Both branches pass the argument through unwrap and cast the result, so the
                // delegate gets the same value whether or not logging is on; a failed cast is a
                // RuntimeException and is logged by the catch below.
                boolean retVal = spyObj.instanceOf((XQItemType)unwrap(type));
                String retValString = toString(retVal);
                exitMethodCall(this.logId,"instanceOf(XQItemType type)",retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(this.logId,"instanceOf(XQItemType type)",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId,"instanceOf(XQItemType type)",rte);
                throw rte;
            }
        } else {
            // Same unwrap and cast as the logging branch, without any log entries.
            return spyObj.instanceOf((XQItemType)unwrap(type));
        }
    }
    
    
    public boolean isClosed() {
        // isClosed declares no XQException, so this branch catches only RuntimeException.
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId,"isClosed()");
                boolean retVal = spyObj.isClosed();
                String retValString = toString(retVal);
                exitMethodCall(this.logId,"isClosed()",retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId,"isClosed()",rte);
                throw rte;
            }
        } else {
            return spyObj.isClosed();
        }
    }
    
    
    public void writeSAX(ContentHandler saxhdlr) throws XQException {
        if (isLoggable()) {
            try {
                // The string is taken before the possible wrap below, so the entry log names the
                // caller's handler, not the spy wrapper.
                String saxhdlrString = toString(saxhdlr);
                // A null handler is never wrapped and reaches the delegate as null; a non-null one
                // is wrapped only when isLogSAX() is also true.
                if (isLogSAX() && saxhdlr!=null) {
                    saxhdlr = new SpyContentHandler(this,saxhdlr);
                }
                enterMethodCall(this.logId,"writeSAX(ContentHandler saxhdlr)","saxhdlr : "+saxhdlrString);
                spyObj.writeSAX(saxhdlr);
                String retValString =  null;
                exitMethodCall(this.logId,"writeSAX(ContentHandler saxhdlr)", retValString);
            } catch (XQException e) {
                exitMethodCall(this.logId,"writeSAX(ContentHandler saxhdlr)",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId,"writeSAX(ContentHandler saxhdlr)",rte);
                throw rte;
            }
        } else {
            // With logging off the caller's handler is used as given, with no SpyContentHandler
            // around it.
            spyObj.writeSAX(saxhdlr);
        }
    }
    
    
    public void writeXMLStream(XMLStreamWriter writer) throws XQException {
        if (isLoggable()) {
            try {
                String writerString = toString(writer);
                enterMethodCall(this.logId,"writeXMLStream(XMLStreamWriter writer)","writer : "+writerString);
                // The writer reaches the delegate unchanged in both branches; this class has no
                // spy wrapper for writers.
                spyObj.writeXMLStream(writer);
                String retValString =  null;
                exitMethodCall(this.logId,"writeXMLStream(XMLStreamWriter writer)", retValString);
            } catch (XQException e) {
                exitMethodCall(this.logId,"writeXMLStream(XMLStreamWriter writer)",e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(this.logId,"writeXMLStream(XMLStreamWriter writer)",rte);
                throw rte;
            }
        } else {
            spyObj.writeXMLStream(writer);
        }
    }
    
    /**
     * Package-private access to the delegate, typed as Object so callers cast it themselves.
     */
    Object getSpyObj() {
        return spyObj;
    }
    
    /**
     * Being final, this always yields logId, so log entries that render this object show its id
     * rather than the delegate's text.
     */
    public final String toString() {
        return this.logId;
    }
    
}
