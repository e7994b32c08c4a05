package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.util.XQueryException;

/**
 * Interface for output of vruntime oeprators.
 */
interface XTupleIterator
{
	/**
	 * Are there more value tuples available
	 * @return boolean Are there still tuples available
	 */
	public boolean hasNext() throws XQueryException;
	
	/**
	 * Returns the next available value tuple.
	 * @return XTuple with the value.
	 */
	public XTuple next() throws XQueryException;
}
