/*
 * Builds the configuration from a SAX parse: one MediatorConfig, and a list of SqlAdapterConfig
 * objects, each holding a tree of catalogs, schemas, tables, columns, table functions and result
 * sets. startElement creates objects from attributes and attaches them to the most recently opened
 * parent, using a stack of open element names to decide what a table or column element means in
 * its position. characters collects element text into a shared buffer. endElement trims that text,
 * applies it as a setting to the open adapter or the mediator, then clears the buffer and pops the
 * stack. After parsing, iterate, getSqlAdapterConfig and getMediatorConfig read the results; state
 * is never reset, so the adapter list keeps growing across parses.
 */
package com.qualabex.xquery.config;

import com.qualabex.xquery.XQXMLMessage;
import com.qualabex.xquery.util.Message;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extends DefaultHandler, so any SAX callback not overridden here does nothing.
 */
public class SqlAdaptersConfigHandler extends DefaultHandler
{
    /**
     * Looks up message texts by key for the SAXExceptions thrown while reading JDBCConnection
     * attributes.
     */
    static final Message Messages = new Message(XQXMLMessage.class, "message.properties");

    // Element type constants
    public static final String LABEL_XQJCONNECTION             = "XQJConnection";

    /**
     * Mediator setting elements: startElement clears the text buffer for them, and endElement
     * passes their trimmed text to the matching MediatorConfig setter.
     */
    public static final String LABEL_MEDIATOR_DOCUMENTURIRESOLVER = "documentUriResolver";
    public static final String LABEL_MEDIATOR_MODULEURIRESOLVER = "moduleUriResolver";
    public static final String LABEL_MEDIATOR_COLLECTIONURIRESOLVER = "collectionUriResolver";
    public static final String LABEL_MEDIATOR_BASEURI = "baseUri";
    public static final String LABEL_MEDIATOR_COLLATION = "collation";
    public static final String LABEL_MEDIATOR_SPYATTRIBUTES = "spyAttributes";
    public static final String LABEL_MEDIATOR_MAXPOOLEDQUERIES = "maxPooledQueries";
    public static final String LABEL_MEDIATOR_ALLOWJAVAFUNCTIONS = "allowJavaFunctions";

    /**
     * Element and attribute names, all matched case-insensitively; name, alias, targetNamespace,
     * isPrimaryKey, isPseudo, schemaType, xqueryType and sqlType are read as attributes, not
     * elements.
     */
    public static final String LABEL_JDBC_CONNECTION         = "JDBCConnection";
    public static final String LABEL_NAME                       = "name";
    public static final String LABEL_DESCRIPTION                = "description";
    public static final String LABEL_URL                        = "url";
    public static final String LABEL_USER                       = "user";
    public static final String LABEL_PASSWORD                   = "password";
    public static final String LABEL_SQLPROFILE                 = "sqlProfile";
    public static final String LABEL_SQLXMLMAPFOREST            = "forest";
    public static final String LABEL_SQLXMLMAPNILLABLE          = "nillable";
    public static final String LABEL_SQLXMLIDENTIFIERESCAPING   = "identifierEscaping";
    public static final String LABEL_PRAGMA                     = "pragma";
    public static final String LABEL_OPTION                     = "option";
    public static final String LABEL_SITE                       = "site";
    public static final String LABEL_CATALOG                    = "catalog";
    public static final String LABEL_SCHEMA                     = "schema";
    public static final String LABEL_TABLE                      = "table";
    public static final String LABEL_COLUMN                     = "column";
    public static final String LABEL_ISPRIMARYKEY               = "isPrimaryKey";
    public static final String LABEL_ISPSEUDO                   = "isPseudo";
    public static final String LABEL_ALIAS                      = "alias";
    public static final String LABEL_TARGETNAMESPACE            = "targetNamespace";
    public static final String LABEL_SQLXMLMAPPING              = "sqlxmlMapping";
    public static final String LABEL_TEMPTABLE                  = "tempTable";
    public static final String LABEL_XQUERYTYPE                 = "xqueryType";
    public static final String LABEL_SQLTYPE                    = "sqlType";
    public static final String LABEL_TEMPTABLESUFFIX            = "createStmtSuffix";
    public static final String LABEL_SCHEMATYPE                 = "schemaType";
    public static final String LABEL_INCLUDES                   = "includes";
    public static final String LABEL_FUNCTION                   = "tableFunction";
    public static final String LABEL_PARAMETER                  = "parameter";
    public static final String LABEL_RESULTSET                  = "resultSet";
    public static final String LABEL_TRANSACTIONISOLATIONLEVEL  = "transactionIsolationLevel";

    /**
     * Text gathered by characters since the last reset; null means no text arrived, which
     * endElement turns into an empty string.
     */
    protected StringBuffer _content = null;
    
    /**
     * Every adapter in document order; duplicate names are rejected before adding, and the same
     * list is handed to the mediator when XQJConnection closes.
     */
    private ArrayList _sqlAdaptersConfig = new ArrayList();
    private SqlAdapterConfig _sqlAdapterConfig = null;

    /**
     * Created when XQJConnection opens; each adapter created afterwards receives this same object.
     */
    private MediatorConfig _mediatorConfig = null;
    private String _option = null;
    
    /**
     * Most recently opened node of each kind; they are not cleared at end tags, so each new child
     * attaches to the last one of its parent kind opened before it.
     */
    private CatalogConfig _currentCatalog;
    private SchemaConfig _currentSchema;
    private TableConfig _currentTable;
    private ColumnConfig _currentColumn;
    private FunctionConfig _currentFunction;
    private TableConfig _currentResultSet;
    /**
     * Local names of the currently open elements, innermost on top; every start pushes and every
     * end pops, including unrecognised elements.
     */
    private Stack _context = new Stack();
    
    /**
     * SqlAdaptersConfigHandler Constructor
     */
    public SqlAdaptersConfigHandler()
    {
        super();
    }

    public void startElement(String namespaceURI,
                             String localName,
                             String qualifiedName,
                             Attributes atts)
        throws SAXException
    {
        // Read before pushing, so context is the parent element's name, e.g. "table" when a column
        // opens inside a table.
        String context = null;
        if (_context.size() != 0)
            context = (String)_context.peek();
        else
            context = null;
        
        _context.push(localName);
        
        if (localName.equalsIgnoreCase(LABEL_XQJCONNECTION))
        {
            // Java assertions here and below are checked only when the JVM runs with assertions
            // enabled.
            assert (_mediatorConfig == null);
            _mediatorConfig = new MediatorConfig();
        }
        else if (localName.equalsIgnoreCase(LABEL_MEDIATOR_DOCUMENTURIRESOLVER) ||
                 localName.equalsIgnoreCase(LABEL_MEDIATOR_MODULEURIRESOLVER) ||
                 localName.equalsIgnoreCase(LABEL_MEDIATOR_COLLECTIONURIRESOLVER) ||
                 localName.equalsIgnoreCase(LABEL_MEDIATOR_BASEURI) ||
                 localName.equalsIgnoreCase(LABEL_MEDIATOR_COLLATION) ||
                 localName.equalsIgnoreCase(LABEL_MEDIATOR_SPYATTRIBUTES) ||
                 localName.equalsIgnoreCase(LABEL_MEDIATOR_MAXPOOLEDQUERIES) ||
                 localName.equalsIgnoreCase(LABEL_MEDIATOR_ALLOWJAVAFUNCTIONS))
        {
            assert (_mediatorConfig != null);
            // Clears text gathered before this element, such as whitespace after the previous end
            // tag, so only this element's own text becomes the value.
            _content = null;
        }
        else if (localName.equalsIgnoreCase(LABEL_JDBC_CONNECTION))
       {
            assert (_sqlAdaptersConfig != null);
            String name = atts.getValue(LABEL_NAME);
            String targetNamespace = atts.getValue(LABEL_TARGETNAMESPACE);

            // A missing or empty name is rejected; uniqueness is then checked with the exact,
            // case-sensitive comparison of getSqlAdapterConfig.
            if (name == null || name.equalsIgnoreCase(""))
                throw new SAXException(Messages.getMessage("CFG0002"));
            
            // --- check if adapter name is unique ---
            if (!this.isUniqueAdapterName(name))
                throw new SAXException(Messages.getMessage("CFG0003", name));
             
            // Create a new SqlAdapterConfig object and set its attributes
            SqlAdapterConfig sqlAdapterConfig = new SqlAdapterConfig(name, targetNamespace);
            // Uses whatever mediator exists at this point; a JDBCConnection outside an
            // XQJConnection gets null here.
            sqlAdapterConfig.setMediatorConfig(_mediatorConfig);
            // Update the SqlAdaptersConfig object
            _sqlAdapterConfig = sqlAdapterConfig;
            // Added right away, so the uniqueness check for a later JDBCConnection sees this name.
            _sqlAdaptersConfig.add(sqlAdapterConfig);
        }
        else if (localName.equalsIgnoreCase(LABEL_PRAGMA))
            {
             // Only the name is kept; the value comes from the element's text when it closes.
             String name = atts.getValue(LABEL_NAME);
              _option = name;
            }
        else if (localName.equalsIgnoreCase(LABEL_OPTION))
            {
               String name = atts.getValue(LABEL_NAME);
               _option = name;
            }
        else if (localName.equalsIgnoreCase(LABEL_CATALOG))
            {
               String name = atts.getValue(LABEL_NAME);
               String alias = atts.getValue(LABEL_ALIAS);
               String targetNamespace = atts.getValue(LABEL_TARGETNAMESPACE);
               // Requires an open JDBCConnection, because _sqlAdapterConfig is null outside one
               // and addChild would fail.
               _currentCatalog = new CatalogConfig(name,alias, targetNamespace);
               _sqlAdapterConfig.addChild(_currentCatalog);   
            }
        else if (localName.equalsIgnoreCase(LABEL_SCHEMA))
            {
               String name = atts.getValue(LABEL_NAME);
               String alias = atts.getValue(LABEL_ALIAS);
               String targetNamespace = atts.getValue(LABEL_TARGETNAMESPACE);
               _currentSchema = new SchemaConfig(name,alias, targetNamespace);
               // Attaches to the last catalog opened, so a schema must follow a catalog start.
               _currentCatalog.addChild(_currentSchema);
            }
        else if (localName.equalsIgnoreCase(LABEL_TABLE))
            {
            // A table under a schema defines a table; under includes it only names one, e.g.
            // includes with table name "T" adds "T" to the current schema's include list without
            // creating a TableConfig.
            if (context == null)
            {
                assert (false);
            }
            else if (context.equalsIgnoreCase(LABEL_SCHEMA))
             {
               String name = atts.getValue(LABEL_NAME);
               String alias = atts.getValue(LABEL_ALIAS);
               String targetNamespace = atts.getValue(LABEL_TARGETNAMESPACE);
               _currentTable = new TableConfig(name,alias, targetNamespace);
               _currentSchema.addChild(_currentTable);   
            }
            else if (context.equalsIgnoreCase(LABEL_INCLUDES))
            {
               String name = atts.getValue(LABEL_NAME);
               _currentSchema.addInclude(name);
            }
            else
                assert (false);
            }
        else if (localName.equalsIgnoreCase(LABEL_COLUMN))
            {
            // A column means four different things depending on its parent: a table column, an
            // include entry, a result set column, or a temp-table type mapping.
            if (context == null)
            {
                assert (false);
            }
            else if (context.equalsIgnoreCase(LABEL_TABLE))
             {
               String name = atts.getValue(LABEL_NAME);
               String alias = atts.getValue(LABEL_ALIAS);
               _currentColumn = new ColumnConfig(name, alias);
               _currentTable.addChild(_currentColumn);
               String isPrimaryKey = atts.getValue(LABEL_ISPRIMARYKEY);
               // Only the literal "true", in any case, sets the flag; an absent attribute or any
               // other value leaves the column's default.
               if (null != isPrimaryKey && isPrimaryKey.equalsIgnoreCase("true"))
               {
                   _currentColumn.setPrimaryKey(true);
               }
               // schemaType is stored only when present; the ColumnConfig is otherwise left as
               // built.
               String sqlxmlType = atts.getValue(LABEL_SCHEMATYPE);
               if (sqlxmlType != null)
               {
                   _currentColumn.setSchemaType(sqlxmlType);
               }
            }
            else if (context.equalsIgnoreCase(LABEL_INCLUDES))
            {
               String name = atts.getValue(LABEL_NAME);
               // Names a column to include on the last table opened, without creating a
               // ColumnConfig.
               _currentTable.addInclude(name);
            }
            else if (context.equalsIgnoreCase(LABEL_RESULTSET))
            {
                String name = atts.getValue(LABEL_NAME);
                String alias = atts.getValue(LABEL_ALIAS);
                _currentColumn = new ColumnConfig(name, alias);
                // Result set columns attach to the result set opened last; isPseudo is read only
                // in this branch, not for table columns.
                _currentResultSet.addChild(_currentColumn);
                String isPrimaryKey = atts.getValue(LABEL_ISPRIMARYKEY);
                if (null != isPrimaryKey && isPrimaryKey.equalsIgnoreCase("true"))
                {
                    _currentColumn.setPrimaryKey(true);
                }
                String isPseudo = atts.getValue(LABEL_ISPSEUDO);
                if (null != isPseudo && isPseudo.equalsIgnoreCase("true"))
                {
                    _currentColumn.setPseudo(true);
                }
                String sqlxmlType = atts.getValue(LABEL_SCHEMATYPE);
                if (sqlxmlType != null)
                {
                    _currentColumn.setSchemaType(sqlxmlType);
                }
            }
            else if (context.equalsIgnoreCase(LABEL_TEMPTABLE))
            {
                // Under tempTable a column defines no column object; it records on the adapter
                // which SQL type stands for an XQuery type.
                String xqueryType = atts.getValue(LABEL_XQUERYTYPE);
                String sqlType = atts.getValue(LABEL_SQLTYPE);
                _sqlAdapterConfig.setTempTableColumn(xqueryType, sqlType);
            }
            else
                assert (false);
            }
        else if (localName.equalsIgnoreCase(LABEL_FUNCTION))
            {
                       String name = atts.getValue(LABEL_NAME);
               String alias = atts.getValue(LABEL_ALIAS);
               String targetNamespace = atts.getValue(LABEL_TARGETNAMESPACE);
               _currentFunction = new FunctionConfig(name,alias, targetNamespace);
               // Table functions attach to the last schema opened, like tables.
               _currentSchema.addChild(_currentFunction);
            }

        else if (localName.equalsIgnoreCase(LABEL_RESULTSET))
        {
            // The alias of this element is used as the result set's name as well
            String alias = atts.getValue(LABEL_ALIAS);
            // The alias serves as both name and alias, with no target namespace; the result set
            // becomes a child of the last function opened.
            _currentResultSet = new TableConfig(alias, alias, null);
            _currentFunction.addChild(_currentResultSet);
        }
        else if (localName.equalsIgnoreCase(LABEL_TEMPTABLE))
        {
           // Marks the adapter as having a temp table before its column children add type
           // mappings.
           _sqlAdapterConfig.setTempTable();
           
        }
    }
    
    public void characters(char[] ch,
                           int start,
                           int length)
        throws SAXException
    {
        // A parser may split one element's text over several calls, so pieces are appended rather
        // than replacing earlier ones.
        String buffer = new String(ch, start, length);
        if( _content == null ) _content = new StringBuffer();
        _content.append( buffer );
    }

    public void endElement(String namespaceURI,
                           String localName,
                           String qualifiedName)
        throws SAXException
    {
        String content = null;
        if (_content != null)
        {
          // Trimming drops whitespace gathered between tags since the last reset, e.g. "\n  jdbc:x
          // \n" becomes "jdbc:x".
          content = _content.toString().trim();
        }
        else
        {
          // An element with no text gives an empty string, so content is never null below and
          // setters receive "" for empty elements.
          content = "";
        }
        
        if (localName.equalsIgnoreCase(LABEL_XQJCONNECTION))
        {
            assert (_mediatorConfig != null);
            // Done at the end tag, by which point every JDBCConnection inside XQJConnection has
            // been added to the list.
            _mediatorConfig.setSqlAdaptersConfig(_sqlAdaptersConfig);
        }
        else if (localName.equalsIgnoreCase(LABEL_MEDIATOR_DOCUMENTURIRESOLVER))
        {
            assert (_mediatorConfig != null);
            _mediatorConfig.setDocumentUriResolver(content);
        }
        else if (localName.equalsIgnoreCase(LABEL_MEDIATOR_MODULEURIRESOLVER))
        {
            assert (_mediatorConfig != null);
            _mediatorConfig.setModuleUriResolver(content);
        }
        else if (localName.equalsIgnoreCase(LABEL_MEDIATOR_COLLECTIONURIRESOLVER))
        {
            assert (_mediatorConfig != null);
            _mediatorConfig.setCollectionUriResolver(content);
        }
        else if (localName.equalsIgnoreCase(LABEL_MEDIATOR_BASEURI))
        {
            assert (_mediatorConfig != null);
            _mediatorConfig.setBaseUri(content);
        }
        else if (localName.equalsIgnoreCase(LABEL_MEDIATOR_COLLATION))
        {
            assert (_mediatorConfig != null);
            _mediatorConfig.setCollation(content);
        }
        else if (localName.equalsIgnoreCase(LABEL_MEDIATOR_SPYATTRIBUTES))
        {
            assert (_mediatorConfig != null);
            _mediatorConfig.setSpyAttributes(content);
        }
        else if (localName.equalsIgnoreCase(LABEL_MEDIATOR_MAXPOOLEDQUERIES))
        {
            assert (_mediatorConfig != null);
            // parseInt throws NumberFormatException on empty or non-numeric text; e.g. " 20 " is
            // trimmed to "20" and gives 20.
            _mediatorConfig.setMaxPooledQueries(Integer.parseInt(content));
        }
        else if (localName.equalsIgnoreCase(LABEL_MEDIATOR_ALLOWJAVAFUNCTIONS))
        {
            assert (_mediatorConfig != null);
            // Boolean.valueOf gives true only for "true" in any case; "", "yes" or "1" all give
            // false.
            _mediatorConfig.setAllowJavaFunctions(Boolean.valueOf(content));
        }
        else if (localName.equalsIgnoreCase(LABEL_JDBC_CONNECTION))
        {
            assert (_sqlAdaptersConfig != null);
            assert (_sqlAdapterConfig != null);
            // The adapter attributes have already been processed 
            _sqlAdapterConfig = null;
        }
        else if (localName.equalsIgnoreCase(LABEL_DESCRIPTION))
        {
            assert (_sqlAdaptersConfig != null);
            assert (_sqlAdapterConfig != null);
            // content is never null at this point, so the description is always set, possibly to
            // "".
            if (content != null)
                _sqlAdapterConfig.setDescription(content);
        }
        else if (localName.equalsIgnoreCase(LABEL_URL))
        {
            assert (_sqlAdaptersConfig != null);
            assert (_sqlAdapterConfig != null);
            assert (content != null);
            _sqlAdapterConfig.setUrl(content);
        }
        else if (localName.equalsIgnoreCase(LABEL_USER))
        {
            assert (_sqlAdaptersConfig != null);
            assert (_sqlAdapterConfig != null);
            assert (content != null);
            _sqlAdapterConfig.setUser(content);
        }
        else if (localName.equalsIgnoreCase(LABEL_PASSWORD))
        {
            assert (_sqlAdaptersConfig != null);
            assert (_sqlAdapterConfig != null);
            assert (content != null);
            _sqlAdapterConfig.setPassword(content);
        }
        else if (localName.equalsIgnoreCase(LABEL_SQLPROFILE))
        {
            assert (_sqlAdaptersConfig != null);
            assert (_sqlAdapterConfig != null);
            assert (content != null);
            _sqlAdapterConfig.setSQLProfileUri(content);
        }
        else if (localName.equalsIgnoreCase(LABEL_SQLXMLMAPFOREST))
        {
            assert (_sqlAdaptersConfig != null);
            assert (_sqlAdapterConfig != null);
            assert (content != null);
            assert (content.equalsIgnoreCase("true") || 
                    content.equalsIgnoreCase("false"));
            // Any case of "true" gives true; every other text gives false.
            _sqlAdapterConfig.setSQLXMLForrestMap(content.equalsIgnoreCase("true") ? true : false);
        }
        else if (localName.equalsIgnoreCase(LABEL_SQLXMLIDENTIFIERESCAPING))
        {
            assert (_sqlAdaptersConfig != null);
            assert (_sqlAdapterConfig != null);
            assert (content != null);
            assert (content.equalsIgnoreCase("none")
                    || content.equalsIgnoreCase("partial")
                    || content.equalsIgnoreCase("full"));
        	
            // The text is passed as written, so "Partial" keeps its capitals.
            _sqlAdapterConfig.setSQLXMLIdentifierMap(content);
        }
        else if (localName.equalsIgnoreCase(LABEL_PRAGMA))
        {
            assert (_option != null);
            assert (content != null);
            if (_sqlAdapterConfig != null)
            {
                assert (_sqlAdaptersConfig != null);
                _sqlAdapterConfig.addOption(_option, content);
            }
            else
            {
                assert (_mediatorConfig != null);
                _mediatorConfig.addOption(_option, content);
            }
        }
        else if (localName.equalsIgnoreCase(LABEL_OPTION))
        {
            assert (_option != null);
            assert (content != null);
            if (_sqlAdapterConfig != null)
            {
                assert (_sqlAdaptersConfig != null);
                _sqlAdapterConfig.addOption(_option, content);
            }
            else
            {
                assert (_mediatorConfig != null);
                _mediatorConfig.addOption(_option, content);
            }
        }
        else if (localName.equalsIgnoreCase(LABEL_TEMPTABLESUFFIX))
        {
        	assert (_sqlAdapterConfig != null);
            assert (content != null);
            // Stored as text for the adapter's temp table create statement.
            _sqlAdapterConfig.setTempTableCreateSuffix(content);
        }
        else if (localName.equalsIgnoreCase(LABEL_TRANSACTIONISOLATIONLEVEL))
        {
            assert (_sqlAdapterConfig != null);
            assert (content != null);
            // -1 remains for any text matching none of the five names below; matching ignores
            // case, so "READCOMMITTED" yields Connection.TRANSACTION_READ_COMMITTED.
            int JdbcIsolationValue = -1;
            if (content.equalsIgnoreCase("none"))
                JdbcIsolationValue = Connection.TRANSACTION_NONE;
            else
                if (content.equalsIgnoreCase("readCommitted"))
                    JdbcIsolationValue = Connection.TRANSACTION_READ_COMMITTED;
                else
                    if (content.equalsIgnoreCase("readUncommitted"))
                        JdbcIsolationValue = Connection.TRANSACTION_READ_UNCOMMITTED; 
                    else
                        if (content.equalsIgnoreCase("repeatableRead"))
                            JdbcIsolationValue = Connection.TRANSACTION_REPEATABLE_READ;
                        else
                           if (content.equalsIgnoreCase("serializable"))
                               JdbcIsolationValue = Connection.TRANSACTION_SERIALIZABLE;
            assert(JdbcIsolationValue != -1);
            _sqlAdapterConfig.setTransactionIsolationLevel(JdbcIsolationValue);
        }
    
        // --- reset cache ---
        _content = null;
        
        // Matches the push in startElement so the next start tag sees its true parent.
        _context.pop();
    }

    /**
     * Yields the adapters in the order their JDBCConnection elements appeared.
     */
    public Iterator iterate()
    {
        assert(_sqlAdaptersConfig != null);
        return _sqlAdaptersConfig.iterator(); 
    }
    
    public SqlAdapterConfig getSqlAdapterConfig(String name)
    {
        assert(name != null);
        assert(_sqlAdaptersConfig != null);
        SqlAdapterConfig sqlAdapter;
        int i, size;

        size = _sqlAdaptersConfig.size();
        for (i = 0; i < size; i++)
        {
            sqlAdapter = (SqlAdapterConfig)_sqlAdaptersConfig.get(i);
            // compareTo is case-sensitive, so "db" and "DB" are different adapters; the first
            // match wins and null means no adapter has that name.
            if (sqlAdapter.getName().compareTo(name) == 0)
                return sqlAdapter;
        }
        return null;
    }
    
    public MediatorConfig getMediatorConfig()
    {
        // Null until an XQJConnection start tag has been parsed.
        assert(_mediatorConfig != null);
        return _mediatorConfig; 
    }
    
    /**
     * A linear scan through getSqlAdapterConfig, so each new adapter costs one pass over those
     * already read.
     */
    private boolean isUniqueAdapterName(String name)
    {
        assert (name != null);
        if (this.getSqlAdapterConfig(name) != null)
            return false;
        return true;
    }

    public void error(SAXParseException e)
        throws SAXException
    {
        // DefaultHandler ignores recoverable errors; rethrowing makes such an error abort the
        // parse instead.
        throw e;
    }

}
