package com.qualabex.xquery.mediator.normalize;

import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.NamespaceContext;
import com.qualabex.xquery.NamespaceContextImpl;
import com.qualabex.xquery.NamespaceScopeVisitor;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FilterExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.NameTest;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SubstituteVisitor;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SaxonDenormalizeVisitor extends TomBaseSubstitutionVisitor {

	private ModuleStaticContext moduleStaticContext;
	private StaticContext staticContext;
	
	
	/*
	 * Substitute visitor that inlines the variable declaration varDecl of form VarDecl(Name, Expression)
	 * at each VarName-Expression that references it. The first reference gets the declared expression
	 * itself, every further reference gets a clone of it.
	 * If isNamespaceSensitive is set, a reference is only replaced if the namespace context of its
	 * use site is compatible to the namespace context of the variable declaration (varDeclNSContext).
	 */
	private class InlineVarDeclVisitor extends SubstituteVisitor {
		
		VarDecl varDecl = null;			// variable to replace
		FLWORExpr flwor = null;
		int inlineCount;
		boolean isNamespaceSensitive;
		Map varDeclNSContext = null;

		InlineVarDeclVisitor() {
		}
		
		@Override
		public void visit( ExpressionList list ) throws XQueryException {
			Expression owningExpression = list.getOwningExpression();
			// Kind 53 lists are the steps of a PathExpr. If a step is replaced by another
			// PathExpr, its steps are spliced in place of that step so no path ends up nested
			// inside another path's step list.
			if (owningExpression != null && owningExpression.getExpressionKind() == 53) {

				// need to "flatten" a PathExpr that got replaced with another PathExpr
				for (int ix = 0 ; ix < list.size() ; ix++ ) {
					list.get(ix).accept(this);
					if (isSubstitutionRegistered()) {
						Expression s = getSubstituteExpression();
						if (s.getExpressionKind() == 53) {
							PathExpr pathExpr = (PathExpr) s;
							list.remove(ix);
							list.addAll(ix, pathExpr.getSteps());
						}
						else
							list.set(ix, s);
						// Clear the registered substitute so the next element in the list is not
						// replaced with the same expression.
						resetSubstitution();						
					}
				}				
			}
			else
				super.visit(list);
		}

		
		/*
		 * Visit function that checks each VarName and decides if the referenced VarDecl
		 * shall be inlined or not.
		 */
		@Override
		public void visit( VarName expression ) throws XQueryException {
			if (expression.getName().getValueKey().equals(varDecl.getName().getValueKey())) {
				// For each namespace in scope at the use site, the same prefix is looked up at the
				// declaration. A null prefix (the default namespace), or a prefix the declaration
				// also binds, must map to an equal URI, or this reference is left as is. Prefixes
				// unknown at the declaration are ignored.
				if (isNamespaceSensitive) {
					Map varNameNSContext = SaxonDenormalizeVisitor.this.getNamespacesForExpression(flwor, expression);			    			
	    			Iterator varNameNSIter = varNameNSContext.values().iterator();
	    			while (varNameNSIter.hasNext()) {
	    				NamespaceContext.NamespaceDeclaration varNameNS = (NamespaceContext.NamespaceDeclaration)varNameNSIter.next();
	    				String varNamePrefix = varNameNS == null ? null : varNameNS.prefix;
	    				String varNameUri = varNameNS== null ? null : varNameNS.uri;
	    				NamespaceContext.NamespaceDeclaration varDeclNS = (NamespaceContext.NamespaceDeclaration)varDeclNSContext.get(varNamePrefix);
	    				String varDeclUri = varDeclNS == null ? null : varDeclNS.uri;
	    				
		    			// use site is namespace-sensitive so the two namespace contexts of VarDecl and VarName must be compatible
	    				if ((varNamePrefix == null || varDeclNS != null) && !uriEquals(varNameUri, varDeclUri))
		    				return;
	    			}
				}
				// Only the first reference takes the declared expression itself, and every later
				// one gets a clone, so no expression node ends up under two parents. References
				// skipped by the namespace check do not count.
				if (inlineCount == 0)
					setSubstituteExpression(varDecl.getExpression());
				else
					setSubstituteExpression(varDecl.getExpression().cloneExpression());
				inlineCount++;
			}
		}		
		
		/**
		 * Two nulls are equal, and one null is unequal to any URI. Non-null URIs are compared
		 * case-insensitively.
		 */
		private boolean uriEquals(String uri1, String uri2) {
			if (uri1 == null && uri2 == null)
				return true;
			else if (uri1 == null && uri2 != null) 
				return false;
			else if (uri1 != null && uri2 == null) 
				return false;
			else if (uri1 != null && uri2 != null && uri1.equalsIgnoreCase(uri2)) 
				return true;
			return false;
		}
	}	
	
	
	/*
	 * Determines if the given expression is namespace sensitive.
	 */
	private static boolean isNamespaceSensitive(Expression expression) throws XQueryException {
        assert expression != null;
        NamespaceSensitiveVisitor visitor = new NamespaceSensitiveVisitor();
        expression.accept(visitor);
        return visitor.isNamespaceSensitive;
		}

	
	private static class NamespaceSensitiveVisitor extends AllExpressionVisitor {
	       
		public boolean isNamespaceSensitive = false;

	    public NamespaceSensitiveVisitor() {
	        super();
	    }

	    @Override
	    public void visit( QName expression ) throws XQueryException {
	        Expression parent = expression.getParent();
	        switch (parent.getExpressionKind()) {
		        // A QName under a parent of kind 32 always counts as namespace-sensitive.
		        case 32:
		        	isNamespaceSensitive = true;
		        	break;
		        	
		        case 43:
		        	NameTest nameTest = (NameTest) parent;
		        	// A name test with a wildcard prefix or any QName matches regardless of prefix
		        	// bindings, so it does not make the expression sensitive.
		        	if (!nameTest.isAnyPrefix() && !nameTest.isAnyQName()) {
			        	isNamespaceSensitive = true;
		        	}
		        	break;
		        	
		    	default:
		    		// A QName used as a constructor's name depends on the prefix bindings in
		    		// scope.
		    		if (isXQMCompConstructor(parent) || isXQMDirConstructor(parent)) {
			        	isNamespaceSensitive = true;		    			
		    		}
		    		break;
	        }
	    }
	}
	
	
	/*
	 * Returns the namespaces that are in effect for the expression to find.
	 */
	private Map getNamespacesForExpression(
			Expression ancestor, 
			VarDecl expressionToFind) throws XQueryException {
		
		assert ancestor != null;
		assert expressionToFind != null;
		
		NamespaceContextImpl nsContext = new NamespaceContextImpl();
		// Start from the module defaults so that prologue declarations are in scope before the
		// tree is walked down to the target.
		nsContext.restoreDefaults(moduleStaticContext);
		GetNamespacesForExpressionVisitor visitor = new GetNamespacesForExpressionVisitor(expressionToFind);
		visitor.scopeNamespaces(nsContext, ancestor);
		// Stays null if expressionToFind is never reached under ancestor.
		return visitor.namespaces;
	}
	
	
	/*
	 * Returns the namespaces that are in effect for the expression to find.
	 */
	private Map getNamespacesForExpression(
			Expression ancestor, 
			VarName expressionToFind) throws XQueryException {
		
		assert ancestor != null;
		assert expressionToFind != null;
		
		NamespaceContextImpl nsContext = new NamespaceContextImpl();
		nsContext.restoreDefaults(moduleStaticContext);
		GetNamespacesForExpressionVisitor visitor = new GetNamespacesForExpressionVisitor(expressionToFind);
		visitor.scopeNamespaces(nsContext, ancestor);
		return visitor.namespaces;
	}
	
	
	/* 
	 * Visitor to get the namespaces that are in effect for a given expression to find.
	 */
	private static class GetNamespacesForExpressionVisitor extends NamespaceScopeVisitor {
		
		private Map namespaces;
		private Expression expressionToFind;
		
		public GetNamespacesForExpressionVisitor(Expression expressionToFind) {
			assert expressionToFind != null;
			this.expressionToFind = expressionToFind;
		}
		
		@Override
		public void visit( VarDecl expression ) throws XQueryException {
			visit((Expression)expression);
			// Once the target has been found, the subtree is not descended any further.
			if (namespaces == null)
				super.visit(expression);			
		}		

		@Override
		public void visit( VarName expression ) throws XQueryException {
			visit((Expression)expression);
			if (namespaces == null)
				super.visit(expression);			
		}		
		
		/*
		 * Common implementation of one visit method used by several visit methods.
		 */
		private void visit(Expression expression) throws XQueryException {
			if (expression == expressionToFind) {
				// The target is a single node, so it can be matched at most once.
				assert namespaces == null;
				// This snapshot is the set of namespaces in scope at the target, taken before its
				// own subtree is scoped.
				namespaces = ((NamespaceContextImpl)namespaceContext).getInScopeNamespaces();				
			}
		}
	}
	
	
	/*
	 * Determine if the expression depends on the initial context.
	 */
	private static boolean dependsOnInitialContext(Expression expression) throws XQueryException {
	        assert expression != null;
	        DependsOnInitialContextVisitor visitor = new DependsOnInitialContextVisitor();
	        expression.accept(visitor);
	        return visitor.dependsOnInitialContext;
	    }

	private static class DependsOnInitialContextVisitor  extends AllExpressionVisitor 
												implements AllExpressionVisitor.Functor {
		
		private boolean dependsOnInitialContext = false;
		
	    public DependsOnInitialContextVisitor() {
	        super();
	        setPrePostFunction(this);
	    }

		public void fPre(Expression expression) throws XQueryException {
			// A single flagged node anywhere in the tree is enough. The walk does not stop early.
			if (expression.isDependantOnInitialContext()) {
				dependsOnInitialContext = true;
			}
		}	
		
		public void fPost(Expression expression) throws XQueryException { }	
	}
	
	/*
	 * Collects the VarName-Expressions in the FLWOR expression that reference a let
	 * variable without declared type of the FLWOR expression.
	 * The VarName-Expressions are collected as a mapping of variable name to VarName-Expressions.
	 * 
	 * Important note: The mapping is ordered in reverse variable declaration order.
	 */
	private static Map collectLetVarReferences(FLWORExpr expression) throws XQueryException {
			assert expression != null;
			Map refs = new LinkedHashMap();
			ExpressionList l = expression.getVariables();
			// Iterating backwards makes the LinkedHashMap keep keys in reverse declaration order.
			// Only untyped let variables become keys, and a key with no references keeps a null
			// value.
			for (int index = l.size() - 1 ; index >= 0 ; index--) {
				VarDecl varDecl = (VarDecl) l.get(index);
				if (varDecl.isLet() && !varDecl.hasTypeDeclaration()) {
					refs.put(varDecl.getName().getValueKey(), null);
				}
			}
			return collectVariableReferences(expression, refs);
		}

	
	/*
	 * Collects all VarName-Expressions in the FLWOR expression that reference
	 * a certain VarDecl specified with the method's input parameters.
	 */
	private static ExpressionList collectLetVarReferences(
			FLWORExpr expression, VarDecl letVarDecl) throws XQueryException {
			assert letVarDecl != null && letVarDecl.isLet();
			return collectVariableReferences(expression, letVarDecl, false);
		}	
	
	
	private static Map collectVariableReferences(
			Expression expression, Map refs) throws XQueryException {
			assert expression != null;
			CollectVariableReferencesVisitor visitor = 
				new CollectVariableReferencesVisitor(refs);
	        expression.accept(visitor);
			return refs;
		}

	
	/*
	 * Collects all VarName-Expressions in the given input expression.
	 */
	private static ExpressionList collectVariableReferences(Expression expression) throws XQueryException {
		assert expression != null;
		ExpressionList refs = new DefaultExpressionList();
		CollectVariableReferencesVisitor visitor = 
			new CollectVariableReferencesVisitor(refs);
        expression.accept(visitor);
		return refs;
	}

	
	/*
	 * Collect variable references for the given VarDecl.
	 */
	private static ExpressionList collectVariableReferences(
			Expression expression, 
			VarDecl varDecl, 
			boolean countPositionalVarReferences) throws XQueryException {
		
		assert expression != null;
		assert varDecl != null;
		
		Object key = varDecl.getName().getValueKey();
		// The positional variable is included only when requested and when the declaration has
		// one.
		Object positionalKey = (countPositionalVarReferences && varDecl.hasPositionalVar())
							   ? varDecl.getPositionalVar().getName().getValueKey() : null;
		
		Map refs = new HashMap();
		refs.put(key, null);
		if (positionalKey != null)
			refs.put(positionalKey, null);
		refs = collectVariableReferences(expression, refs);
		ExpressionList l = (ExpressionList) refs.get(key);
		// References to the positional variable are appended after those to the variable itself.
		// The result is never null: an empty list is returned when nothing is referenced.
		if (positionalKey != null) {
			if (l == null)
				l = (ExpressionList) refs.get(positionalKey);
			else {
				ExpressionList positionalList = (ExpressionList) refs.get(positionalKey);
				if (l == null)
					l = positionalList;
				else if (positionalList != null)
					l.addAll(positionalList);
			}
		}
		l = l == null ? new DefaultExpressionList() : l;
		return l;
	}		
	


	private static class CollectVariableReferencesVisitor extends AllExpressionVisitor {
	       
		private Map refsByName;				// Map of variable name to ExpressionList of VarNames
		private ExpressionList allRefs;		// single ExpressionList of all VarName references
		
		public CollectVariableReferencesVisitor(Map refsByName) {
	        super();
			assert refsByName != null;
	        this.refsByName = refsByName;
	    }

		public CollectVariableReferencesVisitor(ExpressionList allRefs) {
	        super();
			assert allRefs != null;
	        this.allRefs = allRefs;
	    }
		
		@Override
		public void visit( VarName expression ) throws XQueryException {
			Object key = expression.getName().getValueKey();
			// Only names registered beforehand as keys are collected. The list is created on the
			// first reference, so keys that are never referenced stay mapped to null.
			if (refsByName != null && refsByName.containsKey(key)) {
				ExpressionList l = (ExpressionList) refsByName.get(key);
				if (l == null) {
		    		l = new DefaultExpressionList();
					refsByName.put(key, l);
				}
				l.add(expression);
			}
			if (allRefs != null)
				allRefs.add(expression);
		}		
	}	
	
	
	/*
	 * Visitor to determine if an expression is scope-sensitive. Calls of
	 * user-defined functions are followed into the function bodies.
	 */
	private static class IsScopeSensitiveVisitor 
				extends AbstractIsScopeSensitiveVisitor {
		
		protected StaticContext staticContext;
		private Set visitedDecls;
		
		public IsScopeSensitiveVisitor() {
		}

		/**
		 * Determines if the given Expression is scope-sensitive.
		 */
		public boolean isScopeSensitive(StaticContext staticContext, Expression expression) 
			throws XQueryException {
	        assert staticContext != null;
	        assert expression != null;
			// State from an earlier run, including visited declarations, is dropped before the new
			// run.
			reset();
			this.staticContext = staticContext;
	        expression.accept(this);
	        return isScopeSensitive;
		}
		
		protected void reset() {
			super.reset();
			if (visitedDecls != null)
				visitedDecls.clear();
		}
		
		protected void visitUserDefined(FunctionCall expression) throws XQueryException  {
			QName name = expression.getName();
			String uri = name.getNamespaceURI();
			// Calls into this namespace have no body to follow and are skipped. The identity test
			// only short-cuts the equals test.
			if ("java:com.qualabex.xquery.mediator.plan.SaxonSourcePhysOpImpl" == uri 
				|| "java:com.qualabex.xquery.mediator.plan.SaxonSourcePhysOpImpl".equals(uri)) {
				return;
			}
	        FunctionDecl[] decls = staticContext.getFunction(name, expression.nrOfArguments());
	        // Exactly one declaration is expected for a name and arity.
	        assert decls != null && decls.length == 1;
	        FunctionDecl decl = decls[0];
			// External functions have no body to visit. visitedDecls keeps recursive or repeated
			// calls from visiting a body more than once, and reset() clears it between runs.
			if (!decl.isExternal() 
				&& (visitedDecls == null || !visitedDecls.contains(decl))) {
				// visit every declaration only once
				visitedDecls = (visitedDecls == null) ? new HashSet() : visitedDecls;
				visitedDecls.add(decl);
				decl.getBody().accept(this);					
			}
		}		
	}
	


	private static class NeedScopeSensitivityVisitor  extends AllExpressionVisitor {
	       
		protected StaticContext staticContext;
		protected VarName varName;
		public boolean needScopeSensitivity;
		protected boolean usesScopeSensitivity;
		
	    public NeedScopeSensitivityVisitor() {
	        super();
	    }
	    
		/**
		 * Determines if the given Expression needs scope sensitivity 
		 * with respect to the given variable reference.
		 */	    
	    public boolean needScopeSensitivity(
	    		StaticContext staticContext, 
	    		Expression expression, 
	    		VarName varName) throws XQueryException {
	        assert staticContext != null;
	        assert expression != null;
	        assert varName != null;
			// State is reset on each call so the visitor can be reused.
			reset();
			this.staticContext = staticContext;
			this.varName = varName;
	        expression.accept(this);
	        return needScopeSensitivity;
	    }
	
	    
	    protected void reset() {
	    	needScopeSensitivity = false;
	    	usesScopeSensitivity = false;
	    }  
	    
	    /*
	     * Notes on implementation:
	     * - usesScopeSensitivity tells if varName has been visited while
	     *   visiting an input expression.
	     * - visit(FilterExpr) and visit(ExpressionList) restore the incoming
	     *   state before each input expression and set the combined state
	     *   of all input expressions afterwards.
	     */
        
        
        @Override
	    public void visit( FilterExpr expression ) throws XQueryException {
        	// The base expression and the predicates each start from the incoming state, and the
        	// result is their OR. For example, with incoming false, base true and predicates
        	// false, the result is true.
        	boolean saved = usesScopeSensitivity;
        	boolean result = saved;
            expression.getExpression().accept(this);
            result = usesScopeSensitivity ? usesScopeSensitivity : result;
            usesScopeSensitivity = saved;

            if (expression.hasPredicates()) {
                expression.getPredicates().accept(this);
                result = usesScopeSensitivity ? usesScopeSensitivity : result;
            }

            usesScopeSensitivity = result;
	    }        

        
        @Override
	    public void visit( ExpressionList list ) throws XQueryException {
        	// Each list element starts from the incoming state, and the list's result is true if
        	// any element or the incoming state was true.
        	boolean saved = usesScopeSensitivity;
        	boolean result = saved;
	        int len = list.size();
	        for (int ix=0 ; ix<len ; ix++) {			
	        	usesScopeSensitivity = saved;
	        	list.get(ix).accept(this);
	            result = usesScopeSensitivity ? usesScopeSensitivity : result;
	        }
	        usesScopeSensitivity = result;
	    }	    
	    	    
	    
        /*
         * A path expression rooted by varName itself is skipped.
         */
        @Override
        public void visit( PathExpr expression ) throws XQueryException {
        	// A path whose first step is varName itself is not counted. The steps list is assumed
        	// non-empty. Otherwise, if varName occurs anywhere inside the path, scope sensitivity
        	// is needed.
        	Expression step0 = expression.getSteps().get(0);
        	if (step0 == varName)
        		return;
        	super.visit(expression);
        	if (usesScopeSensitivity)
        		needScopeSensitivity = true;
        }

	    
        @Override
	    public void visit( VarName expression ) throws XQueryException {
	        super.visit(expression);
	        // varName is matched by identity, not by name, so only this one reference node sets
	        // the flag.
	        if (expression == varName)
	        	usesScopeSensitivity = true;
	    }
	}	

	
	/*
	 * Creates a mapping of variable name to variable declaration,
	 * including positional variables.
	 */
	private static Map createName2VarDeclMapping(ExpressionList vars) {
		assert vars != null;
		Map varMap = new HashMap();
		ExpressionIterator varsIter = vars.iterator();
		while (varsIter.hasNext()) {

			VarDecl varDecl = (VarDecl) varsIter.next();
			// A later declaration with the same name overwrites an earlier one.
			varMap.put(varDecl.getName().getValueKey(), varDecl);

			if (varDecl.hasPositionalVar()) {
				varDecl = varDecl.getPositionalVar();
				// A positional variable is stored under its own name, mapped to its own
				// declaration.
				varMap.put(varDecl.getName().getValueKey(), varDecl);
			}
		}
		return varMap;
	}
	
}
