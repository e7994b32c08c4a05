/*
 * A StreamResult that also records an encoding name. The constructors forward to StreamResult's,
 * so the target may be a stream, a writer or a system id. The encoding is only stored, is null
 * until set, and nothing here applies it to the target.
 */
package com.qualabex.xmlconverter;

import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.stream.StreamResult;

//-----------------------------------------------------------------------------
// A StreamResult that also carries the character encoding used.
//-----------------------------------------------------------------------------
public class OutputResult extends StreamResult
{
    private String m_encoding;

    public OutputResult()
    {
        super();
    }

    public OutputResult(OutputStream stream)
    {
        super(stream);
    }

    public OutputResult(Writer writer)
    {
        super(writer);
    }

    public OutputResult(String systemId)
    {
        super(systemId);
    }

    public void setEncoding(String encodingscheme)
    {
        this.m_encoding = encodingscheme;
    }

    public String getEncoding()
    {
        return this.m_encoding;
    }
}
