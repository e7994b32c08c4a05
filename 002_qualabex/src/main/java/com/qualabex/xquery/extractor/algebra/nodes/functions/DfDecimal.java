package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

/**
 * DfDecimal converts numeric parameters to a decimal string representation. It is an XFunction of form:
 *   ellefen:decimal ( arg [, precision [, scale ] ] )
 * 	where
 *    arg is an expression that results in a numeric type
 *    precision and scale are integers that specify desired precision and scale
 */
public final class DfDecimal extends XFunction
{
	public DfDecimal(final List arguments)
	{
		// 50004 is the XFunction id. The list form carries one to three arguments, as the class
		// comment describes.
		super(BuiltInFunctions.ELLEFEN_DECIMAL,arguments);
	}

	public DfDecimal(final Expression arg,final Expression precision, final Expression scale)
	{
		// This form always passes precision and scale explicitly.
		super(BuiltInFunctions.ELLEFEN_DECIMAL,arg,precision,scale);
	}

	public int getExpressionKind()
	{
		// The expression kind 131 is a separate number from the function id 50004.
		return 131;
	}
	
	public String getFunctionName()
	{
		return "ellefen:decimal";
	}
	
	public void accept(final SqlFragment dummy, final GenerateSqlVisitor visitor) throws XQueryException
	{
	    visitor.visit(dummy, this);
	}

	public void accept(final AlgebraVisitor visitor) throws XQueryException
	{
		visitor.visit(this);
    }
}

// End DfDecimal.java
