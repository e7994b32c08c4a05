/*
 * A Source that wraps the XMLStreamReader given at construction; there is no setter, so the reader
 * is fixed for the object's lifetime, while the system id can still be set.
 */
package com.qualabex.xmlconverter;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;

public class XMLStreamReaderSource implements Source
{
    private XMLStreamReader m_xmlReader;
    private String m_systemId;

    public XMLStreamReaderSource(XMLStreamReader xmlReader)
    {
        m_xmlReader = xmlReader;
    }

    public void setSystemId(String systemId)
    {
        m_systemId = systemId;
    }

    public String getSystemId()
    {
        return m_systemId;
    }

    public XMLStreamReader getXmlReader()
    {
        return m_xmlReader;
    }
}
