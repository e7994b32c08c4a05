package com.qualabex.xquery.xqj;

import com.qualabex.xquery.Version;
import com.qualabex.xquery.util.XQueryException;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQMetaData;

/**
 * An implementation of XQMetaData
 */
class DDXQMetaData implements XQMetaData {
    /**
     * Together these give the XQJ API version "1.0" reported by getXQJVersion.
     */
    static final int XQJ_MAJOR_VERSION = 1;
    static final int XQJ_MINOR_VERSION = 0;

    /**
     * Must be non-null, because every public method dereferences it through checkClosed before
     * doing anything else.
     */
    private DDXQConnection _connection;
    private String _userName;
    /**
     * Built on the first call to getSupportedXQueryEncodings and reused afterwards.
     */
    private Set _encoding;

    /**
     * Each accessor calls this first, so once the connection is closed every metadata call fails
     * with XQJ0001, even the ones that return constants.
     */
    protected void checkClosed() throws XQException {
        if (_connection.isClosed()) {
            throw Util.createXQException("XQJ0001");
        }
    }

    /**
     * Constructor for package-level use.
     * 
     * @param connection
     *            A non-null pointer to this instance's parent connection.
     * @param userName
     *            The userName with which this connection was opened,
     *            or null if none was specified.
     */

    DDXQMetaData(DDXQConnection connection, String userName) {
        _userName = userName;
        _connection = connection;
        _encoding = null;
    }

    /**
     * Obtains the maximum length of a query expression
     * in data source implementation.
     * Returns 0 if this limit is unknown or it is unlimited
     * 
     * @return result
     *         Max length of a query expression
     * @throws javax.xml.xquery.XQException
     *             If Method is called when
     *             Connection is closed.
     */
    public int getMaxExpressionLength() throws XQException {
        checkClosed();
        // Zero means the limit is unknown or unlimited, and this implementation enforces none.
        return 0;
    }

    /**
     * Obtains the maximun number of characters for userName in data source
     * implementation.
     * Returns 0 if this limit is unknown or it is unlimited
     * 
     * @return Max length of a userName.
     * @throws javax.xml.xquery.XQException
     *             Method is called when the
     *             connection has been closed.
     */
    public int getMaxUserNameLength() throws XQException {
        checkClosed();
        // Zero means the limit is unknown or unlimited, as for expression length.
        return 0;
    }

    /**
     * Returns major Version of the data source
     * 
     * @return result
     *         the major version of the product
     * @throws javax.xml.xquery.XQException
     *             If Method is called when
     *             Connection is closed.
     */
    public int getProductMajorVersion() throws XQException {
        checkClosed();
        try {
            // Failures reading product version data become XQException with no execution context,
            // because none exists at the metadata level.
            return Version.getInstance().getMajorVersionAsNumber();
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    /**
     * Returns minor version of the data source
     * 
     * @return result
     *         the minor version of the product
     * @throws javax.xml.xquery.XQException
     *             If Method is called when
     *             Connection is closed.
     */
    public int getProductMinorVersion() throws XQException {
        checkClosed();
        try {
            return Version.getInstance().getMinorVersionAsNumber();
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }

    }

    /**
     * Returns name of the product
     * 
     * @return result
     *         the name of the product
     * @throws javax.xml.xquery.XQException
     *             If Method is called when
     *             Connection is closed.
     */
    public String getProductName() throws XQException {
        checkClosed();
        try {
            // Name and version come from the same Version instance as the major and minor numbers,
            // and failures are translated the same way.
            return Version.getInstance().getName();
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    /**
     * Returns version of the product
     * 
     * @return result
     *         the version of the product
     * @throws javax.xml.xquery.XQException
     *             If Method is called when
     *             Connection is closed
     */
    public String getProductVersion() throws XQException {
        checkClosed();
        try{
        return Version.getInstance().getVersion();
        }catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    /**
     * Obtains all the supported encoding schemes
     * Returns a Set of Strings representing the supported encoding schemes as
     * defined in the encoding
     * declaration specification of the XML 1.0 standard.
     * The returned map must be unmodifiable.
     * If no such encoding scheme is supported, an empty Set object must be
     * returned
     * 
     * @return result
     *         the supported legal encoding schemes
     * @throws javax.xml.xquery.XQException
     *             Method is called when the connection has been closed.
     */
    public synchronized Set getSupportedXQueryEncodings() throws XQException {
        // Synchronized so that concurrent first calls do not both build the set.
        checkClosed();
        if (_encoding == null) {
            Set encodings = new HashSet();
            // Only the canonical names used as keys by the JVM's charset map are collected, so
            // aliases are missing from this set even though isXQueryEncodingSupported accepts
            // them.
            SortedMap vmEncodings = Charset.availableCharsets();
            for (Iterator iterator = vmEncodings.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String encoding = (String) entry.getKey();
                encodings.add(encoding);
            }
            // The set is unmodifiable, so callers cannot change the cached instance shared by
            // later calls.
            _encoding = Collections.unmodifiableSet(encodings);
        }
        return _encoding;
    }

    /**
     * Obtains the username associated with the current connection.
     * Returns null if the username is unknown or not provided
     * 
     * @return result
     *         The username associated with current connection
     * @throws javax.xml.xquery.XQException
     *             Method is called when the connection has been invalidated.
     */
    public String getUserName() throws XQException {
        checkClosed();
        // May be null when the connection was opened without a user name.
        return _userName;
    }

    /**
     * Returns major version of the implemented XQuery API version
     * 
     * @return result
     *         the major version of the implemented XQuery API version
     * @throws javax.xml.xquery.XQException
     *             If Method is called when
     *             Connection is closed.
     */
    public int getXQJMajorVersion() throws XQException {
        checkClosed();
        return XQJ_MAJOR_VERSION;
    }

    /**
     * Returns minor version of the implemented XQuery API version
     * 
     * @return result
     *         the minor version of the implemented XQuery API version
     * @throws javax.xml.xquery.XQException
     *             If Method is called when
     *             Connection is closed.
     */
    public int getXQJMinorVersion() throws XQException {
        checkClosed();
        return XQJ_MINOR_VERSION;
    }

    /**
     * Returns version of the implemented XQuery API
     * 
     * @return result
     *         the version of the implemented XQuery API
     * @throws javax.xml.xquery.XQException
     *             If Method is called when
     *             Connection is closed.
     */
    public String getXQJVersion() throws XQException {
        checkClosed();
        // Built from the constants above, for example "1.0".
        return getXQJMajorVersion() + "." + getXQJMinorVersion();
    }

    /**
     * Indicates whether this XQuery processor supports the <code>
     * full axis in path expression</code>
     * 
     * @return result
     *         true if this XQuery data source supports the
     *         <code>full axis in path expression</code>
     * @throws javax.xml.xquery.XQException
     *             If Method is called when
     *             Connection is closed.
     */
    public boolean isFullAxisFeatureSupported() throws XQException {
        checkClosed();
        // The feature flags below are fixed answers that do not depend on the connection, apart
        // from the closed check.
        return true;
    }

    /**
     * Indicates whether this data source supports the XQuery module
     * 
     * @return result
     *         true if this data source supports the XQuery module
     * @throws javax.xml.xquery.XQException
     *             If Method is called when
     *             Connection is closed.
     */
    public boolean isModuleFeatureSupported() throws XQException {
        checkClosed();

        return true;
    }

    /**
     * Indicates whether the underlying XQuery data source is read-only
     * 
     * @return result
     *         true if the underlying XQuery data source is read-only
     * @throws javax.xml.xquery.XQException
     *             If Method is called when
     *             Connection is closed.
     */
    public boolean isReadOnly() throws XQException {
        checkClosed();
        return false;
    }

    /**
     * Indicates whether this data source supports the schema import feature.
     * 
     * @return result
     *         true if this data source supports the schema import feature;
     *         otherwise false.
     * @throws javax.xml.xquery.XQException
     *             If Method is called when
     *             Connection is closed.
     */
    public boolean isSchemaImportFeatureSupported() throws XQException {
        checkClosed();
        // Schema import, schema validation and user-defined schema types are all reported as
        // unsupported, and the answers are consistent with one another.
        return false;
    }

    /**
     * Indicates whether this data source supports the schema validation
     * feature.
     * 
     * @return result
     *         true if this data source supports the schema validation feature.
     * @throws javax.xml.xquery.XQException
     *             If Method is called when
     *             Connection is closed.
     */
    public boolean isSchemaValidationFeatureSupported() throws XQException {
        checkClosed();
        return false;
    }

    /**
     * Indicates whether this data source supports the serialization feature.
     * 
     * @return result
     *         true if this data source supports the serialization
     * @throws javax.xml.xquery.XQException
     *             If Method is called when
     *             Connection is closed.
     */
    public boolean isSerializationFeatureSupported() throws XQException {
        checkClosed();
        return true;
    }

    /**
     * Indicates whether this data source supports the XQuery extensions to
     * facilitate typing of external variables.
     * 
     * @return result
     *         true if this data source supports the XQuery extensions to
     *         facilitate typing of external variables.
     * @throws javax.xml.xquery.XQException
     *             If Method is called when
     *             Connection is closed.
     */
    public boolean isStaticTypingExtensionsSupported() throws XQException {
        checkClosed();
        // Both the static typing feature and its external variable extensions are reported as
        // supported.
        return true;
    }

    /**
     * Indicates whether this data source supports the static typing feature.
     * 
     * @return result
     *         true if this data source supports the static typing feature.
     * @throws javax.xml.xquery.XQException
     *             If Method is called when
     *             Connection is closed.
     */
    public boolean isStaticTypingFeatureSupported() throws XQException {
        checkClosed();
        return true;
    }

    /**
     * Indicates whether this data source supports transaction
     * initiated by this XQJ API.
     * 
     * @return result
     *         true if this data source supports transaction initiated by this
     *         XQJ API; false otherwise.
     * @throws javax.xml.xquery.XQException
     *             If Method is called when
     *             Connection is closed.
     */
    public boolean isTransactionSupported() throws XQException {
        checkClosed();
        return true;
    }

    /**
     * Indicates whether the user-defined XML schema type is supported
     * 
     * @return result
     *         true if the user-defined XML schema type is supported, otherwise
     *         false.
     * @throws javax.xml.xquery.XQException
     *             If Method is called when
     *             Connection is closed.
     */
    public boolean isUserDefinedXMLSchemaTypeSupported() throws XQException {
        checkClosed();
        return false;
    }

    /**
     * Indicates whether the XQuery encoding declaration is supported.
     * 
     * @return result
     *         true if the XQuery encoding declaration is supported; otherwise,
     *         false.
     * @throws javax.xml.xquery.XQException
     *             If Method is called when
     *             Connection is closed.
     */
    public boolean isXQueryEncodingDeclSupported() throws XQException {
        checkClosed();
        return true;
    }

    /**
     * Indicates whether the underlying encoding scheme is recognized by this
     * data source.
     * 
     * @param encodingScheme
     *            Any encoding type supported by the underlying java runtime
     * @return result
     *         true if the underlying encoding scheme is recognized by this data
     *         source; otherwise, false is returned.
     * @throws javax.xml.xquery.XQException
     *             If method is called when the connection has been closed.
     */
    public boolean isXQueryEncodingSupported(String encodingScheme) throws XQException {
        checkClosed();
        // Uses the JVM's charset lookup, so aliases are accepted. A null or illegally formed name
        // raises an unchecked exception instead of returning false.
        return Charset.isSupported(encodingScheme);
    }

    /**
     * Indicates whether XQueryX is supported.
     * 
     * @return result
     *         true if this data source supports XQueryX,
     *         otherwise false.
     * @throws javax.xml.xquery.XQException
     *             If Method is called when
     *             Connection is closed.
     */
    public boolean isXQueryXSupported() throws XQException {
        checkClosed();
        // XQueryX is reported as unsupported, while the XQuery encoding declaration is reported as
        // supported.
        return false;
    }

    /**
     * Obtains a value that indicates whether this
     * <code>XQDataSource</code> implementation or
     * <code>XQConnection</code> wraps a JDBC
     * connection.
     * 
     * @return result
     *         true if this XQDataSource or XQConnection object wraps JDBC
     *         connection; otherwise, false
     * @throws javax.xml.xquery.XQException
     *             If Method is called when
     *             Connection is closed.
     */
    public boolean wasCreatedFromJDBCConnection() throws XQException {
        checkClosed();
        // Always false, because this implementation never wraps a caller-supplied JDBC connection.
        return false;
    }
}
