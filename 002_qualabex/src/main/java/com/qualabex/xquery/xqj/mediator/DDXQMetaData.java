package com.qualabex.xquery.xqj.mediator;

import com.qualabex.xquery.Version;
import com.qualabex.xquery.XQException;
import com.qualabex.xquery.XQMetaData;
import com.qualabex.xquery.util.XQueryException;

/**
 * Describes the product and what the engine supports, for one connection. Every method fails with
 * the connection's closed error once the connection is closed.
 */
class DDXQMetaData implements XQMetaData
{
    /**
     * The version of the API this implementation follows, the draft whose values the engine
     * converts in StaticToSaxon.convertObjectXQJ020.
     */
    static final int XQJ_MAJOR_VERSION = 0;
    static final int XQJ_MINOR_VERSION = 2;

    private final DDXQConnection connection;
    /** The user of the first JDBC connection; null when there is none. */
    private final String userName;

    DDXQMetaData(DDXQConnection connection, String userName)
    {
        this.connection = connection;
        this.userName = userName;
    }

    private void checkClosed() throws XQException
    {
        if (connection.isClosed()) {
            throw LegacyUtil.XQException("XQJ0001");
        }
    }

    /**
     * 0: no limit is known.
     */
    public int getMaxExpressionLength() throws XQException
    {
        checkClosed();
        return 0;
    }

    /**
     * 0: no limit is known.
     */
    public int getMaxUserNameLength() throws XQException
    {
        checkClosed();
        return 0;
    }

    public int getProductMajorVersion() throws XQException
    {
        checkClosed();
        try {
            return Version.getInstance().getMajorVersionAsNumber();
        } catch (XQueryException e) {
            throw LegacyUtil.XQException(e);
        }
    }

    public int getProductMinorVersion() throws XQException
    {
        checkClosed();
        try {
            return Version.getInstance().getMinorVersionAsNumber();
        } catch (XQueryException e) {
            throw LegacyUtil.XQException(e);
        }
    }

    public String getProductName() throws XQException
    {
        checkClosed();
        try {
            return Version.getInstance().getName();
        } catch (XQueryException e) {
            throw LegacyUtil.XQException(e);
        }
    }

    public String getProductVersion() throws XQException
    {
        checkClosed();
        try {
            return Version.getInstance().getVersion();
        } catch (XQueryException e) {
            throw LegacyUtil.XQException(e);
        }
    }

    public String getUserName() throws XQException
    {
        checkClosed();
        return userName;
    }

    public int getXQJMajorVersion() throws XQException
    {
        checkClosed();
        return XQJ_MAJOR_VERSION;
    }

    public int getXQJMinorVersion() throws XQException
    {
        checkClosed();
        return XQJ_MINOR_VERSION;
    }

    public String getXQJVersion() throws XQException
    {
        checkClosed();
        return XQJ_MAJOR_VERSION + "." + XQJ_MINOR_VERSION;
    }

    /**
     * Sequences are flat in XQuery.
     */
    public boolean isCollectionNestingSupported() throws XQException
    {
        checkClosed();
        return false;
    }

    public boolean isFullAxisSupported() throws XQException
    {
        checkClosed();
        return true;
    }

    public boolean isModulesSupported() throws XQException
    {
        checkClosed();
        return true;
    }

    /**
     * Pragmas the engine doesn't know are ignored, not refused.
     */
    public boolean isMustUnderstandExtensionsSupported() throws XQException
    {
        checkClosed();
        return false;
    }

    public boolean isPragmaSupported() throws XQException
    {
        checkClosed();
        return true;
    }

    /**
     * Queries can update relational sources and documents.
     */
    public boolean isReadOnly() throws XQException
    {
        checkClosed();
        return false;
    }

    /**
     * Schema import needs the schema-aware engine, which is not available.
     */
    public boolean isSchemaImportSupported() throws XQException
    {
        checkClosed();
        return false;
    }

    public boolean isStaticTypingExtensionsSupported() throws XQException
    {
        checkClosed();
        return true;
    }

    public boolean isStaticTypingSupported() throws XQException
    {
        checkClosed();
        return true;
    }

    public boolean isTransactionSupported() throws XQException
    {
        checkClosed();
        return true;
    }

    public boolean isXQueryXSupported() throws XQException
    {
        checkClosed();
        return false;
    }

    /**
     * Connections are never made on a caller's JDBC connection.
     */
    public boolean wasCreatedFromJDBCConnection() throws XQException
    {
        checkClosed();
        return false;
    }
}
