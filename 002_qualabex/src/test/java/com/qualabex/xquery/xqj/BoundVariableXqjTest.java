package com.qualabex.xquery.xqj;

import static com.qualabex.xquery.xqj.CheckedQueryXqjTest.DOC;
import static com.qualabex.xquery.xqj.CheckedQueryXqjTest.omitXmlDeclaration;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.qualabex.xquery.config.MediatorConfig;
import com.qualabex.xquery.xqj.CheckedQueryXqjTest.CheckedExpression;

/**
 * External variables declared without a type, bound through XQJ and used in paths, with the query
 * prepared right behind the licence check as in {@link CheckedQueryXqjTest}.
 */
class BoundVariableXqjTest {

	private DDXQConnection connection;

	private CheckedExpression expression;

	@BeforeEach
	void connect() throws XQException {
		connection = new DDXQConnection(new MediatorConfig(new MediatorConfig(), new ArrayList(), null, null));
	}

	@AfterEach
	void close() throws XQException {
		if (expression != null) {
			expression.close();
		}
		connection.close();
	}

	private CheckedExpression prepare(String query) throws XQException {
		if (expression != null) {
			expression.close();
		}
		expression = new CheckedExpression(connection, query, null);
		return expression;
	}

	@Test
	void walksAPathFromAnUntypedVariableBoundToADocument() throws Exception {
		QName d = new QName("d");
		for (int form = 0; form < 5; form++) {
			prepare("declare variable $d external; $d/r/b");
			switch (form) {
			case 0:
				expression.bindDocument(d, DOC, null, null);
				break;
			case 1:
				expression.bindDocument(d, new StringReader(DOC), null, null);
				break;
			case 2:
				expression.bindDocument(d, new ByteArrayInputStream(DOC.getBytes(StandardCharsets.UTF_8)), null, null);
				break;
			case 3:
				expression.bindDocument(d, XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(DOC)),
						null);
				break;
			default:
				expression.bindDocument(d, new StreamSource(new StringReader(DOC)), null);
			}
			assertEquals("<b>1</b><b>2</b>", expression.executeQuery().getSequenceAsString(omitXmlDeclaration()),
					"bind form " + form);
		}
	}

	@Test
	void filtersAStepOfTheContextDocumentByPosition() throws Exception {
		prepare("/r/b[1]");
		expression.bindDocument(XQConstants.CONTEXT_ITEM, DOC, null, null);
		assertEquals("<b>1</b>", expression.executeQuery().getSequenceAsString(omitXmlDeclaration()));
		prepare("declare variable $x external; /r/b[$x]");
		expression.bindInt(new QName("x"), 2, null);
		expression.bindDocument(XQConstants.CONTEXT_ITEM, DOC, null, null);
		assertEquals("<b>2</b>", expression.executeQuery().getSequenceAsString(omitXmlDeclaration()));
	}
}
