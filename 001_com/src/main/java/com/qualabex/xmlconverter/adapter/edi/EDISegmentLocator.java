package com.qualabex.xmlconverter.adapter.edi;

/**
 * Names the segment that a report belongs to.
 */
public interface EDISegmentLocator {

    /**
     * @return the number of the segment in the input, from 1; 0 when it is not known.
     */
    int getSegmentNumber();

    /**
     * @return the segment name, or null.
     */
    String getSegment();

    /**
     * @return the segment itself, or null.
     */
    Segment getSegmentObj();
}
