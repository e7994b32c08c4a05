package com.qualabex.xmlconverter.adapter.edi.generic;

import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.SegWrapper;
import com.qualabex.xmlconverter.adapter.edi.SegmenterBase;
import com.qualabex.xmlconverter.adapter.edi.UnoBuffer;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of segmenter for input (EDI) in flat file format,
 * implements the logic needed to cut String into segments.
 *
 * For inbound processing, it detects the segment name from the data row
 * and relies on dialect data (in particular, about segment patterns and layouts).
 *
 */

public class GenericSegmenter extends SegmenterBase{

    //----------------------------------
    //  CONSTRUCTORS
    //----------------------------------

    /**
     * Creates a new segmenter.
     *
     * @param edi the EDI processor
     * @param inBuffer the input buffer
     */

    public GenericSegmenter (EDI edi, UnoBuffer inBuffer){
        m_edi = edi;
        m_inBuffer = inBuffer;
    }

    //----------------------------------
    //  PERFORMED ACTIONS
    //----------------------------------

    /**
     * Returns segment name. As in the generic dialect no segment name
     * is given, we return the one recently detected from the data row.
     */

    protected String getSegName(int segnum) throws IOException {

        return m_currSegname;

    } // getSegName


    /**
     * Extracts segment from the input stream. Returns null at end of data
     * or if no segment of the dialect matches.
     * <p>
     * Returns the row text without the line delimiter, if segments have
     * layout of delimited lines, or text corresponding to the given layout size.
     *
     * It detects segments based on the dialect segment patterns and layouts.
     *
     * @param segNum the number of the segment in input sequence
     * @exception IOException throw by the stream reader
     */

    public SegWrapper getSegment (int segNum) throws IOException{
    	// With headers enabled, the header row is read as segment 0 and discarded before the first
    	// data segment. The inner call cannot recurse again because its number is 0.
    	if (segNum == 1 && ((GENERIC)m_dialect).testHeaders()){
    		// Read the first segment, which is suppose to be headers
    		getSegment(0);
    	}
      // When a set of referenced segments exists, only those segments are tried.
      Set<String> refs = ((GENERIC)m_dialect).m_referencedSegments;
      initContext(segNum);
      m_currSegname = null;

      String row = null;
      char[] charBuf = null;
      String segText = null;
      boolean ahm780 = m_edi.getForcedDialect().equals("AHM780");
      // End of input gives null without touching the context.
      if (m_inBuffer.peekChar(0) == -1) return null;

      // Loop the segment names in the loaded dialect
      Iterator<String> segIter = m_dialect.getSegmentIteratorWithPatternFilter();
      int max = 0;
      String segment = null;

      // Loop the possible segment names from the dialect
      String eols = m_edi.getEndOfLine();
      int eolCount = 0;
      int rowEolCount = 0;
      while (segIter.hasNext()) {
        segment = segIter.next();
        if (refs != null && !refs.contains(segment)) {
          segment = null;
          continue;
        }

        // Get the pattern and check if we match it
        Pattern pattern = m_dialect.getSegmentPattern(segment);
        String layout = m_dialect.getSegmentLayout(segment);

        // If pattern is not filled, but there are multiple pattern-less
        // segments in the dialect, we create the segment-starting pattern
        if (pattern == null && !m_edi.hasSEFFlag("ND") &&
            ((GENERIC)m_dialect).hasMultipleSegmentsAllPatternless()){
          // The segment name becomes a prefix pattern, e.g. segment "HDR" gives "^HDR.*".
          pattern = Pattern.compile('^' + segment + ".*");
        }

        // In case of fix layouts, we try to use positional information when read the incoming data.
        int size = 0;
        // The size is the number read from the layout text starting at index 1.
        if (layout != null && layout.length() > 1)
          size = Numbers.toInteger(layout,1);

        // In case we have non-zero positional length, we read corresponding characters.
        // If the end of document is met, the remaining characters are taken as they are.
        if (layout != null && size > 0) {

          // Fixed-size rows consume no end-of-line characters.
          eolCount = 0;
          max = Math.max(max,size);

          // If we have not enough characters in the buffer, we read the missing
          if (charBuf == null || charBuf.length < size) {
            charBuf = new char[size];
            for (int i = 0; i < size; i++) {
              int c = m_inBuffer.peekChar(i);
              if (c == -1){
                // At end of data the row shrinks to the characters actually available.
                size = i;
                break;
              }
              charBuf[i] = (char)c;
            }
          }

          // Check we have more than zero bytes in buffer
          if (size == 0) return null;

          // We create the row string if the same length is not available yet
          if (row == null || row.length() != size)
            row = new String(charBuf,0,size);

        } else {

          // Layout is eol-ended, we must always read the whole row. Each row is read only once,
          // on the first occasion, and this is converted to String
          if (segText == null){
            StrBuilder sb = new StrBuilder();
            int c;
            // Reading stops before the dialect's terminate symbol or at end of data.
            while((c = m_inBuffer.peekChar(sb.length())) != -1 && c != m_dialect.getSymbol().peekTerminate()) {

              if (c != eols.charAt(0)) {
                // We have normal character
                sb.append((char)c);
              } else {

                // We have the first character of the end-of-line, test it against
                eolCount = 0;
                // A multi-character end of line such as "\r\n" is matched by peeking ahead one
                // character at a time.
                while (eolCount < eols.length() && c == eols.charAt(eolCount)){
                  eolCount++;
                  if (eolCount != eols.length())
                    c = m_inBuffer.peekChar(sb.length() + eolCount);
                }

                if (eolCount == eols.length()) {
                  // End of line is complete; SI rows of AHM780 keep it and continue
                  if (ahm780 && sb.startsWith("SI")) {
                    // SI rows of AHM780 span several lines: the end of line is kept, and the lines
                    // are normalized below.
                    sb.append(eols);
                  } else
                    break;
                } else {
                  // Incomplete end-of-line, its first character is ordinary data
                  sb.append(eols.charAt(0));
                  eolCount = 0;
                }
              }
            }

            // Check we have more than zero bytes in buffer
            if (sb.length() <= 0) return null;
            segText = sb.toString();
            rowEolCount = eolCount;
            if (ahm780 && segText.startsWith("SI"))
                segText = Str.normalizeLines(segText);

          }
          row = segText;
          eolCount = rowEolCount;
        }

        // If there is no defining pattern, we break the loop
        if (pattern == null) {

          // Main exit from the loop
          m_inBuffer.consume(row.length() + eolCount);
          break;
        }

        Matcher matcher = pattern.matcher(row);
        // matches() requires the pattern to cover the whole row.
        if (matcher.matches()){

          // Main exit from the loop
          m_inBuffer.consume(row.length() + eolCount);
          break;
        }
        else
          segment = null;
      }

      // Check that we got the segment name
      if (segment == null) return null;
  		m_currSegname = segment;

  		// Return the new segment wrapping the data
  		return new SegWrapper(m_edi, new StrBuilder(row), m_currSegname, m_currSegnum);
    }

    @Override
    /**
     * Returns the number of end-of-lines eaten lately by current segment.
     */
    public int getEatenEolLately() {
        return 0;
    }

 	public void splitSegment(String segmentName, StrBuilder line) {
}

}
