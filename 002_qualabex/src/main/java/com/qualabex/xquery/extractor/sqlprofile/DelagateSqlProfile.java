/*
 * Combines a database-specific SQL profile and a default profile into one SqlProfile: each query
 * asks the profiles in order and takes the first non-null answer. The constructor fixes that order
 * (database profile first, default last) and then caches a value for every option in
 * SqlProfileConfig.optionDefs, which getOption reads from then on. The support queries and their
 * append methods walk the same array, so the profile that answers a support question is also the
 * one that writes the SQL. The isOverridden methods stop before the last entry, so they report
 * only answers that come from the database profile.
 */
package com.qualabex.xquery.extractor.sqlprofile;

import com.qualabex.xquery.OptionDecls;
import com.qualabex.xquery.OptionDefs;
import com.qualabex.xquery.config.SqlProfileConfig;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.OptionDecl;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;
import java.util.List;

public class DelagateSqlProfile implements SqlProfile
{

  /**
   * Used only to put the SQL profile URI into the EX0095 and EX0080 error messages.
   */
  protected final ExtractorSession _session;
	/**
	 * Kept apart from the array so isSupportedXQueryFunction can hand it the whole FunctionCall
	 * when the database profile gives no answer.
	 */
	private final DefaultSqlProfile _defaultSqlProfile;
	/**
	 * Order matters: index 0 is the database profile and the last index is the default, and every
	 * lookup walks from index 0 upward.
	 */
	private final SqlProfile[] _sqlProfiles;
	/**
	 * Still null while getOptionValues runs, because the field is assigned only after that call
	 * returns; getOption checks for this.
	 */
	private final OptionDecls _optionDecls;


	/**
     * Asks the database profile first, then the default profile.
     */
	public DelagateSqlProfile(ExtractorSession session, SqlProfile dbSqlProfile, DefaultSqlProfile defaultSqlProfile) throws XQueryException
	{
		this._session = session;
		this._defaultSqlProfile = defaultSqlProfile;
		this._sqlProfiles = new SqlProfile[]{dbSqlProfile, defaultSqlProfile};
		// Must run after _sqlProfiles is set, since building the cache queries every profile.
		_optionDecls = getOptionValues();
	}


	/**
	 * A null name from the database profile falls through to the default; the result is null only
	 * when neither profile knows the JDBC type.
	 */
	public String getSQLDataTypeName(int jdbcType) throws XQueryException
	{
		String dataType = null;
		int i=0, maxI = _sqlProfiles.length;
		while (i<maxI && dataType==null)
		{
			dataType = _sqlProfiles[i].getSQLDataTypeName(jdbcType);
			i++;
		}
		return dataType;
	}


	/**
	 * The answer has three values: null means no profile gave one. A FALSE from the database
	 * profile stops the loop and hides the default's answer.
	 */
	public Boolean getSupportCast(int jdbcSourceType, int jdbcTargetType) throws XQueryException
	{
		Boolean supported = null;
		int i=0, maxI = _sqlProfiles.length;
		while (i<maxI && supported==null)
		{
			supported = _sqlProfiles[i].getSupportCast(jdbcSourceType, jdbcTargetType);
			i++;
		}
		return supported;
	}


	public boolean isSupportedCast(int jdbcSourceType, int jdbcTargetType) throws XQueryException
	{
		// Null, meaning no profile answered, counts as unsupported.
		return isTrue(getSupportCast(jdbcSourceType, jdbcTargetType));
	}


	/**
	 * Uses the first profile with a non-null support answer, the same one getSupportCast reports.
	 * Callers are expected to check support first; if no profile answers, nothing is appended and
	 * no error is raised.
	 */
	public void appendSQLCast(SQLFragment sql, SQLExpression argument, int jdbcSourceType, int jdbcTargetType) throws XQueryException
	{
		int i=0, maxI = _sqlProfiles.length;
		while (i<maxI)
		{
			Boolean supported = _sqlProfiles[i].getSupportCast(jdbcSourceType, jdbcTargetType);
			if (supported != null)
			{
				assert supported;

				_sqlProfiles[i].appendSQLCast(sql, argument, jdbcSourceType, jdbcTargetType);
				return;
			}

			i++;
		}
	}


	/**
	 * Returns the first non-null list, or null when no profile supplies one.
	 */
	public List getJdbcDriverClasses()
	{
		List value = null;

		int i=0, maxI = _sqlProfiles.length;
		while (i<maxI)
		{
			value = _sqlProfiles[i].getJdbcDriverClasses();
			if (value != null)
			{
				return value;
			}

			i++;
		}

		return value;
	}


	/**
	 * For each option number, resolves the value through getOptionValueNotCached, including its
	 * fallbacks, and stores it with the option definition's type and name. Options that resolve to
	 * null are never set, so getOption later returns null for them.
	 */
	private OptionDecls getOptionValues() throws XQueryException
	{
		// Get all option values.
		OptionDecls optionDecls = new OptionDecls(SqlProfileConfig.optionDefs);

		// All options
		Iterator iter = SqlProfileConfig.optionDefs.getAllNumber();
		while (iter.hasNext())
		{
			int option = ((Integer)iter.next()).intValue();

			// Get the option value
			Object value = getOptionValueNotCached(option);
			if (value != null)
			{
				OptionDefs.OptionDef optionDef = SqlProfileConfig.optionDefs.getOptionByNumber(option);
				assert optionDef != null;

				optionDecls.set(option, new OptionDecl(
						optionDef.type,
						new QName("ellefen", optionDef.name, "http://www.datadirect.com/xquery"),
						"",
						value));
			}
		}


		return optionDecls;

	}


	/*
	 * Do the work very inefficiently!
	 */
	private Object getOptionValueNotCached(int option) throws XQueryException
	{
		// Walks the profiles until one returns a non-null value for this option.
		Object value = null;
		int i=0, maxI = _sqlProfiles.length;
		while (i<maxI && value==null)
		{
			value = _sqlProfiles[i].getOption(option);
			i++;
		}
		// Fallbacks apply only when no profile sets the option. For example, if
		// SUPPORTS_SCHEMA_IN_SQL is unset, the SUPPORTS_SCHEMA value is used, and that lookup may
		// itself return null.
		if (value == null)
		{
			// Some options fall back to a related option when no profile sets them
			if (option == SqlProfileConfig.OPTION_SQL_SUPPORTS_SCHEMA_IN_SQL)
			{
				return getOptionValueNotCached(SqlProfileConfig.OPTION_SQL_SUPPORTS_SCHEMA);
			}
			else if (option == SqlProfileConfig.OPTION_SQL_SUPPORTS_CATALOG_IN_SQL)
			{
				return getOptionValueNotCached(SqlProfileConfig.OPTION_SQL_SUPPORTS_CATALOG);
			}
			else if (option == SqlProfileConfig.OPTION_SQL_SCHEMA_QUOTE_STRING
					|| option == SqlProfileConfig.OPTION_SQL_CATALOG_QUOTE_STRING)
			{
				return getOptionValueNotCached(SqlProfileConfig.OPTION_SQL_IDENTIFIER_QUOTE_STRING);
			}
		}
		return value;
	}


	/**
	 * Before the cache exists, values come straight from the profiles; afterwards only the cache
	 * is read, so options the cache left unset return null.
	 */
	public Object getOption(int option) throws XQueryException
	{
		if (_optionDecls == null)
		{
			// The cache is still being built by getOptionValues(),
			// so look the option up in the sqlProfiles directly.
			return getOptionValueNotCached(option);
		}

		OptionDecl optionDecl = _optionDecls.getOptionDecl(option);
		if (optionDecl != null)
		{
			return optionDecl.getTypedValue();
		}

		return null;
	}



	private Boolean getBooleanOption(int option) throws XQueryException
	{
		Object value = getOption(option);

		// Checked only when assertions are on; with them off, a non-Boolean value fails at the
		// cast below.
		assert value==null || value instanceof Boolean : "Non-boolean option asked " + option;
		if (value != null)
		{
			return (Boolean)value;
		}

		return null;
	}


    /**
     * A missing value counts as a programming error when assertions are on; with them off, the
     * result is false.
     */
    public boolean getBoolean(int option) throws XQueryException
    {
    	Boolean value = getBooleanOption(option);

		if (value == null)
		{
			assert false : "Option should have a value " + option;

			// Default value is false
			return false;
		}

		return value.booleanValue();
	}


    /**
     * Returns -1 when no value resolves; a non-Integer value throws ClassCastException at the
     * cast.
     */
    public int getIntOption(int option) throws XQueryException
    {
    	Integer value = (Integer)getOption(option);

		if (value == null)
		{
			return -1;
		}

		return value.intValue();
	}


    public String getStringOption(int option) throws XQueryException
    {
    	return (String)getOption(option);
	}




	public boolean isSupportedSQLExpression(int sqlExpression, int argCount) throws XQueryException
	{
		return isTrue(getSupportSQLExpression(sqlExpression, argCount));
	}


	public Boolean getSupportSQLExpression(int sqlExpression, int argCount) throws XQueryException
	{
		Boolean supported = null;
		int i=0, maxI = _sqlProfiles.length;
		while (i<maxI && supported==null)
		{
			supported = _sqlProfiles[i].getSupportSQLExpression(sqlExpression, argCount);
			i++;
		}
		return supported;
	}


	/**
	 * The bound is length-1, which leaves out the default profile. For example, database answer
	 * null and default TRUE gives false; database TRUE gives true.
	 */
	public boolean isOverriddenSQLExpression(int sqlExpression, int argCount) throws XQueryException
	{
		Boolean supported = null;
		int i=0, maxI = _sqlProfiles.length-1;
		while (i<maxI && supported==null)
		{
			supported = _sqlProfiles[i].getSupportSQLExpression(sqlExpression, argCount);
			i++;
		}

		return isTrue(supported);
	}


	/**
	 * The first profile with an opinion decides. FALSE raises EX0095, TRUE delegates the append,
	 * and if no profile answers, nothing is appended and no error is raised.
	 */
	public void appendSQLExpression(int sqlExpression, SQLFragment sql, List arguments) throws XQueryException
	{
		int i=0, maxI = _sqlProfiles.length;

		while (i<maxI)
		{
			// A null arguments list counts as zero arguments, so the support lookup uses argCount
			// 0.
			Boolean supported = _sqlProfiles[i].getSupportSQLExpression(sqlExpression, getListSize(arguments));
			if (supported != null)
			{
				if (!supported)
				{
					// SQL expression is not supported
					throw new XQueryException ("EX0095", ExtractorMessage.Messages, new Object[]{String.valueOf(sqlExpression), _session.configFile.getSQLProfileUri()});
				}

				_sqlProfiles[i].appendSQLExpression(sqlExpression, sql, arguments);
				return;
			}

			i++;
		}


	}


	public boolean isSupportedJdbcFunction(int jdbcFunction, int argCount) throws XQueryException
	{
		return isTrue(getSupportJdbcFunction(jdbcFunction, argCount));
	}


	public Boolean getSupportJdbcFunction(int jdbcFunction, int argCount) throws XQueryException
	{
		Boolean supported = null;
		int i=0, maxI = _sqlProfiles.length;
		while (i<maxI && supported==null)
		{
			supported = _sqlProfiles[i].getSupportJdbcFunction(jdbcFunction, argCount);
			i++;
		}
		return supported;
	}


	/**
	 * Works like appendSQLExpression, but a FALSE answer raises EX0080 with the JDBC function's
	 * name.
	 */
	public void appendJdbcFunction(int jdbcFunction, SQLFragment sql, List arguments) throws XQueryException
	{
		int i=0, maxI = _sqlProfiles.length;

		while (i<maxI)
		{
			Boolean supported = _sqlProfiles[i].getSupportJdbcFunction(jdbcFunction, getListSize(arguments));
			if (supported != null)
			{
				if (!supported)
				{
					// Jdbc function is not supported
					throw new XQueryException ("EX0080", ExtractorMessage.Messages, new Object[]{DefaultSqlProfile.GetJdbcFunctionName(jdbcFunction), _session.configFile.getSQLProfileUri()});
				}

				_sqlProfiles[i].appendJdbcFunction(jdbcFunction, sql, arguments);
				return;
			}

			i++;
		}

	}



	public Boolean getSupportXQueryFunction(int xqueryFunction, int argCount) throws XQueryException
	{
		Boolean supported = null;
		int i=0, maxI = _sqlProfiles.length;
		while (i<maxI && supported==null)
		{
			supported = _sqlProfiles[i].getSupportXQueryFunction(xqueryFunction, argCount);
			i++;
		}
		return supported;
	}


	/**
	 * Only the database profile is asked by function code and argument count; a non-null answer
	 * there is final.
	 */
	public boolean isSupportedXQueryFunction(FunctionCall xqueryFunction) throws XQueryException
	{
		Boolean supported = null;
		int i=0, maxI = _sqlProfiles.length-1;
		while (i<maxI && supported==null)
		{
			supported = _sqlProfiles[i].getSupportXQueryFunction(xqueryFunction.getBuiltInFunction(), getListSize(xqueryFunction.getArguments()));
			i++;
		}

		if (supported != null)
		{
			return isTrue(supported);
		}
		else
		{

		// Last sqlprofile is the default. If supported is still null
		// use the default logic
			return _defaultSqlProfile.isSupportedXQueryFunction(xqueryFunction);
		}
	}


	public boolean isOverriddenXQueryFunction(int xqueryFunction, int argCount) throws XQueryException
	{
		Boolean supported = null;
		int i=0, maxI = _sqlProfiles.length-1;
		while (i<maxI  && supported==null)
		{
			supported = _sqlProfiles[i].getSupportXQueryFunction(xqueryFunction, argCount);
			i++;
		}

		return isTrue(supported);
	}


	/**
	 * Callers are expected to have checked support; with assertions off, a FALSE answer still
	 * delegates to that profile.
	 */
	public void appendXQueryFunction(int xqueryFunction, SQLFragment sql, List arguments) throws XQueryException
	{
		int i=0, maxI = _sqlProfiles.length;
		while (i<maxI)
		{
			Boolean supported = _sqlProfiles[i].getSupportXQueryFunction(xqueryFunction, getListSize(arguments));
			if (supported != null)
			{
				assert supported;

				_sqlProfiles[i].appendXQueryFunction(xqueryFunction, sql, arguments);
				return;
			}

			i++;
		}

	}



	/**
	 * The value passed in is used as an operator code for getSupportXQueryOperator.
	 */
	public boolean isOverriddenXQueryOperator(int xqueryFunction) throws XQueryException
	{
		Boolean supported = null;
		int i=0, maxI = _sqlProfiles.length-1;
		while (i<maxI  && supported==null)
		{
			supported = _sqlProfiles[i].getSupportXQueryOperator(xqueryFunction);
			i++;
		}

		return isTrue(supported);
	}


	public Boolean getSupportXQueryOperator(int xqueryOperator) throws XQueryException
	{
		Boolean supported = null;
		int i=0, maxI = _sqlProfiles.length;
		while (i<maxI && supported==null)
		{
			supported = _sqlProfiles[i].getSupportXQueryOperator(xqueryOperator);
			i++;
		}
		return supported;
	}


	/**
	 * Operator support takes no argument count, so the arguments list plays no part in choosing
	 * the profile.
	 */
	public void appendXQueryOperator(int xqueryOperator, SQLFragment sql, List arguments) throws XQueryException
	{
		int i=0, maxI = _sqlProfiles.length;
		while (i<maxI)
		{
			Boolean supported = _sqlProfiles[i].getSupportXQueryOperator(xqueryOperator);
			if (supported != null)
			{
				assert supported;

				_sqlProfiles[i].appendXQueryOperator(xqueryOperator, sql, arguments);
				return;
			}

			i++;
		}
	}


	/**
	 * Returns the first non-null statement array, or null when neither profile defines one.
	 */
	public String[] getGlobalTemptableCreate(String columnDefinitions)
	{
		int i=0, maxI = _sqlProfiles.length;
		while (i<maxI)
		{
			String[] tempTableCreate = _sqlProfiles[i].getGlobalTemptableCreate(columnDefinitions);
			if (tempTableCreate != null)
			{
				return tempTableCreate;
			}

			i++;
		}
		return null;
	}


	/**
	 * Uses the same first-non-null rule as getGlobalTemptableCreate, but each profile is asked on
	 * its own, so the create and drop statements may come from different profiles.
	 */
	public String[] getGlobalTemptableDrop()
	{
		int i=0, maxI = _sqlProfiles.length;
		while (i<maxI)
		{
			String[] tempTableDrop = _sqlProfiles[i].getGlobalTemptableDrop();
			if (tempTableDrop != null)
			{
				return tempTableDrop;
			}

			i++;
		}
		return null;
	}


	public String getGlobalTemptableName()
	{
		int i=0, maxI = _sqlProfiles.length;
		while (i<maxI)
		{
			String tempTableName = _sqlProfiles[i].getGlobalTemptableName();
			if (tempTableName != null)
			{
				return tempTableName;
			}

			i++;
		}

		return null;
	}


	/**
	 * Null lists count as zero arguments in the support lookups.
	 */
	private int getListSize(ExpressionList list)
	{
		return list==null ? 0 : list.size();
	}

	private int getListSize(List list)
	{
		return list==null ? 0 : list.size();
	}


	/**
	 * Both null and FALSE give false.
	 */
	private boolean isTrue(Boolean b)
	{
		return b!=null && b.equals(Boolean.TRUE);
	}

}
