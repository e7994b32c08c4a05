package com.qualabex.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.parser.Parser;
import com.qualabex.xquery.util.XQueryException;

import org.junit.jupiter.api.Test;

/** Parsing and static analysis of a query, as the mediator prepares one (ContextFactory.prepareQuery). */
class QueryAnalysisTest {

	private static MainModule analyze(String query, StaticContext staticContext) throws XQueryException {
		Parser parser = new Parser();
		MainModule main = (MainModule) parser.parse(query);
		StaticAnalyzer analyzer = new StaticAnalyzer();
		analyzer.setParser(parser);
		analyzer.setSaveNsContextRenameOnly(true);
		analyzer.analyze(staticContext, main);
		return main;
	}

	private static void assertError(String messageId, String errorCode, String text, XQueryException e) {
		assertEquals(messageId, e.getMessageID());
		assertEquals(errorCode, e.getXQueryErrorCode().getLocalPart());
		assertTrue(e.getMessage().endsWith(text), e.getMessage());
	}

	@Test
	void analyzesAQueryWithAPrologFlworPathsAndConstructors() throws XQueryException {
		StaticContext staticContext = new StaticContext();
		MainModule main = analyze("declare namespace o = 'urn:orders';\n"
				+ "declare variable $limit := 10;\n"
				+ "declare function local:total($x) { sum($x/o:line/@qty) };\n"
				+ "for $ord in doc('orders.xml')/o:orders/o:order\n"
				+ "let $t := local:total($ord)\n"
				+ "where $t > $limit\n"
				+ "order by $ord/@id descending\n"
				+ "return <big id='{$ord/@id}'>{$t}</big>", staticContext);
		// each variable gets a unique name, and each reference the name of its declaration
		assertEquals("declare variable $var1 := 10", staticContext.getPrologVariables().next().toString());
		assertEquals("declare function local:total($var2 as item()*) as item()*{ sum($var2/child::o:line/attribute::qty) }",
				staticContext.getUserDefinedFunctions().next().toString());
		assertEquals("for $var3 in doc('orders.xml')/child::o:orders/child::o:order let $var4 := local:total($var3)"
				+ " where $var4 > $var1 order by $var3/attribute::id descending"
				+ " return <big id='{$var3/attribute::id}'>{$var4}</big>", main.getQueryBody().toString());
	}

	@Test
	void reportsSyntaxErrorsWithTheCataloguesMessageAndPlace() {
		XQueryException e = assertThrows(XQueryException.class, () -> new Parser().parse("for $x in (1, 2) retur $x"));
		assertError("P0003", "XPST0003", "Expected \"return\", but found \"retur\".", e);
		assertEquals(1, e.getLineNumber());
		assertEquals(18, e.getColumnNumber());
		e = assertThrows(XQueryException.class, () -> new Parser().parse("<a>{1}</b>"));
		assertError("P0011", "XPST0003", "The end tag </b> does not match the start tag <a> at line 1, column 2.", e);
	}

	@Test
	void parsesADirectElementWithAttributesWhoseContentStartsWithGreaterThan() throws XQueryException {
		assertEquals("<a b='1'>> 2</a>", analyze("<a b='1'>> 2</a>", new StaticContext()).getQueryBody().toString());
	}

	@Test
	void parsesPathStepsNamedLikeUpdateKeywords() throws XQueryException {
		assertEquals("doc('a.xml')/descendant-or-self::node()/child::item"
				+ "[((child::copy = 1 or child::insert = 2) or child::rename) or child::delete = child::replace]",
				analyze("doc('a.xml')//item[copy = 1 or insert = 2 or rename or delete = replace]", new StaticContext())
						.getQueryBody().toString());
	}

	@Test
	void reportsStaticErrors() {
		String[][] cases = {
				{ "$undeclared + 1", "SA0008", "XPST0008", "The variable $undeclared is not declared." },
				{ "local:nope(1)", "SA0005", "XPST0017", "No function local:nope with 1 argument(s) is declared." },
				{ "x:a", "SA0001", "XPST0081", "The namespace prefix 'x' is not declared." },
				{ "declare function local:f() {1}; declare function local:f() {2}; local:f()", "SA0015", "XQST0034",
						"The function local:f is already declared at line 1, column 1." },
				{ "for $x in (1, 2) order by $x collation 'http://example.com/no-such-collation' return $x", "SA0010", "XQST0076",
						"The collation 'http://example.com/no-such-collation' is not supported; use '" + Constants.UNICODE_CODEPOINT_COLLATION
						+ "' or a collation URI starting with '" + Constants.ELLEFEN_COLLATION_URI_PREFIX + "'." } };
		for (String[] c : cases) {
			XQueryException e = assertThrows(XQueryException.class, () -> analyze(c[0], new StaticContext()), c[0]);
			assertError(c[1], c[2], c[3], e);
		}
	}

	@Test
	void reportsAnEmptyModuleUriWhenScopingNamespacesWithoutAnAnalyzer() throws XQueryException {
		Expression module = new Parser().parse("module namespace p = '';");
		XQueryException e = assertThrows(XQueryException.class,
				() -> new NamespaceScopeVisitor().scopeNamespaces(NamespaceContext.NoopNamespaceContext, module));
		assertError("SA0047", "XQST0088", "The target namespace of a module must not be a zero-length string.", e);
	}
}
