/*
 * Statement contract: runs a query given as text or as an expression buffer and returns the result
 * set.
 */
package com.qualabex.xquery.xdbc;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.util.XQueryException;

public interface XMLStatement
{
	public XMLResultSet executeQuery(String sql)
    throws XQueryException;
  
	public XMLResultSet executeQuery(Expression[] exprBuffer)
    throws XQueryException;
  
	public XMLResultSet getResultSet()
    throws XQueryException;
  
	public XMLConnection getConnection();
  
	public void close()
    throws XQueryException;  
}
