/*
 * Caches execution contexts for reuse, keyed by query text plus static context, in a list capped
 * at a fixed size. add appends a new entry, first evicting and closing the oldest one when the
 * list is full; get looks up a match and takes it out of the list. All list changes in add and get
 * are synchronized on the pool object itself.
 */
package com.qualabex.xquery.xqj;

import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;

class XQueryPool
{
    private int maxPooledQueries;
    private ArrayList pool;
    private Object mutex;

    public XQueryPool(int maxPooledQueries)
    {
        assert maxPooledQueries > 0;

        this.maxPooledQueries = maxPooledQueries;
        pool = new ArrayList(maxPooledQueries);
        mutex = this;
    }

    public int getMaxPooledQueries()
    {
        return maxPooledQueries;
    }

    public void add(String query, DDXQStaticContext staticContext, ExecutionContext executionContext) throws XQueryException
    {
        synchronized(mutex)
        {
            // Entries are kept in insertion order, so index 0 is the oldest; with a limit of 2,
            // adding A, B then C closes A and leaves B, C.
            if (pool.size() == maxPooledQueries)
            {
                remove();
            }
            XQueryPoolNode xqueryPoolNode = new XQueryPoolNode(query, staticContext, executionContext);
            pool.add(xqueryPoolNode);
        }
    }

    public ExecutionContext get(String query, DDXQStaticContext staticContext)
    {
        synchronized(mutex)
        {
            for (Iterator it = pool.iterator(); it.hasNext();)
            {
                XQueryPoolNode xqueryPoolNode = (XQueryPoolNode)it.next();
                // A match needs identical query text and an equal static context; the first such
                // entry found wins.
                if (xqueryPoolNode.query.compareTo(query) == 0 && xqueryPoolNode.staticContext.equals(staticContext))
                {
                    // The entry is removed on lookup, so a context is handed out once and the
                    // caller then owns it.
                    it.remove();
                    return xqueryPoolNode.executionContext;
                }
            }
            return null;
        }
    }

    public int size()
    {
        return pool.size();
    }

    private void remove() throws XQueryException
    {
        XQueryPoolNode xqueryPoolNode = (XQueryPoolNode)pool.get(0);
        ExecutionContext executionContext = xqueryPoolNode.executionContext;
        // If close throws, the entry stays in the list and add returns without adding the new
        // node.
        executionContext.close();
        pool.remove(0);
    }

    private class XQueryPoolNode
    {
        private String query;
        private DDXQStaticContext staticContext;
        private ExecutionContext executionContext;

        private XQueryPoolNode(String query, DDXQStaticContext staticContext, ExecutionContext executionContext)
        {
            this.query = query;
            this.staticContext = staticContext;
            this.executionContext = executionContext;
        }
    }
}
