/*
 * Models a delete expression as a tree node with one child, the target expression that selects the
 * nodes to remove. The constructor goes through the setter, so the null assertion and the change
 * notification also run at creation. Cloning copies the target first, then the shared expression
 * properties.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * <p>The delete expression represents the deletion of the nodes selected 
   by its target expression.</p> 
 * <pre><code> 
 *              DeleteExpr := 'delete' ('node' | 'nodes') TargetExpr
 * </code></pre>
 */
public class DeleteExpr
        extends Expression
{
    /*------------------------------------------------------------
     * fields
     ------------------------------------------------------------*/
    
    private Expression targetExpression;
    
    /*------------------------------------------------------------
     * constructor
     ------------------------------------------------------------*/

    public DeleteExpr(final Expression targetExpr)
    {
        // On this first call the field is still null, so expressionPropertyChanged receives null
        // as the old value.
        setTargetExpression(targetExpr);
    }
    
    /*------------------------------------------------------------
     * public methods
     ------------------------------------------------------------*/

    public void setTargetExpression(final Expression targetExpression)
    {
        assert(targetExpression != null);
        
        // The notice comes before the assignment so that the old child and the new one are still
        // both available to pass.
        expressionPropertyChanged(this.targetExpression, targetExpression);
        
        this.targetExpression = targetExpression;
    }


    public Expression getTargetExpression()
    {
        return this.targetExpression;
    }
    
    /*------------------------------------------------------------
     * overrides Expression
     ------------------------------------------------------------*/

    public Expression _cloneExpression(final CloneContext cloneContext) throws XQueryException
    {
        // The target is cloned with the same CloneContext, and the constructor registers that copy
        // as the new node's child.
        final Expression clone = new DeleteExpr(this.targetExpression._cloneExpression(cloneContext));
        // Copies the common properties from this node onto the clone once the clone exists.
        cloneCommonExpressionProperties(cloneContext, this, clone);
        return clone;
    }
    
    public int getExpressionKind()
    {
        return 82;
    }

    public void accept(final ExpressionVisitor visitor) throws XQueryException
    {
        // This resolves to visit(DeleteExpr), which does nothing in DefaultExpressionVisitor.
        visitor.visit(this);
    }

}
