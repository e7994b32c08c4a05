package com.qualabex.xmlconverter.adapter.dbase;

import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.XHandler;
import com.qualabex.xmlconverter.interfaces.XHandlerBase;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 *	dBase Table Adapter, the base of the adapters of each dBase version
 * <p>
 * A dBase table (.dbf) becomes a table element that first describes the fields and then holds
 * one row element per record, with one child per field named after the field:
 * <pre>&lt;table&gt;
 * &lt;fields&gt;
 * &lt;field name="NAME" type="C" length="20"/&gt;
 * &lt;field name="PRICE" type="N" length="8" decimals="2"/&gt;
 * &lt;/fields&gt;
 * &lt;row&gt;&lt;NAME&gt;Smith&lt;/NAME&gt;&lt;PRICE&gt;12.50&lt;/PRICE&gt;&lt;/row&gt;
 * ...
 *&lt;/table&gt;</pre>
 * Version 2 reads and writes the dBase II layout (a header of 521 bytes with up to 32 field
 * descriptors of 16 bytes); the other versions read and write the layout of dBase III and later
 * (a header of 32 bytes, field descriptors of 32 bytes, version byte 3). Reading takes either
 * layout, whatever the version of the adapter. Values are read as the text stored: character
 * fields lose their trailing blanks, all other fields their leading and trailing blanks. Memo
 * fields give the block number kept in the table; the memo texts of the .dbt file are not read.
 * Records marked as deleted are left out unless the "deleted" parameter is set; then they
 * carry deleted="yes".
 * <p>
 * Writing takes the fields from the fields element (type C, length 0 and decimals 0 where
 * not given), or, without one, makes one character field per value of the longest row, named
 * after the children of the first row (cut to 10 bytes; FIELDn where a name is missing or
 * repeated). A field of length 0 gets the length of its longest value (1 to 254 bytes). The
 * children of a row fill the fields in order, whatever their names; numeric (N, F) values are
 * aligned to the right, all others to the left, and values longer than their field are cut. A
 * row whose deleted attribute is true is written as deleted. The header gets today's date;
 * a table that has more fields, longer records or more records than the version allows is
 * refused.
 */
public abstract class dBase extends AdapterBase {

	/**
	 * @param version Version, 2 to 5: 2 uses the dBase II layout, the others that of dBase III
	 * @param maxFields Most fields of a table
	 * @param maxRecordLength Most bytes of a record, with its deleted flag
	 * @param maxRecords Most records of a table
	 */
	protected dBase(int version, int maxFields, int maxRecordLength, int maxRecords) {
		m_version = version;
		m_maxFields = maxFields;
		m_maxRecordLength = maxRecordLength;
		m_maxRecords = maxRecords;
	}

	private final int m_version;
	private final int m_maxFields;
	private final int m_maxRecordLength;
	private final int m_maxRecords;

	/** Size of the dBase II header */
	private static final int HEADER2 = 521;
	/** End of the field descriptors */
	private static final int END_OF_FIELDS = 0x0D;
	/** End of the records */
	private static final int END_OF_FILE = 0x1A;

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getExtensions()
	 */
	public String getExtensions() {
		return "dbf";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getNativeEncodingString()
	 */
	public String getNativeEncodingString() {
		return "UTF-8";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#requiresBinarySource()
	 */
	public boolean requiresBinarySource() {
		return true;
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#requiresBinaryResult()
	 */
	public boolean requiresBinaryResult() {
		return true;
	}

	/**
	 * Character set of the values: the "encoding" parameter, else UTF-8.
	 */
	private Charset getCharset() {
		String encoding = getAdapterParam("encoding");
		return Charset.forName(Is.isEmpty(encoding) ? getNativeEncodingString() : encoding);
	}

	/**
	 *	Field descriptor
	 */
	private static class Field {
		String name;
		char type;
		int length;
		int decimals;

		Field(String name, char type, int length, int decimals) {
			this.name = name;
			this.type = type;
			this.length = length;
			this.decimals = decimals;
		}

		/** Numbers are aligned to the right */
		boolean isNumeric() {
			return type == 'N' || type == 'F';
		}
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#initToXml(XWriter)
	 */
	protected void initToXml(XWriter writer) {
		m_cursor = new DBaseCursor(writer);
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#next
	 */
	public boolean next() throws Exception {
		return m_cursor.next();
	}

	private DBaseCursor m_cursor;

	/**
	 *	Cursor used to read the records
	 */
	private class DBaseCursor {
		private XWriter m_xw;
		private InputStream m_in;
		private Charset m_charset;
		private boolean m_bof = true;
		private boolean m_eof = false;
		private boolean m_deleted;
		/** Bytes read so far */
		private int m_position = 0;
		private List<Field> m_fields = new ArrayList<Field>();
		private String[] m_names;
		/** Records left, as the header gives them */
		private long m_records;
		private byte[] m_record;
		private String m_name_table;
		private String m_name_fields;
		private String m_name_field;
		private String m_name_row;
		private String m_name_name;
		private String m_name_type;
		private String m_name_length;
		private String m_name_decimals;
		private String m_name_deleted;

		DBaseCursor(XWriter xw) {
			m_xw = xw;
			m_deleted = Is.isTrue(getAdapterParam("deleted"));
			m_name_table = getNameTable().internString("table");
			m_name_fields = getNameTable().internString("fields");
			m_name_field = getNameTable().internString("field");
			m_name_row = getNameTable().internString("row");
			m_name_name = getNameTable().internString("name");
			m_name_type = getNameTable().internString("type");
			m_name_length = getNameTable().internString("length");
			m_name_decimals = getNameTable().internString("decimals");
			m_name_deleted = getNameTable().internString("deleted");
		}

		/**
		 * The first call reads the header and writes the fields; each later call writes one
		 * record.
		 */
		public boolean next() throws Exception {
			if (m_eof) {
				return false;
			}
			if (m_bof) {
				m_bof = false;
				m_charset = getCharset();
				m_in = new BufferedInputStream(getSourceAsByteStream());
				readHeader();
				m_xw.startElement(m_name_table);
				m_xw.startElement(m_name_fields);
				m_names = new String[m_fields.size()];
				for (int i = 0; i < m_names.length; i++) {
					Field f = m_fields.get(i);
					m_names[i] = getNameTable().fixNCName(f.name);
					m_xw.startElement(m_name_field);
					m_xw.attribute(m_name_name, f.name);
					m_xw.attribute(m_name_type, String.valueOf(f.type));
					m_xw.attribute(m_name_length, Integer.toString(f.length));
					if (f.decimals != 0) {
						m_xw.attribute(m_name_decimals, Integer.toString(f.decimals));
					}
					m_xw.endElement();
				}
				m_xw.endElement();
				return true;
			}
			for (;;) {
				if (m_records <= 0 || !readRecord()) {
					m_xw.leave(0);
					m_eof = true;
					return true;
				}
				m_records--;
				boolean deleted = m_record[0] == '*';
				if (deleted && !m_deleted) {
					continue;
				}
				m_xw.startElement(m_name_row);
				if (deleted) {
					m_xw.attribute(m_name_deleted, "yes");
				}
				int offset = 1;
				for (int i = 0; i < m_names.length; i++) {
					Field f = m_fields.get(i);
					m_xw.startElement(m_names[i]);
					m_xw.characters(value(f, offset));
					m_xw.endElement();
					offset += f.length;
				}
				m_xw.endElement();
				return true;
			}
		}

		/**
		 * Reads the header up to the first record.
		 */
		private void readHeader() throws IOException {
			int version = read();
			int recordLength;
			int headerLength;
			if (version == 2) {
				byte[] h = readBytes(7);
				m_records = u16(h, 0);
				recordLength = u16(h, 5);
				headerLength = HEADER2;
				// Up to 32 descriptors of 16 bytes: name (11), type, length, address (2), decimals
				for (int i = 0; i < 32; i++) {
					byte[] d = readBytes(16);
					if (d[0] == END_OF_FIELDS) {
						break;
					}
					m_fields.add(new Field(name(d), (char) (d[11] & 0xFF), d[12] & 0xFF, d[15] & 0xFF));
				}
			} else if (version != -1 && (version & 7) == 3) {
				byte[] h = readBytes(31);
				m_records = u32(h, 3);
				headerLength = u16(h, 7);
				recordLength = u16(h, 9);
				// Descriptors of 32 bytes: name (11), type, address (4), length, decimals, reserved
				while (m_position + 32 <= headerLength) {
					int first = read();
					if (first == END_OF_FIELDS) {
						break;
					}
					byte[] d = readBytes(31);
					byte[] all = new byte[32];
					all[0] = (byte) first;
					System.arraycopy(d, 0, all, 1, 31);
					m_fields.add(new Field(name(all), (char) (all[11] & 0xFF), all[16] & 0xFF, all[17] & 0xFF));
				}
			} else {
				throw bad();
			}
			int length = 1;
			for (Field f : m_fields) {
				length += f.length;
			}
			if (length > recordLength || m_position > headerLength) {
				throw bad();
			}
			while (m_position < headerLength) {
				if (read() == -1) {
					throw bad();
				}
			}
			m_record = new byte[recordLength];
		}

		/**
		 * Reads one record.
		 * @return false at the end of the records
		 */
		private boolean readRecord() throws IOException {
			int first = read();
			if (first == -1 || first == END_OF_FILE) {
				return false;
			}
			m_record[0] = (byte) first;
			readFully(m_record, 1, m_record.length - 1);
			return true;
		}

		/**
		 * The text of a field: character fields lose their trailing blanks, others their leading
		 * and trailing blanks.
		 */
		private String value(Field f, int offset) {
			int start = offset;
			int end = offset + f.length;
			if (f.type != 'C') {
				while (start < end && (m_record[start] == ' ' || m_record[start] == 0)) {
					start++;
				}
			}
			while (end > start && (m_record[end - 1] == ' ' || m_record[end - 1] == 0)) {
				end--;
			}
			return new String(m_record, start, end - start, m_charset);
		}

		/**
		 * The name at the start of a descriptor, up to the first zero byte.
		 */
		private String name(byte[] d) {
			int len = 0;
			while (len < 11 && d[len] != 0) {
				len++;
			}
			return new String(d, 0, len, m_charset).trim();
		}

		private int read() throws IOException {
			int c = m_in.read();
			if (c != -1) {
				m_position++;
			}
			return c;
		}

		private byte[] readBytes(int n) throws IOException {
			byte[] b = new byte[n];
			readFully(b, 0, n);
			return b;
		}

		private void readFully(byte[] b, int off, int len) throws IOException {
			while (len > 0) {
				int n = m_in.read(b, off, len);
				if (n == -1) {
					throw bad();
				}
				m_position += n;
				off += n;
				len -= n;
			}
		}

	} // class DBaseCursor

	private ConverterException bad() {
		return new ConverterException(Translate.format("simple.bad", getUrlName()));
	}

	private static int u16(byte[] b, int off) {
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
	}

	private static long u32(byte[] b, int off) {
		return (u16(b, off) | (long) u16(b, off + 2) << 16);
	}

	private static void put16(byte[] b, int off, int value) {
		b[off] = (byte) value;
		b[off + 1] = (byte) (value >> 8);
	}

	private static void put32(byte[] b, int off, int value) {
		put16(b, off, value);
		put16(b, off + 2, value >> 16);
	}



	/**
	 *	XHandler
	 */
	protected XHandler getXHandlerImpl() {
		return new DBaseHandler();
	}


	/**
	 *	Handler that collects the fields and rows and writes the table at the end, once the
	 *	number of records is known.
	 */
	private class DBaseHandler extends XHandlerBase {
		private int m_depth = 0;
		private boolean m_eof = false;
		/** Fields of the fields element, or null */
		private List<Field> m_fields = null;
		private boolean m_inFields = false;
		/** Element names of the first row's values */
		private List<String> m_names = new ArrayList<String>();
		private List<List<String>> m_rows = new ArrayList<List<String>>();
		private List<Boolean> m_deletedRows = new ArrayList<Boolean>();
		private List<String> m_values = null;
		private StrBuilder m_value = null;

		public void startElement(String uri, String localName, String qName, Attributes atts) {
			m_depth++;
			String name = qName;
			if (name == null || name.length() == 0) {
				name = localName;
			}
			if (m_depth == 2) {
				if (name.equals("fields")) {
					m_inFields = true;
					m_fields = new ArrayList<Field>();
				} else {
					m_values = new ArrayList<String>();
					m_deletedRows.add(Is.isTrue(atts.getValue("deleted")));
				}
			} else if (m_depth == 3) {
				if (m_inFields) {
					String type = atts.getValue("type");
					m_fields.add(new Field(atts.getValue("name"),
							Is.isEmpty(type) ? 'C' : Character.toUpperCase(type.charAt(0)),
							Numbers.toInteger(atts.getValue("length")),
							Numbers.toInteger(atts.getValue("decimals"))));
				} else if (m_values != null) {
					m_value = new StrBuilder();
					if (m_rows.isEmpty()) {
						m_names.add(name);
					}
				}
			}
		}

		public void endElement(String uri, String localName, String qName) throws IOException {
			if (m_depth == 3 && m_value != null) {
				m_values.add(m_value.toString());
				m_value = null;
			} else if (m_depth == 2) {
				if (m_inFields) {
					m_inFields = false;
				} else {
					m_rows.add(m_values);
					m_values = null;
				}
			}
			m_depth--;
			if (m_depth == 0) {
				endDocument();
			}
		}

		/**
		 *	Text of a value, including the text of elements inside it
		 */
		public void characters(char[] ch, int start, int length) {
			if (m_value == null) {
				return;
			}
			m_value.append(ch, start, length);
		}

		public void ignorableWhitespace(char[] ch, int start, int length) {
			characters(ch, start, length);
		}

		public void endDocument() throws IOException {
			if (m_eof) {
				return;
			}
			m_eof = true;
			try {
				write();
			}
			finally {
				onInputFinished();
			}
		}

		/**
		 * Writes the header, the records and the end of file mark.
		 */
		private void write() throws IOException {
			Charset charset = getCharset();
			List<Field> fields = m_fields;
			if (fields == null) {
				fields = new ArrayList<Field>();
				int columns = 0;
				for (List<String> row : m_rows) {
					columns = Math.max(columns, row.size());
				}
				// Named after the first row's values, cut to 10 bytes; a name that is missing
				// or taken already becomes FIELDn
				Set<String> taken = new HashSet<String>();
				for (int i = 0; i < columns; i++) {
					String name = new String(fit(i < m_names.size() ? m_names.get(i) : "", 10, charset), charset);
					if (name.length() == 0 || !taken.add(name)) {
						name = "FIELD" + (i + 1);
					}
					fields.add(new Field(name, 'C', 0, 0));
				}
			}
			int recordLength = 1;
			for (int i = 0; i < fields.size(); i++) {
				Field f = fields.get(i);
				if (Is.isEmpty(f.name)) {
					f.name = "FIELD" + (i + 1);
				}
				if (f.length <= 0) {
					// The longest value, at least 1 and at most 254 bytes
					f.length = 1;
					for (List<String> row : m_rows) {
						if (i < row.size()) {
							f.length = Math.max(f.length, Math.min(254, row.get(i).getBytes(charset).length));
						}
					}
				}
				f.length = Math.min(f.length, 255);
				recordLength += f.length;
			}
			if (fields.size() > m_maxFields || recordLength > m_maxRecordLength || m_rows.size() > m_maxRecords) {
				throw new ConverterException(Translate.format("dbase.limit", getUrlName(), Integer.toString(m_maxFields),
						Integer.toString(m_maxRecordLength), Integer.toString(m_maxRecords)));
			}

			OutputStream out = new BufferedOutputStream(getResultAsByteStream());
			out.write(m_version == 2 ? header2(fields, recordLength, charset) : header3(fields, recordLength, charset));
			byte[] record = new byte[recordLength];
			for (int r = 0; r < m_rows.size(); r++) {
				List<String> row = m_rows.get(r);
				record[0] = (byte) (m_deletedRows.get(r) ? '*' : ' ');
				int offset = 1;
				for (int i = 0; i < fields.size(); i++) {
					Field f = fields.get(i);
					byte[] value = fit(i < row.size() ? row.get(i) : "", f.length, charset);
					int pad = f.length - value.length;
					int at = f.isNumeric() ? offset + pad : offset;
					for (int j = offset; j < offset + f.length; j++) {
						record[j] = ' ';
					}
					System.arraycopy(value, 0, record, at, value.length);
					offset += f.length;
				}
				out.write(record);
			}
			out.write(END_OF_FILE);
			out.flush();
		}

		/**
		 * The dBase II header: version, record count (2 bytes), date (month, day, year), record
		 * length (2 bytes), 32 descriptors of 16 bytes, the end of the descriptors.
		 */
		private byte[] header2(List<Field> fields, int recordLength, Charset charset) {
			byte[] h = new byte[HEADER2];
			Calendar now = Calendar.getInstance();
			h[0] = 2;
			put16(h, 1, m_rows.size());
			h[3] = (byte) (now.get(Calendar.MONTH) + 1);
			h[4] = (byte) now.get(Calendar.DAY_OF_MONTH);
			h[5] = (byte) (now.get(Calendar.YEAR) % 100);
			put16(h, 6, recordLength);
			int offset = 1;
			int at = 8;
			for (Field f : fields) {
				byte[] name = fit(f.name, 10, charset);
				System.arraycopy(name, 0, h, at, name.length);
				h[at + 11] = (byte) f.type;
				h[at + 12] = (byte) f.length;
				put16(h, at + 13, offset);
				h[at + 15] = (byte) f.decimals;
				offset += f.length;
				at += 16;
			}
			h[at] = END_OF_FIELDS;
			return h;
		}

		/**
		 * The header of dBase III and later: version, date (year - 1900, month, day), record
		 * count (4 bytes), header length (2 bytes), record length (2 bytes), 20 reserved bytes,
		 * a descriptor of 32 bytes per field, the end of the descriptors.
		 */
		private byte[] header3(List<Field> fields, int recordLength, Charset charset) {
			byte[] h = new byte[32 + 32 * fields.size() + 1];
			Calendar now = Calendar.getInstance();
			h[0] = 3;
			h[1] = (byte) (now.get(Calendar.YEAR) - 1900);
			h[2] = (byte) (now.get(Calendar.MONTH) + 1);
			h[3] = (byte) now.get(Calendar.DAY_OF_MONTH);
			put32(h, 4, m_rows.size());
			put16(h, 8, h.length);
			put16(h, 10, recordLength);
			int at = 32;
			for (Field f : fields) {
				byte[] name = fit(f.name, 10, charset);
				System.arraycopy(name, 0, h, at, name.length);
				h[at + 11] = (byte) f.type;
				h[at + 16] = (byte) f.length;
				h[at + 17] = (byte) f.decimals;
				at += 32;
			}
			h[at] = END_OF_FIELDS;
			return h;
		}

	} // class DBaseHandler

	/**
	 * The bytes of s, cut by whole characters to at most max bytes.
	 */
	private static byte[] fit(String s, int max, Charset charset) {
		if (s.codePointCount(0, s.length()) > max) {
			s = s.substring(0, s.offsetByCodePoints(0, max));
		}
		byte[] b = s.getBytes(charset);
		while (b.length > max) {
			s = s.substring(0, s.offsetByCodePoints(s.length(), -1));
			b = s.getBytes(charset);
		}
		return b;
	}

} // class dBase
