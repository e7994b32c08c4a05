package com.qualabex.xquery.util;

/**
 * An unsynchronized, growable character buffer.
 * <pre>
 * Every append returns the buffer itself, so calls can be chained. The buffer is a
 * CharSequence, so it can be handed on without copying it into a String first; clear
 * empties it for reuse.
 * </pre>
 */
public class FastStringBuffer implements CharSequence {

  public FastStringBuffer() {
    this(16);
  }

  public FastStringBuffer(int capacity) {
    array = new char[capacity > 0 ? capacity : 16];
  }

  /**
   * The buffer starts with the characters of str.
   */
  public FastStringBuffer(String str) {
    this(str.length() + 16);
    append(str);
  }

  public FastStringBuffer append(String str) {
    if (str == null) {
      str = "null";
    }
    int len = str.length();
    ensureCapacity(count + len);
    str.getChars(0, len, array, count);
    count += len;
    return this;
  }

  public FastStringBuffer append(char ch) {
    ensureCapacity(count + 1);
    array[count++] = ch;
    return this;
  }

  /**
   * Appends len characters of chars, starting at offset.
   */
  public FastStringBuffer append(char[] chars, int offset, int len) {
    ensureCapacity(count + len);
    System.arraycopy(chars, offset, array, count, len);
    count += len;
    return this;
  }

  public FastStringBuffer append(CharSequence seq) {
    if (seq == null) {
      return append("null");
    }
    if (seq instanceof String) {
      return append((String) seq);
    }
    if (seq instanceof FastStringBuffer) {
      FastStringBuffer fsb = (FastStringBuffer) seq;
      return append(fsb.array, 0, fsb.count);
    }
    int len = seq.length();
    ensureCapacity(count + len);
    for (int ix = 0; ix < len; ix++) {
      array[count++] = seq.charAt(ix);
    }
    return this;
  }

  /**
   * Appends the string value of obj, "null" for null.
   */
  public FastStringBuffer append(Object obj) {
    if (obj instanceof CharSequence) {
      return append((CharSequence) obj);
    }
    return append(String.valueOf(obj));
  }

  /**
   * Empties the buffer. The allocated space is kept.
   */
  public void clear() {
    count = 0;
  }

  /**
   * @see java.lang.CharSequence#length()
   */
  public int length() {
    return count;
  }

  /**
   * @see java.lang.CharSequence#charAt(int)
   */
  public char charAt(int index) {
    if (index < 0 || index >= count) {
      throw new IndexOutOfBoundsException(String.valueOf(index));
    }
    return array[index];
  }

  /**
   * @see java.lang.CharSequence#subSequence(int, int)
   */
  public CharSequence subSequence(int start, int end) {
    if (start < 0 || end > count || start > end) {
      throw new IndexOutOfBoundsException();
    }
    return new String(array, start, end - start);
  }

  /**
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return new String(array, 0, count);
  }

  private void ensureCapacity(int capacity) {
    if (capacity > array.length) {
      int newCapacity = array.length * 2 + 2;
      if (newCapacity < capacity) {
        newCapacity = capacity;
      }
      char[] newArray = new char[newCapacity];
      System.arraycopy(array, 0, newArray, 0, count);
      array = newArray;
    }
  }

  private char[] array;

  private int count;
}
