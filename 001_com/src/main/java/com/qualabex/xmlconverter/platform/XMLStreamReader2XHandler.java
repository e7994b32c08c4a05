package com.qualabex.xmlconverter.platform;

import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.ICancellable;
import com.qualabex.xmlconverter.interfaces.IConversionController;
import com.qualabex.xmlconverter.interfaces.IConversionControllerNotifier;
import com.qualabex.xmlconverter.interfaces.IDispatchable;
import com.qualabex.xmlconverter.interfaces.ISource2XHandler;
import com.qualabex.xmlconverter.interfaces.XHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

/**
 * This class feeds the events of an {@link XMLStreamReader} to an
 * {@link XHandler}. When no reader is supplied directly, one is created
 * through the {@link StAXFactory} from the given input. The class also
 * serves as the {@link Attributes} of the current element, listing the
 * namespace declarations after the regular attributes.
 */
public class XMLStreamReader2XHandler implements IDispatchable,
                                                 ISource2XHandler,
                                                 ICancellable,
                                                 IConversionControllerNotifier,
                                                 Attributes
{
  private XMLStreamReader m_rdr;
  private InputStream m_inStream;
  private InputSource m_inputSource;
  private Reader m_txtReader;
  private XHandler m_xhandler;
  /**
   * m_firstCall makes the first next() report the reader's current event, normally START_DOCUMENT,
   * before advancing.
   */
  private boolean m_eof = false, m_firstCall = true;
  private int m_depth = 0;
  private Throwable m_exception;
  private IConversionController m_controller;
  /**
   * Number of regular attributes of the current element. Attributes indices below it are
   * attributes, and indices from it on are namespace declarations.
   */
  private int m_attrCount;

  protected XMLStreamReader2XHandler()
  {
  }
  /**
   * Constructs a new {@link XMLStreamReader2XHandler}.
   *
   * @param inputSource - the data source to pass as input to the XML reader
   */
  public XMLStreamReader2XHandler(InputSource inputSource)
  {
    m_inputSource = inputSource;
  }
  /**
   * Constructs a new {@link XMLStreamReader2XHandler}.
   * 
   * @param inStream - the stream this handler will read XML from
   */
  public XMLStreamReader2XHandler(InputStream inStream)
  {
    m_inStream = inStream;
  }
  /**
   * Constructs a new {@link XMLStreamReader2XHandler}.
   *
   * @param txtReader - the stream this handler will use to get data
   */
  public XMLStreamReader2XHandler(Reader txtReader)
  {
    m_txtReader = txtReader;
  }
  /**
   * Constructs a new {@link XMLStreamReader2XHandler}.
   *
   * @param reader - the reader to connect to the {@link XMLStreamReader2XHandler}
   */
  public XMLStreamReader2XHandler(XMLStreamReader reader)
  {
    m_rdr = reader;
  }
  public void setXHandler(XHandler xhandler)
  {
    m_xhandler = xhandler;
  }
  private XMLStreamReader getReader() throws ConverterException
  {
    if (m_rdr == null)
    {
      // The reader is created on first use, from the stream first, then the InputSource, then the
      // text reader.
      if (m_inStream != null)
        m_rdr = StAXFactory.createXMLStreamReader(m_inStream);
      else if (m_inputSource != null)
        m_rdr = StAXFactory.createXMLStreamReader(m_inputSource);
      else
        m_rdr = StAXFactory.createXMLStreamReader(m_txtReader);
    }
    return m_rdr;
  }
  public void cancel(Throwable t)
  {
    // Only the first cancellation is kept. The reader is closed, close failures are ignored, and
    // the reference is dropped.
    if (m_exception == null)
    {
      m_exception = t;
      if (m_rdr != null)
        try
        {
          m_rdr.close();
        }
        catch (Exception ex)
        {
          // ignore
        }
      m_rdr = null;
    }
  }
  /*
   * Sets the conversion controller.
   *
   * @param controller - the conversion controller
   */
  public void setConversionController(IConversionController controller)
  {
    m_controller = controller;
  }
  public void runToEnd() throws IOException,ConverterException
  {
    while (next());
  }
  /*
   * Moves to the next event of the stream and passes it to the handler.
   * Reading stops once the root element or the document has ended.
   * 
   * @return true if an event was processed, false at the end of the input
   */
  public boolean next() throws ConverterException
  {
    try
    {
      if (m_exception != null)
        return false;
      getReader();
      // getReader runs before the end check so that creation failures reach the catch below.
      if (m_eof)
        return false;
      if (!m_firstCall)
      {
        // After the first call, a reader with no further events ends the input.
        m_eof = !m_rdr.hasNext();
        if (m_eof)
          return false;
        m_rdr.next();
      }
      m_firstCall = false;
      switch (m_rdr.getEventType())
      {
        case XMLStreamConstants.START_ELEMENT:
          // Must be captured before startElement, since the handler reads attributes through this
          // object.
          m_attrCount = m_rdr.getAttributeCount();
          m_xhandler.startElement(m_rdr.getNamespaceURI(),
                                  m_rdr.getLocalName(),
                                  qName(),
                                  this);
          m_depth++;
          break;
          
        case XMLStreamConstants.END_ELEMENT:
          m_xhandler.endElement(m_rdr.getNamespaceURI(),
                                m_rdr.getLocalName(),
                                qName());
          // Closing the root element ends reading. One further event is consumed unreported and
          // m_eof is set, so trailing comments, processing instructions and endDocument are not
          // passed on.
          if (--m_depth == 0)
          {
            if (m_rdr.hasNext())
              m_rdr.next();
            m_eof = true;
          }
          break;
          
        case XMLStreamConstants.START_DOCUMENT:
          m_xhandler.startDocument();
          break;

        case XMLStreamConstants.END_DOCUMENT:
          m_xhandler.endDocument();
          m_eof = true;
          break;
          
        // Whitespace and CDATA sections reach the handler as plain characters, without CDATA
        // markers.
        case XMLStreamConstants.SPACE:
        case XMLStreamConstants.CDATA:
        case XMLStreamConstants.CHARACTERS:
          m_xhandler.characters(m_rdr.getTextCharacters(),
                                m_rdr.getTextStart(),
                                m_rdr.getTextLength());
          break;

        case XMLStreamConstants.COMMENT:
          m_xhandler.comment(m_rdr.getTextCharacters(),
                             m_rdr.getTextStart(),
                             m_rdr.getTextLength());
          break;

        case XMLStreamConstants.PROCESSING_INSTRUCTION:
          m_xhandler.processingInstruction(m_rdr.getPITarget(),
                                           m_rdr.getPIData());
          break;
          
        // Event types not listed here are skipped but still count as a processed event.
        case XMLStreamConstants.NAMESPACE:
          m_xhandler.startPrefixMapping(m_rdr.getPrefix(),
                                        m_rdr.getNamespaceURI());
          break;
      }
      return true;
    }
    catch (Exception ex)
    {
      // The controller is notified before the wrapped exception is thrown, so a controller must be
      // set before next() is called.
      m_controller.conversionException(this, ex);
      throw ConverterException.wrapAsConverterException(ex);
    }
  }
  private String qName()
  {
    // Example: prefix "x" and local name "item" give "x:item".
    String prefix = m_rdr.getPrefix();
    if (prefix == null || prefix.length() == 0)
      return m_rdr.getLocalName();
    else
      return prefix + ":" + m_rdr.getLocalName();
  }

/*
 * Implementation of the Attributes interface.
 */
  public int getLength()
  {
    // Uses the reader's live counts, so this view is valid only while the reader sits on the
    // START_ELEMENT being reported.
    return m_rdr.getAttributeCount() + m_rdr.getNamespaceCount();
  }
  public String getURI(int index)
  {
    if (index >= m_attrCount)
      return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
    else
      return m_rdr.getAttributeNamespace(index);
  }
  public String getLocalName(int index)
  {
    if (index >= m_attrCount)
    {
      // A declaration's local name is its prefix, or "xmlns" for the default namespace. Example:
      // with two attributes, index 2 for xmlns:x="urn:a" gives local name "x", qName "xmlns:x",
      // URI "http://www.w3.org/2000/xmlns/" and value "urn:a".
      String prefix = m_rdr.getNamespacePrefix(index - m_attrCount);
      if (prefix == null || prefix.length() == 0)
        return XMLConstants.XMLNS_ATTRIBUTE;
      else
        return prefix;
    }
    else
      return m_rdr.getAttributeLocalName(index);
  }
  public String getQName(int index)
  {
    if (index >= m_attrCount)
    {
      String prefix = m_rdr.getNamespacePrefix(index - m_attrCount);
      if (prefix == null || prefix.length() == 0)
        return XMLConstants.XMLNS_ATTRIBUTE;
      else
        return XMLConstants.XMLNS_ATTRIBUTE + ":" + prefix;
    }
    else
    {
      String prefix = m_rdr.getAttributePrefix(index);
      if (prefix == null || prefix.length() == 0)
        return m_rdr.getAttributeLocalName(index);
      else
        return prefix + ":" + m_rdr.getAttributeLocalName(index);
    }
  }
  public String getType(int index)
  {
    // Declarations are reported with type CDATA.
    if (index >= m_attrCount)
      return "CDATA";
    else
      return m_rdr.getAttributeType(index);
  }
  public String getValue(int index)
  {
    if (index >= m_attrCount)
      return m_rdr.getNamespaceURI(index - m_attrCount);
    else
      return m_rdr.getAttributeValue(index);
  }
  public int getIndex(String namespace, String localName)
  {
    // A null or empty namespace falls back to lookup by qName. Both lookups search regular
    // attributes only, never declarations.
    if (namespace == null || namespace.length() <= 0)
      return getIndex(localName);
    else
    {
      for (int i=0; i < m_attrCount; i++)
        if (namespace.equals(m_rdr.getAttributeNamespace(i)) &&
            localName.equals(m_rdr.getAttributeLocalName(i)))
          return i;
      return -1;
    }
  }
  public int getIndex(String qName)
  {
    for (int i=0; i < m_attrCount; i++)
      if (qName.equals(getQName(i)))
        return i;
    return -1;
  }
  public String getType(String namespace, String localName)
  {
    // By name, a found attribute is always typed CDATA, unlike getType(int), which asks the
    // reader.
    int idx = getIndex(namespace, localName);

    if (idx == -1)
      return null;
    else
      return "CDATA";
  }
  public String getType(String qName)
  {
    int idx = getIndex(qName);

    if (idx == -1)
      return null;
    else
      return "CDATA";
  }
  public String getValue(String namespace, String localName)
  {
    // Name lookups go to the reader directly, so namespace declarations are not found.
    return m_rdr.getAttributeValue(namespace, localName);
  }
  public String getValue(String qName)
  {
    // The attribute is looked up by its qName, as getIndex does.
    int idx = getIndex(qName);

    if (idx == -1)
      return null;
    else
      return getValue(idx);
  }
}
