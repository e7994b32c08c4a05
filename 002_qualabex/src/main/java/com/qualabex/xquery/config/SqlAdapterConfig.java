/*
 * Holds the settings of one JDBC connection adapter: URL, credentials, SQL/XML mapping choices,
 * isolation level, option key/value pairs, a temp-table type map and a SQL profile. The
 * package-private setters fill it while it is unlocked, and each one asserts that. validate checks
 * the name, turns the option pairs into OptionDecls and locks the object. checkConfigValid guards
 * validate so the processing happens only once. getOption searches this adapter's declarations
 * first and then the parent MediatorConfig. serialize writes the settings back as a JDBCConnection
 * element with its catalog children.
 */
package com.qualabex.xquery.config;

import com.qualabex.xquery.OptionDecls;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.OptionDecl;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.util.XMLWriter;
import com.qualabex.xquery.util.XQueryException;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

public class SqlAdapterConfig extends ConfigFilter implements Cloneable {

    /**
     * These defaults seed the field initializers below, so a new adapter has forest mapping on,
     * identifier mapping "none" and no isolation level.
     */
    public static final boolean defaultSqlxmlForrestMap() {
        return true;
    }

    public static final String defaultSqlxmlIdentifierMap() {
        return "none";
    }

    /**
     * -1 means no isolation level was chosen. serialize omits the transactionIsolationLevel
     * element for this value.
     */
    public static final int defaultTransactionIsolationLevel() {
        return -1;
    }

    public SqlAdapterConfig(String name, String targetNamespace) {
        super(name, name);
        setTargetNamespace(targetNamespace);
    }

    /**
     * The Properties maps are cloned so the copy's options and temp-table columns can change
     * without touching this object. Resetting the flags and optionDecls unlocks the copy and makes
     * checkConfigValid on the copy run validate again.
     */
    public Object clone() throws CloneNotSupportedException {
        SqlAdapterConfig copy = (SqlAdapterConfig) super.clone();

        if (optionProperties != null) {
            copy.optionProperties = (Properties) optionProperties.clone();
        }
        if (tempTable != null) {
            copy.tempTable = (Properties) tempTable.clone();
        }
        copy.areOptionsProcessed = false;
        copy.optionDecls = null;
        copy.locked = false;
        return copy;
    }

    /**
     * After a successful validate, areOptionsProcessed is true and later calls do nothing. If
     * validate throws on the name check, the flag stays false and the next call checks again.
     */
    public void checkConfigValid() throws XQueryException {
        if (!areOptionsProcessed) {
            validate();
        }
    }

    void setMediatorConfig(MediatorConfig parent) {
        // Every setter guards with an assert on locked. Java checks assertions only when they are
        // enabled (-ea), so changes are meant to happen only before validate.
        assert !locked;
        mediatorConfig = parent;
    }

    public MediatorConfig getMediatorConfig() {
        return mediatorConfig;
    }

    void setDescription(String description) {
        assert !locked;
        this.description = description;
    }

    void setUrl(String url) {
        assert !locked;
        this.url = url;
    }

    void setUser(String user) {
        assert !locked;
        this.user = user;
    }

    void setPassword(String password) {
        assert !locked;
        this.password = password;
    }

    void setSQLXMLForrestMap(boolean sqlxmlForrestMap) {
        assert !locked;
        this.sqlxmlForrestMap = sqlxmlForrestMap;
    }

    void setSQLXMLIdentifierMap(String sqlxmlIdentifierMap) {
        assert !locked;
        this.sqlxmlIdentifierMap = sqlxmlIdentifierMap;
    }

    void setTransactionIsolationLevel(int isolationLevel) {
        assert !locked;
        transactionIsolationLevel = isolationLevel;
    }

    void setSQLProfileUri(String sqlProfileUri) {
        assert !locked;
        this.sqlProfileUri = sqlProfileUri;
        // The profile object is cleared when the URI changes, so that the assertion in
        // setSqlProfileConfig that no profile is set holds again.
        sqlProfileConfig = null; //Will need to search for the sqlProfile now.
    }

    void clearOptions() {
        assert !locked;
        // This sets the map to null rather than emptying it. processOptions then creates no
        // OptionDecls, and getOption falls back entirely to the mediator config.
        optionProperties = null;
    }

    void addOption(String key, String value) {
        assert !locked;
        assert key != null;
        assert value != null;
        // The map is recreated lazily after clearOptions. A repeated key overwrites its earlier
        // value.
        if (optionProperties == null) {
            optionProperties = new Properties();
        }
        optionProperties.put(key, value);
    }

    public Properties getOptions() {
        return optionProperties;
    }

    void setTempTable() {
        assert !locked;
        // Any earlier map is replaced, which discards its columns. This call must come before
        // setTempTableColumn, which asserts that the map exists.
        tempTable = new Properties();
    }

    public Properties getTempTable() {
        return tempTable;
    }

    void setTempTableColumn(String xquerytype, String sqltype) {
        assert !locked;
        assert tempTable != null;
        assert xquerytype != null;
        assert sqltype != null;
        // The map is keyed by XQuery type, so a second mapping for the same type replaces the
        // first.
        tempTable.put(xquerytype, sqltype);
    }

    void setTempTableCreateSuffix(String suffix) {
        assert !locked;
        tempTableCreateSuffix = suffix;
    }

    void setSqlProfileConfig(SqlProfileConfig sqlProfileConfig) {
        assert !locked;
        assert sqlProfileConfig != null;
        // A profile may be attached only once per URI. setSQLProfileUri resets it to null.
        assert this.sqlProfileConfig == null;
        this.sqlProfileConfig = sqlProfileConfig;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public boolean getSQLXMLForrestMap() {
        return sqlxmlForrestMap;
    }

    public String getSQLXMLIdentifierMap() {
        return sqlxmlIdentifierMap;
    }

    public int getTransactionIsolationLevel() {
        return transactionIsolationLevel;
    }

    //
    // This method returns a SQL Type for a given XQuery Type.
    // Returns null if there is no entry in the Temp Table for the specified
    // XQuery Type.
    //
    public String getTempTableColumn(String xquerytype) {
        assert xquerytype != null;

        // Without setTempTable the map is null, and every type yields null.
        if (tempTable == null) {
            return null;
        }

        return tempTable.getProperty(xquerytype);
    }

    public String getTempTableCreateSuffix() {
        return tempTableCreateSuffix;
    }

    public OptionDecl getOption(int index) {
        OptionDecl option = null;

        // Before validate, optionDecls is null, so every lookup goes to the mediator config. The
        // method returns null when neither source has the option.
        if (optionDecls != null) {
            option = optionDecls.getOptionDecl(index);
        }

        if (option == null && mediatorConfig != null) {
            option = mediatorConfig.getOption(index);
        }

        return option;
    }

    public String getAlias() {
        // The constructor passes name as both name and alias, so the name is returned here.
        return _name;
    }

    public String getSQLProfileUri() {
        return sqlProfileUri;
    }

    public SqlProfileConfig getSqlProfileConfig() {
        return sqlProfileConfig;
    }

    private void processOptions() throws XQueryException {
        assert optionDecls == null;
        assert !areOptionsProcessed;
        // The flag is set before the null check, so an adapter whose options were cleared still
        // counts as processed. Each key/value pair becomes one OptionDecl stored through set(...,
        // false). Properties iterates in hash order, not insertion order.
        areOptionsProcessed = true;
        if (optionProperties == null) {
            return;
        }
        optionDecls = new OptionDecls(StaticContext.optionDefs);
        Iterator it = optionProperties.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            String value = optionProperties.getProperty(key);
            OptionDecl optionDecl = createOptionDecl(key, value);
            optionDecls.set(optionDecl, false);
        }
    }

    private OptionDecl createOptionDecl(String name, String value) throws XQueryException {
        assert name != null;
        assert value != null;
        // Every option key becomes a QName with the ellefen prefix in one fixed namespace. Example:
        // key "foo" gives ellefen:foo.
        QName qname = new QName("ellefen", name, "http://www.datadirect.com/xquery");
        OptionDecl optionDecl = new OptionDecl(OptionDecl.SQL_ADAPTOR, qname, value, null);
        return optionDecl;
    }

    public boolean isExluded(String catalogName, String schemaName, String tableName) {
        // A catalog excluded at this level excludes everything beneath it. Otherwise the check is
        // passed to the child catalog of that name. A catalog with no child entry is not excluded.
        if (!isExluded(catalogName)) {
            CatalogConfig catalog = (CatalogConfig) _childerenByName.get(catalogName);
            if (catalog != null) {
                return catalog.isExluded(schemaName, tableName);
            }
            return false;
        }
        return true;
    }

    public void serialize(XMLWriter xmlw) throws IOException {
        Properties attr = new Properties();
        attr.put("name", _name);
        if (_targetNamespace != null) {
            attr.put("targetNamespace", _targetNamespace);
        }
        // The JDBCConnection start tag is written before the URL check. When the URL is null,
        // CFG0006 is thrown after that tag is already on the writer. User, password, profile and
        // the later elements are written only inside the URL branch.
        xmlw.writeElementStart("JDBCConnection", attr);
        if (description != null) {
            xmlw.writeElementStart("description");
            xmlw.write(description);
            xmlw.writeElementEnd();
        }
        if (url != null) {
            xmlw.writeElementStart("url");
            xmlw.write(url);
            xmlw.writeElementEnd();
            // todo: encrypt password if MAC'd
            if (user != null) {
                xmlw.writeElementStart("user");
                xmlw.write(user);
                xmlw.writeElementEnd();
            }
            if (password != null) {
                xmlw.writeElementStart("password");
                xmlw.write(password);
                xmlw.writeElementEnd();
            }
            if (sqlProfileUri != null) {
                xmlw.writeElementStart("sqlProfile");
                xmlw.write(sqlProfileUri);
                xmlw.writeElementEnd();
            }
            if (transactionIsolationLevel != -1) {
                xmlw.writeElementStart("transactionIsolationLevel");
                // Each java.sql.Connection constant maps to a word. For example,
                // TRANSACTION_READ_COMMITTED (2) writes "readCommitted". Any other value except -1
                // throws CFG0005 with the element left open.
                switch (transactionIsolationLevel) {
                case java.sql.Connection.TRANSACTION_NONE:
                    xmlw.write("none");
                    break;
                case java.sql.Connection.TRANSACTION_READ_UNCOMMITTED:
                    xmlw.write("readUncommitted");
                    break;
                case java.sql.Connection.TRANSACTION_READ_COMMITTED:
                    xmlw.write("readCommitted");
                    break;
                case java.sql.Connection.TRANSACTION_REPEATABLE_READ:
                    xmlw.write("repeatableRead");
                    break;
                case java.sql.Connection.TRANSACTION_SERIALIZABLE:
                    xmlw.write("serializable");
                    break;
                default:
                    throw new IOException(SqlAdaptersConfigHandler.Messages.getMessage("CFG0005"));
                }
                xmlw.writeElementEnd();
            }
            // The sqlxmlMapping element and its forest child are always written.
            // identifierEscaping is written only when it is non-null.
            xmlw.writeElementStart("sqlxmlMapping");
            boolean sqlXmlForrest = getSQLXMLForrestMap();
            xmlw.writeElementStart("forest");
            xmlw.write(Boolean.toString(sqlXmlForrest));
            xmlw.writeElementEnd();
            String identifierEscaping = getSQLXMLIdentifierMap();
            if (identifierEscaping != null) {
                xmlw.writeElementStart("identifierEscaping");
                xmlw.write(identifierEscaping);
                xmlw.writeElementEnd();
            }
            xmlw.writeElementEnd();
            if (tempTable != null) {
                xmlw.writeElementStart("tempTable");
                // Each mapping becomes an empty column element with two attributes. For example, a
                // mapping from xs:string to VARCHAR gives column xqueryType="xs:string"
                // sqlType="VARCHAR".
                Iterator xqueryTypes = tempTable.keySet().iterator();
                while (xqueryTypes.hasNext()) {
                    String xqueryType = (String) xqueryTypes.next();
                    Properties types = new Properties();
                    types.put("xqueryType", xqueryType);
                    types.put("sqlType", tempTable.get(xqueryType));
                    xmlw.writeEmptyElement("column", types);
                }
                if (tempTableCreateSuffix != null) {
                    xmlw.writeElementStart("createStmtSuffix");
                    xmlw.write(tempTableCreateSuffix);
                    xmlw.writeElementEnd();
                }
                xmlw.writeElementEnd();
            }
            if (optionProperties != null) {
                // Options are written from the raw key/value map, not from OptionDecls, so this
                // works whether or not validate has run.
                Iterator it = optionProperties.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    String value = (String) optionProperties.get(key);
                    // attr is reused from the JDBCConnection element and cleared, so its name and
                    // targetNamespace do not appear on each option element.
                    attr.clear();
                    attr.put("name", key);
                    xmlw.writeElementStart("option", attr);
                    xmlw.write(value);
                    xmlw.writeElementEnd();
                }
            }
            serializeIncludes(xmlw, "catalog");
            Iterator childIterator = _childerenByName.values().iterator();
            while (childIterator.hasNext()) {
                // Every child of an adapter is cast to CatalogConfig, so only catalogs may be
                // stored in this map.
                CatalogConfig catalog = (CatalogConfig) childIterator.next();
                catalog.serialize(xmlw);
            }
            xmlw.writeElementEnd();
        } else {
            throw new IOException(SqlAdaptersConfigHandler.Messages.getMessage("CFG0006"));
        }
        xmlw.flush();
    }

    public void validate() throws XQueryException {
        // The name is required: null or an empty string fails with CFG0002 and leaves the object
        // unlocked. processOptions asserts that optionDecls is still null, so repeat checks should
        // go through checkConfigValid rather than calling validate directly.
        if (_name == null || _name.equalsIgnoreCase("")) {
            throw new XQueryException("CFG0002", SqlAdaptersConfigHandler.Messages);
        }
        processOptions();
        locked = true;
    }

    /**
     * These flags are transient, so default Java serialization skips them. A deserialized copy
     * starts unlocked and unprocessed.
     */
    private transient boolean locked = false;
    private transient boolean areOptionsProcessed = false;
    private String description;
    private String url;
    private String user;
    private String password;
    private boolean sqlxmlForrestMap = defaultSqlxmlForrestMap();
    private String sqlxmlIdentifierMap = defaultSqlxmlIdentifierMap();
    private int transactionIsolationLevel = defaultTransactionIsolationLevel();
    /**
     * The map starts out empty rather than null, so processOptions builds an empty OptionDecls
     * unless clearOptions has run.
     */
    private Properties optionProperties = new Properties();
    private OptionDecls optionDecls = null;
    private Properties tempTable = null;
    private String tempTableCreateSuffix = null;
    private String sqlProfileUri = null;
    private SqlProfileConfig sqlProfileConfig = null;
    private MediatorConfig mediatorConfig = null; // set to the parent MediatorConfig that encapsulates this config
}
