package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.Token;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * StandardAddress represents a segment-independent address to a particular
 * EDI token.
 */

public class StandardAddress implements Address, Serializable {
  private static final long serialVersionUID = -3945488448198687971L;

  /**
   * All-zero address, also what the no-argument constructor builds.
   */
  public final static StandardAddress P0 = new StandardAddress();
  public final static StandardAddress P1 = new StandardAddress(1, 1);
  public final static StandardAddress P2 = new StandardAddress(2, 1);
  public final static StandardAddress P3 = new StandardAddress(3, 1);
  public final static StandardAddress P4 = new StandardAddress(4, 1);
  public final static StandardAddress P5 = new StandardAddress(5, 1);
  public final static StandardAddress P6 = new StandardAddress(6, 1);
  public final static StandardAddress P7 = new StandardAddress(7, 1);
  public final static StandardAddress P8 = new StandardAddress(8, 1);
  public final static StandardAddress P9 = new StandardAddress(9, 1);
  public final static StandardAddress P10 = new StandardAddress(10, 1);
  public final static StandardAddress P11 = new StandardAddress(11, 1);
  public final static StandardAddress P12 = new StandardAddress(12, 1);
  public final static StandardAddress P13 = new StandardAddress(13, 1);
  public final static StandardAddress P14 = new StandardAddress(14, 1);
  public final static StandardAddress P15 = new StandardAddress(15, 1);
  public final static StandardAddress P16 = new StandardAddress(16, 1);

  public final static StandardAddress P1S1 = new StandardAddress(1, 1, 1);
  public final static StandardAddress P1S2 = new StandardAddress(1, 2, 1);
  public final static StandardAddress P1S3 = new StandardAddress(1, 3, 1);
  public final static StandardAddress P1S4 = new StandardAddress(1, 4, 1);
  public final static StandardAddress P1S5 = new StandardAddress(1, 5, 1);
  public final static StandardAddress P1S6 = new StandardAddress(1, 6, 1);
  public final static StandardAddress P2S1 = new StandardAddress(2, 1, 1);
  public final static StandardAddress P2S2 = new StandardAddress(2, 2, 1);
  public final static StandardAddress P2S3 = new StandardAddress(2, 3, 1);
  public final static StandardAddress P2S4 = new StandardAddress(2, 4, 1);
  public final static StandardAddress P2S5 = new StandardAddress(2, 5, 1);
  public final static StandardAddress P2S6 = new StandardAddress(2, 6, 1);
  public final static StandardAddress P3S1 = new StandardAddress(3, 1, 1);
  public final static StandardAddress P4S1 = new StandardAddress(4, 1, 1);
  public final static StandardAddress P7S1 = new StandardAddress(7, 1, 1);
  public final static StandardAddress P7S2 = new StandardAddress(7, 2, 1);
  public final static StandardAddress P9S1 = new StandardAddress(9, 1, 1);
  public final static StandardAddress P9S2 = new StandardAddress(9, 2, 1);
  public final static StandardAddress P9S3 = new StandardAddress(9, 3, 1);
  public final static StandardAddress P12S1 = new StandardAddress(12, 1, 1);

  public final static StandardAddress P12S1T1 = new StandardAddress(12, 1, 1, 1);

  /**
   * Layout is {pos, rep1, sub, tri}. toArray returns this array itself, so callers must not modify
   * it.
   */
  private final int[] m_array;

  public StandardAddress() {
    m_array = new int[] { 0, 0, 0, 0 };
  }

  public StandardAddress(int pos) {
    // A positive position gets rep1 of 1; zero or negative gets 0, e.g. (3) gives {3,1,0,0}.
    m_array = new int[] { pos, (pos > 0) ? 1 : 0, 0, 0 };
  }

  public StandardAddress(int pos, int rep) {
    // Position 0 forces rep1 to 0, and otherwise a rep below 1 becomes 1, e.g. (5,0) gives
    // {5,1,0,0} and (0,4) gives {0,0,0,0}.
    m_array = new int[] { pos, (pos == 0) ? 0 : (rep > 0 ? rep : 1), 0, 0 };
  }

  public StandardAddress(int pos, int sub, int rep) {
    // Arguments come as pos, sub, rep but are stored as pos, rep, sub, e.g. (2,3,1) gives
    // {2,1,3,0}. Sub is kept only for a positive position.
    m_array = new int[] { pos, (pos == 0) ? 0 : (rep > 0 ? rep : 1), (pos > 0) ? sub : 0, 0 };
  }

  public StandardAddress(int pos, int sub, int tri, int rep) {
    // Tri is kept only when both position and sub are positive.
    m_array = new int[] { pos, (pos == 0) ? 0 : (rep > 0 ? rep : 1), (pos > 0) ? sub : 0,
        (pos > 0 && sub > 0) ? tri : 0 };
  }

  public StandardAddress(Runtype rt, int rep) {
    // Sub and tri are copied as given, without the positive-position checks of the numeric
    // constructors.
    m_array = new int[] { rt.getPos(), (rt.getPos() == 0) ? 0 : (rep > 0 ? rep : 1), rt.getSub(), rt.getTri() };
  }

  public StandardAddress(MapCode mc, int rep) {
    m_array = new int[] { mc.getPos(), (mc.getPos() == 0) ? 0 : (rep > 0 ? rep : 1), mc.getSub(), mc.getTri() };
  }

  /**
   * This returns the primary location of this address (tag/element for EDI
   * data).
   */
  public int getPos() {
    return m_array[0];
  }

  /**
   * This returns the secondary location of this address (sub/field for EDI
   * data).
   */
  public int getSub() {
    return m_array[2];
  }

  /**
   * This returns the tertiary location of this address (tri/component for EDI
   * data).
   */
  public int getTri() {
    return m_array[3];
  }

  /**
   * This returns the first repetition level of this address.
   */
  public int getRep1() {
    return m_array[1];
  }

  /**
   * This returns the second repetition level of this address.
   */
  public int getRep2() {
    // Not stored: 1 whenever a sub is present, else 0.
    return (m_array[2] > 0) ? 1 : 0;
  }

  /**
   * This returns the third repetition level of this address.
   */
  public int getRep3() {
    // No third repetition level is tracked.
    return 0;
  }

  /**
   * Convert this address to a numeric array. The numeric array is in the format
   * {&lt;position&gt;, &lt;repetition 1&gt;, &lt;sub&gt;, &lt;tri&gt;}
   * for a total of 4 ints.
   */
  public int[] toArray() {
    return m_array;
  }

  /**
   * Return whether the specified token is a data token.
   * 
   * @param token This is the token in question. This method should return true
   *        in the most common case.
   */
  public boolean isDataToken(Token token) {
    return true;
  }

  public int getBinaryBackmapLength() {
    // Must equal the number of chars appendBinaryBackmapInfo writes.
    return 6;
  }

  public void appendBinaryBackmapInfo(StrBuilder buffer) {
    // Order here is pos, sub, tri, rep1, rep2, rep3, not the array order. Each value is cast to
    // char, so only its low 16 bits survive.
    buffer.append((char) getPos());
    buffer.append((char) getSub());
    buffer.append((char) getTri());
    buffer.append((char) getRep1());
    buffer.append((char) getRep2());
    buffer.append((char) getRep3());
  }

  public boolean equals(Object o) {
    // Any Address implementation can compare equal, not only StandardAddress.
    if (!(o instanceof Address))
      return false;
    return AddressHelper.equals(this, (Address) o);
  }

  public int hashCode() {
    int h = getPos();
    h = 31 * h + getSub();
    h = 31 * h + getTri();
    h = 31 * h + getRep1();
    h = 31 * h + getRep2();
    return 31 * h + getRep3();
  }

  /**
   * Display an address in its human-readable form.
   */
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
