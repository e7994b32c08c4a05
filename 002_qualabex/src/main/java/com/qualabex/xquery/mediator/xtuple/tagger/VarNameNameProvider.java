package com.qualabex.xquery.mediator.xtuple.tagger;

import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.xtuple.AtomizingSequence;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.value.QNameValue;
import com.qualabex.xquery.saxon.value.StringValue;
import com.qualabex.xquery.saxon.value.UntypedAtomicValue;
import com.qualabex.xquery.util.XQueryException;

import java.util.Map;

/**
 * A provider for a QName obtained by dereferencing a variable name.
 */
public class VarNameNameProvider implements NameProvider {

	/** Source of the variable bindings */
	private ExpressionToXQueryStreamReader xqsr;
	/** The bound variable */
	private int variable;
	/** The map with prefix-namespacePairs, used to find the URI of the prefix */
	private Map namespaceContext;
	/** True iff the name to return must be an attribute name */
	private boolean isAttribute;
	
	/**
	 * Constructs the provider.
	 * 
	 * @param xqsr to grab bindings from
	 * @param varName the variable that refers to the name
	 * @param namespaceContext nameprefixes to namespaces
	 * @param isAttribute true iff the name to return must be an attribute name
	 */
	VarNameNameProvider(ExpressionToXQueryStreamReader xqsr, VarName varName, Map namespaceContext, boolean isAttribute) {
		this.xqsr = xqsr;
		this.variable = ((Integer) xqsr.varNamesToIndices.get(varName.getName().getLocalPart())).intValue();
		this.namespaceContext = namespaceContext;
		this.isAttribute = isAttribute;
	}
	
	public Triple getName() throws XQueryException {
		Sequence s = xqsr.variableBindings[variable];
		return getName(s, isAttribute, namespaceContext);
	}
	
	/**
	 * Determines the QName contained in a sequence
	 * 
	 * @param s contains a QName (atomizable)
	 * @param isAttribute true iff the name to return must be an attribute name
	 * @param namespaceContext nameprefixes to namespaces
	 * @return the QName contained in the sequence
	 * @throws XQueryException if the name could not be determined (error ME1101)
	 */
	public static Triple getName(Sequence s, boolean isAttribute, Map namespaceContext) throws XQueryException {
		AtomizingSequence as = new AtomizingSequence(s, null);
		SequenceIterator it = as.getValue().iterate();
		// After atomization, exactly one item is required. No item or a second item raises ME1101.
		Item i = it.next();
		if (i == null) throw new XQueryException("ME1101", MediatorMessage.Messages);
		Item j = it.next();
		if (j != null) throw new XQueryException("ME1101", MediatorMessage.Messages);
		// A string or untyped value is split at its first colon into prefix and local part.
		if (i instanceof StringValue || i instanceof UntypedAtomicValue) {
			String name = i.getStringValue();
			String uri;
			String localPart;
			String prefix;
			int idx = name.indexOf(':');
			if (idx == -1) {
				localPart = name;
				// An unprefixed attribute name never takes a URI. An unprefixed element name takes
				// the URI mapped to the null key.
				uri = isAttribute ? null : prefixToURI(null, namespaceContext);
				prefix = null;
			} else {
				// "p:x" gives prefix "p" and local part "x", with the URI mapped to "p". An
				// unmapped prefix yields a null URI and is not rejected.
				localPart = name.substring(idx + 1);
				prefix = name.substring(0, idx);
				uri = prefixToURI(prefix, namespaceContext);
			}
			return new Triple(localPart, prefix, uri);
		} else if (i instanceof QNameValue) {
			QNameValue qnv = (QNameValue) i;
			return new Triple(qnv.getLocalName(), qnv.getPrefix(), qnv.getNamespaceURI());
		} else {
			// Any other atomic type cannot name a node and raises ME1101.
			throw new XQueryException("ME1101", MediatorMessage.Messages);
		}
	}
	
	private static String prefixToURI(String prefix, Map namespaceContext) {
		return (String) namespaceContext.get(prefix);
	}
}
