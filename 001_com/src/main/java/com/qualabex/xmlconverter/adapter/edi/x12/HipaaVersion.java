package com.qualabex.xmlconverter.adapter.edi.x12;

public class HipaaVersion extends X12Version {

  public HipaaVersion() {
  }

  public HipaaVersion(String externalVersion) {
    this.setISAVersion(externalVersion);
    this.setGSVersion(externalVersion);
  }

  @Override
  public void setExternalVersion(String version, String message) {
    // The message argument is unused.
    this.m_body = version.trim();
    // The header is the first five characters of the trimmed body. Shorter input throws
    // StringIndexOutOfBoundsException.
    this.m_header = this.m_body.substring(0, 5);
  }

  @Override
  public void setInternalVersion(String version) {
    this.m_body = version.trim();
    this.m_header = this.m_body.substring(0, 5);
  }

  /**
   * Set the version from the GS08.
   * Note: the version is trimmed before adding it into the X12Version.
   * @param version is the value from the GS08
   */
  @Override
  void setGSVersion(String version) {
    this.m_body = version.trim();
    this.m_header = this.m_body.substring(0, 5);
  }
}
