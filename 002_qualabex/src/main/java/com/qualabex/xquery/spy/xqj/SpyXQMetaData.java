/*
 * Wraps an XQMetaData so that each query about the data source's limits, versions and supported
 * features can be traced through the inherited Logger. Every XQMetaData method follows one
 * pattern: when isLoggable() is true it records entry, calls the same method on the wrapped
 * spyObj, renders the result with an inherited toString overload, records exit with that text and
 * returns the delegate's result unchanged; otherwise it calls the delegate directly. An
 * XQException or RuntimeException thrown by the delegate is recorded as the exit and then rethrown
 * as the same object. Each instance is tagged with a logId drawn from a shared, synchronized
 * counter, and toString() returns that tag so log lines from different wrappers can be told apart.
 */
package com.qualabex.xquery.spy.xqj;

import java.util.Set;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQMetaData;

/**
 * <code>SpyXQMetaData</code>
 * @see javax.xml.xquery.XQMetaData
 */
class SpyXQMetaData extends Logger implements XQMetaData {
    /** <code>instanceCount</code> */
    private static int instanceCount = 0;
    /** <code>logId</code> */    
    private final String logId = "XQMetaData(" + nextInstanceCount() + ")";
    /**
     * Synchronized on the class so two wrappers built at the same moment on different threads
     * never read the same counter value; without it the read-and-increment could hand both the
     * same tag.
     */
    private static synchronized int nextInstanceCount() {
        // Post-increment returns the value before adding one, so the first wrapper gets 0 and is
        // tagged XQMetaData(0), the next XQMetaData(1); past Integer.MAX_VALUE the int wraps to
        // Integer.MIN_VALUE and tags become negative.
        return instanceCount++;
    }
    /** <code>spyObj</code> */    
    private XQMetaData spyObj;

    /**
     * <code>SpyXQMetaData</code> constructor     
     * @param logger <code>Logger</code> 
     * @param xqMetaData <code>XQMetaData</code>
     */
    SpyXQMetaData(final Logger logger, final XQMetaData xqMetaData) {
        // Java runs the logId field initializer after this super call and before the assignment
        // below, so a counter value is consumed for every wrapper constructed, whatever the
        // arguments.
        super(logger);
        // Stored without a null check; with a null delegate every method throws
        // NullPointerException, which the logging path records as an exit before rethrowing.
        this.spyObj = xqMetaData;
    }

    /**
     * <code>getMaxExpressionLength</code>
     * @return <code>int</code>
     * @throws XQException          
     * @see javax.xml.xquery.XQMetaData#getMaxExpressionLength()
     */
    public int getMaxExpressionLength() throws XQException {
    	// isLoggable() is consulted once per call; when false, no entry, result text or exit is
    	// produced and the method reduces to the plain delegation in the else branch.
    	if (isLoggable()) {
	        try {
	            // Entry is written before the delegate runs, so a delegate call that blocks or
	            // fails still shows that it was started.
	            enterMethodCall(logId, "getMaxExpressionLength()");
	            // The delegate is called once on this path, as on the non-logging path, so
	            // wrapping never repeats a call to the underlying metadata.
	            int retVal = spyObj.getMaxExpressionLength();
	            // Java picks the inherited toString overload by the static type int; the
	            // conversion happens before the exit record so the logger receives text rather
	            // than the raw value.
	            String retValString = toString(retVal);
	            // This overload takes the rendered text, while the catch blocks below use
	            // overloads taking the exception, so a successful exit and a failing one are
	            // recorded by different calls.
	            exitMethodCall(logId, "getMaxExpressionLength()", retValString);
	            // The value returned is retVal itself, not anything derived from the text, so
	            // logging cannot alter what the caller sees.
	            return retVal;
	        } catch (XQException e) {
	            // The exception is logged as the exit in place of a result, so a failed call still
	            // closes the entry written above.
	            exitMethodCall(logId, "getMaxExpressionLength()", e);
	            // Rethrowing the same object keeps its type, message and stack trace for the
	            // caller; the wrapper adds no exception of its own.
	            throw e;
	        } catch (RuntimeException rte) {
	            // Unchecked failures such as NullPointerException from the delegate are logged the
	            // same way; an Error is not caught here and so propagates without an exit record.
	            exitMethodCall(logId, "getMaxExpressionLength()", rte);
	            // The rethrow needs no throws clause because RuntimeException is unchecked.
	            throw rte;
	        }
    	} else {
    		// Non-logging path: the delegate's return value and any exception pass straight
    		// through with no try block.
    		return spyObj.getMaxExpressionLength();
    	}
    }

    /**
     * <code>getMaxUserNameLength</code>
     * @return <code>int</code>
     * @throws XQException            
     * @see javax.xml.xquery.XQMetaData#getMaxUserNameLength()
     */
    public int getMaxUserNameLength() throws XQException {
    	// The same literal method name is passed to the entry call and to every exit call, so
    	// editing one without the others would make entry and exit records disagree.
    	if (isLoggable()) {
	        try {
	            enterMethodCall(logId, "getMaxUserNameLength()");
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

    /**
     * <code>getProductMajorVersion</code>
     * @return <code>int</code>
     * @throws XQException
     * @see javax.xml.xquery.XQMetaData#getProductMajorVersion()
     */
    public int getProductMajorVersion() throws XQException {
    	// Version numbers come only from the wrapped object; this class computes nothing itself,
    	// so a logged value of 3 is exactly what the caller receives.
    	if (isLoggable()) {
	        try {
	            enterMethodCall(logId, "getProductMajorVersion()");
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
    		// The else branch has no logging, so a change in isLoggable() between calls only
    		// decides which branch the next call takes.
    		return spyObj.getProductMajorVersion();
    	}
    }

    /**
     * <code>getProductMinorVersion</code>
     * @return <code>int</code>
     * @throws XQException
     * @see javax.xml.xquery.XQMetaData#getProductMinorVersion()
     */
    public int getProductMinorVersion() throws XQException {
    	if (isLoggable()) {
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

    /**
     * <code>getProductName</code>
     * @return <code>String</code>
     * @throws XQException                
     * @see javax.xml.xquery.XQMetaData#getProductName()
     */
    public String getProductName() throws XQException {
    	if (isLoggable()) {
	        try {
	            enterMethodCall(logId, "getProductName()");
	            // A null result from the delegate is still handed to the String overload of
	            // toString and then returned as is.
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

    /**
     * <code>getProductVersion</code>
     * @return <code>String</code>
     * @throws XQException                 
     * @see javax.xml.xquery.XQMetaData#getProductVersion()
     */
    public String getProductVersion() throws XQException {
    	if (isLoggable()) {
	        try {
	            enterMethodCall(logId, "getProductVersion()");
	            // The version string is logged and returned as delivered; no parsing into major
	            // and minor parts happens here, those come from their own delegated calls.
	            String retVal = spyObj.getProductVersion();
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

    /**
     * <code>getSupportedXQueryEncodings</code>
     * @return <code>Set</code>
     * @throws XQException                     
     * @see javax.xml.xquery.XQMetaData#getSupportedXQueryEncodings()
     */
    public Set getSupportedXQueryEncodings() throws XQException {
    	if (isLoggable()) {
	        try {
	            enterMethodCall(logId, "getSupportedXQueryEncodings()");
	            // The raw Set matches the interface's declared return type; the same reference is
	            // returned, so any later change to that set is not reflected in the text already
	            // passed to the logger.
	            Set retVal = spyObj.getSupportedXQueryEncodings();
	            String retValString = toString(retVal);
	            exitMethodCall(logId, "getSupportedXQueryEncodings()", retValString);
	            return retVal;
	        } catch (XQException e) {
	            exitMethodCall(logId, "getSupportedXQueryEncodings()", e);
	            throw e;
	        } catch (RuntimeException rte) {
	            exitMethodCall(logId, "getSupportedXQueryEncodings()", rte);
	            throw rte;
	        }
    	} else {
    		return spyObj.getSupportedXQueryEncodings();
    	}
    }

    /**
     * <code>getUserName</code>
     * @return <code>String</code>
     * @throws XQException                
     * @see javax.xml.xquery.XQMetaData#getUserName()
     */
    public String getUserName() throws XQException {
    	if (isLoggable()) {
	        try {
	            enterMethodCall(logId, "getUserName()");
	            // Whenever logging is on, the user name reaches the logger in the exit record,
	            // since the result text goes to exitMethodCall like any other value.
	            String retVal = spyObj.getUserName();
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

    /**
     * <code>getXQJMajorVersion</code>
     * @return <code>int</code>
     * @throws XQException
     * @see javax.xml.xquery.XQMetaData#getXQJMajorVersion()
     */
    public int getXQJMajorVersion() throws XQException {
    	// Nothing is cached, so each call reaches the delegate again and is logged again.
    	if (isLoggable()) {
	        try {
	            enterMethodCall(logId, "getXQJMajorVersion()");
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

    /**
     * <code>getXQJMinorVersion</code>
     * @return <code>int</code>
     * @throws XQException
     * @see javax.xml.xquery.XQMetaData#getXQJMinorVersion()
     */
    public int getXQJMinorVersion() throws XQException {
    	if (isLoggable()) {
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

    /**
     * <code>getXQJVersion</code>
     * @return <code>String</code>
     * @throws XQException                  
     * @see javax.xml.xquery.XQMetaData#getXQJVersion()
     */
    public String getXQJVersion() throws XQException {
    	if (isLoggable()) {
	        try {
	            enterMethodCall(logId, "getXQJVersion()");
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

    /**
     * <code>isFullAxisFeatureSupported</code>
     * @return <code>boolean</code>
     * @throws XQException                      
     * @see javax.xml.xquery.XQMetaData#isFullAxisFeatureSupported()
     */
    public boolean isFullAxisFeatureSupported() throws XQException {
    	if (isLoggable()) {
	        try {
	            enterMethodCall(logId, "isFullAxisFeatureSupported()");
	            // Boolean results go through the boolean overload of toString; true and false are
	            // returned unchanged.
	            boolean retVal = spyObj.isFullAxisFeatureSupported();
	            String retValString = toString(retVal);
	            exitMethodCall(logId, "isFullAxisFeatureSupported()", retValString);
	            return retVal;
	        } catch (XQException e) {
	            exitMethodCall(logId, "isFullAxisFeatureSupported()", e);
	            throw e;
	        } catch (RuntimeException rte) {
	            exitMethodCall(logId, "isFullAxisFeatureSupported()", rte);
	            throw rte;
	        }
    	} else {
    		return spyObj.isFullAxisFeatureSupported();
    	}
    }

    /**
     * <code>isModuleFeatureSupported</code>
     * @return <code>boolean</code>
     * @throws XQException                      
     * @see javax.xml.xquery.XQMetaData#isModuleFeatureSupported()
     */
    public boolean isModuleFeatureSupported() throws XQException {
    	if (isLoggable()) {
	        try {
	            enterMethodCall(logId, "isModuleFeatureSupported()");
	            boolean retVal = spyObj.isModuleFeatureSupported();
	            String retValString = toString(retVal);
	            exitMethodCall(logId, "isModuleFeatureSupported()", retValString);
	            return retVal;
	        } catch (XQException e) {
	            exitMethodCall(logId, "isModuleFeatureSupported()", e);
	            throw e;
	        } catch (RuntimeException rte) {
	            exitMethodCall(logId, "isModuleFeatureSupported()", rte);
	            throw rte;
	        }
    	} else {
    		return spyObj.isModuleFeatureSupported();
    	}
    }

    /**
     * <code>isReadOnly</code>
     * @return <code>boolean</code>
     * @throws XQException
     * @see javax.xml.xquery.XQMetaData#isReadOnly()
     */
    public boolean isReadOnly() throws XQException {
    	if (isLoggable()) {
	        try {
	            enterMethodCall(logId, "isReadOnly()");
	            boolean retVal = spyObj.isReadOnly();
	            String retValString = toString(retVal);
	            exitMethodCall(logId, "isReadOnly()", retValString);
	            return retVal;
	        } catch (XQException e) {
	            exitMethodCall(logId, "isReadOnly()", e);
	            throw e;
	        } catch (RuntimeException rte) {
	            // XQException is checked and so can never be a RuntimeException, which means the
	            // two catch blocks never overlap and their order does not change which one runs.
	            exitMethodCall(logId, "isReadOnly()", rte);
	            throw rte;
	        }
    	} else {
    		return spyObj.isReadOnly();
    	}
    }

    /**
     * <code>isSchemaImportFeatureSupported</code>
     * @return <code>boolean</code>
     * @throws XQException                        
     * @see javax.xml.xquery.XQMetaData#isSchemaImportFeatureSupported()
     */
    public boolean isSchemaImportFeatureSupported() throws XQException {
    	if (isLoggable()) {
	        try {
	            enterMethodCall(logId, "isSchemaImportFeatureSupported()");
	            boolean retVal = spyObj.isSchemaImportFeatureSupported();
	            String retValString = toString(retVal);
	            exitMethodCall(logId, "isSchemaImportFeatureSupported()", retValString);
	            return retVal;
	        } catch (XQException e) {
	            exitMethodCall(logId, "isSchemaImportFeatureSupported()", e);
	            throw e;
	        } catch (RuntimeException rte) {
	            exitMethodCall(logId, "isSchemaImportFeatureSupported()", rte);
	            throw rte;
	        }
    	} else {
    		return spyObj.isSchemaImportFeatureSupported();
    	}
    }

    /**
     * <code>isSchemaValidationFeatureSupported</code>
     * @return <code>boolean</code>     
     * @throws XQException             
     * @see javax.xml.xquery.XQMetaData#isSchemaValidationFeatureSupported()
     */
    public boolean isSchemaValidationFeatureSupported() throws XQException {
    	// Each feature check is a separate delegated call with its own entry and exit records;
    	// nothing here combines or infers one feature flag from another.
    	if (isLoggable()) {
	        try {
	            enterMethodCall(logId, "isSchemaValidationFeatureSupported()");
	            boolean retVal = spyObj.isSchemaValidationFeatureSupported();
	            String retValString = toString(retVal);
	            exitMethodCall(logId, "isSchemaValidationFeatureSupported()", retValString);
	            return retVal;
	        } catch (XQException e) {
	            exitMethodCall(logId, "isSchemaValidationFeatureSupported()", e);
	            throw e;
	        } catch (RuntimeException rte) {
	            exitMethodCall(logId, "isSchemaValidationFeatureSupported()", rte);
	            throw rte;
	        }
    	} else {
    		return spyObj.isSchemaValidationFeatureSupported();
    	}
    }

    /**
     * <code>isSerializationFeatureSupported</code>
     * @return <code>boolean</code>
     * @throws XQException                        
     * @see javax.xml.xquery.XQMetaData#isSerializationFeatureSupported()
     */
    public boolean isSerializationFeatureSupported() throws XQException {
    	if (isLoggable()) {
	        try {
	            enterMethodCall(logId, "isSerializationFeatureSupported()");
	            boolean retVal = spyObj.isSerializationFeatureSupported();
	            String retValString = toString(retVal);
	            exitMethodCall(logId, "isSerializationFeatureSupported()", retValString);
	            return retVal;
	        } catch (XQException e) {
	            exitMethodCall(logId, "isSerializationFeatureSupported()", e);
	            throw e;
	        } catch (RuntimeException rte) {
	            exitMethodCall(logId, "isSerializationFeatureSupported()", rte);
	            throw rte;
	        }
    	} else {
    		return spyObj.isSerializationFeatureSupported();
    	}
    }

    /**
     * <code>isStaticTypingExtensionsSupported</code>
     * @return <code>boolean</code>
     * @throws XQException
     * @see javax.xml.xquery.XQMetaData#isStaticTypingExtensionsSupported()
     */
    public boolean isStaticTypingExtensionsSupported() throws XQException {
    	if (isLoggable()) {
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

    /**
     * <code>isStaticTypingFeatureSupported</code>
     * @return <code>boolean</code>
     * @throws XQException
     * @see javax.xml.xquery.XQMetaData#isStaticTypingFeatureSupported()
     */
    public boolean isStaticTypingFeatureSupported() throws XQException {
    	if (isLoggable()) {
	        try {
	            enterMethodCall(logId, "isStaticTypingFeatureSupported()");
	            boolean retVal = spyObj.isStaticTypingFeatureSupported();
	            String retValString = toString(retVal);
	            exitMethodCall(logId, "isStaticTypingFeatureSupported()", retValString);
	            return retVal;
	        } catch (XQException e) {
	            exitMethodCall(logId, "isStaticTypingFeatureSupported()", e);
	            throw e;
	        } catch (RuntimeException rte) {
	            exitMethodCall(logId, "isStaticTypingFeatureSupported()", rte);
	            throw rte;
	        }
    	} else {
    		return spyObj.isStaticTypingFeatureSupported();
    	}
    }

    /**
     * <code>isTransactionSupported</code>
     * @return <code>boolean</code>
     * @throws XQException            
     * @see javax.xml.xquery.XQMetaData#isTransactionSupported()
     */
    public boolean isTransactionSupported() throws XQException {
    	if (isLoggable()) {
	        try {
	            enterMethodCall(logId, "isTransactionSupported()");
	            // Transaction support is reported by the delegate; the wrapper holds no connection
	            // state of its own to consult.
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

    /**
     * <code>isUserDefinedXMLSchemaTypeSupported</code>
     * @return <code>boolean</code>
     * @throws XQException                      
     * @see javax.xml.xquery.XQMetaData#isUserDefinedXMLSchemaTypeSupported()
     */
    public boolean isUserDefinedXMLSchemaTypeSupported() throws XQException {
    	if (isLoggable()) {
	        try {
	            enterMethodCall(logId, "isUserDefinedXMLSchemaTypeSupported()");
	            boolean retVal = spyObj.isUserDefinedXMLSchemaTypeSupported();
	            String retValString = toString(retVal);
	            exitMethodCall(logId, "isUserDefinedXMLSchemaTypeSupported()", retValString);
	            return retVal;
	        } catch (XQException e) {
	            exitMethodCall(logId, "isUserDefinedXMLSchemaTypeSupported()", e);
	            throw e;
	        } catch (RuntimeException rte) {
	            exitMethodCall(logId, "isUserDefinedXMLSchemaTypeSupported()", rte);
	            throw rte;
	        }
    	} else {
    		return spyObj.isUserDefinedXMLSchemaTypeSupported();
    	}
    }

    /**
     * <code>isXQueryEncodingDeclSupported</code>
     * @return <code>boolean</code>
     * @throws XQException                       
     * @see javax.xml.xquery.XQMetaData#isXQueryEncodingDeclSupported()
     */
    public boolean isXQueryEncodingDeclSupported() throws XQException {
    	if (isLoggable()) {
	        try {
	            enterMethodCall(logId, "isXQueryEncodingDeclSupported()");
	            boolean retVal = spyObj.isXQueryEncodingDeclSupported();
	            String retValString = toString(retVal);
	            exitMethodCall(logId, "isXQueryEncodingDeclSupported()", retValString);
	            return retVal;
	        } catch (XQException e) {
	            exitMethodCall(logId, "isXQueryEncodingDeclSupported()", e);
	            throw e;
	        } catch (RuntimeException rte) {
	            exitMethodCall(logId, "isXQueryEncodingDeclSupported()", rte);
	            throw rte;
	        }
    	} else {
    		return spyObj.isXQueryEncodingDeclSupported();
    	}
    }

    /**
     * <code>isXQueryEncodingSupported</code>
     * @param encoding <code>String</code>
     * @return <code>boolean</code>
     * @throws XQException                      
     * @see javax.xml.xquery.XQMetaData#isXQueryEncodingSupported(java.lang.String)
     */
    public boolean isXQueryEncodingSupported(final String encoding) throws XQException {
    	// The only method taking an argument, so it is the only one whose entry record carries a
    	// detail string besides the method name.
    	if (isLoggable()) {
	        try {
	            // Rendering happens inside the try, so a RuntimeException from converting the
	            // argument is logged as an exit and rethrown before any entry is written and
	            // before the delegate is reached.
	            String encodingString = toString(encoding);
	            // The detail string is the parameter name and a colon followed by the rendered
	            // argument, so the log shows which value was asked about.
	            enterMethodCall(logId, "isXQueryEncodingSupported(String encoding)", "encoding : " + encodingString);
	            // The original encoding reference is passed on, not the rendered text, so logging
	            // never changes what the delegate checks.
	            boolean retVal = spyObj.isXQueryEncodingSupported(encoding);
	            String retValString = toString(retVal);
	            exitMethodCall(logId, "isXQueryEncodingSupported(String encoding)", retValString);
	            return retVal;
	        } catch (XQException e) {
	            exitMethodCall(logId, "isXQueryEncodingSupported(String encoding)", e);
	            throw e;
	        } catch (RuntimeException rte) {
	            exitMethodCall(logId, "isXQueryEncodingSupported(String encoding)", rte);
	            throw rte;
	        }
    	} else {
    		// Without logging the encoding is forwarded unformatted, including null, leaving any
    		// check of it to the delegate.
    		return spyObj.isXQueryEncodingSupported(encoding);
    	}
    }

    /**
     * <code>isXQueryXSupported</code>
     * @return <code>boolean</code>
     * @throws XQException                
     * @see javax.xml.xquery.XQMetaData#isXQueryXSupported()
     */
    public boolean isXQueryXSupported() throws XQException {
    	if (isLoggable()) {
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

    /**
     * <code>wasCreatedFromJDBCConnection</code>
     * @return <code>boolean</code>
     * @throws XQException                      
     * @see javax.xml.xquery.XQMetaData#wasCreatedFromJDBCConnection()
     */
    public boolean wasCreatedFromJDBCConnection() throws XQException {
    	if (isLoggable()) {
	        try {
	            enterMethodCall(logId, "wasCreatedFromJDBCConnection()");
	            // The answer describes the wrapped object, so it stays the same whether or not
	            // calls are routed through this spy.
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
     * <code>toString</code>
     * @return <code>String</code>
     */
    public final String toString() {
        // Returns the per-instance tag rather than delegating, so printing the wrapper shows a tag
        // such as XQMetaData(2) instead of the wrapped object's text; final keeps subclasses from
        // changing it.
        return logId;
    }
}
