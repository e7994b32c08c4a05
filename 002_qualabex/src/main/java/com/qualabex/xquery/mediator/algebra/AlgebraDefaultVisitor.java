/*
 * Supplies an AlgebraVisitor in which each visit method has an empty body. A subclass can
 * therefore override only the operator kinds it cares about and inherit a no-op for the rest.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

/**
 * This class defines a default visitor to
 * visit an algebra.
 */
public abstract class AlgebraDefaultVisitor
    implements AlgebraVisitor {

    /**
     * The empty bodies also do not visit children, so a subclass that needs to reach an operator's
     * children has to call accept on them itself.
     */
    public void visit(XDeclare operator)
        throws XQueryException {
    }

    public void visit(XDJoin operator)
        throws XQueryException {
    }

    public void visit(XEvaluate operator)
        throws XQueryException {
    }

    public void visit(XEvery operator)
        throws XQueryException {
    }

    public void visit(XFunction operator)
        throws XQueryException {
    }

    public void visit(XIf operator)
        throws XQueryException {
    }

    public void visit(XJoin operator)
        throws XQueryException {
    }

    public void visit(XLet operator)
        throws XQueryException {
    }

    public void visit(XOuterJoin operator)
        throws XQueryException {
    }

    public void visit(XProject operator)
        throws XQueryException {
    }

    public void visit(XRename operator)
        throws XQueryException {
    }

    public void visit(XReturn operator)
        throws XQueryException {
    }

    public void visit(XSelect operator)
        throws XQueryException {
    }

    public void visit(XSequence operator)
        throws XQueryException {
    }

    public void visit(XSome operator)
        throws XQueryException {
    }

    public void visit(XSort operator)
        throws XQueryException {
    }

    public void visit(XSource operator)
        throws XQueryException {
    }

    public void visit(XTag operator)
        throws XQueryException {
    }

    public void visit(XTransform operator)
        throws XQueryException {
    }

    public void visit(XUngroup operator)
        throws XQueryException {
    }

    public void visit(XUpdate operator)
        throws XQueryException {
    }

    public void visit(XWindow operator)
        throws XQueryException {
    }
}
