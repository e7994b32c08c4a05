/*
 * Adjusts the JDBC and XS type mappings for one database and falls back to the inherited default
 * mapping for everything else. mapSpecialJdbcType looks at the JDBC type and type name the driver
 * reported. It may set a replacement mapped type or clear sortability, and it calls
 * mapDefaultJdbcType only when no replacement was set. mapSpecialXSTypes rewrites a few XS type
 * codes, one of them depending on the session's database major version, and hands every other code
 * to mapDefaultXSTypes.
 */
package com.qualabex.xquery.extractor.sql.sybase;

import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.generic.TypeMapper;
import com.qualabex.xquery.util.XQueryException;

import java.sql.Types;

public class SybaseTypeMapper
  extends TypeMapper
{
  
  public SybaseTypeMapper( ExtractorSession session )
  {
    super( session );
  }
  
  public void mapSpecialJdbcType( JdbcType type )
    throws XQueryException
  {
    String jdbcTypeName;
    boolean mapped;
    
    // Only setting a replacement type skips the default mapping. TEXT and IMAGE columns just lose
    // sortability, so they still go through mapDefaultJdbcType.
    mapped = false;
    switch ( type.getOriginalType() )
    {
      case Types.TINYINT:
        type.setMappedType( Types.SMALLINT );
        mapped = true;
        break;
      case Types.LONGVARCHAR:
        jdbcTypeName = type.getTypeName();
        if ( jdbcTypeName.equals( "TEXT" ))
          type.setSortable( false );
        if ( jdbcTypeName.equals( "UNITEXT" ))
        {
          type.setMappedType( 3003 );
          type.setSortable( false );
          mapped = true;
        }
        break;
      case Types.LONGVARBINARY:
        jdbcTypeName = type.getTypeName();
        if ( jdbcTypeName.equals( "IMAGE" ))
          type.setSortable( false );
        break;
      case Types.CHAR:
        jdbcTypeName = type.getTypeName();
        if ( jdbcTypeName.equals( "NCHAR") || jdbcTypeName.equals( "UNICHAR" ))
        {
          type.setMappedType( 3001 );
          mapped = true;
        }
        break;
      case Types.VARCHAR:
        jdbcTypeName = type.getTypeName();
        if ( jdbcTypeName.equals( "NVARCHAR") || jdbcTypeName.equals( "UNIVARCHAR" ))
        {
          type.setMappedType( 3002 );
          mapped = true;
        }
        break;
    }
    if ( !mapped )
      mapDefaultJdbcType( type );
  }

  public int mapSpecialXSTypes( int xsType )
    throws XQueryException
  {
    switch ( xsType )
    {
      case 15:
      case 18:
        // For example, xsType 15 with databaseMajor 12 returns 19. With major 15 or higher it
        // breaks out to mapDefaultXSTypes.
        if ( _session.databaseMajor < 15 )
          return 19;
        break;
      case 21:
        return 20;
    }
    return mapDefaultXSTypes( xsType );
  }
  
}
