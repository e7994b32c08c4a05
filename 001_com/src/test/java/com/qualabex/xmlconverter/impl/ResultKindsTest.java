/*
 * Feeds the API each kind of Source and Result it accepts, DOM, StAX stream, StAX event and plain
 * stream, and checks the XML or CSV that comes out. Further tests check how namespaces reach a DOM
 * and a SAX-style handler, and that error messages name the input or output by its system ID. The
 * last test checks that indented output keeps mixed content as it was. Licensed converters run
 * through FormatsTest.run.
 */
package com.qualabex.xmlconverter.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;

import com.qualabex.xmlconverter.Configuration;
import com.qualabex.xmlconverter.ConverterFactory;
import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.interfaces.XHandlerBase;
import com.qualabex.xmlconverter.platform.Smart;
import com.qualabex.xmlconverter.platform.XMLStreamReader2XHandler;
import com.qualabex.xmlconverter.utilities.AdapterMap;
import com.qualabex.xmlconverter.utilities.AdapterUrl;
import com.qualabex.xmlconverter.utilities.StUrl;

/** The kinds of Source and Result a caller hands the API, the names messages give them, and indented XML. */
class ResultKindsTest {

	/**
	 * Holds a header line and one row with CRLF line ends, the way the CSV converter writes them,
	 * so a conversion back can be compared with it exactly.
	 */
	private static final String CSV = "id,name\r\n1,Lee\r\n";

	/** Runs a licensed converter behind the licence check, as FormatsTest does. */
	private static String run(int direction, String converter, String input) throws Exception {
		// Strings go in and come out as UTF-8 bytes.
		return new String(FormatsTest.run(direction, converter, input.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	@Test
	void domAndStaxResultsAndStaxSourcesCarryTheRows() throws Exception {
		ConverterFactory factory = new ConverterFactory();
		DOMResult dom = new DOMResult();
		// The converter strings here leave out the "converter:" prefix.
		factory.newConvertToXML("CSV:first=yes").convert(new StreamSource(new StringReader(CSV)), dom);
		// The DOMResult was made without a node. After the conversion, getNode returns a Document
		// that holds the rows.
		Document doc = (Document) dom.getNode();
		assertEquals("Lee", doc.getElementsByTagName("name").item(0).getTextContent());

		StringWriter text = new StringWriter();
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(text);
		factory.newConvertToXML("CSV:first=yes").convert(new StreamSource(new StringReader(CSV)), new StAXResult(writer));
		// The stream writer buffers, so it is flushed before the StringWriter is read.
		writer.flush();
		assertTrue(text.toString().contains("<row><id>1</id><name>Lee</name></row>"), text.toString());

		StringWriter csv = new StringWriter();
		// A StAX stream reader is used as the source here, and converting it back to CSV must give
		// the CSV constant exactly.
		factory.newConvertFromXML("CSV:first=yes").convert(new StAXSource(XMLInputFactory.newInstance().createXMLStreamReader(
				new StringReader("<table><row><id>1</id><name>Lee</name></row></table>"))), new StreamResult(csv));
		assertEquals(CSV, csv.toString());
	}

	@Test
	void domResultKeepsAParentOutOfTheNamespaceItsFirstChildDeclares() throws Exception {
		Configuration cfg = new ConverterFactory().getConfiguration().getCopy();
		AdapterUrl url = (AdapterUrl) StUrl.newInstance("converter:html");
		AdapterBase adapter = AdapterMap.getAdapterInstance(url.getAdapterPrefix());
		adapter.setConfigUrl(url.getConfigPart());
		adapter.setConfiguration(cfg);
		DOMResult dom = new DOMResult();
		// A TO_XML job with the HTML adapter, writing to a DOMResult. As in FormatsTest, the CSV
		// parent gives only the direction.
		new Job(new ConverterImpl(ConverterImpl.TO_XML, "converter:CSV", cfg), Smart.createSmartSource(new StreamSource(new ByteArrayInputStream(
				"<html><head><title>t</title></head><body><div xmlns=\"urn:x\"><p>b</p></div></body></html>".getBytes(StandardCharsets.UTF_8)))),
				Smart.createSmartResult(dom), adapter, cfg, null, null);
		Document doc = (Document) dom.getNode();
		// body stays in the XHTML namespace, even though its first child div declares urn:x as the
		// default namespace.
		assertEquals("http://www.w3.org/1999/xhtml", doc.getElementsByTagName("body").item(0).getNamespaceURI());
		assertEquals("urn:x", doc.getElementsByTagName("div").item(0).getNamespaceURI());
	}

	@Test
	void staxEventWritersAndReadersCarryTheRows() throws Exception {
		ConverterFactory factory = new ConverterFactory();
		StringWriter text = new StringWriter();
		XMLEventWriter writer = XMLOutputFactory.newInstance().createXMLEventWriter(text);
		factory.newConvertToXML("CSV:first=yes").convert(new StreamSource(new StringReader("a,b\n1,2\n")), new StAXResult(writer));
		writer.flush();
		// The whole output is compared, so the event writer must get the XML declaration and no
		// indentation or line breaks between elements.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><table><row><a>1</a><b>2</b></row></table>", text.toString());

		StringWriter csv = new StringWriter();
		// Without first=yes, no header line is written. The row ends in CRLF even though the input
		// used LF.
		factory.newConvertFromXML("CSV").convert(new StAXSource(XMLInputFactory.newInstance().createXMLEventReader(
				new StringReader("<table><row><a>1</a><b>2</b></row></table>"))), new StreamResult(csv));
		assertEquals("1,2\r\n", csv.toString());
	}

	@Test
	void staxStreamReadersReportNamespaceDeclarationsInTheXmlnsNamespace() throws Exception {
		StringBuilder uris = new StringBuilder();
		// XMLStreamReader2XHandler turns the StAX reader's events into handler calls, and runToEnd
		// drives it to the end of the document.
		XMLStreamReader2XHandler sender = new XMLStreamReader2XHandler(XMLInputFactory.newInstance().createXMLStreamReader(
				new StringReader("<a xmlns:x=\"urn:x\" x:b=\"1\"/>")));
		sender.setXHandler(new XHandlerBase() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) {
				for (int i = 0; i < atts.getLength(); i++) {
					uris.append(atts.getQName(i)).append('=').append(atts.getURI(i)).append(' ');
				}
			}
		});
		sender.runToEnd();
		// The attributes arrive in this order: x:b in urn:x first, then the declaration xmlns:x as
		// an attribute in the xmlns namespace.
		assertEquals("x:b=urn:x xmlns:x=http://www.w3.org/2000/xmlns/ ", uris.toString());
	}

	@Test
	void messagesNameTheInputBySystemId(@TempDir Path dir) throws Exception {
		// A SEF file with an error on its third line. The sef converter reads it through a
		// StreamSource that holds only the file URI.
		Path sef = Files.write(dir.resolve("bad.sef"), ".VER 1.7\n.SETS\n850=[BEG,M\n".getBytes(StandardCharsets.UTF_8));
		String uri = sef.toUri().toString();
		Exception e = assertThrows(Exception.class, () -> new ConverterFactory().newConvertToXML("sef").convert(
				new StreamSource(uri), new StreamResult(new StringWriter())));
		// The message must start with the file's URI and the line number.
		assertTrue(e.getMessage().startsWith("The SEF file " + uri + ", line 3:"), e.getMessage());

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.appendChild(doc.createElement("table"));
		// A DOMSource with a system ID goes to a converter that reads a non-XML format. The
		// message must name the source by that ID.
		e = assertThrows(Exception.class, () -> new ConverterFactory().newConvertToXML("CSV").convert(
				new DOMSource(doc, "file:/in/table.xml"), new StreamResult(new StringWriter())));
		assertTrue(e.getMessage().contains("The source file:/in/table.xml supplies XML only"), e.getMessage());

		DOMResult dom = new DOMResult(null, "file:/out/table.xml");
		// A DOMResult with no node and a system ID goes to a converter that writes a non-XML
		// format. The message must name the result by its ID and must not name any javax class.
		e = assertThrows(Exception.class, () -> new ConverterFactory().newConvertFromXML("CSV").convert(
				new StreamSource(new StringReader("<table/>")), dom));
		assertTrue(e.getMessage().contains("The result file:/out/table.xml accepts XML only"), e.getMessage());
		assertFalse(e.getMessage().contains("javax."), e.getMessage());
	}

	@Test
	void indentingLeavesTheTextOfMixedContent() throws Exception {
		// PYX text that opens p, adds the text "ab " with a trailing space, then b and i each with
		// text, then closes p, all in CRLF lines.
		String pyx = "(p\r\n-ab \r\n(b\r\n-cd\r\n)b\r\n(i\r\n-ef\r\n)i\r\n)p\r\n";
		String xml = run(ConverterImpl.TO_XML, "pyx", pyx);
		// Mixed content is written without indentation inside p, so no whitespace is added between
		// the text and the child elements.
		assertTrue(xml.contains("<p>ab <b>cd</b><i>ef</i></p>"), xml);
		// Converting back must give the PYX text exactly, trailing space included.
		assertEquals(pyx, run(ConverterImpl.FROM_XML, "pyx", xml));

		String html = run(ConverterImpl.TO_XML, "html", "<html><head><title>t</title></head><body><p>ab <b>cd</b></p></body></html>");
		// The HTML converter must likewise leave p's text and inline element as they were.
		assertTrue(html.contains("<p>ab <b>cd</b></p>"), html);
	}
}
