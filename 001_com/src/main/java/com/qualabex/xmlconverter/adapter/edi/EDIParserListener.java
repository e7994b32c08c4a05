package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.exception.ConverterException;

/**
 * An EDI listener that follows the parse closely, as the SEF editor does: each segment as it is
 * read and written, the loops, the character set and the separators.
 */
public interface EDIParserListener extends EDIConverterListener {

    /**
     * Tells the listener the dialect that parses the data.
     */
    void setDialect(Dialect dialect) throws ConverterException;

    /**
     * Called when a segment is counted, before it is read.
     *
     * @param segNum the number of the segment, from 1
     */
    void notifyNewSegment(int segNum);

    /**
     * Called with each segment as its XML is written.
     */
    void notifyWriteXML(Segment seg) throws ConverterException;

    /**
     * Called when a segment matched a wildcard step of the message structure.
     */
    void notifyWildcardMatch();

    /**
     * Called when a message starts, before its first segment is passed on.
     */
    void notifyMessageStart();

    /**
     * Tells the listener the name of the character set in force.
     */
    void charset(String charsetName);

    /**
     * Tells the listener the separators of the data.
     */
    void separators(char[] separatorChars);

    /**
     * Called when an error was found.
     */
    void errorOccurred();

    /**
     * Called when a loop starts.
     *
     * @param subordinate true for a loop nested by a hierarchical level
     * @param name        the loop name
     * @param label       the loop label
     * @param index       the index of the loop
     */
    void startLoop(boolean subordinate, String name, String label, int index);

    /**
     * Called when a loop ends.
     */
    void endLoop(boolean subordinate);
}
