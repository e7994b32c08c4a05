package com.qualabex.xquery.util;

import com.qualabex.xquery.XQXMLMessage;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.saxon.value.Value;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

/**
 * An exception related to an XQuery
 */ 
public class XQueryException extends TransformerException
{
    /** Creates a new instance of <code>XQueryException</code> with the 
     * given message-id, message and cause. */    
    public XQueryException(String messageID, Message message, Object[] args, Throwable cause)
    {
        // The message text is resolved from the message-id inside the super call.
        // initXQueryErrorCode below scans that resolved text, so it can only run after super() has
        // stored it.
        super(message.getMessage(messageID, args), cause);
        assert (message != null);
        assert (messageID != null);
        _messageID = messageID;
        // Sets the error code only when the resolved text carries an "[err:...]" marker; otherwise
        // getXQueryErrorCode stays null.
        initXQueryErrorCode();
    }
    
    /** Creates a new instance of <code>XQueryException</code> with the 
     * given message-id, message and cause. */    
    public XQueryException(String messageID, Message message, Object[] args, 
            Throwable cause, int lineNumber, int columnNumber, String moduleURI)
    {
        super(message.getMessage(messageID, args), cause);
        assert (message != null);
        assert (messageID != null);
        _messageID = messageID;
        initXQueryErrorCode();
        // Line and column use -1 for "unknown", and the module URI uses null. isQueryError and
        // getFormattedMessage test for exactly these values.
        setLineNumber(lineNumber);
        setColumnNumber(columnNumber);
        setModuleURI(moduleURI);
    }
    
    /** Creates a new instance of <code>XQueryException</code> with the 
     * given message-id, message and cause. */    
    public XQueryException(String messageID, Message message, String arg, Throwable cause)
    {
        super(message.getMessage(messageID, arg), cause);
        assert (message != null);
        assert (messageID != null);
        _messageID = messageID;
        initXQueryErrorCode();
    }
    
    /** Creates a new instance of <code>XQueryException</code> with the 
     * given message-id, message and cause. */    
    public XQueryException(String messageID, Message message, String arg, 
            Throwable cause, int lineNumber, int columnNumber, String moduleURI)
    {
        super(message.getMessage(messageID, arg), cause);
        assert (message != null);
        assert (messageID != null);
        _messageID = messageID;
        initXQueryErrorCode();
        setLineNumber(lineNumber);
        setColumnNumber(columnNumber);
        setModuleURI(moduleURI);
    }
    
    /** Creates a new instance of <code>XQueryException</code> with the 
     * given message-id, message and cause. */    
    public XQueryException(String messageID, Message message, Throwable cause)
    {
        super(message.getMessage(messageID), cause);
        assert (message != null);
        assert (messageID != null);
        _messageID = messageID;
        initXQueryErrorCode();
    }
    
    /** Creates a new instance of <code>XQueryException</code> with the 
     * given message-id, message and cause. */    
    public XQueryException(String messageID, Message message, Throwable cause, 
            int lineNumber, int columnNumber, String moduleURI)
    {
        super(message.getMessage(messageID), cause);
        assert (message != null);
        assert (messageID != null);
        _messageID = messageID;
        initXQueryErrorCode();
        setLineNumber(lineNumber);
        setColumnNumber(columnNumber);
        setModuleURI(moduleURI);
    }
    
    /** Creates a new instance of <code>XQueryException</code> with the 
     * given message-id and message. */    
    public XQueryException(String messageID, Message message, Object[] args)
    {
        this(messageID, message, args, null);
    }
    
    /** Creates a new instance of <code>XQueryException</code> with the 
     * given message-id and message. */    
    public XQueryException(String messageID, Message message, Object[] args,
            int lineNumber, int columnNumber, String moduleURI)
    {
        this(messageID, message, args, null, lineNumber, columnNumber, moduleURI);
    }
    
    /** Creates a new instance of <code>XQueryException</code> with the 
     * given message-id and message. */    
    public XQueryException(String messageID, Message message, String arg)
    {
        this(messageID, message, arg, null);
    }
    
    /** Creates a new instance of <code>XQueryException</code> with the 
     * given message-id and message. */    
    public XQueryException(String messageID, Message message, String arg,
            int lineNumber, int columnNumber, String moduleURI)
    {
        this(messageID, message, arg, null, lineNumber, columnNumber, moduleURI);
    }
    
    /** Creates a new instance of <code>XQueryException</code> with the 
     * given message-id and message. */    
    public XQueryException(String messageID, Message message)
    {
        // The cast picks the Throwable overload. A bare null would match the Object[], String and
        // Throwable overloads alike and not compile.
        this(messageID, message, (Throwable)null);
    }
    
    /** Creates a new instance of <code>XQueryException</code> with the 
     * given message-id and message. */    
    public XQueryException(String messageID, Message message,
            int lineNumber, int columnNumber, String moduleURI)
    {
        this(messageID, message, (Throwable)null, lineNumber, columnNumber, moduleURI);
    }
    
    public XQueryException(String message)
    {
        super(message);
        initXQueryErrorCode();
    }
    
    public XQueryException()
    {
        // _messageID stays null here, so toString prints no bracketed id.
        super(XQXMLMessage.Messages.getMessage("XQ0000"));
    }
    
    public XQueryException(String message, 
            int lineNumber, int columnNumber, String moduleURI)
    {
        super(message);
        initXQueryErrorCode();
        setLineNumber(lineNumber);
        setColumnNumber(columnNumber);
        setModuleURI(moduleURI);
    }

    /**
     * Takes the text between the first "[err:" and the next ']' after it. For example, "Type error
     * [err:XPTY0004] in expr" gives local part "XPTY0004" under prefix "err". A marker with no
     * closing bracket leaves the code unset.
     */
    private void initXQueryErrorCode()
    {
        String msg = getMessage();
        if (msg != null)
        {
            int beginIndex = msg.indexOf("[err:");
            if (beginIndex != -1)
            {
                int endIndex = msg.indexOf(']', beginIndex);
                if (endIndex != -1)
                {
                    setXQueryErrorCode(msg.substring(beginIndex + "[err:".length(), endIndex));
                }
            }
        }
    }

    /** Construct an XQueryException from a Throwable */
    public XQueryException(Throwable cause)
    {
        // Picks the message in this order: the cause's own message, then a note naming the cause's
        // class when that message is null or empty, then a generic note when the cause itself is
        // null.
        super((cause == null ? "An exception was thrown during processing. See nested exception for more details." : 
            ((cause.getMessage() == null) || (cause.getMessage().length() == 0)) ? "A \"" + cause.getClass().getName() + "\" exception was thrown during processing. See nested exception for more details." : cause.getMessage()), cause);
        initXQueryErrorCode();
    }
    
    public String getMessageID()
    {
        return _messageID;
    }
    
    protected void setXQueryErrorCode(String errorCode)
    {
        // Builds the code under prefix "err" in the standard XQuery error namespace.
        // getFormattedMessage prints it as "[err:LOCAL]".
        setXQueryErrorCode(new QName("err", errorCode, "http://www.w3.org/2005/xqt-errors"));
    }
    
    protected void setVendorErrorCode(String errorCode)
    {
        // Same as the "err" form, but places the code under a vendor prefix and namespace.
        setXQueryErrorCode(new QName("ellefen", errorCode, "http://www.datadirect.com/xquery"));
    }
    
    protected void setXQueryErrorCode(QName errorCode)
    {
        _xqErrorCode = errorCode;
    }
    
    /** Returns the <code>QName</code> of this exception.  A <code>null</code>
     * indicates that there is no <code>QName</code>. */
    public QName getXQueryErrorCode()
    {
        return _xqErrorCode;
    }
    
    protected void setLineNumber(int lineNumber)
    {
        _lineNumber = lineNumber;
    }
    
    public int getLineNumber()
    {
        return _lineNumber;
    }
    
    protected void setColumnNumber(int columnNumber)
    {
        _columnNumber = columnNumber;
    }
    
    public int getColumnNumber()
    {
        return _columnNumber;
    }
    
    protected void setPosition(int position)
    {
        _position = position;
    }
    
    public int getPosition()
    {
        return _position;
    }
    
    protected void setModuleURI(String moduleURI)
    {
        _moduleURI = moduleURI;
    }
    
    public String getModuleURI()
    {
        return _moduleURI;
    }
    
    protected void setErrorObject(Value errorObject)
    {
        _errorObject = errorObject;
    }
    
    public Value getErrorObject()
    {
        return _errorObject;
    }
    
    /**
     * Returns <code>true</code> if any of the instance variables that define
     * the query location in which the error was thrown have been initialized.
     * Otherwise, <code>false</code> is returned.
     * 
     * @return Whether this exception defines an XQuery location.
     */
    public boolean isQueryError()
    {
        // Any single known field counts. An exception that carries only an error code and no
        // location still reports true.
        return (_columnNumber != -1 || _lineNumber != -1 || _position != -1 
                || _errorObject != null || _xqErrorCode != null 
                || _moduleURI != null);    
    }

    /** Returns a string representation of this <code>XQueryException</code>. */
    public String toString()
    {
        String s = getClass().getName();
        String message = getLocalizedMessage();
        
        // Gives "ClassName: [ID]message". When there is no message-id the brackets are left out,
        // for example "ClassName: text".
        return (message != null) ? 
            (s + ": " + (_messageID == null ? "" : '[' + _messageID + ']') + message) : 
            (s + ": [" + _messageID + ']');
    }
    
    /**
     * Strips the fixed product prefix and then one leading "[err:...]" block. For example,
     * "<product prefix>[err:FOER0000]Failed" becomes "Failed".
     */
    public String getRawMessage()
    {
        String message = getMessage();
        if (message.startsWith("[DataFlux][XQuery]"))
            message = message.substring("[DataFlux][XQuery]".length());
        
        // The code block is removed only when it comes right after the product prefix. The cut is
        // at the first ']', so a ']' inside the code would leave text behind.
        if (message.startsWith("[err:"))
            message = message.substring(message.indexOf(']') + 1);
        
        return message;
    }
    
    /**
     * Rebuilds the message as product prefix, error code, location and raw text. The raw text is
     * stripped first so that neither prefix appears twice.
     */
    public String getFormattedMessage()
    {
        QName errorCode = getXQueryErrorCode();
            
        String prefix = "";
        if (errorCode != null)
        {
            // A QName with no prefix is printed as its local part alone, without a colon.
            if ((errorCode.getPrefix() == null) || 
                    (errorCode.getPrefix().length() == 0))
                prefix = "[" + errorCode.getLocalPart() + "]";
            else
                prefix = "[" + errorCode.getPrefix() + ":" + 
                    errorCode.getLocalPart() + "]";
        }
        
        String moduleURI = getModuleURI();
        int lineNumber = getLineNumber();
        int columnNumber = getColumnNumber();
        if ((lineNumber != -1) || (columnNumber != -1) || (moduleURI != null))
        {
            // Line and column are passed as strings so the message formats do not apply locale
            // digit grouping, which would turn 1234 into "1,234". An unknown value shows as "-1".
            Object[] args = new Object[] { Integer.toString(lineNumber), 
                Integer.toString(columnNumber), moduleURI };
            
            // Format1 is used when there is no module. Format3 is used when only the module is
            // known. Format2 is used when the module is known along with a line or column.
            if (moduleURI == null)
                prefix += XQXMLMessage.PrefixMessageFormat1.format(args);
            else if (lineNumber == -1 && columnNumber == -1)
                prefix += XQXMLMessage.PrefixMessageFormat3.format(args);
            else
                prefix += XQXMLMessage.PrefixMessageFormat2.format(args);
        }
        
        String message = getRawMessage();
        
        return ("[DataFlux][XQuery]" + prefix + message);
    }
    
    /** Message ID for this exception. */
    protected String _messageID;
    
    /** QName for this exception. */
    private QName _xqErrorCode = null;
    
    /** URI of the module in which this exception occurred. */
    private String _moduleURI = null;
     
    /**
     * -1 means "not set". The same applies to _columnNumber and _position.
     */
    private int _lineNumber = -1;
    
    private int _columnNumber = -1;
    
    private int _position = -1;
    
    private Value _errorObject = null;
    
    public static final String PARSER_PREFIX = "P";
    public static final String TOKENIZER_PREFIX = "T";
    public static final String STATIC_ANALYZER_PREFIX = "SA";
    public static final String STATIC_CONTEXT_PREFIX = "SC";
    public static final String STREAM_PREFIX = "STR";
    public static final String CONFIG_PREFIX = "CFG";
    public static final String XDBC_PREFIX = "XDBC";
    public static final String EXPRESSION_PREFIX = "E";
    public static final String UTILITY_PREFIX = "U";
    public static final String SERIALIZE_PREFIX = "SER";
    public static final String COLLECTION_RESOLVER_PREFIX = "COL";	
    public static final String MEDIATOR_PREFIX = "ME";
    public static final String EXTRACTOR_PREFIX = "EX";
    
    
    /** Create a new XQueryException from a String message and a cause. */
    public XQueryException( String message, Throwable err )
    {
        // These constructors do not parse an "[err:...]" code from the message and leave
        // _messageID null.
        super(message,err);
    }
    
    /** Create a new XQueryException from a String message and a locator. */
    public XQueryException( String message, SourceLocator loc )
    {
        // The SourceLocator is held by TransformerException, not in _lineNumber or _columnNumber.
        // isQueryError and getFormattedMessage do not see it.
        super( message, loc );
    }

    /** Create a new XQueryException from a String message, a locator and a cause. */
    public XQueryException( String message, SourceLocator loc, Throwable err )
    {
        super( message, loc, err );
    }

}
