/*
 * Builds and holds the static context used while a query is prepared: a table of named, typed
 * options; an ordered array of module contexts with a URI-keyed index; default module properties;
 * URI resolvers; and flags recording which features the query uses. Function and variable lookups
 * scan the module array in registration order and fall back to, or start from, a built-in function
 * context shared by every instance. Modules must enter through addModule or createAndAddModule,
 * which keep the array, the URI map and the main-module reference in step, and moduleChanged
 * re-keys the map while the module still reports its old URI. createQuery and createQueryModules
 * turn the collected state back into module expressions under a Filter, and merge copies filtered
 * state in from another context.
 */
package com.qualabex.xquery;

import com.qualabex.xml.schema.SchemaManager;
import com.qualabex.xquery.expr.BoundarySpaceDecl;
import com.qualabex.xquery.expr.ConstructionDecl;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.ExpressionVisitor;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.expr.Module;
import com.qualabex.xquery.expr.ModuleDecl;
import com.qualabex.xquery.expr.OptionDecl;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.OrderingModeDecl;
import com.qualabex.xquery.expr.Pragma;
import com.qualabex.xquery.expr.Prolog;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.AppendIterator;
import com.qualabex.xquery.util.ArrayIterator;
import com.qualabex.xquery.util.EmptyIterator;
import com.qualabex.xquery.util.FilterIterator;
import com.qualabex.xquery.util.KeyValueParser;
import com.qualabex.xquery.util.Message;
import com.qualabex.xquery.util.StringUtility;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A <code>StaticContext</code> object represents an XQuery Static Context.
 * Also additional data structures are made available to support a complete
 * static context during the various steps during query preparation and evaluation. 
 *
 */
public final class StaticContext
implements FunctionContext
{
	/**
	 * Option indices serve as keys into optionDefs and into each OptionDecls. The values are not
	 * contiguous: no constant here uses 16, 68 or 69, so code must not assume a dense range from 1
	 * to the largest index.
	 */
	public static final int OPTION_SQL_REWRITE_ALGORITHM = 1;
	public static final int OPTION_SQL_DECORRELATE_SUBQUERIES = 2;
	public static final int OPTION_SQL_UNICODE_LITERALS = 3;
	public static final int OPTION_SQL_DECIMAL_CAST = 4;
	public static final int OPTION_MEDIATOR_JOIN_ALGORITHM = 5;
	public static final int OPTION_MEDIATOR_SQL_EXTERNAL_VARIABLE_SEQUENCES = 6;
	public static final int OPTION_SQL_VARCHAR_CAST = 7;
	public static final int OPTION_MEDIATOR_BATCHSIZE = 8;
	public static final int OPTION_MEDIATOR_PASS_THROUGH = 9;
	public static final int OPTION_MEDIATOR_XML_SINGLESOURCE = 10;
	public static final int OPTION_DETECT_XPST0005 = 11;
	public static final int OPTION_SQL_SYBASE_USE_DERIVED_TABLES = 12;
	public static final int OPTION_SQL_GET_NODE_ID_SUPPORTED = 13;
	public static final int OPTION_MEDIATOR_PRESERVE_IDENTITY = 14;
	public static final int OPTION_MEDIATOR_LOOPINVARIANTS = 15;
	public static final int OPTION_SQL_SYBASE_TEMPTABLE_INDEX = 17;
	public static final int OPTION_XML_DOCUMENT_PROJECTION_INDEX = 18;
	public static final int OPTION_XML_DOCUMENT_PROJECTION_INTERNING_INDEX = 19;
	public static final int OPTION_XML_STREAMING = 20;
	public static final int OPTION_SQL_UNICODE_STRINGS = 21;
	public static final int OPTION_MEDIATOR_NO_REWRITERULES = 22;
	public static final int OPTION_SERIALIZE = 23;
	public static final int OPTION_MEDIATOR_BUILDERSIZE = 24;
	public static final int OPTION_SAXON_LAZY_CONSTRUCTION_MODE = 25;
	public static final int OPTION_XML_STREAMING_FACTORY = 26;
	public static final int OPTION_INLINE = 27;
	public static final int OPTION_PLANEXPLAIN = 28;
	public static final int OPTION_SAXON_EXPLAIN = 29;
	public static final int OPTION_MEDIATOR_CONDITIONAL_PATH_EVALUATION = 30;
	public static final int OPTION_SQL_UPDATE_ALGORITHM = 31;
	public static final int OPTION_SQL_UPDATE_DEFER_ALGORITHM = 32;
	public static final int OPTION_SQL_UPDATE_JDBC_BATCH_SIZE = 33;
	public static final int OPTION_STABLE_FILE_COLLECTION = 34;
	public static final int OPTION_SQL_DEFAULT_CATALOG = 35;
	public static final int OPTION_SQL_DEFAULT_SCHEMA = 36;
	public static final int OPTION_SQL_IGNORE_TRAILING_SPACES = 37;
	public static final int OPTION_SQL_SIMPLE_STRING_FUNCTIONS = 38;
	public static final int OPTION_SQL_SPLIT_TOP_LEVEL_EXPR = 39;
	public static final int OPTION_SQL_SIMPLE_FLWOR_TO_LET = 40;
	public static final int OPTION_SQL_RETYPE_NORMALIZED = 41;
	public static final int OPTION_SQL_RETRY_NORMALIZED = 42;
	public static final int OPTION_SQL_RETYPE_FROM_ROOT = 43;
	public static final int OPTION_SQL_NORMALIZE_RETYPE = 44;
	public static final int OPTION_SQL_LOCAL_NORMALIZE_OPTIMIZATION = 45;
	public static final int OPTION_SQL_FORCE_RETYPE = 46;
	public static final int OPTION_SQL_BUILD_EXISTS_TOP_PREDICATE = 47;
        public static final int OPTION_SQL_KEEP_IF_EXPR = 48;
        public static final int OPTION_SQL_SIMPLE_CONVERT_FUNCTIONS = 49;
        public static final int OPTION_SQL_ORDER_BY_ON_VALUES = 50;
        public static final int OPTION_SQL_PRETTY_SQL = 51;
        public static final int OPTION_SQL_REWRITE_EXISTS_IN_COUNT = 52;
        public static final int OPTION_SQL_CACHED_PREPARE_TIME_TOOLS = 53;
        public static final int OPTION_SQL_ORA10_USE_BINARY_FLOAT_DOUBLE = 54;
        public static final int OPTION_SQL_USE_DECORRELATION = 55;
        public static final int OPTION_SQL_EXTRA_CHECKS_TRAILING_SPACES = 56;
        public static final int OPTION_SQL_DB2ZOS_TRY_TO_INLINE_FUNCTIONS = 57;
        public static final int OPTION_SQL_ORACLE_OUTER_JOIN_BUG = 58;
        public static final int OPTION_SQL_MAX_NORM_LOOP = 59;
        public static final int OPTION_SQL_JDBC_QUERY_TIME_OUT = 60;
        public static final int OPTION_SQL_DO_PRENORMALIZATION_STUFF = 61;
        public static final int OPTION_SQL_DUMMYTABLE = 62;
        public static final int OPTION_SQL_ENABLEFNDOC = 63;
        public static final int OPTION_SQL_ENABLE_UNIQUEINDEX_OPTIMIZATION = 64;
        public static final int OPTION_STATIC_TYPE_INLINING = 65;
        public static final int OPTION_STATIC_TYPE_INLINING_RECURSION = 66;
        public static final int OPTION_MEDIATOR_AUTOMATIC_UPDATE = 67;
        public static final int OPTION_SQL_DB2_DATE_CAST = 70;
    
    /**
     * Each entry is registered under its constant above. Several option names differ from their
     * constants, such as "xml-document-projection" for OPTION_XML_DOCUMENT_PROJECTION_INDEX and
     * "db2-skip-date-cast" for OPTION_SQL_DB2_DATE_CAST. Lookups by name use these strings.
     */
    static private OptionDefs getOptionDefs() {
        // Called once, to initialise the static optionDefs field further down. Each set call binds
        // one of the indices above to a definition that carries its textual name and a group
        // argument, either OptionDecl.SQL_ADAPTOR or OptionDecl.MEDIATOR.
        OptionDefs optionDefs = new OptionDefs();

        // The name array and the value array are listed in matching order. So "sorted-outer-union"
        // sits beside 1 and "merge-join" beside 0, which means the stored values are not the
        // positions of the names in the list.
        optionDefs.set(OPTION_SQL_REWRITE_ALGORITHM, new OptionDefs.FixedValueOption(
            "sql-rewrite-algorithm", OptionDecl.SQL_ADAPTOR,
                new String[] {
                             "sorted-outer-union",
                             "merge-join",
                             "outer-join",
                             "nested-loop"
                         }, new Object[] {
                             new Integer(1),
                             new Integer(0),
                             new Integer(2),
                             new Integer(3)
                         }));
        optionDefs.set(OPTION_SQL_DECORRELATE_SUBQUERIES, new OptionDefs.BooleanOption(
            "sql-decorrelate-subqueries", OptionDecl.SQL_ADAPTOR));
        optionDefs.set(OPTION_SQL_UNICODE_LITERALS, new OptionDefs.BooleanOption(
            "sql-unicode-literals", OptionDecl.SQL_ADAPTOR));
        // This definition class is built with no arguments, so its name and group come from the
        // class itself rather than from this call. The same holds for the batch-size definition
        // below.
        optionDefs.set(OPTION_SQL_DECIMAL_CAST, new OptionDefs.SqlDecimalCastOption());
        // "default" sits beside 4, not 2, so these values also skip numbers and must not be read
        // as list positions.
        optionDefs.set(OPTION_MEDIATOR_JOIN_ALGORITHM, new OptionDefs.FixedValueOption(
            "mediator-join-algorithm", OptionDecl.MEDIATOR,
                new String[] {
                             "in-memory",
                             "nested-loop",
                             "default"
                         }, new Object[] {
                             new Integer(0),
                             new Integer(1),
                             new Integer(4)
                         }));
        optionDefs.set(OPTION_MEDIATOR_SQL_EXTERNAL_VARIABLE_SEQUENCES, new OptionDefs.BooleanOption(
            "mediator-sql-external-variable-sequences",
                OptionDecl.MEDIATOR));
        // The third argument of IntegerOption is placeholder text for the expected value. It is
        // "<precision>" here, and "<size>" or "<count>" in the later integer options.
        optionDefs.set(OPTION_SQL_VARCHAR_CAST, new OptionDefs.IntegerOption(
            "sql-varchar-cast", OptionDecl.SQL_ADAPTOR, "<precision>"));
        optionDefs.set(OPTION_MEDIATOR_BATCHSIZE, new OptionDefs.MediatorBatchSizeOption());
        optionDefs.set(OPTION_MEDIATOR_PASS_THROUGH, new OptionDefs.StringOption(
            "mediator-pass-through", OptionDecl.MEDIATOR));
        optionDefs.set(OPTION_MEDIATOR_XML_SINGLESOURCE, new OptionDefs.BooleanOption(
            "mediator-xml-singlesource", OptionDecl.MEDIATOR));
        optionDefs.set(OPTION_DETECT_XPST0005, new OptionDefs.BooleanOption(
            "detect-XPST0005", OptionDecl.MEDIATOR));
        optionDefs.set(OPTION_SQL_SYBASE_USE_DERIVED_TABLES, new OptionDefs.BooleanOption(
            "sql-sybase-use-derived-tables", OptionDecl.SQL_ADAPTOR));
        optionDefs.set(OPTION_SQL_GET_NODE_ID_SUPPORTED, new OptionDefs.BooleanOption(
            "sql-get-node-id-supported", OptionDecl.SQL_ADAPTOR));
        optionDefs.set(OPTION_MEDIATOR_PRESERVE_IDENTITY, new OptionDefs.BooleanOption(
            "mediator-preserve-identity", OptionDecl.MEDIATOR));
        // Values 2, 3 and 4 sit beside the three names in order, with "default" again at 4, the
        // same number as "default" in the join-algorithm option above.
        optionDefs.set(OPTION_MEDIATOR_LOOPINVARIANTS, new OptionDefs.FixedValueOption(
            "mediator-loopinvariants", OptionDecl.MEDIATOR,
                new String[] {
                             "inline-for-join",
                             "no-inline-for-join",
                             "default"
                         }, new Object[] {
                             new Integer(2),
                             new Integer(3),
                             new Integer(4)
                         }));
        optionDefs.set(OPTION_SQL_SYBASE_TEMPTABLE_INDEX, new OptionDefs.BooleanOption(
            "sql-sybase-temptable-index", OptionDecl.SQL_ADAPTOR));
        // The registered name drops the "-index" part of the constant name. This definition and
        // the interning one below are the cases the javadoc points to where a lookup by the
        // constant's wording would fail.
        optionDefs.set(OPTION_XML_DOCUMENT_PROJECTION_INDEX, new OptionDefs.BooleanOption(
            "xml-document-projection", OptionDecl.MEDIATOR));
        optionDefs.set(OPTION_XML_DOCUMENT_PROJECTION_INTERNING_INDEX, new OptionDefs.BooleanOption(
            "xml-document-projection-interning", OptionDecl.MEDIATOR));
        optionDefs.set(OPTION_XML_STREAMING, new OptionDefs.BooleanOption(
            "xml-streaming", OptionDecl.MEDIATOR));

        optionDefs.set(OPTION_SQL_UNICODE_STRINGS, new OptionDefs.BooleanOption(
            "sql-unicode-strings", OptionDecl.SQL_ADAPTOR));            

        optionDefs.set(OPTION_MEDIATOR_NO_REWRITERULES, new OptionDefs.BooleanOption(
            "mediator-no-rewriterules", OptionDecl.MEDIATOR));            
        // Defined as a key/value option rather than a single scalar, as is "plan-explain" below.
        // convertToProperties further down turns such a string into a Properties object.
        optionDefs.set(OPTION_SERIALIZE, new OptionDefs.KeyValueOption("serialize", OptionDecl.MEDIATOR));
        
        optionDefs.set(OPTION_MEDIATOR_BUILDERSIZE, new OptionDefs.IntegerOption("mediator-buildersize",OptionDecl.MEDIATOR, "<size>"));
        optionDefs.set(OPTION_SAXON_LAZY_CONSTRUCTION_MODE, new OptionDefs.BooleanOption(
                "saxon-lazy-construction-mode", OptionDecl.MEDIATOR));
        optionDefs.set(OPTION_XML_STREAMING_FACTORY, new OptionDefs.StringOption(
                "xml-streaming-factory", OptionDecl.MEDIATOR));
        
        optionDefs.set(OPTION_INLINE, new OptionDefs.BooleanOption(
                "inline", OptionDecl.MEDIATOR));        
        optionDefs.set(OPTION_PLANEXPLAIN, new OptionDefs.KeyValueOption("plan-explain", OptionDecl.MEDIATOR));
        
        optionDefs.set(OPTION_SAXON_EXPLAIN, new OptionDefs.BooleanOption(
                "saxon-explain", OptionDecl.MEDIATOR));        

        optionDefs.set(OPTION_MEDIATOR_CONDITIONAL_PATH_EVALUATION, new OptionDefs.BooleanOption(
                "mediator-conditional-path-evaluation", OptionDecl.MEDIATOR));                
        
        // "detect" sits beside 0 and "defer" beside 1.
        optionDefs.set(OPTION_SQL_UPDATE_ALGORITHM, new OptionDefs.FixedValueOption(
                "sql-update-algorithm", OptionDecl.SQL_ADAPTOR,
                new String[] {
                             "detect",
                             "defer"
                         }, new Object[] {
                             new Integer(0),
                             new Integer(1)
                         }));
        // Four values, 0 to 3, listed in the same order as their names, with "default" at 0.
        optionDefs.set(OPTION_SQL_UPDATE_DEFER_ALGORITHM, new OptionDefs.FixedValueOption(
                "sql-update-defer-algorithm", OptionDecl.SQL_ADAPTOR,
                    new String[] {
                                 "default",
                                 "gtemp-table",
                                 "temp-table",
                                 "jdbc-batch"
                             }, new Object[] {
                                 new Integer(0),
                                 new Integer(1),
                                 new Integer(2),
                                 new Integer(3)
                             }));
        
        optionDefs.set(OPTION_SQL_UPDATE_JDBC_BATCH_SIZE, new OptionDefs.IntegerOption(
                "sql-update-jdbc-batch-size", OptionDecl.SQL_ADAPTOR, "<size>"));
        
        optionDefs.set(OPTION_STABLE_FILE_COLLECTION, new OptionDefs.BooleanOption(
                "stable-file-collection", OptionDecl.MEDIATOR)); 
        
        optionDefs.set(OPTION_SQL_DEFAULT_CATALOG, new OptionDefs.StringOption(
                "sql-default-catalog", OptionDecl.SQL_ADAPTOR));
        optionDefs.set(OPTION_SQL_DEFAULT_SCHEMA, new OptionDefs.StringOption(
                "sql-default-schema", OptionDecl.SQL_ADAPTOR));
        
        optionDefs.set(OPTION_SQL_IGNORE_TRAILING_SPACES, new OptionDefs.BooleanOption("sql-ignore-trailing-spaces",OptionDecl.SQL_ADAPTOR) );
        
        optionDefs.set(OPTION_SQL_SIMPLE_STRING_FUNCTIONS, new OptionDefs.BooleanOption("sql-simple-string-functions",OptionDecl.SQL_ADAPTOR));
        optionDefs.set(OPTION_SQL_SPLIT_TOP_LEVEL_EXPR, new OptionDefs.BooleanOption("sql-split-top-level-expr",OptionDecl.SQL_ADAPTOR));
        
        optionDefs.set(OPTION_SQL_SIMPLE_FLWOR_TO_LET, new OptionDefs.BooleanOption("sql-simple-flwor-to-let",OptionDecl.SQL_ADAPTOR));        

        optionDefs.set(OPTION_SQL_RETYPE_NORMALIZED, new OptionDefs.BooleanOption("sql-retype-normalized", OptionDecl.SQL_ADAPTOR));
        optionDefs.set(OPTION_SQL_RETRY_NORMALIZED, new OptionDefs.BooleanOption("sql-retry-normalized", OptionDecl.SQL_ADAPTOR));
        optionDefs.set(OPTION_SQL_RETYPE_FROM_ROOT,new OptionDefs.BooleanOption("sql-retype-from-root", OptionDecl.SQL_ADAPTOR));
        
        // Values start at 1, so 0 is not a declared value for this option, and the same holds for
        // the three fixed-value options that follow.
        optionDefs.set(OPTION_SQL_NORMALIZE_RETYPE, new OptionDefs.FixedValueOption(
                "sql-normalize-retype", OptionDecl.SQL_ADAPTOR,
                    new String[] {
                                 "always",
                                 "deep",
                                 "shallow"
                             }, new Object[] {
                                 new Integer(1),
                                 new Integer(2),
                                 new Integer(3)
                             }));
        
        // The registered name contains "retype" even though the constant name does not, so name
        // lookups must use "sql-local-retype-normalize-optimization".
        optionDefs.set(OPTION_SQL_LOCAL_NORMALIZE_OPTIMIZATION, new OptionDefs.BooleanOption("sql-local-retype-normalize-optimization", OptionDecl.SQL_ADAPTOR));
        // "yes", "no" and "changed" sit beside 1, 2 and 3.
        optionDefs.set(OPTION_SQL_FORCE_RETYPE,new OptionDefs.FixedValueOption(
                "sql-force-retype", OptionDecl.SQL_ADAPTOR,
                    new String[] {
                                 "yes",
                                 "no",
                                 "changed"
                             }, new Object[] {
                                 new Integer(1),
                                 new Integer(2),
                                 new Integer(3)
                             }));
        
        optionDefs.set(OPTION_SQL_BUILD_EXISTS_TOP_PREDICATE,new OptionDefs.BooleanOption("sql-build-exists-top-predicate", OptionDecl.SQL_ADAPTOR));

        optionDefs.set(OPTION_SQL_KEEP_IF_EXPR,new OptionDefs.BooleanOption("sql-keep-if-expr", OptionDecl.SQL_ADAPTOR));               
        optionDefs.set(OPTION_SQL_SIMPLE_CONVERT_FUNCTIONS,new OptionDefs.BooleanOption("sql-simple-convert-functions", OptionDecl.SQL_ADAPTOR));
        optionDefs.set(OPTION_SQL_ORDER_BY_ON_VALUES,new OptionDefs.FixedValueOption(
                "sql-order-by-on-values", OptionDecl.SQL_ADAPTOR,
                    new String[] {
                                 "yes",
                                 "no",
                                 "noSubquery"
                             }, new Object[] {
                                 new Integer(1),
                                 new Integer(2),
                                 new Integer(3)
                             }));        
        // Unlike most SQL-group options, this name has no "sql-" prefix, so getOptionIndexFromName
        // must be given "pretty-sql" exactly.
        optionDefs.set(OPTION_SQL_PRETTY_SQL,new OptionDefs.BooleanOption("pretty-sql", OptionDecl.SQL_ADAPTOR));
        // The name reads "exists-into-count", while the constant says IN_COUNT. The third value is
        // named "inCase", in mixed case.
        optionDefs.set(OPTION_SQL_REWRITE_EXISTS_IN_COUNT, new OptionDefs.FixedValueOption("sql-rewrite-exists-into-count",OptionDecl.SQL_ADAPTOR,
                new String[] {
                             "yes",
                             "no",
                             "inCase"
                         }, new Object[] {
                             new Integer(1),
                             new Integer(2),
                             new Integer(3)
                         }));
        
        // The registered name uses "cache" where the constant uses CACHED.
        optionDefs.set(OPTION_SQL_CACHED_PREPARE_TIME_TOOLS, new OptionDefs.BooleanOption("sql-cache-prepare-time-tools",OptionDecl.SQL_ADAPTOR));
        
        optionDefs.set(OPTION_SQL_ORA10_USE_BINARY_FLOAT_DOUBLE, new OptionDefs.BooleanOption("sql-ora10-use-binary-float-double",OptionDecl.SQL_ADAPTOR));
        
        optionDefs.set(OPTION_SQL_USE_DECORRELATION, new OptionDefs.BooleanOption("sql-use-decorrelation",OptionDecl.SQL_ADAPTOR));
        
        optionDefs.set(OPTION_SQL_EXTRA_CHECKS_TRAILING_SPACES, new OptionDefs.BooleanOption("sql-extra-checks-trailing-spaces",OptionDecl.SQL_ADAPTOR));
        // The registered name describes inlining string function calls and differs in wording from
        // its constant, so name lookups must use this string.
        optionDefs.set(OPTION_SQL_DB2ZOS_TRY_TO_INLINE_FUNCTIONS, new OptionDefs.BooleanOption("sql-db2zos-inline-string-functions-calls",OptionDecl.SQL_ADAPTOR));
        optionDefs.set(OPTION_SQL_ORACLE_OUTER_JOIN_BUG, new OptionDefs.BooleanOption("sql-oracle-outer-join-bug",OptionDecl.SQL_ADAPTOR));
        
        optionDefs.set(OPTION_SQL_MAX_NORM_LOOP, new OptionDefs.IntegerOption("sql-max-norm-loop",OptionDecl.SQL_ADAPTOR, "<count>"));
        
        // The name is spelled "timeout" as one word, while the constant splits TIME_OUT.
        optionDefs.set(OPTION_SQL_JDBC_QUERY_TIME_OUT, new OptionDefs.IntegerOption("sql-jdbc-query-timeout",OptionDecl.SQL_ADAPTOR, "<count>"));
                
        optionDefs.set(OPTION_SQL_DO_PRENORMALIZATION_STUFF, new OptionDefs.BooleanOption("sql-do-prenormalization-stuff",OptionDecl.SQL_ADAPTOR));
        optionDefs.set(OPTION_SQL_DUMMYTABLE, new OptionDefs.StringOption(
                "sql-dummy-table", OptionDecl.SQL_ADAPTOR));
        // The name carries an extra "adaptor" segment that the constant name lacks.
        optionDefs.set(OPTION_SQL_ENABLEFNDOC, new OptionDefs.BooleanOption("sql-adaptor-enable-fndoc",OptionDecl.SQL_ADAPTOR));
        
        optionDefs.set(OPTION_SQL_ENABLE_UNIQUEINDEX_OPTIMIZATION, new OptionDefs.BooleanOption("sql-enable-unique-index-optimization", OptionDecl.SQL_ADAPTOR));
        
        optionDefs.set(OPTION_STATIC_TYPE_INLINING, new OptionDefs.BooleanOption(
                "static-type-inlining", OptionDecl.MEDIATOR));
        optionDefs.set(OPTION_STATIC_TYPE_INLINING_RECURSION, new OptionDefs.BooleanOption(
        		"static-type-inlining-for-recursive-functions", OptionDecl.MEDIATOR));
        // This name has no "mediator-" prefix, even though it is registered in the mediator group.
        optionDefs.set(OPTION_MEDIATOR_AUTOMATIC_UPDATE, new OptionDefs.BooleanOption(
        		"automatic-update", OptionDecl.MEDIATOR));
        optionDefs.set(OPTION_SQL_DB2_DATE_CAST, new OptionDefs.BooleanOption(
        		"db2-skip-date-cast", OptionDecl.SQL_ADAPTOR));
        
        return optionDefs;
    }

    
	/**
	 * These static helpers only delegate to the shared optionDefs table. Because that table is
	 * built when the class loads, they can be used before any StaticContext instance exists.
	 */
	public static OptionDefs.OptionDef getOptionByIndex(int index) {
		return optionDefs.getOptionByNumber(index); 
	}
    
	public static String getOptionNameFromIndex(int option) {
		return optionDefs.getOptionNameFromIndex(option);
	}
        
    /**
     * Matches the exact registered strings from getOptionDefs, which differ from the constant
     * names in several places.
     */
    public static int getOptionIndexFromName(String key) {
    	return optionDefs.getOptionNumberFromName(key);
    }

    /**
     * Converts the option text into the typed value the definition for this index declares. The
     * XQueryException thrown for text the definition rejects reaches the caller.
     */
    public static Object typeOptionValue(int index, String opt) throws XQueryException {
    	return optionDefs.typeOptionValue(index, opt);    	
    }

    public static boolean isSQLOption(int index) { 
    	return optionDefs.isSQLOption(index);    	
    }

    public static boolean isMediatorOption(int index) { 
    	return optionDefs.isMediatorOption(index);    	
    }
    
    /**
     * Parses a key/value option string with KeyValueParser and copies every resulting pair into a
     * new Properties object. Each key and value is trimmed of surrounding whitespace before it is
     * stored.
     */
    public static java.util.Properties convertToProperties(String opt) throws XQueryException {
        java.util.Properties props = new java.util.Properties();

        // The anonymous control passes comma, backslash and brace characters plus a flag to
        // KeyValueParser. Its two overrides decide how keys are treated.
        KeyValueParser.Control control =
            new KeyValueParser.Control(
                ',', ',', '\\', '{', '}', true) {

            // No key is treated as multi-valued, so each key maps to one string.
            public boolean isMultiValueKey(String key) {
                return false;
            }
            // Returns without checking, so no key or value is rejected at this stage, whatever its
            // content.
            public void validate(String key,
                                 String[] values)
                    throws XQueryException {

                return;
            }
        };
        
        KeyValueParser parser = new KeyValueParser(opt, control);
        java.util.Iterator iterator = parser.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            String value = parser.get(key);
            props.put(key.trim(), value.trim());
        }
        
        return props;
	}    
    
	
	
	
    /**
     * Built once, when the class initialises. The static lookup helpers above read this table, and
     * every OptionDecls created in this class is constructed over it.
     */
    public static final OptionDefs optionDefs = getOptionDefs();    
        
	
	
	
	/**
	 * Returns the single built-in function context shared by all StaticContext instances, not a
	 * per-instance copy.
	 */
	public static FunctionContext getBuiltInFunctions() {
		return BuiltInFunctions;
	}
	/**
	 * Returns the built-in declarations for this name at every arity. Module-defined functions are
	 * never included.
	 */
	public static FunctionDecl[] getBuiltInFunction(QName name) {
		assert name != null;
		return BuiltInFunctions.getFunction(name);
	}
	
	public SchemaManager getSchemaManager() {
		return schemaManager;
	}
	

	
	/**
	 * Maps a built-in function number to its QName, then asks for declarations matching exactly
	 * the number of arguments, where a null argument list counts as zero. An unknown number
	 * returns null instead of throwing. The assertion catches a known name that has no declaration
	 * of the requested arity.
	 */
	public static FunctionCall createBuiltInFunctionCall(int fo, ExpressionList arguments) {
		QName name = FunctionCall.getBuiltInFunctionName(fo);
		if (name == null) {
			return null;
		}
		
		int nrOfArguments = arguments == null ? 0 : arguments.size();
		FunctionDecl[] functionDeclarations = BuiltInFunctions.getFunction(name, nrOfArguments);
		
		assert  functionDeclarations.length > 0 : 
				"No declarations found for built-in function " + name + '(' + nrOfArguments + ')';
		
		return FunctionDecl.createFunctionCall(functionDeclarations, arguments);
	}
	
	

	private static final Message Messages 
		= XQXMLMessage.Messages;
	
	/**
	 * Shared sentinel. The collection and table-function maps start as this object and are swapped
	 * for a HashMap on first add, so an identity comparison with it tells whether anything has
	 * been added yet.
	 */
	private static final Map EmptyMap = Collections.EMPTY_MAP;
	/**
	 * Created once per class and shared by every instance, so no single context may treat it as
	 * private state.
	 */
	private static final FunctionContext BuiltInFunctions 
		= BuiltInFunctionContext.newInstance();

	/**
	 * restoreDefaults sets 2220, and setLanguageType accepts only 2220 or 2221.
	 */
	protected int languageType;

	protected String languageVersion;
	
	/**
	 * Final and owned by this context. createAndAddModule merges these defaults into each new
	 * module, and merge copies another context's defaults into it.
	 */
	final ModuleProperties moduleDefaults;


	private boolean allowJavaFunctions;
	private String documentURIResolver;
	private ModuleURIResolver moduleURIResolver;
	private com.qualabex.xquery.CollectionURIResolver collectionURIResolver;
	private UpdatingURIResolver updatingURIResolver;

	
	private boolean hasExternalVariable;
	
	/**
	 * Null until the first addInputFunction call, and getInputFunctions returns the empty iterator
	 * while it is null.
	 */
	private List inputFunctions;
	
	
	/**
	 * Starts as Collections.EMPTY_MAP and is replaced by a HashMap on the first
	 * addExpressionLocationMapping. The alias and rename methods test for that sentinel by
	 * identity.
	 */
	private java.util.Map expressionLocationMapping;
	private boolean hasDocFunction;

	private boolean hasNativeFunction;
	private boolean hasMediatorEvaluate;
	private boolean hasDocumentUriCall;
	
	private boolean sqlUpdating;
	private boolean xufUpdating;
	
	/**
	 * Null until an option is set, processed or merged. getOption treats null as "no option
	 * declared".
	 */
	private OptionDecls optionDecls;
	
	private Map collection2Type;
	private Map tableFunction2Type;
	
	/**
	 * Modules in registration order. addModule replaces the whole array rather than writing into
	 * it, and every scan below walks it front to back, so when several modules match, the earlier
	 * one wins.
	 */
	private ModuleStaticContext[] modules;
	/**
	 * Maps module URIs to an array of modules (because they may differ in
	 * their location URIs).
	 */
	private Map modulesMap; // Map[String/*moduleURI*/] -> ModuleStaticContext[]
	/**
	 * The module registered with a null module URI. Null when no such module exists.
	 */
	private ModuleStaticContext mainModule;
	
	/**
	 * restoreDefaults resets this to a document type containing an untyped element.
	 * setContextItemType accepts any value, including null.
	 */
	private XQType contextItemType;
	
	/**
	 * These feature flags and the two below are set only through their setters. Neither the
	 * constructor nor restoreDefaults resets them, so they keep whatever values callers last set.
	 */
	private boolean hasReverseAxis;
	private boolean hasFullAxis;
	private boolean hasFnId;
	private boolean hasFnIdRef;
	private boolean hasFnRoot;
	private boolean hasFnLang;
    
	private boolean hasHttp;
	private boolean hasFnPut;
	
	private SchemaManager schemaManager;
	
	/**
	 * The two type maps and modulesMap must be assigned before restoreDefaults runs, because
	 * restoreDefaults clears them. A null map there would throw.
	 */
	public StaticContext() {
		this.allowJavaFunctions = true;

		this.moduleDefaults = new ModuleProperties();
		this.collection2Type = EmptyMap;
		this.tableFunction2Type = EmptyMap;		
		this.modulesMap = new HashMap();
		restoreDefaults();
		this.schemaManager = SchemaManager.newInstance();
	}

	/**
	 * Resets the language settings, resolvers, input and location records, usage flags, options,
	 * type maps and module registrations, and repoints moduleDefaults at its own defaults.
	 * Registered modules are only dropped from this context, and the schema manager is kept.
	 */
	public void restoreDefaults() {
		this.languageType = 2220;
		this.languageVersion = "1.1";
		
		this.moduleDefaults.restoreDefaults();

		this.documentURIResolver = null;
		this.moduleURIResolver = ModuleURIResolverImpl.Singleton;
		this.collectionURIResolver = CollectionURIResolverImpl.Singleton;
		this.updatingURIResolver = UpdatingURIResolverImpl.Singleton;
		this.allowJavaFunctions = true;
		
		this.inputFunctions = null;
		
		this.expressionLocationMapping = Collections.EMPTY_MAP;
		this.hasDocFunction = false;
		this.hasNativeFunction	= false;
		this.hasMediatorEvaluate = false;
		this.hasDocumentUriCall = false;
		this.hasExternalVariable = false;
		
		this.sqlUpdating = false;
		this.xufUpdating = false;
		
		this.optionDecls = null;
		
		// If an add has replaced the sentinel, the same HashMap is emptied and kept, so later adds
		// skip the allocation.
		this.collection2Type.clear();
		this.tableFunction2Type.clear();
		this.modules = ModuleStaticContext.EmptyArray;
		this.modulesMap.clear();
		this.mainModule = null;
		// A fresh type object is built on every reset rather than a shared one being reused.
		this.contextItemType = XQType.createDocument(XQType.createElementUntyped());

	}
	
	public String getLanguageVersion() {
	    return this.languageVersion;
	}
	public void setLanguageVersion(String version) {
		assert version != null;
		this.languageVersion = version;
	}
	public int getLanguageType() {
	    return this.languageType;
	}
	/**
	 * Only assertions guard the value, so with assertions disabled any int is stored unchecked.
	 */
	public void setLanguageType(int type) {
		assert type == 2220 
		|| type == 2221;
		this.languageType = type;
	}

	public boolean isAllowJavaFunctions()
	{
		return this.allowJavaFunctions;
	}
	public void setAllowJavaFunctions(boolean allowJavaFunctions)
	{
		this.allowJavaFunctions = allowJavaFunctions;
	}

	public ModuleProperties getModuleDefaults() {
		return this.moduleDefaults;
	}

	public String getDocumentURIResolver() {
		return this.documentURIResolver;
	}
	public void setDocumentURIResolver(String uri) {
		this.documentURIResolver = uri;
	}
    
	/**
	 * Accepts only declarations whose name is in the one namespace URI tested here, adding them to
	 * the main module, so a main module must already be registered. Every other name throws
	 * UnsupportedOperationException.
	 */
	public void addFunction(FunctionDecl functionDecl) {
		if (functionDecl.getName().getNamespaceURI() == 
			"http://www.datadirect.com/xquery/sql-adaptor") 
		{
			this.mainModule.addFunction(functionDecl);
			return;
		}
		throw new UnsupportedOperationException();
	}
    
    /**
     * Chains the external user-defined functions of each module, in module order. nextIterator
     * returns null once every module has been visited.
     */
    private class ExternalUserDefinedIterator extends AppendIterator {
        private final Iterator iter;
        public ExternalUserDefinedIterator() {
            // Captures the array reference current at construction. Because addModule swaps in a
            // new array, modules added later do not appear in an iterator that already exists. The
            // other module iterators below behave the same way.
            this.iter = new ArrayIterator(modules);
        }
            
        
        protected Iterator nextIterator() {
            if (this.iter.hasNext()) {
                ModuleStaticContext context = (ModuleStaticContext) this.iter.next();
                return context.getExternalUserDefinedFunctions();
            }
            return null;
        }
    }
    
    
    public Iterator getExternalUserDefinedFunctions() {
        return new ExternalUserDefinedIterator();
    }
    
    /**
     * With no modules registered, it asks the built-in context directly. Otherwise it asks each
     * module in order and stops at the first non-empty answer. If no module matches, it returns
     * the last module's empty result, and the built-in context is not consulted directly in that
     * branch.
     */
    public FunctionDecl[] getFunction(QName name,int arity) {
        FunctionDecl[] decls=null;
        if (modules.length==0) {
            decls=BuiltInFunctions.getFunction(name,arity);
        } else {
            for (int ix=0;ix<modules.length;ix++) {
                decls=modules[ix].getFunction(name,arity);
                if (decls.length>0) { break; }
            }
        }
            return decls;
    }
	
    /**
     * Built-ins take precedence: any built-in declaration for the name is returned, and modules
     * are not searched. Otherwise the matching declarations of all modules are concatenated in
     * module order; for example, modules holding 1 and 2 matches give an array of 3. The result is
     * never null.
     */
    public FunctionDecl[] getFunction(QName name) {
        FunctionDecl[] decls = null;
        
        // Built-in functions
        decls = BuiltInFunctions.getFunction(name);
        if (decls.length > 0) {
            return decls;
        }

        // User-defined functions
        decls=null;
        for (int ix=0; ix<modules.length; ix++) {
            FunctionDecl[] moduleDecls =
                modules[ix].getUserDefinedFunction(name);
            if (moduleDecls != null) {
                if (decls == null) {
                    decls = moduleDecls;
                }
                else {
                    FunctionDecl[] tmp = decls;
                    decls = new FunctionDecl[tmp.length+moduleDecls.length];
                    System.arraycopy(tmp, 0, decls, 0, tmp.length);
                    System.arraycopy(moduleDecls, 0, decls, tmp.length, moduleDecls.length);
                }
            }
        }

        if (decls == null) {
            decls = FunctionContext.EmptyFunctionDeclArray;
        }
        
        return decls;
   }
 
    
   
    /**
     * Yields all built-in functions first, through the superclass constructor, then each module's
     * user-defined functions in module order.
     */
    private class FunctionIterator extends AppendIterator {
        private final Iterator iter;
        public FunctionIterator() {
            super(BuiltInFunctions.getFunctions());
            this.iter = new ArrayIterator(modules);
        }
            
        
        protected Iterator nextIterator() {
            if (this.iter.hasNext()) {
                ModuleStaticContext context = (ModuleStaticContext) this.iter.next();
                return context.getUserDefinedFunctions();
            }
            return null;
        }
    }
    
    public Iterator getFunctions() {
        return new FunctionIterator();
    }    
    

	/**
	 * Passes the snapshot flag on to every module's getUserDefinedFunctions call, and chains their
	 * results in module order.
	 */
	private class UserDefinedFunctionIterator extends AppendIterator {
		private final boolean snapshot;
		private final Iterator iter;
		public UserDefinedFunctionIterator(boolean snapshot) {
			this.snapshot = snapshot;
			this.iter = new ArrayIterator(modules);
		}
		protected Iterator nextIterator() {
			if (this.iter.hasNext()) {
				ModuleStaticContext context = (ModuleStaticContext) iter.next();
				return context.getUserDefinedFunctions(this.snapshot);
			}
			return null;
		}
	}
	public Iterator getUserDefinedFunctions() {
		return this.getUserDefinedFunctions(false);
	}
	public Iterator getUserDefinedFunctions(boolean snapshot) {
		return new UserDefinedFunctionIterator(snapshot);
	}

	/**
	 * Modules are checked before built-ins. The result is the same either way, but a module match
	 * returns without consulting the built-in context.
	 */
	public boolean isInScopeFunction(QName name, int arity) {
		for (int ix=0; ix<this.modules.length; ix++) {
			if (this.modules[ix].isInScopeFunction(name, arity)) {
				return true;
			}
		}
		return BuiltInFunctions.isInScopeFunction(name, arity);
	}
	
	public boolean isInScopeFunction(QName name) {
		for (int ix=0; ix<this.modules.length; ix++) {
			if (this.modules[ix].isInScopeFunction(name)) {
				return true;
			}
		}
		return BuiltInFunctions.isInScopeFunction(name);
	}
	
	/**
	 * Collects every module that has the name in scope, at any arity, in module order. It returns
	 * null rather than an empty array when none does, so callers must check for null.
	 */
	public ModuleStaticContext[] getModuleOfFunction(QName name) {
		assert name != null;

		ModuleStaticContext[] decls = null;
		for (int ix=0; ix<this.modules.length; ix++) {
			if (this.modules[ix].isInScopeFunction(name)) {
				if (decls == null) {
					decls = new ModuleStaticContext[] { this.modules[ix] };
				}
				else {
					ModuleStaticContext[] tmp = decls;
					decls = new ModuleStaticContext[tmp.length+1];
					System.arraycopy(tmp, 0, decls, 0, tmp.length);
					decls[tmp.length] = this.modules[ix];
				}
			}
		}
		return decls;
	}
	
	/**
	 * Returns only the first module in registration order that has this name and arity in scope,
	 * or null.
	 */
	public ModuleStaticContext getModuleOfFunction(QName name,int arity) {
		assert name != null;

		for (int ix=0; ix<this.modules.length; ix++) {
			if (this.modules[ix].isInScopeFunction(name,arity)) {
				return this.modules[ix];
			}
		}
		return null;
	}
	
	/**
	 * Zero or one module is answered without the chaining iterator. With several modules, the
	 * variables are chained in module order.
	 */
	public Iterator getExternalVariables() {
		switch(this.modules.length) {
		case 0:
			return EmptyIterator.Instance;
		case 1:
			return this.modules[0].getExternalVariables();
		}
		return new ExternalVariableIterator();
	}
	private class ExternalVariableIterator extends AppendIterator {
		private final Iterator iter;
		public ExternalVariableIterator() {
			this.iter = new ArrayIterator(modules);
		}
		protected Iterator nextIterator() {
			if (this.iter.hasNext()) {
				ModuleStaticContext context = (ModuleStaticContext) iter.next();
				return context.getExternalVariables();
			}
			return null;
		}
	}
	/**
	 * Sums the per-module counts. For example, modules holding 2 and 3 external variables give 5.
	 */
	public int nrOfExternalVariables() {
		switch(this.modules.length) {
		case 0:
			return 0;
		case 1:
			return this.modules[0].nrOfExternalVariables();
		default:
			int nr=0;
			for (int i=0; i<this.modules.length; i++) {
				nr += this.modules[i].nrOfExternalVariables();
			}
			return nr;
		}
	}
	
	/**
	 * Same zero, one or many split as getExternalVariables, applied to prolog variables.
	 */
	public Iterator getPrologVariables() {
		switch(this.modules.length) {
		case 0:
			return EmptyIterator.Instance;
		case 1:
			return this.modules[0].getPrologVariables();
		}
		return new PrologVariableIterator();
	}
	private class PrologVariableIterator extends AppendIterator {
		private final Iterator iter;
		public PrologVariableIterator() {
			this.iter = new ArrayIterator(modules);
		}
		protected Iterator nextIterator() {
			if (this.iter.hasNext()) {
				ModuleStaticContext context = (ModuleStaticContext) iter.next();
				return context.getPrologVariables();
			}
			return null;
		}
	}

	/**
	 * The first module in registration order that declares the name wins, and later modules with
	 * the same name are not seen.
	 */
	public VarDecl getVariable(QName name) {
		assert name != null;

		for (int ix=0; ix<this.modules.length; ix++) {
			VarDecl varDecl = this.modules[ix].getVariable(name);
			if (varDecl != null) {
				return varDecl;
			}
		}
		return null;
	}
    
	/**
	 * Uses the module's in-scope test rather than getVariable, so it returns the first module
	 * where the name is visible, even if another module declared it.
	 */
	public ModuleStaticContext getModuleOfVariable(QName name) {
		assert name != null;

		for (int ix=0; ix<this.modules.length; ix++) {
			if (this.modules[ix].isInScopeVariable(name)) {
				return this.modules[ix];
			}
		}
		return null;
	}
    
	public ModuleURIResolver getModuleURIResolver() {
		return this.moduleURIResolver;
	}
	public void setModuleURIResolver(ModuleURIResolver moduleURIResolver) {
		assert moduleURIResolver != null;
		this.moduleURIResolver = moduleURIResolver;
	}

	public com.qualabex.xquery.CollectionURIResolver getCollectionURIResolver() {
		return this.collectionURIResolver;
	}
	public void setCollectionURIResolver(com.qualabex.xquery.CollectionURIResolver collectionURIResolver) {
		assert collectionURIResolver != null;
		this.collectionURIResolver = collectionURIResolver;
	}

	public UpdatingURIResolver getUpdatingURIResolver() {
		return this.updatingURIResolver;
	}

	public void setUpdatingURIResolver(
		UpdatingURIResolver updatingURIResolver) 
	{
		assert updatingURIResolver != null;
		this.updatingURIResolver = updatingURIResolver;
	}

	/**
	 * Every call appends, so duplicates are kept. Only doc calls and file-collection calls raise
	 * hasDocFunction, and once raised it stays true until restoreDefaults.
	 */
	public void addInputFunction(FunctionCall inputFunction) {
		assert inputFunction != null;

		if (this.inputFunctions == null) {
			this.inputFunctions = new ArrayList(1);
		}
		this.inputFunctions.add(inputFunction);
		if ((inputFunction.getBuiltInFunction() == com.qualabex.xquery.BuiltInFunctions.FN_DOC) ||
				inputFunction.isFileCollection()) {
			this.hasDocFunction = true;
		}
	}
	
	public Iterator getInputFunctions() {
		if (this.inputFunctions == null) {
			return EmptyIterator.Instance;
		}
		return this.inputFunctions.iterator();
	}

	/**
	 * Allocates the real map on first use. A later put with the same key replaces the earlier
	 * mapping.
	 */
	public void addExpressionLocationMapping(String key, 
		MappedExpressionLocation mapping) 
	{
		assert key != null && mapping != null;

		if (this.expressionLocationMapping == Collections.EMPTY_MAP) {
			this.expressionLocationMapping = new HashMap(1);
		}
		this.expressionLocationMapping.put(key, mapping);
	}
     
   
   
	/**
	 * Makes aliasKey refer to the same mapping object as key. It does nothing when no mapping has
	 * been added yet or when key is absent.
	 */
	public void addExpressionLocationMappingAlias(String key, String aliasKey) {
		assert key != null && aliasKey != null;
		
		if (this.expressionLocationMapping == Collections.EMPTY_MAP) {
			return;
		}
		if (this.expressionLocationMapping.containsKey(key)) {
			this.expressionLocationMapping.put(aliasKey, this.expressionLocationMapping.get(key));
		}
	}

	/**
	 * Moves the mapping from oldKey to newKey and returns true only if oldKey was present. An
	 * existing entry under newKey is overwritten. Non-null values are guaranteed by the assertion
	 * in addExpressionLocationMapping.
	 */
	public boolean renameExpressionLocationMapping(String oldKey, String newKey) {
		assert oldKey != null && newKey != null;
		
		if (this.expressionLocationMapping == Collections.EMPTY_MAP) {
			return false;
		}
		
		Object obj = this.expressionLocationMapping.remove(oldKey);
		if (obj != null) {
			this.expressionLocationMapping.put(newKey, obj);
			return true;
		}
		return false;
	}
	public Map getExpressionLocationMapping() {
		return this.expressionLocationMapping;
	}

	public boolean hasDocFunction() {
		return this.hasDocFunction;
	}

	/**
	 * Appends the module to the array, then indexes it by module URI. A null URI makes the module
	 * the main module and replaces any earlier entry under the null key. Non-null URIs collect
	 * every module sharing the URI, because their location URIs may differ.
	 */
	public void addModule(ModuleStaticContext module) {
		assert module != null;
		
		String moduleURI = module.getModuleURI();
		
		// Put in array
		ModuleStaticContext[] tmp = this.modules;
		this.modules = new ModuleStaticContext[tmp.length+1];
		System.arraycopy(tmp, 0, this.modules, 0, tmp.length);
		this.modules[tmp.length] = module;
		// Update map
		if (moduleURI == null) {
			this.modulesMap.put(moduleURI, new ModuleStaticContext[] { module });
			this.mainModule = module;
		}
		else {
			ModuleStaticContext[] arr=(ModuleStaticContext[]) this.modulesMap.get(moduleURI);
			if (arr == null) {
				arr = new ModuleStaticContext[] { module };
			}
			else {
				tmp = arr;
				arr = new ModuleStaticContext[tmp.length+1];
				System.arraycopy(tmp, 0, arr, 0, tmp.length);
				arr[tmp.length] = module;
			}
			this.modulesMap.put(moduleURI, arr);
		}
		// The back-reference is set only after the module is fully registered in both the array
		// and the map.
		module.setStaticContext(this);
	}

	/**
	 * Copies every default property into the new module through TrueFilter before registering it,
	 * so it starts from this context's current defaults.
	 */
	ModuleStaticContext createAndAddModule(String moduleURI, String locationURI, String modulePrefix) throws XQueryException 
	{
		ModuleStaticContext module =
			new ModuleStaticContext(moduleURI, locationURI, modulePrefix);
		module.merge(this.moduleDefaults, new TrueFilter());
		this.addModule(module);
		return module;
	}

	
	/**
	 * Must run while the module still reports its old URI, which is read here as the key to remove
	 * it from. For example, with "urn:a" holding [m1, m2] and m2 moving to "urn:b", "urn:a" keeps
	 * [m1] and "urn:b" gets [m2]. The modules array itself is left unchanged.
	 */
	void moduleChanged(ModuleStaticContext module, String newModuleURI) {
		assert module != null;
		assert !this.modulesMap.containsKey(newModuleURI);
		
		String moduleURI = module.getModuleURI();
		assert !StringUtility.equals(moduleURI, newModuleURI);
		
		// This local array shadows the modules field and holds only the modules filed under the
		// old URI.
		ModuleStaticContext[] modules = (ModuleStaticContext[]) this.modulesMap.get(moduleURI);

		// Update array with new module
		if (modules.length == 1) {
			assert modules[0] == module;
			this.modulesMap.remove(moduleURI);
		}
		else {
			int ix = 0;
			while (ix < modules.length) {
				if (module == modules[ix]) {
					// Remove module in array
					ModuleStaticContext[] tmp = modules;
					modules = new ModuleStaticContext[modules.length-1];
					System.arraycopy(tmp, 0, modules, 0, ix);
					System.arraycopy(tmp, ix+1, modules, ix, tmp.length-ix-1);
					break;
				}
				else {
					ix++;
				}
			}
			// Holds only if the loop found the module and built a shorter array. If the module was
			// not filed under its old URI, the reference stays the same and the assertion fails.
			assert modules != (ModuleStaticContext[]) this.modulesMap.get(moduleURI);
			// The other modules stay under the old URI
			this.modulesMap.put(moduleURI, modules);
		}
		
		// Update map with new module
		this.modulesMap.put(newModuleURI, new ModuleStaticContext[] { module });
		
		// Moving to the null URI makes this the main module, and only one main module may exist.
		// Moving away from the null URI clears mainModule.
		if (newModuleURI == null) {
			assert this.mainModule == null;
			this.mainModule = module;
		}
		else if (moduleURI == null) {
			this.mainModule = null;
		}
	}
	
	
	public ModuleStaticContext getMainModule() {
		return this.mainModule;
	}
	/**
	 * Both URIs are null for the main module, and both are non-null otherwise. Library modules are
	 * matched by location URI among those sharing the module URI.
	 */
	public ModuleStaticContext getModule(String moduleURI, String locationURI) {
		assert moduleURI == null ? locationURI == null : locationURI != null;
		
		ModuleStaticContext[] modules = (ModuleStaticContext[]) this.modulesMap.get(moduleURI);
		if (modules == null) {
			return null;
		}
		if (moduleURI == null) {
			assert modules.length == 1;
			return modules[0];
		}
		for (int ix=0; ix<modules.length; ix++) {
			if (locationURI.equals(modules[ix].getLocationURI())) {
				return modules[ix];
			}
		}
		return null;
	}
	/**
	 * Filters out the null key, so the main module's URI never appears.
	 */
	public Iterator getModuleURIs() {
		return new ModuleURIIterator(modulesMap.keySet().iterator());
	}
	private static class ModuleURIIterator extends FilterIterator {
		public ModuleURIIterator(Iterator iter) {
			super(iter);
		}
		protected boolean accept(Object item) {
			return item != null;
		}
	}
	
	public Iterator getModules() {
		if (this.modules.length == 0) {
			return EmptyIterator.Instance;
		}
		return new ArrayIterator(this.modules);
	}

	/**
	 * Returns the array held in the map itself, or null. Callers must not change its elements,
	 * because later lookups read the same array.
	 */
	public ModuleStaticContext[] getModules(String moduleURI) {
		return (ModuleStaticContext[]) this.modulesMap.get(moduleURI);
	}
	
	
	/**
	 * True for null once a main module is registered, since that module is filed under the null
	 * key.
	 */
	public boolean hasModule(String moduleURI) {
		return this.modulesMap.containsKey(moduleURI);
	}
	public boolean hasModule(String moduleURI, String locationURI) {
		assert locationURI != null;
		
		ModuleStaticContext[] modules = (ModuleStaticContext[]) this.modulesMap.get(moduleURI);
		if (modules == null) {
			return false;
		}
		for (int ix=0; ix<modules.length; ix++) {
			if (locationURI.equals(modules[ix].getLocationURI())) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * True when at least one library module exists. [main] gives false, [lib] gives true, and
	 * [main, lib] gives true through the length check.
	 */
	public boolean hasModules() {
		if (this.modules.length == 1) {
			return this.mainModule == null;
		}
		return this.modules.length > 1;
	}

	

	
	public boolean hasNativeFunction() {
		return this.hasNativeFunction;
	}
	public void setNativeFunction(boolean hasNativeFunction) {
		this.hasNativeFunction = hasNativeFunction;
	}
	public boolean hasMediatorEvaluate() {
		return this.hasMediatorEvaluate;
	}
	public void setMediatorEvaluate(boolean hasMediatorEvaluate) {
		this.hasMediatorEvaluate = hasMediatorEvaluate;
	}
	public boolean hasDocumentUriCall() {
		return this.hasDocumentUriCall;
	}
	public void setDocumentUriCall(boolean hasDocumentUriCall) {
		this.hasDocumentUriCall = hasDocumentUriCall;
	}
	public boolean hasExternalVariable() {
		return this.hasExternalVariable;
	}
	public void setExternalVariable(boolean hasExternalVariable) {
		this.hasExternalVariable = hasExternalVariable;
	}
	
	public boolean hasReverseAxis() {
		return this.hasReverseAxis;
	}
	public void setReverseAxis(boolean hasReverseAxis) {
		this.hasReverseAxis = hasReverseAxis;
	}
	public boolean hasFullAxis() {
		return this.hasFullAxis;
	}
	public void setFullAxis(boolean hasFullAxis) {
		this.hasFullAxis = hasFullAxis;
	}
	public boolean hasFnLang() {
		return this.hasFnLang;
	}
	public void setFnLang(boolean hasFnLang) {
		this.hasFnLang = hasFnLang;
	}
	public boolean hasFnRoot() {
		return this.hasFnRoot;
	}
	public void setFnRoot(boolean hasFnRoot) {
		this.hasFnRoot = hasFnRoot;
	}
	public boolean hasFnIdRef() {
		return this.hasFnIdRef;
	}
	public void setFnIdRef(boolean hasFnIdRef) {
		this.hasFnIdRef = hasFnIdRef;
	}
	public boolean hasFnId() {
		return this.hasFnId;
	}
	public void setFnId(boolean hasFnId) {
		this.hasFnId = hasFnId;
	}
	public boolean hasFnPut() {
		return this.hasFnPut;
	}
	public void setFnPut(boolean hasFnPut) {
		this.hasFnPut = hasFnPut;
	}
	public boolean hasHttp() {
		return this.hasHttp;
	}
	public void setHttp(boolean hasHttp) {
		this.hasHttp = hasHttp;
	}	


	/**
	 * Reports the sqlUpdating flag only. The separate xufUpdating flag has its own accessors, and
	 * its setter is protected.
	 */
	public boolean isUpdating() {
		return this.sqlUpdating;
	}
	public void setUpdating(boolean updating) {
		this.sqlUpdating = updating;
	}

	public boolean isXufUpdating() {
		return this.xufUpdating;
	}
	protected void setXufUpdating(boolean updating) {
		this.xufUpdating = updating;
	}

	
	
	/**
	 * Allocates the real map on first add. Lookups on the sentinel simply return null.
	 */
	public void addCollection(String uri, XQType type) {
		if (this.collection2Type == EmptyMap) {
			this.collection2Type = new HashMap();
		}
		this.collection2Type.put(uri, type);
	}
	public XQType getCollection(String uri) {
		return (XQType) this.collection2Type.get(uri);
	}
	
	public void addTableFunctionType(String name, XQType type) {
		if (this.tableFunction2Type == EmptyMap) {
			this.tableFunction2Type = new HashMap();
		}
		this.tableFunction2Type.put(name, type);
	}
	public XQType getTableFunctionType(String name) {
		return (XQType) this.tableFunction2Type.get(name);
	}
    
	void processPragma(Pragma pragma) throws XQueryException {
		String supportedNamespace = "http://www.datadirect.com/xquery";
		
		if (pragma.getName().getNamespaceURI().compareToIgnoreCase(supportedNamespace) != 0) {
			return; // We don't support this namespace so we simply ignore the pragma
		}
		String name = pragma.getName().getLocalPart();
		if ("evaluate-in-memory".equals(name) || "mediator-evaluate".equals(name)) {
			if (pragma.getContent().trim().length() > 0) {
				Object[] args = new Object[] {
					Integer.toString(pragma.getLineNumber()),
					Integer.toString(pragma.getColumnNumber()),
					name };

				throw new XQueryException("SC0011", Messages, args);
			}
			pragma.setTypedContent(Pragma.MEDIATOR_EVALUATE);
			this.setMediatorEvaluate(true);
		}
		else {
			Object[] args = new Object[] {
				Integer.toString(pragma.getName().getLineNumber()),
				Integer.toString(pragma.getName().getColumnNumber()),
				name,
				supportedNamespace };
			throw new XQueryException("SC0012", Messages, args);
		}
	}

	public OptionDecls getOptionDecls() {
		return this.optionDecls;
	}





	/**
	 * Builds a query from the main module's prolog as filtered, plus clones of every option
	 * declaration the filter accepts. Cloning keeps the returned tree from sharing option
	 * expressions with this context. With no main module and no options, the prolog stays null.
	 */
	public MainModule createQuery(Expression mainQueryBody, Filter filter)
	throws XQueryException 
	{
		assert mainQueryBody != null;
		assert filter != null;

		Prolog prolog = null;
		ExpressionList declarations = null;
		if (this.mainModule != null) {
			prolog = this.mainModule.createProlog(filter);
			declarations = prolog.getDeclarations();
		}

		if (this.optionDecls != null) {
			// Creates a prolog or a declaration list only when there are options to add, so a
			// query without options keeps exactly what createProlog returned.
			if (declarations == null) {
				if (prolog == null) {
					prolog = new Prolog();
				}
				declarations = new DefaultExpressionList();
				prolog.setDeclarations(declarations); 
			}
			Iterator it = this.optionDecls.getAllOptionDecls();
			while (it.hasNext()) {
				OptionDecl option = (OptionDecl) it.next();
				if (filter.acceptOption(option)) {
					declarations.add(option.cloneExpression());
				}
			}
		}

		MainModule mainModule = new MainModule(null, prolog, mainQueryBody);
		
		return mainModule;
	}
	
	/**
	 * The main query goes in slot 0, followed by one library module for each other registered
	 * module. For example, [main, libA, libB] gives 3 slots. With no main module, [libA] gives 2,
	 * because slot 0 is still filled by createQuery.
	 */
	public Module[] createQueryModules(Expression mainQueryBody, Filter filter) 
	throws XQueryException 
	{
		assert mainQueryBody != null;
		assert filter != null;
		
		Module[] queries = new Module[this.mainModule == null ? this.modules.length + 1 : this.modules.length];
		queries[0] = createQuery(mainQueryBody, filter);
		int queryIx = 1;
		for (int ix=0; ix<this.modules.length; ix++) {
			ModuleStaticContext module = this.modules[ix];
			if (module != this.mainModule) {
				String modulePrefix = module.getModulePrefix();
				// The module prefix is removed from the module's own namespace table, not from a
				// copy, so the removal persists after this call returns.
				if (filter.acceptNamespaces()) {
					module.removeNamespace(modulePrefix);
				}
				Prolog prolog = module.createProlog(filter);
				String locationURI = module.getLocationURI();

				ModuleDecl moduleDecl = new ModuleDecl(modulePrefix, 
					new Literal(Literal.STRING,module.getModuleURI()));
		
				queries[queryIx++] = new StaticAnalyzer.LocationLibraryModule(moduleDecl, prolog, locationURI);
			}
		}
		return queries;
	}

	/**
	 * Copies filtered state from another context into this one. Only modules already registered
	 * here receive data, matched by module URI and location URI, and modules present only in the
	 * other context are ignored. Options are merged in whenever the other context has any.
	 */
	public void merge(StaticContext context, Filter filter) throws XQueryException {
		assert context != null;
		assert filter != null;
		
		this.moduleDefaults.merge(context.moduleDefaults, filter);
		for (int ix=0; ix<this.modules.length; ix++) {
			ModuleStaticContext module = this.modules[ix];
			
			ModuleStaticContext contextModule = context.getModule(module.getModuleURI(), module.getLocationURI());
			if (contextModule != null) {
				module.merge(contextModule, filter);
			}
		}
		if (filter.acceptImportedModules()) {
			this.mergeModuleImports(context);
		}
		if (context.optionDecls != null) {
			if (this.optionDecls == null) {
				this.optionDecls = new OptionDecls(optionDefs);
			}
			this.optionDecls.merge(context.optionDecls);
		}
	}
	
	/**
	 * For each module here, copies those imports of its counterpart that point to a module URI and
	 * location URI also registered here. Imports of modules unknown to this context are skipped.
	 */
	public void mergeModuleImports(StaticContext context) throws XQueryException {
		assert context != null;

		for (int ix=0; ix<this.modules.length; ix++) {
			ModuleStaticContext module = this.modules[ix];
			
			ModuleStaticContext contextModule = context.getModule(module.getModuleURI(), module.getLocationURI());
			if (contextModule != null && contextModule.hasImportedModules()) {
				Iterator iter = contextModule.getImportedModuleEntries();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					String contextImportedModuleURI = (String) entry.getKey();
					String[] contextImportedLocationURIs = (String[]) entry.getValue();
					// Index 0 holds the module prefix, the location URIs follow it
					for (int locIx=1; locIx<contextImportedLocationURIs.length; locIx++) {
						String contextImportedLocationURI = contextImportedLocationURIs[locIx];
						if (this.hasModule(contextImportedModuleURI, contextImportedLocationURI)) {
							module.addImportedModule(
								contextImportedLocationURIs[0], 
								contextImportedModuleURI,
								contextImportedLocationURI);
						}
					}
				}
			}
		}
	}
	
	
	
	public void visit(VisitFunctor functor) throws XQueryException {
		this.visit(functor, null); 
	}
	
	/**
	 * Visits prolog variables first, then user-defined functions, then the query body if one is
	 * given. A functor that relies on declarations being seen before their uses depends on this
	 * order.
	 */
	public void visit(VisitFunctor functor, Expression queryBody) throws XQueryException {
		assert functor != null;
		
		Iterator iter = null;
		iter = this.getPrologVariables();	
		while (iter.hasNext()) {
			Expression e = (Expression) iter.next();
			functor.visit(e);
		}
		
		iter = this.getUserDefinedFunctions();
		while (iter.hasNext()) {
			Expression e = (Expression) iter.next();
			functor.visit(e);
		}
		
		if (queryBody != null) {
			functor.visit(queryBody);
		}
	}

	
	/**
	 * Called for each declaration and the query body when a context is visited.
	 */
	public static interface VisitFunctor {
		void visit(Expression expression) throws XQueryException;
	}

	/**
	 * Adapts an ExpressionVisitor to VisitFunctor by letting each expression accept the visitor.
	 */
	public static class DefaultVisitFunctor implements VisitFunctor {
		protected ExpressionVisitor visitor;
		public DefaultVisitFunctor(ExpressionVisitor visitor) {
			assert visitor != null;
			this.visitor = visitor;
		}
		public void visit(Expression expression) throws XQueryException {
			assert expression != null;
			
			expression.accept(this.visitor);
		}
	}
	
	
	/**
	 * Each method decides whether one category of prolog state is copied by merge or emitted by
	 * createQuery and createQueryModules. In ModuleProperties.merge, the three prefix-group
	 * methods and the two default-namespace methods are consulted only when acceptNamespaces
	 * returns true.
	 */
	public static interface Filter {
		boolean acceptVariables() throws XQueryException;

		boolean acceptReservedNamespaces() throws XQueryException;
		boolean acceptXQueryPredefinedNamespaces() throws XQueryException;
		boolean acceptDataDirectPredefinedNamespaces() throws XQueryException;
		boolean acceptDefaultElementTypeNamespace() throws XQueryException;
		boolean acceptDefaultFunctionNamespace() throws XQueryException;
		boolean acceptNamespaces() throws XQueryException;
		
		boolean acceptFunctions() throws XQueryException;
		boolean acceptCollations() throws XQueryException;
		boolean acceptBoundarySpacePolicy() throws XQueryException;
		boolean acceptBaseURI() throws XQueryException;
		boolean acceptOrderingMode() throws XQueryException;
		boolean acceptOption(OptionDecl option) throws XQueryException;
		boolean acceptDefaultEmptyOrder() throws XQueryException;
		boolean acceptConstructionMode() throws XQueryException;
		boolean acceptRevalidationMode() throws XQueryException;
		boolean acceptCopyNamespacesMode() throws XQueryException;
		boolean acceptImportedModules() throws XQueryException;
	}
	
	/**
	 * Rejects every category, so extending it and overriding a single method accepts only that
	 * category.
	 */
	public static class FalseFilter implements Filter {
		public FalseFilter() {
		}
		public boolean acceptBaseURI() throws XQueryException {
			return false;
		}
		public boolean acceptCollations() throws XQueryException {
			return false;
		}
		public boolean acceptFunctions() throws XQueryException {
			return false;
		}
		public boolean acceptNamespaces()throws XQueryException {
			return false;
		}
		public boolean acceptOption(OptionDecl option)throws XQueryException {
			return false;
		}
		public boolean acceptXQueryPredefinedNamespaces()
		throws XQueryException {
			return false;
		}
		public boolean acceptDataDirectPredefinedNamespaces()
		throws XQueryException {
			return false;
		}
		public boolean acceptReservedNamespaces()
		throws XQueryException {
			return false;
		}
		public boolean acceptDefaultElementTypeNamespace()
		throws XQueryException {
			return false;
		}
		public boolean acceptDefaultFunctionNamespace()
		throws XQueryException {
			return false;
		}
		public boolean acceptVariables()
		throws XQueryException {
			return false;
		}
		public boolean acceptBoundarySpacePolicy()
		throws XQueryException {
			return false;
		}
		public boolean acceptDefaultEmptyOrder() throws XQueryException {
			return false;
		}
		public boolean acceptConstructionMode() throws XQueryException {
			return false;
		}
		public boolean acceptRevalidationMode() throws XQueryException {
			return false;
		}
		public boolean acceptCopyNamespacesMode() throws XQueryException {
			return false;
		}
		public boolean acceptOrderingMode()	throws XQueryException {
			return false;
		}
		public boolean acceptImportedModules()	throws XQueryException {
			return false;
		}
	}
	/**
	 * Accepts every category. createAndAddModule uses it to copy all defaults into a new module.
	 */
	public static class TrueFilter implements Filter {
		public TrueFilter() {
		}
		public boolean acceptBaseURI() throws XQueryException {
			return true;
		}
		public boolean acceptCollations() throws XQueryException {
			return true;
		}
		public boolean acceptFunctions() throws XQueryException {
			return true;
		}
		public boolean acceptNamespaces()throws XQueryException {
			return true;
		}
		public boolean acceptOption(OptionDecl option)throws XQueryException {
			return true;
		}
		public boolean acceptXQueryPredefinedNamespaces()
		throws XQueryException {
			return true;
		}
		public boolean acceptDataDirectPredefinedNamespaces()
		throws XQueryException {
			return true;
		}
		public boolean acceptReservedNamespaces()
		throws XQueryException {
			return true;
		}
		public boolean acceptDefaultElementTypeNamespace()
		throws XQueryException {
			return true;
		}
		public boolean acceptDefaultFunctionNamespace()
		throws XQueryException {
			return true;
		}
		public boolean acceptVariables()
		throws XQueryException {
			return true;
		}
		public boolean acceptBoundarySpacePolicy()
		throws XQueryException {
			return true;
		}
		public boolean acceptDefaultEmptyOrder() throws XQueryException {
			return true;
		}
		public boolean acceptConstructionMode() throws XQueryException {
			return true;
		}
		public boolean acceptRevalidationMode() throws XQueryException {
			return true;
		}
		public boolean acceptCopyNamespacesMode() throws XQueryException {
			return true;
		}
		public boolean acceptOrderingMode()	throws XQueryException {
			return true;
		}
		public boolean acceptImportedModules()	throws XQueryException {
			return true;
		}
	}




	
	/**
	 * A <code>ModuleProperties</code> object represents the
	 * in-scope namespaces and default namespaces and, in addition,
	 * module-specific prolog information like base uri, boundary space policy,
	 * default collation, etc. It can be used either for module-specific information 
	 * or for combined and 'flattened' information about namespaces that
	 * can be accessed at once. 
	 */
	public static class ModuleProperties implements NamespaceContext {
		/**
		 * The default element-type and function declarations carry a null prefix. The setters
		 * below assert that same prefix by identity.
		 */
		protected static final NamespaceDeclaration DefaultElementTypeNamespace 
			= new NamespaceDeclaration(
					2, 
					null,
					Constants.DefaultElementTypeNamespace);
		protected static final NamespaceDeclaration DefaultFunctionNamespace 
			= new NamespaceDeclaration(
					2, 
					null,
					"http://www.w3.org/2005/xpath-functions");

		/**
		 * Built from a prefix-to-URI map. The static block then replaces each URI string with a
		 * NamespaceDeclaration, so after class initialisation every value is a declaration.
		 */
		protected static Map DefaultNamespaces 
			= Constants.createDefaultNamespacesMap();
		static {
			Iterator iter = DefaultNamespaces.keySet().iterator();
			while (iter.hasNext()) {
				String prefix = (String) iter.next();
				String uri = (String) DefaultNamespaces.get(prefix);
				DefaultNamespaces.put(
					prefix, 
					new NamespaceDeclaration(
						2, 
						prefix, 
						uri));
			}
			// Because the assignment sits inside an assert, it runs only when assertions are
			// enabled. Only then is DefaultNamespaces replaced by an unmodifiable view.
			assert (DefaultNamespaces = Collections.unmodifiableMap(DefaultNamespaces)) != null;
		}

		

		/**
		 * Settings are held as boxed values, so merge can copy references between instances
		 * without mutation being shared, since the boxed types are immutable.
		 */
		protected String baseURI;
		protected Integer boundarySpacePolicy;
		protected Integer constructionMode;
		protected Boolean copyNamespacesPreserveMode;
		protected Boolean copyNamespacesInheritMode;
		protected String defaultCollation;
		protected Integer defaultEmptyOrder;
		protected Integer orderingMode;
		protected Integer revalidationMode;
		protected NamespaceDeclaration defaultElementTypeNamespace;
		protected NamespaceDeclaration defaultFunctionNamespace;
		/**
		 * Points at the shared DefaultNamespaces map until the first addNamespace, which copies it
		 * into a HashMap owned by this instance.
		 */
		protected Map namespaces; // Map[String prefix>] -> NamespaceDeclaration 
		
		public ModuleProperties() {
			this.restoreDefaults();
		}		
		
		
		/**
		 * Points namespaces back to the shared default map, dropping any copy made by
		 * addNamespace. The default empty order is -1 and the revalidation mode is 2202.
		 */
		public void restoreDefaults() {
			this.baseURI = Constants.DefaultBaseURI;
			this.boundarySpacePolicy = new Integer(BoundarySpaceDecl.STRIP);
			this.constructionMode = new Integer(ConstructionDecl.PRESERVE);
			this.copyNamespacesPreserveMode = true;
			this.copyNamespacesInheritMode = true;
			this.defaultCollation = "http://www.datadirect.com/xquery/collation?;strength=tertiary";
			this.defaultEmptyOrder = new Integer(-1);
			this.orderingMode = new Integer(OrderingModeDecl.ORDERED);
			this.defaultElementTypeNamespace = DefaultElementTypeNamespace;
			this.defaultFunctionNamespace = DefaultFunctionNamespace;
			this.namespaces = DefaultNamespaces;
			this.revalidationMode = new Integer(2202);
		}
		
		
		
		public String getBaseURI() {
			return this.baseURI;
		}
		public void setBaseURI(String uri) {
			this.baseURI = uri;
		}
		public int getBoundarySpacePolicy() {
			return this.boundarySpacePolicy.intValue();
		}
		public void setBoundarySpacePolicy(int policy) {
			assert policy == BoundarySpaceDecl.PRESERVE || policy == BoundarySpaceDecl.STRIP;
			this.boundarySpacePolicy = new Integer(policy);
		}
		public int getConstructionMode() {
			return this.constructionMode.intValue();
		}
		public void setConstructionMode(int mode) {
			assert ConstructionDecl.isValidMode(mode);
			this.constructionMode = new Integer(mode);
		}
		public boolean isCopyNamespacesPreserveModeEnabled() {
			return this.copyNamespacesPreserveMode.booleanValue();
		}
		public void setCopyNamespacesPreserveMode(boolean enabled) {
			this.copyNamespacesPreserveMode = enabled;
		}
		public boolean isCopyNamespacesInheritModeEnabled() {
			return this.copyNamespacesInheritMode.booleanValue();
		}
		public void setCopyNamespacesInheritMode(boolean enabled) {
			this.copyNamespacesInheritMode = enabled;
		}
		public String getDefaultCollation() {
			return this.defaultCollation;
		}
		public void setDefaultCollation(String defaultCollation) {
			this.defaultCollation = defaultCollation;
		}
		public int getDefaultEmptyOrder() {
			return this.defaultEmptyOrder.intValue();
		}
		public void setDefaultEmptyOrder(int defaultEmptyOrder) {
			assert OrderSpec.isValidEmptyOrder(defaultEmptyOrder);
			this.defaultEmptyOrder = new Integer(defaultEmptyOrder);
		}
		public int getOrderingMode() {
			return this.orderingMode.intValue();
		}
		public void setOrderingMode(int mode) {
			assert mode == OrderingModeDecl.ORDERED || mode == OrderingModeDecl.UNORDERED;
			this.orderingMode = new Integer(mode);
		}
		public int getRevalidationMode() {
			return this.revalidationMode.intValue();
		}
		public void setRevalidationMode(int mode) {
			assert mode == 2201 || mode == 2200 || mode == 2202;
			this.revalidationMode = new Integer(mode);
		}
		
		
		public void addNamespace(int scope, String prefix, String uri) 
		throws XQueryException 
		{
			this.addNamespace(new NamespaceDeclaration(scope, prefix, uri));
		}
		/**
		 * Copy-on-write: the first add copies the shared defaults so other instances are
		 * unaffected. A declaration for an existing prefix replaces the old one, and only global
		 * declarations are allowed.
		 */
		public void addNamespace(NamespaceDeclaration decl) throws XQueryException {
			assert decl != null;
			assert decl.isGlobal();
			
			if (this.namespaces == DefaultNamespaces) {
				this.namespaces = new HashMap(DefaultNamespaces);
			}
			this.namespaces.put(decl.prefix, decl);
		}

		/**
		 * Properties hold only global declarations, so scoped operations throw
		 * UnsupportedOperationException, as do the other scope setters below.
		 */
		public void beginNamespaceScope() {
			throw new UnsupportedOperationException();
		}
		public void endNamespaceScope() {
			throw new UnsupportedOperationException();
		}
		
		public String getDefaultElementTypeNamespace() {
			NamespaceDeclaration decl = this.defaultElementTypeNamespace;
			return decl == null ? null : decl.uri;
		}
		public NamespaceDeclaration getDefaultElementTypeNamespaceDeclaration() {
			return this.defaultElementTypeNamespace;
		}
		public String getDefaultFunctionNamespace() {
			NamespaceDeclaration decl = this.defaultFunctionNamespace;
			return decl == null ? null : decl.uri;
		}
		public NamespaceDeclaration getDefaultFunctionNamespaceDeclaration() {
			return this.defaultFunctionNamespace;
		}
		public Map getInScopeNamespaces() {
			return this.getInScopeNamespaces(false, false);
		}
		public Map getInScopeNamespaces(boolean withPredefinedPrefixes) {
			return this.getInScopeNamespaces(withPredefinedPrefixes, false);
		}
		/**
		 * Both predefined-prefix groups get the same flag. Only reserved prefixes can be chosen
		 * separately.
		 */
		public Map getInScopeNamespaces(
				boolean withPredefinedPrefixes, 
				boolean withReservedPrefixes) 
		{
			return this.getInScopeNamespaces(
				withPredefinedPrefixes, 
				withPredefinedPrefixes, 
				withReservedPrefixes);
		}
		/**
		 * Returns a fresh map holding the selected prefixes, plus an entry under the null key for
		 * the default element-type declaration, which may itself be null. Changes to the returned
		 * map do not reach this object.
		 */
		public Map getInScopeNamespaces(
				boolean withXQueryPredefinedPrefixes, 
				boolean withDataDirectPredefinedPrefixes, 
				boolean withReservedPrefixes) 
		{
			Map currentNamespaces = this.namespaces;
			Map namespaces = new HashMap();
			
			Iterator iter = this.getNamespacePrefixes(
				withXQueryPredefinedPrefixes, 
				withDataDirectPredefinedPrefixes, 
				withReservedPrefixes);
			while (iter.hasNext()) {
				Object prefix = iter.next();
				namespaces.put(prefix, currentNamespaces.get(prefix));
			}
			assert ! namespaces.containsKey(null);
			namespaces.put(null, this.defaultElementTypeNamespace);
			return namespaces;
		}
		public NamespaceDeclaration getNamespaceDeclaration(String prefix) {
			assert prefix != null;
			return (NamespaceDeclaration) this.namespaces.get(prefix);
		}
		public Iterator getNamespacePrefixes() {
			return this.namespaces.keySet().iterator();
		}
		/**
		 * Always includes reserved prefixes, unlike the two-argument form, which lets the caller
		 * choose.
		 */
		public Iterator getNamespacePrefixes(boolean withPredefinedPrefixes) {
			return this.getNamespacePrefixes(
				withPredefinedPrefixes, 
				withPredefinedPrefixes,
				true);
		}
		public Iterator getNamespacePrefixes(
				boolean withPredefinedPrefixes, 
				boolean withReservedPrefixes) 
		{
			return this.getNamespacePrefixes(
				withPredefinedPrefixes, 
				withPredefinedPrefixes,
				withReservedPrefixes);
		}
		public Iterator getNamespacePrefixes(
				boolean withXQueryPredefinedPrefixes, 
				boolean withDataDirectPredefinedPrefixes,
				boolean withReservedPrefixes) 
		{
			// When every group is wanted, it returns an iterator over the stored map's keys
			// directly instead of a filtering iterator.
			if (withXQueryPredefinedPrefixes 
				&& withDataDirectPredefinedPrefixes 
				&& withReservedPrefixes) 
			{
				return this.namespaces.keySet().iterator();
			}
			return new NamespaceContextImpl.NamespacePrefixIterator(
				this.namespaces, 
				withXQueryPredefinedPrefixes, 
				withDataDirectPredefinedPrefixes,
				withReservedPrefixes);
		}		
		/**
		 * Returns null both for an unbound prefix and for a prefix bound to a declaration that has
		 * no URI.
		 */
		public String getNamespaceURI(String prefix) {
			assert prefix != null;
			NamespaceDeclaration decl = (NamespaceDeclaration) this.namespaces.get(prefix);
			return decl == null ? null : decl.uri;
		}
		public boolean hasDeclaredNamespaces() {
			throw new UnsupportedOperationException();
		}
		public boolean isInScopePrefix(String prefix) {
			assert prefix != null;
			return this.namespaces.containsKey(prefix);
		}
		public void removeNamespace(String prefix) throws XQueryException {
			assert prefix != null;
			this.namespaces.remove(prefix);
		}
		public void setDefaultElementTypeNamespace(
				int scope, 
				String defaultElementTypeNamespace) 
		{
			// Builds the declaration with the default's null prefix, so the assertions in the
			// final setter hold.
			this.setDefaultElementTypeNamespace(
				new NamespaceDeclaration(
					scope, 
					ModuleProperties.DefaultElementTypeNamespace.prefix, 
					defaultElementTypeNamespace));
		}
		public final void setDefaultElementTypeNamespace(NamespaceDeclaration decl) {
			assert decl != null;
			assert decl.prefix == ModuleProperties.DefaultElementTypeNamespace.prefix;
			assert decl.isGlobal();
			
			this.defaultElementTypeNamespace = decl;
		}
		public void setDefaultElementTypeNamespaceScope(int scope) {
			throw new UnsupportedOperationException();
		}
		public void setDefaultFunctionNamespace(
				int scope, 
				String defaultFunctionNamespace) 
		{
			this.setDefaultFunctionNamespace(
				new NamespaceDeclaration(
					scope, 
					ModuleProperties.DefaultFunctionNamespace.prefix, 
					defaultFunctionNamespace));
		}
		public void setDefaultFunctionNamespace(NamespaceDeclaration decl) {
			assert decl != null;
			assert decl.prefix == ModuleProperties.DefaultFunctionNamespace.prefix;
			assert decl.isGlobal();
			
			this.defaultFunctionNamespace = decl;
		}
		public void setDefaultFunctionNamespaceScope(int scope) {
			throw new UnsupportedOperationException();
		}
		public void setNamespaceScope(String prefix, int scope) {
			throw new UnsupportedOperationException();
		}
		
		
		
		/**
		 * Copies each category from the other properties object only when the filter accepts it.
		 * Namespaces are added on top of the existing ones: prefixes missing from the source stay,
		 * and matching prefixes are overwritten. The default element-type and function namespaces
		 * are copied only inside the namespace branch, so they are skipped whenever
		 * acceptNamespaces is false.
		 */
		void merge(ModuleProperties context, Filter filter) throws XQueryException {
			assert context != null;
			assert filter != null;
			
			if (filter.acceptBaseURI()) {
				this.baseURI = context.baseURI;
			}
			if (filter.acceptBoundarySpacePolicy()) {
				this.boundarySpacePolicy = context.boundarySpacePolicy;
			}
			if (filter.acceptCollations()) {
				this.defaultCollation = context.defaultCollation;
			}
			if (filter.acceptOrderingMode()) {
				this.orderingMode = context.orderingMode;
			}
			if (filter.acceptDefaultEmptyOrder()) {
				this.defaultEmptyOrder = context.defaultEmptyOrder;
			}
			if (filter.acceptConstructionMode()) {
				this.constructionMode = context.constructionMode; 
			}
			if (filter.acceptRevalidationMode()) {
				this.revalidationMode = context.revalidationMode;
			}
			if (filter.acceptCopyNamespacesMode()) {
				this.copyNamespacesPreserveMode = context.copyNamespacesPreserveMode; 
				this.copyNamespacesInheritMode = context.copyNamespacesInheritMode; 
			}
			if (filter.acceptNamespaces()) {
				boolean withXQueryPredefinedPrefixes = filter.acceptXQueryPredefinedNamespaces();
				boolean withDataDirectPredefinedPrefixes = filter.acceptDataDirectPredefinedNamespaces();
				boolean withReservedPrefixes = filter.acceptReservedNamespaces();
				Iterator iter = context.getNamespacePrefixes(
					withXQueryPredefinedPrefixes, 
					withDataDirectPredefinedPrefixes, 
					withReservedPrefixes);
				while (iter.hasNext()) {
					String prefix = (String) iter.next();
					NamespaceDeclaration decl = context.getNamespaceDeclaration(prefix);
					this.addNamespace(decl);
				}
				if (filter.acceptDefaultElementTypeNamespace()) {
					this.setDefaultElementTypeNamespace(
						context.getDefaultElementTypeNamespaceDeclaration());
				}
				if (filter.acceptDefaultFunctionNamespace()) {
					this.setDefaultFunctionNamespace(
						context.getDefaultFunctionNamespaceDeclaration());
				}
			}
		}
	}
	
    /**
     * These three delegate to the main module. Without one, they return null, ORDERED and null
     * respectively.
     */
    public String getNamespaceURI(String prefix) { 
        return mainModule == null ? null : mainModule.getNamespaceURI(prefix);
    }

    public int getOrderingMode() {
        return mainModule == null ? OrderingModeDecl.ORDERED : mainModule.getOrderingMode();
    }

    public String getBaseURI() {
        return mainModule == null ? null :  mainModule.getBaseURI();
    }
    
    public void setContextItemType(XQType contextItemType) {
        this.contextItemType = contextItemType;
    }
    public XQType getContextItemType() {
        return contextItemType;
    }

    /**
     * Creates the option table on first use and returns whatever OptionDecls.set returns. An
     * XQueryException from set is swallowed and null is returned; the assert false makes this
     * visible only when assertions are enabled.
     */
    public OptionDecl setOption(int optionIndex, OptionDecl optionDecl) {        
        if (optionDecls==null) {
            optionDecls=new OptionDecls(optionDefs);            
        }
        try {
               OptionDecl ret=optionDecls.set(optionIndex, optionDecl);
               return ret;
        } catch (XQueryException e) {
            assert false;
            return null;
        }
}

    public OptionDecl getOption(int optionIndex) {
        if (optionDecls==null) return null;
        return optionDecls.getOptionDecl(optionIndex);
    }

    /**
     * Falls back to defaultValue when no declaration exists or its typed value is not a Boolean.
     * For example, an undeclared option queried with true returns true.
     */
    public boolean getBooleanOption(int optionIndex, boolean defaultValue) {
        OptionDecl optionDecl=getOption(optionIndex);
        if (optionDecl!=null) {
            Boolean typedValue = optionDecl.getTypedValueAsBoolean();
            if (typedValue != null) {
                return typedValue.booleanValue();
            }
        }
        return defaultValue;
    }

	/**
	 * Unlike setOption, this passes true as the second argument to set and lets any
	 * XQueryException reach the caller.
	 */
	OptionDecl processOption(OptionDecl optionDecl) 
		throws XQueryException 
	{
            if (optionDecls==null) {
                    optionDecls = new OptionDecls(optionDefs);
            }

		return optionDecls.set(optionDecl, true);
	}
    
}
