/*
 * Runs XQuery strings through Queries.run and Queries.store and compares the text they return with
 * an expected string. The queries cover Java methods and constructors bound through ddtekjava:
 * namespaces, functions such as id(), root() and count() used as path steps, element and attribute
 * names computed by expressions, and the ellefen serialize functions writing to a string, to
 * base64 and to a file. One test builds its own connection with Java functions switched off and
 * prepares the query directly, closing the connection in a finally block.
 */
package com.qualabex.xquery.mediator;

import static com.qualabex.xquery.mediator.Queries.run;
import static com.qualabex.xquery.mediator.Queries.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualabex.xquery.config.MediatorConfig;
import com.qualabex.xquery.config.MediatorConfigBuilder;
import com.qualabex.xquery.util.XQueryException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Java external functions, computed constructor names and the serialize functions, run as the XQJ
 * expressions run them once the licence is checked (see {@link Queries}).
 */
class FunctionQueryTest {

	/**
	 * Used twice by the first test: once through run, where Java functions are allowed, and once
	 * on a connection that forbids them. The xs:int arguments 3 and 7 go to Math.max, which gives
	 * 7.
	 */
	private static final String JAVA_MAX = "declare namespace m = 'ddtekjava:java.lang.Math';\n"
			+ "declare function m:max($a as xs:int, $b as xs:int) as xs:int external;\n"
			+ "m:max(3, 7)";

	@Test
	void callsJavaMethodsAndConstructors() throws Exception {
		assertEquals("7", run(JAVA_MAX));
		// The xs:int 42 goes to String.valueOf and comes back as the xs:string "42", which concat
		// turns into "42!".
		assertEquals("42!", run("declare namespace s = 'ddtekjava:java.lang.String';\n"
				+ "declare function s:valueOf($i as xs:int) as xs:string external;\n"
				+ "concat(s:valueOf(42), '!')"));
		// The ellefen:javaObject type lets the StringBuffer made by sb:new travel as a value from
		// append to toString, so 'ab' plus 'cd' reads 'abcd'.
		assertEquals("abcd", run("declare namespace ellefen = 'http://www.datadirect.com/xquery';\n"
				+ "declare namespace sb = 'ddtekjava:java.lang.StringBuffer';\n"
				+ "declare function sb:new($s as xs:string) as ellefen:javaObject external;\n"
				+ "declare function sb:append($b as ellefen:javaObject, $s as xs:string) as ellefen:javaObject external;\n"
				+ "declare function sb:toString($b as ellefen:javaObject) as xs:string external;\n"
				+ "let $b := sb:new('ab') return sb:toString(sb:append($b, 'cd'))"));

		// a connection that does not allow Java functions refuses the call
		MediatorConfig config = new MediatorConfig();
		// Only the Java-function switch of this config is turned off. The connection is then built
		// over a MediatorConfig made from it.
		new MediatorConfigBuilder(config).setAllowJavaFunctions(false);
		MediatorConnection connection = new MediatorConnection(new MediatorConfig(config, new ArrayList(), null, null));
		// connect must come before the query is prepared.
		connection.connect();
		try {
			// prepareLicensedQuery is called directly with this connection and its default static
			// context, so the refusal is expected while the query is prepared.
			XQueryException e = assertThrows(XQueryException.class, () -> ContextFactory.prepareLicensedQuery(
					connection, JAVA_MAX, false, ContextFactory.getDefaultStaticConext(connection)));
			assertEquals("SA0044", e.getMessageID());
		} finally {
			connection.close();
		}
	}

	@Test
	void passesCastArgumentsAndJavaObjectVariablesToJavaFunctions() throws Exception {
		String sqrt = "declare namespace math = 'ddtekjava:java.lang.Math';\n"
				+ "declare function math:sqrt($x as xs:double) as xs:double external;\n";
		// The string is cast to xs:double before the call, and the square root of 2.25 is 1.5.
		assertEquals("1.5", run(sqrt + "math:sqrt(xs:double('2.25'))"));
		// The three item prices 10, 25 and 7 are cast from attributes, giving the roots 3.162…, 5
		// and 2.645…
		assertEquals("3.1622776601683795 5 2.6457513110645907",
				store(sqrt + "for $i in doc('items.xml')//item return math:sqrt(xs:double($i/@price))"));
		// The let makes one TreeSet, which is passed to add for each item. Each of the three names
		// is new to the set, so each add returns true.
		assertEquals("true true true", store("declare namespace ellefen = 'http://www.datadirect.com/xquery';\n"
				+ "declare namespace hs = 'ddtekjava:java.util.TreeSet';\n"
				+ "declare function hs:new() as ellefen:javaObject external;\n"
				+ "declare function hs:add($s as ellefen:javaObject, $o as xs:string) as xs:boolean external;\n"
				+ "let $t := hs:new() for $i in doc('items.xml')//item return hs:add($t, string($i/name))"));
	}

	/** A static method and an instance method of one name, which the same call matches. */
	public static class Kind {
		/**
		 * Takes the object as its argument, so k:of($k) fits this static method as well as the
		 * instance method below.
		 */
		public static String of(Kind k) {
			return "static";
		}

		public String of() {
			return "instance";
		}
	}

	@Test
	void callsTheStaticMethodWhenAnInstanceMethodOfTheSameNameMatchesToo() throws Exception {
		// Both overloads fit the call, and the static one is expected to win.
		assertEquals("static", run("declare namespace ellefen = 'http://www.datadirect.com/xquery';\n"
				+ "declare namespace k = 'ddtekjava:com.qualabex.xquery.mediator.FunctionQueryTest$Kind';\n"
				+ "declare function k:new() as ellefen:javaObject external;\n"
				+ "declare function k:of($k as ellefen:javaObject) as xs:string external;\n"
				+ "k:of(k:new())"));
	}

	@Test
	void callsAUserFunctionWithALiteralBesideADocument() throws Exception {
		// local:h has no declared types, so $x * 2 atomizes whatever it gets: the literal 3 gives
		// 6, and the first item's price 10 gives 20.
		String h = "declare function local:h($x) { $x * 2 };\n";
		assertEquals("6 20", store(h + "local:h(3), local:h(doc('items.xml')//item[1]/@price)"));
		assertEquals("6 3", store(h + "local:h(3), count(doc('items.xml')//item)"));
	}

	@Test
	void appliesIdAndRootAsStepsOfAPathOverADocument() throws Exception {
		// id() as a step searches the context node's document, so 'p2' is looked up inside
		// ids.xml. The second path looks up each person's friend attribute instead.
		assertEquals("Bob", store("doc('ids.xml')/id('p2')/string()"));
		assertEquals("Bob", store("doc('ids.xml')//person[1]/id(@friend)/string()"));
		assertEquals("a", store("doc('items.xml')/items/root()/items/item[1]/@id/string()"));
	}

	@Test
	void givesTheNodesOfRootAndIdStepsOnceInDocumentOrder() throws Exception {
		// root() of each person is the same document node, and the path step removes duplicates,
		// so the count is 1.
		assertEquals("1", store("count(doc('org.xml')//person/root())"));
		assertEquals("en", store("doc('org.xml')//person/root()/org/@xml:lang/string()"));
		assertEquals("1", store("count(doc('org.xml')//unit/id('pd'))"));
		assertEquals("Di", store("doc('org.xml')//unit/id('pd')/string()"));
		// The persons come in document order, not in the order of the friend attributes that name
		// them.
		assertEquals("Ann Bob", store("doc('ids.xml')//person/id(@friend)/string()"));
	}

	@Test
	void countsTheChildNodesOfACountStepOverADocument() throws Exception {
		assertEquals("1", store("doc('flat2.xml')//w/count(node())"));
		assertEquals("2", store("doc('flat2.xml')/r/count(node())"));
		assertEquals("4", store("doc('report.xml')//content/count(node())"));
		assertEquals("<w><t>2</t></w>1", store("for $x in doc('flat2.xml')//w return ($x, count($x/node()))"));
	}

	@Test
	void appliesACountStepOfAPathOverAVariable() throws Exception {
		assertEquals("2 1", store("let $d := doc('flat2.xml') return $d//a/count(*)"));
		assertEquals("2 1", store("for $x in doc('flat2.xml')//a order by 1 return $x/count(*)"));
		assertEquals("2 1", store("for $x in doc('flat2.xml')//a return $x/count(node())"));
		assertEquals("1 1", store("for $x in doc('flat2.xml')//a return $x/t/count(node())"));
		// Only t children are summed, so the t inside w is left out: 1 for the first a and 3 for
		// the second.
		assertEquals("1 3", store("for $x in doc('flat2.xml')//a return $x/sum(t)"));
		// Only the first a has more than one element child, so only its t value 1 is returned.
		assertEquals("1", store("for $x in doc('flat2.xml')//a where $x/count(*) > 1 return $x/t/string()"));
	}

	@Test
	void appliesAFunctionOrSequenceStepOfAPathOverAVariable() throws Exception {
		assertEquals("1 3", store("for $x in doc('flat2.xml')//a return $x/t/data(.)"));
		assertEquals("1 3", store("for $x in doc('flat2.xml')//a return $x/t/string(.)"));
		assertEquals("2 4", store("for $x in doc('flat2.xml')//a return $x/t/(. + 1)"));
		assertEquals("1 3", store("for $x in doc('flat2.xml')//a return $x/data(t)"));
		// The first a has a t and a w, while the second has only a t, so the counts are 2 and 1.
		assertEquals("2 1", store("for $x in doc('flat2.xml')//a return count($x/(t, w))"));
		assertEquals("t w t", store("for $x in doc('flat2.xml')//a return $x/(t, w)/name()"));
		assertEquals("<t>1</t><w><t>2</t></w><t>3</t>", store("let $d := doc('flat2.xml') return $d//a/(t, w)"));
		// //t also reaches the t inside w, so three values come back in document order.
		assertEquals("1 2 3", store("for $x in doc('flat2.xml')//a return $x//t/data(.)"));
	}

	@Test
	void namesConstructedNodesByExpressions() throws Exception {
		// Each element is named by the value of its item's id attribute, so items a, b and c give
		// elements a, b and c holding their prices.
		assertEquals("<a>10</a><b>25</b><c>7</c>",
				store("for $i in doc('items.xml')//item return element { $i/@id } { string($i/@price) }"));
		assertEquals("<a>1</a>", run("element { node-name(<a/>) } { 1 }"));
		// The attribute names come from the item names Apple, Bread and Cheese.
		assertEquals("<e Apple=\"10\"/><e Bread=\"25\"/><e Cheese=\"7\"/>",
				store("for $i in doc('items.xml')//item return <e>{ attribute { $i/name } { string($i/@price) } }</e>"));
	}

	@Test
	void serializesTheEmptySequence(@TempDir Path dir) throws Exception {
		String prolog = "declare namespace ellefen = 'http://www.datadirect.com/xquery';\n";
		// With an empty sequence and no options, serialize returns only the XML declaration. The
		// returned string is expected with its angle brackets escaped.
		assertEquals("&lt;?xml version=\"1.0\" encoding=\"UTF-8\"?&gt;", run(prolog + "ellefen:serialize((), '')"));
		assertEquals("&lt;?xml version=\"1.0\" encoding=\"UTF-8\"?&gt;",
				run(prolog + "let $e := () return ellefen:serialize($e, '')"));
		assertEquals("PD94bWwgdmVyc2lvbj0iMS4wIiBlbmNvZGluZz0iVVRGLTgiPz4=",
				run(prolog + "ellefen:serialize-to-base64((), '')"));
		Path out = dir.resolve("empty.xml");
		// serialize-to-url returns an empty string and writes the file instead. The file holds the
		// declaration without escaping.
		assertEquals("", run(prolog + "ellefen:serialize-to-url((), '" + out.toUri() + "', '')"));
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				new String(Files.readAllBytes(out), StandardCharsets.UTF_8));
	}

	@Test
	void serializesToAFileWithAPlusInItsName(@TempDir Path dir) throws Exception {
		String prolog = "declare namespace ellefen = 'http://www.datadirect.com/xquery';\n";
		// The plus sign must stay in the file name as written, and the test reads back the same
		// Path.
		Path out = dir.resolve("a+b.xml");
		// omit-xml-declaration=yes leaves only the element in the file.
		assertEquals("", run(prolog + "ellefen:serialize-to-url(<a/>, '" + out.toUri() + "', 'omit-xml-declaration=yes')"));
		assertEquals("<a/>", new String(Files.readAllBytes(out), StandardCharsets.UTF_8));
	}
}
