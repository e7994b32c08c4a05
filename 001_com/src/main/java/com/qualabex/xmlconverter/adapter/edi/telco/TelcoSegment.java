package com.qualabex.xmlconverter.adapter.edi.telco;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.StandardSegment;
import com.qualabex.xmlconverter.adapter.edi.StandardTokenTree;
import com.qualabex.xmlconverter.adapter.edi.type.ProtoType;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.Token;
import com.qualabex.xmlconverter.utilities.DataBuffer;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

/**
 * One TELCO segment: a fixed-width transmission header, or a data segment whose fields are each
 * introduced by the field separator and their two-character field id (see {@link TELCO}). The
 * fields of a data segment are placed in the structure by their ids; the repeating fields are the
 * components of a composite position, a repetition of which starts when one of its fields comes
 * again.
 */
public class TelcoSegment extends StandardSegment {

    public TelcoSegment(Dialect dialect, String name, int segNum) throws ConverterException {
        super(dialect, name, segNum);
    }

    public TelcoSegment(Dialect dialect, String name, StrBuilder buffer, int segNum, int lineNum)
            throws ConverterException {
        super(dialect, name, buffer, segNum, lineNum);
    }

    @Override
    public EDIContext createContext(Address address) {
        return new TelcoContext(this, address);
    }

    /**
     * The fields of a TELCO segment are not found by counting separators, so there is no
     * enclosing token to make.
     */
    @Override
    protected Token createEnclosingToken(StrBuilder buffer, Address address) {
        return null;
    }

    /**
     * Checks the types and code lists as for other segments, then the mandatory fields: those of
     * the segment, and those of each repetition of a composite, with the counts kept in the clumps
     * of the segment's structure. Missing ones are error 4.
     */
    @Override
    protected void mandatory(boolean toEDI) throws IOException {
        super.mandatory(toEDI);
        if (m_struct == null || m_struct.size() == 0 || TELCO.THE_END.equals(m_name))
            return;
        StandardTokenTree tree = (StandardTokenTree) m_tokenTree;
        // The fields of the second and later repetitions of a composite within a composite, which
        // the standard check does not reach, get the same type and code list checks.
        for (int pos = 1; pos <= m_struct.size(); pos++) {
            for (int rep1 = 1; m_struct.get(pos).isComplex() && rep1 <= tree.repeat(pos); rep1++) {
                for (int sub = 1; sub <= m_struct.size(pos); sub++) {
                    if (!m_struct.get(pos, sub).isComplex())
                        continue;
                    int[] path = new int[] { pos, rep1, sub };
                    for (int rep2 = 2; rep2 <= tree.size(path, 0, 3); rep2++) {
                        for (int tri = 1; tri <= m_struct.size(pos, sub); tri++) {
                            Address a3 = new TelcoAddress(pos, rep1, sub, rep2, tri);
                            if (m_tokenTree.getToken(a3) != null)
                                simple(a3, m_struct.get(pos, sub, tri), rep1, toEDI, m_edi.getChecksStrict(),
                                        m_edi.getCommentValue(), m_edi.getCheckLength(), m_edi.getOptionalize(), ' ', 0);
                        }
                    }
                }
            }
        }
        Clump root = new Clump(this);
        for (int pos = 1; pos <= m_struct.size(); pos++) {
            TelcoRuntype rt = (TelcoRuntype) m_struct.get(pos);
            Clump clump = root.get(TELCO.key(rt));
            int reps = tree.repeat(pos);
            if (clump == null || reps == 0)
                continue;
            clump.count(reps);
            if (!rt.isComplex())
                continue;
            for (int rep1 = 1; rep1 <= reps; rep1++) {
                clump.reset();
                for (int sub = 1; sub <= m_struct.size(pos); sub++) {
                    TelcoRuntype rs = (TelcoRuntype) m_struct.get(pos, sub);
                    Clump inner = clump.get(TELCO.key(rs));
                    int reps2 = tree.has(new int[] { pos, rep1, sub }, 0, 3) ? tree.size(new int[] { pos, rep1, sub }, 0, 3) : 0;
                    if (inner == null || reps2 == 0)
                        continue;
                    inner.count(reps2);
                    if (!rs.isComplex())
                        continue;
                    for (int rep2 = 1; rep2 <= reps2; rep2++) {
                        inner.reset();
                        for (int tri = 1; tri <= m_struct.size(pos, sub); tri++) {
                            Runtype rr = m_struct.get(pos, sub, tri);
                            Clump leaf = inner.get(rr.code());
                            if (leaf != null && getTokenValue(new TelcoAddress(pos, rep1, sub, rep2, tri)) != null)
                                leaf.count(1);
                        }
                        inner.check(0);
                    }
                }
                clump.check(0);
            }
        }
        root.check(0);
    }

    /**
     * Writes the fields that have values, with their repetitions, also those of a composite within
     * a composite.
     */
    @Override
    public void generateXML(XWriter xw, boolean segmentOnly, boolean suffix) throws Exception {
        startSegmentXML(xw, name(), segmentOnly, suffix);
        StandardTokenTree tree = (StandardTokenTree) m_tokenTree;
        boolean le = m_edi.getElementLong();
        for (int pos = 1; pos <= tree.size(); pos++) {
            for (int rep1 = 1; rep1 <= tree.repeat(pos); rep1++) {
                Address a1 = new TelcoAddress(pos, rep1, 0, 0, 0);
                if (!startField(xw, a1, le ? desc(pos) : null))
                    continue;
                if (tree.parent(a1)) {
                    for (int sub = 1; sub <= tree.size(a1); sub++) {
                        for (int rep2 = 1; rep2 <= tree.size(new int[] { pos, rep1, sub }, 0, 3); rep2++) {
                            Address a2 = new TelcoAddress(pos, rep1, sub, rep2, 0);
                            if (!startField(xw, a2, le ? desc(pos, sub) : null))
                                continue;
                            if (tree.parent(a2)) {
                                for (int tri = 1; tri <= tree.size(a2); tri++) {
                                    Address a3 = new TelcoAddress(pos, rep1, sub, rep2, tri);
                                    if (!startField(xw, a3, le ? desc(pos, sub, tri) : null))
                                        continue;
                                    endField(xw, a3);
                                }
                                xw.endElement();
                            } else {
                                endField(xw, a2);
                            }
                        }
                    }
                    xw.endElement();
                } else {
                    endField(xw, a1);
                }
            }
        }
        xw.endElement();
    }

    /**
     * Starts the element of a field that has a value or components.
     * 
     * @return false if there is neither, and no element was started
     */
    private boolean startField(XWriter xw, Address address, String longName) throws Exception {
        Token token = m_tokenTree.getToken(address);
        if (!m_tokenTree.parent(address) && (token == null || token.getValue() == null))
            return false;
        startElement(xw, m_name, address, longName);
        if (m_dobackmapping)
            writeBackmappingAttributes(xw, address, getTokenOffset(token));
        return true;
    }

    /**
     * Writes the value of a field started with startField and ends its element.
     */
    private void endField(XWriter xw, Address address) throws Exception {
        Token token = m_tokenTree.getToken(address);
        writeValueAttribute(xw, token);
        writeFieldComment(xw, address.getPos(), address.getSub(), address.getTri(), false);
        writeElementText(xw, token);
        xw.endElement();
    }

    /**
     * Writes the segment. A header is written with each field padded to its width as its type
     * pads, after a line end when an earlier transmission was written. A data segment is written
     * after the segment separator, and after the group separator too when it starts a transaction:
     * the segment identification, then each field with a value, preceded by the field separator and
     * its id, in the order of the structure.
     */
    @Override
    protected DataBuffer generateEDI() throws IOException {
        StrBuilder sb = new StrBuilder(256);
        TELCO telco = (TELCO) m_dialect;
        if (TELCO.THE_END.equals(m_name) || m_struct == null)
            return sb;
        if (TELCO.isFixedWidth(m_name)) {
            if (telco.nextTransmission() && m_edi.getSegmentWrap() != 0)
                sb.append(m_edi.getEndOfLine());
            for (int pos = 1; pos <= m_struct.size(); pos++) {
                Runtype rt = m_struct.get(pos);
                String value = getTokenValue(new TelcoAddress(pos));
                ProtoType type = telco.getTypeFor(rt.type());
                char[] padding = type == null ? new char[] { Character.MAX_VALUE, ' ' } : type.padding();
                int width = rt.minimum();
                if (value == null)
                    value = "";
                if (value.length() > width)
                    value = value.substring(0, width);
                else if (padding[0] != Character.MAX_VALUE && value.length() > 0)
                    value = Str.lpad(value, width, padding[0]);
                else
                    value = Str.rpad(value, width, ' ');
                sb.append(value);
            }
            return sb;
        }
        if (telco.startsTransaction(m_name))
            sb.append(TELCO.GS);
        sb.append(TELCO.SS);
        sb.append(TELCO.FS).append(TELCO.SEGMENT_ID).append(m_name.substring(1));
        StandardTokenTree tree = (StandardTokenTree) m_tokenTree;
        for (int pos = 1; pos <= m_struct.size(); pos++) {
            TelcoRuntype rt = (TelcoRuntype) m_struct.get(pos);
            // The segment identification comes from the name.
            if (pos == 1 && TELCO.SEGMENT_ID.equals(rt.code()))
                continue;
            for (int rep1 = 1; rep1 <= tree.repeat(pos); rep1++) {
                if (!rt.isComplex()) {
                    appendField(sb, rt, new TelcoAddress(pos, rep1, 0, 0, 0));
                    continue;
                }
                for (int sub = 1; sub <= m_struct.size(pos); sub++) {
                    TelcoRuntype rs = (TelcoRuntype) m_struct.get(pos, sub);
                    int[] path = new int[] { pos, rep1, sub };
                    int reps2 = tree.has(path, 0, 3) ? Math.max(1, tree.size(path, 0, 3)) : 0;
                    for (int rep2 = 1; rep2 <= reps2; rep2++) {
                        if (!rs.isComplex()) {
                            appendField(sb, rs, new TelcoAddress(pos, rep1, sub, rep2, 0));
                            continue;
                        }
                        for (int tri = 1; tri <= m_struct.size(pos, sub); tri++)
                            appendField(sb, m_struct.get(pos, sub, tri), new TelcoAddress(pos, rep1, sub, rep2, tri));
                    }
                }
            }
        }
        return sb;
    }

    /**
     * Appends a field that has a value: the field separator, the id and the value.
     */
    private void appendField(StrBuilder sb, Runtype rt, Address address) {
        String value = getTokenValue(address);
        if (value == null || value.length() == 0)
            return;
        sb.append(TELCO.FS).append(TELCO.key(rt)).append(value);
    }
}
