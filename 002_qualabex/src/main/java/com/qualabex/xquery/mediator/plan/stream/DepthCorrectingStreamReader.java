/*
 * Wraps a delegate stream reader positioned inside a document and replays the opening levels it
 * skipped. A name stack records each level's name. The reader first emits event 1 once for each
 * level between startDepth and the delegate's depth, reporting names from the stack. It then
 * returns 13, with the delegate installed as the resume stream. Between replayed events it answers
 * only names, prefixes, namespaces and zero counts. The other accessors, skipping and every
 * materialization method throw IllegalStateException.
 */
package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.tinytree.CharSlice;
import com.qualabex.xquery.stream.AbstractXQueryStreamReader;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

class DepthCorrectingStreamReader extends AbstractXQueryStreamReader
  implements  SXQueryStreamReader,
              MaterializingSXQueryStreamReader {

  /**
   * Start events still to replay; each replay decrements it, and at 0 the delegate takes over.
   */
  private int nrOfLevels;

  private final TripleStack nameStack;
  /**
   * Index into nameStack of the level the name accessors report; it advances with each replayed
   * event.
   */
  private int nameStackIx;

  // Whether the delegate's current event was read by the previous reader of the item.
  private final boolean delegateEventRead;


  public DepthCorrectingStreamReader(int startDepth,
                                     int currentDepth,
                                     SXQueryStreamReader sdelegate,
                                     TripleStack nameStack,
                                     boolean delegateEventRead)
  {
    setResumeStream(sdelegate);
    this.delegateEventRead = delegateEventRead;

    assert startDepth >= 0 && currentDepth >= startDepth;
    assert nameStack != null;

    assert LevelModifier[sdelegate.getEventType()] >= 0;

    this.nameStack = nameStack;

    // Levels from startDepth to currentDepth are replayed, except that a level raised by the
    // delegate's own current event is left to the delegate. Example: startDepth 2, currentDepth 5
    // and a delegate on an event with a positive modifier give 5 - 2 - 1 = 2 levels to replay.
    nrOfLevels = currentDepth - startDepth;
    if(LevelModifier[sdelegate.getEventType()] > 0)
      nrOfLevels--;

    // Index startDepth - 1 names the reader's initial event, each replay moves one entry up, and
    // the assert bounds the stack size against the entries that will be read.
    nameStackIx = startDepth - 1;
    assert nameStack.size >= nameStackIx + nrOfLevels;

    // Event 7 is used only when startDepth is 1 and that level has no name, a document. Otherwise the
    // reader starts on event 1.
    eventType = nameStackIx == 0 && nameStack.localName[0] == null ? 7 : 1;
  }


  @Override
  protected int _next() throws XQueryException {

    // replay the missing start events from the name stack
    if(nrOfLevels != 0) {

      // A replay always follows either the initial event or an earlier replay, so the current
      // event here is 1 or 7.
      assert eventType == 1 || eventType == 7;

      eventType = 1;

      nrOfLevels--;
      nameStackIx++;

      return eventType;
    }


    XQueryStreamReader resultStream = getResumeStream();

    // A delegate event that does not change the level is skipped before control returns to the
    // delegate when the previous reader of the item read it, not when the delegate was read on to it
    // past the end of the node that reader handed out.
    if(delegateEventRead && LevelModifier[resultStream.getEventType()] == 0)
      resultStream.next();


    // Once every level is replayed, 13 is returned and the delegate from the constructor is left
    // as the resume stream.
    return 13;
  }



  @Override
  public int getAttributeAtomicType(int index) {
    throw new IllegalStateException();
  }


  /**
   * Replayed events carry no attributes or namespace declarations, so the counts are 0 and the
   * per-index accessors throw.
   */
  @Override
  public int getAttributeCount() {
    return 0;
  }


  @Override
  public String getAttributeLocalName(int index) {
    throw new IllegalStateException();
  }


  @Override
  public String getAttributeNamespace(int index) {
    throw new IllegalStateException();
  }


  @Override
  public Comparable getAttributeNodeId(int index) {
    throw new IllegalStateException();
  }


  @Override
  public Object getAttributeObject(int index) {
    throw new IllegalStateException();
  }


  @Override
  public String getAttributePrefix(int index) {
    throw new IllegalStateException();
  }


  @Override
  public String getAttributeValue(int index) {
    throw new IllegalStateException();
  }


  @Override
  public CharSlice getCharactersArray() {
    throw new IllegalStateException();
  }


  /**
   * Name accessors read the stack entry of the level currently being replayed.
   */
  @Override
  public String getLocalName() {
    return nameStack.localName[nameStackIx];
  }


  @Override
  public int getNamespaceCount() {
    return 0;
  }


  @Override
  public String getNamespacePrefix(int index) {
    throw new IllegalStateException();
  }


  @Override
  public String getNamespaceURI(int index) {
    throw new IllegalStateException();
  }


  @Override
  public String getNamespaceURI() {
    return nameStack.uri[nameStackIx];
  }


  @Override
  public Comparable getNodeId() {
    throw new IllegalStateException();
  }


  @Override
  public Object getObject() {
    throw new IllegalStateException();
  }


  @Override
  public int getObjectAtomicType() {
    throw new IllegalStateException();
  }


  @Override
  public String getPIData() {
    throw new IllegalStateException();
  }


  @Override
  public String getPITarget() {
    throw new IllegalStateException();
  }


  @Override
  public String getPrefix() {
    return nameStack.prefix[nameStackIx];
  }


  @Override
  public String getText() {
    throw new IllegalStateException();
  }


  @Override
  public void preserveNamespaces() throws XQueryException {
    throw new IllegalStateException();
  }


  /**
   * Reports no skip support, matching skipElement, which throws.
   */
  @Override
  public boolean supportsSkipElement() {
    return false;
  }


  @Override
  public void skipElement() throws XQueryException {
    throw new IllegalStateException();
  }


  @Override
  public int getCurrentDepth() {
    throw new IllegalStateException();
  }

  @Override
  public boolean isStreamingSubview() {
    throw new IllegalStateException();
  }

  /**
   * Marks the reader as depth correcting and not materializing; all of the materialization methods
   * below throw.
   */
  @Override
  public boolean isDepthCorrecting() {
    return true;
  }

  @Override
  public boolean isMaterializing() {
    return false;
  }


  @Override
  public Item startMaterialization(boolean materializeOnNext,
                                   MaterializingSXQueryStreamReader.NamespaceContext namespaceContext)
    throws XQueryException
  {
    throw new IllegalStateException();
  }


  @Override
  public int getCurrentMaterializedEventAsNodeNumber() {
    throw new IllegalStateException();
  }


  @Override
  public Item getCurrentMaterializedEventAsItem() {
    throw new IllegalStateException();
  }


  @Override
  public void materializeCurrentEvent() throws XQueryException {
    throw new IllegalStateException();
  }


  @Override
  public void endMaterialization(boolean partial) throws XQueryException {
    throw new IllegalStateException();
  }


  @Override
  public boolean isPartiallyMaterialized() {
    throw new IllegalStateException();
  }
}
