/*
 * Maps each X12 element data-type code to a ProtoType implementation and forwards every
 * DataTypeImpl query to it. The enum therefore adds no behaviour of its own: numeric checks,
 * facets, names, Java type and description all come from the wrapped instance. Each constant holds
 * one instance, which is created once when the enum class loads and is shared by every use of that
 * code.
 */
package com.qualabex.xmlconverter.adapter.edi.x12;

import com.qualabex.xmlconverter.adapter.edi.DataTypeImpl;
import com.qualabex.xmlconverter.adapter.edi.type.ProtoType;
import com.qualabex.xmlconverter.adapter.edi.type.X12Binary;
import com.qualabex.xmlconverter.adapter.edi.type.X12Date;
import com.qualabex.xmlconverter.adapter.edi.type.X12Identifier;
import com.qualabex.xmlconverter.adapter.edi.type.X12Number;
import com.qualabex.xmlconverter.adapter.edi.type.X12Real;
import com.qualabex.xmlconverter.adapter.edi.type.X12String;
import com.qualabex.xmlconverter.adapter.edi.type.X12Time;
import com.qualabex.xmlconverter.meta.DataTypeFacet;

/**
 * Representation of the X12 data-types.
 */
public enum X12DataType implements DataTypeImpl {

  AN(new X12String()),
  B(new X12Binary()),
  DT(new X12Date()),
  ID(new X12Identifier()),
  N(new X12Number()),
  /**
   * N uses the no-argument X12Number, while N0 to N9 pass their digit to it, matching the X12
   * convention of Nn for n implied decimal places.
   */
  N0(new X12Number(0)),
  N1(new X12Number(1)),
  N2(new X12Number(2)),
  N3(new X12Number(3)),
  N4(new X12Number(4)),
  N5(new X12Number(5)),
  N6(new X12Number(6)),
  N7(new X12Number(7)),
  N8(new X12Number(8)),
  N9(new X12Number(9)),
  R(new X12Real()),
  TM(new X12Time())
  ;

  /**
   * The underlying implementation.
   */
  private ProtoType m_type;

  private X12DataType(ProtoType type) {
    this.m_type = type;
  }

  @Override
  public boolean isNumeric() {
    return this.m_type.isNumeric();
  }

  @Override
  public boolean isUnsignedNumeric() {
    return this.m_type.isUnsignedNumeric();
  }

  @Override
  public DataTypeFacet[] getFacets() {
    return this.m_type.getFacets();
  }

  /**
   * code() returns the internal name, while getEDIType returns the external name, so the two can
   * differ for the same type.
   */
  @Override
  public String code() {
    return this.m_type.getInternalName();
  }

  @Override
  public String getEDIType() {
    return this.m_type.getExternalName();
  }

  @Override
  public String getJavaType() {
    return this.m_type.getJavaType();
  }

  @Override
  public String getDescription() {
    return this.m_type.getDescription();
  }

  @Override
  public ProtoType getImplementation() {
    return this.m_type;
  }

}
