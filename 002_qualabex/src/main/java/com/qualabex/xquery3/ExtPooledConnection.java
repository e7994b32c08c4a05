package com.qualabex.xquery3;

/**
 * Extension that tells a connection it is pooled and can force it closed.
 */
public interface ExtPooledConnection {
	
	/**
	 * Informs the implementation that the connection is pooled.
	 * @param isPooled
	 */
	void setConnectionPooled(boolean isPooled);

	/**
	 * Closes the connection by terminating all running queries and updates. and
	 * by release other resources held by the connection.
	 * 
	 * @exception XQException
	 *                if error occurs in closing the connection.
	 */
	void closeUnconditionally() throws XQException;
	
}
