/*
 * Turns algebra expressions into MySQL SQL text by overriding hooks of the generic SQL visitor.
 * Type conversions are written as CAST, DATE_FORMAT, STR_TO_DATE, TRUNCATE or hex calls, chosen by
 * the source and target JDBC types, and throw an unsupported-cast exception where no form exists.
 * Substring, date-time building, arithmetic and string literals get MySQL-specific text,
 * identifiers are quoted with backticks and table functions are rejected. Most methods build
 * sub-expressions with newSql and then append them to the SqlFragment passed in.
 */
package com.qualabex.xquery.extractor.sql.mysql;

import java.sql.Types;

import com.qualabex.xquery.config.SqlProfileConfig;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpArithmetic;
import com.qualabex.xquery.extractor.algebra.nodes.Constants;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.LitGeneric;
import com.qualabex.xquery.extractor.algebra.nodes.TableFunction;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCast;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfDateTime;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfSubString;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

public class MySQLSqlVisitor extends GenericSqlVisitor{
	
	// ===================================================
	// Constructors
	// ===================================================
	public MySQLSqlVisitor(ExtractorSession session) throws XQueryException {
		super(session);
	}

	// ===================================================
	// Methods which override super class
	// ===================================================
	
	protected void convertNull(SqlFragment sql, JdbcType targetType) 
		throws XQueryException
	{
		
		// Each target kind gets its own typed CAST of NULL; numeric and boolean targets both
		// become SIGNED.
		if (targetType.isDateTime()) {
			switch (targetType.getCode()) {
				case Types.DATE:
						sql.append("CAST(NULL AS DATE)");
						break;
				case Types.TIMESTAMP:
						sql.append("CAST(NULL AS DATETIME)");
						break;
				case Types.TIME:
						sql.append("CAST(NULL AS TIME)");
						break;
				default:
						assert(false);
			}
		} else if (targetType.isNumeric() || targetType.isBoolean()) {
			sql.append("CAST(NULL AS SIGNED)");
		} else if (targetType.isString()) {
			sql.append("CAST(NULL AS CHAR)");
		} else if (targetType.isBinary()) {
			sql.append("CAST(NULL AS BINARY)");
		} else {
			assert(false): "Unknown type " + targetType;
		}
	}
		

	protected void convertToString(SqlFragment sql, JdbcType originalType, JdbcType targetType,
		                             Expression expression)
	    throws XQueryException 
	{
		SqlFragment expr = newSql(expression);
		int originalTypeCode = originalType.getCode();
		// A TINYINT with precision 1 also counts as boolean, the same case the type mapper maps to
		// BOOLEAN.
		boolean isbool = originalType.isBoolean() || (originalTypeCode == Types.TINYINT && originalType.getPrecision() == 1);
			
		// Emits 'true' when the value equals 1, 'false' when it does not, and a CHAR null when the
		// comparison is null; the expression text appears twice in the output.
		if ( isbool ) {
			sql.append("(CASE WHEN ( 1 = ");
			sql.append(expr);
			sql.append(" ) THEN (");
			sql.append("'true'");
			sql.append(") WHEN NOT( 1 = ");
			sql.append(expr);
			sql.append(") THEN (");
			sql.append("'false'");
			sql.append(") ELSE (");
			sql.append("CAST(NULL AS CHAR)");
			sql.append(") END)");
		} 
        else if( Types.DATE == originalTypeCode )
		{				
			// Dates, times and timestamps are formatted explicitly; the timestamp pattern puts a
			// literal T between date and time, giving year-month-dayThour:minute:second.
			sql.append("(CAST(DATE_FORMAT(");
			sql.append(expr);			
			sql.append(",'%Y-%m-%d') AS CHAR))");
		}
		else if( Types.TIME == originalTypeCode )
		{				
			sql.append("(CAST(TIME_FORMAT(");
			sql.append(expr);			
			sql.append(",'%H:%i:%s') AS CHAR))");
		}           
		else if( Types.TIMESTAMP == originalTypeCode ) 
		{
			sql.append("(CAST(DATE_FORMAT(");
			sql.append(expr);
			sql.append(",'%Y-%m-%dT%H:%i:%s') AS CHAR))");
		} 
		else if ( originalType.isNumeric() ) {
			// RTRIM strips trailing spaces from the cast text.
			sql.append("RTRIM(CAST(");
			sql.append(expr);
			sql.append(" AS CHAR))");
		} else if ( originalType.isString()) {
			// String sources are passed through CONCAT with an empty CHAR, which leaves their
			// characters unchanged.
			sql.append ("CONCAT(");
			sql.append(expr);
			sql.append(", CAST('' AS CHAR))");
		}   
		else if ( originalType.isBinary()) 
		{
			// Only BINARY and VARBINARY are written as hex text; other binary kinds raise the
			// unsupported-cast exception.
			if ( originalTypeCode == Types.BINARY || originalTypeCode == Types.VARBINARY) {
				
				sql.append ("hex(");
				sql.append(expr);
				sql.append(")");
			} else {
				throwExceptionUnsupportedCast(originalType, targetType);
			}
		}
		else {
			// Any other source kind falls back to a plain CAST to CHAR.
			sql.append("CAST(");
			sql.append(expr);
			sql.append(" AS CHAR)");
		}
	}


	protected void convertToNumber(SqlFragment sql, JdbcType originalType,
		JdbcType targetType, Expression expression) 
		throws XQueryException
	{
		SqlFragment expr = newSql(expression);
		int targetTypeCode = targetType.getCode();
		
		// Only integer, decimal and floating targets are handled; any other target code throws.
		switch (targetTypeCode) {
			
			case Types.BIGINT:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				// Numeric sources are truncated toward zero before the cast, so 3.7 becomes 3 and
				// -3.7 becomes -3.
				if (originalType.isNumeric()) {
					sql.append("CAST(TRUNCATE(");
					sql.append(expr);
					// Truncate the decimals part
					sql.append(",0) AS SIGNED)");
				}
				else {
					sql.append("CAST(");
					sql.append(expr);
					sql.append(" AS SIGNED)");
				}
				break;
				
			case Types.DECIMAL:
			case Types.NUMERIC:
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
		
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				// Floating targets are produced by multiplying by 1.0 rather than by a CAST.
				sql.append("((");
				sql.append(expr);
				sql.append(") * 1.0)");
				break;
				
			default:	
				throwExceptionUnsupportedCast(originalType, targetType);
		}
	}
	
	protected void convertToDate(SqlFragment sql, JdbcType originalType,
		JdbcType targetType, Expression expression)
		throws XQueryException {
		// Date and time targets are plain CASTs, whatever the source type.
		sql.append( "CAST(");
		appendSql(sql, expression);
		sql.append( " AS DATE)");
	}

	protected void convertToDateTime(SqlFragment sql, JdbcType originalType,
		JdbcType targetType, Expression expression)
		throws XQueryException {

		SqlFragment	expr = newSql(expression);
		int                              originalTypeCode = originalType.getCode();
		
		// String sources are parsed with the same T-separated pattern that convertToString writes
		// for timestamps.
		if (originalType.isString()) {
			sql.append("CAST(STR_TO_DATE(");
			sql.append(expr);
			sql.append(",'%Y-%m-%dT%H:%i:%s') AS DATETIME)");

		}  
		else if(originalTypeCode == Types.DATE || originalType.isDateTime() )
		{
			sql.append( "CAST(");
			sql.append(expr);				
			sql.append( " AS DATETIME)");		
		}
		else {
			throwExceptionUnsupportedCast(originalType, targetType);
		}
	}

	protected void convertToTime(SqlFragment sql, JdbcType originalType, JdbcType targetType,
		Expression expression) throws XQueryException 
	{
		sql.append("CAST(");
		appendSql(sql, expression);
		sql.append(" AS TIME)");			
	}
	    
	protected void convertToBinary(SqlFragment sql, JdbcType originalType,
		JdbcType targetType, Expression expression)
		throws XQueryException 
	{
		// Only an empty generic literal is special-cased; every other expression, including a
		// non-empty literal, uses the generic binary conversion.
		if (expression.getExpressionKind() == Expression.LIT_GENERIC) {
			String value = ((LitGeneric)expression).getValue();
			
			// An empty literal is written as HEX('') directly
			if (value.length() == 0) {
				sql.append("HEX('')");
				return;
			}
		}
		
		super.convertToBinary(sql, originalType, targetType, expression);
	}	

	public void visit(SqlFragment sql, XfDateTime func) throws XQueryException {
		// Combines the date and time arguments with TIMESTAMP and returns the result as text.
		sql.append("CAST(TIMESTAMP(");
		appendSql (sql, func.getArgument(0));
		sql.append(", ");
		appendSql (sql, func.getArgument(1));
		sql.append(") AS CHAR)");
	}
	
	public void visit(SqlFragment sql, XfSubString func) throws XQueryException {
		// An empty string literal as the source is written out as it is
		Expression arg0 = func.getArgument(0);
		if (arg0.getExpressionKind() == Expression.LIT_GENERIC && 
			((LitGeneric)arg0).getLiteralType() == LitGeneric.STRING &&
			((LitGeneric)arg0).getValue().equals(""))
		{
			appendSql(sql, arg0);
			return;
		}

		//call generic visitor if simple string functions are selected
		if (_pragmas.simpleSqlStringFunctions()) {
			super.visit (sql, func);
			return;
		}

		// A count above 2 means a length argument was given.
		int num = func.getArgumentNumber();


		SqlFragment expr = newSql(arg0);

		Expression arg1 = func.getArgument(1);
		
		SqlFragment start = null;
		SqlFragment normalStart = null;
		// normalStart is the value compared against the lengths and start is the value passed to
		// SUBSTRING; for an integer start, normalStart is the argument itself and start is its
		// rounded form.
		if (arg1.getJdbcType().isInteger()) {
			normalStart = newSql (arg1);

			// Round the start
			start = 
					newSql("{fn ROUND(");
			start.append(normalStart);
			start.append(",0)}");
		}
		// We only have a start parameter that is not an integer.  Avoid double evaluation
		// of the argument to round
		else {
			// Here normalStart is already ROUND(arg1, 0), and start casts that to SIGNED.
			normalStart = newSql();
			
			// Round the start
			normalStart.append("{fn ROUND(");
			appendSql(normalStart, arg1);
			normalStart.append(", 0)}");

			// Cast the rounded start
			start = 
				newSql("CAST(");
			start.append(normalStart);
			start.append(" AS SIGNED)");
		}

		SqlFragment len = null;
		SqlFragment safelen = null;
		// safelen is the smaller of the length and the characters left from the start,
		// LENGTH(expr) - normalStart + 1, rounded and cast; for 'abcde' with start 4 and length 5
		// it is 5 - 4 + 1 = 2, giving 'de'.
		if (num > 2) {				
			len = newSql(func.getArgument(2));
			
			// In order to match XQuery we cannot allow extracting past the original string bounds.
			// To account for this we build the 'safelen'

			safelen = 
				newSql("CAST({fn ROUND((CASE WHEN ");
			safelen.append(len);					
			safelen.append(" < LENGTH(");
			safelen.append(expr);
			safelen.append(") - ");
            safelen.append(normalStart);
            safelen.append(" + 1 ");
			safelen.append(" THEN ");
			safelen.append(len);					
			safelen.append(" ELSE LENGTH(");
			safelen.append(expr);
			safelen.append(") - ");
			safelen.append(normalStart);
			safelen.append(" + 1 END)");			
			safelen.append(", 0)} AS SIGNED)");			
		}
					
		SqlFragment test = newSql();		
		// The CASE yields '' when the start is past the end, when the length is 0 or less, or when
		// start plus length is 0 or less; otherwise it extracts the characters.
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
		// A start of 0 or less reads from position 1 for safelen + start - 1 characters; for
		// 'abcde' with start 0 and length 3 that is SUBSTRING('abcde', 1, 2) = 'ab', as in XQuery,
		// and with no length the whole string is returned.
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
			test.append(safelen);
			test.append(")} END)");
		}
		else {				
			test.append(expr);
			test.append(" ELSE {fn SUBSTRING(");
			test.append(expr);
			test.append(", ");
			test.append(start);
			test.append(")} END)");			
		}
		// The CASE is handed to appendEmptySequenceThenEmptyString together with the source
		// argument.
		appendEmptySequenceThenEmptyString(sql, test, func.getArgument(0));
	}
	
	public void visit(SqlFragment sql, BinOpArithmetic oper) throws XQueryException {

		Expression			leftOperand = oper.getLeftOperand();
		Expression			rightOperand = oper.getRightOperand();
		
		SqlFragment			left = null;
		SqlFragment			right = newSqlContainArithmetic(rightOperand);
		JdbcType				leftType = leftOperand.getJdbcType();
		JdbcType				rightType = rightOperand.getJdbcType();
		int					operator = oper.getOperator();
        // Dividing two integers: convert the left operand to decimal
		if (operator == Constants.DIVIDE_ARITHMETICS && leftType.isInteger() && rightType.isInteger()) {
			left = newSql();
			// The conversion goes through typeConvert from INTEGER to DECIMAL, so the division
			// gets a decimal dividend; the right operand is built the same way in every case.
			typeConvert(left, leftOperand, new JdbcType(Types.INTEGER), new JdbcType(Types.DECIMAL));
		} else {
			left = newSqlContainArithmetic(leftOperand);
		}

		// Integer-divide operators reach constructArithmetic below and become DIV.
		constructArithmetic(sql, oper.getOperator(), left, leftOperand, right, rightOperand);
	}
	

	// Unicode string literals are wrapped in convert(... using utf8)
	public void visit(SqlFragment sql, LitGeneric lit) throws XQueryException {
		switch (lit.getLiteralType()) {
			case LitGeneric.STRING: {
				// Cast the literal to VARCHAR when the profile asks for it
				if (_session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_CAST_STRING_LITERAL_TO_VARCHAR) &&
                    lit.getFather() != null && 
                    lit.getFather().getExpressionKind() != Expression.XF_CAST) {
					// The father check keeps a literal that already sits under a cast from being
					// wrapped again, and a literal with no father is never wrapped; the cast wraps
					// a clone, which is typed before it is appended.
					Expression expr = new XfCast(lit.cloneExpression(), new JdbcType(Types.VARCHAR));
					this._algebraTypeVisitor.typeTreeNewExpressionsOnly(expr);
					sql.append(expr);										
				}
				else {
					if ((_pragmas.getUseUnicodeLiterals() || lit.isUnicode()) && !lit.isEmptyString())
						sql.append("convert(");
					appendStringLiteral(sql, lit.getValue());
					if ((_pragmas.getUseUnicodeLiterals() || lit.isUnicode()) && !lit.isEmptyString())
						sql.append(" using utf8)");
				}		
				break;
			}
			
			default:
				// Every non-string literal kind uses the generic rendering.
				super.visit(sql, lit);
		}
	}
	
	/**
	 *  MySQL requires sub-select to be enclosed by parenthesis if nested
	 */
	protected boolean doesSubselectNeedParenthesis(Expression expression) {
		switch (expression.getExpressionKind()) {
			// Only projections and aggregates directly under a merge are forced into parentheses
			// here; every other case is left to the generic rule.
			case Expression.UN_OP_PROJECT:
			case Expression.UN_OP_AGGREGATE:
				Expression        father = expression.getFather();
				if (father != null && father.getExpressionKind() == Expression.BIN_OP_MERGE)
					return true;
				break;
		}
		return super.doesSubselectNeedParenthesis(expression);	
	}

	
	
	/**
	 *  Integer division is written with MySQL's DIV operator
	 */
	protected void constructArithmetic(SqlFragment sql, int operator, SqlFragment left,
		Expression leftOperand, SqlFragment right, Expression rightOperand) throws XQueryException 
	{
		if (operator == Constants.INTEGER_DIVIDE_ARITHMETICS) {
			sql.append(left);
			sql.append(" DIV ");
			sql.append(right);
		} else {
			super.constructArithmetic(sql, operator, left, leftOperand, right, rightOperand);
		}
	}
                
	public void visit(SqlFragment sql, TableFunction tableFunction) throws XQueryException { 
		
		// Table functions are not supported for MySQL; every one fails with message EX9004.
		throw new XQueryException("EX9004", ExtractorMessage.Messages);
	}
	
	@Override
	protected void appendStringLength(SqlFragment sql, SqlFragment expression) {
		// CHAR_LENGTH counts characters rather than bytes, so multibyte utf8 text is measured in
		// characters.
		sql.append("CHAR_LENGTH(");
		sql.append(expression);
		sql.append(")");		
	}

	@Override
	protected void appendSubstring (SqlFragment sql, SqlFragment expr1, SqlFragment start,
		Expression expr1Expr, Expression startExpr, boolean checkStart) {
		
		// The checkStart flag and the two Expression arguments are not used; the start is written
		// exactly as given.
		sql.append("SUBSTRING(");
		sql.append(expr1);
		sql.append(", ");
		sql.append(start);
		sql.append(")");
	}
	
    /**
     * Append a LOCATE() call.
     *
     * @param string
     * @param pattern
     */
    protected void appendLocate( SqlFragment sql, SqlFragment string, SqlFragment pattern,
                                 Expression stringExpr, Expression patternExpr )
    {
        sql.append("LOCATE(");
        sql.append(string);
        sql.append(",");        
        sql.append(pattern);
        sql.append(")");
    }

	    
    /**
     * Quote an identifier with backticks
     *
     * @param name - the identifier to escape
     */
    protected void appendIdentifier(SqlFragment sql, String name) {
		sql.append("`");
		sql.append (EscapeIdentifier(name));
		sql.append("`");
    }

    protected void appendTempTableName(SqlFragment sql, String name) throws XQueryException {
		// Unlike appendIdentifier, the temp table name is written without backticks or escaping.
		sql.append(name);
    }
	    	    
}
