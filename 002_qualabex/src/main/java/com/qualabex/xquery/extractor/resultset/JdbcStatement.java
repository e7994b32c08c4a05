/*
 * Wraps one JDBC statement and its result set for the extractor, turning each SQLException into an
 * XQueryException. The factory picks the prepared or the direct subclass. Those subclasses
 * implement prepare, execute and close and fill _jdbcRs, which the base class only reads. Callers
 * move through rows with next(), mark a fetched row current with setCurrentRow(), and read columns
 * through fetchRow, getSqlType, getInt and getIntAsInteger. _cursorState records where the cursor
 * stands, and counters that run only under assertions check that no column of a row is read twice
 * between next() calls.
 */
package com.qualabex.xquery.extractor.resultset;

import com.qualabex.xquery.config.SqlProfileConfig;
import com.qualabex.xquery.extractor.ExtractorConnection;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.algebra.MapItem;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.extractor.util.SqlUtil;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.XQueryException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;

/**
 * Abstract wrapper around a JDBC statement and its result set. This class is implemented by
 * direct statements and prepared statements.
 * 
 */
public abstract class JdbcStatement
{
    /**
     * Class name written into every log entry made by this class.
     */
    private final String THIS_CLASS = "JdbcStatement";
    protected final Logger _logger = LogManager.getInstance().comEllefenXqueryExtractorResultset;



    /**
     * Creates a JdbcPreparedStatement when prepared is true and a JdbcDirectStatement otherwise;
     * the other arguments are passed on unchanged.
     */
    public static JdbcStatement CreateJdbcStatement(ExtractorConnection connection,
                                                    SqlFragment sql,
                                                    boolean prepared,
                                                    int queryTimeOut,
                                                    boolean isPlanExplainQuery)
                                             throws XQueryException
    {
        if (prepared)
        {
            return(new JdbcPreparedStatement(connection,
                                             sql,
                                             queryTimeOut,
                                             isPlanExplainQuery));
        }
        else
        {
            return(new JdbcDirectStatement(connection,
                                           sql,
                                           queryTimeOut,
                                           isPlanExplainQuery));
        }
    }



    /**
     * The asserts check only when assertions are enabled. Session and JDBC connection are taken
     * from the extractor connection once, and _jdbcRs stays null until a subclass sets it.
     */
    protected JdbcStatement( ExtractorConnection connection,
                             SqlFragment sql,
                             int queryTimeOut,
                             boolean isPlanExplainQuery )
    {
       	assert connection!=null;
    	assert sql!=null;
        _isPlanexplainQuery  = isPlanExplainQuery;
        _queryTimeOut = queryTimeOut;
        _session = connection.getSession();
        _jdbcConnection = connection.getJDBCConnection();
        _sql = sql;
    }



    final boolean next()
                 throws XQueryException
    {
        // Inside assert, so it runs only with assertions on; it checks that no column of the
        // previous row was read twice, zeroes the counters and always returns true.
        assert assertCheckValueNotFetchedTwiceClearBeforeNext();
       	try
       	{
       		boolean next = _jdbcRs.next();
            // 4: row fetched, 5: no more rows
            _cursorState = next ?
                4 :
                5;
    		return (next);
       	}
       	catch(SQLException ex)
       	{
            // Driver errors while moving the cursor are wrapped with message key EX5400, as are
            // the column reads below.
            throw (SqlUtil.createXQueryException("EX5400", ExtractorMessage.Messages, ex));
       	}
    }



    /**
     * Precondition: next() has just returned true (state 4); the row then becomes the current row
     * (state 3). LOJResultSet also writes _cursorState directly.
     */
    final void setCurrentRow()
    {
        assert _cursorState == 4;
        _cursorState = 3;
    }



    /**
     * Reads each MapItem's 1-based JDBC column (getPos) with its fetch type and stores it at the
     * item's getValueArrPos slot in valueArr. For example, items with positions 2 and 5 and slots
     * 0 and 3 set valueArr[0] from column 2 and valueArr[3] from column 5 and return 2. An empty
     * array reads nothing and returns 0. Every slot must lie inside valueArr.
     */
    final int fetchRow( MapItem[] fetchValues,
                        Object[] valueArr )
                 throws XQueryException
    {
        assert valueArr!=null;
        assert fetchValues!=null;
        // Set value in valueArr for this set of values
        assert assertCheckValueNotFetchedTwice(fetchValues);
        int nrOfFetchValues = fetchValues.length;
        for (int i=0;
             i<nrOfFetchValues;
             i++)
        {
            MapItem mapItem = fetchValues[i];
            // -1 marks an item that has no slot in the value array.
            assert mapItem.getValueArrPos()!=-1;
            valueArr[mapItem.getValueArrPos()] = getObject ( mapItem.getPos(),
                                                             mapItem.getFetchJdbcType() );
        }
        return (nrOfFetchValues) ;
    }



    /**
     * Reads the given column of the current row as the Java object that matches the fetch type.
     * 
     * @param colCount   column count
     * @param fetchType  fetch type
     * @return the object
     * @throws XQueryException  an XQueryException
     */
    private final Object getObject ( int colCount,
    		                          int fetchType )
    		                   throws XQueryException
    {
    	try
    	{
            // Primitive getters return 0 or false for SQL NULL, so wasNull() is consulted only
            // when the default value came back, giving null instead of a boxed zero. The byte
            // array, string, decimal, time and date getters return null themselves, so they need
            // no check.
            switch (fetchType)
            {
                case Types.BIT:
        		case Types.BOOLEAN:
        		{
                    boolean val = _jdbcRs.getBoolean(colCount);
                    // A NULL column yields null while a stored false yields Boolean.FALSE; a true
                    // value can never be NULL, so it skips the wasNull() call.
                    Object retVal = (val==false && _jdbcRs.wasNull()) ?
                        null :
                        new Boolean(val);
        	        return (retVal);
        		} 
        		case Types.TINYINT:
        		{
                    byte val = _jdbcRs.getByte(colCount);
                    Object retVal = (val==(byte)0 && _jdbcRs.wasNull()) ?
                            null :
                            new Byte(val);
         	        return (retVal);
        		}
        		case Types.BIGINT:
        		{
                    long val = _jdbcRs.getLong(colCount);
                    Object retVal = (val==0 && _jdbcRs.wasNull()) ?
                            null :
                            new Long(val);
         	        return (retVal);
        		} 
        		case Types.BINARY:
        		case Types.VARBINARY:
        		case Types.LONGVARBINARY:
                case Types.BLOB:
        		{
        			Object retVal = _jdbcRs.getBytes(colCount);
        	        return (retVal);
        		}
        		case Types.CHAR:
        		case Types.LONGVARCHAR:
        		case Types.VARCHAR:
        		case Types.CLOB:
        		// Code 4000 is read as a string as well.
        		case 4000:
        		{
        			Object retVal =_jdbcRs.getString(colCount);
        	        return (retVal);
        		} 
        		case Types.DECIMAL:
        	    {
        		    Object retVal = _jdbcRs.getBigDecimal(colCount);
        	        return (retVal);
        	    } 
        		case Types.INTEGER:
        		{
                    int val = _jdbcRs.getInt(colCount);
                    Object retVal = (val==0 && _jdbcRs.wasNull()) ?
                            null :
                            new Integer(val);
         	        return (retVal);
        		} 
        		case Types.SMALLINT:
        	    {
        		    short val = _jdbcRs.getShort(colCount);
                    Object retVal = (val==0 && _jdbcRs.wasNull()) ?
                            null :
                            new Short(val);
        	        return (retVal);
        	    } 
                case Types.REAL:
                {
                    float val = _jdbcRs.getFloat(colCount);
                    Object retVal = (val==0.0f && _jdbcRs.wasNull()) ?
                            null :
                            new Float(val);
                    return (retVal);
                }
        		case Types.DOUBLE:
                {
                    double val = _jdbcRs.getDouble(colCount);
                    Object retVal = (val==0.0 && _jdbcRs.wasNull()) ?
                            null :
                            new Double(val);
                    return (retVal);
                }
        		case Types.TIME:
        		{
                    // With the profile option off, the value is read with getTime. With it on,
                    // there is no return here and control falls into the TIMESTAMP case, so a
                    // Timestamp is returned instead.
                    if (!_session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_GET_TIME_VALUE_AS_TIMESTAMP_OBJECT))
    				{
                        Object retVal =_jdbcRs.getTime(colCount);
                        return (retVal);
    				}
    				// else the time is read as a timestamp
    			}
                case Types.TIMESTAMP:
        	    {
                    Object retVal =_jdbcRs.getTimestamp(colCount);
                    return (retVal);
    			}
        		case Types.DATE:
        	    { 
        		    Object retVal =_jdbcRs.getDate(colCount);
        	        return (retVal);
        	    }
        	    // Any other type code goes through getObject, so the driver chooses the Java
        	    // class.
        	    default:
        	    {
                    Object retVal =_jdbcRs.getObject(colCount);
        	        return (retVal);
        	    }    
            }
       	}	
    	catch(SQLException ex)
    	{
            // Logs the column and the decoded type name before rethrowing, because the wrapped
            // exception carries neither.
            _logger.log( THIS_CLASS, "getObject", "Failed to get column " + colCount + " JdbcType " + JdbcType.decodeTypeCode(fetchType) );
    	   	throw ( SqlUtil.createXQueryException("EX5400", ExtractorMessage.Messages, ex));
    	}
	}



    /**
     * Result set metadata is fetched on first use and cached. closeResultSet clears the cache, so
     * a later result set reads its own metadata. The raw java.sql.Types code is wrapped in a
     * JdbcType.
     */
    final JdbcType getSqlType( int colCount )
                        throws XQueryException
    {
        try
        {
            if (_jdbcRsMetaData == null)
            {
                _jdbcRsMetaData = _jdbcRs.getMetaData();
            }
            return ( new JdbcType(_jdbcRsMetaData.getColumnType(colCount)) );
    	}
        catch(SQLException ex)
        {
            throw ( SqlUtil.createXQueryException("EX5400", ExtractorMessage.Messages, ex));
        }
    }



    /**
     * Returns 0 for SQL NULL. Use getIntAsInteger when NULL must be told apart from 0. Neither
     * getter updates the assertion counters.
     */
    final int getInt
        ( int colCount
        )
        throws XQueryException
    {
        try
    	{
            int retInt = _jdbcRs.getInt(colCount);
    		return (retInt);
    	}	
    	catch(SQLException ex)
    	{
    	   	throw ( SqlUtil.createXQueryException("EX5400", ExtractorMessage.Messages, ex));
    	}
    }



    /**
     * Returns null for SQL NULL. LOJResultSet reads its query number columns this way, so that a
     * NULL can end its walk.
     */
    final Integer getIntAsInteger( int colCount )
                            throws XQueryException
    {
        try
        {
            int val = _jdbcRs.getInt(colCount);
            Integer retInt = (val==0 && _jdbcRs.wasNull()) ?
                    null :
                    new Integer(val);
            return (retInt);
        }
        catch(SQLException ex)
        {
            throw ( SqlUtil.createXQueryException("EX5400", ExtractorMessage.Messages, ex));
        }
    }



    /**
     * Statement life cycle implemented by the subclasses. Since the base class only reads _jdbcRs,
     * one of these must have set it before next, fetchRow or the getters are called.
     */
    abstract void setVariable( String name,
                               int position,
                               Object value,
                               boolean isInteger )
                    throws XQueryException;
    abstract void setCachedVariables()
                    throws XQueryException;
    abstract void prepare()
                  throws XQueryException;
    abstract void execute()
                  throws XQueryException;
    abstract int executeUpdate()
                       throws XQueryException;
    abstract void close()
                 throws XQueryException;



    /**
     * The metadata cache is dropped first, so it is gone even if close fails. A null _jdbcRs
     * leaves _cursorState unchanged. On success the state becomes 6 and the reference is cleared;
     * if close throws, the reference is kept and EX5501 is raised.
     */
    protected void closeResultSet()
                        throws XQueryException
    {
        // Free jdbc result set meta-data, if not done for this jdbc result set
        _jdbcRsMetaData = null;

        // Close result set
        if (_jdbcRs != null)
        {
            try
            {
                _jdbcRs.close();
                _cursorState = 6;
                // Set to null so that any later use of this closed result set fails
                // with a null pointer instead of silently giving wrong results.
                _jdbcRs = null;
            }
            catch(SQLException ex)
            {
                throw ( SqlUtil.createXQueryException("EX5501", ExtractorMessage.Messages, ex));
            }
        }
    }



    /**
     * Closes a statement owned by a subclass. Null is ignored, and a driver error becomes EX5500.
     */
    protected void closeStmt( Statement jdbcStmt )
                       throws XQueryException
    {
        if (jdbcStmt!=null)
        {
            try
            {
                jdbcStmt.close();
            }
            catch(SQLException ex)
            {
                throw ( SqlUtil.createXQueryException("EX5500", ExtractorMessage.Messages, ex));
            }
        }
    }



    /**
     * The warning chain is read only when logging is enabled, and each linked warning is logged.
     * An SQLException from the driver here propagates unwrapped.
     */
    protected void logWarnings( Statement jdbcStmt )
                         throws SQLException
    {
        if (_logger.isLoggable())
        {
    		SQLWarning sqlWarning = jdbcStmt.getWarnings();
            while (sqlWarning != null)
    		{
    			_logger.log( THIS_CLASS, "logWarnings", "Error-code: "   + sqlWarning.getErrorCode()
                                                           + SqlConstants.EOL + "SQLState: " + sqlWarning.getSQLState()
                                                           + SqlConstants.EOL + "Warning: "  + sqlWarning.getMessage() );
                sqlWarning = sqlWarning.getNextWarning();
            }
        }
    }

    

    /**
     * Logs the given exception and each one chained through getNextException, and only when
     * logging is enabled. The message is labelled "Warning" here too.
     */
    protected void logException( SQLException ex )
    {
        if (_logger.isLoggable())
        {
    		SQLException logEx = ex;
    		while (logEx != null)
            {
                _logger.log( THIS_CLASS, "logException", "Error-code: "   + logEx.getErrorCode()
                                                           + SqlConstants.EOL + "SQLState: " + logEx.getSQLState()
                                                           + SqlConstants.EOL + "Warning: "  + logEx.getMessage() );
                logEx = logEx.getNextException();
            }
        }
    }



    
    /**
     * A time-out of zero or below leaves the driver's default in place.
     */
    protected void setQueryTimeOut( Statement jdbcStmt )
                              throws SQLException
    {
        if (_queryTimeOut > 0)
        {
            jdbcStmt.setQueryTimeout(_queryTimeOut);
        }
    }





    /**
     * Per-column read counters indexed by column number minus one. They are created on the first
     * checked fetch, sized from the result set's column count, and touched only from within assert
     * statements.
     */
    private int[] _assertCheckValueNotFetchedTwice = null;
    /**
     * Number of values fetched since the last execute-time reset; protected so subclasses can
     * compare it.
     */
    protected int _assertTotalFetchCount = 0;

    /**
     * Adds one to the counter of each item's column. If two items both name column 3, the second
     * raises counter[2] to 2 and the assertion reports "Value for position 3 is fetched 2 times".
     * Always returns true so that it can sit inside an assert.
     */
    private boolean assertCheckValueNotFetchedTwice( MapItem[] fetchValues )
                                              throws XQueryException
    {
        checkInitAssertCheckValueNotFetchedTwice();
        for (int i=0;
             i<fetchValues.length;
             i++)
        {
            int pos = fetchValues[i].getPos();
            --pos;
            ++(_assertCheckValueNotFetchedTwice[pos]);
            assert _assertCheckValueNotFetchedTwice[pos] <= 1 : "Value for position "+(pos+1)+" is fetched "+_assertCheckValueNotFetchedTwice[pos]+" times "+fetchValues[i];
        }
        _assertTotalFetchCount +=  fetchValues.length ;
        return (true);
    }



    private void checkInitAssertCheckValueNotFetchedTwice() 
                                                    throws XQueryException
    {
        if (_assertCheckValueNotFetchedTwice == null)
        {
            try
            {
                // A MapItem position above this column count would index past the array.
                _assertCheckValueNotFetchedTwice = new int[_jdbcRs.getMetaData().getColumnCount()];
            }
            catch(SQLException ex)
            {
                throw (SqlUtil.createXQueryException("EX0006", ExtractorMessage.Messages, ex));
            }
        }
    }



    /**
     * Before the counters are zeroed, each one is checked again. Before the first checked fetch
     * there is no array and nothing happens.
     */
    private boolean assertCheckValueNotFetchedTwiceClearBeforeNext()
    {
        if (_assertCheckValueNotFetchedTwice != null)
        {
            for (int i=0;
                 i< _assertCheckValueNotFetchedTwice.length;
                 i++)
            {
                assert _assertCheckValueNotFetchedTwice[i] <= 1 : "Value for position "+(i+1)+" is fetched "+_assertCheckValueNotFetchedTwice[i]+" times";
                _assertCheckValueNotFetchedTwice[i]=0;
            }
        }
        return (true);
    }



    /**
     * Only the total is reset; the per-column counters are cleared by next().
     */
    protected final boolean assertCheckValueNotFetchedTwiceClearBeforeExecute()
    {
        // Clear total fetch count before execute
        _assertTotalFetchCount = 0;
        return(true);
    }
    


    /**
     * Single-column form for subclasses that read one column themselves; colCount is 1-based.
     */
    protected final boolean assertCheckValueNotFetchedTwiceFetch( int colCount )
                                                           throws XQueryException
    {
        checkInitAssertCheckValueNotFetchedTwice();
        ++(_assertCheckValueNotFetchedTwice[colCount-1]);
        assert _assertCheckValueNotFetchedTwice[colCount-1] <= 1 : "Value for position "+colCount+" is fetched "+_assertCheckValueNotFetchedTwice[colCount-1];
        ++_assertTotalFetchCount;
        return (true);
    }







    /**
     * Returns Object's default class-and-hash string.
     */
    public String toStringMetaData()
    {
        return (super.toString());
    }



    /**
     * With doToString false as set, the SQL fragment's text is returned. The row dump runs only
     * when the flag is true and a result set is open.
     */
    public String toString()
    {
        // set the following variable to true if this method should return the content of the current row otherwise return the sql
        boolean doToString = false;

        if (doToString && _jdbcRs != null)
        {
            StringBuffer strBuff = new StringBuffer();
            try
            {
                ResultSetMetaData rsMetaData = _jdbcRs.getMetaData();
                int maxI=rsMetaData.getColumnCount() + 1;
                // maxI is the column count plus one, so i covers columns 1 through the count.
                for (int i = 1; i<maxI; i++)
                {
                    strBuff.append( "Col ");
                    strBuff.append( i);
                    strBuff.append( ": " );
                    strBuff.append( _jdbcRs.getString( i ) );
                    strBuff.append( SqlConstants.EOL );
                }
            }
            catch(SQLException sqlExc)
            {
                strBuff.append("Current row cannot be displayed: "+sqlExc);
            }
            return (strBuff.toString());
        }
        else
        {
            return (_sql.toString());
        }
    }






    // Member variables

    /**
     * JDBC result set of the executed statement.
     */
    protected ResultSet _jdbcRs = null;

    /**
     * 
     * Represents cursor state. Values used here:
     * 1 initial state
     * 3 fetched row is the current row
     * 4 row fetched
     * 5 no more rows
     * 6 result set closed
     */
    protected int _cursorState = 1;

    /**
     * Meta-data of the JDBC result set, read on first use.
     */
    protected ResultSetMetaData _jdbcRsMetaData = null;

    /**
     * Session of the current connection.
     */
    protected final ExtractorSession _session;

    /**
     * java.sql.Connection of the current connection object.
     */
    protected final Connection _jdbcConnection;

    /**
     * The SQL query string, including columns, tables, conditions, etc. .
     */
    protected final SqlFragment _sql;

    /**
     * Query time-out; only applied when greater than zero.
     */
    private final int _queryTimeOut;

    /**
     * Set by the constructor and kept for subclasses; this class only stores it.
     */
    protected boolean _isPlanexplainQuery = false;

}
