package com.qualabex.xmlconverter.platform;

/**
 * This class provides some commonly-used constants to refer to when dealing
 * with XML namespaces.
 */
public class XMLConstants
{
  /**
   * This is the default namespace prefix, i.e. the empty prefix used when a
   * name carries no prefix.
   */
  public static final String DEFAULT_NS_PREFIX = "";

  /**
   * This is the namespace prefix that is reserved for the XML namespace URI,
   * which is specified as {@link #XML_NS_URI}.
   */
  public static final String XML_NS_PREFIX = "xml";

  /**
   * This is the name of the attribute used to declare XML namespaces inside
   * a start tag.
   */
  public static final String XMLNS_ATTRIBUTE = "xmlns";

  /**
   * This is the empty namespace URI, used for names that are in no namespace.
   */
  public static final String NULL_NS_URI = "";

  /**
   * This is the namespace URI bound to the {@link #XML_NS_PREFIX} prefix.
   * @see #XMLNS_ATTRIBUTE_NS_URI
   */
  public static final String XML_NS_URI = "http://www.w3.org/XML/1998/namespace";
  /**
   * This is the namespace URI of namespace declaration attributes.
   */
  public static final String XMLNS_ATTRIBUTE_NS_URI = "http://www.w3.org/2000/xmlns/";
}
