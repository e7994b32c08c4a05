/*
 * Runs its JDBC statement again for each father row. Entering its starting qdb re-executes the
 * query with the ids of this set and of every father bound as variables, unless the cursor is
 * already after_current_id. It then fetches the next row's values and ids into the root's global
 * value array. execute() does nothing, so the query runs only through enter. External variables
 * are also passed on to all children.
 */
package com.qualabex.xquery.extractor.resultset;

import com.qualabex.xquery.extractor.algebra.MapItem;
import com.qualabex.xquery.extractor.algebra.Mapper;
import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;

// NestedLoop: the query is executed again for each row of the parent query-cursor,
// with the ids of the fathers bound as variables.
public final class NestedLoopResultSet extends TreeOfTreeResultSets {
    public NestedLoopResultSet(Mapper mapper, JdbcStatement sqlResultSet, int qdbCount) throws XQueryException {
        super(mapper, sqlResultSet, qdbCount);
    }

    @Override
	protected Object[] getIdValues() throws XQueryException {
        // Ids are read straight from the root's global value array, where enter fetches them;
        // doExecute reads each id at its map item's value position.
        return _root._globalValueArray;
    }

    @Override
	public void execute() throws XQueryException {
    }

    private void doExecute() throws XQueryException {
        for (TreeResultSetImpl father = this; father != null; father = father._father) {
            // bind the ids of every father as variables of this query
            MapItem[] idsOfFather = father.getIdList();
            if (idsOfFather != null) {
                for (int fatherId = 0; fatherId < idsOfFather.length; fatherId++) {
                    // Each id is bound under its XId name and id part, with the father's value
                    // taken at the item's value position and no caching.
                    _sqlResultSet.setVariable(idsOfFather[fatherId].getXIdQName(), idsOfFather[fatherId].getIdPart()
                                     ,father.getIdValues()[idsOfFather[fatherId].getValueArrPos()]
                                     ,false);
                }
            }
        }
        setCachedVariables();
        _sqlResultSet.execute(); // re execute once
        resetResultSet(); 
    }

    @Override
	public void setExternalVariable(String name, Object value, int ix, boolean cache) throws XQueryException {  // enforce cache as the sub query may reside in a leaf
        // A set that is not the root always caches the variable. Children get index 0 and no cache
        // flag, so a NestedLoopResultSet child applies this same rule itself.
        cache = cache || !isRoot();
        _sqlResultSet.setVariable(name, 0, value, cache);
        if (_children != null) {
            Iterator iter = _children.iterator();
            while (iter.hasNext()) {
                TreeResultSet child = (TreeResultSet)iter.next();
                child.setExternalVariable(name, value, 0, false);
            }
        }
    }

    @Override
	public void setCachedVariables() throws XQueryException {
        _sqlResultSet.setCachedVariables();
    }

    @Override
	public boolean enter(int qdb, boolean wasActive) throws XQueryException {
        if (qdb != _startQdb) {
            return super.enter(qdb, wasActive);
        }
        switch (_sqlResultSet._cursorState) {
            case 1: // before_first
            case 2: // before_current_id
            case 5: // on_current_id
            case 6: // done
                doExecute();
                break;
            // after_current_id keeps reading the cursor of the last execution without running the
            // query again.
            case 3: // after_current_id
                break;
            default:
                assert false;
                return false; // quiet error
        }
        boolean bNext = _sqlResultSet.next();
        // On an exhausted cursor the method returns false without changing _cursorState.
        if (!bNext) {
            return false; // quiet error
        }
        _sqlResultSet.fetchRow(_fetchValues, _root._globalValueArray);
        if (_idValues != null) {
            _sqlResultSet.fetchRow(_idValues, _root._globalValueArray);
        }

        _sqlResultSet._cursorState = 3; // after_current_id
        return true;
    }
}
