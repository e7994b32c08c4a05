package com.qualabex.xquery.extractor.sql.db2;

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
import com.qualabex.xquery.util.XQueryException;

/**
 * Behaviour shared by the DB2 factories: option defaults, the session temp table as a declared
 * global temporary table in the SESSION schema, its DB2 column types, and the db2-xmltable
 * function definition. The subclasses supply the visitors and the type mapper.
 */
public abstract class DB2Factory extends FactoryImpl {

    /**
     * Returns null for any option not listed in the switch.
     */
    public Object getOptionDefault(ExtractorSession extractorSession, int option) {
        switch (option) {
        case StaticContext.OPTION_SQL_DECORRELATE_SUBQUERIES:
            return Boolean.FALSE;

        case StaticContext.OPTION_SQL_DECIMAL_CAST:
            // DB2 decimals hold at most 31 digits.
            return new Integer[] { new Integer(31), new Integer(15) };

        case StaticContext.OPTION_SQL_VARCHAR_CAST:
            // DB2SqlVisitor recognises exactly this default and writes shorter casts for it.
            return new Integer(4088);

        case StaticContext.OPTION_SQL_UPDATE_DEFER_ALGORITHM:
            return new Integer(1);

        case StaticContext.OPTION_SQL_ORDER_BY_ON_VALUES:
            return new Integer(1);

        default:
            return null;
        }
    }

    /**
     * Adds the db2-xmltable function to the configuration, in the current catalog and schema
     * found when the extractor first connected. A missing catalog or schema is created; a second
     * call on the same configuration throws EX6504, because db2-xmltable is then already present.
     */
    public void postConnectConfigurationChange(ExtractorMetaData metadata, SqlAdapterConfig config)
            throws XQueryException {
        CatalogConfig catalog = (CatalogConfig) config.getChildByName(metadata.getCurrentCatalog());
        if (catalog == null) {
            catalog = new CatalogConfig(metadata.getCurrentCatalog(), null, null);
            config.addChild(catalog);
        }

        SchemaConfig schema = (SchemaConfig) catalog.getChildByName(metadata.getCurrentSchema());
        if (schema == null) {
            schema = new SchemaConfig(metadata.getCurrentSchema(), null, null);
            catalog.addChild(schema);
        }

        ConfigFilter check = schema.getChildByName("db2-xmltable");
        if (check != null) {
            throw new XQueryException("EX6504", ExtractorMessage.Messages, "db2-xmltable");
        }

        // one result column of any type, as DB2SqlVisitor writes it in the XMLTABLE COLUMNS clause
        ColumnConfig column = new ColumnConfig("COLUMN_VALUE", null);
        column.setSchemaType("anyType");

        TableConfig resultset = new TableConfig(null, null, null);
        resultset.addChild(column);

        FunctionConfig function = new FunctionConfig("db2-xmltable", null, null);
        function.addChild(resultset);
        schema.addChild(function);
    }

    /**
     * A declared global temporary table belongs to its connection and is always qualified with
     * the SESSION schema, so one name serves every connection.
     */
    public String getTempTableName(ExtractorSession session) throws XQueryException {
        return "SESSION.RATEMP";
    }

    public String[] getTempTableCreateStmt(ExtractorSession session, ExtractorPragma pragmas)
            throws XQueryException {
        return createTempTableStmt(session, pragmas, "ON COMMIT PRESERVE ROWS NOT LOGGED");
    }

    /**
     * Returns one DECLARE GLOBAL TEMPORARY TABLE statement. A configured suffix replaces the
     * default one entirely.
     */
    protected final String[] createTempTableStmt(ExtractorSession session, ExtractorPragma pragmas,
            String defaultSuffix) throws XQueryException {
        StringBuffer createStmt = new StringBuffer(256);

        createStmt.append("DECLARE GLOBAL TEMPORARY TABLE ");
        createStmt.append(getTempTableName(session));
        createStmt.append(" (");
        createStmt.append(getTempTableVarCol());
        createStmt.append(" INTEGER NOT NULL,");
        createStmt.append(getTempTableInstCol());
        createStmt.append(" INTEGER,");
        createStmt.append(getTempTableKeyCol());
        createStmt.append(" INTEGER");
        // the value columns, each preceded by ", "
        getColumnTypes(session, pragmas, createStmt);
        createStmt.append(") ");

        String suffix = session.configFile.getTempTableCreateSuffix();
        if (suffix == null) {
            suffix = defaultSuffix;
        }
        createStmt.append(suffix);

        return new String[] { createStmt.toString() };
    }

    /**
     * A column type from the config file for this type name wins. The switch runs only when none
     * is configured, and types it does not list return null. Lengths are capped at the DB2
     * maxima, as DB2SqlVisitor caps its casts.
     */
    protected String getTempTableColumnType(ExtractorSession session, ExtractorPragma pragmas,
            int xType, boolean forceNVarchar) throws XQueryException {
        String xTypeAsString = BuiltInType.asString(xType, null, null);
        String type = session.configFile.getTempTableColumn(xTypeAsString);

        if (type == null) {
            switch (xType) {
            case 1:
            case 2: {
                // Wide values take VARCHAR as well, as in DB2SqlVisitor's casts, so both share one
                // column.
                int maxVarChar = pragmas.getVarcharMaxLength();

                type = "VARCHAR(" + ((maxVarChar > 32672) ? 32672 : maxVarChar) + ")";
                session.tempTableMaxVarChar = maxVarChar;
                break;
            }

            case 12:
                type = "REAL";
                break;

            case 13:
                type = "DOUBLE";
                break;

            case 14: {
                int prec = pragmas.getDecimalPrecision();
                int scale = pragmas.getDecimalScale();

                type = "DECIMAL(" + prec + "," + scale + ")";
                session.tempTableDecimalPrecision = prec;
                session.tempTableDecimalScale = scale;
                break;
            }

            case 15:
            case 18:
                type = "BIGINT";
                break;

            case 19:
                type = "INTEGER";
                break;

            // DB2 has no one-byte integer, and booleans are kept as 0 and 1
            case 20:
            case 21:
            case 39:
                type = "SMALLINT";
                break;

            case 31:
                type = "TIMESTAMP";
                break;

            case 32:
                type = "DATE";
                break;

            case 33:
                type = "TIME";
                break;

            case 41: {
                int maxVarBinary = pragmas.getVarcharMaxLength();

                type = "VARCHAR(" + ((maxVarBinary > 32672) ? 32672 : maxVarBinary) + ") FOR BIT DATA";
                break;
            }
            }
        }
        return type;
    }
}
