/*
 * Holds a Cargo token address as a three-int array of position, first-level repetition and
 * sub-position, and answers the Address interface from it. The int constructors normalise input so
 * that position 0, the invalid address, always gets repetition 0. The fixed levels (tri, rep3)
 * report 0, and rep2 is derived from whether a sub-position is set. The same six values feed the
 * binary backmap, and equality and text form are left to AddressHelper.
 */
package com.qualabex.xmlconverter.adapter.edi.cargo;

import com.qualabex.xmlconverter.adapter.edi.AddressHelper;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.Token;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class CargoAddress implements Address, Serializable
{
    private static final long serialVersionUID = 583658055084346207L;

    // Zero-based address (explicitly invalid)

    public static final CargoAddress P0 = new CargoAddress(0);

        // Common-use variables for position 1 (the first real token)

        public static final CargoAddress P1 = new CargoAddress(1);

        // Position 3

        public static final CargoAddress P3 = new CargoAddress(3);

    // [position, repetition, subposition]

    private final int [] m_array;

    /**
     * Same all-zero layout as P0: no position, repetition or sub-position.
     */
    public CargoAddress ()
    {
        m_array = new int[] { 0, 0, 0 };
    }

    /**
     * Position 5 gives {5, 1, 0}, while position 0 gives {0, 0, 0}.
     */
    public CargoAddress (int pos)
    {
        // Special rule: Zero-based (invalid address) has no repetitions
        m_array = new int[] { pos, (pos == 0 ? 0 : 1), 0 };
    }

    /**
     * Parameters come in (pos, sub, rep) order but are stored as [pos, rep, sub]. A non-positive
     * rep becomes 1 unless pos is 0, so (2, 4, -1) yields {2, 1, 4} and (0, 4, 3) yields {0, 0,
     * 4}.
     */
    public CargoAddress (int pos, int sub, int rep)
    {
        // Special rule: Zero-based (invalid address) has no repetitions
        m_array = new int[] { (pos == 0 ? 0 : pos),
                              (pos == 0 ? 0 : (rep > 0 ? rep : 1)),
                              sub };
    }

    public CargoAddress (CargoRuntype crt, int rep)
    {
        // Unlike the int constructors, rep is stored as given, with no clamping and no special
        // case for position 0.
        m_array = new int[] { crt.getPos(),
                              rep,
                              (crt.getSub()) };
    }

    //============================================================================================
    //  Address interface inherited methods
    //============================================================================================

    public int[] toArray ()
    {
        // Returns the backing array itself, indexed [pos, rep1, sub] rather than in the three-int
        // constructor's order.
        return m_array;
    }

    public int getPos ()
    {
        return m_array[0];
    }

    public int getSub ()
    {
        return m_array[2];
    }

    public int getTri ()
    {
        return 0;
    }

    public int getRep1 ()
    {
        return m_array[1];
    }

    // Level 2 repetition is 1 when a sub-position is present, otherwise 0.
    // Level 3 repetition is always zero.

    public int getRep2 ()
    {
        return (m_array[2] > 0 ? 1 : 0);
    }

    public int getRep3 ()
    {
        return 0;
    }

    //============================================================================================
    //  Backmap support methods
    //============================================================================================

    public int getBinaryBackmapLength ()
    {
        // Must match the six chars written by appendBinaryBackmapInfo.
        return 6;
    }

    public void appendBinaryBackmapInfo (StrBuilder buffer)
    {
        // Each value is narrowed to a single char, written in pos, sub, tri, rep1, rep2, rep3
        // order; for P3 that is 3, 0, 0, 1, 0, 0.
        buffer.append((char) getPos());
        buffer.append((char) getSub());
        buffer.append((char) getTri());
        buffer.append((char) getRep1());
        buffer.append((char) getRep2());
        buffer.append((char) getRep3());
    }

    public boolean isDataToken (Token token)
    {
        return true;    // Each token is assumed to be data
    }

    //============================================================================================
    //  Java object interface methods
    //============================================================================================

    public boolean equals (Object obj)
    {
        // Accepts any Address implementation, not only CargoAddress, and leaves the field
        // comparison to AddressHelper.
        if (!(obj instanceof Address)) return false;
        return AddressHelper.equals(this, (Address) obj);
    }

    public int hashCode ()
    {
        // Mixes pos, sub and rep1 with multiplier 31: pos 3, sub 0, rep 1 gives (3*31+0)*31+1 =
        // 2884.
        return (getPos() * 31 + getSub()) * 31 + getRep1();
    }

    public String toString ()
    {
        return AddressHelper.toString(this);
    }

    //============================================================================================
    //  Serializable interface
    //============================================================================================

    private void writeObject (ObjectOutputStream out) throws IOException
    {
        // Default serialization writes m_array, and no extra state is added.
        out.defaultWriteObject();
    }

    private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
    }
}
