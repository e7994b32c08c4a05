/*
 * Models a name test as one QName whose prefix or local part may be the wildcard "*". The three
 * isAny checks sort the wildcard forms. Cloning copies the name through cloneQName before passing
 * the original and the copy to cloneCommonExpressionProperties.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

// -----------------------------------------------------------------
public class NameTest extends Expression
{
  /**
   * Wildcard text. All three checks compare against it with equals, so only the one-character
   * string "*" counts.
   */
  public static final String Star = "*";
  private QName name;

  // ----------------------------------------------------------------
  public NameTest(QName name)
  {
    setName(name);
  }

  public QName getName()
  {
    return name;
  }

  public void setName(QName name)
  {
    assert(name != null);
    // The old and new names are both passed before the field is replaced, so the notification
    // still sees the previous value.
    expressionPropertyChanged(this.name, name);
    this.name = name;
  }

  public boolean isAnyQName()
  {
    // The prefix must be null here. A name with a null prefix and local part "*" also satisfies
    // isAnyLocalPart.
    return (name.getPrefix() == null && Star.equals(name.getLocalPart()));
  }

  public boolean isAnyPrefix()
  {
    // A name with both prefix and local part "*" satisfies none of the three checks.
    return (Star.equals(name.getPrefix()) && !Star.equals(name.getLocalPart()));
  }

  public boolean isAnyLocalPart()
  {
    return (!Star.equals(name.getPrefix()) && Star.equals(name.getLocalPart()));
  }

  // ----------------------------------------------------------------
  public void accept(ExpressionVisitor visitor) throws XQueryException
  {
    visitor.visit(this);
  }

  // ----------------------------------------------------------------
  public int getExpressionKind()
  {
    return 43;
  }
  
  // ----------------------------------------------------------------
  public Expression _cloneExpression(CloneContext cloneContext)
            throws XQueryException
  {
    QName n = name.cloneQName(cloneContext);
    Expression clone = new NameTest(n);
    cloneCommonExpressionProperties(cloneContext, this, clone);
    return clone;
  }
}
