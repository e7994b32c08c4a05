package com.qualabex.xmlconverter.adapter.edi.x12;

/**
 * The helper class for the pre-parser analysis of HIPAA EDI flat-files.
 */
public class HipaaHelper extends X12Helper {

  /**
   * Eagerly created singleton; the protected constructor leaves getInstance as the normal way in.
   */
  private static final HipaaHelper INSTANCE = new HipaaHelper();

  /**
   * Use getInstance instead.
   * @see #getInstance
   */
  protected HipaaHelper() {
  }
  
  /**
   * Get an instance of this dialect helper.
   * @return the singleton instance.
   */
  public static HipaaHelper getInstance() {
    return INSTANCE;
  }

  @Override
  protected String getName() {
    // Only the name differs; the dialect code 'X' comes from X12Helper.
    return "HIPAA";
  }
}
