package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.Token;
import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * One entry of the .MAPS section of an SEF file: the element named by the tag is written as
 * "tag_value", where the value is that of a code element in the same segment. As an Address, a
 * map code is the place of the code element at its first repetition.
 */
public class MapCode implements Address {

    private final String m_tag;
    private final String m_codeTag;
    private final int m_pos;
    private final int m_sub;
    private final int m_tri;

    /**
     * @param tag     the tag of the element that is mapped
     * @param codeTag the tag of the code element
     * @param pos     the position of the code element in the segment
     * @param sub     its component position, 0 for none
     * @param tri     its subcomponent position, 0 for none
     */
    public MapCode(String tag, String codeTag, int pos, int sub, int tri) {
        m_tag = tag;
        m_codeTag = codeTag;
        m_pos = pos;
        m_sub = sub;
        m_tri = tri;
    }

    /**
     * @return the tag of the code element, for example "N101".
     */
    public String getCodeTag() {
        return m_codeTag;
    }

    public int getPos() {
        return m_pos;
    }

    public int getSub() {
        return m_sub;
    }

    public int getTri() {
        return m_tri;
    }

    public int getRep1() {
        return m_pos > 0 ? 1 : 0;
    }

    public int getRep2() {
        return m_sub > 0 ? 1 : 0;
    }

    public int getRep3() {
        return m_tri > 0 ? 1 : 0;
    }

    /**
     * @return {pos, rep1, sub, rep2, tri, rep3}, a new array on each call.
     */
    public int[] toArray() {
        return new int[] { m_pos, getRep1(), m_sub, getRep2(), m_tri, getRep3() };
    }

    public boolean isDataToken(Token token) {
        return true;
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

    /**
     * @return the tag of the element that is mapped.
     */
    public String toString() {
        return m_tag;
    }
}
