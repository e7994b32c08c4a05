/*
 * Connection contract for the XML data layer. It is a factory for statements, prepared statements
 * and update batches. It controls transactions through autocommit, commit and rollback. It also
 * answers capability questions about expressions, XQuery types and temporary tables. All
 * operations except the supports-queries report failure as XQueryException.
 */
package com.qualabex.xquery.xdbc;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.metadata.XQueryMetaData;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

public interface XMLConnection
{
	public void close()
    throws XQueryException;
  
	public boolean isClosed()
    throws XQueryException;
	
  public XQueryMetaData getXQueryMetaData()
    throws XQueryException;

  public XMLStatement createStatement()
    throws XQueryException;
  
	public PreparedXMLStatement prepareStatement(String query)
    throws XQueryException;
  
	/**
	 * Unlike the String overload, this one takes a query already turned into an expression buffer.
	 */
	public PreparedXMLStatement prepareStatement(Expression[] exprBuffer)
    throws XQueryException;
  
  public XMLUpdateBatch createXMLUpdateBatch()
    throws XQueryException;
  
	/**
	 * Together with commit and rollback, this decides when pending updates become final.
	 */
	public void setAutocommit(boolean autoCommit)
    throws XQueryException;
  
  /**
   * Commits all pending update operations in current connection.
   */
	public void commit()
    throws XQueryException;
  
  /**
   * Cancels all pending update operations in current connection.
   */
	public void rollback()
    throws XQueryException;
  
	public boolean supportsExpression(Expression expr)
    throws XQueryException;
  
	public boolean supportsXqType(XQType xqType)
    throws XQueryException;
  
	public boolean supportsTempTable()
    throws XQueryException;
}
