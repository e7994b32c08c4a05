/*
 * Round-trips XML through each file format. run builds the adapter and Job the way
 * ConvertersTest's helper does, but reads and writes bytes so that binary formats pass unchanged.
 * writesItsFormatAndReadsItBack converts into a format and back, then looks for a substring. Other
 * tests check flat-file definitions, HTML character references, cutting of text by whole
 * characters, and comments that span several lines.
 */
package com.qualabex.xmlconverter.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.io.TempDir;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.qualabex.xmlconverter.Configuration;
import com.qualabex.xmlconverter.ConverterFactory;
import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.platform.Smart;
import com.qualabex.xmlconverter.utilities.AdapterMap;
import com.qualabex.xmlconverter.utilities.AdapterUrl;
import com.qualabex.xmlconverter.utilities.StUrl;

/**
 * Each converter that AdapterMap names writes XML of ours in its format and reads it back, run as
 * ConverterImpl runs it once the licence check has passed (see ConvertersTest).
 */
class FormatsTest {

	static byte[] run(int direction, String converter, byte[] input) throws Exception {
		Configuration cfg = new ConverterFactory().getConfiguration().getCopy();
		AdapterUrl url = (AdapterUrl) StUrl.newInstance("converter:" + converter);
		AdapterBase adapter = AdapterMap.getAdapterInstance(url.getAdapterPrefix());
		adapter.setConfigUrl(url.getConfigPart());
		adapter.setConfiguration(cfg);
		// The CSV parent gives only the direction; the adapter passed to Job does the converting.
		ConverterImpl parent = new ConverterImpl(direction, "converter:CSV", cfg);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Job(parent, Smart.createSmartSource(new StreamSource(new ByteArrayInputStream(input))),
				Smart.createSmartResult(new StreamResult(out)), adapter, cfg, null, null);
		// By the time out is read, the Job constructor has already run the conversion.
		return out.toByteArray();
	}

	/** Converts the data to XML by a flat file definition written to dir. */
	private static String flat(Path dir, String definition, String data) throws Exception {
		// The converter takes its definition by URL, so the definition goes to a file. file.toUri
		// gives the file: URL that follows "definition url=".
		Path file = Files.write(dir.resolve("definition.xml"), definition.getBytes(StandardCharsets.UTF_8));
		return new String(run(ConverterImpl.TO_XML, "ConvertToXML:definition url=" + file.toUri(),
				data.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	@Test
	void flatReadsRecordsByItsDefinition(@TempDir Path dir) throws Exception {
		// The quote attribute is the entity for a double quote, so the comma inside the quoted
		// value stays in customer instead of splitting it.
		String xml = flat(dir, "<definition root='orders'>"
				+ "<record name='order' separator=',' quote='&quot;'><field name='id'/><field name='customer'/></record>"
				+ "</definition>", "1,\"Smith, J\"\n2,Lee\n");
		// All whitespace is removed before comparing, so the quoted value is matched without the
		// space after its comma.
		assertTrue(xml.replaceAll("\\s+", "").contains(
				"<orders><order><id>1</id><customer>Smith,J</customer></order><order><id>2</id><customer>Lee</customer></order></orders>"), xml);
	}

	/**
	 * Holds two rows of two cells. "ab cd" has an inner space, so every format's round trip must
	 * keep spaces within a value.
	 */
	private static final String TABLE = "<table><row><c>ab cd</c><c>42</c></row><row><c>ef</c><c>7</c></row></table>";

	/**
	 * Each row reads converter|input XML|expected text, split on '|'. The expected text must
	 * appear after writing the format and reading it back. It may differ from the input, as it
	 * does in the binary and base64 rows.
	 */
	@ParameterizedTest(name = "{0}")
	@CsvSource(delimiter = '|', value = {
		"tab|" + TABLE + "|ab cd",
		"dotd|" + TABLE + "|ab cd",
		"dbase2|" + TABLE + "|ab cd",
		"dbase3|" + TABLE + "|ab cd",
		"dbase3plus|" + TABLE + "|ab cd",
		"dbase4|" + TABLE + "|ab cd",
		"dbase5|" + TABLE + "|ab cd",
		"dif|" + TABLE + "|ab cd",
		"sdi|" + TABLE + "|ab cd",
		"sylk|" + TABLE + "|ab cd",
		"rtf|" + TABLE + "|ab cd",
		"winwrite|" + TABLE + "|ab cd",
		"line|<root><line>ab cd</line><line>42</line></root>|<line>ab cd</line>",
		"pyx|<doc a='1'><p>ab cd</p></doc>|<p>ab cd</p>",
		"binary|<binary>48 49</binary>|4849",
		"base64|<base64>SGk=</base64>|SGk=",
		"winini|<ini><section name='s'><key name='k'>ab cd</key></section></ini>|ab cd",
		"html|<html><head><title>t</title></head><body><p>ab cd</p></body></html>|<p>ab cd</p>",
	})
	void writesItsFormatAndReadsItBack(String converter, String xml, String expected) throws Exception {
		byte[] native_ = run(ConverterImpl.FROM_XML, converter, xml.getBytes(StandardCharsets.UTF_8));
		String back = new String(run(ConverterImpl.TO_XML, converter, native_), StandardCharsets.UTF_8);
		// Each run of whitespace becomes one space, so indentation in the XML read back does not
		// matter, but the inner space of "ab cd" must still match.
		assertTrue(back.replaceAll("\\s+", " ").contains(expected), converter + ": " + back);
	}

	@Test
	void htmlWritesReferencesForCharactersItsEncodingLacks() throws Exception {
		// ISO-8859-1 has none of these characters, so each must become a decimal numeric reference
		// to its code point. The two-char pair in the attribute becomes one reference, not two.
		byte[] html = run(ConverterImpl.FROM_XML, "html:encoding=ISO-8859-1",
				"<html><body><p title='\uD834\uDD1E'>\u20AC \u041F\u0440\u0438\u0432\u0435\u0442 \u2713</p></body></html>".getBytes(StandardCharsets.UTF_8));
		// The expected text also shows the attribute written with double quotes, though the input
		// used single ones.
		assertEquals("<html><body><p title=\"&#119070;\">&#8364; &#1055;&#1088;&#1080;&#1074;&#1077;&#1090; &#10003;</p></body></html>",
				new String(html, StandardCharsets.ISO_8859_1));
	}

	@Test
	void fixedWidthsCountCharacters(@TempDir Path dir) throws Exception {
		// The first field is one character wide, and the data starts with one character made of
		// two Java chars. Widths count characters, so a takes the pair, b takes xyz and c takes
		// 12. Counting chars instead would split the pair.
		String xml = flat(dir, "<definition root='recs'><record name='r'>"
				+ "<field name='a' width='1'/><field name='b' width='3'/><field name='c' width='2'/></record>"
				+ "</definition>", "\uD834\uDD1Exyz12\n");
		assertTrue(xml.replaceAll("\\s+", "").contains("<r><a>\uD834\uDD1E</a><b>xyz</b><c>12</c></r>"), xml);
	}

	@Test
	void dbaseCutsValuesByWholeCharacters() throws Exception {
		// Seventy copies of a two-char pair make a value of 140 chars.
		String clefs = new String(new char[70]).replace("\0", "\uD834\uDD1E");
		byte[] dbf = run(ConverterImpl.FROM_XML, "dbase3",
				("<table><row><a>x</a><n>" + clefs + "</n></row></table>").getBytes(StandardCharsets.UTF_8));
		String back = new String(run(ConverterImpl.TO_XML, "dbase3", dbf), StandardCharsets.UTF_8);
		// The value read back must be its first 126 chars, which is 63 whole pairs. The cut falls
		// between pairs and leaves no half pair.
		assertTrue(back.contains("<n>" + clefs.substring(0, 126) + "</n>"), back);
	}

	@Test
	void dbaseNamesRepeatedAfterTheCutBecomeFieldN() throws Exception {
		// The two element names share their start and differ only in the last letter, which the
		// cut to a dBase field name removes.
		byte[] dbf = run(ConverterImpl.FROM_XML, "dbase3", ("<table><row><\u00DCn\u00EF\u00C7\u00F6d\u00E9X>1</\u00DCn\u00EF\u00C7\u00F6d\u00E9X>"
				+ "<\u00DCn\u00EF\u00C7\u00F6d\u00E9Y>2</\u00DCn\u00EF\u00C7\u00F6d\u00E9Y></row></table>").getBytes(StandardCharsets.UTF_8));
		String back = new String(run(ConverterImpl.TO_XML, "dbase3", dbf), StandardCharsets.UTF_8);
		// The first field keeps the cut name. The second field's cut name repeats it, so that
		// field is written as FIELD2, with type C and length 1 for the one-character values.
		assertTrue(back.replaceAll("\\s+", " ").contains("<field name=\"\u00DCn\u00EF\u00C7\u00F6d\" type=\"C\" length=\"1\"/> "
				+ "<field name=\"FIELD2\" type=\"C\" length=\"1\"/>"), back);
	}

	@Test
	void commentsOfSeveralLinesKeepTheMarkOnEachLine() throws Exception {
		// A comment with a line break gets the comment mark at the start of each line. Its second
		// line therefore stays a comment and is not read as a property named second.
		assertEquals("#first line\r\n#second=injected\r\nb=2\r\n", new String(run(ConverterImpl.FROM_XML, "javaprops",
				"<properties><!--first line\nsecond=injected--><property name='b'>2</property></properties>".getBytes(StandardCharsets.UTF_8)),
				StandardCharsets.UTF_8));
		// The same holds for INI files, whose comment mark is a semicolon, written before the
		// section.
		assertEquals(";c1\r\n;k2=injected\r\n[s]\r\nk=v\r\n", new String(run(ConverterImpl.FROM_XML, "winini",
				"<ini><!--c1\nk2=injected--><section name='s'><key name='k'>v</key></section></ini>".getBytes(StandardCharsets.UTF_8)),
				StandardCharsets.UTF_8));
	}
}
