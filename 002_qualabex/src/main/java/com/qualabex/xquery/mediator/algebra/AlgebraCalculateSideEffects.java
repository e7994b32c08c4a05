/*
 * Marks every algebra in the prepare context that has side effects, either directly or through
 * calls to other algebras. A first pass sets the flag on algebras that contain side-effect
 * expressions. If any were marked, the flag is then spread in repeated passes: a private visitor
 * walks one unmarked algebra's operator tree and looks for calls to non-external functions whose
 * algebras are already marked. Flags only change from false to true here, so the passes stop once
 * a full pass marks nothing new.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;

public class AlgebraCalculateSideEffects {
  // ////////////////////////////////////////////////////////////////////////////
  // Public methods.
  // ////////////////////////////////////////////////////////////////////////////

  /**
   * Calculates which algebras have side effects.
   */
  public static void calculateSideEffects(AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
    assert algebraPrepareContext != null;
      
    // Determine for all algebras directly used side effect expressions.
    int nrOfAlgebras = 0;
    // Records whether any algebra was marked directly; propagation can only start from such an
    // algebra, so without one the second phase is skipped.
    boolean hasSideEffect = false;
    Iterator it = algebraPrepareContext.getAlgebras();
    while (it.hasNext()) {
      String name = (String) it.next();
      Algebra algebra = algebraPrepareContext.getAlgebra(name);
     
      // Determine whether algebra has been directly used side effect expressions.
      if (algebra.getNrOfSideEffectExpressions() > 0) {
        algebra.setSideEffect(true);
        hasSideEffect = true;
      }
      nrOfAlgebras++;
    }
    
    // hasSideEffect can only be true after at least one algebra has been counted, so in practice
    // this test reduces to hasSideEffect.
    if (nrOfAlgebras > 0 && hasSideEffect) {
      // Determine which algebras are not directly used side effect expressions but do use functions that have side effects.
      // Start and repeat until all functions checked.
      boolean isStable;
      // Repeats until a fixed point is reached, because the result for a caller depends on the
      // iteration order. Example: A calls B, B calls C, and only C has a direct side effect. If A
      // is visited before B, pass 1 leaves A unmarked (B is not marked yet) and marks B. Pass 2
      // marks A. Pass 3 changes nothing and ends the loop.
      do {
        isStable = true;
        
        it = algebraPrepareContext.getAlgebras();
        while (it.hasNext()) {
          String name = (String) it.next();
          Algebra algebra = algebraPrepareContext.getAlgebra(name);
          
          // Already marked algebras are skipped, which also keeps the precondition asserted in
          // isSideEffect.
          if (!algebra.isSideEffect()) {
            // Determine whether algebra has side effects.
            boolean isSideEffect = isSideEffect(algebra, algebraPrepareContext);
            if (isSideEffect) {
              algebra.setSideEffect(true);
              isStable = false;
            }
          }
        }
      } while (!isStable);
    }
  }

  // ////////////////////////////////////////////////////////////////////////////
  // Private methods.
  // ////////////////////////////////////////////////////////////////////////////

  private static boolean isSideEffect(Algebra algebra, AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
    assert algebra != null;
    assert !algebra.isSideEffect();
    assert algebra.getNrOfSideEffectExpressions() == 0;
    assert algebraPrepareContext != null;

    AlgebraIsSideEffectVisitor visitor = new AlgebraIsSideEffectVisitor();
    boolean isSideEffect = visitor.isSideEffect(algebra, algebraPrepareContext);

    return isSideEffect;
  }

  // ////////////////////////////////////////////////////////////////////////////
  // Inner classes.
  // ////////////////////////////////////////////////////////////////////////////

  private static class
  AlgebraIsSideEffectVisitor
  extends AlgebraPreOrderVisitor {
	/**
	 * Kept so that visit(XFunction) can resolve a called function's name to its algebra.
	 */
	private AlgebraPrepareContext algebraPrepareContext;
    private boolean isSideEffect;

    /**
     * Stores the context and clears the flag before starting at the root; the flag set during the
     * walk is the result.
     */
    private boolean isSideEffect(Algebra algebra, AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert algebra.getNrOfSideEffectExpressions() == 0;
      assert !algebra.isSideEffect();
      assert algebraPrepareContext != null;
      
   // Initialize state and start visitor.
      this.algebraPrepareContext = algebraPrepareContext;
      isSideEffect = false;
      XOperator root = algebra.getRoot();
      root.accept(this);

      return isSideEffect;
    }

    // //////////////////////////////////////////////////////////////////////////
    // Public methods.
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public void visit(XDJoin operator) throws XQueryException {
        // The right subtree is skipped once the left subtree has already set the flag.
        operator.getLeftChild().accept(this);
        if (!isSideEffect) {
          operator.getRightChild().accept(this);
        }
      }

    @Override
    public void visit(XJoin operator) throws XQueryException {
        // Same short-circuit as for XDJoin: the right child is only walked while no side effect
        // has been found.
        operator.getLeftChild().accept(this);
        if (!isSideEffect) {
          operator.getRightChild().accept(this);
        }
      }
    
    // External functions are ignored.
    @Override
    public void visit(XFunction operator) throws XQueryException {
        // A non-external call looks up the callee's algebra by function name and copies only its
        // current flag. This is why a caller may need a later pass before it becomes marked.
        if (!isSideEffect && !operator.isExternal()) {
          String name = operator.getName();
          Algebra algebra = algebraPrepareContext.getAlgebra(name);
          if (algebra.isSideEffect()) {
            isSideEffect = true;
          }
        }
      }

  }
}
