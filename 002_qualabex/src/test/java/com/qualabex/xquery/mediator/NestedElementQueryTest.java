/*
 * Runs XQuery strings through Queries.store over documents in which elements nest inside elements
 * of the same name, and compares the text returned. The tests check that numeric predicates,
 * filters by children, descendant steps and FLWOR clauses give each node once and in document
 * order. They also check that when one path picks a node by position, the nodes that another path
 * or a for clause then reads from the same document are not lost or reordered. Two tests expect an
 * update error and a comparison error, checked by code.
 */
package com.qualabex.xquery.mediator;

import static com.qualabex.xquery.mediator.Queries.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualabex.xquery.util.XQueryException;

import org.junit.jupiter.api.Test;

/**
 * Steps over documents whose elements nest inside elements of the same name: parts in parts
 * (tree.xml), replies in replies (thread.xml), sections in sections (book.xml), units in units
 * (org.xml), see {@link Queries}.
 */
class NestedElementQueryTest {

	/**
	 * Each of these constants is a doc() call that the tests put in front of a path, so each query
	 * opens its document by name.
	 */
	private static final String T = "doc('tree.xml')";

	private static final String C = "doc('thread.xml')";

	private static final String B = "doc('book.xml')";

	private static final String L = "doc('bib.xml')";

	private static final String O = "doc('org.xml')";

	private static final String P = "doc('bom.xml')";

	@Test
	void keepsDocumentOrderOfANumericPredicateOverNestedElements() throws Exception {
		// //comment[2] means the second comment child of each parent, not the second comment in
		// the document. The matches come back in document order.
		assertEquals("c4 c5 c7", store(C + "//comment[2]/@id/string()"));
		// position() < 3 keeps the first two comments under each parent, and here that covers all
		// seven.
		assertEquals("c1 c2 c3 c4 c5 c6 c7", store(C + "//comment[position() < 3]/@id/string()"));
		assertEquals("how kinds low", store(B + "//section[2]/@id/string()"));
		assertEquals("How to Start Kinds Family Tree High Cirrus Mares Low", store(B + "//section[2]//title/string()"));
	}

	@Test
	void comparesAValueReadByPositionOnTheSameDescendantStep() throws Exception {
		// The parentheses make [4] count over all user attributes in the document, unlike [2] used
		// as a step. Every comment by that user is then found.
		assertEquals("c4 c5", store("let $u := string((" + C + "//comment/@user)[4]) return " + C
				+ "//comment[@user = $u]/@id/string()"));
	}

	@Test
	void comparesAValueReadByPositionFromAnElementHoldingTheOthers() throws Exception {
		assertEquals("c1 c3", store("let $u := string((" + C + "//comment/@user)[1]) return " + C
				+ "//comment[@user = $u]/@id/string()"));
		assertEquals("c2 c6", store("let $u := string((" + C + "//comment/@user)[2]) return " + C
				+ "//comment[@user = $u]/@id/string()"));
		// ne is a value comparison with each comment's single user attribute. Leaving out c1 and
		// c3 from the seven comments leaves five.
		assertEquals("c2 c4 c5 c6 c7", store("let $u := string((" + C + "//comment/@user)[1]) return " + C
				+ "//comment[@user ne $u]/@id/string()"));
	}

	@Test
	void comparesAPositionalStepOverNestedElementsWithANodeReadByPositionInsideThem() throws Exception {
		// comment[1] filters by position first, then >> tests whether each of those comments
		// follows the first text.
		assertEquals("3", store("let $p := (" + C + "//comment/text)[1] return count(" + C + "//comment[1][. >> $p])"));
		assertEquals("3", store("let $p := (" + C + "//comment/text)[1] return count(" + C + "//comment[2][. >> $p])"));
		assertEquals("3", store("let $p := (" + C + "//comment//text)[1] return count(" + C + "//comment[1][. >> $p])"));
		assertEquals("3", store("let $p := (" + C + "//comment//text)[1] return count(" + C + "//comment[2][. >> $p])"));
	}

	@Test
	void filtersTheElementsOfADescendantStepByTheirChildren() throws Exception {
		// [spec] keeps a part only if it has a spec child. Each nested part is judged by its own
		// children.
		assertEquals("p1 p3 p5", store(T + "//part[spec]/@id/string()"));
		assertEquals("3", store("count(" + T + "//part[spec])"));
		assertEquals("frame steel spoke", store(T + "//part[spec]/name/string()"));
		assertEquals("p1 p3 p5", store(T + "//part[string(spec)]/@id/string()"));
		// eq compares each part's single spec with 'f', and only p1's spec matches.
		assertEquals("p1", store(T + "//part[spec eq 'f']/@id/string()"));
		assertEquals("p1 p3 p5", store(T + "//part[name][spec]/@id/string()"));
		assertEquals("p1 p3 p5", store(T + "//*[spec]/@id/string()"));
		assertEquals("why kinds cirrus", store(B + "//section[figure]/@id/string()"));
		assertEquals("why kinds cirrus", store(B + "//section[exists(figure)]/@id/string()"));
		assertEquals("why kinds cirrus", store(B + "/descendant::section[figure]/@id/string()"));
		assertEquals("why kinds cirrus", store(B + "//*[figure]/@id/string()"));
		assertEquals("Knots", store(L + "//*[editor]/title/string()"));
	}

	@Test
	void filtersTheElementsOfADescendantStepByTheirChildrenInAFlwor() throws Exception {
		assertEquals("frame steel spoke", store("for $p in " + T + "//part[spec] return $p/name/string()"));
		// A where clause on a path and exists on a let must filter the same as the predicate.
		assertEquals("p1 p3 p5", store("for $p in " + T + "//part where $p/spec return $p/@id/string()"));
		assertEquals("p1 p3 p5", store("for $p in " + T + "//part let $s := $p/spec where exists($s) return $p/@id/string()"));
		// Ordering by the id attribute sorts the three sections alphabetically.
		assertEquals("cirrus kinds why", store("for $s in " + B + "//section[figure] order by $s/@id return $s/@id/string()"));
	}

	@Test
	void takesADescendantStepAfterAPredicateHoldingADescendantPath() throws Exception {
		// The predicate's own descendant path must not use up the text elements that the next step
		// returns.
		assertEquals("hi yo a b c d e", store(C + "//comment[.//text]//text/string()"));
		assertEquals("3", store("count(" + B + "//section[.//figure]//figure)"));
	}

	@Test
	void givesEachNodeOnceForAnyElementOrNodeStepBelowNestedDescendantSteps() throws Exception {
		// A nested unit's nodes can be reached from each unit above it, but the step returns each
		// node once: 25 elements and 51 nodes.
		assertEquals("25", store("count(" + O + "//unit//*)"));
		assertEquals("51", store("count(" + O + "//unit//node())"));
		assertEquals("19", store("count(" + O + "//unit//unit//*)"));
		// The names come in the document order of the elements, not grouped by outer unit.
		assertEquals("name,unit,name,staff,person,person,unit,name,staff,person,unit,name,unit,name,unit,name,staff,person,"
				+ "unit,name,staff,person,staff,person,name", store("string-join(" + O + "//unit//*/name(), ',')"));
		assertEquals("text comment text comment text comment text comment text comment text text",
				store(C + "//comment//*/name()"));
		assertEquals("12", store("count(" + C + "//comment//*)"));
	}

	@Test
	void givesNestedElementsInDocumentOrderAfterAnotherPathStoppedInsideThem() throws Exception {
		assertEquals("name u1 u2 u3 u4 u5 u6 u7 u8",
				store("((" + O + "//name)[2]/name(), for $u in " + O + "//unit return string($u/@code))"));
		// count($u//name) includes names in nested units, so the outer unit counts 7.
		assertEquals("person 7 3 1 1 3 2 1 1",
				store("((" + O + "//person)[1]/name(), for $u in " + O + "//unit return count($u//name))"));
		assertEquals("name u1 u2 u3 u6 u7",
				store("((" + O + "//name)[2]/name(), for $u in " + O + "//unit[staff] return string($u/@code))"));
		assertEquals("person u1 u2 u3 u4 u5 u6 u7 u8",
				store("((" + O + "//person)[1]/name(), for $u in " + O + "//unit[name] return string($u/@code))"));
	}

	@Test
	void filtersNestedElementsByAChildAfterAnotherPathStoppedInsideThem() throws Exception {
		// the outermost element holds the picked node and its filter child follows it
		assertEquals("B A B C F H I",
				store("((" + P + "//part)[2]/@xml:id/string(), " + P + "//part[note]/@xml:id/string())"));
		// After the third part is picked, 6 notes are found below parts that have part children.
		assertEquals("C 6", store("((" + P + "//part)[3]/@xml:id/string(), count(" + P + "//part[part]//note))"));
		assertEquals("Frame A B F H", store("((" + P + "//part//part)[1]/label/string(), " + P
				+ "//part[part][note]/@xml:id/string())"));
		assertEquals("label 9", store("((" + P + "//label)[2]/name(), count(" + P + "//part[note]//label))"));
		assertEquals("u2 u1 u2 u3 u6 u7", store("let $d := " + O
				+ " return (($d//unit)[2]/@code/string(), $d//unit[staff]/@code/string())"));
		assertEquals("name 7", store("((" + O + "//name)[2]/name(), count(" + O + "//unit[staff]//name))"));
	}

	@Test
	void givesTheItemsOfAForWholeAfterAPositionalLetReadOnPastItsReader() throws Exception {
		// the let reads the part holding the for's first item to its end, past the for's reader
		assertEquals("p2 false p5 false", store("let $p := (" + T + "/parts/descendant::part)[1]\n"
				+ "return for $x in " + T + "/parts/part/part return ($x/@id/string(), $x is $p)"));
		// (//part)[2] is p2 here, so only p2 compares true with is.
		assertEquals("p2 true p5 false", store("let $p := (" + T + "//part)[2]\n"
				+ "return for $x in " + T + "/parts/part/part return ($x/@id/string(), $x is $p)"));
		// the for's items nested in the elements the let's filter reads are built whole
		assertEquals("scalpel scissors forceps needle", store("let $p := (doc('report.xml')//incision[instrument])[4]\n"
				+ "return for $x in doc('report.xml')//content//instrument return ($x/string(), $x >> $p)"));
		// count($p) is 0 because there is no fourth incision with an instrument. So in the query
		// above, each >> against the empty $p gives an empty sequence, and only the names appear.
		assertEquals("0 scalpel scissors forceps needle", store("let $p := (doc('report.xml')//incision[instrument])[4]\n"
				+ "return (count($p), for $x in doc('report.xml')//content//instrument return $x/string())"));
	}

	@Test
	void readsTheRestOfANestedOrFilteredForItemAfterAPathPickedANodeInItByPosition() throws Exception {
		// the for item is a node of a built tree; the second path goes on where the first one stopped
		assertEquals("1 1 1 2 1 1 0 0 0 0 1 1 1 1 0 0",
				store("for $u in " + O + "//unit return (count(($u/staff/person)[1]), count($u/staff/person))"));
		assertEquals("1 6 1 3 1 1 0 0 1 2 1 2 1 1 0 0",
				store("for $u in " + O + "//unit return (count(($u//person)[1]), count($u//person))"));
		assertEquals("1 2 1 2 0 0 0 0 1 1 1 1 0 0 0 0",
				store("for $u in " + O + "//unit return (count(($u/unit)[1]), count($u/unit))"));
		// Eleven parts give 22 numbers. ($p/part)[2] exists only when a part has at least two part
		// children.
		assertEquals("1 2 1 2 0 0 0 1 0 0 1 2 0 0 0 1 0 0 0 0 0 0",
				store("for $p in doc('bom.xml')//part return (count(($p/part)[2]), count($p/part))"));
		// unit[staff] keeps five units, so ten numbers come back.
		assertEquals("1 1 1 2 1 1 1 1 1 1",
				store("for $u in " + O + "//unit[staff] return (count(($u/staff/person)[1]), count($u/staff/person))"));
		// The self::unit step keeps $u, so the counts must match the plain path above.
		assertEquals("1 1 1 2 1 1 0 0 0 0 1 1 1 1 0 0",
				store("for $u in " + O + "//unit return (count(($u/staff/person)[1]), count($u/self::unit/staff/person))"));
		assertEquals("Flo Flo Ana Ana Ben Cy Cy Di Di Ed Ed", store("for $u in " + O
				+ "//unit return (($u/staff/person)[1]/string(), for $p in $u/staff/person return $p/string())"));
		// There is one pair for each staff at any depth under each unit, so a staff in a nested
		// unit appears again for every unit above it.
		assertEquals("1 2 1 1 1 1 1 1 1 1 1 2 1 1 1 1 1 1 1 1 1 1 1 1 1 1", store("for $u in " + O
				+ "//unit return for $s in $u//staff return (count(($s/person)[1]), count($s/person))"));
	}

	@Test
	void readsTheRestOfAnItemOfANestedForOverAPathOfAForItemAfterAPathPickedANodeInItByPosition() throws Exception {
		// the inner for's path counts the depth of its items from the outer for's item
		assertEquals("1 2 1 1 0 0 0 0 1 1 1 1", store("for $x in " + O
				+ "/org/unit return for $y in $x//unit return (count(($y/staff/person)[1]), count($y/staff/person))"));
		assertEquals("1 2 1 1 0 0 0 0 1 1 1 1", store("for $x in " + O
				+ "/org return for $y in $x/unit//unit return (count(($y/staff/person)[1]), count($y/staff/person))"));
	}

	@Test
	void givesTheItemsOfANestedForOverAPathOfAForItemWhoseItemsNestPerOuterItem() throws Exception {
		// the outer items nest, so the inner items of all outer items together are not in document order
		assertEquals("u2 u5 u3 u4 u6 u7", store("for $x in " + O
				+ "//unit return for $y in $x/unit return $y/@code/string()"));
		assertEquals("u2 u5 u3 u4 u6 u7", store("for $x in " + O
				+ "//unit return for $y in $x/unit return $y/@code/data(.)"));
		assertEquals("B F C D E G H I", store("for $x in doc('bom.xml')//part return for $y in $x/part return $y/@xml:id/string()"));
		// /org/unit starts only from the top-level units, so only their children u2 and u5 come
		// back.
		assertEquals("u2 u5", store("for $x in " + O + "/org/unit return for $y in $x/unit return $y/@code/string()"));
	}

	@Test
	void keepsTheTextAfterAnElementPickedByPositionForAnotherPath() throws Exception {
		// the second path goes on where the first one stopped, on the end of the picked element
		assertEquals("<b>bold</b>Hello  and  world.Second  end",
				store("((doc('mixed.xml')//para/*)[1], doc('mixed.xml')//para/text())"));
		assertEquals("<b>bold</b>Hello <b>bold</b> and <i>italic</i> world.Second <b>one</b><!--inner--> end",
				store("((doc('mixed.xml')//para/*)[1], doc('mixed.xml')//para/node())"));
		assertEquals("<b>one</b><!--inner-->", store("((doc('mixed.xml')//b)[2], doc('mixed.xml')//comment())"));
		assertEquals("boldHello  and  world.Second  end",
				store("((doc('mixed.xml')//b)[1]/text(), doc('mixed.xml')//para/text())"));
		assertEquals("<instrument>scalpel</instrument>A .B  and .",
				store("((doc('report.xml')//instrument)[1], doc('report.xml')//incision/text())"));
	}

	@Test
	void keepsTheItemsOfAForWhoseLetPicksANodeByPositionAfterTheFirstItem() throws Exception {
		// the let's plan reads on into the for's first item, past the for's reader, which read only its attributes
		assertEquals("A true B true C false D false E false F false G false H false I false J false K false",
				store("for $p in doc('bom.xml')//part let $c := (doc('bom.xml')//part)[3]\n"
						+ "return ($p/@xml:id/string(.), $p/@qty << $c)"));
		assertEquals("A false B false C true D false E false F false G false H false I false J false K false",
				store("for $p in doc('bom.xml')//part let $c := (doc('bom.xml')//part)[3]\n"
						+ "return (string($p/@xml:id), $p/@qty is $c/@qty)"));
		assertEquals("A true B true C true D false E false F false G false H false I false J false K false",
				store("for $p in doc('bom.xml')//part let $c := (doc('bom.xml')//label)[3]\n"
						+ "return ($p/@xml:id/string(.), $p/@qty << $c)"));
		assertEquals("A true B true C false D false E false F false G false H false I false J false K false",
				store("let $c := (doc('bom.xml')//part)[3]\n"
						+ "return for $p in doc('bom.xml')//part return ($p/@xml:id/string(.), $p/@qty << $c)"));
	}

	@Test
	void readsTheItemsOfAForWholeAfterItsReturnPicksANodeOfALetByPosition() throws Exception {
		// the element after the picked one and the text after the element after a built text item
		assertEquals("false 3 true 1 false 5 false 1",
				store("let $a := doc('report.xml')//action return for $x in doc('report.xml')//content/* "
						+ "return ($x is $a[1], count($x/node()))"));
		// Each result is false, since a child node of a para is compared with the first para
		// itself.
		assertEquals("false 0 false 1 false 0 false 1 false 0 false 0 false 1 false 0 false 0",
				store("let $a := doc('mixed.xml')//para return for $x in doc('mixed.xml')//para/node() "
						+ "return ($x is $a[1], count($x/node()))"));
	}

	@Test
	void comparesEveryNestedItemOfAForOverALetWithAnItemOfTheLetPickedByPosition() throws Exception {
		// the pick reads a built tree of a nested item while the for reads the next item from the stream
		assertEquals("false true false false false false false false",
				store("let $a := " + O + "//unit return for $x in $a return $x is $a[2]"));
		assertEquals("c1 true c2 false c3 false c4 false c5 false c6 false c7 false",
				store("let $a := " + C + "//comment return for $x in $a return ($x/@id/string(), $x << $a[2])"));
	}

	@Test
	void refusesToInsertAPrefixedAttributeANestedElementAlreadyHas() {
		XQueryException e = assertThrows(XQueryException.class, () -> store("copy $c := " + O
				+ " modify insert node attribute xml:id {'q'} into ($c//person)[1] return $c//person/@xml:id/string()"));
		// The update is expected to fail with XUDY0021 instead of returning a value.
		assertEquals("XUDY0021", e.getXQueryErrorCode().getLocalPart());
	}

	@Test
	void refusesAValueComparisonWithTheSecondOfTwoChildrenOfARejectedNestedElement() {
		XQueryException e = assertThrows(XQueryException.class,
				() -> store("for $u in " + O + "//unit where $u/staff/person eq 'Ben' return $u/@code/string()"));
		// eq needs a single item on each side, so a unit whose staff has two persons makes it
		// raise XPTY0004.
		assertEquals("XPTY0004", e.getXQueryErrorCode().getLocalPart());
	}
}
