package com.qualabex.xquery.vstax;

import javax.xml.stream.XMLStreamException;

/**
 * A FixedEvent is an XMLStreamReaderImpl that has a single event, of a specific type
 * known in advance.
 *
 */
abstract class FixedEvent extends XMLStreamReaderImpl {

  protected boolean hasNext;
  protected final int eventType;

  protected FixedEvent(DocumentContext documentContext, int eventType) {
    super(documentContext);
    this.hasNext = true;
    this.eventType = eventType;
  }

  public final boolean hasNext() throws XMLStreamException {
    return hasNext;
  }

  /**
   * The first call returns eventType. Later calls reach the base next, which throws
   * NoSuchElementException.
   */
  public final int next() throws XMLStreamException {
    if(hasNext) {
      hasNext = false;
      return eventType;
    }
    return super.next();
  }

  /**
   * Reports eventType even before next is called and after the event has been consumed.
   */
  public final int getEventType() {
    return eventType;
  }



}
