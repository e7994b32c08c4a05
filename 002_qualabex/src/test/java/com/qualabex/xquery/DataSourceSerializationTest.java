package com.qualabex.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualabex.xquery.jdbc.XQueryConnectionPoolDataSource;
import com.qualabex.xquery.jdbc.XQueryConnectionPoolDataSourceFactory;
import com.qualabex.xquery.xqj.DDXQDataSource;
import com.qualabex.xquery.xqj.DDXQDataSourceFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import javax.naming.Reference;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * A configured DDXQDataSource survives Java serialisation and the JNDI reference round trip.
 * Reading the configuration back validates it through the schema-aware layer; without its
 * licence that step is refused and the read-back part is skipped, the written side is still
 * checked.
 */
class DataSourceSerializationTest {

  static DDXQDataSource configured() throws Exception {
    DDXQDataSource ds = new DDXQDataSource();
    ds.setBaseUri("file:///tmp/base/");
    ds.setProperty("options", "detectXPST0005=no");
    ds.setProperty("jdbcUrl", "jdbc:example://host:1234/db");
    ds.setProperty("user", "scott");
    ds.setProperty("password", "tiger");
    ds.setProperty("maxPooledQueries", "7");
    return ds;
  }

  static void assertSameProperties(DDXQDataSource expected, DDXQDataSource actual) throws Exception {
    String[] names = {
        "baseUri", "options", "jdbcUrl", "user", "password", "maxPooledQueries", "allowJavaFunctions",
        "collation", "spyAttributes", "jdbcSqlXmlForest", "jdbcTransactionIsolationLevel",
    };
    for (String name : names)
      assertEquals(expected.getProperty(name), actual.getProperty(name), name);
  }

  static void assertConfigurationXml(String xml) {
    assertTrue(xml.contains("<XQJConnection xmlns=\"http://www.datadirect.com/xquery\">"), xml);
    assertTrue(xml.contains("<baseUri>file:///tmp/base/</baseUri>"), xml);
    assertTrue(xml.contains("<maxPooledQueries>7</maxPooledQueries>"), xml);
    assertTrue(xml.contains("<option name=\"detectXPST0005\">no</option>"), xml);
    assertTrue(xml.contains("<url>jdbc:example://host:1234/db</url>"), xml);
    assertTrue(xml.contains("<user>scott</user>"), xml);
    assertTrue(xml.contains("<password>tiger</password>"), xml);
  }

  /**
   * Runs the read-back; a refusal by the licence check of schema-aware validation skips the test.
   */
  static <T> T readBack(Callable<T> read) throws Exception {
    try {
      return read.call();
    } catch (Exception e) {
      for (Throwable t = e; t != null; t = t.getCause())
        Assumptions.assumeFalse(String.valueOf(t.getMessage()).contains("license for schema-aware"),
            "configuration read-back needs the schema-aware licence: " + t);
      throw e;
    }
  }

  @Test
  void serialisationKeepsProperties() throws Exception {
    DDXQDataSource ds = configured();
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
      oos.writeObject(ds);
    }
    assertConfigurationXml(new String(bos.toByteArray(), StandardCharsets.UTF_8));
    DDXQDataSource copy = readBack(() -> {
      try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
        return (DDXQDataSource)ois.readObject();
      }
    });
    assertSameProperties(ds, copy);
  }

  @Test
  void jndiReferenceKeepsProperties() throws Exception {
    DDXQDataSource ds = configured();
    Reference ref = ds.getReference();
    assertEquals(DDXQDataSource.class.getName(), ref.getClassName());
    assertEquals(DDXQDataSourceFactory.class.getName(), ref.getFactoryClassName());
    assertConfigurationXml((String)ref.get("XQJConnection").getContent());
    DDXQDataSource copy = readBack(() ->
        (DDXQDataSource)new DDXQDataSourceFactory().getObjectInstance(ref, null, null, null));
    assertNotNull(copy);
    assertSameProperties(ds, copy);
  }

  @Test
  void poolDataSourceJndiReferenceKeepsUrl() throws Exception {
    XQueryConnectionPoolDataSource ds = new XQueryConnectionPoolDataSource();
    ds.setConnectionUrl(JdbcConnectionTest.URL);
    XQueryConnectionPoolDataSource copy = (XQueryConnectionPoolDataSource)
        new XQueryConnectionPoolDataSourceFactory().getObjectInstance(ds.getReference(), null, null, null);
    assertEquals(JdbcConnectionTest.URL, copy.getConnectionUrl());
  }
}
