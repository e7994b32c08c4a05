/*
 * Maps Oracle column metadata onto the extractor's types. For each JdbcType it sets the mapped
 * type code and, where needed, precision, scale and a not-sortable flag, falling back to
 * mapDefaultJdbcType for anything it does not recognise. The driver reports several Oracle types
 * under generic codes such as CHAR, VARCHAR, CLOB or OTHER. The choice is therefore made from the
 * original code first and then from the type name. IsRowId lets OracleAlgebraVisitor pick out
 * ROWID columns.
 */
package com.qualabex.xquery.extractor.sql.oracle;

import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.generic.TypeMapper;
import com.qualabex.xquery.util.XQueryException;

import java.sql.Types;

public class OracleTypeMapper extends TypeMapper {

    public OracleTypeMapper(ExtractorSession extractorSession) {
        super(extractorSession);
    }

    /**
     * Used by OracleAlgebraVisitor as the type to give a null column whose counterpart is a ROWID.
     */
    public static final int JDBC_TYPE_ROWID = 18;

    // a rowid is recognised by its type name
    static boolean IsRowId(JdbcType jdbcType) {
        assert (jdbcType != null);
        // Only the exact name ROWID matches. UROWID and a null name both give false, since equals
        // is called on the literal.
        return "ROWID".equals(jdbcType.getTypeName());
    }

    //not a mere invocation of a super class equivalent we have to look at the type strings
    @Override
    public void mapSpecialJdbcType(JdbcType jdbcType) throws XQueryException {
        String typeName;
        // Every branch either sets a mapped type directly or delegates to mapDefaultJdbcType; an
        // OTHER column whose name starts with INTERVAL throws instead.
        switch (jdbcType.getOriginalType()) {
            case Types.LONGVARBINARY:
                // LONG RAW maps to LongVarBinary
                mapDefaultJdbcType(jdbcType);
                jdbcType.setSortable(false);
                break;

            case Types.LONGVARCHAR:
                // LONG maps to LongVarChar
            case Types.BLOB:
                // LONG shares the BLOB branch: it gets the default mapping and is then marked not
                // sortable, as LONG RAW is above.
                mapDefaultJdbcType(jdbcType);
                jdbcType.setSortable(false);
                break;
            case Types.CHAR:
            {
                typeName = jdbcType.getTypeName();
                // Only the exact name NCHAR gets 3001; any other CHAR name takes the default
                // mapping.
                if (typeName.equals("NCHAR")) {
                    jdbcType.setMappedType(3001);
                } else {
                    mapDefaultJdbcType(jdbcType);
                }
                break;
            }
            case Types.NUMERIC:
            case Types.DECIMAL:
                // When the driver reports both precision and scale as 0, the column gets precision
                // 38 and scale Integer.MIN_VALUE. The mapped type stays the original NUMERIC or
                // DECIMAL code either way.
                if (jdbcType.getPrecision() == 0 && jdbcType.getScale() == 0) {
                    jdbcType.setPrecision(38);
                    jdbcType.setScale(Integer.MIN_VALUE);
                }
                jdbcType.setMappedType(jdbcType.getOriginalType());
                break;

            case Types.VARCHAR:
            {
                typeName = jdbcType.getTypeName();
                // NVARCHAR and NVARCHAR2 both map to 3002.
                if (typeName.equals("NVARCHAR")) {
                    jdbcType.setMappedType(3002);
                } else if (typeName.equals("NVARCHAR2")) {
                    jdbcType.setMappedType(3002);
                } else {
                    mapDefaultJdbcType(jdbcType);
                }
                break;
            }
            case Types.TIMESTAMP:
            {
                typeName = jdbcType.getTypeName();

                if (typeName.startsWith("TIMESTAMP")) {
                    // TIMESTAMP(n) carries the number of fractional second digits
                    if (typeName.indexOf('(') == 9) {
                        // For TIMESTAMP(6), the '(' sits at index 9, right after the nine letters,
                        // so the digits run from index 10 to the ')'. That gives iDigits 6,
                        // precision 26 and scale 6. A bare TIMESTAMP keeps its reported precision
                        // and scale.
                        int len = typeName.indexOf(')', 9);
                        String cDigit = typeName.substring(10, len);
                        int iDigits = Integer.parseInt(cDigit);
                        jdbcType.setPrecision(20 + iDigits);
                        jdbcType.setScale(iDigits);
                    }
                    jdbcType.setMappedType(Types.TIMESTAMP);
                } else {//fall though to handle java.sql.Timestamps
                    mapDefaultJdbcType(jdbcType);
                }
                break;
            }

            case Types.CLOB:
            {
                typeName = jdbcType.getTypeName();
                if (typeName.equals("NCLOB")) {
                    jdbcType.setMappedType(3004);
                    jdbcType.setSortable(false);
                } else if (typeName.equals("XMLTYPE")) {
                    jdbcType.setMappedType(4000);
                } else {
                    mapDefaultJdbcType(jdbcType);
                }
                // Every CLOB-coded column ends up not sortable, whichever of the three branches
                // ran, XMLTYPE included.
                jdbcType.setSortable(false);
                break;
            }

            case Types.OTHER:   //1111 type
            {
                typeName = jdbcType.getTypeName();

                // Names are matched exactly and in this order; each match sets the type and leaves
                // the switch through its own break.
                if (typeName.equals("NCHAR")) {
                    jdbcType.setMappedType(3001);
                    break;
                } else if (typeName.equals("NVARCHAR")) {
                    jdbcType.setMappedType(3002);
                    break;
                } else if (typeName.equals("NVARCHAR2")) {
                    jdbcType.setMappedType(3002);
                    break;
                } else if (typeName.equals("ROWID")) {
                    // ROWID and UROWID are both carried as VARCHAR.
                    jdbcType.setMappedType(Types.VARCHAR);
                    break;
                } else if (typeName.equals("UROWID")) {
                    jdbcType.setMappedType(Types.VARCHAR);
                    break;
                } else if (typeName.equals("CLOB")) {
                    jdbcType.setMappedType(Types.CLOB);
                    jdbcType.setSortable(false);
                    break;
                } else if (typeName.equals("NCLOB")) {
                    jdbcType.setMappedType(3004);
                    jdbcType.setSortable(false);
                    break;
                } else if (typeName.equals("BLOB")) {
                    jdbcType.setMappedType(Types.BLOB);
                    jdbcType.setSortable(false);
                    break;
                } else if (typeName.equals("BFILE")) {
                    // BFILE is treated like BLOB and is likewise not sortable.
                    jdbcType.setMappedType(Types.BLOB);
                    jdbcType.setSortable(false);
                    break;
                } else if (typeName.equals("XMLTYPE")) {
                    jdbcType.setMappedType(4000);
                    jdbcType.setSortable(false);
                    break;
                } else if (typeName.startsWith("TIMESTAMP")) {
                    // TIMESTAMP(n) carries the number of fractional second digits
                    if (typeName.indexOf('(') == 9) {
                        // This is the same TIMESTAMP(n) parsing as in the TIMESTAMP case: n
                        // fractional digits give precision 20 + n and scale n.
                        int len = typeName.indexOf(')', 9);
                        String cDigit = typeName.substring(10, len);
                        int iDigits = Integer.parseInt(cDigit);
                        jdbcType.setPrecision(20 + iDigits);
                        jdbcType.setScale(iDigits);
                    }

                    jdbcType.setMappedType(Types.TIMESTAMP);
                    break;

                } else if (typeName.startsWith("INTERVAL")) {
                    // interval types are not supported
                    throw new XQueryException("EX6014",
                            ExtractorMessage.Messages,
                            new Object[]{JdbcType.decodeTypeCode(Types.OTHER),
                                    typeName});
                }
                // fall through to the default mapping
            }

            // Reached directly for unlisted codes, and by fall-through from OTHER when the name
            // matched none of the checks.
            default:
                mapDefaultJdbcType(jdbcType);
        } // end switch
    }


}
