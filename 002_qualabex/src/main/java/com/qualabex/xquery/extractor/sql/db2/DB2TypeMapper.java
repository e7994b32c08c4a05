package com.qualabex.xquery.extractor.sql.db2;

import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.generic.TypeMapper;
import com.qualabex.xquery.util.XQueryException;

import java.sql.Types;

/**
 * DB2 type mapping: the graphic types become the national character types, XML columns (native,
 * or the DB2XML types of the XML Extender) become code 4000, and long and large object types are
 * not sortable. Every other type takes the default mapping.
 */
public class DB2TypeMapper extends TypeMapper {

    public DB2TypeMapper(ExtractorSession extractorSession) {
        super(extractorSession);
    }

    @Override
    public void mapSpecialJdbcType(JdbcType jdbcType) throws XQueryException {
        String typeName = jdbcType.getTypeName();

        // DB2SqlVisitor recognises XML Extender columns by the DB2XML schema in their type name,
        // whatever type code the driver reports for them.
        if (typeName != null && typeName.indexOf("DB2XML") != -1) {
            jdbcType.setMappedType(4000);
            jdbcType.setSortable(false);
            return;
        }

        // Type names are compared exactly; DB2 reports them in upper case.
        switch (jdbcType.getOriginalType()) {
        case Types.CHAR:
            if ("GRAPHIC".equals(typeName))
                jdbcType.setMappedType(3001);
            else
                mapDefaultJdbcType(jdbcType);
            break;

        case Types.VARCHAR:
            if ("VARGRAPHIC".equals(typeName))
                jdbcType.setMappedType(3002);
            else
                mapDefaultJdbcType(jdbcType);
            break;

        case Types.LONGVARCHAR:
            if ("LONG VARGRAPHIC".equals(typeName))
                jdbcType.setMappedType(3003);
            else
                mapDefaultJdbcType(jdbcType);
            jdbcType.setSortable(false);
            break;

        case Types.CLOB:
            if ("DBCLOB".equals(typeName))
                jdbcType.setMappedType(3004);
            else
                mapDefaultJdbcType(jdbcType);
            jdbcType.setSortable(false);
            break;

        case Types.LONGVARBINARY:
        case Types.BLOB:
            mapDefaultJdbcType(jdbcType);
            jdbcType.setSortable(false);
            break;

        // the native XML type, reported as SQLXML or, by older drivers, as OTHER named XML
        case Types.SQLXML:
            jdbcType.setMappedType(4000);
            jdbcType.setSortable(false);
            break;

        case Types.OTHER:
            if ("XML".equals(typeName)) {
                jdbcType.setMappedType(4000);
                jdbcType.setSortable(false);
            }
            else
                mapDefaultJdbcType(jdbcType);
            break;

        default:
            mapDefaultJdbcType(jdbcType);
        }
    }
}
