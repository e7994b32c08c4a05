package com.qualabex.xquery3.jdbc;

import com.qualabex.xquery.Version;
import com.qualabex.xquery.util.KeyValueParser;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.xqj.DDXQDataSource;
import com.qualabex.xquery3.xqj.Util;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class XQueryDriver implements Driver {

    /**
     * Query pool size applied when the max pooled queries setting is still 0 after the URL options
     * are applied.
     */
    public static final int DEFAULT_QUERYPOOLING = 25;
    private static final String URLPrefix = "jdbc:datadirect:xquery3://";
    public static final String USER = "user";
    public static final String PASSWORD = "password";
    public static final XQueryMetaData debug;

    static { // to be executed when class is loaded
       try {
            // A registration failure is only reported through DriverManager.println, so class
            // loading still completes and debug is still assigned.
            DriverManager.registerDriver(new XQueryDriver());
        }
        catch (SQLException se) {
            DriverManager.println("XQueryDriver: DriverManager.registerDriver() failed, " + se);
        }
        debug = new XQueryMetaData();
    }

    static DDXQDataSource createDDXQDataSource(String reference, String url) throws
            XQException
    {
        if (url == null)
            throw Util.createXQException("JDBC009");

        // The prefix is matched case-insensitively and stripped; a string without it is parsed
        // whole as options, which lets the pool data source accept a bare option string.
        String options = url;
        if (url.toLowerCase().startsWith(URLPrefix))
            options = url.substring(URLPrefix.length());

        DDXQDataSource ds = new DDXQDataSource();

        //  Parse the URL options, allowing multiple values for jdbcConnections,
        //  and pass each one to the data source
        try {
            KeyValueParser parser = null;
            // An empty option string skips parsing and leaves the data source with its defaults.
            if (options.length() > 0) {
                parser = new KeyValueParser(options,
                    new KeyValueParser.MultiValueControl(new String[]{"jdbcConnections"}, false));

                Iterator iterator = parser.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    ds.setProperty(key, parser.getValueAsString(key));
                }
            }
        } catch (XQueryException e) {
            // The parser's raw message goes into the JDBC008 error, and the parser exception is
            // kept as the cause for its stack trace.
            XQException xqe = Util.createXQException("JDBC008", new Object[] {e.getRawMessage()});
            xqe.initCause(e);
            throw xqe;
        }

        //  If this option has not been set, use the default query pooling size
        int pool = ds.getMaxPooledQueries();
        // An explicit 0 is treated the same as unset, so a URL that sets the pool size to 0 still
        // ends with a pool of 25.
        if (pool == 0)
            ds.setMaxPooledQueries(DEFAULT_QUERYPOOLING);

        return ds;
    }


    public boolean acceptsURL (String url) throws SQLException {
        if (url == null) { return false; }

        if (url.toLowerCase().startsWith(URLPrefix))
            return true;

        return false;
    }

    public Connection connect (String url, Properties info) throws SQLException {
        try {
            // Returning null for a foreign URL follows the Driver contract, letting DriverManager
            // try other registered drivers.
            if (!acceptsURL (url)) { return null; }

            if (debug.getDebug())
                debug(url.substring(URLPrefix.length()));

            if (debug.getDebug())
                debug(info == null ? "null" : maskPassword(info));

            DDXQDataSource ds = createDDXQDataSource ("XQueryDriver", url);
            String user = null, password = null;
            if (info != null) {
                Enumeration enumeration = info.keys();
                while (enumeration.hasMoreElements()) {
                    String name = (String)enumeration.nextElement();
                    // Keys match case-insensitively, so USER or Password also count; if two keys
                    // differ only by case, whichever the enumeration reaches last wins.
                    if (USER.equalsIgnoreCase (name))
                        user = (String)info.get (name);
                    else if (PASSWORD.equalsIgnoreCase (name))
                        password = (String)info.get (name);
                }
            }
            // Either credential alone is enough to use the two-argument form, with the missing one
            // passed as null.
            if (user != null || password != null)
                return new XQueryConnection (url, ds.getConnection (user, password), debug.getDebug());
            else
                return new XQueryConnection (url, ds.getConnection (), debug.getDebug());
        } catch (XQException xqe) {
            throw Util.createSQLException (xqe);
        }
    }

    //  Describes the connection properties with any password value hidden
    private static String maskPassword (Properties info) {
        // A copy is built so the caller's Properties keep the real password; for user=a and
        // password=b the result prints as {user=a, password=****}, in Hashtable order.
        Properties shown = new Properties();
        for (Map.Entry<Object, Object> entry : info.entrySet()) {
            if (entry.getKey() instanceof String && PASSWORD.equalsIgnoreCase((String) entry.getKey()))
                shown.put(entry.getKey(), "****");
            else
                shown.put(entry.getKey(), entry.getValue());
        }
        return shown.toString();
    }

    public int getMajorVersion () {
        try {
            return Version.getInstance().getMajorVersionAsNumber();
        } catch (XQueryException e) {
           if (XQueryDriver.debug.getDebug()) e.printStackTrace();
           // -1 signals that the version could not be read; the stack trace is printed only in
           // debug mode.
           return -1;
        }
    }

    public int getMinorVersion () {
        try {
            return Version.getInstance().getMinorVersionAsNumber();
        } catch(XQueryException e) {
            if (XQueryDriver.debug.getDebug()) e.printStackTrace();
            return -1;
        }

    }

    public DriverPropertyInfo[] getPropertyInfo (String url, Properties info) throws SQLException {
        DDXQDataSource ds = new DDXQDataSource ();
        String[] dsProperties = ds.getSupportedPropertyNames();
        DriverPropertyInfo[] driverInfo = new DriverPropertyInfo[dsProperties.length];
        for ( int i = 0; i < dsProperties.length; i++ ) {
            // One entry per property name the data source supports, valued from info or null; the
            // URL argument is not consulted.
            driverInfo[i] = new DriverPropertyInfo (dsProperties[i], info == null ? null : info.getProperty(dsProperties[i]));
        }
        return driverInfo;
    }

   public boolean jdbcCompliant() {
        return false;
    }

    /**
     * The driver writes its debug output to System.out and uses no java.util.logging logger.
     */
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(Util.getHint(Util.JDBC_NOT_SUPPORTED));
    }

    static void debug(String message) {
        // All driver tracing goes to standard output with this fixed prefix.
        System.out.println ("DDXQ JDBC - " + message);
    }


}
