package com.qualabex.xquery.xqj.mediator;

import com.qualabex.xquery.XQException;
import com.qualabex.xquery.XQTypeException;
import com.qualabex.xquery.XQWarning;
import com.qualabex.xquery.xqj.Context;

/**
 * Base of the objects made from a connection. Each registers with its connection when it is made,
 * so that closing the connection closes it, and leaves the connection when it is closed.
 */
public abstract class LegacyContext extends Context
{
    /** The connection this object was made from; null for the connection itself. */
    private final DDXQConnection owner;

    protected LegacyContext(DDXQConnection parent)
    {
        owner = parent;
        if (parent != null) {
            parent.addChild(this);
        }
    }

    /**
     * Closes the object and what was made from it.
     */
    public abstract void close() throws XQException;

    /**
     * Returns the id of the message that checkClosed reports.
     */
    protected abstract String getClosedErrorIdentifier();

    protected void checkClosed() throws XQException
    {
        if (isClosed()) {
            throw LegacyUtil.XQException(getClosedErrorIdentifier());
        }
    }

    /**
     * Same as checkClosed, for the bind methods, which may only throw XQTypeException.
     */
    protected void checkClosedThrowXQTypeException() throws XQTypeException
    {
        if (isClosed()) {
            throw LegacyUtil.XQTypeException(getClosedErrorIdentifier());
        }
    }

    /**
     * Warnings are not reported, so there are none.
     */
    public XQWarning getWarnings() throws XQException
    {
        checkClosed();
        return null;
    }

    public void clearWarnings() throws XQException
    {
        checkClosed();
    }

    /**
     * Marks the object closed and removes it from its connection. Repeated calls do nothing.
     */
    protected void doClose()
    {
        if (isClosed) {
            return;
        }
        isClosed = true;
        if (owner != null) {
            owner.removeChild(this);
        }
    }
}
