/*
 * Gives built-in answers to the SqlProfile questions, chosen by the session's databaseType and, in
 * one place, databaseMajor. Query methods return a Boolean, String or Integer, or null when this
 * profile has no answer for that combination, and several return null for every input. The append
 * methods write SQL into a SQLFragment. appendJdbcFunction goes through appendFunction and
 * appendArgList to produce a JDBC {fn ...} escape around a function name and a comma-separated
 * argument list. The session fields are read on every call rather than copied at construction.
 */
package com.qualabex.xquery.extractor.sqlprofile;

import com.qualabex.xquery.config.SqlProfileConfig;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

public class BuiltInSqlProfile
  implements SqlProfile
{
  /**
   * Only read here; databaseType picks the branch in each per-database switch.
   */
  private final ExtractorSession _session;
  
  public BuiltInSqlProfile( ExtractorSession session )
    throws XQueryException
  {
    _session = session;
  }
  
  public void appendSQLCast( SQLFragment sql, SQLExpression argument, 
    int jdbcSourceType, int jdbcTargetType )
  {
    // With assertions enabled, any call fails here; with them disabled, sql is left unchanged.
    assert false;
  }

  /**
   * getSQLDataTypeName, getSupportCast and getJdbcDriverClasses give no answer for any input.
   */
  public String getSQLDataTypeName( int jdbcType )
  {
    return null;
  }
  
  public Boolean getSupportCast( int jdbcSourceType, int jdbcTargetType )
  {
    return null;
  }

  public List getJdbcDriverClasses()
  {
    return null;
  }
  
  // Returns null for any option/database combination not handled here
  public Object getOption( int option )
  {
    // Each case answers only for the database types it lists; any other type breaks out. For
    // example, OPTION_SQL_DUMMY_TABLE with databaseType 5 returns "DUAL", while databaseType 8
    // falls to the final return.
    switch ( option )
    {
      case SqlProfileConfig.OPTION_SQL_SCHEMA_QUOTE_STRING:
        if ( _session.databaseType == 4 )
          return "";
        break;
      case SqlProfileConfig.OPTION_SQL_CATALOG_QUOTE_STRING:
        if ( _session.databaseType == 4 )
          return "";
        break;
      case SqlProfileConfig.OPTION_SQL_IS_CATALOG_AT_START:
        switch ( _session.databaseType )
          {
            case 6:
            case 7:
              return Boolean.TRUE;
          }
        break;
      case SqlProfileConfig.OPTION_SQL_SUPPORTS_CATALOG:
        switch ( _session.databaseType )
          {
            case 2:
              return Boolean.FALSE;
            case 3:
            case 6:
            case 7:
              return Boolean.TRUE;
          }
        break;
      case SqlProfileConfig.OPTION_SQL_JDBC_METADATA_SEARCH_STRING_ESCAPE:
        switch ( _session.databaseType )
          {
            case 6:
            case 7:
              return "";
          }
        break;
      case SqlProfileConfig.OPTION_SQL_SUPPORTS_CATALOG_IN_SQL:
        if ( _session.databaseType == 3 )
          return Boolean.FALSE;
        break;
      case SqlProfileConfig.OPTION_SQL_SUPPORTS_UNION_SUBQUERIES:
        switch ( _session.databaseType )
          {
            case 4:
            case 5:
            case 7:
              return Boolean.FALSE;
          }
        break;
      case SqlProfileConfig.OPTION_SQL_SUPPORT_MULTI_OPERAND_DELETE: 
        switch ( _session.databaseType )
        {
          // Same database types and Integer values as the multi-operand UPDATE option below.
          case 1: return new Integer( 15 );
          case 4: return new Integer( 16 );
          case 5: return new Integer( 17 );
        }
        break;
      case SqlProfileConfig.OPTION_SQL_SUPPORT_MULTI_OPERAND_UPDATE: 
        switch ( _session.databaseType )
        {
          case 1: return new Integer( 15 );
          case 4: return new Integer( 16 );
          case 5: return new Integer( 17 );
        }
        break;
      case SqlProfileConfig.OPTION_SQL_USE_CASTS_AROUND_NULLS:
        switch ( _session.databaseType )
        {
          case 3:
          case 6:
          case 7:
            return Boolean.TRUE;
        }
        break;
      case SqlProfileConfig.OPTION_SQL_UNIQUE_TABLE_IDS:
        switch ( _session.databaseType )
        {
          case 3:
          case 6:
          case 7:
            return new Integer( 7 );
        }
        break;
      case SqlProfileConfig.OPTION_SQL_LITERAL_ESCAPING:
        switch ( _session.databaseType )
        {
          case 5: return new Integer( 5 );
        }
        break;
      case SqlProfileConfig.OPTION_SQL_DUMMY_TABLE:
        switch ( _session.databaseType )
        {
          case 1:
          case 4: return "";
          case 2:
          case 5: return "DUAL";
          case 3: return "TABLE(VALUES(1)) T";
          case 6:
          case 7: return "SYSIBM.SYSDUMMY1";
        }
        break;
      case SqlProfileConfig.OPTION_SQL_ADD_SUBQUERY_RENAME_ITEMS:
        switch ( _session.databaseType )
        {
          case 2: return Boolean.TRUE;
          case 6: return Boolean.TRUE;
        }
        break;
      case SqlProfileConfig.OPTION_SQL_INLINE_CAST_FUNCTIONS:
        switch ( _session.databaseType )
        {
          // Only type 6 with databaseMajor 9 returns FALSE; type 6 with any other major, and every
          // other type, ends at null.
          case 6:
            if ( _session.databaseMajor == 9 )
              return Boolean.FALSE;
            break;
        }
        break;
      case SqlProfileConfig.OPTION_SQL_SWITCH_CATALOG_FOR_METADATA_CALLS:
        switch ( _session.databaseType )
        {
          case 4: return Boolean.TRUE;
        }
        break;
      case SqlProfileConfig.OPTION_SQL_GETINDEXINFO_UNIQUE:
        switch ( _session.databaseType )
        {
          case 3: return Boolean.FALSE;
        }
        break;
      case SqlProfileConfig.OPTION_SQL_UPDATE_TABLE_CAN_BE_READ:
        switch ( _session.databaseType )
        {
          case 5: return Boolean.FALSE;
        }
        break;
      case SqlProfileConfig.OPTION_CAST_BOOLEAN_TO_INTEGER_IN_COMPARISON:
        switch ( _session.databaseType )
        {
          case 4: return Boolean.TRUE;
        }
        break;
      case SqlProfileConfig.OPTION_UNICODE_STRING_PREFIX:
        switch ( _session.databaseType )
        {
          case 3:
          case 6:
          case 7: return "";
          case 5: return "_utf8";
        }
        break;
    }
    return null;
  }

  public Boolean getSupportSQLExpression( int sqlExpression, int argCount )
  {
    // Expression 10 is refused before the database switch, so no per-database branch can answer
    // it.
    switch ( sqlExpression )
    {
      case 10:
        return Boolean.FALSE;
    }
    // Only expression 9 has a per-database answer: TRUE on type 1, FALSE on types 4 and 5,
    // otherwise null.
    switch ( _session.databaseType )
    {
      case 1:
        switch ( sqlExpression )
        {
          case 9:
            return Boolean.TRUE;
        }
        break;
      case 4:
        switch ( sqlExpression )
        {
          case 9:
            return Boolean.FALSE;
        }
        break;
      case 5:
        switch ( sqlExpression )
        {
          case 9:
            return Boolean.FALSE;
        }
      break;
    }
    return null;
  }

  public void appendSQLExpression( int sqlExpression, SQLFragment sql, List arguments )
    throws XQueryException
  {
    // Only expression 9 on type 1 writes SQL. It appends the first argument alone with no wrapper,
    // so arguments needs at least one SQLExpression. Every other combination reaches the assert.
    switch ( _session.databaseType )
    {
      case 1:
        switch ( sqlExpression )
        {
          case 9:
            sql.append( (SQLExpression)arguments.get( 0 ));
            return;
         }
         break;
    }
    assert false;
  }

  public Boolean getSupportJdbcFunction( int jdbcFunction, int argCount )
  {
    switch ( jdbcFunction )
    {
      case 1:
        switch ( _session.databaseType )
        {
          case 3:
          case 6: return Boolean.TRUE;
          case 5: return Boolean.TRUE;
        }
        break;
      case 8:
        // SUBSTRING is TRUE on types 3, 6 and 7. On the other types only a two-argument call is
        // answered, with FALSE for types 1 and 4. For example, argCount 3 on type 1 gives null.
        switch ( _session.databaseType )
        {
          case 3:
          case 6:
          case 7: return Boolean.TRUE;
          default:
            if ( argCount == 2 )
            {
              switch ( _session.databaseType )
              {
                case 1:
                case 4: return Boolean.FALSE;
              }
            }
            break;
        }
        break;
      case 9:
        switch ( _session.databaseType )
        {
          case 7: return Boolean.TRUE;
        }
        break;
      case 27:
        switch ( _session.databaseType )
        {
          case 5: return Boolean.TRUE;
        }
        break;
      case 17:
        switch ( _session.databaseType )
        {
          case 3:
          case 6:
          case 7: return Boolean.TRUE;
        }
        break;
    }
    return null;
  }

  public void appendJdbcFunction( int jdbcFunction, SQLFragment sql, List arguments )
    throws XQueryException
  {
    // Checks support with the same argument count that appendArgList will write, taking 0 for a
    // null list. The check runs only when assertions are enabled.
    assert getSupportJdbcFunction( jdbcFunction, arguments != null ? arguments.size() : 0 );
    switch ( jdbcFunction )
    {
      // For example, function 8 with arguments a, b and c writes {fn SUBSTRING(a, b, c)}.
      case 1: appendFunction( sql, "IFNULL", arguments, true ); break;
      case 8: appendFunction( sql, "SUBSTRING", arguments, true ); break;
      case 17: appendFunction( sql, "DAY", arguments, true ); break;
      case 27: appendFunction( sql, "SIGN", arguments, true ); break;
      case 9: appendFunction( sql, "REPLACE", arguments, true ); break;
      default:
        assert false;
    }
  }
  
  /**
   * Every caller here passes jdbcEscape true, so each name is wrapped in "{fn " and "}" around the
   * argument list.
   */
  private void appendFunction( SQLFragment sql, String functionName, List arguments, boolean jdbcEscape )
    throws XQueryException
  {
    if ( jdbcEscape )
      sql.append( "{fn " );
    sql.append( functionName );
    appendArgList( sql, arguments );
    if ( jdbcEscape )
      sql.append( "}" );
  }
  
  private void appendArgList( SQLFragment sql, List arguments )
    throws XQueryException
  {
    // The parentheses are always written, so a null or empty list gives "()". Each element is cast
    // to SQLExpression, so a list holding anything else throws ClassCastException.
    sql.append( "(" );
    if ( arguments != null )
    {
      int maxI = arguments.size();
      for ( int i = 0; i < maxI; i++ )
      {
        if ( i > 0 )
          sql.append( ", " );
        sql.append( (SQLExpression)arguments.get( i ));
      }
    }
    sql.append( ")" );
  }

  /**
   * No XQuery function or operator gets an answer from this profile.
   */
  public Boolean getSupportXQueryFunction( int xqueryFunction, int argCount )
  {
    return null;
  }
  
  public void appendXQueryFunction( int xqueryFunction, SQLFragment sql, List arguments )
  {
    assert false;
  }

  public Boolean getSupportXQueryOperator( int xqueryOperator )
    throws XQueryException
  {
    return null;
  }
  
  public void appendXQueryOperator( int xqueryOperator, SQLFragment sql, List arguments )
    throws XQueryException
  {
  }
  
  /**
   * None of the global temp table methods supplies SQL or a name; each returns null.
   */
  public String[] getGlobalTemptableCreate( String columnDefinitions )
  {
    return null;
  }
  
  public String[] getGlobalTemptableDrop()
  {
    return null;
  }
  
  public String getGlobalTemptableName()
  {
    return null;
  }

}
