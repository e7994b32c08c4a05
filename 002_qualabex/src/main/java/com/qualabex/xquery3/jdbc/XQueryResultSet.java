/*
 * Implements the JDBC ResultSet interface as a forward-only cursor over a single row that has no
 * readable values. The next() method reports that one row by flipping the nextCalled flag, which
 * is the only state an instance holds and which other classes in the package can also read or set.
 * The constructor, close() and next() complete normally; every other method throws the exception
 * built by Util.createUnsupportedJDBCOperation(). A caller can therefore only loop with next() and
 * then close the set, and a call to any getter, updater, cursor mover or metadata method throws.
 */
package com.qualabex.xquery3.jdbc;

import com.qualabex.xquery3.xqj.Util;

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
import java.sql.ResultSet;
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

/**
 * Implements ResultSet directly with no base class, so every interface method has a body here,
 * including later additions such as getRowId, the N-string and SQLXML methods and the typed
 * getObject forms. A method added to the interface must be added here too, or this class stops
 * compiling.
 */
public class XQueryResultSet implements ResultSet {

    /**
     * This is false until the first next() call and true afterwards. Nothing in this class sets it
     * back, so an instance reports its row once, and a fresh instance is needed to iterate again.
     * It is package-private, so other classes in com.qualabex.xquery3.jdbc can read or set it
     * directly, which changes what next() returns.
     */
    boolean nextCalled = false;

    /**
     * Takes no query, connection or statement, so an instance carries no data at all; it starts
     * with nextCalled false, which means its first next() call will report a row.
     */
    public XQueryResultSet() {}

    /**
     * Does nothing: it releases nothing and records no closed state, so next() behaves the same
     * after close() as before it, and calling close() again has no further effect.
     */
    public void close() throws SQLException {

    }

    // The result set always holds exactly one row.
    public boolean next() throws SQLException {
        // Every call after the first lands here, and so does a first call on an instance whose
        // flag another class in the package has already set, which then reports no row at all.
        if (nextCalled == true) {
            // Returning without touching the flag keeps later calls at false: on a fresh instance
            // successive calls give true, false, false and so on.
            return false;
        }

        // The flag is set before returning true; without this step every call would report a row
        // and a loop such as while (rs.next()) would never end.
        nextCalled = true;
        // True tells the caller that a row is current, but every column getter below still throws,
        // so the row exists only as a count of one for loops that tally rows.
        return true;
    }

    /**
     * Each cursor mover here and below (absolute, afterLast, beforeFirst, first, last, previous,
     * relative) throws before it reads its argument, so the cursor advances only through next()
     * and cannot be rewound to read the row again.
     */
    public boolean absolute(int row) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void afterLast() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void beforeFirst() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Row-editing operations such as cancelRowUpdates, deleteRow, insertRow, updateRow and
     * refreshRow all throw, so the single row can never be changed, added or removed through this
     * class.
     */
    public void cancelRowUpdates() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Throws rather than returning quietly, so cleanup code that clears warnings on a result set
     * gets an exception from this class instead of a no-op.
     */
    public void clearWarnings() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void deleteRow() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Throws for every name, including null and the empty string, so a column label can never be
     * resolved to an index; getters by name and by index fail in the same way.
     */
    public int findColumn(String columnName) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean first() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Each column getter, by index or by label, throws before looking at its argument: an index of
     * 0, a negative index or any other value all give the same exception as an index that looks
     * valid.
     */
    public Array getArray(int i) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Array getArray(String colName) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public InputStream getAsciiStream(String columnName) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * The scale argument of this older overload is never read; it throws like the overloads
     * without a scale, so no rounding ever takes place.
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public BigDecimal getBigDecimal(String columnName) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Stream getters hand back no InputStream or Reader, so a caller never ends up holding a
     * stream that would need closing.
     */
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public InputStream getBinaryStream(String columnName) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Blob getBlob(int i) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Blob getBlob(String colName) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean getBoolean(String columnName) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public byte getByte(int columnIndex) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public byte getByte(String columnName) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public byte[] getBytes(String columnName) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Reader getCharacterStream(String columnName) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Clob getClob(int i) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Clob getClob(String colName) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Throws instead of reporting a concurrency mode; together with getType and getHoldability
     * throwing, a caller cannot learn from this object whether the set is read-only, scrollable or
     * held across commits.
     */
    public int getConcurrency() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * No cursor name is ever returned, so positioned updates that name this cursor cannot be built
     * from it.
     */
    public String getCursorName() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * The Calendar argument is never read, so no time-zone conversion happens; the Calendar
     * overloads fail exactly as the plain ones do.
     */
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Date getDate(int columnIndex) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Date getDate(String columnName, Calendar cal) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Date getDate(String columnName) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public double getDouble(int columnIndex) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public double getDouble(String columnName) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Fetch direction and fetch size cannot be read here or set below; both getters and both
     * setters throw, whatever the argument, including zero or a negative size.
     */
    public int getFetchDirection() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getFetchSize() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public float getFloat(int columnIndex) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public float getFloat(String columnName) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getInt(int columnIndex) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getInt(String columnName) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public long getLong(int columnIndex) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public long getLong(String columnName) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Throws rather than returning metadata, so a caller cannot find the column count, names or
     * types; the result is known to have one row but no describable columns.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * The type-map overloads take a raw Map and never read it, so a null map or an empty one gives
     * the same exception as a populated one.
     */
    public Object getObject(int i, Map map) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Object getObject(int columnIndex) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Object getObject(String colName, Map map) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Object getObject(String columnName) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Ref getRef(int i) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Ref getRef(String colName) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Throws even right after next() has returned true, so the only way to track position is to
     * count the true results from next().
     */
    public int getRow() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public short getShort(int columnIndex) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public short getShort(String columnName) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * No owning Statement is returned, so a caller cannot reach a statement or connection through
     * this result set.
     */
    public Statement getStatement() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * String reads throw like the other typed reads; there is no text value to convert, whatever
     * index is passed.
     */
    public String getString(int columnIndex) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public String getString(String columnName) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Time getTime(int columnIndex) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Time getTime(String columnName, Calendar cal) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Time getTime(String columnName) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Timestamp getTimestamp(String columnName) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Throws instead of returning a result set type constant, although the cursor in practice only
     * moves forward through next().
     */
    public int getType() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * The deprecated Unicode stream getters throw like the other stream getters and return no
     * stream.
     */
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public InputStream getUnicodeStream(String columnName) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public URL getURL(int columnIndex) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public URL getURL(String columnName) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Throws rather than returning null, so code that polls for warnings after each row receives
     * an exception from this class.
     */
    public SQLWarning getWarnings() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void insertRow() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Position queries (isAfterLast, isBeforeFirst, isFirst, isLast) all throw; a caller learns
     * where the cursor is only from the value next() returned.
     */
    public boolean isAfterLast() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean isBeforeFirst() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean isFirst() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean isLast() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean last() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Moving back to the current row throws, along with moveToInsertRow, so there is no insert row
     * to move between.
     */
    public void moveToCurrentRow() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void moveToInsertRow() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean previous() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void refreshRow() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean relative(int rows) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * rowDeleted, rowInserted and rowUpdated all throw instead of answering false, so change
     * detection cannot be asked about at all.
     */
    public boolean rowDeleted() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean rowInserted() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean rowUpdated() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * The direction value is never checked, so a valid constant and an out-of-range integer
     * produce the same exception.
     */
    public void setFetchDirection(int direction) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void setFetchSize(int rows) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Updaters start here and continue to the end of the class; each one throws before reading its
     * value, so a null value, a null Array or a mismatched type never reaches any conversion code.
     */
    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateArray(String columnName, Array x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Row ids are not available by index or label, so no RowId value can be read back from the
     * single row.
     */
    public RowId getRowId(int columnIndex) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public RowId getRowId(String columnLabel) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Throws instead of reporting whether the set survives a commit, for the same reason getType
     * and getConcurrency throw.
     */
    public int getHoldability() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Throws both before and after close(), so the closed state cannot be observed; combined with
     * the empty close(), nothing here tracks being closed.
     */
    public boolean isClosed() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * The N-string updaters throw like updateString below, so national-character values are
     * treated no differently from ordinary strings.
     */
    public void updateNString(int columnIndex, String nString) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateNString(String columnLabel, String nString) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public NClob getNClob(int columnIndex) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public NClob getNClob(String columnLabel) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * SQLXML getters throw like every other column getter, so no XML value can be read from the
     * row through JDBC types.
     */
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public String getNString(int columnIndex) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public String getNString(String columnLabel) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * The long length argument is never checked, so zero, a negative length or one larger than the
     * stream all give the same exception, and the Reader is neither read nor closed here.
     */
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Stream updaters with a length leave the passed stream untouched; the caller keeps ownership
     * and must close it itself.
     */
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * These stream updaters without a length also throw without reading from their stream, so an
     * empty or null stream behaves the same as one with data.
     */
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Older overloads with an int length throw just like the long-length versions above, so
     * switching between them changes nothing.
     */
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateAsciiStream(String columnName, InputStream x, int length) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateBinaryStream(String columnName, InputStream x, int length) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Blob and Clob updaters taking LOB objects throw before touching the object, so no LOB data
     * is copied or freed here.
     */
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateBlob(String columnName, Blob x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateBoolean(String columnName, boolean x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateByte(String columnName, byte x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateBytes(String columnName, byte[] x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateCharacterStream(String columnName, Reader reader, int length) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateClob(String columnName, Clob x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateDate(int columnIndex, Date x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateDate(String columnName, Date x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateDouble(String columnName, double x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateFloat(String columnName, float x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateInt(String columnName, int x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateLong(String columnName, long x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Setting a column to SQL NULL throws too, so there is no way to mark a value as null through
     * this object.
     */
    public void updateNull(int columnIndex) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateNull(String columnName) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * The scale argument is never read; both updateObject forms throw whatever object and scale
     * are passed.
     */
    public void updateObject(int columnIndex, Object x, int scale) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateObject(String columnName, Object x, int scale) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateObject(String columnName, Object x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateRef(String columnName, Ref x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateRow() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Numeric updaters such as updateShort accept any value, including overflowing ones, without
     * range checks, because they throw before any conversion.
     */
    public void updateShort(int columnIndex, short x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateShort(String columnName, short x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateString(int columnIndex, String x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateString(String columnName, String x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateTime(int columnIndex, Time x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateTime(String columnName, Time x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public void updateTimestamp(String columnName, Timestamp x) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Throws even directly after a getter call, though every getter has already thrown, so null
     * checks on values are never possible.
     */
    public boolean wasNull() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Throws for every interface passed, including ResultSet itself, so this object cannot be
     * unwrapped even to its own type.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Throws instead of answering false, so callers that probe with isWrapperFor before calling
     * unwrap get the exception at the probe.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    // JDBC4.1 methods: the typed getObject forms throw like every other getter.
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // The type argument is never inspected, so a null Class or any other Class gives the same
        // exception as the untyped getObject forms.
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Label-based typed lookup fails like findColumn: no label is resolved before the exception is
     * thrown.
     */
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }
}
