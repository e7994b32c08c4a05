package com.qualabex.xmlconverter.adapter.edi.cargo;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Segment;
import com.qualabex.xmlconverter.adapter.edi.TokenImpl;
import com.qualabex.xmlconverter.adapter.edi.TokenReceiver;
import com.qualabex.xmlconverter.adapter.edi.Tokenizer;
import com.qualabex.xmlconverter.adapter.edi.Tree3;
import com.qualabex.xmlconverter.adapter.edi.type.CargoProtoType;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.Token;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Cuts the text of a CARGO segment into tokens by matching it against the layout of the segment
 * (see {@link CargoRuntype}): literals must be there as they are, data elements take the
 * characters their type accepts up to their maximum length, repeat groups are matched as long as
 * they take text, and a choice takes the first alternative that does.
 * <p>
 * A segment that came without a name (an untagged line) is tokenized only once its position in
 * the message has named it.
 */
public class CargoTokenizer implements Tokenizer
{
    private final EDI m_edi;
    private final Dialect m_dialect;

    // State of the segment being tokenized
    private StrBuilder m_text;
    private List<Token> m_tokens;
    /** The place where a mandatory step did not match last, and that step. */
    private int m_failOffset;
    private CargoRuntype m_failRt;
    /** XML position and component of the last data element met, for error contexts. */
    private int m_lastPos;
    private int m_lastSub;
    private int m_failPos;
    private int m_failSub;
    private int m_failRep;

    public CargoTokenizer (EDI edi, Dialect dialect)
    {
        m_edi = edi;
        m_dialect = dialect;
    }

    public void tokenize (Segment sg, TokenReceiver receiver) throws ConverterException
    {
        String name = sg.name();
        StrBuilder data = sg.getBuffer();
        if (data == null || name == null || name.length() == 0)
            return;     // No text, or tokenized once the segment is named
        Tree3 structure = (sg.structure() != null) ? sg.structure() : m_dialect.getStructure(name);
        m_text = data;
        m_tokens = new ArrayList<Token>();
        m_failOffset = -1;
        m_failRt = null;
        m_lastPos = 0;
        m_lastSub = 0;
        int end = matchSeq(CargoNode.build(structure), 0, 1);
        // The tokens found are kept even when the layout does not match to the end.
        for (Token token : m_tokens)
            if (!receiver.newEDIToken(token))
                break;
        CargoSegment cs = (CargoSegment) sg;
        if (end < 0)
        {
            int pos = (m_failPos == 0) ? 1 : m_failPos;
            CargoContext context = new CargoContext(cs, lineAt(cs, m_failOffset), m_failOffset,
                                                    pos, m_failRep, m_failSub, m_failRt);
            if (m_failOffset >= m_text.length())
                m_edi.error(4, context, null, null, null, null, m_failRt.code());  // Cut short
            else
                m_edi.error(120, context, "" + m_text.charAt(m_failOffset), lineOf(m_failOffset));
        }
        else if (end < m_text.length())
        {
            // Text left over after the layout
            int pos = (m_lastPos == 0) ? 1 : m_lastPos;
            CargoContext context = new CargoContext(cs, lineAt(cs, end), end, pos, 1, m_lastSub, null);
            m_edi.error(120, context, "" + m_text.charAt(end), lineOf(end));
        }
        m_text = null;
        m_tokens = null;
    }

    /**
     * Matches a sequence of steps from offset off.
     *
     * @param rep the repetition that the data elements of the sequence get
     * @return the offset after the text taken, or -1 if a mandatory step does not match
     */
    private int matchSeq (List<CargoNode> seq, int off, int rep)
    {
        for (int i = 0; i < seq.size(); i++)
        {
            CargoNode node = seq.get(i);
            switch (node.m_kind)
            {
            case Runtype.LITERAL:
            {
                String literal = node.m_rt.desc();
                if (m_text.startsWith(literal, off))
                    off += literal.length();
                else if (!node.m_rt.isMandatory())
                    i = CargoNode.scopeEnd(seq, i) - 1;    // Its scope is absent too
                else
                {
                    fail(off, node.m_rt, rep);
                    return -1;
                }
                break;
            }
            case Runtype.ATOM:
            {
                CargoRuntype rt = node.m_rt;
                m_lastPos = rt.getXmlPos();
                m_lastSub = rt.getXmlSub();
                int n = CargoProtoType.match(m_text, off, rt);
                if (n > 0)
                {
                    m_tokens.add(new TokenImpl(rt, new CargoAddress(m_lastPos, m_lastSub, rep),
                                               m_text.substring(off, off + n), off, off + n));
                    off += n;
                }
                break;
            }
            case Runtype.COMPLEX:
            {
                int mark = m_tokens.size();
                int end = matchSeq(node.m_children, off, rep);
                if (end >= 0)
                    off = end;
                else if (node.m_rt.isMandatory())
                    return -1;
                else
                    truncate(mark);     // An optional composite that does not fit is absent.
                break;
            }
            case Runtype.REPEAT_START:
            {
                int max = node.m_rt.repeat();
                int count = 0;
                while (max == 0 || count < max)
                {
                    int mark = m_tokens.size();
                    int end = matchSeq(node.m_children, off, count + 1);
                    if (end <= off)
                    {
                        truncate(mark); // No (more) repetitions
                        break;
                    }
                    off = end;
                    count++;
                }
                if (count == 0 && node.m_rt.isMandatory())
                {
                    fail(off, node.m_rt, rep);
                    return -1;
                }
                break;
            }
            case Runtype.CHOICE_START:
            {
                int max = node.m_rt.repeat();
                int count = 0;
                while (max == 0 || count < max)
                {
                    int end = -1;
                    for (CargoNode alternative : node.m_children)
                    {
                        int mark = m_tokens.size();
                        end = matchSeq(Collections.singletonList(alternative), off, rep);
                        if (end > off)
                            break;
                        truncate(mark);
                        end = -1;
                    }
                    if (end < 0)
                        break;
                    off = end;
                    count++;
                }
                if (count == 0 && node.m_rt.isMandatory())
                {
                    fail(off, node.m_rt, rep);
                    return -1;
                }
                break;
            }
            case Runtype.REGEX:
            {
                Matcher m = node.m_rt.getRegex().matcher(m_text);
                m.region(off, m_text.length());
                if (!m.lookingAt())
                    return off;         // The rest of the sequence is absent.
                break;
            }
            case Runtype.SEGMENT_SPLIT:
                if (m_text.startsWith("\r\n", off))
                    off += 2;
                break;
            case Runtype.SEGMENT_END:
                if (off >= m_text.length())
                    return off;         // The rest of the sequence is absent.
                break;
            default:
                break;
            }
        }
        return off;
    }

    /**
     * Notes a mandatory step that does not match. A failure that ends the whole match is the last
     * one noted, since nothing is matched after it.
     */
    private void fail (int off, CargoRuntype rt, int rep)
    {
        m_failOffset = off;
        m_failRt = rt;
        m_failPos = m_lastPos;
        m_failSub = m_lastSub;
        m_failRep = rep;
    }

    private void truncate (int size)
    {
        while (m_tokens.size() > size)
            m_tokens.remove(m_tokens.size() - 1);
    }

    /**
     * @return the line number of the offset: the line of the segment and the line breaks before
     *         the offset
     */
    private int lineAt (Segment sg, int off)
    {
        int line = sg.getLineNum();
        for (int i = 0; i < off && i < m_text.length(); i++)
            if (m_text.charAt(i) == '\n')
                line++;
        return line;
    }

    /**
     * @return the line of the segment text that holds the offset
     */
    private String lineOf (int off)
    {
        int start = off;
        while (start > 0 && m_text.charAt(start - 1) != '\n')
            start--;
        int end = off;
        while (end < m_text.length() && m_text.charAt(end) != '\r' && m_text.charAt(end) != '\n')
            end++;
        return m_text.substring(start, end);
    }
}
