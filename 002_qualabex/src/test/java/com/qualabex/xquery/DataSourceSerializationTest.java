package com.qualabex.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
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

import javax.naming.Reference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * A configured DDXQDataSource writes its configuration into its Java serialisation and its JNDI
 * reference. Reading the configuration back validates it through the schema-aware layer, whose
 * licence always refuses here, so the read-back ends in that refusal.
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
   * Runs the read-back, which validates the configuration through the schema-aware layer; its
   * licence always refuses here, so the read-back ends in that refusal.
   */
  static void assertReadBackRefused(Executable read) {
    Throwable t = assertThrows(Exception.class, read);
    String refusal = "Operation requires a license for schema-aware processing";
    while (t.getCause() != null && !refusal.equals(t.getMessage()))
      t = t.getCause();
    assertEquals(refusal, t.getMessage());
  }

  @Test
  void serialisationWritesConfiguration() throws Exception {
    DDXQDataSource ds = configured();
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
      oos.writeObject(ds);
    }
    assertConfigurationXml(new String(bos.toByteArray(), StandardCharsets.UTF_8));
    assertReadBackRefused(() -> {
      try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
        ois.readObject();
      }
    });
  }

  @Test
  void jndiReferenceWritesConfiguration() throws Exception {
    DDXQDataSource ds = configured();
    Reference ref = ds.getReference();
    assertEquals(DDXQDataSource.class.getName(), ref.getClassName());
    assertEquals(DDXQDataSourceFactory.class.getName(), ref.getFactoryClassName());
    assertConfigurationXml((String)ref.get("XQJConnection").getContent());
    assertReadBackRefused(() -> new DDXQDataSourceFactory().getObjectInstance(ref, null, null, null));
  }

  @Test
  void jndiReferenceDropsOptionsNoLongerSet() throws Exception {
    DDXQDataSource ds = configured();
    ds.getReference();
    ds.setOptions("xml-streaming=yes");
    String xml = (String)ds.getReference().get("XQJConnection").getContent();
    assertTrue(xml.contains("<option name=\"xml-streaming\">yes</option>"), xml);
    assertFalse(xml.contains("detectXPST0005"), xml);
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
