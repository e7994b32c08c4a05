package com.qualabex.xmlconverter.adapter.edi.tradacoms;

import com.qualabex.xmlconverter.adapter.edi.DataTypeImpl;
import com.qualabex.xmlconverter.adapter.edi.type.ProtoType;
import com.qualabex.xmlconverter.adapter.edi.type.TradacomsSequence;
import com.qualabex.xmlconverter.adapter.edi.type.TradacomsString;
import com.qualabex.xmlconverter.adapter.edi.type.TradacomsTime;
import com.qualabex.xmlconverter.meta.DataTypeFacet;

/**
 * Representation of the TRADACOMS data types. The internal names ("s", "q", "t") are the type
 * letters of the element table.
 */
public enum TradacomsDataType implements DataTypeImpl {

    /**
     * Each constant holds one ProtoType instance shared by every user of that type; every method
     * delegates to it.
     */
    AN(new TradacomsString()),
    SI(new TradacomsSequence()),
    TM(new TradacomsTime());

    /**
     * The underlying implementation.
     */
    private ProtoType m_type;

    private TradacomsDataType(ProtoType type) {
        m_type = type;
    }

    @Override
    public boolean isNumeric() {
        return m_type.isNumeric();
    }

    @Override
    public boolean isUnsignedNumeric() {
        return m_type.isUnsignedNumeric();
    }

    @Override
    public DataTypeFacet[] getFacets() {
        return m_type.getFacets();
    }

    @Override
    public String code() {
        // The code is the type's internal name; getEDIType gives the external one.
        return m_type.getInternalName();
    }

    @Override
    public String getEDIType() {
        return m_type.getExternalName();
    }

    @Override
    public String getJavaType() {
        return m_type.getJavaType();
    }

    @Override
    public String getDescription() {
        return m_type.getDescription();
    }

    @Override
    public ProtoType getImplementation() {
        return m_type;
    }
}
