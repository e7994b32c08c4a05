/*
 * One node in an update batch; it can produce its own prepared statement.
 */
package com.qualabex.xquery.xdbc;

import com.qualabex.xquery.util.XQueryException;

public interface XMLUpdateNode
{
	public PreparedXMLStatement createPreparedXMLStatement()
    throws XQueryException;
}
