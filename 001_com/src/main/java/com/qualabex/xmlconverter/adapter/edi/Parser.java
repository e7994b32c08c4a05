package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.adapter.edi.cargo.CARGO;
import com.qualabex.xmlconverter.adapter.edi.edifact.EDIFACT;
import com.qualabex.xmlconverter.adapter.edi.hl7.HL7;
import com.qualabex.xmlconverter.adapter.edi.tradacoms.TRADACOMS;
import com.qualabex.xmlconverter.adapter.edi.x12.X12;
import com.qualabex.xmlconverter.utilities.AdapterMap;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.TreeMap;

/**
 * The Parser delivers the segments of the EDI input, in order, to the {@link EDI} adapter.
 * <p>
 * It reads the input through a {@link UnoBuffer}. Before the first segment it settles the dialect:
 * a dialect named by the <code>dialect</code> parameter is made and forced on the input; otherwise
 * the start of the input is sniffed. Either way the dialect installs the segmenter that cuts the
 * input into segments.
 * <p>
 * Segments read ahead, for instance while sniffing, are held until they are asked for, and each
 * delivered segment is held until it is released.
 */
public class Parser {

    private EDI m_edi;
    private UnoBuffer m_buffer;
    private SegmenterBase m_segmenter;
    private Dialect m_dialect;
    private boolean m_started;

    /** Segments read and not yet released, by number. */
    private TreeMap<Integer, SegWrapper> m_held = new TreeMap<Integer, SegWrapper>();

    /** Number of the last segment read from the input. */
    private int m_lastRead;

    /** The segment last asked for. */
    private SegWrapper m_last;

    /** Input pulled out of the buffer and not delivered as segments. */
    private StrBuilder m_undelivered = new StrBuilder();

    /**
     * @param edi the EDI adapter
     * @param r   the input, or null when there is none (schema generation)
     */
    public Parser(EDI edi, UnoReader r) {
        m_edi = edi;
        if (r != null) {
            m_buffer = new UnoBuffer(r);
        }
    }

    public EDI getEDI() {
        return m_edi;
    }

    public UnoBuffer getUnoBuffer() {
        return m_buffer;
    }

    /**
     * @return the dialect, null until it is settled.
     */
    public Dialect getDialect() {
        return m_dialect;
    }

    /**
     * @return the name of the dialect, which names the root element of the XML; null while there
     *         is no dialect.
     */
    public String getName() {
        return m_dialect == null ? null : m_dialect.getName();
    }

    /**
     * Installs the segmenter that reads the segments. The dialects call it when they are sniffed or
     * forced.
     */
    public void setSegmenter(SegmenterBase segmenter) {
        m_segmenter = segmenter;
        if (m_dialect != null) {
            segmenter.setDialect(m_dialect);
        }
    }

    private void setDialect(Dialect dialect) {
        m_dialect = dialect;
        if (m_segmenter != null) {
            m_segmenter.setDialect(dialect);
        }
    }

    /**
     * Returns the segment with the number, reading the input up to it if needed. The first call
     * settles the dialect.
     *
     * @param segnum the number of the segment, from 1
     * @return the segment, or null when the input ends before it.
     */
    public SegWrapper getSegment(int segnum) throws IOException {
        SegWrapper sw = m_held.get(segnum);
        if (sw == null) {
            if (!m_started) {
                m_started = true;
                start();
            }
            if (m_segmenter == null) {
                return null;
            }
            while (m_lastRead < segnum) {
                sw = m_segmenter.getSegment(m_lastRead + 1);
                if (sw == null) {
                    return null;
                }
                m_held.put(++m_lastRead, sw);
            }
            sw = m_held.get(segnum);
        }
        if (sw != null) {
            m_last = sw;
        }
        return sw;
    }

    /**
     * @return the segment with the number if it has been read and not released, without reading
     *         any input.
     */
    public SegWrapper peekSegment(int segnum) {
        return m_held.get(segnum);
    }

    /**
     * Lets go of the segment with the number, and of any before it.
     */
    public void releaseSegment(int segnum) {
        m_held.headMap(segnum, true).clear();
    }

    /**
     * @return the raw text of the segment last asked for, or null.
     */
    public StrBuilder getBuffer() {
        return m_last == null ? null : m_last.getBuffer();
    }

    /**
     * @return the name at the start of a raw segment: its letters and digits up to the first other
     *         character; null when there are none.
     */
    public static String getBufferInitial(StrBuilder buffer) {
        int end = 0;
        while (end < buffer.length() && SegmenterBase.isNameChar(buffer.charAt(end))) {
            end++;
        }
        return end == 0 ? null : buffer.substring(0, end);
    }

    /**
     * Reads the rest of the input into the parser, so that nothing is left in the source. It can
     * be fetched with {@link #getUndeliveredData(boolean)}.
     */
    public void pullUndeliveredData() throws IOException {
        if (m_buffer == null) {
            return;
        }
        char[] buf = new char[4096];
        int n;
        while ((n = m_buffer.read(buf, 0, buf.length)) > 0) {
            m_undelivered.append(buf, 0, n);
        }
    }

    /**
     * Returns the input that has not been cut into segments.
     *
     * @param cleanUp true to take it out of the parser, so that it is returned only once
     */
    public StrBuilder getUndeliveredData(boolean cleanUp) throws IOException {
        pullUndeliveredData();
        StrBuilder data = new StrBuilder(m_undelivered.length());
        data.append(m_undelivered);
        if (cleanUp) {
            m_undelivered.setLength(0);
        }
        return data;
    }

    /*
     * Settles the dialect. A forced dialect sets up its default separators and its segmenter;
     * otherwise the dialects that can be recognized from their first segment are tried.
     */
    private void start() throws IOException {
        if (m_buffer == null) {
            return;
        }
        String forced = m_edi.getForcedDialect();
        Dialect dialect;
        if (forced != null) {
            dialect = AdapterMap.getDialectInstance(forced, m_edi, null, this);
            if (dialect == null) {
                m_edi.fatal(151, null, forced);
                return;
            }
            setDialect(dialect);
            dialect.forceDialect(m_buffer);
        } else {
            dialect = X12.sniff(m_buffer, this);
            if (dialect == null) {
                dialect = EDIFACT.sniff(m_buffer, this);
            }
            if (dialect == null) {
                dialect = HL7.sniff(m_buffer, this);
            }
            if (dialect == null) {
                dialect = TRADACOMS.sniff(m_buffer, this);
            }
            if (dialect == null) {
                dialect = CARGO.sniff(m_buffer, this);
            }
            if (dialect == null) {
                m_edi.fatal(152, null, initial());
                return;
            }
            setDialect(dialect);
        }
    }

    /*
     * The name at the start of the input, after white space, for the error when no dialect is
     * recognized.
     */
    private String initial() throws IOException {
        int n = 0;
        int c = m_buffer.peekChar(n);
        while (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == 0) {
            c = m_buffer.peekChar(++n);
        }
        StringBuilder sb = new StringBuilder();
        while (SegmenterBase.isNameChar(c)) {
            sb.append((char) c);
            c = m_buffer.peekChar(n + sb.length());
        }
        return sb.toString();
    }
}
