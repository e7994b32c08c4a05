/*
 * Builds TELCO-specific error text, adding the element position, repetitions, element name and
 * description, and the offending value to the common context message.
 */
package com.qualabex.xmlconverter.adapter.edi.telco;

import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Segment;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.utilities.StrBuilder;

class TelcoContext extends EDIContext {
    TelcoContext(Segment segment) {
        super(segment);
        this.m_address = new TelcoAddress();
    }

    public TelcoContext(Segment segment, Address address) {
        super(segment);
        this.m_address = address;
    }

    public void formatErrorMessage(StrBuilder msg) {
        super.formatErrorMessage(msg);
        // Nothing extra is printed without a token address or a segment name.
        if (!hasTokenAddress()) {
            return;
        }
        if (getSegmentName() == null) {
            return;
        }
        String tag;
        // With a dialect the position is rendered as its tag from segment, pos, sub and tri;
        // otherwise just the segment name is shown.
        if (this.m_dialect != null)
            tag = this.m_dialect.tag(getSegmentName(), this.m_address.getPos(), this.m_address
                    .getSub(), this.m_address.getTri(), null);
        else {
            tag = getSegmentName();
        }
        msg.append("  Position: " + tag).append(getEol());
        // A repetition of 1 is the normalised default, so only values above 1 are printed.
        if (this.m_address.getRep1() > 1) {
            msg.append("  Repetition1: " + this.m_address.getRep1()).append(getEol());
        }
        if (this.m_address.getRep2() > 1) {
            msg.append("  Repetition2: " + this.m_address.getRep2()).append(getEol());
        }
        if (this.m_segment != null) {
            String code = this.m_segment.elementNameForError(this);
            // The element line is skipped for a null or empty name; description and value are
            // looked up by the same address.
            if ((!"".equals(code)) && (code != null)) {
                String desc = this.m_segment.desc(this.m_address);
                msg.append("  Element: " + code + (desc == null ? "" : new StringBuilder(": ").append(desc).toString()))
                        .append(getEol());
            }
            String data = this.m_segment.getTokenValue(this.m_address);
            if (data != null)
                msg.append("  Value: \"" + data + '"').append(getEol());
        }
    }
}
