/*
 * Represents the rename command of the update extension: a required target expression, a required
 * new-name expression and an optional namespace-context map. The two-argument constructor leaves
 * the map null. The expression setters assert non-null and report each change, but the map setter
 * does neither. Cloning deep-copies both expressions but hands the same Map instance to the clone.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

import java.util.Map;

/**
 * 表示XQuery更新工具集合扩展中的<em>rename命令</em>。
 *
 */
public class RenameExpr extends Expression {
    
    private Expression targetExpression;
    private Expression newNameExpression;
    /**
     * Raw map, set without an assertion or change report, so it may be null.
     */
    private Map nsContext;

    public RenameExpr(Expression targetExpr, Expression newNameExpression) {
        setTargetExpression(targetExpr);
        setNewNameExpression(newNameExpression);
    }
    
    public RenameExpr(Expression targetExpr, Expression newNameExpression, Map nsContext) {
        setTargetExpression(targetExpr);
        setNewNameExpression(newNameExpression);
        setNsContext(nsContext);
    }

    public void setTargetExpression(Expression targetExpression) {
        assert targetExpression != null;
        // The old value is reported before it is replaced; in the constructor the old value is
        // null.
        expressionPropertyChanged(this.targetExpression, targetExpression);
        this.targetExpression = targetExpression;
    }

    public Expression getTargetExpression() {
        return targetExpression;
    }

    public void setNewNameExpression(Expression newNameExpression) {
        assert newNameExpression != null;
        expressionPropertyChanged(this.newNameExpression, newNameExpression);
        this.newNameExpression = newNameExpression;
    }
    
    public Expression getNewNameExpression() {
        return newNameExpression;
    }
    
    public Map getNsContext() {
        return nsContext;
    }
    
    public void setNsContext(Map nsContext) {
        this.nsContext = nsContext;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        // The expressions are cloned but the map reference is shared, so changes to its contents
        // are seen by both trees.
        Expression clone = new RenameExpr(
            this.targetExpression._cloneExpression(cloneContext),
            this.newNameExpression._cloneExpression(cloneContext),
            this.nsContext
        );
        cloneCommonExpressionProperties(cloneContext, this, clone);
        return clone;
    }

    public int getExpressionKind() {
        return 83;
    }

    public void accept(ExpressionVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
    
}
