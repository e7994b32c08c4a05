package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;

/**
 * The Algebra Get All XFunction helper calculates a list of XFunction
 * Algebras for an in the given Algebra
 */
public class AlgebraGetAllXFunction
{
  /**
   * Calculates a list of XFunction Algebras for an in the given Algebra
   * 
   *  
   * @param algebra
   *          Algebra where to search for all XFunction Algebras
   * @return a list of all XFunction Algebras included in the given Algebra (in
   *         traversal order)
   * @throws XQueryException
   *           from underlying algebra analysis
   */
  public static ArrayList getAllXFunction(Algebra algebra)
      throws XQueryException
  {
    assert algebra != null;
    assert algebra.getType() != Algebra.TYPE_VIEW;
    assert algebra.getRoot() != null;

    AlgebraGetAllXFunctionVisitor visitor =
        new AlgebraGetAllXFunctionVisitor();

    // The result may be empty but is never null.
    ArrayList allXFunction = visitor.getAllXFunction(algebra);

    assert allXFunction != null;

    return allXFunction;
  }

  /**
   * The Algebra Get All XFunction Visitor does the real work of the helper
   */
  private static class AlgebraGetAllXFunctionVisitor extends
      AlgebraPreOrderVisitor
  {
    // All XFunction Algebras
    private ArrayList allXFunction;

    /**
     * Calculates a list of XFunction Algebras for an in the given Algebra
     * 
     *  
     * @param algebra
     *          Algebra where to search for all XFunction Algebras
     * @return a list of all XFunction Algebras included in the given Algebra
     *         (in traversal order)
     * @throws XQueryException
     *           from underlying algebra analysis
     */
    private ArrayList getAllXFunction(Algebra algebra) throws XQueryException
    {
      assert algebra != null;
      assert algebra.getType() != Algebra.TYPE_VIEW;
      assert algebra.getRoot() != null;

      XOperator root = algebra.getRoot();

      // Result list
      this.allXFunction = new ArrayList();

      // Start traversal
      root.accept(this);

      return this.allXFunction;
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XFunction)
     */
    public void visit(XFunction operator) throws XQueryException
    {
      // Without a super call, XFunctions nested below a collected XFunction are not collected
      // themselves.
      this.allXFunction.add(operator);
    }

  } // AlgebraGetAllXFunctionVisitor
}
