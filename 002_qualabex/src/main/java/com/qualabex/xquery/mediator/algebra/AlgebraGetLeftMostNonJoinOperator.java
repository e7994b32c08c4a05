package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

/**
 * The Algebra Get Left Most Non Join Operator helper gets the left most non join
 * operator that does not belong to the outer part of a outer join.
 */
public class AlgebraGetLeftMostNonJoinOperator
{
  /**
   * Gets the left most non join operator that does not belong to the
   * outer part of a outer join of an Algebra
   * 
   * @param root
   *          the root of an Algebra (not in a labeled subtree)
   * @return the left most non join operator that does not belong to the outer
   *         part of a outer join
   * @throws XQueryException
   *           from underlying algebra analysis
   */
  public static XOperator getLeftMostNonJoinOperator(XOperator root)
      throws XQueryException
  {
    assert root != null;

    // A new visitor per call, because the result is kept in a field.
    AlgebraGetLeftMostNonJoinOperatorVisitor visitor =
        new AlgebraGetLeftMostNonJoinOperatorVisitor();

    return visitor.get(root);
  }

  /**
   * The Algebra Get Left Most Non Join Operator Visitor does the real work of
   * the helper
   */
  private static class AlgebraGetLeftMostNonJoinOperatorVisitor extends
      AlgebraDefaultVisitor
  {
    // left most non join operator that does not belong to the
    // outer part of a outer join
    XOperator operator;

    /**
     * Gets the left most non join operator that does not belong to the
     * outer part of a outer join of an Algebra
     * 
     * @param root
     *          the root of an Algebra (not in a labeled subtree)
     * @return the left most non join operator that does not belong to the outer
     *         part of a outer join
     * @throws XQueryException
     *           from underlying algebra analysis
     */
    private XOperator get(XOperator root) throws XQueryException
    {
      assert root != null;

      // Reset so that the per-visit assertions can detect a second match within one traversal.
      this.operator = null;

      // This visitor does not descend on its own; only the join visits follow a child, always the
      // left one.
      root.accept(this);

      // Every chain of left children must end at one of the operators handled below.
      assert this.operator != null;
      assert this.operator.getOperatorKind() != XOperator.XDJOIN
          && this.operator.getOperatorKind() != XOperator.XJOIN;

      return this.operator;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex
     * .xquery.mediator.algebra.XDeclare)
     */
    public void visit(XDeclare operator) throws XQueryException
    {
      assert this.operator == null;

      // The first non-join operator ends the search; its own children are never examined.
      this.operator = operator;
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XDJoin)
     */
    public void visit(XDJoin operator) throws XQueryException
    {
      assert this.operator == null;

      // Only the left child is followed; the right side of a dJoin is never considered.
      operator.getLeftChild().accept(this);
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XEvaluate)
     */
    public void visit(XEvaluate operator) throws XQueryException
    {
      assert this.operator == null;

      this.operator = operator;
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XEvery)
     */
    public void visit(XEvery operator) throws XQueryException
    {
      assert this.operator == null;

      this.operator = operator;
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XFunction)
     */
    public void visit(XFunction operator) throws XQueryException
    {
      assert this.operator == null;

      this.operator = operator;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex
     * .xquery.mediator.algebra.XIf)
     */
    public void visit(XIf operator) throws XQueryException
    {
      assert this.operator == null;

      this.operator = operator;
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XJoin)
     */
    public void visit(XJoin operator) throws XQueryException
    {
      assert this.operator == null;

      // Visit left child
      operator.getLeftChild().accept(this);
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XLet)
     */
    public void visit(XLet operator) throws XQueryException
    {
      assert this.operator == null;

      this.operator = operator;
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XOuterJoin)
     */
    public void visit(XOuterJoin operator) throws XQueryException
    {
      // Algebra form not supported
      assert false;
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XProject)
     */
    public void visit(XProject operator) throws XQueryException
    {
      assert this.operator == null;

      this.operator = operator;
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XRename)
     */
    public void visit(XRename operator) throws XQueryException
    {
      assert this.operator == null;

      this.operator = operator;
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XReturn)
     */
    public void visit(XReturn operator) throws XQueryException
    {
      assert this.operator == null;

      this.operator = operator;
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XSelect)
     */
    public void visit(XSelect operator) throws XQueryException
    {
      assert this.operator == null;

      this.operator = operator;
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XSequence)
     */
    public void visit(XSequence operator) throws XQueryException
    {
      assert this.operator == null;

      this.operator = operator;
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XSome)
     */
    public void visit(XSome operator) throws XQueryException
    {
      assert this.operator == null;

      this.operator = operator;
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XSort)
     */
    public void visit(XSort operator) throws XQueryException
    {
      assert this.operator == null;

      this.operator = operator;
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XSource)
     */
    public void visit(XSource operator) throws XQueryException
    {
      assert this.operator == null;

      this.operator = operator;
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XTag)
     */
    public void visit(XTag operator) throws XQueryException
    {
      assert this.operator == null;

      this.operator = operator;
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XTransform)
     */
    public void visit(XTransform operator) throws XQueryException
    {
      assert this.operator == null;

      this.operator = operator;
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XUngroup)
     */
    public void visit(XUngroup operator) throws XQueryException
    {
      assert this.operator == null;

      this.operator = operator;
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XUpdate)
     */
    public void visit(XUpdate operator) throws XQueryException
    {
      assert this.operator == null;

      this.operator = operator;
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XWindow)
     */
    public void visit(XWindow operator) throws XQueryException
    {
      assert this.operator == null;

      this.operator = operator;
    }

  } // AlgebraGetLeftMostNonJoinOperatorVisitor
}
