/*
 * Lists every data type the generic EDI dialect offers, binding each constant to one ProtoType
 * instance built when the enum class initializes. Every accessor delegates to that instance, so
 * the enum serves as a fixed, shared registry. GenericHelper.getDataTypes exposes it to callers,
 * who use it to look up names, facets and numeric traits.
 */
package com.qualabex.xmlconverter.adapter.edi.generic;

import com.qualabex.xmlconverter.adapter.edi.DataTypeImpl;
import com.qualabex.xmlconverter.adapter.edi.type.GenericAlpha;
import com.qualabex.xmlconverter.adapter.edi.type.GenericBCD;
import com.qualabex.xmlconverter.adapter.edi.type.GenericBigInteger;
import com.qualabex.xmlconverter.adapter.edi.type.GenericBlob;
import com.qualabex.xmlconverter.adapter.edi.type.GenericBoolean;
import com.qualabex.xmlconverter.adapter.edi.type.GenericByte;
import com.qualabex.xmlconverter.adapter.edi.type.GenericClrDecimal;
import com.qualabex.xmlconverter.adapter.edi.type.GenericComp3;
import com.qualabex.xmlconverter.adapter.edi.type.GenericDate;
import com.qualabex.xmlconverter.adapter.edi.type.GenericDateTime;
import com.qualabex.xmlconverter.adapter.edi.type.GenericDouble;
import com.qualabex.xmlconverter.adapter.edi.type.GenericEpoch;
import com.qualabex.xmlconverter.adapter.edi.type.GenericFloat;
import com.qualabex.xmlconverter.adapter.edi.type.GenericInet4Address;
import com.qualabex.xmlconverter.adapter.edi.type.GenericInet6Address;
import com.qualabex.xmlconverter.adapter.edi.type.GenericInteger;
import com.qualabex.xmlconverter.adapter.edi.type.GenericLiteral;
import com.qualabex.xmlconverter.adapter.edi.type.GenericLong;
import com.qualabex.xmlconverter.adapter.edi.type.GenericNumber;
import com.qualabex.xmlconverter.adapter.edi.type.GenericPostal;
import com.qualabex.xmlconverter.adapter.edi.type.GenericShort;
import com.qualabex.xmlconverter.adapter.edi.type.GenericString;
import com.qualabex.xmlconverter.adapter.edi.type.GenericTime;
import com.qualabex.xmlconverter.adapter.edi.type.GenericUUID;
import com.qualabex.xmlconverter.adapter.edi.type.GenericZoned;
import com.qualabex.xmlconverter.adapter.edi.type.ProtoType;
import com.qualabex.xmlconverter.meta.DataTypeFacet;

public enum GenericDataType implements DataTypeImpl {

	/**
	 * Each constant owns one implementation object, created once at class load. Because enum
	 * constants are singletons, every user of a constant shares that object and any state it
	 * holds. values() returns the constants in this declaration order, so reordering them changes
	 * the array that GenericHelper.getDataTypes returns.
	 */
	ALPHA(new GenericAlpha()),
	BCD(new GenericBCD()),
	BLOB(new GenericBlob()),
	BOOLEAN(new GenericBoolean()),
	BYTE(new GenericByte()),
	COMP_3(new GenericComp3()),
	DATE(new GenericDate()),
	DATETIME(new GenericDateTime()),
	CLR_DECIMAL(new GenericClrDecimal()),
	BIG_INTEGER(new GenericBigInteger()),
	DOUBLE(new GenericDouble()),
	EPOCH(new GenericEpoch()),
	FLOAT(new GenericFloat()),
	INET4ADDR(new GenericInet4Address()),
	INET6ADDR(new GenericInet6Address()),
	INTEGER(new GenericInteger()),
	LITERAL(new GenericLiteral()),
	LONG(new GenericLong()),
	NUMBER(new GenericNumber()),
	POSTAL(new GenericPostal()),
	SHORT(new GenericShort()),
	STRING(new GenericString()),
	TIME(new GenericTime()),
	UUID(new GenericUUID()),
	ZONED(new GenericZoned());

	/**
	 * Set only by the constructor and never reassigned, so each delegating method below answers
	 * for the same object.
	 */
	private ProtoType m_type;

	private GenericDataType(final ProtoType type) {
		m_type = type;
	}

	/**
	 * The numeric and unsigned-numeric checks are answered entirely by the prototype; the enum
	 * adds no logic of its own.
	 */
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
	 * code() and getEDIType() expose two separate names from the prototype: the internal one here
	 * and the external EDI one below.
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
	 * Hands callers the prototype itself, the same instance on every call, for uses beyond these
	 * delegating getters.
	 */
	@Override
	public ProtoType getImplementation() {
		return m_type;
	}
}
