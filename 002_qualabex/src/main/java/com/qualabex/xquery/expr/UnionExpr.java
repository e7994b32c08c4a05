/*
 * Represents a union of two operands and relies on the left/right base class for storage. Its
 * clone copies the left side, then the right, into a new union and copies the common properties.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * <p>XQuery Union Expression.</p>
 */
public class UnionExpr extends LeftRightHandSideExpression {
    
    public UnionExpr(Expression leftHandSide, Expression rightHandSide) {
        super(leftHandSide, rightHandSide);
    }
    
    public void accept(ExpressionVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public int getExpressionKind() {
        return 67;
    }
    
    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        Expression clone = new UnionExpr(getLeftHandSide()._cloneExpression(cloneContext), getRightHandSide()._cloneExpression(cloneContext));
        cloneCommonExpressionProperties(cloneContext, this, clone);
        
        return clone;
    }
    
}
