package com.qualabex.xmlconverter.utilities;

/**
 * A running CRC-16 (polynomial x^16 + x^15 + x^2 + 1, bits taken low first, initial value 0), as
 * carried in the integrity check of the X12 894/895 (DEX/UCS) G85 segment. Each char counts as one
 * byte, its low 8 bits.
 */
public class CRC16 {

	private int m_crc;

	public CRC16() {
		m_crc = 0;
	}

	/**
	 * Adds len chars from off to the checksum.
	 */
	public void updateCRC16(char[] cbuf, int off, int len) {
		int crc = m_crc;
		for (int i = off; i < off + len; i++) {
			crc ^= cbuf[i] & 0xff;
			for (int bit = 0; bit < 8; bit++) {
				crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		m_crc = crc;
	}

	/**
	 * @return the checksum of everything added so far, 0-0xFFFF.
	 */
	public int value() {
		return m_crc;
	}
}
