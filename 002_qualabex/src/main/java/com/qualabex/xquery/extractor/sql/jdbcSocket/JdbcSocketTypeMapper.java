/*
 * Maps JDBC types for the socket driver: long character, long binary and LOB columns are marked as
 * not sortable, then the default mapping applies; XS type mapping is the default one.
 */
package com.qualabex.xquery.extractor.sql.jdbcSocket;

import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.generic.TypeMapper;
import com.qualabex.xquery.util.XQueryException;

import java.sql.Types;

/**
 * Type Mapper configuration for JDBC Socket Driver
 */
public class JdbcSocketTypeMapper extends TypeMapper {


    public JdbcSocketTypeMapper(ExtractorSession extractorSession){
        super(extractorSession);
    }

    @Override
    public void mapSpecialJdbcType(JdbcType jdbcType) throws XQueryException {
        switch (jdbcType.getOriginalType()){
            case Types.LONGVARBINARY:
            case Types.LONGVARCHAR:
            case Types.BLOB:
            case Types.CLOB:{
                // Only these four original types are changed here; every type, including these,
                // then gets the default mapping.
                jdbcType.setSortable(false);
            }
            break;

        }
        mapDefaultJdbcType(jdbcType);
    }

    @Override
    public int mapSpecialXSTypes(int xsType) throws XQueryException {
        return mapDefaultXSTypes(xsType);
    }
}
