package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.platform.EbcdicCharset;
import com.qualabex.xmlconverter.platform.RawCharset;
import com.qualabex.xmlconverter.utilities.Is;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;

/**
 * The EDI output. Each character passes the EDI character set on its way out. Binary segment data
 * goes through {@link #getBinaryOutputStream()}, in order with the text.
 */
public class UnoWriter extends Writer {

    private final EDI m_edi;
    private final Writer m_out;
    /** The byte stream under m_out, null for a character result. */
    private final OutputStream m_stream;

    /**
     * Encodes the output as "raw" (each character as one byte), "ebcdic" or a Java encoding. With
     * the adapter parameter "bom" set, a Unicode encoding starts with a byte order mark.
     *
     * @param edi      the adapter that writes
     * @param out      the bytes of the result
     * @param encoding the encoding, null for the adapter's native one ("raw")
     */
    public UnoWriter(EDI edi, OutputStream out, String encoding) throws IOException {
        m_edi = edi;
        m_stream = out;
        if (encoding == null) {
            encoding = edi.getNativeEncodingString();
        }
        if ("raw".equalsIgnoreCase(encoding)) {
            m_out = new OutputStreamWriter(out, new RawCharset());
        } else if ("ebcdic".equalsIgnoreCase(encoding)) {
            m_out = new OutputStreamWriter(out, new EbcdicCharset());
        } else {
            m_out = new OutputStreamWriter(out, encoding);
            // The Java UTF-16 encoder writes its own byte order mark.
            String name = java.nio.charset.Charset.forName(encoding).name();
            if (Is.isTrue(edi.getAdapterParam("bom")) && name.startsWith("UTF-") && !name.equals("UTF-16")) {
                m_out.write('\uFEFF');
            }
        }
    }

    /**
     * @param edi the adapter that writes
     * @param out the characters of the result
     */
    public UnoWriter(EDI edi, Writer out) {
        m_edi = edi;
        m_stream = null;
        m_out = out;
    }

    /**
     * Writes the characters, each replaced as the character set says; the caller's array is not
     * changed.
     */
    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        Charset charset = m_edi.getCharset();
        char[] filtered = null;
        if (charset != null) {
            for (int i = 0; i < len; i++) {
                char c = charset.filter(cbuf[off + i]);
                if (c != cbuf[off + i]) {
                    if (filtered == null) {
                        filtered = Arrays.copyOfRange(cbuf, off, off + len);
                    }
                    filtered[i] = c;
                }
            }
        }
        if (filtered == null) {
            m_out.write(cbuf, off, len);
        } else {
            m_out.write(filtered, 0, len);
        }
    }

    @Override
    public void flush() throws IOException {
        m_out.flush();
    }

    @Override
    public void close() throws IOException {
        m_out.close();
    }

    /**
     * @return a stream for binary data: the text written so far is flushed before each write. For
     *         a character result each byte is written as the character of the same value.
     */
    public OutputStream getBinaryOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                m_out.flush();
                if (m_stream != null) {
                    m_stream.write(b, off, len);
                } else {
                    for (int i = 0; i < len; i++) {
                        m_out.write(b[off + i] & 0xFF);
                    }
                }
            }

            @Override
            public void flush() throws IOException {
                m_out.flush();
                if (m_stream != null) {
                    m_stream.flush();
                }
            }
        };
    }
}
