package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * <p>Represents the declaration &apos;default order empty&apos; 
 * in the Prolog of a XQuery Module.</p>
 */
public class EmptyOrderDecl extends Expression
{
    /**
     * The allowed values are defined by OrderSpec.isValidEmptyOrder, not by this class.
     */
    private int emptyOrder;

    /**
     * <p>Create an instance.</p>
     * @param emptyOrder the empty order type; must be valid according to
     *        {@link OrderSpec#isValidEmptyOrder(int)}.
     */
    public EmptyOrderDecl(final int emptyOrder)
    {
        setEmptyOrder(emptyOrder);
    }
    

    /**
     * <p>Retrieve the empty order type.</p>
     * @return the empty order type of this expression.
     */
    public int getEmptyOrder()
    {
        return this.emptyOrder;
    }
    
    
    /**
     * <p>Retrieve empty order as String.</p>
     * @return the empty order of this expression
     *         as human readable <code>String</code>.
     */
    public String getEmptyOrderAsString()
    {
        // The text form comes from OrderSpec, so this declaration and order specs render empty
        // order the same way.
        return OrderSpec.getEmptyOrderAsString(getEmptyOrder());
    }
    
    /**
     * <p>Set the empty order type.</p>
     * @param emptyOrder the new empty order value to be set.
     */
    public void setEmptyOrder(final int emptyOrder)
    {
        // This is checked only with assertions enabled. Otherwise an invalid value is stored and
        // later passed to OrderSpec as is.
        assert(OrderSpec.isValidEmptyOrder(emptyOrder));
        this.emptyOrder = emptyOrder;
    }

    public void accept(final ExpressionVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }

    public int getExpressionKind()
    {
        return 28;
    }

    public Expression _cloneExpression(final CloneContext cloneContext) throws XQueryException
    {
        // Rebuilding through the constructor re-runs the validity assertion on the clone.
        final Expression clone = new EmptyOrderDecl(this.emptyOrder);
        cloneCommonExpressionProperties(cloneContext, this, clone);
        return clone;
    }

}
