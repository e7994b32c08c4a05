/*
 * Overrides three creation methods of DB2Factory so that each returns a new LUW subclass bound to
 * the given session: the SQL-generating visitor, the algebra visitor and the type mapper. All
 * other factory behaviour is inherited unchanged.
 */
package com.qualabex.xquery.extractor.sql.db2.luw;

import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.sql.db2.DB2Factory;
import com.qualabex.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.TypeMapper;
import com.qualabex.xquery.util.XQueryException;

public class DB2LUWFactory extends DB2Factory {

    public GenericSqlVisitor createGenerateSqlVisitor(ExtractorSession session)
            throws XQueryException {
        return new DB2LUWSqlVisitor(session);
    }
    
    public GenericAlgebraVisitor createAlgebraDbSpecificVisitor(ExtractorSession session) {
        return new DB2LUWAlgebraVisitor(session);
    }
    
    public TypeMapper createTypeMapper(ExtractorSession extractorSession) {
        return new DB2LUWTypeMapper(extractorSession);
    }
}
