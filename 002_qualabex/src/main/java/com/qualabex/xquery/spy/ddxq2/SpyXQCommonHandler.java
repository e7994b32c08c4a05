/*
 * Wraps an XQCommonHandler with the same logging pattern: when isLoggable holds, each call logs
 * entry and exit lines, and any exception is logged then rethrown. Otherwise calls go straight to
 * the delegate. fromObject wraps its created item in SpyXQItem only while logging, and toObject
 * passes the item accessor through unwrapped.
 */
package com.qualabex.xquery.spy.ddxq2;

import com.qualabex.xquery.XQCommonHandler;
import com.qualabex.xquery.XQException;
import com.qualabex.xquery.XQItem;
import com.qualabex.xquery.XQItemAccessor;

class SpyXQCommonHandler extends Logger implements XQCommonHandler 
{
	private static int instanceCount = 0;
	/**
	 * This class has its own counter, separate from SpyXQCachedItem, so the first handler is
	 * "XQCommonHandler(0)" even if cached items already exist.
	 */
	private final String logId = "XQCommonHandler("+nextInstanceCount()+")";
	private static synchronized int nextInstanceCount() {
		return instanceCount++;
	}
	private XQCommonHandler spyObj;

	SpyXQCommonHandler(Logger logger,XQCommonHandler delegateObj) {
    super(logger);
    spyObj = delegateObj;
  }
	public XQItem fromObject(Object obj) throws XQException
	{
		if (isLoggable()) {
			try {
				String objString = toString(obj);
				enterMethodCall(logId,"fromObject(Object obj)","obj : "+objString);
				// The new item is wrapped with this handler as its logger, so later calls on that
				// item are logged too.
				XQItem retVal = new SpyXQItem(this,spyObj.fromObject(obj));
				String retValString = toString(retVal);
				exitMethodCall(logId,"fromObject(Object obj)",retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId,"fromObject(Object obj)",e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId,"fromObject(Object obj)",rte);
				throw rte;
			}
		} else return spyObj.fromObject(obj);
	}
	public Object toObject(XQItemAccessor item) throws XQException
	{
		if (isLoggable()) {
			try {
				String itemString = toString(item);
				enterMethodCall(logId,"toObject(XQItemAccessor item)","item : "+itemString);
				// The accessor goes to the delegate exactly as given, which may be a spy wrapper.
				Object retVal = spyObj.toObject(item);
				String retValString = toString(retVal);
				exitMethodCall(logId,"toObject(XQItemAccessor item)",retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId,"toObject(XQItemAccessor item)",e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId,"toObject(XQItemAccessor item)",rte);
				throw rte;
			}
		} else return spyObj.toObject(item);
	}
	public final String toString()
	{
		return logId;
	}
}
