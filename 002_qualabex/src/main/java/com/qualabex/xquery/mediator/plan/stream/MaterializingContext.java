/*
 * Holds the state that the materializing stream readers of one shared streaming context use
 * together: a single lazily created materializer, the node number of the event last materialized,
 * the name pool and a map from namecodes to namespace URI and local name strings. The constructor
 * registers the object on the shared context. Readers call ensureMaterializer before materializing
 * and reset currentNodeNr on each move. When needNamecodeInterning is set, they record names
 * through processNamecodeInterning, so that readers made by createSaxonToSXQueryStreamReader can
 * answer name queries from the map instead of the name pool.
 */
package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.mediator.xtuple.ObjectModelFactory;
import com.qualabex.xquery.mediator.xtuple.XQueryStreamReaderToSaxon;
import com.qualabex.xquery.saxon.event.LocationProvider;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NamePool;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.ClosableResource;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;

/** 
 * The context holding the materializer shared by the materializing stream readers.
 */

final class MaterializingContext
          implements ClosableResource {

  /** Node number marking that the current event has not been materialized */
  static final int NoNodeNr = Integer.MIN_VALUE;

  /** The context holding the shared state */
  private SExecutionContext.SharedStreamingContext sharedContext;

  /** The location provider, if relevant */
  private LocationProvider locationProvider;

  /** Materializing Stream reader */
  XQueryStreamReaderToSaxon materializer;

  /** The current materialized event as node (referenced by current nn) */
  int currentNodeNr;

  /** Whether we need namecode interning or not */
  boolean needNamecodeInterning;

  /** Name pool used for namecodes */
  NamePool namePool;

  /** Context used to intern namecodes into locally allocated Strings */
  Map namecode2SourceStrings;


  /** Constructor.
   */
  public MaterializingContext(SExecutionContext.SharedStreamingContext sharedContext) {
    assert (sharedContext != null);
    // A shared context carries at most one materializing context, so it must not already have one.
    assert (sharedContext.materializingContext == null);
    sharedContext.materializingContext = this;
    this.sharedContext = sharedContext;

    // Start with nothing materialized, so the first materializeCurrentEvent call builds a node.
    currentNodeNr = NoNodeNr;
    needNamecodeInterning = false;
    namePool = sharedContext.executionContext.getExpressionEvaluator().getController().getNamePool();
    assert (namePool != null);
    // Keys are Integer namecodes and values are String arrays holding the URI at index 0 and the
    // local name at index 1.
    namecode2SourceStrings = new HashMap();
  }

  public LocationProvider getLocationProvider() {
    return locationProvider;
  }

  public LocationProvider setLocationProvider(LocationProvider locationProvider) {
    this.locationProvider = locationProvider;
    // An existing materializer is updated at once; otherwise ensureMaterializer applies the
    // provider when it creates one, so the provider may be set before or after creation.
    if (materializer != null) {
      materializer.setSystemId(locationProvider.getSystemId(-1L));
      materializer.setLocationProvider(locationProvider);
    }
    return locationProvider;
  }

  /** Method to ensure that the materializer is there.
   */
  public void ensureMaterializer() {
    // The materializer is created on the first request and reused afterwards, so every reader
    // sharing this context writes into the same tree builder.
    if (materializer == null) {
      ObjectModelFactory omFactory =
              sharedContext.executionContext.getExpressionEvaluator().makeTinyTreeModelFactory(null);
      if (locationProvider != null) {
        omFactory.setSystemId(locationProvider.getSystemId(-1L));
        omFactory.setLocationProvider(locationProvider);
      }
      materializer =
              omFactory.createXQueryStreamReaderToSaxon(false);
    }
  }

  /** Does the cleanup and release the allocated resources.
   */
  public void close()
          throws XQueryException {

    sharedContext = null;
    materializer = null;
    namePool = null;
    namecode2SourceStrings = null;
    currentNodeNr = NoNodeNr;
  }

  /**
   * A new source makes the stored node number stale, so it is reset and the next materialization
   * request builds a fresh node.
   */
  public void streamableSourceChanged() {
    currentNodeNr = NoNodeNr;
  }

  /** Method used to process the interning for each streamreader that needs it
   */
  public void processNamecodeInterning(XQueryStreamReader xsr, int et)
          throws XQueryException {

    assert (xsr != null);
    // The event type passed in must be the reader's current event.
    assert (xsr.getEventType() == et);
    if (et == XMLStreamConstants.START_ELEMENT) {
      String prefix = xsr.getPrefix();
      // Null prefixes and URIs become empty strings before allocation; the prefix affects the
      // allocated namecode but only the URI and local name are stored.
      prefix = (prefix == null) ? "" : prefix;
      String uri = xsr.getNamespaceURI();
      uri = (uri == null) ? "" : uri;
      String localName = xsr.getLocalName();
      int nameCode = namePool.allocate(prefix, uri, localName);
      namecode2SourceStrings.put(new Integer(nameCode), new String[]{uri, localName});
      int nrOfAttributes = xsr.getAttributeCount();
      for (int index = 0; index < nrOfAttributes; ++index) {
        prefix = xsr.getAttributePrefix(index);
        prefix = (prefix == null) ? "" : prefix;
        uri = xsr.getAttributeNamespace(index);
        uri = (uri == null) ? "" : uri;
        localName = xsr.getAttributeLocalName(index);
        nameCode = namePool.allocate(prefix, uri, localName);
        namecode2SourceStrings.put(new Integer(nameCode), new String[]{uri, localName});
      }
    } else if (et == XMLStreamConstants.PROCESSING_INSTRUCTION) {
      String prefix = "";
      String uri = "";
      String localName = xsr.getPITarget();
      int nameCode = namePool.allocate(prefix, uri, localName);
      namecode2SourceStrings.put(new Integer(nameCode), new String[]{uri, localName});
    } else {
      // Only start element and processing instruction events carry names to intern; any other
      // event type is an error.
      throw new XQueryException();
    }
  }

  /**
   * Records the name of an already built node by reading its URI and local name back from the name
   * pool under its own namecode.
   */
  public void processNamecodeInterning(NodeInfo node) {

    assert (node != null);

    int nameCode = node.getNameCode();
    String localName = namePool.getLocalName(nameCode);
    String uri = namePool.getURI(nameCode);
    assert (localName != null && uri != null);

    namecode2SourceStrings.put(new Integer(nameCode), new String[]{uri, localName});
  }

  public SaxonToSXQueryStreamReader createSaxonToSXQueryStreamReader(Item item)
          throws XQueryException {

    // Atomic items never carry a name, so only nodes get the interning reader, and only when
    // interning is switched on.
    return (needNamecodeInterning && (item instanceof NodeInfo))
            ? new InterningSaxonToSXQueryStreamReader(this, item) : new SaxonToSXQueryStreamReader(this, item);
  }


  ////**** Inner class for StreamReader to avoid NamePool overhead


  private static class InterningSaxonToSXQueryStreamReader
          extends SaxonToSXQueryStreamReader {

    /**
     * Cached per event by _next so the getters do not look up the map on every call.
     */
    private String localName, namespaceUri, piTarget;

    public InterningSaxonToSXQueryStreamReader(MaterializingContext materializingContext, Item item)
            throws XQueryException {

      super(materializingContext, item, false);
      assert (this.materializingContext.namecode2SourceStrings != null);
      init();
    }

    public String getAttributeLocalName(int index) {

      // The attribute namecode must have been interned beforehand; otherwise the lookup yields no
      // array.
      String[] s = (String[]) materializingContext.namecode2SourceStrings.get(new Integer(getAttributeNameCode(index)));
      return s[1];
    }

    public String getAttributeNamespace(int index) {

      String[] s = (String[]) materializingContext.namecode2SourceStrings.get(new Integer(getAttributeNameCode(index)));
      // An empty URI was stored for attributes without a namespace, so it is returned as null
      // again.
      return s[0].length() == 0 ? null : s[0];
    }

    public String getLocalName() {
      return localName;
    }

    public String getNamespaceURI() {
      return namespaceUri;
    }

    public String getPITarget() {
      return piTarget;
    }

    protected int _next()
            throws XQueryException {

      super._next();

      // After the superclass advances, element and processing instruction names are looked up once
      // for the new event; other events leave the cached fields unchanged.
      if (eventType == XMLStreamConstants.START_ELEMENT) {
        String[] s = (String[]) materializingContext.namecode2SourceStrings.get(new Integer(elementNameCode));
        assert (s != null);
        namespaceUri = s[0];
        localName = s[1];
      } else if (eventType == XMLStreamConstants.PROCESSING_INSTRUCTION) {
        String[] s = (String[]) materializingContext.namecode2SourceStrings.get(new Integer(treeWalker.getNameCode()));
        assert (s != null);
        piTarget = s[1];
      }
      return eventType;
    }
  }
}
