/*
 * Opens connections, either with default credentials or with a given user name and password.
 */
package com.qualabex.xquery.xdbc;

import com.qualabex.xquery.util.XQueryException;

public interface XMLDataSource
{ 
  public XMLConnection getConnection()
    throws XQueryException;
	
	public XMLConnection getConnection(String username,String password)
    throws XQueryException;
}
