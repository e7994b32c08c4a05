/*
 * A Source that holds a Writer instead of input; the writer is set through setTextWriter and read
 * through getWriter, both under the instance's lock.
 */
package com.qualabex.xmlconverter;

import java.io.Writer;

import javax.xml.transform.Source;

public class WriterSource implements Source
{
    private Writer m_textWriter;
    private String m_systemId;

    public void setSystemId(String systemId)
    {
    }

    public String getSystemId()
    {
        return this.m_systemId;
    }

    public Writer getWriter()
    {
        synchronized (this)
        {
            return this.m_textWriter;
        }
    }

    public void setTextWriter(Writer writer)
    {
        synchronized (this)
        {
            this.m_textWriter = writer;
        }
    }
}
