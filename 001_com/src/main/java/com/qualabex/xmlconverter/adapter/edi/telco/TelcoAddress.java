/*
 * Holds a TELCO element address as five integers: position, first repetition, sub-element, second
 * repetition and third-level index. They are normalised on construction so unused parts are zero
 * and used repetitions are at least 1. Addresses compare through the shared address helper and can
 * be written as a fixed six-character backmap.
 */
package com.qualabex.xmlconverter.adapter.edi.telco;

import com.qualabex.xmlconverter.adapter.edi.AddressHelper;
import com.qualabex.xmlconverter.adapter.edi.TokenImpl;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.Token;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class TelcoAddress implements Address, Serializable {
    /**
     * Shared top-level addresses; P3, for example, holds {3, 1, 0, 0, 0}.
     */
    static final TelcoAddress P1 = new TelcoAddress(1);
    static final TelcoAddress P2 = new TelcoAddress(2);
    static final TelcoAddress P3 = new TelcoAddress(3);
    static final TelcoAddress P4 = new TelcoAddress(4);
    static final TelcoAddress P8 = new TelcoAddress(8);
    private static final long serialVersionUID = -77130899984416324L;
    private final int[] m_array;

    public TelcoAddress() {
        this.m_array = new int[]{0, 0, 0, 0, 0};
    }

    TelcoAddress(int pos) {
        this.m_array = new int[]{pos, pos > 0 ? 1 : 0, 0, 0, 0};
    }

    TelcoAddress(int pos, int rep1, int sub, int rep2, int tri) {
        // Later parts need the earlier ones: (3, 0, 2, 0, 0) becomes {3, 1, 2, 1, 0}, while a
        // position of 0 zeroes everything.
        this.m_array = new int[]{pos, pos > 0 ? rep1 <= 0 ? 1 : rep1 : 0, (pos > 0) && (sub > 0) ? sub : 0, (pos > 0) && (sub > 0) ? rep2 <= 0 ? 1 : rep2 : 0, (pos > 0) && (sub > 0) && (tri > 0) ? tri : 0};
    }

    TelcoAddress(TelcoRuntype trt, int rep1, int rep2) {
        // Same normalisation, taking position, sub-element and third-level index from the runtype.
        this.m_array = new int[]{trt.getPos(), trt.getPos() > 0 ? rep1 <= 0 ? 1 : rep1 : 0, (trt.getPos() > 0) && (trt.getSub() > 0) ? trt.getSub() : 0, (trt.getPos() > 0) && (trt.getSub() > 0) ? rep2 <= 0 ? 1 : rep2 : 0, (trt.getPos() > 0) && (trt.getSub() > 0) && (trt.getTri() > 0) ? trt.getTri() : 0};
    }

    public int getPos() {
        return this.m_array[0];
    }

    public int getSub() {
        return this.m_array[2];
    }

    public int getTri() {
        return this.m_array[4];
    }

    public int getRep1() {
        return this.m_array[1];
    }

    public int getRep2() {
        return this.m_array[3];
    }

    /**
     * No third repetition is stored; it is 1 whenever a third-level index exists.
     */
    public int getRep3() {
        return this.m_array[4] > 0 ? 1 : 0;
    }

    public int[] toArray() {
        return this.m_array;
    }

    public boolean isDataToken(Token token) {
        // Only an element at position 1 whose runtype code is AM counts as non-data.
        return (token.getAddress().getPos() != 1) || (!"AM".equals(((TokenImpl) token).getRuntype().code()));
    }

    public int getBinaryBackmapLength() {
        return 6;
    }

    public void appendBinaryBackmapInfo(StrBuilder buffer) {
        // Writes one char per value in the order pos, sub, tri, rep1, rep2, rep3, which differs
        // from the array order; the six chars match getBinaryBackmapLength.
        buffer.append((char) getPos());
        buffer.append((char) getSub());
        buffer.append((char) getTri());
        buffer.append((char) getRep1());
        buffer.append((char) getRep2());
        buffer.append((char) getRep3());
    }

    public boolean equals(Object o) {
        if (!(o instanceof Address)) {
            return false;
        }
        return AddressHelper.equals(this, (Address) o);
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(this.m_array);
    }

    public String toString() {
        return AddressHelper.toString(this);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }
}
