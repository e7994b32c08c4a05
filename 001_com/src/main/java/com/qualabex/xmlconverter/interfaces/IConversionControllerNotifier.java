package com.qualabex.xmlconverter.interfaces;

/**
 * Implemented by whatever raises the events an IConversionController receives.
 */
public interface IConversionControllerNotifier {

    /**
     * Sets the conversion controller to be notified.
     * @param controller the controller receiving the conversion events
     */
    public void setConversionController(IConversionController controller);

}
