/*
 * Rewrites a path expression whose first step builds or fetches nodes by applying the remaining
 * steps at compile time to what that head produces: node constructors, sequence members, FLWOR
 * return clauses, XML values and database node calls. visit(PathExpr) stores the remaining steps
 * in shared fields and dispatches the head through the visit methods. Each node-producing leaf
 * reaches evalPathExpr, which runs reduceSteps and registers the substitute. reduceSteps pushes
 * the set of current result nodes through one step at a time, turning steps on XML values into
 * generated XMLQuery calls, then hands the final set and the highest node reached to
 * ConstructResult. If any step cannot be decided, resultUnknown stops the rewrite and the path
 * stays as it was.
 */
package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.VariableContext;
import com.qualabex.xquery.expr.AttributeTest;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.CheckParentsVisitor;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompCommentConstructor;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompNCName;
import com.qualabex.xquery.expr.CompPIConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.DocumentTest;
import com.qualabex.xquery.expr.ElementTest;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.NameTest;
import com.qualabex.xquery.expr.PITest;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SubstituteVisitor;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class ReducePathExprVisitor extends SubstituteVisitor
{
  private NormalizeVisitor normalizeVisitor;
  /**
   * Declarations of the DDO function, looked up in the static context; visit(PathExpr) wraps the
   * result of FLWOR or sequence heads in a call to it.
   */
  private FunctionDecl[] ddoDecl;

  /**
   * Builds the replacement expression from the last step's results; reset() gives it a fresh
   * instance.
   */
  private ConstructResult constructResult;

  //stuff for translation of step list
  private ExpressionList steps;
  /**
   * getParentNode raises it when a walk leaves it, and an XMLValue head raises it to its parent
   * once wrapped in an XMLQuery, so ConstructResult rebuilds from a node that encloses the
   * results.
   */
  private Expression highestVisited;   // highest is root, will lowered while (nt)visiting
  /**
   * Head of the current path; evalPathExpr stops its type-reset walk here.
   */
  private Expression currHead = null;
  /**
   * Once set, the visit methods stop early and visit(PathExpr) leaves the path untouched.
   */
  private boolean resultUnknown;        /* true, if the algo is not sure if every resulting node was reached */
  /**
   * Both sets order and de-duplicate with expressionComparator, so a node reached by two routes in
   * one step is kept once.
   */
  private TreeSet currStepResults;          /* result after applying a step */
  private TreeSet currPathExprResults;      /* intermediate results */
  /**
   * Decides whether reduceSteps starts from the normalization-context expression and builds a
   * renaming VariableContext.
   */
  private boolean hasBackwardSteps;     /* does the path have backward steps? */
  // I2N stuff
  private boolean inI2n;                /* If we are in a sub-tree to be handled by I2n node */
  /**
   * i2n calls, each mapped to itself, for which a text() self test selected only the text; a
   * matching parent step removes the entry.
   */
  private Map textOnlyFromI2ns;
  /**
   * Original expression mapped to the list of XMLQuery calls generated for it, as of the last
   * finished step; reduceStep copies the current map into it after each step.
   */
  private Map originalXmlcolToGeneratedXmlQueryMapper;
  /**
   * Same mapping, filled while a step is being processed and cleared once copied.
   */
  private Map currOriginalXmlcolToGeneratedXmlQueryMapper;


  private ExpressionComparator expressionComparator;

  /**
   * Set when a path was rewritten; substitute() clears it and getExprChanged() reports it.
   */
  private boolean exprChanged = false;
  /**
   * Saved and restored around branch and sequence visits; decremented on a parent step from an XML
   * value.
   */
  private int currentLevel = 0;
  
  /**
   * When set, a function-call step is taken to be fn:root.
   */
  private boolean _supportFnRoot = false;

  /**
   * hasBackwardSteps starts true; each path reduced overwrites it before it is read.
   */
  public ReducePathExprVisitor(NormalizeVisitor nv)
  {
    super();
    this.expressionComparator = new ExpressionComparator();
    this.normalizeVisitor = nv;
    this.ddoDecl = nv.staticContext.getFunction(SqlConstants.QN_DDO);
    this.constructResult = new ConstructResult(this.normalizeVisitor);
    this.hasBackwardSteps = true;
  }
  
  
  /**
   * Drops per-path state so the next path starts with no maps, no current head and a new
   * ConstructResult.
   */
  public void reset() {
    textOnlyFromI2ns = null;
    currHead = null;
    highestVisited = null;
    steps = null;
    constructResult = new ConstructResult(this.normalizeVisitor);
    currPathExprResults = null;
    currStepResults = null;
    originalXmlcolToGeneratedXmlQueryMapper = null;
    currOriginalXmlcolToGeneratedXmlQueryMapper = null;
  }


  /**
   * Clears exprChanged first so getExprChanged reports only this call; the asserts check that
   * parent links are consistent before and after the rewrite.
   */
  public Expression substitute(Expression expression) throws XQueryException
  {
	Expression returnExpression = expression;
	exprChanged = false;
	
	assert CheckParentsVisitor.checkExpression(returnExpression);
	
	returnExpression = super.substitute(expression);
	
	assert CheckParentsVisitor.checkExpression(returnExpression);
	
   return returnExpression;
  }

  
  public boolean getExprChanged() throws XQueryException {
	  return exprChanged;
  }
	
  /**
   * Treats step 0 as the head and the rest as steps to apply. resultUnknown is cleared first so a
   * failure on an earlier path does not block this one.
   */
  public void visit(PathExpr e) throws XQueryException
  {
	resultUnknown = false;
    boolean needDdo = false;
    // Zero or one step leaves nothing to reduce.
    if (e.getSteps() == null || e.getSteps().size() <= 1)
    {
      originalXmlcolToGeneratedXmlQueryMapper = null;
      return;
    }

    Expression head = e.getSteps().get(0);
    ExpressionList currSteps = e.getSteps().subList(1,e.getSteps().size());

    // An atomic head is allowed only when its type is the empty sequence.
    assert !normalizeVisitor.nvu.isAtomic(head) || 
           ((head.getXQType() != null) && head.getXQType().isEmpty());

    // FLWOR or sequence heads need the result wrapped in a DDO call
    needDdo = head.getExpressionKind() == Expression.FLWOR_EXPR ||
              head.getExpressionKind() == Expression.EXPR;

    assert steps == null;
    steps = currSteps;
    hasBackwardSteps = hasBackwardsSteps(currSteps);
    inI2n = false;
    textOnlyFromI2ns = new HashMap();
    originalXmlcolToGeneratedXmlQueryMapper = new HashMap();
    currOriginalXmlcolToGeneratedXmlQueryMapper = new HashMap();

    // The head dispatches to the matching visit method: constructors, function calls and variables
    // go through evalPathExpr and register a substitute, while FLWOR, if and sequence heads are
    // changed in place.
    currHead = head;
    head.accept(this);
    currHead = null;

    // Unknown result: the path is left as it was.
    if (resultUnknown)
    {
      steps = null;
      return;     // we could not reduce the path,
    }
    exprChanged = true;

    // No substitute is registered when the head was rewritten in place, e.g. a FLWOR head whose
    // return clause was replaced; the head then stands in for the whole path.
    if (!isSubstitutionRegistered())
    {
      if (needDdo)
      {
        FunctionCall ddoFc = FunctionDecl.createFunctionCall (ddoDecl,
                              DefaultExpressionList.create (head));
        setSubstituteExpression(ddoFc);
      }
      else
      {
        setSubstituteExpression(head);
      }
    }
    else
    {
      // The substitute came from evalPathExpr; only FLWOR or sequence heads get it wrapped.
      if (needDdo)
      {
        FunctionCall ddoFc = FunctionDecl.createFunctionCall (ddoDecl,
                      DefaultExpressionList.create (getSubstituteExpression()));
        resetSubstitution();
        setSubstituteExpression(ddoFc);
      }
    }
    steps = null;
    originalXmlcolToGeneratedXmlQueryMapper = null;
  }
  
  /**
   * Any reverse axis step makes the path backward. When _supportFnRoot is set, a function-call
   * step, asserted to be fn:root, also counts since it climbs to the top node. An empty list gives
   * false.
   */
  private boolean hasBackwardsSteps (ExpressionList currSteps) {
    for (int i = 0; i < currSteps.size(); i ++)
    {
      Expression step = currSteps.get(i);

      switch (step.getExpressionKind())
      {
        case Expression.AXIS_STEP: // axis step
          if (((AxisStep) step).hasReverseAxis())
          {
            return true;
          }
          break;
        case Expression.FUNCTION_CALL: // function call
          if (_supportFnRoot) {
            assert ((FunctionCall) step).getBuiltInFunction() == BuiltInFunctions.FN_ROOT;
            return true;
          }

          break;
        default: 
          break;
      }
    }
    return false;
  }
  
  /**
   * Gives the generated expression a clone of the source's ExprId, marked as an XMLQuery id when
   * the target is an XMLQuery, records the target under the source in the current mapper, and
   * turns off retrying normalization of the source.
   */
  private void cloneNormalizationContext(Expression from, Expression to) throws XQueryException {
    ExprId c = (ExprId) from.getNormalizationContext().clone(new Expression.CloneContext());
    if (normalizeVisitor.nvu.isXMLQuery(to))
    {
      c.setIsXmlqueryExprid();
    }
    to.setNormalizationContext(c);
    ArrayList queryList = (ArrayList) currOriginalXmlcolToGeneratedXmlQueryMapper.get(from);
    if (queryList == null) {
      queryList = new ArrayList();
      currOriginalXmlcolToGeneratedXmlQueryMapper.put(from, queryList);
    }
    queryList.add(to);
    from.setTryNormalization(false);
  }

  /**
   * Only variables bound to an XMLQuery expression are reduced; others make the result unknown.
   */
  public void visit(VarName vn) throws XQueryException
  {
    Expression boundexp = vn.getVariableDeclaration().getExpression();

    // A variable bound to an XMLQuery is reduced like a node producer: evalPathExpr applies the
    // steps to the variable reference itself.
    if (normalizeVisitor.nvu.isXMLQuery(boundexp))
    {
      assert vn.getNormalizationContext() != null;
      evalPathExpr (vn);
      return;
    }
    resultUnknown = true;
  }

  /**
   * Only the return clause yields the head's items, so the steps are applied there and the FLWOR
   * is updated in place with any substitute.
   */
  public void visit(FLWORExpr expression) throws XQueryException
  {
    expression.getReturnExpression().accept(this);
    if (isSubstitutionRegistered())
    {
      expression.setReturnExpression(getSubstituteExpression());
      resetSubstitution();
    }
  }

  /**
   * The then substitute is held back and applied only if the else branch also reduces, so an
   * unknown else leaves the then branch unchanged; currentLevel is restored after each branch.
   */
  public void visit(IfExpr ifExpr) throws XQueryException
  {
    Expression thenExpression = ifExpr.getThenExpression();
    int origLevel = currentLevel;
    thenExpression.accept(this);
    Expression thenSubstitute = null;
    if (isSubstitutionRegistered()) {
      thenSubstitute = getSubstituteExpression();
      resetSubstitution();
    }
    currentLevel = origLevel;
    if (resultUnknown)
      return;

    Expression elseExpression = ifExpr.getElseExpression();
    elseExpression.accept(this);
    if (isSubstitutionRegistered())
    {
      ifExpr.setElseExpression(getSubstituteExpression());
      resetSubstitution();
    }
    currentLevel = origLevel;
    if (!resultUnknown && thenSubstitute != null)
      ifExpr.setThenExpression(thenSubstitute);
  }

  /**
   * As with the if branches, the members are replaced only once every member's result is known.
   */
  public void visit(Expr expression) throws XQueryException
  {
    ExpressionList seq = expression.getSequence();
    Expression[] substitutes = new Expression[seq.size()];
    // The loop stops at the first member that sets resultUnknown, and then nothing is replaced.
    for (int ix = 0; ix < substitutes.length && !resultUnknown; ix++) {
      seq.get(ix).accept(this);
      if (isSubstitutionRegistered()) {
        substitutes[ix] = getSubstituteExpression();
        resetSubstitution();
      }
    }
    if (resultUnknown)
      return;
    for (int ix = 0; ix < substitutes.length; ix++)
      if (substitutes[ix] != null)
        seq.set(ix, substitutes[ix]);
  }

  public void visit(CompAttrConstructor expression) throws XQueryException
  {
    // Attributes in the adaptor namespace are not reduced.
    if (expression.getName().getExpressionKind() == Expression.QNAME && ((QName)expression.getName()).getNamespaceURI() != null &&
        ((QName)expression.getName()).getNamespaceURI().equals ("http://www.datadirect.com/xquery/sql-adaptor"))
    {
      return;
    }
    evalPathExpr (expression);
  }

  /**
   * Every function call is handed to evalPathExpr; reduceStep decides from the call's name and
   * kind whether it can be reduced.
   */
  public void visit(FunctionCall expression) throws XQueryException
  {
    evalPathExpr (expression);
  }

  public void visit(CompDocConstructor expression) throws XQueryException
  {
    evalPathExpr (expression);
  }

  public void visit(CompElemConstructor expression) throws XQueryException
  {
    evalPathExpr (expression);
  }

  public void visit(CompTextConstructor expression) throws XQueryException
  {
    evalPathExpr (expression);
  }

  public void visit(CompCommentConstructor expression) throws XQueryException
  {
    evalPathExpr (expression);
  }

  public void visit(CompPIConstructor expression) throws XQueryException
  {
    evalPathExpr (expression);
  }

  /**
   * Reduces the steps on expr, registers the result as the substitute, and invalidates types along
   * the chain from expr up to currHead.
   */
  private void evalPathExpr (Expression expr) throws XQueryException
  {
    // When expr is the head itself there are no ancestors inside the head to reset.
    Expression curr = (expr==currHead)?null:expr;
    // we have visited and substituted the children, now process this node, if we can
    Expression res = reduceSteps (expr, steps);
    if (resultUnknown)
      return;
    // A null result stands for the empty sequence, registered as an empty Expr.
    setSubstituteExpression((res==null)?new Expr():res);
    if (curr != null)
    {
      // Example: a FLWOR head whose return is an element constructor: the loop resets the
      // constructor, stops on reaching the FLWOR, and the two calls after the loop reset the FLWOR
      // head.
      do
      {
        /* The reduction changed the child types, all parents are
         * not exactly valid anymore and typing is invalidated. Therefore,
         * we have to reset .. just to be sure */
        curr.setTryNormalization(true);
        curr.setXQType(null);
        curr = curr.getParent();
      } while (curr != currHead);
      curr.setTryNormalization(true);
      curr.setXQType(null);
    }
  }

  /* Main method to reduce a list of steps.
   * Constructs the result from combination of currPathExprResults, highestVisited.
   */
  private Expression reduceSteps (Expression srcExpr, ExpressionList currSteps)
      throws XQueryException
  {
    // The starting set holds one node: the expression in srcExpr's ExprId when the path goes
    // backward and that id is not an XMLQuery id, otherwise srcExpr itself.
    currPathExprResults = new TreeSet(expressionComparator);
    if (hasBackwardSteps && srcExpr.getNormalizationContext() != null && !((ExprId)srcExpr.getNormalizationContext()).isXMLQueryId())
      highestVisited   = ((ExprId)srcExpr.getNormalizationContext()).getExpression();
    else
      highestVisited = srcExpr;
    currPathExprResults.add(highestVisited);

    VariableContext vc = null;

    if (hasBackwardSteps)
    {  // only construct a VarContext renaming and mapping, if backward steps occur
      vc = NormalizeVisitorUtil.buildRenameVarContext (srcExpr, highestVisited);
    }
    currStepResults = new TreeSet(this.expressionComparator);
    ExpressionIterator it = currSteps.iterator();
    // Each step consumes the current set and produces the next.
    while (it.hasNext())
    {
      reduceStep (it.next());
    }


    // vc is null for forward-only paths.
    Expression e = constructResult.constructResult(vc, highestVisited, 
    		                                       currPathExprResults, textOnlyFromI2ns, 
    		                                       originalXmlcolToGeneratedXmlQueryMapper);

    // When the result is an XMLQuery and srcExpr's grandparent is a VarDecl, normalization is
    // re-enabled on the expression that owns that declaration.
    if (normalizeVisitor.nvu.isXMLQuery(e))
    {
      // re-enable normalization of the expression enclosing the original path
      Expression origPathExpr = srcExpr.getParent();
      if (origPathExpr != null && origPathExpr.getParent() != null
          && origPathExpr.getParent().getExpressionKind() == Expression.VAR_DECL) {
        origPathExpr.getParent().getParent().accept(this.normalizeVisitor.setTryNormalizationVisitor);
      }

    }

    return e;
  }

  /* check each intermediate result against one step
   * the resulting nodes are added to currStepResults.
   * Parent axis steps do not construct new nodes.  */
  private void reduceStep (Expression step) throws XQueryException
  {
    Expression currNode;
    // consider each of currPathExprResults
    for (Iterator resultIterator = currPathExprResults.iterator(); resultIterator.hasNext(); )
    {
      currNode = (Expression) resultIterator.next();
      reduceStep(currNode, step);
    }
    // The clone is needed because currStepResults is cleared right after and reused for the next
    // step.
    currPathExprResults = (TreeSet) currStepResults.clone();
    currStepResults.clear();
    originalXmlcolToGeneratedXmlQueryMapper.clear();
    originalXmlcolToGeneratedXmlQueryMapper.putAll(currOriginalXmlcolToGeneratedXmlQueryMapper);
    currOriginalXmlcolToGeneratedXmlQueryMapper.clear();
  }
  
  /**
   * Dispatches on the head's kind; results go into currStepResults, and undecidable cases set
   * resultUnknown.
   */
  private void reduceStep(Expression head, Expression step) throws XQueryException {
      switch (head.getExpressionKind())  //recursive step
      {
        // These leaf constructors have no children or attributes, so child, attribute and
        // descendant steps add nothing for them.
        case Expression.COMP_ATTR_CONSTRUCTOR: // attribute constructor
        case Expression.COMP_COMMENT_CONSTRUCTOR:
        case Expression.COMP_TEXT_CONSTRUCTOR: // text constructor
        case Expression.COMP_PI_CONSTRUCTOR: // PI constructor
          switch (step.getExpressionKind())
          {
            case Expression.AXIS_STEP: // axis step
              // add head for forward axes
              // construct the self node to the parent for backward axes
              switch (((AxisStep)step).getAxis())
              {
                case AxisStep.SELF: // self
                case AxisStep.DESCENDANT_OR_SELF: // descendant-or-self
                  if (((AxisStep)step).getNodeTest().getExpressionKind() == Expression.NAME_TEST)
                    break; // name tests are not matched here, return ()
                  if (evalNodeTest (head, ((AxisStep)step).getNodeTest()))
                  {
                    currStepResults.add(head);
                  }
                  break;
                case AxisStep.PARENT: // parent
                {
                  Expression parent = getParentNode(head);
                  if (evalNodeTest(parent, ((AxisStep)step).getNodeTest()))
                  {
                    currStepResults.add(parent);
                  }
                  break;
                }
              }
              break;
            // A context item step keeps the node as it is.
            case Expression.CONTEXT_ITEM_EXPR:
              currStepResults.add(head);
              break;
            default:
              assert false;
          }
          break;
        // The content expression is what child, attribute and descendant steps look into.
        case Expression.COMP_DOC_CONSTRUCTOR: // document constructor
          reduceStepOnElemOrDoc (head,
                                 ((CompDocConstructor)head).getExpression(),
                                 step);
                                 break;

        case Expression.COMP_ELEM_CONSTRUCTOR: // element constructor
          reduceStepOnElemOrDoc (head,
                                 ((CompElemConstructor)head).getExpression(),
                                 step);
          break;
        // Each member of the sequence is reduced separately, with currentLevel restored between
        // members.
        case Expression.EXPR: // sequence
          Expr expr = (Expr) head;
          for (int i = 0; i < expr.getSequence().size(); i ++) {
            int origLevel = currentLevel;
            this.reduceStep(expr.getSequence().get(i), step);
            currentLevel = origLevel;
          }
          break;
        // A FLWOR contributes the nodes of its return expression.
        case Expression.FLWOR_EXPR: // FLWOR
          this.reduceStep (((FLWORExpr)head).getReturnExpression(), step);

          break;

        case Expression.FUNCTION_CALL: // function call
          FunctionCall fc = (FunctionCall)head;

          // XML value: a step that can only be empty adds nothing; a failing self test or any
          // other axis moves the step into a generated XMLQuery.
          if (normalizeVisitor.nvu.isXMLValue(fc))
          {
            /* we can have XMLQuery below ..  */
            if (xmlStepEmpty (step))
              return;
            
            fc.copyLineColumnNumbering(step);
            switch (step.getExpressionKind())
            {

              case Expression.AXIS_STEP:
                switch (((AxisStep)step).getAxis())
                {

                  case AxisStep.SELF: // self
                  	if (evalNodeTest (head, ((AxisStep)step).getNodeTest()))
                  	{
                  		currStepResults.add(head);
                  	}
                  	else
                    {
                      // wrap this in an XMLQuery
                    	addXMLQuery (head, step);
                      if (highestVisited == head) {
                        // the XMLQuery might be "destructive",
                        // must be regarded after it is applied
                        highestVisited = (highestVisited.getParent());
                      }
                    }
                  	break;
                  case AxisStep.PARENT: // parent
                    // replace dbpath with parent
                    currentLevel --;
                    Expression parent = getParentNode(head);
                    if (evalNodeTest(parent, ((AxisStep)step).getNodeTest()))
                      currStepResults.add(parent);
                    break;
                  default:  
                    // replace step with this xpath, wrap in XMLQuery
                      addXMLQuery (head, step);
                      if (highestVisited == head) {
                        // the XMLQuery might be "destructive",
                        // must be regarded after it is applied
                        highestVisited = (highestVisited.getParent());
                      }
                    break;
                }
                break;
              case Expression.CONTEXT_ITEM_EXPR:
                currStepResults.add(head);
                break;
              // Other step kinds on an XML value cannot be decided.
              default:
                resultUnknown = true;
                return;
            }
          }
          else if (fc.getName().equalsIgnorePrefix(SqlConstants.QN_I2N))
          {
            reduceStepOnI2n(fc, step);
          }
          else if (fc.getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-function") &&
              normalizeVisitor.nvu.isNode(fc))
          {
            switch (step.getExpressionKind())
            {
              case Expression.CONTEXT_ITEM_EXPR:
                currStepResults.add(head);
                break;
              default:
                resultUnknown = true;
                return;
            }
            
          } 
          else if (fc.getName().equalsIgnorePrefix(SqlConstants.QN_XMLQUERY)) {
            reduceStepOnXMLQuery(fc, step);
            
          }
          else
          {
           resultUnknown = true;
           return;
          }    
          break;
        // A reference to a variable bound to an XMLQuery is kept for a context item step and
        // otherwise wrapped with the step in a new XMLQuery; any other variable falls through to
        // the default case.
        case Expression.VAR_NAME: // variable reference
          if (normalizeVisitor.nvu.isVarBoundToXMLQuery(head))
          {
            if (xmlStepEmpty (step))
              return;

            if (step.getExpressionKind() == Expression.CONTEXT_ITEM_EXPR)
            {
              currStepResults.add(head);
            }
            else
            {
              addXMLQuery (head, step);
            }
            break;
          }
        // Any other kind makes the result unknown, except under an i2n argument, where it simply
        // contributes nothing.
        default:
          if (!inI2n)
            resultUnknown = true; /* We cannot determine what the parent
                                 * results may be */
      }
    }

    /* if this step will always return an empty result, return true.
     * This is necessary for empty attribute steps on XMLCol and XMLQuery. */
    private boolean xmlStepEmpty (Expression step) throws XQueryException
    {
      // Example: attribute::text() is empty because on the attribute axis only node(), attribute()
      // or name tests pass; child::attribute() is empty because attribute() is accepted only on
      // the attribute axis. Non-axis steps are never treated as empty.
      switch (step.getExpressionKind())
      {
        case Expression.AXIS_STEP:
          AxisStep as = (AxisStep)step;
          Expression test = as.getNodeTest();
          switch (((AxisStep)step).getAxis())
          {
            case AxisStep.ATTRIBUTE: // attribute
              switch (test.getExpressionKind())
              {
                case Expression.ANY_KIND_TEST:
                case Expression.ATTRIBUTE_TEST:
                case Expression.NAME_TEST:
                  return false; // we are a proper attribute, no guaranteed failure, no reduction
                default:
                  return true;  // wrong - this always evaluates to ()
                    
              }
            default:
              switch (test.getExpressionKind())
              {
                case Expression.ATTRIBUTE_TEST:
                  return true;  // attribute node test matches only attributes - always empty
                default:
                  return false;
              }
          }
        default:
          return false;
      }
    }

  /* reduces a step on an XMLQUERY function call.
   * The step is always incorporated into the PathExpr.
   */
  private void reduceStepOnXMLQuery (FunctionCall xmlquery, Expression step)
            throws XQueryException
  {
    if (this.xmlStepEmpty(step))
      return;

    // The original call is cloned so each step result gets its own query; the clone is marked as
    // an XMLQuery id.
    FunctionCall newXMLQuery = (FunctionCall) xmlquery.cloneExpression();
    ((ExprId)newXMLQuery.getNormalizationContext()).setIsXmlqueryExprid();

    switch (step.getExpressionKind())
    {
      // Context item step: the clone is added unchanged.
      case Expression.CONTEXT_ITEM_EXPR:
        break;
      case Expression.FUNCTION_CALL:
        assert false;
        break;
      // Example: a query returning $v/a with step child::b becomes one returning $v/a/child::b; a
      // non-path return is first wrapped in a one-step PathExpr so the step can be appended.
      default:
        Expression e = newXMLQuery.getArguments().get(0);
        assert e.getExpressionKind() == Expression.FLWOR_EXPR;
        Expression r = ((FLWORExpr)e).getReturnExpression();
        if (r.getExpressionKind() != Expression.PATH_EXPR)
        {
          r = new PathExpr (DefaultExpressionList.create(r));
          ((FLWORExpr)e).setReturnExpression (r);
        }
        PathExpr pe = (PathExpr) r;
        ExpressionList el = pe.getSteps();
        
        Expression stepclone = step.cloneExpression(); 
        // Types along the changed path are cleared so getExprType below recomputes them.
        pe.setXQType(null);
        e.setXQType(null);
        normalizeVisitor.nvu.clearXQType(newXMLQuery);
        normalizeVisitor.nvu.clearXQType(stepclone);
        // always add this step, no matter what precedes
        el.add(stepclone);
        break;
    }
    // A statically empty type drops the query from the results.
    XQType type = normalizeVisitor.nvu.getExprType(newXMLQuery);
    if (type != null && type.isEmpty())
      return; // The xml query cannot result in any node

    currStepResults.add(newXMLQuery);
    // register the new query for its original expression and shrink the list of paths

    Expression origParent = xmlquery.getParent();
    Expression origExpr = (normalizeVisitor.nvu.isXMLQuery(origParent) ||
    		normalizeVisitor.nvu.isXMLValue(origParent))?origParent:xmlquery;
    List queryList = (List) currOriginalXmlcolToGeneratedXmlQueryMapper.get(origExpr);
    if (queryList == null) {
      queryList = new ArrayList();
      currOriginalXmlcolToGeneratedXmlQueryMapper.put(origExpr, queryList);
    }
    newXMLQuery.setParent(origExpr);
    queryList.add(newXMLQuery);
    checkXMLQueryList(queryList);
  }

  /**
   * Builds XMLQuery(let $new := head return $new/step) from clones of the head and step, with a
   * fresh variable name from vng, and types cleared on both path steps.
   */
  private void addXMLQuery (Expression head, Expression step) throws XQueryException
  {
    assert normalizeVisitor.nvu.isXMLValue(head);

    VarDecl letvar = new VarDecl (VarDecl.LET, 
        new QName(normalizeVisitor.vng.newVarName()), head.cloneExpression());
    ExpressionList newsteps = DefaultExpressionList.create(letvar.createVarName(),
                                                               (step.cloneExpression()));
    normalizeVisitor.nvu.clearXQType(newsteps.get(0));
    normalizeVisitor.nvu.clearXQType(newsteps.get(1));

    FLWORExpr flwor = new FLWORExpr (DefaultExpressionList.create(letvar), null, null,
    		new PathExpr(newsteps));
    ExpressionList xqueryargs = DefaultExpressionList.create(flwor);
    FunctionDecl[] fd = normalizeVisitor.staticContext.getFunction (SqlConstants.QN_XMLQUERY);

    Expression dbxqueryfc = fd[0].createFunctionCall (xqueryargs, normalizeVisitor.staticContext);
    // If typing shows the query can only return the empty sequence, nothing is added and no mapper
    // entry is created for the head.
    XQType type = normalizeVisitor.nvu.getExprType(dbxqueryfc);
    if (type != null && type.isEmpty())
      return; // The xml query cannot result in any node

    // The parent is set to the head so getParentNode can climb from the query into the head's
    // ancestors.
    dbxqueryfc.setParent(head);
    cloneNormalizationContext(head, dbxqueryfc);
    dbxqueryfc.accept(normalizeVisitor.clearTryNormalizationVisitor);
    currStepResults.add(dbxqueryfc);

    // cloneNormalizationContext created or extended the head's list, so the list passed here is
    // not null.
    checkXMLQueryList((List) currOriginalXmlcolToGeneratedXmlQueryMapper.get(head));
  }

  /* looks for an XMLQuery whose path ends in self::nodeTest and widens
   * that last step to descendant-or-self
     */
  private boolean getXMLQueryPathSelfXX (Expression nodeTest, List paths) throws XQueryException
  {

    int maxI = paths.size();

    // Returns true at the first match; only queries whose return is a path of two or more steps
    // are examined.
    for (int i = 0; i < maxI; i++)
    {
      Expression path2 = (Expression)paths.get(i);
      if (normalizeVisitor.nvu.isXMLQuery(path2))
      {
        Expression pe2 = ((FunctionCall)path2).getArguments().get(0);
        assert pe2.getExpressionKind() == Expression.FLWOR_EXPR;
        pe2 = ((FLWORExpr)pe2).getReturnExpression();
        if (pe2.getExpressionKind() == Expression.PATH_EXPR)
        {

          ExpressionList el2 = ((PathExpr) pe2).getSteps();
          if (el2.size() >= 2)
          {
            Expression step2N = el2.get(el2.size() - 1);
            if (step2N.getExpressionKind() == Expression.AXIS_STEP &&
                ((AxisStep)step2N).getAxis() == AxisStep.SELF &&
                ((AxisStep)step2N).getNodeTest().equalsExpression(nodeTest))
            {
              ((AxisStep)step2N).setAxis(AxisStep.DESCENDANT_OR_SELF); // the last step can be set to descendant-or-self
              // Types from the widened step up to, but not including, the XMLQuery call are
              // cleared so they are recomputed.
              Expression father = step2N;
              // deregister its XQType, so that it will be reevaluated
              do
              {
                father.setXQType (null); // replace all XQTypes
                father = father.getParent();
              } while (father != null && father != path2);
              return true;
            }
          }
        }

      }
    }
    return false;
  }



  /* removes XMLQuery paths ending in descendant-or-self::node()/child::X
   * when another path can be widened to cover them
     */
  private void checkXMLQueryList (List paths) throws XQueryException
  {

    // Walks backwards so removing entry i does not shift entries still to be visited. Example:
    // with paths ending .../descendant-or-self::node()/child::b and .../self::b, the second
    // becomes .../descendant-or-self::b and the first is removed from the list and from
    // currStepResults.
    for (int i = paths.size() - 1; i >= 0; i--)
    {
      Expression path1 = (Expression)paths.get(i);
      if (normalizeVisitor.nvu.isXMLQuery(path1))
      {
        Expression shouldbef = ((FunctionCall)path1).getArguments().get(0);
        assert shouldbef.getExpressionKind() == Expression.FLWOR_EXPR;
        FLWORExpr ff = (FLWORExpr)shouldbef;
        Expression r = ff.getReturnExpression();
        if (r.getExpressionKind() == Expression.PATH_EXPR)
        {
          ExpressionList el1 = ((PathExpr) r).getSteps();
          if (el1.size() >= 2)
          {
            Expression step1N = el1.get(el1.size() - 1);
            Expression step1N1 = el1.get(el1.size() - 2);
            if (step1N.getExpressionKind() == Expression.AXIS_STEP &&
                step1N1.getExpressionKind() == Expression.AXIS_STEP &&
                ((AxisStep)step1N).getAxis() == AxisStep.CHILD &&
                ((AxisStep)step1N1).getAxis() == AxisStep.DESCENDANT_OR_SELF &&
                ((AxisStep)step1N1).getNodeTest().getExpressionKind() == Expression.ANY_KIND_TEST)
            {
              boolean found = getXMLQueryPathSelfXX (((AxisStep)step1N).getNodeTest(), paths);
              if (found)
              {
                paths.remove(i);
                currStepResults.remove(path1);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Applies one step to an element or document constructor given its content. Child and descendant
   * steps are turned into self and descendant-or-self steps on each non-attribute content member
   * by changing the shared AxisStep's axis for the call; the axis is restored right after because
   * the same step object serves every other node in the current set.
   */
  private void reduceStepOnElemOrDoc (Expression currNode,
                                      Expression content, Expression step)
            throws XQueryException
  {
    if (currNode == null)
      return;  // an invalid node - neutral element

    switch (step.getExpressionKind())
    {
      case Expression.CONTEXT_ITEM_EXPR:
        currStepResults.add(currNode);
        return;  // return now, if the step is 'self'
      case Expression.FUNCTION_CALL:
        
        // fn:root climbs through getParentNode until it returns null and keeps the last node
        // reached.
        if (_supportFnRoot) {
          assert ((FunctionCall)step).getBuiltInFunction() == BuiltInFunctions.FN_ROOT;
          // supporting root() function. Go up until we have hit no parent
          Expression lastGoodParent = currNode;
          Expression parent = getParentNode (currNode);
          while (parent != null) 
          {
            lastGoodParent = parent;
            parent = getParentNode (parent);
          }
          currStepResults.add(lastGoodParent);
    
          return;          
        }
      default :
        assert step.getExpressionKind() == Expression.AXIS_STEP;
        break;
    }
    AxisStep axisStep = (AxisStep) step;
    int axis = axisStep.getAxis();

    Expression nodeTest = axisStep.getNodeTest();

    // Predicates are not expected on the steps reduced here.
    assert !axisStep.hasPredicates();
    // if node is empty sequence, and the axis is not one of the parent ones, it is neutral
    if (content == null &&
        (axis == AxisStep.ATTRIBUTE ||
         axis == AxisStep.CHILD ||
         axis == AxisStep.DESCENDANT))
      return;

    switch (axis)
    {
      // Each member of a sequence content is checked as a possible attribute; a single content
      // expression is checked directly.
      case AxisStep.ATTRIBUTE: // attribute
        if (content.getExpressionKind() == Expression.EXPR)
         {
            ExpressionList cl = ((Expr) content).getSequence();
            for (int i = 0; i < cl.size(); i++)
            {
              reduceAttributeAxisStep (cl.get(i), nodeTest);
            }
          }
          else
          {
            reduceAttributeAxisStep (content, nodeTest);
  
          }
          break;

      // Example: element a { element b {}, attribute c {} } with child::b: c is skipped, and
      // element b, tested with self::b, is added.
      case AxisStep.CHILD: // child
        if (content.getExpressionKind() == Expression.EXPR)
         {
            ExpressionList cl = ((Expr) content).getSequence();
            for (int i = 0; i < cl.size(); i++)
            {
              Expression c = cl.get(i);
              // attributes are not children
              if (c.getExpressionKind() != Expression.COMP_ATTR_CONSTRUCTOR)
              {
                axisStep.setAxis(AxisStep.SELF);
                reduceStep (c, axisStep);
                axisStep.setAxis(AxisStep.CHILD);
              }
            }
          }
          else
          {
            if (content.getExpressionKind() != Expression.COMP_ATTR_CONSTRUCTOR)
            {
              axisStep.setAxis(AxisStep.SELF);
              reduceStep (content, axisStep);
              axisStep.setAxis(AxisStep.CHILD);
            }
          }
          break;

      case AxisStep.DESCENDANT: // descendant
          if (content.getExpressionKind() == Expression.EXPR)
         {
            ExpressionList cl = ((Expr) content).getSequence();
            for (int i = 0; i < cl.size(); i++)
            {
              Expression c = cl.get(i);
              // attributes are not descendants
              if (c.getExpressionKind() != Expression.COMP_ATTR_CONSTRUCTOR)
              {
                axisStep.setAxis(AxisStep.DESCENDANT_OR_SELF);
                reduceStep (c, axisStep);
                axisStep.setAxis(AxisStep.DESCENDANT);
              }
            }
          }
          else
          {
            if (content.getExpressionKind() != Expression.COMP_ATTR_CONSTRUCTOR)
            {
              axisStep.setAxis(AxisStep.DESCENDANT_OR_SELF);
              reduceStep (content, axisStep);
              axisStep.setAxis(AxisStep.DESCENDANT);
            }
          }
          break;

      case AxisStep.SELF: // self
        if (evalNodeTest (currNode, nodeTest))
        {
          currStepResults.add(currNode);
        }
        break;

      // Example: descendant-or-self::node() on element a { element b {} } adds a, then the
      // descendant pass tests b with descendant-or-self and adds it too.
      case AxisStep.DESCENDANT_OR_SELF: // descendant-or-self
        if (evalNodeTest (currNode, nodeTest))
        {
          currStepResults.add(currNode);
        }
        // also handle the above 'descendant' step
        axisStep.setAxis(AxisStep.DESCENDANT);
        reduceStep (currNode, axisStep);
        axisStep.setAxis(AxisStep.DESCENDANT_OR_SELF);
        break;

      // The parent is the nearest enclosing path, element or document constructor; getParentNode
      // may also raise highestVisited.
      case AxisStep.PARENT: // parent
         Expression parent = getParentNode(currNode);
         if (evalNodeTest (parent, nodeTest))
         {
           currStepResults.add(parent);
         }
         break;

      default:
        assert false;
    }
  }

  /* This functions knows how to interpret an element or document
  *  as the parent of an attribute
  *  @param content the element contents
  *  @param nodeTest the attribute step's node test
  */
  private void reduceAttributeAxisStep (Expression content, Expression nodeTest) throws XQueryException
  {
    // Content members that are not attribute constructors, FLWORs or function calls add nothing,
    // and none of them set resultUnknown.
    int exprKind = content.getExpressionKind();
    switch (exprKind)
    {
      case Expression.COMP_ATTR_CONSTRUCTOR:
        if (evalNodeTest (content, nodeTest))
          currStepResults.add(content);
        break;
      // For a FLWOR the attribute step becomes a self step on its return expression; a name test
      // is turned into attribute(name), an attribute test is cloned.
      case Expression.FLWOR_EXPR:
        Expression ret = ((FLWORExpr)content).getReturnExpression();
        if (nodeTest.getExpressionKind() == Expression.NAME_TEST) {
          reduceStep (ret, new AxisStep (AxisStep.SELF, new AttributeTest(((NameTest)(nodeTest.cloneExpression())).getName(), null)));
        }
        else
        if (nodeTest.getExpressionKind() == Expression.ATTRIBUTE_TEST) {
          AxisStep ntp = ((AxisStep) nodeTest.getParent());
          reduceStep (ret, new AxisStep (AxisStep.SELF, (nodeTest.cloneExpression())));
          ntp.setNodeTest(nodeTest);
        }
        break;

      case Expression.FUNCTION_CALL:
        // For an XMLQuery the node test becomes an attribute test appended as a self step: node()
        // and * become attribute(), a plain QName becomes attribute(name). Example: attribute::id
        // becomes self::attribute(id) at the end of the query's path. Other test kinds leave
        // newNodeTest null and add nothing.
        if (normalizeVisitor.nvu.isXMLQuery (content))
        {
          Expression newNodeTest = null;
          switch (nodeTest.getExpressionKind())
          {
            case Expression.ANY_KIND_TEST:
              newNodeTest = new AttributeTest(null, null);
              break;

            case Expression.ATTRIBUTE_TEST:
              newNodeTest = nodeTest.cloneExpression();
              break;

            case Expression.NAME_TEST:
              if (((NameTest) nodeTest).isAnyQName())
              {
                newNodeTest = new AttributeTest(null, null);
              }
              else
              {
                if (((NameTest) nodeTest).isAnyLocalPart())
                {
                  assert false; // *:part not yet implemented
                }
                else
                {
                  if (((NameTest) nodeTest).isAnyPrefix())
                  {
                    assert false; // prefix:* not yet implemented
                  }
                  else
                  {
                    newNodeTest = new AttributeTest(((NameTest) nodeTest).getName().cloneQName(), null);
                  }
                }
              }
              break;
          }
          if (newNodeTest != null)
          {
            reduceStepOnXMLQuery ((FunctionCall)content,
                    new AxisStep(AxisStep.SELF,
                                     newNodeTest));
          }
        }
        else if (NormalizeVisitorUtil.isXMLCol (content))
        {
          // XMLCol content contributes no attributes here
          return;
        }
        break;
    }
  }

  /**
   * Applies a step to an i2n call, whose first argument holds the content to descend into; inI2n
   * is set around each descent into that argument.
   */
  private void reduceStepOnI2n (FunctionCall i2n, Expression step) throws XQueryException
  {
    assert normalizeVisitor.nvu.isNormalized(i2n, true);

    switch (step.getExpressionKind())
    {
      case Expression.AXIS_STEP:
        switch (((AxisStep)step).getAxis())
        {
          case AxisStep.CHILD: // child
          case AxisStep.DESCENDANT: // descendant
          case AxisStep.ATTRIBUTE: // attribute
            inI2n = true;
            reduceStep (i2n.getArguments().get(0), step);
            inI2n = false;
            break;

          // node() keeps the call, text() keeps it and marks it text-only, and any other test is
          // checked against the argument.
          case AxisStep.SELF: // self
          {
            Expression nodeTest = ((AxisStep)step).getNodeTest();
            if (nodeTest.getExpressionKind() == Expression.ANY_KIND_TEST)
            {
              currStepResults.add(i2n);
              break;
            }
            if (nodeTest.getExpressionKind() == Expression.TEXT_TEST)
            {
              // only the text of the i2n contributes to the result
              currStepResults.add(i2n);
              textOnlyFromI2ns.put (i2n, i2n);
              break;
            }
            
            inI2n = true;
            reduceStep (i2n.getArguments().get(0), step);
            inI2n = false;
            break;
          }

          // The axis is restored afterwards because the step object is shared with the rest of the
          // current set.
          case AxisStep.DESCENDANT_OR_SELF: // descendant-or-self: handled as self plus descendant
            ((AxisStep)step).setAxis(AxisStep.SELF);
            reduceStepOnI2n(i2n, step);
            ((AxisStep)step).setAxis(AxisStep.DESCENDANT);
            reduceStepOnI2n(i2n, step);
            ((AxisStep)step).setAxis(AxisStep.DESCENDANT_OR_SELF);
            break;

          case AxisStep.PARENT: // parent
          {
            // Matching the parent means more than the text is selected, so a text-only mark is
            // dropped.
            Expression parent = getParentNode(i2n);
             if (evalNodeTest(parent, ((AxisStep)step).getNodeTest()))
             {
               //Text only result is False only if the parent also matches
               if (textOnlyFromI2ns.containsKey(i2n)) {
                 textOnlyFromI2ns.remove(i2n);
               }
               currStepResults.add(parent);
             }
             break;
          }

          default:
            assert false;
            break;
        }
        break;
      // A context item step keeps the call.
      case Expression.CONTEXT_ITEM_EXPR:
        currStepResults.add (i2n);
        break;
      default:
        assert false;
        break;
    }
  }


  /* NodeTest tests current node. currNode might now be an XMLCol node */
  private boolean evalNodeTest (Expression context, Expression nodeTest) throws XQueryException
  {

    // A null context, such as the result of getParentNode at the top, matches nothing.
    if (context == null)
      return false;  /* is not of element node type */


    // XML column values match only node() or a wildcard name test; their node kind is not
    // examined.
    if (NormalizeVisitorUtil.isXMLCol (context))
    {
      switch (nodeTest.getExpressionKind())
      {
        case Expression.ANY_KIND_TEST:
          return true;
        case Expression.NAME_TEST:
          if (((NameTest)nodeTest).isAnyQName())
            return true;
          else
          {
            return false;
          }
        default:
          return false;
      }
    }

    switch (nodeTest.getExpressionKind())
    {
      case Expression.ANY_KIND_TEST:
        switch (context.getExpressionKind())
        {
          case Expression.COMP_ATTR_CONSTRUCTOR:
          case Expression.COMP_COMMENT_CONSTRUCTOR:
          case Expression.COMP_DOC_CONSTRUCTOR:
          case Expression.COMP_ELEM_CONSTRUCTOR:
          case Expression.COMP_TEXT_CONSTRUCTOR:
          case Expression.COMP_PI_CONSTRUCTOR:
            return true; // matches every constructed node
          default:
            return false;
        }

      // Example: document-node(element(a)) on document { element a {} } tests the content against
      // element(a); a document test without an element test matches any document constructor.
      case Expression.DOCUMENT_TEST: // document test
        switch (context.getExpressionKind())
        {
          case Expression.COMP_DOC_CONSTRUCTOR:
          {
            DocumentTest dt = (DocumentTest)nodeTest;
            if (dt.hasElementTest()) {
              return evalNodeTest (((CompDocConstructor)context).getExpression(), dt.getElementTest());
            }
            else {
              return true;
            }
          }
          default:
            return false;
        }

      case Expression.COMMENT_TEST:
        switch (context.getExpressionKind())
        {
          case Expression.COMP_COMMENT_CONSTRUCTOR:
            return true;
          default:
            return false;
        }

      // A PI test with a target compares it with a literal or computed NCName target, and other
      // target kinds fail; without a target any PI constructor matches.
      case Expression.PI_TEST: // processing-instruction test
        switch (context.getExpressionKind())
        {
          case Expression.COMP_PI_CONSTRUCTOR:
          {
            Expression piTarget = ((CompPIConstructor)context).getPITarget();
            String piTestTarget= ((PITest)nodeTest).getPITarget();
            if (piTestTarget != null) {
              if (piTarget.getExpressionKind() == Expression.LITERAL)
                return piTestTarget.equals(((Literal) piTarget).getCharacters());
              if (piTarget.getExpressionKind() == Expression.COMP_NCNAME)
              {
                return piTestTarget.equals(((CompNCName)piTarget).getName());
              }
              return false;
            }
            else {
              return true;
            }
          }
          default:
            return false;
        }

      case Expression.TEXT_TEST: // text test
        switch (context.getExpressionKind())
        {
          case Expression.COMP_TEXT_CONSTRUCTOR:
            return true;
          default:
            return false;
        }

      // A computed attribute name can only pass a wildcard test; a named test against it cannot be
      // decided and sets resultUnknown. A matching name still has to pass evalTypeTest.
      case Expression.ATTRIBUTE_TEST: // attribute test
        AttributeTest atTest = (AttributeTest) nodeTest;
        if (context.getExpressionKind() != Expression.COMP_ATTR_CONSTRUCTOR)
          return false;
        boolean nameOk = false;
        if (((CompAttrConstructor)context).getName().getExpressionKind() == Expression.QNAME)
          nameOk = evalNameTest ((QName) ((CompAttrConstructor)context).getName(),
                                 atTest.isAttributeNameWildcard()?new QName("*"):atTest.getAttributeName());
        else {
          if (atTest.isAttributeNameWildcard())
            nameOk = true;
          else
          {
            resultUnknown = true;
            return false;
          }
        }
        if (!nameOk)
          return false;

        return evalTypeTest(context, atTest);

      // Element tests need an element constructor; a named test against a computed element name
      // sets resultUnknown, and a wildcard or matching name still goes through evalTypeTest.
      case Expression.ELEMENT_TEST: // element test
        ElementTest elTest = (ElementTest) nodeTest;
        if (elTest.isElementNameWildcard() && (context.getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR))
        {
          return evalTypeTest(context, elTest);
        }
        else  /* we do have a tag name */
        {
          if (context.getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR
              &&
              ((CompElemConstructor)context).getName().getExpressionKind() == Expression.QNAME)
          {
            return (evalNameTest ((QName) ((CompElemConstructor)context).getName(), elTest.getElementName())
                    && evalTypeTest(context, elTest));
          }
          else
          {
            if (context.getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR)
            { // the name is computed, the match cannot be decided
              resultUnknown = true;
            }
            return false;
          }
        }

      // Name tests match only attribute and element constructors, with computed names handled as
      // for attribute tests.
      case Expression.NAME_TEST: // name test
        switch (context.getExpressionKind())
        {
          case Expression.COMP_ATTR_CONSTRUCTOR:
            if (((CompAttrConstructor)context).getName().getExpressionKind() == Expression.QNAME)
            {
              return (evalNameTest ((QName) ((CompAttrConstructor)context).getName(), ((NameTest) nodeTest).getName()));
            }
            else if (((NameTest) nodeTest).isAnyQName())
            {
              return true;
            }
            else
            {
              resultUnknown = true;
              return false;
            }

          case Expression.COMP_ELEM_CONSTRUCTOR:
            if (((CompElemConstructor)context).getName().getExpressionKind() == Expression.QNAME)
            {
              return (evalNameTest ((QName) ((CompElemConstructor)context).getName(),
                       ((NameTest) nodeTest).getName()));
            }
            else if (((NameTest) nodeTest).isAnyQName())
            {
              return true;
            }
            else
            {
              resultUnknown = true;
              return false;
            }
        }
        return false;
      default:
          assert false;
    }
    return false;
  }

  /**
   * Empty namespace URIs count as no namespace. Example: node a without namespace matches tests a,
   * * and *:a; node {u}a matches a test without namespace only when its local part is *, and never
   * when u is the adaptor namespace; with both URIs present they must be equal with equal or *
   * local parts, or the test URI is * and the local parts are equal.
   */
  private boolean evalNameTest (QName nodeName, QName nameTest)
  {
    String nodeNameURI = nodeName.getNamespaceURI();
    String nodeNameNCName = nodeName.getLocalPart();
    String nameTestURI = nameTest.getNamespaceURI();
    String nameTestNCName = nameTest.getLocalPart();

    if (nodeNameURI != null && nodeNameURI.length() == 0)
      nodeNameURI = null;
    if (nameTestURI != null && nameTestURI.length() == 0)
      nameTestURI = null;

    if (nodeNameURI == null)
    {
      if (nameTestURI == null)
        return (nodeNameNCName.equals(nameTestNCName) || nameTestNCName.equals("*"));
      else
        return (nameTestURI.equals("*") && nodeNameNCName.equals(nameTestNCName));
    }
    else if (nameTestURI == null){ //--> there is no NS wildcard registered. If I have a URI, I do not match anything
                                   // unless local-name is *
      if (nodeNameURI.equals("http://www.datadirect.com/xquery/sql-adaptor"))
        return false; // our element has a namespace, will not match href-free path
      else
        return (nameTestNCName.equals("*"));
    }

    return (nodeNameURI.equals(nameTestURI)  && nodeNameNCName.equals(nameTestNCName))
            || (nodeNameURI.equals(nameTestURI) &&  nameTestNCName.equals("*"))
            || (nameTestURI.equals("*") && nodeNameNCName.equals(nameTestNCName));
  }

  /**
   * A missing test passes; if either type cannot be computed the test fails, otherwise
   * XQType.typeMatch decides.
   */
  private boolean evalTypeTest(Expression elemExpression, ElementTest et) throws XQueryException {
    if (et == null)
      return true;
    
    XQType elemExprType = normalizeVisitor.nvu.getExprType(elemExpression);
    XQType etType = normalizeVisitor.nvu.getExprType(et);

    if (elemExprType == null || etType == null)
    {
      return false;
    }
    return XQType.typeMatch(elemExprType, etType);
  }


  /**
  * tests the type of an attribute node test against the expression providing the attribute
  */
  private boolean evalTypeTest(Expression attribExpression, AttributeTest at) throws XQueryException
  {
    // Same rule as for element tests: no test passes, an unknown type fails.
    if (at == null)
      return true;
    XQType attribExprType = normalizeVisitor.nvu.getExprType(attribExpression);
    XQType atType = normalizeVisitor.nvu.getExprType(at);
    if (attribExprType == null || atType == null)
    {
      return false;
    }
    return XQType.typeMatch(attribExprType, atType);
  }

  /* walks up to the nearest enclosing path, element or document constructor,
   * raising highestVisited on the way; null if there is none */
  private Expression getParentNode(Expression expr)
  {
    // Example: from an attribute constructor inside a sequence inside an element constructor, the
    // walk passes the sequence and stops at the element; if highestVisited was the attribute it
    // ends at the element too, since each move away from highestVisited carries it along. Returns
    // null once the walk leaves the top of the tree.
    Expression parent = expr;
    Expression newparent;
    do
    {
      newparent = parent.getParent();
      if (highestVisited == parent && newparent != null)
      {
        highestVisited = newparent;
      }
      parent = newparent;
    }
    while (parent != null &&
           parent.getExpressionKind() != Expression.PATH_EXPR &&
           parent.getExpressionKind() != Expression.COMP_ELEM_CONSTRUCTOR &&
           parent.getExpressionKind() != Expression.COMP_DOC_CONSTRUCTOR);
    return parent;
  }
}
