/*
 * A function parameter: a required variable name and an optional sequence type. Cloning copies
 * both children. When the clone context carries a uniqueVariableNameContext, its pre- and
 * post-visitors are called around that work.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

// -----------------------------------------------------------------
public class Param extends Expression
{
  private VarName name;
  /**
   * Null when the parameter has no declared type. hasTypeDeclaration tests exactly that.
   */
  private SequenceType typeDeclaration;

  // ----------------------------------------------------------------
  public Param(VarName name)
  {
    this(name, (SequenceType)null);
  }

  // ----------------------------------------------------------------
  public Param(VarName name, SequenceType typeDeclaration)
  {
    setName(name);
    setTypeDeclaration(typeDeclaration);
  }

  public VarName getName()
  {
    return name;
  }

  public void setName(VarName name)
  {
    assert(name != null);
    expressionPropertyChanged(this.name, name);
    this.name = name;
  }

  public SequenceType getTypeDeclaration()
  {
    return typeDeclaration;
  }

  // ----------------------------------------------------------------
  public boolean hasTypeDeclaration()
  {
    return (typeDeclaration != null);
  }

  // ----------------------------------------------------------------
  public void setTypeDeclaration(SequenceType typeDeclaration)
  {
    expressionPropertyChanged(this.typeDeclaration, typeDeclaration);
    this.typeDeclaration = typeDeclaration;
  }

  // ----------------------------------------------------------------
  public void accept(ExpressionVisitor visitor) throws XQueryException
  {
    visitor.visit(this);
  }

  // ----------------------------------------------------------------
  public int getExpressionKind()
  {
    return 51;
  }
  
  // ----------------------------------------------------------------
  public Expression _cloneExpression(CloneContext cloneContext)
            throws XQueryException
  {
    // The pre-visitor receives a null Param before any child is cloned. This happens only when the
    // context has a uniqueVariableNameContext.
    if (cloneContext.uniqueVariableNameContext != null)
      cloneContext.uniqueVariableNameContext.preVisitor.visit((Param)null);
              
    // The name is cloned between the two visitor calls. Whatever the pre-visitor set up in the
    // context is in place when the VarName copy is made.
    VarName n = (VarName)(name._cloneExpression(cloneContext));
          
    // A missing type stays missing, and a present one is cloned and cast back to SequenceType.
    SequenceType td = (typeDeclaration == null)
                        ? null
                        : (SequenceType)(typeDeclaration._cloneExpression(cloneContext));
                        
    Param clone = new Param(n, td);
    cloneCommonExpressionProperties(cloneContext, this, clone);
    
    // The post-visitor sees the finished clone, after its name, type and common properties are all
    // set.
    if (cloneContext.uniqueVariableNameContext != null)
      cloneContext.uniqueVariableNameContext.postVisitor.visit(clone);
              
    return clone;
  }
}
