/*
 * Represents a quantified expression made of a type flag (SOME or EVERY), the bound variables and
 * a required satisfies expression. The variables live in the inherited required expression list.
 * Cloning deep-copies the variables and the satisfies clause. When the clone context carries a
 * unique-variable-name context, a pre-visitor call and a post-visitor call surround that copying.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

public class QuantifiedExpr extends RequiredExpressionList {

    public static final int SOME = 1600;
    public static final int EVERY = 1601;
    
    /**
     * Holds SOME or EVERY; setType asserts this.
     */
    private int type;
    private Expression satisfiesExpression;

    public QuantifiedExpr(int type, ExpressionList variables, Expression satisfiesExpression) {
        super(variables);
        setType(type);
        setSatisfiesExpression(satisfiesExpression);
    }

    public void setType(int type) {
        assert type == SOME || type == EVERY;
        this.type = type;
    }
    
    public int getType() {
        return type;
    }
    
    public String getTypeAsString() {
        switch (getType()) {
            case SOME:
                return "some";
            case EVERY:
                return "every";
            // Reached only when an invalid type was stored with assertions disabled; with
            // assertions enabled, the assert throws first.
            default:
                assert false;
                return "UnknownType";
        }
    }
    
    public ExpressionList getVariables() {
        return getExpressionList();
    }

    public void setVariables(ExpressionList variables) {
        setExpressionList(variables);
    }

    public Expression getSatisfiesExpression() {
        return satisfiesExpression;
    }

    public void setSatisfiesExpression(Expression satisfiesExpression) {
        assert satisfiesExpression != null;
        // The old value is reported before the field is replaced; during construction the old
        // value is null.
        expressionPropertyChanged(this.satisfiesExpression, satisfiesExpression);
        this.satisfiesExpression = satisfiesExpression;
    }

    public void accept(ExpressionVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public int getExpressionKind() {
        return 56;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        if (cloneContext.uniqueVariableNameContext != null)
            cloneContext.uniqueVariableNameContext.preVisitor.visit((QuantifiedExpr)null);

        QuantifiedExpr clone = new QuantifiedExpr(
            this.type,
            getExpressionList().cloneExpressionList(cloneContext),
            this.satisfiesExpression._cloneExpression(cloneContext)
        );
        cloneCommonExpressionProperties(cloneContext, this, clone);
        
        if (cloneContext.uniqueVariableNameContext != null)
            cloneContext.uniqueVariableNameContext.postVisitor.visit(clone);

        return clone;
    }
    
}
