/*
 * One ordering key: a required expression, an optional direction, an optional placement for empty
 * values and an optional collation literal. The shorter constructors chain down to the
 * four-argument one and fill in -1 or null for what is left out. The AsString methods turn the
 * codes into keyword text, with "" for -1.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

// -----------------------------------------------------------------
public class OrderSpec extends Expression
{
  /**
   * Direction and empty-placement codes lie in different ranges, 1400s and 1500s, so the two
   * fields cannot be confused by value.
   */
  public static final int ASCENDING = 1400;
  public static final int DESCENDING = 1401;
  public static final int GREATEST = 1500;
  public static final int LEAST = 1501;

  private Expression expression;
  /**
   * -1 means no direction was given. getOrderAsString then yields an empty string.
   */
  private int order;
  /**
   * -1 means no empty placement was given. It renders as "" through getEmptyOrderAsString.
   */
  private int emptyOrder;
  
  // collation contains a URI, held as a string literal.
  private Literal collation;

  // ----------------------------------------------------------------
  public OrderSpec(Expression expression)
  {
    this(expression, -1);
  }

  // ----------------------------------------------------------------
  public OrderSpec(Expression expression, int order)
  {
    this(expression, order, -1);
  }

  // ----------------------------------------------------------------
  public OrderSpec(Expression expression, int order, int emptyOrder)
  {
    this(expression, order, emptyOrder, null);
  }

  // ----------------------------------------------------------------
  public OrderSpec(Expression expression,
                     int order,
                     int emptyOrder,
                     Literal collation)
  {
    setExpression(expression);
    setOrder(order);
    setEmptyOrder(emptyOrder);
    setCollation(collation);
  }

  public Expression getExpression()
  {
    return expression;
  }

  public void setExpression(Expression expression)
  {
    assert(expression != null);
    expressionPropertyChanged(this.expression, expression);
    this.expression = expression;
  }

  public int getOrder()
  {
    return order;
  }

  /**
   * For example, DESCENDING (1401) gives "descending". A value outside the three cases trips the
   * assertion, or returns "UnknownOperator" when assertions are off.
   */
  public String getOrderAsString()
  {
    switch (getOrder())
    {
      case -1:          return "";
      case ASCENDING:   return "ascending";
      case DESCENDING:  return "descending";
    }

    assert(false);
    return "UnknownOperator";
  }

  public void setOrder(int order)
  {
    assert(order == ASCENDING || order == DESCENDING || order == -1);
    this.order = order;
  }

  public int getEmptyOrder()
  {
    return emptyOrder;
  }

  public String getEmptyOrderAsString()
  {
    return getEmptyOrderAsString(getEmptyOrder());
  }

  /**
   * Static and package-private, so text for an empty-order code can be produced without an
   * OrderSpec instance. GREATEST (1500) gives "empty greatest".
   */
  static String getEmptyOrderAsString(int emptyOrder)
  {
    switch (emptyOrder)
    {
      case -1:          return "";
      case GREATEST:    return "empty greatest";
      case LEAST:       return "empty least";
    }

    assert(false);
    return "UnknownEmptyOrder";
  }
  
  public static boolean isValidEmptyOrder(int emptyOrder)
  {
    // Accepts exactly GREATEST, LEAST or -1, the same set the string conversion handles.
    return (emptyOrder == GREATEST || emptyOrder == LEAST || emptyOrder == -1);
  }

  public void setEmptyOrder(int emptyOrder)
  {
    assert(isValidEmptyOrder(emptyOrder));
    this.emptyOrder = emptyOrder;
  }

  public Literal getCollation()
  {
    return collation;
  }

  public boolean hasCollation()
  {
    return (collation != null);
  }

  public void setCollation(Literal collation)
  {
    // Null means no collation. Otherwise the literal's type must be STRING.
    assert(collation == null || collation.getType() == Literal.STRING);
    expressionPropertyChanged(this.collation, collation);
    this.collation = collation;
  }

  public void accept(ExpressionVisitor visitor) throws XQueryException
  {
    visitor.visit(this);
  }

  public int getExpressionKind()
  {
    return 47;
  }
  
  // ----------------------------------------------------------------
  public Expression _cloneExpression(CloneContext cloneContext)
            throws XQueryException
  {
    Expression e = expression._cloneExpression(cloneContext);
    // A null collation stays null in the copy; a present one is cloned and cast back to Literal.
    Literal c = (collation == null) ? null : (Literal)(collation._cloneExpression(cloneContext));
    Expression clone = new OrderSpec(e, order, emptyOrder, c);
    cloneCommonExpressionProperties(cloneContext, this, clone);
    return clone;
  }
}
