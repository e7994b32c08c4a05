/*
 * Wraps a SAX content handler and a lexical handler, writing one line per event to the print
 * stream and then passing the same arguments unchanged to the matching delegate. Each event method
 * logs first and delegates second, so the log line is already written if the delegate throws.
 * Events that belong to ContentHandler go to ch and events that belong to LexicalHandler go to lh.
 * setDocumentLocator is the one event that is forwarded without being logged.
 */
package com.qualabex.xquery.mediator.projection;

import java.io.PrintStream;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * A combined SAX {@link org.xml.sax.ContentHandler} and
 * {@link org.xml.sax.ext.LexicalHandler} that logs incoming events to the supplied
 * print stream. Methods on this handler simply log and delegate to the
 * corresponding ContentHandler or LexicalHandler parameter methods.
 */
class LoggingSAXHandlers implements
	ContentHandler, LexicalHandler {

  /**
   * Destination of every log line; log() writes to it and never to the delegates.
   */
  protected PrintStream out;
  protected ContentHandler ch;
  protected LexicalHandler lh;

  /**
   * The null checks run only when assertions are enabled; otherwise a null handler surfaces as a
   * NullPointerException on the first event that uses it.
   */
  public LoggingSAXHandlers(PrintStream out, ContentHandler ch, LexicalHandler lh) {
  	assert out != null;
  	assert ch != null;
  	assert lh != null;
	this.out = out;
	this.ch = ch;
	this.lh = lh;
  }

  /**
   * println ends each message with a line separator, so every logged event occupies exactly one
   * line, for example "End document".
   */
  protected void log(String msg) {
  	out.println(msg);
  }
  
  // ContentHandler methods:
  
  /**
   * Start document.
   */
  public void startDocument() throws SAXException {
  	log("Start document");
  	ch.startDocument();
  }
  
  /**
   * End document.
   */
  public void endDocument() throws SAXException {
  	log("End document");
  	ch.endDocument();
  }
  
  /**
   * Start element.
   */
  public void startElement(String namespaceURI, String localName, 
  	  String qName, Attributes atts) throws SAXException {
    // Attributes are rendered as consecutive "(uri,localName,qName,type,value)" groups inside
    // brackets with no separator between groups; an element without attributes yields "[]".
    StringBuffer b = new StringBuffer();
    b.append('[');
    for (int ix=0; ix < atts.getLength(); ix++) {
      b.append('(');
      b.append(atts.getURI(ix));
      b.append(',');
      b.append(atts.getLocalName(ix));
      b.append(',');
      b.append(atts.getQName(ix));
      b.append(',');
      b.append(atts.getType(ix));
      b.append(',');
      b.append(atts.getValue(ix));
      b.append(')');
    }
    b.append(']');
  	// The attribute list is logged before delegation, so atts is read before the delegate can act
  	// on it.
  	log("Start element ("+namespaceURI+','+localName+','+qName+','+b.toString()+')');
  	ch.startElement(namespaceURI, localName, qName, atts);
  }
  
  /**
   * End element.
   */
  public void endElement(String namespaceURI, String localName, 
  	  String qName) throws SAXException {
  	log("End element ("+namespaceURI+','+localName+','+qName+')');
  	ch.endElement(namespaceURI, localName, qName);
  }
  
  /**
   * Characters.
   */
  public void characters(char ch[], int start, int length) 
  	  throws SAXException {
  	// The parameter ch shadows the ch field, so the field is reached through this.ch; only chars
  	// start to start+length-1 are logged.
  	log("Characters \""+new String(ch, start, length)+'"');
  	this.ch.characters(ch, start, length);
  }
  
  /**
   * Ignorable whitespace.
   */
  public void ignorableWhitespace(char ch[], int start, int length) 
  	  throws SAXException {
  	// Same shadowing as characters(): the array parameter hides the field, so delegation goes
  	// through this.ch.
  	log("Ignorable whitespace \""+new String(ch, start, length)+'"');
  	this.ch.ignorableWhitespace(ch, start, length);
  }
  
  /**
   * Processing instruction.
   */
  public void processingInstruction(String target, String data) 
  	  throws SAXException {
  	log("Processing instruction ("+target+','+data+')');
  	ch.processingInstruction(target, data);
  }
  
  /**
   * Skipped entity.
   */
  public void skippedEntity(String name) throws SAXException {
  	log("Skipped entity ("+name+')');
  	ch.skippedEntity(name);
  }
  
  /**
   * Start prefix mapping.
   */
  public void startPrefixMapping(String prefix, String uri) 
  	  throws SAXException {
  	log("Start prefix mapping ("+prefix+','+uri+')');
  	ch.startPrefixMapping(prefix, uri);
  }
  
  /**
   * End prefix mapping.
   */
  public void endPrefixMapping(String prefix) throws SAXException {
  	log("End prefix mapping ("+prefix+')');
  	ch.endPrefixMapping(prefix);
  }
  
  /**
   * Set the document locator.
   */
  public void setDocumentLocator(Locator locator) {
    // The locator is handed on without a log line.
    ch.setDocumentLocator(locator);
  }
  
  
  // LexicalHandler methods (to delegate):
  
  /**
   * Comment.
   */
  public void comment(char ch[], int start, int length)
      throws SAXException {
  	// The array parameter ch is unrelated to the content handler field; comments are delegated to
  	// lh.
  	log("Comment \""+new String(ch, start, length)+'"');
  	lh.comment(ch, start, length);
  }

  /**
   * Entering CDATA section.
   */
  public void startCDATA() 
  	  throws SAXException {
  	log("Start CDATA");
  	lh.startCDATA();
  }

  /**
   * End CDATA section.
   */
  public void endCDATA()
      throws SAXException {
  	log("End CDATA");
  	lh.endCDATA();
  }
  
  /**
   * Start DTD.
   */
  public void startDTD(String name, String publicId, String systemId) 
      throws SAXException {
  	log("Start DTD ("+name+','+publicId+','+systemId+')');
  	lh.startDTD(name, publicId, systemId);
  }

  /**
   * End DTD.
   */
  public void endDTD() throws SAXException {
  	log("End DTD");
  	lh.endDTD();
  }
  
  /**
   * Start entity.
   */
  public void startEntity(String name)
      throws SAXException {
  	log("Start entity ("+name+')');
  	lh.startEntity(name);
  }
  
  /**
   * End entity.
   */
  public void endEntity(String name) throws SAXException {
  	log("End entity ("+name+')');
  	lh.endEntity(name);
  }  
  
}
