/*
 * Describes one column of an XMLTABLE: its name, its JDBC type and the query string that yields
 * its value. The constructor runs the three setters in turn, each asserting its input, and getName
 * returns the column name.
 */
package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.extractor.util.SqlUtil;
import com.qualabex.xquery.util.XQueryException;

public class XMLQueryTableAttribute extends com.qualabex.xquery.extractor.algebra.nodes.Expression
{
    private String _columnName;
    /**
     * Limited to JDBC type codes for which SqlUtil.MapJDBC2AtomicType gives something other than
     * -1.
     */
    private int _columnJdbcType;
    private String _query;
    
	public XMLQueryTableAttribute(final String columnName, final int columnJdbcType, final String query) throws XQueryException
	{
        setColumnName(columnName);
        setColumnJdbcType(columnJdbcType);
        setQuery(query);
	}

    //=============================================
	// methods from expression that are overwritten
	//=============================================
    public void accept(final SqlFragment dummy, final GenerateSqlVisitor visitor) throws XQueryException
    {
    	// This method should never be called
    	assert false;
    }

	public void accept(final AlgebraVisitor visitor) throws XQueryException
	{
		visitor.visit(this);
    }
	
	public int getExpressionKind()
	{
		return 142;
	}

    //=============================================
	// others methods
	//=============================================
    public void setColumnJdbcType(final int columnJdbcType) throws XQueryException
    {       
    	// The assertion rejects any JDBC type code that has no atomic-type mapping; with
    	// assertions disabled, any int is stored as given.
    	assert SqlUtil.MapJDBC2AtomicType(columnJdbcType)!=-1;
        _columnJdbcType = columnJdbcType;
    }

    public int getColumnJdbcType()
    {
        return _columnJdbcType;
    }
    
    public void setColumnName(final String columnName)
    {
        // A null name would make XMLQueryTable.getAttribute fail when it calls equalsIgnoreCase on
        // this value.
        assert columnName!=null;
        _columnName = columnName;
    }
    
    public String getColumnName()
    {
        return _columnName;
    }
    
    public String getName(){
        return getColumnName();
    }
    
    public void setQuery(final String query)
    {
        assert query!=null;
        _query = query;
    }
    
    public String getQuery()
    {
        return _query;
    }
}

// End XMLQueryTableAttribute.java
