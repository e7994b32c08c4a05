package com.qualabex.xquery.extractor.sql.db2.zos;

import com.qualabex.xquery.extractor.ExtractorPragma;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpArithmetic;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpMerge;
import com.qualabex.xquery.extractor.algebra.nodes.BindMarker;
import com.qualabex.xquery.extractor.algebra.nodes.Constants;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.LitGeneric;
import com.qualabex.xquery.extractor.algebra.nodes.RenameItem;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpMinus;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpProject;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfDecimal;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCast;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfEndsWith;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.db2.DB2SqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.extractor.sql.generic.SqlGlobalCollection;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.List;

public class DB2zOSSqlVisitor extends DB2SqlVisitor {
  public DB2zOSSqlVisitor(ExtractorSession session) throws XQueryException {
    super(session);
  }

  @Override
  public SqlFragment createSql(SqlGlobalCollection globalCollection, Expression expr, ExtractorPragma pragmas)
          throws XQueryException {
    // Inlining entries are keyed by expression nodes of the statement just built, so they are
    // dropped only after the whole statement is generated and cannot leak into the next one.
    SqlFragment retVal = super.createSql(globalCollection, expr, pragmas);
    _functionInlining.clear();
    return retVal;
  }

  /**
   * In DB2 for z/OS, division may cause truncation of precision.
   * So integer left operands are cast to DECIMAL for this operator.
   */
  @Override
  public void visit(SqlFragment sql, BinOpArithmetic oper) throws XQueryException {
    Expression leftOperand = oper.getLeftOperand();
    Expression rightOperand = oper.getRightOperand();
    SqlFragment left = newSqlContainArithmetic(leftOperand);
    SqlFragment right = newSqlContainArithmetic(rightOperand);
    JdbcType leftType = leftOperand.getJdbcType();
    JdbcType rightType = rightOperand.getJdbcType();
    int operator = oper.getOperator();
    // Stays true only when the left operand is a literal or a negated literal; the right operand
    // is then widened to match.
    boolean castRightOperand = true;
    // Applies only to division with an integer left operand whose right operand has type code 3 or
    // 2 or is an integer; other operators pass through unchanged.
    if (operator == Constants.DIVIDE_ARITHMETICS && leftType.isInteger() &&
            (rightType.getCode() == 3
                    || rightType.getCode() == 2
                    || rightType.isInteger())
            ) {
      SqlFragment newleft = newSql();
      newleft.append("CAST(");
      newleft.append(left);
      newleft.append(" AS DECIMAL(");
      if (leftOperand.getExpressionKind() == Expression.LIT_GENERIC) {
        // Precision is the literal's text length, e.g. literal "12345" becomes CAST(12345 AS
        // DECIMAL(5,0)).
        int operandlen = ((LitGeneric) leftOperand).getValue().length();
        newleft.append(operandlen);
        newleft.append(",0))");
      }
      else if (leftOperand.getExpressionKind() == Expression.UN_OP_MINUS &&
              ((UnOpMinus) leftOperand).getOperand().getExpressionKind() == Expression.LIT_GENERIC) {
        LitGeneric lg = (LitGeneric) ((UnOpMinus) leftOperand).getOperand();
        // The minus sign is not counted, since only the inner literal's text is measured: for -7
        // the literal "7" gives DECIMAL(1,0).
        int operandlen = lg.getValue().length();
        newleft.append(operandlen);
        newleft.append(",0))");
      }
      else {
        // A non-literal left operand gets a fixed DECIMAL(10,0), and the right operand is then
        // left as it is.
        newleft.append("10,0))");
        castRightOperand = false;
      }
      left = newleft;

      if (castRightOperand) {
        SqlFragment newright = newSql();
        newright.append("CAST(");
        newright.append(right);
        newright.append(" AS DECIMAL(25,");
        int scal = rightType.getScale();
        // A negative scale is replaced by 15, e.g. scale -1 gives CAST(right AS DECIMAL(25,15)).
        scal = scal < 0 ? 15 : scal;
        newright.append(scal);
        newright.append("))");
        right = newright;
      }
    }
    constructArithmetic(sql, oper.getOperator(), left, leftOperand, right, rightOperand);
  }

  /**
   * dfp:decimal(arg0 as xs:double?, p as xs:unsignedInt, s as xs:unsignedInt) as xs:decimal?
   */
  @Override
  public void visit(SqlFragment sql, DfDecimal func) throws XQueryException {
    if (checkFunctionOverridden(sql, func, func.getXQueryFunctionId()))
      return;

    if (_pragmas.simpleSqlConvertFunctions()) {
      super.visit(sql, func);
      return;
    }

    SqlFragment p = newSql(func.getArgument(1));
    // Both precision and scale must render as plain integer text; anything else makes
    // Integer.parseInt throw NumberFormatException.
    int precval = Integer.parseInt(p.getSqlStmt().toString());
    // A precision of 0 is replaced by 31 for the inner cast only.
    precval = precval == 0 ? 31 : precval;
    SqlFragment s = newSql(func.getArgument(2));
    int scaleval = Integer.parseInt(s.getSqlStmt().toString());
    // The inner cast keeps one extra digit of precision and scale before ROUND to s digits. With
    // p=10 and s=2 this gives CAST({fn ROUND(CAST(x AS DECIMAL(11,3)), 2)} AS DECIMAL(10,2)).
    sql.append("CAST ( {fn ROUND( CAST (");
    appendSql(sql, func.getArgument(0));
    sql.append(" AS DECIMAL( ");
    sql.append(precval + 1);
    sql.append(", ");
    sql.append(scaleval + 1);
    sql.append(")), ");
    sql.append(s);
    sql.append(")} AS DECIMAL( ");
    sql.append(p);
    sql.append(", ");
    sql.append(s);
    sql.append("))");
  }

  @Override
  public void visit(SqlFragment sql, BindMarker arg) throws XQueryException {
    Expression father = arg.getFather();
    // A marker that is already the operand of a cast to its own type code is left to the default
    // rendering, so it is not cast twice.
    if (father != null && father.getExpressionKind() == Expression.XF_CAST
            && ((XfCast) father).getTargetType().
            getCode() == arg.getJdbcTypeCode()) {
      super.visit(sql, arg);
      return;
    }
    JdbcType theType = arg.getJdbcType();
    switch (theType.getCode()) {
      // Markers of type code -5 are written as CAST(marker AS INTEGER); all other codes use the
      // DB2 rendering.
      case -5:
        sql.append("CAST(");
        sql.append(arg, false);
        sql.append(" AS INTEGER)");
        break;
      default:
        super.visit(sql, arg);
    }
  }

  /**
   * Convert to Boolean
   * for some cases need a special handling in DB2
   */
  @Override
  protected void convertToBoolean(SqlFragment sql, JdbcType originalType, JdbcType targetType, boolean castToBooleanExpression, Expression expression) throws XQueryException {
    SqlFragment expr = newSql(expression);
    SqlFragment boolexpr = newSql();

    // Numeric values are true when non-zero. String values are true only when equal to 'true' or
    // '1', and any other text is false.
    if (originalType.isNumeric()) {
      boolexpr.append("(");
      boolexpr.append(expr);
      boolexpr.append(" <> 0)");
    }

    else if (originalType.isString()) {
      boolexpr.append("((");
      boolexpr.append(expr);
      boolexpr.append(" = 'true') or (");
      boolexpr.append(expr);
      boolexpr.append(" = '1'))");
    }

    else {
      // Types that are neither numeric nor string are handed to throwExceptionUnsupportedCast.
      throwExceptionUnsupportedCast(originalType, targetType);
    }

    // Strong typed implementation of the cast.
    // Only, if we generate a boolean expression.
    if (castToBooleanExpression) {
      sql.append(boolexpr);
      return;
    }

    // Weak typed casts.
    else {
      sql.append("(CASE WHEN ( ");
      sql.append(boolexpr);
      sql.append(" ) THEN 1");
      // If the input is NULL, both the test and its negation are unknown, so a nullable expression
      // falls to ELSE NULL instead of being reported as 0.
      if (isNullableExpr(expression)) {
        sql.append(" WHEN NOT(");
        sql.append(boolexpr);
        sql.append(") THEN 0 ELSE NULL");
      }
      else {
        sql.append(" ELSE 0");
      }
      sql.append(" END)");
    }
  }

  /**
   * Incorporate the DB2 z/OS DATA TYPE support
   */
  @Override
  protected void convertToNumber(SqlFragment sql, JdbcType originalType, JdbcType targetType, Expression expression) throws XQueryException {
    SqlFragment expr = newSql(expression);
    // Target code -5 becomes an INTEGER cast from any source type. Codes 6, 7 and 8 are handled
    // here only for string sources, which are upper-cased first; every other case breaks out to
    // the DB2 implementation.
    switch (targetType.getCode()) {
      case -5:
        sql.append("CAST(");
        sql.append(expr);
        sql.append(" AS INTEGER)");
        return;
      case 6:
        if (originalType.isString()) {
          sql.append("FLOAT(UPPER(");
          sql.append(expr);
          sql.append("))");
          return;
        }
        break;
      case 7:
        if (originalType.isString()) {
          sql.append("REAL(DOUBLE(UPPER(");
          sql.append(expr);
          sql.append(")))");
          return;
        }
        break;

      case 8:
        if (originalType.isString()) {
          sql.append("DOUBLE(UPPER(");
          sql.append(expr);
          sql.append("))");
          return;
        }
        break;
    }
    // else call standard implementation
    super.convertToNumber(sql, originalType, targetType, expression);
  }

  /**
   * Converts a literal to binary. This is hex encoded on expression tree tier.
   */
  @Override
  protected void convertToBinary(SqlFragment sql,
                                 JdbcType originalType,
                                 JdbcType targetType,
                                 Expression expression) throws XQueryException {
    if (expression.getExpressionKind() == Expression.LIT_GENERIC) {
      // Hex encoding / decoding.
      LitGeneric literal = (LitGeneric) expression;
      assert literal.getLiteralType() == LitGeneric.STRING;

      // The byte length is half the hex text length, e.g. "0A1B" gives VARBINARY(2). An empty
      // literal still gets length 1.
      if (targetType.getTypeName() != null && targetType.getTypeName().indexOf("BINARY") >= 0) {
        sql.append("CAST(X'");
        appendHexLiteral(sql, literal);
        sql.append("' AS VARBINARY(");
        int length = literal.getValue().length() / 2;
        sql.append((length == 0) ? 1 : length);
        sql.append("))");
      }
      else {
        sql.append("CAST(X'");
        appendHexLiteral(sql, literal);
        sql.append("' AS VARCHAR(");
        int length = literal.getValue().length() / 2;
        sql.append((length == 0) ? 1 : length);
        sql.append(") FOR BIT DATA)");
      }
    }
    else if (!originalType.isString()) {
      if (targetType.getTypeName() != null && targetType.getTypeName().indexOf("BINARY") >= 0) {
        sql.append("CAST(");
        sql.append(expression);
        sql.append(" AS VARBINARY(");
        sql.append(targetType.getPrecision());
        sql.append("))");
      }
      else {
        sql.append("CAST(");
        sql.append(expression);
        sql.append(" AS VARCHAR(");
        sql.append(targetType.getPrecision());
        sql.append(") FOR BIT DATA)");
      }
    }
    else {
      throwExceptionUnsupportedCast(originalType,
              targetType);
    }
  }

  /**
   * Maps a RenameItem node to the FunctionInlining that visit(RenameItem) wraps around its
   * operand; it is filled by setUpInlining and cleared in createSql.
   */
  private HashMap _functionInlining = new HashMap();

  /**
   * Append expression equivalent to length(expression)
   * @param sql
   * @param expression
   * @throws XQueryException
   */
  @Override
  protected void strCmpAddLengthTest(SqlFragment sql, SqlFragment expression, Expression expr) throws XQueryException {
    // The fragment argument is not used; expr is regenerated after stripping same-type casts so
    // that LENGTH can be pushed into a subselect.
    sql.append(tryToInline(removeUnwantedCasts(expr), newSql("LENGTH("), newSql(")")));
  }

  /* strips casts whose target type equals the type of the cast operand */
  private Expression removeUnwantedCasts(Expression expr) {
    Expression retVal = expr;
    // Recurses through nested casts whose target code equals their operand's code. The case falls
    // through to default as soon as the codes differ, returning that node.
    switch (expr.getExpressionKind()) {
      case Expression.XF_CAST: {
        if (((XfCast) expr).getExpression().getJdbcType().getCode()
                ==
                ((XfCast) expr).getTargetType().getCode()
                )
        {
          retVal = ((XfCast) expr).getExpression();
          return removeUnwantedCasts(retVal);
        }
      }
      default:
        return retVal;
    }
  }


  /**
   * z/OS version of locate() function
   * @param sql
   * @param string
   * @param pattern
   * @param stringExpr
   * @param patternExpr
   * @throws XQueryException
   */
  protected void appendLocate(SqlFragment sql, SqlFragment string, SqlFragment pattern, Expression stringExpr, Expression patternExpr) throws XQueryException {
    stringExpr = removeUnwantedCasts(stringExpr);
    patternExpr = removeUnwantedCasts(patternExpr);
    boolean stringExprIsSubselect = isSubselect(stringExpr);
    boolean patternExprIsSubselect = isSubselect(patternExpr);
    // When both arguments are subselects, or neither is, nothing is inlined and the prebuilt
    // fragments are used in LOCATE(string, pattern) order.
    if ((stringExprIsSubselect && patternExprIsSubselect) || (!stringExprIsSubselect && !patternExprIsSubselect)) {
      sql.append("{fn LOCATE(");
      sql.append(string);
      sql.append(",");
      sql.append(pattern);
      sql.append(")}");
    }
    else if (stringExprIsSubselect) {
      //tryToInline
      SqlFragment prefix = newSql("{fn LOCATE(");
      SqlFragment sufix = newSql(",");
      sufix.append(pattern);
      sufix.append(")}");
      sql.append(tryToInline(stringExpr, prefix, sufix));
    }
    else {
      // Only the pattern argument is a subselect: the string fragment goes into the prefix so the
      // argument order stays the same.
      SqlFragment prefix = newSql("{fn LOCATE(");
      prefix.append(string);
      prefix.append(",");
      SqlFragment sufix = newSql(")}");
      sql.append(tryToInline(patternExpr, prefix, sufix));
    }
  }

  /**
   * Append JDBC escape clause.
   * @param sql
   * @param escape
   * @param arguments
   */
  @Override
  protected void appendJdbcEscape(SqlFragment sql, int escape, List arguments) throws XQueryException {
    switch (escape) {
      // Escape 7 is sent to appendLocate with the first two arguments, so the list must hold at
      // least two expressions.
      case 7: {
        Expression string = (Expression) arguments.get(0);
        Expression pattern = (Expression) arguments.get(1);
        appendLocate(sql, newSql(string), newSql(pattern), string, pattern);
        return;
      }
      default:
        super.appendJdbcEscape(sql, escape, arguments);
    }
  }
  /**
   * The same three expression kinds that tryToInline and setUpInlining treat as inlinable.
   */
  protected boolean isSubselect(Expression expression) {
    switch (expression.getExpressionKind()) {
      case Expression.BIN_OP_MERGE:
      case Expression.UN_OP_PROJECT:
      case Expression.UN_OP_AGGREGATE:
        return true;
      default:
        return false;
    }
  }
  /**
   * z/OS version of endswith() function
   * @param sql
   * @param func
   * @throws XQueryException
   */
  @Override
  public void visit(SqlFragment sql, XfEndsWith func) throws XQueryException {
    if (checkFunctionOverridden(sql, func, func.getXQueryFunctionId()))
      return;
    Expression arg0 = func.getArgument(0);
    Expression arg1 = func.getArgument(1);
    // Try to inline function calls to speed up SQL.
    // This only works, if the arguments
    // are not reused or swapped in generated SQL.
    SqlFragment sqlArg0 = newSql(arg0);
    SqlFragment sqlArg1 = newSql(arg1);
    // Builds length(arg1) <= length(arg0) AND RIGHT(arg0, length(arg1)) = arg1. The first conjunct
    // rejects a suffix longer than the string; sqlArg0 is used only in that length comparison.
    SqlFragment test = newSql();
    appendStringLength(test, sqlArg1);
    test.append(" <= ");
    appendStringLength(test, sqlArg0);
    test.append(" AND ");
    SqlFragment sufix = newSql(",");
    appendStringLength(sufix, sqlArg1);
    sufix.append(")}");
    // arg0 is regenerated by tryToInline, so RIGHT may be pushed inside arg0's subselect.
    test.append(tryToInline(arg0, newSql("{fn RIGHT("), sufix));
    test.append(" = ");
    test.append(sqlArg1);
    appendEmptyTests(sql, test, arg0, arg1);
  }


  /**
   * Try to inline function calls to speed up SQL.
   * This only works, if the arguments
   * are not reused or swapped in generated SQL.
   * if caught any expressions that are not inlineable or parameterized it returns a non inlined version
   *
   * @param prefix prefix to be inlined
   * @param sufix sufix to be inlined
   * @throws XQueryException
   */
  private SqlFragment tryToInline(Expression expr, SqlFragment prefix, SqlFragment sufix) throws XQueryException {
    SqlFragment sql = newSql();
    switch (expr.getExpressionKind()) {
      case Expression.BIN_OP_MERGE:
      case Expression.UN_OP_PROJECT:
      case Expression.UN_OP_AGGREGATE:
        if (_pragmas.db2zosTryToInlineFunctionCalls()) {
          // Registration must come before accept, because visit(RenameItem) reads the entries
          // while expr is being written.
          setUpInlining(expr, prefix, sufix);
          sql.append('(');
          expr.accept(sql, this);
          sql.append(')');
          break;
        }
      default:
        if (prefix != null)
          sql.append(prefix);
        appendSql(sql, expr);
        if (sufix != null)
          sql.append(sufix);
    }
    return sql;
  }

  private void setUpInlining(Expression expr, SqlFragment prefix, SqlFragment sufix) throws XQueryException {
    switch (expr.getExpressionKind()) {

      case Expression.BIN_OP_MERGE: {
        // A merge registers the same prefix and suffix on the single RenameItem of each of its
        // projections.
        List projectList = ((BinOpMerge) expr).getAllUnOpProjects();
        int maxI = projectList.size();
        for (int i = 0; i < maxI; i++) {
          UnOpProject project = (UnOpProject) projectList.get(i);
          assert project.getParameterList().size() == 1;
          Expression firstItem = (Expression) project.getParameterList().get(0);
          assert firstItem.getExpressionKind() == Expression.RENAME_ITEM;
          setUpInlining(firstItem, prefix, sufix);
        }
        break;
      }
      case Expression.UN_OP_PROJECT:
      case Expression.UN_OP_AGGREGATE: {
        assert ((UnOpProject) expr).getParameterList().size() == 1;
        Expression firstItem = (Expression) ((UnOpProject) expr).getParameterList().get(0);
        assert firstItem.getExpressionKind() == Expression.RENAME_ITEM;
        setUpInlining(firstItem, prefix, sufix);
        break;
      }
      case Expression.RENAME_ITEM: {
        // An operand that is itself a subselect is descended into, so the function reaches the
        // innermost projected value.
        if (isSubselect((((RenameItem) expr).getOperand()))) {
          setUpInlining(((RenameItem) expr).getOperand(), prefix, sufix);
          break;
        }
        FunctionInlining existingInlining = (FunctionInlining) _functionInlining.get(expr);
        if (existingInlining != null) {
          // A second inlining on the same item nests inside the first. If LENGTH( ... ) is stored
          // and {fn RIGHT( ... ,n)} is added, the result is LENGTH({fn RIGHT(x,n)}).
          SqlFragment newPrefix = newSql();
          newPrefix.append(existingInlining._prefix);
          newPrefix.append(prefix);
          SqlFragment newSufix = newSql();
          newSufix.append(sufix);
          newSufix.append(existingInlining._sufix);
          _functionInlining.put(expr, new FunctionInlining(newPrefix, newSufix));
          break;
        }
        _functionInlining.put(expr, new FunctionInlining(prefix, sufix));
        break;
      }
    }
  }

  @Override
  public void visit(SqlFragment sql, RenameItem item) throws XQueryException {
    FunctionInlining inlineFunction = (FunctionInlining) _functionInlining.get(item);
    // Items with no entry, or with a null prefix or suffix, are written as plain "operand AS
    // name".
    if ((inlineFunction != null) && (inlineFunction._prefix != null))
      sql.append(inlineFunction._prefix);

    appendSql(sql, item.getOperand());
    if ((inlineFunction != null) && (inlineFunction._sufix != null))
      sql.append(inlineFunction._sufix);
    sql.append(" AS ");
    sql.append(item.getName());
  }

  @Override
  protected void appendSqlTempTableSuffix(SqlFragment sql) {
    String suffix = _session.configFile.getTempTableCreateSuffix();
    // Always writes "DEFINITION ONLY" and follows it with the configured suffix, or "ON COMMIT
    // PRESERVE ROWS" when none is configured.
    sql.append("DEFINITION ONLY ");
    if (suffix == null)
      suffix = "ON COMMIT PRESERVE ROWS";
    sql.append(suffix);
  }

  @Override
  protected String getXMLFunctionPassingClause() throws XQueryException {
    return "PASSING BY REF ";
  }
}
