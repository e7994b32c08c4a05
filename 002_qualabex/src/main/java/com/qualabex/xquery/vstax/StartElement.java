/*
 * Represents one element start event and answers name, namespace and attribute queries from its
 * own data instead of the defaults in XMLStreamReaderImpl. All constructors route to one protected
 * constructor, which also derives an ordered prefix-to-URI map for index-based namespace lookups.
 * The copy constructor lets EndElement reuse the same data under a different event type.
 * Attributes live in the nested AttributeContextImpl as a flat list, read four entries per
 * attribute.
 */
package com.qualabex.xquery.vstax;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;

/**
 * <pre>
 * Sample:
 *
 * -------- XML --------
 * |&lt;root xmlns="NSA" xmlns:foo="NSFOO" xmlns:bar="NSBAR" height="188"&gt;
 *                                            ^
 * -------- XQuery --------
 * &lt;start_element NSA root&gt;
 * &lt;attribute NONE height 188&gt;
 * </pre>
 *
 */
public class StartElement extends FixedEvent {

  protected final QName qname;
  protected final NamespaceContext namespaceContext;
  /**
   * Derived from namespaceContext by NamespaceContextImpl.asMap, and its insertion order defines
   * the namespace indexes. Any NamespaceContext other than null, the empty context or a
   * NamespaceContextImpl makes construction fail with UnsupportedOperationException.
   */
  protected final LinkedHashMap namespaceMap;
  protected final AttributeContextImpl attributeContext;

  public StartElement(DocumentContext documentContext, String localPart) {
    this(documentContext, XMLStreamConstants.START_ELEMENT,
         new QName(localPart), NamespaceContextImpl.EmptyNamespaceContext, AttributeContextImpl.EmptyAttributeContext);
  }

  public StartElement(DocumentContext documentContext, String localPart, AttributeContextImpl attributeContext) {
    this(documentContext, XMLStreamConstants.START_ELEMENT,
         new QName(localPart), NamespaceContextImpl.EmptyNamespaceContext, attributeContext);
  }

  /**
   * The only public constructor that replaces null namespace or attribute contexts with the shared
   * empty ones.
   */
  public StartElement(DocumentContext documentContext, String localPart, NamespaceContext namespaceContext, AttributeContextImpl attributeContext) {
    this(documentContext, XMLStreamConstants.START_ELEMENT,
         new QName(localPart),
         namespaceContext != null ? namespaceContext : NamespaceContextImpl.EmptyNamespaceContext,
         attributeContext != null ? attributeContext : AttributeContextImpl.EmptyAttributeContext);
  }

  public StartElement(DocumentContext documentContext, QName qname) {
    this(documentContext, XMLStreamConstants.START_ELEMENT,
         qname, NamespaceContextImpl.EmptyNamespaceContext, AttributeContextImpl.EmptyAttributeContext);
  }

  public StartElement(DocumentContext documentContext, QName qname, NamespaceContext namespaceContext) {
    this(documentContext, XMLStreamConstants.START_ELEMENT,
         qname, namespaceContext, AttributeContextImpl.EmptyAttributeContext);
  }

  protected StartElement(DocumentContext documentContext, int eventType, QName qname, NamespaceContext namespaceContext, AttributeContextImpl attributeContext) {
    super(documentContext, eventType);
    this.qname = qname;
    this.namespaceContext = namespaceContext;
    this.namespaceMap = NamespaceContextImpl.asMap(namespaceContext);
    this.attributeContext = attributeContext;
  }

  /**
   * Copies every field of another element, including its DocumentContext, so the new event reports
   * the same name, namespaces and attributes. For a NamespaceContextImpl, asMap hands back that
   * context's own map, so both events share it.
   */
  protected StartElement(StartElement startElement, int eventType) {
    this(startElement.context,
         eventType,
         startElement.qname,
         startElement.namespaceContext,
         startElement.attributeContext);
  }

  public String getLocalName() {
    return qname.getLocalPart();
  }

  public QName getName() {
    return qname;
  }

  public int getAttributeCount() {
    return attributeContext.getAttributeCount();
  }

  public String getAttributeLocalName(int index) {
    return attributeContext.getAttributeLocalName(index);
  }

  public QName getAttributeName(int index) {
    return attributeContext.getAttributeName(index);
  }

  public String getAttributeNamespace(int index) {
    return attributeContext.getAttributeNamespace(index);
  }

  public String getAttributePrefix(int index) {
    return attributeContext.getAttributePrefix(index);
  }

  public String getAttributeType(int index) {
    return attributeContext.getAttributeType(index);
  }

  public String getAttributeValue(int index) {
    return attributeContext.getAttributeValue(index);
  }

  public String getAttributeValue(String namespaceURI, String localName) {
    return attributeContext.getAttributeValue(namespaceURI, localName);
  }

  public NamespaceContext getNamespaceContext() {
    return namespaceContext;
  }

  public int getNamespaceCount() {
    return namespaceMap.size();
  }

  /**
   * Walks the insertion-ordered key set index steps, so the cost grows with index. For a map
   * holding foo then bar, index 1 yields bar. An index at or past getNamespaceCount makes the
   * iterator throw NoSuchElementException.
   */
  public String getNamespacePrefix(int index) {
    Iterator iter = namespaceMap.keySet().iterator();
    while(index > 0) {
      iter.next();
      index--;
    }
    return (String)iter.next();
  }

  /**
   * The element's own namespace comes from its QName, not from the declared namespaces.
   */
  public String getNamespaceURI() {
    return qname.getNamespaceURI();
  }

  /**
   * Uses the same walk over the values, so index i pairs with getNamespacePrefix(i); in the foo
   * then bar example bound to NSFOO and NSBAR, index 1 yields NSBAR.
   */
  public String getNamespaceURI(int index) {
    Iterator iter = namespaceMap.values().iterator();
    while(index > 0) {
      iter.next();
      index--;
    }
    return (String)iter.next();
  }

  public String getNamespaceURI(String prefix) {
    return namespaceContext.getNamespaceURI(prefix);
  }

  public String getPrefix() {
    return qname.getPrefix();
  }

  public boolean isAttributeSpecified(int index) {
    return attributeContext.isAttributeSpecified(index);
  }



  public static class AttributeContextImpl {

    /**
     * Shared by elements built without attributes, so their attribute count is zero.
     */
    public static AttributeContextImpl EmptyAttributeContext = new AttributeContextImpl(Collections.EMPTY_LIST);

    /**
     * Attribute i occupies entries 4i to 4i+3. For example, a second attribute foo:size="3" bound
     * to NSFOO sits at entries 4 to 7 as size, foo, NSFOO, 3.
     */
    private final List/*<String>*/ attributes;//VSTAX: need something faster/lighter than List

    public AttributeContextImpl(List attributes) {
      //a list of 4 Strings at a time: localName, prefix, namespace, value
      this.attributes = attributes == null ? Collections.EMPTY_LIST : attributes;
    }

    public int getAttributeCount() {
      // Uses integer division, so a list of 9 entries counts 2 attributes and the extra entry is
      // never read.
      return attributes.size() / 4;
    }

    public String getAttributeLocalName(int index) {
      return (String)attributes.get(index * 4);
    }

    public QName getAttributeName(int index) {
      // Builds a new QName from the three stored parts on each call.
      return new QName(getAttributeNamespace(index), getAttributeLocalName(index), getAttributePrefix(index));
    }

    public String getAttributeNamespace(int index) {
      return (String)attributes.get(index * 4 + 2);
    }

    public String getAttributePrefix(int index) {
      return (String)attributes.get(index * 4 + 1);
    }

    public String getAttributeType(int index) {
      return "";
    }

    public String getAttributeValue(int index) {
      return (String)attributes.get(index * 4 + 3);
    }

    public String getAttributeValue(String namespaceURI, String localName) {
      throw new UnsupportedOperationException();
    }

    public boolean isAttributeSpecified(int index) {
      return false;
    }

  }

}
