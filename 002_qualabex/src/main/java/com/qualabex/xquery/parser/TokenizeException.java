/*
 * Turns tokenizer failures into XQuery exceptions: each constructor passes a message key and its
 * arguments to the shared message catalog, then records the module URI, line, column and an XQuery
 * error code through setErrorInfo. The constructors that take no line and column store -1 for
 * both.
 */
package com.qualabex.xquery.parser;

import com.qualabex.xquery.XQXMLMessage;
import com.qualabex.xquery.util.XQueryException;

/**
 * This exception is thrown when tokenizing errors are encountered.
 */
class TokenizeException extends XQueryException
{

    static {
        // Initialize nls (will also reinitialize the previous nls)
        XQXMLMessage.Messages.setMessagePrefix( null );
        XQXMLMessage.Messages.setMessagePrefix( "[DataFlux][XQuery]" );
    }


    private void setErrorInfo( String xqueryErrorCode, int line, int column,
                               String locationURI )
    {
        // A null code falls back to the default static syntax error code.
        xqueryErrorCode = xqueryErrorCode == null ? "err:XPST0003" : xqueryErrorCode;
        int colonIndex = 0;
        // Keep only the local part of a prefixed error code
        if( ( colonIndex = xqueryErrorCode.indexOf( ':' ) ) >= 0 ) {
            // Only the text after the first colon is kept, so "err:XPST0003" becomes "XPST0003"; a
            // code without a colon is kept whole.
            xqueryErrorCode = xqueryErrorCode.substring( colonIndex + 1 );
        }
        setModuleURI( locationURI );
        setLineNumber( line );
        setColumnNumber( column );
        setXQueryErrorCode( xqueryErrorCode );
        // Every exception built here gets position -1, so line and column are the location it
        // reports.
        setPosition( -1 );
    }

    TokenizeException( String key, int line, int column,
                       String locationURI )
    {
        super( key, XQXMLMessage.Messages );
        setErrorInfo( null, line, column, locationURI );
    }

    TokenizeException( String errorCode, int line, int column,
                       String locationURI, String arg )
    {
        // The single argument is wrapped in a one-element array, and a null argument stays as that
        // element.
        super( errorCode, XQXMLMessage.Messages, new Object[] { arg } );
        setErrorInfo( null, line, column, locationURI );
    }

    TokenizeException( String key, int line, int column,
                       String locationURI, String arg,
                       Throwable wrappedException )
    {
        // Passes a null XQuery code, which setErrorInfo turns into the default.
        this( key, line, column, locationURI, arg, wrappedException, null );
    }

    TokenizeException( String key, int line, int column,
                       String locationURI, String arg,
                       Throwable wrappedException, String xqueryErrorCode )
    {
        super( key, XQXMLMessage.Messages, new Object[] { arg }, wrappedException );
        setErrorInfo( xqueryErrorCode, line, column, locationURI );
    }

    TokenizeException( String key, int line, int column,
                       String locationURI, Object[] args )
    {
        super( key, XQXMLMessage.Messages, args );
        setErrorInfo( null, line, column, locationURI );
    }

    TokenizeException( String key, String locationURI, String arg,
                       Throwable wrappedException )
    {
        this( key, locationURI, arg, wrappedException, null );
    }

    TokenizeException( String key, String locationURI, String arg,
                       Throwable wrappedException, String xqueryErrorCode )
    {
        super( key, XQXMLMessage.Messages, new String[] { arg }, wrappedException );
        // No location in the query is known here, so line and column are both set to -1.
        setErrorInfo( xqueryErrorCode, -1, -1, locationURI );
    }

    /**
     * Returns a new array with str first and the args after it, so str "x" with args {a, b} gives
     * {x, a, b}; a null args throws NullPointerException on its length.
     */
    private static Object[] createArray( Object str, Object[] args )
    {
        Object[] array = new Object[1 + args.length];
        array[0] = str;
        System.arraycopy( args, 0, array, 1, args.length );
        return array;
    }

}
