package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.platform.BOMDetector;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The characters of the EDI input. Bytes are decoded with the encoding a byte order mark names,
 * else with the given one, else as raw bytes, one character each.
 */
public class UnoReader extends Reader {

    private final EDI m_edi;
    private final Reader m_in;

    /**
     * @param edi      the adapter that reads
     * @param in       the bytes of the input
     * @param encoding the encoding of the bytes, null for the adapter's native one ("raw")
     */
    public UnoReader(EDI edi, InputStream in, String encoding) throws IOException {
        m_edi = edi;
        m_in = BOMDetector.getReader(in, encoding == null ? edi.getNativeEncodingString() : encoding);
    }

    /**
     * @param edi the adapter that reads
     * @param in  the characters of the input
     */
    public UnoReader(EDI edi, Reader in) {
        m_edi = edi;
        m_in = in;
    }

    EDI getEDI() {
        return m_edi;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        return m_in.read(cbuf, off, len);
    }

    @Override
    public void close() throws IOException {
        m_in.close();
    }
}
