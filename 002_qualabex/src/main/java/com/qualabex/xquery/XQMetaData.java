package com.qualabex.xquery;

/**
 * Describes the product and what it supports.
 *
 * @see XQConnection#getMetaData()
 */
public interface XQMetaData {
    /**
     * Returns the longest query accepted, or 0 for no known limit.
     */
    int getMaxExpressionLength() throws XQException;

    /**
     * Returns the longest user name accepted, or 0 for no known limit.
     */
    int getMaxUserNameLength() throws XQException;

    int getProductMajorVersion() throws XQException;

    int getProductMinorVersion() throws XQException;

    String getProductName() throws XQException;

    String getProductVersion() throws XQException;

    String getUserName() throws XQException;

    int getXQJMajorVersion() throws XQException;

    int getXQJMinorVersion() throws XQException;

    String getXQJVersion() throws XQException;

    boolean isCollectionNestingSupported() throws XQException;

    boolean isFullAxisSupported() throws XQException;

    boolean isModulesSupported() throws XQException;

    boolean isMustUnderstandExtensionsSupported() throws XQException;

    boolean isPragmaSupported() throws XQException;

    boolean isReadOnly() throws XQException;

    boolean isSchemaImportSupported() throws XQException;

    boolean isStaticTypingExtensionsSupported() throws XQException;

    boolean isStaticTypingSupported() throws XQException;

    boolean isTransactionSupported() throws XQException;

    boolean isXQueryXSupported() throws XQException;

    boolean wasCreatedFromJDBCConnection() throws XQException;
}
