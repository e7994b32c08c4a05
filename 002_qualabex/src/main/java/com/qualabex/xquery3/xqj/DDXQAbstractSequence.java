package com.qualabex.xquery3.xqj;

import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.serialize.Serializer;
import com.qualabex.xquery.serialize.SerializingXQueryStreamReader;
import com.qualabex.xquery.stream.AppendXQueryStreamReader;
import com.qualabex.xquery.stream.SubXQueryStreamReaderProducer;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQItem;
import com.qualabex.xquery3.XQItemType;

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

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * Defines abstract base class for the XQItemAccessor and XQResultSequence. 
 *
 */
abstract class DDXQAbstractSequence extends AbstractContext {
	protected static final Properties DEFAULT_PROPERTIES = new Properties();

	/**
	 * This is -1 so it cannot be confused with a valid length of 0.
	 */
	protected static final int LENGTH_UNKNOWN = -1;
	/**
	 * Positions are 1-based. 0 means before the first item, and _length + 1 means after the last.
	 */
	protected static final int POSITION_BEFORE_FIRST = 0;
	
	/**
	 * This lock object is supplied by the creator. Every public method synchronizes on it, so
	 * objects sharing the same mutex are serialized together.
	 */
	protected Object _mutex;
    protected boolean _isScrollable;
    protected ArrayList _sequenceCache = null;
	protected DDXQAbstractItem _currentItem = null;	
    protected int _positionCursor = POSITION_BEFORE_FIRST;
    protected int _positionFetch = 0;
    /**
     * This stays LENGTH_UNKNOWN until a retrieval has learned the length. Any code that needs the
     * real length must call _retrieve() first.
     */
    protected int _length = LENGTH_UNKNOWN;
	/**
	 * This is only ever set on forward-only sequences, by checkRetrieved.
	 */
	protected boolean _isRetrieved = false;
    

    // weak keys, so children no longer referenced elsewhere are not kept alive
    private WeakHashMap children;

    protected DDXQAbstractSequence(Object mutex, AbstractContext parent, boolean scrollable) {
        super(parent);
        _mutex = mutex;
        _isScrollable = scrollable;	
    }

    /**
     * Scrollable sequences may be read any number of times and are never marked. A forward-only
     * sequence allows exactly one retrieval, and a second call throws XQJ0008.
     */
    protected void checkRetrieved() throws XQException {
        if (_isScrollable) {
            return;
        } else {
            if (_isRetrieved) {
                throw Util.createXQException("XQJ0008");
            } else {
                _isRetrieved = true;
            }
        }
    }

    protected void checkCurrentItem() throws XQException {
        if (!isOnItem()) {
            throw Util.createXQException("XQJ0009");
        }
    }

    protected void checkScrollable() throws XQException {
        if (!_isScrollable) {
            throw Util.createXQException("XQJ0022");
        }
    }
    
    protected abstract void _retrieve() throws XQException;
	protected abstract void _retrieve(int position) throws XQException;
	protected abstract void _position(int position) throws XQException;

    /**
     * <p>Concrete implementation for absolute(), also used by first(), last() and beforeFirst().</p>
     * <p>A negative position counts back from the end of the sequence.</p>
     *
     * @param itempos the required position
     * @return <code>true</code> if the cursor is on an item afterwards
     * @exception XQException if retrieving or positioning fails
     */
    protected boolean _absolute(int itempos) throws XQException {
        int newPosition;
        if (itempos < 0) {
            _retrieve();
            // A negative position counts back from the end, so the full length must be known
            // first. With 5 items, -1 gives 5 and -5 gives 1. -6 gives 0, the before-first
            // position.
            newPosition = _length + itempos + 1;
        } else {
            // A non-negative position only needs items fetched up to that point, so the sequence
            // is not read to the end.
            _retrieve(itempos);
            newPosition = itempos;
        }
		_position(newPosition);
        return isOnItem();
    }	

	protected abstract Properties getSerializationParameters(Properties serP);

    /**
     * <p>Get the scrollability state</p>
     *
     * @return <code>true</code> if this object is scrollable
     * @exception XQException if this context has been closed
     */
    public boolean isScrollable() throws XQException {
        synchronized(_mutex) {
            checkClosed();
            return _isScrollable;
        }
    }

    /**
     * <p>Advances the cursor to the next item in the sequence.</p>
     *
     * @return <code>true</code> if there is a subsequent item in the sequence,
     *     and <code>false</code> if there are no more items.
     * @exception XQException if this context has been closed, or if the database
     *     errors.
     */
    public boolean next() throws XQException {
        synchronized(_mutex) {
            checkClosed();
            // Returns false without fetching anything once the length is known and the cursor is
            // already after the last item, or the sequence is empty. While the length is unknown,
            // it always asks for the next position and lets _position decide.
            if ((_length != LENGTH_UNKNOWN) && 
				((_positionCursor == (_length + 1)) ||
				   (_length == 0))) {
                return false;
            } else {
				int newPosition = _positionCursor + 1;			
				_retrieve(newPosition);
				_position(newPosition);
                return isOnItem();
            }
        }
    }

    /**
     * <p>Moves the cursor to the previous item in this sequence.</p>
     *
     * @return <code>true</code> if there is a previous item in the sequence,
     *     and <code>false</code> if there are no more previous items.
     * @exception XQException if this context has been closed, if this is a forward-only
     *     context, or if the database errors.
     */
    public boolean previous() throws XQException {
        synchronized(_mutex) {
            checkClosed();
            checkScrollable();
            // At the before-first position there is nothing to move to, so false is returned
            // without calling _position.
            if (_positionCursor == POSITION_BEFORE_FIRST) {
                return false;
            } else {
                int newPosition = _positionCursor - 1;
                _position(newPosition);
                return isOnItem();
            }
        }
    }
    
    /**
     * <p>Get the total number of items in the sequence.</p>
     *
     * @return The number of items in the sequence
     * @exception XQException if this context has been closed, if this is a forward-only
     *     context, or if the database errors.
     */
    public int count() throws XQException {
        synchronized(_mutex) {
            checkClosed();
            checkScrollable();
            // The full retrieval happens only once. After that the cached length is returned.
            if (_length == LENGTH_UNKNOWN) {
                _retrieve();
            }
            return _length;
        }
    }

    /**
     * <p>Moves the cursor to the first item in the sequence.</p>
     *
     * @return <code>true</code> if the cursor is on an item,
     *     and <code>false</code> if there are no items.
     * @exception XQException if this context has been closed, if this is a forward-only
     *     context, or if the database errors.
     */
    public boolean first() throws XQException {
        synchronized(_mutex) {
            checkClosed();
            checkScrollable();
            return _absolute(1);
        }
    }

    /**
     * <p>Moves the cursor to the last item in this sequence.</p>
     *
     * @return <code>true</code> if the cursor is on an item,
     *     and <code>false</code> if there are no items.
     * @exception XQException if this context has been closed, if this is a forward-only
     *     context, or if the database errors.
     */
    public boolean last() throws XQException {
        synchronized(_mutex) {
            checkClosed();
            checkScrollable();
            return _absolute(-1);
        }
    }
 
    /**
     * <p>Moves the cursor to just before the first item in this sequence.</p>
     * @exception XQException if this context has been closed, if this is a forward-only
     *     context, or if the database errors.
     */
    public void beforeFirst() throws XQException {
        synchronized(_mutex) {
            checkClosed();
            checkScrollable();
            _absolute(0);
        }
    }
    
    /**
     * <p>Moves the cursor to just after the last item in this sequence.</p>
     *
     * @exception XQException if this context has been closed, if this is a forward-only
     *     context, or if the database errors.
     */
    public void afterLast() throws XQException {
        synchronized(_mutex) {
            checkClosed();
            checkScrollable();
	        // The length must be known to place the cursor one past the last item. For an empty
	        // sequence this is position 1.
	        _retrieve();
            _position(_length + 1);
        }
    }

    /**
     * <p>Moves the cursor to a position relative to the current position in this sequence.</p>
     *
     * @param itempos the required movement in the sequence
     * @return <code>true</code> if there is an item at this position
     * @exception XQException if this context has been closed, if this is a forward-only
     *     context, or if the database errors.
     */
    public boolean relative(int itempos) throws XQException {
        synchronized(_mutex) {
            checkClosed();
            checkScrollable();
            // The target may fall below 0 or beyond the end. How far the cursor actually moves is
            // left to _retrieve and _position.
            int newPosition = _positionCursor + itempos;
            _retrieve(newPosition);
            _position(newPosition);
            return isOnItem();
        }
    }
    
    /**
     * <p>Moves the cursor to the specified absolute item in this sequence.</p>
     *
     * @param position the required position in the sequence
     * @return <code>true</code> if there is an item at this position
     * @exception XQException if this context has been closed, if this is a forward-only
     *     context, or if the database errors.
     */
    public boolean absolute(int position) throws XQException {
        synchronized(_mutex) {
            checkClosed();
            checkScrollable();
	        return _absolute(position);            
        }
    }

    /**
     * <p>Get the current sequence position.</p>
     *
     * @return the current sequence position
     * @exception XQException if this context has been closed, if this is a forward-only
     *     context, or if the database errors.
     */
    public int getPosition() throws XQException {
        synchronized(_mutex) {
            checkClosed();
            checkScrollable();
            return _positionCursor;
        }
    }
 
    /**
     * This stays false while the length is unknown, even if the cursor has moved past every
     * fetched item. Only a known length can place the cursor after the last item.
     */
    private boolean _isAfterLast() {
        return ((_length != LENGTH_UNKNOWN) &&
                (_positionCursor == _length + 1));
    }
    
    /**
     * <p>Test whether the cursor is after the last item in the sequence.</p>
     *
     * @return <code>true</code> if the cursor is after the last item
     * @exception XQException if this context has been closed, if this is a forward-only
     *     context, or if the database errors.
     */
    public boolean isAfterLast() throws XQException {
        synchronized(_mutex) {
            checkClosed();
            checkScrollable();
            return _isAfterLast();
        }
    }

    /**
     * <p>Test whether the cursor is before the first item in the sequence.</p>
     *
     * @return <code>true</code> if the cursor is before the first item
     * @exception XQException if this context has been closed, if this is a forward-only
     *     context, or if the database errors.
     */
    public boolean isBeforeFirst() throws XQException {
        synchronized(_mutex) {
            checkClosed();
            checkScrollable();
        	// The first item is fetched so that _length == 0 can be seen for an empty sequence. An
        	// empty sequence then reports false even though its cursor is at position 0.
        	_retrieve(1);
            if (_length == 0) {
                return false;
            } else {
                return (_positionCursor == POSITION_BEFORE_FIRST);
            }
        }
    }
    
    /**
     * <p>Test whether the cursor is on the first item in the sequence.</p>
     *
     * @return <code>true</code> if the cursor is on the first item
     * @exception XQException if this context has been closed, if this is a forward-only
     *     context, or if the database errors.
     */
    public boolean isFirst() throws XQException {
        synchronized(_mutex) {
            checkClosed();
            checkScrollable();
            // No retrieval is done here. This is true only when the cursor is exactly on position
            // 1.
            return (_positionCursor == 1);
        }
    }
    
    /**
     * <p>Test whether the cursor is on the last item in the sequence.</p>
     *
     * @return <code>true</code> if the cursor is on the last item
     * @exception XQException if this context has been closed, if this is a forward-only
     *     context, or if the database errors.
     */
    public boolean isLast() throws XQException {
        synchronized(_mutex) {
            checkClosed();
            checkScrollable();
	        // A full retrieval is needed to know _length. An empty sequence is never on its last
	        // item, even though the cursor (0) could equal the length (0).
	        _retrieve();
            return !(_length == 0) && (_positionCursor == _length);
        }
    } 
    
    /**
     * <p>Test whether the cursor is on an item in the sequence.</p>
     *
     * @return <code>true</code> if the cursor is on an item, and <code>false</code>
     *     if the cursor is before the first item, or after the last item.
     * @exception XQException if this context has been closed, or if the database
     *     errors.
     */
    public boolean isOnItem() throws XQException {
        synchronized(_mutex) {
            checkClosed();
            // Position 0 is before the first item, so the cursor is on an item only when it is
            // neither there nor after the last item.
            return (_positionCursor != POSITION_BEFORE_FIRST) && !_isAfterLast();
        }
    }

    boolean isRetrieved() throws XQException {
        return _isRetrieved;
    }
    
    int getLength() {
        return _length;
    }

	/**
	 * The returned reader pulls items by moving this sequence's cursor. Any caller that streams
	 * the sequence therefore changes the position seen by next() and the item getters.
	 */
	XQueryStreamReader getXQueryStreamReader() throws XQException {
        //items are read through the cursor of this sequence
        return new AppendXQueryStreamReader(new CachedSequenceProducer(this));
	}
 
    /**
     * <p>Gets the sequence as a stream</p>
     * @return new XML stream reader for the sequence
     * @exception XQException if this context has been closed, if the underlying
     *     stream has already been retrieved, or if the database errors.
     */
    public XMLStreamReader getSequenceAsStream() throws XQException {
        synchronized(_mutex) {
            try {
                checkClosed();
                checkRetrieved();
                // The stream reader receives this sequence and the shared mutex along with the
                // item stream.
                return new XQueryStreamReaderToXMLStreamReader(getXQueryStreamReader(), this, _mutex);
            } catch (XQueryException ex) {
                throw Util.createXQException(ex, getExecutionContext());
            }
        }
    }

    /**
     * <p>Gets the sequence as a String</p>
     *
     * @return a String representation of the sequence
     * @exception XQException if this context has been closed, if the underlying
     *     stream has already been retrieved, or if the database errors.
     */
    public String getSequenceAsString(Properties props) throws XQException {
        synchronized(_mutex) {
            XQueryStreamReader reader = null;
            try {
                checkClosed();
                checkRetrieved();
                reader = getXQueryStreamReader();
                return Serializer.serialize(reader, getSerializationParameters(props));
            } catch (XQueryException ex) {
                throw Util.createXQException(ex, getExecutionContext());
            } finally {
                // The reader is closed even when serialization fails. A failure while closing is
                // ignored so it cannot replace the result or the original exception.
                if (reader != null) {
                    try { reader.close(); } catch (XQueryException ignore){}
                }
            }
        }
    }
    
    /**
     * <p>Write the sequence to the given OutputStream.</p>
     *
     * @param os an OutputStream to hold the serialized sequence
     * @exception XQException if this context has been closed, if the underlying
     *     stream has already been retrieved, or if the database errors.
     */
    public void writeSequence(OutputStream os, Properties props) throws XQException {
        synchronized(_mutex) {
            try {
                checkClosed();
                // The null check comes before checkRetrieved, so a null argument does not use up a
                // forward-only sequence.
                Util.checkNullParam(os);
                checkRetrieved();
                XQueryStreamReader reader = getXQueryStreamReader();
                try {
                    Serializer.serialize(reader, os, getSerializationParameters(props));
                } finally {
                    try { reader.close(); } catch (XQueryException ignore){}
                }
            } catch (XQueryException ex) {
                throw Util.createXQException(ex, getExecutionContext());
            }
        }
    }

    /**
     * <p>Write the sequence to the given Writer.</p>
     *
     * @param w a Writer to hold the serialized sequence
     * @exception XQException if this context has been closed, if the underlying
     *     stream has already been retrieved, or if the database errors.
     */
    public void writeSequence(Writer w, Properties props) throws XQException {
        synchronized(_mutex) {
            try {
                checkClosed();
                Util.checkNullParam(w);
                checkRetrieved();
                XQueryStreamReader reader = getXQueryStreamReader();
                try {
                    Serializer.serialize(reader, w, getSerializationParameters(props));
                } finally {
                    try { reader.close(); } catch (XQueryException ignore){}
                }
            } catch (XQueryException ex) {
                throw Util.createXQException(ex, getExecutionContext());
            }
        }
    }

    /**
     * <p>Write the sequence to the given SAX content handler.</p>
     *
     * @param chdlr a content handler to receive SAX events
     * @exception XQException if this context has been closed, if the underlying
     *     stream has already been retrieved, or if the database errors.
     */
    public void writeSequenceToSAX(ContentHandler chdlr) throws XQException {
        synchronized(_mutex) {
            checkClosed();
            Util.checkNullParam(chdlr);
            checkRetrieved();
            LexicalHandler lhdlr = null;
            // The handler also receives lexical events only when it implements LexicalHandler.
            // Otherwise null is passed and those events are not delivered.
            if (chdlr instanceof LexicalHandler) {
                lhdlr = (LexicalHandler)chdlr;
            }
            XQueryStreamReaderToSAX.write(getXQueryStreamReader(), chdlr, lhdlr);
        }
    }

    
    @SuppressWarnings("deprecation")
    public void writeSequenceToResult(Result result) throws XQException {
    	synchronized (_mutex) {
    		
    		checkClosed();
    		Util.checkNullParam(result);
    		checkRetrieved();
    		XQueryStreamReader reader = null;
    		// A DOMResult gets the stream wrapped in a SerializingXQueryStreamReader. Every other
    		// Result type gets the plain stream.
    		if (result instanceof DOMResult) {
    			reader = new SerializingXQueryStreamReader(getXQueryStreamReader());
    		}
    		else {
    			reader = getXQueryStreamReader();
    		}
    		DDXQDataFactory.writeXQueryStreamReaderToResult(getExecutionContext(), result, reader, getSerializationParameters(null));
    	}
    }

    
    private void prepareForRetrieval() throws XQException {
    	// Cursor positions are 1-based and the cache is 0-based, so position 3 reads index 2. This
    	// is only valid while the cursor is on an item and the cache has been filled up to that
    	// position. The public callers check the first of these, but getInternalItem checks
    	// neither.
    	_currentItem = (DDXQAbstractItem)_sequenceCache.get(_positionCursor - 1);
    }
    
    /**
     * The order matters on a forward-only sequence. checkRetrieved marks the sequence as consumed,
     * so it runs last. That way a call made while not on an item fails without using up the one
     * allowed retrieval.
     */
    private void standardItemChecks() throws XQException {
    	checkClosed();
    	checkCurrentItem();
    	checkRetrieved();
    }
    
    Item getInternalItem() throws XQException {
        prepareForRetrieval();
    	return _currentItem.getInternalItem();
    }
    
    /**
     * <p>Get the current item as a boolean.</p>   
     *
     * @return the current Item rendered as a boolean
     * @exception XQException if this context has been closed, or if the database
     *     errors.
     */
    public final boolean getBoolean() throws XQException {
        synchronized(_mutex) {
            standardItemChecks();
            return _getBoolean();
        }
    }

    /**
     * The public final getters hold the lock and run the checks. These protected variants do only
     * the work and assume the checks have already passed.
     */
    protected boolean _getBoolean() throws XQException {
    	prepareForRetrieval();
        return _currentItem.getBoolean();
    }

    /**
     * <p>Get the current Item as a byte.</p>                
     *
     * @return the current Item rendered as a byte
     * @exception XQException if this context has been closed, or if the database
     *     errors.
     */
    public final byte getByte() throws XQException {
        synchronized(_mutex) {
            standardItemChecks();
            return _getByte();
        }
    }

    protected byte _getByte() throws XQException {
    	prepareForRetrieval();
        return _currentItem.getByte();
    }

 	/**
     * <p>Get the current Item as a double.</p>                
     *
     * @return the current Item rendered as a double
     * @exception XQException if this context has been closed, or if the database
     *     errors.
     */
    public final double getDouble() throws XQException {
        synchronized(_mutex) {
            standardItemChecks();
            return _getDouble();
        }
    }

    protected double _getDouble() throws XQException {
    	prepareForRetrieval();
        return _currentItem.getDouble();
    }
    
 	/**
     * <p>Get the current Item as a float.</p>                
     *
     * @return the current Item rendered as a float
     * @exception XQException if this context has been closed, or if the database
     *     errors.
     */
    public final float getFloat() throws XQException {
        synchronized(_mutex) {
            standardItemChecks();
            return _getFloat();
        }
    }

    protected float _getFloat() throws XQException {
    	prepareForRetrieval();
        return _currentItem.getFloat();
    }
    
 	/**
     * <p>Get the current Item as an int.</p>                
     *
     * @return the current Item rendered as an int
     * @exception XQException if this context has been closed, or if the database
     *     errors.
     */
    public final int getInt() throws XQException {
        synchronized(_mutex) {
            standardItemChecks();
            return _getInt();
        }
    }

    protected int _getInt() throws XQException {
    	prepareForRetrieval();
        return _currentItem.getInt();
    }
    
 	/**
     * <p>Get the current Item as a string.</p>                
     *
     * @return the string value derivation of the current Item
     * @exception XQException if this context has been closed, or if the database
     *     errors.
     */
    public final String getAtomicValue() throws XQException {
        synchronized(_mutex) {
            standardItemChecks();
            return _getAtomicValue();
        }
    }

    protected String _getAtomicValue() throws XQException {
    	prepareForRetrieval();
        return _currentItem.getAtomicValue();
    }

 	/**
     * <p>Get the current Item as a long.</p>                
     *
     * @return the current Item rendered as a long
     * @exception XQException if this context has been closed, or if the database
     *     errors.
     */
    public final long getLong() throws XQException {
        synchronized(_mutex) {
            standardItemChecks();
            return _getLong();
        }
    }

    protected long _getLong() throws XQException {
    	prepareForRetrieval();
        return _currentItem.getLong();
    }
    
    
 	/**
     * <p>Return the DOM representation of the current Item.</p>                
     *
     * @return the DOM of the current Item.
     * @exception XQException if this context has been closed, or if the database
     *     errors.
     */
    public final Node getNode() throws XQException {
        synchronized(_mutex) {
            standardItemChecks();
            return _getNode();
        }
    }

    protected Node _getNode() throws XQException {
    	prepareForRetrieval();
        return _currentItem.getNode();
    }
 	/**
     * <p>Return the URI of the current node.</p>                
     *
     * @return the URI of the current Item.
     * @exception XQException if this context has been closed, or if the database
     *     errors.
     */
    public final URI getNodeUri() throws XQException {
        // Unlike most item getters, this one does not call checkRetrieved. It can be called
        // repeatedly on a forward-only sequence without using up the retrieval.
        synchronized(_mutex) {
            checkClosed();
            checkCurrentItem();
            return _getNodeUri();
        }
    }

    protected URI _getNodeUri() throws XQException {
    	prepareForRetrieval();
        return _currentItem.getNodeUri();
    }
    
    
 	/**
     * <p>Get the current Item as an object.</p>
     *
     * @return an object of the appropriate type for the current Item.
     * @exception XQException if this context has been closed, or if the database
     *     errors.
     */
    public final Object getObject() throws XQException {
        synchronized(_mutex) {
            standardItemChecks();
            return _getObject();
        }
    }
 
    protected Object _getObject() throws XQException {
    	prepareForRetrieval();
        return _currentItem.getObject();
    }
    
 	/**
     * <p>Get the current Item as an XML stream.</p>
     *
     * @return a newly-created stream from the current Item
     *         
     * @exception XQException if this context has been closed, if the underlying
     *     stream has already been retrieved, or if the database errors.
     */
    public final XMLStreamReader getItemAsStream() throws XQException {
        synchronized(_mutex) {
            standardItemChecks();
            return _getItemAsStream();
        }
    }

    protected XMLStreamReader _getItemAsStream() throws XQException {
        prepareForRetrieval();
        return _currentItem.getItemAsStream();
    }

 	/**
     * <p>Get the current Item in XML string form.</p>
     *
     * @return a string representation of the current Item
     * @exception XQException if this context has been closed, or if the database
     *     errors.
     */
    public final String getItemAsString(Properties props) throws XQException {
        synchronized(_mutex) {
            standardItemChecks();
            return _getItemAsString(props);
        }
    }

    protected String _getItemAsString(Properties props) throws XQException {
        prepareForRetrieval();
        return _currentItem.getItemAsString(props);
    }
		        
 	/**
     * <p>Get the current Item as a short.</p>
     *
     * @return the current Item rendered as a short
     * @exception XQException if this context has been closed, or if the database
     *     errors.
     */
    public final short getShort() throws XQException {
        synchronized(_mutex) {
            standardItemChecks();
            return _getShort();
        }
    }

    protected short _getShort() throws XQException {
    	prepareForRetrieval();
        return _currentItem.getShort();
    }

 	/**
     * <p>Return the current Item.</p>
     *
     * @return a reference to the current Item.
     * @exception XQException if this context has been closed, or if the database
     *     errors.
     */
    public final XQItem getItem() throws XQException { 
        synchronized(_mutex) {
            standardItemChecks();
            return _getItem();
        }
    }
    
    protected XQItem _getItem() throws XQException {
        prepareForRetrieval();
        return (XQItem)_currentItem;
    }


 	/**
     * <p>Write the current Item to the given OutputStream.</p>
     *
     * @param os an OutputStream to hold the serialized Item.
     * @exception XQException if this context has been closed, or if the database
     *     errors.
     */
     public final void writeItem(OutputStream os, Properties props) throws XQException {
        synchronized(_mutex) {
            standardItemChecks();
            Util.checkNullParam(os);
            _writeItem(os, props);
        }
    }

    protected void _writeItem(OutputStream os, Properties props) throws XQException {
        prepareForRetrieval();
        _currentItem.writeItem(os, props);
    }

 	/**
     * <p>Write the current Item to the given Writer.</p>
     *
     * @param ow a Writer to hold the serialized Item.
     * @exception XQException if this context has been closed, or if the database
     *     errors.
     */
    public final void writeItem(Writer ow, Properties props) throws XQException {
        synchronized(_mutex) {
            standardItemChecks();
            Util.checkNullParam(ow);
            _writeItem(ow, props);
        }
    }

    protected void _writeItem(Writer ow, Properties props) throws XQException {
       prepareForRetrieval();
       _currentItem.writeItem(ow, props);
    }

 	/**
     * <p>Write the current Item to the given SAX content handler.</p>
     *
     * @param saxhdlr a SAX content handler
     * @exception XQException if this context has been closed, or if the database
     *     errors.
     */
    public final void writeItemToSAX(ContentHandler saxhdlr) throws XQException {
        synchronized(_mutex) {
            standardItemChecks();
            Util.checkNullParam(saxhdlr);
            _writeItemToSAX(saxhdlr);
        }
    }

    protected void _writeItemToSAX(ContentHandler saxhdlr) throws XQException {
        prepareForRetrieval();
        _currentItem.writeItemToSAX(saxhdlr);
    }
    
    @SuppressWarnings("deprecation")
    public final void writeItemToResult(Result result) throws XQException {
       synchronized (_mutex) {
          standardItemChecks();
          Util.checkNullParam(result);
          _writeItemToResult(result);
       }
    }

    protected void _writeItemToResult(Result result) throws XQException {
       prepareForRetrieval();
       _currentItem.writeItemToResult(result);
    }

    /**
     * <p>Get the type of the current Item.</p>
     *
     * @return an XQItemType consisting of the absolute type of the current Item
     * @exception XQException if this context has been closed, or if the database
     *     errors.
     */
    public final XQItemType getItemType() throws XQException {
        // This does not call checkRetrieved either, so reading the type leaves a forward-only item
        // still retrievable.
        synchronized(_mutex) {
            checkClosed();
            checkCurrentItem();
            return _getItemType();
        }
    }

    protected XQItemType _getItemType() throws XQException {
        prepareForRetrieval();
        return _currentItem.getItemType();
    }
 
    /**
     * <p>Test whether the current Item matches a given item type</p>
     *
     * @param type the XQItemType to test for
     * @return <code>true</code> if the current Item matches the given XQItemType
     * @exception XQException if this context has been closed, or if the database
     *     errors.
     */
    public final boolean instanceOf(XQItemType type) throws XQException {
        synchronized(_mutex) {
            checkClosed();
            checkCurrentItem();
            Util.checkNullParam(type);
            // This relies on the type returned by the current item being a DDXQItemType.
            return ((DDXQItemType)_getItemType()).match(type);
        }
    }    
    
    @Override
	public void doClose(boolean removeIt) {
        if (isClosed) {
            return;
        }
        // The flag is set before any other work, so a repeated or re-entrant close returns at
        // once.
        isClosed = true;
        // removeIt is false when a parent is closing this object. In that case the parent removes
        // the entry itself.
        if (parent != null && removeIt) {
            parent.removeChild(this);
        }
        
        if (children != null) {
            // Children are closed with removeIt false so they do not call back into removeChild on
            // this map while it is being iterated. The entries are removed through the iterator
            // instead.
            for(Iterator it = children.keySet().iterator(); it.hasNext();) {
                ((AbstractContext)it.next()).doClose(false);
                it.remove();
            }
            children = null;
        }
   }

    @Override
	public void addChild(AbstractContext child) {
        if (children == null) {
            children = new WeakHashMap();
        }
        // The map is used as a set. Only the weak keys matter and the values are always null.
        children.put(child, null);
    }

    @Override
	public void removeChild(AbstractContext child) {
        // This assumes addChild has already created the map. The assert only runs when assertions
        // are enabled.
        assert(children != null);
        children.remove(child);
    }
    
    //XQueryStreamReader producer for caching results in this sequence
    static class CachedSequenceProducer implements SubXQueryStreamReaderProducer {
    	
    	//sequence to read from
    	private DDXQAbstractSequence _sequence;
    	
    	//number of calls made so far
    	private int current = 0;
    	
    	public CachedSequenceProducer(DDXQAbstractSequence sequence) {
    		_sequence = sequence;
    	}
    	
    	public XQueryStreamReader getNextSubXQueryStreamReader() throws XQueryException {
    		try {
    			// Only the first call takes this branch; the counter keeps growing on later calls,
    			// but only its zero value matters. The first stream starts at the current item
    			// only when isRetrieved() is false and the cursor is already on an item. Otherwise
    			// it advances with next(), so items before the cursor are never streamed.
    			if (current++ == 0) {
    				//If the sequence has not been retrieved and is on an item, start from that item;
    				//otherwise go to the next item if there is one
    				if (((!_sequence.isRetrieved()) && _sequence.isOnItem()) || _sequence.next()) {
    					DDXQAbstractItem item = (DDXQAbstractItem)_sequence.getItem();
    					return item.getXQueryStreamReader();
    				}
    				return null;
    			}
    			else {
    				// Every later call advances the shared cursor of the sequence, so streaming
    				// moves the sequence's own position. A null return ends the appended stream.
    				if (!_sequence.next()) {
    					return null;
    				}
        			DDXQAbstractItem item = (DDXQAbstractItem)_sequence.getItem();
        			return item.getXQueryStreamReader();
    			}
    		} catch (XQException ex) {
    			// The producer interface only allows XQueryException, so the XQJ exception is
    			// wrapped rather than passed through.
    			throw new XQueryException(ex);
    		}
    	}
    	
    }
    
}
