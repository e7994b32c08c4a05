/*
 * Adapts an XQueryStreamReader to the SAX XMLReader interface: parse pulls events from the stream
 * reader one at a time and replays them as ContentHandler calls, with comments going to an
 * optional LexicalHandler. The constructor and the setters store the stream reader and the
 * handlers in fields, and parse reads those fields, so the content handler must be set before
 * parse is called. Because the class is also an InputSource, parse(InputSource) accepts only this
 * object and then reads the stream reader given to the constructor. Feature and property requests
 * are limited to a small fixed set of names, matched without regard to case.
 */
package com.qualabex.xquery.extractor.resultset;

import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

import java.io.IOException;
import java.util.Stack;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

public class XMLReaderForXQueryStreamReader
  extends InputSource
  implements XMLReader
{

  /**
   * Stream reader given at construction; parse falls back to it when it is passed null.
   */
  private XQueryStreamReader sr = null;
  private ContentHandler     ch = null;
  private ErrorHandler       eh = null;
  private LexicalHandler     lh = null;
  private EntityResolver     er = null;
  private DTDHandler         dtdh = null;
  private DeclHandler        dh = null;

  /**
   * Alternative names under which the lexical and declaration handlers can be read and set through
   * getProperty and setProperty.
   */
  public static final String lhProperty1 = "http://xml.org/sax/handlers/LexicalHandler";
  public static final String lhProperty2 = "http://xml.org/sax/properties/lexical-handler";
  public static final String lhProperty3 = "http://xml.org/sax/properties/LexicalHandler";
  public static final String dhProperty1 = "http://xml.org/sax/handlers/DeclHandler";
  public static final String dhProperty2 = "http://xml.org/sax/properties/declaration-handler";
  public static final String nsFeature   = "http://xml.org/sax/features/namespaces";
  public static final String nspFeature  = "http://xml.org/sax/features/namespace-prefixes";

  public XMLReaderForXQueryStreamReader(XQueryStreamReader xsr)
  {
    sr = xsr;
  }

  /**
   * Reports namespace processing as on and prefix reporting as off; any other feature name is
   * refused with SAXNotSupportedException.
   */
  public boolean getFeature(String name)
    throws SAXNotRecognizedException, SAXNotSupportedException
  {
    if (name.equalsIgnoreCase(nsFeature))
      return true;
    else if (name.equalsIgnoreCase(nspFeature))
      return false;
      else
        throw new SAXNotSupportedException("getFeature(" + name + ") not implemented");
  }

  /**
   * Accepts only the values that getFeature reports, namespaces true and namespace-prefixes false;
   * any other value or name throws.
   */
  public void setFeature(String name,boolean value)
    throws SAXNotRecognizedException, SAXNotSupportedException
  {
    if (name.equalsIgnoreCase(nsFeature))
    {
      if (!value)
        throw new SAXNotSupportedException("setFeature(" + nsFeature  + "," + false + ") is not supported");
    }
    else if (name.equalsIgnoreCase(nspFeature))
    {
      if (value)
        throw new SAXNotSupportedException("setFeature(" + nspFeature + "," + false + ") is not supported");
    }
    else
      throw new SAXNotSupportedException("setFeature(" + name + "," + value + ") is not supported");  }

  /**
   * Returns the stored handler for any of the three lexical-handler names or the two
   * declaration-handler names; other names throw.
   */
  public Object getProperty(String name)
    throws SAXNotRecognizedException, SAXNotSupportedException
  {
    if (name.equalsIgnoreCase(lhProperty1) ||
        name.equalsIgnoreCase(lhProperty2) ||
        name.equalsIgnoreCase(lhProperty3))
      return lh;
    else
      if (name.equalsIgnoreCase(dhProperty1) ||
          name.equalsIgnoreCase(dhProperty2))
      return dh;
    else
      throw new SAXNotSupportedException("getProperty(" + name + ") is not supported");
  }

  public void setProperty(String name,Object value)
    throws SAXNotRecognizedException,SAXNotSupportedException
  {
    if (name.equalsIgnoreCase(lhProperty1) ||
        name.equalsIgnoreCase(lhProperty2) ||
        name.equalsIgnoreCase(lhProperty3))
      lh = (LexicalHandler)value;
    else
      if (name.equalsIgnoreCase(dhProperty1) ||
          name.equalsIgnoreCase(dhProperty2))
      dh = (DeclHandler)value;
    else
      throw new SAXNotSupportedException("setProperty(" + name +
                                         "," + value + ") is not supported");
  }

  /**
   * Resolver, DTD handler and error handler are only stored and returned; parse does not use them.
   */
  public void setEntityResolver(EntityResolver resolver)
  {
    er = resolver;
  }

  public EntityResolver getEntityResolver()
  {
    return er;
  }

  public void setDTDHandler(DTDHandler handler)
  {
    dtdh = handler;
  }

  public DTDHandler getDTDHandler()
  {
    return dtdh;
  }

  public void setContentHandler(ContentHandler handler)
  {
    ch = handler;
  }

  public ContentHandler getContentHandler()
  {
    return ch;
  }

  public void setErrorHandler(ErrorHandler handler)
  {
    eh = handler;
  }

  public ErrorHandler getErrorHandler()
  {
    return eh;
  }

  /**
   * Pulls events until next returns 0 and turns each into the matching SAX call; event codes not
   * listed in the switch are ignored.
   */
  public void parse(XQueryStreamReader xsr)
    throws IOException,SAXException
  {
    if(xsr == null)
      xsr = sr;
    String[]   nameSpacePrefixs;
    String     ePrefix,eURI,eLocalName,aPrefix,aURI,aLNam,aVal;
    int        currEvent,attCnt,nsCnt;
    // Holds four entries per open element, pushed as prefix array, URI, local name and prefix, and
    // popped in reverse order at its end event, so the end call gets the same names without asking
    // the reader again.
    Stack      startElementNameStack = new Stack();
    try
    {
      while ((currEvent = xsr.next()) != 0)
      {
        switch(currEvent)
        {
        case 7: // start document
          ch.startDocument();
          break;
        case 8: // end document
          ch.endDocument();
          break;
        case 1: // start element
          ePrefix  = xsr.getPrefix();
          eURI     = xsr.getNamespaceURI();
          eLocalName = xsr.getLocalName();
          AttributesImpl atts = new AttributesImpl();
          // Declared prefixes are kept so their mappings can be ended after endElement; a null
          // prefix or URI is passed to SAX as the empty string.
          nameSpacePrefixs = new String[xsr.getNamespaceCount()];
          for (nsCnt=0;nsCnt<xsr.getNamespaceCount();nsCnt++)
          {
            String nsPrefix,nsUri;
            nsPrefix = xsr.getNamespacePrefix(nsCnt);
            nsUri    = xsr.getNamespaceURI(nsCnt);
            nameSpacePrefixs[nsCnt] = nsPrefix;
            ch.startPrefixMapping(nsPrefix == null ? "" : nsPrefix,
                                  nsUri == null ? "" : nsUri);
          }
          for (attCnt=0;attCnt<xsr.getAttributeCount();attCnt++)
          {
            aPrefix  = xsr.getAttributePrefix(attCnt);
            aURI     = xsr.getAttributeNamespace(attCnt);
            aLNam    = xsr.getAttributeLocalName(attCnt);
            aVal     = xsr.getAttributeValue(attCnt);
            // An attribute without a prefix gets no namespace and its local name as qualified
            // name; prefix x with local name id gives the qualified name x:id. Every attribute is
            // typed CDATA.
            if (aPrefix == null)
            {
              atts.addAttribute("",
                                aLNam,
                                aLNam,
                                "CDATA",
                                aVal);
            }
            else
            {
              atts.addAttribute(aURI == null ? "" : aURI,
                                aLNam,
                                aPrefix + ":" + aLNam,
                                "CDATA",
                                aVal);
            }
          }
          startElementNameStack.push(nameSpacePrefixs);
          startElementNameStack.push(eURI);
          startElementNameStack.push(eLocalName);
          startElementNameStack.push(ePrefix);
          // A null or empty prefix yields the bare local name as qualified name; prefix x with
          // local name item gives x:item.
          if (ePrefix != null && ePrefix.length() > 0)
          {
            ch.startElement(eURI == null ? "" : eURI ,
                            eLocalName,
                            ePrefix + ":" + eLocalName,atts);
          }
          else
            ch.startElement(eURI == null ? "" : eURI,
                            eLocalName,eLocalName,atts);
          break;
        case 2: // end element
          String eelPrefix    = (String)startElementNameStack.pop();
          String eelLocalName = (String)startElementNameStack.pop();
          String eelUri       = (String)startElementNameStack.pop();
          String[] nameSpacePrefixs2 = (String[])startElementNameStack.pop();
          if (eelPrefix != null && eelPrefix.length() > 0)
          {
            ch.endElement(eelUri == null ? "" : eelUri,
                          eelLocalName,
                          eelPrefix + ":" + eelLocalName);
          }
          else
            ch.endElement(eelUri == null ? "" : eelUri,
                          eelLocalName,
                          eelLocalName);
          // Mappings are ended after endElement, in the order they were declared.
          for (nsCnt = 0;nsCnt<nameSpacePrefixs2.length;nsCnt++)
          {
            String nsPrefix;
            nsPrefix = nameSpacePrefixs2[nsCnt];
            ch.endPrefixMapping(nsPrefix == null ? "" : nsPrefix);
          }
          break;
        case 3: // processing instruction
          ch.processingInstruction(xsr.getPITarget(),xsr.getPIData());
          break;
        case 4: // text events
        case 11:
        case 12:
          // The whole text of the event is delivered in a single characters call.
          char[] chars = xsr.getText().toCharArray();
          ch.characters(chars,0,chars.length);
          break;
        case 5: // comment
          // Comments are dropped when no lexical handler is set.
          if (lh != null)
          {
            chars=xsr.getText().toCharArray();
            lh.comment(chars,0,chars.length);
          }
          break;
        default:
          break;
        }
      }
    }
    catch (XQueryException xqe)
    {
      // Reader failures surface as SAXException with the original exception as cause.
      throw new SAXException("XMLStreamException",xqe);
    }
  }

  public void parse(String systemId)
    throws IOException,SAXException
  {
    throw new SAXException("parse(String systemId) not supported");
  }

  public void parse(InputSource input)
    throws IOException,SAXException
  {
    // Only this object, which is itself an InputSource, is accepted as input.
    if (input != this)
      throw new SAXException("Wrong InputSourceprovided");
    parse(sr);
  }
}
