/*
 * Wraps an XQSequence delegate so that calls on the sequence can be recorded through the inherited
 * Logger methods. Each method checks isLoggable() once per call. When it is false, the call goes
 * straight to the delegate. When it is true, the method logs an entry with the argument text,
 * calls the delegate, logs an exit with the result text or the thrown exception, and then returns
 * or rethrows the delegate's own value. Items, item types, stream readers and SAX handlers
 * crossing the boundary may be wrapped in further spy objects that receive this instance as their
 * Logger, and each wrapper is told apart in the log by a numbered id.
 */
package com.qualabex.xquery.spy.ddxq2;

import com.qualabex.xquery.XQCommonHandler;
import com.qualabex.xquery.XQException;
import com.qualabex.xquery.XQItem;
import com.qualabex.xquery.XQItemType;
import com.qualabex.xquery.XQSequence;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Calendar;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * A spying wrapper for the {@link XQSequence} interface.
 * 
 */
class SpyXQSequence extends Logger
    implements XQSequence {

   /**
    * Shared by all instances of this class and only read and advanced through nextInstanceCount(),
    * so the first sequence built gets the id XQSequence(0), the next XQSequence(1), and so on.
    */
   private static int instanceCount = 0;

   /**
    * Set once per instance by the field initializer, which runs after the Logger superclass
    * constructor and before the constructor body. It labels every entry and exit record of this
    * wrapper and is what toString() returns, so two sequences open at the same time can be told
    * apart in the log.
    */
   private final String logId = "XQSequence(" + nextInstanceCount() + ")";
   /**
    * Synchronized on the class so that sequences built on different threads never receive the same
    * number. The post-increment returns the old value and then advances the counter; after
    * Integer.MAX_VALUE instances the int wraps to negative numbers.
    */
   private static synchronized int nextInstanceCount() {
      return instanceCount++;
   }

   /**
    * Assigned only in the constructor. Every method forwards to it on both the logging and the
    * non-logging path.
    */
   private XQSequence spyObj; // the wrapped object

   /*************************************************************************************
    * Constructors
    *************************************************************************************/

   SpyXQSequence(Logger logger, XQSequence delegate) {
      // Hands the creating logger to the Logger superclass; isLoggable(), isLogSAX(), isLogSTAX(),
      // the toString helpers and the enter/exit methods used below are all inherited from it.
      super(logger);
      // No null check is made here, so a null delegate surfaces only on the first forwarded call,
      // as a NullPointerException that the logging path records and rethrows.
      this.spyObj = delegate;
   }

   /*************************************************************************************
    * XQSequence implementation
    *************************************************************************************/

   public boolean absolute(int itempos) throws XQException {
      // The logging branch puts a try directly under the if without braces, but it behaves like
      // the other methods: the argument text is formatted before the delegate moves the cursor,
      // the result is logged afterwards, and either exception type is logged and then rethrown
      // unchanged.
      if (isLoggable()) try {
         String itemposString = toString(itempos);
         // A single argument is logged as one "name : value" string; for absolute(3) the entry
         // text is "itempos : " followed by the helper's text for 3. Methods with two arguments
         // pass a String array instead, as writeSequence does further down.
         enterMethodCall(this.logId, "absolute(int itempos)", new StringBuilder("itempos : ").append(itemposString).toString());
         boolean retVal = this.spyObj.absolute(itempos);
         String retValString = toString(retVal);
         exitMethodCall(this.logId, "absolute(int itempos)", retValString);
         return retVal;
      } catch (XQException e) {
         // Logging the exit with the exception keeps each entry record paired with an exit record
         // before the same exception object is rethrown, so callers see exactly what the delegate
         // threw.
         exitMethodCall(this.logId, "absolute(int itempos)", e);
         throw e;
      } catch (RuntimeException rte) {
         exitMethodCall(this.logId, "absolute(int itempos)", rte);
         throw rte;
      }
      else
         return this.spyObj.absolute(itempos);
   }

   /**
    * Declares no checked exception, so only RuntimeException is caught on the logging path; an
    * Error thrown by the delegate leaves without an exit record.
    */
   public void afterLast() {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "afterLast()");
            this.spyObj.afterLast();
            // A void call has no result to show. Keeping the null in a String-typed variable
            // selects the exitMethodCall overload that takes result text rather than one that
            // takes an exception.
            String retValString = (String) null;
            exitMethodCall(this.logId, "afterLast()", retValString);
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "afterLast()", rte);
            throw rte;
         }
      }
      else
         this.spyObj.afterLast();
   }

   /**
    * Same shape as afterLast(): the move is forwarded and a null result text is logged on success.
    */
   public void beforeFirst() {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "beforeFirst()");
            this.spyObj.beforeFirst();
            String retValString = (String) null;
            exitMethodCall(this.logId, "beforeFirst()", retValString);
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "beforeFirst()", rte);
            throw rte;
         }
      }
      else
         this.spyObj.beforeFirst();
   }

   /**
    * The delegate closes first and the exit is logged afterwards, so the exit record appears only
    * once closing has finished, and an XQException raised while closing is still logged and passed
    * on to the caller.
    */
   public void close() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "close()");
            this.spyObj.close();
            String retValString = (String) null;
            exitMethodCall(this.logId, "close()", retValString);
         } catch (XQException e) {
            exitMethodCall(this.logId, "close()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "close()", rte);
            throw rte;
         }
      }
      else
         this.spyObj.close();
   }

   /**
    * Only runtime failures can be logged here because the method declares no checked exception;
    * the boolean from the delegate passes back unchanged.
    */
   public boolean first() {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "first()");
            boolean retVal = this.spyObj.first();
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "first()", retValString);
            return retVal;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "first()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.first();
   }

   /**
    * Whether the caller gets a spy item depends on isLoggable() at the moment of the call: the
    * logging path wraps the delegate's item in a SpyXQItem bound to this logger, while the plain
    * path returns the delegate's item itself.
    */
   public XQItem getCachedItem() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "getCachedItem()");
            // The item is wrapped before the exit is logged, so the logged result text comes from
            // the wrapper, not from the delegate's item.
            XQItem retVal = new SpyXQItem(this, this.spyObj.getCachedItem());
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "getCachedItem()", retValString);
            return retVal;
         } catch (XQException e) {
            exitMethodCall(this.logId, "getCachedItem()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "getCachedItem()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.getCachedItem();
   }

   /**
    * The Calendar is logged through the helper and handed back as received, without a wrapper.
    */
   public Calendar getCalendar() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "getCalendar()");
            Calendar retVal = this.spyObj.getCalendar();
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "getCalendar()", retValString);
            return retVal;
         } catch (XQException e) {
            exitMethodCall(this.logId, "getCalendar()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "getCalendar()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.getCalendar();
   }

   /**
    * Primitive results go through the matching toString overload only for the log; the value
    * returned is the delegate's own.
    */
   public double getDouble() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "getDouble()");
            double retVal = this.spyObj.getDouble();
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "getDouble()", retValString);
            return retVal;
         } catch (XQException e) {
            exitMethodCall(this.logId, "getDouble()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "getDouble()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.getDouble();
   }

   /**
    * A failed conversion arrives as the delegate's XQException, which is logged as the exit before
    * being rethrown.
    */
   public int getInt() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "getInt()");
            int retVal = this.spyObj.getInt();
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "getInt()", retValString);
            return retVal;
         } catch (XQException e) {
            exitMethodCall(this.logId, "getInt()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "getInt()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.getInt();
   }

   /**
    * As in getCachedItem(), the spy wrapper is returned only while logging is on, so a caller
    * comparing returned items by identity sees different objects depending on that setting.
    */
   public XQItem getItem() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "getItem()");
            XQItem retVal = new SpyXQItem(this, this.spyObj.getItem());
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "getItem()", retValString);
            return retVal;
         } catch (XQException e) {
            exitMethodCall(this.logId, "getItem()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "getItem()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.getItem();
   }

   /**
    * The item type is wrapped in a SpyXQItemType only on the logging path, in the same way
    * getItem() wraps items.
    */
   public XQItemType getItemType() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "getItemType()");
            XQItemType retVal = new SpyXQItemType(this, this.spyObj.getItemType());
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "getItemType()", retValString);
            return retVal;
         } catch (XQException e) {
            exitMethodCall(this.logId, "getItemType()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "getItemType()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.getItemType();
   }

   /**
    * The string is returned exactly as the delegate produced it; the helper's text is used only in
    * the exit record.
    */
   public String getLexicalValue() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "getLexicalValue()");
            String retVal = this.spyObj.getLexicalValue();
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "getLexicalValue()", retValString);
            return retVal;
         } catch (XQException e) {
            exitMethodCall(this.logId, "getLexicalValue()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "getLexicalValue()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.getLexicalValue();
   }

   public long getLong() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "getLong()");
            long retVal = this.spyObj.getLong();
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "getLong()", retValString);
            return retVal;
         } catch (XQException e) {
            exitMethodCall(this.logId, "getLong()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "getLong()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.getLong();
   }

   /**
    * The DOM Node goes back unwrapped, so only this retrieval is recorded, not later work on the
    * node.
    */
   public Node getNode() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "getNode()");
            Node retVal = this.spyObj.getNode();
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "getNode()", retValString);
            return retVal;
         } catch (XQException e) {
            exitMethodCall(this.logId, "getNode()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "getNode()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.getNode();
   }

   /**
    * The URI is logged through the helper and returned as received.
    */
   public URI getNodeUri() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "getNodeUri()");
            URI retVal = this.spyObj.getNodeUri();
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "getNodeUri()", retValString);
            return retVal;
         } catch (XQException e) {
            exitMethodCall(this.logId, "getNodeUri()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "getNodeUri()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.getNodeUri();
   }

   /**
    * The object's text form for the log is produced after the delegate call, so it describes the
    * value actually returned.
    */
   public Object getObject() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "getObject()");
            Object retVal = this.spyObj.getObject();
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "getObject()", retValString);
            return retVal;
         } catch (XQException e) {
            exitMethodCall(this.logId, "getObject()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "getObject()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.getObject();
   }

   /**
    * The handler is logged but passed to the delegate without a wrapper, so the calls the delegate
    * makes on it are not recorded.
    */
   public Object getObject(XQCommonHandler hdlr) throws XQException {
      if (isLoggable()) {
         try {
            String hdlrString = toString(hdlr);
            enterMethodCall(this.logId, "getObject(XQCommonHandler hdlr)", new StringBuilder("hdlr : ").append(hdlrString).toString());
            Object retVal = this.spyObj.getObject(hdlr);
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "getObject(XQCommonHandler hdlr)", retValString);
            return retVal;
         } catch (XQException e) {
            exitMethodCall(this.logId, "getObject(XQCommonHandler hdlr)", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "getObject(XQCommonHandler hdlr)", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.getObject(hdlr);
   }

   /**
    * The reader's text is taken from the delegate's object before any wrapping. A
    * SpyXMLStreamReader is returned only when isLogSTAX() is also on, so StAX events are recorded
    * only with both switches enabled.
    */
   public XMLStreamReader getSequenceAsStream() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "getSequenceAsStream()");
            XMLStreamReader retVal = this.spyObj.getSequenceAsStream();
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "getSequenceAsStream()", retValString);
            // Checked after the exit record has been written, so the exit appears in the log
            // whether or not the reader is then wrapped.
            if (!isLogSTAX())
               return retVal;
            else
               return new SpyXMLStreamReader(this, retVal);
         } catch (XQException e) {
            exitMethodCall(this.logId, "getSequenceAsStream()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "getSequenceAsStream()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.getSequenceAsStream();
   }

   /**
    * Unlike the stream readers, the string result needs no wrapper and is returned unchanged.
    */
   public String getSequenceAsString() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "getSequenceAsString()");
            String retVal = this.spyObj.getSequenceAsString();
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "getSequenceAsString()", retValString);
            return retVal;
         } catch (XQException e) {
            exitMethodCall(this.logId, "getSequenceAsString()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "getSequenceAsString()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.getSequenceAsString();
   }

   /**
    * The Properties are formatted into the entry record before the delegate reads them, so the log
    * shows the settings the call was made with.
    */
   public String getSequenceAsString(Properties props) throws XQException {
      if (isLoggable()) {
         try {
            String propsString = toString(props);
            enterMethodCall(this.logId, "getSequenceAsString(Properties props)", new StringBuilder("props : ").append(propsString).toString());
            String retVal = this.spyObj.getSequenceAsString(props);
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "getSequenceAsString(Properties props)", retValString);
            return retVal;
         } catch (XQException e) {
            exitMethodCall(this.logId, "getSequenceAsString(Properties props)", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "getSequenceAsString(Properties props)", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.getSequenceAsString(props);
   }

   public String getString() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "getString()");
            String retVal = this.spyObj.getString();
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "getString()", retValString);
            return retVal;
         } catch (XQException e) {
            exitMethodCall(this.logId, "getString()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "getString()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.getString();
   }

   /**
    * Follows the same wrapping rule as getSequenceAsStream(): the spy reader is used only when
    * both isLoggable() and isLogSTAX() hold.
    */
   public XMLStreamReader getXMLStreamReader() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "getXMLStreamReader()");
            XMLStreamReader retVal = this.spyObj.getXMLStreamReader();
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "getXMLStreamReader()", retValString);
            if (!isLogSTAX())
               return retVal;
            else
               return new SpyXMLStreamReader(this, retVal);
         } catch (XQException e) {
            exitMethodCall(this.logId, "getXMLStreamReader()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "getXMLStreamReader()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.getXMLStreamReader();
   }

   /**
    * The type argument is logged and forwarded exactly as received; a SpyXQItemType obtained from
    * getItemType() reaches the delegate as that wrapper, not as the delegate's own type object.
    */
   public boolean instanceOf(XQItemType type) throws XQException {
      if (isLoggable()) {
         try {
            String typeString = toString(type);
            enterMethodCall(this.logId, "instanceOf(XQItemType type)", new StringBuilder("type : ").append(typeString).toString());
            boolean retVal = this.spyObj.instanceOf(type);
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "instanceOf(XQItemType type)", retValString);
            return retVal;
         } catch (XQException e) {
            exitMethodCall(this.logId, "instanceOf(XQItemType type)", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "instanceOf(XQItemType type)", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.instanceOf(type);
   }

   /**
    * The cursor-state queries here and after it declare no XQException, so their logging path
    * catches runtime exceptions only.
    */
   public boolean isAfterLast() {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "isAfterLast()");
            boolean retVal = this.spyObj.isAfterLast();
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "isAfterLast()", retValString);
            return retVal;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "isAfterLast()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.isAfterLast();
   }

   public boolean isBeforeFirst() {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "isBeforeFirst()");
            boolean retVal = this.spyObj.isBeforeFirst();
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "isBeforeFirst()", retValString);
            return retVal;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "isBeforeFirst()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.isBeforeFirst();
   }

   public boolean isClosed() {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "isClosed()");
            boolean retVal = this.spyObj.isClosed();
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "isClosed()", retValString);
            return retVal;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "isClosed()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.isClosed();
   }

   public boolean isFirst() {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "isFirst()");
            boolean retVal = this.spyObj.isFirst();
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "isFirst()", retValString);
            return retVal;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "isFirst()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.isFirst();
   }

   /**
    * Unlike the neighbouring cursor queries, this one declares XQException, so it gets the extra
    * catch clause that logs and rethrows it.
    */
   public boolean isLast() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "isLast()");
            boolean retVal = this.spyObj.isLast();
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "isLast()", retValString);
            return retVal;
         } catch (XQException e) {
            exitMethodCall(this.logId, "isLast()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "isLast()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.isLast();
   }

   /**
    * The flag is read from the delegate each time and is never cached in the wrapper, since the
    * cursor position lives only in the delegate.
    */
   public boolean isOnItem() {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "isOnItem()");
            boolean retVal = this.spyObj.isOnItem();
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "isOnItem()", retValString);
            return retVal;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "isOnItem()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.isOnItem();
   }

   /**
    * The scrollability flag comes from the delegate on every call and is logged as returned.
    */
   public boolean isScrollable() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "isScrollable()");
            boolean retVal = this.spyObj.isScrollable();
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "isScrollable()", retValString);
            return retVal;
         } catch (XQException e) {
            exitMethodCall(this.logId, "isScrollable()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "isScrollable()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.isScrollable();
   }

   /**
    * Declares no checked exception, so only a RuntimeException is logged on the way out; the
    * delegate's boolean is returned as is.
    */
   public boolean last() {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "last()");
            boolean retVal = this.spyObj.last();
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "last()", retValString);
            return retVal;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "last()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.last();
   }

   /**
    * Usually called once per item while iterating, so with logging on each step adds one entry and
    * one exit record to the log.
    */
   public boolean next() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "next()");
            boolean retVal = this.spyObj.next();
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "next()", retValString);
            return retVal;
         } catch (XQException e) {
            exitMethodCall(this.logId, "next()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "next()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.next();
   }

   /**
    * The boolean from the delegate is logged as the exit result and then returned.
    */
   public boolean previous() throws XQException {
      if (isLoggable()) {
         try {
            enterMethodCall(this.logId, "previous()");
            boolean retVal = this.spyObj.previous();
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "previous()", retValString);
            return retVal;
         } catch (XQException e) {
            exitMethodCall(this.logId, "previous()", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "previous()", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.previous();
   }

   /**
    * The offset is logged before the move. For relative(-1) the entry shows the helper's text for
    * -1 and the exit shows the delegate's boolean result.
    */
   public boolean relative(int itempos) throws XQException {
      if (isLoggable()) {
         try {
            String itemposString = toString(itempos);
            enterMethodCall(this.logId, "relative(int itempos)", new StringBuilder("itempos : ").append(itemposString).toString());
            boolean retVal = this.spyObj.relative(itempos);
            String retValString = toString(retVal);
            exitMethodCall(this.logId, "relative(int itempos)", retValString);
            return retVal;
         } catch (XQException e) {
            exitMethodCall(this.logId, "relative(int itempos)", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "relative(int itempos)", rte);
            throw rte;
         }
      }
      else
         return this.spyObj.relative(itempos);
   }

   /**
    * The handler's text is taken before any wrapping, so the entry record names the caller's
    * handler rather than the spy.
    */
   public void writeSAX(ContentHandler saxhdlr) throws XQException {
      if (isLoggable()) {
         try {
            String saxhdlrString = toString(saxhdlr);
            // Wraps only when SAX logging is on and a handler was given; a null handler is
            // forwarded as null so the delegate sees the argument it was really passed.
            if (isLogSAX() && saxhdlr != null) saxhdlr = new SpyContentHandler(this, saxhdlr);
            enterMethodCall(this.logId, "writeSAX(ContentHandler saxhdlr)", new StringBuilder("saxhdlr : ").append(saxhdlrString).toString());
            this.spyObj.writeSAX(saxhdlr);
            String retValString = (String) null;
            exitMethodCall(this.logId, "writeSAX(ContentHandler saxhdlr)", retValString);
         } catch (XQException e) {
            exitMethodCall(this.logId, "writeSAX(ContentHandler saxhdlr)", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "writeSAX(ContentHandler saxhdlr)", rte);
            throw rte;
         }
      }
      else
         this.spyObj.writeSAX(saxhdlr);
   }

   /**
    * The two arguments are logged as separate strings in one array rather than a single joined
    * string.
    */
   public void writeSequence(OutputStream os, Properties props) throws XQException {
      if (isLoggable()) {
         try {
            String osString = toString(os);
            String propsString = toString(props);
            enterMethodCall(this.logId, "writeSequence(OutputStream os, Properties props)", new String[] {"os : " + osString, "props : " + propsString});
            this.spyObj.writeSequence(os, props);
            String retValString = (String) null;
            exitMethodCall(this.logId, "writeSequence(OutputStream os, Properties props)", retValString);
         } catch (XQException e) {
            exitMethodCall(this.logId, "writeSequence(OutputStream os, Properties props)", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "writeSequence(OutputStream os, Properties props)", rte);
            throw rte;
         }
      }
      else
         this.spyObj.writeSequence(os, props);
   }

   /**
    * The Writer is forwarded without a wrapper; only its text form is logged.
    */
   public void writeSequence(Writer ow) throws XQException {
      if (isLoggable()) {
         try {
            String owString = toString(ow);
            enterMethodCall(this.logId, "writeSequence(Writer ow)", new StringBuilder("ow : ").append(owString).toString());
            this.spyObj.writeSequence(ow);
            String retValString = (String) null;
            exitMethodCall(this.logId, "writeSequence(Writer ow)", retValString);
         } catch (XQException e) {
            exitMethodCall(this.logId, "writeSequence(Writer ow)", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "writeSequence(Writer ow)", rte);
            throw rte;
         }
      }
      else
         this.spyObj.writeSequence(ow);
   }

   /**
    * Takes the same two-entry array form as the OutputStream overload, with the Writer in place of
    * the stream.
    */
   public void writeSequence(Writer ow, Properties props) throws XQException {
      if (isLoggable()) {
         try {
            String owString = toString(ow);
            String propsString = toString(props);
            enterMethodCall(this.logId, "writeSequence(Writer ow, Properties props)", new String[] {"ow : " + owString, "props : " + propsString});
            this.spyObj.writeSequence(ow, props);
            String retValString = (String) null;
            exitMethodCall(this.logId, "writeSequence(Writer ow, Properties props)", retValString);
         } catch (XQException e) {
            exitMethodCall(this.logId, "writeSequence(Writer ow, Properties props)", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "writeSequence(Writer ow, Properties props)", rte);
            throw rte;
         }
      }
      else
         this.spyObj.writeSequence(ow, props);
   }

   /**
    * Follows the same order as writeSAX(): the handler's text first, then an optional
    * SpyContentHandler when SAX logging is on and the handler is not null.
    */
   public void writeSequenceToSAX(ContentHandler saxhdlr) throws XQException {
      if (isLoggable()) {
         try {
            String saxhdlrString = toString(saxhdlr);
            if (isLogSAX() && saxhdlr != null) saxhdlr = new SpyContentHandler(this, saxhdlr);
            enterMethodCall(this.logId, "writeSequenceToSAX(ContentHandler saxhdlr)", new StringBuilder("saxhdlr : ").append(saxhdlrString).toString());
            this.spyObj.writeSequenceToSAX(saxhdlr);
            String retValString = (String) null;
            exitMethodCall(this.logId, "writeSequenceToSAX(ContentHandler saxhdlr)", retValString);
         } catch (XQException e) {
            exitMethodCall(this.logId, "writeSequenceToSAX(ContentHandler saxhdlr)", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "writeSequenceToSAX(ContentHandler saxhdlr)", rte);
            throw rte;
         }
      }
      else
         this.spyObj.writeSequenceToSAX(saxhdlr);
   }

   /**
    * The XMLStreamWriter is forwarded without a wrapper even when StAX logging is on, so only this
    * single call is recorded, not the write events the delegate sends to it.
    */
   public void writeSequenceToStream(XMLStreamWriter writer) throws XQException {
      if (isLoggable()) {
         try {
            String writerString = toString(writer);
            enterMethodCall(this.logId, "writeSequenceToStream(XMLStreamWriter writer)", new StringBuilder("writer : ").append(writerString).toString());
            this.spyObj.writeSequenceToStream(writer);
            String retValString = (String) null;
            exitMethodCall(this.logId, "writeSequenceToStream(XMLStreamWriter writer)", retValString);
         } catch (XQException e) {
            exitMethodCall(this.logId, "writeSequenceToStream(XMLStreamWriter writer)", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "writeSequenceToStream(XMLStreamWriter writer)", rte);
            throw rte;
         }
      }
      else
         this.spyObj.writeSequenceToStream(writer);
   }

   /**
    * As in writeSequenceToStream(), the writer is passed through unwrapped and only the call
    * itself is logged.
    */
   public void writeXMLStream(XMLStreamWriter writer) throws XQException {
      if (isLoggable()) {
         try {
            String writerString = toString(writer);
            enterMethodCall(this.logId, "writeXMLStream(XMLStreamWriter writer)", new StringBuilder("writer : ").append(writerString).toString());
            this.spyObj.writeXMLStream(writer);
            String retValString = (String) null;
            exitMethodCall(this.logId, "writeXMLStream(XMLStreamWriter writer)", retValString);
         } catch (XQException e) {
            exitMethodCall(this.logId, "writeXMLStream(XMLStreamWriter writer)", e);
            throw e;
         } catch (RuntimeException rte) {
            exitMethodCall(this.logId, "writeXMLStream(XMLStreamWriter writer)", rte);
            throw rte;
         }
      }
      else
         this.spyObj.writeXMLStream(writer);
   }

   /**
    * Final, and returns only the numbered id, never the delegate's text, so wherever this wrapper
    * is printed it is identified by its instance number.
    */
   public final String toString() {
      return this.logId;
   }
}
