package com.qualabex.xmlconverter.platform;

import com.qualabex.xmlconverter.interfaces.ICancellable;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * ExceptionListenerQueue calls a set of ICancellable listeners.
 * It acts as a queue of listeners
 * who are notified when an exception has been thrown.
 * Note that the listeners must not be added or removed from within a
 * callback.
 */
public class ExceptionListenerQueue
{

  /** 
   * List of attached listeners.
   */
  private LinkedList<ICancellable> m_handlers;

  /** 
   * Add a new listener to the queue.
   * @param listener new listener to be added.
   */
  public void addListener(final ICancellable listener)
  {
	// A null list means there are no listeners.
	if(m_handlers == null)
	{
	  m_handlers = new LinkedList<ICancellable>();
	}

	// Duplicates are kept, so a listener added twice is called twice. removeListener drops only
	// one copy.
	m_handlers.addLast(listener);
  }

  /** 
   * Remove the given listener from the queue (if exists)
   * @param listener listener, which needs to be removed.
   */
  public void removeListener(final ICancellable listener)
  {
	if(m_handlers != null)
	{
	  m_handlers.remove(listener);
	}
  }

  /** 
   * Send the caught exception to the listeners.
   * @param t throwable object, caught exception.
   */
  public void sendException(final Throwable t)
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
	  LinkedList<ICancellable> h = m_handlers;
	  // After this the queue is empty, so a listener must be added again to hear a later
	  // exception. A listener added from inside a callback lands in a fresh list.
	  m_handlers = null;

	  // Listeners are called in the order they were added. If one throws, the rest are skipped and
	  // the list is already dropped.
	  Iterator<ICancellable> iter = h.iterator();
	  while(iter.hasNext())
	  {
		iter.next().cancel(t);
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
