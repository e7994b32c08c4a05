/*
 * Exposes an XQuery mediator configuration as an XQJ data source whose settings can be set by bean
 * properties, by name through setProperty, or by parsing an XML configuration stream. General
 * settings live in a MediatorConfig, changed through a MediatorConfigBuilder bound to it, while
 * each JDBC source is held as a DDXQJDBCConnection in an ordered list whose first entry backs the
 * single-source JDBC, user and password properties. getConnection checks that list, snapshots the
 * configuration into a new DDXQConnection and may wrap it in a spy connection loaded by
 * reflection. The same XML form is written for serialization, JNDI references and
 * writeConfiguration, and read back by parseConfiguration.
 */
package com.qualabex.xquery.xqj.mediator;

import com.qualabex.xquery.XQCachedItem;
import com.qualabex.xquery.XQCachedSequence;
import com.qualabex.xquery.XQCommonHandler;
import com.qualabex.xquery.XQConnection;
import com.qualabex.xquery.XQDataSource;
import com.qualabex.xquery.XQException;
import com.qualabex.xquery.XQItem;
import com.qualabex.xquery.XQItemType;
import com.qualabex.xquery.XQSequenceType;
import com.qualabex.xquery.XQTypeException;
import com.qualabex.xquery.config.MediatorConfig;
import com.qualabex.xquery.config.MediatorConfigBuilder;
import com.qualabex.xquery.config.SqlAdapterConfig;
import com.qualabex.xquery.util.XMLWriter;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xqj.Util;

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
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.xml.namespace.QName;

public class DDXQDataSource implements XQDataSource, Externalizable, Referenceable {

    private static final long serialVersionUID = -8198685476830716495L;

    public static final String BASEURI = "baseUri";
    public static final String JDBCURL = "jdbcUrl";
    public static final String JDBCNAME = "jdbcName";
    public static final String JDBCPRAGMAS = "jdbcPragmas";
    public static final String COLLATION = "collation";
    public static final String PRAGMAS = "pragmas";
    public static final String SPYATTRIBUTES = "spyAttributes";
    public static final String DOCUMENTURIRESOLVER = "documentUriResolver";
    public static final String MODULEURIRESOLVER = "moduleUriResolver";
    public static final String MAXPOOLEDQUERIES = "maxPooledQueries";
    public static final String ALLOWJAVAFUNCTIONS = "allowJavaFunctions";
    public static final String USER = "user";
    public static final String PASSWORD = "password";
    
    /**
     * Names accepted by setProperty and getProperty, which compare them ignoring case.
     */
    private static final String[] properties = { BASEURI, JDBCURL, JDBCNAME, JDBCPRAGMAS, COLLATION, PRAGMAS, SPYATTRIBUTES, DOCUMENTURIRESOLVER, MODULEURIRESOLVER, MAXPOOLEDQUERIES, ALLOWJAVAFUNCTIONS, USER, PASSWORD };
    /**
     * Ordered JDBC source settings; slots can be null after the positional setter pads the list,
     * and _getConnection accepts null slots only after the last non-null one.
     */
    private ArrayList jdbcConnections = new ArrayList(); 
    private int size = 0;
    /**
     * Live configuration that getters read; mediatorCfgBuilder below is bound to this same object,
     * so builder setters show up here at once, and the two must be replaced together as
     * parseConfiguration does.
     */
    private MediatorConfig mediatorCfg;
    private MediatorConfigBuilder mediatorCfgBuilder; 
    
    public DDXQDataSource() {
        // The builder wraps this exact instance, so a builder setter followed by the matching
        // getter round-trips the value.
        mediatorCfg = new MediatorConfig();
        mediatorCfgBuilder = new MediatorConfigBuilder(mediatorCfg);
    }
    
    /**
     * jdbcConnections is already an empty list from its field initializer when parseConfiguration
     * appends the parsed JDBC sources to it.
     */
    public DDXQDataSource(InputStream configuration) throws XQException {
        try {
            parseConfiguration(configuration);
        } catch (XQueryException e) {
            // The parser's XQueryException is converted so callers see only the XQJ exception
            // type.
            throw LegacyUtil.XQException(e);
        }
    }
    
    public void setBaseUri(String baseUri) {
    	mediatorCfgBuilder.setBaseUri(baseUri);
    }

    public String getBaseUri() {
        return mediatorCfg.getBaseUri();
    }

    public void setJdbcUrl(String jdbcUrl) {
        // Creates slot 0 when the list is empty, so the single-source JDBC setters work before any
        // connection was configured; the getters return null in that case instead of creating it.
        ensureFirstJdbcConfiguration();
        ((DDXQJDBCConnection)jdbcConnections.get(0)).setUrl(jdbcUrl);
    }

    public String getJdbcUrl() {
        if (jdbcConnections.size() == 0)
            return null;
        return ((DDXQJDBCConnection)jdbcConnections.get(0)).getUrl();
    }

    public void setJdbcName(String jdbcName) {
        ensureFirstJdbcConfiguration();
        ((DDXQJDBCConnection)jdbcConnections.get(0)).setName(jdbcName);
    }

    public String getJdbcName() {
        if (jdbcConnections.size() == 0)
            return null;
        return ((DDXQJDBCConnection)jdbcConnections.get(0)).getName();
    }

    public void setJdbcPragmas(String jdbcPragmas) throws XQException {
        ensureFirstJdbcConfiguration();
        ((DDXQJDBCConnection)jdbcConnections.get(0)).setPragmas(jdbcPragmas);
    }

    public String getJdbcPragmas() {
        if (jdbcConnections.size() == 0)
            return null;
        return ((DDXQJDBCConnection)jdbcConnections.get(0)).getPragmas();
    }
    
    public void setCollation(String collation) {
    	mediatorCfgBuilder.setCollation(collation);
    }

    public String getCollation() {
        return mediatorCfg.getCollation();
    }
    
    public void setPragmas(String pragmas) throws XQException {
    	Properties p = ParsePragma(pragmas);
    	mediatorCfgBuilder.clearOptions();
    	if (p == null)
    		return ;
    	Iterator it = p.keySet().iterator();
    	while (it.hasNext()) {
    		String key = (String) it.next();
    		mediatorCfgBuilder.addOption(key, p.getProperty(key));
    	}
    }
    
    public String getPragmas() {
        Properties pragmas = mediatorCfg.getPragmas();
        return PragmasToString(pragmas);
    }
    
    public void setUser(String user) {
        ensureFirstJdbcConfiguration();
        ((DDXQJDBCConnection)jdbcConnections.get(0)).setUser(user);
    }

    public String getUser() {
        if (jdbcConnections.size() == 0)
            return null;
        return ((DDXQJDBCConnection)jdbcConnections.get(0)).getUser();
    }

    public void setPassword(String password) {
        ensureFirstJdbcConfiguration();
        ((DDXQJDBCConnection)jdbcConnections.get(0)).setPassword(password);
    }

    public String getPassword() {
        if (jdbcConnections.size() == 0)
            return null;
        return ((DDXQJDBCConnection)jdbcConnections.get(0)).getPassword();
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

    public String getSpyAttributes() {
        return mediatorCfg.getSpyAttributes();
    }

    public void setSpyAttributes(String spyAttributes) {
    	mediatorCfgBuilder.setSpyAttributes(spyAttributes);
    }

    /**
     * Replaces every source and also pushes their adapter configurations into the builder, unlike
     * the positional setter below, which only changes the list.
     */
    public void setDdxqJdbcConnection(DDXQJDBCConnection[] ddxqJdbcConnection) {
        jdbcConnections.clear();
        ArrayList sqlCfgs = new ArrayList(ddxqJdbcConnection.length);
        for (int i = 0; i < ddxqJdbcConnection.length; ++i) {
            jdbcConnections.add(ddxqJdbcConnection[i]);
            sqlCfgs.add(ddxqJdbcConnection[i].getSqlAdapterConfig());
        }
        mediatorCfgBuilder.setSqlAdaptersConfig(sqlCfgs);
        size = ddxqJdbcConnection.length;
    }
    
    public void setDdxqJdbcConnection(int position, DDXQJDBCConnection ddxqJdbcConnection) {
        // Pads with nulls up to position; on an empty list, position 2 gives [null, null, c],
        // which _getConnection rejects until slots 0 and 1 are filled.
        jdbcConnections.ensureCapacity(position);
        for (int i = jdbcConnections.size(); i <= position; ++i) {
            jdbcConnections.add(null);
        }
        jdbcConnections.set(position, ddxqJdbcConnection);
        size = jdbcConnections.size();
    }

    public DDXQJDBCConnection[] getDdxqJdbcConnection() {
        return (DDXQJDBCConnection[]) jdbcConnections.toArray(new DDXQJDBCConnection[jdbcConnections.size()]);
    }
    
    public DDXQJDBCConnection getDdxqJdbcConnection(int position) {
        return (DDXQJDBCConnection) jdbcConnections.get(position);
    }

    public XQConnection getConnection() throws XQException {
		return _getConnection(null, null);
	}

	public XQConnection getConnection(Connection con)
			throws XQException {
        LegacyUtil.unsupportedOperation();
		assert(false);
		return null;
	}

	/**
	 * The credentials are passed into the configuration snapshot of the new connection; the
	 * no-argument form passes nulls instead.
	 */
	public XQConnection getConnection(String userName, String password)
			throws XQException {
        LegacyUtil.checkNullParam(userName);
        LegacyUtil.checkNullParam(password);
        return _getConnection(userName, password);
	}

	public int getLoginTimeout() throws XQException {
		return 0;
	}

	public PrintWriter getLogWriter() throws XQException {
		return null;
	}

	public String[] getSupportedPropertyNames() {
		return properties;
	}

	/**
	 * A null value for maxPooledQueries sets 0 and a non-numeric one makes Integer.parseInt throw
	 * NumberFormatException; for allowJavaFunctions Boolean.valueOf yields true only for "true" in
	 * any case, so null gives false. An unknown name raises XQJ0018 with the name.
	 */
	public void setProperty(String name, String value) throws XQException {
        LegacyUtil.checkNullParam(name);
        
        if      (BASEURI.equalsIgnoreCase(name))                setBaseUri(value);
        else if (JDBCURL.equalsIgnoreCase(name))                setJdbcUrl(value);
        else if (JDBCNAME.equalsIgnoreCase(name))               setJdbcName(value);
        else if (JDBCPRAGMAS.equalsIgnoreCase(name))            setJdbcPragmas(value);
        else if (COLLATION.equalsIgnoreCase(name))              setCollation(value);
        else if (PRAGMAS.equalsIgnoreCase(name))                setPragmas(value);
        else if (SPYATTRIBUTES.equalsIgnoreCase(name))          setSpyAttributes(value);
        else if (DOCUMENTURIRESOLVER.equalsIgnoreCase(name))    setDocumentUriResolver(value);
        else if (MODULEURIRESOLVER.equalsIgnoreCase(name))      setModuleUriResolver(value);
        else if (MAXPOOLEDQUERIES.equalsIgnoreCase(name))       setMaxPooledQueries(value == null ? 0 : Integer.parseInt(value));
        else if (ALLOWJAVAFUNCTIONS.equalsIgnoreCase(name))     setAllowJavaFunctions(Boolean.valueOf(value));
        else if (USER.equalsIgnoreCase(name))                   setUser(value);
        else if (PASSWORD.equalsIgnoreCase(name))               setPassword(value);
        else throw LegacyUtil.XQException("XQJ0018", new String[] { name });
	}

	/**
	 * Same name matching as setProperty; maxPooledQueries and allowJavaFunctions always come back
	 * as text, while the other names can return null when unset.
	 */
	public String getProperty(String name) throws XQException {
        LegacyUtil.checkNullParam(name);
        
        if (BASEURI.equalsIgnoreCase(name))                 return getBaseUri();
        if (JDBCURL.equalsIgnoreCase(name))                 return getJdbcUrl();
        if (JDBCNAME.equalsIgnoreCase(name))                return getJdbcName();
        if (JDBCPRAGMAS.equalsIgnoreCase(name))             return getJdbcPragmas();
        if (COLLATION.equalsIgnoreCase(name))               return getCollation();
        if (PRAGMAS.equalsIgnoreCase(name))                 return getPragmas();
        if (SPYATTRIBUTES.equalsIgnoreCase(name))           return getSpyAttributes();
        if (DOCUMENTURIRESOLVER.equalsIgnoreCase(name))     return getDocumentUriResolver();
        if (MODULEURIRESOLVER.equalsIgnoreCase(name))       return getModuleUriResolver();
        if (MAXPOOLEDQUERIES.equalsIgnoreCase(name))        return Integer.toString(getMaxPooledQueries());
        if (ALLOWJAVAFUNCTIONS.equalsIgnoreCase(name))      return Boolean.toString(isAllowJavaFunctions());         
        if (USER.equalsIgnoreCase(name))                    return getUser();
        if (PASSWORD.equalsIgnoreCase(name))                return getPassword();
        throw LegacyUtil.XQException("XQJ0018", new String[] { name });
	}

	public void setProperties(Properties props) throws XQException {
	    throw LegacyUtil.unsupportedOperation();
	}

	public void setCommonHandler(XQCommonHandler hdlr) throws XQException {
	    throw LegacyUtil.unsupportedOperation();		
	}

	public void setLoginTimeout(int seconds) throws XQException {
	}

	public void setLogWriter(PrintWriter out) throws XQException {
	    throw LegacyUtil.unsupportedOperation();
	}

	public XQCachedItem createItemFromByte(byte[] bytes, XQItemType type) throws XQTypeException {
	    throw LegacyUtil.unsupportedOperation();
	}

	public XQCachedItem createItemFromDate(Calendar date, XQItemType type) throws XQTypeException {
	    throw LegacyUtil.unsupportedOperation();		
	}

	public XQCachedItem createItemFromInt(int intval, XQItemType type) throws XQTypeException {
	    throw LegacyUtil.unsupportedOperation();
	}

	public XQCachedItem createItem(XQItem item) throws XQTypeException {
	    throw LegacyUtil.unsupportedOperation();		
	}

	public XQCachedItem createItemFromLong(long longval, XQItemType type) throws XQTypeException {
	    throw LegacyUtil.unsupportedOperation();		
	}

	public XQCachedItem createItemFromString(String strval, XQItemType type) throws XQTypeException {
	    throw LegacyUtil.unsupportedOperation();		
	}

	public XQCachedSequence createCachedSequence() {
	    throw LegacyUtil.unsupportedOperation();		
	}

	public XQCachedSequence createCachedSequence(XQSequenceType seqtype) {
	    throw LegacyUtil.unsupportedOperation();		
	}

	public XQItemType createItemType(int itemtype, QName nodename,
			QName typename, boolean nillable) throws XQException {
	    throw LegacyUtil.unsupportedOperation();		
	}

	public XQItemType createItemType(int itemtype, QName nodename,
			QName[] context_path, boolean firstQNameIsType, boolean nillable)
			throws XQException {
	    throw LegacyUtil.unsupportedOperation();		
	}

	public XQSequenceType createSequenceType(QName name, int occurence) {
	    throw LegacyUtil.unsupportedOperation();		
	}

	public XQSequenceType createSequenceType(XQItemType item, int occurence) {
	    throw LegacyUtil.unsupportedOperation();		
	}

    /**
     * Parses the XML configuration from the rest of the stream; an ObjectInput that is also an
     * InputStream is read directly, anything else goes through an adapter. Externalizable builds
     * the instance with the no-argument constructor first, so the list is empty and
     * parseConfiguration's replacement of both config and builder starts clean.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        try {
            if (in instanceof InputStream) {
                parseConfiguration((InputStream)in);
            }
            else {
                InputStream is = new InputStreamOnObjectInput(in);
                parseConfiguration(is);
            }
        }
        catch(XQueryException e) {
            // The parse failure is wrapped so the Externalizable signature is kept while the
            // original error stays as the cause.
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // The XML is buffered and written as raw UTF-8 bytes with no length prefix, which matches
        // readExternal consuming the remaining stream.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        OutputStreamWriter osw = new OutputStreamWriter(bos, "UTF-8");
        try {
            writeAsXML(osw);
            osw.flush();
            out.write(bos.toByteArray());
            out.flush();
        }
        finally {
            // Closing the writer also closes the in-memory buffer only; the ObjectOutput stays
            // open for its owner.
            osw.close();
        }
    }
    
    public Reference getReference() throws NamingException {
        // The reference names DDXQDataSourceFactory as its object factory and carries the full XML
        // configuration under the "XQJConnection" address type.
        Reference ref = new Reference(DDXQDataSource.class.getName(), DDXQDataSourceFactory.class.getName(), null); 
        StringWriter sw = new StringWriter();
        try
        {
            writeAsXML(sw);
            ref.add(new StringRefAddr("XQJConnection", sw.toString()));
        }
        catch (IOException e)
        {
            // If writing the XML fails the stack trace is printed and the reference is still
            // returned, without the address.
            e.printStackTrace();
        }
        finally
        {
            try
            {
                sw.close();
            }
            catch (IOException e)
            {
                throw new NamingException();
            }
        }
        return ref;
    }

    /**
     * The stream is flushed but not closed, so the caller keeps ownership of it.
     */
    public void writeConfiguration(OutputStream os) throws IOException {
        OutputStreamWriter osw = new OutputStreamWriter(os);
        writeAsXML(osw);
        osw.flush();
    }
    
    // The returned mediator configuration should not be changed 
    MediatorConfig getMediatorConfig() {
        return mediatorCfg;
    }
    
    private void ensureFirstJdbcConfiguration() {
        if (jdbcConnections.size() == 0) {
            jdbcConnections.add(new DDXQJDBCConnection());
        }
    }

    /**
     * Both the configuration and its builder are replaced, and one DDXQJDBCConnection is appended
     * per parsed SQL adapter, keeping the list order equal to the adapter order.
     */
    private void parseConfiguration(InputStream configuration) throws XQueryException {
    	mediatorCfg = MediatorConfigBuilder.createMediatorConfig(configuration);
    	mediatorCfgBuilder = new MediatorConfigBuilder(mediatorCfg);
        assert(mediatorCfg != null);
        List sqlAdapters = mediatorCfg.getSqlAdaptersConfig();
        jdbcConnections.ensureCapacity(sqlAdapters.size());
        for (Iterator it = sqlAdapters.iterator(); it.hasNext(); ) {
            jdbcConnections.add(new DDXQJDBCConnection((SqlAdapterConfig)it.next()));
        }
        size = jdbcConnections.size();
    }
    
    private void writeAsXML(Writer w) throws IOException {
        XMLWriter xmlw = new XMLWriter(w);
        Properties attr = new Properties();
        attr.put("xmlns", "http://www.datadirect.com/xquery");
        xmlw.writeElementStart("XQJConnection", attr);
        String baseUri = getBaseUri();
        if (baseUri != null) {
            xmlw.writeElementStart(BASEURI);
            xmlw.write(baseUri);
            xmlw.writeElementEnd();
        }
        String collation = getCollation();
        if (collation != null) {
            xmlw.writeElementStart(COLLATION);
            xmlw.write(collation);
            xmlw.writeElementEnd();
        }
        String spyAttributes = getSpyAttributes();
        if (spyAttributes != null) {
            xmlw.writeElementStart(SPYATTRIBUTES);
            xmlw.write(spyAttributes);
            xmlw.writeElementEnd();
        }
        String documentUriResolver = getDocumentUriResolver();
        if (documentUriResolver != null) {
            xmlw.writeElementStart(DOCUMENTURIRESOLVER);
            xmlw.write(documentUriResolver);
            xmlw.writeElementEnd();
        }
        String moduleUriResolver = getModuleUriResolver();
        if (moduleUriResolver != null) {
            xmlw.writeElementStart(MODULEURIRESOLVER);
            xmlw.write(moduleUriResolver);
            xmlw.writeElementEnd();
        }   
        String maxPooledQueries = Integer.toString(getMaxPooledQueries());
        xmlw.writeElementStart(MAXPOOLEDQUERIES);
        xmlw.write(maxPooledQueries);
        xmlw.writeElementEnd();
        String allowJavaFunctions = Boolean.toString(isAllowJavaFunctions());
        xmlw.writeElementStart(ALLOWJAVAFUNCTIONS);
        xmlw.write(allowJavaFunctions);
        xmlw.writeElementEnd();
        PragmasToXML(mediatorCfg.getPragmas(), xmlw);
        // write out each jdbc connection in an element
        if (jdbcConnections.size() >= 1) {
            for(Iterator jdbcCons = jdbcConnections.iterator(); jdbcCons.hasNext(); ) {
                DDXQJDBCConnection jdbcCon = (DDXQJDBCConnection) jdbcCons.next();
                // Null slots left by the positional setter are skipped, so a reloaded
                // configuration lists the remaining sources without their gaps.
                if (jdbcCon != null) {
                    jdbcCon.writeAsXML(xmlw);
                }    
            }
        }
        xmlw.writeElementEnd();
        xmlw.flush();
    }
    
    /**
     * Builds the adapter list from every non-null slot and then creates the connection from a copy
     * of the configuration, so later data source changes leave open connections unchanged.
     */
    private XQConnection _getConnection(String userName, String password) throws XQException {
        ArrayList sqlAdapterConfigs = new ArrayList(jdbcConnections.size());
        // Check for null JDBC connections:
        // there may be gaps in the list of JDBC configurations, but no JDBC connection may follow a gap.
        boolean nullEncountered = false;
        for(int i=0; i < jdbcConnections.size(); ++i) {
            Object o = jdbcConnections.get(i);
            if (o == null) {
                nullEncountered = true;
            }
            else {
                sqlAdapterConfigs.add(((DDXQJDBCConnection) o).getSqlAdapterConfig());
                if (nullEncountered) {
                    // For [c0, null, c2] the null at index 1 sets the flag and c2 throws DS0004
                    // with "1", the index just before the offending entry; [c0, null] passes
                    // because trailing nulls are allowed.
                    throw LegacyUtil.XQException("DS0004", new String[] { Integer.toString(i-1) });
                }
            }
        }

        // Make a snapshot of the configuration so that changes in the data source won't affect
        // the existing connection    
        MediatorConfig configSnapshot = new MediatorConfig(mediatorCfg, sqlAdapterConfigs, userName, password);
        XQConnection xqConnection = new DDXQConnection(configSnapshot);
        // Spy wrapping happens only when spyAttributes is set; the spy class is looked up by name
        // at run time and given the plain connection plus the attribute string.
        String spyAttributes = mediatorCfg.getSpyAttributes();
        if (spyAttributes != null) {
            try {
                Class spyConnectionClass = Class.forName("com.qualabex.xquery.spy.ddxq2.SpyXQConnection");
                Constructor spyConnectionConstructor = 
                    spyConnectionClass.getConstructor(new Class[] { XQConnection.class, String.class } );
                xqConnection = (XQConnection) spyConnectionConstructor.newInstance(new Object[] { xqConnection, spyAttributes });
            }
            catch (InvocationTargetException e) {
                try {
                    // On any failure the plain connection is closed before throwing, so no
                    // connection escapes; close errors are dropped to keep the original failure.
                    xqConnection.close();
                }
                catch (Exception ex) {
                    // Ignore
                }
                // The reflective wrapper is unwrapped to the constructor's own exception, which
                // becomes the cause.
                javax.xml.xquery.XQException cause = Util.createXQException("UNEXPRECTED", e.getCause());
                // The javax XQException is copied into this package's XQException by message and
                // kept as cause, so callers see the declared type.
                XQException xqe = new XQException(cause.getMessage());
                xqe.initCause(cause);
                throw xqe;
            }
            catch (Exception e) {
                try {
                    xqConnection.close();
                }
                catch (Exception ex) {
                    // Ignore
                }
                javax.xml.xquery.XQException cause = Util.createXQException("UNEXPRECTED", e);
                XQException xqe = new XQException(cause.getMessage());
                xqe.initCause(cause);
                throw xqe;
            }
        }
        return xqConnection;
    }
    
    static void PragmasToXML(Properties pragmas, XMLWriter xmlw) throws IOException {
        if (pragmas == null) {
            return;
        }
        for (Iterator it = pragmas.keySet().iterator(); it.hasNext(); ) {
            String key = (String) it.next();
            String value = (String) pragmas.get(key);
            Properties attr = new Properties();
            attr.put("name", key);
            xmlw.writeElementStart("pragma", attr);
            xmlw.write(value);
            xmlw.writeElementEnd();
        }
    }
    
    /**
     * For {a=1, b=2} the loop builds "a=1;b=2;" and setLength drops the final ';' to give
     * "a=1;b=2"; the early return for empty input keeps setLength from going to -1.
     */
    static String PragmasToString(Properties pragmas) {
        StringBuffer pragma = new StringBuffer();
        if (pragmas == null || pragmas.size() == 0)
            return null;
        for (Iterator it = pragmas.keySet().iterator(); it.hasNext(); ) {
            String key = (String) it.next();
            String value = (String) pragmas.get(key);
            pragma.append(key);
            pragma.append("=");
            pragma.append(value);
            pragma.append(";");
        }
        pragma.setLength(pragma.length() - 1);
        return pragma.toString();
    }
    
    /**
     * Splits on ';' and each part at its first '=', so "a=1;b=;c=x=y" gives a="1", b="" and
     * c="x=y". String.split drops trailing empty parts, so "a=1;" is accepted, but an empty part
     * in between, as in "a=1;;b=2", has no '=' and raises DS0005.
     */
    static Properties ParsePragma(String pragmas) throws XQException {
    	if (pragmas == null || pragmas.length() == 0)
    		return null;
    	Properties p = new Properties();
    	String[] pragma = pragmas.split(";");
    	for (int i=0; i<pragma.length; ++i) {
    		int index = pragma[i].indexOf('=');
    		if (index == -1)
    			throw LegacyUtil.XQException("DS0005");
    		else if (index == pragma[i].length() - 1)
    			p.setProperty(pragma[i].substring(0, index), "");
    		else
    			p.setProperty(pragma[i].substring(0, index), pragma[i].substring(index + 1, pragma[i].length()));
    	}
    	// Returns null for null or empty input, which setPragmas treats as clearing all options.
    	return p;
    }
}
