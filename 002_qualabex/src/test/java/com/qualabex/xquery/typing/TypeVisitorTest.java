/*
 * Computes the static type of a query body and checks the printed types and the typing errors
 * raised. It parses, analyzes and types the query on a fresh StaticContext and MediatorMetaData,
 * without a connection or plan. type must take its steps in order: the analyzer fills the static
 * context, syncStaticContext hands it to the metadata, and only then can TypeVisitor type the
 * module.
 */
package com.qualabex.xquery.typing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualabex.xquery.StaticAnalyzer;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.mediator.metadata.MediatorMetaData;
import com.qualabex.xquery.parser.Parser;
import com.qualabex.xquery.util.XQueryException;

import org.junit.jupiter.api.Test;

/** Static typing of queries, in the steps ContextFactory.prepareQuery takes before planning. */
class TypeVisitorTest {

	private static String type(String query) throws XQueryException {
		MediatorMetaData metaData = new MediatorMetaData();
		StaticContext staticContext = new StaticContext();
		// The default empty order is chosen by the metadata's emptyIsLeast setting.
		staticContext.getModuleDefaults().setDefaultEmptyOrder(metaData.emptyIsLeast() ? 1501 : 1500);
		Parser parser = new Parser();
		MainModule main = (MainModule) parser.parse(query);
		StaticAnalyzer analyzer = new StaticAnalyzer();
		analyzer.setParser(parser);
		analyzer.setSaveNsContextRenameOnly(true);
		analyzer.analyze(staticContext, main);
		metaData.syncStaticContext(staticContext, false);
		TypeVisitor typeVisitor = new TypeVisitor(metaData, staticContext);
		typeVisitor.typeExpression(main);
		typeVisitor.typeStaticContext();
		// The result is the body's type as printed, for example element(qty, xs:untyped)*.
		return main.getQueryBody().getXQType().toString();
	}

	@Test
	void typesPathsFlworsConstructorsCastsAndFunctions() throws XQueryException {
		assertEquals("element(qty, xs:untyped)*", type("doc('orders.xml')/orders/order/qty"));
		assertEquals("attribute(id, xs:untypedAtomic)*", type("doc('orders.xml')//order/@id"));
		// The constructed element is typed xs:anyType, and the for clause makes it repeat, hence
		// element(o, xs:anyType)*.
		assertEquals("element(o, xs:anyType)*", type("for $o in doc('orders.xml')//order where $o/qty > 1"
				+ " order by $o/@id descending return <o id='{$o/@id}'>{$o/qty * 2}</o>"));
		assertEquals("xs:integer", type("'12' cast as xs:integer"));
		assertEquals("xs:integer", type("declare function local:f($x as xs:integer) as xs:integer { $x * 2 }; local:f(3)"));
		// A sequence of two literals keeps each item's type, in order.
		assertEquals("(xs:integer,xs:string)", type("1, 'a'"));
	}

	@Test
	void arithmeticPromotesItsOperands() throws XQueryException {
		assertEquals("xs:integer", type("1 + 2"));
		assertEquals("xs:decimal", type("1 + 2.5"));
		assertEquals("xs:double", type("2 * 1.5e0"));
		// div on two integers yields xs:decimal, while + on integers stays xs:integer.
		assertEquals("xs:decimal", type("5 div 2"));
		// The element's untyped content, added to an integer, is expected to promote to xs:double.
		assertEquals("xs:double", type("let $x := <a>5</a> return $x + 1"));
	}

	@Test
	void typesAPositionalFilterOncePerOuterItem() throws XQueryException {
		// The positional filter applies to each order separately, so line[1] can yield one line
		// per order and the type keeps its star.
		assertEquals("element(line, xs:untyped)*", type("doc('orders.xml')/orders/order/line[1]"));
		assertEquals("xs:integer*", type("for $a in (1, 2) for $b at $i in (3, 4) where $i = 1 return $b"));
	}

	@Test
	void reportsTypeErrors() {
		String[][] cases = {
				{ "'a' + 1", "TY0004", "The additive expression cannot be applied to operands of static types xs:string and xs:integer." },
				{ "declare function local:f($x as xs:integer) { $x }; local:f('a')", "TY0002",
						"The static type xs:string of argument 1 of function local:f does not match the required type xs:integer." },
				{ "() cast as xs:integer", "ME0011", "An empty sequence is not allowed for type xs:integer for expression sequence expression." } };
		for (String[] c : cases) {
			// All three cases share error code XPTY0004 but differ in message ID and text.
			XQueryException e = assertThrows(XQueryException.class, () -> type(c[0]), c[0]);
			assertEquals(c[1], e.getMessageID());
			assertEquals("XPTY0004", e.getXQueryErrorCode().getLocalPart());
			assertTrue(e.getMessage().endsWith(c[2]), e.getMessage());
		}
	}
}
