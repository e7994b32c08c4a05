package com.qualabex.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualabex.xquery.jdbc.XQueryConnection;
import com.qualabex.xquery.xqj.DDXQDataSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQMetaData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With spyAttributes set, the data source hands out spy wrappers that log every call.
 */
class SpyConnectionTest {

  @Test
  void spyLogsEachCall(@TempDir Path dir) throws Exception {
    Path log = dir.resolve("spy.log");
    DDXQDataSource ds = new DDXQDataSource();
    ds.setSpyAttributes("log=(file)" + log);
    XQConnection c = ds.getConnection();
    try {
      assertEquals("com.qualabex.xquery.spy.xqj.SpyXQConnection", c.getClass().getName());
      XQMetaData md = c.getMetaData();
      assertEquals("com.qualabex.xquery.spy.xqj.SpyXQMetaData", md.getClass().getName());
      assertNotNull(md.getProductName());
      XQItem item = c.createItemFromString("hello", c.createAtomicType(29));
      assertEquals("hello", item.getAtomicValue());
    } finally {
      c.close();
    }
    List<String> lines = Files.readAllLines(log, StandardCharsets.UTF_8);
    String text = String.join("\n", lines);
    assertTrue(text.contains("XQConnection("), text);
    assertTrue(text.contains(".getMetaData()"), text);
    assertTrue(text.contains(".getProductName()"), text);
    assertTrue(text.contains(".createAtomicType(int basetype)"), text);
    assertTrue(text.contains(".createItemFromString(String value, XQItemType type)"), text);
    assertTrue(text.contains(".getAtomicValue()"), text);
    assertTrue(text.contains(".close()"), text);
  }

  @Test
  void spyThroughJdbcUrl(@TempDir Path dir) throws Exception {
    Path log = dir.resolve("jdbc-spy.log");
    Class.forName("com.qualabex.xquery.jdbc.XQueryDriver");
    try (Connection c = DriverManager.getConnection("jdbc:datadirect:xquery://spyAttributes={log=(file)" + log + "}")) {
      XQConnection xqc = XQueryConnection.getXQConnection(c);
      assertEquals("com.qualabex.xquery.spy.xqj.SpyXQConnection", xqc.getClass().getName());
      assertNotNull(xqc.getMetaData().getProductName());
    }
    String text = String.join("\n", Files.readAllLines(log, StandardCharsets.UTF_8));
    assertTrue(text.contains(".getMetaData()"), text);
    assertTrue(text.contains(".getProductName()"), text);
  }
}
