package com.qualabex.xmlconverter.adapter.edi.generic;

import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Segment;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * Class to track the context of an error for generic flatfile data.
 *
 */
class GenericContext extends EDIContext
{

  /**
   * Constructor for Generic Context
   * @param sg  Segment
   * @param addr Address
   */
  public GenericContext(Segment sg, Address addr)
  {
    super(sg, addr);
  }

  GenericContext(Segment sg)
  {
    // Starts with a fresh GenericAddress when none is given.
    super(sg, new GenericAddress());
  }


  /**
   * Appends to the message a human-readable description of where the error occurred. When a
   * token address and a segment name were recorded, a 'Position:' line with the tag follows,
   * then 'Repetition1:' and 'Repetition2:' lines for repetitions above 1, and, if a segment is
   * known, an 'Element:' line with the element name and optional description and a 'Value:'
   * line with the token value.
   * All lines end with the eol string.
   */

  public void formatErrorMessage(StrBuilder msg)
  {
    super.formatErrorMessage(msg);

    // Both a token address and a segment name are needed for the extra lines. Otherwise only the
    // base message is written.
    if(!hasTokenAddress()) return;    // no token address, we're done
    if(getSegmentName() == null) return;      // no segment name, nothing to add

    /****
     * Else we indeed have a token address, and thus it is our
     * responsibility to supply the Position: line
     ****/

    String tag;

    // Without a dialect, the bare segment name is used as the tag.
    if(m_dialect != null)
    {
      tag = m_dialect.tag(getSegmentName(), m_address.getPos(), m_address.getSub(), m_address.getTri(), null);
    }
    else
    {
      tag = getSegmentName();
    }

    msg.append("  Position: " + tag).append(getEol()); // supply tagged position

    // A repetition of 1 is not shown. Only values above 1 are.
    if(m_address.getRep1() > 1)    // if > 1 show repetition info
    {
      msg.append("  Repetition1: " + m_address.getRep1()).append(getEol());
    }

    if(m_address.getRep2() > 1)
    {
      msg.append("  Repetition2: " + m_address.getRep2()).append(getEol());
    }

    if(m_segment != null)    // do we have an Element: line to show?
    {
      String code = m_segment.elementNameForError(this);  // have segment to show info
      // The Element line is skipped for a null or empty name, but the Value line still appears
      // when the token value is non-null.
      if(code != null && code.length() > 0)        // does the segment have a separate code?
      {
        String desc = m_segment.desc(m_address);  // supply optional description
        msg.append("  Element: " + code + (desc == null ? ""
                                           : ": " + desc)).append(getEol());
      }

      String data = m_segment.getTokenValue(m_address);
      if(data != null) msg.append("  Value: \"" + data + '"').append(getEol());
    }
  }


}
