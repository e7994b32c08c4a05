package com.qualabex.xquery.config;

import com.qualabex.xquery.XQXMLMessage;
import com.qualabex.xquery.saxon.event.ContentHandlerProxy;
import com.qualabex.xquery.saxon.event.PipelineConfiguration;
import com.qualabex.xquery.saxon.event.Receiver;
import com.qualabex.xquery.saxon.event.ReceivingContentHandler;
import com.qualabex.xquery.saxon.om.NamePool;
import com.qualabex.xquery.saxonica.schema.PreparedSchema;
import com.qualabex.xquery.saxonica.validate.SchemaAwareConfiguration;
import com.qualabex.xquery.util.SaxonConfiguration;
import com.qualabex.xquery.util.XQueryException;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The MediatorConfig builder class.
 */
public class MediatorConfigBuilder {

    /**
     * Every setter forwards to a package-private MediatorConfig setter that asserts the config is
     * not yet validated. So all of them must be called before validate.
     */
    private MediatorConfig config;

    public MediatorConfigBuilder(MediatorConfig configuration) {
        config = configuration;
    }

    public void setBaseUri(String baseUri) {
        config.setBaseUri(baseUri);
    }

    public void clearOptions() {
        config.clearOptions();
    }

    public void addOption(String key, String value) {
        config.addOption(key, value);
    }

    public void setDocumentUriResolver(String documentUriResolver) {
        config.setDocumentUriResolver(documentUriResolver);
    }

    public void setModuleUriResolver(String moduleUriResolver) {
        config.setModuleUriResolver(moduleUriResolver);
    }

    public void setCollectionUriResolver(String collectionUriResolver) {
        config.setCollectionUriResolver(collectionUriResolver);
    }

    public void setUpdatingUriResolver(String updatingUriResolver) {
        config.setUpdatingUriResolver(updatingUriResolver);
    }

    /**
     * Allows to disable Java functions calls.
     * By default, allows to call Java methods from XQuery.
     * @param allowJavaFunctions
     */
    public void setAllowJavaFunctions(boolean allowJavaFunctions) {
        config.setAllowJavaFunctions(allowJavaFunctions);
    }

    /**
     * Maximum number of queries kept in the query cache.
     * 
     * @param maxPooledQueries
     */
    public void setMaxPooledQueries(int maxPooledQueries) {
        config.setMaxPooledQueries(maxPooledQueries);
    }

    /**
     * Attributes for SpyDriver.
     * @param spyAttributes Attributes for SpyDriver.
     */
    public void setSpyAttributes(String spyAttributes) {
        config.setSpyAttributes(spyAttributes);
    }

    /**
     * Sets the collation to use when comparing strings.
     * 
     * @param collation java.text.Collator field value.
     */
    public void setCollation(String collation) {
        config.setCollation(collation);
    }

    public void setSqlAdaptersConfig(ArrayList sqlAdaptersConfig) {
        config.setSqlAdaptersConfig(sqlAdaptersConfig);
    }

    /**
     * Create a MediatorConfig class instance from the given data.
     * 
     * @param name
     *            adapter name.
     * @param url
     *            JDBC url to connect to the database.
     * @param user
     *            JDBC user name.
     * @param password
     *            JDBC user password.
     * @return The instance of MediatorConfig.
     * @throws XQueryException
     */
    public static MediatorConfig createMediatorConfig(String name, String url, String user, String password)
        throws XQueryException {
        // The adapter is created with no alias. The returned config is not validated here.
        SqlAdapterConfig sqlAdapterConfig = new SqlAdapterConfig(name, null);
        sqlAdapterConfig.setUrl(url);
        sqlAdapterConfig.setUser(user);
        sqlAdapterConfig.setPassword(password);

        ArrayList sqlAdaptersConfig = new ArrayList();
        sqlAdaptersConfig.add(sqlAdapterConfig);

        MediatorConfig mediatorConfig = new MediatorConfig(sqlAdaptersConfig);

        return mediatorConfig;
    }

    /**
     * Create a MediatorConfig class instance from the given stream.
     * 
     * @param configuration
     *            Configuration stream.
     * @return The instance of MediatorConfig.
     * @throws XQueryException
     */
    public static MediatorConfig createMediatorConfig(InputStream configuration) throws XQueryException {
        // Any failure surfaces as CFG0004 with the cause attached. This covers parsing, schema
        // loading, validation and reading the stream.
        SqlAdaptersConfigHandler sqlAdaptersConfigHandler = new SqlAdaptersConfigHandler();

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            // Do not resolve external entities in the configuration document
            try {
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // features not supported by this parser
            }
            SAXParser saxParser = spf.newSAXParser();
            XMLReader reader = saxParser.getXMLReader();

            // The schema is read from Config.xsd on the classpath, under this package's path.
            InputSource is = new InputSource(MediatorConfig.class
                .getResourceAsStream("/com/qualabex/xquery/config/Config.xsd"));

            // Create pipeline
            SchemaAwareConfiguration sac = SaxonConfiguration.createSaxonConfiguration();

            // Each call builds its own name pool and schema configuration.
            sac.setNamePool(new NamePool());
            sac.addSchemaSource(new SAXSource(is));
            PreparedSchema schema = sac.getSuperSchema();

            PipelineConfiguration pipe = sac.makePipelineConfiguration();
            ContentHandlerProxy chp = new ContentHandlerProxy();
            chp.setPipelineConfiguration(pipe);
            // Events flow from the reader to ReceivingContentHandler, then the schema validator,
            // then ContentHandlerProxy, then SqlAdaptersConfigHandler. So the handler only sees
            // content that has gone through the validator.
            Receiver validator = sac.getDocumentValidator(chp, schema.getSystemId(), 1, 0, null, -1);

            chp.setUnderlyingContentHandler(sqlAdaptersConfigHandler);
            ReceivingContentHandler rch = new ReceivingContentHandler();
            // Both ends of the chain need the same pipeline configuration before parsing starts.
            rch.setPipelineConfiguration(pipe);
            rch.setReceiver(validator);

            reader.setContentHandler(rch);

            // Parser warnings and errors go to the same handler that builds the config.
            reader.setErrorHandler(sqlAdaptersConfigHandler);

            reader.parse(new InputSource(configuration));
        } catch (Exception e) {
            throw new XQueryException("CFG0004", XQXMLMessage.Messages, e);
        }
        // Returns whatever the handler assembled. validate is not called here.
        return sqlAdaptersConfigHandler.getMediatorConfig();
    }
}
