/*
 * Maps each AL3 data type code to one ProtoType instance, built when the enum loads and shared by
 * every use of that constant. Each DataTypeImpl query is answered by delegating to that instance.
 * The N and S families use unsigned and signed implementations, each given the digit from its own
 * name, 0 through 9. AL3Helper.getDataTypes returns every constant of this enum.
 */
package com.qualabex.xmlconverter.adapter.edi.al3;

import com.qualabex.xmlconverter.adapter.edi.DataTypeImpl;
import com.qualabex.xmlconverter.adapter.edi.type.AL3Alpha;
import com.qualabex.xmlconverter.adapter.edi.type.AL3Ascii;
import com.qualabex.xmlconverter.adapter.edi.type.AL3Boolean;
import com.qualabex.xmlconverter.adapter.edi.type.AL3Date;
import com.qualabex.xmlconverter.adapter.edi.type.AL3Ebcdic;
import com.qualabex.xmlconverter.adapter.edi.type.AL3MonthYear;
import com.qualabex.xmlconverter.adapter.edi.type.AL3Name;
import com.qualabex.xmlconverter.adapter.edi.type.AL3Signed;
import com.qualabex.xmlconverter.adapter.edi.type.AL3String;
import com.qualabex.xmlconverter.adapter.edi.type.AL3Telephone;
import com.qualabex.xmlconverter.adapter.edi.type.AL3Text;
import com.qualabex.xmlconverter.adapter.edi.type.AL3Time;
import com.qualabex.xmlconverter.adapter.edi.type.AL3Unsigned;
import com.qualabex.xmlconverter.adapter.edi.type.ProtoType;
import com.qualabex.xmlconverter.meta.DataTypeFacet;

/**
 * Contains definitions for the data types used in AL3 messages.
 * 
 */
public enum AL3DataType implements DataTypeImpl {
	A(new AL3Alpha()),
	AN(new AL3String()),
	AT(new AL3Ascii()),
	ET(new AL3Ebcdic()),
	TX(new AL3Text()),
	N0(new AL3Unsigned(0)),
	N1(new AL3Unsigned(1)),
	N2(new AL3Unsigned(2)),
	N3(new AL3Unsigned(3)),
	N4(new AL3Unsigned(4)),
	N5(new AL3Unsigned(5)),
	N6(new AL3Unsigned(6)),
	N7(new AL3Unsigned(7)),
	N8(new AL3Unsigned(8)),
	N9(new AL3Unsigned(9)),
	S0(new AL3Signed(0)),
	S1(new AL3Signed(1)),
	S2(new AL3Signed(2)),
	S3(new AL3Signed(3)),
	S4(new AL3Signed(4)),
	S5(new AL3Signed(5)),
	S6(new AL3Signed(6)),
	S7(new AL3Signed(7)),
	S8(new AL3Signed(8)),
	S9(new AL3Signed(9)),
	DY(new AL3MonthYear()),
	YN(new AL3Boolean()),
	DT(new AL3Date()),
	TM(new AL3Time()),
	TN(new AL3Telephone()),
	NM(new AL3Name())
	;
	
	/**
	 * Set once in the constructor and never reassigned.
	 */
	private ProtoType m_type;
	
	private AL3DataType(ProtoType fieldDataType) {
		m_type = fieldDataType;
	}
	
	public boolean isNumeric() {
		return m_type.isNumeric();
	}
	
	public boolean isUnsignedNumeric() {
		return m_type.isUnsignedNumeric();
	}
	
	public DataTypeFacet[] getFacets() {
		return m_type.getFacets();
	}
	
	/**
	 * The prototype's internal name serves as the code, while getEDIType returns its external
	 * name.
	 */
	public String code() {
		return m_type.getInternalName();
	}
	
	public String getEDIType() {
		return m_type.getExternalName();
	}
	
	public String getJavaType() {
		return m_type.getJavaType();
	}
	
	public String getDescription() {
		return m_type.getDescription();
	}
	
	/**
	 * Returns the shared prototype itself, so every lookup of this constant sees the same
	 * instance.
	 */
	public ProtoType getImplementation() {
		return m_type;
	}
}
