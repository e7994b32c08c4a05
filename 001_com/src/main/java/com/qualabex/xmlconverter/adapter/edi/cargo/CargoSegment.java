package com.qualabex.xmlconverter.adapter.edi.cargo;

import com.qualabex.xmlconverter.adapter.edi.Constraints;
import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Segment;
import com.qualabex.xmlconverter.adapter.edi.TokenImpl;
import com.qualabex.xmlconverter.adapter.edi.TokenReceiver;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.Token;
import com.qualabex.xmlconverter.utilities.DataBuffer;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * One segment of a Cargo-IMP message: a line with its continuation lines.
 * <p>
 * Its tokens are addressed by XML position ({@link CargoAddress}): the data elements are numbered
 * without the literals and markers of the layout, and the elements of a repeat group carry the
 * repetition. In the XML, each repetition of a repeat group is an element named by
 * {@link CARGO#toRepeat(String)} around its data elements. The segment element has the external
 * name of the segment (the tag without the message suffix).
 *
 * @see CargoRuntype
 */
public class CargoSegment extends Segment
{
    /** True while a segment that came without a name waits to be named and tokenized. */
    private boolean m_untokenized;

    //--------------------------------------
    // CONSTRUCTORS
    //--------------------------------------

    /**
     * Creates a new empty segment in outbound direction.
     */
    public CargoSegment (Dialect d, String name, int segNum) throws ConverterException
    {
        super(d, name, segNum);
    }

    /**
     * Parses a segment in inbound direction from the buffer. A segment without a name is
     * tokenized once its position has named it.
     */
    public CargoSegment (Dialect d, String name, StrBuilder buffer, int segNum, int lineNum)
        throws ConverterException
    {
        super(d, name, buffer, segNum, lineNum);
        m_untokenized = (buffer != null) && (name == null || name.length() == 0);
    }

    //--------------------------------------
    // QUERY METHODS
    //--------------------------------------

    /**
     * @return the name of the segment as the EDI writes it: the tag without the message suffix
     */
    public String getExternalSegname ()
    {
        return m_dialect.getExternalSegname(name());
    }

    public EDIContext createContext ()
    {
        return new CargoContext(this);
    }

    public EDIContext createContext (Address address)
    {
        return new CargoContext(this, address);
    }

    /**
     * There are no enclosing tokens: composites hold no token of their own.
     */
    protected Token createEnclosingToken (StrBuilder buffer, Address address)
    {
        return null;
    }

    public String elementNameForError (EDIContext context)
    {
        if (!context.hasTokenAddress())
            return null;
        CargoRuntype rt = runtypeAt(context.getAddress());
        return (rt == null) ? null : rt.code();
    }

    /**
     * The code of the data element at an XML address.
     */
    public String code (Address a)
    {
        if (a instanceof Runtype)
            return super.code(a);
        CargoRuntype rt = runtypeAt(a);
        return (rt == null) ? null : rt.code();
    }

    /**
     * The description of the data element at an XML address, null if it has none.
     */
    public String desc (Address a)
    {
        if (a instanceof Runtype)
            return super.desc(a);
        CargoRuntype rt = runtypeAt(a);
        String s = (rt == null) ? null : rt.desc();
        return (s == null || s.length() == 0) ? null : s;
    }

    /**
     * @return the data element or composite of the structure at the XML position of the address,
     *         or null
     */
    CargoRuntype runtypeAt (Address a)
    {
        if (m_struct == null || a == null)
            return null;
        for (int pos = 1; pos <= m_struct.size(); pos++)
        {
            CargoRuntype rt = find((CargoRuntype) m_struct.get(pos), a.getPos(), a.getSub());
            if (rt != null)
                return rt;
        }
        return null;
    }

    private static CargoRuntype find (CargoRuntype rt, int pos, int sub)
    {
        if (rt.getXmlIndex() > 0 && rt.getXmlPos() == pos && rt.getXmlSub() == sub)
            return rt;
        for (int i = 1; i <= rt.getChildCount(); i++)
        {
            CargoRuntype found = find((CargoRuntype) rt.get(i), pos, sub);
            if (found != null)
                return found;
        }
        return null;
    }

    //--------------------------------------
    // POSITIONING
    //--------------------------------------

    /**
     * A segment without a name takes the name of the step it is matched with. If the message
     * structure does not name it, it is named as the untagged line of the pending message.
     */
    protected String position (XWriter xw, boolean assume) throws Exception
    {
        String found = super.position(xw, assume);
        if (m_untokenized && (m_name == null || m_name.length() == 0))
        {
            String name = ((CARGO) m_dialect).getWildcardName();
            if (name != null)
                setName(name);
        }
        return found;
    }

    /**
     * Tokenizes a segment that has just been named.
     */
    protected void build () throws ConverterException
    {
        super.build();
        if (!m_untokenized)
            return;
        m_untokenized = false;
        if (m_name == null || m_name.length() == 0)
        {
            String text = m_sb.toString();
            int slash = text.indexOf('/');
            m_edi.error(47, createContext(), null, null, null, null,
                        (slash < 0) ? text : text.substring(0, slash));
            return;
        }
        m_edi.getEDITokenizer().tokenize(this, (TokenReceiver) m_tokenTree);
    }

    //--------------------------------------
    // XML
    //--------------------------------------

    public void generateXML (XWriter xw, boolean segmentOnly, boolean useLoopSuffix) throws Exception
    {
        startSegmentXML(xw, getExternalSegname(), segmentOnly, useLoopSuffix);
        if (m_struct != null)
            xmlSeq(xw, CargoNode.build(m_struct), 1);
        xw.endElement();
    }

    private void xmlSeq (XWriter xw, List<CargoNode> seq, int rep) throws Exception
    {
        for (CargoNode node : seq)
        {
            switch (node.m_kind)
            {
            case Runtype.ATOM:
            {
                CargoAddress address = address(node.m_rt, rep);
                Token token = m_tokenTree.getToken(address);
                if (token == null || token.getValue() == null)
                    break;
                startElement(xw, node.m_rt, address);
                if (m_dobackmapping)
                    writeBackmappingAttributes(xw, address, getTokenOffset(token));
                writeValueAttribute(xw, token);
                writeFieldComment(xw, address, false);
                writeElementText(xw, token);
                xw.endElement();
                break;
            }
            case Runtype.COMPLEX:
                if (hasData(node, rep))
                {
                    startElement(xw, node.m_rt, address(node.m_rt, rep));
                    xmlSeq(xw, node.m_children, rep);
                    xw.endElement();
                }
                break;
            case Runtype.REPEAT_START:
            {
                int max = maxRep(node);
                for (int k = 1; k <= max; k++)
                {
                    if (!hasData(node.m_children, 0, node.m_children.size(), k))
                        continue;
                    xw.startElement(CARGO.toRepeat(node.m_rt.getRepeatID()));
                    xmlSeq(xw, node.m_children, k);
                    xw.endElement();
                }
                break;
            }
            case Runtype.CHOICE_START:
                // Only the alternatives that have data write anything.
                xmlSeq(xw, node.m_children, rep);
                break;
            default:
                // Literals and the other markers are not part of the XML.
                break;
            }
        }
    }

    /**
     * Starts the element of a data element or composite: its tag, or its new name with the tag
     * in an attribute.
     */
    private void startElement (XWriter xw, CargoRuntype rt, Address address) throws Exception
    {
        String name = rt.composeTag(getExternalSegname());
        String longName = null;
        if (m_edi.getElementLong())
            longName = desc(address);
        String renamed = m_edi.doRename(name);
        if (renamed != null)
        {
            xw.startElement(renamed);
            xw.attribute("tag", m_dialect.tag(name, longName));
        }
        else
            xw.startElement(m_dialect.tag(name, longName));
    }

    //--------------------------------------
    // EDI
    //--------------------------------------

    protected DataBuffer generateEDI () throws IOException
    {
        StrBuilder sb = new StrBuilder(200);
        // The made-up end of a message has no text at all, not even an end of line.
        if (CARGO.THE_END.equals(m_name))
            return sb;
        if (m_struct != null)
            ediSeq(sb, CargoNode.build(m_struct), 1);
        // A segment wrap of 0 means no line end is written.
        if (m_edi.getSegmentWrap() != 0)
            sb.append(m_edi.getEndOfLine());
        return sb;
    }

    /**
     * Writes a sequence of steps: the literals, unless they introduce nothing that has data, and
     * the values of the data elements.
     */
    private void ediSeq (StrBuilder sb, List<CargoNode> seq, int rep)
    {
        for (int i = 0; i < seq.size(); i++)
        {
            CargoNode node = seq.get(i);
            switch (node.m_kind)
            {
            case Runtype.LITERAL:
                if (node.m_rt.isMandatory())
                    sb.append(node.m_rt.desc());
                else
                {
                    // An optional literal is written with its scope, when the scope has data.
                    int end = CargoNode.scopeEnd(seq, i);
                    if (hasData(seq, i + 1, end, rep))
                        sb.append(node.m_rt.desc());
                    else
                        i = end - 1;
                }
                break;
            case Runtype.ATOM:
            {
                String value = getTokenValue(address(node.m_rt, rep));
                if (value != null)
                    sb.append(value);
                break;
            }
            case Runtype.COMPLEX:
                if (node.m_rt.isMandatory() || hasData(node, rep))
                    ediSeq(sb, node.m_children, rep);
                break;
            case Runtype.REPEAT_START:
            {
                int max = maxRep(node);
                int written = 0;
                for (int k = 1; k <= max; k++)
                {
                    if (hasData(node.m_children, 0, node.m_children.size(), k))
                    {
                        ediSeq(sb, node.m_children, k);
                        written++;
                    }
                }
                // A mandatory group is written once, even empty.
                if (written == 0 && node.m_rt.isMandatory())
                    ediSeq(sb, node.m_children, 1);
                break;
            }
            case Runtype.CHOICE_START:
            {
                int limit = node.m_rt.repeat();
                int count = 0;
                for (CargoNode alternative : node.m_children)
                {
                    if ((limit == 0 || count < limit) && hasData(alternative, rep))
                    {
                        ediSeq(sb, Collections.singletonList(alternative), rep);
                        count++;
                    }
                }
                break;
            }
            case Runtype.SEGMENT_SPLIT:
                if (hasData(seq, i + 1, seq.size(), rep))
                    sb.append("\r\n");
                break;
            case Runtype.REGEX:
            case Runtype.SEGMENT_END:
                // The segment may end here: nothing is written when no data follows.
                if (!hasData(seq, i + 1, seq.size(), rep))
                    return;
                break;
            default:
                break;
            }
        }
    }

    //--------------------------------------
    // CHECKS
    //--------------------------------------

    /**
     * There is nothing to reorganize: the tokens stay at their XML addresses in both directions.
     */
    protected void reorganize (boolean toEDI) throws IOException
    {
    }

    protected void constraint () throws IOException
    {
        Constraints.constraint(this);
    }

    /**
     * Checks that the mandatory data elements are present where their part of the layout is,
     * and checks and converts the values of the data elements that are.
     */
    protected void mandatory (boolean toEDI) throws IOException
    {
        if (m_struct == null)
            return;
        List<CargoNode> seq = CargoNode.build(m_struct);
        check(seq, 0, seq.size(), 1, true, toEDI);
    }

    /**
     * Checks the steps from index from up to index to of a sequence.
     *
     * @param active true if the part of the layout holding the steps is present, so that their
     *            mandatory data elements must be
     */
    private void check (List<CargoNode> seq, int from, int to, int rep, boolean active, boolean toEDI)
        throws IOException
    {
        for (int i = from; i < to; i++)
        {
            CargoNode node = seq.get(i);
            switch (node.m_kind)
            {
            case Runtype.LITERAL:
                if (!node.m_rt.isMandatory())
                {
                    int end = CargoNode.scopeEnd(seq, i);
                    check(seq, i + 1, end, rep, active && hasData(seq, i + 1, end, rep), toEDI);
                    i = end - 1;
                }
                break;
            case Runtype.ATOM:
                simple(node.m_rt, address(node.m_rt, rep), active, toEDI);
                break;
            case Runtype.COMPLEX:
                check(node.m_children, 0, node.m_children.size(), rep,
                      active && (node.m_rt.isMandatory() || hasData(node, rep)), toEDI);
                break;
            case Runtype.REPEAT_START:
            {
                int max = maxRep(node);
                boolean any = false;
                for (int k = 1; k <= max; k++)
                {
                    if (hasData(node.m_children, 0, node.m_children.size(), k))
                    {
                        check(node.m_children, 0, node.m_children.size(), k, true, toEDI);
                        any = true;
                    }
                }
                if (!any)
                    missing(node, rep, active);
                break;
            }
            case Runtype.CHOICE_START:
            {
                boolean any = false;
                for (CargoNode alternative : node.m_children)
                {
                    if (hasData(alternative, rep))
                    {
                        check(Collections.singletonList(alternative), 0, 1, rep, active, toEDI);
                        any = true;
                    }
                }
                if (!any)
                    missing(node, rep, active);
                break;
            }
            case Runtype.REGEX:
            case Runtype.SEGMENT_END:
                // What follows may be absent.
                active = active && hasData(seq, i + 1, to, rep);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Reports a mandatory repeat group or choice that has no data.
     */
    private void missing (CargoNode node, int rep, boolean active) throws ConverterException
    {
        if (active && !m_optionalize && node.m_rt.isEffectivelyMandatory())
            m_edi.error(4, new CargoContext(this, getLineNum(), 0, Math.max(1, firstPos(node)), rep, 0, node.m_rt),
                        null, null, null, null, node.m_rt.code());
    }

    /**
     * Checks one data element: reports it missing if it is mandatory in a present part of the
     * layout, else checks its size when read, its type (which may convert it), and sets the
     * decode of its code as its comment.
     */
    private void simple (CargoRuntype rt, CargoAddress address, boolean active, boolean toEDI)
        throws IOException
    {
        TokenImpl token = (TokenImpl) m_tokenTree.getToken(address);
        String before = (token == null) ? null : token.getValue();
        if (before == null || before.length() == 0)
        {
            if (active && !m_optionalize && rt.isEffectivelyMandatory())
                m_edi.error(4, createContext(address), null, null, null, null, rt.code());
            return;
        }
        EDIContext context = createContext(address);
        // The types check the size only toward EDI.
        if (!toEDI && m_edi.getCheckLength())
        {
            if (before.length() < rt.minimum())
                m_edi.error(1030, context, "" + before.length(), "" + rt.minimum());
            else if (before.length() > rt.maximum())
                m_edi.error(1029, context, "" + before.length(), "" + rt.maximum());
        }
        if (m_edi.getCheckType())
        {
            String[] after = m_dialect.typecheck(toEDI, context, rt, before);
            // The checked value replaces the raw one when read, or when it may be filled in.
            if (after != null && after[0] != null && (!toEDI || m_edi.canAutoFill(this, address)))
                token.setValue(after[0]);
        }
        // Value comments are produced only inbound.
        if (!toEDI && m_edi.getCommentValue() && rt.table() != null)
        {
            Object comment = m_dialect.decodeValue(rt.table(), token.getValue().trim());
            if (comment instanceof String)
                token.setComment((String) comment);
        }
    }

    //--------------------------------------
    // HELPERS
    //--------------------------------------

    private static CargoAddress address (CargoRuntype rt, int rep)
    {
        return new CargoAddress(rt.getXmlPos(), rt.getXmlSub(), rep);
    }

    /**
     * @return whether any data element of the node has a value in the repetition; a repeat group
     *         in any of its repetitions
     */
    private boolean hasData (CargoNode node, int rep)
    {
        switch (node.m_kind)
        {
        case Runtype.ATOM:
        {
            String value = getTokenValue(address(node.m_rt, rep));
            return value != null && value.length() > 0;
        }
        case Runtype.COMPLEX:
        case Runtype.CHOICE_START:
            return hasData(node.m_children, 0, node.m_children.size(), rep);
        case Runtype.REPEAT_START:
        {
            int max = maxRep(node);
            for (int k = 1; k <= max; k++)
                if (hasData(node.m_children, 0, node.m_children.size(), k))
                    return true;
            return false;
        }
        default:
            return false;
        }
    }

    private boolean hasData (List<CargoNode> seq, int from, int to, int rep)
    {
        for (int i = from; i < to; i++)
            if (hasData(seq.get(i), rep))
                return true;
        return false;
    }

    /**
     * @return the most repetitions that a data element of the node has tokens for
     */
    private int maxRep (CargoNode node)
    {
        if (node.m_kind == Runtype.ATOM)
            return m_tokenTree.size(node.m_rt.getXmlPos());
        int max = 0;
        for (CargoNode child : node.m_children)
            max = Math.max(max, maxRep(child));
        return max;
    }

    /**
     * @return the XML position of the first data element of the node, 0 if it has none
     */
    private static int firstPos (CargoNode node)
    {
        if (node.m_kind == Runtype.ATOM || node.m_kind == Runtype.COMPLEX)
            return node.m_rt.getXmlPos();
        for (CargoNode child : node.m_children)
        {
            int pos = firstPos(child);
            if (pos > 0)
                return pos;
        }
        return 0;
    }
}
