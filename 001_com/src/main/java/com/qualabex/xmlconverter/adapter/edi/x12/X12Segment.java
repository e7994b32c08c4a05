package com.qualabex.xmlconverter.adapter.edi.x12;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.StandardAddress;
import com.qualabex.xmlconverter.adapter.edi.StandardContext;
import com.qualabex.xmlconverter.adapter.edi.StandardSegment;
import com.qualabex.xmlconverter.adapter.edi.repos.Repository;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.Base64;
import com.qualabex.xmlconverter.utilities.Baudot;
import com.qualabex.xmlconverter.utilities.CharHelpers;
import com.qualabex.xmlconverter.utilities.DataBuffer;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.UUEncode;

import java.io.CharConversionException;
import java.io.IOException;

/**
 * Class which encapsulates the X12 segment logic.
 */

public class X12Segment extends StandardSegment {
	/**
	 * Construct an X12Segment object.
	 * 
	 * @param dialect
	 *            The associated Dialect object.
	 * @param segment
	 *            The name of the segment.
	 */
	public X12Segment(Dialect dialect, String segment, int segNo)
			throws ConverterException {
		super(dialect, segment, segNo);
	}

	/**
	 * Construct an X12Segment object.
	 * 
	 * @param dialect
	 *            The associated Dialect object.
	 * @param segment
	 *            The name of the segment.
	 */
	public X12Segment(Dialect dialect, String segment, StrBuilder data,
			int segNo, int lineNumber) throws ConverterException {
		super(dialect, segment, data, segNo, lineNumber);
	}

	// Escape data
	@Override
	protected void escape(String cData, StrBuilder sb, StandardContext sc)
			throws ConverterException {
		// Writes cData into sb. Separator characters found in the data are escaped, reported,
		// kept, dropped or replaced, depending on the version and the error settings.
		char segment = getSymbol().peekSegment();
		char element = getSymbol().peekElement();
		char component = getSymbol().peekComponent();
		char repeat = getSymbol().peekRepeat();
		char invalid = getSymbol().peekInvalid();
		char release = getSymbol().peekRelease();
		int size = cData.length();
		sb.ensureCapacity(sb.length() + size);
		for (int i = 0; i < size; i++) {
			char c = cData.charAt(i);
			if (c == segment || c == element
					|| (c == component || c == repeat)) {
				// In an ISA, do not escape repeat separator at 11 and
				// component separator at 16.
				if ("ISA".equals(sc.getSegmentName())) {
					// ISA11 holds the repeat separator and ISA16 the component separator, so there
					// they are the value itself and raise no error.
					if ((c == repeat && sc.getAddress().getPos() == 11)
							|| (c == component && sc.getAddress().getPos() == 16)) {
						sb.append(c);
						// This is not an error, so do not call back.
						continue;
					}
				}

				// In an ISX, do not escape release character at 1
				if ("ISX".equals(sc.getSegmentName())) {
					// The first ISX element holds the release character itself.
					if ((c == release && sc.getAddress().getPos() == 1)) {
						sb.append(c);
						continue;
					}
				}

				// The release character is used only when one is defined and the version is 007040
				// or later.
				if (release != '\uffff'
						&& ((X12Version) getDialect()
								.getVersionInfo())
								.usesRelease()) {
					// Escape with release character
					sb.append(release).append(c);
				} else {
					// The character is appended first so that the branches below can keep it, drop
					// it or overwrite the last position of sb.
					sb.append(c);
					// Report the separator found in the data.
					if (c == '\uffff')
						m_edi.fatal(102, sc, "X12", CharHelpers.toError(c));
					m_edi.warning(102, sc, "X12", CharHelpers.toError(c));

					// If the repeat separator error is ignored, then it is
					// kept as is.
					if (c == repeat && m_edi.canIgnoreError(1))
						continue;
					// If the component separator error is ignored, then it
					// is kept as is.
					else if (c == component && m_edi.canIgnoreError(10))
						continue;
					else if (invalid == '\ufffe')
						// Remove it.
						sb.setLength(sb.length() - 1);
					else if (invalid == '\uffff')
						m_edi.error(10, sc, "X12", CharHelpers.toError(c));
					else
						// Replace it with the invalid character
						sb.setCharAt(sb.length() - 1, invalid);
				}
			} else
				sb.append(c);
		}
	}

	/**
	 * Fixed widths of ISA01 to ISA16 by position. A negative width left-pads with '0', so ISA13
	 * "123" becomes "000000123". Any other width right-pads with blanks.
	 */
	private static final int s_isa[] = { 2, 10, 2, 10, 2, 15, 2, 15, 6, 4, 1, 5,
			-9, 1, 1, 1 };
	/**
	 * IEA01 has width zero, so it is left as is. IEA02 is zero-padded to 9 digits like ISA13.
	 */
	private static final int s_iea[] = { 0, -9 };

	/**
	 * Generate the EDI for this Segment.
	 * 
	 * @return The generated EDI as a DataBuffer.
	 */
	@Override
	protected DataBuffer generateEDI() throws IOException {
		char element = getSymbol().peekElement();
		// BIN is written as its byte count and then the raw data. With '*' as element separator,
		// "ABC" gives "BIN*3*ABC" and no data gives "BIN*0*".
		if ("BIN".equals(m_name)) {
			// Binary data. If empty, put 0
			String data = getTokenValue(StandardAddress.P2);
			StrBuilder sb = new StrBuilder();
			sb.append("BIN").append(element);
			if (data == null) {
				sb.append('0').append(element);
			} else {
				sb.append(data.length()).append(element).append(data);
			}
			appendSegmentTerminator(sb);

			return sb;
		} else if ("BDS".equals(m_name)) {
			// Binary coded data.
			String filter = getTokenValue(StandardAddress.P1);
			// BDS is written as filter, encoded length and encoded data. The length is that of the
			// filtered text, not of the raw data.
			String bdata = getTokenValue(StandardAddress.P3);
			if (filter == null)
				filter = "NOF";
			String bindata = filter(filter, bdata);

			StrBuilder sb = new StrBuilder();
			sb.append("BDS").append(element);
			sb.append(filter).append(element);
			sb.append(bindata.length()).append(element);
			sb.append(bindata);

			appendSegmentTerminator(sb);

			return sb;
		}

		// The padding must happen before super.generateEDI(), which writes the token values.
		if (!(m_edi.getCheckType() && m_edi.hasAutoFill())) {
			// Unless both checking and autofilling, pad the ISA and IEA
			// elements to their fixed lengths.
			int[] lengths = null;
			if ("ISA".equals(m_name))
				lengths = s_isa;
			else if ("IEA".equals(m_name))
				lengths = s_iea;
			if (lengths != null) {
				for (int pos = 1; pos <= lengths.length; pos++) {
					Address addr = new StandardAddress(pos);
					setTokenValue(addr, fixedLength(getTokenValue(addr),
							lengths[pos - 1],
							lengths[pos - 1] < 0 ? '0' : ' '));
				}
			}
		}

		// The CRC collected so far is written into G85 before the segment is generated.
		// Accumulation stops here, so G85 is not part of its own checksum.
		if ("G85".equals(m_name) && m_edi.canAutoFill(this, StandardAddress.P1)) {
			setTokenValue(StandardAddress.P1, getDialect().fetchCRC16());
			getDialect().stopCRC16();
		}

		StrBuilder sb = (StrBuilder) super.generateEDI();

		// With no element separator in the output, the segment carries no data. That is an error
		// from 006050 on.
		if (!getDialect().getVersionInfo().allowsEmptySegments()) {
			if (sb.indexOf(getSymbol().charElement()) == -1)
				m_edi.error(136, createContext());
		}

		// If we're auto-generating CRCs, then update it during generation
		if (m_edi.hasAutoFill()) {
			// For 894/895, start the CRC at ST.

			if (("894".equals(getDialect().getMessageType()) || "895"
					.equals(getDialect().getMessageType()))
					&& "ST".equals(m_name)) {
				// Started before the update below, so the ST segment itself counts toward the CRC.
				getDialect().startCRC16();
			}

			// Every generated segment after the CRC starts adds to it, up to the G85 that reads
			// it.
			getDialect().updateCRC16(sb);
		}

		return sb;
	}

	// Make a string exactly the required length by dropping blanks and
	// then padding as necessary. Padding is to the right if the length
	// is positive, and to the left if the length is negative.
	// Zero means don't do anything.
	private static String fixedLength(String val, int len, char pad) {
		// Pads or cuts val to exactly |len| characters. Blanks are dropped first, so ("12 3", -9,
		// '0') gives "000000123" and ("ZZ", 15, ' ') gives "ZZ" and 13 blanks. A value already of
		// the exact length is returned unchanged, blanks and all. Null becomes all padding. Longer
		// values keep their first |len| non-blank characters.
		if (len == 0)
			return val;

		int size = Math.abs(len);
		if (val != null && val.length() == size)
			return val;

		StrBuilder sb = new StrBuilder(size);
		if (val != null) {
			for (int i = 0; i < val.length() && sb.length() < size; i++) {
				// Skip blanks
				if (val.charAt(i) != ' ')
					sb.append(val.charAt(i));
			}
		}
		if (len > 0) {
			while (sb.length() < size) {
				sb.append(pad);
			}
		} else {
			while (sb.length() < size) {
				sb.insert(0, pad);
			}
		}

		return sb.toString();
	}

	// Handle BDS filters
	String filter(String filter, String data) throws ConverterException {
		// Encodes BDS data for output with the named filter. Each char is taken as one byte, so
		// only its low 8 bits survive.
		if (data == null)
			return "";

		if (filter.equals("ASB")) {
			// The filter deals with raw bytes.
			byte bbuf[] = new byte[data.length()];
			for (int i = 0; i < data.length(); i++) {
				bbuf[i] = (byte) (data.charAt(i) & 0xff);
			}

			try {
				char cbuf[] = Baudot.toBaudot(bbuf, 0, bbuf.length);
				data = new String(cbuf);
			} catch (CharConversionException cce) {
				// After a failed conversion the data is written as empty, and its length as 0.
				getEDI().error(15, cce, getEDI().getContext(),
						"ASCII-Baudot");
				data = "";
			}
		} else if (filter.equals("ASC")) {
			// ASC is reported but the data is still written unchanged.
			getEDI().error(143, createContext(StandardAddress.P1),
					"ASC (ASCII)");
		} else if (filter.equals("B64")) {
			// The filter deals with raw bytes.
			byte bbuf[] = new byte[data.length()];
			for (int i = 0; i < data.length(); i++) {
				bbuf[i] = (byte) (data.charAt(i) & 0xff);
			}

			char cbuf[] = Base64.toBase64(bbuf, 0, bbuf.length);
			data = new String(cbuf);
		} else if (filter.equals("HDC")) {
			// The filter deals with raw bytes.
			char cbuf[] = new char[data.length() * 2];
			for (int i = 0; i < data.length(); i++) {
				byte b = (byte) (data.charAt(i) & 0xff);

				// Each byte becomes two upper-case hex digits, high nibble first: 0x3A gives "3A".
				// The output is twice the input length.
				cbuf[i * 2] = "0123456789ABCDEF".charAt((b >> 4) & 0x0f);
				cbuf[i * 2 + 1] = "0123456789ABCDEF".charAt(b & 0x0f);
			}

			data = new String(cbuf);
		} else if (filter.equals("R64")) {
			// The filter deals with raw bytes.
			byte bbuf[] = new byte[data.length()];
			for (int i = 0; i < data.length(); i++) {
				bbuf[i] = (byte) (data.charAt(i) & 0xff);
			}

			char cbuf[] = Base64.toRadix64(bbuf, 0, bbuf.length);
			data = new String(cbuf);
		} else if (filter.equals("UUE")) {
			// The filter deals with raw bytes.
			byte bbuf[] = new byte[data.length()];
			for (int i = 0; i < data.length(); i++) {
				bbuf[i] = (byte) (data.charAt(i) & 0xff);
			}

			char cbuf[] = UUEncode.uuencode(bbuf, 0, bbuf.length,
					m_edi.getEndOfLine());
			data = new String(cbuf);
		} else if (!(filter.equals("NOF") || filter.equals("ZZZ"))) {
			// An unknown filter is reported, and the data is written unchanged.
			getEDI().error(143, createContext(StandardAddress.P1),
					filter);
		}

		return data;
	}

	/**
	 * Perform element content validation on this Segment vs the Runtypes in its
	 * Structure.
	 * 
	 * @throws ConverterException
	 *             Thrown to terminate processing.
	 */
	@Override
	protected void constraint() throws IOException {
		super.constraint();

		// If we're not checking dates then ignore anything else
		if (!getEDI().getSegmentDateValidation())
			return;

		Bag dataElements = null;
		// Checks dates only in a 1251 element that comes right after a 1250 format element. Any
		// other element in between clears the format, and a blank format counts as none.
		int maxPos = m_struct.size();
		String format = null;
		for (int pos = 1; pos <= maxPos; pos++) {
			if (m_struct.get(pos).code().equals("1250")) {
				Address addr = new StandardAddress(pos);
				format = getTokenValue(addr);
				if (format != null && format.trim().isEmpty())
					format = null;
			}
			else if (!m_struct.get(pos).code().equals("1251")) {
				format = null;
			}
			else if (format != null) {
				Address addr = new StandardAddress(pos);
				String val = getTokenValue(addr);

				if (val != null && !val.trim().isEmpty()) {
					if (dataElements == null) {
						// The date format table is loaded at most once per call, and only when
						// there is a date to check.
						dataElements = Repository.getVersionedTable("XTD-ALL");
					}
					
					int offset = validateDate(dataElements.get(format), val);
					if (offset != -1) {
						// The offset is zero-based, so 1 is added to report the failing character
						// position.
						getEDI().error(220, createContext(addr), val, format, Integer.toString(offset + 1));
					}
				}
			}
		}
	}

	public boolean checkForSituationalElement(int pos) {
		// Positions of 0 or less, or positions without a Runtype in the structure, count as not
		// situational.
		if (pos > 0) {
			Runtype rt = m_struct.get(pos);
			if (rt != null)
				return rt.isSituational();
		}

		return false;
	}
}
