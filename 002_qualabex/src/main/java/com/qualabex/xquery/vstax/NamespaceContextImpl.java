package com.qualabex.xquery.vstax;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

public class NamespaceContextImpl implements NamespaceContext {

  /**
   * A null or empty URI yields the shared empty context. Otherwise the result is a one-entry map
   * from the QName's prefix, which may be "" for a default namespace, to its URI.
   */
  public static NamespaceContext createFromQName(QName qname) {
    String uri = qname.getNamespaceURI();
    if(uri == null || uri.length() == 0) {
      return EmptyNamespaceContext;
    }
    LinkedHashMap namespaceMap = new LinkedHashMap();
    namespaceMap.put(qname.getPrefix(), uri);
    return new NamespaceContextImpl(namespaceMap);
  }

  /**
   * NamespaceContext objects are immutable. This method returns the instance's map if
   * it is of NamespaceContextImpl type, or a new empty map if it is null or the empty context.
   * Any other NamespaceContext is rejected with an UnsupportedOperationException.
   */
  static LinkedHashMap asMap(NamespaceContext nsContext) {
    if(nsContext == null || nsContext == EmptyNamespaceContext) {
      return new LinkedHashMap();
    }
    else if(nsContext instanceof NamespaceContextImpl) {
      // This is the live map, not a copy, so changes through it are seen by this context.
      return ((NamespaceContextImpl)nsContext).map;
    }
    else {
      //TODO: attempt to reconstruct map via NamespaceContext API: will need additional API to finding all bound prefixes
      throw new UnsupportedOperationException();
    }
  }

  
  /**
   * Shared by many elements, so its map must stay empty. asMap hands out a new map for it, never
   * this one.
   */
  public static final NamespaceContextImpl EmptyNamespaceContext = new NamespaceContextImpl(new LinkedHashMap());
  private static final Iterator EmptyIterator = Collections.EMPTY_SET.iterator();

  private final LinkedHashMap map;

  /**
   * The map is kept as given. Keys are prefixes and values are URIs, and their insertion order
   * fixes the namespace indexes used by StartElement.
   */
  public NamespaceContextImpl(LinkedHashMap namespaceMap) {
    map = namespaceMap;
  }

  public String getNamespaceURI(String prefix) {
    if(prefix == null) {
      throw new IllegalArgumentException("Prefix argument is null.");
    }
    // An unbound prefix yields NULL_NS_URI (""), not null.
    return map.containsKey(prefix) ? (String)map.get(prefix) : XMLConstants.NULL_NS_URI;
  }

  public String getPrefix(String namespaceURI) {
    if(namespaceURI == null) {
      throw new IllegalArgumentException("Namespace URI argument is null.");
    }
    throw new UnsupportedOperationException();
  }

  public Iterator getPrefixes(String namespaceURI) {
    // Returns no prefixes for any URI, even a bound one.
    return EmptyIterator;
  }

  /**
   * Counts the default-namespace binding too when it is stored under "".
   */
  public int getNamespaceCount() {
    return map.size();
  }
}
