/*
 * Supplies the Oracle-specific pieces of the SQL extractor. It creates the Oracle SQL visitor, the
 * algebra visitor and the type mapper, and returns Oracle defaults for static-context options
 * based on the session's databaseMajor and databaseMinor. It also builds the DDL for the temporary
 * table that holds bound values, whose name depends on the connection ID. After the first
 * connection it registers an ora-xmltable function entry in the current catalog and schema of the
 * configuration. That entry's result table has one anyType column, COLUMN_VALUE.
 */
package com.qualabex.xquery.extractor.sql.oracle;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.config.CatalogConfig;
import com.qualabex.xquery.config.ColumnConfig;
import com.qualabex.xquery.config.ConfigFilter;
import com.qualabex.xquery.config.FunctionConfig;
import com.qualabex.xquery.config.SchemaConfig;
import com.qualabex.xquery.config.SqlAdapterConfig;
import com.qualabex.xquery.config.TableConfig;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorPragma;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.metadata.ExtractorMetaData;
import com.qualabex.xquery.extractor.sql.generic.FactoryImpl;
import com.qualabex.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlGlobalCollection;
import com.qualabex.xquery.extractor.sql.generic.TypeMapper;
import com.qualabex.xquery.extractor.util.SqlUtil;
import com.qualabex.xquery.util.XQueryException;

public class OracleFactory extends FactoryImpl {

    @Override
    public GenericSqlVisitor createGenerateSqlVisitor(ExtractorSession session) throws XQueryException {
        return (new OracleSqlVisitor(session));
    }

    @Override
    public GenericAlgebraVisitor createAlgebraDbSpecificVisitor(ExtractorSession session) {
        return (new OracleAlgebraVisitor(session));
    }

    @Override
    public Object getOptionDefault(ExtractorSession extractorSession, int optionId) {
        // Options not listed in the switch leave o null, and so does the outer-join option below
        // 10.2; the caller then receives null.
        Object o = null;
        switch (optionId) {
            case StaticContext.OPTION_SQL_DECORRELATE_SUBQUERIES: {
                // Trace: 9.x gives TRUE and 10.1 gives TRUE, while 10.2, 8.x and 11.x stay FALSE.
                Boolean decorrelateSubqueries = Boolean.FALSE;

                // For Oracle 9i and 10.1 we default to decorrelation being ON
                if (extractorSession.databaseMajor == 9 ||
                        (extractorSession.databaseMajor == 10 && extractorSession.databaseMinor < 2))
                    decorrelateSubqueries = Boolean.TRUE;
                o = decorrelateSubqueries;
            }
            break;

            case StaticContext.OPTION_SQL_DECIMAL_CAST:
                // The default is the two-element array {38, 19}, built fresh on each call, so a
                // caller that changes its copy does not affect later calls.
                o = new Integer[]{new Integer(38), new Integer(19)};
                break;

            case StaticContext.OPTION_SQL_VARCHAR_CAST:
                o = new Integer(4000);
                break;

            case StaticContext.OPTION_SQL_UPDATE_DEFER_ALGORITHM:
                o = new Integer(1);
                break;

            case StaticContext.OPTION_SQL_ORDER_BY_ON_VALUES:
                o = new Integer(1);
                break;

            case StaticContext.OPTION_SQL_ORACLE_OUTER_JOIN_BUG:
                // only set for Oracle 10.2 and later
                if (extractorSession.databaseMajor <= 10) {
                    if (extractorSession.databaseMajor == 10) {
                        if (extractorSession.databaseMinor >= 2)
                            o = Boolean.FALSE;
                    }
                } else
                    o = Boolean.FALSE;
                break;

            default:
                break;
        }
        return (o);
    }

    @Override
    public TypeMapper createTypeMapper(ExtractorSession extractorSession) {
        return (new OracleTypeMapper(extractorSession));
    }

    /**
     * After Extractor connected for the first time, it got the metadata (currentCatalog and currentSchema);
     * OracleFactory uses this metadata to add the ora-xmltable function to the configuration.
     *
     * @param metadata
     * @param config
     */
    @Override
    public void postConnectConfigurationChange(ExtractorMetaData metadata, SqlAdapterConfig config) throws XQueryException {
        // add ora-xmltable function to the configuration file
        CatalogConfig catalog = (CatalogConfig) config.getChildByName(metadata.getCurrentCatalog());
        // The current catalog and schema nodes are created on demand, so the function can be added
        // even when the configuration names neither of them.
        if (catalog == null) {
            catalog = new CatalogConfig(metadata.getCurrentCatalog(), null, null);
            config.addChild(catalog);
        }

        SchemaConfig schema = (SchemaConfig) catalog.getChildByName(metadata.getCurrentSchema());
        if (schema == null) {
            schema = new SchemaConfig(metadata.getCurrentSchema(), null, null);
            catalog.addChild(schema);
        }

        // An existing ora-xmltable entry in the schema is rejected with EX6504. A second call on
        // the same configuration therefore fails, after its catalog and schema nodes already
        // exist.
        ConfigFilter check = schema.getChildByName("ora-xmltable");
        if (check != null)
            throw new XQueryException("EX6504", ExtractorMessage.Messages, "ora-xmltable");

        // add all the ora-xmltable() info to the Extractor config
        ColumnConfig column = new ColumnConfig("COLUMN_VALUE", null);
        column.setSchemaType("anyType");

        // The function owns a nameless table config for its result set, which holds the single
        // COLUMN_VALUE column; the subtree is built fully before it is attached to the schema.
        TableConfig resultset = new TableConfig(null, null, null);
        resultset.addChild(column);

        FunctionConfig function = new FunctionConfig("ora-xmltable", null, null);
        function.addChild(resultset);
        schema.addChild(function);
    }

    // string values are bound through UNISTR when unicode literals are used
    @Override
    protected String getValueBindMarker(ExtractorPragma pragmas, SqlGlobalCollection.TempTableEntry tempTableEntry) throws XQueryException {
        int mappedJdbcType = SqlUtil.MapAtomic2JDBCType(tempTableEntry.getXQType());
        if (mappedJdbcType == 12) {
            if (pragmas.getUseUnicodeLiterals())
                return ("UNISTR(?)");
        }
        return ("?");
    }

    @Override
    public String getTempTableName(ExtractorSession session) throws XQueryException {
        // The name changes with the connection ID, e.g. connection 42 gives RATEMP42, so
        // connections with different IDs use different temporary tables.
        return ("RATEMP" + session.metadata.getConnectionID());
    }

    @Override
    public String[] getTempTableCreateStmt(ExtractorSession session, ExtractorPragma pragmas) throws XQueryException {
        // With no configured suffix the result reads CREATE GLOBAL TEMPORARY TABLE RATEMP42 (var
        // NUMBER(38) NOT NULL,inst NUMBER(38),key NUMBER(38)...) ON COMMIT PRESERVE ROWS. In that
        // example the column names come from the getTempTable*Col methods.
        StringBuffer createStmt = new StringBuffer("CREATE GLOBAL TEMPORARY TABLE ");
        createStmt.append(getTempTableName(session));
        createStmt.append(" (" + getTempTableVarCol() + " NUMBER(38) NOT NULL");					// variable id
        createStmt.append("," + getTempTableInstCol() + " NUMBER(38)");							// instance
        createStmt.append("," + getTempTableKeyCol() + " NUMBER(38)"); 							// key value

        // getColumnTypes appends further column definitions to the same buffer, so the closing
        // parenthesis has to come after it.
        getColumnTypes(session, pragmas, createStmt);

        createStmt.append(") ");

        String suffix = session.configFile.getTempTableCreateSuffix();
        // A configured suffix replaces the default completely; ON COMMIT PRESERVE ROWS applies
        // only when the configuration gives none.
        if (suffix == null)
            suffix = "ON COMMIT PRESERVE ROWS";

        createStmt.append(suffix);
        // The caller receives exactly one statement, wrapped in a single-element array.
        return (new String[]{createStmt.toString()});
    }

    @Override
    protected String getTempTableColumnType(ExtractorSession session,
                                            ExtractorPragma pragmas,
                                            int xType,
                                            boolean forceNVarchar) throws XQueryException {

        String xTypeAsString = BuiltInType.asString(xType, null, null);
        // A column type configured under the type's name takes precedence. In that case the
        // switch, and the session fields it sets, are skipped; an xType not listed in the switch
        // returns null.
        String type = session.configFile.getTempTableColumn(xTypeAsString);
        if (type == null) {
            switch (xType) {
                case 1:
                    //fall thru
                case 2:
                    int maxVarChar = pragmas.getVarcharMaxLength();
                    if (forceNVarchar)
                        type = "NVARCHAR2(" + (maxVarChar > 2000 ? 2000 : maxVarChar) + ")";
                    else
                        type = "VARCHAR2(" + (maxVarChar > 4000 ? 4000 : maxVarChar) + ")";
                    session.tempTableMaxVarChar = maxVarChar;
                    break;

                case 12:
                    if (pragmas.ora10UseBinaryFloatDouble() && session.databaseMajor >= 10)
                        type = "BINARY_FLOAT";
                    else
                        type = "NUMBER";
                    break;

                case 13:
                    if (pragmas.ora10UseBinaryFloatDouble() && session.databaseMajor >= 10)
                        type = "BINARY_DOUBLE";
                    else
                        type = "NUMBER";
                    break;

                case 39:
                    type = "NUMBER(1)";
                    break;

                case 19:
                    //fall thru
                case 20:
                    //fall thru
                case 21:
                    type = "NUMBER(10)";
                    break;

                case 15:
                    //fall thru
                case 18:
                    type = " NUMBER(19)";
                    break;

                case 14:
                    int prec = pragmas.getDecimalPrecision();
                    int scale = pragmas.getDecimalScale();
                    type = "NUMBER(" + prec + "," + scale + ")";
                    // The precision and scale written into the column are also kept on the
                    // session.
                    session.tempTableDecimalPrecision = prec;
                    session.tempTableDecimalScale = scale;
                    break;

                case 31:
                    // fall thru
                case 32:
                    // fall thru
                case 33:
                    // oracle 8i does not support TIMESTAMP
                    type = ((session.databaseMajor >= 9)) ? "TIMESTAMP" : "DATE";
                    break;

                case 41:
                    int maxVarBinary = pragmas.getVarcharMaxLength();
                    type = "RAW(" + (maxVarBinary > 2000 ? 2000 : maxVarBinary) + ")";
                    break;

                default:
                    break;
            }
        }

        return (type);
    }


    // like the method on the super class, except force a DROP (even on rows preserving temp tables)
    @Override
    public synchronized void dropTempTable(ExtractorSession session) throws XQueryException {
        // Nothing is run unless the session recorded that the table was created.
        if (session.tempTableCreated) {
            // TRUNCATE before DROP
            String dropStmt1 = "TRUNCATE TABLE " + getTempTableName(session);
            String dropStmt2 = "DROP TABLE " + getTempTableName(session);
            // Both statements go in one batch with TRUNCATE first, so the table is emptied before
            // the DROP is issued.
            SqlGlobalCollection.RunSqlBatch(session, new String[]{dropStmt1, dropStmt2});
        }
    }
}
