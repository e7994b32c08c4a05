/*
 * Holds the settings a query is compiled with, each an int code, a string or an item type. Every
 * one of them has a getter and a setter, except the namespace prefixes, which declareNamespace
 * changes and getNamespacePrefixes and getNamespaceURI read. XQExpression and XQPreparedExpression
 * both hand it out through getStaticContext. Besides settings a query prolog could declare, it
 * also carries options on how results behave, such as scrollability, holdability, updatability and
 * the binding mode, plus the query timeout.
 */
package com.qualabex.xquery3;

/**
 * The settings a query is compiled with, and how its results behave.
 */
public interface XQStaticContext {
	/**
	 * Declares a namespace prefix; an empty uri removes the prefix.
	 */
	void declareNamespace(String prefix, String uri) throws XQException;

	/**
	 * Most getters declare no XQException; getNamespaceURI and all the setters do, so they are the
	 * calls here that can fail.
	 */
	String getBaseURI();

	int getBindingMode();

	int getBoundarySpacePolicy();

	int getConstructionMode();

	XQItemType getContextItemStaticType();

	int getCopyNamespacesModeInherit();

	int getCopyNamespacesModePreserve();

	String getDefaultCollation();

	String getDefaultElementTypeNamespace();

	String getDefaultFunctionNamespace();

	int getDefaultOrderForEmptySequences();

	int getHoldability();

	String[] getNamespacePrefixes();

	String getNamespaceURI(String prefix) throws XQException;

	int getOrderingMode();

	int getQueryLanguageTypeAndVersion();

	int getQueryTimeout();

	int getScrollability();

	int getUpdatability();

	void setBaseURI(String baseUri) throws XQException;

	void setBindingMode(int bindingMode) throws XQException;

	void setBoundarySpacePolicy(int policy) throws XQException;

	void setConstructionMode(int mode) throws XQException;

	/**
	 * Sets the static type of the context item, which the dynamic context binds under
	 * XQConstants.CONTEXT_ITEM.
	 */
	void setContextItemStaticType(XQItemType contextItemType) throws XQException;

	void setCopyNamespacesModeInherit(int mode) throws XQException;

	void setCopyNamespacesModePreserve(int mode) throws XQException;

	void setDefaultCollation(String uri) throws XQException;

	void setDefaultElementTypeNamespace(String uri) throws XQException;

	void setDefaultFunctionNamespace(String uri) throws XQException;

	void setDefaultOrderForEmptySequences(int order) throws XQException;

	void setHoldability(int holdability) throws XQException;

	void setOrderingMode(int mode) throws XQException;

	void setQueryLanguageTypeAndVersion(int langType) throws XQException;

	void setQueryTimeout(int seconds) throws XQException;

	void setScrollability(int scrollability) throws XQException;

	void setUpdatability(int updatability) throws XQException;
}
