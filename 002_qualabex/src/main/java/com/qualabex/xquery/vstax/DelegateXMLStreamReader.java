/*
 * Forwards each XMLStreamReader call to the reader held in xsr. A subclass overrides only the
 * calls it must change and can replace xsr while reading. IteratingXMLStreamReader starts with xsr
 * null, fills it lazily from its iterator and swaps it when the current reader has no more events.
 * It overrides only hasNext, next and getLocation. Only close and getLocation check for a missing
 * reader; every other method needs xsr to be set and fails with a NullPointerException once it is
 * null.
 */
package com.qualabex.xquery.vstax;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public abstract class DelegateXMLStreamReader implements XMLStreamReader {
  /**
   * The current underlying reader. It is protected and non-final so subclasses can replace it. It
   * is null after close, or before a subclass has supplied one.
   */
  protected XMLStreamReader xsr;

  /**
   * Accepts null, leaving the reader to be supplied later by the subclass.
   */
  protected DelegateXMLStreamReader(XMLStreamReader xsr) {
    this.xsr = xsr;
  }

  /**
   * Closes the wrapped reader at most once and detaches it.
   */
  public void close() throws XMLStreamException {
    // The finally block drops the reference even if the wrapped close throws, so a second close
    // finds xsr null and does nothing.
    try {
      if(xsr != null) {
        xsr.close();
      }
    }
    finally {
      xsr = null;
    }
  }

  public int getAttributeCount() {
    return xsr.getAttributeCount();
  }

  public String getAttributeLocalName(int index) {
    return xsr.getAttributeLocalName(index);
  }

  public QName getAttributeName(int index) {
    return xsr.getAttributeName(index);
  }

  public String getAttributeNamespace(int index) {
    return xsr.getAttributeNamespace(index);
  }

  public String getAttributePrefix(int index) {
    return xsr.getAttributePrefix(index);
  }

  public String getAttributeType(int index) {
    return xsr.getAttributeType(index);
  }

  public String getAttributeValue(int index) {
    return xsr.getAttributeValue(index);
  }

  public String getAttributeValue(String namespaceURI, String localName) {
    return xsr.getAttributeValue(namespaceURI, localName);
  }

  public String getCharacterEncodingScheme() {
    return xsr.getCharacterEncodingScheme();
  }

  public String getElementText() throws XMLStreamException {
    return xsr.getElementText();
  }

  public String getEncoding() {
    return xsr.getEncoding();
  }

  public int getEventType() {
    return xsr.getEventType();
  }

  public String getLocalName() {
    return xsr.getLocalName();
  }

  public Location getLocation() {
    // Unlike the other accessors, this one tolerates a closed or not yet filled reader and returns
    // LocationImpl.EmptyLocation instead of throwing.
    return xsr != null ? xsr.getLocation() : LocationImpl.EmptyLocation;
  }

  public QName getName() {
    return xsr.getName();
  }

  public NamespaceContext getNamespaceContext() {
    return xsr.getNamespaceContext();
  }

  public int getNamespaceCount() {
    return xsr.getNamespaceCount();
  }

  public String getNamespacePrefix(int index) {
    return xsr.getNamespacePrefix(index);
  }

  public String getNamespaceURI() {
    return xsr.getNamespaceURI();
  }

  public String getNamespaceURI(String prefix) {
    return xsr.getNamespaceURI(prefix);
  }

  public String getNamespaceURI(int index) {
    return xsr.getNamespaceURI(index);
  }

  public String getPIData() {
    return xsr.getPIData();
  }
  
  public String getPITarget() {
    return xsr.getPITarget();
  }

  public String getPrefix() {
    return xsr.getPrefix();
  }

  public Object getProperty(String name) throws IllegalArgumentException {
    return xsr.getProperty(name);
  }

  public String getText() {
    return xsr.getText();
  }

  public char[] getTextCharacters() {
    return xsr.getTextCharacters();
  }

  public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) throws XMLStreamException {
    return xsr.getTextCharacters(sourceStart, target, targetStart, length);
  }

  public int getTextLength() {
    return xsr.getTextLength();
  }

  public int getTextStart() {
    return xsr.getTextStart();
  }

  public String getVersion() {
    return xsr.getVersion();
  }

  public boolean hasName() {
    return xsr.hasName();
  }

  public boolean hasNext() throws XMLStreamException {
    return xsr.hasNext();
  }

  public boolean hasText() {
    return xsr.hasText();
  }

  public boolean isAttributeSpecified(int index) {
    return xsr.isAttributeSpecified(index);
  }

  public boolean isCharacters() {
    return xsr.isCharacters();
  }

  public boolean isEndElement() {
    return xsr.isEndElement();
  }

  public boolean isStandalone() {
    return xsr.isStandalone();
  }

  public boolean isStartElement() {
    return xsr.isStartElement();
  }

  public boolean isWhiteSpace() {
    return xsr.isWhiteSpace();
  }

  /**
   * Forwards without any check. IteratingXMLStreamReader overrides this method and hasNext to move
   * from one wrapped reader to the next.
   */
  public int next() throws XMLStreamException {
    return xsr.next();
  }

  public int nextTag() throws XMLStreamException {
    return xsr.nextTag();
  }

  public void require(int type, String namespaceURI, String localName) throws XMLStreamException {
    xsr.require(type, namespaceURI, localName);
  }

  public boolean standaloneSet() {
    return xsr.standaloneSet();
  }
}
