/*
 * Runs filter expressions through Queries.store. Some filter function calls and sequences inside a
 * FLWOR over a document; others filter let variables bound to a document's elements, attributes or
 * text nodes. Many checks compare nodes taken by different filters of one let variable with is, <<
 * and union, so they pass only when each pick returns the same node identity. Other tests cover
 * self tests in predicates, last() counted per parent on a descendant step, and a let path read
 * beside another path over the same document.
 */
package com.qualabex.xquery.mediator;

import static com.qualabex.xquery.mediator.Queries.store;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Filter expressions whose base is neither a variable nor a literal, in a FLWOR over a document,
 * and filters of a let variable bound to a document's nodes (see {@link Queries}).
 */
class FilterQueryTest {

	/**
	 * Iterates the three items of items.xml, and each test appends its return clause.
	 */
	private static final String FOR = "for $d in doc('items.xml')//item return ";

	private static final String M = "doc('mixed.xml')";

	private static final String I = "doc('items.xml')";

	@Test
	void filtersACallOrSequenceInAFlworOverADocument() throws Exception {
		// The ids contain no '/', so tokenize returns the whole id and [last()] picks it.
		assertEquals("a b c", store(FOR + "tokenize(string($d/@id), '/')[last()]"));
		assertEquals("a b c", store(FOR + "tokenize($d/@id, '/')[1]"));
		// The filter picks 'x' from a two-item sequence built for each item, so each of the three
		// items gives x.
		assertEquals("x x x", store(FOR + "(string($d/@id), 'x')[2]"));
		// The last '/'-separated part of the document URI is the file name.
		assertEquals("items.xml", store("for $d in doc('items.xml') let $t := tokenize(document-uri($d), '/') return $t[last()]"));
	}

	@Test
	void keepsTheIdentityOfNodesFilteredFromALetVariable() throws Exception {
		String let = "let $b := doc('bib.xml')//book return ";
		// The only book with an editor is the fourth, so the union holds one node and the is
		// comparison below is true.
		assertEquals("1", store(let + "count($b[editor] | $b[4])"));
		assertEquals("true", store(let + "$b[editor] is $b[4]"));
		// Only the book that is identical to the first book with an editor passes the where.
		assertEquals("Knots", store(let + "for $x in $b where $x is $b[editor][1] return $x/title/string()"));
	}

	@Test
	void testsSelfInAPredicateOnNodeOverADocument() throws Exception {
		// self::b keeps the element children named b and drops the text nodes around them.
		assertEquals("one", store(M + "/doc/para[2]/node()[self::b]/string()"));
		assertEquals("inner", store(M + "//node()[self::comment()]/string()"));
		assertEquals("b i", store(M + "/doc/para[1]/node()[not(self::text())]/name()"));
		assertEquals("italic", store(M + "/doc/para/node()[self::i]/string()"));
		// Returns every non-text child of both paras in document order, the comment included.
		assertEquals("<b>bold</b><i>italic</i><b>one</b><!--inner-->", store(M + "/doc/para/node()[not(self::text())]"));
	}

	@Test
	void keepsTheChildrenThatAreNotOfOneName() throws Exception {
		assertEquals("italic", store(M + "/doc/para[1]/*[not(self::b)]/string()"));
		// The first item has only a name child, so nothing remains.
		assertEquals("0", store("count(" + I + "/items/item[1]/*[not(self::name)])"));
		assertEquals("italic", store(M + "/doc/para/*[not(self::b)]/string()"));
	}

	@Test
	void takesTheLastOfEachParentOnADescendantStep() throws Exception {
		// All items share one parent, so last() keeps a single item, c.
		assertEquals("c", store(I + "//item[last()]/@id/string()"));
		assertEquals("1", store("count(" + I + "//item[last()])"));
		assertEquals("Cheese", store("for $i in " + I + "//item[last()] return $i/name/string()"));
		assertEquals("b", store(I + "//item[position() = last() - 1]/@id/string()"));
		assertEquals("a b", store(I + "//item[position() < last()]/@id/string()"));
		// last() counts per parent, so each order gives its own last line, c and then b.
		assertEquals("c b", store("doc('orders.xml')//line[last()]/@sku/string()"));
		assertEquals("o2", store("doc('orders.xml')//order[last()]/@id/string()"));
		assertEquals("u4 u5 u6 u7 u8", store("doc('org.xml')//unit[last()]/@code/string()"));
		assertEquals("pb pc pd pe pf", store("doc('org.xml')//person[last()]/@xml:id/string()"));
		assertEquals("c4 c5 c6 c7", store("doc('thread.xml')//comment[last()]/@id/string()"));
	}

	@Test
	void readsALetPathBesideAFilteredOrAttributePathOfTheSameDocument() throws Exception {
		String b = "doc('book.xml')";
		// Counts the sections that hold a figure and come after the first figure of the document.
		assertEquals("2", store("let $p := (" + b + "//figure)[1] return count(" + b + "//section[figure][. >> $p])"));
		assertEquals("4", store("let $p := (" + b + "//section/title)[1] return count(" + b + "//section[.//figure][. >> $p])"));
		// [. is .] is true for every node, so all three items with a name remain.
		assertEquals("3", store("count(" + I + "//item[name][. is .])"));
		assertEquals("intro why how kinds high cirrus low 1",
				store("let $n := (" + b + "//figure)[1] return (" + b + "//section/@id/string(), count($n))"));
		assertEquals("c1 c2 c3 c4 c5 c6 c7 hi",
				store("let $n := string((doc('thread.xml')//text)[1]) return (doc('thread.xml')//comment/@id/string(), $n)"));
	}

	@Test
	void picksAttributesOfALetVariableByPositionInSeveralFilters() throws Exception {
		// $a holds the three id attributes a, b and c.
		String let = "let $a := " + I + "//@id return ";
		String qty = "let $a := doc('bom.xml')//@qty return ";
		assertEquals("true", store(let + "$a[1] is $a[1]"));
		assertEquals("b a", store(let + "($a[2], $a[1])/string()"));
		// $a[3] follows $a[1] in document order, so << is false.
		assertEquals("false", store(let + "$a[3] << $a[1]"));
		assertEquals("b a", store(let + "($a[. = 'b']/string(), $a[1]/string())"));
		// The two picks are different attributes, so the union counts 2.
		assertEquals("2", store(let + "count($a[1] | $a[2])"));
		assertEquals("false true 6", store(qty + "($a[3] << $a[1], $a[2] is $a[2], count($a[. > 1]))"));
		// The first order has quantities 2 and 1; the second has one line, so its $q[2] is empty
		// and only 4 is printed.
		assertEquals("2 1 4", store("for $o in doc('orders.xml')//order let $q := $o/line/@qty return ($q[1]/string(), $q[2]/string())"));
	}

	@Test
	void readsANamedAttributeBesideAWildcardAttributeStepOfTheSameElement() throws Exception {
		// @* returns both the id and the price attribute of each item.
		assertEquals("a 10 b 25 c 7", store("for $a in " + I + "//item, $b in $a/@* where $a/@id return string($b)"));
		assertEquals("a Apple Bread", store("((" + I + "//item/@*)[1]/string(), " + I + "//item[@price > 9]/string())"));
		// Lines with qty 1 return the names of both of their attributes, sku and qty.
		assertEquals("sku qty", store("for $a in doc('orders.xml')//line let $n := $a/@* where $a/@qty = 1"
				+ " order by $a/@sku return (for $m in $n return name($m))"));
		// Compares each t that has an xml:lang attribute with the third attribute found over all t
		// elements, by order and by identity.
		assertEquals("false false true false", store("let $d := doc('lang.xml') let $p := ($d//t/@*)[3]"
				+ " return for $x in $d//t[@xml:lang] return ($x >> $p, $x is $p)"));
	}

	@Test
	void picksTextNodesOfALetVariableByPositionInSeveralFilters() throws Exception {
		// $a holds the text nodes Apple, Bread and Cheese.
		String let = "let $a := " + I + "//name/text() return ";
		assertEquals("true", store(let + "$a[2] is $a[2]"));
		assertEquals("false true", store(let + "($a[1] is $a[2], $a[2] << $a[3])"));
		// The union of a node with itself counts 1.
		assertEquals("1 3 Apple Bread Cheese", store(let + "(count($a[2] | $a[2]), count($a), string-join($a, ' '))"));
		assertEquals("true", store(let + "$a[. = 'Bread'] is $a[2]"));
		assertEquals("true 8", store("let $a := " + M + "//text() return ($a[2] is $a[2], count($a))"));
		// Two separate evaluations of the same path must give the same node.
		assertEquals("true", store("(" + I + "//name/text())[2] is (" + I + "//name/text())[2]"));
	}

	@Test
	void comparesEveryItemOfAForOverALetWithAnItemOfTheLetPickedByPosition() throws Exception {
		// the for and the pick read the let's items in plans of their own over the same stream
		assertEquals("false true false", store("let $a := " + I + "//name return for $x in $a return $x is $a[2]"));
		// The same check, with text nodes and then attributes as the let items.
		assertEquals("false true false", store("let $a := " + I + "//name/text() return for $x in $a return $x is $a[2]"));
		assertEquals("false true false", store("let $a := " + I + "//@id return for $x in $a return $x is $a[2]"));
	}

	@Test
	void comparesEveryItemOfAForOverAFilteredLetWithAnItemOfTheLetPickedByPosition() throws Exception {
		// the filter hands out built nodes, which the for takes without reading on through its path
		assertEquals("false true true false", store("let $a := " + M + "//para[b] return for $x in $a return ($x is $a[2], $x << $a[2])"));
		// The let holds three parts with a spec; only the second is $a[2], and only the first
		// comes before it.
		assertEquals("false true true false false false", store("let $a := doc('tree.xml')//part[spec] return for $x in $a return ($x is $a[2], $x << $a[2])"));
	}

	/**
	 * The first window, (1, 2), sums to 3, which already exceeds each price divided by ten (1, 2.5
	 * and 0.7), so every item gives true.
	 */
	@Test
	void stopsAQuantifiedExpressionOverSlidingWindowsEarlyForEachItemOfADocument() throws Exception {
		// each item starts the windows again after the previous item stopped at the first match
		assertEquals("true true true", store(FOR + "some $n in (for sliding window $w in (1, 2, 3, 4)"
				+ " start at $s when true() end at $e when $e - $s eq 1 return sum($w)) satisfies $n > $d/@price div 10"));
	}
}
