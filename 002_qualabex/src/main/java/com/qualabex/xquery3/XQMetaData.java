/*
 * Reports what the implementation and its connection offer: product and XQJ versions, each both as
 * integers and as strings, length limits, the user name, and a set of feature flags. A caller can
 * test these flags before relying on schema import, modules, static typing, serialization or
 * transactions, rather than meeting an XQException later.
 */
package com.qualabex.xquery3;

import java.util.Set;

/**
 * What the implementation and the connection support.
 */
public interface XQMetaData {
	int getMaxExpressionLength() throws XQException;

	int getMaxUserNameLength() throws XQException;

	int getProductMajorVersion() throws XQException;

	int getProductMinorVersion() throws XQException;

	String getProductName() throws XQException;

	String getProductVersion() throws XQException;

	/**
	 * A raw Set, so callers must cast its elements themselves.
	 */
	Set getSupportedXQueryEncodings() throws XQException;

	String getUserName() throws XQException;

	int getXQJMajorVersion() throws XQException;

	int getXQJMinorVersion() throws XQException;

	String getXQJVersion() throws XQException;

	boolean isFullAxisFeatureSupported() throws XQException;

	boolean isModuleFeatureSupported() throws XQException;

	boolean isReadOnly() throws XQException;

	boolean isSchemaImportFeatureSupported() throws XQException;

	boolean isSchemaValidationFeatureSupported() throws XQException;

	boolean isSerializationFeatureSupported() throws XQException;

	boolean isStaticTypingExtensionsSupported() throws XQException;

	boolean isStaticTypingFeatureSupported() throws XQException;

	boolean isTransactionSupported() throws XQException;

	boolean isUserDefinedXMLSchemaTypeSupported() throws XQException;

	boolean isXQueryEncodingDeclSupported() throws XQException;

	boolean isXQueryEncodingSupported(String encoding) throws XQException;

	boolean isXQueryXSupported() throws XQException;

	/**
	 * Pairs with XQDataSource.getConnection(Connection), which builds a connection over a JDBC
	 * one.
	 */
	boolean wasCreatedFromJDBCConnection() throws XQException;
}
