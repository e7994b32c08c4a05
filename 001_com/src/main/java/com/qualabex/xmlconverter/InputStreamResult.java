/*
 * A JAXP Result that holds an open InputStream for the caller to read, instead of receiving
 * output; the stream is read and set under the instance's lock, so threads see the latest value.
 */
package com.qualabex.xmlconverter;

import java.io.InputStream;

import javax.xml.transform.Result;

// A Result that returns an open java.io.InputStream.

public class InputStreamResult implements Result
{
    private InputStream m_stream;
    private String m_systemId;

    public void setSystemId(String systemId)
    {
    }

    public String getSystemId()
    {
        return this.m_systemId;
    }

    public java.io.InputStream getInputStream()
    {
        synchronized (this)
        {
            return this.m_stream;
        }
    }

    public void setInputStream(java.io.InputStream stream)
    {
        synchronized (this)
        {
            this.m_stream = stream;
        }
    }
}
