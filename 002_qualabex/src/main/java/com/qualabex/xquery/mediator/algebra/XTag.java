package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.util.XQueryException;

/**
 * A leaf operator for an expression that returns an XML node. The result goes into the target
 * variable handled by XLeafOperator.
 */
public class XTag  extends XLeafOperator
{

  /**
   * Constructs an XTag operator (for an expression which returns an XML node),
   * having the specific Expression and the specific target variable.<br>
   * <br>
   * Preconditions:<br>
   * <ul>
   *   <li><code>expression != null</code></li>
   *   <li><code>targetVariable != null</code></li>
   * </ul>
   * Postconditions:<br>
   * <ul>
   *   <li>The <code>XTag</code> is initialized.</li>
   * </ul>
   *
   * @param expression the expression which must return an XML node
   * @param targetVariable the name of the variable where the result of the
   *                       execution of the <code>XTag</code> will be stored
   */
  XTag(Expression expression, String targetVariable)
          throws XQueryException
  {
    super(expression, targetVariable);
  }


  /**
   * Executes the <code>AlgebraVisitor visit()</code> method.<br>
   * <br>
   * Postconditions:<br>
   * <ul>
   *   <li><code>visitor.visit(this)</code> is called.</li>
   * </ul>
   *
   * @param visitor
   */
  @Override
  public void accept(AlgebraVisitor visitor)
          throws XQueryException
  {
    visitor.visit(this);
  }


  /**
   * Returns the kind of this operator.
   *
   * @return the operator kind of this <code>XOperator</code>
   */
  @Override
  public int getOperatorKind()
  {
    // XSource reports 14.
    return XOperator.XTAG;
  }


  @Override
  protected String getOperatorName()
  {
    return "XTag";
  }


  /**
   * Clones this <code>XTag</code>.<br>
   * <br>
   * Postconditions:<br>
   * <ul>
   *   <li>return value != null</li>
   * </ul>
   *
   * @return an exact copy of this <code>XTag</code>
   */
  @Override
  public XOperator cloneOperator() throws XQueryException
  {
    // The target name is read and the expression is cloned before building the copy, so the copy
    // shares no expression tree with this one.
    final String targetVariable =  getTargetVariable();
    final Expression expression = getExpression().cloneExpression();
    final XTag xtag = new XTag(expression, targetVariable);

    // Both common-property helpers are applied to the copy.
    cloneCommonProperaties(xtag);
    cloneCommonProperties(xtag);

    return xtag;
  }
}
