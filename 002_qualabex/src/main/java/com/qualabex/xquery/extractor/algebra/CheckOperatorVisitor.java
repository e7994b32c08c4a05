/*
 * Reports whether an expression contains a unary or binary algebra operator, that is, a sub-query.
 */
package com.qualabex.xquery.extractor.algebra;

import com.qualabex.xquery.extractor.algebra.nodes.BinaryAlgebra;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.UnaryAlgebra;
import com.qualabex.xquery.util.XQueryException;

/**
 * Checks whether an expression contains a unary or binary algebra operator (a sub-query).
 *
 */

public class CheckOperatorVisitor extends DefaultCompleteVisitor {

  /**
   * Result flag; it is reset at the start of each containsSubQry call, so one instance can be
   * reused.
   */
  private boolean _bContainsSubQry = false;

  public boolean containsSubQry(Expression expr) throws XQueryException {
	assert (expr != null);
    _bContainsSubQry = false;
    // The algebra overloads below set the flag without calling super, so the traversal stops below
    // the first sub-query found.
    expr.accept(this);
    return _bContainsSubQry;
  }

  public void visit(UnaryAlgebra expr) {
    _bContainsSubQry = true;
  }

  public void visit(BinaryAlgebra expr) {
    _bContainsSubQry = true;

  }
}
