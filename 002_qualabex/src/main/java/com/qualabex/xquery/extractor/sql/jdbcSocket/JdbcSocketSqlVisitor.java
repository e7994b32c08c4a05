package com.qualabex.xquery.extractor.sql.jdbcSocket;

import com.qualabex.xquery.config.SqlProfileConfig;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.algebra.AlgebraTools;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpArithmetic;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpCompare;
import com.qualabex.xquery.extractor.algebra.nodes.Constants;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.IfThenElse;
import com.qualabex.xquery.extractor.algebra.nodes.LitGeneric;
import com.qualabex.xquery.extractor.algebra.nodes.LitNull;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfDecimal;
import com.qualabex.xquery.extractor.algebra.nodes.functions.JdbcEscape;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCast;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfConcat;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfDateTime;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.sql.Types;
import java.util.List;

public class JdbcSocketSqlVisitor extends GenericSqlVisitor {
    public JdbcSocketSqlVisitor(ExtractorSession session) throws XQueryException {
        super(session);
    }

    @Override
    protected void appendJdbcEscape(SqlFragment sql, int escape, List arguments) throws XQueryException {
        // The SQL profile writes every JDBC escape function for this visitor, so the profile
        // configuration decides the syntax for each escape id and its argument list.
        _session.sqlProfile.appendJdbcFunction(escape, sql, arguments);
    }

    @Override
    protected void addIfThenElse(List exprList, IfThenElse arg) {
        assert exprList != null;
        assert arg != null;
        // The three branches are added flat, in if, then, else order, as one condition, value and
        // default sequence.
        exprList.add(arg.getIf());
        exprList.add(arg.getThen());
        exprList.add(arg.getElse());
    }

    @Override
    public void visit(SqlFragment sql, BinOpArithmetic oper) throws XQueryException {
        Expression leftOperand = oper.getLeftOperand();
        Expression rightOperand = oper.getRightOperand();
        int operator = oper.getOperator();
        SqlFragment left = null;
        // The right operand is always rendered normally; only the left operand's rendering depends
        // on the division check below.
        SqlFragment right = newSqlContainArithmetic(rightOperand);

        // operator 3 with two integer operands: the left operand is converted to decimal
        if(operator == Constants.DIVIDE_ARITHMETICS
                && leftOperand.getJdbcType().isInteger() && rightOperand.getJdbcType().isInteger()){
            left = newSql();
            typeConvert(left, leftOperand, new JdbcType(Types.INTEGER), new JdbcType(Types.DECIMAL));
        }else{
            left = newSqlContainArithmetic(leftOperand);
        }
        // constructArithmetic gets both the rendered fragments and the source expressions, so it
        // can still inspect the operand types.
        constructArithmetic(sql, operator, left, leftOperand, right, rightOperand);
    }

    @Override
    protected void strCmpAddLengthTest(SqlFragment sql, SqlFragment expression, Expression expr) throws XQueryException {
        assert(expr != null);
        List argList = AlgebraTools.CreateList(expr);
        // The length test is the single expression wrapped in JDBC escape id 26, and the profile
        // renders it through appendJdbcEscape.
        appendJdbcEscape(sql, 26, argList);
    }

    @Override
    public final void visit(SqlFragment sql, XfConcat func) throws XQueryException {
        // When checkFunctionOverridden returns true, it has dealt with this function id and
        // nothing more is appended.
        if(checkFunctionOverridden(sql, func, func.getXQueryFunctionId()))
            return;

        List items = func.getArguments();
        // At least two items are expected; the assert is only checked when assertions are enabled.
        assert 1 < items.size(): "List to concat is smaller then 2";
        // Items a, b, c become CONCAT(d(a), CONCAT(d(b), d(c))), where d maps an empty sequence to
        // an empty string.
        Expression concat = buildConcatCreateExpression(sql, items, 0);
        _algebraTypeVisitor.typeTreeNewExpressionsOnly(concat);
        sql.append(concat);
    }

    /**
     * This method builds recursively a nested CONCAT expression in which every
     * item is replaced by an empty string when it is an empty sequence.
     *
     * @param sql is a part of SQL passed along the recursive calls
     * @param args is a list of concat string items
     * @param pos is a position in list of args. Used in the recursive calls
     * @return an expression that contains concat and default
     * @throws XQueryException
     */
    protected Expression buildConcatCreateExpression(SqlFragment sql, List args, int pos) throws XQueryException {
        // The last index is the base case, so the nesting leans right; a one-item list returns its
        // default without any CONCAT.
        if(pos == args.size()-1){
            Expression item = (Expression)args.get(pos);
            return getEmptySequenceThenEmptyString(item, item);
        }else{
            Expression item = (Expression)args.get(pos);
            Expression emptySequenceThenEmptyString = getEmptySequenceThenEmptyString(item, item);
            pos++;
            // Each level joins the current item's default with the nested CONCAT of the remaining
            // items, using pos + 1.
            return JdbcEscape.CONCAT( emptySequenceThenEmptyString,
                                            buildConcatCreateExpression(sql, args, pos));
        }
    }

    @Override
    protected final void typeConvert(SqlFragment sql, Expression expression, JdbcType originalType, JdbcType targetType) throws XQueryException {
        // The order of the checks matters: boolean expressions are handled first whatever their
        // types, a null source type is cast by code at once, and numeric, date and time targets
        // fall through to the final cast.
        if(Expression.IsBooleanExpression(expression))
            convertBooleanOperation(sql, targetType, expression);
        else if(originalType.isNull())
            addCast(sql, expression, originalType.getCode(), targetType.getCode());
        else if(targetType.isString())
            convertToString(sql, originalType, targetType, expression);
        else if(targetType.isBoolean() && !originalType.isBoolean())
            convertToBoolean(sql, originalType, targetType, false, expression);
        else
            addCast(sql, expression, originalType, targetType);
    }

    @Override
    protected void convertToString(SqlFragment sql, JdbcType originalType, JdbcType targetType, Expression expression) throws XQueryException {
        // A boolean becomes an IF-THEN-ELSE that yields literal true or false text in the target
        // type, because a plain cast is not used for booleans here.
        if(originalType.isBoolean()){
            // The capacity of 5 fits the nullable form: condition, value, condition, value, else.
            List ifThenElseArgs  = AlgebraTools.CreateList(5);
            ifThenElseArgs.add(new BinOpCompare(Constants.EQ_COMPOP, expression.cloneExpression(), getBooleanValue(Types.BOOLEAN, true)));
            int targetTypeCode = targetType.getCode();
            // Code 1 is java.sql.Types.CHAR; when the profile option for string literals in unions
            // is on, the literals are typed VARCHAR instead.
            if(targetTypeCode == 1)
                if(_session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_CAST_STRING_LITERAL_TO_VARCHAR_IN_UNION))
                    targetTypeCode = Types.VARCHAR;
            ifThenElseArgs.add(getBooleanValue(targetTypeCode, true));
            // For a nullable input, false is tested explicitly so that NULL reaches the LitNull
            // default; otherwise anything not equal to true is rendered as false.
            if(isNullableExpr(expression)){
                ifThenElseArgs.add(new BinOpCompare(Constants.EQ_COMPOP, expression.cloneExpression(), getBooleanValue(Types.BOOLEAN, false))); //if value is NULL we do not go in this IF-THEN-ELSE statements
                ifThenElseArgs.add(getBooleanValue(targetTypeCode, false));
                ifThenElseArgs.add(new LitNull());
            }else{
                ifThenElseArgs.add(getBooleanValue(targetTypeCode, false));
            }
            // The new comparison and literal nodes are typed before rendering; the cloned operands
            // are used so the original expression is not shared in two places.
            _algebraTypeVisitor.typeTreeNewExpressionsOnly(ifThenElseArgs);
            appendSQLExpression(1, sql, ifThenElseArgs);
        }else{
            // Non-boolean sources are cast directly using their type codes.
            addCast(sql, expression, originalType.getCode(), targetType.getCode());
        }
    }

    @Override
    protected void convertToNumber(SqlFragment sql, JdbcType originalType, JdbcType targetType, Expression expression) throws XQueryException {
        // The assert lists the accepted source kinds but is checked only with assertions enabled;
        // the conversion itself is always a plain cast.
        assert(originalType.isString() || originalType.isNumeric() || originalType.isBoolean());
        addCast(sql, expression, originalType.getCode(), targetType.getCode());
    }

    @Override
    protected void convertToDate(SqlFragment sql, JdbcType originalType, JdbcType targetType, Expression expression) throws XQueryException {
        assert(originalType.isString() || originalType.getCode() == Types.TIMESTAMP || originalType.getCode() == Types.DATE);
        addCast(sql, expression, originalType, targetType);
    }

    @Override
    protected void convertToTime(SqlFragment sql, JdbcType originalType, JdbcType targetType, Expression expression) throws XQueryException {
        assert(originalType.isString() || originalType.getCode() == Types.TIMESTAMP || originalType.getCode() == Types.TIME);
        addCast(sql, expression, originalType, targetType);
    }

    @Override
    protected void convertToDateTime(SqlFragment sql, JdbcType originalType, JdbcType targetType, Expression expression) throws XQueryException {
        assert(originalType.isString() || originalType.getCode() == Types.TIMESTAMP || originalType.getCode() == Types.DATE);
        if(originalType.isString()){
            // The XML Schema dateTime form separates date and time with 'T'; replacing it with a
            // space gives the timestamp text that the SQL cast expects.
            Expression noT = JdbcEscape.REPLACE(expression, new LitGeneric("T"), new LitGeneric(" "));
            _algebraTypeVisitor.typeTreeNewExpressionsOnly(noT);
            addCast(sql, noT, originalType, targetType);
        }else{
            addCast(sql, expression, originalType, targetType);
        }
    }

    /**
     * Unwraps both JdbcType objects to their codes and defers to the int overload.
     */
    private void addCast(SqlFragment sql, Expression expr, JdbcType sourceType, JdbcType targetType) throws XQueryException {
        addCast(sql, expr, sourceType.getCode(), targetType.getCode());
    }


    /**
     * Codes 3001 to 3004 and 4000 are folded into standard java.sql.Types codes; every other code
     * is returned unchanged.
     */
    public int getCodeStandardJdbcOnly(int jdbcType){
        switch (jdbcType){
            case    3001:   return Types.CHAR;
            case    3002: return  Types.VARCHAR;
            case     3003: return  Types.LONGVARCHAR;
            case     3004: return  Types.CLOB;
            case  4000: return  Types.CLOB;
            default:return jdbcType;
        }

    }

    private void addCast(SqlFragment sql, Expression expr, int sourceType, int targetType) throws XQueryException {
        // The codes are normalized first, so the profile lookup and the type switches below only
        // see standard codes.
        sourceType = getCodeStandardJdbcOnly(sourceType);
        targetType = getCodeStandardJdbcOnly(targetType);

        if( (targetType == Types.DECIMAL|| targetType == Types.NUMERIC) && _pragmas.isDecimalCastSet() ){
            DfDecimal ellefenDecimal = new DfDecimal(expr.cloneExpression(), new LitGeneric(_pragmas.getDecimalPrecision()), new LitGeneric(_pragmas.getDecimalScale()));
            _algebraTypeVisitor.typeTreeNewExpressionsOnly(ellefenDecimal);
            sql.append(ellefenDecimal);
            return;
        }else {

            // The profile answer has three states: TRUE means the profile writes the cast, FALSE
            // throws EX0084, and null falls through to the built-in handling.
            Boolean support = _session.sqlProfile.getSupportCast(sourceType, targetType);
            if (support != null){
                if(support) {
                    _session.sqlProfile.appendSQLCast(sql, expr, sourceType, targetType);
                    return;
                }
                else
                    throw new XQueryException("EX0084", ExtractorMessage.Messages, new String[]{JdbcType.decodeTypeCode(sourceType),
                            JdbcType.decodeTypeCode(targetType), _session.configFile.getSQLProfileUri()});

            }else{
                // Between VARCHAR and TIMESTAMP the date-time separator is swapped, a space on the
                // way in and 'T' on the way out, and then the normal CONVERT or CAST still
                // follows.
                if (sourceType == Types.VARCHAR && targetType == Types.TIMESTAMP) {
                    expr = JdbcEscape.REPLACE(expr, new LitGeneric("T"), new LitGeneric(" "));
                    _algebraTypeVisitor.typeTreeNewExpressionsOnly(expr);
                } else if (sourceType == Types.TIMESTAMP && targetType == Types.VARCHAR) {
                    expr = JdbcEscape.REPLACE(expr, new LitGeneric(" "), new LitGeneric("T"));
                    _algebraTypeVisitor.typeTreeNewExpressionsOnly(expr);
                }else if(targetType == Types.VARBINARY && expr.getExpressionKind() == Expression.LIT_GENERIC){
                    LitGeneric literal = (LitGeneric)expr;
                    // literal written out directly as a hexadecimal value
                    if(literal.getLiteralType() == LitGeneric.STRING) {
                        sql.append("0x");
                        appendHexLiteral(sql, literal);
                        return;
                    }
                }
            }

            // The profile option selects the syntax: 8 gives the ODBC-style CONVERT escape, 9
            // gives standard CAST, and any other value throws EX0084.
            switch (_session.sqlProfile.getIntOption(SqlProfileConfig.OPTION_SQL_CONVERTS)){
                case 8: {
                    String dataType = null;
                    switch (targetType){
                        case Types.LONGVARCHAR:
                        case Types.CHAR:
                        case Types.VARCHAR:
                        case 3001:
                        case 3002:
                            dataType = "SQL_VARCHAR";
                            break;
                        case Types.DATE:
                            dataType = "SQL_DATE";
                            break;
                        case Types.TIME:
                            dataType = "SQL_TIME";
                            break;
                        case Types.TIMESTAMP:
                            dataType = "SQL_TIMESTAMP";
                            break;
                        case Types.INTEGER:
                            dataType = "SQL_INTEGER";
                            break;
                        case Types.BIGINT:
                            dataType = "SQL_BIGINT";
                            break;
                        case Types.SMALLINT:
                            dataType = "SQL_SMALLINT";
                            break;
                        case Types.TINYINT:
                            dataType = "SQL_TINYINT";
                            break;
                        case Types.BIT:
                            dataType = "SQL_BIT";
                            break;
                        case Types.DOUBLE:
                            dataType = "SQL_DOUBLE";
                            break;
                        case Types.FLOAT:
                            dataType = "SQL_FLOAT";
                            break;
                        case Types.REAL:
                            dataType = "SQL_REAL";
                            break;
                        case Types.DECIMAL:
                            dataType = "SQL_DECIMAL";
                            break;
                        case Types.NUMERIC:
                            dataType = "SQL_NUMERIC";
                            break;
                        case Types.BOOLEAN:
                            dataType = "SQL_BOOLEAN";
                            break;
                        case Types.BINARY:
                        case Types.LONGVARBINARY:
                        case Types.VARBINARY:
                            dataType = "SQL_VARBINARY";
                            break;
                        default:
                            assert false : "Unsupported jdbcType " +  JdbcType.decodeTypeCode(targetType);
                    }
                    // For example, a VARCHAR target renders as {fn CONVERT(expr,SQL_VARCHAR)}.
                    sql.append("{fn CONVERT(");
                    sql.append(expr);
                    sql.append("," + dataType + ")}");
                    break;
                }
                case 9: {
                    // The profile's type name comes first; the driver factory is asked only when
                    // the profile has none, and the session's factory must be a JdbcSocketFactory
                    // or the cast throws.
                    String dataType = _session.sqlProfile.getSQLDataTypeName(targetType);

                    if (dataType == null) {
                        dataType = ((JdbcSocketFactory) _session.factory).getSupportedDataType(_session, targetType);
                        if(dataType == null)
                            throw new XQueryException("EX0085", ExtractorMessage.Messages, new Object[]{ JdbcType.decodeTypeCode(targetType), _session.configFile.getSQLProfileUri()});
                    }
                    // For example, a target named by the profile renders as CAST(expr AS name).
                    sql.append("CAST(");
                    sql.append(expr);
                    sql.append(" AS " + dataType + ")");
                    break;
                }
                default:
                    throw new XQueryException("EX0084", ExtractorMessage.Messages, new String[]{JdbcType.decodeTypeCode(sourceType),
                            JdbcType.decodeTypeCode(targetType), _session.configFile.getSQLProfileUri()});
            }
        }
    }

    @Override
    public void visit(SqlFragment sql, XfDateTime func) throws XQueryException {
        if(checkFunctionOverridden(sql, func, func.getXQueryFunctionId()))
            return;
        // Argument 0 holds the date and argument 1 holds the time.
        Expression dateExpression = func.getArgument(0);
        Expression timeExpression = func.getArgument(1);
        Expression datePart = null, timePart = null;

        // a literal wrapped in a cast is used as is, anything else is cast to a string
        if (dateExpression.getExpressionKind() == Expression.XF_CAST &&
                ((XfCast) dateExpression).getExpression().getExpressionKind() == Expression.LIT_GENERIC) {
            // The literal inside the cast is used as it stands, so its text goes into the
            // concatenation without the cast around it.
            datePart = ((XfCast) dateExpression).getExpression();
        } else {
            // Any other date argument must be of type DATE and is cast to VARCHAR, so it can be
            // concatenated.
            assert dateExpression.getJdbcType().getCode() == Types.DATE;
            datePart = _session._algebraTools.createCast(dateExpression, Types.VARCHAR);
        }

        if (timeExpression.getExpressionKind() == Expression.XF_CAST &&
                ((XfCast) timeExpression).getExpression().getExpressionKind() == Expression.LIT_GENERIC) {
            timePart = ((XfCast) timeExpression).getExpression();
        } else {
            assert timeExpression.getJdbcType().getCode() == Types.TIME;
            timePart = _session._algebraTools.createCast(timeExpression, Types.VARCHAR);
        }

        // A date part D and a time part T build CONCAT(CONCAT(D,'T'),T), which is the XML Schema
        // dateTime text.
        Expression dateTime = JdbcEscape.CONCAT( JdbcEscape.CONCAT(datePart, new LitGeneric("T")), timePart);
        _algebraTypeVisitor.typeTreeNewExpressionsOnly(dateTime);
        // When the profile has no entry for VARCHAR to TIMESTAMP, addCast replaces the 'T' with a
        // space again before casting.
        addCast(sql, dateTime, Types.VARCHAR, Types.TIMESTAMP);
    }
}
