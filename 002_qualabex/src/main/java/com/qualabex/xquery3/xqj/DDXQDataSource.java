package com.qualabex.xquery3.xqj;

import com.qualabex.xquery.config.MediatorConfig;
import com.qualabex.xquery.config.MediatorConfigBuilder;
import com.qualabex.xquery.config.SqlAdapterConfig;
import com.qualabex.xquery.util.KeyValueParser;
import com.qualabex.xquery.util.Message;
import com.qualabex.xquery.util.XMLWriter;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery3.XQConnection;
import com.qualabex.xquery3.XQDataSource;
import com.qualabex.xquery3.XQException;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * XQJ data source backed by a MediatorConfig and a list of DDXQJDBCConnection entries. Entry 0 is
 * the target of the single-connection properties such as jdbcUrl and user. It serializes, and
 * binds to JNDI, as the XML configuration.
 */
public class DDXQDataSource implements XQDataSource, Externalizable, Referenceable {
    @SuppressWarnings("UnusedDeclaration")
    private static final long serialVersionUID = 0x3000L;

    public static final String BASEURI = "baseUri";
    public static final String JDBCURL = "jdbcUrl";
    public static final String JDBCNAME = "jdbcName";
    public static final String JDBCOPTIONS = "jdbcOptions";
    public static final String COLLATION = "collation";
    public static final String OPTIONS = "options";
    public static final String SPYATTRIBUTES = "spyAttributes";
    public static final String DOCUMENTURIRESOLVER = "documentUriResolver";
    public static final String MODULEURIRESOLVER = "moduleUriResolver";
    public static final String COLLECTIONURIRESOLVER = "collectionUriResolver";
    public static final String UPDATINGURIRESOLVER = "updatingUriResolver";
    public static final String MAXPOOLEDQUERIES = "maxPooledQueries";
    public static final String ALLOWJAVAFUNCTIONS = "allowJavaFunctions";
    public static final String USER = "user";
    public static final String PASSWORD = "password";
    public static final String JDBCSQLXMLFOREST = "jdbcSqlXmlForest";
    public static final String JDBCSQLXMLIDENTIER = "jdbcSqlXmlIdentifierEscaping";
    public static final String JDBCISOLATIONLEVEL = "jdbcTransactionIsolationLevel";
    public static final String JDBCTEMPTABLESUFFIX = "jdbcTempTableSuffix";
    public static final String JDBCTEMPTABLECOLUMNS = "jdbcTempTableColumns";
    public static final String JDBCCONNECTIONS = "jdbcConnections";
    public static final String JDBCSQLPROFILE = "jdbcSqlProfile";

    /**
     * The set of known properties.
     */
    private static final String[] properties = {
            BASEURI, JDBCURL, JDBCNAME, JDBCOPTIONS, COLLATION, OPTIONS, SPYATTRIBUTES,
            DOCUMENTURIRESOLVER, MODULEURIRESOLVER, UPDATINGURIRESOLVER, MAXPOOLEDQUERIES,
            ALLOWJAVAFUNCTIONS, USER, PASSWORD, COLLECTIONURIRESOLVER, JDBCSQLXMLIDENTIER,
            JDBCISOLATIONLEVEL, JDBCTEMPTABLESUFFIX, JDBCTEMPTABLECOLUMNS, JDBCSQLXMLFOREST,
            JDBCCONNECTIONS, JDBCSQLPROFILE
    };

    /**
     * May contain null slots after setDdxqJdbcConnection(int, ...). Readers skip them or reject
     * gaps.
     */
    private ArrayList jdbcConnections = new ArrayList();
    private int size = 0;
    private MediatorConfig mediatorCfg;
    private MediatorConfigBuilder mediatorCfgBuilder;

    // cached XML attributes
    private String _cachedJdbcConnections = null; // property only
    /**
     * Holds the options string until it is parsed into the mediator config.
     */
    private String _cachedOptions = null;

    private PrintWriter _logWriter = null;

    static final int PARSE_TYPE_OPTION = 0;
    static final int PARSE_TYPE_TEMPTABLE = 1;

    public DDXQDataSource() {
        mediatorCfg = new MediatorConfig();
        mediatorCfgBuilder = new MediatorConfigBuilder(mediatorCfg);
    }

    /**
     * Constructs and configures a DDXQDataSource using the provided XML configuration.
     *
     * @param configuration a DDXQ 3.0 XML mediator configuration.
     * @throws XQException if the configuration does not correspond to a valid DDXQ
     *                     mediator configuration file.
     */
    public DDXQDataSource(InputStream configuration) throws XQException {
        // Parse errors are rethrown as XQException.
        try {
            parseConfiguration(configuration);
        } catch (XQueryException e) {
            throw Util.createXQException(e, null);
        }
    }

    //--------------------------------------------------------------------------
    // Public methods
    //--------------------------------------------------------------------------

    /**
     * Sets the base URI of the connections produced by this DDXQDataSource.
     * This is used to resolve relative URI references (e.g. in library module
     * imports and document IDs).
     * <br/><strong>Property: <code>baseUri</code></strong>
     * @param baseUri the base URI, as an xs:anyURI.
     */
    public void setBaseUri(String baseUri) { mediatorCfgBuilder.setBaseUri(baseUri); }

    /**
     * Gets the base URI of the connections produced by this DDXQDataSource.
     * This is used to resolve relative URI references (e.g. in library module
     * imports and document IDs).
     *
     * @return baseUri  the base URI, as an xs:anyURI.
     */
    public String getBaseUri() { return mediatorCfg.getBaseUri(); }

    /**
     * Sets the JDBC URL of the first JDBC connection configuration.
     * The first JDBC connection configuration is the one that specified when
     * there is no jdbcConnection element in the configuration XML.
     * <br/><strong>Property: <code>jdbcUrl</code></strong>
     * @param jdbcUrl the JDBC connection's URL.
     */
    public void setJdbcUrl(String jdbcUrl) {
        // Creates connection 0 on first use and drops any pending jdbcConnections string.
        ensureFirstJdbcConfiguration();
        ((DDXQJDBCConnection) jdbcConnections.get(0)).setUrl(jdbcUrl);
    }


    /**
     * Gets the JDBC URL of the first JDBC connection configuration.
     * The first JDBC connection configuration is the one that specified when
     * there is no jdbcConnection element in the configuration XML.
     * @return The JDBC's URL
     */
    public String getJdbcUrl() {
        // No connections yet, so there is nothing to read.
        if (jdbcConnections.size() == 0) return null;
        return ((DDXQJDBCConnection) jdbcConnections.get(0)).getUrl();
    }

    /**
     * Sets the name of the first JDBC connection configuration.
     * The first JDBC connection configuration is the one that specified when
     * there is no jdbcConnection element in the configuration XML.
     * <br/><strong>Property: <code>jdbcName</code></strong>
     * @param jdbcName the JDBC connection's name.
     */
    public void setJdbcName(String jdbcName) {
        ensureFirstJdbcConfiguration();
        ((DDXQJDBCConnection) jdbcConnections.get(0)).setName(jdbcName);
    }

    /**
     * Gets the name of the first JDBC connection configuration.
     * The first JDBC connection configuration is the one that specified when
     * there is no jdbcConnection element in the configuration XML.
     * @return The JDBC's name
     */
    public String getJdbcName() {
        if (jdbcConnections.size() == 0) return null;
        return ((DDXQJDBCConnection) jdbcConnections.get(0)).getName();
    }

    /**
     * Sets the options of the first JDBC connection configuration.
     * The first JDBC connection configuration is the one that specified when
     * there is no jdbcConnection element in the configuration XML.
     * <br/> <strong>Property: <code>jdbcOptions</code></strong>
     * @param jdbcOption the options values for the JDBC connection.
     */
    public void setJdbcOptions(String jdbcOption) {
        ensureFirstJdbcConfiguration();
        ((DDXQJDBCConnection) jdbcConnections.get(0)).setOptions(jdbcOption);
    }

    /**
     * Gets the options of the first JDBC connection configuration.
     * The first JDBC connection configuration is the one that specified when
     * there is no jdbcConnection element in the configuration XML.
     * @return The JDBC's options
     */
    public String getJdbcOptions() {
        if (jdbcConnections.size() == 0) return null;
        return ((DDXQJDBCConnection) jdbcConnections.get(0)).getOptions();
    }

    /**
     * Sets the temporarily table's suffix of the first JDBC connection configuration.
     * The first JDBC connection configuration is the one that specified when
     * there is no jdbcConnection element in the configuration XML.
     * <br/><strong>Property: <code>jdbcTempTableSuffix</code></strong>
     * @param suffix the JDBC connection's temporarily table's suffix.
     */
    public void setJdbcTempTableSuffix(String suffix) {
        ensureFirstJdbcConfiguration();
        ((DDXQJDBCConnection) jdbcConnections.get(0)).setTempTableSuffix(suffix);
    }

    /**
     * Gets the temporarily table's suffix of the first JDBC connection configuration.
     * The first JDBC connection configuration is the one that specified when
     * there is no jdbcConnection element in the configuration XML.
     * @return The JDBC's temporarily table's suffix
     */
    public String getJdbcTempTableSuffix() {
        if (jdbcConnections.size() == 0) return null;
        return ((DDXQJDBCConnection) jdbcConnections.get(0)).getTempTableSuffix();
    }

    /**
     * Sets the columns of temporarily table of the first JDBC connection configuration.
     * The first JDBC connection configuration is the one that specified when
     * there is no jdbcConnection element in the configuration XML.
     * <br/><strong>Property: <code>jdbcTempTableColumns</code></strong>
     * @param columns The columns of temporarily table
     */
    public void setJdbcTempTableColumns(String columns) {
        ensureFirstJdbcConfiguration();
        ((DDXQJDBCConnection) jdbcConnections.get(0)).setTempTableColumns(columns);
    }

    /**
     * Gets the columns of temporarily table of the first JDBC connection configuration.
     * The first JDBC connection configuration is the one that specified when
     * there is no jdbcConnection element in the configuration XML.
     * @return The JDBC's temporarily table columns
     */
    public String getJdbcTempTableColumns() {
        if (jdbcConnections.size() == 0) return null;
        return ((DDXQJDBCConnection) jdbcConnections.get(0)).getTempTableColumns();
    }

    /**
     * Sets the collation of the connections produced by this DDXQDataSource.
     * This is the collation used in relational and equality operations
     * involving strings (e.g. sorting and fn:compare()).
     * <br/><strong>Property: <code>collation</code></strong>
     * @param collation a standard collation URI.
     */
    public void setCollation(String collation) {
        mediatorCfgBuilder.setCollation(collation);
    }

    /**
     * Gets the collation of the connections produced by this DDXQDataSource.
     * This is the collation used in relational and equality operations
     * involving strings (e.g. sorting and fn:compare()).
     * @return collation a standard collation URI.
     */
    public String getCollation() {
        return mediatorCfg.getCollation();
    }

    /**
     * Sets the options values of DDXQDataSource.
     * <br/><strong>Property: <code>options</code></strong>
     * @param options Options name-value pairs.
     */
    public void setOptions(String options) {
        // Only cached here. The string is parsed into the mediator config at the next
        // getConnection or XML write, so a malformed value is reported then as DS0008, not now.
        _cachedOptions = options;
    }

    /**
     * Gets the options values of DDXQDataSource.
     * @return The options name-value pairs.
     */
    public String getOptions() {
        return _cachedOptions;
    }

    /**
     * Sets the user name of the first JDBC connection configuration.
     * The first JDBC connection configuration is the one that specified when
     * there is no jdbcConnection element in the configuration XML.
     * <br/><strong>Property: <code>user</code></strong>
     * @param user the user name.
     */
    public void setUser(String user) {
        ensureFirstJdbcConfiguration();
        ((DDXQJDBCConnection) jdbcConnections.get(0)).setUser(user);
    }

    /**
     * Gets the user name of the first JDBC connection configuration.
     * The first JDBC connection configuration is the one that specified when
     * there is no jdbcConnection element in the configuration XML.
     * @return The user name.
     */
    public String getUser() {
        if (jdbcConnections.size() == 0) return null;
        return ((DDXQJDBCConnection) jdbcConnections.get(0)).getUser();
    }

    /**
     * Sets the password of the first JDBC connection configuration.
     * The first JDBC connection configuration is the one that specified when
     * there is no jdbcConnection element in the configuration XML.
     * <br/><strong>Property: <code>password</code></strong>
     * @param password the password.
     */
    public void setPassword(String password) {
        ensureFirstJdbcConfiguration();
        ((DDXQJDBCConnection) jdbcConnections.get(0)).setPassword(password);
    }

    /**
     * Gets the password of the first JDBC connection configuration.
     * The first JDBC connection configuration is the one that specified when
     * there is no jdbcConnection element in the configuration XML.
     * @return The password.
     */
    public String getPassword() {
        if (jdbcConnections.size() == 0) return null;
        return ((DDXQJDBCConnection) jdbcConnections.get(0)).getPassword();
    }

    /**
     * Sets the location of the SQL compatibility profile of the first
     * JDBC connection configuration.
     */
    public void setJdbcSqlProfile(String sqlProfile) {
        ensureFirstJdbcConfiguration();
        ((DDXQJDBCConnection) jdbcConnections.get(0)).setSqlProfile(sqlProfile);
    }

    /**
     * Gets the location of the SQL compatibility profile of the first
     * JDBC connection configuration.
     */
    public String getJdbcSqlProfile() {
        if (jdbcConnections.size() == 0) return null;
        return ((DDXQJDBCConnection) jdbcConnections.get(0)).getSqlProfile();
    }

    public void setDocumentUriResolver(String documentUriResolver) {
        mediatorCfgBuilder.setDocumentUriResolver(documentUriResolver);
    }

    public String getDocumentUriResolver() {
        return mediatorCfg.getDocumentUriResolver();
    }

    public void setModuleUriResolver(String moduleUriResolver) {
        mediatorCfgBuilder.setModuleUriResolver(moduleUriResolver);
    }

    public String getModuleUriResolver() {
        return mediatorCfg.getModuleUriResolver();
    }

    public void setUpdatingUriResolver(String updatingUriResolver) {
        mediatorCfgBuilder.setUpdatingUriResolver(updatingUriResolver);
    }

    public String getUpdatingUriResolver() {
        return mediatorCfg.getUpdatingUriResolver();
    }

    public boolean isAllowJavaFunctions() {
        return mediatorCfg.isAllowJavaFunctions();
    }

    public void setAllowJavaFunctions(boolean allowJavaFunctions) {
        mediatorCfgBuilder.setAllowJavaFunctions(allowJavaFunctions);
    }


    public int getMaxPooledQueries() {
        return mediatorCfg.getMaxPooledQueries();
    }

    public void setMaxPooledQueries(int maxPooledQueries) {
        mediatorCfgBuilder.setMaxPooledQueries(maxPooledQueries);
    }

    /**
     * Gets the spyAttributes of DDXQDataSource
     * @return The spyAttributes
     */
    public String getSpyAttributes() {
        return mediatorCfg.getSpyAttributes();
    }

    /**
     * Sets the spyAttributes of DDXQDataSource
     */
    public void setSpyAttributes(String spyAttributes) {
        mediatorCfgBuilder.setSpyAttributes(spyAttributes);
    }

    /**
     * Sets the JDBC configurations of DDXQJDBCConnection.
     * @param ddxqJdbcConnection The JDBC's configurations with order like jdbcUrl, jdbcName, jdbcTempTableColumns, jdbcTempTableSuffix and etc.
     */
    public void setDdxqJdbcConnection(DDXQJDBCConnection[] ddxqJdbcConnection) {
        // Unlike the positional setter, this one also pushes the adapter configs into the mediator
        // config. It does not clear a pending jdbcConnections string, so that string still
        // replaces this list at the next resolveConflicts.
        jdbcConnections.clear();
        ArrayList sqlCfgs = new ArrayList(ddxqJdbcConnection.length);
        for (int i = 0; i < ddxqJdbcConnection.length; i++) {
            jdbcConnections.add(ddxqJdbcConnection[i]);
            sqlCfgs.add(ddxqJdbcConnection[i].getSqlAdapterConfig());
        }
        mediatorCfgBuilder.setSqlAdaptersConfig(sqlCfgs);
        size = ddxqJdbcConnection.length;
    }

    /**
     * Adds the JDBC configurations of DDXQJDBCConnection for single position.
     * @param ddxqJdbcConnection The JDBC's configurations with order like jdbcUrl, jdbcName, jdbcTempTableColumns, jdbcTempTableSuffix and etc.
     * @param position to set the DDXQJDBCConnection
     */
    public void setDdxqJdbcConnection(int position, DDXQJDBCConnection ddxqJdbcConnection) {
        // Only a capacity hint. It does not change size(), which is why the loop below is needed.
        jdbcConnections.ensureCapacity(position);
        // Pads the list with nulls so that set(position) has a slot to replace. For example, with
        // size 1 and position 3, indices 1 to 3 are added as null, slot 3 is then replaced, and
        // size becomes 4. Callers must fill the gap before getConnection, or it fails with DS0004.
        for (int i = jdbcConnections.size(); i <= position; ++i) {
            jdbcConnections.add(null);
        }
        jdbcConnections.set(position, ddxqJdbcConnection);
        size = jdbcConnections.size();
    }

    /**
     * Gets the JDBC configurations of DDXQJDBCConnection
     * @return The JDBC's configurations with order like jdbcUrl, jdbcName, jdbcTempTableColumns, jdbcTempTableSuffix and etc.
     */
    public DDXQJDBCConnection[] getDdxqJdbcConnection() {
        return (DDXQJDBCConnection[]) jdbcConnections.toArray(new DDXQJDBCConnection[jdbcConnections.size()]);
    }

    /**
     * Gets the JDBC configurations of DDXQJDBCConnection for single position.
     * @return The JDBC's configurations with order like jdbcUrl, jdbcName, jdbcTempTableColumns, jdbcTempTableSuffix and etc.
     */
    public DDXQJDBCConnection getDdxqJdbcConnection(int position) {
        return (DDXQJDBCConnection) jdbcConnections.get(position);
    }

    /**
     * Sets the JDBC configurations of DDXQJDBCConnection for jdbcConnections value like '{jdbcUrl={url};jdbcName={name};jdbcTempTableColumns={table};jdbcTempTableSuffix={abc}}'.
     * @param value
     */
    public void setJdbcConnections(String value) {
        ensureNoJdbcConfiguration();
        // The string is kept unparsed. It replaces the connection list at the next getConnection
        // or XML write.
        _cachedJdbcConnections = value;
    }

    /**
     * Gets the JDBC configurations of DDXQJDBCConnection in string
     * @return the jdbcConnections value string
     */
    public String getJdbcConnections() {
        return _cachedJdbcConnections;
    }

    /**
     * Get the CollectionURIResolver
     * @return the CollectionURIResolver value
     */
    public String getCollectionUriResolver() {
        return this.mediatorCfg.getCollectionUriResolver();
    }

    /**
     * Set the CollectionURIResolver
     * @param collectionUriResolver the CollectionURIResolver
     */
    public void setCollectionUriResolver(String collectionUriResolver) {
        this.mediatorCfgBuilder.setCollectionUriResolver(collectionUriResolver);
    }

    public void setJdbcSqlXmlForest(boolean forest) {
        ensureFirstJdbcConfiguration();
        ((DDXQJDBCConnection) jdbcConnections.get(0)).setSqlXmlForest(forest);
    }

    public boolean getJdbcSqlXmlForest() {
        // With no connection configured, these getters report fixed defaults: forest true,
        // escaping "none", isolation level -1.
        if (jdbcConnections.size() == 0) return true;
        return ((DDXQJDBCConnection) jdbcConnections.get(0)).getSqlXmlForest();
    }

    public void setJdbcSqlXmlIdentifierEscaping(String mapping) {
        ensureFirstJdbcConfiguration();
        ((DDXQJDBCConnection) jdbcConnections.get(0)).setSqlXmlIdentifierEscaping(mapping);
    }

    public String getJdbcSqlXmlIdentifierEscaping() {
        if (jdbcConnections.size() == 0) return "none";
        return ((DDXQJDBCConnection) jdbcConnections.get(0)).getSqlXmlIdentifierEscaping();
    }

    public void setJdbcTransactionIsolationLevel(int level) {
        ensureFirstJdbcConfiguration();
        ((DDXQJDBCConnection) jdbcConnections.get(0)).setTransactionIsolationLevel(level);
    }

    public int getJdbcTransactionIsolationLevel() {
        if (jdbcConnections.size() == 0) return -1;
        return ((DDXQJDBCConnection) jdbcConnections.get(0)).getTransactionIsolationLevel();
    }

    public XQConnection getConnection() throws XQException {
        return _getConnection(null, null);
    }

    /**
     * XQuery connections need to have specific connections made
     * with specific kinds of databases, and passing them in like this won't work.
     */
    public XQConnection getConnection(Connection con) throws XQException {
        // Always fails with XQJ0019. A caller-supplied JDBC connection is never used.
        throw Util.createXQException("XQJ0019");
    }

    public XQConnection getConnection(String username, String passwd) throws XQException {
        return _getConnection(username, passwd);
    }

    public int getLoginTimeout() throws XQException {
        return 0;
    }


    public PrintWriter getLogWriter() throws XQException {
        return _logWriter;
    }

    public String[] getSupportedPropertyNames() {
        return properties;
    }

    /**
     * A null value gives the default. A non-numeric value, such as "abc", fails with XQJ0092
     * naming the property and the value.
     */
    static int propertyInteger(String name, String value, int def)
            throws XQException {
        assert name != null;
        if (value == null)
            return def;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw Util.createXQException("XQJ0092", new String[]{name, value});
        }
    }


    /**
     * Only the exact lowercase strings "true" and "false" are accepted. "TRUE" or "yes" fail with
     * XQJ0093, and null gives the default.
     */
    static boolean propertyBoolean(String name, String value, boolean def)
            throws XQException {
        assert name != null;
        if (value == null) return def;
        if ("true".equals(value)) return true;
        if ("false".equals(value)) return false;
        throw Util.createXQException("XQJ0093", new String[]{name, value});
    }


    /**
     * Names match ignoring case. An unknown name fails with XQJ0068 when getBestMatch finds a
     * close known name to suggest, and with XQJ0018 otherwise.
     */
    public void setProperty(String name, String value) throws XQException {
        Util.checkNullParam(name);
        try {
            if (BASEURI.equalsIgnoreCase(name)) {
                setBaseUri(value);
            } else if (JDBCURL.equalsIgnoreCase(name)) {
                setJdbcUrl(value);
            } else if (JDBCNAME.equalsIgnoreCase(name)) {
                setJdbcName(value);
            } else if (COLLATION.equalsIgnoreCase(name)) {
                setCollation(value);
            } else if (OPTIONS.equalsIgnoreCase(name)) {
                setOptions(value);
            } else if (SPYATTRIBUTES.equalsIgnoreCase(name)) {
                setSpyAttributes(value);
            } else if (DOCUMENTURIRESOLVER.equalsIgnoreCase(name)) {
                setDocumentUriResolver(value);
            } else if (MODULEURIRESOLVER.equalsIgnoreCase(name)) {
                setModuleUriResolver(value);
            } else if (COLLECTIONURIRESOLVER.equalsIgnoreCase(name)) {
                setCollectionUriResolver(value);
            } else if (MAXPOOLEDQUERIES.equalsIgnoreCase(name)) {
                // A null value resets the setting to its default instead of storing null.
                setMaxPooledQueries(propertyInteger(name, value, MediatorConfig.defaultMaxPooledQueries()));
            } else if (ALLOWJAVAFUNCTIONS.equalsIgnoreCase(name)) {
                setAllowJavaFunctions(propertyBoolean(name, value, true));
            } else if (USER.equalsIgnoreCase(name)) {
                setUser(value);
            } else if (PASSWORD.equalsIgnoreCase(name)) {
                setPassword(value);
            } else if (JDBCSQLXMLIDENTIER.equalsIgnoreCase(name)) {
                setJdbcSqlXmlIdentifierEscaping(value);
            } else if (JDBCISOLATIONLEVEL.equalsIgnoreCase(name)) {
                setJdbcTransactionIsolationLevel(propertyInteger(name, value, SqlAdapterConfig.defaultTransactionIsolationLevel()));
            } else if (JDBCSQLXMLFOREST.equalsIgnoreCase(name)) {
                setJdbcSqlXmlForest(propertyBoolean(name, value, SqlAdapterConfig.defaultSqlxmlForrestMap()));
            } else if (JDBCTEMPTABLESUFFIX.equalsIgnoreCase(name)) {
                setJdbcTempTableSuffix(value);
            } else if (JDBCSQLPROFILE.equalsIgnoreCase(name)) {
                setJdbcSqlProfile(value);
            } else if (UPDATINGURIRESOLVER.equalsIgnoreCase(name)) {
                setUpdatingUriResolver(value);
            } else if (JDBCOPTIONS.equalsIgnoreCase(name)) {
                setJdbcOptions(value);
            } else if (JDBCTEMPTABLECOLUMNS.equalsIgnoreCase(name)) {
                setJdbcTempTableColumns(value);
            } else {
                // Goes through setJdbcConnections, which clears any connections built from the
                // single-connection properties.
                if (JDBCCONNECTIONS.equalsIgnoreCase(name)) {
                    setJdbcConnections(value);
                } else {
                    String alternative = (String) Message.getBestMatch(name.toLowerCase(), Arrays.asList(properties), 4);
                    if (alternative != null)
                        throw Util.createXQException("XQJ0068", new String[]{name, alternative});
                    else
                        throw Util.createXQException("XQJ0018", new String[]{name});
                }
            }
        } catch (NumberFormatException nfe) {
            // Ignore
        }
    }

    /**
     * Numeric and boolean settings come back in their toString form. When there are no
     * connections, the JDBC defaults below are reported, for example "-1" for the isolation level.
     */
    public String getProperty(String name) throws XQException
    {
        Util.checkNullParam(name);
        if (BASEURI.equalsIgnoreCase(name)) {
            return getBaseUri();
        } else if (JDBCURL.equalsIgnoreCase(name)) {
            return getJdbcUrl();
        } else if (JDBCNAME.equalsIgnoreCase(name)) {
            return getJdbcName();
        } else if (JDBCOPTIONS.equalsIgnoreCase(name)) {
            return getJdbcOptions();
        } else if (COLLATION.equalsIgnoreCase(name)) {
            return getCollation();
        } else if (SPYATTRIBUTES.equalsIgnoreCase(name)) {
            return getSpyAttributes();
        } else if (DOCUMENTURIRESOLVER.equalsIgnoreCase(name)) {
            return getDocumentUriResolver();
        } else if (MODULEURIRESOLVER.equalsIgnoreCase(name)) {
            return getModuleUriResolver();
        } else if (COLLECTIONURIRESOLVER.equalsIgnoreCase(name)) {
            return getCollectionUriResolver();
        } else if (MAXPOOLEDQUERIES.equalsIgnoreCase(name)) {
            return Integer.toString(getMaxPooledQueries());
        } else if (ALLOWJAVAFUNCTIONS.equalsIgnoreCase(name)) {
            return Boolean.toString(isAllowJavaFunctions());
        } else if (USER.equalsIgnoreCase(name)) {
            return getUser();
        } else if (PASSWORD.equalsIgnoreCase(name)) {
            return getPassword();
        } else if (JDBCSQLXMLIDENTIER.equalsIgnoreCase(name)) {
            return getJdbcSqlXmlIdentifierEscaping();
        } else if (JDBCISOLATIONLEVEL.equalsIgnoreCase(name)) {
            return Integer.toString(getJdbcTransactionIsolationLevel());
        } else if (JDBCSQLXMLFOREST.equalsIgnoreCase(name)) {
            return Boolean.toString(getJdbcSqlXmlForest());
        } else if (JDBCTEMPTABLESUFFIX.equalsIgnoreCase(name)) {
            return getJdbcTempTableSuffix();
        } else if (JDBCSQLPROFILE.equalsIgnoreCase(name)) {
            return getJdbcSqlProfile();
        } else if (UPDATINGURIRESOLVER.equalsIgnoreCase(name)) {
            return getUpdatingUriResolver();
        } else if (OPTIONS.equalsIgnoreCase(name)) {
            return getOptions();
        } else if (JDBCTEMPTABLECOLUMNS.equalsIgnoreCase(name)) {
            return getJdbcTempTableColumns();
        } else if (JDBCCONNECTIONS.equalsIgnoreCase(name)) {
            return getJdbcConnections();
        } else {
            String alternative = (String) Message.getBestMatch(name.toLowerCase(), Arrays.asList(properties), 4);
            if (alternative != null)
                throw Util.createXQException("XQJ0068", new String[]{name, alternative});
            else
                throw Util.createXQException("XQJ0018", new String[]{name});
        }
    }

    /**
     * Properties are applied one at a time. The first failure stops the loop, and properties
     * already applied stay set.
     */
    public void setProperties(Properties props) throws XQException {
        Util.checkNullParam(props);
        for (Enumeration e = props.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            setProperty(key, props.getProperty(key));
        }
    }

    /**
     * The timeout is not stored, and getLoginTimeout always reports 0.
     */
    public void setLoginTimeout(int seconds) throws XQException {
        // Do nothing
    }

    public void setLogWriter(PrintWriter out) throws XQException {
        _logWriter = out;
    }

    //--------------------------------------------------------------------------
    // Methods from other interfaces
    //--------------------------------------------------------------------------

    /**
     * Writes this DDXQDataSource to an external {@link java.io.ObjectOutput ObjectOutput} in XML format.
     * This will allow the object to be read back again with {@link #readExternal readExternal}.
     *
     * @param out The ObjectOutput with which this object will be written.
     * @throws java.io.IOException If there is any problem writing to the stream.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        OutputStreamWriter osw = new OutputStreamWriter(bos, "UTF-8");
        try {
            writeAsXML(osw, "UTF-8");
            // Flushes the encoder so that all buffered characters reach bos before its bytes are
            // copied out.
            osw.flush();
            // The payload is the same UTF-8 XML that writeConfiguration produces. readExternal
            // parses it back as a configuration stream.
            out.write(bos.toByteArray());
            out.flush();
        } finally {
            osw.close();
        }
    }

    /**
     * Reads the state of this DDXQDataSource from an external
     * {@link ObjectInput ObjectInput} in XML format.
     *
     * @param in The ObjectInput with which this object will be read.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        try {
            // An ObjectInput that is also an InputStream is parsed directly. Otherwise it is
            // adapted to an InputStream first.
            if (in instanceof InputStream)
                parseConfiguration((InputStream) in);
            else {
                InputStream is = new InputStreamOnObjectInput(in);
                parseConfiguration(is);
            }
            Iterator iterator = jdbcConnections.iterator();
            while (iterator.hasNext()) {
                DDXQJDBCConnection jds = (DDXQJDBCConnection) iterator.next();
                // Each connection rebuilt from the stream runs parseCachedValuesForIO once after
                // parsing.
                jds.parseCachedValuesForIO();
            }
        } catch (XQueryException e) {
            // Configuration errors are reported as IOException with the original as cause, as the
            // Externalizable signatures require.
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * Retrieves the javax.naming.Reference of this DDXQDataSource object,
     * which can be bound to a Context.
     *
     * @return The JNDI reference.
     * @throws javax.naming.NamingException If the reference cannot be created or loaded.
     */
    public Reference getReference() throws NamingException {
        // Records DDXQDataSourceFactory as the factory class. A JNDI lookup hands the reference to
        // it, and the whole configuration travels as XML in the "XQJConnection" address.
        Reference ref = new Reference(DDXQDataSource.class.getName(),
                DDXQDataSourceFactory.class.getName(),
                null);
        StringWriter sw = new StringWriter();
        try {
            writeAsXML(sw, "UTF-8");
            ref.add(new StringRefAddr("XQJConnection", sw.toString()));
        } catch (IOException e) {
            NamingException ne = new NamingException(e.getMessage());
            ne.initCause(e);
            throw ne;
        } finally {
            try {
                sw.close();
            } catch (IOException e) {
                NamingException ne = new NamingException(e.getMessage());
                ne.initCause(e);
                throw ne;
            }
        }
        return ref;
    }

    //--------------------------------------------------------------------------
    // Non-interface Methods
    //--------------------------------------------------------------------------

    /**
     * Writes this DDXQDataSource to an {@link OutputStream} in XML configuration format.
     * This configuration file is interpreted by the <code>DDXQDataSource(java.io.InputStream)</code>.
     *
     * @param os the OutputStream to write on.
     * @throws IOException if an I/O error occurs.
     */
    public void writeConfiguration(OutputStream os) throws IOException {
        OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
        writeAsXML(osw, "UTF-8");
        osw.flush();
    }

    //--------------------------------------------------------------------------
    // Private methods
    //--------------------------------------------------------------------------

    /**
     * Returns the MediatorConfig backing this DDXQDataSource.
     */
    MediatorConfig getMediatorConfig() {
        return mediatorCfg;
    }

    private void ensureFirstJdbcConfiguration() {
        // Setting any first-connection property discards a pending jdbcConnections string, and
        // setJdbcConnections in turn clears the list. So whichever of the two kinds is set last
        // wins. Through setProperties that depends on Hashtable enumeration order.
        _cachedJdbcConnections = null;
        if (jdbcConnections.size() == 0) {
            jdbcConnections.add(new DDXQJDBCConnection());
        }
    }

    private void ensureNoJdbcConfiguration() {
        jdbcConnections.clear();
    }

    /*
      * Rebuilds the JDBC connections from the jdbcConnections property string,
      * if one has been set.
      */
    private void resolveConflicts() throws XQException {
        // While the string is set, every call throws away the current list, including connections
        // added by index or array. It rebuilds fresh connection objects from the string, and the
        // string stays cached, so later calls rebuild again.
        if (_cachedJdbcConnections != null) {
            jdbcConnections.clear();
            String[] connections;
            try {
                // The outer value is split into one string per connection. Each part is then
                // parsed as key=value pairs and applied through the connection's own setProperty.
                // A parse failure is reported as DS0010 for the outer list and DS0011 for a single
                // connection.
                connections = KeyValueParser.parseValue(JDBCCONNECTIONS, _cachedJdbcConnections,
                        new KeyValueParser.MultiValueControl(new String[]{JDBCCONNECTIONS}, false));
            } catch (XQueryException e) {
                XQException xqe = Util.createXQException("DS0010", new Object[]{e.getRawMessage()});
                xqe.initCause(e);
                throw xqe;
            }
            for (int i = 0; i < connections.length; ++i) {
                try {
                    DDXQJDBCConnection jds = new DDXQJDBCConnection();
                    KeyValueParser parser = new KeyValueParser(connections[i], KeyValueParser.DEFAULT_CONTROL);
                    for (Iterator iterator = parser.keys(); iterator.hasNext();) {
                        String key = (String) iterator.next();
                        jds.setProperty(key, parser.get(key));
                    }
                    jdbcConnections.add(jds);
                } catch (XQueryException e) {
                    XQException xqe = Util.createXQException("DS0011", new Object[]{e.getRawMessage()});
                    xqe.initCause(e);
                    throw xqe;
                }
            }

        }
    }

    private void parseCachedValues() throws XQException {
        mediatorCfgBuilder.clearOptions();
        if (_cachedOptions != null) {
            try {
                // Option names are parsed case-sensitively, unlike the per-connection keys in
                // resolveConflicts, which use DEFAULT_CONTROL.
                KeyValueParser parser = new KeyValueParser(_cachedOptions, KeyValueParser.DEFAULT_CONTROL_CASESENSITIVE);
                for (Iterator iterator = parser.keys(); iterator.hasNext();) {
                    String key = (String) iterator.next();
                    // Runs on every getConnection and every XML write while an options string is
                    // cached.
                    mediatorCfgBuilder.addOption(key, parser.get(key));
                }
            } catch (XQueryException e) {
                XQException xqe = Util.createXQException("DS0008", new Object[]{e.getRawMessage()});
                xqe.initCause(e);
                throw xqe;
            }
        }
    }


    /*
      * Refreshes the values cached with the ones from the config.
      * Used when the MediatorConfig information is updated.
      */
    @SuppressWarnings({"MismatchedReadAndWriteOfArray"})
    private void cacheValuesFromConfig() {
        _cachedOptions = PropertiesToString(mediatorCfg.getPragmas());
    }

    private void parseConfiguration(InputStream configuration) throws XQueryException {
        // parse configuration and create a MediatorConfig
        mediatorCfg = MediatorConfigBuilder.createMediatorConfig(configuration);
        // The builder must be recreated after mediatorCfg is replaced. Otherwise the public
        // setters would keep writing into the discarded config.
        mediatorCfgBuilder = new MediatorConfigBuilder(mediatorCfg);
        assert (mediatorCfg != null);
        List sqlAdapters = mediatorCfg.getSqlAdaptersConfig();
        // Connections are appended, not replaced. The list is empty on both paths that reach here,
        // the stream constructor and readExternal on a new instance.
        jdbcConnections.ensureCapacity(sqlAdapters.size());
        Iterator it = sqlAdapters.iterator();
        while (it.hasNext()) {
            DDXQJDBCConnection jds = new DDXQJDBCConnection((SqlAdapterConfig) it.next());
            jds.cacheValuesFromConfig();
            jdbcConnections.add(jds);
        }
        this.size = jdbcConnections.size();
        cacheValuesFromConfig();
    }


    private void writeAsXML(Writer w, String encoding) throws IOException {
        XMLWriter xmlw = new XMLWriter(w, encoding);

        try {
            // Pending jdbcConnections and options strings are applied before writing, so the XML
            // matches what getConnection would use.
            resolveConflicts();
            parseCachedValues();
        } catch (XQException e) {
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }

        Properties attr = new Properties();
        attr.put("xmlns", "http://www.datadirect.com/xquery");
        xmlw.writeElementStart("XQJConnection", attr);

        String baseUri = getBaseUri();
        if (baseUri != null) {
            xmlw.writeElementStart("baseUri");
            xmlw.write(baseUri);
            xmlw.writeElementEnd();
        }

        String collation = getCollation();
        if (collation != null) {
            xmlw.writeElementStart("collation");
            xmlw.write(collation);
            xmlw.writeElementEnd();
        }

        String spyAttributes = getSpyAttributes();
        if (spyAttributes != null) {
            xmlw.writeElementStart("spyAttributes");
            xmlw.write(spyAttributes);
            xmlw.writeElementEnd();
        }

        String documentUriResolver = getDocumentUriResolver();
        if (documentUriResolver != null) {
            xmlw.writeElementStart("documentUriResolver");
            xmlw.write(documentUriResolver);
            xmlw.writeElementEnd();
        }

        String moduleUriResolver = getModuleUriResolver();
        if (moduleUriResolver != null) {
            xmlw.writeElementStart("moduleUriResolver");
            xmlw.write(moduleUriResolver);
            xmlw.writeElementEnd();
        }

        String collectionUriResolver = getCollectionUriResolver();
        if (collectionUriResolver != null) {
            xmlw.writeElementStart("collectionUriResolver");
            xmlw.write(collectionUriResolver);
            xmlw.writeElementEnd();
        }

        // maxPooledQueries and allowJavaFunctions are always written. String settings are written
        // only when non-null.
        String maxPooledQueries = Integer.toString(getMaxPooledQueries());
        xmlw.writeElementStart("maxPooledQueries");
        xmlw.write(maxPooledQueries);
        xmlw.writeElementEnd();

        String allowJavaFunctions = Boolean.toString(isAllowJavaFunctions());
        xmlw.writeElementStart("allowJavaFunctions");
        xmlw.write(allowJavaFunctions);
        xmlw.writeElementEnd();

        OptionsToXML(mediatorCfg.getPragmas(), xmlw);

        if (jdbcConnections.size() >= 1) {
            for (Iterator jdbcCons = jdbcConnections.iterator(); jdbcCons.hasNext();) {
                DDXQJDBCConnection jdbcCon = (DDXQJDBCConnection) jdbcCons.next();
                // Null slots left by the positional setter are skipped, so the written XML has no
                // gaps.
                if (jdbcCon != null) {
                    jdbcCon.parseCachedValuesForIO();
                    jdbcCon.writeAsXML(xmlw);
                }
            }
        }
        xmlw.writeElementEnd();
        xmlw.flush();
    }


    /**
     * Builds the connection from the current settings. When spyAttributes is set, the result is
     * wrapped in the spy connection.
     */
    private XQConnection _getConnection(String username, String passwd) throws XQException {
        // Pending string properties must be applied first, so that the adapter list and options
        // below include them.
        resolveConflicts();
        parseCachedValues();
        ArrayList sqlAdapterConfigs = new ArrayList(jdbcConnections.size());
        boolean nullEncountered = false;
        for (int i = 0; i < jdbcConnections.size(); i++) {
            Object o = jdbcConnections.get(i);
            if (o == null) {
                nullEncountered = true;
                continue;
            }
            DDXQJDBCConnection jds = (DDXQJDBCConnection) o;
            // Each connection parses its own cached string values before its adapter config is
            // read.
            jds.parseCachedValues();
            SqlAdapterConfig sqlAdapterConfig = jds.getSqlAdapterConfig();
            sqlAdapterConfigs.add(sqlAdapterConfig);
            if (nullEncountered) {
                // Gaps are only allowed at the end of the list. The error reports i - 1, which is
                // the last null slot before this entry. For example, [c0, null, c2] fails at i = 2
                // and reports 1, while [c0, c1, null] passes and the trailing null is skipped.
                throw Util.createXQException("DS0004", new String[]{Integer.toString(i - 1)});
            }
        }
        // Credentials passed to getConnection(String, String) go into this config together with
        // the adapters. Null for both when the no-argument getConnection is used.
        MediatorConfig configSnapshot = new MediatorConfig(mediatorCfg, sqlAdapterConfigs,
                username, passwd);
        XQConnection xqConnection = new DDXQConnection(configSnapshot);

        String spyAttributes = mediatorCfg.getSpyAttributes();
        if (spyAttributes != null) {
            try {
                // Loaded by name, so the spy class is only needed when spyAttributes is set.
                Class spyConnectionClass = Class.forName("com.qualabex.xquery.spy.ddxq3.SpyXQConnection");
                Constructor spyConnectionConstructor = spyConnectionClass.getConstructor(XQConnection.class, String.class);
                xqConnection = (XQConnection) spyConnectionConstructor.newInstance(xqConnection, spyAttributes);
            } catch (InvocationTargetException e) {
                try {
                    // The wrapped connection is already open. It is closed here so it does not
                    // outlive the failed wrap, and any error from close is swallowed so the
                    // original failure is the one reported.
                    xqConnection.close();
                } catch (Exception ex) {
                }
                Throwable cause = e.getCause();
                // An XQException thrown by the spy constructor is rethrown unchanged. Any other
                // cause is wrapped.
                if (cause instanceof XQException) {
                    throw (XQException) cause;
                }
                throw Util.createXQException("UNEXPRECTED", e.getCause());
            } catch (Exception e) {
                try {
                    xqConnection.close();
                } catch (Exception ex) {
                }
                throw Util.createXQExceptionWithMessageString("UNEXPRECTED",e);
            }
        }

        return xqConnection;
    }

    static void OptionsToXML(Properties pragmas, XMLWriter xmlw) throws IOException {
        if (pragmas == null) {
            return;
        }
        for (Iterator it = pragmas.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            String value = (String) pragmas.get(key);
            Properties attr = new Properties();
            attr.put("name", key);
            xmlw.writeElementStart("option", attr);
            xmlw.write(value);
            xmlw.writeElementEnd();
        }
    }

    /**
     * Inverse of the option string format parsed in parseCachedValues. Returns null for null or
     * empty input.
     */
    static String PropertiesToString(Properties options) {
        StringBuffer option = new StringBuffer();
        if (options == null || options.size() == 0) {
            return null;
        }

        for (Iterator it = options.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            String value = (String) options.get(key);
            option.append(key);
            option.append("={");
            option.append(value);
            option.append("};");
        }
        // Drops the trailing ';' left by the last pair. Empty or null input already returned null,
        // so the buffer holds at least "k={v};" here and the length never goes negative. For
        // example, {a=1, b=2} gives "a={1};b={2}", in the Properties iteration order.
        option.setLength(option.length() - 1);
        return option.toString();
    }

}
