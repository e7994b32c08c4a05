package com.qualabex.xmlconverter;

import javax.xml.transform.ErrorListener;

import org.xml.sax.ErrorHandler;

/**
 * A conversion started by a Converter. It can be watched through its status and cancelled, and it
 * takes SAX and TrAX error reports for the data it converts.
 */
public abstract class Conversion implements ErrorHandler, ErrorListener
{
    public abstract void cancel();

    /**
     * Cancels with the given cause; a null cause stands for a plain cancel.
     */
    public abstract void cancel(Throwable t);

    public abstract ConversionStatus getConversionStatus();
}
