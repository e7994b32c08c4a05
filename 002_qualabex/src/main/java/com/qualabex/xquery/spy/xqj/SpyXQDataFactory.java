/*
 * Traces every call made through an XQDataFactory by wrapping a delegate factory and forwarding
 * each create method to it with the same arguments. Each public method first asks the inherited
 * isLoggable() whether tracing is on. If it is, the method formats the arguments, writes an entry
 * record tagged with this instance's logId and calls the delegate. It then wraps any non-null
 * result in the matching spy type, with this factory as its Logger, and writes an exit record
 * holding either that result or the thrown exception, which it rethrows. With tracing off the call
 * goes straight to the delegate and the raw result is returned, so objects created then are never
 * wrapped and their later use is not traced.
 */
package com.qualabex.xquery.spy.xqj;

import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.xquery.XQDataFactory;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQSequenceType;

import org.w3c.dom.Node;

/**
 * Implements XQDataFactory by delegation and extends Logger for the tracing helpers it calls:
 * isLoggable, enterMethodCall, exitMethodCall and the toString, baseTypeAsString and
 * occurrenceAsString formatters. The class and its constructor are package-private, so only code
 * in this package can create a spy factory.
 */
class SpyXQDataFactory extends Logger implements XQDataFactory
{
  /** count of spy instances */
  private static int instanceCount = 0;
  
  /** log id for a new instance of a SpyXQDataFactory */
  private final String logId = "XQDataFactory(" + nextInstanceCount() + ")";
  /**
   * Post-increment hands back the value before adding one, which is why numbering starts at zero:
   * with instanceCount at 2 the call returns 2 and leaves 3. Because the method is static
   * synchronized it locks on the class, so the read and the write happen as one step across
   * threads.
   */
  private static synchronized int nextInstanceCount() {
    return instanceCount++;
  }
  
  /** actual javax.xml.xquery.XQDataFactory to spy on */
  private XQDataFactory spyObj;

  /**
   * Constructor for SpyXQDataFactory.
   * 
   * @param  logger    Logger of parent component.
   * @param  instance  the XQDataFactory to spy on
   */
  SpyXQDataFactory (Logger logger, XQDataFactory instance)
  {
    // Passes the parent component's Logger to the base constructor. The spy results created below
    // are given this factory as their Logger in the same way, so each wrapper is built from the
    // object that produced it.
    super (logger);
    spyObj = instance;
  }

  /**
   * Sets the pattern every create method in this class follows: one isLoggable check, a traced
   * path that logs entry and exit around the delegate call, and a plain forwarding path used when
   * tracing is off.
   */
  public XQItemType createAtomicType (int basetype)
    throws XQException
  {
    XQItemType retVal = null;
    // Evaluated once per call, before any formatting or delegation, so the whole call takes one
    // path even if the logging level changes while the delegate runs.
    if (isLoggable ())
    {
      try {
        // baseTypeAsString renders the int base-type constant for the record. Formatting sits
        // inside the try block, so a RuntimeException thrown while formatting still produces an
        // exit record, although no entry record was written first.
        String _basetype = baseTypeAsString(basetype);
        enterMethodCall (logId, "createAtomicType(int basetype)", "basetype : " + _basetype);
        retVal = spyObj.createAtomicType(basetype);
        // A null result is logged as the literal text "null" and returned without wrapping.
        // Callers therefore see the same null they would get from the delegate, not a spy wrapped
        // around nothing.
        if (retVal == null)
        {
          exitMethodCall (logId, "createAtomicType(int basetype)", "null");
          return null;
        }
        else
        {
          // Replacing retVal with the spy means the caller receives the wrapper and its later
          // calls are traced as well. The exit record formats the wrapper, not the delegate's own
          // object.
          retVal = new SpyXQItemType(this, retVal);
          exitMethodCall (logId, "createAtomicType(int basetype)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        // Logs the failure as the exit of this call and rethrows the same exception object, so the
        // caller gets the delegate's exception type, message and stack trace unchanged.
        exitMethodCall (logId, "createAtomicType(int basetype)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createAtomicType(int basetype)", rte);
        throw rte;
      }
    }
    else
    {
      // Untraced path: no argument formatting, no records and no wrapping. The delegate's result
      // is returned as is.
      return spyObj.createAtomicType(basetype);
    }
  }

  public XQItemType createAtomicType (int basetype, QName typename, URI schemaURI)
    throws XQException
  {
    XQItemType retVal = null;
    if (isLoggable ())
    {
      try {
        // This overload formats basetype with the overloaded toString, not with baseTypeAsString
        // as createAtomicType(int) does.
        String _basetype  = toString (basetype);
        String _typename  = toString (typename);
        String _schemaURI = toString (schemaURI);
        // With several parameters the entry record gets an array of "name : value" strings in
        // declaration order, while a one-parameter method passes a single string. The labels are
        // plain text, so they must be kept in step with the signature by hand.
        enterMethodCall (logId, "createAtomicType(int basetype, QName typename, URI schemaURI)",
                         new String[] {
                           "basetype : " + _basetype,
                           "typename : " + _typename,
                           "schemaURI : " + _schemaURI
                         });
        // typename and schemaURI are forwarded exactly as given, null included. Whether a null is
        // accepted is up to the delegate; if it is refused, the resulting exception is logged and
        // rethrown by the catch blocks below.
        retVal = spyObj.createAtomicType(basetype, typename, schemaURI);
        if (retVal == null)
        {
          exitMethodCall (logId, "createAtomicType(int basetype, QName typename, URI schemaURI)", "null");
          return null;
        }
        else
        {
          // Type-creating methods wrap their result in SpyXQItemType, so calls later made on the
          // returned item type are traced under this factory.
          retVal = new SpyXQItemType(this, retVal);
          exitMethodCall (logId, "createAtomicType(int basetype, QName typename, URI schemaURI)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createAtomicType(int basetype, QName typename, URI schemaURI)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createAtomicType(int basetype, QName typename, URI schemaURI)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createAtomicType(basetype, typename, schemaURI);
    }
  }

  /**
   * Traced version of the two-argument attribute-type factory. It follows the same entry,
   * delegate, wrap and exit sequence as createAtomicType(int).
   */
  public XQItemType createAttributeType (QName nodename, int basetype)
    throws XQException
  {
    XQItemType retVal = null;
    if (isLoggable ())
    {
      try {
        String _nodename = toString (nodename);
        // basetype is rendered with baseTypeAsString here, matching the one-argument
        // createAtomicType.
        String _basetype = baseTypeAsString (basetype);
        enterMethodCall (logId, "createAttributeType(QName nodename, int basetype)",
                         new String[]
                         {
                           "nodename : " + _nodename,
                           "basetype : " + _basetype
                         });
        // nodename is forwarded as given after it has been formatted. The record therefore shows
        // the name the caller passed, even if the delegate then rejects it.
        retVal = spyObj.createAttributeType(nodename, basetype);
        if (retVal == null)
        {
          exitMethodCall (logId, "createAttributeType(QName nodename, int basetype)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItemType(this, retVal);
          exitMethodCall (logId, "createAttributeType(QName nodename, int basetype)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createAttributeType(QName nodename, int basetype)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createAttributeType(QName nodename, int basetype)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createAttributeType(nodename, basetype);
    }
  }

  /**
   * Four-argument attribute-type factory. It adds typename and schemaURI to the record alongside
   * nodename and the base type.
   */
  public XQItemType createAttributeType (QName nodename, int basetype, QName typename, URI schemaURI)
    throws XQException
  {
    XQItemType retVal = null;
    if (isLoggable ())
    {
      try {
        String _nodename = toString (nodename);
        String _basetype = baseTypeAsString (basetype);
        String _typename  = toString (typename);
        String _schemaURI = toString (schemaURI);
        // The four labels follow the parameter order nodename, basetype, typename, schemaURI.
        // Nothing checks this, so any reordering of the signature needs the same change here.
        enterMethodCall (logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)",
                         new String[]
                         {
                           "nodename : " + _nodename,
                           "basetype : " + _basetype,
                           "typename : " + _typename,
			   "schemaURI : " + _schemaURI
                         });
        // All four arguments go to the delegate unchanged; the spy adds nothing to what the
        // delegate is asked to build.
        retVal = spyObj.createAttributeType(nodename, basetype, typename, schemaURI);
        if (retVal == null)
        {
          exitMethodCall (logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItemType(this, retVal);
          exitMethodCall (logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createAttributeType(nodename, basetype, typename, schemaURI);
    }
  }

  /**
   * A method with no parameters uses the enterMethodCall overload that takes only the id and the
   * signature text, so its entry record has no argument part.
   */
  public XQItemType createCommentType ()
    throws XQException
  {
    XQItemType retVal = null;
    if (isLoggable ())
    {
      try {
        enterMethodCall (logId, "createCommentType()");
        retVal = spyObj.createCommentType();
        if (retVal == null)
        {
          exitMethodCall (logId, "createCommentType()", "null");
          return null;
        }
        else
        {
          // Wrapped in SpyXQItemType like the other item-type results.
          retVal = new SpyXQItemType(this, retVal);
          exitMethodCall (logId, "createCommentType()", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createCommentType()", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createCommentType()", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createCommentType();
    }
  }

  /**
   * elementType is forwarded exactly as the caller supplied it. If the caller obtained it from one
   * of this factory's methods while tracing was on, the delegate receives the SpyXQItemType
   * wrapper rather than the object it created, because no unwrapping is done here.
   */
  public XQItemType createDocumentElementType (XQItemType elementType)
    throws XQException
  {
    XQItemType retVal = null;
    if (isLoggable ())
    {
      try {
        // The argument is formatted before the delegate call, so the record shows elementType as
        // it was on entry.
        String _elementType = toString (elementType);
        enterMethodCall (logId, "createDocumentElementType(XQItemType elementType)",
                         "elementType : " + _elementType);
        retVal = spyObj.createDocumentElementType(elementType);
        if (retVal == null)
        {
          exitMethodCall (logId, "createDocumentElementType(XQItemType elementType)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItemType(this, retVal);
          exitMethodCall (logId, "createDocumentElementType(XQItemType elementType)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createDocumentElementType(XQItemType elementType)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createDocumentElementType(XQItemType elementType)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createDocumentElementType(elementType);
    }
  }

  /**
   * Same flow as createDocumentElementType, forwarding elementType as given and wrapping the
   * returned item type.
   */
  public XQItemType createDocumentSchemaElementType (XQItemType elementType)
    throws XQException
  {
    XQItemType retVal = null;
    if (isLoggable ())
    {
      try {
        String _elementType = toString (elementType);
        enterMethodCall (logId, "createDocumentSchemaElementType(XQItemType elementType)",
                         "elementType : " + _elementType);
        // The delegate decides what elementType must be; any XQException it raises for an
        // unsuitable argument is logged at the exit and rethrown.
        retVal = spyObj.createDocumentSchemaElementType(elementType);
        if (retVal == null)
        {
          exitMethodCall (logId, "createDocumentSchemaElementType(XQItemType elementType)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItemType(this, retVal);
          exitMethodCall (logId, "createDocumentSchemaElementType(XQItemType elementType)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createDocumentSchemaElementType(XQItemType elementType)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createDocumentSchemaElementType(XQItemType elementType)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createDocumentSchemaElementType(elementType);
    }
  }

  /**
   * Takes no arguments, so the record consists of the method signature, then the wrapped result or
   * the exception.
   */
  public XQItemType createDocumentType ()
    throws XQException
  {
    XQItemType retVal = null;
    if (isLoggable ())
    {
      try {
        enterMethodCall (logId, "createDocumentType()");
        retVal = spyObj.createDocumentType();
        if (retVal == null)
        {
          exitMethodCall (logId, "createDocumentType()", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItemType(this, retVal);
          exitMethodCall (logId, "createDocumentType()", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createDocumentType()", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createDocumentType()", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createDocumentType();
    }
  }

  /**
   * Two-argument element-type factory. nodename is formatted with toString and basetype with
   * baseTypeAsString.
   */
  public XQItemType createElementType (QName nodename, int basetype)
    throws XQException
  {
    XQItemType retVal = null;
    if (isLoggable ())
    {
      try {
        String _nodename = toString (nodename);
        String _basetype = baseTypeAsString (basetype);
        enterMethodCall (logId, "createElementType(QName nodename, int basetype)",
                         new String[] {
                           "nodename : " + _nodename,
                           "basetype : " + _basetype
                         });
        // A null result is not wrapped, as everywhere in this class.
        retVal = spyObj.createElementType(nodename, basetype);
        if (retVal == null)
        {
          exitMethodCall (logId, "createElementType(QName nodename, int basetype)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItemType(this, retVal);
          exitMethodCall (logId, "createElementType(QName nodename, int basetype)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createElementType(QName nodename, int basetype)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createElementType(QName nodename, int basetype)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createElementType(nodename, basetype);
    }
  }

  /**
   * Five-argument element-type factory. It logs every parameter, including the allowNill flag.
   */
  public XQItemType createElementType (QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)
    throws XQException
  {
    XQItemType retVal = null;
    if (isLoggable ())
    {
      try {
        String _nodename = toString (nodename);
        String _basetype  = baseTypeAsString (basetype);
        String _typename  = toString (typename);
        String _schemaURI = toString (schemaURI);
        // The boolean allowNill goes through the toString overload for booleans, so the record
        // shows the flag the caller passed.
        String _allowNill = toString (allowNill);
        enterMethodCall (logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)",
                         new String[] {
                           "nodename : " + _nodename,
                           "basetype : " + _basetype,
			   "typename : " + _typename,
                           "schemaURI : " + _schemaURI,
			   "allowNill : " + _allowNill
                         });
        // Arguments are forwarded in the same order they were logged.
        retVal = spyObj.createElementType(nodename, basetype, typename, schemaURI, allowNill);
        if (retVal == null)
        {
          exitMethodCall (logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItemType(this, retVal);
          exitMethodCall (logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, boolean allowNill)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createElementType(nodename, basetype, typename, schemaURI, allowNill);
    }
  }

  /**
   * Item-creating methods wrap their result in SpyXQItem instead of SpyXQItemType, so reads made
   * on the returned item can be traced.
   */
  public XQItem createItem (XQItem item)
    throws XQException
  {
    XQItem retVal = null;
    if (isLoggable ())
    {
      try {
        String _item = toString (item);
        enterMethodCall (logId, "createItem(XQItem item)",
	                 "item : " + _item);
        // item is passed through as given, wrapper or not. Only the returned copy is wrapped here.
        retVal = spyObj.createItem(item);
        if (retVal == null)
        {
          exitMethodCall (logId, "createItem(XQItem item)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItem(this, retVal);
          exitMethodCall (logId, "createItem(XQItem item)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createItem(XQItem item)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createItem(XQItem item)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createItem(item);
    }
  }

  /**
   * Converts a lexical string under a given item type. Both are formatted first, so a value the
   * delegate rejects still appears in the entry record next to the exception logged at the exit.
   */
  public XQItem createItemFromAtomicValue (String value, XQItemType type)
    throws XQException
  {
    XQItem retVal = null;
    if (isLoggable ())
    {
      try {
        String _value = toString (value);
        String _type  = toString (type);
        enterMethodCall (logId, "createItemFromAtomicValue(String value, XQItemType type)",
                         new String[] {
	                   "value : " + _value,
	                   "type : " + _type
	                 });
        // type may be a SpyXQItemType from this factory; it is forwarded without unwrapping, the
        // same as in createItem.
        retVal = spyObj.createItemFromAtomicValue(value, type);
        if (retVal == null)
        {
          exitMethodCall (logId, "createItemFromAtomicValue(String value, XQItemType type)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItem(this, retVal);
          exitMethodCall (logId, "createItemFromAtomicValue(String value, XQItemType type)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createItemFromAtomicValue(String value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createItemFromAtomicValue(String value, XQItemType type)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createItemFromAtomicValue(value, type);
    }
  }

  /**
   * The primitive boolean is formatted with its toString overload; the other primitive overloads
   * below do the same with their own overloads.
   */
  public XQItem createItemFromBoolean (boolean value, XQItemType type)
    throws XQException
  {
    XQItem retVal = null;
    if (isLoggable ())
    {
      try {
        String _value = toString (value);
        String _type  = toString (type);
        enterMethodCall (logId, "createItemFromBoolean(boolean value, XQItemType type)",
                         new String[] {
	                   "value : " + _value,
	                   "type : " + _type
	                 });
        // The delegate builds the item from the flag and the requested type; the spy only records
        // and wraps.
        retVal = spyObj.createItemFromBoolean(value, type);
        if (retVal == null)
        {
          exitMethodCall (logId, "createItemFromBoolean(boolean value, XQItemType type)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItem(this, retVal);
          exitMethodCall (logId, "createItemFromBoolean(boolean value, XQItemType type)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createItemFromBoolean(boolean value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createItemFromBoolean(boolean value, XQItemType type)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createItemFromBoolean(value, type);
    }
  }

  /**
   * byte value formatted through the matching toString overload before the call.
   */
  public XQItem createItemFromByte (byte value, XQItemType type)
    throws XQException
  {
    XQItem retVal = null;
    if (isLoggable ())
    {
      try {
        String _value = toString (value);
        String _type  = toString (type);
        enterMethodCall (logId, "createItemFromByte(byte value, XQItemType type)",
                         new String[] {
	                   "value : " + _value,
	                   "type : " + _type
	                 });
        // Delegate failures, such as a byte that does not fit the requested type, come back as
        // XQException and are logged at the exit.
        retVal = spyObj.createItemFromByte(value, type);
        if (retVal == null)
        {
          exitMethodCall (logId, "createItemFromByte(byte value, XQItemType type)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItem(this, retVal);
          exitMethodCall (logId, "createItemFromByte(byte value, XQItemType type)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createItemFromByte(byte value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createItemFromByte(byte value, XQItemType type)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createItemFromByte(value, type);
    }
  }

  /**
   * Only the InputStream object itself is formatted. The stream is forwarded unwrapped, so the
   * bytes the delegate reads from it do not appear in the log.
   */
  public XQItem createItemFromDocument (InputStream value, String baseURI, XQItemType type)
    throws XQException
  {
    XQItem retVal = null;
    if (isLoggable ())
    {
      try {
        String _value = toString (value);
        String _baseURI = toString (baseURI);
        String _type  = toString (type);
        enterMethodCall (logId, "createItemFromDocument(InputStream value, String baseURI, XQItemType type)",
                         new String[] {
	                   "value : " + _value,
	                   "baseURI : " + _baseURI,
	                   "type : " + _type
	                 });
        // The stream is consumed by the delegate during this call; the spy does not read from it.
        retVal = spyObj.createItemFromDocument(value, baseURI, type);
        if (retVal == null)
        {
          exitMethodCall (logId, "createItemFromDocument(InputStream value, String baseURI, XQItemType type)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItem(this, retVal);
          exitMethodCall (logId, "createItemFromDocument(InputStream value, String baseURI, XQItemType type)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createItemFromDocument(InputStream value, String baseURI, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createItemFromDocument(InputStream value, String baseURI, XQItemType type)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createItemFromDocument(value, baseURI, type);
    }
  }

  /**
   * Reader variant of createItemFromDocument. On the traced path the reader is replaced by a
   * SpyReader before the delegate sees it.
   */
  public XQItem createItemFromDocument (Reader value, String baseURI, XQItemType type)
    throws XQException
  {
    XQItem retVal = null;
    if (isLoggable ())
    {
      try {
        // _value is captured before the reader is replaced, so the entry record describes the
        // caller's own Reader, not the wrapper. Swapping this line with the wrapping step would
        // log the SpyReader instead.
        String _value = toString (value);
        String _baseURI = toString (baseURI);
        String _type  = toString (type);
	// From here on the delegate reads through a SpyReader built with this factory as its Logger.
	// The swap happens only on the traced path; the untraced branch below hands the original
	// reader to the delegate.
	value = new SpyReader(this, value);
        enterMethodCall (logId, "createItemFromDocument(Reader value, String baseURI, XQItemType type)",
                         new String[] {
	                   "value : " + _value,
	                   "baseURI : " + _baseURI,
	                   "type : " + _type
	                 });
        // Receives the wrapped reader, so any logging SpyReader does happens inside this call,
        // between the entry and exit records.
        retVal = spyObj.createItemFromDocument(value, baseURI, type);
        if (retVal == null)
        {
          exitMethodCall (logId, "createItemFromDocument(Reader value, String baseURI, XQItemType type)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItem(this, retVal);
          exitMethodCall (logId, "createItemFromDocument(Reader value, String baseURI, XQItemType type)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createItemFromDocument(Reader value, String baseURI, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createItemFromDocument(Reader value, String baseURI, XQItemType type)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createItemFromDocument(value, baseURI, type);
    }
  }

  /**
   * A Source argument is only formatted and forwarded; unlike the Reader overload it is not
   * wrapped.
   */
  public XQItem createItemFromDocument (Source value, XQItemType type)
    throws XQException
  {
    XQItem retVal = null;
    if (isLoggable ())
    {
      try {
        String _value = toString (value);
        String _type  = toString (type);
	enterMethodCall (logId, "createItemFromDocument(Source value, XQItemType type)",
                         new String[] {
	                   "value : " + _value,
	                   "type : " + _type
	                 });
	// The Source overload takes no baseURI, so only value and type are forwarded.
	retVal = spyObj.createItemFromDocument(value, type);
        if (retVal == null)
        {
          exitMethodCall (logId, "createItemFromDocument(Source value, XQItemType type)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItem(this, retVal);
          exitMethodCall (logId, "createItemFromDocument(Source value, XQItemType type)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createItemFromDocument(Source value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createItemFromDocument(Source value, XQItemType type)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createItemFromDocument(value, type);
    }
  }

  /**
   * Here the whole document is passed as a String, and the entry record formats that string
   * through toString.
   */
  public XQItem createItemFromDocument (String value, String baseURI, XQItemType type)
    throws XQException
  {
    XQItem retVal = null;
    if (isLoggable ())
    {
      try {
        String _value = toString (value);
        String _baseURI = toString (baseURI);
        String _type  = toString (type);
	enterMethodCall (logId, "createItemFromDocument(String value, String baseURI, XQItemType type)",
                         new String[] {
	                   "value : " + _value,
	                   "baseURI : " + _baseURI,
	                   "type : " + _type
	                 });
        // baseURI is forwarded unchanged; null is left for the delegate to accept or reject.
        retVal = spyObj.createItemFromDocument(value, baseURI, type);
        if (retVal == null)
        {
          exitMethodCall (logId, "createItemFromDocument(String value, String baseURI, XQItemType type)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItem(this, retVal);
          exitMethodCall (logId, "createItemFromDocument(String value, String baseURI, XQItemType type)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createItemFromDocument(String value, String baseURI, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createItemFromDocument(String value, String baseURI, XQItemType type)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createItemFromDocument(value, baseURI, type);
    }
  }

  /**
   * XMLStreamReader variant: the reader object is formatted and forwarded, not wrapped.
   */
  public XQItem createItemFromDocument (XMLStreamReader value, XQItemType type)
    throws XQException
  {
    XQItem retVal = null;
    if (isLoggable ())
    {
      try {
        String _value = toString (value);
        String _type  = toString (type);
	enterMethodCall (logId, "createItemFromDocument(XMLStreamReader value, XQItemType type)",
                         new String[] {
	                   "value : " + _value,
	                   "type : " + _type
	                 });
        // The delegate advances the stream reader during this call; the spy reads nothing from it.
        retVal = spyObj.createItemFromDocument(value, type);
        if (retVal == null)
        {
          exitMethodCall (logId, "createItemFromDocument(XMLStreamReader value, XQItemType type)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItem(this, retVal);
          exitMethodCall (logId, "createItemFromDocument(XMLStreamReader value, XQItemType type)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createItemFromDocument(XMLStreamReader value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createItemFromDocument(XMLStreamReader value, XQItemType type)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createItemFromDocument(value, type);
    }
  }

  /**
   * double value formatted with its toString overload before the call; special values such as NaN
   * reach the delegate unchanged.
   */
  public XQItem createItemFromDouble (double value, XQItemType type)
    throws XQException
  {
    XQItem retVal = null;
    if (isLoggable ())
    {
      try {
        String _value = toString (value);
        String _type  = toString (type);
	enterMethodCall (logId, "createItemFromDouble(double value, XQItemType type)",
                         new String[] {
	                   "value : " + _value,
	                   "type : " + _type
	                 });
        // The result is a new item wrapped in SpyXQItem when non-null.
        retVal = spyObj.createItemFromDouble(value, type);
        if (retVal == null)
        {
          exitMethodCall (logId, "createItemFromDouble(double value, XQItemType type)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItem(this, retVal);
          exitMethodCall (logId, "createItemFromDouble(double value, XQItemType type)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createItemFromDouble(double value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createItemFromDouble(double value, XQItemType type)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createItemFromDouble(value, type);
    }
  }

  /**
   * float counterpart of createItemFromDouble, with the same flow.
   */
  public XQItem createItemFromFloat (float value, XQItemType type)
    throws XQException
  {
    XQItem retVal = null;
    if (isLoggable ())
    {
      try {
        String _value = toString (value);
        String _type  = toString (type);
	enterMethodCall (logId, "createItemFromFloat(float value, XQItemType type)",
                         new String[] {
	                   "value : " + _value,
	                   "type : " + _type
	                 });
        // The float is forwarded without widening.
        retVal = spyObj.createItemFromFloat(value, type);
        if (retVal == null)
        {
          exitMethodCall (logId, "createItemFromFloat(float value, XQItemType type)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItem(this, retVal);
          exitMethodCall (logId, "createItemFromFloat(float value, XQItemType type)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createItemFromFloat(float value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createItemFromFloat(float value, XQItemType type)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createItemFromFloat(value, type);
    }
  }

  /**
   * int value formatted and forwarded unchanged.
   */
  public XQItem createItemFromInt (int value, XQItemType type)
    throws XQException
  {
    XQItem retVal = null;
    if (isLoggable ())
    {
      try {
        String _value = toString (value);
        String _type  = toString (type);
	enterMethodCall (logId, "createItemFromInt(int value, XQItemType type)",
                         new String[] {
	                   "value : " + _value,
	                   "type : " + _type
	                 });
        // Range checks against the requested type, if any, belong to the delegate; failures come
        // back through the XQException catch.
        retVal = spyObj.createItemFromInt(value, type);
        if (retVal == null)
        {
          exitMethodCall (logId, "createItemFromInt(int value, XQItemType type)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItem(this, retVal);
          exitMethodCall (logId, "createItemFromInt(int value, XQItemType type)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createItemFromInt(int value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createItemFromInt(int value, XQItemType type)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createItemFromInt(value, type);
    }
  }

  /**
   * long value formatted and forwarded unchanged.
   */
  public XQItem createItemFromLong (long value, XQItemType type)
    throws XQException
  {
    XQItem retVal = null;
    if (isLoggable ())
    {
      try {
        String _value = toString (value);
        String _type  = toString (type);
	enterMethodCall (logId, "createItemFromLong(long value, XQItemType type)",
                         new String[] {
	                   "value : " + _value,
	                   "type : " + _type
	                 });
        // The delegate creates the item; the spy wraps it.
        retVal = spyObj.createItemFromLong(value, type);
        if (retVal == null)
        {
          exitMethodCall (logId, "createItemFromLong(long value, XQItemType type)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItem(this, retVal);
          exitMethodCall (logId, "createItemFromLong(long value, XQItemType type)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createItemFromLong(long value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createItemFromLong(long value, XQItemType type)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createItemFromLong(value, type);
    }
  }

  /**
   * A DOM Node is formatted and forwarded as the same Node object; the spy does not copy or wrap
   * the node.
   */
  public XQItem createItemFromNode (Node value, XQItemType type)
    throws XQException
  {
    XQItem retVal = null;
    if (isLoggable ())
    {
      try {
        String _value = toString (value);
        String _type  = toString (type);
	enterMethodCall (logId, "createItemFromNode(Node value, XQItemType type)",
                         new String[] {
	                   "value : " + _value,
	                   "type : " + _type
	                 });
        // Only the returned item is wrapped in SpyXQItem.
        retVal = spyObj.createItemFromNode(value, type);
        if (retVal == null)
        {
          exitMethodCall (logId, "createItemFromNode(Node value, XQItemType type)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItem(this, retVal);
          exitMethodCall (logId, "createItemFromNode(Node value, XQItemType type)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createItemFromNode(Node value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createItemFromNode(Node value, XQItemType type)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createItemFromNode(value, type);
    }
  }

  /**
   * Object variant: toString(Object) formats whatever the caller passed, and the delegate decides
   * how to map it.
   */
  public XQItem createItemFromObject (Object value, XQItemType type)
    throws XQException
  {
    XQItem retVal = null;
    if (isLoggable ())
    {
      try {
        String _value = toString (value);
        String _type  = toString (type);
	enterMethodCall (logId, "createItemFromObject(Object value, XQItemType type)",
                         new String[] {
	                   "value : " + _value,
	                   "type : " + _type
	                 });
        // The argument is forwarded as given, so passing an item or node created through this spy
        // hands the delegate that object unchanged.
        retVal = spyObj.createItemFromObject(value, type);
        if (retVal == null)
        {
          exitMethodCall (logId, "createItemFromObject(Object value, XQItemType type)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItem(this, retVal);
          exitMethodCall (logId, "createItemFromObject(Object value, XQItemType type)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createItemFromObject(Object value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createItemFromObject(Object value, XQItemType type)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createItemFromObject(value, type);
    }
  }

  /**
   * short value formatted and forwarded unchanged.
   */
  public XQItem createItemFromShort (short value, XQItemType type)
    throws XQException
  {
    XQItem retVal = null;
    if (isLoggable ())
    {
      try {
        String _value = toString (value);
        String _type  = toString (type);
	enterMethodCall (logId, "createItemFromShort(short value, XQItemType type)",
                         new String[] {
	                   "value : " + _value,
	                   "type : " + _type
	                 });
        // Wraps the result like the other item factories.
        retVal = spyObj.createItemFromShort(value, type);
        if (retVal == null)
        {
          exitMethodCall (logId, "createItemFromShort(short value, XQItemType type)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItem(this, retVal);
          exitMethodCall (logId, "createItemFromShort(short value, XQItemType type)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createItemFromShort(short value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createItemFromShort(short value, XQItemType type)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createItemFromShort(value, type);
    }
  }

  /**
   * String value formatted and forwarded unchanged.
   */
  public XQItem createItemFromString (String value, XQItemType type)
    throws XQException
  {
    XQItem retVal = null;
    if (isLoggable ())
    {
      try {
        String _value = toString (value);
        String _type  = toString (type);
	enterMethodCall (logId, "createItemFromString(String value, XQItemType type)",
                         new String[] {
	                   "value : " + _value,
	                   "type : " + _type
	                 });
        // Distinct from createItemFromAtomicValue only in which delegate method is called; the
        // logging flow is identical.
        retVal = spyObj.createItemFromString(value, type);
        if (retVal == null)
        {
          exitMethodCall (logId, "createItemFromString(String value, XQItemType type)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItem(this, retVal);
          exitMethodCall (logId, "createItemFromString(String value, XQItemType type)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createItemFromString(String value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createItemFromString(String value, XQItemType type)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createItemFromString(value, type);
    }
  }

  /**
   * Takes no arguments; the returned item type is wrapped in SpyXQItemType.
   */
  public XQItemType createItemType ()
    throws XQException
  {
    XQItemType retVal = null;
    if (isLoggable ())
    {
      try {
	enterMethodCall (logId, "createItemType()");
        retVal = spyObj.createItemType();
        if (retVal == null)
        {
          exitMethodCall (logId, "createItemType()", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItemType(this, retVal);
          exitMethodCall (logId, "createItemType()", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createItemType()", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createItemType()", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createItemType();
    }
  }

  /**
   * Takes no arguments; the returned node type is wrapped in SpyXQItemType.
   */
  public XQItemType createNodeType ()
    throws XQException
  {
    XQItemType retVal = null;
    if (isLoggable ())
    {
      try {
	enterMethodCall (logId, "createNodeType()");
        retVal = spyObj.createNodeType();
        if (retVal == null)
        {
          exitMethodCall (logId, "createNodeType()", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItemType(this, retVal);
          exitMethodCall (logId, "createNodeType()", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createNodeType()", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createNodeType()", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createNodeType();
    }
  }

  /**
   * The single piTarget argument is logged as one string; null is formatted and forwarded as is.
   */
  public XQItemType createProcessingInstructionType (String piTarget)
    throws XQException
  {
    XQItemType retVal = null;
    if (isLoggable ())
    {
      try {
        String _piTarget = toString (piTarget);
	enterMethodCall (logId, "createProcessingInstructionType(String piTarget)",
	                 "piTarget : " + _piTarget);
        retVal = spyObj.createProcessingInstructionType(piTarget);
        if (retVal == null)
        {
          exitMethodCall (logId, "createProcessingInstructionType(String piTarget)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItemType(this, retVal);
          exitMethodCall (logId, "createProcessingInstructionType(String piTarget)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createProcessingInstructionType(String piTarget)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createProcessingInstructionType(String piTarget)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createProcessingInstructionType(piTarget);
    }
  }

  /**
   * Schema attribute type. basetype is formatted with the overloaded toString, as in the
   * three-argument createAtomicType.
   */
  public XQItemType createSchemaAttributeType (QName nodename, int basetype, URI schemaURI)
    throws XQException
  {
    XQItemType retVal = null;
    if (isLoggable ())
    {
      try {
        String _nodename  = toString (nodename);
	String _basetype  = toString (basetype);
        String _schemaURI = toString (schemaURI);
        enterMethodCall (logId, "createSchemaAttributeType(QName nodename, int basetype, URI schemaURI)",
                         new String[] {
			   "nodename : " + _nodename,
			   "basetype : " + _basetype,
			   "schemaURI : " + _schemaURI
			 });
        // nodename, basetype and schemaURI go to the delegate in their declared order.
        retVal = spyObj.createSchemaAttributeType(nodename, basetype, schemaURI);
        if (retVal == null)
        {
          exitMethodCall (logId, "createSchemaAttributeType(QName nodename, int basetype, URI schemaURI)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItemType(this, retVal);
          exitMethodCall (logId, "createSchemaAttributeType(QName nodename, int basetype, URI schemaURI)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createSchemaAttributeType(QName nodename, int basetype, URI schemaURI)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createSchemaAttributeType(QName nodename, int basetype, URI schemaURI)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createSchemaAttributeType(nodename, basetype, schemaURI);
    }
  }

  /**
   * Schema element counterpart of createSchemaAttributeType, with the same argument formatting.
   */
  public XQItemType createSchemaElementType (QName nodename, int basetype, URI schemaURI)
    throws XQException
  {
    XQItemType retVal = null;
    if (isLoggable ())
    {
      try {
        String _nodename  = toString (nodename);
	String _basetype  = toString (basetype);
        String _schemaURI = toString (schemaURI);
        enterMethodCall (logId, "createSchemaElementType(QName nodename, int basetype, URI schemaURI)",
                         new String[] {
			   "nodename : " + _nodename,
			   "basetype : " + _basetype,
			   "schemaURI : " + _schemaURI
			 });
        // Wrapped in SpyXQItemType when non-null.
        retVal = spyObj.createSchemaElementType(nodename, basetype, schemaURI);
        if (retVal == null)
        {
          exitMethodCall (logId, "createSchemaElementType(QName nodename, int basetype, URI schemaURI)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItemType(this, retVal);
          exitMethodCall (logId, "createSchemaElementType(QName nodename, int basetype, URI schemaURI)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createSchemaElementType(QName nodename, int basetype, URI schemaURI)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createSchemaElementType(QName nodename, int basetype, URI schemaURI)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createSchemaElementType(nodename, basetype, schemaURI);
    }
  }

  /**
   * Sequence factories wrap their result in SpyXQSequence, so iteration over the returned sequence
   * can be traced.
   */
  public XQSequence createSequence (Iterator i)
    throws XQException
  {
    XQSequence retVal = null;
    if (isLoggable ())
    {
      try {
        String _i = toString (i);
	enterMethodCall (logId, "createSequence(Iterator i)", "i : " + _i);
        // The iterator is forwarded as given; formatting it for the record happens before the
        // delegate starts consuming it.
        retVal = spyObj.createSequence(i);
        if (retVal == null)
        {
          exitMethodCall (logId, "createSequence(Iterator i)", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQSequence(this, retVal);
          exitMethodCall (logId, "createSequence(Iterator i)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createSequence(Iterator i)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createSequence(Iterator i)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createSequence(i);
    }
  }
  
  /**
   * s is formatted before the delegate builds the new sequence from it, so the record shows the
   * source sequence as it was at the call.
   */
  public XQSequence createSequence (XQSequence s)
    throws XQException
  {
    XQSequence retVal = null;
    if (isLoggable ())
    {
      try {
        String _s = toString (s);
	enterMethodCall (logId, "createSequence(XQSequence s)", "s : " + _s);
        retVal = spyObj.createSequence(s);
        if (retVal == null)
        {
          exitMethodCall (logId, "createSequence(XQSequence s)", "null");
          return null;
        }
        else
        {
          // Only the new sequence is wrapped; the argument s is not replaced.
          retVal = new SpyXQSequence(this, retVal);
          exitMethodCall (logId, "createSequence(XQSequence s)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createSequence(XQSequence s)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createSequence(XQSequence s)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createSequence(s);
    }
  }

  /**
   * Pairs an item type with an occurrence indicator. occurrenceAsString renders the int indicator
   * for the record in the same way baseTypeAsString renders base types.
   */
  public XQSequenceType createSequenceType (XQItemType item, int occurence)
    throws XQException
  {
    XQSequenceType retVal = null;
    if (isLoggable ())
    {
      try {
        String _item = toString (item);
        String _occurence = occurrenceAsString (occurence);
        enterMethodCall (logId, "createSequenceType(XQItemType item, int occurence)",
	                 new String[] {
			   "item : " + _item,
			   "occurence : " + _occurence
			 });
        // item is forwarded as given, wrapper or not.
        retVal = spyObj.createSequenceType(item, occurence);
        if (retVal == null)
        {
          exitMethodCall (logId, "createSequenceType(XQItemType item, int occurence)", "null");
          return null;
        }
        else
        {
          // Sequence types get their own wrapper, SpyXQSequenceType, so each kind of result keeps
          // a spy that matches its interface.
          retVal = new SpyXQSequenceType(this, retVal);
          exitMethodCall (logId, "createSequenceType(XQItemType item, int occurence)", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createSequenceType(XQItemType item, int occurence)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createSequenceType(XQItemType item, int occurence)", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createSequenceType(item, occurence);
    }
  }

  public XQItemType createTextType ()
    throws XQException
  {
    XQItemType retVal = null;
    if (isLoggable ())
    {
      try {
	// No arguments; the returned text type is wrapped in SpyXQItemType.
	enterMethodCall (logId, "createTextType()");
        retVal = spyObj.createTextType();
        if (retVal == null)
        {
          exitMethodCall (logId, "createTextType()", "null");
          return null;
        }
        else
        {
          retVal = new SpyXQItemType(this, retVal);
          exitMethodCall (logId, "createTextType()", toString (retVal));
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall (logId, "createTextType()", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall (logId, "createTextType()", rte);
        throw rte;
      }
    }
    else
    {
      return spyObj.createTextType();
    }
  }

  /**
   * Printing the factory yields its log tag, for example "XQDataFactory(3)", rather than the
   * delegate's description. The method is final, so a subclass cannot change the identity under
   * which this factory is printed.
   */
  public final String toString ()
  {
    return logId;
  }

}
