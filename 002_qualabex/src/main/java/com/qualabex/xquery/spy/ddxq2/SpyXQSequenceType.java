package com.qualabex.xquery.spy.ddxq2;

import com.qualabex.xquery.XQException;
import com.qualabex.xquery.XQItemType;
import com.qualabex.xquery.XQSequenceType;

/**
 * The SpyXQSequenceType class is the logging equivalent of the XQSequenceType interface,
 * it wraps around a XQSequenceType instance with every method call being passed onto the decorated
 * object and all output being recorded using the parent-class's logging methods.
 */
class SpyXQSequenceType extends Logger implements XQSequenceType {

    /**
     * Numbering is separate from the other wrapper classes. The first sequence type wrapper is
     * XQSequenceType(0) whatever other wrappers exist.
     */
    private static int instanceCount = 0;
	private final String logId = "XQSequenceType(" + nextInstanceCount() + ")";
    private static synchronized int nextInstanceCount() {
        return instanceCount++;
    }
    private XQSequenceType spyObj;

    SpyXQSequenceType(Logger logger, XQSequenceType delegate) {
        super(logger);
        this.spyObj = delegate;
    }

    /**
     * Tests whether this sequence type matches the other sequence type 
     * exactly (including occurrence indicator).
     * @param type XQSequenceType to match against
     * @return true if this sequence type matches the type sequence type exactly
     */
    public boolean exactlyMatches(XQSequenceType type) {
        // None of these methods declares XQException except getString, so the logging path catches
        // only RuntimeException.
        if (this.isLoggable()) {
            try {
                // If the argument is itself a spy wrapper, the delegate receives the wrapped type.
                String typeString = toString(type);
                enterMethodCall(logId, "exactlyMatches(XQSequenceType type)", "type : " + typeString);
                boolean retVal = spyObj.exactlyMatches((XQSequenceType)unwrap(type));
                String retValString = toString(retVal);
                exitMethodCall(logId, "exactlyMatches(XQSequenceType type)", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "exactlyMatches(XQSequenceType type)", rte);
                throw rte;
            }
        } else
            return spyObj.exactlyMatches((XQSequenceType)unwrap(type));
    }

    /**
     * Returns the occurrence indicator of the specified type matched by this sequence type.
     * @param type XQSequenceType to match against
     * @return One of the occurrence indicator values.
     */
    public int getItemOccurence( XQSequenceType type) {
        if (this.isLoggable()) {
            try {
                String typeString = toString(type);
                enterMethodCall(logId, "getItemOccurence(XQSequenceType type)", "type : " + typeString);
                int retVal = spyObj.getItemOccurence((XQSequenceType)unwrap(type));
                // The exit line renders the result through occAsString rather than the plain int
                // conversion. The caller still gets the delegate's int unchanged.
                String retValString = occAsString(retVal);
                exitMethodCall(logId, "getItemOccurence(XQSequenceType type)", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getItemOccurence(XQSequenceType type)", rte);
                throw rte;
            }
        } else
            return spyObj.getItemOccurence((XQSequenceType)unwrap(type));
    }

    /**
     * Returns an XQItemType for this XQSequenceType object.
     * @return the XQItemType for this XQSequenceType
     */
    public XQItemType getItemType() {
        if (this.isLoggable()) {
            try {
                enterMethodCall(logId, "getItemType()");
                // Only the logging path wraps the item type, created with this wrapper as its
                // Logger. With logging off, the delegate's item type comes back unwrapped.
                XQItemType retVal = new SpyXQItemType(this, spyObj.getItemType());
                String retValString = toString(retVal);
                exitMethodCall(logId, "getItemType()", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getItemType()", rte);
                throw rte;
            }
        } else
            return spyObj.getItemType();
    }

    /**
     * Returns a string representation of an XQSequenceType.
     * @return a String representation of this XQSequenceType
     */
    public String getString() throws XQException {
        if (this.isLoggable()) {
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
        } else
            return spyObj.getString();
    }

    /**
     * Tests whether this sequence type is of the specified type.
     * @param type XQSequenceType to match against
     * @return true if this sequence type is of the specified type
     */
    public boolean isOfType( XQSequenceType type) {
        if (this.isLoggable()) {
            try {
                String typeString = toString(type);
                enterMethodCall(logId, "isOfType(XQSequenceType type)", "type : " + typeString);
                boolean retVal = spyObj.isOfType((XQSequenceType)unwrap(type));
                String retValString = toString(retVal);
                exitMethodCall(logId, "isOfType(XQSequenceType type)", retValString);
                return retVal;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "isOfType(XQSequenceType type)", rte);
                throw rte;
            }
        } else
            return spyObj.isOfType((XQSequenceType)unwrap(type));
    }

    Object getSpyObj() {
        return spyObj;
    }

	public final String toString() {
		return logId;
	}		
}
