package com.qualabex.xmlconverter.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.MissingResourceException;

import org.junit.jupiter.api.Test;

/** The rules of the converters' base utilities that the EDI and adapter code rest on. */
class UtilitiesTest {

	@Test
	void splitsListsAndStripsTokensFromTheFront() {
		assertArrayEquals(new String[] { "a", "", "c" }, Str.split("a,,c", ','));
		assertEquals(2, Str.lookup("x|y|z", "z", '|'));
		assertEquals(-1, Str.lookup("x|y|z", "w", '|'));
		StrBuilder sb = new StrBuilder("12C040v2:rest");
		assertEquals(12, sb.stripInt());
		assertEquals("C040", sb.stripName());
		assertEquals("v2", sb.stripString(':'));
		assertEquals("rest", sb.toString());
	}

	@Test
	void codecsRoundTrip() throws IOException {
		byte[] data = "Binary \u0000\u00ff segment".getBytes(StandardCharsets.ISO_8859_1);
		char[] b64 = Base64.toBase64(data, 0, data.length);
		assertArrayEquals(data, Base64.fromBase64(b64, 0, b64.length));
		char[] r64 = Base64.toRadix64(data, 0, data.length);
		assertArrayEquals(data, Base64.fromRadix64(r64, 0, r64.length));
		char[] uu = UUEncode.uuencode(data, 0, data.length, "\n");
		assertArrayEquals(data, UUEncode.uudecode(uu, 0, uu.length));
		byte[] text = "HELLO 123".getBytes(StandardCharsets.US_ASCII);
		char[] baudot = Baudot.toBaudot(text, 0, text.length);
		assertArrayEquals(text, Baudot.fromBaudot(baudot, 0, baudot.length));
		assertArrayEquals("hi!".getBytes(StandardCharsets.US_ASCII),
				Base64.fromBase64URI(new Base64.Base64URI("data:text/plain;base64,aGkh")));
	}

	@Test
	void radix64ChecksumCatchesDamage() {
		byte[] data = "abc".getBytes(StandardCharsets.US_ASCII);
		char[] r64 = Base64.toRadix64(data, 0, data.length);
		r64[0] = r64[0] == 'A' ? 'B' : 'A';
		assertThrows(Base64.Base64DecodingException.class, () -> Base64.fromRadix64(r64, 0, r64.length));
	}

	@Test
	void crc16AndEbcdicTables() {
		CRC16 crc = new CRC16();
		char[] check = "123456789".toCharArray();
		crc.updateCRC16(check, 0, check.length);
		assertEquals(0xBB3D, crc.value());
		for (int i = 0; i < 256; i++) {
			assertEquals(i, EBCDIC.m_ebcdic2ansi[EBCDIC.m_ansi2ebcdic[i] & 0xff] & 0xff);
		}
		assertEquals((byte) 0xF0, EBCDIC.m_ansi2ebcdic['0']);
	}

	@Test
	void bagLoadsTableLines() throws IOException {
		Bag bag = new Bag();
		bag.load(new ByteArrayInputStream("# codes\nA=Accepted\nB=x=y\n...=Any other\n".getBytes(StandardCharsets.UTF_8)));
		assertEquals("Accepted", bag.get("A"));
		assertEquals("x=y", bag.get("B"));
		assertNull(bag.get("# codes"));
		assertEquals("Any other", bag.getEllipsis());
		assertArrayEquals(new String[] { "A", "B" }, bag.getSortedKeys());
	}

	@Test
	void translateFillsArgumentsFromTheCatalogue() {
		assertEquals("There is no license for EDI.", Translate.format("Manager.nolicense", "EDI"));
		assertEquals("a{x}b-", Translate.substitute("a{x}b{0}{1}", "-"));
		assertThrows(MissingResourceException.class, () -> Translate.format("no.such.key"));
	}

	@Test
	void newlineParameterNamesLineEnds() {
		assertEquals("\r\n", CharHelpers.getEndOfLine("crlf"));
		assertEquals("\n", CharHelpers.getEndOfLine("lf"));
	}
}
