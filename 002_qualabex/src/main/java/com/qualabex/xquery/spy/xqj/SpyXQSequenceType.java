package com.qualabex.xquery.spy.xqj;

import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQSequenceType;

/**
 * Logging spy that wraps an XQSequenceType and logs every call made on it. The item type it hands
 * back is wrapped in SpyXQItemType.
 */
class SpyXQSequenceType extends Logger implements XQSequenceType {
    /**
     * Shared by every SpyXQSequenceType, so each wrapper gets its own number in the log. The first
     * one built is numbered 0.
     */
    private static int instanceCount = 0;

    /**
     * Fixed at construction and returned by toString, so any log line that renders this object
     * shows this id.
     */
    private final String logId;

    /**
     * The wrapped sequence type. Every call on this spy is forwarded to it exactly once, whether
     * or not logging is on.
     */
    private XQSequenceType spyObj;

    /**
     * The logger goes to the superclass and the delegate is stored as given; nothing is called on
     * the delegate here.
     */
    SpyXQSequenceType(Logger logger, XQSequenceType delegate) {
        super(logger);
        synchronized (SpyXQSequenceType.class) {
            logId = "XQSequenceType(" + instanceCount++ + ")";
        }
        spyObj = delegate;
    }

    public XQItemType getItemType() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getItemType()");
                XQItemType retVal = spyObj.getItemType();
                if (retVal == null) {
                    String retValString = "null";
                    exitMethodCall(logId, "getItemType()", retValString);
                    return null;
                }
                retVal = new SpyXQItemType(this, retVal);
                String retValString = toString(retVal);
                exitMethodCall(logId, "getItemType()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getItemType()", rte);
                throw rte;
            }
        } else {
            return spyObj.getItemType();
        }
    }

    public int getItemOccurrence() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getItemOccurrence()");
                int retVal = spyObj.getItemOccurrence();
                String retValString = occurrenceAsString(retVal);
                exitMethodCall(logId, "getItemOccurrence()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getItemOccurrence()", rte);
                throw rte;
            }
        } else {
            return spyObj.getItemOccurrence();
        }
    }

    /**
     * Final, and returns only the id, so rendering this spy in a log never calls into the
     * delegate.
     */
    public final String toString() {
        return logId;
    }
}
