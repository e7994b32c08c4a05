/*
 * Defines the mediator's error codes as string constants and provides factories that build
 * exceptions from them. All factories share one message bundle, loaded from "message.properties"
 * relative to this class. Codes are looked up in that bundle, optional parts fill the message, and
 * a location can be given as line, column and URI or taken from an ExpressionLocation. The
 * quantifier helpers compose a role phrase from ERROR_08 or ERROR_09 and insert it into the
 * message of ERROR_10, ERROR_11 or ERROR_16.
 */
package com.qualabex.xquery.mediator;

import com.qualabex.xquery.expr.ExpressionLocation;
import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.util.Message;
import com.qualabex.xquery.util.XQueryException;

public class MediatorMessage
{
  /**
   * The shared bundle that every factory here passes along with the code.
   */
  public static final Message Messages = new Message(MediatorMessage.class,
      "message.properties");

  // error codes

  public static final String ERROR_08                                  = "ME0008";

  /**
   * Quantifier-message fragment filled with the location's role description.
   */
  public static final String ERROR_09                                  = "ME0009";

  /**
   * Quantifier error for more than one item, used by createMoreThanOneQuantifierException.
   */
  public static final String ERROR_10                                  = "ME0010";

  /**
   * Quantifier error for zero items, used by createZeroQuantifierException.
   */
  public static final String ERROR_11                                  = "ME0011";

  public static final String ERROR_13                                  = "ME0013";

  public static final String ERROR_14                                  = "ME0014";

  public static final String ERROR_16                                  = "ME0016";

  /**
   * ERROR_16 is the one-or-more quantifier error; see createOneOrMoreQuantifierException.
   */
  public static final String ERROR_17                                  = "ME0017";

  public static final String META_COLLECTION_NOT_FOUND                 = "ME0018";
  public static final String META_MULTIPLE_COLLECTIONS_FOUND           = "ME0019";

  public static final String MEDIATOR_CONFIGURATION_INIT               = "ME0025";

  public static final String SOURCEPHYSOP_BIND                         = "ME0030";

  public static final String META_SOURCENAME_NOT_CORRECT               = "ME0037";

  public static final String INPUT_FUNCTION_NOT_ALLOWED_IN_MEDIATOREVALUATE = "ME0044";

  public static final String META_FUNCTION_NOT_FOUND                   = "ME0049";
  public static final String META_MULTIPLE_FUNCTIONS_FOUND             = "ME0050";

  /**
   * The same code that MediatorConnection.setTxnAdapter throws as a literal when a second adapter
   * joins a transaction.
   */
  public static final String SINGLECONNECTION_IN_TXN                   = "ME0051";

  public static final String INVALID_PLAN_EXPLAIN_OPTION               = "ME0052";

  public static final String INVALID_PLAN_EXPLAIN_FORMAT_VALUE         = "ME0053";

  /**
   * The key used by both XML-parse factories below, with the document URI and the cause's message
   * as parts.
   */
  public static final String XML_PARSING_FAILED                        = "ME0054";

  public static final String ERROR100                                  = "ME0100";
  public static final String META_DID_YOU_MEAN                         = "ME0101";

  public static final String XTERROR_UNDECLARED_NAMESPACE              = "ME0509";
  public static final String XTERROR_DDXQ_BUILT_IN_CALL                = "ME0510";
  public static final String XTERROR_UNSUPPORTED_SOURCE                = "ME0511";

  // conversion module

  public static final String CNVT_ERROR_CONVERSIONFAILED               = "ME1001";

  public static final String CNVT_ERROR_VAR_AND_TYPE_NOTCOMPATIBLE     = "ME1002";

  public static final String CNVT_ERROR_DOM_NODE_NOT_SUPPORTED         = "ME1003";

  public static final String CNVT_ERROR_INCORRECT_QUANTIFIER           = "ME1004";

  public static final String CNVT_ERROR_CONVERSIONFAILED_OUTOFRANGE_INT = "ME1005";

  public static final String CNVT_ERROR_CONVERSIONFAILED_OUTOFRANGE_LONG = "ME1006";

  public static final String CNVT_ERROR_SQLADAPTOR_NOTIMEZONE          = "ME1007";

  public static final String CNVT_ERROR_NOTYETSUPPORTEDTYPE            = "ME1008";

  public static final String CNVT_ERROR_UNSUPPORTEDTYPE                = "ME1009";
  
  public static final String CNVT_ERROR_DOMUNEXPECTED                  = "ME1011";

  public static final String CNVT_ERROR_DOMCONVERSIONFAILED            = "ME1012";

  public static final String CNVT_ERROR_CONVERSIONFAILED_OUTOFRANGE_BYTE = "ME1013";

  public static final String CNVT_ERROR_CONVERSIONFAILED_OUTOFRANGE_SHORT = "ME1014";

  public static final String CNVT_ERROR_JAVA_TO_XDT_FAILED2MAP         = "ME1017";

  public static final String CNVT_ERROR_JAVA_TO_XDT_UNRECOGNISED_OBJECT = "ME1018";

  public static final String CNVT_ERROR_JAVA_TO_XDT_FAILED2CNVT        = "ME1019";

  public static final String CNVT_ERROR_JAVA_TO_XDT_OUTOFRANGE         = "ME1020";

  public static final String CNVT_ERROR_DOCUMENT_TO_XDT_FAILED         = "ME1021";

  public static final String CNVT_ERROR_ATOMICTYPE_NOT_ATOMIC          = "ME1023";

  public static final String CNVT_ERROR_NO_JAXP13                      = "ME1024";

  public static final String CNVT_ERROR_SETUP_JAXP13                   = "ME1025";

  public static final String CNVT_REFLECT_UNEXPECTED                   = "ME1026";

  public static final String CNVT_REFLECT_INVOCING_NEWXMLGREGCAL       = "ME1027";

  public static final String CNVT_REFLECT_INVOCING_NEWDURATION         = "ME1028";

  public static final String CNVT_ERROR_SQLADAPTER_OUTOFRANGE         = "ME1030";

  public static final String EXPR2STREAM_ERROR_XP0006 = "ME1101";

  // External Function Call data model

  public static final String EXTCALL_ILLEGALACCESS                     = "ME1201";

  public static final String EXTCALL_WRONGARGUMENT                     = "ME1202";

  public static final String EXTCALL_OBJECTNULL                        = "ME1203";

  public static final String EXTCALL_EXCEPTION                         = "ME1204";

  public static final String EXTCALL_NOTAMETHOD                        = "ME1205";

  public static final String EXTCALL_PARAMETERCONVERSION               = "ME1206";

  public static final String EXTCALL_ERRORINCALL                       = "ME1207";

  // Uri Resolver Module

  public static final String URIRES_NO_JAVA_CLASS                      = "ME1212";
  public static final String URIRES_UNSUPPORTED_SOURCE_TYPE = "ME1213";
  public static final String URIRES_STYLUS_FAILURE = "ME1214";
  
  public static final String EXTCALL_THISNULL = "ME1215";

  public static final String URIRES_CLASS_CAST = "ME1216";

  // Denormalization
  public static final String DENORM_UNSUPPORTED_FUNCTIONCALL           = "ME1301";

  public static final String ELLEFEN_VALIDATE_INVALIDARG                 = "ME1401";

  public static final String FILE_COLLECTION_NOT_FOUND                 = "ME1501";
  public static final String ITEM_TYPE_MISMATCH                        = "ME1502";
  public static final String CAN_NOT_CONVERT_TO_DOUBLE                 = "ME1503";
  public static final String INVALID_ARGUMENT_TO_STREAMING_FUNCTION = "ME1504";
  public static final String ELLEFEN_WSCALL_INVALID_LOCATION_URI = "ME1601";

  public static final String INVALID_OBJECTMODEL = "ME1702";

  /**
   * Code, bundle, parts and cause are passed straight to XQueryException.
   */
  public static XQueryException createException( final String code, final Object[] parts, final Throwable cause )
  {
    return new XQueryException( code, Messages, parts, cause );
  }

  public static XQueryException createException( final String code, final Object[] parts )
  {
    return new XQueryException( code, Messages, parts );
  }

  public static XQueryException createException( final String code )
  {
    return new XQueryException( code, Messages );
  }

  /**
   * For callers that carry position fields separately rather than an ExpressionLocation.
   */
  public static XQueryException createException( final String code, final int lineNumber, final int columnNumber,
      final String sourceURI )
  {
    return new XQueryException( code, Messages, lineNumber, columnNumber, sourceURI );
  }

  /**
   * The line, column and URI are read from loc, which must not be null.
   */
  public static XQueryException createException( final String code, final ExpressionLocation loc )
  {
    return new XQueryException( code, Messages, loc.lineNumber, loc.columnNumber, loc.locationUri );
  }

  public static XQueryException createException( final String code, final Object[] parts, final ExpressionLocation loc )
  {
    return new XQueryException( code, Messages, parts, loc.lineNumber, loc.columnNumber, loc.locationUri );
  }

  /**
   * Like the parts variant, but the Throwable takes the place of the parts array.
   */
  public static XQueryException createException( final String code, final Throwable ex, final ExpressionLocation loc )
  {
    return new XQueryException( code, Messages, ex, loc.lineNumber, loc.columnNumber, loc.locationUri );
  }

  public static XQueryException createException( final String code, final Object[] parts, final int lineNumber,
      final int columnNumber, final String sourceURI )
  {
    return new XQueryException( code, Messages, parts, lineNumber, columnNumber, sourceURI );
  }
  
  /**
   * A single String part, for messages with one placeholder.
   */
  public static XQueryException createException( final String code, final String part, Throwable cause )
  {
    return new XQueryException( code, Messages, part, cause );
  }

  public static XQueryException createException( final String code, final String part )
  {
    return new XQueryException( code, Messages, part );
  }

  public static XQueryException createException( final String code, final Throwable cause )
  {
    return new XQueryException( code, Messages, cause );
  }

  /**
   * No code or bundle is given; the exception is built from the cause alone.
   */
  public static XQueryException createException( final Throwable cause )
  {
    return new XQueryException( cause );
  }
  
  public static XQueryException createXMLParseXQueryException( final Throwable cause, final String documentURI )
  {
    final String key = XML_PARSING_FAILED;
    // The parts are always two entries in this order. A null cause gives an empty message part, so
    // the URI "a.xml" with no cause yields {"a.xml", ""}.
    final Object[] parts = new Object[] { documentURI, (cause != null) ? cause.getMessage() : "" };
    return new XQueryException( key, Messages, parts, cause );
  }
  
  public static XPathException createXMLParseXPathException( final Throwable cause, final String documentURI )
  {
    final String key = XML_PARSING_FAILED;
    final Object[] parts = new Object[] { documentURI, (cause != null) ? cause.getMessage() : "" };
    // Unlike the XQueryException variant, the code is not passed on. Only the bundle text from
    // getMessageWithoutPrefix and the cause reach the XPathException.
    return new XPathException( 
        Messages.getMessageWithoutPrefix(key, parts), 
        cause );
  }
  
  /**
   * The three wrappers differ only in the code passed: ERROR_10, ERROR_11 and ERROR_16.
   */
  public static XQueryException createMoreThanOneQuantifierException( final String function,
      final MappedExpressionLocation loc )
  {
    return createQuantifierException( ERROR_10, function, loc );
  }

  public static XQueryException createZeroQuantifierException( final String function, final MappedExpressionLocation loc )
  {
    return createQuantifierException( ERROR_11, function, loc );
  }

  public static XQueryException createOneOrMoreQuantifierException( final String function,
      final MappedExpressionLocation loc )
  {
    return createQuantifierException( ERROR_16, function, loc );
  }

  /**
   * Computes the same text as createQuantifierException but returns it as a String instead of an
   * exception.
   */
  public static String createQuantifierMessage( final String errorCode, final String function,
      final MappedExpressionLocation loc )
  {
    assert (loc != null);
    // The role starts with a space so it can follow the function name directly in the message.
    String role = " ";
    // This is an identity check against the NoLocation sentinel; any other instance takes the
    // ERROR_09 branch even if its fields match.
    if( loc == MappedExpressionLocation.NoLocation )
    {
      role += Messages.getMessageWithoutPrefix( ERROR_08 );
    }
    else
    {
      role += Messages.getMessageWithoutPrefix( ERROR_09, new String[] { loc.getRoleDescription() } );
    }

    // For function "f" with NoLocation, the parts are {"f", " " + ME0008 text}, and they fill the
    // message of errorCode.
    final String part[] = { function, role };
    return Messages.getMessageWithoutPrefix( errorCode, part );
  }

  public static XQueryException createQuantifierException( final String errorCode, final String function,
      final MappedExpressionLocation loc )
  {
    assert (loc != null);
    String role = " ";
    if( loc == MappedExpressionLocation.NoLocation )
    {
      role += Messages.getMessageWithoutPrefix( ERROR_08 );
    }
    else
    {
      role += Messages.getMessageWithoutPrefix( ERROR_09, new String[] { loc.getRoleDescription() } );
    }

    final String part[] = { function, role };
    // Unlike createQuantifierMessage, this keeps errorCode in the exception and attaches the
    // position taken from loc.
    return new XQueryException( errorCode, Messages, part, loc.lineNumber, loc.columnNumber, loc.locationUri );
  }
}
