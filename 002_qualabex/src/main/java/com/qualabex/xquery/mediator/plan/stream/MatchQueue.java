package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.util.XQueryException;

/** 
  * Base class for the queue holding the items matching the given tupleRef.
  */

abstract class MatchQueue {
  
  /** Flag indicating whether items exist in this queue for the current tuple. */
  public boolean hasItems;

  /** Method for returning the head item as an item.
    */
  public abstract Item popAsItem()
          throws XQueryException;
  
  /** Method for returning the value of all the queued items as a
    * materialized sequence.
    */
  public abstract Value popAsValue()
          throws XQueryException;
  
  /** Clears the queue.
    */
  public abstract void clearQueue()
          throws XQueryException;

}
