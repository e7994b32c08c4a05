package com.qualabex.xquery.mediator.xtuple.tagger;

import com.qualabex.xquery.util.XQueryException;

/**
 * A generic provider for a QName (nodetest).
 */
public interface NameProvider {

	/**
	 * Returns the name as represented by this provider.
	 * 
	 * @return the name as represented by this provider
	 * @throws XQueryException if this provider couldn't determine the QName
	 */	
	public Triple getName() throws XQueryException;
}
