package com.qualabex.xquery.xqj;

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

import java.sql.SQLClientInfoException;
import java.sql.SQLException;

import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQQueryException;
import javax.xml.xquery.XQSequence;

/**
 * Utility class with methods for
 * producing XQuery and XQJ exceptions
 * and for translating the qnames of errors
 *
 */
public class Util {

    /**
     * Shared message bundle behind every factory here, except the overload that takes its own
     * Message and createXQExceptionWithMessageString, which uses its text as given.
     */
    private static final Message Messages = new Message(Util.class, "message.properties");

    //XQJ error codes
    public static final String ERR_INTERNAL_ERROR = "XQJ0000";
    /**
     * Each id is both the key into message.properties and the vendor code of the XQException built
     * from it. ERR_INTERNAL_ERROR is also the vendor code for createXQExceptionWithMessageString,
     * whose text has no id.
     */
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
        
    //XQJ hints
    public static final String HINT_SEQUENCE_AT_END = "HINT0001";
    /**
     * Hint ids are read through getHint, so their text is shown without the id prefix.
     */
    public static final String HINT_NOT_ALL_VARIABLE_REBOUND = "HINT0002";

    //Data source
    public static final String DSERR_JDBC_NOTDEFINED = "DS0004";
    public static final String DSERR_PARSING_SPYATTRIBUTES = "DS0007";
    public static final String DSERR_PARSING_OPTIONS = "DS0008";
    public static final String DSERR_PARSING_TEMPTABLECOLUMN = "DS0009";
    public static final String DSERR_PARSING_JDBCCONNECTIONS = "DS0010";
    public static final String DSERR_PARSING_JDBCCONNECTION = "DS0011";

    /**
     * These ids only pick the SQLException message text; they are never passed as the SQL state.
     */
    public static final String JDBC_NOT_SUPPORTED = "JDBC001";//this operation is not supported
    public static final String JDBC_CLOSED = "JDBC002";//this statement is closed
    public static final String JDBC_UNWRAP_FAILED = "JDBC003";
    public static final String JDBC_TOMCAT_NULL_CONNECTION = "JDBC004";//XQueryDriver.getConnection returned null in Tomcat
    public static final String JDBC_UNKNOWN_POOL = "JDBC005";
    public static final String JDBC_UNKNOWN_DRIVER = "JDBC006";
    public static final String JDBC_DEAD_CONNECTION = "JDBC007";
    public static final String JDBC_PARSING_URL = "JDBC008";
    public static final String JDBC_CONNECTIONURL_NOT_SET = "JDBC009";
    
    public static final String KVPERR_ILLEGAL_BOOLEAN = "KVP010";
        
    /**
     * Only static members; never instantiated.
     */
    private Util() {}

    /**
     * Test whether a given value evaluates to null and
     * if it does throw an XQJ Exception
     * @param value the value to test
     * @throws XQException if the value is null
     */
    public static void checkNullParam(Object value) throws XQException {
        if (value == null) {
            throw createXQException(ERR_CANNOT_BE_NULL);
        }
    }

    /**
     * The createXQueryException overloads return the exception without throwing it; the caller
     * throws.
     */
    public static XQueryException createXQueryException(String messageId) {
        return new XQueryException(messageId, Messages);
    }

    public static XQueryException createXQueryException(String messageId, Throwable t) {
        return new XQueryException(messageId, Messages, t);
    }
    public static XQueryException createXQueryException(String messageId, Object[] args, Throwable t) {
        return new XQueryException(messageId, Messages, args, t);
    }

    public static XQueryException createXQueryException(String messageId, Object[] args) {
        return new XQueryException(messageId, Messages, args);
    }

    /**
     * Convert an XQuery exception to an XQException
     *
     * @param e the XQuery exception
     * @param executionContext the execution context of the query
     * @return XQJ exception
     */
    public static XQException createXQException(XQueryException e, ExecutionContext executionContext) {

        // The improved exception replaces e, so every check below looks at it rather than at the
        // original.
        e = ExpressionEvaluator.improveException(e, executionContext);

        // Checked before isQueryError so XPath errors always take the Saxon error-code path.
        if (e instanceof XPathException) {
            return createXQQueryFromXPathException((XPathException) e, executionContext);
        }

        if (e.isQueryError()) {
            return createXQQueryException(e);
        }
        // Non-query errors become a plain XQException with the message id as vendor code, and no
        // error QName or location.
        XQException xqe = new XQException(e.getFormattedMessage(), e.getMessageID());
        xqe.initCause(e);

        return xqe;
    }

    /**
     * For generating XQJ exceptions
     *
     * @param messageId message id
     * @return XQJ exception
     */
    public static XQException createXQException(String messageId) {
        return new XQException(Messages.getMessage(messageId), messageId);
    }

    /**
     * For generating XQJ exceptions
     *
     * @param messageId message id
     * @param t the exception to wrap
     * @return XQJ exception
     */
    public static XQException createXQException(String messageId, Throwable t) {
        XQException e = new XQException(Messages.getMessage(messageId), messageId);
        // A null t leaves the cause unset.
        if (t != null) {
            e.initCause(t);
        }
        return e;
    }

    /**
     * For generating XQJ exceptions, the only difference
     * to createXQException is that createXQExceptionWithMessageString does
     * not try to resolve the message string
     *
     * @param message the message text
     * @param t the exception to wrap
     * @return XQJ exception
     */
    public static XQException createXQExceptionWithMessageString(String message, Throwable t) {
        // The text has no message id, so the generic ERR_INTERNAL_ERROR vendor code is used.
        XQException e = new XQException(message, ERR_INTERNAL_ERROR);
        if (t != null) {
            e.initCause(t);
        }
        return e;
    }

     /**
     * For generating XQJ exceptions
     *
     * @param messageId message id
     * @param args array of arguments for the message
     * @return XQJ exception
     */
    public static XQException createXQException(String messageId, Object [] args) {
        return new XQException(Messages.getMessage(messageId, args), messageId);
    }

    /**
     * For generating XQJ exceptions
     *
     * @param messages message context
     * @param messageId message id
     * @param args array of arguments for the message
     * @return XQJ exception
     */
    public static XQException createXQException(Message messages, String messageId, Object [] args) {
        // Resolves the id in the caller's bundle instead of message.properties.
        return new XQException(messages.getMessage(messageId, args), messageId);
    }

    /**
     * Create an XQJ query exception based
     * on the exception thrown during query evaluatuion
     * @param cause the exception thrown during evaluation
     * @return XQJ query exception
     */
    private static XQException createXQQueryException(XQueryException cause) {
        // Without an internal error code the XQQueryException carries a null error QName.
        QName errorCodeInternal = cause.getXQueryErrorCode();
        javax.xml.namespace.QName errorCode = null;
        if (errorCodeInternal != null) {
            errorCode = createQName(errorCodeInternal);
        }
        XQSequence errorSequence = null;
        Value errorObject = cause.getErrorObject();
        if (errorObject != null) {
            try {
                // The error object is turned into an XQSequence so XQJ clients can read it as the
                // exception's error object.
                SequenceIterator itemIterator = Value.getIterator(errorObject);
                errorSequence = DDXQDataFactory.createSequence(itemIterator);
            }
            catch (XQueryException e) {
                // If the error object can't be converted, the original error survives only as the
                // cause of an ERR_IN_ERROROBJECT exception, losing its error code and location.
                return createXQException(ERR_IN_ERROROBJECT, e);
            }
        }
        XQQueryException exception = new XQQueryException(
                cause.getFormattedMessage(),
                cause.getMessageID(),
                errorCode,
                cause.getLineNumber(),
                cause.getColumnNumber(),
                cause.getPosition(),
                cause.getModuleURI(),
                errorSequence,
                null);
        exception.initCause(cause);

        return exception;

    }

    /**
     * The error code comes from xpe itself, then from a nested XPathException's Saxon code, then
     * from a search down the nested chain. Results built by the four-argument createXQException
     * carry no location.
     */
    private static XQException createXQQueryFromXPathException(XPathException xpe, ExecutionContext executionContext) {
        Throwable nestedException = xpe.getException();
        javax.xml.namespace.QName errorCode = null;
        if (xpe.getErrorCodeLocalPart() != null) {
            errorCode = new javax.xml.namespace.QName(xpe.getErrorCodeNamespace(), xpe.getErrorCodeLocalPart());
        }
        String errorMsg = xpe.getMessage();
        XQSequence errorSequence = null;
        Value errorObject = xpe.getErrorObject();
        if (errorObject != null) {
            try {
                SequenceIterator itemIterator = Value.getIterator(errorObject);
                errorSequence = DDXQDataFactory.createSequence(itemIterator);
            } catch( XQueryException e) {
                // With assertions disabled the error is still reported, just without its error
                // sequence.
                assert false : "Couln't create error sequence, but it's more important not to loose the context of the error.";//error sequence myust always be valid
            }
        }

        //if we do not have an error code, take it from the nested exception
        if (errorCode == null && nestedException != null && nestedException instanceof XPathException) {
            String saxonErrorCode = ((XPathException)nestedException).getErrorCodeLocalPart();
            if (saxonErrorCode == null) {
                // The nested exception has no code of its own, so the search goes deeper. It may
                // find none, and the message stays xpe's.
                return createXQException(searchForErrorCode(nestedException), errorMsg, xpe, errorSequence);
            }
            // Codes starting with "XT" get no error QName, so the result carries the message
            // alone, or an XQQueryException only if an error sequence exists.
            if (!saxonErrorCode.startsWith("XT")) {
                errorCode = createQName(saxonErrorCode);
            }
            if ("FODC0005".equals(saxonErrorCode))     {
                //for FODC0005 the nested exception carries the meaningful message
                errorMsg = nestedException.getMessage();
            }
        } else {
            // A missing collection is reported as FODC0004. The message comes from the underlying
            // cause, or from the not-found exception itself when it has none.
            if (nestedException != null && nestedException instanceof DDXQCustomURIResolver.CollectionNotFoundException) {
                Throwable cause = nestedException.getCause();
                if (cause == null) {
                    cause = nestedException;
                }
                return createXQException(createQName("FODC0004"), cause.getMessage(), xpe, errorSequence);
            }
            if (nestedException != null && nestedException instanceof XQueryException) {
                XQueryException xe = (XQueryException)nestedException;
                // A nested query error carries its own code and location, so it is converted
                // directly, and xpe's code, message and error sequence are dropped.
                if (xe.isQueryError()) {
                    return createXQQueryException(xe);
                }

                // xpe's own code wins; otherwise the nested exception's chain is searched.
                return createXQException(errorCode != null?errorCode:searchForErrorCode(nestedException), errorMsg, xpe, errorSequence);
            }
        }

        // errorCode may still be null here, which selects one of the code-less shapes below.
        return createXQException(errorCode, errorMsg, xpe, errorSequence);
    }

    /**
     * Create an XQJ fully qualified name from a string that
     * represents the local part of an error code
     *
     * @param errorCode local part of the error code
     * @return qname in the XQuery error namespace
     */
    private static javax.xml.namespace.QName createQName(String errorCode) {
        // The standard XQuery error namespace; codes in it get the "err:" prefix when formatted
        // below.
        return new javax.xml.namespace.QName("http://www.w3.org/2005/xqt-errors", errorCode);
    }

    /**
     * Walks nested XPathExceptions through getException() until one is an XQueryException with a
     * code. Returns null for a null input, a non-XQuery throwable, or an XPathException nested in
     * itself, whose own code is never consulted.
     */
    private static javax.xml.namespace.QName searchForErrorCode(Throwable ex) {
        if (ex instanceof XPathException) {
            XPathException exception = (XPathException) ex;
            Throwable nested = exception.getException();
            // Stops the recursion when an exception names itself as its nested exception.
            if (nested != exception) {
                return searchForErrorCode(nested);
            }
        }
        else if (ex instanceof XQueryException) {
            //Convert the errorcode to an XQJ errorcode
            XQueryException exception = (XQueryException) ex;
            QName errorCodeInternal = exception.getXQueryErrorCode();
            if (errorCodeInternal != null) {
                return createQName(errorCodeInternal);
            }
        }
        return null;
    }

    private static XQException createXQException(javax.xml.namespace.QName errorCode, String errorMsg, Throwable cause, XQSequence errorSequence) {
        XQException xqException;

        // Example: code XPTY0004 in the standard namespace with message "bad type" yields
        // "[QualaBex][XQuery][err:XPTY0004]bad type". A code in another namespace is bracketed
        // without "err:".
        String msgErrorCode = "";
        if (errorCode != null) {
            msgErrorCode = "[";
            if ("http://www.w3.org/2005/xqt-errors".equals(errorCode.getNamespaceURI())) { //only the standard error namespace gets the err: prefix
                msgErrorCode += "err:";
            }
            msgErrorCode += errorCode.getLocalPart() + "]";
            msgErrorCode.concat(errorMsg);
            // All three shapes share vendor code ME0100, and -1 marks line, column and position as
            // unknown.
            xqException = new XQQueryException("[DataFlux][XQuery]" + msgErrorCode + errorMsg, "ME0100",
                    errorCode, -1, -1, -1, null, errorSequence, null);
        } else if (errorSequence != null) {
           // Only an XQQueryException can carry an error sequence, so one is built even without an
           // error code.
           xqException = new XQQueryException("[DataFlux][XQuery]" + errorMsg, "ME0100",
                    errorCode, -1, -1, -1, null, errorSequence, null);
        } else {
            xqException = new XQException("[DataFlux][XQuery]" + errorMsg, "ME0100");
        }

         xqException.initCause(cause);

        return xqException;
    }

    /**
     * Create a RuntimeException for a given message id
     *
     * @param messageId the message name
     * @return RuntimeException for the id
     */
    public static RuntimeException createRuntimeException(String messageId) {
        return new RuntimeException(Messages.getMessage(messageId));
    }

    /**
     * Never returns normally; the exception is thrown here, and its stack trace is printed first
     * when driver debugging is on.
     */
    public static SQLException createUnsupportedJDBCOperation() throws SQLException{
         SQLException sqle = new SQLException(Messages.getMessage(JDBC_NOT_SUPPORTED));
         if (com.qualabex.xquery.jdbc.XQueryDriver.debug.getDebug()) {
           sqle.printStackTrace();
        }

        throw sqle;
    }

    public static SQLException createDeadJDBCConnectionException() throws SQLException {
        // SQL state 08S01 falls in class 08 (connection exception), which marks the connection as
        // unusable rather than the statement as failed.
        SQLException sqle = new SQLException(Messages.getMessage(JDBC_DEAD_CONNECTION), "08S01");
        if (com.qualabex.xquery.jdbc.XQueryDriver.debug.getDebug()) {
           sqle.printStackTrace();
        }

        throw sqle;
    }

    public static SQLException createSQLException(String messageId) throws SQLException {
        // Unlike its siblings, this returns the exception without throwing it or printing it in
        // debug mode.
        return new SQLException(Messages.getMessage(messageId));
    }

    /**
     * Always throws, with e as the cause.
     */
    public static SQLException createSQLException(String key, Object[] args, Exception e)    throws SQLException {
        SQLException sqle = new SQLException(Messages.getMessage(key, args));
        sqle.initCause(e);

       if (com.qualabex.xquery.jdbc.XQueryDriver.debug.getDebug()) {
          sqle.printStackTrace();
        }

        throw sqle;
    }

    public static SQLException createSQLException(XQException xqe) throws SQLException {
        // Only the message text is carried over; no SQL state is set.
        SQLException sqle = new SQLException(xqe.getMessage());

        sqle.initCause(xqe);

        if (com.qualabex.xquery.jdbc.XQueryDriver.debug.getDebug()) {
          sqle.printStackTrace();
        }

        throw sqle;
    }

    public static SQLException createSQLException(XQueryException xqe) throws SQLException {
        SQLException sqle = new SQLException(xqe.getMessage());

        sqle.initCause(xqe);

        if (com.qualabex.xquery.jdbc.XQueryDriver.debug.getDebug()) {
          sqle.printStackTrace();
        }

        throw sqle;
    }

    /**
     * Convert an xqj qname to an xquery one
     * @param qname the xqj qname
     * @return the xquery qname
     */
    public static QName createQName(javax.xml.namespace.QName qname) {
        // The XQJ context-item name is mapped to its internal constant before any namespace
        // handling. qname must not be null.
        if (XQConstants.CONTEXT_ITEM.equals(qname)) {
            return Constants.CONTEXT_ITEM_QNAME;
        }
        // An empty namespace URI is passed on as null rather than "".
        if (qname.getNamespaceURI().length() == 0) {
            return new QName(null, qname.getLocalPart(), null);
        }
        return new QName(null, qname.getLocalPart(), qname.getNamespaceURI());
    }

    /**
     * Convert an xquery qname to an xqj one
     * @param qname the xquery qname
     * @return the xqj qname
     */
    public static javax.xml.namespace.QName createQName(QName qname) {
        // The context item is recognised whatever prefix the internal name has.
        if (Constants.CONTEXT_ITEM_QNAME.equalsIgnorePrefix(qname)) {
            return XQConstants.CONTEXT_ITEM;
        }
        return createQName(qname.getNamespaceURI(), qname.getLocalPart(), qname.getPrefix());
    }

    public static javax.xml.namespace.QName createQName(String uri, String local, String prefix) {
        // javax.xml.namespace.QName rejects a null prefix, so null URI and prefix are normalised
        // to "".
        if (uri == null) {
            uri = "";
        }
        if (prefix == null) {
            prefix = "";
        }
        return new javax.xml.namespace.QName(uri, local, prefix);
    }


    /**
     * Return a localized hint for a given id
     * The main difference between this and getmessage
     * is that the localized stuff will be shown to the
     * UI without  id prefix
     * @param messageId the name of the message
     * @return localized message for the id
     */
    public static String getHint(String messageId) {
        return Messages.getMessageWithoutPrefix(messageId);
    }

    public static SQLClientInfoException createUnsupportedSQLClientOperation() throws SQLClientInfoException {
        // The message goes on a bare Throwable cause; the returned exception's own message stays
        // null. Always throws.
        SQLClientInfoException sqle = new SQLClientInfoException();
        sqle.initCause(new Throwable(Messages.getMessage(JDBC_NOT_SUPPORTED)));

       if (com.qualabex.xquery.jdbc.XQueryDriver.debug.getDebug()) {
          sqle.printStackTrace();
        }

        throw sqle;
    }
}
