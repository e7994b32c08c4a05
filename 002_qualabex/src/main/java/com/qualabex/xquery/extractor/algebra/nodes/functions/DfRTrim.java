package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

/**
 * the RTrim function is an XFunction, of the following form: 
 *  ellefen:rtrim(arg)
 * 
 *  returns arg with trailing
 *  white spaces removed.
 */
public class DfRTrim extends XFunction
{
	public DfRTrim(final Expression arg)
	{
		// Both constructors must pass the same id 50024. DfLTrim uses 50021, which keeps the two
		// functions distinct.
		super(BuiltInFunctions.ELLEFEN_RTRIM,arg);
	}
	public DfRTrim(final List argList)
	{
		super(BuiltInFunctions.ELLEFEN_RTRIM,argList);
	}

	public String getFunctionName()
	{
		return "ellefen:rtrim"; 
	}
	
	public int getExpressionKind()
	{
		// Kind 136 separates this node from DfLTrim (137), although both have the same shape.
		return 136;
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

// End DfRTrim.java
