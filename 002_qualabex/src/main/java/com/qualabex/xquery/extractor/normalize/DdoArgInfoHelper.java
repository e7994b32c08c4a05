/*
 * Walks a normalized expression and, for each node-producing expression it reaches, builds the
 * condition under which that node is requested, grouped by source tree. While descending, the
 * FLWOR and if visitors keep two pieces of state: the FOR variables bound by enclosing FLWORs and
 * the conjunction of enclosing where and if conditions. Both are saved before each subtree and
 * restored after it. visitNode turns this state and the node's key expressions into a
 * one-iteration FLWOR whose where clause holds the condition, and registers it in a DdoTreeInfo
 * under the node's fixed id. When the same node is requested again, the new condition is ORed into
 * the existing entry. getArgInfo resets the state, runs the walk and returns the map ordered by
 * tree id.
 */
package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.VariableContext;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompCommentConstructor;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompPIConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.OrExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/* package private */
class DdoArgInfoHelper extends AllExpressionVisitor {

    /**
     * Supplies the static context, node and xmlquery tests (nvu), tree expressions, the variable
     * name generator (vng) and expression cloning.
     */
    final NormalizeVisitor normalizeVisitor;

    /**
     * Maps the local name of each FOR variable bound by an enclosing FLWOR to its VarDecl,
     * outermost first; a same-named inner variable replaces the outer entry.
     */
    LinkedHashMap currBoundVars = null;
    /**
     * Conjunction of the where clauses and if or not(if) conditions on the path from the root to
     * the current expression; null stands for no condition.
     */
    Expression currPredicate; // can be null!

    /**
     * Result of the walk: one DdoTreeInfo per tree, keyed by Integer tree id in ascending order.
     */
    SortedMap ddoArgInfo; // Maps treeId to DdoTreeInfo
    /**
     * Set when an in-scope key variable is declared by an xmlquery call; getArgInfo does not reset
     * it, so it stays true for later calls on the same helper.
     */
    boolean hasXMLTypeKey = false;

    /**
     * keyval function declarations, looked up once and used to compare key variables that are not
     * both bound by distinct-values.
     */
    final private FunctionDecl[] fdKeyVal;

    public DdoArgInfoHelper(NormalizeVisitor nv) {
        this.normalizeVisitor = nv;
        this.fdKeyVal = normalizeVisitor.staticContext.getFunction(SqlConstants.QN_KEYVAL);
    }

    /**
     * Resets the scope, predicate and result before the walk, so one helper can serve several
     * expressions.
     */
    SortedMap getArgInfo(Expression expr) throws XQueryException {
        this.currBoundVars = new LinkedHashMap();
        this.currPredicate = null;
        // Orders the Integer tree ids numerically, e.g. ids 3, 1, 2 are iterated as 1, 2, 3.
        this.ddoArgInfo = new TreeMap(
                                      new Comparator() {
                                        public int compare(Object o1, Object o2) {
                                            Integer tId1 = (Integer)o1;
                                            Integer tId2 = (Integer)o2;
                                            return tId1.compareTo(tId2);
                                        }
                                    }
                                      );
        expr.accept(this);
        return ddoArgInfo;
    }

    /**
     * Only the return expression is visited, so node expressions inside the for bindings or the
     * where clause are not recorded through this visitor.
     */
    public void visit(FLWORExpr expression) throws XQueryException {
        LinkedHashMap tmpOnStack = currBoundVars;
        // Works on a copy so the bindings of this FLWOR are visible only inside its return
        // expression; the outer map is put back afterwards.
        currBoundVars = new LinkedHashMap(tmpOnStack);
        ExpressionIterator vars = expression.getVariables().iterator();
        while (vars.hasNext()) {
            VarDecl vd = (VarDecl)vars.next();
            assert vd.getType() == VarDecl.FOR : "vd " + vd;
            // Keyed by local name, so a key variable is later matched against this scope by name
            // alone.
            currBoundVars.put(vd.getName().getLocalPart(), vd);
        }
        Expression predOnStack = currPredicate;
        Expression whereCond = expression.getWhereClause();
        if (whereCond != null) {
            if (currPredicate == null) {
                currPredicate = whereCond;
            }
            else {
                // Nested conditions accumulate, e.g. an outer "where $a > 1" and an inner "where
                // $b < 2" give ($a > 1) and ($b < 2) for nodes in the inner return.
                currPredicate = new AndExpr(currPredicate, whereCond);
            }
        }
        expression.getReturnExpression().accept(this);
        // Restore
        currBoundVars = tmpOnStack;
        // Sets the where clause's parent back to this FLWOR after it served as an operand of the
        // combined predicate.
        if (whereCond != null)
            whereCond.setParent(expression);
        currPredicate = predOnStack;
    }

    /**
     * The then branch is visited under predicate and condition, the else branch under predicate
     * and not(condition); the condition itself is not visited.
     */
    public void visit(IfExpr expression) throws XQueryException {
        Expression predOnStack = currPredicate;

        Expression ifCond = expression.getIfExpression();
        if (currPredicate == null) {
            currPredicate = ifCond;
        }
        else {
            currPredicate = new AndExpr(currPredicate, ifCond);
        }
        expression.getThenExpression().accept(this);

        // Drops the then-condition before building the else-condition, so the two branches never
        // share it.
        currPredicate = predOnStack;

        // For the else expression we need to add "not(predicate)"
        FunctionCall fnNotCond = StaticContext.createBuiltInFunctionCall(BuiltInFunctions.FN_NOT,
                                                                         DefaultExpressionList.create(ifCond));
        if (currPredicate == null) {
            currPredicate = fnNotCond;
        }
        else {
            currPredicate = new AndExpr(currPredicate, fnNotCond);
        }
        // Every node found in the else branch gets the not(condition) guard.
        expression.getElseExpression().accept(this);

        // Restore
        ifCond.setParent(expression);
        currPredicate = predOnStack;
    }

    /**
     * Computed constructors always produce nodes and go straight to visitNode; the same holds for
     * the five visitors that follow.
     */
    public void visit(CompAttrConstructor expression) throws com.qualabex.xquery.util.XQueryException {
        visitNode(expression);
    }

    public void visit(CompDocConstructor expression) throws com.qualabex.xquery.util.XQueryException {
        visitNode(expression);
    }

    public void visit(CompElemConstructor expression) throws com.qualabex.xquery.util.XQueryException {
        visitNode(expression);
    }

    public void visit(CompTextConstructor expression) throws com.qualabex.xquery.util.XQueryException {
        visitNode(expression);
    }

    public void visit(CompCommentConstructor expression) throws com.qualabex.xquery.util.XQueryException {
        visitNode(expression);
    }

    public void visit(CompPIConstructor expression) throws com.qualabex.xquery.util.XQueryException {
        visitNode(expression);
    }

    /**
     * Node-valued calls are recorded; a non-node xmlquery call is skipped together with its
     * arguments; any other call is walked normally.
     */
    public void visit(FunctionCall expression) throws XQueryException {
        if (normalizeVisitor.nvu.isNode(expression)) {
            visitNode(expression);
        }
        else {
            if (normalizeVisitor.nvu.isXMLQuery(expression)) {
                // don't visit the normalized xmlquery
                return;
            }
            super.visit(expression);
        }
    }

    /*
         * Collect all variables that are used within an expression, e.g., also within subqueries. This is used for xmlqueries.
         */
    private void collectUsedVars(Expression expr, final Set usedVars) throws XQueryException {
        // Records the value key of each variable reference anywhere under the expression,
        // including nested FLWORs.
        class exprV extends AllExpressionVisitor {
            public void visit(VarName vn) throws XQueryException {
                usedVars.add(vn.getName().getValueKey());
                super.visit(vn);
            }
        }
        expr.accept(new exprV());
    }

    /**
         * Variable references that denote nodes are handled like node expressions.
         */
    public void visit(VarName expression) throws XQueryException {
        // A reference to a node-typed variable is recorded like a node expression; other
        // references are walked normally.
        if (normalizeVisitor.nvu.isNode(expression)) {
            visitNode(expression);
        }
        else {
            super.visit(expression);
        }
    }

    /**
     * The node's ExprId points to its reference (source) expression, whose own ExprId carries the
     * tree id and the matching key list; the two lists are walked pairwise.
     */
    void visitNode(Expression e) throws XQueryException {
        ExprId argExprId = (ExprId)e.getNormalizationContext();
        ExprId srcExprId = (ExprId)argExprId.getExpression().getNormalizationContext();
        // sanity check. Must not be null, but must be equal
        int treeId = srcExprId.getTreeId();
        assert treeId == argExprId.getTreeId();
        Integer treeIdInt = new Integer(treeId);
        // One DdoTreeInfo per tree, created with the tree's expression on the first node of that
        // tree.
        DdoTreeInfo trInf = (DdoTreeInfo)ddoArgInfo.get(treeIdInt);
        if (trInf == null) {
            trInf = new DdoTreeInfo(treeId, (Expression)normalizeVisitor.treeExpressions.get(treeIdInt));
            ddoArgInfo.put(treeIdInt, trInf);
        }
        LinkedList argKeys = argExprId.getKeys();
        LinkedList srcKeys = srcExprId.getKeys();
        // keys must not be null, but have the same arity
        assert argKeys != null && srcKeys != null && argKeys.size() == srcKeys.size();

        // (1) Hide all variables that are referenced from the key bindings!

        VariableContext vc = new VariableContext();
        // Collects, for each key variable, a mapping from the argument name to the source
        // declaration; it later drives the renaming by UniqueVariableNameVisitor.
        vc.beginVariableScope();
        // keys of the reference expression may refer to visible variables
        LinkedHashMap noKeyVars = (LinkedHashMap)currBoundVars.clone();
        // Maps argument-side to source-side VarDecl for key variables not bound in scope; each
        // pair later yields an equality predicate.
        LinkedHashMap unboundVars4Node = new LinkedHashMap();

        Iterator srcIt = srcKeys.iterator();
        Iterator argIt = argKeys.iterator();
        // Both lists have the same size (asserted), so srcIt never runs out before argIt.
        while (argIt.hasNext()) {
            // Follow the book-keeping we used to mark keyvalues.
            Expression argExpr = (Expression)argIt.next();
            Expression srcExpr = (Expression)srcIt.next();

            VarName argVarName = AssignExprId.extractKeyValVarName(argExpr);
            VarName srcVarName = AssignExprId.extractKeyValVarName(srcExpr);
            // Can either be both null or both non-null!
            assert argVarName == null && srcVarName == null || argVarName != null && srcVarName != null;
            // A key that is not a keyval variable reference adds no binding or predicate.
            if (argVarName != null) {
                vc.addVariable(argVarName.getName(), srcVarName.getVariableDeclaration());
                // Make sure that the var name and variable declaration are registered correctly in the var-info map
                DdoVarInfo vi = (DdoVarInfo)trInf.varInfo.get(srcVarName.getName().getValueKey());
                if (vi == null) {
                    vi = new DdoVarInfo(srcVarName.getVariableDeclaration());
                    trInf.varInfo.put(srcVarName.getName().getValueKey(), vi);
                }
                // The key variable is already bound around this node, so the node lies in that
                // same binding and needs no equality predicate; it is only counted and taken out
                // of noKeyVars.
                if (currBoundVars.containsKey(argVarName.getName().getLocalPart())) {
                    // If the variable is bound only the source keys are considered! If it is a xml type variable then 
                    // we can not add a predicate and therefore create a new flwor expression!
                    if (normalizeVisitor.nvu.isXMLQuery(srcVarName.getVariableDeclaration().getExpression())) {
                        hasXMLTypeKey = true;
                    }
                    noKeyVars.remove(argVarName.getName().getLocalPart());
                    vi.references++;
                    continue;
                }
                else {
                    assert argVarName.getVariableDeclaration() != null && srcVarName.getVariableDeclaration() != null;
                    unboundVars4Node.put(argVarName.getVariableDeclaration(), srcVarName.getVariableDeclaration());
                    // Remembers a clone of the argument variable under its local name for this
                    // unbound occurrence.
                    vi.unboundInstances.put(argVarName.getName().getLocalPart(), normalizeVisitor.cloneExpression(argVarName));
                }
            }
        }

        boolean isXmlQuery = argExprId.isXMLQueryId();

        /*
         * Create a list of used variables
         */
        Set usedXMLQueryVars = new HashSet();
        // For an xmlquery node the variables it uses decide which enclosing bindings travel with
        // the node expression instead of going into the existence test.
        if (isXmlQuery) {
            collectUsedVars(e, usedXMLQueryVars);
        }

        // current node condition
        Expression nodePredicate = null;
        ExpressionList el = new DefaultExpressionList();
        ExpressionList elXMLQuery = new DefaultExpressionList();

        // (2) Add all hierarchical variables that are currently not bound as bindings to the FLWOR.
        List exprList = new ArrayList(noKeyVars.values());
        // Walks innermost first and inserts at the front, keeping the original order while letting
        // a used inner binding pull in the outer ones it depends on; e.g. with for $a in X, $b in
        // $a/y and e using $b, visiting $b adds $a to the used set before $a is reached.
        for (int i = exprList.size() - 1; i >= 0; i--) {
            VarDecl varDecl = (VarDecl)exprList.get(i);
            assert varDecl.getType() == VarDecl.FOR;
            // A binding over a literal is copied into neither list.
            if (varDecl.getExpression().getExpressionKind() == Expression.LITERAL)
                continue;
            if (usedXMLQueryVars.contains(varDecl.getName().getValueKey())) {
                elXMLQuery.add(0, normalizeVisitor.cloneExpression(varDecl));
                // collet potential references of the varDecl
                collectUsedVars(varDecl.getExpression(), usedXMLQueryVars);
            }
            else {
                el.add(0, normalizeVisitor.cloneExpression(varDecl));
            }
        }

        // Remaining enclosing bindings become exists(for ... where currPredicate return 1), e.g.
        // for $x in S where $x > 5 gives exists(for $x in S where $x > 5 return 1).
        if (el.size() > 0) {
            FLWORExpr flwr = new FLWORExpr(el, normalizeVisitor.cloneExpression(currPredicate), new Literal(Literal.INTEGER,
                                                                                                            "1"));
            nodePredicate = StaticContext.createBuiltInFunctionCall(BuiltInFunctions.FN_EXISTS,
                                                                    DefaultExpressionList.create(flwr));
        }
        else {
            // Without remaining bindings the predicate is used as is, which may be null.
            nodePredicate = normalizeVisitor.cloneExpression(currPredicate);
        }

        //
        // uniquify the variable names bound by the keys
        //
        if (vc.hasInScopeVariables()) {

            UniqueVariableNameVisitor uvn = new UniqueVariableNameVisitor();

            if (!elXMLQuery.isEmpty()) {
                uvn.makeUniqueVariables(elXMLQuery, vc, normalizeVisitor.vng, false, false);
            }
            // clone the current predicate and the return expression, since (1) it
            // must stay unique and (2) we need the variables to be unique for
            // other ddo operations
            if (e != null) {
                // Clones the node expression first so the walked expression keeps its own variable
                // names.
                e = e.cloneExpression();
                uvn.makeUniqueVariables(e, vc, normalizeVisitor.vng, false, false);
            }
            if (nodePredicate != null) {
                uvn.makeUniqueVariables(nodePredicate, vc, normalizeVisitor.vng, false, false);
            }
        }

        // Each unbound key pair adds source = argument to the predicate, joined by AndExpr.
        Iterator uii = unboundVars4Node.entrySet().iterator();
        while (uii.hasNext()) {
            Map.Entry me = (Map.Entry)uii.next();
            VarName lhsVn = ((VarDecl)me.getValue()).createVarName();
            VarName rhsVn = ((VarDecl)me.getKey()).createVarName();
            assert lhsVn.getVariableDeclaration() != null && rhsVn.getVariableDeclaration() != null;
            // builtins must allow a value-based comparison
            Expression currPred = null;

            boolean distinctValues = NormalizeVisitorUtil.isBuiltinFunctionCall(lhsVn.getVariableDeclaration()
                .getExpression(),
                                                                                BuiltInFunctions.FN_DISTINCT_VALUES)
                                     && NormalizeVisitorUtil.isBuiltinFunctionCall(rhsVn.getVariableDeclaration().getExpression(),
                                                                                   BuiltInFunctions.FN_DISTINCT_VALUES);
            // Two distinct-values bindings are compared by value; any other pair is compared
            // through keyval(source) = keyval(argument).
            if (distinctValues) {
                currPred = new ComparisonExpr(lhsVn, ComparisonExpr.EQ, rhsVn);
            }
            else {

                FunctionCall kv1 = FunctionDecl.createFunctionCall(fdKeyVal, DefaultExpressionList.create(lhsVn));
                FunctionCall kv2 = FunctionDecl.createFunctionCall(fdKeyVal, DefaultExpressionList.create(rhsVn));
                currPred = new ComparisonExpr(kv1, ComparisonExpr.EQ, kv2);
            }

            nodePredicate = (nodePredicate == null) ? currPred : new AndExpr(nodePredicate, currPred);
        }

        // Equality shortcutting: If the node was requested with an expression <exp> previously, the condition
        // cond must be updated as <oldcon> or <cond> while the expression is not updated.
        // <oldcon> must always be true if the initial request had no keys (=null condition)

        HashMap nodeExprList = (HashMap)trInf.ddoNodeExprs.get(new Integer(argExprId.getFixedId()));
        if (nodeExprList == null) {
            nodeExprList = new HashMap();
            trInf.ddoNodeExprs.put(new Integer(argExprId.getFixedId()), nodeExprList);
        }
        // If xmlquery get the correct xmlquery
        FLWORExpr nodeExpr = (FLWORExpr)(nodeExprList.isEmpty() ? null
                                                               : nodeExprList.get(new Integer(argExprId.getUniqueXmlqueryExprid())));

        // A fresh node expression is built when none is registered for these ids or when the id is
        // an xmlquery id; otherwise the existing where clause is widened.
        if (!(nodeExpr != null && !isXmlQuery)) {
            // create the node expression for N
            e = normalizeVisitor.cloneExpression(e);
            if (!elXMLQuery.isEmpty()) { // also take xmlquery val bindings
                // The xmlquery bindings wrap the node together with the predicate, so the outer
                // FLWOR is left without a where clause.
                e = new FLWORExpr(elXMLQuery, nodePredicate, null, e);
                nodePredicate = null;
            }
            String varName = normalizeVisitor.vng.newVarName();
            // The outer FLWOR binds a fresh variable to the literal 0, giving for $v in 0 where P
            // return e, which keeps e under the condition P.
            VarDecl fvd = new VarDecl(VarDecl.FOR, new QName(varName), new Literal(Literal.INTEGER, "0"));
            nodeExpr = new FLWORExpr(DefaultExpressionList.create(fvd), nodePredicate, null, e);
            // register expression for node
            nodeExprList.put(new Integer(argExprId.getUniqueXmlqueryExprid()), nodeExpr);
        }
        else {
            Expression origPred = nodeExpr.getWhereClause();
            // Two conditions are joined by or; when either is null, that request was
            // unconditional, so the merged clause becomes null; when both are null nothing
            // changes.
            if (origPred != null && nodePredicate != null) {
                OrExpr newNodePred = new OrExpr(origPred, nodePredicate);
                nodeExpr.setWhereClause(newNodePred);
            }
            else if (origPred == null && nodePredicate != null) {
                // Here, we have equality shortcutting (old predicate null/true)
                nodeExpr.setWhereClause(null);
            }
            else if (origPred != null && nodePredicate == null) {
                // Here, we have equality shortcutting (new predicate null/true)
                nodeExpr.setWhereClause(null);
            }
        }
    }
}
