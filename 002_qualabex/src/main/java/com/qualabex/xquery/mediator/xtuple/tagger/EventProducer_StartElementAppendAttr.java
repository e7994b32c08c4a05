package com.qualabex.xquery.mediator.xtuple.tagger;

import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.stream.Validator;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * We cannot distinguish between attributes and the content of the element at compile time,
 * since attributes may be specified in the middle of the content (due to optie types or choices inXML schema)
 * One solution would be to put in buffer the attribute declared but that may not be the best solution.
 * The idea here is to defer the "streaming" of the XML event to execution time.
 * In order to make that idea work, we need to make sure that the expressions
 * that compute the content values do no throw error... So we have to "secure them".
 * So we want that all expressions are able to be evaluated without any error since it may not be done at compile time but at execution time.
 */
class EventProducer_StartElementAppendAttr extends EventProducer_StartElement {

	/**
	 * Pairs of (name provider, content provider) for attributes whose name is computed at execution time.
	 */
	private ArrayList dynamicAttributes;

	/**
	 * <code>QName</code> prefix already used in the current element must only be initialized once.
	 * <code>QName</code> prefix already used in the current element <i>and</i> its parents must only be initialized once.
	 */
	private HashSet _currentElementPrefixes, currentElementPrefixes;

	/**
	 * @see #currentElementPrefixes
	 */
	private HashMap _allDeclaredNamespaces, allDeclaredNamespaces;

	/**
	 * Contains all the parent namespace definitions attached to that current element.
	 * Yet that version is for all namespaces minus the parents namespace in address space.
	 * 
	 * <a href="#schema2">Schema used in the namespaces</a>.
	 */
	private ArrayList _currentDeclaredNamespaces, currentDeclaredNamespaces;

	/**
	 * An existing append-attribute producer is returned as is, and the given namespace tables are
	 * ignored. Otherwise the attribute and namespace lists are shared by reference, not copied.
	 */
	static EventProducer_StartElementAppendAttr createFromStartElement 
		(EventProducer_StartElement producer, HashMap allDeclaredNamespaces, 
		 ArrayList currentDeclaredNamespaces, HashSet currentElementPrefixes) {
		 if (producer instanceof EventProducer_StartElementAppendAttr) {
			return (EventProducer_StartElementAppendAttr)producer;
		 } else {
			EventProducer_StartElementAppendAttr newone = new EventProducer_StartElementAppendAttr
				(allDeclaredNamespaces, currentDeclaredNamespaces, currentElementPrefixes);
			// The source's attributes become the compile-time list; attributes itself is rebuilt
			// from a clone on every initialize.
			newone.staticAttributes = producer.attributes;
			newone.localName = producer.localName;
			newone.namespaces = producer.namespaces;
			newone.prefix = producer.prefix;
			newone.uri = producer.uri;
			return newone;
		}
	}

	/**
	 * <p>the given parameters may be copied into fields (clones) if used later to compute copies
	 * However they may not be modified directly into these parameters (since we may have a clas such
	 * that newone = new _one (pother._allDeclaredNamespaces, pother._currentDeclaredNamespace, pother._currentElementPrefixes)
	 * </p>
	 * @param allDeclaredNamespaces a hash map/tree that tells us what are the namespace (prefix, uri) not yet used.
	 * @param currentDeclaredNamespaces a list we want to initialize to an empty list.
	 * @param currentElementPrefixes an empty hash set that must be used by this class to see if a given prefix is already used.
	 */
	protected EventProducer_StartElementAppendAttr (HashMap allDeclaredNamespaces, 
	                                                ArrayList currentDeclaredNamespaces, HashSet currentElementPrefixes) {
		super ();
		validate = true;
		this._allDeclaredNamespaces    = allDeclaredNamespaces;
		this._currentDeclaredNamespaces = currentDeclaredNamespaces;
		this._currentElementPrefixes  = currentElementPrefixes;
	}

	/**
	 * <p>This class will be used in the "append attribute" environment.
	 * So we simulate the <code>new StartElement (qualName)</code> environment.
	 * For that we sweepup the current namespace definition
	 * and plug them into our own environment.
	 */
	EventProducer_StartElementAppendAttr (QName qname, HashMap allDeclaredNamespaces, 
	                                      ArrayList currentDeclaredNamespaces, HashSet currentElementPrefixes) {
		super (qname);
		validate = true;
		this._allDeclaredNamespaces    = allDeclaredNamespaces;
		this._currentDeclaredNamespaces = currentDeclaredNamespaces;
		this._currentElementPrefixes  = currentElementPrefixes;
	}
	/**
	 * Resolves the prefix against the compile-time tables, so every later clone made in
	 * _initialize1 already contains this binding. The stored prefix may differ from the one given.
	 */
	void addAttribute (String localName, String prefix, String uri, ContentProvider contentProvider) {
		if (staticAttributes == null) {
			staticAttributes = new ArrayList ();
		}
		String tmpPrefix = _internal_addNamespace (_allDeclaredNamespaces, _currentDeclaredNamespaces, 
		                                           _currentElementPrefixes, prefix, uri);
		
		staticAttributes.add (localName);
		staticAttributes.add (tmpPrefix);
		staticAttributes.add (uri);
		staticAttributes.add (contentProvider);
		staticAttributes.add (null);
	}
	/**
	 * The name is not known until execution, so only the provider pair is kept here; _initialize2
	 * resolves it each time.
	 */
	void addAttribute (NameProvider nameProvider, ContentProvider contentProvider) {
		if (dynamicAttributes == null) {
			dynamicAttributes = new ArrayList ();
		}
		dynamicAttributes.add (nameProvider);
		dynamicAttributes.add (contentProvider);
	}
	protected void doValidation () throws XQueryException {
		Validator.validateStartElement (this);
	}

	/**
	 * Producers whose leading attribute events are merged into this element.
	 */
	private ArrayList eventProducers;

	/**
	 * The producers added here are read by this element while it initializes, for their leading
	 * attribute events, and stream events are switched off for them.
	 */
	public void addEventProducer (EventProducer producer) {
		if (eventProducers == null) {
			eventProducers = new ArrayList ();
		}
		eventProducers.add (producer);
		producer.setStreamEventAllowed (false);
	}

	boolean lookAhead;

	public boolean lookedAhead () {
		return lookAhead;
	}

	protected ArrayList staticAttributes;

	/**
	 * Works on clones so that each initialize starts from the compile-time state. Without this,
	 * prefixes and dynamic attributes from one execution would pile up in the next. The clones are
	 * shallow, so setting slot 4 later leaves staticAttributes untouched.
	 */
	protected void _initialize1 () throws XQueryException {
		allDeclaredNamespaces     = (HashMap) _allDeclaredNamespaces.clone ();
		currentDeclaredNamespaces = (ArrayList) _currentDeclaredNamespaces.clone ();
		currentElementPrefixes    = (HashSet) _currentElementPrefixes.clone ();

		if (staticAttributes != null) {
			this.attributes = (ArrayList) staticAttributes.clone ();
		} else {
			this.attributes = new ArrayList ();
		}
	}
	protected void _initialize2 (boolean lastWasAtomicValue, boolean defaultNSDeclared) throws XQueryException {
		// This is reset on every initialize, because a previous run may have left it true.
		lookAhead = false;

		if (dynamicAttributes != null) {
			for (int i = 0; i < dynamicAttributes.size () / 2; i ++) {
				NameProvider name = (NameProvider)dynamicAttributes.get (i*2);
				Triple triple = name.getName ();
				// An attribute with no prefix is in no namespace, so a namespaced attribute needs
				// one. If p_1 is already bound to another uri, _addNamespace renames it, to p_1_1
				// for example.
				if (triple.uri != null && triple.prefix == null) {
					triple.prefix = "p_1";
				}
				String prefix = _addNamespace (triple.prefix, triple.uri);
				// We don nto take the attribute prefix computed at compile time
				// So, here as well as for static content we removed the use of `addNamespace'
				// since we want not to have multiple declaration of the same prefix.
				// Thus we will replace multiple prefix for the same namespace by the first apparitions of that prefix.
				super.addAttribute (triple.localName, prefix, triple.uri, 
									(ContentProvider)dynamicAttributes.get (i*2+1));
			}
		}

		// Attribute events at the head of the merged producers become attributes of this element.
		// Reading stops at the first producer that yields something else.
		if (eventProducers != null) {
			Iterator iter = eventProducers.iterator ();
			boolean finished = true; // true = still looking for attribute
			// The producers are children of this element, so they see its own default-namespace
			// state.
			if (iDoDefaultNS) {
				defaultNSDeclared = myDefaultNSDeclared;
			}
			boolean lastWasAtomic = false;
			while (finished && iter.hasNext ()) {
				nextEventProducer = (EventProducer) iter.next ();
				nextEventProducer.initialize (lastWasAtomic, defaultNSDeclared);
				// 10 is the event type EventProducer_Attribute reports, so this loop consumes
				// consecutive attribute events.
				while (nextEventProducer.next () == 10) {
					String local = nextEventProducer.getAttributeLocalName (0);
					String prefix = nextEventProducer.getAttributePrefix (0);
					String uri = nextEventProducer.getAttributeNamespace (0);
					String value = nextEventProducer.getAttributeValue (0);
					if (uri != null && prefix == null) { // @see above comment about generated attribute
						prefix = "p_1";
					}
					prefix = _addNamespace (prefix, uri);
					// The value has already been evaluated; wrapping it keeps slot 3 a
					// ContentProvider, as the attribute layout requires.
					super.addAttribute (local, prefix, uri, new SimpleContentProvider (value));
				}
				// The producer has moved past its attributes. It stays as nextEventProducer so its
				// remaining events are not lost, and lookAhead records this.
				if (nextEventProducer.getEventType () != 0) {
					finished = false;
				}
				lastWasAtomic = nextEventProducer.lastWasAtomicValue ();
			}
			// Every producer yielded only attributes, so the stream goes on from the last one's
			// successor.
			if (finished) {
				nextEventProducer = nextEventProducer.nextEventProducer ();
			} else {
				lookAhead = true;
			}
		}

		/*
		 * According to XQuery rules, so DOM implementation
		 * we only get inherited namespaces when we can construct the element.
		 * So we could have the similar behaviour and simply add to the current declared namespace
		 * the namespace we depiled from the context.
		 * We have to be careful to keep the same prefix to avoid redundant namespace declaration.
		 * <i>namespaces</i> may be not empty already.
		 */
		if (namespaces != null) {
			namespaces = new ArrayList ();
		}
		// After this loop, namespaces holds exactly the pairs in currentDeclaredNamespaces,
		// including any prefixes added during this initialize.
		for (int i = 0; i < currentDeclaredNamespaces.size () / 2; i ++) {
			addNamespace ((String)currentDeclaredNamespaces.get (i*2), (String)currentDeclaredNamespaces.get (i*2+1));
		}

		// Must run last, because it evaluates slot 4 for all attributes, the static and the
		// dynamic ones alike.
		super.initialize (lastWasAtomicValue, defaultNSDeclared);
	}

	/**
	 * Order matters: _initialize1 creates the per-execution tables that _addNamespace and
	 * _initialize2 write into.
	 */
	public void initialize (boolean lastWasAtomicValue, boolean defaultNSDeclared) throws XQueryException {
		_initialize1 ();
		_initialize2 (lastWasAtomicValue, defaultNSDeclared);
	}

	/**
	 * Return the new prefix if it has been modified.
	 * @param prefix the namespace prefix we may want to modify.
	 * @param uri the namespace URI (that we never modify).
	 * @return the prefix: modified if already used or not, the given prefix otherwise.
	 */
	protected String _addNamespace (String prefix, String uri) {
		return _internal_addNamespace (allDeclaredNamespaces, currentDeclaredNamespaces, 
		                               currentElementPrefixes, prefix, uri);
	}
	protected String _internal_addNamespace 
		(HashMap allDeclaredNamespaces, ArrayList currentDeclaredNamespaces, 
		 HashSet currentElementPrefixes, String prefix, String uri) {

		// Names with no namespace need no declaration, so the prefix is returned unchanged and
		// nothing is registered.
		if (uri == null) { // No namespace
			return prefix;
		}

		// Unbound prefix, including null: it is recorded in all three tables and kept as is. The
		// HashMap accepts a null key.
		if (allDeclaredNamespaces.get (prefix) == null) {
			currentElementPrefixes.add (prefix);
			currentDeclaredNamespaces.add (prefix);
			currentDeclaredNamespaces.add (uri);
			allDeclaredNamespaces.put (prefix, uri);
			return prefix; 
		} else if (! allDeclaredNamespaces.get (prefix).equals (uri)) { // collision
			String newPref = null;
			String startWith = prefix;
			if (startWith == null || startWith.length () == 0) {
				startWith = "p";
			}
			for (int i = 1; i <= 5000; i ++) { // maybe that boundary should be lowered...
				if (allDeclaredNamespaces.get (startWith + "_" + i) == null) {
					newPref = startWith + "_" + i;
					break;
				}
			}
			if (newPref == null) {
				assert newPref != null;
			}
			prefix = newPref;
			return _internal_addNamespace (allDeclaredNamespaces, currentDeclaredNamespaces, 
			                               currentElementPrefixes, prefix, uri);
		} else {
			// Same prefix and same uri: it is already declared, so nothing is added.
			return prefix;
		}
	}

	/**
	 * Registers the namespace of the given name if its prefix is not yet used by the current element.
	 */
	private void _addNamespace (javax.xml.namespace.QName qname) {
		String prefix = qname.getPrefix ();
		// Empty strings are changed to null, which is the convention the other namespace tables
		// here use for no prefix and no namespace.
		if (prefix != null && prefix.length () == 0) {
			prefix = null;
		}
		String uri = qname.getNamespaceURI ();
		if (uri != null && uri.length () == 0) {
			uri = null;
		}

		if (uri != null) { // If uri == null whatever the prefix is we should not do anything
			// Unlike _internal_addNamespace, this checks only this element's prefixes and does no
			// renaming.
			if (! currentElementPrefixes.contains (prefix)) {
				currentElementPrefixes.add (prefix);
				currentDeclaredNamespaces.add (prefix);
				currentDeclaredNamespaces.add (uri);
				allDeclaredNamespaces.put (prefix, uri);
			}
		}
	}
}
