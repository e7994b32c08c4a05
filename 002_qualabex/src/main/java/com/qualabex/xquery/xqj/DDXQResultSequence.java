/*
 * Wraps a query plan iterator as an XQJ result sequence, in one of two modes chosen at
 * construction. In forward-only mode each typed accessor reads the iterator's current item
 * directly, through the matching converter from the shared factory. In scrollable mode the
 * retrieve methods fetch items into _sequenceCache as DDXQResultItem objects, and the accessors
 * defer to the base class, which reads that cache. Once the iterator reports no more items,
 * postFetchCleanup tells the parent expression the sequence has ended and closes the iterator,
 * leaving pi null. Serialization properties taken from the parent's execution context are merged
 * with any that callers pass in.
 */
package com.qualabex.xquery.xqj;

import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.mediator.conversion.ItemConverterFactory;
import com.qualabex.xquery.mediator.conversion.XQueryStreamReaderToDOMNode;
import com.qualabex.xquery.mediator.plan.DefaultPlanIterator;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.plan.PlanIterator;
import com.qualabex.xquery.serialize.Serializer;
import com.qualabex.xquery.stream.EmptyXQueryStreamReader;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQResultSequence;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

class DDXQResultSequence extends DDXQAbstractSequence implements XQResultSequence {
	/**
	 * Source of items; it is set to null once closed, so forward-only accessors depend on it still
	 * being open while the cursor is on an item.
	 */
	private PlanIterator						pi;
	/**
	 * Serialization parameters read once from the parent's execution context at construction;
	 * close sets them to null, after which only caller or default properties apply.
	 */
	private Properties							_cachedProperties;

	private ItemConverterFactory				cf = (ItemConverterFactory) ItemConverterFactory.getInstance();

	/**
	 * Only scrollable sequences get a cache; forward-only sequences never store items and read
	 * straight from pi.
	 */
	DDXQResultSequence(Object mutex, DDXQAbstractExpression parent, PlanIterator pi, boolean scrollable) {
		super(mutex, parent, scrollable);
		this.pi = pi;
		_cachedProperties = ((DDXQAbstractExpression)getParentContext())._executionContext.getSerializationParameters();
		if (scrollable) {
			_sequenceCache = new ArrayList();
		}
	}

	/**
	 * Error identifier reported when a method is used after close; the in-memory DDXQSequence
	 * reports a different one.
	 */
	protected String getClosedErrorIdentifier() {
		return "XQJ0007";
	}

	/**
	 * Repeated calls return early. Otherwise it clears the parent's external variable bindings,
	 * closes the iterator, drops the cached properties and items, and marks the sequence closed.
	 * An XQueryException from the iterator is converted to an XQException.
	 */
	public void close() throws XQException {
		synchronized (_mutex) {
			try {
				if (isClosed()) {
					return;
				}
				// If an execution context is available, clear its external variable bindings.
				ExecutionContext ec = ((DDXQAbstractExpression)parent).getExecutionContext(); 
				if (ec != null) {
					ec.clearExternalVariableBindings();			
				}
				closePlanIterator();
				_cachedProperties = null;
				_sequenceCache    = null;
				doClose();
			} catch (XQueryException e) {
				throw Util.createXQException(e, getExecutionContext());
			}
		}
	}
	
	/**
	 * Marks the sequence closed and closes the iterator, but unlike close it leaves the external
	 * variable bindings, cached properties and item cache as they are.
	 */
	void expressionDetach() throws XQueryException {
		synchronized (_mutex) {
			if (isClosed()) {
				return;
			}
			closePlanIterator();
			doClose();
		}
	}	

	public XQConnection getConnection() throws XQException {
		synchronized (_mutex) {
			checkClosed();
			// The connection is the parent of the owning expression, cast to XQConnection.
			return (XQConnection)getParentContext().getParentContext();
		}
	}

	/**
	 * Drains the whole iterator into the cache until the length is known. For example, if 3 items
	 * remain from the start, _positionFetch climbs to 3; the next failed call sets _length to 3
	 * and _positionFetch to 4, one past the end. postFetchCleanup also runs when the length was
	 * already known, and closePlanIterator skips an iterator that is already null.
	 */
	protected void _retrieve() throws XQException {
		assert _isScrollable : "this should never be called from a method that doesn't support scrollable";
		try {
			while (_length == LENGTH_UNKNOWN) {
				if (! pi.next()) {
					_length = _positionFetch++;
					break;
				}
				DDXQResultItem resultItem = new DDXQResultItem(this, pi.getItem(cf.getItemConverter()));
				_sequenceCache.add(resultItem);
				_positionFetch++;
				assert _positionFetch == _sequenceCache.size();
			}
			postFetchCleanup();
		} catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * In scrollable mode it fetches until _positionFetch reaches pos or the end is found. With 2
	 * cached items, pos 5 and one more item left, it caches the third item and then hits the end,
	 * leaving _length 3 and _positionFetch 4.
	 */
	protected void _retrieve(int pos) throws XQException {
		try {
			if (_isScrollable) {
				while (_positionFetch < pos && _length == LENGTH_UNKNOWN) {
					if (! pi.next()) {
						_length = _positionFetch++;
						postFetchCleanup();
						return;
					}
					DDXQResultItem resultItem = new DDXQResultItem(this, pi.getItem(cf.getItemConverter()));
					_sequenceCache.add(resultItem);
					_positionFetch++;
					assert _positionFetch == _sequenceCache.size();
				}
			} else {
				// In forward-only mode pos is ignored and the iterator advances by one item. If it
				// has no next item, _length becomes the current fetch count, and the increment
				// below still leaves _positionFetch at _length + 1, the same as in scrollable
				// mode.
				if (! pi.next()) {
					_length = _positionFetch;
					postFetchCleanup();
				}
				_positionFetch++;
			}
		} catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * Clamps the requested position. An empty sequence or a negative pos means before the first
	 * item; a pos past a known length means just after the last (length 3, pos 7 gives 4); an
	 * unknown length keeps pos as given. Clearing _isRetrieved makes the next accessor read the
	 * item again.
	 */
	protected void _position(int pos) throws XQException {
		if (_length == 0) {
			_positionCursor = POSITION_BEFORE_FIRST;
		} else if (pos < 0) {
			_positionCursor = POSITION_BEFORE_FIRST;
		} else if (_length != LENGTH_UNKNOWN && pos > _length) {
			_positionCursor = _length + 1;
		} else {
			_positionCursor = pos;
		}

		assert _positionCursor <= _positionFetch;

		_isRetrieved = false;
	}
	
	/**
	 * Runs once the end of the sequence is reached: the parent is told first, then the iterator is
	 * released.
	 */
	private void postFetchCleanup() throws XQueryException {
		((DDXQAbstractExpression)parent).sequenceAtEnd();
		closePlanIterator();		
	}
	
	/**
	 * Setting pi to null after closing makes a second call do nothing.
	 */
	private void closePlanIterator() throws XQueryException {
		if (pi != null) {
			pi.close();
			pi = null;
		}		
	}

    /**
     * Each typed getter below follows the same pattern: scrollable sequences read the cached item
     * via the base class, while forward-only ones convert the iterator's current item and unbox
     * the result.
     */
    protected double _getDouble() throws XQException {
        try {
        	if (_isScrollable) {
        		return super._getDouble();
        	} 
        	return ((Double)pi.getItem(cf.getDoubleConverter())).doubleValue();
        } catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
        }
    }

    protected int _getInt() throws XQException {
        try {
        	if (_isScrollable) {
        		return super._getInt();
        	}
        	return ((Integer)pi.getItem(cf.getIntegerConverter())).intValue();
        } catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
        }
    }

    protected long _getLong() throws XQException {
        try {
        	if (_isScrollable) {
        		return super._getLong();
        	}
        	return ((Long)pi.getItem(cf.getLongConverter())).longValue();
        } catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
        }
    }

	protected String _getAtomicValue() throws XQException {
		try {
        	if (_isScrollable) {
        		return super._getAtomicValue();
        	}
        	return (String) pi.getItem(cf.getAtomicValueConverter());
        } catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
        }
	}

	protected Node _getNode() throws XQException {
		try {
        	if (_isScrollable) {
        		return super._getNode();
        	}
        	XQueryStreamReader r = (XQueryStreamReader) pi.getItem(cf.getXQueryStreamReaderConverter());
        	// Builds a DOM node by parsing the current item's stream reader.
        	return (new XQueryStreamReaderToDOMNode()).parse(r);
        } catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
        }
	}

	/**
	 * Forward-only sequences always fail here with XQJ0019 and do not touch the iterator.
	 */
	protected URI _getNodeUri() throws XQException {
		if (_isScrollable) {
			return super._getNodeUri();
		}
		throw Util.createXQException("XQJ0019");
	}

	protected Object _getObject() throws XQException {
		try {
        	if (_isScrollable) {
        		return super._getObject();
        	}
        	return pi.getItem(cf.getObjectConverter());
        } catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
        }
	}

    protected boolean _getBoolean() throws XQException {
        try {
        	if (_isScrollable) {
        		return super._getBoolean();
        	}
        	return ((Boolean) pi.getItem(cf.getBooleanConverter())).booleanValue();
        } catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
        }
    }
    protected byte _getByte() throws XQException{
        try {
        	if (_isScrollable) {
        		return super._getByte();
        	}
        	return ((Byte) pi.getItem(cf.getByteConverter())).byteValue();
        } catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
        }
    }

    protected float _getFloat() throws XQException{
        try {
        	if (_isScrollable) {
        		return super._getFloat();
        	}
        	return ((Float)pi.getItem(cf.getFloatConverter())).floatValue();
        } catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
        }
    }

    protected short _getShort() throws XQException {
        try {
        	if (_isScrollable) {
        		return super._getShort();
        	}
        	return ((Short)pi.getItem(cf.getShortConverter())).shortValue();
        } catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
        }
    }

	protected String _getItemAsString(Properties props) throws XQException {
		try {
        	if (_isScrollable) {
        		return super._getItemAsString(props);
        	}
        	// Serializes the current item with the caller's properties laid over the cached ones.
        	return Serializer.serialize((XQueryStreamReader)pi.getItem(cf.getXQueryStreamReaderConverter()), getSerializationParameters(props));
        } catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
        }
	}

	protected XMLStreamReader _getItemAsStream() throws XQException {
		try {
        	if (_isScrollable) {
        		return super._getItemAsStream();
        	}
        	// The returned adapter is given this sequence and the shared mutex, as well as the
        	// item's reader.
        	return new XQueryStreamReaderToXMLStreamReader((XQueryStreamReader)pi.getItem(cf.getXQueryStreamReaderConverter()), this, _mutex);
        } catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
        }
	}

	protected void _writeItem(OutputStream os, Properties props) throws XQException {
		try {
        	if (_isScrollable) {
        		super._writeItem(os, props);
        		return;
        	}

        	Serializer.serialize((XQueryStreamReader)pi.getItem(cf.getXQueryStreamReaderConverter()), os, getSerializationParameters(props));
        } catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
        }
	}

	public void _writeItem(Writer ow, Properties props) throws XQException {
		try {
        	if (_isScrollable) {
        		super._writeItem(ow, props);
        		return;
        	}

        	Serializer.serialize((XQueryStreamReader)pi.getItem(cf.getXQueryStreamReaderConverter()), ow, getSerializationParameters(props));
        } catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
        }
	}

	protected void _writeItemToSAX(ContentHandler saxhdlr) throws XQException {
		try {
        	if (_isScrollable) {
        		super._writeItemToSAX(saxhdlr);
        		return;
        	}

        	// Lexical events are passed on only if the same handler also implements
        	// LexicalHandler; otherwise null is passed.
        	LexicalHandler lhdlr = null;
        	if (saxhdlr instanceof LexicalHandler) {
        		lhdlr = (LexicalHandler)saxhdlr;
        	}
        	XQueryStreamReader r = (XQueryStreamReader) pi.getItem(cf.getXQueryStreamReaderConverter());
        	XQueryStreamReaderToSAX.write(r, saxhdlr, lhdlr);
        } catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
        }
	}

	protected void _writeItemToResult(Result result) throws XQException {
		try {
        	if (_isScrollable) {
        		super._writeItemToResult(result);
        		return;
        	}

        	XQueryStreamReader reader = (XQueryStreamReader) pi.getItem(cf.getXQueryStreamReaderConverter());
        	// Passing null gets the cached serialization parameters, or the defaults once they are
        	// cleared.
        	DDXQDataFactory.writeXQueryStreamReaderToResult(getExecutionContext(), result, reader, this.getSerializationParameters(null));
        } catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
        }

	}

	public XQItem _getItem() throws XQException {
		try {
        	if (_isScrollable) {
        		return super._getItem();
        	}
        	// Each call wraps the current item in a new DDXQResultItem.
        	return new DDXQResultItem(this, pi.getItem(cf.getItemConverter()));
        } catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
        }

	}

	protected XQItemType _getItemType() throws XQException {
		try {
        	if (_isScrollable) {
        		return super._getItemType();
        	}
        	// Maps the iterator's item kind code to an XQJ item type. Processing instructions take
        	// a String name, attributes and elements take a QName plus the built-in atomic type,
        	// and atomic values take only the built-in type. A code outside 0 to 8 raises XQJ0000.
        	int kind = pi.getItemKind();
        	DDXQItemType item;
        	switch (kind) {
	        	case 0:
	        		return DDXQItemType.node;
	        	case 1:
	        		return DDXQItemType.document;
	        	case 2:
	        		return DDXQItemType.comment;
	        	case 3:
	        		return DDXQItemType.text;
	        	case 4:
	        		return DDXQItemType.createProcessingInstructionType((String)pi.getName());
	        	case 5:
	        		return DDXQItemType.createAttributeType((QName)pi.getName(), pi.getBuiltInAtomicType());
	        	case 6:
	        		return DDXQItemType.createElementType((QName)pi.getName(), pi.getBuiltInAtomicType());
	        	case 7:
	        		return DDXQItemType.createAtomicItemTypeFromBuiltInType(pi.getBuiltInAtomicType());
	        	case 8:
	        		item = DDXQItemType.item;
	        		break;
	        	default:
	    			throw Util.createXQException("XQJ0000");
        	}
        	return item;
        } catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
        }

	}

	public XQueryStreamReader dotnetXQueryStreamReader() throws XQException, XQueryException {
		return getXQueryStreamReader();
	}

	/**
	 * Forward-only sequences pick one of three readers. If nothing has been fetched yet, the
	 * reader comes from the iterator as a whole. If the cursor is on an item, the reader starts
	 * from that item. Otherwise the iterator advances one item, and a null or exhausted iterator
	 * gives an empty reader.
	 */
	XQueryStreamReader getXQueryStreamReader() throws XQException {
		if (_isScrollable) {
			return super.getXQueryStreamReader();
		}
		
		try {
			if (_positionFetch == 0) {
				return pi.getAsXQueryStreamReader();
			}
			
			if (isOnItem()) {
				return new DefaultPlanIterator.SequenceToXQueryStreamReader(pi);
			}
			
			// Attempt to get the next item in the sequence.
			if (pi != null && pi.next()) {
				return new DefaultPlanIterator.SequenceToXQueryStreamReader(pi);
			}
			return new EmptyXQueryStreamReader();
		} catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
		
	}
	
	/**
	 * With no cached parameters, the caller's properties are used, or the defaults if they are
	 * null. A non-empty caller set is laid over a clone, so the cache itself is never changed. For
	 * example, cached {method=xml, indent=no} plus {indent=yes} gives {method=xml, indent=yes}. An
	 * empty set returns the cached properties unchanged.
	 */
	protected Properties getSerializationParameters(Properties p) {
		
		Properties tmp = _cachedProperties;
		if (tmp == null) {
			return (p == null)? DEFAULT_PROPERTIES : p;
		}
		if (p != null && !p.isEmpty()) {
			tmp = (Properties)tmp.clone();
			tmp.putAll(p);
		}
		return tmp;
	}
	
}
