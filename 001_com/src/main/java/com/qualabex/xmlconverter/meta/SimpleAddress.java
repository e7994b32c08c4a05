package com.qualabex.xmlconverter.meta;

import com.qualabex.xmlconverter.adapter.edi.AddressHelper;
import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * Represents the address of a data item by its position, subposition and trisubposition alone,
 * without repetitions. All the repetitions of an item share one SimpleAddress, so it serves as
 * the key under which the values of every repetition are collected.
 */
public class SimpleAddress implements Address {

	public SimpleAddress(int pos) {
		this(pos, 0, 0);
	}

	public SimpleAddress(int pos, int sub) {
		this(pos, sub, 0);
	}

	public SimpleAddress(int pos, int sub, int tri) {
		this.m_pos = pos;
		this.m_sub = sub;
		this.m_tri = tri;
	}

	public int getPos() { return this.m_pos; }
	public int getSub() { return this.m_sub; }
	public int getTri() { return this.m_tri; }

	// No repetition is named, so every level reports 0.
	public int getRep1() { return 0; }
	public int getRep2() { return 0; }
	public int getRep3() { return 0; }

	/**
	 * The address as {pos, rep1, sub, rep2, tri, rep3}, a new array on each call.
	 */
	public int[] toArray() {
		return new int[] { this.m_pos, 0, this.m_sub, 0, this.m_tri, 0 };
	}

	public boolean isDataToken(Token toke) {
		return true;
	}

	public int getBinaryBackmapLength() {
		// Must equal the number of chars appendBinaryBackmapInfo writes.
		return 6;
	}

	public void appendBinaryBackmapInfo(StrBuilder sinkBinaryBackmapStr) {
		sinkBinaryBackmapStr.append((char) getPos());
		sinkBinaryBackmapStr.append((char) getSub());
		sinkBinaryBackmapStr.append((char) getTri());
		sinkBinaryBackmapStr.append((char) getRep1());
		sinkBinaryBackmapStr.append((char) getRep2());
		sinkBinaryBackmapStr.append((char) getRep3());
	}

	@Override public boolean equals(Object o) {
		if (!(o instanceof Address))
			return false;
		return AddressHelper.equals(this, (Address) o);
	}

	/**
	 * Equal simple addresses give equal hash codes, so they can key a hash map.
	 */
	@Override public int hashCode() {
		return (this.m_pos * 31 + this.m_sub) * 31 + this.m_tri;
	}

	@Override public String toString() {
		return AddressHelper.toString(this);
	}

	// -- Private Members --

	private final int m_pos;
	private final int m_sub;
	private final int m_tri;

} // end public class SimpleAddress
