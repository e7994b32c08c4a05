package com.qualabex.xquery.extractor.resultset;

import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.util.XQueryException;

/**
 * This interface describes the minimum functionality of each ResultSet
 * object in the tree structure of ResultSet objects. Such a tree
 * is built by building a root object and adding children to it.
 * 
 *  
 */
public interface TreeResultSet {
    /**
     * Returns the Query block number of which this Resultset is a part
     * 
     * @return QueryNr
     */
    int getFirstQdbNr();

    /**
     * Enter the given query block
     */
    boolean enter(int qdbToEnter, boolean wasActive) throws XQueryException;
   
    /**
     * Get Sql Jdbc type of a global variable 
     * 
     * @param xQName column name
     * @return Jdbc type
     * @throws XQueryException when name not found
     */
    JdbcType getSqlType(String xQName) throws XQueryException;

    /**
     * Reset this resultSet including all children 
     * 
     * @throws XQueryException
     */
    void resetResultSet() throws XQueryException;

    /**
     * Close the current SQL result of this resultSet
     * 
     * @throws XQueryException
     */
    void closeCurrentResultSet() throws XQueryException;

    
    /**
     * Close this resultSet and all children 
     * 
     * @throws XQueryException
     */
    void close() throws XQueryException;
    
	/**
	 * Get "location". This info is needed to directly address values in the
	 * value array
	 * 
	 * @param qname
	 *            variable
	 * @return array with the location of the value
	 * @throws XQueryException 
	 */
	public int[] getValuePos(String qname) throws XQueryException;

	public boolean setFetchType(String qname, int length) throws XQueryException;
	
    /**
     * Get the array of values
     * 
     * @return the array of values
     */
    public Object[] getValueArray() throws XQueryException;

	/**
	 * Pass null for the root; every other node receives the root so it can share the root's global
	 * value array.
	 */
	public void freeze(TreeResultSetImpl rootResultSet) throws XQueryException;

	public void prepare() throws XQueryException;
	
	/**
	 * Runs the SQL and resets the result set; call it after prepare.
	 */
	public void execute() throws XQueryException;
	
	/**
	 * name, ix, value and cache are passed on to the statement's setVariable.
	 */
	public void setExternalVariable(String name, Object value, int ix,
			boolean cache) throws XQueryException;
	
}
