/*
 * Rewrites an XQuery expression tree so that queries over fn:collection calls read the columns of
 * an inlined collection directly instead of building whole rows. preNormalize walks the tree with
 * this visitor. visit(PathExpr) turns short collection paths into one-variable FLWOR expressions,
 * moving column predicates into where clauses; which path shapes qualify depends on the
 * extractor's forest option. visit(FLWORExpr) first folds single-use let bindings into their
 * reference, then swaps each for variable bound to a collection path for a clone of the
 * collection's own variable declaration. Each reference to that variable becomes a cloned column
 * expression, an atomic column call, or the cloned full row. The fields _inlinedCollection,
 * _clonedVarDecl and _vardeclCloneContext pass state from handleFlwrVarDecl into the FLWOR
 * rewrite, and reset clears them after each run.
 */
package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.VariableContext;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.AtomicType;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.CheckParentsVisitor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.ContextItemExpr;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FilterExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.NameTest;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

/**
 * Rewrites path expressions and FLWOR variables over collections so that
 * the columns of the inlined collections are used directly.
 */
public class PreNormalizeVisitor extends AllExpressionVisitor
{
  /**
   * Source of inlined collections, the variable name generator, the extractor metadata option and
   * the type visitor; set once by the constructor and dereferenced by nearly every rewrite.
   */
  private NormalizeVisitor _nv = null;

  /**
   * Collection most recently inlined by handleFlwrVarDeclPathExpression; doCase1VarSubstitutions,
   * atomizeIfPossible, appendOrderby and inlineCompleteTableClone read it while the same for
   * variable is handled, so they must run after it is set.
   */
  private InlinedCollection _inlinedCollection = null;

  /**
   * Clone of the variable declaration of the inlined collection,
   * created in cloneVarlDeclFrom
   */
  private VarDecl _clonedVarDecl = null;

  /**
   * Clone context used for cloning the expressions of the inlined collection
   */
  private Expression.CloneContext _vardeclCloneContext = null;

  /**
   * Static counters, so they accumulate over all instances and runs and are never cleared here;
   * printStats reports them.
   */
  private static int stats_forincount = 0;
  private static int stats_successfullCollectionNormalizations = 0;
  private static int stats_failedCollectionNormalizations = 0;
  /**
   * One slot per full-inline reason, indexed by the reason argument of inlineCompleteTableClone,
   * which doCase1VarSubstitutions passes as the literals 0 to 3.
   */
  private static int[] stats_completeTableCloneInlines = new int[4];
  private static int stats_optimizedInlines = 0;
  /**
   * Public, unlike the other counters, so code outside this class can add to it.
   */
  public static int stats_collectionsDoneByOldNormalizer = 0;

  /**
   * Names for the four indexes of stats_completeTableCloneInlines: no column expression for the
   * key, a path after the variable that is not a plain name step (optionally followed by text()),
   * a variable that is not the first step or a path of the wrong length, and a reference that is
   * not inside a path.
   */
  private static final int FULL_INLINE_REASON_COLUMNNOTFOUND = 0;
  private static final int FULL_INLINE_REASON_TOOMANYSTEPS = 1;
  private static final int FULL_INLINE_REASON_VARNOTFIRSTOFPATH = 2;
  private static final int FULL_INLINE_REASON_VARNOTINPATH = 3;

  /**
   * Writes every counter to standard output, with one line per full-inline reason taken from the
   * array length.
   */
  public static void printStats()
  {
    System.out.println();
    System.out.println( "<<<<<<<<<<<<<<<<<< NORMALIZATION STATISTICS >>>>>>>>>>>>>>>>>>>>>" );
    System.out.println( "# for...in ... encountered            : " + stats_forincount );
    System.out.println( "# successfully translated Collections : " + stats_successfullCollectionNormalizations );
    System.out.println( "# failed translated Collections       : " + stats_failedCollectionNormalizations );
    System.out.println( "# Collections done by old normalizer  : " + stats_collectionsDoneByOldNormalizer );
    System.out.println( "# optimized inlines\t\t\t\t\t\t\t\t\t  : " + stats_optimizedInlines );
    for ( int i = 0; i < PreNormalizeVisitor.stats_completeTableCloneInlines.length; i++ )
      System.out.println( "# full table inlines (" + i + ")          : " + PreNormalizeVisitor.stats_completeTableCloneInlines[ i ] );
    System.out.println( "<<<<<<<<<<<<<<<<<< /NORMALIZATION STATISTICS >>>>>>>>>>>>>>>>>>>>>" );
    System.out.println();
  }

  /**
   * reset leaves the per-collection state null; nv must not be null because the rewrites call into
   * it without checks.
   */
  public PreNormalizeVisitor( NormalizeVisitor nv ) throws XQueryException
  {
    reset();
    _nv = nv;
  }

  /**
   * Reset
   */
  public void reset()
  {
    // Clearing _vardeclCloneContext matters because cloneVarlDeclFrom creates a fresh context only
    // when the field is null; within one preNormalize run, every collection shares a single
    // context.
    _clonedVarDecl = null;
    _vardeclCloneContext = null;
    _inlinedCollection = null;
  }

  /**
   * Normalize
   * @param expression Expression
   * @throws XQueryException
   */
  public void preNormalize( Expression expression ) throws XQueryException
  {
    // accept dispatches to the visit overloads below; the assertion checks that the parent links
    // are still consistent after all the hookUpInParent replacements, and reset then drops the
    // per-run state.
    expression.accept( this );
    assert CheckParentsVisitor.checkExpression( expression );
    reset();
  }

  /**
   * Replaces a descendant-or-self::node() step by the table step (and the
   * row step) when the following step names a column of the collection.
   */
  private void handleNonForestDescendantOrSelf( ExpressionList steps, InlinedCollection ic )
  {
    // With four steps [collection, descendant-or-self::node(), X, Y], X must be the row name and Y
    // a column, and X must not also be a column or the table name. Step 1 then becomes
    // child::table, so collection(..)//ROW/BILLTONAME becomes
    // collection(..)/CUSTOMERS/ROW/BILLTONAME.
    if ( steps.size() == 4 )
    {
      if ( checkStepMatchesQName( steps.get( 2 ), ic.getRowElementName() ) &&
          checkStepMatchesAnyQname( steps.get( 3 ), ic ) &&
          !checkStepMatchesAnyQname( steps.get( 2 ), ic ) &&
          !checkStepMatchesQName( steps.get( 2 ), ic.getTableElementName() ) )
      {
        Expression n = new NameTest( ic.getTableElementName().cloneQName() );
        AxisStep a = new AxisStep( AxisStep.CHILD, n );
        steps.set( 1, a );
      }
    }
    else if ( steps.size() == 3 )
    {
      // With three steps [collection, descendant-or-self::node(), X], X must be a column that is
      // not also the row or table name. Step 1 becomes the table step and a row step is inserted,
      // so collection(..)//BILLTONAME grows to the four steps
      // collection(..)/CUSTOMERS/ROW/BILLTONAME; any other length is left alone.
      if ( checkStepMatchesAnyQname( steps.get( 2 ), ic ) &&
          !checkStepMatchesQName( steps.get( 2 ), ic.getRowElementName() ) &&
          !checkStepMatchesQName( steps.get( 2 ), ic.getTableElementName() ) )
      {
        Expression n = new NameTest( ic.getTableElementName().cloneQName() );
        AxisStep a = new AxisStep( AxisStep.CHILD, n );
        steps.set( 1, a );
        n = new NameTest( ic.getRowElementName().cloneQName() );
        a = new AxisStep( AxisStep.CHILD, n );
        steps.add( 2, a );
      }
    }
  }

  /**
   * Rewrites collection/table/row/column into a FLWOR expression over the collection
   * @param pe PathExpr
   */
  private FLWORExpr processNonforestCollectionInPathExpression( PathExpr pe ) throws XQueryException
  {
    //doc( 'xmldoc.xml' )/NORTHWIND/CUSTOMERS/ROW/BILLTONAME=xs:string( '' )
    ExpressionList steps = pe.getSteps();

    // Returns null whenever the shape does not match; the steps may already have been rewritten by
    // handleNonForestDescendantOrSelf even when a later check returns null.
    if ( !isCollectionCall( steps.get( 0 ) ) )
      return null;

    // The parent is captured before the steps are changed because hookUpInParent needs it to put
    // the new FLWOR where pe was.
    Expression originalParent = pe.getParent();
    InlinedCollection muic = _nv.inLineCollections( ( (FunctionCall)steps.get( 0 ) ) );
    // This path rewrite marks the main FLWOR variable clone as not necessary;
    // handleFlwrVarDeclPathExpression sets the flag to true when a for variable over the
    // collection is handled.
    muic.setMainFLWORVarCloneNecessary( false );

    if ( steps.size() > 2 && isAxisAndDescendantOrSelftest( steps.get( 1 ) ) )
      handleNonForestDescendantOrSelf( steps, muic );

    // Only collection/table/row/column passes, after the optional descendant-or-self rewrite; a
    // path ending at the row, or one with five steps, gives null.
    if ( steps.size() != 4 )
      return null;
    if ( !checkStepMatchesQName( steps.get( 1 ), muic.getTableElementName() ) )
      return null;
    if ( !checkStepMatchesQName( steps.get( 2 ), muic.getRowElementName() ) )
      return null;
    if ( steps.get( 3 ).getExpressionKind() != Expression.AXIS_STEP )
      return null;
    // The column step's predicates are detached so they can become the where clause, and the step
    // is removed, leaving collection/table/row as the path the new variable iterates over.
    AxisStep columnstep = (AxisStep)steps.get( 3 );
    ExpressionList columnpredicates = columnstep.getPredicates();
    if ( columnpredicates != null )
      columnstep.setPredicates( null );

    steps.remove( 3 );

    String varName = _nv.getVarNameGenerator().newVarName();
    //let $x0:=0
    VarDecl vd = new VarDecl( VarDecl.FOR, new QName( null, varName, null ), new Literal( Literal.INTEGER, "0" ) );
    vd.setExpression( steps.getOwningExpression() );

    // processPredicates rewrites each column predicate relative to $var/column and joins them with
    // and; with no predicates it returns null and no where clause is set.
    Expression whereclause = processPredicates( vd, columnpredicates, columnstep );

    // The return clause is $var followed by the detached column step, so collection(..)/T/R/C[. =
    // 'x'] becomes for $v in collection(..)/T/R where $v/C = 'x' return $v/C.
    PathExpr retclause = new PathExpr( DefaultExpressionList.create( vd.createVarName(), columnstep ) );

    //let $x0:=... where ... return $x0/column
    FLWORExpr roos = new FLWORExpr( DefaultExpressionList.create( vd ), retclause );
    roos.setWhereClause( whereclause );
    // The FLWOR takes pe's place in the tree; visit(PathExpr) then visits it so the new for
    // variable is itself inlined.
    NormalizeVisitorUtil.hookUpInParent( originalParent, pe, roos );

    return roos;
  }

  /**
   * Rewrites collection/table into a FLWOR expression returning the full row
   * @param pe PathExpr
   */
  private FLWORExpr processForestCollectionInPathExpressionReturningFullRow( PathExpr pe ) throws XQueryException
  {
    FLWORExpr roos = null;

    //doc( 'Northwind.xmldb' )/CUSTOMERS
    Expression originalParent = pe.getParent();
    ExpressionList steps = pe.getSteps();

    // Only the two-step form collection/table is handled, giving for $v in collection/table return
    // $v.
    if ( steps.size() != 2 )
      return null;
    if ( !isCollectionCall( steps.get( 0 ) ) )
      return null;

    InlinedCollection muic = _nv.inLineCollections( ( (FunctionCall)steps.get( 0 ) ) );

    if ( ( !checkStepMatchesQName( steps.get( 1 ), muic.getTableElementName() ) ) &&
        ( !isAxisAndDescendantOrSelftest( steps.get( 1 ) ) ) )
      return null;

    // A descendant-or-self::node() step gets past the check above but is rejected here, so only an
    // explicit table name step leads to a rewrite.
    if ( isAxisAndDescendantOrSelftest( steps.get( 1 ) ) )
    {
      return null;
    }

    String varName = _nv.getVarNameGenerator().newVarName();
    //let $x0:=0
    VarDecl vd = new VarDecl( VarDecl.FOR, new QName( null, varName, null ), new Literal( Literal.INTEGER, "0" ) );
    vd.setExpression( steps.getOwningExpression() );

    // The full row is returned as the bare variable reference, without a where clause.
    Expression retclause = vd.createVarName();

    roos = new FLWORExpr( DefaultExpressionList.create( vd ), retclause );
    NormalizeVisitorUtil.hookUpInParent( originalParent, pe, roos );
    return roos;
  }

  /**
   * Rewrites collection/table/column into a FLWOR expression over the collection
   * @param pe PathExpr
   */
  private FLWORExpr processForestCollectionInPathExpression( PathExpr pe ) throws XQueryException
  {
    //doc( 'Northwind.xmldb' )/CUSTOMERS/BILLTONAME=xs:string( '' )
    Expression originalParent = pe.getParent();

    ExpressionList steps = pe.getSteps();

    // Forest form collection/table/column, where the table step may also be child::* or
    // child::node() or descendant-or-self::node().
    if ( steps.size() != 3 )
      return null;
    if ( !isCollectionCall( steps.get( 0 ) ) )
      return null;
    InlinedCollection muic = _nv.inLineCollections( ( (FunctionCall)steps.get( 0 ) ) );

    Expression step1 = steps.get( 1 );

    if ( ( !checkStepMatchesQName( step1, muic.getTableElementName() ) ) &&
        ( !checkStepMatchesAnyChild( step1 ) ) &&
        ( !isAxisAndDescendantOrSelftest( step1 ) ) )
      return null;

    // For collection(..)//COL, COL must be a known column and not the table name; step 1 is
    // changed in place to child::TABLE, giving collection(..)/TABLE/COL.
    if ( isAxisAndDescendantOrSelftest( step1 ) )
    {
      //doc( 'Northwind.xmldb' )/descendant-or-self::node()/COL=xs:string( '' )
      if ( !checkStepMatchesAnyQname( steps.get( 2 ), muic ) )
        return null;
      if ( checkStepMatchesQName( steps.get( 2 ), muic.getTableElementName() ) )
        return null;
      Expression n = new NameTest( muic.getTableElementName().cloneQName() );
      AxisStep a = (AxisStep)steps.get( 1 );
      a.setAxis( AxisStep.CHILD );
      a.setNodeTest( n );
    }

    // From here it follows the non-forest rewrite one step shorter: the column step is detached
    // with its predicates, and the variable iterates over collection/table.
    if ( steps.get( 2 ).getExpressionKind() != Expression.AXIS_STEP )
      return null;
    AxisStep columnstep = (AxisStep)steps.get( 2 );
    ExpressionList columnpredicates = columnstep.getPredicates();
    if ( columnpredicates != null )
      columnstep.setPredicates( null );

    steps.remove( 2 );

    String varName = _nv.getVarNameGenerator().newVarName();
    //let $x0:=0
    VarDecl vd = new VarDecl( VarDecl.FOR, new QName( null, varName, null ), new Literal( Literal.INTEGER, "0" ) );
    vd.setExpression( steps.getOwningExpression() );

    Expression whereclause = processPredicates( vd, columnpredicates, columnstep );

    PathExpr retclause = new PathExpr( DefaultExpressionList.create( vd.createVarName(), columnstep ) );

    //let $x0:=... where ... return $x0/column
    FLWORExpr roos = new FLWORExpr( DefaultExpressionList.create( vd ), whereclause, retclause );
    NormalizeVisitorUtil.hookUpInParent( originalParent, pe, roos );

    return roos;
  }

  /**
   * Visit PathExpr
   * <br>
   * Path expressions starting with a collection call are rewritten
   * into FLWOR expressions where possible.
   * @param pe PathExpr
   * @throws XQueryException
   */
  @Override
  public void visit( PathExpr pe ) throws XQueryException
  {
    // Paths with more than two steps go to the forest or non-forest rewrite according to the
    // extractor option; exactly two steps are rewritten only in forest mode.
    ExpressionList steps = pe.getSteps();
    if ( steps != null && steps.size() > 2 )
    {
      Expression e = steps.get( 0 );
      if ( isCollectionCall( e ) )
      {
        FLWORExpr preprocessed = null;
        if ( _nv.extractorMetaData.getOptionMapSQL2Forest() )
          preprocessed = processForestCollectionInPathExpression( pe );
        else
          preprocessed = processNonforestCollectionInPathExpression( pe );
        if ( preprocessed != null )
        {
          // preprocessed is declared as FLWORExpr, so this calls visit(FLWORExpr), whose for
          // variable over the collection is then inlined; returning skips visiting the replaced
          // path.
          this.visit( preprocessed );
          return;
        }
      }
    }
    else if ( steps.size() == 2 )
    {
      Expression e = steps.get( 0 );
      if ( isCollectionCall( e ) )
      {
        FLWORExpr preprocessed = null;
        // The non-forest mode has no two-step form, so such a path falls through to super.visit
        // unchanged.
        if ( _nv.extractorMetaData.getOptionMapSQL2Forest() )
          preprocessed = processForestCollectionInPathExpressionReturningFullRow( pe );
        if ( preprocessed != null )
        {
          this.visit( preprocessed );
          return;
        }
      }
    }
    // Reached when no rewrite applied; the steps, including the collection call's arguments, are
    // still visited.
    super.visit( pe ); // to visit all Steps
  }

  /**
   * Visit VarName
   * external variables typed as the empty sequence are replaced by an empty sequence
   * @param vn VarName
   * @throws XQueryException
   */
  @Override
  public void visit( VarName vn ) throws XQueryException
  {
    // An external variable whose declared type is empty can only hold the empty sequence, so each
    // reference is replaced by an empty Expr, typed at once so later passes see a type.
    VarDecl vd = vn.getVariableDeclaration();
    if ( vd.isExternal() && vd.getXQType() != null && vd.getXQType().isEmpty() )
    {
      Expression es = new Expr();
      _nv.nvu.typeVisitor.typeExpression( es );
      NormalizeVisitorUtil.hookUpInParent( vn.getParent(), vn, es );
      vn = null;
    }
  }

  private boolean bCaninline = true;
  private boolean caninline2( Expression e )
  {
    // Expressions not typed as nodes can always be moved; node-typed ones are refused when their
    // tree, or the tree bound to any variable they use, contains a node constructor, since
    // evaluating it at the reference instead of at the binding can create nodes with a different
    // identity.
    XQType xqt = e.getXQTypeOrNone();
    if ( !xqt.isNode() )
      return true;
    try
    {
      bCaninline = true;
      e.accept( new AllExpressionVisitor( new AllExpressionVisitor.DefaultFunctor()
      {
        @Override
        public void fPre( Expression expression ) throws XQueryException
        {
          switch ( expression.getExpressionKind() )
          {
            // node constructors
            case Expression.COMP_ATTR_CONSTRUCTOR:
            case Expression.COMP_COMMENT_CONSTRUCTOR:
            case Expression.COMP_DOC_CONSTRUCTOR:
            case Expression.COMP_ELEM_CONSTRUCTOR:
            case Expression.COMP_TEXT_CONSTRUCTOR:
            case Expression.COMP_PI_CONSTRUCTOR:
            case Expression.DIR_COMMENT_CONSTRUCTOR:
            case Expression.DIR_ELEM_CONSTRUCTOR:
            case Expression.DIR_PI_CONSTRUCTOR:
            {
              bCaninline = false;
              break;
            }
          // A reference without a declaration or without a bound expression (for example a
          // parameter or external variable) blocks inlining; otherwise the bound expression is
          // checked recursively.
          case Expression.VAR_NAME:
          {
            VarName vn = (VarName)expression;
            VarDecl vd = vn.getVariableDeclaration();
            if ( vd == null )
            {
              bCaninline = false;
              break;
            }
            Expression vdexp = vd.getExpression();
            if ( vdexp == null )
            {
              bCaninline = false;
              break;
            }
            // The recursive call resets bCaninline to true at its start, so the caller's value is
            // kept here and joined with the result.
            boolean currentbcaninline = bCaninline;
            bCaninline = currentbcaninline && caninline2( vdexp );
            break;
          }
          default:
            break;
          }
        }
      } ) );
    }
    catch ( XQueryException xqe )
    {
      // Any failure during the walk is treated as not inlinable.
      bCaninline = false;
    }
    return bCaninline;
  }

  /**
   * Visit FLWOR expression
   * @param tulp FLWORExpr
   * @throws XQueryException
   */
  @Override
  public void visit( FLWORExpr tulp ) throws XQueryException
  {
    ExpressionList variables = null;
    variables = tulp.getVariables();

    // inline rebinds
    for ( int varno = 0; varno < variables.size(); varno++ )
    {
      VarDecl vd = (VarDecl)variables.get( varno );
      if ( vd.getType() == VarDecl.LET &&
          vd.getReferenceCount() == 1 &&
          vd.getTypeDeclaration() == null &&
          variables.size() > 1 )
      {
        Expression e = vd.getExpression();
        if ( caninline2( e ) )
        {
          // The bound expression is detached from the let before being hooked in at the single
          // reference.
          e.setParent( null );
          // get reference
          ExpressionIterator ie = vd.getReferences();
          VarName vn = (VarName)ie.next();
          Expression p = vn.getParent();
          NormalizeVisitorUtil.hookUpInParent( p, vn, e );
          // After removal the next binding shifts into this index, so varno is decremented to
          // avoid skipping it.
          variables.remove( varno );
          varno--;
        }
      }
    }

    // Becomes true once a for variable that is not inlined iterates over a sequence of unknown or
    // unbounded cardinality. After that point a collection's order by cannot be added to this
    // FLWOR's order by, because that clause orders the whole tuple stream including the earlier
    // variable's iterations.
    boolean hasUnhandledForVariable = false;
    // iterate over variables
    int varcount = variables.size();
    for ( int varno = 0; varno < varcount; varno++ )
    {
      Expression vd = variables.get( varno );
      assert vd.getExpressionKind() == Expression.VAR_DECL;

      // A true result guarantees that _inlinedCollection and _clonedVarDecl describe this binding,
      // as the assertions check.
      if ( handleFlwrVarDecl( (VarDecl)vd ) )
      {
        assert _inlinedCollection != null;
        assert _clonedVarDecl != null;
        if ( !hasUnhandledForVariable )
        {
          // append to FLWOR itself
          appendOrderby( tulp );
        }
        else
        {
          // wrap the cloned variable in its own FLWOR expression carrying
          // the order by of the collection and bind it to a new variable

          // generate a new flower expression
          VarDecl oldVarDecl = _clonedVarDecl;
          // The cloned binding is wrapped as for $c in ... order by <collection keys> return $c,
          // and a new for variable is bound to that inner FLWOR, so the collection's order applies
          // only within it.
          FLWORExpr currFlwor = new FLWORExpr( DefaultExpressionList.create( (Expression)oldVarDecl ),
            null,
            null,
            oldVarDecl.createVarName() );
          // append to cloned flower
          appendOrderby( currFlwor );
          // generate a new varName for the old variable
          VarDecl newVarDecl = new VarDecl( VarDecl.FOR, _nv.nvu.newQName(), currFlwor );
          // References to the cloned variable in this FLWOR's where, order by and return clauses
          // are redirected to the new outer variable.
          SubstituteVarNameVisitor svn =
            new SubstituteVarNameVisitor( oldVarDecl.createVarName(), newVarDecl.createVarName(), _nv );
          // substitute in where Clause (if there)
          if ( tulp.getWhereClause() != null )
            tulp.getWhereClause().accept( svn );
          if ( tulp.getOrderByClause() != null )
            tulp.getOrderByClause().accept( svn );
          // visit Return Expression
          if ( tulp.getReturnExpression() != null )
            tulp.getReturnExpression().accept( svn );

          _clonedVarDecl = newVarDecl;
        }
        // replace the variable over the collection by _clonedVarDecl
        Expression replacement = _clonedVarDecl;
        // Placed at the same index, so the order of bindings and the dependencies between them are
        // kept.
        variables.set( varno, replacement );
      }
      else if ( ( (VarDecl)vd ).getType() == VarDecl.FOR &&
          ( ( (VarDecl)vd ).getExpression().getXQType() == null ||
          Quantifier.unbounded( ( (VarDecl)vd ).getExpression().getXQType().quantifier() ) ) )
      {
        hasUnhandledForVariable = true;
      }
    }

    // super.visit then walks the bindings, where, order by and return, including the cloned
    // declaration and the inlined subtrees, so nested collection paths are processed too.
    super.visit( tulp );
  }

  private Expression myClone( Expression e ) throws XQueryException
  {
    // Uses the same context that produced _clonedVarDecl, so it must run after cloneVarlDeclFrom
    // has set _vardeclCloneContext.
    return e._cloneExpression( _vardeclCloneContext );
  }

  /**
   * Is TextOfColumn
   * is of the form "foo/text()"
   * @param el ExpressionList
   * @return boolean
   */
  private boolean isTextOfColumn( ExpressionList el )
  {
    // Matches [first step, predicate-less name step, text() step], as in $x/COL/text().
    if ( el.size() != 3 )
      return false;
    if ( !IsPredicateLessAxisAndNameTest( el.get( 1 ) ) )
      return false;
    if ( !IsAxisAndIsTextTest( el.get( 2 ) ) )
      return false;
    return true;
  }

  /**
   * Do remove col element stuff
   * @param originalTree Expression
   * @return Expression
   */
  private Expression doRemoveColElementStuff( Expression originalTree )
  {
    // The assertions expect a column expression to be either a computed element constructor whose
    // content Expr has two items, or a FLWOR returning one. Only the second content item is kept,
    // dropping the column element for text() references; the FLWOR's type is cleared so it can be
    // recomputed.
    Expression treeWithoutColElement = originalTree;
    switch ( originalTree.getExpressionKind() )
    {
      case Expression.COMP_ELEM_CONSTRUCTOR:
      {
        CompElemConstructor cec = (CompElemConstructor)originalTree;
        assert cec.getExpression().getExpressionKind() == Expression.EXPR;
        ExpressionList el = ( (Expr)cec.getExpression() ).getSequence();
        assert el.size() == 2;
        treeWithoutColElement = el.get( 1 );
        break;
      }
      case Expression.FLWOR_EXPR:
      {
        treeWithoutColElement = originalTree;
        Expression e = ( (FLWORExpr)originalTree ).getReturnExpression();
        assert e.getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR;
        ( (FLWORExpr)originalTree ).setReturnExpression( doRemoveColElementStuff( e ) );
        ( (FLWORExpr)originalTree ).setXQType( null );
        break;
      }
      default:
        assert false;
        break;
    }
    return treeWithoutColElement;
  }

  private boolean atomizeFunctionCallArguments( FunctionCall fc, PathExpr pe, FunctionCall sacol )
    throws XQueryException
  {
    // The parameter at pe's position in the first declaration decides: when its item type is
    // atomic and is neither the XML Schema untypedAtomic type nor the sqlrow type of the second
    // namespace, pe is replaced by a clone of the atomic column call and true is returned.
    FunctionDecl[] fd = fc.getFunctionDeclarations();
    assert fd.length >= 1;
    assert fd[ 0 ].hasParameters();
    int paramno = fc.getArguments().indexOf( pe );
    assert paramno < fd[ 0 ].getParameters().size();
    ExpressionList params = fd[ 0 ].getParameters();
    Param param = (Param)params.get( paramno );
    SequenceType sq = param.getTypeDeclaration();
    // is the type a atomic type then atomize
    Expression trgtType = sq.getItemType();
    if ( trgtType != null &&
        trgtType.getExpressionKind() == Expression.ATOMIC_TYPE )
    {
      AtomicType t = (AtomicType)trgtType;
      if ( ( t.getName().getNamespaceURI().equals( "http://www.w3.org/2001/XMLSchema" ) &&
          t.getName().getLocalPart().equals( "untypedAtomic" ) ) ||
          ( t.getName().getNamespaceURI().equals( "http://www.datadirect.com/xquery" ) &&
          t.getName().getLocalPart().equals( "sqlrow" ) ) )
        return false;

      Expression popov = myClone( sacol );
      NormalizeVisitorUtil.hookUpInParent( pe.getParent(), pe, popov );
      return true;
    }
    return false;
  }

  /**
   * Replaces the path expression by the atomic column expression
   * if the path expression will be atomized anyway.
   * @param pe PathExpr
   * @param colkey String
   * @return is created expr
   */
  private boolean atomizeIfPossible( PathExpr pe, String colkey ) throws XQueryException
  {
    // text() references and XML-type column calls are left for the element-based inline in
    // doCase1VarSubstitutions.
    if ( isTextOfColumn( pe.getSteps() ) )
      return false; // no node constructors for text() anyway

    FunctionCall sacol = _inlinedCollection.getSaColExpression( colkey );
    if ( sacol.getName().equalsIgnorePrefix( SqlConstants.QN_XMLCOL ) )
      return false; // no node constructors for XMLTYPE cols

    // The parent kind is read before pe is replaced, since the switch below depends on where the
    // value ends up.
    int peparentkind = pe.getParent().getExpressionKind();
    boolean willBeAtomized = NormalizeVisitorUtil.willBeAtomized( pe, true );

    if ( willBeAtomized )
    {
      // When the path's value would be atomized anyway, the atomic column call replaces it
      // directly; for example $x/PRICE > 10 becomes a comparison of the column call with 10.
      Expression popov = myClone( sacol );
      NormalizeVisitorUtil.hookUpInParent( pe.getParent(), pe, popov );
      switch ( peparentkind )
      {
        // Inside a comparison, general2value may change the operator to its value form when the
        // other side is a literal or a column call.
        case Expression.COMPARISON_EXPR:
        {
          ComparisonExpr ce = (ComparisonExpr)popov.getParent();
          if ( ce.isGeneralComparison() || ce.isValueComparison() )
            general2value( popov );
          break;
        }
      case Expression.FUNCTION_CALL:
      {
        FunctionCall fc = (FunctionCall)popov.getParent();
        // data() of an already atomic column call is redundant, so the column call takes the
        // data() call's place.
        if ( fc.getBuiltInFunction() == BuiltInFunctions.FN_DATA )
        {
          // replace the function call by the column expression itself
          NormalizeVisitorUtil.hookUpInParent( fc.getParent(), fc, popov );
        }
        break;
      }
      default:;
      }

      // True tells the caller that pe is replaced and no column element should be inlined.
      return true;
    }

    return false;
  }

  /**
   * Do clause 1 substitutions
   * @param vd VarDecl
   * @param step Expression
   */
  private boolean doCase1VarSubstitutions( VarDecl vd, Expression step ) throws XQueryException
  {
    boolean allSubstitutionSucceeded = true;

    assert step.getExpressionKind() == Expression.AXIS_STEP;
    AxisStep a = (AxisStep)step;
    // Predicates on the row or table step are rewritten against the bound variable (no column
    // step) and joined into the FLWOR's where clause, for example for $x in collection(..)/T/R[C =
    // 1] gains where $x/C = 1.
    ExpressionList predicates = a.getPredicates();
    if ( predicates != null && predicates.size() > 0 )
    {
      Expression newwhereclause = processPredicates( vd, predicates, null );
      a.setPredicates( null );
      // the predicates are moved into the where clause of the FLWOR expression
      assert vd.getParent().getExpressionKind() == Expression.FLWOR_EXPR;
      FLWORExpr f = (FLWORExpr)vd.getParent();
      Expression whereclause = f.getWhereClause();
      if ( whereclause == null )
        f.setWhereClause( newwhereclause );
      else
        f.setWhereClause( new AndExpr( whereclause, newwhereclause ) );
    }

    // Each reference is then rewritten. $x/COL and $x/COL/text() with a known column become the
    // column call or a clone of the column expression. Every other use becomes a clone of the
    // complete row, with the reason counted.
    ExpressionIterator i = vd.getReferences();

    while ( i.hasNext() )
    {
      VarName varnameusage = (VarName)i.next();
      Expression p = varnameusage.getParent();
      if ( p != null ) // references without parent are in dead branches
      {
        // possible patterns are
        // $x/col0/text() = 1
        // $x/col0 = 1
        if ( p.getExpressionKind() == Expression.PATH_EXPR )
        {
          PathExpr pe = (PathExpr)p;
          ExpressionList l = pe.getSteps();
          int nrOfSteps = l.size();

          if ( nrOfSteps == 2 || nrOfSteps == 3 )
          {
            if ( l.indexOf( varnameusage ) == 0 )
            {
              // if the first step is the $x variable we may rewrite
              if ( IsPredicateLessAxisAndNameTest( l.get( 1 ) ) &&
                  ( nrOfSteps == 2 || ( nrOfSteps == 3 && IsAxisAndIsTextTest( l.get( 2 ) ) ) ) )
              {
                NameTest colname = (NameTest)( (AxisStep)l.get( 1 ) ).getNodeTest();
                // The column name's value key is used to look up the column expression; null means
                // the collection has no such column.
                String key = (String)colname.getName().getValueKey();
                Expression subtree = _inlinedCollection.getColumnExpression( key );
                if ( subtree != null )
                {
                  assert _vardeclCloneContext != null;

                  if ( !atomizeIfPossible( pe, key ) )
                  {
                    // The clone uses the shared context so that it refers to the cloned
                    // declaration; for the text() form the column element is stripped first.
                    Expression popov = subtree._cloneExpression( _vardeclCloneContext );
                    if ( nrOfSteps == 3 && IsAxisAndIsTextTest( l.get( 2 ) ) )
                      popov = doRemoveColElementStuff( popov );
                    //Copy nodes to ensure identity
                    _nv.nvu.copyNodes( pe.getParent(), popov );
                    NormalizeVisitorUtil.hookUpInParent( pe.getParent(), pe, popov );
                  }
                  // Counted whether the reference became an atomic column call or an element
                  // clone.
                  stats_optimizedInlines++;
                }
                else
                {
                  // inline complete table clone instead of column clone
                  inlineCompleteTableClone( varnameusage, 0 );
                }
              }
              else
              {
                // inline complete table clone
                inlineCompleteTableClone( varnameusage, 1 );
              }
            }
            else
            {
              // $x is not the first step of the path expression
              inlineCompleteTableClone( varnameusage, 2 );
            }
          }
          else
          {
            // Paths of any other length starting or containing $x also get the full row, counted
            // under the same reason as a non-first reference.
            inlineCompleteTableClone( varnameusage, 2 );

          }

        } // It is important that the cloning has already been done
        else if ( !handleAsXQueryUpdateFunction( varnameusage ) )
        {
          // Did not succeed
          inlineCompleteTableClone( varnameusage, 3 );
        }
      }
    }
    return allSubstitutionSucceeded;
  }

  private boolean handleAsXQueryUpdateFunction( VarName vn ) throws XQueryException
  {
    // Only the first argument of the update or delete built-ins is handled here. It is replaced by
    // a new element constructor that copies the name and a cloned normalization context of the
    // collection's row node. Its content is a copy of only the first item of the row node's
    // content.
    Expression parent = vn.getParent();
    if ( parent != null && parent.getExpressionKind() == Expression.FUNCTION_CALL )
    {
      FunctionCall fn = (FunctionCall)parent;
      ExpressionList args = fn.getArguments();
      if ( args.size() >= 1 && args.get( 0 ) == vn )
      {
        switch ( fn.getBuiltInFunction() )
        {
          case BuiltInFunctions.ELLEFEN_SQL_UPDATE:
          case BuiltInFunctions.ELLEFEN_SQL_DELETE:
          {
            // generate an element constructor for the inlined collection
            // and link $x to it.
            CompElemConstructor e = _inlinedCollection.getRowNode();
            // take the type expression from the template
            Expression type = ( (Expr)e.getExpression() ).getSequence().get( 0 );
            CompElemConstructor newelem = new CompElemConstructor( e.getName().cloneExpression() );
            newelem.setNormalizationContext( e.getNormalizationContext().clone( _vardeclCloneContext ) );
            newelem.setExpression( new Expr( DefaultExpressionList.create( type.cloneExpression() ) ) );
            NormalizeVisitorUtil.hookUpInParent( vn.getParent(), vn, newelem );
            return true;
          }
          default:
            return false;
        }
      }
      return false;
    }
    return false;
  }

  /**
   * Process the predicates of the xml column
   * @param vd Var name
   * @param predicates predicates
   * @param columnstep axis step
   * @throws XQueryException
   */
  private Expression processPredicates( VarDecl vd, ExpressionList predicates, AxisStep columnstep )
    throws XQueryException
  {
    // Each predicate is visited at the head of the list, reread because the visitor may replace
    // it, then removed and detached. The results form a left-nested chain, so p1, p2, p3 give (p1
    // and p2) and p3. A null list gives null, and the list is left empty.
    Expression returnvalue = null;
    if ( predicates == null )
      return returnvalue;

    PredicateVisitor pv = new PredicateVisitor( vd, columnstep );

    while ( predicates.size() > 0 )
    {
      Expression pred = predicates.get( 0 );
      // A predicate without a parent gets a temporary Expr owning the list, so hookUpInParent has
      // a parent to replace it in.
      if ( pred.getParent() == null )
      {
        // give the predicate a parent so that it can be replaced
        Expr dummy = new Expr( predicates );
        pred.accept( pv );
        pred = dummy.getSequence().get( 0 );
      }
      else
        pred.accept( pv );
      pred = predicates.get( 0 );

      predicates.remove( 0 );
      pred.setParent( null );

      if ( returnvalue == null )
        returnvalue = pred;
      else
      {
        AndExpr ae = new AndExpr( returnvalue, pred );
        returnvalue = ae;
      }
    }
    return returnvalue;
  }

  /**
   * Transform a general Comparison to a value Comprison
   * @param colexpr Expression
   */
  private static void general2value( Expression colexpr )
  {
    // Acts only when colexpr is an operand of a general comparison whose other operand is a
    // literal or a column function call; then =, !=, <, <=, >, >= become eq, ne, lt, le, gt, ge.
    // For example $x/C = 'a' becomes $x/C eq 'a'.
    Expression p = colexpr.getParent();

    if ( p.getExpressionKind() != Expression.COMPARISON_EXPR )
      return;
    ComparisonExpr ce = (ComparisonExpr)p;
    if ( !ce.isGeneralComparison() )
      return;
    Expression otherhandside = getOtherHandSide( colexpr );
    if ( otherhandside == null )
      return;

    int otherhandsideexpressionkind = otherhandside.getExpressionKind();
    boolean doit = false;
    if ( otherhandsideexpressionkind == Expression.FUNCTION_CALL )
    {
      FunctionCall fc = (FunctionCall)otherhandside;
      doit = fc.getName().equalsIgnorePrefix( SqlConstants.QN_COL );
    }
    else
    {
      doit = otherhandsideexpressionkind == Expression.LITERAL;
    }
    if ( doit )
    {
      int newop = generalToValueCompOp( ce.getOperator() );
      ce.setOperator( newop );
    }
  }

  /**
   * Rewrites a predicate so that it refers to the bound variable instead of the context item.
   * _colstep is null for predicates taken from the row or table step and is set for predicates
   * that were on a column step.
   */
  class PredicateVisitor extends AllExpressionVisitor
  {
    private VarDecl _vd = null;
    private AxisStep _colstep = null;
    public PredicateVisitor( VarDecl vd, AxisStep colstep )
    {
      _vd = vd;
      _colstep = colstep;
    }
    /**
     * Replace /foo with $generatedvarname/colstep/foo
     * @param expression Expression
     * @throws XQueryException
     */
    @Override
    public void visit( AxisStep expression ) throws XQueryException
    {
      // A bare step foo becomes $v/col/foo, or $v/foo without a column step. There is no super
      // call, so the step's own predicates are left as they are.
      Expression originalparent = expression.getParent();
      PathExpr newAxisStep = new PathExpr();
      ExpressionList newSteps = new DefaultExpressionList();
      newSteps.add( _vd.createVarName() );
      if ( _colstep != null )
        newSteps.add( _colstep.cloneExpression() );
      newSteps.add( expression );
      newAxisStep.setSteps( newSteps );
      NormalizeVisitorUtil.hookUpInParent( originalparent, expression, newAxisStep );
      PreNormalizeVisitor.general2value( newAxisStep );
    }
    /**
     * Replace . with $generatedvarname or $generatedvarname/colstep
     * @param expression Expression
     * @throws XQueryException
     */
    @Override
    public void visit( ContextItemExpr expression ) throws XQueryException
    {
      // The context item . becomes $v/col, or just $v when there is no column step.
      VarName var = _vd.createVarName();
      if ( _colstep != null )
      {
        ExpressionList steps = DefaultExpressionList.create( var, _colstep.cloneExpression() );
        PathExpr pe = new PathExpr( steps );
        Expression p = expression.getParent();
        NormalizeVisitorUtil.hookUpInParent( p, expression, pe );
      }
      else
      {
        Expression p = expression.getParent();
        NormalizeVisitorUtil.hookUpInParent( p, expression, var );
      }
    }

    /**
     * Prefix the path expression with $generatedvarname (and the column step)
     * @param expression Expression
     * @throws XQueryException
     */
    @Override
    public void visit( PathExpr expression ) throws XQueryException
    {
      // Only the leading step is changed. There is no super call, which also keeps visit(AxisStep)
      // from prefixing the inner steps a second time.
      ExpressionList steps = expression.getSteps();

      VarName var = _vd.createVarName();

      switch ( steps.get( 0 ).getExpressionKind() )
      {
        case Expression.AXIS_STEP:
        {
          if ( _colstep != null )
          {
            // an attribute step is dropped and the types are recomputed,
            // any other step gets the column step in front
            AxisStep as = (AxisStep)steps.get( 0 );
            // From a column, ../D names a sibling column of the same row, so the parent step is
            // dropped: C[../D = 1] becomes $v/D = 1, and the types are cleared for recomputation.
            if ( as.getAxis() == AxisStep.PARENT )
            {
              steps.remove( 0 );
              expression.setXQType( null );
              if ( expression.getParent() != null )
                expression.getParent().setXQType( null );
            }
            else
              steps.add( 0, _colstep.cloneExpression() );
          }
          steps.add( 0, var );
          break;
        }
        // ./x becomes $v/col/x by replacing the context item with the variable.
        case Expression.CONTEXT_ITEM_EXPR:
        {
          steps.set( 0, var );
          if ( _colstep != null )
            steps.add( 1, _colstep.cloneExpression() );
          break;
        }
        // Other first steps are left unchanged.
        case Expression.TREAT_EXPR:
        {
          if ( _colstep != null )
            steps.add( 0, _colstep.cloneExpression() );
          steps.add( 0, var );
          break;
        }
        default:
          ;
      }
    }
    /**
     * visit
     *
     * @param fc FunctionCall
     */
    @Override
    public void visit( FunctionCall fc ) throws XQueryException
    {
      // super runs first so argument subtrees are rewritten. Then a zero-argument
      // context-dependent call gets the implicit context as an explicit argument, for example
      // string-length() becomes string-length($v/C). Its declarations are taken from a freshly
      // built call with the new arity.
      super.visit( fc );
      int func = fc.getBuiltInFunction();
      if ( fc.hasArguments() )
        return;
      switch ( func )
      {
        case BuiltInFunctions.FN_LOCAL_NAME:
        case BuiltInFunctions.FN_NAME:
        case BuiltInFunctions.FN_NAMESPACE_URI:
        case BuiltInFunctions.FN_NORMALIZE_SPACE:
        case BuiltInFunctions.FN_NUMBER:
        case BuiltInFunctions.FN_ROOT:
        case BuiltInFunctions.FN_STRING:
        case BuiltInFunctions.FN_STRING_LENGTH:
        {
          ExpressionList fnArgs = null;
          if ( _colstep != null )
          {
            ExpressionList steps = DefaultExpressionList.create( _vd.createVarName(), _colstep.cloneExpression() );
            PathExpr pe = new PathExpr( steps );
            fnArgs = DefaultExpressionList.create( (Expression)pe );
          }
          else
          {
            // default call for inlined collection
            fnArgs = DefaultExpressionList.create( (Expression)_vd.createVarName() );
          }

          FunctionCall fcNew = StaticContext.createBuiltInFunctionCall( func, fnArgs );
          fc.setArguments( fnArgs );
          fc.setFunctionDeclarations( fcNew.getFunctionDeclarations() );
          break;
        }
      default:;
      }
    }
  }

  private void inlineCompleteTableClone( VarName varnameusage, int reason )
    throws XQueryException
  {
    // The collection FLWOR's return expression is the complete row; its clone replaces the
    // reference, and the reason slot is counted.
    FLWORExpr f = _inlinedCollection.getFlowerExpression();
    // clone the return expression of the collection, i.e. the complete row
    Expression work = f.getReturnExpression();
    Expression popov = work._cloneExpression( _vardeclCloneContext );

    NormalizeVisitorUtil.hookUpInParent( varnameusage.getParent(),
      varnameusage,
      popov );
    stats_completeTableCloneInlines[ reason ]++;
  }

  /**
   * append Orderby
   * @param tulp FLWORExpr
   */
  private void appendOrderby( FLWORExpr tulp ) throws XQueryException
  {
    // A collection without an order by adds nothing. Otherwise an empty clause is created if
    // needed, and the cloned keys are appended after any existing ones. The query's own keys
    // therefore stay major and the collection's keys only break ties.
    FLWORExpr f = _inlinedCollection.getFlowerExpression();

    // nothing to append if the collection has no order by
    if ( f.getOrderByClause() == null )
      return;

    OrderByClause obc = tulp.getOrderByClause();
    if ( obc == null )
    {
      obc = new OrderByClause();
      obc.setOrderSpecList( new DefaultExpressionList() );
      tulp.setOrderByClause( obc );
    }

    // append a clone of the order specs of the collection
    ExpressionList osl = obc.getOrderSpecList();

    OrderByClause obclause = (OrderByClause)f.getOrderByClause()._cloneExpression( _vardeclCloneContext );
    osl.addAll( obclause.getOrderSpecList() );
  }

  /**
   * handleFLWR Var Decl
   * @param vd VarDecl
   * @throws XQueryException
   * @return whether the for variable over a collection was handled
   */
  private boolean handleFlwrVarDecl( VarDecl vd )
    throws XQueryException
  {
    assert vd.getReferenceCount() >= 0;
    // Only for variables are inlined; the counter below counts every for variable, whether or not
    // it ranges over a collection.
    if ( vd.getType() != VarDecl.FOR )
      return false;

    Expression pe = vd.getExpression();

    stats_forincount++;

    // It is wrapped with a filter so unwrap it
    if ( pe.getExpressionKind() == Expression.FILTER_EXPR )
    {
      // (path)[p] is unwrapped: the filter's predicates join the last axis step's predicates, or a
      // non-axis last step is wrapped in its own filter, and the binding then holds the plain
      // path.
      FilterExpr f = (FilterExpr)pe;
      ExpressionList filtersteppredicates = f.getPredicates();
      if ( f.getExpression().getExpressionKind() == Expression.PATH_EXPR )
      {
        PathExpr p = (PathExpr)f.getExpression();
        ExpressionList l = p.getSteps();
        Expression laststep = l.get( l.size() - 1 );
        if ( laststep.getExpressionKind() == Expression.AXIS_STEP )
        {
          AxisStep a = (AxisStep)laststep;
          ExpressionList laststeppredicates = a.getPredicates();
          if ( laststeppredicates == null )
          {
            a.setPredicates( filtersteppredicates );
          }
          else
          {
            laststeppredicates.addAll( filtersteppredicates );
          }
        }
        else
        {
          l.set( l.size() - 1, new FilterExpr( laststep, filtersteppredicates ) );
        }
        vd.setExpression( p );
        pe = p;
      }
    }
    // Any other binding expression, such as a filter over something other than a path, leaves the
    // variable unhandled.
    if ( pe.getExpressionKind() == Expression.PATH_EXPR )
    {
      return handleFlwrVarDeclPathExpression( vd, (PathExpr)pe );
    }

    return false;
  }

  private VarDecl cloneVarlDeclFrom() throws XQueryException
  {
    Expression retval = null;

    assert _inlinedCollection != null;
    FLWORExpr f = _inlinedCollection.getFlowerExpression();
    ExpressionList v = f.getVariables();
    // The collection's FLWOR is expected to bind exactly one variable, which is the one cloned.
    assert v != null && v.size() == 1;

    VarDecl InlinedCollectionVardecl = (VarDecl)v.get( 0 );

    // Created on first use in a run and then reused for every clone, so later column and row
    // clones share its variable mapping.
    if ( _vardeclCloneContext == null )
      _vardeclCloneContext = new Expression.CloneContext( true, new VariableContext(), _nv.getVarNameGenerator() );

    retval = InlinedCollectionVardecl._cloneExpression( _vardeclCloneContext );

    return (VarDecl)retval;
  }
  /**
   * checkStepMatchesQNam
   * @param step Expression
   * @param elementname QName
   * @return boolean
   */
  private boolean checkStepMatchesQName( Expression step, QName elementname )
  {
    // Local parts must match exactly, while namespaces are compared ignoring case with null
    // treated like an empty URI; any step that is not a child name test gives false.
    QName tablestep = getStepNameTest( step );
    if ( tablestep == null || elementname == null )
      return false;
    return ( ( elementname.getLocalPart().equals( tablestep.getLocalPart() ) ) &&
        ( ( elementname.getNamespaceURI() == null ? "" : elementname.getNamespaceURI() ).equalsIgnoreCase
          ( tablestep.getNamespaceURI() == null ? "" : tablestep.getNamespaceURI() ) ) );
  }

  /**
   * checkStepMatchesAnyChild
   * @param step Expression
   * @return boolean
   */
  private boolean checkStepMatchesAnyChild( Expression step )
  {
    // True only for child::node() or child::*, which match a table or row element whatever its
    // name.
    if ( step.getExpressionKind() != Expression.AXIS_STEP )
      return false;
    if ( ( (AxisStep)step ).getAxis() != AxisStep.CHILD )
      return false;
    Expression nt = ( (AxisStep)step ).getNodeTest();
    if ( nt.getExpressionKind() == Expression.ANY_KIND_TEST )
      return true;
    if ( nt.getExpressionKind() != Expression.NAME_TEST )
      return false;
    if ( !( (NameTest)nt ).isAnyQName() )
      return false;
    return true;
  }

  /**
   * checkStepMatchesColumnName
   * @param step Expression
   */
  private boolean checkStepMatchesColumnName( Expression step )
  {
    // Uses _inlinedCollection, so it must run after the collection is inlined; a collection with
    // XML-type columns never matches.
    QName columnstep = getStepNameTest( step );
    if ( columnstep == null )
      return false;
    return _inlinedCollection.getColumnExpression( (String)columnstep.getValueKey() ) != null &&
      !_inlinedCollection.hasXMLTypeColumns();
  }


  /**
   * checkStepMatchesAnyQname
   * @param step Expression
   * @param ic InlinedCollection
   */
  private boolean checkStepMatchesAnyQname( Expression step, InlinedCollection ic )
  {
    // Same test with an explicit collection, for use before _inlinedCollection is set; a
    // collection with XML-type columns never matches.
    QName columnstep = getStepNameTest( step );
    if ( columnstep == null )
      return false;
    return ic.getColumnExpression( (String)columnstep.getValueKey() ) != null &&
      !ic.hasXMLTypeColumns();
  }

  /**
   * Handle Normalized form
   * collection/NORTHWIND/CUSTOMERS
   *
   * @param vd VarDecl
   * @param pe PathExpr
   * @throws XQueryException
   * @return whether the expression was handled
   */
  private boolean processNonForestCollectionSteps( VarDecl vd, PathExpr pe )
    throws XQueryException
  {
    // Accepts collection/table/row where table and row may also be child::* or child::node().
    ExpressionList steps = pe.getSteps();
    // collection/<tablename>/<rowname>
    if ( steps.size() != 3 )
      return false;
    // steps[1] is the table
    if ( !( checkStepMatchesQName( steps.get( 1 ), _inlinedCollection.getTableElementName() ) ) &&
        ( !checkStepMatchesAnyChild( steps.get( 1 ) ) ) )
      return false;
    // steps[2] is the rowname
    if ( !checkStepMatchesQName( steps.get( 2 ), _inlinedCollection.getRowElementName() ) &&
        ( !checkStepMatchesAnyChild( steps.get( 2 ) ) ) )
      return false;
    // steps[3] column
    if ( steps.size() >= 4 )
    {
      if ( !checkStepMatchesColumnName( steps.get( 3 ) ) )
        return false;
    }
    if ( steps.size() == 3 )
    {
      // The declaration is cloned first because doCase1VarSubstitutions clones column expressions
      // with the context this creates. The clone's references are cleared so only the new
      // references made by the substitutions remain.
      _clonedVarDecl = cloneVarlDeclFrom();
      assert _clonedVarDecl != null;
      _clonedVarDecl.clearReferences();

      boolean success = doCase1VarSubstitutions( vd, steps.get( 2 ) );
      assert success;
      return true;
    }
    return false;
  }

  /**
   * Handle Normalized form
   * collection/NORTHWIND
   * @param vd VarDecl
   * @param pe PathExpr
   * @throws XQueryException
   * @return whether the expression was handled
   */
  private boolean processForestCollectionSteps( VarDecl vd, PathExpr pe )
    throws XQueryException
  {
    // Accepts collection/table, where the table step may also be child::* or child::node(); the
    // substitution works as in the non-forest case.
    ExpressionList steps = pe.getSteps();

    // collection/<tablename>
    if ( steps.size() != 2 )
      return false;
    // steps[1] is the table
    if ( !( checkStepMatchesQName( steps.get( 1 ), _inlinedCollection.getTableElementName() ) ) &&
        ( !checkStepMatchesAnyChild( steps.get( 1 ) ) ) )
      return false;

    {
      _clonedVarDecl = cloneVarlDeclFrom();
      assert _clonedVarDecl != null;
      _clonedVarDecl.clearReferences();

      boolean success = doCase1VarSubstitutions( vd, steps.get( 1 ) );
      assert success;
      return true;
    }
  }

  /**
   * Handle  vd pe which is of the form  $var_one in collection('a')/root/child
   *
   * @param vd VarDecl
   * @param pe PathExpr
   * @throws XQueryException
   * @return whether the expression was handled
   */
  private boolean handleFlwrVarDeclPathExpression( VarDecl vd, PathExpr pe )
    throws XQueryException
  {
    boolean retval = false;
    ExpressionList steps = pe.getSteps();
    assert steps.size() > 0;
    // Only paths starting with fn:collection are inlined. On success the main FLWOR variable clone
    // is marked necessary, and both outcomes are counted.
    if ( isCollectionCall( steps.get( 0 ) ) )
    {
      FunctionCall fncollection = (FunctionCall)steps.get( 0 );
      _inlinedCollection = _nv.inLineCollections( fncollection );
      assert _inlinedCollection != null;
      if ( _nv.extractorMetaData.getOptionMapSQL2Forest() )
        retval = processForestCollectionSteps( vd, pe );
      else
        retval = processNonForestCollectionSteps( vd, pe );
      if ( retval )
      {
        _inlinedCollection.setMainFLWORVarCloneNecessary( true );
        stats_successfullCollectionNormalizations++;
      }
      else
        stats_failedCollectionNormalizations++;
    }
    return retval;
  }

  /**
   * Returns the name of the name test of a child step or null
   *
   * @param e AxisStep
   * @return QName
   */
  private static QName getStepNameTest( Expression e )
  {
    // Returns the name only for a child-axis step with a name test; other axes, kind tests or
    // non-step expressions give null.
    QName retval = null;
    if ( e.getExpressionKind() != Expression.AXIS_STEP )
      return null;
    AxisStep tablenameaxis = (AxisStep)e;
    if ( tablenameaxis.getAxis() != AxisStep.CHILD )
      return null;
    Expression nodetest = tablenameaxis.getNodeTest();
    if ( nodetest.getExpressionKind() == Expression.NAME_TEST )
    {
      NameTest nametest = (NameTest)nodetest;
      retval = nametest.getName();
    }
    return retval;
  }

  /**
   * Returns true iff this expression is a collection call
   *
   * @param e Expression
   * @return boolean
   */
  private static boolean isCollectionCall( Expression e )
  {
    // Only the built-in fn:collection counts; the assertion expects exactly one argument.
    if ( e.getExpressionKind() != Expression.FUNCTION_CALL )
      return false;
    FunctionCall fc = (FunctionCall)e;
    if ( fc.getBuiltInFunction() != BuiltInFunctions.FN_COLLECTION )
    {
      return false;
    }
    assert fc.getArguments().size() == 1;
    return true;
  }

  /**
   *
   * @param e Expression
   * @return boolean
   */
  private static boolean IsPredicateLessAxisAndNameTest( Expression e )
  {
    if ( e.getExpressionKind() != Expression.AXIS_STEP )
      return false;
    // A predicate list that exists but is empty still counts as having predicates here, unlike
    // IsAxisAndIsTextTest, which accepts an empty list.
    if ( ( (AxisStep)e ).getPredicates() != null )
      return false;
    return IsAxisAndIsNameTest( e );
  }
  /**
   *
   * @param e Expression
   * @return boolean
   */
  private static boolean IsAxisAndIsNameTest( Expression e )
  {
    if ( e.getExpressionKind() != Expression.AXIS_STEP )
      return false;
    return ( (AxisStep)e ).getNodeTest().getExpressionKind() == Expression.NAME_TEST;
  }

  /**
   *
   * @param e Expression
   * @return boolean
   */
  private static boolean IsAxisAndIsTextTest( Expression e )
  {
    if ( e.getExpressionKind() != Expression.AXIS_STEP )
      return false;
    if ( ( (AxisStep)e ).getPredicates() != null &&
        !( (AxisStep)e ).getPredicates().isEmpty() )
      return false;
    return ( (AxisStep)e ).getNodeTest().getExpressionKind() == Expression.TEXT_TEST;
  }

  /**
   *
   * @param e Expression
   * @return boolean
   */
  private static boolean isAxisAndDescendantOrSelftest( Expression e )
  {
    // Matches descendant-or-self::node(), the step behind the // abbreviation.
    if ( e.getExpressionKind() != Expression.AXIS_STEP )
      return false;
    if ( ( (AxisStep)e ).getAxis() != AxisStep.DESCENDANT_OR_SELF )
      return false;
    Expression nodeTest = ( (AxisStep)e ).getNodeTest();
    return nodeTest.getExpressionKind() == Expression.ANY_KIND_TEST;
  }

  private static int generalToValueCompOp( int generalOp )
  {
    // Maps the six general operators to their value forms; any other operator trips the assertion
    // and returns -1.
    switch ( generalOp )
    {
      case ComparisonExpr.EQUAL:
        return ComparisonExpr.EQ;
      case ComparisonExpr.NOT_EQUAL:
        return ComparisonExpr.NE;
      case ComparisonExpr.LESS_THAN:
        return ComparisonExpr.LT;
      case ComparisonExpr.LESS_THAN_OR_EQUAL:
        return ComparisonExpr.LE;
      case ComparisonExpr.GREATER_THAN:
        return ComparisonExpr.GT;
      case ComparisonExpr.GREATER_THAN_OR_EQUAL:
        return ComparisonExpr.GE;
      default:
        break;
    }
    assert false;
    return -1;
  }

  /**
   * Get the other hand side of the comparison expression
   * @param handside Expression
   * @return Expression
   */
  private static Expression getOtherHandSide( Expression handside )
  {
    // Compares by identity, so the right side is returned only when handside is exactly the left
    // operand object; otherwise the left side is returned.
    if ( handside.getParent() == null ||
        handside.getParent().getExpressionKind() != Expression.COMPARISON_EXPR )
      return null;
    ComparisonExpr ce = (ComparisonExpr)handside.getParent();
    if ( ce.getLeftHandSide() == handside )
      return ce.getRightHandSide();
    return ce.getLeftHandSide();
  }
}
