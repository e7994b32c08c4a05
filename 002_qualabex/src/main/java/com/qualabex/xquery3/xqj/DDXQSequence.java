package com.qualabex.xquery3.xqj;

import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQSequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * <code>DDXQSequence</code> is a generic, scrollable container of XQItems that
 * can be considered as a sequence.
 */
class DDXQSequence extends DDXQAbstractSequence implements XQSequence
{

  /**
   * The list is kept, not copied. All its items are attached as children, and length and fetch
   * count both equal its size, so everything counts as already fetched.
   */
  protected DDXQSequence(ArrayList cache)
  {
    super(null, null, true);
    assert cache != null;
    _sequenceCache = cache;
    // There is no parent, so the sequence is its own lock.
    _mutex = this;
    Iterator items = _sequenceCache.iterator();
    while (items.hasNext()) {
      DDXQItem item = (DDXQItem) items.next();
      addChild(item);
    }
    _length = cache.size();
    _positionFetch = _length;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#getSerializationParameters(java.util.Properties)
   */
  protected Properties getSerializationParameters(Properties p)
  {
    // Without a parent expression, only the given properties or the defaults apply.
    return (p == null) ? DEFAULT_PROPERTIES : p;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#_retrieve()
   */
  protected void _retrieve() throws XQException
  {
    // nothing to fetch, all items are already cached
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#_retrieve(int)
   */
  protected void _retrieve(int pos) throws XQException
  {
    // nothing to fetch, all items are already cached
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#_position(int)
   */
  protected void _position(int pos) throws XQException
  {
    // Same clamping as result sequences; with a length of 2, pos 5 gives 3.
    if (_length == 0) {
      _positionCursor = POSITION_BEFORE_FIRST;
    } else if (pos < 0) {
      _positionCursor = POSITION_BEFORE_FIRST;
    } else if (_length != LENGTH_UNKNOWN && pos > _length) {
      _positionCursor = _length + 1;
    } else {
      _positionCursor = pos;
    }

    _isRetrieved = false;
  }

  protected String getClosedErrorIdentifier()
  {
    return "XQJ0023";
  }

  public void close() throws XQException
  {
    synchronized (_mutex) {
      if (isClosed()) {
        return;
      }
      // There is no plan iterator or bindings to release, only the closed state to set.
      doClose();
    }
  }

}
