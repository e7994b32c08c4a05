package com.qualabex.xquery.extractor.sql.generic;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.config.SqlAdapterConfig;
import com.qualabex.xquery.config.SqlProfileConfig;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorPragma;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.metadata.ExtractorMetaData;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.util.SqlUtil;
import com.qualabex.xquery.util.XQueryException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;

abstract public class FactoryImpl 
	implements Factory
{
	public void postConnectConfigurationChange(ExtractorMetaData meta, SqlAdapterConfig configuration) throws XQueryException
	{
		//
		// nothing needs to be done in Generic DBMS: change was OK
		// 
		return;
	}

	
	/**
	 * Builds a parameterized insert for one temp-table row: var is written as a literal for RAVAR,
	 * while the value, instance and key columns each get a marker only when present. With the
	 * defaults, var 3, a variable type other than 5, a batch variable and unused keys give INSERT
	 * INTO #RATEMP( RAVAR, <value column>, RAINST) VALUES(3, ?, ?), so the caller binds in that
	 * column order.
	 */
	public String getTempTableInsertStmt(ExtractorSession session, ExtractorPragma pgm, SqlGlobalCollection.TempTableEntry tt, int var) throws XQueryException {
		String insStmt = "INSERT INTO " + getTempTableName(session) + "( " + getTempTableVarCol();
		String values = " VALUES(" + var;
		
		// A variable type of 5 stores no value column, so only the variable, instance and key
		// columns are listed.
		if (tt.getVarType() != 5) {
			insStmt += ", " + getTempTableColumnName(session, pgm, tt.getXQType());
			values += ", " + getValueBindMarker(pgm, tt);
		}

		if (tt._isBatchVariable) {
			insStmt += ", " + getTempTableInstCol();
			values += ", ?";
		}

		if (tt._keysAreUsed) {
			insStmt += ", " + getTempTableKeyCol();
			values += ", ?";
		}

		insStmt += ")"; 		
		insStmt += values + ")";
		return insStmt;
	}
	
	/**
	 * Subclasses may override this to return a different marker for the value column; the instance
	 * and key columns in getTempTableInsertStmt always use a plain ?.
	 */
	protected String getValueBindMarker(ExtractorPragma pgm, SqlGlobalCollection.TempTableEntry tt) throws XQueryException {
		return "?";
	}

	/**
	 * Returns an incomplete statement ending in IN, so the caller must append the list of RAVAR
	 * values to delete.
	 */
	public String getTempTableDeleteStmt(ExtractorSession session) throws XQueryException {
		String delStmt = "DELETE FROM " + getTempTableName(session) + " WHERE " + getTempTableVarCol() + " IN ";
		return delStmt;
	}

	/**
	 * Overridable, unlike the final column-name getters below, which subclasses cannot change.
	 */
	public String getTempTableName(ExtractorSession session) throws XQueryException {
		return "#RATEMP";
	}

	final public String getTempTableVarCol() {
		return "RAVAR";
	}

	final public String getTempTableInstCol() {
		return "RAINST";
	}

	final public String getTempTableKeyCol() {
		return "RAKEY";
	}

	/**
	 * Maps the XQuery atomic type to a JDBC type with SqlUtil and looks up the column that holds
	 * that JDBC type.
	 */
	final public String getTempTableColumnName(ExtractorSession session, ExtractorPragma pgm, int valueXQType) throws XQueryException {
		return getTempTableColumnNameJdbcType(session, pgm, valueXQType, SqlUtil.MapAtomic2JDBCType(valueXQType));
	}
	
	/**
	 * Throws EX0061 with the type's name when no temp-table column was built for the JDBC type,
	 * for example a JDBC type absent from tempTableJdbcTypes.
	 */
	final protected String getTempTableColumnNameJdbcType(ExtractorSession session, ExtractorPragma pgm, int valueXQType, int jdbcType) throws XQueryException {
		checkTempTableDataTypesMap(session, pgm);
		// With unicode literals on, VARCHAR values go to the column built for the entry marked
		// wide VARCHAR in tempTableJdbcTypes.
		if (jdbcType == Types.VARCHAR && pgm.getUseUnicodeLiterals())
			jdbcType = 3002;
		
		String colName = (String) tempTableJdbcTypeToColumnName.get(JdbcType.decodeTypeCode(jdbcType));
		if (colName == null) {
			throw new XQueryException("EX0061", ExtractorMessage.Messages,
					BuiltInType.asString(valueXQType, null, null));
		}
		return colName;
	}

	/**
	 * Gives the database's SQL column type for an XQuery type; wide is true only for the entry
	 * marked wide VARCHAR.
	 */
	abstract protected String getTempTableColumnType(ExtractorSession session, ExtractorPragma pgm, int valueXQType, boolean wide) throws XQueryException;
	/**
	 * Keyed by decoded JDBC type name; holds a data type only for the first JDBC type that
	 * produced it, so getColumnTypes emits each column once.
	 */
	protected HashMap tempTableJdbcTypeToDataType = null;
	/**
	 * Keyed by decoded JDBC type name; every listed JDBC type gets an entry, reusing the column of
	 * an earlier type with the same data type.
	 */
	protected HashMap tempTableJdbcTypeToColumnName = null;
	
	/**
	 * The order fixes the column order in the create statement and which JDBC type names a shared
	 * column.
	 */
	protected static final int[] tempTableJdbcTypes = 
	{
		Types.INTEGER, 		// INT
		Types.DECIMAL, 		// DECIMAL
		Types.BIGINT, 		// BIGINT
		Types.TIMESTAMP, 	// TIMESTAMP
		Types.VARCHAR, 		// VARCHAR
		3002, 				// wide VARCHAR
		Types.VARBINARY, 	// VARBINARY
		Types.FLOAT, 		// FLOAT
		Types.DOUBLE, 		// DOUBLE
		Types.SMALLINT, 	// SMALLINT
		Types.TINYINT,		// TINYINT
	    Types.TIME,			// TIME
		Types.DATE, 		// DATE
		Types.BIT, 			// BOOLEAN
		Types.REAL			// REAL
	};
	
	protected synchronized void checkTempTableDataTypesMap(ExtractorSession session, ExtractorPragma pgm) throws XQueryException {
		if (tempTableJdbcTypeToDataType != null)
			return;
		
		tempTableJdbcTypeToDataType = new HashMap(tempTableJdbcTypes.length);
		tempTableJdbcTypeToColumnName = new HashMap(tempTableJdbcTypes.length);
		
		HashMap dataTypeNameToColumnName = new HashMap(tempTableJdbcTypes.length);
		
		for (int i = 0; i < tempTableJdbcTypes.length; i ++) {
			int xQType = SqlUtil.MapJDBC2AtomicType(tempTableJdbcTypes[i]);
			String dataTypeName = getTempTableColumnType(session, pgm, xQType, tempTableJdbcTypes[i] == 3002); 
			
			String jdbcType = JdbcType.decodeTypeCode(tempTableJdbcTypes[i]);
			String columnName = (String) dataTypeNameToColumnName.get(dataTypeName);
			if (columnName == null) {
				columnName = "RA" + jdbcType;
				dataTypeNameToColumnName.put(dataTypeName, columnName);
				tempTableJdbcTypeToDataType.put(jdbcType, dataTypeName);
			}
			
			tempTableJdbcTypeToColumnName.put(jdbcType, columnName);
		}
	}
	
	/**
	 * Appends ", name type" for each distinct column in tempTableJdbcTypes order, so the buffer
	 * must already hold text that a leading comma can follow.
	 */
	protected void getColumnTypes(ExtractorSession session, ExtractorPragma pgm, StringBuffer tempTableCreate) throws XQueryException {
		checkTempTableDataTypesMap(session, pgm);

		for (int i = 0; i < tempTableJdbcTypes.length; i ++) {
			String dataType = (String)tempTableJdbcTypeToDataType.get(JdbcType.decodeTypeCode(tempTableJdbcTypes[i]));
			if (dataType == null) {
				continue;
			}
			
			String columnName = (String)tempTableJdbcTypeToColumnName.get(JdbcType.decodeTypeCode(tempTableJdbcTypes[i]));
			assert columnName != null;
			
			tempTableCreate.append(", ");
			tempTableCreate.append(columnName);
			tempTableCreate.append(" ");
			tempTableCreate.append(dataType);
		}
	}

	public synchronized void checkTempTable(ExtractorSession session, ExtractorPragma pgm) throws XQueryException {
		// The first call in a session runs the create batch and sets the flag, so later calls skip
		// creation.
		if (session.tempTableCreated == false) {
			assert session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_SUPPORTS_TEMPTABLE);
			String[] tempTableCreate = getTempTableCreateStmt(session, pgm);
			SqlGlobalCollection.RunSqlBatch(session, tempTableCreate);
			session.tempTableCreated = true;
		} else {
			int prec = pgm.getDecimalPrecision();
			int scale = pgm.getDecimalScale();
			int maxvc = pgm.getVarcharMaxLength();

			if ((session.tempTableDecimalPrecision > 0 && prec > session.tempTableDecimalPrecision) ||  
			    (session.tempTableDecimalScale > 0 && scale > session.tempTableDecimalScale) ||
			    (session.tempTableMaxVarChar > 0 && maxvc > session.tempTableMaxVarChar)) {
				throw new XQueryException("EX0006", ExtractorMessage.Messages, "TEMP TABLE definition is not correct, see SCR 9744");
			}
		}
	}
	
	/**
	 * Does nothing unless this session created the table; the created flag is not cleared here.
	 */
	public synchronized void dropTempTable(ExtractorSession session) throws XQueryException {
		if (session.tempTableCreated == true) {
			String dropStmt = "DROP TABLE " + getTempTableName(session);
			SqlGlobalCollection.RunSql(session, dropStmt);
		}
	}
	
	/**
	 * Returns the temp table's COUNT(*) over the session's JDBC connection, or 0 when the session
	 * has not created the table; the statement is closed in the finally block whether or not the
	 * query fails.
	 */
	public static int DebugGetNumberOfRowsInTempTable(ExtractorSession session) throws XQueryException {
		int count = 0;
		
		if (session.tempTableCreated == true) {
			String createStmt = "SELECT COUNT(*) FROM " + session.factory.getTempTableName(session);
			Statement stmt = null;
			try {
				stmt = session.extrConn.getJDBCConnection().createStatement();
				ResultSet rs = stmt.executeQuery(createStmt);
				rs.next();
				count = rs.getInt(1);
				stmt.close();
			} catch (SQLException sqle) {
				SqlUtil.createXQueryException("EX0006", ExtractorMessage.Messages, sqle);
			} finally {
				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException closeEx) {
					}
				}
			}
		}

		return count;
	}
}
