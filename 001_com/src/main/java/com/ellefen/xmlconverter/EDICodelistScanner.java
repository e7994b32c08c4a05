package com.ellefen.xmlconverter;

import com.qualabex.xmlconverter.adapter.edi.EDIConverterException;
import com.qualabex.xmlconverter.adapter.edi.EDIConverterListener;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.SegmentDetails;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A callback listener made for use with autosef;
 * if an autosef is performed and there are no missing codelist items of any kind, 
 * there is no point in generating a SEF file.
 */
class EDICodelistScanner implements EDIConverterListener
{
  /**
   * 
   * @return mapping of all missing codelist items
   */
  Map<String, Set<String>> getMissingCodelistItems()
  {
    // Sorted by element name, each with a sorted set of distinct values; empty when nothing was
    // recorded.
    return m_missing;
  }
  
  /**
   * Get the transaction set of the last missing codelist item.
   * 
   * @return String
   */
  String getMessage()
  {
    return m_message;
  }
  
  /**
   * Get the dialect of the last missing codelist item.
   * 
   * @return String
   */
  String getDialect()
  {
    return m_dialect;
  }
  
  /**
   * Get the message version and release of the last missing codelist item.
   * 
   * @return String
   */
  String getVersion()
  {
    return m_version;
  }

  /**
   * TreeMap and TreeSet keep the SEF output order fixed and drop duplicate values.
   */
  private Map<String, Set<String>> m_missing = new TreeMap<String, Set<String>>();
  /**
   * Empty until the first recorded error; each later error overwrites these three fields.
   */
  private String m_message = "";
  private String m_dialect = "";
  private String m_version = "";

  /**
   * Remember missing codelist items.
   */
  public void error(ConverterException exception) throws ConverterException
  {
    // Only EDI errors with code 8 are recorded. All others return without throwing.
    if (!(exception instanceof EDIConverterException))
    {
      return;
    }
    EDIConverterException edice = (EDIConverterException) exception;
    if (edice.getError() != 8)
    {
      return;
    }
    // Element names are reduced before use as keys, so forms that reduce to the same name share
    // one entry.
    String e = cleanElement(edice.getElement());
    Set<String> s = m_missing.get(e);
    if (s == null)
    {
      s = new TreeSet<String>();
      m_missing.put(e, s);
    }
    s.add(edice.getData());
    m_message = edice.getTransactionSet();
    m_dialect = edice.getDialect();
    // Version and release are joined with no separator.
    m_version = edice.getMessageVersion() + edice.getMessageRelease();
  }

  /**
   * Keeps the text before the first space, then the part after the last colon: "ns:E1 extra"
   * becomes "E1".
   */
  private String cleanElement(String s)
  {
    int i = s.indexOf(' ');
    if (i > -1)
    {
      s = s.substring(0, i);
    }
    i = s.lastIndexOf(':');
    if (i > -1)
    {
      s = s.substring(i + 1);
    }
    return s;
  }
  
  /* (non-Javadoc)
   * @see com.qualabex.xmlconverter.adapter.edi.EDIConverterListener
   * #endGroup(com.qualabex.xmlconverter.meta.SegmentDetails)
   */
  public void endGroup(SegmentDetails details)
  {
  }

  /* (non-Javadoc)
   * @see com.qualabex.xmlconverter.adapter.edi.EDIConverterListener
   * #endInterchange(com.qualabex.xmlconverter.meta.SegmentDetails)
   */
  public void endInterchange(SegmentDetails details)
  {
  }

  /* (non-Javadoc)
   * @see com.qualabex.xmlconverter.adapter.edi.EDIConverterListener
   * #endMessage(com.qualabex.xmlconverter.meta.SegmentDetails)
   */
  public void endMessage(SegmentDetails details)
  {
  }

  /* (non-Javadoc)
   * @see com.qualabex.xmlconverter.adapter.edi.EDIConverterListener
   * #invalidCharacter(char, java.lang.String)
   */
  public int invalidCharacter(char chr, String coding)
  {
    return 0;
  }

  /* (non-Javadoc)
   * @see com.qualabex.xmlconverter.adapter.edi.EDIConverterListener
   * #processSegment(com.qualabex.xmlconverter.meta.SegmentDetails)
   */
  public void processSegment(SegmentDetails details)
  {
  }

  /* (non-Javadoc)
   * @see com.qualabex.xmlconverter.adapter.edi.EDIConverterListener
   * #startGroup(com.qualabex.xmlconverter.meta.SegmentDetails)
   */
  public void startGroup(SegmentDetails details)
  {
  }

  /* (non-Javadoc)
   * @see com.qualabex.xmlconverter.adapter.edi.EDIConverterListener
   * #startInterchange(com.qualabex.xmlconverter.meta.SegmentDetails)
   */
  public void startInterchange(SegmentDetails details)
  {
  }

  /* (non-Javadoc)
   * @see com.qualabex.xmlconverter.adapter.edi.EDIConverterListener
   * #startMessage(com.qualabex.xmlconverter.meta.SegmentDetails)
   */
  public void startMessage(SegmentDetails details)
  {
  }

  /* (non-Javadoc)
   * @see com.qualabex.xmlconverter.adapter.edi.EDIConverterListener
   * #unknownCodelistValue(java.lang.String, int, int, int, int, java.lang.String, java.lang.String)
   */
  public String unknownCodelistValue(String segment, int pos, int sub, int tri, int rep, String element, String item)
  {
    // No replacement is suggested.
    return null;
  }

  /* (non-Javadoc)
   * @see com.qualabex.xmlconverter.adapter.edi.EDIConverterListener
   * #fatalError(com.qualabex.xmlconverter.exception.ConverterException)
   */
  public void fatalError(ConverterException exception) throws ConverterException
  {
  }

  /* (non-Javadoc)
   * @see com.qualabex.xmlconverter.adapter.edi.EDIConverterListener
   * #warning(com.qualabex.xmlconverter.exception.ConverterException)
   */
  public void warning(ConverterException exception) throws ConverterException
  {
  }
}
