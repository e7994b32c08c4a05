/*
 * Tests the metadata API's protocol, dialect, version and message listings for the EDI tables, and
 * checks that AdapterMap's comma and equals-sign lists agree with them. The ediDialect helper
 * walks Protocol.getProtocols() and is shared by the first three tests. A final test runs
 * AutoConfig on comma-separated text whose first field holds an apostrophe.
 */
package com.qualabex.xmlconverter.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.qualabex.xmlconverter.utilities.AdapterMap;
import com.qualabex.xmlconverter.utilities.Str;

/** What a client of the metadata API lists for the EDI standards tables that the converters ship. */
class MetadataTest {

	/**
	 * Searches only the dialects of the protocol named EDI and returns the first one whose name
	 * matches exactly.
	 */
	private static Dialect ediDialect(String name) {
		for (Protocol p : Protocol.getProtocols()) {
			if (p.getName().equals("EDI")) {
				for (Dialect d : p.getDialects()) {
					if (d.getName().equals(name)) {
						return d;
					}
				}
			}
		}
		// A missing dialect gives null, so assertNotNull reports it, or a later call on the result
		// fails.
		return null;
	}

	@Test
	void ediProtocolListsItsDialects() {
		Dialect x12 = ediDialect("X12");
		assertNotNull(x12);
		assertNotNull(ediDialect("EDIFACT"));
		// Each dialect must link back to the protocol that lists it.
		assertEquals("EDI", x12.getProtocol().getName());
		assertEquals(1, x12.getLicenseID());
	}

	@Test
	void x12ListsVersion004010AndItsPurchaseOrder() {
		Version v = ediDialect("X12").getVersion("004010");
		assertNotNull(v);
		Message m = v.getMessage("850");
		assertNotNull(m);
		assertEquals("Purchase Order", m.getDescription());
		// The version must list exactly one message, so any extra table entry under 004010 fails
		// the test.
		assertEquals(1, v.getMessages().length);
	}

	@Test
	void edifactListsDirectoryD96AAndItsOrders() {
		Version v = ediDialect("EDIFACT").getVersion("D96A");
		// The failure message shows every version EDIFACT lists, which helps when D96A is missing.
		assertNotNull(v, Arrays.toString(ediDialect("EDIFACT").getVersions()));
		Message m = v.getMessage("ORDERS");
		assertNotNull(m);
		assertEquals("Purchase order message", m.getDescription());
	}

	@Test
	void adapterMapListsVersionsAndMessages() throws Exception {
		// The version list is comma-separated, and the failure message shows all of it.
		assertTrue(Str.in(AdapterMap.getVersions("X12"), "004010", ','), AdapterMap.getVersions("X12"));
		// A message entry takes the form version=code=description, for example 004010=850=Purchase
		// Order.
		assertEquals("004010=850=Purchase Order", AdapterMap.getMessages("X12", "004010"));
		assertTrue(Str.in(AdapterMap.getVersions("EDIFACT"), "D96A", ','), AdapterMap.getVersions("EDIFACT"));
		assertEquals("D96A=ORDERS=Purchase order message", AdapterMap.getMessages("EDIFACT", "D96A"));
	}

	@Test
	void autoConfigReadsRowsAfterAnApostrophe() throws Exception {
		AutoConfig ac = AutoConfig.newAutoConfig("GENERIC");
		// The apostrophe in the first field must not stop examine from accepting the text or from
		// choosing the comma as the element separator.
		assertTrue(ac.examine("O'Brien,Dublin\nSmith,Paris\nJones,Rome\n".getBytes("UTF-8")));
		assertEquals(Character.valueOf(','), ac.getOption("element"));
	}
}
