/*
 * Gives access to one engine item of a result sequence. Every public method takes the sequence's
 * mutex and checks the closed state first, so an item and its sequence share one lock. Typed
 * getters pass the item through a converter from a shared factory, together with the sequence's
 * object model factory. Every XML view (DOM node, StAX reader, SAX and StAX output) starts from an
 * engine stream reader made the same way. The static writeSAX and writeXMLStream helpers work on
 * any reader and handler or writer.
 */
package com.qualabex.xquery.xqj.mediator;

import com.qualabex.xquery.XQCommonHandler;
import com.qualabex.xquery.XQConnection;
import com.qualabex.xquery.XQException;
import com.qualabex.xquery.XQItemType;
import com.qualabex.xquery.XQResultItem;
import com.qualabex.xquery.mediator.conversion.Converter;
import com.qualabex.xquery.mediator.conversion.ItemConverterFactory;
import com.qualabex.xquery.mediator.conversion.XQueryStreamReaderToDOMNode;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xqj.XQueryStreamReaderToSAX;
import com.qualabex.xquery.xqj.XQueryStreamReaderToXMLStreamReader;

import java.net.URI;
import java.util.Calendar;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * An item of a result sequence. The values are converted from the engine's item on each call. The
 * item is closed by its own close and when its sequence is closed; the item returned by getItem
 * is also closed when the cursor moves on.
 */
public class DDXQResultItem extends LegacyContext implements XQResultItem
{
    /**
     * One converter factory serves every item; each getter asks it for the converter of its target
     * type.
     */
    private static final ItemConverterFactory cf =
        (ItemConverterFactory) ItemConverterFactory.getInstance();

    private final DDXQResultSequence sequence;
    private final Item item;
    /** Made on first use. */
    private DDXQItemType itemType;

    DDXQResultItem(DDXQResultSequence sequence, Item item)
    {
        super(null);
        this.sequence = sequence;
        this.item = item;
    }

    /**
     * True once the item or its sequence is closed.
     */
    public boolean isClosed()
    {
        // An item closed only through its sequence reports closed even though its own flag was
        // never set.
        return isClosed || sequence.isClosed();
    }

    protected String getClosedErrorIdentifier()
    {
        return "XQJ0010";
    }

    public void close() throws XQException
    {
        // Locking on the sequence's mutex rather than the item keeps closing an item from
        // interleaving with calls on its sequence.
        synchronized (sequence.mutex) {
            doClose();
        }
    }

    Item getInternalItem()
    {
        return item;
    }

    public XQConnection getConnection() throws XQException
    {
        synchronized (sequence.mutex) {
            checkClosed();
            return sequence.getConnection();
        }
    }

    public XQItemType getItemType() throws XQException
    {
        synchronized (sequence.mutex) {
            checkClosed();
            // The type is cached once made; the item field never changes, so the cached type stays
            // valid.
            if (itemType == null) {
                itemType = DDXQItemType.create(item);
            }
            return itemType;
        }
    }

    /**
     * The value of an xs:date, xs:time, xs:dateTime or g* item; XQJ0013 for any other item.
     */
    public Calendar getCalendar() throws XQException
    {
        synchronized (sequence.mutex) {
            checkClosed();
            Object o = convert(cf.getObjectConverter());
            // Any converted value that is not an XMLGregorianCalendar, null included, fails with
            // XQJ0013.
            if (!(o instanceof XMLGregorianCalendar)) {
                throw LegacyUtil.XQException("XQJ0013");
            }
            return ((XMLGregorianCalendar) o).toGregorianCalendar();
        }
    }

    public double getDouble() throws XQException
    {
        synchronized (sequence.mutex) {
            checkClosed();
            // The converter's result is cast straight to Double, and engine conversion errors
            // reach the caller as XQException through convert; getInt and getLong follow the same
            // pattern.
            return ((Double) convert(cf.getDoubleConverter())).doubleValue();
        }
    }

    public int getInt() throws XQException
    {
        synchronized (sequence.mutex) {
            checkClosed();
            return ((Integer) convert(cf.getIntegerConverter())).intValue();
        }
    }

    public long getLong() throws XQException
    {
        synchronized (sequence.mutex) {
            checkClosed();
            return ((Long) convert(cf.getLongConverter())).longValue();
        }
    }

    /**
     * The lexical form of an atomic value.
     */
    public String getLexicalValue() throws XQException
    {
        synchronized (sequence.mutex) {
            checkClosed();
            return (String) convert(cf.getAtomicValueConverter());
        }
    }

    /**
     * The string value, of a node as well as of an atomic value.
     */
    public String getString() throws XQException
    {
        synchronized (sequence.mutex) {
            checkClosed();
            // Reads the engine's string value directly, without a converter or the object model
            // factory.
            return item.getStringValue();
        }
    }

    public Node getNode() throws XQException
    {
        synchronized (sequence.mutex) {
            checkClosed();
            try {
                // Each call builds the DOM from a new engine stream reader over the item.
                return new XQueryStreamReaderToDOMNode().parse(getXQueryStreamReader());
            } catch (XQueryException e) {
                throw LegacyUtil.XQException(e);
            }
        }
    }

    /**
     * Items don't know the document URI they came from.
     */
    public URI getNodeUri() throws XQException
    {
        synchronized (sequence.mutex) {
            checkClosed();
            // An open item always fails with XQJ0019; a closed one is reported by the closed check
            // first.
            throw LegacyUtil.XQException("XQJ0019");
        }
    }

    public Object getObject() throws XQException
    {
        synchronized (sequence.mutex) {
            checkClosed();
            return convert(cf.getObjectConverter());
        }
    }

    public Object getObject(XQCommonHandler hdlr) throws XQException
    {
        synchronized (sequence.mutex) {
            checkClosed();
            LegacyUtil.checkNullParam(hdlr);
            // The handler receives this item itself and decides how it maps to an object.
            return hdlr.toObject(this);
        }
    }

    public XMLStreamReader getXMLStreamReader() throws XQException
    {
        synchronized (sequence.mutex) {
            checkClosed();
            try {
                // The StAX reader is handed this item and the sequence mutex along with the engine
                // stream.
                return new XQueryStreamReaderToXMLStreamReader(getXQueryStreamReader(), this, sequence.mutex);
            } catch (XQueryException e) {
                throw LegacyUtil.XQException(e);
            }
        }
    }

    public boolean instanceOf(XQItemType type) throws XQException
    {
        synchronized (sequence.mutex) {
            checkClosed();
            LegacyUtil.checkNullParam(type);
            // Goes through getItemType, so the cached type is made here if needed; re-entering the
            // same monitor is allowed in Java.
            return getItemType().isOfType(type);
        }
    }

    public void writeSAX(ContentHandler saxhdlr) throws XQException
    {
        synchronized (sequence.mutex) {
            checkClosed();
            LegacyUtil.checkNullParam(saxhdlr);
            try {
                // Uses the static helper; engine errors while building the stream become
                // XQException.
                writeSAX(getXQueryStreamReader(), saxhdlr);
            } catch (XQueryException e) {
                throw LegacyUtil.XQException(e);
            }
        }
    }

    public void writeXMLStream(XMLStreamWriter writer) throws XQException
    {
        synchronized (sequence.mutex) {
            checkClosed();
            LegacyUtil.checkNullParam(writer);
            // Writes through a StAX reader over the item, so one copy loop serves both this item
            // and other StAX sources.
            writeXMLStream(getXMLStreamReader(), writer);
        }
    }

    XQueryStreamReader getXQueryStreamReader() throws XQueryException
    {
        // A new engine stream reader is made on each call from the item and the sequence's object
        // model factory.
        return (XQueryStreamReader) cf.getXQueryStreamReaderConverter().convert(sequence.getOMFactory(), item);
    }

    private Object convert(Converter converter) throws XQException
    {
        try {
            // Every converter-based getter comes through here, so engine conversion errors reach
            // callers as XQException.
            return converter.convert(sequence.getOMFactory(), item);
        } catch (XQueryException e) {
            throw LegacyUtil.XQException(e);
        }
    }

    /**
     * Forwards the events of the stream to the handler, and comments to it too when it is a
     * LexicalHandler.
     */
    static void writeSAX(XQueryStreamReader reader, ContentHandler saxhdlr) throws XQException
    {
        LexicalHandler lexhdlr = null;
        // A handler that also implements LexicalHandler receives lexical events; otherwise null is
        // passed in its place.
        if (saxhdlr instanceof LexicalHandler) {
            lexhdlr = (LexicalHandler) saxhdlr;
        }
        try {
            XQueryStreamReaderToSAX.write(reader, saxhdlr, lexhdlr);
        } catch (javax.xml.xquery.XQException e) {
            // The exception from javax.xml.xquery is a different class from this package's
            // XQException, so it is rewrapped with its message and cause kept.
            XQException xqe = new XQException(e.getMessage());
            xqe.initCause(e);
            throw xqe;
        }
    }

    /**
     * Copies the events of the reader to the writer, namespace declarations and attributes with
     * their element.
     */
    static void writeXMLStream(XMLStreamReader reader, XMLStreamWriter writer) throws XQException
    {
        try {
            // Copying starts at the reader's current event, so a reader already inside a document
            // copies only the rest.
            int event = reader.getEventType();
            while (true) {
                // Event types not listed here, such as DTD or entity reference, are passed over
                // without output.
                switch (event) {
                    case XMLStreamConstants.START_DOCUMENT:
                        writer.writeStartDocument();
                        break;
                    case XMLStreamConstants.END_DOCUMENT:
                        writer.writeEndDocument();
                        break;
                    case XMLStreamConstants.START_ELEMENT: {
                        String prefix = reader.getPrefix();
                        String uri = reader.getNamespaceURI();
                        // A null prefix or namespace becomes "", the form that writeStartElement
                        // takes for none.
                        writer.writeStartElement(prefix == null ? "" : prefix, reader.getLocalName(),
                                                 uri == null ? "" : uri);
                        for (int i = 0; i < reader.getNamespaceCount(); i++) {
                            String nsPrefix = reader.getNamespacePrefix(i);
                            // A null or empty prefix marks a default namespace declaration, so
                            // xmlns="u" goes to writeDefaultNamespace and xmlns:p="u" goes to
                            // writeNamespace.
                            if (nsPrefix == null || nsPrefix.length() == 0) {
                                writer.writeDefaultNamespace(reader.getNamespaceURI(i));
                            } else {
                                writer.writeNamespace(nsPrefix, reader.getNamespaceURI(i));
                            }
                        }
                        for (int i = 0; i < reader.getAttributeCount(); i++) {
                            String attPrefix = reader.getAttributePrefix(i);
                            String attUri = reader.getAttributeNamespace(i);
                            writer.writeAttribute(attPrefix == null ? "" : attPrefix,
                                                  attUri == null ? "" : attUri,
                                                  reader.getAttributeLocalName(i),
                                                  reader.getAttributeValue(i));
                        }
                        break;
                    }
                    case XMLStreamConstants.END_ELEMENT:
                        writer.writeEndElement();
                        break;
                    case XMLStreamConstants.CHARACTERS:
                    // Ignorable whitespace is written as ordinary characters.
                    case XMLStreamConstants.SPACE:
                        writer.writeCharacters(reader.getText());
                        break;
                    case XMLStreamConstants.CDATA:
                        writer.writeCData(reader.getText());
                        break;
                    case XMLStreamConstants.COMMENT:
                        writer.writeComment(reader.getText());
                        break;
                    case XMLStreamConstants.PROCESSING_INSTRUCTION:
                        writer.writeProcessingInstruction(reader.getPITarget(), reader.getPIData());
                        break;
                }
                // Checking hasNext before next means the last event, such as END_DOCUMENT, is
                // written before the loop ends; calling next past the end would fail.
                if (!reader.hasNext()) {
                    break;
                }
                event = reader.next();
            }
            // A single flush at the end pushes out anything the writer still holds in its buffer.
            writer.flush();
        } catch (XMLStreamException e) {
            // StAX errors become XQException, with the original kept as the cause.
            XQException xqe = new XQException(e.getMessage());
            xqe.initCause(e);
            throw xqe;
        }
    }
}
