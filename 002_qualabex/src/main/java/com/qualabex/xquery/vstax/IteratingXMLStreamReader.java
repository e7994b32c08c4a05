package com.qualabex.xquery.vstax;

import java.util.NoSuchElementException;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;

/**
 * An IteratingXMLStreamReader<br/>
 * <li> lazily evaluates the item sequence resulting from evaluating an XQuery
 * or XPath expression
 * <li> returns events from this item sequence as XMLStreamReader events
 *
 */
public final class IteratingXMLStreamReader extends DelegateXMLStreamReader {

  protected final DocumentContext context;
  private XMLStreamReaderIterator iter;
  private boolean hasNext;
  private boolean hasNextCalled;

  /**
   * There is no delegate yet; the first hasNext pulls one from iter.
   */
  public IteratingXMLStreamReader(DocumentContext documentContext, XMLStreamReaderIterator iter) {
    super(null);
    context = documentContext;
    this.iter = iter;
    hasNext = false;
    hasNextCalled = false;
  }

  /**
   * Reports the shared document location, not the position inside the current delegate.
   */
  public Location getLocation() {
    return context.getLocation();
  }

  /**
   * The answer is cached until next consumes it, so repeated calls do not pull further readers
   * from iter. A reader with no events is skipped by recursing to the next one, which adds one
   * stack frame per skipped reader. A null from iter ends the sequence.
   */
  public boolean hasNext() throws XMLStreamException {
    if(hasNextCalled) {
      return hasNext;
    }
    if(xsr == null) {
      xsr = iter.next();
      if(xsr != null) {
        hasNext = hasNext();
      }
      else {
        hasNext = false;//last state, nothing more to see here
      }
    }
    else {//we have a current XMLStreamReader
      if(xsr.hasNext()) {
        hasNext = true;
      }
      else {//current iterator has no more events
        xsr = null;
        hasNext = hasNext();//call recursively
      }
    }
    assert hasNext ? xsr != null : xsr == null;//invariant
    hasNextCalled = true;
    return hasNext;
  }

  public int next() throws XMLStreamException {
    // hasNext returns its cached answer when called before. Clearing the flag makes the following
    // hasNext ask xsr again.
    if(hasNext()) {
      hasNextCalled = false;
      return xsr.next();
    }
    throw new NoSuchElementException();
  }

}
