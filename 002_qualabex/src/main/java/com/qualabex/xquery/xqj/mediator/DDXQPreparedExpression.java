package com.qualabex.xquery.xqj.mediator;

import com.qualabex.xquery.XQException;
import com.qualabex.xquery.XQPreparedExpression;
import com.qualabex.xquery.XQResultSequence;
import com.qualabex.xquery.util.XQueryException;

/**
 * A query prepared when the expression is made, or taken from the connection's query pool, and run
 * as often as needed with the values bound at the time. Running it again closes the previous
 * result sequence.
 */
class DDXQPreparedExpression extends DDXQAbstractExpression implements XQPreparedExpression
{
    DDXQPreparedExpression(DDXQConnection parent, String query, Object mutex) throws XQueryException
    {
        super(parent, mutex);
        createOrGetExecutionContext(query);
    }

    protected String getClosedErrorIdentifier()
    {
        return "XQJ0006";
    }

    /**
     * Closes the result sequence first, then returns the execution context to the pool or closes
     * it.
     */
    public void close() throws XQException
    {
        synchronized (mutex) {
            if (currentResultSequence != null) {
                currentResultSequence.close();
                currentResultSequence = null;
            }
            super.close();
        }
    }

    public XQResultSequence executeQuery() throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            try {
                if (currentResultSequence != null) {
                    currentResultSequence.close();
                    currentResultSequence = null;
                }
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
}
