/*
 * Wraps an XQItemAccessor and forwards each interface call to it, using the same two branches as
 * SpyXQItem. When isLoggable() is true, each call is bracketed by enterMethodCall and
 * exitMethodCall around the delegate, and any XQException or RuntimeException is logged and
 * rethrown. Otherwise the call goes straight to the delegate. In the logging branch, item types,
 * stream readers and SAX handlers are wrapped in their spy classes with this object as Logger.
 * Unlike SpyXQItem it has no close, isClosed or getSpyObj, and its instanceOf passes the argument
 * to the delegate as given.
 */
package com.qualabex.xquery.spy.ddxq2;

import com.qualabex.xquery.XQCommonHandler;
import com.qualabex.xquery.XQException;
import com.qualabex.xquery.XQItemAccessor;
import com.qualabex.xquery.XQItemType;

import java.net.URI;
import java.util.Calendar;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * Logger provides the logging switches, the enter and exit log calls and the toString overloads
 * used by every method here.
 */
class SpyXQItemAccessor extends Logger implements XQItemAccessor {
    
    /**
     * This counter belongs to this class alone, so accessor ids start at 0 apart from the ids
     * handed out by SpyXQItem.
     */
    private static int instanceCount=0;
    
    /**
     * Set once in the constructor, for example "XQItemAccessor(0)" for the first instance; it
     * heads every log call this object makes.
     */
    private final String logId;
    
    /**
     * Each method forwards to this delegate; the constructor stores the argument without a null
     * check.
     */
    private XQItemAccessor spyObj = null;
    
    SpyXQItemAccessor(Logger logger,XQItemAccessor orig) {
        // Handing the parent logger to the base first lets the wrappers made below take this
        // object as their Logger.
        super(logger);
        // The constructor reads and then raises the static count in one expression, so the second
        // instance gets "XQItemAccessor(1)".
        this.logId = "XQItemAccessor("+instanceCount++ +')';
        this.spyObj = orig;
    }
    
    
    public Calendar getCalendar() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(this.logId,"getCalendar()");
                Calendar retVal = spyObj.getCalendar();
                // The result is rendered through an inherited toString overload only on this path,
                // so the plain branch pays no formatting cost.
                String retValString = toString(retVal);
                exitMethodCall(this.logId,"getCalendar()",retValString);
                return retVal;
            } catch (XQException e) {
                // The same exception object is rethrown after being logged, so callers can still
                // catch it by type; Errors pass through with no exit entry.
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
                // The delegate's type is wrapped only here; the plain branch below returns it raw,
                // so its class depends on the logging state.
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
                // The node goes back to the caller unwrapped in both branches; only its string
                // form is logged.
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
                // The handler is logged as text and given to the delegate unchanged; no spy
                // wrapper is placed around it.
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
                // The delegate's reader is logged before it may be wrapped.
                String retValString = toString(retVal);
                exitMethodCall(this.logId,"getXMLStreamReader()",retValString);
                // Wrapping needs both isLoggable() and isLogSTAX(); with STAX logging off, even
                // the logging branch returns the raw reader.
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
                // The log records the type exactly as received.
                String typeString = toString(type);
                enterMethodCall(this.logId,"instanceOf(XQItemType type)","type : "+typeString);
                // The argument reaches the delegate as given, with no unwrap step, in this branch
                // and in the plain one.
                boolean retVal = spyObj.instanceOf(type);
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
            return spyObj.instanceOf(type);
        }
    }
    
    
    public void writeSAX(ContentHandler saxhdlr) throws XQException {
        if (isLoggable()) {
            try {
                // Taken before any wrap, so the entry log names the caller's handler.
                String saxhdlrString = toString(saxhdlr);
                // A null handler stays null and is never wrapped; a non-null one is wrapped only
                // when isLogSAX() is also true.
                if (isLogSAX() && saxhdlr!=null) {
                    saxhdlr = new SpyContentHandler(this,saxhdlr);
                }
                enterMethodCall(this.logId,"writeSAX(ContentHandler saxhdlr)","saxhdlr : "+saxhdlrString);
                spyObj.writeSAX(saxhdlr);
                // A null result string marks the void return in the exit log.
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
            // With logging off the caller's handler reaches the delegate untouched.
            spyObj.writeSAX(saxhdlr);
        }
    }
    
    
    public void writeXMLStream(XMLStreamWriter writer) throws XQException {
        if (isLoggable()) {
            try {
                String writerString = toString(writer);
                enterMethodCall(this.logId,"writeXMLStream(XMLStreamWriter writer)","writer : "+writerString);
                // The writer passes to the delegate unchanged; only its string form is recorded.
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
     * Final, so the id, not the delegate's text, is what log output shows for this object.
     */
    public final String toString() {
        return this.logId;
    }
    
}
