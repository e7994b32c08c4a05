package com.qualabex.xquery3.xqj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.config.MediatorConfig;
import com.qualabex.xquery.mediator.ContextFactory;
import com.qualabex.xquery.mediator.LicensedPreparation;
import com.qualabex.xquery.spy.ddxq3.SpyXQConnection;
import com.qualabex.xquery3.XQConnection;
import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQResultSequence;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The draft API generation (com.qualabex.xquery3) runs a query as its expressions do, with the
 * licensed part of ContextFactory.prepareQuery in place of the checked one, and its spy wrappers
 * log the calls made on the connection and on the result.
 */
class DraftGenerationSpyQueryTest {

	/** The spy's result wrapper, as SpyXQExpression.executeQuery hands it out. */
	private static XQResultSequence spyResult(XQConnection spy, XQResultSequence rs) throws Exception {
		Class logger = Class.forName("com.qualabex.xquery.spy.ddxq3.Logger");
		Constructor c = Class.forName("com.qualabex.xquery.spy.ddxq3.SpyXQResultSequence")
				.getDeclaredConstructor(logger, XQResultSequence.class);
		c.setAccessible(true);
		return (XQResultSequence) c.newInstance(spy, rs);
	}

	@Test
	void runsAQueryBehindTheCheckWithSpyOn(@TempDir Path dir) throws Exception {
		Path log = dir.resolve("spy.log");
		DDXQConnection connection = new DDXQConnection(new MediatorConfig(new MediatorConfig(), new ArrayList(), null, null));
		XQConnection spy = new SpyXQConnection(connection, "log=(file)" + log);
		StringBuilder result = new StringBuilder();
		try {
			spy.getMetaData().getProductName();
			DDXQExpression expression = (DDXQExpression) connection.createExpression();
			synchronized (expression._mutex) {
				// as createOrGetExecutionContext and _executeQuery do, behind the licence check
				StaticContext staticContext = ContextFactory.getDefaultStaticConext(connection.conn);
				expression._staticContext.copyToInternalContext(staticContext);
				expression._executionContext = LicensedPreparation.prepare(connection.conn,
						"for $i in (1 to 3) return <n>{$i * 2}</n>", staticContext);
				expression._currentResultSequence = expression.startExecution();
			}
			XQResultSequence rs = spyResult(spy, expression._currentResultSequence);
			Properties props = new Properties();
			props.setProperty("omit-xml-declaration", "yes");
			while (rs.next()) {
				result.append(rs.getItemAsString(props));
			}
			rs.close();
			expression.close();
		} finally {
			spy.close();
		}
		assertEquals("<n>2</n><n>4</n><n>6</n>", result.toString());
		String text = String.join("\n", Files.readAllLines(log, StandardCharsets.UTF_8));
		assertTrue(text.contains(".getMetaData()"), text);
		assertTrue(text.contains(".next()"), text);
		assertTrue(text.contains(".getItemAsString("), text);
		assertTrue(text.contains(".close()"), text);
	}

	@Test
	void dataSourceQueryEndsInTheLicenceMessage(@TempDir Path dir) throws Exception {
		DDXQDataSource ds = new DDXQDataSource();
		ds.setSpyAttributes("log=(file)" + dir.resolve("spy.log"));
		XQConnection c = ds.getConnection();
		try {
			assertEquals("com.qualabex.xquery.spy.ddxq3.SpyXQConnection", c.getClass().getName());
			XQException e = assertThrows(XQException.class, () -> c.createExpression().executeQuery("1 + 1"));
			assertEquals("EX0072", e.getVendorCode());
			assertTrue(String.valueOf(e.getMessage()).contains("No license is installed"), e.getMessage());
		} finally {
			c.close();
		}
	}
}
