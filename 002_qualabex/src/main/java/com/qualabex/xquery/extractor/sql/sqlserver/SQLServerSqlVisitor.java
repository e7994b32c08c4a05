package com.qualabex.xquery.extractor.sql.sqlserver;

import com.qualabex.xquery.expr.SerializeExpressionVisitor;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.algebra.XMLQuery;
import com.qualabex.xquery.extractor.algebra.nodes.AttributeExpression;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpArithmetic;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpCompare;
import com.qualabex.xquery.extractor.algebra.nodes.BindMarker;
import com.qualabex.xquery.extractor.algebra.nodes.Constants;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.IfThenElse;
import com.qualabex.xquery.extractor.algebra.nodes.Join;
import com.qualabex.xquery.extractor.algebra.nodes.LitGeneric;
import com.qualabex.xquery.extractor.algebra.nodes.TableFunction;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpMinus;
import com.qualabex.xquery.extractor.algebra.nodes.XMLQueryTable;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfDecimal;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfSqlGenericFunction;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfXMLQuery;
import com.qualabex.xquery.extractor.algebra.nodes.functions.JdbcEscape;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCurrentDate;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCurrentTime;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfDateTime;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfRowNum;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfSubString;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfSubstringAfter;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfSubstringBefore;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.util.XQueryException;

import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Every override reads server version and settings from the inherited _session and _pragmas
 * fields, so the same node can render differently per connection; anything not handled here is
 * passed to the matching GenericSqlVisitor method.
 */
public class SQLServerSqlVisitor extends GenericSqlVisitor
{
    public static final boolean BUG_TIME_DATATYPE =true;

    public SQLServerSqlVisitor(ExtractorSession session) throws XQueryException
    {
        super(session);
    }

    /*********************************************************************
     * Cast Conversion
     *********************************************************************/
    /**
     * Construct the SQL string conversion fragment.
     * 
     * @param sql SqlFragment in which the fragment will be appended.
     * @param originalType Original type of the casted expression.
     * @param targetType Target type of the cast expression
     * @param expression Expression that is being cast
     * @throws XQueryException
     */
    @Override
    protected void convertToString(SqlFragment sql, JdbcType originalType, JdbcType targetType, Expression expression) 
        throws XQueryException
        {
        // The operand is rendered once into expr, and the branch chosen by the original type wraps
        // it. The target type only picks the SQL type name, char or varchar. Booleans go first,
        // then DATE, TIME and TIMESTAMP, then numeric, string and binary, with a plain CONVERT as
        // the last resort.
        SqlFragment expr = newSql(expression);

        /* Fixed-length and wide character targets convert to char. */
        String sqlType = null;
        switch (targetType.getCode())
        {
        case Types.CHAR :
        case 3001 :
            sqlType = "char";
            break;
        case Types.VARCHAR:
        default:
            sqlType = "varchar";
            break;
        }
        
        String charlength = "";
        if (_pragmas.isVarcharMaxLengthSet())
        {
            charlength = "(" + _pragmas.getVarcharMaxLength() + ")";
        }

        int originalTypeCode = originalType.getCode();
        if (originalType.isBoolean())
        {
            // Boolean operands take the inherited boolean conversion, which receives both the
            // algebra node and its rendered SQL.
            convertBooleanToString(sql, expression, expr, targetType);
        }
        else if (Types.DATE == originalTypeCode)
        {
            // In the conversion, '.' is replaced by '-' due to conforming to XQuery cast to string
            sql.append("REPLACE(CONVERT(");
            sql.append(sqlType);
            sql.append(",");
            sql.append(expr);
            // Style 102 gives the date as yyyy.mm.dd, and REPLACE turns it into yyyy-mm-dd.
            sql.append(", 102),'.','-')");
        }
        else if (Types.TIME == originalTypeCode)
        {
            // This conversion is not locale sensitive
            sql.append("SUBSTRING(CONVERT(");
            sql.append(sqlType);
            sql.append(",");
            sql.append(expr);
            // Style 121 renders 'yyyy-mm-dd hh:mi:ss.mmm', so the time part starts at character
            // 12. Taking up to 25 characters from there keeps 'hh:mi:ss.mmm' and drops the
            // 1970-01-01 date under which times are stored.
            sql.append(",121),12,25)");
        }
        else if (Types.TIMESTAMP == originalTypeCode)
        {
            // 18: literal
            if (isSQS2008OrUp() && 
                    (expression.getExpressionKind() == Expression.LIT_GENERIC)) 
            {
                assert ((LitGeneric)expression).getLiteralType() == LitGeneric.TIMESTAMP;
                // On 2008 or later a timestamp literal needs no CONVERT, because its text is
                // emitted directly as a quoted string in ISO form.
                String value = ((LitGeneric)expression).getValue();
                // 'yyyy-mm-dd hh:mi:ss' becomes 'yyyy-mm-ddThh:mi:ss', the same shape that style
                // 126 produces in the other branch, so literal and computed timestamps convert to
                // the same string form.
                value = value.replace(' ', 'T');
                sql.append('\'');
                // Each single quote in the value is doubled so that the SQL string literal keeps
                // its whole content.
                sql.append(value.replaceAll("'", "''"));
                sql.append('\'');
            }
            else
            {
                sql.append("CONVERT(");
                sql.append(sqlType);
                // The width is 23 because 'yyyy-mm-ddThh:mi:ss.mmm' is 10 + 1 + 8 + 4 = 23
                // characters.
                sql.append("(23),");
                sql.append(expr);
                sql.append(",126)");
            }
        }
        else if (originalType.isNumeric())
        {
            /* Removing trailing spaces is required to comply with the XQuery type conversion rules. */
            sql.append("RTRIM(CONVERT(");
            sql.append(sqlType);
            sql.append("(50),");
            sql.append(expr);
            sql.append("))");
        }
        else if (originalType.isString())
        {
            // String sources are only retyped to varchar, in either the CONVERT form or the CONCAT
            // form chosen by appendStringToVarchar.
            appendStringToVarchar(sql, expr);
        }
        else if (originalType.isBinary())
        {
            // Only BINARY and VARBINARY can become hex text; other binary codes, such as
            // LONGVARBINARY or BLOB, go to throwExceptionUnsupportedCast.
            if ((originalTypeCode != Types.BINARY) && (originalTypeCode != Types.VARBINARY))
            {
                throwExceptionUnsupportedCast(originalType, targetType);
            }
            else
            {
                // fn_varbintohexstr returns text such as '0xab01'. UCASE makes it '0XAB01', and
                // SUBSTRING from position 3 drops the two-character prefix to leave 'AB01', taking
                // at most the varchar maximum length characters.
                SqlFragment toHex = newSql("{fn SUBSTRING({fn UCASE(");
                toHex.append("CONVERT(");
                toHex.append(sqlType);
                toHex.append(charlength);
                toHex.append(",");
                toHex.append("master.dbo.fn_varbintohexstr(");
                toHex.append(expr);
                toHex.append(")");
                toHex.append(")");
                // COLLATE database_default gives the hex string the current database's collation
                // instead of the collation of master, where the helper function lives.
                toHex.append(" COLLATE database_default");
                toHex.append(")}, 3,");
                toHex.append(_pragmas.getVarcharMaxLength());
                toHex.append(")}");

                sql.append(toHex);
            }
        }
        else
        {
            sql.append("CONVERT(");
            sql.append(sqlType);
            sql.append(charlength);
            sql.append(",");
            sql.append(expr);
            sql.append(")");
        }
    }

    /**
     * Construct the SQL numeric conversion fragment.
     * 
     * @param originalType Original type of the casted expression.
     * @param targetType Target type of the cast expression
     * @param expression Expression that is being cast
     * @throws XQueryException
     */
    @Override
    protected void convertToNumber(SqlFragment sql, 
            JdbcType originalType, 
            JdbcType targetType, 
            Expression expression) throws XQueryException
    {
        // Each case opens only "CONVERT(type, ", and the shared tail after the switch appends the
        // operand and the closing parenthesis, so a new case must follow the same pattern. The
        // original type only matters in the error path.
        SqlFragment expr = newSql(expression);
        
        switch (targetType.getCode()) 
        {
        // TINYINT is widened to smallint because SQL Server's tinyint is unsigned and could not
        // hold a negative value such as -5.
        case Types.TINYINT :
            sql.append("CONVERT(smallint, ");
            break;
        case Types.SMALLINT :
            sql.append("CONVERT(smallint, ");
            break;
        case Types.INTEGER :
            sql.append("CONVERT(integer, ");
            break;
        case Types.BIGINT:
            sql.append("CONVERT(bigint, ");
            break;
        case Types.REAL :
            sql.append("CONVERT(real, ");
            break;
        case Types.FLOAT :
        case Types.DOUBLE :
            sql.append("CONVERT(float, ");
            break;
        case Types.NUMERIC :
        case Types.DECIMAL :
            if ( _pragmas.isDecimalCastSet())
            {
                sql.append("CONVERT(decimal(" );
                sql.append(_pragmas.getDecimalPrecision());
                sql.append("," );
                sql.append(_pragmas.getDecimalScale());
                sql.append("), ");
            } 
            else 
            {
                sql.append("CONVERT(decimal, "); 
            }
            break;
            default: 
                throwExceptionUnsupportedCast(originalType, targetType);
        }
        sql.append(expr);
        sql.append(")");
    }

    @Override
    protected void convertToDate(SqlFragment sql, JdbcType originalType, JdbcType targetType,
            Expression expression) throws XQueryException
    {
        // On 2008 or later every source type is sent to CONVERT(DATE, ...) before any type check,
        // so the unsupported-cast path is reached only on older servers. There dates are held as
        // DATETIME at midnight.
        SqlFragment expr = newSql(expression);
        int originalTypeCode = originalType.getCode();
        if (isSQS2008OrUp())
        {
            sql.append("CONVERT(DATE,");
            sql.append(expr);
            sql.append(")");
        }
        else if (originalType.isString())
        {
            sql.append("CONVERT(DATETIME,");
            sql.append(expr);
            sql.append(")");
        }
        else if (originalTypeCode == Types.TIMESTAMP)
        {
            // The timestamp is cut to midnight through text: style 121 gives 'yyyy-mm-dd
            // hh:mi:ss.mmm', the first 10 characters keep 'yyyy-mm-dd', and ' 00:00:00' is
            // appended before converting back with style 121.
            sql.append("CONVERT(DATETIME, SUBSTRING(CONVERT(VARCHAR,");
            sql.append(expr);
            sql.append(",121),1,10) + ' 00:00:00',121)");
        }

        else if (originalTypeCode == Types.DATE)
        {
            // A DATE source already has the target representation, so it is appended unchanged.
            sql.append(expr);
        }
        else
        {
            throwExceptionUnsupportedCast(originalType, targetType);
        }
    }

    @Override
    protected void convertToDateTime(SqlFragment sql, JdbcType originalType, JdbcType targetType,
                                Expression expression) throws XQueryException
    {         
        // Only strings are actually converted: they become DATETIME2 on 2008 or later and DATETIME
        // before that. TIMESTAMP and DATE sources are emitted as they are, and all other types go
        // to throwExceptionUnsupportedCast.
        SqlFragment expr = newSql(expression);
        
        int originalTypeCode = originalType.getCode();
        if (originalType.isString())
        {
            String dataType = isSQS2008OrUp() ? "DATETIME2" : "DATETIME";
            sql.append("CONVERT(");
            sql.append(dataType);
            sql.append(",");
            sql.append(expr);
            sql.append(")");
        }
        else if ((originalTypeCode == Types.TIMESTAMP) || (originalTypeCode == Types.DATE))
        {
            sql.append(expr);
        }
        else
        {
            throwExceptionUnsupportedCast(originalType, targetType);
        }
    }

    @Override
    protected void convertToTime(SqlFragment sql, JdbcType originalType, JdbcType targetType,
                                Expression expression) throws XQueryException
    {
        SqlFragment expr = newSql(expression);
        int originalTypeCode = originalType.getCode();
        if (isSQS2008OrUp())
        {
        }
        // Both strings and timestamps are reduced to time text and then anchored on 1970-01-01. A
        // string source is assumed to already hold time text that style 121 can parse after the
        // date prefix.
        if (originalType.isString() || (originalTypeCode == Types.TIMESTAMP))
        {
            SqlFragment stringTimeValue = null;
            if (originalTypeCode == Types.TIMESTAMP)
            {
                stringTimeValue = newSql("SUBSTRING(CONVERT(VARCHAR,");
                stringTimeValue.append(expr);
                // Characters 12 to 23 of the style 121 text are 'hh:mi:ss.mmm', the time part of
                // the timestamp.
                stringTimeValue.append(",121),12,12)");
            }
            else
            {
                stringTimeValue = expr;
            }

            // The date 1970-01-01 is the same one used by the TIME literal and by the current-time
            // translation, so times from all three paths share one date part and can be compared
            // with each other.
            sql.append("CONVERT(DATETIME, '1970-01-01 ' + ");
            sql.append(stringTimeValue);
            sql.append(",121)");
        }
        else if (originalTypeCode == Types.TIME)
        {
            sql.append(expr);
        }
        else
        {
            throwExceptionUnsupportedCast(originalType, targetType);
        }
    }   
    
    @Override
    protected void convertXMLType(SqlFragment sql, JdbcType originalType, 
            JdbcType targetType, Expression expression) 
        throws XQueryException
    {
        // Handles only XML sources, code 4000. An XML target is re-cast as XML; any other target
        // goes through the value() method with the SQL type name from getDataType, for example
        // .value('.[1]', 'INTEGER') for an INTEGER target.
        assert originalType.getCode() == 4000;
        
        if ( targetType.getCode() == 4000 )
        {
            sql.append("CAST(");
            sql.append(expression);
            sql.append(" AS XML)");
        }
        else 
        {
            // Cast to the target data type during the retrieval.
            String datatype = getDataType(targetType.getCode(), false);
            addXMLCast(sql, expression, datatype);
        }
    }

    /**
     * Chooses between two forms of value(). An xmlquery function node has its own query rebuilt
     * with value instead of query; any other XML expression gets value() with the path '.[1]'. The
     * datatype string goes inside quotes and is not escaped.
     */
    private void addXMLCast(SqlFragment sql, Expression expression,
            String datatype) throws XQueryException {
        // 140: xml query function
        if (expression.getExpressionKind() == Expression.DF_XMLQUERY)
        {
            assert _session.databaseMajor >= 9;

            // The query must return a single item
            XMLQuery.CheckQueryReturnsOne(((DfXMLQuery)expression).getXQuery() );

            // The extra argument yields "<xml>.value('<query>', 'INTEGER')" when datatype is
            // INTEGER.
            xmlQueryCreateQuery(sql, (DfXMLQuery)expression, "value", ", '"+ datatype +"'" );
        }
        else
        {
            sql.append(expression);
            // The path '.[1]' selects the first item of the XML value so that value() is given a
            // single node.
            sql.append(".value('.[1]', '");
            sql.append(datatype);
            sql.append("')");
        }
    }    


    @Override
    public void visit(SqlFragment sql, DfDecimal func) throws XQueryException
    {
        // A user override of the function wins first. Only an XML first argument is handled here,
        // and every other argument type gets the generic decimal translation.
        if ( checkFunctionOverridden(sql, func, func.getXQueryFunctionId()) )
        {
            return;
        }

        // XML arguments are converted through the value() method
        if ( func.getArgument(0).getJdbcTypeCode() == 4000)
        {
            // The type name is built from the SQL text of arguments 1 and 2: for 10 and 2 it reads
            // 'decimal(10, 2)'. That text is then embedded inside the quoted type argument of
            // value().
            SqlFragment datatype = new SqlFragment(this, "decimal(" );
            appendSql(datatype, func.getArgument(1));
            datatype.append(", ");
            appendSql(datatype, func.getArgument(2));
            datatype.append(")");
            addXMLCast(sql, func.getArgument(0), datatype.getSqlString());
            return;
        }

        super.visit(sql, func);
    }


    /**
     * Writes "<context>.<functionName>('<query>'<extrArgs>)" and returns the query text. The
     * context is argument 0. The query is used as serialized when there are no further arguments;
     * otherwise its external variables are replaced by sql:column or sql:variable references built
     * from the argument pairs.
     */
    protected String xmlQueryCreateQuery(SqlFragment sql, DfXMLQuery function, String functionName, String extrArgs) throws XQueryException {
        // Generates <xml>.<functionName>('<query>'[extrArgs])
        List args = function.getArguments();
        String query = null;

        // Without arguments the context is an empty XML value, so the query runs against no
        // document.
        if ( args == null || args.isEmpty() ) 
        {
            // context item '.'
            sql.append("(SELECT cast('' as XML))");
        }
        else
        {
            appendSql(sql, (Expression)args.get(0));
        }
        sql.append(".");

        sql.append(functionName);
        sql.append("(");

        // A list with just the context, or with nothing, has no external variables to substitute,
        // so the pre-serialized XQuery is used.
        if ( args == null || args.size() <= 1 )
        {
            query = function.getSerializedXQuery();
        }
        else
        {
            // Remaining arguments come in pairs: SQL expression, variable name
            HashMap extToSQLReference = new HashMap(args.size());
            // The list holds the context followed by pairs, so its size is odd. For [ctx, expr,
            // 'v'] the size is 3 and the loop runs once with i = 1.
            assert (args.size()%2 == 1);

            for (int i = 1, maxI = args.size(); i < maxI; i+=2)
            {
                // paramVarName - the name used in the XQuery statement
                String varName = ((LitGeneric) args.get(i+1)).getValue();
                Expression arg = (Expression)args.get(i);
                String argSql = null;

                switch (arg.getExpressionKind())
                {
                case Expression.ATTRIBUTE_EXPRESSION: // attribute
                {
                    AttributeExpression attr = (AttributeExpression) arg;
                    Expression underlyingExpr =  attr.getUnderlyingExpr(); 
                    // 32: table column
                    if ( underlyingExpr.getExpressionKind()==Expression.TEMP_TABLE_ATTRIBUTE )
                    {
                        // An attribute backed by a temporary table column is referenced by its
                        // rendered SQL name.
                        SqlFragment attrSql = newSql(attr);
                        argSql = "sql:column(\""+ attrSql.getSqlString() + 
                        "\")";
                    }
                    else
                    {
                        // Other attributes are referenced as instance.column: table instance T
                        // with column C gives sql:column("T.C").
                        argSql = "sql:column(\""+ attr.getTableInstance().getName() + "." + attr.getName() +
                        "\")";
                    }
                    break;
                }

                case Expression.BIND_MARKER: // bind marker
                {
                    BindMarker bindMarker = (BindMarker)arg;
                    String extVarName = bindMarker.getExternalVariable().getVarName();
                    // The T-SQL variable is declared only once per external variable name, since
                    // the prolog is shared and declaring the same @name twice is an error. For
                    // variable x of INTEGER type the prolog gains "declare @x INTEGER; set @x =
                    // <bind marker>;".
                    if ( !prologContainsExtVar(extVarName) ) {
                        SqlFragment prologSql = new SqlFragment(this);
                        prologSql.append("declare @"+ extVarName + " ");
                        prologSql.append(getDataType(bindMarker.getJdbcTypeCode(), false));
                        prologSql.append(";");

                        // Statements in the prolog are separated by a line break in pretty mode
                        // and by a space otherwise.
                        prologSql.append(_pragmas.prettySql() ? SqlConstants.EOL : " ");
                        prologSql.append("set @"+ extVarName + " = ");
                        prologSql.append(bindMarker);
                        prologSql.append(";");
                        prologSql.append(_pragmas.prettySql() ? SqlConstants.EOL : " ");

                        addToProlog(prologSql);
                    }
                    // Inside the XQuery the bind value is reached through the declared T-SQL
                    // variable rather than through the marker itself.
                    argSql = "sql:variable(\"@"+ extVarName + "\")";
                    break;
                }

                default:
                {
                    // Any other expression is substituted as its raw SQL text directly into the
                    // XQuery.
                    SqlFragment attrSql = newSql(arg);
                    argSql = attrSql.getSqlString();
                    break;
                }
                } // switch

                // If two pairs use the same variable name, the later pair replaces the earlier one
                // in the map.
                extToSQLReference.put(varName, argSql);                    
            }



            // Serializes the query replacing external variables by their SQL references
            class SQLServerXQueryExpressionVisitor extends SerializeExpressionVisitor {
                /**
                 * Maps an XQuery variable local name to its SQL reference text; create sets it
                 * before serializing, and visit reads it.
                 */
                private HashMap _extToSQLReference;

                @Override
                public void visit(VarName expression) throws XQueryException {
                    // The lookup uses only the local part of the variable name, so any prefix is
                    // ignored. A variable without a mapping is serialized as usual.
                    Object external = _extToSQLReference.get(expression.getName().getLocalPart());
                    if(external != null) {
                        b.append((String)external);
                    }
                    else {
                        super.visit(expression);
                    }
                }

                /**
                 * Return an XQuery fragment from the given XQuery tree.*/
                public String create(com.qualabex.xquery.expr.Expression expr, HashMap hm) throws XQueryException {
                    // The map has to be in place before toString walks the tree, because
                    // visit(VarName) reads it.
                    _extToSQLReference = hm;
                    return toString(expr, false, true, false);
                }
            };

            SQLServerXQueryExpressionVisitor queryVisitor = new SQLServerXQueryExpressionVisitor();
            query = queryVisitor.create(function.getXQuery(), extToSQLReference);
        }

        // Wrapping the query in a LitGeneric makes it go through the literal visit and come out as
        // a quoted SQL string.
        sql.append(new LitGeneric(query));

        // The query, exist and nodes callers pass null here; value passes the target type.
        if (extrArgs != null ) sql.append( extrArgs );

        sql.append(")");

        return query;
    }
    
    /**
     * Returns the declared T-SQL type name used for prolog variables and value() targets. DATE,
     * TIME and TIMESTAMP on 2008 or later return directly, and the other cases fall through to the
     * shared return.
     */
    @Override
    protected String getDataType( int jdbcType, boolean forceNVarchar ) throws XQueryException
    {
        String type = null;
        
        switch (jdbcType)
        {
        case Types.BIT:
        case Types.BOOLEAN:
            type = "BIT";
            break;
            
        case Types.TINYINT:
        case Types.SMALLINT:
            type = "SMALLINT";
            break;
            
        case Types.BIGINT:
            type = "BIGINT";
            break;
      
        case Types.INTEGER:
            type="INTEGER";
            break;
            
        case Types.REAL:
            type="REAL";
            break;
            
        case Types.FLOAT:
        case Types.DOUBLE:
            type="FLOAT";
            break;
            
        case Types.DECIMAL:
        case Types.NUMERIC:
            {
                int prec = _pragmas.getDecimalPrecision();
                int scale = _pragmas.getDecimalScale();
                type = "DECIMAL(" + prec + "," + scale + ")";
            }
            break;
            
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
        {
            int maxVarBinary = _pragmas.getVarcharMaxLength();
            type="VARBINARY(" +
            ((maxVarBinary > 2000) ? 2000 : maxVarBinary)
            + ")";
        }
        break;
        
        case 3001:
        case 3002:
        case 3003:
        case 3004:
            // These four codes force the national form and then fall through into the character
            // cases.
            forceNVarchar = true;
            // fall through
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.CLOB:
        case 4000:
        {
            int maxVarChar = _pragmas.getVarcharMaxLength();
            if (forceNVarchar || _pragmas.getUseUnicodeLiterals())
            {
                type="NVARCHAR(" + // up to 4000
                ((maxVarChar > 2000) ? 2000 : maxVarChar)
                + ")";
            }
            else
            {
                type="VARCHAR(" + // up to 8000
                ((maxVarChar > 4000) ? 4000 : maxVarChar)
                + ")";
            }
        }
        break;
        
        case Types.DATE:
            if (isSQS2008OrUp()) { 
                return "DATE";
            } else {
                return "DATETIME"; 
            }
    
        case Types.TIME:
            if (isSQS2008OrUp()) { 
            }
            // TIME maps to DATETIME on every version, matching how casts, literals and the current
            // time anchor times on 1970-01-01.
            return "DATETIME";
            
        case Types.TIMESTAMP:
            if (isSQS2008OrUp()) { 
                return "DATETIME2";
            }
            type="DATETIME";
            break;
            
        default:
        {
            // With assertions disabled an unknown code leaves type null, so the method returns
            // null.
            assert false : "Unknown type " +
            JdbcType.decodeTypeCode(jdbcType);
        }
        }
        
        return type;
    }
    
    protected boolean isSQSNodesColumn(AttributeExpression arg) throws XQueryException
    {
        // Walks down a chain of nested attribute expressions and reports true only when the
        // innermost one is a column of an xml nodes() table. A null anywhere in the chain gives
        // false.
        Expression underlyingExpr = arg.getUnderlyingExpr();
        // Walk down nested attribute expressions (kind 3) to the underlying expression.
        while (underlyingExpr != null
                && underlyingExpr.getExpressionKind() == Expression.ATTRIBUTE_EXPRESSION)
        {
            underlyingExpr = ((AttributeExpression)underlyingExpr).getUnderlyingExpr();
        }
        // 142: xml nodes function
        if ((underlyingExpr != null)
                && (underlyingExpr.getExpressionKind() == Expression.XMLQUERYTABLE_ATTRIBUTE))
        {    
            return true;
        }
        return false;
    }    

    /**
     * Append the given attribute expression to the sql buffer. 
     * The SQL Server dialect adds .query() at the end of columns from the nodes function.
     *  
     * @param sql The sql buffer to append to
     * @param arg The attribute expression
     * @exception XQueryException Thrown when it is not possible to create valid SQL from the given expression.
     */
    @Override
    public void visit(SqlFragment sql, AttributeExpression arg) throws XQueryException
    {
        // The column wildcard "*" must never reach this method.
        assert !arg.getName().equals("*");

        if (arg.getFather() != null && arg.getFather().getExpressionKind() == Expression.RENAME_ITEM)
        {
            // Columns from the nodes() table function are compared as XML
            if (isSQSNodesColumn(arg))
            {
                super.visit(sql, arg);
                // A column produced by nodes() cannot be returned on its own, so .query('.') turns
                // the node into an XML value. This is done only when the attribute sits directly
                // under a rename item.
                sql.append(".query('.')");
                return;
            }
        }
        super.visit(sql, arg);
    }
    
    @Override
    public void visit(SqlFragment sql, TableFunction func) throws XQueryException
    {
        // Built-in id 5 renders as "arg0.nodes(arg1)" and is rejected on version 8. Any other
        // table function is written as its quoted name followed by the arguments, separated by
        // commas.
        List args = func.getArguments();
        
        switch (func.getBuiltInFunctionId())
        {
            case 5: // nodes()
                {
                    unsupportedSqlServer2000(func.getFunctionName());
                    appendSql(sql, (Expression)args.get(0));
                    sql.append(".nodes(");
                    appendSql(sql, (Expression)args.get(1));
                    sql.append(")");
                    break;
                }
            default:
                {
                    appendQuotedFunctionName(sql, 
                            func.getCatalogName(), 
                            func.getSchemaName(), 
                            func.getFunctionName());
                    
                    sql.append("(");
                    
                    if ( args != null && !args.isEmpty())
                    {
                        for (int i=0, maxI=args.size(); i<maxI; ++i)
                        {
                            Expression arg = (Expression)args.get(i);
                            
                            /* SQL Server 2000 only accepts constant table function arguments */
                            switch (arg.getExpressionKind())
                            {
                            // Literals, booleans and NULL count as constants and pass the version
                            // 8 check.
                            case Expression.LIT_BOOLEAN:
                            case Expression.LIT_GENERIC:
                            case Expression.LIT_NULL:
                                break;
                            case Expression.UN_OP_MINUS: // unary minus
                                // A minus applied to a literal, such as -5, also counts as a
                                // constant; a minus applied to anything else falls through to the
                                // check.
                                if ( ((UnOpMinus)arg).getOperand().getExpressionKind() == Expression.LIT_GENERIC )
                                {
                                    break;
                                }
                                // fall through
                            default:
                                // On major version 8 or below any non-constant argument raises
                                // EX9006, which reports the line and column of the source XQuery
                                // expression.
                                if (_session.databaseMajor <= 8)
                                {
                                    com.qualabex.xquery.expr.Expression xExpr = arg.getXExpression();
                                    // -1 stands in for the line and column when the algebra node
                                    // has no source XQuery expression.
                                    Integer errorLine = new Integer(xExpr == null ? -1 : xExpr.getLineNumber()); 
                                    Integer errorColumn = new Integer(xExpr == null ? -1 : xExpr.getColumnNumber()); 
                                    throw new XQueryException("EX9006", ExtractorMessage.Messages,
                                            new Object[] {errorLine,errorColumn});
                                    
                                }
                            } // switch
                            if ( i > 0 )
                            {
                                sql.append(",");
                            }
                            appendSql(sql, arg);
                        }
                    }
                    sql.append(")");
                    break;
                }
        }
    }
    
    @Override
    protected void appendExistsXMLQuery(SqlFragment sql, boolean notFlag, DfXMLQuery func) throws XQueryException
    {
        // exist() returns 1 when the query finds anything, so the test is "= 1", or "= 0" when
        // notFlag asks for the negation.
        unsupportedSqlServer2000(func.getFunctionName());
        xmlQueryCreateQuery(sql, func, "exist", null);
        
        sql.append(" = ");
        sql.append(notFlag ? "0" : "1");
    }
    
    /**
     * @see com.qualabex.xquery.extractor.sql.generic.GenericSqlVisitor#visit(com.qualabex.xquery.extractor.sql.generic.SqlFragment, com.qualabex.xquery.extractor.algebra.nodes.LitGeneric)
     */
    @Override
    public void visit(SqlFragment sql, LitGeneric lit) throws XQueryException
    {
        // Before 2008 every DATE and TIME literal becomes an ODBC timestamp escape; from 2008 only
        // TIME literals do, and DATE literals use the generic translation. A time literal
        // '10:15:00' becomes {ts '1970-01-01 10:15:00'}.
        if (!isSQS2008OrUp() || (lit.getLiteralType()==LitGeneric.TIME)) {
            switch (lit.getLiteralType())
            {
            case LitGeneric.DATE: // date
                sql.append("{ts '");
                sql.append(lit.getValue().replaceAll("'", "''"));
                // Use a valid time component, as it is dropped by sql server
                // anyway
                sql.append(" 00:00:00'}");
                break;
            case LitGeneric.TIME: // time
                // There is no time literal, so use a timestamp on 1970-01-01.
                sql.append("{ts '1970-01-01 ");
                sql.append(lit.getValue().replaceAll("'", "''"));
                sql.append("'}");
                break;
            default:
                super.visit(sql, lit);    
            }
        } else {
            super.visit(sql, lit);
        }
    }

    @Override
    public void visit(SqlFragment sql, Join join) throws XQueryException 
    {
        // On 2005 or later an operand that uses attributes of another operand must be joined with
        // CROSS APPLY, because a comma-separated FROM list cannot see its neighbours.
        if (_session.databaseMajor < 9) {
            // CROSS APPLY is not available before SQL Server 2005
            super.visit(sql, join);
            return;
        }

        List oprndList = join.getOperandList();
        // find maxOprndReferingOtherOprnd
        int maxOprndReferingOtherOprnd = 0;
        // Leaves the index of the last operand whose referred-attribute set is not empty. When
        // only operand 0 has such references the index stays 0 and the generic join is used.
        for (int i = 0, maxI = oprndList.size(); i < maxI; i++) {

            Expression operand = (Expression) oprndList.get(i);

            Set currReferedAttrsList = operand.getReferredAttributes();

            if (currReferedAttrsList != null
                    && !currReferedAttrsList.isEmpty()) {
                maxOprndReferingOtherOprnd = i;
            }
        }

        // no operand refers to another one
        if (maxOprndReferingOtherOprnd == 0) {
            super.visit(sql, join);
            return;
        }

        // else use WHERE conditions & CROSS APPLY

        increaseIndent("FROM ");

        for (int i = 0, operandCount = oprndList.size(); i < operandCount; ++i) {
            Expression operand = (Expression) oprndList.get(i);

            // append COMMA or CROSS APPLY
            if (i > 0) {
                // Every operand from 1 up to and including that index is joined with CROSS APPLY,
                // and the rest with commas. With four operands and index 2 the output is "A CROSS
                // APPLY B CROSS APPLY C, D".
                if (maxOprndReferingOtherOprnd >= i) {
                    appendNewLineIfPrettySql(sql);
                    sql.append("CROSS APPLY ");
                } else {
                    sql.append(",");
                    appendNewLineIfPrettySql(sql);
                }
            }
            appendSql(sql, operand);
        }
        // Restores the indentation raised before the operand loop.
        decreaseIndent("FROM ");

        // WHERE [AND]
        List predicateList = join.getPredicateList();
        // With no predicates no WHERE clause is written; otherwise they are joined with AND.
        if (predicateList != null && !predicateList.isEmpty()) {
            appendNewLine(sql);
            addSeparatedList(sql, "WHERE ", join.getPredicateList(),
                    " AND");
        }
    }
    
    @Override
    protected void strCmpAddLengthTest(SqlFragment sql, SqlFragment sqlExpr, Expression expr) throws XQueryException {
        // DATALENGTH counts bytes, trailing spaces included, unlike LEN. After conversion to
        // nvarchar each character takes 2 bytes, so 'ab ' measures 6 and an empty string measures
        // 0.
        sql.append("DATALENGTH(CONVERT(nvarchar(4000),");
        sql.append(sqlExpr);
        sql.append("))");
    }

    
    //- < Numeric Operators > --------------------------------------------------------------------
    
    /**
     * Translates the binary arithmetic expression and appends it to the sql buffer.
     * Changes the translation when the operation is a division between integers (in SqlServer "/" means
     * integer division in these cases) so the left operand is cast to decimal.
     * @param sql The sql buffer to append to.
     * @param oper The binary arithmetic operator expression to translate.
     * @exception The XQueryException might be thrown.
     */
   @Override
   public void visit(SqlFragment sql, BinOpArithmetic oper) throws XQueryException
   {
       Expression leftOperand = oper.getLeftOperand();
       Expression rightOperand = oper.getRightOperand();
       
       SqlFragment left, right;
       
       left = null;
       
       // Add bracket if contain arithmetic.
       right = newSqlContainArithmetic(rightOperand);
               
       int operator = oper.getOperator();
       
       // Both operands must be integers to trigger the conversion. 7 / 2 would then give integer
       // 3; with the left side as decimal it gives 3.5.
       if (operator == Constants.DIVIDE_ARITHMETICS 
           && leftOperand.getJdbcType().isInteger()  
           && rightOperand.getJdbcType().isInteger())
       {
           left = newSql();
           typeConvert(left, leftOperand, new JdbcType(Types.INTEGER), new JdbcType(Types.DECIMAL));
       }
       else
       {
           // In every other case the left operand is rendered like the right one, with brackets
           // when it contains arithmetic.
           left = newSqlContainArithmetic(leftOperand);
       }
       
       constructArithmetic(sql, oper.getOperator(), left, leftOperand, right, rightOperand);
   }
   
   /**
     * Use ANSI concat and support arbitrary number of arguments by using nested {fn CONCAT( ) } functions.
     * 
     * @see com.qualabex.xquery.extractor.sql.generic.GenericSqlVisitor#buildConcat(com.qualabex.xquery.extractor.sql.generic.SqlFragment, java.util.List, int)
     */
    @Override
    protected void buildConcat(SqlFragment sql, List args, int pos) throws XQueryException {
        // Nests right-to-left from pos, so [a, b, c] becomes {fn CONCAT(a,{fn CONCAT(b,c)})} and a
        // single argument is emitted with no CONCAT at all. pos must index an existing argument.
        if(pos == args.size() - 1) {
            // We are at the last concatenated expression from the argument 
            // list. No need to enclose the expr in an {fn CONCAT()} function.
            Expression item = (Expression)args.get(pos);
            buildConcatTreatArgument(sql, newSql(item), item);
        }
        else {
            sql.append("{fn CONCAT(");
            Expression item = (Expression)args.get(pos);
            buildConcatTreatArgument(sql, newSql(item), item);
            sql.append(",");
            pos++;
            buildConcat(sql, args, pos);
            sql.append(")}");
        }
    }
    
    protected void buildConcatTreatArgument(SqlFragment sql, SqlFragment test, Expression nullableExpr)
    throws XQueryException
    {
        if ( nullableExpr.getExpressionKind() == Expression.LIT_NULL )
        {
            // Translated as an empty string.
            sql.append("''");
        }
        else 
        {
            if ( !_pragmas.simpleSqlStringFunctions() && isNullableExpr(nullableExpr) )
            {
                sql.append("{fn IFNULL(");
                if ( !_pragmas.ignoreTrailingSpaces() &&
                        nullableExpr.getJdbcType().isFixedCharacterLength() )
                {
                    appendStringToVarchar(sql, test);
                } else {
                    sql.append(test); 
                }
                sql.append(", ''");
                sql.append(")}");
            }
            else
            {
                // known not to be null
                sql.append(test);
            }
        }
    }

    @Override
    public void visit(SqlFragment sql, XfSubString func)
    throws XQueryException
    {
        // kind of optimization
        if ( func.getArgument(0).getExpressionKind() == Expression.LIT_NULL )
        {
            sql.append("''");
            return;
        }
        if ( checkFunctionOverridden(sql, func, func.getXQueryFunctionId()) )
        {
            return;
        }
        int num = func.getArgumentNumber();
        if (_pragmas.simpleSqlStringFunctions() || num == 2)
        {
            super.visit(sql, func);
        } else {
            // else branch handles 3 argument case
            assert num == 3;

            SqlFragment test = newSql();
            Expression arg0 = func.getArgument(0);
            SqlFragment string = newSql(arg0);
            Expression start = translateSubstringArg(func.getArgument(1));
            Expression length = translateSubstringArg(func.getArgument(2));

            // A length below 1 yields an empty string
            if ( _session.databaseMajor == 8 )
            {
                // For version 8 a CASE expression returns '' for any length below 1 and calls
                // SUBSTRING only otherwise.
                test.append("CASE WHEN ");
                test.append(length);
                test.append(" < 1 THEN '' ELSE ");

                test.append("{fn SUBSTRING(");

                test.append(string);
                test.append(", ");
                test.append(start);
                test.append(", ");
                test.append(length);

                test.append(")} END");

                appendEmptySequenceThenEmptyString(sql, test, arg0);
            }
            else
            {
                test.append("{fn SUBSTRING(");

                test.append(string);
                test.append(", ");
                test.append(start);
                // Later versions clamp the length instead, so a length of -2 becomes 0 and
                // SUBSTRING returns ''. The length expression appears twice in the output.
                test.append(", CASE WHEN ");
                test.append(length);
                test.append(" >= 1 THEN ");

                test.append(length);
                test.append(" ELSE 0 END)}");

                appendEmptySequenceThenEmptyString(sql, test, arg0);
            }
        }
    }

    @Override
    public void visit(SqlFragment sql, XfSubstringBefore func) throws XQueryException
    {
        // generic translation for SQL Server 2000
        if (_session.databaseMajor == 8) {
            super.visit(sql, func);
            return;
        }
        if ( checkFunctionOverridden(sql, func, func.getXQueryFunctionId()) )
        {
            return;
        }

        // Builds the result as an algebra tree instead of SQL text. LOCATE finds the second
        // argument inside the first: for 'abcde' and 'cd' it gives 3, and LEFT takes 2 characters
        // to give 'ab'. When not found the length is 0 and the result is ''. Each argument use
        // gets its own clone, so no node is shared between two places in the tree.
        Expression arg0 = func.getArgument(0);
        Expression arg1 = func.getArgument(1);
        Expression locate = JdbcEscape.LOCATE(
                arg1.cloneExpression(), 
                arg0.cloneExpression());

        // LEFT(arg0, CASE WHEN locate > 0 THEN locate - 1 ELSE 0 END)
        Expression test = JdbcEscape.LEFT(arg0.cloneExpression(),
                new IfThenElse(
                        new BinOpCompare(
                                Constants.GT_COMPOP, 
                                locate, 
                                new LitGeneric(0)),
                                new BinOpArithmetic(Constants.MINUS_ARITHMETICS, locate.cloneExpression(), new LitGeneric(1)),
                                new LitGeneric(0)));
        // The new nodes need JDBC types before rendering, because visits such as the arithmetic
        // one read operand types.
        _algebraTypeVisitor.typeTreeNewExpressionsOnly(test);

        appendEmptySequenceThenEmptyString(sql, test, arg0);

    }

    /* Sql Server 2005 has row_number()
     * @see com.qualabex.xquery.extractor.sql.generic.GenericSqlVisitor#visit(com.qualabex.xquery.extractor.sql.generic.SqlFragment, com.qualabex.xquery.extractor.algebra.nodes.functions.XfRowNum)
     */
    @Override
    public void visit(SqlFragment sql, XfRowNum arg) throws XQueryException
    {
        assert (_session.databaseMajor >= 9);
        // ROW_NUMBER requires an ORDER BY, and ordering by a constant numbers the rows in whatever
        // order the server produces them.
        sql.append("ROW_NUMBER() OVER (ORDER BY upper(''))");
    }

    @Override
    public void visit(SqlFragment sql, XfSubstringAfter func) throws XQueryException {
        // generic translation for SQL Server 2000
        if (_session.databaseMajor == 8) {
            super.visit(sql, func);
            return;
        }
        if ( checkFunctionOverridden(sql, func, func.getXQueryFunctionId()) )
        {
            return;
        }

        Expression arg0 = func.getArgument(0);
        Expression arg1 = func.getArgument(1);

        Expression test = null;
        Expression nullTest = !_pragmas.simpleSqlStringFunctions()?  
                getEmptyTest(arg1) : null;

                // The start is the match position plus the length of the second argument: 'abcde'
                // after 'bc' gives 2 + 2 = 4, then 'de'. When there is no match the start is 8000,
                // past the end of any shorter string, so SUBSTRING yields ''.
                Expression locate = JdbcEscape.LOCATE(
                        arg1.cloneExpression(), 
                        arg0.cloneExpression());
                // CASE WHEN locate > 0 THEN locate + length(arg1) ELSE 8000 END
                Expression startExpr = new IfThenElse(
                        new BinOpCompare(
                                Constants.GT_COMPOP, 
                                locate.cloneExpression(), 
                                new LitGeneric(0)),
                                new BinOpArithmetic(Constants.PLUS_ARITHMETICS, 
                                        locate, 
                                        JdbcEscape.LENGTH(arg1.cloneExpression())),
                                new LitGeneric(8000)
                                        );
                _algebraTypeVisitor.typeTreeNewExpressionsOnly(startExpr);

                // SUBSTRING is built with two arguments; when it is rendered through
                // appendJdbcEscape with two arguments, a length is added there.
                test = JdbcEscape.SUBSTRING(arg0.cloneExpression(), startExpr);

                if ( nullTest != null )
                {
                    // empty arg1 returns arg0
                    test = new IfThenElse(nullTest, arg0.cloneExpression(), test);
                }

                appendEmptySequenceThenEmptyString(sql, test, arg0);
    }


    /* (non-Javadoc)
     * @see 
     * com.qualabex.xquery.extractor.sql.generic.GenericSqlVisitor#appendJdbcEscape(com.qualabex.xquery.extractor.sql.generic.SqlFragment, int, java.util.List)
     */

    @Override
    protected void appendJdbcEscape(SqlFragment sql, int escape, List arguments) throws XQueryException
    {
        switch (escape)
        {
        case 7: // length
        {
            // The length of a NULL literal is written as 0 instead of calling the function.
            Expression arg0 = (Expression)arguments.get(0);
            if (arg0.getExpressionKind() == Expression.LIT_NULL)
            {
                sql.append("0");
                return;
            }
        }
        break;
        case 8: // substring
        {
            // add the length argument if missing
            if (arguments.size() == 2)
            {
                // This adds to the caller's list, so the length argument stays in that list after
                // the call. It comes from getSubstring2ArgsLenghtParam.
                arguments.add(getSubstring2ArgsLenghtParam((Expression) arguments.get(0)));
            }
            Expression arg0 = (Expression) arguments.get(0);
            if (arg0.getExpressionKind() == Expression.LIT_NULL)
            {
                // The substring of a NULL literal is rendered as an empty string literal.
                sql.append(new LitGeneric(""));
                return;
            }
        }
        break;
        default:
            break;
        }

        // other conditions where escape is handled by the generic method
        super.appendJdbcEscape(sql, escape, arguments);
    }

    private boolean isSQS2008OrUp() 
    {
        // Major version 10 or higher counts as 2008 or later.
        return _session.databaseMajor >= 10;
    }


    // #### BEGIN CURRENT_DATE ####
    @Override
    public void visit(SqlFragment sql, XfCurrentDate func) throws XQueryException
    {

        // A user override wins first. On 2008 or later the date is a DATE; before that the current
        // timestamp is cut to 'yyyy-mm-dd 00:00:00' through its style 121 text, as in
        // convertToDate.
        if ( checkFunctionOverridden(sql, func, func.getXQueryFunctionId()) )
        {
            return;
        }

        if ( isSQS2008OrUp() )
        { 
            sql.append("CONVERT(DATE, {fn CURRENT_TIMESTAMP()})");
            return;
        }
        sql.append("CONVERT(DATETIME, (SUBSTRING(CONVERT(VARCHAR, {fn CURRENT_TIMESTAMP()}, 121), 1, 10) + ' 00:00:00' ), 121)");
    }

    // #### END CURRENT_DATE ###

    // #### BEGIN CURRENT_TIME ####
    @Override
    public void visit(SqlFragment sql, XfCurrentTime func) throws XQueryException
    {

        if ( checkFunctionOverridden(sql, func, func.getXQueryFunctionId()) )
        {
            return;
        }

        if ( isSQS2008OrUp() )
        {
        }

        // Takes characters 12 to 23, 'hh:mi:ss.mmm', of the style 121 timestamp text and places
        // them on 1970-01-01, on every version.
        sql.append("CONVERT(DATETIME, ('1970-01-01 ' + SUBSTRING(CONVERT(VARCHAR, {fn CURRENT_TIMESTAMP()}, 121), 12, 12)), 121)");
    }
    // #### END CURRENT_TIME ####

    @Override
    public void visit(SqlFragment sql, final XfDateTime func) throws XQueryException
    {
        // Joins a date part and a time part as text and converts 'yyyy-mm-dd hh:mi:ss.mmm' back
        // with style 121.
        Expression dateExpression = func.getArgument(0);
        Expression timeExpression = func.getArgument(1);
        JdbcType dateType = dateExpression.getJdbcType();
        JdbcType timeType = timeExpression.getJdbcType();
        int dateTypeCode = dateType.getCode();
        int timeTypeCode = timeType.getCode();
        SqlFragment datePart = null, timePart = null;
        
        // Catch NULLs (type code 0)
        if ( dateTypeCode == 0
                || timeTypeCode == 0 )
        {
            // Type code 0 marks a NULL argument, and either one gives a NULL that is typed as
            // DATETIME.
            sql.append("CONVERT(DATETIME,NULL)");
            return;
        }

        if ( dateExpression.getExpressionKind() == Expression.LIT_GENERIC )
        {
            datePart = newSql("'");
            // Literal values are used as their escaped text without conversion, so the literal
            // must already be in a form that style 121 accepts.
            datePart.append(EscapeLiteral(((LitGeneric)dateExpression).getValue()));
            datePart.append("'");
        }
        else if ( dateTypeCode == Types.DATE || dateTypeCode == Types.TIMESTAMP )
        {
            datePart = newSql("SUBSTRING(CONVERT(VARCHAR,");
            appendSql(datePart, dateExpression);
            // The first 10 characters of the style 121 text are the date.
            datePart.append(",121),1,10)");
        }
        else
        {
            assert false;
        }

        if ( timeExpression.getExpressionKind() == Expression.LIT_GENERIC )
        {
            timePart = newSql("'");
            timePart.append(EscapeLiteral(((LitGeneric)timeExpression).getValue()));
            timePart.append("'");
        }
        else if ( timeTypeCode == Types.TIMESTAMP || timeTypeCode == Types.TIME )
        {
            timePart = newSql("SUBSTRING(CONVERT(VARCHAR,");
            appendSql(timePart, timeExpression);
            // Characters 12 to 23 of the style 121 text are the time.
            timePart.append(",121),12,12)");
        }
        else
        {
            assert false;
        }
        sql.append("CONVERT(DATETIME, ");
        // date ADDEND
        sql.append(datePart);
        sql.append(" + ' ' + ");
        // time ADDEND

        sql.append(timePart);

        sql.append(",121)");
    }

    @Override
    public void visit(SqlFragment sql, DfSqlGenericFunction func) throws XQueryException
    {
        // JDBC escape functions keep the generic translation. Ids 1 to 4 map to the XML methods
        // query on an empty XML value, query, value and exist, each rejected on version 8, and
        // their arguments' SQL text is written in as it is. Other ids go to the superclass.
        if (func.isJdbcEscapeFunction())
        {
            super.visit(sql, func);
            return;
        }
        switch (func.getBuiltInFunctionId())
        {
        case 1:
        {
            unsupportedSqlServer2000(func.getFunctionName());
            // Id 1 has no XML argument of its own, so its query runs against an empty XML value.
            sql.append("cast('' as XML).query(");
            appendSql(sql, func.getArgument(0));
            sql.append(")");
            break;
        }
        case 2:
        {
            unsupportedSqlServer2000(func.getFunctionName());
            appendSql(sql, func.getArgument(0));
            sql.append(".query(");
            appendSql(sql, func.getArgument(1));
            sql.append(")");
            break;
        }
        case 3:
        {
            unsupportedSqlServer2000(func.getFunctionName());
            appendSql(sql, func.getArgument(0));
            sql.append(".value(");
            appendSql(sql, func.getArgument(1));
            sql.append(",");
            appendSql(sql, func.getArgument(2));
            sql.append(")");
            break;
        }
        case 4:
        {
            unsupportedSqlServer2000(func.getFunctionName());
            appendSql(sql, func.getArgument(0));
            sql.append(".exist(");
            appendSql(sql , func.getArgument(1));
            sql.append(")");
            break;
        }
        default:
            super.visit(sql, func);
        } // switch
    }

    @Override
    public void visit(SqlFragment sql, DfXMLQuery arg) throws XQueryException
    {
        unsupportedSqlServer2000("ellefen-sa:xmlquery");
        // The xmlquery function becomes the query() method on its context.
        xmlQueryCreateQuery(sql, arg, "query", null);
    }



    @Override
    public void visit(SqlFragment sql, XMLQueryTable arg) throws XQueryException
    {
        unsupportedSqlServer2000("ellefen-sa:xmlquery");
        // An xmlquery table becomes a nodes() call built from its wrapped query, for use in FROM.
        xmlQueryCreateQuery(sql, arg.getQuery(), "nodes", null);
    }

    private void unsupportedSqlServer2000(String functionName) throws XQueryException
    {
        // Only major version 8 is rejected; any other version passes. EX9007 carries the function
        // name and the database name with version.
        if (_session.databaseMajor ==8)
        {
            throw new XQueryException("EX9007", 
                    ExtractorMessage.Messages, 
                    new Object[] {functionName, _session.getDatabaseNameWithVersion()});
        }
    }




    @Override
    public void visit(SqlFragment sql, JdbcEscape jdbcEscape) throws XQueryException
    {
        // 1: IFNULL
        if (jdbcEscape.getJdbcEscape() != 1)
        {
            super.visit(sql, jdbcEscape);
            return;
        }

        sql.append("{fn IFNULL(");
        Expression aArg0 = jdbcEscape.getArgument(0);
        SqlFragment sqlArg0 = newSql(aArg0);
        if ( !_pragmas.ignoreTrailingSpaces() && 
                aArg0.getJdbcType().isFixedCharacterLength()  )
        {
            appendStringToVarchar(sql, sqlArg0);
        } else {
            sql.append(sqlArg0);
        }
        sql.append(",");
        appendSql(sql, jdbcEscape.getArgument(1));
        sql.append(")}");
    }

    private void appendStringToVarchar(SqlFragment sql, SqlFragment charColumn)    
    throws XQueryException{
        // Two ways to get a varchar. The simple form is CONVERT(VARCHAR(n), x), or
        // CONVERT(VARCHAR, x) with the server's default length when no maximum is set. The other
        // form concatenates with an empty VARCHAR(1), so the result takes the varchar type with no
        // length to choose.
        if (_pragmas.simpleSqlConvertFunctions()) { 
            sql.append("CONVERT(VARCHAR");
            if (_pragmas.isVarcharMaxLengthSet()) sql.append("("+_pragmas.getVarcharMaxLength()+")");
            sql.append(", ");
            sql.append(charColumn);
            sql.append(")");
        } else {
            sql.append("{fn CONCAT(");
            sql.append(charColumn);
            sql.append(", CONVERT(VARCHAR(1),''))}");
        }
    }

    /*
     * @see com.qualabex.xquery.extractor.sql.generic.GenericSqlVisitor#appendStringLength(java.lang.String)
     */
    @Override
    protected void appendStringLength(SqlFragment sql, SqlFragment expression ) {
        if (!_pragmas.simpleSqlStringFunctions())
            // len does not count trailing spaces, add a '.' to compensate
            sql.append("(len(");
        else 
            sql.append("len(");

        // For 'ab  ' with two trailing spaces, len('ab  .') is 5 and subtracting 1 gives 4, the
        // full length.
        sql.append(expression);
        if (!_pragmas.simpleSqlStringFunctions())
            sql.append(" + '.' ) - 1)");
        else 
            sql.append(")");
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.extractor.sql.generic.GenericSqlVisitor#getSubstring2ArgsLenghtParam(com.qualabex.xquery.extractor.algebra.nodes.Expression)
     */
    @Override
    protected LitGeneric getSubstring2ArgsLenghtParam(Expression expr) throws XQueryException
    {
        assert (_pragmas.isVarcharMaxLengthSet());
        // The length is the varchar maximum, halved for national character types: 8000 becomes
        // 4000. A null expression or type keeps the full value.
        int length = _pragmas.getVarcharMaxLength();
        if (expr!=null) {
            JdbcType type = expr.getJdbcType();
            // halve the length for national character sets
            if (type != null && type.isNCharacterSet()) {
                length = length/2;
            }
        }
        return new LitGeneric(length);
    }



    /**
     * Appends the test, replacing a null result by an empty string when the
     * expression is nullable.
     * @throws XQueryException 
     */
    @Override
    protected void appendEmptySequenceThenEmptyString(SqlFragment sql,
            SqlFragment test,  Expression nullableExpr, boolean thenClause)
    throws XQueryException
    {
        boolean needCastToVarChar = thenClause && 
        _session.databaseMajor == 8 
        && nullableExpr.getJdbcType().isFixedCharacterLength();
        if ( nullableExpr.getExpressionKind() == Expression.LIT_NULL )
        {
            sql.append("''");
        }
        else 
        {
            if ( !_pragmas.simpleSqlStringFunctions() && isNullableExpr(nullableExpr) )
            {
                sql.append("{fn IFNULL(");
                if ( needCastToVarChar ){
                    appendStringToVarchar(sql, test);
                } else {
                    sql.append(test);
                }
                sql.append(", '')}");
            }
            else
            {
                // known not to be null
                if(needCastToVarChar) {
                    appendStringToVarchar(sql, test);
                } else {
                    sql.append(test);
                }
            }
        }
    }

    @Override
    protected void appendTempTableName(SqlFragment sql, String name) {
        // global temporary table
        sql.append("##");
        // A name 'tmp' becomes '##tmp'. The double hash makes the table visible to other
        // connections, not just the one that created it.
        sql.append(name);
    }

}
