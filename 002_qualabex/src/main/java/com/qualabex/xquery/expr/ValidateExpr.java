/*
 * Models an XQuery validate expression with an int validation mode and one required operand. Mode
 * -1 is accepted alongside LAX and STRICT and is the field's initial value. Only operand changes
 * go through expressionPropertyChanged; the mode setter just stores the value.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * <p>XQuery Validation Expression.</p>
 */
public class ValidateExpr extends Expression {
    
    /**
     * <p>The validation mode to use is <code>lax</code>.</p>
     * 
     * @see #setValidationMode(int)
     */
    public static final int LAX = 2200;

    /**
     * <p>The validation mode to use is <code>strict</code>.</p>
     * 
     * @see #setValidationMode(int)
     */
    public static final int STRICT = 2201;
    
    private int validationMode = -1;
    private Expression expression;
    
    public ValidateExpr(int validationMode, Expression expression) {
        setValidationMode(validationMode);
        setExpression(expression);
    }
    
    public int getValidationMode() {
        return validationMode;
    }
    
    public String getValidationModeAsString() {
        switch (getValidationMode()) {
            case LAX:    return "lax";
            case STRICT: return "strict";
            // -1 is a legal mode per setValidationMode, so it has its own case rather than falling
            // into the assertion below.
            case -1:     return "";
            default:
                assert false;
                return "UnknownValidationMode";
        }
    }
    
    public void setValidationMode(int validationMode) {
        assert validationMode==LAX || validationMode==STRICT || validationMode==-1;
        
        this.validationMode = validationMode;
    }
    
    public Expression getExpression() {
        return expression;
    }
    
    public void setExpression(Expression expression) {
        assert expression != null;
        
        expressionPropertyChanged(this.expression, expression);
        this.expression = expression;
    }
    
    public void accept(ExpressionVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public int getExpressionKind() {
        return 69;
    }
    
    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        Expression e = expression._cloneExpression(cloneContext);
        
        // The mode is copied directly, including -1, so the clone passes the same setter assertion
        // as the original.
        Expression clone = new ValidateExpr(validationMode, e);
        cloneCommonExpressionProperties(cloneContext, this, clone);
        
        return clone;
    }
    
}
