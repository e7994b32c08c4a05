/*
 * Runtype for TELCO elements, adding tests for three-character codes beginning with C or Q, which
 * Clump keys without that first letter, and a minimum occurrence of at least 1.
 */
package com.qualabex.xmlconverter.adapter.edi.telco;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.exception.ConverterException;

public class TelcoRuntype
        extends Runtype {
    public TelcoRuntype(Dialect dialect, String segment, int pos, String xsb)
            throws ConverterException {
        super(dialect, segment, pos, xsb);
    }

    public TelcoRuntype(Dialect dialect, Runtype parent, int sub, String unit)
            throws ConverterException {
        super(dialect, parent, sub, unit);
    }

    boolean isCount() {
        return (code().length() == 3) && (code().charAt(0) == 'C');
    }

    boolean isCounter() {
        return (code().length() == 3) && (code().charAt(0) == 'Q');
    }

    /**
     * Raises any lower base minimum, such as 0, to 1.
     */
    public int minimum() {
        return Math.max(super.minimum(), 1);
    }
}
