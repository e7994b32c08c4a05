/*
 * Runs XQuery path expressions that begin with doc() through Queries.store and compares each
 * result with the expected text. In that text, atomic values are separated by single spaces and
 * serialized nodes follow one another directly. The five string constants hold the doc() calls,
 * and the queries are built from them by concatenation. Several tests put two paths over one
 * document in a single query, such as a child path beside a descendant path, or a positional pick
 * beside a wider path, and check that each keeps its own result.
 */
package com.qualabex.xquery.mediator;

import static com.qualabex.xquery.mediator.Queries.store;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Paths that start with doc() (see {@link Queries}), over items.xml, orders.xml, book.xml, flat2.xml and org.xml.
 */
class DocPathQueryTest {

	/**
	 * Other tests show the three items of this document have ids a, b and c, names Apple, Bread
	 * and Cheese, and prices 10, 25 and 7.
	 */
	private static final String I = "doc('items.xml')";

	/**
	 * The first line of each order has sku a or b, and one order has a second line, c.
	 */
	private static final String O = "doc('orders.xml')";

	private static final String B = "doc('book.xml')";

	private static final String F = "doc('flat2.xml')";

	private static final String G = "doc('org.xml')";

	@Test
	void takesFunctionStepsAndPositionalPredicates() throws Exception {
		assertEquals("Apple", store(I + "/items/item[1]/name/string()"));
		// last() picks the third item, c.
		assertEquals("c", store(I + "/items/item[last()]/@id/string()"));
		// A numeric variable in a predicate acts as a position, so $x = 2 picks b.
		assertEquals("b", store("let $x := 2 return " + I + "/items/item[$x]/@id/string()"));
		// The first predicate keeps a (10) and b (25) and drops c (7); [2] then counts among those
		// survivors, giving b.
		assertEquals("b", store(I + "//item[@price > 8][2]/@id/string()"));
		// position() counts within the nodes that the name test kept.
		assertEquals("a b", store(I + "/items/*[name() = 'item'][position() < 3]/@id/string()"));
		assertEquals("a b c", store(I + "//item/@id/string()"));
		// number() yields 10, 25 and 7, and the predicate on the context item keeps only those
		// above 8.
		assertEquals("10 25", store(I + "//item/@price/number()[. > 8]"));
		assertEquals("#a #b #c", store(I + "//item/concat('#', @id)"));
	}

	@Test
	void countsPositionsAgainForEachParent() throws Exception {
		// [1] applies per order, so each order gives its own first line, a and then b.
		assertEquals("a b", store(O + "/orders/order/line[1]/@sku/string()"));
		// The at variable restarts at 1 for each $o, which matches the positional step above.
		assertEquals("a b", store("for $o in " + O + "//order, $l at $p in $o/line where $p eq 1 return string($l/@sku)"));
		// Only one order has a line at position 2 or later, and its sku is c.
		assertEquals("c", store("for $o in " + O + "//order, $l at $p in $o/line where $p ge 2 return string($l/@sku)"));
	}

	@Test
	void comparesAndCastsAPathOfASecondDocument() throws Exception {
		// = is a general comparison, true when the sku equals any item id; all three lines match,
		// giving 3.
		assertEquals("3", store("count(" + O + "//line[@sku = " + I + "//item/@id])"));
		// Item a has price 10; cast to xs:double and doubled, it prints as 20.
		assertEquals("20", store(I + "//item[@id='a']/@price cast as xs:double * 2"));
	}

	@Test
	void comparesNodeOrderOfPathsOnALetVariable() throws Exception {
		// << compares document order, and item a precedes item b.
		assertEquals("true", store("let $d := " + I + " return $d//item[@id='a'] << $d//item[@id='b']"));
	}

	@Test
	void countsAParenthesizedStepOfTwoExpressions() throws Exception {
		// Each of the three items yields its name element and its price attribute, so 3 × 2 = 6.
		assertEquals("6", store("count(" + I + "//item/(name, @price))"));
	}

	@Test
	void givesAParenthesizedUnionOrExceptStepInDocumentOrder() throws Exception {
		// The union inside the step interleaves sections and figures in document order instead of
		// listing all sections first.
		assertEquals("Looking Up Why Watch A Sky How to Start Kinds Family Tree High Cirrus Mares Low",
				store(B + "//(section | figure)/title/string()"));
		// except removes the sections that carry a difficulty attribute.
		assertEquals("why how high cirrus low", store(B + "//(section except section[@difficulty])/@id/string()"));
	}

	@Test
	void keepsAChildPathApartFromADescendantPathOverTheSameDocument() throws Exception {
		// flat2.xml has two t children directly under r/a but three t descendants.
		assertEquals("2 3", store("count(" + F + "/r/a/t), count(" + F + "/r/a//t)"));
		assertEquals("2 3", store("let $d := " + F + " return (count($d/r/a/t), count($d/r/a//t))"));
		assertEquals("Looking Up Why Watch How to Start Kinds High Cirrus Low 10",
				store(B + "//section/title/string(), count(" + B + "//section//title)"));
		// The parentheses take the first section of the whole document, not the first section of
		// each parent.
		assertEquals("intro 10", store("(" + B + "//section)[1]/@id/string(), count(" + B + "//section//title)"));
	}

	@Test
	void keepsAChildPathOfSeveralStepsApartFromADescendantPathOverTheSameDocument() throws Exception {
		// The child path finds two unit names, while eight names lie anywhere below org.
		assertEquals("2 8", store("let $d := " + G + " return (count($d/org/unit/name), count($d/org//name))"));
		assertEquals("2 8", store("let $d := " + G + " return (count($d/org/unit/name), count($d//name))"));
		assertEquals("Head office|Annex 8", store("(string-join(" + G + "/org/unit/name/string(), '|'), count(" + G + "//name))"));
	}

	@Test
	void keepsAChildPathApartFromADescendantAxisPathOverTheSameDocument() throws Exception {
		// There are three t descendants but only two child t elements under r/a.
		assertEquals("3 2", store("count(" + F + "/descendant::t), count(" + F + "/r/a/t)"));
		assertEquals("5 2", store("count(doc('tree.xml')/descendant::name), count(doc('tree.xml')/parts/part/name)"));
		// The first part found by the descendant axis is p1; the parts nested one level down are
		// p2 and p5.
		assertEquals("p1 p2 p5", store("(doc('tree.xml')/parts/descendant::part)[1]/@id/string(), doc('tree.xml')/parts/part/part/@id/string()"));
	}

	@Test
	void keepsTheNodeAfterANestingMatchWhenFilteringByOrderAgainstANodeOfALet() throws Exception {
		// $p is the first section of the whole document, and the later filters keep the sections
		// that follow it.
		final String p = "let $p := (" + B + "//section)[1] return ";
		// Both the descendant and the child forms find five nested sections, and all of them
		// follow $p.
		assertEquals("5", store(p + "count(" + B + "//section//section[. >> $p])"));
		assertEquals("5", store(p + "count(" + B + "//section/section[. >> $p])"));
		assertEquals("why,how,high,cirrus,low",
				store(p + "string-join(for $s in " + B + "//section//section[. >> $p] return string($s/@id), ',')"));
	}

	@Test
	void keepsTheChildrenOfAnItemBesideADescendantPathOfIt() throws Exception {
		// r has two child nodes, and its three t descendants are serialized directly after that
		// count.
		assertEquals("2<t>1</t><t>2</t><t>3</t>",
				store("for $x in doc('flat2.xml')/r return (count($x/node()), $x//t)"));
		assertEquals("2 3", store("let $d := doc('flat2.xml') return (count($d/r/node()), count($d//t))"));
	}

	@Test
	void keepsTheFilterAndTestOfAPathBesideAPositionalPickOfAWiderPath() throws Exception {
		// The positional pick across all parts gives one node, and five parts contain a part.
		assertEquals("1 5", store("(count((doc('bom.xml')//part/*)[2]), count(doc('bom.xml')//part[part]))"));
		assertEquals("<para>Second <b>one</b><!--inner--> end</para><b>bold</b><i>italic</i><b>one</b>",
				store("((doc('mixed.xml')//para[comment()])[1], doc('mixed.xml')//para/*)"));
		// No para at position 3 has a comment, so name() of the empty sequence gives the empty
		// string before b, i and b.
		assertEquals(" b i b", store("(name((doc('mixed.xml')//para[comment()])[3]), doc('mixed.xml')//para/*/name())"));
		assertEquals("<!--inner--><b>bold</b><i>italic</i><b>one</b>",
				store("((doc('mixed.xml')//para/comment())[1], doc('mixed.xml')//para/element())"));
		assertEquals("<b>bold</b><!--inner-->", store("((doc('mixed.xml')//para/node())[2], doc('mixed.xml')//para/comment())"));
	}

	@Test
	void givesTheTextOfAPathBesideAPathWithAPositionalStepOverTheSameElements() throws Exception {
		// text() takes only direct text children, so the b and i content is missing and double
		// spaces remain.
		assertEquals("<b>bold</b>Hello  and  world.Second  end",
				store("(doc('mixed.xml')//para[1]/b, doc('mixed.xml')//para/text())"));
		assertEquals("<b>bold</b>Hello bold and italic world.Second one end",
				store("(doc('mixed.xml')//para[1]/b, doc('mixed.xml')//text(), doc('mixed.xml')//para/i/@x)"));
	}
}
