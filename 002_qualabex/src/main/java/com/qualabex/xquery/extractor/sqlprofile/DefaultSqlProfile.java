package com.qualabex.xquery.extractor.sqlprofile;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.config.SqlProfileConfig;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.util.SqlUtil;
import com.qualabex.xquery.util.XQueryException;

import java.sql.SQLException;
import java.util.List;

/**
 * SqlProfile that is generally valid, but may not contain the most efficient SQL,
 * or may miss unusual optimizations. Function support is derived from the JDBC escape
 * functions that the driver reports in its metadata.
 */

public class DefaultSqlProfile implements SqlProfile {

    // The session this profile is associated with
    private final ExtractorSession _session;

    /**
    * Initialize 
    * @param session The instance of the session to which this profile is associated
    */
    public DefaultSqlProfile(ExtractorSession session) throws XQueryException {
        _session = session;

        try {
            //  check the functions that the JDBC driver says it supports
            String fc = _session.jdbcMetaData.getStringFunctions();
            // The four lists are joined with commas so the last name of one list cannot run into
            // the first name of the next. String concatenation turns a null list into the text
            // "null" rather than throwing.
            fc += "," + _session.jdbcMetaData.getNumericFunctions();
            fc += "," + _session.jdbcMetaData.getTimeDateFunctions();
            fc += "," + _session.jdbcMetaData.getSystemFunctions();
            // Upper-cased once here so that every later lookup compares against the upper-case
            // names from GetJdbcFunctionName, whatever case the driver uses.
            _supportedJdbcEscapes = fc.toUpperCase();
        } catch (SQLException e) {
            // A metadata failure aborts construction, so no profile exists without its function
            // list.
            throw SqlUtil.createXQueryException("EX0006", ExtractorMessage.Messages, e);
        }
    }

    /**
    * Returns the name of the SQL type that corresponds to the given JDBC type
    */
    public String getSQLDataTypeName(int jdbcType) {
        return null;
    }

    /**
    * Returns a list of the names of the fully-qualified JDBC Driver classes
    * supported by this profile
    */
    public List getJdbcDriverClasses() {
        return null;
    }

    /**
    * Retrieves the specified option setting from the SQL database
    * @param option The requested option
    * @return The option value, or null if the option is not known
    */
    public Object getOption(int option) throws XQueryException {
        // Codes not listed below fall through to null, meaning unknown, and code 33 returns null
        // explicitly. Some values come from the driver metadata and the rest are fixed for this
        // profile. The driver's boolean answers are boxed into Boolean.
        Object os = null;
        try {
            switch (option) {
            case StaticContext.OPTION_SQL_UPDATE_JDBC_BATCH_SIZE:
                os = null;
                break;
            case SqlProfileConfig.OPTION_SQL_IDENTIFIER_QUOTE_STRING:
                os = _session.jdbcMetaData.getIdentifierQuoteString();
                break;
            case SqlProfileConfig.OPTION_SQL_IDENTIFIER_ESCAPING:
                os = new Integer(4);
                break;
            case SqlProfileConfig.OPTION_SQL_SCHEMA_SEPARATOR:
                os = ".";
                break;
            case SqlProfileConfig.OPTION_SQL_CATALOG_SEPARATOR:
                os = _session.jdbcMetaData.getCatalogSeparator();
                break;
            case SqlProfileConfig.OPTION_SQL_IS_CATALOG_AT_START:
                os = _session.jdbcMetaData.isCatalogAtStart();
                break;
            case SqlProfileConfig.OPTION_SQL_SUPPORTS_CATALOG:
                os = _session.jdbcMetaData.supportsCatalogsInDataManipulation();
                break;
            case SqlProfileConfig.OPTION_SQL_SUPPORTS_SCHEMA:
                os = _session.jdbcMetaData.supportsSchemasInDataManipulation();
                break;
            case SqlProfileConfig.OPTION_SQL_JDBC_METADATA_SEARCH_STRING_ESCAPE:
                os = _session.jdbcMetaData.getSearchStringEscape();
                break;
            case SqlProfileConfig.OPTION_SQL_SUPPORTS_UNION_SUBQUERIES:
                os = Boolean.TRUE;
                break;
            case SqlProfileConfig.OPTION_SQL_SUPPORT_MULTI_OPERAND_DELETE:
                os = new Integer(2);
                break;
            case SqlProfileConfig.OPTION_SQL_SUPPORT_MULTI_OPERAND_UPDATE:
                os = new Integer(2);
                break;
            case SqlProfileConfig.OPTION_SQL_USE_CASTS_AROUND_BINDMARKERS:
                os = Boolean.FALSE;
                break;
            case SqlProfileConfig.OPTION_SQL_USE_CASTS_AROUND_NULLS:
                os = Boolean.FALSE;
                break;
            case SqlProfileConfig.OPTION_SQL_UNIQUE_TABLE_IDS:
                os = new Integer(6);
                break;
            case SqlProfileConfig.OPTION_SQL_NULLS_ARE_SORTED_LOW:
                os = _session.jdbcMetaData.nullsAreSortedLow();
                break;
            case SqlProfileConfig.OPTION_SQL_NULLS_ARE_SORTED_HIGH:
                os = _session.jdbcMetaData.nullsAreSortedHigh();
                break;
            case SqlProfileConfig.OPTION_SQL_NULLS_ARE_SORTED_AT_START:
                os = _session.jdbcMetaData.nullsAreSortedAtStart();
                break;
            case SqlProfileConfig.OPTION_SQL_NULLS_ARE_SORTED_AT_END:
                os = _session.jdbcMetaData.nullsAreSortedAtEnd();
                break;
            case SqlProfileConfig.OPTION_SQL_LITERAL_QUOTE_CHAR:
                os = "'";
                break;
            case SqlProfileConfig.OPTION_SQL_LITERAL_ESCAPING:
                os = new Integer(4);
                break;
            case SqlProfileConfig.OPTION_SQL_SUPPORTS_JDBC_BATCH_UPDATES:
                os = _session.jdbcMetaData.supportsBatchUpdates();
                break;
            case SqlProfileConfig.OPTION_SQL_SUPPORTS_SAVEPOINTS:
                os = _session.jdbcMetaData.supportsSavepoints();
                break;
            case SqlProfileConfig.OPTION_SQL_SUPPORTS_TRANSACTIONS:
                os = _session.jdbcMetaData.supportsTransactions();
                break;
            case SqlProfileConfig.OPTION_SQL_SUPPORTS_TEMPTABLE:
                os = Boolean.TRUE;
                break;
            case SqlProfileConfig.OPTION_SQL_SUPPORTS_DERIVED_TABLES:
                os = new Integer(1);
                break;
            case SqlProfileConfig.OPTION_SQL_ADD_SUBQUERY_RENAME_ITEMS:
                os = Boolean.FALSE;
                break;
            case SqlProfileConfig.OPTION_SQL_INLINE_SQL_FUNCTIONS:
                os = Boolean.FALSE;
                break;
            case SqlProfileConfig.OPTION_SQL_INLINE_CAST_FUNCTIONS:
                os = Boolean.TRUE;
                break;
            case SqlProfileConfig.OPTION_SQL_BOOLEAN_LITERAL_TRUE:
                os = "1";
                break;
            case SqlProfileConfig.OPTION_SQL_BOOLEAN_LITERAL_FALSE:
                os = "0";
                break;
            case SqlProfileConfig.OPTION_SQL_CAST_STRING_LITERAL_TO_VARCHAR:
                os = Boolean.FALSE;
                break;
            // LIKE escape character: backslash if the driver supports an ESCAPE clause
            case SqlProfileConfig.OPTION_SQL_LIKE_WILDCARD_ESCAPE_CHARACTER:
                // An empty string, not null, is returned when the driver lacks the clause. The
                // LIKE rendering tests for both before adding ESCAPE.
                os = _session.jdbcMetaData.supportsLikeEscapeClause()? "\\" : "";
                break;
            case SqlProfileConfig.OPTION_SQL_DERIVED_TABLE_COLUMN_ALIAS:
                 os = new Integer(13);
                 break;
            case SqlProfileConfig.OPTION_SQL_LIST_TABLE_FUNCTION_COLUMN_NAMES:
                 os = Boolean.FALSE;
                 break;
            case SqlProfileConfig.OPTION_SQL_SWITCH_CATALOG_FOR_METADATA_CALLS:
                 os = Boolean.FALSE;
                 break;
            case SqlProfileConfig.OPTION_SQL_GETBESTROWIDENTIFIER_SCOPE:
                 os = new Integer(11);
                 break;
            case SqlProfileConfig.OPTION_SQL_GETBESTROWIDENTIFIER_NULLABLE:
                 os = Boolean.TRUE;
                 break;
            case SqlProfileConfig.OPTION_SQL_GETINDEXINFO_UNIQUE:
                 os = Boolean.TRUE;
                 break;
            case SqlProfileConfig.OPTION_SQL_GETINDEXINFO_APPROXIMATE:
                 os = Boolean.TRUE;
                 break;
            case SqlProfileConfig.OPTION_SQL_METADATA_CHECK_CATALOG_EXISTS:
                 os = Boolean.TRUE;
                 break;
            case SqlProfileConfig.OPTION_SQL_UPDATE_TABLE_CAN_BE_READ:
                 os = Boolean.TRUE;
                 break;
            case SqlProfileConfig.OPTION_GET_TIME_VALUE_AS_TIMESTAMP_OBJECT:
                 os = Boolean.TRUE;
                 break;
            case SqlProfileConfig.OPTION_CAST_BOOLEAN_TO_INTEGER_IN_COMPARISON:
                 os = Boolean.FALSE;
                 break;
            case SqlProfileConfig.OPTION_CAST_FIXED_CHAR_TO_VARCHAR_IN_UNION:
            case SqlProfileConfig.OPTION_CAST_STRING_LITERAL_TO_VARCHAR_IN_UNION:
                 os = Boolean.FALSE;
                 break;
            case SqlProfileConfig.OPTION_UNICODE_STRING_PREFIX:
                os = "N";
                break;
            case SqlProfileConfig.OPTION_COLUMNS_USE_SELECT_METADATA:
                os = new Integer(2);
                break;
            default:
                break;
            }
            return os;
        } catch (SQLException e) {
            throw SqlUtil.createXQueryException("EX0006", ExtractorMessage.Messages, e);
        }
    }

    /**
    * For specified SqlExpression, return whether or not this profile supports it with 
    * the provided argument signature.  Returns Boolean.TRUE if the profile supports the 
    * SqlExpression, and null if its support is unknown
    * @param sqlExpression The code of the SqlExpression
    * @param nargs The number of arguments required by the SqlExpression
    */
    public Boolean getSupportSQLExpression(int sqlExpression, int nargs) {
        // nargs is ignored. Codes 1 to 10 are supported for any argument count, and every other
        // code returns null, never Boolean.FALSE.
        int i = sqlExpression;
        switch (i) {
        case 1: // EXPR_CASE        = 1
        case 2: // EXPR_EQ          = 2
        case 3: // EXPR_NEQ         = 3
        case 4: // EXPR_LT          = 4
        case 5: // EXPR_LE          = 5
        case 6: // EXPR_GT          = 6
        case 7: // EXPR_GE          = 7
        case 8: // EXPR_LEFTOUTER   = 8
        case 9: // EXPR_TABLE       = 9
        case 10: // EXPR_LIKE        = 10
            return Boolean.TRUE;
        default:
        }
        return null;
    }

    /**
     * Appends the SQL representation of the given SQLExpression to the provided
     * SQLFragment, using the SQLExpressions contained in the arguments list as the 
     * input expressions.  
     * @param sql The SQLFragment to which the SQL will be appended
     * @param sqlExpression The code that identifies the SQLExpression to use
     * @param arguments The list of SQLExpressions that are inputs for this SQLExpression
     */
    public void appendSQLExpression(int sqlExpression, SQLFragment sql, List arguments) throws XQueryException {
        // Assertions only run with -ea. Without them, an unsupported code reaches the default
        // branch and nothing is appended.
        assert isTrue(getSupportSQLExpression(sqlExpression, getListSize(arguments)));
        switch (sqlExpression) {
        case 1: // EXPR_CASE
        {
            int argCount = getListSize(arguments);

            // CASE arguments come in pairs (WHEN condition THEN value),
            // but the last argument can be an else when the total size is odd.
            assert(argCount >= 3);
            
            sql.append("(CASE ");
            // Every increaseIndent in this branch is matched by a decreaseIndent with the same
            // string before the CASE is closed. Keep them paired when changing the layout.
            sql.increaseIndent("(CASE ");

            // Pairs are read as (condition, value) starting at index 0. Stopping before argCount-1
            // leaves an odd last argument for ELSE. Example: 5 arguments give WHEN 0 THEN 1, WHEN
            // 2 THEN 3, ELSE 4, while 4 arguments give two WHEN pairs and no ELSE.
            for (int i=0;i<(argCount-1); i+=2) {
                if (i > 0) {
                    sql.appendNewLineIfPrettySql();
                }
                sql.append("WHEN (");
                sql.increaseIndent("WHEN (");
                sql.append( (SQLExpression)arguments.get(i));
                sql.append(")");
                sql.decreaseIndent("WHEN (");
                sql.appendNewLineIfPrettySql();
                sql.append("THEN ");
                sql.increaseIndent("THEN (");
                sql.append( (SQLExpression)arguments.get(i+1)); 
                sql.decreaseIndent("THEN (");
            }

            if (argCount % 2 == 1) {
                sql.appendNewLineIfPrettySql();
                sql.append("ELSE ");
                sql.increaseIndent("ELSE ");
                sql.append( (SQLExpression)arguments.get(argCount - 1)); 
                sql.decreaseIndent("ELSE ");
            }

            sql.decreaseIndent("(CASE ");
            sql.append(" END)");
            break;             
        }
        case 2: // EXPR_EQ
        {
            int argCount = getListSize(arguments);
            assert(argCount == 2);  // assumes that we have a binary operator
            sql.append((SQLExpression)arguments.get(0));
            sql.append(" = ");
            sql.append((SQLExpression)arguments.get(1));
            break;
        }
        case 3: // EXPR_NEQ
        {
            int argCount = getListSize(arguments);
            assert(argCount == 2);  // assumes that we have a binary operator
            sql.append((SQLExpression)arguments.get(0));
            sql.append(" <> ");
            sql.append((SQLExpression)arguments.get(1));
            break;
        }
        case 4: // EXPR_LT
        {
            int argCount = getListSize(arguments);
            assert(argCount == 2);  // assumes that we have a binary operator
            sql.append((SQLExpression)arguments.get(0));
            sql.append(" < ");
            sql.append((SQLExpression)arguments.get(1));
            break;
        }
        case 5: // EXPR_LE
        {
            int argCount = getListSize(arguments);
            assert(argCount == 2);  // assumes that we have a binary operator
            sql.append((SQLExpression)arguments.get(0));
            sql.append(" <= ");
            sql.append((SQLExpression)arguments.get(1));
            break;
        }
        case 6: // EXPR_GT
        {
            int argCount = getListSize(arguments);
            assert(argCount == 2);  // assumes that we have a binary operator
            sql.append((SQLExpression)arguments.get(0));
            sql.append(" > ");
            sql.append((SQLExpression)arguments.get(1));
            break;
        }
        case 7: // EXPR_GE
        {
            int argCount = getListSize(arguments);
            assert(argCount == 2);  // assumes that we have a binary operator
            sql.append((SQLExpression)arguments.get(0));
            sql.append(" >= ");
            sql.append((SQLExpression)arguments.get(1));
            break;
        }
        case 8: // EXPR_LEFTOUTER
        {
            int argCount = getListSize(arguments);
            // LEFTOUTER wants three arguments: left table, right table, join condition
            assert(argCount == 3); 

            // {oj ...} is the JDBC outer-join escape, which the driver rewrites into its own
            // syntax.
            sql.append("{oj ");
            sql.increaseIndent("{oj ");
            sql.append((SQLExpression)arguments.get(0));
            sql.appendNewLineIfPrettySql();
            sql.append(" LEFT OUTER JOIN ");
            sql.append((SQLExpression)arguments.get(1));
            sql.appendNewLine();
            sql.append("ON ");
            sql.append((SQLExpression)arguments.get(2));
            sql.append('}');
            sql.decreaseIndent("{oj ");
            break;
        }
        case 9: // EXPR_TABLE
        {
            int argCount = getListSize(arguments);
            assert(argCount == 1); 
            sql.append("TABLE(");
            sql.append((SQLExpression)arguments.get(0));
            sql.append(")");
            break;
        }
        case 10: // EXPR_LIKE
        {
            int argCount = getListSize(arguments);
            assert(argCount == 2);  // assumes that we have a binary operator
            sql.append((SQLExpression)arguments.get(0));
            sql.append(" LIKE ");
            sql.append((SQLExpression)arguments.get(1));
            // The escape is read from the session's profile rather than from this object, so
            // whatever profile the session holds decides it. An empty value, which option 1038
            // gives when the driver has no LIKE ESCAPE clause, leaves the clause out.
            String escapeValue = _session.sqlProfile.getStringOption(SqlProfileConfig.OPTION_SQL_LIKE_WILDCARD_ESCAPE_CHARACTER);
            if( escapeValue != null && escapeValue.length() > 0 ){
                // The value is placed between single quotes as is. With the backslash from option
                // 1038 this produces ESCAPE '\'.
                sql.append(" ESCAPE '");
                sql.append (escapeValue);
                sql.append("'");
            }
            break;
        }
       default:
            assert(false) : "Unsupported expression " + sqlExpression;
        }
    }

    /**
     * Returns whether the database supports a CAST between the given types.
     * Returns Boolean.FALSE if not allowed, Boolean.TRUE if allowed, null if undefined.
     * @param jdbcSourceType The source type
     * @param jdbcTargetType The target type
     */
    public Boolean getSupportCast(int jdbcSourceType, int jdbcTargetType) {
        // null means undefined here, while isSupportedCast answers false for the same types.
        // Callers that treat null as unknown see the two differently.
        return null;
    }

    public boolean isSupportedCast(int jdbcSourceType, int jdbcTargetType) {
        return false;
    }

    /**
     * Casts are not supported by this profile; nothing is appended.
     * @param sql The SQLFragment to which the SQL would be appended
     * @param argument The argument to the expression
     * @param jdbcSourceType The jdbc type of the input argument
     * @param jdbcTargetType The target jdbc type of the resulting value
     */
    public void appendSQLCast(
    SQLFragment sql,
    SQLExpression argument,
    int jdbcSourceType,
    int jdbcTargetType) {
    }

    /**
     * Returns whether the JDBC function can be executed as a whole, written as a JDBC 
     * function, Boolean.FALSE if definitely not, Boolean.TRUE if definitely yes.
     * @param jdbcFunction The code of the JDBC function
     * @param nargs The number of arguments required by the function
     */
    public Boolean getSupportJdbcFunction(int jdbcFunction, int nargs) {
        // Unlike getSupportSQLExpression, this never returns null. An unreported function with no
        // reported alternative gives Boolean.FALSE.
        return isSupportedJdbcFunction(jdbcFunction, nargs) ? Boolean.TRUE : Boolean.FALSE;
    }

    private boolean isSupportedJdbcFunction (int jdbcFunction, int nargs){
        int supportedFunction = getSupportedAlternative(jdbcFunction, nargs);
        return supportedFunction != -1 ;
    }

    /**
     * Returns the code to render for jdbcFunction. That is the code itself when its name occurs in
     * the driver's reported list, otherwise the first reported alternative, otherwise -1.
     * Alternatives are checked through isSupportedJdbcFunction, so this recurses. The recursion
     * always ends because codes 29 to 33 have no alternatives of their own. nargs is only passed
     * along and never decides the result.
     */
    private int getSupportedAlternative (int jdbcFunction, int nargs){
        // GetJdbcFunctionName returns upper-case names, which is why the constructor upper-cases
        // the driver's list before it is stored.
        if (isReportedJdbcFunction(GetJdbcFunctionName(jdbcFunction))) {
            return jdbcFunction;
        }

        // alternatives if unsupported
        switch (jdbcFunction) {
        // Example: a driver that reports CURRENT_TIMESTAMP but not NOW gets {fn
        // CURRENT_TIMESTAMP()} from appendJdbcFunction.
        case 12: // NOW
            if (isSupportedJdbcFunction(33, nargs)) { // CURRENT_TIMESTAMP
                return 33;
            }
            break;
        case 13: // CURRENT_DATE
            if (isSupportedJdbcFunction(31, nargs)) { // CURDATE
                return 31;
            }
            break;
        case 14: // CURRENT_TIME
            if (isSupportedJdbcFunction(32, nargs)) { // CURTIME
                return 32;
            }
            break;

           // LENGTH may be offered as CHAR_LENGTH or CHARACTER_LENGTH instead
        case 26:
            // CHAR_LENGTH is preferred over CHARACTER_LENGTH when the driver reports both.
            if (isSupportedJdbcFunction(29, nargs)) {
                return 29;
            }
            if (isSupportedJdbcFunction(30, nargs)) {
                return 30;
            }
            break;
        default:
        }
        return -1;
    }
    

    /**
     * Appends the SQL representation of executing the given jdbc-function to the provided 
     * SQLFragment, using the SQLExpressions contained in the arguments list as the
     * arguments to the function. 
     * @param sql The SQLFragment to which the SQL will be appended
     * @param jdbcFunction The code that identifies the function to execute
     * @param arguments The list of SQLExpressions that are inputs for this function
     */
    public void appendJdbcFunction(int jdbcFunction, SQLFragment sql, List arguments) throws XQueryException {
        int argCount = getListSize(arguments);
        // When the requested function is not reported, its alternative is rendered instead, so the
        // emitted name can differ from the name of jdbcFunction.
        int supportedFunction = getSupportedAlternative(jdbcFunction, argCount);
        assert supportedFunction != -1 : "unsupported jdbc-function: " + GetJdbcFunctionName(jdbcFunction);
        String function = GetJdbcFunctionName(supportedFunction) ;
      
        // The output has the JDBC escape form {fn NAME(arg1, arg2)}. A null argument list yields
        // NAME() with no arguments.
        sql.append("{fn ");
        sql.append(function);
        sql.append("(");
        if(arguments != null){
           int maxI = arguments.size();
           for (int i = 0; i < maxI; i++) {
               if (i > 0)
                   sql.append(", ");
               sql.append((SQLExpression) arguments.get(i));
           }
        }
        sql.append(")}");
    }

    public static String GetJdbcFunctionName( int jdbcFunction){
        switch(jdbcFunction) {
        case 1: return "IFNULL";
        case 2: return "LCASE";
        case 3: return "UCASE";
        case 4: return "CONCAT";
        case 5: return "RIGHT";
        case 6: return "LEFT";
        case 7: return "LOCATE";
        case 8: return "SUBSTRING";
        case 9: return "REPLACE";
        case 10: return "LTRIM";
        case 11: return "RTRIM";
        case 12: return "NOW";
        case 13: return "CURRENT_DATE";
        case 14: return "CURRENT_TIME";
        case 15: return "YEAR";
        case 16: return "MONTH";
        case 17: return "DAYOFMONTH";
        case 18: return "HOUR";
        case 19: return "MINUTE";
        case 20: return "SECOND";
        case 21: return "ABS";
        case 22: return "CEILING";
        case 23: return "FLOOR";
        case 24: return "MOD";
        case 25: return "TRUNCATE";
        case 26: return "LENGTH";
        case 27: return "SIGN";
        case 28: return "ROUND";

        case 29: return "CHAR_LENGTH";
        case 30: return "CHARACTER_LENGTH";
        case 31: return "CURDATE";
        case 32: return "CURTIME";
        case 33: return "CURRENT_TIMESTAMP";
        // With assertions disabled, an unknown code yields "UNKNOWN". That name is then looked up
        // in the driver list like any other name.
        default: assert false : "unknown jdbc-function code " + jdbcFunction;
        }
        return "UNKNOWN";
    }

    /**
     * Returns whether the built-in function can be executed as a whole, independent of
     * its arguments and context.  Returns false if definitely not supported,
     * true if definitely supported. 
     * @param xqueryFunction The code of the built-in XQuery function
     * @param nargs The number of arguments of the function
     */
    public Boolean getSupportXQueryFunction(int xqueryFunction, int nargs) throws XQueryException {
        // For the five codes that isSupportedXQueryFunction(FunctionCall) inspects, this code-only
        // path can give a different answer. Here, contains and starts-with need LOCATE with no
        // LIKE fallback, and ends-with needs RIGHT and LENGTH.
        return isSupportedXQueryFunction(xqueryFunction, nargs) ? Boolean.TRUE : Boolean.FALSE;
    }

    public boolean isSupportedXQueryFunction(FunctionCall function) throws XQueryException {
       // Functions whose support depends on their literal arguments are decided here. All others
       // fall back to the code and argument count alone.
       switch (function.getBuiltInFunction()) {
       case BuiltInFunctions.FN_ENDS_WITH:
           return functionEndsWithIsSupported(function);

       case BuiltInFunctions.FN_STARTS_WITH:
           return functionStartsWithIsSupported(function);

       case BuiltInFunctions.FN_CONTAINS:
           return functionContainsIsSupported(function);


       case BuiltInFunctions.FN_TRANSLATE:
           return functionTranslateSupported(function);

       case BuiltInFunctions.FN_REPLACE:
           return functionReplaceSupported(function);

       }

       return isSupportedXQueryFunction(function.getBuiltInFunction(), getListSize(function.getArguments()));
    }

    /**
     * A null argument list counts as zero arguments.
     */
    private int getListSize(ExpressionList list) {
        return (list == null) ? 0 : list.size();
    }

    private int getListSize(List list) {
        return (list == null) ? 0 : list.size();
    }

    // Without RIGHT and LENGTH, ends-with is only supported if the second argument
    // is a literal and LIKE is supported.
    private boolean functionEndsWithIsSupported(FunctionCall expression) throws XQueryException {
       // Codes 5 and 26 are RIGHT and LENGTH. The second argument is read without a size check, so
       // the call must have at least two arguments.
       if (!(_session.sqlProfile.isSupportedJdbcFunction(5, 0) && _session.sqlProfile.isSupportedJdbcFunction(26, 0)))
       {
           if (!(isLiteral(expression.getArguments().get(1)) && _session.sqlProfile.isSupportedSQLExpression(
                                            10,2)))
              return false;
       }
       return true;
    }

    // Without LOCATE, starts-with is only supported if the second argument
    // is a literal and LIKE is supported.
    private boolean functionStartsWithIsSupported(FunctionCall expression) throws XQueryException {

       // The rule here is the same as for contains.
       if (!_session.sqlProfile.isSupportedJdbcFunction(7, 0))
       {
            if (!(isLiteral(expression.getArguments().get(1)) && _session.sqlProfile.isSupportedSQLExpression(
                                        10,2)))
            {
                return false; // function is not supported
            }
       }
       return true; // function is supported
    }

    // Without LOCATE, contains is only supported if the second argument
    // is a literal and LIKE is supported.
    private boolean functionContainsIsSupported(FunctionCall expression) throws XQueryException {

        if (!_session.sqlProfile.isSupportedJdbcFunction(7, 0))
        {
             if (!(isLiteral(expression.getArguments().get(1)) && _session.sqlProfile.isSupportedSQLExpression(
                                          10,2)))
                return false; // function is not supported
        }
        return true; // function is supported
    }


    /**
     * nargs is not used, and every check passes 0. Any code not listed is unsupported. The checks
     * go through the session's profile rather than this object.
     */
    private boolean isSupportedXQueryFunction(int xqueryFunction, int nargs) throws XQueryException {
        switch (xqueryFunction) {
        case BuiltInFunctions.ELLEFEN_LTRIM:
            return _session.sqlProfile.isSupportedJdbcFunction(10, 0); // LTRIM
        case BuiltInFunctions.ELLEFEN_RTRIM:
            return _session.sqlProfile.isSupportedJdbcFunction(11, 0); // RTRIM
        case BuiltInFunctions.ELLEFEN_TRIM:
            // Both LTRIM and RTRIM must be reported, or covered by an alternative.
            return _session.sqlProfile.isSupportedJdbcFunction(10, 0) &&
                    _session.sqlProfile.isSupportedJdbcFunction(11, 0);
        case BuiltInFunctions.FN_ABS:
            return _session.sqlProfile.isSupportedJdbcFunction(21, 0); // ABS
        case BuiltInFunctions.FN_CEILING:
            return _session.sqlProfile.isSupportedJdbcFunction(22, 0); // CEILING
        case BuiltInFunctions.FN_COMPARE:
            // 50091 and 50099 are accepted without consulting the driver.
            return true;
        case BuiltInFunctions.FN_CONCAT:
            return _session.sqlProfile.isSupportedJdbcFunction(4, 0); // CONCAT
        case BuiltInFunctions.FN_CONTAINS:
            return _session.sqlProfile.isSupportedJdbcFunction(7, 0); // LOCATE
        case BuiltInFunctions.FN_CURRENT_DATE:
            return _session.sqlProfile.isSupportedJdbcFunction(13, 0); // CURRENT_DATE
        case BuiltInFunctions.FN_CURRENT_DATETIME:
            return _session.sqlProfile.isSupportedJdbcFunction(12, 0); // NOW
        case BuiltInFunctions.FN_CURRENT_TIME:
            return _session.sqlProfile.isSupportedJdbcFunction(14, 0); // CURRENT_TIME
        case BuiltInFunctions.FN_DATETIME:
            return true;
        case BuiltInFunctions.FN_DAY_FROM_DATE:
        case BuiltInFunctions.FN_DAY_FROM_DATETIME:
            return _session.sqlProfile.isSupportedJdbcFunction(17, 0); // DAYOFMONTH
        case BuiltInFunctions.FN_ENDS_WITH:
            return _session.sqlProfile.isSupportedJdbcFunction(5, 0) &&
                    _session.sqlProfile.isSupportedJdbcFunction(26, 0); // RIGHT and LENGTH
        case BuiltInFunctions.FN_FLOOR:
            return _session.sqlProfile.isSupportedJdbcFunction(23, 0); // FLOOR
        case BuiltInFunctions.FN_HOURS_FROM_DATETIME:
        case BuiltInFunctions.FN_HOURS_FROM_TIME:
            return _session.sqlProfile.isSupportedJdbcFunction(18, 0); // HOUR
        case BuiltInFunctions.FN_LOWER_CASE:
            return _session.sqlProfile.isSupportedJdbcFunction(2, 0); // LCASE
        case BuiltInFunctions.FN_MINUTES_FROM_DATETIME:
        case BuiltInFunctions.FN_MINUTES_FROM_TIME:
            return _session.sqlProfile.isSupportedJdbcFunction(19, 0); // MINUTE
        case BuiltInFunctions.FN_MONTH_FROM_DATE:
        case BuiltInFunctions.FN_MONTH_FROM_DATETIME:
            return _session.sqlProfile.isSupportedJdbcFunction(16, 0); // MONTH
        case BuiltInFunctions.FN_ROUND:
            return _session.sqlProfile.isSupportedJdbcFunction(23, 0);
        case BuiltInFunctions.FN_SECONDS_FROM_DATETIME:
        case BuiltInFunctions.FN_SECONDS_FROM_TIME:
            return _session.sqlProfile.isSupportedJdbcFunction(20, 0); // SECOND
        case BuiltInFunctions.FN_STARTS_WITH:
            return _session.sqlProfile.isSupportedJdbcFunction(7, 0); // LOCATE
        case BuiltInFunctions.FN_STRING_LENGTH:
            return _session.sqlProfile.isSupportedJdbcFunction(26, 0); // LENGTH
        case BuiltInFunctions.FN_SUBSTRING:
            return _session.sqlProfile.isSupportedJdbcFunction(8, 0); // SUBSTRING
        case BuiltInFunctions.FN_SUBSTRING_AFTER:
           // LOCATE, SUBSTRING and LENGTH are all required; if any one is missing, the whole
           // function is unsupported.
           return _session.sqlProfile.isSupportedJdbcFunction(7, 0) &&
               _session.sqlProfile.isSupportedJdbcFunction(8, 0) &&
              _session.sqlProfile.isSupportedJdbcFunction(26, 0);
        case BuiltInFunctions.FN_SUBSTRING_BEFORE:
           return _session.sqlProfile.isSupportedJdbcFunction(7, 0) &&
               _session.sqlProfile.isSupportedJdbcFunction(6, 0);
        case BuiltInFunctions.FN_UPPER_CASE:
            return _session.sqlProfile.isSupportedJdbcFunction(3, 0); // UCASE
        case BuiltInFunctions.FN_YEAR_FROM_DATE:
        case BuiltInFunctions.FN_YEAR_FROM_DATETIME:
            return _session.sqlProfile.isSupportedJdbcFunction(15, 0); // YEAR
        default:
        }
        return false;
    }

    /**
     * XQuery functions are not rendered by this profile; nothing is appended.
     * @param xqueryFunction The code of the built-in XQuery function
     * @param sql The SQLFragment to which the SQL would be appended
     * @param arguments The list of SQLExpressions that are inputs for the function
     */
    public void appendXQueryFunction(int xqueryFunction, SQLFragment sql, List arguments) {
    }

    /**
    * Support for XQuery operators is unknown in this profile; always returns null.
    */
    public Boolean getSupportXQueryOperator(int xqueryOperator) throws XQueryException {
        return null;
    }

    /**
     * XQuery operators are not rendered by this profile; nothing is appended.
     * @param xqueryOperator The code that identifies the operator to execute
     * @param sql The SQLFragment to which the SQL would be appended
     * @param arguments A list of the SQLExpressions that represent the arguments to the operator
     */
    public void appendXQueryOperator(int xqueryOperator, SQLFragment sql, List arguments) throws XQueryException {
    }


    /**
     * Returns one or more SQL statements that create a new global temptable with the given 
     * column definitions.  Global temptables are not supported by this profile, so this
     * returns null.
     * @param columnDefinitions The list of column names, types, lengths, etc. associated with 
     *  the global temptable
     */
    public String[] getGlobalTemptableCreate(String columnDefinitions) {
        return null;
    }

    /**
     * Returns one or more SQL statements that drop a global temptable.  Global temptables
     * are not supported by this profile, so this returns null.
     */
    public String[] getGlobalTemptableDrop() {
        return null;
    }

    /*
     * Returns the name that should be used for global temp tables in this database.
     * This profile has none, so the caller has to create a name for the table.
     */

    public String getGlobalTemptableName () {
        return null;
    }

    // Upper-cased list of the JDBC escape functions reported by the driver
    private final String _supportedJdbcEscapes;

    /**
     * A null (unknown) answer counts as false, so the assert in appendSQLExpression fails for any
     * code that is not explicitly supported.
     */
    private boolean isTrue(Boolean b) {
        return b != null && b.booleanValue();
    }

    /**
     * True only when the name equals one whole entry of the driver's comma-separated list.
     */
    private boolean isReportedJdbcFunction(String name) {
        String[] names = _supportedJdbcEscapes.split(",");
        for (int i = 0; i < names.length; i++)
            if (names[i].trim().equals(name))
                return true;
        return false;
    }

    /**
     * Code 9 is REPLACE. Arguments 1 and 2 must both be literals, and this is checked before the
     * casts below.
     */
    private boolean functionTranslateSupported(FunctionCall expression) throws XQueryException {
        if (!_session.sqlProfile.isSupportedJdbcFunction(9, 0))
            return false;

        if (!(isLiteral(expression.getArguments().get(1)) && isLiteral(expression.getArguments().get(2))))
            return false;

        Literal l1 = (Literal)expression.getArguments().get(1);
        Literal l2 = (Literal)expression.getArguments().get(2);
        // Example: characters "ab" with replacements "xy" pass, while "ab" with "bc" fail because
        // 'b' is in both. An empty third argument always passes.
        String s1 = l1.getCharacters();
        char[] ca2 = l2.getCharacters().toCharArray();
        // supported only if no replacement character is also one of the characters being replaced
        for (int i = 0; i < ca2.length; i++)
            if (s1.indexOf(ca2[i]) >= 0)
                return false;

        return true;
    }

    private boolean functionReplaceSupported(FunctionCall expression) throws XQueryException {
        if (!_session.sqlProfile.isSupportedJdbcFunction(9, 0))
            return false;
        // Exactly three arguments are required, so a call with the optional flags argument is
        // unsupported.
        if (expression.getArguments().size() != 3)
            return false;
        if (!(
              isLiteral(expression.getArguments().get(1)) &&
              isLiteral(expression.getArguments().get(2))))
           return false;

        // The pattern is rejected if it holds an unescaped regular-expression metacharacter.
        String s = ((Literal)expression.getArguments().get(1)).getCharacters();
        if (containsregexpchars(s))
           return false;

        // In fn:replace a '$' in the replacement refers to a captured group. Example: "$1" is
        // rejected, while "x\$y" passes.
        String t = ((Literal)expression.getArguments().get(2)).getCharacters();
        if (containsBackslashOrDollar(t))
           return false;

        return true;

     }

    /**
     * Callers cast to Literal right after this check, so it must be true only for Literal
     * instances.
     */
    private static boolean isLiteral(Expression e) {
       return e.getExpressionKind() == Expression.LITERAL;
    }


    /**
     * A backslash skips the character after it, so an escaped metacharacter is not counted.
     * Example: "a.b" returns true and "a\.b" returns false. A trailing backslash simply ends the
     * scan.
     */
    private static boolean containsregexpchars(String s) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == '\\') {
                i++;
                continue;
            }
            if ("(|)[].*?+^${}".indexOf(c[i]) >= 0)
                return true;
        }

        return false;
    }
    /**
     * This uses the same scan as containsregexpchars: a backslash skips the next character, and
     * only the remaining characters are tested.
     */
    private static boolean containsBackslashOrDollar(String s) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == '\\') {
                i++;
                continue;
            }
            if (c[i] == '\\' || c[i] == '$')
                return true;
        }

        return false;
    }

}
