package com.qualabex.xquery.mediator.normalize;

import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.util.XQueryException;

/**
 * An instance of this class determines if an expression is scope sensitive.
 *
 */
public abstract class AbstractIsScopeSensitiveVisitor extends AllExpressionVisitor {
    // Set when the visited expression or one of its sub-expressions could
    // return nodes that depend on the (conceptual) parent of the expression,
    // i.e. it contains a node constructor or a built-in non-input function
    // returning nodes.
    public boolean isScopeSensitive = false;

    /**
     * Starts every instance with the flag cleared. Subclasses can call reset to reuse a visitor
     * for another expression.
     */
    protected AbstractIsScopeSensitiveVisitor() {
        reset();
    }

    protected void reset() {
        isScopeSensitive = false;
    }

    public void visit(com.qualabex.xquery.expr.CompAttrConstructor expr) throws XQueryException
    {
        // Sub-expressions are visited first. The flag is only ever set to true here, so once any
        // node sets it, it stays true until reset.
        super.visit(expr);

        isScopeSensitive = true;
    }

    public void visit(com.qualabex.xquery.expr.CompCommentConstructor expr) throws XQueryException
    {
        super.visit(expr);

        isScopeSensitive = true;
    }

    public void visit(com.qualabex.xquery.expr.CompDocConstructor expr) throws XQueryException
    {
        super.visit(expr);

        isScopeSensitive = true;
    }

    public void visit(com.qualabex.xquery.expr.CompElemConstructor expr) throws XQueryException
    {
        super.visit(expr);

        isScopeSensitive = true;
    }

    public void visit(com.qualabex.xquery.expr.CompPIConstructor expr) throws XQueryException
    {
        super.visit(expr);

        isScopeSensitive = true;
    }

    public void visit(com.qualabex.xquery.expr.CompTextConstructor expr) throws XQueryException
    {
        super.visit(expr);

        isScopeSensitive = true;
    }

    public void visit(com.qualabex.xquery.expr.DirCommentConstructor expr) throws XQueryException
    {
        super.visit(expr);

        isScopeSensitive = true;
    }

    public void visit(com.qualabex.xquery.expr.DirElemConstructor expr) throws XQueryException
    {
        super.visit(expr);

        isScopeSensitive = true;
    }

    public void visit(com.qualabex.xquery.expr.DirPIConstructor expr) throws XQueryException
    {
        super.visit(expr);

        isScopeSensitive = true;
    }

    public void visit(com.qualabex.xquery.expr.FunctionCall expr) throws XQueryException
    {
        super.visit(expr);

        // A built-in call counts only if it is not an input function and its static type is a node
        // type. Built-ins returning atomic values leave the flag unchanged.
        if (expr.isBuiltInFunction()) {
            // all built-in functions that returning nodes are scope sensitive.
            if (!expr.isInputFunction()) {
                // fn:root and others are inherently scope sensitive.
                // input functions are context independent
                if (expr.getXQTypeOrNone().isNode()) {
                    isScopeSensitive = true;
                }
            }
        } else {
            // super.visit has already walked the arguments, so the subclass only has to judge the
            // called user-defined function itself.
            visitUserDefined(expr);
        }
    }

    protected abstract void visitUserDefined(FunctionCall expr)
    throws XQueryException;
}
