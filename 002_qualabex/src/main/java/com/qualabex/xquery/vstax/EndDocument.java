/*
 * Supplies the single END_DOCUMENT event; FixedEvent returns it from the first next call.
 */
package com.qualabex.xquery.vstax;

import javax.xml.stream.XMLStreamConstants;

/**
 * <pre>
 * Sample:
 *
 * -------- XML --------
 * end-document
 * </pre>
 *
 */
public class EndDocument extends FixedEvent {

  public EndDocument(DocumentContext documentContext) {
    super(documentContext, XMLStreamConstants.END_DOCUMENT);
  }

}
