/*
 * Turns SAX element events at depths 2 to 5 into token values on a segment. Depth 2 starts a
 * segment, and depths 3 to 5 derive position, sub and tri numbers from element names via
 * levelNumber. Values come either from a "value" attribute at start or from buffered text stored
 * at end. Closing a segment writes it out and clears it, and closing the root checks for a finale.
 * All state lives in fields, so start and end events must nest properly.
 */
package com.qualabex.xmlconverter.adapter.edi;

import java.io.IOException;

import org.xml.sax.Attributes;

/**
 * StandardHandler implements elementary logic to convert XML to standard
 * segments (data in position and sub tags).
 * <p>
 *    Levels of hierarchy handled:
 *             Level 2 is the segment level -- all children of the message.
 *             Level 3 is the position level.
 *             Level 4 is the sub (field) level.
 *             Level 5 is the tri (component) level.
 */

public class StandardHandler extends HandlerBase {
  /**
   * Names of the currently open element at each depth, as returned by prefixOnly; each is compared
   * with the next sibling's name to count repeats.
   */
  protected String m_level2 = null;
  protected String m_level3 = null;
  protected String m_level4 = null;
  protected String m_level5 = null;

  /**
   * Coordinates of the token being filled; m_rep1 counts consecutive same-named position elements
   * and m_rep2 same-named sub elements.
   */
  protected int m_pos;
  protected int m_rep1;
  protected int m_sub;
  protected int m_rep2;
  protected int m_tri;

  /**
   * Non-null only between a segment's start and end, so a second depth-2 start while it is set
   * raises fatal error 57.
   */
  protected Segment m_segment;

  public StandardHandler(EDI edi, Dialect dialect) throws IOException {
    super(edi, dialect);
  }

  public void handleStartElement(String uri, String localName, String qName, Attributes attributes) throws Exception {
    switch (m_depth) {
    case 2: {
      if (m_segment != null)
        m_edi.fatal(57, new EDIContext(m_segment), localName, m_segment.name());
      m_level2 = HandlerBase.prefixOnly(localName);
      m_dialect.checkMessageEnd(m_level2, null, m_output);
      // Clearing m_level3 makes the first position in the new segment restart its repetition at 1
      // instead of continuing the previous segment's count.
      m_level3 = null;
      m_edi.newSegnum();
      m_segment = m_dialect.createSegment(m_level2, m_edi.getSegnum());
      m_lastSegment = m_segment;
      m_rep1 = 1;
      m_rep2 = 0;
      m_pos = 0;
      m_sub = 0;
      m_tri = 0;
    }
      break;
    case 3: {
      // Level 3 -- position
      String l3 = HandlerBase.prefixOnly(localName);
      // Example: sibling position elements named A, A, B get repetitions 1, 2, 1.
      if (m_level3 != null && m_level3.equals(l3))
        m_rep1++;
      else
        m_rep1 = 1;
      m_level3 = l3;

      m_pos = levelNumber(m_level2, m_level3);
      m_sub = 0;
      m_rep2 = 0;
      m_tri = 0;

      // In attribute mode the value is stored at once; otherwise m_chars is pointed at the emptied
      // buffer so the end handler stores the collected text.
      if (m_valueInAttribute) {
        int idx = attributes.getIndex("value");
        if (idx >= 0)
          m_segment.setTokenValue(m_dialectHelper.createAddress(m_pos, m_rep1, 0, 0, 0), attributes.getValue(idx));
      } else {
        m_chars = m_charbuffer; // Prepare for value.
        m_chars.setLength(0); // Throw whatever was there away.
      }

      // The check runs after any attribute value was stored, so a non-positive position still
      // aborts with fatal error 58.
      if (m_pos <= 0)
        m_edi.fatal(58, new EDIContext(m_segment), localName);
    }
      break;
    case 4: {
      // Level 4 -- sub
      String l4 = HandlerBase.prefixOnly(localName);
      if (m_level4 != null && m_level4.equals(l4))
        m_rep2++;
      else
        m_rep2 = 1;
      m_level4 = l4;
      m_sub = levelNumber(m_level3, m_level4);
      m_tri = 0;

      if (m_valueInAttribute) {
        int idx = attributes.getIndex("value");
        if (idx >= 0)
          m_segment.setTokenValue(m_dialectHelper.createAddress(m_pos, m_rep1, m_sub, m_rep2, 0),
              attributes.getValue(idx));
      } else {
        m_chars = m_charbuffer; // Prepare for value.
        m_chars.setLength(0); // Throw whatever was there away.
      }
      if (m_sub <= 0)
        m_edi.fatal(59, new EDIContext(m_segment), localName);
    }
      break;
    case 5: {
      // Level 5 -- tri/component
      {
        m_level5 = HandlerBase.prefixOnly(localName);
        // No repetition is tracked at this level; the address reuses m_rep2 from the enclosing
        // sub.
        m_tri = levelNumber(m_level4, m_level5);

        if (m_valueInAttribute) {
          int idx = attributes.getIndex("value");
          if (idx >= 0)
            m_segment.setTokenValue(m_dialectHelper.createAddress(m_pos, m_rep1, m_sub, m_rep2, m_tri),
                attributes.getValue(idx));
        } else {
          m_chars = m_charbuffer; // Prepare for value.
          m_chars.setLength(0); // Throw whatever was there away.
        }
        if (m_tri <= 0)
          m_edi.fatal(59, new EDIContext(m_segment), localName);
      }
      break;
    }
    }
  }

  public void handleEndElement(String uri, String localName, String qName) throws Exception {
    String last;
    switch (m_depth) {
    case 1:
      // On closing the root, an empty name stands in when the dialect has no current segment. A
      // missing finale is first offered to autofill, and it is reported as error 60 only under
      // strict checks when the dialect needs one.
      last = m_dialect.current() == null ? "" : m_dialect.current().name();
      if (!m_dialect.isFinale(last))
        if (!m_edi.hasAutoFill() || !m_dialect.autoFinale(null, 0)) {
          if (m_edi.getChecksStrict() && m_dialect.needsFinale())
            m_edi.error(60, new EDIContext(m_lastSegment));
        }
      break;
    case 2: {
      // Level 2 -- segment
      m_segment.writeEDI(m_output);
      // Clearing the segment after writing it lets the next depth-2 start pass the fatal 57 check.
      closeSegment();
    }
      break;

    case 3:
      // Level 3 -- position
      if (m_chars != null)
        m_segment.setTokenValue(m_dialectHelper.createAddress(m_pos, m_rep1, 0, 0, 0), getValueFromBuffer());
      m_pos = 0;
      break;

    case 4:
      // Level 4 -- sub
      if (m_chars != null)
        m_segment.setTokenValue(m_dialectHelper.createAddress(m_pos, m_rep1, m_sub, m_rep2, 0), getValueFromBuffer());
      m_sub = 0;
      break;

    case 5:
      // Level 5 -- tri/component
      if (m_chars != null)
        m_segment.setTokenValue(m_dialectHelper.createAddress(m_pos, m_rep1, m_sub, m_rep2, m_tri),
            getValueFromBuffer());
      m_tri = 0;
      break;
    }
  }

  /**
   * Protected hook called after each segment is written; subclasses may override it to do extra
   * work, but must still clear m_segment.
   */
  protected void closeSegment() {
    m_segment = null;
  }
}
