/*
 * Keeps one internal version that stands for the head, body and both code list versions alike. The
 * external form is converted to it by extToInt when set, and back by intToExt when read. After
 * reset every getter returns null until a version is set again.
 */
package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * A version made of one internal version only, which serves as header, body and code list
 * version alike.
 */
public class StandardVersion extends VersionBase {
    private String m_internalVersion;

    public StandardVersion() {
    }

    public void setInternalVersion(String version) {
        m_internalVersion = version;
    }

    @Override
    public String getInternalVersion() {
        return m_internalVersion;
    }

    @Override
    public String getExternalVersion() {
        // The external form is worked out on each call, so a version set by either setter is
        // reflected here.
        return intToExt(m_internalVersion);
    }

    /**
     * The message plays no part in the version.
     */
    @Override
    public void setExternalVersion(String version, String message) {
        m_internalVersion = extToInt(version);
    }

    @Override
    public String getIntHeadVersion() {
        return m_internalVersion;
    }

    @Override
    public String getIntBodyVersion() {
        return m_internalVersion;
    }

    @Override
    public String getIntHeadCodeListVersion() {
        return m_internalVersion;
    }

    @Override
    public String getIntBodyCodeListVersion() {
        return m_internalVersion;
    }

    @Override
    public void getVersionKey(StrBuilder buf) {
        // Appends to the caller's buffer: an internal version of 3 gives the key *3.
        buf.append('*').append(m_internalVersion);
    }

    @Override
    public void reset() {
        m_internalVersion = null;
    }
}
