package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

/**
 * the LTrim function is an XFunction, of the following form: 
 *  ellefen:ltrim(arg)
 * 
 *  returns arg with leading
 *  white spaces removed.
 */
public class DfLTrim extends XFunction
{
	public DfLTrim(final Expression arg)
	{
		// Both constructors must pass the same id 50021. DfRTrim uses 50024, which keeps the two
		// functions distinct.
		super(BuiltInFunctions.ELLEFEN_LTRIM,arg);
	}
	public DfLTrim(final List argList)
	{
		super(BuiltInFunctions.ELLEFEN_LTRIM,argList);
	}

	public String getFunctionName()
	{
		return "ellefen:ltrim"; 
	}
	
	public int getExpressionKind()
	{
		// Kind 137 separates this node from DfRTrim (136), although both have the same shape.
		return 137;
	}

	//=============================================
	// methods from expression that are overwritten
	//=============================================
	public void accept(final SqlFragment dummy, final GenerateSqlVisitor visitor) throws XQueryException
	{
	    visitor.visit(dummy, this);
	}

	public void accept(final AlgebraVisitor visitor) throws XQueryException
	{
		visitor.visit(this);
    }
	    	
}

// End DfLTrim.java
