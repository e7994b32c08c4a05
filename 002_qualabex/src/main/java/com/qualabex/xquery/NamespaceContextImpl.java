package com.qualabex.xquery;

import com.qualabex.xquery.util.UnsynchronizedStack;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps three stacks whose tops describe the current scope: prefix map, default element type
 * declaration, and the saved hasDeclaredNamespaces flag. begin and end push and pop them together
 * so they stay aligned. The default function namespace is a single value shared by all scopes.
 */
public class NamespaceContextImpl implements NamespaceContext {
	//===========================
	// Member Variables
	//===========================

	/** A stack for in-scope default element type namespaces */
	private UnsynchronizedStack/*<NamespaceContext.NamespaceDeclaration>*/inScopeDefaultElementTypeNamespace = new UnsynchronizedStack();

	/** A stack of in-scope namespaces: mapping prefixes to NamespaceContext.NamespaceDeclarations (uris) */
	private UnsynchronizedStack/*<Map<String, NamespaceContext.NamespaceDeclaration>>*/inScopeNamespaces = new UnsynchronizedStack();

	/** A stack of boolean values indicating whether a namspace context contains declarations */
	private UnsynchronizedStack inScopeHasDeclaredNamespaces = new UnsynchronizedStack();

	/** The default function namespace declaration */
	private NamespaceContext.NamespaceDeclaration defaultFunctionNamespace;

	/** Does the namespace context contain declarations? */
	private boolean hasDeclaredNamespaces;

	//===========================
	// Constructor
	//===========================
	public NamespaceContextImpl() {
		// Leaves one base frame in the namespace and element stacks, so peek works before any
		// beginNamespaceScope.
		restoreDefaults();
	}

	protected NamespaceContextImpl(boolean restoreDefaults) {
		this();
		if (restoreDefaults) {
			restoreDefaults();
		}
	}

	//===========================
	// Scope methods
	//===========================
	/** Call to restore the original XPath defaults. All declared namespaces are removed */
	public void restoreDefaults() {
		restoreDefaults(null, null, new HashMap());
	}

	public void restoreDefaults(NamespaceContext namespaceContext) {
		assert (namespaceContext != null);
		// All flags are false, so predefined and reserved prefixes are left out. The result still
		// has a null key, filled by getInScopeNamespaces.
		Map/*<String,NamespaceDeclaration>*/defaultNamespaces = namespaceContext.getInScopeNamespaces(false, false, false);
		// The null key holds the default element type declaration. It must be taken out because
		// the three-argument restoreDefaults asserts the map has no null key.
		NamespaceDeclaration defaultElementTypeNamespace = (NamespaceDeclaration) defaultNamespaces.remove(null);
		// The source context's default function namespace is never carried over; the new one
		// starts unset.
		NamespaceDeclaration defaultFunctionNamespace = null;
		restoreDefaults(defaultElementTypeNamespace, defaultFunctionNamespace, defaultNamespaces);
	}

	/**
	 * Restore default namespace context, using the supplied default element &
	 * function namespaces as well as the given default namespaces.
	 */
	protected void restoreDefaults(NamespaceDeclaration defaultElementTypeNamespace,
			NamespaceDeclaration defaultFunctionNamespace, Map defaultNamespaces) {
		assert (defaultNamespaces != null);
		// The null key is reserved for the default element type namespace in getInScopeNamespaces
		// results.
		assert (!defaultNamespaces.containsKey(null));

		//namespaces
		inScopeNamespaces.clear();
		inScopeNamespaces.push(defaultNamespaces);
		//element
		inScopeDefaultElementTypeNamespace.clear();
		inScopeDefaultElementTypeNamespace.push(defaultElementTypeNamespace);
		//function
		this.defaultFunctionNamespace = defaultFunctionNamespace;
		//declared namespaces
		inScopeHasDeclaredNamespaces.clear();
		// The flag stack starts empty, so the base frame is never meant to be ended. Each
		// endNamespaceScope needs an earlier beginNamespaceScope.
		hasDeclaredNamespaces = false;
	}

	/** Call to mark the beginning of a new namespace scope */
	public void beginNamespaceScope() {
		//declaration
		NamespaceContext.NamespaceDeclaration decl = null;

		//namespaces
		Map ns = new HashMap((Map) inScopeNamespaces.peek());
		// Works on a copy of the parent map, so adds and removes in the nested scope vanish at
		// endNamespaceScope. setValue during iteration does not change the map's structure. New
		// declarations are built because their fields are final.
		for (Iterator iter = ns.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			decl = (NamespaceContext.NamespaceDeclaration) entry.getValue();
			int newScope = decl.scope == NamespaceContext.NamespaceDeclaration.LOCAL ? NamespaceContext.NamespaceDeclaration.PARENT : decl.scope;
			entry.setValue(new NamespaceContext.NamespaceDeclaration(newScope, decl.prefix, decl.uri));
		}
		inScopeNamespaces.push(ns);

		//element
		decl = getDefaultElementTypeNamespaceDeclaration();
		// A null default (none declared) is pushed as null so the stacks keep equal depth.
		if (decl != null) {
			int newScope = decl.scope == NamespaceContext.NamespaceDeclaration.LOCAL ? NamespaceContext.NamespaceDeclaration.PARENT : decl.scope;
			decl = new NamespaceContext.NamespaceDeclaration(newScope, decl.prefix, decl.uri);
		}
		inScopeDefaultElementTypeNamespace.push(decl);

		//declared
		inScopeHasDeclaredNamespaces.pushBoolean(hasDeclaredNamespaces);
	}

	/** Call to end a namespace scope. */
	public void endNamespaceScope() {
		// All three stacks pop together. The flag returns to its value from before the scope, so
		// declarations made inside a nested scope stop counting once it ends.
		inScopeNamespaces.pop();
		inScopeDefaultElementTypeNamespace.pop();
		hasDeclaredNamespaces = inScopeHasDeclaredNamespaces.popBoolean();
	}

	//===========================
	// Namespace methods
	//===========================
	/** Determines whether there are any namespaces declared in this or parent contexts */
	public boolean hasDeclaredNamespaces() {
		return hasDeclaredNamespaces;
	}

	/** Adds a namespace. If a namespace with the prefix already exists it is overwritten with the namespace uri. */
	public void addNamespace(int scope, String prefix, String uri) throws XQueryException {
		addNamespace(new NamespaceContext.NamespaceDeclaration(scope, prefix, uri));
	}

	/** Adds (or overwrites) a prefix. */
	public final void addNamespace(NamespaceContext.NamespaceDeclaration decl) {
		assert (decl != null);
		assert (decl.prefix != null);
		assert (decl.uri != null);

		((Map) inScopeNamespaces.peek()).put(decl.prefix, decl);
		// Any add sets the flag, including an overwrite of an existing prefix. removeNamespace
		// never clears it.
		hasDeclaredNamespaces = true;
	}

	/** Changes a namespace's scope */
	public void setNamespaceScope(String prefix, int scope) {
		NamespaceContext.NamespaceDeclaration decl = getNamespaceDeclaration(prefix);
		assert (decl != null);

		addNamespace(new NamespaceContext.NamespaceDeclaration(scope, decl.prefix, decl.uri));
	}

	/** Removes a namespace. */
	public void removeNamespace(String prefix) throws XQueryException {
		// Affects only the current frame. A prefix inherited from the parent reappears after
		// endNamespaceScope.
		assert (prefix != null);

		((Map) inScopeNamespaces.peek()).remove(prefix);
	}

	/** Retrieves the URI associated with a namespace name. */
	public String getNamespaceURI(String prefix) {
		assert (prefix != null);

		// Only the top map is searched; it already holds copies of every inherited declaration.
		NamespaceContext.NamespaceDeclaration decl = (NamespaceContext.NamespaceDeclaration) ((Map) inScopeNamespaces.peek()).get(prefix);
		return decl == null ? null : decl.uri;
	}

	/** Retrieves a namespace declaration. */
	public NamespaceContext.NamespaceDeclaration getNamespaceDeclaration(String prefix) {
		assert (prefix != null);

		return (NamespaceContext.NamespaceDeclaration) ((Map) inScopeNamespaces.peek()).get(prefix);
	}

	/** Returns an iterator over the explicitly-declared namespace prefixes. */
	public Iterator getNamespacePrefixes() {
		// Unfiltered, so predefined and reserved prefixes are included, unlike
		// getInScopeNamespaces().
		return ((Map) inScopeNamespaces.peek()).keySet().iterator();
	}

	/** Returns whether the prefix is in scope. */
	public boolean isInScopePrefix(String prefix) {
		assert (prefix != null);

		return ((Map) inScopeNamespaces.peek()).containsKey(prefix);
	}

	//===========================
	// Element type default methods
	//===========================
	/** Returns the defined default element type namespace */
	public String getDefaultElementTypeNamespace() {
		NamespaceContext.NamespaceDeclaration decl = (NamespaceContext.NamespaceDeclaration) inScopeDefaultElementTypeNamespace.peek();
		return decl == null ? null : decl.uri;
	}

	public NamespaceContext.NamespaceDeclaration getDefaultElementTypeNamespaceDeclaration() {
		return (NamespaceContext.NamespaceDeclaration) inScopeDefaultElementTypeNamespace.peek();
	}

	/** Sets the default element type namespace. */
	public void setDefaultElementTypeNamespace(int scope, String uri) {
		// A null prefix marks a default-namespace declaration, as setDefaultElementTypeNamespace
		// asserts.
		setDefaultElementTypeNamespace(new NamespaceContext.NamespaceDeclaration(scope, null, uri));
	}

	/** Sets the default element type namespace scope */
	public final void setDefaultElementTypeNamespaceScope(int scope) {
		NamespaceContext.NamespaceDeclaration decl = getDefaultElementTypeNamespaceDeclaration();
		assert (decl != null);

		setDefaultElementTypeNamespace(new NamespaceContext.NamespaceDeclaration(scope, decl.prefix, decl.uri));
	}

	public final void setDefaultElementTypeNamespace(NamespaceContext.NamespaceDeclaration decl) {
		assert (decl != null);
		assert (decl.prefix == null);

		// Replaces the top entry instead of pushing, so scope depth is unchanged and the parent's
		// default returns at endNamespaceScope.
		inScopeDefaultElementTypeNamespace.pop();
		inScopeDefaultElementTypeNamespace.push(decl);
		hasDeclaredNamespaces = true;
	}

	//===========================
	// Function default methods
	//===========================

	/** Returns the defined default function namespace */
	public String getDefaultFunctionNamespace() {
		return defaultFunctionNamespace == null ? null : defaultFunctionNamespace.uri;
	}

	/** Retrieves the default function namespace declaration */
	public NamespaceContext.NamespaceDeclaration getDefaultFunctionNamespaceDeclaration() {
		return defaultFunctionNamespace;
	}

	/** Sets the default function namespace */
	public void setDefaultFunctionNamespace(int scope, String uri) {
		setDefaultFunctionNamespace(new NamespaceContext.NamespaceDeclaration(scope, null, uri));
	}

	/** Sets the default function namespace scope */
	public final void setDefaultFunctionNamespaceScope(int scope) {
		NamespaceContext.NamespaceDeclaration decl = getDefaultFunctionNamespaceDeclaration();
		assert (decl != null);

		setDefaultFunctionNamespace(new NamespaceContext.NamespaceDeclaration(scope, decl.prefix, decl.uri));
	}

	public final void setDefaultFunctionNamespace(NamespaceContext.NamespaceDeclaration decl) {
		assert (decl != null);
		// The default function namespace must be GLOBAL. setDefaultFunctionNamespaceScope with
		// LOCAL or PARENT fails this assertion.
		assert (decl.isGlobal());
		assert (decl.prefix == null);

		defaultFunctionNamespace = decl;
		hasDeclaredNamespaces = true;
	}

	//===========================
	// Get in-scope namespaces
	//===========================

	protected Map getCurrentNamespaces() {
		return (Map) inScopeNamespaces.peek();
	}

	public Map/*<String,NamespaceContext.NamespaceDeclaration>*/getInScopeNamespaces() {
		return getInScopeNamespaces(false, /*withPredefinedPrefixes*/false/*withReservedPrefixes*/);
	}

	public Map/*<String,NamespaceContext.NamespaceDeclaration>*/getInScopeNamespaces(boolean withPredefinedPrefixes) {
		return getInScopeNamespaces(withPredefinedPrefixes, /*withPredefinedPrefixes*/false/*withReservedPrefixes*/);
	}

	public Map/*<String,NamespaceContext.NamespaceDeclaration>*/getInScopeNamespaces(boolean withPredefinedPrefixes, boolean withReservedPrefixes) {
		// One flag governs both kinds of predefined prefixes.
		return getInScopeNamespaces(withPredefinedPrefixes, withPredefinedPrefixes, withReservedPrefixes);
	}

	public Map/*<String,NamespaceContext.NamespaceDeclaration>*/getInScopeNamespaces(boolean withXQueryPredefinedPrefixes, boolean withDataDirectPredefinedPrefixes, boolean withReservedPrefixes) {
		Map/*<String,NamespaceContext.NamespaceDeclaration>*/currentNamespaces = getCurrentNamespaces();
		Map/*<String,NamespaceContext.NamespaceDeclaration>*/ns = new HashMap/*<String,NamespaceContext.NamespaceDeclaration>*/();
		for (Iterator iter = getNamespacePrefixes(withXQueryPredefinedPrefixes, withDataDirectPredefinedPrefixes, withReservedPrefixes); iter.hasNext();) {
			Object prefix = iter.next();
			// Values come from the current map, so each returned prefix maps to its current
			// declaration.
			ns.put(prefix, currentNamespaces.get(prefix));
		}
		assert (!ns.containsKey(null));
		// The null key carries the default element type declaration, which may itself be null.
		ns.put(null, inScopeDefaultElementTypeNamespace.peek());

		return ns;
	}

	/** Returns an iterator over the in-scope namespace prefixes. */
	public Iterator getNamespacePrefixes(boolean withPredefinedPrefixes) {
		return getNamespacePrefixes(withPredefinedPrefixes, /*withPredefinedPrefixes*/withPredefinedPrefixes, true/*withReservedPrefixes*/);
	}

	/** Returns an iterator over the in-scope namespace prefixes. */
	public Iterator getNamespacePrefixes(boolean withPredefinedPrefixes, boolean withReservedPrefixes) {
		return getNamespacePrefixes(withPredefinedPrefixes, /*withPredefinedPrefixes*/withPredefinedPrefixes, withReservedPrefixes);
	}

	public Iterator getNamespacePrefixes(boolean withXQueryPredefinedPrefixes, boolean withDataDirectPredefinedPrefixes, boolean withReservedPrefixes) {
		Map/*<String,NamespaceContext.NamespaceDeclaration>*/namespaces = getCurrentNamespaces();
		// With nothing to exclude, the plain key iterator is returned. NamespacePrefixIterator
		// asserts at least one flag is false.
		if (withXQueryPredefinedPrefixes && withDataDirectPredefinedPrefixes && withReservedPrefixes)
			return namespaces.keySet().iterator();

		return new NamespacePrefixIterator(namespaces, withXQueryPredefinedPrefixes, withDataDirectPredefinedPrefixes, withReservedPrefixes);
	}

	/**
	 * Lookahead iterator. hasNext finds the next accepted prefix and buffers it in prefix; next
	 * hands it out and clears the buffer.
	 */
	static class NamespacePrefixIterator implements Iterator {
		private Map inScopeNamespaces;
		private Iterator prefixIterator;
		private boolean withXQueryPredefinedPrefixes;
		private boolean withDataDirectPredefinedPrefixes;
		private boolean withReservedPrefixes;
		private String prefix;

		public NamespacePrefixIterator(Map inScopeNamespaces, boolean withXQueryPredefinedPrefixes, boolean withDataDirectPredefinedPrefixes, boolean withReservedPrefixes) {
			assert (inScopeNamespaces != null);
			assert (!withXQueryPredefinedPrefixes || !withDataDirectPredefinedPrefixes || !withReservedPrefixes);
			this.inScopeNamespaces = inScopeNamespaces;
			this.prefixIterator = inScopeNamespaces.keySet().iterator();
			this.withXQueryPredefinedPrefixes = withXQueryPredefinedPrefixes;
			this.withDataDirectPredefinedPrefixes = withDataDirectPredefinedPrefixes;
			this.withReservedPrefixes = withReservedPrefixes;
		}

		public boolean hasNext() {
			// A buffered prefix means hasNext already advanced, so repeated hasNext calls skip
			// nothing.
			if (prefix != null)
				return true;

			while (true) {
				if (!prefixIterator.hasNext()) {
					prefix = null;
					break;
				}
				prefix = (String) prefixIterator.next();

				// skip excluded predefined and reserved namespaces
				assert (prefix != null);
				// A predefined prefix is skipped only while still bound globally to its predefined
				// URI; rebinding it keeps it listed. With XQuery=true and other=false, XQuery
				// predefined prefixes are kept and the others skipped. withReservedPrefixes is not
				// consulted here.
				Constants.PredefinedNamespace predefinedNamespace = (Constants.PredefinedNamespace) Constants.PredefinedNamespaces.get(prefix);
				if (predefinedNamespace != null) {
					NamespaceContext.NamespaceDeclaration nsDecl = (NamespaceContext.NamespaceDeclaration) inScopeNamespaces.get(prefix);
					if ((nsDecl.uri == predefinedNamespace.uri || predefinedNamespace.uri.equals(nsDecl.uri)) && nsDecl.isGlobal() && (!withXQueryPredefinedPrefixes || !predefinedNamespace.isXQuery) && (!withDataDirectPredefinedPrefixes || predefinedNamespace.isXQuery))
						continue;
				} else if (!withReservedPrefixes && Constants.ReservedNamespaces.containsKey(prefix)) {
					// A reserved prefix is skipped only while bound to its reserved URI.
					NamespaceContext.NamespaceDeclaration nsDecl = (NamespaceContext.NamespaceDeclaration) inScopeNamespaces.get(prefix);
					Object reservedPrefixURI = Constants.ReservedNamespaces.get(prefix);
					assert (reservedPrefixURI != null);
					if (reservedPrefixURI == nsDecl.uri || reservedPrefixURI.equals(nsDecl.uri))
						continue;
				}

				break;
			}

			return prefix != null;
		}

		public Object next() {
			if (prefix != null) {
				String result = prefix;
				prefix = null;
				return result;
			}
			// Calling next without hasNext runs the lookahead first. The recursion goes one level
			// at most, because a true result leaves prefix set.
			if (hasNext())
				return next();
			throw new IllegalStateException();
		}

		/**
		 * Read-only; prefixes cannot be removed through this iterator.
		 */
		public void remove() {
			throw new UnsupportedOperationException();
		}
	} // NamespacePrefixIterator

}
