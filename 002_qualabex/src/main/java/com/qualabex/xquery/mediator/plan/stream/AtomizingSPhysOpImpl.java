/*
 * Atomizes each value a child plan operator produces. next() pulls a value from the child: a
 * singleton is atomized at once into a new SItem, while a multi-item value is wrapped in
 * AtomizingSSequence, which atomizes each item as it is pulled. An item that already holds a
 * materialized Item goes through the shared atomizer function. An item still positioned on a
 * stream reader is atomized by reading its events and joining their text into an untyped atomic
 * value. Empty stream text comes back as the ZERO_LENGTH marker, which callers test by identity.
 */
package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.saxon.expr.Atomizer;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.SingletonIterator;
import com.qualabex.xquery.saxon.value.AtomicValue;
import com.qualabex.xquery.saxon.value.UntypedAtomicValue;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.FastStringBuffer;
import com.qualabex.xquery.util.XQueryException;

class AtomizingSPhysOpImpl extends SPhysicalOperatorImpl {

  private final SPhysicalOperator child;

  public AtomizingSPhysOpImpl(int opId, String targetVariable, SPhysicalOperator child) {
    super(opId, targetVariable, null);
    assert child != null;
    this.child = child;
  }

  @Override
  public void execute(SExecutionContext scontext) throws XQueryException {
    // Only the child needs starting, because this operator keeps nothing in the execution context
    // between calls.
    child.execute(scontext);
  }


  @Override
  public boolean applyXmlProjection() {
    return false;
  }

  /**
   * There is nothing to reset, since all atomization state lives in the values this operator
   * returns.
   */
  @Override
  public void streamableSourceChanged(SExecutionContext scontext) throws XQueryException
  {}


  @Override
  public SValueRepresentation next(SExecutionContext scontext) throws XQueryException {

    SValueRepresentation val = child.next(scontext);
    // A null from the child means the child is exhausted, and that null is passed on unchanged.
    if(val == null) {
      return null;
    }

    SItem sitem;

    // The singleton path allocates a fresh SItem on every call, unlike AtomizingSSequence, which
    // reuses one holder.
    if((sitem = val.trySingleton()) != null)
      return new SItem(atomizeSItem(sitem, scontext.plan.planExceptionFactory));

    return new AtomizingSSequence(val.iterate(), scontext.plan.planExceptionFactory);
  }


  @Override
  public String getOperatorName() {
    return "AtomizingSPhysOpImpl";
  }


  @Override
  public void log(SPhysicalOperator.LoggerContext loggerContext) throws XQueryException {

    addCommonLoggingAttributes(loggerContext);
    loggerContext.beginOperator(getOperatorName());
    child.log(loggerContext);
    loggerContext.endOperator();
  }

  /* ========================================================================================== */

  static class AtomizingSSequence extends AbstractSSequence {

    /**
     * Set to null once the wrapped sequence reports its end, so later nextItem calls return null
     * without touching it again.
     */
    private SSequence seq;
    /**
     * Reused holder: each nextItem overwrites its item, so a caller must finish with the returned
     * SItem before asking for the next one.
     */
    private SItem atomizedItem;
    private SExecutionContext.PlanExceptionFactory planExceptionFactory;

    public AtomizingSSequence(SSequence seq, SExecutionContext.PlanExceptionFactory planExceptionFactory)
    {
      assert seq != null;
      this.seq = seq;
      this.atomizedItem = new SItem();
      assert planExceptionFactory != null;
      this.planExceptionFactory = planExceptionFactory;
    }

    @Override
    public SItem nextItem()
      throws XQueryException
    {
      if(seq == null) return null;

      SItem sitem = seq.nextItem();

      if(sitem == null) {
        seq = null;
        return null;
      }
      
      // Atomizing a streamed item moves its reader through the node's events, so the source item
      // cannot be read again afterwards.
      atomizedItem.item = atomizeSItem(sitem, planExceptionFactory);
      return atomizedItem;
    }
  }

  /* ========================================================================================== */

  private final static Atomizer.AtomizingFunction atomizer = Atomizer.AtomizingFunction.getInstance();

  /**
   * An SItem holds either a materialized item or a stream reader, not both, as the asserts
   * require. Stream text becomes an untyped atomic value, and the ZERO_LENGTH marker maps to the
   * shared zero-length constant, so empty text allocates no new value.
   */
  static Item atomizeSItem(SItem sitem, SExecutionContext.PlanExceptionFactory planExceptionFactory)
    throws XQueryException
  {
    assert sitem != null;

    if(sitem.item != null) {
      assert sitem.xsr == null;
      return atomizeItem(sitem.item, planExceptionFactory);
    }


    assert sitem.xsr != null;
    CharSequence value = atomizeStream(sitem, planExceptionFactory);
    return value == ZERO_LENGTH ? UntypedAtomicValue.ZERO_LENGTH_UNTYPED
                                : new UntypedAtomicValue(value);
  }


  /**
   * Atomize a node, and return the atomized value converted
   * to a CharSequence.
   */
  static CharSequence atomizeSItemCS (SExecutionContext scontext, SItem sitem, FastStringBuffer buf)
    throws XQueryException
  {
    // A materialized item returns its atomic string value directly, and buf is left untouched in
    // that case.
    if(sitem.item != null) {
      Item item = atomizeItem(sitem.item, scontext.plan.planExceptionFactory);
      assert item instanceof AtomicValue;

      return item.getStringValueCS();
    }

    // The caller's buffer is cleared and filled in place, so the returned CharSequence may be that
    // same buffer and holds only until the buffer is reused.
    buf.clear();
    return atomizeStream(sitem, scontext.plan.planExceptionFactory, buf);
  }


  /**
   * The atomizer may return either a SingletonIterator or an item; the iterator case is unwrapped
   * by taking its next item.
   */
  static Item atomizeItem(Item item, SExecutionContext.PlanExceptionFactory planExceptionFactory)
    throws XQueryException
  {
    assert item != null;
    Object o = atomizer.map(item);
    if(o instanceof SingletonIterator)
      return ((SingletonIterator)o).next();
    else return (Item)o;
  }

  /* ========================================================================================== */

  /**
   * Marker for an empty atomized value; compared by identity.
   */
  protected static CharSequence ZERO_LENGTH = "";

  /**
   * With no buffer, a subtree holding a single event yields the reader's own string, and a
   * FastStringBuffer is created only when more events follow.
   */
  static CharSequence atomizeStream(SItem sitem, SExecutionContext.PlanExceptionFactory planExceptionFactory)
    throws XQueryException
  {
    return atomizeStream(sitem, planExceptionFactory, null);
  }


  /**
   * For events 1 and 7 the reader is advanced through the subtree. Text from events 4 and 12 is
   * joined, and events 1, 2, 3 and 5 add nothing. Other top-level events are read in place without
   * moving the reader. Any unexpected event raises an internal error, and a null or empty result
   * becomes ZERO_LENGTH.
   */
  static CharSequence atomizeStream(SItem sitem, SExecutionContext.PlanExceptionFactory planExceptionFactory,
                                    FastStringBuffer buffer)
    throws XQueryException
  {
    assert sitem.xsr != null && sitem.item == null;

    CharSequence value = null;

    int event = sitem.xsr.getEventType();
    switch(event) {


      case 1:
      case 7: {

                                               // depth starts at the opening event's level change
                                               // and each later event adds its own, so zero means
                                               // the subtree's matching close was read. Example: if
                                               // the next event's modifier cancels the opening one,
                                               // depth is 0 at once, value stays null and the
                                               // result is ZERO_LENGTH.
                                               int depth = XQueryStreamReader.LevelModifier[event];

                                               String text = null;
                                               FastStringBuffer buf = buffer;

                                               event = sitem.xsr.next();
                                               depth += XQueryStreamReader.LevelModifier[event];
                                               // The first content event is handled without a
                                               // buffer when none was supplied, so a lone text
                                               // event can be returned as the reader's string with
                                               // no copy.
                                               if(depth != 0) {

                                                 switch(event) {

                                                   case 1:
                                                   case 2:
                                                     // These events add no text; an empty string is
                                                     // recorded so that a buffer created later starts
                                                     // from an empty string rather than from null.
                                                     if(buf == null) text = "";
                                                     break;

                                                   case 3:
                                                   case 5:
                                                     if(buf == null) text = "";
                                                     break;

                                                   case 4:
                                                     if(buf == null)
                                                       text = sitem.xsr.getText();
                                                     else
                                                       buf.append(sitem.xsr.getText());
                                                     break;

                                                   // Event 12 is read as a string when there is no
                                                   // buffer, and otherwise appended from the reader's
                                                   // character array.
                                                   case 12:
                                                     if(buf == null)
                                                       text = sitem.xsr.getText();
                                                     else
                                                       buf.append(sitem.xsr.getCharactersArray());
                                                     break;

                                                   default:
                                                     throw planExceptionFactory.createIntenalError();
                                                 }

                                                 event = sitem.xsr.next();
                                                 depth += XQueryStreamReader.LevelModifier[event];
                                                 if(depth != 0) {

                                                   // more than one event in the subtree: collect into a buffer
                                                   if(buf == null) {
                                                     // The first event's text seeds the new buffer and
                                                     // text is cleared, so the final choice below picks
                                                     // the buffer.
                                                     buf = new FastStringBuffer(text);
                                                     text = null;
                                                   }
                                                   else assert text == null;

                                                   // Loops until depth returns to zero, appending text
                                                   // from events 4 and 12 and skipping events 1, 2, 3
                                                   // and 5, so the reader ends on the event that closes
                                                   // the subtree.
                                                   for(;;) {

                                                     switch(event) {

                                                       case 1:
                                                       case 2:
                                                         break;

                                                       case 3:
                                                       case 5:
                                                         break;

                                                       case 4:
                                                         buf.append(sitem.xsr.getText());
                                                         break;

                                                       case 12:
                                                         buf.append(sitem.xsr.getCharactersArray());
                                                         break;

                                                       default:
                                                         throw planExceptionFactory.createIntenalError();
                                                     }

                                                     event = sitem.xsr.next();
                                                     depth += XQueryStreamReader.LevelModifier[event];
                                                     if(depth == 0) break;
                                                   }
                                                 }
                                               }

                                               // A supplied buffer is returned even when only one
                                               // event was read, so a caller passing a buffer gets
                                               // that buffer back, or ZERO_LENGTH when it stayed
                                               // empty.
                                               if(buf != null)
                                                 value = buf;
                                               else
                                                 value = text;

                                               break;
                                             }


      // Outside events 1 and 7 the value is a single event, read in place without advancing the
      // reader.
      case 3:
                                             value = sitem.xsr.getPIData();
                                             break;


      case 4:
                                             value = sitem.xsr.getText();
                                             break;

      case 5:
                                             value = sitem.xsr.getText();
                                             break;

      case 10:
                                             // Only the attribute at index 0 is read.
                                             value = sitem.xsr.getAttributeValue(0);
                                             break;

      case 11:
                                             // Event 11 carries its value as an object, which is
                                             // cast to CharSequence here, so any other object type
                                             // fails the cast.
                                             value = (CharSequence)sitem.xsr.getObject();
                                             break;

      case 12:
                                             value = sitem.xsr.getText();
                                             break;

      default:
                                             throw planExceptionFactory.createIntenalError();
    }

    // Null and empty text both map to ZERO_LENGTH, so callers can test for an empty value by
    // identity.
    if(value == null || value.length() == 0)
      value = ZERO_LENGTH;

    return value;
  }

}
