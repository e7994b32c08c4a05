package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.adapter.ContextBase;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * The place in EDI data that an error or warning refers to: a segment, by the segment itself or by
 * its name and number, and optionally the address of a data element in it. Subclasses add the
 * position, element and value lines of their dialect to the message.
 */
public class EDIContext extends ContextBase implements BackmapContext {

    /** Address of the data element, null or position 0 for the segment as a whole. */
    protected Address m_address;
    protected Dialect m_dialect;
    /** The parsed segment, null when only its name and number are known. */
    protected Segment m_segment;

    private String m_segmentName;
    private int m_segnum;

    /**
     * A context that names no segment.
     */
    public EDIContext() {
    }

    /**
     * The context of a parsed segment; its name, number, line and dialect are the segment's.
     */
    public EDIContext(Segment segment) {
        m_segment = segment;
        if (segment != null) {
            m_dialect = segment.getDialect();
            setLineNum(segment.getLineNum());
        }
    }

    public EDIContext(Segment segment, Address address) {
        this(segment);
        m_address = address;
    }

    /**
     * The context of a segment that has been cut from the input but not parsed.
     */
    public EDIContext(SegWrapper wrapper, Dialect dialect) {
        m_segmentName = wrapper.getName();
        m_segnum = wrapper.getSegnum();
        m_dialect = dialect;
    }

    /**
     * The context of a segment known by its name and number only.
     */
    public EDIContext(String segName, Dialect dialect, int segnum) {
        m_segmentName = segName;
        m_dialect = dialect;
        m_segnum = segnum;
    }

    public Segment getSegment() {
        return m_segment;
    }

    public String getSegmentName() {
        return m_segment != null ? m_segment.name() : m_segmentName;
    }

    /**
     * @return the number of the segment in the input, from 1; 0 when not known.
     */
    public int getSegnum() {
        return m_segment != null ? m_segment.getSegNum() : m_segnum;
    }

    /**
     * @return the line an error is shown at, which is the segment number.
     */
    public int getErrorLine() {
        return getSegnum();
    }

    public Address getAddress() {
        return m_address;
    }

    public void setAddress(Address address) {
        m_address = address;
    }

    /**
     * @return true if the context names a data element, that is an address with a position.
     */
    public boolean hasTokenAddress() {
        return m_address != null && m_address.getPos() > 0;
    }

    /**
     * @return the loop the segment is in, or null.
     */
    public String getLoopName() {
        return m_segment != null ? m_segment.getLoopName() : null;
    }

    /**
     * @return the tag of the data element, or of the segment when no element is named, as the
     *         dialect writes it; the bare segment name without a dialect; null without a segment
     *         name.
     */
    public String getTag() {
        String name = getSegmentName();
        if (name == null || m_dialect == null) {
            return name;
        }
        if (!hasTokenAddress()) {
            return m_dialect.tag(name, 0, 0, 0, null);
        }
        return m_dialect.tag(name, m_address.getPos(), m_address.getSub(), m_address.getTri(), null);
    }

    /**
     * @return the name of the data element for messages, null without a parsed segment or a
     *         token address.
     */
    public String getElementName() {
        return m_segment != null ? m_segment.elementNameForError(this) : null;
    }

    protected String getEol() {
        return System.getProperty("line.separator");
    }

    /**
     * Adds the segment name and number to the line number and offset of the base context.
     */
    @Override
    public void formatErrorMessage(StrBuilder msg) {
        super.formatErrorMessage(msg);
        String name = getSegmentName();
        if (name != null) {
            msg.append("  Segment: ").append(name);
            if (getSegnum() > 0) {
                msg.append(" (number ").append(getSegnum()).append(')');
            }
            msg.append(getEol());
        }
    }
}
