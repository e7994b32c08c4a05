package com.qualabex.xmlconverter.platform;

import com.qualabex.xmlconverter.interfaces.XHandlerBase;
import com.qualabex.xmlconverter.interfaces.XWriter;

import org.xml.sax.Attributes;

/**
 * The {@link XHandler2XWriter} class receives handler events and forwards
 * them to an {@link XWriter}.
 */
public class XHandler2XWriter extends XHandlerBase
{
  protected XWriter m_xw;
  protected XNameTable m_nt;

  protected XHandler2XWriter()
  {
    m_xw = null;
    m_nt = null;
  }
  /**
   * Assigns only while no writer is set, so a later call never replaces an existing one.
   */
  protected void setXWriter(XWriter xw)
  {
    if (m_xw == null)
      m_xw = xw;
  }
  protected void setNameTable(XNameTable nt)
  {
    // Same first-set-wins rule as setXWriter.
    if (m_nt == null)
      m_nt = nt;
  }
  public XHandler2XWriter(XWriter xw, XNameTable nt)
  {
    m_xw = xw;
    m_nt = nt;
  }
  public void characters(char[] ch, int start, int length) throws Exception
  {
    m_xw.characters(String.valueOf(ch, start, length));
  }
  public void endDocument() throws Exception
  {
    // flush runs after leave(0), so anything leave writes is included in the flush.
    m_xw.leave(0);
    m_xw.flush();
  }
  public void endElement(String uri, String localName, String qName)
          throws Exception
  {
    m_xw.endElement();
  }
  public void endPrefixMapping(String prefix)
  {
    // no need to take any special action regarding this method
  }
  /**
   * Ignorable whitespace is written as ordinary text, so it is kept in the output.
   */
  public void ignorableWhitespace(char[] ch, int start, int length) throws Exception
  {
    m_xw.characters(String.valueOf(ch, start, length));
  }
  public void processingInstruction(String target, String data) throws Exception
  {
    m_xw.processingInstruction(target, data);
  }
  public void skippedEntity(String name)
  {
    // no need to take any special action regarding this method
  }
  public void startDocument()
  {
    // no need to take any special action regarding this method
  }
  public void startElement(String uri, String localName, String qName,
                           Attributes atts)
          throws Exception
  {
    // Grab the name we will use; if not available, use qName without its prefix
    String name = localName;
    // Falls back to the qName minus everything up to the first colon, e.g. "x:item" gives "item".
    // A qName without a colon is used as is.
    if (name == null || name.length() == 0)
    {
      name = qName;
      int i = name.indexOf(':');
      if (i > -1)
        name = name.substring(i+1);
    }
    m_xw.startElement(uri, name, qName);
    for (int i=0; i < atts.getLength(); i++)
    {
      // Attributes use the opposite preference from elements: the qName, e.g. "x:id", and the
      // local name only when the qName is empty.
      name = atts.getQName(i);
      if (name == null || name.length() == 0)
        name = atts.getLocalName(i);
      m_xw.attribute(name, atts.getValue(i));
    }
  }
  public void startPrefixMapping(String prefix, String uri) throws Exception
  {
    m_xw.namespace(prefix, uri);
  }
  public void comment(char[] ch, int start, int length) throws Exception
  {
    m_xw.comment(String.valueOf(ch, start, length));
  }
  public void endCDATA()
  {
    // no need to take any special action regarding this method
  }

  public void endDTD()
  {
    // no need to take any special action regarding this method
  }
  public void endEntity(String name)
  {
    // no need to take any special action regarding this method
  }
  public void startCDATA()
  {
    // no need to take any special action regarding this method
  }
  public void startDTD(String name, String publicId, String systemId)
                       throws Exception
  {
    m_xw.dtd(name, publicId, systemId);
  }
  public void startEntity(String name)
  {
    // no need to take any special action regarding this method
  }
}
