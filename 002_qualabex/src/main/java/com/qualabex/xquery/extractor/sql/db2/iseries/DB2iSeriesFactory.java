package com.qualabex.xquery.extractor.sql.db2.iseries;

import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.extractor.ExtractorPragma;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.sql.db2.DB2AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.db2.DB2Factory;
import com.qualabex.xquery.extractor.sql.db2.DB2TypeMapper;
import com.qualabex.xquery.extractor.sql.db2.zos.DB2zOSSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.TypeMapper;
import com.qualabex.xquery.util.XQueryException;

/**
 * Factory for DB2 on iSeries (AS400). Its SQL is the z/OS dialect, with the common DB2 algebra
 * visitor and type mapper. Like z/OS it has no global temp table update algorithm and declares
 * temporary tables without NOT LOGGED.
 */
public class DB2iSeriesFactory extends DB2Factory {

    public GenericSqlVisitor createGenerateSqlVisitor(ExtractorSession session)
            throws XQueryException {
        return new DB2zOSSqlVisitor(session);
    }

    public GenericAlgebraVisitor createAlgebraDbSpecificVisitor(ExtractorSession session) {
        return new DB2AlgebraVisitor(session);
    }

    public TypeMapper createTypeMapper(ExtractorSession extractorSession) {
        return new DB2TypeMapper(extractorSession);
    }

    public Object getOptionDefault(ExtractorSession extractorSession, int option) {
        // ExtractorPragma refuses update algorithm 1 for iSeries, so the temp table one is the
        // default; all other options use DB2Factory's defaults.
        if (option == StaticContext.OPTION_SQL_UPDATE_DEFER_ALGORITHM)
            return new Integer(2);
        return super.getOptionDefault(extractorSession, option);
    }

    public String[] getTempTableCreateStmt(ExtractorSession session, ExtractorPragma pragmas)
            throws XQueryException {
        return createTempTableStmt(session, pragmas, "ON COMMIT PRESERVE ROWS");
    }
}
