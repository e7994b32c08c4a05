package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.adapter.edi.edifact.EDIFACT;
import com.qualabex.xmlconverter.adapter.edi.hl7.HL7;
import com.qualabex.xmlconverter.adapter.edi.x12.X12;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

/**
 * StandardSegmenter separates EDI data into segments at runtime.
 */

public class StandardSegmenter extends SegmenterBase {
  protected int m_eaten;

  protected String m_whiteSpace;

  protected boolean edifact, hl7, x12;

  protected boolean m_clean;

  public StandardSegmenter(EDI edi, UnoBuffer buffer) {
    m_edi = edi;
    m_inBuffer = buffer;
    m_clean = edi.getClean();

    // Allow 0 to also be whitespace in clean mode.
    if (m_clean) {
      // In clean mode NUL counts as whitespace, including in the HL7 lookahead below.
      m_whiteSpace = " \t\r\n" + '\0';
    } else {
      m_whiteSpace = " \t\r\n";
    }
  }

  public int getEatenEolLately() {
    return m_eaten;
  }

  public void setDialect(Dialect dialect) {
    super.setDialect(dialect);
    // Some of these might be VirtualDialects, so we just
    // check if they're all subclasses EDIFACT, HL7, or X12.
    edifact = (m_dialect instanceof EDIFACT);
    hl7 = (m_dialect instanceof HL7);
    x12 = (m_dialect instanceof X12);
  }

  public SegWrapper getSegment(int segNum) throws IOException {
    initContext(segNum);
    m_edi.setContextProvider(this);
    // -1 means none. Otherwise it holds the CR or LF eaten in clean mode after data.
    m_eaten = -1; // No EOL data eaten.

    try {
      stripLeadingCharacters();

      // End of input or the terminate character means no more segments. Neither is consumed.
      if (m_inBuffer.peekChar(0) == -1 || m_inBuffer.peekChar(0) == m_edi.getSymbol().peekTerminate())
        return null;

      StrBuilder sb = new StrBuilder();
      m_currSegname = getSegName(m_currSegnum);
      SegWrapper segHolder = new SegWrapper(m_edi, sb, m_currSegname, m_currSegnum);

      // For VirtualDialects, this is where we can set them.
      if (m_currSegnum > 1 || m_edi.getForcedDialect() != null) {
        // Resniff after each new segment (permits automatic dialect
        // changes).
        if (m_edi.getDialect() != null)
          m_edi.getDialect().resniff(m_currSegname, m_inBuffer, m_edi, m_currSegnum);
      }

      Symbol symbol = m_edi.getSymbol();

      char segment = symbol.peekSegment();
      char element = symbol.peekElement();
      char component = symbol.peekComponent();
      char release = symbol.peekRelease();
      // Will there be a decimal mark?
      char decimals = symbol.peekDecimal();
      // Want repitition?
      char repeat = symbol.peekRepeat();
      // Want tri separator?
      char tertiary = symbol.peekTertiary();
      // following separator
      char following = symbol.peekFollowing();
      char continued = symbol.peekContinued();
      char terminate = symbol.peekTerminate();

      if (edifact && m_currSegname.equals("UNA"))
        release = 0xFFFF; // Do not let the character after UNA be escaped.
      if (x12) {
        if (m_currSegname.equals("BIN")) {
          // A BIN payload is taken by its byte count, not by scanning for separators.
          doX12BinSegment(sb);
          return segHolder;
        }
        if (m_currSegname.equals("ISX"))
          release = 0xFFFF; // Do not let the character after ISX be escaped

      }
      boolean escape = false;
      boolean first = true;
      m_inLoc = 0;
      for (;;) {
        // m_inLoc is only a peek offset. Nothing leaves the buffer until consume below.
        int c = m_inBuffer.peekChar(m_inLoc);
        if (c == -1 || c == terminate)
          break; // We're finished.

        // True when the character is not one of the separators.
        boolean normal = element != c && segment != c && component != c && release != c && decimals != c
            && repeat != c && tertiary != c && following != c && continued != c;

        // CR followed by LF is skipped and the LF is handled on the next pass. A lone CR at end of
        // input ends the segment.
        if (c == '\r' && !hl7 && normal) {
          // Prevent cr/lf breaks in regular X12
          if (m_inBuffer.peekChar(m_inLoc + 1) == '\n') {
            if (m_clean && sb.length() > 0) {
              // Eat cr/lf in clean mode -- it may be terminating data.
              m_eaten = '\r';
            }
            m_inLoc++;
            continue;
          } else if (m_inBuffer.peekChar(m_inLoc + 1) == -1)
            break; // EOF is end of segment.
        }

        // In HL7 a leading LF is dropped and a later one is stored as CR.
        if (c == '\n' && hl7) {
          if (sb.length() == 0) {
            // Throw away initial lf -- preprocessing is lenient.
            m_inLoc++;
            continue;
          } else {
            // Convert LF to 0x0D charactor, the data buffer always contains
            // carriage return, not line feed.
            c = '\r';
          }
        } else if (!escape && (first || m_clean) && (c == '\r' || c == '\n') && !hl7 && normal) {
          // Throw away initial or trailing cr/lf -- preprocessing is
          // lenient.
          // HL7 handles its own CR/LF, although it is converted to CR
          // above.
          if (m_clean && sb.length() > 0 && m_eaten == -1) {
            // Eat cr/lf in clean mode -- it may be terminating data.
            m_eaten = c;
          }
          m_inLoc++;
          continue;
        } else if (!escape && c == 0 && m_clean || sb.length() == 0 && (c == ' ' || c == '\t')) {
          // Take out leading 0 and whitespace -- can't allow a blank node
          m_inLoc++;
          continue;
        }

        // The release character is kept in front of the escaped character.
        if (escape) { // Previous character was a release character.
          escape = false;
          sb.append(symbol.charRelease()); // Add release
          sb.append((char) c);
        } else if (c == release && !hl7) {
          escape = true; // Setup for next pass through loop.
        } else if (c == segment && (continued == 0xFFFF || continued == m_inBuffer.peekChar(m_inLoc + 1))) {
          // End of segment: either there is no continuation character, or
          // the segment separator is followed by it.

          // Skip over separators that are not part of data.
          m_inLoc++;
          // Also skips the continuation character.
          if (continued != 0xFFFF)
            m_inLoc++;

          // For UNA, keep the segment separator as data.
          if (m_currSegname.equals("UNA"))
            sb.append((char) c);

          // In HL7, check whether an ADD segment follows that is not
          // followed by a DSC segment, and report it.
          if (hl7) {
            int l = m_inLoc;
            // indexOf(-1) finds nothing, so end of input stops the whitespace skip.
            while (m_whiteSpace.indexOf(m_inBuffer.peekChar(l)) >= 0)
              l++;
            if (m_inBuffer.starts("ADD", l) && m_inBuffer.peekChar(l + 3) == segment) {
              l += 4;
              while (m_whiteSpace.indexOf(m_inBuffer.peekChar(l)) >= 0)
                l++;
              if (!m_inBuffer.starts("DSC", l) || m_inBuffer.peekChar(l + 3) != element) {
                // The error is reported, but the segment still ends here.
                m_edi.error(35, new EDIContext(segHolder, m_dialect));
              }
              break;
            } else {
              break; // We are done here.
            }
          } else {
            break; // We are done here.
          }

        } else if (c == element) {
          sb.append((char) c);
          first = false; // No longer at the beginning, not skipping crlfs.
        } else if (c == '\r' || c == '\n') {
          if (m_edi == null)
            sb.append((char) c);
          else
            sb.append('\n');
        } else {
          sb.append((char) c);
        }
        m_inLoc++;
      }
      // Everything read, including the closing separators, is consumed in one call.
      m_inBuffer.consume(m_inLoc); // Chuck what we've used.
      return segHolder;
    } finally {
      // Runs on every exit, including the null return and exceptions.
      m_edi.resetContextProvider();
    }
  }

  void doX12BinSegment(StrBuilder sb) throws IOException {
    // BIN segment. Read the byte count, and read the data in.
    char element = m_edi.getSymbol().peekElement();
    char segment = m_edi.getSymbol().peekSegment();
    int c;

    m_inLoc = 0;

    // Find the first element separator
    do {
      // Skips the segment name up to the first element separator.
      c = m_inBuffer.peekChar(m_inLoc);
      if (c == -1 || c == element)
        break;
      m_inLoc++;
    } while (true);
    if (c == element)
      m_inLoc++; // Skip the element separator

    // Read the length of the BIN segment from its digits
    int len = 0;
    do {
      c = m_inBuffer.peekChar(m_inLoc);
      if (c >= '0' && c <= '9') {
        // Builds the length from its digits, e.g. "123" gives ((1*10)+2)*10+3 = 123.
        len = len * 10 + c - '0';
        m_inLoc++;
      } else
        break;
    } while (true);
    if (c == element)
      m_inLoc++; // Skip the element separator

    // Now read in the text
    int size = m_inLoc + len;
    c = m_inBuffer.peekChar(size);
    int scan = -1;
    // If that spot is the segment terminator, we have probably read the
    // correct block of text.
    // Otherwise, look until the next segment terminator
    if (c != segment) {
      scan = 0;
      while (true) {
        c = m_inBuffer.peekChar(m_inLoc + scan);
        if (c == segment || c == -1)
          break;
        scan++;
      }
      size = m_inLoc + scan;
    }
    // The terminator is kept in the segment text.
    size++; // Don't forget to include the segment terminator
    // The read starts at buffer offset 0, so the segment name and length header are copied too.
    m_inLoc = 0;
    // Set up the buffer so we can read the BIN data directly into it
    sb.setLength(size);
    while (size > 0) {
      c = m_inBuffer.read(sb.getInternalArray(), m_inLoc, size);
      // Short reads are looped over. At end of input the text is cut to what arrived.
      if (c == -1)
        break;
      size -= c;
      m_inLoc += c;
    }
    // The actual position of the end of the text is in m_inLoc
    sb.setLength(m_inLoc);
    // Warn if populated the buffer via scan, instead of calc from len
    if (scan >= 0 && !m_edi.skipSegment(m_currSegnum))
      m_edi.error(219, new EDIContext("BIN", m_dialect, m_currSegnum), Integer.toString(len), Integer.toString(scan));

  }
}
