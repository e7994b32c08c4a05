package com.qualabex.xquery.config;

import com.qualabex.xquery.OptionDecls;
import com.qualabex.xquery.OptionDefs;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.URIResolverImpl;
import com.qualabex.xquery.XQXMLMessage;
import com.qualabex.xquery.expr.OptionDecl;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.saxon.event.ContentHandlerProxy;
import com.qualabex.xquery.saxon.event.PipelineConfiguration;
import com.qualabex.xquery.saxon.event.Receiver;
import com.qualabex.xquery.saxon.event.ReceivingContentHandler;
import com.qualabex.xquery.saxon.om.NamePool;
import com.qualabex.xquery.saxonica.schema.PreparedSchema;
import com.qualabex.xquery.saxonica.validate.SchemaAwareConfiguration;
import com.qualabex.xquery.util.SaxonConfiguration;
import com.qualabex.xquery.util.XQueryException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * A class that encapsulates the configuration of a particular
 * SQL database system.
 *
 */
public class SqlProfileConfig {

   /**
    * The only negative argument count the assertions accept. It marks an entry meant for any count
    * and is stored as its own key.
    */
   public static final int ARGCOUNT_WILDCARD = -1;

   /**
    * Values produced by FixedValueOption entries. Several options share them; OPTION_VALUE_NO (2),
    * for example, appears in six lists.
    */
   public static final int OPTION_VALUE_YES = 1;
   public static final int OPTION_VALUE_NO = 2;
   public static final int OPTION_VALUE_ERROR = 3;
   public static final int OPTION_VALUE_DOUBLE_QUOTE_CHAR = 4;
   public static final int OPTION_VALUE_MYSQL_ESCAPING = 5;
   public static final int OPTION_VALUE_GETBESTROWIDENTIFIER = 6;
   public static final int OPTION_VALUE_GETPRIMARYKEYS = 7;
   public static final int OPTION_VALUE_JDBC_CONVERT = 8;
   public static final int OPTION_VALUE_CAST_AS = 9;
   public static final int OPTION_VALUE_BEST_ROW_TEMPORARY = 10;
   public static final int OPTION_VALUE_BEST_ROW_TRANSACTION = 11;
   public static final int OPTION_VALUE_BEST_ROW_SESSION = 12;
   public static final int OPTION_VALUE_IN_SELECT = 13;
   public static final int OPTION_VALUE_IN_TABLE_ALIAS = 14;
   public static final int OPTION_VALUE_SQLSERVER = 15;
   public static final int OPTION_VALUE_SYBASE = 16;
   public static final int OPTION_VALUE_MYSQL = 17;
   public static final int OPTION_VALUE_POSTGRESQL = 18;
   public static final int OPTION_VALUE_INFORMIX = 19;
   public static final int OPTION_VALUE_AS_FALLBACK = 20;

   /**
    * Option ids used as keys in optionDefs and OptionDecls, so they must stay distinct. Their
    * range starts at 1001, apart from the option values 1 to 20.
    */
   public static final int OPTION_SQL_IDENTIFIER_QUOTE_STRING = 1001;
   public static final int OPTION_SQL_IDENTIFIER_ESCAPING = 1002;
   public static final int OPTION_SQL_SCHEMA_QUOTE_STRING = 1003;
   public static final int OPTION_SQL_CATALOG_QUOTE_STRING = 1004;
   public static final int OPTION_SQL_SCHEMA_SEPARATOR = 1005;
   public static final int OPTION_SQL_CATALOG_SEPARATOR = 1006;
   public static final int OPTION_SQL_IS_CATALOG_AT_START = 1007;
   public static final int OPTION_SQL_SUPPORTS_CATALOG = 1008;
   public static final int OPTION_SQL_SUPPORTS_SCHEMA = 1009;
   public static final int OPTION_SQL_JDBC_METADATA_SEARCH_STRING_ESCAPE = 1010;
   public static final int OPTION_SQL_SUPPORTS_SCHEMA_IN_SQL = 1011;
   public static final int OPTION_SQL_SUPPORTS_CATALOG_IN_SQL = 1012;
   public static final int OPTION_SQL_SUPPORTS_UNION_SUBQUERIES = 1013;
   public static final int OPTION_SQL_SUPPORT_MULTI_OPERAND_DELETE = 1014;
   public static final int OPTION_SQL_SUPPORT_MULTI_OPERAND_UPDATE = 1015;
   public static final int OPTION_SQL_USE_CASTS_AROUND_BINDMARKERS = 1016;
   public static final int OPTION_SQL_USE_CASTS_AROUND_NULLS = 1017;
   public static final int OPTION_SQL_UNIQUE_TABLE_IDS = 1018;
   public static final int OPTION_SQL_NULLS_ARE_SORTED_LOW = 1019;
   public static final int OPTION_SQL_NULLS_ARE_SORTED_HIGH = 1020;
   public static final int OPTION_SQL_NULLS_ARE_SORTED_AT_START = 1021;
   public static final int OPTION_SQL_NULLS_ARE_SORTED_AT_END = 1022;
   public static final int OPTION_SQL_LITERAL_QUOTE_CHAR = 1023;
   public static final int OPTION_SQL_LITERAL_ESCAPING = 1024;
   public static final int OPTION_SQL_SUPPORTS_JDBC_BATCH_UPDATES = 1025;
   public static final int OPTION_SQL_SUPPORTS_SAVEPOINTS = 1026;
   public static final int OPTION_SQL_SUPPORTS_TRANSACTIONS = 1027;
   public static final int OPTION_SQL_CONVERTS = 1028;
   public static final int OPTION_SQL_SUPPORTS_TEMPTABLE = 1029;
   public static final int OPTION_SQL_SUPPORTS_DERIVED_TABLES = 1030;
   public static final int OPTION_SQL_DUMMY_TABLE = 1031;
   public static final int OPTION_SQL_ADD_SUBQUERY_RENAME_ITEMS = 1032;
   public static final int OPTION_SQL_INLINE_SQL_FUNCTIONS = 1033;
   public static final int OPTION_SQL_INLINE_CAST_FUNCTIONS = 1034;
   public static final int OPTION_SQL_BOOLEAN_LITERAL_TRUE = 1035;
   public static final int OPTION_SQL_BOOLEAN_LITERAL_FALSE = 1036;
   public static final int OPTION_SQL_CAST_STRING_LITERAL_TO_VARCHAR = 1037;
   public static final int OPTION_SQL_LIKE_WILDCARD_ESCAPE_CHARACTER = 1038;
   public static final int OPTION_SQL_DERIVED_TABLE_COLUMN_ALIAS = 1039;
   public static final int OPTION_SQL_LIST_TABLE_FUNCTION_COLUMN_NAMES = 1040;
   public static final int OPTION_SQL_SWITCH_CATALOG_FOR_METADATA_CALLS = 1041;
   public static final int OPTION_SQL_GETBESTROWIDENTIFIER_SCOPE = 1042;
   public static final int OPTION_SQL_GETBESTROWIDENTIFIER_NULLABLE = 1043;
   public static final int OPTION_SQL_GETINDEXINFO_UNIQUE = 1044;
   public static final int OPTION_SQL_GETINDEXINFO_APPROXIMATE = 1045;
   public static final int OPTION_SQL_METADATA_CHECK_CATALOG_EXISTS = 1046;
   public static final int OPTION_SQL_UPDATE_TABLE_CAN_BE_READ = 1047;
   public static final int OPTION_GET_TIME_VALUE_AS_TIMESTAMP_OBJECT = 1048;
   public static final int OPTION_DEFAULT_JDBC_CONNECTION_OPTIONS = 1049;
   public static final int OPTION_CAST_BOOLEAN_TO_INTEGER_IN_COMPARISON = 1050;
   public static final int OPTION_CAST_FIXED_CHAR_TO_VARCHAR_IN_UNION = 1051;
   public static final int OPTION_CAST_STRING_LITERAL_TO_VARCHAR_IN_UNION = 1052;
   public static final int OPTION_UNICODE_STRING_PREFIX = 1053;
   public static final int OPTION_COLUMNS_USE_SELECT_METADATA = 1054;
   
   /**
    * Built once when the class loads, so StaticContext.optionDefs must already be available by
    * then. processOptions uses this single table for every profile.
    */
   public static OptionDefs optionDefs = getOptionDefs();
   
   public static OptionDefs getOptionDefs(){
      // Starts from all SQL options of StaticContext and adds the options this profile file can
      // set. Each id below is the int key that getOption and isOptionConfigured take.
      OptionDefs optionDefs = StaticContext.optionDefs.getAllSqlOptions();
      
      optionDefs.set(OPTION_SQL_IDENTIFIER_QUOTE_STRING,  //1001
         new OptionDefs.StringOption("identifier-quote-string", 
            OptionDecl.SQL_ADAPTOR));
      
      // FixedValueOption pairs names and values by position. Here "no" maps to OPTION_VALUE_NO (2)
      // and "doubleQuoteChar" maps to OPTION_VALUE_DOUBLE_QUOTE_CHAR (4). Both arrays must keep
      // the same length and order.
      optionDefs.set (OPTION_SQL_IDENTIFIER_ESCAPING,  //1002
          new OptionDefs.FixedValueOption("identifier-escaping", 
             OptionDecl.SQL_ADAPTOR, 
             new String [] {"no", "doubleQuoteChar"}, 
             new Object [] {new Integer(OPTION_VALUE_NO), 
                            new Integer(OPTION_VALUE_DOUBLE_QUOTE_CHAR)}));

      optionDefs.set(OPTION_SQL_SCHEMA_QUOTE_STRING,  //1003
          new OptionDefs.StringOption("schema-quote-string", 
             OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_CATALOG_QUOTE_STRING,  //1004
         new OptionDefs.StringOption("catalog-quote-string", 
            OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_SCHEMA_SEPARATOR,  //1005
         new OptionDefs.StringOption("schema-separator", 
            OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_CATALOG_SEPARATOR,  //1006
         new OptionDefs.StringOption("catalog-separator", 
            OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_IS_CATALOG_AT_START,  //1007
         new OptionDefs.BooleanOption("is-catalog-at-start", 
            OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_SUPPORTS_CATALOG,  //1008
         new OptionDefs.BooleanOption("supports-catalog", 
            OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_SUPPORTS_SCHEMA,  //1009
         new OptionDefs.BooleanOption("supports-schema", 
            OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_JDBC_METADATA_SEARCH_STRING_ESCAPE, //1010
         new OptionDefs.StringOption("jdbc-metadata-search-string-escape", 
            OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_SUPPORTS_SCHEMA_IN_SQL, //1011
         new OptionDefs.BooleanOption("supports-schema-in-sql", 
            OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_SUPPORTS_CATALOG_IN_SQL, //1012
         new OptionDefs.BooleanOption("supports-catalog-in-sql", 
            OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_SUPPORTS_UNION_SUBQUERIES, //1013
         new OptionDefs.BooleanOption("supports-union-subqueries", 
            OptionDecl.SQL_ADAPTOR));

      // Each option carries its own list of accepted names. The delete and update lists are
      // independent and are kept as written.
      optionDefs.set(OPTION_SQL_SUPPORT_MULTI_OPERAND_DELETE, //1014
          new OptionDefs.FixedValueOption(
             "support-multi-operand-delete", 
              OptionDecl.SQL_ADAPTOR,
             new String [] {"no", "SqlServer", "Sybase", "MySql"}, 
             new Object [] {new Integer(OPTION_VALUE_NO), 
                            new Integer(OPTION_VALUE_SQLSERVER),
                            new Integer(OPTION_VALUE_SYBASE),
                            new Integer(OPTION_VALUE_MYSQL)}));

      optionDefs.set(OPTION_SQL_SUPPORT_MULTI_OPERAND_UPDATE, //1015
          new OptionDefs.FixedValueOption(
              "support-multi-operand-update", 
              OptionDecl.SQL_ADAPTOR,
              new String [] {
                          "no", "SqlServer", "Sybase", "MySQL", 
                          "PostgreSql", "Informix"}, 
              new Object [] {
                          new Integer(OPTION_VALUE_NO), 
                          new Integer(OPTION_VALUE_SQLSERVER),
                          new Integer(OPTION_VALUE_SYBASE),
                          new Integer(OPTION_VALUE_MYSQL), 
                          new Integer(OPTION_VALUE_POSTGRESQL), 
                          new Integer(OPTION_VALUE_INFORMIX)}));

      optionDefs.set(OPTION_SQL_USE_CASTS_AROUND_BINDMARKERS, //1016
         new OptionDefs.BooleanOption("use-casts-around-bindmarkers", 
            OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_USE_CASTS_AROUND_NULLS, //1017
         new OptionDefs.BooleanOption("use-casts-around-nulls", 
            OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_UNIQUE_TABLE_IDS, //1018
         new OptionDefs.FixedValueOption("unique-table-ids", 
            OptionDecl.SQL_ADAPTOR,
            new String [] {"getBestRowIdentifier", "getPrimaryKeys"}, 
            new Object [] {
                new Integer(OPTION_VALUE_GETBESTROWIDENTIFIER), 
                new Integer(OPTION_VALUE_GETPRIMARYKEYS)}));

      optionDefs.set(OPTION_SQL_NULLS_ARE_SORTED_LOW, //1019
         new OptionDefs.BooleanOption("nulls-are-sorted-low", 
            OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_NULLS_ARE_SORTED_HIGH, //1020
         new OptionDefs.BooleanOption("nulls-are-sorted-high", 
            OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_NULLS_ARE_SORTED_AT_START, //1021
         new OptionDefs.BooleanOption("nulls-are-sorted-at-start", 
            OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_NULLS_ARE_SORTED_AT_END, //1022
         new OptionDefs.BooleanOption("nulls-are-sorted-at-end", 
            OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_LITERAL_QUOTE_CHAR, //1023
         new OptionDefs.StringOption("literal-quote-char", 
            OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_LITERAL_ESCAPING, //1024
         new OptionDefs.FixedValueOption("literal-escaping", 
            OptionDecl.SQL_ADAPTOR,
            new String [] {
                          "no", "doubleQuoteChar", "mySqlEscaping"}, 
            new Object [] {
               new Integer(OPTION_VALUE_NO), 
               new Integer(OPTION_VALUE_DOUBLE_QUOTE_CHAR),
               new Integer(OPTION_VALUE_MYSQL_ESCAPING)
                         }));

      optionDefs.set(OPTION_SQL_SUPPORTS_JDBC_BATCH_UPDATES, //1025
         new OptionDefs.BooleanOption("supports-jdbc-batch-updates", 
            OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_SUPPORTS_SAVEPOINTS, //1026
         new OptionDefs.BooleanOption("supports-savepoints", 
            OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_SUPPORTS_TRANSACTIONS, //1027
         new OptionDefs.BooleanOption("supports-transactions", 
            OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_CONVERTS, //1028
         new OptionDefs.FixedValueOption("converts", 
             OptionDecl.SQL_ADAPTOR,
             new String [] {"jdbc-convert", "cast-as"}, 
             new Object [] {new Integer(OPTION_VALUE_JDBC_CONVERT), 
                            new Integer(OPTION_VALUE_CAST_AS)}));

      optionDefs.set(OPTION_SQL_SUPPORTS_TEMPTABLE, //1029
         new OptionDefs.BooleanOption("supports-temptable", 
            OptionDecl.SQL_ADAPTOR));

      // "yes" maps to 1, "no" to 2 and "error" to 3, using the shared OPTION_VALUE constants.
      optionDefs.set(OPTION_SQL_SUPPORTS_DERIVED_TABLES, //1030
          new OptionDefs.FixedValueOption("supports-derived-tables", 
             OptionDecl.SQL_ADAPTOR,
             new String [] {"yes", "no", "error"}, 
             new Object [] {new Integer(OPTION_VALUE_YES), 
                            new Integer(OPTION_VALUE_NO),
                            new Integer(OPTION_VALUE_ERROR)}));

      optionDefs.set(OPTION_SQL_DUMMY_TABLE, //1031
         new OptionDefs.StringOption("dummy-table", 
            OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_ADD_SUBQUERY_RENAME_ITEMS, //1032
         new OptionDefs.BooleanOption("add-subquery-rename-items", 
            OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_INLINE_SQL_FUNCTIONS, //1033
         new OptionDefs.BooleanOption("inline-sql-functions", 
            OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_INLINE_CAST_FUNCTIONS, //1034
         new OptionDefs.BooleanOption("inline-cast-functions", 
            OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_BOOLEAN_LITERAL_TRUE, //1035
         new OptionDefs.StringOption("boolean-literal-true", 
            OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_BOOLEAN_LITERAL_FALSE, //1036
          new OptionDefs.StringOption("boolean-literal-false", 
             OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_CAST_STRING_LITERAL_TO_VARCHAR, //1037
          new OptionDefs.BooleanOption("cast-string-literal-to-varchar", 
             OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_LIKE_WILDCARD_ESCAPE_CHARACTER, //1038
          new OptionDefs.StringOption("like-wildcard-escape-character", 
             OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_DERIVED_TABLE_COLUMN_ALIAS, //1039
          new OptionDefs.FixedValueOption("derived-table-column-alias", 
             OptionDecl.SQL_ADAPTOR,
             new String [] {
                        "in-select", "in-table-alias"}, 
             new Object [] {
                        new Integer(OPTION_VALUE_IN_SELECT), 
                        new Integer(OPTION_VALUE_IN_TABLE_ALIAS)
                           }));

      optionDefs.set(OPTION_SQL_LIST_TABLE_FUNCTION_COLUMN_NAMES, 
          new OptionDefs.BooleanOption("list-table-function-column-names", 
             OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_SWITCH_CATALOG_FOR_METADATA_CALLS, //1041
          new OptionDefs.BooleanOption("switch-catalog-for-metadata-calls", 
             OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_GETBESTROWIDENTIFIER_SCOPE, //1042
          new OptionDefs.FixedValueOption("getbestrowidentifier-scope", 
             OptionDecl.SQL_ADAPTOR,
             new String [] {
                        "bestRowTemporary", "bestRowTransaction", 
                        "bestRowSession"},
             new Object [] {
                        new Integer(OPTION_VALUE_BEST_ROW_TEMPORARY), 
                        new Integer(OPTION_VALUE_BEST_ROW_TRANSACTION), 
                        new Integer(OPTION_VALUE_BEST_ROW_SESSION)
                           }));

      optionDefs.set(OPTION_SQL_GETBESTROWIDENTIFIER_NULLABLE, //1043
          new OptionDefs.BooleanOption("getbestrowidentifier-nullable", 
             OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_GETINDEXINFO_UNIQUE, //1044
          new OptionDefs.BooleanOption("getindexinfo-unique", 
             OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_GETINDEXINFO_APPROXIMATE, //1045
          new OptionDefs.BooleanOption("getindexinfo-approximate", 
             OptionDecl.SQL_ADAPTOR));
            
      optionDefs.set(OPTION_SQL_METADATA_CHECK_CATALOG_EXISTS, //1046
         new OptionDefs.BooleanOption("metadata-check-catalog-exists", 
            OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_SQL_UPDATE_TABLE_CAN_BE_READ, //1047
         new OptionDefs.BooleanOption("update-table-can-be-read", 
            OptionDecl.SQL_ADAPTOR));      

      optionDefs.set(OPTION_GET_TIME_VALUE_AS_TIMESTAMP_OBJECT, //1048
         new OptionDefs.BooleanOption("get-time-value-as-timestamp-object", 
            OptionDecl.SQL_ADAPTOR));      
      
      optionDefs.set(OPTION_DEFAULT_JDBC_CONNECTION_OPTIONS, //1049 
          new OptionDefs.StringOption("default-jdbc-connection-options", 
             OptionDecl.SQL_ADAPTOR));      
      
      optionDefs.set(OPTION_CAST_BOOLEAN_TO_INTEGER_IN_COMPARISON, //1050
          new OptionDefs.BooleanOption("cast-boolean-to-integer-in-comparison", 
             OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_CAST_FIXED_CHAR_TO_VARCHAR_IN_UNION, //1051
          new OptionDefs.BooleanOption("cast-fixed-char-to-varchar-in-union", 
             OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_CAST_STRING_LITERAL_TO_VARCHAR_IN_UNION, //1052
          new OptionDefs.BooleanOption("cast-string-literal-to-varchar-in-union", 
             OptionDecl.SQL_ADAPTOR));

      optionDefs.set(OPTION_UNICODE_STRING_PREFIX, //1053
             new OptionDefs.StringOption("unicode-string-prefix", 
                      OptionDecl.SQL_ADAPTOR));      
      
      // "yes" maps to 1, "no" to 2 and "asFallback" to 20.
      optionDefs.set(OPTION_COLUMNS_USE_SELECT_METADATA, // 1054
         new OptionDefs.FixedValueOption("columns-use-select-metadata", 
                      OptionDecl.SQL_ADAPTOR,
             new String [] {"yes", "no", "asFallback"}, 
             new Object [] {new Integer(OPTION_VALUE_YES), 
                            new Integer(OPTION_VALUE_NO),
                            new Integer(OPTION_VALUE_AS_FALLBACK)}));
         

      return optionDefs;
   }
   private URL url;
   private ArrayList jdbcDriverClasses;
   private Properties optionProperties;

   private OptionDecls optionDecls = null;
   private boolean isOptionsProcessed = false;

   private Map sqlFunctions;
   private Map sqlCastConfigs;
   private Map sqlExpressions;
   private Map sqlDataTypes;
   private Map xqueryFunctions;
   private Map xqueryOperators;

   private String tempTableName;
   private ArrayList tempTableCreates;
   private ArrayList tempTableDrops;


   SqlProfileConfig()
   {
      // Every collection is created here, so the setters can append or put without null checks.
      // Instances come from the configuration handler through this package-private constructor.
      jdbcDriverClasses = new ArrayList();
      optionProperties = new Properties();
      sqlFunctions = new HashMap();
      sqlCastConfigs = new HashMap();
      sqlExpressions = new HashMap();
      sqlDataTypes = new HashMap();
      xqueryFunctions = new HashMap();
      xqueryOperators = new HashMap();
      tempTableCreates = new ArrayList();
      tempTableDrops = new ArrayList();
   }

   /**
    * Create a <code>SqlProfileConfig</code> object by parsing an 
    * XML file corresponding to a particular SQL database system.
    * 
    * @param uri
    *           the URI of the XML file that configures the SQL
    *           database system.
    * @return a <code>SqlProfileConfig</code> object.
    * @throws XQueryException
    */
   public static SqlProfileConfig createFromUri(String uri)
   throws XQueryException
   {
      assert uri != null;

      InputStream inputStream = null;
      Throwable cause = null;
      URL url = null;

      // First attempt: resolve uri as a URL and open it. Each of the three failures is kept as
      // cause instead of being thrown, so the class-loader fallback below still runs.
      try {
         url = URIResolverImpl.toURL (uri, null);
         inputStream = url.openStream();
      }
      catch (URISyntaxException e) {
         cause = e;
      }
      catch (MalformedURLException e) {
         cause = e;
      }
      catch (IOException e) {
         cause = e;
      }

      // The fallback uses the raw uri string as a class-path resource name. It is also taken when
      // the URL resolved but opening it failed, and in that case url is cleared.
      if (inputStream == null) {
         url = null;
         inputStream = com.qualabex.xquery.util.ClassLoader.getResourceAsStream(uri);
      }

      if (inputStream == null) {
         // Neither route produced a stream. The cause is the failure from the URL route, or null
         // when that route raised nothing.
         throw new XQueryException("CFG0004", XQXMLMessage.Messages, cause);
      }

      // url stays null when the file was found through the class loader
      SqlProfileConfig sqlProfileConfig;
      try {
         sqlProfileConfig = createFromInputStream (inputStream, url != null ? url.getFile() : uri);
      }
      finally {
         try {
            inputStream.close();
         }
         catch (IOException e) {
            // nothing more can be done with a stream that fails to close
         }
      }
      // url is set only after parsing, so the object is still without a URL while the handler
      // fills it.
      sqlProfileConfig.url = url;

      return sqlProfileConfig;
   }


   private static SqlProfileConfig createFromInputStream (InputStream inputStream, String fileName)
   throws XQueryException
   {
      assert inputStream != null;
      assert fileName != null;
      SqlProfileConfigHandler sqlProfileConfigHandler = new SqlProfileConfigHandler();

      try {
         SAXParserFactory spf = SAXParserFactory.newInstance();
         // The validation pipeline below is fed namespace-aware SAX events.
         spf.setNamespaceAware (true);
         // External general and parameter entities are switched off, so the profile cannot pull in
         // content from other files or URLs while it is parsed.
         spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
         spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         SAXParser saxParser = spf.newSAXParser();
         XMLReader reader = saxParser.getXMLReader();

         // The schema is read as an absolute class-path resource. Each call gets its own
         // schema-aware configuration with a fresh NamePool.
         InputSource is =
            new InputSource(
               MediatorConfig.class
                  .getResourceAsStream(
                     "/com/qualabex/xquery/config/SqlProfileConfig.xsd"));

         SchemaAwareConfiguration sac =
            SaxonConfiguration.createSaxonConfiguration();
         sac.setNamePool(new NamePool());
         sac.addSchemaSource(new SAXSource(is));

         PreparedSchema schema = sac.getSuperSchema();
         PipelineConfiguration pipe =
            sac.makePipelineConfiguration();

         // the validator checks the document against the schema and
         // forwards the events to the handler
         ContentHandlerProxy chp =
            new ContentHandlerProxy();
         // The pipeline configuration must be on chp before the validator is built around it, and
         // on rch before parsing starts.
         chp.setPipelineConfiguration(pipe);
         Receiver validator =
            sac.getDocumentValidator(chp, schema.getSystemId(), 1, 0, null, -1);
         chp.setUnderlyingContentHandler(sqlProfileConfigHandler);
         // Events flow from the reader through rch and the validator to chp, and from there to the
         // handler.
         ReceivingContentHandler rch = new ReceivingContentHandler();
         rch.setPipelineConfiguration(pipe);
         rch.setReceiver(validator);
         reader.setContentHandler(rch);

         // Parse errors and warnings go to the same handler that collects the profile.
         reader.setErrorHandler(sqlProfileConfigHandler);
         reader.parse(new InputSource(inputStream));
      }
      catch (Exception e) {
         String arg1 = fileName;
         String arg2 = e.getMessage();
         String [] arg = {arg1,arg2};
         throw new XQueryException("CFG0007", XQXMLMessage.Messages, arg, e);
      }

      // The handler's result is complete only after the parse above returned normally.
      return sqlProfileConfigHandler.getSqlProfileConfig();
   }

   /**
    * Retrieve the URL of an XML file corresponding to a particular 
    * SQL database system. This file is used to 
    * create this <code>SqlProfileConfig</code> object.
    *  
    * @return the URL of the XML file configuring the SQL database system.
    */

   public URL getURL()
   {
      return url;
   }

   /**
    * Retrieve a <code>ArrayList</code> of JDBC Driver classes for a 
    * particular SQL database system. 
    *  
    * @return a <code>ArrayList</code> of JDBC Driver classes.
    */

   public ArrayList getJdbcDriverClasses()
   {
      // Returns the live list, so changes made by a caller affect this profile.
      return jdbcDriverClasses;
   }

   /**
    * Add a JDBC driver classes for a particular SQL database system 
    * to the <code>ArrayList</code> of this <code>SqlProfileConfig</code> 
    * object.
    *  
    * @param jdbcDriverClass
    *           a JDBC driver class.
    */

   public void setJdbcDriverClasses(String jdbcDriverClass)
   {
      assert jdbcDriverClass != null;

      // Appends despite the method name. Each call adds one driver class, in call order, and
      // duplicates are kept.
      jdbcDriverClasses.add(jdbcDriverClass);
   }

   /**
    * Add options and its values for a particular SQL database system 
    * to this <code>SqlProfileConfig</code> object.
    *  
    * @param key
    *           an option name.
    * @param value
    *           an option value.
    */

   public void addOption(String key, String value)
   {
      assert key != null;
      assert value != null;

      if (optionProperties == null) {
         optionProperties = new Properties();
      }
      // A repeated key replaces the earlier value.
      optionProperties.put(key, value);
   }

   /**
    * Retrieves the options for a particular SQL database system
    * from this <code>SqlProfileConfig</code> object.
    *  
    * @return a set of options.
    */

   public Properties getOptions()
   {
      return optionProperties;
   }

   /**
    * Check if option configured for a particular SQL database system 
    * in this <code>SqlProfileConfig</code> object.
    *  
    * @param option
    *           an integer constant that represents an option.
    * @return a boolean value indicating whether the option is configured.
    */

   public boolean isOptionConfigured(int option)
   {
      // processOptions must have run first, and option is one of the OPTION_ ids.
      assert isOptionsProcessed;
      assert option >= 0;

      // Null from OptionDecls means the profile did not set this option.
      return (optionDecls.getOptionDecl(option) != null);
   }

   /**
    * Retrieve configured option for a particular SQL database system 
    * from this <code>SqlProfileConfig</code> object.
    *  
    * @param option
    *           an integer constant that represents an option.
    * @return an <code>OptionDecl</code> object.
    */

   public OptionDecl getOption(int option)
   {
      assert isOptionsProcessed;
      assert option >= 0;

      return optionDecls.getOptionDecl(option);
   }

   /**
    * Process the options for a particular SQL database system 
    * for this <code>SqlProfileConfig</code> object.
    *  
    * @throws XQueryException
    */

   public void processOptions()
   throws XQueryException
   {
      assert optionDecls == null;
      assert ! isOptionsProcessed;

      try {
         // The flag is set before the early return. A second call therefore trips the assertions
         // even when there were no options.
         isOptionsProcessed = true;

         if (optionProperties == null) {
            return;
         }

         // The declarations are built over the class-wide optionDefs registered in getOptionDefs.
         optionDecls = new OptionDecls(optionDefs);

         // Properties iterates in hash order, so options are declared in no fixed order. Each key
         // appears once, because addOption replaces duplicates.
         Iterator iter = optionProperties.keySet().iterator();
         while (iter.hasNext()) {
            String key = (String) iter.next();
            String value = optionProperties.getProperty(key);
            OptionDecl optionDecl = createOptionDecl (key, value);
            optionDecls.set(optionDecl, false);
         }
      }
      catch (XQueryException e) {
         // The message names the file from url, which is null when the profile was found through
         // the class loader.
         String arg1 = url != null ? url.getFile() : null;
         String arg2 = e.getRawMessage();
         String [] arg = {arg1, arg2};
         throw new XQueryException("CFG0007", XQXMLMessage.Messages, arg, e);
      }
   }


   private OptionDecl createOptionDecl (String name, String value)
   throws XQueryException
   {
      assert name != null;
      assert value != null;

      // Each property key becomes a QName with prefix ellefen in this fixed namespace. For example,
      // key supports-catalog is declared as ellefen:supports-catalog.
      QName qname = new QName(
         "ellefen",
         name,
         "http://www.datadirect.com/xquery");

      OptionDecl optionDecl = new OptionDecl(OptionDecl.SQL_ADAPTOR, qname, value, null);
      return optionDecl;
   }

   /**
    * Set a SQL function and its number of arguments for a particular 
    * SQL database database system to this <code>SqlProfileConfig</code> 
    * object. 
    *  
    * @param name
    *           a SQL function name.
    * @param argCount
    *           the number of arguments for the SQL function.
    * @param value
    *           the associated value.
    */

   public void setSqlFunction(String name, int argCount, String value)
   {
      assert name != null;
      assert argCount >= 0 || argCount == ARGCOUNT_WILDCARD;

      setFunction(name, argCount, value, sqlFunctions);
   }

   /**
    * Retrieve a value for a SQL function and its number of arguments 
    * for a particular SQL database database system from this 
    * <code>SqlProfileConfig</code> object. 
    *  
    * @param name
    *           a SQL function name.
    * @param argCount
    *           the number of arguments for the SQL function.
    * @return the associated value.
    */

   public String getValueSqlFunction(String name, int argCount)
   {
      assert name != null;
      assert argCount >= 0 || argCount == ARGCOUNT_WILDCARD;

      String value = getValueFunction (name, argCount, sqlFunctions);
      return value;
   }

   /**
    * Check if a SQL function and its number of arguments 
    * are configured for a particular SQL database system 
    * in this <code>SqlProfileConfig</code> object.
    *  
    * @param name
    *           a SQL function name.
    * @param argCount
    *           the number of arguments for the SQL function.
    * @return a boolean value indicating if the SQL function is configured.
    */

   public boolean isSqlFunctionConfigured(String name, int argCount)
   {
      assert name != null;
      assert argCount >= 0 || argCount == ARGCOUNT_WILDCARD;

      return isFunctionConfigured (name, argCount, sqlFunctions);
   }

   /**
    * Set a XQuery function and its number of arguments for a 
    * particular SQL database database system to this 
    * <code>SqlProfileConfig</code> object. 
    *  
    * @param name
    *           a XQuery function name.
    * @param argCount
    *           the number of arguments for the SQL function.
    * @param value
    *           the associated value.
    */

   public void setXQueryFunction(String name, int argCount, String value)
   {
      assert name != null;
      assert argCount >= 0 || argCount == ARGCOUNT_WILDCARD;

      setFunction (name, argCount, value, xqueryFunctions);
   }

   /**
    * Retrieve a value for a XQuery function and its number of arguments 
    * for a particular SQL database database system from this 
    * <code>SqlProfileConfig</code> object. 
    *  
    * @param name
    *           a XQuery function name.
    * @param argCount
    *           the number of arguments for the XQuery function.
    * @return the associated value.
    */

   public String getValueXQueryFunction(String name, int argCount)
   {
      assert name != null;
      assert argCount >= 0 || argCount == ARGCOUNT_WILDCARD;

      String value = getValueFunction(name, argCount, xqueryFunctions);
      return value;
   }

   /**
    * Check if a XQuery function and its number of arguments 
    * are configured for a particular SQL database system 
    * in this <code>SqlProfileConfig</code> object.
    *  
    * @param name
    *           a XQuery function name.
    * @param argCount
    *           the number of arguments for the XQuery function.
    * @return a boolean value indicating if the XQuery function is configured.
    */

   public boolean isXQueryFunctionConfigured(String name, int argCount)
   {
      assert name != null;
      assert argCount >= 0 || argCount == ARGCOUNT_WILDCARD;

      return isFunctionConfigured (name, argCount, xqueryFunctions);
   }

   /**
    * Set a XQuery operator for a particular SQL database database 
    * system to this <code>SqlProfileConfig</code> object. 
    *  
    * @param name
    *           a XQuery operator name.
    * @param value
    *           the associated value.
    */

   public void setXQueryOperator(String name, String value)
   {
      assert name != null;

      // The value may be null; isXQueryOperatorConfigured still reports the name as configured.
      xqueryOperators.put(name, value);
   }

   /**
    * Retrieve a value for a XQuery operator for a particular 
    * SQL database database system from this <code>SqlProfileConfig</code> 
    * object.
    *  
    * @param name
    *           a XQuery operator name.
    * @return the associated value.
    */
   public String getValueXQueryOperator(String name)
   {
      assert name != null;

      String value = (String) xqueryOperators.get(name);
      return value;
   }

   /**
    * Check if a XQuery operator is configured for a particular SQL database 
    * system in this <code>SqlProfileConfig</code> object.
    *  
    * @param name
    *           a XQuery operator name.
    * @return a boolean value indicating if the XQuery operator is configured.
    */

   public boolean isXQueryOperatorConfigured(String name)
   {
      assert name != null;

      // Operator names are plain String keys, so unlike functions and casts they are matched
      // case-sensitively.
      if (xqueryOperators.containsKey(name)) {
         return true;
      }
      return false;
   }

   /**
    * Set a SQL cast operation for a particular SQL database database 
    * system to this <code>SqlProfileConfig</code> object. 
    *  
    * @param source
    *           the source data type from which cast is to be performed.
    * @param target
    *           the target data type to which cast is to be performed.
    * @param value
    *           the SQL string which performs cast operation.
    */

   public void setSqlCast (String source, String target, String value)
   {
      assert target != null;

      SqlCastConfigKey key = new SqlCastConfigKey(source, target);

      // A null source stores a cast keyed on the target alone. A repeated pair, compared ignoring
      // case, replaces the earlier SQL string.
      sqlCastConfigs.put(key, value);
   }

   /**
    * Retrieve a value for a SQL cast operation for a particular 
    * SQL database database system from this <code>SqlProfileConfig</code> 
    * object. 
    *  
    * @param source
    *           the source data type from which cast is to be performed.
    * @param target
    *           the target data type to which cast is to be performed.
    * @return the SQL string to perform cast operation.
    */

   public String getValueSqlCast(String source, String target)
   {
      assert target != null;

      SqlCastConfigKey key = new SqlCastConfigKey(source, target);

      String value = (String) sqlCastConfigs.get(key);

      return value;
   }

   /**
    * Check if a SQL cast operation is configured for a particular 
    * SQL database system in this <code>SqlProfileConfig</code> object.
    *  
    * @param source
    *           the source data type from which cast is to be performed.
    * @param target
    *           the target data type to which cast is to be performed.
    * @return a boolean value indicating if the SQL cast operation is configured.
    */

   public boolean isSqlCastConfigured(String source, String target)
   {
      assert target != null;

      SqlCastConfigKey key = new SqlCastConfigKey(source, target);

      boolean isConfigured = sqlCastConfigs.containsKey(key);
      return isConfigured;
   }

   /**
    * Set a SQL expression and its number of arguments for a particular 
    * SQL database database system to this <code>SqlProfileConfig</code> 
    * object. 
    *  
    * @param expression
    *           a SQL expression (function) name.
    * @param argCount
    *           the number of arguments for the SQL expression.
    * @param value
    *           the associated value.
    */

   public void setSqlExpression(String expression, int argCount, String value)
   {
      assert expression != null;
      assert argCount >= 0 || argCount == ARGCOUNT_WILDCARD;

      setFunction (expression, argCount, value, sqlExpressions);
   }

   /**
    * Retrieve a value for a SQL expression and its number of arguments 
    * for a particular SQL database database system from this 
    * <code>SqlProfileConfig</code> object. 
    *  
    * @param expression
    *           a SQL expression name.
    * @param argCount
    *           the number of arguments for a SQL expression.
    * @return the associated value.
    */

   public String getValueSqlExpression(String expression, int argCount)
   {
      assert expression != null;
      assert argCount >= 0 || argCount == ARGCOUNT_WILDCARD;

      String value = getValueFunction(expression, argCount, sqlExpressions);
      return value;
   }

   /**
    * Check if a SQL expression and its number of arguments are 
    * configured for a particular SQL database system in this 
    * <code>SqlProfileConfig</code> object.
    *  
    * @param expression
    *           a SQL expression (function) name.
    * @param argCount
    *           the number of arguments for the SQL expression.
    * @return a boolean value indicating if the SQL expression is configured.
    */

   public boolean isSqlExpressionConfigured(String expression, int argCount)
   {
      assert expression != null;
      assert argCount >= 0 || argCount == ARGCOUNT_WILDCARD;

      return isFunctionConfigured(expression, argCount, sqlExpressions);
   }

   /**
    * Set a SQL datatype for a particular SQL database database system 
    * to this <code> SqlProfileConfig</code> object.
    * 
    * @param jdbcDataType
    *           a JDBC data type.
    * @param value
    *           the associated value.
    */

   public void setSqlDataType(String jdbcDataType, String value)
   {
      assert jdbcDataType != null;
      assert value != null;

      // A repeated JDBC type name replaces the earlier value.
      sqlDataTypes.put(jdbcDataType, value);
   }

   /**
    * Retrieve a SQL datatype value for a particular SQL database database 
    * system from this <code>SqlProfileConfig</code> object.
    * 
    * @param jdbcDataType
    *           a JDBC data type name.
    * @return the associated SQL datatype value.
    */

   public String getValueSqlDataType(String jdbcDataType)
   {
      assert jdbcDataType != null;

      String value = (String) sqlDataTypes.get(jdbcDataType);
      return value;
   }

   /**
    * Check if a SQL datatype is configured for a particular SQL database system 
    * in this <code>SqlProfileConfig</code> object.
    *  
    * @param jdbcDataType
    *           a JDBC data type name.
    * @return a boolean value indicating if the SQL datatype is configured.
    */


   public boolean isSqlDataTypeConfigured(String jdbcDataType)
   {
      assert jdbcDataType != null;

      // Data type names are plain String keys and are matched case-sensitively, unlike functions
      // and casts.
      boolean isConfigured = sqlDataTypes.containsKey(jdbcDataType);
      return isConfigured;
   }

   private static void setFunction (
      String name,
      int argCount,
      String value,
      Map functions)
   {
      assert name != null;
      assert argCount >= 0 || argCount == ARGCOUNT_WILDCARD;
      assert functions != null;

      FunctionConfigKey key = new FunctionConfigKey(name, argCount);

      // A repeated name and count, with the name compared ignoring case, replaces the earlier
      // value.
      functions.put(key, value);
   }

   private static String getValueFunction (
      String name,
      int argCount,
      Map functions)
   {
      assert name != null;
      assert argCount >= 0 || argCount == ARGCOUNT_WILDCARD;
      assert functions != null;

      FunctionConfigKey key = new FunctionConfigKey(name, argCount);

      // Returns null both when nothing is configured and when the entry was stored with a null
      // value. Use isFunctionConfigured to tell these apart.
      String value = (String) functions.get(key);
      return value;
   }

   private static boolean isFunctionConfigured (
      String name,
      int argCount,
      Map functions)
   {
      assert name != null;
      assert argCount >= 0 || argCount == ARGCOUNT_WILDCARD;
      assert functions != null;

      FunctionConfigKey key = new FunctionConfigKey(name, argCount);
      return functions.containsKey(key);
   }

   /**
    * Retrieve temporary table name configured for a particular SQL database
    * system. 
    *  
    * @return temporary table name.
    */

   public String getTempTableName()
   {
      return tempTableName;
   }

   /**
    * Set temporary table name for a particular SQL database system 
    * to this <code>SqlProfileConfig</code> object.
    * 
    * @param tempTableName 
    *           a temporary table name.
    */

   public void setTempTableName(String tempTableName)
   {
      assert tempTableName != null;
      // A later call replaces the earlier name.
      this.tempTableName = tempTableName;
   }

   /**
    * Retrieve a <code>ArrayList</code> of table create strings configured for 
    * a particular SQL database system. 
    *  
    * @return table create strings
    */

   public ArrayList getTempTableCreates()
   {
      return tempTableCreates;
   }

   /**
    * Set a temporary table create string for a particular SQL database system 
    * to this <code>SqlProfileConfig</code> object.
    * 
    * @param tempTableCreate 
    *           a temporary table create string.
    */

   public void setTempTableCreates(String tempTableCreate)
   {
      assert tempTableCreate != null;
      // Appends; create statements are kept in the order they were configured.
      this.tempTableCreates.add(tempTableCreate);
   }

   /**
    * Retrieve a <code>ArrayList</code> of table drop strings configured for 
    * a particular SQL database system. 
    *  
    * @return table drop strings
    */

   public ArrayList getTempTableDrops()
   {
      return tempTableDrops;
   }

   /**
    * Set a temporary table drop strings for a particular SQL database system 
    * to this <code>SqlProfileConfig</code> object.
    * 
    * @param tempTableDrop 
    *           a temporary table drop string.
    */

   public void setTempTableDrops(String tempTableDrop)
   {
      assert tempTableDrop != null;
      // Appends; drop statements are kept in the order they were configured.
      this.tempTableDrops.add(tempTableDrop);
   }

   /**
    * Map key for casts. The target type is required and the source may be null. Both are compared
    * ignoring case.
    */
   private static class SqlCastConfigKey {
      private String source;
      private String target;

      SqlCastConfigKey(String source, String target)
      {
         assert target != null;

         this.source = source;
         this.target = target;
      }

      public String toString()
      {
         // For example, "integer varchar", or just "varchar" when the source is null.
         String s = source != null ? source + " " + target : target;
         return s;
      }

      /**
       * Hashes the lower-cased concatenation so that keys differing only in case land in the same
       * bucket, as equals requires. For example, ("INTEGER", "VARCHAR") and ("integer", "varchar")
       * both hash "integervarchar". Different splits such as ("ab", "c") and ("a", "bc") also
       * share that hash, and equals then tells them apart.
       */
      public int hashCode()
      {
         String s =
            source != null
               ? source.toLowerCase() + target.toLowerCase()
               : target.toLowerCase();
         return s.hashCode();
      }

      /**
       * Two keys match when their targets are equal ignoring case and their sources are either
       * both null or both non-null and equal ignoring case. A null source never matches a non-null
       * one, so a target-only cast and a source-specific cast to the same target are separate
       * entries.
       */
      public boolean equals(Object o)
      {
         // Callers must not pass null. The maps in this class never hold a null key, so their
         // lookups never pass one.
         assert o != null;

         if (o instanceof SqlCastConfigKey) {
            SqlCastConfigKey k = (SqlCastConfigKey) o;
            if (this.target.equalsIgnoreCase(k.target)) {
               if (this.source == null) {
                  if (k.source == null) {
                     return true;
                  }
               }
               else {
                  if (k.source != null) {
                     return this.source.equalsIgnoreCase(k.source);
                  }
               }
            }
         }
         return false;
      }
   }

   /**
    * Map key for SQL functions, XQuery functions and SQL expressions. It holds the name, compared
    * ignoring case, and the exact argument count. ARGCOUNT_WILDCARD is just one more count value
    * here.
    */
   private static class FunctionConfigKey {
      private String name;
      private int argCount;

      FunctionConfigKey(String name, int argCount)
      {
         assert name != null;
         assert argCount >= 0 || argCount == ARGCOUNT_WILDCARD;

         this.name = name;
         this.argCount = argCount;
      }

      public String toString()
      {
         // For example, "concat 2", or "concat -1" for the wildcard.
         return this.name + " " + this.argCount;
      }

      /**
       * ("Concat", 2) hashes "concat2", and the wildcard ("Concat", -1) hashes "concat-1". A
       * wildcard entry is therefore its own key, and no lookup in this class falls back from an
       * exact count to it. ("f1", 1) and ("f", 11) share the hash "f11", and equals separates
       * them.
       */
      public int hashCode()
      {
         String s = name.toLowerCase() + argCount;
         return s.hashCode();
      }

      public boolean equals(Object o)
      {
         assert o != null;

         if (o instanceof FunctionConfigKey) {
            FunctionConfigKey k = (FunctionConfigKey) o;
            // Names compare ignoring case and counts compare exactly, which agrees with hashCode.
            return k.argCount == this.argCount && k.name.equalsIgnoreCase(name);
         }
         return false;
      }
   }
}
