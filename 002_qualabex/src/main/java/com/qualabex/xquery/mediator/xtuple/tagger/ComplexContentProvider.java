package com.qualabex.xquery.mediator.xtuple.tagger;

import com.qualabex.xquery.util.XQueryException;

/**
 * This class aggeragates a set of {@link ContentProvider} but gives them
 * no meaning.
 * It is essentialy a declaration to say <i>append the values together without any spaces</i>.
 **/
class ComplexContentProvider implements ContentProvider {
	
	/** The set of contents providers. */
	ContentProvider[] contentProviders;

	/**
	 * Create a new <code>ComplexContentProvider</code> that will aggragate the given <code>ContentProvider</code>s.
	 * @param contentProviders set of contents providers we want to aggregate (must not contain <i>null</i> references).
	 */
	ComplexContentProvider (ContentProvider[] contentProviders) {
		// The array is stored, not copied, so later changes to it show up in the concatenation.
		this.contentProviders = contentProviders;
	}

	/**
	 * Returns the concatenation of the {@link ContentProvider#getStringValueOrNull} of all aggragated 
	 * <code>ContentProvider</code> expressions.
	 * If {@link #getStringValueOrNull()} would have yield <i>null</i> then this method returns the empty string.
	 */
	public String getStringValue() throws XQueryException {
		// Null is mapped to "", so callers of this method never receive null.
		String value = getStringValueOrNull ();
		if (value == null) {
			value = "";
		}
		return value;
	}
	/**
	 * Returns the concatenation of the {@link ContentProvider#getStringValueOrNull} of all aggragated 
	 * <code>ContentProvider</code> expressions.
	 * If all aggratated <code>ContentProvider</code> return <i>null</i> then this method return <i>null</i>
	 * otherwise it returns the concatenation of the results of {@link ContentProvider#getStringValueOrNull} of all 
	 * aggregated <code>ContentProvider</code> expressions. 
	 */
	public String getStringValueOrNull() throws XQueryException {
		// Example: parts null, "a", null and "" give "a". A lone "" gives "", not null, because
		// any non-null part counts as appended.
		StringBuffer buffer = new StringBuffer ();
		boolean appended = false;
		for (int i = 0; i < contentProviders.length; i ++) {
			String part = contentProviders[i].getStringValueOrNull ();
			if (part != null) {
				appended = true;
				buffer.append (part);
			}
		}
		if (appended) {
			return buffer.toString ();
		}
		// This happens when every part is null, or when the array is empty.
		return null;
	}
}
