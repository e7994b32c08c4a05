package com.qualabex.xmlconverter.adapter.edi.cargo;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.exception.InternalConverterError;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * One step of a CARGO segment layout.
 * <p>
 * A Cargo-IMP line is not cut at separators: its layout is a sequence of steps that the text is
 * matched against. Beside the data elements and composites of the other dialects (steps such as
 * "!3100" or "?C012"), a step can be a marker, given by one of these ops after the usual leading
 * repeat count and usage op:
 * <ul>
 * <li><code>'</code> a literal, the rest of the step being its text ("!'/"); "\n" in the text
 * stands for a line break (CR LF) and "\\" for a backslash,</li>
 * <li><code>{</code> and <code>}</code> the start and the end of a repeat group, followed by its
 * ID ("*{OCI" ... "}OCI"); the count of the start step is the most repetitions, 0 (*) for any,</li>
 * <li><code>(</code> and <code>)</code> the start and the end of a choice, whose steps are the
 * alternatives,</li>
 * <li><code>=</code> a regular expression test, the rest of the step being the expression: the
 * steps that follow in the same sequence are present only if the text there matches it,</li>
 * <li><code>|</code> a place where the segment may go on to a new line,</li>
 * <li><code>;</code> a place where the segment may end.</li>
 * </ul>
 * The data elements are numbered in the XML by their order among the data steps only
 * ({@link #getXmlPos()}, and {@link #getXmlSub()} within a composite); markers have no XML
 * index.
 */
public class CargoRuntype extends Runtype
{
    // These are set while the base constructor parses the step, so they have no initializers.

    /** 0 for a data element or composite, else the step type of the marker. */
    private int m_kind;
    /** The ID of a repeat start or end. */
    private String m_repeatID;
    /** The expression of a regular expression test. */
    private Pattern m_regex;

    /** XML position of a data element of the segment, 0 if not known. */
    private int m_xmlPos;
    /** XML position of a component within its composite. */
    private int m_xmlSub;

    public CargoRuntype (Dialect dialect, String segment, int pos, String segmentStep)
        throws ConverterException
    {
        super(dialect, segment, pos, segmentStep);
        // The XML position counts the data steps up to this one.
        if (m_kind == 0 && segment != null && pos > 0)
        {
            m_xmlPos = 1;
            for (int i = 1; i < pos; i++)
                if (isData(dialect.getSegmentStep(segment, i)))
                    m_xmlPos++;
        }
    }

    public CargoRuntype (Dialect dialect, Runtype parent, int sub, String compositeStep)
        throws ConverterException
    {
        super(dialect, parent, sub, compositeStep);
        // The XML position counts the data steps of the composite up to this one.
        if (m_kind == 0)
        {
            m_xmlSub = 1;
            for (int i = 1; i < sub; i++)
                if (isData(m_repoConn.getCompositeStep(m_parentType, i)))
                    m_xmlSub++;
        }
    }

    protected void processStep (char op, StrBuilder step)
    {
        switch (op)
        {
        case '\'':
            m_kind = LITERAL;
            m_code = "'";
            m_desc = unescape(step.toString());
            step.setLength(0);
            break;
        case '{':
            m_kind = REPEAT_START;
            m_repeatID = step.stripName();
            m_code = "{" + m_repeatID;
            break;
        case '}':
            m_kind = REPEAT_END;
            m_repeatID = step.stripName();
            m_code = "}" + m_repeatID;
            break;
        case '(':
            m_kind = CHOICE_START;
            m_code = "(";
            break;
        case ')':
            m_kind = CHOICE_END;
            m_code = ")";
            break;
        case '=':
            m_kind = REGEX;
            m_code = "=";
            try
            {
                m_regex = Pattern.compile(step.toString());
            }
            catch (PatternSyntaxException pse)
            {
                throw new InternalConverterError("Bad expression in " + m_segStep, pse);
            }
            step.setLength(0);
            break;
        case '|':
            m_kind = SEGMENT_SPLIT;
            m_code = "|";
            break;
        case ';':
            m_kind = SEGMENT_END;
            m_code = ";";
            break;
        default:
            super.processStep(op, step);
            break;
        }
    }

    protected void processStepCode (Dialect dialect) throws ConverterException
    {
        if (m_kind != 0)
        {
            // Markers have no dictionary entry. They take the literal type, whose size is the
            // length of the literal text, 0 for the other markers.
            m_type = "'";
            m_min = (m_kind == LITERAL) ? m_desc.length() : 0;
            m_max = m_min;
            return;
        }
        String xcb = m_repoConn.lookupComposite(m_code);
        if (xcb == null)
        {
            super.processStepCode(dialect);
            return;
        }
        // A composite has one child per item. A leading count of an item is the repeat count of
        // a repeat start, not a number of copies, so each item gives a single child.
        m_type = m_code;
        m_desc = Str.fifth(m_repoConn.lookupElement(m_code));
        m_complex = true;
        String[] chop = Str.split(xcb, ',');
        m_children = new Runtype[chop.length];
        for (int sub = 1; sub <= chop.length; sub++)
            m_children[sub - 1] = Runtype.newRuntype(dialect, this, sub, chop[sub - 1]);
    }

    /**
     * Decodes the text of a literal: "\n" gives CR LF, "\\" a backslash.
     */
    private static String unescape (String text)
    {
        if (text.indexOf('\\') < 0)
            return text;
        StrBuilder sb = new StrBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length())
            {
                c = text.charAt(++i);
                if (c == 'n')
                {
                    sb.append("\r\n");
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Tells whether a step is a data element or composite, rather than a literal or another
     * marker, by reading its ops as the constructor does.
     */
    static boolean isData (String step)
    {
        if (step == null)
            return false;
        int n = step.length();
        int i = 0;
        // Leading repeat count
        if (i < n && step.charAt(i) == '*')
            i++;
        else
            while (i < n && Is.isDigit(step.charAt(i)))
                i++;
        while (i < n)
        {
            char op = step.charAt(i++);
            switch (op)
            {
            case '\'':
            case '{':
            case '}':
            case '(':
            case ')':
            case '=':
            case '|':
            case ';':
                return false;
            case '!':
            case '?':
            case '.':
            case '~':
                // The code, a name as StrBuilder.stripName reads it
                while (i < n && isNameChar(step.charAt(i)))
                    i++;
                break;
            case 'v':
            case '^':
                while (i < n && Is.isDigit(step.charAt(i)))
                    i++;
                break;
            case ':':
                int end = step.indexOf(':', i);
                i = (end < 0) ? n : end + 1;
                break;
            default:
                break;
            }
        }
        return true;
    }

    private static boolean isNameChar (char c)
    {
        return (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == '-';
    }

    //============================================================================================
    //  Step type
    //============================================================================================

    /**
     * @return the marker type (LITERAL, REPEAT_START, ...), COMPLEX for a composite, ATOM for a
     *         data element
     */
    public int getStepType ()
    {
        if (m_kind != 0)
            return m_kind;
        return m_complex ? COMPLEX : ATOM;
    }

    public boolean isLiteral ()
    {
        return m_kind == LITERAL;
    }

    public boolean isRegexTest ()
    {
        return m_kind == REGEX;
    }

    public boolean isChoiceStart ()
    {
        return m_kind == CHOICE_START;
    }

    public boolean isChoiceEnd ()
    {
        return m_kind == CHOICE_END;
    }

    public boolean isRepeatStart ()
    {
        return m_kind == REPEAT_START;
    }

    public boolean isRepeatEnd ()
    {
        return m_kind == REPEAT_END;
    }

    public boolean isSegSplit ()
    {
        return m_kind == SEGMENT_SPLIT;
    }

    public boolean isEndSegment ()
    {
        return m_kind == SEGMENT_END;
    }

    /**
     * @return the ID of a repeat start or end, else null
     */
    public String getRepeatID ()
    {
        return m_repeatID;
    }

    /**
     * @return the expression of a regular expression test, else null
     */
    Pattern getRegex ()
    {
        return m_regex;
    }

    /**
     * Only data elements and composites are SEF steps; the SEF gives repeat groups as braces.
     */
    public boolean visibleToSEF ()
    {
        return m_kind == 0;
    }

    //============================================================================================
    //  XML addresses
    //============================================================================================

    /**
     * @return the XML position of the data element, or of the composite a component belongs to;
     *         0 if not known
     */
    public int getXmlPos ()
    {
        if (m_parentRt instanceof CargoRuntype)
            return ((CargoRuntype) m_parentRt).getXmlPos();
        return m_xmlPos;
    }

    /**
     * @return the XML position of a component within its composite, 0 for a data element of the
     *         segment
     */
    public int getXmlSub ()
    {
        return m_xmlSub;
    }

    /**
     * Data steps are numbered among themselves; markers do not appear in the XML (-1).
     */
    public int getXmlIndex ()
    {
        if (m_kind != 0)
            return -1;
        return (m_sub > 0) ? getXmlSub() : getXmlPos();
    }

    /**
     * The tag of a data step is made of its XML positions; a repeat marker adds its ID to the
     * segment name, and the other markers have the segment name only.
     */
    public String composeTag (String segname)
    {
        switch (getStepType())
        {
        case ATOM:
        case COMPLEX:
            return m_dialectHelper.composeName(segname, getXmlPos(), getXmlSub(), 0);
        case REPEAT_START:
        case REPEAT_END:
            return segname + m_repeatID;
        default:
            return segname;
        }
    }
}
