package com.qualabex.xquery.extractor.sql.generic;

import com.qualabex.xquery.config.SqlProfileConfig;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorPragma;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.algebra.AlgebraTools;
import com.qualabex.xquery.extractor.algebra.nodes.ExternalVariable;
import com.qualabex.xquery.extractor.algebra.nodes.TempTable;
import com.qualabex.xquery.extractor.resultset.events.NodeId;
import com.qualabex.xquery.extractor.util.SqlUtil;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.XQueryException;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

/**
 * This class is responsible for managing the tuples in the 'base' tables
 * needed by the sql queries. The base tables are extracted from the data
 * in the same way as are relational tables.
 * 
 * Basetables are either tempTables in which external variables are stored
 * or views needed for tables containing xml data.
 * 
 * tempTable rows are inserted, views are created and dropped again on close.
 */
public class SqlGlobalCollection
{
	private static final String THIS_CLASS = "SqlGlobalCollection";

    protected final Logger _logger = LogManager.getInstance().comEllefenXqueryExtractor;

    public static final int NONE = -1; // value to indicate no instance key is used
    
    /** The ExtractionSession */
    protected final ExtractorSession _session;

    /** A unique JDBC statement used to run the view statements on this ExtractionSession */
    protected Statement _viewJdbcStmt = null;
    
    /** A list of TempTableEntry variables that use a tempTable row*/
    private List _tempTableEntryList = null;

    /** A list of TempTableEntry variables that use a tempTable row (only used for variables of type 'Insert'*/
    private List _tempTableEntryInsertList = null;

    /** Keeps track of how many batches have been sent by the application*/
    protected int _currentBatchNumber = 1;

    /** Each statemet only uses one Instance key */
    protected int _instanceKey;
    
    /** Keeps track weather the instance key has been used*/
    private boolean _instanceKeyUsed = false;
    
    /** Holds the entry for instanceKey if a key is used*/
    private TempTableEntry _instanceEntry = null;
    
	/** A list of the view statements to be run for an application Statement */
    private SqlViews _sqlViews = null;
    
    /* Flag to escape a Unicode character when setting a String variable*/
    protected boolean _escapeUnicodeForStringVariables = false;
    
    /* Caches the delete stmt for tempTable*/
    private String _deleteSql = null;
    
    /* Caches the delete prepared stmt for tempTable*/
    private PreparedStatement _deleteStmt = null;

    /**
     * Constructor
     * 
     * @param session - the session to work with.
     */
    public SqlGlobalCollection( final ExtractorSession session )
    {
        _session = session;
        _instanceKey = NONE; //derived when we need it later
    }

    public boolean needsTempTable()
    {
    	// Insert-list entries count here but not in hasExternalDataEntries. The temp table is
    	// therefore checked even when only var type 4 variables are registered.
    	return hasExternalDataEntries() || hasEntries( _tempTableEntryInsertList );
    }
    
    public boolean hasExternalDataEntries()
    {
    	// An instance key alone counts as external data, because registerSetupStatements adds an
    	// instance entry for it.
    	return hasEntries( _tempTableEntryList ) || _instanceKey != NONE;
    }
    
    private boolean hasEntries( List list )
    {
    	return list != null && !list.isEmpty();
    }
    /**
     * Initialises the SQlGlobalCollection before the query is executed
     * The tempTable statements are prepared.
     * Sql-views are created.
     * @throws XQueryException
     */
    public void init( ExtractorPragma pragmas ) throws XQueryException
    {
    	// The temp table is checked before registerSetupStatements prepares the insert and delete
    	// statements for it. The view Statement must exist before createViews, because AddBatchSql
    	// asserts it is not null.
    	if ( needsTempTable() )
    	{
    		_session.factory.checkTempTable( _session, pragmas );
    	}
    	
        if ( _sqlViews != null )
        {
            // This one Statement is used for every view create, re-create and drop. It is closed
            // in close().
            _viewJdbcStmt = CreateJdbcStmt( _session.extrConn.getJDBCConnection() );
        }

        registerSetupStatements( pragmas );
        
        if ( _sqlViews != null )
        {
        	_sqlViews.createViews();
        }
    }
    
    public List explainGetTempTableEntryList()
    {
    	return _tempTableEntryList;
    }
    
    public List explainGetViews()
    {
        if ( _sqlViews != null )
        {
        	return _sqlViews._views;
        }
        return null;
    }
    
    public String explainGetTempTableName() throws XQueryException
    {
    	return _session.factory.getTempTableName( _session );
    }
    
    /**
     * Check if the external variable stored in tempTable is already known
     * to the SQL compiler.
     * If not a new entry for the variable is created
     * @param tempTable a TempTable element Node in the algebra
     * @throws XQueryException
     */
    public void checkEntry( TempTable tempTable, ExtractorPragma pragmas ) throws XQueryException
    {
        if ( !createsTempTableForExtVar( tempTable ) )
        {
        	// To avoid unneccessary writes to tempTable we check
        	// if we can use the instanceKey or if table should
        	// contain a new key value
        	int uniqueKey = getNewEntryKey( tempTable );
        	
            // Var type 4 entries are kept apart and never get a prepared insert. The
            // TempTableEntry constructor asserts that it is never built for this type.
            if ( tempTable.getExternalVariable().getVarType() == ExternalVariable.INTERNAL_BINDMARKER_UTEMPTABLE )
            {
                if( _tempTableEntryInsertList == null )
                {
                    _tempTableEntryInsertList = AlgebraTools.CreateList();
                }
                _tempTableEntryInsertList.add( new TempTableInternalEntry(tempTable, uniqueKey));
            }
            else
            {
                if( _tempTableEntryList == null )
                {
                	createTempTableList();
                }
                _tempTableEntryList.add( new TempTableEntry(tempTable, uniqueKey));
            }
        }
    }
    
    /**
     * Sets a flag for the SQLGlobalCollection to indicate that
     * Unicode characters that need to be escaped should be escaped.
     * In addition the SqlGlobalCollection escapes the String variables.
     * @see #preprocessVariable(String, Object, int)
     */
    public void setEscapeUnicodeForStringVariables()
    {
    	_escapeUnicodeForStringVariables = true;
    }
    
    /**
     * Common preprocessing for variables being set.
     * In this superclass it only escapes UnicodeChars if this
     * behaviour has been turned on.
     * @param varName the name of the variable (ignored)
     * @param varValue the value 
     * @param varType the type of the variable (ignored)
     * @return a potentially escaped version of varValue
     * @see #setEscapeUnicodeForStringVariables()
     */
    public Object preprocessVariable(String varName, Object varValue, int varType)
    {
    	// Only a top-level String is escaped here. Elements of an Object[] are returned unchanged.
    	if ( _escapeUnicodeForStringVariables )
    	{
    		//escape strings only
    		if ( varValue instanceof java.lang.String )
    		{
    			varValue = GenericSqlVisitor.StringEscapeUCS2Chars((java.lang.String) varValue );
    		}
    	}
    	else
    	{
        	assert !_escapeUnicodeForStringVariables || doesNotContainString( varValue );
    	}
    	return varValue;
    }
    
    /**
     * This returns false for a String, a String[], or an Object[] holding any String. It returns
     * true otherwise, including for null.
     */
    private boolean doesNotContainString( Object varValue )
    {
		if ( varValue instanceof java.lang.String )
		{
			return false; // string always neeeds to be escaped
		}
		
		if ( varValue instanceof java.lang.String[] )
		{
			return false; // always needs to be escaped
		}
		
		if ( varValue instanceof Object[] )
		{
			for ( int i=0; i< ((Object[]) varValue).length; i++ )
			{
				if ( ((Object[]) varValue)[i] instanceof java.lang.String )
				{
					return false; //need to be escaped
				}
			}
		}
		return true; 
    }
    
    /**
     * Called after having set an external variable to set
     * the corresponding TempTableEntries.
     * @param varName the name of the external variable
     * @param varValue the value of the external variable
     * @return true if an entry for the external variable exists
     * @throws XQueryException
     */
    public boolean setExternalVariableTempTables( String varName, final Object varValue ) throws XQueryException
    {
        boolean foundExtVar = false;
        if ( _tempTableEntryList != null )
        {
            Iterator iter = _tempTableEntryList.iterator();
            while(iter.hasNext())
            {
                TempTableEntry tempTableEntry = (TempTableEntry) iter.next();
                // The match uses the name only, so every part of a multi-part variable receives
                // the same value. The method returns false when no entry matches or no entries
                // exist.
                if ( tempTableEntry._externalVariableInfo.getVarName().equals( varName ))
                {
                    foundExtVar = true;
                    tempTableEntry.setExternalVariable( varValue );
                }
            }
        }
        return foundExtVar;
    }
    
    /**
     * Get the current batch number that will be sent to the SQL optimizer
     * @return the current batch number
     */
    public int getCurrentBatchNumber()
    {
        return _currentBatchNumber;
    }
    
    /**
     * Utility function for SQL components addBatch.
     * @throws XQueryException
     */
    public void addBatch() throws XQueryException
    {
        // An instance key is either in the entry list already or was claimed by a batch variable.
        assert _instanceEntry != null || _instanceKey == NONE || _instanceKeyUsed;
        if ( _instanceEntry != null )
        {
        	// Binds the instance row for this batch, with the fixed value 1, before the batch
        	// check below runs and before the batch number advances.
        	_instanceEntry.setExternalVariable( new Integer( 1 ));
        }
        
        checkAllExternalVariablesAreSetForThisBatch();
        
        // The number is raised before entries are reset, so every row queued after this call binds
        // the new number. For example, rows set before the first addBatch carry 1 and the next
        // rows carry 2.
        _currentBatchNumber++;
        // Reset the batch flags
        if ( _tempTableEntryList != null )
        {
            Iterator iter = _tempTableEntryList.iterator();
            while( iter.hasNext() )
            {
                TempTableEntry tempTable = (TempTableEntry) iter.next();
                // Batch variables move to START_NEW_BATCH. Non-batch entries keep their state.
                tempTable.addBatch();
            }
        }
    }
    
    /**
     * Utility function for SQL components commit. Checks that all the external variables 
     * have a value set and then executes the pending inserts into tempTable.
     * @throws XQueryException
     */
    public void checkAndCommit() throws XQueryException
    {
        // Only non-batch variables are required to be set here. Batch variables are checked per
        // batch in addBatch.
        if ( _tempTableEntryList != null )
        {
            checkAllExternalVariablesAreSet();
            
            Iterator iter = _tempTableEntryList.iterator();
            while(iter.hasNext())
            {
                TempTableEntry tempTable = (TempTableEntry) iter.next();
                tempTable.commit();
            }
        }
    
        // Now set up any views which depend on external variables.
        if (_sqlViews != null )
        {
            // Deferred views are built after the tempTable inserts have run and the external
            // variables have values.
            _sqlViews.createViewsWithBindMarkers();
        }
    }
    
    /**
     * Delete entries from tempTable and removes local Entries
     * @throws XQueryException
     */
    public void clearParameters() throws XQueryException
    {
    	// Rows are removed from the database first, then the queued inserts, and the batch number
    	// restarts at 1.
    	if (_deleteStmt != null )
    	{
        	try
        	{
        		_logger.log( "Running " + _deleteSql );
        		_deleteStmt.execute();
        	}
        	catch( SQLException ex )
        	{
        		_logger.log( "Failed to delete values from tempTable err: " + ex.getMessage() );
        		throw new XQueryException( "EX0006", ExtractorMessage.Messages, "Unable to delete values from tempTable", ex );
        	}
    	}
        if ( _tempTableEntryList != null )
        {
            Iterator iter = _tempTableEntryList.iterator();
            while(iter.hasNext())
            {
                TempTableEntry tempTableEntry = (TempTableEntry) iter.next();
                tempTableEntry.clearValues();
            }
        }
        
        _currentBatchNumber = 1;
    }

    /**
     * Checks if we don't need to add another TempTable entry 
     * for variable. This may happen when an external
     * variable is used in many algebra-trees.
     * @param tempTableNode algebra TempTable node to compare
     * @throws XQueryException
     */
    boolean createsTempTableForExtVar( final TempTable tempTableNode ) throws XQueryException
    {
        // The list is chosen by var type, so the same name and part can appear once in each list.
        // Within a list, a variable is identified by its name and part together.
        List tempTableEntryList = (tempTableNode.getExternalVariable().getVarType() == ExternalVariable.INTERNAL_BINDMARKER_UTEMPTABLE )
				                  ? _tempTableEntryInsertList : _tempTableEntryList;
        if ( tempTableEntryList != null )
        {
            String extVarName = tempTableNode.getExternalVariable().getVarName();
            int part = tempTableNode.getExternalVariable().getPart();
            Iterator iter = tempTableEntryList.iterator();
            while(iter.hasNext())
            {
                TempTableInternalEntry tempTableEntry = (TempTableInternalEntry) iter.next();
                if ( tempTableEntry._externalVariableInfo.getVarName().equals( extVarName ) &&
                		tempTableEntry._externalVariableInfo.getPart() == part) 
                {
                	// check if we don't mix normal variables & batch variables
                	assert tempTableEntry._isBatchVariable == tempTableNode.isBatchVariable() :
                								      "Mixing batch and normal external variables for " + extVarName ;
                    return true; // we don't need a different TempTableEntry for each instance  
                }
            }
        }
        return false;
    }

    /**
     * Key value that is used to write the value of an external variable to tempTable.
     * @param tempTableNode algebra TempTable node to compare
     * @return the key value used by the variable
     * @throws XQueryException
     */
    int getKeyValueForExtVarName( final TempTable tempTableNode ) throws XQueryException
    {
        // This throws when checkEntry has not registered the node. checkEntry must therefore run
        // for every TempTable node before its key is asked for.
        List tempTableEntryList = (tempTableNode.getExternalVariable().getVarType() == ExternalVariable.INTERNAL_BINDMARKER_UTEMPTABLE )
                				? _tempTableEntryInsertList : _tempTableEntryList;
        if ( tempTableEntryList != null )
        {
            Iterator iter = tempTableEntryList.iterator();
            while(iter.hasNext())
            {
                TempTableInternalEntry tempTableEntry = (TempTableInternalEntry) iter.next();
                if ( tempTableEntry._externalVariableInfo.getVarName().equals( tempTableNode.getExternalVariable().getVarName() ) &&
                							tempTableEntry._externalVariableInfo.getPart() == tempTableNode.getExternalVariable().getPart())
                {
                    return tempTableEntry._keyValueInTempTable;
                }
            }
        }
        throw new XQueryException( "EX0006", ExtractorMessage.Messages, "No TempTable entry for external variable found: " +
        												tempTableNode.getExternalVariable().getVarName() );
    }
    
    public void close() throws XQueryException
    {
        // Insert statements are closed first. The views are then dropped while _viewJdbcStmt is
        // still open, because dropViewsAndClose runs its drop statements on it. Only after that
        // are the statements closed and nulled.
        try
        {
        closeTempTableStatements();
    	
        // Now drop the views.
        if ( _viewJdbcStmt != null && _sqlViews != null )
        {
            _sqlViews.dropViewsAndClose();
            _sqlViews = null;
        }
        }
        finally
        {

        // Ensure that the JDBCStatement has closed - should not normally be needed
        // if the code that created the Statements is working correctly.
        try
        {
            CloseStmt( _viewJdbcStmt );
        }
        finally
        {
            CloseStmt( _deleteStmt );
        }
        
        _viewJdbcStmt = null;
        _deleteStmt = null;
        }
    }
    
    /**
     * Allocate a new TempTableList
     */
    private void createTempTableList() throws XQueryException
    {
        _tempTableEntryList = AlgebraTools.CreateList();
    }

    int tempTablesInstancesKeyValue()
    {
    	return _instanceKey;
    }
    
    /**
     * Adds the entry for the instance key if it is needed.
     * Creates SQL insert-statements to write values of the external variables
     * to tempTable and to delete the values from tempTable.
     * @throws XQueryException
     */
    private void registerSetupStatements( ExtractorPragma pragmas ) throws XQueryException
    {
    	//Check if instanceKey should be added to _tempTableList
    	if ( _instanceEntry == null && _instanceKey != NONE && !_instanceKeyUsed )
    	{
    		// The instance key gets its own entry only when no batch variable claimed it in
    		// getNewEntryKey. The null check on _instanceEntry keeps a repeated call from adding a
    		// second instance entry.
    		TempTable tt = new TempTable( "inst", 0, 15, 0, 5 );
    		tt.setNeedsKeyValue();
    		_instanceEntry = new TempTableEntry( tt, _instanceKey );
            if( _tempTableEntryList == null )
            {
            	createTempTableList();
            }
            _tempTableEntryList.add( _instanceEntry );
    	}

    	// Used to check whether to prepend with a , and for temptable delete
    	StringBuffer keys = new StringBuffer( "" );
    	boolean first = true;
    	
    	if ( _tempTableEntryInsertList != null )
    	{
    		final int maxI = _tempTableEntryInsertList.size();
    		for ( int i = 0; i< maxI; i++ )
    		{
	            TempTableInternalEntry tempTableEntry = (TempTableInternalEntry) _tempTableEntryInsertList.get( i );
	            if ( first )
	            	first = false;
	            else
	            	keys.append( ", " );
	            // Entries in the insert list get no prepared insert statement. Their keys only
	            // feed the delete statement, so their rows are still removed by clearParameters.
	            keys.append( tempTableEntry._keyValueInTempTable  );
    		}
    	}
        if ( _tempTableEntryList != null )
        {
    		final int maxI = _tempTableEntryList.size();
    		for ( int i = 0; i< maxI; i++ )
    		{
	            TempTableEntry tempTableEntry = (TempTableEntry) _tempTableEntryList.get( i );
	            // Prepared statements are created once per init. close() nulls them, so the assert
	            // holds again after close.
	            assert tempTableEntry._preparedInsertStmt == null: "There shouldn't be an existing prepared statement";
	            tempTableEntry._insertStmt = new SqlFragment( null,
	            		  _session.factory.getTempTableInsertStmt( _session, pragmas, tempTableEntry, tempTableEntry._keyValueInTempTable ));
	            tempTableEntry._preparedInsertStmt = CreateJdbcPrepStmt( _session.extrConn.getJDBCConnection(), 
	            		  														tempTableEntry._insertStmt.getSqlStmt().toString() );
	            if ( first )
	            	first = false;
	            else
	            	keys.append( ", " );
	            keys.append( tempTableEntry._keyValueInTempTable  );
    		}
        }
        // first is false once any key was appended. The keys go into the SQL text as literals
        // rather than bind markers. For example, keys 7, 9 and 12 give the factory's delete text
        // followed by "(7, 9, 12)". With no entries, no delete statement is prepared and
        // clearParameters skips the delete.
        if( !first ) //meaning !(isempty()) because we track if we should prepend with comma
        {
	        // Create the delete Statement after the localVariableEntries
	        StringBuffer sql = new StringBuffer( _session.factory.getTempTableDeleteStmt( _session ));
	        sql.append("(" );
	        sql.append( keys );
	        sql.append( ")" );
	        _deleteSql = sql.toString();
	        _deleteStmt = CreateJdbcPrepStmt( _session.extrConn.getJDBCConnection(), _deleteSql );
        }
    }
    
    /**
     * Closes the statements that insert the temp-table values 
     * @throws XQueryException
     */
    private void closeTempTableStatements() throws XQueryException
    {
        if ( _tempTableEntryList != null )
        {
            Iterator iter = _tempTableEntryList.iterator();
            while(iter.hasNext())
            {
                TempTableEntry tempTableEntry = (TempTableEntry) iter.next();
                CloseStmt( tempTableEntry._preparedInsertStmt );
                tempTableEntry._preparedInsertStmt = null;
            }
        }
    }
    
    /**
     * Checks that all external variables have been set 
     * @throws XQueryException
     */
    private void checkAllExternalVariablesAreSet() throws XQueryException
    {
        if ( _tempTableEntryList != null )
        {
            Iterator iter = _tempTableEntryList.iterator();
            while(iter.hasNext())
            {
                TempTableEntry tempTable = (TempTableEntry) iter.next();
                if ( !tempTable._isBatchVariable && tempTable._state == TempTableEntry.NO_VALUES_SET )
                {
                    throw new XQueryException( "EX0046", ExtractorMessage.Messages, tempTable.getVarName());
                }
            }
        }
    }

    
    /**
     * Checks that all external batch variables have been set 
     * for this particular batch
     * @throws XQueryException
     */
    private void checkAllExternalVariablesAreSetForThisBatch() throws XQueryException
    {
        if ( _tempTableEntryList != null )
        {
            Iterator iter = _tempTableEntryList.iterator();
            while(iter.hasNext())
            {
                TempTableEntry tempTable = (TempTableEntry) iter.next();
                if ( tempTable._isBatchVariable && tempTable._state != TempTableEntry.VALUES_SET_CURRENT_BATCH )
                {
                    throw new XQueryException( "EX0046", ExtractorMessage.Messages, tempTable.getVarName());
                }
            }
        }
    }
    
    /**
     * Generates a key value to be used with the TempTable entry for
     * an external variable.
     * Assumes that the caller has checked that the entry does not
     * exist already
     * @param tempTableNode the algebra TempTable node of the variable
     * @return the key value for the entry
     */
    private int getNewEntryKey( final TempTable tempTableNode )
    {
    	// We can use the instancekey if the variable is a batch variable
    	// of normal type & the instancekey has not been used yet
    	if (  tempTableNode.isBatchVariable() 
    			&& ( tempTableNode.getExternalVariable().getVarType() != ExternalVariable.INTERNAL_BINDMARKER_UTEMPTABLE ) 
    			&& !_instanceKeyUsed 
    			&& _instanceKey != NONE )
    	{
    		// Only the first batch variable whose type is not 4 takes the instance key. Every
    		// later variable falls through and gets a fresh unique key from the connection.
    		tempTableNode.setNeedsKeyValue();
    		_instanceKeyUsed = true;
    		return _instanceKey;
    	}
    	// In all other cases we need a special key to write to tempTable with
    	return _session.extrConn.getUniqueTempTableKey();
    }
    
    /**
     * Gets key to use with tempTable
     * Note: should only be called once per instance
     * @return int the new instance key
     */
    int getInstanceKey()
    {
    	if ( _tempTableEntryList != null && !_tempTableEntryList.isEmpty() )
    	{
    	}
    	// Each call takes a new key from the connection and lets one batch variable claim it
    	// again. Entries already built keep the key they were given.
    	_instanceKey = _session.extrConn.getUniqueTempTableKey();
    	_instanceKeyUsed = false; //reset state
    	return _instanceKey;
    }

    
    /**
     * Inner class to hold data needed to identify temp table entries.
     * It can be used to create the SQL statements ( see [insert
     * table-entry]* ) to write the variables  for batches into table 
     * tempTables
     */
    public class TempTableInternalEntry
    {
        final ExternalVariable _externalVariableInfo;
        final boolean _isBatchVariable;
        
        // The unique key value of this specific instance of the variable
        // in table tempTable
        final int _keyValueInTempTable;
        
        /* Whether a key column value is bound for each inserted row */
        protected boolean _keysAreUsed;
        
        /**
         * Constructor
         * @param tempTableNode is the node in the Algebra used to determine the rest of the data required.
         * @param keyValueInTempTable the key value of the tempTable entry
         * @throws XQueryException
         */
        public TempTableInternalEntry( final TempTable tempTableNode, final int keyValueInTempTable )
        					throws XQueryException
        {
        	
            assert tempTableNode != null;
            _externalVariableInfo = tempTableNode.getExternalVariable();
            _isBatchVariable = tempTableNode.isBatchVariable();
            _keysAreUsed = tempTableNode.keysAreUsed();
            _keyValueInTempTable = keyValueInTempTable;
        }

        public String getVarName()
        {
        	return _externalVariableInfo.getVarName();
        }
        
        public int getVarType()
        {
        	return _externalVariableInfo.getVarType();
        }
        
        public int getXQType()
        {
        	return _externalVariableInfo.getXType();
        }

        public int getXQuantifier()
        {
        	return _externalVariableInfo.getXQuantifier();
        }
        
        @Override
        public String toString()
        {
            StringBuffer strBuff = new StringBuffer();
            strBuff.append("Var "+_keyValueInTempTable + ": " +  getVarName() + "_" + _externalVariableInfo.getPart() );
            if ( _externalVariableInfo.isSequence() ) strBuff.append(" sequence");
            if ( _isBatchVariable ) strBuff.append(" batch");
            return strBuff.toString();
        }
    }

    /**
     * Inner class to hold data needed to identify a temp table entry.
     * It can be used to create the SQL statements ( see [insert
     * table-entry]* ) to write the variables  for batches into table 
     * tempTables
     */
    public class TempTableEntry extends TempTableInternalEntry
    {
        /* Insert (prepared) statement to insert a value into the appropriate tempTable row.
           The inserts are batched and executed during commit processing. */
        SqlFragment _insertStmt;
        PreparedStatement _preparedInsertStmt;

        // The state of this variable during batch processing
        int _state; 

        // The variable does not have its value set yet (ex: a new batch cycle)
        public final static int NO_VALUES_SET = 1; 
        // The variable (not a batch variable) has its value set
        public final static int VALUES_SET = 2;
        // The variable has its value set for the current batch
        public final static int VALUES_SET_CURRENT_BATCH = 3;
        // A new batch is starting so reset the variable ready for the next batch.
        public final static int START_NEW_BATCH = 4;
        // the values have been committed.
        public final static int VALUES_COMMITED = 5;

        /**
         * Constructor
         * 
         * @param tempTableNode is the node in the Algebra used to determine the rest of the data required.
         * @param keyValueInTempTable the key value of the tempTable entry
         * @throws XQueryException
         */
        public TempTableEntry( final TempTable tempTableNode, final int keyValueInTempTable )
        											throws XQueryException
        {
        	super( tempTableNode, keyValueInTempTable );
            assert tempTableNode != null;
            assert tempTableNode.getExternalVariable().getVarName() != null ;
            assert tempTableNode.getExternalVariable().getVarType() != ExternalVariable.INTERNAL_BINDMARKER_UTEMPTABLE;
            // An entry with a prepared insert is only built for batch variables or sequences.
            assert tempTableNode.isBatchVariable() || tempTableNode.getExternalVariable().isSequence(); // atomics only part of sequence.
            // A key column is bound only for sequences or for the entry that holds the instance
            // key.
            assert !tempTableNode.keysAreUsed() || ( tempTableNode.keysAreUsed()
            											&& ( tempTableNode.getExternalVariable().isSequence() || _keyValueInTempTable == _instanceKey ) ) ;
            _state = NO_VALUES_SET;
        }

        private void bindValue( final int pos, Object varValue, final int sqlType ) throws XQueryException
        {
        	// escape only if requested
        	if ( _escapeUnicodeForStringVariables && varValue instanceof java.lang.String )
        	{
        		varValue = GenericSqlVisitor.StringEscapeUCS2Chars((java.lang.String) varValue);
        	}
            try
            {
            	if ( sqlType == Types.OTHER ) //setObject does not seem to accept the XQuery types
            	{
            		_preparedInsertStmt.setObject( pos, varValue );
            	}
            	else
            	{
            		_preparedInsertStmt.setObject( pos, varValue, sqlType );
            	}
            }
            catch( SQLException ex )
            {
                _logger.log( THIS_CLASS, "setValue", 
                		"Failed to bind value for var " + getVarName() + " at pos " + pos );
                throw SqlUtil.createXQueryException( "EX5100", ExtractorMessage.Messages, ex );
            }
        }

        private void bindInt( final int pos, final int varValue ) throws XQueryException
        {
            try
            {
            	_preparedInsertStmt.setInt( pos, varValue );
            }
            catch( SQLException ex )
            {
                _logger.log( THIS_CLASS, "setInt", 
                		"Failed to bind int value for var " + getVarName() + " at pos " + pos );
                throw SqlUtil.createXQueryException( "EX5100", ExtractorMessage.Messages, ex );
            }
        }
        
        public SqlFragment explainGetInsertStmt()
        {
        	return _insertStmt;
        }
        
        public ExternalVariable explainTempTableNode()
        {
        	return _externalVariableInfo;
        }
        
        /**
         * Insert a single value into the preparedStmt
         * @param value
         * @param sqlType
         * @param key
         * @throws XQueryException
         */
        private void insertValue( Object value, int sqlType, int key ) throws XQueryException
        {
        	// Columns are bound in a fixed order: the value (skipped for var type 5), then the
        	// batch number for batch variables, then the key when keys are used. For example, a
        	// batch variable with keys puts the value at 1, the batch number at 2 and the key at
        	// 3. The insert statement from the factory must list its markers in this same order.
        	int pos = 1;
        	
        	if ( _externalVariableInfo.getVarType() != ExternalVariable.INTERNAL_BATCH_ITERATION )
        	{
        		if ( _externalVariableInfo != null && _externalVariableInfo.getVarType() == ExternalVariable.EXTERNAL_BINDMARKER_ROWELEMENT )
	    		{
	    			if ( value != null )
	    			{
	    				// The value is a node; its key value for this part is written to tempTable
	    	            assert value instanceof NodeId;
	    	            assert ((NodeId) value).getTreeId() == _externalVariableInfo.getTreeId() 
	    	            			: "Wrong value var " + getVarName() + " nodeId " + value + 
	    	            				" expected " + _externalVariableInfo.getTreeId();
	    				assert ((NodeId) value).getKeysValues().length == 1; //currently only support that we use 1 key for idRef
	    				// Only the first key tuple is read, and its column is chosen by the
	    				// variable's part. For example, part 1 reads keysValues[0][1].
	    				Object keyValue = ((NodeId) value).getKeysValues()[ 0 ][ _externalVariableInfo.getPart() ];
	                    bindValue( pos , keyValue , sqlType );
	    			}
	    			else
	    			{
	    				// if value is null then we are inserting a row for the instance value.
	    				if ( _keyValueInTempTable == _instanceKey )
	    				{
		    				bindValue( pos, null, sqlType );
	    				}
	    			}
	    		}
	    		else
	    		{
	    			bindValue( pos, value, sqlType );
	    		}
	    		pos++;
	    	}

	        if ( _isBatchVariable )
	        {
		        bindInt( pos, _currentBatchNumber );
		        pos++;
	        }
	        
	        if( _keysAreUsed )
	        {
	        	bindInt( pos, key  );
	        }
	
	        try
	        {
	            // The row is only queued here. It reaches the database in commit() through
	            // executeBatch.
	            _preparedInsertStmt.addBatch();
	        }
	        catch( SQLException ex )
	        {
	            _logger.log( THIS_CLASS, "setExternalVariable", "Failed to add insert value for variable " + getVarName() );
	            throw SqlUtil.createXQueryException( "EX5100", ExtractorMessage.Messages, ex );
	        }
        }
        
        private void insertArrayValue( Object[] value, int sqlType ) throws XQueryException
        {
            final int maxI = value.length;
            for( int i = 0; i < maxI; i++ )
            {
            	assert value[ i ] != null : "null value not allowed in array value";
                // Keys are 1-based positions in the array. For example, three values are written
                // with keys 1, 2 and 3.
                insertValue( value[ i ], sqlType, i+1  );
            }
        }
        
        public void commit() throws XQueryException
        {
        	// Entries that were never set are skipped, so no empty batch is executed for them.
        	if ( _state != NO_VALUES_SET )
        	{
	            try
	            {
	                _preparedInsertStmt.executeBatch();
	                _state = VALUES_COMMITED;
	            }
	            catch( BatchUpdateException ex )
	            {
	                _logger.log( THIS_CLASS, "setExternalVariable", 
	                		"Failed to add execute batch for variable " + getVarName() + ", updateCounts " + ex.getUpdateCounts());
	                throw SqlUtil.createXQueryException( "EX5100", ExtractorMessage.Messages, ex );
	            }
	            catch( SQLException ex )
	            {
	                _logger.log( THIS_CLASS, "setExternalVariable", 
	                		"Failed to add execute batch for variable " + getVarName() );
	                throw SqlUtil.createXQueryException( "EX5100", ExtractorMessage.Messages, ex );
	            }
        	}
        }

        public void clearValues() throws XQueryException
        {
            // The state is reset before clearBatch, so the entry counts as unset even if clearing
            // fails. This must run before close(), which nulls the prepared statement.
            _state = NO_VALUES_SET;
            try
            {
                _preparedInsertStmt.clearBatch();
            }
            catch( SQLException ex )
            {
                _logger.log( THIS_CLASS, "setExternalVariable", "Failed to clear values for variable " + getVarName() );
                throw SqlUtil.createXQueryException( "EX5100", ExtractorMessage.Messages, ex );
            }
        }

        /**
         * Called to set the external variable for the tempTable entry.
         * Uses a prepared statement to actually do the work.
         * 
         * @param value
         * @throws XQueryException
         */
        public void setExternalVariable(Object value)
                throws XQueryException
        {
            assert _preparedInsertStmt != null;
            // The JDBC type is derived from the variable's XQuery type. INTEGER is used only when
            // there is no variable info.
            final int sqlType = ( _externalVariableInfo == null ) ? Types.INTEGER :
            							 SqlUtil.MapAtomic2JDBCType( _externalVariableInfo.getXType() );

            // A batch variable may be set only once per batch. addBatch moves it on to
            // START_NEW_BATCH so it can be set again.
            assert _state != VALUES_SET_CURRENT_BATCH  : "Variable already bound" + ( _isBatchVariable ? " during current batch" : "");
            
            // The state is set before any value is bound. A later failure in this method still
            // leaves the entry counted as set.
            _state = _isBatchVariable ? VALUES_SET_CURRENT_BATCH : VALUES_SET;

            switch (_externalVariableInfo.getXQuantifier() )
            {
                // A null value is rejected here. Otherwise control falls through to the case below
                // and shares its handling.
                case 0 :
                	if ( value == null )
                	{
                        throw new XQueryException( "EX0006", ExtractorMessage.Messages,
                                "The value for the external variable " + getVarName() + " cannot be null" );
                	}
                case 1 : // falling thru
                {
                	// A null value queues a row only for the instance entry or when the variable
                	// needs a null row. In every other case nothing is queued, but the state above
                	// still counts the variable as set.
                	if ( value != null ||
							 _keyValueInTempTable == _instanceKey || _externalVariableInfo.needsNullValueInserted() )
                	{
                		insertValue( value, sqlType, 1 );
                	}
                	break;
                }
                
                case 2 :
                	if ( value == null )
                	{
                        throw new XQueryException( "EX0006", ExtractorMessage.Messages,
                                "The value for the external variable " + getVarName() + " cannot be null" ); 
                	}
                case 3 : // falls thru
                {
                	// Only null or an Object[] is accepted. A String[] also passes, because it is
                	// an Object[]. A single non-array value raises EX0045.
                	if ( value == null || value instanceof Object[])
                	{
                		final Object[] valueArr = (Object[]) value;
	                    // An empty array is handled exactly like null.
	                    if ( value != null && valueArr.length > 0 )
	                    {
	                        insertArrayValue( valueArr, sqlType );
	                    }
	                    else 
	                    {
	                    	// Insert a single null row for the instance key or when the variable needs one
	                        if ( _keyValueInTempTable == _instanceKey || _externalVariableInfo.needsNullValueInserted() ) 
	                        {
	                        	insertValue( null, sqlType, 1 );
	                        }
	                    }
                	}
                	else
                	{
                        throw new XQueryException( "EX0045", ExtractorMessage.Messages, getVarName() );
                	}
                	break;
                }              
                    
                default:
                    assert (false);
            }        
        }

        public void addBatch() throws XQueryException
        {
            if ( _isBatchVariable )
            {
                assert _state == VALUES_SET_CURRENT_BATCH : "no values set in current batch for variable " + getVarName();
                _state = START_NEW_BATCH;
            }
        }

        @Override
        public String toString()
        {
            return super.toString() + "\n" + _insertStmt.getSqlStmt();
        }
    }

    public class SqlViews
    {
        /**
         * Store the SQL statements for creating and dropping a view for 
         * retrieving the data of a relation
         * 
         * @param relationName - name of table/view  that is retrieved
         * @param viewName  - the name of the internal view 
         * @param setupStmt - statment to setup the view
         * @param cleanupStmt - statment to clean up the view
         * @param bDependentViewHasBindMarkers - true if a view which this view is dependent on has bind markers.
         */
        public void addViewStmt( final String relationName, final String viewName, 
                        final SqlFragment setupStmt, final SqlFragment cleanupStmt,
                        final boolean bDependentViewHasBindMarkers )
        {
        	ViewStmt viewStmt;
            
            assert setupStmt != null;
            assert cleanupStmt != null;
            assert relationName != null && viewName != null;

            viewStmt = new ViewStmt( relationName, viewName, setupStmt, cleanupStmt );
            
            // A view whose setup has bind markers, or that depends on such a view, is deferred to
            // createViewsWithBindMarkers in checkAndCommit. All other views are created in init.
            if ( setupStmt.hasBindMarkers() || bDependentViewHasBindMarkers )
            {
                // If the statement has bind markers then it can only be run
                // once the external variables have been set.
                if ( _viewsWithBindMarkers == null )
                {
                	_viewsWithBindMarkers = AlgebraTools.CreateList();
                }
                _viewsWithBindMarkers.add( viewStmt );
            }
            else
            {
                if ( _views == null )
                {
                	_views = AlgebraTools.CreateList();
                }
                _views.add( viewStmt );
            }
        }

        /**
         * Checks if a view entry for the given relation name has already
         * been registered
         * A same view may be needed more than once because the algebra (subtrees)
         * are not integrated. 
         * @param relationName the name of the relation
         * @return the viewName of an existing entry or null if no such entry exists.
         */
        public String getViewName(final String relationName)
        {
            assert relationName != null;
            String viewName = null; 
        	// Views created in init are searched first, then the deferred views. The first exact
        	// name match wins.
        	viewName = searchView( _views, relationName ); 
            if( viewName == null)
            {
            	viewName = searchView( _viewsWithBindMarkers, relationName );
            }
            return viewName;
        }

        /**
         * Searches a list of views for the given relation name
         * @param viewStmtList list of view definition nodes
         * @param relationName name of the relation to search for
         * @return name of the view or null;
         */
        private String searchView( List viewStmtList, final String relationName )
        {
            if ( viewStmtList != null )
            {
            	final int maxI = viewStmtList.size();
                for ( int i=0; i<maxI; i++ )
                {
                	ViewStmt view = (ViewStmt) viewStmtList.get( i );
                    if( view._relationName.equals( relationName ))
                    {
                        return view._viewName;
                    }
                }
            }
            return null;
        }
        
        public void createViews() throws XQueryException
        {
            if ( _views != null )
            {
                Iterator iterator = _views.iterator();
                while( iterator.hasNext() )
                {
                    ViewStmt sql = (SqlGlobalCollection.SqlViews.ViewStmt) iterator.next();
                    AddBatchSql( _session, _viewJdbcStmt, sql._sqlSetupStmt.getSqlStmt().toString() );
                    // The view is marked as run when its statement is queued, before the batch
                    // executes.
                    sql._hasBeenRun = true;
                }
                
                // When batching is off, AddBatchSql has already run each statement and this call
                // does nothing.
                RunSqlBatch( _session, _viewJdbcStmt );
            }
        }
        
        public void createViewsWithBindMarkers() throws XQueryException
        {
            if ( _viewsWithBindMarkers != null )
            {
                Iterator iterator = _viewsWithBindMarkers.iterator();
                while( iterator.hasNext() )
                {
                    ViewStmt setup = (SqlGlobalCollection.SqlViews.ViewStmt) iterator.next();
                    // A view is re-created only when it has never run or a bound value changed
                    // since it last ran. Both statements go through RunSql, which executes each
                    // one at once, so the old view is dropped before the new one is created.
                    if ( !setup._hasBeenRun || setup._externalBindingsChanged )
                    {
                        if (setup._hasBeenRun)
                        {
                            RunSql( _viewJdbcStmt, setup._sqlCleanupStmt.getSqlStmt().toString() );
                        }
                        RunSql( _viewJdbcStmt, setup._sqlSetupStmt.getSqlStmt().toString() );
                    }
                    // Flags are cleared for every view, including those skipped. A view is
                    // therefore rebuilt next time only if setExternalVariable marks it again.
                    setup._externalBindingsChanged = false;
                    setup._hasBeenRun = true;
                }
               
                RunSqlBatch( _session, _viewJdbcStmt );
            }
        }

        /**
         * Drops any views that have been created
         */
        protected void dropViewsAndClose() throws XQueryException
        {
            assert _viewJdbcStmt != null : "Statement not yet registered";

            runDropStmts( _views );
            runDropStmts( _viewsWithBindMarkers );
        }
        
        
        private void runDropStmts( List viewStmtList ) throws XQueryException
        {
            if ( viewStmtList != null )
            {
                // Views are dropped in reverse order of registration, so a view registered later
                // is dropped before the ones registered ahead of it.
                for( int i = viewStmtList.size()-1; i >= 0; i-- )
                {
                	ViewStmt setup = (ViewStmt) viewStmtList.get( i );
                    if ( setup._hasBeenRun )
                    {
                        AddBatchSql( _session, _viewJdbcStmt, setup._sqlCleanupStmt.getSqlStmt().toString() );
                        // Clearing the flag means a second drop issues nothing for this view.
                        setup._hasBeenRun = false;
                    }
                }
                
                RunSqlBatch( _session, _viewJdbcStmt );
            }
        }

        /**
         * Called to set the external variable for the views which 
         * require the external data to be inlined.
         * @param name of the variable
         * @param value of the variable
         * @throws XQueryException
         */
        public void setExternalVariable( String name, Object value )
                throws XQueryException
        {
            if ( _viewsWithBindMarkers != null )
            {
                Iterator iter = _viewsWithBindMarkers.iterator();
                while( iter.hasNext() )
                {
                    ViewStmt setup = (SqlGlobalCollection.SqlViews.ViewStmt) iter.next();
                    List markers = setup._sqlSetupStmt.getBindMarkerInfoInlining();
                    if (markers != null)
                    {
                        for (int i = 0; i < markers.size(); i++)
                        {
                            SqlFragment.Marker marker = (SqlFragment.Marker) markers.get(i);
                            // Every marker with this name, in any deferred view, receives the
                            // value and flags its view for re-creation. Views without a matching
                            // marker are left as they are.
                            if (marker.getVarName().equals(name))
                            {
                                setup._externalBindingsChanged = true;
                                marker.setValue( value );
                            }
                        }
                    }
                }
            }
        }

        @Override
        public String toString()
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("========= SQLViews =============\n" );
            AppendListToStringBuffer( buffer, _views, "VIEW REQUEST" );
            AppendListToStringBuffer( buffer, _viewsWithBindMarkers, "VIEW INLINED BINDMARKERS REQUEST" );
            return buffer.toString();
        }

        /**
         * Inner Class holding the setup and cleanup statements of a view
         */
        public class ViewStmt
        {
            public String _relationName = null;
            public String _viewName = null;
            public SqlFragment _sqlSetupStmt = null;
            public SqlFragment _sqlCleanupStmt = null;
            public boolean _hasBeenRun = false;
            public boolean _externalBindingsChanged = false;

            /**
             * Constructor
             * @param relationName
             * @param viewName
             * @param setupStmt
             * @param cleanupStmt
             */
            public ViewStmt( final String relationName, final String viewName, 
            				   final SqlFragment setupStmt, final SqlFragment cleanupStmt )
            {
                _relationName = relationName;
                _viewName = viewName;
                _sqlSetupStmt = setupStmt;
                _sqlCleanupStmt = cleanupStmt;
                _hasBeenRun = false;
            }
            
            public SqlFragment explainGetSetupStmt()
            {
            	return _sqlSetupStmt;
            }
            
            @Override
            public String toString()
            {
                StringBuffer strBuff = new StringBuffer();
                strBuff.append("   --- SETUP STMT:" + _relationName + " -\n");
                strBuff.append( _sqlSetupStmt );
                strBuff.append("\n   --- DROP STMT -\n");
                strBuff.append( _sqlCleanupStmt );
                return strBuff.toString();
            }
        }
        
        /** A list of view statements to be run at the start of a application Statement */
        protected List _views = null;
        
        /** A list of view statements that have bind markers */
        private List _viewsWithBindMarkers = null;

    }

    public void addView( final String relationName, final String viewName, final SqlFragment setupStmt,
            			 final SqlFragment cleanupStmt, final boolean dependentViewHasBindMarkers )
    {
        // Views must be added before init. init opens the view Statement only when _sqlViews
        // already exists.
        if ( _sqlViews == null )
        {
            _sqlViews = new SqlViews();
        }
        _sqlViews.addViewStmt( relationName, viewName, setupStmt, cleanupStmt, dependentViewHasBindMarkers );
    }

    public String getViewName( String relationName )
    {
        if ( _sqlViews != null )
        {
        	return _sqlViews.getViewName( relationName );
        }
        return null;
    }

    /**
     * Called to set the external variable for the views which 
     * require the external data to be inlined.
     * @param name of the variable
     * @param value of the variable
     * @throws XQueryException
     */
    public void setExternalVariableViews( final String name, final Object value )
                    			throws XQueryException
    {
        if ( _sqlViews != null )
        {
            _sqlViews.setExternalVariable( name, value );
        }
    }
    
    @Override
    public String toString()
    {
    	StringBuffer buffer = new StringBuffer();
        buffer.append("========= SQLGlobalCollection =============\n" );
    	
        AppendListToStringBuffer( buffer, _tempTableEntryInsertList, "TEMP TABLES INSERT" );
        
        AppendListToStringBuffer( buffer, _tempTableEntryList, "TEMP TABLES" );
        
        if ( _deleteSql != null )
        {
        	buffer.append("--- DELETE STMT ---\n");
        	buffer.append( _deleteSql );
        }
        
        if ( _sqlViews != null )
        {
            buffer.append("\n");
            buffer.append( _sqlViews.toString() );
        }
        return buffer.toString();
    }
    
    static void AppendListToStringBuffer( StringBuffer strBuff, List list, String header )
    {
        if ( list != null )
        {
        	for ( int i=0; i<list.size(); i++)
        	{
        		strBuff.append("--- ");
        		strBuff.append( header );
        		strBuff.append(" #");
        		strBuff.append( i );
        		strBuff.append(" ---\n");
        		strBuff.append( list.get(i).toString() );
        		strBuff.append( "\n");
        	}
        }
    }
    
    /**
     * Writes out the values in the tempTables table for debugging purposes.
     * @throws XQueryException
     */
    public void debugPrintTempTableValues() throws XQueryException
    {
    	Logger logger = this._logger;
        // This runs only when logging is enabled. SQL errors are logged and dropped, so printing
        // can never fail the query.
        if ( logger.isLoggable() )
        {
        	// Only run the code if we are going to print it out.
        	
        	Connection jdbcCon = _session.extrConn.getJDBCConnection();
        	
        	String sql = "SELECT * FROM " + _session.factory.getTempTableName( _session ) + 
        							" ORDER BY RAINST, RAVAR, RAKEY";
        	logger.log( "TempTable:" );
        	
        	int rowCount = 0;
        	Statement jdbcStmt = null;

            try
            {
            	jdbcStmt = jdbcCon.createStatement();
            	ResultSet rs = jdbcStmt.executeQuery( sql );
                
                ResultSetMetaData rsMd = rs.getMetaData();
                
                int colCount = rsMd.getColumnCount();
                
                int currVar = 0;
                
                while(rs.next())
                {
                	logger.log( "RowCount " + (++rowCount));
                	for ( int i=0; i<colCount; i++)
                	{
                		Object value = rs.getObject( i+1 );
                		if ( value != null )
                		{
                    		String col = rsMd.getColumnName( i+1 ) +": " + value;
                    		
                    		// An integer in the first column is matched against entry keys and the
                    		// instance key to label the row.
                    		if ( i == 0 && value instanceof Integer )
                    		{
                    			currVar = ((Integer) value).intValue();
                    			if ( _tempTableEntryList != null )
                    			{
                    				TempTableEntry tempTableEntry;
                    	            Iterator iter = _tempTableEntryList.iterator();
                    	            while(iter.hasNext())
                    	            {
                    	                tempTableEntry = (TempTableEntry) iter.next();
                    	                if ( tempTableEntry._keyValueInTempTable == currVar )
                    	                {
                    	                	col += " var: " + tempTableEntry._externalVariableInfo.getVarName();
                    	                }
                    	            }
                    			}
                    			if ( currVar == _instanceKey )
                    			{
                    				col +=" instance";
                    			}
                    		}
                    		logger.log( col );
                    		if ( value instanceof String )
                    		{
                    			String hexValue = " hex(length " + ((String) value).length() + ") ";
                    			for ( int j=0; j< ((String) value).length(); j++)
                    			{
                    				// Each character is printed as its hex code. For example, "AB"
                    				// prints as 41 42.
                    				hexValue += Integer.toHexString( ((String) value).charAt( j )) + " ";
                    			}
                        		logger.log( hexValue );
                    		}
                		}
                	}
                }
                if ( rowCount == 0 )
                {
            		logger.log( "empty resultset" );
                }
                rs.close();
            }
            catch( SQLException ex )
            {
                _logger.log( "Debug failed " + ex.getMessage() );
                // just eat any error.
            }
            finally
            {
                if ( jdbcStmt != null )
                {
                    try
                    {
                        jdbcStmt.close();
                    }
                    catch( SQLException ex )
                    {
                        // just eat any error.
                    }
                }
            }
        }
    }
    
    /**
     * Run a SQL statement on a new JDBC statement.
     * 
     * @param session
     * @param sql
     * @throws XQueryException
     */
    public static void RunSql( ExtractorSession session, String sql ) throws XQueryException
    {
        assert session != null;
        assert sql != null;

        
        Statement jdbcStmt = CreateJdbcStmt( session.extrConn.getJDBCConnection() );
        
        try
        {
            RunSql( jdbcStmt, sql );
        }
        finally
        {
        
            CloseStmt( jdbcStmt );
        }
    }

    
    
    /**
     * Run a SQL statement passing in the jdbcStmt to use.
     * @param jdbcStmt
     * @param sql
     * @throws XQueryException
     */
    static void RunSql( Statement jdbcStmt, String sql ) throws XQueryException
    {
        assert jdbcStmt != null;
        assert sql != null;
        
        try
        {
            LogManager.getInstance().comEllefenXqueryExtractor.log( THIS_CLASS, "RunSql", "Running: " + sql );
        	jdbcStmt.execute( sql );
        }
        catch( SQLException ex )
        {
            LogManager.getInstance().comEllefenXqueryExtractor.log( THIS_CLASS, "RunSql", "Failed sql-stmt: " + sql );
            throw SqlUtil.createXQueryException( "EX5100", ExtractorMessage.Messages, ex );
        }
        
        LogWarnings( jdbcStmt );
    }


    static void AddBatchSql( ExtractorSession session,  Statement jdbcStmt, String sql ) throws XQueryException
    {
    	assert session != null;
        assert jdbcStmt != null;
        assert sql != null;
        
        // When the profile's 1025 flag is false, the statement runs at once and RunSqlBatch later
        // does nothing. Callers should pair AddBatchSql with RunSqlBatch either way.
        if ( session.sqlProfile.getBoolean( SqlProfileConfig.OPTION_SQL_SUPPORTS_JDBC_BATCH_UPDATES ) )
        {
            try
            {
                LogManager.getInstance().comEllefenXqueryExtractor.log( THIS_CLASS, "AddBatchSql", "Running: " + sql );
                jdbcStmt.addBatch( sql );
            }
            catch( SQLException ex )
            {
                LogManager.getInstance().comEllefenXqueryExtractor.log( THIS_CLASS, "AddBatchSql", "Failed sql-stmt: " + sql );
                throw SqlUtil.createXQueryException( "EX5100", ExtractorMessage.Messages, ex );
            }
            
            LogWarnings(jdbcStmt );
        }
        else
        {
        	// Batches not supported: run the statement directly.
        	RunSql( jdbcStmt, sql );
        }
    }
    
    static void RunSqlBatch( ExtractorSession session, Statement jdbcStmt ) throws XQueryException
    {
        assert session != null;
        assert jdbcStmt != null;
        
        if ( session.sqlProfile.getBoolean( SqlProfileConfig.OPTION_SQL_SUPPORTS_JDBC_BATCH_UPDATES ) )
        {
            try
            {
                jdbcStmt.executeBatch();
            }
            catch( SQLException ex )
            {
                LogManager.getInstance().comEllefenXqueryExtractor.log( THIS_CLASS, "RunSqlBatch", "Execute batch failed." );
                throw SqlUtil.createXQueryException( "EX5100", ExtractorMessage.Messages, ex );
            }
            
            LogWarnings(jdbcStmt );
        }
    }
    
    /**
     * Runs the statements as one batch if the SQL profile supports batches,
     * otherwise each statement is run on its own.
     * @param session
     * @param sql array with command texts
     * @throws XQueryException
     */
    public static void RunSqlBatch( ExtractorSession session, String[] sql ) throws XQueryException
    {
        assert session != null;
        assert sql != null;
        
        // With batching, all texts run on one new Statement. Without it, each text runs on its own
        // Statement.
        if ( session.sqlProfile.getBoolean( SqlProfileConfig.OPTION_SQL_SUPPORTS_JDBC_BATCH_UPDATES ) )
        {
            try
            {
                Statement jdbcStmt = session.extrConn.getJDBCConnection().createStatement();
                try
                {
                
                for ( int i = 0; i < sql.length; i++ )
                {
                    AddBatchSql( session, jdbcStmt, sql[ i ]);
                }

                RunSqlBatch( session, jdbcStmt );
                }
                finally
                {
                
                CloseStmt( jdbcStmt );
                }
            }
            catch( SQLException ex )
            {
                for ( int i = 0; i < sql.length; i++ )
                {
                    LogManager.getInstance().comEllefenXqueryExtractor.log( THIS_CLASS, "RunSqlBatch", "Failed batch sql-stmt:[" + i + "]: " + sql[ i ] );
                }
                throw SqlUtil.createXQueryException( "EX5100", ExtractorMessage.Messages, ex );
            }
        }
        else
        {
            for ( int i = 0; i < sql.length; i++ )
            {
                RunSql( session, sql[ i ] );
            }
        }
    }
    
    public static void LogWarnings( Statement stmt ) throws XQueryException
    {
        assert stmt != null;
        
        try
        {
    		// Warnings are read only when logging is enabled, so they are never fetched otherwise.
    		if ( LogManager.getInstance().comEllefenXqueryExtractor.isLoggable() )
    		{
                SQLWarning sqlWarning = stmt.getWarnings();
                while( sqlWarning != null )
                {
                    LogManager.getInstance().comEllefenXqueryExtractor.log( "SQL Warning:" + sqlWarning.toString() );
                    sqlWarning = sqlWarning.getNextWarning();
               	}
    		}
        }
        catch( SQLException ex )
        {
            throw SqlUtil.createXQueryException( "EX5100", ExtractorMessage.Messages, ex );
        }
    }

    static Statement CreateJdbcStmt( Connection connection ) throws XQueryException
    {
        assert connection  != null;

        try
        {
            return connection.createStatement();
        }
        catch( SQLException ex )
        {
            throw SqlUtil.createXQueryException( "EX5100", ExtractorMessage.Messages, ex );
        }
    }

    static PreparedStatement CreateJdbcPrepStmt( Connection connection, String sql ) throws XQueryException
    {
        assert connection != null;
        assert sql != null;

        try
        {
            return connection.prepareStatement( sql );
        }
        catch( SQLException ex )
        {
            throw SqlUtil.createXQueryException( "EX5100", ExtractorMessage.Messages, ex );
        }
    }
  
    /**
     * A null statement is ignored, so callers may pass fields that were never opened.
     */
    static void CloseStmt( Statement stmt ) throws XQueryException
    {
        if ( stmt != null )
        {
	        try
	        {
	            stmt.close();
	        }
	        catch( SQLException ex )
	        {
	            throw SqlUtil.createXQueryException( "EX5100", ExtractorMessage.Messages, ex );
	        }
        }
    }
}
