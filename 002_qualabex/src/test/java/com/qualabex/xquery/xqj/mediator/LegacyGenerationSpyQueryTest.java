package com.qualabex.xquery.xqj.mediator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualabex.xquery.XQConnection;
import com.qualabex.xquery.XQException;
import com.qualabex.xquery.XQResultSequence;
import com.qualabex.xquery.config.MediatorConfig;
import com.qualabex.xquery.mediator.ContextFactory;
import com.qualabex.xquery.mediator.LicensedPreparation;
import com.qualabex.xquery.spy.ddxq2.SpyXQConnection;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The legacy API generation (com.qualabex.xquery.XQ*) runs a query as its expressions do, with the
 * licensed part of ContextFactory.prepareQuery in place of the checked one, and its spy wrappers
 * log the calls made on the connection and on the result.
 */
class LegacyGenerationSpyQueryTest {

	/** The spy's result wrapper, as SpyXQExpression.executeQuery hands it out. */
	private static XQResultSequence spyResult(XQConnection spy, XQResultSequence rs) throws Exception {
		Class logger = Class.forName("com.qualabex.xquery.spy.ddxq2.Logger");
		Constructor c = Class.forName("com.qualabex.xquery.spy.ddxq2.SpyXQResultSequence")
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
			synchronized (expression.mutex) {
				// as createOrGetExecutionContext and execute do, behind the licence check
				expression.executionContext = LicensedPreparation.prepare(connection.conn,
						"for $i in (1 to 3) return concat('n', $i * 2)", ContextFactory.getDefaultStaticConext(connection.conn));
				expression.bindings = new DDXQBindings();
				expression.bindings.bindToExecutionContext(expression.executionContext);
				expression.currentResultSequence = new DDXQResultSequence(expression);
			}
			XQResultSequence rs = spyResult(spy, expression.currentResultSequence);
			while (rs.next()) {
				result.append(rs.getString()).append(' ');
			}
			rs.close();
			expression.close();
		} finally {
			spy.close();
		}
		assertEquals("n2 n4 n6 ", result.toString());
		String text = String.join("\n", Files.readAllLines(log, StandardCharsets.UTF_8));
		assertTrue(text.contains(".getMetaData()"), text);
		assertTrue(text.contains(".next()"), text);
		assertTrue(text.contains(".getString()"), text);
		assertTrue(text.contains(".close()"), text);
	}

	@Test
	void dataSourceQueryEndsInTheLicenceMessage(@TempDir Path dir) throws Exception {
		DDXQDataSource ds = new DDXQDataSource();
		ds.setSpyAttributes("log=(file)" + dir.resolve("spy.log"));
		XQConnection c = ds.getConnection();
		try {
			assertEquals("com.qualabex.xquery.spy.ddxq2.SpyXQConnection", c.getClass().getName());
			XQException e = assertThrows(XQException.class, () -> c.createExpression().executeQuery("1 + 1"));
			assertTrue(String.valueOf(e.getMessage()).contains("No license is installed"), e.getMessage());
		} finally {
			c.close();
		}
	}
}
