package com.qualabex.xquery.extractor.sql.sybase;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.extractor.ExtractorPragma;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.sql.generic.FactoryImpl;
import com.qualabex.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.TypeMapper;
import com.qualabex.xquery.util.XQueryException;

public class SybaseFactory extends FactoryImpl {

    @Override
    public GenericSqlVisitor createGenerateSqlVisitor(ExtractorSession session) throws XQueryException {
        return new SybaseSqlVisitor(session);
    }

    @Override
    public GenericAlgebraVisitor createAlgebraDbSpecificVisitor(ExtractorSession session) {
        return new SybaseAlgebraVisitor(session);
    }

    /**
     * Returns the default value for an option
     * @param extractorSession the session
     * @param option the option
     * @return the default value
     */
    @Override
    public Object getOptionDefault(ExtractorSession extractorSession, int option) {
        // Options not listed here return null.
        switch (option) {
        case StaticContext.OPTION_SQL_DECORRELATE_SUBQUERIES:
            return Boolean.FALSE;

        case StaticContext.OPTION_SQL_DECIMAL_CAST:
            return new Integer[] { new Integer(38), new Integer(19) };

        // Depends on the server version
        case StaticContext.OPTION_SQL_VARCHAR_CAST:
            // Only a 12.0 server gets 255, so a 12.5 server gets 8000, as does a 15.x server.
            if (extractorSession.databaseMajor == 12 && extractorSession.databaseMinor == 0) {
                return new Integer(255);
            }
            return new Integer(8000);

        case StaticContext.OPTION_SQL_SYBASE_USE_DERIVED_TABLES:
            return Boolean.FALSE;

        case StaticContext.OPTION_SQL_SYBASE_TEMPTABLE_INDEX:
            return Boolean.FALSE;

        case StaticContext.OPTION_SQL_UPDATE_DEFER_ALGORITHM:
            return new Integer(3);
        case StaticContext.OPTION_SQL_ORDER_BY_ON_VALUES:
            return new Integer(3);

        default:
            return null;
        }
    }


    @Override
    public TypeMapper createTypeMapper(ExtractorSession extractorSession) {
        return new SybaseTypeMapper (extractorSession);
    }

    @Override
    public String getTempTableName(ExtractorSession session) throws XQueryException {
        // The connection ID makes the name unique per connection, so connection 7 uses
        // tempdb..RATEMP7.
        return "tempdb..RATEMP" + session.metadata.getConnectionID();
    }

    /**
     * Generates the Sql Statement for creating a temporary table
     */
    @Override
    public String[] getTempTableCreateStmt (ExtractorSession session, ExtractorPragma pragmas) throws XQueryException {
        // The statement always starts with three int columns, of which only the first is NOT NULL,
        // and the data columns are appended after them before the closing parenthesis.
        StringBuffer createStmt = new StringBuffer("CREATE TABLE ");
        createStmt.append (getTempTableName(session));
        createStmt.append(" (");
        createStmt.append(getTempTableVarCol());
        createStmt.append(" int NOT NULL,");
        createStmt.append(getTempTableInstCol());
        createStmt.append(" int,");
        createStmt.append(getTempTableKeyCol());
        createStmt.append(" int");

        // Put columns for value from the data
        getColumnTypes (session, pragmas, createStmt);

        createStmt.append(")");
        // A configured suffix goes after the closing parenthesis, separated by a space, and is
        // left out when the configuration has none.
        String tempTableCreateSuffix = session.configFile.getTempTableCreateSuffix();
        if (tempTableCreateSuffix != null) {
            createStmt.append(" ");
            createStmt.append(tempTableCreateSuffix);
        }

        if ((pragmas.isSqlSybaseTempTableIndexSet()) && pragmas.getSqlSybaseTempTableIndex()) {
            return new String[] {createStmt.toString(),
                                 "CREATE INDEX RATEMPIX" + session.metadata.getConnectionID() + " ON " +
                                 getTempTableName(session) + " (RAVAR, RAINST)"};
          } else {
            return new String[] {createStmt.toString()};
          }
    }


    @Override
    protected String getTempTableColumnType(ExtractorSession session, ExtractorPragma pragmas, int xType,
                                        boolean forceNVarchar) throws XQueryException {
        String type;
        // The configuration file is searched by the type's string form first, and the built-in
        // defaults below apply only when it has no entry; a type code not listed in the switch
        // returns null.
        String xTypeAsString = BuiltInType.asString(xType, null, null);

        // Try to get the type from the config file as is...
        type  = session.configFile.getTempTableColumn(xTypeAsString);
        if (type == null) {
            // Try to get the default value based on type family
            switch (xType) {
            case 1:
            case 2:
                int maxSize = session.databaseMajor >= 15 ? 4000 : 255;
                // The default maxsize for varchar is defined by the pragma
                // varcharMaxLength, but it is never higher than maxSize.
                int maxVarChar = pragmas.getVarcharMaxLength();
                type= "varchar(" +
                        (maxVarChar > maxSize ? maxSize : maxVarChar) +  ")";
                session.tempTableMaxVarChar = maxVarChar;
                break;
            case 12:
                type = "real";
                break;
            case 13:
                type = "float";
                break;
            case 14:
                // The default values for the precision and scale are defined by the
                // pragmas.
                session.tempTableDecimalPrecision = pragmas.getDecimalPrecision();
                session.tempTableDecimalScale = pragmas.getDecimalScale();
                type = "decimal(" +
                        session.tempTableDecimalPrecision + "," +
                        session.tempTableDecimalScale +  ")";
                break;
            case 15:
            case 18:
                // Servers from version 15 get bigint; older servers have no break here and fall
                // through to int.
                if (session.databaseMajor >= 15) {
                    type = "bigint";
                    break;
                }
                // older servers fall through to int
            case 19:
            case 20:
            case 21:
            case 39:
                 type = "int";
                 break;

            // Sybase default date is datetime
            case 31:
            case 32:
            case 33:
                 type = "datetime";
                 break;
            case 41:
                int maxVarBinary = pragmas.getVarcharMaxLength();
                type= "varbinary(" +
                        maxVarBinary +  ")";
                break;
            }
        }
        return type;
    }

}
