package com.qualabex.xquery.xqj;

import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.serialize.Serializer;
import com.qualabex.xquery.serialize.SerializingXQueryStreamReader;
import com.qualabex.xquery.stream.AppendXQueryStreamReader;
import com.qualabex.xquery.stream.SubXQueryStreamReaderProducer;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMResult;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * An abstract base class for XQSequence implementations.
 * Provides default implementations of the cursor movement and item accessor methods.
 * 
 */
abstract class DDXQAbstractSequence extends AbstractContext {

  /**
   * Default serialization properties used throughout the XQJ implementation.
   */
  protected final static Properties DEFAULT_PROPERTIES = new Properties();

  /**
   * Number of items when the length of the sequence is not known.
   */
  protected final static int LENGTH_UNKNOWN = -1;

  /**
   * Position of an XQSequence positioned before the first item.
   */
  protected final static int POSITION_BEFORE_FIRST = 0;

  /**
   * A mutex object for thread collaboration.
   * <p>
   * Synchronization Strategy:
   * <ul>
   * <li>Method <code>checkRetrieved</code> is protected, must be called
   * within a synchronized block.</li>
   * <li>Protected methods <code>_*</code> are not synchronized. They are either
   * called within a synchronized block, or need not to be synchronized (e.g.,
   * when the method modifies no data shared among multiple threads.</li>
   * <li>Methods which are part of the public API are synchronized.</li>
   * </ul>
   */
  protected Object _mutex;

  /**
   * Indicates whether this sequence is scrollable or not.
   */
  protected boolean _isScrollable;

  // ---------------------------
  // Members related to sequence
  // ---------------------------

  /**
   * Stores items of the sequence.
   */
  protected ArrayList _sequenceCache = null;

  /**
   * The item which the cursor is on.
   */
  protected DDXQAbstractItem _currentItem = null;

  /**
   * Position of the cursor.
   */
  protected int _positionCursor = POSITION_BEFORE_FIRST;

  /**
   * Position of the farthest item fetched.
   */
  protected int _positionFetch = 0;

  /**
   * Number of items in the sequence.
   */
  protected int _length = LENGTH_UNKNOWN;

  /**
   * Indicates whether the sequence has been retrieved.
   */
  // Notice that the sequence may be retrieved while _length == LENGTH_UNKNOWN,
  // e.g., when one writes items of a forward-only sequence.
  protected boolean _isRetrieved = false;

  // -------------------------
  // Constructor
  // -------------------------

  /**
   * Creates a new sequence. The sequence is not retrieved, is not closed, has
   * length unknown, and is positioned before the first item.
   *
   * @param mutex
   *          the mutex object to be synchronized by methods
   * @param parent
   *          the parent context of this sequence
   * @param scrollable
   *          indicates whether the sequence is scrollable or not
   */
  protected DDXQAbstractSequence(Object mutex, AbstractContext parent,
      boolean scrollable) {
    // Every public method locks this mutex object. Sequences built with the same object therefore
    // exclude one another.
    super(parent);

    _mutex = mutex;
    _isScrollable = scrollable;
  }

  // -------------------------
  // Protected utility methods
  // -------------------------

  /**
   * Checks whether the sequence may be retrieved and marks a forward-only
   * sequence as retrieved.
   * <p>
   * Protected, must be synchronized.
   */
  protected void checkRetrieved() throws XQException {
    // Check whether the sequence is retrieved.
    if (_isScrollable) {
      // A scrollable sequence is always retrievable
      return;
    } else {
      // Check for a forward-only sequence
      if (_isRetrieved) {
        // A forward-only sequence can be consumed only once; any second retrieval attempt fails.
        throw Util.createXQException("XQJ0008");
      } else {
        // The first retrieval of a forward-only sequence marks it, so the next one is rejected
        // above.
        _isRetrieved = true;
      }
    }
  }

  /**
   * Checks whether <code>getItem</code> can be called on a certain sequence.
   */
  protected void checkCurrentItem() throws XQException {
    // Not on a valid item
    if (!isOnItem()) {
      throw Util.createXQException("XQJ0009");
    }
  }

  /**
   * Checks whether a sequence is scrollable or not, which can be used by scrollable XQSequence implementations.
   */
  protected void checkScrollable() throws XQException {
    // Check whether the sequence is scrollable.
    if (!_isScrollable) {
      throw Util.createXQException("XQJ0022");
    }
  }

  /**
   * Retrieves all items in the sequence if necessary during the construction of
   * the sequence.
   * <p>
   * Protected, must be called within a synchronized block.
   */
  protected abstract void _retrieve() throws XQException;

  /**
   * Retrieves necessary items to move the cursor when it is at a desired
   * position during the construction of the sequence.
   * <p>
   * Protected, must be called within a synchronized block.
   */
  protected abstract void _retrieve(int position) throws XQException;

  /**
   * Move the cursor to in a sequence at a specified position, assuming the
   * items have been retrieved when necessary.
   * <p>
   * Protected, must be called within a synchronized block.
   */
  protected abstract void _position(int position) throws XQException;

  /**
   * Positions the <code>XQSequence</code> cursor on an item at the specified position. Reuseable method for
   * <code>XQSequence.absolute(int)</code>, <code>first()</code> and <code>last()</code>.
   * 
   * @param itempos
   *          the item position to be used; may be relative to the start or end of the sequence.
   * @return <code>true</code> if the sequence is on an item at the specified position and <code>false</code>
   *         otherwise.
   */
  protected boolean _absolute(int itempos) throws XQException {
    int newPosition;
    if (itempos < 0) { // Relative to the end of the sequence
      _retrieve();
      // Converts a negative position, counted from the end, into a 1-based one; the full retrieve
      // above makes _length known first. With 5 items, -1 gives 5 (last), -5 gives 1 and -6 gives
      // 0 (before first).
      newPosition = _length + itempos + 1;
    } else {
      // Non-negative positions only need items up to that position fetched; 0 means before first.
      _retrieve(itempos);
      newPosition = itempos;
    }
    _position(newPosition);
    return isOnItem();
  }

  /**
   * Called with null from writeSequenceToResult; otherwise it receives the caller's properties
   * unchanged.
   */
  protected abstract Properties getSerializationParameters(Properties props);

  // --------------------
  // Methods of XQSequence
  // --------------------

  public boolean isScrollable() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      return _isScrollable;
    }
  }

  public boolean next() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      int newPosition = 0;
      // Move the cursor to the next position
      if (_length != LENGTH_UNKNOWN) {
        // _length >= 0
        if (_positionCursor == _length + 1 || _length == 0) {
          return false;
        }
      }
      newPosition = _positionCursor + 1;
      // Items must be fetched up to the new position before the cursor can be placed on it.
      _retrieve(newPosition);
      _position(newPosition);
      return isOnItem();
    }
  }

  public boolean previous() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();
      // At position 0 the cursor cannot go further back, so it stays where it is.
      if (_positionCursor == POSITION_BEFORE_FIRST) {
        return false;
      }
      int newPosition = _positionCursor - 1;
      _position(newPosition);
      return isOnItem();
    }
  }

  public int count() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();
      // Only an unknown length forces the rest of the sequence to be fetched; a known length is
      // returned as is.
      if (_length == LENGTH_UNKNOWN) {
        // Retrieve the rest of the items
        _retrieve();
      }
      return _length;
    }
  }

  public boolean first() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();
      // first is absolute position 1; beforeFirst below uses position 0 to reset the cursor.
      return _absolute(1);
    }
  }

  public boolean last() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();
      return _absolute(-1);
    }
  }

  public void beforeFirst() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();
      _absolute(0);
    }
  }

  public void afterLast() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();
      // Position the cursor after the last item
      _retrieve();
      // _length + 1 is the after-last position. The full retrieve above is what makes _length a
      // real count here.
      _position(_length + 1);
    }
  }

  public boolean relative(int itempos) throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();
      // The sum may be negative or past the end. It is passed unchecked to _retrieve and
      // _position, which must cope with out-of-range positions.
      int newPosition = _positionCursor + itempos;
      _retrieve(newPosition);
      _position(newPosition);
      return isOnItem();
    }
  }

  public boolean absolute(int position) throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();
      return _absolute(position);
    }
  }

  public int getPosition() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();
      return _positionCursor;
    }
  }

  // _isAfterLast must be called in a synchronized context.
  private boolean _isAfterLast() {
    // Only possible once the number of items in the sequence is known.
    return (_length != LENGTH_UNKNOWN && _positionCursor == _length + 1);
  }

  public boolean isAfterLast() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();
      return _isAfterLast();
    }
  }

  public boolean isBeforeFirst() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();
      // Determine whether the sequence is empty
      _retrieve(1);
      if (_length == 0) {
        return false;
      } else {
        return _positionCursor == POSITION_BEFORE_FIRST;
      }
    }
  }

  public boolean isFirst() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();
      // Needs no retrieval, because position 1 is the first item whatever the length.
      return (_positionCursor == 1);
    }
  }

  public boolean isLast() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkScrollable();
      _retrieve();
      // An empty sequence has no last item. Without the zero test, a cursor at 0 would match a
      // length of 0.
      return (_length != 0 && _positionCursor == _length);
    }
  }

  public boolean isOnItem() throws XQException {
    // not(beforefirst) and not(afterlast)
    synchronized (_mutex) {
      checkClosed();

      // Position 0 is before first. After-last can only be recognized once the length is known, so
      // with an unknown length any nonzero position counts as on an item.
      return (_positionCursor != POSITION_BEFORE_FIRST && !_isAfterLast());
    }
  }

  /**
   * Not synchronized; it reads the flag without taking the mutex.
   */
  boolean isRetrieved() throws XQException {
    return _isRetrieved;
  }
  
  /**
   * Returns the length of this sequence.
   * <p>
   * Note: The sequence will <em>not</em> be retrieved from the underlying data source when retrieving the length.
   * 
   * @return the length of this sequence. A length of -1 indicates that the length is not known.
   */
  int getLength() {
	  // Not synchronized and never fetches, so the value is -1 until the length has been learned.
	  return _length;
  }

  /**
   * Returns the <code>XQueryStreamReader</code> associated with the internal data stream of this sequence.
   */
  XQueryStreamReader getXQueryStreamReader() throws XQException {
    // Each call builds a fresh producer that starts from the current cursor state, not from the
    // start of the sequence.
    return new AppendXQueryStreamReader(new CachedSequenceProducer(this));
  }

  /**
   * Produces a stream reader for each item of the sequence in turn.
   */
  static class CachedSequenceProducer implements
      SubXQueryStreamReaderProducer {
	
    private DDXQAbstractSequence _sequence;
    private int current = 0;

    public CachedSequenceProducer(DDXQAbstractSequence sequence) {
      _sequence = sequence;
    }
    
	@Override
	public XQueryStreamReader getNextSubXQueryStreamReader()
			throws XQueryException {
	    try {
	        // The counter is bumped on every call, so only the very first call takes this branch.
	        if (current++ == 0) {
	          // On the first call, reuse the current item if the cursor is already on one
	          if (_sequence.isRetrieved() || !_sequence.isOnItem()) {
	              // An empty remainder yields null at once, which ends the appended stream with no
	              // items.
	              if (!_sequence.next()) {
	                return null;
	              }
	          }
	          DDXQAbstractItem item = (DDXQAbstractItem) _sequence.getItem();
	          return item.getXQueryStreamReader();
	        } else {
	          if (_sequence.next()) {
	              DDXQAbstractItem item = (DDXQAbstractItem) _sequence.getItem();
	              return item.getXQueryStreamReader();
	          } else {
	              return null;
	          }
	        }
	    } catch (XQException e) {
	        // The producer interface only allows XQueryException, so XQJ failures are wrapped
	        // here.
	        throw new XQueryException(e);
	    }
	}	  
  }
  
  public XMLStreamReader getSequenceAsStream() throws XQException {
    synchronized (_mutex) {
      try {
        checkClosed();
        checkRetrieved();
        // checkRetrieved runs before the reader is built, so a forward-only sequence counts as
        // consumed even if the caller never reads the stream.
        return new XQueryStreamReaderToXMLStreamReader(getXQueryStreamReader(), this, _mutex);
      } catch (XQueryException e) {
        throw Util.createXQException(e, getExecutionContext());
      }
    }
  }

  public String getSequenceAsString(Properties props) throws XQException {
    synchronized (_mutex) {
      XQueryStreamReader reader = null;
      try {
        checkClosed();
        checkRetrieved();
        reader = getXQueryStreamReader();
        return Serializer.serialize(reader, getSerializationParameters(props));
      } catch (XQueryException e) {
        throw Util.createXQException(e, getExecutionContext());
      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (XQueryException e) {
            // Ignore it
          }
        }
      }
    }
  }

  public void writeSequence(OutputStream outputStream, Properties props)
      throws XQException {
    synchronized (_mutex) {
      try {
        checkClosed();
        // Null arguments are rejected before checkRetrieved, so a bad call does not use up a
        // forward-only sequence. The same order is kept in the other write methods.
        Util.checkNullParam(outputStream);
        checkRetrieved();
        // As in getSequenceAsString, the reader created here is closed by this method.
        XQueryStreamReader reader = getXQueryStreamReader();
        try {
          Serializer.serialize(reader, outputStream, getSerializationParameters(props));
        } finally {
          try {
            reader.close();
          } catch (XQueryException e) {
            // Ignore it
          }
        }
      } catch (XQueryException e) {
        throw Util.createXQException(e, getExecutionContext());
      }
    }
  }

  public void writeSequence(Writer writer, Properties props) throws XQException {
    synchronized (_mutex) {
      try {
        checkClosed();
        Util.checkNullParam(writer);
        checkRetrieved();
        XQueryStreamReader reader = getXQueryStreamReader();
        try {
          Serializer.serialize(reader, writer, getSerializationParameters(props));
        } finally {
          try {
            reader.close();
          } catch (XQueryException e) {
            // Ignore it
          }
        }
      } catch (XQueryException e) {
        throw Util.createXQException(e, getExecutionContext());
      }
    }
  }

  public void writeSequenceToSAX(ContentHandler contentHandler) throws XQException {
    synchronized (_mutex) {
      checkClosed();
      Util.checkNullParam(contentHandler);
      checkRetrieved();
      LexicalHandler lexicalHandler = null;
      if (contentHandler instanceof LexicalHandler) {
        lexicalHandler = (LexicalHandler) contentHandler;
      }
      XQueryStreamReaderToSAX.write(getXQueryStreamReader(), contentHandler,
          lexicalHandler);
    }
  }

  public void writeSequenceToResult(Result result) throws XQException {
    synchronized (_mutex) {
      checkClosed();
      Util.checkNullParam(result);
      checkRetrieved();
      XQueryStreamReader reader = null;
      // A DOMResult gets the reader wrapped in a SerializingXQueryStreamReader; other Result kinds
      // get the plain reader.
      if (result instanceof DOMResult) {
        reader = new SerializingXQueryStreamReader(getXQueryStreamReader());
      } else {
        reader = getXQueryStreamReader();
      }
      // A null property set is passed, so getSerializationParameters must accept null.
      DDXQDataFactory.writeXQueryStreamReaderToResult(getExecutionContext(),
          result, reader, getSerializationParameters(null));
    }
  }

  // ----------------------
  // Protected methods and members related to XQItemAccessor
  // ----------------------

  // Utility method: prepareForRetrieval must be called in a synchronized context.
  private void prepareForRetrieval() throws XQException {
      // The cursor is 1-based and the cache is 0-based, so position 1 reads index 0. Callers must
      // already have checked that the cursor is on an item, or the index is out of range.
      _currentItem = (DDXQAbstractItem) _sequenceCache.get(_positionCursor - 1);
  }

  private void standardItemChecks() throws XQException {
      // Check the state of the sequence first
      checkClosed();
      // The cursor check comes before checkRetrieved, so a call made while off an item throws
      // without marking a forward-only sequence as consumed.
      checkCurrentItem();
      // For a forward-only sequence this marks it retrieved on the first accessor call, and any
      // later item or sequence access throws.
      checkRetrieved();    	  
  }

  /**
   * Returns the underlying <code>Item</code> object of the current item.
   * <p>
   * Package-private, must be synchronized.
   */
  Item getInternalItem() throws XQException {
    // Prepare necessary variables for retrieval
    prepareForRetrieval();

    // Do the actual retrieval
    return _currentItem.getInternalItem();
  }

  /**
   * Returns the cached item.
   * <p>
   * Protected, must be synchronized.
   */
  protected XQItem _getItem() throws XQException {
    // Prepare necessary variables for retrieval
    prepareForRetrieval();

    // Do the actual retrieval
    return (XQItem) _currentItem;
  }

  // ----------------------
  // Methods of XQItemAccessor
  // ----------------------

  public final boolean getBoolean() throws XQException {
    synchronized (_mutex) {
      standardItemChecks();

      return _getBoolean();
    }
  }

  /**
   * Returns the current item as a <code>boolean</code> data type value.
   * <p>
   * Protected, must be called within a synchronized block.
   */
  protected boolean _getBoolean() throws XQException {
    // Prepare necessary variables for retrieval
    prepareForRetrieval();

    // Do the actual retrieval
    return _currentItem.getBoolean();
  }

  public final byte getByte() throws XQException {
    synchronized (_mutex) {
      standardItemChecks();

      return _getByte();
    }
  }

  /**
   * Returns the current item as a <code>byte</code> data type value.
   * <p>
   * Protected, must be called within a synchronized block.
   */
  protected byte _getByte() throws XQException {
    // Prepare necessary variables for retrieval
    prepareForRetrieval();

    // Do the actual retrieval
    return _currentItem.getByte();
  }

  public final double getDouble() throws XQException {
    synchronized (_mutex) {
      standardItemChecks();

      return _getDouble();
    }
  }

  /**
   * Returns the current item as a <code>double</code> data type value.
   * <p>
   * Protected methods, must be called within a synchronized block.
   */
  protected double _getDouble() throws XQException {
    // Prepare necessary variables for retrieval
    prepareForRetrieval();

    // Do the actual retrieval
    return _currentItem.getDouble();
  }

  public final float getFloat() throws XQException {
    synchronized (_mutex) {
      standardItemChecks();

      return _getFloat();
    }
  }

  /**
   * Returns the current item as a <code>float</code> data type value.
   * <p>
   * Protected methods, must be called within a synchronized block.
   */
  protected float _getFloat() throws XQException {
    // Prepare necessary variables for retrieval
    prepareForRetrieval();

    // Do the actual retrieval
    return _currentItem.getFloat();
  }

  public final int getInt() throws XQException {
    synchronized (_mutex) {
      standardItemChecks();

      return _getInt();
    }
  }

  /**
   * Returns the current item as a <code>int</code> data type value.
   * <p>
   * Protected, must be called within a synchronized block.
   */
  protected int _getInt() throws XQException {
    // Prepare necessary variables for retrieval
    prepareForRetrieval();

    // Do the actual retrieval
    return _currentItem.getInt();
  }

  public final String getAtomicValue() throws XQException {
    synchronized (_mutex) {
      standardItemChecks();

      return _getAtomicValue();
    }
  }

  /**
   * Returns the atomic value of the current item as a <code>String</code>.
   * <p>
   * Protected methods, must be synchronized.
   */
  protected String _getAtomicValue() throws XQException {
    // Prepare necessary variables for retrieval
    prepareForRetrieval();

    // Do the actual retrieval
    return _currentItem.getAtomicValue();
  }

  public final long getLong() throws XQException {
    synchronized (_mutex) {
      standardItemChecks();

      return _getLong();
    }
  }

  /**
   * Returns the current item as a <code>long</code> data type value.
   * <p>
   * Protected, must be synchronized.
   */
  protected long _getLong() throws XQException {
    // Prepare necessary variables for retrieval
    prepareForRetrieval();

    // Do the actual retrieval
    return _currentItem.getLong();
  }

  public final Node getNode() throws XQException {
    synchronized (_mutex) {
      standardItemChecks();

      return _getNode();
    }
  }

  /**
   * Returns the current item as a <code>Node</code> data type value.
   * <p>
   * Protected, must be synchronized.
   */
  protected Node _getNode() throws XQException {
    // Prepare necessary variables for retrieval
    prepareForRetrieval();

    // Do the actual retrieval
    return _currentItem.getNode();
  }

  public final URI getNodeUri() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      // There is no checkRetrieved here, so asking for the node URI does not mark a forward-only
      // sequence as consumed. getItemType and instanceOf behave the same way.
      checkCurrentItem();

      return _getNodeUri();
    }
  }

  /**
   * Returns the current item as a <code>URI</code> referencing a <code>Node</code> data type value.
   * <p>
   * Protected, must be synchronized.
   */
  protected URI _getNodeUri() throws XQException {
    // Prepare necessary variables for retrieval
    prepareForRetrieval();

    // Do the actual retrieval
    return _currentItem.getNodeUri();
  }

  public final Object getObject() throws XQException {
    synchronized (_mutex) {
      standardItemChecks();

      return _getObject();
    }
  }

  /**
   * Returns the current item as an <code>Object</code>.
   * <p>
   * Protected, must be called within a synchronized block.
   */
  protected Object _getObject() throws XQException {
    // Prepare necessary variables for retrieval
    prepareForRetrieval();

    // Do the actual retrieval
    return _currentItem.getObject();
  }

  public final XMLStreamReader getItemAsStream() throws XQException {
    synchronized (_mutex) {
      standardItemChecks();

      return _getItemAsStream();
    }
  }

  /**
   * Returns the current item as an <code>XMLStreamReader</code>.
   * <p>
   * Protected, must be synchronized.
   */
  protected XMLStreamReader _getItemAsStream() throws XQException {
    // Prepare necessary variables for retrieval
    prepareForRetrieval();

    // Do the actual retrieval
    return _currentItem.getItemAsStream();
  }

  public final String getItemAsString(Properties props) throws XQException {
    synchronized (_mutex) {
      standardItemChecks();

      return _getItemAsString(props);
    }
  }

  /**
   * Returns the current item as a <code>String</code> data type value.
   * <p>
   * Protected, must be synchronized.
   */
  protected String _getItemAsString(Properties props) throws XQException {
    // Prepare necessary variables for retrieval
    prepareForRetrieval();

    // Do the actual retrieval
    return _currentItem.getItemAsString(props);
  }

  public final short getShort() throws XQException {
    synchronized (_mutex) {
      standardItemChecks();

      return _getShort();
    }
  }

  /**
   * Returns the current item as a <code>short</code> data type value.
   * <p>
   * Protected, must be synchronized.
   */
  protected short _getShort() throws XQException {
    // Prepare necessary variables for retrieval
    prepareForRetrieval();

    // Do the actual retrieval
    return _currentItem.getShort();
  }

  public final XQItem getItem() throws XQException {
    synchronized (_mutex) {
      standardItemChecks();

      return _getItem();
    }
  }

  public final void writeItem(OutputStream outputStream, Properties props)
      throws XQException {
    synchronized (_mutex) {
      standardItemChecks();
      Util.checkNullParam(outputStream);

      _writeItem(outputStream, props);
    }
  }

  /**
   * Writes the current item to a <code>java.io.OutputStream</code>.
   * <p>
   * Protected, must be synchronized.
   */
  protected void _writeItem(OutputStream outputStream, Properties props)
      throws XQException {
    // Prepare necessary variables for retrieval
    prepareForRetrieval();

    // Do the actual retrieval
    _currentItem.writeItem(outputStream, props);
  }

  public final void writeItem(Writer writer, Properties props)
      throws XQException {
    synchronized (_mutex) {
      standardItemChecks();
      Util.checkNullParam(writer);

      _writeItem(writer, props);
    }
  }

  /**
   * Writes the current item to a <code>java.io.Writer</code>.
   * <p>
   * Protected, must be synchronized.
   */
  protected void _writeItem(Writer writer, Properties props) throws XQException {
    // Prepare necessary variables for retrieval
    prepareForRetrieval();

    // Do the actual retrieval
    _currentItem.writeItem(writer, props);
  }

  public final void writeItemToSAX(ContentHandler contentHandler) throws XQException {
    synchronized (_mutex) {
      standardItemChecks();
      Util.checkNullParam(contentHandler);

      _writeItemToSAX(contentHandler);
    }
  }

  /**
   * Writes the current item to a SAX <code>ContentHandler</code>.
   * <p>
   * Protected, must be synchronized.
   */
  protected void _writeItemToSAX(ContentHandler contentHandler) throws XQException {
    // Prepare necessary variables for retrieval
    prepareForRetrieval();

    // Do the actual retrieval
    _currentItem.writeItemToSAX(contentHandler);
  }

  public final void writeItemToResult(Result result) throws XQException {
    synchronized (_mutex) {
      standardItemChecks();
      Util.checkNullParam(result);

      _writeItemToResult(result);
    }
  }

  /**
   * Writes the current item to a <code>Result</code>.
   * <p>
   * Protected, must be synchronized.
   */
  protected void _writeItemToResult(Result result) throws XQException {
    // Prepare necessary variables for retrieval
    prepareForRetrieval();

    // Do the actual retrieval
    _currentItem.writeItemToResult(result);
  }

  public final XQItemType getItemType() throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkCurrentItem();

      return _getItemType();
    }
  }

  /**
   * Returns the item type used to describe the structure of this item.
   */
  protected XQItemType _getItemType() throws XQException {
    // Prepare necessary variables for retrieval
    prepareForRetrieval();

    // Do the actual retrieval
    return _currentItem.getItemType();
  }

  public final boolean instanceOf(XQItemType type) throws XQException {
    synchronized (_mutex) {
      checkClosed();
      checkCurrentItem();
      Util.checkNullParam(type);

      // Assumes every item type in this implementation is a DDXQItemType.
      return ((DDXQItemType)_getItemType()).match(type);
    }
  }

  // ----------------------
  // Inherited from AbstractContext
  // ----------------------

  /**
   * Closes this sequence and all of its children.
   * 
   * @param removeIt
   *             true to remove the itself from parent's collection;
   *             otherwise, false to leave it alone when its parent try to close itself.
   */
  @Override
  public void doClose(boolean removeIt) {
    // Closing is idempotent; a second call does nothing.
    if (isClosed) {
      return;
    }
    isClosed = true;

    // A parent closing its children passes false, so the child does not remove itself from the map
    // the parent is iterating.
    if (parent != null && removeIt) {
      parent.removeChild(this);
    }
    // Use iterator to avoid concurrent modification of children
    if (children != null) {
      Iterator it = children.keySet().iterator();
      while (it.hasNext()) {
        AbstractContext ctx = (AbstractContext) it.next();
        // Children are closed with false so they do not call back into removeChild on this map.
        // Removal is done through the iterator instead, avoiding a
        // ConcurrentModificationException.
        ctx.doClose(false);
        it.remove();
      }
      // Avoid possible resource leak.
      children = null;
    }
  }

  //use weak-map to prevent resource leak.
  private WeakHashMap children;

  /**
   * @see AbstractContext#addChild(AbstractContext)
   */
  @Override
  public void addChild(AbstractContext child) {
    if (children == null) {
      // The map is created lazily on the first child. Its keys are weak, so a child that is no
      // longer referenced elsewhere drops out on its own; the values are unused.
      children = new WeakHashMap();
    }
    children.put(child, null);
  }

  /**
   * @see AbstractContext#removeChild(AbstractContext)
   */
  @Override
  public void removeChild(AbstractContext child) {
    // A child may only be removed after at least one addChild, and not after this sequence has
    // closed and cleared its map.
    assert children != null;
    children.remove(child);
  }

}
