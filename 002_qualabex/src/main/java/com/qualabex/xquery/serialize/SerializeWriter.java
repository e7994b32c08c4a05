/*
 * Declares the character sink that serializers write to; every method, including flush, reports
 * failure as an XQueryException.
 */
package com.qualabex.xquery.serialize;

import com.qualabex.xquery.util.XQueryException;

public interface SerializeWriter {
    public void write(String str) throws XQueryException;
    public void write(int c) throws XQueryException;
    public void write(char[] str, int off, int len) throws XQueryException;
    public void flush() throws XQueryException;
}
