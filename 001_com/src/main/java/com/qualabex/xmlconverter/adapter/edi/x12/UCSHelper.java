package com.qualabex.xmlconverter.adapter.edi.x12;

/**
 * The helper class for the pre-parser analysis of UCS EDI flat-files.
 */
public class UCSHelper extends X12Helper {

  /**
   * Eagerly created singleton; the protected constructor leaves getInstance as the normal way in.
   */
  private static final UCSHelper INSTANCE = new UCSHelper();

  /**
   * Use getInstance instead.
   * @see #getInstance
   */
  protected UCSHelper() {
  }
  
  /**
   * Get an instance of this dialect helper.
   * @return the singleton instance.
   */
  public static UCSHelper getInstance() {
    return INSTANCE;
  }

  @Override
  protected String getName() {
    return "UCS";
  }
}
