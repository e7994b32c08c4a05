package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.Token;
import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * The address a token maps back to in the EDI data, kept apart from its logical address. It is a
 * copy, so it does not change with the address it was made from.
 */
public class AddressBackmap implements Address {

    /**
     * Layout is {pos, rep1, sub, rep2, tri, rep3}.
     */
    private final int[] m_array;

    /**
     * The null address: every component is 0, and it names no data.
     */
    public AddressBackmap() {
        m_array = new int[] { 0, 0, 0, 0, 0, 0 };
    }

    public AddressBackmap(Address address) {
        m_array = new int[] { address.getPos(), address.getRep1(), address.getSub(), address.getRep2(),
                address.getTri(), address.getRep3() };
    }

    /**
     * Takes the array form of an address. Four values are {pos, rep1, sub, tri}, as a standard
     * address gives them; any other length is read as {pos, rep1, sub, rep2, tri, rep3}, with
     * missing values 0.
     */
    public AddressBackmap(int[] address) {
        m_array = new int[6];
        int n = address.length;
        m_array[0] = n > 0 ? address[0] : 0;
        m_array[1] = n > 1 ? address[1] : 0;
        m_array[2] = n > 2 ? address[2] : 0;
        if (n == 4) {
            m_array[3] = m_array[2] > 0 ? 1 : 0;
            m_array[4] = address[3];
        } else {
            m_array[3] = n > 3 ? address[3] : 0;
            m_array[4] = n > 4 ? address[4] : 0;
            m_array[5] = n > 5 ? address[5] : 0;
        }
    }

    public int getPos() {
        return m_array[0];
    }

    public int getSub() {
        return m_array[2];
    }

    public int getTri() {
        return m_array[4];
    }

    public int getRep1() {
        return m_array[1];
    }

    public int getRep2() {
        return m_array[3];
    }

    public int getRep3() {
        return m_array[5];
    }

    /**
     * Returns the backing array itself, so callers must not modify it.
     */
    public int[] toArray() {
        return m_array;
    }

    /**
     * A token is data when its backmap names a position; the null address names none.
     */
    public boolean isDataToken(Token token) {
        return getPos() > 0;
    }

    public int getBinaryBackmapLength() {
        // Must equal the number of chars appendBinaryBackmapInfo writes.
        return 6;
    }

    public void appendBinaryBackmapInfo(StrBuilder buffer) {
        buffer.append((char) getPos());
        buffer.append((char) getSub());
        buffer.append((char) getTri());
        buffer.append((char) getRep1());
        buffer.append((char) getRep2());
        buffer.append((char) getRep3());
    }
}
