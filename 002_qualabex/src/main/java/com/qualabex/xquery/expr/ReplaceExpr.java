/*
 * Represents the replace command of the update extension: a required target expression, a required
 * new-value expression and a boolean valueOf flag. Both expressions go through setters that assert
 * non-null and report the change, while the flag is a plain field. Cloning deep-copies both
 * expressions and copies the flag.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * 表示XQuery更新功能扩展中的<em>replace命令</em>。
 *
 */
public class ReplaceExpr extends Expression {
    
    private Expression targetExpression;
    private Expression newValueExpression;
    /**
     * Plain flag with no change report; _cloneExpression copies it as it is.
     */
    private boolean valueOf;

    public ReplaceExpr(Expression targetExpr, Expression newValueExpression, boolean valueOf) {
        setTargetExpression(targetExpr);
        setNewValueExpression(newValueExpression);
        setValueOf(valueOf);
    }

    public void setTargetExpression(Expression targetExpression) {
        assert targetExpression != null;
        // The old value is reported before it is replaced; it is null during construction.
        expressionPropertyChanged(this.targetExpression, targetExpression);
        this.targetExpression = targetExpression;
    }

    public Expression getTargetExpression() {
        return targetExpression;
    }

    public void setNewValueExpression(Expression newValueExpression) {
        assert newValueExpression != null;
        expressionPropertyChanged(this.newValueExpression, newValueExpression);
        this.newValueExpression = newValueExpression;
    }
    
    public Expression getNewValueExpression() {
        return newValueExpression;
    }
    
    public void setValueOf(boolean valueOf) {
        this.valueOf = valueOf;
    }
    
    public boolean isValueOf() {
        return valueOf;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        // Clones the target and then the new value with the same context; common properties are
        // copied once the clone exists.
        Expression clone = new ReplaceExpr(
            this.targetExpression._cloneExpression(cloneContext),
            this.newValueExpression._cloneExpression(cloneContext),
            this.valueOf
        );
        cloneCommonExpressionProperties(cloneContext, this, clone);
        return clone;
    }

    public int getExpressionKind() {
        return 84;
    }

    public void accept(ExpressionVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
    
}
