package com.qualabex.xquery;

import javax.xml.namespace.QName;

/**
 * The static context that queries of a connection are prepared in. The validation modes are
 * 1 (lax), 2 (strict) and 3 (skip); the xmlspace policies 1 (preserve) and 2 (strip).
 *
 * @see XQConnection
 */
public interface XQStaticContext {
    String getBaseURI();

    int getDefaultCollation();

    String getDefaultElementTypeNamespace();

    String getDefaultFunctionNamespace();

    int getDefaultValidationMode();

    int getDefaultXMLSpacePolicy();

    String[] getInScopeNamespacePrefixes();

    String getNamespaceURI(String prefix);

    QName[] getStaticInScopeVariableNames();

    XQSequenceType getStaticInScopeVariableType(QName varname);
}
