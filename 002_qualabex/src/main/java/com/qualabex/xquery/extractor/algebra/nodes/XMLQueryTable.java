/*
 * Models an XMLTABLE relation as an algebra node: a DfXMLQuery holding the XQuery plus an ordered
 * list of XMLQueryTableAttribute column definitions. Every path that stores attributes makes this
 * table their father, clone copies both the list and the query, and lookups read the stored list
 * directly.
 */
package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraTools;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfXMLQuery;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * XMLQueryTable represents a construction like
 * XMLTABLE( XQueryExpr COLUMNS colDefs )
 *
 */
public class XMLQueryTable extends Expression implements Relation
{
    private DfXMLQuery _function;
	private List _attributes;
	
	public XMLQueryTable(final DfXMLQuery function)
	{
		setQuery(function);
	}

	public XMLQueryTable(final DfXMLQuery function, final List attributes)
	{
		setQuery(function);
		setAttributeList(attributes);
	}
	
	public int getExpressionKind()
	{
		return 141;
	}

	protected synchronized Object clone(final Map clonedExprs) throws CloneNotSupportedException
	{
		final XMLQueryTable retVal = (XMLQueryTable)super.clone(clonedExprs);
		if (_attributes!=null) {
			// The attributes and the query are each cloned with the same clonedExprs map, and
			// setAttributeList makes the copy the father of its new attributes.
			retVal.setAttributeList(cloneExprList(_attributes, clonedExprs));
		}
		retVal._function = (DfXMLQuery)_function.clone(clonedExprs);
		return retVal;
	}
	
	public void setQuery(final DfXMLQuery function)
	{
	    assert function!=null;
	    _function = function;
	}
	
	public DfXMLQuery getQuery()
	{
	    return _function;
	}
	
	public void setAttributeList(final List attributes)
	{
		assert attributes!=null;
	    assert isValidParameterList(attributes);
	    
		_attributes = attributes;
		// Makes this table each attribute's father; elements added straight to the list returned
		// by getAttributeList skip this step.
		setThisAsFather(_attributes);
	}
	
	public void addAttribute(final XMLQueryTableAttribute attribute)
	{
	    assert isValidParameter(attribute);
		if (_attributes==null){
			// Created lazily, so a table built with only a query keeps a null list until the first
			// add; the father step then runs over the whole list.
			_attributes=AlgebraTools.CreateList();
		}
		_attributes.add(attribute);
		setThisAsFather(_attributes);
	}
	
	public List getAttributeList()
	{
		return _attributes;
	}

	public List getAllAttributes()
	{
		return _attributes;
	}

	public Expression getAttribute(final String name)
	{
		if (_attributes!=null) {
			final int maxI = _attributes.size();
			for (int i = 0; i<maxI; i++) {
				final XMLQueryTableAttribute attr = (XMLQueryTableAttribute)_attributes.get(i);
				// Case is ignored and the first hit wins: with columns ID and id, a lookup of Id
				// returns ID. A null name matches nothing, so the method returns null.
				if (attr.getColumnName().equalsIgnoreCase(name)) {
					return attr;
				}
			}
		}
		return null;
	}

	/*
	 * Gets the first attribute from the relation
	 */
	public Expression getFirstAttribute()
	{
		if (_attributes!=null) {
			// get(0) throws IndexOutOfBoundsException on an empty list; setAttributeList asserts a
			// non-empty list and addAttribute always adds one, so a list that has been set
			// normally has an element.
			return (Expression)_attributes.get(0);
		}
		
		return null;
	}

	/**
	 * This relation exposes no table instances; always returns null.
	 */
	public Set visibleTableInstances()
	{
		return null;
	}

	//=============================================
	// methods from expression that are overwritten
	//=============================================
    public void accept(final SqlFragment sql, final GenerateSqlVisitor visitor) throws XQueryException
    {
        visitor.visit(sql, this);
    }

	public void accept(final AlgebraVisitor visitor) throws XQueryException
	{
		visitor.visit(this);
    }
	
    //=============================================
	// others methods
	//=============================================
	public boolean isValidParameter(final Expression expr)
	{
	    if(expr==null) {
		    return false;
		}
	    
		// Only XMLQUERYTABLE_ATTRIBUTE nodes pass, which is what allows getAttribute to cast every
		// element without a check.
		return expr.getExpressionKind()==Expression.XMLQUERYTABLE_ATTRIBUTE;
	}
	
	public boolean isValidParameterList(final List parameterList)
	{
	    // An empty list fails too, so the assertion in setAttributeList refuses a table with no
	    // columns.
	    if(parameterList==null || parameterList.isEmpty()) {
	        return false;
	    }
	    
	    final int maxI = parameterList.size();
	    for(int i=0;i<maxI;i++){
			if(false==isValidParameter((Expression)parameterList.get(i))) {
			    return false;
			}
	    }
			    
		return true;
	}
}

// End XMLQueryTable.java
