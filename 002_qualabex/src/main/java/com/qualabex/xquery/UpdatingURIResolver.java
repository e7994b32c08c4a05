package com.qualabex.xquery;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;

/**
 * UpdatingURIResolver is the output counterpart of
 * {@link javax.xml.transform.URIResolver}: it resolves a URI
 * to the target that an updating XQuery script writes to.
 */
public interface UpdatingURIResolver {

	/**
	 * The resolve method resolves the specified href 
	 * relative to the specified base and returns a 
	 * Result representing the new resource. 
	 * @param href		The relative URI to resolve
	 * @param base		The base URI
	 * @return			A {@link Result} object to be used as the output 
	 * for the updating XQuery script
	 * @throws TransformerException
	 */
	public Result resolve(String href, String base) throws TransformerException;
}
