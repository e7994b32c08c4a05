/*
 * Acts as a JDBC ResultSet whose only working behaviour is a single-row cursor. next answers true
 * on its first call and false on every later call, and it tracks this with the nextCalled flag.
 * Every column getter, column updater, positioning call, metadata or state query and wrapper check
 * throws whatever Util.createUnsupportedJDBCOperation returns, so a caller can learn that one row
 * exists but can never read a value from it. close returns normally and touches no state. The only
 * call sequence that completes without an exception is one or more next calls, optionally followed
 * by close.
 */
package com.qualabex.xquery.jdbc;

import com.qualabex.xquery.xqj.Util;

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
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

public class XQueryResultSet implements java.sql.ResultSet
{
	/**
	 * Cursor state read and written only by next. It starts false on construction, becomes true on
	 * the first next call and is never cleared, because close and every other method leave it
	 * alone. It has package access rather than private access.
	 */
	boolean nextCalled = false;
	/**
	 * Returns normally with no effect, and nextCalled keeps its value. Trace: on a new instance,
	 * close then next still returns true, because close did not mark the row as consumed. Once
	 * next has returned true, later next calls return false whether close came between them or
	 * not.
	 */
	public void close() throws java.sql.SQLException
	{
	}

	// Yields exactly one row: true on the first call, false afterwards.
	public boolean next() throws java.sql.SQLException
	{
		// Later calls take this early exit and change nothing, so the false answer repeats for as
		// long as the instance is used.
		if (nextCalled)
			return false;
		// The flag must be set before returning true so that the following call takes the early
		// exit. Because nothing resets it, one instance supports only one pass over its row.
		nextCalled = true;
		return true;
	}

	/**
	 * Rejected for every argument, even row 1, the only row next ever reports. Callers have to
	 * move with next instead.
	 */
	public boolean absolute(int row) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Jumping past the end is rejected even though next already reaches that state after its
	 * second call.
	 */
	public void afterLast() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * Rewinding is rejected as well. After next has returned false, this instance has no way to
	 * visit its row again.
	 */
	public void beforeFirst() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * Rejected like the update methods themselves. Because every update call throws, no pending
	 * change ever exists for this to cancel.
	 */
	public void cancelRowUpdates() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * Unlike close, this throws. Cleanup code that clears warnings before or after closing will
	 * therefore see the exception instead of completing quietly.
	 */
	public void clearWarnings() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * Row deletion is rejected, and rowDeleted further down throws too, so a deletion can neither
	 * be made nor observed.
	 */
	public void deleteRow() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * Throws for any label, including null or an empty name. No label ever maps to an index, and
	 * reads by index throw as well.
	 */
	public int findColumn(String columnName) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Throws even when the cursor sits on its only row. Position can only be inferred from what
	 * next returns.
	 */
	public boolean first() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Array reads throw for every index and every label, before the argument is looked at.
	 */
	public Array getArray(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public Array getArray(String columnName) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Byte-stream reads throw, so no InputStream is ever created or handed out that callers would
	 * need to close.
	 */
	public InputStream getAsciiStream(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public InputStream getAsciiStream(String columnName)
			throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * The scale argument is never consulted, so negative or huge scales produce the same exception
	 * as sensible ones.
	 */
	public BigDecimal getBigDecimal(int columnIndex, int scale)
			throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public BigDecimal getBigDecimal(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public BigDecimal getBigDecimal(String columnName, int scale)
			throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public BigDecimal getBigDecimal(String columnName) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Binary streams behave like the ASCII streams above: the argument is never read and no stream
	 * object is produced.
	 */
	public InputStream getBinaryStream(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public InputStream getBinaryStream(String columnName)
			throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Large-object reads throw, so no Blob, and further down no Clob or NClob, is ever created for
	 * a caller to free.
	 */
	public Blob getBlob(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public Blob getBlob(String columnName) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * The row that next reports has no readable value. Every typed getter throws, whatever the
	 * column index or name, including index 0 or one past any column count.
	 */
	public boolean getBoolean(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean getBoolean(String columnName) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Single-byte and byte-array reads below throw in the same way. Neither getter checks the
	 * column first.
	 */
	public byte getByte(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public byte getByte(String columnName) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public byte[] getBytes(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public byte[] getBytes(String columnName) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Character streams are refused like the byte streams, so no Reader is handed out.
	 */
	public Reader getCharacterStream(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public Reader getCharacterStream(String columnName)
			throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public Clob getClob(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public Clob getClob(String columnName) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Throws instead of returning a concurrency constant. A caller cannot learn the update mode by
	 * asking and only discovers it when an update method throws.
	 */
	public int getConcurrency() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * No cursor name is kept anywhere in this class, and asking for one throws.
	 */
	public String getCursorName() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Throws before the calendar would be consulted, so a null cal or a cal in any time zone makes
	 * no difference.
	 */
	public Date getDate(int columnIndex, Calendar cal) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public Date getDate(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public Date getDate(String columnName, Calendar cal)
			throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public Date getDate(String columnName) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Floating-point reads throw before any conversion, so no NaN or rounding behaviour is defined
	 * for them.
	 */
	public double getDouble(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public double getDouble(String columnName) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Fetch-direction queries throw. The matching setter also throws, so fetch hints can be
	 * neither read nor written.
	 */
	public int getFetchDirection() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Fetch size is not stored. With a single row there is nothing to batch, and querying the size
	 * throws.
	 */
	public int getFetchSize() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public float getFloat(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public float getFloat(String columnName) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Integer reads throw, as do the long and short forms, so no default such as 0 is ever
	 * returned for a missing value.
	 */
	public int getInt(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public int getInt(String columnName) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public long getLong(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public long getLong(String columnName) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Throws, so neither the column count nor the column types of the single row can be found out.
	 * Generic printers that start from metadata fail here before they read any value.
	 */
	public ResultSetMetaData getMetaData() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * The map uses the raw Map type, and the method throws before looking at it, so a null or
	 * empty map changes nothing.
	 */
	public Object getObject(int columnIndex, Map map)
			throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public Object getObject(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public Object getObject(String columnName, Map map)
			throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public Object getObject(String columnName) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public Ref getRef(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public Ref getRef(String columnName) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Throws even right after next has returned true. The current position exists only implicitly
	 * in nextCalled.
	 */
	public int getRow() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public short getShort(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public short getShort(String columnName) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * No field in this class holds a statement, and the back-reference query throws instead of
	 * returning null.
	 */
	public Statement getStatement() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * String reads throw too, so even a caller that asks only for text gets nothing from the row.
	 */
	public String getString(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public String getString(String columnName) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * The Time forms, with or without a calendar, follow the same pattern as getDate above.
	 */
	public Time getTime(int columnIndex, Calendar cal) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public Time getTime(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public Time getTime(String columnName, Calendar cal)
			throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public Time getTime(String columnName) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Timestamp reads throw for every index, label and calendar combination.
	 */
	public Timestamp getTimestamp(int columnIndex, Calendar cal)
			throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public Timestamp getTimestamp(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public Timestamp getTimestamp(String columnName, Calendar cal)
			throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public Timestamp getTimestamp(String columnName) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Throws instead of naming a scroll type. In practice only forward movement through next
	 * works.
	 */
	public int getType() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Unicode streams are refused like the other stream getters.
	 */
	public InputStream getUnicodeStream(int columnIndex)
			throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public InputStream getUnicodeStream(String columnName)
			throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * URL reads throw before any text could be parsed, so malformed-URL cases never arise.
	 */
	public URL getURL(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public URL getURL(String columnName) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Throws rather than returning null, so code that checks for warnings after each row must
	 * catch the exception.
	 */
	public SQLWarning getWarnings() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Row insertion is rejected, and moveToInsertRow below throws too, so the insert row can never
	 * be reached.
	 */
	public void insertRow() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * The position predicates all throw. Only next reads the flag, and these queries never look at
	 * it.
	 */
	public boolean isAfterLast() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean isBeforeFirst() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean isFirst() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean isLast() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Moving to the last row is rejected even though it is the same row that first would reach.
	 */
	public boolean last() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Rejected, and it has no insert row to come back from anyway.
	 */
	public void moveToCurrentRow() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void moveToInsertRow() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * Backward movement is rejected, which keeps the cursor strictly forward-only through next.
	 */
	public boolean previous() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Rejected, because there is no backing data to reload.
	 */
	public void refreshRow() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * Throws for every offset, including 0, which would not move at all.
	 */
	public boolean relative(int rows) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * The three change predicates throw, and no change can ever be made for them to report.
	 */
	public boolean rowDeleted() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean rowInserted() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public boolean rowUpdated() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Setting a fetch direction throws for every value, valid constants included.
	 */
	public void setFetchDirection(int direction) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * Throws for every row count, including 0 and negative values.
	 */
	public void setFetchSize(int rows) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * Column update methods from here on all throw before reading their arguments. Null values,
	 * bad indexes and unknown labels give the same exception as valid ones.
	 */
	public void updateArray(int columnIndex, Array x)
			throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateArray(String columnName, Array x)
			throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * Row identifiers cannot be read by index or by label.
	 */
	public RowId getRowId(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public RowId getRowId(String columnLabel) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public void updateRowId(int columnIndex, RowId x) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateRowId(String columnLabel, RowId x) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * Holdability is not reported, and nothing tracks commit behaviour.
	 */
	public int getHoldability() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Throws even after close has returned, so closed state can never be observed. close records
	 * nothing that this method could report.
	 */
	public boolean isClosed() throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * National-character updates throw like every other setter.
	 */
	public void updateNString(int columnIndex, String nString) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateNString(String columnLabel, String nString) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateNClob(int columnIndex, NClob nClob) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateNClob(String columnLabel, NClob nClob) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * National-character large objects cannot be read, so no NClob is created.
	 */
	public NClob getNClob(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public NClob getNClob(String columnLabel) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * XML-typed reads throw as well, although this is an XQuery-facing class.
	 */
	public SQLXML getSQLXML(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public SQLXML getSQLXML(String columnLabel) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * XML values cannot be written back; the xmlObject argument is never read.
	 */
	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * National-string reads throw, as the plain getString forms do.
	 */
	public String getNString(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public String getNString(String columnLabel) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * National character streams cannot be read, so no Reader is returned.
	 */
	public Reader getNCharacterStream(int columnIndex) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	public Reader getNCharacterStream(String columnLabel) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * The length is never checked, so a null reader or a negative length gives the same exception
	 * as valid input.
	 */
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * These long-length stream updates throw before the stream is touched, so callers keep
	 * ownership of the streams they pass and must close them themselves.
	 */
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * Blob and Clob updates that take streams with lengths reject the call without reading a
	 * single byte or character.
	 */
	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateClob(int columnIndex, Reader reader, long length) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateClob(String columnLabel, Reader reader, long length) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateNClob(int columnIndex, Reader reader, long length) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateNClob(String columnLabel, Reader reader, long length) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * The overloads without a length throw exactly like the sized forms above them.
	 */
	public void updateNCharacterStream(int columnIndex, Reader x) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateNCharacterStream(String columnLabel, Reader reader) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateAsciiStream(String columnLabel, InputStream x) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateBinaryStream(String columnLabel, InputStream x) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateCharacterStream(String columnLabel, Reader reader) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * Stream-based large-object updates without a length are rejected too.
	 */
	public void updateBlob(int columnIndex, InputStream inputStream) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateBlob(String columnLabel, InputStream inputStream) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateClob(int columnIndex, Reader reader) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateClob(String columnLabel, Reader reader) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateNClob(int columnIndex, Reader reader) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	public void updateNClob(String columnLabel, Reader reader) throws java.sql.SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * The int-length stream overloads are separate methods from the long-length ones above, and
	 * they throw the same way.
	 */
	@Override
	public void updateAsciiStream(int columnIndex, InputStream x,
			int length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateAsciiStream(String columnName, InputStream x, int length)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * Numeric updates reject every value, null BigDecimal included.
	 */
	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateBigDecimal(String columnName, BigDecimal x)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x,
			int length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateBinaryStream(String columnName, InputStream x, int length)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * Updates that take an existing Blob reject it without reading from it.
	 */
	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateBlob(String columnName, Blob x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
		
	}

	/**
	 * Primitive updates for boolean, byte, double, float, int, long and short all throw the same
	 * exception.
	 */
	@Override
	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateBoolean(String columnName, boolean x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
		
	}

	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateByte(String columnName, byte x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateBytes(String columnName, byte[] x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x,
			int length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateCharacterStream(String columnName, Reader reader,
			int length) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * Clob updates take the same path as the Blob forms.
	 */
	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateClob(String columnName, Clob x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * Date, time and timestamp updates reject every value, null included.
	 */
	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateDate(String columnName, Date x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateDouble(int columnIndex, double x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateDouble(String columnName, double x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateFloat(int columnIndex, float x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateFloat(String columnName, float x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateInt(int columnIndex, int x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateInt(String columnName, int x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateLong(int columnIndex, long x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateLong(String columnName, long x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * Setting a column to null is rejected like any other value.
	 */
	@Override
	public void updateNull(int columnIndex) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateNull(String columnName) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * The scale argument is never read, so every scale behaves the same.
	 */
	@Override
	public void updateObject(int columnIndex, Object x, int scale)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateObject(String columnName, Object x, int scale)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateObject(String columnName, Object x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateRef(String columnName, Ref x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * Throws. No column update can succeed beforehand, so no change could ever reach this call.
	 */
	@Override
	public void updateRow() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateShort(int columnIndex, short x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateShort(String columnName, short x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateString(int columnIndex, String x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateString(String columnName, String x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateTime(String columnName, Time x) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp x)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	@Override
	public void updateTimestamp(String columnName, Timestamp x)
			throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
		
	}

	/**
	 * Throws instead of answering. Every getter throws first, so there is never an earlier read
	 * for it to describe.
	 */
	@Override
	public boolean wasNull() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Throws for any interface, even this class or java.sql.ResultSet itself.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Throws rather than returning false, so code that probes for extra interfaces must catch the
	 * exception.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	// JDBC4.1 methods: the typed getObject forms throw like every other getter.
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Label-based typed read; it throws before the type argument is used, so a null type makes no
	 * difference.
	 */
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
	{
		throw Util.createUnsupportedJDBCOperation();
	}

}
