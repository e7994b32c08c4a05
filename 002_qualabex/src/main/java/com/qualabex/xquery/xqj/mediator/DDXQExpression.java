/*
 * Runs query text given at call time, always under the shared mutex. Each executeQuery closes the
 * current result sequence and hands the previous execution context to
 * closeOrCacheExecutionContext. It then obtains a context for the new text, applies the
 * expression's bindings to it and wraps it in a new result sequence. Reader input is first read
 * into one string by the parser.
 */
package com.qualabex.xquery.xqj.mediator;

import com.qualabex.xquery.XQException;
import com.qualabex.xquery.XQExpression;
import com.qualabex.xquery.XQResultSequence;
import com.qualabex.xquery.parser.Parser;
import com.qualabex.xquery.util.XQueryException;

import java.io.Reader;

/**
 * Runs queries given at execution time. Each query is prepared for one execution, or taken from
 * the connection's query pool; running the next query closes the previous result sequence and
 * returns its execution context.
 */
class DDXQExpression extends DDXQAbstractExpression implements XQExpression
{
    DDXQExpression(DDXQConnection parent, Object mutex)
    {
        super(parent, mutex);
    }

    protected String getClosedErrorIdentifier()
    {
        return "XQJ0012";
    }

    /**
     * Closes the result sequence first, then the execution context.
     */
    public void close() throws XQException
    {
        synchronized (mutex) {
            // Closing the result sequence before the superclass releases the context means no
            // sequence is left open after the context it was made for is gone.
            if (currentResultSequence != null) {
                currentResultSequence.close();
                currentResultSequence = null;
            }
            super.close();
        }
    }

    /**
     * No commands are known.
     */
    public void executeCommand(String cmd) throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            // The closed check comes first, so a closed expression reports XQJ0012 rather than
            // XQJ0057.
            throw LegacyUtil.XQException("XQJ0057");
        }
    }

    public void executeCommand(Reader cmd) throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            throw LegacyUtil.XQException("XQJ0057");
        }
    }

    public XQResultSequence executeQuery(String query) throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            LegacyUtil.checkNullParam(query);
            return execute(query);
        }
    }

    public XQResultSequence executeQuery(Reader query) throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            LegacyUtil.checkNullParam(query);
            try {
                // The whole reader is read into one string before execution, and parser failures
                // are turned into XQException.
                return execute(Parser.readExpressionString(query));
            } catch (XQueryException e) {
                throw LegacyUtil.XQException(e);
            }
        }
    }

    /**
     * Only XQuery (1) is accepted by the connection.
     */
    public int getQueryLanguageTypeAndVersion() throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            return 1;
        }
    }

    private XQResultSequence execute(String query) throws XQException
    {
        try {
            // Only one result sequence per expression is open at a time, and it is closed before
            // its context is released.
            if (currentResultSequence != null) {
                currentResultSequence.close();
                currentResultSequence = null;
            }
            if (executionContext != null) {
                closeOrCacheExecutionContext();
            }
            createOrGetExecutionContext(query, true);
            // Bindings are made on first use and then kept, so values bound earlier are applied
            // again to each new context and carry over from one query to the next.
            if (bindings == null) {
                bindings = new DDXQBindings();
            }
            bindings.bindToExecutionContext(executionContext);
            currentResultSequence = new DDXQResultSequence(this);
            return currentResultSequence;
        } catch (XQueryException e) {
            throw LegacyUtil.XQException(e);
        }
    }
}
