/*
 * A Result that holds a Reader for the caller to read text from; the reader is read and set under
 * the instance's lock, so threads see the latest value.
 */
package com.qualabex.xmlconverter;

import java.io.Reader;

import javax.xml.transform.Result;

public class ReaderResult implements Result
{
    private Reader m_textReader;
    private String m_systemId;

    public void setSystemId(String systemId)
    {
    }

    public String getSystemId()
    {
        return this.m_systemId;
    }

    public Reader getReader()
    {
        synchronized (this)
        {
            return this.m_textReader;
        }
    }

    public void setReader(Reader reader)
    {
        synchronized (this)
        {
            this.m_textReader = reader;
        }
    }
}
