package com.qualabex.xquery.util;

import java.util.logging.Level;

/**
 * Wraps a JDK logger and writes every message at FINE, so output appears only where that level is
 * enabled.
 */
public class Logger
{
    /**
     * the log level for logging messages to the {@link java.util.logging.Logger}
     */
    private static final Level jdkLevel = Level.FINE;

    /**
     * @see    java.util.logging.Logger
     */
    private java.util.logging.Logger jdkLogger;

    // =====================================================================================
    // Constructor and getter ==============================================================
    // =====================================================================================

    /**
     * Constructor.
     */
    public Logger(String name)
    {
        jdkLogger = java.util.logging.Logger.getLogger(name);
    }

    /**
     * Returns the JDK logger of this Logger object.
     * @return a JDK logger.
     */
    public java.util.logging.Logger getJdkLogger()
    {
        return jdkLogger;
    }

    /**
     * Forward call of isLogable() to java logger.
     * @return a boolean.
     */
    public boolean isLoggable()
    {
        return jdkLogger.isLoggable(jdkLevel);
    }

    /**
     * Log message to the JDK2 logger.
     * @param msg a log message.
     */
    public void log(String msg)
    {
        // logp takes the source names explicitly instead of inferring them, and these fixed names
        // stand in when the caller gives none.
        jdkLogger.logp(jdkLevel, "unknownClass", "unknownMethod", msg);
    }

    /**
     * Log message to the JDK2 logger.
     * @param sourceClass the class from which log method was called.
     * @param sourceMethod the method from which log method was called.
     * @param msg a log message.
     */
    public void log(String sourceClass, String sourceMethod, String msg)
    {
        jdkLogger.logp(jdkLevel, sourceClass, sourceMethod, msg);
    }
}
