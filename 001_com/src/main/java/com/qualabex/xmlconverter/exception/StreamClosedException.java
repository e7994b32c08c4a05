package com.qualabex.xmlconverter.exception;

import java.io.IOException;

/**
 * StreamClosedException.
 */
public class StreamClosedException
    extends IOException
{
    private static final long serialVersionUID = -6959791731042772170L;

    /**
     * Constructor
     *
     * @param message the error's message
     */
    public StreamClosedException(String message)
    {
        super(message);
    }

    /**
     * Constructor
     *
     * @param message the error's message
     * @param t the cause of this exception
     */
    public StreamClosedException(String message,Throwable t)
    {
        // The cause is set separately because the message-only IOException constructor is used;
        // initCause may then be called once.
        super(message);
        initCause(t);
    }
}
