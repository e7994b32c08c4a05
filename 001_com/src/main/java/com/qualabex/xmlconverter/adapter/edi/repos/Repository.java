package com.qualabex.xmlconverter.adapter.edi.repos;

import com.qualabex.xmlconverter.adapter.edi.MessageDefinition;
import com.qualabex.xmlconverter.adapter.edi.SegmentDefinition;
import com.qualabex.xmlconverter.adapter.sef.SEFParserException;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.PdsFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

/**
 * The EDI standards repository: the tables of all dialects, read from PDS files.
 *
 * A table name starts with the dialect's repository code ("XSB-004010" is an X12 segment table),
 * and the tables of one code are the entries of one PDS file named by that letter, found by
 * PdsFile in the usual places (first the resource com/qualabex/xmlconverter/library/X.pds).
 * The second letter of a name tells the kind of table; message structures ('G') and segment
 * tables ('S') are stored compiled, all others as text.
 */
public class Repository {

	//////////
	// Fields
	//////////

	/** The PDS files opened so far, by repository code. */
	private static final Map<String, PdsFile> s_pdsFiles = new HashMap<String, PdsFile>();

	/** The extensions read so far, by the URL of their SEF file. */
	private static final Map<String, Extender> s_extenders = new HashMap<String, Extender>();

	/////////
	// Ctors
	/////////

	private Repository() {
	}

	/*
	 * Operations
	 */

	/**
	 * Reads a table. A text table comes back as its rows. A compiled message structure comes
	 * back as a Bag holding the MessageDefinition under "$MD", and a compiled segment table as a
	 * Bag holding the map from segment name to SegmentDefinition under "$SD".
	 * @param name the table name, for example "XEB-004010" or "XTB-ALL-355"
	 * @return a new Bag, or null if the repository has no such table
	 * @throws IOException if the PDS file of the name's code cannot be found or read
	 */
	public static Bag getVersionedTable(String name) throws IOException {
		PdsFile pds = getPdsFile(name);
		int idx = pds.getPdsIndex(name);
		if (idx < 0)
			return null;
		Bag bag = new Bag();
		if (!pds.isBinaryData(idx)) {
			InputStream in = pds.getInputStream(idx);
			try {
				bag.load(in);
			} finally {
				in.close();
			}
		} else if (name.charAt(1) == 'G') {
			bag.put("$MD", new MessageDefinition(pds.getBinaryData(idx)));
		} else {
			bag.put("$SD", SegmentDefinition.convertBinaryToMap(pds.getBinaryData(idx)));
		}
		return bag;
	}

	/**
	 * True if the repository has the table.
	 * @throws IOException if the PDS file of the name's code cannot be found
	 */
	public static boolean hasVersionedTable(String name) throws IOException {
		return getPdsFile(name).getPdsIndex(name) >= 0;
	}

	/**
	 * Returns the extension of the repository that an SEF file defines.
	 * @param url the SEF file
	 * @param shared true to read each SEF file once and hand out the same Extender for it
	 *            afterwards, so that the repository connections made for it are shared as well;
	 *            false to read the file again
	 * @throws SEFParserException if the SEF file cannot be read or parsed
	 */
	public static Extender getExtender(String url, boolean shared) throws SEFParserException {
		if (!shared)
			return Extender.createExtender(new StreamSource(url));
		synchronized (s_extenders) {
			Extender extender = s_extenders.get(url);
			if (extender == null) {
				extender = Extender.createExtender(new StreamSource(url));
				s_extenders.put(url, extender);
			}
			return extender;
		}
	}

	/**
	 * Returns the PDS file that holds the tables of the name's repository code, opening it on
	 * first use.
	 */
	private static PdsFile getPdsFile(String name) throws IOException {
		String code = name.substring(0, 1);
		synchronized (s_pdsFiles) {
			PdsFile pds = s_pdsFiles.get(code);
			if (pds == null) {
				pds = new PdsFile(code);
				s_pdsFiles.put(code, pds);
			}
			return pds;
		}
	}

} // end class Repository
