package com.qualabex.xquery;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;

/**
 * A Source that holds an XMLStreamReader, so that StAX input can be passed where a
 * javax.xml.transform.Source is expected. It is the engine's own class and is kept apart from
 * javax.xml.transform.stax.StAXSource; DDXQCustomURIResolver accepts both.
 */
public class StAXSource implements Source
{
    /**
     *  The reader the source is read from.
     */
    private final XMLStreamReader xmlStreamReader;

    /**
     *  The system id, null until setSystemId is called.
     */
    private String systemId;

    /**
     *  Creates a source reading from the given reader, with no system id.
     */
    public StAXSource(XMLStreamReader xmlStreamReader)
    {
        this.xmlStreamReader = xmlStreamReader;
    }

    /**
     *  Returns the reader given to the constructor.
     */
    public XMLStreamReader getXMLStreamReader()
    {
        return xmlStreamReader;
    }

    public void setSystemId(String systemId)
    {
        this.systemId = systemId;
    }

    public String getSystemId()
    {
        return systemId;
    }
}
