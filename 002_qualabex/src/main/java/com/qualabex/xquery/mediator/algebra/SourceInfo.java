package com.qualabex.xquery.mediator.algebra;

/**
 * Contains source information about algebra.
 *
 */
public class SourceInfo {

    /**
     * The source.
     */
    private SourceId sourceId;

    /**
     * Indicates whether this item processes SQL source updates at a higher level.
     */
    private boolean isSqlUpdate;

    /**
     * Indicates whether this item is scope sensitive.
     */
    private boolean isScopeSensitive;

    /**
     * Constructs a new source info with no source, no algebra where a SQL update occurs, and not scope sensitive.
     */
    public SourceInfo() {
        // Same state as reset(): no source and both flags false.
        sourceId = SourceId.SOURCEID_NONE;
        isSqlUpdate = false;
        isScopeSensitive = false;
    }

    /**
     * Constructs a new source info with a reference to a source, no algebra where a SQL update occurs, and not scope sensitive.
     *
     * @param sourceId the source
     */
    public SourceInfo(SourceId sourceId) {
        // set(sourceId) also clears both flags, so this matches the three-argument form with
        // false, false.
        assert sourceId != null;
        set(sourceId);
    }

    /**
     * Constructs a new source info with a reference to a source, an indicator whether the algebra contains a SQL update and a scope sensitive flag.
     *
     * @param sourceId the source
     * @param isSqlUpdate true if the algebra contains a SQL update.
     * @param isScopeSensitive true if the algebra is scope sensitive.
     */
    public SourceInfo(SourceId sourceId, boolean isSqlUpdate, boolean isScopeSensitive) {
        assert sourceId != null;
        set(sourceId, isSqlUpdate, isScopeSensitive);
    }

    /**
     * Resets the source info.
     */
    public void reset() {
        sourceId = SourceId.SOURCEID_NONE;
        isSqlUpdate = false;
        isScopeSensitive = false;
    }

    /**
     * Sets the source, an indicator whether there is a highest level SQL update and an indicator if this item is sensitive to scope updates.
     *
     * @param sourceId the source
     * @param isSqlUpdate true if this item processes SQL source updates at a higher level
     * @param isScopeSensitive true if this item is sensitive to scope updates
     */
    public void set(SourceId sourceId, boolean isSqlUpdate, boolean isScopeSensitive) {
        assert sourceId != null;
        // Invariant: isSqlUpdate may be true only for a SQL source or SOURCEID_NONE. When it is
        // false, any source is accepted.
        assert (isSqlUpdate && sourceId.isSql())
            || ((isSqlUpdate && sourceId == SourceId.SOURCEID_NONE))
            || (!isSqlUpdate);
        this.sourceId = sourceId;
        this.isSqlUpdate = isSqlUpdate;
        this.isScopeSensitive = isScopeSensitive;
    }

    /**
     * Sets the source, no highest level SQL update and not sensitive to scope updates.
     *
     * @param sourceId the source
     */
    public void set(SourceId sourceId) {
        assert sourceId != null;
        this.sourceId = sourceId;
        this.isSqlUpdate = false;
        this.isScopeSensitive = false;
    }

    /**
     * Indicates whether the source info is sensitive to scope updates.
     *
     * @param isScopeSensitive true if the source info is sensitive to scope updates.
     */
    public void setScopeSensitive(boolean isScopeSensitive) {
        // The scope flag is independent of the source, so no check is made.
        this.isScopeSensitive = isScopeSensitive;
    }

    /**
     * Sets whether the source info processes a SQL update in the SQL source at a higher level.
     *
     * @param isSqlUpdate flag indicating that the source info processes a SQL update in the SQL source at a higher level.
     */
    public void setSqlUpdate(boolean isSqlUpdate) {
        // Checked against the current source, so the source must be set before the flag is turned
        // on.
        assert (isSqlUpdate && sourceId.isSql())
            || ((isSqlUpdate && sourceId == SourceId.SOURCEID_NONE))
            || (!isSqlUpdate);
        this.isSqlUpdate = isSqlUpdate;
    }

    /**
     * Copies the source, whether a highest level SQL update occurs and flag whether the source included is sensitive to scope updates from the source info.
     *
     * @param sourceInfo the source information
     */
    public void copy(SourceInfo sourceInfo) {
        assert sourceInfo != null;
        sourceId = sourceInfo.getSourceId();
        isSqlUpdate = sourceInfo.isSqlUpdate();
        isScopeSensitive = sourceInfo.isScopeSensitive();
    }

    /**
     * Merges the source from the source info parameter.
     *
     * @param sourceInfo the second source.
     */
    public void merge(SourceInfo sourceInfo) {
        assert sourceInfo != null;
        // Flags are OR'd, so once true they stay true through any number of merges. The invariant
        // is re-checked because the source now comes from getCommonSourceId.
        sourceId = SourceId.getCommonSourceId(sourceId, sourceInfo.sourceId);
        isSqlUpdate = isSqlUpdate || sourceInfo.isSqlUpdate;
        isScopeSensitive = isScopeSensitive || sourceInfo.isScopeSensitive;
        assert (isSqlUpdate && sourceId.isSql())
            || ((isSqlUpdate && sourceId == SourceId.SOURCEID_NONE))
            || (!isSqlUpdate);
    }

    /**
     * Returns the source.
     *
     * @return the source
     */
    public SourceId getSourceId() {
        return sourceId;
    }

    /**
     * Indicates whether the sourceID is built-in XQuery.
     *
     * @return true if and only if the sourceID is builtin.
     */
    public boolean isSourceIdBuiltin() {
        // Reference comparison; source ids are compared against the shared constants.
        return sourceId == SourceId.SOURCEID_BUILTIN_XQUERY;
    }

    /**
     * Indicates whether the algebra uses a single source.
     *
     * @return true if and only if the source is not {@link SourceId#SOURCEID_NONE}.
     */
    public boolean isSingleSource() {
        // True for any source except SOURCEID_NONE, including the built-in XQuery source.
        return sourceId != SourceId.SOURCEID_NONE;
    }

    /**
     * Indicates whether processes SQL source updates at a higher level
     *
     * @return true if and only if processes SQL source updates at a higher level
     */
    public boolean isSqlUpdate() {
        return isSqlUpdate;
    }

    /**
     * Indicates whether the source info is scope sensitive.
     *
     * @return true if and only if the source info is scope sensitive.
     */
    public boolean isScopeSensitive() {
        return isScopeSensitive;
    }

    /**
     * Clones the source info.
     *
     * @return the source info clone
     */
    public Object clone() {
        // Goes through the checked constructor, so the SQL update invariant is asserted again. The
        // clone shares the same SourceId reference.
        return new SourceInfo(sourceId, isSqlUpdate, isScopeSensitive);
    }

}
