/*
 * Wraps a result set and forwards nearly every call to it, adding a re-execution whenever the
 * wrapped query is entered fresh. Entering with wasActive false at the child's first qdb sets the
 * id values of the child and of each father as external variables of the child. It then applies
 * the cached variables, runs the child and passes the enter on. execute() and setIdList do nothing
 * here, so the child's query runs only through enter.
 */
package com.qualabex.xquery.extractor.resultset;

import com.qualabex.xquery.extractor.algebra.MapItem;
import com.qualabex.xquery.extractor.algebra.Mapper;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.util.XQueryException;

public class NestedLoopWrapper extends TreeResultSetImpl {
    // decorator pattern
    private final TreeResultSetImpl _child;

    public NestedLoopWrapper(TreeResultSetImpl child) {
        super();
        assert (child != null);
        _child = child;
    }

    @Override
    public void freeze(TreeResultSetImpl rootResultSet) throws XQueryException {
        _child.freeze(rootResultSet);
    }

    @Override
    protected Object[] getIdValues() throws XQueryException {
        return _child.getIdValues();
    }

    @Override
    protected void setCachedVariables() throws XQueryException {
        // Calling this trips the assertion when assertions are enabled and otherwise does nothing;
        // variables reach the child through enter instead.
        assert false;
    }

    @Override
    protected void setIdList(MapItem[] list) throws XQueryException {
    }

    @Override
    public void close() throws XQueryException {
        _child.close();
    }

    @Override
    public void closeCurrentResultSet() throws XQueryException {
        _child.closeCurrentResultSet();
    }

    @Override
    public boolean enter(int qdb, boolean wasActive) throws XQueryException {
        // Only a fresh entry re-executes, so repeated entries while active keep reading the same
        // cursor of the child.
        if (!wasActive && qdb == _child.getFirstQdbNr()) {
            // bind the ids of every father and re-execute the wrapped query
            for (TreeResultSetImpl father = _child; father != null; father = father._father) {
                MapItem[] idsOfFather = father.getIdList();
                if (idsOfFather != null) {
                    for (int fatherId = 0; fatherId < idsOfFather.length; fatherId++) {
                        // The value comes from the owner's id values at the item's value position,
                        // the id part is passed as the index ix, and cache is false.
                        _child.setExternalVariable(idsOfFather[fatherId].getXIdQName(),
                                                   father.getIdValues()[idsOfFather[fatherId].getValueArrPos()]
                                                   ,idsOfFather[fatherId].getIdPart()
                                                   ,false);
                    }
                }
            }
            _child.setCachedVariables();
            _child.execute();
        }

        return _child.enter(qdb, wasActive);
    }

    @Override
    public void execute() throws XQueryException {
        // dummy
    }

    @Override
    public int getFirstQdbNr() {
    	return _child.getFirstQdbNr();
    }

    @Override
    public JdbcType getSqlType(String qname) throws XQueryException {
        return _child.getSqlType(qname);
    }

    @Override
    public void prepare() throws XQueryException {
        _child.prepare();
    }

    @Override
    public void setExternalVariable(String name, Object value, int ix, boolean cache) throws XQueryException {
        _child.setExternalVariable(name, value, ix, cache);
    }

    Mapper getMapper() {
        // The wrapped set's mapper must not be null here.
        assert (_child._mapper != null);
        return _child._mapper;
    }

    @Override
    public Object[] getValueArray() { // delegate
        return _child.getValueArray();
    }

    @Override
    public int[] getValuePos(String qname) throws XQueryException { // delegate
        return _child.getValuePos(qname);
    }

    @Override
    public void resetResultSet() throws XQueryException {
        _child.resetResultSet();
    }

    @Override
    public boolean setFetchType(String qname, int xType) throws XQueryException {
        return _child.setFetchType(qname, xType);
    }

    @Override
    protected MapItem[] getIdList() throws XQueryException {
        return _child.getIdList();
    }
}
