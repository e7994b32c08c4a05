package com.qualabex.xquery.extractor.sqlprofile;

import com.qualabex.xquery.config.SqlProfileConfig;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.OptionDecl;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.util.SqlPatternMatcher;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

/**
 * An object of this class encapsulates the SQL profile settings of a
 * specific data source
 */

public class SocketSqlProfile implements SqlProfile {

	// Wildcard for argument counts in SqlEngines and SqlFunctions
	private static final int ARGCOUNT_WILDCARD = -1;

	// Placeholders and constants for the temporary table statements
	private static final String phTable = "%TABLE%";
	private static final String phCols = "%COLS%";
	private static final String phConnectionId = "%CONNECTIONID%";
	/**
	 * Computed once when the class loads, so every profile in the JVM substitutes the same
	 * millisecond value, and the temp table name and its CREATE and DROP statements always agree.
	 * It is digits only, so it needs no quoting as a regex replacement.
	 */
	private static final String connectionId = String.valueOf(System.currentTimeMillis());

	// SQL profile data
	private SqlProfileConfig sqlProfileConfig;

	//
	// Constructor(s)
	//

	/**
	 * Constructor
	 *
	 * @param sqlProfileConfig	- the SQL profile configuration
	 */
	public SocketSqlProfile(SqlProfileConfig sqlProfileConfig)
	{
		// Every lookup goes through this configuration, so it must be non-null.
		assert sqlProfileConfig != null;

		this.sqlProfileConfig = sqlProfileConfig;
	}

	//
	// Public method(s)
	//

	/**
	 * Returns the JDBC driver class names
	 *
	 * @return the JDBC driver class names
	 */
	public List getJdbcDriverClasses()
	{
		return sqlProfileConfig.getJdbcDriverClasses();
	}

	/**
	 * Returns the value of a tag in the SQL profile's options element 
	 *
	 * @param option	- the option
	 * @return the option value (or null)
	 */
	public Object getOption(int option) {

		Object typedValue = null;
		// Null when the option is not configured. Otherwise the value comes from the declaration's
		// typed value.
		if (sqlProfileConfig.isOptionConfigured(option)) {
			OptionDecl optionDecl = sqlProfileConfig.getOption(option);
			assert optionDecl != null;
			typedValue = optionDecl.getTypedValue();
		}
		return typedValue;
	}

	/**
	 * Given a JDBC type, returns the name of the SQL data type 
	 * for this database or null.
	 *
	 * @param jdbcType		- JDBC data type
	 * @return the SQL data type or null
	 */
	public String getSQLDataTypeName(int jdbcType) 
	{
		String sJdbcDataType = getJdbcTypeAsString(jdbcType);
		assert sJdbcDataType != null;
		String value = null;

		// Null when the profile has no SQL type for this JDBC type name.
		if (sqlProfileConfig.isSqlDataTypeConfigured(sJdbcDataType)) {
			value = sqlProfileConfig.getValueSqlDataType(sJdbcDataType);
		}
		return value;
	}

	/**
	 * Returns whether or not a cast between the specified JDBC types 
	 * is supported.
	 *
	 * @param jdbcSourceType	- JDBC type enum
	 * @param jdbcTargetType	- JDBC type enum
	 * @return null, TRUE if supported, FALSE otherwise
	 */
	public Boolean getSupportCast(int jdbcSourceType, int jdbcTargetType) 
	{
		String sSourceJdbcDataType = getJdbcTypeAsString(jdbcSourceType);
		assert sSourceJdbcDataType != null;
		String sTargetJdbcDataType = getJdbcTypeAsString(jdbcTargetType);
		assert sTargetJdbcDataType != null;
		Boolean isSupported = null;

		// Returns a three-state answer. Null means the cast is not configured. TRUE means a
		// configured template exists. FALSE means the entry is configured but its value is null. A
		// source-specific entry takes precedence over the entry for any source (null source).
		if (sqlProfileConfig.isSqlCastConfigured(sSourceJdbcDataType, sTargetJdbcDataType)) {
			String value = sqlProfileConfig.getValueSqlCast(sSourceJdbcDataType, sTargetJdbcDataType);
			isSupported = (value != null);
		}
		// Source matches wildcard for any source type
		else if (sqlProfileConfig.isSqlCastConfigured(null, sTargetJdbcDataType)) {
			String value = sqlProfileConfig.getValueSqlCast(null, sTargetJdbcDataType);
			isSupported = (value != null);
		}
		return isSupported;
	}

	/**
	 * Generates a cast in the reference syntax. 
	 *
	 * @param sql				- the SQL expression built so far
	 * @param argument			- the expression to be cast
	 * @param jdbcSourceType	- the JDBC type of the expression
	 * @param jdbcTargetType	- the JDBC type to be cast to
	 * @exception XQueryException
	 */
	public void appendSQLCast(SQLFragment sql, SQLExpression argument, 
		int jdbcSourceType, int jdbcTargetType) throws XQueryException
	{
		assert sql != null;
		assert argument != null;
		// Only valid for casts that getSupportCast reported as TRUE. Otherwise the value is null
		// and the assert fails.
		String value = getValueSqlCast(jdbcSourceType, jdbcTargetType);
		assert value != null;

		try {
			// Parse the cast and replace placeholders with actual arguments
			SqlPatternMatcher sqlPatternMatcher = new SqlPatternMatcher(value);
			sqlPatternMatcher.replace(sql, argument);
		}
		catch (XQueryException e) {
			assert sqlProfileConfig != null;
			String arg1 = sqlProfileConfig.getURL().getFile();
			String arg2 = getJdbcTypeAsString(jdbcSourceType);
			String arg3 = getJdbcTypeAsString(jdbcTargetType);
			String arg4 = e.getRawMessage();
			String[] arg = { arg1, arg2, arg3, arg4 };
			throw new XQueryException("EX0088", ExtractorMessage.Messages, arg, e);
		}
	}

	/**
	 * Returns whether or not the specified XQuery function is supported. 
	 * In this case, argCount is optional.
	 *
	 * @param xqueryFunction	- the built-in XQuery function
	 * @param argCount			- the argument count
	 * @return null, TRUE if supported, FALSE otherwise
	 */
	public Boolean getSupportXQueryFunction(int xqueryFunction, int argCount) 
	{
		// -1 is reserved for the wildcard entry, so callers must pass a real count. An entry for
		// the exact count wins over the wildcard entry.
		assert argCount >= 0;
		String name = getXQueryFunctionName(xqueryFunction);
		assert name != null;
		Boolean isSupported = null;

		if (sqlProfileConfig.isXQueryFunctionConfigured(name, argCount)) {
			String value = sqlProfileConfig.getValueXQueryFunction(name, argCount);
			isSupported = (value != null);
		}
		// Try the default for the argCount
		else if (sqlProfileConfig.isXQueryFunctionConfigured(
			name, ARGCOUNT_WILDCARD)) {
			String value = sqlProfileConfig.getValueXQueryFunction(name, 
				ARGCOUNT_WILDCARD);
			isSupported = (value != null);
		}
		return isSupported;
	}

	/**
	 * Generates a SQL expression for an XQuery function call. 
	 *
	 * @param xqueryFunction	- the built-in XQuery function
	 * @param sql				- the SQL expression built so far
	 * @param arguments			- the function arguments
	 * @exception XQueryException
	 */
	public void appendXQueryFunction(int xqueryFunction, 
		SQLFragment sql, List arguments) throws XQueryException
	{
		assert sql != null;
		// May be called with VOID argument

		int argCount = (arguments != null) ? arguments.size() : 0;
		String value = getValueXQueryFunction(xqueryFunction, argCount);
		assert value != null;

		try {
			// Only a template without placeholders can be appended verbatim, because nothing
			// substitutes them on this path.
			if (arguments != null) {
				// Parse the expression and replace placeholders with actual arguments
				SqlPatternMatcher sqlPatternMatcher = new SqlPatternMatcher(value);
				sqlPatternMatcher.replace(sql, arguments);
			}
			else {
				// The function has no placeholders and takes no arguments
				sql.append(value);
			}
		}
		catch (XQueryException e) {
			assert sqlProfileConfig != null;
			String arg1 = sqlProfileConfig.getURL().getFile();
			String arg2 = getXQueryFunctionName(xqueryFunction);
			String arg3 = e.getRawMessage();
			String[] arg = { arg1, arg2, arg3 };
			throw new XQueryException("EX0089", ExtractorMessage.Messages, arg, e);
		}
	}

	/**
	 * Returns whether or not the specified XQuery built-in operator 
	 * is supported.
	 *
	 * @param xqueryOperator	- the built-in XQuery operator
	 * @return null, TRUE if supported, FALSE otherwise
	 */
	public Boolean getSupportXQueryOperator(int xqueryOperator) 
		throws XQueryException
	{
		String name = getXQueryOperatorName(xqueryOperator);
		assert name != null;
		Boolean isSupported = null;

		// Operators are keyed by name only, with no argument count and no wildcard fallback.
		if (sqlProfileConfig.isXQueryOperatorConfigured(name)) {
			String value = sqlProfileConfig.getValueXQueryOperator(name);
			isSupported = (value != null);
		}
		return isSupported;
	}

	/**
	 * Generates a SQL expression for an XQuery operator. 
	 *
	 * @param xqueryOperator	- the built-in XQuery operator
	 * @param sql				- the SQL fragment built so far
	 * @param arguments			- the operator arguments
	 * @exception XQueryException
	 */
	public void appendXQueryOperator(int xqueryOperator, 
		SQLFragment sql, List arguments) throws XQueryException
	{
		assert sql != null;
		// May be called with VOID argument

		String name = getXQueryOperatorName(xqueryOperator);
		assert name != null;

		// Operators have no fallback, so the operator must be configured by name. Callers are
		// expected to have checked getSupportXQueryOperator first.
		String value = sqlProfileConfig.getValueXQueryOperator(name);
		assert value != null;

		try {
			if (arguments != null) {
				// Parse the operator and replace placeholders with actual arguments
				SqlPatternMatcher sqlPatternMatcher = new SqlPatternMatcher(value);
				sqlPatternMatcher.replace(sql, arguments);
			}
			else {
				// The operator has no placeholders and takes no arguments
				sql.append(value);
			}
		}
		catch (XQueryException e) {
			assert sqlProfileConfig != null;
			String arg1 = sqlProfileConfig.getURL().getFile();
			String arg2 = name;
			String arg3 = e.getRawMessage();
			String[] arg = { arg1, arg2, arg3 };
			// Operators report failures with the same message code as XQuery functions.
			throw new XQueryException("EX0089", ExtractorMessage.Messages, arg, e);
		}
	}

	/**
	 * Returns whether or not the specified JDBC function is supported.
	 *
	 * @param jdbcFunction	- the JDBC function
	 * @param argCount		- the argument count
	 * @return null, TRUE if supported, FALSE otherwise
	 */
	public Boolean getSupportJdbcFunction(int jdbcFunction, int argCount) 
	{
		assert argCount >= 0;
		String name = getJdbcFunctionName(jdbcFunction);
		assert name != null;
		Boolean isSupported = null;

		if (sqlProfileConfig.isSqlFunctionConfigured(name, argCount)) {
			String value = sqlProfileConfig.getValueSqlFunction(name, argCount);
			isSupported = (value != null);
		}
		// Try the default for the argCount
		else if (sqlProfileConfig.isSqlFunctionConfigured(name, ARGCOUNT_WILDCARD)) {
			String value = sqlProfileConfig.getValueSqlFunction(name, 
				ARGCOUNT_WILDCARD);
			isSupported = (value != null);
		}
		return isSupported;
	}

	/**
	 * Generates a SQL function call. 
	 *
	 * @param jdbcFunction	- the JDBC function type
	 * @param sql			- the SQL expression built so far
	 * @param arguments		- the function arguments
	 * @exception XQueryException
	 */
	public void appendJdbcFunction(int jdbcFunction, 
		SQLFragment sql, List arguments) throws XQueryException
	{
		assert sql != null;
		// May be called with VOID argument

		int argCount = (arguments != null) ? arguments.size() : 0;
		String value = getValueSqlFunction(jdbcFunction, argCount);

		try {
			if (arguments != null) {
				// Parse the function and replace placeholders with actual arguments
				SqlPatternMatcher sqlPatternMatcher = new SqlPatternMatcher(value);
				sqlPatternMatcher.replace(sql, arguments);
			}
			else {
				// The function has no placeholders and takes no arguments
				sql.append(value);
			}
		}
		catch (XQueryException e) {
			assert sqlProfileConfig != null;
			String arg1 = sqlProfileConfig.getURL().getFile();
			String arg2 = getJdbcFunctionName(jdbcFunction);
			String arg3 = e.getRawMessage();
			String[] arg = { arg1, arg2, arg3 };
			// JDBC function and SQL expression failures share EX0090.
			throw new XQueryException("EX0090", ExtractorMessage.Messages, arg, e);
		}
	}

	/**
	 * Returns whether or not the specified SQL expression is supported. 
	 *
	 * @param sqlExpression	- the SQL expression
	 * @param argCount		- the argument count (optional)
	 * @return null, TRUE if supported, FALSE otherwise
	 */
	public Boolean getSupportSQLExpression(int sqlExpression, int argCount) 
	{
		String expression = getSqlExpressionName(sqlExpression);
		assert expression != null;
		Boolean isSupported = null;

		// Unlike the function lookups, the argument count is not asserted non-negative here.
		if (sqlProfileConfig.isSqlExpressionConfigured(expression, argCount)) {
			// Argument count must match what is configured
			String value = getValueSqlExpression(expression, argCount);
			isSupported = (value != null) ? Boolean.TRUE : Boolean.FALSE;
		}
		// Try the default for the argCount
		else if (sqlProfileConfig.isSqlExpressionConfigured(
			expression, ARGCOUNT_WILDCARD)) {
			// The lookup helper checks the exact count again and then falls back to the wildcard
			// entry, so this branch yields the wildcard template.
			String value = getValueSqlExpression(expression, argCount);
			isSupported = (value != null) ? Boolean.TRUE : Boolean.FALSE;
		}
		return isSupported;
	}

	/**
	 * Generates a SQL expression call. 
	 *
	 * @param sqlExpression	- the SQL expression
	 * @param sql			- the SQL expression built so far
	 * @param arguments		- the arguments of the function
	 * @exception XQueryException
	 */
	public void appendSQLExpression(int sqlExpression, SQLFragment sql, 
		List arguments) throws XQueryException
	{
		assert sql != null;
		// Arguments must be non-null, so only the pattern-matching path is taken.
		assert arguments != null;

		int argCount = arguments.size();
		String value = getValueSqlExpression(sqlExpression, argCount);
		assert value != null;

		try {
			if (arguments != null) {
				// Parse the function and replace placeholders with actual arguments
				SqlPatternMatcher sqlPatternMatcher = new SqlPatternMatcher(value);
				sqlPatternMatcher.replace(sql, arguments);
			}
			else {
				// The function has no placeholders and takes no arguments
				sql.append(value);
			}
		}
		catch (XQueryException e) {
			assert sqlProfileConfig != null;
			String arg1 = sqlProfileConfig.getURL().getFile();
			String arg2 = getSqlExpressionName(sqlExpression);
			String arg3 = e.getRawMessage();
			String[] arg = { arg1, arg2, arg3 };
			throw new XQueryException("EX0090", ExtractorMessage.Messages, arg, e);
		}
	}

	/**
	 * Callers must ensure that either the exact source/target pair or the any-source entry for the
	 * target exists. The assert below enforces this.
	 */
	private String getValueSqlCast(String sourceJdbcDataType, 
		String targetJdbcDataType)
	{
		assert sourceJdbcDataType != null; 
		assert targetJdbcDataType != null; 
		// Must be configured for a specific source 
		// or for any sourceJdbcDataType (null)
		assert (sqlProfileConfig.isSqlCastConfigured(sourceJdbcDataType, targetJdbcDataType))
			|| (sqlProfileConfig.isSqlCastConfigured(null, targetJdbcDataType));
		String value = null;

		if (sqlProfileConfig.isSqlCastConfigured(sourceJdbcDataType, targetJdbcDataType)) {
			value = sqlProfileConfig.getValueSqlCast(sourceJdbcDataType, targetJdbcDataType);
		}
		// Source matches wildcard for any source type
		else if (sqlProfileConfig.isSqlCastConfigured(null, targetJdbcDataType)) {
			value = sqlProfileConfig.getValueSqlCast(null, targetJdbcDataType);
		}
		return value;
	}

	private String getValueSqlCast(int jdbcSourceType, int jdbcTargetType) 
	{
		String sSourceJdbcDataType = getJdbcTypeAsString(jdbcSourceType);
		assert sSourceJdbcDataType != null;
		String sTargetJdbcDataType = getJdbcTypeAsString(jdbcTargetType);
		assert sTargetJdbcDataType != null;
		return getValueSqlCast(sSourceJdbcDataType, sTargetJdbcDataType);
	}

	/**
	 * The exact argument count is tried first, then the ARGCOUNT_WILDCARD entry. Null is returned
	 * when neither is configured.
	 */
	private String getValueXQueryFunction(String name, int argCount)
	{
		assert name != null; 
		assert argCount >= 0; 
		String value = null;

		// Function configured for the argument count?
		if (sqlProfileConfig.isXQueryFunctionConfigured(name, argCount)) {
			value = sqlProfileConfig.getValueXQueryFunction(name, argCount);
		}
		// Try the default for the argCount
		else if (sqlProfileConfig.isXQueryFunctionConfigured(
			name, ARGCOUNT_WILDCARD)) {
			value = sqlProfileConfig.getValueXQueryFunction(name, 
				ARGCOUNT_WILDCARD);
		}
		return value;
	}

	private String getValueXQueryFunction(int xqueryFunction, int argCount)
	{
		assert argCount >= 0; 
		String name = getXQueryFunctionName(xqueryFunction);
		assert name != null;
		return getValueXQueryFunction(name, argCount);
	}

	private String getValueSqlFunction(String name, int argCount)
	{
		assert name != null;
		assert argCount >= 0; 
		String value = null;

		if (sqlProfileConfig.isSqlFunctionConfigured(name, argCount)) {
			value = sqlProfileConfig.getValueSqlFunction(name, argCount);
		}
		// Try the default for the argCount
		else if (sqlProfileConfig.isSqlFunctionConfigured(name, ARGCOUNT_WILDCARD)) {
			value = sqlProfileConfig.getValueSqlFunction(name, ARGCOUNT_WILDCARD);
		}
		return value;
	}

	private String getValueSqlFunction(int jdbcFunction, int argCount)
	{
		String name = getJdbcFunctionName(jdbcFunction);
		assert name != null;
		return getValueSqlFunction(name, argCount);
	}

	/**
	 * Same lookup order as the function helpers: the exact count first, then the wildcard. Null is
	 * returned when neither is configured.
	 */
	private String getValueSqlExpression(String sqlExpression, int argCount)
	{
		assert sqlExpression != null; 
		String value = null;

		if (sqlProfileConfig.isSqlExpressionConfigured(sqlExpression, argCount)) {
			value = sqlProfileConfig.getValueSqlExpression(sqlExpression, argCount);
		}
		// No argument count?
		else if (sqlProfileConfig.isSqlExpressionConfigured(
			sqlExpression, ARGCOUNT_WILDCARD)) {
			value = sqlProfileConfig.getValueSqlExpression(sqlExpression, 
					ARGCOUNT_WILDCARD);
		}
		return value;
	}

	private String getValueSqlExpression(int sqlExpression, int argCount)
	{
		String name = getSqlExpressionName(sqlExpression);
		assert name != null;
		return getValueSqlExpression(name, argCount);
	}

	//
	// Data type name conversion
	//

	/**
	 * From a JDBC data type, returns the JDBC data type name
	 *
	 * @return the JDBC data type name 
	 */
	private String getJdbcTypeAsString(int jdbcType)
	{
		return JdbcType.decodeTypeCode(jdbcType);
	}

	//
	// Function name conversion
	//

	/**
	 * From a built-in function's typecode, returns the XQuery function name 
	 *
	 * @param xqueryFunction	- built-in function
	 * @return the XQuery function's name 
	 */
	private String getXQueryFunctionName(int xqueryFunction)
	{
		QName qname = FunctionCall.getBuiltInFunctionName(xqueryFunction);
		assert qname != null;
		String prefix = qname.getPrefix();

		// ellefen-fn functions are looked up under the fn prefix
		if (prefix.compareTo("ellefen-fn") == 0) {
			qname.setPrefix("fn");
		}
		return qname.toString();
	}

	/**
	 * From a built-in operator's typecode, returns the XQuery operator name 
	 *
	 * @param xqueryOperator	- built-in operator
	 * @return the XQuery operator's name 
	 */
	private String getXQueryOperatorName(int xqueryOperator)
	{
		String name;
		// These strings are the keys passed to the profile lookups. The profile must use exactly
		// these names. Codes outside 1 to 7 fail the assert and, without assertions, yield null.
		switch (xqueryOperator) {

			case 1:
				name = "op:numeric-unary-minus";
				break;

			case 2:
				name = "op:numeric-substract";
				break;

			case 3:
				name = "op:numeric-add";
				break;

			case 4:
				name = "op:numeric-multiply";
				break;

			case 5:
				name = "op:numeric-divide";
				break;

			case 6:
				name = "op:numeric-integer-divide";
				break;

			case 7:
				name = "op:numeric-mod";
				break;

			default:
				assert false;
				name = null;
		}
		return name;
	}

	/**
	 * From a JDBC function's typecode, returns the function name 
	 *
	 * @param jdbcFunction	- JDBC built-in function
	 * @return the JDBC function's name 
	 */
	private String getJdbcFunctionName(int jdbcFunction)
	{
		// Call the static method in DefaultSqlProfile
		String name = DefaultSqlProfile.GetJdbcFunctionName(jdbcFunction);
		assert name != null;
		return name;
	}

	/**
	 * From an expression's typecode, returns the SQL function name 
	 *
	 * @param sqlExpression	- SQL expression
	 * @return the SQL expression function's name
	 */
	private String getSqlExpressionName(int sqlExpression)
	{
		String name;
		// Codes 1 to 10 map to the expression keys used in the profile. Unknown codes fail the
		// assert.
		switch (sqlExpression) {
			case 1:
				name = "sql-case";
				break;

			case 2:
				name = "sql-equal";
				break;

			case 3:
				name = "sql-not-equal";
				break;

			case 4:
				name = "sql-less-than";
				break;

			case 5:
				name = "sql-less-than-or-equal";
				break;

			case 6:
				name = "sql-greater-than";
				break;

			case 7:
				name = "sql-greater-than-or-equal";
				break;

			case 8:
				name = "sql-left-outer-join";
				break;

			case 9:
				name = "sql-table-function";
				break;

			case 10:
				name = "sql-like";
				break;

			default:
				assert false;
				name = "";
		}
		return name;
	}

	/**
	 * This returns the specified global temp table's SQL statements
	 * from the engine. These statements have flags embedded that need
	 * to be replaced.
	 *
	 * @param columnDefinitions	- column definitions for the CREATE
	 * @return [] of SQL statements without flags
	 */
	public String[] getGlobalTemptableCreate(String columnDefinitions)
	{
		assert columnDefinitions != null;
		ArrayList tempTableCreates = sqlProfileConfig.getTempTableCreates();

		// Returns null rather than an empty array when the profile has no CREATE statements.
		if (!tempTableCreates.isEmpty()) {
			return replaceAll(tempTableCreates, columnDefinitions);
		}
		return null;
	}

	/**
	 * This returns the specified global temp table's SQL statements
	 * from the engine. These statements have flags embedded that need
	 * to be replaced.
	 *
	 * @return [] of SQL statements without flags
	 */
	public String[] getGlobalTemptableDrop()
	{
		ArrayList tempTableDrops = sqlProfileConfig.getTempTableDrops();

		if (!tempTableDrops.isEmpty()) {
			// Passing null leaves any %COLS% in DROP statements untouched.
			return replaceAll(tempTableDrops, null);
		}
		return null;
	}

	/**
	 * This returns the specified global temp table's name
	 *
	 * @return global temp table's name
	 */
	public String getGlobalTemptableName()
	{
		// Null when the profile configures no temp table name, and it is then returned unchanged.
		String tempTableName = sqlProfileConfig.getTempTableName();

		// Replace any connectionId flag
		if (tempTableName != null) {
			tempTableName = tempTableName.replaceAll(phConnectionId, connectionId);
		}
		return tempTableName;
	}

	/*
	 * This returns the specified SQL statements from the engine. These
	 * statements have flags embedded that need to be replaced.
	 *
	 * @param sqlStatements	- parsed SQL statements
	 * @param columnDefinitions - optional column definitions
	 * @return [] or statements without flags
	 */
	private String[] replaceAll(ArrayList sqlStatements, String columnDefinitions)
	{
		assert sqlStatements != null;
		assert !sqlStatements.isEmpty();
		// Column definitions and the table name may not be exactly a placeholder
		// (case-insensitive). Like all asserts, these checks run only with assertions enabled.
		assert columnDefinitions == null 
			|| columnDefinitions.compareToIgnoreCase(phConnectionId) != 0;
		assert columnDefinitions == null 
			|| columnDefinitions.compareToIgnoreCase(phTable) != 0;

		// The table name already has %CONNECTIONID% replaced. Any %CONNECTIONID% left in the
		// statement text is handled on its own below.
		String tempTableName = getGlobalTemptableName();
		assert tempTableName != null;
		assert tempTableName.compareToIgnoreCase(phConnectionId) != 0;

		Iterator it = sqlStatements.iterator();
		// One output string per configured statement, in configuration order. For example, two
		// CREATE statements give a two-element array.
		String ret[] = new String[sqlStatements.size()];
		int index = 0;
		while(it.hasNext()) {
			String sqlStatement = (String) it.next();

			// Just CREATE statements will use column definitions
			if (columnDefinitions != null) {
				// String.replaceAll treats the placeholder as a regex and the second argument as a
				// replacement pattern. '%' has no special meaning in a regex, so the placeholders
				// match literally. Column definitions and table names may contain '$' or '\',
				// which quoteReplacement escapes so they are inserted verbatim.
				sqlStatement = sqlStatement.replaceAll(phCols, Matcher.quoteReplacement(columnDefinitions));
			}
			sqlStatement = sqlStatement.replaceAll(phTable, Matcher.quoteReplacement(tempTableName));
			sqlStatement = sqlStatement.replaceAll(phConnectionId, connectionId);
			ret[index] = sqlStatement;
			index ++;
		}
		return ret;
	}
}
