package com.qualabex.xquery.extractor.algebra.nodes;

public interface Constants
{
    /**
     * Each group of int codes indexes the string array that follows it. Codes and array order must
     * stay in step, e.g. OR = 1 gives "OR".
     */
    public static final int AND = 0;
    public static final int OR = 1;

    /** Defines the logical operators in the Algebra. */
    public static final String[] BOOLEAN_OPERATORS = {
        "AND", "OR"  };

    /**
     * XMLAGG = 5 is the last index of AGGREGATEOPS.
     */
    public static final int AVG      = 0;
    public static final int COUNT    = 1;
    public static final int MAX      = 2;
    public static final int MIN      = 3;
    public static final int SUM      = 4;
    public static final int XMLAGG   = 5;

    /** Defines the aggregate operators in the Algebra. */
    public static final String[] AGGREGATEOPS = {
        "AVG", "COUNT", "MAX", "MIN", "SUM", "XMLAGG" };

    /**
     * GEQ_COMPOP = 2 gives ">=" and NEQ_COMPOP = 5 gives "!=".
     */
    public static final int EQ_COMPOP = 0;
    public static final int GT_COMPOP = 1;
    public static final int GEQ_COMPOP = 2;
    public static final int LEQ_COMPOP = 3;
    public static final int LT_COMPOP = 4;
    public static final int NEQ_COMPOP = 5;

    /** Defines the comparison operators. */
    public static final String[] COMPOPSSTRINGS = {
        "=", ">", ">=", "<=", "<", "!=" };

    public static final int PLUS_ARITHMETICS = 0;
    public static final int MINUS_ARITHMETICS = 1;
    public static final int MULTIPLY_ARITHMETICS = 2;
    public static final int DIVIDE_ARITHMETICS = 3;
    public static final int MODULO_ARITHMETICS = 4;
    public static final int INTEGER_DIVIDE_ARITHMETICS = 5;

    /** Arithmetic Operations */
    public static final String[] ARITHMETICSSTRINGS = {
        "+", "-", "*", "/", "mod", "idiv" };

    /**
     * Index 0 is "ASC" and index 1 is "DESC".
     */
    public static final int ASCENDING_ORDER = 0;
    public static final int DESCENDING_ORDER = 1;

    /** Defines the sort orders. */
    public static final String[] ORDERSSTRINGS = {
        "ASC", "DESC"  };

    /** Defines where empty values sort. */
    public static final int EMPTY_DEFAULT = 0;

    /** Defines where empty values sort. SQL99 like.*/
    public static final int EMPTY_LEAST = 1;

    /** Defines where empty values sort. SQL99 like.*/
    public static final int EMPTY_GREATEST = 2;

    /** Defines where empty values sort, SQL99 like. */
    public  static final String[] NULLSPOSSTRINGS = {
        "", "EMPTY LEAST", "EMPTY GREATEST" };

    /** Defines the type of outer join. */
    public static final int LEFT_OUTER_JOIN = 0;

    /**
     * Indexed by LEFT_OUTER_JOIN, which is 0.
     */
    public  static final String[] OUTER_JOIN_TYPE = {
        "LEFT OUTER JOIN" };

    /**
     * Date parts start at 1 while DATETIME_PART starts at 0, so the name is DATETIME_PART[part -
     * 1]. For example, DAY = 3 gives index 2.
     */
    public static final int YEAR = 1;
    public static final int MONTH = 2;
    public static final int DAY = 3;
    public static final int HOUR = 4;
    public static final int MINUTE = 5;
    public static final int SECOND = 6;


    public static final String[] DATETIME_PART = { "YEAR", "MONTH", "DAY",
        "HOUR", "MINUTE", "SECOND" };


} // Constants
