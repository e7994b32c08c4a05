package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.adapter.ConverterContext;
import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * What an error report tells about the place and kind of an error in EDI data. Offsets count from
 * 0 within the segment text; lines and segment numbers count from 1.
 */
public interface EDIErrorDetails extends EDISegmentLocator {

    /**
     * @return the offset in the segment where the faulty data ends.
     */
    int getEndOffset();

    /**
     * @return the error number.
     */
    int getError();

    /**
     * @return the context the error was reported in, or null.
     */
    ConverterContext getErrorContext();

    /**
     * @return the line the error is shown at: the segment number, or the line for line-based
     *         dialects.
     */
    int getErrorLine();

    /**
     * @return the line the error was reported at, 0 if none was.
     */
    int getLine();

    /**
     * @return the offset in the segment where the faulty data starts.
     */
    int getOffset();

    /**
     * @return the length of the segment text.
     */
    int getSegmentLength();

    /**
     * @return further details of the error, in a new builder.
     */
    StrBuilder getSupplementalInfo();

    /**
     * @return the line of the data that holds the segment, 0 if not known.
     */
    int getDataLine();

    /**
     * Sets the segment that the error belongs to.
     */
    void setSegment(Segment seg);

    /**
     * @return the error code, for example "DDEE0060".
     */
    String getErrorCode();

    /**
     * @return the error message.
     */
    String getMessage();
}
