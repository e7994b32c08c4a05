package com.qualabex.xquery.mediator;

import static com.qualabex.xquery.mediator.Queries.run;
import static com.qualabex.xquery.mediator.Queries.uri;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Queries over the documents of a collection (see {@link Queries}).
 */
class CollectionQueryTest {

	@Test
	void takesTheDocumentUriOfEachDocumentTwice() throws Exception {
		String shelf = uri("shelf");
		assertEquals(shelf + "a.xml " + shelf + "a.xml " + shelf + "b.xml " + shelf + "b.xml",
				run("for $d in collection('" + shelf + "?select=*.xml')\n"
						+ "order by document-uri($d) return (document-uri($d), document-uri($d))"));
	}
}
