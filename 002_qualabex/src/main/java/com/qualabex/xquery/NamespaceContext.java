package com.qualabex.xquery;

import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;
import java.util.Map;

/**
 * Namespace state for a query: prefix-to-URI declarations kept per scope, plus a default element
 * type namespace and a default function namespace. Every beginNamespaceScope call needs a matching
 * endNamespaceScope.
 */
public interface NamespaceContext {
	//===========================
	// Scope methods
	//===========================

	/** Call to restore the original XPath defaults. All declared namespaces are removed */
	public void restoreDefaults();

	/** Call to mark the beginning of a new namespace scope */
	public void beginNamespaceScope();

	/** Call to end a namespace scope. */
	public void endNamespaceScope();

	//===========================
	// Namespace methods
	//===========================
	/** Determines whether there are any namespaces declared in this context or not */
	public boolean hasDeclaredNamespaces();

	/** Adds a namespace. If a namespace with the prefix already exists it is overwritten with the namespace uri. */
	public void addNamespace(int scope, String name, String value) throws XQueryException;

	/** Changes a namespace's scope */
	public void setNamespaceScope(String name, int scope);

	/** Removes a namespace. */
	public void removeNamespace(String name) throws XQueryException;

	/** Retrieves the URI associated with a namespace name. */
	public String getNamespaceURI(String name);

	/** Retrieves a namespace declaration. */
	public NamespaceDeclaration getNamespaceDeclaration(String prefix);

	/** Returns an iterator over the explicitly-declared namespace prefixes. */
	public Iterator getNamespacePrefixes();

	/** Returns whether the prefix is in scope. */
	public boolean isInScopePrefix(String prefix);

	/** Get in-scope namespaces. */
	public Map getInScopeNamespaces();

	/**
	 * Get in-scope namespaces. If the withPredefinedPrefixes flag is set,
	 * then predefined namespaces are included in the result; otherwise, they
	 * are not included. Reserved namespaces are not returned.
	 */
	public Map getInScopeNamespaces(boolean withPredefinedPrefixes);

	/**
	 * Get in-scope namespaces. If the withPredefinedPrefixes flag is set,
	 * then predefined namespaces are included in the result; otherwise, they
	 * are not included. If the withReservedPrefixes flag is set, then reserved
	 * namespaces are included.
	 */
	public Map getInScopeNamespaces(boolean withPredefinedPrefixes,
			boolean withReservedPrefixes);

	/**
	 * Get in-scope namespaces. If the withXQueryPredefinedPrefixes flag is
	 * set, then XQuery predefined namespaces are included in the result; if
	 * the withDataDirectPredefinedPrefixes flag is set, then the other
	 * predefined namespaces are included in the result; otherwise, they are
	 * not included. If the withReservedPrefixes flag is set, then reserved
	 * namespaces are included.
	 */
	public Map getInScopeNamespaces(boolean withXQueryPredefinedPrefixes,
			boolean withDataDirectPredefinedPrefixes,
			boolean withReservedPrefixes);

	//===========================
	// Element type default methods
	//===========================

	/** Returns the defined default element type namespace */
	public String getDefaultElementTypeNamespace();

	/** Retrieves the default element type namespace declaration */
	public NamespaceDeclaration getDefaultElementTypeNamespaceDeclaration();

	/** Sets the default element type namespace. */
	public void setDefaultElementTypeNamespace(int scope,
			String defaultElementNamespaceURI);

	/** Sets the default element type namespace scope */
	public void setDefaultElementTypeNamespaceScope(int scope);

	//===========================
	// Function default methods
	//===========================

	/** Returns the defined default function namespace */
	public String getDefaultFunctionNamespace();

	/** Retrieves the default function namespace declaration */
	public NamespaceDeclaration getDefaultFunctionNamespaceDeclaration();

	/** Sets the default function namespace */
	public void setDefaultFunctionNamespace(int scope,
			String defaultFunctionNamespaceURI);

	/** Sets the default function namespace scope */
	public void setDefaultFunctionNamespaceScope(int scope);

	//
	// Classes
	//

	/** Used to store a namespace. */
	public final static class NamespaceDeclaration {
		//
		// Fields
		//

		/** The namespace scope. */
		public final int scope;

		/** The namespace prefix. */
		public final String prefix;

		/** The namespace URI. */
		public final String uri;

		//
		// Constants
		//

		/** Local scope */
		public static final int LOCAL = 0;

		/** Parent scope, that is local at nested level */
		public static final int PARENT = 1;

		/** Global scope */
		public static final int GLOBAL = 2;

		//
		// Constructors
		//

		/**
		 * Constructor
		 */
		public NamespaceDeclaration(int scope, String prefix, String uri) {
			// Scope must be LOCAL, PARENT or GLOBAL. This is checked only when assertions are
			// enabled; with them off, other values are stored and scopeAsString reports them as
			// "UNKNOWN".
			assert (scope == LOCAL || scope == PARENT || scope == GLOBAL);
			this.scope = scope;
			this.prefix = prefix;
			this.uri = uri;
		}

		//
		// Methods
		//

		/** Returns whether this uri is declared locally */
		public final boolean isLocal() {
			return scope == LOCAL;
		}

		/** Returns whether this uri is declared on parent level (local at nested levels) */
		public final boolean isParent() {
			// NamespaceContextImpl turns a LOCAL declaration into PARENT when a nested scope
			// begins over it. GLOBAL stays GLOBAL at every depth.
			return scope == PARENT;
		}

		/** Returns whether this uri is declared globally */
		public final boolean isGlobal() {
			return scope == GLOBAL;
		}

		/** Returns string depiction of this objects scope */
		public final String scopeAsString() {
			switch (scope) {
			case LOCAL:
				return "LOCAL";
			case PARENT:
				return "PARENT";
			case GLOBAL:
				return "GLOBAL";
			// Reached only for an out-of-range scope that got past the constructor assertion.
			default:
				assert (false);
				return "UNKNOWN";
			}
		}

		/** String representation */
		@Override
		public String toString() {
			// The leading char plus a String yields String concatenation. Default namespace
			// declarations carry a null prefix, which prints as "null", e.g. (GLOBAL,null,uri).
			return '(' + scopeAsString() + ',' + prefix + ',' + uri + ')';
		}
	} //NamespaceDeclaration

	/**
	 * Shared do-nothing context. Every mutator accepts its arguments and discards them, and every
	 * query throws UnsupportedOperationException. Use it only where namespaces are written but
	 * never read.
	 */
	NamespaceContext NoopNamespaceContext = new NamespaceContext() {

		@Override
		public void restoreDefaults() {
		}

		@Override
		public void beginNamespaceScope() {
		}

		@Override
		public void endNamespaceScope() {
		}

		@Override
		public void addNamespace(int scope, String name, String value)
				throws XQueryException {
		}

		@Override
		public void setNamespaceScope(String name, int scope) {
		}

		@Override
		public void removeNamespace(String name) throws XQueryException {
		}

		// Even this flag query throws, so callers cannot probe this context for declarations.
		@Override
		public boolean hasDeclaredNamespaces() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getNamespaceURI(String name) {
			throw new UnsupportedOperationException();
		}

		@Override
		public NamespaceDeclaration getNamespaceDeclaration(String prefix) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Iterator getNamespacePrefixes() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isInScopePrefix(String prefix) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Map getInScopeNamespaces() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Map getInScopeNamespaces(boolean withPredefinedPrefixes) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Map getInScopeNamespaces(boolean withPredefinedPrefixes,
				boolean withReservedPrefixes) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Map getInScopeNamespaces(boolean withXQueryPredefinedPrefixes,
				boolean withDataDirectPredefinedPrefixes, boolean withReservedPrefixes) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getDefaultElementTypeNamespace() {
			throw new UnsupportedOperationException();
		}

		@Override
		public NamespaceDeclaration getDefaultElementTypeNamespaceDeclaration() {
			throw new UnsupportedOperationException();
		}

		// Silently ignored, like the other setters. A later getDefaultElementTypeNamespace call
		// still throws.
		@Override
		public void setDefaultElementTypeNamespace(int scope,
				String defaultElementNamespaceURI) {
		}

		@Override
		public void setDefaultElementTypeNamespaceScope(int scope) {
		}

		@Override
		public String getDefaultFunctionNamespace() {
			throw new UnsupportedOperationException();
		}

		@Override
		public NamespaceDeclaration getDefaultFunctionNamespaceDeclaration() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setDefaultFunctionNamespace(int scope,
				String defaultFunctionNamespaceURI) {
		}

		@Override
		public void setDefaultFunctionNamespaceScope(int scope) {
		}

	};
}
