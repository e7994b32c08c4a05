package com.qualabex.xquery3.xqj;

import com.qualabex.xquery.Constants;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.jdbc.XQueryDriver;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.xtuple.DDXQCustomURIResolver;
import com.qualabex.xquery.mediator.xtuple.ExpressionEvaluator;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.util.Message;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery3.XQConstants;
import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQQueryException;
import com.qualabex.xquery3.XQSequence;

import java.sql.SQLClientInfoException;
import java.sql.SQLException;

/**
 * Utility class with static methods to create different kinds of exceptions
 * 
 * 
 */
public class Util {

	// Messages
	private static final Message Messages = new Message(Util.class,
			"message.properties");

	// XQJ Exceptions
	public static final String ERR_INTERNAL_ERROR = "XQJ0000";

	public static final String ERR_CONNECTION_CLOSED = "XQJ0001";

	public static final String ERR_SCTX_HOLDTYPE_NOT_SUPPORTED = "XQJ0002";

	public static final String ERR_SCTX_LANGTYPE_NOT_SUPPORTED = "XQJ0003";

	public static final String ERR_PREPAREDEXPRESSION_CLOSED = "XQJ0006";

	public static final String ERR_RESULTSEQUENCE_CLOSED = "XQJ0007";

	public static final String ERR_GETTER_TWICE = "XQJ0008";

	public static final String ERR_NO_CURRENT_ITEM = "XQJ0009";

	public static final String ERR_RESULTITEM_CLOSED = "XQJ0010";

	public static final String ERR_CANNOT_BE_NULL = "XQJ0011";

	public static final String ERR_EXPRESSION_CLOSED = "XQJ0012";

	public static final String ERR_UNKNOWN_PROPERTY = "XQJ0018";

	public static final String ERR_UNSUPPORTED = "XQJ0019";

	public static final String ERR_UNKNOWN_SPYPROPERTY = "XQJ0020";

	public static final String ERR_NOT_ALLOWED_IN_FORWARDONLY = "XQJ0022";

	public static final String ERR_SEQUENCE_CLOSED = "XQJ0023";

	public static final String ERR_ITEM_CLOSED = "XQJ0024";

	public static final String ERR_UNKNOWN_VARNAME = "XQJ0026";

	public static final String ERR_UNKNOWN_PREFIX = "XQJ0027";

	public static final String ERR_ITEMTYPE_INVALID_OCCURENCE = "XQJ0028";

	public static final String ERR_ITEMTYPE_UNSUPPORTED_KIND = "XQJ0030";

	public static final String ERR_ITEMTYPE_INVALID_BASETYPE = "XQJ0031";

	public static final String ERR_ITEMTYPE_UNSUPPORTED_BASETYPE = "XQJ0032";

	public static final String ERR_ITEMTYPE_NONATOMIC_BASETYPE = "XQJ0033";

	public static final String ERR_ITEMTYPE_INCONSISTENT_TYPENAME = "XQJ0034";

	public static final String ERR_CONNECTION_CANNOT_CLOSE = "XQJ0035";

	public static final String ERR_VARNAME_UNDECLARED = "XQJ0036";

	public static final String ERR_ITEMTYPE_INVALID_DOCUMENT_ELEMENT = "XQJ0037";

	public static final String ERR_CONTEXT_ITEM_UNKNOWN = "XQJ0038";

	public static final String ERR_SCTX_HOLDTYPE_INVALID_VALUE = "XQJ0039";

	public static final String ERR_SCTX_LANGTYPE_INVALID_VALUE = "XQJ0040";

	public static final String ERR_SCTX_SCROLLTYPE_INVALID_VALUE = "XQJ0041";

	public static final String ERR_SCTX_RESULTTYPE_INVALID_VALUE = "XQJ0042";

	public static final String ERR_SCTX_ORDERING_INVALID_VALUE = "XQJ0044";

	public static final String ERR_SCTX_EMTYPORDER_INVALID_VALUE = "XQJ0046";

	public static final String ERR_SCTX_COPYNS_I_INVALID_VALUE = "XQJ0048";

	public static final String ERR_SCTX_CONSTMODE_INVALID_VALUE = "XQJ0050";

	public static final String ERR_SCTX_SPACEPOLICY_INVALID_VALUE = "XQJ0052";

	public static final String ERR_SCTX_BINDINGMODE_INVALID_VALUE = "XQJ0054";

	public static final String ERR_SCTX_QUERYTIMEOUT_INVALID_VALUE = "XQJ0056";

	public static final String ERR_UNKNOWN_COMMAND = "XQJ0057";

	public static final String ERR_IN_ERROROBJECT = "XQJ0058";

	public static final String ERR_ITEMTYPE_NONANYSIMPLE_BASETYPE = "XQJ0059";

	public static final String ERR_STREAMRESULT_NOSTREAMS = "XQJ0061";

	public static final String ERR_STREAMRESULT_SYSTEMID_PROBLEM = "XQJ0062";

	public static final String ERR_DOMRESULT_CANNT_ADD_TO_PARENT = "XQJ0063";

	public static final String ERR_SAXRESULT_NO_CONTENTHANDLER = "XQJ0064";

	public static final String ERR_DOMRESULT_GETTING_NEXTSIBLING = "XQJ0065";

	public static final String ERR_UNSUPPORTED_RESULT = "XQJ0066";

	public static final String ERR_UNKNOWN_PROPERTY2 = "XQJ0068";

	public static final String ERR_ITEMTYPE_NOT_NULL_OCC_EMPTY = "XQJ0069";

	public static final String ERR_STREAMSOURCE_DUPLICATES = "XQJ0070";

	public static final String ERR_STREAMRESULT_DUPLICATES = "XQJ0071";

	public static final String ERR_SOURCE_NOT_SUPPORTED = "XQJ0073";

	public static final String ERR_STAXSOURCE_XMLEVENTREADER = "XQJ0074";

	public static final String ERR_DOMSOURCE_NO_DOCUMENT = "XQJ0075";

	public static final String ERR_NOT_ALLOWED_IN_AUTOCOMMIT = "XQJ0076";

	public static final String ERR_GETBASETYPE_ONLY_FOR_ITEMKIND = "XQJ0077";

	public static final String ERR_GETNODENAME_ONLY_FOR_ITEMKIND = "XQJ0078";

	public static final String ERR_GETTYPENAME_ONLY_FOR_ITEMKIND = "XQJ0079";

	public static final String ERR_GETPINAME_ONLY_FOR_ITEMKIND = "XQJ0080";

	public static final String ERR_STREAMSOURCE_EMPTY = "XQJ0081";

	public static final String ERR_SAXSOURCE_EMPTY = "XQJ0082";

	public static final String ERR_STAXSOURCE_EMPTY = "XQJ0083";

	public static final String ERR_SCTX_COPYNS_P_INVALID_VALUE = "XQJ0084";

	public static final String ERR_SEQUENCE_WRONG_TYPE_OF_ITEM = "XQJ0085";

	public static final String ERR_SEQUENCE_MORE_THEN_ONE = "XQJ0086";

	public static final String ERR_SEQUENCE_MORE_THEN_ZERO = "XQJ0087";

	public static final String ERR_SEQUENCE_IS_EMPTY = "XQJ0088";
	
	public static final String ERR_VAR_AND_TYPE_NOTCOMPATIBLE = "XQJ0089";
	
	public static final String ERR_CTX_NOT_SET = "XQJ0090";
	
	public static final String ERR_VAR_NOT_SET = "XQJ0091";
	
	public static final String ERR_PROPERY_NOT_NUMERIC = "XQJ0092";
	
	public static final String ERR_PROPERY_NOT_BOOLEAN = "XQJ0093";
	
	public static final String ERR_SCHEMA_TYPES_NOTSUPPORTED = "XQJ0094";
	
	public static final String ERR_SPECIFIED_ITEM_CLOSED = "XQJ0095";

	
	/******************************************************************** HINTS */

	public static final String HINT_SEQUENCE_AT_END = "HINT0001";

	public static final String HINT_NOT_ALL_VARIABLE_REBOUND = "HINT0002";

	/******************************************************** DATASOURCE ERRORS */

	public static final String DSERR_JDBC_NOTDEFINED = "DS0004";

	public static final String DSERR_PARSING_SPYATTRIBUTES = "DS0007";

	public static final String DSERR_PARSING_OPTIONS = "DS0008";

	public static final String DSERR_PARSING_TEMPTABLECOLUMN = "DS0009";

	public static final String DSERR_PARSING_JDBCCONNECTIONS = "DS0010";

	public static final String DSERR_PARSING_JDBCCONNECTION = "DS0011";

	/************************************************************ JDBC ERRORS */

	public static final String JDBC_NOT_SUPPORTED = "JDBC001";

	public static final String JDBC_CLOSED = "JDBC002";

	public static final String JDBC_UNWRAP_FAILED = "JDBC003";

	public static final String JDBC_TOMCAT_NULL_CONNECTION = "JDBC004";

	public static final String JDBC_UNKNOWN_POOL = "JDBC005";

	public static final String JDBC_UNKNOWN_DRIVER = "JDBC006";

	public static final String JDBC_DEAD_CONNECTION = "JDBC007";

	public static final String JDBC_PARSING_URL = "JDBC008";

	public static final String JDBC_CONNECTIONURL_NOT_SET = "JDBC009";

	/**************************************************************** KVP ERRORS */

	public static final String KVPERR_ILLEGAL_BOOLEAN = "KVP010";

	/****************************************************** CTOR/STATIC METHODS */

	private Util() {
		// Empty private constructor
	}

	/**
	 * Any null argument is rejected with XQJ0011; non-null values pass through unchecked.
	 */
	public static void checkNullParam(Object param) throws XQException {
		if (param == null)
			throw createXQException(ERR_CANNOT_BE_NULL);
	}

	// *****************************************************************************
	// *******************************************************
	// XQUERY EXCEPTIONS
	// *****************************************************************************
	// *******************************************************

	/**
	 * Creates new instance of XQueryException
	 * 
	 * @see com.qualabex.xquery.util.XQueryException
	 */
	public static XQueryException createXQueryException(String messageId) {
		return new XQueryException(messageId, Messages);
	}
	
	public static XQueryException createXQueryException(String messageId, Throwable exception) {
		return new XQueryException(messageId, Messages, exception);
	}
	
	public static XQueryException createXQueryException(String messageId, Object[] args, Throwable exception) {
		return new XQueryException(messageId, Messages, args, exception);
	}
	
	public static XQueryException createXQueryException(String messageId, Object[] args) {
		return new XQueryException(messageId, Messages, args);
	}

	/**
	 * Converts an engine exception into an XQJ exception. The error message is improved first, so
	 * every branch below sees the improved exception rather than the original.
	 */
	public static XQException createXQException(XQueryException e, ExecutionContext executionContext) {

		// Improve XPathException error message (if possible).
		e = ExpressionEvaluator.improveException(e, executionContext);

		// XPathException is checked before isQueryError so that its nested-exception and Saxon
		// error-code handling applies and the generic query-error path does not take it.
		if (e instanceof XPathException)
			return createXQQueryFromXPathException((XPathException) e,
				executionContext);
		
		if (e.isQueryError()) {
			return createXQQueryException(e);
		}

		// This is the non-query-error fallback. It keeps the formatted text and the engine's
		// message ID, and chains the original as the cause.
		XQException xqe = new XQException(e.getFormattedMessage(), e.getMessageID());

		xqe.initCause(e);

		return xqe;
	}

	// *****************************************************************************
	// *******************************************************
	// XQJ EXCEPTIONS
	// *****************************************************************************
	// *******************************************************

	/**
	 * Generates an XQException based on it's message id.
	 * 
	 * @param messageId
	 *            The message id of the error
	 * @return The generated exception
	 * @see com.qualabex.xquery3.XQException
	 */
	public static XQException createXQException(String messageId) {
		return new XQException(Messages.getMessage(messageId), messageId);
	}

	/**
	 * The cause is attached only when one is given, so a null argument leaves getCause() returning
	 * null.
	 */
	public static XQException createXQException(String messageId, Throwable exception) {
		XQException e = new XQException(Messages.getMessage(messageId), messageId);
		if (exception != null) {
			e.initCause(exception);
		}
		return e;
	}

	/**
	 * Generates an XQException based on the given message string and nested
	 * exception. Generates a default error code.
	 * 
	 * @param message
	 *            The message string
	 * @param exception
	 *            The exception which is wrapped, can be null
	 * @return generated exception
	 */
	public static XQException createXQExceptionWithMessageString(String message,
		Throwable exception) {

		// There is no message ID for free text, so the code is always the generic XQJ0000.
		XQException e = new XQException(message, Util.ERR_INTERNAL_ERROR);

		if (exception != null) {
			e.initCause(exception);
		}
		return e;
	}

	/**
	 * Generates an XQException based on it's message id.
	 * 
	 * @param messageId
	 *            The message id of the error
	 * @param parameters
	 *            Parameters for the exceptions message-string
	 * @return The generated exception
	 * @see com.qualabex.xquery3.XQException
	 */
	public static XQException createXQException(String messageId, Object[] parameters) {
		return new XQException(Messages.getMessage(messageId, parameters),
			messageId);
	}

	/**
	 * Generates an XQException based on it's message id, using a custom Messages
	 * object.
	 * 
	 * @param messages
	 *            The custom Messages object
	 * @param messageId
	 *            The message id of the error
	 * @param parameters
	 *            Parameters for the exceptions message-string
	 * @return The generated exception
	 * @see com.qualabex.xquery3.XQException
	 */
	public static XQException createXQException(Message messages,
		String messageId, Object[] parameters) {

		return new XQException(messages.getMessage(messageId, parameters),
			messageId);
	}

	// Wraps a query error into an XQQueryException carrying its error code,
	// location and error sequence.
	private static XQException createXQQueryException(XQueryException cause) {

		// Error-code (JavaX QName) - generate if available.
		QName errorCodeInternal = cause.getXQueryErrorCode();
		// The error code stays null when the engine supplied none. XQQueryException then carries
		// no code.
		javax.xml.namespace.QName errorCode = null;
		if (errorCodeInternal != null) {
			errorCode = Util.createQName(errorCodeInternal);
		}

		// Error sequence.
		XQSequence errorSequence = null;
		Value errorObject = cause.getErrorObject();
		if (errorObject != null) {
			// If the error object cannot be turned into a sequence, XQJ0058 is returned wrapping
			// that failure instead of an exception built from the query error.
			try {
				SequenceIterator itemIterator = Value.getIterator(errorObject);
				errorSequence = DDXQDataFactory.createSequence(itemIterator);
			} catch (XQueryException e) {
				return createXQException(Util.ERR_IN_ERROROBJECT, e);
			}
		}
		
		// Line, column, position and module come from the engine exception. The final argument is
		// always null here.
		XQQueryException exception = new XQQueryException(cause.getFormattedMessage(),
			cause.getMessageID(), errorCode, cause.getLineNumber(),
			cause.getColumnNumber(), cause.getPosition(),
			cause.getModuleURI(), errorSequence, null);

		exception.initCause(cause);

		return exception;
	}

	// Converts an XPathException into an XQException, deriving the error code
	// and message from the nested exception where needed.
	private static XQException createXQQueryFromXPathException(XPathException xpe, ExecutionContext executionContext) {

		// The nested exception drives the choices below: a Saxon child code, a collection lookup
		// failure, or an engine query error.
		Throwable nestedException = xpe.getException();

		// Error-code (JavaX.xml QName) - generate if available.
		javax.xml.namespace.QName errorCode = null;
		// A code is built only when a local part exists. The namespace is taken as given by the
		// XPathException.
		if (xpe.getErrorCodeLocalPart() != null) {
			errorCode = new javax.xml.namespace.QName(xpe
				.getErrorCodeNamespace(), xpe.getErrorCodeLocalPart());
		}

		// Error message.
		String errorMsg = xpe.getMessage();

		// Error sequence.
		XQSequence errorSequence = null;
		Value errorObject = xpe.getErrorObject();
		if (errorObject != null) {
			// Unlike createXQQueryException, a failure here is swallowed and errorSequence stays
			// null. Only with assertions enabled does it surface, as an AssertionError.
			try {
				SequenceIterator itemIterator = Value.getIterator(errorObject);
				errorSequence = DDXQDataFactory.createSequence(itemIterator);
			} catch (XQueryException e) {
				assert(false): "Couln't create error sequence, but it's more important not to loose the context of the error.";
			}
		}

		// Try and generate an appropriate error code (if required).
		if (errorCode == null && nestedException != null
			&& nestedException instanceof XPathException) {

			// If no error code generated but nested exception was caused by
			// child XPathException. The slightly odd code then looks for a Saxon
			// generated error code.
			String saxonErrorCode = ((XPathException) nestedException)
				.getErrorCodeLocalPart();
			// e.g The child might be a null pointer, divide by zero etc.
			// Search the nested exceptions for an error code & use the
			// message of this exception.
			if (saxonErrorCode == null)
				return createXQException(searchForErrorCode(nestedException),
					errorMsg, xpe, errorSequence);
			else {
				// Otherwise use returned Saxon code, unless it is a Saxon
				// specific code like XTDE1425.
				if (!saxonErrorCode.startsWith("XT"))
					errorCode = createQName(saxonErrorCode);
				// For FODC0005 use the nested exception's message.
				if ("FODC0005".equals(saxonErrorCode))
					errorMsg = nestedException.getMessage();
			}

		} else if (nestedException != null && 
				nestedException instanceof DDXQCustomURIResolver.CollectionNotFoundException) {
			/*
			 * Special case for a collection that could not be resolved: report
			 * FODC0004 with the message of the underlying cause.
			 */
			Throwable cause = nestedException.getCause();
			// Without a deeper cause, the resolver exception's own message becomes the FODC0004
			// text.
			if (cause == null) {
				cause = nestedException;
			}
			return createXQException(
					createQName("FODC0004"),
					cause.getMessage(),
					xpe, 
					errorSequence);
		} else if (nestedException != null && 
				nestedException instanceof XQueryException) {
			// A nested engine query error takes the full XQQueryException path with its location.
			// Other engine errors use the outer code if present, else a searched one.
			XQueryException xe = (XQueryException)nestedException;
			if (xe.isQueryError()) {
				return createXQQueryException(xe);
			}
			return createXQException(errorCode != null ? errorCode : searchForErrorCode(nestedException), 
					errorMsg, xpe, errorSequence);
		}

		// This is reached with no nested exception or with a nested XPathException that had its
		// own code. errorCode may still be null here.
		return createXQException(errorCode, errorMsg, xpe, errorSequence);
	}

	private static javax.xml.namespace.QName createQName(String errorCode) {
		return new javax.xml.namespace.QName("http://www.w3.org/2005/xqt-errors",
			errorCode);
	}

	// *****************************************************************************
	// Exception checking search.
	// *****************************************************************************

	// Recursively searches for an appropriate exception error code - this is
	// for errors where Saxon hasn't specified an error code.
	private static javax.xml.namespace.QName searchForErrorCode(Throwable ex) {

		// Recursively try and find an error code for a nested exception.
		if (ex instanceof XPathException) {
			// Recursion ends when getException() returns the exception itself. A null nested value
			// ends it too, because null fails every instanceof and yields null.
			XPathException exception = (XPathException) ex;
			Throwable nested = exception.getException();
			if (nested != exception)
				return searchForErrorCode(nested);

		} else if (ex instanceof XQueryException) {
			// Only engine exceptions that are not XPathExceptions reach here, since that branch is
			// tested first.
			XQueryException exception = (XQueryException) ex;
			QName errorCodeInternal = exception.getXQueryErrorCode();
			if (errorCodeInternal != null) {
				return Util.createQName(errorCodeInternal);
			}

		}

		return null;
	}

	/**
	 * Builds the text as "[QualaBex][XQuery]" plus an optional code tag plus the message. For
	 * example, code err FOAR0001 with "Division by zero" gives
	 * "[QualaBex][XQuery][err:FOAR0001]Division by zero". Codes from other namespaces get no
	 * "err:" prefix. The message ID is always ME0100 and the location values are -1.
	 */
	private static XQException createXQException(
		javax.xml.namespace.QName errorCode, String errorMsg, Throwable cause, XQSequence sequence) {

		String msgErrorCode = "";
		XQException xqException;

		if (errorCode != null) {
			msgErrorCode = "[";
			// Only codes in the standard errors namespace are tagged with "err:".
			if ("http://www.w3.org/2005/xqt-errors".equals(errorCode.getNamespaceURI())) {
				msgErrorCode += "err:";
			}
			msgErrorCode += (errorCode.getLocalPart() + "]");
			msgErrorCode.concat(errorMsg);
			xqException = new XQQueryException("[DataFlux][XQuery]"
				+ msgErrorCode + errorMsg, "ME0100", errorCode,
				-1, -1, -1, null, sequence, null);
		}
		else if (sequence != null) {
			// Without a code but with an error sequence, an XQQueryException is still used,
			// because a plain XQException cannot carry the sequence.
			xqException = new XQQueryException("[DataFlux][XQuery]" + errorMsg,
					"ME0100", errorCode,
					-1, -1, -1, null, sequence, null);
		}
		else
			xqException = new XQException("[DataFlux][XQuery]" + errorMsg, "ME0100");

		// The cause is always chained, including the outer XPathException for the searched-code
		// paths.
		xqException.initCause(cause);

		return xqException;
	}

	// *****************************************************************************
	// *******************************************************
	// RUNTIME EXCEPTIONS
	// *****************************************************************************
	// *******************************************************

	/**
	 * Generates a RuntimeException.
	 * 
	 * @param messageId
	 *            The message id of the error
	 * @return The generated exception
	 */
	public static RuntimeException createRuntimeException(String messageId) {
		// The unchecked exception has only the looked-up text and no cause.
		return new RuntimeException(Messages.getMessage(messageId));
	}

	// *****************************************************************************
	// *******************************************************
	// JDBC EXCEPTIONS
	// *****************************************************************************
	// *******************************************************

	/**
	 * Throws SQLException when a unsupported JDBC operation is invoked
	 * 
	 * @throws SQLException
	 */
	public static SQLException createUnsupportedJDBCOperation()
		throws SQLException {
		// Although named create, this always throws what it builds, so callers never receive the
		// return value.
		SQLException sqle = new SQLException(
			Messages.getMessage(Util.JDBC_NOT_SUPPORTED));

		// The stack trace is printed only when driver debugging is on, and always before the
		// throw.
		if (XQueryDriver.debug.getDebug())
			sqle.printStackTrace();

		throw sqle;
	}

	public static SQLException createDeadJDBCConnectionException()
		throws SQLException {
		// The SQLState "08S01" lets JDBC callers recognise this failure by state as well as by
		// message.
		SQLException sqle = new SQLException(Messages
			.getMessage(Util.JDBC_DEAD_CONNECTION), "08S01");

		if (XQueryDriver.debug.getDebug())
			sqle.printStackTrace();

		throw sqle;
	}

	/**
	 * Unlike the sibling overloads, this returns instead of throwing, with no cause and no debug
	 * trace.
	 */
	public static SQLException createSQLException(String messageId) throws SQLException {
		return new SQLException(Messages.getMessage(messageId));
	}

	public static SQLException createSQLException(String messageId, Object[] args, Exception ex) throws SQLException {
		SQLException sqle = new SQLException(
			Messages.getMessage(messageId, args));
		// The original exception is kept as the cause while the text comes from the message lookup
		// with args.
		sqle.initCause(ex);

		if (XQueryDriver.debug.getDebug())
			sqle.printStackTrace();
		
		throw sqle;
	}

	public static SQLException createSQLException(XQException xqe) throws SQLException {
		// The XQJ message text is reused verbatim and the XQException is chained as the cause.
		SQLException sqle = new SQLException(xqe.getMessage());
		sqle.initCause(xqe);

		if (XQueryDriver.debug.getDebug())
			sqle.printStackTrace();
		
		throw sqle;
	}

	public static SQLException createSQLException(XQueryException xqe) throws SQLException {
		SQLException sqle = new SQLException(xqe.getMessage());
		sqle.initCause(xqe);

		if (XQueryDriver.debug.getDebug())
			sqle.printStackTrace();

		throw sqle;
	}
	
	
	// utils for types conversion
	public static QName createQName(javax.xml.namespace.QName qname) {
		// The XQJ context-item name maps to the engine's own constant, not a newly built name. An
		// empty namespace becomes a null URI in the engine QName. The prefix is always dropped.
		if (XQConstants.CONTEXT_ITEM.equals(qname)) {
			return Constants.CONTEXT_ITEM_QNAME;
		} else {
			if (qname.getNamespaceURI().length() == 0) {
				return new QName(null, qname.getLocalPart(), null);
			} else {
				return new QName(null, qname.getLocalPart(), qname.getNamespaceURI());
			}
		}
	}
	
	public static javax.xml.namespace.QName createQName(QName qname) {
		// The context item is matched ignoring prefix. Any other name keeps its prefix in the
		// result.
		if (Constants.CONTEXT_ITEM_QNAME.equalsIgnorePrefix(qname)) {
			return XQConstants.CONTEXT_ITEM;
		} else {
			return createQName(qname.getNamespaceURI(), qname.getLocalPart(), qname.getPrefix());
		}
	}
	
	/**
	 * Null URI or prefix is turned into "" because javax.xml.namespace.QName rejects a null
	 * prefix. For example, (null, "x", null) becomes QName("", "x", "").
	 */
	public static javax.xml.namespace.QName createQName(String uri, String local, String prefix) {
		if (uri == null) {
			uri = "";
		}
		if (prefix == null) {
			prefix = "";
		}
		return new javax.xml.namespace.QName(uri, local, prefix);
	}

	public static String getHint(String hintId) {
		// Hints are looked up without the prefix that error messages get.
		return Messages.getMessageWithoutPrefix(hintId);
	}
	
	/**
	 * Throws SQLClientInfoException when a unsupported JDBC operation is invoked
	 * 
	 * @throws SQLClientInfoException
	 */	
	public static SQLClientInfoException createUnsupportedSQLClientOperation() throws SQLClientInfoException {
		// The no-argument constructor leaves the message null, so the text travels only in a plain
		// Throwable set as the cause.
		SQLClientInfoException sqle = new SQLClientInfoException();
		sqle.initCause(new Throwable(Messages.getMessage(Util.JDBC_NOT_SUPPORTED)));
		
		if (XQueryDriver.debug.getDebug())
			sqle.printStackTrace();
		
		throw sqle;
	}

}
