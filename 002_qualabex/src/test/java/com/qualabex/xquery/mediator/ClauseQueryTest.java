/*
 * Runs XQuery FLWOR clauses, constructors, typeswitch and node comparisons over small sample
 * documents through Queries.store and compares the serialized result string. Most tests bind one
 * node by position in a let and compare it with each item of a for over the same document,
 * checking document order (<<, >>) and identity (is) for elements and attributes at different
 * depths. Expected strings also show the document content: items.xml holds items a, b and c named
 * Apple, Bread and Cheese priced 10, 25 and 7. The last test checks that a typed let raises
 * XPTY0004 when its path yields too many items.
 */
package com.qualabex.xquery.mediator;

import static com.qualabex.xquery.mediator.Queries.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualabex.xquery.util.XQueryException;

import org.junit.jupiter.api.Test;

/**
 * FLWOR clauses and constructors over doc() run as the XQJ expressions run them once the licence is
 * checked (see {@link Queries}).
 */
class ClauseQueryTest {

	@Test
	void filtersByAPathUsedOnlyInWhere() throws Exception {
		// Prices 10 and 25 exceed 8, so only Apple and Bread are returned.
		assertEquals("<name>Apple</name><name>Bread</name>",
				store("for $i in doc('items.xml')//item where $i/@price > 8 return $i/name"));
		// Only 25 and 7 are odd, so Bread and Cheese remain.
		assertEquals("Bread Cheese",
				store("for $i in doc('items.xml')//item let $p := xs:integer($i/@price)\n"
						+ "where $p mod 2 = 1 return string($i/name)"));
		// Bread starts with B and Cheese costs 7, giving ids b and c; Apple meets neither test.
		assertEquals("b c",
				store("for $i in doc('items.xml')//item let $n := $i/name\n"
						+ "where starts-with($n, 'B') or $i/@price < 8 return data($i/@id)"));
	}

	@Test
	void keepsThePredicatesOfALetVariableCountedInTheFirstInOrder() throws Exception {
		// count($s) is 4, so the first predicate keeps all four items and [1] then gives 1;
		// applying [1] first would leave one item and count 1, so nothing would come out.
		assertEquals("1", store("let $s := (1, 2, 3, 4) return $s[count($s) > 2][1]"));
	}

	@Test
	void keepsDistinctValuesOfAttributesAndNumbersApart() throws Exception {
		// distinct-values treats the untyped attribute values as strings, so "10" and "7" from the
		// attributes differ from the integers 10 and 7 and all five values stay.
		assertEquals("10 25 7 10 7",
				store("distinct-values((doc('items.xml')//item/@price, 10, 7))"));
	}

	@Test
	void computesAnAttributeFromAPath() throws Exception {
		// The element name is built from the id, for example 'x-' and 'a' give x-a.
		assertEquals("<x-a p=\"10\">Apple</x-a><x-b p=\"25\">Bread</x-b><x-c p=\"7\">Cheese</x-c>",
				store("for $i in doc('items.xml')//item\n"
						+ "return element { concat('x-', $i/@id) } { attribute p { $i/@price }, $i/name/text() }"));
		// the other computed constructors take a path as content the same way
		assertEquals("<a>Apple<!--10--><?pa 10?></a><a>Bread<!--25--><?pb 25?></a><a>Cheese<!--7--><?pc 7?></a>",
				store("for $i in doc('items.xml')//item\n"
						+ "return <a>{ text { $i/name }, comment { $i/@price },"
						+ " processing-instruction { concat('p', $i/@id) } { $i/@price } }</a>"));
	}

	@Test
	void constructsElementContentFromACommaSequence() throws Exception {
		// Attribute nodes at the start of the enclosed sequence become attributes of the new
		// element rather than content.
		assertEquals("<i id=\"a\"><name>Apple</name></i><i id=\"b\"><name>Bread</name></i><i id=\"c\"><name>Cheese</name></i>",
				store("for $i in doc('items.xml')//item return <i>{ $i/@id, $i/name }</i>"));
		assertEquals("<i>a Apple</i><i>b Bread</i><i>c Cheese</i>",
				store("for $i in doc('items.xml')//item return <i>{ data($i/@id), string($i/name) }</i>"));
		// Adjacent atomic values are joined with one space: 10 * 2 = 20 followed by EUR gives "20
		// EUR".
		assertEquals("<i>20 EUR</i><i>50 EUR</i><i>14 EUR</i>",
				store("for $i in doc('items.xml')//item return <i>{ $i/@price * 2, 'EUR' }</i>"));
		// The parenthesized sequence is flattened, so the attribute still comes first and 'x'
		// follows the copied name.
		assertEquals("<r id=\"a\"><name>Apple</name>x</r><r id=\"b\"><name>Bread</name>x</r><r id=\"c\"><name>Cheese</name>x</r>",
				store("for $i in doc('items.xml')//item return element r { ($i/@id, $i/name), 'x' }"));
	}

	@Test
	void matchesADocumentTypeInATypeswitchOverDoc() throws Exception {
		// The document's root element is items, so the first case matches.
		assertEquals("doc-items", store("typeswitch (doc('items.xml')) case document-node(element(items)) return 'doc-items' default return 'other'"));
	}

	@Test
	void testsADocumentTypeInAnIfConditionOverDoc() throws Exception {
		assertEquals("yes", store("if (doc('items.xml') instance of document-node(element(items))) then 'yes' else 'no'"));
	}

	@Test
	void comparesDocumentOrderWithANodeOfAParenthesizedPath() throws Exception {
		// the compared item is the node that holds the picked name, not a copy
		assertEquals("b c", store("let $d := doc('items.xml') return for $s in $d/items/item\n"
				+ "where $s >> ($d//name)[1] return $s/@id/string()"));
		// The second name lies inside item b, so b, its ancestor, precedes it along with a.
		assertEquals("a b", store("let $n := (doc('items.xml')//name)[2]\n"
				+ "return doc('items.xml')//item[. << $n]/@id/string()"));
		// the item is built before the picked name is read past it
		assertEquals("false true true",
				store("let $d := doc('items.xml') let $n := ($d//name)[1]\n"
						+ "return for $s in $d/items/item return ($s >> $n)"));
	}

	@Test
	void comparesDocumentOrderOverNestedElementsWithANodeOfAParenthesizedPath() throws Exception {
		// the picked node lies in elements of its own path that nest, and the for's items are read on
		// past it
		assertEquals("true true true false false false", store("let $d := doc('org.xml') let $p := ($d//unit)[4]\n"
				+ "return for $x in $d//person return $x << $p"));
		assertEquals("false false false true true true", store("let $d := doc('org.xml') let $p := ($d//unit)[4]\n"
				+ "return for $x in $d//person return $x >> $p"));
		assertEquals("false false false true true true true true", store("let $d := doc('org.xml') let $p := ($d//unit)[4]\n"
				+ "return for $x in $d//name return $x >> $p"));
		// is compares node identity, so only the person that is a child of the second staff
		// element gives true.
		assertEquals("false false true false false false", store("let $d := doc('org.xml') let $p := ($d//staff)[2]\n"
				+ "return for $x in $d//person return ($x is $p/person)"));
		assertEquals("false false false true true true true", store("let $d := doc('thread.xml') let $p := ($d//comment)[4]\n"
				+ "return for $x in $d//text return $x >> $p"));
		// a section that holds the picked figure keeps the titles that follow the figure
		assertEquals("4", store("let $n := (doc('book.xml')//figure)[1]\n"
				+ "return count(doc('book.xml')//section[. << $n]//title)"));
	}

	@Test
	void comparesTheNestedElementsOfAForWithOneOfThemPickedByPosition() throws Exception {
		// the for reads on past the picked node, which is one of its own items
		assertEquals("false false false false false", store("let $p := (doc('book.xml')//section)[2]\n"
				+ "return for $x in doc('book.xml')//section//section return ($x << $p)"));
		assertEquals("false false false false false", store("let $p := (doc('book.xml')//section)[2]\n"
				+ "return for $x in doc('book.xml')//section/section return ($x << $p)"));
		// Only the second nested section is the same node as the third section in document order.
		assertEquals("false true false false false", store("let $p := (doc('book.xml')//section)[3]\n"
				+ "return for $x in doc('book.xml')//section/section return ($x is $p)"));
	}

	@Test
	void keepsTheItemsOfAForThatFollowANestedNodePickedByPosition() throws Exception {
		// the picked unit is read whole, deeper than where the for stood, and the for goes on past it
		assertEquals("true true true true true true false false", store("let $p := (doc('org.xml')//unit//unit)[6]\n"
				+ "return for $x in doc('org.xml')//name return ($x << $p)"));
		// Each name is given with its test, so the last two names, which come after the fourth
		// person, show false.
		assertEquals("Head office true Sales true North true South true Labs true Chem true Lab A false Annex false",
				store("let $p := (doc('org.xml')//person)[4]\n"
						+ "return for $x in doc('org.xml')//name return ($x/string(), $x << $p)"));
		// No unit name is a staff element, so is gives false for every item.
		assertEquals("Head office false Sales false North false South false Labs false Chem false Lab A false Annex false",
				store("let $p := (doc('org.xml')//staff)[3]\n"
						+ "return for $x in doc('org.xml')//unit/name return ($x/string(), $x is $p)"));
	}

	@Test
	void ordersByAChildPathOfAForItemAfterTheFirstChildIsPicked() throws Exception {
		// the picked first child is not given again by the child path that reads the item after it
		assertEquals("1", store("for $x in doc('flat2.xml')//a[w] order by $x/t return $x/t[1]/string()"));
		assertEquals("1 1", store("for $x in doc('flat2.xml')//a[w] return ($x/t[1]/string(), count($x/t))"));
		assertEquals("1 1 3 1", store("for $x in doc('flat2.xml')//a[t] return (($x/t)[1]/string(), count($x/t))"));
		assertEquals("frame frame tube tube steel steel wheel wheel spoke spoke",
				store("for $x in doc('tree.xml')//part return ($x/name[1]/string(), string-join($x/name, ','))"));
		// A part without descendant parts yields an empty id path, which adds nothing, so such a
		// part shows only its count 0.
		assertEquals("p2 2 p3 1 0 p5 1 0", store("for $x in doc('tree.xml')//part return (($x//part)[1]/@id/string(), count($x//part))"));
	}

	@Test
	void comparesTheAttributesOfAForWithANodePickedByPosition() throws Exception {
		// the picked node is read after the for handed out its first attribute, past the attributes that follow
		assertEquals("1 true 1 false 2 false 1 false 2 false 2 false 32 false 1 false 2 false 1 false 3 false",
				store("let $p := (doc('bom.xml')//part//part)[1]\n"
						+ "return for $x in doc('bom.xml')//@qty return (string($x), $x << $p)"));
		assertEquals("kim false lee false kim true max true lee true max true kim true",
				store("let $p := (doc('bom.xml')//part)[4]\n"
						+ "return for $x in doc('bom.xml')//@by return (string($x), $x >> $p)"));
		assertEquals("u1 true u2 true u3 false u4 false u5 false u6 false u7 false u8 false",
				store("let $d := doc('org.xml') let $u := ($d//unit)[3]\n"
						+ "return for $x in $d//@code return (string($x), $x << $u)"));
		assertEquals("u1 true u2 false u3 false u4 false u5 false u6 false u7 false u8 false",
				store("let $p := (doc('org.xml')//unit//unit)[1]\n"
						+ "return for $x in doc('org.xml')//@code return (string($x), $x << $p)"));
	}

	@Test
	void keepsTheAttributesOfAForAfterANodePickedByPositionDeeperInTheDocument() throws Exception {
		// the picked node's plan stops deeper in the document than the element whose attributes the for handed out
		assertEquals("u1 true u2 true u3 false u4 false u5 false u6 false u7 false u8 false",
				store("let $p := (doc('org.xml')//person)[2]\n"
						+ "return for $x in doc('org.xml')//unit/@code return (string($x), $x << $p)"));
		assertEquals("why true how false high false cirrus false low false",
				store("let $p := (doc('book.xml')//figure/title)[1]\n"
						+ "return for $x in doc('book.xml')//section/section/@id return (string($x), $x << $p)"));
		assertEquals("kim true lee true kim true max true lee true max true",
				store("let $p := (doc('bom.xml')/bom/child::part)[2]\n"
						+ "return for $x in doc('bom.xml')//part//@by return (string($x), $x << $p)"));
		assertEquals("A false J true", store("let $p := (doc('bom.xml')//label)[2]\n"
				+ "return for $x in doc('bom.xml')/bom/part/@xml:id return (string($x), $x >> $p)"));
		// The friend attribute of the first person follows that person, so both attributes are
		// after $p.
		assertEquals("p2 true p1 true", store("let $p := (doc('ids.xml')/db/child::person)[1]\n"
				+ "return for $x in doc('ids.xml')/db/person/@friend return (string($x), $x >> $p)"));
		assertEquals("1 true 1 true 2 false 1 false 2 false 2 false 32 false 1 false 2 false 1 false",
				store("let $p := (doc('bom.xml')//part[note])[3]\n"
						+ "return for $x in doc('bom.xml')/bom/part//@qty return (string($x), $x << $p)"));
	}

	@Test
	void comparesStreamedAttributesWithTheNodesOfTheirDocumentInDocumentOrder() throws Exception {
		assertEquals("true", store("(doc('bom.xml')//@qty)[1] << (doc('bom.xml')//part)[2]"));
		assertEquals("true", store("(doc('bom.xml')//part)[2] >> (doc('bom.xml')//@qty)[1]"));
		assertEquals("false", store("(doc('bom.xml')//@by)[1] >> (doc('bom.xml')//part)[4]"));
		assertEquals("true", store("(doc('org.xml')//@code)[2] << (doc('org.xml')//unit)[3]"));
		assertEquals("true", store("(doc('org.xml')//@grade)[3] << (doc('org.xml')//unit)[4]"));
		assertEquals("false true", store("((doc('bom.xml')//@qty)[5] << (doc('bom.xml')//@qty)[2],\n"
				+ "(doc('bom.xml')//@qty)[2] << (doc('bom.xml')//@xml:id)[5])"));
		// doc() gives the same document each time within a query, so the same attribute picked
		// twice is the same node.
		assertEquals("true", store("(doc('bom.xml')//@qty)[2] is (doc('bom.xml')//@qty)[2]"));
		// an element picked by another plan at the event its attributes were taken at
		assertEquals("true", store("(doc('bom.xml')//part)[3] << (doc('bom.xml')//@qty)[3]"));
		// An item whose @qty path is empty gives an empty comparison, which adds no boolean to the
		// result.
		assertEquals("true true false false false false false false false false false",
				store("for $p in doc('bom.xml')//part return $p/@qty << (doc('bom.xml')//part)[3]"));
		// Only the first two parts have a qty attribute before the third part, so the where keeps
		// A and B.
		assertEquals("A B", store("for $p in doc('bom.xml')//part\n"
				+ "where $p/@qty << (doc('bom.xml')//part)[3] return $p/@xml:id/string()"));
		assertEquals("B C", store("for $p in doc('bom.xml')//part\n"
				+ "where $p/note/@by << (doc('bom.xml')//part)[4] return $p/@xml:id/string()"));
	}

	@Test
	void keepsANodePickedByPositionForEveryItemOfAFilteredFor() throws Exception {
		// the let's plan is not run again for every item of the for, past the picked node
		assertEquals("p3 1 p5 1", store("let $p := (doc('tree.xml')//part)[3]\n"
				+ "return for $x in doc('tree.xml')//part[not(part)] return ($x/@id/string(), count($p))"));
		// The leaf parts are p3 and p5, and the third part in document order is p3.
		assertEquals("p3 true p5 false", store("let $p := (doc('tree.xml')//part)[3]\n"
				+ "return for $x in doc('tree.xml')//part[not(part)] return ($x/@id/string(), $x is $p)"));
		assertEquals("u1 false u2 true", store("let $p := (doc('org.xml')//unit)[2]\n"
				+ "return for $x in doc('org.xml')//unit[count(unit) > 1] return ($x/@code/string(), $x is $p)"));
		// u1 is an ancestor of u2 and so precedes it; u2 is not before itself.
		assertEquals("u1 true u2 false", store("let $p := (doc('org.xml')//unit)[2]\n"
				+ "return for $x in doc('org.xml')//unit[count(unit) > 1] return ($x/@code/string(), $x << $p)"));
		// The filter written as a where clause of an inner FLWOR must give the same items as the
		// predicate above.
		assertEquals("p3 1 p5 1", store("let $p := (doc('tree.xml')//part)[3]\n"
				+ "return for $x in (for $v in doc('tree.xml')//part where not($v/part) return $v) return ($x/@id/string(), count($p))"));
	}

	@Test
	void iteratesAPathOfAForItemFilteredByAChildOverALetBoundDocument() throws Exception {
		assertEquals("max kim lee kim max lee", store("let $d := doc('bom.xml') return for $p in $d//part where $p/note\n"
				+ "return for $n in $p/note return $n/@by/string()"));
		assertEquals("Flo Ana Ben Cy Di Ed", store("let $d := doc('org.xml') return for $u in $d//unit where $u/staff\n"
				+ "return for $p in $u/staff/person return string($p)"));
		assertEquals("B F C D E G H I", store("let $d := doc('bom.xml') for $p in $d//part[part]\n"
				+ "return for $c in $p/part return $c/@xml:id/string()"));
		// the where clauses of both levels come into one: each is tested on its own for's items
		assertEquals("B F C H I", store("let $d := doc('bom.xml') return for $a in $d//part where $a/part\n"
				+ "return for $b in $a/part[note] where $b/@xml:id return for $c in $b/@xml:id return string($c)"));
	}

	@Test
	void iteratesAPathOfAForItemFilteredByAnAttributeOverALetBoundDocument() throws Exception {
		// The attribute is untyped and the other operand an integer, so the comparison is numeric:
		// "2" equals 2.
		assertEquals("Tube Blade Wheel Bearing", store("let $d := doc('bom.xml') return for $p in $d//part where $p/@qty = 2\n"
				+ "return for $l in $p/label return string($l)"));
		assertEquals("Labs Chem Lab A", store("let $d := doc('org.xml') return for $u in $d//unit[@xml:lang = 'fr']\n"
				+ "return for $n in $u//name return string($n)"));
		// Two for clauses in one FLWOR: the where is tested on each pair of part and label.
		assertEquals("Bike Frame Fork Hub Manual", store("let $d := doc('bom.xml')\n"
				+ "return for $p in $d//part, $l in $p/label where $p/@qty = 1 return string($l)"));
	}

	@Test
	void testsTheWhereClauseOnTheOuterItemBeforeIteratingItsPath() throws Exception {
		// The outer where is tested before the inner for reads the item's t children.
		assertEquals("1", store("let $d := doc('flat2.xml') return for $x in $d//a where $x/w\n"
				+ "return for $y in $x/t return count($y/node())"));
		assertEquals("1", store("let $d := doc('flat2.xml') return for $x in $d//a where $x/w return $x/t/count(node())"));
		assertEquals("0 0 0", store("let $d := doc('orders.xml') return for $o in $d//order where $o/line\n"
				+ "return for $l in $o/line return count($l/*)"));
	}

	@Test
	void testsAWhereClauseOnAChildBesideALetOfAllChildrenOfTheItem() throws Exception {
		// The let is bound for every item, but only items with a part child keep their count.
		assertEquals("4 2", store("for $a in doc('bom.xml')/bom/* let $c := count($a/*) where $a/part return $c"));
		assertEquals("1", store("count(for $a in doc('mixed.xml')//para let $n := $a/node() where $a/i\n"
				+ "order by string($a/b) return (count($n)))"));
		assertEquals("label note label note", store("let $d := doc('bom.xml') return for $a in $d//part let $n := $a/*\n"
				+ "where not($a/part) and $a/note order by string($a/label) return (for $m in $n return name($m))"));
	}

	@Test
	void numbersTheItemsOfANestedPositionalForOverAFilteredItemOfALetBoundDocument() throws Exception {
		// $i counts the items of the for before the where filters them, so it is the position
		// among all parts.
		assertEquals("1.1=assembled", store("let $d := doc('bom.xml') return for $a at $i in $d/bom/part where $a/note\n"
				+ "return for $b at $j in $a/note return concat($i, '.', $j, '=', string($b))"));
		// The one person whose mate is 'pa' is the third person overall, so $i is 3 though it is
		// the only item kept.
		assertEquals("3.1=2", store("let $d := doc('org.xml') return for $a at $i in $d//person where $a/@mate = 'pa'\n"
				+ "return for $b at $j in $a/@grade return concat($i, '.', $j, '=', string($b))"));
		assertEquals("1.1=Apple 2.1=Bread 3.1=Cheese", store("for $a at $i in doc('items.xml')//item\n"
				+ "return for $b at $j in $a/name return concat($i, '.', $j, '=', string($b))"));
	}

	@Test
	void rejectsATypedLetOfAtMostOneItemWhosePathGivesOneMatchForEachOfTwoItems() throws Exception {
		// position() < 2 keeps one item, so $x/name is a single element and fits element()?.
		assertEquals("<name>Apple</name>", store("let $x := (doc('items.xml')//item)[position() < 2]\n"
				+ "let $y as element()? := $x/name return $y"));
		// Two items give two names, more than element()? allows, so the typed let raises type
		// error XPTY0004.
		XQueryException e = assertThrows(XQueryException.class, () -> store("let $x := (doc('items.xml')//item)[position() < 3]\n"
				+ "let $y as element()? := $x/name return $y"));
		assertEquals("XPTY0004", e.getXQueryErrorCode().getLocalPart());
	}
}
