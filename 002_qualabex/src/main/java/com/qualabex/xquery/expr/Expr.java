package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * <p>An expression which represents a list of expressions.</p>
 * <pre><code> 
 * Expr := ExprKind ("," ExprKind)*
 * </code></pre>
 */
public class Expr 
       extends RequiredExpressionList
{
    /*------------------------------------------------------------
     * constructors
     ------------------------------------------------------------*/

    public Expr()
    {
        super();
    }
    
    /**
     * <p>Construct an Expr instance with a list of 
     * Expressions.</p>
     * @param sequence a list of expressions.
     */
    public Expr(final ExpressionList sequence)
    {
        super(sequence);
    }
    
    /*------------------------------------------------------------
     * public methods
     ------------------------------------------------------------*/

    /**
     * <p>Retrieve the list of expressions in this 
     * <code>Expr</code>.</p>
     * @return the list returned by {@link #getExpressionList()}.
     */
    public ExpressionList getSequence()
    {
        // This is the same list that the RequiredExpressionList base class holds, not a copy.
        return getExpressionList();
    }

    /**
     * These checks use the current list size. For example, "(a, b)" has size 2 and is neither
     * empty nor a singleton.
     */
    public boolean isEmpty()
    {
        return getSequence().size() == 0;
    }
    
    public boolean isSingleton()
    {
        return getSequence().size() == 1;
    }

    /**
     * <p>Set the list of expressions in this <code>Expr</code>.</p>
     * 
     * @param sequence a list of expressions.
     */
    public void setSequence(final ExpressionList sequence)
    {
        // This replaces the whole list through the base class setter.
        setExpressionList(sequence);
    }
    
    
    /*------------------------------------------------------------
     * overrides Expression
     ------------------------------------------------------------*/

    public void accept(final ExpressionVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }
    
    public int getExpressionKind()
    {
        return 29;
    }
    
    public Expression _cloneExpression(final CloneContext cloneContext) throws XQueryException
    {
        // The whole list is cloned, so the clone shares no child expressions with this Expr.
        final Expression clone = new Expr(getExpressionList().cloneExpressionList(cloneContext));
        cloneCommonExpressionProperties(cloneContext, this, clone);
        return clone;
    }
}
