/*
 * Infers an AL3 configuration by running the EDI-to-XML converter over sample bytes and discarding
 * the XML. A listener records the interchange start and end segments, the message name and header
 * segment, the message structure as SEF text, and each code value the converter did not recognise.
 * After examine, getSEF prints a SEF document from those fields, extending each recorded code list
 * with the matching repository table and giving each code a description line.
 */
package com.qualabex.xmlconverter.adapter.edi.al3;

import com.qualabex.xmlconverter.ConvertToXML;
import com.qualabex.xmlconverter.ConverterFactory;
import com.qualabex.xmlconverter.adapter.edi.Details;
import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIConverterListener;
import com.qualabex.xmlconverter.adapter.edi.MessageDefinition;
import com.qualabex.xmlconverter.adapter.edi.repos.Repository;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.AutoConfig;
import com.qualabex.xmlconverter.meta.Helpers;
import com.qualabex.xmlconverter.meta.SegmentDetails;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.NullOutputStream;
import com.qualabex.xmlconverter.utilities.SefHelpers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class AL3AutoConfig extends AutoConfig {
	/**
	 * Runs examine on one fixed sample file and prints the SEF to standard output; load and
	 * conversion errors are only printed.
	 */
	public static void main(String[] args) {
		try {
			AL3AutoConfig gas = new AL3AutoConfig();
			byte[] bbuf = Helpers.loadFile("C:/dxsi/ddxmlc/testing/Adapters/EDI/input/autonest1.al3", -1);
			gas.examine(bbuf);
			PrintWriter pw = new PrintWriter(System.out, true);
			gas.getSEF(pw);
		} catch (ConverterException ce) {
			ce.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	private String m_is;
	private String m_ie;
	private String m_ms;
	private String m_sets;
	private String m_msg;

	/**
	 * Maps element name to unrecognised values. Both the map and the sets are sorted, so getSEF
	 * prints elements and codes in ascending order.
	 */
	private TreeMap<String, TreeSet<String>> m_codes;

	public AL3AutoConfig() {
		super();
		m_codes = new TreeMap<>();
		m_is = null;
		m_ie = null;
		m_ms = null;
		m_sets = null;
		m_msg = null;
	}

	public int getSampleSize() {
		// Return a "good" default value for the number of samples to be examined
		// by this AutoConfig class:
		return -1;
	}

	public boolean examine(byte[] asBytes) throws ConverterException {
		// Only m_ie is reset, so success means an interchange end was reached in this sample.
		// Other fields keep values from an earlier call until the listener overwrites them.
		m_ie = null;

		ConverterFactory cf = new ConverterFactory();
		ConvertToXML c2x = cf.newConvertToXML("EDI:tbl=yes:intra=yes:group=always:" + "loopnames=yes:reorder=nest");
		EDIConverterListener ecl = new AL3Listener();
		c2x.getConfiguration().setConverterListener(ecl);

		InputStream is = new ByteArrayInputStream(asBytes);
		StreamSource ss = new StreamSource(is);
		NullOutputStream nos = new NullOutputStream();
		StreamResult sr = new StreamResult(nos);
		c2x.convert(ss, sr);

		return m_ie != null;
	}

	public void getSEF(PrintWriter pw) {
		pw.println(".VER 1.61");
		pw.println(".INI");
		pw.println(m_msg + ",,1.0,AL3," + m_msg + ",ACORD/AL3 " + m_msg + " File");
		pw.println(".PRIVATE Stylus XML Converter");
		pw.println(".URL converter:EDI:dialect=AL3:tbl=yes:intra=yes:group=always:"
				+ "loopnames=yes:reorder=nest:message=" + m_msg + ":is=" + m_is + ":ie=" + m_ie + ":ms=" + m_ms);
		pw.println(".PUBLIC");
		pw.println(".STD ,FX");

		pw.print(m_sets);

		if (m_codes.size() > 0) {
			pw.println(".CODES");
			for (Map.Entry<String, TreeSet<String>> codelist : m_codes.entrySet()) {
				Bag bag = null;
				try {
					// A missing or unreadable table counts as no table, so only the recorded
					// values are listed.
					bag = Repository.getVersionedTable("ATB-" + AL3.AL3_VERSION + "-" + codelist.getKey());
				} catch (IOException ioe) {
					bag = null;
				}
				if (bag != null) codelist.getValue().addAll(bag.keySet());
				pw.print(codelist.getKey());
				boolean first = true;
				for (String code : codelist.getValue()) {
					// Prints '=' before the first code and ',' between later ones, for example
					// X=A,B.
					pw.print(first ? '=' : ',');
					pw.print(code);
					first = false;
				}
				pw.println();
			}

			pw.println(".TEXT,ELMS");
			for (Map.Entry<String, TreeSet<String>> codelist : m_codes.entrySet()) {
				Bag bag = null;
				try {
					bag = Repository.getVersionedTable("ATB-" + AL3.AL3_VERSION + "-" + codelist.getKey());
				} catch (IOException ioe) {
					bag = null;
				}
				// Merging a second time adds nothing because the set ignores duplicates; the table
				// is looked up again for its descriptions.
				if (bag != null) codelist.getValue().addAll(bag.keySet());
				for (String code : codelist.getValue()) {
					String words = (bag == null) ? null : bag.get(code);
					// A code with no table text gets the code itself in question marks, for
					// example ?A?.
					if (words == null) words = '?' + code + '?';
					pw.println(codelist.getKey() + "~" + code + "~1~0,0,"
							+ SefHelpers.carefulSefCp1252Escaper(words, ""));
				}
			}
		}
	}

	class AL3Listener implements EDIConverterListener {
		/**
		 * All three callbacks rethrow, so any warning or error aborts the conversion and
		 * propagates out of examine.
		 */
		public void warning(ConverterException ce) throws ConverterException {
			throw ce;
		}

		public void error(ConverterException ce) throws ConverterException {
			throw ce;
		}

		public void fatalError(ConverterException ce) throws ConverterException {
			throw ce;
		}

		public String unknownCodelistValue(String segment, int pos, int sub, int tri, int rep, String element,
				String item) {
			// Stores the value under its element name for the code sections and hands an empty
			// string back to the converter.
			TreeSet<String> set = m_codes.get(element);
			if (set == null) {
				set = new TreeSet<>();
				m_codes.put(element, set);
			}
			set.add(item);
			return "";
		}

		public int invalidCharacter(char chr, String coding) {
			return -1;
		}

		public void startInterchange(SegmentDetails details) throws Exception {
			// Input whose dialect is not AL3 ends examine with an exception.
			if (!"AL3".equals(details.getDialect())) throw new ConverterException("Not AL3");
			m_is = details.getSegment();
		}

		public void endInterchange(SegmentDetails details) throws Exception {
			m_ie = details.getSegment();
		}

		public void startMessage(SegmentDetails details) throws Exception {
			Dialect di = ((Details) details).getDialectInstance();
			// Prefers the definition the AL3 dialect inferred from the data and falls back to its
			// configured one. The casts require these exact AL3 and Details types.
			MessageDefinition md = ((AL3) di).getInferred();
			if (md == null) md = di.getMessageDefinition();
			m_sets = md.toSEFFormat(di.getFirstMessage(), di).toString();
			m_msg = details.getTransactionSet();
			m_ms = details.getSegment();
		}

		public void endMessage(SegmentDetails details) throws Exception {
		}

		public void startGroup(SegmentDetails details) throws Exception {
		}

		public void endGroup(SegmentDetails details) throws Exception {
		}

		public void processSegment(SegmentDetails details) throws Exception {
		}
	}
}
