package com.qualabex.xquery.extractor.sql.sybase;

import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpArithmetic;
import com.qualabex.xquery.extractor.algebra.nodes.BindMarker;
import com.qualabex.xquery.extractor.algebra.nodes.Constants;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.LitGeneric;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpIsNull;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfDecimal;
import com.qualabex.xquery.extractor.algebra.nodes.functions.JdbcEscape;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCurrentDate;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCurrentTime;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfDateTime;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfSubString;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.XQueryException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * This class generates the OUTPUT SQL for SYBASE.
 */
public class SybaseSqlVisitor extends GenericSqlVisitor
{
	private int
	    _dbVersion;

	/**
	 * Version constants are ordered oldest to newest, so the code compares them with < and >=.
	 * They also index SYBASE_VERSION_STRING, so a new version must be added to both in the same
	 * position.
	 */
	private static final int
	    SYBASE_11_9		= 0,
	    SYBASE_12		= 1,
	    SYBASE_12_5		= 2,
	    SYBASE_12_5_1	= 3,
	    SYBASE_15_0		= 4;

	private static final String[] SYBASE_VERSION_STRING =
	{"SYBASE_11_9",
	 "SYBASE_12",
	 "SYBASE_12_5",
	 "SYBASE_12_5_1",
	 "SYBASE_15_0"};

    /**
     * Constructor
     */
    public SybaseSqlVisitor(
        ExtractorSession session /* Used to query database version */
    ) throws XQueryException
    {
        super(session);

        // Set the version
        setVersion(session.databaseMajor, session.databaseMinor);
    }

    /**
     * Major 11 always maps to 11.9, whatever the minor. Any major other than 11 or 12, including
     * below 11, maps to 15.0. For 12, minor 0 gives 12, minor 5 asks the server, and any other
     * minor gives 12.5.1.
     */
    private void setVersion(int dbMajorVersion, int dbMinorVersion) throws XQueryException
    {
        switch (dbMajorVersion) {
            case 11:
                _dbVersion = SYBASE_11_9;
            break;

            case 12:
                switch (dbMinorVersion) {
                    case 0:
                        _dbVersion = SYBASE_12;
                    break;

                    case 5:
                       _dbVersion = getSybase125Version(_session);
                    break;

                    default:
                        _dbVersion = SYBASE_12_5_1;
                    break;
                }
            break;

            default:
            	_dbVersion = SYBASE_15_0;
            break;
        }

        LogManager.getInstance().comEllefenXqueryExtractor.log("SybaseSqlVisitor", "SybaseSqlVisitor",
            "DbVersion is " + _dbVersion + ": " + SYBASE_VERSION_STRING[_dbVersion]);
    }

    /**
     * Returns 12.5.1 unless the banner row is read and does not start with the 12.5.1 prefix. An
     * empty result keeps 12.5.1, and a query failure becomes EX6020. Errors from closing the
     * result set or statement are ignored so they do not hide the result or the original
     * exception.
     */
    private int getSybase125Version(ExtractorSession session) throws XQueryException
    {
        Statement stmt		= null;
        ResultSet rs		= null;
        int		  db		= SYBASE_12_5_1;

        try {
            stmt = session.extrConn.createJDBCStatement();

            rs = stmt.executeQuery("select @@version");

            if (rs.next()) {
                String version = rs.getString(1);

				// Tell 12.5 and 12.5.1 apart by the version banner
                db = (version.startsWith("Adaptive Server Enterprise/12.5.1") == true ? SYBASE_12_5_1 : SYBASE_12_5);
            }
        } catch (SQLException ex) {
            throw new XQueryException("EX6020", ExtractorMessage.Messages, ex.getMessage(), ex);
        } finally {
            try {
                if (rs != null) { rs.close(); }
                if (stmt != null) { stmt.close(); }
            } catch (SQLException e2) { /* Ignore */ }
        }

        return db;
    }

	/**
	 * Low level utility method
	 *
	 * Could be overriden by subclasses to handle target types not defined
	 * in the original definition of this algorithm.
	 *
	 * Highest level entry point in this method is appendTypeConvert()
	 * Additional conversions to String are automatically performed there.
	 *
	 * Implementation of the appending of the expression for the sql target type.
	 * targetType is one of: String, Number, BinaryString, Date, Time, DateTime
	 * @param sql	the sql fragment in which the expr needs to be appended.
	 * @param originalType	the type of the xquery Expression.
	 * @param targetType	the type to convert the xquery Expression, to be used in the sql execution.
	 * @param expression	the xquery Expression needs to be converted.
	 */
	@Override
	protected void convertToString(
		SqlFragment sql,
		JdbcType originalType,
		JdbcType targetType,
		Expression expression
	) throws XQueryException
    {
		SqlFragment expr = newSql(expression);

		String sqlType = null;
		int targetTypeCode = targetType.getCode();
		// Determine the SQL type to perform the conversion
		switch (targetTypeCode) {
			// Target code 1 converts to char. Every other target code converts to varchar.
			case 1: sqlType = "char"; break;
			default: sqlType = "varchar"; break;
		}

        String charlength = "";
		if (_pragmas.isVarcharMaxLengthSet()) {
            charlength = "(" + _pragmas.getVarcharMaxLength() + ")";
		}

		int originalTypeCode = originalType.getCode();
		// First perform the conversion from expression to String
		if (originalType.isBoolean()) {
			// Before 12.5 the boolean is rendered as a CASE. For a nullable expression, the
			// explicit NOT branch lets a NULL input fall to ELSE NULL instead of being reported as
			// false.
			if (_dbVersion < SYBASE_12_5) {
				sql.append("(CASE WHEN ( 1 = ");
				sql.append(expr);
				sql.append(" ) THEN ");
				sql.append(getBooleanValue(targetType.getCode(), true ));
				if (isNullableExpr(expression)) {
					sql.append(" WHEN NOT( 1 = ");
					sql.append(expr);
					sql.append(") THEN ");
					sql.append(getBooleanValue(targetType.getCode(), false ));
					sql.append(" ELSE NULL");
				} else {
					sql.append(" ELSE ");
					sql.append(getBooleanValue(targetType.getCode(), false ));
				}
				sql.append(" END)");
			}
			else
			{
				convertBooleanToString(sql, expression, expr, targetType);
			}
		} else if (91 == originalTypeCode) {
            // Style 102 yields yyyy.mm.dd. Replacing every '.' with '-' gives yyyy-mm-dd. Before
            // 12.5.1 this branch instead overwrites the dots at positions 5 and 8 one by one with
            // STUFF.
            if (_dbVersion >= SYBASE_12_5_1) {
                sql.append("STR_REPLACE(RTRIM(CONVERT(");
                sql.append(sqlType);
                sql.append(",");
                sql.append(expr);
                sql.append(",102)),'.','-')");
            } else {
                sql.append("STUFF(STUFF(RTRIM(CONVERT(");
                sql.append(sqlType);
                sql.append(",");
                sql.append(expr);
                sql.append(", 102)),5,1,'-'),8,1,'-')");
            }
		} else if (92 == originalTypeCode) {
			// take the first 8 characters of the time text
			sql.append("SUBSTRING(CONVERT(");
			sql.append(sqlType);
			sql.append(",");
			sql.append(expr);
			sql.append(",8),1,8)");
		} else if (93 == originalTypeCode) {
            // Builds yyyy-mm-ddThh:mi:ss.mmm. The date part comes from style 102 with dots made
            // dashes. The time part comes from style 20 (hh:mi:ss:mmm), with character 9 changed
            // from ':' to '.'. Inserting 'T' at position 11 of the joined string puts it between
            // the 10-character date and the time.
            if (_dbVersion >= SYBASE_12_5_1) {
                sql.append("STUFF(STR_REPLACE(RTRIM(CONVERT(");
                sql.append(sqlType);
                sql.append(",");
                sql.append(expr);
                sql.append(", 102)), '.', '-') + STUFF(RTRIM(CONVERT(char, ");
                sql.append(expr);
                sql.append(",20)),9,1,'.'),11,0,'T')");
            } else {
                // Same layout without fractional seconds: yyyy-mm-dd joined to the 8-character
                // style-8 time, then 'T' is inserted at position 11.
                sql.append("STUFF(STUFF(STUFF(RTRIM(CONVERT(");
                sql.append(sqlType);
                sql.append(",");
                sql.append(expr);
                sql.append(", 102)),5,1,'-'),8,1,'-') + SUBSTRING(CONVERT(char, ");
                sql.append(expr);
                sql.append(",8),1,8), 11, 0, 'T')");
            }
		} else if (originalType.isNumeric()) {
			// trim trailing padding from the converted number
			sql.append("RTRIM(CONVERT(");
			sql.append(sqlType);
			sql.append(",");
			sql.append(expr);
			sql.append("))");
		} else if (originalType.isBinary()) { // Disallow cast from binary to a string type
			// Throw exception
			throwExceptionUnsupportedCast(originalType, targetType);
		}
		else {
			sql.append("CONVERT(");
			sql.append(sqlType);
			sql.append(charlength);
			sql.append(",");
			sql.append(expr);
			sql.append(")");
		}
	}

	/**
	 * Low level utility method
	 *
	 * Could be overriden by subclasses to handle target types not defined
	 * in the original definition of this algorithm.
	 *
	 * Highest level entry point in this method is appendTypeConvert()
	 * Additional conversions to String are automatically performed there.
	 *
	 * Implementation of the appending of the expression for the sql target type.
	 * targetType is one of: String, Number, BinaryString, Date, Time, DateTime
	 * @param sql	the sql fragment in which the expr needs to be appended.
	 * @param originalType	the type of the xquery Expression.
	 * @param targetType	the type to convert the xquery Expression, to be used in the sql execution.
	 * @param expression	the xquery Expression needs to be converted.
	 */
	@Override
	protected void convertToNumber(
		SqlFragment sql,
		JdbcType originalType,
		JdbcType targetType,
		Expression expression
	) throws XQueryException
	{
		SqlFragment expr = newSql(expression);

		switch(targetType.getCode())
		{
			case -6:
			case 5:
	    		sql.append("CONVERT(smallint, ");
	    		break;

			// bigint is only emitted from 15.0 on. Older versions fall through and get integer,
			// which can overflow for large values.
			case -5:
				if (_dbVersion >= SYBASE_15_0) {
		    		sql.append("CONVERT(bigint, ");
		    		break;
				}
				// older versions fall through to integer
			case 4:
	    		sql.append("CONVERT(integer, ");
	    		break;

	    	case 2:
	    	case 3:
				if (_pragmas.isDecimalCastSet()) {
			    		sql.append("CONVERT(decimal(");
			    		sql.append(_pragmas.getDecimalPrecision());
			    		sql.append(",");
			    		sql.append(_pragmas.getDecimalScale());
			    		sql.append("), ");
			    }
			    else {
					sql.append("CONVERT(decimal, ");
			    }
	    		break;

	    	case 6:
	    	case 8:
	    		sql.append("CONVERT(float, ");
	    		break;

			case 7:
	    		sql.append("CONVERT(real, ");
	    		break;

			// Any other target code is rejected here, so the CONVERT opened in this switch is
			// never left unclosed.
			default:
				throwExceptionUnsupportedCast(originalType, targetType);
				break;
		}
		sql.append(expr);
		sql.append(")");
	}

	/**
	 * Low level utility method
	 *
	 * Could be overriden by subclasses to handle target types not defined
	 * in the original definition of this algorithm.
	 *
	 * Highest level entry point in this method is appendTypeConvert()
	 * Additional conversions to String are automatically performed there.
	 *
	 * Implementation of the appending of the expression for the sql target type.
	 * targetType is one of: String, Number, BinaryString, Date, Time, DateTime
	 * @param sql	the sql fragment in which the expr needs to be appended.
	 * @param originalType	the type of the xquery Expression.
	 * @param targetType	the type to convert the xquery Expression, to be used in the sql execution.
	 * @param expression	the xquery Expression needs to be converted.
	 */
	@Override
	protected void convertToDate(
		SqlFragment sql,
		JdbcType originalType,
		JdbcType targetType,
		Expression expression
	) throws XQueryException
	{
		SqlFragment expr = newSql(expression);

		if (originalType.isString()) {
                // date is invalid in ASE BEFORE 12.5.1
	    		sql.append("CONVERT(");
			    // Before 12.5.1 the string converts to datetime, which carries a time part.
			    sql.append((_dbVersion >= SYBASE_12_5_1) ? "date," : "datetime,");
			    sql.append(expr);
	    		sql.append(")");
		} else if (originalType.isDateTime() || (originalType.getCode() == 91)) {
        	sql.append(expr);
		} else {
			throwExceptionUnsupportedCast(originalType, targetType);
		}
	}

	/**
	 * Low level utility method
	 *
	 * Could be overriden by subclasses to handle target types not defined
	 * in the original definition of this algorithm.
	 *
	 * Highest level entry point in this method is appendTypeConvert()
	 * Additional conversions to String are automatically performed there.
	 *
	 * Implementation of the appending of the expression for the sql target type.
	 * targetType is one of: String, Number, BinaryString, Date, Time, DateTime
	 * @param sql	the sql fragment in which the expr needs to be appended.
	 * @param originalType	the type of the xquery Expression.
	 * @param targetType	the type to convert the xquery Expression, to be used in the sql execution.
	 * @param expression	the xquery Expression needs to be converted.
	 */
	@Override
	protected void convertToDateTime(
		SqlFragment sql,
		JdbcType originalType,
		JdbcType targetType,
		Expression expression
	) throws XQueryException
	{
		SqlFragment expr = newSql(expression);

		// Character 11 of a yyyy-mm-ddThh:mi:ss string is the 'T'. Replacing it with a space gives
		// a form that datetime conversion accepts.
		if (originalType.isString()) {
            // replace the separator at position 11 with a space before converting
            sql.append("{fn convert(stuff(");
            sql.append(expr);
            sql.append(", 11, 1, ' '), datetime)}");
        } else if (originalType.getCode() == 91) {
			sql.append("CONVERT(datetime,");
			sql.append(expr);
			sql.append(")");
		} else if (originalType.isDateTime()) {
			sql.append(expr);
		} else {
			throwExceptionUnsupportedCast(originalType, targetType);
		}
	}

	/**
	 * Low level utility method
	 *
	 * Could be overriden by subclasses to handle target types not defined
	 * in the original definition of this algorithm.
	 *
	 * Highest level entry point in this method is appendTypeConvert()
	 * Additional conversions to String are automatically performed there.
	 *
	 * Implementation of the appending of the expression for the sql target type.
	 * targetType is one of: String, Number, BinaryString, Date, Time, DateTime
	 * @param sql	the sql fragment in which the expr needs to be appended.
	 * @param originalType	the type of the xquery Expression.
	 * @param targetType	the type to convert the xquery Expression, to be used in the sql execution.
	 * @param expression	the xquery Expression needs to be converted.
	 */
	@Override
	protected void convertToTime(
		SqlFragment sql,
		JdbcType originalType,
		JdbcType targetType,
		Expression expression
	) throws XQueryException
	{
		SqlFragment expr = newSql(expression);

		if (originalType.isString()) {
            // time is invalid in ASE BEFORE 12.5.1
            if (_dbVersion >= SYBASE_12_5_1) {
                sql.append("CONVERT(time,");
                sql.append(expr);
                sql.append(")");
            } else {
                // Before 12.5.1 there is no time type. Prefixing '1970-01-01 ' turns hh:mm:ss into
                // a full datetime string that can be converted.
                sql.append("CONVERT(datetime,STUFF(");
                sql.append(expr);
                sql.append(",1,0,'1970-01-01 '))");
            }
        } else if (originalType.isDateTime() || (originalType.getCode() == 92)) {
            sql.append(expr);
        } else {
	        throwExceptionUnsupportedCast(originalType, targetType);
        }
    }

	/**
	 * Detect whether the BindMarker needs to be wrapped into a cast function
     *
	 * @return whether the bind marker needs a cast to avoid Sybase problems
	 */
    private boolean needToAddCastToBindMarker(BindMarker arg)
	{
		// No cast is ever added while building a view.
		if (_inCreateView) {
			return false;
		}

		// the direct parent kind always requires a cast
		if (arg.getFather().getExpressionKind() == Expression.SORT_SPECIFICATION) {
			return true;
		}

		// nullable bind markers: the nearest ancestor of a known kind decides
		// whether a cast is added
		if (arg.getJdbcType().getNullable()) {
			Expression father = arg.getFather();

			while (father != null) {
				switch (father.getExpressionKind()) {
					case Expression.BIN_OP_BOOLEAN: case Expression.BIN_OP_COMPARE: case Expression.BIN_OP_COMPARE_ANY:
					case Expression.UN_OP_PROJECT: case Expression.UN_OP_RESTRICT: case Expression.XF_CAST:
						return false;

					case Expression.UN_OP_IS_NULL:
						return true;

					default:
	    		    	father = father.getFather();
				}
			}
		}

		return false;
	}


	@Override
	public void visit(SqlFragment sql, BindMarker arg) throws XQueryException
	{
		if (needToAddCastToBindMarker(arg)) {
			switch (arg.getJdbcType().getCode()) {
				// Codes -7 and 16 share smallint with the small integer codes.
				case -7:
				case -6:
				case 5:
				case 16:
		    		sql.append("CONVERT(smallint,");
					break;

				// bigint only from 15.0. Older versions fall through to integer.
				case -5:
					if (_dbVersion >= SYBASE_15_0) {
				    		sql.append("CONVERT(bigint,");
						break;
					}
					// older versions fall through to integer
				case 4:
		    		sql.append("CONVERT(integer,");
		    	break;

				case -4:
				case -3:
				case -2:
				case 2004:
					{
			    		sql.append("CONVERT(varbinary");
						if (_pragmas.isVarcharMaxLengthSet()) {
	      			    	String  charlength = "(" + _pragmas.getVarcharMaxLength() + ")";
				    		sql.append(charlength);
				    	}
						sql.append(",");
		    	 	}
					break;

		    	case -1:
		    	case 1:
		    	case 12:
		    	case 3001:
		    	case 3002:
		    	case 3003:
					{
			    		sql.append("CONVERT(varchar");
						if (_pragmas.isVarcharMaxLengthSet()) {
	      			    	String charlength = "(" + _pragmas.getVarcharMaxLength() + ")";
				    		sql.append(charlength);
				    	}
						sql.append(",");
		    	 	}
		 	    break;

	    		case 2:
	    		case 3:
					{
		    			sql.append("CONVERT(decimal");
						if (_pragmas.isDecimalCastSet()) {
							String  decPrec = "(" + _pragmas.getDecimalPrecision() + ","
								+ _pragmas.getDecimalScale() + ")";
			    			sql.append(decPrec);
			    		}
						sql.append(",");
			    	}
		    	break;

	    		case 6:
	    		case 8:
		    		sql.append("CONVERT(float, ");
		    	break;

		    	case 7:
		    		sql.append("CONVERT(real, ");
		    	break;

		 	    case 91:
		   		sql.append("CONVERT(");
				sql.append((_dbVersion >= SYBASE_12_5_1) ? "date," : "datetime,");
	    		break;

	    		case 92:
		   		sql.append("CONVERT(");
				sql.append((_dbVersion >= SYBASE_12_5_1) ? "time," : "datetime,");
	    		break;

	    		case 93:
		    		sql.append("CONVERT(datetime,");
	    		break;

		    	// An unexpected code still opens a parenthesis so the closing ")" below stays
		    	// balanced.
		    	default:
		    		assert(false);
					sql.append("(");
					break;
			}

			// Every case above leaves one CONVERT( or ( open, which the ")" after the marker
			// closes.
			sql.append(arg, _inCreateView);
			sql.append(")");
		} else {
			// Bindmarkers should not occur in views
			if (_inCreateView && arg.isKeyBindMarker()) {
				throw new XQueryException("EX9003", ExtractorMessage.Messages);
			}

			sql.append(arg, _inCreateView);
		}
	}

	@Override
	public void visit(SqlFragment sql, LitGeneric arg) throws XQueryException
	{
		switch (arg.getLiteralType())
		{
			// A literal of type 4 uses the U&'...' form only from 12.5.1 and only when Unicode is
			// requested. Otherwise it falls through to the default case placed below.
			case LitGeneric.STRING:
				// Single quotes are doubled after the UCS-2 escaping so the literal stays well
				// quoted.
				if ( (_pragmas.getUseUnicodeLiterals() || arg.isUnicode())
                     && (_dbVersion >= SYBASE_12_5_1))
				{
					sql.append("U&'");
					sql.append(StringEscapeUCS2Chars(arg.getValue()).replaceAll("'","''"));
					sql.append("'");
					break;
				}
            // Remainder of literals may be handled as default
			default:
				super.visit(sql, arg);
				break;

            case LitGeneric.TIMESTAMP:
                sql.append("convert(datetime,'");
                sql.append(arg.getValue().replaceAll("'", "''"));
                sql.append("')");
            break;

            case LitGeneric.DATE:
                // The date type is used from 12.5.1 on. Earlier versions get datetime.
                if (_dbVersion >= SYBASE_12_5_1) {
                    sql.append("convert(date,'");
                    sql.append(arg.getValue().replaceAll("'", "''"));
                    sql.append("')");
                } else {
                    sql.append("convert(datetime,'");
                    sql.append(arg.getValue().replaceAll("'", "''"));
                    sql.append("')");
                }
            break;

            case LitGeneric.TIME:
                if (_dbVersion >= SYBASE_12_5_1) {
                    sql.append("convert(time,'");
                    sql.append(arg.getValue().replaceAll("'", "''"));
                    sql.append("')");
                } else {
                    // Before 12.5.1 a time literal is prefixed with '1970-01-01 ' so it converts
                    // as a datetime.
                    sql.append("convert(datetime,STUFF('");
                    sql.append(arg.getValue().replaceAll("'", "''"));
                    sql.append("',1,0,'1970-01-01 '))");
                }
            break;
		}
	}

    @Override
    public void visit(SqlFragment sql, UnOpIsNull arg) throws XQueryException
    {
        Expression oprnd = arg.getOperand();

        switch(oprnd.getJdbcType().getCode()) {
            case -4:
            case 2004:
                // test long binary values through a short VARBINARY conversion
                sql.append("CONVERT(VARBINARY(1),");
                appendSql(sql, arg.getOperand());
                sql.append(")");
                sql.append(arg.getNot() ? " IS NOT NULL" : " IS NULL");
            break;

            case -1:
            case 2005:
            case 3003:
                // test long text values through their length
                sql.append("LEN(");
                appendSql(sql, arg.getOperand());
                sql.append(")");
                sql.append(arg.getNot() ? " IS NOT NULL" : " IS NULL");
            break;

            default:
                super.visit(sql, arg);
        }
    }

    @Override
    public void visit(SqlFragment sql, BinOpArithmetic oper) throws XQueryException
    {
        Expression leftOperand = oper.getLeftOperand();
        Expression rightOperand = oper.getRightOperand();
        int operator = oper.getOperator();
        SqlFragment left  = null;
        SqlFragment right = newSqlContainArithmetic(rightOperand);
        // For operator 3 with two integer operands, the left side is first converted from code 4
        // to code 3, which convertToNumber renders as decimal. This keeps the operation out of
        // integer arithmetic.
        if (operator == Constants.DIVIDE_ARITHMETICS
            && leftOperand.getJdbcType().isInteger()
            && rightOperand.getJdbcType().isInteger() ) {
            left = newSql();
            typeConvert(left, leftOperand, new JdbcType(4), new JdbcType(3));
        } else {
            left = newSqlContainArithmetic(leftOperand);
        }
        constructArithmetic(sql, operator, left, leftOperand, right, rightOperand);
    }

    @Override
    protected void buildConcat(SqlFragment buffer, List args, int pos) throws XQueryException
    {
        // Joins args[pos..] with " + ", one recursion level per argument. The list must be
        // non-empty and pos must be a valid index.
        if (pos == (args.size() - 1)) {
            Expression item = (Expression) args.get(pos);
            appendSql(buffer, item);
        } else {
            Expression item = (Expression) args.get(pos);
            appendSql(buffer, item);
            buffer.append(" + ");

            pos++;

            buildConcat(buffer, args, pos);
        }
    }

    @Override
    protected void appendJdbcEscape(
        SqlFragment sql,
        int escape,
        List arguments
    ) throws XQueryException {

        switch(escape) {
            case 8:
                // A two-argument call gets its third argument appended to the caller's list. Both
                // the nested escape 26 and the super call below then see three arguments.
                if (arguments.size() == 2) {
                    arguments.add(getSubstring2ArgsLenghtParam((Expression) arguments.get(0)));
                }

                // When argument 1 is greater than the value escape 26 produces for the same
                // arguments, the result is '' instead of calling the escape.
                sql.append("(CASE WHEN ");
                sql.append((Expression) arguments.get(1));
                sql.append(" > ");
                appendJdbcEscape(sql, 26, arguments);
                sql.append(" THEN '' ELSE ");
                super.appendJdbcEscape(sql, escape, arguments);
                sql.append(" END)");
                return;

            case 13:
                sql.append("{fn CURRENT_DATE()}");
                return;

            case 14:
                sql.append("{fn CURRENT_TIME()}");
                return;

            default:
                super.appendJdbcEscape(sql, escape, arguments);
                return;
        }
    }

    @Override
    protected Expression translateSubstringArg(Expression arg) throws XQueryException
    {
        // Non-integer positions and lengths are wrapped in ROUND(arg, 0), unless simple string
        // functions are requested.
        if (!_pragmas.simpleSqlStringFunctions() && !arg.getJdbcType().isInteger()) {
            Expression expr = JdbcEscape.ROUND(arg, new LitGeneric(0));
            // typeTree the newly added expressions
            _algebraTypeVisitor.typeTreeNewExpressionsOnly(expr);
            return expr;
        }

        return arg;
    }

    /**
     * @copydoc SqlVisitor::visit(SqlFragment, XfSubString)
     */
    @Override
    public void visit(SqlFragment sql, XfSubString func) throws XQueryException
    {
        // Allow substring function to be overridden before proceeding
        if (checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
            return;
        }

        // Go with simple if we should be simple
        if (_pragmas.simpleSqlStringFunctions()) {
            // Fall back to untranslated function
            super.visit(sql, func);
            return;
        }

        // Now translate more
        int num = func.getArgumentNumber();

        Expression arg0 = func.getArgument(0);
        SqlFragment expr = newSql(arg0);
        Expression start = translateSubstringArg(func.getArgument(1));
        Expression len = (num > 2 ? translateSubstringArg(func.getArgument(2)) : null);

        SqlFragment test = newSql();
        /*
         *  Specifics of SQL case statement
         */
        test.append("(CASE WHEN ");
        // When start <= 0 and a length is given, only len + start - 1 characters from position 1
        // are kept. For example, start -1 and len 4 keep 2 characters, and a result of 0 or less
        // gives ''. Without a length, the whole string is returned.
        test.append(start);
        test.append(" <= 0 THEN ");

        // only need this term if there is a length to manage
        if (num > 2) {
            SqlFragment adjustedLength = newSql();
            adjustedLength.append(len);
            adjustedLength.append(" + ");
            adjustedLength.append(start);
            adjustedLength.append(" - 1");
            test.append("(CASE WHEN ");
            test.append(adjustedLength);
            test.append(" <= 0 THEN '' ELSE {fn SUBSTRING(");
            test.append(expr);
            test.append(", 1, ");
            test.append(adjustedLength);
            test.append(")} END)");
        } else {
            test.append(expr);
        }
        // A non-positive length yields ''. This is checked after the start test, so a start of 0
        // or less is handled by the branch above first.
        if (num > 2) {
            test.append(" WHEN ");
            test.append(len);
            test.append(" <= 0 THEN ''");
        }
        test.append(" ELSE {fn SUBSTRING(");
        test.append(expr);
        assert(num > 1);
        test.append(", ");
        test.append(start);
        if (num > 2) {
            test.append(", ");
            test.append(len);
        } else {
            test.append(", ");
            // no length given: use the maximum varchar length
            test.append(_pragmas.getVarcharMaxLength());
        }
        test.append(")} END)");

        // treat the cases where the arguments are empty sequences
        appendEmptySequenceThenEmptyString(sql, test, arg0);
    }

    @Override
    public void visit(SqlFragment sql, XfCurrentDate func) throws XQueryException
    {
        // Allow current date function to be overridden before proceeding
        if (checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
            return;
        }

        if (_dbVersion < SYBASE_12_5_1) {
           // Before 12.5.1, style 109 begins with the 11-character mon dd yyyy. Appending midnight
           // and converting back drops the current time of day.
           sql.append("CONVERT(datetime, (SUBSTRING(CONVERT(VARCHAR, {fn NOW()}, 109), 1, 11) + ' 00:00:00' ), 109)");
           return;
        }
        super.visit(sql, func);
    }

    @Override
    public void visit(SqlFragment sql, XfCurrentTime func) throws XQueryException
    {
        // Allow current time function to be overridden before proceeding
        if (checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
            return;
        }

        if (_dbVersion < SYBASE_12_5_1) {
            // Before 12.5.1, characters 12 to 26 of style 109 hold the time. It is placed on a
            // fixed date so only the time of day carries meaning.
            sql.append("CONVERT(DATETIME, ('jan 01 1970 ' + SUBSTRING(CONVERT(VARCHAR, {fn NOW()}, 109), 12, 15)), 109)");
            return;
        }
        super.visit(sql, func);
    }

    @Override
    public void visit(SqlFragment sql, XfDateTime func) throws XQueryException
    {
        Expression dateExpr = func.getArgument(0);
        Expression timeExpr = func.getArgument(1);
        SqlFragment datePart = newSql(dateExpr);
        SqlFragment timePart = newSql(timeExpr);

        JdbcType dateType = dateExpr.getJdbcType();
        JdbcType timeType = timeExpr.getJdbcType();

        // If either part is typed as null, the result is a typed NULL datetime.
        if (dateType.isNull() || timeType.isNull()) {
            // Create a convert(null) with datetime target
            sql.append("CONVERT(datetime,NULL)");
        } else {
            sql.append("CONVERT(datetime,");

            boolean dateIsNullable = dateType.getNullable();
            boolean timeIsNullable = timeType.getNullable();

            // Each nullable part opens its own CASE. The END appends below must use the same two
            // tests so the CASE and END counts match.
            if (dateIsNullable) {
                sql.append("CASE WHEN ");
                sql.append(datePart);
                sql.append(" IS NULL THEN NULL ELSE ");
            }
            if (timeIsNullable) {
                sql.append("CASE WHEN ");
                sql.append(timePart);
                sql.append(" IS NULL THEN NULL ELSE ");
            }

            // Join the date text and the time text, then convert
            sql.append("CONVERT(varchar(11),");
            sql.append(datePart);
            sql.append(",109");
            sql.append(") || ' ' || CONVERT(varchar(12),");
            sql.append(timePart);
            sql.append(",20");
            sql.append(")");

            if (dateExpr.getJdbcType().getNullable()) {
                sql.append(" END ");
            }
            if (timeExpr.getJdbcType().getNullable()) {
                sql.append(" END ");
            }

            sql.append(")");
        }
    }

    @Override
    public void visit(SqlFragment sql, DfDecimal func) throws XQueryException
    {
        // Allow decimal function to be overridden before proceeding
        if (checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
            return;
        }

        /*
        ** convert(decimal(p, s), numexpr)
        */

        sql.append("CONVERT(DECIMAL(");
        appendSql(sql, func.getArgument(1));
        sql.append(", ");
        appendSql(sql, func.getArgument(2));
        sql.append("),");
        appendSql(sql, func.getArgument(0));
        sql.append(")");
    }

    /*
     * Utility method to append string length.
     *
     * An additional method is required as Sybase uses
     * different syntax for the same semantic.
     */
    @Override
    protected void appendStringLength(SqlFragment sql, SqlFragment expression)
    {
        sql.append("CHAR_LENGTH(");
        sql.append(expression);
        sql.append(")");
    }


    /*
     * Utility method to determine if an expression can be an empty string.
     *
     * Always false for Sybase.
     */
    @Override
    protected boolean canBeEmptyString(Expression expr)
    {
        // Returning false here means callers never add empty-string handling for this database.
        return false;
    }


    @Override
    protected void appendTempTableName(SqlFragment fragment, String name) throws XQueryException
    {
	    // Temporary tables are qualified with the tempdb database and the default owner.
	    fragment.append("tempdb..");
	    fragment.append(name);
    }
}
