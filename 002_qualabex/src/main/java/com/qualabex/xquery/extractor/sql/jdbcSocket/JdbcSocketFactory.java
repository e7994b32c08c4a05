package com.qualabex.xquery.extractor.sql.jdbcSocket;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorPragma;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.algebra.AlgebraTools;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.generic.FactoryImpl;
import com.qualabex.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlGlobalCollection;
import com.qualabex.xquery.extractor.sql.generic.TypeMapper;
import com.qualabex.xquery.extractor.util.SqlUtil;
import com.qualabex.xquery.util.XQueryException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * Database specific factory.
 * This factory generates visitors that deal with and generate JDBC socket specific stuff.
 */

public class JdbcSocketFactory extends FactoryImpl {
	/**
	 * Construct the factory.
	 */
	public JdbcSocketFactory() {}


	public GenericSqlVisitor createGenerateSqlVisitor(ExtractorSession session)
	throws XQueryException {
		return new JdbcSocketSqlVisitor(session);
	}

	public GenericAlgebraVisitor createAlgebraDbSpecificVisitor(ExtractorSession session) {
		return new JdbcSocketAlgebraVisitor(session);
	}

	/**
	 * Get the default option value for generic options.
	 *
	 * @param extractorSession The session asking the question.
	 * @param option   The constant for the option we're asking about.
	 * @return Object  The value of the default (or null if generic).
	 */
	public Object getOptionDefault(ExtractorSession extractorSession, int option) {
		switch (option) {
			case StaticContext.OPTION_SQL_UPDATE_DEFER_ALGORITHM: {
				return new Integer(3);
			}
			default: {
				return null;
			}
		}
	}

	public TypeMapper createTypeMapper(ExtractorSession extractorSession) {
		return new JdbcSocketTypeMapper(extractorSession);
	}

	public String getTempTableName(ExtractorSession session) throws XQueryException {
		String tempTableName =  session.sqlProfile.getGlobalTemptableName();
		// A profile without a global temp table name cannot be used, and EX0092 reports the
		// profile URI.
		if (tempTableName == null)
			throw new XQueryException("EX0092", ExtractorMessage.Messages, session.configFile.getSQLProfileUri());
		return tempTableName;
	}

	public String[] getTempTableCreateStmt(ExtractorSession session, ExtractorPragma pragmas) throws XQueryException {
		// We specify columns which are typed from the ancestor column, or failing that
		// use what we know in the sqlProfile
		StringBuffer columnDefinitions = new StringBuffer(getTempTableVarCol()); // Table variable column
		// The first three columns get the type mapped from xType 19, and only the first is NOT
		// NULL. The text starts as "<var> TYPE NOT NULL,<inst> TYPE, <key> TYPE" before
		// getColumnTypes appends the rest.
		columnDefinitions.append(" ");
		columnDefinitions.append(getTempTableColumnType(session, null, 19, false));
		columnDefinitions.append(" NOT NULL");
		columnDefinitions.append(",");
		columnDefinitions.append(getTempTableInstCol());
		columnDefinitions.append(" ");
		columnDefinitions.append(getTempTableColumnType(session, null, 19, false));
		columnDefinitions.append(", ");
		columnDefinitions.append(getTempTableKeyCol());
		columnDefinitions.append(" ");
		columnDefinitions.append(getTempTableColumnType(session, null, 19, false));
		// Work out what type each column should be ...
		getColumnTypes(session, pragmas, columnDefinitions);
		String[] creates = session.sqlProfile.getGlobalTemptableCreate(columnDefinitions.toString());
		// A null result means the profile has no global temp table create statement.
		if(creates == null)
			throw new XQueryException ("EX0093", ExtractorMessage.Messages, session.configFile.getSQLProfileUri());
		return creates;
	}

	//**** Type mapping stuff ***********************

	protected String getTempTableColumnType(ExtractorSession session, ExtractorPragma pragmas,
	                                        int xType, boolean forceNVarchar) throws XQueryException {
		//Look for a mapping override in the configFile.
		String xTypeAsString = BuiltInType.asString(xType, null, null);   // No need to type check.
		// Lookup order is a config file override for the type name, then the profile's name for
		// the mapped JDBC type, then a type the database itself reports. If all three fail, EX0085
		// names the JDBC type.
		String type = session.configFile.getTempTableColumn(xTypeAsString);
		if (type != null) return type;
		int jdbcType = SqlUtil.MapAtomic2JDBCType(xType);
		type = session.sqlProfile.getSQLDataTypeName(jdbcType);
		if ( type != null) {
			// General case, including when xType is UIntX or IntX
			return type;
		} else {
			// See if type is supported by the database
			// find a suitable native datatype
		  type = getSupportedDataType(session, jdbcType);
			if ( type != null) {
				return type;
			}
		}
		throw new XQueryException("EX0085",ExtractorMessage.Messages,
				new Object[]{
					JdbcType.decodeTypeCode(jdbcType),
					session.configFile.getSQLProfileUri()});
	}


	public synchronized void dropTempTable(ExtractorSession session)	throws XQueryException {
		// Nothing is dropped unless this session created the table. A profile without drop
		// statements leaves the table in place.
		if (session.tempTableCreated) {
			String [] drops = session.sqlProfile.getGlobalTemptableDrop();
			if (drops == null) return;
			SqlGlobalCollection.RunSqlBatch(session, drops);
		}
	}



	/* Table interfaces stuff ****************************************
	 * Discover the type information supported by the database.
	 *****************************************************************/
	class TypeInfoSet {

		private List _types = null;

		class TypeInfo {
			int jdbcType;
			String dataTypeName;
			int maxPrecision;
			String literalPrefix;
			String literalSuffix;
			String createParams;
			int minScale;
			int maxScale;
			boolean unsigned;
		} //end class TypeInfo

		public TypeInfoSet() {}

		// Delay the population until we need the information
		private synchronized void checkPopulated(ExtractorSession session) throws XQueryException {
			// Type info is loaded at most once per factory. The list is assigned before the query
			// runs and discarded if the query fails, so later calls reuse only a complete load.
			if (_types != null) return;
			_types = AlgebraTools.CreateList();
			ResultSet rs = null;
			try {
				rs = session.jdbcMetaData.getTypeInfo();
				while(rs.next()) {
					TypeInfo typeInfo = new TypeInfo();
					// Column positions follow DatabaseMetaData.getTypeInfo: 1 TYPE_NAME, 2
					// DATA_TYPE, 3 PRECISION, 4 and 5 literal prefix and suffix, 6 CREATE_PARAMS,
					// 10 UNSIGNED_ATTRIBUTE, and 14 and 15 minimum and maximum scale.
					typeInfo.dataTypeName = rs.getString(1);
					typeInfo.jdbcType = rs.getInt(2);
					typeInfo.maxPrecision = rs.getInt(3);
					typeInfo.literalPrefix = rs.getString(4);
					typeInfo.literalSuffix = rs.getString(5);
					typeInfo.createParams = rs.getString(6);
					// An empty CREATE_PARAMS is treated as none, so no parenthesised size is
					// appended to the type name.
					if (typeInfo.createParams != null && typeInfo.createParams.equalsIgnoreCase(""))
						typeInfo.createParams = null;
					typeInfo.unsigned = rs.getBoolean(10);
					typeInfo.minScale = rs.getShort(14);
					typeInfo.maxScale = rs.getShort(15);
					_types.add(typeInfo);
				}
			} catch (SQLException e) {
				_types = null;
				throw SqlUtil.createXQueryException(
					"EX0086", ExtractorMessage.Messages, e);
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
						// Closing failed; nothing more can be done with this result set.
					}
				}
			}
		} // end checkPopulated

		TypeInfo getType(ExtractorSession session, int jdbcType) throws XQueryException {
			checkPopulated(session);
			int maxI = _types.size();
			for (int i = 0; i < maxI; i++) {
				TypeInfo type = (TypeInfo) _types.get(i);
				// The first entry in driver order with a matching code wins.
				if (type.jdbcType == jdbcType) return type;
			}
			return null;
		}
	} //end class TypeInfoSet

	/**
	 * Type information reported by the database, loaded on first use.
	 */
	protected final TypeInfoSet _typeInfo = new TypeInfoSet();

	/**
	 * Return a database type name for a JDBC type code representing a type supported by the database.
	 *
	 * This is called to find a type in a functional sense to map those types to one
	 * which is supported.
	 * @param jdbcType Int value representing an extractor internal jdbc type.
	 * @return String Name of a supported jdbcType.
	 */
	public String getSupportedDataType(ExtractorSession session, int jdbcType) throws XQueryException {
		int translatedJdbcType = jdbcType;
		TypeInfoSet.TypeInfo dataTypeInfo = _typeInfo.getType(session, translatedJdbcType);
		if (dataTypeInfo == null) {
			// Last ditch attempt to find type which is compatible
			switch(jdbcType) {
			case Types.BIT:
				return getSupportedDataType(session, Types.BOOLEAN);

			case Types.TINYINT:
				return getSupportedDataType(session, Types.SMALLINT);

			case Types.BIGINT:
				return getSupportedDataType(session, Types.INTEGER);

			case Types.LONGVARBINARY:
			case Types.BINARY:
			case Types.BLOB:
				return getSupportedDataType(session, Types.VARBINARY);

			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.CLOB:
			case 3001:
			case 3002:
			case 3003:
			case 3004:
				return getSupportedDataType(session, Types.VARCHAR);

			case Types.NUMERIC:
				return getSupportedDataType(session, Types.DECIMAL);

			case Types.DECIMAL:
				if (_typeInfo.getType(session, Types.NUMERIC) != null)
				  return getSupportedDataType(session, Types.NUMERIC);
				return getSupportedDataType(session, Types.BIGINT);

			case Types.INTEGER:
				throw new XQueryException("EX0085",ExtractorMessage.Messages,
				new Object[]{
					JdbcType.decodeTypeCode(jdbcType),
							session.configFile.getSQLProfileUri()});

			case Types.SMALLINT:
				return getSupportedDataType(session, Types.INTEGER);

			case Types.REAL:
				return getSupportedDataType(session, Types.FLOAT);

			case Types.DOUBLE:
				return getSupportedDataType(session, Types.REAL);

			case Types.BOOLEAN:
				return getSupportedDataType(session, Types.TINYINT);

			case Types.DATE:
			case Types.TIME:
				return getSupportedDataType(session, Types.TIMESTAMP);

			default:
				throw new XQueryException("EX0085",ExtractorMessage.Messages,
				new Object[]{
					JdbcType.decodeTypeCode(jdbcType),
							session.configFile.getSQLProfileUri()});
			}
		}   // end dataTypeInfo == null
		String typeName = dataTypeInfo.dataTypeName;
		// With a single create parameter, the driver's maximum precision is used, or 220 if it
		// reports none; a maximum of 255 gives "VARCHAR(255)". With two parameters the scale is
		// always 5, e.g. "DECIMAL(10, 5)" when no precision is reported.
		if (dataTypeInfo.createParams != null) {
		 // single parameter type syntax, e.g. varchar(n)
			if (dataTypeInfo.createParams.indexOf(',') == -1) {
				int precision = dataTypeInfo.maxPrecision > 0 ? dataTypeInfo.maxPrecision : 220;
				typeName = typeName + "(" + precision + ')';
				// decimal(D,S) type syntax
			} else {
				int precision = dataTypeInfo.maxPrecision > 0 ? dataTypeInfo.maxPrecision : 10;
				int minScale = 5;
				typeName = typeName + "(" + precision + ", " + minScale + ")";
			}
		}
		return typeName;
	} // end getSupportedDataType()


}
