/*
 * Wraps an XQuery expression tree from the xquery.expr package, together with the arguments passed
 * to it, as an algebra function node. Cloning copies the XQuery tree as well as the arguments, and
 * getSerializedXQuery renders that tree as text.
 */
package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;
import java.util.Map;

/**
 * 
 * DfXMLQuery implements the XMLQuery function, i.e
 * DF:xmlquery("select 1", $arg1,$arg2)
 */
public class DfXMLQuery extends XFunction
{
	/*
	 * An xQuery expression
	 */
    private Expression _xquery = null;

	public DfXMLQuery(final Expression xquery, final List arguments) throws XQueryException
	{
		// No built-in id is given; the node is identified by getExpressionKind and the fixed name
		// xmlquery.
		super(-1,arguments);
		setXQuery(xquery);
	}

	public int getExpressionKind()
	{
		return 140;
	}

	public String getFunctionName()
	{
		return "xmlquery";
	}
	
	public synchronized Object clone(final Map clonedExprs)
		throws CloneNotSupportedException
	{
		final DfXMLQuery retVal = (DfXMLQuery)super.clone(clonedExprs);
		try{
            // cloneExpression gives the clone its own XQuery tree; its XQueryException is rethrown
            // as CloneNotSupportedException because this override declares only that checked
            // exception.
            retVal._xquery = _xquery.cloneExpression();
          }
          catch(final XQueryException e){
              throw new CloneNotSupportedException(e.getMessage());
          }
		return retVal;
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
	
	public String getSerializedXQuery() throws XQueryException{
	    
	    return _xquery.toString(false,true);
	}
	
	/**
	 * Returns the stored tree itself, so changes made through it alter this node.
	 */
	public Expression getXQuery() throws XQueryException{
	    return _xquery;
	}

	public void setXQuery(final Expression xquery) throws XQueryException
	{
		assert xquery!=null;
        _xquery = xquery;
	}
}

// End DfXMLQuery.java
