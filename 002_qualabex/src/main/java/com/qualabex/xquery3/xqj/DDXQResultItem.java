/*
 * One item of a query result: it finds its connection through its parent chain and takes
 * serialization parameters from the result sequence that produced it.
 */
package com.qualabex.xquery3.xqj;

import com.qualabex.xquery3.XQConnection;
import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQResultItem;

import java.util.Properties;

public class DDXQResultItem extends DDXQAbstractItem implements XQResultItem
{

	DDXQResultItem(DDXQResultSequence parent, Object item)
	{
		super(parent, item);
	}
	
	public XQConnection getConnection() throws XQException
	{
		checkClosed();
        // Climbs three parent levels, starting with the result sequence, and casts the top one to
        // XQConnection.
        return (XQConnection)getParentContext().getParentContext().getParentContext();
	}
	
	protected String getClosedErrorIdentifier()
	{
		return "XQJ0010";
	}
	protected Properties getSerializationParameters(Properties props)
	{
		// The parent is assumed to be a DDXQResultSequence, which supplies the serialization
		// parameters.
		return ((DDXQResultSequence)this.parent).getSerializationParameters(props);
	}
}
