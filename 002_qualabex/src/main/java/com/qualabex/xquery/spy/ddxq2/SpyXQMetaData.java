/*
 * Wraps an XQMetaData delegate so that each query about the data source's limits, product and XQJ
 * versions, user name and supported features can be traced through logging helpers inherited from
 * Logger. Every method except toString has one shape. With isLoggable() true, it writes an entry
 * record under this instance's logId, calls the delegate, renders the result with an inherited
 * toString overload, writes an exit record and returns the result. With isLoggable() false, it
 * calls the delegate directly. XQException and RuntimeException failures are recorded as the exit
 * and then rethrown unchanged. No method takes arguments or returns an object type, so nothing is
 * unwrapped and no further spies are created.
 */
package com.qualabex.xquery.spy.ddxq2;

import com.qualabex.xquery.XQException;
import com.qualabex.xquery.XQMetaData;

class SpyXQMetaData extends Logger implements XQMetaData {
    /**
     * Counter used only by this class, so the first metadata spy is XQMetaData(0) even if many
     * item-type spies already exist. Access goes through the synchronized method so ids stay
     * distinct across threads.
     */
    private static int instanceCount = 0;
    /**
     * Assigned once when the instance is built. The second metadata spy created, for example, is
     * XQMetaData(1), and every record it writes carries that id.
     */
    private final String logId = "XQMetaData(" + nextInstanceCount() + ")";
    private static synchronized int nextInstanceCount() {
        return instanceCount++;
    }
    /**
     * Set only by the constructor. Unlike SpyXQItemType, this class offers no accessor that hands
     * the delegate back out.
     */
    private XQMetaData spyObj;
    
    SpyXQMetaData(Logger logger, XQMetaData delegate) {
        // The logger argument goes to the Logger superclass, which supplies isLoggable, the
        // toString overloads and the enter/exit record methods used below.
        super(logger);
        spyObj = delegate;
    }

    public int getMaxExpressionLength() throws XQException {
        // isLoggable() is consulted on every call rather than cached, so any change in its answer
        // applies from the next call onward.
        if(isLoggable()) {
            try {
                // The method takes no arguments, so the shorter form of enterMethodCall is used
                // with no argument text.
                enterMethodCall(logId, "getMaxExpressionLength()");
                int retVal = spyObj.getMaxExpressionLength();
                // Rendering the result and writing the exit record both sit inside the try. A
                // RuntimeException raised while logging the result is therefore recorded as the
                // exit and rethrown in place of the result.
                String retValString = toString(retVal);
                exitMethodCall(logId, "getMaxExpressionLength()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getMaxExpressionLength()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getMaxExpressionLength()", rte);
                throw rte;
            }
        } else {
            // On this path no text is built and no logging helper beyond isLoggable is called.
            return spyObj.getMaxExpressionLength();
        }
    }

    public int getMaxUserNameLength() throws XQException {
        if(isLoggable()) {
            try {
                enterMethodCall(logId, "getMaxUserNameLength()");
                // The int goes through the numeric toString overload, so the logged value and the
                // returned value are the same number.
                int retVal = spyObj.getMaxUserNameLength();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getMaxUserNameLength()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getMaxUserNameLength()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getMaxUserNameLength()", rte);
                throw rte;
            }
        } else {
            return spyObj.getMaxUserNameLength();
        }
    }

    public int getProductMajorVersion() throws XQException {
        if(isLoggable()) {
            try {
                enterMethodCall(logId, "getProductMajorVersion()");
                // Major and minor versions are two separate delegate calls. With logging on, each
                // produces its own entry and exit pair, in the order the caller makes them.
                int retVal = spyObj.getProductMajorVersion();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getProductMajorVersion()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getProductMajorVersion()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getProductMajorVersion()", rte);
                throw rte;
            }
        } else {
            return spyObj.getProductMajorVersion();
        }
    }

    public int getProductMinorVersion() throws XQException {
        if(isLoggable()) {
            try {
                enterMethodCall(logId, "getProductMinorVersion()");
                int retVal = spyObj.getProductMinorVersion();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getProductMinorVersion()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getProductMinorVersion()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getProductMinorVersion()", rte);
                throw rte;
            }
        } else {
            return spyObj.getProductMinorVersion();
        }
    }

    public String getProductName() throws XQException {
        if(isLoggable()) {
            try {
                enterMethodCall(logId, "getProductName()");
                // A null name from the delegate is still passed to toString and then returned as
                // null. How it appears in the record is left to that helper.
                String retVal = spyObj.getProductName();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getProductName()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getProductName()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getProductName()", rte);
                throw rte;
            }
        } else {
            return spyObj.getProductName();
        }
    }

    public String getProductVersion() throws XQException {
        if(isLoggable()) {
            try {
                enterMethodCall(logId, "getProductVersion()");
                String retVal = spyObj.getProductVersion();
                // The version text is logged only after the delegate returns. A failure inside the
                // delegate leaves an exit record with the exception and no version text.
                String retValString = toString(retVal);
                exitMethodCall(logId, "getProductVersion()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getProductVersion()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getProductVersion()", rte);
                throw rte;
            }
        } else {
            return spyObj.getProductVersion();
        }
    }

    public String getUserName() throws XQException {
        if(isLoggable()) {
            try {
                enterMethodCall(logId, "getUserName()");
                String retVal = spyObj.getUserName();
                // The user name is written into the exit record whenever logging is on, in
                // whatever form toString gives it.
                String retValString = toString(retVal);
                exitMethodCall(logId, "getUserName()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getUserName()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getUserName()", rte);
                throw rte;
            }
        } else {
            return spyObj.getUserName();
        }
    }

    public int getXQJMajorVersion() throws XQException {
        if(isLoggable()) {
            try {
                enterMethodCall(logId, "getXQJMajorVersion()");
                // These XQJ version numbers are logged and returned exactly as the delegate
                // reports them. Nothing here compares them with the product version methods.
                int retVal = spyObj.getXQJMajorVersion();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getXQJMajorVersion()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getXQJMajorVersion()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getXQJMajorVersion()", rte);
                throw rte;
            }
        } else {
            return spyObj.getXQJMajorVersion();
        }
    }

    public int getXQJMinorVersion() throws XQException {
        if(isLoggable()) {
            try {
                enterMethodCall(logId, "getXQJMinorVersion()");
                int retVal = spyObj.getXQJMinorVersion();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getXQJMinorVersion()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getXQJMinorVersion()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getXQJMinorVersion()", rte);
                throw rte;
            }
        } else {
            return spyObj.getXQJMinorVersion();
        }
    }

    public String getXQJVersion() throws XQException {
        if(isLoggable()) {
            try {
                enterMethodCall(logId, "getXQJVersion()");
                // Like the other String getters, the text is returned as the same object the
                // delegate gave, not a copy made here.
                String retVal = spyObj.getXQJVersion();
                String retValString = toString(retVal);
                exitMethodCall(logId, "getXQJVersion()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "getXQJVersion()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "getXQJVersion()", rte);
                throw rte;
            }
        } else {
            return spyObj.getXQJVersion();
        }
    }

    public boolean isCollectionNestingSupported() throws XQException {
        if(isLoggable()) {
            try {
                enterMethodCall(logId, "isCollectionNestingSupported()");
                // Each boolean feature flag is rendered through the boolean toString overload, and
                // the value is neither altered nor cached. A second call asks the delegate again.
                boolean retVal = spyObj.isCollectionNestingSupported();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isCollectionNestingSupported()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "isCollectionNestingSupported()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "isCollectionNestingSupported()", rte);
                throw rte;
            }
        } else {
            return spyObj.isCollectionNestingSupported();
        }
    }

    public boolean isFullAxisSupported() throws XQException {
        if(isLoggable()) {
            try {
                enterMethodCall(logId, "isFullAxisSupported()");
                boolean retVal = spyObj.isFullAxisSupported();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isFullAxisSupported()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "isFullAxisSupported()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "isFullAxisSupported()", rte);
                throw rte;
            }
        } else {
            return spyObj.isFullAxisSupported();
        }
    }

    public boolean isModulesSupported() throws XQException {
        if(isLoggable()) {
            try {
                enterMethodCall(logId, "isModulesSupported()");
                boolean retVal = spyObj.isModulesSupported();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isModulesSupported()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "isModulesSupported()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "isModulesSupported()", rte);
                throw rte;
            }
        } else {
            return spyObj.isModulesSupported();
        }
    }

    public boolean isMustUnderstandExtensionsSupported()
            throws XQException {
        if(isLoggable()) {
            try {
                // The method-name text passed to the record methods is written by hand and must
                // match the method it sits in, so the enter and exit records pair up.
                enterMethodCall(logId, "isMustUnderstandExtensionsSupported()");
                boolean retVal = spyObj.isMustUnderstandExtensionsSupported();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isMustUnderstandExtensionsSupported()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "isMustUnderstandExtensionsSupported()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "isMustUnderstandExtensionsSupported()", rte);
                throw rte;
            }
        } else {
            return spyObj.isMustUnderstandExtensionsSupported();
        }
    }

    public boolean isPragmaSupported()
            throws XQException {
        if(isLoggable()) {
            try {
                enterMethodCall(logId, "isPragmaSupported()");
                boolean retVal = spyObj.isPragmaSupported();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isPragmaSupported()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "isPragmaSupported()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "isPragmaSupported()", rte);
                throw rte;
            }
        } else {
            return spyObj.isPragmaSupported();
        }
    }
    
    public boolean isReadOnly()
            throws XQException {
        if(isLoggable()) {
            try {
                enterMethodCall(logId, "isReadOnly()");
                // The answer comes from the delegate on every call. Nothing in this spy remembers
                // or enforces a read-only state.
                boolean retVal = spyObj.isReadOnly();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isReadOnly()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "isReadOnly()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "isReadOnly()", rte);
                throw rte;
            }
        } else {
            return spyObj.isReadOnly();
        }
    }

    public boolean isSchemaImportSupported()
            throws XQException {
        if(isLoggable()) {
            try {
                enterMethodCall(logId, "isSchemaImportSupported()");
                // Like every flag getter here, a delegate failure is logged once through
                // exitMethodCall and then rethrown. The caller never gets a default value in place
                // of the exception.
                boolean retVal = spyObj.isSchemaImportSupported();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isSchemaImportSupported()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "isSchemaImportSupported()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "isSchemaImportSupported()", rte);
                throw rte;
            }
        } else {
            return spyObj.isSchemaImportSupported();
        }
    }

    public boolean isStaticTypingExtensionsSupported()
            throws XQException {
        if(isLoggable()) {
            try {
                enterMethodCall(logId, "isStaticTypingExtensionsSupported()");
                boolean retVal = spyObj.isStaticTypingExtensionsSupported();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isStaticTypingExtensionsSupported()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "isStaticTypingExtensionsSupported()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "isStaticTypingExtensionsSupported()", rte);
                throw rte;
            }
        } else {
            return spyObj.isStaticTypingExtensionsSupported();
        }
    }

    public boolean isStaticTypingSupported()
            throws XQException {
        if(isLoggable()) {
            try {
                enterMethodCall(logId, "isStaticTypingSupported()");
                boolean retVal = spyObj.isStaticTypingSupported();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isStaticTypingSupported()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "isStaticTypingSupported()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "isStaticTypingSupported()", rte);
                throw rte;
            }
        } else {
            return spyObj.isStaticTypingSupported();
        }
    }

    public boolean isTransactionSupported()
            throws XQException {
        if(isLoggable()) {
            try {
                enterMethodCall(logId, "isTransactionSupported()");
                // Transaction support is reported, not acted on. This spy starts, commits and
                // rolls back nothing.
                boolean retVal = spyObj.isTransactionSupported();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isTransactionSupported()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "isTransactionSupported()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "isTransactionSupported()", rte);
                throw rte;
            }
        } else {
            return spyObj.isTransactionSupported();
        }
    }

    public boolean isXQueryXSupported()
            throws XQException {
        if(isLoggable()) {
            try {
                enterMethodCall(logId, "isXQueryXSupported()");
                boolean retVal = spyObj.isXQueryXSupported();
                String retValString = toString(retVal);
                exitMethodCall(logId, "isXQueryXSupported()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "isXQueryXSupported()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "isXQueryXSupported()", rte);
                throw rte;
            }
        } else {
            return spyObj.isXQueryXSupported();
        }
    }

    public boolean wasCreatedFromJDBCConnection()
            throws XQException {
        if(isLoggable()) {
            try {
                enterMethodCall(logId, "wasCreatedFromJDBCConnection()");
                // The record shows only the boolean the delegate returns. The spy cannot see how
                // the delegate was created.
                boolean retVal = spyObj.wasCreatedFromJDBCConnection();
                String retValString = toString(retVal);
                exitMethodCall(logId, "wasCreatedFromJDBCConnection()", retValString);
                return retVal;
            } catch (XQException e) {
                exitMethodCall(logId, "wasCreatedFromJDBCConnection()", e);
                throw e;
            } catch (RuntimeException rte) {
                exitMethodCall(logId, "wasCreatedFromJDBCConnection()", rte);
                throw rte;
            }
        } else {
            return spyObj.wasCreatedFromJDBCConnection();
        }
    }

    /**
     * Final, so records and any text formed from this object name the spy by its id, such as
     * XQMetaData(0), rather than by the delegate's own text.
     */
    public final String toString() {
        return logId;
    }

}
