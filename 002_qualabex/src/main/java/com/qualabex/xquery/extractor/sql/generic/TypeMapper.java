package com.qualabex.xquery.extractor.sql.generic;

import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.util.XQueryException;

import java.sql.Types;

/**
 * The class TypeMapper is responsible for mapping of DBMS specific types to XDBMS generic
 * types or vice versa.  
 * In a method with the prefix 'mapDefault' the mapping in the generic class is implemented.
 * This methods will also be called in the method mapSpecialJdbcType of the entity specific class.
 * In the case special mapping rules should apply the use of mapDefault methods will be not needed.
 */
public class TypeMapper {

	/**
	 * session instance data
	 */
	protected ExtractorSession _session = null;

	/**
	 * Keeps the session for subclasses; the default mappings here do not use it.
	 */
	public TypeMapper(ExtractorSession extractorSession) {
		this._session = extractorSession;
	}

	// ------------ JdbcType mappings ----------------------------------------

	/**
	 * Maps jdbc type decoded from database to generic XDBMS type
	 */
	public void mapSpecialJdbcType(JdbcType jdbcType) throws XQueryException {
		mapDefaultJdbcType(jdbcType);
	}

	/**
	 * Maps supported JDBC types onto themselves; unsupported types raise an exception.
	 */
	protected void mapDefaultJdbcType(JdbcType jdbcType) throws XQueryException {
		int originalType = jdbcType.getOriginalType();
		
		// Supported codes keep their original value as the mapped type.
		switch (originalType) {
		case Types.BIT:
		case Types.TINYINT:
		case Types.BIGINT:
		case Types.LONGVARBINARY:
		case Types.VARBINARY: 
		case Types.BINARY: 
		case Types.LONGVARCHAR: 
		case Types.CHAR: 
		case Types.NUMERIC:
		case Types.DECIMAL: 
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.VARCHAR:
		case Types.BOOLEAN:
		case Types.DATE: 
		case Types.TIME: 
		case Types.TIMESTAMP:
		case Types.BLOB:
		case Types.CLOB:
		// non-standard type codes
		case 3001:
		case 3002:
		case 3003:
		case 3004:
		case 4000:
			jdbcType.setMappedType(originalType);
			
			break;
            
		// Known JDBC types that are not supported raise EX6014.
		case Types.NULL:
		case Types.DATALINK:
		case Types.OTHER:
		case Types.JAVA_OBJECT:
		case Types.DISTINCT: 
		case Types.STRUCT:
		case Types.ARRAY: 
		case Types.REF:
			throw new XQueryException("EX6014", ExtractorMessage.Messages, new Object[]{JdbcType.decodeTypeCode(originalType), jdbcType.getTypeName()});
			
		// Any code not listed, including types such as NCHAR or NVARCHAR, raises EX6015.
		default:
            throw new XQueryException("EX6015", ExtractorMessage.Messages, new Object[]{JdbcType.decodeTypeCode(originalType), jdbcType.getTypeName()});
		}
	}

	
	// ------------ XML Schema types mappings ------------------------------------------ 

	/**
	 * Maps a source dependent XML schema type to a generic XDBMS type
	 */
	public int mapSpecialXSTypes(int xsType) throws XQueryException {
		return mapDefaultXSTypes(xsType);
	}

	/**
	 * default mapping between schema types and generic XDBMSTypes; returns the type unchanged.
	 * Override these methods to implement other mappings from additional jdbc drivers
	 */
	protected int mapDefaultXSTypes(int xsType) throws XQueryException {
		return xsType;
	}
}
