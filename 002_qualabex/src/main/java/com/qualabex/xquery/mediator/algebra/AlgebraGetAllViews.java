package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;

/**
 * The Algebra Get All Views helper calculates all XProject Algebras in an
 * Algebra
 */
public class AlgebraGetAllViews
{
  /**
   * Calculates a list of all view Algebras in the given Algebra and stores it
   * in the given Algebra
   * 
   *  
   * @param algebra
   *          an Algebra
   * @return a list of all views in the Algebra (in traversal order)
   * @throws XQueryException
   *           from underlying algebra analysis
   */
  public static ArrayList getAllViews(Algebra algebra) throws XQueryException
  {
    assert algebra != null;
    assert algebra.getType() != Algebra.TYPE_VIEW;
    assert algebra.getRoot() != null;
    // Views are computed only once per Algebra; a second call trips this assertion because the
    // list is stored below.
    assert algebra.getAllAlgebraViews() == null;

    AlgebraGetAllViewsVisitor visitor = new AlgebraGetAllViewsVisitor();

    // The list is in pre-order traversal order.
    ArrayList allAlgebraViews = visitor.getAllViews(algebra);

    assert allAlgebraViews != null;
    // At least one view is expected
    assert allAlgebraViews.isEmpty() == false;

    // Storing the list here is what makes any later call fail the assertion above.
    algebra.setAllAlgebraViews(allAlgebraViews);

    return allAlgebraViews;
  }

  /**
   * The Algebra Get All Views Visitor does the real work of the helper
   */
  private static class AlgebraGetAllViewsVisitor extends AlgebraPreOrderVisitor
  {
    // The Algebra where we search for views
    private Algebra algebra;

    // Hold all Algebras that are views
    private ArrayList allViews;

    /**
     * Calculates a list of all view Algebras in the given Algebra
     * 
     *  
     * @param algebra
     *          the Algebra where we search for views
     * @return a list of all views in the Algebra (in traversal order)
     * @throws XQueryException
     *           from underlying algebra analysis
     */
    private ArrayList getAllViews(Algebra algebra) throws XQueryException
    {
      assert algebra != null;
      assert algebra.getType() != Algebra.TYPE_VIEW;
      assert algebra.getRoot() != null;
      assert algebra.getAllAlgebraViews() == null;

      // Kept so that each view can be derived relative to this Algebra.
      this.algebra = algebra;
      XOperator root = algebra.getRoot();

      // Result list
      this.allViews = new ArrayList();

      // Start traversal
      root.accept(this);

      return this.allViews;
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XProject)
     */
    public void visit(XProject operator) throws XQueryException
    {
      // View without source info
      if (operator.getSourceInfo() == null)
      {
        // Add view algebra to the list
        Algebra view = AlgebraUtil.getView(this.algebra, operator);
        // Without a super call nothing below a matched XProject is searched, and projects with
        // source info are skipped entirely, subtree included.
        this.allViews.add(view);
      }
    }

  } // AlgebraGetAllViewsVisitor
}
