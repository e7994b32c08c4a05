/*
 * Gives each built-in XQuery function a distinct int code, declared as interface constants, which
 * Java makes public, static and final. The codes run unbroken from 50000 to 50190, in three
 * consecutive blocks. Extension functions take 50000 to 50035, xs atomic-type constructors take
 * 50036 to 50078, and standard fn functions take 50079 to 50190. No two constants share a value,
 * and each block starts one above the previous block's last code.
 */
package com.qualabex.xquery;

/**
  *
  * Interface for built-in XQuery functions.
  *
  *
  */

public interface BuiltInFunctions {
   // ElleFen extensions
    int ELLEFEN_ANALYZE_EDI_FROM_STRING = 50000;

    /**
     * Codes rise by exactly one per declaration across the whole interface, so a code minus 50000
     * gives its position in declaration order; here 50001 - 50000 = 1, the second entry.
     */
    int ELLEFEN_ANALYZE_EDI_FROM_URL = 50001;

    /**
     * The extension block holds 36 codes, 50000 through 50035, computed as 50035 - 50000 + 1 = 36.
     */
    int ELLEFEN_BASE64_TO_STRING = 50002;

    int ELLEFEN_CONVERT_TO_XML = 50003;

    int ELLEFEN_DECIMAL = 50004;

    int ELLEFEN_EDI_TO_XML_FROM_STRING = 50005;

    int ELLEFEN_EDI_TO_XML_FROM_URL = 50006;

    int ELLEFEN_FORMAT_DATE = 50007;

    int ELLEFEN_FORMAT_DATETIME = 50008;

    int ELLEFEN_FORMAT_NUMBER = 50009;

    int ELLEFEN_FORMAT_TIME = 50010;

    /**
     * These are compile-time constants, so Java copies their values into any class that references
     * them; a renumbered code only takes effect in such classes once they are recompiled.
     */
    int ELLEFEN_HTTP_DELETE = 50011;

    int ELLEFEN_HTTP_GET = 50012;

    int ELLEFEN_HTTP_HEAD = 50013;

    int ELLEFEN_HTTP_OPTIONS = 50014;

    int ELLEFEN_HTTP_POST = 50015;

    int ELLEFEN_HTTP_PUT = 50016;

    int ELLEFEN_HTTP_TRACE = 50017;

    int ELLEFEN_INFO = 50018;

    int ELLEFEN_ISVALID = 50019;

    int ELLEFEN_JAVACAST = 50020;

    int ELLEFEN_LTRIM = 50021;

    int ELLEFEN_PARSE = 50022;

    int ELLEFEN_PARSE_BASE64 = 50023;

    int ELLEFEN_RTRIM = 50024;

    int ELLEFEN_SERIALIZE = 50025;

    int ELLEFEN_SERIALIZE_TO_BASE64 = 50026;

    int ELLEFEN_SERIALIZE_TO_URL = 50027;

    int ELLEFEN_SQL_DELETE = 50028;

    int ELLEFEN_SQL_INSERT = 50029;

    int ELLEFEN_SQL_UPDATE = 50030;

    int ELLEFEN_TRIM = 50031;

    int ELLEFEN_VALIDATE = 50032;

    int ELLEFEN_VALIDATE_AND_REPORT = 50033;

    int ELLEFEN_WSCALL = 50034;

    /**
     * ELLEFEN_ME_IS_BOUND is the last extension code at 50035, so the constructor block below
     * begins at 50036 with no gap and no overlap.
     */
    int ELLEFEN_ME_IS_BOUND = 50035;

    // Built-in constructor functions for atomic types

    int XS_ENTITY = 50036;

    /**
     * The xs constructor block holds 43 codes, 50036 through 50078, computed as 50078 - 50036 + 1
     * = 43; its order is not alphabetical, since XS_ENTITY through XS_QNAME precede XS_ANYURI.
     */
    int XS_ID = 50037;

    int XS_IDREF = 50038;

    int XS_NCNAME = 50039;

    int XS_NMTOKEN = 50040;

    int XS_NAME = 50041;

    int XS_QNAME = 50042;

    int XS_ANYURI = 50043;

    int XS_BASE64BINARY = 50044;

    int XS_BOOLEAN = 50045;

    int XS_BYTE = 50046;

    int XS_DATE = 50047;

    int XS_DATETIME = 50048;

    int XS_DAYTIMEDURATION = 50049;

    int XS_DECIMAL = 50050;

    int XS_DOUBLE = 50051;

    int XS_DURATION = 50052;

    int XS_FLOAT = 50053;

    int XS_GDAY = 50054;

    int XS_GMONTH = 50055;

    int XS_GMONTHDAY = 50056;

    int XS_GYEAR = 50057;

    int XS_GYEARMONTH = 50058;

    int XS_HEXBINARY = 50059;

    int XS_INT = 50060;

    int XS_INTEGER = 50061;

    int XS_LANGUAGE = 50062;

    int XS_LONG = 50063;

    int XS_NEGATIVEINTEGER = 50064;

    int XS_NONNEGATIVEINTEGER = 50065;

    int XS_NONPOSITIVEINTEGER = 50066;

    int XS_NORMALIZEDSTRING = 50067;

    int XS_POSITIVEINTEGER = 50068;

    int XS_SHORT = 50069;

    int XS_STRING = 50070;

    int XS_TIME = 50071;

    int XS_TOKEN = 50072;

    int XS_UNSIGNEDBYTE = 50073;

    int XS_UNSIGNEDINT = 50074;

    int XS_UNSIGNEDLONG = 50075;

    int XS_UNSIGNEDSHORT = 50076;

    int XS_UNTYPEDATOMIC = 50077;

    /**
     * XS_YEARMONTHDURATION closes the constructor block at 50078, and FN_QNAME, the first standard
     * function, takes the next value 50079.
     */
    int XS_YEARMONTHDURATION = 50078;

    // XPath/XQuery standard functions

    int FN_QNAME = 50079;

    /**
     * The fn block holds 112 codes, 50079 through 50190, computed as 50190 - 50079 + 1 = 112,
     * which makes it the largest of the three blocks.
     */
    int FN_ABS = 50080;

    int FN_ADJUST_DATE_TO_TIMEZONE = 50081;

    int FN_ADJUST_DATETIME_TO_TIMEZONE = 50082;

    int FN_ADJUST_TIME_TO_TIMEZONE = 50083;

    int FN_AVG = 50084;

    int FN_BASE_URI = 50085;

    int FN_BOOLEAN = 50086;

    int FN_CEILING = 50087;

    int FN_CODEPOINT_EQUAL = 50088;

    int FN_CODEPOINTS_TO_STRING = 50089;

    int FN_COLLECTION = 50090;

    int FN_COMPARE = 50091;

    int FN_CONCAT = 50092;

    int FN_CONTAINS = 50093;

    int FN_COUNT = 50094;

    int FN_CURRENT_DATE = 50095;

    int FN_CURRENT_DATETIME = 50096;

    int FN_CURRENT_TIME = 50097;

    int FN_DATA = 50098;

    int FN_DATETIME = 50099;

    int FN_DAY_FROM_DATE = 50100;

    int FN_DAY_FROM_DATETIME = 50101;

    int FN_DAYS_FROM_DURATION = 50102;

    int FN_DEEP_EQUAL = 50103;

    int FN_DEFAULT_COLLATION = 50104;

    int FN_DISTINCT_VALUES = 50105;

    /**
     * FN_DOC and FN_DOC_AVAILABLE hold adjacent codes 50106 and 50107, so any range test over
     * codes would treat them as neighbours even though they are separate functions.
     */
    int FN_DOC = 50106;

    int FN_DOC_AVAILABLE = 50107;

    int FN_DOCUMENT_URI = 50108;

    int FN_EMPTY = 50109;

    int FN_ENCODE_FOR_URI = 50110;

    int FN_ENDS_WITH = 50111;

    int FN_ERROR = 50112;

    int FN_ESCAPE_HTML_URI = 50113;

    int FN_EXACTLY_ONE = 50114;

    int FN_EXISTS = 50115;

    int FN_FALSE = 50116;

    int FN_FLOOR = 50117;

    int FN_HOURS_FROM_DATETIME = 50118;

    int FN_HOURS_FROM_DURATION = 50119;

    int FN_HOURS_FROM_TIME = 50120;

    int FN_ID = 50121;

    int FN_IDREF = 50122;

    int FN_IMPLICIT_TIMEZONE = 50123;

    int FN_IN_SCOPE_PREFIXES = 50124;

    int FN_INDEX_OF = 50125;

    int FN_INSERT_BEFORE = 50126;

    int FN_IRI_TO_URI = 50127;

    int FN_LANG = 50128;

    int FN_LAST = 50129;

    int FN_LOCAL_NAME = 50130;

    int FN_LOCAL_NAME_FROM_QNAME = 50131;

    int FN_LOWER_CASE = 50132;

    int FN_MATCHES = 50133;

    int FN_MAX = 50134;

    int FN_MIN = 50135;

    int FN_MINUTES_FROM_DATETIME = 50136;

    int FN_MINUTES_FROM_DURATION = 50137;

    int FN_MINUTES_FROM_TIME = 50138;

    int FN_MONTH_FROM_DATE = 50139;

    int FN_MONTH_FROM_DATETIME = 50140;

    int FN_MONTHS_FROM_DURATION = 50141;

    int FN_NAME = 50142;

    int FN_NAMESPACE_URI = 50143;

    int FN_NAMESPACE_URI_FOR_PREFIX = 50144;

    int FN_NAMESPACE_URI_FROM_QNAME = 50145;

    int FN_NILLED = 50146;

    int FN_NODE_NAME = 50147;

    int FN_NORMALIZE_SPACE = 50148;

    int FN_NORMALIZE_UNICODE = 50149;

    int FN_NOT = 50150;

    int FN_NUMBER = 50151;

    int FN_ONE_OR_MORE = 50152;

    int FN_POSITION = 50153;

    int FN_PREFIX_FROM_QNAME = 50154;

    int FN_PUT = 50155;

    int FN_REMOVE = 50156;

    int FN_REPLACE = 50157;

    int FN_RESOLVE_QNAME = 50158;

    int FN_RESOLVE_URI = 50159;

    int FN_REVERSE = 50160;

    int FN_ROOT = 50161;

    int FN_ROUND = 50162;

    int FN_ROUND_HALF_TO_EVEN = 50163;

    int FN_SECONDS_FROM_DATETIME = 50164;

    int FN_SECONDS_FROM_DURATION = 50165;

    int FN_SECONDS_FROM_TIME = 50166;

    int FN_STARTS_WITH = 50167;

    int FN_STATIC_BASE_URI = 50168;

    int FN_STRING = 50169;

    int FN_STRING_JOIN = 50170;

    int FN_STRING_LENGTH = 50171;

    int FN_STRING_TO_CODEPOINTS = 50172;

    int FN_SUBSEQUENCE = 50173;

    int FN_SUBSTRING = 50174;

    int FN_SUBSTRING_AFTER = 50175;

    int FN_SUBSTRING_BEFORE = 50176;

    int FN_SUM = 50177;

    int FN_TIMEZONE_FROM_DATE = 50178;

    int FN_TIMEZONE_FROM_DATETIME = 50179;

    int FN_TIMEZONE_FROM_TIME = 50180;

    int FN_TOKENIZE = 50181;

    int FN_TRACE = 50182;

    int FN_TRANSLATE = 50183;

    int FN_TRUE = 50184;

    int FN_UNORDERED = 50185;

    int FN_UPPER_CASE = 50186;

    int FN_YEAR_FROM_DATE = 50187;

    int FN_YEAR_FROM_DATETIME = 50188;

    int FN_YEARS_FROM_DURATION = 50189;

    /**
     * FN_ZERO_OR_ONE holds the highest code in the interface, 50190, so 50191 is the first value
     * that no existing constant uses.
     */
    int FN_ZERO_OR_ONE = 50190;
    
}
