package com.qualabex.xmlconverter.adapter.edi.edifact;

import com.qualabex.xmlconverter.ConverterFactory;
import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.Parser;
import com.qualabex.xmlconverter.adapter.edi.Segment;
import com.qualabex.xmlconverter.adapter.edi.StandardAddress;
import com.qualabex.xmlconverter.adapter.edi.UnoWriter;
import com.qualabex.xmlconverter.adapter.edi.VersionInfo;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Str;

import java.util.ArrayList;
import java.util.List;

/**
 * The EDIG@S variant of EDIFACT. A message header gives the EDIG@S message version, such as
 * "4.0" (version 4, release 0), and the dictionary is kept in the repository under the code 'G'
 * and that version without its point ("GMB-40", "GGB-40-NOMINT", ...). The interchanges are of
 * syntax 3.
 */
public class EDIGAS extends EDIFACT {

    /**
     * EDIGAS dialect name.
     */
    protected static final String EDIGASNAME = "EDIGAS";

    /**
     * Instantiate an EDIGAS parser.
     * @param edi is the top-level EDI object.
     * @param output is the writer for the output.
     * @param parser is the Parser instance.
     * @throws ConverterException (and subclasses) on all errors.
     */
    public EDIGAS(EDI edi, UnoWriter output, Parser parser) throws ConverterException {
        super(edi, output, parser);
        ConverterFactory.isAuthorized(2);
    }

    /**
     * Instantiate an EDIGAS dialect without an input.
     * @throws ConverterException (and subclasses) on all errors.
     */
    public EDIGAS() throws ConverterException {
    }

    @Override
    public char getCode() {
        return 'G';
    }

    @Override
    public String getName() {
        return EDIGASNAME;
    }

    @Override
    public VersionInfo createVersionInfo() {
        return new EdigasVersion();
    }

    @Override
    public EdigasHelper getDialectHelper() {
        return EdigasHelper.getInstance();
    }

    /**
     * The EDIG@S message version of a header: version 4 and release 0 give "4.0".
     */
    @Override
    protected String messageVersion(Segment header) {
        int pos = header.name().equals("UIH") ? 1 : 2;
        String version = Str.trimWhitespace(header.getTokenValue(new StandardAddress(pos, 2, 1)));
        String release = Str.trimWhitespace(header.getTokenValue(new StandardAddress(pos, 3, 1)));
        if (Is.isEmpty(version)) {
            return null;
        }
        return Is.isEmpty(release) ? version : version + '.' + release;
    }

    @Override
    protected void setMessageVersion(EdifactVersion versionInfo, String version, String message) {
        versionInfo.setExternalVersion(version, message);
        // Without an interchange the service segments are those of the EDIG@S header version.
        if (versionInfo.getIntHeadVersion() == null) {
            versionInfo.setIntHeadVersion(EdigasVersion.EDIGAS_HEADER);
        }
    }

    @Override
    protected String[] sampleMessageIdentifier(String message, String internalVersion) {
        String external = getVersionInfo().intToExt(internalVersion);
        int point = external.indexOf('.');
        if (point < 0) {
            return new String[] { message, external, "", "EG" };
        }
        return new String[] { message, external.substring(0, point), external.substring(point + 1), "EG" };
    }

    /**
     * The EDIG@S message versions "1.0" to "9.9", without their point.
     */
    @Override
    protected List<String> getVersionCandidates() {
        List<String> list = new ArrayList<String>();
        for (int v = 10; v < 100; v++) {
            list.add(Integer.toString(v));
        }
        return list;
    }
}
