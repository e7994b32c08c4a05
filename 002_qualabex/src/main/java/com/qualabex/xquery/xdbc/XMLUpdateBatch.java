/*
 * Builds a tree of update nodes: sequences of nodes, single statements and two-way choices, each
 * tagged with a statement id. The root is passed to prepare. Execution is then driven by
 * startExecution, executeDeferredUpdates, and cancelExecution or close.
 */
package com.qualabex.xquery.xdbc;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

public interface XMLUpdateBatch
{
	/**
	 * The list is raw, so its element type is not checked at compile time.
	 */
	public XMLUpdateNode createSequence(List nodes,
                                      int statementId)
    throws XQueryException;
  
	public XMLUpdateNode createStatement(Expression[] exprBuffer,
                                       int statementId)
    throws XQueryException;
  
	public XMLUpdateNode createChoice(XMLUpdateNode node1,
                                    XMLUpdateNode node2,
                                    int statementId)
    throws XQueryException;
  
	public void prepare(XMLUpdateNode updateNode)
    throws XQueryException;
  
	public void startExecution()
    throws XQueryException;
  
	public void executeDeferredUpdates()
    throws XQueryException;
  
  /**
   * Cancels the runtime execution of current update batch.
   */
	public void cancelExecution() 
    throws XQueryException;
  
  /**
   * Closes the current update batch.   
   */
	public void close() 
    throws XQueryException;
}
