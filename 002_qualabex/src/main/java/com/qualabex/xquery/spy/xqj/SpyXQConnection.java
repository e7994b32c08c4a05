/*
 * Wraps an XQJ connection so that each call can be recorded on the way in and out while a delegate
 * does the real work. Each forwarding method reads isLoggable() once. When it is false the call
 * goes straight to the delegate, whose result is returned as is. When it is true the arguments are
 * rendered to strings and an entry record is written. The delegate is then called, and an exit
 * record carries either the rendered result or the thrown exception, which is rethrown. On that
 * path each non-null object returned is replaced by a Spy wrapper built with this connection, so
 * the objects handed out keep being recorded.
 */
package com.qualabex.xquery.spy.xqj;

import com.qualabex.xquery.xqj.ExtEmbeddedConnection;
import com.qualabex.xquery.xqj.ExtPooledConnection;

import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQMetaData;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQSequenceType;
import javax.xml.xquery.XQStaticContext;

import org.w3c.dom.Node;

/**
 * Extends Logger to inherit the record writers and the string helpers, and implements XQConnection
 * and both extension interfaces so it can stand in wherever any of them is expected. The extension
 * methods at the end only work when the wrapped delegate also implements those interfaces, because
 * they cast it.
 */
public class SpyXQConnection extends Logger implements XQConnection, ExtEmbeddedConnection, ExtPooledConnection {

	/**
	 * Shared by every instance of this class and changed only inside nextInstanceId, under the
	 * class lock, so two connections built at the same moment on different threads never draw the
	 * same number. The first value handed out is 0.
	 */
	private static int instanceCount = 0;

	/**
	 * Returns the counter and then increments it, so the first call yields 0 and the second yields
	 * 1. Being static synchronized, it locks the class object, not an instance. After
	 * Integer.MAX_VALUE the int wraps to negative numbers.
	 */
	private static synchronized int nextInstanceId() {
		return instanceCount++;
	}

	/**
	 * Set by a field initializer, which Java runs after the superclass constructor and before the
	 * rest of either constructor body. That way both constructors draw exactly one id. For
	 * example, the third connection built in the process is tagged "XQConnection(2)". The id is
	 * the first argument of every enter and exit record here and is also the value of toString().
	 */
	private final String logId = "XQConnection(" + nextInstanceId() + ")";
	
	/** The XQConnection the method calls are delegated to. */
	private XQConnection spyObj;
	
	/**
	 * Package-private constructor that hands an existing Logger to the superclass, while the
	 * public constructor further down takes a spy attribute string instead. The delegate is stored
	 * without a null check, so a null delegate only shows up on the first forwarded call, as a
	 * NullPointerException.
	 */
	SpyXQConnection(Logger logger, XQConnection spyObj) {
		super(logger);
		this.spyObj = spyObj;
	}
	
	
    //--------------------------------------->
    // Methods to be forwarded to delegate
    //--------------------------------------->

	/**
	 * @see javax.xml.xquery.XQConnection#close()
	 */
	public void close() throws XQException {
		// close() returns nothing, so on success the exit record gets a null result string. The
		// value-returning methods below instead pass the text "null" when the delegate returns
		// null.
		String retValString;
		// isLoggable() is read once per call. If it changes while the delegate runs, this call
		// still finishes on the path it started on, so entry and exit records always come in pairs
		// for one call.
		if (isLoggable()) {
			try {
				// The entry record is written before the delegate is called, so it is present even
				// when close() throws or blocks.
				enterMethodCall(logId, "close()");
				spyObj.close();
				retValString = null;
				exitMethodCall(logId, "close()", retValString);
			} catch (XQException e) {
				// A checked exception from the delegate is recorded against the same id and method
				// text and then rethrown as the same object, so callers see exactly what the
				// delegate threw.
				exitMethodCall(logId, "close()", e);
				throw e;
			} catch (RuntimeException rte) {
				// Runtime exceptions get the same treatment, including a NullPointerException from
				// a null delegate. An Error from the delegate matches neither catch clause and
				// leaves no exit record.
				exitMethodCall(logId, "close()", rte);
				throw rte;
			}
		} else {
			// Non-logging path: a plain forward that builds no strings and allocates nothing.
			spyObj.close();
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#commit()
	 */
	public void commit() throws XQException {
		// Same void pattern as close(). An entry record, the delegate call, and an exit record
		// with a null result string, or on failure an exit record holding the exception before it
		// is rethrown.
		String retValString;
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "commit()");
				spyObj.commit();
				retValString = null;
				exitMethodCall(logId, "commit()", retValString);
			} catch (XQException e) {
				exitMethodCall(logId, "commit()", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "commit()", rte);
				throw rte;
			}
		} else {
			spyObj.commit();
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createAtomicType(int)
	 */
	public XQItemType createAtomicType(int basetype) throws XQException {
		// The int basetype is rendered through baseTypeAsString before anything else happens. The
		// result is either returned as null or wrapped in a SpyXQItemType that holds this
		// connection.
		XQItemType retVal;
		String retValString;
		if (isLoggable()) {
			try {
				// Argument rendering runs inside the try block. If it throws a RuntimeException,
				// the catch below writes an exit record for a call whose entry record was never
				// written and whose delegate was never reached.
				String basetypeString = baseTypeAsString(basetype);
				enterMethodCall(logId, "createAtomicType(int basetype)", "basetype : " + basetypeString);
				retVal = spyObj.createAtomicType(basetype);
				// A null from the delegate is logged as the text "null" and returned as null. No
				// wrapper is built, so callers can still compare the result with null.
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createAtomicType(int basetype)", retValString);
					return null;
				}
				// retVal is reassigned to a SpyXQItemType holding this connection and the
				// delegate's type, so the caller gets the wrapper rather than the delegate's
				// object.
				retVal = new SpyXQItemType(this, retVal);
				// The result string is taken after wrapping, so the logged value is the wrapper's
				// string form rather than the delegate's.
				retValString = toString(retVal);
				exitMethodCall(logId, "createAtomicType(int basetype)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createAtomicType(int basetype)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createAtomicType(int basetype)", rte);
				throw rte;
			}
		} else {
			// Without logging, the delegate's own type is returned unwrapped. Calls made on it
			// later are never recorded, even if logging is switched on afterwards.
			return spyObj.createAtomicType(basetype);
		}
	}
	/**
	 * @see javax.xml.xquery.XQConnection#createAtomicType(int, javax.xml.namespace.QName, java.net.URI)
	 */
	public XQItemType createAtomicType(int basetype, QName typename, URI schemaURI) throws XQException {
		// The three arguments are logged as one String array in parameter order, each prefixed
		// "name : ". In this overload basetype goes through toString(int).
		XQItemType retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String basetypeString = toString(basetype);
				String typenameString = toString(typename);
				String schemaURIString = toString(schemaURI);
				enterMethodCall(logId, "createAtomicType(int basetype, QName typename, URI schemaURI)", 
						new String[]{
							"basetype : " + basetypeString,
							"typename : " + typenameString,
							"schemaURI : " + schemaURIString
						});
				// The delegate receives the original arguments; the rendered strings are used only
				// for the records.
				retVal = spyObj.createAtomicType(basetype, typename, schemaURI);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createAtomicType(int basetype, QName typename, URI schemaURI)", retValString);
					return null;
				}
				retVal = new SpyXQItemType(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createAtomicType(int basetype, QName typename, URI schemaURI)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createAtomicType(int basetype, QName typename, URI schemaURI)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createAtomicType(int basetype, QName typename, URI schemaURI)", rte);
				throw rte;
			}
		} else {
			return spyObj.createAtomicType(basetype, typename, schemaURI);
		}
	}
	/**
	 * @see javax.xml.xquery.XQConnection#createAttributeType(javax.xml.namespace.QName, int)
	 */
	public XQItemType createAttributeType(QName nodename, int basetype) throws XQException {
		// Two-argument variant: nodename is rendered through toString and basetype through
		// baseTypeAsString. Both are logged as a two-element array, and a non-null result is
		// wrapped in SpyXQItemType.
		XQItemType retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String nodenameString = toString(nodename);
				String basetypeString = baseTypeAsString(basetype);
				enterMethodCall(logId, "createAttributeType(QName nodename, int basetype)", 
						new String[]{
							"nodename : " + nodenameString,
							"basetype : " + basetypeString
						});
				retVal = spyObj.createAttributeType(nodename, basetype);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createAttributeType(QName nodename, int basetype)", retValString);
					return null;
				}
				retVal = new SpyXQItemType(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createAttributeType(QName nodename, int basetype)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createAttributeType(QName nodename, int basetype)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createAttributeType(QName nodename, int basetype)", rte);
				throw rte;
			}
		} else {
			return spyObj.createAttributeType(nodename, basetype);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createAttributeType(javax.xml.namespace.QName,
	 * int, javax.xml.namespace.QName, java.net.URI)
	 */
	public XQItemType createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI) throws XQException {
		// The method text here is the same literal at all five places it is passed: the entry
		// record, the two success exits and the two exception exits. If the signature changes,
		// every copy must change, or the entry and exit records of one call will no longer match.
		XQItemType retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String nodenameString = toString(nodename);
				String basetypeString = baseTypeAsString(basetype);
				String typenameString = toString(typename);
				String schemaURIString = toString(schemaURI);
				enterMethodCall(logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", 
						new String[]{
							"nodename : " + nodenameString,
							"basetype : " + basetypeString,
							"typename : " + typenameString,
							"schemaURI : " + schemaURIString
						});
				retVal = spyObj.createAttributeType(nodename, basetype, typename, schemaURI);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", retValString);
					return null;
				}
				retVal = new SpyXQItemType(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", rte);
				throw rte;
			}
		} else {
			return spyObj.createAttributeType(nodename, basetype, typename, schemaURI);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createCommentType()
	 */
	public XQItemType createCommentType() throws XQException {
		// Takes no arguments, so the two-argument form of enterMethodCall is used and no argument
		// text is recorded.
		XQItemType retVal;
		String retValString;
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "createCommentType()");
				retVal = spyObj.createCommentType();
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createCommentType()", retValString);
					return null;
				}
				retVal = new SpyXQItemType(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createCommentType()", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createCommentType()", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createCommentType()", rte);
				throw rte;
			}
		} else {
			return spyObj.createCommentType();
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createDocumentElementType(javax.xml.xquery.XQItemType)
	 */
	public XQItemType createDocumentElementType(XQItemType elementType) throws XQException {
		// The elementType argument is rendered and then passed on as given. If the caller passes a
		// SpyXQItemType obtained from this connection, that wrapper itself reaches the delegate,
		// because nothing here unwraps it.
		XQItemType retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String elementTypeString = toString(elementType);
				enterMethodCall(logId, "createDocumentElementType(XQItemType elementType)", "elementType : " + elementTypeString);
				retVal = spyObj.createDocumentElementType(elementType);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createDocumentElementType(XQItemType elementType)", retValString);
					return null;
				}
				retVal = new SpyXQItemType(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createDocumentElementType(XQItemType elementType)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createDocumentElementType(XQItemType elementType)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createDocumentElementType(XQItemType elementType)", rte);
				throw rte;
			}
		} else {
			return spyObj.createDocumentElementType(elementType);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createDocumentSchemaElementType(javax.xml.xquery.XQItemType)
	 */
	public XQItemType createDocumentSchemaElementType(XQItemType elementType) throws XQException {
		// A single argument is passed to enterMethodCall as one "name : value" string rather than
		// as an array.
		XQItemType retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String elementTypeString = toString(elementType);
				enterMethodCall(logId, "createDocumentSchemaElementType(XQItemType elementType)", "elementType : " + elementTypeString);
				retVal = spyObj.createDocumentSchemaElementType(elementType);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createDocumentSchemaElementType(XQItemType elementType)", retValString);
					return null;
				}
				retVal = new SpyXQItemType(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createDocumentSchemaElementType(XQItemType elementType)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createDocumentSchemaElementType(XQItemType elementType)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createDocumentSchemaElementType(XQItemType elementType)", rte);
				throw rte;
			}
		} else {
			return spyObj.createDocumentSchemaElementType(elementType);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createDocumentType()
	 */
	public XQItemType createDocumentType() throws XQException {
		// Same no-argument pattern as createCommentType: one entry record, then a null check and a
		// SpyXQItemType wrap on the result.
		XQItemType retVal;
		String retValString;
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "createDocumentType()");
				retVal = spyObj.createDocumentType();
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createDocumentType()", retValString);
					return null;
				}
				retVal = new SpyXQItemType(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createDocumentType()", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createDocumentType()", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createDocumentType()", rte);
				throw rte;
			}
		} else {
			return spyObj.createDocumentType();
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createElementType(javax.xml.namespace.QName, int)
	 */
	public XQItemType createElementType(QName nodename, int basetype) throws XQException {
		// basetype goes through baseTypeAsString here, as in the other element and attribute type
		// methods that take a basetype without a schema URI.
		XQItemType retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String nodenameString = toString(nodename);
				String basetypeString = baseTypeAsString(basetype);
				enterMethodCall(logId, "createElementType(QName nodename, int basetype)", 
						new String[]{
							"nodename : " + nodenameString,
							"basetype : " + basetypeString
						});
				retVal = spyObj.createElementType(nodename, basetype);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createElementType(QName nodename, int basetype)", retValString);
					return null;
				}
				retVal = new SpyXQItemType(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createElementType(QName nodename, int basetype)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createElementType(QName nodename, int basetype)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createElementType(QName nodename, int basetype)", rte);
				throw rte;
			}
		} else {
			return spyObj.createElementType(nodename, basetype);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createElementType(javax.xml.namespace.QName,
	 * int, javax.xml.namespace.QName, java.net.URI, boolean)
	 */
	public XQItemType createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill) throws XQException {
		// Five arguments are logged in parameter order. allowNill is a primitive, rendered with
		// the boolean toString overload the compiler picks; the name is used as it stands.
		XQItemType retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String nodenameString = toString(nodename);
				String basetypeString = baseTypeAsString(basetype);
				String typenameString = toString(typename);
				String schemaURIString = toString(schemaURI);
				String allowNillString = toString(allowNill);
				enterMethodCall(logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", 
						new String[]{
							"nodename : " + nodenameString,
							"basetype : " + basetypeString,
							"typename : " + typenameString,
							"schemaURI : " + schemaURIString,
							"allowNill : " + allowNillString
						});
				retVal = spyObj.createElementType(nodename, basetype, typename, schemaURI, allowNill);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", retValString);
					return null;
				}
				retVal = new SpyXQItemType(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", rte);
				throw rte;
			}
		} else {
			return spyObj.createElementType(nodename, basetype, typename, schemaURI, allowNill);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createExpression()
	 */
	public XQExpression createExpression() throws XQException {
		// The result is wrapped in SpyXQExpression rather than SpyXQItemType. An expression
		// created while logging is on carries this connection into its wrapper, so calls made
		// through it are also recorded.
		XQExpression retVal;
		String retValString;
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "createExpression()");
				retVal = spyObj.createExpression();
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createExpression()", retValString);
					return null;
				}
				retVal = new SpyXQExpression(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createExpression()", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createExpression()", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createExpression()", rte);
				throw rte;
			}
		} else {
			return spyObj.createExpression();
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createExpression(javax.xml.xquery.XQStaticContext)
	 */
	public XQExpression createExpression(XQStaticContext properties) throws XQException {
		// The static context is rendered and passed unchanged. A wrapped context from
		// getStaticContext below would reach the delegate as that wrapper.
		XQExpression retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String propertiesString = toString(properties);
				enterMethodCall(logId, "createExpression(XQStaticContext properties)", "properties : " + propertiesString);
				retVal = spyObj.createExpression(properties);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createExpression(XQStaticContext properties)", retValString);
					return null;
				}
				retVal = new SpyXQExpression(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createExpression(XQStaticContext properties)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createExpression(XQStaticContext properties)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createExpression(XQStaticContext properties)", rte);
				throw rte;
			}
		} else {
			return spyObj.createExpression(properties);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createItem(javax.xml.xquery.XQItem)
	 */
	public XQItem createItem(XQItem item) throws XQException {
		// Results from the createItem family are wrapped in SpyXQItem holding this connection, and
		// null is passed through as in the type factories.
		XQItem retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String itemString = toString(item);
				enterMethodCall(logId, "createItem(XQItem item)", "item : " + itemString);
				retVal = spyObj.createItem(item);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createItem(XQItem item)", retValString);
					return null;
				}
				retVal = new SpyXQItem(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createItem(XQItem item)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createItem(XQItem item)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createItem(XQItem item)", rte);
				throw rte;
			}
		} else {
			return spyObj.createItem(item);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createItemFromAtomicValue(java.lang.String, javax.xml.xquery.XQItemType)
	 */
	public XQItem createItemFromAtomicValue(String value, XQItemType type) throws XQException {
		// value is the lexical text of the atomic value. It is rendered through toString(String),
		// and it and the type go to the delegate untouched.
		XQItem retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String valueString = toString(value);
				String typeString = toString(type);
				enterMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)", 
						new String[]{
							"value : " + valueString,
							"type : " + typeString
						});
				retVal = spyObj.createItemFromAtomicValue(value, type);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)", retValString);
					return null;
				}
				retVal = new SpyXQItem(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)", rte);
				throw rte;
			}
		} else {
			return spyObj.createItemFromAtomicValue(value, type);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createItemFromBoolean(boolean, javax.xml.xquery.XQItemType)
	 */
	public XQItem createItemFromBoolean(boolean value, XQItemType type) throws XQException {
		// Primitive boolean: there is no null argument case for value, and only type can be null
		// when it is rendered.
		XQItem retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String valueString = toString(value);
				String typeString = toString(type);
				enterMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)", 
						new String[]{
							"value : " + valueString,
							"type : " + typeString
						});
				retVal = spyObj.createItemFromBoolean(value, type);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)", retValString);
					return null;
				}
				retVal = new SpyXQItem(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)", rte);
				throw rte;
			}
		} else {
			return spyObj.createItemFromBoolean(value, type);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createItemFromByte(byte, javax.xml.xquery.XQItemType)
	 */
	public XQItem createItemFromByte(byte value, XQItemType type) throws XQException {
		// The byte value is widened by no code here. The byte overload of toString is chosen at
		// compile time, and the same byte goes to the delegate.
		XQItem retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String valueString = toString(value);
				String typeString = toString(type);
				enterMethodCall(logId, "createItemFromByte(byte value, XQItemType type)", 
						new String[]{
							"value : " + valueString,
							"type : " + typeString
						});
				retVal = spyObj.createItemFromByte(value, type);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createItemFromByte(byte value, XQItemType type)", retValString);
					return null;
				}
				retVal = new SpyXQItem(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createItemFromByte(byte value, XQItemType type)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createItemFromByte(byte value, XQItemType type)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createItemFromByte(byte value, XQItemType type)", rte);
				throw rte;
			}
		} else {
			return spyObj.createItemFromByte(value, type);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createItemFromDocument(java.io.InputStream, java.lang.String, javax.xml.xquery.XQItemType)
	 */
	public XQItem createItemFromDocument(InputStream value, String baseURI, XQItemType type) throws XQException {
		// The InputStream is rendered before the call and then passed on unwrapped, unlike the
		// Reader overload below. Bytes the delegate reads from it are not recorded by this class.
		XQItem retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String valueString = toString(value);
				String baseURIString = toString(baseURI);
				String typeString = toString(type);
				enterMethodCall(logId, "createItemFromDocument(InputStream value, String baseURI, XQItemType type)", 
						new String[]{
							"value : " + valueString,
							"baseURI : " + baseURIString,
							"type : " + typeString
						});
				retVal = spyObj.createItemFromDocument(value, baseURI, type);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createItemFromDocument(InputStream value, String baseURI, XQItemType type)", retValString);
					return null;
				}
				retVal = new SpyXQItem(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createItemFromDocument(InputStream value, String baseURI, XQItemType type)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createItemFromDocument(InputStream value, String baseURI, XQItemType type)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createItemFromDocument(InputStream value, String baseURI, XQItemType type)", rte);
				throw rte;
			}
		} else {
			return spyObj.createItemFromDocument(value, baseURI, type);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createItemFromDocument(java.io.Reader, java.lang.String, javax.xml.xquery.XQItemType)
	 */
	public XQItem createItemFromDocument(Reader value, String baseURI, XQItemType type) throws XQException {
		// For the Reader overload the argument strings are built first, so the logged value
		// describes the caller's Reader rather than the wrapper that replaces it.
		XQItem retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String valueString = toString(value);
				String baseURIString = toString(baseURI);
				String typeString = toString(type);
				// Only on the logging path, the parameter is swapped for a SpyReader built with
				// this connection, and the delegate reads through that wrapper. The caller's own
				// reference still points at the original Reader.
				value = new SpyReader(this, value);
				enterMethodCall(logId, "createItemFromDocument(Reader value, String baseURI, XQItemType type)", 
						new String[]{
							"value : " + valueString,
							"baseURI : " + baseURIString,
							"type : " + typeString
						});
				retVal = spyObj.createItemFromDocument(value, baseURI, type);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createItemFromDocument(Reader value, String baseURI, XQItemType type)", retValString);
					return null;
				}
				retVal = new SpyXQItem(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createItemFromDocument(Reader value, String baseURI, XQItemType type)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createItemFromDocument(Reader value, String baseURI, XQItemType type)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createItemFromDocument(Reader value, String baseURI, XQItemType type)", rte);
				throw rte;
			}
		} else {
			return spyObj.createItemFromDocument(value, baseURI, type);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createItemFromDocument(javax.xml.transform.Source, javax.xml.xquery.XQItemType)
	 */
	public XQItem createItemFromDocument(Source value, XQItemType type) throws XQException {
		// The Source is rendered, not read, here. The delegate gets the same Source object, so any
		// content it consumes is not recorded by this method.
		XQItem retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String valueString = toString(value);
				String typeString = toString(type);
				enterMethodCall(logId, "createItemFromDocument(Source value, XQItemType type)", 
						new String[]{
							"value : " + valueString,
							"type : " + typeString
						});
				retVal = spyObj.createItemFromDocument(value, type);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createItemFromDocument(Source value, XQItemType type)", retValString);
					return null;
				}
				retVal = new SpyXQItem(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createItemFromDocument(Source value, XQItemType type)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createItemFromDocument(Source value, XQItemType type)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createItemFromDocument(Source value, XQItemType type)", rte);
				throw rte;
			}
		} else {
			return spyObj.createItemFromDocument(value, type);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createItemFromDocument(java.lang.String, java.lang.String, javax.xml.xquery.XQItemType)
	 */
	public XQItem createItemFromDocument(String value, String baseURI, XQItemType type) throws XQException {
		// The whole document text arrives as a String and is logged through toString(String) along
		// with baseURI and type, before the delegate parses it.
		XQItem retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String valueString = toString(value);
				String baseURIString = toString(baseURI);
				String typeString = toString(type);
				enterMethodCall(logId, "createItemFromDocument(String value, String baseURI, XQItemType type)", 
						new String[]{
							"value : " + valueString,
							"baseURI : " + baseURIString,
							"type : " + typeString
						});
				retVal = spyObj.createItemFromDocument(value, baseURI, type);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createItemFromDocument(String value, String baseURI, XQItemType type)", retValString);
					return null;
				}
				retVal = new SpyXQItem(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createItemFromDocument(String value, String baseURI, XQItemType type)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createItemFromDocument(String value, String baseURI, XQItemType type)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createItemFromDocument(String value, String baseURI, XQItemType type)", rte);
				throw rte;
			}
		} else {
			return spyObj.createItemFromDocument(value, baseURI, type);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createItemFromDocument(javax.xml.stream.XMLStreamReader, javax.xml.xquery.XQItemType)
	 */
	public XQItem createItemFromDocument(XMLStreamReader value, XQItemType type) throws XQException {
		// The XMLStreamReader is passed unwrapped, so events the delegate pulls from it are not
		// recorded. Only the reader's rendered string appears in the entry record.
		XQItem retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String valueString = toString(value);
				String typeString = toString(type);
				enterMethodCall(logId, "createItemFromDocument(XMLStreamReader value, XQItemType type)", 
						new String[]{
							"value : " + valueString,
							"type : " + typeString
						});
				retVal = spyObj.createItemFromDocument(value, type);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createItemFromDocument(XMLStreamReader value, XQItemType type)", retValString);
					return null;
				}
				retVal = new SpyXQItem(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createItemFromDocument(XMLStreamReader value, XQItemType type)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createItemFromDocument(XMLStreamReader value, XQItemType type)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createItemFromDocument(XMLStreamReader value, XQItemType type)", rte);
				throw rte;
			}
		} else {
			return spyObj.createItemFromDocument(value, type);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createItemFromDouble(double, javax.xml.xquery.XQItemType)
	 */
	public XQItem createItemFromDouble(double value, XQItemType type) throws XQException {
		// Worked trace for the numeric factories: createItemFromDouble(2.5, t) with logging on
		// renders "value : " plus toString(2.5) and "type : " plus toString(t). It writes the
		// entry record, calls the delegate, wraps a non-null item i as new SpyXQItem(this, i), and
		// logs that wrapper's string.
		XQItem retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String valueString = toString(value);
				String typeString = toString(type);
				enterMethodCall(logId, "createItemFromDouble(double value, XQItemType type)", 
						new String[]{
							"value : " + valueString,
							"type : " + typeString
						});
				retVal = spyObj.createItemFromDouble(value, type);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createItemFromDouble(double value, XQItemType type)", retValString);
					return null;
				}
				retVal = new SpyXQItem(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createItemFromDouble(double value, XQItemType type)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createItemFromDouble(double value, XQItemType type)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createItemFromDouble(double value, XQItemType type)", rte);
				throw rte;
			}
		} else {
			return spyObj.createItemFromDouble(value, type);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createItemFromFloat(float, javax.xml.xquery.XQItemType)
	 */
	public XQItem createItemFromFloat(float value, XQItemType type) throws XQException {
		// Float variant of the same pattern. The float overload of toString is chosen statically,
		// so the value is not first widened to double for the log.
		XQItem retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String valueString = toString(value);
				String typeString = toString(type);
				enterMethodCall(logId, "createItemFromFloat(float value, XQItemType type)", 
						new String[]{
							"value : " + valueString,
							"type : " + typeString
						});
				retVal = spyObj.createItemFromFloat(value, type);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createItemFromFloat(float value, XQItemType type)", retValString);
					return null;
				}
				retVal = new SpyXQItem(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createItemFromFloat(float value, XQItemType type)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createItemFromFloat(float value, XQItemType type)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createItemFromFloat(float value, XQItemType type)", rte);
				throw rte;
			}
		} else {
			return spyObj.createItemFromFloat(value, type);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createItemFromInt(int, javax.xml.xquery.XQItemType)
	 */
	public XQItem createItemFromInt(int value, XQItemType type) throws XQException {
		// Example: createItemFromInt(5, null) with logging on logs "type : " plus the rendered
		// null and passes null to the delegate. Whatever the delegate throws for it is recorded on
		// exit and rethrown.
		XQItem retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String valueString = toString(value);
				String typeString = toString(type);
				enterMethodCall(logId, "createItemFromInt(int value, XQItemType type)", 
						new String[]{
							"value : " + valueString,
							"type : " + typeString
						});
				retVal = spyObj.createItemFromInt(value, type);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createItemFromInt(int value, XQItemType type)", retValString);
					return null;
				}
				retVal = new SpyXQItem(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createItemFromInt(int value, XQItemType type)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createItemFromInt(int value, XQItemType type)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createItemFromInt(int value, XQItemType type)", rte);
				throw rte;
			}
		} else {
			return spyObj.createItemFromInt(value, type);
		}
	}

	/**
	 * @see javax.xml.xquery.XQConnection#createItemFromLong(long, javax.xml.xquery.XQItemType)
	 */
	public XQItem createItemFromLong(long value, XQItemType type) throws XQException {
		// Long variant. The value keeps its full 64 bits in the rendered string, since no
		// narrowing happens here.
		XQItem retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String valueString = toString(value);
				String typeString = toString(type);
				enterMethodCall(logId, "createItemFromLong(long value, XQItemType type)", 
						new String[]{
							"value : " + valueString,
							"type : " + typeString
						});
				retVal = spyObj.createItemFromLong(value, type);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createItemFromLong(long value, XQItemType type)", retValString);
					return null;
				}
				retVal = new SpyXQItem(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createItemFromLong(long value, XQItemType type)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createItemFromLong(long value, XQItemType type)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createItemFromLong(long value, XQItemType type)", rte);
				throw rte;
			}
		} else {
			return spyObj.createItemFromLong(value, type);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createItemFromNode(org.w3c.dom.Node, javax.xml.xquery.XQItemType)
	 */
	public XQItem createItemFromNode(Node value, XQItemType type) throws XQException {
		// The DOM Node is rendered before the call and handed to the delegate as is. A Node
		// changed by the caller after this call is not reflected in the record already written.
		XQItem retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String valueString = toString(value);
				String typeString = toString(type);
				enterMethodCall(logId, "createItemFromNode(Node value, XQItemType type)", 
						new String[]{
							"value : " + valueString,
							"type : " + typeString
						});
				retVal = spyObj.createItemFromNode(value, type);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createItemFromNode(Node value, XQItemType type)", retValString);
					return null;
				}
				retVal = new SpyXQItem(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createItemFromNode(Node value, XQItemType type)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createItemFromNode(Node value, XQItemType type)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createItemFromNode(Node value, XQItemType type)", rte);
				throw rte;
			}
		} else {
			return spyObj.createItemFromNode(value, type);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createItemFromObject(java.lang.Object, javax.xml.xquery.XQItemType)
	 */
	public XQItem createItemFromObject(Object value, XQItemType type) throws XQException {
		// value is typed as Object, so the rendering uses the Object overload of toString unless a
		// more specific one applies to the static type. Here the static type is Object.
		XQItem retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String valueString = toString(value);
				String typeString = toString(type);
				enterMethodCall(logId, "createItemFromObject(Object value, XQItemType type)", 
						new String[]{
							"value : " + valueString,
							"type : " + typeString
						});
				retVal = spyObj.createItemFromObject(value, type);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createItemFromObject(Object value, XQItemType type)", retValString);
					return null;
				}
				retVal = new SpyXQItem(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createItemFromObject(Object value, XQItemType type)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createItemFromObject(Object value, XQItemType type)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createItemFromObject(Object value, XQItemType type)", rte);
				throw rte;
			}
		} else {
			return spyObj.createItemFromObject(value, type);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createItemFromShort(short, javax.xml.xquery.XQItemType)
	 */
	public XQItem createItemFromShort(short value, XQItemType type) throws XQException {
		// Short variant of the primitive factories, with the same null-check and SpyXQItem
		// wrapping.
		XQItem retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String valueString = toString(value);
				String typeString = toString(type);
				enterMethodCall(logId, "createItemFromShort(short value, XQItemType type)", 
						new String[]{
							"value : " + valueString,
							"type : " + typeString
						});
				retVal = spyObj.createItemFromShort(value, type);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createItemFromShort(short value, XQItemType type)", retValString);
					return null;
				}
				retVal = new SpyXQItem(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createItemFromShort(short value, XQItemType type)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createItemFromShort(short value, XQItemType type)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createItemFromShort(short value, XQItemType type)", rte);
				throw rte;
			}
		} else {
			return spyObj.createItemFromShort(value, type);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createItemFromString(java.lang.String, javax.xml.xquery.XQItemType)
	 */
	public XQItem createItemFromString(String value, XQItemType type) throws XQException {
		// The string value and type are logged, then a non-null item from the delegate is returned
		// inside SpyXQItem.
		XQItem retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String valueString = toString(value);
				String typeString = toString(type);
				enterMethodCall(logId, "createItemFromString(String value, XQItemType type)", 
						new String[]{
							"value : " + valueString,
							"type : " + typeString
						});
				retVal = spyObj.createItemFromString(value, type);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createItemFromString(String value, XQItemType type)", retValString);
					return null;
				}
				retVal = new SpyXQItem(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createItemFromString(String value, XQItemType type)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createItemFromString(String value, XQItemType type)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createItemFromString(String value, XQItemType type)", rte);
				throw rte;
			}
		} else {
			return spyObj.createItemFromString(value, type);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createItemType()
	 */
	public XQItemType createItemType() throws XQException {
		// Returns the generic item type wrapped in SpyXQItemType when logging is on, and the
		// delegate's own object otherwise.
		XQItemType retVal;
		String retValString;
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "createItemType()");
				retVal = spyObj.createItemType();
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createItemType()", retValString);
					return null;
				}
				retVal = new SpyXQItemType(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createItemType()", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createItemType()", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createItemType()", rte);
				throw rte;
			}
		} else {
			return spyObj.createItemType();
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createNodeType()
	 */
	public XQItemType createNodeType() throws XQException {
		// No-argument node type factory, with the same enter, null-check, wrap and exit sequence
		// as createCommentType.
		XQItemType retVal;
		String retValString;
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "createNodeType()");
				retVal = spyObj.createNodeType();
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createNodeType()", retValString);
					return null;
				}
				retVal = new SpyXQItemType(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createNodeType()", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createNodeType()", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createNodeType()", rte);
				throw rte;
			}
		} else {
			return spyObj.createNodeType();
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createProcessingInstructionType(java.lang.String)
	 */
	public XQItemType createProcessingInstructionType(String piTarget) throws XQException {
		// piTarget is logged as given, including when it is null, and is forwarded unchanged.
		XQItemType retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String piTargetString = toString(piTarget);
				enterMethodCall(logId, "createProcessingInstructionType(String piTarget)", "piTarget : " + piTargetString);
				retVal = spyObj.createProcessingInstructionType(piTarget);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createProcessingInstructionType(String piTarget)", retValString);
					return null;
				}
				retVal = new SpyXQItemType(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createProcessingInstructionType(String piTarget)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createProcessingInstructionType(String piTarget)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createProcessingInstructionType(String piTarget)", rte);
				throw rte;
			}
		} else {
			return spyObj.createProcessingInstructionType(piTarget);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createSchemaAttributeType(javax.xml.namespace.QName, int, java.net.URI)
	 */
	public XQItemType createSchemaAttributeType(QName nodename, int basetype, URI schemaURI) throws XQException {
		// Unlike the attribute type methods above, this passes basetype through toString(int)
		// rather than baseTypeAsString, so the record shows whatever that overload produces for
		// the raw int.
		XQItemType retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String nodenameString = toString(nodename);
				String basetypeString = toString(basetype);
				String schemaURIString = toString(schemaURI);
				enterMethodCall(logId, "createSchemaAttributeType(QName nodename, int basetype, URI schemaURI)", 
						new String[]{
							"nodename : " + nodenameString,
							"basetype : " + basetypeString,
							"schemaURI : " + schemaURIString
						});
				retVal = spyObj.createSchemaAttributeType(nodename, basetype, schemaURI);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createSchemaAttributeType(QName nodename, int basetype, URI schemaURI)", retValString);
					return null;
				}
				retVal = new SpyXQItemType(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createSchemaAttributeType(QName nodename, int basetype, URI schemaURI)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createSchemaAttributeType(QName nodename, int basetype, URI schemaURI)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createSchemaAttributeType(QName nodename, int basetype, URI schemaURI)", rte);
				throw rte;
			}
		} else {
			return spyObj.createSchemaAttributeType(nodename, basetype, schemaURI);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createSchemaElementType(javax.xml.namespace.QName, int, java.net.URI)
	 */
	public XQItemType createSchemaElementType(QName nodename, int basetype, URI schemaURI) throws XQException {
		// Same argument layout as createSchemaAttributeType: nodename, basetype via toString(int),
		// and schemaURI, logged as a three-element array.
		XQItemType retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String nodenameString = toString(nodename);
				String basetypeString = toString(basetype);
				String schemaURIString = toString(schemaURI);
				enterMethodCall(logId, "createSchemaElementType(QName nodename, int basetype, URI schemaURI)", 
						new String[]{
							"nodename : " + nodenameString,
							"basetype : " + basetypeString,
							"schemaURI : " + schemaURIString
						});
				retVal = spyObj.createSchemaElementType(nodename, basetype, schemaURI);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createSchemaElementType(QName nodename, int basetype, URI schemaURI)", retValString);
					return null;
				}
				retVal = new SpyXQItemType(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createSchemaElementType(QName nodename, int basetype, URI schemaURI)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createSchemaElementType(QName nodename, int basetype, URI schemaURI)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createSchemaElementType(QName nodename, int basetype, URI schemaURI)", rte);
				throw rte;
			}
		} else {
			return spyObj.createSchemaElementType(nodename, basetype, schemaURI);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createSequence(java.util.Iterator)
	 */
	public XQSequence createSequence(Iterator i) throws XQException {
		// The Iterator is rendered before the delegate consumes it and is passed unwrapped, so the
		// individual elements the delegate pulls are not recorded here. The result is wrapped in
		// SpyXQSequence.
		XQSequence retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String iString = toString(i);
				enterMethodCall(logId, "createSequence(Iterator i)", "i : " + iString);
				retVal = spyObj.createSequence(i);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createSequence(Iterator i)", retValString);
					return null;
				}
				retVal = new SpyXQSequence(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createSequence(Iterator i)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createSequence(Iterator i)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createSequence(Iterator i)", rte);
				throw rte;
			}
		} else {
			return spyObj.createSequence(i);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createSequence(javax.xml.xquery.XQSequence)
	 */
	public XQSequence createSequence(XQSequence s) throws XQException {
		// The source sequence is passed as given. If it is a SpyXQSequence from this connection,
		// the delegate receives that wrapper. The new sequence comes back wrapped in
		// SpyXQSequence.
		XQSequence retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String sString = toString(s);
				enterMethodCall(logId, "createSequence(XQSequence s)", "s : " + sString);
				retVal = spyObj.createSequence(s);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createSequence(XQSequence s)", retValString);
					return null;
				}
				retVal = new SpyXQSequence(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createSequence(XQSequence s)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createSequence(XQSequence s)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createSequence(XQSequence s)", rte);
				throw rte;
			}
		} else {
			return spyObj.createSequence(s);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createSequenceType(javax.xml.xquery.XQItemType, int)
	 */
	public XQSequenceType createSequenceType(XQItemType item, int occurence) throws XQException {
		// The occurrence int is rendered through occurrenceAsString, and a non-null result is
		// wrapped in SpyXQSequenceType rather than SpyXQItemType.
		XQSequenceType retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String itemString = toString(item);
				String occurenceString = occurrenceAsString(occurence);
				enterMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", 
						new String[]{
							"item : " + itemString,
							"occurence : " + occurenceString
						});
				retVal = spyObj.createSequenceType(item, occurence);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", retValString);
					return null;
				}
				retVal = new SpyXQSequenceType(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", rte);
				throw rte;
			}
		} else {
			return spyObj.createSequenceType(item, occurence);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#createTextType()
	 */
	public XQItemType createTextType() throws XQException {
		// Last of the no-argument type factories, with the same pattern as createCommentType.
		XQItemType retVal;
		String retValString;
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "createTextType()");
				retVal = spyObj.createTextType();
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "createTextType()", retValString);
					return null;
				}
				retVal = new SpyXQItemType(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "createTextType()", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "createTextType()", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "createTextType()", rte);
				throw rte;
			}
		} else {
			return spyObj.createTextType();
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#getAutoCommit()
	 */
	public boolean getAutoCommit() throws XQException {
		// A primitive result has no null case, so there is a single success exit carrying
		// toString(boolean) of the value.
		boolean retVal;
		String retValString;
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getAutoCommit()");
				retVal = spyObj.getAutoCommit();
				retValString = toString(retVal);
				exitMethodCall(logId, "getAutoCommit()", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "getAutoCommit()", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "getAutoCommit()", rte);
				throw rte;
			}
		} else {
			return spyObj.getAutoCommit();
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#getMetaData()
	 */
	public XQMetaData getMetaData() throws XQException {
		// Metadata is wrapped in SpyXQMetaData when logging is on, so later queries on it are
		// recorded under that wrapper.
		XQMetaData retVal;
		String retValString;
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getMetaData()");
				retVal = spyObj.getMetaData();
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "getMetaData()", retValString);
					return null;
				}
				retVal = new SpyXQMetaData(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "getMetaData()", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "getMetaData()", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "getMetaData()", rte);
				throw rte;
			}
		} else {
			return spyObj.getMetaData();
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#getStaticContext()
	 */
	public XQStaticContext getStaticContext() throws XQException {
		// A context read here while logging is on comes back as a SpyXQStaticContext. Passing it
		// later to setStaticContext or to a prepare method hands that wrapper, not the delegate's
		// object, to the delegate.
		XQStaticContext retVal;
		String retValString;
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getStaticContext()");
				retVal = spyObj.getStaticContext();
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "getStaticContext()", retValString);
					return null;
				}
				retVal = new SpyXQStaticContext(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "getStaticContext()", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "getStaticContext()", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "getStaticContext()", rte);
				throw rte;
			}
		} else {
			return spyObj.getStaticContext();
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#isClosed()
	 */
	public boolean isClosed() {
		// isClosed declares no checked exception, so only the RuntimeException clause is needed.
		// The boolean result is logged through toString(boolean).
		boolean retVal;
		String retValString;
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isClosed()");
				retVal = spyObj.isClosed();
				retValString = toString(retVal);
				exitMethodCall(logId, "isClosed()", retValString);
				return retVal;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "isClosed()", rte);
				throw rte;
			}
		} else {
			return spyObj.isClosed();
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#prepareExpression(java.io.InputStream)
	 */
	public XQPreparedExpression prepareExpression(InputStream xquery) throws XQException {
		// The query InputStream is rendered and passed unwrapped. The prepared expression is
		// wrapped in SpyXQPreparedExpression so its later execution is recorded.
		XQPreparedExpression retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String xqueryString = toString(xquery);
				enterMethodCall(logId, "prepareExpression(InputStream xquery)", "xquery : " + xqueryString);
				retVal = spyObj.prepareExpression(xquery);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "prepareExpression(InputStream xquery)", retValString);
					return null;
				}
				retVal = new SpyXQPreparedExpression(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "prepareExpression(InputStream xquery)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "prepareExpression(InputStream xquery)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "prepareExpression(InputStream xquery)", rte);
				throw rte;
			}
		} else {
			return spyObj.prepareExpression(xquery);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#prepareExpression(java.io.InputStream, javax.xml.xquery.XQStaticContext)
	 */
	public XQPreparedExpression prepareExpression(InputStream xquery, XQStaticContext properties) throws XQException {
		// Adds the static context to the logged arguments as a two-element array. Otherwise the
		// same as the single-argument InputStream overload.
		XQPreparedExpression retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String xqueryString = toString(xquery);
				String propertiesString = toString(properties);
				enterMethodCall(logId, "prepareExpression(InputStream xquery, XQStaticContext properties)", 
						new String[]{
							"xquery : " + xqueryString,
							"properties : " + propertiesString
						});
				retVal = spyObj.prepareExpression(xquery, properties);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "prepareExpression(InputStream xquery, XQStaticContext properties)", retValString);
					return null;
				}
				retVal = new SpyXQPreparedExpression(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "prepareExpression(InputStream xquery, XQStaticContext properties)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "prepareExpression(InputStream xquery, XQStaticContext properties)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "prepareExpression(InputStream xquery, XQStaticContext properties)", rte);
				throw rte;
			}
		} else {
			return spyObj.prepareExpression(xquery, properties);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#prepareExpression(java.io.Reader)
	 */
	public XQPreparedExpression prepareExpression(Reader xquery) throws XQException {
		// The query Reader is rendered before it is replaced, so the record shows the caller's
		// Reader.
		XQPreparedExpression retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String xqueryString = toString(xquery);
				// As in createItemFromDocument(Reader, ...), the delegate reads the query text
				// through a SpyReader built with this connection, and only on the logging path.
				xquery = new SpyReader(this, xquery);
				enterMethodCall(logId, "prepareExpression(Reader xquery)", "xquery : " + xqueryString);
				retVal = spyObj.prepareExpression(xquery);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "prepareExpression(Reader xquery)", retValString);
					return null;
				}
				retVal = new SpyXQPreparedExpression(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "prepareExpression(Reader xquery)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "prepareExpression(Reader xquery)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "prepareExpression(Reader xquery)", rte);
				throw rte;
			}
		} else {
			return spyObj.prepareExpression(xquery);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#prepareExpression(java.io.Reader, javax.xml.xquery.XQStaticContext)
	 */
	public XQPreparedExpression prepareExpression(Reader xquery, XQStaticContext properties) throws XQException {
		// Both strings are built before the Reader swap below, so the logged xquery value is the
		// caller's Reader.
		XQPreparedExpression retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String xqueryString = toString(xquery);
				String propertiesString = toString(properties);
				// Wrapping happens after rendering and before the entry record. The delegate then
				// reads through the SpyReader while properties are passed unchanged.
				xquery = new SpyReader(this, xquery);
				enterMethodCall(logId, "prepareExpression(Reader xquery, XQStaticContext properties)", 
						new String[]{
							"xquery : " + xqueryString,
							"properties : " + propertiesString
						});
				retVal = spyObj.prepareExpression(xquery, properties);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "prepareExpression(Reader xquery, XQStaticContext properties)", retValString);
					return null;
				}
				retVal = new SpyXQPreparedExpression(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "prepareExpression(Reader xquery, XQStaticContext properties)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "prepareExpression(Reader xquery, XQStaticContext properties)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "prepareExpression(Reader xquery, XQStaticContext properties)", rte);
				throw rte;
			}
		} else {
			return spyObj.prepareExpression(xquery, properties);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#prepareExpression(java.lang.String)
	 */
	public XQPreparedExpression prepareExpression(String xquery) throws XQException {
		// The query text is logged through toString(String) before the delegate compiles it. A
		// compile failure therefore appears as an exit record with the exception, right after an
		// entry record holding the query.
		XQPreparedExpression retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String xqueryString = toString(xquery);
				enterMethodCall(logId, "prepareExpression(String xquery)", "xquery : " + xqueryString);
				retVal = spyObj.prepareExpression(xquery);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "prepareExpression(String xquery)", retValString);
					return null;
				}
				retVal = new SpyXQPreparedExpression(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "prepareExpression(String xquery)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "prepareExpression(String xquery)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "prepareExpression(String xquery)", rte);
				throw rte;
			}
		} else {
			return spyObj.prepareExpression(xquery);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#prepareExpression(java.lang.String, javax.xml.xquery.XQStaticContext)
	 */
	public XQPreparedExpression prepareExpression(String xquery, XQStaticContext properties) throws XQException {
		// String query plus static context, logged as a two-element array. A non-null prepared
		// expression is returned inside SpyXQPreparedExpression.
		XQPreparedExpression retVal;
		String retValString;
		if (isLoggable()) {
			try {
				String xqueryString = toString(xquery);
				String propertiesString = toString(properties);
				enterMethodCall(logId, "prepareExpression(String xquery, XQStaticContext properties)", 
						new String[]{
							"xquery : " + xqueryString,
							"properties : " + propertiesString
						});
				retVal = spyObj.prepareExpression(xquery, properties);
				if (retVal == null) {
					retValString = "null";
					exitMethodCall(logId, "prepareExpression(String xquery, XQStaticContext properties)", retValString);
					return null;
				}
				retVal = new SpyXQPreparedExpression(this, retVal);
				retValString = toString(retVal);
				exitMethodCall(logId, "prepareExpression(String xquery, XQStaticContext properties)", retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "prepareExpression(String xquery, XQStaticContext properties)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "prepareExpression(String xquery, XQStaticContext properties)", rte);
				throw rte;
			}
		} else {
			return spyObj.prepareExpression(xquery, properties);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#rollback()
	 */
	public void rollback() throws XQException {
		// Void pattern as in commit(): the exit record gets a null result string on success or the
		// exception on failure.
		String retValString;
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "rollback()");
				spyObj.rollback();
				retValString = null;
				exitMethodCall(logId, "rollback()", retValString);
			} catch (XQException e) {
				exitMethodCall(logId, "rollback()", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "rollback()", rte);
				throw rte;
			}
		} else {
			spyObj.rollback();
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#setAutoCommit(boolean)
	 */
	public void setAutoCommit(boolean autoCommit) throws XQException {
		// The new flag is rendered and logged before the delegate is called, so the record shows
		// the requested value whether or not the delegate accepts it.
		String retValString;
		if (isLoggable()) {
			try {
				String autoCommitString = toString(autoCommit);
				enterMethodCall(logId, "setAutoCommit(boolean autoCommit)", "autoCommit : " + autoCommitString);
				spyObj.setAutoCommit(autoCommit);
				retValString = null;
				exitMethodCall(logId, "setAutoCommit(boolean autoCommit)", retValString);
			} catch (XQException e) {
				exitMethodCall(logId, "setAutoCommit(boolean autoCommit)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "setAutoCommit(boolean autoCommit)", rte);
				throw rte;
			}
		} else {
			spyObj.setAutoCommit(autoCommit);
		}
	}
	
	/**
	 * @see javax.xml.xquery.XQConnection#setStaticContext(javax.xml.xquery.XQStaticContext)
	 */
	public void setStaticContext(XQStaticContext properties) throws XQException {
		// The context is forwarded exactly as given. A SpyXQStaticContext from getStaticContext
		// reaches the delegate as the wrapper.
		String retValString;
		if (isLoggable()) {
			try {
				String propertiesString = toString(properties);
				enterMethodCall(logId, "setStaticContext(XQStaticContext properties)", "properties : " + propertiesString);
				spyObj.setStaticContext(properties);
				retValString = null;
				exitMethodCall(logId, "setStaticContext(XQStaticContext properties)", retValString);
			} catch (XQException e) {
				exitMethodCall(logId, "setStaticContext(XQStaticContext properties)", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "setStaticContext(XQStaticContext properties)", rte);
				throw rte;
			}
		} else {
			spyObj.setStaticContext(properties);
		}
	}
	
	//---------------------------------------------------->
	// Methods used to build up the wrapper at runtime.
	//---------------------------------------------------->

	/**
	 * Creates a wrapper for the specified connection using the
	 * specified spy attributes.
	 *
	 * @param spyObj The object to be wrapped.
	 * @param spyAttributes The spy attributes to be used.
	 */
	public SpyXQConnection(XQConnection spyObj, String spyAttributes) throws XQException  {
		// Public constructor: super(spyAttributes) runs first and then the logId initializer, so
		// this path also draws one instance id. The delegate is stored without a null check, as in
		// the package-private constructor.
		super(spyAttributes);
		this.spyObj = spyObj;
	}
	
	/**
	 * @see com.qualabex.xquery.xqj.ExtEmbeddedConnection#unlock(java.lang.String)
	 */
	public synchronized void unlock(String key) {
		((ExtEmbeddedConnection) this.spyObj).unlock(key);	
	}

	/**
	 * The extension methods skip isLoggable and write no records. Each casts the delegate, so a
	 * delegate lacking that interface throws ClassCastException at the call. They synchronize on
	 * this wrapper, which orders them against each other but not against the forwarded
	 * XQConnection methods, which take no lock.
	 */
	public synchronized void setConnectionPooled(boolean isPooled) {
		((ExtPooledConnection)this.spyObj).setConnectionPooled(isPooled);
	}
	  

    /**
     * Forwards to the pooled-connection delegate through the same cast. A checked XQException from
     * it passes straight to the caller with no exit record.
     */
    public synchronized void closeUnconditionally() throws XQException {
        ((ExtPooledConnection)this.spyObj).closeUnconditionally();
    }


	/**
	 * Final so a subclass cannot change the id that tags this connection's records. It returns
	 * that id rather than the delegate's string form.
	 */
	@Override
	public final String toString() {
		return logId;
	}
}
