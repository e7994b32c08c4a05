/*
 * Holds the state of one extractor session against one SQL datasource: the database type and
 * version, JDBC metadata, SQL profile, factory, config, connection, type mapper, temp-table
 * settings and properties, all as public fields that other code sets. The database type code
 * indexes a name table, and getDatabaseNameWithVersion refines that name from the major and minor
 * version for SQL Server and Oracle. The nested Counters object tallies statements and updates and
 * prints them as lines prefixed with "<br>". It counts only when the extractor.logCounters system
 * property is "yes". close releases the prepare-time tools first and then drops references, so
 * counters and algebra tools cannot be used after it.
 */
package com.qualabex.xquery.extractor;

import com.qualabex.xquery.OptionDecls;
import com.qualabex.xquery.config.SqlAdapterConfig;
import com.qualabex.xquery.extractor.algebra.AlgebraTools;
import com.qualabex.xquery.extractor.metadata.ExtractorMetaData;
import com.qualabex.xquery.extractor.sql.generic.Factory;
import com.qualabex.xquery.extractor.sql.generic.FactoryImpl;
import com.qualabex.xquery.extractor.sql.generic.TypeMapper;
import com.qualabex.xquery.extractor.sqlprofile.DelagateSqlProfile;
import com.qualabex.xquery.util.XQueryException;

import java.sql.DatabaseMetaData;
import java.util.Properties;

/**
 * This class contain information for a Extractor session.
 */


public class ExtractorSession {
    /**
     * The type codes 1 to 8 are also indexes into databaseStrings; an unset databaseType is 0,
     * which maps to "Unknown".
     */
    public static final int SQLSERVER = 1;
    public static final int ORACLE = 2;
    public static final int DB2_LUW = 3;
    public static final int SYBASE = 4;
    public static final int MYSQL = 5;
    public static final int DB2_OS390 = 6;
    public static final int DB2_OS400 = 7;
    public static final int JDBC_SOCKET = 8;

    /**
     * Entry order must match the type constants, because getDatabaseName indexes this array
     * directly; a new constant without a string at its index makes that lookup throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] databaseStrings = {"Unknown", "SqlServer", "Oracle", "DB2 UDB for LUW", "Sybase", "MySQL", "DB2 UDB for z/OS", "DB2 UDB for iSeries", "Jdbc Socket"};

    public static final String PROPERTIES_LABEL_DATASOURCE_NAME = "datasource.name";
    public static final String PROPERTIES_LABEL_DATABASE_NAME = "database.name";
    public static final String PROPERTIES_LABEL_DATABASE_TYPE = "database.type";
    public static final String PROPERTIES_LABEL_DATABASE_VERSION = "database.version";
    public static final String PROPERTIES_LABEL_DATABASE_VERSION_MAJOR = "database.version.major";
    public static final String PROPERTIES_LABEL_DATABASE_VERSION_MINOR = "database.version.minor";
    public static final String PROPERTIES_LABEL_DATABASE_URL = "database.url";

    public static final String PROPERTIES_LABEL_CONFIG_ELEMENTFORMDEFAULT = "config.elementformdefault";
    public static final String PROPERTIES_LABEL_CONFIG_NILLABLE = "config.nillable";
    public static final String PROPERTIES_LABEL_CONFIG_IDENTIFIERMAP = "config.identifiermap";
    public static final String PROPERTIES_LABEL_CONFIG_FOREST = "config.forest";

    /**
     * databaseType picks the entry from databaseStrings and the vendor branch in
     * getDatabaseNameWithVersion; in this class, databaseMajor and databaseMinor are read only for
     * SQL Server and Oracle.
     */
    public int databaseType;
    public int databaseMajor;
    public int databaseMinor;
    public DatabaseMetaData jdbcMetaData;
    public DelagateSqlProfile sqlProfile;

    /**
     * SQL Server major versions compared against databaseMajor; getDatabaseNameWithVersion names
     * only 8 and 9, so a major of 10 yields plain "SQLServer".
     */
    public static final int DBMAJOR_SQLSERVER2000 = 8;
    public static final int DBMAJOR_SQLSERVER2005 = 9;
    public static final int DBMAJOR_SQLSERVER2008 = 10;


    public String name;                 // datasource name
    public Factory factory;               // extractor implementation for this sql database
    public ExtractorMetaData metadata;           // object cache for extractor
    public SqlAdapterConfig configFile;       // extractor config from database config
    public ExtractorConnection extrConn;           // db connection
    public TypeMapper typeMapper;
    public OptionDecls optionDefaultValues;

    /**
     * In this class, tempTableCreated is read only by Counters.logTempTable, which prints
     * temp-table figures only once it is true.
     */
    public boolean tempTableCreated = false;    // create currently one tempTable per ExtractorSession
    public int tempTableDecimalPrecision = 0;
    public int tempTableDecimalScale = 0;
    public int tempTableMaxVarChar = 0;         // varchar(x), with x set to this value

    public Properties properties;               // database info
    /**
     * The property is read once, when the session is created; a missing property defaults to "no",
     * and then every Counters method does nothing.
     */
    public Counters counters = new Counters(System.getProperty("extractor.logCounters", "no").equalsIgnoreCase("yes"));
    /**
     * AlgebraTools gets this session during field initialization, so every field declared before
     * it still holds its default value at that moment.
     */
    public AlgebraTools _algebraTools = new AlgebraTools(this);
    public ExtractorStatement.PrepareTimeTools _prepareTimeInfo;    // reused by all prepared statements, uses ExtractorSession.extrConn


    public void close() {

		// The prepare-time tools are closed before the other references are cleared; setting the
		// field to null makes a second close skip this step.
		if( _prepareTimeInfo != null ) {
			_prepareTimeInfo.closeConnection();
			_prepareTimeInfo = null;
		}

        // databaseType, the version numbers, jdbcMetaData, sqlProfile, optionDefaultValues and the
        // temp-table settings are kept; because counters becomes null, any session.counters call
        // after close throws NullPointerException.
        name = null;
        factory = null;
        metadata = null;
        configFile = null;
        extrConn = null;
        properties = null;
        typeMapper = null;
        counters = null;
        _algebraTools = null;

    }

    public String getDatabaseName() {
        // Example: ORACLE (2) returns "Oracle"; a databaseType outside 0 to 8 throws
        // ArrayIndexOutOfBoundsException.
        return databaseStrings[databaseType];
    }

    public String getDatabaseNameWithVersion() {
        // Example: SQLSERVER with major 9 gives "SQLServer2005"; ORACLE with major 10 and minor 2
        // gives "Oracle10g2", with minor 1 "Oracle10"; MYSQL falls to the default and gives
        // "MySQL".
        switch(databaseType) {
            case SQLSERVER:
                switch(databaseMajor) {
                    case ExtractorSession.DBMAJOR_SQLSERVER2000:
                        return "SQLServer2000";
                    case ExtractorSession.DBMAJOR_SQLSERVER2005:
                        return "SQLServer2005";
                    default:
                        return "SQLServer";
                }
            case ORACLE:
                switch(databaseMajor) {
                    // Oracle majors are matched with literal numbers, not named constants.
                    case 9:
                        return "Oracle9";
                    case 10:
                        switch(databaseMinor) {
                            case 2:
                                return "Oracle10g2";
                            default:
                                return "Oracle10";
                        }
                    default:
                        return "Oracle";
                }
           default:
                return getDatabaseName();
        }
    }


    /**
     * Counters is an inner class, so logCounters and logTempTable read the enclosing session's
     * configFile, tempTableCreated and extrConn directly.
     */
    public class Counters {

        /**
         * Set once in the constructor; while it is false, every add, log and reset method returns
         * without doing anything, and all counts stay 0.
         */
        private boolean doCounts;

        /**
         * addDirectStmt and addPreparedStmt increase this count and addCloseStmt decreases it, so
         * it goes below 0 if more closes than opens are recorded.
         */
        private long _nrOfOpenStmts = 0L;
        private long _nrOfNotSupportedXQueries = 0L;
        private long _nrOfDirectStmts = 0L;
        private long _nrOfPreparedStmt = 0L;
        private long _nrOfQdbs = 0L;
        private long _nrOfUpdateQdbs = 0L;
        private long _nrOfUpdateDirectStmts = 0L;
        private long _nrOfUpdateUTempTableStmts = 0L;
        private long _nrOfUpdateGTempTableStmts = 0L;
        private long _nrOfUpdateJdbcBatchStmts = 0L;
        private long _nrOfUpdatesDeferred = 0L;
        private long _nfOfViews = 0L;
        private long _nrOfUniqueIndexOptimization = 0L;

        public Counters(boolean logCounts) {
            doCounts = logCounts;
        }

        public void addNotSupportedXQuery() {
            if( doCounts ) {
                ++_nrOfNotSupportedXQueries;
            }
        }

        public void addDirectStmt() {
            if( doCounts ) {
                ++_nrOfDirectStmts;
                ++_nrOfOpenStmts;
            }
        }

        public void addPreparedStmt() {
            if( doCounts ) {
                ++_nrOfPreparedStmt;
                ++_nrOfOpenStmts;
            }
        }

        public void addCloseStmt() {
            if( doCounts ) {
                --_nrOfOpenStmts;
            }
        }
        /**
         * Adds a whole count at once rather than 1; for example, addQdbs(3) followed by addQdbs(2)
         * gives 5.
         */
        public void addQdbs(int count) {
            if( doCounts ) {
                _nrOfQdbs += count;
            }
        }
        public void addUpdateQdbs(int updateQdbCount) {
            if( doCounts ) {
                _nrOfUpdateQdbs += updateQdbCount;
            }
        }
        public void addUpdateDirectStmt() {
            if( doCounts ) {
                ++_nrOfUpdateDirectStmts;
            }
        }

        public void addUpdateGTempTableStmt() {
            if( doCounts ) {
                ++_nrOfUpdateGTempTableStmts;
            }
        }

        public void addUpdateUTempTableStmt() {
            if( doCounts ) {
                ++_nrOfUpdateUTempTableStmts;
            }
        }

        public void addUpdateJdbcBatchStmt() {
            if( doCounts ) {
                ++_nrOfUpdateJdbcBatchStmts;
            }
        }

        public void addUpdateDeferred() {
            if( doCounts ) {
                ++_nrOfUpdatesDeferred;
            }
        }

        public void addView() {
            if( doCounts ) {
                ++_nfOfViews;
            }
        }

        public void addUniqueIndexOptimization() {
            if( doCounts ) {
                ++_nrOfUniqueIndexOptimization;
            }
        }

        public void logCounters() {
            if( doCounts ) {
                // configFile must be non-null here, so logging before the config is set or after
                // close throws NullPointerException; only counts above 0 are printed, which hides
                // a negative open-statement count.
                System.out.println("<br>Counters:" + configFile.getName());
                if( _nrOfOpenStmts > 0 ) {
                    System.out.println("<br>nrOfOpenStmts:" + _nrOfOpenStmts);
                }
                if( _nrOfDirectStmts > 0 ) {
                    System.out.println("<br>nrOfDirectStmts:" + _nrOfDirectStmts);
                }
                if( _nrOfPreparedStmt > 0 ) {
                    System.out.println("<br>nrOfPreparedStmt:" + _nrOfPreparedStmt);
                }
                if( _nrOfNotSupportedXQueries > 0 ) {
                    System.out.println("<br>nrOfNotSupportedXQueries:" + _nrOfNotSupportedXQueries);
                }
                if( _nrOfQdbs > 0 ) {
                    System.out.println("<br>nrOfQdbs:" + _nrOfQdbs);
                }
                if( _nrOfUpdateQdbs > 0 ) {
                    System.out.println("<br>nrOfUpdateQdbs:" + _nrOfUpdateQdbs);
                }
                if( _nrOfUpdateDirectStmts > 0 ) {
                    System.out.println("<br>nrOfUpdateDirectStmts:" + _nrOfUpdateDirectStmts);
                }
                if( _nrOfUpdateUTempTableStmts > 0 ) {
                    System.out.println("<br>nrOfUpdateUTempTableStmts:" + _nrOfUpdateUTempTableStmts);
                }
                if( _nrOfUpdateGTempTableStmts > 0 ) {
                    System.out.println("<br>nrOfUpdateGTempTableStmts:" + _nrOfUpdateGTempTableStmts);
                }
                if( _nrOfUpdateJdbcBatchStmts > 0 ) {
                    System.out.println("<br>nrOfUpdateJdbcBatchStmts:" + _nrOfUpdateJdbcBatchStmts);
                }
                if( _nrOfUpdatesDeferred > 0 ) {
                    System.out.println("<br>nrOfUpdatesDeferred:" + _nrOfUpdatesDeferred);
                }
                if( _nfOfViews > 0 ) {
                    System.out.println("<br>nrOfViews:" + _nfOfViews);
                }
                if( _nrOfUniqueIndexOptimization > 0 ) {
                    System.out.println("<br>nrOfUniqueIndexOptimization:" + _nrOfUniqueIndexOptimization);
                }

            }
        }

        public void logTempTable() throws XQueryException {
            // Both flags must be true before anything is printed, and extrConn must be set then.
            if( doCounts && tempTableCreated ) {
                System.out.println("<br>nrOfTempTableEntriesCreated:" + extrConn.getUniqueTempTableKey());
                // The row count is requested from FactoryImpl with the session obtained from the
                // connection, so this performs database work, not just reading a field.
                System.out.println("<br>nrOfRowsInTempTable:" + FactoryImpl.DebugGetNumberOfRowsInTempTable( extrConn.getSession() ));
            }
        }

        /**
         * Clears every counter except the open-statement count, so statements still open across a
         * reset are balanced when their later addCloseStmt calls arrive.
         */
        public void resetCounters() {
            if( doCounts ) {
                // do not reset _nrOfOpenStmts
                _nrOfDirectStmts = 0;
                _nrOfPreparedStmt = 0;
                _nrOfNotSupportedXQueries = 0;
                _nrOfQdbs = 0;
                _nrOfUpdateQdbs = 0;
                _nrOfUpdateDirectStmts = 0;
                _nrOfUpdateUTempTableStmts = 0;
                _nrOfUpdateGTempTableStmts = 0;
                _nrOfUpdateJdbcBatchStmts = 0;
                _nrOfUpdatesDeferred = 0;
                _nfOfViews = 0;
                _nrOfUniqueIndexOptimization = 0;
            }
        }
    }
}
