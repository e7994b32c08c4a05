/*
 * Adapts an XQueryStreamReader to a StAX reader through the superclass, optionally with a shared
 * mutex. It also binds the reader to a parent Context, whose closed state is added to checkClosed.
 */
package com.qualabex.xquery.xqj;

import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

import javax.xml.stream.XMLStreamException;

public class XQueryStreamReaderToXMLStreamReader
    extends com.qualabex.xquery.stream.XQueryStreamReaderToXMLStreamReader
{
    private Context parent;

    public XQueryStreamReaderToXMLStreamReader(
        final XQueryStreamReader xqsr,
        final Context parent,
        final Object mutex) throws XQueryException
    {
        super(xqsr, mutex);
        this.parent = parent;
    }

    public XQueryStreamReaderToXMLStreamReader(
        final XQueryStreamReader xqsr,
        final Context parent) throws XQueryException
    {
        super(xqsr);
        this.parent = parent;
    }

    protected final void checkClosed() throws XMLStreamException
    {
        super.checkClosed();
        // Runs after the superclass check and raises STX0010 if the parent Context is closed, even
        // when the reader itself is still open.
        if (parent.isClosed()) {
            throw createXMLStreamException("STX0010");
        }
    }
}
