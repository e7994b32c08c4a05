/*
 * Prepared query contract: bind values by name and type, queue batches, then execute for a result
 * set.
 */
package com.qualabex.xquery.xdbc;

import com.qualabex.xquery.util.XQueryException;

public interface PreparedXMLStatement
  extends XMLStatement
{
	public void setObject(String name,Object x,int type)
    throws XQueryException;

	public void addBatch()
    throws XQueryException;
  
	public XMLResultSet executeQuery()
    throws XQueryException;
}
