/*
 * Feeds StAX parses through XMLStreamReaderToXQueryStreamReader into Serializer and checks the
 * text it writes. It also checks the output for an encoding that cannot hold every character, and
 * the message IDs and error codes of rejected parameters. params builds the parameter Properties
 * from alternating keys and values.
 */
package com.qualabex.xquery.serialize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualabex.xquery.stream.XMLStreamReaderToXQueryStreamReader;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.xml.stream.XMLInputFactory;

import org.junit.jupiter.api.Test;

/** Serialization of the engine's event streams as text. */
class SerializerTest {

	private static XQueryStreamReader stream(String xml) throws Exception {
		return new XMLStreamReaderToXQueryStreamReader(
				XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml)));
	}

	private static Properties params(String... keysAndValues) {
		Properties props = new Properties();
		// Keys and values are read in pairs, so an odd number of arguments throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		return props;
	}

	@Test
	void writesAStreamAsXml() throws Exception {
		String xml = "<?xml version='1.0'?><!--c--><o:orders xmlns:o='urn:o' date='2024'>"
				+ "<o:line qty='2'>a &amp; b &lt; c</o:line><x:y xmlns:x='urn:x'/><![CDATA[1<2]]><?pi data?></o:orders>";
		// With null parameters, the declaration is written with UTF-8, the CDATA section comes out
		// as escaped text, attributes get double quotes and the empty x:y element is self-closed.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!--c--><o:orders xmlns:o=\"urn:o\" date=\"2024\">"
				+ "<o:line qty=\"2\">a &amp; b &lt; c</o:line><x:y xmlns:x=\"urn:x\"/>1&lt;2<?pi data?></o:orders>",
				Serializer.serialize(stream(xml), null));
	}

	@Test
	void writesWhatTheEncodingCannotHoldAsCharacterReferences() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ISO-8859-1 can hold é but not the euro sign, which is written as &#x20AC; in both the
		// attribute and the content.
		Serializer.serialize(stream("<a b='\u00e9\u20ac'>\u00e9\u20ac</a>"), out, params("encoding", "ISO-8859-1"));
		assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a b=\"\u00e9&#x20AC;\">\u00e9&#x20AC;</a>",
				new String(out.toByteArray(), StandardCharsets.ISO_8859_1));
	}

	@Test
	void rejectsBadParametersWithTheirCodes() {
		// An unknown method value gives message ID SER0016 and error code SEPM0016, while an
		// unknown encoding gives SER0003 and SESU0007.
		XQueryException e = assertThrows(XQueryException.class,
				() -> Serializer.serialize(stream("<a/>"), params("method", "json")));
		assertEquals("SER0016", e.getMessageID());
		assertEquals("SEPM0016", e.getXQueryErrorCode().getLocalPart());
		assertTrue(e.getMessage().endsWith("Invalid value 'json' for the serialization parameter 'method'."), e.getMessage());
		e = assertThrows(XQueryException.class,
				() -> Serializer.serialize(stream("<a/>"), params("encoding", "no-such-encoding")));
		assertEquals("SER0003", e.getMessageID());
		assertEquals("SESU0007", e.getXQueryErrorCode().getLocalPart());
	}
}
