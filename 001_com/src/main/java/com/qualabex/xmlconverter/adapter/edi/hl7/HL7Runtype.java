package com.qualabex.xmlconverter.adapter.edi.hl7;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.utilities.Is;

/**
 * Runtype of an HL7 field, component or subcomponent.
 * <p>
 * The element table gives the row of a field, "type,min,max,extra,description". Its type is
 * either a primitive type, by the internal name of its {@link HL7DataType}, or a composite data
 * type such as CE or XPN, optionally followed by "*table" for the code list of the field. A
 * composite's components are the rows "TYPE.1", "TYPE.2", ... of the composite table, each one
 * the usage ('!' required, '?' optional, '.' not used) followed by a row of the same form. So a
 * composite is built from its data type, and its children are not made by
 * {@link Runtype#newRuntype(Dialect, Runtype, int, String)}.
 */
public class HL7Runtype extends Runtype {

    public HL7Runtype(Dialect dialect, String segment, int pos, String segmentStep) throws ConverterException {
        super(dialect, segment, pos, segmentStep);
    }

    /*
     * Component sub of a composite, or subcomponent sub of a composite component. Its code is the
     * key of its row, "TYPE.sub".
     */
    private HL7Runtype(Dialect dialect, HL7Runtype parent, int sub) throws ConverterException {
        super(dialect, parent, sub);
        m_parentKind = 'c';
        m_parentType = parent.m_code;
        m_parentRt = parent;
        m_suffix = sub;
        // A component of a component moves to the third level and keeps the parent's sub.
        if (parent.m_sub > 0) {
            m_sub = parent.m_sub;
            m_tri = sub;
        }
        // The children of a CM composite may grow like the composite.
        m_cmGrows = parent.m_cmGrows;
        String row = m_repoConn.lookupComposite(m_code);
        m_segStep = row;
        if (row != null && row.length() > 0 && "!?.~".indexOf(row.charAt(0)) >= 0) {
            handleOp(row.charAt(0));
            row = row.substring(1);
        }
        build(dialect, row == null ? EMPTY_XEB : row);
        // The code list of a coded field is that of its code: the second component of a CQ
        // (quantity and units), the first of any other.
        if (parent.m_table != null && sub == ("CQ".equals(parent.m_type) ? 2 : 1)) {
            m_table = parent.m_table;
        }
    }

    /**
     * The field's row comes from the element table; its code list is the one its type names, so
     * no table is looked up by segment and position.
     */
    @Override
    protected void processStepCode(Dialect dialect) throws ConverterException {
        String xeb = EMPTY_XEB;
        if (!Is.isEmpty(m_code)) {
            xeb = m_repoConn.lookupElement(m_code);
            if (xeb == null) {
                dialect.getEDI().error(67, null, m_code);
                xeb = EMPTY_XEB;
            }
        }
        build(dialect, xeb);
    }

    /*
     * Reads a row, and builds the components of a composite type. A composite without components
     * in the composite table, and one at the subcomponent level, below which HL7 has no separator,
     * are taken as strings.
     */
    private void build(Dialect dialect, String row) throws ConverterException {
        buildSimpleType(row, 2);
        if (!dialect.isComposite(row)) {
            return;
        }
        int count = 0;
        if (m_tri == 0) {
            while (m_repoConn.lookupComposite(m_type + '.' + (count + 1)) != null) {
                count++;
            }
        }
        if (count == 0) {
            m_type = "s";
            return;
        }
        m_complex = true;
        if (isCM(m_type)) {
            m_cmGrows = true;
        }
        m_children = new Runtype[count];
        for (int sub = 1; sub <= count; sub++) {
            m_children[sub - 1] = new HL7Runtype(dialect, this, sub);
        }
    }

    /**
     * CM composites are defined for one field each, as the types named "Z_C1...", and may have
     * more components than their definition.
     */
    @Override
    protected boolean isCM(String type) {
        return "CM".equals(type) || type.startsWith("Z_C1");
    }
}
