/*
 * Adds a token address to the EDI error context so that error messages can name the exact spot.
 * When the address is set and the segment has a name, it appends the position tag (from the
 * dialect if one is present, otherwise the segment name). It then appends the repetition when
 * above 1, the element name and description, and the token's current value read from the segment.
 */
package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * StandardContext represents the context information about the EDI segment
 * currently under consideration (that is being processed).
 */

public class StandardContext extends EDIContext {
  /**
   * Starts with an all-zero StandardAddress, so position, repetition, sub and tri are all 0.
   */
  StandardContext(StandardSegment sg) {
    super(sg);
    m_address = new StandardAddress();
  }

  public StandardContext(StandardSegment sg, Address address) {
    super(sg);
    m_address = address;
  }

  public StandardContext(SegWrapper wrapper, Dialect dialect, Address address) {
    super(wrapper, dialect);
    m_address = address;
  }

  public void formatErrorMessage(StrBuilder msg) {
    super.formatErrorMessage(msg);
    if (!hasTokenAddress())
      return;
    if (getSegmentName() == null)
      return;

    int pos = m_address.getPos();
    int sub = m_address.getSub();
    int tri = m_address.getTri();
    int rep = m_address.getRep1();
    String tag;
    if (m_dialect != null) {
      tag = m_dialect.tag(getSegmentName(), pos, sub, tri, null);
    } else {
      tag = getSegmentName();
    }

    msg.append("  Position: ").append(tag).append(getEol());
    if (m_segment != null) {
      // Repetition 1 is the first occurrence, so only later repeats are reported.
      if (rep > 1)
        msg.append("  Repetition: ").append(rep).append(getEol());
      {
        // Provide element name and description.
        String code = m_segment.elementNameForError(this);
        // An empty or null element name suppresses the whole Element line, description included.
        if (code != null && code.length() > 0) {
          String desc = m_segment.desc(pos, sub, tri);
          // A null description drops the ": " suffix, leaving just the element name.
          msg.append("  Element: ").append(code).append(desc == null ? "" : (": " + desc)).append(getEol());
        }
      }
      if (hasTokenAddress()) {
        String data = m_segment.getTokenValue(m_address);
        if (data != null)
          msg.append("  Value: \"").append(data).append("\"").append(getEol());
      }
    }
  }
}
