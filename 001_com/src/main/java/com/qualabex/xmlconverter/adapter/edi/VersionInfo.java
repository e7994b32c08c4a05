package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.exception.InternalConverterError;
import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * The version of the EDI a dialect is working with. External versions are the ones written in
 * the EDI or given by the client; internal versions name the tables of the repository. A dialect
 * keeps one instance and changes it in place, so copies are taken with {@link #clone()}.
 */
public abstract class VersionInfo implements Cloneable {

    /**
     * Returns a copy that later changes to this instance do not reach.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // should not be reached
            throw new InternalConverterError("VersionInfo.clone()");
        }
    }

    /**
     * Converts an external version to the internal form.
     */
    public abstract String extToInt(String version);

    /**
     * Converts an internal version to the external form.
     */
    public abstract String intToExt(String version);

    /**
     * Returns the external version, or null if none is set.
     */
    public abstract String getExternalVersion();

    /**
     * Sets all versions from the external version of the given message.
     *
     * @param version the external version, or null
     * @param message the message type, or null
     */
    public abstract void setExternalVersion(String version, String message);

    /**
     * Returns the internal version that names the dictionary tables (segments, composites,
     * elements, messages and message structures).
     */
    public abstract String getInternalVersion();

    /**
     * Returns the internal version of the header (service) segments.
     */
    public abstract String getIntHeadVersion();

    /**
     * Returns the internal version of the message body.
     */
    public abstract String getIntBodyVersion();

    /**
     * Returns the internal code list version of the header (service) segments.
     */
    public abstract String getIntHeadCodeListVersion();

    /**
     * Returns the internal code list version of the message body.
     */
    public abstract String getIntBodyCodeListVersion();

    /**
     * Returns the syntax version, or null for a dialect without one.
     */
    public abstract String getSyntaxVersion();

    /**
     * Returns the syntax release, or null for a dialect without one.
     */
    public abstract String getSyntaxRelease();

    /**
     * Returns the message version, or null.
     */
    public abstract String getMessageVersion();

    /**
     * Returns the message release, or null.
     */
    public abstract String getMessageRelease();

    /**
     * Returns the version of the table of code list titles ("&lt;code&gt;TT-version").
     */
    public abstract String getTTTableVersion();

    /**
     * Appends the version part of an error message.
     *
     * @param dialect the dialect reporting the error
     * @param sb      the message being built
     * @return true if the caller should end the line
     */
    public abstract boolean formatErrorMessage(Dialect dialect, StrBuilder sb);

    /**
     * Tells whether segments without data are allowed.
     */
    public abstract boolean allowsEmptySegments();

    /**
     * Appends the text that tells this version apart when repository connections are shared:
     * versions with the same key use the same tables.
     */
    public abstract void getVersionKey(StrBuilder buf);

    /**
     * Clears the versions to start a new document.
     */
    public abstract void reset();

    /**
     * Tells whether the version has an interactive syntax.
     */
    public abstract boolean supportsInteractive();
}
