package com.qualabex.xmlconverter.adapter.edi.x12;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Segment;
import com.qualabex.xmlconverter.adapter.edi.StandardAddress;
import com.qualabex.xmlconverter.adapter.edi.StandardTokenizer;
import com.qualabex.xmlconverter.adapter.edi.TokenImpl;
import com.qualabex.xmlconverter.adapter.edi.TokenReceiver;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.utilities.Base64;
import com.qualabex.xmlconverter.utilities.Baudot;
import com.qualabex.xmlconverter.utilities.CharHelpers;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.UUEncode;

import java.io.IOException;

/**
 * Class which encapsulates the tokenizing logic for X12.
 */
class X12Tokenizer extends StandardTokenizer {

	/**
	 * Constructor.
	 */
	public X12Tokenizer(EDI edi, Dialect dialect) {
		super(edi, dialect);
	}

	/**
	 * Get the repeat separator. The ISA has none.
	 * 
	 * @return The repeat separator.
	 */
	@Override
	protected char getRepeat() {
		if (getName().equals("ISA")) {
			return '\uffff';
		} else {
			return super.getRepeat();
		}
	}

	/**
	 * Initialize before tokenizing the Segment
	 */
	@Override
	public void initTokenize() {
		if (getName().equals("ISA") || getName().equals("DXS"))
			m_ze--;
	}

	/**
	 * Create Tokens for the data in the Segment. This method MUST tokenize the
	 * entire Segment.
	 * 
	 * @param sg
	 *            The Segment to tokenize.
	 * @param receiver
	 *            The receiver of the Tokens.
	 * @exception ConverterException
	 *                throw to terminate tokenizing.
	 */
	@Override
	public void tokenize(Segment sg, TokenReceiver receiver)
			throws ConverterException {
		StrBuilder data = sg.getBuffer();
		if (sg.name().equals("BIN")) {
			char element = getSymbol().charElement();
			char segment = getSymbol().charSegment();
			Runtype rt = (sg.structure() == null) ? null : sg.structure().get(
					1);
			// The first element separator follows the segment tag. The text up to the next
			// separator is the byte count. Without a second separator no tokens are created.
			int start = data.indexOf(element) + 1;
			int end = data.indexOf(element, start);

			// If valid data then create the binary fields
			if (end != -1) {
				// Binary length
				String value = data.substring(start, end);
				TokenImpl t = new TokenImpl(rt, StandardAddress.P1, value, start, end);
				receiver.newEDIToken(t);

				// Binary data
				rt = (sg.structure() == null) ? null : sg.structure().get(2);
				start = end + 1;
				// The data is cut by its declared length and not by scanning, because binary data
				// may contain separators. For "BIN*3*ABC~" the data runs from 6 to 9. If the count
				// does not end exactly at the final terminator, everything up to the last
				// character is taken instead.
				end = start + Numbers.toInteger(value);
				if (end != data.length() - 1 || data.charAt(end) != segment)
					end = data.length() - 1;
				value = data.substring(start, end); // Don't grab last terminator
													// char
				t = new TokenImpl(rt, StandardAddress.P2, value, start, end);
				receiver.newEDIToken(t);
			}
			return;
		} else if (sg.name().equals("BDS")) {
			char element = getSymbol().charElement();
			Runtype rt1 = (sg.structure() == null) ? null : sg.structure().get(
					1);
			int start = data.indexOf(element) + 1;
			int end = data.indexOf(element, start);

			// If valid data then create the binary fields
			if (end != -1) {
				String value = data.substring(start, end);
				TokenImpl t = new TokenImpl(rt1, StandardAddress.P1, value, start, end);
				receiver.newEDIToken(t);

				// Binary length
				Runtype rt = (sg.structure() == null) ? null : sg.structure().get(2);
				start = end + 1;
				end = data.indexOf(element, start);
				if (end != -1) {
					String ssize = data.substring(start, end);
					t = new TokenImpl(rt, StandardAddress.P2, ssize, start, end);
					receiver.newEDIToken(t);

					// Binary data. Filter based on filter availability.
					// Last segment char will be excluded when the data is
					// generated.
					rt = (sg.structure() == null) ? null : sg.structure().get(3);
					start = end + 1;
					// The declared size is clamped to the buffer, so a count that is too large
					// cannot index past the end.
					end = Math.min(start + Numbers.toInteger(ssize),
							data.length());
					String filter = filter(sg, value, data, start, end, rt1, rt);
					t = new TokenImpl(rt, StandardAddress.P3, filter, start,
							end);
					receiver.newEDIToken(t);
				}
			}
			return;
		} else if (sg.name().equals("ISX")
				&& ((X12Version) getDialect()
						.getVersionInfo())
						.usesRelease()) {
			char element = getSymbol().charElement();
			// Position 4 is just past "ISX" and its element separator.
			int start = 4;
			Runtype rt;
			// Get the first release character
			if (data.length() > start && data.charAt(start) != element) {
				rt = (sg.structure() == null) ? null : sg.structure().get(1);

				char release = data.charAt(start);
				String value = CharHelpers.encodeSymbol(release);
				TokenImpl t = new TokenImpl(rt, StandardAddress.P1, value, start, start + 1);
				receiver.newEDIToken(t);

				start += 1;
			}

			// Get the message type
			if (data.length() > start) {
				// Steps over the separator after ISX01, or the one after the tag when ISX01 is
				// empty. The rest of the segment is the message type.
				start += 1;

				rt = (sg.structure() == null) ? null : sg.structure().get(2);
				String value = data.substring(start);
				TokenImpl t = new TokenImpl(rt, StandardAddress.P2, value, start, data
						.length());
				receiver.newEDIToken(t);
			}
			return;
		}

		// All others handled normally
		super.tokenize(sg, receiver);
	}

	// Handle BDS filters
	String filter(Segment sg, String filter, StrBuilder data, int start,
			int end, Runtype rt1, Runtype rt3) throws ConverterException {
		// Decodes BDS data between start and end, the reverse of the encoding in
		// X12Segment.filter. Each decoded byte becomes a char from 0 to 255.
		if (filter.equals("ASB")) {
			// The filter deals with raw bytes.
			byte bbuf[] = Baudot.fromBaudot(data.getInternalArray(), start, end
					- start);
			char cbuf[] = new char[bbuf.length];
			for (int i = 0; i < bbuf.length; i++) {
				cbuf[i] = (char) (bbuf[i] & 0xff);
			}

			return new String(cbuf);
		} else if (filter.equals("ASC")) {
			getEDI().error(143, sg.createContext(rt1),
					"ASC (ASCII)");
		} else if (filter.equals("B64")) {
			// The filter deals with raw bytes.
			byte bbuf[];
			try {
				bbuf = Base64.fromBase64(data.getInternalArray(), start, end
						- start);
			} catch (IOException ioe) {
				throw new ConverterException(ioe);
			}
			char cbuf[] = new char[bbuf.length];
			for (int i = 0; i < bbuf.length; i++) {
				cbuf[i] = (char) (bbuf[i] & 0xff);
			}

			return new String(cbuf);
		} else if (filter.equals("HDC")) {
			// The filter deals with raw bytes.
			char cbuf[] = new char[(end - start + 1) >> 1];
			int o = cbuf.length - 1;
			for (int i = end - 1; i >= start;) {
				int cval1 = Is.hexDigitValue(data.charAt(i--));
				int cval2 = 0;
				if (i >= start)
					cval2 = Is.hexDigitValue(data.charAt(i--));

				if (cval1 == -1 || cval2 == -1) {
					getEDI().error(15, sg.createContext(rt3),
							"Base-64", null, null, null, rt3.code());

					// Bad digits are reported and then taken as 0, so decoding goes on with the
					// same output length.
					if (cval1 == -1)
						cval1 = 0;
					if (cval2 == -1)
						cval2 = 0;
				}

				cbuf[o--] = (char) (((cval2 * 16) + cval1) & 0xff);
			}

			return new String(cbuf);
		} else if (filter.equals("R64")) {
			// The filter deals with raw bytes.
			byte bbuf[];
			try {
				bbuf = Base64.fromRadix64(data.getInternalArray(), start, end
						- start);
			} catch (IOException ioe) {
				throw new ConverterException(ioe);
			}
			char cbuf[] = new char[bbuf.length];
			for (int i = 0; i < bbuf.length; i++) {
				cbuf[i] = (char) (bbuf[i] & 0xff);
			}

			return new String(cbuf);
		} else if (filter.equals("UUE")) {
			// The filter deals with raw bytes.
			byte bbuf[];
			try {
				bbuf = UUEncode.uudecode(data.getInternalArray(), start, end
						- start);
			} catch (IOException ioe) {
				throw new ConverterException(ioe);
			}
			char cbuf[] = new char[bbuf.length];
			for (int i = 0; i < bbuf.length; i++) {
				cbuf[i] = (char) (bbuf[i] & 0xff);
			}

			return new String(cbuf);
		} else if (filter.equals("NOF") || filter.equals("ZZZ")) {
			// The data is used as is.
		} else {
			getEDI().error(143, sg.createContext(StandardAddress.P1),
					filter);
		}

		// NOF, ZZZ, ASC and unknown filters all return the raw text between start and end.
		return data.substring(start, end);
	}
}
