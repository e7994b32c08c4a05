/*
 * Tailors DB2Factory for z/OS: it returns z/OS visitors and a type mapper, overrides two option
 * defaults, maps two column kinds to integer for the temporary table, and builds the
 * temporary-table creation statement itself. getTempTableCreateStmt assembles one DECLARE GLOBAL
 * TEMPORARY TABLE statement from the inherited table and column names, lets getColumnTypes append
 * the value columns, then adds the configured suffix.
 */
package com.qualabex.xquery.extractor.sql.db2.zos;

import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.extractor.ExtractorPragma;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.sql.db2.DB2Factory;
import com.qualabex.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.TypeMapper;
import com.qualabex.xquery.util.XQueryException;

public class DB2zOSFactory extends DB2Factory {

    public GenericSqlVisitor createGenerateSqlVisitor(ExtractorSession session)
            throws XQueryException {
        return new DB2zOSSqlVisitor(session);
    }
    
    public GenericAlgebraVisitor createAlgebraDbSpecificVisitor(ExtractorSession session) {
        return new DB2zOSAlgebraVisitor(session);
    }
  
    public Object getOptionDefault(ExtractorSession extractorSession, int option) 
    {
        switch (option) {
        case StaticContext.OPTION_SQL_UPDATE_DEFER_ALGORITHM:
            // Options not listed here fall back to DB2Factory's defaults; the values are boxed
            // Integers.
            return new Integer(2);
        case StaticContext.OPTION_SQL_REWRITE_EXISTS_IN_COUNT:
            return new Integer(1);
        default:
            return super.getOptionDefault(extractorSession, option);
        }
    }
    
    public TypeMapper createTypeMapper(ExtractorSession extractorSession) {
        return new DB2zOSTypeMapper(extractorSession);
    }
    
    protected String getTempTableColumnType(ExtractorSession session,
            ExtractorPragma pragmas, int xType, boolean forceNVarchar)
            throws XQueryException {
        String type;
        // these column kinds are stored as integers
        switch (xType) {
        case 15:
        case 18:
            type = "integer";
            break;
        default:
            type = super.getTempTableColumnType(session, pragmas, xType, forceNVarchar);
            break;
        }
        return type;
    }
    
    public String[] getTempTableCreateStmt(ExtractorSession session, ExtractorPragma pragmas) 
    throws XQueryException {
        StringBuffer createStmt = new StringBuffer (256);
        
        String suffix;
        createStmt.append("DECLARE GLOBAL TEMPORARY TABLE "); 
        createStmt.append(getTempTableName(session));
        // the variable column
        createStmt.append(" (");
        createStmt.append(getTempTableVarCol());
        createStmt.append(" int NOT NULL,"); 
        // the instance column
        createStmt.append(getTempTableInstCol());
        createStmt.append(" int,");
        // the key column
        createStmt.append(getTempTableKeyCol());
        // No comma follows the key column's type; whatever getColumnTypes appends comes directly
        // after " int ".
        createStmt.append(" int ");
        // the values column
        getColumnTypes(session, pragmas, createStmt);
        
        createStmt.append(") ");
        suffix = session.configFile.getTempTableCreateSuffix();
        // Only a null suffix from the config file falls back to ON COMMIT PRESERVE ROWS; any other
        // value is appended verbatim after ") ".
        if (suffix == null) {
            suffix = "ON COMMIT PRESERVE ROWS";
        }
        createStmt.append(suffix);

        // The result has the shape DECLARE GLOBAL TEMPORARY TABLE <name> (<var> int NOT
        // NULL,<inst> int,<key> int ...) ON COMMIT PRESERVE ROWS, returned as a one-element array.
        return new String[] { createStmt.toString() };        
    }
}
