package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

// -----------------------------------------------------------------
public class Pragma extends Expression
{
  public static final Object MEDIATOR_EVALUATE = "ellefen:mediator-evaluate";

  private QName name;
  private String content;
  /**
   * No constructor takes this, so it stays null until setTypedContent is called.
   */
  private Object typedContent;

  // ----------------------------------------------------------------
  public Pragma(QName name)
  {
    this(name, null);
  }

  // ----------------------------------------------------------------
  public Pragma(QName name, String content)
  {
    setName(name);
    setContent(content);
  }

  public QName getName()
  {
    return name;
  }

  public void setName(QName name)
  {
    assert(name != null);
    expressionPropertyChanged(this.name, name);
    this.name = name;
  }

  public String getContent()
  {
    return content;
  }

  public void setContent(String content)
  {
    this.content = content;
  }

  public Object getTypedContent()
  {
    return typedContent;
  }

  public Boolean getTypedContentAsBoolean()
  {
    // Plain cast: null gives null, and a non-Boolean object throws ClassCastException.
    return (Boolean)typedContent;
  }

  public void setTypedContent(Object typedContent)
  {
    this.typedContent = typedContent;
  }

  public boolean hasContent()
  {
    return (content != null);
  }

  public void accept(ExpressionVisitor visitor) throws XQueryException
  {
    visitor.visit(this);
  }

  public int getExpressionKind()
  {
    return 52;
  }

  public Expression _cloneExpression(CloneContext cloneContext)
             throws XQueryException
  {
    QName n = name.cloneQName(cloneContext);
    Pragma clone = new Pragma(n, content);
    // The constructor cannot carry the typed content, so it is copied here by reference; without
    // this line the clone would have null typed content.
    clone.setTypedContent(typedContent);
    cloneCommonExpressionProperties(cloneContext, this, clone);
    return clone;
  }
}
