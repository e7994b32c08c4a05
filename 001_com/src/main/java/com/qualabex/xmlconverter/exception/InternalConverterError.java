/*
 * Unchecked error for unexpected converter failures, so it needs no throws clause.
 */
package com.qualabex.xmlconverter.exception;

/**
 * Error representing an unexpected problem within the Converter.
 */
public class InternalConverterError
    extends RuntimeException
{
    private static final long serialVersionUID = -4508527848801125633L;

    public InternalConverterError(String message)
    {
        super(message);
    }

    /**
     * Keeps e as the cause for stack traces.
     */
    public InternalConverterError(String message,Exception e)
    {
        super(message,e);
    }
}
