/*
 * Finds the XQType of one named variable by walking an algebra operator tree in pre-order from a
 * given root until the operator that declares that name is reached. The two public entry points
 * each build a fresh visitor and differ only in whether an XReturn's target variable counts as a
 * match. The visitor keeps the searched name, that flag and the found type as shared fields; each
 * visit method first compares the operator's own declared variables and otherwise descends into
 * its children. A null type means "not found yet", and operators that try several children in turn
 * stop as soon as it is set.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;
import java.util.Set;

/**
 * Tree algebra specific. Gets the XQType of one of your variable
 * given the path from the current operator to the
 * location where it is declared.
 */

public class AlgebraGetXQTypeVariable
{
  private AlgebraGetXQTypeVariable()
  { }

  /**
   * Gets the XQType of a variable as it is declared in any
   * variable schema or XRename of XReturn.
   */

  public static XQType getXQTypeVariable(XOperator root, String variable) throws XQueryException
  {
    // A new visitor per call is needed because xqtype is never reset, so a reused visitor would
    // fail the null assertions on its next search.
    AlgebraGetXQTypeVariableVisitor visitor = new AlgebraGetXQTypeVariableVisitor();

    return visitor.getXQTypeVariable(root, variable, false/* do visit XReturn */);
  }

  /**
   * Gets the XQType of a variable as it is *only* declared in any
   * variable schema.
   */

  public static XQType getXQTypeVariableDeclaration(XOperator root, String variable) throws XQueryException
  {
    AlgebraGetXQTypeVariableVisitor visitor = new AlgebraGetXQTypeVariableVisitor();

    // With true, an XReturn whose target variable matches is not taken as the answer and the
    // search continues below it.
    return visitor.getXQTypeVariable(root, variable, true/* do not visit XReturn */);
  }

  private static class AlgebraGetXQTypeVariableVisitor extends AlgebraPreOrderVisitor
  {
    /**
     * Name being searched for, compared with each operator's declared names by string equality.
     */
    private String variable;
    /**
     * Stays null until a match is found; every visit method asserts it is still null on entry, so
     * no operator may be visited after a match.
     */
    private XQType xqtype;
    /**
     * When true, visit(XReturn) never matches its own target variable.
     */
    private boolean ignoreXReturn;

    private AlgebraGetXQTypeVariableVisitor()
    {
      xqtype = null;
      ignoreXReturn = false;
    }

    /**
     * Stores the search parameters in the fields before the traversal, because every visit method
     * reads them while the root accepts the visitor.
     */
    private XQType getXQTypeVariable(XOperator root, String variable, boolean ignoreXReturn) throws XQueryException
    {
      // set to find the correct variable

      this.variable = variable;
      this.ignoreXReturn = ignoreXReturn;

      root.accept(this);

      // With assertions enabled, a variable declared nowhere under the root fails here; with them
      // disabled null is returned.
      assert (xqtype != null);

      return xqtype;
    }

    public void visit(XDeclare operator) throws XQueryException
    {
      assert (xqtype == null);

      // An XDeclare declares several variables at once, so each one is checked rather than a
      // single target variable.
      Iterator it = operator.getVariables().values().iterator();

      while (it.hasNext())
      {
	XDeclare.Var var = (XDeclare.Var)it.next();

	if (var.getTargetVariable().compareTo(variable) == 0)
	{
	  // The early return keeps the search from descending into this operator's children once the
	  // declaration is found.
	  xqtype = var.getXQTypeTargetVariable();
	  // XDeclare is the declaration. Done
	  return;
	}
      }

      // No declared variable matched, so the base pre-order visitor continues into the children.
      super.visit(operator);
    }

    public void visit(XDJoin operator) throws XQueryException
    {
      assert (xqtype == null);

      visitXJoinOperator(operator);
    }

    public void visit(XEvaluate operator) throws XQueryException
    {
      assert (xqtype == null);

      // Same pattern in most visit methods below: if the operator's own target variable matches,
      // its type is taken and the children are not visited.
      if (isTargetVariable(operator.getTargetVariable()))
      {
	xqtype = operator.getXQTypeTargetVariable();
      }
      else
      {
	super.visit(operator);
      }
    }

    public void visit(XEvery operator) throws XQueryException
    {
      assert (xqtype == null);

      if (isTargetVariable(operator.getTargetVariable()))
      {
	xqtype = operator.getXQTypeTargetVariable();
      }
      else
      {
	// visit the children until the variable is found

	visitXMultiAryOperator(operator);
      }
    }

    public void visit(XFunction operator) throws XQueryException
    {
      assert (xqtype == null);

      if (isTargetVariable(operator.getTargetVariable()))
      {
	xqtype = operator.getXQTypeTargetVariable();
      }
      else
      {
	super.visit(operator);
      }
    }

    public void visit(XIf operator) throws XQueryException
    {
      assert (xqtype == null);

      if (isTargetVariable(operator.getTargetVariable()))
      {
	xqtype = operator.getXQTypeTargetVariable();
      }
      else
      {
	// the variable should be declared in then or else

	operator.getThenChild().accept(this);

	if (xqtype == null)
	{
	  operator.getElseChild().accept(this);
	}
      }
    }

    public void visit(XJoin operator) throws XQueryException
    {
      assert (xqtype == null);

      visitXJoinOperator(operator);
    }

    public void visit(XLet operator) throws XQueryException
    {
      assert (xqtype == null);

      if (isTargetVariable(operator.getTargetVariable()))
      {
	xqtype = operator.getXQTypeTargetVariable();
      }
      else
      {
	super.visit(operator);
      }
    }

    public void visit(XOuterJoin operator) throws XQueryException
    {
      assert (xqtype == null);

      super.visit(operator);
    }

    public void visit(XRename operator) throws XQueryException
    {
      assert (xqtype == null);

      if (isTargetVariable(operator.getTargetVariable()))
      {
	xqtype = operator.getXQTypeTargetVariable();
      }
      else if (operator.hasPositionalVariable() &&
	       isTargetVariable(operator.getPositionalVariable()))
      {
	xqtype = operator.getXQTypePositionalVariable();
      }
      else
      {
	super.visit(operator);
      }
    }

    public void visit(XReturn operator) throws XQueryException
    {
      assert (xqtype == null);

      // The flag set by getXQTypeVariableDeclaration makes this check fail, so the search always
      // falls through to the children.
      if (!ignoreXReturn &&
	  isTargetVariable(operator.getTargetVariable()))
      {
	xqtype = operator.getXQTypeTargetVariable();
      }
      else
      {
	super.visit(operator);
      }
    }

    public void visit(XSequence operator) throws XQueryException
    {
      assert (xqtype == null);

      if (isTargetVariable(operator.getTargetVariable()))
      {
	xqtype = operator.getXQTypeTargetVariable();
      }
      else
      {
	// visit the children until the variable is found

	visitXMultiAryOperator(operator);
      }
    }

    /**
     * XSelect declares no variable of its own here, so it only passes the search to its children;
     * XSort and XOuterJoin do the same.
     */
    public void visit(XSelect operator) throws XQueryException
    {
      assert (xqtype == null);

      super.visit(operator);
    }

    public void visit(XSome operator) throws XQueryException
    {
      assert (xqtype == null);

      if (isTargetVariable(operator.getTargetVariable()))
      {
	xqtype = operator.getXQTypeTargetVariable();
      }
      else
      {
	// visit the children until the variable is found

	visitXMultiAryOperator(operator);
      }
    }

    public void visit(XSource operator) throws XQueryException
    {
      assert (xqtype == null);

      Set allDeclaredVariables = operator.getAllDeclaredVariables();

      // Matches any variable the source declares, not only its target variable.
      if (allDeclaredVariables.contains(variable))
      {
	if (!operator.hasTargetVariable())
	{
	  // Without a target variable the source may declare several variables, so the type is looked
	  // up by the searched name.
	  xqtype = operator.getXQTypeVariable(variable);
	}
	else
	{
	  // XSource is returning only one declared variable

	  assert (allDeclaredVariables.size() == 1);

	  xqtype = operator.getXQTypeTargetVariable();
	}
      }

      super.visit(operator);
    }

    public void visit(XSort operator) throws XQueryException
    {
      assert (xqtype == null);

      super.visit(operator);
    }

    public void visit(XTag operator) throws XQueryException
    {
      assert (xqtype == null);

      if (isTargetVariable(operator.getTargetVariable()))
      {
	xqtype = operator.getXQTypeTargetVariable();
      }
      else
      {
	super.visit(operator);
      }
    }

    public void visit(XTransform operator) throws XQueryException
    {
      assert (xqtype == null);

      if (isTargetVariable(operator.getTargetVariable()))
      {
	xqtype = operator.getXQTypeTargetVariable();
      }
      else
      {
	// The variables child is searched first, then the modify child, then the return child, each
	// only while no type has been found.
	operator.getVariablesChild().accept(this);

	if (xqtype == null)
	{
	  operator.getModifyChild().accept(this);

	  if (xqtype == null)
	  {
	    operator.getReturnChild().accept(this);
	  }
	}
      }
    }

    public void visit(XUngroup operator) throws XQueryException
    {
      assert (xqtype == null);

      if (isTargetVariable(operator.getTargetVariable()))
      {
	xqtype = operator.getXQTypeTargetVariable();
      }
      else
      {
	super.visit(operator);
      }
    }

    public void visit(XUpdate operator) throws XQueryException
    {
      assert (xqtype == null);

      if (isTargetVariable(operator.getTargetVariable()))
      {
	xqtype = operator.getXQTypeTargetVariable();
      }
      else
      {
	super.visit(operator);
      }
    }

    public void visit(XWindow operator) throws XQueryException
    {
      assert (xqtype == null);

      if (isTargetVariable(operator.getTargetVariable()))
      {
	xqtype = operator.getXQTypeTargetVariable();
      }
      else if (operator.hasStartItem() &&
	  isTargetVariable(operator.getStartItem()))
      {
	xqtype = operator.getXQTypeStartItem();
      }
      else if (operator.hasStartItemPosition() &&
	       isTargetVariable(operator.getStartItemPosition()))
      {
	xqtype = operator.getXQTypeStartItemPosition();
      }
      else if (operator.hasStartNextItem() &&
	       isTargetVariable(operator.getStartNextItem()))
      {
	xqtype = operator.getXQTypeStartNextItem();
      }
      else if (operator.hasStartPreviousItem() &&
	       isTargetVariable(operator.getStartPreviousItem()))
      {
	xqtype = operator.getXQTypeStartPreviousItem();
      }
      else if (operator.hasEndItem() &&
	       isTargetVariable(operator.getEndItem()))
      {
	xqtype = operator.getXQTypeEndItem();
      }
      else if (operator.hasEndItemPosition() &&
	       isTargetVariable(operator.getEndItemPosition()))
      {
	xqtype = operator.getXQTypeEndItemPosition();
      }
      else if (operator.hasEndNextItem() &&
	       isTargetVariable(operator.getEndNextItem()))
      {
	xqtype = operator.getXQTypeEndNextItem();
      }
      else if (operator.hasEndPreviousItem() &&
	       isTargetVariable(operator.getEndPreviousItem()))
      {
	xqtype = operator.getXQTypeEndPreviousItem();
      }
      else
      {
	// visit the children until the variable is found

	operator.getChild().accept(this);

	if (xqtype == null)
	{
	  operator.getStartConditionChild().accept(this);
	}

	if (xqtype == null && operator.hasEndConditionChild())
	{
	  operator.getEndConditionChild().accept(this);
	}
      }
    }

    /**
     * Uses the sets of variables declared in each subtree to visit only the side that declares the
     * name; for example, a name present only in the right set visits just the right child. If
     * neither set contains it, left is tried before right.
     */
    private void visitXJoinOperator(XJoinOperator operator) throws XQueryException
    {
      if (isDeclaredLeftSubtree(operator))
      {
	operator.getLeftChild().accept(this);
      }
      else if (isDeclaredRightSubtree(operator))
      {
	operator.getRightChild().accept(this);
      }
      else
      {
	// try both

	operator.getLeftChild().accept(this);

	if (xqtype == null)
	{
	  operator.getRightChild().accept(this);
	}
      }
    }

    /**
     * The loop ends at the first child that sets the type; with three children and a match in
     * child 1, child 2 is never visited.
     */
    private void visitXMultiAryOperator(XMultiAryOperator operator) throws XQueryException
    {
      assert (xqtype == null);

      int size = operator.size();

      for (int i=0; i < size && xqtype == null; i++)
      {
	operator.getChild(i).accept(this);
      }
    }

    /**
     * compareTo returns 0 only for equal strings; a null argument would throw, which is why
     * optional names are checked with their has methods first.
     */
    private boolean isTargetVariable(String targetVariable)
    {
      return variable.compareTo(targetVariable) == 0;
    }

    private boolean isDeclaredLeftSubtree(XBinaryOperator operator)
    {
      Set allLeftDeclaredVariables = operator.getAllLeftDeclaredVariables();

      return allLeftDeclaredVariables.contains(variable);
    }

    private boolean isDeclaredRightSubtree(XBinaryOperator operator)
    {
      Set allRightDeclaredVariables = operator.getAllRightDeclaredVariables();

      return allRightDeclaredVariables.contains(variable);
    }
  }
}
