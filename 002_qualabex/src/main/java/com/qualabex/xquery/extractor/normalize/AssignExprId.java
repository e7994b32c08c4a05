/*
 * Gives each node-building subexpression of an XQuery tree an ExprId that holds a tree id, a fixed
 * id, a nesting level and a list of key expressions drawn from the enclosing FLWOR loops. It then
 * stores a cloned copy of the tree with the NormalizeVisitor. assignExprIds resets the state and
 * visits the tree. The visit methods for constructors, function calls and variable references call
 * visitNode. visitNode fetches the start expression's parent keys once, through parentKeys and
 * buildFlworKeyList, and merges them with the keys of the FLWORs currently on the runningKey
 * stack. Any construct that is not supported throws AbortException.Singleton, which makes
 * assignExprIds return FAILED.
 */
package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.VariableContext;
import com.qualabex.xquery.expr.AbortException;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompCommentConstructor;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompPIConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.util.UnsynchronizedStack;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The pre-functor installed in the constructor runs before every node, so a path expression, axis
 * step, filter, context item or direct element constructor anywhere in the visited tree aborts the
 * whole assignment.
 */
class AssignExprId extends AllExpressionVisitor
{
    /**
     * Holds the parts of one enclosing FLWOR that are needed to rebuild a copy of it around the
     * tree expression: the variable declarations in scope, plus a where clause and order-by clause
     * that refer only to those variables. It is filled by buildFlworKeyList only when
     * buildParFLWOR is true.
     */
    class FLWORInfo
    {
        LinkedList variables = new LinkedList();
        Expression predicate;
        Expression orderBy;
    }

    /**
     * FAILED is both the return value of an aborted assignExprIds call and the value of
     * assignedMode until a mode is settled; LOCAL, GLOBAL and GLOBAL_OR_LOCAL are the modes a
     * caller may request.
     */
    public static final int FAILED = -1;
    public static final int LOCAL = 0;
    public static final int GLOBAL = 1;
    public static final int GLOBAL_OR_LOCAL = 2;

    private Expression startExpr;
    /**
     * Keys of the FLWORs enclosing startExpr; they stay null until the first visitNode call, and
     * also stay null in LOCAL mode.
     */
    private LinkedList startExprKeys;
    /**
     * FLWORInfo entries for the FLWORs that enclose startExpr, outermost first, because parentKeys
     * recurses outward before building each level.
     */
    LinkedList startExprParFLWOR;
    private NormalizeVisitor normalizeVisitor;
    private int nextId;
    /**
     * Stack of key lists, one for each FLWOR whose subtree is being visited; visit(FLWORExpr)
     * pushes and pops it around its clauses.
     */
    private UnsynchronizedStack runningKey;
    /**
     * Depth of the constructors that received an id above the current node; it is stored as the
     * ExprId level.
     */
    private int runningLevel;
    /**
     * Fixed id of the first ExprId created in a run, or -1 before that; every ExprId of the run
     * shares it, and it keys the stored tree expression.
     */
    private int runningTreeId;
    /**
     * Maps each fixed id, boxed as Integer, to its ExprId for the current run.
     */
    private HashMap exprIdList;
    private FunctionDecl[] fdKeyVal = null;
    /**
     * Greater than zero while the variables, where clause or order-by of a FLWOR are being
     * visited; constructors found there are walked but get no id.
     */
    private int flworReturnLevel;
    /**
     * The mode requested for the current run, and the mode that was actually reached.
     */
    private int assignMode = GLOBAL;
    private int assignedMode = FAILED;

    // for statistic purpose
    private long nrOfAssignedTreeIds = 0;
    private long nrOfFailedAssigns = 0;

    // for statistic purpose
    void logCounters(int newTreeId)
    {
        // The count passed in is logged as the number of trees.
        normalizeVisitor.extractorlogger.log("extractor AssignExprId statistics: " + "nrOfAssignedTreeIds: " + nrOfAssignedTreeIds
                                             + "; nrOfFailedAssigns: " + nrOfFailedAssigns + "; nrOfTrees: " + newTreeId--);
    }


    AssignExprId(NormalizeVisitor nv)
    {
        super();

        this.normalizeVisitor = nv;
        // The key-val declarations are looked up once here, so every key-val key built in
        // buildFlworKeyList reuses them.
        fdKeyVal = normalizeVisitor.staticContext.getFunction(SqlConstants.QN_KEYVAL);
        setPrePostFunction(new AllExpressionVisitor.Functor() {
            public void fPre(Expression expr) throws XQueryException
            {
                switch (expr.getExpressionKind())
                {
                    case Expression.AXIS_STEP :
                    case Expression.CONTEXT_ITEM_EXPR :
                    case Expression.DIR_ELEM_CONSTRUCTOR :
                    case Expression.FILTER_EXPR :
                    case Expression.PATH_EXPR :
                        throw AbortException.Singleton;
                }
                return;
            }

            public void fPost(Expression expr)
            {
            }
        });
    }

    /**
     * Returns the number of ids assigned, which is nextId minus startFixedAt, or FAILED if any
     * visit aborted. For example, with startFixedAt 10 and three constructors visited, the ids are
     * 11, 12 and 13, runningTreeId is 11, and the result is 3. All per-run state is reset here, so
     * one instance can be reused for successive start expressions.
     */
    int assignExprIds(Expression expr, int startFixedAt, int mode) throws XQueryException
    {
        assert mode == GLOBAL || mode == LOCAL || mode == GLOBAL_OR_LOCAL;
        assignMode = mode;
        assignedMode = FAILED;

        try
        {
            startExpr = expr;
            // parent keys are fetched lazily on the first assignment
            startExprKeys = null;
            startExprParFLWOR = null;
            // nextId is incremented before each use, so the first id handed out is startFixedAt +
            // 1.
            nextId = startFixedAt;
            runningKey = new UnsynchronizedStack();
            exprIdList = new HashMap();
            runningLevel = 0;
            runningTreeId = -1;
            flworReturnLevel = 0;
            // Visiting may throw AbortException from any depth; the catch below turns it into
            // FAILED.
            expr.accept(this);

            assert (flworReturnLevel == 0);

            VariableContext varctxt;
            UniqueVariableNameVisitor uvn;
            if (exprIdList.size() != 0)
            {
                // Each ExprId gets its own deep copies of its keys, because the key list shares
                // expression objects with the tree and with other ExprIds. The ExprId is then
                // attached to its expression, so a later visitNode on the same node assigns
                // nothing.
                Iterator it = exprIdList.keySet().iterator();
                while (it.hasNext())
                {
                    ExprId exId = (ExprId) exprIdList.get(it.next());
                    exId.setKeys(cloneKeyList(exId.getKeys()));
                    exId.getExpression().setNormalizationContext(exId);
                }

                assert runningTreeId != -1;
                Expression treeExpr;
                // With no enclosing FLWOR recorded, the clone of the start expression alone
                // becomes the tree expression.
                if (startExprParFLWOR == null)
                    treeExpr = normalizeVisitor.cloneAndMakeUnique(startExpr); // clone
                // the
                // original
                // to
                // protect
                // it
                else
                {
                    // clone a copy of the original
                    treeExpr = normalizeVisitor.cloneExpression(startExpr);

                    // wrap the clone into copies of the parent FLWOR expressions, innermost first
                    for (int i = startExprParFLWOR.size() - 1; i >= 0; i--)
                    {
                        FLWORInfo currFlworInfo = (FLWORInfo) startExprParFLWOR.get(i);
                        ExpressionList flworVars = new DefaultExpressionList();
                        Iterator flworVarIterator = currFlworInfo.variables.iterator();
                        while (flworVarIterator.hasNext())
                            flworVars.add(normalizeVisitor.cloneExpression((Expression) flworVarIterator.next()));
                        // Each rebuilt FLWOR binds cloned copies of the recorded declarations and
                        // returns the tree built so far.
                        FLWORExpr currFlwor = new FLWORExpr(flworVars, treeExpr);
                        if (currFlworInfo.predicate != null)
                            currFlwor.setWhereClause(normalizeVisitor.cloneExpression(currFlworInfo.predicate));
                        if (currFlworInfo.orderBy != null)
                            currFlwor.setOrderByClause((OrderByClause) normalizeVisitor.cloneExpression(currFlworInfo.orderBy));
                        treeExpr = currFlwor;
                    }

                    // set assignedMode
                    // global case works
                    assignedMode = GLOBAL;

                    // make all variable unique
                    assert assignMode != LOCAL;
                    // The rebuilt FLWORs bind cloned copies of the original declarations, so
                    // variables are renamed through a fresh default context to keep every name
                    // unique in the new tree.
                    varctxt = new VariableContext();
                    varctxt.restoreDefaults();
                    uvn = new UniqueVariableNameVisitor();
                    uvn.makeUniqueVariables(treeExpr, varctxt, normalizeVisitor.vng);
                }
                // Registered only when at least one id was assigned; a run that assigns nothing
                // returns 0 and stores no tree.
                normalizeVisitor.treeExpressions.put(new Integer(runningTreeId), treeExpr);
            }
        }
        catch (AbortException xqe)
        {
            // for statistic purpose
            ++nrOfFailedAssigns;

            // Ids may already be attached to expressions at this point; only the result and
            // assignedMode signal the failure.
            assignedMode = FAILED;
            return FAILED;
        }

        int numAssigned = nextId - startFixedAt;
        // visitNode settles the mode only when it fetches parent keys. Otherwise GLOBAL or
        // GLOBAL_OR_LOCAL is reported as GLOBAL, and LOCAL as LOCAL.
        if (assignedMode == FAILED)
        {
            if (assignMode == GLOBAL || assignMode == GLOBAL_OR_LOCAL)
                assignedMode = GLOBAL;
            else
                assignedMode = LOCAL;
        }
        return numAssigned;
    }

    public int getAssignedMode()
    {
        return assignedMode;
    }

    /**
     * Skips schema-type attributes entirely, without visiting their children, and aborts on a
     * QName built-in call that is marked for try-normalization. Inside FLWOR clauses it only walks
     * the children. Otherwise it descends one level deeper only if visitNode assigned a new id, so
     * a node that already has a context is not walked again.
     */
    public void visit(CompAttrConstructor expression) throws XQueryException
    {
        // check if this CompAttrConstructor is a SASchemaType attribute
        if (NormalizeVisitorUtil.IsSaSchemaTypeAttribute(expression))
            return;

        if (NormalizeVisitorUtil.isBuiltinFunctionCall(expression, BuiltInFunctions.FN_QNAME)
            && expression.getTryNormalization()) throw AbortException.Singleton;
        if (flworReturnLevel != 0)
            super.visit(expression);
        else if (visitNode(expression))
        {
            runningLevel++;
            super.visit(expression);
            runningLevel--;
        }
    }

    /**
     * Follows the same pattern as the attribute constructor, without the extra checks.
     */
    public void visit(CompDocConstructor expression) throws XQueryException
    {
        if (flworReturnLevel != 0)
            super.visit(expression);
        else if (visitNode(expression))
        {
            runningLevel++;
            super.visit(expression);
            runningLevel--;
        }
    }

    /**
     * The QName abort check runs only outside FLWOR clauses here, after the flworReturnLevel test.
     */
    public void visit(CompElemConstructor expression) throws XQueryException
    {
        if (flworReturnLevel != 0)
            super.visit(expression);
        else
        {
            if (NormalizeVisitorUtil.isBuiltinFunctionCall(expression, BuiltInFunctions.FN_QNAME)
                && expression.getTryNormalization()) throw AbortException.Singleton;
            if (visitNode(expression))
            {
                runningLevel++;
                super.visit(expression);
                runningLevel--;
            }
        }
    }

    /**
     * Follows the same id-then-descend pattern as the other computed constructors.
     */
    public void visit(CompTextConstructor expression) throws XQueryException
    {
        if (flworReturnLevel != 0)
            super.visit(expression);
        else if (visitNode(expression))
        {
            runningLevel++;
            super.visit(expression);
            runningLevel--;
        }
    }

    /**
     * Follows the same id-then-descend pattern as the other computed constructors.
     */
    public void visit(CompCommentConstructor expression) throws XQueryException
    {
        if (flworReturnLevel != 0)
            super.visit(expression);
        else if (visitNode(expression))
        {
            runningLevel++;
            super.visit(expression);
            runningLevel--;
        }
    }

    /**
     * Follows the same id-then-descend pattern as the other computed constructors.
     */
    public void visit(CompPIConstructor expression) throws XQueryException
    {
        if (flworReturnLevel != 0)
            super.visit(expression);
        else if (visitNode(expression))
        {
            runningLevel++;
            super.visit(expression);
            runningLevel--;
        }
    }

    // assigns a new expression id unless one exists; returns true if one was assigned
    private boolean visitNode(final Expression expr) throws AbortException, XQueryException
    {
        // A node that already has a normalization context, from an earlier run or from
        // cloneNormalizationContext, is left as it is.
        if (expr.getNormalizationContext() == null)
        {
            LinkedList keys = new LinkedList();
            HashMap foundKeys = new HashMap();

            // prefetch parent keys; the parent keys are
            // collected once only
            if (startExpr != null && startExprKeys == null)
            {
                assert startExprParFLWOR == null;
                if (assignMode == GLOBAL)
                {
                    startExprKeys = parentKeys(startExpr);
                    assignedMode = GLOBAL;
                }
                else if (assignMode == GLOBAL_OR_LOCAL)
                {
                    try
                    {
                        startExprKeys = parentKeys(startExpr);
                        assignedMode = GLOBAL;
                    }
                    catch (AbortException ae)
                    {
                        assignedMode = LOCAL;
                        startExprParFLWOR = null;
                    }
                }
            }
            // Parent keys come first in the key list, so outer loops take precedence over the
            // running keys.
            if (startExprKeys != null && startExprKeys.size() > 0)
            {
                Iterator it = startExprKeys.iterator();
                while (it.hasNext())
                {
                    Expression currExpr = (Expression) it.next();
                    Object hashKey = currExpr.getValueKey();
                    // An ascending or unordered (-1) order spec is deduplicated by its inner
                    // expression, so order by key-val($x) and key-val($x) count as one key. A
                    // descending spec keeps its own value key and stays distinct.
                    if (currExpr.getExpressionKind() == Expression.ORDER_SPEC)
                    {
                        OrderSpec os = (OrderSpec) currExpr;
                        if (os.getOrder() == -1 || os.getOrder() == OrderSpec.ASCENDING)
                            hashKey = os.getExpression().getValueKey();
                    }

                    // is key already in key list
                    if (!foundKeys.containsKey(hashKey))
                    {
                        keys.add(currExpr);
                        foundKeys.put(hashKey, currExpr);
                    }
                }
            }

            // Adds the keys of the FLWORs being visited around this node, using the same
            // deduplication against everything collected so far.
            Iterator rkIt = runningKey.iterator();
            while (rkIt.hasNext())
            {
                LinkedList currList = (LinkedList) rkIt.next();
                Iterator currIt = currList.iterator();
                while (currIt.hasNext())
                {
                    Expression currExpr = (Expression) currIt.next();
                    Object hashKey = currExpr.getValueKey();
                    if (currExpr.getExpressionKind() == Expression.ORDER_SPEC)
                    {
                        OrderSpec os = (OrderSpec) currExpr;
                        if (os.getOrder() == -1 || os.getOrder() == OrderSpec.ASCENDING)
                            hashKey = os.getExpression().getValueKey();
                    }

                    // is key already in key list
                    if (!foundKeys.containsKey(hashKey))
                    {
                        keys.add(currExpr);
                        foundKeys.put(hashKey, new Integer(0));
                    }
                }
            }

            nextId++;
            // The first id handed out in a run becomes the tree id for all later ids in that run.
            runningTreeId = (runningTreeId == -1 ? nextId : runningTreeId);
            // for statistic purpose
            ++nrOfAssignedTreeIds;

            ExprId id = new ExprId(runningTreeId, nextId, runningLevel, expr, keys, true);
            exprIdList.put(new Integer(nextId), id);
            return true;
        }

        return false;
    }

    public void visit(FLWORExpr expr) throws XQueryException
    {
        // Passing false keeps this call from recording FLWORInfo, because startExprParFLWOR
        // describes only the FLWORs above the start expression. buildFlworKeyList can also abort
        // here, for example when a non-dummy for binds something other than a base collection.
        LinkedList flworKey = buildFlworKeyList(expr, null, false);
        runningKey.push(flworKey);

        // Clauses are walked with flworReturnLevel raised, so constructors inside them get no id
        // but any unsupported construct still aborts.
        flworReturnLevel++;
        expr.getVariables().accept(this);
        if (expr.getWhereClause() != null)
            expr.getWhereClause().accept(this);
        if (expr.getOrderByClause() != null)
            expr.getOrderByClause().accept(this);
        flworReturnLevel--;

        // The return expression is visited with the key list still pushed, so every id assigned
        // inside it carries this loop's keys.
        expr.getReturnExpression().accept(this);

        runningKey.pop();
        return;
    }

    /**
     * Gives `to` the same tree id, fixed id and keys as `from`. If `from` has no context yet, an
     * entry in exprIdList whose expression is the same object is looked for, and a level-0 copy is
     * stored for `to`. If none is found, the run aborts.
     */
    private void cloneNormalizationContext(Expression from, Expression to) throws XQueryException
    {
        ExprId fromExpr = (ExprId) from.getNormalizationContext();
        if (fromExpr == null)
        {
            Iterator it = exprIdList.keySet().iterator();
            while (it.hasNext())
            {
                ExprId exId = (ExprId) exprIdList.get(it.next());

                if (from == exId.getExpression())
                {
                    ExprId c = new ExprId(exId.getTreeId(), exId.getFixedId(), 0, to, exId.getKeys());
                    exprIdList.put(to, c);
                    return;
                }

            }

            throw AbortException.Singleton;
        }
        else
        {
            // When `from` already has a context, `to` gets a clone of it rather than sharing the
            // same object.
            ExprId c = (ExprId) fromExpr.clone(new Expression.CloneContext());
            to.setNormalizationContext(c);
            return;
        }
    }

    // if VarName refers to a variable declaration whose expression is an
    // xmlquery(...) invocation, we can use the variable cloned directly as
    // well.
    public void visit(VarName vn) throws XQueryException
    {
        VarDecl vd = vn.getVariableDeclaration();

        // Variable references are accepted in three cases: an external declaration of atomic type,
        // a non-external declaration bound to an xmlquery call, and a non-LET declaration bound to
        // a base collection. Anything else aborts, including an unresolved reference whose
        // declaration is null.
        if (vd != null && vd.isExternal() && vd.getXQType() != null && vd.getXQType().isAtomic())
        {
            // a variable reference to an externally declared
            // variable, whose type is an atomic type can be used as a leaf node
            // expression (i.e., never invoke a statement).
            return;
        }
        else if (vd != null && !vd.isExternal())
        {
            Expression vdExpr = vd.getExpression();
            if (normalizeVisitor.nvu.isXMLQuery(vdExpr))
            {
                // register clone
                if (vn.getNormalizationContext() == null)
                {
                    // At top level the reference takes over the declaration's id instead of
                    // getting a new one; when nested, it gets a fresh id with the current keys.
                    if (runningLevel == 0) // allow this shortcut -> top-level expression
                        cloneNormalizationContext(vdExpr, vn);
                    else
                        visitNode(vn);
                }
                return;
            }

            // a reference to a base collection is accepted unless the declaration type is 2302
            if (vd.getType() != VarDecl.LET && normalizeVisitor.nvu.isBaseCollection(vdExpr))
            {
                return;
            }
        }
        throw AbortException.Singleton;
    }

    // jointable function is not allowed for tree ID assignment
    private static final int QNID_JOINTABLE = 50161;

    public void visit(FunctionCall fc) throws XQueryException
    {
        // The built-in id is compared with QNID_JOINTABLE.
        if (fc.getBuiltInFunction() == QNID_JOINTABLE) throw AbortException.Singleton;

        // throw AbortException if not supported user defined function (anything other than external)
        if (fc.getFunctionDeclarations()[0].isUserDefined() && !fc.getFunctionDeclarations()[0].isExternal())
            throw AbortException.Singleton;

        if (fc.getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-adaptor"))
        {
            String localName = fc.getName().getLocalPart();

            // These adaptor calls return without visiting their arguments, so nothing inside them
            // is checked or given an id.
            if (localName.equals("col") || localName.equals("table") || localName.equals("extvar")
                || localName.equals("extVarInstance") || localName.equals("extVarInstances"))
            {
                // this function list is not created by
                // "sql-adaptor:extVarInstances()" exclusively, constructs
                // like "let $tmp := sql-adaptor:extVarInstances(...) return (...)"
                // are possible; therefore we allow them and do not enforce
                // expressions to be XML queries.
                return;
            }
            else if (localName.equals("xmlquery"))
            {
                // call visitNode explicitly to ensure failure whenever
                // xmlquery invocation occurs un-expectedly.
                visitNode(fc);
                // xmlquery likewise skips its arguments.
                return;
            }
            else if (localName.equals("i2n"))
            {
                // i2n gets an id unless it is marked for try-normalization, and then falls through
                // so its arguments are visited as well.
                if (fc.getTryNormalization()) throw AbortException.Singleton;
                visitNode(fc);
            }
            else if (fc.getName().equalsIgnorePrefix(SqlConstants.QN_XMLCOL))
            {
                visitNode(fc);
            }
            else
            {
                // DDO calls abort; any other adaptor function falls through to the argument visit
                // without an id.
                if (fc.getName().equalsIgnorePrefix(SqlConstants.QN_DDO))
                    throw AbortException.Singleton;

                // other sql-adaptor:* allowed
            }
        }
        else if (normalizeVisitor.nvu.isNode(fc)) visitNode(fc);
        // Arguments are visited at the same runningLevel even when this call just received an id,
        // unlike the constructors, which go one level deeper.
        super.visit(fc);
    }

    /**
     * True only for an integer literal whose text is exactly "0", as in for $d in 0; that
     * placeholder loop adds no key-val key of its own.
     */
    private static boolean isDummyForVar(Expression expr)
    {
        if (expr.getExpressionKind() == Expression.LITERAL)
        {
            Literal lit = (Literal) expr;
            if (lit.isInteger() && lit.getCharacters().equals("0"))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the key list for one FLWOR: first its normalized order specs, then for each non-dummy
     * for variable either the variable itself (for distinct-values) or key-val($var). When stopAt
     * is set, the declarations from stopAt onward are ignored. When buildParFLWOR is set, it also
     * records a FLWORInfo for the declarations kept. It aborts when a non-for declaration follows
     * a for, or when a non-dummy for does not bind a base collection.
     */
    private LinkedList buildFlworKeyList(FLWORExpr expr, VarDecl stopAt, boolean buildParFLWOR)
                                                                                                throws AbortException,
                                                                                                XQueryException
    {
        boolean forFound = false;
        boolean letFoundAfterFor = false;
        boolean firstVarDecl = true;
        OrderByClause obc = expr.getOrderByClause();

        LinkedList flworKey = new LinkedList();
        FLWORInfo parFLWOR = null;
        // Normalize step 1:
        // The for expr's variable declarations are added to the key
        // expr list, that uniquely identify a loop iteration
        ExpressionIterator vars = expr.getVariables().iterator();
        while (vars.hasNext())
        {
            VarDecl var = (VarDecl) vars.next();
            // stopAt is the declaration through which parentKeys reached this FLWOR; neither it
            // nor any later declaration is in scope for that expression.
            if (stopAt != null && var == stopAt) break;

            // there must be no let declarations after for declarations
            if (forFound && var.getType() != VarDecl.FOR) throw AbortException.Singleton;
            if (var.getType() == VarDecl.FOR)
            {
                if (letFoundAfterFor) throw AbortException.Singleton;
                forFound = true;
                if (isDummyForVar(var.getExpression()))
                {
                    // a dummy loop variable is only kept if the OrderBy clause is not empty
                    if (expr.getOrderByClause() == null) continue;
                }
                else
                    // current var is a normalized document(), collection() or source() call?
                if (!normalizeVisitor.nvu.isBaseCollection(var.getExpression())) throw AbortException.Singleton;
            }

            // add order by key
            if (firstVarDecl)
            {
                firstVarDecl = false;
                // Order specs are added when the first kept declaration is processed, so they
                // precede every primary key; they are added only if the whole order-by counts as
                // normalized.
                if (obc != null && normalizeVisitor.nvu.isNormalized(obc, true))
                {
                    ExpressionIterator obElIt = obc.getOrderSpecList().iterator();
                    while (obElIt.hasNext())
                        flworKey.add(obElIt.next());
                }
            }

            // add primary key(s)
            if (var.getType() == VarDecl.FOR && !isDummyForVar(var.getExpression()))
            {
                if (NormalizeVisitorUtil.isBuiltinFunctionCall(var.getExpression(),
                                                               BuiltInFunctions.FN_DISTINCT_VALUES))
                {
                    flworKey.add(var.createVarName());
                }
                else
                {
                    // generate a general-purpose key-val key for the loop variable
                    FunctionCall kv = FunctionDecl.createFunctionCall(fdKeyVal, DefaultExpressionList
                                                                      .create(var.createVarName()));
                    flworKey.add(kv);
                }
            }

            // Every declaration that was not skipped, whether let, dummy for or keyed for, is
            // recorded for the rebuilt FLWOR.
            if (buildParFLWOR)
            {
                if (parFLWOR == null)
                    parFLWOR = new FLWORInfo();
                parFLWOR.variables.add(var);
            }
        }

        if (buildParFLWOR && parFLWOR != null && parFLWOR.variables.size() > 0)
        {
            // If every declaration was kept, the original where and order-by clauses can be reused
            // unchanged.
            if (parFLWOR.variables.size() == expr.getVariables().size())
            {
                if (expr.hasWhereClause()) parFLWOR.predicate = expr.getWhereClause();
                if (expr.hasOrderByClause()) parFLWOR.orderBy = expr.getOrderByClause();
            }
            else
            {
                // only some let and for expr of this list are used, replace
                // partial orderby with fully equivalent new one
                if (expr.hasWhereClause() && allVarDeclsAvailable(parFLWOR.variables, expr.getWhereClause()))
                {
                    parFLWOR.predicate = expr.getWhereClause();
                }
                if (expr.hasOrderByClause())
                {
                    if (allVarDeclsAvailable(parFLWOR.variables, expr.getOrderByClause()))
                        parFLWOR.orderBy = expr.getOrderByClause();
                    else
                    {
                        // When the order-by refers to variables that were cut off, a
                        // stable-flag-preserving substitute is built from this FLWOR's key list:
                        // existing order specs are cloned, and every other key is wrapped in a new
                        // OrderSpec.
                        OrderByClause os = new OrderByClause();
                        ExpressionList osl = new DefaultExpressionList();
                        os.setStable(expr.getOrderByClause().isStable());
                        for (int i = 0; i < flworKey.size(); i++)
                        {
                            Expression fke = (Expression) flworKey.get(i);
                            if (fke.getExpressionKind() == Expression.ORDER_SPEC)
                                osl.add(normalizeVisitor.cloneExpression(fke));
                            else
                                osl.add(new OrderSpec(normalizeVisitor.cloneExpression(fke)));
                        }

                        os.setOrderSpecList(osl);
                        parFLWOR.orderBy = os;
                    }
                }
            }

            // Called from parentKeys after the outer levels, so entries are appended outermost
            // first.
            if (startExprParFLWOR == null)
                startExprParFLWOR = new LinkedList();
            startExprParFLWOR.add(parFLWOR);
        }
        return flworKey;
    }

    /**
     * Returns true if every variable reference in expr matches a declaration in varDecls by local
     * name only, ignoring the namespace. An expression with no variable references yields true.
     */
    private boolean allVarDeclsAvailable(final LinkedList varDecls,
                                         Expression expr) throws XQueryException
    {
        class VarDeclsAvailable extends AllExpressionVisitor implements AllExpressionVisitor.Functor
        {
            public VarDeclsAvailable()
            {
                setPrePostFunction(this);
            }

            public void fPre(Expression expression) throws XQueryException
            {
                if (expression.getExpressionKind() == Expression.VAR_NAME)
                {
                    for (int i = 0; i < varDecls.size(); i++)
                    {
                        VarDecl vd = (VarDecl) varDecls.get(i);
                        if (vd.getName().getLocalPart().equals(((VarName) expression).getName().getLocalPart()))
                            return;
                    }
                    // The first unmatched reference ends the walk through the exception, which is
                    // caught below and turned into false.
                    throw AbortException.Singleton;
                }
            }

            public void fPost(Expression expression) throws XQueryException
            {
            }
        }
        VarDeclsAvailable vda = new VarDeclsAvailable();
        try
        {
            expr.accept(vda);
        }
        catch (AbortException ae)
        {
            return false;
        }
        return true;
    }

    // walks to the root and finds all parent flwor expr
    // and gather all their variable bindings together
    private LinkedList parentKeys(Expression expr) throws AbortException, XQueryException
    {
        // Climbs from expr to its nearest FLWOR ancestor and recurses from that FLWOR before
        // building its own keys, so the keys of outer loops precede inner ones. It returns an
        // empty list when there is no FLWOR ancestor. As a side effect, it records a FLWORInfo for
        // each enclosing FLWOR.
        try
        {
            Expression prev = expr;
            Expression curr = expr.getParent();
            while (curr != null)
            {
                if (curr.getExpressionKind() == Expression.FLWOR_EXPR)
                {
                    LinkedList parentKeys = parentKeys(curr);
                    // If the path entered the FLWOR through one of its declarations, that
                    // declaration is the cut-off. For example, for an expression inside the let $y
                    // of "for $x ... let $y := ...", only $x contributes keys.
                    VarDecl stopAt = (prev.getExpressionKind() == Expression.VAR_DECL) ? ((VarDecl) prev)
                                                                      : null;
                    LinkedList flworKey = buildFlworKeyList((FLWORExpr) curr, stopAt, true);
                    parentKeys.addAll(flworKey);
                    return parentKeys;
                }
                prev = curr;
                curr = curr.getParent();
            }
        }
        catch (AbortException ae)
        {
            throw ae;
        }
        return new LinkedList();
    }

    /**
     * Deep-copies each key so the returned list shares no expression objects with src.
     */
    private LinkedList cloneKeyList(LinkedList src) throws XQueryException
    {
        LinkedList dst = new LinkedList();
        for (Iterator srcIt = src.iterator(); srcIt.hasNext();)
            dst.add(normalizeVisitor.cloneExpression((Expression) srcIt.next()));
        return dst;
    }

    // public utility: extracts the variable referenced by a key-val call,
    // an order-spec or a plain variable reference
    public static VarName extractKeyValVarName(Expression expr)
    {
        // Returns the variable behind key-val($v), $v, or an ascending or unordered order spec
        // over either of these. It returns null for a descending order spec and for any other
        // expression. For example, an order spec over key-val($a) gives $a.
        VarName argVarName = null;

        // determine if this is "key-val(...)" call or an order-spec
        // argument
        Expression argExpr = expr;
        if (argExpr.getExpressionKind() == Expression.ORDER_SPEC)
        {
            OrderSpec os = (OrderSpec) expr;
            if (os.getOrder() == -1 || os.getOrder() == OrderSpec.ASCENDING)
            {
                // extract the order-spec's expression
                Expression osExpr = os.getExpression();
                if (osExpr.getExpressionKind() == Expression.FUNCTION_CALL)
                {
                    FunctionCall osFc = (FunctionCall) osExpr;
                    // Only a key-val call is unwrapped; another function call inside the order
                    // spec leaves argExpr as the spec, and the result is null.
                    if (osFc.getName().equalsIgnorePrefix(SqlConstants.QN_KEYVAL))
                        argExpr = osExpr;
                }
                else if (osExpr.getExpressionKind() == Expression.VAR_NAME)
                    argVarName = (VarName) osExpr;
            }
        }

        if (argExpr.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall argExprFc = (FunctionCall) argExpr;
            if (argExprFc.getName().equalsIgnorePrefix(SqlConstants.QN_KEYVAL))
            {
                // The key-val keys built in buildFlworKeyList always take a single VarName
                // argument, which this cast relies on.
                assert argExprFc.getArguments().get(0).getExpressionKind() == Expression.VAR_NAME;
                argVarName = (VarName) argExprFc.getArguments().get(0);
                return argVarName;
            }
        }
        if (argExpr.getExpressionKind() == Expression.VAR_NAME)
        {
            argVarName = (VarName) argExpr;
            return argVarName;
        }

        return argVarName;
    }
}
