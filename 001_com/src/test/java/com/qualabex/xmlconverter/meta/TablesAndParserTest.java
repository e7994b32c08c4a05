/*
 * Tests the SEF editor's back end. ConverterParser reports through an ICallback when its input is
 * not EDI, and ConverterRunner can convert twice in a row. Every dialect and version that PDSCache
 * lists must load a non-empty segment table. One segment definition is checked against the exact
 * text that PDSCache returns.
 */
package com.qualabex.xmlconverter.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.qualabex.xmlconverter.sefeditor.ConverterParser;
import com.qualabex.xmlconverter.sefeditor.ConverterRunner;
import com.qualabex.xmlconverter.sefeditor.ICallback;
import com.qualabex.xmlconverter.sefeditor.PDSCache;
import com.qualabex.xmlconverter.utilities.Str;

/** The SEF editor's back end: its parser's packets, and the tables behind every dialect and version it lists. */
class TablesAndParserTest {

	@Test
	void sefEditorParserSendsTheFatalErrorOfInputThatIsNotEdi(@TempDir Path dir) throws Exception {
		// The input is two CRLF-ended CSV rows, so the parse as EDI cannot succeed.
		Path csv = Files.write(dir.resolve("a.csv"), "id,name\r\n1,Lee\r\n".getBytes(StandardCharsets.US_ASCII));
		List<String> packets = new ArrayList<String>();
		// The callback keeps the text of each packet in arrival order and ignores the token type.
		new ConverterParser(new ICallback() {
			public long getID() {
				return 1;
			}

			public void parserCallback(long tokenType, char[] chars, int nchars) {
				packets.add(new String(chars, 0, nchars));
			}
		}).runParser(csv.toUri().toString(), "EDI", null);
		// The packets are joined so the checks can look at order across packet boundaries.
		String all = String.join("", packets);
		assertTrue(all.startsWith("A"), all);
		// The text DDEF0152 must appear after the first H, which checks order as well as presence.
		assertTrue(all.contains("H") && all.indexOf("DDEF0152") > all.indexOf('H'), all);
	}

	@Test
	void sefEditorRunnerConvertsAgainAfterItsFirstRun(@TempDir Path dir) throws Exception {
		Path csv = Files.write(dir.resolve("a.csv"), "id,name\r\n1,Lee\r\n".getBytes(StandardCharsets.US_ASCII));
		ConverterRunner runner = new ConverterRunner();
		runner.runToXmlWithBackmapping(csv.toUri().toString(), "CSV:first=yes", dir.resolve("1.xml").toUri().toString());
		// The second run reuses the same runner, so any state left over from the first run would
		// show up in 2.xml.
		runner.runToXmlWithBackmapping(csv.toUri().toString(), "CSV:first=yes", dir.resolve("2.xml").toUri().toString());
		String xml = new String(Files.readAllBytes(dir.resolve("2.xml")), StandardCharsets.UTF_8);
		assertTrue(xml.contains("<name>Lee</name>"), xml);
	}

	/**
	 * Covers every pair that PDSCache lists, and each failure names the dialect and version that
	 * failed.
	 */
	@Test
	void everyListedDialectAndVersionHasItsTables() throws Exception {
		for (String dialect : Str.split(PDSCache.getDialects(), ',')) {
			for (String version : Str.split(PDSCache.getVersions(dialect), ',')) {
				// Splitting keeps empty entries, as in a,,c, so empty version names are skipped
				// here.
				if (version.length() > 0) {
					PDSCache cache = PDSCache.createPDSCache(dialect, version);
					assertTrue(cache.getSegments().length() > 0, dialect + " " + version);
				}
			}
		}
		assertEquals("FLATFILE=ROWS=Comma-separated rows", PDSCache.createPDSCache("GENERIC", "FLATFILE").getMessages());
		// Each row holds a dialect name, a version and the expected name of that version's first
		// message.
		String[][] expected = { { "EDIGAS", "4.0", "NOMINT" }, { "IATA", "D02B", "PAXLST" }, { "NCPDP", "010006", "NEWRX" },
				{ "GENERIC", "TEMPLATE", "ORDER" } };
		for (String[] e : expected) {
			// The last dialect whose name matches wins, and if none matches, d stays null and the
			// call below throws.
			Dialect d = null;
			for (Protocol p : Protocol.getProtocols()) {
				for (Dialect each : p.getDialects()) {
					if (each.getName().equals(e[0])) {
						d = each;
					}
				}
			}
			Version v = d.getVersion(e[1]);
			assertEquals(e[2], v.getMessages()[0].getName(), e[0]);
		}
	}

	/**
	 * Asks for the UNT segment of IATA D02B and expects its two mandatory elements and its text
	 * entry in one string.
	 */
	@Test
	void iataMessageTrailerFindsItsElements() throws Exception {
		assertEquals(".SEGS\nUNT=[0074,M][0062,M]\n.TEXT,SEGS\nUNT,0,Message trailer\n",
				PDSCache.createPDSCache("IATA", "D02B").getSegmentDefinition("UNT", null, true));
	}
}
