/*
 * Implements an XQJ data source that holds a MediatorConfig for the query engine and an ordered
 * list of DDXQJDBCConnection descriptions, and turns them into XQJ connections. Settings arrive
 * through typed setters, through setProperty and setProperties with case-insensitive names, or
 * from an XML configuration stream; mediator settings are written through a MediatorConfigBuilder
 * and read back from the MediatorConfig it wraps, while single-connection settings go to the
 * list's first entry. The options string and the jdbcConnections string are kept raw and are only
 * parsed by resolveConflicts and parseCachedValues, which both _getConnection and writeAsXML run
 * first. writeAsXML produces the XML used by externalization, JNDI references and
 * writeConfiguration, and readExternal feeds such a stream back through parseConfiguration.
 */
package com.qualabex.xquery.xqj;

import com.qualabex.xquery.config.MediatorConfig;
import com.qualabex.xquery.config.MediatorConfigBuilder;
import com.qualabex.xquery.config.SqlAdapterConfig;
import com.qualabex.xquery.util.KeyValueParser;
import com.qualabex.xquery.util.Message;
import com.qualabex.xquery.util.XMLWriter;
import com.qualabex.xquery.util.XQueryException;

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
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQDataSource;
import javax.xml.xquery.XQException;

/**
 * XQDataSource supplies the connection and property API, Externalizable stores the whole state as
 * configuration XML, and Referenceable stores the same XML inside a JNDI Reference.
 */
public class DDXQDataSource implements
                            XQDataSource,
                            Externalizable,
                            Referenceable
{

  private static final long serialVersionUID = 12288;


  public final static String BASEURI = "baseUri";

  public final static String JDBCURL = "jdbcUrl";

  public final static String JDBCNAME = "jdbcName";

  public final static String JDBCOPTIONS = "jdbcOptions";

  public final static String COLLATION = "collation";

  public final static String OPTIONS = "options";

  public final static String SPYATTRIBUTES = "spyAttributes";

  public final static String DOCUMENTURIRESOLVER = "documentUriResolver";

  public final static String MODULEURIRESOLVER = "moduleUriResolver";

  public final static String COLLECTIONURIRESOLVER = "collectionUriResolver";

  public final static String UPDATINGURIRESOLVER = "updatingUriResolver";

  public final static String MAXPOOLEDQUERIES = "maxPooledQueries";

  public final static String ALLOWJAVAFUNCTIONS = "allowJavaFunctions";

  //
  //  Special properties
  //
  public final static String USER = "user";

  public final static String PASSWORD = "password";

  public final static String JDBCSQLXMLFOREST = "jdbcSqlXmlForest";

  public final static String JDBCSQLXMLIDENTIER = "jdbcSqlXmlIdentifierEscaping";

  public final static String JDBCISOLATIONLEVEL = "jdbcTransactionIsolationLevel";

  public final static String JDBCTEMPTABLESUFFIX = "jdbcTempTableSuffix";

  public final static String JDBCTEMPTABLECOLUMNS = "jdbcTempTableColumns";

  public final static String JDBCCONNECTIONS = "jdbcConnections";

  public final static String JDBCSQLPROFILE = "jdbcSqlProfile";

  /**
   * Lists the names reported by getSupportedPropertyNames, and serves as the candidate list when
   * setProperty or getProperty looks for a near match to an unknown name.
   */
  private static final String properties[] = new String[] {
      BASEURI,
      JDBCURL,
      JDBCNAME,
      JDBCOPTIONS,
      COLLATION,
      OPTIONS,
      SPYATTRIBUTES,
      DOCUMENTURIRESOLVER,
      MODULEURIRESOLVER,
      UPDATINGURIRESOLVER,
      MAXPOOLEDQUERIES,
      ALLOWJAVAFUNCTIONS,
      USER,
      PASSWORD,
      COLLECTIONURIRESOLVER,
      JDBCSQLXMLIDENTIER,
      JDBCISOLATIONLEVEL,
      JDBCTEMPTABLESUFFIX,
      JDBCTEMPTABLECOLUMNS,
      JDBCSQLXMLFOREST,
      JDBCCONNECTIONS,
      JDBCSQLPROFILE,
  };

  /**
   * Holds DDXQJDBCConnection entries in the order their SQL adapter configs are handed to a new
   * connection; index 0 backs every single-connection getter and setter, and the positional setter
   * can leave null slots.
   */
  private ArrayList jdbcConnections = new ArrayList();

  private int size = 0;

  /**
   * Read side of the mediator settings; replaced together with mediatorCfgBuilder whenever a
   * configuration stream is parsed.
   */
  private MediatorConfig mediatorCfg;

  /**
   * Write side for mediatorCfg: every mediator setter goes through this builder so the change
   * shows up in mediatorCfg.
   */
  private MediatorConfigBuilder mediatorCfgBuilder;

  /**
   * Raw jdbcConnections property value; while it is non-null, resolveConflicts rebuilds
   * jdbcConnections from it before every connection or write, and any single-connection setter
   * resets it to null.
   */
  private String _cachedJdbcConnections = null;

  private String _cachedOptions = null;

  private PrintWriter _logWriter = null;

  final static int PARSE_TYPE_OPTION = 0;

  final static int PARSE_TYPE_TEMPTABLE = 1;

  /**
   * Starts from an empty MediatorConfig and no JDBC connections; the builder must wrap this same
   * config so setters and getters agree.
   */
  public DDXQDataSource()
  {
    mediatorCfg = new MediatorConfig();
    mediatorCfgBuilder = new MediatorConfigBuilder(mediatorCfg);
  }

  /**
   * parseConfiguration creates both mediatorCfg and mediatorCfgBuilder, so no defaults are set
   * first; parse errors are rethrown as XQException.
   */
  public DDXQDataSource(final InputStream configuration) throws XQException
  {
    try
    {
      parseConfiguration(configuration);
    }
    catch (XQueryException e)
    {
      throw Util.createXQException(e, null);
    }
  }

  /**
   * Mediator setters here and below change state through the builder, while the matching getters
   * read mediatorCfg directly.
   */
  public void setBaseUri(final String baseUri)
  {
    mediatorCfgBuilder.setBaseUri(baseUri);
  }

  public String getBaseUri()
  {
    return mediatorCfg.getBaseUri();
  }

  /**
   * Single-connection setters create the first connection on demand and discard any cached
   * jdbcConnections string, so the last of the two styles to be set wins.
   */
  public void setJdbcUrl(final String jdbcUrl)
  {
    ensureFirstJdbcConfiguration();
    ((DDXQJDBCConnection)jdbcConnections.get(0)).setUrl(jdbcUrl);
  }

  public String getJdbcUrl()
  {
    // With no connection configured, string getters such as this one return null instead of
    // creating a connection.
    if (jdbcConnections.size() == 0)
      return null;

    return ((DDXQJDBCConnection)jdbcConnections.get(0)).getUrl();
  }

  public void setJdbcName(final String jdbcName)
  {

    ensureFirstJdbcConfiguration();
    ((DDXQJDBCConnection)jdbcConnections.get(0)).setName(jdbcName);
  }

  public String getJdbcName()
  {
    if (jdbcConnections.size() == 0)
      return null;
    return ((DDXQJDBCConnection)jdbcConnections.get(0)).getName();
  }

  public void setJdbcOptions(final String jdbcOption)
  {
    ensureFirstJdbcConfiguration();
    ((DDXQJDBCConnection)jdbcConnections.get(0)).setOptions(jdbcOption);
  }

  public String getJdbcOptions()
  {
    if (jdbcConnections.size() == 0)
      return null;

    return ((DDXQJDBCConnection)jdbcConnections.get(0)).getOptions();
  }

  public void setJdbcTempTableSuffix(final String suffix)
  {
    ensureFirstJdbcConfiguration();
    ((DDXQJDBCConnection)jdbcConnections.get(0)).setTempTableSuffix(suffix);
  }

  public String getJdbcTempTableSuffix()
  {
    if (jdbcConnections.size() == 0)
      return null;

    return ((DDXQJDBCConnection)jdbcConnections.get(0)).getTempTableSuffix();
  }

  public void setJdbcTempTableColumns(final String columns)
  {
    ensureFirstJdbcConfiguration();
    ((DDXQJDBCConnection)jdbcConnections.get(0)).setTempTableColumns(columns);
  }

  public String getJdbcTempTableColumns()
  {
    if (jdbcConnections.size() == 0)
      return null;

    return ((DDXQJDBCConnection)jdbcConnections.get(0)).getTempTableColumns();
  }

  public void setCollation(final String collation)
  {
    mediatorCfgBuilder.setCollation(collation);
  }

  public String getCollation()
  {
    return mediatorCfg.getCollation();
  }

  // Post Processed
  public void setOptions(final String options)
  {
    // Only stored here; a malformed options string is reported later, as DS0008, when
    // getConnection or one of the writers calls parseCachedValues.
    _cachedOptions = options;
  }

  // Post Processed
  public String getOptions()
  {
    return _cachedOptions;
  }

  public void setUser(final String user)
  {
    ensureFirstJdbcConfiguration();
    ((DDXQJDBCConnection)jdbcConnections.get(0)).setUser(user);
  }

  public String getUser()
  {
    if (jdbcConnections.size() == 0)
      return null;

    return ((DDXQJDBCConnection)jdbcConnections.get(0)).getUser();
  }

  public void setPassword(final String password)
  {
    ensureFirstJdbcConfiguration();
    ((DDXQJDBCConnection)jdbcConnections.get(0)).setPassword(password);
  }

  public String getPassword()
  {
    if (jdbcConnections.size() == 0)
      return null;

    return ((DDXQJDBCConnection)jdbcConnections.get(0)).getPassword();
  }

  public void setJdbcSqlProfile(final String sqlProfile)
  {

    ensureFirstJdbcConfiguration();
    ((DDXQJDBCConnection)jdbcConnections.get(0)).setSqlProfile(sqlProfile);
  }

  public String getJdbcSqlProfile()
  {
    if (jdbcConnections.size() == 0)
      return null;

    return ((DDXQJDBCConnection)jdbcConnections.get(0)).getSqlProfile();
  }

  public void setDocumentUriResolver(final String documentUriResolver)
  {
    mediatorCfgBuilder.setDocumentUriResolver(documentUriResolver);
  }

  public String getDocumentUriResolver()
  {
    return mediatorCfg.getDocumentUriResolver();
  }

  public void setModuleUriResolver(final String moduleUriResolver)
  {
    mediatorCfgBuilder.setModuleUriResolver(moduleUriResolver);
  }

  public String getModuleUriResolver()
  {
    return mediatorCfg.getModuleUriResolver();
  }

  public void setUpdatingUriResolver(final String updatingUriResolver)
  {
    mediatorCfgBuilder.setUpdatingUriResolver(updatingUriResolver);
  }

  public String getUpdatingUriResolver()
  {
    return mediatorCfg.getUpdatingUriResolver();
  }

  public boolean isAllowJavaFunctions()
  {
    return mediatorCfg.isAllowJavaFunctions();
  }

  public void setAllowJavaFunctions(final boolean allowJavaFunctions)
  {
    mediatorCfgBuilder.setAllowJavaFunctions(allowJavaFunctions);
  }

  public int getMaxPooledQueries()
  {
    return mediatorCfg.getMaxPooledQueries();
  }

  public void setMaxPooledQueries(final int maxPooledQueries)
  {
    mediatorCfgBuilder.setMaxPooledQueries(maxPooledQueries);
  }

  public String getSpyAttributes()
  {
    return mediatorCfg.getSpyAttributes();
  }

  public void setSpyAttributes(final String spyAttributes)
  {
    mediatorCfgBuilder.setSpyAttributes(spyAttributes);
  }

  /**
   * Replaces the whole list and also hands each entry's SqlAdapterConfig to the builder; a
   * jdbcConnections string set earlier still takes precedence, because resolveConflicts rebuilds
   * the list from it before use.
   */
  public void setDdxqJdbcConnection(final DDXQJDBCConnection[] ddxqJdbcConnection)
  {
    jdbcConnections.clear();
    final ArrayList sqlCfgs = new ArrayList(ddxqJdbcConnection.length);
    for (int i = 0; i < ddxqJdbcConnection.length; i++)
    {
      jdbcConnections.add(ddxqJdbcConnection[i]);
      sqlCfgs.add(ddxqJdbcConnection[i].getSqlAdapterConfig());
    }
    mediatorCfgBuilder.setSqlAdaptersConfig(sqlCfgs);
    size = ddxqJdbcConnection.length;
  }

  public void setDdxqJdbcConnection(final int position, final DDXQJDBCConnection ddxqJdbcConnection)
  {
    jdbcConnections.ensureCapacity(position);
    // Pads with null so the requested index exists: on an empty list, position 2 gives [null,
    // null, c], and _getConnection then rejects the gap with DS0004 until slots 0 and 1 are
    // filled.
    for (int i = jdbcConnections.size(); i <= position; i++)
      jdbcConnections.add(null);
    jdbcConnections.set(position, ddxqJdbcConnection);
    size = jdbcConnections.size();
  }

  public DDXQJDBCConnection[] getDdxqJdbcConnection()
  {
    // Returns a new array of the current entries, which may include null slots left by the
    // positional setter.
    return (DDXQJDBCConnection[])jdbcConnections.toArray(new DDXQJDBCConnection[jdbcConnections.size()]);
  }

  public DDXQJDBCConnection getDdxqJdbcConnection(final int position)
  {
    // An index outside the list raises ArrayList's IndexOutOfBoundsException.
    return (DDXQJDBCConnection)jdbcConnections.get(position);
  }

  public void setJdbcConnections(final String value)
  {
    // Clears the list at once; the string is only expanded into connections by resolveConflicts.
    // Setting jdbcConnections and then user leaves one fresh connection holding only that user,
    // because setUser drops the cached string.
    ensureNoJdbcConfiguration();
    _cachedJdbcConnections = value;
  }

  public String getJdbcConnections()
  {
    return _cachedJdbcConnections;
  }

  public String getCollectionUriResolver()
  {
    return mediatorCfg.getCollectionUriResolver();
  }

  public void setCollectionUriResolver(final String collectionUriResolver)
  {
    mediatorCfgBuilder.setCollectionUriResolver(collectionUriResolver);
  }

  public void setJdbcSqlXmlForest(final boolean forest)
  {
    ensureFirstJdbcConfiguration();
    ((DDXQJDBCConnection)jdbcConnections.get(0)).setSqlXmlForest(forest);
  }

  public boolean getJdbcSqlXmlForest()
  {
    // Without a connection these getters report defaults instead of null: true for the forest
    // flag, "none" for identifier escaping and -1 for the isolation level.
    if (jdbcConnections.size() == 0)
      return true;

    return ((DDXQJDBCConnection)jdbcConnections.get(0)).getSqlXmlForest();
  }

  public void setJdbcSqlXmlIdentifierEscaping(final String mapping)
  {
    ensureFirstJdbcConfiguration();
    ((DDXQJDBCConnection)jdbcConnections.get(0)).setSqlXmlIdentifierEscaping(mapping);
  }

  public String getJdbcSqlXmlIdentifierEscaping()
  {
    if (jdbcConnections.size() == 0)
      return "none";

    return ((DDXQJDBCConnection)jdbcConnections.get(0)).getSqlXmlIdentifierEscaping();
  }

  public void setJdbcTransactionIsolationLevel(final int level)
  {
    ensureFirstJdbcConfiguration();
    ((DDXQJDBCConnection)jdbcConnections.get(0)).setTransactionIsolationLevel(level);
  }

  public int getJdbcTransactionIsolationLevel()
  {
    if (jdbcConnections.size() == 0)
      return -1;

    return ((DDXQJDBCConnection)jdbcConnections.get(0)).getTransactionIsolationLevel();
  }

  public XQConnection getConnection() throws XQException
  {
    // Uses no user name or password; _getConnection passes the null credentials into the
    // configuration snapshot.
    return _getConnection(null, null);
  }

  /* (non-Javadoc)
   * @see javax.xml.xquery.XQDataSource#getConnection(java.sql.Connection)
   */
  public XQConnection getConnection(final Connection con) throws XQException
  {
    // Always refuses with the XQJ0019 error, whatever connection is passed.
    throw Util.createXQException("XQJ0019");
  }

  public XQConnection getConnection(final String username, final String passwd) throws XQException
  {
    return _getConnection(username, passwd);
  }

  public int getLoginTimeout() throws XQException
  {
    return 0;
    // Return 0 to indicate that the driver should use the system default timeout;
    // the Drivers implementation of XQJ has no inherent timeout facility.
  }

  public PrintWriter getLogWriter() throws XQException
  {
    return _logWriter;
  }

  public String[] getSupportedPropertyNames()
  {
    // Returns the internal array itself, so a caller that changes it also changes the candidates
    // used for name suggestions.
    return properties;
  }

  /**
   * Turns a property string into an int: null gives the default, "25" gives 25, and "abc" raises
   * XQJ0092 carrying the name and the value.
   */
  static int propertyInteger(final String name, final String value, final int def) throws XQException
  {
    assert name != null;
    if (value == null)
      return def;
    try
    {
      return Integer.parseInt(value);
    }
    catch (final NumberFormatException e)
    {
      throw Util.createXQException("XQJ0092", new String[] {
          name,
          value,
      });
    }
  }

  /**
   * Accepts only the exact lowercase strings "true" and "false"; "TRUE" raises XQJ0093, and null
   * gives the default.
   */
  static boolean propertyBoolean(final String name, final String value, final boolean def) throws XQException
  {
    assert name != null;
    if (value == null)
      return def;
    if ("true".equals(value))
      return true;
    if ("false".equals(value))
      return false;
    throw Util.createXQException("XQJ0093", new String[] {
        name,
        value,
    });
  }

  /**
   * Matches names case-insensitively against the constants and forwards to the typed setter, so
   * "JDBCURL" and "jdbcUrl" reach setJdbcUrl alike; a null name is rejected before any comparison.
   */
  public void setProperty(final String name, final String value) throws XQException
  {
    Util.checkNullParam(name);
    try
    {
      if (BASEURI.equalsIgnoreCase(name))
      {
        setBaseUri(value);
      }
      else if (JDBCURL.equalsIgnoreCase(name))
      {
        setJdbcUrl(value);
      }
      else if (JDBCNAME.equalsIgnoreCase(name))
      {
        setJdbcName(value);
      }
      else if (COLLATION.equalsIgnoreCase(name))
      {
        setCollation(value);
      }
      else if (OPTIONS.equalsIgnoreCase(name))
      {
        setOptions(value);
      }
      else if (SPYATTRIBUTES.equalsIgnoreCase(name))
      {
        setSpyAttributes(value);
      }
      else if (DOCUMENTURIRESOLVER.equalsIgnoreCase(name))
      {
        setDocumentUriResolver(value);
      }
      else if (MODULEURIRESOLVER.equalsIgnoreCase(name))
      {
        setModuleUriResolver(value);
      }
      else if (COLLECTIONURIRESOLVER.equalsIgnoreCase(name))
      {
        setCollectionUriResolver(value);
      }
      else if (MAXPOOLEDQUERIES.equalsIgnoreCase(name))
      {
        // A null value restores MediatorConfig's default pool size instead of failing the integer
        // parse.
        setMaxPooledQueries(propertyInteger(name, value, MediatorConfig.defaultMaxPooledQueries()));
      }
      else if (ALLOWJAVAFUNCTIONS.equalsIgnoreCase(name))
      {
        // A null value turns Java functions on, since true is passed as the default.
        setAllowJavaFunctions(propertyBoolean(name, value, true));
      }
      else
      {
        if (USER.equalsIgnoreCase(name))
        {
          setUser(value);
        }
        else if (PASSWORD.equalsIgnoreCase(name))
        {
          setPassword(value);
        }
        else if (JDBCSQLXMLIDENTIER.equalsIgnoreCase(name))
        {
          setJdbcSqlXmlIdentifierEscaping(value);
        }
        else if (JDBCISOLATIONLEVEL.equalsIgnoreCase(name))
        {
          // Null values for the isolation level and the forest flag fall back to the
          // SqlAdapterConfig defaults.
          setJdbcTransactionIsolationLevel(propertyInteger(name, value, SqlAdapterConfig.defaultTransactionIsolationLevel()));
        }
        else if (JDBCSQLXMLFOREST.equalsIgnoreCase(name))
        {
          setJdbcSqlXmlForest(propertyBoolean(name, value, SqlAdapterConfig.defaultSqlxmlForrestMap()));
        }
        else if (JDBCTEMPTABLESUFFIX.equalsIgnoreCase(name))
        {
          setJdbcTempTableSuffix(value);
        }
        else if (JDBCSQLPROFILE.equalsIgnoreCase(name))
        {
          setJdbcSqlProfile(value);
        }
        else if (UPDATINGURIRESOLVER.equalsIgnoreCase(name))
        {
          setUpdatingUriResolver(value);
        }
        else if (JDBCOPTIONS.equalsIgnoreCase(name))
        {
          setJdbcOptions(value);
        }
        else if (JDBCTEMPTABLECOLUMNS.equalsIgnoreCase(name))
        {
          setJdbcTempTableColumns(value);
        }
        else if (JDBCCONNECTIONS.equalsIgnoreCase(name))
        {
          setJdbcConnections(value);
        }
        else
        {
          // For an unknown name, asks Message.getBestMatch for a close supported name; if one is
          // found the error XQJ0068 names it, otherwise XQJ0018 reports only the unknown name.
          final String alternative = (String)Message.getBestMatch(name.toLowerCase(), Arrays.asList(properties), 4);
          if (alternative != null)
          {
            throw Util.createXQException("XQJ0068", new String[] {
                name,
                alternative,
            });
          }
          throw Util.createXQException("XQJ0018", new String[] {
            name,
          });
        }
      }
    }
    catch (final NumberFormatException e)
    {
      // RuntimeException already handled in propertyInteger() and propertyBoolean()
    }
  }

  /**
   * Mirrors setProperty, converting int and boolean values to strings; options and jdbcConnections
   * come back as the raw strings last stored, not re-built from the parsed state.
   */
  public String getProperty(final String name) throws XQException
  {
    Util.checkNullParam(name);
    if (BASEURI.equalsIgnoreCase(name))
    {
      return getBaseUri();
    }
    if (JDBCURL.equalsIgnoreCase(name))
    {
      return getJdbcUrl();
    }
    else if (JDBCNAME.equalsIgnoreCase(name))
    {
      return getJdbcName();
    }
    else if (JDBCOPTIONS.equalsIgnoreCase(name))
    {
      return getJdbcOptions();
    }
    else if (COLLATION.equalsIgnoreCase(name))
    {
      return getCollation();
    }
    else if (SPYATTRIBUTES.equalsIgnoreCase(name))
    {
      return getSpyAttributes();
    }
    else if (DOCUMENTURIRESOLVER.equalsIgnoreCase(name))
    {
      return getDocumentUriResolver();
    }
    else if (MODULEURIRESOLVER.equalsIgnoreCase(name))
    {
      return getModuleUriResolver();
    }
    else if (COLLECTIONURIRESOLVER.equalsIgnoreCase(name))
    {
      return getCollectionUriResolver();
    }
    else if (MAXPOOLEDQUERIES.equalsIgnoreCase(name))
    {
      return Integer.toString(getMaxPooledQueries());
    }
    else if (ALLOWJAVAFUNCTIONS.equalsIgnoreCase(name))
    {
      return Boolean.toString(isAllowJavaFunctions());
    }
    else if (USER.equalsIgnoreCase(name))
    {
      return getUser();
    }
    else if (PASSWORD.equalsIgnoreCase(name))
    {
      return getPassword();
    }
    else if (JDBCSQLXMLIDENTIER.equalsIgnoreCase(name))
    {
      return getJdbcSqlXmlIdentifierEscaping();
    }
    else if (JDBCISOLATIONLEVEL.equalsIgnoreCase(name))
    {
      return Integer.toString(getJdbcTransactionIsolationLevel());
    }
    else if (JDBCSQLXMLFOREST.equalsIgnoreCase(name))
    {
      return Boolean.toString(getJdbcSqlXmlForest());
    }
    else if (JDBCTEMPTABLESUFFIX.equalsIgnoreCase(name))
    {
      return getJdbcTempTableSuffix();
    }
    else if (JDBCSQLPROFILE.equalsIgnoreCase(name))
    {
      return getJdbcSqlProfile();
    }
    else if (UPDATINGURIRESOLVER.equalsIgnoreCase(name))
    {
      return getUpdatingUriResolver();
    }
    else if (OPTIONS.equalsIgnoreCase(name))
    {
      return getOptions();
    }
    else if (JDBCTEMPTABLECOLUMNS.equalsIgnoreCase(name))
    {
      return getJdbcTempTableColumns();
    }
    else if (JDBCCONNECTIONS.equalsIgnoreCase(name))
    {
      return getJdbcConnections();
    }
    else
    {
      final String alternative = (String)Message.getBestMatch(name.toLowerCase(), Arrays.asList(properties), 4);
      if (alternative != null)
      {
        throw Util.createXQException("XQJ0068", new String[] {
            name,
            alternative,
        });
      }
      throw Util.createXQException("XQJ0018", new String[] {
        name,
      });
    }
  }

  public void setProperties(final Properties props) throws XQException
  {
    Util.checkNullParam(props);
    // Properties does not define a key order, so when one set holds both jdbcConnections and
    // single-connection keys, which of them wins depends on iteration order; the first failing key
    // stops the loop with earlier keys already applied.
    final Enumeration enumeration = props.keys();
    while (enumeration.hasMoreElements())
    {
      final String key = (String)enumeration.nextElement();
      setProperty(key, props.getProperty(key));
    }
  }

  public void setLoginTimeout(final int seconds) throws XQException
  {
    // this is a no-op,
    // because the Drivers implementation of XQJ has no inherent timeout facility.
  }

  public void setLogWriter(final PrintWriter out) throws XQException
  {
    _logWriter = out;
  }

  /**
   * Rebuilds the state from the configuration XML that writeExternal wrote; the parser works on an
   * InputStream, which is why the ObjectInput is either used directly or adapted.
   */
  public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException
  {
    try
    {
      if (in instanceof InputStream)
      {
        parseConfiguration((InputStream)in);
      }
      else
      {
        final InputStream is = new InputStreamOnObjectInput(in);
        parseConfiguration(is);
      }
      // Parse the cached values of every JDBC connection read from the configuration.
      for (final Iterator iterator = jdbcConnections.iterator(); iterator.hasNext();)
      {
        final DDXQJDBCConnection jds = (DDXQJDBCConnection)iterator.next();
        jds.parseCachedValuesForIO();
      }
    }
    catch (final XQueryException e)
    {
      // Externalizable only allows IOException here, so the parse error is wrapped with the
      // original kept as its cause.
      final IOException ioe = new IOException(e.getMessage());
      ioe.initCause(e);
      throw ioe;
    }
  }

  public void writeExternal(final ObjectOutput out) throws IOException
  {
    // Renders the XML into memory as UTF-8 first, so the object stream receives the finished bytes
    // in one write.
    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    final OutputStreamWriter osw = new OutputStreamWriter(bos, "UTF-8");
    try
    {
      writeAsXML(osw, "UTF-8");
      osw.flush();
      out.write(bos.toByteArray());
      out.flush();
    }
    finally
    {
      osw.close();
    }
  }

  /**
   * Builds a JNDI Reference naming this class and DDXQDataSourceFactory, carrying the full
   * configuration XML as its only address.
   */
  public Reference getReference() throws NamingException
  {
    final Reference ref =
        new Reference(DDXQDataSource.class.getName(), DDXQDataSourceFactory.class.getName(), null);

    final StringWriter sw = new StringWriter();
    try
    {
      try
      {
        writeAsXML(sw, "UTF-8");
        // The address type "XQJConnection" matches the root element name written by writeAsXML.
        ref.add(new StringRefAddr("XQJConnection", sw.toString()));
      }
      catch (final IOException e)
      {
        final NamingException ne = new NamingException(e.getMessage());
        ne.initCause(e);
        throw ne;
      }
    }
    finally
    {
      try
      {
        // StringWriter.close declares IOException, so it is mapped to NamingException like the
        // write failure above.
        sw.close();
      }
      catch (final IOException e)
      {
        final NamingException ne = new NamingException(e.getMessage());
        ne.initCause(e);
        throw ne;
      }
    }
    return ref;
  }

  /**
   * Only flushes and never closes the stream, so the caller keeps ownership of it.
   */
  public void writeConfiguration(final OutputStream os) throws IOException
  {
    final OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
    writeAsXML(osw, "UTF-8");
    osw.flush();
  }

  MediatorConfig getMediatorConfig()
  {
    // Returns the current field, which parseConfiguration replaces with a new object, so callers
    // should not hold it across a configuration read.
    return mediatorCfg;
  }

  //
  //  Internal, non public helper functions
  //

  private void ensureFirstJdbcConfiguration()
  {
    // Dropping the cached jdbcConnections string first stops resolveConflicts from later replacing
    // the connection that the calling setter is about to change.
    _cachedJdbcConnections = null;
    if (jdbcConnections.size() == 0)
    {
      jdbcConnections.add(new DDXQJDBCConnection());
    }
  }

  private void ensureNoJdbcConfiguration()
  {
    // Called before storing a jdbcConnections string so that earlier single-connection settings do
    // not linger beside it.
    jdbcConnections.clear();
  }

  /**
   * Expands the cached jdbcConnections string into a fresh list of DDXQJDBCConnection objects; it
   * runs on every connection request and write while the string is set, so entries added in other
   * ways are discarded each time.
   */
  private void resolveConflicts() throws XQException
  {
    if (_cachedJdbcConnections != null)
    {
      jdbcConnections.clear();
      final String[] connections;
      try
      {
        // Splits the one property value into several connection strings, one per connection
        // description.
        connections =
            KeyValueParser.parseValue(JDBCCONNECTIONS,
                                      _cachedJdbcConnections,
                                      new KeyValueParser.MultiValueControl(new String[] {
                                        JDBCCONNECTIONS,
                                      },
                                                            false));
      }
      catch (final XQueryException e)
      {
        final XQException xqe = Util.createXQException("DS0010", new Object[] {
          e.getRawMessage(),
        });
        xqe.initCause(e);
        throw xqe;
      }
      for (int i = 0; i < connections.length; i++)
      {
        try
        {
          final DDXQJDBCConnection jds = new DDXQJDBCConnection();
          // Each connection string is a key/value list whose pairs are passed to the connection's
          // own setProperty, which decides which keys are valid.
          final KeyValueParser parser = new KeyValueParser(connections[i], KeyValueParser.DEFAULT_CONTROL);
          for (final Iterator iterator = parser.keys(); iterator.hasNext();)
          {
            final String key = (String)iterator.next();
            jds.setProperty(key, parser.get(key));
          }
          jdbcConnections.add(jds);
        }
        catch (final XQueryException e)
        {
          final XQException xqe = Util.createXQException("DS0011", new Object[] {
            e.getRawMessage(),
          });
          xqe.initCause(e);
          throw xqe;
        }
      }
    }
  }

  /**
   * Rebuilds the builder's options from the cached string on every call; clearing first means
   * options removed from the string also disappear from the configuration.
   */
  private void parseCachedValues() throws XQException
  {
    mediatorCfgBuilder.clearOptions();
    if (_cachedOptions != null)
    {
      try
      {
        // Option keys keep their case, unlike connection keys, which are parsed with
        // DEFAULT_CONTROL.
        final KeyValueParser parser = new KeyValueParser(_cachedOptions, KeyValueParser.DEFAULT_CONTROL_CASESENSITIVE);
        for (final Iterator iterator = parser.keys(); iterator.hasNext();)
        {
          final String key = (String)iterator.next();
          mediatorCfgBuilder.addOption(key, parser.get(key));
        }
      }
      catch (final XQueryException e)
      {
        final XQException xqe = Util.createXQException("DS0008", new Object[] {
          e.getRawMessage(),
        });
        xqe.initCause(e);
        throw xqe;
      }
    }
  }

  private void cacheValuesFromConfig()
  {
    // Cache the pragmas as the options string
    _cachedOptions = PropertiesToString(mediatorCfg.getPragmas());
  }

  /**
   * Replaces the config and its builder with the parsed result, then appends one
   * DDXQJDBCConnection per SQL adapter config in the same order; each connection also caches its
   * own values so its getters match the file.
   */
  private void parseConfiguration(final InputStream configuration) throws XQueryException
  {
    mediatorCfg = MediatorConfigBuilder.createMediatorConfig(configuration);
    mediatorCfgBuilder = new MediatorConfigBuilder(mediatorCfg);
    assert mediatorCfg != null;

    final List sqlAdapters = mediatorCfg.getSqlAdaptersConfig();
    jdbcConnections.ensureCapacity(sqlAdapters.size());
    for (final Iterator it = sqlAdapters.iterator(); it.hasNext();)
    {
      final DDXQJDBCConnection jds = new DDXQJDBCConnection((SqlAdapterConfig)it.next());
      jds.cacheValuesFromConfig();
      jdbcConnections.add(jds);
    }
    size = jdbcConnections.size();
    cacheValuesFromConfig();
  }

  private void writeAsXML(final Writer w, final String encoding) throws IOException
  {
    final XMLWriter xmlw = new XMLWriter(w, encoding);
    try
    {
      // Applies the cached strings first so the XML reflects them rather than the previously
      // parsed state.
      resolveConflicts();
      parseCachedValues();
    }
    catch (final XQException e)
    {
      final IOException ioe = new IOException(e.getMessage());
      ioe.initCause(e);
      throw ioe;
    }

    final Properties attr = new Properties();
    attr.put("xmlns", "http://www.datadirect.com/xquery");
    xmlw.writeElementStart("XQJConnection", attr);
    String tmp;
    tmp = getBaseUri();
    if (tmp != null)
    {
      xmlw.writeElementStart(BASEURI);
      xmlw.write(tmp);
      xmlw.writeElementEnd();
    }
    tmp = getCollation();
    if (tmp != null)
    {
      xmlw.writeElementStart(COLLATION);
      xmlw.write(tmp);
      xmlw.writeElementEnd();
    }
    tmp = getSpyAttributes();
    if (tmp != null)
    {
      xmlw.writeElementStart(SPYATTRIBUTES);
      xmlw.write(tmp);
      xmlw.writeElementEnd();
    }
    tmp = getDocumentUriResolver();
    if (tmp != null)
    {
      xmlw.writeElementStart(DOCUMENTURIRESOLVER);
      xmlw.write(tmp);
      xmlw.writeElementEnd();
    }
    tmp = getModuleUriResolver();
    if (tmp != null)
    {
      xmlw.writeElementStart(MODULEURIRESOLVER);
      xmlw.write(tmp);
      xmlw.writeElementEnd();
    }
    tmp = getCollectionUriResolver();
    if (tmp != null)
    {
      xmlw.writeElementStart(COLLECTIONURIRESOLVER);
      xmlw.write(tmp);
      xmlw.writeElementEnd();
    }
    // Pool size and the Java-functions flag are always written, while string settings are omitted
    // when null.
    final String mp = Integer.toString(getMaxPooledQueries());
    xmlw.writeElementStart(MAXPOOLEDQUERIES);
    xmlw.write(mp);
    xmlw.writeElementEnd();
    final String af = Boolean.toString(isAllowJavaFunctions());
    xmlw.writeElementStart(ALLOWJAVAFUNCTIONS);
    xmlw.write(af);
    xmlw.writeElementEnd();
    OptionsToXML(mediatorCfg.getPragmas(), xmlw);

    if (jdbcConnections.size() >= 1)
    {
      final Iterator jdbcCons = jdbcConnections.iterator();
      while (jdbcCons.hasNext())
      {
        final DDXQJDBCConnection jdbcCon = (DDXQJDBCConnection)jdbcCons.next();
        // Null slots from the positional setter are skipped when writing.
        if (jdbcCon != null)
        {
          jdbcCon.parseCachedValuesForIO();
          jdbcCon.writeAsXML(xmlw);
        }
      }
    }
    xmlw.writeElementEnd();
    xmlw.flush();
  }

  /**
   * Produces a connection from the current settings: resolves cached strings, gathers one
   * SqlAdapterConfig per connection in list order, builds a MediatorConfig snapshot with the given
   * credentials, and optionally wraps the result in a spy connection.
   */
  private XQConnection _getConnection(final String username, final String passwd) throws XQException
  {
    // resolve all confugurations into the configSnapshot
    resolveConflicts();
    parseCachedValues();
    XQConnection xqConnection = null;
    // Collect the SqlAdapterConfigs
    final ArrayList sqlAdapterConfigs = new ArrayList(jdbcConnections.size());
    boolean nullEncountered = false;
    // Trailing null slots are ignored, but a connection after a gap is refused: for [c0, null, c2]
    // the null at 1 sets the flag, and c2 at index 2 raises DS0004 with "1".
    for (int i = 0; i < jdbcConnections.size(); i++)
    {
      final Object o = jdbcConnections.get(i);
      if (o == null)
      {
        nullEncountered = true;
      }
      else
      {
        final DDXQJDBCConnection jds = (DDXQJDBCConnection)o;
        jds.parseCachedValues();
        final SqlAdapterConfig sqlAdapterConfig = jds.getSqlAdapterConfig();
        sqlAdapterConfigs.add(sqlAdapterConfig);
        if (nullEncountered)
        {
          throw Util.createXQException("DS0004", new String[] {
            Integer.toString(i - 1),
          });
        }
      }
    }

    // The new connection receives this snapshot object, built from mediatorCfg plus the collected
    // adapter configs and credentials.
    final MediatorConfig configSnapshot = new MediatorConfig(mediatorCfg, sqlAdapterConfigs, username, passwd);
    xqConnection = new DDXQConnection(configSnapshot);

    final String spyAttributes = mediatorCfg.getSpyAttributes();
    if (spyAttributes != null)
    {
        try
        {
            // The spy wrapper is loaded by name and must offer a public constructor taking an
            // XQConnection and the spy attribute string.
            final Class spyConnectionClass = Class.forName("com.qualabex.xquery.spy.xqj.SpyXQConnection");
            final Constructor spyConnectionConstructor = spyConnectionClass.getConstructor(new Class[] {
                XQConnection.class,
                String.class,
            });
            xqConnection = (XQConnection)spyConnectionConstructor.newInstance(new Object[] {
                xqConnection,
                spyAttributes,
            });
        }
        catch (final InvocationTargetException e)
        {
            try
            {
                xqConnection.close();
            }
            catch (final Exception ex)
            {
                // chomp exceptions, the caller is interested in the cause of the error for
                // the InvocationTargetException.
            }
            // The already open inner connection is closed before rethrowing; an XQException raised
            // by the wrapper's constructor reaches the caller unchanged.
            final Throwable cause = e.getCause();
            if (cause instanceof XQException)
            {
                throw (XQException)cause;
            }
            throw Util.createXQException("UNEXPRECTED", e.getCause());
        }
        catch (final Exception e)
        {
            try
            {
                // Lookup failures, such as a missing class or constructor, also close the inner
                // connection and are reported through the UNEXPRECTED key with the exception's
                // message.
                xqConnection.close();
            }
            catch (final Exception ex)
            {
                // chomp exceptions, the caller is interested in the error
                // raised while constructing the spy connection.
            }
            throw Util.createXQExceptionWithMessageString("UNEXPRECTED", e);
        }
    }
    return xqConnection;
  }

  static void OptionsToXML(final Properties pragmas, final XMLWriter xmlw) throws IOException
  {
    if (pragmas == null)
      return;
    String key;
    String value;
    final Iterator it = pragmas.keySet().iterator();
    while (it.hasNext())
    {
      key = (String)it.next();
      value = (String)pragmas.get(key);
      final Properties attr = new Properties();
      attr.put("name", key);
      xmlw.writeElementStart("option", attr);
      xmlw.write(value);
      xmlw.writeElementEnd();
    }
  }

  /**
   * Renders options as key={value} pairs separated by semicolons: {a=1, b=2} becomes
   * "a={1};b={2}", in key set order. Null or empty input gives null, which also keeps the trailing
   * cut from running on an empty buffer.
   */
  static String PropertiesToString(final java.util.Properties options)
  {
    final StringBuffer option = new StringBuffer();
    String key;
    String value;
    if (options == null || (options.size() == 0))
    {
      return null;
    }

    final Iterator it = options.keySet().iterator();
    while (it.hasNext())
    {
      key = (String)it.next();
      value = (String)options.get(key);
      option.append(key);
      option.append("={");
      option.append(value);
      option.append("};");
    }
    option.setLength(option.length() - 1); // Cut of last ";"
    return option.toString();
  }
}
