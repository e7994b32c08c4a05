package com.qualabex.xquery.extractor.sql.oracle;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorPragma;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.algebra.XMLQuery;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpCompare;
import com.qualabex.xquery.extractor.algebra.nodes.BindMarker;
import com.qualabex.xquery.extractor.algebra.nodes.Constants;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.FunAggregate;
import com.qualabex.xquery.extractor.algebra.nodes.LitGeneric;
import com.qualabex.xquery.extractor.algebra.nodes.RenameItem;
import com.qualabex.xquery.extractor.algebra.nodes.SortSpecification;
import com.qualabex.xquery.extractor.algebra.nodes.TableFunction;
import com.qualabex.xquery.extractor.algebra.nodes.UTempTable;
import com.qualabex.xquery.extractor.algebra.nodes.XMLQueryTable;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfDecimal;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfSqlGenericFunction;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfXMLQuery;
import com.qualabex.xquery.extractor.algebra.nodes.functions.JdbcEscape;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCast;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCurrentDate;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCurrentTime;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfDateTime;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfRowNum;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfSubString;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.extractor.sql.generic.SqlGlobalCollection;
import com.qualabex.xquery.util.XQueryException;

import java.sql.Types;
import java.util.List;

/**
 * The Class OracleSqlVisitor is a visitor class that implements the visit
 * methods that write specific SQL language syntax for an Oracle data source.
 */
@SuppressWarnings("boxing")
public class OracleSqlVisitor extends GenericSqlVisitor {

    public OracleSqlVisitor(final ExtractorSession extractorSession) throws XQueryException {
        super(extractorSession);
    }

    /**
     * Create global collection objects that need a global scope and then call
     * parent function to create final SQL statement.
     */
    @Override
    public SqlFragment createSql(final SqlGlobalCollection globalCollection, final Expression expr,
            final ExtractorPragma pragmas) throws XQueryException {

        assert globalCollection != null;
        // The unicode escaping flag is set on the shared global collection before delegating, and
        // super.createSql receives that same collection instance.
        if (pragmas.getUseUnicodeLiterals()) {
            globalCollection.setEscapeUnicodeForStringVariables();
        }

        return super.createSql(globalCollection, expr, pragmas);
    }

    /**
     * Convert to boolean implementation for Oracle datasource.
     *
     * @param sql
     *            the sql
     * @param originalType
     *            the original type
     * @param targetType
     *            the target type
     * @param castToBooleanExpression
     *            the cast to boolean expression
     * @param expression
     *            the expression
     * @throws XQueryException
     *             The exception.
     */
    @Override
    protected void convertToBoolean(final SqlFragment sql, final JdbcType originalType,
            final JdbcType targetType, final boolean castToBooleanExpression, final Expression expression)
            throws XQueryException {

        // Before major version 10, every source type, floating ones included, takes the generic
        // conversion; the NaN-aware test below is only emitted from version 10 on.
        if (_session.databaseMajor < 10) {
            super.convertToBoolean(sql, originalType, targetType, castToBooleanExpression, expression);
            return;
        }

        switch (originalType.getCode()) {
        case Types.DOUBLE:
        case Types.REAL:
        case Types.FLOAT: {
            // The operand is rendered once and that fragment is appended twice into boolexpr,
            // which itself may be appended twice more in the CASE form.
            SqlFragment expr = newSql(expression);

            // any non-zero value, including infinity, evaluates as true
            SqlFragment boolexpr = newSql();
            boolexpr.append(expr);
            boolexpr.append(" != 0");

            // additionally check for NaN, which is a special value for
            // floating point (this is NOT a SQL NULL)
            boolexpr.append(" AND ");
            boolexpr.append(expr);
            boolexpr.append(" IS NOT NAN");

            // When the caller wants a predicate, the bare test is emitted, e.g. "x != 0 AND x IS
            // NOT NAN"; otherwise it is turned into a numeric 1/0 value through CASE.
            if (castToBooleanExpression) {
                sql.append(boolexpr);
            } else {
                sql.append("(CASE WHEN ( ");
                sql.append(boolexpr);
                sql.append(" ) THEN ");
                sql.append("1");

                // For a nullable operand, a NULL x makes both tests unknown, so neither WHEN
                // matches and ELSE NULL keeps the result NULL; x = 0 hits the second WHEN and
                // gives 0. A non-nullable operand needs only ELSE 0.
                if (isNullableExpr(expression)) {
                    sql.append(" WHEN NOT(");
                    sql.append(boolexpr);
                    sql.append(") THEN 0 ELSE NULL ");
                } else {
                    sql.append(" ELSE 0 ");
                }

                sql.append(" END)");
            }
            break;
        }
        default:
            super.convertToBoolean(sql, originalType, targetType, castToBooleanExpression, expression);
            break;
        }
    }

    /**
     * Convert to string implementation for Oracle datasource.
     *
     * @param sql
     *            the sql
     * @param originalType
     *            the original type
     * @param targetType
     *            the target type
     * @param expression
     *            the expression
     * @throws XQueryException
     *             The exception.
     */
    @Override
    protected void convertToString(final SqlFragment sql, final JdbcType originalType, final JdbcType targetType,
            final Expression expression) throws XQueryException {

        // The source expression is rendered once up front and reused by whichever branch below
        // applies.
        SqlFragment expr = newSql(expression);

        int originalTypeCode = originalType.getCode();

        int targetTypeCode = targetType.getCode();
        // Target code 3001 is only expected from string sources on version 9 or later, as the
        // assertions require, and is produced with TO_NCHAR.
        if (targetTypeCode == 3001) {
            assert originalType.isString();
            assert _session.databaseMajor >= 9;
            sql.append("TO_NCHAR(");
            sql.append(expr);
            sql.append(")");
        } else if (originalType.isString()) {
            // Row id strings are cast to a fixed VARCHAR2(40) rather than passed through.
            if (OracleTypeMapper.IsRowId(originalType)) {
                sql.append("CAST(");
                sql.append(expr);
                sql.append(" AS VARCHAR2(40))");
            } else {
                // The switch uses the mapped type, not the raw code: LONGVARCHAR and CLOB go
                // through TO_CHAR, mapped codes 3003 and 3004 through TO_NCHAR, and any other
                // string is passed through unchanged.
                switch (originalType.getMappedType()) {
                case Types.LONGVARCHAR:
                case Types.CLOB:
                    sql.append("TO_CHAR(");
                    sql.append(expr);
                    sql.append(")");
                    break;
                case 3003:
                case 3004:
                    sql.append("TO_NCHAR(");
                    sql.append(expr);
                    sql.append(")");
                    break;
                default:
                    // Only a bind marker gets an explicit CAST AS VARCHAR2(4000), giving the
                    // parameter a declared string type; other string expressions are emitted as
                    // they are.
                    if (expression.getExpressionKind() == Expression.BIND_MARKER) {
                        sql.append("CAST(");
                        sql.append(expr);
                        sql.append(" AS VARCHAR2(4000))");
                    } else {
                        sql.append(expr);
                    }
                }
            }
        } else if (originalType.isBoolean()) {
            // From version 9 the parent's boolean-to-string conversion is used; older versions use
            // DECODE on the numeric 1/0 representation.
            if (_session.databaseMajor >= 9) {
                convertBooleanToString(sql, expression, expr, targetType);
            } else {
                sql.append("DECODE(");
                sql.append(expr);
                sql.append(", 1, 'true'");
                // Nullable input maps 1 to 'true', 0 to 'false' and anything else, NULL included,
                // to NULL; non-nullable input maps everything other than 1 to 'false'.
                if (isNullableExpr(expression)) {
                    sql.append(", 0, 'false', NULL)");
                } else {
                    sql.append(",'false')");
                }
            }
        }
        // Do not remove the S from SYYYY
        else if (Types.DATE == originalTypeCode) {
            // The S element gives the year a sign position; LTRIM strips the leading blank that
            // this position leaves for positive years, while a negative year keeps its minus sign.
            sql.append("LTRIM(TO_CHAR(");
            sql.append(expr);
            sql.append(",'SYYYY-MM-DD'))");
        } else if (Types.TIME == originalTypeCode) {
            sql.append("TO_CHAR(");
            sql.append(expr);
            sql.append(",'HH24:MI:SS')");
        } else if (Types.TIMESTAMP == originalTypeCode) {

            // From version 9 timestamps are rendered in the XML form YYYY-MM-DDTHH:MI:SS by
            // replacing the blank between date and time with T.
            if (_session.databaseMajor >= 9) {
                // The short form keeps whole seconds only; the full form casts to TIMESTAMP(9) so
                // FF9 always prints nine fraction digits, and LTRIM removes the sign blank of
                // SYYYY.
                if (_pragmas.simpleSqlConvertFunctions()) {
                    // use short-form representation for timestamp
                    sql.append("REPLACE(TO_CHAR(");
                    sql.append(expr);
                    sql.append(",'YYYY-MM-DD HH24:MI:SS'),' ','T')");
                } else {
                    sql.append("REPLACE(LTRIM(TO_CHAR(CAST(");
                    sql.append(expr);
                    sql.append(" AS TIMESTAMP(9)),'SYYYY-MM-DD HH24:MI:SS.FF9')),' ','T')");
                }
            } else {
                // Before version 9 only DATE exists, so the T is written as a quoted literal
                // inside the format mask and no fraction is produced.
                sql.append("LTRIM(TO_CHAR(");
                sql.append(expr);
                sql.append(",'SYYYY-MM-DD\"T\"HH24:MI:SS'))");
            }
        } else if (Types.VARBINARY == originalTypeCode) {
            // Variable-length binary becomes its hexadecimal text through RAWTOHEX.
            sql.append("RAWTOHEX(");
            sql.append(expr);
            sql.append(")");
        } else if (Types.LONGVARBINARY == originalTypeCode) {
            // LONGVARBINARY and BLOB cannot be converted to a string here; both raise EX5201 with
            // the source and target types as message arguments.
            throw new XQueryException("EX5201", ExtractorMessage.Messages, new Object[] { originalType, targetType });
        } else if (Types.BLOB == originalTypeCode) {
            throw new XQueryException("EX5201", ExtractorMessage.Messages, new Object[] { originalType, targetType });
        } else {
            // Every remaining source type, such as numbers, is converted with plain TO_CHAR.
            sql.append("TO_CHAR(");
            sql.append(expr);
            sql.append(")");
        }
    }

    /**
     * Maps a JDBC type code to the Oracle column type text used in generated casts and temporary
     * tables. An unknown code only trips the assertion; with assertions disabled the method
     * returns null. The forceNVarchar parameter is reassigned for codes 3001 to 3004 before the
     * shared string branch reads it.
     */
    @Override
    protected String getDataType(final int jdbcType, boolean forceNVarchar) throws XQueryException {

        String type = null;
        switch (jdbcType) {
        case Types.BIT: // we map boolean to bit
        case Types.BOOLEAN:
            type = "NUMBER(1)";
            break;

        case Types.TINYINT:
            type = "NUMBER(3)";
            break;

        case Types.SMALLINT:
            type = "NUMBER(5)";
            break;

        case Types.INTEGER:
            type = "NUMBER(10)";
            break;

        case Types.BIGINT:
            type = " NUMBER(19)";
            break;

        case Types.DECIMAL:
        case Types.NUMERIC:
            // exact type with the configured precision and scale
            int prec = _pragmas.getDecimalPrecision();
            int scale = _pragmas.getDecimalScale();
            type = "NUMBER(" + prec + "," + scale + ")";
            break;

        // Oracle 10 supports both double and single precision
        case Types.REAL:
            type = _pragmas.ora10UseBinaryFloatDouble() && _session.databaseMajor >= 10 ? "BINARY_FLOAT" : "NUMBER";
            break;
        case Types.FLOAT:
        case Types.DOUBLE:
            type = _pragmas.ora10UseBinaryFloatDouble() && _session.databaseMajor >= 10 ? "BINARY_DOUBLE" : "NUMBER";
            break;

        case 3001:
        case 3002:
        case 3003:
        case 3004:
            // Codes 3001 to 3004 force the national character variant and then share the length
            // logic of the ordinary string types.
            forceNVarchar = true;
            // fall through
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.CLOB:
        case 4000:
            int maxVarChar = _pragmas.getVarcharMaxLength();
            if (!forceNVarchar && !_pragmas.getUseUnicodeLiterals()) {
                type = "VARCHAR2(" + (maxVarChar > 4000 ? 4000 : maxVarChar) + ")";
            } else {
                type = "NVARCHAR2(" + (maxVarChar > 2000 ? 2000 : maxVarChar) + ")";
            }
            break;

        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            // All three temporal types map to one column type, TIMESTAMP from version 9 and DATE
            // before it.
            if (_session.databaseMajor >= 9) {
                type = "TIMESTAMP";
            } else {
                // versions before 9 only have the DATE type
                type = "DATE";
            }
            break;

        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BINARY:
        case Types.BLOB:
            int maxVarBinary = _pragmas.getVarcharMaxLength();
            type = "RAW(" + (maxVarBinary > 2000 ? 2000 : maxVarBinary) + ")";
            break;

        default:
            assert (false) : "unknown datatype " + JdbcType.decodeTypeCode(jdbcType);
            break;

        }
        return type;
    }

    @Override
    protected void appendXmlCast(final SqlFragment sql, final Expression arg) throws XQueryException {

        // A NULL literal is emitted as it is; any other argument is wrapped so the value is built
        // into an XMLTYPE.
        if (arg.getExpressionKind() == Expression.LIT_NULL) {
            appendSql(sql, arg);
        } else {
            sql.append("XMLTYPE.CREATEXML(");
            appendSql(sql, arg);
            sql.append(")");
        }
    }

    /**
     * Cast implementation that converts from XMLTYPE to String type
     *
     * @param sql
     *            the sql
     * @param originalType
     *            the original type
     * @param targetType
     *            the target type
     * @param expression
     *            the expression
     * @throws XQueryException
     *             The exception.
     */
    @Override
    protected void convertXMLType(final SqlFragment sql, final JdbcType originalType, final JdbcType targetType,
            final Expression expression) throws XQueryException {

        // Only source type code 4000 is handled here; other callers in this class pass that code
        // explicitly.
        assert (originalType.getCode() == 4000);

        // check that a query which is cast to boolean
        // only uses builtin functions
        switch (targetType.getCode()) {
        // A boolean or bit target requires a DfXMLQuery, and its query is checked with
        // CheckQueryBuiltInFunction against XS_INTEGER; afterwards processing continues below.
        case Types.BOOLEAN:
        case Types.BIT:
            assert expression.getExpressionKind() == Expression.DF_XMLQUERY;
            XMLQuery.CheckQueryBuiltInFunction(_session, ((DfXMLQuery) expression).getXQuery(), BuiltInFunctions.XS_INTEGER);
            break;
        // A TIME target is handled entirely by convertToTime, which for code 4000 calls back here
        // with a VARCHAR target, so the call cannot loop back into this branch.
        case Types.TIME:
            convertToTime(sql, originalType, targetType, expression);
            return;
        }

        // Using extractvalue before Oracle 11
        if (_session.databaseMajor < 11 && targetType.getCode() != 4000) {
            switch (targetType.getCode()) {
            // Bit values go through VARCHAR2(1) first and then to the getDataType result, giving
            // CAST(CAST(EXTRACTVALUE(x, '.') AS VARCHAR2(1)) AS NUMBER(1)).
            case Types.BIT:
                sql.append("CAST(CAST(EXTRACTVALUE(");
                sql.append(expression);
                sql.append(", '.') AS VARCHAR2(1)) AS ");
                String datatype = getDataType(targetType.getCode(), false);
                sql.append(datatype);
                sql.append(")");
                return;

            // Timestamps are parsed from the extracted text with the signed-year, T-separated mask
            // with nine fraction digits.
            case Types.TIMESTAMP:
                sql.append("TO_TIMESTAMP(EXTRACTVALUE(");
                sql.append(expression);
                sql.append(", '.')");
                sql.append(", 'SYYYY-MM-DD\"T\"HH24:MI:SS.FF9')");
                return;

            // Any other target, BOOLEAN included, is cast straight to the getDataType text, e.g.
            // VARCHAR gives CAST(EXTRACTVALUE(x, '.') AS VARCHAR2(n)).
            default:
                sql.append("CAST(EXTRACTVALUE(");
                sql.append(expression);
                sql.append(", '.') AS ");
                datatype = getDataType(targetType.getCode(), false);
                sql.append(datatype);
                sql.append(")");
                return;
            }
        }
        // Reached on version 11 or later, or for a code 4000 target on any version.
        super.convertXMLType(sql, originalType, targetType, expression);
    }

    @Override
    protected void appendExistsXMLQuery(final SqlFragment sql, final boolean notFlag, final DfXMLQuery func)
            throws XQueryException {

        // Before version 11 existence is tested with EXISTSNODE over the XMLQUERY result at path
        // '.', compared with = 1, or with IS NULL when negated.
        if (_session.databaseMajor >= 11) {

            super.appendExistsXMLQuery(sql, notFlag, func);
        } else {
            // XMLQUERY implemented with EXISTSNODE on versions before Oracle 11g

            sql.append("EXISTSNODE(");
            appendXMLFunction(sql, func, "XMLQUERY", "RETURNING CONTENT");
            sql.append(",'.') ");
            sql.append(notFlag ? "IS NULL" : "= 1");
        }
    }

    @Override
    protected void convertToDate(final SqlFragment sql, final JdbcType originalType, final JdbcType targetType,
            final Expression expression) throws XQueryException {

        int originalTypeCode = originalType.getCode();

        // String input must follow the signed-year YYYY-MM-DD mask.
        if (originalType.isString()) {
            sql.append("TO_DATE(");
            sql.append(newSql(expression));
            sql.append(", 'SYYYY-MM-DD')");
        } else if (originalTypeCode == Types.DATE) {
            // DATE values pass through, except that a bind marker gets CAST AS DATE so the
            // parameter has a declared type.
            if (expression.getExpressionKind() == Expression.BIND_MARKER) {
                sql.append("CAST(");
                sql.append(newSql(expression));
                sql.append(" AS DATE)");
            } else {
                sql.append(newSql(expression));
            }
        } else if (originalTypeCode == Types.TIMESTAMP) {
            // remove time component
            sql.append("TO_DATE(TO_CHAR(");
            sql.append(newSql(expression));
            sql.append(",'SYYYY-MM-DD'), 'SYYYY-MM-DD')");
        } else if (originalTypeCode == 4000) {
            sql.append("TO_DATE(");
            // Code 4000 input is first turned into VARCHAR text by convertXMLType and then parsed
            // like a string.
            convertXMLType(sql, originalType, new JdbcType(java.sql.Types.VARCHAR), expression);
            sql.append(", 'SYYYY-MM-DD')");
        } else {
            // Every other source type raises the unsupported cast error.
            throwExceptionUnsupportedCast(originalType, targetType);
        }
    }

    @Override
    protected void convertToDateTime(final SqlFragment sql, final JdbcType originalType, final JdbcType targetType,
            final Expression expression) throws XQueryException {

        // Rendered once here; each branch below appends this fragment.
        SqlFragment expr = newSql(expression);

        int originalTypeCode = originalType.getCode();

        if (originalType.isString()) {
            // Before version 9 strings parse into DATE with whole seconds; later versions parse
            // into TIMESTAMP and accept nine fraction digits with FF9.
            if (_session.databaseMajor < 9) {
                sql.append("TO_DATE(");
                sql.append(expr);
                sql.append(", 'SYYYY-MM-DD\"T\"HH24:MI:SS')");
            } else {
                sql.append("TO_TIMESTAMP(");
                sql.append(expr);
                sql.append(", 'SYYYY-MM-DD\"T\"HH24:MI:SS.FF9')");
            }
        } else if (Types.TIMESTAMP == originalTypeCode || Types.DATE == originalTypeCode) {
            // Timestamps and dates pass through; only a bind marker gets an explicit CAST AS DATE.
            if (expression.getExpressionKind() == Expression.BIND_MARKER) {
                sql.append("CAST(");
                sql.append(expr);
                sql.append(" AS DATE)");
            } else {
                sql.append(expr);
            }
        } else {
            // Any other source type raises the unsupported cast error.
            throwExceptionUnsupportedCast(originalType, targetType);
        }

    }

    @Override
    protected void convertToTime(final SqlFragment sql, final JdbcType originalType, final JdbcType targetType,
            final Expression expression) throws XQueryException {

        SqlFragment expr = newSql(expression);
        int originalTypeCode = originalType.getCode();

        // Strings, timestamps and code 4000 values are rebuilt as time text; TIME values pass
        // through (bind markers cast AS DATE) and every other type raises the unsupported cast
        // error.
        if (!originalType.isString() && Types.TIMESTAMP != originalTypeCode && 4000 != originalTypeCode) {
            if (Types.TIME == originalTypeCode) {
                if (expression.getExpressionKind() == Expression.BIND_MARKER) {
                    sql.append("CAST(");
                    sql.append(expr);
                    sql.append(" AS DATE)");
                } else {
                    sql.append(expr);
                }
            } else {
                throwExceptionUnsupportedCast(originalType, targetType);
            }
        } else {

            // Produces the HH24:MI:SS part of the result: extracted from a timestamp, converted
            // from code 4000 through convertXMLType, or the string itself.
            SqlFragment stringTimeValue = null;
            switch (originalTypeCode) {
            case Types.TIMESTAMP:
                stringTimeValue = newSql("TO_CHAR(");
                stringTimeValue.append(expr);
                stringTimeValue.append(",'HH24:MI:SS')");
                break;

            case 4000:
                // A fresh empty fragment receives the conversion output so that it can be embedded
                // in the concatenation below.
                stringTimeValue = new SqlFragment(this);
                convertXMLType(stringTimeValue, originalType, new JdbcType(java.sql.Types.VARCHAR), expression);
                break;

            default:
                stringTimeValue = expr;
                break;
            }

            // The NULL test is made on the original expression, not on the derived time text.
            boolean addNullTest = isNullableExpr(expression);
            if (addNullTest) {
                sql.append("CASE WHEN ");
                sql.append(expr);
                sql.append(" IS NULL THEN NULL ELSE ");
            }

            // The time text is placed on 1970-01-01; e.g. 13:45:10 becomes {fn concat( '1970-01-01
            // ', '13:45:10')} and is parsed by stringToTimestamp.
            SqlFragment timestampValue = newSql("{fn concat( '1970-01-01 ', ");
            timestampValue.append(stringTimeValue);
            timestampValue.append(")}");

            stringToTimestamp(sql, timestampValue);

            // Closes the CASE opened above so the NULL branch and the parsed value form one
            // expression.
            if (addNullTest) {
                sql.append(" END");
            }
        }
    }

    @Override
    protected void convertNull(final SqlFragment sql, final JdbcType targetType) throws XQueryException {

        // Gives the NULL a type from the target's mapped type family. Numeric, boolean and bit
        // targets become NUMBER, character targets VARCHAR(1), temporal targets DATE, and code 18
        // ROWID; any other mapped type emits an untyped NULL.
        switch (targetType.getMappedType()) {
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.TINYINT:
        case Types.BIGINT:
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.REAL:
        case Types.DOUBLE:
        case Types.BOOLEAN:
        case Types.BIT:
            sql.append("CAST(NULL AS NUMBER)");
            break;

        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.CHAR:
            sql.append("CAST(NULL AS VARCHAR(1))");
            break;

        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            sql.append("CAST(NULL AS DATE)");
            break;

        case 18:
            sql.append("CAST(NULL AS ROWID)");
            break;

        default:
            sql.append("NULL");
            break;
        }
    }

    /**
     * Integer targets are reached through CAST to NUMBER(p), which rounds in Oracle, so
     * non-integer sources are truncated first: 2.7 becomes 2 and -2.7 becomes -2 instead of 3 and
     * -3. Other source types, strings included, are appended unchanged.
     */
    private void appendTruncatedExpression(final SqlFragment sql, final JdbcType originalType,
            final Expression expression) throws XQueryException {
        switch (originalType.getCode()) {
        case Types.DECIMAL:
        case Types.NUMERIC:
        case Types.FLOAT:
        case Types.DOUBLE:
            // Non integer types which need to be truncated
            sql.append("TRUNC(");
            sql.append(expression);
            sql.append(",0)");
            break;
        default:
            sql.append(expression);
        }
    }

    @Override
    protected void convertToNumber(final SqlFragment sql, final JdbcType originalType, final JdbcType targetType,
            final Expression expression) throws XQueryException {

        // Only numeric, string and boolean sources are accepted; anything else raises the
        // unsupported cast error.
        if (!originalType.isNumeric() && !originalType.isString() && !originalType.isBoolean()) {
            throwExceptionUnsupportedCast(originalType, targetType);
        } else {

            // Integer targets use the same precisions as getDataType: NUMBER(3), NUMBER(5),
            // NUMBER(10) and NUMBER(19).
            switch (targetType.getCode()) {
            case Types.TINYINT:
                // cast as number(3) after truncating
                sql.append("CAST(");
                appendTruncatedExpression(sql, originalType, expression);
                sql.append(" AS NUMBER(3))");
                break;

            case Types.SMALLINT:
                // cast as number(5) after truncating
                sql.append("CAST(");
                appendTruncatedExpression(sql, originalType, expression);
                sql.append(" AS NUMBER(5))");
                break;

            case Types.INTEGER:
                // cast as number(10) after truncating
                sql.append("CAST(");
                appendTruncatedExpression(sql, originalType, expression);
                sql.append(" AS NUMBER(10))");
                break;

            case Types.BIGINT:
                // cast as number(19) after truncating
                sql.append("CAST(");
                appendTruncatedExpression(sql, originalType, expression);
                sql.append(" AS NUMBER(19))");
                break;

            case Types.FLOAT:
            case Types.REAL:
                // With binary floats enabled on version 10 or later, FLOAT and REAL use
                // TO_BINARY_FLOAT; otherwise control falls into the DECIMAL case and uses
                // addCastToNumber.
                if (_pragmas.ora10UseBinaryFloatDouble() && _session.databaseMajor >= 10) {
                    sql.append("TO_BINARY_FLOAT(");
                    sql.append(expression);
                    sql.append(")");
                    break;
                }
            case Types.DECIMAL:
            case Types.NUMERIC:
                addCastToNumber(sql, expression);
                break;

            case Types.DOUBLE:
                // DOUBLE likewise uses TO_BINARY_DOUBLE only when enabled on version 10 or later,
                // otherwise the default number conversion.
                if (_pragmas.ora10UseBinaryFloatDouble() && _session.databaseMajor >= 10) {
                    sql.append("TO_BINARY_DOUBLE(");
                    sql.append(expression);
                    sql.append(")");
                    break;
                }
                // fallthrough
            default:
                addCastToNumber(sql, expression);
            }
        }
    }

    /**
     * Picks the general number conversion by position in the tree: if the grandparent of the
     * expression is a DF_XMLQUERY node, the value is cast to NUMBER(38,12), so a value such as 1/3
     * keeps 12 decimal digits; any other position, including an expression with no parent or
     * grandparent, uses TO_NUMBER.
     */
    private void addCastToNumber(final SqlFragment sql, final Expression expression) throws XQueryException {

        // below an XML query, cast to a fixed precision and scale
        if (expression.getFather() != null && expression.getFather().getFather() != null
                && expression.getFather().getFather().getExpressionKind() == Expression.DF_XMLQUERY) {
            sql.append("CAST(");
            sql.append(expression);
            sql.append(" AS NUMBER(38,12))");
        } else {
            sql.append("TO_NUMBER(");
            sql.append(expression);
            sql.append(")");
        }
    }

    @Override
    protected void convertToBinary(final SqlFragment sql, final JdbcType originalType, final JdbcType targetType,
            final Expression expression) throws XQueryException {

        // Only string input can become binary; the text is read as hexadecimal by HEXTORAW.
        if (originalType.isString()) {
            sql.append("HEXTORAW(");
            appendSql(sql, expression);
            sql.append(")");
        } else {
            throwExceptionUnsupportedCast(originalType, targetType);
        }
    }

    @Override
    protected void appendQuotedFunctionName(final SqlFragment sql, final String catalogName, final String schemaName,
            String objectName) {

        // A null or empty catalog or schema is skipped; a catalog is followed by ':' and a schema
        // by '.'.
        if (catalogName != null && catalogName.length() > 0) {
            appendIdentifier(sql, catalogName);
            sql.append(':');
        }

        if (schemaName != null && schemaName.length() > 0) {
            appendIdentifier(sql, schemaName);
            sql.append('.');
        }

        sql.append("\"");

        // After escaping, each dot in the object name closes and reopens the quotes, so pkg.fn is
        // written as "pkg"."fn".
        objectName = EscapeIdentifier(objectName);
        sql.append(objectName.replaceAll("\\.", "\".\""));

        sql.append("\"");
    }

    /**
     * True for major version 11 and later and for exactly version 10.2.
     */
    private boolean oraSupportsXMLQuery() {
        // Only Oracle 11g and 10g.2 supports XMLQuery function
        return _session.databaseMajor >= 11
                || (_session.databaseMajor == 10 && _session.databaseMinor == 2);
    }

    /**
     * Visits the {@code parameter} element and translate it to SQL.
     *
     * @param sql the SqlGenerator handle.
     * @param arg the BindMarker to translate to SQL.
     *
     * @throws XQueryException The exception.
     */
    @Override
    public void visit(final SqlFragment sql, final BindMarker arg) throws XQueryException {

        // The type is read before the marker may be switched to CLOB below, so the branches below
        // test the marker's original type.
        JdbcType argType = arg.getJdbcType();
        // force datatype specification in case of XML types in the
        // runtime values query variable to handle
        // XMLCOL update for JDBC/char tiers
        if (arg.getExternalVariable().getIsXMLCOLUpdateValue()) {
            arg.setJdbcType(new JdbcType(Types.CLOB));
        }

        // A code 4000 marker that is neither directly under an XF_CAST nor an update value is
        // parsed into XML, with XMLPARSE when XMLQuery is supported and XMLTYPE.CREATEXML
        // otherwise.
        if (argType.getCode() == 4000 && arg.getFather().getExpressionKind() != Expression.XF_CAST
                && !arg.getExternalVariable().getIsXMLCOLUpdateValue()) {
            sql.append(oraSupportsXMLQuery() ? "XMLPARSE(CONTENT " : "XMLTYPE.CREATEXML(");
            sql.append(arg, false);
            sql.append(")");
        } else if (arg.getFather().getExpressionKind() == Expression.RENAME_ITEM && isTopProject(arg.getFather().getFather())
                && isStringType(argType)) {
            // handle null character escape.
            sql.append("{fn IFNULL(");
            // This branch applies to string markers renamed directly in the top projection; the
            // value is wrapped in IFNULL(..., NULL), with UNISTR inside it when unicode literals
            // are on and the code is not 4000.
            if (_pragmas.getUseUnicodeLiterals() && argType.getCode() != 4000) {
                sql.append("UNISTR(");
                sql.append(arg, false);
                sql.append(")");
            } else {
                sql.append(arg, false);
            }
            sql.append(", NULL)}");
        } else if (_pragmas.getUseUnicodeLiterals() && isStringType(argType) && argType.getCode() != 4000) {
            // Other string markers are decoded with UNISTR when unicode literals are on; code 4000
            // is excluded here although isStringType counts it as a string.
            sql.append("UNISTR(");
            sql.append(arg, false);
            sql.append(")");
        } else {
            // All other markers, and string markers without unicode literals, use the parent's
            // rendering.
            super.visit(sql, arg);
        }
    }

    /**
     * Wider than isString: CLOB, code 3004 and code 4000 also count as strings for the bind marker
     * checks.
     */
    private boolean isStringType(final JdbcType jdbcType) {
        return jdbcType.isString() || jdbcType.getCode() == Types.CLOB
                || jdbcType.getCode() == 3004 || jdbcType.getCode() == 4000;
    }

    /**
     * <p>Oracle specifics aggregate visitor.</p>
     *
     * {@inheritDoc}
     *
     * @param sql       {@inheritDoc}
     * @param aggregate The aggregate to extract.
     *
     * @throws XQueryException The exception.
     */
    @Override
    public void visit(final SqlFragment sql, final FunAggregate aggregate) throws XQueryException {
        // average over integers uses the native AVG instead of the JDBC escape
        if (aggregate.getOperator() == Constants.AVG && aggregate.getOperand().getJdbcType().isInteger()) {
            Expression operand = aggregate.getOperand();
            sql.append("AVG(");
            // DISTINCT is kept inside the native AVG; other operators and non-integer operands go
            // to the parent.
            if (aggregate.getDistinct()) {
                sql.append("DISTINCT ");
            }
            appendSql(sql, operand);
            sql.append(")");
        } else {
            super.visit(sql, aggregate);
        }
    }

    @Override
    public void visit(final SqlFragment sql, final SortSpecification sort) throws XQueryException {
        // when the null ordering must change, issue the SQL null ordering syntax
        if (needNullWeightChange(sort)) {
            Expression operand = sort.getSortExpression();
            appendSql(sql, operand);
            // A sort direction other than ascending or descending emits no direction keyword
            // before the null ordering.
            switch (sort.getSortDirection()) {
            case Constants.ASCENDING_ORDER:
                sql.append(" ASC");
                break;
            case Constants.DESCENDING_ORDER:
                sql.append(" DESC");
                break;
            }
            // The null placement follows isNullAtStart for this sort key.
            sql.append(isNullAtStart(sort) ? " NULLS FIRST" : " NULLS LAST");
        } else {
            super.visit(sql, sort);
        }
    }

    @Override
    public void visit(final SqlFragment sql, final LitGeneric lit) throws XQueryException {
        // String literals use UNISTR() only when unicode literals are enabled
        // or the literal itself is unicode.
        switch (lit.getLiteralType()) {
        case LitGeneric.DOUBLE: {
            // With binary doubles enabled on version 10 or later, a D suffix makes the literal
            // BINARY_DOUBLE, e.g. 1.5 becomes 1.5D; otherwise the case falls through to the
            // default rendering.
            if (_pragmas.ora10UseBinaryFloatDouble() && _session.databaseMajor >= 10) {
                String value = lit.getValue().toString();
                value += "D";
                sql.append(value);
                break;
            }
            // Fall through...
        }
        default:
            super.visit(sql, lit);
            break;

        case LitGeneric.STRING: {
            // A plain string with unicode literals off and no unicode flag keeps the parent's
            // rendering.
            if (!_pragmas.getUseUnicodeLiterals() && !lit.isUnicode()) {
                super.visit(sql, lit);
                break;
            }
            // on Oracle 10, a plain string literal is used below an XML query
            if (_session.databaseMajor == 10 && lit.getFather() != null
                    && lit.getFather().getExpressionKind() == Expression.DF_XMLQUERY) {
                // On version 10, a string literal whose parent is a DF_XMLQUERY node is emitted as
                // an ordinary quoted literal without UNISTR.
                appendStringLiteral(sql, lit.getValue());
                return;
            }
            sql.append("UNISTR('");
            // Characters are escaped for UNISTR first and single quotes doubled afterwards, so
            // O'Neil is written as UNISTR('O''Neil').
            sql.append(StringEscapeUCS2Chars(lit.getValue()).replaceAll("'", "''"));
            sql.append("')");
            break;
        }
        case LitGeneric.DATE: {
            // convert to JDBC date time format
            sql.append("{ts '");
            sql.append(EscapeLiteral(lit.getValue()));
            sql.append(" 00:00:00'}");
            break;
        }
        case LitGeneric.TIME: {
            // convert to JDBC date time format
            sql.append("{ts '1970-01-01 ");
            sql.append(EscapeLiteral(lit.getValue()));
            sql.append("'}");
            break;
        }
        }
    }

    @Override
    public void visit(final SqlFragment sql, RenameItem item) throws XQueryException {
        // Top-projection columns of code 4000 that are not a NULL literal are returned as CLOB
        // text: XMLSERIALIZE without indentation from version 11, XMLTYPE.GETCLOBVAL before it.
        // The alias is appended as the raw item name.
        if (item.getJdbcType().getCode() == 4000
                && isTopProject(item.getFather())
                && item.getOperand().getExpressionKind() != Expression.LIT_NULL) {
            // serialize XML columns of the top projection to CLOB
            if (this._session.databaseMajor >= 11) {
                sql.append("XMLSERIALIZE(CONTENT ");
                appendSql(sql, item.getOperand());
                sql.append(" AS CLOB NO INDENT) AS ");
                sql.append(item.getName());
            } else {
                sql.append("XMLTYPE.GETCLOBVAL(");
                appendSql(sql, item.getOperand());
                sql.append(") AS ");
                sql.append(item.getName());
            }
        } else {
            super.visit(sql, item);
        }
    }

    /*
     * Comparisons with an empty string literal are translated to length checks.
     */
    @Override
    @SuppressWarnings("fallthrough")
    public void visit(final SqlFragment sql, final BinOpCompare oper) throws XQueryException {
        // An operand counts as empty only if its JDBC type is a string, it is a generic literal of
        // string type and its value equals the empty string.
        Expression leftOperand = oper.getLeftOperand();
        Expression rightOperand = oper.getRightOperand();

        boolean leftOperandIsEmptyString = leftOperand.getJdbcType().isString()
                && leftOperand.getExpressionKind() == Expression.LIT_GENERIC
                && ((LitGeneric) leftOperand).getLiteralType() == LitGeneric.STRING
                && ((LitGeneric) leftOperand).getValue().equals("");
        boolean rightOperandIsEmptyString = rightOperand.getJdbcType().isString()
                && rightOperand.getExpressionKind() == Expression.LIT_GENERIC
                && ((LitGeneric) rightOperand).getLiteralType() == LitGeneric.STRING
                && ((LitGeneric) rightOperand).getValue().equals("");

        // With both sides empty the comparison is constant: equality and the inclusive orders give
        // 1 = 1, the strict orders and inequality give 1 = 0.
        if (leftOperandIsEmptyString && rightOperandIsEmptyString) {
            switch (oper.getOperator()) {
            case Constants.EQ_COMPOP:
            case Constants.GEQ_COMPOP:
            case Constants.LEQ_COMPOP:
                sql.append(" 1 = 1 ");
                break;
            case Constants.GT_COMPOP:
            case Constants.LT_COMPOP:
            case Constants.NEQ_COMPOP:
                sql.append(" 1 = 0 ");
                break;
            default:
                assert (false) : "Unsupported BinOpCompare operator " + oper.getOperator();
            }
        } else if (leftOperandIsEmptyString) {
            // left operand has empty string, we need to check right operand's
            // length as
            // it might be null which is evaluated as empty string.
            SqlFragment right = newSql(rightOperand);

            // With the left side empty, e.g. '' = x becomes LENGTH(x) = 0 and '' < x becomes
            // LENGTH(x) > 0.
            sql.append("LENGTH(");
            sql.append(right);
            switch (oper.getOperator()) {
            case Constants.EQ_COMPOP:
            case Constants.GT_COMPOP:
            case Constants.GEQ_COMPOP:
                sql.append(") = 0");
                break;
            case Constants.LEQ_COMPOP:
            case Constants.LT_COMPOP:
            case Constants.NEQ_COMPOP:
                sql.append(") > 0");
                break;
            default:
                assert (false) : "Unsupported BinOpCompare operator " + oper.getOperator();
            }
        } else if (rightOperandIsEmptyString) {
            // right operand has empty string, we need to check if left operand
            // is an
            // empty string inherently, or is a null value.
            SqlFragment left = newSql(leftOperand);
            // With the right side empty, e.g. x > '' becomes LENGTH(x) > 0 and x <= '' becomes
            // LENGTH(x) = 0.
            sql.append("LENGTH(");
            sql.append(left);

            switch (oper.getOperator()) {
            case Constants.EQ_COMPOP:
            case Constants.LEQ_COMPOP:
            case Constants.LT_COMPOP:
                sql.append(") = 0");
                break;
            case Constants.GT_COMPOP:
            case Constants.GEQ_COMPOP:
            case Constants.NEQ_COMPOP:
                sql.append(") > 0");
                break;
            default:
                assert (false) : "Unsupported BinOpCompare operator " + oper.getOperator();
            }
        } else if (oper.getLeftOperand().getJdbcType().isString() && oper.getRightOperand().getJdbcType().isString()) {
            // Comparisons where both sides are strings use the string comparison builder; any
            // other mix uses the general one.
            constructCompareString(sql, oper.getOperator(), leftOperand, rightOperand);
        } else {
            constructCompareOther(sql, oper.getOperator(), leftOperand, rightOperand);
        }
    }

    /**
     * Construct modulo arithmetic implementation that uses MOD keyword.
     *
     * @param sql
     *            the sql
     * @param operator
     *            the operator
     * @param left
     *            the left
     * @param leftOperand
     *            the left operand
     * @param right
     *            the right
     * @param rightOperand
     *            the right operand
     * @throws XQueryException
     *             The exception.
     */
    @Override
    @SuppressWarnings("fallthrough")
    protected void constructArithmetic(final SqlFragment sql, final int operator, final SqlFragment left,
            final Expression leftOperand, final SqlFragment right, final Expression rightOperand)
            throws XQueryException {
        switch (operator) {
        case Constants.MODULO_ARITHMETICS:
            // overridenArithmetic gets the first chance; when it returns true it has already
            // written the SQL and nothing else is appended.
            if (overridenArithmetic(sql, operator, leftOperand, rightOperand)) {
                return;
            }
            sql.append("{fn MOD(");
            sql.append(left);
            sql.append(", ");
            sql.append(right);
            sql.append(")}");
            break;
        case Constants.INTEGER_DIVIDE_ARITHMETICS:
            if (overridenArithmetic(sql, operator, leftOperand, rightOperand)) {
                return;
            }
            // Integer division truncates the quotient toward zero: 7 by 2 gives TRUNCATE(3.5, 0) =
            // 3 and -7 by 2 gives -3. Other operators go to the parent.
            sql.append("{fn TRUNCATE(");
            sql.append(left);
            sql.append("/");
            sql.append(right);
            sql.append(", 0)}");
            break;
        default:
            super.constructArithmetic(sql, operator, left, leftOperand, right, rightOperand);
            break;
        }
    }


    /**
     * Extracts the XfCurrentDate in to SQL.
     *
     * @param sql  the SqlFragment object to append to.
     * @param func the XfCurrentDate's func object to extract.
     *
     * @throws XQueryException The exception.
     */
    @Override
    public void visit(final SqlFragment sql, final XfCurrentDate func) throws XQueryException {

        // An override registered for the function is written instead and ends the visit.
        if (checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
            return;
        }

        // truncate appropriately using string manipulation
        sql.append("TO_DATE(TO_CHAR({fn NOW()},'SYYYY-MM-DD'), 'SYYYY-MM-DD')");
    }


    /**
     * Extracts the xs:time() value to SQL.
     *
     * @param sql  the SqlFragment object to append to.
     * @param func the XfCurrentTime's func object to extract.
     *
     * @throws XQueryException The exception.
     */
    @Override
    public void visit(final SqlFragment sql, final XfCurrentTime func) throws XQueryException {

        if (checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
            return;
        }

        // Only the time of day of NOW is kept, placed on 1970-01-01 as in the time conversions,
        // e.g. 1970-01-01 13:45:10.
        SqlFragment string = newSql("{fn concat('1970-01-01 ',TO_CHAR({fn NOW()},'HH24:MI:SS'))}");
        stringToTimestamp(sql, string);

    }


    /**
     * Helper method that converts a xs:string to a timestamp.
     *
     * @param result handle to the shared buffer.
     * @param string SqlFragment object.
     */
    private void stringToTimestamp(final SqlFragment result, final SqlFragment string) {
        // The input text must have the form YYYY-MM-DD HH24:MI:SS; from version 9 it becomes a
        // TIMESTAMP whose mask also allows nine fraction digits, and before version 9 a DATE.
        if (_session.databaseMajor < 9) {
            result.append("TO_DATE(");
            result.append(string);
            result.append(", 'SYYYY-MM-DD HH24:MI:SS')");
        } else {
            result.append("TO_TIMESTAMP(");
            result.append(string);
            result.append(", 'SYYYY-MM-DD HH24:MI:SS.FF9')");
        }
    }

    @Override
    public void visit(final SqlFragment sql, final XfDateTime func) throws XQueryException {

        // Argument 0 supplies the date and argument 1 the time; both become text, are joined with
        // a blank and parsed as one timestamp.
        Expression dateExpression = func.getArgument(0);
        Expression timeExpression = func.getArgument(1);
        JdbcType dateType = dateExpression.getJdbcType();
        JdbcType timeType = timeExpression.getJdbcType();
        int dateTypeCode = dateType.getCode();
        int timeTypeCode = timeType.getCode();
        SqlFragment datePart = null;
        SqlFragment timePart = null;

        // If either argument has the null JDBC type the whole result is NULL.
        if (!dateExpression.getJdbcType().isNull() && !timeExpression.getJdbcType().isNull()) {
        
            // A date literal is quoted as a string; a cast of a string keeps the inner string and
            // drops the cast; a DATE is formatted with the signed-year mask. Any other case only
            // trips the assertion and leaves datePart null.
            if (dateExpression.getExpressionKind() == Expression.LIT_GENERIC) {
                assert ((LitGeneric) dateExpression).getLiteralType() == LitGeneric.DATE;
                datePart = newSql();
                appendStringLiteral(datePart, ((LitGeneric) dateExpression).getValue());
            }
            else if (dateExpression.getExpressionKind() == Expression.XF_CAST
                    && ((XfCast)dateExpression).getExpression().getJdbcType().isString()) {
                datePart = newSql(((XfCast)dateExpression).getExpression());
            }
            else if (dateTypeCode == Types.DATE) {
                datePart = newSql("TO_CHAR(");
                appendSql(datePart, dateExpression);
                datePart.append(",'SYYYY-MM-DD')");
            } else {
                assert (false);
            }
    
            // The time part follows the same pattern; TIMESTAMP and TIME values are formatted,
            // with nine fraction digits from version 9 through a TIMESTAMP(9) cast.
            if (timeExpression.getExpressionKind() == Expression.LIT_GENERIC) {
                assert ((LitGeneric) timeExpression).getLiteralType() == LitGeneric.TIME;
                timePart = newSql();
                appendStringLiteral(timePart, ((LitGeneric) timeExpression).getValue());
            }
            else if (timeExpression.getExpressionKind() == Expression.XF_CAST
                    && ((XfCast)timeExpression).getExpression().getJdbcType().isString()) {
                timePart = newSql(((XfCast)timeExpression).getExpression());
            }
            else if (timeTypeCode == Types.TIMESTAMP || timeTypeCode == Types.TIME) {
                
                timePart = newSql("TO_CHAR(");
    
                if (_session.databaseMajor >= 9) {
                    // cast to TIMESTAMP(9) first, so sub-second
                    // formatting uses FF9
                    timePart.append("CAST(");
                    appendSql(timePart, timeExpression);
                    timePart.append(" AS TIMESTAMP(9)),'HH24:MI:SS.FF9')");
                } else {
                    appendSql(timePart, timeExpression);
                    timePart.append(",'HH24:MI:SS')");
                }
    
            } else {
                assert (false);
            }
            
            boolean dateNullable = dateExpression.getJdbcType().getNullable();
            boolean timeNullable = timeExpression.getJdbcType().getNullable();

            SqlFragment stringValue = newSql("");

            // Each nullable part opens its own CASE, so a NULL date or time yields NULL before
            // concatenation.
            if (dateNullable) {
                stringValue.append("CASE WHEN ");
                stringValue.append(datePart);
                stringValue.append(" IS NULL THEN NULL ELSE ");
            }

            if (timeNullable) {
                stringValue.append("CASE WHEN ");
                stringValue.append(timePart);
                stringValue.append(" IS NULL THEN NULL ELSE ");
            }
            // The result is date, blank, time, e.g. {fn concat({fn concat(D, ' ')}, T)}, and the
            // END keywords close the time CASE before the date CASE to match the nesting.
            stringValue.append("{fn concat({fn concat(");
            stringValue.append(datePart);
            stringValue.append(", ' ')}, ");
            stringValue.append(timePart);
            stringValue.append(")}");
            if (timeNullable) {
                stringValue.append("END ");
            }
            if (dateNullable) {
                stringValue.append("END");
            }
    
            stringToTimestamp(sql, stringValue);
        } else {
            // in case of xs:dateTime(null, xx) or xs:dateTime(xx, null)
            // we just want to generate NULL;
            sql.append("NULL");            
        }
    }


    @Override
    protected void buildConcat(final SqlFragment sql, final @SuppressWarnings("rawtypes") List args, int pos)
            throws XQueryException {

        // Builds a right-nested concatenation from pos to the end; three items a, b, c give {fn
        // CONCAT(a,{fn CONCAT(b,c)})}. The list must hold an element at pos.
        if (pos == args.size() - 1) {
            Expression item = (Expression) args.get(pos);
            buildConcatTreatArgument(sql, newSql(item), item);
        } else {

            sql.append("{fn CONCAT(");
            Expression item = (Expression) args.get(pos);
            buildConcatTreatArgument(sql, newSql(item), item);
            sql.append(",");
            buildConcat(sql, args, ++pos);
            sql.append(")}");
        }
    }

    protected void buildConcatTreatArgument(final SqlFragment sql, final SqlFragment test, final Expression testExpr) {
        // for fixed length types, (char(N) and varchar(1))
        // make sure trailing spaces are not trimmed
        if (testExpr.getExpressionKind() == Expression.LIT_NULL) {
            sql.append("NULL");
        } else if (!_pragmas.ignoreTrailingSpaces() && isNullableExpr(testExpr) && testExpr.getJdbcType().isFixedCharacterLength()) {

            sql.append("{fn IFNULL(");
            sql.append(test);
            sql.append(",NULL)}");
        } else {
            sql.append(test);
        }
    }
    
    @Override
    protected Expression translateSubstringArg(final Expression arg) throws XQueryException {
        // non-integer numeric items have to be rounded
        if ((_pragmas.simpleSqlStringFunctions() || arg.getJdbcType().isInteger())) {            
            return arg;
        } else {
            Expression expr = JdbcEscape.ROUND(arg, new LitGeneric(0));
            // The new ROUND node is typed before it is returned, as the caller renders it right
            // away.
            _algebraTypeVisitor.typeTreeNewExpressionsOnly(expr);
            
            return expr; 
        }        
    }

    /**
     * Extracts the xs:substring() value to SQL.
     *
     * @param sql  the SqlFragment object to append to.
     * @param func the XfSubString's func object to extract.
     *
     * @throws XQueryException The exception.
     */
    @Override
    public void visit(final SqlFragment sql, final XfSubString func) throws XQueryException {

        if (checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
            return;
        }

        Expression arg0 = func.getArgument(0);
        // An empty string literal or a NULL literal as source gives '' immediately, with no
        // substring call.
        switch (arg0.getExpressionKind()) {
        case Expression.LIT_GENERIC:
            if (((LitGeneric) arg0).getLiteralType() == LitGeneric.STRING && ((LitGeneric) arg0).getValue().length() == 0) {
                sql.append("''");
                return;
            }
            break;
        case Expression.LIT_NULL:
            sql.append("''");
            return;
        }

        // Under simple string functions the parent's rendering is used with no start index check.
        if (_pragmas.simpleSqlStringFunctions()) {
            super.visit(sql, func);
            return;
        }
        int num = func.getArgumentNumber();
       
        // now test if the starting index is non-positive
        SqlFragment expr = newSql(arg0);
        Expression start = translateSubstringArg(func.getArgument(1));
        // The length argument exists only with three arguments; start and length are appended more
        // than once below, so each is rendered at every use.
        Expression len = num > 2 ? translateSubstringArg(func.getArgument(2)) : null;
        SqlFragment test = newSql();
        test.append("(CASE WHEN ");
        test.append(start);
        test.append(" <= 0 THEN ");

        // per the XQuery spec: for the case where start index is non-positive,
        // take characters from index 1 up to the (rounded) ending index;
        // without a length, return the source string
        if (num > 2) {
            test.append("{fn SUBSTRING(");
            test.append(expr);
            test.append(", 1, ");
            test.append(len);
            test.append(" + ");
            test.append(start);
            test.append(" - 1)}");
        } else {
            test.append(expr);
        }

        // For a positive start the ordinary SUBSTRING is used with the same start and optional
        // length.
        test.append(" ELSE {fn SUBSTRING(");
        test.append(expr);
        assert (num > 1);
        test.append(", ");
        test.append(start);
        if (num > 2) {
            test.append(", ");
            test.append(len);
        }
        test.append(")} END)");

        appendEmptySequenceThenEmptyString(sql, test, arg0);
    }

    /**
     * Gets the empty string based on argument type.
     *
     * @param arg the arg
     * @return the empty string based on argument type
     */
    @Override
    protected Expression getEmptyStringBasedOnArgumentType(final Expression arg) {
        // Codes 3001 and 3002 get an empty literal flagged as unicode, which the string literal
        // visitor then writes through UNISTR.
        int jdbcTypeArg0 = arg.getJdbcType().getCode();
        switch (jdbcTypeArg0) {
        case 3001:
        case 3002:
            LitGeneric retVal = new LitGeneric("");

            // empty values for these types should be Unicode
            retVal.setUnicode(true);
            return retVal;
        default:
            return super.getEmptyStringBasedOnArgumentType(arg);
        }
    }

    /**
     * Extracts the xf:decimal() value to SQL.
     *
     * @param sql  the SqlFragment object to append to.
     * @param func the DfDecimal's func object to extract.
     *
     * @throws XQueryException The exception.
     */
    @Override
    public void visit(final SqlFragment sql, final DfDecimal func) throws XQueryException {

        if (checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
            return;
        }

        // When argument 0 has code 4000, arguments 1 and 2 become the precision and scale of a
        // decimal(p, s) type, e.g. decimal(10, 2).
        if (func.getArgument(0).getJdbcTypeCode() == 4000) {
            SqlFragment datatype = new SqlFragment(this, "decimal(");
            appendSql(datatype, func.getArgument(1));
            datatype.append(", ");
            appendSql(datatype, func.getArgument(2));
            datatype.append(")");
            // From version 11 the XML value is converted with XMLCAST; earlier versions extract
            // its text with EXTRACTVALUE(x, '.') and cast that.
            if (this._session.databaseMajor >= 11) {
                sql.append("XMLCAST(");
                sql.append(func.getArgument(0));
                sql.append(" AS ");
                sql.append(datatype);
                sql.append(")");
            } else {
                sql.append("CAST(EXTRACTVALUE(");
                sql.append(func.getArgument(0));
                sql.append(", '.') AS ");
                sql.append(datatype);
                sql.append(")");
            }
            return;
        }
        super.visit(sql, func);
    }

	@Override
	public void visit(final SqlFragment sql, final DfSqlGenericFunction arg)
			throws XQueryException {
		// JDBC escape functions are always rendered by the parent.
		if (arg.isJdbcEscapeFunction()) {
			super.visit(sql, arg);
			return;
		}
		switch (arg.getBuiltInFunctionId()) {
		// Built-in ids 6 and 7 require version 10.2 or later and fail with EX9007 otherwise; 6
		// wraps its first argument in XMLQUERY, 7 passes all arguments to appendXMLFunction.
		case 6:
			unsupportedBeforeOracle10g2(arg.getFunctionName());
			sql.append("XMLQUERY(");
			appendSql(sql, arg.getArgument(0));
			sql.append(" RETURNING CONTENT)");
			break;

		case 7:
			unsupportedBeforeOracle10g2(arg.getFunctionName());
			appendXMLFunction(sql, arg.getArguments(), "XMLQUERY",
					"RETURNING CONTENT");
			break;

		default:
			super.visit(sql, arg);
		}
	}

	@Override
	public void visit(final SqlFragment sql, final DfXMLQuery arg)
			throws XQueryException {
		// The version check runs before any SQL is appended, so an unsupported version leaves the
		// fragment unchanged.
		unsupportedBeforeOracle10g2("xmlquery");
		appendXMLFunction(sql, arg, "XMLQUERY", "RETURNING CONTENT");
	}

	@Override
	public void visit(final SqlFragment sql, final XMLQueryTable arg)
			throws XQueryException {

		unsupportedBeforeOracle10g2("xmlquery");
		// The XMLTABLE result exposes one XMLTYPE column named COLUMN_VALUE taken from path '.'.
		appendXMLFunction(sql, arg.getQuery(), "XMLTABLE",
				"COLUMNS \"COLUMN_VALUE\" XMLTYPE PATH '.'");
	}

	@Override
	public void visit(final SqlFragment sql, final TableFunction func) throws XQueryException {
		// Built-in id 7 becomes XMLTABLE with no trailing clause after the version check; other
		// ids go to the parent.
		switch (func.getBuiltInFunctionId()) {
		case 7:

			unsupportedBeforeOracle10g2(func.getFunctionName());
			appendXMLFunction(sql, func.getArguments(), "XMLTABLE", "");
			return;

		default:
			super.visit(sql, func);
		}
	}

	private void unsupportedBeforeOracle10g2(final String functionName) throws XQueryException {
		// Throws for major versions below 10 and for 10.0 and 10.1; the message gets the function
		// name and the database name with version.
		if ((_session.databaseMajor < 10) || (_session.databaseMajor == 10 && _session.databaseMinor < 2)) {
			throw new XQueryException("EX9007", ExtractorMessage.Messages,
					new Object[] { functionName, _session.getDatabaseNameWithVersion() });
		}
	}
	
 
	
    @Override
    protected Expression getEmptySequenceThenEmptyString(final Expression test, final Expression nullableExpr)
            throws XQueryException {
        // The test expression is returned unchanged and nullableExpr is not used.
        return test;
    }
 
    
    @Override
    protected boolean canBeEmptyString(final Expression expr) {
    	// Returns false for every expression, whatever its type.
    	return false;
    }


	@Override
	protected void createInsertUTempTableStmt(final List sqlFragmentList, final UTempTable uTempTable, final SqlFragment selectList, final SqlFragment fromClause)
			throws XQueryException {
        // The table is created from the select with ON COMMIT PRESERVE ROWS, so its rows stay for
        // the session after a commit.
        SqlFragment sql = newSql("CREATE GLOBAL TEMPORARY TABLE ");
        appendTempTableName(sql, uTempTable.getName());
        sql.append(" ON COMMIT PRESERVE ROWS AS (");
        sql.append(selectList);
        sql.append(fromClause);
        sql.append(")");
        // The statement is tagged with stage 3 and the temporary table before it is added to the
        // list.
        sql.setExecuteAt(3, uTempTable);
        sqlFragmentList.add(sql); 
	}


	@Override
	protected void createDropUTempTableStmt(final UTempTable utempTable, final List sqlFragmentList) throws XQueryException {
        // truncate before dropping the temporary table
        SqlFragment sql1 = newSql("TRUNCATE TABLE ");
        appendTempTableName(sql1, utempTable.getName());
        sql1.setExecuteAt(4, utempTable);
        SqlFragment sql2 = newSql("DROP TABLE ");
        appendTempTableName(sql2, utempTable.getName());
        sql2.setExecuteAt(4, utempTable);

        sqlFragmentList.add(sql1);
        sqlFragmentList.add(sql2);
	}


	@Override
	public void visit(final SqlFragment sql, final XfRowNum arg) throws XQueryException {
		// Row numbers come from Oracle's ROWNUM pseudocolumn; the argument is not used.
		sql.append("ROWNUM");
	}

    @Override
    protected void appendXMLFunctionArg(final SqlFragment sql, final Expression arg, final LitGeneric varname)
            throws XQueryException {

        // Before version 11, arguments other than code 4000 are wrapped in XMLELEMENT(X, ...),
        // followed by an AS alias when a variable name is given; version 11 or code 4000 uses the
        // parent.
        if (_session.databaseMajor < 11 && arg.getJdbcTypeCode() != 4000) {
            sql.append("XMLELEMENT(X, ");
            appendSql(sql, arg);
            sql.append(")");

            if (varname != null) {
                sql.append(" AS ");
                appendIdentifier(sql, varname.getValue());
            }
        } else {
            super.appendXMLFunctionArg(sql, arg, varname);
        }
    }
}
