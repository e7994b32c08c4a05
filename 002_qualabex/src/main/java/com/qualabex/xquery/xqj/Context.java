package com.qualabex.xquery.xqj;

/** This is the base class providing XQJ interface for this driver.
 * All objects derived from this base class are ought to be returned by the
 * <code>XQDataSource</code> or any other <code>XQ*</code> object, 
 * thus following interface contract for all XQJ objects created by this 
 * driver implementation:
 * 
 * <ul>
 *    <li>provide a method  <code>isClosed()</code> and this method must
 *        return <code>true</code> immediately after the resource
 *        has been effectively disposed, no matter if you called close or not.
 *    </li>
 *    <li>all methods defined as part of the XQJ object interface MUST NOT
 *        throw neither <code>NullPointerException</code> or
 *        <code>ArrayIndexOutOfBoundException</code>.     
 *    </li>
 * </ul> 
 * The base class also helps with life-cycle logic: 
 * when disposing a particular resource it will only release the locally allocated 
 * buffers/objects/whatever associated with the close method. These objects (resources)
 * can be disposed by themselves if their life-cycle depends on the current object, and for that they call 
 * close on the child objects.  
 */
public class Context
{
  /** Set once the object has been closed.
   */
  protected boolean isClosed = false;

  /** Returns true if close has been called on this object. 
   */
  public boolean isClosed()
  {
    // AbstractContext.doClose sets this flag and returns early once it is set, so there it only
    // goes from false to true. checkClosed reads it to reject calls.
    return isClosed;
  }
}
