/*
 * Holds the settings of one JDBC connection used by the XQuery data source. Most settings live in
 * an SqlAdapterConfig: they are written through an SqlAdapterConfigBuilder and read back from the
 * config directly. They can be set with typed setters or by name through setProperty, getProperty
 * and setProperties, which match names case-insensitively and call the same setters. Options and
 * temp table columns are kept as raw strings and reach the builder only through parseCachedValues,
 * so writeAsXML runs that step before serializing. cacheValuesFromConfig copies those two values
 * back from the config into the raw strings.
 */
package com.qualabex.xquery3.xqj;

import com.qualabex.xquery.config.SqlAdapterConfig;
import com.qualabex.xquery.config.SqlAdapterConfigBuilder;
import com.qualabex.xquery.util.KeyValueParser;
import com.qualabex.xquery.util.Message;
import com.qualabex.xquery.util.XMLWriter;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery3.XQException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;

public class DDXQJDBCConnection
{
    /**
     * Shared by all instances and seeded from the current time; it is used only to generate names
     * for configurations created on demand.
     */
    private static Random random = new java.util.Random(System.currentTimeMillis());

	//BEGIN constants defines property names to be used for JDBC connections.
	public static final String URL					=	"url";
	public static final String USER					=	"user";
	public static final String PASSWORD				=	"password";
	public static final String OPTIONS				=	"options";
	public static final String NAME					=	"name";
	public static final String SQLXMLFOREST			=	"sqlXmlForest";
	public static final String SQLXMLIDENTIER	=	"sqlXmlIdentifierEscaping";
	public static final String ISOLATIONLEVEL	=	"transactionIsolationLevel";
	public static final String TEMPTABLESUFFIX	=	"tempTableSuffix";
	public static final String TEMPTABLECOLUMNS	=	"tempTableColumns";
	public static final String SQLPROFILE				=	"sqlProfile";
	//END constants defines property names

	//names accepted by setProperty/getProperty, also used to suggest
	//a close match for an unknown name
	private static final String[] properties = {URL, NAME, OPTIONS, USER,
			PASSWORD, SQLXMLIDENTIER, ISOLATIONLEVEL, TEMPTABLESUFFIX,
			TEMPTABLECOLUMNS, SQLXMLFOREST, SQLPROFILE};

	/**
	 * The builder always wraps the same config object held here, so a value written through the
	 * builder is what the config getters return.
	 */
	private transient SqlAdapterConfig sqlAdapterCfg;
	private transient SqlAdapterConfigBuilder sqlAdapterCfgBuilder;

	//options and temp table columns are kept as raw strings and only
	//parsed into the configuration when needed (see parseCachedValues)
	private transient String _cachedOptions = null;
	private transient String _cachedTempTableColumns = null;

/***********************************************************************************
**CONSTRUCTORS
************************************************************************************/
public DDXQJDBCConnection(String name)
{
	// The given name goes into the new config, with null as its second argument; the builder is
	// then created over that same config.
	this.sqlAdapterCfg	=	new SqlAdapterConfig(name, null);
	this.sqlAdapterCfgBuilder	=	new SqlAdapterConfigBuilder(this.sqlAdapterCfg);
}

//the configuration is created lazily on first access
public DDXQJDBCConnection()
{
}

/**
 * Package-private constructor that adopts an existing config instead of creating one, with a fresh
 * builder over it.
 */
DDXQJDBCConnection(SqlAdapterConfig sqlAdapterCfg)
{
	this.sqlAdapterCfg	=	sqlAdapterCfg;
	this.sqlAdapterCfgBuilder	=	new SqlAdapterConfigBuilder(this.sqlAdapterCfg);
}

/**
 * Every accessor that touches the config calls this first, because the no-argument constructor
 * leaves both fields null.
 */
private void ensureSqlAdapterConfiguration()
{
	if(this.sqlAdapterCfg == null)
	{
		// The generated name is "jdbc" followed by a random int, which may be negative, e.g.
		// "jdbc-42" or "jdbc1234".
		this.sqlAdapterCfg	=	new SqlAdapterConfig("jdbc".concat
		(Integer.toString(random.nextInt())), null);
		this.sqlAdapterCfgBuilder = new SqlAdapterConfigBuilder(this.sqlAdapterCfg
				);
	}
}

public String getName()
{
	ensureSqlAdapterConfiguration();
	return this.sqlAdapterCfg.getName();
}

public void setName(String name)
{
	ensureSqlAdapterConfiguration();
	this.sqlAdapterCfg.setName(name);
}

public String getUser()
{
	ensureSqlAdapterConfiguration();
	return this.sqlAdapterCfg.getUser();
}

public void setUser(String user)
{
	ensureSqlAdapterConfiguration();
	// Setters write through the builder while getters read the config, so both sides must wrap the
	// same object.
	this.sqlAdapterCfgBuilder.setUser(user);
}

public String getPassword()
{
	ensureSqlAdapterConfiguration();
	return this.sqlAdapterCfg.getPassword();
}

public void setPassword(String password)
{
	ensureSqlAdapterConfiguration();
	this.sqlAdapterCfgBuilder.setPassword(password);
}

public void setSqlProfile(String sqlProfile)
{
	ensureSqlAdapterConfiguration();
	this.sqlAdapterCfgBuilder.setSQLProfileUri(sqlProfile);
}

public String getSqlProfile()
{
	ensureSqlAdapterConfiguration();
	return this.sqlAdapterCfg.getSQLProfileUri();
}

public String getUrl()
{
	ensureSqlAdapterConfiguration();
	return this.sqlAdapterCfg.getUrl();
}

public void setUrl(String url)
{
	ensureSqlAdapterConfiguration();
	this.sqlAdapterCfgBuilder.setUrl(url);
}

public String getOptions()
{
	// Returns the raw string last stored, not the parsed options in the config, and does not
	// create the config.
	return this._cachedOptions;
}

public void setOptions(String options)
{
	// The value is not checked here; a malformed string fails only later, in parseCachedValues.
	this._cachedOptions = options;
}

public void	setSqlXmlForest(boolean forest)
{
	ensureSqlAdapterConfiguration();
	this.sqlAdapterCfgBuilder.setSQLXMLForrestMap(forest);
}

public boolean getSqlXmlForest()
{
	ensureSqlAdapterConfiguration();
	return this.sqlAdapterCfg.getSQLXMLForrestMap();
}

public void setSqlXmlIdentifierEscaping(String escaping)
{
	ensureSqlAdapterConfiguration();
	// A null value is replaced by the config's default identifier map rather than being stored as
	// null.
	if(escaping == null)
	{
		escaping = SqlAdapterConfig.defaultSqlxmlIdentifierMap();
	}
	this.sqlAdapterCfgBuilder.setSQLXMLIdentifierMap(escaping);
}

public String getSqlXmlIdentifierEscaping()
{
	ensureSqlAdapterConfiguration();
	return this.sqlAdapterCfg.getSQLXMLIdentifierMap();
}

public void setTransactionIsolationLevel(int level)
{
	ensureSqlAdapterConfiguration();
	this.sqlAdapterCfgBuilder.setTransactionIsolationLevel(level);
}

public int getTransactionIsolationLevel()
{
	ensureSqlAdapterConfiguration();
	return this.sqlAdapterCfg.getTransactionIsolationLevel();
}

public void setTempTableSuffix(String suffix)
{
	ensureSqlAdapterConfiguration();
	this.sqlAdapterCfgBuilder.setTempTableCreateSuffix(suffix);
}

public String getTempTableSuffix()
{
	ensureSqlAdapterConfiguration();
	return this.sqlAdapterCfg.getTempTableCreateSuffix();
}

public void setTempTableColumns(String columns)
{
	// Stored raw like the options; parsing and errors are deferred to parseCachedValues.
	this._cachedTempTableColumns = columns;
}

public String getTempTableColumns()
{
	return this._cachedTempTableColumns;
}

/** Returns the names accepted by setProperty and getProperty.
*/
public String[] getSupportedPropertyNames()
{
	return properties;
}


/** Sets a property by name (case-insensitive); unknown names are rejected,
*with a suggestion when a close match exists.
*/
public void setProperty(String name, String value) throws XQException
{
	// A null name is rejected before any comparison, so the equalsIgnoreCase calls below always
	// get a name.
	Util.checkNullParam(name);
	if (URL.equalsIgnoreCase(name))
	{
		setUrl(value);
	}
	else if(NAME.equalsIgnoreCase(name))
	{
		setName(value);
	}
	else if(USER.equalsIgnoreCase(name))
	{
		setUser(value);
	}
	else if(PASSWORD.equalsIgnoreCase(name))
	{
		setPassword(value);
	}
	else if(SQLXMLIDENTIER.equalsIgnoreCase(name))
	{
		setSqlXmlIdentifierEscaping(value);
	}
	else if(ISOLATIONLEVEL.equalsIgnoreCase(name))
	{
		// The string value is converted by propertyInteger, which is passed the config's default
		// isolation level along with the name and value.
		setTransactionIsolationLevel(DDXQDataSource.propertyInteger(name, value, SqlAdapterConfig.defaultTransactionIsolationLevel()));
	}
	else if(TEMPTABLESUFFIX.equalsIgnoreCase(name))
	{
		setTempTableSuffix(value);
	}
	else if(SQLXMLFOREST.equalsIgnoreCase(name))
	{
		// The boolean is converted the same way, with the config's default forest setting passed
		// in.
		setSqlXmlForest(DDXQDataSource.propertyBoolean(name, value, SqlAdapterConfig.
				defaultSqlxmlForrestMap()));
	}
	else if(SQLPROFILE.equalsIgnoreCase(name))
	{
		setSqlProfile(value);
	}
	else if(OPTIONS.equalsIgnoreCase(name))
	{
		setOptions(value);
	}
	else if(TEMPTABLECOLUMNS.equalsIgnoreCase(name))
	{
		setTempTableColumns(value);
	}
	else
	{
		// An unknown name is lowercased and compared against the accepted names with a limit of 4.
		// A close match raises XQJ0068, naming both the given name and the suggestion; otherwise
		// XQJ0018 names only the given one.
		String alternative = (String)Message.getBestMatch(name.toLowerCase(),Arrays.asList(properties), 4);
		if(alternative != null)
			{
				throw Util.createXQException("XQJ0068", new String[]{name, alternative});
			}
			else
			{
				throw Util.createXQException("XQJ0018", new String[]{name});
			}
	}
}

/**
 * Mirrors setProperty. Numeric and boolean settings come back as strings, e.g. a forest setting of
 * true gives "true". Options and temp table columns come back as their raw cached strings.
 */
public String getProperty(String name) throws XQException
{
	Util.checkNullParam(name);
	if (URL.equalsIgnoreCase(name))
	{
		return getUrl();
	}
	else if(NAME.equalsIgnoreCase(name))
	{
		return getName();
	}
	else if(USER.equalsIgnoreCase(name))
	{
		return getUser();
	}
	else if(PASSWORD.equalsIgnoreCase(name))
	{
		return getPassword();
	}
	else if(SQLXMLIDENTIER.equalsIgnoreCase(name))
	{
		return getSqlXmlIdentifierEscaping();
	}
	else if(ISOLATIONLEVEL.equalsIgnoreCase(name))
	{
		return Integer.toString(getTransactionIsolationLevel());
	}
	else if(TEMPTABLESUFFIX.equalsIgnoreCase(name))
	{
		return getTempTableSuffix();
	}
	else if(SQLXMLFOREST.equalsIgnoreCase(name))
	{
		return Boolean.toString(getSqlXmlForest());
	}
	else if(SQLPROFILE.equalsIgnoreCase(name))
	{
		return getSqlProfile();
	}
	else if(OPTIONS.equalsIgnoreCase(name))
	{
		return getOptions();
	}
	else if(TEMPTABLECOLUMNS.equalsIgnoreCase(name))
	{
		return getTempTableColumns();
	}
	else
	{
		String alternative = (String)Message.getBestMatch(name.toLowerCase(),Arrays.asList(properties), 4);
		if(alternative != null)
			{
				throw Util.createXQException("XQJ0068", new String[]{name, alternative});
			}
			else
			{
				throw Util.createXQException("XQJ0018", new String[]{name});
			}
	}
}

public void setProperties(Properties props) throws XQException
{
	Util.checkNullParam(props);
	// Keys are applied one at a time in the table's unspecified order, and the first bad key
	// throws with the earlier keys already applied. With both "URL" and "url" present, whichever
	// comes last wins.
	Enumeration enumeration	=	props.keys();
	while(enumeration.hasMoreElements())
	{
		// Each key must be a String or the cast throws ClassCastException; getProperty yields null
		// for a value that is not a String.
		String key = (String)enumeration.nextElement();
		setProperty(key, props.getProperty(key));
	}
}



/**
 * The order matters: the config must exist, the cached strings must be parsed into it, and only
 * then is it serialized and the writer flushed.
 */
void writeAsXML(XMLWriter xmlw) throws IOException
{
	ensureSqlAdapterConfiguration();
	parseCachedValuesForIO();
	this.sqlAdapterCfg.serialize(xmlw);
	xmlw.flush();
}

SqlAdapterConfig getSqlAdapterConfig()
{
	ensureSqlAdapterConfiguration();
	return this.sqlAdapterCfg;
}


/**********************************************************************************************************
**BEGIN package methods used to synch cached values with the real ones
***********************************************************************************************************/
void parseCachedValuesForIO() throws IOException
{
	// Converts XQException into IOException, keeping it as the cause, so that I/O callers such as
	// writeAsXML see a single exception type.
	try
	{
		parseCachedValues();
	}
	catch(XQException e)
	{
		IOException ioe	= new IOException(e.getMessage());
		ioe.initCause(e);
		throw ioe;
	}
}

void parseCachedValues() throws XQException
{
	ensureSqlAdapterConfiguration();
	// A null cache means the options were never set, so the config's existing options are left as
	// they are.
	if(this._cachedOptions != null)
	{
		try
		{
			// Options are parsed with the case-sensitive control, while temp table columns below
			// use DEFAULT_CONTROL.
			KeyValueParser parser = new KeyValueParser(this._cachedOptions, KeyValueParser.DEFAULT_CONTROL_CASESENSITIVE);
			// The builder's options are cleared before the parsed pairs are added, so a repeated
			// parse does not pile on top of the earlier set.
			this.sqlAdapterCfgBuilder.clearOptions();
			Iterator it = parser.keys();
			while(it.hasNext())
			{
				String key = (String)it.next();
				this.sqlAdapterCfgBuilder.addOption(key, parser.get(key));
			}
		}
		catch(XQueryException e)
		{
			//rethrow as a specific XQException
			XQException xqe = Util.createXQException("DS0008", new Object[]{e.getRawMessage()});
			// The original parse error is kept as the cause. DS0008 carries its raw message.
			xqe.initCause(e);
			throw xqe;
		}
	}
	if(this._cachedTempTableColumns != null)
	{
		try
		{
			KeyValueParser parser = new KeyValueParser(this._cachedTempTableColumns, KeyValueParser.DEFAULT_CONTROL);
			// setTempTable is called before any column is added. Each parsed key and value then
			// becomes one column entry.
			this.sqlAdapterCfgBuilder.setTempTable();
			Iterator it = parser.keys();
			while(it.hasNext())
			{
				String key = (String)it.next();
				this.sqlAdapterCfgBuilder.setTempTableColumn(key, parser.get(key));
			}
		}
		catch(XQueryException e)
		{
			//rethrow as a specific XQException
			XQException xqe	=	Util.createXQException("DS0009", new Object[]{e.getRawMessage()});
			// Same wrapping as for options, but reported under DS0009.
			xqe.initCause(e);
			throw xqe;
		}
	}
}

void cacheValuesFromConfig()
{
	// The reverse of parseCachedValues, turning the config's options and temp table back into
	// strings. It reads sqlAdapterCfg without ensureSqlAdapterConfiguration, so the config must
	// already exist.
	this._cachedOptions = DDXQDataSource.PropertiesToString(this.sqlAdapterCfg.getOptions());
	this._cachedTempTableColumns	=	DDXQDataSource.PropertiesToString(this.sqlAdapterCfg.getTempTable());
}

/**********************************************************************************************************
**END package methods used to synch cached values with the real ones
***********************************************************************************************************/
}
