package com.qualabex.xquery.mediator;

import static com.qualabex.xquery.mediator.Queries.run;
import static com.qualabex.xquery.mediator.Queries.uri;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Positional predicates on reverse axes (see {@link Queries}), over items.xml.
 */
class ReverseAxisQueryTest {

	private static final String I = "doc('items.xml')";

	private static String store(String query) throws Exception {
		return run(uri("store/"), query);
	}

	@Test
	void countsPositionsOnReverseAxesInAxisOrder() throws Exception {
		assertEquals("a b c", store("for $n in " + I + "//name return string($n/ancestor::*[1]/@id)"));
		assertEquals("<p/><p>a</p><p>b</p>",
				store("for $i in " + I + "//item return <p>{string($i/preceding-sibling::item[1]/@id)}</p>"));
	}
}
