/*
 * A Result that holds an XMLStreamReader for the caller to pull events from. The reader is read
 * and set under the instance's lock, and, unlike the stream holders, the system id is stored.
 */
package com.qualabex.xmlconverter;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;

public class XMLStreamReaderResult implements Result
{
    private XMLStreamReader m_xmlReader;
    private String m_systemId;

    public void setSystemId(String systemId)
    {
        m_systemId = systemId;
    }

    public String getSystemId()
    {
        return m_systemId;
    }

    public XMLStreamReader getXMLStreamReader()
    {
        synchronized (this)
        {
            return m_xmlReader;
        }
    }

    public void setXmlReader(XMLStreamReader xmlReader)
    {
        synchronized (this)
        {
            m_xmlReader = xmlReader;
        }
    }
}
