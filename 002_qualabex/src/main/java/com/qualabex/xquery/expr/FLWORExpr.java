package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * Represents a FLWORExpr. The list of variables is kept in the inherited expression list.
 */
public class FLWORExpr extends RequiredExpressionList
{
// variable descriptions
   private Expression   whereClause; 
   private OrderByClause   orderByClause; 
   private Expression   returnExpression;

   public FLWORExpr(ExpressionList variables, Expression returnExpression)
   {
      // The where and order by clauses are optional and may be null; only the return expression is
      // required.
      this(variables, null, returnExpression);     
   }

   public FLWORExpr(ExpressionList variables, Expression whereClause, Expression returnExpression)
   {
      this(variables, whereClause, null, returnExpression);     
   }

   public FLWORExpr(ExpressionList variables, Expression whereClause, OrderByClause orderByClause, Expression returnExpression)
   {
      // The variables live in the inherited expression list.
      super(variables);
      setWhereClause(whereClause);
      setOrderByClause(orderByClause);
      setReturnExpression(returnExpression);
   }

   // getters
   /**
	 * this is a convenience method that maps into the get method of the required expression list, this is to allow for
	 * the logical mapping to a list of variables (that are kept in the inherited expression list
	 */
   public ExpressionList getVariables()
   {
      return getExpressionList();
   }
   /**
	 * this is a convenience method that maps into the set method of the required expression list, this is to allow for
	 * the logical mapping to a list of variables (that are kept in the inherited expression list
	 */
   public void setVariables(ExpressionList variables)
   {
      setExpressionList(variables);
   }

   public void setVariables2(ExpressionList variables)
   {
      setExpressionList2(variables);
   }

   public Expression getWhereClause()
   {
      return whereClause;      
   }
   public boolean hasWhereClause()
   {
      return (whereClause != null);
   }
   public void setWhereClause(Expression whereClause)
   {
      // Called before the assignment, so the listener sees both the old and the new value.
      expressionPropertyChanged(this.whereClause, whereClause);
      this.whereClause = whereClause;
   }
   public OrderByClause getOrderByClause()
   {
      return orderByClause;      
   }
   public boolean hasOrderByClause()
   {
      return (orderByClause != null);
   }
   public void setOrderByClause(OrderByClause value)
   {
      expressionPropertyChanged(this.orderByClause, value);
      this.orderByClause = value;
   }
   public Expression getReturnExpression()
   {
      return returnExpression;
   }
   public void setReturnExpression(Expression returnExpression)
   {
//    returnExpression is required
      assert (returnExpression != null);
      expressionPropertyChanged(this.returnExpression, returnExpression);
      this.returnExpression = returnExpression;
   }

   public void accept(ExpressionVisitor visitor)
      throws XQueryException
   {
      visitor.visit(this);
   }

   public int getExpressionKind()
   {
      return 30;
   }

   // Returns a copy of this Expression.  See the comments in Expression.
   public Expression _cloneExpression(CloneContext cloneContext)
      throws XQueryException
   {
      // Pre-visit runs before any child is cloned. Post-visit gets the finished clone only after
      // all parts are built and common properties are copied.
      if (cloneContext.uniqueVariableNameContext != null)
         cloneContext.uniqueVariableNameContext.preVisitor.visit((FLWORExpr)null);
      // Keep this order: variables first, then the where, order by and return parts, all through
      // the same cloneContext.
      ExpressionList v = getExpressionList().cloneExpressionList(cloneContext);
      // Optional clauses are cloned only when present. The return expression is always cloned
      // because its setter asserts it is non-null.
      Expression wc = whereClause == null ? null : whereClause._cloneExpression(cloneContext);
      OrderByClause obc = orderByClause == null ? null : (OrderByClause)orderByClause._cloneExpression(cloneContext);
      Expression re = returnExpression._cloneExpression(cloneContext);
      FLWORExpr clone = new FLWORExpr(v, wc, obc, re);
      cloneCommonExpressionProperties(cloneContext, this, clone);
      if (cloneContext.uniqueVariableNameContext != null)
         cloneContext.uniqueVariableNameContext.postVisitor.visit(clone);
      return clone;
   }
}
