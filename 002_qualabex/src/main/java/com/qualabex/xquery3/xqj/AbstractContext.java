package com.qualabex.xquery3.xqj;

import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.xqj.Context;
import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQWarning;

/**
 * Contexts form a chain from the connection down, one child per level, and closing any one closes
 * everything below it.
 */
abstract class AbstractContext extends Context {

	/**
	 * An AbstractContext may have a parent and at most one child.
	 * Closing a context also closes its child.
	 * The DDXQConnection doesn't have a parent.
	 */
	protected AbstractContext parent;
	protected AbstractContext child;
	
	/**
	 * A null parent makes a root context that registers with nothing, so it can only be closed
	 * directly.
	 */
	protected AbstractContext(final AbstractContext parent) {
		super();
		if (parent != null) {
			this.parent = parent;
			parent.addChild(this);
		}
	}

	public AbstractContext getParentContext() {
		return this.parent;
	}
	
	/**
	 * A string to format identifier for errors thrown if object is closed.
	 * 
	 * @return The identifer string suitable for a Util.createXQException.
	 */
	protected abstract String getClosedErrorIdentifier();
	
	public final void clearWarnings() throws XQException {
		checkClosed();
		// We don't implement warnings
	}

	public final XQWarning getWarnings() throws XQException {
		checkClosed();
		return null; // We don't implement warnings
	}
	
	protected final void doClose() {
		doClose(true);
	}

	/**
	 * Close this object and the potential child of this object. 
	 * @param removeIt True if this object removes itself from its parent, false if not (caller takes care of it)
	 */
	public void doClose(final boolean removeIt) {
		// A second close returns at once, so closing from both the parent and the context itself
		// is harmless.
		if (isClosed) return;
		isClosed = true;
		if (this.parent != null && removeIt) this.parent.removeChild(this);
		if (this.child != null) {
			// The child is told not to unregister, because this context drops the link on the next
			// line itself.
			this.child.doClose(false);
			this.child = null;
		}
	}
	
	/**
	 * Register a child of this object, so that it gets closed together with it.
	 * @param child The child to add.
	 */
	protected void addChild(final AbstractContext child) {
		// Only one child at a time: a second registration trips this assertion, or silently
		// replaces the first child when assertions are off.
		assert this.child == null;
		this.child = child;
	}
	
	/**
	 * Remove a child from this object as the child closes itself.
	 * @param child The child to remove.
	 */
	public void removeChild(final AbstractContext child) {
		assert this.child != null;
		assert this.child == child;
		this.child = null;
	}
	
	protected void checkClosed() throws XQException {
		if (isClosed) throw Util.createXQException(getClosedErrorIdentifier());
	}
	
	/**
	 * Find the ExecutionContext of the nearest enclosing expression, 
	 * if it exists.
	 * 
	 * @return The parent ExecutionContext or null if it doesn't exist. 
	 */
	ExecutionContext getExecutionContext() {
		AbstractContext cntxt;
		// Walks up the chain until it reaches an expression; the loop body is empty on purpose.
		for (cntxt = this; cntxt != null && !(cntxt instanceof DDXQAbstractExpression); cntxt = cntxt.getParentContext());
		
		if (cntxt == null) return null;
		
		return ((DDXQAbstractExpression)cntxt).getExecutionContext();
	}
}
