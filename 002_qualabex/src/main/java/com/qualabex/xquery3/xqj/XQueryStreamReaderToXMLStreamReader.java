/*
 * Adapts an XQuery event stream to an XMLStreamReader through the base class, and also makes it
 * unusable once its owning Context is closed.
 */
package com.qualabex.xquery3.xqj;

import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xqj.Context;

import javax.xml.stream.XMLStreamException;

public class XQueryStreamReaderToXMLStreamReader extends
    com.qualabex.xquery.stream.XQueryStreamReaderToXMLStreamReader {

  /**
   * Owner whose closed state is checked on every checkClosed call.
   */
  private Context parent;

  public XQueryStreamReaderToXMLStreamReader(XQueryStreamReader xqsr,
                                             Context parent,
                                             Object eventLock) throws XQueryException {
    super(xqsr, eventLock);
    this.parent = parent;
  }

  public XQueryStreamReaderToXMLStreamReader(XQueryStreamReader xqsr,
                                             Context parent) throws XQueryException {
    super(xqsr);
    this.parent = parent;
  }

  /**
   * Runs the base class check first, then fails with STX0010 if the owning context is closed.
   */
  @Override
  final protected void checkClosed() throws XMLStreamException {
    super.checkClosed();
    if (parent.isClosed()) {
      throw createXMLStreamException("STX0010");
    }
  }

}
