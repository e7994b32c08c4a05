package com.qualabex.xquery.extractor.resultset;

import java.io.IOException;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * New XMLReader implementation which allows an XMLStreamReader to be used as an event generator for
 * parsing.
 *
 *
 */
public class XMLReaderForStAX extends InputSource implements XMLReader {

  private XMLStreamReader sr = null;

  private ContentHandler ch = null;
  private ErrorHandler eh = null;
  private LexicalHandler lh = null;
  private EntityResolver er = null;
  private DTDHandler dtdh = null;

  /**
   * These are the only properties recognized, both naming the lexical handler; they are compared
   * case-insensitively in getProperty and setProperty.
   */
  public final static String lhProperty = "http://xml.org/sax/properties/lexical-handler";
  public final static String lhProperty2 = "http://xml.org/sax/properties/LexicalHandler";

  /**
   * Constructor
   */
  public XMLReaderForStAX(XMLStreamReader xsr) {
    this.sr = xsr;
  } // constructor

  /**
   * Look up the value of a feature.
   *
   *
   */
  @Override
  public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {

    // No feature is supported, so any feature query fails.
    throw new SAXNotSupportedException("getFeature not implemented");
  }

  /**
   * Set the value of a feature.
   *
   *
   */
  @Override
  public void setFeature(String name, boolean value)
      throws SAXNotRecognizedException, SAXNotSupportedException {

    throw new SAXNotSupportedException("setFeature not implemented");
  }

  /**
   * Look up the value of a property.
   *
   *
   */
  @Override
  public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {

    if (name.equalsIgnoreCase(lhProperty) || name.equalsIgnoreCase(lhProperty2)) {
      return lh;
    } else {
      // An unknown property yields null instead of SAXNotRecognizedException.
      return null;
    }
  }

  /**
   * Set the value of a property.
   *
   *
   */
  @Override
  public void setProperty(String name, Object value)
      throws SAXNotRecognizedException, SAXNotSupportedException {

    if (name.equalsIgnoreCase(lhProperty) || name.equalsIgnoreCase(lhProperty2)) {
      lh = (LexicalHandler) value;
    } else {
      // Other properties are not stored; they are only printed.
      System.out.println("ignoring setProperty(" + name + "," + value + ")");
    }
  }

  /**
   * Allow an application to register an entity resolver.
   *
   *
   */
  @Override
  public void setEntityResolver(EntityResolver resolver) {
    // The resolver is only stored; parse never consults it, nor the DTD handler or the error
    // handler.
    this.er = resolver;
  }

  /**
   * Return the current entity resolver.
   *
   *
   */
  @Override
  public EntityResolver getEntityResolver() {
    return er;
  }

  /**
   * Allow an application to register a DTD event handler.
   *
   *
   */
  @Override
  public void setDTDHandler(DTDHandler handler) {
    this.dtdh = handler;
  }

  /**
   * Return the current DTD handler.
   *
   *
   */
  @Override
  public DTDHandler getDTDHandler() {
    return dtdh;
  }

  /**
   * Allow an application to register a content event handler.
   *
   *
   */
  @Override
  public void setContentHandler(ContentHandler handler) {
    this.ch = handler;
  }

  /**
   * Return the current content handler.
   *
   *
   */
  @Override
  public ContentHandler getContentHandler() {
    return this.ch;
  }

  /**
   * Allow an application to register an error event handler.
   *
   *
   */
  @Override
  public void setErrorHandler(ErrorHandler handler) {
    this.eh = handler;
  }

  /**
   * Return the current error handler.
   *
   *
   */
  @Override
  public ErrorHandler getErrorHandler() {
    return this.eh;
  }

  /**
   * Parse an XML document.
   *
   *
   */
  public void parse(XMLStreamReader xsr) throws java.io.IOException, SAXException {

    // A null argument falls back to the reader given to the constructor.
    if (xsr == null) {
      xsr = sr;
    }
    // Only EventGenerator readers are accepted.
    if (!(xsr instanceof EventGenerator)) {
      throw new SAXException("Need EventGenerator");
    }

    // A content handler must be set before parsing, because every forwarded event uses ch.
    try {
      while (xsr.hasNext() == true) {
        // Events are read with next(), so the event current at entry is not forwarded.
        int currEvent = xsr.next();

        switch (currEvent) {

          case XMLStreamConstants.START_ELEMENT: {
            String elPrefix = xsr.getPrefix();
            String elUri = xsr.getNamespaceURI();
            String elLocalName = xsr.getLocalName();

            // Gather up the attributes and name spaces.
            AttributesImpl atts = new AttributesImpl();
            // Prefix mappings are reported before startElement, in the order SAX requires.
            for (int nsCnt = 0; nsCnt < xsr.getNamespaceCount(); nsCnt++) {
              String nsPrefix = xsr.getNamespacePrefix(nsCnt);
              String nsUri = xsr.getNamespaceURI(nsCnt);
              ch.startPrefixMapping(nsPrefix == null ? "" : nsPrefix, nsUri);
            } // for
            for (int attCnt = 0; attCnt < xsr.getAttributeCount(); attCnt++) {
              String attPrefix = xsr.getAttributePrefix(attCnt);
              String attUri = xsr.getAttributeNamespace(attCnt);
              String attLocalName = xsr.getAttributeLocalName(attCnt);
              String attValue = xsr.getAttributeValue(attCnt);
              // An unprefixed attribute gets an empty URI and its local name as qName; prefix x
              // with local name id gives qName x:id.
              if (attPrefix == null) {
                atts.addAttribute("", attLocalName, attLocalName, "CDATA", attValue);
              } else {
                atts.addAttribute(attUri, attLocalName, attPrefix + ":" + attLocalName, "CDATA",
                    attValue);
              } // if else
            } // for attCnt

            if (elPrefix == null) {
              ch.startElement(elUri == null ? "" : elUri, elLocalName, elLocalName, atts);
            } else {
              ch.startElement(elUri, elLocalName, elPrefix + ":" + elLocalName, atts);
            } // if else

          }
            break;

          case XMLStreamConstants.END_ELEMENT: {
            String endPrefix = xsr.getPrefix();
            String endUri = xsr.getNamespaceURI();
            String endLocalName = xsr.getLocalName();

            if (endPrefix == null) {
              ch.endElement(endUri == null ? "" : endUri, endLocalName, endLocalName);
            } else {
              ch.endElement(endUri, endLocalName, endPrefix + ":" + endLocalName);
            } // if else

            // endPrefixMapping follows endElement, mirroring the start order.
            for (int nsCnt = 0; nsCnt < xsr.getNamespaceCount(); nsCnt++) {
              String nsPrefix = xsr.getNamespacePrefix(nsCnt);
              xsr.getNamespaceURI(nsCnt);
              ch.endPrefixMapping(nsPrefix == null ? "" : nsPrefix);
            } // for

          }
            break;

          case XMLStreamConstants.PROCESSING_INSTRUCTION: {
            ch.processingInstruction(xsr.getPITarget(), xsr.getPIData());
          }
            break;

          case XMLStreamConstants.CHARACTERS: {
            char chars[] = xsr.getTextCharacters();
            // The character array belongs to the stream reader and may change on the next call, so
            // the handler must copy what it keeps.
            ch.characters(chars, xsr.getTextStart(), xsr.getTextLength());
          }
            break;

          case XMLStreamConstants.COMMENT: {
            // Comments are dropped when no lexical handler is set.
            if (this.lh != null) {
              char chars[] = xsr.getTextCharacters();
              lh.comment(chars, xsr.getTextStart(), xsr.getTextLength());
            } // if lh
          }
            break;

          // Whitespace is reported through characters, not ignorableWhitespace.
          case XMLStreamConstants.SPACE: {
            char chars[] = xsr.getTextCharacters();
            ch.characters(chars, xsr.getTextStart(), xsr.getTextLength());
          }
            break;

          case XMLStreamConstants.NAMESPACE:
          case XMLStreamConstants.ATTRIBUTE:
            // These are all handled as part of START_ELEMENT.
            break;

          case XMLStreamConstants.START_DOCUMENT: {
            ch.startDocument();
          }
            break;

          case XMLStreamConstants.END_DOCUMENT: {
            ch.endDocument();
          }
            break;

          // This is unchecked, so it passes the XMLStreamException catch and reaches the caller
          // unwrapped.
          case XMLStreamConstants.ENTITY_REFERENCE:
            // This event type is used to report entity references in non-expanding mode. Since we
            // use expanding mode by default, we should never see events of this type, and cannot
            // pass them on exactly as they were read in.
            throw new RuntimeException("XMLStreamConstants.ENTITY_DECLARATION");

          case XMLStreamConstants.DTD: {
            // DTDs are not supported.
            throw new RuntimeException("XMLStreamConstants.DTD");
          }

          case XMLStreamConstants.CDATA: {
            char chars[] = xsr.getTextCharacters();

            // The CDATA markers are sent only with a lexical handler; the content always goes to
            // the content handler.
            if (this.lh != null) {
              lh.startCDATA();
            } // if lh
            ch.characters(chars, xsr.getTextStart(), xsr.getTextLength());
            if (this.lh != null) {
              lh.endCDATA();
            } // if lh

          }

            break;

          case XMLStreamConstants.NOTATION_DECLARATION: {
            // This is also unchecked, like the other rejected declaration events.
            throw new RuntimeException("XMLStreamConstants.NOTATION_DECLARATION");
          }

          case XMLStreamConstants.ENTITY_DECLARATION: {
            throw new RuntimeException("XMLStreamConstants.ENTITY_DECLARATION");
          }
        } // switch
      } // while
    } catch (XMLStreamException xmx) {
      // Stream errors surface as SAXException with the original kept as cause.
      throw new SAXException("XMLStreamException", xmx);
    }

    return;
  }

  /**
   * Parse an XML document from a given source.
   *
   *
   */
  public void parse(String systemId) throws java.io.IOException, SAXException {
    // All parsing must be done through parse(InputSource is).
    throw new SAXException("parse(String systemId) not supported");
  }

  /**
   * Parse an XML document.
   *
   *
   */
  public void parse(InputSource input) throws java.io.IOException, SAXException {

    // This object is its own InputSource, and only that exact instance is accepted.
    if (input != ((InputSource) this)) {
      throw new SAXException("Wrong InputSourceprovided");
    }
    // The stored reader is always parsed, whatever the input holds.
    this.parse(this.sr);
  }

}
