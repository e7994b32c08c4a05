package com.qualabex.xmlconverter.adapter.edi.edifact;

import com.qualabex.xmlconverter.ConverterFactory;
import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.Parser;
import com.qualabex.xmlconverter.adapter.edi.Segment;
import com.qualabex.xmlconverter.adapter.edi.StandardAddress;
import com.qualabex.xmlconverter.adapter.edi.UnoWriter;
import com.qualabex.xmlconverter.adapter.edi.repos.Repository;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The EANCOM subsets of EDIFACT. A message header names the subset by its association assigned
 * code (UNH02 component 5, such as "EAN008"), and the EANCOM version is the directory version
 * followed by that code, "D96AEAN008". The subset's tables are named by it ("EMB-D96AEAN008",
 * "EGB-D96AEAN008-ORDERS"); a table the subset does not have of its own, and every code list, is
 * taken from the directory ("ESB-D96A").
 */
public class EANCOM extends EDIFACT {

    /**
     * EANCOM dialect name.
     */
    protected static final String EANCOMNAME = "EANCOM";

    /** Association assigned codes of the EANCOM subsets start with it. */
    private static final String SUBSET = "EAN";

    /**
     * Instantiate an EANCOM parser.
     * @param edi is the top-level EDI object.
     * @param output is the writer for the output.
     * @param parser is the Parser instance.
     * @throws ConverterException (and subclasses) on all errors.
     */
    public EANCOM(EDI edi, UnoWriter output, Parser parser) throws ConverterException {
        super(edi, output, parser);
        ConverterFactory.isAuthorized(3);
    }

    /**
     * Instantiate an EANCOM dialect without an input.
     * @throws ConverterException (and subclasses) on all errors.
     */
    public EANCOM() throws ConverterException {
    }

    @Override
    public String getName() {
        return EANCOMNAME;
    }

    /**
     * Puts the dialect on an EANCOM version and loads its dictionary.
     * @param version the EANCOM version, such as "D96AEAN008"
     */
    public void setVersion(String version) throws IOException {
        setVersionInfo(createSchemaGenVersionInfo(version, null, getEDI()));
        loadDictionary(null);
    }

    /**
     * The directory of an EANCOM version: "D96A" of "D96AEAN008"; null if it names no subset.
     */
    private static String directory(String version) {
        int subset = version == null ? -1 : version.indexOf(SUBSET);
        return subset > 0 ? version.substring(0, subset) : null;
    }

    /**
     * The EANCOM version of a message header: the directory version and the association
     * assigned code, "D96AEAN008".
     */
    @Override
    protected String messageVersion(Segment header) {
        String version = super.messageVersion(header);
        int pos = header.name().equals("UIH") ? 1 : 2;
        String code = Str.trimWhitespace(header.getTokenValue(new StandardAddress(pos, pos == 1 ? 6 : 5, 1)));
        if (version != null && code != null && code.startsWith(SUBSET)) {
            version = version + code;
        }
        return version;
    }

    @Override
    protected void setMessageVersion(EdifactVersion versionInfo, String version, String message) {
        versionInfo.setExternalVersion(version, message);
        // The code lists are those of the directory.
        String directory = directory(version);
        if (directory != null) {
            versionInfo.setIntBodyCodeListVersion(directory);
        }
    }

    @Override
    public Bag getResource(String name, String dialectVersion, String fileSuffix, boolean fatal) throws IOException {
        // Try the subset first, then its directory.
        Bag b = super.getResource(name, dialectVersion, fileSuffix, false);
        if (b != null) {
            return b;
        }
        String directory = directory(dialectVersion);
        if (directory != null) {
            b = super.getResource(name, directory, fileSuffix, false);
            if (b != null) {
                return b;
            }
        }
        // Not found; throw if fatal.
        return super.getResource(name, dialectVersion, fileSuffix, fatal);
    }

    @Override
    protected String[] sampleMessageIdentifier(String message, String internalVersion) {
        String directory = directory(internalVersion);
        if (directory == null) {
            return super.sampleMessageIdentifier(message, internalVersion);
        }
        String[] id = super.sampleMessageIdentifier(message, directory);
        return new String[] { id[0], id[1], id[2], id[3], internalVersion.substring(directory.length()) };
    }

    /**
     * The subsets "EAN001" to "EAN020" of each directory the repository has.
     */
    @Override
    protected List<String> getVersionCandidates() throws IOException {
        List<String> list = new ArrayList<String>();
        for (String directory : super.getVersionCandidates()) {
            if (Repository.hasVersionedTable(getMessageNamingTable() + '-' + directory)) {
                for (int code = 1; code <= 20; code++) {
                    list.add(directory + SUBSET + Numbers.toString(code, 10, 3));
                }
            }
        }
        return list;
    }
}
