/*
 * Collects serialized characters in memory in a FastStringBuffer, and toString returns everything
 * written so far as one string.
 */
package com.qualabex.xquery.serialize;

import com.qualabex.xquery.util.FastStringBuffer;
import com.qualabex.xquery.util.XQueryException;

public class SerializeWriterForString implements SerializeWriter {
    private FastStringBuffer sb;
    
    public SerializeWriterForString() {
        sb = new FastStringBuffer();
    }
    
    public void write(String str) throws XQueryException {
        sb.append(str);
    }

    /**
     * The int is narrowed to a char, so only its low 16 bits are kept.
     */
    public void write(int c) throws XQueryException {
        sb.append((char)c);
    }

    public void write(char[] str, int off, int len) throws XQueryException {
        sb.append(str, off, len);
    }

    /**
     * Nothing is buffered outside sb, so there is nothing to flush.
     */
    public void flush() throws XQueryException {
    }
    
    @Override
    public String toString() {
        return sb.toString();
    }

}
