package com.qualabex.xmlconverter.platform;

import com.qualabex.xmlconverter.interfaces.IFinishable;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * FinishedListenerQueue calls a set of IFinishable listeners.
 * It acts as a queue of listeners
 * who are notified when an operation has been finished.
 * Note that the listeners must not be added or removed from within a
 * callback.
 */
public class FinishedListenerQueue
{
  /** 
   * List of attached listeners.
   */
  private LinkedList<IFinishable> m_handlers;

  /** 
   * Add a new listener to the queue.
   * @param listener new listener to be added.
   */
  public void addListener(final IFinishable listener)
  {
	// A null list means there are no listeners.
	if(m_handlers == null)
	{
	  m_handlers = new LinkedList<IFinishable>();
	}

	// Duplicates are kept and notified once per entry. removeListener drops only one copy.
	m_handlers.addLast(listener);
  }

  /** 
   * Remove the given listener from the queue (if exists)
   * @param listener listener, which needs to be removed.
   */
  public void removeListener(final IFinishable listener)
  {
	if(m_handlers != null)
	{
	  m_handlers.remove(listener);
	}
  }

  /**
   * Send a finish event to the listener's queue.
   * @throws IOException if a listener fails.
   */
  public void sendFinished()
	throws IOException
  {
	/*
	 * If there are no callbacks to send, this is a noop
	 */
	if(m_handlers != null)
	{
	  /*
	   * Detach the list before notifying, so the listeners are
	   * notified only once.
	   */
	  LinkedList<IFinishable> h = m_handlers;
	  // Once finished is sent, the queue is empty. A listener added during a callback goes into a
	  // new list and waits for the next sendFinished.
	  m_handlers = null;

	  // Listeners run in the order they were added. An IOException from one skips the rest, whose
	  // list is already dropped.
	  Iterator<IFinishable> iter = h.iterator();
	  while(iter.hasNext())
	  {
		(iter.next()).finished();
	  }
	}
  }

  /** 
   * Remove all listeners from the queue.
   */
  public void removeAllListeners()
  {
	m_handlers = null;
  }
}
