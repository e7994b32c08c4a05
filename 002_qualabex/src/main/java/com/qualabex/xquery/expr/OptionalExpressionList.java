/*
 * Base for nodes whose children form one list that may be null or empty. It keeps the list field
 * and routes its replacement through expressionListPropertyChanged. A second setter attaches the
 * list by setting its owner directly.
 */
package com.qualabex.xquery.expr;

// -----------------------------------------------------------------
abstract class OptionalExpressionList extends Expression
{
  private ExpressionList expressionList;

  // ----------------------------------------------------------------
  OptionalExpressionList()
  {
    this(null);
  }

  // ----------------------------------------------------------------
  boolean hasExpressions()
  {
    // Null and an empty list are treated alike, so both count as no expressions.
    return (expressionList != null && expressionList.size() > 0);
  }

  // ----------------------------------------------------------------
  OptionalExpressionList(ExpressionList expressionList)
  {
    setExpressionList(expressionList);
  }

  // ----------------------------------------------------------------
  ExpressionList getExpressionList()
  {
    return expressionList;
  }

  // ----------------------------------------------------------------
  void setExpressionList(ExpressionList expressionList)
  {
    // Old and new lists are passed before the assignment, so the notification can still reach the
    // previous list.
    expressionListPropertyChanged(
    	this.expressionList, expressionList);
    this.expressionList = expressionList;
  }

  /**
   * Unlike setExpressionList, this makes the node the list's owner directly and skips
   * expressionListPropertyChanged.
   */
  void setExpressionList2(ExpressionList list)
  {
    assert(list != null);
    if (list != null)
      list.setOwningExpression(this);

    this.expressionList = list;
  }
}
