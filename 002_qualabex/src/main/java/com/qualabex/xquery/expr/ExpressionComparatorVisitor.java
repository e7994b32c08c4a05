/*
 * Decides whether two XQuery expression trees match by walking the first tree with a visitor and,
 * at each node, comparing it against the node held in exprToCompare. Each visit method sets
 * exprToCompare to the matching child of the second tree before it descends. A single equal flag
 * is shared by the whole walk: isEqual sets it to true, any mismatch clears it, and each visit
 * returns as soon as it is false, so the first difference ends the comparison. Child lists are
 * handed over through listToCompare and compared position by position. Flags let variable names
 * give way to their declarations and let static types be checked, optionally accepting a subtype
 * match.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

/**
 * Utility class used to compare XML Queries based on their expression type and
 * tree structure. The class also has a few optional flags, like to
 * ignore the name of variables or to compare XQuery type similarity.
 */
class ExpressionComparatorVisitor implements ExpressionVisitor {
  
  /**
   * Roots of the two trees for the current isEqual call. VarName uses them to tell whether a
   * variable's declaration lies inside the compared trees.
   */
  private Expression e1;
  private Expression e2;
  /**
   * When set, visit(VarDecl) skips the declared name, and visit(VarName) compares the declarations
   * that local variable references point to instead of their names.
   */
  private boolean ignoreVariableNames;
  /**
   * When set, commonEquals also compares the static types of each pair of nodes. isSubtypeAllowed
   * relaxes that check, and it only has an effect with this flag on, as isEqual asserts.
   */
  private boolean compareXQTypes;
  private boolean isSubtypeAllowed;
  
  /**
   * The node of the second tree that the node being visited must match. Each visit casts it to its
   * own type once commonEquals has confirmed the kinds agree, then overwrites it before each
   * descent. It must therefore be set right before every accept call.
   */
  private Expression exprToCompare;
  /**
   * The counterpart list for the next ExpressionList visit. It is set just before a list is
   * visited and is cleared by visit(ExpressionList) or compareOptionalExpressionList, so it is
   * null between top-level comparisons.
   */
  private ExpressionList listToCompare;
  /**
   * The running result. Once it is false it stays false for the rest of the walk, because
   * commonEquals checks it first and each visit then returns.
   */
  private boolean equal;
  
  /**
   * Compares the provided expressions and returns information as to whether
   * they are equal or similar, based on the provided flags.
   */
  public boolean isEqual(Expression e1, Expression e2, boolean ignoreVariableNames,
      boolean compareXQTypes, boolean isSubtypeAllowed) throws XQueryException {
    
    // Only the first root must be non-null. A null second root is reported as unequal by
    // commonEquals on the first visit rather than failing here.
    assert(e1 != null);
    this.e1 = e1;
    this.e2 = e2;
    this.ignoreVariableNames = ignoreVariableNames;
    this.compareXQTypes = compareXQTypes;
    this.isSubtypeAllowed = isSubtypeAllowed;
    // Subtype matching is only applied inside the type branch of commonEquals, so it needs
    // compareXQTypes.
    assert(!isSubtypeAllowed || compareXQTypes);
    
    // Resetting the per-call state here lets one instance be reused for several comparisons. Calls
    // must not overlap, since all state lives in fields. The assertion below checks that no staged
    // list was left behind.
    equal = true;
    exprToCompare = e2;
    assert(listToCompare == null);
    // The first tree drives the walk: accept dispatches to the visit overload for e1's concrete
    // type, which compares against exprToCompare and recurses.
    e1.accept(this);
    return equal;
  }

  public void visit(AdditiveExpr expression) throws XQueryException {
    // Every visit starts this way. commonEquals checks that the counterpart exists, has the same
    // expression kind and, if requested, a matching static type, so the cast below cannot fail
    // while equal is still true.
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    AdditiveExpr e = (AdditiveExpr)exprToCompare;
    // Operators are compared before the operands, so a + b against a - b fails without descending
    // into either side.
    if (expression.getOperator() != e.getOperator()) {
      equal = false;
      return;
    }
    
    compareLeftRightHandSideExpression(expression);
  }
  
  public void visit(AndExpr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    compareLeftRightHandSideExpression(expression);
  }

  public void visit(AnyItemType expression) throws XQueryException {
    // An item() type carries nothing beyond its kind, so the common check alone decides the
    // result.
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
  }
  
  public void visit(AnyKindTest expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    AnyKindTest e = (AnyKindTest)exprToCompare;
    // This kind test compares only its node kind; the comment, text and processing-instruction
    // tests below follow the same pattern.
    if (expression.getNodeKind() != e.getNodeKind()) {
      equal = false;
      return;
    }
  }
  
  public void visit(AtomicType expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    AtomicType e = (AtomicType)exprToCompare;
    // An atomic type is compared through its name alone: the second type's name becomes the
    // counterpart, and the first type's name is visited.
    exprToCompare = e.getName();
    expression.getName().accept(this);
  }
  
  public void visit(AttrCharContent expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    AttrCharContent e = (AttrCharContent)exprToCompare;
    // Attribute character content must agree in its type value before the raw characters are
    // compared.
    if (expression.getType() != e.getType()) {
      equal = false;
      return;
    }
    
    compareCharacters(expression);
  }
  
  public void visit(Attribute expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    Attribute e = (Attribute)exprToCompare;
    exprToCompare = e.getName();
    expression.getName().accept(this);
    if (!equal)
      return;

    // The value is only reached when the names matched, following the early-return rule used
    // throughout.
    exprToCompare = e.getValue();
    expression.getValue().accept(this);
  }
  
  public void visit(AttributeTest expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    AttributeTest e = (AttributeTest)exprToCompare;
    // Both the attribute name and the type name are optional. compareOptionalExpression treats two
    // missing parts as a match and one missing part as a mismatch.
    exprToCompare = e.getAttributeName();
    compareOptionalExpression(expression.getAttributeName());
    if (!equal)
      return;

    exprToCompare = e.getTypeName();
    compareOptionalExpression(expression.getTypeName());
  }
  
  public void visit(AttributeValue expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    AttributeValue e = (AttributeValue)exprToCompare;
    // A value with no content and one with an empty content list are treated alike, because
    // compareOptionalExpressionList maps empty lists to null.
    listToCompare = e.getContent();
    compareOptionalExpressionList(expression.getContent());
  }

  public void visit(AxisStep expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    AxisStep e = (AxisStep)exprToCompare;
    if (expression.getAxis() != e.getAxis()) {
      equal = false;
      return;
    }
    
    exprToCompare = e.getNodeTest();
    expression.getNodeTest().accept(this);
    
    // exprToCompare is restored to the counterpart step because the node-test visit left it
    // pointing at a child. compareStepExpr casts it to StepExpr to read the predicates.
    exprToCompare = e;
    compareStepExpr(expression);
  }

  public void visit(BaseURIDecl expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    BaseURIDecl e = (BaseURIDecl)exprToCompare;
    exprToCompare = e.getURI();
    expression.getURI().accept(this);
  }
  
  public void visit(CaseClause expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    CaseClause e = (CaseClause)exprToCompare;
    exprToCompare = e.getVarName();
    // A case clause may omit its variable name, so a named clause and an unnamed one are unequal.
    compareOptionalExpression(expression.getVarName());
    if (!equal)
      return;

    exprToCompare = e.getSequenceType();
    expression.getSequenceType().accept(this);
    if (!equal)
      return;

    exprToCompare = e.getReturnExpression();
    expression.getReturnExpression().accept(this);
  }

  public void visit(CastableExpr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    CastableExpr e = (CastableExpr)exprToCompare;
    if (!equal)
      return;
    
    // The operand is compared before the target type, so a mismatching operand ends the comparison
    // without the type being visited.
    exprToCompare = e.getExpression();
    expression.getExpression().accept(this);
    if (!equal)
      return;
    
    exprToCompare = e.getSingleType();
    expression.getSingleType().accept(this);
  }

  public void visit(CastExpr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    CastExpr e = (CastExpr)exprToCompare;
    exprToCompare = e.getExpression();
    expression.getExpression().accept(this);
    if (!equal)
      return;
    
    exprToCompare = e.getSingleType();
    expression.getSingleType().accept(this);
  }
  
  public void visit(CommentTest expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    CommentTest e = (CommentTest)exprToCompare;
    if (expression.getNodeKind() != e.getNodeKind()) {
      equal = false;
      return;
    }
  }
  
  public void visit(ComparisonExpr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    ComparisonExpr e = (ComparisonExpr)exprToCompare;
    if (expression.getOperator() != e.getOperator()) {
      equal = false;
      return;
    }

    compareLeftRightHandSideExpression(expression);
  }
  
  public void visit(CompAttrConstructor expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    CompAttrConstructor e = (CompAttrConstructor)exprToCompare;
    exprToCompare = e.getName();
    expression.getName().accept(this);
    if (!equal)
      return;

    exprToCompare = e.getExpression();
    // The content expression is optional, so a constructor with no content only matches another
    // with none.
    compareOptionalExpression(expression.getExpression());
  }
  
  public void visit(CompDocConstructor expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    CompDocConstructor e = (CompDocConstructor)exprToCompare;
    exprToCompare = e.getExpression();
    expression.getExpression().accept(this);
  }
  
  public void visit(CompElemConstructor expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    CompElemConstructor e = (CompElemConstructor)exprToCompare;
    exprToCompare = e.getName();
    expression.getName().accept(this);
    if (!equal)
      return;

    exprToCompare = e.getExpression();
    compareOptionalExpression(expression.getExpression());
  }

  public void visit(CompNCName expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    CompNCName e = (CompNCName)exprToCompare;
    // The name is a string compared exactly with String.equals, which is case-sensitive.
    equal = expression.getName().equals(e.getName());
  }
  
  public void visit(CompTextConstructor expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    CompTextConstructor e = (CompTextConstructor)exprToCompare;
    exprToCompare = e.getExpression();
    compareOptionalExpression(expression.getExpression());
  }
  
  public void visit(CompCommentConstructor expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    CompCommentConstructor e = (CompCommentConstructor)exprToCompare;
    exprToCompare = e.getExpression();
    expression.getExpression().accept(this);
  }
  
  public void visit(CompPIConstructor expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    CompPIConstructor e = (CompPIConstructor)exprToCompare;
    // The processing-instruction target is required and visited directly; the characters are
    // optional.
    exprToCompare = e.getPITarget();
    expression.getPITarget().accept(this);
    if (!equal)
      return;

    exprToCompare = e.getCharacters();
    compareOptionalExpression(expression.getCharacters());
  }

  public void visit(ConstructionDecl expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    ConstructionDecl e = (ConstructionDecl)exprToCompare;
    // Declarations of this form compare only their mode setting, using != on the returned values.
    if (expression.getMode() != e.getMode()) {
      equal = false;
      return;
    }
  }
  
  public void visit(ContextItemExpr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
  }
  
  public void visit(DefaultCollationDecl expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    DefaultCollationDecl e = (DefaultCollationDecl)exprToCompare;
    exprToCompare = e.getCollation();
    expression.getCollation().accept(this);
  }
  
  public void visit(DefaultNamespaceDecl expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    DefaultNamespaceDecl e = (DefaultNamespaceDecl)exprToCompare;
    // The declaration type must match before the URIs are compared.
    if (expression.getType() != e.getType()) {
      equal = false;
      return;
    }
    
    exprToCompare = e.getURI();
    expression.getURI().accept(this);
  }
  
  public void visit(DirElemConstructor expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    DirElemConstructor e = (DirElemConstructor)exprToCompare;
    exprToCompare = e.getName();
    expression.getName().accept(this);
    if (!equal)
      return;

    // Attributes and content are compared as ordered lists, so the same attributes written in a
    // different order are reported as unequal.
    listToCompare = e.getAttributes();
    compareOptionalExpressionList(expression.getAttributes());
    if (!equal)
      return;

    listToCompare = e.getContent();
    compareOptionalExpressionList(expression.getContent());
  }
  
  public void visit(DirCommentConstructor expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    // Direct comments and processing instructions are compared only by their raw characters.
    compareCharacters(expression);
  }
  
  public void visit(DirPIConstructor expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    compareCharacters(expression);
  }
  
  public void visit(DocumentTest expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    DocumentTest e = (DocumentTest)exprToCompare;
    if (expression.getNodeKind() != e.getNodeKind()) {
      equal = false;
      return;
    }

    exprToCompare = e.getElementTest();
    // A document test may wrap an element test or have none; both sides must agree.
    compareOptionalExpression(expression.getElementTest());
  }
  
  public void visit(ElementCharContent expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    compareCharacters(expression);
  }
  
  public void visit(ElementTest expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    ElementTest e = (ElementTest)exprToCompare;
    exprToCompare = e.getElementName();
    compareOptionalExpression(expression.getElementName());
    if (!equal)
      return;

    exprToCompare = e.getTypeName();
    compareOptionalExpression(expression.getTypeName());
  }
  
  public void visit(EmptyOrderDecl expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    EmptyOrderDecl e = (EmptyOrderDecl)exprToCompare;
    if (expression.getEmptyOrder() != e.getEmptyOrder()) {
      equal = false;
      return;
    }
  }
  
  public void visit(Expr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    // The counterpart sequence is staged in listToCompare, and the visit on the first sequence
    // consumes it.
    listToCompare = ((Expr)exprToCompare).getSequence();
    expression.getSequence().accept(this);
  }
  
  public void visit(ExpressionList list) throws XQueryException {
    // Callers must stage the counterpart list before visiting a list. The list is read into a
    // local and cleared at once because each element's visit may stage its own nested list, which
    // would otherwise replace this one.
    assert(listToCompare != null);
    ExpressionList l = listToCompare;
    listToCompare = null;
    
    // Lists match only when their sizes are equal, and then position by position. For example, [a,
    // b] against [b, a] fails at index 0, and [a] against [a, b] fails on size without any element
    // being visited.
    if (list.size() == l.size()) {
      for (int ix = 0; ix < list.size(); ix++) {
        // Compare expressions in the same position of each list
        exprToCompare = l.get(ix);
        Expression e = list.get(ix);
        e.accept(this);
        if (!equal)
          return;
      }
    }
    else equal = false;
  }
  
  public void visit(FilterExpr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    FilterExpr e = (FilterExpr)exprToCompare;
    exprToCompare = e.getExpression();
    expression.getExpression().accept(this);
    if (!equal)
      return;

    // As with AxisStep, the counterpart is reset to the filter itself so compareStepExpr can read
    // its predicates.
    exprToCompare = e;
    compareStepExpr(expression);
  }
  
  public void visit(FLWORExpr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    FLWORExpr e = (FLWORExpr)exprToCompare;
    // Variables are compared as an ordered list, then the optional where and order-by clauses,
    // then the required return expression.
    listToCompare = e.getVariables();
    expression.getVariables().accept(this);
    if (!equal)
      return;

    exprToCompare = e.getWhereClause();
    compareOptionalExpression(expression.getWhereClause());
    if (!equal)
      return;

    exprToCompare = e.getOrderByClause();
    compareOptionalExpression(expression.getOrderByClause());
    if (!equal)
      return;

    exprToCompare = e.getReturnExpression();
    expression.getReturnExpression().accept(this);
  }
  
  public void visit(FunctionCall expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    FunctionCall e = (FunctionCall)exprToCompare;
    exprToCompare = e.getName();
    expression.getName().accept(this);
    if (!equal)
      return;
    
    listToCompare = e.getArguments();
    // Arguments go through compareOptionalExpressionList, so a call with no arguments matches one
    // whose argument list is null or empty.
    compareOptionalExpressionList(expression.getArguments());
  }
  
  public void visit(FunctionDecl expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    FunctionDecl e = (FunctionDecl)exprToCompare;
    // An updating function and a non-updating one never match; this is checked before the name.
    if (expression.isUpdatingFunction() != e.isUpdatingFunction()) {
      equal = false;
      return;
    }

    exprToCompare = e.getName();
    expression.getName().accept(this);
    if (!equal)
      return;

    listToCompare = e.getParameters();
    compareOptionalExpressionList(expression.getParameters());
    if (!equal)
      return;

    // The result type and the body are both optional; each matches only when both sides lack it or
    // both sides match.
    exprToCompare = e.getResultType();
    compareOptionalExpression(expression.getResultType());
    if (!equal)
      return;

    exprToCompare = e.getBody();
    compareOptionalExpression(expression.getBody());
  }
  
  public void visit(IfExpr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    IfExpr e = (IfExpr)exprToCompare;
    // The condition, then-branch and else-branch are all required and compared in that order.
    exprToCompare = e.getIfExpression();
    expression.getIfExpression().accept(this);
    if (!equal)
      return;
    
    exprToCompare = e.getThenExpression();
    expression.getThenExpression().accept(this);
    if (!equal)
      return;
    
    exprToCompare = e.getElseExpression();
    expression.getElseExpression().accept(this);
  }

  public void visit(CopyNamespacesDecl expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    CopyNamespacesDecl e = (CopyNamespacesDecl)exprToCompare;
    // Both copy-namespaces flags must agree.
    if (expression.isPreserveModeEnabled() != e.isPreserveModeEnabled()) {
      equal = false;
      return;
    }

    if (expression.isInheritModeEnabled() != e.isInheritModeEnabled()) {
      equal = false;
      return;
    }
  }
  
  public void visit(InstanceofExpr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    InstanceofExpr e = (InstanceofExpr)exprToCompare;
    exprToCompare = e.getExpression();
    expression.getExpression().accept(this);
    if (!equal)
      return;

    exprToCompare = e.getSequenceType();
    expression.getSequenceType().accept(this);
  }
  
  public void visit(IntersectExceptExpr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    IntersectExceptExpr e = (IntersectExceptExpr)exprToCompare;
    if (expression.getOperator() != e.getOperator()) {
      equal = false;
      return;
    }

    compareLeftRightHandSideExpression(expression);
  }
  
  public void visit(LibraryModule expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    LibraryModule e = (LibraryModule)exprToCompare;
    // The module declaration is required here, while the version declaration and the prolog may be
    // missing on either side.
    exprToCompare = e.getVersionDecl();
    compareOptionalExpression(expression.getVersionDecl());
    if (!equal)
      return;

    exprToCompare = e.getModuleDecl();
    expression.getModuleDecl().accept(this);
    if (!equal)
      return;

    exprToCompare = e.getProlog();
    compareOptionalExpression(expression.getProlog());
  }
  
  public void visit(Literal expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    Literal l = (Literal)exprToCompare;
    // A literal's type is checked before its characters, so two literals with the same text but
    // different types are unequal.
    if (expression.getType() != l.getType()) {
      equal = false;
      return;
    }

    compareCharacters(expression);
  }
  
  public void visit(MainModule expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    MainModule e = (MainModule)exprToCompare;
    // Optional parts are only visited when the first module has them. If the first has one and the
    // second does not, the counterpart becomes null and commonEquals clears equal in the nested
    // visit. Only the reverse case needs the explicit else branch.
    if (expression.hasVersionDecl()) {
      exprToCompare = e.getVersionDecl();
      expression.getVersionDecl().accept(this);
    } else if (e.hasVersionDecl()) {
      equal = false;
      return;
    }
    
    if (expression.hasProlog()) {
      exprToCompare = e.getProlog();
      expression.getProlog().accept(this);
    } else if (e.hasProlog()) {
      equal = false;
      return;
    }
    
    exprToCompare = e.getQueryBody();
    expression.getQueryBody().accept(this);
  }
  
  public void visit(ModuleDecl expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    ModuleDecl e = (ModuleDecl)exprToCompare;
    // The prefix is a plain string compared exactly; the URI is a child node and is visited.
    if (!expression.getPrefix().equals(e.getPrefix())) {
      equal = false;
      return;
    }
    
    exprToCompare = e.getURI();
    expression.getURI().accept(this);
  }
  
  public void visit(ModuleImport expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    // Module and schema imports share compareImport, which reads the prefix, target namespace and
    // locations through the Import type.
    compareImport(expression);
  }
  
  public void visit(MultiplicativeExpr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    MultiplicativeExpr e = (MultiplicativeExpr)exprToCompare;
    if (expression.getOperator() != e.getOperator()) {
      equal = false;
      return;
    }

    compareLeftRightHandSideExpression(expression);
  }
  
  public void visit(NamespaceDecl expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    NamespaceDecl e = (NamespaceDecl)exprToCompare;
    if (!expression.getPrefix().equals(e.getPrefix())) {
      equal = false;
      return;
    }
    
    exprToCompare = e.getURI();
    expression.getURI().accept(this);
  }
  
  public void visit(NameTest expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    NameTest e = (NameTest)exprToCompare;
    exprToCompare = e.getName();
    expression.getName().accept(this);
  }
  
  public void visit(OrderByClause expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    OrderByClause e = (OrderByClause)exprToCompare;
    // The XOR is true exactly when one clause is stable and the other is not.
    if (expression.isStable() ^ e.isStable()) {
      equal = false;
      return;
    }
    
    listToCompare = e.getOrderSpecList();
    expression.getOrderSpecList().accept(this);
  }
  
  public void visit(OrderSpec expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    OrderSpec e = (OrderSpec)exprToCompare;
    // The direction and the empty ordering must both agree before the sort key and the optional
    // collation are compared.
    if (expression.getOrder() != e.getOrder()) {
      equal = false;
      return;
    }
    
    if (expression.getEmptyOrder() != e.getEmptyOrder()) {
      equal = false;
      return;
    }
    
    exprToCompare = e.getExpression();
    expression.getExpression().accept(this);
    if (!equal)
      return;
    
    exprToCompare = e.getCollation();
    compareOptionalExpression(expression.getCollation());
  }
  
  public void visit(OrExpr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    compareLeftRightHandSideExpression(expression);
  }
  
  public void visit(OptionDecl expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    OptionDecl e = (OptionDecl)exprToCompare;
    exprToCompare = e.getName();
    expression.getName().accept(this);
    if (!equal)
      return;

    // The option value is a string compared exactly, after the name node has matched.
    if (!expression.getValue().equals(e.getValue())) {
      equal = false;
    }
  }

  public void visit(Param expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    Param e = (Param)exprToCompare;
    exprToCompare = e.getName();
    expression.getName().accept(this);
    if (!equal)
      return;

    exprToCompare = e.getTypeDeclaration();
    // A parameter may omit its type declaration; two parameters without one match on name alone.
    compareOptionalExpression(expression.getTypeDeclaration());
  }
  
  public void visit(PathExpr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    PathExpr e = (PathExpr)exprToCompare;
    // An absolute path and a relative one never match, even with identical steps. The steps are
    // then compared as an ordered list.
    if (expression.isAbsolute() != e.isAbsolute()) {
      equal = false;
      return;
    }
    
    listToCompare = e.getSteps();
    expression.getSteps().accept(this);
  }
  
  public void visit(PITest expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    PITest e = (PITest)exprToCompare;
    if (expression.getNodeKind() != e.getNodeKind()) {
      equal = false;
      return;
    }

    // The target is a string that may be absent, and the equals helper counts two missing targets
    // as equal.
    if (!equals(expression.getPITarget(), e.getPITarget())) {
      equal = false;
      return;
    }
  }
  
  public void visit(Pragma expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    Pragma e = (Pragma)exprToCompare;
    exprToCompare = e.getName();
    expression.getName().accept(this);
    if (!equal)
      return;

    if (!equals(expression.getContent(), e.getContent())) {
      equal = false;
      return;
    }
  }
  
  public void visit(Prolog expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    Prolog e = (Prolog)exprToCompare;
    listToCompare = e.getDeclarations();
    // Prolog declarations are compared in order, so reordering them makes two prologs unequal.
    compareOptionalExpressionList(expression.getDeclarations());
  }
  
  public void visit(QName expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    QName e = (QName)exprToCompare;
    // QNames are compared through their value keys rather than by visiting their parts.
    if (!expression.getValueKey().equals(e.getValueKey())) {
      equal = false;
      return;
    }
  }
  
  public void visit(QuantifiedExpr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    QuantifiedExpr e = (QuantifiedExpr)exprToCompare;
    // The quantifier type must match before the bound variables and the satisfies expression are
    // compared.
    if (expression.getType() != e.getType()) {
      equal = false;
      return;
    }

    listToCompare = e.getVariables();
    expression.getVariables().accept(this);
    if (!equal)
      return;

    exprToCompare = e.getSatisfiesExpression();
    expression.getSatisfiesExpression().accept(this);
  }

  public void visit(RangeExpr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    compareLeftRightHandSideExpression(expression);
  }

  public void visit(SchemaAttributeTest expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    SchemaAttributeTest e = (SchemaAttributeTest)exprToCompare;
    exprToCompare = e.getAttributeName();
    expression.getAttributeName().accept(this);
  }

  public void visit(SchemaElementTest expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    SchemaElementTest e = (SchemaElementTest)exprToCompare;
    exprToCompare = e.getElementName();
    expression.getElementName().accept(this);
  }

  public void visit(SchemaImport expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    SchemaImport e = (SchemaImport)exprToCompare;
    // Schema imports must agree on whether they set the default element namespace before the
    // shared import fields are checked.
    if (expression.isDefaultElementNamespace() ^ e.isDefaultElementNamespace()) {
      equal = false;
      return;
    }
    
    compareImport(expression);
  }

  public void visit(SequenceType expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    SequenceType e = (SequenceType)exprToCompare;
    // The occurrence indicator must match. The item type is optional, which covers a sequence type
    // that has none.
    if (expression.getOccurrenceIndicator() != e.getOccurrenceIndicator()) {
      equal = false;
      return;
    }
    
    exprToCompare = e.getItemType();
    compareOptionalExpression(expression.getItemType());
  }

  public void visit(SingleType expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    SingleType e = (SingleType)exprToCompare;
    // The zero-or-one flag must agree before the atomic type is visited.
    if (expression.isZeroOrOne() ^ e.isZeroOrOne()) {
      equal = false;
      return;
    }
    
    exprToCompare = e.getAtomicType();
    expression.getAtomicType().accept(this);
  }
  
  public void visit(TextTest expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    TextTest e = (TextTest)exprToCompare;
    if (expression.getNodeKind() != e.getNodeKind()) {
      equal = false;
      return;
    }
  }
  
  public void visit(TreatExpr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    TreatExpr e = (TreatExpr)exprToCompare;
    exprToCompare = e.getExpression();
    expression.getExpression().accept(this);
    if (!equal)
      return;

    exprToCompare = e.getSequenceType();
    expression.getSequenceType().accept(this);
  }
  
  public void visit(TypeswitchExpr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    TypeswitchExpr e = (TypeswitchExpr)exprToCompare;
    listToCompare = e.getCaseClauses();
    // Case clauses are compared in order, then the optional default variable name, then the
    // required default return expression.
    expression.getCaseClauses().accept(this);
    if (!equal)
      return;
    
    exprToCompare = e.getDefaultVarName();
    compareOptionalExpression(expression.getDefaultVarName());
    if (!equal)
      return;
    
    exprToCompare = e.getDefaultReturnExpression();
    expression.getDefaultReturnExpression().accept(this);
  }
  
  public void visit(UnaryExpr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    UnaryExpr e = (UnaryExpr)exprToCompare;
    // The unary operator must match before the operand is visited.
    if (expression.getOperator() != e.getOperator()) {
      equal = false;
      return;
    }

    exprToCompare = e.getExpression();
    expression.getExpression().accept(this);
  }

  public void visit(UnionExpr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    compareLeftRightHandSideExpression(expression);
  }

  public void visit(ValidateExpr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    ValidateExpr e = (ValidateExpr)exprToCompare;
    // The validation mode must match before the validated expression is compared.
    if (expression.getValidationMode() != e.getValidationMode()) {
      equal = false;
      return;
    }
    
    exprToCompare = e.getExpression();
    expression.getExpression().accept(this);
  }
  
  public void visit(VarDecl expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;

    VarDecl e = (VarDecl)exprToCompare;
    // Variable declarations must agree on their type value and on being external before anything
    // else is compared.
    if (expression.getType() != e.getType()) {
      equal = false;
      return;
    }
    
    if (expression.isExternal() ^ e.isExternal()) {
      equal = false;
      return;
    }
    
    // With ignoreVariableNames the declared name is skipped, so for $x in a and for $y in a
    // compare equal as declarations. References to them are then matched by visit(VarName) through
    // these declarations.
    if (!ignoreVariableNames) {
      exprToCompare = e.getName();
      expression.getName().accept(this);
    }
    // This check also covers the path that skipped the name, where equal is unchanged.
    if (!equal)
      return;
    
    // The type declaration, positional variable and initialising expression are all optional.
    exprToCompare = e.getTypeDeclaration();
    compareOptionalExpression(expression.getTypeDeclaration());
    if (!equal)
      return;
    
    exprToCompare = e.getPositionalVar();
    compareOptionalExpression(expression.getPositionalVar());
    if (!equal)
      return;
    
    exprToCompare = e.getExpression();
    compareOptionalExpression(expression.getExpression());
  }

  public void visit(VarName expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    VarName e = (VarName)exprToCompare;

    // Names are only ignored for variables whose declarations lie inside the compared trees.
    // hasAncestor decides this for each side against its own root.
    if (ignoreVariableNames) {
      // This mode requires every variable reference on both sides to be resolved to its
      // declaration.
      assert(expression.getVariableDeclaration() != null);
      assert(e.getVariableDeclaration() != null);
      
      boolean inE1 = expression.getVariableDeclaration().hasAncestor(e1);
      boolean inE2 = e.getVariableDeclaration().hasAncestor(e2);
      // A variable bound inside one tree cannot match one bound outside the other.
      if (inE1 ^ inE2) {
        equal = false;
        return;
      }
      
      // When both declarations are local, the declarations themselves are compared, with their
      // names skipped by visit(VarDecl). For example, $x in one query matches $y in the other when
      // both are bound by equivalent declarations. Variables declared outside both trees fall back
      // to name comparison.
      if (inE1) {
        exprToCompare = e.getVariableDeclaration();
        expression.getVariableDeclaration().accept(this);
      }
      else {
        exprToCompare = e.getName();
        expression.getName().accept(this);
      }
    }
    else {
      exprToCompare = e.getName();
      expression.getName().accept(this);
    }
  }
  
  public void visit(VersionDecl expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    VersionDecl e = (VersionDecl)exprToCompare;
    exprToCompare = e.getVersion();
    expression.getVersion().accept(this);
  }
  
  
  public void visit(BoundarySpaceDecl expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    BoundarySpaceDecl e = (BoundarySpaceDecl)exprToCompare;
    // The boundary-space policy is the only thing compared beyond the kind.
    if (expression.getPolicy() != e.getPolicy()) {
      equal = false;
      return;
    }
  }
  
  public void visit(OrderingModeDecl expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    OrderingModeDecl e = (OrderingModeDecl)exprToCompare;
    if (expression.getMode() != e.getMode()) {
      equal = false;
      return;
    }
  }
  
  public void visit(InsertExpr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    InsertExpr e = (InsertExpr)exprToCompare;
    // The source is compared before the target, and the target choice is checked last, after both
    // subexpressions matched.
    exprToCompare = e.getSourceExpression(); 
    expression.getSourceExpression().accept(this);
    if (!equal)
      return;
    
    exprToCompare = e.getTargetExpression(); 
    expression.getTargetExpression().accept(this);
    if (!equal)
      return;
    
    if (expression.getInsertExprTargetChoice() != e.getInsertExprTargetChoice()) {
      equal = false;
      return;
    }
  }

  public void visit(DeleteExpr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    DeleteExpr e = (DeleteExpr)exprToCompare;
    exprToCompare = e.getTargetExpression(); 
    // Only the target expression distinguishes one delete expression from another.
    expression.getTargetExpression().accept(this);
    if (!equal)
      return;
  }
  
  public void visit(RenameExpr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    RenameExpr e = (RenameExpr)exprToCompare;
    exprToCompare = e.getTargetExpression(); 
    expression.getTargetExpression().accept(this);
    if (!equal)
      return;
    
    // The new name is only compared once the targets matched.
    exprToCompare = e.getNewNameExpression(); 
    expression.getNewNameExpression().accept(this);
    if (!equal)
      return;
  }
  
  public void visit(ReplaceExpr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    ReplaceExpr e = (ReplaceExpr)exprToCompare;
    exprToCompare = e.getTargetExpression(); 
    expression.getTargetExpression().accept(this);
    if (!equal)
      return;
    
    exprToCompare = e.getNewValueExpression(); 
    expression.getNewValueExpression().accept(this);
    if (!equal)
      return;
    
    // The value-of flag separates the two replace forms and is checked after both operands.
    if (expression.isValueOf() != e.isValueOf()) {
      equal = false;
      return;
    }
  }
  
  public void visit(TransformExpr expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    TransformExpr e = (TransformExpr)exprToCompare;
    // The copy variables are compared as an ordered list before the modify and return expressions.
    listToCompare = e.getVariables(); 
    expression.getVariables().accept(this);
    if (!equal)
      return;
    
    exprToCompare = e.getModifyExpression(); 
    expression.getModifyExpression().accept(this);
    if (!equal)
      return;
    
    exprToCompare = e.getReturnExpression(); 
    expression.getReturnExpression().accept(this);
    if (!equal)
      return;
  }
  
  public void visit(RevalidationDecl expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    RevalidationDecl e = (RevalidationDecl)exprToCompare;
    if (expression.getMode() != e.getMode()) {
      equal = false;
      return;
    }
  }
  
  public void visit(WindowClause expression) throws XQueryException {
    commonEquals(expression, exprToCompare);
    if (!equal)
      return;
    
    WindowClause e = (WindowClause)exprToCompare;
    // The window type and the only-end flag must agree before any variable or condition is
    // compared.
    if (expression.getType() != e.getType()) {
      equal = false;
      return;
    }
    
    if (expression.isOnlyEnd() != e.isOnlyEnd()) {
      equal = false;
      return;
    }
    
    // Compare all the variables
    exprToCompare = e.getName();
    expression.getName().accept(this);
    if (!equal)
      return;

    // Each optional part follows one pattern. If the first clause has it, the counterpart from the
    // second is visited, and a null counterpart fails in commonEquals. If only the second has it,
    // the else branch fails explicitly.
    if (expression.hasTypeDeclaration()){
      exprToCompare = e.getTypeDeclaration();
      expression.getTypeDeclaration().accept(this);
      if (!equal)
        return;
    } else if (e.hasTypeDeclaration()) {
      equal = false;
      return;
    }

    // The binding expression and the start condition are required and visited directly.
    exprToCompare = e.getExpression();
    expression.getExpression().accept(this);
    if (!equal)
      return;

    if (expression.hasStartItem()) {
      exprToCompare = e.getStartItem();
      expression.getStartItem().accept(this);
      if (!equal)
        return;
    } else if (e.hasStartItem()) {
      equal = false;
      return;
    }
    
    if (expression.hasStartItemPosition()){
      exprToCompare = e.getStartItemPosition();
      expression.getStartItemPosition().accept(this);
      if (!equal)
        return;
    } else if (e.hasStartItemPosition()) {
      equal = false;
      return;
    }
    
    if (expression.hasStartNextItem()){
      exprToCompare = e.getStartNextItem();
      expression.getStartNextItem().accept(this);
      if (!equal)
        return;
    } else if (e.hasStartNextItem()) {
      equal = false;
      return;
    }
    
    if (expression.hasStartPreviousItem()){
      exprToCompare = e.getStartPreviousItem();
      expression.getStartPreviousItem().accept(this);
      if (!equal)
        return;
    } else if (e.hasStartPreviousItem()) {
      equal = false;
      return;
    }
    
    exprToCompare = e.getStartCondition();
    expression.getStartCondition().accept(this);
    if (!equal)
      return;
    
    if (expression.hasEndItem()){
      exprToCompare = e.getEndItem();
      expression.getEndItem().accept(this);
      if (!equal)
        return;
    } else if (e.hasEndItem()) {
      equal = false;
      return;
    }
    
    if (expression.hasEndItemPosition()){
      exprToCompare = e.getEndItemPosition();
      expression.getEndItemPosition().accept(this);
      if (!equal)
        return;
    } else if (e.hasEndItemPosition()) {
      equal = false;
      return;
    }
    
    if (expression.hasEndNextItem()){
      exprToCompare = e.getEndNextItem();
      expression.getEndNextItem().accept(this);
      if (!equal)
        return;
    } else if (e.hasEndNextItem()) {
      equal = false;
      return;
    }
    
    if (expression.hasEndPreviousItem()){
      exprToCompare = e.getEndPreviousItem();
      expression.getEndPreviousItem().accept(this);
      if (!equal)
        return;
    } else if (e.hasEndPreviousItem()) {
      equal = false;
      return;
    }
    
    // The end condition is optional, unlike the start condition, and follows the same presence
    // check.
    if (expression.hasEndCondition()){
      exprToCompare = e.getEndCondition();
      expression.getEndCondition().accept(this);
      if (!equal)
        return;
    } else if (e.hasEndCondition()) {
      equal = false;
      return;
    }
  }
  
  /*
   * 
   * Utility methods follow
   */
 
  /**
   * Compares LeftRightHandSideExpressions, such as union or and/or comparison
   * expressions.
   */
  private void compareLeftRightHandSideExpression(LeftRightHandSideExpression expression)
    throws XQueryException {

    // Used by the binary operators after their own operator check. The left side is compared
    // first, and the right side only if the left sides matched. Operands are not swapped, so a = b
    // against b = a is unequal.
    LeftRightHandSideExpression e = (LeftRightHandSideExpression)exprToCompare;
    exprToCompare = e.getLeftHandSide();
    expression.getLeftHandSide().accept(this);
    if (!equal)
      return;

    exprToCompare = e.getRightHandSide();
    expression.getRightHandSide().accept(this);
  }

  private void compareCharacters(RequiredCharacters expression) throws XQueryException {
      // The cast holds because the caller has already passed commonEquals, so both nodes are of
      // the same kind. The characters are compared exactly, whitespace and case included.
      RequiredCharacters c = (RequiredCharacters)exprToCompare;
      if (!expression.getCharacters().equals(c.getCharacters()))
        equal = false;
    }
  
  private void compareImport(Import expression) throws XQueryException {
    // Check prefix
    Import e = (Import)exprToCompare;
    // The prefix may be null on either side, hence the null-tolerant helper.
    if (!equals(expression.getPrefix(), e.getPrefix())) {
      equal = false;
      return;
    }

    // Check URI
    exprToCompare = e.getTargetNamespace();
    expression.getTargetNamespace().accept(this);
    if (!equal)
      return;
    
    // Locations are optional; an empty list and a missing list are treated alike.
    listToCompare = e.getLocations();
    compareOptionalExpressionList(expression.getLocations());
  }
  
  private void compareStepExpr(StepExpr expression) throws XQueryException {

    // The predicates are read from exprToCompare, which each caller resets to the counterpart step
    // before calling.
    StepExpr e = (StepExpr)exprToCompare;
    listToCompare = e.getPredicates();
    compareOptionalExpressionList(expression.getPredicates());
  }
  
  private void compareOptionalExpression(Expression e) throws XQueryException {
    // A missing part on the first side matches only a missing counterpart. A present part with a
    // missing counterpart is still visited, and commonEquals then sees a null second node and
    // clears equal. Two missing parts leave equal untouched.
    if (e != null)
      e.accept(this);
    else if (exprToCompare != null)
      equal = false;
  }
  
  // Beware the two lists may have a size equal to 0, in which case they
  // should be treated as null
  private void compareOptionalExpressionList(ExpressionList l) throws XQueryException {
    // Both sides are normalised the same way. For example, a list of size 0 against a null
    // counterpart returns at once with equal unchanged, while a list of size 2 against an empty
    // one fails.
    l = l != null && l.size() == 0 ? null : l; 
    listToCompare = listToCompare != null && listToCompare.size() == 0 ? null :
      listToCompare;
      
    if (l == null && listToCompare == null)
      return;
    
    // When both lists are non-null, the list visit consumes listToCompare. On a mismatch it is
    // cleared here, so no stale list reaches a later list visit or the assertion in isEqual.
    if (l != null && listToCompare != null)
      l.accept(this);
    else {
      listToCompare = null;
      equal = false;
    }
  }
  
  /**
   * Checks whether the two expressions have something in common, based on their
   * kinds. If compareXQTypes is true, XQTypes are also compared.
   */
  private void commonEquals(Expression e1, Expression e2) throws XQueryException {
    // Returning when equal is already false keeps a failed comparison from being reset.
    if (!equal)
      return;
    
    // In the visit methods the first argument is the node being visited and so is never null;
    // these null branches catch a missing counterpart.
    if (e1 == null && e2 == null)
      return;
    
    if (e1 == null || e2 == null) {
      equal = false;
      return;
    }
    
    // Matching kinds are what make the casts in the visit methods valid.
    if (e1.getExpressionKind() != e2.getExpressionKind()) {
      equal = false;
      return;
    }
    
    // Compare types, if necessary
    if (compareXQTypes) {
      // Types are converted to sequence types, and a node with no sequence-type form only matches
      // another with none.
      XQType t1 = e1.getXQTypeOrNone();
      XQType t2 = e2.getXQTypeOrNone();
      SequenceType s1 = t1.toSequenceType();
      SequenceType s2 = t2.toSequenceType();
      
      if (s1 != null || s2 != null) {
        if (s1 != null && s2 != null) {
          // The sequence types are compared via equalsExpression with flags true and false. When
          // they differ and subtypes are allowed, the result comes from XQType.typeMatch of the
          // second tree's type against the first's factored type. This is one-directional, so
          // swapping e1 and e2 can change the result.
          if (!s1.equalsExpression(s2, true, false)) {
            if (isSubtypeAllowed)
              equal = XQType.typeMatch(t2, t1.factor());
            else equal = false;
          }
        }
        else equal = false;
      }
    }
  }
  
  /**
   * Returns true if the provided strings are equal or both null. 
   */
  private boolean equals(String s1, String s2) {
    // Two nulls count as equal and one null as unequal; otherwise String.equals decides.
    if (s1 == null && s2 == null)
      return true;
    else if (s1 == null || s2 == null)
      return false;

    return s1.equals(s2);
  }
}
