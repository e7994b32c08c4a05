package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;
import java.util.Set;

/**
 * Tree algebra specific. Gets the XQType of a "tree algebra" operator.
 */

public class AlgebraGetXQType
{
  /**
   * Static utility with no instances.
   */
  private AlgebraGetXQType()
  { }

  public static XQType getXQType(XOperator root) throws XQueryException
  {
    // A fresh visitor is made per call, because each visit method asserts that the type is still
    // unset and a visitor keeps its result after a run.
    AlgebraGetXQTypeVisitor visitor = new AlgebraGetXQTypeVisitor();

    return visitor.getXQType(root);
  }

  private static class AlgebraGetXQTypeVisitor extends AlgebraPreOrderVisitor
  {
    private XQType xqtype;

    private AlgebraGetXQTypeVisitor()
    { }

    /**
     * Returns null if the root's visit method never sets the type. This happens for the declare
     * and join operators when assertions are disabled.
     */
    private XQType getXQType(XOperator root) throws XQueryException
    {
      root.accept(this);

      return xqtype;
    }

    public void visit(XDeclare operator) throws XQueryException
    {
      // XDeclare, XDJoin, XJoin and XOuterJoin are not expected at the root of a subtree whose
      // type is asked for. With assertions off, they leave the result null.
      assert false;
    }

    public void visit(XDJoin operator) throws XQueryException
    {
      assert false;
    }

    public void visit(XEvaluate operator) throws XQueryException
    {
      // learn the return type of targetVariable

      assert (xqtype == null);

      // The operator's own target variable carries the type of the whole subtree, so no children
      // are visited.
      xqtype = operator.getXQTypeTargetVariable();
    }

    public void visit(XEvery operator) throws XQueryException
    {
      // learn the return type of targetVariable

      assert (xqtype == null);

      xqtype = operator.getXQTypeTargetVariable();
    }

    public void visit(XFunction operator) throws XQueryException
    {
      assert (xqtype == null);

      xqtype = operator.getXQTypeTargetVariable();
    }

    public void visit(XIf operator) throws XQueryException
    {
      // learn the return type of targetVariable

      assert (xqtype == null);

      xqtype = operator.getXQTypeTargetVariable();
    }

    public void visit(XJoin operator) throws XQueryException
    {
      assert false;
    }

    public void visit(XLet operator) throws XQueryException
    {
      // learn the return type of targetVariable

      assert (xqtype == null);

      xqtype = operator.getXQTypeTargetVariable();
    }

    public void visit(XOuterJoin operator) throws XQueryException
    {
      assert false;
    }

    public void visit(XProject operator) throws XQueryException
    {
      // the subtree should only declare one variable

      assert (operator.getAllDeclaredVariables().size() == 1);

      // Takes the first declared variable. If more than one were declared with assertions off, the
      // choice would depend on the set's iteration order.
      Iterator it = operator.getAllDeclaredVariables().iterator();
      String targetVariable = (String)it.next();

      // learn the return type of the single variable

      xqtype = operator.getXQTypeVariable(targetVariable);
    }

    public void visit(XRename operator) throws XQueryException
    {
      // learn the return type of targetVariable

      assert (xqtype == null);

      xqtype = operator.getXQTypeTargetVariable();
    }

    public void visit(XReturn operator) throws XQueryException
    {
      // learn the return type of targetVariable

      assert (xqtype == null);

      xqtype = operator.getXQTypeTargetVariable();
    }

    public void visit(XSequence operator) throws XQueryException
    {
      // learn the return type of targetVariable
      
      assert (xqtype == null);

      xqtype = operator.getXQTypeTargetVariable();
    }

    public void visit(XSelect operator) throws XQueryException
    {
      // there should not be a selection on source
      // thats for sure not a good source specification

      assert (xqtype == null);

      // No type is set here. The result is left to whatever the base visitor reaches after this
      // operator.
      super.visit(operator);
    }

    public void visit(XSome operator) throws XQueryException
    {
      // learn the return type of targetVariable

      assert (xqtype == null);

      xqtype = operator.getXQTypeTargetVariable();
    }

    public void visit(XSource operator) throws XQueryException
    {
      // only possibility of reaching a XSource is when there is
      // no other operator under. It must be the only variable
      // declared.

      assert (xqtype == null);

      // Without a target variable, the source exposes its declared variables, and exactly one is
      // expected. With a target variable, that variable alone is the result.
      if (!operator.hasTargetVariable())
      {
	// assert that all declared variables returned by the
	// source has only one declared, and find it

	assert (operator.getAllDeclaredVariables().size() == 1);

	Set allDeclaredVariables = operator.getAllDeclaredVariables();
	Iterator it = allDeclaredVariables.iterator();
	assert (it.hasNext());
	String variable = (String)it.next();
	assert (!it.hasNext());

	xqtype = operator.getXQTypeVariable(variable);
      }
      else
      {
	// operator is returning one variable explicitly

	xqtype = operator.getXQTypeTargetVariable();
      }
    }

    public void visit(XSort operator) throws XQueryException
    {
      // there should not be a sort on source
      // thats for sure not a good source specification

      assert (xqtype == null);

      // As with XSelect, the type is not taken from the sort itself.
      super.visit(operator);
    }

    public void visit(XTag operator) throws XQueryException
    {
      // learn the return type of targetVariable

      assert (xqtype == null);

      xqtype = operator.getXQTypeTargetVariable();
    }

    public void visit(XTransform operator) throws XQueryException
    {
      // learn the return type of targetVariable

      assert (xqtype == null);

      xqtype = operator.getXQTypeTargetVariable();
    }

    public void visit(XUngroup operator) throws XQueryException
    {
      // learn the return type of targetVariable

      assert (xqtype == null);

      xqtype = operator.getXQTypeTargetVariable();
    }

    public void visit(XUpdate operator) throws XQueryException
    {
      // learn the return type of targetVariable

      assert (xqtype == null);

      xqtype = operator.getXQTypeTargetVariable();
    }

    public void visit(XWindow operator) throws XQueryException
    {
      // learn the return type of targetVariable

      assert (xqtype == null);

      xqtype = operator.getXQTypeTargetVariable();
    }
  }
}
