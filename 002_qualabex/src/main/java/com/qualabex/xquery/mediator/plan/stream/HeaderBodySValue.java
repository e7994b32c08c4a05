package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

/**
 * Exposes the items of an SXTupleSequence as stream readers. Each iterate() starts a new sequence
 * that first resumes the item left by the previous one, cut back to that item's start depth.
 */
class HeaderBodySValue implements SValueRepresentation {

  private SXTupleSequence seq;
  
  private SItem current;
  
  private int currentStartDepth;
  
  HeaderBodySValue(SXTupleSequence seq) {
    assert seq != null;
    this.seq = seq;
    currentStartDepth = -1;
    assert seq.scontext.shared.levelCorrectingNameStack!=null;
  }
  
  @Override
  public int getQuantifier() {
    return seq.scontext.plan.isLet ? 3 : 1;
  }

  @Override
  public SItem trySingleton() throws XQueryException {
    // items are only available through iterate()
    return null;
  }

  @Override
  public SSequence iterate() {
    return new HeaderBodySSequence();
  }
    
  class HeaderBodySSequence extends AbstractSSequence {
    
    private boolean beforeFirst = true;
    
    @Override
    public SItem nextItem() throws XQueryException {
      if (beforeFirst) {
        beforeFirst = false;
        if (current!=null) {
          if (current.xsr==null) return current;
          // depth modifier
          SItem sitem = depthCorrected(current, currentStartDepth);
          if (sitem!=null) return sitem;
        }
      }      
      current = seq.nextItem();
      if (current==null) return null;
      
      // Saxon items are wrapped, so every returned item has a reader and a recorded start depth.
      if (current.xsr==null) {
        assert current.item!=null;
        current = new SItem(seq.scontext.shared
            .materializingContext
            .createSaxonToSXQueryStreamReader(current.item));
      }
      
      assert current.xsr!=null;
      currentStartDepth = current.xsr.getCurrentDepth();
      return current;
    }      
  }
  
  /**
   * Skips depth-lowering events until one level above startDepth. Returns null when the item is
   * finished, and wraps the reader when it sits deeper than startDepth.
   */
  private SItem depthCorrected(SItem sitem, int startDepth) throws XQueryException {
    assert sitem.xsr!=null && sitem.item==null;
    assert startDepth >= 0;
    int eventType = sitem.xsr.getEventType();
    boolean inResultItem = XQueryStreamReader.LevelModifier[eventType]<0;
    int currentDepth = sitem.xsr.getCurrentDepth();
    while (XQueryStreamReader.LevelModifier[eventType]<0
        && currentDepth + 1 != startDepth
        ) {
        eventType = sitem.xsr.next();
        currentDepth = sitem.xsr.getCurrentDepth();
    }
    assert (currentDepth + 1 >= startDepth);
    if (eventType == 0
        || inResultItem && currentDepth + 1 == startDepth) { // we are one level above the start depth and we are inside
                                                              // the result item
        return null;
    }
    if (currentDepth > startDepth || inResultItem && currentDepth == startDepth) {
        // The name stack holds the levels of the document reader; a reader of a built tree, also below
        // the projecting readers of paths, takes the names of its levels from the tree. A reader of a
        // path over a for item counts its depth from that item, so the names stand as many levels
        // deeper in the document reader's stack as it has open levels above the item.
        SXQueryStreamReader tree = sitem.xsr;
        while (tree instanceof ProjectingXQueryStreamReader)
          tree = ((ProjectingXQueryStreamReader) tree).getProjectedStream();
        TripleStack names = tree instanceof SaxonToSXQueryStreamReader
            ? ((SaxonToSXQueryStreamReader) tree).getOpenLevelNames(startDepth, currentDepth) : seq.scontext.shared.levelCorrectingNameStack;
        int offset = names.size - currentDepth;
        // A reader that stood on an end event was read on above to an event no reader has seen yet.
        sitem = new SItem(new DepthCorrectingStreamReader(startDepth + offset, currentDepth + offset, sitem.xsr, names, !inResultItem));
    }
    return sitem;
  }
}
