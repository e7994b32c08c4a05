package com.qualabex.xquery.jdbc;

import com.qualabex.xquery.Version;
import com.qualabex.xquery.util.KeyValueParser;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xqj.DDXQDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.Iterator;

import javax.xml.xquery.XQException;

public class XQueryDriver implements java.sql.Driver {

	/**
	 * Query pool size given to a data source whose parsed options leave the maximum number of
	 * pooled queries at 0.
	 */
	public static final int DEFAULT_QUERYPOOLING = 25;
	/**
	 * Kept in lower case so the case-insensitive checks can compare it with the lowered URL; its
	 * 25 characters are stripped before the options are parsed.
	 */
	private static final String URLPrefix = "jdbc:datadirect:xquery://";

	public static final String USER = "user";
	public static final String PASSWORD = "password";

	static {
		try {
			// Runs once when the class is initialised; a failure is only written to the
			// DriverManager log, so loading the class never throws from here.
			java.sql.DriverManager.registerDriver(new com.qualabex.xquery.jdbc.XQueryDriver());
		} catch (SQLException se) {
			DriverManager.println("XQueryDriver: DriverManager.registerDriver() failed, " + se);
		}
	}

	/**
	 * Shared by every driver method and passed into each XQueryConnection to say whether debug
	 * output is on.
	 */
	public static final XQueryMetaData debug = new XQueryMetaData();

	/**
	 * A null URL throws JDBC009. A parser error is rethrown as JDBC008, carrying the parser's raw
	 * message and the parser exception as its cause. Every key the parser yields becomes a data
	 * source property, with its value as a string.
	 */
	static DDXQDataSource createDDXQDataSource(String reference, String url) throws javax.xml.xquery.XQException {
		if (url == null)
			throw com.qualabex.xquery.xqj.Util.createXQException("JDBC009");

		String options = url;
		// This prefix check ignores case. A URL without the prefix is parsed whole as
		// options.
		if (url.toLowerCase().startsWith(URLPrefix))
			options = url.substring(URLPrefix.length());

		DDXQDataSource ds = new com.qualabex.xquery.xqj.DDXQDataSource();
		KeyValueParser parser;

		try {
			parser = null;
			// An empty option string, such as a URL that is only the prefix, skips parsing and
			// leaves the data source at its defaults.
			if (options.length() > 0) {
				// jdbcConnections is the only key given to MultiValueControl; all other keys are
				// read back through getValueAsString.
				parser = new KeyValueParser(options, new KeyValueParser.MultiValueControl(
						new String[] { "jdbcConnections" }, false));

				Iterator i = parser.keys();
				while (i.hasNext()) {
					String key = (String) i.next();
					ds.setProperty(key, parser.getValueAsString(key));
				}
			}
		} catch (XQueryException e) {
			XQException xqe = com.qualabex.xquery.xqj.Util.createXQException("JDBC008", new Object[] { e
					.getRawMessage() });
			xqe.initCause(e);
			throw xqe;
		}
		
		// Runs after all options are applied, so an explicit nonzero value is kept and only 0 is
		// replaced by DEFAULT_QUERYPOOLING.
		int pool = ds.getMaxPooledQueries();
		if ( pool == 0 )
			ds.setMaxPooledQueries(DEFAULT_QUERYPOOLING);

		return ds;
	}

	public XQueryDriver() {
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		if (url == null)
			return false;
		if (url.toLowerCase().startsWith(URLPrefix))
			return (true);
		return (false);
	}

	@Override
	public Connection connect(String url, java.util.Properties info) throws SQLException {
		try {
			// Returning null instead of throwing lets DriverManager move on to other registered
			// drivers when the URL belongs to them.
			if (!acceptsURL(url))
				return null;
			if (debug.getDebug())
				debug(url.substring(URLPrefix.length()));

			if (debug.getDebug())
				debug(info == null ? "null" : info.toString());

			DDXQDataSource ds = createDDXQDataSource("XQueryDriver", url);

			String user = null;
			String password = null;
			// Keys are matched ignoring case; if several spellings of the same key are present,
			// the Properties enumeration order decides which one wins.
			if (info != null) {
				Enumeration enumeration = info.keys();
				while (enumeration.hasMoreElements()) {
					String name = (String) enumeration.nextElement();
					if (USER.equalsIgnoreCase(name))
						user = (String) info.get(name);
					else if (PASSWORD.equalsIgnoreCase(name))
						password = (String) info.get(name);
				}
			}

			// The no-argument getConnection is used only when neither credential is given; if just
			// one is given, the other is passed as null.
			if (user == null && password == null)
				return (new XQueryConnection(url, ds.getConnection(), debug.getDebug()));
			return (new XQueryConnection(url, ds.getConnection(user, password), debug.getDebug()));
		} catch (XQException xqe) {
			throw com.qualabex.xquery.xqj.Util.createSQLException(xqe);
		}
	}

	@Override
	public int getMajorVersion() {
		try {
			return Version.getInstance().getMajorVersionAsNumber();
		} catch (XQueryException e) {
			if (debug.getDebug())
				e.printStackTrace();
			// Returns -1 when the version cannot be read, instead of passing the exception on.
			return -1;
		}
	}

	@Override
	public int getMinorVersion() {
		try {
			return Version.getInstance().getMinorVersionAsNumber();
		} catch (XQueryException e) {
			if (debug.getDebug())
				e.printStackTrace();
			return -1;
		}
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, java.util.Properties info) throws SQLException {
		DDXQDataSource ds = new com.qualabex.xquery.xqj.DDXQDataSource();
		String[] dsProperties = ds.getSupportedPropertyNames();

		// One entry for each property the data source supports, each carrying the caller's value
		// for that name, or null.
		DriverPropertyInfo[] driverInfo = new DriverPropertyInfo[dsProperties.length];

		for (int i = 0; i < dsProperties.length; i++) {
			driverInfo[i] = new DriverPropertyInfo(dsProperties[i], info == null ? null : info.getProperty(dsProperties[i]));
		}

		return driverInfo;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	/**
	 * The driver writes its debug output to System.out and uses no java.util.logging logger.
	 */
	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException(com.qualabex.xquery.xqj.Util
				.getHint(com.qualabex.xquery.xqj.Util.JDBC_NOT_SUPPORTED));
	}

	/**
	 * Static helper with the same name as the debug field; callers check debug.getDebug() before
	 * calling it.
	 */
	static void debug(String message) {
		System.out.println("DDXQ JDBC - " + message);
	}
}
