package com.qualabex.xquery.extractor;

import com.qualabex.xquery.OptionDecls;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.OptionDecl;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;

/**
 * This class contains the logic to read pragma options from the query.
 */

public class ExtractorPragma {

	// Need to be able to talk to session to get database specific functionality
	// and state
	private ExtractorSession _session;

	// Need to determine what SQL values set by the Query
	private StaticContext _staticContext;

	// This class caches some value for command that are frequently used.
	private boolean _isDecimalCastSet;
	/**
	 * Precision and scale are meaningful only while _isDecimalCastSet is true. Otherwise they are
	 * 0 after restoreDefaults.
	 */
	private int _scale;
	private int _precision;

	/**
	 * At the time the ExtractorSession is created we so not know our metadata
	 * or what kind of database driver we are using. So we can not fully fill
	 * the non-session values because some depend on Database Product and version
	 * or selected driver. If no value is found in the config file or SQLProfile
	 * it is filled with a core default value, if there are session or
	 * version/driver specific defaults they are filled into the returned object
	 * for later use within the actual XQuery code.
	 * <p>
	 * The returned <code>OptionDecls</code> is filled with a
	 * <code>Boolean, Integer</code> or <code>String</code> value depending on
	 * the internal storage type.
	 */
	static OptionDecls CreateOptionDefaults(ExtractorSession session)
			throws XQueryException {
		// The set starts empty; a slot is filled only when one of the sources below yields a
		// value.
		OptionDecls optionDecls = new OptionDecls(StaticContext.optionDefs);

		Iterator it = StaticContext.optionDefs.getAllNumber();
		while (it.hasNext()) {
			int optionIndex = ((Integer) it.next()).intValue();
			// Precedence for each option is the config file, then the SQL profile, then the
			// factory default for this session, then GetDefault. A later source is asked only when
			// every earlier one returned null.
			OptionDecl optionDecl = session.configFile.getOption(optionIndex);
			if (null != optionDecl) {
				// A declaration from the config file is stored as given and is not rebuilt from a
				// typed value.
				optionDecls.set(optionIndex, optionDecl);
			} else {
				// No value in the configuration file, so get session values
				// from the JDBC connection
				Object newValue = session.sqlProfile.getOption(optionIndex);

				if (null == newValue) {
					newValue = session.factory.getOptionDefault(session,
							optionIndex);
				}

				if (null == newValue) {
					// If nothing is in the config or sqlprofile file, use the
					// document default.
					newValue = GetDefault(optionIndex);
				}

				// When all four sources return null, the slot stays unset.
				// syncOptionWithStaticContext then finds nothing to copy for that index.
				if (null != newValue) {
					String optionName = StaticContext
							.getOptionNameFromIndex(optionIndex);
					// The name is looked up from the index, so the built declaration carries the
					// name the option table lists for that index.
					OptionDecl newOptionDecl = new OptionDecl(
							OptionDecl.SQL_ADAPTOR,
							new QName("ellefen", optionName,
									"http://www.datadirect.com/xquery"), "", newValue);
					optionDecls.set(optionIndex, newOptionDecl);
				}
			}
		}
		return optionDecls;
	}

	/**
	 * This routine will return the document default of the option based on the
	 * option index.
	 * <p>
	 * The caller is responsible for populating the correct internal type of the
	 * returned Object based on the option type. Boolean, Integer or String.
	 * <p>
	 * The caller needs to handle the special NULL value obvioulsy.
	 * 
	 * @param option
	 *            The internal index of the option.
	 * @return The default value of the option based on the document.
	 */
	private static Object GetDefault(int option) {
		// Only Boolean or Integer values come back from here. An index not listed returns null, so
		// the option stays unset unless the config file, profile or factory supplied a value.
		// Options read through getOptionBoolean or getOptionInt need a default from one of these
		// sources.
		switch (option) {
		case StaticContext.OPTION_SQL_REWRITE_ALGORITHM:
			return new Integer(0);
		case StaticContext.OPTION_SQL_SYBASE_USE_DERIVED_TABLES:
			return Boolean.TRUE;
		case StaticContext.OPTION_SQL_UPDATE_JDBC_BATCH_SIZE:
			return new Integer(100);
		case StaticContext.OPTION_SQL_IGNORE_TRAILING_SPACES:
			return Boolean.FALSE;
		case StaticContext.OPTION_SQL_SIMPLE_STRING_FUNCTIONS:
			return Boolean.FALSE;
		case StaticContext.OPTION_SQL_SPLIT_TOP_LEVEL_EXPR:
			return Boolean.FALSE;
		case StaticContext.OPTION_SQL_SIMPLE_FLWOR_TO_LET:
			return Boolean.FALSE;
		case StaticContext.OPTION_SQL_RETYPE_NORMALIZED:
			return Boolean.FALSE;
		case StaticContext.OPTION_SQL_RETRY_NORMALIZED:
			return Boolean.FALSE;
		case StaticContext.OPTION_SQL_RETYPE_FROM_ROOT:
			return Boolean.FALSE;
		case StaticContext.OPTION_SQL_NORMALIZE_RETYPE:
			return new Integer(3);
		case StaticContext.OPTION_SQL_LOCAL_NORMALIZE_OPTIMIZATION:
			return Boolean.TRUE;
		case StaticContext.OPTION_SQL_FORCE_RETYPE:
			return new Integer(3);
		case StaticContext.OPTION_SQL_BUILD_EXISTS_TOP_PREDICATE:
			return Boolean.FALSE;
		case StaticContext.OPTION_SQL_KEEP_IF_EXPR:
			return Boolean.TRUE;
		case StaticContext.OPTION_SQL_SIMPLE_CONVERT_FUNCTIONS:
			return Boolean.FALSE;
		case StaticContext.OPTION_SQL_ORDER_BY_ON_VALUES:
			return new Integer(2);
		case StaticContext.OPTION_SQL_PRETTY_SQL:
			return Boolean.FALSE;
		case StaticContext.OPTION_SQL_REWRITE_EXISTS_IN_COUNT:
			return new Integer(2);
		case StaticContext.OPTION_SQL_CACHED_PREPARE_TIME_TOOLS:
			return Boolean.FALSE;
		case StaticContext.OPTION_SQL_ORA10_USE_BINARY_FLOAT_DOUBLE:
			return Boolean.FALSE;
		case StaticContext.OPTION_SQL_USE_DECORRELATION:
			return Boolean.TRUE;
		case StaticContext.OPTION_SQL_EXTRA_CHECKS_TRAILING_SPACES:
			return Boolean.FALSE;
		case StaticContext.OPTION_SQL_DB2ZOS_TRY_TO_INLINE_FUNCTIONS:
			return Boolean.TRUE;
		case StaticContext.OPTION_SQL_ORACLE_OUTER_JOIN_BUG:
			return Boolean.TRUE;
		case StaticContext.OPTION_SQL_MAX_NORM_LOOP:
			return new Integer(250);
		case StaticContext.OPTION_SQL_JDBC_QUERY_TIME_OUT:
			return new Integer(0);
		case StaticContext.OPTION_SQL_DO_PRENORMALIZATION_STUFF:
			return Boolean.TRUE;
		case StaticContext.OPTION_SQL_ENABLEFNDOC:
			return Boolean.TRUE;
		case StaticContext.OPTION_SQL_ENABLE_UNIQUEINDEX_OPTIMIZATION:
			return Boolean.TRUE;
		case StaticContext.OPTION_SQL_DB2_DATE_CAST:
			return Boolean.FALSE;
		default:
			return null;
		}
	}

	/**
	 * Constructor. Caches the session.
	 */
	public ExtractorPragma(ExtractorSession sessionDefaults) {
		_session = sessionDefaults;
	}

	/**
	 * Clear the cached decimal cast values.
	 */
	public void restoreDefaults() {
		// syncDecimalCast never clears these fields. Without this reset, a query that has no
		// decimal option keeps the previous query's precision, scale and flag.
		_isDecimalCastSet = false;
		_scale = 0;
		_precision = 0;
	}

	/**
	 * For every known option that is not set in the static context, copy the
	 * session default into it, then cache the decimal cast values.
	 * 
	 * @param staticContext
	 *            The staticContext for the query to be executed.
	 * @throws XQueryException
	 */
	public void syncWithStaticContext(StaticContext staticContext)
			throws XQueryException {
		// Every getter reads _staticContext, which is null until this runs. This method must be
		// called before any getter.
		_staticContext = staticContext; // Cache the static context for later
										// use.

		Iterator it = StaticContext.optionDefs.getAllNumber();
		// Options the query declared itself are left alone; only unset indices are filled from the
		// session defaults.
		while (it.hasNext()) {
			Integer number = (Integer) it.next();
			syncOptionWithStaticContext(staticContext, number.intValue());
		}

		// Handle special cases

		// Cache precision and scale of the decimal format option.
		syncDecimalCast(staticContext);
	}

	/**
	 * If no value is set for the given option in the static context, the
	 * session default is stored into the staticContext.
	 * 
	 * @param staticContext
	 *            The staticContext for the query to be executed.
	 * @param optionIndex
	 *            The index of the option to sync.
	 * @throws XQueryException
	 */
	private void syncOptionWithStaticContext(StaticContext staticContext,
			int optionIndex) throws XQueryException {

		// short cut if an option is already in the static context we don't have
		// to do anything
		if (null != staticContext.getOption(optionIndex)) {
			// A value declared by the query wins over the session default.
			return;
		}

		// Otherwise if it is set in the session we can copy it to the static
		// context
		OptionDecl defaultOptionDecl = _session.optionDefaultValues
				.getOptionDecl(optionIndex);
		// The session may hold no value for an index. In that case the static context stays unset
		// for it too.
		if (null != defaultOptionDecl) {
			staticContext.setOption(optionIndex, defaultOptionDecl);
		}
	}

	/**
	 * Using a pragma index, return the value of the option in the staticContext
	 * specified by the pragma.
	 * <p>
	 * Passing the pragma index means we don't have to examime pragma's several
	 * names.
	 * 
	 * @param pragmaIndexInStaticContext
	 *            Integer number used by the static context to store pragma
	 *            values.
	 * @return The typed value of the option or <code>null</code> if it is not
	 *         present in the staticContext.
	 */
	private Object getObjectFromStaticContext(int pragmaIndexInStaticContext) {
		OptionDecl optionDecl = _staticContext
				.getOption(pragmaIndexInStaticContext);
		return (null != optionDecl) ? optionDecl.getTypedValue() : null;
	}

	/**
	 * Get the boolean value of the option in the staticContext.
	 * 
	 * @param option
	 *            The integer option value for the pragma.
	 * @return If the option exists in the static context and is a boolean, the
	 *         value is returned, and returns <code>false</code> otherwise.
	 */
	private boolean getBooleanOptionFromStaticContext(int option) {
		Object typedContent = getObjectFromStaticContext(option);
		// An absent option and a non-Boolean value both read as false, so false cannot tell
		// "unset" from "set to false". Use the is...Set methods for that.
		if ((null != typedContent) && (typedContent instanceof Boolean)) {
			return ((Boolean) typedContent).booleanValue();
		}
		return false;
	}

	/**
	 * Gets the integer value of the option in the staticContext.
	 * <p>
	 * It looks up the option specified by option and if it is set, returns that
	 * value.
	 * 
	 * @param option
	 *            The integer option value for the pragma.
	 * @return If the option exists in the static context and is an integer, the
	 *         value is returned, and -1 otherwise.
	 */
	private int getIntOptionFromStaticContext(int option) {
		Object typedContent = getObjectFromStaticContext(option);
		if ((null != typedContent) && (typedContent instanceof Integer)) {
			return ((Integer) typedContent).intValue();
		}
		// An absent option, a non-Integer value and a stored -1 all give -1.
		return -1;
	}

	/**
	 * @param sqlOption
	 *            The option index.
	 * @return The boolean value.
	 */
	private boolean getOptionBoolean(int sqlOption) {
		// This has no fallback. An absent option fails on the unboxing, and a value of another
		// type fails on the cast. Callers rely on a default always being present for the index.
		return ((Boolean) getObjectFromStaticContext(sqlOption))
				.booleanValue();
	}

	/**
	 * @param sqlOption
	 *            The option index.
	 * @return The integer value.
	 */
	private int getOptionInt(int sqlOption) {
		// Same rule as getOptionBoolean: the option must be present and hold an Integer.
		return ((Integer) getObjectFromStaticContext(sqlOption)).intValue();
	}

	/**
	 * @param sqlOption
	 *            The option index.
	 * @return The string value.
	 */
	private String getOptionString(int sqlOption) {
		// This returns null when the option is absent, and fails the cast if the value is not a
		// String.
		return (String) getObjectFromStaticContext(sqlOption);
	}

	/**
	 * Convenience function
	 * 
	 * @return The varchar max length option, or -1 if it is not set.
	 * @throws XQueryException
	 */
	public int getVarcharMaxLength() throws XQueryException {
		int value = getIntOptionFromStaticContext(7);
		return value;
	}

	/**
	 * Convenience function
	 * 
	 * @return <code>true</code> if the varchar max length option has been
	 *         set in the staticContext.
	 * @throws XQueryException
	 */
	public boolean isVarcharMaxLengthSet() throws XQueryException {
		return (null != getObjectFromStaticContext(7));
	}

	/**
	 * @return <code>true</code> if the SQL or XQuery option for unicode
	 *         literals is set. False if not set.
	 */
	public boolean getUseUnicodeLiterals() {
		// This is true when either of the two options holds true. Absent or non-Boolean values
		// count as false.
		return (getBooleanOptionFromStaticContext(3))
				|| (getBooleanOptionFromStaticContext(21));
	}

	/**
	 * Caches precision and scale of the decimal format option so we don't
	 * have to check the static context every time isDecimalCastSet() is
	 * called.
	 * 
	 * @param staticContext
	 */
	private void syncDecimalCast(StaticContext staticContext) {
		// The value is expected as an Object[] holding Integer precision at [0] and Integer scale
		// at [1]. For example, {10, 2} caches precision 10 and scale 2.
		Object typedContent = getObjectFromStaticContext(4);
		if (null != typedContent) {
			// If the value is not an array, is shorter than two, or holds non-Integers, the flag
			// stays false. If [0] is read and [1] then fails, _precision may already hold the new
			// value.
			try {
				Object[] objects = (Object[]) typedContent;
				_precision = ((Integer) objects[0]).intValue();
				_scale = ((Integer) objects[1]).intValue();
				_isDecimalCastSet = true;
			} catch (Exception e) {
				// A malformed value leaves the decimal cast unset.
			}
		}
	}

	public boolean isDecimalCastSet() {
		return _isDecimalCastSet;
	}

	public int getDecimalScale() {
		return _scale;
	}

	public int getDecimalPrecision() {
		return _precision;
	}

	/**
	 * @return <code>true</code> if the option for decorrelating subqueries
	 *         is set to true. False if not set.
	 * @throws XQueryException
	 */
	public boolean getSqlDecorrelateSubqueries() throws XQueryException {
		return getBooleanOptionFromStaticContext(2);
	}

	/**
	 * @return <code>true</code> if the decorrelate subqueries option is set.
	 * @throws XQueryException
	 */
	public boolean isSqlDecorrelateSubqueriesSet() throws XQueryException {
		return (null != getObjectFromStaticContext(2));
	}

	/**
	 * @return <code>true</code> if the pragma is set.
	 * @throws XQueryException
	 */
	public boolean getSybaseUseDerivedTables() throws XQueryException {
		return (getBooleanOptionFromStaticContext(12));
	}

	/**
	 * @return The rewrite algorithm, or -1 if it is not set.
	 * @throws XQueryException
	 */
	public int getRewriteAlgorithm() throws XQueryException {
		int value = getIntOptionFromStaticContext(1);
		return value;
	}

	/**
	 * @return <code>true</code> if the rewrite algorithm option is set.
	 * @throws XQueryException
	 */
	public boolean isRewriteAlgorithmSet() throws XQueryException {
		return (null != getObjectFromStaticContext(1));
	}

	/**
	 * @return <code>true</code> if the SQL or XQuery option for
	 *         SybaseTempTableIndex literals is set. False if not set.
	 * @throws XQueryException
	 */
	public boolean getSqlSybaseTempTableIndex() throws XQueryException {
		return (getBooleanOptionFromStaticContext(17));
	}

	/**
	 * @return True if the SQL or XQuery option for SybaseTempTableIndex literal
	 *         is set.
	 * @throws XQueryException
	 */
	public boolean isSqlSybaseTempTableIndexSet() throws XQueryException {
		return (null != getObjectFromStaticContext(17));
	}

	/**
	 * Convenience function
	 * 
	 * @return The JDBC batch size for deferred execution, 0 if it is not set.
	 * @throws XQueryException
	 */

	public int getDeferJdbcBatchSize() throws XQueryException {
		int value = getIntOptionFromStaticContext(33);
		// Negative values, including the -1 that marks "not set", are reported as 0.
		if (value < 0)
			value = 0;
		return value;
	}

	/**
	 * 
	 * @return defer_rewrite_algorithm option value if it is not 0, -1
	 *         otherwise; throws if the algorithm is not supported by the
	 *         data source
	 * */
	public int getDeferUpdateAlgorithm() throws XQueryException {
		int deferUpdateAlgo = -1;
		OptionDecl updateRewriteAlgo = _staticContext
				.getOption(StaticContext.OPTION_SQL_UPDATE_DEFER_ALGORITHM);
		// This is checked only when assertions are enabled. Without them, a missing option fails
		// on the next line. The typed value must be an Integer.
		assert (null != updateRewriteAlgo) : "default for option must be set";
		// A value of 0 means no algorithm was chosen, and the method returns -1 without checking
		// the database. Any other value must pass checkSupportedDeferRewriteAlgorithm.
		if (((Integer) updateRewriteAlgo.getTypedValue()).intValue() != 0) {
			// get update_rewrite_algorithm if it has been set in pragma
			deferUpdateAlgo = ((Integer) updateRewriteAlgo.getTypedValue())
					.intValue();
			if (!checkSupportedDeferRewriteAlgorithm(deferUpdateAlgo)) {
				throw new XQueryException("EX5005", ExtractorMessage.Messages);
			}
		}
		return deferUpdateAlgo;
	}

	/**
	 * Function to check if user specification of defer_rewrite_algorithm is
	 * applicable to the datasource identified by user. we currently have 3
	 * different algorithm
	 * 
	 * @param deferAlgorithm
	 *            the updateRewriteAlgorithm option
	 * @return true if the algorithm is supported or applicable to respective
	 *         data source
	 */
	private boolean checkSupportedDeferRewriteAlgorithm(int deferAlgorithm)
			throws XQueryException {

		switch (deferAlgorithm) {
		case 1:
			// Algorithm 1 is accepted for database types 2 and 3. For type 1 it is accepted only
			// when the major version is not 8; every other type is refused.
			if ((_session.databaseType == 2)
					|| (_session.databaseType == 3)
					|| ((_session.databaseType == 1) && (_session.databaseMajor != 8))) {
				return true;
			}
			return false;

		case 2:
			// Algorithm 2 is refused for types 2, 4 and 8. For all other types, break falls
			// through to the final return true.
			if ((_session.databaseType == 2)
					|| (_session.databaseType == 4)
					|| (_session.databaseType == 8)) {
				return false;
			}
			break;

		case 3:
			return true;
		default:
			// With assertions disabled, an unknown algorithm reaches the final return and is
			// accepted.
			assert (false);
		}
		return true;
	}

	/**
	 * @return The ignore trailing spaces option value.
	 */
	public boolean ignoreTrailingSpaces() {
		return getOptionBoolean(StaticContext.OPTION_SQL_IGNORE_TRAILING_SPACES);
	}

	/**
	 * @return The simpleSQLStringFunction pragma setting
	 */
	public boolean simpleSqlStringFunctions() {
		return getOptionBoolean(StaticContext.OPTION_SQL_SIMPLE_STRING_FUNCTIONS);
	}

	/**
	 * @return The simple SQL convert functions pragma setting
	 */
	public boolean simpleSqlConvertFunctions() {
		return getOptionBoolean(StaticContext.OPTION_SQL_SIMPLE_CONVERT_FUNCTIONS);
	}

	/**
	 * @return The value of the simple retype pragma (false by default)
	 */
	public boolean retypeNormalized() {
		return getOptionBoolean(StaticContext.OPTION_SQL_RETYPE_NORMALIZED);
	}

	/**
	 * @return The value of the simple retry pragma (false by default)
	 */
	public boolean retryNormalized() {
		return getOptionBoolean(StaticContext.OPTION_SQL_RETRY_NORMALIZED);
	}

	public boolean retypeFromRoot() {
		return getOptionBoolean(StaticContext.OPTION_SQL_RETYPE_FROM_ROOT);
	}

	/**
	 * @return The SQL retyping option value.
	 */
	public int tvRetyping() {
		return getOptionInt(StaticContext.OPTION_SQL_NORMALIZE_RETYPE);
	}

	/**
	 * @return The local normalize optimization option value.
	 */
	public boolean localNormalizeOptimization() {
		return getOptionBoolean(StaticContext.OPTION_SQL_LOCAL_NORMALIZE_OPTIMIZATION);
	}

	/**
	 * @return The force retype option value.
	 */
	public int forceRetypeValue() {
		return getOptionInt(StaticContext.OPTION_SQL_FORCE_RETYPE);
	}

	/**
	 * @return The build exists top predicate option value
	 */
	public boolean buildExistsTopPredicate() {
		return getOptionBoolean(StaticContext.OPTION_SQL_BUILD_EXISTS_TOP_PREDICATE);
	}

	/**
	 * @return The keep if expression option value
	 */
	public boolean keepIfExpr() {
		return getOptionBoolean(StaticContext.OPTION_SQL_KEEP_IF_EXPR);
	}

	/**
	 * @return The split top level expression option value
	 */
	public boolean splitTopLevelExpr() {
		return getOptionBoolean(StaticContext.OPTION_SQL_SPLIT_TOP_LEVEL_EXPR);
	}

	/**
	 * @return The simple FLWOR to let option value
	 */
	public boolean simpleFlworToLet() {
		return getOptionBoolean(StaticContext.OPTION_SQL_SIMPLE_FLWOR_TO_LET);
	}

	/**
	 * @return The order by on values option value.
	 */
	public int orderByOnValues() {
		return getOptionInt(StaticContext.OPTION_SQL_ORDER_BY_ON_VALUES);
	}

	/**
	 * @return The pretty SQL option value.
	 */
	public boolean prettySql() {
		return getOptionBoolean(StaticContext.OPTION_SQL_PRETTY_SQL);
	}

	/**
	 * @return The rewrite exists into count option value.
	 */
	public int rewriteExistsIntoCount() {
		return getOptionInt(StaticContext.OPTION_SQL_REWRITE_EXISTS_IN_COUNT);
	}

	/**
	 * @return true if binary float/double types are used for Oracle 10,
	 *         default is false
	 */
	public boolean ora10UseBinaryFloatDouble() {
		return getOptionBoolean(StaticContext.OPTION_SQL_ORA10_USE_BINARY_FLOAT_DOUBLE);
	}

	/**
	 * @return The decorrelation option value.
	 */
	public boolean useDecorrelation() {
		return getOptionBoolean(StaticContext.OPTION_SQL_USE_DECORRELATION);
	}

	/**
	 * @return If additional checks will be emited for strings that potenially
	 *         has trailing space in the database.
	 */
	public boolean extraChecksForTrailingSpaces() {
		return getOptionBoolean(StaticContext.OPTION_SQL_EXTRA_CHECKS_TRAILING_SPACES);
	}

	/**
	 * @return The DB2 z/OS inline function calls option value.
	 */
	public boolean db2zosTryToInlineFunctionCalls() {
		return getOptionBoolean(StaticContext.OPTION_SQL_DB2ZOS_TRY_TO_INLINE_FUNCTIONS);
	}

	/**
	 * @return The Oracle outer join bug option value.
	 */
	public boolean oracleOuterJoinBug() {
		return getOptionBoolean(StaticContext.OPTION_SQL_ORACLE_OUTER_JOIN_BUG);
	}

	/**
	 * @return The max normalization loop value.
	 */
	public int maxNormLoop() {
		return getOptionInt(StaticContext.OPTION_SQL_MAX_NORM_LOOP);
	}

	/**
	 * @return The jdbc query time out value.
	 */
	public int jdbcQueryTimeOut() {
		return getOptionInt(StaticContext.OPTION_SQL_JDBC_QUERY_TIME_OUT);
	}

	/**
	 * @return The pre-normalization option value.
	 */
	public boolean doPrenormalizationStuff() {
		return getOptionBoolean(StaticContext.OPTION_SQL_DO_PRENORMALIZATION_STUFF);
	}

	/**
	 * @return The dummy table option value.
	 */
	public String dummyTable() {
		return getOptionString(StaticContext.OPTION_SQL_DUMMYTABLE);
	}

	/**
	 * @return <code>true</code> if FN_DOC pragma is true
	 */
	public boolean enableFnDoc() {
		return getOptionBoolean(StaticContext.OPTION_SQL_ENABLEFNDOC);
	}

	/**
	 * @return <code>true</code> if optimization for unique index selection is
	 *         on,else <code>false</code>. Default is <code>true</code> This
	 *         option is used to control whether flags for unique index
	 *         selection are set or not.
	 */
	public boolean enableUniqueIndexOptimization() {
		return getOptionBoolean(StaticContext.OPTION_SQL_ENABLE_UNIQUEINDEX_OPTIMIZATION);
	}

	/**
	 * @return <code>true</code> if casts for DB2 date functions are skipped,
	 *         else <code>false</code>.
	 */
	public boolean db2SkipCastsForDate() {
		return getOptionBoolean(StaticContext.OPTION_SQL_DB2_DATE_CAST);
	}
}
