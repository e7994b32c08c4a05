/*
 * Changes how XML function arguments are written into generated SQL; the rest of SQL generation
 * comes from DB2SqlVisitor.
 */
package com.qualabex.xquery.extractor.sql.db2.luw;

import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.LitGeneric;
import com.qualabex.xquery.extractor.sql.db2.DB2SqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

public class DB2LUWSqlVisitor extends DB2SqlVisitor {

    public DB2LUWSqlVisitor(ExtractorSession session) throws XQueryException
    {
        super (session);
    }
    
    // named arguments with jdbc type code 4000 are passed BY REF
    protected void appendXMLFunctionArg(SqlFragment sql, Expression arg, LitGeneric varname) 
        throws XQueryException
    {
        // The argument's own SQL is always written first; an unnamed argument (varname null) adds
        // nothing more.
        appendSql(sql, arg);
        if (varname != null) {
            sql.append(" AS ");
            appendIdentifier(sql, varname.getValue());
            // BY REF comes after the alias, giving the shape "<arg> AS <name> BY REF"; arguments
            // with any other type code get only the alias.
            if (arg.getJdbcTypeCode() == 4000) {
                sql.append(" BY REF");
            }
        }        
    }
}
