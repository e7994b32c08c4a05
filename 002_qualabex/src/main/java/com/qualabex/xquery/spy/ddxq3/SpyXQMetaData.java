/*
 * Wraps an XQMetaData object and forwards every metadata query to it, optionally reporting each
 * call's entry, result or thrown exception through methods inherited from Logger. Each method
 * first asks isLoggable(); when that is false it just returns the wrapped object's answer. When it
 * is true, the method calls enterMethodCall with this instance's logId and a signature string,
 * then calls the wrapped object and turns the result into a string with toString. It then calls
 * exitMethodCall with that string, or with the caught exception before rethrowing it. The only
 * state is the wrapped reference and a logId built once from a class-wide counter.
 */
package com.qualabex.xquery.spy.ddxq3;

import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQMetaData;

import java.util.Set;

@SuppressWarnings("unchecked")
class SpyXQMetaData extends Logger implements XQMetaData {

	/**
	 * A counter for instances of this class, kept for logging purposes.
	 */
	private static int instanceCount = 0;

	/**
	 * Identifies this particular instance of this class for logging purposes.
	 */
	private final String logId;

	/**
	 * Created for which XQMetaData object
	 */
	private XQMetaData spyObj;

	/**
	 * The wrapped object is stored as given; the constructor makes no calls on it.
	 */
	SpyXQMetaData(final Logger logger, final XQMetaData xqMetaData) {
		super(logger);
		final int id;
		// Locking on the class object, not on this, is what serialises constructors running on
		// different threads, since the counter is static and ++ is not atomic.
		synchronized (SpyXQMetaData.class) {
			// Post-increment hands out the old value, so the first instance gets 0 and the next
			// one 1.
			id = instanceCount++;
		}
		// With id 3, logId becomes "XQMetaData(3)"; the label is built once so each call reuses
		// the same string.
		this.logId = "XQMetaData(" + id + ")";
		spyObj = xqMetaData;
	}

	/**
	 * This method shows the pattern every method below repeats; only the delegated call, the
	 * signature string and the result type change.
	 */
	public int getMaxExpressionLength() throws XQException {
		// isLoggable() is asked again on every call rather than cached, so each call follows
		// whatever it reports at that moment.
		if (isLoggable()) {
			try {
				// The entry is recorded before the wrapped object is called, so a call that throws
				// still has a matching entry and an exit carrying the exception.
				enterMethodCall(logId, "getMaxExpressionLength()");
				final int retVal = spyObj.getMaxExpressionLength();
				// The inherited toString(int) overload renders the value; the string is built
				// before exitMethodCall so the exit record carries the result text.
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
			// With logging off, no label, signature or result string is built and the call is a
			// direct forward.
			return spyObj.getMaxExpressionLength();
		}
	}

	/**
	 * Same pattern as getMaxExpressionLength, returning the wrapped object's int unchanged.
	 */
	public int getMaxUserNameLength() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getMaxUserNameLength()");
				final int retVal = spyObj.getMaxUserNameLength();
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
	 * Same pattern, returning the wrapped object's int unchanged.
	 */
	public int getProductMajorVersion() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getProductMajorVersion()");
				final int retVal = spyObj.getProductMajorVersion();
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

	/**
	 * Same pattern, returning the wrapped object's int unchanged.
	 */
	public int getProductMinorVersion() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getProductMinorVersion()");
				final int retVal = spyObj.getProductMinorVersion();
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
	 * Same pattern for a String result; whatever the wrapped object returns, including null, is
	 * passed back unchanged and only rendered for the exit record.
	 */
	public String getProductName() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getProductName()");
				final String retVal = spyObj.getProductName();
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
	 * Same pattern for a String result, returned unchanged.
	 */
	public String getProductVersion() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getProductVersion()");
				final String retVal = spyObj.getProductVersion();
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
	 * Uses the raw Set type of the interface; the reference the wrapped object returns goes
	 * straight back to the caller, and only its rendering by toString(Set) goes into the exit
	 * record.
	 */
	public Set getSupportedXQueryEncodings() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getSupportedXQueryEncodings()");
				final Set retVal = spyObj.getSupportedXQueryEncodings();
				String retValString = toString(retVal);
				// The signature string must match the one given to enterMethodCall so entry and
				// exit records for the same call carry the same name.
				exitMethodCall(logId, "getSupportedXQueryEncodings()",
						retValString);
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
	 * Same pattern for a String result, returned unchanged.
	 */
	public String getUserName() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getUserName()");
				final String retVal = spyObj.getUserName();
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
	 * Same pattern, returning the wrapped object's int unchanged.
	 */
	public int getXQJMajorVersion() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getXQJMajorVersion()");
				final int retVal = spyObj.getXQJMajorVersion();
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
	 * Same pattern, returning the wrapped object's int unchanged.
	 */
	public int getXQJMinorVersion() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getXQJMinorVersion()");
				final int retVal = spyObj.getXQJMinorVersion();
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
	 * Same pattern for a String result, returned unchanged.
	 */
	public String getXQJVersion() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "getXQJVersion()");
				final String retVal = spyObj.getXQJVersion();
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
	 * Same pattern for a boolean result, rendered with toString(boolean) for the exit record.
	 */
	public boolean isFullAxisFeatureSupported() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isFullAxisFeatureSupported()");
				final boolean retVal = spyObj.isFullAxisFeatureSupported();
				String retValString = toString(retVal);
				exitMethodCall(logId, "isFullAxisFeatureSupported()",
						retValString);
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
	 * Same boolean pattern as isFullAxisFeatureSupported.
	 */
	public boolean isModuleFeatureSupported() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isModuleFeatureSupported()");
				final boolean retVal = spyObj.isModuleFeatureSupported();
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
	 * Same boolean pattern as isFullAxisFeatureSupported.
	 */
	public boolean isReadOnly() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isReadOnly()");
				final boolean retVal = spyObj.isReadOnly();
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

	/**
	 * Same boolean pattern as isFullAxisFeatureSupported.
	 */
	public boolean isSchemaImportFeatureSupported() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isSchemaImportFeatureSupported()");
				final boolean retVal = spyObj.isSchemaImportFeatureSupported();
				String retValString = toString(retVal);
				exitMethodCall(logId, "isSchemaImportFeatureSupported()",
						retValString);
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
	 * Same boolean pattern as isFullAxisFeatureSupported.
	 */
	public boolean isSchemaValidationFeatureSupported() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isSchemaValidationFeatureSupported()");
				final boolean retVal = spyObj.isSchemaValidationFeatureSupported();
				String retValString = toString(retVal);
				exitMethodCall(logId, "isSchemaValidationFeatureSupported()",
						retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "isSchemaValidationFeatureSupported()", e);
				throw e;
			} catch (RuntimeException rte) {
				// Same signature string as the other exit calls in this method; only the argument
				// layout differs.
				exitMethodCall(logId,
						"isSchemaValidationFeatureSupported()", rte);
				throw rte;
			}
		} else {
			return spyObj.isSchemaValidationFeatureSupported();
		}
	}

	/**
	 * Same boolean pattern as isFullAxisFeatureSupported.
	 */
	public boolean isSerializationFeatureSupported() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isSerializationFeatureSupported()");
				final boolean retVal = spyObj.isSerializationFeatureSupported();
				String retValString = toString(retVal);
				exitMethodCall(logId, "isSerializationFeatureSupported()",
						retValString);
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
	 * Same boolean pattern as isFullAxisFeatureSupported.
	 */
	public boolean isStaticTypingExtensionsSupported() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isStaticTypingExtensionsSupported()");
				final boolean retVal = spyObj.isStaticTypingExtensionsSupported();
				String retValString = toString(retVal);
				exitMethodCall(logId, "isStaticTypingExtensionsSupported()",
						retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "isStaticTypingExtensionsSupported()", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "isStaticTypingExtensionsSupported()",
						rte);
				throw rte;
			}
		} else {
			return spyObj.isStaticTypingExtensionsSupported();
		}
	}

	/**
	 * Same boolean pattern as isFullAxisFeatureSupported.
	 */
	public boolean isStaticTypingFeatureSupported() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isStaticTypingFeatureSupported()");
				final boolean retVal = spyObj.isStaticTypingFeatureSupported();
				String retValString = toString(retVal);
				exitMethodCall(logId, "isStaticTypingFeatureSupported()",
						retValString);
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
	 * Same boolean pattern as isFullAxisFeatureSupported.
	 */
	public boolean isTransactionSupported() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isTransactionSupported()");
				final boolean retVal = spyObj.isTransactionSupported();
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
	 * Same boolean pattern as isFullAxisFeatureSupported.
	 */
	public boolean isUserDefinedXMLSchemaTypeSupported() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isUserDefinedXMLSchemaTypeSupported()");
				final boolean retVal = spyObj.isUserDefinedXMLSchemaTypeSupported();
				String retValString = toString(retVal);
				exitMethodCall(logId, "isUserDefinedXMLSchemaTypeSupported()",
						retValString);
				return retVal;
			} catch (XQException e) {
				exitMethodCall(logId, "isUserDefinedXMLSchemaTypeSupported()", e);
				throw e;
			} catch (RuntimeException rte) {
				exitMethodCall(logId, "isUserDefinedXMLSchemaTypeSupported()",
						rte);
				throw rte;
			}
		} else {
			return spyObj.isUserDefinedXMLSchemaTypeSupported();
		}
	}

	/**
	 * Same boolean pattern as isFullAxisFeatureSupported.
	 */
	public boolean isXQueryEncodingDeclSupported() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isXQueryEncodingDeclSupported()");
				final boolean retVal = spyObj.isXQueryEncodingDeclSupported();
				String retValString = toString(retVal);
				exitMethodCall(logId, "isXQueryEncodingDeclSupported()",
						retValString);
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
	 * The only method here that takes an argument, so it is the only one that uses the
	 * three-argument enterMethodCall.
	 */
	public boolean isXQueryEncodingSupported(final String encoding)
			throws XQException {
		if (isLoggable()) {
			try {
				// The argument is rendered inside the try, before enterMethodCall, so a
				// RuntimeException raised while rendering it is also caught and reported through
				// exitMethodCall.
				final String encodingString = toString(encoding);
				// For encoding "UTF-8", the extra argument reads "encoding : " followed by
				// whatever toString returns for "UTF-8".
				enterMethodCall(logId, "isXQueryEncodingSupported(String encoding)", "encoding : " + encodingString);
				// The original argument, not its rendered form, is passed to the wrapped object.
				final boolean retVal = spyObj.isXQueryEncodingSupported(encoding);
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
			// With logging off, the argument is forwarded untouched and never rendered.
			return spyObj.isXQueryEncodingSupported(encoding);
		}
	}

	/**
	 * Same boolean pattern as isFullAxisFeatureSupported.
	 */
	public boolean isXQueryXSupported() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "isXQueryXSupported()");
				final boolean retVal = spyObj.isXQueryXSupported();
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
	 * Same boolean pattern as isFullAxisFeatureSupported.
	 */
	public boolean wasCreatedFromJDBCConnection() throws XQException {
		if (isLoggable()) {
			try {
				enterMethodCall(logId, "wasCreatedFromJDBCConnection()");
				final boolean retVal = spyObj.wasCreatedFromJDBCConnection();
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
	 * Marked final so subclasses cannot change the label; it never calls the wrapped object, so it
	 * cannot throw XQException.
	 */
	public final String toString() {
		return logId;
	}

}
