/*
 * Holds the shared message catalog, the string codes for each subsystem's errors and warnings, and
 * helpers that turn a source position into message text. The static initializer runs once, when
 * the class is first initialized. It reads three prefix patterns while the catalog prefix is
 * cleared, then restores the default prefix. The position helpers form one chain. Each public
 * getErrorPositionMessage overload reduces its input to a line, a column and an optional location
 * URI. A private formatter picks the POSITION_MAIN or POSITION_LIBRARY message. The error
 * overloads then wrap a non-empty result in the ERROR_AT message.
 */
package com.qualabex.xquery;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.util.Message;

import java.text.MessageFormat;

/**
 * Has no instance fields or instance methods, so every use goes through its static members.
 */
public class XQXMLMessage {
    /**
     * Every helper in this class gets its text from this single catalog, using
     * getMessageWithoutPrefix. Because the field is static and final, the prefix set on it in the
     * static block is global state seen by all its users.
     */
    public static final Message Messages = new Message(XQXMLMessage.class, "message.properties");

    /**
     * These three formats are built once in the static initializer from the PREFIX01, PREFIX02 and
     * PREFIX03 patterns. They are public and not final, so any code can read them or replace them.
     */
    public static MessageFormat PrefixMessageFormat1;
    public static MessageFormat PrefixMessageFormat2;
    public static MessageFormat PrefixMessageFormat3;

    static {
        // The catalog prefix stays null while the three patterns are read, and the default prefix
        // is restored right afterwards. Any other lookup on Messages made while this block runs
        // would see no prefix.
        Messages.setMessagePrefix(null);
        // If the pattern is not valid MessageFormat syntax, the constructor throws
        // IllegalArgumentException. Because this runs in a static initializer, the class then
        // fails to initialize with ExceptionInInitializerError.
        PrefixMessageFormat1 = new MessageFormat(Messages.getMessageWithoutPrefix("PREFIX01"));
        PrefixMessageFormat2 = new MessageFormat(Messages.getMessageWithoutPrefix("PREFIX02"));
        PrefixMessageFormat3 = new MessageFormat(Messages.getMessageWithoutPrefix("PREFIX03"));
        // Runs only after all three formats are built, so the catalog is left with
        // Message.DefaultMessagePrefix for every later lookup.
        Messages.setMessagePrefix(Message.DefaultMessagePrefix);
    }
    
    /**
     * A general code that stands apart from the prefixed groups below.
     */
    public static final String INTERNAL_ERROR               = "XQ0000";
    public static final String TREERS_BEFORE_FIRST_ROW = "EX0002";

    // CFG
    public static final String CONFIG_PREFIX = "CFG";
    /**
     * Each value in this group is the CFG prefix followed by a four-digit number, from CFG0001 to
     * CFG0007.
     */
    public static final String CFG_INVALID_ALIAS = "CFG0001";
    public static final String CFG_ADAPTER_NAME_NOT_SPECIFIED = "CFG0002";
    public static final String CFG_ADAPTER_NAME_NOT_UNIQUE    = "CFG0003";
    public static final String CFG_CONFIGURATION_PARSE_ERROR  = "CFG0004";
    public static final String CFG_ADAPTER_INVALID_ISOLVL     = "CFG0005";    
    public static final String CFG_ADAPTER_URL_NOT_SPECIFIED = "CFG0006";
    public static final String CFG_SQLPROFILE_VALIDATION_ERROR = "CFG0007";
    
    
    // STREAM
    private static final String STREAM_PREFIX    = "STR";
    /**
     * The group's number zero serves as the generic stream runtime code.
     */
    public static final String STREAM_RUNTIME_ERROR = "STR0000";

    /**
     * The second code in each name is not part of the value. The value is the next STR number,
     * assigned in declaration order.
     */
    public static final String STREAM_VALIDATOR_XQ0025 = "STR0001";
    public static final String STREAM_VALIDATOR_XQ0074_1 = "STR0002";
    public static final String STREAM_VALIDATOR_XQ0074_2 = "STR0003";
    public static final String STREAM_VALIDATOR_XQ0024 = "STR0004";
    public static final String STREAM_VALIDATOR_XQ0044 = "STR0005";
    public static final String STREAM_VALIDATOR_XP0006 = "STR0006";
    public static final String STREAM_VALIDATOR_XQ0041 = "STR0007";
    public static final String STREAM_VALIDATOR_XQ0064 = "STR0008";
    public static final String STREAM_VALIDATOR_XQ0026 = "STR0009";
    /**
     * Numbering follows declaration order, not the name suffixes. For example, XQ0074_1 and
     * XQ0074_2 are STR0002 and STR0003, while XQ0074_3 is STR0010.
     */
    public static final String STREAM_VALIDATOR_XQ0074_3 = "STR0010";
    public static final String STREAM_VALIDATOR_XQ0072 = "STR0011";

    // StAX2SAX
    public static final String StAX2SAX_UNSUPPORTED_EVENT 	          = "STR0100";
    /**
     * These also use the STR prefix but start a separate block at 0100, after the validator codes
     * that end at STR0011.
     */
    public static final String StAX2SAX_NOT_POSITIONED                = "STR0101";
    
    // XDBC
    public static final String XDBC_PREFIX = "XDBC";
    /**
     * The four XDBC codes run from XDBC0001 to XDBC0004.
     */
    public static final String XDBC_NO_DRIVER_FOUND = "XDBC0001";
    public static final String XDBC_NO_DATASOURCE_FOUND = "XDBC0002";
    public static final String XDBC_READONLY_CONNECTION = "XDBC0003";
    public static final String XDBC_READONLY_CHANGE = "XDBC0004";
    
    // SC
    final static String STATIC_CONTEXT_PREFIX = "SC";
    /**
     * This group has no access modifier, so only classes in com.qualabex.xquery can refer to these
     * SC codes, unlike most other groups in this class.
     */
    final static String UNUSED1 = "SC0001"; 
    final static String UNUSED2 = "SC0002";
    final static String UNUSED3 = "SC0003";
    final static String UNSUPPORTED_OPTION_NAME = "SC0004";
    final static String UNKNOWN_OPTION_VALUE_ONE_OF = "SC0005";
    final static String UNUSED4 = "SC0006";
    final static String UNKNOWN_OPTION_VALUE_PATTERN = "SC0007";
    final static String UNUSED5 = "SC0008";    
    
    /**
     * Continues the SC sequence straight on from SC0008, up to SC0014.
     */
    final static String UNSUPPORTED_MEDIATOR_OPTION      = "SC0009";
    final static String UNSUPPORTED_SQL_OPTION           = "SC0010";
    final static String NON_EMPTY_PRAGMA_CONTENT          = "SC0011";
    final static String UNSUPPORTED_PRAGMA_NAME          = "SC0012";
    final static String ERROR_VALIDATING_OPTION          = "SC0013";
    final static String SQL_OPTIONS_DEPRECATED           = "SC0014";
    
    public static final String SA_PREFIX = "SA";
	/**
	 * The SA codes run without a gap from SA0001 to SA0068.
	 */
	public static final String SA_UNDECLARED_NS_PREFIX                 = "SA0001";
	public static final String SA_INVALID_URI                          = "SA0002";
	public static final String SA_DUPLICATE_PREFIX                     = "SA0003";
	public static final String SA_DUPLICATE_BASE_URI                   = "SA0004";
	public static final String SA_UNKNOWN_FUNCTION                     = "SA0005";
	public static final String SA_DUPLICATE_VARIABLE                   = "SA0006";
	public static final String SA_ARGUMENT_NOT_STRING_LITERAL          = "SA0007";
	public static final String SA_UNKNOWN_VARIABLE                     = "SA0008";
	public static final String SA_DUPLICATE_DEFAULT_COLLATION          = "SA0009";
	public static final String SA_UNKNOWN_COLLATION                    = "SA0010";
	public static final String SA_UNSUPPORTED_CONSTRUCTION_MODE        = "SA0011";
	public static final String SA_SCHEMA_IMPORT_NOT_SUPPORTED          = "SA0012";
	public static final String SA_NS_DECL_ATTR_NO_STRING               = "SA0013";
	public static final String SA_FUNCTION_IN_RESERVED_XQUERY_URI      = "SA0014";
	public static final String SA_DUPLICATE_FUNCTION                   = "SA0015";
	public static final String SA_UNSUPPORTED_EXPRESSION               = "SA0016";

	public static final String SA_DUPLICATE_PARAMETER_NAME             = "SA0017";
	public static final String SA_CONTEXT_ITEM_NOT_SET                 = "SA0018";
	public static final String SA_UNUSED6                              = "SA0019";
	public static final String SA_NO_QNAME_PREFIX                      = "SA0020";
	public static final String SA_INVALID_NR_OF_ARGUMENTS              = "SA0021";
	public static final String SA_DUPLICATE_ATTRIBUTE                  = "SA0022";
	public static final String SA_DUPLICATE_COPY_NAMESPACES            = "SA0023";
	
	public static final String SA_FUNCTION_DECL_NAME_MUST_HAVE_NAMESPACE = "SA0024";
	public static final String SA_FUNCTION_CALL_NAME_MUST_HAVE_NAMESPACE = "SA0025";
	public static final String SA_DUPLICATE_DEFAULT_NAMESPACE          = "SA0026";
	public static final String SA_DUPLICATE_CONSTRUCTION               = "SA0027";
	public static final String SA_DUPLICATE_BOUNDARY_SPACE             = "SA0028";
	public static final String SA_DUPLICATE_EMPTY_ORDERING             = "SA0029";
	public static final String SA_PREFIX_NOT_REDECLARED                = "SA0030";
	public static final String SA_DUPLICATE_NAMESPACE                  = "SA0031";
	public static final String SA_URI_NOT_REDECLARED                   = "SA0032";
	public static final String SA_VALIDATION_NOT_SUPPORTED             = "SA0033";
	public static final String SA_CONTEXT_ITEM_STATIC_TYPE_NOT_SET     = "SA0034";
	public static final String SA_UNDECLARED_NS_PREFIX_IN_XSQNAME      = "SA0035";
	public static final String SA_VARIABLE_NAMES_MUST_BE_DISTINCT      = "SA0036";
	public static final String SA_INVALID_LOCALNAME                    = "SA0037";
	public static final String SA_INVALID_PREFIX                       = "SA0038";
	public static final String SA_INVALID_ATTRIBUTE_NAME               = "SA0039";
	public static final String SA_INVALID_PITARGET                     = "SA0040";
	public static final String SA_PITARGET_NOT_XML                     = "SA0041";
	public static final String SA_DUPLICATE_ORDERING_MODE              = "SA0042";
	public static final String SA_ANY_MESSAGE                          = "SA0043";
	public static final String SA_JAVA_FUNCTIONS_NOT_ALLOWED           = "SA0044";

	/**
	 * The numbers stay contiguous here: SA0044 is followed directly by SA0045.
	 */
	public static final String SA_UNSUPPORTED_COPY_NAMESPACES_MODE     = "SA0045";
	public static final String SA_INVALID_EMPTY_URI                    = "SA0046";
	public static final String SA_INVALID_EMPTY_MODULE_URI             = "SA0047";
	public static final String SA_MODULE_ALREADY_IMPORTED              = "SA0048";
	public static final String SA_ERROR_IMPORTING_MODULE               = "SA0049";
	public static final String SA_MODULE_SYSTEM_ID                     = "SA0050";
	public static final String SA_MODULE_NS_AND_TARGET_NS_DONT_MATCH   = "SA0051";
	public static final String SA_INVALID_NS_PREFIX                    = "SA0052";
	public static final String SA_RESERVED_NAMESPACE                   = "SA0053";
	public static final String SA_RESERVED_PREFIX                      = "SA0054";
	public static final String SA_UNSUPPORTED_LANGUAGE_TYPE            = "SA0055";
	public static final String SA_UNUSED3							   = "SA0056";
	public static final String SA_NOT_IN_SAME_MODULE_NAMESPACE         = "SA0057";
	public static final String SA_UNUSED4							   = "SA0058";
	public static final String SA_CONFLICTING_OPTION_DECL              = "SA0059";
	public static final String SA_INVALID_EJF_URI                      = "SA0060";
	public static final String SA_INVALID_CYCLIC_MODULE_IMPORT         = "SA0061";
	public static final String SA_NO_SELF_IMPORT                       = "SA0062";
	public static final String SA_FUNCTION_IN_RESERVED_URI             = "SA0063";
	public static final String SA_REDECLARE_BUILTIN_FUNCTION           = "SA0064";
	public static final String SA_CIRCULAR_DEPENDENCIES                = "SA0065";
	public static final String SA_CIRCULAR_DEPENDENCIES_CALLS1         = "SA0066";
	public static final String SA_CIRCULAR_DEPENDENCIES_CALLSn         = "SA0067";
	public static final String SA_UNSUPPORTED_REVALIDATION_MODE        = "SA0068";

	/**
	 * The sequence jumps from SA0068 to SA0080. No values in between are declared in this class.
	 */
	public static final String SA_DUPLICATE_REVALIDATION_MODE          = "SA0080";

	/**
	 * This one has a different value from SA_VARIABLE_NAMES_MUST_BE_DISTINCT (SA0036), so the two
	 * names are two separate codes.
	 */
	public static final String SA_VARIABLE_NAMES_MUST_BE_DISTINCT2     = "SA0084";

	/**
	 * SA0085 is the highest SA value declared here.
	 */
	public static final String SA_UNIQUE_WINDOW_VARIABLE_NAMES         = "SA0085";
    
    // P
    public static final String PARSER_PREFIX                           = "P";
    /**
     * The parser codes start at P0001. P0026 is not declared, so P0025 is followed by P0027.
     */
    public static final String PARSER_INTERNAL_PARSER_ERROR            = "P0001";
    public static final String PARSER_NO_NULL_OR_EMPTY_QUERY           = "P0002";
    public static final String PARSER_UNEXPECTED_TOKEN                 = "P0003";
    public static final String PARSER_XML_COMMENT_NOT_CLOSED           = "P0004";
    public static final String PARSER_XML_PI_NOT_CLOSED                = "P0005";
    public static final String PARSER_CDATA_NOT_CLOSED                 = "P0006";
    public static final String PARSER_NO_ATTR_START_QUOTE              = "P0007";
    public static final String PARSER_NO_ATTR_CLOSE_QUOTE              = "P0008";    
    public static final String PARSER_UNBALANCED_START_TAG             = "P0009";
    public static final String PARSER_NO_CLOSING_END_TAG               = "P0010";
    public static final String PARSER_UNMATCHED_TAG_NAME               = "P0011";
    public static final String PARSER_ILLEGAL_NAME_TEST                = "P0012";
    public static final String PARSER_UNKNOWN_AXIS_NAME                = "P0013";
    public static final String PARSER_UNKNOWN_KIND_TEST_NAME           = "P0014";
    public static final String PARSER_RESERVED_FUNCTION_NAME           = "P0015";
    public static final String PARSER_ILLEGAL_STEP                     = "P0016";
    public static final String PARSER_UNEXPECTED_ONE_OF_TOKEN          = "P0017";
    public static final String PARSER_UNEXPECTED_END_OF_QUERY          = "P0018";
    public static final String PARSER_RESERVED_PITARGET                = "P0019";
    public static final String PARSER_EXTENSION_EXPR_REQUIRES_EXPR     = "P0020";
    public static final String PARSER_INPUT_EXCEPTION                  = "P0021";
    public static final String PARSER_UNSUPPORTED_VERSION              = "P0022";
    public static final String PARSER_INVALID_SEQUENCE_TYPE            = "P0023";
    public static final String PARSER_EARLIER_IN_PROLOG                = "P0024";
    public static final String PARSER_ILLEGAL_XML_COMMENT_CONTENT      = "P0025";
    /**
     * This is the first code after the P0026 gap.
     */
    public static final String PARSER_INVALID_NAME_TOKEN               = "P0027";
    public static final String PARSER_UNEXPECTED_END_OF_LIBRARY_MODULE = "P0028";
    public static final String PARSER_NO_CLOSING_END_PRAGMA            = "P0029";
    public static final String PARSER_ILLEGAL_SEQUENCE_TYPE            = "P0030";
    public static final String PARSER_EXPR_SHOULD_NOT_START_WITH       = "P0031";
    public static final String PARSER_UNSUPPORTED_ENCODING             = "P0032";
    public static final String PARSER_ILLEGAL_ITEM_TYPE                = "P0033";
    /**
     * P0034 closes the parser group.
     */
    public static final String PARSER_NOT_SUPPORTED_FOR_VERSION        = "P0034";

    // T
    public static final String TOKENIZER_PREFIX                              = "T";
    /**
     * The tokenizer codes run from T0001 to T0015 and then skip to T0017. T0016 is not declared.
     */
    public static final String TOKENIZER_ILLEGAL_CHARACTER                   = "T0001";
    public static final String TOKENIZER_ILLEGAL_REF                         = "T0002";
    public static final String TOKENIZER_MISSING_EQ                          = "T0003";
    public static final String TOKENIZER_MISSING_DASH_DASH                   = "T0004";
    public static final String TOKENIZER_ILLEGAL_START_CHARACTER             = "T0005";
    public static final String TOKENIZER_CLOSING_CURLY_NOT_DOUBLED           = "T0006";
    public static final String TOKENIZER_UNMATCHED_QUOTE                     = "T0007";
    public static final String TOKENIZER_UNMATCHED_EXPR_COMMENT              = "T0008";
    public static final String UNUSED6 = "T0009";
    public static final String TOKENIZER_UNEXPECTED_TOKEN                    = "T0010";
    public static final String UNUSED                                        = "T0011";
    public static final String TOKENIZER_ILLEGAL_LOCAL_NAME                  = "T0012";
    public static final String TOKENIZER_UNMATCHED_REF                       = "T0013";
    public static final String TOKENIZER_ILLEGAL_CHARACTER_IN_ATTRIBUTE_CONTENT = "T0014";
    public static final String TOKENIZER_ILLEGAL_XML_CHARACTER               = "T0015";
    /**
     * This is the only tokenizer value above T0015.
     */
    public static final String TOKENIZER_ILLEGAL_CHARACTER_AFTER_LITERAL        = "T0017";

    // SER
    public static final String SERIALIZE_PREFIX = "SER";
    /**
     * The serializer values are not contiguous. SER0004, SER0005, SER0007, SER0008 and SER0010 to
     * SER0015 do not appear in this class.
     */
    public static final String SERERR_UNEXPECTED_OUTPUTSTREAM = "SER0001";
    public static final String SERERR_UNEXPECTED_WRITER = "SER0002";
    public static final String SERERR_UNEXPECTED_ENCODING = "SER0003";    
    public static final String SERERR_INVALID_VERSION = "SER0006";    
    public static final String SERERR_INVALID_STANDALONE = "SER0009";

    public static final String SERERR_PROPERTY_INVALID = "SER0016";
    public static final String SERERR_INVALID_XML_CHAR = "SER0017";
    public static final String SERERR_CANNOT_ENCODE_CHAR = "SER0018";
    public static final String SERERR_CANNOT_ENCODE_CHAR_IN_HTML = "SER0019";
    public static final String SERERR_INVALID_HTML_CHAR = "SER0020";
    public static final String SERERR_INVALID_PI = "SER0021";
    public static final String SERERR_INVALID_CDATA_QNAME = "SER0022";
    public static final String SERERR_CANNOT_ENCODE_CHAR_IN_TEXT = "SER0023";    
    public static final String SERERR_GENERIC_ERROR = "SER0024";
    
    // SAX
    public static final String SAXERR_TOPLEVEL_ATTRIBUTE = "SAX0001";
    /**
     * The SAX group has no prefix constant of its own, unlike the CFG, XDBC, SA, P, T and SER
     * groups.
     */
    public static final String SAXERR_UNEXPECTED = "SAX0002";
    
    // StAX
    public static final String StAXERR_ONLY_STARTELEMENT_ATTRIBUTE = "STX0001";
    /**
     * The StAX codes use STX and run without a gap from STX0001 to STX0015.
     */
    public static final String StAXERR_ONLY_STARTDOCUMENT = "STX0002";
    public static final String StAXERR_ATTRIBUTE_INDEX_OUT_OF_BOUNDS = "STX0003";
    public static final String StAXERR_ONLY_STARTELEMENT_ENDELEMENT = "STX0004";
    public static final String StAXERR_ONLY_STARTELEMENT = "STX0005";
    public static final String StAXERR_ONLY_PROCESSING_INSTRUCTION = "STX0006";
    public static final String StAXERR_CANNOT_BE_NULL = "STX0007";
    public static final String StAXERR_ONLY_CHARACTERS_COMMENT = "STX0008";
    public static final String StAXERR_NAMESPACE_INDEX_OUT_OF_BOUNDS = "STX0009";
    public static final String StAXERR_CLOSED = "STX0010";
    public static final String StAXERR_REQUIRED_VALUES_NOT_MATCHING = "STX0011";
    public static final String StAXERR_MULTIPLE_VALUES_FOUND = "STX0012";
    public static final String StAXERR_UNEXPECTED_TEXT_END = "STX0013";
    public static final String StAXERR_UNEXPECTED_EVENT_TYPE = "STX0014";
    public static final String StAXERR_ARRAY_PARAMETERS_INCORRECT = "STX0015";

    // "Unique numbers" for generic messages
    public static final String NO_MODULE_LOCATION_HINTS   = "U0001";
    /**
     * getPositionMessage passes two arguments to this key, the line and the column as decimal
     * strings, when there is no location URI. POSITION_LIBRARY gets the same two arguments plus
     * the URI.
     */
    public static final String POSITION_MAIN   = "U0002";
    public static final String POSITION_LIBRARY   = "U0003";
    /**
     * This is the key the getErrorPositionMessage overloads use to wrap a non-empty position
     * string, passed as its only argument.
     */
    public static final String ERROR_AT = "U0004";
    
    /**
     * These generic codes continue the U sequence, up to U0008.
     */
    public static final String INVALID_XML_STREAMING_FACTORY = "U0005";  
    public static final String ERROR_LOADING_VERSION = "U0006";

    public static final String INIT_XMLCONVERTERS_FAILURE = "U0007";
    public static final String XMLCONVERTERS_FAILURE = "U0008";
   
    // URI
    public static final String URIERR_NO_JAR_URL = "URI0001";
    /**
     * The URI codes run from URI0001 to URI0004.
     */
    public static final String URIERR_FILE_READ_ONLY = "URI0002";
    public static final String URIERR_CANT_DELETE_FILE = "URI0003";
    public static final String URIERR_CANT_RENAME_FILE = "URI0004";
    
    // COLLECTION
    public static final String COLLECTION_URI_NO_DIRECTORY = "COL0001";
    /**
     * The collection codes run from COL0001 to COL0006.
     */
    public static final String UNSUPPORTED_COLLECTION_QUERY_KEYWORD = "COL0002";
    public static final String UNSUPPORTED_COLLECTION_SORT_OPTION = "COL0003";
    public static final String CANT_COMBINE_AT_COLLECTION_SORT_OPTION = "COL0004"; 
    public static final String ZIP_ENTRY_NOT_FOUND = "COL0005";
    public static final String ZIP_ENTRY_IS_NO_DIRECTORY = "COL0006";

    // KVP
    public static final String KVPERR_MULTIVALUE_NOT_ALLOWED = "KVP001";
    /**
     * The KVP codes use three digits, from KVP001 to KVP008, while the other groups in this class
     * use four.
     */
    public static final String KVPERR_NO_EQUAL_AFTER_KEY= "KVP002";
    public static final String KVPERR_ILLEGAL_SYMBOL_IN_KEY = "KVP003";
    public static final String KVPERR_UNEXPECTED_END_OF_KEY = "KVP004";
    public static final String KVPERR_ILLEGAL_SYMBOL_IN_VALARRAY = "KVP005";
    public static final String KVPERR_UNEXPECTED_END_OF_VALARRAY = "KVP006";
    public static final String KVPERR_ESCAPE_AT_END = "KVP007";
    public static final String KVPERR_UNBALANCED_BRACKET = "KVP008";

public static String getErrorPositionMessage(MappedExpressionLocation loc) {
    // The assert only runs when assertions are enabled. Without it, a null loc fails with
    // NullPointerException when its fields are read on the next line.
    assert loc != null;
    String position = getPositionMessage(loc.lineNumber, loc.columnNumber, loc.locationUri);
    // An unknown position (empty string) is returned unchanged, not wrapped, so the ERROR_AT text
    // never appears with nothing inside it.
    if (position.length() == 0)
        return position;
    return Messages.getMessageWithoutPrefix(ERROR_AT, new String[] { position }); 
}

/**
 * Takes the location URI from the module. A null module is handled downstream and gives the
 * main-query form with no URI.
 */
public static String getErrorPositionMessage(Expression expression, ModuleStaticContext module) {
    // The result is the same as the public getPositionMessage, which this overload then wraps in
    // ERROR_AT.
    String position = getPositionMessage(expression, module);
    if (position.length() == 0)
        return position;
    return Messages.getMessageWithoutPrefix(ERROR_AT, new String[] { position }); 
}
/**
 * For callers that already have a location URI instead of a module context; null means the main
 * query.
 */
public static String getErrorPositionMessage(Expression expression, String locationURI) {
// The expression must not be null; the private helper only guards this with an assert.
String position = getPositionMessage(expression, locationURI);
if (position.length() == 0)
    return position;
return Messages.getMessageWithoutPrefix(ERROR_AT, new String[] { position }); 
}

/**
 * Public form that returns the bare position text without the ERROR_AT wrapper. It returns an
 * empty string when the expression has line and column both -1.
 */
public static String getPositionMessage(Expression expression, ModuleStaticContext module) {
    // A null module leads to a null URI, so the formatter picks the POSITION_MAIN message and the
    // output has no URI.
    String locationURI = module == null ? null : module.getLocationURI();
    return getPositionMessage(expression, locationURI);
}

/**
 * Reads the line and column from the expression and leaves the choice of message to the int-based
 * formatter below.
 */
private static String getPositionMessage(Expression expression, String locationURI) {
    assert expression != null;
    return getPositionMessage(expression.getLineNumber(), expression.getColumnNumber(), locationURI);
}

/**
 * All position text in this class is built here. This method decides between an empty result, the
 * main-query form and the library-module form.
 */
private static String getPositionMessage(final int lineNumber, final int columnNumber, final String locationURI) {
    int l = lineNumber;
    int c = columnNumber;
    // The position counts as unknown only when both values are -1. A line of 5 with a column of -1
    // is still formatted, giving {"5","-1"}.
    if (l == -1 && c == -1)
        return "";
    // A null URI means the code is in the main query, so the output has only a line and a column.
    if (locationURI == null)
        return Messages.getMessageWithoutPrefix(POSITION_MAIN, 
                new String[] { Integer.toString(l), Integer.toString(c) });

    return Messages.getMessageWithoutPrefix(POSITION_LIBRARY,
            new String[] { Integer.toString(l), Integer.toString(c), locationURI });
}
}
