/*
 * Maps a UUID between its text form in XML and 16 raw bytes in EDI, held as one byte per char.
 * toEDI pairs hexadecimal digits into bytes. toXML packs those bytes big-endian into the two longs
 * of java.util.UUID through getUUIDFromCharArray, then returns the standard string together with a
 * description built by getUUIDVersion and getUUIDVariant.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class GenericUUID extends GenericProtoType {
	
	public GenericUUID(){
		m_scale = -1000;
	}

	public String getExternalName(){
		return "UUID";
	}
	public String getInternalName(){
		return "su";
	}
	public String getJavaType(){
		return "java.util.UUID";
	}
	public String getDescription(){
		return "UUID";
	}
	public boolean isNumeric(){
		return true;
	}
	public boolean isUnsignedNumeric(){
		return true;
	}
	public int length(){
		return 16;
	}
	public char[] padding(){
		return new char[]{'0', '\uFFFF'};
	}

	public String sample(Runtype rt){
		// Fills 36 random lowercase hex digits, then overwrites positions 8, 13, 18 and 23 with
		// hyphens, giving the 8-4-4-4-12 grouping that UUID.toString() produces.
		char[] cbuf = new char[36];
		for (int i=0; i<cbuf.length; i++)
			cbuf[i] = "0123456789abcdef".charAt(Numbers.random(0,15));
		cbuf[8] = '-';
		cbuf[13] = '-';
		cbuf[18] = '-';
		cbuf[23] = '-';
		return new String(cbuf);
	}

	public DataTypeFacet[] getFacets(){
		return FACETS;
	}

	public static final DataTypeFacet[] FACETS = new DataTypeFacet[]{
	};

	/**
	 * Converts a hexadecimal UUID string to 16 raw bytes.
	 */
	public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		if (raw == null)
			raw = "";
		char[] cbuf = new char[16];
		// h holds a pending high nybble, or -1 when there is none. Any character that
		// Numbers.fromHex maps to -1, such as a hyphen, is skipped whether it comes in the high or
		// the low position, so "12-3a" yields the bytes 0x12 and 0x3A.
		int h = -1;
		int used = 0;
		// Stops once 16 bytes are filled, so any extra digits are ignored; a lone high digit at
		// the end is dropped.
		for (int i=0; i<raw.length() && used<16; i++){
			if (h == -1){
				h = Numbers.fromHex(raw.charAt(i));
			}
			else {
				int l = Numbers.fromHex(raw.charAt(i));
				if (l != -1){
					cbuf[used++] = (char)((h * 16) + l);
					h = -1;
				}
			}
		}
		// A short input is reported as error 166 with the expected and actual byte counts, and the
		// tail is zero-filled. Without a dialect nothing is reported, and the unfilled chars keep
		// the '\0' value that a new char array starts with.
		if (dialect != null && used != 16){
			dialect.getEDI().error(166, context, getExternalName(), "16", ""+used);
			while (used < 16)
				cbuf[used++] = '\0';
		}
		return new String(cbuf);
	}

	/**
	 * Chars 0 to 7 form the most significant long and chars 8 to 15 the least, with the first char
	 * of each group in the top byte; masking with 0xFF keeps only each char's low byte. The array
	 * must hold at least 16 chars.
	 */
	private UUID getUUIDFromCharArray(char[] cbuf){
	    long h7  = (((long)cbuf[0]) & 0xFF) << 56;
	    long h6  = (((long)cbuf[1]) & 0xFF) << 48;
	    long h5  = (((long)cbuf[2]) & 0xFF) << 40;
	    long h4  = (((long)cbuf[3]) & 0xFF) << 32;
	    long h3  = (((long)cbuf[4]) & 0xFF) << 24;
	    long h2  = (((long)cbuf[5]) & 0xFF) << 16;
	    long h1  = (((long)cbuf[6]) & 0xFF) << 8;
	    long h0  = (((long)cbuf[7]) & 0xFF) << 0;
	    long l7  = (((long)cbuf[8]) & 0xFF) << 56;
	    long l6  = (((long)cbuf[9]) & 0xFF) << 48;
	    long l5  = (((long)cbuf[10]) & 0xFF) << 40;
	    long l4  = (((long)cbuf[11]) & 0xFF) << 32;
	    long l3  = (((long)cbuf[12]) & 0xFF) << 24;
	    long l2  = (((long)cbuf[13]) & 0xFF) << 16;
	    long l1  = (((long)cbuf[14]) & 0xFF) << 8;
	    long l0  = (((long)cbuf[15]) & 0xFF) << 0;
	    return new UUID(h7 | h6 | h5 | h4 | h3 | h2 | h1 | h0, l7 | l6 | l5 | l4 | l3 | l2 | l1 | l0);
	}

	/**
	 * Converts 16 raw bytes to a UUID string and a description of it.
	 */
	public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		// A non-null result from validateRawSize is returned unchanged, and nothing is decoded.
		String[] enough = validateRawSize(dialect, rt, context, raw);
		if (enough != null)
			return enough;
		UUID uuid = getUUIDFromCharArray(raw.toCharArray());
		StrBuilder sb = new StrBuilder();
		sb.append(getUUIDVersion(uuid));
		sb.append("; ");
		sb.append(getUUIDVariant(uuid));
		// java.util.UUID throws UnsupportedOperationException from node(), timestamp() and
		// clockSequence() for any version other than 1, so these fields are read only here; fields
		// that are zero are left out.
		if (uuid.version() == 1){
			if (uuid.node() != 0)
				sb.append("; Node ").append(Str.lpad(Long.toHexString(uuid.node()), 12, '0'));
			if (uuid.timestamp() != 0){
				// Subtracting 0x01B21DD213814000 moves the 100-ns count onto the Java epoch, and
				// dividing by 10000 turns it into the milliseconds that Date expects.
				SimpleDateFormat sdf = buildSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				// UUID timestamps count 100ns intervals since 1582-10-15
				sb.append("; ").append(sdf.format(new Date((uuid.timestamp() - 0x01B21DD213814000L) / 10000)));
			}
			if (uuid.clockSequence() != 0)
				sb.append("; Sequence ").append(uuid.clockSequence());
		}
		return new String[]{ uuid.toString(), sb.toString() };
	}

	private String getUUIDVersion(UUID uuid){
		switch (uuid.version()){
		case 1: return "Version 1: Time-based UUID";
		case 2: return "Version 2: DCE security UUID";
		case 3: return "Version 3: Name-based UUID using MD5";
		case 4: return "Version 4: Randomly generated UUID";
		case 5: return "Version 5: Name-based UUID using SHA-1";
		// Versions without a case are printed as the bare number.
		default: return "Version " + uuid.version();
		}
	}

	private String getUUIDVariant(UUID uuid){
		switch (uuid.variant()){
		case 0: return "Variant 0: Reserved for NCS backward compatibility";
		case 2: return "Variant 2: The Leach-Salz variant";
		case 6: return "Variant 6: Reserved, Microsoft Corporation backward compatibility";
		case 7: return "Variant 7: Reserved for future definition";
		// Variant values without a case are printed as the bare number.
		default: return "Variant " + uuid.variant();
		}
	}
}
