/*
 * Static helpers for combining XQuery module static contexts and for preparing prolog variables
 * before evaluation. The conflict checks compare two distinct module contexts setting by setting.
 * merge copies namespaces and then imported modules from the second context into the first.
 * preNormalizeDefaultVariableDeclarations visits every module of a prepare context and rewrites
 * external variables that carry a default value. Simple defaults move into the prepare context,
 * and any other default is wrapped in a check on a generated helper variable.
 */
package com.qualabex.xquery.mediator;

import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.NamespaceContext;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.algebra.ExprUtil;
import com.qualabex.xquery.util.StringUtility;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediatorUtil {
	
	/**
	 * Two nulls count as equal, while a null against a non-null counts as different. Otherwise
	 * equality means compareTo returns 0, so the comparison is exact and case-sensitive.
	 */
	private static boolean isEqualURI(String uri1, String uri2)
	{	
		boolean isEqualURI = true;
		if( uri1 != null && uri2 != null ){
			isEqualURI = (uri1.compareTo(uri2) == 0);
		}
		else if( uri1 != null && uri2 == null){
			isEqualURI = false;
		}
		else if( uri1 == null && uri2 != null){
			isEqualURI = false;
		}
		return isEqualURI;
	}
	
	/**
	 * A conflict means the two default function namespaces differ under isEqualURI, so two modules
	 * that both leave the namespace unset do not conflict.
	 */
	public static boolean isDefaultFunctionNamespaceConflict(ModuleStaticContext moduleStaticContext1, ModuleStaticContext moduleStaticContext2)
	{
		assert moduleStaticContext1 != null;
		assert moduleStaticContext2 != null;
		assert moduleStaticContext1 != moduleStaticContext2;
		
		String uri1 = moduleStaticContext1.getDefaultFunctionNamespace();
		String uri2 = moduleStaticContext2.getDefaultFunctionNamespace();
		boolean isDefaultFunctionNamespaceConflict = ! isEqualURI(uri1,uri2);
		return isDefaultFunctionNamespaceConflict;
	}
	
	/**
	 * Applies the same rule as above to the default element/type namespace.
	 */
	public static boolean isDefaultElementTypeNamespaceConflict(ModuleStaticContext moduleStaticContext1, ModuleStaticContext moduleStaticContext2)
	{
		assert moduleStaticContext1 != null;
		assert moduleStaticContext2 != null;
		assert moduleStaticContext1 != moduleStaticContext2;
		
		String uri1 = moduleStaticContext1.getDefaultElementTypeNamespace();
		String uri2 = moduleStaticContext2.getDefaultElementTypeNamespace();
		boolean isDefaultElementTypeNamespaceConflict = ! isEqualURI(uri1, uri2);
		return isDefaultElementTypeNamespaceConflict;
	}
		
	/**
	 * Tests one prefix binding against a context. There is a conflict only when the context binds
	 * the same prefix to a different URI, and a prefix the context does not bind is never a
	 * conflict. Example: if the context maps p to x, asking about p with y gives true and asking
	 * about q gives false.
	 */
	private static boolean isNamespaceConflict(ModuleStaticContext moduleStaticContext, String prefix, String uri)
	{
		assert moduleStaticContext != null;
		assert prefix != null;
		assert uri != null;
		
		boolean isNamespaceConflict = false;
		
		Map inScopeNamespaces =  moduleStaticContext.getInScopeNamespaces();
		assert inScopeNamespaces != null;
		
		NamespaceContext.NamespaceDeclaration namespaceDeclaration = (NamespaceContext.NamespaceDeclaration)inScopeNamespaces.get(prefix);
		if(namespaceDeclaration != null)
		{
			String inScopeUri = namespaceDeclaration.uri;
			assert inScopeUri != null;
			isNamespaceConflict = !(inScopeUri.compareTo(uri) == 0);
		}
		return isNamespaceConflict;
	}
	
	/**
	 * Walks the first context's bindings and tests each one against the second context, stopping
	 * at the first conflict; entries with a null prefix are skipped. Only this one direction is
	 * checked, so prefixes bound only in the second context are never examined.
	 */
	public static boolean isNamespaceConflict(ModuleStaticContext moduleStaticContext1, ModuleStaticContext moduleStaticContext2)
	{
		assert moduleStaticContext1 != null;
		assert moduleStaticContext2 != null;
		assert moduleStaticContext1 != moduleStaticContext2;
		
		boolean isNamespaceConflict = false;
		Map inScopeNamespaces =  moduleStaticContext1.getInScopeNamespaces();
		assert inScopeNamespaces != null;
		
		Iterator it = inScopeNamespaces.entrySet().iterator();
		while(it.hasNext() && isNamespaceConflict==false)
		{
			Map.Entry entry =  (Map.Entry)it.next();
			
			String prefix = (String)entry.getKey();
			NamespaceContext.NamespaceDeclaration namespaceDeclaration = (NamespaceContext.NamespaceDeclaration)entry.getValue();
			assert namespaceDeclaration != null;
			String uri = namespaceDeclaration.uri;
			if( prefix != null)
				isNamespaceConflict = isNamespaceConflict(moduleStaticContext2, prefix, uri);
		}
		return isNamespaceConflict;
	}
	
	/**
	 * Base URIs conflict when they differ; two null base URIs count as equal.
	 */
	public static boolean isBaseUriConflict(ModuleStaticContext moduleStaticContext1, ModuleStaticContext moduleStaticContext2)
	{
		assert moduleStaticContext1 != null;
		assert moduleStaticContext2 != null;
		assert moduleStaticContext1 != moduleStaticContext2;
		
		boolean isBaseUriConflict = false;
		
		String uri1 = moduleStaticContext1.getBaseURI();
		String uri2 = moduleStaticContext2.getBaseURI();
		isBaseUriConflict = ! isEqualURI(uri1,uri2);
		return isBaseUriConflict;
	}
	
	/**
	 * Default collations are compared with the same null-aware equality.
	 */
	public static boolean isDefaultCollationConflict(ModuleStaticContext moduleStaticContext1, ModuleStaticContext moduleStaticContext2)
	{
		assert moduleStaticContext1 != null;
		assert moduleStaticContext2 != null;
		assert moduleStaticContext1 != moduleStaticContext2;
		
		boolean isDefaultCollationConflict = false;
	
		String uri1 = moduleStaticContext1.getDefaultCollation();
		String uri2 = moduleStaticContext2.getDefaultCollation();
		isDefaultCollationConflict = !isEqualURI(uri1,uri2);
		
		return isDefaultCollationConflict;
	}
	
	/**
	 * Ordering modes are plain ints and conflict on any difference.
	 */
	public static boolean isOrderingModeConflict(ModuleStaticContext moduleStaticContext1, ModuleStaticContext moduleStaticContext2)
	{
		assert moduleStaticContext1 != null;
		assert moduleStaticContext2 != null;
		assert moduleStaticContext1 != moduleStaticContext2;
		
		boolean isOrderingModeConflict = false;
		int orderingMode1 = moduleStaticContext1.getOrderingMode();
		int orderingMode2 = moduleStaticContext2.getOrderingMode();
		isOrderingModeConflict = (orderingMode1 != orderingMode2);
		return isOrderingModeConflict;
	}
	
	/**
	 * True only for a non-null URI that starts with the ellefen-update: prefix; null gives false.
	 */
	public static boolean isUriUpdated(String uri)
	{
		
		if(uri != null )
		{
			return uri.startsWith("ellefen-update:");
		}
		return false;
	}
	
	
	/**
	 * Merge filter whose only override makes acceptNamespaces return true, so every other category
	 * keeps the answer of StaticContext.FalseFilter. One shared instance serves all merges.
	 */
	private static class StaticContextMergeNamespacesFilter extends StaticContext.FalseFilter
	  {
		private static final StaticContext.Filter Singleton =  new StaticContextMergeNamespacesFilter();

	    private static StaticContext.Filter getInstance() {
	      return Singleton;
	    }

	    @Override
	    public boolean acceptNamespaces() throws XQueryException {
	      return true;
	    }
	  }

	/**
	 * Copies namespace declarations into the first context through StaticContext.merge with the
	 * namespace filter. The second context is the source and the first is the one changed.
	 */
	private static void mergeNamespaces(ModuleStaticContext moduleStaticContext1, ModuleStaticContext moduleStaticContext2) throws XQueryException
	{
		assert moduleStaticContext1 != null;
		assert moduleStaticContext2 != null;
		assert moduleStaticContext1 != moduleStaticContext2;
		
		StaticContext.Filter filter = StaticContextMergeNamespacesFilter.getInstance();
		moduleStaticContext1.merge(moduleStaticContext2, filter);
	}
	
	
	/**
	 * Each imported-module entry maps a module URI to an array: slot 0 holds the prefix and the
	 * remaining slots hold location URIs. Each location is added to the first context under that
	 * prefix, unless the module URI and location equal the first context's own, which would make
	 * the module import itself. Example: {p, a.xq, b.xq} adds two imports with prefix p.
	 */
	private static void mergeImportedModules(ModuleStaticContext moduleStaticContext1, ModuleStaticContext moduleStaticContext2) throws XQueryException
	{
		assert moduleStaticContext1 != null;
		assert moduleStaticContext2 != null;
		assert moduleStaticContext1 != moduleStaticContext2;
		
		
		String moduleUri1 = moduleStaticContext1.getModuleURI();
		String locationUri1 = moduleStaticContext1.getLocationURI();
		
		//merge importedModules
		Iterator it = moduleStaticContext2.getImportedModuleEntries();
		while(it.hasNext())
		{
			Map.Entry entry =  (Map.Entry)it.next();
			String moduleUri = (String)entry.getKey();
			assert moduleUri != null;
			String[] locationsUris = (String[])entry.getValue();
			
			String prefix = locationsUris[0];
			// The loop starts at 1 because slot 0 is the prefix, so an array of length 1 adds
			// nothing.
			for(int ix=1;ix<locationsUris.length;ix++)
			{
				String locationUri = locationsUris[ix];
				assert locationUri != null;
				if( ! (StringUtility.equals(moduleUri, moduleUri1) && StringUtility.equals(locationUri, locationUri1) ))
				{
					moduleStaticContext1.addImportedModule(prefix, moduleUri, locationUri);
				}
			}
		}
	}
	
	/**
	 * Namespaces are merged before imported modules, and the first context receives both.
	 */
	public static void merge(ModuleStaticContext moduleStaticContext1, ModuleStaticContext moduleStaticContext2) throws XQueryException
	{
		assert moduleStaticContext1 != null;
		assert moduleStaticContext2 != null;
		assert moduleStaticContext1 != moduleStaticContext2;
		
		mergeNamespaces(moduleStaticContext1, moduleStaticContext2);
		mergeImportedModules(moduleStaticContext1, moduleStaticContext2);
	}
	
		
	/**
	 * Runs the per-module rewrite on every module of the static context. The prepare context must
	 * already hold a static context and a variable-name generator.
	 */
	public static void preNormalizeDefaultVariableDeclarations(PrepareContextImpl prepareContextImpl)  throws XQueryException
	{
		assert prepareContextImpl != null;
		assert prepareContextImpl.getStaticContext() != null;
		assert prepareContextImpl.getAlgebraVarNameGenerator() != null;
		
		StaticContext staticContext = prepareContextImpl.getStaticContext();
		Iterator it = staticContext.getModules();
		while(it.hasNext())
		{
			ModuleStaticContext moduleStaticContext = (ModuleStaticContext) it.next();
			preNormalizeDefaultVariableDeclarations(moduleStaticContext, prepareContextImpl);
		}
	}
	
	/**
	 * Literal, fn:true and fn:false defaults are stored in the prepare context under the
	 * variable's original name, and the declaration becomes an optional external with no
	 * expression. Any other default e becomes if (bound($tmp)) then $tmp else e, where $tmp is a
	 * new optional external variable with a generated name. The declaration itself then stops
	 * being external.
	 */
	private static void preNormalizeDefaultVariableDeclarations(ModuleStaticContext moduleStaticContext, PrepareContextImpl prepareContextImpl) throws XQueryException
	{
		assert moduleStaticContext != null;
		assert prepareContextImpl != null;
		assert prepareContextImpl.getAlgebraVarNameGenerator() != null;
		
		// Candidates are gathered into a separate list first because the loop removes and adds
		// variables in this same module context.
		List allPrologVariables = getAllPrologVariables(moduleStaticContext);
		Iterator it = allPrologVariables.iterator();
		while(it.hasNext())
		{
			VarDecl varDecl = (VarDecl) it.next();
			assert varDecl.isExternal(true) && (varDecl.getExpression() != null);
			QName originalName = varDecl.getOriginalName();
			Expression expression = varDecl.getExpression();
			
			if( (expression.getExpressionKind() == Expression.LITERAL) || 
			    (ExprUtil.isFnTrue(expression)) || (ExprUtil.isFnFalse(expression) ))
			{
				QName name = varDecl.getName();
				// The declaration is removed by name before it is changed and added back
				// afterwards in its optional external form.
				moduleStaticContext.removeVariable(name);
				
				prepareContextImpl.addDefaultVariableDeclaration(originalName,expression);
				
				varDecl.setExpression(null);
				varDecl.setOptional();
				moduleStaticContext.addVariable(varDecl);
			}
			else
			{
				/**
				 * default expr.
				 * for $i external
				 * default return e1
				 * -->
				 * let $tmp external ( optional )
				 * for $i external
				 * default if fn bound ($tmp) ) then $tmp
				 * else e1
				 */
				
				VarNameGenerator varNameGenerator = prepareContextImpl.getAlgebraVarNameGenerator();
				// The generated name gives the helper variable its own identity. It still carries
				// the original name and, when one is declared, a cloned copy of the type, so the
				// two declarations do not share one type node.
				String newVarName = varNameGenerator.newVarName();
				VarDecl newVarDecl = null;
				if(varDecl.hasTypeDeclaration())
				{
					SequenceType typeDeclaration = (SequenceType)varDecl.getTypeDeclaration().cloneExpression();
					newVarDecl = ExprUtil.createOptionalExternalVarDecl(newVarName, originalName, typeDeclaration);
				}
				else
				{
					newVarDecl = ExprUtil.createOptionalExternalVarDecl(newVarName, originalName);
				}
				moduleStaticContext.addVariable(newVarDecl);
				
		
				QName name = newVarDecl.getName();
				String localPart = name.getLocalPart();
				FunctionCall fc = ExprUtil.createFunctionCallIsBound(localPart);
				
				// The reference is bound to the new declaration object directly, not left to be
				// resolved by name.
				VarName varName = new VarName(name);
				varName.setVariableDeclaration(newVarDecl);
				
				IfExpr ifExpr = new IfExpr(fc, varName, expression);
				varDecl.setExpression(ifExpr);
				// The variable is no longer external because its value now comes from the if
				// expression, which reads the helper variable.
				varDecl.setExternal(false);
			}
		}
	}
	
	/**
	 * Keeps only declarations that both are external and carry a default expression; all other
	 * prolog variables are left untouched.
	 */
	private static List getAllPrologVariables(ModuleStaticContext moduleStaticContext)
	{
		 List allPrologVariables = new ArrayList();
		 
		 //외부변수를 대상으로 한다.
		Iterator it = moduleStaticContext.getPrologVariables();
		while(it.hasNext())
		{
			 VarDecl varDecl = (VarDecl) it.next();
			 if( varDecl.isExternal(true) && ( varDecl.getExpression() != null ))
			 {
				 allPrologVariables.add(varDecl);
			}
		}
		
		return allPrologVariables;
	}
	
}
