/*
 * Wraps one item of a query result and hands it out as Java primitives, objects, atomic strings,
 * DOM nodes, StAX streams, serialized text or SAX events. Most conversions go through a converter
 * from ItemConverterFactory, fed with an object model factory that is looked up once and cached.
 * Nearly every public accessor first checks that the context is still open, and any
 * XQueryException is rethrown as an XQException built with the execution context of the enclosing
 * expression. The item type is also computed lazily and kept for later calls, and subclasses
 * decide the serialization parameters.
 */
package com.qualabex.xquery3.xqj;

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
import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQItemType;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * This class represents an XQItem belonging to a result sequence.
 *
 */
abstract class DDXQAbstractItem extends AbstractContext {

    /**
     * Set once in the constructor and never replaced, so every conversion reads the same
     * underlying item.
     */
    private Item _item;
    /**
     * Stays null until initializeType runs; getItemType and instanceOf both depend on it being
     * filled first.
     */
    private DDXQItemType _type;
    ItemConverterFactory _cf = (ItemConverterFactory)com.qualabex.xquery.mediator.conversion.ItemConverterFactory.getInstance();
    /**
     * Subclasses turn the caller's properties, which may be null, into the parameters used by
     * every serializing call in this class.
     */
    protected abstract Properties getSerializationParameters(Properties props);
    /**
     * Cached by getOMFactory on first use, so a later change to the expression's execution context
     * no longer affects this item.
     */
    private ObjectModelFactory _omFactory;
    
    /**
     * Passing the result sequence to the superclass registers this item as the sequence's only
     * child, so closing the sequence also closes the item. The item must be non-null and a saxon
     * Item; this is checked only by assertions.
     */
    DDXQAbstractItem(DDXQResultSequence parent, Object item) {
        super(parent);
        assert item != null;
        assert item instanceof Item;
        _item = (Item)item;
        _type = null;
    }
    
    /**
     * Close the XQItem.
     */
    public void close() throws XQException {
        // Marks the item closed and detaches it from its parent sequence through AbstractContext;
        // a second call does nothing.
        doClose();
    }
    
    /**
     * Convert the XQItem to a double.
     */
    public double getDouble() throws XQException {
        checkClosed();
        try {
            // The converter returns an Object, so the cast unboxes it; the same convert-then-unbox
            // pattern is used by all the primitive getters below.
            return (Double) _cf.getDoubleConverter().convert(getOMFactory(), _item);
        }catch (XQueryException e) {
            throw Util.createXQException(e, getExecutionContext());
        }
    }

    /**
     * Convert the XQItem to an int.
     */
    public int getInt() throws XQException {
        checkClosed();
        try {
            return (Integer) _cf.getIntegerConverter().convert(getOMFactory(), _item);
        }catch (XQueryException e) {
            throw Util.createXQException(e, getExecutionContext());
        }
    }

    /**
     * Convert the XQItem to a boolean.
     */
    public boolean getBoolean() throws XQException {
        checkClosed();
        try {
            return (Boolean) _cf.getBooleanConverter().convert(getOMFactory(), _item);
        } catch (XQueryException e) {
            throw Util.createXQException(e, getExecutionContext());
        }
    }

    /**
     * Convert the XQItem to a byte.
     */
    public byte getByte() throws XQException {
        checkClosed();
        try {
            return (Byte) _cf.getByteConverter().convert(getOMFactory(), _item);
        } catch (XQueryException e) {
            throw Util.createXQException(e, getExecutionContext());
        }
    }

    /**
     * Convert the XQItem to a float.
     */
    public float getFloat() throws XQException {
        checkClosed();
        try {
            return (Float) _cf.getFloatConverter().convert(getOMFactory(), _item);
        } catch (XQueryException e) {
            throw Util.createXQException(e, getExecutionContext());
        }
    }

    /**
     * Convert the XQItem to a short.
     */
    public short getShort() throws XQException {
        checkClosed();
        try {
            return (Short) _cf.getShortConverter().convert(getOMFactory(), _item);
        } catch (XQueryException e) {
            throw Util.createXQException(e, getExecutionContext());
        }
    }

    /**
     * Get the type of the XQItem.
     */
    public XQItemType getItemType() throws XQException {
        checkClosed();
        // Fills _type on first use; later calls return the same cached instance.
        initializeType();
        return _type;
    }

    /**
     * Convert the XQItem to a long.
     */
    public long getLong() throws XQException {
        checkClosed();
        try {
            return (Long) _cf.getLongConverter().convert(getOMFactory(), _item);
        } catch (XQueryException e) {
            throw Util.createXQException(e, getExecutionContext());
        }
    }

    /**
     * Convert the XQItem to an atomic value.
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
     * Convert the XQItem to a DOM node.
     */
    public Node getNode() throws XQException {
        checkClosed();
        try {
			// The item is read as an event stream and rebuilt as a fresh DOM tree, so edits to the
			// returned node do not reach the item.
			XQueryStreamReader r = getXQueryStreamReader();
			return new XQueryStreamReaderToDOMNode().parse(r);
        } catch (XQueryException e) {
            throw Util.createXQException(e, getExecutionContext());
        }
    }

    /**
     * Convert the XQItem to a URI.
     */
    public URI getNodeUri() throws XQException {
        checkClosed();
        // Not supported
        throw Util.createXQException("XQJ0019");
    }

    /**
     * Get the native Java implementation for this XQItem. 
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
     * Get the XQItem as a String. 
     */
    public String getItemAsString(Properties props) throws XQException {
        checkClosed();
        try {
            // The whole item is serialized into memory as a String, using the parameters chosen by
            // the subclass.
            return Serializer.serialize(getXQueryStreamReader(), getSerializationParameters(props));
        } catch (XQueryException e) {
            throw Util.createXQException(e, getExecutionContext());
        }
    }

    /**
     * Get the XQItem as an XML Stream. 
     */
    public XMLStreamReader getItemAsStream() throws XQException {
    	checkClosed();
    	try {
			// The adapter is given this item as its context, so errors it reports can be linked
			// back to this item.
			return new XQueryStreamReaderToXMLStreamReader(getXQueryStreamReader(), this);
    	} catch (XQueryException e) {
            throw Util.createXQException(e, getExecutionContext());
		}
    }

    /**
     * Test if XQItem instance of type.
     */
    public boolean instanceOf(XQItemType type) throws XQException {
        checkClosed();
        Util.checkNullParam(type);
        initializeType();
        // Matching uses the lazily built type, so the first call also pays the cost of working out
        // the type.
        return _type.match(type);
    }

    /**
     * Write the XQItem to a stream. 
     */
    public void writeItem(OutputStream os, Properties props) throws XQException {
        try {
            checkClosed();
            Util.checkNullParam(os);
            Serializer.serialize(getXQueryStreamReader(), os,
                    getSerializationParameters(props));
        } catch (XQueryException e) {
            throw Util.createXQException(e, getExecutionContext());
        }
    }

    /**
     * Write the XQItem to a Writer. 
     */
    public void writeItem(Writer w, Properties props) throws XQException {
        try {
            checkClosed();
            Util.checkNullParam(w);
            Serializer.serialize(getXQueryStreamReader(), w,
                    getSerializationParameters(props));
        } catch (XQueryException e) {
            throw Util.createXQException(e, getExecutionContext());
        }
    }
    
    /**
     * Write the XQItem in SAX notation to a ContentHandler. 
     */
    public void writeItemToSAX(ContentHandler saxhdlr) throws XQException {
        checkClosed();
        Util.checkNullParam(saxhdlr);
        // Lexical events such as comments are forwarded only if the handler also implements
        // LexicalHandler; otherwise null is passed and those events are not delivered.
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
        // Only getting the stream reader is inside the try, so any exception from writing the SAX
        // events reaches the caller directly.
        XQueryStreamReaderToSAX.write(r, saxhdlr, lhdlr);
    }

    /**
     * Write the XQItem to a JAXP Result instance.
     */
    public void writeItemToResult(Result result) throws XQException {
        checkClosed();
        Util.checkNullParam(result);
        try {
            // Null properties are passed, so the result uses whatever parameters the subclass
            // produces when the caller gives none.
            DDXQDataFactory.writeXQueryStreamReaderToResult(
					getExecutionContext(), result,
					getXQueryStreamReader(),
					getSerializationParameters(null));    		
        } catch (XQueryException e) {
            throw Util.createXQException(e, getExecutionContext());
        }
    }

    /**
     * Any exception becomes the returned text. For example, on a closed item the closed-state
     * error from getItemType is caught and its message is returned in place of the item's value.
     */
    public String toString() {
        try {
            return "XQItem of type " + getItemType().toString() + "\n" +
                   "Value:\n" + getItemAsString(null);
        } catch (Exception e) {
            return e.getMessage();
        }
    }
    
    Item getInternalItem() {
        return _item;
    }
    
    /**
     * Synchronizes on this item, not on the expression mutex, so that concurrent first calls agree
     * on a single cached type.
     */
    synchronized void initializeType() throws XQException {
    	if (_type == null)
        	_type = DDXQItemType.createDDXQItemType(_item);
    }

	XQueryStreamReader getXQueryStreamReader() throws XQueryException, XQException {
		// Each call asks the converter for a new stream reader over the item, which is why the
		// item can be serialized or read more than once.
		return (XQueryStreamReader)_cf.getXQueryStreamReaderConverter().convert(getOMFactory(), _item);
	}

	private ObjectModelFactory getOMFactory() throws XQException {
		try {
			if (_omFactory == null) {				
				// The grandparent context is expected to be the expression (item, then result
				// sequence, then expression). Its execution context supplies the factory while it
				// is still set.
				if (this.getParentContext() != null && 
					((DDXQAbstractExpression)this.getParentContext().getParentContext())._executionContext != null) {
					_omFactory = ((DDXQAbstractExpression)this.getParentContext().getParentContext())._executionContext.getDefaultObjectModelFactory();
				} else {
		    		// Used when the item has no parent, or the expression no longer holds an
		    		// execution context, for example after it has been closed.
		    		final Configuration configuration = TinyTreeModelFactory.MakeConfiguration(false);
		    		_omFactory = (ObjectModelFactory)new TinyTreeModelFactory(20, new Controller(configuration));
				}
			}
			return _omFactory;
		} catch (XQueryException e) {
            throw Util.createXQException(e, getExecutionContext());
		}
	}
}
