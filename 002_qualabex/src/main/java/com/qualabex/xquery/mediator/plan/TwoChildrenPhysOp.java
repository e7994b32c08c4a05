package com.qualabex.xquery.mediator.plan;

/**
 * PhysicalOperator that has two child PhysicalOperators.
 */
public interface TwoChildrenPhysOp
    extends PhysicalOperator
{
    /**
     * Returns left child
     * @return left child
     */
    PhysicalOperator getLeftChild();

    /**
     * Returns right child
     * @return right child
     */
    PhysicalOperator getRightChild();
}
