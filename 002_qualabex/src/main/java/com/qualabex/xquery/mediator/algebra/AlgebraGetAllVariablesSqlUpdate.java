package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The Algebra Get All Variables SQL Update helper calculates the mapping
 * between variables and XFunctions SQL Update in an Algebra
 */
public class AlgebraGetAllVariablesSqlUpdate
{
  /**
   * Calculates for each XFunction SQL Update the variables that are maybe bound
   * to the result of that XFunction SQL Update
   * 
   * @param algebraPrepareContext
   *          an Algebra Prepare Context
   * @throws XQueryException
   *           from underlying algebra analysis
   */
  public static void getAllVariablesSqlUpdate(
      final AlgebraPrepareContext algebraPrepareContext) throws XQueryException
  {
    // The context lists its algebras by name, and each name is looked up again through getAlgebra.
    assert algebraPrepareContext != null;

    // Counts the SQL Update algebras. The fixpoint pass below runs only when there are at least
    // two, and only when the direct pass reported a change.
    int nrOfSqlUpdate = 0;
    boolean isAdded = false;

    // Create empty mapping if necessary
    Iterator it = algebraPrepareContext.getAlgebras();
    while (it.hasNext())
    {
      String name = (String) it.next();
      Algebra algebra = algebraPrepareContext.getAlgebra(name);

      // Init allVariablesSqlUpdate and increase nr of invocations
      if (algebra.isSqlUpdate())
      {
        nrOfSqlUpdate ++;
        // Each SQL Update algebra gets its own mutable set, which the visitor fills in place
        // through the reference stored here.
        Set allVariablesSqlUpdate = new HashSet();
        algebra.setAllVariablesSqlUpdate(allVariablesSqlUpdate);
      }
      else
      {
        // Every other algebra shares the immutable empty set, so nothing may ever be added to it.
        // Adding would throw UnsupportedOperationException.
        algebra.setAllVariablesSqlUpdate(Collections.EMPTY_SET);
      }

      // Search for direct calls of XFunction SQL Delete or XFunction SQL Update
      if (algebra.getNrOfSqlDelete() > 0 || algebra.getNrOfSqlUpdate() > 0)
      {
        // This is the algebra's own set, so the traversal extends the stored mapping directly.
        Set allVariablesSqlUpdate = algebra.getAllVariablesSqlUpdate();
        isAdded = getAllVariablesSqlUpdate(algebra, allVariablesSqlUpdate,
            algebraPrepareContext, true) || isAdded;
      }
    }

    // Recursively search for indirect calls of XFunction SQL Update
    if (isAdded && nrOfSqlUpdate > 1)
    {
      // Fixpoint over all SQL Update algebras: passes repeat until one full pass adds nothing. It
      // terminates because the sets only grow and the variable names are finite. Example: A calls
      // B, B calls C, and C has a direct hit. Pass 1 reaches B, pass 2 reaches A, and pass 3 adds
      // nothing and stops.
      boolean stable;
      do
      {
        stable = true;
        // The iterator is fetched fresh each pass; the one from the direct pass is already
        // exhausted.
        it = algebraPrepareContext.getAlgebras();
        while (it.hasNext())
        {
          String name = (String) it.next();
          Algebra algebra = algebraPrepareContext.getAlgebra(name);

          // Search for indirect calls of XFunction SQL Update
          if (algebra.isSqlUpdate())
          {
            Set allVariablesSqlUpdate = algebra.getAllVariablesSqlUpdate();
            isAdded = getAllVariablesSqlUpdate(algebra, allVariablesSqlUpdate,
                algebraPrepareContext, false);
            // A change in any single algebra forces another full pass.
            stable = isAdded ? false : stable;
          }
        }
      }
      while (stable == false);
    }
  }

  /**
   * Extends the allVariablesSqlUpdate mapping of a XFunction Algebra
   * 
   * @param algebra
   *          the XFunction Algebra
   * @param allVariablesSqlUpdate
   *          the all Variables SQL Update mapping
   * @param algebraPrepareContext
   *          an Algebra Prepare Context
   * @param doDirectCalls
   *          whether direct calls of XFunctions SQL Update should be looked for
   *          or not
   * @return whether the mapping has changed
   * @throws XQueryException
   *          from underlying algebra analysis
   */
  private static boolean getAllVariablesSqlUpdate(final Algebra algebra,
      final Set allVariablesSqlUpdate,
      final AlgebraPrepareContext algebraPrepareContext,
      final boolean doDirectCalls) throws XQueryException
  {
    assert algebra != null;
    assert algebra.isSqlUpdate();
    assert allVariablesSqlUpdate != null;
    assert algebraPrepareContext != null;

    // Each call traverses the whole algebra from its root.
    XOperator root = algebra.getRoot();
    assert root != null;

    // A new visitor per call, because the visitor keeps per-traversal state in its fields.
    AlgebraGetAllVariablesSqlUpdateVisitor visitor =
        new AlgebraGetAllVariablesSqlUpdateVisitor();

    // With doDirectCalls true, only SQL Delete and SQL Update calls and PK nodes are collected.
    // With false, only calls to other non-external SQL Update XFunctions are propagated.
    return visitor.getAllVariablesSqlUpdate(root, allVariablesSqlUpdate,
        algebraPrepareContext, doDirectCalls);
  }

  /**
   * The Algebra Get All Variables SQL Update Visitor does the real work of the
   * helper
   */
  private static class AlgebraGetAllVariablesSqlUpdateVisitor extends
      AlgebraPostOrderVisitor
  {
    // Algebra Prepare Context
    private AlgebraPrepareContext algebraPrepareContext;

    // All Variables SQL Update mapping
    private Set allVariablesSqlUpdate;

    // Do direct calls?
    private boolean doDirectCalls;

    // Is the All Variables SQL Update mapping changed?
    private boolean isAdded;

    /**
     * Extends the allVariablesSqlUpdate mapping of a XFunction Algebra
     * 
     * @param root
     *          the root of an XFunction Algebra
     * @param allVariablesSqlUpdate
     *          the all Variables SQL Update mapping
     * @param algebraPrepareContext
     *          an Algebra Prepare Context
     * @param doDirectCalls
     *          whether direct calls of XFunctions SQL Update should be looked
     *          for or not
     * @return whether the mapping has changed
     * @throws XQueryException
     *           from underlying algebra analysis
     */
    private boolean getAllVariablesSqlUpdate(XOperator root,
        Set allVariablesSqlUpdate,
        AlgebraPrepareContext algebraPrepareContext, boolean doDirectCalls)
        throws XQueryException
    {
      // The set is kept by reference, so every add changes the caller's mapping.
      assert root != null;
      assert allVariablesSqlUpdate != null;
      assert algebraPrepareContext != null;

      // Init parameters
      this.algebraPrepareContext = algebraPrepareContext;
      this.allVariablesSqlUpdate = allVariablesSqlUpdate;
      this.doDirectCalls = doDirectCalls;
      // Only handleDirectCall and handleIndirectCall set this flag; additions made in the operator
      // visits below do not set it.
      this.isAdded = false;

      // Do traversal
      root.accept(this);

      return this.isAdded;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex
     * .xquery.mediator.algebra.XEvaluate)
     */
    public void visit(XEvaluate operator) throws XQueryException
    {
      // SQL Update => Just one statement
      if (doDirectCalls && ExprUtil.isPkNode(operator.getExpression()))
      {
        // A PK node expression refers to exactly one variable, and that variable is added.
        assert operator.getExpressionVariables().size() == 1;
        String argument =
            (String) operator.getExpressionVariables().iterator().next();
        this.allVariablesSqlUpdate.add(argument);
      }
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XFunction)
     */
    public void visit(XFunction operator) throws XQueryException
    {
      // XFunctions SQL Delete or SQL Update
      if (doDirectCalls && operator.isSqlUpdate())
      {
        // For an SQL Update XFunction the expression must be a FunctionCall; any other type fails
        // this cast.
        FunctionCall functionCall = (FunctionCall) operator.getExpression();

        // Only these two call kinds carry a variable as their first argument that joins the
        // mapping.
        if (ExprUtil.isSqlDelete(functionCall)
            || ExprUtil.isSqlUpdate(functionCall))
        {
          this.handleDirectCall(functionCall);
        }
      }

      // XFunctions
      else if (doDirectCalls == false && operator.isExternal() == false)
      {
        // External functions are skipped because the lookup below requires an algebra registered
        // under the function name.
        String name = operator.getName();
        Algebra algebra = this.algebraPrepareContext.getAlgebra(name);
        assert algebra != null;

        // XFunction SQL Update
        if (algebra.isSqlUpdate())
        {
          // Calls to non-SQL Update functions cannot make results visible and are ignored.
          this.handleIndirectCall((FunctionCall) operator.getExpression(),
              operator.getFunctionDeclaration(), algebra);
        }
      }

      // Inherited behaviour
      super.visit(operator);
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XIf)
     */
    public void visit(XIf operator) throws XQueryException
    {
      // Either branch may produce the if's result, so both branch target variables join the
      // mapping when the result variable is in it.
      if (this.allVariablesSqlUpdate.contains(operator.getTargetVariable()))
      {
        this.allVariablesSqlUpdate.add(AlgebraGetTargetVariable
            .getTargetVariable(operator.getThenChild()));
        this.allVariablesSqlUpdate.add(AlgebraGetTargetVariable
            .getTargetVariable(operator.getElseChild()));
      }

      // Inherited behaviour
      super.visit(operator);
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XLet)
     */
    public void visit(XLet operator) throws XQueryException
    {
      // The target is bound from the source, so a tracked target makes the source tracked as well.
      if (this.allVariablesSqlUpdate.contains(operator.getTargetVariable()))
      {
        this.allVariablesSqlUpdate.add(operator.getSourceVariable());
      }

      // Inherited behaviour
      super.visit(operator);
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XRename)
     */
    public void visit(XRename operator) throws XQueryException
    {
      // The renamed target stands for the source variable, so the source is tracked too.
      if (this.allVariablesSqlUpdate.contains(operator.getTargetVariable()))
      {
        this.allVariablesSqlUpdate.add(operator.getSourceVariable());
      }

      // Inherited behaviour
      super.visit(operator);
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XSequence)
     */
    public void visit(XSequence operator) throws XQueryException
    {
      // Every item of the sequence may be part of the tracked result, so each child's target
      // variable is added.
      if (this.allVariablesSqlUpdate.contains(operator.getTargetVariable()))
      {
        Iterator it = operator.iterator();
        while (it.hasNext())
        {
          XOperator child = (XOperator) it.next();
          this.allVariablesSqlUpdate.add(AlgebraGetTargetVariable
              .getTargetVariable(child));
        }
      }

      // Inherited behaviour
      super.visit(operator);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex
     * .xquery.mediator.algebra.XUngroup)
     */
    public void visit(XUngroup operator) throws XQueryException
    {
      // The ungrouped target comes from the source variable, which is therefore tracked as well.
      if (this.allVariablesSqlUpdate.contains(operator.getTargetVariable()))
      {
        this.allVariablesSqlUpdate.add(operator.getSourceVariable());
      }

      // Inherited behaviour
      super.visit(operator);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex
     * .xquery.mediator.algebra.XWindow)
     */
    public void visit(XWindow operator) throws XQueryException
    {
      // The window target is built from the source variable, which is therefore tracked as well.
      if (this.allVariablesSqlUpdate.contains(operator.getTargetVariable()))
      {
        this.allVariablesSqlUpdate.add(operator.getSourceVariable());
      }

      // Inherited behaviour
      super.visit(operator);
    }

    /**
     * Handles direct calls of a XFunction SQL Delete or SQL Update
     * 
     * @param functionCall
     *          a direct call of a XFunction SQL Delete or SQL Update
     */
    private void handleDirectCall(FunctionCall functionCall)
    {
      assert functionCall != null;
      // One of these two...
      assert ExprUtil.isSqlDelete(functionCall)
          || ExprUtil.isSqlUpdate(functionCall);
      // ... always with at least one parameter
      assert functionCall.hasArguments();

      // The asserts require at least one argument, because the first one is read unchecked below.
      ExpressionList list = functionCall.getArguments();
      assert list != null;
      assert list.size() >= 1;

      // The first argument of XFunction SQL Delete and SQL Update is always a
      // variable reference (check by compiler!)
      // This variable is included in the mapping
      VarName varName = (VarName) list.get(0);
      assert varName != null;

      // Variables are keyed by QName local part only, so names that differ only in namespace share
      // one entry.
      boolean isAdded = this.allVariablesSqlUpdate.add(varName.getName()
          .getLocalPart());
      // The flag is sticky: once set, it stays true for the rest of this traversal.
      this.isAdded = isAdded ? true : this.isAdded;
    }

    /**
     * Handles indirect calls of a XFunction SQL Update
     * 
     * @param functionCall
     *          an indirect call of a XFunction SQL Update
     * @param functionDecl
     *          the corresponsing function declaration
     * @param algebra
     *          the corresponding XFunction Algebra
     */
    private void handleIndirectCall(FunctionCall functionCall,
        FunctionDecl functionDecl, Algebra algebra)
    {
      assert functionCall != null;
      assert functionDecl != null;
      assert algebra != null;
      assert algebra.isSqlUpdate();

      // Callee parameters are matched to call arguments by position.
      ExpressionList parameters = functionDecl.getParameters();

      // Add variables from which SQL Update XFunctions are called
      ExpressionIterator it = parameters.iterator();
      // Example: callee f($a, $b) has "b" in its mapping, and the call f($x, $y) adds "y" here.
      int index = 0;
      while (it.hasNext())
      {
        Param param = (Param) it.next();
        String variable = param.getName().getName().getLocalPart();

        // The called function has SQL Update visible query results
        // We have to add the variables from which the function is called
        if (algebra.getAllVariablesSqlUpdate().contains(variable))
        {
          ExpressionList arguments = functionCall.getArguments();
          // The argument at a matched position must be a plain variable reference; anything else
          // fails this cast.
          VarName arg = (VarName) arguments.get(index);
          boolean isAdded =
              this.allVariablesSqlUpdate.add(arg.getName().getLocalPart());
          this.isAdded = isAdded ? true : this.isAdded;
        }
        // The index advances for every parameter, matched or not, to keep it aligned with the
        // arguments.
        index ++;
      }
    }
  }
}
