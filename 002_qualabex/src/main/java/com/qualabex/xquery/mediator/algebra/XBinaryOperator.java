package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

import java.util.Set;

/**
 * Base class for all binary operators.
 */

abstract class XBinaryOperator extends XOperator {

    // The left child of the operator.
    private XOperator leftChild = null;

    // The right child of the operator.
    private XOperator rightChild = null;

    /**
     * Protected constructor for a new instance
     * of this class.
     *
     * @param leftChild Set the left child to this operator. Must not
     *                  be null!
     * @param rightChild Set the right child to this operator. Must not
     *                   be null!
     */
    protected XBinaryOperator(XOperator leftChild, XOperator rightChild) {
        assert leftChild != null;
        assert rightChild != null;
        // The two children must be distinct instances; one operator cannot be both sides.
        assert leftChild != rightChild;

        this.leftChild = leftChild;
        this.rightChild = rightChild;
    }

    /**
     * Returns the left child of this operator. This method
     * will never return null.
     */
    public XOperator getLeftChild() {
        return this.leftChild;
    }

    /**
     * Returns the right child of this operator. This method
     * will never return null.
     */
    public XOperator getRightChild() {
        return this.rightChild;
    }

    /**
     * Sets the left child of the operator.
     */
    protected void setLeftChild(XOperator leftChild) {
        // Only null is rejected here, which keeps the getters' guarantee that a child is never
        // null.
        assert leftChild != null;

        this.leftChild = leftChild;
    }

    /**
     * Sets the right child of the operator.
     */
    protected void setRightChild(XOperator rightChild) {
        assert rightChild != null;

        this.rightChild = rightChild;
    }

    /**
     * Returns the Set of all declared variables of the left
     * child.
     */
    public Set getAllLeftDeclaredVariables() {
        // Delegates to the left child on each call. No copy is made here.
        return this.leftChild.getAllDeclaredVariables();
    }

    /**
     * Returns the Set of all external variables of the left
     * child.
     */
    public Set getAllLeftExternalVariables() {
        return this.leftChild.getAllExternalVariables();
    }

    /**
     * Returns the Set of all declared variables of the right
     * child.
     */
    public Set getAllRightDeclaredVariables() {
        return this.rightChild.getAllDeclaredVariables();
    }

    /**
     * Returns the Set of all external variables of the right
     * child.
     */
    public Set getAllRightExternalVariables() {
        return this.rightChild.getAllExternalVariables();
    }

    /**
     * Calculates the variables of this binary operator.
     */
    abstract void calculateVariables(RecalculateVariablesFlags flags) throws XQueryException;

}
