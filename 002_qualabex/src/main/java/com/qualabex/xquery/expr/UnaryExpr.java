/*
 * Represents unary plus or minus over a single operand. The operator is stored as one of two int
 * codes, and those codes drive its string form, its description key and its clone.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * <p>XQuery Unary Expression.</p>
 */
public class UnaryExpr extends UnaryExpression {
    
    /**
     * <p>The operator is a unary plus.</p>
     */
    public static final int UNARY_PLUS = 800;
    
    /**
     * <p>The operator is a unary minus.</p>
     */
    public static final int UNARY_MINUS = 801;
    
    private int operator;
    
    public UnaryExpr(int operator, Expression expression) {
        super(expression);
        
        setOperator(operator);
    }
    
    public int getOperator() {
        return operator;
    }
    
    public String getOperatorAsString() {
        switch (getOperator()) {
            case UNARY_PLUS:  return "+";
            case UNARY_MINUS: return "-";
            default:
                // This branch is unreachable while setOperator's assertion holds. With assertions
                // off, an unexpected code yields placeholder text instead of an exception.
                assert false;
                return "UnknownOperator";
        }
    }
    
    public void setOperator(int operator) {
        assert operator==UNARY_PLUS || operator==UNARY_MINUS;
        
        this.operator = operator;
    }
    
    public void accept(ExpressionVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
    
    protected String getExpressionDescriptionKey() {
        String key = super.getExpressionDescriptionKey();
        
        // Subtracting 800 makes plus yield suffix 0 and minus suffix 1. For example, with a base
        // key K, UNARY_MINUS (801) gives 801 - 800 = 1, so the key becomes K_1.
        key = key + '_' + Integer.toString(operator - 800);
        
        return key;
    }

    public int getExpressionKind() {
        return 66;
    }
    
    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        Expression e = getExpression()._cloneExpression(cloneContext);
        
        // The operator is a plain int and is passed as is; only the operand subtree is cloned.
        Expression clone = new UnaryExpr(operator, e);
        cloneCommonExpressionProperties(cloneContext, this, clone);
        
        return clone;
    }
    
}
