package com.qualabex.xquery.mediator.xtuple.tagger;

import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.util.XQueryException;

/**
 * An implementation of a ContentProvider that returns the string value of a variable.
 */
class VarNameContentProvider implements ContentProvider {

	/** Source of the variable bindings */
	private ExpressionToXQueryStreamReader xqsr;
	/** The bound variable to report */
	private int variable;
	
	/**
	 * Constructs the provider.
	 * 
	 * @param xqsr to grab bindings from
	 * @param varName the variable to which this provider must refer
	 */
	VarNameContentProvider(ExpressionToXQueryStreamReader xqsr, VarName varName) {
		this.xqsr = xqsr;
		// The local part must be a key in varNamesToIndices; otherwise unboxing throws
		// NullPointerException.
		variable = ((Integer) xqsr.varNamesToIndices.get(varName.getName().getLocalPart())).intValue();
	}
	
	public String getStringValue() throws XQueryException {
		String v = getStringValueOrNull();
		if (v == null) v = "";
		return v;
	}
	
	/**
	 * Items are joined with single spaces, e.g. (1, 2, 3) gives "1 2 3". An empty sequence gives
	 * null, not "".
	 */
	public String getStringValueOrNull() throws XQueryException {
		Sequence s = xqsr.variableBindings[variable];
		StringBuffer sb = new StringBuffer();
		SequenceIterator it = s.getValue().iterate();
		boolean appended = false;
		while (it.next() != null) {
			appended = true;
			sb.append(it.current().getStringValue());
			sb.append(' ');
		}
		if (appended) {
			assert sb.length() > 0;
			// deleting the last space
			sb.setLength(sb.length() - 1);
			return sb.toString();
		}
		return null;
	}
}
