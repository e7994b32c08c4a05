package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompCommentConstructor;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompPIConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Make all variable names in normalized tree unique.
 * 
 */
public class UniqueVariableNameVisitor extends com.qualabex.xquery.UniqueVariableNameVisitor {

    /**
     * ExprIds whose keys were already walked, so a context shared by several nodes is processed
     * once.
     */
    private HashMap exprIdsVisited = new HashMap();

    /**
     * Also visits the key expressions of the normalization context.
     * 
     * @param expression function call
     */
    public void visit(FunctionCall expression) throws XQueryException {
        // Own children are handled before the context's key expressions.
        super.visit(expression);
        
        if (expression.getNormalizationContext() != null) {
            // The normalization context must be an ExprId, or the cast fails.
            visitExprId((ExprId) expression.getNormalizationContext());
        }
    }


    /**
     * Also visits the key expressions of the normalization context.
     * 
     * @param expression variable reference
     */
    public void visit(VarName expression) throws XQueryException {
        super.visit(expression);
        
        if (expression.getNormalizationContext() != null) {
            visitExprId((ExprId) expression.getNormalizationContext());
        }
    }

    /**
     * Also visits the key expressions of the normalization context.
     * 
     * @param expression attribute constructor
     */
    public void visit(CompAttrConstructor expression) throws XQueryException {
        super.visit(expression);
        
        // A missing context is passed as null and ignored by visitExprId.
        visitExprId((ExprId) expression.getNormalizationContext());
    }

    /**
     * Also visits the key expressions of the normalization context.
     * 
     * @param expression document constructor
     */
    public void visit(CompDocConstructor expression) throws XQueryException {
        super.visit(expression);
        
        visitExprId((ExprId) expression.getNormalizationContext());
    }

    /**
     * Also visits the key expressions of the normalization context.
     * 
     * @param expression element constructor
     */
    public void visit(CompElemConstructor expression) throws XQueryException {
        super.visit(expression);
        
        visitExprId((ExprId) expression.getNormalizationContext());
    }

    /**
     * Also visits the key expressions of the normalization context.
     * 
     * @param expression text constructor
     */
    public void visit(CompTextConstructor expression) throws XQueryException {
        super.visit(expression);
        
        visitExprId((ExprId) expression.getNormalizationContext());
    }

    /**
     * Also visits the key expressions of the normalization context.
     * 
     * @param expression comment constructor
     */
    public void visit(CompCommentConstructor expression) throws XQueryException {
        super.visit(expression);
        
        visitExprId((ExprId) expression.getNormalizationContext());
    }

    /**
     * Also visits the key expressions of the normalization context.
     * 
     * @param expression processing instruction constructor
     */
    public void visit(CompPIConstructor expression) throws XQueryException {
        super.visit(expression);
        
        visitExprId((ExprId) expression.getNormalizationContext());
    }

    // Visits each key expression of an ExprId once, while variables are in scope.
    private void visitExprId(ExprId exprId) throws XQueryException {
        // With no variables in scope nothing is recorded, so a later call made with variables in
        // scope still walks the keys.
        if (exprId != null && getVariableContext().hasInScopeVariables() && ! exprIdsVisited.containsKey(exprId)) {
            exprIdsVisited.put(exprId, exprId);
            LinkedList keys = exprId.getKeys();
            Iterator it = keys.iterator();
            while (it.hasNext()) {
                Expression keyExpr = (Expression)it.next();
                // Null keys are skipped.
                if (keyExpr != null) {
                    keyExpr.accept(this);
                }
            }
        }
    } /* visitExprId */
} /* class UniqueVariableNameVisitor */

// End UniqueVariableNameVisitor.java
