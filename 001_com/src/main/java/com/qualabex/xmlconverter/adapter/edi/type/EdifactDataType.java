package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.DataTypeImpl;
import com.qualabex.xmlconverter.meta.DataTypeFacet;

/**
 * Representation of the EDIFACT data-types: alphabetic (a), alphanumeric (an) and numeric (n)
 * data elements. The element tables of the EDIFACT family give them the internal letters "a",
 * "s" and "n".
 */
public enum EdifactDataType implements DataTypeImpl {

  /**
   * Each constant holds one ProtoType instance shared by every user of that type; every method
   * delegates to it. Alphanumeric and numeric elements follow the rules of the X12 string and
   * number types: a numeric value may carry a sign and the decimal mark of the interchange, which
   * does not count toward its length.
   */
  A(new EdifactAlpha()),
  AN(new X12String()),
  N(new X12Number())
  ;

  /**
   * The underlying implementation.
   */
  private ProtoType m_type;

  private EdifactDataType(ProtoType type) {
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
