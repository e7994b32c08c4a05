package com.qualabex.xquery.config;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fills a <code>SqlProfileConfig</code> from the SAX events of a SQL profile file:
 * <pre>
 * &lt;sqlProfile&gt;
 *   &lt;jdbcDriverClass&gt;org.example.Driver&lt;/jdbcDriverClass&gt;
 *   &lt;options&gt;&lt;converts&gt;cast-as&lt;/converts&gt;&lt;/options&gt;
 *   &lt;sqlDataType jdbcType="DOUBLE"&gt;DOUBLE PRECISION&lt;/sqlDataType&gt;
 *   &lt;sqlFunction name="LENGTH" argCount="1"&gt;CHAR_LENGTH(%ARG1%)&lt;/sqlFunction&gt;
 *   &lt;sqlCast source="VARCHAR" target="DATE"&gt;CAST(%ARG1% AS DATE)&lt;/sqlCast&gt;
 *   &lt;sqlExpression name="sql-like"&gt;%ARG1% LIKE %ARG2%&lt;/sqlExpression&gt;
 *   &lt;xqueryFunction name="fn:lower-case"&gt;LOWER(%ARG1%)&lt;/xqueryFunction&gt;
 *   &lt;xqueryOperator name="op:numeric-mod"&gt;MOD(%ARG1%, %ARG2%)&lt;/xqueryOperator&gt;
 *   &lt;tempTable name="RATEMP"&gt;
 *     &lt;create&gt;CREATE TABLE %TABLE% (%COLS%)&lt;/create&gt;
 *     &lt;drop&gt;DROP TABLE %TABLE%&lt;/drop&gt;
 *   &lt;/tempTable&gt;
 * &lt;/sqlProfile&gt;
 * </pre>
 * Each element inside <code>options</code> sets the option of its own name. A function, cast,
 * expression or operator without text is configured as not supported. Without an argCount
 * attribute an entry serves any argument count, and a cast without a source attribute serves any
 * source type. Element names match without case; namespaces are not looked at.
 */
public class SqlProfileConfigHandler extends DefaultHandler
{
   // Element type constants
   public static final String LABEL_JDBC_DRIVER_CLASS = "jdbcDriverClass";
   public static final String LABEL_OPTIONS = "options";
   public static final String LABEL_SQL_DATA_TYPE = "sqlDataType";
   public static final String LABEL_SQL_FUNCTION = "sqlFunction";
   public static final String LABEL_SQL_CAST = "sqlCast";
   public static final String LABEL_SQL_EXPRESSION = "sqlExpression";
   public static final String LABEL_XQUERY_FUNCTION = "xqueryFunction";
   public static final String LABEL_XQUERY_OPERATOR = "xqueryOperator";
   public static final String LABEL_TEMP_TABLE = "tempTable";
   public static final String LABEL_CREATE = "create";
   public static final String LABEL_DROP = "drop";

   // Attribute constants
   public static final String LABEL_NAME = "name";
   public static final String LABEL_ARG_COUNT = "argCount";
   public static final String LABEL_JDBC_TYPE = "jdbcType";
   public static final String LABEL_SOURCE = "source";
   public static final String LABEL_TARGET = "target";

   private SqlProfileConfig sqlProfileConfig = new SqlProfileConfig();

   private StringBuffer content = null;

   // true between the start and the end of the options element
   private boolean inOptions = false;

   // attributes of the current entry, kept until its end tag supplies the text
   private String name = null;
   private int argCount = SqlProfileConfig.ARGCOUNT_WILDCARD;
   private String source = null;

   public SqlProfileConfigHandler()
   {
      super();
   }

   public void startElement(String namespaceURI,
                            String localName,
                            String qualifiedName,
                            Attributes atts)
      throws SAXException
   {
      // Only the text since the last tag belongs to an element, so the whitespace between
      // elements never reaches a value.
      content = null;

      if (inOptions) {
         return;
      }

      if (localName.equalsIgnoreCase(LABEL_OPTIONS)) {
         inOptions = true;
      }
      else if (localName.equalsIgnoreCase(LABEL_SQL_DATA_TYPE)) {
         name = atts.getValue(LABEL_JDBC_TYPE);
      }
      else if (localName.equalsIgnoreCase(LABEL_SQL_FUNCTION)
               || localName.equalsIgnoreCase(LABEL_SQL_EXPRESSION)
               || localName.equalsIgnoreCase(LABEL_XQUERY_FUNCTION)) {
         name = atts.getValue(LABEL_NAME);
         String count = atts.getValue(LABEL_ARG_COUNT);
         // A non-numeric count throws NumberFormatException, which stops the parse.
         argCount = (count != null)
            ? Integer.parseInt(count.trim())
            : SqlProfileConfig.ARGCOUNT_WILDCARD;
      }
      else if (localName.equalsIgnoreCase(LABEL_XQUERY_OPERATOR)) {
         name = atts.getValue(LABEL_NAME);
      }
      else if (localName.equalsIgnoreCase(LABEL_SQL_CAST)) {
         source = atts.getValue(LABEL_SOURCE);
         name = atts.getValue(LABEL_TARGET);
      }
      else if (localName.equalsIgnoreCase(LABEL_TEMP_TABLE)) {
         String tempTableName = atts.getValue(LABEL_NAME);
         if (tempTableName != null) {
            sqlProfileConfig.setTempTableName(tempTableName);
         }
      }
   }

   public void characters(char[] ch, int start, int length)
      throws SAXException
   {
      // A parser may split one text node into several calls, so the pieces are appended.
      if (content == null) {
         content = new StringBuffer();
      }
      content.append(ch, start, length);
   }

   public void endElement(String namespaceURI,
                          String localName,
                          String qualifiedName)
      throws SAXException
   {
      // An element without text gives null, which marks an entry as not supported.
      String value = null;
      if (content != null) {
         value = content.toString().trim();
         if (value.length() == 0) {
            value = null;
         }
      }
      content = null;

      if (inOptions) {
         if (localName.equalsIgnoreCase(LABEL_OPTIONS)) {
            inOptions = false;
         }
         else {
            // An empty option element sets the empty string, e.g. an empty prefix.
            sqlProfileConfig.addOption(localName, value != null ? value : "");
         }
      }
      else if (localName.equalsIgnoreCase(LABEL_JDBC_DRIVER_CLASS)) {
         sqlProfileConfig.setJdbcDriverClasses(value);
      }
      else if (localName.equalsIgnoreCase(LABEL_SQL_DATA_TYPE)) {
         sqlProfileConfig.setSqlDataType(name, value);
      }
      else if (localName.equalsIgnoreCase(LABEL_SQL_FUNCTION)) {
         sqlProfileConfig.setSqlFunction(name, argCount, value);
      }
      else if (localName.equalsIgnoreCase(LABEL_SQL_EXPRESSION)) {
         sqlProfileConfig.setSqlExpression(name, argCount, value);
      }
      else if (localName.equalsIgnoreCase(LABEL_XQUERY_FUNCTION)) {
         sqlProfileConfig.setXQueryFunction(name, argCount, value);
      }
      else if (localName.equalsIgnoreCase(LABEL_XQUERY_OPERATOR)) {
         sqlProfileConfig.setXQueryOperator(name, value);
      }
      else if (localName.equalsIgnoreCase(LABEL_SQL_CAST)) {
         sqlProfileConfig.setSqlCast(source, name, value);
      }
      else if (localName.equalsIgnoreCase(LABEL_CREATE)) {
         sqlProfileConfig.setTempTableCreates(value);
      }
      else if (localName.equalsIgnoreCase(LABEL_DROP)) {
         sqlProfileConfig.setTempTableDrops(value);
      }
   }

   public SqlProfileConfig getSqlProfileConfig()
   {
      return sqlProfileConfig;
   }

   /**
    * DefaultHandler ignores recoverable errors. Rethrowing makes them stop the parse like fatal
    * errors.
    */
   public void error(SAXParseException e)
      throws SAXException
   {
      throw e;
   }
}
