/*
 * A base reader with no events. It reports event type 0 and has no next event. Other queries
 * answer with null, zero or false, or with an IllegalStateException naming the event the query
 * needs. Subclasses such as FixedEvent, StartElement and Text override the event type and the
 * accessors that apply to it. The is-predicates and hasName are derived from getEventType, so they
 * follow whatever a subclass reports. Each instance carries a DocumentContext whose location
 * getLocation reports.
 */
package com.qualabex.xquery.vstax;

import java.util.NoSuchElementException;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XMLStreamReaderImpl implements XMLStreamReader {

  /**
   * A shared reader with no events; its null context is replaced by a DocumentContext over
   * LocationImpl.EmptyLocation.
   */
  public static XMLStreamReader EmptyXMLStreamReader = new XMLStreamReaderImpl(null);

  protected final DocumentContext context;

  protected XMLStreamReaderImpl(DocumentContext documentContext) {
    // A null context is replaced here, so getLocation never has to check for null.
    this.context = documentContext != null ? documentContext : new DocumentContext(null);
  }

  /**
   * Holds no resources, so closing does nothing and may be repeated.
   */
  public void close() throws XMLStreamException {
    //NOP
  }

  public int getAttributeCount() {
    return 0;
  }

  public String getAttributeLocalName(int index) {
    throw new IllegalStateException("This stream is not positioned on a START_ELEMENT or ATTRIBUTE event.");
  }

  public QName getAttributeName(int index) {
    throw new IllegalStateException("This stream is not positioned on a START_ELEMENT or ATTRIBUTE event.");
  }

  public String getAttributeNamespace(int index) {
    throw new IllegalStateException("This stream is not positioned on a START_ELEMENT or ATTRIBUTE event.");
  }

  public String getAttributePrefix(int index) {
    throw new IllegalStateException("This stream is not positioned on a START_ELEMENT or ATTRIBUTE event.");
  }

  public String getAttributeType(int index) {
    throw new IllegalStateException("This stream is not positioned on a START_ELEMENT or ATTRIBUTE event.");
  }

  public String getAttributeValue(int index) {
    throw new IllegalStateException("This stream is not positioned on a START_ELEMENT or ATTRIBUTE event.");
  }

  public String getAttributeValue(String namespaceURI, String localName) {
    throw new IllegalStateException("This stream is not positioned on a START_ELEMENT or ATTRIBUTE event.");
  }

  public String getCharacterEncodingScheme() {
    return null;
  }

  public String getElementText() throws XMLStreamException {
    throw new IllegalStateException("This stream is not positioned on a START_ELEMENT event.");
  }

  public String getEncoding() {
    return null;
  }

  public int getEventType() {
    // Zero matches none of the XMLStreamConstants event types, so every is-predicate answers false
    // in this class.
    return 0;
  }

  public String getLocalName() {
    throw new IllegalStateException("This stream is not positioned on a START_ELEMENT, END_ELEMENT or ENTITY_REFERENCE event.");
  }

  public Location getLocation() {
    return context.getLocation();
  }

  public QName getName() {
    throw new IllegalStateException("This stream is not positioned on a START_ELEMENT or END_ELEMENT event.");
  }

  public NamespaceContext getNamespaceContext() {
    return NamespaceContextImpl.EmptyNamespaceContext;
  }

  public int getNamespaceCount() {
    return 0;
  }

  public String getNamespacePrefix(int index) {
    throw new IllegalStateException("This stream is not positioned on a START_ELEMENT, END_ELEMENT or NAMESPACE event.");
  }

  public String getNamespaceURI() {
    throw new IllegalStateException("This stream is not positioned on a START_ELEMENT, END_ELEMENT or NAMESPACE event.");
  }

  public String getNamespaceURI(String prefix) {
    // Returns null where the other namespace accessors throw, so a prefix lookup outside an
    // element yields no binding.
    return null;
  }

  public String getNamespaceURI(int index) {
    throw new IllegalStateException("This stream is not positioned on a START_ELEMENT, END_ELEMENT or NAMESPACE event.");
  }

  public String getPIData() {
    return null;
  }

  public String getPITarget() {
    return null;
  }

  public String getPrefix() {
    return null;
  }

  public Object getProperty(String name) throws IllegalArgumentException {
    // A null name is rejected with IllegalArgumentException; every other property is reported as
    // absent.
    if(name == null) {
      throw new IllegalArgumentException("Name is null.");
    }
    return null;
  }

  public String getText() {
    throw new IllegalStateException("This stream is not positioned on a valid text state.");
  }

  public char[] getTextCharacters() {
    throw new IllegalStateException("This stream is not positioned on a valid text state.");
  }

  public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) throws XMLStreamException {
    throw new UnsupportedOperationException();
  }

  public int getTextLength() {
    throw new IllegalStateException("This stream is not positioned on a valid text state.");
  }

  public int getTextStart() {
    throw new IllegalStateException("This stream is not positioned on a valid text state.");
  }

  public String getVersion() {
    return null;
  }

  public boolean hasName() {
    // Derived from the event type, so subclasses get it by overriding getEventType alone.
    return isStartElement() || isEndElement();
  }

  public boolean hasNext() throws XMLStreamException {
    return false;
  }

  public boolean hasText() {
    return false;
  }

  public boolean isAttributeSpecified(int index) {
    throw new IllegalStateException("This stream is not positioned on a START_ELEMENT or ATTRIBUTE event.");
  }

  public boolean isCharacters() {
    return getEventType() == XMLStreamConstants.CHARACTERS;
  }

  public boolean isEndElement() {
    return getEventType() == XMLStreamConstants.END_ELEMENT;
  }

  public boolean isStandalone() {
    return false;
  }

  public boolean isStartElement() {
    return getEventType() == XMLStreamConstants.START_ELEMENT;
  }

  public boolean isWhiteSpace() {
    // True only for SPACE events here, which limits what nextTag skips as whitespace.
    return getEventType() == XMLStreamConstants.SPACE;
  }

  public int next() throws XMLStreamException {
    // Subclasses with events must override this together with hasNext. FixedEvent falls back to
    // this once its one event is used, so a second next throws NoSuchElementException.
    throw new NoSuchElementException();
  }

  public int nextTag() throws XMLStreamException {
    // Skips whitespace-only character data, SPACE events, processing instructions and comments,
    // then requires a start or end tag.
    int eventType = next();
    // With this class's isWhiteSpace, a CHARACTERS or CDATA event is skipped only if a subclass
    // reports it as whitespace. Any other text ends the loop and leads to the exception below. On
    // a StartElement the first call returns START_ELEMENT. A second call reaches this class's next
    // and throws NoSuchElementException rather than XMLStreamException.
    while((eventType == XMLStreamConstants.CHARACTERS && isWhiteSpace()) || (eventType == XMLStreamConstants.CDATA && isWhiteSpace())
          || eventType == XMLStreamConstants.SPACE
          || eventType == XMLStreamConstants.PROCESSING_INSTRUCTION
          || eventType == XMLStreamConstants.COMMENT) {
      eventType = next();
    }
    if(eventType != XMLStreamConstants.START_ELEMENT && eventType != XMLStreamConstants.END_ELEMENT) {
      throw new XMLStreamException("expected start or end tag", getLocation());
    }
    return eventType;
  }

  public void require(int type, String namespaceURI, String localName) throws XMLStreamException {
    throw new UnsupportedOperationException();
  }

  public boolean standaloneSet() {
    return false;
  }

}
