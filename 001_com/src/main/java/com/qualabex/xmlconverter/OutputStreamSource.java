/*
 * A Source that holds an OutputStream instead of an input; the stream is read and set under the
 * instance's lock, so threads see the latest value.
 */
package com.qualabex.xmlconverter;

import java.io.OutputStream;

import javax.xml.transform.Source;

public class OutputStreamSource implements Source
{
    private OutputStream m_stream;
    private String m_systemId;

    public void setSystemId(String systemId)
    {
    }

    public String getSystemId()
    {
        return this.m_systemId;
    }

    public OutputStream getOutputStream()
    {
        synchronized (this)
        {
            return this.m_stream;
        }
    }

    public void setOutputStream(OutputStream stream)
    {
        synchronized (this)
        {
            this.m_stream = stream;
        }
    }
}
