package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.ConverterListener;
import com.qualabex.xmlconverter.meta.SegmentDetails;

/**
 * A converter listener that also hears the structure of the EDI data as it is converted: the
 * starts and ends of interchanges, groups and messages, and each segment. It can replace
 * characters outside the character set in force and values missing from their code lists.
 */
public interface EDIConverterListener extends ConverterListener {

    void startInterchange(SegmentDetails details) throws Exception;

    void startGroup(SegmentDetails details) throws Exception;

    void startMessage(SegmentDetails details) throws Exception;

    void endMessage(SegmentDetails details) throws Exception;

    void endGroup(SegmentDetails details) throws Exception;

    void endInterchange(SegmentDetails details) throws Exception;

    /**
     * Called for every segment, after the start or end calls it causes.
     */
    void processSegment(SegmentDetails details) throws Exception;

    /**
     * Called for a character that the character set in force does not hold.
     *
     * @param c      the character
     * @param coding the name of the character set in force
     * @return the character to use in its place, or -1 to keep it.
     */
    int invalidCharacter(char c, String coding);

    /**
     * Called for a value that is not in the code list of its element.
     *
     * @param segment the segment name
     * @param pos     the position of the element in the segment
     * @param sub     the position of the component, 0 for none
     * @param tri     the position of the subcomponent, 0 for none
     * @param rep     the repetition of the element
     * @param element the name of the element
     * @param value   the value
     * @return the value to use in its place, or null for none.
     */
    String unknownCodelistValue(String segment, int pos, int sub, int tri, int rep, String element,
            String value);
}
