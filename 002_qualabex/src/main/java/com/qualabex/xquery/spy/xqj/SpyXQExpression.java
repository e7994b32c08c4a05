/*
 * Wraps an XQExpression so that each XQJ call made through it is logged on entry and on exit, then
 * forwarded to the wrapped expression. Every method guarded by isLoggable() follows the same
 * order: turn the arguments into strings, call enterMethodCall, call the delegate, then call
 * exitMethodCall with either the result's string or the thrown exception, and finally return or
 * rethrow. When isLoggable() is false, the call goes straight to the delegate with no logging.
 * With logging on, result sequences, the static context and Reader arguments are wrapped in their
 * own spy classes, each constructed with this object as its Logger. The plan-explain extension
 * methods are forwarded without logging by casting the delegate, and a class-wide counter numbers
 * instances for their log labels.
 */
package com.qualabex.xquery.spy.xqj;

import com.qualabex.xquery.xqj.ExtPlanExplain;

import java.io.InputStream;
import java.io.Reader;
import java.util.TimeZone;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQStaticContext;

import org.w3c.dom.Node;

/**
 * This class wraps XQExpression for spy purpose
 *
 */
class SpyXQExpression extends Logger implements XQExpression, ExtPlanExplain {

  /**
   * Label passed as the first argument to every enterMethodCall and exitMethodCall, and also
   * returned by toString(). It is fixed at construction, e.g. "XQExpression(3)" for the fourth
   * instance created.
   */
  private final String logId;
  /**
   * Delegate that receives every call. It is assigned only in the constructor, and the explain,
   * setResourceLocation and setPlanFormat methods additionally require it to implement
   * ExtPlanExplain.
   */
  private XQExpression spyObj;
  /**
   * Shared by all instances and read or written only under the SpyXQExpression class lock in the
   * constructor. It is never reset, so ids only increase, and after Integer.MAX_VALUE instances
   * the int wraps to negative ids.
   */
  private static int instanceCount = 0;


  /**
   * Takes the next id under the class lock, then builds the label and stores the delegate. The
   * delegate is not checked for null here, so a null spyObj first shows up as a
   * NullPointerException on the first forwarded call.
   */
  SpyXQExpression(Logger logger, XQExpression spyObj) {
    super(logger);
    int id;
    // The read and the increment of the shared counter act as one step only because of this lock.
    // Without it, two threads constructing at once could receive the same id and write log lines
    // under identical labels.
    synchronized (SpyXQExpression.class) {
      id = instanceCount++;
    }
    // Id 0 gives "XQExpression(0)", id 1 gives "XQExpression(1)", and so on.
    logId = "XQExpression(" + id + ")";
    this.spyObj = spyObj;
  }


  /**
   * Arguments are turned into strings before the delegate runs, so the entry record holds the
   * inputs even when binding fails. A void result is logged as a null string; an XQException or
   * RuntimeException is logged through exitMethodCall and rethrown unchanged. Errors are not
   * caught, so they pass up with no exit record.
   */
  public void bindAtomicValue(QName varName, String value,
    XQItemType type) throws XQException {
    if (isLoggable()) {
      try {
        String varNameString = toString(varName);
        String valueString = toString(value);
        String typeString = toString(type);
        enterMethodCall(logId, "bindAtomicValue(QName varName, String value, XQItemType type)", new String[] {
            "varName : " + varNameString,
            "value : " + valueString,
            "type : " + typeString });
        // The delegate call sits inside the try so that its failure is recorded by the matching
        // exitMethodCall before it is rethrown.
        spyObj.bindAtomicValue(varName, value, type);
        // Kept in a String-typed local so that the call below resolves to the return-value
        // overload of exitMethodCall rather than the exception overloads used in the catch blocks.
        String retValString = (String)null;
        exitMethodCall(logId, "bindAtomicValue(QName varName, String value, XQItemType type)", retValString);
      }
      catch (XQException e) {
        exitMethodCall(logId, "bindAtomicValue(QName varName, String value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "bindAtomicValue(QName varName, String value, XQItemType type)", rte);
        throw rte;
      }
    }
    else {
      // Logging-off path: no argument is turned into a string, so formatting costs nothing here.
      spyObj.bindAtomicValue(varName, value, type);
    }
  }

  /**
   * Same log-then-delegate sequence as bindAtomicValue; the primitive flag goes to the delegate
   * unchanged.
   */
  public void bindBoolean(QName varName, boolean value, XQItemType type) throws XQException {
    if (isLoggable()) {
      try {
        String varNameString = toString(varName);
        String valueString = toString(value);
        String typeString = toString(type);
        enterMethodCall(logId, "bindBoolean(QName varName, boolean value, XQItemType type)", new String[] {
            "varName : " + varNameString,
            "value : " + valueString,
            "type : " + typeString });
        spyObj.bindBoolean(varName, value, type);
        String retValString = (String)null;
        exitMethodCall(logId, "bindBoolean(QName varName, boolean value, XQItemType type)", retValString);
      }
      catch (XQException e) {
        exitMethodCall(logId, "bindBoolean(QName varName, boolean value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "bindBoolean(QName varName, boolean value, XQItemType type)", rte);
        throw rte;
      }
    }
    else {
      spyObj.bindBoolean(varName, value, type);
    }
  }

  /**
   * Logs the name, the byte value and its type, forwards the primitive as given, and records
   * either a null return or the exception that was thrown.
   */
  public void bindByte(QName varName, byte value, XQItemType type) throws XQException {
    if (isLoggable()) {
      try {
        String varNameString = toString(varName);
        String valueString = toString(value);
        String typeString = toString(type);
        enterMethodCall(logId, "bindByte(QName varName, byte value, XQItemType type)", new String[] {
            "varName : " + varNameString,
            "value : " + valueString,
            "type : " + typeString });
        spyObj.bindByte(varName, value, type);
        String retValString = (String)null;
        exitMethodCall(logId, "bindByte(QName varName, byte value, XQItemType type)", retValString);
      }
      catch (XQException e) {
        exitMethodCall(logId, "bindByte(QName varName, byte value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "bindByte(QName varName, byte value, XQItemType type)", rte);
        throw rte;
      }
    }
    else {
      spyObj.bindByte(varName, value, type);
    }
  }

  /**
   * The stream is turned into a string before the delegate reads it. Unlike the Reader overload,
   * the InputStream is passed through unwrapped, so the bytes the delegate reads are not logged by
   * this class.
   */
  public void bindDocument(QName varName, InputStream value, String baseURI,
    XQItemType type) throws XQException {
    if (isLoggable()) {
      try {
        String varNameString = toString(varName);
        String valueString = toString(value);
        String baseURIString = toString(baseURI);
        String typeString = toString(type);
        enterMethodCall(logId, "bindDocument(QName varName, InputStream value, String baseURI, XQItemType type)", new String[] {
            "varName : " + varNameString,
            "value : " + valueString,
            "baseURI : " + baseURIString,
            "type : " + typeString });
        spyObj.bindDocument(varName, value, baseURI, type);
        String retValString = (String)null;
        exitMethodCall(logId, "bindDocument(QName varName, InputStream value, String baseURI, XQItemType type)", retValString);
      }
      catch (XQException e) {
        exitMethodCall(logId, "bindDocument(QName varName, InputStream value, String baseURI, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "bindDocument(QName varName, InputStream value, String baseURI, XQItemType type)", rte);
        throw rte;
      }
    }
    else {
      spyObj.bindDocument(varName, value, baseURI, type);
    }
  }

  /**
   * The caller's reader is turned into a string for the entry record and then replaced by a
   * SpyReader tied to this logger, so the delegate reads the document through the spy. The
   * wrapping happens only when logging is on, and before enterMethodCall.
   */
  public void bindDocument(QName varName, Reader value, String baseURI,
    XQItemType type) throws XQException {
    if (isLoggable()) {
      try {
        String varNameString = toString(varName);
        String valueString = toString(value);
        String baseURIString = toString(baseURI);
        String typeString = toString(type);
        // Reassigning the parameter means the delegate call below receives the wrapper; the caller
        // still holds its original reader.
        value = new SpyReader(this, value);
        enterMethodCall(logId, "bindDocument(QName varName, Reader value, String baseURI, XQItemType type)", new String[] {
            "varName : " + varNameString,
            "value : " + valueString,
            "baseURI : " + baseURIString,
            "type : " + typeString });
        spyObj.bindDocument(varName, value, baseURI, type);
        String retValString = (String)null;
        exitMethodCall(logId, "bindDocument(QName varName, Reader value, String baseURI, XQItemType type)", retValString);
      }
      catch (XQException e) {
        exitMethodCall(logId, "bindDocument(QName varName, Reader value, String baseURI, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "bindDocument(QName varName, Reader value, String baseURI, XQItemType type)", rte);
        throw rte;
      }
    }
    else {
      // The logging-off path forwards the caller's reader itself, with no SpyReader in between.
      spyObj.bindDocument(varName, value, baseURI, type);
    }
  }

  /**
   * The Source is turned into a string for the entry record and forwarded without being wrapped.
   */
  public void bindDocument(QName varName, Source value, XQItemType type) throws XQException {
    if (isLoggable()) {
      try {
        String varNameString = toString(varName);
        String valueString = toString(value);
        String typeString = toString(type);
        enterMethodCall(logId, "bindDocument(QName varName, Source value, XQItemType type)", new String[] {
            "varName : " + varNameString,
            "value : " + valueString,
            "type : " + typeString });
        spyObj.bindDocument(varName, value, type);
        String retValString = (String)null;
        exitMethodCall(logId, "bindDocument(QName varName, Source value, XQItemType type)", retValString);
      }
      catch (XQException e) {
        exitMethodCall(logId, "bindDocument(QName varName, Source value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "bindDocument(QName varName, Source value, XQItemType type)", rte);
        throw rte;
      }
    }
    else {
      spyObj.bindDocument(varName, value, type);
    }
  }

  /**
   * The XML text and the base URI each become their own entry in the argument array, next to the
   * variable name and the type.
   */
  public void bindDocument(QName varName, String value, String baseURI,
    XQItemType type) throws XQException {
    if (isLoggable()) {
      try {
        String varNameString = toString(varName);
        String valueString = toString(value);
        String baseURIString = toString(baseURI);
        String typeString = toString(type);
        enterMethodCall(logId, "bindDocument(QName varName, String value, String baseURI, XQItemType type)", new String[] {
            "varName : " + varNameString,
            "value : " + valueString,
            "baseURI : " + baseURIString,
            "type : " + typeString });
        spyObj.bindDocument(varName, value, baseURI, type);
        String retValString = (String)null;
        exitMethodCall(logId, "bindDocument(QName varName, String value, String baseURI, XQItemType type)", retValString);
      }
      catch (XQException e) {
        exitMethodCall(logId, "bindDocument(QName varName, String value, String baseURI, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "bindDocument(QName varName, String value, String baseURI, XQItemType type)", rte);
        throw rte;
      }
    }
    else {
      spyObj.bindDocument(varName, value, baseURI, type);
    }
  }

  /**
   * The XMLStreamReader is forwarded without being wrapped, so events the delegate pulls from it
   * are not logged here.
   */
  public void bindDocument(QName varName, XMLStreamReader value,
    XQItemType type) throws XQException {
    if (isLoggable()) {
      try {
        String varNameString = toString(varName);
        String valueString = toString(value);
        String typeString = toString(type);
        enterMethodCall(logId, "bindDocument(QName varName, XMLStreamReader value, XQItemType type)", new String[] {
            "varName : " + varNameString,
            "value : " + valueString,
            "type : " + typeString });
        spyObj.bindDocument(varName, value, type);
        String retValString = (String)null;
        exitMethodCall(logId, "bindDocument(QName varName, XMLStreamReader value, XQItemType type)", retValString);
      }
      catch (XQException e) {
        exitMethodCall(logId, "bindDocument(QName varName, XMLStreamReader value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "bindDocument(QName varName, XMLStreamReader value, XQItemType type)", rte);
        throw rte;
      }
    }
    else {
      spyObj.bindDocument(varName, value, type);
    }
  }

  /**
   * Logs the name, the double and its type, forwards the primitive unchanged, and records either a
   * null return or the thrown exception.
   */
  public void bindDouble(QName varName, double value, XQItemType type) throws XQException {
    if (isLoggable()) {
      try {
        String varNameString = toString(varName);
        String valueString = toString(value);
        String typeString = toString(type);
        enterMethodCall(logId, "bindDouble(QName varName, double value, XQItemType type)", new String[] {
            "varName : " + varNameString,
            "value : " + valueString,
            "type : " + typeString });
        spyObj.bindDouble(varName, value, type);
        String retValString = (String)null;
        exitMethodCall(logId, "bindDouble(QName varName, double value, XQItemType type)", retValString);
      }
      catch (XQException e) {
        exitMethodCall(logId, "bindDouble(QName varName, double value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "bindDouble(QName varName, double value, XQItemType type)", rte);
        throw rte;
      }
    }
    else {
      spyObj.bindDouble(varName, value, type);
    }
  }

  /**
   * Same sequence as bindDouble, for a float value.
   */
  public void bindFloat(QName varName, float value, XQItemType type) throws XQException {
    if (isLoggable()) {
      try {
        String varNameString = toString(varName);
        String valueString = toString(value);
        String typeString = toString(type);
        enterMethodCall(logId, "bindFloat(QName varName, float value, XQItemType type)", new String[] {
            "varName : " + varNameString,
            "value : " + valueString,
            "type : " + typeString });
        spyObj.bindFloat(varName, value, type);
        String retValString = (String)null;
        exitMethodCall(logId, "bindFloat(QName varName, float value, XQItemType type)", retValString);
      }
      catch (XQException e) {
        exitMethodCall(logId, "bindFloat(QName varName, float value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "bindFloat(QName varName, float value, XQItemType type)", rte);
        throw rte;
      }
    }
    else {
      spyObj.bindFloat(varName, value, type);
    }
  }

  /**
   * Same sequence as bindDouble, for an int value.
   */
  public void bindInt(QName varName, int value, XQItemType type) throws XQException {
    if (isLoggable()) {
      try {
        String varNameString = toString(varName);
        String valueString = toString(value);
        String typeString = toString(type);
        enterMethodCall(logId, "bindInt(QName varName, int value, XQItemType type)", new String[] {
            "varName : " + varNameString,
            "value : " + valueString,
            "type : " + typeString });
        spyObj.bindInt(varName, value, type);
        String retValString = (String)null;
        exitMethodCall(logId, "bindInt(QName varName, int value, XQItemType type)", retValString);
      }
      catch (XQException e) {
        exitMethodCall(logId, "bindInt(QName varName, int value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "bindInt(QName varName, int value, XQItemType type)", rte);
        throw rte;
      }
    }
    else {
      spyObj.bindInt(varName, value, type);
    }
  }

  /**
   * There is no type argument, so the entry record carries only two entries. The XQItem is
   * forwarded as given, without a spy wrapper.
   */
  public void bindItem(QName varName, XQItem value) throws XQException {
    if (isLoggable()) {
      try {
        String varNameString = toString(varName);
        String valueString = toString(value);
        enterMethodCall(logId, "bindItem(QName varName, XQItem value)", new String[] {
            "varName : " + varNameString,
            "value : " + valueString });
        spyObj.bindItem(varName, value);
        String retValString = (String)null;
        exitMethodCall(logId, "bindItem(QName varName, XQItem value)", retValString);
      }
      catch (XQException e) {
        exitMethodCall(logId, "bindItem(QName varName, XQItem value)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "bindItem(QName varName, XQItem value)", rte);
        throw rte;
      }
    }
    else {
      spyObj.bindItem(varName, value);
    }
  }

  /**
   * Same sequence as bindDouble, for a long value.
   */
  public void bindLong(QName varName, long value, XQItemType type) throws XQException {
    if (isLoggable()) {
      try {
        String varNameString = toString(varName);
        String valueString = toString(value);
        String typeString = toString(type);
        enterMethodCall(logId, "bindLong(QName varName, long value, XQItemType type)", new String[] {
            "varName : " + varNameString,
            "value : " + valueString,
            "type : " + typeString });
        spyObj.bindLong(varName, value, type);
        String retValString = (String)null;
        exitMethodCall(logId, "bindLong(QName varName, long value, XQItemType type)", retValString);
      }
      catch (XQException e) {
        exitMethodCall(logId, "bindLong(QName varName, long value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "bindLong(QName varName, long value, XQItemType type)", rte);
        throw rte;
      }
    }
    else {
      spyObj.bindLong(varName, value, type);
    }
  }

  /**
   * The DOM node is turned into a string before binding, so the entry record reflects the node
   * before the delegate sees it.
   */
  public void bindNode(QName varName, Node value, XQItemType type) throws XQException {
    if (isLoggable()) {
      try {
        String varNameString = toString(varName);
        String valueString = toString(value);
        String typeString = toString(type);
        enterMethodCall(logId, "bindNode(QName varName, Node value, XQItemType type)", new String[] {
            "varName : " + varNameString,
            "value : " + valueString,
            "type : " + typeString });
        spyObj.bindNode(varName, value, type);
        String retValString = (String)null;
        exitMethodCall(logId, "bindNode(QName varName, Node value, XQItemType type)", retValString);
      }
      catch (XQException e) {
        exitMethodCall(logId, "bindNode(QName varName, Node value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "bindNode(QName varName, Node value, XQItemType type)", rte);
        throw rte;
      }
    }
    else {
      spyObj.bindNode(varName, value, type);
    }
  }

  /**
   * The arbitrary object is logged through the inherited toString overload and forwarded
   * unchanged, together with its type.
   */
  public void bindObject(QName varName, Object value, XQItemType type) throws XQException {
    if (isLoggable()) {
      try {
        String varNameString = toString(varName);
        String valueString = toString(value);
        String typeString = toString(type);
        enterMethodCall(logId, "bindObject(QName varName, Object value, XQItemType type)", new String[] {
            "varName : " + varNameString,
            "value : " + valueString,
            "type : " + typeString });
        spyObj.bindObject(varName, value, type);
        String retValString = (String)null;
        exitMethodCall(logId, "bindObject(QName varName, Object value, XQItemType type)", retValString);
      }
      catch (XQException e) {
        exitMethodCall(logId, "bindObject(QName varName, Object value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "bindObject(QName varName, Object value, XQItemType type)", rte);
        throw rte;
      }
    }
    else {
      spyObj.bindObject(varName, value, type);
    }
  }

  /**
   * The sequence is forwarded as it is. If it came from executeQuery on a logging wrapper, the
   * delegate receives the SpyXQResultSequence rather than the underlying sequence, since nothing
   * here unwraps it.
   */
  public void bindSequence(QName varName, XQSequence value) throws XQException {
    if (isLoggable()) {
      try {
        String varNameString = toString(varName);
        String valueString = toString(value);
        enterMethodCall(logId, "bindSequence(QName varName, XQSequence value)", new String[] {
            "varName : " + varNameString,
            "value : " + valueString });
        spyObj.bindSequence(varName, value);
        String retValString = (String)null;
        exitMethodCall(logId, "bindSequence(QName varName, XQSequence value)", retValString);
      }
      catch (XQException e) {
        exitMethodCall(logId, "bindSequence(QName varName, XQSequence value)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "bindSequence(QName varName, XQSequence value)", rte);
        throw rte;
      }
    }
    else {
      spyObj.bindSequence(varName, value);
    }
  }

  /**
   * Same sequence as bindDouble, for a short value.
   */
  public void bindShort(QName varName, short value, XQItemType type) throws XQException {
    if (isLoggable()) {
      try {
        String varNameString = toString(varName);
        String valueString = toString(value);
        String typeString = toString(type);
        enterMethodCall(logId, "bindShort(QName varName, short value, XQItemType type)", new String[] {
            "varName : " + varNameString,
            "value : " + valueString,
            "type : " + typeString });
        spyObj.bindShort(varName, value, type);
        String retValString = (String)null;
        exitMethodCall(logId, "bindShort(QName varName, short value, XQItemType type)", retValString);
      }
      catch (XQException e) {
        exitMethodCall(logId, "bindShort(QName varName, short value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "bindShort(QName varName, short value, XQItemType type)", rte);
        throw rte;
      }
    }
    else {
      spyObj.bindShort(varName, value, type);
    }
  }

  /**
   * Same sequence as bindAtomicValue. The string value and its type are logged as separate
   * entries.
   */
  public void bindString(QName varName, String value, XQItemType type) throws XQException {
    if (isLoggable()) {
      try {
        String varNameString = toString(varName);
        String valueString = toString(value);
        String typeString = toString(type);
        enterMethodCall(logId, "bindString(QName varName, String value, XQItemType type)", new String[] {
            "varName : " + varNameString,
            "value : " + valueString,
            "type : " + typeString });
        spyObj.bindString(varName, value, type);
        String retValString = (String)null;
        exitMethodCall(logId, "bindString(QName varName, String value, XQItemType type)", retValString);
      }
      catch (XQException e) {
        exitMethodCall(logId, "bindString(QName varName, String value, XQItemType type)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "bindString(QName varName, String value, XQItemType type)", rte);
        throw rte;
      }
    }
    else {
      spyObj.bindString(varName, value, type);
    }
  }

  /**
   * Takes no arguments, so the enterMethodCall overload with only a label and a signature is used.
   */
  public void cancel() throws XQException {
    if (isLoggable()) {
      try {
        enterMethodCall(logId, "cancel()");
        spyObj.cancel();
        String retValString = (String)null;
        exitMethodCall(logId, "cancel()", retValString);
      }
      catch (XQException e) {
        exitMethodCall(logId, "cancel()", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "cancel()", rte);
        throw rte;
      }
    }
    else {
      spyObj.cancel();
    }
  }

  /**
   * Logged like the other void calls. Closing touches neither logId nor instanceCount, so later
   * isClosed calls still log under the same label.
   */
  public void close() throws XQException {
    if (isLoggable()) {
      try {
        enterMethodCall(logId, "close()");
        spyObj.close();
        String retValString = (String)null;
        exitMethodCall(logId, "close()", retValString);
      }
      catch (XQException e) {
        exitMethodCall(logId, "close()", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "close()", rte);
        throw rte;
      }
    }
    else {
      spyObj.close();
    }
  }

  /**
   * The command reader is turned into a string first and then wrapped in a SpyReader, the same way
   * bindDocument(Reader) handles its reader. With a single argument, enterMethodCall receives one
   * string instead of an array.
   */
  public void executeCommand(Reader cmd) throws XQException {
    if (isLoggable()) {
      try {
        String cmdString = toString(cmd);
        cmd = new SpyReader(this, cmd);
        enterMethodCall(logId, "executeCommand(Reader cmd)", "cmd : " + cmdString);
        spyObj.executeCommand(cmd);
        String retValString = (String)null;
        exitMethodCall(logId, "executeCommand(Reader cmd)", retValString);
      }
      catch (XQException e) {
        exitMethodCall(logId, "executeCommand(Reader cmd)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "executeCommand(Reader cmd)", rte);
        throw rte;
      }
    }
    else {
      spyObj.executeCommand(cmd);
    }
  }

  /**
   * String form of executeCommand. No wrapping is needed, since the whole command is already in
   * the logged string.
   */
  public void executeCommand(String cmd) throws XQException {
    if (isLoggable()) {
      try {
        String cmdString = toString(cmd);
        enterMethodCall(logId, "executeCommand(String cmd)", "cmd : " + cmdString);
        spyObj.executeCommand(cmd);
        String retValString = (String)null;
        exitMethodCall(logId, "executeCommand(String cmd)", retValString);
      }
      catch (XQException e) {
        exitMethodCall(logId, "executeCommand(String cmd)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "executeCommand(String cmd)", rte);
        throw rte;
      }
    }
    else {
      spyObj.executeCommand(cmd);
    }
  }

  /**
   * A non-null result is wrapped in a SpyXQResultSequence whose logger is this object, and the
   * exit record shows that wrapper's string. A null result is logged as the literal "null" and
   * returned without wrapping. The query stream itself is not wrapped.
   */
  public XQResultSequence executeQuery(InputStream query) throws XQException {
    if (isLoggable()) {
      try {
        String queryString = toString(query);
        enterMethodCall(logId, "executeQuery(InputStream query)", "query : " + queryString);
        XQResultSequence retVal = spyObj.executeQuery(query);
        if (retVal == null) {
          String retValString = "null";
          exitMethodCall(logId, "executeQuery(InputStream query)", retValString);
          return null;
        }
        else {
          // Wrapping comes before the result is turned into a string, so the exit record describes
          // the spy object the caller actually receives.
          retVal = new SpyXQResultSequence(this, retVal);
          String retValString = toString(retVal);
          exitMethodCall(logId, "executeQuery(InputStream query)", retValString);
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall(logId, "executeQuery(InputStream query)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "executeQuery(InputStream query)", rte);
        throw rte;
      }
    }
    // With logging off, the delegate's raw sequence is returned, so calls on that sequence pass
    // through no spy object.
    return spyObj.executeQuery(query);
  }

  /**
   * Combines both wrappings. The query reader becomes a SpyReader before the delegate reads it,
   * and a non-null result becomes a SpyXQResultSequence before it is returned.
   */
  public XQResultSequence executeQuery(Reader query) throws XQException {
    if (isLoggable()) {
      try {
        String queryString = toString(query);
        query = new SpyReader(this, query);
        enterMethodCall(logId, "executeQuery(Reader query)", "query : " + queryString);
        XQResultSequence retVal = spyObj.executeQuery(query);
        if (retVal == null) {
          String retValString = "null";
          exitMethodCall(logId, "executeQuery(Reader query)", retValString);
          return null;
        }
        else {
          retVal = new SpyXQResultSequence(this, retVal);
          String retValString = toString(retVal);
          exitMethodCall(logId, "executeQuery(Reader query)", retValString);
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall(logId, "executeQuery(Reader query)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "executeQuery(Reader query)", rte);
        throw rte;
      }
    }
    return spyObj.executeQuery(query);
  }

  /**
   * String form of executeQuery. Same null check and result wrapping as the other overloads; the
   * query text itself is recorded in the entry record.
   */
  public XQResultSequence executeQuery(String query) throws XQException {
    if (isLoggable()) {
      try {
        String queryString = toString(query);
        enterMethodCall(logId, "executeQuery(String query)", "query : " + queryString);
        XQResultSequence retVal = spyObj.executeQuery(query);
        if (retVal == null) {
          String retValString = "null";
          exitMethodCall(logId, "executeQuery(String query)", retValString);
          return null;
        }
        else {
          retVal = new SpyXQResultSequence(this, retVal);
          String retValString = toString(retVal);
          exitMethodCall(logId, "executeQuery(String query)", retValString);
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall(logId, "executeQuery(String query)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "executeQuery(String query)", rte);
        throw rte;
      }
    }
    return spyObj.executeQuery(query);
  }

  /**
   * The TimeZone is returned as it is, and toString(retVal) runs even when the delegate returns
   * null, with no separate null branch as in executeQuery.
   */
  public TimeZone getImplicitTimeZone() throws XQException {
    if (isLoggable()) {
      try {
        enterMethodCall(logId, "getImplicitTimeZone()");
        TimeZone retVal = spyObj.getImplicitTimeZone();
        String retValString = toString(retVal);
        exitMethodCall(logId, "getImplicitTimeZone()", retValString);
        return retVal;
      }
      catch (XQException e) {
        exitMethodCall(logId, "getImplicitTimeZone()", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "getImplicitTimeZone()", rte);
        throw rte;
      }
    }
    return spyObj.getImplicitTimeZone();
  }

  /**
   * A non-null context is wrapped in a SpyXQStaticContext constructed with this object as its
   * logger, the same way executeQuery wraps its result. A null context is logged as "null" and
   * returned as it is.
   */
  public XQStaticContext getStaticContext() throws XQException {
    if (isLoggable()) {
      try {
        enterMethodCall(logId, "getStaticContext()");
        XQStaticContext retVal = spyObj.getStaticContext();
        if (retVal == null) {
          String retValString = "null";
          exitMethodCall(logId, "getStaticContext()", retValString);
          return null;
        }
        else {
          retVal = new SpyXQStaticContext(this, retVal);
          String retValString = toString(retVal);
          exitMethodCall(logId, "getStaticContext()", retValString);
          return retVal;
        }
      }
      catch (XQException e) {
        exitMethodCall(logId, "getStaticContext()", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "getStaticContext()", rte);
        throw rte;
      }
    }
    // With logging off, the delegate's own context object is returned, without a wrapper.
    return spyObj.getStaticContext();
  }

  /**
   * isClosed declares no checked exception, so only RuntimeException is caught. The boolean result
   * is recorded through the inherited toString overload.
   */
  public boolean isClosed() {
    if (isLoggable()) {
      try {
        enterMethodCall(logId, "isClosed()");
        boolean retVal = spyObj.isClosed();
        String retValString = toString(retVal);
        exitMethodCall(logId, "isClosed()", retValString);
        return retVal;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "isClosed()", rte);
        throw rte;
      }
    }
    return spyObj.isClosed();
  }

  /**
   * The time zone is recorded before being forwarded; the void result is logged as a null string.
   */
  public void setImplicitTimeZone(TimeZone implicitTimeZone) throws XQException {
    if (isLoggable()) {
      try {
        String implicitTimeZoneString = toString(implicitTimeZone);
        enterMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", "implicitTimeZone : " + implicitTimeZoneString);
        spyObj.setImplicitTimeZone(implicitTimeZone);
        String retValString = (String)null;
        exitMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", retValString);
      }
      catch (XQException e) {
        exitMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", e);
        throw e;
      }
      catch (RuntimeException rte) {
        exitMethodCall(logId, "setImplicitTimeZone(TimeZone implicitTimeZone)", rte);
        throw rte;
      }
    }
    else {
      spyObj.setImplicitTimeZone(implicitTimeZone);
    }
  }


  /**
   * Not logged. The method is synchronized on this wrapper, so explain, setResourceLocation and
   * setPlanFormat calls through one wrapper run one at a time, while the XQJ methods above are not
   * synchronized. The delegate must implement ExtPlanExplain, or the cast throws
   * ClassCastException. The result is not wrapped in SpyXQResultSequence.
   */
  public synchronized XQResultSequence explain(InputStream query)
    throws XQException {
    return ((ExtPlanExplain)this.spyObj).explain(query);
  }
  
  /**
   * Reader form of explain. Unlike executeQuery, the reader is not wrapped in a SpyReader.
   */
  public synchronized XQResultSequence explain(Reader query)
    throws XQException {
    return ((ExtPlanExplain)this.spyObj).explain(query);
  }
  
  /**
   * String form of explain, with the same lock, cast requirement and unwrapped result.
   */
  public synchronized XQResultSequence explain(String query)
    throws XQException {
    return ((ExtPlanExplain)this.spyObj).explain(query);
  }
  
  /**
   * Forwarded without logging, under the same lock as explain and with the same requirement that
   * the delegate implement ExtPlanExplain.
   */
  public synchronized void setResourceLocation(String resourceLocation)
    throws XQException {
    ((ExtPlanExplain)this.spyObj).setResourceLocation(resourceLocation);
  }

  
  /**
   * Forwarded without logging under the same lock, casting the delegate to ExtPlanExplain just as
   * explain does.
   */
  public synchronized void setPlanFormat(String planFormat)
    throws XQException {
    ((ExtPlanExplain)this.spyObj).setPlanFormat(planFormat);
  }

  /**
   * Marked final so subclasses keep the label. This no-argument toString is separate from the
   * toString(x) overloads used above to format arguments and results.
   */
  public final String toString() {
    return logId;
  }

}
