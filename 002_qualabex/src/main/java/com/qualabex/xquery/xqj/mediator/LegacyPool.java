package com.qualabex.xquery.xqj.mediator;

import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Bounded pool of prepared execution contexts keyed by query text. When it is full the oldest is
 * closed. A context is removed when it is handed out, so no two expressions share one.
 */
class LegacyPool
{
    private final int maxPooledQueries;
    /** Entries in the order they were added, oldest first. */
    private final ArrayList queries;
    private final ArrayList contexts;

    LegacyPool(int maxPooledQueries)
    {
        assert maxPooledQueries > 0;
        this.maxPooledQueries = maxPooledQueries;
        queries = new ArrayList(maxPooledQueries);
        contexts = new ArrayList(maxPooledQueries);
    }

    synchronized void add(String query, ExecutionContext executionContext) throws XQueryException
    {
        if (queries.size() == maxPooledQueries) {
            queries.remove(0);
            ((ExecutionContext) contexts.remove(0)).close();
        }
        queries.add(query);
        contexts.add(executionContext);
    }

    /**
     * Returns and removes the pooled context of the query, or null.
     */
    synchronized ExecutionContext get(String query)
    {
        int ix = queries.indexOf(query);
        if (ix == -1) {
            return null;
        }
        queries.remove(ix);
        return (ExecutionContext) contexts.remove(ix);
    }

    /**
     * Closes every pooled context; the first error is thrown after all are closed.
     */
    synchronized void clear() throws XQueryException
    {
        XQueryException error = null;
        for (Iterator it = contexts.iterator(); it.hasNext();) {
            try {
                ((ExecutionContext) it.next()).close();
            } catch (XQueryException e) {
                if (error == null) {
                    error = e;
                }
            }
        }
        queries.clear();
        contexts.clear();
        if (error != null) {
            throw error;
        }
    }
}
