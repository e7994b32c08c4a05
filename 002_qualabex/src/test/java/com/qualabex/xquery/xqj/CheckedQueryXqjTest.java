/*
 * Drives the XQJ result API over queries prepared through LicensedPreparation instead of
 * ContextFactory.prepareQuery. CheckedExpression copies the connection's XQJ static context into
 * an internal one and prepares the query, and after that it behaves as a normal expression. Its
 * bindings go through DDXQBindings into the execution context, and executeQuery starts a result
 * sequence. Each test gets a new connection, and the expression field holds the open expression so
 * that teardown closes it before the connection. Results are read as strings, SAX events, StAX
 * streams, DOM nodes and typed items.
 */
package com.qualabex.xquery.xqj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQStaticContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.config.MediatorConfig;
import com.qualabex.xquery.mediator.ContextFactory;
import com.qualabex.xquery.mediator.LicensedPreparation;
import com.qualabex.xquery.util.XQueryException;

/**
 * Queries prepared right behind the licence check and then used as the XQJ expressions use the
 * execution context they get from ContextFactory.prepareQuery: external variables and the context
 * item bound through DDXQBindings, the plan run and wrapped in a DDXQResultSequence, the results
 * read as text, SAX, StAX, DOM and item by item.
 */
class CheckedQueryXqjTest {

	/**
	 * Holds two b elements with values 1 and 2; run binds it as the context document.
	 */
	private static final String DOC = "<r><b>1</b><b>2</b></r>";

	private DDXQConnection connection;

	private CheckedExpression expression;

	/** The prepared expression's steps after prepareQuery, with the preparation behind the check. */
	private static final class CheckedExpression extends DDXQAbstractExpression {

		CheckedExpression(DDXQConnection parent, String query) throws XQException {
			super(parent, new DDXQStaticContext(parent.getStaticContext()), new Object());
			try {
				// The internal context starts from the connection defaults and takes the XQJ
				// settings, such as the context item type, before preparation; it is attached to
				// the XQJ context only after preparation succeeds.
				StaticContext staticContext = ContextFactory.getDefaultStaticConext(parent.conn);
				_staticContext.copyToInternalContext(staticContext);
				_executionContext = LicensedPreparation.prepare(parent.conn, query, staticContext);
				_staticContext.setInternalStaticContext(staticContext);
			} catch (XQueryException e) {
				// Preparation errors are rethrown as XQException through Util.createXQException.
				throw Util.createXQException(e, getExecutionContext());
			}
		}

		protected void createBindings() {
			_bindings = new DDXQBindings(_staticContext, _parentConnection, _executionContext);
		}

		protected String getClosedErrorIdentifier() {
			return "XQJ0006";
		}

		void sequenceAtEnd() {
			_executionContext.clearExternalVariableBindings();
		}

		XQResultSequence executeQuery() throws XQException {
			// Holding _mutex makes closing the previous result, binding and starting execution one
			// step for this expression.
			synchronized (_mutex) {
				try {
					// The previous result sequence is closed before the next one starts, so at
					// most one is open at a time.
					closeResultSequence();
					// When there is no bindings object, the query runs as it was prepared.
					if (_bindings != null) {
						_bindings.bindToExecutionContext(_executionContext);
					}
					_currentResultSequence = startExecution();
					return _currentResultSequence;
				} catch (XQueryException e) {
					throw Util.createXQException(e, getExecutionContext());
				}
			}
		}
	}

	@BeforeEach
	void connect() throws XQException {
		// Each test gets its own connection, built from a default MediatorConfig snapshot.
		connection = new DDXQConnection(new MediatorConfig(new MediatorConfig(), new ArrayList(), null, null));
	}

	@AfterEach
	void close() throws XQException {
		// expression is still null when a test never prepared one.
		if (expression != null) {
			expression.close();
		}
		connection.close();
	}

	/** Prepares the query, binds $x to the given int and the document as context item, and runs it. */
	private XQResultSequence run(String query, int x) throws XQException {
		// The external declaration is prepended, so the queries can use $x without declaring it.
		expression = new CheckedExpression(connection, "declare variable $x external; " + query);
		expression.bindInt(new QName("x"), x, null);
		// DOC becomes the context item, so paths starting at / read it.
		expression.bindDocument(XQConstants.CONTEXT_ITEM, DOC, null, null);
		return expression.executeQuery();
	}

	private static Properties omitXmlDeclaration() {
		Properties props = new Properties();
		props.setProperty("omit-xml-declaration", "yes");
		return props;
	}

	@Test
	void walksAPathFromAnUntypedVariableBoundToADocument() throws Exception {
		QName d = new QName("d");
		// The same document is bound in five forms: string, Reader, InputStream, XMLStreamReader
		// and StreamSource, and each must give the same result.
		for (int form = 0; form < 5; form++) {
			// The previous form's expression is closed before a new one replaces it in the field,
			// because teardown closes only the last one.
			if (expression != null) {
				expression.close();
			}
			expression = new CheckedExpression(connection, "declare variable $d external; $d/r/b");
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
			// $d/r/b must work even though $d is declared without a type.
			assertEquals("<b>1</b><b>2</b>", expression.executeQuery().getSequenceAsString(omitXmlDeclaration()),
					"bind form " + form);
		}
	}

	@Test
	void filtersAStepOfTheContextDocumentByPosition() throws Exception {
		assertEquals("<b>1</b>", run("/r/b[1]", 2).getSequenceAsString(omitXmlDeclaration()));
		// run stores a new expression in the field, so the first one is closed here and teardown
		// is left with only the second.
		expression.close();
		// $x is 2, so b[$x] picks the second b.
		assertEquals("<b>2</b>", run("/r/b[$x]", 2).getSequenceAsString(omitXmlDeclaration()));
	}

	@Test
	void usesAnAtomicContextItemOfAStaticType() throws Exception {
		XQStaticContext staticContext = connection.getStaticContext();
		// The static type must be set on the connection before preparing, because
		// CheckedExpression copies the connection's static context in its constructor.
		staticContext.setContextItemStaticType(connection.createAtomicType(XQItemType.XQBASETYPE_INT));
		connection.setStaticContext(staticContext);
		// With 41 bound as the context item, + gives 42 whichever side the item is on, and
		// string(.) gives 41.
		for (String[] query : new String[][] { { ". + 1", "42" }, { "1 + .", "42" }, { "string(.)", "41" } }) {
			if (expression != null) {
				expression.close();
			}
			expression = new CheckedExpression(connection, query[0]);
			expression.bindInt(XQConstants.CONTEXT_ITEM, 41, null);
			assertEquals(query[1], expression.executeQuery().getSequenceAsString(omitXmlDeclaration()));
		}
	}

	@Test
	void readsTheSequenceAsText() throws Exception {
		XQResultSequence result = run("for $b in /r/b return $b * $x", 3);
		// Each b is multiplied by 3, giving 3 and 6, joined by a space.
		assertEquals("3 6", result.getSequenceAsString(omitXmlDeclaration()));
	}

	@Test
	void writesTheSequenceToSax() throws Exception {
		XQResultSequence result = run("<s n='{$x}'>{count(//b)}</s>", 7);
		final StringBuilder events = new StringBuilder();
		result.writeSequenceToSAX(new DefaultHandler() {
			public void startElement(String uri, String localName, String qName, Attributes atts) {
				events.append('<').append(localName).append(' ').append(atts.getValue("n")).append('>');
			}

			public void characters(char[] ch, int start, int length) {
				events.append(ch, start, length);
			}

			public void endElement(String uri, String localName, String qName) {
				events.append("</").append(localName).append('>');
			}
		});
		// The handler records only the n attribute and the text, so <s 7>2</s> means n is 7 and
		// count(//b) is 2.
		assertEquals("<s 7>2</s>", events.toString());
	}

	@Test
	void readsTheSequenceAsAStream() throws Exception {
		// Only the b equal to 2 matches, and the stream yields its start, text and end events.
		XQResultSequence result = run("/r/b[. = $x]", 2);
		XMLStreamReader reader = result.getSequenceAsStream();
		StringBuilder events = new StringBuilder();
		// Event types other than start, characters and end are skipped, so document-level events
		// do not affect the check.
		while (reader.hasNext()) {
			int event = reader.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
				events.append('<').append(reader.getLocalName()).append('>');
			} else if (event == XMLStreamConstants.CHARACTERS) {
				events.append(reader.getText());
			} else if (event == XMLStreamConstants.END_ELEMENT) {
				events.append("</").append(reader.getLocalName()).append('>');
			}
		}
		assertEquals("<b>2</b>", events.toString());
	}

	@Test
	void readsTheTextOfAnEmptyElementItemAsAnEmptyString() throws Exception {
		// No b exceeds 2, so e is built empty.
		XQResultSequence result = run("<e>{/r/b[. > $x]}</e>", 2);
		assertTrue(result.next());
		XMLStreamReader reader = result.getItemAsStream();
		assertEquals(XMLStreamConstants.START_ELEMENT, reader.nextTag());
		// getElementText on the empty element must return an empty string.
		assertEquals("", reader.getElementText());
	}

	@Test
	void givesAnItemAsADomNode() throws Exception {
		// Only the b equal to 1 is copied into c, so it becomes c's first child and the result has
		// no second item.
		XQResultSequence result = run("<c n='{$x}'>{/r/b[. = 1]}</c>", 4);
		assertTrue(result.next());
		Node node = result.getNode();
		assertEquals("c", node.getLocalName());
		assertEquals("4", ((Element) node).getAttribute("n"));
		assertEquals("b", node.getFirstChild().getLocalName());
		assertFalse(result.next());
	}

	@Test
	void readsItemByItem() throws Exception {
		// Each b cast to xs:int plus 10 gives 11 and 12, followed by the b equal to 2, three items
		// in all.
		XQResultSequence result = run("(for $b in /r/b return xs:int($b) + $x, /r/b[. = 2])", 10);
		assertTrue(result.next());
		// The first item is read as an int, and the second is read in its string form.
		assertEquals(11, result.getInt());
		assertTrue(result.next());
		assertEquals("12", result.getItemAsString(omitXmlDeclaration()));
		assertTrue(result.next());
		assertEquals("<b>2</b>", result.getItemAsString(omitXmlDeclaration()));
		assertFalse(result.next());
	}

	@Test
	void givesDurationsAsJaxpDurations() throws Exception {
		// This query uses neither $x nor the context item, so it is prepared directly rather than
		// through run.
		expression = new CheckedExpression(connection, "(xs:dayTimeDuration('PT90M'), xs:yearMonthDuration('P14M'),"
				+ " xs:date('2024-03-01') - xs:date('2024-02-01'))");
		XQResultSequence result = expression.executeQuery();
		List<Object> durations = new ArrayList<Object>();
		while (result.next()) {
			durations.add(result.getObject());
		}
		DatatypeFactory factory = DatatypeFactory.newInstance();
		// The expected values are written normalized: 90 minutes is 1 hour 30, 14 months is 1 year
		// 2, and the one-month gap across a 29-day February is P29D.
		assertEquals(Arrays.asList(factory.newDuration("PT1H30M"), factory.newDuration("P1Y2M"), factory.newDuration("P29D")),
				durations);
	}
}
