/*
 * Wraps one internal Item as an XQJ item and exposes it as Java values, DOM nodes, streams and
 * serialized text. Each public accessor first checks that the item is still open, then runs the
 * wrapped item through a converter from the shared ItemConverterFactory, using a lazily cached
 * object model factory, and turns any XQueryException into an XQException tied to the execution
 * context. Every serializing or streaming method starts from a fresh XQueryStreamReader made by
 * that same converter path. Subclasses decide how caller properties become serialization
 * parameters, and the item type is computed once, on first demand.
 */
package com.qualabex.xquery.xqj;

import com.qualabex.xquery.mediator.conversion.ItemConverterFactory;
import com.qualabex.xquery.mediator.conversion.XQueryStreamReaderToDOMNode;
import com.qualabex.xquery.mediator.xtuple.ObjectModelFactory;
import com.qualabex.xquery.mediator.xtuple.TinyTreeModelFactory;
import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.Controller;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.serialize.Serializer;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemType;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

abstract class DDXQAbstractItem extends AbstractContext {

	/**
	 * Subclasses map caller properties to serializer parameters; writeItemToResult and toString
	 * pass null here, so implementations must accept a null argument.
	 */
	protected abstract Properties getSerializationParameters(Properties p);

	// actual internal item
	private Item _item;
	// XQJ item type
	private DDXQItemType _type;
	// object model factory
	private ObjectModelFactory _omFactory;

	/**
	 * Obtained once in the constructor from the factory singleton; every typed getter and
	 * getXQueryStreamReader pick their converter from it.
	 */
	ItemConverterFactory _cf;

	/**
	 * The item arrives as Object but must be an Item; with assertions disabled, a wrong type fails
	 * instead at the cast below with a ClassCastException. _type starts null so initializeType can
	 * build it lazily.
	 */
	DDXQAbstractItem(DDXQResultSequence parent, Object item) {
		super(parent);
		// precondition
		assert (item != null);
		assert (item instanceof Item);
		_cf = (ItemConverterFactory) ItemConverterFactory.getInstance();
		_item = (Item) item;
		_type = null;
	}

	// ----- XQItem

	/**
	 * @see javax.xml.xquery.XQItem#close()
	 */
	public void close() throws XQException {
		doClose();
	}

	/**
	 * @see javax.xml.xquery.XQItem#getDouble()
	 */
	public double getDouble() throws XQException {
		checkClosed();
		try {
			// The double converter is expected to return a boxed Double, which is unboxed here;
			// the same convert-cast-unbox pattern is repeated in each typed getter below, and a
			// failed conversion arrives as an XQueryException.
			return ((Double)_cf.getDoubleConverter().convert(getOMFactory(), _item)).doubleValue();
		} catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * @see javax.xml.xquery.XQItem#getInt()
	 */
	public int getInt() throws XQException {
		checkClosed();
		try {
			return ((Integer)_cf.getIntegerConverter().convert(getOMFactory(), _item)).intValue();
		} catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * @see javax.xml.xquery.XQItem#getBoolean()
	 */
	public boolean getBoolean() throws XQException {
		checkClosed();
		try {
			return ((Boolean)_cf.getBooleanConverter().convert(getOMFactory(), _item)).booleanValue();
		} catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * @see javax.xml.xquery.XQItem#getByte()
	 */
	public byte getByte() throws XQException {
		checkClosed();
		try {
			return ((Byte)_cf.getByteConverter().convert(getOMFactory(), _item)).byteValue();
		} catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * @see javax.xml.xquery.XQItem#getFloat()
	 */
	public float getFloat() throws XQException {
		checkClosed();
		try {
			return ((Float)_cf.getFloatConverter().convert(getOMFactory(), _item)).floatValue();
		} catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * @see javax.xml.xquery.XQItem#getShort()
	 */
	public short getShort() throws XQException {
		checkClosed();
		try {
			return ((Short)_cf.getShortConverter().convert(getOMFactory(), _item)).shortValue();
		} catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}


	/**
	 * @see javax.xml.xquery.XQItem#getItemType()
	 */
	public XQItemType getItemType() throws XQException {
		checkClosed();
		// The type is derived from the wrapped item only on the first call; later calls reuse the
		// cached value.
		initializeType();
		return _type;
	}

	/**
	 * @see javax.xml.xquery.XQItem#getLong()
	 */
	public long getLong() throws XQException {
		checkClosed();
		try {
			return ((Long)_cf.getLongConverter().convert(getOMFactory(), _item)).longValue();
		} catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * @see javax.xml.xquery.XQItem#getAtomicValue()
	 */
	public String getAtomicValue() throws XQException {
		checkClosed();
		try {
			return (String)_cf.getAtomicValueConverter().convert(getOMFactory(), _item);
		} catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}


	/**
	 * @see javax.xml.xquery.XQItem#getNode()
	 */
	public Node getNode() throws XQException {
		checkClosed();
		try {
			// Each call pulls a new stream reader and builds the returned DOM node from its
			// events.
			XQueryStreamReader r = getXQueryStreamReader();
			return (new XQueryStreamReaderToDOMNode()).parse(r);
		} catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * @see javax.xml.xquery.XQItem#getNodeUri()
	 */
	public URI getNodeUri() throws XQException {
		checkClosed();
		// Always throws XQJ0019, but only after the closed check, so a closed item reports its
		// closed state first.
		throw Util.createXQException("XQJ0019");
	}

	/**
	 * @see javax.xml.xquery.XQItem#getObject()
	 */
	public Object getObject() throws XQException {
		checkClosed();
		try {
			return _cf.getObjectConverter().convert(getOMFactory(), _item);
		} catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * @see javax.xml.xquery.XQItem#getItemAsString(java.util.Properties)
	 */
	public String getItemAsString(Properties p) throws XQException {
		checkClosed();
		try {
			return Serializer.serialize(getXQueryStreamReader(), getSerializationParameters(p));
		} catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * @see javax.xml.xquery.XQItem#getItemAsStream()
	 */
	public XMLStreamReader getItemAsStream() throws XQException {
		checkClosed();
		try {
			// The wrapper also receives this item, alongside the reader it adapts.
			return new XQueryStreamReaderToXMLStreamReader(getXQueryStreamReader(), this);
		} catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * @see javax.xml.xquery.XQItem#instanceOf(javax.xml.xquery.XQItemType)
	 */
	public boolean instanceOf(XQItemType type) throws XQException {
		checkClosed();
		Util.checkNullParam(type);
		initializeType();
		// Compares the lazily built type of this item against the requested type, after the null
		// check rejects a missing argument.
		return _type.match(type);
	}

	/**
	 * @see javax.xml.xquery.XQItem#writeItem(java.io.OutputStream, java.util.Properties)
	 */
	public void writeItem(OutputStream os, Properties p) throws XQException {
		try {
			checkClosed();
			Util.checkNullParam(os);
			Serializer.serialize(getXQueryStreamReader(), os, getSerializationParameters(p));
		} catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * @see javax.xml.xquery.XQItem#writeItem(java.io.Writer, java.util.Properties)
	 */
	public void writeItem(Writer w, Properties p) throws XQException {
		try {
			checkClosed();
			Util.checkNullParam(w);
			Serializer.serialize(getXQueryStreamReader(), w, getSerializationParameters(p));
		} catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	/**
	 * @see javax.xml.xquery.XQItem#writeItemToSAX(org.xml.sax.ContentHandler)
	 */
	public void writeItemToSAX(ContentHandler saxhdlr) throws XQException {
		checkClosed();
		Util.checkNullParam(saxhdlr);
		// Lexical events can only be delivered when the content handler also implements
		// LexicalHandler; otherwise null is passed on.
		LexicalHandler lhdlr = null;
		if (saxhdlr instanceof LexicalHandler) {
			lhdlr = (LexicalHandler)saxhdlr;
		}
		XQueryStreamReader r;
		try {
			r = getXQueryStreamReader();
		} catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
		// Only obtaining the reader is wrapped in the try, so the SAX write itself reports its own
		// failures.
		XQueryStreamReaderToSAX.write(r, saxhdlr, lhdlr);
	}

	/**
	 * @see javax.xml.xquery.XQItem#writeItemToResult(javax.xml.transform.Result)
	 */
	public void writeItemToResult(Result result) throws XQException {
		checkClosed();
		Util.checkNullParam(result);
		try {
			// Passes null properties, so the subclass supplies its default serialization
			// parameters.
			DDXQDataFactory.writeXQueryStreamReaderToResult(getExecutionContext(), result, getXQueryStreamReader(), getSerializationParameters(null));
		} catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

	// ----- internal methods

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String selfValue;
		try {
			// toString never throws: if typing or serializing fails, for example on a closed item,
			// the exception message is returned instead, and that message may be null.
			selfValue = "XQItem of type " + getItemType().toString() + "\nValue:\n" + getItemAsString(null);
		} catch (Exception e) {
			selfValue = e.getMessage();
		}
		return selfValue;
	}

	// give access to _item
	Item getInternalItem() {
		return _item;
	}

	// initialize _type
	synchronized void initializeType() throws XQException {
		// Synchronized so that concurrent first calls build the type only once; once _type is
		// non-null it is never rebuilt.
		if (_type == null) {
			_type = DDXQItemType.createDDXQItemType(_item);
		}
	}


	/**
	 * Return an XQueryStreamReader for this item
	 *
	 * @throws XQueryException
	 */
	XQueryStreamReader getXQueryStreamReader() throws XQueryException, XQException {
		// A new conversion runs on every call, so each serializing method reads its own reader
		// from the start.
		return (XQueryStreamReader)_cf.getXQueryStreamReaderConverter().convert(getOMFactory(), _item);
	}

	/**
	 * Get the object model factory used by this item
	 *
	 * @throws XQException 
	 */
	private ObjectModelFactory getOMFactory() throws XQException {
		try {
			// The factory is cached after the first successful lookup. When a parent context
			// exists and its own parent, an expression, has an execution context, that context's
			// default object model factory is shared.
			if (_omFactory == null) {
				if (getParentContext() != null && ((DDXQAbstractExpression)getParentContext().getParentContext())._executionContext != null) {
					_omFactory = ((DDXQAbstractExpression)getParentContext().getParentContext())._executionContext.getDefaultObjectModelFactory();
				} else {
					// Without a parent or an execution context, a standalone tiny-tree factory is
					// built on a fresh configuration and controller.
					Configuration configuration = TinyTreeModelFactory.MakeConfiguration(false);
					_omFactory = new TinyTreeModelFactory(20, new Controller(configuration));
				}
			}
			return _omFactory;
		} catch (XQueryException e) {
			throw Util.createXQException(e, getExecutionContext());
		}
	}

}
