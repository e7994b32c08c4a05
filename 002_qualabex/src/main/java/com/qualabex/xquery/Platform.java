package com.qualabex.xquery;

import com.qualabex.xquery.util.XQueryException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.URIResolver;

import org.xml.sax.XMLReader;

/**
 * Interface used to perform platform dependent tasks. In particular, the platform is responsible for creating and managing
 * the XMLReader and XMLInputFactory.
 */
public interface Platform {
  /**
   * Returns a URIResolver object.
   * @return a URIResolver object.
   * @throws XQueryException on error
   */
  public URIResolver getURIResolver() throws XQueryException;

  /**
   * Returns an XMLReader object.
   * @return an XMLReader object.
   * @throws XQueryException on error
   */
  public XMLReader getXMLReader() throws XQueryException;

  /**
   * Give back an XMLReader object to the platform.
   * @param parser the XMLReader to give back.
   * @throws XQueryException of error
   */
  public void giveXMLReader( XMLReader parser) throws XQueryException;

  /**
   * Returns an XMLInputFactory object.
   * @param configuration identifier of the hint to be used for the configuration.
   * @return an XMLInputFactory object built according the configuration arguments.
   * @throws XQueryException on error
   */
  public XMLInputFactory getXMLInputFactory( String configuration) throws XQueryException;

  /**
   * Skips the current element on the parser.
   * @param xsr the XMLStreamReader to use.
   * @throws XQueryException on error
   */
  public void skipElement(XMLStreamReader xsr) throws XQueryException;

  /**
   * Converts an incoming byte stream according to a XML encoding attribute.
   * This is method is not related to the Reader/Writer interface, but creates a new String
   * and is intended to decode small fractions of XML such as namespaces, and pi.
   */
  String convertToString(byte[] charBuffer, String encoding) throws XQueryException;
}
