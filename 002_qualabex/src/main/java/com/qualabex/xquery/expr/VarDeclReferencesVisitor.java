package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Set;

/**
 * <p>Algorithm for collecting the references to all in-scope variables.</p>
 */
public class VarDeclReferencesVisitor extends AllExpressionVisitor {
    
    /**
     * <p>Collects the references for the top-most variable declarations in an expression,
     * including its subexpressions.</p>
     * @param expression the expression
     * @throws XQueryException in case there was an error in the expression (resolving variables)
     */
    public static void collectVarDeclReferences(Expression expression) throws XQueryException {
        collectVarDeclReferences(expression, true);
    }
    
    /**
     * <p>Collects the references for the top-most variable declarations in an expression,
     * including its subexpressions.</p>
     * @param expression the expression
     * @param onlyInScopeVariables if <code>false</code>, the references for ALL variable declarations
     *  are collected, if <code>true</code> only the references for in-scope variable declarations
     *  are determined
     * @throws XQueryException in case there was an error in the expression (resolving variables)
     */
    public static void collectVarDeclReferences(Expression expression, boolean onlyInScopeVariables) throws XQueryException {
        assert expression != null;
        
        VarDeclReferencesVisitor visitor = new VarDeclReferencesVisitor(onlyInScopeVariables);
        expression.accept(visitor);
    }
    
    /**
     * When true, only declarations met during this visit have their references reset and
     * recounted; references to declarations outside the visited tree are left alone.
     */
    protected boolean onlyInScopeVariables;
    protected Set inScopeVarDecls = new HashSet();
    
    protected VarDeclReferencesVisitor() {
        this(true);
    }
    
    protected VarDeclReferencesVisitor(boolean onlyInScopeVariables) {
        super();
        
        this.onlyInScopeVariables = onlyInScopeVariables;
    }
    
    /**
     * The declaration joins the in-scope set after super.visit returns, so only VarNames visited
     * after that point are counted for it.
     */
    public void visit(VarDecl expression) throws XQueryException {
        super.visit(expression);
        
        if (onlyInScopeVariables) {
            // start the reference count of the in-scope declaration at zero
            expression.clearReferences();
            
            inScopeVarDecls.add(expression);
        }
    }
    
    public void visit(VarName expression) throws XQueryException {
        VarDecl varDecl = expression.getVariableDeclaration();
        
        if (onlyInScopeVariables) {
            if (inScopeVarDecls.contains(varDecl)) {
                varDecl.addReference(expression);
            }
        } else {
            // Without the in-scope restriction every reference is recorded but nothing is cleared
            // first, so existing references stay; a VarName already recorded is not counted twice.
            varDecl.addReference(expression);
        }
        
        super.visit(expression);
    }
}
