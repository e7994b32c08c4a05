package com.qualabex.xquery.config;

import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

/**
 * Builder for the configuration object of a SQL adapter
 */
public final class SqlAdapterConfigBuilder {

    /**
     * Construct a SqlAdapterConfig builder for the given SqlAdapterConfig object
     */
    public SqlAdapterConfigBuilder(SqlAdapterConfig configuration) {
        // Public front for the package-private setters of SqlAdapterConfig. Each call inherits the
        // setter's assertion that the config is unlocked.
        config = configuration;
    }

    /**
     * Set the parent mediator config for this adapter
     * @param parent The MediatorConfig object that will be the parent for this object
     */
    public void setMediatorConfig(MediatorConfig parent) {
        config.setMediatorConfig(parent);
    }

    /**
     * Set the description for this adapter
     * @param description The description for this adapter
     */
    public void setDescription(SqlAdapterConfig config, String description) {
        // This writes to the config passed in, not to the one this builder holds.
        config.setDescription(description);
    }

    /**
     * Set the URL for this adapter
     * @param url The JDBC URL required to connect to the database for this adapter
     */
    public void setUrl(String url) {
        config.setUrl(url);
    }

    /**
     * Set the user for this adapter
     * @param user The user required to access the database for this adapter
     */
    public void setUser(String user) {
        config.setUser(user);
    }

    /**
     * Set the password for this adapter
     * @param password The password required to access the database for this adapter
     */
    public void setPassword(String password) {
        config.setPassword(password);
    }

    /**
     * Set the SQL XML forest name mapping for this adapter
     * @param sqlxmlForrestMap true (default) if generated XML elements, attributes and so forth should use the forrest name mapping rules otherwise false.
     */
    public void setSQLXMLForrestMap(boolean sqlxmlForrestMap) {
        config.setSQLXMLForrestMap(sqlxmlForrestMap);
    }

    /**
     * Set the SQL XML identifier escaping method to use for this adapter
     * @param sqlxmlIdentifierMap The identifier escaping method to be used by the SQL XML engine for the adapter
     */
    public void setSQLXMLIdentifierMap(String sqlxmlIdentifierMap) {
        config.setSQLXMLIdentifierMap(sqlxmlIdentifierMap);
    }

    /**
     * Set the transaction isolation level for this adapter
     * @param isolationLevel The transaction isolation level for the connections managed by this adapter.
     * @see java.sql.DatabaseMetaData#getDefaultTransactionIsolation()
     */
    public void setTransactionIsolationLevel(int isolationLevel) {
        config.setTransactionIsolationLevel(isolationLevel);
    }

    /**
     * Set the SQL profile URI to be used by this adapter
     * @param sqlProfileUri The SQL profile URI
     */
    public void setSQLProfileUri(String sqlProfileUri) {
        config.setSQLProfileUri(sqlProfileUri);
    }

    /**
     * Clear all of the previously set options
     */
    public void clearOptions() {
        config.clearOptions();
    }

    /**
     * Add an option to the adapter
     * @param key The key of the option
     * @param value The value of the option
     */
    public void addOption(String key, String value) {
        config.addOption(key, value);
    }

    /**
     * Clear the set of temp table columns
     */
    public void setTempTable() {
        // Any existing column mappings are discarded. Call this before setTempTableColumn, which
        // asserts that the map exists.
        config.setTempTable();
    }

    /**
     * Add a temp table mapping
     * @param xquerytype The XQuery type to map
     * @param sqltype The SQL type for the XQuery type
     */
    public void setTempTableColumn(String xquerytype, String sqltype) {
        config.setTempTableColumn(xquerytype, sqltype);
    }

    /**
     * Set the SQL for the suffix to be appended to the create statement
     * @param suffix The SQL suffix
     */
    public void setTempTableCreateSuffix(String suffix) {
        config.setTempTableCreateSuffix(suffix);
    }

    /**
     * Set the SqlProfileConfig object for this adapter (this must be unlocked for this to happen)
     * @param sqlProfileConfig The SqlProfileConfig object for this adapter
     */
    public void setSqlProfileConfig(SqlProfileConfig sqlProfileConfig) {
        // This fails its assertion if a profile is already attached. Setting the profile URI again
        // clears the old one first.
        config.setSqlProfileConfig(sqlProfileConfig);
    }

    /**
     * Create a SqlAdapterConfig object from the specified configuration file
     *
     * @param configFileName The name of the Configuration file to use
     * @return The SqlAdapterConfig instance for the file
     * @throws XQueryException if an error occurs during the loading of the configuration file
     */
    public static SqlAdapterConfig createSqlAdapterConfig(String configFileName) throws XQueryException {
        assert configFileName != null;

        //
        // Create an instance of the configuration Handler.
        SqlAdaptersConfigHandler configHandler = new SqlAdaptersConfigHandler();
        SqlAdapterConfig adapterConfig = null;

        //
        // Create a JAXP SAXParserFactory and configuration it.
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();

            //
            // Set the factory to make name space aware SAX parsers
            spf.setNamespaceAware(true);

            //
            // Do not resolve external entities
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            //
            // Create a JAXP SAXParser
            SAXParser saxParser = spf.newSAXParser();

            //
            // Get the encapsulated XMLReader
            XMLReader reader = saxParser.getXMLReader();

            //
            // Set the ContentHandler to the configuration handler
            reader.setContentHandler(configHandler);

            //
            // Set the ErrorHandler to the configuration handler
            reader.setErrorHandler(configHandler);

            //
            // Parse the configuration file
            reader.parse(configFileName);
        }
        catch (Exception e) {
            // Any parser, I/O or handler-reported failure reaches the caller as an
            // XQueryException.
            throw new XQueryException(e);
        }

        Iterator it = configHandler.iterate();
        int count = 0;
        // Every JDBCConnection the handler collected is counted, and adapterConfig ends up as the
        // last one. Zero or several are rejected below.
        while (it.hasNext()) {
            adapterConfig = (SqlAdapterConfig) it.next();
            count++;
        }
        // only support a single JDBCConnection in this manner
        if (count != 1) {
            throw new XQueryException("One one adapter is allowed in loading a SqlAdapterConfig");
        }
        String sqlProfile = adapterConfig.getSQLProfileUri();
        String url = adapterConfig.getUrl();
        // A bundled profile is chosen from the URL's subprotocol only when a URL is set and no
        // profile was given. The first matching marker wins, and other URLs stay without a
        // profile.
        if (url != null && sqlProfile == null) {
            if (url.indexOf(":informix:") > -1) {
                // set pre-shipped informix.xml for this URL
                new SqlAdapterConfigBuilder(adapterConfig).setSQLProfileUri("com/qualabex/xquery/informix.xml");
            }
            else if (url.indexOf(":postgresql:") > -1) {
                // set pre-shipped postgresql.xml for this URL
                new SqlAdapterConfigBuilder(adapterConfig).setSQLProfileUri("com/qualabex/xquery/postgresql.xml");
            }
        }
        if (adapterConfig.getSQLProfileUri() != null) {
            // The profile's options are processed before it is attached to the adapter.
            SqlProfileConfig sqlProfileConfig = SqlProfileConfig.createFromUri(adapterConfig.getSQLProfileUri());
            sqlProfileConfig.processOptions();
            new SqlAdapterConfigBuilder(adapterConfig).setSqlProfileConfig(sqlProfileConfig);
        }
        // validate is not called here.
        return adapterConfig; // only one JDBCConnection per config
    }

    private SqlAdapterConfig config;

}
