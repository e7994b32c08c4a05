package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.interfaces.XHandlerBase;
import com.qualabex.xmlconverter.utilities.AdapterMap;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Handler receives the XML form of EDI and has it written back as EDI.
 * <p>
 * The root element names the dialect, as the root written from EDI does, unless the
 * <code>dialect</code> parameter forces one. The dialect's {@link HandlerBase} gets the segments
 * and their fields. The elements between the root and the segments carry no data: the
 * INTERCHANGE and GROUP wrappers, the message elements, and the loops, which go to the handler's
 * loop methods. An element at that level is a segment when its first child is named as one of its
 * fields, or when it has no child at all; otherwise it is a loop.
 * <p>
 * An element that carries a <code>tag</code> attribute (a renamed one) is handled under that tag.
 */
public class Handler extends XHandlerBase {

    private static final int ROOT = 1, WRAPPER = 2, MESSAGE = 3, LOOP = 4, PENDING = 5, SEGMENT = 6, FIELD = 7,
            SKIP = 8;

    private EDI m_edi;
    private Dialect m_dialect;
    private HandlerBase m_handler;

    /** Kind of each open element, from the root down. */
    private ArrayList<Integer> m_kinds = new ArrayList<Integer>();

    /** Name of each open element, from the root down. */
    private ArrayList<String> m_names = new ArrayList<String>();

    /** Depth of the open segment element, 0 when none is open. */
    private int m_segmentDepth;

    /** The element whose kind waits for its first child. */
    private String m_pendingUri, m_pendingName, m_pendingQName;
    private Attributes m_pendingAttributes;

    /**
     * Reads the parameters and sets up the separators from them.
     */
    public Handler(EDI edi) throws IOException {
        m_edi = edi;
        edi.updateParams();
        edi.newSymbolAndCharset();
        edi.getSymbol().assignFromURI(edi);
    }

    /**
     * @return the dialect, null until the root element has been read.
     */
    public Dialect getDialect() {
        return m_dialect;
    }

    @Override
    public void processingInstruction(String target, String data) throws Exception {
        // Separators can be given by processing instructions.
        m_edi.getSymbol().assignFromPI(target, data);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws Exception {
        String name = elementName(localName, qName, atts);
        if (m_kinds.isEmpty()) {
            push(ROOT, name);
            startRoot(uri, name, qName, atts);
            return;
        }
        if (m_handler == null) {
            push(SKIP, name);
            return;
        }
        if (m_segmentDepth > 0) {
            push(FIELD, name);
            m_handler.m_depth = 2 + m_kinds.size() - m_segmentDepth;
            m_handler.handleStartElement(uri, name, qName, atts);
            return;
        }
        if (m_pendingName != null) {
            // The first child tells what the waiting element is.
            if (m_handler.levelNumber(HandlerBase.prefixOnly(m_pendingName), HandlerBase.prefixOnly(name)) > 0) {
                startPendingSegment();
                push(FIELD, name);
                m_handler.m_depth = 3;
                m_handler.handleStartElement(uri, name, qName, atts);
                return;
            }
            m_kinds.set(m_kinds.size() - 1, LOOP);
            String pendingName = m_pendingName;
            m_pendingName = null;
            m_handler.handleStartLoop(m_pendingUri, pendingName, m_pendingQName, m_pendingAttributes);
        }
        if (name.equals("INTERCHANGE") || name.equals("GROUP")) {
            push(WRAPPER, name);
        } else if (m_dialect.isMessageElement(name, true)) {
            push(MESSAGE, name);
            m_dialect.setHandlerMessage(name);
        } else {
            push(PENDING, name);
            m_pendingUri = uri;
            m_pendingName = name;
            m_pendingQName = qName;
            m_pendingAttributes = new AttributesImpl(atts);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws Exception {
        int last = m_kinds.size() - 1;
        int kind = m_kinds.get(last);
        String name = m_names.get(last);
        switch (kind) {
            case PENDING:
                // No child: a segment without data.
                startPendingSegment();
                // and end it
            case SEGMENT:
                m_handler.m_depth = 2;
                m_handler.handleEndElement(uri, name, qName);
                m_segmentDepth = 0;
                break;
            case FIELD:
                m_handler.m_depth = 2 + m_kinds.size() - m_segmentDepth;
                m_handler.handleEndElement(uri, name, qName);
                break;
            case LOOP:
                m_handler.handleEndLoop(uri, name, qName);
                break;
            case MESSAGE:
                m_dialect.isMessageElement(name, false);
                break;
            case ROOT:
                if (m_handler != null) {
                    m_handler.m_depth = 1;
                    m_handler.handleEndElement(uri, name, qName);
                }
                break;
            default:
                break;
        }
        m_kinds.remove(last);
        m_names.remove(last);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws Exception {
        if (m_handler != null && m_handler.m_chars != null) {
            m_handler.m_chars.append(ch, start, length);
        }
    }

    @Override
    public void endDocument() throws Exception {
        if (m_handler != null) {
            m_handler.m_output.flush();
        }
        m_edi.completed();
    }

    /*
     * Settles the dialect, forced or named by the root element, and makes its handler.
     */
    private void startRoot(String uri, String name, String qName, Attributes atts) throws Exception {
        String dialectName = m_edi.getForcedDialect();
        if (dialectName == null) {
            dialectName = HandlerBase.prefixOnly(name);
        }
        m_dialect = AdapterMap.getDialectInstance(dialectName, m_edi, m_edi.getNativeOutput(), null);
        if (m_dialect == null) {
            m_edi.fatal(151, null, dialectName);
            return;
        }
        m_handler = m_dialect.createHandler(m_edi);
        m_handler.m_depth = 1;
        m_handler.handleStartElement(uri, name, qName, atts);
    }

    /*
     * The waiting element, the last one open, turns out to be a segment.
     */
    private void startPendingSegment() throws Exception {
        m_kinds.set(m_kinds.size() - 1, SEGMENT);
        m_segmentDepth = m_kinds.size();
        String name = m_pendingName;
        m_pendingName = null;
        m_handler.m_depth = 2;
        m_handler.handleStartElement(m_pendingUri, name, m_pendingQName, m_pendingAttributes);
    }

    private void push(int kind, String name) {
        m_kinds.add(kind);
        m_names.add(name);
    }

    /*
     * The name an element is handled under: its tag attribute if it has one, else its local name.
     */
    private static String elementName(String localName, String qName, Attributes atts) {
        String tag = atts == null ? null : atts.getValue("tag");
        if (tag != null && tag.length() > 0) {
            return tag;
        }
        return localName == null || localName.length() == 0 ? qName : localName;
    }
}
