package com.qualabex.xquery;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualabex.xquery.jdbc.XQueryConnection;
import com.qualabex.xquery.jdbc.XQueryConnectionPoolDataSource;
import com.qualabex.xquery.jdbc.XQueryDriver;

import java.sql.Connection;
import java.sql.DriverManager;

import javax.sql.PooledConnection;
import javax.xml.xquery.XQConnection;

import org.junit.jupiter.api.Test;

/**
 * The JDBC driver and the pooled data source give connections over an open XQConnection.
 */
class JdbcConnectionTest {

  static final String URL = "jdbc:datadirect:xquery://baseUri=file:///tmp/;maxPooledQueries=5";

  static void assertOpen(Connection c) throws Exception {
    assertNotNull(c);
    assertFalse(c.isClosed());
    XQConnection xqc = XQueryConnection.getXQConnection(c);
    assertNotNull(xqc);
    assertFalse(xqc.isClosed());
    assertNotNull(xqc.getMetaData());
    assertNotNull(xqc.getMetaData().getProductName());
  }

  @Test
  void driverManagerConnection() throws Exception {
    Class.forName(XQueryDriver.class.getName());
    try (Connection c = DriverManager.getConnection(URL)) {
      assertOpen(c);
    }
  }

  @Test
  void driverManagerConnectionWithUpperCasePrefix() throws Exception {
    Class.forName(XQueryDriver.class.getName());
    try (Connection c = DriverManager.getConnection("JDBC" + URL.substring(4))) {
      assertOpen(c);
    }
  }

  @Test
  void poolDataSourceConnection() throws Exception {
    XQueryConnectionPoolDataSource ds = new XQueryConnectionPoolDataSource();
    ds.setConnectionUrl(URL);
    try (Connection c = ds.getConnection()) {
      assertOpen(c);
    }
    PooledConnection pc = ds.getPooledConnection();
    try {
      try (Connection c = pc.getConnection()) {
        assertOpen(c);
      }
    } finally {
      pc.close();
    }
  }

  @Test
  void pooledHandleIsClosedAfterClose() throws Exception {
    XQueryConnectionPoolDataSource ds = new XQueryConnectionPoolDataSource();
    ds.setConnectionUrl(URL);
    PooledConnection pc = ds.getPooledConnection();
    try {
      Connection c = pc.getConnection();
      c.close();
      assertTrue(c.isClosed());
      assertOpen(pc.getConnection());
    } finally {
      pc.close();
    }
  }
}
