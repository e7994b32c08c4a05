package com.qualabex.xmlconverter.interfaces;

import java.io.IOException;

/**
 * Receives notice that processing has finished.
 */
public interface IFinishable {

    /**
     * Processing is done when this is called; cleanup may fail with IOException.
     */
    public void finished() throws IOException;

}
