/*
 * Wraps a prepared XQuery expression and, while the inherited Logger reports that logging is on,
 * records each call's arguments and its result or thrown exception, then passes the call through
 * to the wrapped expression unchanged. Every interface method checks isLoggable() on each call;
 * when it is false the call goes straight to the delegate and no wrapping happens. While logging,
 * objects returned by executeQuery, getStaticContext, getStaticResultType and
 * getStaticVariableType, and a Reader passed to bindDocument, are wrapped in their own spy classes
 * with this instance as their Logger. Log entries carry a per-instance id drawn from a shared
 * static counter, and toString returns that id. Apart from that id, the only state is the
 * delegate, which is set once in the constructor.
 */
package com.qualabex.xquery.spy.ddxq3;

import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQItem;
import com.qualabex.xquery3.XQItemType;
import com.qualabex.xquery3.XQPreparedExpression;
import com.qualabex.xquery3.XQResultSequence;
import com.qualabex.xquery3.XQSequence;
import com.qualabex.xquery3.XQSequenceType;
import com.qualabex.xquery3.XQStaticContext;
import com.qualabex.xquery3.XQWarning;

import java.io.InputStream;
import java.io.Reader;
import java.util.TimeZone;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;

import org.w3c.dom.Node;
import org.xml.sax.XMLReader;

class SpyXQPreparedExpression extends Logger implements XQPreparedExpression {
   /**
    * Shared by all instances and changed only through nextInstanceId. Ids therefore start at 0 and
    * follow construction order: the third instance created in a JVM run gets id 2.
    */
   private static int instanceCount = 0;

   /**
    * Synchronized on the class so that two threads building spies at the same moment can never
    * read the same count before it is incremented. It returns the value from before the
    * post-increment, so the first caller gets 0.
    */
   private static synchronized int nextInstanceId() {
      return instanceCount++;
   }
   /**
    * Computed once in the field initializer, before the constructor body runs. The first instance
    * gets "XQPreparedExpression(0)". Every enterMethodCall and exitMethodCall below passes this
    * label, so entries from different expressions sharing one log can be told apart.
    */
   private final String logId = "XQPreparedExpression(" + nextInstanceId() + ")";
   /**
    * The wrapped expression that does the real work. Both the logging and the non-logging branch
    * of each method forward to it exactly once. It is assigned only in the constructor and never
    * replaced, even after close.
    */
   private XQPreparedExpression spyObj;

/////////////////////////////////////////////////////////////////////////
// Constructor
/////////////////////////////////////////////////////////////////////////

   SpyXQPreparedExpression(Logger logger, XQPreparedExpression delegate) {
      // The parent logger goes to the Logger superclass. That superclass provides isLoggable,
      // enterMethodCall, exitMethodCall and the toString helpers that every method below relies
      // on.
      super(logger);
      // The delegate is not checked for null. A null delegate would surface as a
      // NullPointerException on the first forwarded call, and on the logging path that exception
      // is logged and rethrown.
      this.spyObj = delegate;
   }

////////////////////////////////////////////////////////////////////////
// XQPreparedExpression (delegated)
////////////////////////////////////////////////////////////////////////

   @Override
   public void bindAtomicValue(
      QName varName, String        value, XQItemType  type) throws XQException {
      // Logging is checked on every call, not fixed at construction, so switching it takes effect
      // on the next call. When it is off, the else branch forwards without building any strings,
      // which keeps the overhead to this single check.
      if (isLoggable()) {
         try {
            // Arguments are rendered before the delegate runs, so the entry shows them as the
            // caller passed them even if the delegate later changes or consumes them. The labels
            // in the array below pair each name with its rendered value in parameter order.
            String varNameString = toString(varName);
            String valueString   = toString(value);
            String typeString    = toString(type);
            enterMethodCall(logId,
               "bindAtomicValue(QName varName, String value, XQItemType type)",
               new String[] {"varName : " + varNameString,
                             "value : " + valueString,
                             "type : " + typeString});

            // If the delegate throws here, the normal exit entry is skipped and control goes to a
            // catch block below. A single call therefore never logs both a result and an
            // exception.
            spyObj.bindAtomicValue(varName, value, type);

            // The cast gives the null the static type String, so exitMethodCall resolves to its
            // result overload. A bare null literal would be ambiguous between that overload and
            // the exception overloads. Every void method in this class logs its null result this
            // way.
            String retValString = (String)null;
            exitMethodCall(logId,
               "bindAtomicValue(QName varName, String value, XQItemType type)",
               retValString);
         } catch (XQException e) {
            // The checked exception is logged, then rethrown as the same object, so the caller
            // sees exactly what the delegate threw. Errors are caught by neither block, so they
            // pass through with no exit entry.
            exitMethodCall(logId,
               "bindAtomicValue(QName varName, String value, XQItemType type)",
               e);
            throw e;
         } catch (RuntimeException rte) {
            // Unchecked exceptions from the delegate, such as an IllegalArgumentException for a
            // bad variable, take the same log-and-rethrow route, so every failure appears in the
            // trace.
            exitMethodCall(logId,
               "bindAtomicValue(QName varName, String value, XQItemType type)",
               rte);
            throw rte;
         }
      } else {
         // With logging off, the call and any exception it raises pass straight through. The
         // caller cannot tell this path from calling the delegate directly.
         spyObj.bindAtomicValue(varName, value, type);
      }
   }
   

   /**
    * Follows the bindAtomicValue pattern with a boolean value. The primitive is rendered by the
    * inherited toString helper and forwarded unchanged, so logging never alters what the delegate
    * binds.
    */
   @Override
   public void bindBoolean(
      QName varName, boolean       value, XQItemType type) throws XQException {
      if (isLoggable()) {
         try {
            String varNameString = toString(varName);
            String valueString   = toString(value);
            String typeString    = toString(type);
            enterMethodCall(logId,
               "bindBoolean(QName varName, boolean value, XQItemType type)",
               new String[] {"varName : " + varNameString,
                             "value : " + valueString,
                             "type : " + typeString});

            spyObj.bindBoolean(varName, value, type);

            String retValString = (String)null;
            exitMethodCall(logId,
               "bindBoolean(QName varName, boolean value, XQItemType type)",
               retValString);
         } catch (XQException e) {
            exitMethodCall(logId,
               "bindBoolean(QName varName, boolean value, XQItemType type)",
               e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
               "bindBoolean(QName varName, boolean value, XQItemType type)",
               rte);
            throw rte;
         }
      } else {
         spyObj.bindBoolean(varName, value, type);
      }
   }
   

   /**
    * Same pattern for a byte. The item type is rendered and forwarded exactly as given, whatever
    * its value, and any check that it suits the byte is left to the delegate.
    */
   @Override
   public void bindByte(
      QName varName, byte          value, XQItemType type) throws XQException {
      if (isLoggable()) {
         try {
            String varNameString = toString(varName);
            String valueString   = toString(value);
            String typeString    = toString(type);
            enterMethodCall(logId,
               "bindByte(QName varName, byte value, XQItemType type)",
               new String[] {"varName : " + varNameString,
                             "value : " + valueString,
                             "type : " + typeString});

            spyObj.bindByte(varName, value, type);

            String retValString = (String)null;
            exitMethodCall(logId,
               "bindByte(QName varName, byte value, XQItemType type)",
               retValString);
         } catch (XQException e) {
            exitMethodCall(logId,
               "bindByte(QName varName, byte value, XQItemType type)",
               e);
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
    * This overload has no type parameter, so the entry carries only two labels. The stream is
    * forwarded unwrapped, so reads the delegate makes from it are not traced, unlike the Reader
    * overload that follows.
    */
   @Override
   public void bindDocument(
      QName varName, InputStream   value) throws XQException {
      if (isLoggable()) {
         try {
            String varNameString = toString(varName);
            String valueString   = toString(value);
            enterMethodCall(logId,
               "bindDocument(QName varName, InputStream value)",
               new String[] {"varName : " + varNameString,
                             "value : " + valueString});

            spyObj.bindDocument(varName, value);

            String retValString = (String)null;
            exitMethodCall(logId,
               "bindDocument(QName varName, InputStream value)",
               retValString);
         } catch (XQException e) {
            exitMethodCall(logId,
               "bindDocument(QName varName, InputStream value)",
               e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
               "bindDocument(QName varName, InputStream value)",
               rte);
            throw rte;
         }
      } else {
         spyObj.bindDocument(varName, value);
      }
   }
   

   /**
    * This is the only argument in the class that is wrapped before binding. Everything else
    * follows the usual pattern.
    */
   @Override
   public void bindDocument(
      QName varName, Reader        value) throws XQException {
      if (isLoggable()) {
         try {
            String varNameString = toString(varName);
            String valueString   = toString(value);
            // valueString is taken before the swap, so the entry names the caller's reader rather
            // than the wrapper. Reassigning the parameter means the delegate receives only the
            // SpyReader, which has this expression as its Logger.
            value = new SpyReader(this, value);
            enterMethodCall(logId,
               "bindDocument(QName varName, Reader value)",
               new String[] {"varName : " + varNameString,
                             "value : " + valueString});

            spyObj.bindDocument(varName, value);

            String retValString = (String)null;
            exitMethodCall(logId,
               "bindDocument(QName varName, Reader value)",
               retValString);
         } catch (XQException e) {
            exitMethodCall(logId,
               "bindDocument(QName varName, Reader value)",
               e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
               "bindDocument(QName varName, Reader value)",
               rte);
            throw rte;
         }
      } else {
         // The reader is not wrapped when logging is off. Whether reads are traced depends on the
         // logging state at bind time, not at the time of reading.
         spyObj.bindDocument(varName, value);
      }
   }
   

   /**
    * The Source is rendered and forwarded as is. Any content it refers to is not read here;
    * rendering depends only on the helper's treatment of the object.
    */
   @Override
   public void bindDocument(
      QName varName, Source        value) throws XQException {
      if (isLoggable()) {
         try {
            String varNameString = toString(varName);
            String valueString   = toString(value);
            enterMethodCall(logId,
               "bindDocument(QName varName, Source value)",
               new String[] {"varName : " + varNameString,
                             "value : " + valueString});

            spyObj.bindDocument(varName, value);

            String retValString = (String)null;
            exitMethodCall(logId,
               "bindDocument(QName varName, Source value)",
               retValString);
         } catch (XQException e) {
            exitMethodCall(logId,
               "bindDocument(QName varName, Source value)",
               e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
               "bindDocument(QName varName, Source value)",
               rte);
            throw rte;
         }
      } else {
         spyObj.bindDocument(varName, value);
      }
   }
   

   /**
    * The whole String argument goes through the toString helper into the enter entry, so the size
    * of that entry grows with the size of the string passed.
    */
   @Override
   public void bindDocument(
      QName varName, String        value) throws XQException {
      if (isLoggable()) {
         try {
            String varNameString = toString(varName);
            String valueString   = toString(value);
            enterMethodCall(logId,
               "bindDocument(QName varName, String value)",
               new String[] {"varName : " + varNameString,
                             "value : " + valueString});

            spyObj.bindDocument(varName, value);

            String retValString = (String)null;
            exitMethodCall(logId,
               "bindDocument(QName varName, String value)",
               retValString);
         } catch (XQException e) {
            exitMethodCall(logId,
               "bindDocument(QName varName, String value)",
               e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
               "bindDocument(QName varName, String value)",
               rte);
            throw rte;
         }
      } else {
         spyObj.bindDocument(varName, value);
      }
   }
   

   /**
    * The SAX reader is forwarded unwrapped, so parse events the delegate pulls from it leave no
    * entries of their own. Only this call and its outcome are recorded.
    */
   @Override
   public void bindDocument(
      QName varName, XMLReader     value) throws XQException {
      if (isLoggable()) {
         try {
            String varNameString = toString(varName);
            String valueString   = toString(value);
            enterMethodCall(logId,
               "bindDocument(QName varName, XMLReader value)",
               new String[] {"varName : " + varNameString,
                             "value : " + valueString});

            spyObj.bindDocument(varName, value);

            String retValString = (String)null;
            exitMethodCall(logId,
               "bindDocument(QName varName, XMLReader value)",
               retValString);
         } catch (XQException e) {
            exitMethodCall(logId,
               "bindDocument(QName varName, XMLReader value)",
               e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
               "bindDocument(QName varName, XMLReader value)",
               rte);
            throw rte;
         }
      } else {
         spyObj.bindDocument(varName, value);
      }
   }
   

   /**
    * The StAX reader is rendered before the call, while it is still in the state the caller left
    * it. The delegate then receives the same unwrapped reader and may advance it.
    */
   @Override
   public void bindDocument(
      QName varName, XMLStreamReader value) throws XQException {
      if (isLoggable()) {
         try {
            String varNameString = toString(varName);
            String valueString   = toString(value);
            enterMethodCall(logId,
               "bindDocument(QName varName, XMLStreamReader value)",
               new String[] {"varName : " + varNameString,
                             "value : " + valueString});

            spyObj.bindDocument(varName, value);

            String retValString = (String)null;
            exitMethodCall(logId,
               "bindDocument(QName varName, XMLStreamReader value)",
               retValString);
         } catch (XQException e) {
            exitMethodCall(logId,
               "bindDocument(QName varName, XMLStreamReader value)",
               e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId,
               "bindDocument(QName varName, XMLStreamReader value)",
               rte);
            throw rte;
         }
      } else {
         spyObj.bindDocument(varName, value);
      }
   }
   

   /**
    * Same pattern for a double. The value the delegate receives is the caller's primitive,
    * untouched by rendering, so something like NaN reaches the delegate exactly as passed.
    */
   @Override
   public void bindDouble(
      QName varName, double        value, XQItemType type) throws XQException {
      if (isLoggable()) {
         try {
            String varNameString = toString(varName);
            String valueString   = toString(value);
            String typeString    = toString(type);
            enterMethodCall(logId,
               "bindDouble(QName varName, double value, XQItemType type)",
               new String[] {"varName : " + varNameString,
                             "value : " + valueString,
                             "type : " + typeString});

            spyObj.bindDouble(varName, value, type);

            String retValString = (String)null;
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
         spyObj.bindDouble(varName, value, type);
      }
   }
   

   /**
    * Same pattern for a float, with the item type logged alongside. Validation of the pair is left
    * entirely to the delegate; a rejection shows up through the catch blocks as an exception exit.
    */
   @Override
   public void bindFloat(
      QName varName, float         value, XQItemType type) throws XQException {
      if (isLoggable()) {
         try {
            String varNameString = toString(varName);
            String valueString   = toString(value);
            String typeString    = toString(type);
            enterMethodCall(logId,
               "bindFloat(QName varName, float value, XQItemType type)",
               new String[] {"varName : " + varNameString,
                             "value : " + valueString,
                             "type : " + typeString});

            spyObj.bindFloat(varName, value, type);

            String retValString = (String)null;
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
         spyObj.bindFloat(varName, value, type);
      }
   }
   

   /**
    * Same pattern for an int. The three labels come out in parameter order: varName, value, type.
    */
   @Override
   public void bindInt(
      QName varName, int           value, XQItemType type) throws XQException {
      if (isLoggable()) {
         try {
            String varNameString = toString(varName);
            String valueString   = toString(value);
            String typeString    = toString(type);
            enterMethodCall(logId,
               "bindInt(QName varName, int value, XQItemType type)",
               new String[] {"varName : " + varNameString,
                             "value : " + valueString,
                             "type : " + typeString});

            spyObj.bindInt(varName, value, type);

            String retValString = (String)null;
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
         spyObj.bindInt(varName, value, type);
      }
   }
   

   /**
    * Binds an existing item, with no separate type argument. The XQItem is forwarded as is, so
    * calls made on it elsewhere are not traced through this class.
    */
   @Override
   public void bindItem(
      QName varName, XQItem        value) throws XQException {
      if (isLoggable()) {
         try {
            String varNameString = toString(varName);
            String valueString   = toString(value);
            enterMethodCall(logId,
               "bindItem(QName varName, XQItem value)",
               new String[] {"varName : " + varNameString,
                             "value : " + valueString});

            spyObj.bindItem(varName, value);

            String retValString = (String)null;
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
         spyObj.bindItem(varName, value);
      }
   }
   

   /**
    * Same pattern for a long. Like the other numeric binders, it makes no range check here, so any
    * range rule is enforced by the delegate and logged as an exception exit if violated.
    */
   @Override
   public void bindLong(
      QName varName, long          value, XQItemType type) throws XQException {
      if (isLoggable()) {
         try {
            String varNameString = toString(varName);
            String valueString   = toString(value);
            String typeString    = toString(type);
            enterMethodCall(logId,
               "bindLong(QName varName, long value, XQItemType type)",
               new String[] {"varName : " + varNameString,
                             "value : " + valueString,
                             "type : " + typeString});

            spyObj.bindLong(varName, value, type);

            String retValString = (String)null;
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
         spyObj.bindLong(varName, value, type);
      }
   }
   

   /**
    * The DOM node is rendered before binding and forwarded unwrapped. The item type travels with
    * it unchanged.
    */
   @Override
   public void bindNode(
      QName varName, Node          value, XQItemType type) throws XQException {
      if (isLoggable()) {
         try {
            String varNameString = toString(varName);
            String valueString   = toString(value);
            String typeString    = toString(type);
            enterMethodCall(logId,
               "bindNode(QName varName, Node value, XQItemType type)",
               new String[] {"varName : " + varNameString,
                             "value : " + valueString,
                             "type : " + typeString});

            spyObj.bindNode(varName, value, type);

            String retValString = (String)null;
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
         spyObj.bindNode(varName, value, type);
      }
   }
   

   /**
    * The Object value may be of any class. How it renders depends on the inherited helper, and the
    * delegate alone decides whether the object and type can be bound together.
    */
   @Override
   public void bindObject(
      QName varName, Object        value, XQItemType type) throws XQException {
      if (isLoggable()) {
         try {
            String varNameString = toString(varName);
            String valueString   = toString(value);
            String typeString    = toString(type);
            enterMethodCall(logId,
               "bindObject(QName varName, Object value, XQItemType type)",
               new String[] {"varName : " + varNameString,
                             "value : " + valueString,
                             "type : " + typeString});

            spyObj.bindObject(varName, value, type);

            String retValString = (String)null;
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
         spyObj.bindObject(varName, value, type);
      }
   }
   

   /**
    * The sequence is rendered before it is handed over, since the delegate may consume it when
    * binding. It is forwarded unwrapped.
    */
   @Override
   public void bindSequence(
      QName varName, XQSequence    value) throws XQException {
      if (isLoggable()) {
         try {
            String varNameString = toString(varName);
            String valueString   = toString(value);
            enterMethodCall(logId,
               "bindSequence(QName varName, XQSequence value)",
               new String[] {"varName : " + varNameString,
                             "value : " + valueString});

            spyObj.bindSequence(varName, value);

            String retValString = (String)null;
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
         spyObj.bindSequence(varName, value);
      }
   }
   

   /**
    * Same pattern for a short: render the three arguments, log entry, delegate, log a null result
    * or the exception.
    */
   @Override
   public void bindShort(
      QName varName, short         value, XQItemType type) throws XQException {
      if (isLoggable()) {
         try {
            String varNameString = toString(varName);
            String valueString   = toString(value);
            String typeString    = toString(type);
            enterMethodCall(logId,
               "bindShort(QName varName, short value, XQItemType type)",
               new String[] {"varName : " + varNameString,
                             "value : " + valueString,
                             "type : " + typeString});

            spyObj.bindShort(varName, value, type);

            String retValString = (String)null;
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
         spyObj.bindShort(varName, value, type);
      }
   }
   

   /**
    * Same pattern for a String value with an explicit item type. Unlike bindDocument with a
    * String, the text is bound as a typed value, and both parts appear in the entry.
    */
   @Override
   public void bindString(
      QName varName, String        value, XQItemType type) throws XQException {
      if (isLoggable()) {
         try {
            String varNameString = toString(varName);
            String valueString   = toString(value);
            String typeString    = toString(type);
            enterMethodCall(logId,
               "bindString(QName varName, String value, XQItemType type)",
               new String[] {"varName : " + varNameString,
                             "value : " + valueString,
                             "type : " + typeString});

            spyObj.bindString(varName, value, type);

            String retValString = (String)null;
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
         spyObj.bindString(varName, value, type);
      }
   }
   

   /**
    * With no arguments, this uses the two-argument form of enterMethodCall. Only the method name
    * is logged around the delegate's cancel.
    */
   @Override
   public void cancel() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(logId, "cancel()");

            spyObj.cancel();

            String retValString = (String)null;
            exitMethodCall(logId, "cancel()", retValString);
         } catch (XQException e) {
            exitMethodCall(logId, "cancel()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "cancel()", rte);
            throw rte;
         }
      } else {
         spyObj.cancel();
      }
   }
   

   /**
    * Same no-argument pattern. It clears warnings only on the delegate, since this wrapper keeps
    * no warnings of its own.
    */
   @Override
   public void clearWarnings() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(logId, "clearWarnings()");

            spyObj.clearWarnings();

            String retValString = (String)null;
            exitMethodCall(logId, "clearWarnings()", retValString);
         } catch (XQException e) {
            exitMethodCall(logId, "clearWarnings()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "clearWarnings()", rte);
            throw rte;
         }
      } else {
         spyObj.clearWarnings();
      }
   }
   

   /**
    * Closing affects only the delegate. logId and spyObj are kept, so toString still works, and
    * any later call is still forwarded and logged, with the delegate deciding how to respond.
    */
   @Override
   public void close() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(logId, "close()");

            spyObj.close();

            String retValString = (String)null;
            exitMethodCall(logId, "close()", retValString);
         } catch (XQException e) {
            exitMethodCall(logId, "close()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "close()", rte);
            throw rte;
         }
      } else {
         spyObj.close();
      }
   }
   

   /**
    * Runs the query on the delegate. While logging, it returns a spy around the result so that
    * calls on the returned sequence are traced under this expression.
    */
   @Override
   public XQResultSequence executeQuery() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(logId, "executeQuery()");

            XQResultSequence retVal = spyObj.executeQuery();
            // A null result is returned as null rather than wrapped, and the entry records the
            // literal text "null" in place of calling the helper.
            if (retVal == null) {
               String retValString = "null";
               exitMethodCall(logId, "executeQuery()", retValString);
               return null;
            } else {
               // The result is replaced by a SpyXQResultSequence built with this as its Logger.
               // The caller and the log entry both see the wrapper, not the delegate's object.
               retVal = new SpyXQResultSequence(this, retVal);
               // This renders after wrapping, so the entry shows the wrapper's string form rather
               // than the delegate's.
               String retValString = toString(retVal);
               exitMethodCall(logId, "executeQuery()", retValString);
               return retVal;
            }
         } catch (XQException e) {
            exitMethodCall(logId, "executeQuery()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "executeQuery()", rte);
            throw rte;
         }
      } else {
         // Without logging, the delegate's sequence is returned unwrapped. A result obtained while
         // logging was off stays untraced even if logging is turned on later.
         return spyObj.executeQuery();
      }
   }
   

   /**
    * The array goes into the exit entry and is then returned as the same reference. No copy is
    * made in this method.
    */
   @Override
   public QName[] getAllExternalVariables() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(logId, "getAllExternalVariables()");

            QName[] retVal = spyObj.getAllExternalVariables();
            String retValString = toString(retVal);
            exitMethodCall(logId, "getAllExternalVariables()", retValString);
            return retVal;
         } catch (XQException e) {
            exitMethodCall(logId, "getAllExternalVariables()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "getAllExternalVariables()", rte);
            throw rte;
         }
      } else {
         return spyObj.getAllExternalVariables();
      }
   }
   

   /**
    * Same pattern as getAllExternalVariables. The result reflects the delegate's state at the
    * moment of the call, so entries logged before and after the bind methods above can be
    * compared.
    */
   @Override
   public QName[] getAllUnboundExternalVariables() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(logId, "getAllUnboundExternalVariables()");

            QName[] retVal = spyObj.getAllUnboundExternalVariables();
            String retValString = toString(retVal);
            exitMethodCall(logId, "getAllUnboundExternalVariables()", retValString);
            return retVal;
         } catch (XQException e) {
            exitMethodCall(logId, "getAllUnboundExternalVariables()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "getAllUnboundExternalVariables()", rte);
            throw rte;
         }
      } else {
         return spyObj.getAllUnboundExternalVariables();
      }
   }
   

   /**
    * The TimeZone is rendered into the exit entry and returned unwrapped. Only static-context and
    * type results get spy wrappers.
    */
   @Override
   public TimeZone getImplicitTimeZone() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(logId, "getImplicitTimeZone()");

            TimeZone retVal = spyObj.getImplicitTimeZone();
            String retValString = toString(retVal);
            exitMethodCall(logId, "getImplicitTimeZone()", retValString);
            return retVal;
         } catch (XQException e) {
            exitMethodCall(logId, "getImplicitTimeZone()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "getImplicitTimeZone()", rte);
            throw rte;
         }
      } else {
         return spyObj.getImplicitTimeZone();
      }
   }
   

   /**
    * A non-null context is wrapped in SpyXQStaticContext with this as its Logger. Null is logged
    * as "null" and returned without wrapping, as in executeQuery.
    */
   @Override
   public XQStaticContext getStaticContext() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(logId, "getStaticContext()");

            XQStaticContext retVal = spyObj.getStaticContext();
            if (retVal == null) {
               String retValString = "null";
               exitMethodCall(logId, "getStaticContext()", retValString);
               return null;
            } else {
               retVal = new SpyXQStaticContext(this, retVal);
               String retValString = toString(retVal);
               exitMethodCall(logId, "getStaticContext()", retValString);
               return retVal;
            }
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
    * A non-null type is wrapped in SpyXQSequenceType. Each call builds a new wrapper, so two calls
    * return two distinct objects even if the delegate returns the same one.
    */
   @Override
   public XQSequenceType getStaticResultType() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(logId, "getStaticResultType()");

            XQSequenceType retVal = spyObj.getStaticResultType();
            if (retVal == null) {
               String retValString = "null";
               exitMethodCall(logId, "getStaticResultType()", retValString);
               return null;
            } else {
               retVal = new SpyXQSequenceType(this, retVal);
               String retValString = toString(retVal);
               exitMethodCall(logId, "getStaticResultType()", retValString);
               return retVal;
            }
         } catch (XQException e) {
            exitMethodCall(logId, "getStaticResultType()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "getStaticResultType()", rte);
            throw rte;
         }
      } else {
         return spyObj.getStaticResultType();
      }
   }
   

   /**
    * Same wrapping as getStaticResultType, applied to the type of one named variable.
    */
   @Override
   public XQSequenceType getStaticVariableType(QName name) throws XQException {
      if (isLoggable()) {
         try {
            String nameString = toString(name);
            // With a single argument, the label goes to enterMethodCall as a plain String rather
            // than a one-element array.
            enterMethodCall(logId,
               "getStaticVariableType(QName name)",
               "name : " + nameString);

            XQSequenceType retVal = spyObj.getStaticVariableType(name);
            if (retVal == null) {
               String retValString = "null";
               exitMethodCall(logId, "getStaticVariableType(QName name)", retValString);
               return null;
            } else {
               retVal = new SpyXQSequenceType(this, retVal);
               String retValString = toString(retVal);
               exitMethodCall(logId, "getStaticVariableType(QName name)", retValString);
               return retVal;
            }
         } catch (XQException e) {
            exitMethodCall(logId, "getStaticVariableType(QName name)", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "getStaticVariableType(QName name)", rte);
            throw rte;
         }
      } else {
         return spyObj.getStaticVariableType(name);
      }
   }
   

   /**
    * The warning is rendered and returned unwrapped. A null from the delegate goes through the
    * toString helper like any other value, not through the explicit "null" branch the wrapping
    * methods use.
    */
   @Override
   public XQWarning getWarnings() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(logId, "getWarnings()");

            XQWarning retVal = spyObj.getWarnings();
            String retValString = toString(retVal);
            exitMethodCall(logId, "getWarnings()", retValString);
            return retVal;
         } catch (XQException e) {
            exitMethodCall(logId, "getWarnings()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(logId, "getWarnings()", rte);
            throw rte;
         }
      } else {
         return spyObj.getWarnings();
      }
   }
   

   /**
    * isClosed declares no checked exception, so only the RuntimeException catch is needed. The
    * boolean is logged through the helper before it is returned.
    */
   @Override
   public boolean isClosed() {
      if (isLoggable()) {
         try {
            enterMethodCall(logId, "isClosed()");

            boolean retVal = spyObj.isClosed();
            String retValString = toString(retVal);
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
    * The time zone is rendered before the call, so the entry shows the value requested even if the
    * delegate rejects it, in which case the exception exit follows.
    */
   @Override
   public void setImplicitTimeZone(TimeZone implicitTimeZone) throws XQException {
      if (isLoggable()) {
         try {
            String implicitTimeZoneString = toString(implicitTimeZone);
            enterMethodCall(logId,
               "setImplicitTimeZone(TimeZone implicitTimeZone)",
               "implicitTimeZone : " + implicitTimeZoneString);

            spyObj.setImplicitTimeZone(implicitTimeZone);

            String retValString = (String)null;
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
         spyObj.setImplicitTimeZone(implicitTimeZone);
      }
   }
   

   /**
    * Final, and returns the log id, so rendering or concatenating this object gives its label,
    * e.g. "XQPreparedExpression(3)", never the delegate's own text. This keeps the label the same
    * as the one used in its own entries.
    */
   @Override
   public final String toString() {
      return logId;
   }
}
