package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * SegWrapper holds the raw text of one segment as the segmenter cut it, with its name and number.
 * The {@link Segment} itself is made from it only when it is asked for, by the dialect that is
 * set at that time: the first segments can be read before the dialect is known.
 */
public class SegWrapper {

    private StrBuilder m_buffer;
    private String m_name;
    private int m_segnum;
    private Dialect m_dialect;
    private Segment m_segment;

    /**
     * @param edi    the EDI processor that read the segment
     * @param buffer the raw text of the segment
     * @param name   the segment name
     * @param segnum the number of the segment in the input, from 1
     */
    public SegWrapper(EDI edi, StrBuilder buffer, String name, int segnum) {
        m_buffer = buffer;
        m_name = name;
        m_segnum = segnum;
    }

    public StrBuilder getBuffer() {
        return m_buffer;
    }

    public String getName() {
        return m_name;
    }

    public int getSegnum() {
        return m_segnum;
    }

    /**
     * Sets the dialect that makes the segment. A segment made by another dialect is dropped.
     */
    public void setDialect(Dialect dialect) {
        if (dialect != m_dialect) {
            m_dialect = dialect;
            m_segment = null;
        }
    }

    /**
     * Makes the segment on the first call, which also tokenizes it.
     *
     * @return the segment, or null while no dialect is set.
     */
    public Segment getSegment() throws ConverterException {
        if (m_segment == null && m_dialect != null) {
            m_segment = m_dialect.createSegment(m_name, m_buffer, m_segnum, 0);
        }
        return m_segment;
    }
}
