package com.qualabex.xquery.mediator.xtuple.tagger;

import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Start element or computed attribute constructor generates a complexType with a computed name.
 * The name being computed we need the <code>EventProducer_Attribute</code> to starts all thing
 * with the result of the expression for the name.
 */
class EventProducer_ComplexStartElement extends EventProducer_StartElementAppendAttr {

	NameProvider nameProvider;

	/**
	 * @param allDeclaredNamespaces a hash map/tree that tells us what are the namespace (prefix, uri) not yet used.
	 * @param currentDeclaredNamespaces a list we want to initialize to an empty list.
	 * @param currentElementPrefixes an empty hash set that must be used by this class to see if a given prefix is already used.
	 * @param nameProvider tells us how to compute the name of this element.
	 */
	EventProducer_ComplexStartElement (NameProvider nameProvider, HashMap allDeclaredNamespaces,
	                                   ArrayList currentDeclaredNamespaces, HashSet currentElementPrefixes) {
		super (allDeclaredNamespaces, currentDeclaredNamespaces, currentElementPrefixes);
		this.nameProvider = nameProvider;
	}

	public void initialize (boolean lastWasAtomicValue, boolean defaultNSDeclared) throws XQueryException {
		// Must come first: it creates the per-execution namespace tables that _addNamespace uses.
		_initialize1 ();
		Triple triple = nameProvider.getName ();
		// add triple to namespace to registered namespace
		triple.prefix = _addNamespace (triple.prefix, triple.uri);
		this.localName = triple.localName;
		this.prefix = triple.prefix; // as it may have been renamed because of a yet defined namespace
		this.uri = triple.uri;
		// A null prefix puts the element in the default namespace, so this element decides the
		// default for its children. An empty or null uri means no default.
		if (this.prefix == null) { // initialize the "default namespace knowed" checker
			this.iDoDefaultNS = true;
			this.myDefaultNSDeclared = this.uri != null && this.uri.length () > 0;
		} else {
			this.iDoDefaultNS = false;
		}

		// Dynamic and merged attributes are resolved only after the element's own prefix is fixed,
		// so they cannot take it.
		_initialize2 (lastWasAtomicValue, defaultNSDeclared);
	}
}
