package com.qualabex.xquery.parser;

import com.qualabex.xquery.XQXMLMessage;
import com.qualabex.xquery.util.XQueryException;

/**
 * This exception is thrown when parse errors are encountered.
 * You can explicitly create objects of this exception type by
 * calling the method createUnexpectedOneOfToken.
 */
class ParseException extends XQueryException
{

    static {
        // Initialize nls (will also reinitialize the previous nls)
        XQXMLMessage.Messages.setMessagePrefix( null );
        // This runs once, when the class loads. The prefix is cleared and then set again on the
        // shared message set, so it ends up with this value whichever class loaded first.
        XQXMLMessage.Messages.setMessagePrefix( "[DataFlux][XQuery]" );
    }


    private final Tokenizer.Token token;

    private static final String DefaultStaticError = "err:XPST0003";

    private void setErrorInfo( Tokenizer.Token token, String locationURI, String xqueryErrorCode )
    {
        setErrorInfo( token.beginLine, token.beginColumn, locationURI, xqueryErrorCode );
    }

    private void setErrorInfo( int line, int column, String locationURI )
    {
        setErrorInfo( line, column, locationURI, null );
    }

    private void setErrorInfo( int line, int column, String locationURI, String xqueryErrorCode )
    {
        // A null code falls back to the XQuery static error "err:XPST0003".
        xqueryErrorCode = xqueryErrorCode == null ? DefaultStaticError : xqueryErrorCode;
        int colonIndex = 0;
        // Keep only the local part of a prefixed error code
        if( ( colonIndex = xqueryErrorCode.indexOf( ':' ) ) >= 0 ) {
            // Everything up to and including the first colon is dropped, e.g. "err:XPST0003"
            // becomes "XPST0003". A code with no colon is kept as given.
            xqueryErrorCode = xqueryErrorCode.substring( colonIndex + 1 );
        }
        setModuleURI( locationURI );
        setLineNumber( line );
        setColumnNumber( column );
        setXQueryErrorCode( xqueryErrorCode );
        // Position is always -1 here. Only line and column locate a parse error.
        setPosition( -1 );
    }

    /**
     * Instantiate a unexpect one of token exception.
     *
     * @param locationURI
     *    the URI of the module in which the error occurred
     * @param oneOfArray
     *    an array of strings containing the one of token
     * @param actualToken
     *    the unexpected token
     * @return
     *    an instance of ParseException
     */
    public static ParseException createUnexpectedOneOfToken( String locationURI,
                                                             String[] oneOfArray, Tokenizer.Token actualToken )
    {
        // All elements but the last are quoted and joined with ", " into arg0. The last one goes
        // unquoted into arg1. For {"a", "b", "c"} this gives arg0 = "\"a\", \"b\"" and arg1 = "c".
        // With one element, arg0 stays "". The array must not be empty, or indexing the last
        // element fails.
        String arg0 = "";
        for( int ix = 0; ix < oneOfArray.length - 1; ix++ ) {
            if( ix > 0 ) {
                arg0 += ", ";
            }
            arg0 += "\"" + oneOfArray[ix] + "\"";
        }
        String arg1 = oneOfArray[oneOfArray.length - 1];
        // The unparsed image is preferred when present, with the plain image as the fallback.
        String arg2 = actualToken.unparsedImage != null ? actualToken.unparsedImage : actualToken.image;
        String errorCode = "P0017";
        // This reaches the token-and-args constructor, which always uses the default XQuery error
        // code.
        return new ParseException( errorCode, locationURI, actualToken, new String[] { arg0, arg1, arg2 } );
    }

    ParseException( String errorCode, String locationURI,
                    Tokenizer.Token tok )
    {
        // No XQuery code is passed, so the default applies. The given token is kept.
        this( errorCode, locationURI, (String) null, tok );
    }

    ParseException( String errorCode, String locationURI,
                    String xqueryErrorCode, Tokenizer.Token tok )
    {
        super( errorCode, XQXMLMessage.Messages );
        // The XQuery code may be null, and then the default is used.
        setErrorInfo( tok, locationURI, xqueryErrorCode );
        token = tok;
    }

    ParseException( String errorCode, String locationURI,
                    String xqueryErrorCode, Tokenizer.Token tok,
                    Object[] args )
    {
        super( errorCode, XQXMLMessage.Messages, args );
        setErrorInfo( tok, locationURI, xqueryErrorCode );
        token = tok;
    }

    ParseException( String errorCode, String locationURI,
                    int line, int column )
    {
        super( errorCode, XQXMLMessage.Messages );
        setErrorInfo( line, column, locationURI );
        token = null;
    }

    ParseException( String errorCode, String locationURI,
                    Tokenizer.Token tok, String arg )
    {
        // The single argument is wrapped in a one-element array. The default XQuery code applies.
        this( errorCode, locationURI, tok, new String[] { arg } );
    }

    ParseException( String errorCode, String locationURI,
                    int line, int column, String arg )
    {
        super( errorCode, XQXMLMessage.Messages, arg );
        setErrorInfo( line, column, locationURI );
        token = null;
    }

    ParseException( String errorCode, String locationURI,
                    int line, int column, String arg,
                    Throwable wrappedException )
    {
        super( errorCode, XQXMLMessage.Messages, arg, wrappedException );
        setErrorInfo( line, column, locationURI );
        token = null;
    }

    ParseException( String errorCode, String locationURI,
                    int line, int column, String[] args,
                    Throwable wrappedException )
    {
        super( errorCode, XQXMLMessage.Messages, args, wrappedException );
        setErrorInfo( line, column, locationURI );
        token = null;
    }

    ParseException( String errorCode, String locationURI,
                    Tokenizer.Token tok, Object[] args )
    {
        super( errorCode, XQXMLMessage.Messages, args );
        // No XQuery code is passed, so the default always applies.
        setErrorInfo( tok.beginLine, tok.beginColumn, locationURI );
        token = tok;
    }

    /**
     * Returns the token at which the error was detected.
     *
     * @return
     *    the token, or null if this exception was created from a line and column
     */
    public Tokenizer.Token getToken()
    {
        return token;
    }

    private static Object[] createArray( Object str, Object[] args )
    {
        if( args == null ) {
            args = new Object[0];
        }
        Object[] array = new Object[1 + args.length];
        array[0] = str;
        System.arraycopy( args, 0, array, 1, args.length );
        return array;
    }

}
