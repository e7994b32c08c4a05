/*
 * Reports conversion messages by numeric code at three levels, warning, error and fatal, each of
 * which may throw ConverterException. errorBuilder instead returns an exception without throwing
 * it. A context provider can be set and reset, and getContext returns the current
 * ConverterContext.
 */
package com.qualabex.xmlconverter.interfaces;

import com.qualabex.xmlconverter.adapter.ConverterContext;
import com.qualabex.xmlconverter.exception.ConverterException;

public interface ExceptionManager {
    public void warning(int msgCode, ConverterContext ctx, String... messageParams) throws ConverterException;
    public void error(int msgCode, ConverterContext ctx, String... messageParams) throws ConverterException;
    public void fatal(int msgCode, ConverterContext ctx, String... messageParams) throws ConverterException;

    /**
     * Builds the exception with an explicit severity character and optional root cause, leaving
     * the caller to decide whether to throw it.
     */
    public ConverterException errorBuilder(int msgCode, ConverterContext ctx, char severity, Throwable rootCause, String... messageParams);

    public void setContextProvider(IContextProvider contextProvider);
    public void resetContextProvider();

    public ConverterContext getContext();
}
