package com.qualabex.xquery.xqj;

import com.qualabex.xquery.config.SqlAdapterConfig;
import com.qualabex.xquery.config.SqlAdapterConfigBuilder;
import com.qualabex.xquery.util.KeyValueParser;
import com.qualabex.xquery.util.Message;
import com.qualabex.xquery.util.XMLWriter;
import com.qualabex.xquery.util.XQueryException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;

import javax.xml.xquery.XQException;

/**
 * JDBC connection settings, backed by a <code>SqlAdapterConfig</code>.
 */
public class DDXQJDBCConnection {
    /**
     * Seeded from the clock at class load; used only to build names for configurations that are
     * created on demand.
     */
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * These constants are the property names accepted by setProperty and getProperty, matched
     * case-insensitively; the JNDI factory also uses them as reference address types.
     */
    public static final String URL = "url";
    public static final String USER = "user";
    public static final String PASSWORD = "password";

    public static final String OPTIONS = "options";
    public static final String NAME = "name";
    public static final String SQLXMLFOREST = "sqlXmlForest";
    public static final String SQLXMLIDENTIER = "sqlXmlIdentifierEscaping";
    public static final String ISOLATIONLEVEL = "transactionIsolationLevel";
    public static final String TEMPTABLESUFFIX = "tempTableSuffix";
    public static final String TEMPTABLECOLUMNS = "tempTableColumns";
    public static final String SQLPROFILE = "sqlProfile";

    /**
     * Every name that setProperty and getProperty accept should appear here, because this list
     * feeds both the near-match suggestion for unknown names and getSupportedPropertyNames.
     */
    private static final String[] properties = new String[] {
            URL, NAME, OPTIONS, USER, PASSWORD,
            SQLXMLIDENTIER, ISOLATIONLEVEL, TEMPTABLESUFFIX, TEMPTABLECOLUMNS,
            SQLXMLFOREST, SQLPROFILE
    };

    /**
     * The config and its builder are always created together, and the builder writes into this
     * same config, so a getter sees a value right after the matching setter.
     */
    private transient SqlAdapterConfig sqlAdapterCfg;
    private transient SqlAdapterConfigBuilder sqlAdapterCfgBuilder;
    /**
     * The options and temp-table-column strings are kept raw here and reach the config only when
     * parseCachedValues runs; until then the config keeps its previous values.
     */
    private transient String _cachedOptions = null;
    private transient String _cachedTempTableColumns = null;

    /**
     * Creates a new instance with the given name.
     * 
     * @param name
     *            The name of the data source.
     */
    public DDXQJDBCConnection(String name) {
        sqlAdapterCfg = new SqlAdapterConfig(name, null);
        sqlAdapterCfgBuilder = new SqlAdapterConfigBuilder(sqlAdapterCfg);
    }

    /**
     * Leaves the config null; the first getter or setter that calls ensureSqlAdapterConfiguration
     * creates it under a generated name.
     */
    public DDXQJDBCConnection() {
    }

    /**
     * Creates a new instance with a provided <code>SQLAdapterConfig</code>
     * configuration object.
     * 
     * @param sqlAdapterCfg
     *            The configuration object to associate with this data source.
     */
    DDXQJDBCConnection(SqlAdapterConfig sqlAdapterCfg) {
        this.sqlAdapterCfg = sqlAdapterCfg;
        this.sqlAdapterCfgBuilder = new SqlAdapterConfigBuilder(sqlAdapterCfg);
    }

    /**
     * Creates the config lazily under the name "jdbc" plus a random int, such as "jdbc-1534" for a
     * negative draw. These names are not checked for uniqueness. The builder is rebuilt in the
     * same step so that it never points at a different config.
     */
    private void ensureSqlAdapterConfiguration() {
        if (sqlAdapterCfg == null) {
            sqlAdapterCfg = new SqlAdapterConfig("jdbc".concat(Integer.toString(random.nextInt())), null);
            sqlAdapterCfgBuilder = new SqlAdapterConfigBuilder(sqlAdapterCfg);
        }
    }

    public String getName() {
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg.getName();
    }

    public void setName(String name) {
        ensureSqlAdapterConfiguration();
        sqlAdapterCfg.setName(name);
    }

    public String getUser() {
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg.getUser();
    }

    public void setUser(String user) {
        ensureSqlAdapterConfiguration();
        sqlAdapterCfgBuilder.setUser(user);
    }

    /**
     * Gets the current password property.
     * 
     * @return The password property.
     */
    public String getPassword() {
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg.getPassword();
    }

    public void setPassword(String password) {
        ensureSqlAdapterConfiguration();
        sqlAdapterCfgBuilder.setPassword(password);
    }

    public void setSqlProfile(String sqlProfile) {
        ensureSqlAdapterConfiguration();
        sqlAdapterCfgBuilder.setSQLProfileUri(sqlProfile);
    }

    public String getSqlProfile() {
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg.getSQLProfileUri();
    }

    /**
     * Gets the current URL property.
     * 
     * @return The URL property.
     */
    public String getUrl() {
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg.getUrl();
    }

    /**
     * Specifies the JDBC URL to use when constructing the database connection
     * for this configuration.
     * The syntax of the URL depends on the underlying JDBC driver being used.
     * 
     * @param url
     *            The JDBC connection URL.
     * @see java.sql.DriverManager#getConnection(String)
     */
    public void setUrl(String url) {
        ensureSqlAdapterConfiguration();
        sqlAdapterCfgBuilder.setUrl(url);
    }

    /**
     * Gets the JDBC connection options.
     * 
     * @return A String representation of the options.
     */
    public String getOptions() {
        // Returns only the cached raw string, or null if none was set, and never creates the
        // config. After parsing, it changes only through setOptions or cacheValuesFromConfig.
        return _cachedOptions;
    }

    /**
     * Specifies options used when creating a JDBC connection to
     * the underlying JDBC data source.
     * <p>
     * The string is only stored here; it is parsed by
     * {@link #parseCachedValues()}, which reports an invalid format.
     * 
     * @param options
     *            A string containing options in a key/value format.
     */
    public void setOptions(String options) {
        // No validation here, so a malformed string is accepted and fails later, in
        // parseCachedValues or writeAsXML.
        this._cachedOptions = options;
    }

    public void setSqlXmlForest(boolean forest) {
        ensureSqlAdapterConfiguration();
        sqlAdapterCfgBuilder.setSQLXMLForrestMap(forest);
    }

    public boolean getSqlXmlForest() {
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg.getSQLXMLForrestMap();
    }

    /**
     * Sets the SqlXmlIdentifierMap property of the SQLAdapterConfig object.
     * A <code>null</code> value selects the default identifier map.
     * 
     * @param escaping
     *            A string representation of the identifier escaping.
     */
    public void setSqlXmlIdentifierEscaping(String escaping) {
        ensureSqlAdapterConfiguration();
        // Null is replaced by the config's default map, so the escaping cannot be cleared to null
        // through this setter.
        if (escaping == null) {
            escaping = SqlAdapterConfig.defaultSqlxmlIdentifierMap();
        }
        sqlAdapterCfgBuilder.setSQLXMLIdentifierMap(escaping);
    }

    /**
     * Gets the current sqlxml identifier escaping.
     * 
     * @return A String representation of the escaping.
     */
    public String getSqlXmlIdentifierEscaping() {
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg.getSQLXMLIdentifierMap();
    }

    public void setTransactionIsolationLevel(int level) {
        ensureSqlAdapterConfiguration();
        sqlAdapterCfgBuilder.setTransactionIsolationLevel(level);
    }

    /**
     * Gets the current TransactionIsolationLevel.
     * 
     * @return The Transaction Isolation Level.
     */
    public int getTransactionIsolationLevel() {
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg.getTransactionIsolationLevel();
    }

    public void setTempTableSuffix(String suffix) {
        ensureSqlAdapterConfiguration();
        sqlAdapterCfgBuilder.setTempTableCreateSuffix(suffix);
    }

    public String getTempTableSuffix() {
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg.getTempTableCreateSuffix();
    }

    /**
     * Specifies the SQL column definitions used for temporary database tables.
     * The string is only stored here; it is parsed by
     * {@link #parseCachedValues()}.
     * 
     * @param columns
     *            The SQL column definition.
     */
    public void setTempTableColumns(String columns) {
        // Like setOptions, this only stores the string; no parsing or validation happens until
        // parseCachedValues.
        _cachedTempTableColumns = columns;
    }

    public String getTempTableColumns() {
        return _cachedTempTableColumns;
    }

    /**
     * Returns a <code>String</code> array of all property names accepted by
     * {@link com.qualabex.xquery.xqj.DDXQJDBCConnection#setProperty(String,String)}.
     * 
     * @return A <code>String</code> array.
     */
    public String[] getSupportedPropertyNames() {
        return properties;
    }

    /**
     * Sets a property value by a simple name.
     * 
     * @param name
     *            The name of the property to set.
     * @param value
     *            The value to set the property to.
     * @throws javax.xml.xquery.XQException
     *             If <code>name</code> is unrecognized (case insensitive).
     */
    public void setProperty(String name, String value) throws XQException {
        // The name must be non-null, but the value is passed through as given, null included.
        Util.checkNullParam(name);
        if (URL.equalsIgnoreCase(name)) {
            this.setUrl(value);
        } else if (NAME.equalsIgnoreCase(name)) {
            this.setName(value);
        } else if (USER.equalsIgnoreCase(name)) {
            this.setUser(value);
        } else if (PASSWORD.equalsIgnoreCase(name)) {
            this.setPassword(value);
        } else if (SQLXMLIDENTIER.equalsIgnoreCase(name)) {
            this.setSqlXmlIdentifierEscaping(value);
        } else if (ISOLATIONLEVEL.equalsIgnoreCase(name)) {
            // The string is converted by propertyInteger, with the config's default isolation
            // level as the fallback argument.
            this.setTransactionIsolationLevel(DDXQDataSource.propertyInteger(name, value,
                    SqlAdapterConfig.defaultTransactionIsolationLevel()));
        } else if (TEMPTABLESUFFIX.equalsIgnoreCase(name)) {
            this.setTempTableSuffix(value);
        } else if (SQLXMLFOREST.equalsIgnoreCase(name)) {
            // The string is converted by propertyBoolean, with the config's default forest setting
            // as the fallback argument.
            this.setSqlXmlForest(
                    DDXQDataSource.propertyBoolean(name, value, SqlAdapterConfig.defaultSqlxmlForrestMap()));
        } else if (SQLPROFILE.equalsIgnoreCase(name)) {
            this.setSqlProfile(value);
        } else if (OPTIONS.equalsIgnoreCase(name)) {
            this.setOptions(value);
        } else if (TEMPTABLECOLUMNS.equalsIgnoreCase(name)) {
            this.setTempTableColumns(value);
        } else {
            // For an unknown name, the lowercased name is compared with the supported names using
            // threshold 4. A close match gives XQJ0068 carrying the suggestion; otherwise XQJ0018
            // is raised.
            String alternative = (String) Message.getBestMatch(name.toLowerCase(), Arrays.asList(properties), 4);
            if (alternative != null) {
                throw Util.createXQException("XQJ0068", new String[] { name, alternative });
            } else {
                throw Util.createXQException("XQJ0018", new String[] { name });
            }
        }
    }

    /**
     * Gets a value by its simple name.
     * 
     * @param name
     *            The name of the property (case insensitive) to retrieve.
     * @return result
     *         The string representation of the value.
     * @throws javax.xml.xquery.XQException
     *             If <code>name</code> is unrecognized (case insensitive).
     */
    public String getProperty(String name) throws XQException {
        Util.checkNullParam(name);
        if (URL.equalsIgnoreCase(name)) {
            return this.getUrl();
        } else if (NAME.equalsIgnoreCase(name)) {
            return this.getName();
        } else if (USER.equalsIgnoreCase(name)) {
            return this.getUser();
        } else if (PASSWORD.equalsIgnoreCase(name)) {
            return this.getPassword();
        } else if (SQLXMLIDENTIER.equalsIgnoreCase(name)) {
            return this.getSqlXmlIdentifierEscaping();
        } else if (ISOLATIONLEVEL.equalsIgnoreCase(name)) {
            // Non-string values are returned as text, so an int level becomes its decimal form,
            // such as "2".
            return Integer.toString(this.getTransactionIsolationLevel());
        } else if (TEMPTABLESUFFIX.equalsIgnoreCase(name)) {
            return this.getTempTableSuffix();
        } else if (SQLXMLFOREST.equalsIgnoreCase(name)) {
            return Boolean.toString(this.getSqlXmlForest());
        } else if (SQLPROFILE.equalsIgnoreCase(name)) {
            return this.getSqlProfile();
        } else if (OPTIONS.equalsIgnoreCase(name)) {
            // Options and temp table columns return the cached strings, not values read back from
            // the config.
            return this.getOptions();
        } else if (TEMPTABLECOLUMNS.equalsIgnoreCase(name)) {
            return this.getTempTableColumns();
        } else {
            // The unknown-name handling mirrors setProperty, so both methods report the same
            // errors for the same name.
            String alternative = (String) Message.getBestMatch(name.toLowerCase(), Arrays.asList(properties), 4);
            if (alternative != null) {
                throw Util.createXQException("XQJ0068", new String[] { name, alternative });
            } else {
                throw Util.createXQException("XQJ0018", new String[] { name });
            }
        }
    }

    public void setProperties(Properties props) throws XQException {
        Util.checkNullParam(props);
        // Keys are applied in the Hashtable's unspecified order, and a key that is not a String
        // raises ClassCastException. The first unknown name throws and leaves the earlier keys
        // already applied. Defaults of props are not enumerated, though getProperty would return
        // them for a listed key.
        Enumeration enumeration = props.keys();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            setProperty(key, props.getProperty(key));
        }
    }

    /**
     * Outputs a XML representation of this connection.
     * 
     * @param xmlw
     *            The <code>XMLWriter</code> to receive the output.
     */
    void writeAsXML(XMLWriter xmlw) throws IOException {
        ensureSqlAdapterConfiguration();
        // Cached strings must be applied before serializing, or the output would hold stale
        // options and columns. A parse failure comes out here as an IOException.
        parseCachedValuesForIO();
        sqlAdapterCfg.serialize(xmlw);

        xmlw.flush();
    }

    SqlAdapterConfig getSqlAdapterConfig() {
        ensureSqlAdapterConfiguration();
        return sqlAdapterCfg;
    }

    /**
     * Same as {@link #parseCachedValues()}, but reports a parse failure as an
     * <code>IOException</code>.
     */
    void parseCachedValuesForIO() throws IOException {
        try {
            parseCachedValues();
        } catch (XQException e) {
            // Only the message is copied into the IOException; the original XQException is kept as
            // its cause.
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * Parses the cached options and temp table columns strings and applies
     * them to the internal SQLAdapterConfiguration.
     * 
     * @throws XQException
     *             If the supplied string could not be parsed.
     */
    void parseCachedValues() throws XQException {
        ensureSqlAdapterConfiguration();

        // A null cache leaves the config's options untouched, while a non-null one replaces them
        // all. The parser is built before clearOptions, so if its constructor throws, the existing
        // options survive.
        if (_cachedOptions != null) {
            try {
                // Options are parsed with the case-sensitive control; temp table columns use
                // DEFAULT_CONTROL.
                KeyValueParser parser = new KeyValueParser(_cachedOptions, KeyValueParser.DEFAULT_CONTROL_CASESENSITIVE);

                sqlAdapterCfgBuilder.clearOptions();
                Iterator iterator = parser.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    sqlAdapterCfgBuilder.addOption(key, parser.get(key));
                }
            } catch (XQueryException e) {
                // Option parse errors become DS0008 and column parse errors become DS0009, each
                // carrying the raw parser message and keeping the parser exception as the cause.
                XQException xqe = Util.createXQException("DS0008", new Object[] { e.getRawMessage() });
                xqe.initCause(e);
                throw xqe;
            }
        }
        if (_cachedTempTableColumns != null) {
            try {
                KeyValueParser parser = new KeyValueParser(_cachedTempTableColumns, KeyValueParser.DEFAULT_CONTROL);

                // setTempTable is called before any column is added, so the columns from this
                // string are applied after it rather than before.
                sqlAdapterCfgBuilder.setTempTable();
                Iterator iterator = parser.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    sqlAdapterCfgBuilder.setTempTableColumn(key, parser.get(key));
                }
            } catch (XQueryException e) {
                XQException xqe = Util.createXQException("DS0009", new Object[] { e.getRawMessage() });
                xqe.initCause(e);
                throw xqe;
            }
        }
    }

    /**
     * Re-synchronizes the caches stored in this configuration state
     * with the internal SQLAdapterConfiguration.
     */
    void cacheValuesFromConfig() {
        // The inverse of parseCachedValues: the caches are overwritten with strings built from the
        // config, and any unparsed strings set earlier are discarded.
        _cachedOptions = DDXQDataSource.PropertiesToString(sqlAdapterCfg.getOptions());
        _cachedTempTableColumns = DDXQDataSource.PropertiesToString(sqlAdapterCfg.getTempTable());
    }
}
