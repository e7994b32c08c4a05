/*
 * Builds external-node trees by replaying a StAX parse through an ExtBuilder, then reads them with
 * the bundled Saxon's navigation and query APIs. build tags each node with an id made of a prefix
 * and a running count. The tests use those ids to check that nodes from separately built trees
 * with matching ids are the same node, compare in a fixed order and share generated ids. One
 * Configuration serves building, compiling and evaluating, so its name pool codes stay valid
 * across all of them.
 */
package com.qualabex.xquery.saxon.exttree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.Controller;
import com.qualabex.xquery.saxon.event.PipelineConfiguration;
import com.qualabex.xquery.saxon.om.Axis;
import com.qualabex.xquery.saxon.om.NamePool;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.om.StandardNames;
import com.qualabex.xquery.saxon.query.DynamicQueryContext;
import com.qualabex.xquery.saxon.query.StaticQueryContext;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.stream.XMLStreamReaderToXQueryStreamReader;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.SaxonConfiguration;
import com.qualabex.xquery.util.XQueryException;

import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;

import org.junit.jupiter.api.Test;

/** Trees of external nodes, built from the engine's event streams and read through the relocated Saxon. */
class ExtTreeTest {

	/**
	 * Under the document this gives one root element with one attribute, two line elements and two
	 * text nodes.
	 */
	private static final String ORDERS = "<o:orders xmlns:o='urn:o' date='2024'><o:line qty='2'>ab</o:line><o:line qty='3'>cd</o:line></o:orders>";

	private final Configuration config = SaxonConfiguration.createSaxonBConfiguration();

	/**
	 * Feeds a stream's events to an ExtBuilder set up as ExtObjectModelFactory.startNewBuilder sets it up, each node
	 * with the id idPrefix + its number (none if idPrefix is null), and returns the document built.
	 */
	private NodeInfo build(String xml, String idPrefix) throws Exception {
		XQueryStreamReader in = new XMLStreamReaderToXQueryStreamReader(
				XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml)));
		PipelineConfiguration plc = new PipelineConfiguration();
		plc.setController(new Controller(config));
		plc.setConfiguration(config);
		ExtBuilder builder = new ExtBuilder();
		builder.setPipelineConfiguration(plc);
		builder.setSizeParameters(new int[] { 1000, 100, 20, 4000 });
		builder.open();
		NamePool pool = config.getNamePool();
		// n rises on every event, whether or not a branch matches it, so ids follow the reader's
		// event count: with prefix t the document gets t0 and the root element t1.
		int n = 0;
		// The loop ends when the reader reports event type 0; an event type that no branch matches
		// makes no builder call but still uses up a number.
		for (int event = in.getEventType(); event != 0; event = in.next()) {
			String id = idPrefix == null ? null : idPrefix + n++;
			if (event == 7) {
				builder.startDocument(0, id);
			} else if (event == 8) {
				builder.endDocument();
			} else if (event == 1) {
				// s replaces a null prefix or namespace URI with an empty string before the name
				// is allocated in the shared pool.
				builder.startElement(pool.allocate(s(in.getPrefix()), s(in.getNamespaceURI()), in.getLocalName()),
						StandardNames.XS_UNTYPED, 0, 0, id);
				// Namespaces and attributes are sent between startElement and startContent, as the
				// builder's receiver sequence expects.
				for (int i = 0; i < in.getNamespaceCount(); i++) {
					builder.namespace(pool.allocateNamespaceCode(s(in.getNamespacePrefix(i)), s(in.getNamespaceURI(i))), 0);
				}
				// An attribute's id is the element's id plus @ and the attribute's index, so date
				// on the root gets t1@0.
				for (int i = 0; i < in.getAttributeCount(); i++) {
					builder.attribute(pool.allocate(s(in.getAttributePrefix(i)), s(in.getAttributeNamespace(i)),
							in.getAttributeLocalName(i)), StandardNames.XS_UNTYPED_ATOMIC, in.getAttributeValue(i), 0, 0,
							id == null ? null : id + "@" + i);
				}
				builder.startContent();
			} else if (event == 2) {
				builder.endElement();
			} else if (event == 4) {
				builder.characters(in.getText(), 0, 0, id);
			}
		}
		builder.close();
		return builder.getCurrentRoot();
	}

	private static String s(String value) {
		return value == null ? "" : value;
	}

	@Test
	void buildsADocumentThatSaxonNavigatesAndQueries() throws Exception {
		NodeInfo doc = build(ORDERS, "t");
		assertInstanceOf(ExtDocumentImpl.class, doc);
		// The document's string value joins all of its text descendants: ab then cd.
		assertEquals("abcd", doc.getStringValue());
		NodeInfo orders = (NodeInfo) doc.iterateAxis(Axis.CHILD).next();
		assertEquals("urn:o", orders.getURI());
		assertEquals("orders", orders.getLocalPart());
		assertEquals("t1", ((ExtNodeImpl) orders).getExternalNodeId());
		assertSame(doc, orders.getDocumentRoot());
		NodeInfo date = (NodeInfo) orders.iterateAxis(Axis.ATTRIBUTE).next();
		assertEquals("date=2024 t1@0", date.getLocalPart() + "=" + date.getStringValue() + " " + ((ExtNodeImpl) date).getExternalNodeId());
		// The attribute's parent is recognised as the orders element, so attribute nodes link back
		// to their owner.
		assertTrue(orders.isSameNodeInfo(date.getParent()));

		DynamicQueryContext context = new DynamicQueryContext(config);
		context.setContextItem(doc);
		// o:line[@qty > 2] keeps only the line with qty 3, whose text is cd; count(//node()) is 5,
		// for the root, two lines and two text nodes.
		assertEquals("cd 5", new StaticQueryContext(config).compileQuery("declare namespace o = 'urn:o';"
				+ " string-join((/o:orders/o:line[@qty > 2], string(count(//node()))), ' ')").evaluateSingle(context));
	}

	@Test
	void nodesWithEqualExternalIdsAreTheSameNodeAcrossTrees() throws Exception {
		NodeInfo a = (NodeInfo) build(ORDERS, "t").iterateAxis(Axis.CHILD).next();
		NodeInfo sameIds = (NodeInfo) build(ORDERS, "t").iterateAxis(Axis.CHILD).next();
		NodeInfo laterIds = (NodeInfo) build(ORDERS, "u").iterateAxis(Axis.CHILD).next();
		// Two trees built with the same prefix give equal ids, so their roots count as one node
		// and compare as 0.
		assertTrue(a.isSameNodeInfo(sameIds));
		assertEquals(0, a.compareOrder(sameIds));
		assertFalse(a.isSameNodeInfo(laterIds));
		// The root with id t1 is expected to sort before the one with u1, and the reverse
		// comparison to give +1.
		assertEquals(-1, a.compareOrder(laterIds));
		assertEquals(+1, laterIds.compareOrder(a));
		NodeInfo noId = (NodeInfo) build(ORDERS, null).iterateAxis(Axis.CHILD).next();
		assertNull(((ExtNodeImpl) noId).getExternalNodeId());
		// Without ids, the roots of two separate builds stay distinct nodes.
		assertFalse(noId.isSameNodeInfo((NodeInfo) build(ORDERS, null).iterateAxis(Axis.CHILD).next()));
	}

	@Test
	void nodesWithEqualExternalIdsGetTheSameGeneratedIdAcrossTrees() throws Exception {
		NodeInfo a = (NodeInfo) build(ORDERS, "t").iterateAxis(Axis.CHILD).next();
		NodeInfo sameIds = (NodeInfo) build(ORDERS, "t").iterateAxis(Axis.CHILD).next();
		NodeInfo noId = (NodeInfo) build(ORDERS, null).iterateAxis(Axis.CHILD).next();
		assertTrue(a.isSameNodeInfo(sameIds));
		// saxon:generate-id gives equal results for nodes with equal external ids, for elements
		// and attributes alike.
		assertEquals(generateId(a), generateId(sameIds));
		assertEquals(generateId((NodeInfo) a.iterateAxis(Axis.ATTRIBUTE).next()),
				generateId((NodeInfo) sameIds.iterateAxis(Axis.ATTRIBUTE).next()));
		// Within one tree the element and its attribute must still get different generated ids.
		assertFalse(generateId(a).equals(generateId((NodeInfo) a.iterateAxis(Axis.ATTRIBUTE).next())));
		assertFalse(generateId(noId).equals(generateId((NodeInfo) build(ORDERS, null).iterateAxis(Axis.CHILD).next())));
	}

	/**
	 * Compiles saxon:generate-id(.) on the shared configuration and evaluates it with the node as
	 * the context item.
	 */
	private String generateId(NodeInfo node) throws Exception {
		DynamicQueryContext context = new DynamicQueryContext(config);
		context.setContextItem(node);
		return (String) new StaticQueryContext(config)
				.compileQuery("declare namespace saxon = 'http://saxon.sf.net/'; saxon:generate-id(.)").evaluateSingle(context);
	}

	@Test
	void saxonErrorsAreXQueryExceptions() {
		// An incomplete expression fails to parse, and the thrown exception is both an
		// XQueryException and, as the cast shows, an XPathException carrying XPST0003.
		XQueryException e = assertThrows(XQueryException.class, () -> new StaticQueryContext(config).compileQuery("1 +"));
		assertEquals("XPST0003", ((XPathException) e).getErrorCodeLocalPart());
	}
}
