/*
 * Wraps a delegate XQDataFactory so that its factory calls can be traced. When the inherited
 * isLoggable check passes, each method formats its arguments, reports entry through
 * enterMethodCall, forwards the call to spyObj, wraps any non-null result in the matching Spy type
 * built with this factory, and reports the result or the thrown exception through exitMethodCall
 * before returning or rethrowing. When the check fails, the call is forwarded unchanged and the
 * delegate's result comes back unwrapped. The only state is a per-instance logId, drawn from a
 * class-wide counter, and the delegate reference.
 */
package com.qualabex.xquery.spy.ddxq3;

import com.qualabex.xquery3.XQDataFactory;
import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQItem;
import com.qualabex.xquery3.XQItemType;
import com.qualabex.xquery3.XQSequence;
import com.qualabex.xquery3.XQSequenceType;

import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;

import org.w3c.dom.Node;
import org.xml.sax.XMLReader;

/**
 * The logging proxy wrapper for the XQDataFactory.
 */
class SpyXQDataFactory extends Logger implements XQDataFactory {
  
  /** This is used to assign the instance id for the logId String. */
  private static int instanceCount = 0;
  
  /** The logId for this instance of SpyXQDataFactory. */
  private final String logId;
  
  /** The actual XQDataFactory to handle the intended action. */
  private XQDataFactory spyObj;

  /**
   * Constructs a logging proxy wrapper for a XQDataFactory.
   * 
   * @param parentID the parent logger
   * @param xqDataFactory the actual XQDataFactory to handle the action
   */
  SpyXQDataFactory(Logger parentID, XQDataFactory xqDataFactory) {
    // The parent logger goes straight to the Logger constructor. Nothing else in this class reads
    // it; the inherited logging methods used by every override are the only route to it.
    super(parentID);
    // instanceCount is shared by every instance, so the read, increment and string build run under
    // the class lock. Without it, two threads constructing factories at the same moment could read
    // the same count and produce duplicate ids.
    synchronized (SpyXQDataFactory.class) {
      // Post-increment uses the current count and then raises it. The first factory built after
      // the class loads is labelled XQDataFactory(0), the second XQDataFactory(1), and so on.
      logId = "XQDataFactory(" + instanceCount++ + ")";
    }
    // The delegate is stored as given and is not checked for null. A null delegate surfaces only
    // at the first forwarded call, as a NullPointerException; with tracing on, that exception is
    // recorded by the RuntimeException handler and rethrown.
    spyObj = xqDataFactory;
  }
  
  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createAtomicType(int)
   */
  @Override
  public XQItemType createAtomicType(int baseType) throws XQException {
    // isLoggable is checked on every call rather than once at construction, so switching tracing
    // on or off affects the next call. Objects returned while tracing was off stay unwrapped even
    // if tracing is switched on later.
    if (isLoggable()) {
      try {
        String paramStr;
        // The base type code is rendered through baseTypeAsString rather than logged as a raw int.
        // This happens before the delegate runs, so the entry record shows the argument as the
        // caller passed it.
        paramStr = baseTypeAsString(baseType);
        // A single argument is passed as one "label : value" string rather than an array. The
        // label basetype is fixed text and does not track the Java parameter name.
        enterMethodCall(logId, "createAtomicType(int basetype)", "basetype : " + paramStr);
        XQItemType retValue = spyObj.createAtomicType(baseType);
        // A null result is recorded as the literal text "null" and returned as null. It is never
        // wrapped, so callers see a null exactly where the delegate produced one.
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createAtomicType(int basetype)", returnString);
          return null;
        }
        // The type is wrapped with this factory as the first constructor argument. The caller
        // receives the SpyXQItemType wrapper, not the delegate's own object, so later calls on the
        // type go through that wrapper.
        retValue = new SpyXQItemType(this, retValue);
        // The exit detail is formatted from the wrapper after the wrap, not from the raw delegate
        // result.
        String returnString = toString(retValue);
        exitMethodCall(logId, "createAtomicType(int basetype)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createAtomicType(int basetype)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createAtomicType(int basetype)", rte);
        throw rte;
      }
    }
    // With tracing off, the call is a straight pass-through. The delegate's result, including
    // null, is returned as is and never wrapped.
    return spyObj.createAtomicType(baseType);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createAttributeType(javax.xml.namespace.QName, int)
   */
  @Override
  public XQItemType createAttributeType(QName nodeName, int baseType) throws XQException {
    // This overload follows the same enter, delegate, wrap and exit sequence as createAtomicType,
    // with two formatted arguments instead of one.
    if (isLoggable()) {
      try {
        String param1Str;
        // The QName goes to the inherited toString formatter as is. Nothing here checks it for
        // null before formatting or forwarding.
        param1Str = toString(nodeName);
        String param2Str;
        param2Str = baseTypeAsString(baseType);
        // With two or more arguments, the details travel as a String array. The entries follow the
        // parameter order, and each is prefixed with its label, here nodename and then basetype.
        enterMethodCall(logId, "createAttributeType(QName nodename, int basetype)", 
            new String[] { "nodename : " + param1Str, "basetype : " + param2Str });
        XQItemType retValue = spyObj.createAttributeType(nodeName, baseType);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createAttributeType(QName nodename, int basetype)", returnString);
          return null;
        }
        // Attribute types are wrapped in the same SpyXQItemType as every other type this factory
        // returns.
        retValue = new SpyXQItemType(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createAttributeType(QName nodename, int basetype)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createAttributeType(QName nodename, int basetype)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createAttributeType(QName nodename, int basetype)", rte);
        throw rte;
      }
    }
    // Tracing is off, so both arguments are forwarded untouched and the result is not wrapped.
    return spyObj.createAttributeType(nodeName, baseType);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createAttributeType(javax.xml.namespace.QName, int, 
   *    javax.xml.namespace.QName, java.net.URI)
   */
  @Override
  public XQItemType createAttributeType(
      QName nodeName, int code, QName typeName, URI schemaURI) 
      throws XQException {
    // This four-argument overload traces exactly like the two-argument one but records four detail
    // entries.
    if (isLoggable()) {
      try {
        String param1Str;
        param1Str = toString(nodeName);
        String param2Str;
        // The Java parameter is named code, yet the trace labels it basetype and formats it with
        // baseTypeAsString, as the two-argument overload does. Traces of both overloads therefore
        // read alike.
        param2Str = baseTypeAsString(code);
        String param3Str;
        param3Str = toString(typeName);
        String param4Str;
        // All four strings are computed inside the try before enterMethodCall. A RuntimeException
        // raised while formatting therefore reaches the catch below and produces an exit record
        // with no matching entry record.
        param4Str = toString(schemaURI);
        // This signature text is repeated word for word in every exit call of this method, five
        // occurrences in all. They must be edited together, or entry and exit records will no
        // longer share a signature.
        enterMethodCall(logId, 
            "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", 
            new String[] { "nodename : " + param1Str, "basetype : " + param2Str, 
            "typename : " + param3Str, "schemaURI : " + param4Str });
        XQItemType retValue = spyObj.createAttributeType(nodeName, code, typeName, schemaURI);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, 
              "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", 
              returnString);
          return null;
        }
        // The wrapped result replaces retValue, so both the exit detail and the returned object
        // come from the wrapper.
        retValue = new SpyXQItemType(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, 
            "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", 
            returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, 
            "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, 
            "createAttributeType(QName nodename, int basetype, QName typename, URI schemaURI)", 
            rte);
        throw rte;
      }
    }
    // Tracing is off, so the four arguments go to the delegate in declared order and its result is
    // returned unwrapped.
    return spyObj.createAttributeType(nodeName, code, typeName, schemaURI);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createCommentType()
   */
  @Override
  public XQItemType createCommentType() throws XQException {
    // No-argument methods use the two-argument form of enterMethodCall and pass only the id and
    // the signature, with no detail strings.
    if (isLoggable()) {
      try {
        enterMethodCall(logId, "createCommentType()");
        XQItemType retValue = spyObj.createCommentType();
        // Even a factory method that takes no arguments is checked for a null result before
        // wrapping, so a delegate returning null never leads to a wrapper around null.
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createCommentType()", returnString);
          return null;
        }
        // The comment type is wrapped like every other item type this factory hands out.
        retValue = new SpyXQItemType(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createCommentType()", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createCommentType()", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createCommentType()", rte);
        throw rte;
      }
    }
    // Tracing is off, so the call is a direct pass-through.
    return spyObj.createCommentType();
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createDocumentElementType(com.qualabex.xquery3.XQItemType)
   */
  @Override
  public XQItemType createDocumentElementType(XQItemType elementType) throws XQException {
    // This method receives an item type, possibly one this factory already wrapped, and returns a
    // new item type built from it.
    if (isLoggable()) {
      try {
        String paramStr;
        // The element type is formatted as the caller passed it. If that is a wrapper from this
        // factory, the wrapper is what gets described here.
        paramStr = toString(elementType);
        enterMethodCall(logId, "createDocumentElementType(XQItemType elementType)", 
            "elementType : " + paramStr);
        // The argument is forwarded without unwrapping. The delegate must therefore accept
        // whatever XQItemType object the caller supplied, including proxies created by this class.
        XQItemType retValue = spyObj.createDocumentElementType(elementType);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createDocumentElementType(XQItemType elementType)", returnString);
          return null;
        }
        // The new document type gets its own wrapper; it does not reuse the wrapper that may have
        // been passed in.
        retValue = new SpyXQItemType(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createDocumentElementType(XQItemType elementType)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createDocumentElementType(XQItemType elementType)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createDocumentElementType(XQItemType elementType)", rte);
        throw rte;
      }
    }
    // Tracing is off, so the argument and the result both pass through unchanged.
    return spyObj.createDocumentElementType(elementType);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createDocumentType()
   */
  @Override
  public XQItemType createDocumentType() throws XQException {
    // This method follows the same no-argument pattern as createCommentType, differing only in the
    // delegate method called and the signature text.
    if (isLoggable()) {
      try {
        enterMethodCall(logId, "createDocumentType()");
        XQItemType retValue = spyObj.createDocumentType();
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createDocumentType()", returnString);
          return null;
        }
        // The result is wrapped here only when the delegate returned a non-null type.
        retValue = new SpyXQItemType(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createDocumentType()", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createDocumentType()", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createDocumentType()", rte);
        throw rte;
      }
    }
    return spyObj.createDocumentType();
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createElementType(javax.xml.namespace.QName, int)
   */
  @Override
  public XQItemType createElementType(QName nodeName, int baseType) throws XQException {
    // This method mirrors the two-argument createAttributeType: the same formatters, the same
    // labels and the same array layout, with only the delegate method and the signature text
    // differing.
    if (isLoggable()) {
      try {
        String param1Str;
        param1Str = toString(nodeName);
        String param2Str;
        // As in the other overloads, the base type int is formatted through baseTypeAsString
        // rather than printed directly.
        param2Str = baseTypeAsString(baseType);
        enterMethodCall(logId, "createElementType(QName nodename, int basetype)", 
            new String[] { "nodename : " + param1Str, "basetype : " + param2Str });
        XQItemType retValue = spyObj.createElementType(nodeName, baseType);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createElementType(QName nodename, int basetype)", returnString);
          return null;
        }
        // The element type is wrapped in SpyXQItemType before both the exit record and the return.
        retValue = new SpyXQItemType(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createElementType(QName nodename, int basetype)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createElementType(QName nodename, int basetype)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createElementType(QName nodename, int basetype)", rte);
        throw rte;
      }
    }
    // Tracing is off, so the result is returned unwrapped.
    return spyObj.createElementType(nodeName, baseType);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createElementType(javax.xml.namespace.QName, int, 
   *    javax.xml.namespace.QName, java.net.URI, boolean)
   */
  @Override
  public XQItemType createElementType(
      QName nodeName, int code, QName typeName, URI schemaURI, boolean allowNill) 
      throws XQException {
    // This is the widest type factory in the class, with five traced arguments, including the
    // boolean nillable flag.
    if (isLoggable()) {
      try {
        String param1Str;
        param1Str = toString(nodeName);
        String param2Str;
        param2Str = baseTypeAsString(code);
        String param3Str;
        param3Str = toString(typeName);
        String param4Str;
        param4Str = toString(schemaURI);
        String param5Str;
        // The boolean is formatted by the inherited toString overload that accepts a boolean. The
        // fifth detail entry is "allowNill : " followed by that text.
        param5Str = toString(allowNill);
        // The signature string is split across two literals joined with +. The compiler folds them
        // into one constant, and the exit calls repeat the same split.
        enterMethodCall(logId, 
            "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, " +
            "boolean allowNill)", new String[] { "nodename : " + param1Str, 
            "basetype : " + param2Str, 
            "typename : " + param3Str, "schemaURI : " + param4Str, "allowNill : " + param5Str });
        // The five arguments are forwarded in declared order. code is passed through unchanged,
        // even though the trace renders it as a base type name.
        XQItemType retValue =
            spyObj.createElementType(nodeName, code, typeName, schemaURI, allowNill);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, 
              "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, " +
              "boolean allowNill)", returnString);
          return null;
        }
        retValue = new SpyXQItemType(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, 
            "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, " +
            "boolean allowNill)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, 
            "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, " +
            "boolean allowNill)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, 
            "createElementType(QName nodename, int basetype, QName typename, URI schemaURI, " +
            "boolean allowNill)", rte);
        throw rte;
      }
    }
    // Tracing is off, so all five arguments go through untouched.
    return spyObj.createElementType(nodeName, code, typeName, schemaURI, allowNill);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createItem(com.qualabex.xquery3.XQItem)
   */
  @Override
  public XQItem createItem(XQItem value) throws XQException {
    // Unlike the type factories above, this method returns an item, so its result wrapper is
    // SpyXQItem.
    if (isLoggable()) {
      try {
        String paramStr;
        paramStr = toString(value);
        enterMethodCall(logId, "createItem(XQItem item)", "item : " + paramStr);
        // The item to copy is forwarded as is, without unwrapping. The item the delegate returns
        // is wrapped below in SpyXQItem rather than SpyXQItemType, because the result is an item,
        // not a type.
        XQItem retValue = spyObj.createItem(value);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createItem(XQItem item)", returnString);
          return null;
        }
        // Every createItem method in this class wraps a non-null result the same way, with this
        // factory passed in.
        retValue = new SpyXQItem(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createItem(XQItem item)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createItem(XQItem item)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createItem(XQItem item)", rte);
        throw rte;
      }
    }
    // Tracing is off, so the delegate's item is returned without a wrapper.
    return spyObj.createItem(value);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createItemFromAtomicValue(java.lang.String, com.qualabex.xquery3.XQItemType)
   */
  @Override
  public XQItem createItemFromAtomicValue(String value, XQItemType type) throws XQException {
    // The lexical value and its target type are both recorded before the delegate converts them.
    if (isLoggable()) {
      try {
        String param1Str;
        // The String value is formatted whole, together with the type, and both are forwarded
        // unchanged. Any conversion failure comes back from the delegate as an XQException and is
        // recorded by the catch below.
        param1Str = toString(value);
        String param2Str;
        param2Str = toString(type);
        enterMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)", 
            new String[] { "value : " + param1Str, "type : " + param2Str });
        // The item type argument is forwarded as the caller passed it, wrapper or not.
        XQItem retValue = spyObj.createItemFromAtomicValue(value, type);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)", 
              returnString);
          return null;
        }
        retValue = new SpyXQItem(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)", 
            returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createItemFromAtomicValue(String value, XQItemType type)", rte);
        throw rte;
      }
    }
    return spyObj.createItemFromAtomicValue(value, type);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createItemFromBoolean(boolean, com.qualabex.xquery3.XQItemType)
   */
  @Override
  public XQItem createItemFromBoolean(boolean value, XQItemType type) throws XQException {
    // Primitive-valued items are built by this method and by the byte, double, float, int, long
    // and short variants below, all with the same trace shape.
    if (isLoggable()) {
      try {
        String param1Str;
        // Java chooses the toString overload at compile time from the declared parameter type, so
        // this call uses the formatter that accepts a boolean.
        param1Str = toString(value);
        String param2Str;
        param2Str = toString(type);
        enterMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)", 
            new String[] { "value : " + param1Str, "type : " + param2Str });
        XQItem retValue = spyObj.createItemFromBoolean(value, type);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)", 
              returnString);
          return null;
        }
        // A boolean item is wrapped the same way as every other item.
        retValue = new SpyXQItem(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createItemFromBoolean(boolean value, XQItemType type)", rte);
        throw rte;
      }
    }
    return spyObj.createItemFromBoolean(value, type);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createItemFromByte(byte, com.qualabex.xquery3.XQItemType)
   */
  @Override
  public XQItem createItemFromByte(byte value, XQItemType type) throws XQException {
    if (isLoggable()) {
      try {
        String param1Str;
        // The byte argument is formatted by whichever inherited toString overload accepts a byte,
        // chosen at compile time.
        param1Str = toString(value);
        String param2Str;
        param2Str = toString(type);
        enterMethodCall(logId, "createItemFromByte(byte value, XQItemType type)", 
            new String[] { "value : " + param1Str, "type : " + param2Str });
        XQItem retValue = spyObj.createItemFromByte(value, type);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createItemFromByte(byte value, XQItemType type)", returnString);
          return null;
        }
        // A non-null item from the delegate is wrapped in SpyXQItem.
        retValue = new SpyXQItem(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createItemFromByte(byte value, XQItemType type)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createItemFromByte(byte value, XQItemType type)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createItemFromByte(byte value, XQItemType type)", rte);
        throw rte;
      }
    }
    return spyObj.createItemFromByte(value, type);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createItemFromDocument(java.io.InputStream)
   */
  @Override
  public XQItem createItemFromDocument(InputStream value) throws XQException {
    // The document overloads differ only in their input type. Only the Reader variant wraps its
    // input as well as its result.
    if (isLoggable()) {
      try {
        String paramStr;
        // The stream is described but not wrapped, unlike in the Reader overload, so the delegate
        // reads the caller's stream directly.
        paramStr = toString(value);
        enterMethodCall(logId, "createItemFromDocument(InputStream value)", "value : " + paramStr);
        XQItem retValue = spyObj.createItemFromDocument(value);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createItemFromDocument(InputStream value)", returnString);
          return null;
        }
        // The resulting document item is wrapped like any other item.
        retValue = new SpyXQItem(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createItemFromDocument(InputStream value)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createItemFromDocument(InputStream value)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createItemFromDocument(InputStream value)", rte);
        throw rte;
      }
    }
    return spyObj.createItemFromDocument(value);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createItemFromDocument(java.io.Reader)
   */
  @Override
  public XQItem createItemFromDocument(Reader value) throws XQException {
    // readerValue starts as the caller's reader, so the non-tracing path at the end forwards the
    // original reader unchanged.
    Reader readerValue = value;
    if (isLoggable()) {
      try {
        String paramStr;
        // The description is taken from the original reader before it is replaced, so the entry
        // record names the caller's object rather than the wrapper.
        paramStr = toString(value);
        // Only this overload wraps the input itself. The delegate reads through a SpyReader built
        // with this factory instead of the raw reader, and that wrapper is created even when value
        // is null.
        readerValue = new SpyReader(this, readerValue);
        enterMethodCall(logId, "createItemFromDocument(Reader value)", "value : " + paramStr);
        // The delegate receives the wrapped reader, not the argument described in the entry
        // record.
        XQItem retValue = spyObj.createItemFromDocument(readerValue);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createItemFromDocument(Reader value)", returnString);
          return null;
        }
        retValue = new SpyXQItem(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createItemFromDocument(Reader value)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createItemFromDocument(Reader value)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createItemFromDocument(Reader value)", rte);
        throw rte;
      }
    }
    // This line is reached only when tracing is off. readerValue still equals value there, so the
    // delegate gets the caller's reader.
    return spyObj.createItemFromDocument(readerValue);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createItemFromDocument(javax.xml.transform.Source)
   */
  @Override
  public XQItem createItemFromDocument(Source value) throws XQException {
    if (isLoggable()) {
      try {
        String paramStr;
        // A Source is forwarded without being wrapped; only its formatted description is recorded.
        paramStr = toString(value);
        enterMethodCall(logId, "createItemFromDocument(Source value)", "value : " + paramStr);
        XQItem retValue = spyObj.createItemFromDocument(value);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createItemFromDocument(Source value)", returnString);
          return null;
        }
        retValue = new SpyXQItem(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createItemFromDocument(Source value)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createItemFromDocument(Source value)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createItemFromDocument(Source value)", rte);
        throw rte;
      }
    }
    return spyObj.createItemFromDocument(value);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createItemFromDocument(java.lang.String)
   */
  @Override
  public XQItem createItemFromDocument(String value) throws XQException {
    if (isLoggable()) {
      try {
        String paramStr;
        // The String argument is formatted in full into the entry detail and then forwarded
        // unchanged.
        paramStr = toString(value);
        enterMethodCall(logId, "createItemFromDocument(String value)", "value : " + paramStr);
        XQItem retValue = spyObj.createItemFromDocument(value);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createItemFromDocument(String value)", returnString);
          return null;
        }
        retValue = new SpyXQItem(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createItemFromDocument(String value)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createItemFromDocument(String value)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createItemFromDocument(String value)", rte);
        throw rte;
      }
    }
    return spyObj.createItemFromDocument(value);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createItemFromDocument(org.xml.sax.XMLReader)
   */
  @Override
  public XQItem createItemFromDocument(XMLReader value) throws XQException {
    if (isLoggable()) {
      try {
        String paramStr;
        // The XMLReader is described and forwarded as is. Any reads the delegate makes on it
        // happen outside this class's trace.
        paramStr = toString(value);
        enterMethodCall(logId, "createItemFromDocument(XMLReader value)", "value : " + paramStr);
        XQItem retValue = spyObj.createItemFromDocument(value);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createItemFromDocument(XMLReader value)", returnString);
          return null;
        }
        retValue = new SpyXQItem(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createItemFromDocument(XMLReader value)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createItemFromDocument(XMLReader value)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createItemFromDocument(XMLReader value)", rte);
        throw rte;
      }
    }
    return spyObj.createItemFromDocument(value);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createItemFromDocument(javax.xml.stream.XMLStreamReader)
   */
  @Override
  public XQItem createItemFromDocument(XMLStreamReader value) throws XQException {
    if (isLoggable()) {
      try {
        String paramStr;
        // A StAX stream reader is handled like the InputStream overload: it is described, passed
        // on unwrapped, and only the resulting item is wrapped.
        paramStr = toString(value);
        enterMethodCall(logId, "createItemFromDocument(XMLStreamReader value)", 
            "value : " + paramStr);
        XQItem retValue = spyObj.createItemFromDocument(value);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createItemFromDocument(XMLStreamReader value)", returnString);
          return null;
        }
        retValue = new SpyXQItem(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createItemFromDocument(XMLStreamReader value)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createItemFromDocument(XMLStreamReader value)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createItemFromDocument(XMLStreamReader value)", rte);
        throw rte;
      }
    }
    return spyObj.createItemFromDocument(value);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createItemFromDouble(double, com.qualabex.xquery3.XQItemType)
   */
  @Override
  public XQItem createItemFromDouble(double value, XQItemType type) throws XQException {
    if (isLoggable()) {
      try {
        String param1Str;
        // The double goes through the inherited double formatter before the delegate builds the
        // item.
        param1Str = toString(value);
        String param2Str;
        param2Str = toString(type);
        enterMethodCall(logId, "createItemFromDouble(double value, XQItemType type)", 
            new String[] { "value : " + param1Str, "type : " + param2Str });
        XQItem retValue = spyObj.createItemFromDouble(value, type);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createItemFromDouble(double value, XQItemType type)", returnString);
          return null;
        }
        // The double-valued item is returned inside a SpyXQItem.
        retValue = new SpyXQItem(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createItemFromDouble(double value, XQItemType type)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createItemFromDouble(double value, XQItemType type)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createItemFromDouble(double value, XQItemType type)", rte);
        throw rte;
      }
    }
    return spyObj.createItemFromDouble(value, type);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createItemFromFloat(float, com.qualabex.xquery3.XQItemType)
   */
  @Override
  public XQItem createItemFromFloat(final float value, final XQItemType type)
      throws XQException {
    if (isLoggable()) {
      try {
        // These locals are final, unlike the sibling methods, but each is assigned exactly once
        // either way, so the behavior is the same.
        final String param1Str;
        param1Str = toString(value);
        final String param2Str;
        param2Str = toString(type);
        enterMethodCall(logId, "createItemFromFloat(float value, XQItemType type)", 
            new String[] { "value : " + param1Str, "type : " + param2Str });
        XQItem retValue = spyObj.createItemFromFloat(value, type);
        if (retValue == null) {
          final String returnString = "null";
          exitMethodCall(logId, "createItemFromFloat(float value, XQItemType type)", returnString);
          return null;
        }
        // Reassigning retValue is allowed because it is not final, unlike the string locals in
        // this method.
        retValue = new SpyXQItem(this, retValue);
        final String returnString = toString(retValue);
        exitMethodCall(logId, "createItemFromFloat(float value, XQItemType type)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createItemFromFloat(float value, XQItemType type)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createItemFromFloat(float value, XQItemType type)", rte);
        throw rte;
      }
    }
    return spyObj.createItemFromFloat(value, type);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createItemFromInt(int, com.qualabex.xquery3.XQItemType)
   */
  @Override
  public XQItem createItemFromInt(int value, XQItemType type) throws XQException {
    if (isLoggable()) {
      try {
        String param1Str;
        // The int value is formatted directly. Only base type and occurrence codes get special
        // formatters in this class; a plain int value does not.
        param1Str = toString(value);
        String param2Str;
        param2Str = toString(type);
        enterMethodCall(logId, "createItemFromInt(int value, XQItemType type)", 
            new String[] { "value : " + param1Str, "type : " + param2Str });
        XQItem retValue = spyObj.createItemFromInt(value, type);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createItemFromInt(int value, XQItemType type)", returnString);
          return null;
        }
        retValue = new SpyXQItem(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createItemFromInt(int value, XQItemType type)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createItemFromInt(int value, XQItemType type)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createItemFromInt(int value, XQItemType type)", rte);
        throw rte;
      }
    }
    return spyObj.createItemFromInt(value, type);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createItemFromLong(long, com.qualabex.xquery3.XQItemType)
   */
  @Override
  public XQItem createItemFromLong(long value, XQItemType type) throws XQException {
    if (isLoggable()) {
      try {
        String param1Str;
        // The long is formatted by the overload that accepts a long, so the value is not narrowed
        // before it is recorded.
        param1Str = toString(value);
        String param2Str;
        param2Str = toString(type);
        enterMethodCall(logId, "createItemFromLong(long value, XQItemType type)", 
            new String[] { "value : " + param1Str, "type : " + param2Str });
        XQItem retValue = spyObj.createItemFromLong(value, type);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createItemFromLong(long value, XQItemType type)", returnString);
          return null;
        }
        retValue = new SpyXQItem(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createItemFromLong(long value, XQItemType type)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createItemFromLong(long value, XQItemType type)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createItemFromLong(long value, XQItemType type)", rte);
        throw rte;
      }
    }
    return spyObj.createItemFromLong(value, type);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createItemFromNode(org.w3c.dom.Node, com.qualabex.xquery3.XQItemType)
   */
  @Override
  public XQItem createItemFromNode(Node value, XQItemType type) throws XQException {
    if (isLoggable()) {
      try {
        String param1Str;
        // The DOM node is formatted before forwarding, and the node itself goes to the delegate
        // unchanged.
        param1Str = toString(value);
        String param2Str;
        param2Str = toString(type);
        enterMethodCall(logId, "createItemFromNode(Node value, XQItemType type)", 
            new String[] { "value : " + param1Str, "type : " + param2Str });
        XQItem retValue = spyObj.createItemFromNode(value, type);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createItemFromNode(Node value, XQItemType type)", returnString);
          return null;
        }
        // A node-backed item is wrapped in SpyXQItem, as items from every other source are.
        retValue = new SpyXQItem(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createItemFromNode(Node value, XQItemType type)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createItemFromNode(Node value, XQItemType type)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createItemFromNode(Node value, XQItemType type)", rte);
        throw rte;
      }
    }
    return spyObj.createItemFromNode(value, type);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createItemFromObject(java.lang.Object, com.qualabex.xquery3.XQItemType)
   */
  @Override
  public XQItem createItemFromObject(Object value, XQItemType type) throws XQException {
    if (isLoggable()) {
      try {
        String param1Str;
        // The declared type is Object, so the formatter overload is chosen for Object at compile
        // time, whatever the argument's runtime class.
        param1Str = toString(value);
        String param2Str;
        param2Str = toString(type);
        enterMethodCall(logId, "createItemFromObject(Object value, XQItemType type)", 
            new String[] { "value : " + param1Str, "type : " + param2Str });
        XQItem retValue = spyObj.createItemFromObject(value, type);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createItemFromObject(Object value, XQItemType type)", returnString);
          return null;
        }
        // The wrapped item replaces the delegate's item in both the exit record and the return
        // value.
        retValue = new SpyXQItem(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createItemFromObject(Object value, XQItemType type)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createItemFromObject(Object value, XQItemType type)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createItemFromObject(Object value, XQItemType type)", rte);
        throw rte;
      }
    }
    return spyObj.createItemFromObject(value, type);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createItemFromShort(short, com.qualabex.xquery3.XQItemType)
   */
  @Override
  public XQItem createItemFromShort(short value, XQItemType type) throws XQException {
    if (isLoggable()) {
      try {
        String param1Str;
        // The short argument is formatted by the overload accepting a short, then forwarded
        // unchanged together with the type.
        param1Str = toString(value);
        String param2Str;
        param2Str = toString(type);
        enterMethodCall(logId, "createItemFromShort(short value, XQItemType type)", 
            new String[] { "value : " + param1Str, "type : " + param2Str });
        XQItem retValue = spyObj.createItemFromShort(value, type);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createItemFromShort(short value, XQItemType type)", returnString);
          return null;
        }
        retValue = new SpyXQItem(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createItemFromShort(short value, XQItemType type)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createItemFromShort(short value, XQItemType type)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createItemFromShort(short value, XQItemType type)", rte);
        throw rte;
      }
    }
    return spyObj.createItemFromShort(value, type);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createItemFromString(java.lang.String, com.qualabex.xquery3.XQItemType)
   */
  @Override
  public XQItem createItemFromString(String value, XQItemType type) throws XQException {
    if (isLoggable()) {
      try {
        String param1Str;
        // The string value is recorded and then passed to the delegate along with the type that
        // governs how it is interpreted.
        param1Str = toString(value);
        String param2Str;
        param2Str = toString(type);
        enterMethodCall(logId, "createItemFromString(String value, XQItemType type)", 
            new String[] { "value : " + param1Str, "type : " + param2Str });
        XQItem retValue = spyObj.createItemFromString(value, type);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createItemFromString(String value, XQItemType type)", 
              returnString);
          return null;
        }
        // A string-built item is wrapped like every other item.
        retValue = new SpyXQItem(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createItemFromString(String value, XQItemType type)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createItemFromString(String value, XQItemType type)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createItemFromString(String value, XQItemType type)", rte);
        throw rte;
      }
    }
    return spyObj.createItemFromString(value, type);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createItemType()
   */
  @Override
  public XQItemType createItemType() throws XQException {
    // This method follows the no-argument type pattern; only the signature and the delegate method
    // differ.
    if (isLoggable()) {
      try {
        enterMethodCall(logId, "createItemType()");
        XQItemType retValue = spyObj.createItemType();
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createItemType()", returnString);
          return null;
        }
        // The generic item type is wrapped in SpyXQItemType.
        retValue = new SpyXQItemType(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createItemType()", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createItemType()", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createItemType()", rte);
        throw rte;
      }
    }
    return spyObj.createItemType();
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createNodeType()
   */
  @Override
  public XQItemType createNodeType() throws XQException {
    // This method has the same shape as createItemType, with a different delegate method and
    // signature text.
    if (isLoggable()) {
      try {
        enterMethodCall(logId, "createNodeType()");
        XQItemType retValue = spyObj.createNodeType();
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createNodeType()", returnString);
          return null;
        }
        // The node type is wrapped before it is returned.
        retValue = new SpyXQItemType(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createNodeType()", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createNodeType()", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createNodeType()", rte);
        throw rte;
      }
    }
    return spyObj.createNodeType();
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createProcessingInstructionType(java.lang.String)
   */
  @Override
  public XQItemType createProcessingInstructionType(String pITarget) throws XQException {
    if (isLoggable()) {
      try {
        String paramStr;
        // The trace label is spelled piTarget, unlike the Java parameter pITarget; searches of the
        // output must use the label's spelling.
        paramStr = toString(pITarget);
        enterMethodCall(logId, "createProcessingInstructionType(String piTarget)", 
            "piTarget : " + paramStr);
        XQItemType retValue = spyObj.createProcessingInstructionType(pITarget);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createProcessingInstructionType(String piTarget)", returnString);
          return null;
        }
        // The processing-instruction type is wrapped in SpyXQItemType.
        retValue = new SpyXQItemType(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createProcessingInstructionType(String piTarget)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createProcessingInstructionType(String piTarget)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createProcessingInstructionType(String piTarget)", rte);
        throw rte;
      }
    }
    return spyObj.createProcessingInstructionType(pITarget);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createSequence(java.util.Iterator)
   */
  @Override
  public XQSequence createSequence(Iterator i) throws XQException {
    // The Iterator is a raw type, matching the interface signature; its element type is not
    // checked here.
    if (isLoggable()) {
      try {
        String paramStr;
        // The formatter receives the iterator object itself before the iterator is forwarded to
        // the delegate.
        paramStr = toString(i);
        enterMethodCall(logId, "createSequence(Iterator i)", "i : " + paramStr);
        XQSequence retValue = spyObj.createSequence(i);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createSequence(Iterator i)", returnString);
          return null;
        }
        // Sequence results are wrapped in SpyXQSequence, so the caller receives a proxy for the
        // sequence rather than the delegate's own object.
        retValue = new SpyXQSequence(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createSequence(Iterator i)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createSequence(Iterator i)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createSequence(Iterator i)", rte);
        throw rte;
      }
    }
    return spyObj.createSequence(i);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createSequence(com.qualabex.xquery3.XQSequence)
   */
  @Override
  public XQSequence createSequence(XQSequence value) throws XQException {
    if (isLoggable()) {
      try {
        String paramStr;
        paramStr = toString(value);
        // The trace labels this argument s, although the Java parameter is named value.
        enterMethodCall(logId, "createSequence(XQSequence s)", "s : " + paramStr);
        // The source sequence is forwarded without unwrapping, even if it is a SpyXQSequence made
        // by this class.
        XQSequence retValue = spyObj.createSequence(value);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createSequence(XQSequence s)", returnString);
          return null;
        }
        // The new sequence gets its own SpyXQSequence wrapper.
        retValue = new SpyXQSequence(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createSequence(XQSequence s)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createSequence(XQSequence s)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createSequence(XQSequence s)", rte);
        throw rte;
      }
    }
    return spyObj.createSequence(value);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createSequenceType(com.qualabex.xquery3.XQItemType, int)
   */
  @Override
  public XQSequenceType createSequenceType(XQItemType type, int occurence) throws XQException {
    if (isLoggable()) {
      try {
        String param1Str;
        param1Str = toString(type);
        String param2Str;
        // The occurrence int is rendered by occurrenceAsString rather than as a raw number. The
        // trace label keeps the spelling occurence.
        param2Str = occurrenceAsString(occurence);
        enterMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", 
            new String[] { "item : " + param1Str, "occurence : " + param2Str });
        XQSequenceType retValue = spyObj.createSequenceType(type, occurence);
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", returnString);
          return null;
        }
        // SpyXQSequenceType is one of four result wrappers this class uses, alongside
        // SpyXQItemType, SpyXQItem and SpyXQSequence.
        retValue = new SpyXQSequenceType(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", rte);
        throw rte;
      }
    }
    return spyObj.createSequenceType(type, occurence);
  }

  /* (non-Javadoc)
   * @see com.qualabex.xquery3.XQDataFactory#createTextType()
   */
  @Override
  public XQItemType createTextType() throws XQException {
    // This method follows the same no-argument type pattern as createCommentType and
    // createNodeType.
    if (isLoggable()) {
      try {
        enterMethodCall(logId, "createTextType()");
        XQItemType retValue = spyObj.createTextType();
        if (retValue == null) {
          String returnString = "null";
          exitMethodCall(logId, "createTextType()", returnString);
          return null;
        }
        // The text type is wrapped before both the exit record and the return.
        retValue = new SpyXQItemType(this, retValue);
        String returnString = toString(retValue);
        exitMethodCall(logId, "createTextType()", returnString);
        return retValue;
      } catch (XQException e) {
        exitMethodCall(logId, "createTextType()", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createTextType()", rte);
        throw rte;
      }
    }
    return spyObj.createTextType();
  }

  
  
  
  /**
   * This returns the identifier that associates all method calls performed on
   * the actual object that this proxy wraps with this instance.
   */
  @Override
  public final String toString() {
    // Returns the same XQDataFactory(n) label that is passed to every enterMethodCall and
    // exitMethodCall. Because the method is final, a subclass cannot change it.
    return logId;
  }

}
