/*
 * Rewrites an operator tree so that variables of non-atomic, non-empty static type are read
 * through a data(...) or boolean(...) call bound in a new XLet, wherever the variables' sources
 * cannot take the expression as it is. An XOperator visitor walks the tree. At each evaluate,
 * function, select, tag and update operator it runs an expression visitor, which renames
 * qualifying variable references and collects the new XLets in one shared list. The enclosing
 * XLet, XRename or XSelect then drains that list and joins the new XLets into the tree, so the
 * list must be empty again when the walk ends.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.CastableExpr;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.DirElemConstructor;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.InstanceofExpr;
import com.qualabex.xquery.expr.IntersectExceptExpr;
import com.qualabex.xquery.expr.OrExpr;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.ReplaceExpr;
import com.qualabex.xquery.expr.TreatExpr;
import com.qualabex.xquery.expr.UnionExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Atomizes variables of non-atomic type that are used in the expressions of
 * selects, evaluates, functions, tags and updates. Each such variable is
 * replaced by a new variable, bound by a new XLet to a data(...) or
 * boolean(...) call on the original variable.
 */
public class RewriteAtomizeVariables
extends RewriteRule
{
  /**
   * {@inheritDoc} 
   */
  @Override
  public void rewrite(Algebra algebra, int algorithm)
  throws XQueryException
  {
    assert(algebra != null);
    assert(algebra.getAlgebraPrepareContext() != null);    
    assert(algorithm == 0);
    
    isChanged                    = false;
    isCalculateQuantifiersNeeded = false;    
    
    // Skips built-in XQuery algebras. It also skips algebras with no selects, ifs, tags or
    // updates, but only when the prepare context reports them as supported; an unsupported algebra
    // is rewritten even without such operators.
    if ((algebra.getSourceId()    == SourceId.SOURCEID_BUILTIN_XQUERY) ||
        (   (algebra.getNrOfSelects() <= 0)
         && (algebra.getNrOfIf()      <= 0)
         && (algebra.getNrOfTags()    <= 0)
         && (algebra.getNrOfUpdate()  <= 0)
         && (algebra.getAlgebraPrepareContext().isSupported() == true)
        ))
    {
      return;       
    }          
    
    // Both flags are reset first, so a skipped algebra reports no change.
    rewriteAtomizeVariables(algebra);    
  }
  
  
  private void rewriteAtomizeVariables(Algebra algebra)
  throws XQueryException
  {
    assert(algebra != null);
    assert(algebra.getRoot() != null);    
    assert(algebra.getAlgebraPrepareContext() != null);
    assert(algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
    assert(algebra.getAlgebraPrepareContext().getStaticContext()           != null);
    assert(algebra.getAlgebraPrepareContext().getTypeVisitor()             != null);    
    assert(algebra.getSourceId()    != SourceId.SOURCEID_BUILTIN_XQUERY);
    assert((algebra.getNrOfSelects() > 0)
           || (algebra.getNrOfIf() > 0)
           || (algebra.getNrOfTags() > 0)
           || (algebra.getNrOfUpdate()  >  0)
           || (algebra.getAlgebraPrepareContext().isSupported() == false));
      
    // Collected and passed to the visitor, which does not read it in the code shown.
    Set allVariables = algebra.getAllVariablesUsedOnce();
    assert(allVariables != null);
      
    RewriteAtomizeVariablesVisitor visitor = new RewriteAtomizeVariablesVisitor(); 
    // Statistics are marked for recalculation only when the visitor actually renamed at least one
    // variable.
    isChanged = visitor.rewrite(algebra, allVariables);
    isCalculateQuantifiersNeeded = false;       
    isUpdateStatisticsNeeded     = isChanged;          
  } 
   
  
  /** 
   * Rewrite algorithm is implemented by means of an XOperator-visitor.
   */
  private static class RewriteAtomizeVariablesVisitor 
  extends AlgebraPreOrderSubstituteRemoveVisitor
  {
    /**
     * Tree root that the walk starts from, taken from the algebra at the start of each rewrite.
     */
    private XOperator root; 
    private AlgebraPrepareContext algebraPrepareContext;   
    /**
     * Maps each variable name to its SourceId. It is built once per rewrite and consulted by every
     * getAtomizedValue check.
     */
    private Map variableToSourceIdMap;
    /**
     * XLets created by expression visitors and not yet joined into the tree. They are added while
     * leaves are visited and drained by joinAllXLet at the next enclosing XLet, XRename or
     * XSelect.
     */
    private ArrayList allXLet;    
    private boolean isChanged;  
    /**
     * Nesting depth of XIf operators around the operator being visited. Any value above zero
     * forces atomization in evaluates and selects.
     */
    private int nrOfXIf;
    /**
     * Support flag of the prepare context. In getAtomizedValue(XFunction) a true value alone
     * decides that nothing is atomized.
     */
    private boolean isSupported;
    
    
    private boolean rewrite(Algebra algebra, Set allVariables)
    throws XQueryException
    {
      assert(algebra != null);
      assert(algebra.getRoot() != null);
      assert(algebra.getAlgebraPrepareContext() != null);         
      assert(algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY);            
      assert((algebra.getNrOfSelects() > 0)
             || (algebra.getNrOfIf()   > 0)
             || (algebra.getNrOfTags() > 0)
             || (algebra.getNrOfUpdate()  >  0)
             || (algebra.getAlgebraPrepareContext().isSupported() == false));                 
      
      this.algebra              = algebra;
      algebraPrepareContext     = algebra.getAlgebraPrepareContext();    
      root                      = this.algebra.getRoot();      
      varNameGenerator          = algebraPrepareContext.getAlgebraVarNameGenerator();      
      // The mapping is computed from the current root, so it reflects variable sources before any
      // renaming in this pass.
      variableToSourceIdMap     = AlgebraGetVariableToSourceIdMapping.getVariableToSourceIdMapping(root, algebraPrepareContext); 
      allXLet                   = new ArrayList();
      isChanged                 = false;
      nrOfXIf                   = 0; 
      isSupported               = algebraPrepareContext.isSupported();   
              
      // The assertions below hold only if every batch of new XLets was consumed by an enclosing
      // XLet, XRename or XSelect, and every XIf increment was matched by its decrement.
      root.accept(this);            
      
      assert(allXLet.isEmpty());
      assert(nrOfXIf == 0);

      return isChanged;
    }            
    
    
    /** 
     * @throws XQueryException 
     * {@inheritDoc} 
     */
    @Override
    public void visit(XEvaluate operator)
    throws XQueryException
    {
      // Children are visited before this operator is checked, so XLets from deeper operators are
      // already queued when this one adds its own.
      super.visit(operator);
      
      if (getAtomizedValue(operator) == true)
      {
        Expression e = operator.getExpression();
        ExprAtomizeVisitor visitor = new ExprAtomizeVisitor();
        // The expression is rewritten in place. Renamed variable references leave the operator's
        // cached variable sets stale, so calculateVariables must run afterwards.
        visitor.atomize(e, allXLet, algebra);
        if (visitor.isChanged == true)
        {
          operator.setExpression(e);        
          operator.calculateVariables();
          isChanged = true;    
          // Only external variables need recalculation here. The new variables are declared by
          // XLets that an enclosing XLet or XRename joins in later.
          recalculateVariablesFlags.setRecalculateAllExternalVariables();
        }        
      }      
    }     
  
    
    /** 
     * @throws XQueryException 
     * {@inheritDoc} 
     */
    @Override
    public void visit(XFunction operator)
    throws XQueryException
    {
      super.visit(operator);
      
      if (getAtomizedValue(operator) == true)
      {
        Expression e = operator.getExpression();
        // A function operator carries a single function call. Only arguments whose declared
        // parameter type is atomic can be rewritten inside it.
        assert(e.getExpressionKind() == Expression.FUNCTION_CALL);        
        ExprAtomizeVisitor visitor = new ExprAtomizeVisitor();
        visitor.atomize(e, allXLet, algebra);
        if (visitor.isChanged == true)
        {
          operator.setExpression(e);        
          operator.calculateVariables();
          isChanged = true;    
          recalculateVariablesFlags.setRecalculateAllExternalVariables();
        } 
      }
    }    
    
    
    /**
     * {@inheritDoc} 
     */
    @Override
    public void visit(XIf operator) 
    throws XQueryException
    {
      // The counter is raised before the children are visited and lowered after, so it counts only
      // the XIf operators that enclose the current operator.
      nrOfXIf++;
      super.visit(operator);
      nrOfXIf--;
    }      
    
    
    /** 
     * @throws XQueryException 
     * {@inheritDoc} 
     */
    @Override
    public void visit(XLet operator)
    throws XQueryException
    {
      super.visit(operator);
      
      // A non-empty list here means the child tag, function, evaluate or update queued XLets. This
      // XLet is replaced by a dependent join that binds those new variables before it.
      if (allXLet.isEmpty() == false)
      {
        assert((operator.getChild().getOperatorKind() == XOperator.XTAG) ||
               (operator.getChild().getOperatorKind() == XOperator.XFUNCTION) ||
               (operator.getChild().getOperatorKind() == XOperator.XEVALUATE) ||
               (operator.getChild().getOperatorKind() == XOperator.XUPDATE));
               
        // Draining the list before building the join ensures that later operators start with an
        // empty list.
        XOperator newXLetsChild = joinAllXLet();
        substitute = AlgebraUtil.createXDJoinVarQfyCal(newXLetsChild, operator, algebra);        
        
        // The join introduces new declared variables, so declared rather than external variables
        // are marked for recalculation.
        recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
      }
    }     
    
    
    /** 
     * @throws XQueryException 
     * {@inheritDoc} 
     */
    @Override
    public void visit(XRename operator)
    throws XQueryException
    {
      super.visit(operator);
      
      // Same handling as for XLet, except that an update child is not expected below a rename.
      if (allXLet.isEmpty() == false)
      {
        assert((operator.getChild().getOperatorKind() == XOperator.XTAG) ||
               (operator.getChild().getOperatorKind() == XOperator.XFUNCTION) ||
               (operator.getChild().getOperatorKind() == XOperator.XEVALUATE));
               
        XOperator newXLetsChild = joinAllXLet();
        substitute = AlgebraUtil.createXDJoinVarQfyCal(newXLetsChild, operator, algebra);        
        
        recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
      }
    }     
    
    
    /** 
     * @throws XQueryException 
     * {@inheritDoc} 
     */
    @Override
    public void visit(XSelect operator)
    throws XQueryException
    {
      super.visit(operator);
      
      // Unlike evaluate and function operators, a select binds its new XLets itself. No enclosing
      // XLet collects them.
      if (getAtomizedValue(operator) == true)
      {
        Expression e = operator.getExpression();        
        ExprAtomizeVisitor visitor = new ExprAtomizeVisitor();
        visitor.atomize(e, allXLet, algebra);
        
        if (visitor.isChanged == true)
        {
          // The new XLets are joined below the select
          XOperator newXLetsChild = joinAllXLet();
          // The existing child stays the left input and the joined XLets become the right input,
          // so the rewritten predicate sees both the original variables and the new data/boolean
          // variables.
          XOperator newChild = AlgebraUtil.createXJoinOperatorVarQfyCal(operator.getChild(), 
                                                                    newXLetsChild, algebra);
          operator.setExpression(e); 
          operator.setChild(newChild);
          operator.calculateVariables();
          isChanged = true;            
          // Both the child and the expression changed, so every variable set is marked for
          // recalculation.
          recalculateVariablesFlags.setRecalculateAllVariables();
        }
      }
    }     
    
    
    /** 
     * @throws XQueryException 
     * {@inheritDoc} 
     */
    @Override
    public void visit(XTag operator)
    throws XQueryException
    {
      super.visit(operator);
      
      // Tag expressions are always passed to the expression visitor, with no source-support check.
      // Which variables change depends only on the expression visitor's rules.
      Expression e = operator.getExpression();
      assert(e != null);
      ExprAtomizeVisitor visitor = new ExprAtomizeVisitor();
      visitor.atomize(e, allXLet, algebra);
      
      if (visitor.isChanged == true)
      {
        operator.setExpression(e);                  
        operator.calculateVariables();
        isChanged = true;    
        recalculateVariablesFlags.setRecalculateAllExternalVariables();
      }
    }    

    
    /** 
     * @throws XQueryException 
     * {@inheritDoc} 
     */
    @Override
    public void visit(XUpdate operator)
    throws XQueryException
    {
      super.visit(operator);
      
      Expression e = operator.getExpression();
      assert(e != null);
      // Only replace expressions are atomized. Inserts, deletes and other update kinds are left
      // unchanged.
      if (e.getExpressionKind() == Expression.REPLACE_EXPR)
      {
        ExprAtomizeVisitor visitor = new ExprAtomizeVisitor();
        visitor.atomize(e, allXLet, algebra);
        
        if (visitor.isChanged == true)
        {
          operator.setExpression(e);                  
          operator.calculateVariables();
          isChanged = true;    
          recalculateVariablesFlags.setRecalculateAllExternalVariables();
        }  
      }       
    }    
    
    
    private XOperator joinAllXLet()
    throws XQueryException
    {
      // Callers check that the list is non-empty before calling. A join of zero operators is not
      // supported.
      assert(allXLet.isEmpty() == false);
      
      XOperator joinAllXLet = AlgebraUtil.getJoinAllOperatorsVarQfyCal(
                                        allXLet, algebra);
      // Clearing after the join hands ownership of the XLets to the returned operator and stops
      // them from being joined a second time.
      allXLet.clear();      

      return joinAllXLet;
    }
    
    
    /**
     * Atomization is the default. It is skipped either when the whole algebra is supported, or
     * when the function is a plain call whose arguments come from one real external source that
     * supports it.
     */
    private boolean getAtomizedValue(XFunction operator)
    throws XQueryException
    {
      assert(operator != null);      
      
      boolean atomize = true;
      
      if (isSupported == true)
      {
        atomize = false;  
      }
      else
      {  
        Set args = new HashSet();
        args.addAll(operator.getArgumentVariables());
        // A single common SourceId is needed. Arguments from mixed sources yield SOURCEID_NONE,
        // and the function is then atomized.
        SourceId sourceIdArgs = SourceId.getCommonSourceId(variableToSourceIdMap, args);
      
        if ((operator.isSqlAdapterExtension() == false) &&
            (operator.isSqlUpdate()           == false) &&
            (operator.isPassThrough()         == false) &&
            (sourceIdArgs                     != SourceId.SOURCEID_NONE) &&
            (sourceIdArgs                     != SourceId.SOURCEID_BUILTIN_XQUERY) &&
            (SourceId.supports(sourceIdArgs, operator, algebraPrepareContext) == true))
        {
          atomize = false;
        }
      }
      
      return atomize;          
    }
    
    
    private boolean getAtomizedValue(XEvaluate operator)
    throws XQueryException
    {
      assert(operator != null);
      
      boolean atomized = false;      
      
      if ((operator.getExpression().hasMediatorEvaluatePragma() == true) || 
          (operator.getExpressionVariables().isEmpty() == true))      
      {
        // No-Operator, therefore no atomized value    
      }
      else if (nrOfXIf > 0)
      {
        // Inside an XIf the variables are always atomized
        atomized = true;
      }
      else
      {
        // Check if possible to create an atomized value
        SourceId sourceIdExprVar = SourceId.getCommonSourceId(variableToSourceIdMap, operator.getExpressionVariables());

        // No single common source for the expression variables, so the expression cannot be handed
        // to one source as it stands.
        if (sourceIdExprVar == SourceId.SOURCEID_NONE)
        {
          atomized = true;
        }         
        else if ((sourceIdExprVar.isSql() == true) &&
                 (hasVariableFromBuiltinSource(operator.getExpressionVariables()) == true))
        {
          atomized = true;
        }
        else if ((isSupported == false) &&
                 (sourceIdExprVar != SourceId.SOURCEID_BUILTIN_XQUERY) &&
                 (SourceId.supports(sourceIdExprVar, operator, algebra) == false))
        {
          atomized = true;
        }          
      }

      return atomized;
    } 
    
    
    /**
     * The same decision as for XEvaluate, with one addition: a select whose whole predicate is a
     * bare variable is never atomized.
     */
    private boolean getAtomizedValue(XSelect operator)
    throws XQueryException
    {
      assert(operator != null);
      
      boolean atomized = false;      
      
      if ((operator.getExpression().hasMediatorEvaluatePragma() == true) || 
          (operator.getExpressionVariables().isEmpty()             == true) ||
          (operator.getExpression().getExpressionKind() == Expression.VAR_NAME))      
      {
        // No-Operator, therefore no atomized value    
      }
      else if (nrOfXIf > 0)
      {
        // Inside an XIf the variables are always atomized
        atomized = true;
      }
      else
      {
        // Check if possible to create an atomized value
        SourceId sourceIdExprVar = SourceId.getCommonSourceId(variableToSourceIdMap, operator.getExpressionVariables());

        if (sourceIdExprVar == SourceId.SOURCEID_NONE)
        {
          atomized = true;
        }         
        else if ((sourceIdExprVar.isSql() == true) &&
                 (hasVariableFromBuiltinSource(operator.getExpressionVariables()) == true))
        {
          atomized = true;
        }
        else if ((isSupported == false) &&
                 (sourceIdExprVar != SourceId.SOURCEID_BUILTIN_XQUERY) &&
                 (SourceId.supports(sourceIdExprVar, operator, algebra) == false))
        {
          atomized = true;
        }          
      }

      return atomized;
    }     
    
    
    /**
     * Stops at the first variable mapped to SOURCEID_BUILTIN_XQUERY. A variable missing from the
     * map yields null, which never matches, so it counts as not built-in.
     */
    private boolean hasVariableFromBuiltinSource(Set expressionVariables)
    {
      assert(expressionVariables != null);
      
      boolean hasVariableFromBuiltin = false;
      Iterator it = expressionVariables.iterator();
      while((hasVariableFromBuiltin == false) && (it.hasNext() == true))
      {
        String variable = (String)it.next();
        SourceId sourceId = (SourceId)variableToSourceIdMap.get(variable);
        if (sourceId == SourceId.SOURCEID_BUILTIN_XQUERY)
        {
          hasVariableFromBuiltin = true;
        }
      }
      
      return hasVariableFromBuiltin;
    }
  }
  
  
  /**
   * Walks one expression tree in place. Each VarName reference of non-atomic, non-empty type that
   * lies in an atomizing position is renamed to a fresh variable, and the XLet that computes it is
   * queued in the caller's list. The overrides below decide which subexpressions are positions
   * where atomization applies, and where node values must be kept.
   */
  private static class ExprAtomizeVisitor
  extends ExprAllVisitor
  {
    /**
     * This algebra where the new XLet is added.
     */
    private Algebra algebra;
    /**
     * The list is shared with the XOperator visitor and owned by it. This visitor only appends to
     * it, or reuses XLets already queued in it.
     */
    private ArrayList allXLet; 
    /**
     * Callers read this field directly after atomize returns rather than using the return value.
     */
    private boolean isChanged;           
    private AlgebraPrepareContext algebraPrepareContext;
    
    
    private boolean atomize(Expression e, ArrayList allXLet, Algebra algebra)
    throws XQueryException
    {      
      assert(e != null);
      assert((e.getExpressionKind() == Expression.COMP_ATTR_CONSTRUCTOR) || 
             (e.getExpressionKind() == Expression.COMP_COMMENT_CONSTRUCTOR) ||
             (e.getExpressionKind() == Expression.COMP_DOC_CONSTRUCTOR) ||
             (e.getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR) ||
             (e.getExpressionKind() == Expression.COMP_PI_CONSTRUCTOR) ||
             (e.getExpressionKind() == Expression.COMP_TEXT_CONSTRUCTOR) ||
             (e.getExpressionKind() == Expression.DIR_COMMENT_CONSTRUCTOR) ||            
             (e.getExpressionKind() == Expression.DIR_ELEM_CONSTRUCTOR) ||
             (e.getExpressionKind() == Expression.DIR_PI_CONSTRUCTOR) ||
             (e.getExpressionKind() == Expression.PATH_EXPR) ||
             (e.getExpressionKind() == Expression.FUNCTION_CALL) ||
             (e.getExpressionKind() == Expression.ADDITIVE_EXPR) ||
             (e.getExpressionKind() == Expression.MULTIPLICATIVE_EXPR) ||
             (e.getExpressionKind() == Expression.COMPARISON_EXPR) ||              
             (e.getExpressionKind() == Expression.CAST_EXPR) ||
             (e.getExpressionKind() == Expression.CASTABLE_EXPR) ||
             (e.getExpressionKind() == Expression.RANGE_EXPR) ||
             (e.getExpressionKind() == Expression.AND_EXPR) ||
             (e.getExpressionKind() == Expression.OR_EXPR) ||
             (e.getExpressionKind() == Expression.INSTANCEOF_EXPR) ||
             (e.getExpressionKind() == Expression.TREAT_EXPR) ||
             (e.getExpressionKind() == Expression.UNION_EXPR) ||
             (e.getExpressionKind() == Expression.INTERSECT_EXCEPT_EXPR) ||
             (e.getExpressionKind() == Expression.UNARY_EXPR) ||
             (e.getExpressionKind() == Expression.IF_EXPR) ||
             (e.getExpressionKind() == Expression.FILTER_EXPR) ||
             (e.getExpressionKind() == Expression.REPLACE_EXPR));
      assert(allXLet != null);
      assert(algebra != null);
      assert(algebra.getAlgebraPrepareContext() != null);
      
      // isChanged is reset on every call, so the flag describes only the expression passed in
      // here.
      this.allXLet              = allXLet;
      this.algebra              = algebra;
      algebraPrepareContext = algebra.getAlgebraPrepareContext();
      isChanged                 = false;
      e.accept(this);  
      
      return isChanged;
    }
    
    
    /** 
     * @throws XQueryException 
     * {@inheritDoc} 
     */
    @Override
    public void visit(CastableExpr e)
    throws XQueryException
    {
      // A bare variable operand of castable is left alone. Any other operand is visited by the
      // default traversal.
      if (e.getExpression().getExpressionKind() == Expression.VAR_NAME)
      {
        return;  
      }

      super.visit(e);
    }     
    
      
    
    
    /** 
     * @throws XQueryException 
     * {@inheritDoc} 
     */
    @Override
    public void visit(AndExpr e)
    throws XQueryException
    {
      // Bare variable operands of and/or are skipped and keep their node values. Compound operands
      // are still descended into.
      if (e.getLeftHandSide().getExpressionKind() != Expression.VAR_NAME)
      {
        e.getLeftHandSide().accept(this);  
      }
      
      if (e.getRightHandSide().getExpressionKind() != Expression.VAR_NAME)
      {
        e.getRightHandSide().accept(this);  
      }      
    }        
    

    
    /** 
     * {@inheritDoc} 
     */
    @Override
    public void visit(CompDocConstructor e)
    throws XQueryException
    {
      // No operation
    }
    
    
    /** 
     * {@inheritDoc} 
     */
    @Override
    public void visit(CompElemConstructor e)
    throws XQueryException
    {
      // Only the name expression is visited. The content of a computed element constructor keeps
      // its original variables.
      e.getName().accept(this);
    }
    
    
    /** 
     * {@inheritDoc} 
     */
    @Override
    public void visit(ComparisonExpr e)
    throws XQueryException
    {
      // Node comparisons compare node identity or document order, so their operands must stay
      // nodes and are not visited. Value and general comparisons fall through to the default
      // traversal.
      if (e.isNodeComparison() == true)
      {
        return;
      }

      super.visit(e);
    }
    
    
    /** 
     * {@inheritDoc} 
     */
    @Override
    public void visit(DirElemConstructor e)
    throws XQueryException
    {
      // Only the attributes are visited, not the children
      if (e.hasAttributes() == true)
      {
        e.getAttributes().accept(this);  
      }     
    }     
    
    
    /** 
     * {@inheritDoc} 
     */
    @Override
    public void visit(FunctionCall e)
    throws XQueryException
    {
      // Arguments are matched to parameters by position, so the declaration is expected to have at
      // least as many parameters as the call has arguments. Example: for f($n, $s) where only the
      // second parameter is atomic, only $s can be renamed.
      FunctionDecl functionDecl = ExprUtil.getFunctionDecl(e);
      
      // Only arguments of atomic type must be atomized 
      if (e.hasArguments() == true)
      {
        for(int i = 0; i < e.getArguments().size(); i++)
        {
          XQType xqtype = functionDecl.getParameters().get(i).getXQTypeOrNone();
          if (xqtype.isAtomicType() == true)
          {
            e.getArguments().get(i).accept(this);  
          }    
        }
      }
    }    
    

    /** 
     * {@inheritDoc} 
     */
    @Override
    public void visit(IntersectExceptExpr e)
    throws XQueryException
    {
      // Union, intersect and except operate on node sequences. Bare variable operands are
      // therefore kept, while compound operands are still searched.
      if (e.getLeftHandSide().getExpressionKind() != Expression.VAR_NAME)
      {
        e.getLeftHandSide().accept(this);  
      }
      
      if (e.getRightHandSide().getExpressionKind() != Expression.VAR_NAME)
      {
        e.getRightHandSide().accept(this);  
      }      
    }    
          

    /**
     * 
     * {@inheritDoc} 
     */
    @Override
    public void visit(InstanceofExpr e)
    throws XQueryException
    {
      // The type test must see the original value of a bare variable. Only compound operands are
      // traversed.
      if (e.getExpression().getExpressionKind() == Expression.VAR_NAME)
      {
        return;  
      }      
      super.visit(e);
    }    

    
    /** 
     * @throws XQueryException 
     * {@inheritDoc} 
     */
    @Override
    public void visit(OrExpr e)
    throws XQueryException
    {
      if (e.getLeftHandSide().getExpressionKind() != Expression.VAR_NAME)
      {
        e.getLeftHandSide().accept(this);  
      }
      
      if (e.getRightHandSide().getExpressionKind() != Expression.VAR_NAME)
      {
        e.getRightHandSide().accept(this);  
      }      
    }            
    
    

    
    /** 
     * {@inheritDoc} 
     */
    @Override
    public void visit(PathExpr e)
    throws XQueryException
    {
      //We assume that a pathexpr cannot be rewritten   
    }              
    
    
    /** 
     * {@inheritDoc} 
     */
    @Override
    public void visit(ReplaceExpr e)
    throws XQueryException
    {
      // Only the new value of a replace value of expression is searched. The target expression,
      // and the new value of a plain replace, are not visited.
      if (e.isValueOf() == true)
      {
        e.getNewValueExpression().accept(this);  
      }    
    }   
    

    /**
     * 
     * {@inheritDoc} 
     */
    @Override
    public void visit(TreatExpr e)
    throws XQueryException
    {
      // No operation
    }    
    
    
    /** 
     * {@inheritDoc} 
     */
    @Override
    public void visit(UnionExpr e)
    throws XQueryException
    {
      if (e.getLeftHandSide().getExpressionKind() != Expression.VAR_NAME)
      {
        e.getLeftHandSide().accept(this);  
      }
      
      if (e.getRightHandSide().getExpressionKind() != Expression.VAR_NAME)
      {
        e.getRightHandSide().accept(this);  
      }      
    }   
    
    
    /** 
     * @throws XQueryException 
     * {@inheritDoc} 
     */
    @Override
    public void visit(VarName e)
    throws XQueryException
    {
      XQType xqtype = e.getXQType();

      // Variables whose static type is already atomic or empty are left unchanged, so a second
      // pass finds nothing to change in renamed references.
      if ((xqtype.isAtomicType() == false) &&
          (xqtype.isEmpty()      == false))
      {
        String newVariable = null;
        FunctionCall functionCall = null;
        
        // 50086: boolean(...), 50098: data(...)
        int type = (isFnBoolean(e) == true) ? BuiltInFunctions.FN_BOOLEAN :
                                              BuiltInFunctions.FN_DATA;
                                              
        // Reuses a queued XLet for the same original variable and function. Example: in $a + $a
        // the first reference creates one XLet binding a new variable to data($a), and the second
        // reference finds that XLet and is renamed to the same new variable.
        XLet xlet = getXLet(e.getName().getLocalPart(), type);

        if (xlet == null)
        {
          VarNameGenerator varNameGenerator = algebraPrepareContext.getAlgebraVarNameGenerator();
          newVariable = varNameGenerator.newVarName(); 
          // The clone becomes the argument of the new function call, while e itself is renamed
          // below. The function call therefore still refers to the original variable.
          VarName varName = (VarName)e.cloneExpression();
            
          functionCall = 
            ExprUtil.createFunctionCall(type, varName, xqtype, algebraPrepareContext.getTypeVisitor());
          // The new XLet binds newVariable to an evaluate of the function call. getXLet relies on
          // this shape when it later reads the child expression.
          xlet = AlgebraUtil.createXLetXEvaluateVarQfyCal(newVariable, functionCall, varNameGenerator, algebra);            

          allXLet.add(xlet); 
        }
        else
        {
          newVariable = xlet.getTargetVariable();
          XEvaluate xevaluate = (XEvaluate)xlet.getChild();
          functionCall = (FunctionCall)xevaluate.getExpression();
        }

        QName qname = new QName(newVariable);
        e.setName(qname);
        // Under a treat expression the reference keeps its previous static type. Elsewhere it
        // takes the result type of the data or boolean call.
        if (e.getParent().getExpressionKind() != Expression.TREAT_EXPR)
        {
          e.setXQType(functionCall.getXQType());
        }
        // The let declaration attached here points at the function call, so later type and
        // variable lookups on the renamed reference see the new binding rather than the original
        // variable.
        VarDecl newVarDecl = new VarDecl(VarDecl.LET, new QName(newVariable), functionCall);
        newVarDecl.setXQType(functionCall.getXQType());
        e.setVariableDeclaration(newVarDecl);

        isChanged =  true;     
      }      
    }
    
    
    /**
     * Returns true only when the variable is itself the condition of an if expression, checked by
     * object identity. The same variable used in the then or else branch gets data(...) instead.
     */
    private boolean isFnBoolean(VarName varName)
    {
      assert(varName != null);
      assert(varName.getParent() != null);

      boolean isFnBoolean = false;

      Expression parent = varName.getParent();
      if (parent.getExpressionKind() == Expression.IF_EXPR)
      {
        IfExpr ifExpr = (IfExpr)parent;
        if (ifExpr.getIfExpression() == varName)
        {
          isFnBoolean = true;
        }
      }

      return isFnBoolean;
    } 
    
    
    /**
     * Linear search over the queued XLets. It returns the first XLet whose single external
     * variable is the given one and whose evaluate expression is the requested data or boolean
     * call, or null if there is none.
     */
    private XLet getXLet(String variable, int type)
    {
      assert(variable != null);
      assert((type == BuiltInFunctions.FN_DATA) || (type == BuiltInFunctions.FN_BOOLEAN));

      XLet xlet = null;

      Iterator it = allXLet.iterator();
      while((it.hasNext() == true) &&
            (xlet == null))
      {
        XLet n = (XLet)it.next();

        Set allExternalVariables = n.getAllExternalVariables();
        // Each queued XLet is built from a function call on exactly one variable, so it has
        // exactly one external variable.
        assert(allExternalVariables.size() == 1);
        if (allExternalVariables.contains(variable) == true)
        {
          XEvaluate xevaluate = (XEvaluate)n.getChild();
          
          Expression expression = xevaluate.getExpression();
          // Data and boolean bindings of the same variable are kept as separate XLets. The
          // function kind must therefore match as well as the variable name.
          if (type == BuiltInFunctions.FN_DATA)
          {
            if (ExprUtil.isFnData(expression) == true)
            {
              xlet = n;  
            }
          }
          else
          {
            if (ExprUtil.isFnBoolean(expression) == true)
            {
              xlet = n;  
            }
          }
        }
      }

      return xlet;
    }
  }
}
