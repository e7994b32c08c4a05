package com.qualabex.xquery.extractor.util;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.expr.ExpressionLocation;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.util.Message;
import com.qualabex.xquery.util.XQueryException;

import java.sql.SQLException;
import java.sql.Types;

/**
 * This is an SQL adaptor help class which provides different small functions.<BR>
 * These functions are helpers now.
 */
public final class SqlUtil
{
  /**
   *
   * @param jdbcTypeCode one of JDBCTypes code
   * @return one of Atomic types value
   * @throws XQueryException
   */
  public static int MapJDBC2AtomicType(int jdbcTypeCode) throws XQueryException
  {
    // the returned values are atomic type codes
    int retval = -1;
    // Every branch assigns or throws, so the initial -1 is never returned. The mapping back
    // through MapAtomic2JDBCType is not one-to-one: BIT and BOOLEAN both give 39, which maps back
    // to BIT, and FLOAT gives 13, which maps back to DOUBLE.
    switch (jdbcTypeCode) {

      case Types.BIT:
      case Types.BOOLEAN:
        retval = 39;
        break;

      case Types.TINYINT:
        retval = 21;
        break;

      case Types.BIGINT:
        retval = 18;
        break;

      case Types.LONGVARBINARY:
      case Types.VARBINARY:
      case Types.BINARY:
      case Types.BLOB:
        retval = 41;
        break;

      case Types.LONGVARCHAR:
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.CLOB:
      // non-standard character type codes
      case 3001:
      case 3002:
      case 3003:
      case 3004:
        retval = 2;
        break;

      case Types.NUMERIC:
      case Types.DECIMAL:
        retval = 14;
        break;
      case Types.INTEGER:
        retval = 19;
        break;
      case Types.SMALLINT:
        retval = 20;
        break;
      case Types.FLOAT:
      case Types.DOUBLE:
        retval = 13;
        break;
      case Types.REAL:
        retval = 12;
        break;

      case Types.DATE:
        retval = 32;
        break;
      case Types.TIME:
        retval = 33;
        break;
      case Types.TIMESTAMP:
        retval = 31;
        break;

      // 4000 gives 0, which MapAtomic2JDBCType turns into Types.OTHER.
      case 4000:
        retval = 0;
        break;

      default:
        // Any other code, Types.OTHER included, fails with EX5003 carrying the code as text.
        throw new XQueryException("EX5003", ExtractorMessage.Messages,Integer.toString(jdbcTypeCode));
    }  // switch

    return retval;
  }

  /**
   *
   * @param atomicType one of Atomic Types
   * @return one of JDBCTypes code.<BR>
   * if the given atomicType can't be mapped, an XQueryException is thrown.
   * @throws XQueryException
   */
  public static int MapAtomic2JDBCType(int atomicType) throws XQueryException
  {
    int retval = Types.OTHER;

    // Codes listed first fail with EX5002, while codes not listed at all fail with EX5001, so the
    // two messages tell the cases apart.
    switch (atomicType) {
      case -3:
      case -1:
      case BuiltInType.XS_DURATION:
      case BuiltInType.XDT_YEARMONTHDURATION:
      case BuiltInType.XDT_DAYTIMEDURATION:
      case BuiltInType.XS_GYEARMONTH:
      case BuiltInType.XS_GYEAR:
      case BuiltInType.XS_GMONTHDAY:
      case BuiltInType.XS_GDAY:
      case BuiltInType.XS_GMONTH:
      case BuiltInType.XS_BASE64BINARY:
      case BuiltInType.XS_NOTATION:
        throw new XQueryException("EX5002", ExtractorMessage.Messages, Integer.toString(atomicType));

      case BuiltInType.XDT_ANYATOMICTYPE:
        retval = Types.OTHER;
        break;

      case BuiltInType.XDT_UNTYPEDATOMIC:
      case BuiltInType.XS_STRING:
      case BuiltInType.XS_NORMALIZEDSTRING:
      case BuiltInType.XS_TOKEN:
      case BuiltInType.XS_LANGUAGE:
      case BuiltInType.XS_NMTOKEN:
      case BuiltInType.XS_NAME:
      case BuiltInType.XS_NCNAME:
      case BuiltInType.XS_ID:
      case BuiltInType.XS_IDREF:
      case BuiltInType.XS_ENTITY:
      case BuiltInType.XS_ANYURI:
      case BuiltInType.XS_QNAME:
        retval = Types.VARCHAR;
        break;

      case BuiltInType.XS_FLOAT:
        retval = Types.REAL;
        break;
      case BuiltInType.XS_DOUBLE:
        retval = Types.DOUBLE;
        break;
      case BuiltInType.XS_DECIMAL:
        retval = Types.DECIMAL;
        break;

      // Ten codes collapse to BIGINT, so 22 maps to Types.BIGINT and back through
      // MapJDBC2AtomicType to 18.
      case BuiltInType.XS_INTEGER:
      case BuiltInType.XS_NONPOSITIVEINTEGER:
      case BuiltInType.XS_NEGATIVEINTEGER:
      case BuiltInType.XS_LONG:
      case BuiltInType.XS_NONNEGATIVEINTEGER:
      case BuiltInType.XS_UNSIGNEDLONG:
      case BuiltInType.XS_UNSIGNEDINT:
      case BuiltInType.XS_UNSIGNEDSHORT:
      case BuiltInType.XS_UNSIGNEDBYTE:
      case BuiltInType.XS_POSITIVEINTEGER:
        retval = Types.BIGINT;
        break;

      case BuiltInType.XS_INT:
        retval = Types.INTEGER;
        break;
      case BuiltInType.XS_SHORT:
        retval = Types.SMALLINT;
        break;
      case BuiltInType.XS_BYTE:
        retval = Types.TINYINT;
        break;

      case BuiltInType.XS_DATETIME:
        retval = Types.TIMESTAMP;
        break;
      case BuiltInType.XS_DATE:
        retval = Types.DATE;
        break;
      case BuiltInType.XS_TIME:
        retval = Types.TIME;
        break;

      case BuiltInType.XS_BOOLEAN:
        retval = Types.BIT;
        break;

      case BuiltInType.XS_HEXBINARY:
        retval = Types.VARBINARY;
        break;

      default:

        throw new XQueryException("EX5001", ExtractorMessage.Messages, Integer.toString(atomicType));
    }  // switch

    return retval;
  }

  /**
   * Creates new {@link XQueryException} with given error code from given {@link SQLException}.
   * Used to create exceptions with uniform appearances.
   *
   * @param errorCode to be transferred.
   * @param message context of the exception.
   * @param cause from which to get details on exception, must not be null.
   * @return result of the creation.
   */
  public static XQueryException createXQueryException(String errorCode, Message message, SQLException cause)
  {
    return createXQueryException(errorCode, message, cause, null);

  }

  /**
   * Creates new {@link XQueryException} with given error code from given {@link SQLException}.
   * Used to create exceptions with uniform appearances. The created exception carries the given
   * location, or none when it is null.
   *
   * @param errorCode to be transferred.
   * @param message context of the exception.
   * @param cause from which to get details on exception, must not be null.
   * @param expressionLocation expression location in source XQuery query.
   * @return result of the creation.
   */
  public static XQueryException createXQueryException(String errorCode, Message message, SQLException cause,
                                                      ExpressionLocation expressionLocation)
  {
    final int lineNumber = expressionLocation != null ? expressionLocation.lineNumber : -1;
    final int columnNumber = expressionLocation != null ? expressionLocation.columnNumber : -1;
    final String locationUri = expressionLocation != null ? expressionLocation.locationUri : null;
    String errMsgSuffix = cause.getMessage();
    // drop the leading text before the first '[' found after the first character
    final int firstBracketPos = errMsgSuffix.indexOf('[', 1); // skip very first one
    // Because the search starts at index 1, "[a][b] text" becomes "[b] text". A message with no
    // later '[' is passed on whole.
    if (firstBracketPos != -1) {
       errMsgSuffix = errMsgSuffix.substring(firstBracketPos);
    }
    return new XQueryException(errorCode, message, errMsgSuffix, cause, lineNumber, columnNumber, locationUri);
  }

  /**
   * Analyzes given expression upwards (by father-branch) for appearance of date-specific operations.
   *
   * @param expression to analyze, must not be null.
   * @return true if given expression calculated inside <code>where</code> clause or function where parameter
   *         types matter.
   */
  public static boolean isWhereWithDate(Expression expression)
  {
    // A null expression returns false without entering the loop.
    Expression exprTest = expression;

    while (exprTest != null)
    {
      // The nearest deciding ancestor wins. Kinds 37 and 16 give true, and 123 does so only when
      // isPartOfWhere is set. Kind 35 ends the walk with false, even if a 37 lies further up.
      if(exprTest.getExpressionKind() == Expression.UN_OP_RESTRICT ||
         exprTest.getExpressionKind() == Expression.JOIN ||
         (exprTest.getExpressionKind() == Expression.JDBC_ESCAPE && exprTest.isPartOfWhere))
        return true;
      else if(exprTest.getExpressionKind() == Expression.UN_OP_PROJECT)
        return false;
      exprTest = exprTest.getFather();
    }
    // Reaching the root with no deciding kind gives false.
    return false;
  }
}
