/*
 * Lists the TELCO data types, each constant wrapping one type implementation and answering every
 * query by delegating to it. Codes and names come from the implementation, not from the constant
 * names.
 */
package com.qualabex.xmlconverter.adapter.edi.telco;

import com.qualabex.xmlconverter.adapter.edi.DataTypeImpl;
import com.qualabex.xmlconverter.adapter.edi.type.ProtoType;
import com.qualabex.xmlconverter.adapter.edi.type.TelcoBlob;
import com.qualabex.xmlconverter.adapter.edi.type.TelcoDate;
import com.qualabex.xmlconverter.adapter.edi.type.TelcoSequence;
import com.qualabex.xmlconverter.adapter.edi.type.TelcoSigned;
import com.qualabex.xmlconverter.adapter.edi.type.TelcoString;
import com.qualabex.xmlconverter.adapter.edi.type.TelcoTelephone;
import com.qualabex.xmlconverter.adapter.edi.type.TelcoTime;
import com.qualabex.xmlconverter.adapter.edi.type.TelcoUnsigned;
import com.qualabex.xmlconverter.meta.DataTypeFacet;

public enum TelcoDataType
        implements DataTypeImpl {
    AN(new TelcoString()),
    B(new TelcoBlob()),
    /**
     * Signed numeric family: all share one implementation class, with the argument equal to the
     * digit in the name and 0 for plain N.
     */
    N(new TelcoSigned(0)),
    N1(new TelcoSigned(1)),
    N2(new TelcoSigned(2)),
    N3(new TelcoSigned(3)),
    N4(new TelcoSigned(4)),
    N5(new TelcoSigned(5)),
    N6(new TelcoSigned(6)),
    N7(new TelcoSigned(7)),
    N8(new TelcoSigned(8)),
    N9(new TelcoSigned(9)),
    /**
     * Unsigned counterpart of the N family, with the same argument pattern from 0 for U to 9 for
     * U9.
     */
    U(new TelcoUnsigned(0)),
    U1(new TelcoUnsigned(1)),
    U2(new TelcoUnsigned(2)),
    U3(new TelcoUnsigned(3)),
    U4(new TelcoUnsigned(4)),
    U5(new TelcoUnsigned(5)),
    U6(new TelcoUnsigned(6)),
    U7(new TelcoUnsigned(7)),
    U8(new TelcoUnsigned(8)),
    U9(new TelcoUnsigned(9)),
    DT(new TelcoDate()),
    TM(new TelcoTime()),
    TN(new TelcoTelephone()),
    SI(new TelcoSequence());

    private ProtoType m_type;

    private TelcoDataType(ProtoType type) {
        this.m_type = type;
    }

    public boolean isNumeric() {
        return this.m_type.isNumeric();
    }

    public boolean isUnsignedNumeric() {
        return this.m_type.isUnsignedNumeric();
    }

    public DataTypeFacet[] getFacets() {
        return this.m_type.getFacets();
    }

    /**
     * The internal name serves as code, while getEDIType below returns the external name.
     */
    public String code() {
        return this.m_type.getInternalName();
    }

    public String getEDIType() {
        return this.m_type.getExternalName();
    }

    public String getJavaType() {
        return this.m_type.getJavaType();
    }

    public String getDescription() {
        return this.m_type.getDescription();
    }

    /**
     * Exposes the wrapped implementation for callers needing behaviour beyond these queries.
     */
    public ProtoType getImplementation() {
        return this.m_type;
    }
}
