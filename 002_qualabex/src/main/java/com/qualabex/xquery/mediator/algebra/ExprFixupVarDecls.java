package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A helper class for handling variable declarations.
 */
public class ExprFixupVarDecls {

    /**
     * Prevents instantiation
     */
    private ExprFixupVarDecls() {
    }

    /**
     * Fixes up variable declarations in the provided expression by linking
     * every variable reference to its declaration.
     * 
     * @param expr the expression
     * @param allExternalVarDecls an iterator over the declarations of all
     * query's external variables
     * @exception XQueryException if the visiting fails
     */
    public static void fixupVarDecls(Expression expr, Iterator allExternalVarDecls) throws XQueryException {
        assert expr != null;
        assert allExternalVarDecls != null;
        ExprFixupVarDeclsVisitor visitor = new ExprFixupVarDeclsVisitor(allExternalVarDecls);
        expr.accept(visitor);
    }

    //**************************************************************************
    //* Private classes
    //**************************************************************************

    /**
     * The visitor class for fixing up variable declarations.
     */
    private static class ExprFixupVarDeclsVisitor extends ExprAllVisitor {

        /**
         * External declarations are registered before the walk, so references to them resolve from
         * anywhere in the expression.
         */
        ExprFixupVarDeclsVisitor(Iterator allExternalVarDecls) {
            assert allExternalVarDecls != null;
            while (allExternalVarDecls.hasNext()) {
                VarDecl varDecl = (VarDecl) allExternalVarDecls.next();
                // Entries are keyed by local part only, so two names that differ only in namespace
                // share one entry.
                varDecls.put(varDecl.getName().getLocalPart(), varDecl);
            }
        }

        @Override
        public void visit(VarDecl expr) throws XQueryException {
            // Entries are never removed, so local names must be unique across the whole
            // expression. Reusing one in sibling scopes or redeclaring an external trips this
            // assertion. With assertions off, the later declaration replaces the earlier one.
            assert !varDecls.containsKey(expr.getName().getLocalPart());
            // The declaration is registered before super.visit, so references inside its own
            // subtree resolve to it.
            varDecls.put(expr.getName().getLocalPart(), expr);
            super.visit(expr);
        }

        @Override
        public void visit(VarName expr) throws XQueryException {
            // A reference must come after its declaration in visit order, or name an external.
            // With assertions off, an unknown name gets null from the map.
            assert varDecls.containsKey(expr.getName().getLocalPart());
            expr.setVariableDeclaration((VarDecl) varDecls.get(expr.getName().getLocalPart()));
        }

        private HashMap varDecls = new HashMap();
    }
}
