/*
 * Declares what a database dialect supplies so that SQL text can be generated for it: option
 * lookup by numeric code, data type names, and four pairs of a getSupport* query with an append*
 * method for casts, XQuery functions, XQuery operators, JDBC escape functions and SQL expressions.
 * The nested SQLExpression and SQLFragment interfaces are the exchange types. Expressions report
 * nullability and a JDBC type code. Fragments gather text through chainable append calls until
 * getSqlString reads it back. The nested constant classes hold the integer codes these methods
 * take: option codes from 1001 to 1054, and their value codes in a separate low range.
 */
package com.qualabex.xquery.extractor.sqlprofile;

import com.qualabex.xquery.util.XQueryException;

import java.util.List;

/**
 * This interface provides methods to generate SQL parts for a particular RDBMS dialect.
 * The JDBC standard provides two mechanisms for SQL generation, metadata properties and escaped literals.
 */
public interface SqlProfile
{
  // =====================================================================
  /**
   * Get the list of JDBC driver class names that are able to make a JDBC connection to this data source.
   */
  public List getJdbcDriverClasses();

  /**
   * @return name of temporary table
   */
  public String getGlobalTemptableName();

  /**
   * @return sql statement which creates temporary table
   */
  public String[] getGlobalTemptableCreate(String sql);

  /**
   * @return sql statements which drop temporary table
   */
  public String[] getGlobalTemptableDrop();


  // =====================================================================

  /**
   * @param optionCode            one of OPTIONS constants
   * @throws XQueryException
   */
  public Object getOption(int optionCode) throws XQueryException;

  // =====================================================================

  public String getSQLDataTypeName(int atomicType) throws XQueryException;

  // =====================================================================

  public Boolean getSupportCast(int fromAtomicType, int toAtomicType) throws XQueryException;

  /**
   * The support queries return Boolean objects rather than boolean, so a null result is possible,
   * and unboxing it throws a NullPointerException. This method returns nothing, so any cast text
   * it produces has to go into expr.
   */
  public void appendSQLCast(SQLFragment expr, SQLExpression source, int fromAtomicType, int toAtomicType) throws XQueryException;

  // =====================================================================

  public Boolean getSupportXQueryFunction(int functionCode, int arity)  throws XQueryException;

  /**
   * Unlike getSupportXQueryFunction, this takes no arity, so the argument count can only come from
   * the size of arguments. A profile may fill a %ARGn% template with SqlPatternMatcher.replace.
   * That method casts each list element to SQLExpression, and each n must lie between 1 and the
   * list size, or XQueryException EX0087 is thrown.
   */
  public void appendXQueryFunction(int functionCode, SQLFragment expr, List arguments)  throws XQueryException;

  // =====================================================================

  public Boolean getSupportXQueryOperator(int operatorCode)  throws XQueryException;

  /**
   * The operator support query takes no arity, unlike the function and SQL-expression queries. The
   * codes come from XQUERYOPERATORS.
   */
  public void appendXQueryOperator(int operatorCode, SQLFragment expr, List arguments)  throws XQueryException;

  // =====================================================================

  public Boolean getSupportJdbcFunction(int functionCode, int arity)  throws XQueryException;

  /**
   * JDBC function codes run from IFNULL = 1 to CURRENT_TIMESTAMP = 33. They overlap numerically
   * with the XQUERYOPERATORS and SQLEXPRESSIONS codes, so a code means something only together
   * with the method it is passed to.
   */
  public void appendJdbcFunction(int functionCode, SQLFragment expr, List arguments)  throws XQueryException;

  // =====================================================================

  public Boolean getSupportSQLExpression(int sqlCode, int arity)  throws XQueryException;

  /**
   * sqlCode takes SQLEXPRESSIONS values 1 to 10. arguments is a raw List, so nothing at compile
   * time checks its element type.
   */
  public void appendSQLExpression(int sqlCode, SQLFragment expr, List arguments)  throws XQueryException;

  // =====================================================================

  /** a SQL expression */
  public interface SQLExpression
  {
    /**@return true if it is possible that the expression has a NULL value. Else false */
    boolean isNullable() throws XQueryException;
    /**@return one of JDBCTypes integer constant for the type. <BR>
     * <br>1) this return value is mainly used to find out how to set a value to PreparedStatement<br>
     * <br>2) If this function is not implemented exactly (for example INTERVAL type return CHAR type code, but the expression is called within expecting interval might set value incorrectly)
     */
    int getJdbcTypeCode() throws XQueryException;
  }

  /** a SQL fragment */
  public interface SQLFragment
  {
    /**
     * Returning the fragment allows chaining, for example
     * expr.append("(").append(arg).append(')').
     */
    public SQLFragment append(String expr)   throws XQueryException;

    public SQLFragment append(StringBuffer expr)  throws XQueryException;

    /**
     * The expression object is passed rather than its text, so the fragment decides how to render
     * it. SqlPatternMatcher.replace uses this overload for each %ARGn% substitution and
     * append(String) for the literal text around them.
     */
    public SQLFragment append(SQLExpression expr)  throws XQueryException;

    /**
     * A char argument resolves to append(char), not to this int overload, because Java prefers the
     * exact match.
     */
    public SQLFragment append(int expr)  throws XQueryException;

    public SQLFragment append(char expr)  throws XQueryException;

    public void appendNewLine()  throws XQueryException;

    /**
     * Unlike appendNewLine, this variant's break depends on a pretty-SQL setting that this
     * interface does not expose.
     */
    public void appendNewLineIfPrettySql()  throws XQueryException;

    /**
     * Pairs with decreaseIndent, which takes the same exprName argument, around the text of a
     * nested expression.
     */
    public void increaseIndent(String exprName)  throws XQueryException;

    public void decreaseIndent(String exprName)  throws XQueryException;

    public String getSqlString()  throws XQueryException;
  }

  // =====================================================================

  /**
   * Option constants for getOption method of SQLProfile.
   */
  public final static class OPTIONS {
    /**
     * getOption returns Object, so each option code decides the type of its answer. Option codes
     * run from 1001 to 1054 without gaps, which keeps them apart from the small value codes in the
     * classes below, and the next free number is 1055.
     */
    public final static int IDENTIFIER_QUOTE_STRING = 1001;
    public final static int IDENTIFIER_ESCAPING  = 1002;

    public final static int SCHEMA_QUOTE_STRING = 1003;
    public final static int CATALOG_QUOTE_STRING = 1004;

    public final static int SCHEMA_SEPARATOR = 1005;
    public final static int CATALOG_SEPARATOR = 1006;

    public final static int IS_CATALOG_AT_START = 1007;

    public final static int SUPPORTS_CATALOG = 1008;
    public final static int SUPPORTS_SCHEMA = 1009;

    public final static int JDBC_METADATA_SEARCH_STRING_ESCAPE = 1010;

    public final static int SUPPORTS_SCHEMA_IN_SQL = 1011;
    public final static int SUPPORTS_CATALOG_IN_SQL = 1012;

    public final static int SUPPORTS_UNION_SUBQUERIES = 1013;

    public final static int MULTI_OPERAND_DELETE = 1014;
    public final static int MULTI_OPERAND_UPDATE = 1015;

    public final static int USE_CASTS_AROUND_BINDMARKERS = 1016;
    public final static int USE_CASTS_AROUND_NULLS = 1017;
    public final static int UNIQUE_TABLE_IDS = 1018;

    public final static int NULLS_ARE_SORTED_LOW = 1019;
    public final static int NULLS_ARE_SORTED_HIGH = 1020;
    public final static int NULLS_ARE_SORTED_AT_START = 1021;
    public final static int NULLS_ARE_SORTED_AT_END = 1022;

    public final static int LITERAL_QUOTE_CHAR = 1023;
    public final static int LITERAL_ESCAPING = 1024;

    public final static int SUPPORTS_JDBC_BATCH_UPDATES = 1025;
    public final static int SUPPORTS_SAVEPOINTS = 1026;
    public final static int SUPPORTS_TRANSACTIONS = 1027;
    public final static int CONVERTS = 1028;

    public final static int SUPPORTS_TEMPTABLE = 1029;
    public final static int SUPPORTS_DERIVED_TABLES  = 1030;

    public final static int DUMMY_TABLE = 1031;
    public final static int ADD_SUBQUERY_RENAME_ITEMS = 1032;

    public final static int INLINE_SQL_FUNCTIONS = 1033;
    public final static int INLINE_CAST_FUNCTIONS = 1034;

    public final static int BOOLEAN_LITERAL_TRUE = 1035;
    public final static int BOOLEAN_LITERAL_FALSE = 1036;

    public final static int CAST_STRING_LITERAL_TO_VARCHAR = 1037;

    public final static int LIKE_WILDCARD_ESCAPE_CHARACTER = 1038;
    public final static int DERIVED_TABLE_COLUMN_ALIAS = 1039;

    public final static int LIST_TABLE_FUNCTION_COLUMN_NAMES = 1040;

    public final static int SWITCH_CATALOG_FOR_METADATA_CALLS = 1041;

    public final static int GETBESTROWIDENTIFIER_SCOPE = 1042;
    public final static int GETBESTROWIDENTIFIER_NULLABLE = 1043;
    public final static int GETINDEXINFO_UNIQUE = 1044;
    public final static int GETINDEXINFO_APPROXIMATE = 1045;
    public final static int METADATA_CHECK_CATALOG_EXISTS = 1046;

    public final static int UPDATE_TABLE_CAN_BE_READ = 1047;

    public final static int GET_TIME_VALUE_AS_TIMESTAMP_OBJECT = 1048;

    public final static int DEFAULT_JDBC_CONNECTION_OPTIONS = 1049;

    public final static int CAST_BOOLEAN_TO_INTEGER_IN_COMPARISON = 1050;

    public final static int CAST_FIXED_CHAR_TO_VARCHAR_IN_UNION = 1051;
    public final static int CAST_STRING_LITERAL_TO_VARCHAR_IN_UNION = 1052;

    public final static int UNICODE_STRING_PREFIX = 1053;
    public final static int COLUMNS_USE_SELECT_METADATA = 1054;
  }

  /** Escaping constants */
  public final static class ESCAPING {
    /**
     * Value codes across these classes are distinct, with two exceptions. Every NO constant equals
     * 2. The MULTI_OPERAND classes share 15 to 17 for the same dialect names. A comparison against
     * 2 therefore matches any of the NO constants.
     */
    public final static int NO = 2;
    public final static int DOUBLE_QUOTE_CHAR = 4;
    public final static int MYSQL_ESCAPING = 5;
  }

  /** Constants for OPTIONS.CONVERTS */
  public final static class CONVERTS_VALUES {
    public final static int USE_FN_CONVERTS = 8;
    public final static int USE_CAST_AS     = 9;
  }

  /** Constants for OPTIONS.UNIQUE_TABLE_IDS */
  public final static class UNIQUE_TABLE_IDS_VALUES {
    public final static int BEST_ROW_IDENTIFIER = 6;
    public final static int PRIMARY_KEYS = 7;
  }

  /** Constants for OPTIONS.SUPPORTS_DERIVED_TABLES */
  public final static class SUPPORTS_DERIVED_TABLES_VALUES {
    /**
     * Three states, so this answer cannot be treated as a plain yes or no.
     */
    public final static int YES = 1;
    public final static int NO = 2;
    public final static int ERROR = 3;
  }

  /** Constants for OPTIONS.DERIVED_TABLE_COLUMN_ALIAS */
  public final static class DERIVED_TABLE_COLUMN_ALIAS_VALUES {
    public final static int IN_SELECT = 13;
    public final static int IN_TABLE_ALIAS = 14;
  }

  /** Constants for OPTIONS.GETBESTROWIDENTIFIER_SCOPE */
  public final static class GETBESTROWIDENTIFIER_SCOPE_VALUES {
    public final static int BEST_ROW_TEMPORARY = 10;
    public final static int BEST_ROW_TRANSACTION = 11;
    public final static int BEST_ROW_SESSION = 12;
  }

  /** Constants for OPTIONS.MULTI_OPERAND_DELETE */
  public final static class MULTI_OPERAND_DELETE_VALUES {
    public final static int NO = 2;
    public final static int SQLSERVER = 15;
    public final static int SYBASE = 16;
    public final static int MYSQL = 17;
  }

  /** Constants for OPTIONS.MULTI_OPERAND_UPDATE */
  public final static class MULTI_OPERAND_UPDATE_VALUES {
    /**
     * Uses the same codes as MULTI_OPERAND_DELETE_VALUES for NO and the first three dialects, and
     * adds 18 and 19.
     */
    public final static int NO = 2;
    public final static int SQLSERVER = 15;
    public final static int SYBASE = 16;
    public final static int MYSQL = 17;
    public final static int POSTGRESQL = 18;
    public final static int INFORMIX = 19;
  }

  // =====================================================================

  /** JDBC Escape functions */
  public final static class JDBC {
    public final static int IFNULL = 1;

    public final static int LCASE = 2;
    public final static int UCASE = 3;
    public final static int CONCAT = 4;

    public final static int RIGHT = 5;
    public final static int LEFT = 6;
    public final static int LOCATE = 7;
    public final static int SUBSTRING = 8;
    public final static int REPLACE = 9;
    public final static int LTRIM = 10;
    public final static int RTRIM = 11;

    public final static int NOW = 12;
    public final static int CURRENT_DATE = 13;
    public final static int CURRENT_TIME = 14;
    public final static int YEAR = 15;
    public final static int MONTH = 16;
    public final static int DAYOFMONTH = 17;
    public final static int HOUR = 18;
    public final static int MINUTE = 19;
    public final static int SECOND = 20;

    public final static int ABS = 21;
    public final static int CEILING = 22;
    public final static int FLOOR = 23;
    public final static int MOD = 24;
    public final static int TRUNCATE = 25;
    public final static int LENGTH = 26;
    public final static int SIGN = 27;

    public final static int ROUND = 28;

    public final static int CHAR_LENGTH = 29;
    public final static int CHARACTER_LENGTH = 30;

    /**
     * CURDATE and CURTIME have their own codes, 31 and 32, separate from CURRENT_DATE 13 and
     * CURRENT_TIME 14. Likewise CHAR_LENGTH and CHARACTER_LENGTH are separate from LENGTH 26. A
     * switch over these codes needs a case for each one it supports.
     */
    public final static int CURDATE = 31;
    public final static int CURTIME = 32;
    public final static int CURRENT_TIMESTAMP = 33;
  }

  /** internal operator codes */
  public final static class XQUERYOPERATORS {
    /**
     * These codes restart at 1 and overlap the JDBC and SQLEXPRESSIONS codes, so they are
     * meaningful only with the operator methods.
     */
    public final static int OP_NUMERIC_UNARY_MINUS = 1;

    public final static int OP_NUMERIC_SUBTRACT = 2;
    public final static int OP_NUMERIC_ADD = 3;
    public final static int OP_NUMERIC_MULTIPLY = 4;
    public final static int OP_NUMERIC_DIVIDE = 5;
    public final static int OP_NUMERIC_INTEGER_DIVIDE = 6;
    public final static int OP_NUMERIC_MOD = 7;
  }

  /** internal SQL expression codes */
  public final static class SQLEXPRESSIONS {
    public final static int SQL_CASE = 1;

    public final static int SQL_EQUAL = 2;
    public final static int SQL_NOT_EQUAL = 3;
    public final static int SQL_LESS_THAN = 4;
    public final static int SQL_LESS_THAN_OR_EQUAL = 5;
    public final static int SQL_GREATER_THAN = 6;
    public final static int SQL_GREATER_THAN_OR_EQUAL = 7;

    public final static int SQL_LEFT_OUTER_JOIN = 8;
    public final static int SQL_TABLE_FUNCTION = 9;

    public final static int SQL_LIKE = 10;
  }

}
