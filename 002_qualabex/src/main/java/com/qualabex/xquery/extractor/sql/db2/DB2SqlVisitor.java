/*
 * Turns algebra expression nodes into DB2 SQL text by overriding the generic SQL visitor's type
 * conversions, typed NULLs, literals, bind markers, XML functions, string functions and
 * temporary-table statements. Each visit or convert method appends to the caller's SqlFragment.
 * Operands are rendered through newSql or appendSql, and cases that are not special-cased here
 * fall back to the superclass. Behaviour is steered by inherited shared state: _pragmas
 * (simple-SQL switches, varchar and decimal sizes, date-cast skipping) and _session (database
 * major and minor version, config file). Several XML functions require a major version of 9 or
 * later, and the DB2-specific ends-with requires 9.5 or later.
 */
package com.qualabex.xquery.extractor.sql.db2;

import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.algebra.nodes.AttributeExpression;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpArithmetic;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpBoolean;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpCompare;
import com.qualabex.xquery.extractor.algebra.nodes.BindMarker;
import com.qualabex.xquery.extractor.algebra.nodes.Constants;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.FunAggregate;
import com.qualabex.xquery.extractor.algebra.nodes.Join;
import com.qualabex.xquery.extractor.algebra.nodes.LitGeneric;
import com.qualabex.xquery.extractor.algebra.nodes.RenameRelation;
import com.qualabex.xquery.extractor.algebra.nodes.TableFunction;
import com.qualabex.xquery.extractor.algebra.nodes.UTempTable;
import com.qualabex.xquery.extractor.algebra.nodes.XMLQueryTable;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfDecimal;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfSqlGenericFunction;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfXMLQuery;
import com.qualabex.xquery.extractor.algebra.nodes.functions.JdbcEscape;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCast;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfDateTime;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfEndsWith;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfSubString;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.extractor.util.SqlUtil;
import com.qualabex.xquery.util.XQueryException;

import java.sql.Types;
import java.util.List;

/**
 * Every override appends text to the supplied fragment rather than returning a string, so the
 * order of append calls inside a method fixes the order of the emitted SQL.
 */
public abstract class DB2SqlVisitor extends GenericSqlVisitor
{
	/**
	 * Only forwards the session to the generic visitor.
	 */
	public DB2SqlVisitor(ExtractorSession session)
	throws XQueryException
	{
	    super(session);
	}

	// base class overrides

    @Override
    protected void convertToString(SqlFragment sql,
    		JdbcType originalType,
    		JdbcType targetType,
    		Expression expression)
    throws XQueryException
    {
    	// The operand is rendered once, up front, into its own fragment and then spliced into
    	// whichever template the branch below selects.
    	SqlFragment expr = newSql(expression);
    	int originalTypeCode = originalType.getCode();

		// Branches are tried in this order: boolean, string, date, time, timestamp, numeric,
		// binary, then a trimmed CHAR fallback. Boolean values are handed to the shared
		// convertBooleanToString helper.
		if (originalType.isBoolean()) {
			convertBooleanToString(sql, expression, expr, targetType);
		}
		else if (originalType.isString()) {
			int targetTypeCode = targetType.getCode();
			// Only fixed-length CHAR (or code 3001) going to VARCHAR (or code 3002) is wrapped in
			// VARCHAR(...). Every other string pair passes through unchanged.
			if ((originalTypeCode == Types.CHAR || originalTypeCode == 3001)
					&& (targetTypeCode == Types.VARCHAR || targetTypeCode == 3002))
			{
				sql.append("VARCHAR(");
				sql.append(expr);
				sql.append(")");
			}
			else
			{
				sql.append(expr);
			}
		}
		else if (Types.DATE == originalTypeCode)
		{		
			// The date is lifted to a timestamp at 12:00 so that VARCHAR_FORMAT can render it.
			// Characters 1 to 10 of 'YYYY-MM-DD HH24:MI:SS' are then kept, which is the
			// 'YYYY-MM-DD' part.
			sql.append("{fn SUBSTRING(");
			sql.append("VARCHAR_FORMAT(");
			sql.append("TIMESTAMP(");
			sql.append(expr);
			sql.append(",'12:00')");
			sql.append(",'YYYY-MM-DD HH24:MI:SS')");
			sql.append(",1,10)}");
		}
		else if (Types.TIME == originalTypeCode)
		{		
			// The time is attached to a fixed day so that it can be formatted. In 'YYYY-MM-DD
			// HH24:MI:SS' the time starts at character 12 and spans 8 characters, so only the
			// 'HH24:MI:SS' part is kept.
			sql.append("{fn SUBSTRING(");
			sql.append("VARCHAR_FORMAT(");
			sql.append("TIMESTAMP('2000-01-01',");
			sql.append(expr);
			sql.append("),'YYYY-MM-DD HH24:MI:SS')");
			sql.append(",12,8)}");
		}
		else if (Types.TIMESTAMP == originalTypeCode)
		{		
			// TRANSLATE(s, 'T', ' ') replaces the space between date and time with 'T', giving the
			// 'YYYY-MM-DDTHH24:MI:SS' lexical form of xs:dateTime.
			sql.append("TRANSLATE(VARCHAR_FORMAT(");
			sql.append(expr);
			sql.append(",'YYYY-MM-DD HH24:MI:SS'),'T',' ')");
		}
		else if (originalType.isNumeric())
		{
	    	if (!_pragmas.simpleSqlConvertFunctions() && originalType.isDecimal())
			{
		    	//the following SQL can work around the issue of decimals in the range of (-1,1) exclusive.
	    		sql.append("CONCAT(");
				// The sign is rebuilt separately because the digit pass below strips every '-' and
				// every leading '0'. SIGN gives '-' for -1, '0' for 0, and nothing for a positive
				// value.
				sql.append("CASE SIGN(");
				sql.append(expr);
				sql.append(") WHEN -1 THEN '-' WHEN 0 THEN '0' ELSE '' END,");

				// Digit pass, inside out: '-' and '0' become spaces, LTRIM drops the leading ones,
				// and the remaining spaces turn back into '0'. Then '.' becomes a space, RTRIM
				// drops a trailing point, and that space turns back into '.'. For a CHAR text of
				// '-0012.50' the stages are '  12.5 ', '12.5 ', '12.50', '12 50', '12.50', and
				// with the sign prefix the result is '-12.50'. A text of '12.' ends as '12'.
				sql.append("TRANSLATE(RTRIM(TRANSLATE(");
				sql.append("TRANSLATE(LTRIM(TRANSLATE(RTRIM(CHAR(");
				sql.append(expr);
				sql.append(")), '  ', '-0'))");
				sql.append(", '0', ' ')");
				sql.append(",' ', '.')),'.', ' ')");
				sql.append(")");
			}
			else
			{
				sql.append("RTRIM(CHAR(");
				sql.append(expr);
				sql.append("))");
			}
		}
		else if (originalType.isBinary())
		{
			// BLOB and LONGVARBINARY are refused through throwExceptionUnsupportedCast. The other
			// binary codes fall through to HEX and come out as hexadecimal text.
			if (originalTypeCode == Types.BLOB || originalTypeCode == Types.LONGVARBINARY) {	//always throw exception			
				throwExceptionUnsupportedCast(originalType, targetType); 
			}
			sql.append("HEX(");
			sql.append(expr);
			sql.append(")");
		}
		else
		{
			// Any remaining type, which the assertion requires to be other than NULL, falls back
			// to its character form with trailing blanks trimmed.
			assert Types.NULL != originalTypeCode;
			sql.append("RTRIM(CHAR(");
			sql.append(expr);
			sql.append("))");
		}
    }

    @Override
	protected void convertToDate(SqlFragment sql,
			JdbcType originalType,
			JdbcType targetType,
			Expression expression)
	throws XQueryException
	{
		if (_pragmas.db2SkipCastsForDate() && SqlUtil.isWhereWithDate(expression))
		{
			appendSql(sql, expression);
		}
		else
		{
			sql.append("CAST(");
			appendSql(sql, expression);
			sql.append(" AS DATE)");
		}
	}

    @Override
	protected void convertToDateTime(SqlFragment sql,
			JdbcType originalType,
			JdbcType targetType,
			Expression expression)
	throws XQueryException
	{
		SqlFragment expr = newSql(expression);
		int originalTypeCode = originalType.getCode();

	   	// A string may carry the xs:dateTime 'T' separator, so REPLACE turns it into a space.
	   	// CHAR(..., 28) then fixes the length before TIMESTAMP reads the value.
	   	if (originalType.isString())
		 {
			 sql.append("TIMESTAMP(CHAR(REPLACE(");
			 sql.append(expr);
			 sql.append(",'T', ' '), 28))");
		 }
		 else if (Types.TIME == originalTypeCode)
		 {
		    // With assertions enabled this fails at once with an AssertionError. Otherwise the
		    // unsupported-cast exception is thrown.
		    assert(false) : "xs:dateTime(xs:time) is obsolete";
		 	throwExceptionUnsupportedCast(originalType, targetType);
		 }
		 else if (Types.DATE == originalTypeCode)
		 {
		 	// A date becomes a timestamp at midnight by pairing it with TIME('00:00:00').
		 	sql.append("TIMESTAMP(");
			sql.append(expr);
			sql.append(", TIME('00:00:00'))");
		 }
		 else
		 {
			// Any other source type relies on DB2's own CAST to TIMESTAMP.
			sql.append("CAST(");
			sql.append(expr);
			sql.append(" AS TIMESTAMP)");
		 }

	}

	@Override
	protected void convertToTime(SqlFragment sql,
			JdbcType originalType,
			JdbcType targetType,
			Expression expression)
	throws XQueryException
	{
		// Every source type is handled the same way, with a plain CAST to TIME.
		sql.append("CAST(");
		appendSql(sql, expression);
		sql.append(" AS TIME)");
	}

	@Override
	protected void convertToNumber(SqlFragment sql,
			JdbcType originalType,
			JdbcType targetType,
			Expression expression)
	throws XQueryException
	{
	    SqlFragment expr = newSql(expression);
		int targetTypeCode = targetType.getCode();

		// Dispatch is on the target type only; the source type is used just for the error in the
		// default branch. TINYINT shares the SMALLINT cast.
		switch(targetTypeCode) {
			case Types.TINYINT:
		    case Types.SMALLINT:
		    {
		    	sql.append("CAST(");
				sql.append(expr);
				sql.append(" AS SMALLINT)");
				break;
			}
			case Types.INTEGER:
			{
		         sql.append("CAST(");
				 sql.append(expr);
				 sql.append(" AS INTEGER)");
				 break;
			}
			case Types.BIGINT:
			{
		         sql.append("CAST(");
				 sql.append(expr);
				 sql.append(" AS BIGINT)");
				 break;
			}
			case Types.FLOAT:
			{
				// FLOAT and DOUBLE use the DB2 scalar functions of the same name rather than CAST.
				sql.append("FLOAT(");
				sql.append(expr);
				sql.append(")");
				break;
			}
			case Types.REAL:
			{
				// REAL goes through DOUBLE first, so the source is converted to double before it
				// is narrowed to REAL.
				sql.append("REAL(DOUBLE(");
				sql.append(expr);
				sql.append("))");
				break;
			}
			case Types.DOUBLE:
			{
				sql.append("DOUBLE(");
				sql.append(expr);
				sql.append(")");
				break;
			}
			case Types.DECIMAL:
		 	case Types.NUMERIC:
		    {
				sql.append("CAST(");
				sql.append(expr);
				sql.append(" AS DECIMAL");

				if (_pragmas.isDecimalCastSet()) {
					sql.append("(");
					sql.append(_pragmas.getDecimalPrecision());
					sql.append(",");
					sql.append(_pragmas.getDecimalScale());
					sql.append(")");
				}
				sql.append(")");
			    break;
			}
			default: {
				 // Target codes outside the cases above end in the unsupported-cast exception.
				 throwExceptionUnsupportedCast(originalType, targetType);
				 break;
			}
			}
	}

	@Override
	protected void convertToBinary(SqlFragment sql,
			JdbcType originalType,
			JdbcType targetType,
			Expression expression)
	throws XQueryException
	{
	  	// Only a string literal can become binary. Its text is emitted through appendHexLiteral as
	  	// an X'...' literal, and the VARCHAR FOR BIT DATA length is half the literal's character
	  	// count. For example, 6 characters give VARCHAR(3), and a length of 0 is raised to 1.
	  	if (expression.getExpressionKind() == Expression.LIT_GENERIC)
		{
		 	LitGeneric literal = (LitGeneric)expression;
		 	if(literal.getLiteralType() == LitGeneric.STRING)
		 	{
		 		sql.append("CAST(X'");
		 		appendHexLiteral(sql, literal);
		 		sql.append("' AS VARCHAR(");
		 		int length = literal.getValue().length()/2;
		 		sql.append(length == 0 ? 1 : length);
		 		sql.append(") FOR BIT DATA)");
		 		return;
		 	}
		}
		else if (originalType.isString()) {
		}

		// Non-literal expressions and literals of any other kind reach this exception.
		throwExceptionUnsupportedCast(originalType, targetType);
	}

	@Override
	protected void convertNull(SqlFragment sql, JdbcType targetType)
	throws XQueryException 
	{
		// in case of casting null to any dateTime type then need to us CAST(NULL) instead of NULL
		if(targetType.isDateTime() )
		{
			// Each of DATE, TIME and TIMESTAMP gets its own typed NULL.
			switch(targetType.getCode())
			{
				case Types.DATE: {
					sql.append("CAST(NULL AS DATE)");		
					break;
				}
				case Types.TIME: {
					sql.append("CAST(NULL AS TIME)");		
					break;
				}
				case Types.TIMESTAMP: {
					sql.append("CAST(NULL AS TIMESTAMP)");		
					break;
				}
			}
			
		}
		else if(targetType.isNumeric() || targetType.isBoolean())
		{
			// Numeric and boolean targets share CAST(NULL AS INTEGER), whatever the exact numeric
			// code.
			sql.append("CAST(NULL AS INTEGER)");	
		}
		else if(targetType.isString())
		{
			// A one-character VARCHAR is used because the value is NULL; the binary branch uses
			// the FOR BIT DATA form of the same type.
			sql.append("CAST(NULL AS VARCHAR(1))");	
		}
		else if(targetType.isBinary())
		{
			sql.append("CAST(NULL AS VARCHAR(1) FOR BIT DATA)");  
		}
		else if (targetType.getCode() == 4000) {
			if (targetType.getTypeName() != null && 
		        targetType.getTypeName().indexOf("DB2XML") !=-1) {
			    sql.append("CAST(NULL AS " + targetType.getTypeName() + ")");  
			} 
			else {
			    sql.append("CAST(NULL AS XML)");
			}
		}
		else
		{
		    // Target kinds not matched above get an untyped NULL.
		    sql.append("NULL");
		}			
	}

	@Override
	protected String getDataType(int jdbcType, boolean forceNVarchar)
	throws XQueryException 
	{
		// The type stays null if the default branch is reached, so with assertions disabled an
		// unlisted code returns null.
		String type = null;
	    switch (jdbcType) {
			case Types.CHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
   		    {
				// The configured maximum is adjusted in two ways: exactly 4088 is replaced by
				// 1500, and anything above 32672 is capped. For example, 40000 gives
				// VARCHAR(32672) and 2000 gives VARCHAR(2000).
				int maxVarChar = _pragmas.getVarcharMaxLength();
				
				if(maxVarChar == 4088) {
					maxVarChar = 1500;
				}
				type = "VARCHAR(" + ((maxVarChar>32672 )?32672:maxVarChar) + ")";
				break;
   		    }
			case 3001:
            case 3002:
            case 3003:
            case 3004: {
            	// These codes set forceNVarchar and then fall into the VARCHAR case, so the type
            	// text they produce is the same as for VARCHAR.
            	forceNVarchar = true;
            	// fall through
            }
			case Types.VARCHAR:
			case 4000: {
				int maxVarChar = _pragmas.getVarcharMaxLength();
				if(maxVarChar == 4088) {
					maxVarChar = 1500;
				}
				type = "VARCHAR(" + ((maxVarChar>32672 )?32672:maxVarChar) + ")";
				break;
			}
		    // Bit, tiny-integer, small-integer and boolean codes are all declared as SMALLINT.
		    case Types.BIT:
	    	case Types.TINYINT:
		    case Types.SMALLINT:
	    	case Types.BOOLEAN:
		    {
				type = "SMALLINT";
				break;
			}
			case Types.INTEGER:
			{
				type = "INTEGER";
				break;
			}
			case Types.BIGINT:
			{
				type = "BIGINT";
				break;
			}
			// FLOAT is declared as REAL here, while DOUBLE keeps DOUBLE.
			case Types.FLOAT:
			case Types.REAL:
			{
				type = "REAL";
				break;
			}
			case Types.DOUBLE:
			{
				type = "DOUBLE";
				break;
			}
			case Types.DECIMAL:
		 	case Types.NUMERIC:
		    {
		        int prec = _pragmas.getDecimalPrecision();
				int scale = _pragmas.getDecimalScale();
		    	type = "DECIMAL(" + prec + "," + scale + ")";
			    break;
			}
			case Types.DATE: {
				type = "DATE";
			    break;
			}
			case Types.TIME: {
				type = "TIME";
			    break;
			}
			case Types.TIMESTAMP: 
			{
				type = "TIMESTAMP";
			    break;
			}
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
            {
                // Binary types reuse the varchar maximum, capped at 32672, but without the 4088
                // adjustment that character types get.
                int maxVarBinary = _pragmas.getVarcharMaxLength();
                type = "VARCHAR(" + ((maxVarBinary>32672 )?32672:maxVarBinary) + ") FOR BIT DATA";
                break;
            }
			default: {
			    assert(false);
				break;
			}
		}

		return type;
	}

	@Override
	protected void appendQuotedFunctionName(SqlFragment sql,
			String catalogName,
			String schemaName,
			String functionName)
	throws XQueryException
	{
	    //first parameter for appendQuotedFunctionName() is Catalog Name, but DB2 does not support it.
	    catalogName = null;
	    // The schema and function names pass through to the generic quoting unchanged.
	    super.appendQuotedFunctionName(sql,catalogName,schemaName,functionName);
	}

	@Override
	public void visit(SqlFragment sql, FunAggregate aggregate)
	throws XQueryException
	{
		// Only AVG over an integer-typed operand is rewritten. DOUBLE(...) wraps the operand
		// inside AVG, after any DISTINCT, so the mean is computed in floating point; for example,
		// 1 and 2 average to 1.5.
		if (aggregate.getOperator() == Constants.AVG &&
				aggregate.getOperand().getJdbcType().isInteger()) {
			// average integer operands as DOUBLE
			sql.append("AVG(");
			if (aggregate.getDistinct()) {
				sql.append("DISTINCT ");
			}
			sql.append("DOUBLE(");
			appendSql(sql, aggregate.getOperand());
			sql.append(")");
			sql.append(")");
		}
		else {
			// All other aggregates, including AVG over non-integer operands, use the generic
			// rendering.
			super.visit(sql, aggregate);
		}
	}

	// override methods from SqlVisitor

	private void unsupportedBeforeDb2V9(String functionName)
	throws XQueryException
	{
		// Guards the XML functions. On a server whose major version is below 9 it throws EX9007
		// with the function name and the database name and version. From version 9 on it returns
		// without effect.
		if (_session.databaseMajor < 9) {
			throw new XQueryException("EX9007", ExtractorMessage.Messages,
					new Object[]{functionName, _session.getDatabaseNameWithVersion()});
		}
	}

	@Override
	public void visit(SqlFragment sql, DfSqlGenericFunction func)
	throws XQueryException
	{
		// JDBC escape functions go entirely to the generic visitor before the DB2 switch is
		// consulted.
		if (func.isJdbcEscapeFunction()) {
			super.visit(sql, func);
			return;
		}

		// Each DB2-specific built-in id checks the server version before appending anything, so an
		// older server raises EX9007 without leaving partial SQL in the fragment.
		switch(func.getBuiltInFunctionId())
		{
		case 8: {
			unsupportedBeforeDb2V9(func.getFunctionName());
			sql.append("XMLQUERY(");
			appendSql(sql, func.getArgument(0));
			sql.append(")");
			break;
		}

		case 9:
		case 10: {
			unsupportedBeforeDb2V9(func.getFunctionName());
			appendXMLFunction(sql, func.getArguments(), "XMLQUERY", "");
			break;
		}
		case 11: {
			unsupportedBeforeDb2V9(func.getFunctionName());
			sql.append("XMLPARSE(DOCUMENT ");
			appendSql(sql, func.getArgument(0));
			sql.append(")");
			break;
		}
		case 12: {
			unsupportedBeforeDb2V9(func.getFunctionName());
			sql.append("XMLCAST(");
			appendSql(sql, func.getArgument(0));
			sql.append(" AS ");
			Expression type = func.getArgument(1);
			assert(type.getExpressionKind() == Expression.LIT_GENERIC); // must be atomic
			// The second argument must be a literal, and its text is inserted raw as the target
			// type name. For example, a literal DOUBLE yields XMLCAST(x AS DOUBLE).
			sql.append(((LitGeneric) type).getValue()); // can be added as-is.
			sql.append(")");
			break;
		}
		default:
			super.visit(sql, func);
			break;
		}
	}

	@Override
	public void visit(SqlFragment sql, DfXMLQuery arg)
	throws XQueryException
	{
	    // The version is only asserted here, not checked through unsupportedBeforeDb2V9, so with
	    // assertions disabled no error is raised for older servers.
	    assert(_session.databaseMajor >= 9);
		appendXMLFunction(sql, arg, "XMLQUERY", "");
	}

	@Override
	public void visit(SqlFragment sql, XMLQueryTable arg)
	throws XQueryException
	{
	    assert(_session.databaseMajor >= 9);
		// XMLTABLE returns one XML column named COLUMN_VALUE, filled from each result item through
		// PATH '.'.
		appendXMLFunction(sql, arg.getQuery(), "XMLTABLE", "COLUMNS \"COLUMN_VALUE\" XML PATH '.'");
	}

	@Override
	public void visit(SqlFragment sql, TableFunction func)
	throws XQueryException
	{
		// Built-in id 6 produces the same single-column XMLTABLE used for XMLQueryTable, but only
		// after the version check.
		if (func.getBuiltInFunctionId() == 6) {
			unsupportedBeforeDb2V9(func.getFunctionName());
			appendXMLFunction(sql, func.getArguments(), "XMLTABLE", "COLUMNS \"COLUMN_VALUE\" XML PATH '.'");
		}
		else {
			super.visit(sql, func);
		}
	}

	@Override
	public void visit(SqlFragment sql, DfDecimal func)
	throws XQueryException
	{
		// Returns early when checkFunctionOverridden reports that it has handled the function.
		if (checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) return;
		
		// When the value argument has type code 4000, the result is an XMLCAST to decimal(p, s),
		// with p and s taken from arguments 1 and 2. For example, arguments x, 10 and 2 give
		// XMLCAST(x AS decimal(10, 2)). Other inputs use the generic rendering.
		if(func.getArgument(0).getJdbcTypeCode() == 4000) {
			
			SqlFragment datatype = new SqlFragment( this, "decimal(");
			appendSql(datatype, func.getArgument(1));
			datatype.append(", ");
			appendSql(datatype, func.getArgument(2));
			datatype.append(")");
			
			sql.append("XMLCAST(");
		    sql.append(func.getArgument(0));
		    sql.append(" AS ");
			sql.append(datatype);
	        sql.append(")");
		}
		else {
			super.visit(sql, func);
		}
			
	}
    
    @Override
    public void visit(SqlFragment sql, BindMarker arg) throws XQueryException {
        Expression father = arg.getFather();
        if (father != null
            && father.getExpressionKind() == Expression.XF_CAST
            && ((XfCast)father).getTargetType().getCode() == arg.getJdbcTypeCode()) {
            // If the jdbc type of bind marker and target type of cast operation are the same then we don't need to 
            // generate explicit cast here.
            // For example, we will get xs:string( $param1) if the type of $param1 is xs:string, then we don't need to
            // cast cast($param1 as varchar) in this case.
            super.visit(sql, arg);
            return;
        }
        
        // Otherwise the marker is wrapped in a CAST that gives it an explicit SQL type matching
        // its JDBC code; sql.append(arg, false) emits the marker itself. INTEGER, BIT and BOOLEAN
        // all cast to INTEGER.
        switch (arg.getJdbcTypeCode()) {
            case Types.INTEGER:
            case Types.BIT:
            case Types.BOOLEAN: {
                sql.append("CAST(");
                sql.append(arg, false);
                sql.append(" AS INTEGER)");
                break;
            }
            case Types.TINYINT:
            case Types.SMALLINT: {
                sql.append("CAST(");
                sql.append(arg, false);
                sql.append(" AS SMALLINT)");
                break;
            }
            case Types.BIGINT: {
                sql.append("CAST(");
                sql.append(arg, false);
                sql.append(" AS BIGINT)");
                break;
            }
            case 3001:
            case 3002: 
            case Types.VARCHAR:
            case Types.CHAR: {
                // XML column update values are appended without a cast
				    if ( arg.getExternalVariable().getIsXMLCOLUpdateValue() &&
					     (father == null || father.getExpressionKind() != Expression.RENAME_ITEM )) {
                     sql.append(arg, false);
								 break;									  
				    }
                else {
                sql.append("CAST(");
                sql.append(arg, false);
                sql.append(" AS VARCHAR");
                if (_pragmas.isVarcharMaxLengthSet()) {
                    sql.append("(");
                    sql.append(_pragmas.getVarcharMaxLength());
                    sql.append(")");
                }
                sql.append(")");
                break;
                }
            }
            case Types.DECIMAL:
            case Types.NUMERIC: {
                sql.append("CAST(");
                sql.append(arg, false);
                sql.append(" AS DECIMAL");

                if (_pragmas.isDecimalCastSet()) {
                    sql.append("(");
                    sql.append(_pragmas.getDecimalPrecision());
                    sql.append(",");
                    sql.append(_pragmas.getDecimalScale());
                    sql.append(")");
                }
                sql.append(")");
                break;
            }
            case Types.FLOAT: {
                sql.append("CAST(");
                sql.append(arg, false);
                sql.append(" AS FLOAT)");
                break;
            }
            case Types.REAL: {
                sql.append("CAST(");
                sql.append(arg, false);
                sql.append(" AS REAL)");
                break;
            }
            case Types.DOUBLE: {
                sql.append("CAST(");
                sql.append(arg, false);
                sql.append(" AS DOUBLE)");
                break;
            }
            case Types.DATE: {
            	if (_pragmas.db2SkipCastsForDate() && SqlUtil.isWhereWithDate(arg)) {
            		sql.append(arg, false);
            	}
            	else {
            		sql.append("CAST(");
            		sql.append(arg, false);
            		sql.append(" AS DATE)");
            	}
                break;
            }
            case Types.TIME: {
                sql.append("CAST(");
                sql.append(arg, false);
                sql.append(" AS TIME)");
                break;
            }
            case Types.TIMESTAMP: {
                sql.append("CAST(");
                sql.append(arg, false);
                sql.append(" AS TIMESTAMP)");
                break;
            }
            case 4000: {
                sql.append("CAST(");
                sql.append(arg, false);
                sql.append(" AS XML)");
                break;
            }
            // Codes without a case, such as BINARY, get the marker with no cast.
            default: {
              sql.append(arg, false);
            }
        }
    }
    
    @Override
    public void visit(SqlFragment sql, AttributeExpression arg) throws XQueryException {
        assert(!arg.getName().equals("*"));
        
        Expression underlyingExpr = arg.getUnderlyingExpr();
        // Temp-table attributes are excluded. For other attributes, a mapped type of 4000 whose
        // type name contains XMLFILE produces DB2XML.CONTENT(table.column), and the table prefix
        // is written only when a table instance is known.
        if (underlyingExpr != null && underlyingExpr.getExpressionKind() != Expression.TEMP_TABLE_ATTRIBUTE)
        {
        	// add `DB2XML.CONTENT` function call only for base table columns
        	JdbcType jdbcType = underlyingExpr.getJdbcType();
        	if (jdbcType != null &&
        		jdbcType.getMappedType() == 4000 &&
        		jdbcType.getTypeName() != null && jdbcType.getTypeName().indexOf("XMLFILE") > -1)
        	{
        		sql.append("DB2XML.CONTENT(");
        		RenameRelation table = arg.getTableInstance();
        		if (table != null) {
        			sql.append(table.getName());
        			sql.append(".");
        		}
        		appendIdentifier(sql, arg.getName());
        		sql.append(")");
        		return;
        	}   
        }	
        // All other attributes use the generic identifier rendering.
        super.visit(sql, arg);
    }

    @Override
	public void visit(SqlFragment sql, LitGeneric lit)
	throws XQueryException
	{
		switch(lit.getLiteralType())
		{
		case LitGeneric.TIMESTAMP: {
    		sql.append("TIMESTAMP('");
    		// Single quotes are doubled so the value stays inside the SQL string; for example, a'b
    		// becomes 'a''b'.
    		sql.append(lit.getValue().replaceAll("'", "''"));
    		sql.append("')");
    		break;
		}
		case LitGeneric.DATE: {
			
			if (_pragmas.db2SkipCastsForDate() && ( SqlUtil.isWhereWithDate(lit) || lit.isPartOfWhere)) {
				String value = lit.getValue().replaceAll("'", "''");
				sql.append("DATE'" + value + "'");
			}
			else {
				sql.append("CAST('");
				sql.append(lit.getValue().replaceAll("'", "''"));
				sql.append("' AS DATE)");
			}
    		break;
		}
		case LitGeneric.TIME: {
		    sql.append("CAST('");
    		sql.append(lit.getValue().replaceAll("'", "''"));
    		sql.append("' AS TIME)");
		    break;
		}
		default:
			super.visit(sql, lit);
		}
	}

	    @Override
	    public void visit(SqlFragment sql, BinOpArithmetic oper) throws XQueryException {
        Expression leftOperand = oper.getLeftOperand();
        Expression rightOperand = oper.getRightOperand();
        // Both operands are rendered first. Either fragment may be replaced below by a widened
        // CAST before constructArithmetic joins them.
        SqlFragment left = newSqlContainArithmetic(leftOperand);
        SqlFragment right = newSqlContainArithmetic(rightOperand);
        JdbcType leftType = leftOperand.getJdbcType();
        JdbcType rightType = rightOperand.getJdbcType();
        int operator = oper.getOperator();
        // division: widen operands to decimals
        if (operator == Constants.DIVIDE_ARITHMETICS) {
			// For a decimal divided by an integer, the integer divisor is cast to DECIMAL(30,15)
			// only when the decimal's precision is below 15. A precision of 15 or more leaves both
			// sides untouched.
			if (rightType.isInteger() && (leftType.getCode() == Types.DECIMAL || leftType
							.getCode() == Types.NUMERIC)
					&& leftType.getPrecision() < 15) {
				SqlFragment newright = newSql();
				newright.append("CAST(");
				newright.append(right);
				newright.append(" AS DECIMAL(30,15))");
				right = newright;
			} else if (leftType.isInteger()
					&& (rightType.getCode() == Types.DECIMAL || rightType
                    .getCode() == Types.NUMERIC || rightType
                    .isInteger())) {
                // For an integer dividend over an integer or decimal divisor, the dividend is cast
                // to a DECIMAL with scale 0, so the division is not carried out on integers alone.
                SqlFragment newleft = newSql();
				newleft.append("CAST(");
				newleft.append(left);
                newleft.append(" AS DECIMAL(");
				// For a literal, the precision is its text length but never below 10. For example,
				// '123456789012' gives DECIMAL(12,0) and '7' gives DECIMAL(10,0); any non-literal
				// gets DECIMAL(10,0).
				if (leftOperand.getExpressionKind() == Expression.LIT_GENERIC) {
					int operandlen = ((LitGeneric) leftOperand).getValue()
                            .length();
					newleft.append((operandlen < 10) ? 10 : operandlen);
					newleft.append(",0))");
				} else
					newleft.append("10,0))");
                left = newleft;
            }
        }
        constructArithmetic(sql, oper.getOperator(), left, leftOperand, right, rightOperand);
    }

    @Override
    public void visit(SqlFragment sql, XfSubString func)
    throws XQueryException
    {
        // Returns early when an override has handled the call.
        if (checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) return;
        
        Expression arg0 = func.getArgument(0);
    	// A zero length string literal is appended unchanged.
    	if (arg0.getExpressionKind() == Expression.LIT_GENERIC &&
    		((LitGeneric)arg0).getLiteralType() == LitGeneric.STRING &&
    		((LitGeneric)arg0).getValue().equals(""))
    	{
    		appendSql(sql, arg0);
    		return;
    	}
    	
		// With simpleSqlStringFunctions on, the generic substring is used and none of the bounds
		// checks below are generated.
		if (_pragmas.simpleSqlStringFunctions()) {
			super.visit(sql, func);
			return;
		}

    	int num = func.getArgumentNumber();

        SqlFragment expr = newSql(arg0);

        /*
         * The start position in XQuery is a numeric, which might be a decimal.
         * But SQL only accepts an int as the start position. So we need to
         * round this argument, then cast it to int.
         */
        Expression arg1 = func.getArgument(1);
        SqlFragment start = null;
    	SqlFragment normalStart = null;

    	// Two start forms are kept: normalStart is used in comparisons and arithmetic, and start
    	// is the position passed to SUBSTRING. An integer argument becomes normalStart directly
    	// and is rounded for start. Any other type is rounded into normalStart, which is then cast
    	// to INTEGER for start.
    	if (arg1.getJdbcType().isInteger()) {
    		normalStart = newSql(arg1);
    		start = newSql("{fn ROUND(");
            start.append(normalStart);
            start.append(",0)}");
    	} else {
    		normalStart = newSql();
    		normalStart.append("{fn ROUND(");
    		appendSql(normalStart, arg1);
    		normalStart.append(", 0)}");
    		
    		start = newSql("CAST(");
            start.append(normalStart);
            start.append(" AS INTEGER)");
    	}

    	SqlFragment len = null;
    	SqlFragment safelen = null;
        // With a length argument, safelen clips the length to the characters left from
        // normalStart, where mlen = LENGTH - normalStart + 1. For example, in substring('abcdef',
        // 4, 10), mlen is 3 and 10 is not below 3, so safelen is 3 and the result is 'def'.
        if (num > 2) {
            len = newSql(func.getArgument(2));
        	
        	/*
        	 * We don't want to fetch beyond the end of the string when we
        	 * compute 'len + start'. So we first compute;
        	 * mlen = length of string - start + 1.
        	 * If len >= mlen, then we take position start to end of string. Else
        	 * position start to (start+len).
        	 * Ex., XQ: substring("abcdef", 1, 3)   - should be "abc"
        	 *       SQL: SUBSTR("abcdef", 1, 3) = substr("abcdef", 1, 1+3-1)
        	len  mlen  start        length
         	6    7     normalstart position to the end
         	4    6     normalstart position + (4-1)
         	*/
        	safelen = newSql("CAST({fn ROUND((CASE WHEN ");
        	safelen.append(len);
        	safelen.append(" < LENGTH(");
            safelen.append(expr);
            safelen.append(") - (");
            safelen.append(normalStart);
            safelen.append(") + 1 ");
            safelen.append(" THEN ");
            safelen.append(len);
            safelen.append(" ELSE LENGTH(");
            safelen.append(expr);
            safelen.append(") - (");
            safelen.append(normalStart);
            safelen.append(") + 1 END)");
            safelen.append(", 0)} AS INTEGER)");
        }

       	// The CASE returns '' when the start is past the end, when the length is zero or negative,
       	// or when start plus length is not positive. These tests come first, so the later start <=
       	// 0 branch never sees an empty window.
       	SqlFragment test = newSql();
       	test.append("(CASE WHEN ");
       	test.append(normalStart);    
       	test.append(" >  LENGTH(");
       	test.append(expr);
       	test.append(") ");
       	test.append("THEN '' ");
       	if (num > 2) {
       		test.append("WHEN "); 
       		test.append(len);
       		test.append(" <= 0 ");
       		test.append("THEN '' ");    
       		test.append("WHEN ");
       		test.append(len);
       		test.append(" + ");
       		test.append(normalStart);
       		test.append(" <= 0 ");
       		test.append("THEN '' ");    
       	}         
        test.append("WHEN ");
        test.append(normalStart);
        test.append(" <= 0 THEN ");
    	
    	assert(num > 1);
    	
    	// A start at or below 0 reads from position 1 for safelen + start - 1 characters. For
    	// example, substring('abcdef', 0, 3) has safelen 3 and length 3 + 0 - 1 = 2, giving 'ab';
    	// with start -1 the length is 1, giving 'a'.
    	if (num > 2) {
    		test.append("{fn SUBSTRING(");
    		test.append(expr);
    		test.append(", 1, ");
    		test.append(safelen);
    		test.append(" + ");
    		test.append(start);
    		test.append(" - 1)}");

            test.append(" ELSE {fn SUBSTRING(");
    		test.append(expr);
    		test.append(", ");
    		test.append(start);
        	test.append(", ");
        	
        	// XQ: substring("abcdef", 1, 3)   - should be "abc"
        	// SQL: SUBSTR("abcdef", 1, 3) = substr("abcdef", 1, 1+3-1)
        	test.append(safelen);
           	test.append(")} END)");

    	}
    	else {
    		// Without a length argument, a start at or below 0 returns the whole string, and any
    		// other start takes SUBSTRING from start to the end.
    		test.append(expr);
            test.append(" ELSE {fn SUBSTRING(");
    		test.append(expr);
    		test.append(", ");
    		test.append(start);
        	test.append(")} END)");
    	}
 
    	// The finished CASE is passed, together with the first argument, to
    	// appendEmptySequenceThenEmptyString rather than appended directly.
    	appendEmptySequenceThenEmptyString(sql, test, func.getArgument(0));
    }

    @Override
    public void visit(SqlFragment sql, XfEndsWith func)
    throws XQueryException
    {
    	// Servers older than 9.5 go straight to the generic implementation, before any override
    	// check in this method.
    	if (_session.databaseMajor < 9 || (_session.databaseMajor == 9 && _session.databaseMinor < 5))
    	{
    		super.visit(sql, func);
    	}
    	else
    	{
	        if (checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) return;
	        
	        Expression arg0 = func.getArgument(0);
	        Expression arg1 = func.getArgument(1);
	        SqlFragment test = null;
	        
	        // A literal suffix is left to the generic version whenever sqlLikeSupported reports
	        // true.
	        if (arg1.getExpressionKind() == Expression.LIT_GENERIC &&
	            	    		sqlLikeSupported())
	        {
			    super.visit(sql, func);
	            return;
	        }
	        
	        // RIGHT(arg0, LENGTH(arg1)) = arg1, or LENGTH(arg1) > LENGTH(arg0)
	        Expression testExpr =
	        	new BinOpCompare(Constants.EQ_COMPOP,
	        			JdbcEscape.RIGHT(arg0.cloneExpression(),
	        					JdbcEscape.LENGTH(arg1.cloneExpression())),
	        					arg1.cloneExpression());
	        ((BinOpCompare)testExpr).setSimpleStringCompare(true);
	        
	        // The length guard is ANDed ahead of the RIGHT comparison. For example,
	        // ends-with('abcdef', 'def') becomes LENGTH('def'), which is 3, <= 6 AND
	        // RIGHT('abcdef', 3) = 'def'.
	        testExpr =
	        	new BinOpBoolean(Constants.AND,
	        		new BinOpCompare(Constants.LEQ_COMPOP,
	                JdbcEscape.LENGTH(arg1.cloneExpression()),
	                JdbcEscape.LENGTH(arg0.cloneExpression())),
	                testExpr);
	        // Assigns types to the freshly built nodes before newSql renders them.
	        _algebraTypeVisitor.typeTreeNewExpressionsOnly(testExpr);
	        
	        test = newSql(testExpr);
	        
	        // appendEmptyTests receives the test together with both original arguments.
	        appendEmptyTests(sql, test, arg0, arg1);
    	}
    }

    @Override
    public void visit(SqlFragment sql, XfDateTime func)
    throws XQueryException
    {
        // If either argument is typed NULL, the result is a NULL timestamp. Otherwise
        // TIMESTAMP(date, time) combines the two values.
        if (func.getArgument(0).getJdbcType().getCode() != Types.NULL &&
            func.getArgument(1).getJdbcType().getCode() != Types.NULL) {
            sql.append("TIMESTAMP(");
            appendSql(sql, func.getArgument(0));
            sql.append(" , ");
            appendSql(sql, func.getArgument(1));
            sql.append(")");
        }
        else {
            sql.append("CAST(NULL AS TIMESTAMP)");
        }
    }

    @Override
    public void visit(SqlFragment sql, Join join)
    throws XQueryException
    {
    	if (_session.databaseMajor >= 9) {
    	}
    	// Join rendering is left entirely to the generic visitor.
    	super.visit(sql, join);
    }

    @Override
    protected void appendJdbcEscape(SqlFragment sql, int escape, List arguments)
    throws XQueryException
    {
    	switch(escape)
    	{
    	// Escape 8 is wrapped in a CASE that returns '' when argument 1 exceeds the value produced
    	// by escape 26 over the same arguments. Otherwise the generic escape 8 is emitted.
    	case 8:
    	{
    		sql.append("(CASE WHEN ");
    		sql.append((Expression)arguments.get(1));
    		sql.append(" > ");
    		// This recursive call takes the default branch, so the escape 26 value comes from the
    		// generic implementation.
    		appendJdbcEscape(sql, 26, arguments);
            sql.append(" THEN '' ELSE ");
            super.appendJdbcEscape(sql, escape, arguments);
    	    sql.append(" END)");
    	    break;
    	}
    	default:
    		super.appendJdbcEscape(sql, escape, arguments);
    	}
    }

    @Override
    protected void appendSubstring(SqlFragment sql,
			SqlFragment expr1,
			SqlFragment start,
			Expression expr1Expr,
			Expression startExpr,
			boolean checkStart)
	throws XQueryException
	{
		if (_pragmas.simpleSqlStringFunctions() || !checkStart) {
			super.appendSubstring(sql, expr1, start, expr1Expr, startExpr, checkStart);
		}
		else {
			sql.append("CASE WHEN ");
			sql.append(start);
			sql.append(" > ");
			appendStringLength(sql, expr1);
			sql.append(" THEN '' ELSE ");
			super.appendSubstring(sql, expr1, start, expr1Expr, startExpr, checkStart);
			sql.append(" END");
		}
	}

    /**
     * Produces two statements in order: a DECLARE of the temporary table shaped by the select list
     * and from clause, then an INSERT that fills it from the same query. Both are tagged with
     * setExecuteAt(3, uTempTable). The DECLARE is added to the list first, so the table exists
     * before the INSERT runs.
     */
    @Override
    protected void createInsertUTempTableStmt(List sqlFragmentList,  UTempTable uTempTable,
            SqlFragment selectList, SqlFragment fromClause)
    throws XQueryException
    {
        //declare temporary table
        SqlFragment sql = newSql("DECLARE GLOBAL TEMPORARY TABLE ");
        appendTempTableName(sql, uTempTable.getName());
        sql.append(" AS (");
        sql.append(selectList);
        sql.append(fromClause);
        sql.append(") ");
        // DEFINITION ONLY makes the DECLARE copy only the query's column shape; the rows come from
        // the INSERT that follows.
        appendSqlTempTableSuffix(sql);
        sql.setExecuteAt(3, uTempTable);
        sqlFragmentList.add(sql);
        
        //create insert statement
        SqlFragment newSql = newSql();
        newSql.append("INSERT INTO ");
        appendTempTableName(newSql, uTempTable.getName());
        newSql.append(" (");
        newSql.append(selectList);
        newSql.append(fromClause);
        newSql.append(")");
        newSql.setExecuteAt(3, uTempTable);
        sqlFragmentList.add(newSql);
    }
    
    protected void appendSqlTempTableSuffix(SqlFragment sql) {
        
        // DEFINITION ONLY is always written. It is followed by the configured suffix, or by ON
        // COMMIT PRESERVE ROWS NOT LOGGED when none is configured, which keeps rows across
        // commits.
        String suffix = _session.configFile.getTempTableCreateSuffix();
        
        sql.append("DEFINITION ONLY ");
        
        if (suffix == null) {
        	suffix = "ON COMMIT PRESERVE ROWS NOT LOGGED";
        }
        sql.append(suffix);
    }    
    
    @Override
    protected void appendTempTableName(SqlFragment sql, String name)
    {
		// Declared global temporary tables are addressed through the session schema, so every temp
		// table name gets this prefix.
		sql.append("session.");
		sql.append(name);
	}
    
    /**
     * Walks up the parent chain and returns true on reaching a UN_OP_RESTRICT node. The walk
     * continues while the node has a parent or is itself a UN_OP_PROJECT, and ends with false at a
     * root or on null.
     */
    private boolean isWhereWithDate(Expression expression)
    {    	    	
    	Expression exprTest = expression;
    	
    	while (exprTest != null && (exprTest.getFather() != null || exprTest.getExpressionKind() == Expression.UN_OP_PROJECT) )
    	{
    		if (exprTest.getExpressionKind() == Expression.UN_OP_RESTRICT) {
    			return true;
    		}    		    		   		
    		exprTest = exprTest.getFather();
    	}
    	
    	return false;
    }
    
    /**
     * True only when the direct parent is a generic SQL function with built-in id 13; grandparents
     * are not examined.
     */
    private boolean isWhereWithYear(Expression expressn) {
        Expression father = expressn.getFather();
        if(father!=null && father.getExpressionKind() == Expression.DF_SQL_GENERIC_FUNCTION){
            DfSqlGenericFunction function = (DfSqlGenericFunction)father;
            if(function.getBuiltInFunctionId() == 13)
                return true;            	
        }
        return false;
    }
    
}
