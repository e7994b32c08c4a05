package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
  * The operator <code>XSource</code> designates opaque subexpressions of
  * the original Query Sources to be computed by the associated data sources.
  * To ensure efficient computation, a data source shall only return
  * stable sequences, document order, node identity, and an
  * ancestor hierarchy, only if the computation of the associated
  * XQuery subexpression requires the presence of these properties.
  *
  */
public class XSource  extends XOperator
{

  /**
	 * Constructs an XSource operator with a specific expression and
	 * that will be evaluated by the data source designated by <code>sourceId</code>.<br>
	 * <br>
	 * Preconditions:<br>
	 * <ul>
	 *   <li><code>expression != null</code></li>
	 *   <li><code>sourceId != null</code></li>
	 * </ul>
	 * Postconditions:<br>
	 * <ul>
	 *   <li>The <code>XSource</code> is initialized.</li>
	 * </ul>
   *
   * @param expression the expression which forms this <code>XSource</code>
   * @param sourceId a <code>SourceId</code> for the data source
	 *                 that will compute this <code>XSource</code>
   */
  XSource(FLWORExpr expression, SourceId sourceId)
  {
    // The FLWOR constructor does not set allDeclaredVariables. For an expression of kind 30,
    // calculateVariables fills it from the return expression.
    assert expression != null;
    assert sourceId != null;

    this.expression = expression;
    sourceInfo = new SourceInfo(sourceId);
    // This starts as the shared immutable empty set, so the getter and cloneOperator never see
    // null. The setter replaces the set and never adds to it.
    allExternalVariablesSqlUpdate = Collections.EMPTY_SET;
  }


  /**
	 * Constructs an XSource operator with a specific expression and
	 * that will be evaluated by the data source designated by <code>sourceId</code>.
	 * The name of the variable that points to the return value of the <code>XSource</code>
	 * will be targetVariable.<br>
	 * <br>
	 * Preconditions:<br>
	 * <ul>
	 *   <li><code>expression != null</code></li>
	 *   <li><code>!(expression instanceof FLWORExpr) ||
   *              ((VarName) ((FLWORExpr) expression).getReturnExpression()).getName().getLocalPart().equals(targetVariable)</code></li>
	 *   <li><code>targetVariable != null</code></li>
	 *   <li><code>sourceId != null</code></li>
	 * </ul>
	 * Postconditions:<br>
	 * <ul>
	 *   <li>The <code>XSource</code> is initialized.</li>
	 * </ul>
   *
   * @param expression the expression which forms this <code>XSource</code>
   * @param targetVariable a non empty <code>String</code> as the variable name pointing
   *                       to the result of the evaluation of this <code>XSource</code>
   * @param sourceId a <code>SourceId</code> for the data source
	 *                 that will compute this <code>XSource</code>
   */
  XSource(Expression expression, String targetVariable, SourceId sourceId)
  {
    assert expression != null;
    // A FLWORExpr given here must return exactly the target variable. With asserts on, a return
    // expression that is not a VarName fails on the cast.
    assert !(expression instanceof FLWORExpr) || ((VarName) ((FLWORExpr) expression).getReturnExpression()).getName().getLocalPart().equals(targetVariable);
    assert targetVariable != null;
    assert sourceId != null;

    this.expression = expression;
    sourceInfo = new SourceInfo(sourceId);
    // The target name lives in a one-member set. getTargetVariable and setTargetVariable both
    // assert that its size is 1.
    allDeclaredVariables = new VarSingleton();
    final boolean isAdded = allDeclaredVariables.add(targetVariable);
    assert isAdded;
    allExternalVariablesSqlUpdate = Collections.EMPTY_SET;
  }


  /**
   * Returns <code>true</code> if the target variable is set. Every <code>XSource</code>
   * without a <code>FLWORExpr</code> will have a target variable set.
   *
   * @return whether the target variable has been stored
   */
  public boolean hasTargetVariable()
  {
    // Kind 30 is the kind this class casts to FLWORExpr. Every other kind carries a target
    // variable.
    return expression.getExpressionKind() != Expression.FLWOR_EXPR;
  }


  /**
   * Returns the name of the <code>VarDecl</code> that holds
   * the return value of this <code>XSource</code>.
   *
   */
  public String getTargetVariable()
  {
    assert hasTargetVariable();
    assert allDeclaredVariables.size() == 1;
    // The single member of the declared set is the target name.
    return (String) allDeclaredVariables.iterator().next();
  }


  /**
   * Sets the target variable for the <code>XSource</code>.<br>
   * <br>
   * Preconditions:<br>
   * <ul>
   *   <li><code>hasTargetVariable()</code></li>
   * </ul>
   *
   * @param targetVariable name of the variable in which the
   *                       return value of this <code>XSource</code> will be stored
   */
  public void setTargetVariable(String targetVariable)
  {
    assert targetVariable != null;
    assert hasTargetVariable();
    assert allDeclaredVariables.size() == 1;

    // Clearing before adding keeps the set at exactly one member.
    allDeclaredVariables.clear();
    allDeclaredVariables.add(targetVariable);
  }


  /**
   * Returns the quantifier of the return value of this <code>XSource</code>,
   * see {@link Quantifier}.<br>
   * <br>
   * Preconditions:<br>
   * <ul>
   *   <li><code>hasTargetVariable()</code></li>
   * </ul>
   *
   * @return the quantifier of the target variable
   */
  public int getQuantifierTargetVariable()
  {
    assert hasTargetVariable();
    assert xqtypeTargetVariable != null;
    // The result is fixed at 0. The assert ties that to xqtypeTargetVariable, which
    // calculateQuantifiers stores as a prime type or an empty type. That method must run first, or
    // the non-null assert fails.
    assert xqtypeTargetVariable.quantifier() == Quantifier.ONE || xqtypeTargetVariable.isEmpty();
    return Quantifier.ONE;
  }


  /**
   * Returns the XQType of the return value of this <code>XSource</code>,
   * see {@link XQType}.<br>
   * <br>
   * Preconditions:<br>
   * <ul>
   *   <li><code>hasTargetVariable()</code></li>
   * </ul>
   * Postconditions:<br>
   * <ul>
   *   <li> return value != null  </li>
   * </ul>
   *
   * @return the XQType of the target variable of this <code>XSource</code>
   */
  public XQType getXQTypeTargetVariable()
  {
    assert hasTargetVariable();
    assert xqtypeTargetVariable != null;
    assert xqtypeTargetVariable.quantifier() == Quantifier.ONE || xqtypeTargetVariable.isEmpty();
    return xqtypeTargetVariable;
  }


  /**
   * Returns the quantifier of the declared variable of this <code>XSource</code>,
   * see {@link Quantifier}.<br>
   * <br>
   * Preconditions:<br>
   * <ul>
   *   <li><i>expression is a FLWORExpr</i></li>
   *   <li><code>allDeclaredVariables.contains(variable)</code></li>
   * </ul>
   *
   * @return the quantifier of the variable
   */
  public int getQuantifierVariable(String variable) throws XQueryException
  {
    assert expression instanceof FLWORExpr;
    assert allDeclaredVariables.contains(variable);

    XQType xqtype = getXQTypeVariable(variable);
    return xqtype.quantifier();
  }


  /**
   * Returns the <code>XQType</code> of the declared variable,
   * see {@link XQType}.<br>
   * <br>
   * Preconditions:<br>
   * <ul>
   *   <li><i>expression</i> is a <code>FLWORExpr</code></li>
   *   <li><code>allDeclaredVariables.contains(variable)</code></li>
   * </ul>
   * Postconditions:<br>
   * <ul>
   *   <li> return value != null  </li>
   * </ul>
   *
   * @return the XQType of the variable
   */
  public XQType getXQTypeVariable(String variable) throws XQueryException
  {
    assert expression instanceof FLWORExpr;
    assert allDeclaredVariables.contains(variable);

    XQType xqtype;
    // isVoid is set by calculateQuantifiers. When it is true, the whole expression's type is used
    // instead of looking the variable up in the return expression.
    if (!isVoid())
    {
      FLWORExpr flworExpr = (FLWORExpr) expression;
      Expression returnExpression = flworExpr.getReturnExpression();
      xqtype = ExprGetXQTypeVarName.getXQTypeVarName(returnExpression, variable);
      assert xqtype != null;
    }
    else
    {
      xqtype = expression.getXQTypeOrNone();
    }
    return xqtype;
  }


  /**
   * Returns the expression that represents the query sub-tree that
   * is stored in the data source that will be evaluated when executing this
   * <code>XSource</code>.<br>
	 * <br>
	 * Postconditions:<br>
	 * <ul>
	 *   <li><code>return value != null</code></li>
	 * </ul>
   *
   * @return an <code>Expression</code> that represents the
   *         XQuery expression of this <code>XSource</code>
   */
  public Expression getExpression()
  {
    return expression;
  }


  /**
   * Sets the <code>FLWORExpr</code> of this <code>XSource</code>.<br>
   * <br>
   * Preconditions:<br>
   * <ul>
   *   <li><code>expression != null</code></li>
   * </ul>
   *
   * @param expression a <code>FLWORExpr</code> that will replace
   *                   the current <code>Expression</code> of this <code>XSource</code>
   */
  void setExpression(FLWORExpr expression)
  {
    assert expression != null;

    // Only the expression is replaced. The declared variables stay as they were until
    // calculateVariables recomputes them.
    this.expression = expression;
  }


  /**
   * Sets a non-FLWOR <code>Expression</code> of this <code>XSource</code>.<br>
   * <br>
   * Preconditions:<br>
   * <ul>
   *   <li><code>expression != null</code></li>
   *   <li><code>expression not instanceof FLWORExpr</code></li>
   *   <li><code>targetVariable != null</code></li>
   * </ul>
   *
   * @param expression an <code>Expression</code> that will replace
   *                   the current <code>Expression</code> of this <code>XSource</code>
   * @param targetVariable the name of the variable where the result of the
   *                       execution of the <code>XSource</code> will be stored
   */
  void setExpression(Expression expression, String targetVariable)
  {
    assert expression != null;
    assert !(expression instanceof FLWORExpr);
    assert targetVariable != null;

    this.expression = expression;

    // A new singleton drops any earlier declared names, which may have been many, taken from a
    // FLWOR return expression.
    allDeclaredVariables = new VarSingleton();
    final boolean isAdded = allDeclaredVariables.add(targetVariable);
    assert isAdded;
  }


  /**
   * Marks this <code>XSource</code> as type safe.
   */
  public void setTypeSafe()
  {
    isTypeSafe = true;
  }


  /**
   * Returns <code>true</code> if this <code>XSource</code> is marked as type safe.
   */
  public boolean isTypeSafe()
  {
    return isTypeSafe;
  }

  /**
   * Retrieves the source id
   *
   * @return The source id
   */
  public SourceId getSourceId()
  {
    return sourceInfo.getSourceId();
  }

  /**
   * Sets a new source id
   *
   * @param sourceId
   */
  public void setSourceId(SourceId sourceId)
  {
    assert sourceId != null;

    // Can only replace File source with a Stream source
    assert sourceId.isStream();
    // sourceInfo is updated in place, so the SourceInfo object itself is kept.
    assert sourceInfo.getSourceId().isFile();

    sourceInfo.set(sourceId);
  }


  /**
   * Adds an externally declared variable to the list of declared variables for this
   * <code>XSource</code>. <br>
   * <br>
   * Preconditions:<br>
   * <ul>
   *   <li><code>var.isProlog()</code></li>
   *   <li><code>var.isExternal()</code></li>
   * </ul>
   *
   * @param externalVar the external <code>VarDecl</code> representing the variable
   */
  void declareExternalVariable(VarDecl externalVar)
  {
    assert externalVar.isProlog();
    assert externalVar.isExternal();

    declareVariable(externalVar);
  }


  /**
   * Adds a declared variable to the list of declared variables for this
   * <code>XSource</code>. <br>
   * <br>
   * Preconditions:<br>
   * <ul>
   *   <li><code>var.isProlog()</code></li>
   * </ul>
   *
   * @param var the prolog <code>VarDecl</code> representing the variable
   */
  void declareVariable(VarDecl var)
  {
    assert var.isProlog();

    // The static context and the main module are created together. This keeps the rule that both
    // are null or both are set, which setStaticContext also checks.
    if (staticContext == null)
    {
      assert mainModule == null;
      staticContext = new StaticContext();
      mainModule = new ModuleStaticContext();
      staticContext.addModule(mainModule);
    }

    // Variables always go into the main module, never straight into the static context.
    mainModule.addVariable(var);
  }


  /**
   * @return <code>true</code> if this <code>XSource</code> has a <code>StaticContext</code>
   *         or <code>false</code> otherwise
   */
  public boolean hasStaticContext()
  {
    return staticContext != null;
  }


  /**
   * @return the <code>StaticContext</code> set of this <code>XSource</code>
   */
  public StaticContext getStaticContext()
  {
    return staticContext;
  }


  /**
   * @return the main <code>ModuleStaticContext</code> of this <code>XSource</code>
   */
  public ModuleStaticContext getMainModule()
  {
    return mainModule;
  }


  /**
   * Sets the <code>StaticContext</code> of this <code>XSource</code>.<br>
   * <br>
   * Preconditions:<br>
   * <ul>
   *   <li><code>staticContext == null && mainModule == null ||
   *              staticContext != null && mainModule != null</code></li>
   * </ul>
   *
   * @param staticContext a <code>StaticContext</code> that will replace
   *                      the current <code>StaticContext</code> of this <code>XSource</code>
   * @param mainModule the main <code>ModuleStaticContext</code>
   */
  public void setStaticContext(StaticContext staticContext, ModuleStaticContext mainModule)
  {
    // A context without its main module, or a main module without its context, is rejected.
    assert staticContext == null && mainModule == null ||
           staticContext != null && mainModule != null;
    this.staticContext = staticContext;
    this.mainModule = mainModule;
  }


  /**
   * Makes sure a context and a main module exist, then merges the global context into it. The
   * filter keeps functions, variables and reserved namespaces out, so the only prolog variables
   * present are those added through declareVariable.
   */
  public void fillStaticContext(AlgebraPrepareContext algebraPrepareContext) throws XQueryException
  {
    assert algebraPrepareContext != null;

    final StaticContext global = algebraPrepareContext.getStaticContext();
    StaticContext source = staticContext;

    if (source == null)
    {
      assert staticContext == null;
      staticContext = new StaticContext();
      source = staticContext;
    }
    // This also adds a module to a context that was created just above.
    if (mainModule == null)
    {
      mainModule = new ModuleStaticContext();
      staticContext.addModule(mainModule);
    }

    // Functions, variables and reserved namespaces are not merged
    source.merge(global, StaticContextMergeFilter.getInstance());

    assert hasStaticContext();
  }


  /**
   * Returns the capabilities of the data source for this <code>XSource</code>,
   * which corresponds to the properties the source has.
   *
   * @return capabilities
   */
  public Map getCapabilities()
  {
    return capabilities;
  }


  /**
   * Sets the capabilities of the data source for this <code>XSource</code>,
   * which corresponds to the properties the source has.
   *
   * @param capabilities
   */
  public void setCapabilities(Map capabilities)
  {
    this.capabilities = capabilities;
  }


  /**
   * Returns all variables referenced in a SQL update statement;
   * empty if this <code>XSource</code> is not of the form insert, delete
   * or update
   *
   * @return the set of variables or {@link Collections#EMPTY_SET} if not provided
   */
  public Set getAllExternalVariablesSqlUpdate()
  {
    return allExternalVariablesSqlUpdate;
  }


  /**
   * Sets all referenced variables from a SQL update statement
   *
   * @param allExternalVariablesSqlUpdate
   */
  public void setAllExternalVariablesSqlUpdate(Set allExternalVariablesSqlUpdate)
  {
    assert allExternalVariablesSqlUpdate != null;
    // A non-empty set must be a subset of allExternalVariables, so calculateVariables has to run
    // before this is called.
    assert allExternalVariablesSqlUpdate.isEmpty() ||
           allExternalVariables.containsAll(allExternalVariablesSqlUpdate);
    this.allExternalVariablesSqlUpdate = allExternalVariablesSqlUpdate;
  }


  /**
   * Sets the flag that indicates that this <code>XSource</code> is
   * a 'SQL statement'
   *
   * @param isSqlUpdate flag that indicates that this <code>XSource</code> is
   *                    is a 'SQL statement',
   *                    or <code>false</code> otherwise
   */
  public void setSqlUpdate(boolean isSqlUpdate)
  {
    // Only an SQL source may be marked as an update. Clearing the flag is allowed for any source.
    assert isSqlUpdate && sourceInfo.getSourceId().isSql() ||
           !isSqlUpdate;
    sourceInfo.setSqlUpdate(isSqlUpdate);
  }


  /**
   * @return <code>true</code> if this <code>XSource</code> is a
   *         'SQL statement',
   *         or <code>false</code> otherwise
   */
  public boolean isSqlUpdate()
  {
    return sourceInfo.isSqlUpdate();
  }


  /**
   * Sets the flag that indicates if this <code>XSource</code> is
   * scope sensitive
   *
   * @param isScopeSensitive flag that indicates if this <code>XSource</code> is
   *                    scope sensitive or not
   */
  public void setScopeSensitive(boolean isScopeSensitive)
  {
    sourceInfo.setScopeSensitive(isScopeSensitive);
  }


  /**
   * @return <code>true</code> if this <code>XSource</code> is scope
   *         sensitive, or <code>false</code> otherwise
   */
  public boolean isScopeSensitive()
  {
    return sourceInfo.isScopeSensitive();
  }


  /**
   * @return the set of algebras that depend on the expression inside the
   *         <code>XSource</code> algebra by calling its functions and/or
   *         referring to its variables
   */
  public Set collectPushedAlgebras() throws XQueryException
  {
    // The result mixes two kinds of names: algebra names of the user functions that are reached,
    // together with their transitive dependencies, and local names of non-external prolog
    // variables. When a static context exists, the walk goes through it; otherwise only the
    // expression is walked.
    Set pushedAlgebras = null;

    Functor4CollectingPushedFunctions functor =
        new Functor4CollectingPushedFunctions();
    if (hasStaticContext())
      staticContext.visit(functor, expression);
    else
      expression.accept(functor.visitor);
    // The keys are copied into a new set, so adding variable names below leaves the visitor's map
    // untouched.
    pushedAlgebras = new HashSet(functor.visitor.pushedFunctions.keySet());
    assert pushedAlgebras != null;

    if (hasStaticContext())
    {
      StaticContext sc = getStaticContext();
      Iterator iter = sc.getPrologVariables();
      while (iter.hasNext())
      {
        VarDecl varDecl = (VarDecl) iter.next();
        assert varDecl.isProlog();

        // External variables are bound from outside and are not counted.
        if (!varDecl.isExternal())
          pushedAlgebras.add(varDecl.getName().getLocalPart());
      }
    }

    return pushedAlgebras;
  }

  private static class Functor4CollectingPushedFunctions implements StaticContext.VisitFunctor
  {
    private CollectPushedFunctionsVisitor visitor;

    Functor4CollectingPushedFunctions()
    {
      visitor = new CollectPushedFunctionsVisitor();
    }

    @Override
    public void visit(Expression expression) throws XQueryException
    {
      expression.accept(visitor);
    }
  }

  /**
   * Maps the algebra name of each user function reached to its declaration.
   */
  private static class CollectPushedFunctionsVisitor extends AllExpressionVisitor
  {
    private Map pushedFunctions;

    CollectPushedFunctionsVisitor()
    {
      pushedFunctions = new HashMap();
    }

    @Override
    public void visit(FunctionCall expression) throws XQueryException
    {
      // Built-in functions and functions in the sql-adaptor namespace are not recorded, and
      // neither are their dependencies. Their arguments are still visited below.
      if (!expression.isBuiltInFunction() &&
          !expression.getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-adaptor"))
      {
        // Each user call must resolve to exactly one declaration.
        assert expression.getFunctionDeclarations().length == 1;
        FunctionDecl declaration = expression.getFunctionDeclarations()[0];
        String algebraName = XFunction.getAlgebraName(expression);
        addDependingFunctions(algebraName, declaration);
      }

      // Visiting the children collects calls nested in arguments.
      super.visit(expression);
    }


    private void addDependingFunctions(String algebraName, FunctionDecl declaration) throws XQueryException
    {
      assert algebraName != null;
      assert declaration != null;

      // The name is put in the map before recursing. A name already present ends the recursion, so
      // mutually recursive functions terminate and the first declaration found is kept.
      if (pushedFunctions.containsKey(algebraName))
        return;

      pushedFunctions.put(algebraName, declaration);
      Set dependencies = declaration.getFunctionDependencies();
      // A null dependency set means the function has no dependencies.
      if (dependencies != null)
      {
        Iterator iter = dependencies.iterator();
        while (iter.hasNext())
        {
          FunctionDecl dependency = (FunctionDecl) iter.next();
          String dependencyName = XFunction.getAlgebraName(dependency);
          addDependingFunctions(dependencyName, dependency);
        }
      }
    }
  }

  /**
   * @return the set of declarations (maximum of one each) that are referenced
   *         by the expression in this source (either directly or through other
   *         algebras that this algebra depends on)
   */
  public Set collectReferencedUserDeclarations(AlgebraPrepareContext algebraPrepareContext) throws XQueryException
  {
    // Unlike collectPushedAlgebras, this returns declaration objects rather than names and walks
    // through mainModule. A prolog variable, external or not, is kept only when the prepare
    // context holds an algebra of the same name.
    assert algebraPrepareContext != null;

    Set referencedAlgebras = new HashSet();

    Functor4CollectingPushedFunctions functor = new Functor4CollectingPushedFunctions();
    if (mainModule != null)
      mainModule.visit(functor, expression);
    else
      expression.accept(functor.visitor);
    referencedAlgebras.addAll(functor.visitor.pushedFunctions.values());
    assert referencedAlgebras != null;

    if (mainModule != null)
    {
      Iterator iter = mainModule.getPrologVariables();
      while (iter.hasNext())
      {
        VarDecl varDecl = (VarDecl) iter.next();
        assert varDecl.isProlog();

        String algebraName = varDecl.getName().getLocalPart();
        if (algebraPrepareContext.getAlgebra(algebraName) != null)
          referencedAlgebras.add(varDecl);
      }
    }

    return referencedAlgebras;
  }

  /**
   * Returns a new mutable set of the local names of every prolog variable, external ones included.
   * Without a static context it returns the immutable empty set, which callers must not modify.
   */
  public Set getAllAvailableVariables()
  {
    if (staticContext != null){
        Set availableVariables = new HashSet();
        for (Iterator iter = staticContext.getPrologVariables();iter.hasNext();){
           VarDecl varDecl = (VarDecl)iter.next();
           availableVariables.add(varDecl.getName().getLocalPart());
        }
        return availableVariables;
    } else {
        return Collections.EMPTY_SET;
    }
  }


  /**
   * Calculates all variables used by this <code>XOperator</code>.<br>
   * Postconditions:<br>
   * <ul>
   *   <i>allDeclaredVariables</i> is one of the following:
   *   <ul>
   *     <li> one member - previously known as target variable</li>
   *     <li> external variables</li>
   *   </ul>
   * </ul>
   */
  @Override
  void calculateVariables() throws XQueryException
  {
    // For kind 30, the declared set becomes every variable name in the return expression. Other
    // kinds keep their target variable.
    if (expression.getExpressionKind() == Expression.FLWOR_EXPR)
    {
      allDeclaredVariables =
          ExprGetAllVariableNames.getVariableNames(((FLWORExpr) expression).getReturnExpression());
    }

    if (staticContext != null)
    {
      final int nrOfExternalVariables = staticContext.nrOfExternalVariables();
      allExternalVariables = AlgebraUtil.getVarSet(nrOfExternalVariables);

      for (Iterator it = staticContext.getExternalVariables(); it.hasNext(); )
      {
        final VarDecl vd = (VarDecl) it.next();
        assert vd.isProlog();
        assert vd.isExternal();

        allExternalVariables.add(vd.getName().getLocalPart());
      }
    }
    else
    {
      // An empty set keeps the removeAll below and the SQL-update subset check free of null
      // handling.
      allExternalVariables = AlgebraUtil.getVarSet(0);
    }
    // No name is both declared and external. Example: if the return expression uses $a and $b, and
    // $b is external, the declared set ends up as {a}.
    if (!allExternalVariables.isEmpty())
      allDeclaredVariables.removeAll(allExternalVariables);
  }


  /**
   * Calculates the quantifier of this <code>XOperator</code> (not necessarily
   * the target variable) and the value of <i>isVoid</i>.<br>
   */
  @Override
  void calculateQuantifiers(Algebra algebra) throws XQueryException
  {
    // For a non-FLWOR expression, the quantifier comes from the expression's type. The target
    // variable gets the prime type, or the empty type when the expression is empty.
    if (expression.getExpressionKind() != Expression.FLWOR_EXPR)
    {
      final XQType xqtype = expression.getXQTypeOrNone();
      assert xqtype != null;
      quantifier = xqtype.quantifier();
      assert Quantifier.debugCheck(quantifier);

      xqtypeTargetVariable = xqtype.isEmpty() ? XQType.createEmpty() : xqtype.prime();
      assert xqtypeTargetVariable.quantifier() == Quantifier.ONE ||
              xqtypeTargetVariable.isEmpty();
    }
    else
    {
      FLWORExpr flworExpr = (FLWORExpr) expression;
      // For a FLWOR that is not an update, the quantifier is the product of the clause variables'
      // quantifiers, taken in clause order.
      if (!sourceInfo.isSqlUpdate())
      {
        final ExpressionList list = flworExpr.getVariables();

        // -1 means no variable has been seen yet. The first variable's quantifier is taken as is,
        // without a product.
        int quantifierProduct = -1;
        for (ExpressionIterator it = list.iterator(); it.hasNext(); )
        {
          VarDecl varDecl = (VarDecl) it.next();
          // An empty-typed for variable fixes the product at 1 and ends the loop. Later variables
          // are ignored.
          if (varDecl.getXQType().isEmpty() && varDecl.isFor())
          {
            quantifierProduct = Quantifier.ZERO_OR_ONE;
            break; //from loop
          }
          else if (varDecl.getXQType().isEmpty() && varDecl.isLet())
          {
            // An empty-typed let variable contributes 0 and skips getQuantifierVarDecl.
            if (quantifierProduct == -1)
              quantifierProduct = Quantifier.ONE;
            else
              quantifierProduct = Quantifier.product(quantifierProduct, Quantifier.ONE);
            continue;
          }
          if (quantifierProduct == -1)
            quantifierProduct = getQuantifierVarDecl(varDecl);
          else
            quantifierProduct = Quantifier.product(quantifierProduct,
                                                   getQuantifierVarDecl(varDecl));
        }
        assert Quantifier.debugCheck(quantifierProduct);
        quantifier = quantifierProduct;

        if (flworExpr.hasWhereClause())
        {
          Expression whereClause = flworExpr.getWhereClause();
          // A positional filter in the where clause of a single for clause forces the quantifier
          // to 1. Any other where clause maps 0 to 1 and 2 to 3, and leaves 1 and 3 unchanged.
          if (TypeVisitor.hasSingleForClause(flworExpr) && TypeVisitor.isPositionalFilterInWhere(whereClause))
          {
            quantifier = Quantifier.ZERO_OR_ONE;
          }
          else
          {
            if (quantifier == Quantifier.ONE)
              quantifier = Quantifier.ZERO_OR_ONE;
            else if (quantifier == Quantifier.ONE_OR_MORE)
              quantifier = Quantifier.ZERO_OR_MORE;
          }
        }
      }
      else if (!flworExpr.getXQTypeOrNone().isEmpty()) // && isSqlUpdate() == true
      {
        // For an update with a non-empty type, only variables with a non-empty type contribute. An
        // empty one is skipped rather than ending the loop. If none contribute, -1 reaches the
        // debugCheck assert.
        final ExpressionList list = flworExpr.getVariables();
        int quantifierProduct = -1;
        for (ExpressionIterator it = list.iterator(); it.hasNext(); )
        {
          VarDecl varDecl = (VarDecl) it.next();
          final XQType xqtype = varDecl.getXQTypeOrNone();
          if (! xqtype.isEmpty())
          {
            if (quantifierProduct == -1)
              quantifierProduct = getQuantifierVarDecl(varDecl);
            else
              quantifierProduct = Quantifier.product(quantifierProduct,
                                                     getQuantifierVarDecl(varDecl));
          }
        }
        assert Quantifier.debugCheck(quantifierProduct);
        quantifier = quantifierProduct;

        if (flworExpr.hasWhereClause())
        {
          if (quantifier == Quantifier.ONE)
            quantifier = Quantifier.ZERO_OR_ONE;
          else if (quantifier == Quantifier.ONE_OR_MORE)
            quantifier = Quantifier.ZERO_OR_MORE;
        }
      }
      else // sqlUpdate && void XSource
      {
        // An update with an empty type is always 1, which makes isVoid true below.
        quantifier = Quantifier.ZERO_OR_ONE;
      }
    }

    // isVoid needs both an empty type and quantifier 1. getXQTypeVariable reads it.
    isVoid = expression.getXQTypeOrNone().isEmpty() &&
             quantifier == Quantifier.ZERO_OR_ONE;
  }


  /**
   * Executes the <code>AlgebraVisitor visit()</code> method.<br>
   * <br>
   * Postconditions:<br>
   * <ul>
   *   <li><code>visitor.visit(this)</code> is called.</li>
   * </ul>
   *
   * @param visitor
   */
  @Override
  public void accept(AlgebraVisitor visitor)
          throws XQueryException
  {
    visitor.visit(this);
  }


  /**
   * Returns the kind of this operator.
   *
   * @return the operator kind of this <code>XOperator</code>
   */
  @Override
  public int getOperatorKind()
  {
    return XOperator.XSOURCE;
  }


  /**
   * Returns the name of this <code>XSource</code> as a string.
   *
   * @return the string representing this <code>XSource</code>
   */
  @Override
  public String toString()
  {
    return "XSource" + " (" + expression.toString() + ")";
  }


  /**
   * Clones this <code>XSource</code>.<br>
   * <br>
   * Postconditions:<br>
   * <ul>
   *   <li>return value != null</li>
   * </ul>
   *
   * @return an exact copy of this <code>XSource</code>
   */
  @Override
  public XOperator cloneOperator() throws XQueryException
  {
    // The expression is cloned first. The clone's kind picks the constructor, so the copy shares
    // no expression tree with this one.
    Expression expression = this.expression.cloneExpression();
    SourceId sourceId = sourceInfo.getSourceId();

    XSource xsource = null;
    if (expression.getExpressionKind() == Expression.FLWOR_EXPR)
    {
      xsource = new XSource((FLWORExpr) expression, sourceId);
    }
    else
    {
      // The target name is read from this instance, and the constructor places it in the copy's
      // new singleton.
      final String targetVariable = getTargetVariable();
      xsource = new XSource(expression, targetVariable, sourceId);
    }

    if (staticContext != null)
    {
      final ModuleStaticContext mainModule = this.mainModule;
      StaticContext clonedStaticContext = new StaticContext();
      ModuleStaticContext clonedMainModule =
          new ModuleStaticContext(mainModule.getModuleURI(),
                                  mainModule.getLocationURI(),
                                  mainModule.getLocationURI());
      clonedStaticContext.addModule(clonedMainModule);
      boolean isVarDeclCloned = false;
      // Each VarDecl is cloned into the new module, so the copy and this instance never share
      // prolog declarations.
      for (Iterator it = mainModule.getVariables(); it.hasNext();)
      {
        VarDecl varDecl = (VarDecl) it.next();
        clonedMainModule.addVariable((VarDecl) varDecl.cloneExpression());
        isVarDeclCloned = true;
      }
      xsource.setStaticContext(clonedStaticContext, clonedMainModule);

      // We need to change all references to the varDecls too,
      // otherwise we'll have inconsistencies
      if (isVarDeclCloned)
      {
        // This must follow setStaticContext, because it reads the prolog variables from the copy's
        // context.
        ExprFixupVarDecls.fixupVarDecls(expression, xsource.getStaticContext().getPrologVariables());
      }
    }
    // The constructors leave these at their defaults, so they are copied here.
    xsource.isTypeSafe = isTypeSafe;
    if (xqtypeTargetVariable != null)
      xsource.xqtypeTargetVariable = (XQType) xqtypeTargetVariable.clone();

    // The copy gets its own set. When the source set is empty, addAll is skipped.
    xsource.allExternalVariablesSqlUpdate = AlgebraUtil.getVarSet(allExternalVariablesSqlUpdate.size());
    if (!allExternalVariablesSqlUpdate.isEmpty())
      xsource.allExternalVariablesSqlUpdate.addAll(allExternalVariablesSqlUpdate);

    cloneCommonProperaties(xsource);

    return xsource;
  }


  private int getQuantifierVarDecl(VarDecl varDecl)
  {
    // For type 2301, the quantifier comes from the bound expression's type. For 2302, it is 1 when
    // the declared type is empty and 0 otherwise.
    assert varDecl.getType() == VarDecl.FOR || varDecl.getType() == VarDecl.LET;

    final int result;
    if (varDecl.getType() == VarDecl.FOR)
    {
      final Expression expression = varDecl.getExpression();
      final XQType xqtype = expression.getXQTypeOrNone();
      assert xqtype != null;
      result = xqtype.quantifier();
    }
    else
    {
      result = varDecl.getXQTypeOrNone().isEmpty() ? 1 : 0;
    }
    return result;
  }


  /**
   * A shared, stateless filter for fillStaticContext. It rejects functions, reserved namespaces
   * and variables, and accepts everything else as TrueFilter does.
   */
  public static class StaticContextMergeFilter extends StaticContext.TrueFilter
  {
    private static final StaticContext.Filter Singleton =
        new StaticContextMergeFilter();

    public static StaticContext.Filter getInstance()
    {
      return Singleton;
    }

    private StaticContextMergeFilter()
    {
    }

    @Override
    public boolean acceptFunctions() throws XQueryException
    {
      return false;
    }

    @Override
    public boolean acceptReservedNamespaces() throws XQueryException
    {
      return false;
    }

    @Override
    public boolean acceptVariables() throws XQueryException
    {
      return false;
    }
  }


  /**
   * This class contains the flags indicating what metadata
   * (capabilities) are needed from data sources
   */
  public static final class SourceCapabilities
  {
    private boolean stableSequences;
    private boolean documentOrder;
    private boolean nodeIdentity;
    private boolean ancestorHierarchy;

    /**
     * All flags false means the source is asked for none of the four properties.
     */
    public SourceCapabilities()
    {
      stableSequences = false;
      documentOrder = false;
      nodeIdentity = false;
      ancestorHierarchy = false;
    }

    public SourceCapabilities(SourceCapabilities sc)
    {
      assert sc != null;

      this.stableSequences = sc.stableSequences;
      this.documentOrder = sc.documentOrder;
      this.nodeIdentity = sc.nodeIdentity;
      this.ancestorHierarchy = sc.ancestorHierarchy;
    }

    public void merge(SourceCapabilities sc)
    {
      assert sc != null;

      // Each flag becomes the OR of both sides, so a merge can set a flag but never clear it.
      // Example: {document order} merged with {node identity} gives both.
      stableSequences = stableSequences ? stableSequences : sc.stableSequences;
      documentOrder = documentOrder ? documentOrder : sc.documentOrder;
      nodeIdentity = nodeIdentity ? nodeIdentity : sc.nodeIdentity;
      ancestorHierarchy = ancestorHierarchy ? ancestorHierarchy : sc.ancestorHierarchy;
    }

    public boolean hasPropertiesSet()
    {
      return stableSequences ||
             documentOrder ||
             nodeIdentity ||
             ancestorHierarchy;
    }

    public boolean needStableSequences()
    {
      return stableSequences;
    }

    public void setStableSequences(boolean enable)
    {
      stableSequences = enable;
    }

    public boolean needDocumentOrder()
    {
      return documentOrder;
    }

    public void setDocumentOrder(boolean enable)
    {
      documentOrder = enable;
    }

    public boolean needNodeIdentity()
    {
      return nodeIdentity;
    }

    public void setNodeIdentity(boolean enable)
    {
      nodeIdentity = enable;
    }

    public boolean needAncestorHierarchy()
    {
      return ancestorHierarchy;
    }

    public void setAncestorHierarchy(boolean enable)
    {
      ancestorHierarchy = enable;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
      // Two instances are equal when all four flags match.
      if (this == obj)
        return true;

      if (obj instanceof SourceCapabilities)
      {
        SourceCapabilities sc = (SourceCapabilities) obj;
        if (stableSequences == sc.stableSequences &&
            documentOrder == sc.documentOrder &&
            nodeIdentity == sc.nodeIdentity &&
            ancestorHierarchy == sc.ancestorHierarchy)
        {
          return true;
        }
      }

      return false;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
      // Example output: "Need document order, node identity". With no flag set, it gives "Don't
      // need anything".
      StringBuffer buf = new StringBuffer();
      if (needStableSequences())
        buf.append("stable sequences");
      if (needDocumentOrder())
      {
        if (buf.length() > 0)
          buf.append(", ");
        buf.append("document order");
      }
      if (needNodeIdentity())
      {
        if (buf.length() > 0)
          buf.append(", ");
        buf.append("node identity");
      }
      if (needAncestorHierarchy())
      {
        if (buf.length() > 0)
          buf.append(", ");
        buf.append("ancestor hierarchy");
      }

      if (buf.length() == 0)
        buf.append("Don't need anything");
      else
        buf.insert(0, "Need ");

      return buf.toString();
    }
  }



  /**
   * Contains the <code>Expression</code> that represents
   * the XQuery expression to be evaluated in the data source
   */
  private Expression expression;

  /**
   * Contains static context information of this <code>XSource</code>.
   */
  private StaticContext staticContext;

  /**
   * This is the module held inside staticContext. The two are either both null or both set.
   */
  private ModuleStaticContext mainModule;

  /**
   * The capabilities of the data source for this <code>XSource</code>.
   */
  private Map capabilities;

  /**
   * The xqtype of the target variable.
   */
  private XQType xqtypeTargetVariable = null;

  /**
   * Indicates if this <code>XSource</code> is type safe.
   */
  private boolean isTypeSafe = false;

  /**
   * The names of all external variables referenced in a SQL update statement,
   * empty if not applicable
   */
  private Set allExternalVariablesSqlUpdate;
}
