/*
 * Adjusts how MySQL column types map to JDBC types: TINYINT and SMALLINT columns get special
 * handling, and every other original type goes to mapDefaultJdbcType.
 */
package com.qualabex.xquery.extractor.sql.mysql;

import java.sql.Types;

import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.generic.TypeMapper;
import com.qualabex.xquery.util.XQueryException;

public class MySQLTypeMapper extends TypeMapper {
	
	// ===================================================
	// Constructors
	// ===================================================
	public MySQLTypeMapper (ExtractorSession extractorSession)  {
		super(extractorSession);
	}

	// ===================================================
	// Methods
	// ===================================================
	public void mapSpecialJdbcType(JdbcType jdbcType) throws XQueryException {

		switch (jdbcType.getOriginalType()) {
			case Types.TINYINT:
				// A TINYINT of precision 1 is treated as boolean; any other TINYINT widens to
				// SMALLINT.
				if (jdbcType.getPrecision() == 1)
					jdbcType.setMappedType(Types.BOOLEAN);
				else	
					jdbcType.setMappedType(Types.SMALLINT);
				break;
			case Types.SMALLINT:
				// Type names longer than plain "SMALLINT" map to INTEGER
				if (jdbcType.getTypeName().length() < 9)
					jdbcType.setMappedType(Types.SMALLINT);
				else
					jdbcType.setMappedType(Types.INTEGER);
				break;
				
			default:
				mapDefaultJdbcType(jdbcType);
 		}
	}
}
