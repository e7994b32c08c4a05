package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.interfaces.IContextProvider;

import java.io.IOException;

/**
 * Base of the segmenters, which cut the input in the {@link UnoBuffer} into segments for the
 * {@link Parser}. While a segmenter reads a segment it is the context provider of the EDI, so
 * errors found on the way name the segment being read.
 */
public abstract class SegmenterBase implements IContextProvider {

    protected EDI m_edi;
    protected UnoBuffer m_inBuffer;
    protected Dialect m_dialect;

    /** Offset of the next character to look at, from the start of the segment being read. */
    protected int m_inLoc;

    /** Number of the segment being read. */
    protected int m_currSegnum;

    /** Name of the segment being read, null until it is known. */
    protected String m_currSegname;

    /**
     * Sets the dialect that the segments are read for. The parser sets it as soon as the dialect is
     * known.
     */
    public void setDialect(Dialect dialect) {
        m_dialect = dialect;
    }

    /**
     * Reads the next segment from the input.
     *
     * @param segnum the number of the segment, from 1
     * @return the segment, or null at the end of the input.
     */
    public abstract SegWrapper getSegment(int segnum) throws IOException;

    /**
     * @return what the last segment left of a line end in clean mode, -1 for nothing.
     */
    public abstract int getEatenEolLately();

    /**
     * Starts the context of a new segment: its number, no name yet, and offset 0.
     */
    protected void initContext(int segnum) {
        m_currSegnum = segnum;
        m_currSegname = null;
        m_inLoc = 0;
    }

    /**
     * Consumes the white space and NUL characters in front of the next segment.
     */
    protected void stripLeadingCharacters() throws IOException {
        int n = 0;
        int c = m_inBuffer.peekChar(n);
        while (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == 0) {
            c = m_inBuffer.peekChar(++n);
        }
        if (n > 0) {
            m_inBuffer.consume(n);
        }
    }

    /**
     * Reads the name of the next segment from the start of the buffer without consuming it: the
     * letters and digits up to the first other character.
     *
     * @param segnum the number of the segment
     * @return the name, empty when the segment does not start with a letter or digit.
     */
    protected String getSegName(int segnum) throws IOException {
        StringBuilder sb = new StringBuilder(8);
        int c = m_inBuffer.peekChar(0);
        while (isNameChar(c)) {
            sb.append((char) c);
            c = m_inBuffer.peekChar(sb.length());
        }
        return sb.toString();
    }

    static boolean isNameChar(int c) {
        return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9';
    }

    /**
     * @return the context of the segment being read: its name, number and the offset reached.
     */
    public EDIContext getContext() {
        EDIContext context = new EDIContext(m_currSegname, m_dialect, m_currSegnum);
        context.setOffset(m_inLoc);
        return context;
    }
}
