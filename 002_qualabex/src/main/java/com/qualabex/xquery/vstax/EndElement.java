package com.qualabex.xquery.vstax;

import javax.xml.stream.XMLStreamConstants;

/**
 * <pre>
 * Sample:
 *
 * -------- XML --------
 * |&lt;root xmlns="NSA" xmlns:foo="NSFOO" xmlns:bar="NSBAR" height="188"&gt;
 *                                            ^
 * -------- XQuery --------
 * &lt;root xmlns="NSA" xmlns:foo="NSFOO" xmlns:bar="NSBAR" height="188"&gt;
 * &lt;end_element NSA root&gt;
 * </pre>
 *
 */
public class EndElement extends StartElement {

  /**
   * Shares the start element's name, namespace context and attributes, and changes only the event
   * type to END_ELEMENT.
   */
  public EndElement(StartElement startElement) {
    super(startElement, XMLStreamConstants.END_ELEMENT);
  }
}
