package com.qualabex.xquery.xqj;

import static com.qualabex.xquery.xqj.CheckedQueryXqjTest.omitXmlDeclaration;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQStaticContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.qualabex.xquery.config.MediatorConfig;

/**
 * Queries on a context item whose static type the XQJ static context gives, prepared right behind
 * the licence check as {@link CheckedQueryXqjTest} prepares them.
 */
class ContextItemXqjTest {

	private DDXQConnection connection;

	@BeforeEach
	void connect() throws XQException {
		connection = new DDXQConnection(new MediatorConfig(new MediatorConfig(), new ArrayList(), null, null));
	}

	@AfterEach
	void close() throws XQException {
		connection.close();
	}

	/** Prepares the query, binds the int as context item, runs it and gives the result as text. */
	private String run(String query, int contextItem) throws XQException {
		CheckedQueryXqjTest.CheckedExpression expression = new CheckedQueryXqjTest.CheckedExpression(connection, query, null);
		try {
			expression.bindInt(XQConstants.CONTEXT_ITEM, contextItem, null);
			return expression.executeQuery().getSequenceAsString(omitXmlDeclaration());
		} finally {
			expression.close();
		}
	}

	@Test
	void usesAnAtomicContextItemOfAStaticType() throws Exception {
		XQStaticContext staticContext = connection.getStaticContext();
		staticContext.setContextItemStaticType(connection.createAtomicType(XQItemType.XQBASETYPE_INT));
		connection.setStaticContext(staticContext);
		assertEquals("42", run(". + 1", 41));
		assertEquals("42", run("1 + .", 41));
		assertEquals("41", run("string(.)", 41));
	}
}
