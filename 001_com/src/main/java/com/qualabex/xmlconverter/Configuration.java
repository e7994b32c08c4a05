package com.qualabex.xmlconverter;

import com.qualabex.xmlconverter.adapter.edi.repos.Extender;

import java.util.Properties;

/**
 * The settings a conversion runs with: the listener for adapter errors, named properties, and the
 * limits of the buffers that pass pushed data on. Converters work on copies, so a conversion never
 * changes the Configuration it was started from.
 */
public class Configuration
{
    private ConverterFactory m_factory;
    private ConverterListener m_listener;
    private Properties m_properties = new Properties();
    private Extender m_extender;
    private boolean m_debugMode;
    /**
     * -1 lets a buffer grow in memory without limit.
     */
    private int m_maxBufferSize = -1;
    /**
     * 1 fails a write that would pass the buffer limit; any other value spills to a temp file.
     */
    private int m_bufferOverflowPolicy;
    /**
     * 1 fails when no temp file can be made; any other value drops the buffer limit instead.
     */
    private int m_tempFilePolicy;
    private boolean m_simulateTempFileFailure;

    /**
     * The factory may be null, for a Configuration that belongs to no factory.
     */
    public Configuration(ConverterFactory factory)
    {
        m_factory = factory;
    }

    /**
     * The copy shares the factory, the listener and the extender, and has its own properties.
     */
    public Configuration getCopy()
    {
        Configuration copy = new Configuration(m_factory);
        copy.m_listener = m_listener;
        copy.m_properties.putAll(m_properties);
        copy.m_extender = m_extender;
        copy.m_debugMode = m_debugMode;
        copy.m_maxBufferSize = m_maxBufferSize;
        copy.m_bufferOverflowPolicy = m_bufferOverflowPolicy;
        copy.m_tempFilePolicy = m_tempFilePolicy;
        copy.m_simulateTempFileFailure = m_simulateTempFileFailure;
        return copy;
    }

    public ConverterFactory getConverterFactory()
    {
        return m_factory;
    }

    public ConverterListener getConverterListener()
    {
        return m_listener;
    }

    public void setConverterListener(ConverterListener listener)
    {
        m_listener = listener;
    }

    public void setProperty(String name, String value)
    {
        m_properties.setProperty(name, value);
    }

    public String getProperty(String name, String defaultValue)
    {
        return m_properties.getProperty(name, defaultValue);
    }

    /**
     * The SEF extension every conversion uses, or null.
     */
    public Extender getExtender()
    {
        return m_extender;
    }

    public boolean getDebugMode()
    {
        return m_debugMode;
    }

    public int getMaxBufferSize()
    {
        return m_maxBufferSize;
    }

    public int getBufferOverflowPolicy()
    {
        return m_bufferOverflowPolicy;
    }

    public int getTempFilePolicy()
    {
        return m_tempFilePolicy;
    }

    public boolean getSimulateTempFileFailure()
    {
        return m_simulateTempFileFailure;
    }
}
