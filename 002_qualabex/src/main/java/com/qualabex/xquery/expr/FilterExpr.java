package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * Represents a FilterExpr: an expression followed by an optional list of predicates.
 */
public class FilterExpr extends StepExpr
{
// variable descriptions
   private Expression expression;

   public FilterExpr(Expression expression)
   {
      this(expression, null);
   }

   /**
    * predicates may be null, as the one-argument constructor passes.
    */
   public FilterExpr(Expression expression, ExpressionList predicates)
   {
      super(predicates);
      setExpression(expression);
   }

   // getters
   public Expression getExpression()
   {
      return expression;      
   }
   public void setExpression(Expression expression)
   {
//    expression is required
      assert (expression != null);
      expressionPropertyChanged(this.expression, expression);
      this.expression = expression;
   }

   // implement the visitor pattern
   public void accept(ExpressionVisitor visitor)
      throws XQueryException
   {
      visitor.visit(this);
   }

   public int getExpressionKind()
   {
      return 31;
   }

   // Returns a copy of this Expression.  See the comments in Expression.
   public Expression _cloneExpression(CloneContext cloneContext)
      throws XQueryException
   {
      Expression e = expression._cloneExpression(cloneContext);
      // Predicates are cloned only when present; otherwise the clone gets null, just like the
      // original.
      ExpressionList l1 = hasExpressions() ? getExpressionList().cloneExpressionList(cloneContext) : null;
      Expression clone = new FilterExpr(e, l1);
      cloneCommonExpressionProperties(cloneContext, this, clone);
      return clone;
   }
}
