/*
 * Supplies the MySQL parts of the SQL extractor: the SQL and algebra visitors, the type mapper,
 * option defaults and the temporary table. The temp table name is built from the session's
 * connection ID. The create statement uses that name and three int columns, then adds the data
 * columns, whose types come from getTempTableColumnType. Each column type is taken from the config
 * file when it defines one, and otherwise from a built-in mapping.
 */
package com.qualabex.xquery.extractor.sql.mysql;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.extractor.ExtractorPragma;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.sql.generic.FactoryImpl;
import com.qualabex.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.TypeMapper;
import com.qualabex.xquery.util.XQueryException;

public class MySQLFactory extends FactoryImpl {
	@Override
	public GenericSqlVisitor createGenerateSqlVisitor(ExtractorSession session)
		throws XQueryException {
		return new MySQLSqlVisitor(session);
	}
	
	@Override
	public GenericAlgebraVisitor createAlgebraDbSpecificVisitor(ExtractorSession session) {
		return new MySQLAlgebraVisitor(session);
	}
	
	/**
	 * Options not listed here get null; the decimal cast default is precision 64 with scale 30,
	 * and the varchar cast default is a length of 255.
	 */
	public Object getOptionDefault(ExtractorSession extractorSession, int option) {
		switch (option){
			case StaticContext.OPTION_SQL_DECORRELATE_SUBQUERIES:
				return false;

			case StaticContext.OPTION_SQL_DECIMAL_CAST:
				return new Integer[] { new Integer(64), 
							                 new Integer(30) };

			case StaticContext.OPTION_SQL_VARCHAR_CAST:
				return new Integer(255);
				
			case StaticContext.OPTION_SQL_UPDATE_DEFER_ALGORITHM:
				return new Integer(3);

			case StaticContext.OPTION_SQL_ORDER_BY_ON_VALUES:
				return new Integer(1);

		}
		return null;
	}
	
	public TypeMapper createTypeMapper(ExtractorSession extractorSession) {
		return new MySQLTypeMapper(extractorSession);
	}	
	
	public String getTempTableName(ExtractorSession session)
		throws XQueryException
	{
		// Each connection gets its own table name, so a connection ID of 7 gives RATEMP7.
		return "RATEMP" + session.metadata.getConnectionID();
	}
	
	public String[] getTempTableCreateStmt(ExtractorSession session, ExtractorPragma pragmas)
		throws XQueryException
	{
		// Builds one statement such as CREATE TABLE RATEMP7 (v int NOT NULL,i int,k int...), with
		// the three leading column names taken from the getters; the key column has no trailing
		// comma, so whatever getColumnTypes appends follows it directly.
		StringBuffer createStmt = new StringBuffer("CREATE TABLE ");
		
		createStmt.append(getTempTableName(session));
		
		createStmt.append(" (");
				
		createStmt.append(getTempTableVarCol());
		createStmt.append(" int NOT NULL,");
		
		createStmt.append(getTempTableInstCol());
		createStmt.append(" int,");
		
		createStmt.append(getTempTableKeyCol());
		createStmt.append(" int");
				
		getColumnTypes(session, pragmas, createStmt);
				
		createStmt.append(")");
		
		// An optional suffix from the config file is placed after the closing parenthesis,
		// separated by a space.
		String suffix = session.configFile.getTempTableCreateSuffix();
		if (suffix != null) {
			createStmt.append(" ");
			createStmt.append(suffix);
		}
					
		return new String[] { createStmt.toString() };
	}
	
	protected String getTempTableColumnType(ExtractorSession session, ExtractorPragma pragmas,
		int xType, boolean forceNVarchar)
		throws XQueryException
	{		
		String			xTypeAsString = BuiltInType.asString(xType, null, null);
		// A column type set in the config file for the type's string name wins; the switch runs
		// only when that lookup returns null, and codes it does not list leave the result null.
		String			type = session.configFile.getTempTableColumn(xTypeAsString);
		
		if (type == null) {
			switch (xType) {
				case 1:
				case 2: {
					int	maxVarChar = pragmas.getVarcharMaxLength();
					
					if (forceNVarchar)	
						type = "VARCHAR(" + ((maxVarChar > 2000)?2000:maxVarChar) + ") CHARACTER SET utf8";
					else	
						type = "VARCHAR(" + ((maxVarChar > 4000)?4000:maxVarChar) + ")";
					session.tempTableMaxVarChar = maxVarChar;
					break;
				}
		
				case 12:
					type = "real";
					break;
			
				case 13:
					type = "float";
					break;
					
				case 14: {
					int  prec = pragmas.getDecimalPrecision();
					int  scale = pragmas.getDecimalScale();
					
					type = "decimal(" + prec + "," + scale + ")" ;

					// The precision and scale used in the column are also kept on the session.
					session.tempTableDecimalPrecision = prec;
					session.tempTableDecimalScale = scale;
					
					break;
				}
					
				case 15:					
				case 18:				
					type = "bigint";
					break;
		
				case 19:		
					type = "int";
					break;
		
				case 20:
					type = "smallint";
					break;
		
				case 21:
					type = "tinyint";
					break;
		
				case 31:
					type = "datetime";
					break;

				case 32:
					type = "date";
					break;
				
				case 33:
					type = "time";
					break;		
	
				case 39:
					type = "bit";
					break;
					
				case 41: {
					int		maxVarBinary = pragmas.getVarcharMaxLength();
				
					type = "varbinary(" + maxVarBinary + ")";
					break;
				}
			}
		}
		return type;	
	}

}
