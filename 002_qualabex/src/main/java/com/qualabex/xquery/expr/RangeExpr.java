/*
 * Represents a range expression whose two operands are held in the inherited left and right slots.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

public class RangeExpr extends LeftRightHandSideExpression {

    public RangeExpr(Expression leftHandSide, Expression rightHandSide) {
        super(leftHandSide, rightHandSide);
    }

    public void accept(ExpressionVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public int getExpressionKind() {
        return 57;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        // Clones the left operand and then the right one with the same context, then copies the
        // common properties onto the new node.
        Expression clone = new RangeExpr(
            getLeftHandSide()._cloneExpression(cloneContext),
            getRightHandSide()._cloneExpression(cloneContext)
        );
        cloneCommonExpressionProperties(cloneContext, this, clone);
        return clone;
    }
    
}
