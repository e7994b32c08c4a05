/*
 * Runs whole XQuery strings through Queries.run and Queries.store and compares the text they
 * return. The queries cover joins, collections, a CSV converter, serialize, reading a let's nodes
 * more than once, positional steps beside other paths and computed attributes. Queries passed to
 * run name their files through Queries.uri, while those passed to store use bare names. Two tests
 * expect errors and check their codes: one comes as Saxon's XPathException and one as
 * XQueryException.
 */
package com.qualabex.xquery.mediator;

import static com.qualabex.xquery.mediator.Queries.run;
import static com.qualabex.xquery.mediator.Queries.store;
import static com.qualabex.xquery.mediator.Queries.uri;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.util.XQueryException;

import org.junit.jupiter.api.Test;

/**
 * Queries run as the XQJ expressions run them once the licence is checked (see {@link Queries}).
 */
class MediatorQueryTest {

	/**
	 * Orders are matched to each customer by cust = id and then summed. Cy has no matching order,
	 * and the sum of an empty sequence is 0.
	 */
	@Test
	void joinsTwoDocumentsOnAKey() throws Exception {
		assertEquals("<c name=\"Ada\">10</c><c name=\"Bob\">35</c><c name=\"Cy\">0</c>",
				run("for $c in doc('" + uri("customers.xml") + "')/customers/customer\n"
						+ "let $o := doc('" + uri("orders.xml") + "')/orders/order[@cust = $c/@id]\n"
						+ "order by $c/name\n"
						+ "return <c name='{$c/name}'>{sum($o/@total)}</c>"));
	}

	/**
	 * select=*.xml keeps only the folder's XML files, and ordering by title puts Alpha before
	 * Beta.
	 */
	@Test
	void readsACollectionOfAFolder() throws Exception {
		assertEquals("Alpha:100 Beta:250",
				run("string-join(for $b in collection('" + uri("shelf") + "?select=*.xml')/book\n"
						+ "order by $b/@title return concat($b/@title, ':', $b/@pages), ' ')"));
	}

	@Test
	void ordersTheDocumentsOfACollectionByTheirUri() throws Exception {
		// document-uri($d) twice: each use is streamed in a plan of its own
		assertEquals("a.xml b.xml",
				run("string-join(for $d in collection('" + uri("shelf") + "?select=*.xml')\n"
						+ "order by document-uri($d) return tokenize(document-uri($d), '/')[last()], ' ')"));
	}

	@Test
	void serializesANodeToAString() throws Exception {
		// The result is a string, so its markup is expected escaped.
		assertEquals("&lt;a x=\"1\"&gt;&lt;b/&gt;&lt;/a&gt;",
				run("declare namespace ellefen = 'http://www.datadirect.com/xquery'; ellefen:serialize(<a x='1'><b/></a>, 'omit-xml-declaration=yes')"));
	}

	@Test
	void readsACsvFileThroughAConverter() throws Exception {
		// The converter: prefix comes before the file URI. Only the row whose total is 30 matches,
		// giving its id o2 and cust c2.
		assertEquals("o2 c2",
				run("let $t := doc('converter:CSV:first=yes?" + uri("orders.csv") + "')\n"
						+ "return string-join(($t//row[total = 30]/id, $t//row[total = 30]/cust), ' ')"));
	}

	@Test
	void readsALetOfAttributesOrTextTwice() throws Exception {
		// each read is streamed in a plan of its own over the let's items
		assertEquals("3 42", store(
				"let $q := doc('items.xml')//item/@price return (count($q), sum($q))"));
		// For each order, a is the number of line quantities and b is the largest of them.
		assertEquals("<o a=\"2\" b=\"2\"/><o a=\"1\" b=\"4\"/>", store(
				"for $o in doc('orders.xml')//order let $q := $o/line/@qty return <o a='{count($q)}' b='{max($q)}'/>"));
		assertEquals("3 3", store(
				"let $t := doc('items.xml')//name/text() return (count($t), count($t))"));
	}

	@Test
	void keepsAPositionalStepBesideASecondPathOfTheDocument() throws Exception {
		// line[1] takes the first line of each order, which is 2 of the 3 lines. except therefore
		// leaves the 1 line that is not first.
		assertEquals("2 3", store("count(doc('orders.xml')//line[1]), count(doc('orders.xml')//line)"));
		assertEquals("1", store("count(doc('orders.xml')//line except doc('orders.xml')//line[1])"));
	}

	@Test
	void readsAnAttributeOfTheContextItemDirectlyAndThroughADescendantStep() throws Exception {
		// each read is streamed in a plan of its own over $s, which hands its matches on to the other
		assertEquals("a 10 b 25 c 7", store(
				"for $s in doc('items.xml')/items/item return (data($s/@id), data($s//@price))"));
		// The two reads are swapped, and the values must still pair up item by item.
		assertEquals("10 a 25 b 7 c", store(
				"for $s in doc('items.xml')/items/item return (data($s//@price), data($s/@id))"));
		assertEquals("a 10 b 25 c 7", store(
				"let $d := doc('items.xml') return for $s in $d/items/item return (data($s/@id), data($s//@price))"));
	}

	@Test
	void givesEveryItemOfAForInOrderAfterALetPickedANodeByPositionFromTheSameDocument() throws Exception {
		// the let's plan reads the document on past the for's items; elements without children
		assertEquals("true false false", store("let $p := (doc('orders.xml')//order//line)[2]\n"
				+ "return for $x in doc('orders.xml')//order/line return ($x << $p)"));
		assertEquals("true true false false false false", store("let $p := (doc('org.xml')//unit/unit)[2]\n"
				+ "return for $x in doc('org.xml')//staff/person return ($x << $p)"));
		// the for's items nest, and some follow the picked node inside the same section
		assertEquals("4 true 2 true 1 true 6 true 3 false 2 false 1 false", store(
				"let $d := doc('book.xml') let $f := ($d//figure)[2]\n"
				+ "return for $s in $d//section return (count($s//title), $s << $f)"));
		assertEquals("true true false", store("let $p := (doc('book.xml')//figure)[2]\n"
				+ "return for $x in doc('book.xml')//section[figure] return ($x << $p)"));
		assertEquals("true true false false false", store("let $p := (doc('book.xml')//section[figure])[2]\n"
				+ "return for $x in doc('book.xml')//section[.//figure] return ($x << $p)"));
	}

	@Test
	void reportsADynamicErrorWithItsCode() {
		// a dynamic error comes as Saxon's XPathException, whose code xqj.Util hands on
		XPathException e = assertThrows(XPathException.class,
				() -> run("for $c in doc('" + uri("customers.xml") + "')//customer return xs:integer($c/name)"));
		// Both the code and Saxon's message are checked. The first name, Ada, cannot be cast to an
		// integer.
		assertEquals("FORG0001", e.getErrorCodeLocalPart());
		assertEquals("Cannot convert string \"Ada\" to an integer", e.getMessage());
	}

	@Test
	void keepsTheFirstItemsOfAnEnclosedSequenceAfterAChildWithAComputedAttribute() throws Exception {
		// The items 1 and 2 after the child b must appear in every a.
		assertEquals("<a><b x=\"1\">Ada</b>1 2</a><a><b x=\"1\">Bob</b>1 2</a><a><b x=\"1\">Cy</b>1 2</a>",
				run("for $c in doc('" + uri("customers.xml") + "')//customer\n"
						+ "return <a>{<b>{attribute x {1}, string($c/name)}</b>}{1, 2}</a>"));
	}

	@Test
	void acceptsTwoAttributesWhoseNamespaceAndLocalNameReadAlikeRunTogether() throws Exception {
		// {urn:a}bc and {urn:ab}c are two names
		assertEquals("<e xmlns:p=\"urn:a\" xmlns:q=\"urn:ab\" p:bc=\"c1\" q:c=\"2\"/>"
				+ "<e xmlns:p=\"urn:a\" xmlns:q=\"urn:ab\" p:bc=\"c2\" q:c=\"2\"/>"
				+ "<e xmlns:p=\"urn:a\" xmlns:q=\"urn:ab\" p:bc=\"c3\" q:c=\"2\"/>",
				run("for $c in doc('" + uri("customers.xml") + "')//customer\n"
						+ "return element e {attribute {QName('urn:a', 'p:bc')} {string($c/@id)}, attribute {QName('urn:ab', 'q:c')} {2}}"));
	}

	@Test
	void rejectsAComputedAttributeInTheNamespaceOfNamespaceDeclarations() {
		XQueryException e = assertThrows(XQueryException.class,
				() -> run("for $c in doc('" + uri("customers.xml") + "')//customer\n"
						+ "return element e {attribute {QName('http://www.w3.org/2000/xmlns/', 'xmlns:a')} {string($c/@id)}}"));
		// An attribute name in the xmlns namespace is refused with XQDY0044. This error comes as
		// XQueryException, not as XPathException.
		assertEquals("XQDY0044", e.getXQueryErrorCode().getLocalPart());
	}
}
