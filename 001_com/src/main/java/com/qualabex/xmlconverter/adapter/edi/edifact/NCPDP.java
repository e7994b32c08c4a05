package com.qualabex.xmlconverter.adapter.edi.edifact;

import com.qualabex.xmlconverter.ConverterFactory;
import com.qualabex.xmlconverter.adapter.edi.Context;
import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.Parser;
import com.qualabex.xmlconverter.adapter.edi.Segment;
import com.qualabex.xmlconverter.adapter.edi.StandardAddress;
import com.qualabex.xmlconverter.adapter.edi.UnoWriter;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.utilities.Numbers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The NCPDP SCRIPT variant of EDIFACT, exchanged as interactive EDIFACT: UIB, UIH, UIT and UIZ.
 * The message identifier of UIH names the standard ("SCRIPT"), its version and release, such as
 * "010" and "006", and the message as its sub-function, such as "NEWRX". The dictionary is kept
 * in the repository under the code 'S' and the version and release together ("SMB-010006",
 * "SGB-010006-NEWRX", ...).
 */
public class NCPDP extends EDIFACT {

    /**
     * NCPDP dialect name.
     */
    protected static final String NCPDPNAME = "NCPDP";

    /**
     * Instantiate an NCPDP parser.
     * @param edi is the top-level EDI object.
     * @param output is the writer for the output.
     * @param parser is the Parser instance.
     * @throws ConverterException (and subclasses) on all errors.
     */
    public NCPDP(EDI edi, UnoWriter output, Parser parser) throws ConverterException {
        super(edi, output, parser);
        ConverterFactory.isAuthorized(2);
    }

    /**
     * Instantiate an NCPDP dialect without an input.
     * @throws ConverterException (and subclasses) on all errors.
     */
    public NCPDP() throws ConverterException {
    }

    @Override
    public char getCode() {
        return 'S';
    }

    @Override
    public String getName() {
        return NCPDPNAME;
    }

    @Override
    public EdifactHelper getDialectHelper() {
        return NCPDPHelper.INSTANCE;
    }

    @Override
    public Map<Context, com.qualabex.xmlconverter.meta.Segment> getContextSegments() {
        // Interactive exchanges have no groups.
        Map<Context, com.qualabex.xmlconverter.meta.Segment> map =
                new HashMap<Context, com.qualabex.xmlconverter.meta.Segment>();
        map.put(Context.START_INTERCHANGE,
                new com.qualabex.xmlconverter.meta.Segment(this, "UIB", "Interactive Interchange Header", true, 1));
        map.put(Context.START_MESSAGE,
                new com.qualabex.xmlconverter.meta.Segment(this, "UIH", "Interactive Message Header", true, 1));
        map.put(Context.END_MESSAGE,
                new com.qualabex.xmlconverter.meta.Segment(this, "UIT", "Interactive Message Trailer", true, 1));
        map.put(Context.END_INTERCHANGE,
                new com.qualabex.xmlconverter.meta.Segment(this, "UIZ", "Interactive Interchange Trailer", true, 1));
        return map;
    }

    @Override
    public String getMessageStartName() {
        return "UIH";
    }

    @Override
    public String getMessageEndName() {
        return "UIT";
    }

    @Override
    public boolean isValidMessageName(String message) {
        // Message functions are five or six capital letters, such as "NEWRX"; "GROUP" is the
        // group wrapper.
        return message != null && message.matches("[A-Z]{5,6}") && !message.equals("GROUP");
    }

    /**
     * The message of a header: the sub-function of UIH01 (component 4).
     */
    @Override
    protected String messageName(Segment header) {
        return header.getTokenValue(header.name().equals("UIH") ? new StandardAddress(1, 4, 1) : StandardAddress.P2S1);
    }

    @Override
    protected String[] sampleMessageIdentifier(String message, String internalVersion) {
        if (internalVersion == null || internalVersion.length() != 6) {
            return new String[] { "SCRIPT", internalVersion, "", message };
        }
        return new String[] { "SCRIPT", internalVersion.substring(0, 3), internalVersion.substring(3), message };
    }

    /**
     * The versions "001000" to "020020": three digits of version and three of release.
     */
    @Override
    protected List<String> getVersionCandidates() {
        List<String> list = new ArrayList<String>();
        for (int version = 1; version <= 20; version++) {
            for (int release = 0; release <= 20; release++) {
                list.add(Numbers.toString(version, 10, 3) + Numbers.toString(release, 10, 3));
            }
        }
        return list;
    }

    /**
     * Helper of the NCPDP dialect, whose code lists are kept under the code 'S'.
     */
    static class NCPDPHelper extends EdifactHelper {
        /** Singleton helper */
        static final NCPDPHelper INSTANCE = new NCPDPHelper();

        @Override
        protected char getCode() {
            return 'S';
        }

        @Override
        protected String getName() {
            return NCPDPNAME;
        }
    }
}
