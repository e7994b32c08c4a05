package com.qualabex.xmlconverter.interfaces;

/**
 * A source's content handler should optionally implement this interface, if it wants to communicate with it.
 */
public interface ISource2XHandler {
    /**
     * Gives the content handler the XHandler it can report events to.
     */
    void setXHandler(XHandler xHandler);
}
