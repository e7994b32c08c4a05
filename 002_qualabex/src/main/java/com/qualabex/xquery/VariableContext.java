package com.qualabex.xquery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.util.FilterIterator;

/**
 * The variables in scope while an expression tree is walked. Scopes nest: a variable added
 * after beginVariableScope is visible until the matching endVariableScope, and an inner
 * declaration hides an outer one of the same name.
 */
public class VariableContext {

	/** One map a scope, innermost last; keys are QName value keys. */
	private final ArrayList scopes = new ArrayList();

	public VariableContext() {
		restoreDefaults();
	}

	/** Drops every scope, leaving one empty outermost scope. */
	public void restoreDefaults() {
		scopes.clear();
		scopes.add(new HashMap());
	}

	public void beginVariableScope() {
		scopes.add(new HashMap());
	}

	/** The outermost scope is never dropped. */
	public void endVariableScope() {
		assert scopes.size() > 1;
		scopes.remove(scopes.size() - 1);
	}

	public void addVariable(VarDecl decl) {
		assert decl != null;
		addVariable(decl.getName(), decl);
	}

	public void addVariable(QName name, VarDecl decl) {
		assert name != null;
		((Map) scopes.get(scopes.size() - 1)).put(name.getValueKey(), decl);
	}

	/** The declaration of the innermost scope that has the name, or null. */
	public VarDecl getVariable(QName name) {
		assert name != null;
		Object key = name.getValueKey();
		for (int i = scopes.size() - 1; i >= 0; i--) {
			Map scope = (Map) scopes.get(i);
			if (scope.containsKey(key)) {
				return (VarDecl) scope.get(key);
			}
		}
		return null;
	}

	public boolean hasInScopeVariables() {
		for (int i = 0; i < scopes.size(); i++) {
			if (!((Map) scopes.get(i)).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/** The external variables among the declarations of an iterator. */
	public static class ExternalVariableIterator extends FilterIterator {
		public ExternalVariableIterator(Iterator iterator) {
			super(iterator);
		}

		protected boolean accept(Object item) {
			return ((VarDecl) item).isExternal();
		}
	}

	/** The prolog variables among the declarations of an iterator. */
	public static class PrologVariableIterator extends FilterIterator {
		public PrologVariableIterator(Iterator iterator) {
			super(iterator);
		}

		protected boolean accept(Object item) {
			return ((VarDecl) item).isProlog();
		}
	}
}
