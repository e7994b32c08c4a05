package com.qualabex.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualabex.xquery.jdbc.XQueryConnection;
import com.qualabex.xquery.mediator.ContextFactory;
import com.qualabex.xquery.mediator.LicensedPreparation;
import com.qualabex.xquery.mediator.MediatorConnection;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.xqj.DDXQDataSource;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import javax.xml.namespace.QName;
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

  private static Field field(Class c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  /**
   * Runs the query on the legacy expression behind the spy as its execute does, with the licensed
   * preparation in place of the checked one, and wraps the result as the spy does.
   */
  private static XQResultSequence run(XQExpression spy, String query) throws Exception {
    Object expression = field(spy.getClass(), "spyObj").get(spy);
    Class abstractExpression = Class.forName("com.qualabex.xquery.xqj.mediator.DDXQAbstractExpression");
    Object parent = field(abstractExpression, "parentConnection").get(expression);
    MediatorConnection conn = (MediatorConnection) parent.getClass().getField("conn").get(parent);
    ExecutionContext executionContext = LicensedPreparation.prepare(conn, query, ContextFactory.getDefaultStaticConext(conn));
    field(abstractExpression, "executionContext").set(expression, executionContext);
    Field bindingsField = field(abstractExpression, "bindings");
    if (bindingsField.get(expression) == null) {
      Constructor bindings = Class.forName("com.qualabex.xquery.xqj.mediator.DDXQBindings").getDeclaredConstructor();
      bindings.setAccessible(true);
      bindingsField.set(expression, bindings.newInstance());
    }
    Method bind = bindingsField.getType().getDeclaredMethod("bindToExecutionContext", ExecutionContext.class);
    bind.setAccessible(true);
    bind.invoke(bindingsField.get(expression), executionContext);
    Constructor sequence = Class.forName("com.qualabex.xquery.xqj.mediator.DDXQResultSequence").getDeclaredConstructor(abstractExpression);
    sequence.setAccessible(true);
    Object result = sequence.newInstance(expression);
    field(abstractExpression, "currentResultSequence").set(expression, result);
    Constructor spyResult = Class.forName("com.qualabex.xquery.spy.ddxq2.SpyXQResultSequence").getDeclaredConstructor(
        Class.forName("com.qualabex.xquery.spy.ddxq2.Logger"), XQResultSequence.class);
    spyResult.setAccessible(true);
    return (XQResultSequence) spyResult.newInstance(spy, result);
  }

  @Test
  void legacySpyBindsAndComparesTheEnginesOwnResults(@TempDir Path dir) throws Exception {
    com.qualabex.xquery.xqj.mediator.DDXQDataSource ds = new com.qualabex.xquery.xqj.mediator.DDXQDataSource();
    ds.setSpyAttributes("log=(file)" + dir.resolve("spy.log"));
    com.qualabex.xquery.XQConnection c = ds.getConnection();
    try {
      QName v = new QName("v");
      XQExpression sum = c.createExpression();
      sum.bindSequence(v, run(c.createExpression(), "(1, 2, 3)"));
      XQResultSequence rs = run(sum, "declare variable $v external; sum($v)");
      assertTrue(rs.next());
      assertEquals("6", rs.getString());

      XQResultSequence words = run(c.createExpression(), "'hello'");
      assertTrue(words.next());
      XQItemType type = words.getItemType();
      assertTrue(type.isOfType(type));
      assertTrue(type.exactlyMatches(type));
      assertTrue(words.instanceOf(type));
      XQExpression echo = c.createExpression();
      echo.bindItem(v, words.getItem());
      rs = run(echo, "declare variable $v external; $v");
      assertTrue(rs.next());
      assertEquals("hello", rs.getString());
    } finally {
      c.close();
    }
  }

  @Test
  void legacySpyBindsBytesWithANegativeLineLimit(@TempDir Path dir) throws Exception {
    com.qualabex.xquery.xqj.mediator.DDXQDataSource ds = new com.qualabex.xquery.xqj.mediator.DDXQDataSource();
    ds.setSpyAttributes("log=(file)" + dir.resolve("spy.log") + ";lineLimit=-2");
    com.qualabex.xquery.XQConnection c = ds.getConnection();
    try {
      XQExpression hex = c.createExpression();
      hex.bindHexBinary(new QName("v"), new byte[] {1, 2, 3});
      XQResultSequence rs = run(hex, "declare variable $v external; string($v)");
      assertTrue(rs.next());
      assertEquals("010203", rs.getString());
    } finally {
      c.close();
    }
  }
}
