package com.qualabex.xmlconverter;

/**
 * The state of a conversion: RUNNING until it ends as FINISHED or FAILED. A failed conversion
 * keeps the exception that ended it.
 */
public abstract class ConversionStatus
{
    public static final int RUNNING = 0;
    public static final int FINISHED = 1;
    public static final int FAILED = 2;

    public abstract Throwable getException();

    public abstract int getStatus();
}
