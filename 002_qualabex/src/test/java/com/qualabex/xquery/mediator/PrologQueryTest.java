package com.qualabex.xquery.mediator;

import static com.qualabex.xquery.mediator.Queries.run;
import static com.qualabex.xquery.mediator.Queries.store;
import static com.qualabex.xquery.mediator.Queries.uri;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualabex.xquery.saxon.trans.XPathException;

import java.io.File;
import java.net.URI;

import org.junit.jupiter.api.Test;

/**
 * Queries whose prolog variables, functions and sequences reach the functions the engine generates
 * for Saxon (see {@link Queries}).
 */
class PrologQueryTest {

	@Test
	void readsPrologVariablesOutsideTheMainExpression() throws Exception {
		assertEquals("10", run("declare variable $x := 5; declare function local:f() { $x * 2 }; local:f()"));
		assertEquals("6", run("declare variable $x := 5; declare variable $y := $x + 1; $y"));
		assertEquals("42", store("import module namespace u = 'urn:util' at 'util.xqm'; u:double(21)"));
	}

	@Test
	void mixesItemsAndAPathInOneSequence() throws Exception {
		assertEquals("4", store("count((1, doc('items.xml')//item))"));
		assertEquals("<a/><item id=\"a\" price=\"10\"><name>Apple</name></item>"
				+ "<item id=\"b\" price=\"25\"><name>Bread</name></item>"
				+ "<item id=\"c\" price=\"7\"><name>Cheese</name></item>",
				store("(<a/>, doc('items.xml')//item)"));
		assertEquals("4", store("let $s := (<a/>, doc('items.xml')//item) return count($s)"));
		assertEquals("a item item item", store("for $i in (<a/>, doc('items.xml')//item) return name($i)"));
	}

	@Test
	void reportsTheStaticErrorOfTheGeneratedQuery() {
		// the user's function has the name of the function generated for the main expression
		XPathException e = assertThrows(XPathException.class,
				() -> run("declare function local:ddxq-expression-0() { 1 }; local:ddxq-expression-0() + 1"));
		assertEquals("XQST0034", e.getErrorCodeLocalPart());
		assertTrue(e.getMessage().contains("Duplicate definition of function local:ddxq-expression-0"), e.getMessage());
	}

	@Test
	void importsAModuleThatImportsAnotherByARelativeLocation() throws Exception {
		// mods/geo.xqm imports lib/math.xqm, which lies beside geo.xqm and not under the query's base
		String geo = new File(new URI(uri("mods/geo.xqm"))).getPath();
		assertEquals("12", store(
				"import module namespace geo = 'urn:geo' at '" + geo + "'; geo:area(2)"));
	}
}
