/*
 * Supplies the single START_DOCUMENT event; FixedEvent returns it from the first next call and
 * then reports no more events.
 */
package com.qualabex.xquery.vstax;

import javax.xml.stream.XMLStreamConstants;

/**
 * <pre>
 * Sample:
 *
 * -------- XML --------
 * start-document
 * </pre>
 *
 */
public class StartDocument extends FixedEvent {

  public StartDocument(DocumentContext documentContext) {
    super(documentContext, XMLStreamConstants.START_DOCUMENT);
  }

}
