/*
 * Pairs a namespace prefix with a URI held as a string literal expression. Only the URI change
 * goes through expressionPropertyChanged.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

// -----------------------------------------------------------------
public class NamespaceDecl extends Expression
{
  private String prefix;
  private Literal URI;

  // ----------------------------------------------------------------
  public NamespaceDecl(String prefix, Literal URI)
  {
    setPrefix(prefix);
    setURI(URI);
  }

  public String getPrefix()
  {
    return prefix;
  }

  public void setPrefix(String prefix)
  {
    assert(prefix != null);
    this.prefix = prefix;
  }

  public Literal getURI()
  {
    return URI;
  }

  public void setURI(Literal URI)
  {
    // The URI must be non-null and report isString. This is checked only when assertions are
    // enabled.
    assert(URI != null && URI.isString());
    expressionPropertyChanged(this.URI, URI);
    this.URI = URI;
  }

  // ----------------------------------------------------------------
  public void accept(ExpressionVisitor visitor) throws XQueryException
  {
    visitor.visit(this);
  }

  public int getExpressionKind()
  {
    return 44;
  }
  
  // ----------------------------------------------------------------
  public Expression _cloneExpression(CloneContext cloneContext)
            throws XQueryException
  {
    // Only the literal is cloned. The prefix String is shared, which Java string immutability
    // allows.
    Literal URI = (Literal)(this.URI._cloneExpression(cloneContext));
    Expression clone = new NamespaceDecl(prefix, URI);
    cloneCommonExpressionProperties(cloneContext, this, clone);
    return clone;
  }
}
