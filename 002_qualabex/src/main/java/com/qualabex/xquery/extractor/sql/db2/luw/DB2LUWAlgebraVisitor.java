/*
 * Adds nothing of its own: the constructor passes the session to DB2AlgebraVisitor, so all
 * visiting is inherited.
 */
package com.qualabex.xquery.extractor.sql.db2.luw;

import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.sql.db2.DB2AlgebraVisitor;

public class DB2LUWAlgebraVisitor extends DB2AlgebraVisitor {

    public DB2LUWAlgebraVisitor(ExtractorSession session) {
        super(session);                
    }
        
}
