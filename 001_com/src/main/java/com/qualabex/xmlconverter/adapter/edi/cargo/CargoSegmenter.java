package com.qualabex.xmlconverter.adapter.edi.cargo;

import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.SegWrapper;
import com.qualabex.xmlconverter.adapter.edi.SegmenterBase;
import com.qualabex.xmlconverter.adapter.edi.UnoBuffer;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

/**
 * Cuts Cargo-IMP text into segments. A segment is a line together with the lines after it that
 * start with '/', which continue it; the line breaks within a segment are kept as CR LF, and the
 * one after it is consumed.
 * <p>
 * The segment is named by the three letters that start its line when the dictionary knows them,
 * as a segment of the current message ("RTG_FWB") or of any message ("RTG"). The line that
 * identifies a message ("FWB/16") starts the message, whose name becomes pending. A line
 * without a known tag gets no name; its position in the message names it.
 */
public class CargoSegmenter extends SegmenterBase
{
    /** The message identifier of the last message line read. */
    private String m_smi;

    public CargoSegmenter (EDI edi, UnoBuffer buffer)
    {
        m_edi = edi;
        m_inBuffer = buffer;
    }

    /**
     * The line ends that end the segments are always consumed, so nothing is left of them.
     */
    public int getEatenEolLately ()
    {
        return -1;
    }

    public SegWrapper getSegment (int segnum) throws IOException
    {
        initContext(segnum);
        m_edi.setContextProvider(this);
        try
        {
            stripLeadingCharacters();
            // End of input or the terminate character means no more segments.
            int c = m_inBuffer.peekChar(0);
            if (c == -1 || c == m_edi.getSymbol().peekTerminate())
                return null;

            StrBuilder sb = new StrBuilder();
            readLine(sb);
            String first = sb.toString();
            // Lines starting with '/' continue the segment.
            for (int eol; (eol = eolLength(m_inLoc)) > 0 && m_inBuffer.peekChar(m_inLoc + eol) == '/'; )
            {
                m_inLoc += eol;
                sb.append("\r\n");
                readLine(sb);
            }
            m_inLoc += eolLength(m_inLoc);

            m_currSegname = name(first);
            // Everything read, including the closing line end, is consumed in one call.
            m_inBuffer.consume(m_inLoc);
            return new SegWrapper(m_edi, sb, m_currSegname, m_currSegnum);
        }
        finally
        {
            // Runs on every exit, including the null return and exceptions.
            m_edi.resetContextProvider();
        }
    }

    /**
     * Appends the characters up to the end of the line, not consumed yet.
     */
    private void readLine (StrBuilder sb) throws IOException
    {
        char terminate = m_edi.getSymbol().peekTerminate();
        for (int c; (c = m_inBuffer.peekChar(m_inLoc)) != -1 && c != '\r' && c != '\n' && c != terminate; m_inLoc++)
            sb.append((char) c);
    }

    /**
     * @return the length of the line end at the offset: 2 for CR LF, 1 for CR or LF, 0 for none
     */
    private int eolLength (int loc) throws IOException
    {
        int c = m_inBuffer.peekChar(loc);
        if (c == '\r')
            return (m_inBuffer.peekChar(loc + 1) == '\n') ? 2 : 1;
        return (c == '\n') ? 1 : 0;
    }

    /**
     * @return the name of the segment that starts with the line, empty for an untagged line
     */
    private String name (String line) throws IOException
    {
        CARGO cargo = (CARGO) m_dialect;
        if (line.length() < 3 || !isTag(line))
            return "";
        String tag = line.substring(0, 3);
        // A message line: the identifier of a message and its version, "FWB/16".
        if (line.length() > 4 && line.charAt(3) == '/' && Is.isDigits(line.substring(4))
            && cargo.isMessageIdentifier(tag))
        {
            m_smi = tag;
            cargo.setPendingName(line);
            String name = cargo.resolveSegment(tag, tag);
            return (name == null) ? tag : name;
        }
        if (line.length() == 3 || line.charAt(3) == '/')
        {
            String name = cargo.resolveSegment(tag, m_smi);
            if (name != null)
                return name;
        }
        return "";
    }

    private static boolean isTag (String line)
    {
        for (int i = 0; i < 3; i++)
            if (line.charAt(i) < 'A' || line.charAt(i) > 'Z')
                return false;
        return true;
    }
}
