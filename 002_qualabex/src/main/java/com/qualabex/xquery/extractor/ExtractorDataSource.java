/*
 * Builds XML connections over JDBC from a cloned adapter configuration. The static block loads
 * driver classes, and getConnection resolves credentials, optionally loads extra drivers from a
 * socket SQL profile, adjusts the URL, connects, and fills an ExtractorSession. Filling the
 * session follows a fixed order: the database type comes first, then the factory and type mapper,
 * then the SQL profile. The catalog/schema validation and the metadata and option caches run after
 * that. The finished session and JDBC connection are handed to an ExtractorConnection, and a
 * failure after connecting closes the JDBC connection before rethrowing.
 */
package com.qualabex.xquery.extractor;

import com.qualabex.xml.schema.SchemaManager;
import com.qualabex.xquery.config.CatalogConfig;
import com.qualabex.xquery.config.SchemaConfig;
import com.qualabex.xquery.config.SqlAdapterConfig;
import com.qualabex.xquery.config.SqlProfileConfig;
import com.qualabex.xquery.extractor.metadata.ExtractorMetaData;
import com.qualabex.xquery.extractor.sql.db2.iseries.DB2iSeriesFactory;
import com.qualabex.xquery.extractor.sql.db2.luw.DB2LUWFactory;
import com.qualabex.xquery.extractor.sql.db2.zos.DB2zOSFactory;
import com.qualabex.xquery.extractor.sql.jdbcSocket.JdbcSocketFactory;
import com.qualabex.xquery.extractor.sql.mysql.MySQLFactory;
import com.qualabex.xquery.extractor.sql.oracle.OracleFactory;
import com.qualabex.xquery.extractor.sql.sqlserver.SQLServerFactory;
import com.qualabex.xquery.extractor.sql.sybase.SybaseFactory;
import com.qualabex.xquery.extractor.sqlprofile.BuiltInSqlProfile;
import com.qualabex.xquery.extractor.sqlprofile.DefaultSqlProfile;
import com.qualabex.xquery.extractor.sqlprofile.DelagateSqlProfile;
import com.qualabex.xquery.extractor.sqlprofile.SocketSqlProfile;
import com.qualabex.xquery.extractor.sqlprofile.SqlProfile;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.extractor.util.SqlUtil;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xdbc.XMLConnection;
import com.qualabex.xquery.xdbc.XMLDataSource;
import com.ellefen.jdbc.extensions.ExtEmbeddedConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * XMLDataSource for relational databases; each getConnection call works on its own clone of the
 * configuration, so one instance can serve repeated calls.
 */
public class ExtractorDataSource implements XMLDataSource
{
    /**
     * Configuration given to the constructor; getConnection reads it only through a clone, and the
     * SQLException path reads its URL directly.
     */
    private SqlAdapterConfig _adapterConfig = null;

    public ExtractorDataSource(SqlAdapterConfig config)
    throws XQueryException
    {
        super();

        assert(config != null);
        // The configuration is checked once here, so an invalid one fails at construction rather
        // than at the first connect.
        config.checkConfigValid();
        _adapterConfig = config;
    }

    /**
     * Runs once when the class is loaded, so every bundled driver is attempted before any
     * connection URL is resolved by DriverManager.
     */
    static
    {
        // Force that the jdbc-driver classes are loaded.
        registerDriver("com.qualabex.xquery.jdbc.sqlserver.SQLServerDriver");
        registerDriver("com.qualabex.xquery.jdbc.oracle.OracleDriver");
        registerDriver("com.qualabex.xquery.jdbc.sybase.SybaseDriver");
        registerDriver("com.qualabex.xquery.jdbc.db2.DB2Driver");
        registerDriver("com.qualabex.xquery.jdbc.mysql.MySQLDriver");
        registerDriver("com.mysql.jdbc.Driver");                               // Non-ELLEFEN Open Source supported for MySQL
    }
    /**
     * Loading a JDBC driver class runs its static initializer, which by JDBC convention registers
     * it with DriverManager; a class that cannot be loaded is only logged, and the later connect
     * fails with the driver's SQLException instead. The log tag reads "static{}" even when
     * getConnection calls this for profile drivers.
     */
    private static void registerDriver(String url)
    {
        try
        {
            Class.forName(url);
        }
        catch(Exception ex)
        {
            LogManager.getInstance().comEllefenXqueryExtractor.log(THIS_CLASS, "static{}", "Error loading jdbc-driver " + url); //$NON-NLS-1$
            LogManager.getInstance().comEllefenXqueryExtractor.log(THIS_CLASS, "static{}", "Exception: " + ex.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Explicit user and password take precedence over the configured ones; the configured URL is
     * required, and the whole session is built before the connection is returned.
     */
    @Override
    public XMLConnection getConnection(String user, String password)
    throws XQueryException
    {
        Connection jdbcConnection = null;
        // The configuration can be changed at any time
        // Therefore, the complete configuration object is cloned here.
        SqlAdapterConfig adapterConfig = null;
        
        try
        {
            adapterConfig = (SqlAdapterConfig) _adapterConfig.clone();
        }
        catch(CloneNotSupportedException ex1)
        {
            assert(false);
        }

        try
        {
            // Only null falls back to the configuration; an empty string is passed to the driver
            // as given.
            if (user == null) user = adapterConfig.getUser();
            if (password == null) password = adapterConfig.getPassword();

            String uri = adapterConfig.getUrl();
            if (uri == null)
            {
                // A configuration without a URL fails before any driver or profile work is done.
                throw new XQueryException("EX0051", ExtractorMessage.Messages); //$NON-NLS-1$
            }

            SqlProfile dbSQLProfile = null;
            if (adapterConfig.getSqlProfileConfig() != null)
            {
                // A socket SQL profile exists only when the configuration carries a profile
                // section; otherwise dbSQLProfile stays null until the built-in profile is chosen
                // below.
                dbSQLProfile = new SocketSqlProfile(adapterConfig.getSqlProfileConfig());
            }

            ExtractorSession session = new ExtractorSession();
            session.configFile = adapterConfig;

            // Setting type 8 before checkJDBCInformation makes that method skip product-name
            // detection, and createFactory then picks JdbcSocketFactory.
            if(dbSQLProfile != null)
            {
                // Socket-based SQL profile
                session.databaseType = 8;
                //
                // If a SQLProfile is requested, then load the drivers for this first.
                //
                List driverClasses = dbSQLProfile.getJdbcDriverClasses();
                if (driverClasses != null)
                {
                    for(int i = 0; i < driverClasses.size(); i++)
                    {
                        // Profile drivers are loaded before connecting so DriverManager can match
                        // the URL; a load failure is logged and shows up later as a connect
                        // SQLException.
                        registerDriver((String) driverClasses.get(i));
                    }
                }
            }

            //
            // Connect to the database.
            //
            uri = checkJDBCURI(uri, dbSQLProfile);
            // The URL here may carry options appended by checkJDBCURI, which differ for profile
            // and non-profile connections.
            jdbcConnection = createJDBCConnection(uri, user, password);
            
            // Set transaction isolation level.
            int desiredIsolationLevel = adapterConfig.getTransactionIsolationLevel();
            // -1 means the configuration asks for no change, so the driver's default isolation
            // level stays in effect.
            if(desiredIsolationLevel != -1)
            {
                jdbcConnection.setTransactionIsolation(desiredIsolationLevel);
            }

            //
            // Check connection.
            //
            session.jdbcMetaData = jdbcConnection.getMetaData();
            session.properties = new Properties();
            session.name = adapterConfig.getName();

            // Order matters: checkJDBCInformation sets databaseType, createFactory switches on it,
            // and the type mapper is created by that factory.
            checkJDBCInformation(session);
            configPropertiesInit(session);
            createFactory(session);
            session.typeMapper = session.factory.createTypeMapper(session);

            // Override/get default SQL-Options for data-dictionary functions and sql-creation.
            if(session.databaseType != 8)
            {
                // Without a socket profile, the built-in profile for the detected database fills
                // the slot that the socket profile would otherwise use.
                dbSQLProfile = new BuiltInSqlProfile(session);
            }
            // validateConfiguration reads catalog and schema support through session.sqlProfile,
            // so the profile must be assigned before validation runs.
            session.sqlProfile = new DelagateSqlProfile(session,
                                                        dbSQLProfile,
                                                        new DefaultSqlProfile(session));

            // Validate configuration.
            validateConfiguration(session, session.configFile);
           
            // Cache metadata
            session.metadata = 
                new ExtractorMetaData(session, 
                        jdbcConnection, 
                        SchemaManager.newInstance());

            // Option defaults are computed last, after the profile and metadata are on the
            // session.
            session.optionDefaultValues = ExtractorPragma.CreateOptionDefaults(session);

            // The JDBC connection now belongs to the returned ExtractorConnection.
            return new ExtractorConnection(jdbcConnection, session);
        }
        catch(SQLException ex)
        {
            /*
             * Report the MySQL driver's GPL licensing error separately.
             */
            if (_adapterConfig.getUrl().toLowerCase().startsWith("jdbc:xquery:mysql:") &&  //$NON-NLS-1$
                    ex.getErrorCode() == 0
                    && "HY000".equals(ex.getSQLState())) //$NON-NLS-1$
            {
                // Only a MySQL-scheme URL whose error has code 0 and state HY000, and whose
                // message contains that phrase after the first character, is reported as EX0096.
                String sqlMessage = ex.getMessage();
                if (sqlMessage.indexOf("to GPL versions") > 0) //$NON-NLS-1$
                {
                    throw new XQueryException("EX0096", //$NON-NLS-1$ 
                            ExtractorMessage.Messages, 
                            ex);
                }
            }

            // Every other SQLException, from connecting, setting isolation or reading metadata, is
            // wrapped as EX0043.
            throw SqlUtil.createXQueryException("EX0043", ExtractorMessage.Messages, ex); //$NON-NLS-1$
        }
        catch(XQueryException ex)
        {
            // Errors from validation, detection or metadata close the opened JDBC connection; a
            // failing close is ignored so the original XQueryException is rethrown.
            if(jdbcConnection != null)
            {
                try
                {
                    jdbcConnection.close();
                }
                catch(Exception ex1)
                {
                    // ignore
                }
            }
            throw ex;
        }
    }

    /**
     * Callers pass the lowercased, trimmed URL. Bundled non-ELLEFEN drivers get none of the
     * ELLEFEN-only options appended.
     */
    private boolean isNonEllefenBuiltInJdbcUrl(String url)
    {
        // URLs of bundled JDBC drivers that are not ELLEFEN drivers.
        return ((url != null) && (url.startsWith("jdbc:mysql:"))); //$NON-NLS-1$ 
    }

    /**
     * The configuration may name catalogs and schemas only when the SQL profile supports them, and
     * must name them when it does. For example, with catalogs unsupported, a catalog named "sales"
     * throws EX6502. The first violation throws, and a configuration with no catalogs passes.
     */
    public void validateConfiguration(ExtractorSession session,
                                      SqlAdapterConfig config)
    throws XQueryException
    {
        boolean supportsCatalog = session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_SUPPORTS_CATALOG);
        boolean supportsSchema = session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_SUPPORTS_SCHEMA);

        for(Iterator catalogIterator = config.getChilderen() ; catalogIterator.hasNext() ; )
        {
            CatalogConfig catalogConfig = (CatalogConfig)catalogIterator.next();
            String catalogName = catalogConfig.getName();

            if ((supportsCatalog == true)
            &&  (catalogName == null))
            {
                throw new XQueryException("EX6500", ExtractorMessage.Messages);
            }
            else if ((supportsCatalog == false)
            &&  (catalogName != null))
            {
                throw new XQueryException("EX6502", ExtractorMessage.Messages);
            }
            else
            {
                // Schemas are checked only for a catalog that passed its own check, in iteration
                // order.
                for(Iterator schemaIterator = catalogConfig.getChilderen() ; schemaIterator.hasNext() ; )
                {
                    SchemaConfig schemaConfig =(SchemaConfig)schemaIterator.next();
                    String schemaName = schemaConfig.getName();

                    if ((supportsSchema == true)
                    &&  (schemaName == null))
                    {
                        throw new XQueryException("EX6501", ExtractorMessage.Messages);
                    }
                    else if ((supportsSchema == false)
                    &&  (schemaName != null))
                    {
                        throw new XQueryException("EX6503", ExtractorMessage.Messages);
                    }
                }
            }
        }
    }

    /**
     * Passing nulls makes both credentials come from the configuration.
     */
    @Override
    public XMLConnection getConnection()
    throws XQueryException
    {
        return getConnection(null, null);
    }

    /**
     * Returns the shared configuration itself, not the clone used by getConnection.
     */
    protected SqlAdapterConfig getSqlAdaptorConfig()
    {
        return _adapterConfig;
    }

    /**
     * Opens the connection through DriverManager, so the first registered driver accepting the URL
     * is used.
     */
    private Connection createJDBCConnection(String uri,
                                            String user,
                                            String password)
    throws SQLException
    {
        Connection retVal = DriverManager.getConnection(uri, user, password);

        // Unlock embedded driver connections.
        if (retVal instanceof ExtEmbeddedConnection)
        {
            // Embedded-driver connections are unlocked right after opening, before any other call
            // on them.
            ExtEmbeddedConnection embeddedCon = (ExtEmbeddedConnection)retVal;
            embeddedCon.unlock("EMBEDDED_UNLOCK_KEY"); //$NON-NLS-1$
        }

        // Log any warnings directly
        if(_logger.isLoggable())
        {
            for(java.sql.SQLWarning sqlWarn = retVal.getWarnings();
                sqlWarn != null;
                sqlWarn = sqlWarn.getNextWarning())
            {
                _logger.log(THIS_CLASS,
                            "createJDBCConnection",                        //$NON-NLS-1$
                            "Warning: Error-code: " + sqlWarn.getErrorCode() //$NON-NLS-1$
                          + " SQLState: " + sqlWarn.getSQLState() //$NON-NLS-1$
                          + SqlConstants.EOL + "         Message: " + sqlWarn.getMessage()); //$NON-NLS-1$
            }
            // Clearing prevents the same warnings from being reported again by later getWarnings
            // calls.
            retVal.clearWarnings();
        }


        return retVal;
    }

    private String checkJDBCURI(String uri, SqlProfile sqlProfile)
    throws XQueryException
    {
        StringBuffer newURI = new StringBuffer(uri);
        // Lowercasing makes the "already present" checks case-insensitive, so a user's
        // "CatalogOptions=2" is kept and not overridden.
        String testURI = uri.toLowerCase().trim();

        if(sqlProfile != null)
        {
            // With a socket profile, only the profile's connection options are appended, verbatim;
            // none of the built-in options below are added.
            String extraConnectOptions = (String)sqlProfile.getOption(SqlProfileConfig.OPTION_DEFAULT_JDBC_CONNECTION_OPTIONS);
            if(extraConnectOptions!= null)
            {
                newURI.append(extraConnectOptions);
            }
        }
        else if (!isNonEllefenBuiltInJdbcUrl(testURI)) // Do not automatically add these ELLEFEN-specific options to NON-ELLEFEN drivers
        {
            // indexOf must be greater than 0, so the marker must appear after the first character,
            // as it does after the "jdbc" prefix.
            if (testURI.indexOf(":oracle:") > 0) //$NON-NLS-1$
            {
                // ensure catalogOptions is set to "6" in the connect string
                if(testURI.indexOf("catalogoptions") < 0)
                {
                    newURI.append(";catalogOptions=6"); //$NON-NLS-1$
                }
    
                // ensure FetchTSWTZasTimestamp is set to "true" in the connect string
                if(testURI.indexOf("fetchtswtzastimestamp") < 0)
                {
                    newURI.append(";FetchTSWTZasTimestamp=true"); //$NON-NLS-1$
                }
    
                // ensure BatchPerformanceWorkaround is set to "true" in the connect string
                if(testURI.indexOf("batchperformanceworkaround") < 0)
                {
                    newURI.append(";BatchPerformanceWorkaround=true"); //$NON-NLS-1$
                }
            }
            else if (testURI.indexOf(":sybase:") > 0) //$NON-NLS-1$
            {
                // ensure BatchPerformanceWorkaround is set to "true" in the connect string
                if (testURI.indexOf("batchperformanceworkaround") < 0) //$NON-NLS-1$
                {
                    newURI.append(";BatchPerformanceWorkaround=true"); //$NON-NLS-1$
                }
            }
            else if (testURI.indexOf(":sqlserver:") > 0) //$NON-NLS-1$
            {
                // ensure workarounds is set to "2" in the connect string
                if (testURI.indexOf("workarounds") < 0) //$NON-NLS-1$
                {
                    newURI.append(";workarounds=2"); //$NON-NLS-1$
                }
            }
    
            // ensure validateIsClosed is set to "true" in the connect string
            if(testURI.indexOf("validateisclosed") < 0)
            {
                newURI.append(";validateIsClosed=true"); //$NON-NLS-1$
            }
        }
    
        return newURI.toString();
    }

    /**
     * Records database URL, name and versions on the session, and maps the product name to a type
     * code for createFactory unless the type is already 8.
     */
    private void checkJDBCInformation(ExtractorSession session)
    throws XQueryException
    {
        try
        {
            DatabaseMetaData dbm = session.jdbcMetaData;

            String dbURL = dbm.getURL();
            String dbName = dbm.getDatabaseProductName();
            String dbVersion = dbm.getDatabaseProductVersion();
            int dbMajorVersion = 0;
            int dbMinorVersion = 0;
            // Drivers that lack these calls, or fail in them, leave both versions at 0.
            try
            {
              dbMajorVersion = dbm.getDatabaseMajorVersion();
              dbMinorVersion = dbm.getDatabaseMinorVersion();
            }
            catch (Throwable e)
            {
              // This is a catch all in case the driver does not support these calls.
              // do nothing.
            }

            // Stored as strings on the session properties.
            session.properties.setProperty("database.url", dbURL); //$NON-NLS-1$
            session.properties.setProperty("database.name", dbName); //$NON-NLS-1$
            session.properties.setProperty("database.version", dbVersion); //$NON-NLS-1$
            session.properties.setProperty("database.version.major", String.valueOf(dbMajorVersion)); //$NON-NLS-1$
            session.properties.setProperty("database.version.minor", String.valueOf(dbMinorVersion)); //$NON-NLS-1$

            session.databaseMajor = dbMajorVersion;
            session.databaseMinor = dbMinorVersion;

            // Prefix tests on the product name choose the type code. For example, a name starting
            // with "DB2" that contains "AS400" after its first character gets 7, and one with
            // neither "MVS" nor "AS400" gets 3.
            if(session.databaseType != 8)
            {
                if (dbName.startsWith("Oracle")) //$NON-NLS-1$
                {
                    session.databaseType = 2;
                }
                else if (dbName.startsWith("Microsoft SQL Server")                 // Database Name for Microsoft SQL Server //$NON-NLS-1$
                         || dbName.startsWith("Microsoft Azure SQL Database"))      //$NON-NLS-1$
                {
                    session.databaseType = 1;
                }
                // Database name for all database implementations sharing code with Sybase
                else if ((dbName.startsWith("SQL Server")) //$NON-NLS-1$
                         || dbName.startsWith("Adaptive Server Enterprise")) // Database name for Sybase Adaptive Server //$NON-NLS-1$
                {
                    session.databaseType = 4;
                }
                else if (dbName.startsWith("DB2")) //$NON-NLS-1$
                {
                    if(dbName.indexOf("MVS") > 0) //$NON-NLS-1$
                    {
                        session.databaseType = 6;
                    }
                    else if(dbName.indexOf("AS400") > 0) //$NON-NLS-1$
                    {
                        session.databaseType = 7;
                    }
                    else
                    {
                        session.databaseType = 3;
                    }
                }
                else if (dbName.startsWith("MySQL")) //$NON-NLS-1$
                {
                    session.databaseType = 5;
                }
                else
                {
                    // An unrecognised product name is rejected, with the name included in the
                    // message, so createFactory is never reached with an unset type.
                    throw new XQueryException("EX0044", ExtractorMessage.Messages, dbName); //$NON-NLS-1$
                }
            }

            // getDatabaseName is called after databaseType is set, so it reflects the code chosen
            // above.
            if (_logger.isLoggable())
            {
                _logger.log(THIS_CLASS, "checkJDBCInformation", "Database is: " + dbName);   //$NON-NLS-1$                     //$NON-NLS-2$                   //$NON-NLS-3$
                _logger.log(THIS_CLASS, "checkJDBCInformation", "DB Version is: " + dbVersion);   //$NON-NLS-1$                     //$NON-NLS-2$                   //$NON-NLS-3$
                _logger.log(THIS_CLASS, "checkJDBCInformation", "DB version is: " + dbMajorVersion + "." + dbMinorVersion); //$NON-NLS-1$ //$NON-NLS-2$                                                //$NON-NLS-3$
                _logger.log(THIS_CLASS, "checkJDBCInformation", "Driver is: " + dbm.getDriverName());            //$NON-NLS-1$                     //$NON-NLS-2$                   //$NON-NLS-3$
                _logger.log(THIS_CLASS, "checkJDBCInformation", "Driver version is: " + dbm.getDriverVersion()); //$NON-NLS-1$                     //$NON-NLS-2$                   //$NON-NLS-3$
                _logger.log(THIS_CLASS, "checkJDBCInformation", "Database Type: " + session.getDatabaseName());  //$NON-NLS-1$                     //$NON-NLS-2$                   //$NON-NLS-3$
            }
        }
        catch(SQLException ex)
        {
            // Metadata read failures are wrapped the same way as connect failures in
            // getConnection.
            throw SqlUtil.createXQueryException("EX0043", ExtractorMessage.Messages, ex); //$NON-NLS-1$
        }
    }

    /**
     * Copies two configuration values into the session properties; the forest flag is stored as
     * the string "true" or "false".
     */
    private void configPropertiesInit(ExtractorSession session)
    {
        session.properties.put("config.identifiermap", session.configFile.getSQLXMLIdentifierMap()); //$NON-NLS-1$
        session.properties.put("config.forest", new Boolean(session.configFile.getSQLXMLForrestMap()).toString()); //$NON-NLS-1$
    }

    /**
     * Maps the type code from checkJDBCInformation or getConnection to the matching SQL factory;
     * those paths only produce codes 1 to 8.
     */
    private void createFactory(ExtractorSession session)
    {
        switch(session.databaseType)
        {
            case 1:
                session.factory = new SQLServerFactory();
                break;
            case 2:
                session.factory = new OracleFactory();
                break;
            case 3:
                session.factory = new DB2LUWFactory();
                break;
            case 4:
                session.factory = new SybaseFactory();
                break;
            case 5:
                session.factory = new MySQLFactory();
                break;
            case 6:
                session.factory = new DB2zOSFactory();
                break;
            case 7:
                session.factory = new DB2iSeriesFactory();
                break;
            case 8:
                session.factory = new JdbcSocketFactory();
                break;
            default:
                assert(false);
                break;
        }
    }

    /**
     * Per-instance logger; the static registerDriver cannot use it and asks LogManager directly.
     */
    private Logger _logger = LogManager.getInstance().comEllefenXqueryExtractor;
    /**
     * Class name used as the source tag in every log call here.
     */
    private static final String THIS_CLASS = "ExtractorDataSource"; //$NON-NLS-1$
}
