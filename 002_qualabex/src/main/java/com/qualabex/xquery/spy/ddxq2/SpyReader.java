/*
 * Passes every Reader call through to the wrapped reader and collects the characters returned by
 * the read methods in a buffer. When a read reports end of stream (-1), the whole collected text
 * is written as one line through the given logger's logLn. The buffer is never cleared, so a
 * further read at end of stream logs the same text again. Characters passed over by skip are not
 * collected, and characters re-read after reset are appended again.
 */
package com.qualabex.xquery.spy.ddxq2;

import java.io.IOException;
import java.io.Reader;

public class SpyReader extends Reader
{
    private Reader reader;
    private Logger logger;
    private StringBuffer buffer;

    public SpyReader(Logger logger, Reader reader)
    {
        this.logger = logger;
        this.reader = reader;
        this.buffer = new StringBuffer();
    }
    
    public void close() throws IOException
    {
        reader.close();
    }

    public void mark(int readAheadLimit) throws IOException
    {
        reader.mark(readAheadLimit);
    }

    public boolean markSupported()
    {
        return reader.markSupported();
    }

    public int read() throws IOException
    {
        int charRead = reader.read();
        if (charRead != -1)
        {
            String s = new String(String.valueOf((char) charRead));
            buffer.append(s);
        }
        else
        {
            log();
        }
        return charRead;
    }

    public int read(char[] cbuf) throws IOException
    {
        int nrOfChars = reader.read(cbuf);
        if (nrOfChars != -1)
        {
            String s = new String(cbuf, 0, nrOfChars);
            buffer.append(s);
        }
        else
        {
            log();
        }
        return nrOfChars;
    }

    public int read(char[] cbuf, int off, int len)
            throws IOException
    {
        int nrOfChars = reader.read(cbuf, off, len);
        if (nrOfChars != -1)
        {
            // Only the characters actually delivered from off onward are collected. For example, a
            // read of len 100 at off 10 that returns 4 appends cbuf[10..13].
            String s = new String(cbuf, off, nrOfChars);
            buffer.append(s);
        }
        else
        {
            log();
        }
        return nrOfChars;
    }

    public boolean ready()
            throws IOException
    {
        return reader.ready();
    }

    public void reset()
            throws IOException
    {
        reader.reset();
    }

    public long skip(long n)
            throws IOException
    {
        return reader.skip(n);
    }
    
    private void log()
    {
        // The logger's enable flag and line limit apply here, so with a limit the whole collected
        // text is cut down to one shortened line.
        logger.logLn(buffer.toString());
    }
}
