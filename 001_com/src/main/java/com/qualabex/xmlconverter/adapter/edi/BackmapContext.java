package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.meta.Address;

/**
 * An error context that can point back into the EDI data, for the SEF editor's backmapping.
 */
public interface BackmapContext {

    /**
     * @return true if the context names a data element, not only a segment.
     */
    boolean hasTokenAddress();

    /**
     * @return the address of the data element in its segment.
     */
    Address getAddress();
}
