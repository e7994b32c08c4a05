/*
 * Inserts and removes XProject operators across an algebra tree. A visitor walks from a start
 * operator and looks at each handled operator's children. If the operator has source info itself,
 * it unwraps XProject children. If it has none, it wraps each non-XProject child that has source
 * info in a new XProject keeping all of that child's declared variables. Unwrapping a projection
 * that had dropped variables sets the shared recalculate flag, so the operator recomputes its
 * variables. Both entry points use a fresh visitor per call; setXProject installs the result as
 * the algebra root, while setXProjectAt only returns it.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.Set;

public class AlgebraSetXProject
{
  public static void setXProject(Algebra algebra) throws XQueryException
  {
    assert algebra != null;
    assert algebra.getRoot() != null;

    AlgebraSetXProjectVisitor visitor = new AlgebraSetXProjectVisitor();
    XOperator root = algebra.getRoot();

    // The returned operator can differ from the old root, because a root with source info gets
    // wrapped in a new XProject; writing it back keeps the algebra pointing at the top of the
    // tree.
    root = visitor.setXProject(root, algebra);

    algebra.setRoot(root);
  }

  /**
   * Unlike setXProject, this does not change the algebra root, so the caller must put the returned
   * operator where startAt was. The algebra root is still read and used by the XProject visit.
   */
  public static XOperator setXProjectAt(XOperator startAt, Algebra algebra) throws XQueryException
  {
    assert startAt != null;
    assert algebra != null;
    assert algebra.getRoot() != null;

    AlgebraSetXProjectVisitor visitor = new AlgebraSetXProjectVisitor();

    XOperator operatorToReturn = visitor.setXProject(startAt, algebra);

    return operatorToReturn;
  }

  private static class AlgebraSetXProjectVisitor extends AlgebraPreOrderSubstituteRemoveVisitor
  {
    /**
     * Root of the whole algebra, not of startAt; the XProject visit checks it to decide whether to
     * walk into a projection that already has source info.
     */
    private XOperator root;

    private XOperator setXProject(XOperator startAt, Algebra algebra) throws XQueryException
    {
      assert startAt != null;

      assert algebra != null;
      assert algebra.getRoot() != null;
      assert algebra.getAlgebraPrepareContext() != null;
      assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;

      this.algebra = algebra;
      this.varNameGenerator = algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator();
      root = algebra.getRoot();

      // The walk fills in wrapping and unwrapping below startAt; startAt itself has no parent
      // here, so it is handled by the check after the walk.
      startAt.accept(this);

      // A pending substitute would mean some replacement for startAt was never applied, since
      // startAt has no parent to receive it.
      assert substitute == null;

      // operator kind 19 is XProject
      if (startAt.getSourceInfo() != null && startAt.getOperatorKind() != XOperator.XPROJECT)
        return createXProjectVarQfyCal(startAt, this.algebra);
      else
        return startAt;
    }

    public void visit(XDJoin operator) throws XQueryException
    {
      super.visit(operator);
      visitXJoinOperator(operator);
    }

    public void visit(XEvery operator) throws XQueryException
    {
      super.visit(operator);
      visitMultiAryOperator(operator);
    }

    public void visit(XIf operator) throws XQueryException
    {
      super.visit(operator);

      XOperator thenChild = operator.getThenChild();
      XOperator elseChild = operator.getElseChild();

      // With source info here, child projections are redundant and get unwrapped; without it,
      // children with source info get wrapped instead. Both paths skip a child that is already in
      // the wanted state.
      if (operator.getSourceInfo() != null)
      {
        boolean recalculateThenChild = false;
        boolean recalculateElseChild = false;

        if (thenChild.getOperatorKind() == XOperator.XPROJECT)
        {
          XProject xproject = (XProject) thenChild;

          operator.setThenChild(xproject.getChild());
          recalculateThenChild = isRecalculateNeeded(xproject);
        }
        if (elseChild.getOperatorKind() == XOperator.XPROJECT)
        {
          XProject xproject = (XProject) elseChild;

          operator.setElseChild(xproject.getChild());
          recalculateElseChild = isRecalculateNeeded(xproject);
        }

        // The check below reads the shared flag rather than only the two local results, so a flag
        // already set before this point also triggers recalculation.
        if (recalculateThenChild || recalculateElseChild)
          recalculateVariablesFlags.setRecalculateAllVariables();
        if (recalculateVariablesFlags.isSet())
          operator.calculateVariables();
      }
      else
      {
        if (thenChild.getOperatorKind() != XOperator.XPROJECT &&
            thenChild.getSourceInfo() != null)
        {
          XProject xproject = createXProjectVarQfyCal(thenChild, algebra);

          operator.setThenChild(xproject);
        }
        if (elseChild.getOperatorKind() != XOperator.XPROJECT &&
            elseChild.getSourceInfo() != null)
        {
          XProject xproject = createXProjectVarQfyCal(elseChild, algebra);

          operator.setElseChild(xproject);
        }
      }
    }

    public void visit(XJoin operator) throws XQueryException
    {
      super.visit(operator);
      visitXJoinOperator(operator);
    }

    public void visit(XLet operator) throws XQueryException
    {
      super.visit(operator);
      visitUnaryOperator(operator);
    }

    public void visit(XProject operator) throws XQueryException
    {
      // A projection without source info takes it from its child after the inherited visit, so its
      // parent will later treat it as a projection already in place rather than wrap its child
      // again.
      if (operator.getSourceInfo() == null)
      {
        super.visit(operator);

        SourceInfo sourceInfo = operator.getChild().getSourceInfo();

        if (sourceInfo != null)
          operator.setSourceInfo(sourceInfo);
      }
      else
      if (root.getOperatorKind() == XOperator.XPROJECT &&
          AlgebraUtil.isLink((XProject)root, operator))
      {
        super.visit(operator);
      }
    }

    public void visit(XRename operator) throws XQueryException
    {
      super.visit(operator);
      visitUnaryOperator(operator);
    }

    public void visit(XReturn operator) throws XQueryException
    {
      super.visit(operator);
      visitUnaryOperator(operator);
    }

    public void visit(XSelect operator) throws XQueryException
    {
      super.visit(operator);
      visitUnaryOperator(operator);
    }

    public void visit(XSequence operator) throws XQueryException
    {
      super.visit(operator);
      visitMultiAryOperator(operator);
    }

    public void visit(XSome operator) throws XQueryException
    {
      super.visit(operator);
      visitMultiAryOperator(operator);
    }

    public void visit(XSort operator) throws XQueryException
    {
      super.visit(operator);
      visitUnaryOperator(operator);
    }

    public void visit(XTransform operator) throws XQueryException
    {
      super.visit(operator);

      // A transform must not carry source info, so only the wrapping path applies, to each of its
      // three children.
      assert operator.getSourceInfo() == null;
      XOperator variablesChild = operator.getVariablesChild();
      XOperator modifyChild = operator.getModifyChild();
      XOperator returnChild = operator.getReturnChild();

      if (variablesChild.getOperatorKind() != XOperator.XPROJECT &&
          variablesChild.getSourceInfo() != null)
      {
        XProject xproject = createXProjectVarQfyCal(variablesChild, algebra);

        operator.setVariablesChild(xproject);
      }
      if (modifyChild.getOperatorKind() != XOperator.XPROJECT &&
          modifyChild.getSourceInfo() != null)
      {
        XProject xproject = createXProjectVarQfyCal(modifyChild, algebra);

        operator.setModifyChild(xproject);
      }
      if (returnChild.getOperatorKind() != XOperator.XPROJECT &&
          returnChild.getSourceInfo() != null)
      {
        XProject xproject = createXProjectVarQfyCal(returnChild, algebra);

        operator.setReturnChild(xproject);
      }
    }

    public void visit(XWindow operator) throws XQueryException
    {
      // The window's own source info is not checked: its input and conditions are wrapped whenever
      // they have source info, and the end condition only when the window has one.
      super.visit(operator);

      XOperator child = operator.getChild();
      XOperator startConditionChild = operator.getStartConditionChild();

      if (child.getOperatorKind() != XOperator.XPROJECT && child.getSourceInfo() != null)
      {
        XProject xproject = createXProjectVarQfyCal(child, algebra);

        operator.setChild(xproject);
      }
      if (startConditionChild.getOperatorKind() != XOperator.XPROJECT &&
          startConditionChild.getSourceInfo() != null)
      {
        XProject xproject = createXProjectVarQfyCal(startConditionChild, algebra);

        operator.setStartConditionChild(xproject);
      }
      if (operator.hasEndConditionChild())
      {
        XOperator endConditionChild = operator.getEndConditionChild();

        if (endConditionChild.getOperatorKind() != XOperator.XPROJECT &&
            endConditionChild.getSourceInfo() != null)
        {
          XProject xproject = createXProjectVarQfyCal(endConditionChild, algebra);

          operator.setEndConditionChild(xproject);
        }
      }
    }

    private void visitXJoinOperator(XJoinOperator operator) throws XQueryException
    {
      assert operator != null;

      XOperator leftChild = operator.getLeftChild();
      XOperator rightChild = operator.getRightChild();

      // Same rule as for XIf, applied to the left and right inputs of both join kinds.
      if (operator.getSourceInfo() != null)
      {
        boolean isLeftRecalculateNeeded = false;
        boolean isRightRecalculateNeeded = false;

        if (leftChild.getOperatorKind() == XOperator.XPROJECT)
        {
          XProject xproject = (XProject) leftChild;

          operator.setLeftChild(xproject.getChild());
          isLeftRecalculateNeeded = isRecalculateNeeded(xproject);
        }
        if (rightChild.getOperatorKind() == XOperator.XPROJECT)
        {
          XProject xproject = (XProject) rightChild;

          operator.setRightChild(xproject.getChild());
          isRightRecalculateNeeded = isRecalculateNeeded(xproject);
        }

        if (isLeftRecalculateNeeded || isRightRecalculateNeeded)
          recalculateVariablesFlags.setRecalculateAllVariables();
        if (recalculateVariablesFlags.isSet())
          operator.calculateVariables();
      }
      else
      {
        if (leftChild.getOperatorKind() != XOperator.XPROJECT &&
            leftChild.getSourceInfo() != null)
        {
          XProject xproject = createXProjectVarQfyCal(leftChild, algebra);

          operator.setLeftChild(xproject);
        }
        if (rightChild.getOperatorKind() != XOperator.XPROJECT &&
            rightChild.getSourceInfo() != null)
        {
          XProject xproject = createXProjectVarQfyCal(rightChild, algebra);

          operator.setRightChild(xproject);
        }
      }
    }

    private void visitUnaryOperator(XUnaryOperator operator) throws XQueryException
    {
      assert operator != null;

      XOperator child = operator.getChild();

      if (operator.getSourceInfo() != null)
      {
        if (child.getOperatorKind() == XOperator.XPROJECT)
        {
          XProject xproject = (XProject) child;
          // A unary child projection is not always just unwrapped: getSubstituteXProjectToRemove
          // may replace it with an XReturn when the projection sits on an XRename.
          operator.setChild(getSubstituteXProjectToRemove(xproject, operator));

          if (isRecalculateNeeded(xproject))
            recalculateVariablesFlags.setRecalculateAllVariables();
        }

        if (recalculateVariablesFlags.isSet())
          operator.calculateVariables();
      }
      else
      if (child.getOperatorKind() != XOperator.XPROJECT && child.getSourceInfo() != null)
      {
        XProject xproject = createXProjectVarQfyCal(child, algebra);

        operator.setChild(xproject);
      }
    }

    private void visitMultiAryOperator(XMultiAryOperator operator) throws XQueryException
    {
      assert operator != null;

      // The source-info test does not depend on i, so every child takes the same branch; variables
      // are recalculated once, after all children are done.
      int size = operator.size();

      for(int i = 0; i < size; i++)
      {
        XOperator child = operator.getChild(i);

        if (operator.getSourceInfo() != null)
        {
          if (child.getOperatorKind() == XOperator.XPROJECT)
          {
            XProject xproject = (XProject) child;
            operator.setChild(i, xproject.getChild());

            if (isRecalculateNeeded(xproject))
              recalculateVariablesFlags.setRecalculateAllVariables();
          }
        }
        else
        if (child.getOperatorKind() != XOperator.XPROJECT && child.getSourceInfo() != null)
        {
          XProject xproject = createXProjectVarQfyCal(child, algebra);
          operator.setChild(i, xproject);
        }
      }

      if (recalculateVariablesFlags.isSet())
        operator.calculateVariables();
    }

    private static XProject createXProjectVarQfyCal(XOperator child, Algebra algebra)
      throws XQueryException
    {
      assert child != null;
      assert child.getSourceInfo() != null;

      assert algebra != null;

      // Copies the declared variables into a fresh set sized to match, so the new projection keeps
      // every variable of the child. Such a projection later counts as not needing recalculation
      // when removed, since its count equals the child's.
      Set allDeclaredVariables = child.getAllDeclaredVariables();
      Set variables = AlgebraUtil.getVarSet(allDeclaredVariables.size());
      variables.addAll(allDeclaredVariables);

      XProject xproject =
        AlgebraUtil.createXProjectVarQfyCal(variables, child, algebra);
      // The projection takes the child's source info, so an XProject visit of it follows the
      // already-has-source-info branch.
      xproject.setSourceInfo(child.getSourceInfo());

      return xproject;
    }

    private boolean isRecalculateNeeded(XProject operator)
    {
      assert operator != null;
      assert (operator.getAllDeclaredVariables().size() <=
              operator.getChild().getAllDeclaredVariables().size());

      // True only when the projection dropped some variables; for example it keeps {x} while the
      // child declares {x, y}, so 1 < 2. Removing it then exposes y above, and the parent's
      // variables must be recomputed. The assert above rules out a projection declaring more than
      // its child.
      return (operator.getAllDeclaredVariables().size() <
              operator.getChild().getAllDeclaredVariables().size());
    }

    private XOperator getSubstituteXProjectToRemove(XProject operator, XOperator parent)
      throws XQueryException
    {
      assert operator != null;
      assert operator.getSourceInfo() != null;

      assert parent != null;
      assert ((XUnaryOperator)parent).getChild() == operator;

      // The default result is simply the projection's child, which removes the projection.
      XOperator child = operator.getChild();

      // operator kind 8 is XRename
      if (child.getOperatorKind() == XOperator.XRENAME &&
          !((XRename)child).hasPositionalVariable() &&
          parent.getOperatorKind() != XOperator.XSELECT && parent.getOperatorKind() != XOperator.XSORT)
      {
        assert operator.getVariables().size() == 1;
        // The single projected variable must be the rename's target, as the assert below checks.
        String targetVariable = (String) operator.getVariables().iterator().next();

        assert targetVariable != null;

        XRename xrename = (XRename)child;
        XQType xqtypeTargetVariable = xrename.getXQTypeTargetVariable();
        assert targetVariable.compareTo(xrename.getTargetVariable()) == 0;

        // The XProject and XRename pair becomes one XReturn of the target variable with the
        // rename's type, carrying the projection's source info. A rename with a positional
        // variable, or a parent that is XSelect or XSort, keeps the rename and only loses the
        // projection.
        XReturn xreturn = AlgebraUtil.createXReturnVarQfyCal(targetVariable, child, xqtypeTargetVariable);
        xreturn.setSourceInfo(operator.getSourceInfo());

        return xreturn;
      }

      return child;
    }
  }
}
