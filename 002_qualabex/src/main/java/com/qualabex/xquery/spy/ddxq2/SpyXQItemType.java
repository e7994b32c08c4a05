/*
 * Wraps an XQItemType delegate so that each call can be traced through logging helpers inherited
 * from Logger, while every call still reaches the delegate and its result or exception comes back
 * unchanged. Each public method checks isLoggable() once. When it is true, the method renders the
 * argument to text, writes an entry record under this instance's logId, calls the delegate with
 * the unwrapped argument, and writes an exit record with either the result or the failure. When it
 * is false, the method calls the delegate directly, still unwrapping the argument. getItemType is
 * the only method that builds a further spy, and only on the logging path.
 */
package com.qualabex.xquery.spy.ddxq2;

import com.qualabex.xquery.XQException;
import com.qualabex.xquery.XQItemType;
import com.qualabex.xquery.XQSequenceType;

class SpyXQItemType extends Logger implements XQItemType {
    /**
     * Counter shared by every SpyXQItemType and kept apart from the one in SpyXQMetaData. The
     * synchronized accessor stops two threads from taking the same number.
     */
    private static int instanceCount = 0;
    /**
     * Fixed at construction. The first spy is XQItemType(0) and the third is XQItemType(2),
     * because nextInstanceCount returns the value before incrementing. Past Integer.MAX_VALUE the
     * int wraps to negative ids.
     */
    private final String logId = "XQItemType(" + nextInstanceCount() + ")";
    private static synchronized int nextInstanceCount() {
        return instanceCount++;
    }
    private XQItemType spyObj;
    
    /**
     * getItemType passes this spy as the logger argument, so a derived spy is built with its
     * parent as its Logger.
     */
    SpyXQItemType(Logger logger, XQItemType delegate) {
        super(logger);
        spyObj = delegate;
    }
    
    public boolean exactlyMatches(XQItemType type) {
        if(isLoggable()) {
            try {
                String typeString   = toString(type);
                enterMethodCall(logId, "exactlyMatches(XQItemType type)", "type : " + typeString);
                // unwrap and the cast run inside the try, so a ClassCastException raised here is
                // recorded through exitMethodCall before the caller sees it.
                boolean retVal = spyObj.exactlyMatches((XQItemType)unwrap(type));
                String retValString = toString(retVal);
                exitMethodCall(logId, "exactlyMatches(XQItemType type)", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                // The same exception object is rethrown after the exit record, so callers see
                // exactly what was thrown. An Error is not caught and leaves no exit record.
                exitMethodCall(logId, "exactlyMatches(XQItemType type)", rte);
                throw rte;
            }
        } else {
            return spyObj.exactlyMatches((XQItemType)unwrap(type));
        }
    }

    public boolean exactlyMatches(XQSequenceType type) {
        if(isLoggable()) {
            try {
                String typeString   = toString(type);
                enterMethodCall(logId, "exactlyMatches(XQSequenceType type)", "type : " + typeString);
                boolean retVal = spyObj.exactlyMatches((XQSequenceType)unwrap(type));
                String retValString = toString(retVal);
                exitMethodCall(logId, "exactlyMatches(XQSequenceType type)", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "exactlyMatches(XQSequenceType type)", rte);
                throw rte;
            }
        } else {
            return spyObj.exactlyMatches((XQSequenceType)unwrap(type));
        }
    }
    
    public int getBaseItemType() {
        if(isLoggable()) {
            try {
                enterMethodCall(logId, "getBaseItemType()");
                int retVal = spyObj.getBaseItemType();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getBaseItemType()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getBaseItemType()", rte);
                throw rte;
            }
        } else {
            return spyObj.getBaseItemType();
        }
    }
    
    public int getItemOccurence(XQSequenceType type) {
        if(isLoggable()) {
            try {
                String typeString   = toString(type);
                enterMethodCall(logId, "getItemOccurence(XQSequenceType type)", "type : " + typeString);
                int retVal = spyObj.getItemOccurence((XQSequenceType)unwrap(type));
                String retValString = toString(retVal);
                exitMethodCall(logId, "getItemOccurence(XQSequenceType type)", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getItemOccurence(XQSequenceType type)", rte);
                throw rte;
            }
        } else {
            return spyObj.getItemOccurence((XQSequenceType)unwrap(type));
        }
    }
    
    public XQItemType getItemType() {
        if(isLoggable()) {
            try {
                enterMethodCall(logId, "getItemType()");
                // The result is wrapped in a new spy whose Logger parent is this instance, so
                // calls on it are traced too. Each such call uses up a fresh id, and a null result
                // is wrapped as well because the constructor only stores it.
                XQItemType retVal = new SpyXQItemType(this, spyObj.getItemType());
                String retValString = toString(retVal);
                exitMethodCall(logId, "getItemType()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getItemType()", rte);
                throw rte;
            }
        } else {
            // Here the raw delegate result is returned, so whether the caller receives a spy
            // depends on isLoggable() at the moment of this call.
            return spyObj.getItemType();
        }
    }
    
    public String getString() throws XQException {
        if(isLoggable()) {
            try {
                enterMethodCall(logId, "getString()");
                String retVal = spyObj.getString();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getString()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getString()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getString()", rte);
                throw rte;
            }
        } else {
            return spyObj.getString();
        }
    }

    public boolean isOfType(XQItemType type) {
        if(isLoggable()) {
            try {
                String typeString   = toString(type);
                enterMethodCall(logId, "isOfType(XQItemType type)", "type : " + typeString);
                boolean retVal = spyObj.isOfType((XQItemType)unwrap(type));
                String retValString = toString(retVal);
                exitMethodCall(logId, "isOfType(XQItemType type)", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "isOfType(XQItemType type)", rte);
                throw rte;
            }
        } else {
            return spyObj.isOfType((XQItemType)unwrap(type));
        }
    }

    public boolean isOfType(XQSequenceType type) {
        if(isLoggable()) {
            try {
                String typeString   = toString(type);
                enterMethodCall(logId, "isOfType(XQSequenceType type)", "type : " + typeString);
                boolean retVal = spyObj.isOfType((XQSequenceType)unwrap(type));
                String retValString = toString(retVal);
                exitMethodCall(logId, "isOfType(XQSequenceType type)", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "isOfType(XQSequenceType type)", rte);
                throw rte;
            }
        } else {
            return spyObj.isOfType((XQSequenceType)unwrap(type));
        }
    }

    /**
     * Package-private route to the wrapped delegate for code in this package. It is not used by
     * this class itself.
     */
    Object getSpyObj() {
        return spyObj;
    }

    /**
     * Final, so the text form of a spy is always its log id rather than the delegate's own text.
     */
    public final String toString() {
        return logId;
    }
}
