/*
 * Turns a FLWOR expression over a stream into a tree of streaming physical operators. generate
 * fills a GeneratorVisitor with the plan ids, the stream info, the parent plan and the names of
 * the returned variables, then visits a denormalized clone of the expression. The visitor keeps
 * the newest operator in sPhysOp and builds each clause, path, function call and where clause on
 * top of it. Each operator it creates is added to the source listeners and mapped by its target
 * variable, and variables get value slots through variableToIndex. StreamingWhereClauseVisitor
 * turns a where clause into a select operator: it replaces each streamed variable reference with a
 * fresh variable fed by a select sub-operator. prepareForExecution then prepares the path
 * operators and may put an XML projection operator on top.
 */
package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.AnyKindTest;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.ContextItemExpr;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.ExpressionLocation;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SubstituteVisitor;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.algebra.AlgebraUtil;
import com.qualabex.xquery.mediator.algebra.ExprGetAllVariableNames;
import com.qualabex.xquery.mediator.algebra.StreamInfo;
import com.qualabex.xquery.mediator.conversion.StaticToSaxon;
import com.qualabex.xquery.mediator.normalize.SaxonDenormalizeVisitor;
import com.qualabex.xquery.mediator.plan.ExecutionPlanImpl;
import com.qualabex.xquery.mediator.plan.PlanPrepareContext;
import com.qualabex.xquery.mediator.projection.ProjectionFactory;
import com.qualabex.xquery.mediator.projection.Step;
import com.qualabex.xquery.mediator.projection.Tree;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.StringUtility;
import com.qualabex.xquery.util.UnsynchronizedStack;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generates a streaming execution plan (a SExecutionPlan).
 */
public final class SExecutionPlanGenerator
{
  /**
   * Name of the variable that holds the stream source value; generate allocates its slot first, so
   * in every plan it gets value index 0.
   */
  private static final String SourceName = "ssource";
  /**
   * Shared by all generators; visit(VarName) tells it apart by identity (==), not by name, so this
   * exact instance must be the one that is visited for the source.
   */
  private static final VarName SourceVarName = new VarName(new QName(SourceName));
  static
  {
    // Gives the source variable a non-external prolog declaration typed as a sequence of nodes, so
    // code reading its declaration finds a complete one.
    final VarDecl varDecl = new VarDecl(VarDecl.PROLOG, new QName(SourceName));
    varDecl.setExternal(false);
    varDecl.setXQType(XQType.nodeStar);
    SourceVarName.setVariableDeclaration(varDecl);
  }

  private SExecutionPlanGenerator()
  {
  }

  /**
   * Configures a fresh GeneratorVisitor, fills in the return variable data, visits a denormalized
   * clone of the expression and wraps the finished visitor in the SExecutionPlan that is returned.
   * pId seeds the operator ids, and previous is the plan of the preceding stream, set only for
   * intermediate streams.
   */
  public static SExecutionPlan generate(FLWORExpr expression,
      ExecutionPlanImpl mediatorPlan,
      ModuleStaticContext mainModuleStaticContext,
      PlanPrepareContext planPrepareContext,
      StreamInfo streamInfo,
      short pId,
      short stId,
      SExecutionPlan previous,
      boolean isRoot,
      SExecutionContext.PlanExceptionFactory planExceptionFactory) throws XQueryException
  {
    assert expression != null;
    assert mediatorPlan != null;
    assert mainModuleStaticContext != null;
    assert planPrepareContext != null;
    assert streamInfo != null;
    // A previous plan is passed exactly when the stream info is intermediate; a root stream has
    // none.
    assert previous == null ? !streamInfo.isIntermediate() : streamInfo.isIntermediate();
    assert planExceptionFactory != null;

    final GeneratorVisitor visitor = new GeneratorVisitor();
    visitor.query = expression;
    visitor.name = streamInfo.getProjectionId();
    visitor.id = pId;
    visitor.stId = stId;
    visitor.planExceptionFactory = planExceptionFactory;
    visitor.mediatorPlan = mediatorPlan;
    visitor.mainModuleStaticContext = mainModuleStaticContext;
    visitor.planPrepareContext = planPrepareContext;
    visitor.streamInfo = streamInfo;
    visitor.parentPlan = previous;
    // A stream with more than one following stream is an initial plan, and each stream after it is
    // a header/body plan. Example: if stream A is followed by B and C, A gets isInitialPlan and
    // both B and C get isHeaderBody.
    visitor.isInitialPlan = streamInfo.getAllNext() != null && streamInfo.getAllNext().size() > 1;
    visitor.isHeaderBody = streamInfo.getPrevious() != null && streamInfo.getPrevious().getAllNext().size() > 1;
    if (visitor.isHeaderBody)
    {
      // The parent plan must have its header/body values in place before this plan registers
      // operators against them.
      visitor.parentPlan.ensureHeaderBodyValues();
    }
    visitor.isRoot = isRoot;

    final Expression returnExpression = expression.getReturnExpression();
    // The return expression is either one variable reference or a sequence whose items are read as
    // variable references; for each name the mediator plan is asked whether it is referenced only
    // once.
    if (returnExpression.getExpressionKind() == Expression.VAR_NAME)
    {
      final VarName varName = (VarName)returnExpression;
      final String name = varName.getName().getLocalPart();
      visitor.returnVariables = new String[] { name };
      visitor.isReferencedOnce = new boolean[] { mediatorPlan.isReferencedOnce(name) };
    }
    else
    {
      assert returnExpression instanceof Expr;
      final Expr expr = (Expr)returnExpression;
      final ExpressionList seq = expr.getSequence();
      visitor.isReferencedOnce = new boolean[seq.size()];
      visitor.returnVariables = new String[seq.size()];
      for (int ix = 0; ix < seq.size(); ix++)
      {
        // Slot ix of returnVariables and of isReferencedOnce describes the ix-th item of the
        // returned sequence, and visitQueryReturnExpression reads them by the same index.
        final String name = ((VarName)seq.get(ix)).getName().getLocalPart();
        visitor.returnVariables[ix] = name;
        visitor.isReferencedOnce[ix] = mediatorPlan.isReferencedOnce(name);
      }
    }

    // The text forms are built only when logging or explain is on, to avoid the cost of toString
    // on every plan.
    if (SExecutionPlan.logger.isLoggable())
    {
      visitor.queryForLogging = expression.toString(false, true);
    }
    if (planPrepareContext.isExplain())
    {
      visitor.queryForExplain = expression.toString(false, true);
    }
    // Must come before the visit, because the source-related code reads this slot with a direct
    // map lookup and unboxes it.
    visitor.allocateCurrentVariableSlot(SourceName);
    final SaxonDenormalizeVisitor denormalizer = new SaxonDenormalizeVisitor(true, true, false, false);
    // The denormalizer works on a clone, so the FLWOR expression kept in visitor.query and passed
    // to the source operators stays as it was given.
    final Expression denormExpr = denormalizer.denormalize(mainModuleStaticContext, expression.cloneExpression());
    visitor.generate(denormExpr);
    // After the visit, sPhysOp is the top of the operator tree; an expression that built no
    // operator would fail here.
    assert visitor.sPhysOp != null;

    final SExecutionPlan splan = new SExecutionPlan(visitor,
        planExceptionFactory);
    return splan;
  }

  /**
   * Generates the actual streaming plan.
   */
  static class GeneratorVisitor extends AllExpressionVisitor
  {
    /**
     * The FLWOR expression as given to generate, not the denormalized clone that is visited; it is
     * passed on to the source reference operator.
     */
    FLWORExpr query;
    /**
     * Plan id; generate shifts it into the upper 16 bits of opId, so operator ids of different
     * plans do not collide.
     */
    short id;
    short stId;
    /**
     * The name of the plan (the projection id of the stream info).
     */
    String name;
    /**
     * Mediator plan that answers whether a variable is referenced once and which plan index an
     * external variable has.
     */
    ExecutionPlanImpl mediatorPlan;
    ModuleStaticContext mainModuleStaticContext;
    PlanPrepareContext planPrepareContext;
    StreamInfo streamInfo;
    /**
     * Plan of the preceding stream, null for a root stream; a child plan takes its projection tree
     * and steps from it.
     */
    SExecutionPlan parentPlan;
    /**
     * Set for a stream with more than one following stream; prepareForExecution adds no XML
     * projection operator to such a plan.
     */
    boolean isInitialPlan;
    /**
     * Set for each stream following a stream that has several followers; it lets the first path
     * operator take foreign listeners, and it turns on the extra path and let operators of
     * ensureHeaderBodyCaching.
     */
    boolean isHeaderBody;
    /**
     * Handed unchanged to the source reference operator.
     */
    private boolean isRoot;
    /**
     * Passed to the next created path operator only; reset afterwards.
     */
    boolean allowForeignListerers;
    /**
     * Builds the exceptions for internal errors during generation and is passed to the operators
     * and to the plan.
     */
    SExecutionContext.PlanExceptionFactory planExceptionFactory;
    String queryForLogging;
    String queryForExplain;

    /**
     * Indicates if each value (also indicated by returnVariables) is referenced only once by the return expression.
     */
    private boolean[] isReferencedOnce;
    /**
     * Local names of the variables returned by the FLWOR, in order of the returned sequence.
     */
    String[] returnVariables;
    /**
     * One constructor for each returned item, built once for the top FLWOR by
     * visitQueryReturnExpression; the assert there allows no second build.
     */
    SExecutionPlan.ReturnVariableConstructor[] tupleConstructor;
    /**
     * The referenced-once flag of the last streaming (non-positional) return variable for which a
     * constructor was built.
     */
    boolean isStreamingVariableReferencedOnce;
    /**
     * Projection id under which tree was found; for a root plan it may be one of the two fallback
     * ids used for doc and dir streams.
     */
    String projectionId;
    Tree tree;
    /**
     * The single source reference operator of this plan; createRefSPhysOpImpl asserts that it is
     * set only once.
     */
    SourceRefSPhysOpImpl sourceSPhysOpImpl;
    /**
     * The operator built most recently; each visit reads it as its input and replaces it with the
     * operator it builds, so after the visit it is the top of the tree.
     */
    SPhysicalOperator sPhysOp;
    /**
     * Target variable for the operators of the clause being visited; visit(VarDecl) sets it to the
     * clause variable and restores it afterwards.
     */
    String currentVarName;
    /**
     * Next operator id; each operator takes opId++. Example: with plan id 3 the first id is 3 <<
     * 16 = 196608, the next 196609.
     */
    int opId;
    /**
     * Next context index; each operator that gets a context index takes nrOfOperators++, so the
     * indexes run 0, 1, 2, … in creation order.
     */
    int nrOfOperators = 0;
    /**
     * Maps a variable name to its value slot; slots are given out densely as the map size at
     * allocation time.
     */
    Map variableToIndex = new HashMap();
    /**
     * Maps a variable name to the operator that produces it; the map is read by return
     * constructors and by the where clause substitution, and a later operator with the same target
     * variable replaces the earlier entry.
     */
    private Map variableToOperator = new HashMap();
    /**
     * Executor that reads the source; set once when the source function call or the external
     * stream variable is visited, before the source reference operator that receives it is built.
     */
    private SourceExecutor sourceExecutor;
    /**
     * Every operator passed to finalizeOperator, in creation order, plus the select sub-operators
     * that StreamingWhereClauseVisitor adds directly.
     */
    SourceListener[] sourceListeners = SourceListener.EmptySourceListenerArray;
    Set foreignListeners;

    /**
     * Projection tree that paths of this plan are matched in, and the steps they start from; with
     * no steps, matching starts at the roots of the tree.
     */
    private Tree currentTree;
    private Step[] currentStep;

    /**
     * The path operator created last; prepareForExecution treats it apart from the others.
     */
    private PathSPhysOpImpl currentPathOperator;
    /**
     * All path operators created, including the header/body ones, so that prepareForExecution can
     * prepare each one.
     */
    private List pathOperators;
    /**
     * True only while the outermost FLWOR is visited; visit(FLWORExpr) clears it for nested ones
     * and restores it.
     */
    private boolean currentIsTopFLWOR;

    /**
     * Picks the projection tree and the start steps, resets the per-visit state and visits the
     * expression. For a root plan the tree comes from the projection repository; a child plan
     * derives its tree from the parent plan's state. The visit must create a source executor, as
     * the final assert requires.
     */
    void generate(Expression expression) throws XQueryException
    {
      assert sourceExecutor == null;
      assert tree == null;
      assert currentStep == null;

      if (parentPlan == null)
      {
        projectionId = streamInfo.getProjectionId();
        // Looks up the tree under the stream's projection id; when none is stored, doc and dir
        // streams fall back to a shared id of their own kind, and any other stream keeps a null
        // tree and fails below.
        tree = planPrepareContext.getProjectionRepository().get(projectionId);
        if (tree == null)
        {
          if (streamInfo.isDoc())
          {
            projectionId = "ellefen://doc";
            tree = planPrepareContext.getProjectionRepository().get(projectionId);
          }
          else if (streamInfo.isDir())
          {
            projectionId = "ellefen://dir";
            tree = planPrepareContext.getProjectionRepository().get(projectionId);
          }
        }
        // The plan's listeners are registered on the result of cloneTree, not on the tree held by
        // the repository.
        currentTree = tree == null ? null : tree.cloneTree(true);
        currentStep = null;
      }
      else
      {
        final StreamInfo previousStreamInfo = streamInfo.getPrevious();

        // The previous stream info holds one context shared by all its following plans: the first
        // of them to arrive builds it, and the others reuse the same tree and steps.
        final Object[] nextPlanContext = ((Object[])previousStreamInfo.getNextPlanContext());
        if (nextPlanContext == null)
        {
          // If the parent plan matched no path (null steps), its whole tree is reused; otherwise
          // the parent's current steps are copied into a subtree named after this stream's
          // projection id.
          if (parentPlan.generator.currentStep == null)
          {
            tree = parentPlan.generator.currentTree;
          }
          else
          {
            tree = Tree.cloneStepsAsSubtree(parentPlan.generator.currentStep, streamInfo.getProjectionId(), true);
          }
          assert tree != null;
          // The listeners of the parent plan are removed from the tree, so only this plan's
          // operators are notified while it matches.
          tree.clearAllListeners();

          final Step[] firstSteps = tree.getFirstSteps();
          for (int ix = 0; ix < firstSteps.length; ix++)
          {
            // Each first step becomes a self node, so paths in this plan match from each streamed
            // item itself.
            firstSteps[ix].makeSelfNode();
          }

          currentTree = tree;
          currentStep = firstSteps;

          previousStreamInfo.setNextPlanContext(new Object[] { currentTree, currentStep });
        }
        else
        {
          currentTree = (Tree)nextPlanContext[0];
          currentStep = (Step[])nextPlanContext[1];
        }
      }
      // Neither the repository nor the parent plan gave a tree, so there is nothing to project
      // paths against.
      if (currentTree == null)
      {
        throw planExceptionFactory.createIntenalError();
      }
      currentPathOperator = null;
      pathOperators = new ArrayList();
      currentIsTopFLWOR = true;
      currentVarName = "topFLWOR";
      // Example: id 2 gives opId 131072, so the ids of this plan run 131072, 131073, …
      opId = id << 16;
      // In a header/body plan only the first path operator built may take foreign listeners; the
      // flag is cleared once it is used.
      allowForeignListerers = isHeaderBody;
      expression.accept(this);
      assert sourceExecutor != null;
    }

    /**
     * Prepares every path operator in creation order and may then put an XML projection operator
     * on top of the tree. Call it after generate, since it reads pathOperators,
     * currentPathOperator and sPhysOp.
     */
    public void prepareForExecution() throws XQueryException
    {
      final boolean hasNextStreaming = streamInfo.getNextPlanContext() != null;

      for (final Iterator iter = pathOperators.iterator(); iter.hasNext();)
      {
        final PathSPhysOpImpl operator = (PathSPhysOpImpl)iter.next();
        // Only the last path operator of a plan with no next streaming context may project less
        // than all descendant nodes. Example: with paths P1 then P2 and no next plan, P1 gets true
        // and P2 false; with a next plan both get true.
        final boolean projectAllDescendantNodes = operator != currentPathOperator || hasNextStreaming;
        operator
            .prepareForExecution(projectAllDescendantNodes, parentPlan);
      }

      // One source listener that applies XML projection itself is enough to skip the extra
      // projection operator.
      boolean applyXmlProjection = false;
      for (int ix = 0; ix < sourceListeners.length; ix++)
      {
        if (sourceListeners[ix].applyXmlProjection())
        {
          applyXmlProjection = true;
          break;
        }
      }
      if (!applyXmlProjection && tree != null && !isInitialPlan)
      {
        // The tree is copied before optimizing, so the tree used by the path operators is not
        // changed.
        final Tree projectingTree = tree.cloneTree(true);
        ProjectionFactory.optimize(projectingTree);
        // A projection that keeps everything filters nothing, and an intermediate stream gets no
        // projection operator.
        if (!projectingTree.isEverythingProjected() && !streamInfo.isIntermediate())
        {
          // The projection operator targets the same variable as the old top, so finalizeOperator
          // maps that variable to it.
          sPhysOp = new XmlProjectSPhysOpImpl(opId++, sPhysOp.getTargetVariable(), projectingTree,
              sPhysOp);
          finalizeOperator(sPhysOp);
        }
      }
    }

    /**
     * Allocates a slot (adds a value) for the target variable of the given operator.
     *
     * @param sPhysOp
     * @return the allocated value index.
     */
    int allocateCurrentVariableSlot(SPhysicalOperator sPhysOp)
    {
      assert sPhysOp != null;
      // Uses the target variable of the operator as the slot name.
      return allocateCurrentVariableSlot(sPhysOp.getTargetVariable());
    }

    /**
     * Allocates a slot (adds a value) for the variable with the given name.
     *
     * @param varName
     * @return the allocated value index.
     */
    int allocateCurrentVariableSlot(String varName)
    {
      assert varName != null;
      assert !variableToIndex.containsKey(varName);
      // The new index is the map size before insertion. Example: with source at 0 and $a at 1, the
      // next name gets 2. A name may be allocated only once, as asserted.
      final int currentValueIx = variableToIndex.size();
      variableToIndex.put(varName, new Integer(currentValueIx));
      return currentValueIx;
    }

    int valueIxOf(SPhysicalOperator sPhysOp)
    {
      assert sPhysOp != null;
      return valueIxOf(sPhysOp.getTargetVariable());
    }

    int valueIxOf(String varName)
    {
      assert varName != null;
      assert variableToIndex.containsKey(varName);
      // The name must already have a slot; with assertions off an unknown name gives null here,
      // and unboxing it throws NullPointerException.
      return ((Integer)variableToIndex.get(varName)).intValue();
    }

    /**
     * Creates a select over the current operator for each of the given conditions (none when null).
     * The select operator targets the same variable as its input, so it takes over that variable's
     * mapping and becomes the input of what follows.
     */
    private void createWhereClauses(List conditions) throws XQueryException
    {
      for (int ix = 0; conditions != null && ix < conditions.size(); ix++)
      {
        // The select is built over the current operator and becomes the current operator, so
        // several conditions stack in list order.
        sPhysOp = StreamingWhereClauseVisitor.create((Expression)conditions.get(ix), this, sPhysOp);
        assert variableToOperator.get(sPhysOp.getTargetVariable()) == sPhysOp;
      }
    }

    /**
     * Adds the condition to the conditions of the last of the variables it reads (of the last
     * variable when it reads none of them). An and whose two operands read different variables
     * is split.
     */
    private static void placeCondition(Expression condition, ExpressionList variables,
        List[] conditions) throws XQueryException
    {
      // Example: for $a, for $b where $a/x = 1 and $b/y = 2 – the left side reads clause 0 and the
      // right side clause 1, so each side is placed at its own clause. Splitting recurses into
      // nested ands, but an and whose operand reads no clause variable stays whole.
      if (condition.getExpressionKind() == Expression.AND_EXPR)
      {
        final AndExpr and = (AndExpr)condition;
        final int leftIx = lastVariableRead(and.getLeftHandSide(), variables);
        final int rightIx = lastVariableRead(and.getRightHandSide(), variables);
        if (leftIx >= 0 && rightIx >= 0 && leftIx != rightIx)
        {
          placeCondition(and.getLeftHandSide(), variables, conditions);
          placeCondition(and.getRightHandSide(), variables, conditions);
          return;
        }
      }
      int ix = lastVariableRead(condition, variables);
      if (ix < 0)
      {
        // A condition that reads no clause variable is placed at the last clause, which is also
        // where an unsplit where clause goes.
        ix = variables.size() - 1;
      }
      if (conditions[ix] == null)
      {
        conditions[ix] = new ArrayList();
      }
      conditions[ix].add(condition);
    }

    /**
     * The index of the last of the given variable declarations that the expression reads (also
     * through a for clause's positional variable), -1 when it reads none of them.
     */
    private static int lastVariableRead(Expression expression, ExpressionList variables)
        throws XQueryException
    {
      // Scans from the last declaration backwards, so the first match is the latest clause read.
      // Example: with clauses $a, $b, $c, an expression reading $a and $b gives 1.
      final Set names = ExprGetAllVariableNames.getVariableNames(expression);
      for (int ix = variables.size() - 1; ix >= 0; ix--)
      {
        final VarDecl varDecl = (VarDecl)variables.get(ix);
        if (names.contains(varDecl.getName().getLocalPart()) || varDecl.hasPositionalVar()
            && names.contains(varDecl.getPositionalVar().getName().getLocalPart()))
        {
          return ix;
        }
      }
      return -1;
    }

    /**
     * Adds a SourceListener (operator).
     */
    private void addSourceListener(SourceListener listener)
    {
      assert listener != null;
      // The array grows by one copy on each add; listeners stay in registration order.
      final SourceListener[] tmp = sourceListeners;
      sourceListeners = new SourceListener[tmp.length + 1];
      System.arraycopy(tmp, 0, sourceListeners, 0, tmp.length);
      sourceListeners[tmp.length] = listener;
    }

    /**
     * Adds the given operator as (direct) listener to the source and adds the operator in the current variable map.
     */
    private void finalizeOperator(SPhysicalOperator operator)
    {
      // Every finalized operator is notified by the source, and its target variable now points to
      // it for later lookups.
      addSourceListener(operator);
      //assign operator as variable map for the target variable name.
      variableToOperator.put(operator.getTargetVariable(), operator);
    }

    /*
     * Expressions
     */

    public void visit(FLWORExpr expression) throws XQueryException
    {
      // Nested FLWORs see currentIsTopFLWOR false; the flag is restored at the end, so only the
      // outermost FLWOR builds the tuple constructor.
      final boolean savedCurrentIsTopFLWOR = currentIsTopFLWOR;
      currentIsTopFLWOR = false;

      // create VarNames. The where clause, or each operand of an and in it that reads other clauses
      // than the other operand, is placed after the last clause whose variable it reads, so it tests
      // that clause's items and not the items of a for clause joined after it.
      final ExpressionList variables = expression.getVariables();
      final List[] conditions = new List[variables.size()];
      if (expression.hasWhereClause())
      {
        placeCondition(expression.getWhereClause(), variables, conditions);
      }
      // Each clause builds its operator, joined to the clauses before it by visit(VarDecl). The
      // conditions of every clause but the last are applied right after it, before the next clause
      // joins.
      for (int ix = 0; ix < variables.size(); ix++)
      {
        variables.get(ix).accept(this);
        if (ix < variables.size() - 1)
        {
          createWhereClauses(conditions[ix]);
        }
      }
      // The clause stream; the return expression is joined to it as the left input.
      SPhysicalOperator savedPhysOp = sPhysOp;

      // The caching uses the quantifier of the last clause variable's type.
      ensureHeaderBodyCaching(variables.get(variables.size() - 1).getXQType().quantifier());

      // Conditions of the last clause come after the header/body caching, and the filtered stream
      // becomes the left input of the return joins.
      if (conditions[variables.size() - 1] != null)
      {
        createWhereClauses(conditions[variables.size() - 1]);
        savedPhysOp = sPhysOp;
      }

      assert !expression.hasOrderByClause();

      // return clause
      final Expression returnExpression = expression.getReturnExpression();
      if (returnExpression.getExpressionKind() == Expression.VAR_NAME)
      {
        if (currentIsTopFLWOR)
        {
          // return clause -> do nothing
        }
        final VarName returnVarName = (VarName)returnExpression;
        // A returned positional variable needs a return operator reading its slot; any other
        // returned variable is already produced by its clause operator.
        if (returnVarName.getVariableDeclaration().isPositional())
        {
          final String varName = returnVarName.getName().getLocalPart();
          sPhysOp = new ReturnSPhysOpImpl(opId++, varName, sPhysOp, valueIxOf(varName));
          sPhysOp.setContextIndex(nrOfOperators++);
          finalizeOperator(sPhysOp);
        }
      }
      else if (returnExpression.getExpressionKind() == Expression.EXPR)
      {
        assert savedCurrentIsTopFLWOR;
        // Only the top FLWOR may return a sequence; visitQueryReturnExpression later builds one
        // constructor for each item.
        final ExpressionList seq = ((Expr)returnExpression).getSequence();
        for (int ix = 0; ix < seq.size(); ix++)
        {
          final Expression e = seq.get(ix);
          if (e.getExpressionKind() == Expression.VAR_NAME)
          {
            //variable references must be positional or the current target variable
            assert ((VarName)e).getVariableDeclaration().isPositional() ||
                StringUtility
                .equals(((VarName)e).getName().getLocalPart(), sPhysOp.getTargetVariable());
          }
          else
          {
            // A non-variable item is built as a fresh chain (sPhysOp null), collected by a let
            // under the current variable name, and joined to the clause stream. Each join takes
            // that same clause stream as its left input.
            sPhysOp = null;
            e.accept(this);
            sPhysOp = createLetSPhysOpImpl(currentVarName, null, sPhysOp);
            final SPhysicalOperator leftSPhysOp = savedPhysOp;
            final int leftValueIx = valueIxOf(leftSPhysOp);
            sPhysOp = new JoinSPhysOpImpl(opId++, currentVarName, null, leftSPhysOp,
                leftValueIx, sPhysOp);
            sPhysOp.setContextIndex(nrOfOperators++);
            finalizeOperator(sPhysOp);
          }
        }
      }
      else
      {
        // Any other return expression is built the same way as a single joined let.
        sPhysOp = null;
        expression.getReturnExpression().accept(this);
        sPhysOp = createLetSPhysOpImpl(currentVarName, null, sPhysOp);
        final SPhysicalOperator leftSPhysOp = savedPhysOp;
        final int leftValueIx = valueIxOf(leftSPhysOp);
        sPhysOp = new JoinSPhysOpImpl(opId++, currentVarName, null, leftSPhysOp, leftValueIx,
            sPhysOp);
        sPhysOp.setContextIndex(nrOfOperators++);
        finalizeOperator(sPhysOp);
      }

      currentIsTopFLWOR = savedCurrentIsTopFLWOR;
      if (currentIsTopFLWOR)
      {
        //set the tuple constructor
        visitQueryReturnExpression(returnExpression);
      }
    }

    /**
     * Builds the tuple constructor of the top FLWOR in the same order and shape as the
     * returnVariables and isReferencedOnce arrays filled in generate.
     */
    private void visitQueryReturnExpression(Expression expression) throws XQueryException
    {
      assert currentIsTopFLWOR;
      assert tupleConstructor == null;

      if (expression.getExpressionKind() == Expression.VAR_NAME)
      {
        final VarName varName = (VarName)expression;
        assert isReferencedOnce.length == 1;
        tupleConstructor = new SExecutionPlan.ReturnVariableConstructor[] { createReturnVariableConstructor(
            varName.getName()
            .getLocalPart(), isReferencedOnce[0], 0) };
      }
      else if (expression.getExpressionKind() == Expression.EXPR)
      {
        final ExpressionList seq = ((Expr)expression).getSequence();
        assert isReferencedOnce.length == seq.size();
        tupleConstructor = new SExecutionPlan.ReturnVariableConstructor[seq.size()];
        for (int ix = 0; ix < seq.size(); ix++)
        {
          final Expression e = seq.get(ix);
          if (e.getExpressionKind() == Expression.VAR_NAME)
          {
            final VarName varName = (VarName)e;
            tupleConstructor[ix] = createReturnVariableConstructor(
                varName.getName().getLocalPart(), isReferencedOnce[ix], ix);
          }
          else
          {
            //refers to the operator of the current variable
            tupleConstructor[ix] = createReturnVariableConstructor(
                currentVarName, isReferencedOnce[0], ix);
          }
        }
      }
      else
      {
        // A return expression that is neither a variable nor a sequence was built as a let under
        // the current variable name, so the constructor reads that variable.
        assert isReferencedOnce.length == 1;
        tupleConstructor = new SExecutionPlan.ReturnVariableConstructor[] { createReturnVariableConstructor(
            currentVarName,
            isReferencedOnce[0], 0) };
      }
    }

    private SExecutionPlan.ReturnVariableConstructor createReturnVariableConstructor(String varName,
        boolean isReferencedOnce, int index)
    {
      assert varName != null;
      // A variable produced by a positional operator is read through that operator's context
      // index; every other variable is read as a streamed value.
      final SPhysicalOperator sPhysOp = (SPhysicalOperator)variableToOperator.get(varName);
      if (sPhysOp instanceof PositionalSPhysOpImpl)
      {
        return new SExecutionPlan.PositionalVariableConstructor(varName, isReferencedOnce, index,
            sPhysOp.getContextIndex());
      }
      // Each streaming constructor overwrites this flag, so after a multi-item return it holds the
      // flag of the last streaming item.
      isStreamingVariableReferencedOnce = isReferencedOnce;
      return new SExecutionPlan.StreamingVariableConstructor(varName, isReferencedOnce, index);
    }

    /*
     * Function calls and operators
     */

    public void visit(FunctionCall expression) throws XQueryException
    {
      // A native or HTTP call is the source. The executor must exist before visit(SourceVarName),
      // because the source reference operator receives it in its constructor.
      if (expression.isNative() || expression.isHttp())
      {
        assert sPhysOp == null;
        assert sourceExecutor == null;

        final int currentValueIx = ((Integer)variableToIndex.get(SourceName)).intValue();
        sourceExecutor = SourceExecutorFactory.create(currentValueIx, expression, this);

        visit(SourceVarName);
      }
      else
      {
        final int builtInFunction = expression.getBuiltInFunction();
        // fn:doc and fn:collection are also the source, handled the same way; any other call
        // visits its arguments first, leaving their operator in sPhysOp.
        if (builtInFunction == BuiltInFunctions.FN_DOC || builtInFunction == BuiltInFunctions.FN_COLLECTION)
        {
          assert sPhysOp == null;
          assert sourceExecutor == null;

          final int currentValueIx = ((Integer)variableToIndex.get(SourceName)).intValue();
          sourceExecutor = SourceExecutorFactory.create(currentValueIx, expression, this);

          visit(SourceVarName);
        }
        else
        {
          super.visit(expression);
        }

        // fn:data atomizes the operator built for its single argument.
        if (builtInFunction == BuiltInFunctions.FN_DATA)
        {
          assert expression.nrOfArguments() == 1;
          assert sPhysOp != null;
          ensureHeaderBodyCaching(expression.getArguments().get(0).getXQType().quantifier());

          sPhysOp = new AtomizingSPhysOpImpl(opId++, currentVarName, sPhysOp);
          finalizeOperator(sPhysOp);
        }
        else if (builtInFunction == BuiltInFunctions.FN_AVG || builtInFunction == BuiltInFunctions.FN_COUNT
            || builtInFunction == BuiltInFunctions.FN_MAX || builtInFunction == BuiltInFunctions.FN_MIN
            || builtInFunction == BuiltInFunctions.FN_SUM)
        {
          assert sPhysOp != null;
          ensureHeaderBodyCaching(expression.getArguments().get(0).getXQType().quantifier());

          final String name = expression.getName().toString();
          final ExpressionLocation location = new ExpressionLocation(expression, mainModuleStaticContext
              .getLocationURI());
          switch (builtInFunction)
          {
            case BuiltInFunctions.FN_AVG:
              sPhysOp = new FunctionsSPhysOpImpl.Avg(opId++, currentVarName, sPhysOp, name,
                  location);
              break;
            case BuiltInFunctions.FN_COUNT:
              sPhysOp = new FunctionsSPhysOpImpl.Count(opId++, currentVarName, sPhysOp);
              break;
            case BuiltInFunctions.FN_MAX:
              sPhysOp = new FunctionsSPhysOpImpl.MiniMax(opId++, currentVarName, sPhysOp,
                  (short) 1, name, location);
              break;
            case BuiltInFunctions.FN_MIN:
              sPhysOp = new FunctionsSPhysOpImpl.MiniMax(opId++, currentVarName, sPhysOp,
                  (short) 0, name, location);
              break;
            case BuiltInFunctions.FN_SUM:
            {
              // Without a second argument the sum has no location, an index of -1 and a null value
              // for the zero value.
              MappedExpressionLocation zeroArgumentLocation = MappedExpressionLocation.NoLocation;
              int zeroArgumentIndex = -1;
              Value zeroArgumentValue = null;
              if (expression.nrOfArguments() == 2)
              {
                final Expression zeroArg = expression.getArguments().get(1);
                zeroArgumentLocation = new MappedExpressionLocation(zeroArg,
                    mainModuleStaticContext
                    .getLocationURI(), 1, expression.getName().toString(), 2);
                // A variable as the zero value is read at run time from the mediator plan's index
                // for it; any other second argument is converted here as a literal.
                if (zeroArg.getExpressionKind() == Expression.VAR_NAME)
                {
                  //note: variable is a plan-variable.
                  zeroArgumentIndex = mediatorPlan.getIndexForVariable(((VarName)zeroArg)
                      .getName().getLocalPart());
                  assert zeroArgumentIndex >= 0;
                }
                else
                {
                  zeroArgumentValue = StaticToSaxon.convertLiteral(zeroArg);
                }
              }
              sPhysOp = new FunctionsSPhysOpImpl.Sum(opId++, currentVarName, sPhysOp, name,
                  location, zeroArgumentLocation, zeroArgumentIndex, zeroArgumentValue);
              break;
            }
            default:
              break;
          }
          // The whole aggregate becomes the current operator and takes the next context index.
          sPhysOp.setContextIndex(nrOfOperators++);
          finalizeOperator(sPhysOp);
        }
        else if (builtInFunction == BuiltInFunctions.FN_DOCUMENT_URI)
        {
          FunctionsSPhysOpImpl.DocumentUri documentUri = null;
          final MappedExpressionLocation loc = new MappedExpressionLocation(expression,
              mainModuleStaticContext
              .getLocationURI(), 1, expression.getName().toString(), 1);
          // Both branches build the same operator. In header/body mode it is also prepared against
          // the current tree and steps, and registered with the parent plan, whose next() resets it
          // for every item also when no sibling path registers it.
          if (currentSPhysOpIsHeaderBody())
          {
            documentUri = new FunctionsSPhysOpImpl.DocumentUri(opId++,
                currentVarName, sPhysOp, loc, planExceptionFactory);
            documentUri.prepareHeaderBody(tree, currentStep);
            parentPlan.addForeignListener(documentUri);
          }
          else
          {
            documentUri = new FunctionsSPhysOpImpl.DocumentUri(opId++,
                currentVarName, sPhysOp, loc, planExceptionFactory);
          }
          sPhysOp = documentUri;
          sPhysOp.setContextIndex(nrOfOperators++);
          finalizeOperator(sPhysOp);
        }
      }
    }

    /**
     * Visits the first step to get the input operator, then builds one path operator for the
     * remaining steps. The first step is removed for the visit and restored in the finally block,
     * so the caller's expression keeps all its steps even when generation fails.
     */
    public void visit(PathExpr expression) throws XQueryException
    {
      final ExpressionList steps = expression.getSteps();
      final Expression savedStep0 = steps.remove(0);
      savedStep0.accept(this);
      assert sPhysOp != null;
      try
      {
        // The clone has no first step; the steps added below turn it into a path relative to the
        // context item.
        final PathExpr body = (PathExpr)expression.cloneExpression();
        if (savedStep0.getExpressionKind() == Expression.VAR_NAME)
        {
          final VarDecl varDecl = ((VarName)savedStep0).getVariableDeclaration();
          // For an external variable that is not typed as a document and belongs to a
          // non-intermediate stream, a child::node() step is added. Example: $x/a/b becomes
          // ./child::node()/a/b.
          if (varDecl.isExternal()
              && !varDecl.getXQType().isDocument()
              && !streamInfo.isIntermediate())
          {
            body.getSteps().add(0, new AxisStep(AxisStep.CHILD, new AnyKindTest()));
          }
        }
        body.getSteps().add(0, new ContextItemExpr());
        final MainModule main = new MainModule(null, null, body);
        String queryForLogging = "";
        if (SExecutionPlan.logger.isLoggable())
        {
          queryForLogging = main.toString(false, true);
        }

        final Expression stepn = body.getSteps().get(body.getSteps().size() - 1);

        //Project the path.
        assert currentTree != null;

        // The path is matched from the current steps, and the matched steps become the start steps
        // for the next path of this plan.
        final Tree pathTree = currentTree;
        final Step[] pathFirstSteps = currentStep;

        this.currentTree = pathTree;
        currentStep = ProjectionFactory
            .findSteps(body, stepn, pathTree, pathFirstSteps);

        assert currentStep != null && currentStep.length >= 1;

        // When several steps match, only the most specific are kept as the steps the operator
        // listens to.
        final Step[] lastStep = Step.reduceToMostSpecific(currentStep);
        final PathSPhysOpImpl pathPhysOp = new PathSPhysOpImpl(
            planPrepareContext,
            planExceptionFactory,
            opId++,
            currentVarName,
            queryForLogging,
            sPhysOp,
            pathTree,
            pathFirstSteps,
            lastStep,
            allowForeignListerers
            );
        // Only this operator may take foreign listeners; later paths may not.
        allowForeignListerers = false;
        sPhysOp = pathPhysOp;
        sPhysOp.setContextIndex(nrOfOperators++);
        finalizeOperator(sPhysOp);

        // Only a path of one attribute step typed zero-or-one gets a type check. Example: $a/@id
        // becomes ./@id, which has two steps.
        if (body.getSteps().size() == 2)
        {
          assert body.getSteps().get(0).getExpressionKind() == Expression.CONTEXT_ITEM_EXPR;
          assert body.getSteps().get(1) == stepn;
          if (stepn.getExpressionKind() == Expression.AXIS_STEP
              && ((AxisStep)stepn).getAxis() == AxisStep.ATTRIBUTE)
          {
            final XQType attrType = stepn.getXQType();
            assert attrType != null;
            if (attrType.quantifier() == Quantifier.ZERO_OR_ONE)
            {
              final String displayName = body.getSteps().get(1).getXQTypeOrNone()
                  .toDisplayType().toString();
              pathPhysOp.setTypeCheck(new STypeChecker.SType(
                  10, 1, displayName,
                  MappedExpressionLocation.NoLocation));
            }
          }
        }

        // The newest path operator becomes currentPathOperator, which prepareForExecution treats
        // apart from the others.
        this.currentPathOperator = pathPhysOp;
        pathOperators.add(currentPathOperator);
      }
      finally
      {
        steps.add(0, savedStep0);
      }
    }

    /**
     * Builds the operator for a for or let clause, starting from an empty chain, and joins it with
     * the operator of the previous clauses. The positional variable is handled with its for
     * clause. After the visit sPhysOp is the join, or the clause operator when it is the first
     * clause.
     */
    public void visit(VarDecl expression) throws XQueryException
    {
      if (expression.isPositional())
      {
        //visited as part of the for clause; ignore here
        return;
      }

      final String varName = expression.getName().getLocalPart();

      SPhysicalOperator savedPhysOp = sPhysOp;
      String savedCurrentVarName = currentVarName;
      // The clause expression is built as a fresh chain under the clause variable name; the outer
      // chain and name are restored or joined below.
      sPhysOp = null;
      currentVarName = varName;
      super.visit(expression);

      assert sPhysOp != null;
      if (expression.isFor() || expression.isLet())
      {
        if (expression.isFor())
        {
          // The for variable gets its slot before the positional variable. Example: for $a at $i
          // with three slots in use gives $a 3 and $i 4.
          allocateCurrentVariableSlot(varName);
          // A for clause with no positional variable over a for or path operator already yields
          // one item at a time, so the variable just points to that operator.
          if (!expression.hasPositionalVar()
              && ((sPhysOp instanceof ForSPhysOpImpl) || (sPhysOp instanceof PathSPhysOpImpl)))
          {
            variableToOperator.put(varName, sPhysOp); //alias.
          }
          else
          {
            // Otherwise a for operator iterates the result, after header/body caching; the
            // positional operator, if any, is created and finalized first and handed to the for
            // operator.
            ensureHeaderBodyCaching(expression.getExpression().getXQType().quantifier());

            PositionalSPhysOpImpl positional = null;
            if (expression.hasPositionalVar())
            {
              final String posVarName = expression.getPositionalVar().getName().getLocalPart();
              positional = new PositionalSPhysOpImpl(opId++, posVarName,
                  allocateCurrentVariableSlot(posVarName));
              positional.setContextIndex(nrOfOperators++);
              finalizeOperator(positional);
            }

            final ForSPhysOpImpl forPhysOp = new ForSPhysOpImpl(opId++, varName,
                sPhysOp, positional);
            sPhysOp = forPhysOp;
            sPhysOp.setContextIndex(nrOfOperators++);
            finalizeOperator(sPhysOp);
          }
        }
        else if (expression.isLet())
        {
          allocateCurrentVariableSlot(varName);
          final int q = expression.getExpression().getXQType().quantifier();
          // A let whose quantifier is not 1, 2 or 3 and that has no type declaration is only an
          // alias of its expression's operator; otherwise a let operator is built, with a type
          // check for a declared type.
          if (q != 1 && q != 3 && q != 2
              && !expression.hasTypeDeclaration())
          {
            variableToOperator.put(varName, sPhysOp); //alias.
          }
          else
          {
            ensureHeaderBodyCaching(q);

            final MappedExpressionLocation loc =
                expression.hasTypeDeclaration() ? new MappedExpressionLocation(expression,
                    mainModuleStaticContext.getLocationURI(), 2, varName, -1) : null;
            final STypeChecker.SType typeCheck = expression.hasTypeDeclaration() ? STypeChecker
                .createStreamingType(expression.getTypeDeclaration(), loc) : null;
            sPhysOp = createLetSPhysOpImpl(varName, typeCheck, sPhysOp);
          }
        }
        else
        {
          assert false;
          throw planExceptionFactory.createIntenalError();
        }
      }
      else
      {
        throw planExceptionFactory.createIntenalError();
      }
      // A previous clause chain becomes the left input of a join, and this clause's operator the
      // right input; the left value index is the slot of the left operator's target variable.
      if (savedPhysOp != null)
      {
        final SPhysicalOperator leftSPhysOp = savedPhysOp;
        final int leftValueIx = valueIxOf(leftSPhysOp);
        sPhysOp = new JoinSPhysOpImpl(opId++, varName, null, leftSPhysOp, leftValueIx,
            sPhysOp);
        sPhysOp.setContextIndex(nrOfOperators++);
        finalizeOperator(sPhysOp);
      }
      currentVarName = savedCurrentVarName;
    }


    public void visit(VarName expression) throws XQueryException
    {
      // Three cases: the shared source variable, the external variable that defines this stream,
      // and any other variable with a slot.
      final VarDecl varDecl = expression.getVariableDeclaration();
      if (expression == SourceVarName)
      {
        final int currentValueIx = ((Integer)variableToIndex.get(SourceName)).intValue();
        sPhysOp = createRefSPhysOpImpl(expression, currentValueIx, 1);
      }
      else if (varDecl.isProlog() && varDecl.isExternal())
      {
        // Another external prolog variable builds nothing here and leaves sPhysOp unchanged.
        if (!varDecl.getName().getLocalPart().equals(streamInfo.getName()))
        {
          //Not the external variable that defines this streamInfo.
          return;
        }
        assert streamInfo.isIntermediate() || varDecl.getXQType().isNode();

        // The stream's own external variable is treated as the source: the executor is made from
        // its declaration, and the reference is built on SourceVarName under the source slot.
        expression = SourceVarName;
        final int currentValueIx = ((Integer)variableToIndex.get(SourceName)).intValue();
        sourceExecutor = SourceExecutorFactory.create(currentValueIx, varDecl, this);

        sPhysOp = createRefSPhysOpImpl(expression, currentValueIx, 1);
      }
      else
      {
        final String varName = expression.getName().getLocalPart();
        // A plain reference reads the variable's slot; the variable must have been allocated by an
        // earlier clause.
        final int currentValueIx = valueIxOf(varName);
        sPhysOp = createRefSPhysOpImpl(expression, currentValueIx);
      }
    }

    /**
     * In a header/body plan whose current operator is the stream variable or the source, adds a
     * path operator that matches the current steps themselves (first and last steps are the same).
     * It is added to pathOperators so that prepareForExecution prepares it. For quantifier 1, 2 or
     * 3 its result is also collected by a let with an empty name.
     */
    void ensureHeaderBodyCaching(int q) throws XQueryException
    {
      if (currentSPhysOpIsHeaderBody())
      {
        final Step[] firstSteps = currentStep;
        final Step[] lastSteps = firstSteps;

        final PathSPhysOpImpl atomizingHeaderBodyPath = new PathSPhysOpImpl(
            planPrepareContext,
            planExceptionFactory,
            opId++,
            currentVarName,
            ". (: Header/body :)",
            sPhysOp,
            currentTree,
            firstSteps,
            lastSteps,
            allowForeignListerers
            );
        allowForeignListerers = false;
        sPhysOp = atomizingHeaderBodyPath;
        sPhysOp.setContextIndex(nrOfOperators++);
        finalizeOperator(sPhysOp);

        pathOperators.add(sPhysOp);

        if (q == 1 || q == 2 || q == 3)
        {
          sPhysOp = createLetSPhysOpImpl("", null, sPhysOp);
        }
      }
    }

    /**
     * True only in a header/body plan whose current operator targets the stream's variable name or
     * the source name.
     */
    boolean currentSPhysOpIsHeaderBody()
    {
      return isHeaderBody
          && (sPhysOp.getTargetVariable().equals(streamInfo.getName()) || sPhysOp.getTargetVariable()
              .equals(SourceName));
    }

    /**
     * @param varName
     * @param child
     * @return the created LetSPhysOpImpl.
     * @throws XQueryException
     */
    LetSPhysOpImpl createLetSPhysOpImpl(String varName, STypeChecker.SType typeCheck,
        SPhysicalOperator child) throws XQueryException
    {
      assert varName != null;
      assert child != null;

      // Every let gets the next context index and is finalized; the type check is set only when
      // one is given.
      final LetSPhysOpImpl sPhysOp = new LetSPhysOpImpl(
          opId++,
          varName,
          child);
      if (typeCheck != null)
      {
        sPhysOp.setTypeCheck(typeCheck);
      }
      sPhysOp.setContextIndex(nrOfOperators++);
      finalizeOperator(sPhysOp);

      return sPhysOp;
    }

    /**
     * Creates a plain reference physical operator.
     */
    RefSPhysOpImpl createRefSPhysOpImpl(VarName expression, int refValueIndex) throws XQueryException
    {
      // Type 0 stores nothing special and reads the given value slot.
      return createRefSPhysOpImpl(expression, refValueIndex, /*no storing*/0);
    }

    /**
     * Creates a reference physical operator: a plain reference (type 0) or a source reference (type 1).
     * @param expression
     * @param refValueIndex index of the variable reference in the values store of the current (cloned) plan context.
     * @param type
     * @return the created RefSPhysOpImpl.
     * @throws XQueryException
     */
    RefSPhysOpImpl createRefSPhysOpImpl(VarName expression, int refValueIndex, int type)
        throws XQueryException
    {
      RefSPhysOpImpl sPhysOp = null;

      final String targetVariable = expression.getName().getLocalPart();

      final String queryForLogging = SExecutionPlan.logger.isLoggable() ? expression.toString()
          : null;
      // Types other than 0 and 1 throw; a source (type 1) is an intermediate reference for an
      // intermediate stream and a source reference otherwise, and receives the current source
      // executor.
      switch (type)
      {
        default:
          throw new XQueryException();
        case /*no storing*/0:
          sPhysOp = new RefSPhysOpImpl(opId++, targetVariable,
              queryForLogging, refValueIndex);
          break;
        case /* Source */1:
          assert sourceSPhysOpImpl == null; //referencing the ssource is allowed only once.
          if (streamInfo.isIntermediate())
          {
            sPhysOp = sourceSPhysOpImpl = new IntermediateRefSPhysOpImpl(opId++,
                targetVariable, queryForLogging, refValueIndex, query,
                mediatorPlan, mainModuleStaticContext, planPrepareContext, streamInfo, projectionId, isRoot,
                sourceExecutor);
          }
          else
          {
            sPhysOp = sourceSPhysOpImpl = new SourceRefSPhysOpImpl(opId++,
                targetVariable, queryForLogging, refValueIndex, query,
                mediatorPlan, mainModuleStaticContext, planPrepareContext, streamInfo, projectionId, isRoot,
                sourceExecutor);
          }
          break;
      }
      assert sPhysOp != null;

      // Both kinds get the next context index and become source listeners mapped by their target
      // variable.
      sPhysOp.setContextIndex(nrOfOperators++);
      finalizeOperator(sPhysOp);

      return sPhysOp;
    }
  }

  /**
   * True only for a call of fn:not; null and any other expression kind give false.
   */
  private static boolean isFnNot(Expression expression)
  {
    if (expression == null)
    {
      return false;
    }
    if (expression.getExpressionKind() != Expression.FUNCTION_CALL)
    {
      return false;
    }
    FunctionCall fc = (FunctionCall)expression;
    return fc.getBuiltInFunction() == BuiltInFunctions.FN_NOT;
  }

  /**
   * Moves a Where clause to the source operator.
   */
  /*
   * The where clause refers to streamed variables of the main query. Those references are substituted by new
   * variables, each one evaluated by a select operator; the where clause is then evaluated on these new variables
   * together with the external variables it references.
   */
  static class StreamingWhereClauseVisitor extends SubstituteVisitor
  {
    private final GeneratorVisitor generator;
    /**
     * The static context in which the substituted where clause is evaluated; receives the referenced external
     * variables and user-defined functions.
     */
    private final ModuleStaticContext whereModuleStaticContext;
    private final VarNameGenerator varNameGenerator = new VarNameGenerator("sw");
    /**
     * Keeps track of substitutions performed to propagate the substitution higher up in the where expression. Entries
     * are removed any time a substitution is made.
     */
    private final Map substituteMap = new HashMap();
    /**
     * A list<VarName>.
     */
    private final List externalVariables = new ArrayList();
    private final Map streamingVariableToOperator = new HashMap();
    private Tree selectTree;

    /**
     * @param whereClause
     * @param generator
     * @param sPhysOp
     * @return The SelectSPhysOpImpl, which may contain a nested stream-based operator (e.g. a source).
     * @throws XQueryException
     */
    public static SPhysicalOperator create(Expression whereClause,
        GeneratorVisitor generator, SPhysicalOperator sPhysOp)
        throws XQueryException
    {
      // The where clause is cloned before substitution, so the condition held by the FLWOR is not
      // changed.
      whereClause = whereClause.cloneExpression();
      final StreamingWhereClauseVisitor visitor = new StreamingWhereClauseVisitor(
          generator);
      whereClause = visitor.substitute(whereClause);
      String queryForLogging = "";
      if (SExecutionPlan.logger.isLoggable())
      {
        queryForLogging = whereClause.toString();
      }

      // When the substituted clause is nothing but one substituted variable, no expression is
      // compiled and functionIx stays -1; the select uses its one select operator's result.
      final boolean isSingleVariable = whereClause.getExpressionKind() == Expression.VAR_NAME
          && visitor.streamingVariableToOperator.size() == 1
          && visitor.streamingVariableToOperator.containsKey(whereClause);

      // Parameters are laid out with the external variables first and the substituted variables
      // after them. Each mapping pair is {parameter index, plan index}. Example: two externals and
      // one substituted variable give parameters 0 and 1 for the externals and 2 for the
      // substituted variable.
      final int[][] externalVariableMapping = new int[visitor.externalVariables.size()][];
      List extVars = new ArrayList();

      //Add the external variables to the variables list for creating values for evaluating the expression.
      Iterator iter = visitor.externalVariables.iterator();
      int count = 0;
      while (iter.hasNext())
      {
        final VarName varName = (VarName)iter.next();
        final int planIx = generator.mediatorPlan
            .getIndexForVariable(varName.getName().getLocalPart());
        final int paramIx = extVars.size();
        extVars.add(varName);
        externalVariableMapping[count++] = new int[] {
          paramIx,
            planIx };
      }

      // The tree merged from all path parts of the clause is optimized once, after all parts are
      // added.
      if (visitor.selectTree != null)
      {
        ProjectionFactory.optimize(visitor.selectTree);
      }

      //Add all substituted variables to the select operator.
      final SelectSPhysOpImpl.SelectOperator selectOperators[] = new SelectSPhysOpImpl.SelectOperator[visitor.streamingVariableToOperator
          .size()];
      final int selectOperatorsParamIx[] = new int[visitor.streamingVariableToOperator.size()];
      iter = visitor.streamingVariableToOperator.entrySet().iterator();
      count = 0;
      // The parameter index of each select operator matches the position of its variable in
      // extVars, so each value reaches the right parameter in either map order.
      while (iter.hasNext())
      {
        final Map.Entry entry = (Map.Entry)iter.next();
        final VarName varName = (VarName)entry.getKey();
        final int paramIx = extVars.size();
        extVars.add(varName);
        selectOperators[count] = (SelectSPhysOpImpl.SelectOperator)entry.getValue();
        selectOperatorsParamIx[count] = paramIx;
        count++;
      }

      int functionIx = -1;
      if (!isSingleVariable)
      {
        // The rewritten clause is compiled with the where context, which holds only the referenced
        // externals and functions, over the parameters in extVars order.
        functionIx = generator.planPrepareContext.getExpressionEvaluator().addExpression(
            generator.mediatorPlan, visitor.whereModuleStaticContext, whereClause, extVars, false);
      }
      // The select targets the same variable as its input, so finalizeOperator maps that variable
      // to the select.
      final SPhysicalOperator selectSPhysOpImpl = new SelectSPhysOpImpl(
          generator.opId++,
          sPhysOp.getTargetVariable(),
          queryForLogging,
          sPhysOp,
          functionIx,
          externalVariableMapping,
          selectOperators,
          selectOperatorsParamIx,
          visitor.selectTree,
          isSingleVariable
          );
      selectSPhysOpImpl.setContextIndex(generator.nrOfOperators++);
      generator.finalizeOperator(selectSPhysOpImpl);

      return selectSPhysOpImpl;
    }

    /**
     * @param generator
     */
    private StreamingWhereClauseVisitor(GeneratorVisitor generator) throws XQueryException
    {
      assert generator != null;
      this.generator = generator;
      this.whereModuleStaticContext = new ModuleStaticContext();
      // Starts from the main module's context without its functions and variables;
      // visit(FunctionCall) and visit(VarName) add only those the clause references.
      whereModuleStaticContext.merge(generator.mainModuleStaticContext,
          new StaticContext.TrueFilter()
      {
        /*
         * Functions and variables are added only when referenced by the where clause.
         */

        public boolean acceptFunctions() throws XQueryException
        {
          return false;
        }

        public boolean acceptVariables() throws XQueryException
        {
          return false;
        }
      });
    }

    public void visit(ComparisonExpr expression) throws XQueryException
    {
      // Children are visited first; a child may have marked this comparison in substituteMap, and
      // then the whole comparison is replaced by the fresh variable.
      super.visit(expression);

      final Expression exp = (Expression)substituteMap.remove(expression);
      if (exp != null)
      {
        setSubstituteExpression(exp);
      }
    }

    public void visit(FunctionCall expression) throws XQueryException
    {
      super.visit(expression);

      // Removing the entry means each marked node is replaced once.
      final Expression exp = (Expression)substituteMap.remove(expression);
      if (exp != null)
      {
        setSubstituteExpression(exp);
      }

      // A user-defined function must be declared in the where context for the compiled clause to
      // call it.
      if (!expression.isBuiltInFunction())
      {
        assert expression.getFunctionDeclarations().length == 1;
        whereModuleStaticContext.addFunction(expression.getFunctionDeclarations()[0]);
      }
    }

    public void visit(PathExpr expression) throws XQueryException
    {
      // A path marked by the variable that starts it is replaced as a whole by that variable's
      // fresh variable.
      super.visit(expression);

      final Expression exp = (Expression)substituteMap.remove(expression);
      if (exp != null)
      {
        setSubstituteExpression(exp);
      }
    }

    public void visit(VarName expression) throws XQueryException
    {
      // A variable with no operator in this plan must be an external variable; it is declared in
      // the where context and passed in as a parameter.
      final SPhysicalOperator sPhysOp = (SPhysicalOperator)generator.variableToOperator.get(expression
          .getName().getLocalPart());
      if (sPhysOp == null)
      {
        final StaticContext staticContext = generator.mainModuleStaticContext.getStaticContext();
        final VarDecl varDecl = staticContext.getVariable(expression.getName());
        assert varDecl != null && varDecl.isExternal();

        whereModuleStaticContext.addVariable(varDecl);
        externalVariables.add(expression);
      }
      else
      {
        // substitute
        final String svarname = varNameGenerator.newVarName();

        // Starts as the reference itself and widens to the largest enclosing expression that one
        // select operator evaluates.
        Expression selectExpression = expression;

        SelectSPhysOpImpl.SelectOperator selectOperator = null;
        if (expression.getVariableDeclaration().isPositional())
        {
          final SPhysicalOperator physOp = (SPhysicalOperator)generator.variableToOperator
              .get(expression.getName().getLocalPart());

          final Expression parent = selectExpression.getParent();
          // A value comparison of a positional variable with an integer literal on either side is
          // evaluated by one select operator, which replaces the whole comparison, when the select
          // reads the for clause itself: the operator fixes the result for all later positions,
          // and a join over the for clause starts counting again for each outer item. The last
          // constructor argument tells whether the literal is on the right. A literal outside the
          // long range makes parseLong throw NumberFormatException.
          if (parent != null && parent.getExpressionKind() == Expression.COMPARISON_EXPR
              && generator.sPhysOp instanceof ForSPhysOpImpl)
          {
            final ComparisonExpr comp = (ComparisonExpr)parent;
            assert comp.getLeftHandSide() == expression || comp.getRightHandSide() == expression;
            if (comp.isValueComparison())
            {
              // The literal may be on either side; the last argument is true when it is on the
              // right.
              if (comp.getRightHandSide().getExpressionKind() == Expression.LITERAL
                  && ((Literal)comp.getRightHandSide()).isInteger())
              {
                try
                {
                  final long constant = Long.parseLong(((Literal)comp.getRightHandSide())
                      .getCharacters());

                  final int operator = comp.getOperator();
                  String queryForLogging = "";
                  if (SExecutionPlan.logger.isLoggable())
                  {
                    queryForLogging = comp.toString();
                  }
                  final XQType type = comp.getXQType();

                  selectOperator = new SelectSPhysOpImpl.ComparePositionalToConstantSelectOperator(
                      queryForLogging, type, generator.valueIxOf(physOp), operator, constant, true);
                  selectExpression = parent;
                }
                catch (NumberFormatException e)
                {
                  generator.planExceptionFactory.createIntenalError();
                }
              }
              else if (comp.getLeftHandSide().getExpressionKind() == Expression.LITERAL
                  && ((Literal)comp.getLeftHandSide()).isInteger())
              {
                try
                {
                  final long constant = Long.parseLong(((Literal)comp.getLeftHandSide())
                      .getCharacters());

                  final int operator = comp.getOperator();
                  String queryForLogging = "";
                  if (SExecutionPlan.logger.isLoggable())
                  {
                    queryForLogging = comp.toString();
                  }
                  final XQType type = comp.getXQType();

                  //left hand side is the constant
                  selectOperator = new SelectSPhysOpImpl.ComparePositionalToConstantSelectOperator(
                      queryForLogging, type, generator.valueIxOf(physOp), operator, constant, false);
                  selectExpression = parent;
                }
                catch (NumberFormatException e)
                {
                  generator.planExceptionFactory.createIntenalError();
                }
              }
            }
          }
          // Any other positional reference reads the positional operator's slot.
          if (selectOperator == null)
          {
            String queryForLogging = "";
            if (SExecutionPlan.logger.isLoggable())
            {
              queryForLogging = expression.toString();
            }
            final XQType type = expression.getXQType();
            selectOperator = new SelectSPhysOpImpl.PositionalRefSelectOperator(queryForLogging,
                type, generator.valueIxOf(physOp));
          }
        }

        final Expression ancestor = selectExpression.getParent();

        // A non-positional variable starting a path yields a path-based select; one passed
        // straight to a known built-in function yields a function select.
        if (selectOperator == null && ancestor != null)
        {
          final int ek = ancestor.getExpressionKind();
          if (ek == Expression.PATH_EXPR)
          {
            selectExpression = ancestor;

            final PathExpr body = (PathExpr)selectExpression.cloneExpression();
            // The variable step is replaced by the context item, so the path is matched from the
            // streamed item.
            body.getSteps().remove(0);
            body.getSteps().add(0, new ContextItemExpr());
            final MainModule main = new MainModule(null, null, body);
            String queryForLogging = "";
            if (SExecutionPlan.logger.isLoggable())
            {
              queryForLogging = main.toString();
            }
            final int nrOfSteps = body.getSteps().size();
            final Expression lastExpr = body.getSteps().get(nrOfSteps - 1);

            final XQType type = getCheckingType(selectExpression);

            Tree tree = null;
            final int lastExprKind = lastExpr.getExpressionKind();
            // An attribute as last step is detached from its parent step and read by an attribute
            // select operator.
            if (lastExprKind == Expression.AXIS_STEP
                && ((AxisStep)lastExpr).getAxis() == AxisStep.ATTRIBUTE)
            {
              if (tree == null)
              {
                tree = createProjectionTreeForWhereClausePart(queryForLogging);
              }
              assert nrOfSteps >= 2;
              // A named attribute also matches the attribute() step of a wildcard path over the
              // same item ($a/@* beside $a/@id); only the most specific steps are kept, as for a
              // path operator, so the select does not take the wildcard step and all attributes.
              final Step[] attrSteps = Step.reduceToMostSpecific(ProjectionFactory
                  .findSteps(body, lastExpr, tree, null));
              assert attrSteps != null && attrSteps.length > 0;

              Step attrStep = null;
              Step lastButOneStep = null;
              Step removedStep = null;
              // Searches for the parent step from which one of the attribute steps can be removed,
              // and stops at the first success.
              for (int attrIx = 0; attrIx < attrSteps.length; attrIx++)
              {
                attrStep = attrSteps[attrIx];

                final Expression lastButOneExpr = body.getSteps().get(nrOfSteps - 2);
                final Step[] lastButOneSteps = ProjectionFactory.findSteps(body, lastButOneExpr,
                    tree, null);
                assert lastButOneSteps != null && lastButOneSteps.length > 0;
                {
                  for (int lastButOneIx = 0; lastButOneIx < lastButOneSteps.length; lastButOneIx++)
                  {
                    lastButOneStep = lastButOneSteps[lastButOneIx];
                    removedStep = lastButOneStep.removeNextStep(attrStep);
                    if (removedStep != null)
                    {
                      break;
                    }
                  }
                  if (removedStep != null)
                  {
                    break;
                  }
                }
              }
              assert attrStep != null;
              assert lastButOneStep != null;
              assert removedStep != null;
              final MappedExpressionLocation loc = MappedExpressionLocation.NoLocation;
              // $a/@id (two steps) reads the attribute from the item itself; a longer path also
              // registers the operator on the parent step, so it is notified of each element that
              // carries the attribute.
              if (nrOfSteps == 2)
              {
                final SelectSPhysOpImpl.AttributeSelectOperator pathSelectOperator = new SelectSPhysOpImpl.AttributeSelectOperator(
                    queryForLogging,
                    generator.planPrepareContext, attrStep, type, loc);
                generator.addSourceListener(pathSelectOperator);
                selectOperator = pathSelectOperator;
              }
              else
              {
                final SelectSPhysOpImpl.AttributePathSelectOperator pathSelectOperator = new SelectSPhysOpImpl.AttributePathSelectOperator(
                    queryForLogging,
                    generator.planPrepareContext, attrStep, type, loc);
                generator.addSourceListener(pathSelectOperator);
                selectOperator = pathSelectOperator;

                lastButOneStep.addListener(pathSelectOperator);
              }
            }
            else if (lastExprKind == Expression.FUNCTION_CALL)
            {
              final FunctionCall stepnFunctionCall = (FunctionCall)lastExpr;
              switch (stepnFunctionCall.getBuiltInFunction())
              {
                // These name functions are supported only as the single step after the variable
                // ($a/local-name()) and with no arguments; any other function step is an internal
                // error.
                case BuiltInFunctions.FN_LOCAL_NAME:
                  assert nrOfSteps == 2;
                  assert stepnFunctionCall.nrOfArguments() == 0;
                  selectOperator = new SelectSPhysOpImpl.FnLocalNameSelectOperator(queryForLogging);
                  break;
                case BuiltInFunctions.FN_NAME:
                  assert nrOfSteps == 2;
                  assert stepnFunctionCall.nrOfArguments() == 0;
                  selectOperator = new SelectSPhysOpImpl.FnNameSelectOperator(queryForLogging);
                  break;
                case BuiltInFunctions.FN_NAMESPACE_URI:
                  assert nrOfSteps == 2;
                  assert stepnFunctionCall.nrOfArguments() == 0;
                  selectOperator = new SelectSPhysOpImpl.FnNamespaceUriSelectOperator(
                      queryForLogging);
                  break;
                default:
                  throw generator.planExceptionFactory.createIntenalError();
              }
            }

            if (selectOperator == null)
            {
              if (tree == null)
              {
                tree = createProjectionTreeForWhereClausePart(queryForLogging);
              }
              final Step[] lastSteps = ProjectionFactory
                  .findSteps(body, lastExpr, tree, null);
              assert lastSteps != null && lastSteps.length > 0;

              SelectSPhysOpImpl.PathSelectOperator op = null;
              MappedExpressionLocation loc;

              //Are we in fact doing an fn:exists() or fn:empty() ?
              final Expression ancestor1 = selectExpression.getParent();
              // An enclosing fn:boolean, fn:exists or fn:empty, optionally inside fn:not, is
              // folded into the select. Example: not(exists($a/b)) gives an empty test that
              // replaces the whole not call, and not(empty($a/b)) an exists test.
              if (ancestor1 != null
                  && ancestor1.getExpressionKind() == Expression.FUNCTION_CALL)
              {
                final FunctionCall fc = (FunctionCall)ancestor1;

                switch (fc.getBuiltInFunction())
                {
                  case BuiltInFunctions.FN_BOOLEAN:
                  case BuiltInFunctions.FN_EXISTS:
                    selectExpression = ancestor1;

                    final Expression ancestor2 = selectExpression.getParent();
                    if (isFnNot(ancestor2))
                    {
                      selectExpression = ancestor2;
                      if (SExecutionPlan.logger.isLoggable())
                      {
                        queryForLogging = selectExpression.toString();
                      }
                      loc = new MappedExpressionLocation(fc,
                          generator.mainModuleStaticContext
                          .getLocationURI(), 1, fc.getName().toString(), 1);
                      selectOperator = op = new SelectSPhysOpImpl.FnEmptyPathSelectOperator(
                          queryForLogging, type, loc);
                    }
                    else
                    {
                      if (SExecutionPlan.logger.isLoggable())
                      {
                        queryForLogging = selectExpression.toString();
                      }
                      loc = new MappedExpressionLocation(fc,
                          generator.mainModuleStaticContext
                          .getLocationURI(), 1, fc.getName().toString(), 1);
                      selectOperator = op = new SelectSPhysOpImpl.FnExistsPathSelectOperator(
                          queryForLogging, type, loc);
                    }
                    break;

                  case BuiltInFunctions.FN_EMPTY:
                    selectExpression = ancestor1;

                    final Expression ancestor3 = selectExpression.getParent();
                    if (isFnNot(ancestor3))
                    {
                      selectExpression = ancestor3;
                      if (SExecutionPlan.logger.isLoggable())
                      {
                        queryForLogging = selectExpression.toString();
                      }
                      loc = new MappedExpressionLocation(fc,
                          generator.mainModuleStaticContext
                          .getLocationURI(), 1, fc.getName().toString(), 1);
                      selectOperator = op = new SelectSPhysOpImpl.FnExistsPathSelectOperator(
                          queryForLogging, type, loc);
                    }
                    else
                    {
                      if (SExecutionPlan.logger.isLoggable())
                      {
                        queryForLogging = selectExpression.toString();
                      }
                      loc = new MappedExpressionLocation(fc,
                          generator.mainModuleStaticContext
                          .getLocationURI(), 1, fc.getName().toString(), 1);
                      selectOperator = op = new SelectSPhysOpImpl.FnEmptyPathSelectOperator(
                          queryForLogging, type, loc);
                    }
                    break;

                  default:
                    break;
                }
              }
              // With no enclosing test the select yields the items the path matches.
              if (selectOperator == null)
              {
                assert op == null;
                loc = MappedExpressionLocation.NoLocation;
                selectOperator = op = new SelectSPhysOpImpl.PathSelectOperator(
                    queryForLogging, type, loc);
              }
              assert selectOperator == op && op != null;

              // One step gets the listener: the most specific of the matching steps, as for a path
              // operator. A wider sibling step from another clause over the item (child::* of a
              // let beside the where clause's child::part) also matches, and its listener would
              // hear every child.
              Step.reduceToMostSpecific(lastSteps)[0].addListener(op);
            }

            // Trees of all path parts of one where clause are merged into one select tree.
            if (selectTree == null)
            {
              selectTree = tree;
            }
            else
            {
              selectTree.merge(tree);
            }
          }
          else if (ek == Expression.FUNCTION_CALL
              && ((FunctionCall)ancestor).isBuiltInFunction())
          {
            final FunctionCall fc = (FunctionCall)ancestor;

            String queryForLogging = "";
            // The variable passed straight to a test or name function folds that call into the
            // select, with fn:not inverting exists and empty as for paths; other built-ins keep
            // just the variable reference.
            switch (fc.getBuiltInFunction())
            {
              case BuiltInFunctions.FN_BOOLEAN:
              case BuiltInFunctions.FN_EXISTS:
              {
                selectExpression = ancestor;

                final Expression ancestor1 = selectExpression.getParent();
                if (isFnNot(ancestor1))
                {
                  selectExpression = ancestor1;
                  if (SExecutionPlan.logger.isLoggable())
                  {
                    queryForLogging = selectExpression.toString();
                  }
                  selectOperator = new SelectSPhysOpImpl.FnEmptySelectOperator(queryForLogging);
                }
                else
                {
                  if (SExecutionPlan.logger.isLoggable())
                  {
                    queryForLogging = selectExpression.toString();
                  }
                  selectOperator = new SelectSPhysOpImpl.FnExistsSelectOperator(
                      queryForLogging);
                }
                break;
              }
              case BuiltInFunctions.FN_DOCUMENT_URI:
                selectExpression = ancestor;
                if (SExecutionPlan.logger.isLoggable())
                {
                  queryForLogging = selectExpression.toString();
                }
                selectOperator = new SelectSPhysOpImpl.FnDocumentUriSelectOperator(queryForLogging);
                break;
              case BuiltInFunctions.FN_EMPTY:
              {
                selectExpression = ancestor;

                final Expression ancestor1 = selectExpression.getParent();
                if (isFnNot(ancestor1))
                {
                  selectExpression = ancestor1;
                  if (SExecutionPlan.logger.isLoggable())
                  {
                    queryForLogging = selectExpression.toString();
                  }
                  selectOperator = new SelectSPhysOpImpl.FnExistsSelectOperator(queryForLogging);
                }
                else
                {
                  if (SExecutionPlan.logger.isLoggable())
                  {
                    queryForLogging = selectExpression.toString();
                  }
                  selectOperator = new SelectSPhysOpImpl.FnEmptySelectOperator(
                      queryForLogging);
                }
                break;
              }
              case BuiltInFunctions.FN_LOCAL_NAME:
                selectExpression = ancestor;
                if (SExecutionPlan.logger.isLoggable())
                {
                  queryForLogging = selectExpression.toString();
                }
                selectOperator = new SelectSPhysOpImpl.FnLocalNameSelectOperator(queryForLogging);
                break;
              case BuiltInFunctions.FN_NAME:
                selectExpression = ancestor;
                if (SExecutionPlan.logger.isLoggable())
                {
                  queryForLogging = selectExpression.toString();
                }
                selectOperator = new SelectSPhysOpImpl.FnNameSelectOperator(queryForLogging);
                break;
              case BuiltInFunctions.FN_NAMESPACE_URI:
                selectExpression = ancestor;
                if (SExecutionPlan.logger.isLoggable())
                {
                  queryForLogging = selectExpression.toString();
                }
                selectOperator = new SelectSPhysOpImpl.FnNamespaceUriSelectOperator(queryForLogging);
                break;
              case BuiltInFunctions.FN_NODE_NAME:
                selectExpression = ancestor;
                if (SExecutionPlan.logger.isLoggable())
                {
                  queryForLogging = selectExpression.toString();
                }
                selectOperator = new SelectSPhysOpImpl.FnNodeNameSelectOperator(queryForLogging);
                break;
              default:
                break;
            }
          }
        }
        // A reference with no special form yields the variable's own value.
        if (selectOperator == null)
        {
          String queryForLogging = "";
          if (SExecutionPlan.logger.isLoggable())
          {
            queryForLogging = selectExpression.toString();
          }
          final XQType type = selectExpression.getXQType();
          selectOperator = new SelectSPhysOpImpl.RefSelectOperator(queryForLogging, type);
        }
        assert selectOperator != null;

        // The fresh variable is declared as a prolog variable with the type of the expression it
        // replaces.
        final VarDecl varDecl = new VarDecl(VarDecl.PROLOG, new QName(svarname));
        varDecl.setXQType(selectExpression.getXQType());
        final VarName varName = varDecl.createVarName();
        varName.setXQType(varDecl.getXQType());
        // The reference itself is replaced at once; a wider expression is marked in substituteMap
        // and replaced when its own visit finishes after its children.
        if (selectExpression == expression)
        {
          setSubstituteExpression(varName);
        }
        else
        {
          substituteMap.put(selectExpression, varName);
        }

        // The select operator's result is stored under the fresh variable's name, which create
        // uses as a parameter of the compiled clause.
        selectOperator.setTargetVariableName(varName.getName().getLocalPart());

        streamingVariableToOperator.put(varName, selectOperator);
      }
    }

    /**
     * Creates a clone of the main tree or a new tree with the current steps as subtree, without listeners.
     * @throws XQueryException
     */
    private Tree createProjectionTreeForWhereClausePart(String projectionId)
        throws XQueryException
    {
      // With no current steps, the whole plan tree is used; otherwise the current steps are copied
      // as a subtree with the given name.
      Tree tree = null;
      if (generator.currentStep == null || generator.currentStep.length <= 0)
      {
        tree = generator.currentTree.cloneTree(true);
      }
      else
      {
        tree = Tree.cloneStepsAsSubtree(
            generator.currentStep,
            projectionId/*name*/,
            true);
        assert tree.getFirstSteps().length == generator.currentStep.length;
        for (int ix = 0; ix < tree.getFirstSteps().length; ix++)
        {
          // The copied first steps become self nodes, so the where clause is matched from each
          // item itself and not again from the items nested in it.
          tree.getFirstSteps()[ix].makeSelfNode();
        }
      }
      assert tree != null;

      // Listeners are removed from every step reachable from the first steps, so only the select
      // operators of this clause are notified through the tree.
      final Step[] firstSteps = tree.getFirstSteps();
      for (int stepIx = 0; stepIx < firstSteps.length; stepIx++)
      {
        firstSteps[stepIx].visit(tree, null, new Step.VisitFunctor()
        {
          public void visit(Tree tree, UnsynchronizedStack ancestors, Step step)
              throws XQueryException
          {
            step.clearListeners();
          }
        });
      }
      return tree;
    }

    /**
     * The returned type has the static type of the expression with the occurrence taken from
     * AlgebraUtil; the occurrence is set on a clone, not on the expression's own type.
     */
    private XQType getCheckingType(Expression expression)
    {
      final int quantifier = AlgebraUtil.getQuantifierVariable(expression, expression
          .getXQType(), generator.mainModuleStaticContext
          .getStaticContext());
      final XQType type = (XQType)expression.getXQType().clone();
      type.setOccurrence(quantifier);
      return type;
    }
  }

}
