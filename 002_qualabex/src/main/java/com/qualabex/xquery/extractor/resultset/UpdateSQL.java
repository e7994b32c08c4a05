package com.qualabex.xquery.extractor.resultset;

import com.qualabex.xquery.extractor.algebra.Mapper;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.util.XQueryException;

/**
 * Updating SQL Statement. This is an abstract superclass with two implementing subclasses:
 * JdbcBatchUpdate for batch updating, and DirectUpdateSQL for executing one or several SQL
 * statements separately.
 *
 *
 */

public abstract class UpdateSQL implements TreeResultSet, // ResultSet
    TreeResultSetUpdate // Reusable
{



  /**
   * Creates an update for executing the given statements directly.
   *
   * @param updateSQL update JDBC statements
   * @param batchSize batch size
   */
  public static UpdateSQL createUpdateSql(JdbcStatement[] updateSQL, int batchSize) {
    // batchSize is passed through unchanged.
    return new DirectUpdateSQL(updateSQL, batchSize);
  }


  /**
   * Creates a JDBC batch update.
   *
   * @param updateSQL SQL statement to execute
   * @param fetchedSQL fetched statement
   * @param mapper mapper
   * @param batchSize batch size
   */
  public static UpdateSQL createJdbcBatchUpdate(JdbcStatement updateSQL, JdbcStatement fetchedSQL,
      Mapper mapper, int batchSize) {
    return new JdbcBatchUpdate(updateSQL, fetchedSQL, mapper, batchSize);
  }


  /**
   * Update-SQLs have no query database number.
   *
   */
  public final int getFirstQdbNr() {
    // Update-SQLs have no query database number
    assert (false) : "Not called for update sql";
    // With assertions disabled, callers get -1.
    return -1;
  } // getFirstQdbNr

  /**
   * this method makes no sense in updating result sets
   *
   */
  public final boolean enter(int qdb, boolean wasActive) throws XQueryException {
    // Update-SQLs have no query database number
    assert (false) : "Not called for update sql";
    // With assertions disabled, the update reports itself as inactive.
    return false;
  } // enter

  /**
   * this method makes no sense in updating result sets
   */
  public final JdbcType getSqlType(String qname) throws XQueryException {
    assert (false) : "Not called for update sql";
    return null;
  }

  /**
   * Update SQLs have no result set state to reset
   */
  public final void resetResultSet() throws XQueryException {
    // Unlike the other methods here, reset is a silent no-op, so containers may reset all
    // children, updates included.
    return;
  }

  /**
   * this method makes no sense in updating result sets
   */
  public final int[] getValuePos(String qname) throws XQueryException {
    assert (false) : "Not called for update sql";
    // With assertions disabled, this returns null, just as getValueArray does.
    return null;
  }

  /**
   * this method makes no sense in updating result sets
   */
  public final boolean setFetchType(String qname, int xType) throws XQueryException {
    assert (false) : "Not called for update sql";
    return false;
  }

  /**
   * this method makes no sense in updating result sets
   */
  public final Object[] getValueArray() throws XQueryException {
    assert (false) : "Not called for update sql";
    return null;
  }


} // abstract UpdateSQL
