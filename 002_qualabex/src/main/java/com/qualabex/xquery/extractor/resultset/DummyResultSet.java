package com.qualabex.xquery.extractor.resultset;

import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.util.XQueryException;

/**
 * Part of resultset tree for qdbs that are not fetched.<br>
 *
 */
public class DummyResultSet implements TreeResultSet {

    /** Qdb number that is represented by this resultset.<br> */
    private int _startQdb;

    /**
     * Only enter moves the state from BEFORE_OPEN to OPEN. resetResultSet and execute set it back.
     */
    private static final int BEFORE_OPEN_RESULTSET = 1;

    private static final int OPEN_RESULTSET = 2;

    private static final int CLOSED_RESULTSET = 4;

    private int _state;

    /** Next child in the tree of resultsets.<br> */
    protected TreeResultSet _child;

    //-------------------------------------------------- constructor

    /**
     * Create new TreeResultSet.<br>
     *
     * @param qdbCount
     * @param child
     */
    public DummyResultSet(int qdbCount, TreeResultSet child) {
        // The qdb number this node answers for in enter.
        this._startQdb = qdbCount;
        this._state = DummyResultSet.BEFORE_OPEN_RESULTSET;
        this._child = child;
    }

    @Override
    public void freeze(TreeResultSetImpl rootResultSet) throws XQueryException {
        // Called only with null, and null is passed down, so no node below receives a root result
        // set.
        assert rootResultSet == null;
        if (this._child != null) this._child.freeze(null);
    }

    //-------------------------------------------------- resultset

    @Override
    public void resetResultSet() {
        // Only this node is reset. The child is reset through its own execute.
        this._state = DummyResultSet.BEFORE_OPEN_RESULTSET;
    }

    @Override
    public void closeCurrentResultSet() throws XQueryException {
        // The child is closed before this node.
        if (this._child != null) this._child.closeCurrentResultSet();
        this._state = DummyResultSet.CLOSED_RESULTSET;
    }

    @Override
    public int getFirstQdbNr() {
        return this._startQdb;
    }

    /**
     * Check if resultset can be used for the next row.<br>
     * True means that the first qdb nr of this resultset is a new one, otherwise
     * the resultset cannot be used.<br>
     *
     * @param qdb Next qdb to process.
     * @param wasActive Passed on to the child resultset.
     * @return True if this resultset (or descendant) should handle this qdb.
     * @throws XQueryException
     */
    @Override
    public boolean enter(int qdb, boolean wasActive) throws XQueryException {
        // The first enter of the own qdb after a reset opens this node and returns true. A
        // repeated enter without a reset closes it and returns false.
        if (qdb == this._startQdb) {
            if (this._state == DummyResultSet.BEFORE_OPEN_RESULTSET) {
                this._state = DummyResultSet.OPEN_RESULTSET;
                return true;
            }
            this._state = DummyResultSet.CLOSED_RESULTSET;
            return false;
        }

        // Any other qdb number belongs to a descendant and is accepted only while this node is
        // open.
        assert this._state == DummyResultSet.OPEN_RESULTSET: "Wrong sequence of entering qdbs";
        assert this._child != null: "Asking to enter qdb that is not child of this resultset";
        return this._child.enter(qdb, wasActive);
    }

    /**
     * Get JdbcType of externally defined variable.
     *
     * @param xQName
     * @return JdbcType of value taken out of current row, or null without child.
     * @throws XQueryException
     */
    @Override
    public JdbcType getSqlType(String xQName) throws XQueryException {
        // Without a child there is no row to read, so null is returned.
        return (this._child != null ?
            this._child.getSqlType(xQName) :
            null);
    }

    /**
     * Get valuePos of externally defined variable.
     *
     * @param qname
     * @return ValuePos of value taken out of current row, or null without child.
     * @throws XQueryException
     */
    @Override
    public int[] getValuePos(String qname) throws XQueryException {
        return (this._child != null ?
            this._child.getValuePos(qname) :
            null);
    }

    /**
     * Set fetchtype of Externally defined variable.
     *
     * @param qname
     * @param xType
     * @return True if variable is defined in this routine.
     * @throws XQueryException
     */
    @Override
    public boolean setFetchType(String qname, int xType) throws XQueryException {
        return (this._child != null ?
            this._child.setFetchType(qname, xType) :
            false);
    }

    /**
     *
     * @return Array with all fetched values on current row.
     * @throws XQueryException
     */
    @Override
    public Object[] getValueArray() throws XQueryException {
        return (this._child != null ?
            this._child.getValueArray() :
            null);
    }

    //-------------------------------------------------- nested statements

    /**
     * Prepare SQL statements.<br>
     *
     * @throws XQueryException
     */
    @Override
    public void prepare() throws XQueryException {
        if (this._child != null) this._child.prepare();
    }

    /**
     * Execute SQL statements and set this resultset in state that fetch
     * of rows can be started.<br>
     *
     * @throws XQueryException
     */
    @Override
    public void execute() throws XQueryException {
        // Reset so that the own qdb can be entered again for the new execution.
        this.resetResultSet();
        if (this._child != null) this._child.execute();
    }

    /**
     * Close nested statements.<br>
     *
     * @throws XQueryException
     */
    @Override
    public void close() throws XQueryException {
        // The child gets closeCurrentResultSet through this node before its own close.
        this.closeCurrentResultSet();
        if (this._child != null) this._child.close();
    }

    /**
     * Set Externally defined variable in the child resultset.
     *
     * @param name
     * @param value
     * @param ix
     * @param cache
     * @throws XQueryException
     */
    @Override
    public void setExternalVariable(String name, Object value, int ix, boolean cache) throws XQueryException {
        if (this._child != null) this._child.setExternalVariable(name, value, ix, cache);
    }

    //-------------------------------------------------- display

    /**
     *
     * @return String representation of the object.
     */
    @Override
    public String toString() {
        StringBuffer strBuff = new StringBuffer();
        // Without a child only the state is reported. An open node shows as a single newline.
        if (this._child == null) {
            switch (this._state) {
                case BEFORE_OPEN_RESULTSET:
                    return "Cursor positioned before the first row.";
                case CLOSED_RESULTSET:
                    return "Resultset closed.";
                default:
                    strBuff.append('\n');
            }
        } else strBuff.append(this._child.toString());

        return strBuff.toString();
    }
}
