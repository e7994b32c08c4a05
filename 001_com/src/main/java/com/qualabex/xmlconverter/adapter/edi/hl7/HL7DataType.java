/*
 * Maps each HL7 primitive datatype code to a ProtoType object that does the real work, and every
 * DataTypeImpl method here forwards to that object. Each constant builds its ProtoType once, when
 * the enum is initialized, so all callers of one constant share the same instance. Adding a
 * datatype means adding a constant with its ProtoType; the forwarding methods need no change.
 */
package com.qualabex.xmlconverter.adapter.edi.hl7;

import com.qualabex.xmlconverter.adapter.edi.DataTypeImpl;
import com.qualabex.xmlconverter.adapter.edi.type.HL7CustomIdentifier;
import com.qualabex.xmlconverter.adapter.edi.type.HL7Date;
import com.qualabex.xmlconverter.adapter.edi.type.HL7DateTime;
import com.qualabex.xmlconverter.adapter.edi.type.HL7FormattedText;
import com.qualabex.xmlconverter.adapter.edi.type.HL7GeneralTimingSpec;
import com.qualabex.xmlconverter.adapter.edi.type.HL7Identifier;
import com.qualabex.xmlconverter.adapter.edi.type.HL7Number;
import com.qualabex.xmlconverter.adapter.edi.type.HL7Sequence;
import com.qualabex.xmlconverter.adapter.edi.type.HL7String;
import com.qualabex.xmlconverter.adapter.edi.type.HL7Telephone;
import com.qualabex.xmlconverter.adapter.edi.type.HL7Text;
import com.qualabex.xmlconverter.adapter.edi.type.HL7Time;
import com.qualabex.xmlconverter.adapter.edi.type.ProtoType;
import com.qualabex.xmlconverter.meta.DataTypeFacet;

/**
 *  <H1>Description</H1>
 *  This class represents the HL7 primitive datatypes.
 */
public enum HL7DataType implements DataTypeImpl {

    //---------------------------------------------------------------
    // Members & Instances
    //---------------------------------------------------------------
    /** Date */
    DT(new HL7Date()),

    /** Date/Time */
    DTM(new HL7DateTime()),

    /** Formatted Text */
    FT(new HL7FormattedText()),

    /** General Timing Specification */
    GTS(new HL7GeneralTimingSpec()),

    /** Identifier */
    ID(new HL7Identifier()),

    /** Custom Identifier */
    IS(new HL7CustomIdentifier()),

    /** Number */
    NM(new HL7Number()),

    /** Sequence */
    SI(new HL7Sequence()),

    /** String */
    ST(new HL7String()),

    /** Time */
    TM(new HL7Time()),

    /** Telephone */
    TN(new HL7Telephone()),

    /** Text */
    TX(new HL7Text());

    /** Implementation */
    private ProtoType m_type;


    //---------------------------------------------------------------
    // Class Methods
    //---------------------------------------------------------------
    private HL7DataType(final ProtoType type) 
    {
        // The prototype is held for the constant's lifetime, and every query below dereferences
        // it, so it must not be null.
        m_type = type;
    }


    /** @see DataTypeImpl#isNumeric() */
    public boolean isNumeric()
    {
        // Numeric classification is decided by the wrapped prototype, not by the enum constant
        // itself.
        return m_type.isNumeric();
    }


    /** @see DataTypeImpl#isUnsignedNumeric() */
    public boolean isUnsignedNumeric()
    {
        // Also forwarded, so the rules on signed and unsigned values live only in the prototype.
        return m_type.isUnsignedNumeric();
    }


    /** @see DataTypeImpl#getFacets() */
    public DataTypeFacet[] getFacets()
    {
        // The facet array is passed through exactly as the prototype returns it.
        return m_type.getFacets();
    }


    /** @see DataTypeImpl#code() */
    public String code()
    {
        // The code is the prototype's internal name, which may differ from the external name that
        // getEDIType returns.
        return( m_type.getInternalName() );
    }


    /** @see DataTypeImpl#getEDIType() */
    public String getEDIType()
    {
        // The external name serves as the EDI-facing type label.
        return m_type.getExternalName();
    }


    /** @see DataTypeImpl#getJavaType() */
    public String getJavaType()
    {
        return( m_type.getJavaType() );
    }


    /** @see DataTypeImpl#getDescription() */
    public String getDescription()
    {
        return( m_type.getDescription() );
    }


    /** @see DataTypeImpl#getImplementation() */
    public ProtoType getImplementation()
    {
        // Gives callers the shared prototype itself, for behaviour this interface does not expose.
        return( m_type );
    }
}
