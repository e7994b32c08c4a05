package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * Base of the versions that keep a header and a body version. The dictionary tables are named
 * after the body version, external and internal versions are the same unless a subclass
 * converts them, and there are no syntax or message versions of their own.
 */
public abstract class VersionBase extends VersionInfo {

    protected VersionBase() {
    }

    /**
     * Returns the version unchanged.
     */
    @Override
    public String extToInt(String version) {
        return version;
    }

    /**
     * Returns the version unchanged.
     */
    @Override
    public String intToExt(String version) {
        return version;
    }

    /**
     * Returns the body version in its external form.
     */
    @Override
    public String getExternalVersion() {
        return intToExt(getIntBodyVersion());
    }

    /**
     * Returns the body version.
     */
    @Override
    public String getInternalVersion() {
        return getIntBodyVersion();
    }

    @Override
    public String getSyntaxVersion() {
        return null;
    }

    @Override
    public String getSyntaxRelease() {
        return null;
    }

    @Override
    public String getMessageVersion() {
        return null;
    }

    @Override
    public String getMessageRelease() {
        return null;
    }

    /**
     * The code list titles are kept per dictionary version.
     */
    @Override
    public String getTTTableVersion() {
        return getInternalVersion();
    }

    /**
     * Appends "  Version: " and the external version, if there is one.
     */
    @Override
    public boolean formatErrorMessage(Dialect dialect, StrBuilder sb) {
        String v = getExternalVersion();
        if (v == null) {
            return false;
        }
        sb.append("  Version: ").append(v);
        return true;
    }

    @Override
    public boolean allowsEmptySegments() {
        return true;
    }

    @Override
    public boolean supportsInteractive() {
        return false;
    }
}
