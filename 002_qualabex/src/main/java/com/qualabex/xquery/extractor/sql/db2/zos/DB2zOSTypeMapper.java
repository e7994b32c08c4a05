/*
 * Gives DB2 for z/OS its own type mapper class, which only passes the session on to the DB2
 * mapper.
 */
package com.qualabex.xquery.extractor.sql.db2.zos;

import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.sql.db2.DB2TypeMapper;

public class DB2zOSTypeMapper extends DB2TypeMapper
{
    public DB2zOSTypeMapper(ExtractorSession extractorSession)
    {
        super(extractorSession);
    }
}
