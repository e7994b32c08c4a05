/*
 * Shares repeated input sources and repeated fn:data() calls in an algebra tree. rewrite
 * dispatches on the algorithm code. For DOCNAME, each selected stream type gets one pass: a
 * walking visitor finds XReturn subtrees evaluated at most once, a collecting visitor lists the
 * names read more than once but never under a many-quantifier, and a replacing visitor swaps those
 * XSource operators for a shared variable bound by XLet operators joined ahead of the subtree. For
 * FNDATA, two analyses each feed a rewriting visitor, the second working on the first one's
 * output. Results are reported through the inherited flags isChanged, isUpdateStatisticsNeeded and
 * isCalculateQuantifiersNeeded.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.SetUtility;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class removes duplicate doc(), ellefen:file-collection() and fn:data() calls
 * from an algebra tree. Duplicate doc() and ellefen:file-collection() calls are replaced
 * by a single call that is bound to a variable, either for an entire query or for a
 * subtree of the algebra tree. Duplicate fn:data() calls are replaced by a single
 * fn:data() call.
 */
public class RewriteRemoveDuplicates extends RewriteRule
  {
/**
 * Duplicate doc() calls are removed.
 */
public static final int DOCNAME = 1;
/**
 * Duplicate fn:data() calls are removed.
 */
public static final int FNDATA = 2;
/**
 * doc() calls with a literal argument.
 */
private static final int DOCONCE = 1;
/**
 * doc() calls with a variable argument.
 */
private static final int DOCMORE = 5;
/**
 * ellefen:file-collection() calls with a literal or no argument.
 */
private static final int DIROPTIMIZATIONPOSSIBLE = 4;
/**
 * ellefen:file-collection() calls with a variable argument.
 */
private static final int DIROPTIMIZATIONNOTPOSSIBLE = 6;
/**
 * Sources that are a variable or a path expression starting with a variable.
 */
private static final int DOCVAR = 2;
/**
 * 
 * Default constructor
 */
public RewriteRemoveDuplicates()
  {
  super();
  }
/**
 * Remove duplicate doc(), ellefen:file-collection() or fn:data() calls from an algebra tree.
 * @param algebra
 * @param algorithm DOCNAME or FNDATA
 * @throws XQueryException
 */
public void rewrite(Algebra algebra, int algorithm) throws XQueryException
  {
  // These preconditions are checked only with assertions enabled. The algorithm code has its own
  // value space, separate from the stream type codes, even where values coincide: DOCNAME and
  // DOCONCE are both 1.
  assert algebra != null;
  assert algebra.getRoot() != null;
  assert algebra.getAlgebraPrepareContext() != null;
  assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
  assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
  assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
  assert algorithm == DOCNAME || algorithm == FNDATA;

  // Only one algorithm runs per call, so removing duplicate doc names and removing duplicate
  // fn:data calls need two separate calls.
  switch (algorithm)
    {
    case DOCNAME:
      // Remove duplicate doc() calls from an algebra tree.
      // Only if the algebra tree is called once and contains more than one doc source.
      if (algebra.isCalledOnce() && algebra.getNrOfDocSources() > 1)
        removeDuplicateDocNames(algebra);
      break;
    case FNDATA:
      // Remove duplicate fn:data() calls.
      removeDuplicateFnData(algebra);
      break;
    // Reachable only with assertions disabled and an invalid code; the call then does nothing and
    // leaves every flag untouched.
    default:
      assert false;
      break;
    }
  }

/**
 * Remove duplicate doc() and ellefen:file-collection() calls from an algebra tree.
 * @param algebra
 * @throws XQueryException
 */
private void removeDuplicateDocNames(Algebra algebra) throws XQueryException
  {
  assert algebra != null;
  assert algebra.getRoot() != null;
  assert algebra.getAlgebraPrepareContext() != null;

  // Each pass has its own flag so that isChanged can report a change made by any of the five
  // passes.
  boolean isChangedDocOnce = false;
  boolean isChangedDocMore = false;
  boolean isChangedDirOnce = false;
  boolean isChangedDirMore = false;
  boolean isChangedVarDoc = false;

  AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();
  // The statistics read under keys 1 and 2 choose which of the literal-argument and
  // variable-argument passes run below.
  int nrOfDocCallsByVar = AlgebraGetStatistics.get(algebraPrepareContext, 1);
  int nrOfDirCallsByVar = AlgebraGetStatistics.get(algebraPrepareContext, 2);

  // The statistics decide whether calls with literal or with variable arguments are merged.
  if (nrOfDocCallsByVar == 0) {
    isChangedDocOnce = removeDuplicateDocCalls(algebra, DOCONCE);
  } 
  else if (nrOfDocCallsByVar > 1) { 
    isChangedDocMore = removeDuplicateDocCalls(algebra, DOCMORE);
  }
  // The file-collection passes follow the same 0, more-than-1 and exactly-1 rule as the doc passes
  // above.
  if (nrOfDirCallsByVar == 0) {
    isChangedDirOnce = removeDuplicateDocCalls(algebra, DIROPTIMIZATIONPOSSIBLE);
  }
  else if (nrOfDirCallsByVar > 1) {
    isChangedDirMore = removeDuplicateDocCalls(algebra, DIROPTIMIZATIONNOTPOSSIBLE);
  }

  // The DOCVAR pass always runs, whatever the statistics say, and it works on the tree as the
  // earlier passes left it.
  isChangedVarDoc = removeDuplicateDocCalls(algebra, DOCVAR);
  isChanged = isChangedDocOnce || isChangedDocMore || isChangedDirOnce || isChangedDirMore || isChangedVarDoc;
  // Quantifiers are not recalculated here, because the XSource operators built by the replacing
  // visitor call calculateQuantifiers themselves. Statistics are refreshed only when some pass
  // changed the tree.
  isCalculateQuantifiersNeeded = false;
  isUpdateStatisticsNeeded = isChanged;
  }

/**
 * Remove duplicate doc() calls from an (sub)algebra tree.
 * @param algebra
 * @param type DOCONCE, DOCMORE or DOCVAR, DIROPTIMIZATIONPOSSIBLE, DIROPTIMIZATIONNOTPOSSIBLE
 * @throws XQueryException
 */
private static boolean removeDuplicateDocCalls(Algebra algebra, int type) throws XQueryException
  {
  assert algebra != null;
  assert algebra.getRoot() != null;
  assert isStreamType(type);
  
  // A fresh visitor is used for each call because the visitor keeps per-run state (algebra, type,
  // xdeclare, isChanged), and its isChanged starts out false by default.
  RewriteRemoveDuplicateDocCallsVisitor visitor = new RewriteRemoveDuplicateDocCallsVisitor();
  boolean isChanged = visitor.rewrite(algebra, type);
  return isChanged;
  }

/**
 * Replaces all doc calls below startAt whose names are in the given set by a variable,
 * and adds XLet operators that bind each of these calls once to its variable,
 * i.e. $$CSE1 := doc("foo.xml").
 * 
 * @param algebra the algebra tree to replace all doc() calls that occur more than once.
 * @param allDocCalledOncePlus  the set containing all doc names
 * @param type DOCONCE, DOCMORE, DOCVAR, DIROPTIMIZATIONPOSSIBLE, DIROPTIMIZATIONNOTPOSSIBLE
 * @throws XQueryException
 */
private static boolean replaceAllDocsCalledOncePlus(Algebra algebra,
                                                    XOperator startAt, 
                                                    Set allDocCalledOncePlus,
                                                    int type,
                                                    XDeclare xdeclare) throws XQueryException
  {
  assert algebra != null;
  assert algebra.getRoot() != null;
  assert algebra.getAlgebraPrepareContext() != null;
  assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
  assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
  assert startAt != null;
  assert allDocCalledOncePlus != null;
  // Callers must pass a non-empty set; both call sites check isEmpty first.
  assert ! allDocCalledOncePlus.isEmpty();
  assert isStreamType(type);
  
  // The replacing visitor holds the name-to-variable map for a single run, so it is created anew
  // for each subtree.
  RewriteReplaceAllDocsCalledOncePlusVisitor visitor = new RewriteReplaceAllDocsCalledOncePlusVisitor();
  boolean isChanged = visitor.rewrite(algebra, startAt, allDocCalledOncePlus, type, xdeclare);
  return isChanged;
  }

/**
 * @param root the algebra tree to examine
 * @param type DOCONCE, DOCMORE, DOCVAR, DIROPTIMIZATIONPOSSIBLE, DIROPTIMIZATIONNOTPOSSIBLE
 * @return the set of doc names that occur in doc() calls more than once
 * @throws XQueryException
 */
private static Set getAllDocCalledOncePlus(XOperator root, int type) throws XQueryException
  {
  assert root != null;
  assert isStreamType(type);

  // The collecting visitor resets its four sets on entry, but a new instance is still created for
  // each subtree being examined.
  AlgebraGetAllDocCalledOncePlusVisitor visitor = new AlgebraGetAllDocCalledOncePlusVisitor();
  return visitor.getAllDocCalledOncePlus(root, type);
  }

/**
 * @param type 
 * @return true of the type is DOCONCE, DOCMORE or DOCVAR, DIROPTIMIZATIONPOSSIBLE, DIROPTIMIZATIONNOTPOSSIBLE, false otherwise
 */
private static boolean isStreamType(int type)
  {
  // Accepts exactly the five stream codes 1, 2, 4, 5 and 6. In this document it is used only
  // inside assertions.
  return  type == DOCONCE ||
          type == DOCMORE ||
          type == DIROPTIMIZATIONPOSSIBLE ||
          type == DIROPTIMIZATIONNOTPOSSIBLE ||
          type == DOCVAR ;
  }


/**
 * Remove duplicate fn:data() calls from an algebra tree.
 * @param algebra
 * @throws XQueryException
 */
private void removeDuplicateFnData(Algebra algebra) throws XQueryException
  {
  assert algebra != null;
  assert algebra.getRoot() != null;
  assert algebra.getAlgebraPrepareContext() != null;

  AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();
  XOperator root = algebra.getRoot();

  // The first analysis collects variables that appear in more than one fn:data() call and are not
  // declared by XDeclare.
  Set allVariablesUsedMore = getAllVariablesUsedMoreInFnData(root);
  if (! allVariablesUsedMore.isEmpty())
    {
    // This runs before the second analysis, so the fn:data-only analysis below sees the tree as
    // rewritten by replaceFnData2.
    replaceFnData2(root, allVariablesUsedMore, algebraPrepareContext);
    isChanged = true;
    } 
  
  // The second analysis collects variables bound by a plain XLet over an XEvaluate whose every use
  // is a single-variable fn:data() call.
  Set allVariablesUsedInFnDataOnly = getAllVariablesUsedInFnDataOnly(root);
  if (! allVariablesUsedInFnDataOnly.isEmpty())
    {
    replaceFnData1(root, allVariablesUsedInFnDataOnly, algebraPrepareContext);
    isChanged = true;
    }
  
  // Both follow isChanged, since either rewrite can introduce new bindings and change the types of
  // variables.
  isUpdateStatisticsNeeded = isChanged;
  isCalculateQuantifiersNeeded = isChanged;
  }

/**
 * This method replaces fn:data() XEvaluate operators by XUngroup operators or a subtree 
 * that contains a FN:DATA() call.  
 * 
 * @param root the algebra tree to rewrite to optimize the fn:data() calls
 * @param allVariablesUsedInFnDataOnly the set containing all variables that only occur in fn:data() calls
 * @param algebraPrepareContext the algebra prepare context
 * @throws XQueryException
 */
private static void replaceFnData1(XOperator root, 
                                    Set allVariablesUsedInFnDataOnly,
                                    AlgebraPrepareContext algebraPrepareContext) throws XQueryException
  {
  assert root != null;
  assert allVariablesUsedInFnDataOnly != null;
  assert ! allVariablesUsedInFnDataOnly.isEmpty();
  assert algebraPrepareContext != null;
  
  // Visitor1 rewrites both the uses (fn:data XEvaluate becomes XUngroup) and the binding (the
  // XLet's expression is wrapped in fn:data).
  RewriteReplaceFnDataVisitor1 visitor = new RewriteReplaceFnDataVisitor1();
  visitor.rewrite(root, allVariablesUsedInFnDataOnly, algebraPrepareContext);
  }

/**
 * This method replaces fn:data() XEvaluate operators that are used more than once by XUngroup operators or a subtree 
 * that contains a FN:DATA() call.  
 * 
 * @param root the algebra tree to rewrite to optimize the fn:data() calls
 * @param allVariablesUsedMore the set containing all variables that occur in more than one fn:data() calls
 * @param algebraPrepareContext the algebra prepare context
 * @throws XQueryException
 */
private static void replaceFnData2(XOperator root, 
                                    Set allVariablesUsedMore,
                                    AlgebraPrepareContext algebraPrepareContext) throws XQueryException
  {
  assert root != null;
  assert allVariablesUsedMore != null;
  assert ! allVariablesUsedMore.isEmpty();
  assert algebraPrepareContext != null;
  
  // Visitor2 adds one extra binding per binding site and redirects every fn:data use to it.
  RewriteReplaceFnDataVisitor2 visitor = new RewriteReplaceFnDataVisitor2();
  visitor.rewrite(root, allVariablesUsedMore, algebraPrepareContext);
  }

/**
 * This method returns the set that contains the names of the variables used only in fn:data() calls.
 * 
 * @param root the root of the main operator tree (for XDEclare statements)
 * @return the set with variables used only in fn data
 * @throws XQueryException
 */
private static Set getAllVariablesUsedInFnDataOnly(XOperator root) throws XQueryException
  {
  assert root != null;
  
  // The analysis visitor keeps its sets as fields, so a fresh instance gives a clean
  // classification.
  AlgebraGetAllVariablesUsedInFnDataOnlyVisitor visitor = new AlgebraGetAllVariablesUsedInFnDataOnlyVisitor();
  Set allVariablesUsedInFnDataOnly = visitor.getAllVariablesUsedInFnDataOnly(root);
  return allVariablesUsedInFnDataOnly;
  }

/**
 * This method returns the set that contains the names of the variables used more than once in fn:data() calls.
 * 
 * @param root the root of the main operator tree (for XDEclare statements)
 * @return the set with variables used multiple times in fn data
 * @throws XQueryException
 */
private static Set getAllVariablesUsedMoreInFnData(XOperator root) throws XQueryException
  {
  assert root != null;
  
  // The result can be empty, in which case the caller skips replaceFnData2.
  AlgebraGetAllVariablesUsedMoreInFnDataVisitor visitor = new AlgebraGetAllVariablesUsedMoreInFnDataVisitor();
  
  Set allVariablesUsedMore = visitor.getAllVariablesUsedMoreInFnData(root);
  return allVariablesUsedMore;
  }

/**
 * Returns true if the given expression is a PathExpr starting with a VarName or a VarName.
 * @param expr
 * @return true if the given expression is a PathExpr starting with a VarName or a VarName
 */
private static boolean isPathExprOrVarName(Expression expr)
  {
  assert expr != null;
  
  // A bare variable such as $v qualifies directly.
  if (expr.getExpressionKind() == Expression.VAR_NAME)
    {
    return true;
    }
  else if (ExprUtil.isPathExprWithVarName(expr))
    {
    return true;
    }
  else
    {
    return false;
    }
  }

/**
 * Walks the tree in pre-order while tracking the quantifier of the current position. At each XIf
 * branch, XSequence child or quantifier child that is reached with quantifier ONE or ZERO_OR_ONE,
 * it runs the duplicate removal on that subtree on its own. After the walk it runs the removal
 * once more on the root.
 */
private static class RewriteRemoveDuplicateDocCallsVisitor extends AlgebraPreOrderVisitor
  {
  private Algebra algebra;
  /**
   * The Quantifier code of the current position. It starts at ONE for the root and is narrowed
   * through joins.
   */
  private int quantifier;
  private boolean isChanged;
  private int type;
  /**
   * The last XDeclare visited, or null if none has been visited. It is handed to every subtree
   * rewrite so that DOCVAR sources can look up declared types.
   */
  private XDeclare xdeclare;
        
  
  private RewriteRemoveDuplicateDocCallsVisitor()
    {
    super();
    }
  
  private boolean rewrite(Algebra algebra, int type) throws XQueryException
    {
    assert algebra != null;
    assert algebra.getRoot() != null;
    assert algebra.getRoot().getOperatorKind() == XOperator.XRETURN;
    assert RewriteRemoveDuplicates.isStreamType(type);
    
    this.algebra = algebra;
    this.type = type;
    // The root is evaluated once, so the walk starts at ONE.
    quantifier = Quantifier.ONE;
    XOperator root = algebra.getRoot();
    // During this walk, subtree rewrites already happen at XIf, XSequence, XEvery and XSome
    // operators.
    root.accept(this);
    // The whole tree is processed last, after the subtree-level passes made during the walk.
    removeDuplicateDocCalls(algebra, root, xdeclare);
    return isChanged;
    }
  
  public void visit(XDeclare operator) throws XQueryException
    {
    // Save the XDeclare operator to test if a doc name is declared in the main tree
    xdeclare = operator;
    }
  
  public void visit(XDJoin operator) throws XQueryException
    {
    visitXJoinOperator(operator);
    }
  
  public void visit(XEvery operator) throws XQueryException
    {
    visitXQuantify(operator);
    }
  
  public void visit(XIf operator) throws XQueryException
    {
    // A branch is rewritten on its own only when the XIf itself runs at most once; otherwise a
    // binding inside the branch would be evaluated many times. The assertion in
    // removeDuplicateDocCalls requires each branch to be an XReturn.
    if (quantifier == Quantifier.ONE || quantifier == Quantifier.ZERO_OR_ONE)
      {
      removeDuplicateDocCalls(algebra, operator.getThenChild(), xdeclare);
      removeDuplicateDocCalls(algebra, operator.getElseChild(), xdeclare);
      }
    }
  
  
  public void visit(XJoin operator) throws XQueryException
    {
    visitXJoinOperator(operator);
    }
  
  public void visit(XSequence operator) throws XQueryException
    {
    visitXMultiAryOperator(operator);
    }
  
  public void visit(XSome operator) throws XQueryException
    {
    visitXQuantify(operator);
    }
  
  public void visit(XTransform operator) throws XQueryException
    {
    // The quantifier is saved and restored after each child, so narrowing inside one child does
    // not leak into its siblings.
    int quantifier = this.quantifier;
    
    XOperator variablesChild = operator.getVariablesChild();
    variablesChild.accept(this);
    this.quantifier = quantifier;
    
    XOperator modifyChild = operator.getModifyChild();
    modifyChild.accept(this);
    this.quantifier = quantifier;
    
    XOperator returnChild = operator.getReturnChild();
    returnChild.accept(this);
    this.quantifier = quantifier;
    }
  
  /**
   * The right child runs once per tuple of the left child, so it is visited under the product of
   * the outer quantifier and the left child's quantifier.
   */
  private void visitXJoinOperator(XJoinOperator operator) throws XQueryException
    {
    int quantifier = this.quantifier;
    
    operator.getLeftChild().accept(this);
    
    this.quantifier = Quantifier.product(quantifier, operator.getLeftChild().getQuantifier());
    
    operator.getRightChild().accept(this);
    
    // After the join, the position takes the join's own quantifier, so whatever is visited next
    // sees the combined multiplicity.
    this.quantifier = operator.getQuantifier();
    }
  
  private void visitXMultiAryOperator(XMultiAryOperator operator) throws XQueryException
    {
    // Each child of a multi-ary operator is handled as an independent subtree, so a document is
    // shared only within one child. Every child must be an XReturn.
    if (quantifier == Quantifier.ONE || quantifier == Quantifier.ZERO_OR_ONE)
      {
      int size = operator.size();
      for (int i = 0; i < size; i ++)
        {       
        XOperator child = operator.getChild(i);
        removeDuplicateDocCalls(algebra, child, xdeclare);
        }
      }
    }
  
  private void visitXQuantify(XQuantify operator) throws XQueryException
    {
    if (quantifier == Quantifier.ONE || quantifier == Quantifier.ZERO_OR_ONE)
      {
      int size = operator.size();
      for (int i = 0; i < size; i ++)
        {
        // Each child of a quantifier is an XRename that wraps the real subtree, so it is unwrapped
        // before the rewrite.
        XRename xrename = (XRename) operator.getChild(i);
        assert xrename.isChildOfXQuantify();
        
        XOperator child = xrename.getChild();
        removeDuplicateDocCalls(algebra, child, xdeclare);
        }
      }
    }
  
  
  private void removeDuplicateDocCalls(Algebra algebra, XOperator startAt, XDeclare xdeclare) throws XQueryException
    {
    assert startAt != null;
    assert startAt.getOperatorKind() == XOperator.XRETURN;
    
    // This uses the type field set in rewrite, so every subtree pass in one run uses the same
    // stream type.
    Set allDocCalledOncePlus = getAllDocCalledOncePlus(startAt, type);
    
    if (! allDocCalledOncePlus.isEmpty())
      {
      replaceAllDocsCalledOncePlus (algebra, startAt, allDocCalledOncePlus, type, xdeclare);
      // isChanged is set because the name set is non-empty; the boolean returned by
      // replaceAllDocsCalledOncePlus is not consulted.
      isChanged = true;
      }
    }
  }

/**
 * Replaces each matching XSource below startAt with a read of a shared variable, and records one
 * generated variable per distinct name. When it finishes the startAt XReturn, it builds one XLet
 * per recorded name and joins them ahead of that XReturn's child. The fields varNameGenerator,
 * algebra, substitute and recalculateVariablesFlags are inherited.
 */
private static class RewriteReplaceAllDocsCalledOncePlusVisitor extends AlgebraPreOrderSubstituteRemoveVisitor
  {
  private AlgebraPrepareContext algebraPrepareContext;
  private XOperator root;
  private XOperator startAt;
  private Set allDocCalledOncePlus;
  /**
   * Maps each document, directory or variable name to its shared variable. The key can be null for
   * a file-collection call with no argument under DIROPTIMIZATIONPOSSIBLE, which a HashMap
   * accepts.
   */
  private Map docNameToVariableMapping;
  private TypeVisitor typeVisitor;
  private boolean isChanged;
  private int type;
  private XDeclare xdeclare;
  
  private RewriteReplaceAllDocsCalledOncePlusVisitor()
    {
    super();
    }
  
  private boolean rewrite(Algebra algebra,
                          XOperator startAt,
                          Set allDocCalledOncePlus,  
                          int type,
                          XDeclare xdeclare) throws XQueryException 
    {
    assert algebra != null;
    assert algebra.getRoot() != null;
    assert algebra.getRoot().getOperatorKind() == XOperator.XRETURN;
    assert algebra.getAlgebraPrepareContext() != null;
    assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
    assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
    assert startAt != null;
    assert allDocCalledOncePlus != null;
    assert ! allDocCalledOncePlus.isEmpty();
    assert RewriteRemoveDuplicates.isStreamType(type);
    
    algebraPrepareContext = algebra.getAlgebraPrepareContext();
    // varNameGenerator and algebra are inherited fields, filled in here before the walk needs
    // them.
    varNameGenerator = algebraPrepareContext.getAlgebraVarNameGenerator();
    this.algebra = algebra;
    root = algebra.getRoot();
    this.startAt = startAt;
    this.allDocCalledOncePlus = allDocCalledOncePlus;
    // A new map for each run keeps variables from one subtree's pass out of another's.
    docNameToVariableMapping = new HashMap();
    typeVisitor = algebraPrepareContext.getTypeVisitor();
    this.xdeclare = xdeclare;
    
    isChanged = false;
    this.type = type;
    
    startAt.accept(this);
    
    return isChanged;
    }
  public void visit(XReturn operator) throws XQueryException
    {
    // The children are visited first, so the map already holds every name replaced beneath this
    // XReturn before any XLet is built.
    super.visit(operator);
    
    // Only the startAt XReturn receives the bindings; nested XReturn operators are left alone even
    // though their sources may have been replaced.
    if (operator == startAt && ! docNameToVariableMapping.isEmpty())
      {
      ArrayList allXLet = getAllXLet();
      // All XLets are combined into one left operand, so every shared variable is bound before the
      // original child runs.
      XOperator leftChild = AlgebraUtil.getJoinAllOperatorsVarQfyCal(allXLet, algebra);
      
      // Without an XDeclare, the XLets are simply joined in front of the whole child.
      if (XDeclare.findXDeclare(operator) == null)
        {
        XOperator rightChild = operator.getChild();
        XOperator child = AlgebraUtil.createXJoinOperatorVarQfyCal(leftChild, rightChild, algebra);
        operator.setChild(child);
        // The child has changed, so the XReturn's variables must be recalculated.
        operator.calculateVariables();
        }
      else
        {
        // With an XDeclare, the child is taken to be a join whose left side holds the
        // declarations. The XLets go in front of the right side, so the bindings come after the
        // declared variables they may read.
        XJoinOperator xjoinOperator = (XJoinOperator) operator.getChild();
        XOperator rightChild = xjoinOperator.getRightChild();
        rightChild = AlgebraUtil.createXJoinOperatorVarQfyCal(leftChild, rightChild, algebra);
        XOperator child = AlgebraUtil.createXJoinOperatorVarQfyCal(xjoinOperator.getLeftChild(), rightChild, algebra);
        operator.setChild(child);
        operator.calculateVariables();
        }
      }
    }
  
  public void visit(XSource operator) throws XQueryException
    {
    SourceId sourceId = operator.getSourceId();
    
    // Only file sources are considered, matching the check made by the collecting visitor.
    if (sourceId.isFile())
      {
      Expression expression = operator.getExpression();
      
      // Each branch extracts the name the same way the collecting visitor does, so it matches the
      // keys in allDocCalledOncePlus.
      if (type == DOCONCE && ExprUtil.isFnDoc(expression))
        {
        String docName = ExprGetDocName.getDocName(expression);
        handle(docName, operator);
        }
      else if (type == DOCMORE && ExprUtil.isFnDocWithVarNameArgument(expression))
        {
        String docName = ExprGetDocName.getVarName(expression);
        handle(docName, operator);
        }
      else if (type == DIROPTIMIZATIONPOSSIBLE && ExprUtil.isFileCollection(expression))
        {
        String docName = ExprGetDirName.getDirName(expression);
        handle(docName, operator);
        }
      else if (type == DIROPTIMIZATIONNOTPOSSIBLE && ExprUtil.isFileCollectionWithVarNameArgument(expression))
        {
        String docName = ExprGetDirName.getVarName(expression);
        handle(docName, operator);
        }
      else if (type == DOCVAR && isPathExprOrVarName(expression))
        {
        String docName = ExprUtil.getVariable(expression);
        handle(docName, operator);
        }
      }
    }
  
  private void handle(String docName, XSource operator) throws XQueryException
    {
    assert operator != null;
    assert docName != null || this.type == DIROPTIMIZATIONPOSSIBLE;
    
    Expression expression = operator.getExpression();
    
    // Names not in the set are left unchanged, which keeps sources called only once, or under a
    // many-quantifier, as they are.
    if (allDocCalledOncePlus.contains(docName))
      {
      String variable = getVariable(docName);
      
      // A source that is a whole function call or a bare variable becomes an XUngroup from the
      // shared variable into the source's original target variable. The source's type gets its
      // occurrence from the source's quantifier.
      if (expression.getExpressionKind() == Expression.FUNCTION_CALL || 
          expression.getExpressionKind() == Expression.VAR_NAME)
        {
        XQType xqtypeSourceVariable = operator.getXQTypeTargetVariable();
        xqtypeSourceVariable.setOccurrence(operator.getQuantifier());
        boolean isVoid = operator.isVoid();
        substitute = AlgebraUtil.createXUngroupVarQfyCal(variable, operator.getTargetVariable(), xqtypeSourceVariable, isVoid);
        }
      else
        {
        // Otherwise the source is a path. Its first step is replaced by the shared variable, and
        // the path is evaluated as an XEvaluate: with $v shared as $g, $v/a/b becomes $g/a/b.
        assert expression.getExpressionKind() == Expression.PATH_EXPR;
        
        replaceDocCall((PathExpr) expression, variable);
        
        // The edited path is retyped with the no-retype flag on, so existing variable references
        // keep their types. The flag is turned off again right afterwards.
        typeVisitor.setNoRetypeFlag(true); // Do not update variable references during typing.
        typeVisitor.typeExpression(expression);
        typeVisitor.setNoRetypeFlag(false);
        substitute = AlgebraUtil.createXEvaluateVarQfyCal(operator.getTargetVariable(), expression, algebra);
        }
      // The substitute reads the shared variable rather than a document, so the external variables
      // up the tree must be recalculated.
      recalculateVariablesFlags.setRecalculateAllExternalVariables();
      isChanged = true;
      }
    }
  
  
  /**
   * Memoizes one generated variable per name. The first request for "a.xml" allocates a new
   * variable, and every later request for "a.xml" gets the same one, which is what lets the
   * duplicate calls share it.
   */
  private String getVariable(String docName)
    {
    assert docName != null || type == DIROPTIMIZATIONPOSSIBLE;
    
    if (docNameToVariableMapping.containsKey(docName))
      {
      return (String) docNameToVariableMapping.get(docName);
      }
    else
      {
      String variable = varNameGenerator.newVarName(); 
      docNameToVariableMapping.put(docName, variable);
      return variable;
      }
    }
  
  private void replaceDocCall (PathExpr expression, String variable)
    { 
    assert expression != null;
    assert variable != null;
    
    QName qname = new QName(variable);
    VarName varName = new VarName(qname);
    
    // The new variable takes the type of the step it replaces, so the path keeps its typing.
    varName.setXQType(expression.getSteps().get(0).getXQType());
    
    replaceDocCall(expression, varName);
    }
  
  /**
   * This edits the step list in place, so the XSource's own expression object is changed and is
   * the same object later wrapped in the XEvaluate.
   */
  private void replaceDocCall (PathExpr expression, VarName varName)
    {
    assert expression != null;
    assert varName != null;
    
    ExpressionList steps = expression.getSteps();
    steps.set(0, varName);
    }
  
  
  private FunctionCall createFnDoc(String docName) throws XQueryException
    {
    assert docName != null;
    assert type == DOCONCE || type == DOCMORE;
    
    Expression argument = null;
    // DOCONCE names come from literal arguments and are rebuilt as a string literal. DOCMORE names
    // are argument variables, rebuilt as a string variable with an external declaration.
    if (type == DOCONCE)
      {
      argument = new Literal(Literal.STRING, docName);
      }
    else
      {
      argument = getVarNameVarDecl(docName, XQType.string);
      }
    FunctionCall fc = StaticContext.createBuiltInFunctionCall(BuiltInFunctions.FN_DOC, DefaultExpressionList.create(argument));
    // The prefix is set after creation, replacing the one given by the static context.
    fc.getName().setPrefix("ellefen-fn");
    return fc;
    }
  
  
  /**
   * Function call ellefen:file-collection() can have either no argument, a literal string argument 
   * or a single variable name for a string argument.
   * @param docName
   * @return the collection function call
   * @throws XQueryException
   */
  private FunctionCall createFnCollection(String docName) throws XQueryException
     {
     assert docName != null || type == DIROPTIMIZATIONPOSSIBLE;
     assert type == DIROPTIMIZATIONPOSSIBLE || type == DIROPTIMIZATIONNOTPOSSIBLE;
     
     Expression argument = null;
     // A null name under DIROPTIMIZATIONPOSSIBLE comes from a call with no argument, so the
     // rebuilt call also has none.
     if (type == DIROPTIMIZATIONPOSSIBLE && docName != null)
       {
       argument = new Literal(Literal.STRING, docName);
       }
     else if (type == DIROPTIMIZATIONNOTPOSSIBLE)
       {
       // Under DIROPTIMIZATIONNOTPOSSIBLE the name is the argument variable, rebuilt with an
       // external declaration.
       argument = getVarNameVarDecl(docName, XQType.string);
       }
     // A null argument list gives the zero-argument form of the collection call.
     FunctionCall fc = argument != null ?
                       StaticContext.createBuiltInFunctionCall(BuiltInFunctions.FN_COLLECTION, DefaultExpressionList.create(argument)) :
                       StaticContext.createBuiltInFunctionCall(BuiltInFunctions.FN_COLLECTION, null);
     
     fc.getName().setPrefix("ellefen-fn");
     return fc;
     }

  
  private VarDecl getVarDecl(VarName varName) throws XQueryException
    {
    assert varName != null;
    
    // The declaration gets a cloned QName, so it does not share its name object with the VarName.
    VarDecl vd = new VarDecl(VarDecl.PROLOG, varName.getName().cloneQName());
    
    // The variable is declared external, so sources that use it can register it with
    // declareExternalVariable.
    vd.setExternal(true);
    
    // getXQTypeOrNone supplies a fallback type when the VarName has none.
    vd.setTypeDeclaration(ExprUtil.createSequenceType(varName.getXQTypeOrNone(), false));
    vd.setXQType(varName.getXQTypeOrNone());
    return vd;
    }
  
  
  private VarName getVarNameVarDecl(String name, XQType xqtype) throws XQueryException
    {
    assert name != null;
    assert xqtype != null;
    
    QName qname = new QName(name);
    VarName varName = new VarName(qname);
    varName.setXQType(xqtype);
    // The declaration is attached to the VarName; createXSourceVarQfyCalWithFunctionCall and
    // createXSourceVarQfyCalWithVarName later read it back through getVariableDeclaration.
    VarDecl vd = getVarDecl(varName);
    varName.setVariableDeclaration(vd);
    return varName;
    }
  
  
  private ArrayList getAllXLet() throws XQueryException
    {
    assert docNameToVariableMapping != null;
    assert ! docNameToVariableMapping.isEmpty();
    
    ArrayList allXLet = new ArrayList();
    // One XLet per map entry. Their order follows HashMap iteration, not the order of the sources
    // in the tree.
    Iterator it = docNameToVariableMapping.entrySet().iterator();
    
    while (it.hasNext())
      {
      Map.Entry entry = (Map.Entry) it.next();
      String docName = (String) entry.getKey();
      assert docName != null || type == DIROPTIMIZATIONPOSSIBLE; 
      
      String variable = (String) entry.getValue();
      assert variable != null;
      
      // The map value, the shared variable, is passed as targetVariable, so the XLet binds exactly
      // the variable the substitutes read.
      XLet xlet = createXLetXSourceVarQfyCal(variable, docName);
      allXLet.add(xlet);
      }
    return allXLet;
    }

  /**
   *  Create a variable definition with a XLet:
   *      declare variable $$INPUTDOCNAME := doc("FOO.XML")
   * or 
   *      declare variable $$INPUTDIRNAME := ellefen-fn:file-collection("foo")
   * 
   * @param docName the result document name
   * @param targetVariable the variable name to use for the XLet statement
   * @return a XLet that represents the variable definition.
   * @throws XQueryException
   */
  private XLet createXLetXSourceVarQfyCal(String targetVariable, String docName) throws XQueryException
    {
    assert targetVariable != null;
    assert docName != null || type == DIROPTIMIZATIONPOSSIBLE;
    
    // A separate fresh variable receives the XSource's output, and the XLet then binds it to the
    // shared targetVariable.
    String variable = varNameGenerator.newVarName();
    // DOCVAR rebuilds the source from the declared variable; every other type rebuilds a doc or
    // file-collection call.
    XSource xsource = 
      type == DOCVAR ?
      createXSourceVarQfyCalWithVarName (variable, docName) :
      createXSourceVarQfyCalWithFunctionCall (variable, docName);
        
    XLet xlet = AlgebraUtil.createXLetVarQfyCal(variable, targetVariable, xsource, algebra);
    // Loop invariant without external variables, as RewritePullOperators marks an XLet: a loop is
    // then not pushed in front of the XLets over the document that follow it.
    xlet.setLoopInvariant(xlet.getAllExternalVariables().isEmpty());
    return xlet;
    }
  
  private XSource createXSourceVarQfyCalWithFunctionCall(String targetVariable, String docName) throws XQueryException
    {
    assert targetVariable != null;
    assert type == DOCONCE || type == DOCMORE || type == DIROPTIMIZATIONPOSSIBLE || type == DIROPTIMIZATIONNOTPOSSIBLE;
    assert docName != null || type == DIROPTIMIZATIONPOSSIBLE;
    
    FunctionCall expression = 
      type == DIROPTIMIZATIONPOSSIBLE || type == DIROPTIMIZATIONNOTPOSSIBLE ?
      createFnCollection(docName): 
      createFnDoc(docName);
    
    typeVisitor.setNoRetypeFlag(true); // Do not update variable references during typing.
    // The new call is typed before a source id is derived from it. The no-retype flag keeps the
    // typing from updating variable references.
    typeVisitor.typeExpression(expression);
    typeVisitor.setNoRetypeFlag(false);
    
    SourceId sourceId = SourceId.getSourceId(algebraPrepareContext, expression);
    XSource xsource = new XSource(expression, targetVariable, sourceId);
    // For the variable-argument types, argument 0 is the VarName made by getVarNameVarDecl, so its
    // declaration exists and is registered as an external variable of the source.
    if (type == DOCMORE || type == DIROPTIMIZATIONNOTPOSSIBLE)
      {
      VarName varName = (VarName) expression.getArguments().get(0);
      VarDecl varDecl = varName.getVariableDeclaration();
      xsource.declareExternalVariable(varDecl);
      }
    // Variables are calculated before quantifiers, and both happen here, which is why
    // removeDuplicateDocNames does not ask for a quantifier pass.
    xsource.calculateVariables();
    xsource.calculateQuantifiers(algebra);

    return xsource;
    }
  
  private XSource createXSourceVarQfyCalWithVarName(String targetVariable, String docName) throws XQueryException
    {
    assert targetVariable != null;
    assert docName != null;
    assert type == DOCVAR;
    
    assert xdeclare != null;
    assert xdeclare.getAllDeclaredVariables().contains(docName);
    assert xdeclare.getVariable(docName) != null;
    // The variable's type comes from the XDeclare entry and must be a document or node type; the
    // collector and rewriter both run only after the XDeclare has been visited and saved.
    XDeclare.Var var = xdeclare.getVariable(docName);
    XQType xqtype = var.getXQTypeTargetVariable();
    assert xqtype != null && (xqtype.isDocument() || xqtype.isNode());
    
    VarName varName = getVarNameVarDecl (docName, xqtype);
    
    SourceId sourceId = SourceId.getSourceId(algebraPrepareContext, varName);
    XSource xsource = new XSource(varName, targetVariable, sourceId);
    VarDecl varDecl = varName.getVariableDeclaration();
    xsource.declareExternalVariable(varDecl);
    xsource.calculateVariables();
    xsource.calculateQuantifiers(algebra);

    return xsource;
    }
  }

/**
 * Sorts every name in the subtree into exactly one of four sets: called once, called more than
 * once but at most once per evaluation, called under a many-quantifier, or called only
 * conditionally. It returns the second set. The assertions after the walk check that the four sets
 * stay disjoint.
 */
private static class AlgebraGetAllDocCalledOncePlusVisitor extends AlgebraPreOrderVisitor
  {
  // Names of input documents called once.
  private Set allDocCalledOnce;  
  // Names of input documents called more than once, each time at most once.
  private Set allDocCalledOncePlus;
  // Names of input documents called under a quantifier that allows many calls.
  private Set allDocCalledMore;
  // Names of input documents called only conditionally
  private Set allDocCalledConditionally;
  // Quantifier of the current position in the tree
  private int quantifier;
  // indicates whether we are below an XIf statement
  private boolean isXIf;

  /**
   * The stream type chooses which kind of XSource counts as a call and how its name is taken.
   */
  private int type;
  /**
   * The last XDeclare seen, or null if none has been seen. DOCMORE and DIROPTIMIZATIONNOTPOSSIBLE
   * names count only if they are declared there.
   */
  private XDeclare xdeclare;
  
  private AlgebraGetAllDocCalledOncePlusVisitor()
    {
    super();
    }

  private Set getAllDocCalledOncePlus(XOperator root, int type) throws XQueryException 
    {
    assert root != null;
    assert RewriteRemoveDuplicates.isStreamType(type);
        
    this.type = type;
    allDocCalledOnce = new HashSet();
    allDocCalledOncePlus = new HashSet();
    allDocCalledMore = new HashSet();
    allDocCalledConditionally = new HashSet();
    // The walk starts at ONE with isXIf false, so a call at the top level counts as unconditional
    // and single.
    quantifier = Quantifier.ONE;
    isXIf= false;
    
    root.accept(this);
    
    assert SetUtility.intersectIsEmpty(allDocCalledOnce, allDocCalledOncePlus); 
    assert SetUtility.intersectIsEmpty(allDocCalledOnce, allDocCalledMore); 
    assert SetUtility.intersectIsEmpty(allDocCalledOncePlus, allDocCalledMore); 
    
    assert SetUtility.intersectIsEmpty(allDocCalledOnce, allDocCalledConditionally); 
    assert SetUtility.intersectIsEmpty(allDocCalledOncePlus, allDocCalledConditionally);
    assert SetUtility.intersectIsEmpty(allDocCalledMore, allDocCalledConditionally); 
    // Each XIf visit restores the previous isXIf, so the flag must be false again once the walk
    // ends.
    assert ! isXIf;
        
    return allDocCalledOncePlus;
    }
  
  public void visit(XDeclare operator) throws XQueryException
    {
    // Save the XDeclare operator to test if a doc name is declared in the main tree
    xdeclare = operator;
    }
  
  public void visit(XDJoin operator) throws XQueryException
    {
    visitXJoinOperator(operator);
    }
  
  public void visit(XEvery operator) throws XQueryException
    {
    // XEvery and XSome are walked like multi-ary operators here, with each child under the
    // quantifier saved before it. The walking visitor instead treats them as quantifiers.
    visitXMultiAryOperator(operator);
    }
  
  public void visit(XIf operator) throws XQueryException
    {
    // The previous quantifier and isXIf are saved, so nested XIf operators restore their outer
    // state on exit.
    int quantifier = this.quantifier;
    boolean isXIf = this.isXIf;
    // Every call in either branch counts as conditional.
    this.isXIf = true;
    
    XOperator thenChild = operator.getThenChild();
    thenChild.accept(this);
    this.quantifier = quantifier;
    
    XOperator elseChild = operator.getElseChild();
    elseChild.accept(this);
    this.quantifier = quantifier;
    
    this.isXIf = isXIf;
    }
  
  public void visit(XJoin operator) throws XQueryException
    {
    visitXJoinOperator(operator);
    }
  
  public void visit(XSequence operator) throws XQueryException
    {
    visitXMultiAryOperator(operator);
    }
  
  public void visit(XSome operator) throws XQueryException
    {
    visitXMultiAryOperator(operator);
    }
  
  public void visit(XSource operator) throws XQueryException
    {
    assert operator.getExpression().getExpressionKind() != Expression.FLWOR_EXPR;
    SourceId sourceId = operator.getSourceId();
    
    if (sourceId.isFile())
      {
      Expression expression = operator.getExpression();
      
      if (type == DOCONCE && ExprUtil.isFnDoc(expression))
        {
        assert ExprUtil.isFnDocWithLiteralArgument(expression);
        String docName = ExprGetDocName.getDocName(expression);
        handle(docName);
        }
      else if (type == DIROPTIMIZATIONPOSSIBLE && ExprUtil.isFileCollection(expression))
        {
        String docName = ExprGetDirName.getDirName(expression);
        handle(docName);
        }
      else if (type == DOCMORE && ExprUtil.isFnDocWithVarNameArgument(expression))
        {
        String docName = ExprGetDocName.getVarName(expression);
        // A doc call whose argument variable is not declared by XDeclare is ignored, so it never
        // joins any set and is never shared.
        if (xdeclare != null && xdeclare.getAllDeclaredVariables().contains(docName)) // xdeclare is null when no XDeclare has been visited.
          {
          handle(docName);
          }
        }
      else if (type == DIROPTIMIZATIONNOTPOSSIBLE && ExprUtil.isFileCollectionWithVarNameArgument(expression))
        {
        String docName = ExprGetDirName.getVarName(expression);
        if (xdeclare != null && xdeclare.getAllDeclaredVariables().contains(docName)) // xdeclare is null when no XDeclare has been visited.
          {
          handle(docName);
          }
        else if (docName == null)
          {
          handle(docName);
          }
        }
      else if (type == DOCVAR && isPathExprOrVarName(expression))
        {
        String docName = ExprUtil.getVariable(expression);
        handle(docName);        
        }
      }
    }
  
  public void visit(XTransform operator) throws XQueryException
    {
    // The quantifier is restored after each child, so narrowing inside one child does not leak
    // into its siblings.
    int quantifier = this.quantifier;
    
    XOperator variablesChild = operator.getVariablesChild();
    variablesChild.accept(this);
    this.quantifier = quantifier;
    
    XOperator modifyChild = operator.getModifyChild();
    modifyChild.accept(this);
    this.quantifier = quantifier;
    
    XOperator returnChild = operator.getReturnChild();
    returnChild.accept(this);
    this.quantifier = quantifier;
    }
  
  private void visitXJoinOperator(XJoinOperator operator) throws XQueryException
    {
    int quantifier = this.quantifier;
    
    operator.getLeftChild().accept(this);
    // The right child runs once per left tuple, so it is counted under the product of the outer
    // quantifier and the left child's quantifier.
    this.quantifier = Quantifier.product(quantifier, operator.getLeftChild().getQuantifier());

    operator.getRightChild().accept(this);
    this.quantifier = operator.getQuantifier();
    }
  
  private void visitXMultiAryOperator(XMultiAryOperator operator) throws XQueryException
    {
    int size = operator.size();
    for (int i = 0; i < size; i ++)
      {
      // Each child starts from the same saved quantifier, so one child's joins do not affect how
      // its siblings are counted.
      int quantifier = this.quantifier;
      XOperator child = operator.getChild(i);
      child.accept(this);
      this.quantifier = quantifier;
      }
    }
  
  private void handle(String docName)
    {
    assert docName != null || type == DIROPTIMIZATIONPOSSIBLE;
    
    // A call under ONE_OR_MORE or ZERO_OR_MORE moves the name to allDocCalledMore for good and
    // removes it from the others. For example, "a.xml" seen once at the top level and once under
    // ZERO_OR_MORE ends in allDocCalledMore and is not returned.
    if (quantifier == Quantifier.ONE_OR_MORE || quantifier == Quantifier.ZERO_OR_MORE)
      {
      allDocCalledMore.add(docName);
      allDocCalledOnce.remove(docName);
      allDocCalledOncePlus.remove(docName);
      allDocCalledConditionally.remove(docName);
      }
    else if (! isXIf) // Not below an XIf: the doc call is made unconditionally.
      {
      // Worked cases for unconditional calls: the first "a.xml" goes to allDocCalledOnce, and the
      // second moves it to allDocCalledOncePlus. A name seen first inside an XIf and then outside
      // moves from allDocCalledConditionally to allDocCalledOncePlus.
      if (! allDocCalledOnce.contains(docName) && 
          ! allDocCalledOncePlus.contains(docName) && 
          ! allDocCalledMore.contains(docName) && 
          ! allDocCalledConditionally.contains(docName))
          {
          allDocCalledOnce.add(docName);
          }
      else if (allDocCalledOnce.contains(docName))
        {
        allDocCalledOnce.remove(docName);
        allDocCalledOncePlus.add(docName);
        }
        else if (allDocCalledConditionally.contains(docName))
          {
          allDocCalledConditionally.remove(docName);
          allDocCalledOncePlus.add(docName);
          }
      }
    else if (! allDocCalledOnce.contains(docName) && 
             ! allDocCalledOncePlus.contains(docName) && 
             ! allDocCalledMore.contains(docName) && 
             ! allDocCalledConditionally.contains(docName))
      {
      allDocCalledConditionally.add(docName);
      }
    else if (allDocCalledOnce.contains(docName))
      {
      allDocCalledOnce.remove(docName);
      allDocCalledOncePlus.add(docName);
      }
    }
  }

/**
 * For each variable bound by a plain XLet over an XEvaluate and used only in single-variable
 * fn:data() calls, the binding's expression is wrapped in fn:data(), unless its type is atomic,
 * and each use becomes an XUngroup of the variable. fn:data() is then computed once, where the
 * variable is bound.
 */
private static class RewriteReplaceFnDataVisitor1 extends AlgebraPreOrderSubstituteVisitor
  {
  private AlgebraPrepareContext algebraPrepareContext;
  private Set allVariablesUsedInFnDataOnly;
  private boolean isChanged;
  
  private RewriteReplaceFnDataVisitor1 ()
    {
    super();
    }
  
  private void rewrite(XOperator root, 
                       Set allVariablesUsedInFnDataOnly, 
                       AlgebraPrepareContext algebraPrepareContext) throws XQueryException
    {
    assert root != null;
    assert allVariablesUsedInFnDataOnly != null;
    assert ! allVariablesUsedInFnDataOnly.isEmpty();
    assert algebraPrepareContext != null;
    
    this.allVariablesUsedInFnDataOnly = allVariablesUsedInFnDataOnly;
    this.algebraPrepareContext = algebraPrepareContext;
    isChanged = false;
    
    // stopAtLabeledSubtree is an inherited flag set before the walk, just as the analysis visitor
    // sets it, so the rewrite covers the same part of the tree the analysis examined.
    stopAtLabeledSubtree = true;
    root.accept(this);  
     
    assert isChanged;
    }
  
  public void visit(XEvaluate operator) throws XQueryException
    {
    Expression expression = operator.getExpression();
    
    // Only fn:data($v) with exactly one external variable is replaced, which is the same condition
    // the analysis used to mark a fn:data use.
    if (ExprUtil.isFnDataVarName(expression) && operator.getAllExternalVariables().size() == 1)
      {
      String variable = (String) operator.getAllExternalVariables().iterator().next();
      if (allVariablesUsedInFnDataOnly.contains(variable))
        {
        // The XUngroup reads $v and writes the XEvaluate's target, so code downstream still finds
        // its expected variable.
        substitute = AlgebraUtil.createXUngroupVarCal(variable, operator.getTargetVariable());
        isChanged = true;
        }
      }
    }
  public void visit(XLet operator) throws XQueryException
    {
    // The children are visited first, and only then is the XLet's own child replaced.
    super.visit(operator);
    
    if (allVariablesUsedInFnDataOnly.contains(operator.getTargetVariable()))
      {
      // The analysis keeps only variables bound by an XLet over an XEvaluate, so the cast below
      // holds.
      assert operator.getChild().getOperatorKind() == XOperator.XEVALUATE;
      XEvaluate xevaluate = (XEvaluate) operator.getChild();
      Expression expression = xevaluate.getExpression();
      XQType xqtype = expression.getXQType();
      
      // An atomic value is its own typed value, so an atomic binding is left as it is.
      if (! xqtype.isAtomicType())
        {
        FunctionCall functionCall = ExprUtil.createFunctionCall(BuiltInFunctions.FN_DATA, expression, xqtype, algebraPrepareContext.getTypeVisitor());
        // The new XEvaluate keeps the old target variable, so the XLet still binds the same name.
        xevaluate = AlgebraUtil.createXEvaluateVarCal(xevaluate.getTargetVariable(), functionCall);
        
        operator.setChild(xevaluate);
        isChanged = true;
        }
      }
    }
  }

/**
 * For each variable used in more than one fn:data() call, a temp variable is generated. Each place
 * that binds the variable, whether an XLet or an XRename, is joined with an XLet that binds the
 * temp to fn:data() of the variable, or to its plain ungrouped value when the type is atomic.
 * Every fn:data() use becomes an XUngroup of the temp, so fn:data() is computed once per binding.
 */
private static class RewriteReplaceFnDataVisitor2 extends AlgebraPreOrderSubstituteVisitor
  {
  private AlgebraPrepareContext algebraPrepareContext;
  private Set allVariablesUsedMore;
  private boolean isChanged;
  private Map variablesMapping;
  
  private RewriteReplaceFnDataVisitor2 ()
    {
    super();
    }
  private void rewrite(XOperator root, 
                       Set allVariablesUsedMore, 
                       AlgebraPrepareContext algebraPrepareContext) throws XQueryException
    {
    assert root != null;
    assert allVariablesUsedMore != null;
    assert ! allVariablesUsedMore.isEmpty();
    assert algebraPrepareContext != null;
    
    this.allVariablesUsedMore = allVariablesUsedMore;
    this.algebraPrepareContext = algebraPrepareContext;
    isChanged = false;
    
    // The map is built before the walk, so the use sites and the binding sites agree on each temp
    // name whatever order they are visited in.
    variablesMapping = getVariablesMapping();
    
    stopAtLabeledSubtree = true;
    root.accept(this);
    
    assert isChanged;
    }
  
  public void visit(XEvaluate operator) throws XQueryException
    {
    Expression expression = operator.getExpression();
    
    if (ExprUtil.isFnDataVarName(expression) && operator.getAllExternalVariables().size() == 1)
      {
      String variable = (String) operator.getAllExternalVariables().iterator().next();
      if (allVariablesUsedMore.contains(variable))
        {
        // The map holds every variable in allVariablesUsedMore, so the lookup cannot miss for a
        // variable that passed the contains check above.
        String tempVariable = (String) variablesMapping.get(variable);
        assert tempVariable != null;
        
        substitute = AlgebraUtil.createXUngroupVarCal(tempVariable, operator.getTargetVariable());
        // The substitute reads the temp instead of the original variable, so the external
        // variables up the tree change.
        recalculateVariablesFlags.setRecalculateAllExternalVariables();
        isChanged = true;
        }
      }
    }
  
  public void visit(XLet operator) throws XQueryException
    {
    super.visit(operator);
    
    String targetVariable = operator.getTargetVariable();
    if (allVariablesUsedMore.contains(targetVariable))
      {
      // The type of the bound value decides between recomputing fn:data() and simply ungrouping
      // the atomic value.
      XQType xqtype = AlgebraGetXQType.getXQType(operator);
      assert xqtype != null;
      
      XLet xlet = xqtype.isAtomicType() ? 
                  createXLetXUngroupVarCal(targetVariable) : 
                  createXLetXEvaluateVarCal(targetVariable, xqtype);
      
      // The original operator is the first operand of the XDJoin, so the variable is bound before
      // its temp is computed from it.
      substitute = AlgebraUtil.createXDJoinVarCal(operator, xlet);      
      // A new variable is introduced at this point, so all variables, not only the external ones,
      // are recalculated.
      recalculateVariablesFlags.setRecalculateAllVariables();
      isChanged = true;
      }
    }
  public void visit(XRename operator) throws XQueryException
    {
    // Variables bound by an XRename, such as quantifier variables, get the same extra binding as
    // those bound by an XLet.
    super.visit(operator);
    
    String targetVariable = operator.getTargetVariable();
    if (allVariablesUsedMore.contains(targetVariable))
      {
      XQType xqtype = AlgebraGetXQType.getXQType(operator);
      assert xqtype != null;
      
      XLet xlet = xqtype.isAtomicType() ? 
                  createXLetXUngroupVarCal(targetVariable) : 
                  createXLetXEvaluateVarCal(targetVariable, xqtype);
      
      substitute = AlgebraUtil.createXDJoinVarCal(operator, xlet);      
      recalculateVariablesFlags.setRecalculateAllVariables();
      isChanged = true;
      }
    }
  
  private XLet createXLetXEvaluateVarCal(String targetVariable, XQType xqtype) throws XQueryException
    {
    assert targetVariable != null;
    assert xqtype != null;
    
    VarNameGenerator varNameGenerator = algebraPrepareContext.getAlgebraVarNameGenerator();
    QName qname = new QName(targetVariable);
    VarName varName = new VarName(qname);
    
    // A fresh VarName for the variable is wrapped in fn:data() and typed with the bound value's
    // type.
    FunctionCall functionCall = ExprUtil.createFunctionCall(BuiltInFunctions.FN_DATA, varName, xqtype, algebraPrepareContext.getTypeVisitor());
    
    String tempVariable = (String) variablesMapping.get(targetVariable);
    assert tempVariable != null;
    // The XLet binds the temp registered for this variable in variablesMapping, which is the name
    // the XUngroup substitutes read.
    XLet xlet = AlgebraUtil.createXLetXEvaluateVarCal(tempVariable, functionCall, varNameGenerator);
    
    return xlet;
    }
  
  private XLet createXLetXUngroupVarCal(String targetVariable) throws XQueryException
    {
    VarNameGenerator varNameGenerator = algebraPrepareContext.getAlgebraVarNameGenerator();
    // For atomic values no fn:data() call is needed: a fresh intermediate variable takes the
    // ungrouped value, and the XLet binds the temp to it.
    String newVariable = varNameGenerator.newVarName();
    
    XUngroup xungroup = AlgebraUtil.createXUngroupVarCal(targetVariable, newVariable);
    
    String mappedVariable = (String) variablesMapping.get(targetVariable);
    assert mappedVariable != null;
    
    XLet xlet = AlgebraUtil.createXLetVarCal(newVariable, mappedVariable, xungroup);
    
    return xlet;
    }
  
  private Map getVariablesMapping()
    {
    assert allVariablesUsedMore != null;
    assert ! allVariablesUsedMore.isEmpty();
    assert algebraPrepareContext != null;
    
    // One generated name per variable: for example {$a, $b} gives {$a → new1, $b → new2}.
    Map variablesMapping = new HashMap();
    
    VarNameGenerator varNameGenerator = algebraPrepareContext.getAlgebraVarNameGenerator();
    Iterator it = allVariablesUsedMore.iterator();
    while (it.hasNext())
      {
      String variable = (String) it.next();
      String tempVariable = varNameGenerator.newVarName();
      variablesMapping.put(variable, tempVariable);
      }
    return variablesMapping;
    }
  }

/**
 * Sorts variables into those used only in single-variable fn:data() calls and those with any other
 * use. Expression variables of the listed operator kinds, the XReturn target and the XUngroup
 * source all count as other uses. The result is the fn:data-only set narrowed to variables bound
 * by a plain XLet over an XEvaluate.
 */
private static class AlgebraGetAllVariablesUsedInFnDataOnlyVisitor extends AlgebraPreOrderVisitor
  {
  // Names of variables used only in fn:data() calls.
  private Set allVariablesUsedInFnDataOnly;  
  // Names of variables used outside of fn:data() calls.
  private Set allVariablesNotUsedInFnDataOnly;
  // Names of variables bound by an XLet over an XEvaluate operator.
  private Set allVariablesDeclaredByXEvaluate;
  
  private AlgebraGetAllVariablesUsedInFnDataOnlyVisitor()
    {
    super();
    }

  private Set getAllVariablesUsedInFnDataOnly(XOperator root) throws XQueryException 
    {
    assert root != null;
        
    allVariablesUsedInFnDataOnly = new HashSet();
    allVariablesNotUsedInFnDataOnly = new HashSet();
    allVariablesDeclaredByXEvaluate = new HashSet();
        
    // Set before the walk, as in the other fn:data visitors, so analysis and rewrite cover the
    // same part of the tree.
    stopAtLabeledSubtree = true;
    root.accept(this);
    
    assert SetUtility.intersectIsEmpty(allVariablesNotUsedInFnDataOnly, allVariablesUsedInFnDataOnly); 
    
    // Remove all variables that are not bound by an XLet over an XEvaluate operator.
    allVariablesUsedInFnDataOnly.retainAll(allVariablesDeclaredByXEvaluate);
    return allVariablesUsedInFnDataOnly;
    }

  public void visit(XEvaluate operator) throws XQueryException
    {
    Expression expression = operator.getExpression();
    
    if (ExprUtil.isFnDataVarName(expression))
      {
      // A fn:data() expression with more or fewer than one external variable is counted neither as
      // a fn:data use nor as another use.
      if (operator.getAllExternalVariables().size() == 1)
        {
        String variable = (String) operator.getAllExternalVariables().iterator().next();
        handle(variable, true);
        }
      }
    else
      {
      // Any other expression counts as an ordinary use for every variable it reads.
      handle(operator.getExpressionVariables());
      }
    }
  
  public void visit(XDJoin operator) throws XQueryException
    {
    super.visit(operator);
    // A join's expression is optional, and only a present one adds uses.
    if (operator.getExpression() != null)
      {
      handle(operator.getExpressionVariables());
      }
    }
  
  public void visit(XEvery operator) throws XQueryException
    {
    super.visit(operator);
    handle(operator.getExpressionVariables());
    }
  
  public void visit(XFunction operator) throws XQueryException
    {
    handle(operator.getExpressionVariables());
    }
  
  public void visit(XIf operator) throws XQueryException
    {
    super.visit(operator);
    handle(operator.getExpressionVariables());
    }
  
  public void visit(XJoin operator) throws XQueryException
    {
    super.visit(operator);
    if (operator.getExpression() != null)
      {
      handle(operator.getExpressionVariables());
      }
    }
  
  public void visit(XLet operator) throws XQueryException
    {
    super.visit(operator);
        
    if (! operator.isCopy() && ! operator.hasTypeDeclaration())
      {
      if (operator.getChild().getOperatorKind() == XOperator.XEVALUATE)
        {
        XEvaluate xevaluate = (XEvaluate) operator.getChild();
        if (! xevaluate.getExpression().hasMediatorEvaluatePragma())
          {
          allVariablesDeclaredByXEvaluate.add(operator.getTargetVariable());
          }
        }
      }
    }
  public void visit(XReturn operator) throws XQueryException
    {
    super.visit(operator);
    // A returned variable counts as an ordinary use, so it never qualifies.
    handle(operator.getTargetVariable(), false);
    }
  
  public void visit(XSelect operator) throws XQueryException
    {
    super.visit(operator);
    handle(operator.getExpressionVariables());
    }
  
  public void visit(XSome operator) throws XQueryException
    {
    super.visit(operator);
    handle(operator.getExpressionVariables());
    }
  
  public void visit(XSort operator) throws XQueryException
    {
    super.visit(operator);
    handle(operator.getExpressionVariables());
    }
  
  public void visit(XTag operator) throws XQueryException
    {
    handle(operator.getExpressionVariables());
    }
  
  public void visit(XUngroup operator) throws XQueryException
    {
    // An XUngroup reads its source variable directly, which counts as an ordinary use.
    handle(operator.getSourceVariable(), false);
    }
  
  public void visit(XUpdate operator) throws XQueryException
    {
    handle(operator.getExpressionVariables());
    }
  
  private void handle(Set variables)
    {
    assert variables != null;
    
    Iterator it = variables.iterator();
    while (it.hasNext())
      {
      String variable = (String) it.next();
      handle(variable, false);
      }
    }
  
  private void handle(String variable, boolean isUsedInFnDdataCall)
    {
    assert variable != null;
    
    // Once a variable has an ordinary use it stays in allVariablesNotUsedInFnDataOnly. A fn:data
    // use seen afterwards is ignored, and one seen before is moved there, so the order of visits
    // does not change the result.
    if (isUsedInFnDdataCall)
      {
      if (! allVariablesNotUsedInFnDataOnly.contains(variable) && ! allVariablesUsedInFnDataOnly.contains(variable))
        {
        boolean isAdded = allVariablesUsedInFnDataOnly.add(variable);
        assert isAdded;
        }
      }
    else if (allVariablesUsedInFnDataOnly.contains(variable))
      {
      allVariablesUsedInFnDataOnly.remove(variable);
      boolean isAdded = allVariablesNotUsedInFnDataOnly.add(variable);
      assert isAdded; 
      }
    else if (! allVariablesNotUsedInFnDataOnly.contains(variable))
      {
      boolean isAdded = allVariablesNotUsedInFnDataOnly.add(variable);
      assert isAdded; 
      }
    }
  }

/**
 * Counts the fn:data() uses of each variable not declared by XDeclare and returns those used more
 * than once.
 */
private static class AlgebraGetAllVariablesUsedMoreInFnDataVisitor extends AlgebraPreOrderVisitor
  {
  // Names of variables used in exactly one fn:data() call and not declared by the XDeclare operator
  private Set allVariablesUsedOnce;  
  // Names of variables used in more than one fn:data() call and not declared by the XDeclare operator
  private Set allVariablesUsedMore;
  // XDeclare operator used to find all declared variables.
  private XDeclare xdeclare;
  
  private AlgebraGetAllVariablesUsedMoreInFnDataVisitor()
    {
    super();
    }

  private Set getAllVariablesUsedMoreInFnData(XOperator root) throws XQueryException 
    {
    assert root != null;
        
    allVariablesUsedOnce = new HashSet();
    allVariablesUsedMore = new HashSet();
    // Reset for each run, so declarations from an earlier tree cannot hide variables in this one.
    xdeclare = null;
        
    stopAtLabeledSubtree = true;
    root.accept(this);
    
    assert SetUtility.intersectIsEmpty(allVariablesUsedMore, allVariablesUsedOnce); 
    return allVariablesUsedMore;
    }
  
  public void visit(XDeclare operator) throws XQueryException
    {
    // Save the XDeclare operator to test if a variable is declared in the main tree
    xdeclare = operator;
    }
  
  public void visit(XEvaluate operator) throws XQueryException
    {
    Expression expression = operator.getExpression();
    
    if (ExprUtil.isFnDataVarName(expression))
      {
      if (operator.getAllExternalVariables().size() == 1)
        {
        String variable = (String) operator.getAllExternalVariables().iterator().next();
        handle(variable);
        }
      }
    }
  
  private void handle(String variable)
    {
    assert variable != null;
    // Variables declared by XDeclare are skipped. Uses seen before any XDeclare has been visited
    // are counted for every variable.
    if (xdeclare == null || ! xdeclare.getAllDeclaredVariables().contains(variable))
      {
      // First use puts the variable in allVariablesUsedOnce, and the second moves it to
      // allVariablesUsedMore. For example, three uses of $v leave it in allVariablesUsedMore,
      // because further uses change nothing.
      if (! allVariablesUsedOnce.contains(variable) && ! allVariablesUsedMore.contains(variable))
        {
        boolean isAdded = allVariablesUsedOnce.add(variable);
        assert isAdded;
        }
      else if (allVariablesUsedOnce.contains(variable))
        {
        boolean isRemoved = allVariablesUsedOnce.remove(variable);
        assert isRemoved;
        
        boolean isAdded = allVariablesUsedMore.add(variable);
        assert isAdded;
        }
      }
    }
  }
}
