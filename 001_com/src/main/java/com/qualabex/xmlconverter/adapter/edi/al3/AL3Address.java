/*
 * Holds an AL3 element address as a four-slot int array of position, first repetition, sub-element
 * and a fourth slot that is always zero. Tertiary, second and third repetition are always reported
 * as zero, and equality and text form are delegated to AddressHelper, so this address can compare
 * equal to an address of another Address type.
 */
package com.qualabex.xmlconverter.adapter.edi.al3;

import com.qualabex.xmlconverter.adapter.edi.AddressHelper;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.Token;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AL3Address  implements Address
{
	
	/**
	 * Slots are pos, rep1, sub and 0. toArray hands out this array itself rather than a copy.
	 */
	private final int [] m_array;

	public AL3Address()
	{
		m_array = new int[] { 0,0,0,0 };
	}
	public AL3Address(int pos)
	{
		// rep1 is 1 only for a positive pos, so new AL3Address(0) gives {0,0,0,0} and new
		// AL3Address(-2) gives {-2,0,0,0}.
		this.m_array = new int[] { pos, pos > 0 ? 1 : 0, 0, 0 };
	}
	public AL3Address(int pos, int sub)
	{
		// rep1 is 1 for any non-zero pos, but sub is kept only for a positive pos. For example,
		// (5, 3) gives {5,1,3,0}, while (-2, 3) gives {-2,1,0,0}.
		this.m_array = new int[] { pos, pos == 0 ? 0 : 1, pos > 0 ? sub : 0, 0 };
	}

	@Override public int getPos()
	{
		return m_array[0];
	}

	@Override public int getSub()
	{
		return m_array[2];
	}

	@Override public int getTri()
	{
		return 0;
	}

	@Override public int getRep1()
	{
		return m_array[1];
	}
	@Override public int getRep2()
	{
		return 0;
	}
	@Override public int getRep3()
	{
		return 0;
	}

	@Override public int[] toArray()
	{
		return m_array;
	}

	@Override public boolean isDataToken(Token token)
	{
		return true;
	}

	@Override public int getBinaryBackmapLength()
	{
		return 6;
	}

	@Override public void appendBinaryBackmapInfo(StrBuilder buffer)
	{
		// Appends one char per field, six in all, which matches getBinaryBackmapLength.
		buffer.append((char) getPos());
		buffer.append((char) getSub());
		buffer.append((char) getTri());
		buffer.append((char) getRep1());
		buffer.append((char) getRep2());
		buffer.append((char) getRep3());
	}

	@Override public boolean equals(Object o)
	{
		if (!(o instanceof Address)) return false;
		return AddressHelper.equals(this, (Address) o);
	}

	@Override public int hashCode()
	{
		return java.util.Arrays.hashCode(m_array);
	}

	@Override public String toString()
	{
		return AddressHelper.toString(this);
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
	}
}
