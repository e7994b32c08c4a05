package com.qualabex.xquery.mediator.xtuple.tagger;

import com.qualabex.xquery.util.XQueryException;

/**
 * This interface defines how an instance of that class can be allways converted in a string.
 * 
 * It should nto be confused with a <code>Type</code> in the sens of <code>TypeDeclaration</code>
 * (maybe we should rename this class) since the insance of this class <b>must</b> care about 
 * the OccurencyRule and such (having an atomic or sequence as value).
 */
public interface ContentProvider {
	/**
	 * @see #getStringValueOrNull
	 * @return the string value (the empty string instead of <i>null</i>).
	 * @throws XQueryException
	 */
	public String getStringValue () throws XQueryException;
	/**
	 * Often we want to concatenate all the values yield by the {@link #getStringValueOrNull} methods
	 * of different <code>ContextProvider</code>. But in fact the aggregated value that we 
	 * try to make should be <i>null</i> if all returned values are <i>null</i> else the
	 * aggregated value is the concatenation of all values.
	 * @return the string value (<i>null</i> if there is no value).
	 * @throws XQueryException
	 */
	public String getStringValueOrNull () throws XQueryException;
}
