package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.xtuple.tagger.ExpressionToXQueryStreamReader;

/**
 * PhysicalOperator that produces the tagged XML.
 */
public interface TagPhysOp
    extends PhysicalOperator
{
    /**
     * Returns this TagPhysOp's indices array
     * @return this TagPhysOp's indices array
     */
    int[] getIndices();
    /**
     * Returns this TagPhysOp's xquery stream reader
     * @return this TagPhysOp's xquery stream reader
     */
    ExpressionToXQueryStreamReader getXQueryStreamReader();
    /**
     * Returns the expression index for this operator
     * @return the expression index for this operator
     */
    int getExpressionIndex();

}
