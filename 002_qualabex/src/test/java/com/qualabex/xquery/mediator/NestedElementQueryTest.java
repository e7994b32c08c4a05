package com.qualabex.xquery.mediator;

import static com.qualabex.xquery.mediator.Queries.store;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Steps over documents whose elements nest inside elements of the same name: parts in parts
 * (tree.xml), replies in replies (thread.xml), sections in sections (book.xml), see {@link Queries}.
 */
class NestedElementQueryTest {

	private static final String T = "doc('tree.xml')";

	private static final String C = "doc('thread.xml')";

	private static final String B = "doc('book.xml')";

	private static final String L = "doc('bib.xml')";

	@Test
	void keepsDocumentOrderOfANumericPredicateOverNestedElements() throws Exception {
		assertEquals("c4 c5 c7", store(C + "//comment[2]/@id/string()"));
		assertEquals("c1 c2 c3 c4 c5 c6 c7", store(C + "//comment[position() < 3]/@id/string()"));
		assertEquals("how kinds low", store(B + "//section[2]/@id/string()"));
		assertEquals("How to Start Kinds Family Tree High Cirrus Mares Low", store(B + "//section[2]//title/string()"));
	}

	@Test
	void comparesAValueReadByPositionOnTheSameDescendantStep() throws Exception {
		assertEquals("c4 c5", store("let $u := string((" + C + "//comment/@user)[4]) return " + C
				+ "//comment[@user = $u]/@id/string()"));
	}
}
