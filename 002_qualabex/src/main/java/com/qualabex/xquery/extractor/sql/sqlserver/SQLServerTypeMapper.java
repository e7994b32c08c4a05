/*
 * Refines how JDBC column types map to internal codes by looking at the database type name. It
 * gives some names their own codes and marks IMAGE, TEXT, NTEXT and XML columns as not sortable.
 * Anything else gets the default mapping, and on the schema-type side, type 21 is redirected to
 * 20.
 */
package com.qualabex.xquery.extractor.sql.sqlserver;

import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.generic.TypeMapper;
import com.qualabex.xquery.util.XQueryException;

import java.sql.Types;

/**
 * Sql Server type mapping
 * 
 */
public class SQLServerTypeMapper extends TypeMapper
{

	/**
	 * Constructor
	 * @param extractorSession
	 */
	public SQLServerTypeMapper( ExtractorSession extractorSession  )
	{
		super( extractorSession );
	}

	/**
	 * @see com.qualabex.xquery.extractor.sql.generic.TypeMapper#mapSpecialJdbcType(com.qualabex.xquery.extractor.metadata.JdbcType)
	 */
	@Override
	public void mapSpecialJdbcType( JdbcType jdbcType ) throws XQueryException
	{
		String typeName;
		switch( jdbcType.getOriginalType() )
		{
			case Types.TINYINT:
				// TINYINT gets a fixed mapped code instead of the default mapping.
				jdbcType.setMappedType( 5 );
				break;
			case Types.LONGVARBINARY:
				typeName = jdbcType.getTypeName();
				
				// Type names are compared case-sensitively. IMAGE keeps the default mapping but is
				// marked not sortable.
				if( typeName.equals( "IMAGE" ) )
				{
					mapDefaultJdbcType( jdbcType );
					jdbcType.setSortable( false );
				}
				else
					mapDefaultJdbcType( jdbcType );
				break;
				
			case Types.CHAR:
				typeName = jdbcType.getTypeName();
				
				if( typeName.equals( "NCHAR" ) )
					jdbcType.setMappedType( 3001 );
				else
					mapDefaultJdbcType( jdbcType );
				break;

			case Types.LONGVARCHAR:
				typeName = jdbcType.getTypeName();
				
				// NTEXT and XML get their own codes and TEXT gets the default mapping. All three
				// are marked not sortable.
				if( typeName.equals( "NTEXT" ) )
				{
					jdbcType.setMappedType( 3003 );
					jdbcType.setSortable( false );
				}
				else if( typeName.equals( "TEXT" ) )
				{
					mapDefaultJdbcType( jdbcType );
					jdbcType.setSortable( false );
				}
				else if( typeName.equals( "XML" ) )
				{
					jdbcType.setMappedType( 4000 );
					jdbcType.setSortable( false );
				}
				else
					mapDefaultJdbcType( jdbcType );
				break;

			case Types.VARCHAR:				
				typeName = jdbcType.getTypeName();
				
				// NVARCHAR and SYSNAME map to the same code, and other VARCHAR names use the
				// default.
				if( typeName.equals( "NVARCHAR" ) )
					jdbcType.setMappedType( 3002 );
				else if( typeName.equals( "SYSNAME" ) )
					jdbcType.setMappedType( 3002 );
				else
					mapDefaultJdbcType( jdbcType );
				break;

			default:
				mapDefaultJdbcType( jdbcType );
		}
	}
	
	/**
	 * @see com.qualabex.xquery.extractor.sql.generic.TypeMapper#mapSpecialXSTypes(int)
	 */
	@Override
	public int mapSpecialXSTypes( final int xsType ) throws XQueryException
	{
		// Type 21 is answered with 20, and every other type goes to the default mapping.
		if ( xsType == 21 )
			return 20;
			
		return mapDefaultXSTypes( xsType );
	}

}
