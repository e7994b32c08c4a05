/*
 * Supplies the matching vocabulary and helper predicates for rewriting XQuery expression trees,
 * and drives those rewrites to a fixed point. Kind tests check getExpressionKind, plus extra
 * fields for variants such as untyped for/let variables or particular built-in calls. Slot getters
 * cast a node and read one field. Builders construct fresh nodes, and built-in calls go through
 * tomCreateBuiltInFunctionCall so an optional name prefix is applied. ExpressionList helpers treat
 * lists as head and tail, with cons inserting in place at index 0. Static predicates classify
 * input functions, simple expressions and constructors, and substituteAll reruns the inherited
 * namespace-scoping pass over rootExpr until a pass leaves exprChanged false.
 */
package com.qualabex.xquery.mediator.normalize;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.NamespaceContext;
import com.qualabex.xquery.NamespaceScopeVisitor;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AdditiveExpr;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.AnyItemType;
import com.qualabex.xquery.expr.AnyKindTest;
import com.qualabex.xquery.expr.AtomicType;
import com.qualabex.xquery.expr.AttrCharContent;
import com.qualabex.xquery.expr.Attribute;
import com.qualabex.xquery.expr.AttributeTest;
import com.qualabex.xquery.expr.AttributeValue;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.CaseClause;
import com.qualabex.xquery.expr.CastExpr;
import com.qualabex.xquery.expr.CastableExpr;
import com.qualabex.xquery.expr.CheckParentsVisitor;
import com.qualabex.xquery.expr.CommentTest;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompCommentConstructor;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompNCName;
import com.qualabex.xquery.expr.CompPIConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.ContextItemExpr;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.DirCommentConstructor;
import com.qualabex.xquery.expr.DirElemConstructor;
import com.qualabex.xquery.expr.DirPIConstructor;
import com.qualabex.xquery.expr.DocumentTest;
import com.qualabex.xquery.expr.ElementCharContent;
import com.qualabex.xquery.expr.ElementTest;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FilterExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.InstanceofExpr;
import com.qualabex.xquery.expr.IntersectExceptExpr;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.expr.MultiplicativeExpr;
import com.qualabex.xquery.expr.NameTest;
import com.qualabex.xquery.expr.OrExpr;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.PITest;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.Prolog;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.QuantifiedExpr;
import com.qualabex.xquery.expr.RangeExpr;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.SingleType;
import com.qualabex.xquery.expr.TextTest;
import com.qualabex.xquery.expr.TreatExpr;
import com.qualabex.xquery.expr.TypeswitchExpr;
import com.qualabex.xquery.expr.UnaryExpr;
import com.qualabex.xquery.expr.UnionExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.expr.VersionDecl;
import com.qualabex.xquery.mediator.algebra.ExprUtil;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.Map;

/**
 * Reached only through its protected constructor, so instances come from subclasses or from this
 * package. Each instance holds the root under rewrite, the change flag and the optional built-in
 * name prefix, and all three are read and written during substituteAll.
 */
class TomBaseSubstitutionVisitor extends NamespaceScopeVisitor {
  /**
   * Compares two functional symbols of expressions.
   * @param s1 first functional symbol to be compared.
   * @param s2 second functional symbol to be compared.
   * @return return <code>true</code> if <code>s1</code> equals to <code>s2</code>. 
   */
  private static boolean cmpFunSym(Object s1, Object s2) { 
    // Two nulls count as equal here, unlike tom_terms_equal_jtExpression, which returns false when
    // both sides are null.
    if(s1 == null && s2 == null) { 
      return true; 
    } else if(s1 == null || s2 == null) { 
      return false; 
    } else { 
      // Delegates to the left operand's equals, so the result follows s1's equality rules; no
      // symmetry between s1 and s2 is enforced.
      return s1.equals(s2);
    }
  }
  
  /**
   * Add element <code>e</code> to the list of expressions <code>l</code> at the first position,
   * and return the resulting list. Modifies <code>l</code>.
   * @param l list to add element to; will be modified by this method. 
   * @param e element to be added to <code>l</code>. 
   * @return list <code>l</code> with element <code>e</code> inserted at the first position. 
   */
  private static ExpressionList addList(ExpressionList l, Expression e) {
	  // Mutates and returns the same list object, so every holder of l sees e at index 0 and every
	  // earlier element shifted right by one.
	  l.add(0, e);
	  return l;
  }
  
  
  /** tom_declared_type of the functional symbol */
  private final static Object TOM_EXPRESSION = new String("E").intern();

  /** tom_declared_type of the functional symbol */
  private final static Object TOM_EXPRESSION_LIST = new String("L").intern();

  protected boolean tom_terms_equal_int(int t1, int t2) {
    return (t1 == t2);
  }

  /**
   * Throws NullPointerException when t1 is null; every call in this file passes a string literal
   * as t1, so a null slot value just yields false.
   */
  protected boolean tom_terms_equal_String(String t1, String t2) {
    return t1.equals(t2);
  }
 
  /**
   * Returns false when either side is null, including when both are null, so a null slot never
   * matches a null pattern through this test.
   */
  protected boolean tom_terms_equal_jtExpression(Object t1, Object t2) {
    return (t1!=null)&&(t2!=null)?t1.equals(t2):false;
  }

  /**
   * Unlike the Expression variant there is no null guard, so l1 must be non-null.
   * tom_get_slice_ExpressionList relies on this equals to detect when begin has reached end.
   */
  protected boolean tom_terms_equal_jtExpressionList(Object l1, Object l2) {
    return l1.equals(l2);
  }            
 
  protected boolean tom_terms_equal_jtMap(Object t1, Object t2) {
    return (t1!=null)&&(t2!=null)?t1.equals(t2):false;
  }

  protected boolean tom_is_fun_sym_ExpressionList(ExpressionList l) {
	// instanceof also rejects null, so a null list never matches the list symbol;
	// NullExpressionList is the symbol that accepts it.
	return l instanceof ExpressionList; 
  }

  protected Expression tom_get_head_ExpressionList_jtExpressionList(ExpressionList l) {
	// Precondition: l is non-empty, the same as for the tail accessor below; callers check
	// emptiness before asking for the head.
	return l.get(0); 
  }

  /**
   * Precondition: l is non-empty.
   */
  protected ExpressionList tom_get_tail_ExpressionList_jtExpressionList(ExpressionList l) {
	// Holds the elements after the head in their original order. For a one-element list it is
	// empty, and the list walkers use that to spot the last element.
	return l.subList(1, l.size()); 
  }

  protected boolean tom_is_empty_ExpressionList_jtExpressionList(ExpressionList l) {
        return l.isEmpty();
  }

  protected ExpressionList tom_empty_list_ExpressionList() {
	// Always a fresh list, so conses onto it never disturb another list.
	return new com.qualabex.xquery.expr.DefaultExpressionList(); 
  }

  protected ExpressionList tom_cons_list_ExpressionList(Expression e, ExpressionList l) { 
	// Cons mutates l by inserting e at the front through addList rather than building a new cell,
	// so l and the result are the same object.
	return addList(l, e); 
  }
  
  /**
   * Returns l1's elements followed by l2's. Because cons mutates, l2 itself is extended and
   * returned in the general case. Example: l1=[a,b], l2=[c]; the recursive call on [b] sees an
   * empty tail and conses b onto l2, giving [b,c]; then a is consed, so l2 becomes and is returned
   * as [a,b,c]. An empty argument makes the method return the other argument object unchanged.
   */
  protected ExpressionList tom_append_list_ExpressionList(ExpressionList l1, ExpressionList l2) { 
	if(tom_is_empty_ExpressionList_jtExpressionList(l1)) {
	  return l2;
	} else if(tom_is_empty_ExpressionList_jtExpressionList(l2)) {
	  return l1;
	} else if(tom_is_empty_ExpressionList_jtExpressionList(tom_get_tail_ExpressionList_jtExpressionList(l1))) {
	  return tom_cons_list_ExpressionList(tom_get_head_ExpressionList_jtExpressionList(l1),l2);
	} else {
	  // Recursion depth equals the length of l1, one frame per element.
	  return tom_cons_list_ExpressionList(tom_get_head_ExpressionList_jtExpressionList(l1),tom_append_list_ExpressionList(tom_get_tail_ExpressionList_jtExpressionList(l1),l2));
	}
  }

  /**
   * Collects the elements from begin up to, but not including, the point where the remaining list
   * equals end. Example: begin=[a,b,c], end=[c]; neither [a,b,c] nor [b,c] equals [c], so b and
   * then a are consed onto a fresh empty list, giving [a,b]. end must be reachable by repeated
   * tails of begin, or the recursion asks for the head of an empty list. Equality here is equals,
   * not identity.
   */
  protected ExpressionList tom_get_slice_ExpressionList(ExpressionList begin, ExpressionList end) {
	if(tom_terms_equal_jtExpressionList(begin,end)) {
	  return tom_empty_list_ExpressionList();
	} else {
	  return tom_cons_list_ExpressionList(tom_get_head_ExpressionList_jtExpressionList(begin),tom_get_slice_ExpressionList(tom_get_tail_ExpressionList_jtExpressionList(begin),end));
	}
  }
  
	
  /**
   * The null pattern: it matches only an absent expression, and it is the one Expression kind test
   * that accepts null.
   */
  protected boolean tom_is_fun_sym_NullExpr(Expression t) {
    return t==null;
  }

  protected boolean tom_is_fun_sym_NullExpressionList(ExpressionList t) {
    return t==null;
  }


  protected Expression tom_make_QName(String  prefix,String  localPart,String  uri) { return new QName(prefix,localPart,uri);}

  protected Expression tom_make_AnyItemType() { return new AnyItemType();}

  /**
   * Kind tests of this shape return false for null and check only the node kind code, not the Java
   * class, before the matching slot getters cast.
   */
  protected boolean tom_is_fun_sym_AtomicType(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.ATOMIC_TYPE;
  }
  /**
   * Wraps the three name parts in a fresh QName; the getters below read them back through
   * getName(), so prefix, local part and URI round-trip.
   */
  protected Expression tom_make_AtomicType(String  prefix,String  localPart,String  uri) { return new AtomicType(new QName(prefix,localPart,uri));}

  /**
   * Slot getters cast without checking, so call them only after the matching kind test has
   * succeeded, or a ClassCastException follows.
   */
  protected String tom_get_slot_AtomicType_prefix(Expression t) {return ((AtomicType)t).getName().getPrefix();}
  protected String tom_get_slot_AtomicType_localPart(Expression t) {return ((AtomicType)t).getName().getLocalPart();}
  protected String tom_get_slot_AtomicType_uri(Expression t) {return ((AtomicType)t).getName().getNamespaceURI();}
  protected boolean tom_is_fun_sym_Attribute(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.ATTRIBUTE;
  }
  /**
   * Casts name to QName and value to AttributeValue. Any other Expression subtype fails with
   * ClassCastException, while null passes the cast unchanged.
   */
  protected Expression tom_make_Attribute(Expression  name,Expression  value) { return new Attribute((QName)name,(AttributeValue)value);}

  protected Expression tom_get_slot_Attribute_name(Expression t) {return ((Attribute)t).getName();}
  protected Expression tom_get_slot_Attribute_value(Expression t) {return ((Attribute)t).getValue();}
  protected boolean tom_is_fun_sym_CaseClause(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.CASE_CLAUSE;
  }
  protected Expression tom_make_CaseClause(Expression  varName,Expression  sequenceType,Expression  returnExpression) { return new CaseClause((VarName)varName,(SequenceType)sequenceType,returnExpression);}

  protected Expression tom_get_slot_CaseClause_varName(Expression t) {return ((CaseClause)t).getVarName();}
  protected Expression tom_get_slot_CaseClause_sequenceType(Expression t) {return ((CaseClause)t).getSequenceType();}
  protected Expression tom_get_slot_CaseClause_returnExpression(Expression t) {return ((CaseClause)t).getReturnExpression();}
  protected boolean tom_is_fun_sym_CastableExpr(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.CASTABLE_EXPR;
  }
  protected Expression tom_make_CastableExpr(Expression  expression,Expression  singleType) { return new CastableExpr(expression,(SingleType)singleType);}

  protected Expression tom_get_slot_CastableExpr_expression(Expression t) {return ((CastableExpr)t).getExpression();}
  protected Expression tom_get_slot_CastableExpr_singleType(Expression t) {return ((CastableExpr)t).getSingleType();}
  protected boolean tom_is_fun_sym_CastExpr(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.CAST_EXPR;
  }
  protected Expression tom_make_CastExpr(Expression  expression,Expression  singleType) { return new CastExpr(expression,(SingleType)singleType);}

  protected Expression tom_get_slot_CastExpr_expression(Expression t) {return ((CastExpr)t).getExpression();}
  protected Expression tom_get_slot_CastExpr_singleType(Expression t) {return ((CastExpr)t).getSingleType();}


  /**
   * This builder casts the name to QName, while the CompElemConstructor builders below accept any
   * Expression as the name.
   */
  protected Expression tom_make_CompAttrConstructor(Expression  name,Expression  expression) { return new CompAttrConstructor((QName)name,expression);}

  /**
   * The builders whose names end in 2 also pass an nscontext Map through to the node constructor.
   */
  protected Expression tom_make_CompAttrConstructor2(Expression  name,Expression  expression,Map  nscontext) { return new CompAttrConstructor((QName)name,expression,nscontext);}
  protected boolean tom_is_fun_sym_CompCommentConstructor(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.COMP_COMMENT_CONSTRUCTOR;
  }
  protected Expression tom_make_CompCommentConstructor(Expression  expression) { return new CompCommentConstructor(expression);}

  protected Expression tom_get_slot_CompCommentConstructor_expression(Expression t) {return ((CompCommentConstructor)t).getExpression();}
  protected boolean tom_is_fun_sym_CompDocConstructor(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.COMP_DOC_CONSTRUCTOR;
  }
  protected Expression tom_make_CompDocConstructor(Expression  expression) { return new CompDocConstructor(expression);}

  protected Expression tom_get_slot_CompDocConstructor_expression(Expression t) {return ((CompDocConstructor)t).getExpression();}


  protected Expression tom_make_CompElemConstructor(Expression  name,Expression  expression) { return new CompElemConstructor(name,expression);}

  protected Expression tom_make_CompElemConstructor2(Expression  name,Expression  expression,Map  nscontext) { return new CompElemConstructor(name,expression,nscontext);}

  protected Expression tom_make_CompNCName(String  name) { return new CompNCName(name);}
  protected boolean tom_is_fun_sym_CompPIConstructor(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.COMP_PI_CONSTRUCTOR;
  }
  protected Expression tom_make_CompPIConstructor(Expression  target,Expression  characters) { return new CompPIConstructor(target,characters);}

  /**
   * The target slot reads getPITarget, so slot names here need not match the getter names of the
   * node class.
   */
  protected Expression tom_get_slot_CompPIConstructor_target(Expression t) {return ((CompPIConstructor)t).getPITarget();}
  protected Expression tom_get_slot_CompPIConstructor_characters(Expression t) {return ((CompPIConstructor)t).getCharacters();}
  protected Expression tom_make_CompTextConstructor(Expression  expression) { return new CompTextConstructor(expression);}

  protected boolean tom_is_fun_sym_ContextItemExpr(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.CONTEXT_ITEM_EXPR;
  }
  protected Expression tom_make_ContextItemExpr() { return new ContextItemExpr();}

  protected Expression tom_make_DirCommentConstructor(String  characters) { return new DirCommentConstructor(characters);}



  /**
   * No kind test or getters exist for this three-argument form; matching uses the
   * DirElemConstructor2 symbol, which covers every DIR_ELEM_CONSTRUCTOR node.
   */
  protected Expression tom_make_DirElemConstructor(Expression  name,ExpressionList  attributes,ExpressionList  content) { return new DirElemConstructor((QName)name,attributes,content);}

  protected boolean tom_is_fun_sym_DirElemConstructor2(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.DIR_ELEM_CONSTRUCTOR;
  }
  protected Expression tom_make_DirElemConstructor2(Expression  name,ExpressionList  attributes,ExpressionList  content,Map  nscontext) { return new DirElemConstructor((QName)name,attributes,content,nscontext);}

  protected Expression tom_get_slot_DirElemConstructor2_name(Expression t) {return ((DirElemConstructor)t).getName();}
  protected ExpressionList tom_get_slot_DirElemConstructor2_attributes(Expression t) {return ((DirElemConstructor)t).getAttributes();}
  protected ExpressionList tom_get_slot_DirElemConstructor2_content(Expression t) {return ((DirElemConstructor)t).getContent();}
  /**
   * Exposes the node's nscontext map so a rebuilt node can receive it through
   * tom_make_DirElemConstructor2.
   */
  protected Map tom_get_slot_DirElemConstructor2_nscontext(Expression t) {return ((DirElemConstructor)t).getNsContext();}

  protected Expression tom_make_DirPIConstructor(String  target,String  characters) { return new DirPIConstructor(target,characters);}

  protected boolean tom_is_fun_sym_IfExpr(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.IF_EXPR;
  }
  protected Expression tom_make_IfExpr(Expression  ifExpression,Expression  thenExpression,Expression  elseExpression) { return new IfExpr(ifExpression,thenExpression,elseExpression);}

  protected Expression tom_get_slot_IfExpr_ifExpression(Expression t) {return ((IfExpr)t).getIfExpression();}
  protected Expression tom_get_slot_IfExpr_thenExpression(Expression t) {return ((IfExpr)t).getThenExpression();}
  protected Expression tom_get_slot_IfExpr_elseExpression(Expression t) {return ((IfExpr)t).getElseExpression();}
  protected boolean tom_is_fun_sym_InstanceofExpr(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.INSTANCEOF_EXPR;
  }
  protected Expression tom_make_InstanceofExpr(Expression  expression,Expression  sequenceType) { return new InstanceofExpr(expression,(SequenceType)sequenceType);}

  protected Expression tom_get_slot_InstanceofExpr_expression(Expression t) {return ((InstanceofExpr)t).getExpression();}
  protected Expression tom_get_slot_InstanceofExpr_sequenceType(Expression t) {return ((InstanceofExpr)t).getSequenceType();}
  protected Expression tom_make_AnyKindTest() { return new AnyKindTest();}
  protected Expression tom_make_AttributeTest(Expression  attributeName,Expression  typeName) { return new AttributeTest((QName)attributeName,(QName)typeName);}
  protected Expression tom_make_CommentTest() { return new CommentTest();}
  protected Expression tom_make_DocumentTest(Expression  elementTest) { return new DocumentTest((ElementTest)elementTest);}

  /**
   * Maps the int flag to a boolean: only 1 gives true, so 0, 2 or -1 all give false. The
   * OrderByClause and SingleType builders below follow the same rule.
   */
  protected Expression tom_make_ElementTest(Expression  elementName,Expression  typeName, int  nilled) { return new ElementTest((QName)elementName,(QName)typeName,(nilled==1));}
  protected Expression tom_make_PITest(String  target) { return new PITest(target);}
  protected Expression tom_make_TextTest() { return new TextTest();}
  protected boolean tom_is_fun_sym_AdditiveExpr(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.ADDITIVE_EXPR;
  }
  /**
   * The operator stays a raw int code and is passed through unchanged; matchers compare it with
   * tom_terms_equal_int.
   */
  protected Expression tom_make_AdditiveExpr(Expression  leftHandSide, int  operator,Expression  rightHandSide) { return new AdditiveExpr(leftHandSide,operator,rightHandSide);}

  protected Expression tom_get_slot_AdditiveExpr_leftHandSide(Expression t) {return ((AdditiveExpr)t).getLeftHandSide();}
  protected int tom_get_slot_AdditiveExpr_operator(Expression t) {return ((AdditiveExpr)t).getOperator();}
  protected Expression tom_get_slot_AdditiveExpr_rightHandSide(Expression t) {return ((AdditiveExpr)t).getRightHandSide();}
  protected boolean tom_is_fun_sym_ComparisonExpr(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.COMPARISON_EXPR;
  }
  protected Expression tom_make_ComparisonExpr(Expression  leftHandSide, int  operator,Expression  rightHandSide) { return new ComparisonExpr(leftHandSide,operator,rightHandSide);}

  protected Expression tom_get_slot_ComparisonExpr_leftHandSide(Expression t) {return ((ComparisonExpr)t).getLeftHandSide();}

  protected int tom_get_slot_ComparisonExpr_operator(Expression t) {return ((ComparisonExpr)t).getOperator();}
  protected Expression tom_get_slot_ComparisonExpr_rightHandSide(Expression t) {return ((ComparisonExpr)t).getRightHandSide();}
  protected boolean tom_is_fun_sym_IntersectExceptExpr(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.INTERSECT_EXCEPT_EXPR;
  }
  protected Expression tom_make_IntersectExceptExpr(Expression  leftHandSide, int  operator,Expression  rightHandSide) { return new IntersectExceptExpr(leftHandSide,operator,rightHandSide);}

  protected Expression tom_get_slot_IntersectExceptExpr_leftHandSide(Expression t) {return ((IntersectExceptExpr)t).getLeftHandSide();}

  protected int tom_get_slot_IntersectExceptExpr_operator(Expression t) {return ((IntersectExceptExpr)t).getOperator();}
  protected Expression tom_get_slot_IntersectExceptExpr_rightHandSide(Expression t) {return ((IntersectExceptExpr)t).getRightHandSide();}
  protected boolean tom_is_fun_sym_MultiplicativeExpr(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.MULTIPLICATIVE_EXPR;
  }
  protected Expression tom_make_MultiplicativeExpr(Expression  leftHandSide, int  operator,Expression  rightHandSide) { return new MultiplicativeExpr(leftHandSide,operator,rightHandSide);}

  protected Expression tom_get_slot_MultiplicativeExpr_leftHandSide(Expression t) {return ((MultiplicativeExpr)t).getLeftHandSide();}

  protected int tom_get_slot_MultiplicativeExpr_operator(Expression t) {return ((MultiplicativeExpr)t).getOperator();}
  protected Expression tom_get_slot_MultiplicativeExpr_rightHandSide(Expression t) {return ((MultiplicativeExpr)t).getRightHandSide();}
  protected boolean tom_is_fun_sym_OrExpr(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.OR_EXPR;
  }
  protected Expression tom_make_OrExpr(Expression  leftHandSide,Expression  rightHandSide) { return new OrExpr(leftHandSide,rightHandSide);}

  protected Expression tom_get_slot_OrExpr_leftHandSide(Expression t) {return ((OrExpr)t).getLeftHandSide();}
  protected Expression tom_get_slot_OrExpr_rightHandSide(Expression t) {return ((OrExpr)t).getRightHandSide();}
  protected boolean tom_is_fun_sym_RangeExpr(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.RANGE_EXPR;
  }
  protected Expression tom_make_RangeExpr(Expression  leftHandSide,Expression  rightHandSide) {
      return new RangeExpr(leftHandSide,rightHandSide);
  }

  protected Expression tom_get_slot_RangeExpr_leftHandSide(Expression t) {return ((RangeExpr)t).getLeftHandSide();}
  protected Expression tom_get_slot_RangeExpr_rightHandSide(Expression t) {return ((RangeExpr)t).getRightHandSide();}
  protected boolean tom_is_fun_sym_UnionExpr(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.UNION_EXPR;
  }
  protected Expression tom_make_UnionExpr(Expression  leftHandSide,Expression  rightHandSide) {
      return new UnionExpr(leftHandSide,rightHandSide);
  }

  protected Expression tom_get_slot_UnionExpr_leftHandSide(Expression t) {return ((UnionExpr)t).getLeftHandSide();}
  protected Expression tom_get_slot_UnionExpr_rightHandSide(Expression t) {return ((UnionExpr)t).getRightHandSide();}

  protected Expression tom_make_MainModule(Expression  version,Expression  prolog,Expression  queryBody) { return new MainModule((VersionDecl)version,(Prolog)prolog,queryBody);}

  protected Expression tom_make_NameTest(Expression  name) { return new NameTest((QName)name);}
  protected boolean tom_is_fun_sym_AttributeValue(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.ATTRIBUTE_VALUE;
  }
  protected Expression tom_make_AttributeValue(int  type,ExpressionList  content) { return new AttributeValue(type,content);}

  protected int tom_get_slot_AttributeValue_type(Expression t) {return ((AttributeValue)t).getType();}
  protected ExpressionList tom_get_slot_AttributeValue_content(Expression t) {return ((AttributeValue)t).getContent();}


  protected Expression tom_make_FunctionDecl(Expression  name,ExpressionList  parameters,Expression  resultType,Expression  body) { return new FunctionDecl((QName)name,parameters,(SequenceType)resultType,body);}

  protected boolean tom_is_fun_sym_FilterExpr(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.FILTER_EXPR;
  }
  protected Expression tom_make_FilterExpr(Expression  expression,ExpressionList  predicates) { return new FilterExpr(expression,predicates);}

  protected Expression tom_get_slot_FilterExpr_expression(Expression t) {return ((FilterExpr)t).getExpression();}
  protected ExpressionList tom_get_slot_FilterExpr_predicates(Expression t) {return ((FilterExpr)t).getPredicates();}
  protected boolean tom_is_fun_sym_OrderSpec(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.ORDER_SPEC;
  }
  /**
   * collation must be a Literal or null, because the cast rejects any other expression.
   */
  protected Expression tom_make_OrderSpec(Expression  expression, int  order, int  emptyOrder,Expression  collation) { return new OrderSpec(expression,order,emptyOrder,(Literal)collation);}

  protected Expression tom_get_slot_OrderSpec_expression(Expression t) {return ((OrderSpec)t).getExpression();}
  protected int tom_get_slot_OrderSpec_order(Expression t) {return ((OrderSpec)t).getOrder();}
  protected int tom_get_slot_OrderSpec_emptyOrder(Expression t) {return ((OrderSpec)t).getEmptyOrder();}
  protected Expression tom_get_slot_OrderSpec_collation(Expression t) {return ((OrderSpec)t).getCollation();}
  protected Expression tom_make_Param(Expression  name,Expression  typeDeclaration) { return new Param((VarName)name,(SequenceType)typeDeclaration);}
  protected boolean tom_is_fun_sym_AttrCharContent(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.ATTR_CHAR_CONTENT;
  }
  protected Expression tom_make_AttrCharContent(int  type,String  characters) { return new AttrCharContent(type,characters);}

  protected int tom_get_slot_AttrCharContent_type(Expression t) {return ((AttrCharContent)t).getType();}
  protected String tom_get_slot_AttrCharContent_characters(Expression t) {return ((AttrCharContent)t).getCharacters();}
  protected boolean tom_is_fun_sym_ElementCharContent(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.ELEMENT_CHAR_CONTENT;
  }
  protected Expression tom_make_ElementCharContent(String  characters) { return new ElementCharContent(characters);}

  protected String tom_get_slot_ElementCharContent_characters(Expression t) {return ((ElementCharContent)t).getCharacters();}



  /**
   * Wraps a sequence in an Expr; given an empty list, this builds the same shape that EmptyExpr
   * recognises.
   */
  protected Expression tom_make_Expr(ExpressionList  sequence) { return new Expr(sequence);}

  /**
   * An EmptyExpr is an ordinary EXPR node whose sequence has size zero. There is no separate node
   * kind, so any Expr built from an empty list matches.
   */
  protected boolean tom_is_fun_sym_EmptyExpr(Expression t) {
    return t!=null && t.getExpressionKind()==Expression.EXPR && ((Expr)t).getSequence().size()==0;
  }
  /**
   * Built on a fresh list, so the empty sequence is not shared between nodes.
   */
  protected Expression tom_make_EmptyExpr() { return new Expr(new com.qualabex.xquery.expr.DefaultExpressionList());}


  protected Expression tom_make_OrderByClause(int  stable,ExpressionList  orderSpecList) { return new OrderByClause((stable==1),orderSpecList);}

  protected boolean tom_is_fun_sym_QuantifiedExpr(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.QUANTIFIED_EXPR;
  }
  protected Expression tom_make_QuantifiedExpr(int  type,ExpressionList  variables,Expression  satisfiesExpression) { return new QuantifiedExpr(type,variables,satisfiesExpression);}

  protected int tom_get_slot_QuantifiedExpr_type(Expression t) {return ((QuantifiedExpr)t).getType();}
  protected ExpressionList tom_get_slot_QuantifiedExpr_variables(Expression t) {return ((QuantifiedExpr)t).getVariables();}
  protected Expression tom_get_slot_QuantifiedExpr_satisfiesExpression(Expression t) {return ((QuantifiedExpr)t).getSatisfiesExpression();}
  protected boolean tom_is_fun_sym_TypeswitchExpr(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.TYPESWITCH_EXPR;
  }
  /**
   * defaultVarName must be a VarName or null, because of the cast.
   */
  protected Expression tom_make_TypeswitchExpr(Expression  typeswitchExpression,ExpressionList  caseClauses,Expression  defaultVarName,Expression  defaultReturnExpression) { return new TypeswitchExpr(typeswitchExpression,caseClauses,(VarName)defaultVarName,defaultReturnExpression);}

  protected Expression tom_get_slot_TypeswitchExpr_typeswitchExpression(Expression t) {return ((TypeswitchExpr)t).getTypeswitchExpression();}
  protected ExpressionList tom_get_slot_TypeswitchExpr_caseClauses(Expression t) {return ((TypeswitchExpr)t).getCaseClauses();}
  protected Expression tom_get_slot_TypeswitchExpr_defaultVarName(Expression t) {return ((TypeswitchExpr)t).getDefaultVarName();}
  protected Expression tom_get_slot_TypeswitchExpr_defaultReturnExpression(Expression t) {return ((TypeswitchExpr)t).getDefaultReturnExpression();}
  protected boolean tom_is_fun_sym_SequenceType(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.SEQUENCE_TYPE;
  }
  protected Expression tom_make_SequenceType(int  occurrenceIndicator,Expression  itemType) { return new SequenceType(occurrenceIndicator,itemType);}

  protected int tom_get_slot_SequenceType_occurrenceIndicator(Expression t) {return ((SequenceType)t).getOccurrenceIndicator();}
  protected Expression tom_get_slot_SequenceType_itemType(Expression t) {return ((SequenceType)t).getItemType();}



  protected Expression tom_make_SingleType(Expression  atomicType, int  zeroOrOne) { return new SingleType((AtomicType)atomicType,zeroOrOne==1);}

  protected boolean tom_is_fun_sym_TreatExpr(Expression t) {
	  return t!=null && t.getExpressionKind()==Expression.TREAT_EXPR;
  }
  
  protected Expression tom_make_TreatExpr(Expression  expression,Expression  sequenceType) { 
	  return new TreatExpr(expression,(SequenceType)sequenceType);
  }

  protected Expression tom_get_slot_TreatExpr_expression(Expression t) {
	  return ((TreatExpr)t).getExpression();
  }
  
  protected Expression tom_get_slot_TreatExpr_sequenceType(Expression t) {
	  return ((TreatExpr)t).getSequenceType();
  }

  protected boolean tom_is_fun_sym_UnaryExpr(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.UNARY_EXPR;
  }
  protected Expression tom_make_UnaryExpr(int  operator,Expression  expression) { return new UnaryExpr(operator,expression);}

  protected int tom_get_slot_UnaryExpr_operator(Expression t) {return ((UnaryExpr)t).getOperator();}
  protected Expression tom_get_slot_UnaryExpr_expression(Expression t) {return ((UnaryExpr)t).getExpression();}

  protected boolean tom_is_fun_sym_VarDecl(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.VAR_DECL;
  }
  
  protected Expression tom_make_VarDecl(int  type,Expression  name,Expression  typeDeclaration,Expression  expression) { 
	  return new VarDecl(type,(QName)name,(SequenceType)typeDeclaration,expression);
  }

  protected int tom_get_slot_VarDecl_type(Expression t) {
	  return ((VarDecl)t).getType();
  }
  
  protected Expression tom_get_slot_VarDecl_name(Expression t) {
	  return ((VarDecl)t).getName();
  }
  
  protected Expression tom_get_slot_VarDecl_typeDeclaration(Expression t) {
	  return ((VarDecl)t).getTypeDeclaration();
  }
  
  protected Expression tom_get_slot_VarDecl_expression(Expression t) {
	  return ((VarDecl)t).getExpression();
  }
  
  protected boolean tom_is_fun_sym_AxisStep(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.AXIS_STEP;
  }
  protected Expression tom_make_AxisStep(int  axis,Expression  nodeTest,ExpressionList  predicates) { return new AxisStep(axis,nodeTest,predicates);}

  protected int tom_get_slot_AxisStep_axis(Expression t) {return ((AxisStep)t).getAxis();}
  protected Expression tom_get_slot_AxisStep_nodeTest(Expression t) {return ((AxisStep)t).getNodeTest();}
  protected ExpressionList tom_get_slot_AxisStep_predicates(Expression t) {return ((AxisStep)t).getPredicates();}
  protected boolean tom_is_fun_sym_PathExpr(Expression t) {
    return t!=null && t.getExpressionKind()==Expression.PATH_EXPR;
  }
  
  protected Expression tom_make_PathExpr(ExpressionList  steps) { 
	  return new PathExpr(steps);
  }

  protected ExpressionList tom_get_slot_PathExpr_steps(Expression t) {
	  return ((PathExpr)t).getSteps();
  }

  
  protected boolean tom_is_fun_sym_FLWORExpr(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.FLWOR_EXPR;
  }
  /**
   * orderby must be an OrderByClause or null; vars, where and return are passed on as given.
   */
  protected Expression tom_make_FLWORExpr(ExpressionList  vars,Expression  whereExpr,Expression  orderby,Expression  returnExpr) { return new FLWORExpr(vars,whereExpr,(OrderByClause)orderby,returnExpr);}

  protected ExpressionList tom_get_slot_FLWORExpr_vars(Expression t) {return ((FLWORExpr)t).getVariables();}
  protected Expression tom_get_slot_FLWORExpr_whereExpr(Expression t) {return ((FLWORExpr)t).getWhereClause();}
  protected Expression tom_get_slot_FLWORExpr_orderby(Expression t) {return ((FLWORExpr)t).getOrderByClause();}
  protected Expression tom_get_slot_FLWORExpr_returnExpr(Expression t) {return ((FLWORExpr)t).getReturnExpression();}


  /**
   * Shares the VAR_NAME kind check with DeclVarName. The two differ only in the slot they expose:
   * the QName here, the variable declaration there.
   */
  protected boolean tom_is_fun_sym_VarName(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.VAR_NAME;
  }
  protected Expression tom_make_VarName(Expression  name) {
      return new VarName((QName)name);
  }

  protected Expression tom_get_slot_VarName_name(Expression t) { 
      return ((VarName)t).getName();
  }
  
  protected boolean tom_is_fun_sym_DeclVarName(Expression t) {
    return t!=null && t.getExpressionKind()==Expression.VAR_NAME;
  }
  
  /**
   * Asks the VarDecl to create the VarName instead of building one from a QName; a non-VarDecl
   * argument fails the cast.
   */
  protected Expression tom_make_DeclVarName(Expression  decl) {
	  return ((VarDecl)decl).createVarName();
  }

  protected Expression tom_get_slot_DeclVarName_decl(Expression t) { 
	  return ((VarName)t).getVariableDeclaration();
  }

  /**
   * Matches FOR declarations whether typed or not; ForVarUntyped adds the requirement that no type
   * declaration is present.
   */
  protected boolean tom_is_fun_sym_ForVar(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.VAR_DECL && ((VarDecl)t).getType()==VarDecl.FOR;
  }

  /**
   * Uses the three-argument VarDecl constructor, which takes no type declaration, so the Untyped
   * builder below produces the same kind of node.
   */
  protected Expression tom_make_ForVar(Expression  name,Expression  expr) { 
      return new VarDecl(VarDecl.FOR,(QName)name,expr);
  }

  protected Expression tom_get_slot_ForVar_name(Expression t) {
      return ((VarDecl)t).getName();
  }

  protected Expression tom_get_slot_ForVar_expr(Expression t) {
      return ((VarDecl)t).getExpression();
  }
  
  /**
   * Example: a FOR VarDecl carrying a SequenceType matches ForVar but not this symbol, while the
   * same declaration without a type matches both.
   */
  protected boolean tom_is_fun_sym_ForVarUntyped(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.VAR_DECL && ((VarDecl)t).getType()==VarDecl.FOR && ((VarDecl)t).getTypeDeclaration()==null;
  }

  protected Expression tom_make_ForVarUntyped(Expression  name,Expression  expr) { 
      return new VarDecl(VarDecl.FOR,(QName)name,expr);
  }

  protected Expression tom_get_slot_ForVarUntyped_name(Expression t) {
      return ((VarDecl)t).getName();
  }

  protected Expression tom_get_slot_ForVarUntyped_expr(Expression t) {
      return ((VarDecl)t).getExpression();
  }  
	
  /**
   * LET counterpart of ForVar, with the same split into typed and untyped forms.
   */
  protected boolean tom_is_fun_sym_LetVar(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.VAR_DECL && ((VarDecl)t).getType()==VarDecl.LET;
  }

  protected Expression tom_make_LetVar(Expression  name,Expression  expr) { 
      return new VarDecl(VarDecl.LET,(QName)name,expr);
  }

  protected Expression tom_get_slot_LetVar_name(Expression t) {
      return ((VarDecl)t).getName();
  }

  protected Expression tom_get_slot_LetVar_expr(Expression t) {
      return ((VarDecl)t).getExpression();
  }
  
  protected boolean tom_is_fun_sym_LetVarUntyped(Expression t) {
      return t!=null && t.getExpressionKind()==Expression.VAR_DECL && ((VarDecl)t).getType()==VarDecl.LET && ((VarDecl)t).getTypeDeclaration()==null;
  }

  protected Expression tom_make_LetVarUntyped(Expression  name,Expression  expr) { 
      return new VarDecl(VarDecl.LET,(QName)name,expr);
  }

  protected Expression tom_get_slot_LetVarUntyped_name(Expression t) {
      return ((VarDecl)t).getName();
  }

  protected Expression tom_get_slot_LetVarUntyped_expr(Expression t) {
      return ((VarDecl)t).getExpression();
  }  

  protected boolean tom_is_fun_sym_AndExpr(Expression t) {
      return (t!=null) && (t.getExpressionKind()==Expression.AND_EXPR);
  }
  
  protected Expression tom_make_AndExpr(Expression  lhs,Expression  rhs) {
    return new AndExpr(lhs,rhs);
  }

  protected Expression tom_get_slot_AndExpr_lhs(Expression t) { 
	return ((AndExpr)t).getLeftHandSide();
  }

  protected Expression tom_get_slot_AndExpr_rhs(Expression t) { 
	return ((AndExpr)t).getRightHandSide();
  }
	  
  protected boolean tom_is_fun_sym_Literal(Expression t) {
	return t!=null && t.getExpressionKind()==Expression.LITERAL;
  }
  
  protected Expression tom_make_Literal(int  type,String  characters) { 
	  return new Literal(type,characters);
  }

  protected int tom_get_slot_Literal_type(Expression t) {
	  return ((Literal)t).getType();
  }

  protected String tom_get_slot_Literal_characters(Expression t) {
	  return ((Literal)t).getCharacters();
  }

  /**
   * Builds an integer literal from its lexical form; the string is neither parsed nor checked
   * here.
   */
  protected Expression tom_make_LiteralInteger(String  t1) {
	  return  new Literal(Literal.INTEGER, t1);
  }




  /**
   * Unlike the Literal symbol, this also requires the literal's type code to be Literal.STRING.
   */
  protected boolean tom_is_fun_sym_LiteralString(Expression t) {
	  return t!=null && t.getExpressionKind()==Expression.LITERAL && ((Literal)t).getType() == Literal.STRING;
  }
  protected Expression tom_make_LiteralString(String  t1) {
	  return new Literal(Literal.STRING, t1);
  }
  protected String tom_get_slot_LiteralString_value(Expression t) {
	return ((Literal)t).getCharacters();
  }

  protected boolean tom_is_fun_sym_FunctionCall(Expression t) {
	return (t!= null) && (t.getExpressionKind()==Expression.FUNCTION_CALL);
  }

  /**
   * The name must be a QName. Unlike the built-in builders, no configured prefix is applied to it.
   */
  protected Expression tom_make_FunctionCall(Expression  name,ExpressionList  args) {
    return new FunctionCall((QName)name,args);	
  }

  protected Expression tom_get_slot_FunctionCall_name(Expression t) { 
	return ((FunctionCall)t).getName();
  }

  protected ExpressionList tom_get_slot_FunctionCall_args(Expression t) { 
	return ((FunctionCall)t).getArguments();
  }

  /**
   * A narrower FunctionCall match that also requires isContextItemFunction(), so such calls match
   * both this symbol and FunctionCall.
   */
  protected boolean tom_is_fun_sym_ContextItemFunctionCall(Expression t) {
	return (t!= null) && (t.getExpressionKind()==Expression.FUNCTION_CALL && ((FunctionCall)t).isContextItemFunction());
  }
  
  protected ExpressionList tom_get_slot_ContextItemFunctionCall_args(Expression t) { 
	return ((FunctionCall)t).getArguments();
  }

  /**
   * When non-null, this overrides the name prefix of every built-in call made by the Fn and Xs
   * builders; null leaves the prefix StaticContext chose.
   */
  private String tomBuiltInFunctionCallNamePrefix = null;
  
  /**
   * Affects only calls built after it is set; nodes already built keep their prefix.
   */
  protected void setBuiltInFunctionCallNamePrefix(String prefix) { tomBuiltInFunctionCallNamePrefix = prefix; }
  
  /**
   * The single path for every built-in call builder. It creates the call through StaticContext and
   * then, if a prefix is configured, writes it into the new call's name.
   */
  protected FunctionCall tomCreateBuiltInFunctionCall(int fo,ExpressionList arguments) {
	FunctionCall f = StaticContext.createBuiltInFunctionCall(fo,arguments);
        if (tomBuiltInFunctionCallNamePrefix!=null) {
          f.getName().setPrefix(tomBuiltInFunctionCallNamePrefix);
        }
        return f;
  }
 
  protected boolean tom_is_fun_sym_FnAvg(Expression t) {
	// Identifies the function by comparing getBuiltInFunction() with a code, not by comparing its
	// QName.
	return (t!= null) && (t.getExpressionKind()==Expression.FUNCTION_CALL && ((FunctionCall)t).getBuiltInFunction() == BuiltInFunctions.FN_AVG);
  }

  protected Expression tom_make_FnAvg(Expression  arg) {
	// DefaultExpressionList.create wraps the single argument into the argument list the call
	// receives.
	return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_AVG, DefaultExpressionList.create(arg));	
  }

  protected Expression tom_get_slot_FnAvg_arg(Expression t) { 
    // Reads only the first argument, so the call must have at least one.
    return ((FunctionCall)t).getArguments().get(0);
  }

  protected boolean tom_is_fun_sym_FnMin(Expression t) {
	return (t!= null) && (t.getExpressionKind()==Expression.FUNCTION_CALL && ((FunctionCall)t).getBuiltInFunction() == BuiltInFunctions.FN_MIN);
  }

  protected Expression tom_make_FnMin(Expression  arg) {
	return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_MIN, DefaultExpressionList.create(arg));	
  }

  protected Expression tom_get_slot_FnMin_arg(Expression t) { 
    return ((FunctionCall)t).getArguments().get(0);
  }

  protected boolean tom_is_fun_sym_FnMax(Expression t) {
	return (t!= null) && (t.getExpressionKind()==Expression.FUNCTION_CALL && ((FunctionCall)t).getBuiltInFunction() == BuiltInFunctions.FN_MAX);
  }

  protected Expression tom_make_FnMax(Expression  arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_MAX, DefaultExpressionList.create(arg));	
  }

  protected Expression tom_get_slot_FnMax_arg(Expression t) { 
    return ((FunctionCall)t).getArguments().get(0);
  }

  protected boolean tom_is_fun_sym_FnTrue(Expression t) {
	return (t!= null) && (t.getExpressionKind()==Expression.FUNCTION_CALL && ((FunctionCall)t).getBuiltInFunction() == BuiltInFunctions.FN_TRUE);
  }

  protected Expression tom_make_FnTrue() {
	// Zero-argument built-ins built here receive an empty list, while FnLast and FnPosition below
	// pass null as the argument list.
	return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_TRUE, new DefaultExpressionList());	
  }

  protected boolean tom_is_fun_sym_FnFalse(Expression t) {
	return (t!= null) && (t.getExpressionKind()==Expression.FUNCTION_CALL && ((FunctionCall)t).getBuiltInFunction() == BuiltInFunctions.FN_FALSE);
  }

  protected Expression tom_make_FnFalse() {
	return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_FALSE, new DefaultExpressionList());
  }

  protected boolean tom_is_fun_sym_FnBoolean(Expression t) {
	return (t!= null) && (t.getExpressionKind()==Expression.FUNCTION_CALL && ((FunctionCall)t).getBuiltInFunction() == BuiltInFunctions.FN_BOOLEAN);
  }

  protected Expression tom_make_FnBoolean(Expression  arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_BOOLEAN, DefaultExpressionList.create(arg));	
  }

  protected Expression tom_get_slot_FnBoolean_arg(Expression t) { 
    return ((FunctionCall)t).getArguments().get(0);
  }

  protected boolean tom_is_fun_sym_FnCount(Expression t) {
	return (t!= null) && (t.getExpressionKind()==Expression.FUNCTION_CALL && ((FunctionCall)t).getBuiltInFunction() == BuiltInFunctions.FN_COUNT);
  }

  protected Expression tom_make_FnCount(Expression  arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_COUNT, DefaultExpressionList.create(arg));	
  }

  protected Expression tom_get_slot_FnCount_arg(Expression t) { 
    return ((FunctionCall)t).getArguments().get(0);
  }

  protected Expression tom_make_FnConcat(Expression  arg1,Expression  arg2) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_CONCAT, DefaultExpressionList.create(arg1,arg2));	
  }

  protected Expression tom_make_FnContains(Expression  arg1,Expression  arg2) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_CONTAINS, DefaultExpressionList.create(arg1,arg2));	
  }

  protected boolean tom_is_fun_sym_FnDistinctValues(Expression t) {
	return (t!= null) && (t.getExpressionKind()==Expression.FUNCTION_CALL && ((FunctionCall)t).getBuiltInFunction() == BuiltInFunctions.FN_DISTINCT_VALUES);
  }

  protected Expression tom_make_FnDistinctValues(Expression  arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_DISTINCT_VALUES, DefaultExpressionList.create(arg));	
  }

  protected Expression tom_get_slot_FnDistinctValues_arg(Expression t) { 
    return ((FunctionCall)t).getArguments().get(0);
  }

  protected boolean tom_is_fun_sym_FnData(Expression t) {
	return (t!= null) && (t.getExpressionKind()==Expression.FUNCTION_CALL && ((FunctionCall)t).getBuiltInFunction() == BuiltInFunctions.FN_DATA);
  }

  protected Expression tom_make_FnData(Expression  arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_DATA, DefaultExpressionList.create(arg));	
  }

  protected Expression tom_get_slot_FnData_arg(Expression t) { 
    return ((FunctionCall)t).getArguments().get(0);
  }

  protected Expression tom_make_FnEmpty(Expression  arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_EMPTY, DefaultExpressionList.create(arg));	
  }

  protected Expression tom_make_FnExists(Expression  arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_EXISTS, DefaultExpressionList.create(arg));	
  }

  protected Expression tom_make_FnLast() {
	return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_LAST, null);	
  }

  protected Expression tom_make_FnLocalName(Expression  arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_LOCAL_NAME, DefaultExpressionList.create(arg));	
  }

  protected Expression tom_make_FnName(Expression  arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_NAME, DefaultExpressionList.create(arg));	
  }

  protected Expression tom_make_FnNamespaceURI(Expression  arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_NAMESPACE_URI, DefaultExpressionList.create(arg));	
  }

  protected boolean tom_is_fun_sym_FnNodeName(Expression t) {
	return (t!= null) && (t.getExpressionKind()==Expression.FUNCTION_CALL && ((FunctionCall)t).getBuiltInFunction() == BuiltInFunctions.FN_NODE_NAME);
  }

  protected Expression tom_make_FnNodeName(Expression  arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_NODE_NAME, DefaultExpressionList.create(arg));	
  }

  protected Expression tom_get_slot_FnNodeName_arg(Expression t) { 
    return ((FunctionCall)t).getArguments().get(0);
  }

  protected boolean tom_is_fun_sym_FnPosition(Expression t) {
	return (t!= null) && (t.getExpressionKind()==Expression.FUNCTION_CALL && ((FunctionCall)t).getBuiltInFunction() == BuiltInFunctions.FN_POSITION);
  }

  protected Expression tom_make_FnPosition() {
	return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_POSITION, null);	
  }

  protected Expression tom_make_FnRoot(Expression  arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_ROOT, DefaultExpressionList.create(arg));	
  }

  protected Expression tom_make_FnStringJoin(Expression  arg1,Expression  arg2) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_STRING_JOIN, DefaultExpressionList.create(arg1,arg2));	
  }

  protected boolean tom_is_fun_sym_FnStringLength(Expression t) {
	return (t!= null) && t!= null && (t.getExpressionKind()==Expression.FUNCTION_CALL && ((FunctionCall)t).getBuiltInFunction() == BuiltInFunctions.FN_STRING_LENGTH);
  }

  protected Expression tom_make_FnStringLength(Expression  arg1) {
	return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_STRING_LENGTH, DefaultExpressionList.create(arg1));	
  }

  protected Expression tom_get_slot_FnStringLength_arg1(Expression t) { 
    return ((FunctionCall)t).getArguments().get(0);
  }

  protected Expression tom_make_FnSubStringAfter(Expression  arg1,Expression  arg2) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_SUBSTRING_AFTER, DefaultExpressionList.create(arg1,arg2));	
  }

  protected Expression tom_make_FnSubStringBefore(Expression  arg1,Expression  arg2) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_SUBSTRING_BEFORE, DefaultExpressionList.create(arg1,arg2));	
  }

  protected Expression tom_make_XsDouble(Expression  arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.XS_DOUBLE, DefaultExpressionList.create(arg));	
  }

  protected boolean tom_is_fun_sym_XsString(Expression t) {
	return (t!= null) && (t.getExpressionKind()==Expression.FUNCTION_CALL && ((FunctionCall)t).getBuiltInFunction() == BuiltInFunctions.XS_STRING);
  }

  protected Expression tom_make_XsString(Expression  arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.XS_STRING, DefaultExpressionList.create(arg));	
  }

  protected Expression tom_get_slot_XsString_arg(Expression t) { 
    return ((FunctionCall)t).getArguments().get(0);
  }

  /**
   * There is no builder for XsQName; this symbol is only matched and read.
   */
  protected boolean tom_is_fun_sym_XsQName(Expression t) {
	return (t!= null) && (t.getExpressionKind()==Expression.FUNCTION_CALL && ((FunctionCall)t).getBuiltInFunction() == BuiltInFunctions.XS_QNAME);
  }

  protected Expression tom_get_slot_XsQName_arg(Expression t) { 
    return ((FunctionCall)t).getArguments().get(0);
  }

  protected Expression tom_make_XsUntypedAtomic(Expression  arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.XS_UNTYPEDATOMIC, DefaultExpressionList.create(arg));	
  }

  protected boolean tom_is_fun_sym_FnNot(Expression t) {
	return (t!= null) && (t.getExpressionKind()==Expression.FUNCTION_CALL && ((FunctionCall)t).getBuiltInFunction() == BuiltInFunctions.FN_NOT);
  }

  protected Expression tom_make_FnNot(Expression  arg) {
	return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_NOT, DefaultExpressionList.create(arg));
  }

  protected Expression tom_get_slot_FnNot_arg(Expression t) { 
	return ((FunctionCall)t).getArguments().get(0);
  }

  protected boolean tom_is_fun_sym_FnQName(Expression t) {
	return (t!= null) && (t.getExpressionKind()==Expression.FUNCTION_CALL && ((FunctionCall)t).getBuiltInFunction() == BuiltInFunctions.FN_QNAME);
  }

  protected Expression tom_make_FnQName(Expression  arg1,Expression  arg2) {
	return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_QNAME, DefaultExpressionList.create(arg1,arg2));
  }

  protected Expression tom_get_slot_FnQName_arg1(Expression t) { 
    return ((FunctionCall)t).getArguments().get(0);
  }

  protected Expression tom_get_slot_FnQName_arg2(Expression t) { 
    // Reads the second argument, so the call must have at least two.
    return ((FunctionCall)t).getArguments().get(1);
  }

  /**
   * Each block tests one matcher against the same subject: it checks the symbol, reads the slots,
   * compares fixed slot values with tom_terms_equal_*, then sets a status flag. The tail of the
   * method calls every builder once with null or zero arguments.
   */
  private final void dummyTomMakeFunctionLoader() {
    assert false; // must not be executed
    // null instanceof yields false under Java's rules, so this block is not entered.
    if(null instanceof Expression) {
      Expression tom_match1_1 = (Expression)null;
      boolean tom_match1_tom_anti_constraints_status=false;
      // Every block below follows the same order: kind test, slot reads, equality checks on fixed
      // slot values, then the status flag.
      if(tom_is_fun_sym_LiteralString(tom_match1_1)) {
        String tom_match1_1_value = tom_get_slot_LiteralString_value(tom_match1_1);
        if(tom_terms_equal_String("",tom_match1_1_value)) {
          tom_match1_tom_anti_constraints_status=true;
        }
      }
      if(tom_is_fun_sym_EmptyExpr(tom_match1_1)) {
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_FnFalse(tom_match1_1)) {
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_FnTrue(tom_match1_1)) {
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_LetVar(tom_match1_1)) {
        Expression tom_match1_1_name = tom_get_slot_LetVar_name(tom_match1_1);
        Expression tom_match1_1_expr = tom_get_slot_LetVar_expr(tom_match1_1);
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_VarName(tom_match1_1)) {
        Expression tom_match1_1_name = tom_get_slot_VarName_name(tom_match1_1);
        Expression tom_e = tom_match1_1_name;
        tom_match1_tom_anti_constraints_status=true;
      }

      if(tom_is_fun_sym_DeclVarName(tom_match1_1)) {
        Expression tom_match1_1_decl = tom_get_slot_DeclVarName_decl(tom_match1_1);
        Expression tom_e = tom_match1_1_decl;
        tom_match1_tom_anti_constraints_status=true;
      }
      
      if(tom_is_fun_sym_Literal(tom_match1_1)) {
        int tom_match1_1_type = tom_get_slot_Literal_type(tom_match1_1);
        String tom_match1_1_characters = tom_get_slot_Literal_characters(tom_match1_1);
        if(tom_terms_equal_int(0,tom_match1_1_type)) {
          // The constant is the receiver, so a null characters slot gives false rather than a
          // NullPointerException.
          if(tom_terms_equal_String("",tom_match1_1_characters)) {
            tom_match1_tom_anti_constraints_status=true;
          }
        }
      }
      if(tom_is_fun_sym_FnDistinctValues(tom_match1_1)) {
        Expression tom_match1_1_arg = tom_get_slot_FnDistinctValues_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_OrderSpec(tom_match1_1)) {
        Expression tom_match1_1_expression = tom_get_slot_OrderSpec_expression(tom_match1_1);
        int tom_match1_1_order = tom_get_slot_OrderSpec_order(tom_match1_1);
        int tom_match1_1_emptyOrder = tom_get_slot_OrderSpec_emptyOrder(tom_match1_1);
        Expression tom_match1_1_collation = tom_get_slot_OrderSpec_collation(tom_match1_1);
        Expression tom_e = tom_match1_1_expression;
        // Nested checks: the flag is set only when both order and emptyOrder equal 0.
        if(tom_terms_equal_int(0,tom_match1_1_order)) {
          if(tom_terms_equal_int(0,tom_match1_1_emptyOrder)) {
            Expression tom_f = tom_match1_1_collation;
            tom_match1_tom_anti_constraints_status=true;
          }
        }
      }
      if(tom_is_fun_sym_PathExpr(tom_match1_1)) {
        ExpressionList  tom_match1_1_steps = tom_get_slot_PathExpr_steps(tom_match1_1);
        tom_match1_tom_anti_constraints_status=true;
      }

      if(tom_is_fun_sym_PathExpr(tom_match1_1)) {
        ExpressionList tom_match1_1_steps = tom_get_slot_PathExpr_steps(tom_match1_1);
        ExpressionList tom_e = tom_match1_1_steps;
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_QuantifiedExpr(tom_match1_1)) {
        int tom_match1_1_type = tom_get_slot_QuantifiedExpr_type(tom_match1_1);
        ExpressionList tom_match1_1_variables = tom_get_slot_QuantifiedExpr_variables(tom_match1_1);
        Expression tom_match1_1_satisfiesExpression = tom_get_slot_QuantifiedExpr_satisfiesExpression(tom_match1_1);
        if(tom_terms_equal_int(0,tom_match1_1_type)) {
          ExpressionList  tom_el = tom_match1_1_variables;
          Expression tom_e = tom_match1_1_satisfiesExpression;
          tom_match1_tom_anti_constraints_status=true;
        }
      }
      if(tom_is_fun_sym_FilterExpr(tom_match1_1)) {
        Expression tom_match1_1_expression = tom_get_slot_FilterExpr_expression(tom_match1_1);
        ExpressionList  tom_match1_1_predicates = tom_get_slot_FilterExpr_predicates(tom_match1_1);
        Expression tom_e = tom_match1_1_expression;
        ExpressionList  tom_el = tom_match1_1_predicates;
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_ComparisonExpr(tom_match1_1)) {
        Expression tom_match1_1_leftHandSide = tom_get_slot_ComparisonExpr_leftHandSide(tom_match1_1);
        int tom_match1_1_operator = tom_get_slot_ComparisonExpr_operator(tom_match1_1);
        Expression tom_match1_1_rightHandSide = tom_get_slot_ComparisonExpr_rightHandSide(tom_match1_1);
        Expression tom_e = tom_match1_1_leftHandSide;
        if(tom_terms_equal_int(0,tom_match1_1_operator)) {
          Expression tom_f = tom_match1_1_rightHandSide;
          tom_match1_tom_anti_constraints_status=true;
        }
      }

      if(tom_is_fun_sym_FnStringLength(tom_match1_1)) {
         Expression tom_match1_1_arg1 = tom_get_slot_FnStringLength_arg1(tom_match1_1);
         Expression tom_e = tom_match1_1_arg1;
         tom_match1_tom_anti_constraints_status=true;
	}
      
      if(tom_is_fun_sym_AxisStep(tom_match1_1)) {
        
        int tom_match1_1_axis = tom_get_slot_AxisStep_axis(tom_match1_1);
        Expression tom_match1_1_nodeTest = tom_get_slot_AxisStep_nodeTest(tom_match1_1);
        ExpressionList  tom_match1_1_predicates = tom_get_slot_AxisStep_predicates(tom_match1_1);
        if(tom_terms_equal_int(0,tom_match1_1_axis)) {
          Expression tom_e = tom_match1_1_nodeTest;
          ExpressionList  tom_el = tom_match1_1_predicates;
          tom_match1_tom_anti_constraints_status=true;
        }
      }
      if(tom_is_fun_sym_IfExpr(tom_match1_1)) {
        Expression tom_match1_1_ifExpression = tom_get_slot_IfExpr_ifExpression(tom_match1_1);
        Expression tom_match1_1_thenExpression = tom_get_slot_IfExpr_thenExpression(tom_match1_1);
        Expression tom_match1_1_elseExpression = tom_get_slot_IfExpr_elseExpression(tom_match1_1);
        
        Expression tom_e = tom_match1_1_ifExpression;
        Expression tom_f = tom_match1_1_thenExpression;
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_AndExpr(tom_match1_1)) {
        Expression tom_match1_1_lhs = tom_get_slot_AndExpr_lhs(tom_match1_1);
        Expression tom_match1_1_rhs = tom_get_slot_AndExpr_rhs(tom_match1_1);
        Expression tom_e = tom_match1_1_lhs;
        Expression tom_f = tom_match1_1_rhs;
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_OrExpr(tom_match1_1)) {
        Expression tom_match1_1_leftHandSide = tom_get_slot_OrExpr_leftHandSide(tom_match1_1);
        Expression tom_match1_1_rightHandSide = tom_get_slot_OrExpr_rightHandSide(tom_match1_1);
        Expression tom_e = tom_match1_1_leftHandSide;
        Expression tom_f = tom_match1_1_rightHandSide;
        tom_match1_tom_anti_constraints_status=true;
      }

      if(tom_is_fun_sym_CompCommentConstructor(tom_match1_1)) {
        Expression tom_match1_1_expression = tom_get_slot_CompCommentConstructor_expression(tom_match1_1);
        Expression tom_e = tom_match1_1_expression;
        tom_match1_tom_anti_constraints_status=true;
      }

      if(tom_is_fun_sym_ContextItemExpr(tom_match1_1)) {
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_XsQName(tom_match1_1)) {
        Expression tom_match1_1_arg = tom_get_slot_XsQName_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_FnQName(tom_match1_1)) {
        Expression tom_match1_1_arg1 = tom_get_slot_FnQName_arg1(tom_match1_1);
        Expression tom_match1_1_arg2 = tom_get_slot_FnQName_arg2(tom_match1_1);
        Expression tom_e = tom_match1_1_arg1;
        Expression tom_f = tom_match1_1_arg2;
        tom_match1_tom_anti_constraints_status=true;
      }

      if(tom_is_fun_sym_FnBoolean(tom_match1_1)) {
        Expression  tom_match1_1_arg = tom_get_slot_FnBoolean_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_CompDocConstructor(tom_match1_1)) {
        Expression tom_match1_1_expression = tom_get_slot_CompDocConstructor_expression(tom_match1_1);
        Expression tom_e = tom_match1_1_expression;
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_CompPIConstructor(tom_match1_1)) {
        Expression tom_match1_1_target = tom_get_slot_CompPIConstructor_target(tom_match1_1);
        Expression tom_match1_1_characters = tom_get_slot_CompPIConstructor_characters(tom_match1_1);
        Expression tom_e = tom_match1_1_target;
        Expression tom_f = tom_match1_1_characters;
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_FnNot(tom_match1_1)) {
        Expression tom_match1_1_arg = tom_get_slot_FnNot_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_DirElemConstructor2(tom_match1_1)) {
        Expression tom_match1_1_name = tom_get_slot_DirElemConstructor2_name(tom_match1_1);
        ExpressionList  tom_match1_1_attributes = tom_get_slot_DirElemConstructor2_attributes(tom_match1_1);
        ExpressionList  tom_match1_1_content = tom_get_slot_DirElemConstructor2_content(tom_match1_1);
        Map tom_match1_1_nscontext = tom_get_slot_DirElemConstructor2_nscontext(tom_match1_1);
        Expression tom_e = tom_match1_1_name;
        ExpressionList  tom_el = tom_match1_1_attributes;
        ExpressionList  tom_renamedvar_el_1 = tom_match1_1_content;
        // Repeated-variable form: the attributes and content lists must be equal under
        // ExpressionList.equals for the flag to be set.
        if(tom_terms_equal_jtExpressionList(tom_el,tom_renamedvar_el_1)) {
          tom_match1_tom_anti_constraints_status=true;
        }
      }

      if(tom_is_fun_sym_Attribute(tom_match1_1)) {
        Expression tom_match1_1_name = tom_get_slot_Attribute_name(tom_match1_1);
        Expression tom_match1_1_value = tom_get_slot_Attribute_value(tom_match1_1);
        Expression tom_e = tom_match1_1_name;
        Expression tom_f = tom_match1_1_value;
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_AdditiveExpr(tom_match1_1)) {
        Expression tom_match1_1_leftHandSide = tom_get_slot_AdditiveExpr_leftHandSide(tom_match1_1);
        int tom_match1_1_operator = tom_get_slot_AdditiveExpr_operator(tom_match1_1);
        Expression tom_match1_1_rightHandSide = tom_get_slot_AdditiveExpr_rightHandSide(tom_match1_1);
        Expression tom_e = tom_match1_1_leftHandSide;
        if(tom_terms_equal_int(0,tom_match1_1_operator)) {
          Expression tom_f = tom_match1_1_rightHandSide;
          tom_match1_tom_anti_constraints_status=true;
        }
      }
      if(tom_is_fun_sym_AttributeValue(tom_match1_1)) {
        int tom_match1_1_type = tom_get_slot_AttributeValue_type(tom_match1_1);
        ExpressionList  tom_match1_1_content = tom_get_slot_AttributeValue_content(tom_match1_1);
        if(tom_terms_equal_int(0,tom_match1_1_type)) {
          ExpressionList  tom_e = tom_match1_1_content;
          tom_match1_tom_anti_constraints_status=true;
        }
      }
      if(tom_is_fun_sym_AttrCharContent(tom_match1_1)) {
        int tom_match1_1_type = tom_get_slot_AttrCharContent_type(tom_match1_1);
        String tom_match1_1_characters = tom_get_slot_AttrCharContent_characters(tom_match1_1);
        if(tom_terms_equal_int(0,tom_match1_1_type)) {
          String tom_e = tom_match1_1_characters;
          tom_match1_tom_anti_constraints_status=true;
        }
      }
      if(tom_is_fun_sym_ElementCharContent(tom_match1_1)) {
        String tom_match1_1_characters = tom_get_slot_ElementCharContent_characters(tom_match1_1);
        if(tom_terms_equal_String("",tom_match1_1_characters)) {
          tom_match1_tom_anti_constraints_status=true;
        }
      }
      if(tom_is_fun_sym_MultiplicativeExpr(tom_match1_1)) {
        Expression tom_match1_1_leftHandSide = tom_get_slot_MultiplicativeExpr_leftHandSide(tom_match1_1);
        int tom_match1_1_operator = tom_get_slot_MultiplicativeExpr_operator(tom_match1_1);
        Expression tom_match1_1_rightHandSide = tom_get_slot_MultiplicativeExpr_rightHandSide(tom_match1_1);
        Expression tom_e = tom_match1_1_leftHandSide;
        if(tom_terms_equal_int(0,tom_match1_1_operator)) {
          Expression tom_f = tom_match1_1_rightHandSide;
          tom_match1_tom_anti_constraints_status=true;
        }
      }

      if(tom_is_fun_sym_FnNodeName(tom_match1_1)) {
        Expression tom_match1_1_arg = tom_get_slot_FnNodeName_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_XsString(tom_match1_1)) {
        Expression tom_match1_1_arg = tom_get_slot_XsString_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_FnData(tom_match1_1)) {
        Expression tom_match1_1_arg = tom_get_slot_FnData_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        tom_match1_tom_anti_constraints_status=true;
      }
      
      if(tom_is_fun_sym_UnaryExpr(tom_match1_1)) {
        int tom_match1_1_operator = tom_get_slot_UnaryExpr_operator(tom_match1_1);
        Expression tom_match1_1_expression = tom_get_slot_UnaryExpr_expression(tom_match1_1);
        if(tom_terms_equal_int(0,tom_match1_1_operator)) {
          Expression tom_e = tom_match1_1_expression;
          tom_match1_tom_anti_constraints_status=true;
        }
      }
      if(tom_is_fun_sym_CastExpr(tom_match1_1)) {
    	Expression tom_match1_1_expression = tom_get_slot_CastExpr_expression(tom_match1_1);
        Expression tom_match1_1_singleType = tom_get_slot_CastExpr_singleType(tom_match1_1);
        Expression tom_e = tom_match1_1_expression;
        Expression tom_f = tom_match1_1_singleType;
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_RangeExpr(tom_match1_1)) {
        
        Expression tom_match1_1_leftHandSide = tom_get_slot_RangeExpr_leftHandSide(tom_match1_1);
        Expression tom_match1_1_rightHandSide = tom_get_slot_RangeExpr_rightHandSide(tom_match1_1);
        Expression tom_e = tom_match1_1_leftHandSide;
        Expression tom_f = tom_match1_1_rightHandSide;
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_CastableExpr(tom_match1_1)) {
        Expression tom_match1_1_expression = tom_get_slot_CastableExpr_expression(tom_match1_1);
        Expression tom_match1_1_singleType = tom_get_slot_CastableExpr_singleType(tom_match1_1);
        Expression tom_e = tom_match1_1_expression;
        Expression tom_f = tom_match1_1_singleType;
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_UnionExpr(tom_match1_1)) {
        Expression tom_match1_1_leftHandSide = tom_get_slot_UnionExpr_leftHandSide(tom_match1_1);
        Expression tom_match1_1_rightHandSide = tom_get_slot_UnionExpr_rightHandSide(tom_match1_1);
        Expression tom_e = tom_match1_1_leftHandSide;
        Expression tom_f = tom_match1_1_rightHandSide;
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_FnMax(tom_match1_1)) { 
        
        Expression tom_match1_1_arg = tom_get_slot_FnMax_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_InstanceofExpr(tom_match1_1)) {
        Expression tom_match1_1_expression = tom_get_slot_InstanceofExpr_expression(tom_match1_1);
        Expression tom_match1_1_sequenceType = tom_get_slot_InstanceofExpr_sequenceType(tom_match1_1);
        Expression tom_e = tom_match1_1_expression;
        Expression tom_f = tom_match1_1_sequenceType;
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_FnAvg(tom_match1_1)) {
        Expression tom_match1_1_arg = tom_get_slot_FnAvg_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_FnMin(tom_match1_1)) {
        Expression tom_match1_1_arg = tom_get_slot_FnMin_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_FLWORExpr(tom_match1_1)) {
        ExpressionList  tom_match1_1_vars = tom_get_slot_FLWORExpr_vars(tom_match1_1);
        Expression tom_match1_1_whereExpr = tom_get_slot_FLWORExpr_whereExpr(tom_match1_1);
        Expression tom_match1_1_orderby = tom_get_slot_FLWORExpr_orderby(tom_match1_1);
        Expression tom_match1_1_returnExpr = tom_get_slot_FLWORExpr_returnExpr(tom_match1_1);
        ExpressionList  tom_el = tom_match1_1_vars;
        Expression tom_e = tom_match1_1_whereExpr;
        Expression tom_f = tom_match1_1_orderby;
        Expression tom_g = tom_match1_1_returnExpr;
        tom_match1_tom_anti_constraints_status=true;
      }
      
      
      
      if(tom_is_fun_sym_NullExpr(tom_match1_1)) {
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_VarDecl(tom_match1_1)) {
        int tom_match1_1_type = tom_get_slot_VarDecl_type(tom_match1_1);
        Expression tom_match1_1_name = tom_get_slot_VarDecl_name(tom_match1_1);
        Expression tom_match1_1_typeDeclaration = tom_get_slot_VarDecl_typeDeclaration(tom_match1_1);
        Expression tom_match1_1_expression = tom_get_slot_VarDecl_expression(tom_match1_1);
        
        if(tom_terms_equal_int(0,tom_match1_1_type)) {
          Expression tom_e = tom_match1_1_name;
          Expression tom_f = tom_match1_1_typeDeclaration;
          Expression tom_g = tom_match1_1_expression;
          tom_match1_tom_anti_constraints_status=true;
        }
      }
      if(tom_is_fun_sym_ForVar(tom_match1_1)) {
          Expression tom_match1_1_name = tom_get_slot_ForVar_name(tom_match1_1);
          Expression tom_match1_1_expr = tom_get_slot_ForVar_expr(tom_match1_1);
          Expression tom_e = tom_match1_1_name;
          Expression tom_f = tom_match1_1_expr;
          tom_match1_tom_anti_constraints_status=true;
        }
      if(tom_is_fun_sym_ForVarUntyped(tom_match1_1)) {
          Expression tom_match1_1_name = tom_get_slot_ForVarUntyped_name(tom_match1_1);
          Expression tom_match1_1_expr = tom_get_slot_ForVarUntyped_expr(tom_match1_1);
          Expression tom_e = tom_match1_1_name;
          Expression tom_f = tom_match1_1_expr;
          tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_LetVarUntyped(tom_match1_1)) {
          Expression tom_match1_1_name = tom_get_slot_LetVarUntyped_name(tom_match1_1);
          Expression tom_match1_1_expr = tom_get_slot_LetVarUntyped_expr(tom_match1_1);
          Expression tom_e = tom_match1_1_name;
          Expression tom_f = tom_match1_1_expr;
          tom_match1_tom_anti_constraints_status=true;
        }


      if(tom_is_fun_sym_FnCount(tom_match1_1)) {
        Expression tom_match1_1_arg = tom_get_slot_FnCount_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_SequenceType(tom_match1_1)) {
        int tom_match1_1_occurrenceIndicator = tom_get_slot_SequenceType_occurrenceIndicator(tom_match1_1);
        Expression tom_match1_1_itemType = tom_get_slot_SequenceType_itemType(tom_match1_1);
        if(tom_terms_equal_int(0,tom_match1_1_occurrenceIndicator)) {
          Expression tom_e = tom_match1_1_itemType;
          tom_match1_tom_anti_constraints_status=true;
        }
      }
      if(tom_is_fun_sym_AtomicType(tom_match1_1)) {
        String tom_match1_1_prefix = tom_get_slot_AtomicType_prefix(tom_match1_1);
        String tom_match1_1_localPart = tom_get_slot_AtomicType_localPart(tom_match1_1);
        String tom_match1_1_uri = tom_get_slot_AtomicType_uri(tom_match1_1);
        // All three name parts must match for the flag to be set.
        if(tom_terms_equal_String("",tom_match1_1_prefix)) {
          if(tom_terms_equal_String("",tom_match1_1_localPart)) {
            if(tom_terms_equal_String("",tom_match1_1_uri)) {
              tom_match1_tom_anti_constraints_status=true;
            }
          }
        }
      }
      if(tom_is_fun_sym_FunctionCall(tom_match1_1)) {
        Expression tom_match1_1_name = tom_get_slot_FunctionCall_name(tom_match1_1);
        ExpressionList  tom_match1_1_args = tom_get_slot_FunctionCall_args(tom_match1_1);
        Expression tom_e = tom_match1_1_name;
        ExpressionList  tom_el = tom_match1_1_args;
        tom_match1_tom_anti_constraints_status=true;
      }

      if(tom_is_fun_sym_FnPosition(tom_match1_1)) {
        
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_IntersectExceptExpr(tom_match1_1)) {
        
        Expression tom_match1_1_leftHandSide = tom_get_slot_IntersectExceptExpr_leftHandSide(tom_match1_1);
        int tom_match1_1_operator = tom_get_slot_IntersectExceptExpr_operator(tom_match1_1);
        Expression tom_match1_1_rightHandSide = tom_get_slot_IntersectExceptExpr_rightHandSide(tom_match1_1);
        Expression tom_e = tom_match1_1_leftHandSide;
        if(tom_terms_equal_int(0,tom_match1_1_operator)) {
          Expression tom_f = tom_match1_1_rightHandSide;
          tom_match1_tom_anti_constraints_status=true;
        }
      }
      if(tom_is_fun_sym_TreatExpr(tom_match1_1)) {
    	  
          Expression tom_match1_1_expression = tom_get_slot_TreatExpr_expression(tom_match1_1);
          Expression tom_match1_1_sequenceType = tom_get_slot_TreatExpr_sequenceType(tom_match1_1);
          Expression tom_e = tom_match1_1_expression;
          Expression tom_f = tom_match1_1_sequenceType;
          tom_match1_tom_anti_constraints_status=true;
       }
     
      if(tom_is_fun_sym_TypeswitchExpr(tom_match1_1)) {
        Expression tom_match1_1_typeswitchExpression = tom_get_slot_TypeswitchExpr_typeswitchExpression(tom_match1_1);
        ExpressionList  tom_match1_1_caseClauses = tom_get_slot_TypeswitchExpr_caseClauses(tom_match1_1);
        Expression tom_match1_1_defaultVarName = tom_get_slot_TypeswitchExpr_defaultVarName(tom_match1_1);
        Expression tom_match1_1_defaultReturnExpression = tom_get_slot_TypeswitchExpr_defaultReturnExpression(tom_match1_1);
        Expression tom_e = tom_match1_1_typeswitchExpression;
        ExpressionList  tom_el = tom_match1_1_caseClauses;
        Expression tom_f = tom_match1_1_defaultVarName;
        Expression tom_g = tom_match1_1_defaultReturnExpression;
        
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_ContextItemFunctionCall(tom_match1_1)) {
        ExpressionList  tom_match1_1_args = tom_get_slot_ContextItemFunctionCall_args(tom_match1_1);
        ExpressionList  tom_el = tom_match1_1_args;
        tom_match1_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_CaseClause(tom_match1_1)) {
        Expression tom_match1_1_varName = tom_get_slot_CaseClause_varName(tom_match1_1);
        Expression tom_match1_1_sequenceType = tom_get_slot_CaseClause_sequenceType(tom_match1_1);
        Expression tom_match1_1_returnExpression = tom_get_slot_CaseClause_returnExpression(tom_match1_1);
        Expression tom_e = tom_match1_1_varName;
        Expression tom_f = tom_match1_1_sequenceType;
        Expression tom_g = tom_match1_1_returnExpression;
        tom_match1_tom_anti_constraints_status=true;
      }
    }
    // Same guard for the list form; only NullExpressionList is referenced.
    if(null instanceof ExpressionList) {
      ExpressionList tom_match2_1 = (ExpressionList)null;
      boolean tom_match2_tom_anti_constraints_status=false;
      if(tom_is_fun_sym_NullExpressionList(tom_match2_1)) {
        tom_match2_tom_anti_constraints_status=true;
      }
    }

    // Each builder is referenced here once, with null for objects and 0 for int codes.
    tom_make_QName(null,null,null);
    tom_make_AnyItemType();
    tom_make_Attribute(null,null);
    tom_make_CaseClause(null,null,null);
    tom_make_CastableExpr(null,null);
    tom_make_CastExpr(null,null);
    tom_make_CompAttrConstructor(null,null);
    tom_make_CompAttrConstructor2(null,null,null);
    tom_make_CompCommentConstructor(null);
    tom_make_CompDocConstructor(null);
    tom_make_CompElemConstructor(null,null);
    tom_make_CompElemConstructor2(null,null,null);
    tom_make_CompNCName(null);
    tom_make_CompPIConstructor(null,null);
    tom_make_CompTextConstructor(null);
    tom_make_ContextItemExpr();
    tom_make_DirCommentConstructor(null);
    tom_make_DirElemConstructor(null,null,null);
    tom_make_DirElemConstructor2(null,null,null,null);
    tom_make_DirPIConstructor(null,null);
    tom_make_IfExpr(null,null,null);
    tom_make_InstanceofExpr(null,null);
    tom_make_AnyKindTest();
    tom_make_AttributeTest(null,null);
    tom_make_CommentTest();
    tom_make_DocumentTest(null);
    tom_make_ElementTest(null,null,0);
    tom_make_PITest(null);
    tom_make_TextTest();
    tom_make_AdditiveExpr(null,0,null);
    tom_make_ComparisonExpr(null,0,null);
    tom_make_IntersectExceptExpr(null,0,null);
    tom_make_MultiplicativeExpr(null,0,null);
    tom_make_OrExpr(null,null);
    tom_make_RangeExpr(null,null);
    tom_make_UnionExpr(null,null);
    tom_make_MainModule(null,null,null);
    tom_make_NameTest(null);
    tom_make_AttributeValue(0,null);
    tom_make_FunctionDecl(null,null,null,null);
    tom_make_FilterExpr(null,null);
    tom_make_OrderSpec(null,0,0,null);
    tom_make_Param(null,null);
    tom_make_AttrCharContent(0,null);
    tom_make_ElementCharContent(null);
    
    tom_make_Expr(null);
    tom_make_EmptyExpr();
    
    tom_make_OrderByClause(0,null);
    tom_make_QuantifiedExpr(0,null,null);
    tom_make_TypeswitchExpr(null,null,null,null);
    tom_make_SequenceType(0,null);
    tom_make_SingleType(null,0);
    tom_make_TreatExpr(null,null);
    tom_make_UnaryExpr(0,null);
    tom_make_VarDecl(0,null,null,null);
    tom_make_AxisStep(0,null,null);
    tom_make_PathExpr(null);
    tom_make_FLWORExpr(null,null,null,null);
    tom_make_VarName(null);
    tom_make_DeclVarName(null);
    
    tom_make_ForVar(null,null);
    tom_make_ForVarUntyped(null,null);
    tom_make_LetVar(null,null);
    tom_make_LetVarUntyped(null,null);
    tom_make_AndExpr(null,null);
    tom_make_Literal(0,null);
    tom_make_LiteralInteger(null);
    tom_make_LiteralString(null);
    tom_make_FunctionCall(null,null);
    tom_make_FnAvg(null);
    tom_make_FnMin(null);
    tom_make_FnMax(null);
    tom_make_FnTrue();
    tom_make_FnFalse();
    tom_make_FnNot(null);
    tom_make_FnBoolean(null);
    tom_make_FnCount(null);
    tom_make_FnConcat(null,null);
    tom_make_FnContains(null,null);
    tom_make_FnDistinctValues(null);
    tom_make_FnData(null);
    tom_make_FnEmpty(null);
    tom_make_FnExists(null);
    tom_make_FnLast();
    tom_make_XsString(null);
    tom_make_XsDouble(null);
    tom_make_PathExpr(null);
    tom_make_FnSubStringAfter(null,null);
    tom_make_FnSubStringBefore(null,null);
    tom_make_FnStringLength(null);
    tom_make_FnNamespaceURI(null);
    tom_make_FnName(null);
    tom_make_FnNodeName(null);
    tom_make_FnQName(null,null);
    tom_make_FnLocalName(null);
    tom_make_FnRoot(null);
    tom_make_XsUntypedAtomic(null);
    tom_make_FnStringJoin(null,null);
    tom_make_FnPosition();
    tom_make_AtomicType(null,null,null);
  }

  /**
   * Any LITERAL whose characters are exactly "1" matches, whatever its literal type. So a string
   * literal "1" matches as well as the integer 1, while "01" or "1.0" does not.
   */
  protected boolean tom_is_fun_sym_One(Expression t) {
    return (t!= null) && t.getExpressionKind()==Expression.LITERAL && "1".equals(((Literal)t).getCharacters());
  }
  
  /**
   * Makes the static classifier available as an instance-method matcher alongside the other
   * symbols.
   */
  protected boolean tom_is_fun_sym_XQMInputFunction(Expression t) {
	   return isXQMInputFunction(t);
  }
  
  /**
   * No null guard, so t must be non-null, unlike the other kind tests.
   */
  protected boolean tom_is_fun_sym_NoVarName(Expression t) {
    return t.getExpressionKind()!=Expression.VAR_NAME;
  }
  
  /**
   * Null gives false, so a missing expression is not reported as non-simple.
   */
  protected boolean tom_is_fun_sym_NoXQMSimpleExpression(Expression t) {
	return t != null && !isXQMSimpleExpression(t);
  }
  
  /**
   * Decides by the final step. A path defers to its last step; an AxisStep is accepted only for
   * five axis codes; every other expression, including a path with no steps, yields true. Example:
   * for steps [s1, s2] the loop reaches s2, whose tail is empty, and recurses on it. If s2 is an
   * AxisStep with axis 1100 the answer is true; any code outside 1100 to 1104 gives false.
   */
  protected boolean isForwardDocumentOrder(Expression expression) {
    // Enforced only when assertions are enabled; see the fallback at the end.
    assert expression!=null;
    if (expression instanceof Expression) {
      Expression tom_match3_1 = expression;
      boolean tom_match3_tom_anti_constraints_status=false;
      if(tom_is_fun_sym_PathExpr(tom_match3_1)) {
        ExpressionList  tom_match3_1_steps = tom_get_slot_PathExpr_steps(tom_match3_1);
        if(tom_is_fun_sym_ExpressionList(tom_match3_1_steps)) {
          ExpressionList  tom_match3_1_steps_list1 = tom_match3_1_steps;
          ExpressionList  tom_match3_1_steps_begin1 = tom_match3_1_steps_list1;
          ExpressionList  tom_match3_1_steps_end1 = tom_match3_1_steps_list1;
          // end walks the list one tail at a time. list1 becomes the remainder after the current
          // head, and an empty remainder marks the last step.
          while(!tom_is_empty_ExpressionList_jtExpressionList(tom_match3_1_steps_end1)) {
            tom_match3_1_steps_list1=tom_match3_1_steps_end1;
            Expression tom_lastStep = tom_get_head_ExpressionList_jtExpressionList(tom_match3_1_steps_list1);
            tom_match3_1_steps_list1=tom_get_tail_ExpressionList_jtExpressionList(tom_match3_1_steps_list1);
            if(tom_is_empty_ExpressionList_jtExpressionList(tom_match3_1_steps_list1)) {
              tom_match3_tom_anti_constraints_status=true;
              if(tom_match3_tom_anti_constraints_status) {
                {{if ( true ) return isForwardDocumentOrder(tom_lastStep);}}
              }

            }
            tom_match3_1_steps_end1=tom_get_tail_ExpressionList_jtExpressionList(tom_match3_1_steps_end1);
          }
          // Reached only when the path has no steps, since a non-empty path always returns from
          // inside the loop.
          tom_match3_1_steps_list1=tom_match3_1_steps_begin1;
        }
      }
      // A PathExpr node fails this test, so an empty path falls through to the unconditional true
      // below.
      if(tom_is_fun_sym_AxisStep(tom_match3_1)) {
        int tom_match3_1_axis = tom_get_slot_AxisStep_axis(tom_match3_1);
        Expression tom_match3_1_nodeTest = tom_get_slot_AxisStep_nodeTest(tom_match3_1);
        ExpressionList  tom_match3_1_predicates = tom_get_slot_AxisStep_predicates(tom_match3_1);
        {
          {
            int tom_axis = tom_match3_1_axis;
            tom_match3_tom_anti_constraints_status=true;
            if(tom_match3_tom_anti_constraints_status) {
              {{if ( true ) {
                int axisKind = tom_axis;
                // The axis is compared as a raw int; neither the node test nor the predicates
                // affect the result.
                return (axisKind == 1102) ||
                       (axisKind == 1100) ||
                       (axisKind == 1101) ||
                       (axisKind == 1104) ||
                       (axisKind == 1103);
              }}}
            }
  
          }
          
        }
      }
      // Catch-all: any expression that is neither a path nor an axis step counts as forward
      // document order.
      if(true) {
        tom_match3_tom_anti_constraints_status=true;
        if(tom_match3_tom_anti_constraints_status) {
          {{if ( true ) return true;}}
        }

      }
    }
    // Reached only for a null argument with assertions disabled, since every non-null Expression
    // passes the instanceof check; the result is then true.
    assert false;
    return true;
  }
  
  /**
   * An input function is one of three things. It can be a built-in call whose code is one of the
   * nine listed codes. It can be a call with code -1 that is native and statically typed as a
   * node. It can be a variable that ExprUtil reports as an external node variable or an ElleFen
   * context item. Everything else, including null, gives false.
   */
  static boolean isXQMInputFunction(Expression expression) {
			  	  
	{
		
		if(expression== null) {
			
			return false;
		}
		
		if(expression.getExpressionKind()==Expression.FUNCTION_CALL) {
		  
		   FunctionCall fc = (FunctionCall) expression;
		   
		   switch(fc.getBuiltInFunction()) {
		   case BuiltInFunctions.ELLEFEN_HTTP_DELETE:
		   case BuiltInFunctions.ELLEFEN_HTTP_GET:
		   case BuiltInFunctions.ELLEFEN_HTTP_HEAD:
		   case BuiltInFunctions.ELLEFEN_HTTP_OPTIONS:
		   case BuiltInFunctions.ELLEFEN_HTTP_POST:
		   case BuiltInFunctions.ELLEFEN_HTTP_PUT:
		   case BuiltInFunctions.ELLEFEN_HTTP_TRACE:
		   case BuiltInFunctions.FN_COLLECTION:
		   case BuiltInFunctions.FN_DOC:
		     
			 return true;
		   // Calls with built-in code -1 are accepted only when isNative() holds and
		   // getXQTypeOrNone() reports a node type.
		   case -1:
			 if(fc.isNative() && fc.getXQTypeOrNone().isNode()) {
			   return true;
			 } else {
			   return false;
			 }
		   default:
		     return false;
		    }
		} else {
		  // A non-call expression can qualify only as a variable reference; every other kind falls
		  // through to false.
		  if(expression.getExpressionKind()==Expression.VAR_NAME) {
	    	 if(ExprUtil.isExtVarNodeType((VarName)expression) || ExprUtil.isElleFenContextItem((VarName)expression)) {
	    	   return true;
	    	 }
	        return false;
		  }
    	} 
		return false;
		
	}
  }
	  
  /**
   * Null and non-call expressions give false; calls are decided by isSQLUpdate() through
   * XQMSQLUpdateFunction.
   */
  static boolean isXQMSQLUpdateFunction(Expression expression) {
		  
	  if(expression== null) {
		  return false;
	  }
		
	  if(expression.getExpressionKind()==Expression.FUNCTION_CALL){
	    return XQMSQLUpdateFunction((FunctionCall)expression);
	  }
		  
	  return false;
  }
	  
  static boolean XQMSQLUpdateFunction(FunctionCall fc) {
		  
	  if(fc== null) {
		  return false;
	  }
		  
	  return fc.isSQLUpdate();
		 
 }
	  
 /**
  * Checks whether an argument can feed the built-in with code bi. Any variable reference qualifies
  * whatever bi is, and a literal qualifies only for the nine input-function codes and only if it
  * is a string literal. Example: bi=FN_DOC with a string literal gives true; bi=FN_COUNT with the
  * same literal gives false.
  */
 static boolean isXQMInputFunctionArgument(int bi,Expression argument) {
	  	  			  	  
	 if(argument== null) {
			
		 return false;
	 }
	 
	 switch(argument.getExpressionKind()) {
	 
	 case Expression.VAR_NAME:
	   return true;
	   
	 case Expression.LITERAL:
	   if(bi == BuiltInFunctions.FN_DOC || bi == BuiltInFunctions.FN_COLLECTION
	      || bi == BuiltInFunctions.ELLEFEN_HTTP_DELETE ||  bi == BuiltInFunctions.ELLEFEN_HTTP_GET
	      || bi == BuiltInFunctions.ELLEFEN_HTTP_HEAD || bi == BuiltInFunctions.ELLEFEN_HTTP_OPTIONS
	      || bi == BuiltInFunctions.ELLEFEN_HTTP_PUT || bi == BuiltInFunctions.ELLEFEN_HTTP_POST
	      || bi == BuiltInFunctions.ELLEFEN_HTTP_TRACE)
	   {
		   return ((Literal)argument).isString();
	    } else {
	     return false;
	   }
	   
	 default:
	   return false;
	 }
  }
  
  /**
   * Transform, window clause, if, FLWOR and quantified expressions are always algebra expressions.
   * A sequence Expr is one unless ExprUtil.isLiteralOrSequenceOfLiterals accepts it, and a path is
   * one only when its first step is an input function. Null and every other kind give false.
   */
  static boolean isXQMAlgebraExpression(Expression expression) {    
   	  
	    if(expression== null) {
	  	    
	  	  return false;
	   }
	   
	  switch(expression.getExpressionKind()) {
	   
	   case Expression.TRANSFORM_EXPR:
		 return true;
	   case Expression.WINDOW_CLAUSE:
		 return true;
	   case Expression.IF_EXPR:
		 return true;
	   case Expression.FLWOR_EXPR:
		 return  true;
	   case Expression.EXPR:
	     if (!ExprUtil.isLiteralOrSequenceOfLiterals(expression)) {
	      return true;  
	     } else {
	       return false; 
	     }	
	     
	   case Expression.QUANTIFIED_EXPR:
		 return  true;
	   case Expression.PATH_EXPR:
		   // Assumes the path has at least one step.
		   Expression step0 = ((PathExpr)expression).getSteps().get(0);
		   return isXQMInputFunction(step0);
		 		 
	   default:
	     return false;
	  }
		
	}
  
  /**
   * Simple expressions are the listed operator, test, step and literal kinds, plus the following.
   * Variables qualify unless external node variables or ElleFen context items; calls qualify
   * unless they are input functions; an Expr qualifies only when ExprUtil accepts it as literals.
   * A path qualifies if its first step is an axis step or variable and the same ExprUtil checks
   * pass, and a filter qualifies if its base is a variable. Null and all other kinds give false.
   */
  static boolean isXQMSimpleExpression(Expression expression) {    
		 
	     if(expression== null) {
				
		    return false;
		 }
		 
		  switch(expression.getExpressionKind()) {
		   
			case Expression.ADDITIVE_EXPR:
			case Expression.AND_EXPR:
			case Expression.ANY_KIND_TEST:
			case Expression.ATTRIBUTE_TEST:
			case Expression.AXIS_STEP:
			case Expression.CAST_EXPR:
			case Expression.CASTABLE_EXPR:
			case Expression.COMMENT_TEST:
			case Expression.COMPARISON_EXPR:
			case Expression.CONTEXT_ITEM_EXPR:
			case Expression.DOCUMENT_TEST:
			case Expression.ELEMENT_TEST:
			case Expression.INSTANCEOF_EXPR:
			case Expression.INTERSECT_EXCEPT_EXPR:
			case Expression.MULTIPLICATIVE_EXPR:
			case Expression.NAME_TEST:
			case Expression.OR_EXPR:
			case Expression.PI_TEST:
			case Expression.RANGE_EXPR:
			case Expression.TEXT_TEST:
			case Expression.TREAT_EXPR:
			case Expression.UNARY_EXPR:
			case Expression.UNION_EXPR:
			case Expression.LITERAL:
				return true;
			case Expression.VAR_NAME:
				return !ExprUtil.isExtVarNodeType(expression) && !ExprUtil.isElleFenContextItem(expression);
			case Expression.FUNCTION_CALL:
				// The cast is only static typing; isXQMInputFunction reads the kind again.
				return !isXQMInputFunction((FunctionCall)expression);
			case Expression.EXPR:
				if (ExprUtil.isLiteralOrSequenceOfLiterals(expression)) {
					return true;
				}
				// Not a literal sequence, so control leaves the switch and reaches the final
				// false.
				break;

			case Expression.PATH_EXPR:
				Expression step0 = ((PathExpr)expression).getSteps().get(0);
				switch(step0.getExpressionKind()) {
				
				case Expression.AXIS_STEP:
				case Expression.VAR_NAME:
					// The ExprUtil checks receive the whole path expression, not step0.
					return !ExprUtil.isExtVarNodeType(expression) && !ExprUtil.isElleFenContextItem(expression);
				default:
					return false;
				}
			case Expression.FILTER_EXPR:
				// Only the filtered base is examined; the predicates are not checked.
				return ((FilterExpr)expression).getExpression().getExpressionKind()==Expression.VAR_NAME;
			}
			return false;
	 		 
	}
  
  /**
   * Constructor items are variable and literal content, computed and direct constructor nodes, and
   * any Expr sequence; isNestedInXQMConstructor uses this test while walking upward.
   */
  static boolean isXQMConstructorItem(Expression expression) {
	   
	 if(expression== null) {
			
	  	return false;
	 }
	 
	 if(isXQMConstructorContent(expression) || isXQMCompConstructor(expression) || isXQMDirConstructor(expression) ||
	    expression.getExpressionKind()==Expression.EXPR) 
	 { 
	    return true;
	  } else {
	    return false;
	  }
		
  }
  
  /**
   * Accepted name forms for a constructor are literal, variable reference or QName; names computed
   * from any other kind of expression are rejected.
   */
  static boolean isXQMConstructorName(Expression expression) {
	   
	 if(expression== null) {
			
		  return false;
	 }
	 
	 switch(expression.getExpressionKind()) {
		    
		   case Expression.LITERAL:
		   case Expression.VAR_NAME:
		   case Expression.QNAME:
			   return (true);
		   default:
			  return false; 
		  }
  }
  
  /**
   * Content counts only as a variable or a literal. A nested constructor fails this test but is
   * still a constructor item through the other checks.
   */
  static boolean isXQMConstructorContent(Expression expression) {
	   
	 if(expression== null) {
			
	   return false;
	 }
	 
	  switch(expression.getExpressionKind()) {
		    
		   case Expression.VAR_NAME:
		   case Expression.LITERAL: 	
			  return (true);
		   default:
			  return false; 
		  }
  }
  
  static boolean isXQMCompConstructor(Expression expression) {
	   
	 if(expression== null) {
			
	   return false;
	 }

	 switch(expression.getExpressionKind()) {
		    
		   case Expression.COMP_ATTR_CONSTRUCTOR:	
		   case Expression.COMP_COMMENT_CONSTRUCTOR:
		   case Expression.COMP_DOC_CONSTRUCTOR:
		   case Expression.COMP_ELEM_CONSTRUCTOR:
		   case Expression.COMP_TEXT_CONSTRUCTOR:
		   case Expression.COMP_PI_CONSTRUCTOR:	  
			  return (true);
		   default:
			  return false; 
		 }
  }
  
  static boolean isXQMDirConstructor(Expression expression) {
	   
	 if(expression== null) {
			
	   return false;
	 }
	  
	 switch(expression.getExpressionKind()) {
		    
		   case Expression.DIR_COMMENT_CONSTRUCTOR:
		   case Expression.DIR_ELEM_CONSTRUCTOR:
		   case Expression.DIR_PI_CONSTRUCTOR:
			   return (true);
		   default:
			  return false; 
	  }

  }
  
  /**
   * Walks the parent chain. A parent that is not a constructor item ends the walk with false, the
   * first constructor item that is not an Expr ends it with true, and Expr parents are passed
   * through. Example: a literal inside an Expr inside a CompElemConstructor gives true. A literal
   * directly under a FLWOR gives false, and so does one whose parents are only Exprs up to the
   * root.
   */
  static boolean isNestedInXQMConstructor(Expression expression) {
    assert expression!=null; 
    
    Expression parent = expression.getParent();
    
    while(parent != null) {
      
        if (! isXQMConstructorItem(parent)) {
          return false;
        }    
        
        if (parent.getExpressionKind()!=Expression.EXPR) {
          //not in a construction sequence 
          return true;
        }
        parent = parent.getParent(); //continue appraisal at top level
    }
      
    // Ran out of parents: only Expr sequences enclosed the expression, with no constructor above
    // them.
    return false;
  
  }

  /**
   * Tests whether a path reads from an input function: its first step, unwrapped from a FilterExpr
   * if needed, goes to isXQMInputFunction. Example: a first step that filters an FN_COLLECTION
   * call gives true, while a first step that is an AxisStep gives false. The path must have at
   * least one step.
   */
  static boolean isXQMInputPathExpr(PathExpr expression) {
		  
			if(expression== null) {
				
				return false;
			}
			
			Expression step0 = expression.getSteps().get(0);
			Expression function;
			if(step0.getExpressionKind()==Expression.FILTER_EXPR) {
			  function = ((FilterExpr)step0).getExpression();
			}  else {
			  function = step0;
			}
			
			return isXQMInputFunction(function);
			
  }

 /**
  * Requires a numeric, non-node type whose getOccurrence code is 0 or 1; any other occurrence code
  * gives false.
  */
 static boolean isAtomicNumeric(XQType type) {
    assert type!=null;
    int occ = type.getOccurrence();
    return type.isNumeric() && !type.isNode() && (occ==0 || occ==1);
  }
  
  /**
   * Guarded like dummyTomMakeFunctionLoader: with assertions on it fails at entry, and null
   * instanceof is false, so the body is skipped. It references the four instance predicates
   * defined just above it.
   */
  private final void dummyTomMakeFunctionLoader3() {
    assert false; // must not be executed
    if(null instanceof Expression) {
      Expression tom_match4_1 = (Expression)null;
      boolean tom_match4_tom_anti_constraints_status=false;
      if(tom_is_fun_sym_XQMInputFunction(tom_match4_1)) {
        
        tom_match4_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_NoXQMSimpleExpression(tom_match4_1)) {
        tom_match4_tom_anti_constraints_status=true;
      }
      if(tom_is_fun_sym_One(tom_match4_1)) {
        tom_match4_tom_anti_constraints_status=true;
      }

      if(tom_is_fun_sym_NoVarName(tom_match4_1)) {
        tom_match4_tom_anti_constraints_status=true;
      }
    }

  }
 
  /**
   * The whole tree being rewritten. substituteAll replaces it when a pass returns a new root, and
   * subclasses can replace it through overrideRootExpr.
   */
  protected Expression rootExpr = null;
  
  /**
   * Set through exprChanged() when a rewrite happens and cleared on entry to substitute;
   * substituteAll keeps looping while it is true.
   */
  private boolean exprChanged = false;
  
  protected TomBaseSubstitutionVisitor() {
    super(false);
  }

  /**
   * Call after every rewrite that alters the tree; without it substituteAll stops after the
   * current pass.
   */
  protected void exprChanged() { exprChanged = true; }
  
  protected boolean hasExprChanged() { return exprChanged; }
  
  protected Expression getRootExpr() {
    return rootExpr;
  }
  
  /**
   * The replacement outlasts the pass only if the pass returns the same root object; a different
   * returned root overwrites it in substituteAll.
   */
  protected void overrideRootExpr(Expression rootExpr) {
    assert rootExpr != null;
    this.rootExpr = rootExpr;
  }
  

  /**
   * Rewrites to a fixed point. Each pass restores namespace defaults, rescopes the tree from
   * rootExpr and adopts any new root it returns, and passes repeat until one ends with exprChanged
   * false. namespaceContext must be non-null because restoreDefaults dereferences it.
   */
  public Expression substituteAll(NamespaceContext namespaceContext,Expression expression)
  throws XQueryException
  {
    rootExpr = expression;
    this.namespaceContext = namespaceContext;
    
    do { // repeat as long as the expression has changed
      // Resets the namespace context before every pass, so each pass starts from the context's
      // defaults.
      restoreDefaults();
      
      Expression before = rootExpr;
      // The comparison below is by reference, so an in-place rewrite keeps the same root object
      // while still setting exprChanged.
      Expression after = scopeNamespaces(namespaceContext, before);
      if (after != before) {
        rootExpr = after;
      }
    } while (exprChanged);
    
    return rootExpr;
  }
  
  @Override
  public Expression substitute(Expression expression) throws XQueryException {
    // Clearing the flag here means it records only rewrites made after this call began.
    exprChanged = false;

    // Parent-link consistency is checked before and after the rewrite, but only when assertions
    // are enabled.
    assert CheckParentsVisitor.checkExpression(expression, true); 
    expression = super.substitute(expression);
    assert CheckParentsVisitor.checkExpression(expression, true);
    
    return expression;
  }
  
  /**
   * Overridable hook called at the start of each pass; namespaceContext is the inherited field set
   * by substituteAll.
   */
  protected void restoreDefaults() throws XQueryException {
    namespaceContext.restoreDefaults();
  }
  
    
}
