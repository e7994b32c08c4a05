/*
 * Holds a position in a record as six ints: position, sub-position and third-level position, each
 * followed by its repetition count. The constructors normalize their input. Each deeper level is
 * zeroed when a level above it is zero or negative. Each repetition count defaults to 1 when its
 * level is present. Equality goes through AddressHelper against any Address. The binary backmap
 * writes the six values as chars.
 */
package com.qualabex.xmlconverter.adapter.edi.generic;

import com.qualabex.xmlconverter.adapter.edi.AddressHelper;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.Token;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class GenericAddress implements Address, Serializable
{

    public GenericAddress()
    {
        m_array = (new int[] {
            0, 0, 0, 0, 0, 0
        });
    }

    /**
     * A positive pos gets repetition 1 and no deeper levels, so pos 3 becomes {3,1,0,0,0,0}, while
     * pos 0 becomes all zeros.
     */
    GenericAddress(int pos)
    {
        m_array = (new int[] {
            pos, pos <= 0 ? 0 : 1, 0, 0, 0, 0
        });
    }

    /**
     * Example (2,0,5,-1,0,4) gives {2,1,5,1,0,0}: rep1 0 and rep2 -1 become 1, and tri 0 clears
     * rep3 despite its value 4.
     */
    GenericAddress(int pos, int rep1, int sub, int rep2, int tri, int rep3)
    {
        m_array = (new int[] {
            pos, pos <= 0 ? 0 : rep1 > 0 ? rep1 : 1, pos <= 0 ? 0 : sub <= 0 ? 0 : sub, pos <= 0 ? 0 : sub <= 0 ? 0 : rep2 > 0 ? rep2 : 1, pos <= 0 ? 0 : sub <= 0 ? 0 : tri <= 0 ? 0 : tri, 
            pos <= 0 ? 0 : sub <= 0 ? 0 : tri <= 0 ? 0 : rep3 > 0 ? rep3 : 1
        });
    }

    /**
     * Same normalization as the six-int constructor, with the three levels read from the Runtype.
     */
    GenericAddress(Runtype rt, int rep1, int rep2, int rep3)
    {
        m_array = (new int[] {
            rt.getPos(), rt.getPos() <= 0 ? 0 : rep1 > 0 ? rep1 : 1, rt.getPos() <= 0 ? 0 : rt.getSub() <= 0 ? 0 : rt.getSub(), rt.getPos() <= 0 ? 0 : rt.getSub() <= 0 ? 0 : rep2 > 0 ? rep2 : 1, rt.getPos() <= 0 ? 0 : rt.getSub() <= 0 ? 0 : rt.getTri() <= 0 ? 0 : rt.getTri(), 
            rt.getPos() <= 0 ? 0 : rt.getSub() <= 0 ? 0 : rt.getTri() <= 0 ? 0 : rep3 > 0 ? rep3 : 1
        });
    }

    public int getPos()
    {
        return m_array[0];
    }

    public int getSub()
    {
        return m_array[2];
    }

    public int getTri()
    {
        return m_array[4];
    }

    public int getRep1()
    {
        return m_array[1];
    }

    public int getRep2()
    {
        return m_array[3];
    }

    public int getRep3()
    {
        return m_array[5];
    }

    /**
     * Returns the backing array itself, ordered pos, rep1, sub, rep2, tri, rep3, so writes to it
     * change what the getters return.
     */
    public int[] toArray()
    {
        return m_array;
    }

    public boolean isDataToken(Token token)
    {
        return true;
    }

    public boolean equals(Object arg)
    {
        if( !(arg instanceof Address) )
            return false;
        else
            return AddressHelper.equals(this, (Address)arg);
    }

    public int hashCode()
    {
        int h = getPos();
        h = 31 * h + getRep1();
        h = 31 * h + getSub();
        h = 31 * h + getRep2();
        h = 31 * h + getTri();
        h = 31 * h + getRep3();
        return h;
    }

    public String toString()
    {
        return AddressHelper.toString(this);
    }

    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
    }

    public int getBinaryBackmapLength()
    {
        return 6;
    }

    public void appendBinaryBackmapInfo(StrBuilder buffer)
    {
        appendBinaryBackmapInfoImpl(this, buffer);
    }

    /**
     * The char order is pos, sub, tri, then rep1, rep2, rep3, which differs from the array order.
     * Each cast keeps only the low 16 bits of the int.
     */
    public static void appendBinaryBackmapInfoImpl(Address address, StrBuilder buffer)
    {
        buffer.append((char)address.getPos());
        buffer.append((char)address.getSub());
        buffer.append((char)address.getTri());
        buffer.append((char)address.getRep1());
        buffer.append((char)address.getRep2());
        buffer.append((char)address.getRep3());
    }

    private static final long serialVersionUID = 984240039214227445L;
    /**
     * Fixed length six; index 0 is pos, 1 rep1, 2 sub, 3 rep2, 4 tri and 5 rep3.
     */
    private final int m_array[];
    public static final boolean IS_DATA_TOKEN = true;
    public static final int BINARY_BACKMAP_LENGTH = 6;

}
