package com.qualabex.xquery.xqj;

import com.qualabex.xquery.StAXSource;
import com.qualabex.xquery.URIResolverImpl;
import com.qualabex.xquery.mediator.conversion.StaticToSaxon;
import com.qualabex.xquery.mediator.conversion.XQueryStreamReaderToDOMNode;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.xtuple.DDXQCustomURIResolver;
import com.qualabex.xquery.mediator.xtuple.ObjectModelFactory;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.serialize.Serializer;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQSequence;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

/**
 * Factory methods that create items and sequences from Java values and XML sources,
 * translating XQueryExceptions into XQExceptions as necessary.
 */
class DDXQDataFactory {

	// DOMResult.getNextSibling() is looked up reflectively, once; a missing method is tolerated.
	private static Method methodGetNextSibling = null;
	/**
	 * Set on the first call even if the lookup fails, so a missing method is looked up only once
	 * and every later call returns null.
	 */
	private static boolean reflectedGetNextSibling = false;

	/**
	 * Synchronized so the one-time lookup and its flag are set together by one thread. Returns
	 * null when no next sibling is set or the method is unavailable; insertBefore then appends at
	 * the end.
	 */
	private static synchronized Node getNextSibling(DOMResult result) throws XQException {
		if (!reflectedGetNextSibling) {
			reflectedGetNextSibling = true;
			try {
				// The method is looked up on the class of the first result seen and reused for all
				// later results. A null parameter list means a method with no parameters.
				methodGetNextSibling = result.getClass().getMethod("getNextSibling", null);
			} catch (NoSuchMethodException e) {
			} catch (SecurityException e) {
				// A missing method is tolerated above, but a SecurityException is reported.
				throw Util.createXQException("XQJ0065", e);
			}
		}
		if (methodGetNextSibling != null) {
			try {
				return (Node) methodGetNextSibling.invoke(result, null);
			} catch (IllegalArgumentException e) {
				throw Util.createXQException("XQJ0065", e);
			} catch (IllegalAccessException e) {
				throw Util.createXQException("XQJ0065", e);
			} catch (InvocationTargetException e) {
				throw Util.createXQException("XQJ0065", e);
			}
		}
		return null;
	}

	/**
	 * Only static methods; never instantiated.
	 */
	private DDXQDataFactory() {
	}
	/**
	 * Creates an item from an atomic value given as a string.
	 * @param value	The string value from which to create the item.
	 * @param type	The XQItemType associated with the new item.  This type must be a subtype
	 * of xs:anyAtomicType.
	 * @return	An Item.
	 * @throws XQException 	If the item cannot be created.
	 */
	static Item createItemFromAtomicValue(String value, XQItemType type) throws XQException {
	    try {
        	// This check runs only with assertions enabled; type is checked at run time.
        	assert(value!=null);

        	Util.checkNullParam(type);
        	XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
        	return StaticToSaxon.convertAtomicValue(value, xqType);
        } catch (XQueryException e) {
        	// No execution context exists while a value is being built, so none is passed for
        	// error reporting.
        	throw Util.createXQException(e, null);
        }
	}
	
	/**
	 * Creates an XQSequence object that contains one item for each item in the input iterator
	 * @param iterator	An iterator over the original sequence
	 * @return			An XQSequence containing the result
	 */
	public static XQSequence createSequence(SequenceIterator iterator) throws XQueryException {
		// Reads the whole iterator before returning, wrapping each item. An empty iterator gives
		// an empty sequence.
		ArrayList contents = new ArrayList();
		Item item;
		// The iterator signals its end by returning null.
		while ((item = iterator.next()) != null) {
			DDXQItem sresult = new DDXQItem(item);
			contents.add(sresult);
		}
		return new DDXQSequence(contents);
	}

	/**
	 * Creates an item from an Object
	 * @param omf		The Xtuple ObjectModelFactory for the connection via which the item is being created
	 * @param value		The object from which to create the item.
	 * @param type		The type with which to create this item value
	 * @return	An Item.
	 * @throws XQException 	If the typed value cannot be created
	 */
	static Item createItemFromObject(ObjectModelFactory omf, Object value, XQItemType type) throws XQException {
        try {
        	assert(value!=null);
        	XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
        	return StaticToSaxon.convertObject(omf, value, xqType);
        } catch (XQueryException e) {
        	throw Util.createXQException(e, null);
        }
	}

	/**
	 * Creates an item from a given string
	 * @param omf		The Xtuple ObjectModelFactory for the connection via which the item is being created
	 * @param value		The string value from which to create the item.
	 * @param type		The type of the item. If the parameter is NULL, xs:string is used.
	 * @return	An Item.
	 * @throws XQException 	If the typed value cannot be created
	 */
	static Item createItemFromString(ObjectModelFactory omf, String value, XQItemType type) throws XQException {
        try {
        	assert(value!=null);
        	// A null type falls back to xs:string, so the value goes through the same conversion
        	// as with an explicit xs:string type.
        	if (type == null)
        		type = DDXQItemType.xsString;
        	XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
        	return StaticToSaxon.convertObject(omf, value, xqType);
        } catch (XQueryException e) {
        	throw Util.createXQException(e, null);
        }
	}

	/**
	 * Creates an item from a given Boolean value 
	 * @param value		The Boolean value from which to create the item.
	 * @param type		The schema type definition that is associated with the typed value of the item. 
	 * This must be a type definition for a subtype of xs:boolean.
	 * @return	An Item.
	 * @throws XQException 	If the typed value cannot be created
	 */
	static Item createItemFromBoolean(boolean value, XQItemType type) throws XQException {
        try {
        	XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
        	return StaticToSaxon.convertBoolean(value, xqType);
        } catch (XQueryException e) {
        	throw Util.createXQException(e, null);
        }
	}

	/**
	 * Creates an item from a given byte value 
	 * @param value		The byte value from which to create the item.
	 * @param type		The schema type definition that is associated with the typed value of the item. 
	 * This must be a type definition for a subtype of xs:byte.
	 * @return	An Item.
	 * @throws XQException 	If the typed value cannot be created
	 */
	static Item createItemFromByte(byte value, XQItemType type) throws XQException {
        try {
        	XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
        	return StaticToSaxon.convertByte(value, xqType);
        } catch (XQueryException e) {
        	throw Util.createXQException(e, null);
        }
	}

	/**
	 * Creates an item from a given double value 
	 * @param value		The double value from which to create the item.
	 * @param type		The schema type definition that is associated with the typed value of the item. 
	 * This must be a type definition for a subtype of xs:double.
	 * @return	An Item.
	 * @throws XQException 	If the typed value cannot be created
	 */
	static Item createItemFromDouble(double value, XQItemType type) throws XQException {
        try {
        	XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
        	return StaticToSaxon.convertDouble(value, xqType);
        } catch (XQueryException e) {
        	throw Util.createXQException(e, null);
        }
	}

	/**
	 * Creates an item from a given float value 
	 * @param value		The float value from which to create the item.
	 * @param type		The schema type definition that is associated with the typed value of the item. 
	 * This must be a type definition for a subtype of xs:float.
	 * @return	An Item.
	 * @throws XQException 	If the typed value cannot be created
	 */
	static Item createItemFromFloat(float value, XQItemType type) throws XQException {
        try {
        	XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
        	return StaticToSaxon.convertFloat(value, xqType);
        } catch (XQueryException e) {
        	throw Util.createXQException(e, null);
        }
	}

	/**
	 * Creates an item from a given int value 
	 * @param value		The int value from which to create the item.
	 * @param type		The schema type definition that is associated with the typed value of the item. 
	 * This must be a type definition for a subtype of xs:int.
	 * @return	An Item.
	 * @throws XQException 	If the typed value cannot be created
	 */
	static Item createItemFromInt(int value, XQItemType type) throws XQException {
        try {
        	XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
        	return StaticToSaxon.convertInt(value, xqType);
        } catch (XQueryException e) {
        	throw Util.createXQException(e, null);
        }
	}

	/**
	 * Creates an item from a given long value 
	 * @param value		The long value from which to create the item.
	 * @param type		The schema type definition that is associated with the typed value of the item. 
	 * This must be a type definition for a subtype of xs:long.
	 * @return	An Item.
	 * @throws XQException 	If the typed value cannot be created
	 */
	static Item createItemFromLong(long value, XQItemType type) throws XQException {
        try {
        	XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
        	return StaticToSaxon.convertLong(value, xqType);
        } catch (XQueryException e) {
        	throw Util.createXQException(e, null);
        }
	}

	/**
	 * Creates an item from a given short value 
	 * @param value		The short value from which to create the item.
	 * @param type		The schema type definition that is associated with the typed value of the item. 
	 * This must be a type definition for a subtype of xs:short.
	 * @return	An Item.
	 * @throws XQException 	If the typed value cannot be created
	 */
	static Item createItemFromShort(short value, XQItemType type) throws XQException {
        try {
        	XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
        	return StaticToSaxon.convertShort(value, xqType);
        } catch (XQueryException e) {
        	throw Util.createXQException(e, null);
        }
	}

	/**
	 * This method checks that the node is compliant with the type.
	 * @param value The node to check
	 * @param type the type
	 * @throws XQException if node is not compliant to the type.
	 */
	static void checkConversionRuleForNode(Node value, XQItemType type)
			throws XQException {
			
		try {
			XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
			// Called only for its check; no item is created or returned.
			StaticToSaxon.conversionRuleForNode(value, xqType);
		} catch (XQueryException e) {
			throw Util.createXQException(e, null);
		}
	}

	/**
	 * Creates an item from a given W3C DOM Node object.
	 * @param omFactory	The Xtuple ObjectModelFactory for the connection via which the item is being created
	 * @param value		The W3C DOM Node object from which to create the item.
	 * @param type		The type with which to create the item.
	 * @return	An Item.
	 * @throws XQException 	If the item cannot be created.
	 */
	static Item createItemFromNode(ObjectModelFactory omFactory,
	            Node value, XQItemType type) throws XQException {

		assert(value!=null);
        
        try {
			XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
			return StaticToSaxon.convertDOMNode(omFactory,value, xqType);
        } catch (XQueryException e) {

        	throw Util.createXQException(e, null);
	    }
	}

	/**
	 * Creates an item from a given InputStream object.
	 * @param omFactory	The Xtuple ObjectModelFactory for the connection via which the item is being created
	 * @param value		The InputStream object from which to create the item.
	 * @param type		The type with which to create the item.
	 * @return	An Item.
	 * @throws XQException 	If the item cannot be created.
	 */
	static Item createItemFromDocument(ObjectModelFactory omFactory,
	            InputStream value, XQItemType type) throws XQException {

		assert(value!=null);
		assert(type!=null);
        
        try {
			XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
			// The stream is wrapped, not read here, and this method never closes it.
			return StaticToSaxon.convertDocument(omFactory,new StreamSource(value), xqType);
        } catch (XQueryException e) {
        	throw Util.createXQException(e, null);
	    }
	}

	/**
	 * Creates an item from a given Reader object.
	 * @param omFactory	The Xtuple ObjectModelFactory for the connection via which the item is being created
	 * @param value		The Reader object from which to create the item.
	 * @param type		The type with which to create the item.
	 * @return	An Item.
	 * @throws XQException 	If the item cannot be created.
	 */
	static Item createItemFromDocument(ObjectModelFactory omFactory,
	            Reader value, XQItemType type) throws XQException {

		assert(value!=null);
		assert(type!=null);
        
        try {
			XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
			return StaticToSaxon.convertDocument(omFactory,new StreamSource(value), xqType);
        } catch (XQueryException e) {
        	throw Util.createXQException(e, null);
	    }
	}

	/**
	 * Creates an item from a given String object.
	 * @param omFactory	The Xtuple ObjectModelFactory for the connection via which the item is being created
	 * @param value		The String object from which to create the item.
	 * @param type		The type with which to create the item.
	 * @return	An Item.
	 * @throws XQException 	If the item cannot be created.
	 */
	static Item createItemFromDocument(ObjectModelFactory omFactory,
	            String value, XQItemType type) throws XQException {

		assert(value!=null);
		assert(type!=null);
        
        try {
			XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
			// The string is the document text itself, not a URI, so it is read through a
			// StringReader.
			return StaticToSaxon.convertDocument(omFactory, new StreamSource(new StringReader(value)), xqType);
        } catch (XQueryException e) {
        	throw Util.createXQException(e, null);
	    }
	}

	/**
	 * Creates an item from a given XMLReader object.
	 * @param omFactory	The Xtuple ObjectModelFactory for the connection via which the item is being created
	 * @param value		The XMLReader object from which to create the item.
	 * @param type		Not used.
	 * @return	An Item.
	 * @throws XQException 	If the item cannot be created.
	 */
	static Item createItemFromDocument(ObjectModelFactory omFactory,
	            XMLReader value, XQItemType type) throws XQException {

		assert(value!=null);
	        
        try {
			// The type argument is ignored for XMLReader input.
			return StaticToSaxon.convertDocument(omFactory,value,"trigger");
        } catch (XQueryException e) {
        	throw Util.createXQException(e, null);
	    }
	}
	/**
	 * Creates an item from a given XMLStreamReader object.
	 * @param omFactory	The Xtuple ObjectModelFactory for the connection via which the item is being created
	 * @param value		The XMLStreamReader object from which to create the item.
	 * @param type		The type with which to create the item.
	 * @return	An Item.
	 * @throws XQException 	If the item cannot be created.
	 */
	static Item createItemFromDocument(ObjectModelFactory omFactory,
	            XMLStreamReader value, XQItemType type) throws XQException {

	    assert(value!=null);
		assert(type!=null);
        
        try {
			XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
			// The stream reader is wrapped so it can be passed on as a Source.
			return StaticToSaxon.convertDocument(omFactory,new StAXSource(value), xqType);
        } catch (XQueryException e) {
        	throw Util.createXQException(e, null);
	    }
	}
	/**
	 * Creates an item from a given Source object.
	 * @param omFactory	The Xtuple ObjectModelFactory for the connection via which the item is being created
	 * @param value		The Source object from which to create the item.
	 * @param type		The type with which to create the item.
	 * @return	An Item.
	 * @throws XQException 	If the item cannot be created.
	 */
	static Item createItemFromDocument(ObjectModelFactory omFactory,
	            Source value, XQItemType type) throws XQException {

		assert(value!=null);
		assert(type!=null);
        
        try {
			XQType xqType = DDXQItemType.getXQTypeFromXQItemType(type);
			return StaticToSaxon.convertDocument(omFactory,value, xqType);
        } catch (XQueryException e) {
        	throw Util.createXQException(e, null);
	    }
	}

	static Item createItemFromXQItem(ObjectModelFactory omFactory, XQItem item) throws XQException {
		assert(item != null);
		// Document and element items of this implementation are copied as a stream of events.
		// Every other item, including items from other XQJ implementations, falls through to the
		// rebuild below.
		if (item instanceof DDXQAbstractItem)
		{
            XQItemType type = item.getItemType();
            DDXQAbstractItem abstractItem = (DDXQAbstractItem) item;
            switch (type.getItemKind())
            {
            case XQItemType.XQITEMKIND_DOCUMENT:
            case XQItemType.XQITEMKIND_DOCUMENT_ELEMENT:
            case XQItemType.XQITEMKIND_ELEMENT:
            {
            	try {
	                XQueryStreamReader reader = abstractItem.getXQueryStreamReader();
	                return StaticToSaxon.convertXQueryStream(omFactory, reader);
                } catch (XQueryException e) {
                	// Errors are reported against the source item's own execution context.
                	throw Util.createXQException(e, abstractItem.getExecutionContext());
                }
            }
        	}
		}
		// Other items are rebuilt from their Java object and item type.
		return createItemFromObject(omFactory, item.getObject(), item.getItemType());
	}

	/**
	 * Writes the events of an XQueryStreamReader to a SAX, stream or DOM result.
	 * @param executionContext	The execution context used for error reporting
	 * @param result			The result to write to
	 * @param reader			The reader supplying the events
	 * @param properties		The serialization parameters for stream results
	 * @throws XQException		If the result is not supported or writing fails
	 */
	static void writeXQueryStreamReaderToResult(ExecutionContext executionContext, Result result,
			XQueryStreamReader reader, Properties properties) throws XQException {
		try {
			if (result instanceof SAXResult) {
				SAXResult saxResult = (SAXResult) result;
				ContentHandler contentHandler = saxResult.getHandler();
				LexicalHandler lexicalHandler = saxResult.getLexicalHandler();
				if (contentHandler == null) {
					throw Util.createXQException("XQJ0064");
				}
				// When no lexical handler is given but the content handler also implements
				// LexicalHandler, it receives the lexical events as well, so they are not dropped.
				if (lexicalHandler == null && contentHandler instanceof LexicalHandler) {
					lexicalHandler = (LexicalHandler) contentHandler;
				}
				XQueryStreamReaderToSAX.write(reader, contentHandler, lexicalHandler);
			} else if (result instanceof StreamResult) {
				StreamResult streamResult = (StreamResult) result;
				if (streamResult.getOutputStream() != null) {
					// A stream result with both an output stream and a writer is rejected rather
					// than picking one.
					if (streamResult.getWriter() != null) {
						throw Util.createXQException("XQJ0071");
					}
					Serializer.serialize(reader, streamResult.getOutputStream(), properties);
				} else if (streamResult.getWriter() != null) {
					Serializer.serialize(reader, streamResult.getWriter(), properties);
				} else {
					// With no output stream, writer or system id there is nothing to write to.
					if (streamResult.getSystemId() == null) {
						throw Util.createXQException("XQJ0061");
					}
					// Open an output stream for the system id: a file, or any other URL connection
					String systemId = streamResult.getSystemId();
					Exception cause = null;
					OutputStream out = null;
					try {
						URL url = URIResolverImpl.toURL(systemId, null);
						// File URLs are opened directly, truncating any existing file since append
						// is false. Other protocols write through the URL connection.
						if (url.getProtocol().equals("file")) {
							out = new FileOutputStream(url.getFile(), false);
						} else {
							URLConnection connection = url.openConnection();
							out = connection.getOutputStream();
						}
					} catch (MalformedURLException e) {
						cause = e;
					} catch (IOException e) {
						cause = e;
					} catch (URISyntaxException e) {
						cause = e;
					}
					// All three open failures become the same XQJ0062 error naming the system id,
					// with the original exception kept as its cause.
					if (cause != null) {
						XQException xqe = Util.createXQException("XQJ0062", new Object[]{streamResult.getSystemId()});
						xqe.initCause(cause);
						throw xqe;
					}
					assert(out != null);
					// Only the stream opened here is closed here. Streams and writers supplied by
					// the caller are left open.
					boolean serialized = false;
					try {
						Serializer.serialize(reader, out, properties);
						serialized = true;
					} finally {
						if (!serialized) {
							try {
								out.close();
							} catch (IOException e) {
							}
						}
					}
					try {
						out.close();
					} catch (IOException e) {
						throw Util.createXQException(new XQueryException(e), executionContext);
					}
				}
			} else {
				// Only SAX, stream and DOM results are supported; anything else is reported by
				// class name.
				if (!(result instanceof DOMResult)) {
					throw Util.createXQException("XQJ0066", new Object[]{result.getClass().getName()});
				}
				DOMResult domResult = (DOMResult) result;
				// The whole result is built as a DOM node in memory before it is added to the
				// result.
				Node node = new XQueryStreamReaderToDOMNode().parse(reader);
				addNodesToResult(node, domResult);
			}
		} catch (XQueryException e) {
			throw Util.createXQException(e, executionContext);
		}
	}

	/**
	 * Adds a node to a DOM result. If the result has no node yet, the node becomes the result's node;
	 * otherwise a copy is inserted under the result's node (the children of a document are inserted one by one).
	 * @param node		The node to add
	 * @param result	The DOM result
	 * @throws XQException	If the node cannot be inserted
	 */
	static void addNodesToResult(Node node, DOMResult result) throws XQException {
		// An empty result takes the node as is, without importing it.
		if (result.getNode() == null) {
			result.setNode(node);
			return;
		}
		Node parent = result.getNode();
		// A null next sibling makes each insertBefore below append at the end of the parent's
		// children.
		Node nextSibling = getNextSibling(result);
		try {
			Document importer = null;
			Node copy = null;
			// A Document has no owner document, so it must act as its own importer.
			if (parent instanceof Document) {
				importer = (Document) parent;
			} else {
				importer = parent.getOwnerDocument();
			}
			// A Document cannot be inserted under another node, so its children are imported one
			// by one. Each goes before the same next sibling, which keeps their original order. An
			// empty document adds nothing.
			if (node instanceof Document) {
				Node child = ((Document) node).getFirstChild();
				if (child != null) {
					copy = importer.importNode(child, true);
					parent.insertBefore(copy, nextSibling);
					while ((child = child.getNextSibling()) != null) {
						copy = importer.importNode(child, true);
						parent.insertBefore(copy, nextSibling);
					}
				}
			} else {
				copy = importer.importNode(node, true);
				parent.insertBefore(copy, nextSibling);
			}
		} catch (DOMException e) {
			// DOM insertion failures, such as an invalid hierarchy, are reported as XQJ0063.
			throw Util.createXQException("XQJ0063", e);
		}
	}

	/**
	 * Checks that a Source can be used as a document. An empty DOMSource is replaced by one holding a new empty document.
	 * @param source	The source to check
	 * @return			The source to use
	 * @throws XQException	If the source is null, empty or of an unsupported kind
	 */
	static Source validateSource(Source source) throws XQException {
		Util.checkNullParam(source);
		if (source instanceof DOMSource) {
			DOMSource domSource = (DOMSource) source;
			// A DOMSource with neither a node nor a system id stands for an empty document, so a
			// new empty one is built instead of rejecting it.
			if (domSource.getNode() == null && domSource.getSystemId() == null) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try {
					DocumentBuilder db = dbf.newDocumentBuilder();
					return new DOMSource(db.newDocument());
				} catch (ParserConfigurationException e) {
					throw Util.createXQException("XQJ0000", e);
				}
			}
			// Only document nodes are accepted
			if (domSource.getNode() != null && domSource.getNode().getNodeType() != Node.DOCUMENT_NODE) {
				throw Util.createXQException("XQJ0075");
			}
		} else if (source instanceof StreamSource) {
			StreamSource streamSource = (StreamSource) source;
			// Giving both a stream and a reader is rejected, and so is giving neither one nor a
			// system id.
			if (streamSource.getInputStream() != null && streamSource.getReader() != null) {
				throw Util.createXQException("XQJ0070");
			}
			if (streamSource.getInputStream() == null && streamSource.getReader() == null
					&& streamSource.getSystemId() == null) {
				throw Util.createXQException("XQJ0081");
			}
		} else if (source instanceof SAXSource) {
			SAXSource saxSource = (SAXSource) source;
			// A SAX source needs at least one of input source, XML reader or system id.
			if (saxSource.getInputSource() == null && saxSource.getXMLReader() == null
					&& saxSource.getSystemId() == null) {
				throw Util.createXQException("XQJ0082");
			}
		} else {
			// Any other Source must be a StAX source. Its stream reader is fetched here only to
			// check that it exists.
			if (!DDXQCustomURIResolver.isStAXSource(source)) {
				throw Util.createXQException("XQJ0073", new Object[]{source.getClass().getName()});
			}
			XMLStreamReader reader = null;
			try {
				reader = DDXQCustomURIResolver.getXMLStreamReaderFromStAXSource(source);
			} catch (TransformerException e) {
				throw Util.createXQException("XQJ0074", e);
			}
			if (reader == null) {
				throw Util.createXQException("XQJ0083");
			}
		}
		// The source is returned unchanged in every case except the empty DOMSource.
		return source;
	}

}
