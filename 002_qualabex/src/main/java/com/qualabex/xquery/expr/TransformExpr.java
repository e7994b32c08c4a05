/*
 * Represents a transform expression: bound variables in the inherited required list, plus a
 * required modify expression and a required return expression. Each setter asserts non-null and
 * reports the old and new value. Cloning copies the variables first, then the modify and return
 * expressions, all with the same context, and copies the common properties last.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

public class TransformExpr extends RequiredExpressionList {

    private Expression modifyExpression;
    private Expression returnExpression;

    public TransformExpr(ExpressionList variables, Expression modifyExpression,
            Expression returnExpression) {
        super(variables);
        setModifyExpression(modifyExpression);
        setReturnExpression(returnExpression);
    }

    public ExpressionList getVariables() {
        return getExpressionList();
    }

    public void setVariables(ExpressionList variables) {
        setExpressionList(variables);
    }

    public Expression getModifyExpression() {
        return modifyExpression;
    }

    public void setModifyExpression(Expression modifyExpression) {
        assert modifyExpression != null;
        // The old value is reported before it is replaced; it is null during construction.
        expressionPropertyChanged(this.modifyExpression, modifyExpression);
        this.modifyExpression = modifyExpression;
    }

    public Expression getReturnExpression() {
        return returnExpression;
    }

    public void setReturnExpression(Expression returnExpression) {
        assert returnExpression != null;
        // The old value is reported before it is replaced; it is null during construction.
        expressionPropertyChanged(this.returnExpression, returnExpression);
        this.returnExpression = returnExpression;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        // The variable list is cloned first, before the two body expressions.
        ExpressionList v = getExpressionList().cloneExpressionList(cloneContext);
        TransformExpr clone = new TransformExpr(
            v,
            this.modifyExpression._cloneExpression(cloneContext),
            this.returnExpression._cloneExpression(cloneContext)
        );
        cloneCommonExpressionProperties(cloneContext, this, clone);
        return clone;
    }
    
    public int getExpressionKind() {
        return 85;
    }

    public void accept(ExpressionVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
    
}
