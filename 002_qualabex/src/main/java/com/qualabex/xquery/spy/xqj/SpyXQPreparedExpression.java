/*
 * Wraps another XQPreparedExpression and forwards each of its interface calls to it, writing an
 * entry and an exit record through the inherited Logger methods whenever isLoggable() is true at
 * the moment of the call. In the logged path a method renders its arguments to strings, calls
 * enterMethodCall, delegates to the wrapped object, then calls exitMethodCall with the rendered
 * result or with the thrown exception before rethrowing it. Results that are themselves XQJ
 * objects (the result sequence, the static context and sequence types) are wrapped in further spy
 * classes that get this instance as their parent logger, so calls on them can be logged too. When
 * logging is off, each call goes straight to the wrapped object and nothing is wrapped.
 */
package com.qualabex.xquery.spy.xqj;

import java.io.InputStream;
import java.io.Reader;
import java.util.TimeZone;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQSequenceType;
import javax.xml.xquery.XQStaticContext;

import org.w3c.dom.Node;

/**
 * Holds one delegate, set in the constructor, and adds no behaviour of its own beyond logging; the
 * Logger superclass supplies isLoggable, the toString helpers and the enterMethodCall and
 * exitMethodCall overloads used by every method below.
 */
class SpyXQPreparedExpression extends Logger implements XQPreparedExpression {

   /**
    * Shared by all instances of this class and only read and advanced through the synchronized
    * nextInstanceCount, so two expressions created on different threads never draw the same
    * number.
    */
   private static int instanceCount = 0;

   /**
    * Computed once per instance when fields are initialised; the first instance gets
    * "XQPreparedExpression(0)", the second "XQPreparedExpression(1)". It is the first argument of
    * every enter and exit record and the value of toString, so all records of one expression share
    * it.
    */
   private final String logId = "XQPreparedExpression(" + nextInstanceCount() + ")";
   /**
    * Returns the current count and then increments it, which is why numbering starts at 0; being
    * static synchronized, it locks on the class object. After Integer.MAX_VALUE instances the int
    * wraps round to negative numbers.
    */
   private static synchronized int nextInstanceCount() {
      return instanceCount++;
   }

   /**
    * The real expression that does all the work; it is assigned only in the constructor, and every
    * public method forwards to it.
    */
   private XQPreparedExpression spyObj;

   /**
    * The parent logger goes to the Logger constructor and the delegate is stored without a null
    * check, so a null delegate would show up as a NullPointerException at the first forwarded
    * call, which the logged path records before rethrowing.
    */
   SpyXQPreparedExpression(Logger parentLogger, XQPreparedExpression obj) {
      super(parentLogger);
      spyObj = obj;
   }

   // --------------------------------------------------------------------------
   // Public Methods
   // --------------------------------------------------------------------------

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public void bindAtomicValue(QName varName, String value, XQItemType type)
         throws XQException {

      // Checked on every call rather than once, so logging can be switched on or off between
      // calls; the else branch behaves exactly like calling the delegate directly.
      if (isLoggable()) {
         try {

            // Arguments are rendered before the delegate runs, so the entry record shows what the
            // caller passed even if the call then fails.
            String varNameString = toString(varName);
            String valueString = toString(value);
            String typeString = toString(type);

            enterMethodCall(logId,
                  "bindAtomicValue(QName varName, String value, XQItemType type)",
                  new String[] {"varName : " + varNameString, "value : " + valueString, "type : " + typeString});
            // The delegate is called between the entry and exit records, so the gap between them
            // spans only the wrapped call.
            spyObj.bindAtomicValue(varName, value, type);
            // The cast gives the null a String type so the call below resolves to the
            // exitMethodCall overload for a rendered result rather than an exception overload; a
            // void method has no result to show.
            String retValString = (String) null;
            exitMethodCall(logId,
                  "bindAtomicValue(QName varName, String value, XQItemType type)",
                  retValString);

         } catch (XQException e) {
            // The same XQException instance is rethrown after being logged, so the caller sees
            // exactly what the delegate threw; Errors are not caught and so produce no exit
            // record.
            exitMethodCall(logId,
                  "bindAtomicValue(QName varName, String value, XQItemType type)",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            // Unchecked exceptions get the same treatment: logged as the exit of this call, then
            // rethrown unchanged.
            exitMethodCall(logId,
                  "bindAtomicValue(QName varName, String value, XQItemType type)",
                  rte);
            throw rte;
         }
      } else {

         // Logging is off, so the value is forwarded without being rendered, avoiding the cost of
         // toString on each argument.
         spyObj.bindAtomicValue(varName, value, type);

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public void bindBoolean(QName varName, boolean value, XQItemType type)
         throws XQException {

      // Same pattern as bindAtomicValue; the primitive boolean is rendered through the Logger
      // toString helper for the entry record.
      if (isLoggable()) {
         try {

            String varNameString = toString(varName);
            String valueString = toString(value);
            String typeString = toString(type);

            enterMethodCall(logId,
                  "bindBoolean(QName varName, boolean value, XQItemType type)",
                  new String[] {"varName : " + varNameString, "value : " + valueString, "type : " + typeString});
            // Forwarded with the original primitive value, not the rendered string.
            spyObj.bindBoolean(varName, value, type);
            String retValString = (String) null;
            exitMethodCall(logId,
                  "bindBoolean(QName varName, boolean value, XQItemType type)",
                  retValString);

         } catch (XQException e) {
            exitMethodCall(logId,
                  "bindBoolean(QName varName, boolean value, XQItemType type)",
                  e);
            // Rethrow keeps the checked exception type declared by the interface.
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "bindBoolean(QName varName, boolean value, XQItemType type)",
                  rte);
            throw rte;
         }
      } else {

         // Unlogged path, plain delegation.
         spyObj.bindBoolean(varName, value, type);

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public void bindByte(QName varName, byte value, XQItemType type)
         throws XQException {

      // Same logging pattern for a byte value.
      if (isLoggable()) {
         try {

            String varNameString = toString(varName);
            String valueString = toString(value);
            String typeString = toString(type);

            enterMethodCall(logId,
                  "bindByte(QName varName, byte value, XQItemType type)",
                  new String[] {"varName : " + varNameString, "value : " + valueString, "type : " + typeString});
            // The byte is forwarded unchanged; the rendered valueString is used only in the entry
            // record.
            spyObj.bindByte(varName, value, type);
            String retValString = (String) null;
            exitMethodCall(logId,
                  "bindByte(QName varName, byte value, XQItemType type)",
                  retValString);

         } catch (XQException e) {
            exitMethodCall(logId,
                  "bindByte(QName varName, byte value, XQItemType type)",
                  e);
            // Logged exit first, then rethrow, so every failed call still closes its entry record.
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "bindByte(QName varName, byte value, XQItemType type)",
                  rte);
            throw rte;
         }
      } else {

         spyObj.bindByte(varName, value, type);

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public void bindDocument(QName varName, InputStream value, String baseURI,
         XQItemType type) throws XQException {

      // The InputStream is passed to the delegate as it is; only the Reader overload of
      // bindDocument wraps its value for logging.
      if (isLoggable()) {
         try {

            String varNameString = toString(varName);
            // Renders the stream object itself, not its contents, so nothing is read from the
            // stream before the delegate gets it.
            String valueString = toString(value);
            String baseURIString = toString(baseURI);
            String typeString = toString(type);

            enterMethodCall(logId,
                  "bindDocument(QName varName, InputStream value, String baseURI, XQItemType type)",
                  new String[] {"varName : " + varNameString, "value : " + valueString,"baseURI : " + baseURIString, "type : " + typeString});
            // All four arguments, including a possibly null baseURI, are forwarded unchanged.
            spyObj.bindDocument(varName, value, baseURI, type);
            String retValString = (String) null;
            exitMethodCall(logId,
                  "bindDocument(QName varName, InputStream value, String baseURI, XQItemType type)",
                  retValString);

         } catch (XQException e) {
            exitMethodCall(logId,
                  "bindDocument(QName varName, InputStream value, String baseURI, XQItemType type)",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "bindDocument(QName varName, InputStream value, String baseURI, XQItemType type)",
                  rte);
            throw rte;
         }
      } else {

         // Unlogged path, plain delegation.
         spyObj.bindDocument(varName, value, baseURI, type);

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public void bindDocument(QName varName, Reader value, String baseURI,
         XQItemType type) throws XQException {

      if (isLoggable()) {
         try {

            String varNameString = toString(varName);
            // Rendered before the wrapping two lines below, so the entry record shows the caller's
            // own Reader rather than the SpyReader.
            String valueString = toString(value);
            String baseURIString = toString(baseURI);
            String typeString = toString(type);

            // Only in the logged path: the delegate receives a SpyReader with this expression as
            // parent logger, so the reads it makes on the document can be logged under this
            // expression. The local parameter is reassigned, which the caller's variable does not
            // see.
            value = new SpyReader(this, value);

            enterMethodCall(logId,
                  "bindDocument(QName varName, Reader value, String baseURI, XQItemType type)",
                  new String[] {"varName : " + varNameString, "value : " + valueString,"baseURI : " + baseURIString, "type : " + typeString});
            // From here on the delegate holds the SpyReader, not the caller's Reader.
            spyObj.bindDocument(varName, value, baseURI, type);
            String retValString = (String) null;
            exitMethodCall(logId,
                  "bindDocument(QName varName, Reader value, String baseURI, XQItemType type)",
                  retValString);

         } catch (XQException e) {
            exitMethodCall(logId,
                  "bindDocument(QName varName, Reader value, String baseURI, XQItemType type)",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "bindDocument(QName varName, Reader value, String baseURI, XQItemType type)",
                  rte);
            throw rte;
         }
      } else {

         // Logging is off, so the caller's Reader goes to the delegate unwrapped and its reads are
         // not logged, even if logging is switched on later.
         spyObj.bindDocument(varName, value, baseURI, type);

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public void bindDocument(QName varName, Source value, XQItemType type)
         throws XQException {

      // Same logging pattern for a Source document; the Source is forwarded without wrapping.
      if (isLoggable()) {
         try {

            String varNameString = toString(varName);
            String valueString = toString(value);
            String typeString = toString(type);

            enterMethodCall(logId,
                  "bindDocument(QName varName, Source value, XQItemType type)",
                  new String[] {"varName : " + varNameString, "value : " + valueString, "type : " + typeString});
            // The Source and type are forwarded as given.
            spyObj.bindDocument(varName, value, type);
            String retValString = (String) null;
            exitMethodCall(logId,
                  "bindDocument(QName varName, Source value, XQItemType type)",
                  retValString);

         } catch (XQException e) {
            exitMethodCall(logId,
                  "bindDocument(QName varName, Source value, XQItemType type)",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "bindDocument(QName varName, Source value, XQItemType type)",
                  rte);
            throw rte;
         }
      } else {

         // Unlogged path, plain delegation.
         spyObj.bindDocument(varName, value, type);

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public void bindDocument(QName varName, String value, String baseURI,
         XQItemType type) throws XQException {

      // Same logging pattern for a document passed as a String, which is rendered into the entry
      // record through the toString helper.
      if (isLoggable()) {
         try {

            String varNameString = toString(varName);
            String valueString = toString(value);
            String baseURIString = toString(baseURI);
            String typeString = toString(type);

            enterMethodCall(logId,
                  "bindDocument(QName varName, String value, String baseURI, XQItemType type)",
                  new String[] {"varName : " + varNameString, "value : " + valueString,"baseURI : " + baseURIString, "type : " + typeString});
            // The document string and baseURI are forwarded unchanged.
            spyObj.bindDocument(varName, value, baseURI, type);
            String retValString = (String) null;
            exitMethodCall(logId,
                  "bindDocument(QName varName, String value, String baseURI, XQItemType type)",
                  retValString);

         } catch (XQException e) {
            exitMethodCall(logId,
                  "bindDocument(QName varName, String value, String baseURI, XQItemType type)",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "bindDocument(QName varName, String value, String baseURI, XQItemType type)",
                  rte);
            throw rte;
         }
      } else {

         // Unlogged path, plain delegation.
         spyObj.bindDocument(varName, value, baseURI, type);

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public void bindDocument(QName varName, XMLStreamReader value, XQItemType type)
         throws XQException {

      // Same logging pattern for an XMLStreamReader; unlike the Reader overload, the stream reader
      // is not wrapped.
      if (isLoggable()) {
         try {

            String varNameString = toString(varName);
            String valueString = toString(value);
            String typeString = toString(type);

            enterMethodCall(logId,
                  "bindDocument(QName varName, XMLStreamReader value, XQItemType type)",
                  new String[] {"varName : " + varNameString, "value : " + valueString, "type : " + typeString});
            // Forwarded as given, so the delegate reads straight from the caller's stream reader.
            spyObj.bindDocument(varName, value, type);
            String retValString = (String) null;
            exitMethodCall(logId,
                  "bindDocument(QName varName, XMLStreamReader value, XQItemType type)",
                  retValString);

         } catch (XQException e) {
            exitMethodCall(logId,
                  "bindDocument(QName varName, XMLStreamReader value, XQItemType type)",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "bindDocument(QName varName, XMLStreamReader value, XQItemType type)",
                  rte);
            throw rte;
         }
      } else {

         // Unlogged path, plain delegation.
         spyObj.bindDocument(varName, value, type);

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public void bindDouble(QName varName, double value, XQItemType type)
         throws XQException {

      // Same logging pattern for a double value.
      if (isLoggable()) {
         try {

            String varNameString = toString(varName);
            String valueString = toString(value);
            String typeString = toString(type);

            enterMethodCall(logId,
                  "bindDouble(QName varName, double value, XQItemType type)",
                  new String[] {"varName : " + varNameString, "value : " + valueString, "type : " + typeString});
            // The primitive double is forwarded unchanged.
            spyObj.bindDouble(varName, value, type);
            String retValString = (String) null;
            exitMethodCall(logId,
                  "bindDouble(QName varName, double value, XQItemType type)",
                  retValString);

         } catch (XQException e) {
            exitMethodCall(logId,
                  "bindDouble(QName varName, double value, XQItemType type)",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "bindDouble(QName varName, double value, XQItemType type)",
                  rte);
            throw rte;
         }
      } else {

         // Unlogged path, plain delegation.
         spyObj.bindDouble(varName, value, type);

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public void bindFloat(QName varName, float value, XQItemType type)
         throws XQException {

      // Same logging pattern for a float value.
      if (isLoggable()) {
         try {

            String varNameString = toString(varName);
            String valueString = toString(value);
            String typeString = toString(type);

            enterMethodCall(logId,
                  "bindFloat(QName varName, float value, XQItemType type)",
                  new String[] {"varName : " + varNameString, "value : " + valueString, "type : " + typeString});
            // The primitive float is forwarded unchanged.
            spyObj.bindFloat(varName, value, type);
            String retValString = (String) null;
            exitMethodCall(logId,
                  "bindFloat(QName varName, float value, XQItemType type)",
                  retValString);

         } catch (XQException e) {
            exitMethodCall(logId,
                  "bindFloat(QName varName, float value, XQItemType type)",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "bindFloat(QName varName, float value, XQItemType type)",
                  rte);
            throw rte;
         }
      } else {

         // Unlogged path, plain delegation.
         spyObj.bindFloat(varName, value, type);

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public void bindInt(QName varName, int value, XQItemType type)
         throws XQException {

      // Same logging pattern for an int value.
      if (isLoggable()) {
         try {

            String varNameString = toString(varName);
            String valueString = toString(value);
            String typeString = toString(type);

            enterMethodCall(logId,
                  "bindInt(QName varName, int value, XQItemType type)",
                  new String[] {"varName : " + varNameString, "value : " + valueString, "type : " + typeString});
            // The primitive int is forwarded unchanged.
            spyObj.bindInt(varName, value, type);
            String retValString = (String) null;
            exitMethodCall(logId,
                  "bindInt(QName varName, int value, XQItemType type)",
                  retValString);

         } catch (XQException e) {
            exitMethodCall(logId,
                  "bindInt(QName varName, int value, XQItemType type)",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "bindInt(QName varName, int value, XQItemType type)",
                  rte);
            throw rte;
         }
      } else {

         // Unlogged path, plain delegation.
         spyObj.bindInt(varName, value, type);

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public void bindItem(QName varName, XQItem value) throws XQException {

      // Takes no type argument, so only two values are rendered and the entry record has two
      // entries.
      if (isLoggable()) {
         try {

            String varNameString = toString(varName);
            String valueString = toString(value);

            enterMethodCall(logId,
                  "bindItem(QName varName, XQItem value)",
                  new String[] {"varName : " + varNameString, "value : " + valueString});
            // The XQItem is forwarded as given, without a spy wrapper.
            spyObj.bindItem(varName, value);
            String retValString = (String) null;
            exitMethodCall(logId,
                  "bindItem(QName varName, XQItem value)",
                  retValString);

         } catch (XQException e) {
            exitMethodCall(logId,
                  "bindItem(QName varName, XQItem value)",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "bindItem(QName varName, XQItem value)",
                  rte);
            throw rte;
         }
      } else {

         // Unlogged path, plain delegation.
         spyObj.bindItem(varName, value);

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public void bindLong(QName varName, long value, XQItemType type)
         throws XQException {

      // Same logging pattern for a long value.
      if (isLoggable()) {
         try {

            String varNameString = toString(varName);
            String valueString = toString(value);
            String typeString = toString(type);

            enterMethodCall(logId,
                  "bindLong(QName varName, long value, XQItemType type)",
                  new String[] {"varName : " + varNameString, "value : " + valueString, "type : " + typeString});
            // The primitive long is forwarded unchanged.
            spyObj.bindLong(varName, value, type);
            String retValString = (String) null;
            exitMethodCall(logId,
                  "bindLong(QName varName, long value, XQItemType type)",
                  retValString);

         } catch (XQException e) {
            exitMethodCall(logId,
                  "bindLong(QName varName, long value, XQItemType type)",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "bindLong(QName varName, long value, XQItemType type)",
                  rte);
            throw rte;
         }
      } else {

         // Unlogged path, plain delegation.
         spyObj.bindLong(varName, value, type);

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public void bindNode(QName varName, Node value, XQItemType type)
         throws XQException {

      // Same logging pattern for a DOM Node value, which is rendered for the log and forwarded
      // unwrapped.
      if (isLoggable()) {
         try {

            String varNameString = toString(varName);
            String valueString = toString(value);
            String typeString = toString(type);

            enterMethodCall(logId,
                  "bindNode(QName varName, Node value, XQItemType type)",
                  new String[] {"varName : " + varNameString, "value : " + valueString, "type : " + typeString});
            // The Node and type are forwarded as given.
            spyObj.bindNode(varName, value, type);
            String retValString = (String) null;
            exitMethodCall(logId,
                  "bindNode(QName varName, Node value, XQItemType type)",
                  retValString);

         } catch (XQException e) {
            exitMethodCall(logId,
                  "bindNode(QName varName, Node value, XQItemType type)",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "bindNode(QName varName, Node value, XQItemType type)",
                  rte);
            throw rte;
         }
      } else {

         // Unlogged path, plain delegation.
         spyObj.bindNode(varName, value, type);

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public void bindObject(QName varName, Object value, XQItemType type)
         throws XQException {

      // Same logging pattern for an arbitrary Object value; how it is rendered depends on the
      // Logger toString helper for Object.
      if (isLoggable()) {
         try {

            String varNameString = toString(varName);
            String valueString = toString(value);
            String typeString = toString(type);

            enterMethodCall(logId,
                  "bindObject(QName varName, Object value, XQItemType type)",
                  new String[] {"varName : " + varNameString, "value : " + valueString, "type : " + typeString});
            // The object is forwarded unchanged; the delegate decides how to map it to an XQuery
            // value.
            spyObj.bindObject(varName, value, type);
            String retValString = (String) null;
            exitMethodCall(logId,
                  "bindObject(QName varName, Object value, XQItemType type)",
                  retValString);

         } catch (XQException e) {
            exitMethodCall(logId,
                  "bindObject(QName varName, Object value, XQItemType type)",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "bindObject(QName varName, Object value, XQItemType type)",
                  rte);
            throw rte;
         }
      } else {

         // Unlogged path, plain delegation.
         spyObj.bindObject(varName, value, type);

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public void bindSequence(QName varName, XQSequence value) throws XQException {

      // Takes no type argument, so the entry record has two entries; the XQSequence is forwarded
      // without a wrapper.
      if (isLoggable()) {
         try {

            String varNameString = toString(varName);
            String valueString = toString(value);

            enterMethodCall(logId,
                  "bindSequence(QName varName, XQSequence value)",
                  new String[] {"varName : " + varNameString, "value : " + valueString});
            // The sequence is forwarded as given.
            spyObj.bindSequence(varName, value);
            String retValString = (String) null;
            exitMethodCall(logId,
                  "bindSequence(QName varName, XQSequence value)",
                  retValString);

         } catch (XQException e) {
            exitMethodCall(logId,
                  "bindSequence(QName varName, XQSequence value)",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "bindSequence(QName varName, XQSequence value)",
                  rte);
            throw rte;
         }
      } else {

         // Unlogged path, plain delegation.
         spyObj.bindSequence(varName, value);

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public void bindShort(QName varName, short value, XQItemType type)
         throws XQException {

      // Same logging pattern for a short value.
      if (isLoggable()) {
         try {

            String varNameString = toString(varName);
            String valueString = toString(value);
            String typeString = toString(type);

            enterMethodCall(logId,
                  "bindShort(QName varName, short value, XQItemType type)",
                  new String[] {"varName : " + varNameString, "value : " + valueString, "type : " + typeString});
            // The primitive short is forwarded unchanged.
            spyObj.bindShort(varName, value, type);
            String retValString = (String) null;
            exitMethodCall(logId,
                  "bindShort(QName varName, short value, XQItemType type)",
                  retValString);

         } catch (XQException e) {
            exitMethodCall(logId,
                  "bindShort(QName varName, short value, XQItemType type)",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "bindShort(QName varName, short value, XQItemType type)",
                  rte);
            throw rte;
         }
      } else {

         // Unlogged path, plain delegation.
         spyObj.bindShort(varName, value, type);

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public void bindString(QName varName, String value, XQItemType type)
         throws XQException {

      // Same logging pattern for a String value bound to an external variable.
      if (isLoggable()) {
         try {

            String varNameString = toString(varName);
            String valueString = toString(value);
            String typeString = toString(type);

            enterMethodCall(logId,
                  "bindString(QName varName, String value, XQItemType type)",
                  new String[] {"varName : " + varNameString, "value : " + valueString, "type : " + typeString});
            // The string and its type are forwarded unchanged.
            spyObj.bindString(varName, value, type);
            String retValString = (String) null;
            exitMethodCall(logId,
                  "bindString(QName varName, String value, XQItemType type)",
                  retValString);

         } catch (XQException e) {
            exitMethodCall(logId,
                  "bindString(QName varName, String value, XQItemType type)",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "bindString(QName varName, String value, XQItemType type)",
                  rte);
            throw rte;
         }
      } else {

         // Unlogged path, plain delegation.
         spyObj.bindString(varName, value, type);

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public void cancel() throws XQException {

      // Takes no arguments, so the enterMethodCall overload without an argument list is used.
      if (isLoggable()) {
         try {

            enterMethodCall(logId,
                  "cancel()");
            // The cancel request goes to the delegate; any effect on a running query happens
            // there.
            spyObj.cancel();
            String retValString = (String) null;
            exitMethodCall(logId,
                  "cancel()",
                  retValString);

         } catch (XQException e) {
            exitMethodCall(logId,
                  "cancel()",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "cancel()",
                  rte);
            throw rte;
         }
      } else {

         // Unlogged path, plain delegation.
         spyObj.cancel();

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public void close() throws XQException {

      // Takes no arguments; the entry and exit records bracket the delegate's close.
      if (isLoggable()) {
         try {

            enterMethodCall(logId,
                  "close()");
            // Closing is delegated; this wrapper keeps no state of its own to release.
            spyObj.close();
            String retValString = (String) null;
            exitMethodCall(logId,
                  "close()",
                  retValString);

         } catch (XQException e) {
            exitMethodCall(logId,
                  "close()",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "close()",
                  rte);
            throw rte;
         }
      } else {

         // Unlogged path, plain delegation.
         spyObj.close();

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public XQResultSequence executeQuery() throws XQException {

      // One of the methods whose result is wrapped, so the caller's later calls on the result
      // sequence can be logged too.
      if (isLoggable()) {
         try {

            enterMethodCall(logId,
                  "executeQuery()");
            XQResultSequence retVal = spyObj.executeQuery();
            // A null result is logged as the text "null" and returned as is, so the caller gets
            // null rather than a wrapper around it.
            if (retVal == null) {
                  String retValString = "null";
                  exitMethodCall(logId,
                        "executeQuery()",
                        retValString);

                  return null;
            }

            // The wrapper gets this expression as parent logger and is what the caller receives;
            // it is rendered only after wrapping, so the exit record shows the wrapper.
            retVal = new SpyXQResultSequence(this, retVal);
            String retValString = toString(retVal);
            exitMethodCall(logId,
                  "executeQuery()",
                  retValString);

                  return retVal;
         } catch (XQException e) {
            exitMethodCall(logId,
                  "executeQuery()",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "executeQuery()",
                  rte);
            throw rte;
         }
      } else {

         // Logging is off, so the raw result sequence is returned and calls on it are not logged,
         // even if logging is switched on later.
         return spyObj.executeQuery();

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public QName[] getAllExternalVariables() throws XQException {

      // The returned array is not wrapped; it is rendered for the exit record and then returned.
      if (isLoggable()) {
         try {

            enterMethodCall(logId,
                  "getAllExternalVariables()");
            QName[] retVal = spyObj.getAllExternalVariables();
            // Rendering happens after the delegate returns, so a failure in the delegate never
            // reaches this line and is logged by the catch blocks instead.
            String retValString = toString(retVal);
            exitMethodCall(logId,
                  "getAllExternalVariables()",
                  retValString);

            // The same array from the delegate is returned, not a copy made here.
            return retVal;
         } catch (XQException e) {
            exitMethodCall(logId,
                  "getAllExternalVariables()",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "getAllExternalVariables()",
                  rte);
            throw rte;
         }
      } else {

         // Unlogged path, plain delegation.
         return spyObj.getAllExternalVariables();

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public QName[] getAllUnboundExternalVariables() throws XQException {

      // Same pattern as getAllExternalVariables: the array is rendered for the log and returned
      // unwrapped.
      if (isLoggable()) {
         try {

            enterMethodCall(logId,
                  "getAllUnboundExternalVariables()");
            // Names come from the delegate, which tracks which external variables still lack a
            // binding.
            QName[] retVal = spyObj.getAllUnboundExternalVariables();
            String retValString = toString(retVal);
            exitMethodCall(logId,
                  "getAllUnboundExternalVariables()",
                  retValString);

            return retVal;
         } catch (XQException e) {
            exitMethodCall(logId,
                  "getAllUnboundExternalVariables()",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "getAllUnboundExternalVariables()",
                  rte);
            throw rte;
         }
      } else {

         // Unlogged path, plain delegation.
         return spyObj.getAllUnboundExternalVariables();

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public TimeZone getImplicitTimeZone() throws XQException {

      // The TimeZone result is not wrapped; it is only rendered for the exit record.
      if (isLoggable()) {
         try {

            enterMethodCall(logId,
                  "getImplicitTimeZone()");
            TimeZone retVal = spyObj.getImplicitTimeZone();
            // A null time zone from the delegate is passed to the toString helper rather than
            // being checked here, unlike the wrapped results further down.
            String retValString = toString(retVal);
            exitMethodCall(logId,
                  "getImplicitTimeZone()",
                  retValString);

            return retVal;
         } catch (XQException e) {
            exitMethodCall(logId,
                  "getImplicitTimeZone()",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "getImplicitTimeZone()",
                  rte);
            throw rte;
         }
      } else {

         // Unlogged path, plain delegation.
         return spyObj.getImplicitTimeZone();

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public XQStaticContext getStaticContext() throws XQException {

      // The static context is wrapped so that calls made on it can also be logged under this
      // expression.
      if (isLoggable()) {
         try {

            enterMethodCall(logId,
                  "getStaticContext()");
            XQStaticContext retVal = spyObj.getStaticContext();
            // A null context is logged as "null" and returned without a wrapper, as in
            // executeQuery.
            if (retVal == null) {
                  String retValString = "null";
                  exitMethodCall(logId,
                        "getStaticContext()",
                        retValString);

                  return null;
            }

            // The caller receives the wrapper, with this expression as parent logger.
            retVal = new SpyXQStaticContext(this, retVal);
            String retValString = toString(retVal);
            exitMethodCall(logId,
                  "getStaticContext()",
                  retValString);

                  return retVal;
         } catch (XQException e) {
            exitMethodCall(logId,
                  "getStaticContext()",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "getStaticContext()",
                  rte);
            throw rte;
         }
      } else {

         // Logging is off, so the raw context is returned unwrapped.
         return spyObj.getStaticContext();

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public XQSequenceType getStaticResultType() throws XQException {

      // The result type is wrapped in a SpyXQSequenceType so calls on it can be logged.
      if (isLoggable()) {
         try {

            enterMethodCall(logId,
                  "getStaticResultType()");
            XQSequenceType retVal = spyObj.getStaticResultType();
            // A null type is logged as "null" and passed back as null.
            if (retVal == null) {
                  String retValString = "null";
                  exitMethodCall(logId,
                        "getStaticResultType()",
                        retValString);

                  return null;
            }

            // The wrapper is what the caller receives and what the exit record shows.
            retVal = new SpyXQSequenceType(this, retVal);
            String retValString = toString(retVal);
            exitMethodCall(logId,
                  "getStaticResultType()",
                  retValString);

                  return retVal;
         } catch (XQException e) {
            exitMethodCall(logId,
                  "getStaticResultType()",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "getStaticResultType()",
                  rte);
            throw rte;
         }
      } else {

         // Logging is off, so the raw type is returned unwrapped.
         return spyObj.getStaticResultType();

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public XQSequenceType getStaticVariableType(QName name) throws XQException {

      // Uses the enterMethodCall overload that takes a single argument string instead of an array.
      if (isLoggable()) {
         try {

            String nameString = toString(name);

            enterMethodCall(logId,
                  "getStaticVariableType(QName name)",
                  "name : " + nameString);
            // The name is forwarded unchanged; an unknown name is for the delegate to report, and
            // any exception it throws is logged below.
            XQSequenceType retVal = spyObj.getStaticVariableType(name);
            // A null type is logged as "null" and returned as null, without a wrapper.
            if (retVal == null) {
                  String retValString = "null";
                  exitMethodCall(logId,
                        "getStaticVariableType(QName name)",
                        retValString);

                  return null;
            }

            // As in getStaticResultType, the caller gets a SpyXQSequenceType tied to this
            // expression.
            retVal = new SpyXQSequenceType(this, retVal);
            String retValString = toString(retVal);
            exitMethodCall(logId,
                  "getStaticVariableType(QName name)",
                  retValString);

                  return retVal;
         } catch (XQException e) {
            exitMethodCall(logId,
                  "getStaticVariableType(QName name)",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "getStaticVariableType(QName name)",
                  rte);
            throw rte;
         }
      } else {

         // Logging is off, so the raw type is returned unwrapped.
         return spyObj.getStaticVariableType(name);

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public boolean isClosed() {

      // Declares no checked exception, so the logged path catches only RuntimeException.
      if (isLoggable()) {
         try {

            enterMethodCall(logId,
                  "isClosed()");
            // The closed state is read from the delegate each time; this wrapper does not track
            // it.
            boolean retVal = spyObj.isClosed();
            String retValString = toString(retVal);
            exitMethodCall(logId,
                  "isClosed()",
                  retValString);

            return retVal;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "isClosed()",
                  rte);
            throw rte;
         }
      } else {

         // Unlogged path, plain delegation.
         return spyObj.isClosed();

      }
   }

   /**
    * @see javax.xml.xquery.XQPreparedExpression
    */
   public void setImplicitTimeZone(TimeZone implicitTimeZone) throws XQException {

      // Same logging pattern as the bind methods, with a single argument rendered into the entry
      // record.
      if (isLoggable()) {
         try {

            String implicitTimeZoneString = toString(implicitTimeZone);

            enterMethodCall(logId,
                  "setImplicitTimeZone(TimeZone implicitTimeZone)",
                  "implicitTimeZone : " + implicitTimeZoneString);
            // The time zone, possibly null, is forwarded unchanged; the delegate decides what null
            // means.
            spyObj.setImplicitTimeZone(implicitTimeZone);
            String retValString = (String) null;
            exitMethodCall(logId,
                  "setImplicitTimeZone(TimeZone implicitTimeZone)",
                  retValString);

         } catch (XQException e) {
            exitMethodCall(logId,
                  "setImplicitTimeZone(TimeZone implicitTimeZone)",
                  e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
                  "setImplicitTimeZone(TimeZone implicitTimeZone)",
                  rte);
            throw rte;
         }
      } else {

         // Unlogged path, plain delegation.
         spyObj.setImplicitTimeZone(implicitTimeZone);

      }
   }

   // --------------------------------------------------------------------------
   // The toString Method
   // --------------------------------------------------------------------------

   public final String toString() {
      // Returns the per-instance id rather than the delegate's text, so wherever this expression
      // itself is rendered (for instance as the parent logger of a wrapper) it shows its log id;
      // final keeps subclasses from changing it.
      return logId;
   }

} // End of SpyXQPreparedExpression
