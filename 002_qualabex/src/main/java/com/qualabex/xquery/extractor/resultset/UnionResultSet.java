package com.qualabex.xquery.extractor.resultset;

import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;
import java.util.List;

/**
 * Simple Iterator over all the result sets of a UNION clause.
 *
 *
 */
public class UnionResultSet implements TreeResultSet, TreeResultSetUpdate {

  /**
   * Stored child resultsets.
   */
  protected List _sRSList;

  /**
   * Number of resultsets.
   */
  private int _sRSNum;

  /**
   * The current resultset.
   */
  private TreeResultSet _cRS;

  /**
   * The next resultset (without queue wrap around).
   */
  private TreeResultSet _nextRS;

  /**
   * The index to the current resultset.
   */
  private int _cRSIndex;

  /**
   * Stored in _cRSIndex once the children are closed; toString checks for it.
   */
  private final int ALL_RESULTSETS_READ = -1;

  /**
   * Create a union resultset using the provided child resultsets.
   *
   * @param sRSList - List of child resultsets.
   */
  public UnionResultSet(List sRSList) {
    // A union needs at least two children, which this checks only when assertions are enabled.
    assert sRSList != null && sRSList.size() > 1;
    this._sRSList = sRSList;
    this._sRSNum = this._sRSList.size();
    init();
  }

  /**
   * Freeze this resultsets.
   */
  public void freeze(TreeResultSetImpl rootResultSet) throws XQueryException {
    // A union is only frozen as a root. Each child is frozen with a null root, as a root of its
    // own.
    assert rootResultSet == null;
    for (int i = 0; i < _sRSNum; i++) {
      TreeResultSet rs = (TreeResultSet) _sRSList.get(i);
      rs.freeze(null);
    }
  }

  /**
   * Sets initial internal state initial.
   */
  private void init() {
    setCurrentResultSet(0);
  }

  /**
   * Sets the indexed resultset as to be current.
   *
   * @param ix - index to child by positon
   */
  private void setCurrentResultSet(int ix) {
    _cRSIndex = ix;
    _cRS = (TreeResultSet) _sRSList.get(_cRSIndex);
    // This is null when the current child is the last one; with three children, index 2 gives no
    // next child.
    _nextRS = _cRSIndex + 1 > _sRSNum - 1 ? null : (TreeResultSet) _sRSList.get(_cRSIndex + 1);
  }

  /**
   * Resets all child result sets and makes the first one current again.
   *
   * @throws XQueryException
   */
  public void resetResultSet() throws XQueryException {
    for (int i = 0; i < _sRSNum; i++) {
      TreeResultSet rs = (TreeResultSet) this._sRSList.get(i);
      rs.resetResultSet();
    } // for i
    // After resetting the children, iteration restarts at the first child.
    init();
    return;
  } // resetResultSet

  /**
   * closeCurrentResultSet of all child result sets
   *
   */
  public void closeCurrentResultSet() throws XQueryException {
    for (int i = 0; i < _sRSNum; i++) {
      TreeResultSet rs = (TreeResultSet) this._sRSList.get(i);
      rs.closeCurrentResultSet();
    } // for i
    // After closing, enter returns false. getValueArray needs a current child again, which
    // resetResultSet or execute selects.
    _cRSIndex = ALL_RESULTSETS_READ;
    _cRS = null;
    return;
  }

  /**
   * Determines the <code>JdbcType</code> of a qualified columnname. <br>
   * this method is low level and gives the JdbcType even without resultset, provide unified column
   * names (bkl1text). The first child that knows the column determines the type.
   *
   * @param xQName - qualified column name
   * @return Atomic Type of the column
   * @throws XQueryException if a child result set fails
   */
  public JdbcType getSqlType(String xQName) throws XQueryException {

    JdbcType retVal = null;

    Iterator iter = _sRSList.iterator();

    // The first child that returns a non-null type wins, and later children are not asked. The
    // result is null if none knows the column.
    while (iter.hasNext() && retVal == null) {
      TreeResultSet child = (TreeResultSet) iter.next();
      retVal = child.getSqlType(xQName);
    } // while
    return retVal;
  } // getSqlType


  /**
   * getFirstQdbNr.
   *
   * @return the internal number of the first QueryDatabaseName
   */
  public int getFirstQdbNr() {
    // The union starts with its first child, so that child's first qdb is the union's.
    return ((TreeResultSet) this._sRSList.get(0)).getFirstQdbNr();
  } // getFirstQdbNr

  /**
   * Shift to another qdb.
   *
   * @param qdb - the internal number of the QueryDatabaseName
   * @param wasActive - was active before
   * @return true if the adressed qdb is active, false else
   */
  public boolean enter(int qdb, boolean wasActive) throws XQueryException {

    if (this._cRS != null) {

      // entering the first qdb of the next child switches to that child
      if (_nextRS != null) {
        // The union only moves forward, one child at a time, when the first qdb of the next child
        // is entered. Going back needs resetResultSet.
        if (qdb == _nextRS.getFirstQdbNr()) {
          setCurrentResultSet(++_cRSIndex);
        }
      }
      // This delegates to the current child, which may have just been switched.
      return this._cRS.enter(qdb, wasActive);
    } else {
      // A closed union reports every qdb as inactive.
      return false;
    } // if else
  } // enter


  /**
   * Find in each BWK the table name, this is an expensive operation that should be called only for
   * caching.
   *
   * @param qname unified column name BWK.COLUMNPART or BKL.COLUMNPART
   * @return the ValuesArray positions of this COLUMNPART, or null if none found
   * @throws XQueryException if a child result set fails
   */
  public int[] getValuePos(String qname) throws XQueryException {
    int[] valuePos = null;

    Iterator iter = _sRSList.iterator();

    while (iter.hasNext() && valuePos == null) {
      TreeResultSet child = (TreeResultSet) iter.next();
      valuePos = child.getValuePos(qname);
    } // while
    return valuePos;
  } // getValuePos

  /**
   * Find in each BWK the table name and set the override column type, stopping at the first child
   * that knows the column.
   *
   * @param qname unified column name BWK.COLUMNPART or BKL.COLUMNPART
   * @param xType atomic data type
   * @return true if column found
   * @throws XQueryException if a child result set fails
   */
  public boolean setFetchType(String qname, int xType) throws XQueryException {
    boolean found = false;
    Iterator iter = _sRSList.iterator();
    // Unlike TreeResultSetImpl, only the first child that knows the column receives the override.
    while (iter.hasNext() && !found) {
      TreeResultSet child = (TreeResultSet) iter.next();
      found = child.setFetchType(qname, xType);
    } // while
    return found;
  } // setFetchType

  /**
   * Return the value array of current valid child resultset.
   *
   * @return the value array of current valid child resultset
   * @throws XQueryException if database error
   */
  public Object[] getValueArray() throws XQueryException {
    return this._cRS.getValueArray();
  } // getValueArray


  /**
   * Prepare all resultsets.
   *
   * @throws XQueryException if database error
   */
  public void prepare() throws XQueryException {
    Iterator iter = this._sRSList.iterator();
    while (iter.hasNext()) {
      TreeResultSet child = (TreeResultSet) iter.next();
      child.prepare();
    } // while
    return;
  } // prepare

  /**
   * Resets this result set and executes all childs.
   *
   * @throws XQueryException if database error
   */
  public void execute() throws XQueryException {
    // Resetting first makes the first child current again before the children run.
    resetResultSet();
    Iterator iter = this._sRSList.iterator();
    while (iter.hasNext()) {
      TreeResultSet child = (TreeResultSet) iter.next();
      child.execute();
    } // while
    return;
  } // execute

  /**
   * Executes the deferred updates of all childs.
   *
   * @throws XQueryException if database error
   */
  public void executeDeferredUpdates() throws XQueryException {
    Iterator iter = this._sRSList.iterator();
    while (iter.hasNext()) {
      TreeResultSet child = (TreeResultSet) iter.next();
      // Every child must also implement TreeResultSetUpdate. With assertions off, any other child
      // fails with ClassCastException at the cast.
      assert (child instanceof TreeResultSetUpdate);
      ((TreeResultSetUpdate) child).executeDeferredUpdates();
    } // while
    return;
  } // executeDeferredUpdates

  /**
   * Commit the executes of all childs.
   */
  public void commitExecutes() throws XQueryException {
    Iterator iter = this._sRSList.iterator();
    while (iter.hasNext()) {
      TreeResultSet child = (TreeResultSet) iter.next();
      assert (child instanceof TreeResultSetUpdate);
      ((TreeResultSetUpdate) child).commitExecutes();
    } // while
    return;
  } // commitExecutes

  /**
   * Executes the deferred caching of values of all childs.
   *
   * @throws XQueryException if caching variables are executed wrongly
   */
  public void executeDeferredCacheValues() throws XQueryException {
    Iterator iter = this._sRSList.iterator();
    while (iter.hasNext()) {
      TreeResultSet child = (TreeResultSet) iter.next();
      assert (child instanceof TreeResultSetUpdate);
      ((TreeResultSetUpdate) child).executeDeferredCacheValues();
    } // while
    return;
  } // executeDeferredCacheValues

  /**
   * Close all child result sets;
   */
  public void close() throws XQueryException {
    Iterator iter = this._sRSList.iterator();
    while (iter.hasNext()) {
      TreeResultSet child = (TreeResultSet) iter.next();
      child.close();
    } // while
    // This leaves the same closed state as closeCurrentResultSet.
    _cRSIndex = ALL_RESULTSETS_READ;
    _cRS = null;
    return;
  } // close

  /**
   * Passes the external variable to all child result sets.
   *
   * @param name Name
   * @param value Value
   * @param ix Index
   * @param cache Is external caching active
   * @throws XQueryException if unable to set the cache value
   */
  public void setExternalVariable(String name, final Object value, final int ix, boolean cache)
      throws XQueryException {
    Iterator iter = this._sRSList.iterator();
    while (iter.hasNext()) {
      TreeResultSet child = (TreeResultSet) iter.next();
      child.setExternalVariable(name, value, ix, cache);
    } // while
    return;
  } // setExternalVariable


  /**
   * Print current resultset.
   */
  public String toString() {
    StringBuffer strBuff = new StringBuffer();
    // Only the current child is printed, not the whole union.
    if (_cRSIndex != ALL_RESULTSETS_READ) {
      strBuff.append("\n");
      strBuff.append(_cRS.toString());
    } else {
      strBuff.append("Resultset closed.");
    }
    return strBuff.toString();
  } // toString

} // UnionResultSet
