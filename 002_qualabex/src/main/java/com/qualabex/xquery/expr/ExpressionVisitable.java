package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * implemented by XQuery expressions as the hook to the XQuery algorithm base Visitor pattern.
 */
public interface ExpressionVisitable {	
   /**
	 * when implemented by an XQuery expression this method will implement the algorithm for the class and will commence the 
	 * next level of the algorithm by calling the child expressions accept method passing the visitors argument.
	 * @param visitor the visitor that performs the semantic analysis/transform algorithm
	 * @throws XQueryException if it cannot complete the algorithm with the given information.
	 */
   public void accept(ExpressionVisitor visitor)
      throws XQueryException;
}
