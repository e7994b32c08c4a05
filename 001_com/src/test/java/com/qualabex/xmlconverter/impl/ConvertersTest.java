/*
 * Drives the converters through ConverterFactory. For converters behind the licence check, it uses
 * runBehindLicenceCheck instead, which builds the adapter and the Job directly. Each test converts
 * one way and back. For CSV it compares exact text; for JSON and properties it compares parsed
 * values, so layout and key order may change between input and output.
 */
package com.qualabex.xmlconverter.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

import com.qualabex.xmlconverter.Configuration;
import com.qualabex.xmlconverter.ConverterFactory;
import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.exception.ConverterLicenseException;
import com.qualabex.xmlconverter.org.json.JSONObject;
import com.qualabex.xmlconverter.platform.Smart;
import com.qualabex.xmlconverter.utilities.AdapterMap;
import com.qualabex.xmlconverter.utilities.AdapterUrl;
import com.qualabex.xmlconverter.utilities.StUrl;

/** The converters through the API, and, behind the licence check, the licensed ones. */
class ConvertersTest {

	/**
	 * Runs a converter the way ConverterImpl does once its licence check has passed: the adapter
	 * from AdapterMap, its configuration string, then a Job. The CSV converter, which needs no
	 * licence, is the parent that gives the job its direction.
	 */
	private static String runBehindLicenceCheck(int direction, String converter, String input) throws Exception {
		// The adapter and the Job share this one configuration, taken as a copy from a fresh
		// factory.
		Configuration cfg = new ConverterFactory().getConfiguration().getCopy();
		// The "converter:" prefix is added so that StUrl parses the text as a converter URL. If
		// StUrl returns some other kind, the cast throws ClassCastException.
		AdapterUrl url = (AdapterUrl) StUrl.newInstance("converter:" + converter);
		// The prefix picks the adapter from AdapterMap. The rest of the text, such as
		// root=doc:attr=@ further down, is handed to the adapter as its settings.
		AdapterBase adapter = AdapterMap.getAdapterInstance(url.getAdapterPrefix());
		adapter.setConfigUrl(url.getConfigPart());
		adapter.setConfiguration(cfg);
		ConverterImpl parent = new ConverterImpl(direction, "converter:CSV", cfg);
		StringWriter out = new StringWriter();
		// The conversion runs inside the Job constructor, since nothing else is called before the
		// writer is read.
		new Job(parent, Smart.createSmartSource(new StreamSource(new StringReader(input))),
				Smart.createSmartResult(new StreamResult(out)), adapter, cfg, null, null);
		return out.toString();
	}

	@Test
	void csvConvertsBothWaysThroughTheApi() throws Exception {
		ConverterFactory factory = new ConverterFactory();
		StringWriter xml = new StringWriter();
		factory.newConvertToXML("converter:CSV:first=yes").convert(
				new StreamSource(new StringReader("id,name\r\n1,\"Smith, J\"\r\n2,Lee\r\n")), new StreamResult(xml));
		assertTrue(xml.toString().contains("<row>"), xml.toString());
		assertTrue(xml.toString().contains("<name>Smith, J</name>"), xml.toString());
		StringWriter csv = new StringWriter();
		factory.newConvertFromXML("converter:CSV:first=yes").convert(
				new StreamSource(new StringReader(xml.toString())), new StreamResult(csv));
		assertEquals("id,name\r\n1,\"Smith, J\"\r\n2,Lee\r\n", csv.toString());
	}

	@Test
	void csvReadsUtf32LittleEndianInputByItsByteOrderMark() throws Exception {
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		// These four bytes are the UTF-32LE byte order mark. The stream carries no encoding, so
		// the converter must find UTF-32LE from the mark to read the rows.
		in.write(new byte[] { (byte) 0xFF, (byte) 0xFE, 0, 0 });
		in.write("id,name\r\n1,Lee\r\n".getBytes(Charset.forName("UTF-32LE")));
		StringWriter xml = new StringWriter();
		new ConverterFactory().newConvertToXML("converter:CSV:first=yes").convert(
				new StreamSource(new ByteArrayInputStream(in.toByteArray())), new StreamResult(xml));
		assertTrue(xml.toString().contains("<name>Lee</name>"), xml.toString());
	}

	@Test
	void licensedConverterEndsInTheNoLicenceMessage() {
		// The factory refuses when the converter is created, before any convert call.
		ConverterLicenseException e = assertThrows(ConverterLicenseException.class,
				() -> new ConverterFactory().newConvertToXML("converter:JSON"));
		assertTrue(e.getMessage().contains("no license"), e.getMessage());
	}

	@Test
	void jsonConvertsToXmlAndBack() throws Exception {
		// The JSON holds a number, a boolean, a two-item array and a string with a less-than sign.
		// The round trip therefore covers each value type and the escaping.
		String json = "{\"order\":{\"id\":7,\"paid\":true,\"items\":[\"pen\",\"ink\"],\"note\":\"a < b\"}}";
		String xml = runBehindLicenceCheck(ConverterImpl.TO_XML, "JSON", json);
		assertTrue(xml.contains("<items>pen</items>"), xml);
		assertTrue(xml.contains("a &lt; b"), xml);
		String back = runBehindLicenceCheck(ConverterImpl.FROM_XML, "JSON", xml);
		// similar compares the two JSON values by content, so key order and spacing in the text
		// that comes back do not matter.
		assertTrue(new JSONObject(json).similar(new JSONObject(back)), back);
	}

	@Test
	void jsonTopLevelKeysWrittenAsRootAttributesConvertBack() throws Exception {
		String json = "{\"@id\":\"a1\",\"name\":\"pen\"}";
		// With attr=@, a key that starts with @ becomes an attribute, here id on the root element
		// named doc. Converting back must turn it into the same key.
		String xml = runBehindLicenceCheck(ConverterImpl.TO_XML, "JSON:root=doc:attr=@", json);
		assertTrue(xml.contains("<doc id=\"a1\">"), xml);
		String back = runBehindLicenceCheck(ConverterImpl.FROM_XML, "JSON:root=doc:attr=@", xml);
		assertTrue(new JSONObject(json).similar(new JSONObject(back)), back);
	}

	@Test
	void jsonArrayAfterALineBreakConvertsToXml() throws Exception {
		// The line break comes before a top-level array rather than an object.
		String xml = runBehindLicenceCheck(ConverterImpl.TO_XML, "JSON", "\n[\"pen\",\"ink\"]");
		assertTrue(xml.contains("pen") && xml.contains("ink"), xml);
	}

	@Test
	void javaPropertiesConvertToXmlAndBack() throws Exception {
		// In properties syntax these escapes make path's value C:\temp. Its colon and backslash
		// must be escaped again by the writer.
		String props = "greeting=Hello, world\npath=C\\:\\\\temp\n";
		String xml = runBehindLicenceCheck(ConverterImpl.TO_XML, "javaprops", props);
		String back = runBehindLicenceCheck(ConverterImpl.FROM_XML, "javaprops", xml);
		Properties expected = new Properties();
		// Both texts are loaded as Properties, so the comparison covers names and values, not
		// escaping, order or comment lines.
		expected.load(new StringReader(props));
		Properties actual = new Properties();
		actual.load(new StringReader(back));
		assertEquals(expected, actual, xml + "\n" + back);
	}

	@Test
	void javaPropertiesEndingInABackslashConvertToXml() throws Exception {
		// The Java literal is a=b followed by a single backslash at the very end of the input. In
		// properties syntax that starts a continuation line that never comes, yet the value must
		// still be b and the document must be closed.
		String xml = runBehindLicenceCheck(ConverterImpl.TO_XML, "javaprops", "a=b\\");
		assertTrue(xml.contains("name=\"a\">b</property>") && xml.contains("</properties>"), xml);
	}
}
