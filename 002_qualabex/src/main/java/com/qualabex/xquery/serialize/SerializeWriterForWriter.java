/*
 * Adapts a java.io.Writer to SerializeWriter. Each call is passed straight to the writer, and any
 * exception it throws is rethrown as an XQueryException built from the error code given to the
 * constructor.
 */
package com.qualabex.xquery.serialize;

import com.qualabex.xquery.XQXMLMessage;
import com.qualabex.xquery.util.XQueryException;

import java.io.Writer;

public class SerializeWriterForWriter implements SerializeWriter {
    private Writer w;
    /**
     * The code used for every wrapped failure, so callers choose which error a broken writer
     * reports.
     */
    private String errorCode;
    
    public SerializeWriterForWriter(Writer w, String errorCode) {
        this.w = w;
        this.errorCode = errorCode;
    }
    
    public void write(String str) throws XQueryException {
        try {
            w.write(str);
        } catch (Exception e) {
            throw new XQueryException(errorCode, XQXMLMessage.Messages, e);
        }
    }

    public void write(int c) throws XQueryException {
        try {
            w.write(c);
        } catch (Exception e) {
            throw new XQueryException(errorCode, XQXMLMessage.Messages, e);
        }
    }

    public void write(char[] str, int off, int len) throws XQueryException {
        try {
            w.write(str, off, len);
        } catch (Exception e) {
            throw new XQueryException(errorCode, XQXMLMessage.Messages, e);
        }
    }

    /**
     * Flush failures are wrapped the same way as write failures.
     */
    public void flush() throws XQueryException {
        try {
            w.flush();
        } catch (Exception e) {
            throw new XQueryException(errorCode, XQXMLMessage.Messages, e);
        }
    }

}
