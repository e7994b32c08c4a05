package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

/**
 * XOuterJoin represents an outer join operator in the plan. Calculating its
 * variables and quantifiers and cloning it are not supported.
 */
public class XOuterJoin extends XBinaryOperator {

    /**
     * Creates an XOuterJoin operator; leftChild and rightChild are the left
     * and right child of this operator respectively.
     * @param leftChild A non null XOperator.
     * @param rightChild A non null XOperator.
     */
    XOuterJoin(XOperator leftChild, XOperator rightChild) {
        super(leftChild, rightChild);
    }

    /**
     * Not supported; fails on an assertion.
     */
    @Override
    void calculateVariables() throws XQueryException {
        // With assertions disabled this does nothing, so both variable sets keep their previous
        // values.
        assert false;
    }

    /**
     * Not supported; fails on an assertion.
     * @param recalculateVariablesFlags Used to store which 'all...Variables'
     *            fields have to be recalculated.
     */
    @Override
    void calculateVariables(RecalculateVariablesFlags recalculateVariablesFlags)
        throws XQueryException {
        assert false;
    }

    /*
	 * Not supported; fails on an assertion.
	 */
    @Override
    void calculateQuantifiers(Algebra a) throws XQueryException {
        // With assertions disabled the quantifier stays QUANTIFIER_NOT_SET.
        assert false;
    }

    /*
	 * Section 5: Write
	 */

    @Override
    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    @Override
    public int getOperatorKind() {
        return XOperator.XOUTERJOIN;
    }

    @Override
    public String toString() {
        return "XOuterJoin";
    }

    @Override
    public XOperator cloneOperator() throws XQueryException {
        // Reached only with assertions disabled; the caller then receives null.
        assert false;
        return null;
    }

}
