package com.qualabex.xquery.xqj;

import com.qualabex.xquery.mediator.plan.ExecutionContext;

import javax.xml.xquery.XQException;

/** This is the base class for two or more linked objects whose life-cycle is closely related.
 * The implementation of the<b> XQueryExpressions/Sequences</b> are good examples of the kind of
 * interaction it is covering:
 * <ul>
 *   <li>when the <code>XQConnection</code> is closed, ALL <code>XQPreparedExpressions</code> should also be closed</li>
 *   <li>when explicitly closing a given <code>XQPreparedExpression</code>, all <code>XQResultSequences</code> 
 *   for that expression should also be closed</li>
 *    <li>most likely, when closing the <code>XQPreparedExpression</code>, <code>XQResultSequences</code>, etc..
 *     we must remove their respective references from the correspondent parents - 
 *      <code>Connection</code> or <code>XQPreparedExpression</code></li>
 * </ul>    
 * Thus, the following rules are respected:
 * <ol>
 *   <li>each <code>AbstractContext</code> may have <b>AT MOST one</b> parent</li>
 *   <li>each <code>AbstractContext</code> may have <b>AT MOST one</b> child</li>
 *   <li><code>AbstractContext</code>s may only be removed from their parents and
 *   closed if both <code>parent</code> and <code>child</code> references are null.</li>
 * </ol>
 * For any given <code>AbstractContext</code>, the first two rules are actually enforced by the models declared
 * in the parent/children ordered relations (please see <code>child</code> and <code>parent</code> description).
 * Moreover, the parent relation attribute MUST be set whenever the <code>AbstractContext</code> is 
 * created (constructor parameter), and MUST NOT be updated after that. 
 *
 */
abstract class AbstractContext
  extends Context
{
  
  /** The object this class has been created from.
   * When creating an instance from <code>DDXQDynamicContext</code> for
   * example, we need to keep on its lifetime a reference to the
   * <code>XQConnection</code> it has been created from.
   * This should be forcing the connection to stay in memory. 
   */
  protected AbstractContext parent;
  
  /** The current active child.
   */
  protected AbstractContext child;
  
  /**
   * Registering with the parent makes the link two-way from creation. addChild asserts the parent
   * has no live child, so a parent holds one child at a time.
   */
  protected AbstractContext(AbstractContext parent)
  {
    super();
    if (null != parent)
    {
      this.parent = parent;
      parent.addChild(this);
    }
  }
  
  public AbstractContext getParentContext()
  {
    return parent;
  }
  
  /**
   * This is the error code that checkClosed raises once this context is closed.
   */
  abstract protected String getClosedErrorIdentifier();
  
  /**
   * {@inheritDoc}
   */
  public final void clearWarnings()
    throws XQException
  {
    checkClosed();
    // NOOP -> no support for warnings for this implementation
  }
  
  protected final void doClose()
  {
    doClose(true);
  }
  
  /** Depending on the derived implementation, should NOT be made final.
   * Marks this context closed; if <code>removeIt</code> is set and there is a parent,
   * removes this context from the parent; then closes the child, if any, and drops it.
   */
  public void doClose(boolean removeIt)
  { 
    // The flag is set first, so repeated calls, including re-entry from parent or child, return
    // here at once.
    if (isClosed)
    {
      return;
    }
    isClosed = true;
    // removeIt is false when a parent is closing this context, because the parent drops its own
    // reference itself.
    if ((parent != null) && (removeIt == true))
    {
      parent.removeChild(this);
    }
    if (child != null)
    {
      // Passing false keeps the child from calling removeChild back on this context.
      child.doClose(false);
      child = null; 
    }
  }
  
  /**
   * Adds a child.
   * This is a strong reference.
   */
  protected void addChild(AbstractContext child)
  {
    // This is checked only with assertions enabled. Otherwise a second child replaces the first.
    assert this.child == null;
    this.child = child;
  }
  
  /**
   * Removes the given child reference. 
   */
  public void removeChild(AbstractContext child)
  {
    assert this.child != null;
    assert this.child == child;
    this.child = null;
  }
  
  protected void checkClosed()
    throws XQException
  {
    if (isClosed)
    {
      throw Util.createXQException(getClosedErrorIdentifier());
    }    
  }
  
  ExecutionContext getExecutionContext()
  {
    AbstractContext cntxt = this;
    // Walks up to the nearest expression, starting with this context itself. Returns null if no
    // ancestor is an expression.
    while (cntxt != null && !(cntxt instanceof DDXQAbstractExpression))
    {
      cntxt = cntxt.getParentContext();
    }
    if (cntxt == null)
    {
      return null;
    }
    return ((DDXQAbstractExpression)cntxt).getExecutionContext();
  }
}
