package com.qualabex.xquery.xqj.mediator;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;

/**
 * Adapts ObjectInput to InputStream, for reading a serialized data source configuration.
 */
class InputStreamOnObjectInput extends InputStream
{
    private final ObjectInput oin;

    InputStreamOnObjectInput(ObjectInput oin)
    {
        this.oin = oin;
    }

    public int read() throws IOException
    {
        return oin.read();
    }
}
