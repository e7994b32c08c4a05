/*
 * Carries the data for a pass-through step: the SQL adapter extension flag, a fresh ExprInfo, and
 * the sets of pass-through function declarations and prolog variable declarations. The sets are
 * stored as given, not copied. Only the parameter map can be replaced after construction.
 */
package com.qualabex.xquery.mediator;

import com.qualabex.xquery.mediator.algebra.ExprInfo;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class PassThroughInfo 
{
	private boolean isSqlAdapterExtension;
	private ExprInfo exprInfo;
	private Set allPassThroughFunctionDecl;
	private Set allPrologVarDecl;
	private Map allParam;
	
	public PassThroughInfo(boolean isSqlAdapterExtension, Set allPassThroughFunctionDecl, Set allPrologVarDecl)
	{
		assert allPassThroughFunctionDecl != null;
		assert allPrologVarDecl != null;
		this.isSqlAdapterExtension = isSqlAdapterExtension;
		exprInfo = new ExprInfo();
		this.allPassThroughFunctionDecl = allPassThroughFunctionDecl;
		this.allPrologVarDecl = allPrologVarDecl;
		// Starts as the shared immutable empty map, so callers must supply a map through
		// setAllParam rather than put entries into this one.
		allParam = Collections.EMPTY_MAP;
	}
	
	public boolean isSqlAdapterExtension()
	{
		return isSqlAdapterExtension;
	}
	
	public ExprInfo getExprInfo()
	{
		assert exprInfo != null;
		return exprInfo;
	}
	public Set getAllPassThroughFunctionDecl()
	{
		return allPassThroughFunctionDecl;
	}
	
	public Set getAllPrologVarDecl()
	{
		return allPrologVarDecl;
	}
	
	public Map getAllParam()
	{
		return allParam;
	}
	
	public void setAllParam(Map allParam)
	{
		assert allParam != null;
		this.allParam = allParam;
	}
}
