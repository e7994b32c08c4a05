/*
 * Declares lookups that turn public names of collections, documents, SQL table functions, row
 * types and directories into native XQuery source names; each lookup may throw XQueryException.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

/**
 * Converts public source names into native XQuery source names
 *
 */
public interface SourceIdentifier {

    public String getSourceNameCollection(String collectionName) throws XQueryException;

    public String getSourceNameDocument(String documentName) throws XQueryException;

    public String getSourceNameSqlTableFunction(String sqlTableFunctionName) throws XQueryException;

    public String getSourceNameRowType(String rowTypeName) throws XQueryException;

    public String getSourceNameDirectory(String directoryName) throws XQueryException;

}
