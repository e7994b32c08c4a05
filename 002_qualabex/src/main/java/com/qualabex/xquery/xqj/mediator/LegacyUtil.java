package com.qualabex.xquery.xqj.mediator;

import com.qualabex.xquery.XQException;
import com.qualabex.xquery.XQItem;
import com.qualabex.xquery.XQTypeException;
import com.qualabex.xquery.util.Message;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xqj.Util;

import javax.xml.namespace.QName;

/**
 * Static helpers of the early XQJ API implementation: its exceptions, built from the messages in
 * this package's message.properties or from engine exceptions, the argument checks and the name
 * conversion.
 */
public final class LegacyUtil
{
    private static final Message Messages = new Message(LegacyUtil.class, "message.properties");

    /**
     * Only static members; never instantiated.
     */
    private LegacyUtil()
    {
    }

    /**
     * Returns (does not throw) an exception with the message of the given id.
     */
    public static XQException XQException(String messageId)
    {
        return new XQException(Messages.getMessage(messageId));
    }

    public static XQException XQException(String messageId, String[] args)
    {
        return new XQException(Messages.getMessage(messageId, args));
    }

    /**
     * Converts an engine exception. A query error keeps its error code as the exception's name and
     * its position; the engine exception becomes the cause.
     */
    public static XQException XQException(XQueryException e)
    {
        XQException xqe;
        if (e.isQueryError()) {
            QName errorCode = null;
            if (e.getXQueryErrorCode() != null) {
                errorCode = Util.createQName(e.getXQueryErrorCode());
            }
            xqe = new XQException(0, errorCode, e.getFormattedMessage(), e.getPosition(), null, null);
        } else {
            xqe = new XQException(e.getFormattedMessage());
        }
        xqe.initCause(e);
        return xqe;
    }

    public static XQTypeException XQTypeException(String messageId)
    {
        return new XQTypeException(0, (XQItem) null, Messages.getMessage(messageId), 0, null, null);
    }

    /**
     * The cause's message is the argument of the message; the cause is kept.
     */
    public static XQTypeException XQTypeException(String messageId, XQException cause)
    {
        XQTypeException e = new XQTypeException(0, (XQItem) null,
            Messages.getMessage(messageId, new Object[] { cause.getMessage() }), 0, null, null);
        e.initCause(cause);
        return e;
    }

    public static XQTypeException XQTypeException(XQueryException e)
    {
        QName errorCode = null;
        if (e.getXQueryErrorCode() != null) {
            errorCode = Util.createQName(e.getXQueryErrorCode());
        }
        XQTypeException xqte = new XQTypeException(0, errorCode, e.getFormattedMessage(),
            e.getPosition(), null, null, null, null);
        xqte.initCause(e);
        return xqte;
    }

    public static void checkNullParam(Object value) throws XQException
    {
        if (value == null) {
            throw XQException("XQJ0011");
        }
    }

    public static void checkNullParamThrowXQTypeException(Object value) throws XQTypeException
    {
        if (value == null) {
            throw XQTypeException("XQJ0011");
        }
    }

    public static com.qualabex.xquery.expr.QName createQName(QName qname)
    {
        return Util.createQName(qname);
    }

    /**
     * Throws UnsupportedOperationException. It is declared to return it so that callers can write
     * "throw LegacyUtil.unsupportedOperation()" where the compiler needs a throw.
     */
    public static UnsupportedOperationException unsupportedOperation()
    {
        throw new UnsupportedOperationException(Messages.getMessage("XQJ0019"));
    }
}
