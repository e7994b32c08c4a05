/*
 * Adds nothing to DB2TypeMapper; the constructor only forwards the session, so every mapping is
 * inherited.
 */
package com.qualabex.xquery.extractor.sql.db2.luw;

import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.sql.db2.DB2TypeMapper;

public class DB2LUWTypeMapper extends DB2TypeMapper {

    public DB2LUWTypeMapper(ExtractorSession extractorSession) { 
        super(extractorSession);
    }
    
}
