package com.qualabex.xmlconverter.platform;

import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.ICancellable;
import com.qualabex.xmlconverter.interfaces.IConversionController;
import com.qualabex.xmlconverter.interfaces.IConversionControllerNotifier;
import com.qualabex.xmlconverter.interfaces.XHandler;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * SAX2XHandler implements standard SAX2 event handlers and forwards
 * the events to an XHandler.
 */
public class SAX2XHandler implements ContentHandler, LexicalHandler,
	DTDHandler, ICancellable, IConversionControllerNotifier
{
  /** 
   * The XHandler that receives the SAX callbacks.
   */
  private XHandler m_xhandler;

  /**
   * Stopper SAXException; if non-null, further callbacks halt.
   * Set by the cancel() callback or by a failed callback.
   */
  private SAXException m_exception;

  /** 
   * Main ConversionController, notified when a callback fails.
   */
  private IConversionController m_controller;

  /**
   * SAX2XHandler default constructor 
   */
  public SAX2XHandler()
  {
	// Leaves the handler unset. setXHandler must be called before any event, or the first callback
	// fails.
	super();
  }

  /** 
   * This sets the the XHandler object connected to the XML SAX callbacks.
   *  The XHandler is set at the construction time, to avoid asynch issues
   *  between init'ing input and output streams.
   *  @param xhandler The XML node handler.
   */
  public SAX2XHandler(final XHandler xhandler)
  {
	m_xhandler = xhandler;
  }

  /** 
   * This sets the the XHandler object connected to the XML SAX callbacks.
   *  @param xhandler The XML node handler.
   */
  public void setXHandler(final XHandler xhandler)
  {
	m_xhandler = xhandler;
  }

  /** 
   * Sets the main conversion controller that has the logic to handle callbacks.
   * @param controller main conversion controller.
   */
  public void setConversionController(final IConversionController controller)
  {
	// The controller may be left unset. Failures are still wrapped and still stop processing.
	m_controller = controller;
  }

  /**
   * Notifies controller of exception 
   * @param e Exception passed to IConversionController.
   * @return New SAXException with the exception wrapped inside.
   */
  private SAXException notifyControllerAndWrap(final Exception e)
  {
	// The controller is told of the failure before the exception is stored and thrown. It is
	// optional and skipped when null.
	if(m_controller != null)
	{
	  // Notify IConversionController of Exception e.
	  m_controller.conversionException(this, e);
	}

	// Stop further processing.
	m_exception = ConverterException.wrapAsSAXException(e);
	// Returns the stored instance, so the exception thrown now and those rethrown later are the
	// same object.
	return m_exception;
  }

  /** 
   * Receive notification of character data.
   * @param ch Character data to pass on to an XHandler.
   * @param start Starting index of the character data.
   * @param length Number of characters to use.
   * @exception SAXException on failure.
   */
  public void characters(char[] ch, int start, int length)
	throws SAXException
  {
	// need to stop callbacks if an exception happens
	if(m_exception != null)
	{
	  // Once a callback has failed or cancel() was called, every later callback rethrows the same
	  // stored exception, so the parser stops at its next event.
	  throw m_exception;
	}

	try
	{
	  // SAX parsers may reuse ch after this returns. Only ch[start, start+length) is valid, so a
	  // handler that keeps the text must copy it.
	  m_xhandler.characters(ch, start, length);
	}
	catch(Exception e)
	{
	  // Any exception from the handler, unchecked ones included, is wrapped and stops all further
	  // forwarding.
	  throw notifyControllerAndWrap(e);
	}
  }

  /**
   * Receive notification of the end of the document.
   * @throws SAXException on failure.
   */
  public void endDocument()
	throws SAXException
  {
	// need to stop callbacks if an exception happens
	if(m_exception != null)
	{
	  throw m_exception;
	}

	try
	{
	  // After a stop, endDocument also rethrows, so the handler never sees the document end once
	  // processing has failed.
	  m_xhandler.endDocument();
	}
	catch(Exception e)
	{
	  throw notifyControllerAndWrap(e);
	}
  }

  /**
   * Receive notification of the end of an element.
   * @param uri NamespaceURI of the element.
   * @param localName The local name (without prefix),
   *  or the empty string if Namespace processing is not being performed.
   * @param qName The qualified name (with prefix), or empty string if qualified names are not available.
   * @throws SAXException on failure.
   */
  public void endElement(String uri, String localName, String qName)
	throws SAXException
  {
	// need to stop callbacks if an exception happens
	if(m_exception != null)
	{
	  throw m_exception;
	}

	try
	{
	  m_xhandler.endElement(uri, localName, qName);
	}
	catch(Exception e)
	{
	  throw notifyControllerAndWrap(e);
	}
  }

  /**
   * End the scope of a prefix-URI Namespace mapping.
   * @param prefix The prefix that was being mapping.
   * @throws SAXException on failure.
   */
  public void endPrefixMapping(String prefix)
	throws SAXException
  {
	// need to stop callbacks if an exception happens
	if(m_exception != null)
	{
	  throw m_exception;
	}

	try
	{
	  m_xhandler.endPrefixMapping(prefix);
	}
	catch(Exception  e)
	{
	  throw notifyControllerAndWrap(e);
	}
  }

  /**
   * Receive notification of ignorable whitespace in element content.
   * @param ch The whitespace characters.
   * @param start Start index in the array.
   * @param length Number of characters to use.
   * @throws SAXException on failure.
   */
  public void ignorableWhitespace(char[] ch, int start, int length)
	throws SAXException
  {
	// need to stop callbacks if an exception happens
	if(m_exception != null)
	{
	  throw m_exception;
	}

	try
	{
	  // Forwarded to ignorableWhitespace rather than characters, so the handler decides whether to
	  // keep it.
	  m_xhandler.ignorableWhitespace(ch, start, length);
	}
	catch(Exception  e)
	{
	  throw notifyControllerAndWrap(e);
	}
  }

  /**
   * Receive notification of a processing instruction.
   * @param target The processing instruction target.
   * @param data The processing instruction data, or null if none was supplied. The data does not include any whitespace separating it from the target.
   * @throws SAXException on failure.
   */
  public void processingInstruction(String target, String data)
	throws SAXException
  {
	// need to stop callbacks if an exception happens
	if(m_exception != null)
	{
	  throw m_exception;
	}

	try
	{
	  m_xhandler.processingInstruction(target, data);
	}
	catch(Exception  e)
	{
	  throw notifyControllerAndWrap(e);
	}
  }

  /**
   * Receive an object for locating the origin of SAX document events.
   * @param locator An object that can return the location of any SAX document event.
   */
  public void setDocumentLocator(final Locator locator)
  {
	// need to stop callbacks if an exception happens
	if(m_exception == null)
	{
	  // This method cannot throw SAXException, so once stopped the locator is dropped silently
	  // instead.
	  m_xhandler.setDocumentLocator(locator);
	}
  }

  /**
   * Receive notification of a skipped entity.
   * @param name The name of the entity that was skipped. If it is a parameter entity, the name will begin with '%', else the entity is a standard XML entity, such as "&something;"
   * @throws SAXException on failure.
   */
  public void skippedEntity(final String name)
	throws SAXException
  {
	// need to stop callbacks if an exception happens
	if(m_exception != null)
	{
	  throw m_exception;
	}

	try
	{
	  m_xhandler.skippedEntity(name);
	}
	catch(Exception  e)
	{
	  throw notifyControllerAndWrap(e);
	}
  }

  /**
   * Receive notification of the beginning of the document.
   * @throws SAXException on failure.
   */
  public void startDocument()
	throws SAXException
  {
	// need to stop callbacks if an exception happens
	if(m_exception != null)
	{
	  throw m_exception;
	}

	try
	{
	  m_xhandler.startDocument();
	}
	catch(Exception  e)
	{
	  throw notifyControllerAndWrap(e);
	}
  }

  /**
   * Receive notification of the beginning of an element.
   * @param uri The Namespace URI of the element.
   * @param localName The local name (without prefix), or the empty string if Namespace processing is not being performed.
   * @param qName The qualified name (with prefix), or empty string if qualified names are not available.
   * @param atts The attributes attached to the element, if any.
   * @throws SAXException on failure.
   */
  public void startElement(String uri, String localName, String qName,
	Attributes atts)
	throws SAXException
  {
	// need to stop callbacks if an exception happens
	if(m_exception != null)
	{
	  throw m_exception;
	}

	try
	{
	  // SAX parsers may reuse the Attributes object after startElement returns, so a handler that
	  // keeps attributes must copy them.
	  m_xhandler.startElement(uri, localName, qName, atts);
	}
	catch(Exception  e)
	{
	  throw notifyControllerAndWrap(e);
	}
  }

  /**
   * Begin the scope of a prefix-URI Namespace mapping.
   * @param prefix The Namespace prefix being declared.
   * @param uri The Namespace URI the prefix is mapped to.
   * @throws SAXException on failure.
   */
  public void startPrefixMapping(String prefix, String uri)
	throws SAXException
  {
	// need to stop callbacks if an exception happens
	if(m_exception != null)
	{
	  throw m_exception;
	}

	try
	{
	  m_xhandler.startPrefixMapping(prefix, uri);
	}
	catch(Exception  e)
	{
	  throw notifyControllerAndWrap(e);
	}
  }

  /**
   * Report the start of the DTD declarations, if any.
   * @param name The document type name.
   * @param publicId The declared public identifier for the external DTD subset, or null if none was declared.
   * @param systemId The declared system identifier for the external DTD subset, or null if none was declared.
   * @throws SAXException on failure.
   */
  public void startDTD(String name, String publicId, String systemId)
	throws SAXException
  {
	// need to stop callbacks if an exception happens
	if(m_exception != null)
	{
	  throw m_exception;
	}

	try
	{
	  m_xhandler.startDTD(name, publicId, systemId);
	}
	catch(Exception  e)
	{
	  throw notifyControllerAndWrap(e);
	}
  }

  /**
   * Report the end of the DTD declarations.
   */
  public void endDTD()
  {
	// need to stop callbacks if an exception happens
	if(m_exception == null)
	{
	  // Declared without SAXException. When stopped, the call is dropped silently. An unchecked
	  // exception from the handler passes through unwrapped and without notifying the controller.
	  m_xhandler.endDTD();
	}
  }

  /**
   * Report the start of a CDATA section.
   * @throws SAXException on failure.
   */
  public void startCDATA()
	throws SAXException
  {
	// need to stop callbacks if an exception happens
	if(m_exception != null)
	{
	  throw m_exception;
	}

	try
	{
	  m_xhandler.startCDATA();
	}
	catch(Exception  e)
	{
	  throw notifyControllerAndWrap(e);
	}
  }

  /**
   * Report the end of a CDATA section.
   */
  public void endCDATA()
  {
	// need to stop callbacks if an exception happens
	if(m_exception == null)
	{
	  // As with endDTD, the call is dropped when stopped, and handler exceptions are neither
	  // wrapped nor reported.
	  m_xhandler.endCDATA();
	}
  }

  /**
   * Report the beginning of some internal and external XML entities.
   * @param name The name of the entity. If it is a parameter entity, the name will begin with '%', and if it is the external DTD subset, it will be "[dtd]"
   * @throws SAXException on failure.
   */
  public void startEntity(String name)
	throws SAXException
  {
	// need to stop callbacks if an exception happens
	if(m_exception != null)
	{
	  throw m_exception;
	}

	try
	{
	  m_xhandler.startEntity(name);
	}
	catch(Exception  e)
	{
	  throw notifyControllerAndWrap(e);
	}
  }

  /**
   * Report the end of an entity.
   * @param name The name of the entity that is ending.
   * @throws SAXException on failure.
   */
  public void endEntity(String name)
	throws SAXException
  {
	// need to stop callbacks if an exception happens
	if(m_exception != null)
	{
	  throw m_exception;
	}

	try
	{
	  m_xhandler.endEntity(name);
	}
	catch(Exception e)
	{
	  throw notifyControllerAndWrap(e);
	}
  }

  /**
   * Report an XML comment anywhere in the document.
   * @param ch An array holding the characters in the comment.
   * @param start The starting position in the array.
   * @param length The number of characters to use from the array.
   * @throws SAXException on failure.
   */
  public void comment(char[] ch, int start, int length)
	throws SAXException
  {
	// need to stop callbacks if an exception happens
	if(m_exception != null)
	{
	  throw m_exception;
	}

	try
	{
	  m_xhandler.comment(ch, start, length);
	}
	catch(Exception e)
	{
	  throw notifyControllerAndWrap(e);
	}
  }

  /**
   * Receive notification of a notation declaration event.
   * @param name The notation name.
   * @param publicId The public identifier, or null if none is given.
   * @param systemId The system identifier, or null if none is given.
   * @throws SAXException on failure.
   */
  public void notationDecl(String name, String publicId, String systemId)
	throws SAXException
  {
	// Ignored.
  }

  /**
   * Receive notification of an unparsed entity declaration event.
   * @param name The entity name.
   * @param publicId The public identifier, or null if none is given.
   * @param systemId The system identifier .
   * @param notationName The name of the associated notation.
   * @throws SAXException on failure.
   */
  public void unparsedEntityDecl(String name, String publicId, String systemId,
	String notationName)
	throws SAXException
  {
	// Ignored.
  }

  /**
   * Cancel processing with an exception.
   * @param exception The exception which aborts the process.
   */
  public void cancel(Throwable exception)
  {
	// The first stop reason wins, and a later cancel leaves it in place. Cancelling does not
	// notify the controller, and it takes effect only at the next callback.
	if(m_exception == null)
	{
	  m_exception = ConverterException.wrapAsSAXException(exception);
	}
  }
}
