/*
 * Runs path queries through Queries.store against the store folder's documents and checks the
 * serialized results. They cover reverse axes that number positions outward from the context node,
 * siblings that stay within one parent, and steps applied after reverse or parenthesized steps.
 * The four constants hold doc() calls that are spliced into the query strings.
 */
package com.qualabex.xquery.mediator;

import static com.qualabex.xquery.mediator.Queries.store;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Reverse and sibling axes (see {@link Queries}), over items.xml, orders.xml, book.xml and report.xml: positional
 * predicates, siblings of nodes reached through //, and the steps that follow a reverse axis.
 */
class ReverseAxisQueryTest {

	private static final String I = "doc('items.xml')";

	private static final String O = "doc('orders.xml')";

	private static final String B = "doc('book.xml')";

	private static final String R = "doc('report.xml')";

	@Test
	void countsPositionsOnReverseAxesInAxisOrder() throws Exception {
		// ancestor::*[1] is the nearest ancestor, so each name yields its own item's id: a, b, c.
		assertEquals("a b c", store("for $n in " + I + "//name return string($n/ancestor::*[1]/@id)"));
		// preceding-sibling::item[1] is the closest earlier sibling; the first item has none and
		// gives an empty p.
		assertEquals("<p/><p>a</p><p>b</p>",
				store("for $i in " + I + "//item return <p>{string($i/preceding-sibling::item[1]/@id)}</p>"));
	}

	@Test
	void keepsNamedSiblingsWithinTheirParent() throws Exception {
		// The counts 1 0 0 show that siblings are counted only inside each line's own parent, not
		// across the whole // result.
		assertEquals("1 0 0", store("for $l in " + O + "//line return count($l/following-sibling::line)"));
		assertEquals("c", store(O + "//line[preceding-sibling::line]/@sku/string()"));
	}

	@Test
	void appliesLaterStepsAfterReverseAxesAndParenthesizedSteps() throws Exception {
		assertEquals("<name>Apple</name><name>Bread</name><name>Cheese</name>",
				store(I + "//name/ancestor::*[1]/name"));
		// On a reverse axis [last()] picks the farthest ancestor, which is the root element items.
		assertEquals("items", store(I + "//name/ancestor::*[last()]/name()"));
		// A parenthesized step's result is in document order, so each item's attribute comes
		// before its name child.
		assertEquals("price name price name price name",
				store("for $n in " + I + "/items/item/(name, @price) return name($n)"));
	}

	@Test
	void takesAReverseStepWithAPredicateInsideAPredicate() throws Exception {
		assertEquals("how", store(B + "//section[preceding-sibling::section[1]/@id = \"why\"]/@id/string()"));
		assertEquals("scalpel scissors forceps", store(R + "//instrument[ancestor::*[1]/name() = 'incision']/string()"));
	}

	@Test
	void readsTheLanguageOfAnAncestorInLang() throws Exception {
		assertEquals("1 4", store("for $t in doc('lang.xml')//t[lang('en')] return $t/@id/string()"));
		assertEquals("Bonjour", store("doc('lang.xml')//t[lang('fr')]/string()"));
	}
}
