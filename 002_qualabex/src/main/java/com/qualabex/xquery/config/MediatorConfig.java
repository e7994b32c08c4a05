package com.qualabex.xquery.config;

import com.qualabex.xquery.OptionDecls;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.OptionDecl;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The Mediator Configuration class.
 */
public class MediatorConfig {

    /**
     * Set only at the end of validate; the setters check it by assert alone, so with assertions
     * disabled later changes still go through.
     */
    private boolean locked = false;
    private String baseUri;
    private String collation;
    /**
     * Raw option key-value pairs, null until the first addOption or after clearOptions; validate
     * turns them into optionDecls.
     */
    private Properties optionProperties;
    private String spyAttributes;
    private String documentUriResolver;
    private String moduleUriResolver;
    private String collectionUriResolver;
    private String updatingUriResolver;
    /**
     * The defaults come from the static methods below: no pooled queries, and Java functions
     * allowed.
     */
    private int maxPooledQueries = MediatorConfig.defaultMaxPooledQueries();
    private boolean allowJavaFunctions = MediatorConfig.defaultAllowJavaFunctions();

    /**
     * Stays null until processOptions runs during validate, and remains null when no options were
     * set.
     */
    private OptionDecls optionDecls;

    private List sqlAdaptersConfig = new ArrayList();

    public static final boolean defaultAllowJavaFunctions() {
        return true;
    }

    public static final int defaultMaxPooledQueries() {
        return 0;
    }

    public MediatorConfig() {
    }

    /**
     * The given list is used as is and not copied, and each adapter in it is bound back to this
     * configuration.
     */
    MediatorConfig(List adapters) {
        sqlAdaptersConfig = adapters;
        Iterator iterator = sqlAdaptersConfig.iterator();
        while (iterator.hasNext()) {
            SqlAdapterConfig sqlAdapter = (SqlAdapterConfig) iterator.next();
            sqlAdapter.setMediatorConfig(this);
        }
    }

    public MediatorConfig(MediatorConfig mediatorConfig, List adapters) {
        this(mediatorConfig, adapters, null, null);
    }

    /**
     * Scalar settings are copied from the source, and its option properties are cloned, so a later
     * addOption on either object stays local. Adapters come from the adapters argument; each is
     * cloned and re-bound to this configuration. A null or empty user or password keeps the
     * clone's own value. optionDecls and locked are not copied, so the new object starts unlocked
     * with no declarations.
     */
    public MediatorConfig(MediatorConfig mediatorConfig, List adapters, String user, String password) {
        baseUri = mediatorConfig.baseUri;
        collation = mediatorConfig.collation;
        if (mediatorConfig.optionProperties != null)
            optionProperties = (Properties) mediatorConfig.optionProperties.clone();
        spyAttributes = mediatorConfig.spyAttributes;
        documentUriResolver = mediatorConfig.documentUriResolver;
        moduleUriResolver = mediatorConfig.moduleUriResolver;
        collectionUriResolver = mediatorConfig.collectionUriResolver;
        moduleUriResolver = mediatorConfig.moduleUriResolver;
        updatingUriResolver = mediatorConfig.updatingUriResolver;
        maxPooledQueries = mediatorConfig.maxPooledQueries;
        allowJavaFunctions = mediatorConfig.allowJavaFunctions;
        if (mediatorConfig.sqlAdaptersConfig != null) {
            ArrayList childeren = new ArrayList();
            childeren.ensureCapacity(adapters.size());
            for (Iterator iterator = adapters.iterator(); iterator.hasNext();) {
                try {
                    SqlAdapterConfig copy = (SqlAdapterConfig) ((SqlAdapterConfig) iterator.next()).clone();
                    if (user != null && !"".equals(user)) {
                        copy.setUser(user);
                    }
                    if (password != null && !"".equals(password)) {
                        copy.setPassword(password);
                    }
                    copy.setMediatorConfig(this);
                    childeren.add(copy);
                } catch (CloneNotSupportedException e) {
                    assert false;
                }
            }
            sqlAdaptersConfig = childeren;
        }
    }

    void setSqlAdaptersConfig (ArrayList sqlAdaptersConfig) {
        this.sqlAdaptersConfig = sqlAdaptersConfig;
    }

    /**
     * Returns a list of Sql Adapters Configurations.
     * 
     * @return List of adapter configurations.
     */
    public List getSqlAdaptersConfig() {
        return sqlAdaptersConfig;
    }

    void setBaseUri(String baseUri) {
        assert (!locked);
        this.baseUri = baseUri;
    }

    public String getBaseUri() {
        return baseUri;
    }

    /**
     * Drops every option added so far, so none of them become declarations at validate.
     */
    void clearOptions() {
        assert (!locked);
        optionProperties = null;
    }

    void addOption(String key, String value) {
        assert (!locked);
        assert (key != null);
        assert (value != null);

        if (optionProperties == null)
            optionProperties = new Properties();
        optionProperties.put(key, value);
    }

    /**
     * Returns the option properties field itself, or null when no option has been added.
     */
    public Properties getPragmas() {
        return optionProperties;
    }

    void setDocumentUriResolver(String documentUriResolver) {
        assert (!locked);
        this.documentUriResolver = documentUriResolver;
    }

    public String getDocumentUriResolver() {
        return documentUriResolver;
    }

    void setModuleUriResolver(String moduleUriResolver) {
        assert (!locked);
        this.moduleUriResolver = moduleUriResolver;
    }

    public String getModuleUriResolver() {
        return moduleUriResolver;
    }

    void setCollectionUriResolver(String collectionUriResolver) {
        assert (!locked);
        this.collectionUriResolver = collectionUriResolver;
    }

    public String getCollectionUriResolver() {
        return collectionUriResolver;
    }

    void setUpdatingUriResolver(String updatingUriResolver) {
        assert (!locked);
        this.updatingUriResolver = updatingUriResolver;
    }

    public String getUpdatingUriResolver() {
        return updatingUriResolver;
    }

    /**
     * Returns null until validate has built declarations from at least one option.
     */
    public OptionDecl getOption(int index) {
        if (optionDecls == null)
            return null;
        return optionDecls.getOptionDecl(index);
    }

    public OptionDecls getOptionDecls() {
        return optionDecls;
    }

    /**
     * The assert requires declarations not to exist yet. Keys are read in the Properties hash
     * order, and each one becomes a mediator option declaration over the static option
     * definitions.
     */
    private void processOptions() throws XQueryException {
        assert (optionDecls == null);
        if (optionProperties == null)
            return;
        optionDecls = new OptionDecls(StaticContext.optionDefs);
        for (Iterator it = optionProperties.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            String value = optionProperties.getProperty(key);
            OptionDecl optionDecl = createOptionDecl(key, value);
            optionDecls.set(optionDecl, false);
        }
    }

    /**
     * Every option is declared under the ellefen prefix whatever its name.
     */
    private OptionDecl createOptionDecl(String name, String value) throws XQueryException {
        assert name != null;
        assert value != null;
        QName qname = new QName("ellefen", name, "http://www.datadirect.com/xquery");
        OptionDecl option = new OptionDecl(OptionDecl.MEDIATOR, qname, value, null);

        return option;
    }

    public boolean isAllowJavaFunctions() {
        return allowJavaFunctions;
    }

    void setAllowJavaFunctions(boolean allowJavaFunctions) {
        assert (!locked);
        this.allowJavaFunctions = allowJavaFunctions;
    }

    public int getMaxPooledQueries() {
        return maxPooledQueries;
    }

    void setMaxPooledQueries(int maxPooledQueries) {
        assert (!locked);
        this.maxPooledQueries = maxPooledQueries;
    }

    public String getSpyAttributes() {
        return spyAttributes;
    }

    void setSpyAttributes(String spyAttributes) {
        assert (!locked);
        this.spyAttributes = spyAttributes;
    }

    public String getCollation() {
        return collation;
    }

    void setCollation(String collation) {
        assert (!locked);
        this.collation = collation;
    }

    private Set getAllSqlProfileUri() {
        Set allSqlProfileUri = new HashSet();
        for (Iterator it = sqlAdaptersConfig.iterator(); it.hasNext();) {
            SqlAdapterConfig sqlAdapterConfig = (SqlAdapterConfig) it.next();
            String sqlProfileUri = sqlAdapterConfig.getSQLProfileUri();
            if (sqlProfileUri == null) {
                String jdbcUrl = sqlAdapterConfig.getUrl();
                if (jdbcUrl != null && jdbcUrl.indexOf(":informix:") > 0) {
                    sqlProfileUri = "com/qualabex/xquery/informix.xml";
                } else if (jdbcUrl != null && jdbcUrl.indexOf(":postgresql:") > 0) {
                    sqlProfileUri = "com/qualabex/xquery/postgresql.xml";
                }
                sqlAdapterConfig.setSQLProfileUri(sqlProfileUri);
            }
            if (sqlProfileUri != null) {
                allSqlProfileUri.add(sqlProfileUri);
            }
        }
        return allSqlProfileUri;
    }

    /**
     * Loads each distinct URI once and processes its options, so adapters sharing a URI share one
     * profile object.
     */
    private Map getAllSqlProfileConfig(Set allSqlProfileUri) throws XQueryException {
        assert (allSqlProfileUri != null);
        assert (!allSqlProfileUri.isEmpty());
        HashMap allSqlProfileConfig = new HashMap();
        for (Iterator it = allSqlProfileUri.iterator(); it.hasNext();) {
            String sqlProfileUri = (String) it.next();
            assert (sqlProfileUri != null);
            SqlProfileConfig sqlProfileConfig = SqlProfileConfig.createFromUri(sqlProfileUri);
            assert (sqlProfileConfig != null);
            sqlProfileConfig.processOptions();
            allSqlProfileConfig.put(sqlProfileUri, sqlProfileConfig);
        }
        return allSqlProfileConfig;
    }

    /**
     * An adapter whose URI is still null keeps its profile unset.
     */
    private void setAllSqlProfileConfig(Map allSqlProfileConfig) {
        assert (!locked);
        assert (allSqlProfileConfig != null);
        assert (!allSqlProfileConfig.isEmpty());

        for (Iterator it = sqlAdaptersConfig.iterator(); it.hasNext();) {
            SqlAdapterConfig sqlAdapterConfig = (SqlAdapterConfig) it.next();
            String sqlProfileUri = sqlAdapterConfig.getSQLProfileUri();
            if (sqlProfileUri != null) {
                SqlProfileConfig sqlProfileConfig = (SqlProfileConfig) allSqlProfileConfig.get(sqlProfileUri);

                sqlAdapterConfig.setSqlProfileConfig(sqlProfileConfig);
            }
        }
    }

    void setAllSqlProfileConfig() throws XQueryException {
        assert (!locked);
        Set allSqlProfileUri = getAllSqlProfileUri();
        // Skipped when no adapter has a profile URI, because the helpers assert a non-empty set
        // and map.
        if (!allSqlProfileUri.isEmpty()) {
            Map allSqlProfileConfig = getAllSqlProfileConfig(allSqlProfileUri);

            setAllSqlProfileConfig(allSqlProfileConfig);
        }
    }

    /**
     * Order matters here. Profiles are attached before each adapter validates, and options are
     * processed last, just before locking. Adapter names must be unique ignoring case: "Sales" and
     * "SALES" throw CFG0003 with the first name. Running validate again after options were
     * processed trips the assert in processOptions.
     */
    public void validate() throws XQueryException {
        int length = sqlAdaptersConfig.size();

        setAllSqlProfileConfig();

        for (int i = 0; i < length; i++) {
            SqlAdapterConfig config1 = (SqlAdapterConfig) sqlAdaptersConfig.get(i);
            config1.validate();
            // Starting j at i and skipping j == i compares each pair of adapters once.
            for (int j = i; j < length; j++) {
                if (i != j) {
                    SqlAdapterConfig config2 = (SqlAdapterConfig) sqlAdaptersConfig.get(j);
                    if (config1.getName().equalsIgnoreCase(config2.getName())) {
                        throw new XQueryException("CFG0003", SqlAdaptersConfigHandler.Messages, config1.getName());
                    }
                }
            }
        }

        processOptions();

        locked = true;
    }
}
