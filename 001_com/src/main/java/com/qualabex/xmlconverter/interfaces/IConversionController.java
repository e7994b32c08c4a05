package com.qualabex.xmlconverter.interfaces;

import com.qualabex.xmlconverter.exception.ConverterException;

import java.io.IOException;

/**
 * The listener interface for receiving conversion events.
 */
public interface IConversionController {

    /**
     * Informs when the BOS is closed for input.
     *
     * @param ctrl the notifier that raised the event
     * @throws ConverterException on conversion errors
     */
    public void bosClosed(IConversionControllerNotifier ctrl) throws ConverterException;

    /**
     * Informs when the conversion finished.
     * @param ctrl the notifier
     * @throws java.io.IOException on I/O errors
     */
    public void conversionFinished(IConversionControllerNotifier ctrl) throws IOException;


    /**
     * Notifies client that an exception occurred during conversion
     */
    public void conversionException(IConversionControllerNotifier ctrl, Exception e);
}
