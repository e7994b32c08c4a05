/*
 * A Source that holds an XMLStreamWriter; the writer is read and set under the instance's lock,
 * while the system id is stored without locking.
 */
package com.qualabex.xmlconverter;

import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Source;

public class XMLStreamWriterSource implements Source
{
    private XMLStreamWriter m_xmlWriter;
    private String m_systemId;

    public void setSystemId(String systemId)
    {
        m_systemId = systemId;
    }

    public String getSystemId()
    {
        return m_systemId;
    }

    public XMLStreamWriter getXMLStreamWriter()
    {
        synchronized (this)
        {
            return m_xmlWriter;
        }
    }

    public void setXmlWriter(XMLStreamWriter xmlWriter)
    {
        synchronized (this)
        {
            m_xmlWriter = xmlWriter;
        }
    }
}
