/*
 * Implements the JDBC ResultSet interface with a single piece of state, the closed flag, and
 * answers every call in one of a few fixed ways. Column reads go through noCurrentRow, changes to
 * rows and the insert row go through readOnly, and absolute or relative positioning goes through
 * forwardOnly, so the same call always fails the same way. Next, getRow, the warning methods and
 * the four position tests first run checkOpen. The property getters return constants even after
 * close. Nothing resets the flag once close has set it, so a closed instance cannot be opened
 * again.
 */
package com.qualabex.xquery.metadata;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A result set without rows and without columns, returned where a metadata lookup is known to find
 * nothing, so that no database call is made. It is read only and forward only. next() returns
 * false; as there is never a current row, reading a column throws, and so do updates and cursor
 * moves other than next(). close() marks it closed, after which next() and the cursor tests
 * throw.
 */
public class EmptyResultSet implements java.sql.ResultSet {

	/**
	 * Written only by close and read by checkOpen and isClosed; it starts false and can only
	 * change to true.
	 */
	private boolean _closed = false;

	/**
	 * Guard used by next, getRow, getWarnings, clearWarnings and the four position tests only; the
	 * column getters skip it, so after close a call such as getInt(1) still reports the missing
	 * row rather than the closed state.
	 */
	private void checkOpen() throws SQLException {
		if (_closed) {
			throw new SQLException("The result set is closed.");
		}
	}

	/**
	 * The three factories return the exception instead of throwing it, so each caller writes
	 * "throw" itself and every failing call gets a new exception object.
	 */
	private static SQLException noCurrentRow() {
		return new SQLException("The result set has no rows, so there is no current row.");
	}

	private static SQLException forwardOnly() {
		return new SQLException("The result set is forward only.");
	}

	/**
	 * SQLFeatureNotSupportedException is a subclass of SQLException, so a caller that catches
	 * SQLException also catches this one, while a caller that catches the subclass can tell
	 * read-only refusals from the other two cases.
	 */
	private static SQLException readOnly() {
		return new SQLFeatureNotSupportedException("The result set is read only.");
	}

	/**
	 * The requested row is ignored: absolute(1), absolute(-1) and absolute(0) all throw, whether
	 * the set is open or closed.
	 */
	public boolean absolute(int row) throws SQLException {
		throw forwardOnly();
	}

	public void afterLast() throws SQLException {
		throw forwardOnly();
	}

	public void beforeFirst() throws SQLException {
		throw forwardOnly();
	}

	/**
	 * The update-related operations (cancelRowUpdates, deleteRow, insertRow, refreshRow, updateRow
	 * and the insert-row moves) all go through readOnly, not forwardOnly.
	 */
	public void cancelRowUpdates() throws SQLException {
		throw readOnly();
	}

	/**
	 * There are never warnings to clear, so the only effect is the closed check.
	 */
	public void clearWarnings() throws SQLException {
		checkOpen();
	}

	/**
	 * Does not call checkOpen, so closing twice is harmless and leaves the flag true.
	 */
	public void close() throws SQLException {
		_closed = true;
	}

	public void deleteRow() throws SQLException {
		throw readOnly();
	}

	/**
	 * The label is joined into the message by string concatenation, so findColumn(null) still
	 * throws the SQLException, with "null" at the end of the message; the closed state is not
	 * checked.
	 */
	public int findColumn(String columnLabel) throws SQLException {
		throw new SQLException("The result set has no column " + columnLabel);
	}

	public boolean first() throws SQLException {
		throw forwardOnly();
	}

	/**
	 * Every column getter, by index or by label, throws the no-current-row error without checking
	 * the index range or the label; for example getArray(0) and getArray("x") fail in the same
	 * way.
	 */
	public Array getArray(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public Array getArray(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		throw noCurrentRow();
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		throw noCurrentRow();
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public Blob getBlob(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public boolean getBoolean(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public byte[] getBytes(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	public byte getByte(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public byte getByte(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	public Clob getClob(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public Clob getClob(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	/**
	 * Constant answer with no closed check, so it still returns CONCUR_READ_ONLY after close, like
	 * getType, getFetchDirection and getHoldability.
	 */
	public int getConcurrency() throws SQLException {
		return CONCUR_READ_ONLY;
	}

	/**
	 * Reported as an unsupported feature, so it reaches callers that catch
	 * SQLFeatureNotSupportedException, just as a read-only refusal does.
	 */
	public String getCursorName() throws SQLException {
		throw new SQLFeatureNotSupportedException("The result set has no cursor name.");
	}

	public Date getDate(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		throw noCurrentRow();
	}

	public Date getDate(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		throw noCurrentRow();
	}

	public double getDouble(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public double getDouble(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	/**
	 * Matches setFetchDirection, which accepts only FETCH_FORWARD, so a caller that reads the
	 * direction and sets it again never fails.
	 */
	public int getFetchDirection() throws SQLException {
		return FETCH_FORWARD;
	}

	/**
	 * Zero is the JDBC value for no fetch-size hint; because setFetchSize ignores its argument,
	 * this still returns 0 after, for example, setFetchSize(50).
	 */
	public int getFetchSize() throws SQLException {
		return 0;
	}

	public float getFloat(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public float getFloat(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	/**
	 * A fixed value; it does not reflect any connection or statement setting.
	 */
	public int getHoldability() throws SQLException {
		return HOLD_CURSORS_OVER_COMMIT;
	}

	public int getInt(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public int getInt(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	public long getLong(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public long getLong(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	/**
	 * Throws instead of returning metadata for zero columns, so code that calls
	 * getMetaData().getColumnCount() on this set must handle the exception rather than get 0.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		throw new SQLFeatureNotSupportedException("The result set has no metadata.");
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	public String getNString(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public String getNString(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		throw noCurrentRow();
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		throw noCurrentRow();
	}

	public Object getObject(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		throw noCurrentRow();
	}

	public Object getObject(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		throw noCurrentRow();
	}

	public Ref getRef(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public Ref getRef(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public RowId getRowId(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	/**
	 * Under JDBC, 0 means there is no current row, which is true of this set at every point while
	 * it is open.
	 */
	public int getRow() throws SQLException {
		checkOpen();
		return 0;
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	public short getShort(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public short getShort(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	public Statement getStatement() throws SQLException {
		// not produced by a statement
		return null;
	}

	public String getString(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public String getString(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		throw noCurrentRow();
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		throw noCurrentRow();
	}

	public Time getTime(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		throw noCurrentRow();
	}

	public Time getTime(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		throw noCurrentRow();
	}

	/**
	 * Agrees with the forward-only exceptions thrown by absolute, first, last, previous and the
	 * other cursor moves.
	 */
	public int getType() throws SQLException {
		return TYPE_FORWARD_ONLY;
	}

	public URL getURL(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public URL getURL(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		throw noCurrentRow();
	}

	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		throw noCurrentRow();
	}

	/**
	 * Null is the JDBC answer for an empty warning chain; after close the call throws first.
	 */
	public SQLWarning getWarnings() throws SQLException {
		checkOpen();
		return null;
	}

	public void insertRow() throws SQLException {
		throw readOnly();
	}

	/**
	 * Under the JDBC contract, isBeforeFirst and isAfterLast return false for a result set with no
	 * rows, so a caller that checks for emptiness with !isBeforeFirst() sees this set as empty.
	 */
	public boolean isAfterLast() throws SQLException {
		checkOpen();
		// with no rows the cursor is on neither side of a row
		return false;
	}

	public boolean isBeforeFirst() throws SQLException {
		checkOpen();
		// with no rows the cursor is on neither side of a row
		return false;
	}

	/**
	 * Reads the flag directly, without checkOpen, so it answers true after close instead of
	 * throwing.
	 */
	public boolean isClosed() throws SQLException {
		return _closed;
	}

	/**
	 * isFirst and isLast return false while open because no row exists to be first or last; after
	 * close they throw through checkOpen.
	 */
	public boolean isFirst() throws SQLException {
		checkOpen();
		// with no rows the cursor is on neither side of a row
		return false;
	}

	public boolean isLast() throws SQLException {
		checkOpen();
		// with no rows the cursor is on neither side of a row
		return false;
	}

	/**
	 * Checks only this object, since nothing is wrapped: for example
	 * isWrapperFor(java.sql.ResultSet.class) is true, and a null class argument leads to a
	 * NullPointerException from isInstance.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	public boolean last() throws SQLException {
		throw forwardOnly();
	}

	/**
	 * moveToCurrentRow and moveToInsertRow only make sense with the insert row, which belongs to
	 * update support, so they fail as read-only rather than as forward-only.
	 */
	public void moveToCurrentRow() throws SQLException {
		throw readOnly();
	}

	public void moveToInsertRow() throws SQLException {
		throw readOnly();
	}

	/**
	 * Returns false on every call while open, so a loop such as while (rs.next()) runs zero times;
	 * after close it throws instead.
	 */
	public boolean next() throws SQLException {
		checkOpen();
		return false;
	}

	/**
	 * Throws even though no row has been passed, because only forward movement through next is
	 * supported.
	 */
	public boolean previous() throws SQLException {
		throw forwardOnly();
	}

	public void refreshRow() throws SQLException {
		throw readOnly();
	}

	public boolean relative(int rows) throws SQLException {
		throw forwardOnly();
	}

	/**
	 * rowDeleted, rowInserted and rowUpdated describe the current row, so they throw for the
	 * missing row instead of returning false.
	 */
	public boolean rowDeleted() throws SQLException {
		throw noCurrentRow();
	}

	public boolean rowInserted() throws SQLException {
		throw noCurrentRow();
	}

	public boolean rowUpdated() throws SQLException {
		throw noCurrentRow();
	}

	/**
	 * FETCH_FORWARD is accepted and changes nothing, while FETCH_REVERSE or FETCH_UNKNOWN throw
	 * the forward-only error; the closed state is not checked.
	 */
	public void setFetchDirection(int direction) throws SQLException {
		if (direction != FETCH_FORWARD) {
			throw forwardOnly();
		}
	}

	/**
	 * Any argument is accepted, including a negative one, and nothing is stored.
	 */
	public void setFetchSize(int rows) throws SQLException {
		// there is nothing to fetch
	}

	/**
	 * Returns this object for any type it implements, for example
	 * unwrap(java.sql.ResultSet.class); unwrap(String.class) throws with a message naming
	 * java.lang.String.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("EmptyResultSet does not wrap " + iface.getName());
	}

	/**
	 * Every update method throws the read-only error whatever its arguments and whether the set is
	 * open or closed, so neither the column nor the value is checked.
	 */
	public void updateArray(int columnIndex, Array x) throws SQLException {
		throw readOnly();
	}

	public void updateArray(String columnLabel, Array x) throws SQLException {
		throw readOnly();
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		throw readOnly();
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw readOnly();
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		throw readOnly();
	}

	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw readOnly();
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		throw readOnly();
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		throw readOnly();
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		throw readOnly();
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw readOnly();
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		throw readOnly();
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw readOnly();
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateBlob(int columnIndex, InputStream x) throws SQLException {
		throw readOnly();
	}

	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		throw readOnly();
	}

	public void updateBlob(String columnLabel, InputStream x) throws SQLException {
		throw readOnly();
	}

	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		throw readOnly();
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		throw readOnly();
	}

	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		throw readOnly();
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		throw readOnly();
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		throw readOnly();
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		throw readOnly();
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {
		throw readOnly();
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw readOnly();
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		throw readOnly();
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
		throw readOnly();
	}

	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
		throw readOnly();
	}

	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateClob(int columnIndex, Reader x) throws SQLException {
		throw readOnly();
	}

	public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		throw readOnly();
	}

	public void updateClob(String columnLabel, Reader x) throws SQLException {
		throw readOnly();
	}

	public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException {
		throw readOnly();
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		throw readOnly();
	}

	public void updateDate(String columnLabel, Date x) throws SQLException {
		throw readOnly();
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		throw readOnly();
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {
		throw readOnly();
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		throw readOnly();
	}

	public void updateFloat(String columnLabel, float x) throws SQLException {
		throw readOnly();
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		throw readOnly();
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
		throw readOnly();
	}

	public void updateLong(int columnIndex, long length) throws SQLException {
		throw readOnly();
	}

	public void updateLong(String columnLabel, long length) throws SQLException {
		throw readOnly();
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw readOnly();
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
		throw readOnly();
	}

	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateNClob(int columnIndex, Reader x) throws SQLException {
		throw readOnly();
	}

	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateNClob(int columnIndex, NClob x) throws SQLException {
		throw readOnly();
	}

	public void updateNClob(String columnLabel, Reader x) throws SQLException {
		throw readOnly();
	}

	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateNClob(String columnLabel, NClob x) throws SQLException {
		throw readOnly();
	}

	public void updateNString(int columnIndex, String x) throws SQLException {
		throw readOnly();
	}

	public void updateNString(String columnLabel, String x) throws SQLException {
		throw readOnly();
	}

	/**
	 * Setting a column to null is also a change to a row, so it is refused like every other
	 * update.
	 */
	public void updateNull(int columnIndex) throws SQLException {
		throw readOnly();
	}

	public void updateNull(String columnLabel) throws SQLException {
		throw readOnly();
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		throw readOnly();
	}

	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		throw readOnly();
	}

	public void updateObject(String columnLabel, Object x) throws SQLException {
		throw readOnly();
	}

	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		throw readOnly();
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		throw readOnly();
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
		throw readOnly();
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		throw readOnly();
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		throw readOnly();
	}

	/**
	 * Refused as read-only, even though no row exists whose changes could be written.
	 */
	public void updateRow() throws SQLException {
		throw readOnly();
	}

	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
		throw readOnly();
	}

	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
		throw readOnly();
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		throw readOnly();
	}

	public void updateShort(String columnLabel, short x) throws SQLException {
		throw readOnly();
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		throw readOnly();
	}

	public void updateString(String columnLabel, String x) throws SQLException {
		throw readOnly();
	}

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		throw readOnly();
	}

	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		throw readOnly();
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		throw readOnly();
	}

	public void updateTime(String columnLabel, Time x) throws SQLException {
		throw readOnly();
	}

	/**
	 * No column has ever been read, so there is no last value whose null state could be reported,
	 * and the call fails like the column getters.
	 */
	public boolean wasNull() throws SQLException {
		throw noCurrentRow();
	}
}
