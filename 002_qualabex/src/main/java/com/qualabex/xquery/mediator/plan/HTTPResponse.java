package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.axis2.commons.httpclient.StatusLine;
import com.qualabex.xquery.stream.XMLStreamReaderToXQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.vstax.DelegateXMLStreamReader;
import com.qualabex.xquery.vstax.DocumentContext;
import com.qualabex.xquery.vstax.EndDocument;
import com.qualabex.xquery.vstax.EndElement;
import com.qualabex.xquery.vstax.IteratingXMLStreamReader;
import com.qualabex.xquery.vstax.StartDocument;
import com.qualabex.xquery.vstax.StartElement;
import com.qualabex.xquery.vstax.Text;
import com.qualabex.xquery.vstax.XMLStreamReaderIterator;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The response of an HTTP call, handed to the query as a document with the same layout as the
 * request element of HTTPRequest:
 *
 *   <response method="..." href="..." status-code="..." reason-phrase="..." http-version="...">
 *       <response-header>
 *           <header name="..." value="..."/>
 *           ...
 *       </response-header>
 *       <response-body>...</response-body>
 *   </response>
 *
 * The body holds the parsed XML of an XML response, the text of a plain text response or the
 * base64 encoding of a binary response; without a body the element is empty. An XML body is
 * read from the response while the document is read.
 */
public class HTTPResponse {

    private final String method;
    private final String url;
    private final StatusLine statusLine;
    private final Map allKeyValueResponseHeader;
    private final ExecutionContext executionContext;

    // at most one of these is set
    private InputStream bodyStream;
    private Reader bodyReader;
    private String bodyText;

    /**
     * @param method the name of the HTTP method
     * @param url the URL called
     * @param statusLine the status line of the response
     * @param allKeyValueResponseHeader header name to value
     * @param executionContext supplies the XML parser of an XML body
     */
    public HTTPResponse(String method, String url, StatusLine statusLine, Map allKeyValueResponseHeader,
                        ExecutionContext executionContext) {
        assert method != null;
        assert url != null;
        assert statusLine != null;
        assert allKeyValueResponseHeader != null;
        assert executionContext != null;
        this.method = method;
        this.url = url;
        this.statusLine = statusLine;
        this.allKeyValueResponseHeader = allKeyValueResponseHeader;
        this.executionContext = executionContext;
    }

    /**
     * An XML body whose encoding the parser determines.
     */
    public void setResponseBodyAsStream(InputStream bodyStream) {
        this.bodyStream = bodyStream;
    }

    /**
     * An XML body already decoded.
     */
    public void setResponseBodyAsReader(Reader bodyReader) {
        this.bodyReader = bodyReader;
    }

    /**
     * A plain text body.
     */
    public void setResponseBodyAsString(String bodyText) {
        this.bodyText = bodyText;
    }

    /**
     * A binary body, reported in base64.
     */
    public void setResponseBodyAsByteArray(byte[] body) {
        this.bodyText = Base64.getEncoder().encodeToString(body);
    }

    /**
     * @return the response document, positioned before its start document event
     */
    public XMLStreamReaderToXQueryStreamReader getReader() throws XQueryException {
        DocumentContext context = new DocumentContext(null);
        List events = new ArrayList();

        events.add(new StartDocument(context));

        List attributes = new ArrayList();
        addAttribute(attributes, "method", method);
        addAttribute(attributes, "href", url);
        addAttribute(attributes, "status-code", Integer.toString(statusLine.getStatusCode()));
        addAttribute(attributes, "reason-phrase", statusLine.getReasonPhrase());
        addAttribute(attributes, "http-version", statusLine.getHttpVersion());
        StartElement response = new StartElement(context, "response",
                new StartElement.AttributeContextImpl(attributes));
        events.add(response);

        StartElement responseHeader = new StartElement(context, "response-header");
        events.add(responseHeader);
        for (Iterator it = allKeyValueResponseHeader.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            List headerAttributes = new ArrayList();
            addAttribute(headerAttributes, "name", (String) entry.getKey());
            addAttribute(headerAttributes, "value", (String) entry.getValue());
            StartElement header = new StartElement(context, "header",
                    new StartElement.AttributeContextImpl(headerAttributes));
            events.add(header);
            events.add(new EndElement(header));
        }
        events.add(new EndElement(responseHeader));

        StartElement responseBody = new StartElement(context, "response-body");
        events.add(responseBody);
        try {
            if (bodyStream != null || bodyReader != null) {
                XMLInputFactory factory = executionContext.getPlatform().getXMLInputFactory(null);
                XMLStreamReader body = (bodyStream != null)
                        ? factory.createXMLStreamReader(bodyStream)
                        : factory.createXMLStreamReader(bodyReader);
                events.add(new BodyReader(body));
            } else if (bodyText != null && bodyText.length() != 0) {
                events.add(new Text(context, bodyText));
            }
            events.add(new EndElement(responseBody));

            events.add(new EndElement(response));
            events.add(new EndDocument(context));

            XMLStreamReader reader = new IteratingXMLStreamReader(context, XMLStreamReaderIterator.iterator(events));
            reader.next(); // the start document event
            return new XMLStreamReaderToXQueryStreamReader(reader, true);
        } catch (XMLStreamException e) {
            throw new XQueryException(e);
        }
    }

    /**
     * Attributes of the vstax events: local name, prefix, namespace, value.
     */
    private static void addAttribute(List attributes, String name, String value) {
        if (value != null) {
            attributes.add(name);
            attributes.add("");
            attributes.add("");
            attributes.add(value);
        }
    }

    /**
     * The events of the document element of an XML body, with its prolog: the start and end
     * document events, and anything after the document element, are left out.
     */
    private static final class BodyReader extends DelegateXMLStreamReader {
        private int depth;
        private boolean done;

        BodyReader(XMLStreamReader body) {
            super(body);
        }

        public boolean hasNext() throws XMLStreamException {
            return !done && xsr.hasNext();
        }

        public int next() throws XMLStreamException {
            int event = xsr.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                depth++;
            } else if (event == XMLStreamConstants.END_ELEMENT && --depth == 0) {
                done = true;
            }
            return event;
        }
    }
}
