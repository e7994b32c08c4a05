package com.qualabex.xmlconverter.version;

/**
 * Provides constants describing the version of this product.
 */
public class Version
{
  private static final String BUILD_NUMBER = "1900";
  private static final String PRODUCT_VERSION = "6.2.0";
  private static final String PRODUCT_NAME = "Stylus XML Converters";
  /**
   * Built once at class load from the constants above: name, a space, the version, a dot, then the
   * build number.
   */
  private static final String FULL_PRODUCT_NAME = PRODUCT_NAME + " " + PRODUCT_VERSION + "." + BUILD_NUMBER;
  /**
   * Kept apart from the product version, so the two can differ.
   */
  private static final String API_VERSION = "6.2.0";
    
  /**
   * Prevents instantiation.
   */
  private Version()
  {
  }

  /**
   * Returns the product's build number.
   * @return product's build number.
   */
  public static String getBuildNumber()
  {
    return BUILD_NUMBER;
  }

  /**
   * Returns the product's version.
   * @return product's version.
   */
  public static String getProductVersion()
  {
    return PRODUCT_VERSION;
  }

  /**
   * Returns the product's name.
   * @return product's name.
   */
  public static String getProductName()
  {
    return PRODUCT_NAME;
  }

  /**
   * Prints the Version of the Converter JARs to the stdout. 
   * 
   * @param args n/a
   */
  public static void main(String[] args)
  {
    // Prints only the full product name; the command line's /version option calls this method.
    System.out.println(FULL_PRODUCT_NAME);
  }
  
  /** Returns the full product name
   * @return full product name 
   */
  public static String getFullProductName()
  {
    return FULL_PRODUCT_NAME;
  }
  
  /**
   * Returns the product's API version.
   * @return product's API version.
   */
  public static String getAPIVersion()
  {
    return API_VERSION;
  }
}
