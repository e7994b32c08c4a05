/*
 * Feature codes passed to license checks, and the callback a license manager can consult. Several
 * format names share one code, so checking CONV_HIPAA or CONV_UCS is the same as checking
 * CONV_X12.
 */
package com.qualabex.xmlconverter;

public interface LicenseCallback
{
    int CONV_NON_EDI = 0;
    int CONV_X12 = 1;
    int CONV_UCS = CONV_X12;
    int CONV_HIPAA = CONV_X12;
    int CONV_EDIFACT = 2;
    int CONV_TRADACOMS = CONV_EDIFACT;
    int CONV_EANCOM = 3;
    int CONV_EDIGAS = CONV_EDIFACT;
    int CONV_NCPDP = CONV_EDIFACT;
    int CONV_TELCO = CONV_EDIFACT;
    int CONV_IATA = 4;
    int CONV_XQUERY_CFS = 5;
    int CONV_HL7 = 6;
    int CONV_CARGO = 7;
    int CONV_AL3 = 8;
    int CONV_SWIFT = 9;
    int CONV_GENERIC = 10;
    /**
     * One past CONV_GENERIC, the highest per-format code; CONV_ALL_DRIVERS and CONV_NONE lie
     * outside that range.
     */
    int CONV_LAST = 11;  // MAX + 1.

    int CONV_ALL_DRIVERS = 100;
    int CONV_NONE = 101;

    boolean isAuthorized(int feature);

    boolean cpuViolation(int feature, int detected, int max);
}
