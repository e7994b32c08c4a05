/*
 * Caches execution contexts keyed by query text plus static context, up to a fixed capacity. add
 * closes and evicts the oldest entry when full, then appends; get scans oldest first for a node
 * with an equal query string and equal static context, removes it and returns its context. Both
 * run under the same lock.
 */
package com.qualabex.xquery3.xqj;

import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;

class XQueryPool {
	private ArrayList pool;

	private Object mutex;

	private int maxPooledQueries;

	public XQueryPool(int maxPooledQueries) {
		assert (maxPooledQueries > 0);
		this.maxPooledQueries = maxPooledQueries;
		this.pool = new ArrayList(maxPooledQueries);
		this.mutex = this;
	}

	public int getMaxPooledQueries() {
		return maxPooledQueries;
	}
	
	public void add(String query, DDXQStaticContext staticContext, ExecutionContext executionContext) throws XQueryException {
		synchronized (mutex) {
			// Evicting before appending caps the list at maxPooledQueries: with capacity 2, a
			// third add closes the first entry, leaving the second and third.
			if (pool.size() == maxPooledQueries) {
				remove();
			}
			
			XQueryPoolNode xqueryPoolNode = new XQueryPoolNode(query, staticContext, executionContext);
			
			pool.add(xqueryPoolNode);
		}
	}
	
	public ExecutionContext get(String query, DDXQStaticContext staticContext) {
		synchronized (mutex) {
			Iterator it = pool.iterator();
			while (it.hasNext()) {
				XQueryPoolNode xqueryPoolNode = (XQueryPoolNode) it.next();
			
				String xqueryString = xqueryPoolNode.query.compareTo(query) == 0 ? query : null;
				
				if (xqueryString != null && xqueryPoolNode.staticContext.equals(staticContext)) {
					it.remove();
					return xqueryPoolNode.executionContext;
				}
			}
			return null;
		}
	}
	
	public int size() {
		return pool.size();
	}
	
	// Evicts and closes the oldest pooled query.
	private void remove() throws XQueryException {
		XQueryPoolNode xqueryPoolNode = (XQueryPoolNode) pool.get(0);
		
		ExecutionContext executionContext = xqueryPoolNode.executionContext;
		// Closing happens before removal, so if close throws, the entry stays pooled and add
		// propagates the exception without adding the new node.
		executionContext.close();
		
		pool.remove(0);
	}
	
	private class XQueryPoolNode {
		
		private String query;
		
		private DDXQStaticContext staticContext;
		
		private ExecutionContext executionContext;
		
		private XQueryPoolNode(String query, DDXQStaticContext staticContext, ExecutionContext executionContext) {
			this.query = query;
			this.staticContext = staticContext;
			this.executionContext = executionContext;
		}
	}
}
