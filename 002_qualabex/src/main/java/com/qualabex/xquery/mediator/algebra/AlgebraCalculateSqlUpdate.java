/*
 * Flags algebras that perform SQL deletes, inserts or updates, either directly or through calls to
 * non-external functions, and then prepares the context for batched updates. A first pass flags
 * algebras with a nonzero delete, insert or update count. If one was flagged and there are at
 * least two algebras, repeated passes run a visitor over each unflagged algebra that makes
 * function calls, until a pass flags nothing new. When any SQL update exists, the context, which
 * must be a PrepareContextImpl for the casts to succeed, is marked and given a new
 * UpdateBatchContext.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.mediator.PrepareContextImpl;
import com.qualabex.xquery.mediator.UpdateBatchContext;
import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;

public class AlgebraCalculateSqlUpdate {
  // //////////////////////////////////////////////////////////////////////////
  // Public methods.
  // //////////////////////////////////////////////////////////////////////////

  public static void calculateSqlUpdate(AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
    assert algebraPrepareContext != null;

    // Set only from direct SQL statements; propagation cannot flag anything unless at least one
    // algebra was flagged directly.
    boolean hasSqlUpdate = false;

    int nrOfAlgebras = 0;

    Iterator it = algebraPrepareContext.getAlgebras();
    while (it.hasNext()) {
      String name = (String) it.next();
      Algebra algebra = algebraPrepareContext.getAlgebra(name);

      // Determine whether algebra has been directly used SQL updates.
      setSqlUpdate(algebra);

      if (algebra.isSqlUpdate()) {
        hasSqlUpdate = true;
      }

      nrOfAlgebras++;
    }

    // Determine which algebras are not directly used SQL updates but do use functions that do SQL updates.
    if (hasSqlUpdate && nrOfAlgebras > 1) {
      // Start and repeat until all functions checked.
      boolean stable;
      do {
        stable = true;

        it = algebraPrepareContext.getAlgebras();
        while (it.hasNext()) {
          String name = (String) it.next();
          Algebra algebra = algebraPrepareContext.getAlgebra(name);

          // Only unflagged algebras that call functions can inherit the flag. The zero-count
          // checks repeat the preconditions asserted in setSqlUpdate(Algebra,
          // AlgebraPrepareContext).
          if (
            !algebra.isSqlUpdate()
              && algebra.getNrOfSqlDelete() == 0
              && algebra.getNrOfSqlInsert() == 0
              && algebra.getNrOfSqlUpdate() == 0
              && algebra.getNrOfFunctionCalls() > 0) {
            // Determine whether algebra calls functions that do SQL updates.
            boolean isSqlUpdate = setSqlUpdate(algebra, algebraPrepareContext);

            // A newly flagged algebra may make its callers flaggable, so one more pass is forced.
            // Example: A calls B, B deletes rows, and A is iterated first. Pass 1 flags A, because
            // B was already flagged by the first loop. Pass 2 finds nothing new and stops.
            if (isSqlUpdate) {
              stable = false;
            }
          }
        }
      } while (!stable);
    }

    // If current query has an SQL update then initialize update batch.
    if (hasSqlUpdate) {
      ((PrepareContextImpl) algebraPrepareContext).setSqlUpdate(hasSqlUpdate);

      // A fresh batch context is created on every call that finds an SQL update, and it replaces
      // any context set before.
      UpdateBatchContext updateBatchContext = new UpdateBatchContext();
      ((PrepareContextImpl) algebraPrepareContext).setUpdateBatchContext(updateBatchContext);
    }
  }

  // //////////////////////////////////////////////////////////////////////////
  // Private methods.
  // //////////////////////////////////////////////////////////////////////////

  private static void setSqlUpdate(Algebra algebra) {
    // Sets the flag if any of the delete, insert or update counts is positive; the nested branches
    // act as a logical OR. With all three counts at zero the flag stays false.
    assert algebra != null;
    assert !algebra.isSqlUpdate();

    if (algebra.getNrOfSqlDelete() > 0) {
      algebra.setSqlUpdate(true);
    } else {
      if (algebra.getNrOfSqlInsert() > 0) {
        algebra.setSqlUpdate(true);
      } else {
        if (algebra.getNrOfSqlUpdate() > 0) {
          algebra.setSqlUpdate(true);
        }
      }
    }
  }

  /**
   * Unlike the single-argument overload, this writes the visitor's result into the algebra even
   * when it is false. It returns the result so the caller can tell whether the pass changed
   * anything.
   */
  private static boolean setSqlUpdate(Algebra algebra, AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
    assert algebra != null;
    assert !algebra.isSqlUpdate();
    assert algebra.getNrOfFunctionCalls() > 0;
    assert algebra.getNrOfSqlDelete() == 0;
    assert algebra.getNrOfSqlInsert() == 0;
    assert algebra.getNrOfSqlUpdate() == 0;
    assert algebraPrepareContext != null;

    XOperator root = algebra.getRoot();

    AlgebraCalculateSqlUpdateVisitor visitor = new AlgebraCalculateSqlUpdateVisitor();
    boolean isSqlUpdate = visitor.calculateSqlUpdate(root, algebraPrepareContext);

    algebra.setSqlUpdate(isSqlUpdate);

    return isSqlUpdate;
  }

  // //////////////////////////////////////////////////////////////////////////
  // Inner classes.
  // //////////////////////////////////////////////////////////////////////////

  private static class
  AlgebraCalculateSqlUpdateVisitor
  extends AlgebraPreOrderVisitor {
    /**
     * Lets visit(XFunction) look up the algebra of a called function by name.
     */
    private AlgebraPrepareContext algebraPrepareContext;

    // Note that this variable is also used to end the visitor as result.
    private boolean isSqlUpdate;

    /**
     * isSqlUpdate is not reset here and starts false only because each visitor is new, so an
     * instance must be used for one walk only.
     */
    private boolean calculateSqlUpdate(XOperator root, AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
      assert root != null;
      assert algebraPrepareContext != null;

      // Initialize state and start visitor.
      this.algebraPrepareContext = algebraPrepareContext;
      root.accept(this);

      return isSqlUpdate;
    }

    // //////////////////////////////////////////////////////////////////////////
    // Predefined operator order.
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public void visit(XDJoin operator) throws XQueryException {
      // The right subtree is skipped once the left subtree has found an SQL update.
      operator.getLeftChild().accept(this);
      if (!isSqlUpdate) {
        operator.getRightChild().accept(this);
      }
    }

    @Override
    public void visit(XJoin operator) throws XQueryException {
      operator.getLeftChild().accept(this);
      if (!isSqlUpdate) {
        operator.getRightChild().accept(this);
      }
    }

    // //////////////////////////////////////////////////////////////////////////
    // Public methods of any operator.
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public void visit(XFunction operator) throws XQueryException {
      // Reads the callee's current flag only. Callees flagged in a later pass are picked up when
      // the outer loop repeats.
      if (!isSqlUpdate) {
        if (!(operator).isExternal()) {
          String name = operator.getName();
          Algebra algebra = algebraPrepareContext.getAlgebra(name);
          if (algebra.isSqlUpdate()) {
            isSqlUpdate = true;
          }
        }
      }
    }
  }
}
