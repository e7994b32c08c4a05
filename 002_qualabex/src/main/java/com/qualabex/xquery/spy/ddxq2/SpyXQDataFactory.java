/*
 * Wraps an XQDataFactory delegate so that each factory call can be traced through the inherited
 * Logger. When isLoggable() is true, a method renders its arguments to text, logs entry, calls the
 * delegate, and wraps the result in a matching spy object built with this factory as its logger.
 * It then logs exit with the wrapper's text and returns the wrapper. A declared checked exception
 * or a RuntimeException is logged as the exit and rethrown as the same object. When logging is
 * off, the call goes straight to the delegate and the unwrapped result is returned, so only
 * objects created while logging was on are traced further.
 */
package com.qualabex.xquery.spy.ddxq2;

import com.qualabex.xquery.XQCachedItem;
import com.qualabex.xquery.XQCachedSequence;
import com.qualabex.xquery.XQDataFactory;
import com.qualabex.xquery.XQException;
import com.qualabex.xquery.XQItem;
import com.qualabex.xquery.XQItemType;
import com.qualabex.xquery.XQSequenceType;
import com.qualabex.xquery.XQTypeException;

import java.util.Calendar;

import javax.xml.namespace.QName;

/**
 * Acts as the Logger for the spies it creates, because each wrapper receives this instance as its
 * first constructor argument, while its own logging setup comes from the Logger passed to the
 * constructor.
 */
class SpyXQDataFactory extends Logger implements XQDataFactory {
  /**
   * Shared by all instances of this class and read only through nextInstanceCount(); the first
   * factory gets number 0 because of the post-increment.
   */
  private static int instanceCount = 0;
  /**
   * Runs as a field initializer when each instance is built, so every factory keeps one fixed id
   * for its lifetime, such as "XQDataFactory(0)" for the first and "XQDataFactory(1)" for the
   * second; every enter and exit entry and toString() use it.
   */
  private final String logId =
    "XQDataFactory("+ nextInstanceCount() +")";
  /**
   * Synchronized on the class so that two factories constructed on different threads cannot read
   * the same counter value and share an id.
   */
  private static synchronized int nextInstanceCount() {
    return instanceCount++;
  }
  /**
   * Receives every call in both branches. If it were null, each call would throw
   * NullPointerException; in the logging branch that exception is caught as a RuntimeException,
   * logged as the exit, and rethrown.
   */
  private XQDataFactory spyObj;

  SpyXQDataFactory(Logger logger, XQDataFactory delegate) {
    super(logger);
    spyObj = delegate;
  }

  //========== XQDataFactory interface methods ==========

  @Override
  public XQCachedSequence createCachedSequence() {
    // Checked once per call; the result decides whether the caller gets a spy wrapper or the
    // delegate's own object.
    if(isLoggable()) {
      try {
        // Entry is logged before the delegate runs, so a failure inside the delegate still yields
        // a matching entry and exit pair under the same signature text.
        enterMethodCall(logId, "createCachedSequence()");
        // Wrapping the delegate's sequence makes later calls on that sequence go through
        // SpyXQCachedSequence and be logged with this factory as logger.
        XQCachedSequence retVal =
          new SpyXQCachedSequence(this,
              spyObj.createCachedSequence());
        // The wrapper, not the raw delegate result, is rendered here, so the exit entry shows
        // whatever text the wrapper's own string form produces.
        String retValString = toString(retVal);
          exitMethodCall(logId, "createCachedSequence()", retValString);
        return retVal;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createCachedSequence()", rte);
        throw rte;
      }
    } else {
      // No wrapper is created here, so objects obtained with logging off stay untraced even if
      // logging is enabled later.
      return spyObj.createCachedSequence();
    }
  }


  @Override
  public XQCachedSequence createCachedSequence(XQSequenceType seqtype) {
    if(isLoggable()) {
      try {
        // Arguments are rendered inside the try, so a RuntimeException thrown while rendering is
        // logged as an exit without any preceding entry.
        String seqtypeString = toString(seqtype);
        enterMethodCall(logId, "createCachedSequence(XQSequenceType seqtype)",
            "seqtype : "+ seqtypeString);
        XQCachedSequence retVal =
          new SpyXQCachedSequence(this,
              spyObj.createCachedSequence(seqtype));
        String retValString = toString(retVal);
          exitMethodCall(logId, "createCachedSequence(XQSequenceType seqtype)", retValString);
        return retVal;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createCachedSequence(XQSequenceType seqtype)", rte);
        throw rte;
      }
    } else {
      return spyObj.createCachedSequence(seqtype);
    }
  }

  @Override
  public XQCachedItem createItem(XQItem item) throws XQException {
    if(isLoggable()) {
      try {
        // The incoming item is rendered as given, which may be a spy from an earlier call or any
        // other XQItem implementation.
        String itemString = toString(item);
        enterMethodCall(logId, "createItem(XQItem item)",
            "item : "+ itemString);
        XQCachedItem retVal =
          new SpyXQCachedItem(this,
              spyObj.createItem(item));
        String retValString = toString(retVal);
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

  @Override
  public XQCachedItem createItemFromByte(byte[] bytes, XQItemType type)
    throws XQTypeException {
    if(isLoggable()) {
      try {
        String bytesString = toString(bytes);
        String typeString = toString(type);
        // With several parameters, the arguments go to enterMethodCall as a String array holding
        // one "name : value" entry per parameter, in declaration order.
        enterMethodCall(logId, "createItemFromByte(byte[] bytes, XQItemType type)",
            new String[]{"bytes : "+ bytesString,
            "type : "+ typeString});
        XQCachedItem retVal =
          new SpyXQCachedItem(this,
              spyObj.createItemFromByte(bytes, type));
        String retValString = toString(retVal);
          exitMethodCall(logId, "createItemFromByte(byte[] bytes, XQItemType type)", retValString);
        return retVal;
      } catch (XQTypeException e) {
        exitMethodCall(logId, "createItemFromByte(byte[] bytes, XQItemType type)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createItemFromByte(byte[] bytes, XQItemType type)", rte);
        throw rte;
      }
    } else {
      return spyObj.createItemFromByte(bytes, type);
    }
  }

  @Override
  public XQCachedItem createItemFromDate(Calendar date, XQItemType type) throws XQTypeException {
    if(isLoggable()) {
      try {
        // The Calendar is rendered before the delegate sees it. The log therefore shows the value
        // as it was passed in.
        String dateString = toString(date);
        String typeString = toString(type);
        enterMethodCall(logId, "createItemFromDate(Calendar date, XQItemType type)",
            new String[]{"date : "+ dateString, "type : "+ typeString});
        XQCachedItem retVal =
          new SpyXQCachedItem(this,
              spyObj.createItemFromDate(date, type));
        String retValString = toString(retVal);
          exitMethodCall(logId, "createItemFromDate(Calendar date, XQItemType type)",
            retValString);
        return retVal;
      } catch (XQTypeException e) {
        exitMethodCall(logId, "createItemFromDate(Calendar date, XQItemType type)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createItemFromDate(Calendar date, XQItemType type)", rte);
        throw rte;
      }
    } else {
      return spyObj.createItemFromDate(date, type);
    }
  }

  @Override
  public XQCachedItem createItemFromInt(int intval, XQItemType type) throws XQTypeException {
    if(isLoggable()) {
      try {
        // The primitive goes through the toString overload for its type. The same applies to the
        // long, boolean and occurrence arguments further down.
        String intvalString = toString(intval);
        String typeString = toString(type);
        enterMethodCall(logId, "createItemFromInt(int intval, XQItemType type)",
            new String[]{"intval : "+ intvalString,
            "type : "+ typeString});
        XQCachedItem retVal =
          new SpyXQCachedItem(this,
              spyObj.createItemFromInt(intval, type));
        String retValString = toString(retVal);
          exitMethodCall(logId, "createItemFromInt(int intval, XQItemType type)",
            retValString);
        return retVal;
      } catch (XQTypeException e) {
        exitMethodCall(logId, "createItemFromInt(int intval, XQItemType type)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createItemFromInt(int intval, XQItemType type)", rte);
        throw rte;
      }
    } else {
      return spyObj.createItemFromInt(intval, type);
    }
  }

  @Override
  public XQCachedItem createItemFromLong(long longval, XQItemType type) throws XQTypeException {
    if(isLoggable()) {
      try {
        String longvalString = toString(longval);
        String typeString = toString(type);
        enterMethodCall(logId, "createItemFromLong(long longval, XQItemType type)",
            new String[]{"longval : "+ longvalString,
            "type : "+ typeString});
        XQCachedItem retVal =
          new SpyXQCachedItem(this,
              spyObj.createItemFromLong(longval, type));
        String retValString = toString(retVal);
          exitMethodCall(logId, "createItemFromLong(long longval, XQItemType type)",
            retValString);
        return retVal;
      } catch (XQTypeException e) {
        exitMethodCall(logId, "createItemFromLong(long longval, XQItemType type)", e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createItemFromLong(long longval, XQItemType type)", rte);
        throw rte;
      }
    } else {
      return spyObj.createItemFromLong(longval, type);
    }
  }

  @Override
  public XQCachedItem createItemFromString(String strval, XQItemType type) throws XQTypeException {
    if(isLoggable()) {
      try {
        String strvalString = toString(strval);
        String typeString = toString(type);
        enterMethodCall(logId, "createItemFromString(String strval, XQItemType type)",
            new String[]{"strval : "+ strvalString,
            "type : "+ typeString});
        XQCachedItem retVal =
          new SpyXQCachedItem(this,
              spyObj.createItemFromString(strval, type));
        String retValString = toString(retVal);
          exitMethodCall(logId, "createItemFromString(String strval, XQItemType type)",
            retValString);
        return retVal;
      } catch (XQTypeException e) {
        exitMethodCall(logId, "createItemFromString(String strval, XQItemType type)", e);
        throw e;
     } catch (RuntimeException rte) {
        exitMethodCall(logId, "createItemFromString(String strval, XQItemType type)", rte);
        throw rte;
      }
    } else {
      return spyObj.createItemFromString(strval, type);
    }

  }

  @Override
  public XQItemType createItemType(int itemtype, QName nodename,
      QName[] context_path, boolean firstQNameIsType, boolean nillable)
    throws XQException {
    if(isLoggable()) {
      try {
        // Each of the five arguments is rendered separately, including the QName array for
        // context_path, before the delegate call. The same signature text is then reused for
        // entry, exit and both exception paths, so these log lines can be matched.
        String itemtypeString = toString(itemtype);
        String nodenameString = toString(nodename);
        String context_pathString = toString(context_path);
        String firstQNameIsTypeString = toString(firstQNameIsType);
        String nillableString = toString(nillable);
        enterMethodCall(logId,
            "createItemType(int itemtype, QName nodename, QName[] context_path, boolean firstQNameIsType, boolean nillable)",
            new String[]{"itemtype : "+ itemtypeString,
            "nodename : "+ nodenameString,
            "context_path : "+ context_pathString,
            "firstQNameIsType : "+ firstQNameIsTypeString,
            "nillable : "+ nillableString});
        // The returned item type is wrapped in SpyXQItemType, so later queries on it are logged
        // too.
        XQItemType retVal =
          new SpyXQItemType(this,
              spyObj.createItemType(itemtype, nodename,
              context_path, firstQNameIsType, nillable));
        String retValString = toString(retVal);
          exitMethodCall(logId,
            "createItemType(int itemtype, QName nodename, QName[] context_path, boolean firstQNameIsType, boolean nillable)",
            retValString);
        return retVal;
      } catch (XQException e) {
        exitMethodCall(logId,
            "createItemType(int itemtype, QName nodename, QName[] context_path, boolean firstQNameIsType, boolean nillable)",
            e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId,
            "createItemType(int itemtype, QName nodename, QName[] context_path, boolean firstQNameIsType, boolean nillable)",
            rte);
        throw rte;
      }
    } else {
      // Passes the arguments through in the same order as the logging branch, so both branches
      // build the same type from the delegate.
      return spyObj.createItemType(itemtype, nodename,
          context_path, firstQNameIsType, nillable);
    }
  }

  @Override
  public XQItemType createItemType(int itemtype, QName nodename,
      QName typename, boolean nillable) throws XQException {
    if(isLoggable()) {
      try {
        String itemtypeString = toString(itemtype);
        String nodenameString = toString(nodename);
        String typenameString = toString(typename);
        String nillableString = toString(nillable);
        enterMethodCall(logId,
            "createItemType(int itemtype, QName nodename, QName typename, boolean nillable)",
            new String[]{"itemtype : "+ itemtypeString,
            "nodename : "+ nodenameString,
            "typename : "+ typenameString,
            "nillable : "+ nillableString});
        // This overload takes a single type name instead of a context path; its result is wrapped
        // the same way as in the five-argument form.
        XQItemType retVal =
          new SpyXQItemType(this,
              spyObj.createItemType(itemtype,nodename,typename,nillable));
        String retValString = toString(retVal);
          exitMethodCall(logId,
            "createItemType(int itemtype, QName nodename, QName typename, boolean nillable)",
            retValString);
        return retVal;
      } catch (XQException e) {
        exitMethodCall(logId,
            "createItemType(int itemtype, QName nodename, QName typename, boolean nillable)",
            e);
        throw e;
      } catch (RuntimeException rte) {
        exitMethodCall(logId,
            "createItemType(int itemtype, QName nodename, QName typename, boolean nillable)",
            rte);
        throw rte;
      }
    } else {
      return spyObj.createItemType(itemtype,nodename,typename,nillable);
    }
  }

  @Override
  public XQSequenceType createSequenceType(QName name, int occurence) {
    // Declares no checked exception, so only the RuntimeException handler is needed.
    if(isLoggable()) {
      try {
        String nameString = toString(name);
        String occurenceString = toString(occurence);
        enterMethodCall(logId, "createSequenceType(QName name, int occurence)",
            new String[]{"name : "+ nameString,
            "occurence : "+ occurenceString});
        // The new sequence type is wrapped in SpyXQSequenceType with this factory as logger, like
        // the other created objects.
        XQSequenceType retVal =
          new SpyXQSequenceType(this,
              spyObj.createSequenceType(name,occurence));
        String retValString = toString(retVal);
          exitMethodCall(logId, "createSequenceType(QName name, int occurence)",
            retValString);
        return retVal;

      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createSequenceType(QName name, int occurence)", rte);
        throw rte;
      }
    } else {
      return spyObj.createSequenceType(name,occurence);
    }
  }

  @Override
  public XQSequenceType createSequenceType(XQItemType item, int occurence) {
    if(isLoggable()) {
      try {
        // The item type argument may itself be a SpyXQItemType returned by createItemType while
        // logging was on. It is passed to the delegate unchanged.
        String itemString = toString(item);
        String occurenceString = toString(occurence);
        enterMethodCall(logId, "createSequenceType(XQItemType item, int occurence)",
            new String[]{"item : "+ itemString,
            "occurence : "+ occurenceString});
        XQSequenceType retVal =
          new SpyXQSequenceType(this,
              spyObj.createSequenceType(item,occurence));
        String retValString = toString(retVal);
          exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)",
            retValString);
        return retVal;
      } catch (RuntimeException rte) {
        exitMethodCall(logId, "createSequenceType(XQItemType item, int occurence)", rte);
        throw rte;
      }
    } else {
      return spyObj.createSequenceType(item,occurence);
    }
  }
  
  /** Returns the log id of this spy object.
  */
  @Override
  public final String toString() {
    // Final and based only on logId, so this spy always renders as its numbered id, such as
    // "XQDataFactory(2)", and never as the delegate's text.
    return logId;
  }

}
