/*
 * Error context for one Cargo segment, extending EDIContext with a line number, a buffer offset,
 * an optional runtype and the segment's external name. The full constructor builds the effective
 * CargoAddress, preferring the runtype's XML position when no token address is present. Every
 * constructor chains to the single-segment one, so the external name is always captured.
 * formatErrorMessage then uses that address and runtype to add position, repetition, element and
 * value lines to the base message.
 */
package com.qualabex.xmlconverter.adapter.edi.cargo;

import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.utilities.StrBuilder;

public class CargoContext extends EDIContext
{
    protected int m_bufferOffset;
    protected CargoRuntype m_rt;
    protected String m_externalSegname;

    public CargoContext (CargoSegment seg, int lineNum, int offset, int pos, int rep, int sub, CargoRuntype rt)
    {
        // Chaining first records the external segment name before the address is built.
        this(seg);
        setLineNum(lineNum);
        m_bufferOffset = offset;
        // rt may be null
        if (! hasTokenAddress() && rt != null && rt.getXmlPos() > 0)
        {
            // The runtype's XML position overrides the caller's pos and sub only when it is
            // positive, and the caller's rep is kept.
            pos = rt.getXmlPos();
            sub = rt.getXmlSub();
        }
        // Create the effective address
        m_address = new CargoAddress(pos,sub,rep);
        m_rt = rt;
    }

    public CargoContext (CargoSegment seg, Address address)
    {
        this(seg);
        // The given address is used as is with no runtype, so the tag falls back to the dialect or
        // the bare segment name.
        m_address = address;
    }

    public CargoContext (CargoSegment seg)
    {
        super(seg);
        m_externalSegname = seg.getExternalSegname();
    }

    public void formatErrorMessage (StrBuilder msg)
    {
        // Append basic context info
        super.formatErrorMessage(msg);
        // Without a token address or a segment name, only the base message is written.
        if (! hasTokenAddress()) return;
        // Prevent NullPointerException during error handling
        if (getSegmentName() == null) return;
        // A null address is reported as position 0, sub 0, repetition 1, so no Repetition line is
        // added.
        int pos = (m_address == null ? 0 : m_address.getPos());
        int sub = (m_address == null ? 0 : m_address.getSub());
        int rep = (m_address == null ? 1 : m_address.getRep1());
        String tag = null;
        // The tag comes from the runtype if one is set, otherwise from the dialect using position
        // and sub, otherwise from the bare segment name.
        if (m_rt != null)
            tag = m_rt.composeTag(getSegmentName());
        else if (m_dialect != null)
            tag = m_dialect.tag(getSegmentName(), pos, sub, 0, null);
        else
            tag = getSegmentName();
        msg.append("  Position: ").append(tag).append(getEol());
        // Append EDI-specific info
        if (m_segment != null)
        {
            // Include repetition only if greater than 1
            if (rep > 1) msg.append("  Repetition: " + rep).append(getEol());
            // Append token description -- if available
            if (m_rt != null)
            {
                String code = m_rt.code();
                if (code != null && code.length() > 0)
                {
                    String desc = m_rt.desc();
                    // A code of a single quote marks a literal element whose text is in desc.
                    // Slash, hyphen and CRLF get readable names, and other literals are quoted.
                    if ("'".equals(code))
                    {
                        if ("/".equals(desc))
                        {
                            msg.append("  Element: Literal SLASH ('/')").append(getEol());
                        }
                        else if ("-".equals(desc))
                        {
                            msg.append("  Element: Literal HYPHEN ('-')").append(getEol());
                        }
                        else if ("\r\n".equals(desc))
                        {
                            msg.append("  Element: Literal CRLF (0x0D 0x0A)").append(getEol());
                        }
                        else
                        {
                            msg.append("  Element: Literal "
                                + (desc == null ? "null" : '"' + desc + '"')).append(getEol());
                        }
                    }
                    else
                    {
                        // Non-literal element: the code, followed by its description when one
                        // exists.
                        msg.append("  Element: " + code
                            + (desc == null ? "" : ": " + desc)).append(getEol());
                    }
                }
            }
            if (hasTokenAddress())
            {
                // The segment looks up the raw token text for this address, and nothing is added
                // when it returns null.
                String data = m_segment.getTokenValue(m_address);
                if (data != null) msg.append("  Value: \"" + data + '"').append(getEol());
            }
        }
    }

    public int getErrorLine ()
    {
        // Reports the line number recorded at construction, labelled "line" by getErrorLineLabel.
        return getLineNum();
    }

    public String getErrorLineLabel ()
    {
        return "line";
    }

    public String getSegmentName ()
    {
        // Returns the external name taken from the segment at construction, which also keys the
        // tag lookup in formatErrorMessage.
        return m_externalSegname;
    }
}
