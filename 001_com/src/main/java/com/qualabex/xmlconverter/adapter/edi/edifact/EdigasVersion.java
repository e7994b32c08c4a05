package com.qualabex.xmlconverter.adapter.edi.edifact;

import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * EDIGAS-specific adaptation of {#EdifactVersion}. Contains both the equivalent Edifact body version and the EDIGAS
 * message version.
 */
public class EdigasVersion extends EdifactVersion {
    /* Header version for all EDIGAS messages */
    static final String EDIGAS_HEADER = "30000";

    /* Edifact body version equivalent to the EDIGAS version, eg. «D96A». */
    protected String m_edifactVersion;
    /* EDIGAS message version without decimal point, eg. «40». Used for internal body properties */
    protected String m_messageVersion;

    @Override
    public void getVersionKey(StrBuilder buf) {
        // The key holds only the Edifact body version and the message version, matching equals.
        // The inherited syntax and header fields are left out.
        buf.append('*').append(getEdifactBodyVersion());
        buf.append('*').append(getEdigasMessageVersion());
    }

    /**
     * Two EdigasVersions are the same if the Edifact body version and the EDIGAS message version are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EdigasVersion)) {
            return false;
        }
        EdigasVersion other = (EdigasVersion) o;
        return Str.eq(getEdifactBodyVersion(), other.getEdifactBodyVersion())
                && Str.eq(getMessageVersion(), other.getMessageVersion());
    }

    public String getEdigasMessageVersion() {
        return m_messageVersion;
    }

    public void setEdigasMessageVersion(final String minor) {
        m_messageVersion = minor;
    }

    public String getEdifactBodyVersion() {
        return m_edifactVersion;
    }

    public void setEdifactBodyVersion(final String extVersion) {
        m_edifactVersion = extVersion;
    }

    @Override
    public void setExternalVersion(final String extVersion, final String message) {
        // Both versions come from the message version. For example, «4.0» gives message version
        // «40» and body «D07A», and «3.1» with INVATT gives «D01A».
        String internalVersion = extToInt(extVersion);
        String bodyVersion = getEdifactEquivalentVersion(internalVersion, message);
        setEdifactBodyVersion(bodyVersion);
        // The header always uses the newest syntax 3 code lists, matching the fixed 3.0 syntax.
        setIntHeadCodeListVersion(EdifactVersion.NEWEST3);
        setEdigasMessageVersion(internalVersion);
    }

    @Override
    public String getIntBodyCodeListVersion() {
        return getEdigasMessageVersion();
    }

    @Override
    public String getIntBodyVersion() {
        return getEdifactBodyVersion();
    }

    /**
     * Returns only what setIntHeadVersion stored; setExternalVersion here never assigns it.
     */
    @Override
    public String getIntHeadVersion() {
        return m_headerVersion;
    }

    /**
     * Returns external version. Converts internal version to external version
     * 
     * @return External version
     */
    @Override
    public String getExternalVersion() {
        return intToExt(getEdigasMessageVersion());
    }

    /**
     * Converts external version to internal version. Removes decimal point.
     * 
     * @param extVersion External version of Edigas message version
     * @return Internal version of Edigas message version
     */
    @Override
    public String extToInt(final String extVersion) {
        if (extVersion == null) {
            return null;
        }
        // Removes every dot, eg. «4.0» gives «40».
        return extVersion.replace(".", "");
    }

    /**
     * Converts internal version to external version. Adds decimal point.
     * 
     * @param intVersion Internal version of Edigas message version
     * @return External version of Edigas message version
     */
    @Override
    public String intToExt(final String intVersion) {
        if (intVersion == null) {
            return null;
        }
        // Only a 2-character value gets a dot, eg. «40» gives «4.0»; other lengths pass through
        // unchanged.
        if (intVersion.length() == 2) {
            return intVersion.charAt(0) + "." + intVersion.charAt(1);
        } else {
            return intVersion;
        }
    }
    
    @Override
    public String getMessageVersion() {
        return m_messageVersion;
    }

    @Override
    public String getInternalVersion() {
        return m_messageVersion;
    }

    @Override
    public String getSyntaxVersion() {
        // Always «3», whatever was set, with the release fixed at «0».
        return EDIGAS_HEADER.substring(0, 1);
    }

    @Override
    public String getSyntaxRelease() {
        return "0";
    }

    /**
     * Convert internal Edigas version and message type to and Edifact message version corresponding to the EDIGAS-based
     * version.
     */
    static String getEdifactEquivalentVersion(final String version, final String message) {
        String bodyVersion;
        // Version «40» takes precedence over the message type.
        if ("40".equals(version)) {
            bodyVersion = "D07A";
        } else if ("INVATT".equals(message)) {
            bodyVersion = "D01A";
        } else if ("DAYREP".equals(message) || "GASDAT".equals(message)) {
            bodyVersion = "D97A";
        } else {
            bodyVersion = "D96A";
        }
        return bodyVersion;
    }

}
