/*
 * Each query on an item type is forwarded to the wrapped delegate, with log lines around it when
 * the Logger superclass reports that logging is on. On the logged path a method writes an entry
 * line, calls the delegate and turns the result into text. It then writes an exit line and returns
 * the delegate's value unchanged, or writes an exit carrying the thrown exception and rethrows it.
 * On the unlogged path the delegate's result is returned directly. A nested item type returned
 * while logging is wrapped in another spy of this class, and every wrapper takes its number from
 * one counter shared by all of them.
 */
package com.qualabex.xquery.spy.xqj;

import java.net.URI;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemType;

/**
 * Logging spy that wraps an XQItemType and logs every call made on it. Kinds, base types and
 * occurrence indicators are logged by their constant names.
 */
class SpyXQItemType extends Logger implements XQItemType {
    /**
     * Shared by every SpyXQItemType, so each wrapper gets its own number in the log. The first one
     * built is numbered 0.
     */
    private static int instanceCount = 0;

    /**
     * Fixed at construction and returned by toString, so any log line that renders this object
     * shows this id.
     */
    private final String logId;

    /**
     * The wrapped item type. Every call on this spy is forwarded to it exactly once, whether or
     * not logging is on.
     */
    private XQItemType spyObj;

    /**
     * The logger goes to the superclass and the delegate is stored as given; nothing is called on
     * the delegate here.
     */
    SpyXQItemType(Logger logger, XQItemType delegate) {
        super(logger);
        // The counter is static, so it is read and incremented under the class lock; two spies
        // built at once on different threads still get different numbers.
        synchronized (SpyXQItemType.class) {
            // Post-increment uses the old value: with the counter at 2 this spy becomes
            // "XQItemType(2)" and the counter moves to 3.
            logId = "XQItemType(" + instanceCount++ + ")";
        }
        spyObj = delegate;
    }

    public int getBaseType() throws XQException {
        // Checked on every call rather than stored, so one spy can take either branch from call to
        // call, depending on what isLoggable reports; the else branch does no formatting and no
        // wrapping.
        if (isLoggable()) {
            try {
                // The entry line is written before the delegate runs, so it appears even when the
                // delegate throws.
                enterMethodCall(logId, "getBaseType()");
                int retVal = spyObj.getBaseType();
                // The name is for the log only; the caller still gets the raw int from the
                // delegate.
                String retValString = baseTypeAsString(retVal);
                exitMethodCall(logId, "getBaseType()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getBaseType()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getBaseType()", rte);
                throw rte;
            }
        } else {
            return spyObj.getBaseType();
        }
    }

    /**
     * getItemKind declares no checked exception, so only a RuntimeException gets an exception exit
     * line; the same holds for the other methods here that have no throws clause.
     */
    public int getItemKind() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getItemKind()");
                int retVal = spyObj.getItemKind();
                String retValString = itemKindAsString(retVal);
                exitMethodCall(logId, "getItemKind()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getItemKind()", rte);
                throw rte;
            }
        } else {
            return spyObj.getItemKind();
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

    public XQItemType getItemType() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getItemType()");
                XQItemType retVal = spyObj.getItemType();
                // A null type returns early with the literal exit text "null" and builds no
                // wrapper, so no sequence number is used up.
                if (retVal == null) {
                    String retValString = "null";
                    exitMethodCall(logId, "getItemType()", retValString);
                    return null;
                }
                // This spy is passed as the Logger of the new one, so calls on the nested type are
                // logged too; on the unlogged path the delegate's own object is returned instead,
                // unwrapped.
                retVal = new SpyXQItemType(this, retVal);
                // retVal now holds the wrapper, so the exit line refers to the new spy rather than
                // to the delegate's object.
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

    public QName getNodeName() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getNodeName()");
                // Any QName, null included, is handed to the one-argument toString helper from
                // Logger, which is a different method from the no-argument toString at the end of
                // this class.
                QName retVal = spyObj.getNodeName();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getNodeName()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getNodeName()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getNodeName()", rte);
                throw rte;
            }
        } else {
            return spyObj.getNodeName();
        }
    }

    public String getPIName() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getPIName()");
                String retVal = spyObj.getPIName();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getPIName()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getPIName()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getPIName()", rte);
                throw rte;
            }
        } else {
            return spyObj.getPIName();
        }
    }

    public URI getSchemaURI() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getSchemaURI()");
                URI retVal = spyObj.getSchemaURI();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getSchemaURI()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getSchemaURI()", rte);
                throw rte;
            }
        } else {
            return spyObj.getSchemaURI();
        }
    }

    public QName getTypeName() throws XQException {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "getTypeName()");
                QName retVal = spyObj.getTypeName();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getTypeName()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getTypeName()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getTypeName()", rte);
                throw rte;
            }
        } else {
            return spyObj.getTypeName();
        }
    }

    public boolean isAnonymousType() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isAnonymousType()");
                boolean retVal = spyObj.isAnonymousType();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isAnonymousType()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "isAnonymousType()", rte);
                throw rte;
            }
        } else {
            return spyObj.isAnonymousType();
        }
    }

    public boolean isElementNillable() {
        if (isLoggable()) {
            try {
                enterMethodCall(logId, "isElementNillable()");
                boolean retVal = spyObj.isElementNillable();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isElementNillable()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "isElementNillable()", rte);
                throw rte;
            }
        } else {
            return spyObj.isElementNillable();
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
