/*
 * Works out which capabilities (document order, node identity, ancestor hierarchy) each data
 * source must keep, by following every variable bound to a source or to a user function's result
 * through all the places it is used. calculateSourceCapabilities first computes variable usage for
 * every algebra, then runs one pre-order visitor per algebra. That visitor registers a
 * capabilities object for each source variable, function-result let and prolog variable. It then
 * walks each variable's uses with an operator visitor and an expression visitor, which set the
 * capabilities, and follows derived variables into called functions' algebras. Capabilities
 * gathered for a referenced function algebra are merged last into every source reachable from that
 * algebra.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AdditiveExpr;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompCommentConstructor;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompPIConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.DirCommentConstructor;
import com.qualabex.xquery.expr.DirElemConstructor;
import com.qualabex.xquery.expr.DirPIConstructor;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.IntersectExceptExpr;
import com.qualabex.xquery.expr.LeftRightHandSideExpression;
import com.qualabex.xquery.expr.MultiplicativeExpr;
import com.qualabex.xquery.expr.OrExpr;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.OrderingModeDecl;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QuantifiedExpr;
import com.qualabex.xquery.expr.UnionExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.PrepareContextImpl;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class can be used to calculate source capabilities.
 * <p>
 * To calculate source capabilities, we look at the functions with external sources.
 * For these functions, we look at the variables that are assigned the value of these functions.
 * For each such variable, we "walk the variable". That means that we look at the different
 * uses of the variable. Some of the uses will influence source capabilities. And since
 * the variable can be used by other functions, we have to take that into account.
 * </p>
 */
public class AlgebraCalculateSourceCapabilities
{
  /**
   * Values for the algorithm argument: SQLSOURCES computes capabilities for SQL sources and
   * FILESOURCES for file sources; built-in XQuery sources are handled under either.
   */
  public static final int SQLSOURCES = 1;
  public static final int FILESOURCES = 2;

  /**
   * All work goes through the static entry point, so instances are never needed.
   */
  private AlgebraCalculateSourceCapabilities()
  {
  }

  /**
   * Entry point. Returns at once unless identity is preserved, and it also returns when the chosen
   * algorithm has nothing to do. Otherwise it computes capabilities for every algebra of the
   * prepare context and stores them in the sources' capability maps.
   */
  public static void calculateSourceCapabilities( AlgebraPrepareContext algebraPrepareContext, int algorithm ) throws XQueryException
  {
    // Callers must pass a context with a static context and one of the two algorithm constants;
    // only the assertions check this.
    assert (algebraPrepareContext != null);
    assert (algebraPrepareContext.getStaticContext() != null);
    assert algorithm == FILESOURCES || algorithm == SQLSOURCES;

    // Nothing to calculate when identity is not preserved.

    if( !((PrepareContextImpl)algebraPrepareContext).getPreserveIdentity() )
    {
      return;
    }

    // For sql sources, only calculate sql capabilities when sql sources are used.

    if( algorithm == SQLSOURCES && !AlgebraUtil.isSqlSource(algebraPrepareContext) )
    {
      return;
    }

    // For file sources, only calculate capabilities when an order sensitive function is used.

    if( algorithm == FILESOURCES )
    {
      StaticContext staticContext = algebraPrepareContext.getStaticContext();

      // For file sources, only the presence of these order-sensitive features in the query makes
      // capabilities worth computing; without any of them the whole pass is skipped.
      if( !(staticContext.hasFnId()
            || staticContext.hasFnIdRef()
            || staticContext.hasFnLang()
            || staticContext.hasFnRoot()
            || staticContext.hasFullAxis()
            || staticContext.hasReverseAxis()) )
      {
        // No order sensitive functions used.
        return;
      }
    }

    // Calculate variable usage, needed for the source capabilities calculation.

    Map algebrasVariableUsage = new HashMap();
    // Usage for all algebras is computed before any capability walk, because a walk can cross into
    // a called function's algebra and needs that algebra's usage map already present.
    Iterator iter = algebraPrepareContext.getAlgebras();
    while( iter.hasNext() )
    {
      // The usage map of each algebra maps a variable name to the list of operators that reference
      // it; it is stored under the algebra's name.
      Algebra algebra = algebraPrepareContext.getAlgebra( (String)iter.next() );
      Map variableUsage = AlgebraCalculateVariableUsage.calculateVariableUsage( algebra.getRoot() );
      algebrasVariableUsage.put( algebra.getName(), variableUsage );
    }

    // Calculate capabilties.

    boolean calculateCapabilitiesFileSources = algorithm == FILESOURCES;
    boolean calculateCapabilitiesSQLSources = algorithm == SQLSOURCES;

    // One visitor is reused for all algebras. Its per-algebra maps are cleared by reset before
    // each one, while its sub-visitors are created only once.
    CalculateSourceCapabilitiesVisitor visitor = new CalculateSourceCapabilitiesVisitor(
      algebraPrepareContext, algebrasVariableUsage,
      calculateCapabilitiesFileSources, calculateCapabilitiesSQLSources );

    iter = algebraPrepareContext.getAlgebras();
    while( iter.hasNext() )
    {
      String algebraName = (String)iter.next();
      Algebra algebra = algebraPrepareContext.getAlgebra( algebraName );

      // reset must come before each algebra, or variables and function references registered for
      // the previous algebra would be walked again.
      visitor.reset();
      visitor.calculateSourceCapabilities( algebra );
    }
  }

  /**
   * Pre-order walk over one algebra's operator tree that registers the variables whose uses decide
   * source capabilities. It then walks those uses and finally merges capabilities recorded for
   * referenced function algebras into those algebras' sources.
   */
  private static class CalculateSourceCapabilitiesVisitor extends AlgebraPreOrderVisitor
  {
    /**
     * The three sub-visitors are created once and reused; each saves and restores its own state
     * around a call, so nested calls through function parameters are allowed.
     */
    private CalculateSourceCapabilitiesOperatorVisitor opVisitor;
    private CalculateSourceCapabilitiesExpressionVisitor exprVisitor;
    private MergeSourceCapabilitiesVisitor mergeVisitor;
    private AlgebraPrepareContext algebraPrepareContext;
    /**
     * Algebra name to variable-usage map, filled by the static entry point for every algebra;
     * algebraVariableUsage holds the one for the algebra being walked.
     */
    private Map algebrasVariableUsage;
    private boolean defaultOrdering;
    private Algebra algebra;
    private Map algebraVariableUsage;
    /**
     * Variable name to the capabilities object that uses of that variable must update. It is
     * filled during the operator walk, read once the walk ends, and set to null while a walk is
     * inside another algebra.
     */
    private Map variableToCapabilitiesMapping;
    /**
     * Function or prolog algebra name to the shared capabilities object later merged into that
     * algebra's sources.
     */
    private Map algebraReferenceToCapabilitiesMapping;
    /**
     * Keys of the form "algebra - parameter" already walked for the current starting variable;
     * this stops the recursion from walking the same parameter of the same function twice. It is
     * cleared after each starting variable.
     */
    private Set visitedAlgebras;
    private boolean calculateCapabilitiesFileSources;
    private boolean calculateCapabilitiesSQLSources;

    public CalculateSourceCapabilitiesVisitor( AlgebraPrepareContext algebraPrepareContext,
      Map algebrasVariableUsage,
      boolean calculateCapabiliesFileSources,
      boolean calculateCapabilitiesSQLSources ) throws XQueryException
    {
      super();
      assert (algebraPrepareContext != null);
      assert (algebrasVariableUsage != null);
      this.algebraPrepareContext = algebraPrepareContext;
      this.algebrasVariableUsage = algebrasVariableUsage;
      algebra = null;
      variableToCapabilitiesMapping = new HashMap();
      algebraReferenceToCapabilitiesMapping = new HashMap();
      visitedAlgebras = new HashSet();
      opVisitor = new CalculateSourceCapabilitiesOperatorVisitor();
      exprVisitor = new CalculateSourceCapabilitiesExpressionVisitor();
      mergeVisitor = new MergeSourceCapabilitiesVisitor();
      calculateCapabilitiesFileSources = calculateCapabiliesFileSources;
      this.calculateCapabilitiesSQLSources = calculateCapabilitiesSQLSources;
    }

    /**
     * Clears the per-algebra maps. visitedAlgebras must already be empty, which holds because it
     * is cleared after each starting variable's walk.
     */
    public void reset()
    {
      variableToCapabilitiesMapping.clear();
      algebraReferenceToCapabilitiesMapping.clear();
      assert visitedAlgebras.isEmpty();
    }

    /**
     * Runs the three phases for one algebra: register variables by visiting the tree, walk each
     * registered variable's uses, then merge the capabilities gathered for referenced algebras.
     */
    public void calculateSourceCapabilities( Algebra algebra ) throws XQueryException
    {
      assert algebra != null;
      this.algebra = algebra;

      // 2210 is the ordered ordering mode.

      defaultOrdering = algebraPrepareContext.getStaticContext().
        getModule( algebra.getModuleURI(), algebra.getLocationURI() ).
        getOrderingMode() == OrderingModeDecl.ORDERED
        ? true : false;

      // The usage map must exist for every algebra name, because the entry point fills it from the
      // same algebra iterator.
      algebraVariableUsage = (Map)algebrasVariableUsage.get( algebra.getName() );
      assert algebraVariableUsage != null;

      // Visiting the tree fills variableToCapabilitiesMapping through the XDeclare, XLet and
      // XSource visit methods below.
      XOperator root = algebra.getRoot();
      root.accept( this );

      // An algebra with no source-bound or function-bound variables needs no walk and has nothing
      // to merge.
      if( variableToCapabilitiesMapping.isEmpty() )
      {
        return;
      }

      Iterator iter = variableToCapabilitiesMapping.entrySet().iterator();
      while( iter.hasNext() )
      {
        Map.Entry entry = (Map.Entry)iter.next();
  
        String variable = (String)entry.getKey();
        XSource.SourceCapabilities capabilities = (XSource.SourceCapabilities)entry.getValue();
  
        // Each starting variable gets a fresh context, so cancellations found along one variable's
        // uses never suppress capabilities for another variable. The capabilities object itself
        // may be shared, and it accumulates across them.
        CalculationContext context = new CalculationContext( capabilities );
  
        calculateSourceCapabilities( variable, context );
        // Clearing after each variable lets the next variable walk the same function parameters
        // again with its own context.
        visitedAlgebras.clear();
      }

      iter = algebraReferenceToCapabilitiesMapping.entrySet().iterator();
      while( iter.hasNext() )
      {
        Map.Entry entry = (Map.Entry)iter.next();
        String algebraName = (String)entry.getKey();
        XSource.SourceCapabilities capabilities = (XSource.SourceCapabilities)entry.getValue();
        // Only capabilities that had at least one property set are merged, so referenced algebras
        // untouched by any use are not walked.
        if( capabilities.hasPropertiesSet() )
        {
          Algebra referencedAlgebra = algebraPrepareContext.getAlgebra( algebraName );
          assert referencedAlgebra != null;

          mergeVisitor.mergeSourceCapabilities( capabilities, referencedAlgebra );
        }
      }
    }

    /**
     * Walks every operator that references the variable in the current algebra. The operator and
     * its expression are checked for capability needs, and each variable the operator assigns is
     * then walked recursively. For example, $s from a source referenced by a let that binds $t
     * continues with the uses of $t, and the same context is carried along.
     */
    private void calculateSourceCapabilities( String variable, CalculationContext context ) throws XQueryException
    {
      assert variable != null;
      assert context != null;

      List refs = (List)algebraVariableUsage.get( variable );
      // A variable with no references contributes nothing; this also ends the recursion at
      // variables that are never used.
      if( refs==null || refs.isEmpty() )
      {
        return;
      }

      // The set is created once per call and cleared per operator, so it only ever holds the
      // targets of the current operator.
      Set targetVariables = new HashSet();

      Iterator refsIter = refs.iterator();
      while( refsIter.hasNext() )
      {
        XOperator operator = (XOperator)refsIter.next();

        opVisitor.calculateSourceCapabilities( operator, variable, context, defaultOrdering );

        // The operator visitor handles operator-level needs such as positional variables and
        // function operators, while the expression visitor inspects the XQuery expression the
        // operator carries, if any.
        Expression expression = AlgebraUtil.getExpression( operator );
        if( expression != null )
        {
          exprVisitor.calculateSourceCapabilities( expression, variable, context, defaultOrdering );
        }

        // Now walk all target variables. Note that in case of sources we can have multiple target variables.

        targetVariables.clear();
        AlgebraCalculateSourceCapabilities.addTargetVariables( operator, targetVariables );
        Iterator targetVariablesIter = targetVariables.iterator();
        while( targetVariablesIter.hasNext() )
        {
          String targetVariable = (String)targetVariablesIter.next();
          // Null targets and an operator that reassigns the variable being walked are skipped; the
          // latter would otherwise recurse on the same variable forever.
          if( targetVariable == null || variable.equals( targetVariable ) )
          {
            continue;
          }
          calculateSourceCapabilities( targetVariable, context );
        }
      }
    }

    /**
     * Walks a parameter of a called function inside that function's algebra with the caller's
     * context. It swaps in that algebra and its usage map for the duration and then restores them,
     * so the caller's walk continues unchanged.
     */
    private void calculateSourceCapabilities( Algebra algebra, String variable, CalculationContext context ) throws XQueryException
    {
      assert algebra != null;
      assert variable != null;
      assert context != null;

      // The key combines algebra and parameter, so different parameters of one function, or the
      // same name in different functions, are tracked separately.
      Object /* String */ key = algebra.getName() + " - " + variable;
      if( visitedAlgebras.contains( key ) )
      {
        return;
      }
      visitedAlgebras.add( key );

      // Set state.

      Algebra savedAlgebra = this.algebra;
      this.algebra = algebra;
      Map savedVariableUsage = algebraVariableUsage;
      algebraVariableUsage = (Map)algebrasVariableUsage.get( algebra.getName() );
      Map savedMapping = variableToCapabilitiesMapping;
      // The mapping is set to null because the walk reads only algebraVariableUsage; the
      // registrations of the starting algebra are restored afterwards. defaultOrdering is not
      // swapped, so the ordering flag stays the one of the algebra where the walk began.
      variableToCapabilitiesMapping = null;

      calculateSourceCapabilities( variable, context );

      // Restore state.

      this.algebra = savedAlgebra;
      algebraVariableUsage = savedVariableUsage;
      variableToCapabilitiesMapping = savedMapping;
    }

    /**
     * Registers each non-external prolog variable of the declare operator. Its target name serves
     * both as a variable to walk here and as the algebra name whose sources later receive the
     * capabilities.
     */
    public void visit( XDeclare operator ) throws XQueryException
    {
      // Handle children first.

      super.visit( operator );

      Iterator iter = operator.getVariables().values().iterator();
      while( iter.hasNext() )
      {
        XDeclare.Var var = (XDeclare.Var)iter.next();
        // Only prolog variables that are not external are registered; other declared variables are
        // skipped.
        if( !var.isProlog() || var.isExternal() )
        {
          continue;
        }

        // For each prolog variable, register capabilities for the variable
        // and keep a reference to the algebra name. The capabilities are merged
        // into the sources of that algebra later.

        String algebraName = var.getTargetVariable();
        XSource.SourceCapabilities capabilities = new XSource.SourceCapabilities();
        // The same object goes into both maps, so what the variable walk sets is exactly what gets
        // merged into that algebra later.
        variableToCapabilitiesMapping.put( algebraName, capabilities );
        algebraReferenceToCapabilitiesMapping.put( algebraName, capabilities );
      }
    }

    /**
     * Registers the target variable of a let that calls a user function whose algebra reads from a
     * source needing capabilities; uses of that variable then decide what the function's sources
     * must keep.
     */
    public void visit( XLet operator ) throws XQueryException
    {
      // Handle children first.

      super.visit( operator );

      // Only a let bound to a function call is of interest here.
      // External and pass through functions are skipped.

      if( operator.getChild().getOperatorKind() != XOperator.XFUNCTION )
      {
        return;
      }
      XFunction xfunction = (XFunction)operator.getChild();
      if( xfunction.isExternal() || xfunction.isPassThrough() )
      {
        return;
      }

      String algebraName = xfunction.getName();
      Algebra algebra = algebraPrepareContext.getAlgebra( algebraName );
      // Every non-external, non-pass-through function must have an algebra under its name in the
      // prepare context.
      assert algebra != null;

      SourceId sourceId = algebra.getSourceId();
      // The called algebra's source id decides whether the function's result comes from a source
      // whose capabilities are computed under the chosen algorithm.
      if( !needCapabilities( sourceId ) )
      {
        return;
      }
      String variable = operator.getTargetVariable();

      // Create capability info for the variable.

      assert !variableToCapabilitiesMapping.containsKey( variable );
      // Lets calling the same function, and a prolog declaration of the same name, share one
      // capabilities object. For example, two lets of f() both update the object stored under "f",
      // which is merged into f's sources once.
      XSource.SourceCapabilities capabilities = (XSource.SourceCapabilities)algebraReferenceToCapabilitiesMapping.get( algebraName );
      if( capabilities == null )
      {
        capabilities = new XSource.SourceCapabilities();
      }
      variableToCapabilitiesMapping.put( variable, capabilities );
      algebraReferenceToCapabilitiesMapping.put( algebraName, capabilities );
    }

    /**
     * Binds every variable declared by a source that needs capabilities to that source's own
     * capabilities object, so walking those variables writes directly into the source.
     */
    public void visit( XSource operator ) throws XQueryException
    {
      // Handle children first.

      super.visit( operator );

      SourceId sourceId = operator.getSourceId();
      if( !needCapabilities( sourceId ) )
      {
        return;
      }

      // Get the capabilities info for the source.

      Map map = getCapabilities( operator );

      // Now associate each variable with the capabilities, so we can calculate
      // capabilities per variable.

      Iterator iter = map.entrySet().iterator();
      while( iter.hasNext() )
      {
        Map.Entry entry = (Map.Entry)iter.next();
        String variable = (String)entry.getKey();
        // A source variable must not already be registered, for example by another source in the
        // same algebra.
        assert !variableToCapabilitiesMapping.containsKey( variable );
        XSource.SourceCapabilities capabilities = (XSource.SourceCapabilities)entry.getValue();
        variableToCapabilitiesMapping.put( variable, capabilities );
      }
    }

    /**
     * Get the capabilities map for a source.
     * The map associates the declared variables of the source with a SourceCapabilites
     * object.
     * <p>
     * The capabilities map is cached in the source itself, so for a source visited
     * multiple times the same map is used (except for built in xquery sources, for
     * which a new map is created every time).
     * </p>
     */
    private static Map getCapabilities( XSource operator )
    {
      // The map stored on the operator is reused when present, so repeated visits update the same
      // objects.
      Map map = operator.getCapabilities();
      if( map == null )
      {
        map = new HashMap();
  
        Iterator iter = operator.getAllDeclaredVariables().iterator();
        while( iter.hasNext() )
        {
          String variable = (String)iter.next();
  
          XSource.SourceCapabilities capabilities = new XSource.SourceCapabilities();
          map.put( variable, capabilities );
        }

        // Do not store builtin-xquery capabilities.

        if( operator.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY )
        {
          operator.setCapabilities( map );
        }
      }
      return map;
    }

    /**
     * Decides whether a source id takes part. No source never does, built-in XQuery sources always
     * do, and file or SQL sources do only when their algorithm was requested.
     */
    private boolean needCapabilities( SourceId sourceId )
    {
      if( sourceId == SourceId.SOURCEID_NONE )
      {
        return false;
      }
      if( sourceId == SourceId.SOURCEID_BUILTIN_XQUERY )
      {
        return true;
      }
      if( sourceId.isFile() && calculateCapabilitiesFileSources )
      {
        return true;
      }
      if( sourceId.isSql() && calculateCapabilitiesSQLSources )
      {
        return true;
      }
      return false;
    }

    /**
     * Per-starting-variable state. The four flags record that a node-constructing expression has
     * cancelled a capability, after which unforced needs for it are ignored; capabilities is the
     * object those needs are written to.
     */
    private final class CalculationContext
    {
      public boolean stableSequencesAreCancelled = false;
      public boolean documentOrderIsCancelled = false;
      public boolean nodeIdentityIsCancelled = false;
      public boolean ancestorHierarchyIsCancelled = false;
      public XSource.SourceCapabilities capabilities;

      public CalculationContext( XSource.SourceCapabilities capabilities )
      {
        assert capabilities != null;
        this.capabilities = capabilities;
      }
    }

    /**
     * Merges the supplied capabilities object into the capabilities
     * of all sources in an algebra.
     */
    private class MergeSourceCapabilitiesVisitor extends AlgebraPreOrderVisitor
    {
      /**
       * Algebra names walked during the current merge, so that functions called more than once or
       * recursively are entered only once; the starting algebra is added first.
       */
      private Set visitedAlgebras;
      private XSource.SourceCapabilities capabilities;

      public MergeSourceCapabilitiesVisitor()
      {
        visitedAlgebras = new HashSet();
      }

      /**
       * Visits the algebra's tree, and through prolog declarations and function calls every
       * algebra reachable from it, merging the capabilities into each source that takes part.
       */
      public void mergeSourceCapabilities( XSource.SourceCapabilities capabilities, Algebra algebra ) throws XQueryException
      {
        assert capabilities != null;
        assert algebra != null;
        assert algebra.getRoot() != null;

        this.capabilities = capabilities;
        visitedAlgebras.clear();
        visitedAlgebras.add( algebra.getName() );

        XOperator root = algebra.getRoot();
        root.accept( this );
      }

      public void visit( XDeclare operator ) throws XQueryException
      {
        // Handle children first.
  
        super.visit( operator );
  
        // Follows each non-external prolog variable into the algebra named by its target, so
        // sources used by prolog declarations also receive the merged capabilities.
        Iterator iter = operator.getVariables().values().iterator();
        while( iter.hasNext() )
        {
          XDeclare.Var var = (XDeclare.Var)iter.next();
          if( !var.isProlog() || var.isExternal() )
          {
            continue;
          }

          // Walk the algebra if we haven't been there before.

          String algebraName = var.getTargetVariable();
          Algebra algebra = algebraPrepareContext.getAlgebra( algebraName );
          assert algebra != null;

          String name = algebra.getName();
          if( !visitedAlgebras.contains( name ) )
          {
            visitedAlgebras.add( name );
            algebra.getRoot().accept( this );
          }
        }
      }

      /**
       * Enters the algebra of each non-external, non-pass-through function called from the algebra
       * being merged.
       */
      public void visit( XFunction operator ) throws XQueryException
      {
        // Handle children first.

        super.visit( operator );

        // This code is called when we encounter a function call.
        // External and pass through functions are skipped.

        if( operator.isExternal() )
        {
          return;
        }
        if( operator.isPassThrough() )
        {
          return;
        }

        // Walk the algebra if we haven't been there before.

        String algebraName = operator.getName();
        Algebra algebra = algebraPrepareContext.getAlgebra( algebraName );
        assert algebra != null;

        if( !visitedAlgebras.contains( algebraName ) )
        {
          visitedAlgebras.add( algebraName );
          algebra.getRoot().accept( this );
        }
      }

      /**
       * Sources are merged only when needCapabilities selects them, matching which sources were
       * registered during the calculation.
       */
      public void visit( XSource operator ) throws XQueryException
      {
        // Handle children first.

        super.visit( operator );

        SourceId sourceId = operator.getSourceId();
        if( !needCapabilities( sourceId ) )
        {
          return;
        }

        // Merge capabilities info into source info.

        Map map = getCapabilities( operator );

        Iterator iter = map.values().iterator();
        while( iter.hasNext() )
        {
          XSource.SourceCapabilities sc = (XSource.SourceCapabilities)iter.next();
          // merge adds the supplied properties to each declared variable's capabilities in this
          // source's map.
          sc.merge( capabilities );
        }
      }
    }

    /**
     * Checks a single operator that references the walked variable for operator-level needs.
     * Operators without a visit method here add nothing.
     */
    private class CalculateSourceCapabilitiesOperatorVisitor extends AlgebraDefaultVisitor
    {
      private String variable;
      private CalculationContext context;
      private boolean isOrdered;

      public CalculateSourceCapabilitiesOperatorVisitor()
      {
      }

      /**
       * State is saved and restored because visiting an XFunction re-enters the outer walk, which
       * can call this visitor again for operators in another algebra.
       */
      public void calculateSourceCapabilities( XOperator operator, String variable, CalculationContext context, boolean isOrdered ) throws XQueryException
      {
        assert operator != null;
        assert variable != null;
        assert context != null;

        // Set state.

        String savedVariable = this.variable;
        this.variable = variable;
        CalculationContext savedContext = this.context;
        this.context = context;
        boolean savedIsOrdered = this.isOrdered;
        this.isOrdered = isOrdered;

        operator.accept( this );

        // Restore state.

        this.variable = savedVariable;
        this.context = savedContext;
        this.isOrdered = savedIsOrdered;
      }

      /**
       * A function operator that receives the walked variable as an argument continues the walk
       * with the matching parameters inside the function's algebra.
       */
      public void visit( XFunction operator ) throws XQueryException
      {
        // In this case, we go to the algebra of the referring function.

        if( operator.isExternal() )
        {
          return;
        }
        if( operator.isPassThrough() )
        {
          return;
        }

        // So to calculate which arguments are used by the function, we must analyze the
        // function like we do in the algebra calculate scope sensitivity code.
        // To do that, the variables set must contain the variables we are "walking".

        Set variables = new HashSet();
        variables.add( variable );

        // Find out which parameters we must walk...

        int[] argIx = AlgebraCalculateScopeSensitivity.findArgumentIndexes(
          (FunctionCall)operator.getExpression(),
          variables );
        // The operator came from the usage map of the walked variable, so at least one argument is
        // expected to reference it.
        assert argIx.length > 0;

        // Walk each parameter.

        String algebraName = operator.getName();
        Algebra algebra = algebraPrepareContext.getAlgebra( algebraName );
        assert algebra != null;

        // A function algebra's original expression is its declaration, whose parameter list is
        // indexed by the argument positions found above.
        FunctionDecl functionDecl = (FunctionDecl)algebra.getOriginalExpression();
        ExpressionList parameters = functionDecl.getParameters();

        for( int argIxIx = 0; argIxIx < argIx.length; argIxIx++ )
        {
          // Only the local part of the parameter name is used, matching how variables are keyed in
          // the usage maps.
          String parameter = ((Param)parameters.get( argIx[argIxIx] )).getName().getName().getLocalPart();
          CalculateSourceCapabilitiesVisitor.this.calculateSourceCapabilities( algebra, parameter, context );
        }
      }

      public void visit( XRename operator ) throws XQueryException
      {
        if( operator.hasPositionalVariable() )
        {
          needStableSequences();
        }
      }

      public void visit( XSequence operator ) throws XQueryException
      {
        needStableSequences();
      }

      /**
       * When the walked variable is among the source's external SQL update variables, node
       * identity is forced even if it was cancelled earlier in this walk.
       */
      public void visit( XSource operator ) throws XQueryException
      {
        if( operator.getAllExternalVariablesSqlUpdate().contains( variable ) )
        {
          needNodeIdentity( true );
        }
      }

      /**
       * Only checks the cancellation flag; no capability is recorded for stable sequences.
       */
      private void needStableSequences()
      {
        if( context.stableSequencesAreCancelled )
        {
          // Strategy is cancelled, do not set capability.
          return;
        }
        // No capability is set for stable sequences.
      }

      private void needDocumentOrder()
      {
        if( context.documentOrderIsCancelled )
        {
          // Capability is cancelled, do not set.
          return;
        }
        context.capabilities.setDocumentOrder( true );
      }

      private void needNodeIdentity()
      {
        needNodeIdentity( false );
      }

      /**
       * force ignores an earlier cancellation, for operations that always depend on identity
       * regardless of node construction.
       */
      private void needNodeIdentity( boolean force )
      {
        if( !force && context.nodeIdentityIsCancelled )
        {
          // Capability is cancelled, do not set.
          return;
        }
        context.capabilities.setNodeIdentity( true );
      }

      private void needAncestorHierarchy()
      {
        if( context.ancestorHierarchyIsCancelled )
        {
          // Capability is cancelled, do not set.
          return;
        }
        context.capabilities.setAncestorHierarchy( true );
      }
    }

    /**
     * Checks the expression carried by a referencing operator. usesVariable tells whether the
     * subexpression just visited reads a tracked variable, and every need and cancel helper is
     * ignored when it is false. variables starts with the walked variable and grows with variables
     * bound from it.
     */
    private class CalculateSourceCapabilitiesExpressionVisitor extends AllExpressionVisitor
    {
      /**
       * Tracked variable names; a VarDecl whose binding uses a tracked variable adds its own name,
       * so for $y in $x/a makes uses of $y count as uses of $x.
       */
      private Set variables;
      private CalculationContext context;
      private boolean isOrdered;
      /**
       * Set by VarName and combined by the structured visit methods so that only paths through
       * which the value flows keep it set.
       */
      private boolean usesVariable;

      public CalculateSourceCapabilitiesExpressionVisitor()
      {
        super();
      }

      public void calculateSourceCapabilities( Expression expression, String variable, CalculationContext context, boolean isOrdered ) throws XQueryException
      {
        assert expression != null;
        assert variable != null;
        assert context != null;

        // Set state.

        Set savedVariables = variables;
        // A fresh set per call keeps variables learned in one expression from leaking into the
        // next one or into the saved outer call.
        variables = new HashSet();
        variables.add( variable );

        CalculationContext savedContext = this.context;
        this.context = context;
        boolean savedIsOrdered = this.isOrdered;
        this.isOrdered = isOrdered;
        boolean savedUsesVariable = usesVariable;
        usesVariable = false;

        expression.accept( this );

        // Restore state.

        variables = savedVariables;
        this.context = savedContext;
        this.isOrdered = savedIsOrdered;
        usesVariable = savedUsesVariable;
      }

      public void visit( AdditiveExpr expression ) throws XQueryException
      {
        visitLeftRightHandSideExpression( expression );
      }

      public void visit( AndExpr expression ) throws XQueryException
      {
        visitLeftRightHandSideExpression( expression );
      }

      /**
       * Children are visited first so usesVariable reflects whether this step's input reads a
       * tracked variable before any need is applied.
       */
      public void visit( AxisStep expression ) throws XQueryException
      {
        // First children.

        super.visit( expression );

        // Reverse and full axes navigate upward or across the tree, so the source must keep the
        // ancestor hierarchy unless it was cancelled.
        if( expression.hasReverseAxis() || expression.hasFullAxis() )
        {
          needAncestorHierarchy();
        }

        if( isOrdered )
        {
          needDocumentOrder();
        }
      }

      /**
       * Both operands are visited before the operator is checked, so the need applies only when
       * either side reads a tracked variable.
       */
      public void visit( ComparisonExpr expression ) throws XQueryException
      {
        visitLeftRightHandSideExpression( expression );

        switch( expression.getOperator() )
        {
        case ComparisonExpr.IS:
          // The is operator compares node identity directly, so it is forced even after a
          // constructor cancelled it.
          needNodeIdentity( true );
          break;
        case ComparisonExpr.BEFORE:
        case ComparisonExpr.AFTER:
          // Document order is not guaranteed for all sources, so force it.
          needDocumentOrder( true );
          break;
        default:
          break;
        }
      }

      /**
       * Children are visited first, so needs inside the constructor's content are recorded before
       * the cancellation. Cancelling only affects later, unforced needs in the same walk; for
       * example, after element {$x/a} further paths over the result no longer set node identity.
       */
      public void visit( CompAttrConstructor expression ) throws XQueryException
      {
        super.visit( expression );

        // This expression changes document order and node identity.

        cancelDocumentOrder();
        cancelNodeIdentity();
      }
      
      public void visit( CompCommentConstructor expression ) throws XQueryException
      {
        super.visit( expression );

        // This expression changes document order and node identity.

        cancelDocumentOrder();
        cancelNodeIdentity();
      }

      public void visit( CompDocConstructor expression ) throws XQueryException
      {
        super.visit( expression );

        // This expression changes document order and node identity.

        cancelDocumentOrder();
        cancelNodeIdentity();
      }

      public void visit( CompElemConstructor expression ) throws XQueryException
      {
        super.visit( expression );

        // This expression changes document order and node identity.

        cancelDocumentOrder();
        cancelNodeIdentity();
      }

      public void visit( CompPIConstructor expression ) throws XQueryException
      {
        super.visit( expression );

        // This expression changes document order and node identity.

        cancelDocumentOrder();
        cancelNodeIdentity();
      }

      public void visit( CompTextConstructor expression ) throws XQueryException
      {
        super.visit( expression );

        // This expression changes document order and node identity.

        cancelDocumentOrder();
        cancelNodeIdentity();
      }

      public void visit( DirCommentConstructor expression ) throws XQueryException
      {
        super.visit( expression );

        // This expression changes document order and node identity.

        cancelDocumentOrder();
        cancelNodeIdentity();
      }

      public void visit( DirElemConstructor expression ) throws XQueryException
      {
        super.visit( expression );

        // This expression changes document order and node identity.

        cancelDocumentOrder();
        cancelNodeIdentity();
      }

      public void visit( DirPIConstructor expression ) throws XQueryException
      {
        super.visit( expression );

        // This expression changes document order and node identity.

        cancelDocumentOrder();
        cancelNodeIdentity();
      }

      /**
       * Each item of a non-path list is visited starting from the outer usesVariable, and the list
       * counts as using the variable if any item does. For example, ($a, $x) with $x tracked gives
       * false then true, so the result is true.
       */
      public void visit( ExpressionList list ) throws XQueryException
      {
        // Lists owned by expression kind 53 are walked the default way;
        // for other lists, variable usage is tracked per item.

        if( list.getOwningExpression().getExpressionKind() == Expression.PATH_EXPR )
        {
          super.visit( list );
        }
        else
        {
          boolean saved = usesVariable;
          boolean result = saved;
          int len = list.size();
          for( int ix = 0 ; ix < len; ix++ )
          {
            usesVariable = saved;
            list.get( ix ).accept( this );
            result = (usesVariable ? usesVariable : result);
          }
          usesVariable = result;
        }
      }

      /**
       * Children first, then a stable-sequence need, which counts only if one of the children read
       * a tracked variable.
       */
      public void visit( Expr expression ) throws XQueryException
      {
        super.visit( expression );
        needStableSequences();
      }

      /**
       * The for and let bindings and the return expression decide whether the FLWOR yields the
       * tracked value; uses inside where and order by still trigger needs there but are reset and
       * do not propagate. For example, for $i in 1 to 3 where $i = $x return $i keeps the outer
       * value.
       */
      public void visit( FLWORExpr expression ) throws XQueryException
      {
        boolean saved = usesVariable;
        boolean result = saved;

        // Visiting the bindings reaches the VarDecl visits, which add each variable bound from a
        // tracked one before the where, order by and return clauses are visited.
        expression.getVariables().accept( this );
        result = (usesVariable ? usesVariable : result);
        usesVariable = saved;

        if( expression.hasWhereClause() )
        {
          expression.getWhereClause().accept( this );
          usesVariable = saved;
        }

        if( expression.hasOrderByClause() )
        {
          expression.getOrderByClause().accept( this );
          usesVariable = saved;
        }

        expression.getReturnExpression().accept( this );
        result = (usesVariable ? usesVariable : result);
        usesVariable = saved;

        usesVariable = result;

        // Without an order by clause, an ordered FLWOR needs stable sequences.

        if( isOrdered && !expression.hasOrderByClause() )
        {
          needStableSequences();
        }
      }

      /**
       * Arguments are visited first, so usesVariable tells whether a tracked variable reaches this
       * call before the built-in needs are applied.
       */
      public void visit( FunctionCall expression ) throws XQueryException
      {
        super.visit( expression );

        switch( expression.getBuiltInFunction() )
        {
        case BuiltInFunctions.FN_ID:
        case BuiltInFunctions.FN_IDREF:
          // fn:id and fn:idref depend on hierarchy, order and identity together, so all three are
          // forced.
          needAncestorHierarchy( true );
          needDocumentOrder( true );
          needNodeIdentity( true );
          break;
        case BuiltInFunctions.FN_INDEX_OF:
        case BuiltInFunctions.FN_INSERT_BEFORE:
        case BuiltInFunctions.FN_REMOVE:
        case BuiltInFunctions.FN_REVERSE:
          needStableSequences();
          break;
        case BuiltInFunctions.FN_LANG:
        case BuiltInFunctions.FN_ROOT:
          needAncestorHierarchy( true );
          break;
        case BuiltInFunctions.FN_SUBSEQUENCE:
          needStableSequences();
          break;
        default:
          break;
        }

        if( expression.isPkNode() )
        {
          // For a pk-node call the first argument is taken to be a variable reference; if it names
          // a tracked variable, node identity is forced.
          String variable = ((VarName)expression.getArguments().get( 0 )).getName().getLocalPart();
          if( variables.contains( variable ) )
          {
            needNodeIdentity( true );
          }
        }

        // Built-in functions and calls without arguments have no parameters to follow.
        if( expression.isBuiltInFunction() || !expression.hasArguments() )
        {
          return;
        }

        // Now walk the passed parameters to the function...

        String algebraName = XFunction.getAlgebraName( expression );
        Algebra algebra = algebraPrepareContext.getAlgebra( algebraName );
        // A call with no algebra under its name has no body to walk, so the walk stops there.
        if( algebra == null )
        {
          return;
        }
        FunctionDecl functionDecl = (FunctionDecl)algebra.getOriginalExpression();
        ExpressionList parameters = functionDecl.getParameters();

        // Returns the positions of the arguments that reference any tracked variable; the
        // assertion expects at least one.
        int[] argIx = AlgebraCalculateScopeSensitivity.findArgumentIndexes(
          expression, variables );
        assert argIx.length > 0;

        for( int argIxIx = 0; argIxIx < argIx.length; argIxIx++ )
        {
          String parameter = ((Param)parameters.get( argIx[argIxIx] )).getName().getName().getLocalPart();
          // Each matching parameter is walked in the callee's algebra with the same context, so
          // needs found in the function body land in the caller's capabilities object.
          CalculateSourceCapabilitiesVisitor.this.calculateSourceCapabilities( algebra, parameter, context );
        }
      }

      /**
       * The condition's use of a tracked variable does not make the result carry it; only the then
       * and else branches are combined, so if ($x) then 1 else 2 leaves usesVariable at its outer
       * value.
       */
      public void visit( IfExpr expression ) throws XQueryException
      {
        boolean saved = usesVariable;
        boolean result = saved;

        expression.getIfExpression().accept( this );
        usesVariable = saved;

        expression.getThenExpression().accept( this );
        result = (usesVariable ? usesVariable : result);
        usesVariable = saved;

        expression.getElseExpression().accept( this );
        result = (usesVariable ? usesVariable : result);
        usesVariable = saved;

        usesVariable = result;
      }

      /**
       * Intersect and except compare nodes by identity, so that is forced; document order is
       * forced only in ordered mode, where the result must come back in document order.
       */
      public void visit( IntersectExceptExpr expression ) throws XQueryException
      {
        // First children.

        super.visit( expression );

        // Force the document order capability when ordered.

        if( isOrdered )
        {
          needDocumentOrder( true );
        }

        needNodeIdentity( true );
      }

      public void visit( MultiplicativeExpr expression ) throws XQueryException
      {
        visitLeftRightHandSideExpression( expression );
      }

      public void visit( OrExpr expression ) throws XQueryException
      {
        visitLeftRightHandSideExpression( expression );
      }

      /**
       * A stable order by keeps input order for equal keys.
       */
      public void visit( OrderByClause expression ) throws XQueryException
      {
        // Visit children first.
        super.visit( expression );

        if( expression.isStable() )
        {
          needStableSequences();
        }
      }

      /**
       * A path result is sorted and deduplicated by node, so it needs node identity, and document
       * order in ordered mode. Stable sequences are cancelled because a path does not keep the
       * input sequence order.
       */
      public void visit( PathExpr expression ) throws XQueryException
      {
        // Visit children first.
        super.visit( expression );

        // A path expression needs node identity, and document order when ordered.

        if( isOrdered )
        {
          needDocumentOrder();
        }

        needNodeIdentity();
        cancelStableSequences();
      }

      /**
       * As with if, only the variable bindings decide whether the result carries the tracked
       * value; the satisfies clause is visited for its needs but its usage is dropped.
       */
      public void visit( QuantifiedExpr expression ) throws XQueryException
      {
        boolean saved = usesVariable;
        boolean result = saved;

        expression.getVariables().accept( this );
        result = (usesVariable ? usesVariable : result);
        usesVariable = saved;

        expression.getSatisfiesExpression().accept( this );
        usesVariable = saved;

        usesVariable = result;
      }

      public void visit( UnionExpr expression ) throws XQueryException
      {
        // Visit children first.
        super.visit( expression );

        // Force the document order capability when ordered.

        if( isOrdered )
        {
          needDocumentOrder( true );
        }

        needNodeIdentity( true );
      }

      /**
       * Children first so that usesVariable tells whether the binding expression reads a tracked
       * variable before the new name is added.
       */
      public void visit( VarDecl expression ) throws XQueryException
      {
        // First children.
        super.visit( expression );

        if( expression.hasPositionalVar() )
        {
          needStableSequences();
        }

        if( usesVariable )
        {
          variables.add( expression.getName().getLocalPart() );
        }
      }

      /**
       * Sets usesVariable for references to the walked variable and also to variables added by
       * VarDecl earlier in the same expression.
       */
      public void visit( VarName expression ) throws XQueryException
      {
        // No children.

        super.visit( expression );

        // Make sure we can recognize variables just declared.
        if( variables.contains( expression.getName().getLocalPart() ) )
        {
          usesVariable = true;
        }
      }

      /**
       * Combines operand usage like a list: the left side starts from the outer value and is
       * reset, the right side then starts from that value, and the result is true if either side
       * set it. super.visit is not called, so the inherited pre and post hooks are invoked here
       * around the two operands.
       */
      private void visitLeftRightHandSideExpression( LeftRightHandSideExpression expression ) throws XQueryException
      {
        boolean saved = usesVariable;
        boolean result = saved;

        // First children.

        prePostFunction.fPre( expression );

        expression.getLeftHandSide().accept( this );
        result = (usesVariable ? usesVariable : result);
        usesVariable = saved;

        expression.getRightHandSide().accept( this );

        prePostFunction.fPost( expression );

        result = (usesVariable ? usesVariable : result);

        usesVariable = result;
      }

      /**
       * Only checks usage and the cancellation flag; no capability is recorded for stable
       * sequences.
       */
      private void needStableSequences()
      {
        if( !usesVariable )
        {
          return;
        }
        if( context.stableSequencesAreCancelled )
        {
          // Strategy is cancelled, do not set capability.
          return;
        }
        // No capability is set for stable sequences.
      }

      private void cancelStableSequences() throws XQueryException
      {
        if( !usesVariable )
        {
          return;
        }

        context.stableSequencesAreCancelled = true;
      }

      private void needDocumentOrder()
      {
        needDocumentOrder( false );
      }

      /**
       * force bypasses an earlier cancellation by a node constructor but not the usesVariable
       * check, so needs from expressions that do not read a tracked variable are always ignored.
       */
      private void needDocumentOrder( boolean force )
      {
        if( !usesVariable )
        {
          return;
        }

        if( !force && context.documentOrderIsCancelled )
        {
          // Capability is cancelled, do not set.
          return;
        }

        context.capabilities.setDocumentOrder( true );
      }

      private void cancelDocumentOrder() throws XQueryException
      {
        if( !usesVariable )
        {
          return;
        }

        // The flag lives in the context, so the cancellation holds for the rest of this starting
        // variable's walk, including walks into called functions.
        context.documentOrderIsCancelled = true;
      }

      private void needNodeIdentity()
      {
        needNodeIdentity( false );
      }

      private void needNodeIdentity( boolean force )
      {
        if( !usesVariable )
        {
          return;
        }

        if( !force && context.nodeIdentityIsCancelled )
        {
          // Capability is cancelled, do not set.
          return;
        }
        context.capabilities.setNodeIdentity( true );
      }

      private void cancelNodeIdentity() throws XQueryException
      {
        if( !usesVariable )
        {
          return;
        }

        context.nodeIdentityIsCancelled = true;
      }

      private void needAncestorHierarchy()
      {
        needAncestorHierarchy( false );
      }

      private void needAncestorHierarchy( boolean force )
      {
        if( !usesVariable )
        {
          return;
        }

        if( !force && context.ancestorHierarchyIsCancelled )
        {
          // Capability is cancelled, do not set.
          return;
        }
        context.capabilities.setAncestorHierarchy( true );
      }

      private void cancelAncestorHierarchy() throws XQueryException
      {
        if( !usesVariable )
        {
          return;
        }

        context.ancestorHierarchyIsCancelled = true;
      }
    }
  }

  /**
   * Adds the variables assigned by the operator to the set.
   */
  static void addTargetVariables( XOperator operator, Set set ) throws XQueryException
  {
    assert operator != null;
    assert set != null;

    switch( operator.getOperatorKind() )
    {
    case XOperator.XDJOIN:
      break;
    case XOperator.XEVALUATE:
      set.add( ((XEvaluate)operator).getTargetVariable() );
      break;
    case XOperator.XEVERY:
      set.add( ((XEvery)operator).getTargetVariable() );
      break;
    case XOperator.XIF:
      set.add( ((XIf)operator).getTargetVariable() );
      break;
    case XOperator.XJOIN:
      break;
    case XOperator.XLET:
      set.add( ((XLet)operator).getTargetVariable() );
      break;
    case XOperator.XRENAME:
      set.add( ((XRename)operator).getTargetVariable() );
      break;
    case XOperator.XRETURN:
      set.add( ((XReturn)operator).getTargetVariable() );
      break;
    case XOperator.XSELECT:
      break;
    case XOperator.XSEQUENCE:
      set.add( ((XSequence)operator).getTargetVariable() );
      break;
    case XOperator.XSOME:
      set.add( ((XSome)operator).getTargetVariable() );
      break;
    case XOperator.XSORT:
      break;
    case XOperator.XSOURCE:
      set.addAll( operator.getAllDeclaredVariables() );
      break;
    case XOperator.XTAG:
      set.add( ((XTag)operator).getTargetVariable() );
      break;
    case XOperator.XUNGROUP:
      set.add( ((XUngroup)operator).getTargetVariable() );
      break;
    case XOperator.XFUNCTION:
      set.add( ((XFunction)operator).getTargetVariable() );
      break;
    case XOperator.XUPDATE:
      set.add( ((XUpdate)operator).getTargetVariable() );
      break;
    case XOperator.XTRANSFORM:
      set.add( ((XTransform)operator).getTargetVariable() );
      break;
    case XOperator.XWINDOW:
      set.add( ((XWindow)operator).getTargetVariable() );
      break;
    default:
      // Any operator kind not listed here fails the assertion, so a new operator kind must be
      // added to this switch.
      assert false : "Unexpected operator " + operator;
    }
  }
}
