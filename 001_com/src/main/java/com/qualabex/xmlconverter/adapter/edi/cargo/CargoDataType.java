/*
 * Enumerates the six Cargo data types, each bound at enum initialisation to one ProtoType instance
 * that every method delegates to. Callers use the constants as DataTypeImpl values for numeric
 * checks, facets, names, description and Java type without reaching the prototype directly.
 */
package com.qualabex.xmlconverter.adapter.edi.cargo;

import com.qualabex.xmlconverter.adapter.edi.DataTypeImpl;
import com.qualabex.xmlconverter.adapter.edi.type.CargoAlpha;
import com.qualabex.xmlconverter.adapter.edi.type.CargoAlphaNumeric;
import com.qualabex.xmlconverter.adapter.edi.type.CargoDecimal;
import com.qualabex.xmlconverter.adapter.edi.type.CargoLiteral;
import com.qualabex.xmlconverter.adapter.edi.type.CargoNumeric;
import com.qualabex.xmlconverter.adapter.edi.type.CargoText;
import com.qualabex.xmlconverter.adapter.edi.type.ProtoType;
import com.qualabex.xmlconverter.meta.DataTypeFacet;

public enum CargoDataType implements DataTypeImpl
{
    A (new CargoAlpha()),
    AN (new CargoAlphaNumeric()),
    NM (new CargoNumeric()),
    D (new CargoDecimal()),
    TX (new CargoText()),
    L (new CargoLiteral());

    /**
     * A single prototype is shared by every use of the constant.
     */
    private ProtoType m_type;

    CargoDataType (ProtoType type)
    {
        m_type = type;
    }

    public boolean isNumeric ()
    {
        return m_type.isNumeric();
    }

    public boolean isUnsignedNumeric ()
    {
        return m_type.isUnsignedNumeric();
    }

    public DataTypeFacet[] getFacets ()
    {
        return m_type.getFacets();
    }

    public String code ()
    {
        // code() is the prototype's internal name, while getEDIType() gives its external name.
        return m_type.getInternalName();
    }

    public String getEDIType ()
    {
        return m_type.getExternalName();
    }

    public String getJavaType ()
    {
        return m_type.getJavaType();
    }

    public String getDescription ()
    {
        return m_type.getDescription();
    }

    public ProtoType getImplementation ()
    {
        // Returns the wrapped prototype itself.
        return m_type;
    }
}
