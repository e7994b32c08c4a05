package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

/**
 * <p>
 * This interface should be implemented if there is a desire to traverse through
 * the XOperator tree and do operations on specific operators. The accept()
 * method of the XOperator will 'accept' this visitor and invoke the appropriate
 * action on this Visitor.
 * </p>
 */
public interface AlgebraVisitor {

    /**
     * There is one overload for each operator class. The operator's accept() picks the overload
     * through its static type. Adding an operator class needs a new method here and in every
     * implementation, including the pre-order base visitor.
     */
    public void visit(XDeclare operator) throws XQueryException;

    public void visit(XDJoin operator) throws XQueryException;

    public void visit(XEvaluate operator) throws XQueryException;

    public void visit(XEvery operator) throws XQueryException;

    public void visit(XFunction operator) throws XQueryException;

    public void visit(XIf operator) throws XQueryException;

    public void visit(XJoin operator) throws XQueryException;

    public void visit(XLet operator) throws XQueryException;

    public void visit(XOuterJoin operator) throws XQueryException;

    public void visit(XProject operator) throws XQueryException;

    public void visit(XRename operator) throws XQueryException;

    public void visit(XReturn operator) throws XQueryException;

    public void visit(XSelect operator) throws XQueryException;

    public void visit(XSort operator) throws XQueryException;

    public void visit(XSequence operator) throws XQueryException;

    public void visit(XSome operator) throws XQueryException;

    public void visit(XSource operator) throws XQueryException;

    public void visit(XTag operator) throws XQueryException;

    public void visit(XTransform operator) throws XQueryException;

    public void visit(XUngroup XUngroup) throws XQueryException;

    public void visit(XUpdate XUpdate) throws XQueryException;

    public void visit(XWindow operator) throws XQueryException;

}
