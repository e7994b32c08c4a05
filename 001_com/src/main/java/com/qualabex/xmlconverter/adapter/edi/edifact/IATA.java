package com.qualabex.xmlconverter.adapter.edi.edifact;

import com.qualabex.xmlconverter.ConverterFactory;
import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.Parser;
import com.qualabex.xmlconverter.adapter.edi.UnoWriter;
import com.qualabex.xmlconverter.exception.ConverterException;

/**
 * The IATA (PADIS) variant of EDIFACT. Its interchanges name the syntax identifier "IATA" or
 * "IATB", and its dictionary is kept in the repository under the code 'I' ("IMB-D02B", ...).
 * When the interchange has no repetition separator, repeated elements are separated by element
 * separators.
 */
public class IATA extends EDIFACT {

    /**
     * IATA dialect name.
     */
    protected static final String IATANAME = "IATA";

    /**
     * Instantiate an IATA parser.
     * @param edi is the top-level EDI object.
     * @param output is the writer for the output.
     * @param parser is the Parser instance.
     * @throws ConverterException (and subclasses) on all errors.
     */
    public IATA(EDI edi, UnoWriter output, Parser parser) throws ConverterException {
        super(edi, output, parser);
        ConverterFactory.isAuthorized(4);
    }

    /**
     * Instantiate an IATA dialect without an input.
     * @throws ConverterException (and subclasses) on all errors.
     */
    public IATA() throws ConverterException {
    }

    @Override
    public char getCode() {
        return 'I';
    }

    @Override
    public String getName() {
        return IATANAME;
    }

    @Override
    public EdifactHelper getDialectHelper() {
        return IATAHelper.INSTANCE;
    }

    /**
     * Helper of the IATA dialect, whose code lists are kept under the code 'I'.
     */
    static class IATAHelper extends EdifactHelper {
        /** Singleton helper */
        static final IATAHelper INSTANCE = new IATAHelper();

        @Override
        protected char getCode() {
            return 'I';
        }

        @Override
        protected String getName() {
            return IATANAME;
        }
    }
}
