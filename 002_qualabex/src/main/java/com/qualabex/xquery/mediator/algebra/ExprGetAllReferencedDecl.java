package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Returns all variable and function declarations directly and indirectly
 * referenced by an expression.
 */
public class ExprGetAllReferencedDecl {

    /**
     * The returned list does not contain duplicates. The members of the list
     * are {@link FunctionDecl} and {@link VarDecl} objects. Directly
     * referenced declarations come first, followed by the indirectly
     * referenced ones.
     * 
     * @param expr the expression for which all references are to be returned
     * @return a list of {@link FunctionDecl} and {@link VarDecl} objects
     * @exception XQueryException if the operation fails
     */
    public static List getAllReferencedDecl(Expression expr) throws XQueryException {
        assert expr != null;

        // call recursive algorithm
        List allReferencedDecl, result;
        allReferencedDecl = new ArrayList();
        // allReferencedDecl works as the visited set. It holds expr and every declaration
        // expanded, and it ends recursion on cycles.
        result = getAllReferencedDecl(expr, allReferencedDecl);
        result.remove(expr);

        // check results
        assert allReferencedDecl.containsAll(result);
        assert allReferencedDecl.contains(expr);
        // This checks that result holds exactly the visited declarations minus expr itself.
        assert allReferencedDecl.size() == result.size() + 1;

        return result;
    }

    private static List getAllReferencedDecl(Expression expr, List allReferencedDecl) throws XQueryException {
        assert expr != null;
        assert allReferencedDecl != null;
        // Each declaration is expanded at most once, because callers test contains before
        // recursing.
        assert !allReferencedDecl.contains(expr);

        // add the expression
        allReferencedDecl.add(expr);

        // get all referenced declarations
        List resultDirect = getAllDirectlyReferencedDecl(expr);

        // calculate indirectly referenced declarations
        List resultIndirect = new ArrayList();
        for (Iterator i = resultDirect.iterator(); i.hasNext();) {
            Expression exprWalk = (Expression) i.next();
            // Skipping already-visited declarations ends the recursion when declarations reference
            // each other.
            if (!allReferencedDecl.contains(exprWalk)) {
                List childResultIndirect = getAllReferencedDecl(exprWalk, allReferencedDecl);
                addAll(resultIndirect, childResultIndirect);
            }
        }

        // merge the results
        List resultTotal = resultDirect;
        // resultDirect is a fresh list from the visitor, so appending to it touches nothing
        // shared. Direct references keep their order and come first, and indirect ones follow
        // unless already present. Example: if A calls B and B reads prolog variable $v, A yields
        // [B, $v].
        addAll(resultTotal, resultIndirect);

        return resultTotal;
    }

    public static List getAllDirectlyReferencedDecl(Expression expr) throws XQueryException {
        assert expr != null;
        ExprGetAllDirectlyReferencedDeclVisitor visitor = new ExprGetAllDirectlyReferencedDeclVisitor();
        return visitor.getAllDirectlyReferencedDecl(expr);
    }

    /**
     * Items are appended only if absent, keeping first-occurrence order. The contains test makes
     * this quadratic in list size.
     */
    private static void addAll(List dest, List source) {
        assert dest != null;
        assert source != null;
        assert dest != source;
        for (Iterator i = source.iterator(); i.hasNext();) {
            Object item = i.next();
            if (!dest.contains(item)) {
                dest.add(item);
            }
        }
    }

    /**
     * A helper visitor class for calculating all declarations directly
     * referenced by an expression.
     */
    private static class ExprGetAllDirectlyReferencedDeclVisitor extends AllExpressionVisitor {

        private List getAllDirectlyReferencedDecl(Expression expr) throws XQueryException {
            assert expr != null;
            // State is reset on every call, so results from an earlier call never mix in.
            this.expr = expr;
            this.allReferencedDecl = new ArrayList();
            expr.accept(this);
            return allReferencedDecl;
        }

        @Override
        public void visit(FunctionCall expr) throws XQueryException {
            super.visit(expr);

            // add the referenced function's declaration if needed
            FunctionDecl functionDecl = expr.getFunctionDeclarations()[0];
            // Only the first declaration from getFunctionDeclarations is considered. The identity
            // test keeps a recursive function from listing itself, and built-in functions are
            // never collected.
            if (functionDecl.isUserDefined() &&
                    this.expr != functionDecl &&
                    !allReferencedDecl.contains(functionDecl)) {
                allReferencedDecl.add(functionDecl);
            }
        }

        @Override
        public void visit(VarName expr) throws XQueryException {
            super.visit(expr);

            // add the referenced variable's declaration if needed
            VarDecl varDecl = expr.getVariableDeclaration();
            // Only non-external prolog variables are collected. Local variables and externals are
            // never returned.
            if (varDecl.isProlog() &&
                    !varDecl.isExternal() &&
                    !allReferencedDecl.contains(varDecl)) {
                allReferencedDecl.add(varDecl);
            }
        }

        private Expression expr;
        private List allReferencedDecl;
    }
}
