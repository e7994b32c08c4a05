package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.stream.DelegateXQueryStreamReader;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

import javax.xml.stream.XMLStreamConstants;

/** 
 * StreamReader class for enabling on-the-fly materialization
 * for another StreamReader.
 */

class MaterializingSXQueryStreamReaderImpl
        extends DelegateXQueryStreamReader
        implements SXQueryStreamReader {

  /** Reader from which we materialize */
  protected SXQueryStreamReader materializedReader;

  /** Flag indicating whether we are materializing. */
  private boolean isMaterializing;

  /** Flag indicating whether we need to materialize on a call of next(). */
  private boolean materializeOnNext;

  /** Context used by all materializing streamreaders, holding the materializer */
  private MaterializingContext materializingContext;

  /** The depth we are currently at */
  private int currentDepth;

  /** Depth at which the materialization ends */
  private int materializingEndDepth;

  /** StreamReader used for materializing.
   * It is just a wrapper for correcting namespaces if needed.
   */
  private XQueryStreamReader materializingReader;

  /** Constructor. */
  MaterializingSXQueryStreamReaderImpl(MaterializingContext materializingContext,
                                       SXQueryStreamReader xsr)
          throws XQueryException {

    super(xsr);
    assert (xsr != null);
    materializedReader = xsr;
    this.xqsr = xsr;

    assert (materializingContext != null);
    this.materializingContext = materializingContext;

    this.eventType = xsr.getEventType();
    // Depth counts from the first event, so it starts at that event's level modifier.
    this.currentDepth = LevelModifier[eventType];
  }


  // Self information on the stream reader


  /** Returns <code>true</code> if this is a streaming subview of a base reader and operations
   * like {@link #getAttributeValue(int) getAttributeValue}, {@link #getAttributeValue(String, String) getAttributeValue} and
   * {@link #getAttributes() getAttributes} are allowed on this stream reader.
   * If it returns <code>false</code>, control must come from regular {@link XQueryStreamReader#next() next} method.
   */
  public boolean isStreamingSubview() {
    return true;
  }

  /** Returns <code>true</code> if this is a depth correcting stream reader.
   * @return <code>true</code>if this a depth correcting stream reader,
   *     <code>false</code> otherwise.
   */
  public boolean isDepthCorrecting() {
    return false;
  }

  /** Returns the current depth we are at, relative to the first event
    * returned by this stream reader.
    * @return The current depth we are at
    */
  public int getCurrentDepth() {
    return currentDepth;
  }
  
  /** Returns the NodeId associated to this node.
    * @return The NodeId associated to this node
    */
  public Comparable getNodeId() {
    return materializedReader.getNodeId();
  }


  // Main interface to materialization



  public boolean isMaterializing() {
    return isMaterializing;
  }

  public Item startMaterialization(boolean materializeOnNext, MaterializingSXQueryStreamReader.NamespaceContext namespaceContext)
          throws XQueryException {

    if (!isMaterializing) {

      // The namespace-correcting wrapper is used only when a namespace context is given.
      materializingReader = (namespaceContext == null)
              ? this
              : new XMLStreamReader2XQueryStreamReader.NamespaceCorrectingXQueryStreamReader(this, namespaceContext);
      materializingContext.ensureMaterializer();

      // Process current event
      materializingContext.currentNodeNr =
              materializingContext.materializer.processCurrentEvent(materializingReader, eventType);
      // Materialization stops when depth drops back to one below the start. For example, starting
      // at depth 3 it ends when depth reaches 2.
      materializingEndDepth = currentDepth - 1;

      // Initialize
      isMaterializing = (LevelModifier[eventType] != 0);
      this.materializeOnNext = materializeOnNext;
    }

    // Namecode interning 
    if (materializingContext.needNamecodeInterning &&
            (eventType == XMLStreamConstants.START_ELEMENT || eventType == XMLStreamConstants.PROCESSING_INSTRUCTION)) {
      materializingContext.processNamecodeInterning(materializingReader, eventType);
    }
    return materializingContext.materializer.getNode(materializingContext.currentNodeNr);
  }

  public void endMaterialization(boolean partial)
          throws XQueryException {

    if (!isMaterializing) {
      return;
    }

    // If the end depth has already been reached, nothing is left to close.
    if (currentDepth != materializingEndDepth) {
      if (partial) {
        // Close the open elements in the materializer until we are past the materialization point.
        int tmpDepth = currentDepth;
        // One synthetic END_ELEMENT is emitted per open level. For example, going from depth 5 to
        // end depth 2 emits three.
        do {
          materializingContext.materializer.processCurrentEvent(null, XMLStreamConstants.END_ELEMENT);
        } while (--tmpDepth != materializingEndDepth);
        isMaterializing = false;
        materializingReader = null;

      } else {
        // Get out just skipping all over
        do {
          // The remaining events are consumed through _next, which clears isMaterializing when the
          // end depth is reached.
          _next();
        } while (isMaterializing);
      }
    }
  }

  public void materializeCurrentEvent()
          throws XQueryException {

    // Each event is materialized at most once, because _next resets the node number for every new
    // event.
    if (materializingContext.currentNodeNr == MaterializingContext.NoNodeNr) {
      assert (isMaterializing ||
              currentDepth == materializingEndDepth ||
              LevelModifier[eventType] == 0);
      materializingContext.currentNodeNr =
              materializingContext.materializer.processCurrentEvent(materializingReader, eventType);

      // Namecode interning 
      if (materializingContext.needNamecodeInterning &&
              (eventType == XMLStreamConstants.START_ELEMENT || eventType == XMLStreamConstants.PROCESSING_INSTRUCTION)) {
        materializingContext.processNamecodeInterning(materializedReader, eventType);
      }
    }
  }

  public int getCurrentMaterializedEventAsNodeNumber()
          throws XQueryException {

    materializeCurrentEvent();
    return materializingContext.currentNodeNr;
  }

  public Item getCurrentMaterializedEventAsItem()
          throws XQueryException {

    materializeCurrentEvent();
    return materializingContext.materializer.getNode(materializingContext.currentNodeNr);
  }

  public boolean isPartiallyMaterialized() {
    return isMaterializing && currentDepth != materializingEndDepth;
  }


  // Namespace control


  public final void preserveNamespaces()
          throws XQueryException {

    materializedReader.preserveNamespaces();
  }


  // Management of current depth and materialization


  /** Implement {@link XQueryStreamReader#supportsSkipElement()}.
   */
  public boolean supportsSkipElement() {
    return true;
  }

  /** Implement {@link XQueryStreamReader#skipElement()}.
   */
  public void skipElement()
          throws XQueryException {

    assert (eventType == XMLStreamConstants.START_ELEMENT);
    int startDepth = currentDepth;
    do {
      // Reads until depth falls below the start depth, which is the matching end element. While
      // materializing, skipped events are still handed to the materializer.
      _next();
    } while (currentDepth >= startDepth);
    assert (eventType == XMLStreamConstants.END_ELEMENT);
  }

  /** Implement {@link XQueryStreamReader#next()}.
   */
  protected final int _next()
          throws XQueryException {

    eventType = __next();
    currentDepth += LevelModifier[eventType];
    // The node number is reset for every event so that a stale number is never returned.
    materializingContext.currentNodeNr = MaterializingContext.NoNodeNr;
    if (isMaterializing) {
      if (materializeOnNext) {
        materializingContext.currentNodeNr =
                materializingContext.materializer.processCurrentEvent(materializingReader, eventType);

        // Namecode interning 
        if (materializingContext.needNamecodeInterning &&
                (eventType == XMLStreamConstants.START_ELEMENT || eventType == XMLStreamConstants.PROCESSING_INSTRUCTION)) {
          materializingContext.processNamecodeInterning(materializedReader, eventType);
        }
      }
      // The event that brings depth back to the end depth is materialized above before
      // materialization stops.
      if (currentDepth == materializingEndDepth) {
        isMaterializing = false;
      }
    }

    return eventType;
  }

  protected int __next()
          throws XQueryException {

    // This is the hook that the replay reader overrides to switch its source.
    return materializedReader.next();
  }

  /** Implement {@link XQueryStreamReader#close()}.
   */
  protected void _close()
          throws XQueryException {

    materializedReader = null;
    this.xqsr = null;
    materializingReader = null;
    materializingContext = null;
  }
}
