package com.qualabex.xmlconverter.interfaces;

/**
 * Implemented by conversions that are able to handle an external request to cancel themselves.
 */
public interface ICancellable {

    /**
     * Cancel the execution of this conversion.
     * @param reason the cause of the cancellation
     */
    public void cancel(Throwable reason);
}
