/*
 * Walks a clone of each duplicate-elimination tree and rewrites it so that every FLWOR returns
 * only the node expressions recorded for that tree, then gathers them into one result expression.
 * getResult visits the trees in the sorted map's order and resets the shared state (currTreeInf,
 * constructResult, removedVarContext) before each one. Those fields are only valid during that
 * walk. The visit overrides append matching node expressions to constructResult. visit(FLWORExpr)
 * saves constructResult, collects its return clause into a fresh sequence, and then puts the
 * rewritten FLWOR back into the saved one. For-variables dropped there are recorded in
 * removedVarContext, so later expressions are passed through UniqueVariableNameVisitor against
 * that context.
 */
package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.VariableContext;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.CheckParentsVisitor;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompCommentConstructor;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompPIConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedMap;

/**
 * <p>The ResultConstructor class builds an Expression which, when evaluated,
 * returns the node expressions of each tree that take part in document
 * order duplicate elimination.
 */
class ResultConstructor extends AllExpressionVisitor {

    NormalizeVisitor normalizeVisitor;
    DdoTreeInfo currTreeInf;
    private Expr constructResult = null;
    private VariableContext removedVarContext;

    public ResultConstructor (NormalizeVisitor nv) {
        normalizeVisitor = nv;
    }

    /**
     * Builds the answer from every tree in argInfo. If exactly one expression is collected it is
     * returned as is; otherwise the list is wrapped in an Expr. For example, two trees each
     * contributing one node expression give an Expr of two, and no contributions give an empty
     * Expr.
     */
    public Expression getResult(SortedMap argInfo) throws XQueryException {
        ExpressionList result = new DefaultExpressionList();
        Iterator it = argInfo.values().iterator();
        while (it.hasNext()) {
            currTreeInf = (DdoTreeInfo)it.next();
            Expression srcExpr =
                    normalizeVisitor.cloneExpression(currTreeInf.treeExpr);
            // Fresh state for each tree, so node expressions and removed variables from one tree
            // never leak into the next.
            constructResult = new Expr();
            removedVarContext = new VariableContext();
            srcExpr.accept(this);
            result.addAll(constructResult.getSequence());
        }
        Expression finalResult = null;
        if (result.size() == 1) finalResult = result.get(0);
        else finalResult = new Expr(result);
        assert CheckParentsVisitor.checkExpression(finalResult);
        assert checkAccessedTreeExprs(argInfo);
        return finalResult;
    }

    // start of node visitors

    public void visit(CompAttrConstructor expression) throws XQueryException {
        // Attribute, text, comment and PI constructors do not call super, so their contents are
        // not searched. Document and element constructors also descend into their children.
        visitNode(expression);
    }

    public void visit(CompDocConstructor expression) throws XQueryException {
        visitNode(expression);
        super.visit(expression);
    }

    public void visit(CompElemConstructor expression) throws XQueryException {
        visitNode(expression);
        super.visit(expression);
    }

    public void visit(CompTextConstructor expression) throws XQueryException {
        visitNode(expression);
    }

    public void visit(CompCommentConstructor expression) throws XQueryException {
        visitNode(expression);
    }

    public void visit(CompPIConstructor expression) throws XQueryException {
        visitNode(expression);
    }

    public void visit(FunctionCall expression) throws XQueryException {
        // A function call or variable counts as a node only when nvu.isNode says so, but it is
        // always traversed.
        if (normalizeVisitor.nvu.isNode(expression)) visitNode(expression);
        super.visit(expression);
    }

    public void visit(VarName expression) throws XQueryException {
        if (normalizeVisitor.nvu.isNode(expression)) visitNode(expression);
        super.visit(expression);
    }

    /**
     * Matches only expressions whose ExprId belongs to the current tree, using the fixed id as the
     * key into ddoNodeExprs. Every value in the found map is appended. While removed variables are
     * in scope, each value is first passed through UniqueVariableNameVisitor and marked for
     * renormalization.
     */
    void visitNode(Expression e) throws XQueryException {
        ExprId nodeId = (ExprId)e.getNormalizationContext();
        if (nodeId != null && nodeId.getTreeId() == currTreeInf.treeId) {
            HashMap nodeExprList = (HashMap)currTreeInf.ddoNodeExprs
                    .get( new Integer( nodeId.getFixedId() ) );
            if (nodeExprList != null) {
                Iterator iter = nodeExprList.keySet().iterator();
                while (iter.hasNext()) {
                    Expression nodeExpr = (Expression)nodeExprList.get(
                            iter.next());
                    if (removedVarContext.hasInScopeVariables()) {
                        UniqueVariableNameVisitor uvn =
                                new UniqueVariableNameVisitor();
                        uvn.makeUniqueVariables(nodeExpr, removedVarContext,
                                normalizeVisitor.vng, false, false);
                        nodeExpr.setTryNormalization(true);
                    }
                    constructResult.getSequence().add(nodeExpr);
                }
            }
        }
    }

    public void visit(FLWORExpr expression) throws XQueryException {
        // The variable expressions are processed against the outer removed context before this
        // FLWOR opens its own scope.
        int remCnt = 0; // how many of the vars where removed
        if (removedVarContext.hasInScopeVariables()) {
            UniqueVariableNameVisitor uvn =
                    new UniqueVariableNameVisitor();
            ExpressionList vars = expression.getVariables();
            for (int i=0; i<vars.size(); i++) {
                uvn.makeUniqueVariables(((VarDecl)vars.get(i)).getExpression(),
                        removedVarContext, normalizeVisitor.vng, false, false);
            }
        }
        removedVarContext.beginVariableScope();
        LinkedList tmpRemovedVars = new LinkedList();
        ExpressionIterator it = expression.getVariables().iterator();
        while (it.hasNext()) {
            VarDecl vd = (VarDecl)it.next();
            // Variables are removed only if every clause is a for-clause: the first non-FOR clause
            // empties the list and stops the scan. A for-variable qualifies when it has no
            // references and exactly one unbound instance. For example, in "for $a in X, $b in Y"
            // where both qualify, remCnt becomes 2; if $b were a let, remCnt stays 0.
            if (vd.getType() != VarDecl.FOR) {
                tmpRemovedVars.clear();
                break;
            }
            DdoVarInfo varInfo = (DdoVarInfo)currTreeInf.varInfo.get(
                    vd.getName().getValueKey());
            if (varInfo != null) {
                assert (varInfo.references != 0 ||
                        varInfo.unboundInstances.size() != 0);
                if (varInfo.references == 0 &&
                        varInfo.unboundInstances.size() == 1)
                    tmpRemovedVars.addLast(varInfo);
            }
        }
        Iterator llit = tmpRemovedVars.iterator();
        while (llit.hasNext()) {
            remCnt++;
            DdoVarInfo remVarInfo = (DdoVarInfo)llit.next();
            // Maps the removed variable's name to the declaration of its single unbound instance.
            removedVarContext.addVariable(remVarInfo.varDecl.getName(),
                    ((VarName)remVarInfo.unboundInstances.values().toArray()[0])
                    .getVariableDeclaration());
        }
        assert remCnt == 0 || remCnt == expression.getVariables().size();

        // Saves the enclosing sequence so that the return clause collects into its own list.
        Expr constructResultOnStack = constructResult;
        constructResult = new Expr();
        expression.getReturnExpression().accept(this);
        ExpressionList l = constructResult.getSequence();
        // One collected expression becomes the return clause directly, several become an Expr, and
        // none leave an empty Expr.
        if (l.size() == 1) {
            expression.setReturnExpression( l.get(0) );
        } else if (l.size() != 0) {
            expression.setReturnExpression( (Expression)constructResult );
        } else {
            expression.setReturnExpression( new Expr() );
        }
        expression.setTryNormalization(true);
        // The clause types are cleared and renormalization is requested because the return clause
        // has been replaced.
        expression.setXQType(null);
        expression.getReturnExpression().setTryNormalization(true);
        expression.getReturnExpression().setXQType(null);
        // When the variables were removed, they are replaced by a single for over the literal 0,
        // which gives exactly one iteration. The where and order-by clauses are dropped.
        if (remCnt != 0) { 
            //no child node exprs in this flwor => no support for
            //for $v0 in $<new-var> return doc(...) statements etc.
            String varName = normalizeVisitor.vng.newVarName();
            VarDecl fvd = new VarDecl(VarDecl.FOR,
                                  new QName(varName),
                                  new Literal(Literal.INTEGER, "0"));
            expression.setVariables( DefaultExpressionList.create(fvd) );
            expression.setWhereClause(null);
            expression.setOrderByClause(null);
        } else {
            // Where the variables are kept, the where and order-by clauses are still passed
            // through UniqueVariableNameVisitor against the removed variables of outer scopes.
            if (removedVarContext.hasInScopeVariables()) {
                if (expression.getWhereClause() != null) {
                    UniqueVariableNameVisitor uvn =
                            new UniqueVariableNameVisitor();
                    uvn.makeUniqueVariables(expression.getWhereClause(),
                            removedVarContext,
                            normalizeVisitor.vng, false, false);
                    expression.getWhereClause().setTryNormalization(true);
                }
                if (expression.getOrderByClause() != null) {
                    UniqueVariableNameVisitor uvn2 =
                            new UniqueVariableNameVisitor();
                    uvn2.makeUniqueVariables(expression.getOrderByClause(),
                            removedVarContext,
                            normalizeVisitor.vng, false, false);
                    expression.getOrderByClause().setTryNormalization(true);
                }
            }
        }
        // Pushes the rewritten FLWOR onto the enclosing sequence, restores it, and closes the
        // scope opened above.
        constructResultOnStack.getSequence().add(expression);
        constructResult = constructResultOnStack;
        removedVarContext.endVariableScope();
    }

    /**
     * Always returns true, so getResult's assert can only fail through the per-tree parent checks
     * inside the loop.
     */
    private boolean checkAccessedTreeExprs(SortedMap argInfo) throws XQueryException {

        Iterator it = argInfo.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            Expression treeExpr = ((DdoTreeInfo)entry.getValue()).treeExpr;
            assert CheckParentsVisitor.checkExpression(treeExpr);
        }
        return true;
    }
}
