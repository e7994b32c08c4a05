/*
 * Converts Java values, DOM nodes, XML inputs and XQJ items into engine Items, and writes streamed
 * query results to JAXP Result targets. Each create method maps the XQJ item type to an internal
 * XQType through DDXQItemType, passes the value to a StaticToSaxon converter, and rewraps any
 * XQueryException as an XQException. writeXQueryStreamReaderToResult picks SAX, stream or DOM
 * output by the Result's class. DOM output goes through addNodesToResult, which places copies
 * using a DOMResult.getNextSibling method found by reflection. validateSource checks that a Source
 * has the fields its kind needs. The class has only static methods, and its only shared state is
 * the cached reflection lookup, which is guarded by synchronization.
 */
package com.qualabex.xquery3.xqj;

import com.qualabex.xquery.StAXSource;
import com.qualabex.xquery.URIResolverImpl;
import com.qualabex.xquery.mediator.conversion.StaticToSaxon;
import com.qualabex.xquery.mediator.conversion.XQueryStreamReaderToDOMNode;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.xtuple.DDXQCustomURIResolver;
import com.qualabex.xquery.mediator.xtuple.ObjectModelFactory;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.serialize.Serializer;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQItem;
import com.qualabex.xquery3.XQItemType;
import com.qualabex.xquery3.XQSequence;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

class DDXQDataFactory {

    /**
     * Cached getNextSibling method, looked up from the class of the first result passed to
     * getNextSibling; it stays null if that class has no such method.
     */
    private static Method methodGetNextSibling = null;
    /**
     * Ensures the reflective lookup runs at most once per class load, whether it finds the method,
     * finds nothing or throws.
     */
    private static boolean reflectedGetNextSibling = false;

    /**
     * Get the next sibling node of the result by calling DOMResult.getNextSibling
     * through reflection, if that method is available.
     * @param result the DOM result
     * @return the next sibling node, or null if there is none or the method is not available
     * @throws XQException if the method cannot be called
     */
    private static synchronized Node getNextSibling(DOMResult result) throws XQException {
        if (!reflectedGetNextSibling) {
            // The flag is set before the try, so a lookup that threw SecurityException is not
            // retried, and later calls fall through to return null.
            reflectedGetNextSibling = true;
            try {
                // A null parameter list selects the no-argument overload.
                methodGetNextSibling = result.getClass().getMethod("getNextSibling", null);
            } catch (NoSuchMethodException e) {
            } catch (SecurityException e) {
                throw Util.createXQException("XQJ0065", e);
            }
        }
        if (methodGetNextSibling != null) {
            try {
                return (Node)methodGetNextSibling.invoke(result, null);
            } catch (IllegalArgumentException e) {
                throw Util.createXQException("XQJ0065", e);
            } catch (IllegalAccessException e) {
                throw Util.createXQException("XQJ0065", e);
            } catch (InvocationTargetException e) {
                throw Util.createXQException("XQJ0065", e);
            }
        } else {
            // Without the method, callers get null, and DOM insertBefore with a null reference
            // child appends at the end of the parent.
            return null;
        }
    }

    // Hide constructor
    private DDXQDataFactory() {}

    /**
     * Unlike the primitive overloads, this one checks the type for null; the value is guarded only
     * by an assert, which runs only when assertions are enabled. The lexical string is converted
     * against the mapped XQType, and conversion errors become XQExceptions with no execution
     * context.
     */
    static Item createItemFromAtomicValue(String value, XQItemType type) throws XQException {
        try {
            assert value != null;
            Util.checkNullParam(type);
            XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
            return StaticToSaxon.convertAtomicValue(value, xqType);
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    /**
     * Generic path for any Java object, also used as the fallback in createItemFromXQItem; the
     * type is passed on to DDXQItemType without a null check here.
     */
    static Item createItemFromObject(ObjectModelFactory omf, Object value, XQItemType type) throws XQException {
        try {
            assert value != null;
            XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
            return StaticToSaxon.convertObject(omf, value, xqType);
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    static Item createItemFromString(ObjectModelFactory omf, String value, XQItemType type) throws XQException {
        try {
            assert value != null;
            // A null type defaults to xs:string, so a plain string becomes an xs:string item
            // unless another type is requested.
            if (type == null)
                type = DDXQItemType.xsString;
            XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
            return StaticToSaxon.convertObject(omf, value, xqType);
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    /**
     * Each primitive overload follows the same pattern: map the type, call the matching
     * StaticToSaxon converter, and rewrap an XQueryException with no execution context.
     */
    static Item createItemFromBoolean(boolean value, XQItemType type) throws XQException {
        try {
            XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
            return StaticToSaxon.convertBoolean(value, xqType);
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    static Item createItemFromByte(byte value, XQItemType type) throws XQException {
        try {
            XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
            return StaticToSaxon.convertByte(value, xqType);
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    static Item createItemFromDouble(double value, XQItemType type) throws XQException {
        try {
            XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
            return StaticToSaxon.convertDouble(value, xqType);
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    static Item createItemFromFloat(float value, XQItemType type) throws XQException {
        try {
            XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
            return StaticToSaxon.convertFloat(value, xqType);
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    static Item createItemFromInt(int value, XQItemType type) throws XQException {
        try {
            XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
            return StaticToSaxon.convertInt(value, xqType);
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    static Item createItemFromLong(long value, XQItemType type) throws XQException {
        try {
            XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
            return StaticToSaxon.convertLong(value, xqType);
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    static Item createItemFromShort(short value, XQItemType type) throws XQException {
        try {
            XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
            return StaticToSaxon.convertShort(value, xqType);
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    static Item createItemFromNode(ObjectModelFactory omFactory, Node value, XQItemType type) throws XQException {
        assert value != null;
        try {
            XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
            return StaticToSaxon.convertDOMNode(omFactory, value, xqType);
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    /**
     * Runs only the node conversion check and ignores its outcome, so a node that cannot be
     * converted to the type is reported as an XQException without building an item.
     */
    static void checkConversionRuleForNode(Node value, XQItemType type) throws XQException {
        try {
            XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
            StaticToSaxon.conversionRuleForNode(value, xqType);
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    /**
     * The document overloads wrap each input form in a JAXP Source, so that a single
     * convertDocument call parses them all: StreamSource for streams, readers and strings, and
     * StAXSource for a StAX reader.
     */
    static Item createItemFromDocument(ObjectModelFactory omFactory, InputStream value, XQItemType type) throws XQException {
        assert value != null;
        assert type != null;
        try {
            XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
            return StaticToSaxon.convertDocument(omFactory, new StreamSource(value), xqType);
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    static Item createItemFromDocument(ObjectModelFactory omFactory, Reader value, XQItemType type) throws XQException {
        assert value != null;
        assert type != null;
        try {
            XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
            return StaticToSaxon.convertDocument(omFactory, new StreamSource(value), xqType);
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    static Item createItemFromDocument(ObjectModelFactory omFactory, String value, XQItemType type) throws XQException {
        assert value != null;
        assert type != null;
        try {
            XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
            // The string is parsed as XML text through a StringReader; it is not treated as a URI.
            return StaticToSaxon.convertDocument(omFactory, new StreamSource(new StringReader(value)), xqType);
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    /**
     * Unlike the other document overloads, this one does not map the item type, and it passes the
     * XMLReader itself instead of a Source.
     */
    static Item createItemFromDocument(ObjectModelFactory omFactory, XMLReader value, XQItemType type) throws XQException {
        assert value != null;
        try {
            return StaticToSaxon.convertDocument(omFactory, value, "trigger");
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    static Item createItemFromDocument(ObjectModelFactory omFactory, XMLStreamReader value, XQItemType type) throws XQException {
        assert value != null;
        assert type != null;
        try {
            XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
            return StaticToSaxon.convertDocument(omFactory, new StAXSource(value), xqType);
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    /**
     * The Source is passed through as given, with no field checks of its own; those checks are in
     * validateSource below.
     */
    static Item createItemFromDocument(ObjectModelFactory omFactory, Source source, XQItemType type) throws XQException {
        assert source != null;
        assert type != null;
        try {
            XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
            return StaticToSaxon.convertDocument(omFactory, source, xqType);
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    /**
     * Items of this driver with one of the kinds below are streamed through their
     * XQueryStreamReader, and any error carries that item's execution context. Every other item,
     * including XQItem implementations from elsewhere, is rebuilt from getObject() and its item
     * type.
     */
    static Item createItemFromXQItem(ObjectModelFactory omFactory, XQItem item) throws XQException {
        assert item != null;
        if (item instanceof DDXQAbstractItem) {
            XQItemType itemType = item.getItemType();
            DDXQAbstractItem abstractItem = (DDXQAbstractItem)item;
            // Kinds 4, 5 and 6 take the stream path; any other kind leaves the switch and
            // continues to the object conversion below.
            switch(itemType.getItemKind()) {
            case 4:
            case 5:
            case 6:
                // Document kinds are converted from their stream reader.
                try {
                    XQueryStreamReader reader = abstractItem.getXQueryStreamReader();
                    return StaticToSaxon.convertXQueryStream(omFactory, reader);
                } catch (XQueryException e) {
                    throw Util.createXQException(e, abstractItem.getExecutionContext());
                }
            }
        }
        return createItemFromObject(omFactory, item.getObject(), item.getItemType());
    }


    /**
     * Drains the iterator completely before returning, so the whole sequence is held in memory and
     * the iterator is not read again; an iterator with no items gives an empty sequence. A null
     * from next() marks the end.
     */
    public static XQSequence createSequence(SequenceIterator iterator) throws XQueryException {
        ArrayList cache = new ArrayList();
        Item item = null;
        while ((item = iterator.next()) != null) {
            DDXQItem xqItem = new DDXQItem(item);
            cache.add(xqItem);
        }
        return new DDXQSequence(cache);
    }

    /**
     * Sends the streamed result to one of three JAXP Result kinds, chosen by class: SAX events,
     * serialized bytes or characters, or DOM nodes. The properties reach the serializer for stream
     * output only, and engine errors are rewrapped with the given execution context.
     */
    static void writeXQueryStreamReaderToResult(ExecutionContext executionContext, Result result, XQueryStreamReader reader, Properties properties) throws XQException {
        try {
            if (result instanceof SAXResult) {
                SAXResult saxResult = (SAXResult)result;
                ContentHandler contentHandler = saxResult.getHandler();
                LexicalHandler lexicalHandler = saxResult.getLexicalHandler();
                // A SAXResult with no content handler has nowhere to send events, so it is
                // rejected with XQJ0064.
                if (contentHandler == null)
                    throw Util.createXQException("XQJ0064");
                // When no lexical handler is set but the content handler also implements
                // LexicalHandler, that handler also receives the lexical events.
                if (lexicalHandler == null && contentHandler instanceof LexicalHandler) {
                    lexicalHandler = (LexicalHandler)contentHandler;
                }
                XQueryStreamReaderToSAX.write(reader, contentHandler, lexicalHandler);
            } else if (result instanceof StreamResult) {
                StreamResult streamResult = (StreamResult)result;
                // The output stream takes priority over the writer and the system id; a result
                // that has both a stream and a writer is refused instead of picking one.
                if (streamResult.getOutputStream() != null) {
                    if (streamResult.getWriter() != null) {
                        // This is an invalid StreamResult.
                        throw Util.createXQException("XQJ0071");
                    }
                    Serializer.serialize(reader, streamResult.getOutputStream(), properties);
                } else if (streamResult.getWriter() != null) {
                    Serializer.serialize(reader, streamResult.getWriter(), properties);
                } else if (streamResult.getSystemId() != null) {
                    // We have a system Id. Open an output stream for it.
                    String systemId = streamResult.getSystemId();
                    // Collects any of the three open failures so they are reported as a single
                    // XQJ0062 that carries the system id, with the original exception as its
                    // cause.
                    Exception cause = null;
                    OutputStream out = null;
                    try {
                        // The system id is resolved to a URL. A file URL is opened directly and
                        // overwritten, since append is false; any other protocol is written
                        // through its URLConnection.
                        URL url = URIResolverImpl.toURL(systemId, null);
                        if (url.getProtocol().equals("file")) {
                            out = new FileOutputStream(url.getFile(), false);
                        } else {
                            URLConnection connection = url.openConnection();
                            out = connection.getOutputStream();
                        }
                    } catch (MalformedURLException e) {
                        cause = e;
                    } catch (IOException e) {
                        cause = e;
                    } catch (URISyntaxException e) {
                        cause = e;
                    }
                    if (cause != null) {
                        XQException xqe = Util.createXQException("XQJ0062", new Object[]{streamResult.getSystemId()});
                        xqe.initCause(cause);
                        throw xqe;
                    }
                    assert out != null;
                    // The flag makes the finally block close the stream quietly only when
                    // serialization failed, so a close error never hides the serialization error.
                    // On success the stream is closed below, and a close failure there is
                    // reported. This code closes only the stream it opened itself, not a caller's
                    // stream or writer.
                    boolean serialized = false;
                    try {
                        Serializer.serialize(reader, out, properties);
                        serialized = true;
                    } finally {
                        if (!serialized) {
                            try {
                                out.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    try {
                        out.close();
                    } catch(IOException e) {
                        throw Util.createXQException(new XQueryException(e), executionContext);
                    }
                } else {
                    // A StreamResult with no stream, no writer and no system id is rejected with
                    // XQJ0061.
                    throw Util.createXQException("XQJ0061");
                }
            } else if (result instanceof DOMResult) {
                DOMResult domResult = (DOMResult)result;
                // DOM output first builds a complete DOM node from the stream, then places it into
                // the result.
                Node node = new XQueryStreamReaderToDOMNode().parse(reader);
                addNodesToResult(node, domResult);
            } else {
                throw Util.createXQException("XQJ0066", new Object[]{result.getClass().getName()});
            }
        } catch(XQueryException e) {
            throw Util.createXQException(e, executionContext);
        }
    }

    /**
     * If the result has no node yet, the built node becomes the result node as is. Otherwise
     * copies are imported into the parent's owner document, or into the parent itself when it is a
     * Document. They are inserted before the result's next sibling, or appended when there is
     * none. For a Document node only its children are copied, each before the same sibling, so
     * their order is kept: children A and B with sibling S give A, B, S.
     */
    static void addNodesToResult(Node node, DOMResult result) throws XQException {
        if (result.getNode() == null) {
            result.setNode(node);
        } else {
            Node parent = result.getNode();
            Node nextSibling = getNextSibling(result);
            try {
                Document importer = null;
                Node copy = null;
                if (parent instanceof Document) {
                    importer = (Document)parent;
                } else {
                    importer = parent.getOwnerDocument();
                }
                if (node instanceof Document) {
                    // Add all the document children.
                    Node child = ((Document)node).getFirstChild();
                    if (child != null) {
                        // importNode with deep set to true copies the whole subtree into the
                        // target document; a node owned by another document cannot be inserted
                        // directly.
                        copy = importer.importNode(child, true);
                        parent.insertBefore(copy, nextSibling);
                        while ((child = child.getNextSibling()) != null) {
                            copy = importer.importNode(child, true);
                            parent.insertBefore(copy, nextSibling);
                        }
                    }
                } else {
                    // Add the node as is.
                    copy = importer.importNode(node, true);
                    parent.insertBefore(copy, nextSibling);
                }
            } catch(DOMException e) {
                // DOM errors during import or insertion, such as a parent that cannot hold the
                // node, are reported as XQJ0063.
                throw Util.createXQException("XQJ0063", e);
            }
        }
    }

    /**
     * Returns the source to use, normally the same object. A DOMSource with neither a node nor a
     * system id is replaced by a DOMSource over a new empty Document. Each known Source kind must
     * carry enough input to read from, and unknown kinds fail with XQJ0073, which names their
     * class.
     */
    static Source validateSource(Source source) throws XQException {
        Util.checkNullParam(source);
        if (source instanceof DOMSource) {
            DOMSource domSource = (DOMSource)source;
            if (domSource.getNode() == null && domSource.getSystemId() == null) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                try {
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    return new DOMSource(db.newDocument());
                } catch (ParserConfigurationException e) {
                    throw Util.createXQException("XQJ0000", e);
                }
            } else if (domSource.getNode() != null) {
                // A DOMSource node must be a Document node, so an element or any other node gives
                // XQJ0075; a DOMSource with only a system id passes without checks.
                if (domSource.getNode().getNodeType() != Node.DOCUMENT_NODE)
                    throw Util.createXQException("XQJ0075");
            }
        } else if (source instanceof StreamSource) {
            StreamSource streamSource = (StreamSource)source;
            // A StreamSource must not have both an input stream and a reader, and it needs at
            // least one of a stream, a reader or a system id.
            if (streamSource.getInputStream() != null && streamSource.getReader() != null) {
                throw Util.createXQException("XQJ0070");
            } else if (streamSource.getInputStream() == null && streamSource.getReader() == null && streamSource.getSystemId() == null) {
                throw Util.createXQException("XQJ0081");
            }
        } else if (source instanceof SAXSource) {
            SAXSource saxSource = (SAXSource)source;
            // A SAXSource needs at least one of an input source, an XML reader or a system id.
            if (saxSource.getInputSource() == null && saxSource.getXMLReader() == null && saxSource.getSystemId() == null) {
                throw Util.createXQException("XQJ0082");
            }
        } else if (DDXQCustomURIResolver.isStAXSource(source)) {
            XMLStreamReader reader = null;
            try {
                reader = DDXQCustomURIResolver.getXMLStreamReaderFromStAXSource(source);
            } catch (TransformerException e) {
                throw Util.createXQException("XQJ0074", e);
            }
            if (reader == null) {
                throw Util.createXQException("XQJ0083");
            }
        } else {
            throw Util.createXQException("XQJ0073", new Object[] {source.getClass().getName()});
        }
        return source;
    }
}
