package com.qualabex.xmlconverter.adapter.edi.cargo;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.HandlerBase;
import com.qualabex.xmlconverter.adapter.edi.Segment;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Converts the XML of CARGO segments back to segments.
 * <p>
 * Levels of hierarchy handled: level 2 is the segment; below it come the data elements, named
 * after the segment and their XML position ("RTG01"), and the repetitions of repeat groups
 * ({@link CARGO#toRepeat(String)}), whose data elements are one level deeper. The components of
 * a composite are one level below it ("RTG0301").
 */
public class CargoHandler extends HandlerBase
{
    private Segment m_segment;
    /** The external name of the open segment. */
    private String m_segmentName;
    /** The name of the open data element or composite. */
    private String m_fieldName;
    private int m_pos;
    private int m_sub;
    /** The repetition of the open repeat group, 1 outside of one. */
    private int m_rep;
    /** Whether a repeat group element is open. */
    private boolean m_inRepeat;
    /** The repetitions of each repeat group met in the segment. */
    private Map<String, Integer> m_repeats;

    public CargoHandler (EDI edi, Dialect dialect) throws IOException
    {
        super(edi, dialect);
    }

    public void handleStartElement (String uri, String localName, String qName, Attributes attributes)
        throws Exception
    {
        String name = HandlerBase.prefixOnly(localName);
        if (m_depth < 2)
            return;
        if (m_depth == 2)
        {
            // m_segment is cleared when a segment element ends, so a non-null value means the
            // previous segment was never closed.
            if (m_segment != null)
                m_edi.fatal(57, new EDIContext(m_segment), localName, m_segment.name());
            m_dialect.checkMessageEnd(name, null, m_output);
            // The segment number advances before createSegment so the new segment gets its own
            // number.
            m_edi.newSegnum();
            m_segment = m_dialect.createSegment(name, m_edi.getSegnum());
            m_lastSegment = m_segment;
            m_segmentName = name;
            m_repeats = new HashMap<String, Integer>();
            m_inRepeat = false;
            m_rep = 1;
            m_pos = 0;
            m_sub = 0;
            m_chars = null;
            return;
        }
        // A child of the segment that is not one of its data elements is a repeat group.
        if (m_depth == 3 && levelNumber(m_segmentName, name) <= 0)
        {
            Integer count = m_repeats.get(name);
            m_rep = (count == null) ? 1 : count.intValue() + 1;
            m_repeats.put(name, Integer.valueOf(m_rep));
            m_inRepeat = true;
            m_chars = null;
            return;
        }
        int fieldDepth = m_inRepeat ? 4 : 3;
        if (m_depth == fieldDepth)
        {
            m_fieldName = name;
            m_pos = levelNumber(m_segmentName, name);
            m_sub = 0;
            if (m_pos <= 0)
                m_edi.fatal(58, new EDIContext(m_segment), localName);
        }
        else if (m_depth == fieldDepth + 1)
        {
            m_sub = levelNumber(m_fieldName, name);
            if (m_sub <= 0)
                m_edi.fatal(59, new EDIContext(m_segment), localName);
        }
        else
        {
            // Components have no parts of their own.
            m_edi.fatal(59, new EDIContext(m_segment), localName);
            return;
        }
        // In attribute mode the value is stored at once. Otherwise text is collected and stored
        // when the element ends.
        if (m_valueInAttribute)
        {
            int idx = attributes.getIndex("value");
            if (idx >= 0)
                m_segment.setTokenValue(new CargoAddress(m_pos, m_sub, m_rep), attributes.getValue(idx));
        }
        else
        {
            m_chars = m_charbuffer;     // Prepare for value.
            m_chars.setLength(0);       // Throw whatever was there away.
        }
    }

    public void handleEndElement (String uri, String localName, String qName) throws Exception
    {
        switch (m_depth)
        {
        case 1:
        {
            // An empty name stands in when there is no current segment.
            String last = (m_dialect.current() == null) ? "" : m_dialect.current().name();
            // A missing final segment is first auto-filled if allowed. The error is raised only in
            // strict mode and only when the dialect needs a finale.
            if (!m_dialect.isFinale(last))
                if (!m_edi.hasAutoFill() || !m_dialect.autoFinale(null, 0))
                    if (m_edi.getChecksStrict() && m_dialect.needsFinale())
                        m_edi.error(60, new EDIContext(m_lastSegment));
            break;
        }
        case 2:
            m_segment.writeEDI(m_output);
            m_segment = null;
            break;
        default:
            if (m_inRepeat && m_depth == 3)
            {
                // End of a repetition of a repeat group
                m_inRepeat = false;
                m_rep = 1;
                break;
            }
            // A composite has collected no text of its own: its components took the buffer.
            if (m_chars != null)
                m_segment.setTokenValue(new CargoAddress(m_pos, m_sub, m_rep), getValueFromBuffer());
            if (m_depth == (m_inRepeat ? 4 : 3))
                m_pos = 0;
            else
                m_sub = 0;
            break;
        }
    }
}
