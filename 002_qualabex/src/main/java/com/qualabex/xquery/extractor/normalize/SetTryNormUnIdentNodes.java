package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.expr.AbortException;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompCommentConstructor;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompPIConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.util.XQueryException;

/**
 * Marks node constructors without a normalization context, and the path up to
 * the current top expression, for renewed normalization.
 */
class SetTryNormUnIdentNodes extends AllExpressionVisitor {

    /**
     * Upper bound for marking: visitNode marks from a node up its parent chain and stops before
     * reaching this expression, so top itself is never marked here.
     */
    private Expression top;

    /**
     * @param expr the top expression of the expression that must be traversed
     */
    public void setTryNormUnIdentNodes(Expression expr) {
        // Must be set before traversal. Top has to be an ancestor of every node visitNode reaches,
        // or the parent walk hits null.
        top = expr;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.qualabex.xquery.expr.AllExpressionVisitor#visit(com.qualabex.xquery.expr.CompAttrConstructor)
     */
    public void visit(CompAttrConstructor expression) throws XQueryException {
        if (expression.getName().getExpressionKind() == Expression.QNAME && ((QName)expression.getName()).getNamespaceURI() != null && ((QName)expression.getName()).getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-adaptor")) {
            // Don't set the flag for CompAttrs which create attributes in the SQL adaptor namespace!
            // Not doing this would lead to mandatorily evaluating subtrees that will not be needed further, resulting in unnecessary
            // calculations.
            return;
        }
        Expression tmpTop = null;
        // Only nodes without a normalization context are marked and descended into. Top is swapped
        // to this node for the children, so nested matches mark only the path up to here, which is
        // already marked. The outer top is restored afterwards.
        if (visitNode(expression)) {
            tmpTop = top;
            top = expression;
            super.visit(expression);
            top = tmpTop;
        }
    } /* visit(CompAttrConstructor */

    /*
     * (non-Javadoc)
     * 
     * @see com.qualabex.xquery.expr.AllExpressionVisitor#visit(com.qualabex.xquery.expr.CompDocConstructor)
     */
    public void visit(CompDocConstructor expression) throws XQueryException {
        Expression tmpTop = null;
        if (visitNode(expression)) {
            tmpTop = top;
            top = expression;
            super.visit(expression);
            top = tmpTop;
        }
    } /* visit(CompDocConstructor */

    /*
     * (non-Javadoc)
     * 
     * @see com.qualabex.xquery.expr.AllExpressionVisitor#visit(com.qualabex.xquery.expr.CompElemConstructor)
     */
    public void visit(CompElemConstructor expression) throws XQueryException {
        Expression tmpTop = null;
        if (visitNode(expression)) {
            tmpTop = top;
            top = expression;
            super.visit(expression);
            top = tmpTop;
        }
    } /* visit(CompElemConstructor */

    /*
     * (non-Javadoc)
     * 
     * @see com.qualabex.xquery.expr.AllExpressionVisitor#visit(com.qualabex.xquery.expr.CompTextConstructor)
     */
    public void visit(CompTextConstructor expression) throws XQueryException {
        Expression tmpTop = null;
        if (visitNode(expression)) {
            tmpTop = top;
            top = expression;
            super.visit(expression);
            top = tmpTop;
        }
    } /* visit(CompTextConstructor */

    /*
     * (non-Javadoc)
     * 
     * @see com.qualabex.xquery.expr.AllExpressionVisitor#visit(com.qualabex.xquery.expr.CompCommentConstructor)
     */
    public void visit(CompCommentConstructor expression) throws XQueryException {
        Expression tmpTop = null;
        if (visitNode(expression)) {
            tmpTop = top;
            top = expression;
            super.visit(expression);
            top = tmpTop;
        }
    } /* visit(CompCommentConstructor */

    /*
     * (non-Javadoc)
     * 
     * @see com.qualabex.xquery.expr.AllExpressionVisitor#visit(com.qualabex.xquery.expr.CompPIConstructor)
     */
    public void visit(CompPIConstructor expression) throws XQueryException {
        Expression tmpTop = null;
        if (visitNode(expression)) {
            tmpTop = top;
            top = expression;
            super.visit(expression);
            top = tmpTop;
        }
    } /* visit(CompPIConstructor */

    /*
     * (non-Javadoc)
     * 
     * @see com.qualabex.xquery.expr.AllExpressionVisitor#visit(com.qualabex.xquery.expr.FunctionCall)
     */
    public void visit(FunctionCall expression) throws XQueryException {
        Expression tmpTop = null;
        // Only XMLQuery calls are marking points; any other call is just traversed.
        if (NormalizeVisitorUtil.isFunctionCall(expression, SqlConstants.QN_XMLQUERY)) {
            if (visitNode(expression)) {
                tmpTop = top;
                top = expression;
                super.visit(expression);
                top = tmpTop;
            } /* if */
        } else {  // not XMLQuery
            super.visit(expression);
        } /* else */
    } /* visit(FunctionCall */

    /*
     * (non-Javadoc)
     * 
     * @see com.qualabex.xquery.expr.AllExpressionVisitor#visit(com.qualabex.xquery.expr.VarName)
     */
    public void visit(VarName expression) throws XQueryException {
        Expression tmpTop = null;
        // A variable reference is marked only when its declaration binds an XMLQuery call. Any
        // other reference is neither marked nor descended into.
        if (NormalizeVisitorUtil.isFunctionCall(expression.getVariableDeclaration().getExpression(), SqlConstants.QN_XMLQUERY)) {
            if (visitNode(expression)) {
                tmpTop = top;
                top = expression;
                super.visit(expression);
                top = tmpTop;
            } /* if */
        } /* if */
    } /* visit(VarName */

    /**
     * @param expr
     * @return true if expr has no normalization context and was marked
     * @throws AbortException
     * @throws XQueryException
     */
    private boolean visitNode(Expression expr) throws AbortException, XQueryException {
        // A node that already has a normalization context is skipped, and so is its whole subtree.
        if (expr.getNormalizationContext() == null) {
            Expression curr = expr;
            // Example: with top = R and parent chain C -> A -> R, visiting C marks C and A but not
            // R. If expr is top, nothing is marked but true is still returned.
            while (curr != top) {
                assert(curr != null);
                curr.setTryNormalization(true);
                curr = curr.getParent();
            } /* while */
            return true;
        } /* if */
        return false;
    } /* visitNode */

} /* class SetTryNormUnIdentNodes */

// End SetTryNormUnIdentNodes.java
