/*
 * Reads one JDBC cursor that is shared along a chain of merge result sets, and acts on it only for
 * its own starting qdb. When entered in state 2 or 3, it moves the cursor to the next row and
 * fetches that row's id columns into _currKeys. It hands the row out only if the father's keys
 * still match this set's keys. It then copies the keys to the root's global value array, fetches
 * the value columns there and marks the cursor after_current_id. When fake keys are checked, a new
 * row whose ids equal those already delivered raises a duplicate row exception.
 */
package com.qualabex.xquery.extractor.resultset;

import com.qualabex.xquery.extractor.algebra.Mapper;
import com.qualabex.xquery.util.XQueryException;

public final class MergeResultSet extends TreeOfTreeResultSets {
    /**
     * Key values of the row last read from the cursor, indexed like the root's global value array.
     */
    protected Object[] _currKeys = null;

    // only checked when this result set has children
    private boolean _checkFakeKeys = false;

    public MergeResultSet(Mapper mapper, JdbcStatement sqlResultSet, int qdbCount) throws XQueryException {
        super(mapper, sqlResultSet, qdbCount);
    }

    @Override
	public void freeze(TreeResultSetImpl rootResultSet) throws XQueryException {
        super.freeze(rootResultSet);
        // A root with _maxChildIx 0 uses the global array itself, so fetched keys land there
        // directly; every other set gets a private array of the same length.
        if (this.isRoot() && _maxChildIx == 0) {
            _currKeys = _root._globalValueArray;
        } else {
            _currKeys = new Object[_root._globalValueArray.length];
        }
        if (_children != null) {
            _checkFakeKeys = _localMapper.hasFakeKeys();
        }
    }

    @Override
	protected Object[] getIdValues() throws XQueryException {
        return _currKeys;
    }

    protected boolean isSynchronizedChild(TreeResultSetImpl child) throws XQueryException {
        // Compares this set's current keys with the child's id values over this set's id items;
        // both arrays are indexed by global value positions.
        return IdsMatch(_idValues, getIdValues(), child.getIdValues());
    }

    @Override
	public boolean enter(int qdb, boolean wasActive) throws XQueryException {
        if (qdb != _startQdb) {
            return super.enter(qdb, wasActive);
        }
        switch (_sqlResultSet._cursorState) {
            case 2:
            case 3: // after_current_id
                boolean next = _sqlResultSet.next();
                if (next) {
                    // this also completes the key fields
                    _sqlResultSet.fetchRow(_idValues, _currKeys);
                    if (wasActive && _checkFakeKeys) {
                        // Equal ids mean the new row repeats the one already delivered. The loop
                        // advances each father's cursor and stops at the first father whose cursor
                        // ends or whose ids differ. The exception therefore names the mapper of
                        // the highest level that repeats.
                        if (IdsMatch(_idValues, _currKeys, _root._globalValueArray)) {
                            // walk up the fathers to find the highest level that repeats the same ids
                            MergeResultSet rsWithDuplicates = this;
                            for (MergeResultSet father = (MergeResultSet)rsWithDuplicates._father
                                    ;father != null
                                    ;father = (MergeResultSet)father._father) {

                                next = father._sqlResultSet.next();
                                if (!next) {
                                    break;
                                }
                                father._sqlResultSet.fetchRow(father._idValues, father._currKeys); // load father ids, for complete check
                                if (!IdsMatch(father._idValues, father._currKeys, _root._globalValueArray)) {
                                    break;
                                }

                                rsWithDuplicates = father;
                            }
                            createDuplicateRowException(rsWithDuplicates._localMapper);
                        }
                    }
                }

            break;
        }
        // The state is read again here because next() above may have moved it.
        switch (_sqlResultSet._cursorState) {
            case 4: {
                // A row whose father has moved on to other keys is not delivered: the state stays
                // 4 and false is returned, so the row remains for a later call.
                if (_father == null || ((MergeResultSet)_father).isSynchronizedChild(this)) {
                    CopyValues(_idValues, _currKeys, _root._globalValueArray);
                    // one row will always be complete, handle it
                    _sqlResultSet.fetchRow(_fetchValues, _root._globalValueArray);

                    _sqlResultSet._cursorState = 3; // after_current_id
                    return true;
                }
            }
            break;
            // After on_current_id the state becomes done, and the case falls through to return
            // false.
            case 5: { // on_current_id
                _sqlResultSet._cursorState = 6; // done
            }
            case 6: { // done
                return false;
            }
            default: {
            }
        }
        return false;
    }
}
