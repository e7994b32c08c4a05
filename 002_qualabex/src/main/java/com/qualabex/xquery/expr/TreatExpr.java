/*
 * Represents an XQuery treat expression as a unary node that holds one operand and a required
 * SequenceType. Both are reported through expressionPropertyChanged when replaced, and the deep
 * clone rebuilds the node from cloned parts.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * <p>XQuery Treat Expression.</p>
 */
public class TreatExpr extends UnaryExpression {
    
    private SequenceType sequenceType;
    
    public TreatExpr(Expression expression, SequenceType sequenceType) {
        super(expression);
        
        setSequenceType(sequenceType);
    }
    
    public SequenceType getSequenceType() {
        return sequenceType;
    }
    
    public void setSequenceType(SequenceType sequenceType) {
        assert sequenceType != null;
        
        expressionPropertyChanged(this.sequenceType, sequenceType);
        this.sequenceType = sequenceType;
    }
    
    public void accept(ExpressionVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public int getExpressionKind() {
        return 64;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        Expression e = getExpression()._cloneExpression(cloneContext);
        // The cast relies on SequenceType's clone returning a SequenceType. The constructor then
        // re-checks it through setSequenceType's non-null assertion.
        SequenceType st = (SequenceType) sequenceType._cloneExpression(cloneContext);
        
        Expression clone = new TreatExpr(e, st);
        cloneCommonExpressionProperties(cloneContext, this, clone);
        
        return clone;
    }
    
}
