package com.qualabex.xquery.spy.ddxq2;

import com.qualabex.xquery.XQCommonHandler;
import com.qualabex.xquery.XQConnection;
import com.qualabex.xquery.XQException;
import com.qualabex.xquery.XQItemType;
import com.qualabex.xquery.XQResultItem;
import com.qualabex.xquery.XQWarning;

import java.net.URI;
import java.util.Calendar;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * The SpyXQResultItem class is the logging equivalent of the XQResultItem interface,
 * it wraps around a XQResultItem instance with every method call being passed onto the decorated
 * object and all output being recorded using the parent-class's logging methods.
 */
class SpyXQResultItem extends Logger implements XQResultItem {

    /**
     * One counter is shared by every instance of this class. Each new wrapper takes the next
     * value, so ids count from 0 per class, and a result item and a sequence type can both carry
     * number 0.
     */
    private static int instanceCount = 0;
	/**
	 * The id is fixed at construction and passed to every enter and exit log call, so all lines
	 * for one wrapper share it. toString returns the same string.
	 */
	private final String logId = "XQResultItem(" + nextInstanceCount() + ")";
    private static synchronized int nextInstanceCount() {
        return instanceCount++;
    }
    /**
     * Every method forwards to this delegate whether or not logging is on. It is set once, in the
     * constructor.
     */
    private XQResultItem spyObj;

    /**
     * The creating Logger goes to the parent constructor. getConnection and getItemType pass this
     * wrapper on in the same way to the wrappers they create.
     */
    SpyXQResultItem(Logger logger, XQResultItem delegate) {
        super(logger);
        this.spyObj = delegate;
    }

    /**
     * Clears all warnings reported on this XQResultItem object.
     */
    public void clearWarnings() throws XQException {
        // isLoggable is checked on every call. When it is false, the call goes straight to the
        // delegate with nothing logged. When it is true, the entry is logged before the call and
        // the exit after it, with either the result or the exception, which is rethrown unchanged.
        // Only XQException and RuntimeException are caught, so an Error leaves without an exit
        // line.
        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "clearWarnings()");
                spyObj.clearWarnings();
                // A void call logs a null result on exit.
                String retValString = null;
                exitMethodCall(logId, "clearWarnings()", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "clearWarnings()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "clearWarnings()", rte);
                throw rte;
            }
        } else
            spyObj.clearWarnings();
    }

    /**
     * Releases the resources represented by this object.
     */
    public void close() throws XQException {
        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "close()");
                spyObj.close();
                String retValString = null;
                exitMethodCall(logId, "close()", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "close()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "close()", rte);
                throw rte;
            }
        } else
            spyObj.close();
    }

    /**
     * Retrieves the data for the current item as a Calendar object.
     * @return the data for this XQItem as a Calendar object
     */
    public Calendar getCalendar() throws XQException {
        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getCalendar()");
                Calendar retVal = spyObj.getCalendar();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getCalendar()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getCalendar()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getCalendar()", rte);
                throw rte;
            }
        } else
            return spyObj.getCalendar();
    }

    /**
     * Retrieves the connection of this XQResultItem object.
     * @return The XQConnection object that was used to create this XQResultItem object.
     */
    public XQConnection getConnection() throws XQException {
        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getConnection()");
                // The connection is wrapped only on the logging path. With logging off, the caller
                // gets the delegate's own connection, and calls on it are never logged, even if
                // logging is turned on later.
                XQConnection retVal = new SpyXQConnection(this, spyObj.getConnection());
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
        } else
            return spyObj.getConnection();
    }

    /**
     * Retrieves the data for the current item as a double.
     * @return the double value for this XQItem
     */
    public double getDouble() throws XQException {
        if (this.isLoggable()) {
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
        } else
            return spyObj.getDouble();
    }

    /**
     * Retrieves the data for the current item as an int.
     * @return the integer value for this XQItem
     */
    public int getInt() throws XQException {
        if (this.isLoggable()) {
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
        } else
            return spyObj.getInt();
    }

    /**
     * Returns the type of this XQResultItem object.
     * @return the XQItemType representation of the XQResultItem
     */
    public XQItemType getItemType() throws XQException {
        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getItemType()");
                // The item type is wrapped for logging only here. The non-logging path returns the
                // delegate's item type as is.
                XQItemType retVal = new SpyXQItemType(this, spyObj.getItemType());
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
        } else
            return spyObj.getItemType();
    }

    /**
     * Retreives a string representation of the lexical value of this XQResultItem object.
     * @return a string representation of the lexical value of this XQResultItem object
     */
    public String getLexicalValue() throws XQException {
        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getLexicalValue()");
                String retVal = spyObj.getLexicalValue();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getLexicalValue()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getLexicalValue()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getLexicalValue()", rte);
                throw rte;
            }
        } else
            return spyObj.getLexicalValue();
    }

    /**
     * Retrieves the data for the current item as a long.
     * @return the long value for this XQItem
     */
    public long getLong() throws XQException {
        if (this.isLoggable()) {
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
        } else
            return spyObj.getLong();
    }

    /**
     * Retreives the data for the current item as a Node.
     * @return the data for this XQItem as a Node
     */
    public Node getNode() throws XQException {
        if (this.isLoggable()) {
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
        } else
            return spyObj.getNode();
    }

    /**
     * Retrieves the data for the current node item as a URI.
     * @return the data for this XQItem as a URI
     */
    public URI getNodeUri() throws XQException {
        if (this.isLoggable()) {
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
        } else
            return spyObj.getNodeUri();
    }

    /**
     * Retrieves the data for the current item converted to a Java object.
     * @return This XQResultItem as a Java object
     */
    public Object getObject() throws XQException {
        if (this.isLoggable()) {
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
        } else
            return spyObj.getObject();
    }

    /**
     * Retrieves the data for the current item as an object.
     * @return The XQResultItem as a Java object
     */
    public Object getObject( XQCommonHandler hdlr) throws XQException {
        if (this.isLoggable()) {
            try {
                String hdlrString = toString(hdlr);
                // The argument is rendered and logged before the delegate runs, so the entry line
                // exists even if the call throws.
                enterMethodCall(logId, "getObject(XQCommonHandler hdlr)", "hdlr : " + hdlrString);
                Object retVal = spyObj.getObject(hdlr);
                String retValString = toString(retVal);
                exitMethodCall(logId, "getObject(XQCommonHandler hdlr)", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getObject(XQCommonHandler hdlr)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getObject(XQCommonHandler hdlr)", rte);
                throw rte;
            }
        } else
            return spyObj.getObject(hdlr);
    }

    /**
     * Retrieves the data for the current item as a String.
     * @return the String value for this XQItem
     */
    public String getString() throws XQException {
        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getString()");
                String retVal = spyObj.getString();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getString()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getString()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getString()", rte);
                throw rte;
            }
        } else
            return spyObj.getString();
    }

    /**
     * Retrieves the first warning reported on this XQResultItem.
     * @return An XQWarning object that encapsulates details about the warning
     */
    public XQWarning getWarnings() throws XQException {
        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getWarnings()");
                XQWarning retVal = spyObj.getWarnings();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getWarnings()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getWarnings()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getWarnings()", rte);
                throw rte;
            }
        } else
            return spyObj.getWarnings();
    }

    /**
     * Returns this XQResultItem as a STAX XMLStreamReader, wrapped for
     * logging when STAX logging is enabled.
     * @return a STAX XMLStreamReader object representing this XQResultItem
     */
    public XMLStreamReader getXMLStreamReader() throws XQException {
        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getXMLStreamReader()");
                XMLStreamReader retVal = spyObj.getXMLStreamReader();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getXMLStreamReader()", retValString);
                // The exit line records the delegate's reader before any wrapping. A
                // SpyXMLStreamReader is returned only when STAX logging is also on; otherwise the
                // caller gets the delegate's reader.
                if (!this.isLogSTAX())
                    return retVal;
                else
                    return new SpyXMLStreamReader(this, retVal);
            } catch (XQException e) {
                exitMethodCall(logId, "getXMLStreamReader()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getXMLStreamReader()", rte);
                throw rte;
            }
        } else
            return spyObj.getXMLStreamReader();
    }

    /**
     * Tests if this XQResultItem is an instance of an XQItemType.
     * @param type XQItemType to test against
     * @return true if this XQItem is an instance of type
     */
    public boolean instanceOf(XQItemType type) throws XQException {
        if (this.isLoggable()) {
            try {
                String typeString = toString(type);
                enterMethodCall(logId, "instanceOf(XQItemType type)", "type : " + typeString);
                boolean retVal = spyObj.instanceOf((XQItemType)unwrap(type));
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
        } else
            return spyObj.instanceOf((XQItemType)unwrap(type));
    }

    /**
     * Checks to see whether this XQResultItem object has been closed or not.
     * @return true if XQResultItem is closed, false otherwise
     */
    public boolean isClosed() {
        // isClosed declares no checked exception, so only RuntimeException is logged and rethrown.
        if (this.isLoggable()) {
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
        } else
            return spyObj.isClosed();
    }

    /**
     * SAX support. The handler is wrapped for logging when SAX logging is enabled.
     * @param saxhdlr Org.xml.sax.ContentHandler implementation
     */
    public void writeSAX(ContentHandler saxhdlr) throws XQException {
        if (this.isLoggable()) {
            try {
                // The string is taken before the handler is replaced, so the entry line shows the
                // caller's handler rather than the wrapper.
                String saxhdlrString = toString(saxhdlr);
                // A null handler is never wrapped and reaches the delegate as null, as on the
                // non-logging path. Without SAX logging, the caller's handler is passed through
                // unchanged.
                if (this.isLogSAX() && saxhdlr != null)
                    saxhdlr = new SpyContentHandler(this, saxhdlr); 
                enterMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", "saxhdlr : " + saxhdlrString);
                spyObj.writeSAX(saxhdlr);
                String retValString = null;
                exitMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "writeSAX(ContentHandler saxhdlr)", rte);
                throw rte;
            }
        } else
            spyObj.writeSAX(saxhdlr);
    }

    /**
     * STAX support. Writes the current item to the given XMLStreamWriter.
     * @param writer - XMLStreamWriter to output 
     */
    public void writeXMLStream( XMLStreamWriter writer) throws XQException{
        if (this.isLoggable()) {
            try {
                // Unlike the reader in getXMLStreamReader, the writer is never wrapped, even with
                // STAX logging on. Only the call itself is logged.
                String writerString = toString(writer);
                enterMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)", "writer : " + writerString);
                spyObj.writeXMLStream(writer);
                String retValString = null;
                exitMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)", retValString);
            } catch (XQException e) {
                exitMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "writeXMLStream(XMLStreamWriter writer)", rte);
                throw rte;
            }
        } else
            spyObj.writeXMLStream(writer);
    }

    Object getSpyObj() {
        return spyObj;
    }

	/**
	 * This is final and returns the log id, so wherever this wrapper is printed through toString
	 * it shows that id rather than the delegate's text.
	 */
	public final String toString() {
		return logId;
	}		
}
