/*
 * A Result that wraps the XMLStreamWriter given at construction; there is no setter, so the writer
 * is fixed, while the system id can still be set.
 */
package com.qualabex.xmlconverter;

import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;

public class XMLStreamWriterResult implements Result
{
    private XMLStreamWriter m_xmlWriter;
    private String m_systemId;

    public XMLStreamWriterResult(XMLStreamWriter xmlWriter)
    {
        m_xmlWriter = xmlWriter;
    }

    public void setSystemId(String systemId)
    {
        m_systemId = systemId;
    }

    public String getSystemId()
    {
        return m_systemId;
    }

    public XMLStreamWriter getXmlWriter()
    {
        return m_xmlWriter;
    }
}
