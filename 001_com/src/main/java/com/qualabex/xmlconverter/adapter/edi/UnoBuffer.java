package com.qualabex.xmlconverter.adapter.edi;

import java.io.IOException;
import java.util.Arrays;

/**
 * Look-ahead over the EDI input: characters can be peeked at any distance from the current
 * position before they are consumed. Each character passes the EDI character set the first time
 * it is looked at, so a character set that a segment declares applies to the data after it.
 */
public class UnoBuffer {

    private final UnoReader m_reader;
    private final EDI m_edi;
    private char[] m_buf = new char[8192];
    /** Index of the current position in m_buf. */
    private int m_start;
    /** Index after the last character read into m_buf. */
    private int m_end;
    /** Number of characters from the current position that have passed the character set. */
    private int m_checked;
    private boolean m_eof;

    /**
     * @param reader the input; null for none, which reads as an empty input
     */
    public UnoBuffer(UnoReader reader) {
        m_reader = reader;
        m_edi = reader == null ? null : reader.getEDI();
    }

    /**
     * @param loc the distance from the current position, from 0
     * @return the character there, or -1 past the end of the input.
     */
    public int peekChar(int loc) throws IOException {
        if (loc < 0 || !fill(loc + 1)) {
            return -1;
        }
        check(loc + 1);
        return m_buf[m_start + loc];
    }

    /**
     * Copies the characters from the distance loc into dest, as many as fit.
     *
     * @return the number copied, or -1 if the input ends before dest is full; the characters up to
     *         the end are copied then as well.
     */
    public int peek(char[] dest, int loc) throws IOException {
        boolean full = fill(loc + dest.length);
        int n = Math.max(0, Math.min(dest.length, m_end - m_start - loc));
        check(loc + n);
        System.arraycopy(m_buf, m_start + loc, dest, 0, n);
        return full ? n : -1;
    }

    /**
     * @return true if the characters at the distance loc are those of s.
     */
    public boolean starts(String s, int loc) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            if (peekChar(loc + i) != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the current position on by count characters, or to the end of the input.
     */
    public void consume(int count) throws IOException {
        fill(count);
        int n = Math.max(0, Math.min(count, m_end - m_start));
        m_start += n;
        m_checked = Math.max(0, m_checked - n);
        if (m_start == m_end) {
            m_start = 0;
            m_end = 0;
        }
    }

    /**
     * Takes up to len characters from the current position into dest and consumes them.
     *
     * @return the number taken, or -1 at the end of the input.
     */
    public int read(char[] dest, int off, int len) throws IOException {
        if (len <= 0) {
            return 0;
        }
        if (!fill(1)) {
            return -1;
        }
        int n = Math.min(len, m_end - m_start);
        check(n);
        System.arraycopy(m_buf, m_start, dest, off, n);
        consume(n);
        return n;
    }

    /**
     * Reads until count characters from the current position are held.
     *
     * @return false if the input ends first.
     */
    private boolean fill(int count) throws IOException {
        while (m_end - m_start < count) {
            if (m_eof || m_reader == null) {
                return false;
            }
            if (m_end == m_buf.length) {
                if (m_start > 0) {
                    System.arraycopy(m_buf, m_start, m_buf, 0, m_end - m_start);
                    m_end -= m_start;
                    m_start = 0;
                } else {
                    m_buf = Arrays.copyOf(m_buf, m_buf.length * 2);
                }
            }
            int n = m_reader.read(m_buf, m_end, m_buf.length - m_end);
            if (n < 0) {
                m_eof = true;
            } else {
                m_end += n;
            }
        }
        return true;
    }

    /**
     * Passes the first count characters from the current position through the character set, those
     * not yet passed.
     */
    private void check(int count) {
        Charset charset = m_edi == null ? null : m_edi.getCharset();
        count = Math.min(count, m_end - m_start);
        for (; m_checked < count; m_checked++) {
            if (charset != null) {
                int i = m_start + m_checked;
                m_buf[i] = charset.filter(m_buf[i]);
            }
        }
    }
}
