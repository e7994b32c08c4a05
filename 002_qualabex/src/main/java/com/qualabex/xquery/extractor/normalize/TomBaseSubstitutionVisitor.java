package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AdditiveExpr;
import com.qualabex.xquery.expr.AllExpressionVisitor;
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
import com.qualabex.xquery.expr.SubstituteVisitor;
import com.qualabex.xquery.expr.TextTest;
import com.qualabex.xquery.expr.TreatExpr;
import com.qualabex.xquery.expr.TypeswitchExpr;
import com.qualabex.xquery.expr.UnaryExpr;
import com.qualabex.xquery.expr.UnionExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.expr.VersionDecl;
import com.qualabex.xquery.extractor.ExtractorPragma;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.Map;

/**
 * Instance state (changed, exprChanged, vng, staticContext, extractorPragma, the built-in prefix
 * and hookupVisitor) belongs to each object, and substituteAll resets changed at its start. Two
 * normalizations run through one instance at the same time would therefore share and overwrite
 * these flags. Every helper is protected or public, so a subclass can write its rewrite rules
 * against the predicates, getters and makers instead of the concrete node classes.
 */
public class TomBaseSubstitutionVisitor extends SubstituteVisitor {

  private static boolean cmpFunSym(Object l1, Object l2) {
    if (l1 == null && l2 == null) {
      return true;
    } else if (l1 == null || l2 == null) {
      return false;
    } else {
      return l1.equals(l2);
    }
  }

  /**
   * Inserts head at index 0 of list itself and returns that same object, not a copy. Example: list
   * [b, c] with head a becomes [a, b, c] in place, and anyone else holding list sees the change.
   * tom_cons_list_ExpressionList delegates here, so every cons mutates its tail argument.
   */
  private static ExpressionList addList(ExpressionList list, Expression head) {
    list.add(0, head);
    return list;
  }

  private final static Object EXPRESSION_SYMBOL =
    new String("E").intern();
  private final static Object EXPRESSION_LIST_SYMBOL =
    new String("L").intern();

  /**
   * The tom_terms_equal_ family compares a matched slot value with a fixed value. The int form is
   * a plain == on two primitives, so it cannot fail on any input.
   */
  protected boolean tom_terms_equal_int(int value, int subjectValue) {
    return value == subjectValue;
  }
  /**
   * value is the constant side and must be non-null, because equals is called on it; a null
   * subjectValue just gives false. The comparison is on text, so an integer literal written as 00
   * does not equal "0" even though both denote the same number, which matters to the extract
   * methods below.
   */
  protected boolean tom_terms_equal_String(String value, String subjectValue) {
    return value.equals(subjectValue);
  }
  /**
   * Unlike the String and list variants, a null on either side gives false instead of a
   * NullPointerException, and two nulls also count as unequal here.
   */
  protected boolean tom_terms_equal_jtExpression(Object value, Object subjectValue) {
    if (null == value || null == subjectValue) {
      return false;
    } else {
      return value.equals(subjectValue);
    }
  }
  /**
   * value must be non-null, since equals is called on it without a check.
   * tom_get_slice_ExpressionList uses this test to decide where a slice stops, so the meaning of
   * equals on ExpressionList decides slice boundaries.
   */
  protected boolean tom_terms_equal_jtExpressionList(Object value, Object subjectValue) {
    return value.equals(subjectValue);
  }
  /**
   * Same null handling as the expression variant: a null on either side, or on both, gives false.
   */
  protected boolean tom_terms_equal_jtMap(Object value, Object subjectValue) {
    if (null == value || null == subjectValue) {
      return false;
    } else {
      return value.equals(subjectValue);
    }
  }
  /**
   * Any non-null list passes, because the parameter is already typed ExpressionList; a null list
   * fails because instanceof is false for null. The extract methods open every list walk with this
   * test, so a missing variable list or argument list simply does not match.
   */
  protected boolean tom_is_fun_sym_ExpressionList(ExpressionList subject) {
    return subject instanceof ExpressionList;
  }
  /**
   * Reads element 0 with no emptiness check. Every list walk in this class first confirms the list
   * is non-empty with tom_is_empty_ExpressionList_jtExpressionList before taking the head.
   */
  protected Expression tom_get_head_ExpressionList_jtExpressionList(ExpressionList subject) {
    return subject.get(0);
  }
  /**
   * Returns subList(1, size) of the same list. For [a, b, c] this is [b, c], and for a one-element
   * list it is empty, which the extract methods use to require that a list holds exactly one
   * entry.
   */
  protected ExpressionList tom_get_tail_ExpressionList_jtExpressionList(ExpressionList subject) {
    return subject.subList(1, subject.size());
  }
  protected boolean tom_is_empty_ExpressionList_jtExpressionList(ExpressionList subject) {
    return subject.isEmpty();
  }
  /**
   * Always a new DefaultExpressionList, so a cons onto it never touches a list that belongs to the
   * tree.
   */
  protected ExpressionList tom_empty_list_ExpressionList() {
    return new DefaultExpressionList();
  }
  /**
   * Delegates to addList, so subject gains term at its front and the same subject object is
   * returned.
   */
  protected ExpressionList tom_cons_list_ExpressionList(Expression term, ExpressionList subject) {
    return addList(subject, term);
  }
  /**
   * Builds subject followed by term by recursing over the head and tail of subject. An empty
   * subject returns term unchanged and an empty term returns subject unchanged. Otherwise the
   * heads of subject are consed onto term from the last one to the first, so term itself is
   * modified and returned. Example: subject [a, b], term [c]: the inner call on [b] sees an empty
   * tail and yields [b, c], then a is consed, giving [a, b, c] in the term object.
   */
  protected ExpressionList tom_append_list_ExpressionList(ExpressionList subject, ExpressionList term) {
    if (tom_is_empty_ExpressionList_jtExpressionList(subject)) {
      return term;
    } else if (tom_is_empty_ExpressionList_jtExpressionList(term)) {
      return subject;
    } else if (tom_is_empty_ExpressionList_jtExpressionList(tom_get_tail_ExpressionList_jtExpressionList(subject))) {
      return tom_cons_list_ExpressionList(tom_get_head_ExpressionList_jtExpressionList(subject), term);
    } else {
      return tom_cons_list_ExpressionList(tom_get_head_ExpressionList_jtExpressionList(subject),
          tom_append_list_ExpressionList(tom_get_tail_ExpressionList_jtExpressionList(subject), term));
    }
  }
  /**
   * Collects the elements of begin that lie before end, where end must be one of the tails reached
   * by repeatedly taking tom_get_tail of begin. The first tail equal to end ends the recursion
   * with a fresh empty list, and the heads are consed on the way back out. Example: begin [a, b,
   * c], end [c]: a and b are collected, the tail [c] equals end, and the result is [a, b].
   */
  protected ExpressionList tom_get_slice_ExpressionList(ExpressionList begin, ExpressionList end) {
    if (tom_terms_equal_jtExpressionList(begin, end)) {
      return tom_empty_list_ExpressionList();
    } else {
      return tom_cons_list_ExpressionList(tom_get_head_ExpressionList_jtExpressionList(begin),
          tom_get_slice_ExpressionList(tom_get_tail_ExpressionList_jtExpressionList(begin), end));
    }
  }
  /**
   * Matches an absent node: true exactly when the slot value is null, so optional children such as
   * a missing where clause can be matched as empty.
   */
  protected boolean tom_is_fun_sym_NullExpr(Expression subject) {
    return subject == null;
  }
  /**
   * List counterpart of the null test: true only for a null list, never for an empty one.
   */
  protected boolean tom_is_fun_sym_NullExpressionList(ExpressionList subject) {
    return subject == null;
  }
  /**
   * Predicates of this form are null-safe: a null subject fails the first conjunct, so
   * getExpressionKind is never called on it and patterns can be tried on absent slots without a
   * separate null test.
   */
  protected boolean tom_is_fun_sym_QName(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.QNAME;
  }
  /**
   * Builds a fresh QName from prefix, local part and namespace URI, in that argument order.
   */
  protected Expression tom_make_QName(String prefix, String localPart, String uri) {
    return new QName(prefix, localPart, uri);
  }
  /**
   * Slot getters like this one cast without checking, so they are only valid after the matching
   * tom_is_fun_sym_ predicate returned true; on another node kind the cast throws
   * ClassCastException.
   */
  protected String tom_get_slot_QName_prefix(Expression subject) {
    QName qn = (QName) subject; return qn.getPrefix();
  }
  protected String tom_get_slot_QName_localPart(Expression subject) {
    QName qn = (QName) subject; return qn.getLocalPart();
  }
  protected String tom_get_slot_QName_uri(Expression subject) {
    QName qn = (QName) subject; return qn.getNamespaceURI();
  }
  protected Expression tom_make_AnyItemType() {
    return new AnyItemType();
  }
  /**
   * Same kind test as the other predicates, keyed on ATOMIC_TYPE.
   */
  protected boolean tom_is_fun_sym_AtomicType(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.ATOMIC_TYPE;
  }
  /**
   * Wraps a new QName built from the three strings; the AtomicType getters below read the parts
   * back through getName.
   */
  protected Expression tom_make_AtomicType(String prefix, String localPart, String uri) {
    return new AtomicType(new QName(prefix, localPart, uri));
  }
  /**
   * Reads through getName, so an AtomicType whose name is null would fail here rather than return
   * null.
   */
  protected String tom_get_slot_AtomicType_prefix(Expression subject) {
    AtomicType at = (AtomicType) subject; QName qn = at.getName(); return qn.getPrefix();
  }
  protected String tom_get_slot_AtomicType_localPart(Expression subject) {
    AtomicType at = (AtomicType) subject; QName qn = at.getName(); return qn.getLocalPart();
  }
  protected String tom_get_slot_AtomicType_uri(Expression subject) {
    AtomicType at = (AtomicType) subject; QName qn = at.getName(); return qn.getNamespaceURI();
  }
  protected boolean tom_is_fun_sym_Attribute(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.ATTRIBUTE;
  }
  /**
   * Makers cast their arguments to the concrete slot types, here QName and AttributeValue, so
   * passing a node of another kind fails at construction with ClassCastException instead of later
   * in the tree.
   */
  protected Expression tom_make_Attribute(Expression name, Expression value) {
    return new Attribute((QName) name, (AttributeValue) value);
  }
  protected Expression tom_get_slot_Attribute_name(Expression subject) {
    Attribute a = (Attribute) subject; return a.getName();
  }
  protected Expression tom_get_slot_Attribute_value(Expression subject) {
    Attribute a = (Attribute) subject; return a.getValue();
  }
  protected boolean tom_is_fun_sym_CaseClause(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.CASE_CLAUSE;
  }
  /**
   * varName must be a VarName and sequenceType a SequenceType; returnExpression may be any
   * expression.
   */
  protected Expression tom_make_CaseClause(Expression varName, Expression sequenceType, Expression returnExpression) {
    return new CaseClause((VarName) varName, (SequenceType) sequenceType, returnExpression);
  }
  protected Expression tom_get_slot_CaseClause_varName(Expression subject) {
    CaseClause cc = (CaseClause) subject; return cc.getVarName();
  }
  protected Expression tom_get_slot_CaseClause_sequenceType(Expression subject) {
    CaseClause cc = (CaseClause) subject; return cc.getSequenceType();
  }
  protected Expression tom_get_slot_CaseClause_returnExpression(Expression subject) {
    CaseClause cc = (CaseClause) subject; return cc.getReturnExpression();
  }
  protected boolean tom_is_fun_sym_CastableExpr(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.CASTABLE_EXPR;
  }
  /**
   * singleType is cast to SingleType; CastExpr below uses the same layout of an operand expression
   * plus a single type.
   */
  protected Expression tom_make_CastableExpr(Expression expression, Expression singleType) {
    return new CastableExpr(expression, (SingleType) singleType);
  }
  protected Expression tom_get_slot_CastableExpr_expression(Expression subject) {
    CastableExpr ce = (CastableExpr) subject; return ce.getExpression();
  }
  protected Expression tom_get_slot_CastableExpr_singleType(Expression subject) {
    CastableExpr ce = (CastableExpr) subject; return ce.getSingleType();
  }
  protected boolean tom_is_fun_sym_CastExpr(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.CAST_EXPR;
  }
  protected Expression tom_make_CastExpr(Expression expression, Expression singleType) {
    return new CastExpr(expression, (SingleType) singleType);
  }
  protected Expression tom_get_slot_CastExpr_expression(Expression subject) {
    CastExpr ce = (CastExpr) subject; return ce.getExpression();
  }
  protected Expression tom_get_slot_CastExpr_singleType(Expression subject) {
    CastExpr ce = (CastExpr) subject; return ce.getSingleType();
  }
  protected boolean tom_is_fun_sym_CompAttrConstructor(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.COMP_ATTR_CONSTRUCTOR;
  }
  /**
   * Builds a computed attribute with no namespace map; tom_make_CompAttrConstructor2 passes one.
   */
  protected Expression tom_make_CompAttrConstructor(Expression name, Expression expression) {
    return new CompAttrConstructor((QName) name, expression);
  }
  protected Expression tom_get_slot_CompAttrConstructor_name(Expression subject) {
    // Returns the attribute name; extractNullableCol relies on it being a QName when it checks the
    // namespace URI.
    CompAttrConstructor cac = (CompAttrConstructor) subject; return cac.getName();
  }
  protected Expression tom_get_slot_CompAttrConstructor_expression(Expression subject) {
    CompAttrConstructor cac = (CompAttrConstructor) subject; return cac.getExpression();
  }
  /**
   * Variant that also hands a namespace context map to the constructor; both variants share the
   * COMP_ATTR_CONSTRUCTOR predicate and getters.
   */
  protected Expression tom_make_CompAttrConstructor2(Expression name, Expression expression, Map nscontext) {
    return new CompAttrConstructor((QName) name, expression, nscontext);
  }

  protected boolean tom_is_fun_sym_CompCommentConstructor(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.COMP_COMMENT_CONSTRUCTOR;
  }
  protected Expression tom_make_CompCommentConstructor(Expression expression) {
    return new CompCommentConstructor(expression);
  }
  protected Expression tom_get_slot_CompCommentConstructor_expression(Expression subject) {
    CompCommentConstructor ccc = (CompCommentConstructor) subject; return ccc.getExpression();
  }
  protected boolean tom_is_fun_sym_CompDocConstructor(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.COMP_DOC_CONSTRUCTOR;
  }
  protected Expression tom_make_CompDocConstructor(Expression expression) {
    return new CompDocConstructor(expression);
  }
  protected Expression tom_get_slot_CompDocConstructor_expression(Expression subject) {
    CompDocConstructor cdc = (CompDocConstructor) subject; return cdc.getExpression();
  }
  protected boolean tom_is_fun_sym_CompElemConstructor(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR;
  }
  /**
   * name is passed through as a plain Expression, with no cast to QName, unlike the attribute
   * maker.
   */
  protected Expression tom_make_CompElemConstructor(Expression name, Expression expression) {
    return new CompElemConstructor(name, expression);
  }
  protected Expression tom_get_slot_CompElemConstructor_name(Expression subject) {
    CompElemConstructor cec = (CompElemConstructor) subject; return cec.getName();
  }
  protected Expression tom_get_slot_CompElemConstructor_expression(Expression subject) {
    CompElemConstructor cec = (CompElemConstructor) subject; return cec.getExpression();
  }
  /**
   * Same as tom_make_CompElemConstructor but with a namespace context map.
   */
  protected Expression tom_make_CompElemConstructor2(Expression name, Expression expression, Map nscontext) {
    return new CompElemConstructor(name, expression, nscontext);
  }

  protected Expression tom_make_CompNCName(String name) {
    return new CompNCName(name);
  }

  protected boolean tom_is_fun_sym_CompPIConstructor(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.COMP_PI_CONSTRUCTOR;
  }
  /**
   * The PI target is itself an expression here, read back with getPITarget.
   */
  protected Expression tom_make_CompPIConstructor(Expression target, Expression characters) {
    return new CompPIConstructor(target, characters);
  }
  protected Expression tom_get_slot_CompPIConstructor_target(Expression subject) {
    CompPIConstructor cpc = (CompPIConstructor) subject; return cpc.getPITarget();
  }
  protected Expression tom_get_slot_CompPIConstructor_characters(Expression subject) {
    CompPIConstructor cpc = (CompPIConstructor) subject; return cpc.getCharacters();
  }
  protected boolean tom_is_fun_sym_CompTextConstructor(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.COMP_TEXT_CONSTRUCTOR;
  }
  protected Expression tom_make_CompTextConstructor(Expression expression) {
    return new CompTextConstructor(expression);
  }
  protected Expression tom_get_slot_CompTextConstructor_expression(Expression subject) {
    CompTextConstructor ctc = (CompTextConstructor) subject; return ctc.getExpression();
  }
  /**
   * No getters exist for this shape because a context item expression has no children.
   */
  protected boolean tom_is_fun_sym_ContextItemExpr(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.CONTEXT_ITEM_EXPR;
  }
  protected Expression tom_make_ContextItemExpr() {
    return new ContextItemExpr();
  }
  protected Expression tom_make_DirCommentConstructor(String characters) {
    return new DirCommentConstructor(characters);
  }
  /**
   * Builds a direct element without a namespace map. Only the 2 variant has a predicate and
   * getters, all keyed on DIR_ELEM_CONSTRUCTOR, so a node built by either maker matches
   * tom_is_fun_sym_DirElemConstructor2.
   */
  protected Expression tom_make_DirElemConstructor(Expression name, ExpressionList attributes, ExpressionList content) {
    return new DirElemConstructor((QName) name, attributes, content);
  }
  protected boolean tom_is_fun_sym_DirElemConstructor2(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.DIR_ELEM_CONSTRUCTOR;
  }
  /**
   * Direct element maker that also stores the namespace context map returned later by
   * tom_get_slot_DirElemConstructor2_nscontext.
   */
  protected Expression tom_make_DirElemConstructor2(Expression name, ExpressionList attributes, ExpressionList content, Map nscontext) {
    return new DirElemConstructor((QName) name, attributes, content, nscontext);
  }
  protected Expression tom_get_slot_DirElemConstructor2_name(Expression subject) {
    DirElemConstructor dec2 = (DirElemConstructor) subject; return dec2.getName();
  }
  protected ExpressionList tom_get_slot_DirElemConstructor2_attributes(Expression subject) {
    DirElemConstructor dec2 = (DirElemConstructor) subject; return dec2.getAttributes();
  }
  protected ExpressionList tom_get_slot_DirElemConstructor2_content(Expression subject) {
    DirElemConstructor dec2 = (DirElemConstructor) subject; return dec2.getContent();
  }
  /**
   * Returns the map exactly as getNsContext hands it over; whether it is shared with the node is
   * up to DirElemConstructor.
   */
  protected Map tom_get_slot_DirElemConstructor2_nscontext(Expression subject) {
    DirElemConstructor dec2 = (DirElemConstructor) subject; return dec2.getNsContext();
  }
  protected Expression tom_make_DirPIConstructor(String target, String characters) {
    return new DirPIConstructor(target, characters);
  }
  protected boolean tom_is_fun_sym_IfExpr(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.IF_EXPR;
  }
  /**
   * All three branches are required children of the new IfExpr and are passed in the order
   * condition, then, else.
   */
  protected Expression tom_make_IfExpr(Expression ifExpression, Expression thenExpression, Expression elseExpression) {
    return new IfExpr(ifExpression, thenExpression, elseExpression);
  }
  protected Expression tom_get_slot_IfExpr_ifExpression(Expression subject) {
    IfExpr ie = (IfExpr) subject; return ie.getIfExpression();
  }
  protected Expression tom_get_slot_IfExpr_thenExpression(Expression subject) {
    IfExpr ie = (IfExpr) subject; return ie.getThenExpression();
  }
  protected Expression tom_get_slot_IfExpr_elseExpression(Expression subject) {
    IfExpr ie = (IfExpr) subject; return ie.getElseExpression();
  }
  protected boolean tom_is_fun_sym_InstanceofExpr(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.INSTANCEOF_EXPR;
  }
  /**
   * sequenceType is cast to SequenceType; TreatExpr below uses the same layout.
   */
  protected Expression tom_make_InstanceofExpr(Expression expression, Expression sequenceType) {
    return new InstanceofExpr(expression, (SequenceType) sequenceType);
  }
  protected Expression tom_get_slot_InstanceofExpr_expression(Expression subject) {
    InstanceofExpr ie = (InstanceofExpr) subject; return ie.getExpression();
  }
  protected Expression tom_get_slot_InstanceofExpr_sequenceType(Expression subject) {
    InstanceofExpr ie = (InstanceofExpr) subject; return ie.getSequenceType();
  }
  protected Expression tom_make_AnyKindTest() {
    return new AnyKindTest();
  }
  /**
   * Both names are cast to QName; either may be null if the constructor allows it, as the null
   * calls in the loader methods show.
   */
  protected Expression tom_make_AttributeTest(Expression attributeName, Expression typeName) {
    return new AttributeTest((QName) attributeName, (QName) typeName);
  }
  protected Expression tom_make_CommentTest() {
    return new CommentTest();
  }
  protected Expression tom_make_DocumentTest(Expression elementTest) {
    return new DocumentTest((ElementTest) elementTest);
  }
  /**
   * nilled is an int flag converted with == 1, so only 1 gives true and 0 or any other value such
   * as 2 gives false.
   */
  protected Expression tom_make_ElementTest(Expression elementName, Expression typeName, int nilled) {
    return new ElementTest((QName) elementName, (QName) typeName, nilled == 1);
  }
  protected Expression tom_make_PITest(String target) {
    return new PITest(target);
  }
  protected Expression tom_make_TextTest() {
    return new TextTest();
  }
  protected boolean tom_is_fun_sym_AdditiveExpr(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.ADDITIVE_EXPR;
  }
  /**
   * The operator is an int code passed through unchanged; the comparison, intersect/except and
   * multiplicative makers use the same three-argument layout.
   */
  protected Expression tom_make_AdditiveExpr(Expression leftHandSide, int operator, Expression rightHandSide) {
    return new AdditiveExpr(leftHandSide, operator, rightHandSide);
  }
  protected Expression tom_get_slot_AdditiveExpr_leftHandSide(Expression subject) {
    AdditiveExpr ae = (AdditiveExpr) subject; return ae.getLeftHandSide();
  }
  /**
   * Returns the int operator code, which a rule compares with tom_terms_equal_int.
   */
  protected int tom_get_slot_AdditiveExpr_operator(Expression subject) {
    AdditiveExpr ae = (AdditiveExpr) subject; return ae.getOperator();
  }
  protected Expression tom_get_slot_AdditiveExpr_rightHandSide(Expression subject) {
    AdditiveExpr ae = (AdditiveExpr) subject; return ae.getRightHandSide();
  }
  protected boolean tom_is_fun_sym_ComparisonExpr(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.COMPARISON_EXPR;
  }
  protected Expression tom_make_ComparisonExpr(Expression leftHandSide, int operator, Expression rightHandSide) {
    return new ComparisonExpr(leftHandSide, operator, rightHandSide);
  }
  protected Expression tom_get_slot_ComparisonExpr_leftHandSide(Expression subject) {
    ComparisonExpr ce = (ComparisonExpr) subject; return ce.getLeftHandSide();
  }
  protected int tom_get_slot_ComparisonExpr_operator(Expression subject) {
    ComparisonExpr ce = (ComparisonExpr) subject; return ce.getOperator();
  }
  protected Expression tom_get_slot_ComparisonExpr_rightHandSide(Expression subject) {
    ComparisonExpr ce = (ComparisonExpr) subject; return ce.getRightHandSide();
  }
  protected boolean tom_is_fun_sym_IntersectExceptExpr(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.INTERSECT_EXCEPT_EXPR;
  }
  protected Expression tom_make_IntersectExceptExpr(Expression leftHandSide, int operator, Expression rightHandSide) {
    return new IntersectExceptExpr(leftHandSide, operator, rightHandSide);
  }
  protected Expression tom_get_slot_IntersectExceptExpr_leftHandSide(Expression subject) {
    IntersectExceptExpr iee = (IntersectExceptExpr) subject; return iee.getLeftHandSide();
  }
  protected int tom_get_slot_IntersectExceptExpr_operator(Expression subject) {
    IntersectExceptExpr iee = (IntersectExceptExpr) subject; return iee.getOperator();
  }
  protected Expression tom_get_slot_IntersectExceptExpr_rightHandSide(Expression subject) {
    IntersectExceptExpr iee = (IntersectExceptExpr) subject; return iee.getRightHandSide();
  }
  protected boolean tom_is_fun_sym_MultiplicativeExpr(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.MULTIPLICATIVE_EXPR;
  }
  protected Expression tom_make_MultiplicativeExpr(Expression leftHandSide, int operator, Expression rightHandSide) {
    return new MultiplicativeExpr(leftHandSide, operator, rightHandSide);
  }
  protected Expression tom_get_slot_MultiplicativeExpr_leftHandSide(Expression subject) {
    MultiplicativeExpr me = (MultiplicativeExpr) subject; return me.getLeftHandSide();
  }
  protected int tom_get_slot_MultiplicativeExpr_operator(Expression subject) {
    MultiplicativeExpr me = (MultiplicativeExpr) subject; return me.getOperator();
  }
  protected Expression tom_get_slot_MultiplicativeExpr_rightHandSide(Expression subject) {
    MultiplicativeExpr me = (MultiplicativeExpr) subject; return me.getRightHandSide();
  }
  protected boolean tom_is_fun_sym_OrExpr(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.OR_EXPR;
  }
  /**
   * Or, range and union expressions have no operator slot, only the two sides.
   */
  protected Expression tom_make_OrExpr(Expression leftHandSide, Expression rightHandSide) {
    return new OrExpr(leftHandSide, rightHandSide);
  }
  protected Expression tom_get_slot_OrExpr_leftHandSide(Expression subject) {
    OrExpr oe = (OrExpr) subject; return oe.getLeftHandSide();
  }
  protected Expression tom_get_slot_OrExpr_rightHandSide(Expression subject) {
    OrExpr oe = (OrExpr) subject; return oe.getRightHandSide();
  }
  protected boolean tom_is_fun_sym_RangeExpr(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.RANGE_EXPR;
  }
  protected Expression tom_make_RangeExpr(Expression leftHandSide, Expression rightHandSide) {
    return new RangeExpr(leftHandSide, rightHandSide);
  }
  protected Expression tom_get_slot_RangeExpr_leftHandSide(Expression subject) {
    RangeExpr re = (RangeExpr) subject; return re.getLeftHandSide();
  }
  protected Expression tom_get_slot_RangeExpr_rightHandSide(Expression subject) {
    RangeExpr re = (RangeExpr) subject; return re.getRightHandSide();
  }
  protected boolean tom_is_fun_sym_UnionExpr(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.UNION_EXPR;
  }
  protected Expression tom_make_UnionExpr(Expression leftHandSide, Expression rightHandSide) {
    return new UnionExpr(leftHandSide, rightHandSide);
  }
  protected Expression tom_get_slot_UnionExpr_leftHandSide(Expression subject) {
    UnionExpr ue = (UnionExpr) subject; return ue.getLeftHandSide();
  }
  protected Expression tom_get_slot_UnionExpr_rightHandSide(Expression subject) {
    UnionExpr ue = (UnionExpr) subject; return ue.getRightHandSide();
  }
  /**
   * Casts version to VersionDecl and prolog to Prolog; the query body is taken as is.
   */
  protected Expression tom_make_MainModule(Expression version, Expression prolog, Expression queryBody) {
    return new MainModule((VersionDecl) version, (Prolog) prolog, queryBody);
  }
  protected Expression tom_make_NameTest(Expression name) {
    return new NameTest((QName) name);
  }

  protected boolean tom_is_fun_sym_AttributeValue(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.ATTRIBUTE_VALUE;
  }
  /**
   * type is an int code handed to AttributeValue unchanged; content is the list of value parts.
   */
  protected Expression tom_make_AttributeValue(int type, ExpressionList content) {
    return new AttributeValue(type, content);
  }
  protected int tom_get_slot_AttributeValue_type(Expression subject) {
    AttributeValue av = (AttributeValue) subject; return av.getType();
  }

  protected ExpressionList tom_get_slot_AttributeValue_content(Expression subject) {
    AttributeValue av = (AttributeValue) subject; return av.getContent();
  }
  /**
   * Casts name to QName and resultType to SequenceType; parameters is the list of Param nodes.
   */
  protected Expression tom_make_FunctionDecl(Expression name, ExpressionList parameters, Expression resultType, Expression body) {
    return new FunctionDecl((QName) name, parameters, (SequenceType) resultType, body);
  }
  protected boolean tom_is_fun_sym_FilterExpr(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.FILTER_EXPR;
  }
  /**
   * predicates is stored as the filter's predicate list; the same list is returned by
   * tom_get_slot_FilterExpr_predicates.
   */
  protected Expression tom_make_FilterExpr(Expression expression, ExpressionList predicates) {
    return new FilterExpr(expression, predicates);
  }

  protected Expression tom_get_slot_FilterExpr_expression(Expression subject) {
    FilterExpr fe = (FilterExpr) subject; return fe.getExpression();
  }

  protected ExpressionList tom_get_slot_FilterExpr_predicates(Expression subject) {
    FilterExpr fe = (FilterExpr) subject; return fe.getPredicates();
  }
  protected boolean tom_is_fun_sym_OrderSpec(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.ORDER_SPEC;
  }
  /**
   * order and emptyOrder are int codes passed through; collation must be a Literal or null because
   * of the cast.
   */
  protected Expression tom_make_OrderSpec(Expression expression, int order, int emptyOrder, Expression collation) {
    return new OrderSpec(expression, order, emptyOrder, (Literal) collation);
  }
  protected Expression tom_get_slot_OrderSpec_expression(Expression subject) {
    OrderSpec os = (OrderSpec) subject; return os.getExpression();
  }
  protected int tom_get_slot_OrderSpec_order(Expression subject) {
    OrderSpec os = (OrderSpec) subject; return os.getOrder();
  }
  protected int tom_get_slot_OrderSpec_emptyOrder(Expression subject) {
    OrderSpec os = (OrderSpec) subject; return os.getEmptyOrder();
  }
  protected Expression tom_get_slot_OrderSpec_collation(Expression subject) {
    OrderSpec os = (OrderSpec) subject; return os.getCollation();
  }
  /**
   * Casts name to VarName and typeDeclaration to SequenceType.
   */
  protected Expression tom_make_Param(Expression name, Expression typeDeclaration) {
    return new Param((VarName) name, (SequenceType) typeDeclaration);
  }
  protected boolean tom_is_fun_sym_AttrCharContent(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.ATTR_CHAR_CONTENT;
  }
  /**
   * type is an int code and characters the raw text of this attribute value part.
   */
  protected Expression tom_make_AttrCharContent(int type, String characters) {
    return new AttrCharContent(type, characters);
  }
  protected int tom_get_slot_AttrCharContent_type(Expression subject) {
    AttrCharContent acc = (AttrCharContent) subject; return acc.getType();
  }

  protected String tom_get_slot_AttrCharContent_characters(Expression subject) {
    AttrCharContent acc = (AttrCharContent) subject; return acc.getCharacters();
  }
  protected boolean tom_is_fun_sym_ElementCharContent(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.ELEMENT_CHAR_CONTENT;
  }
  /**
   * Element character content carries only its text, so it has a single getter.
   */
  protected Expression tom_make_ElementCharContent(String characters) {
    return new ElementCharContent(characters);
  }
  protected String tom_get_slot_ElementCharContent_characters(Expression subject) {
    ElementCharContent ecc = (ElementCharContent) subject; return ecc.getCharacters();
  }
  /**
   * Matches any sequence expression, including an empty one, so a rule that must treat the empty
   * sequence differently has to test tom_is_fun_sym_EmptyExpr before this predicate.
   */
  protected boolean tom_is_fun_sym_Expr(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.EXPR;
  }
  protected Expression tom_make_Expr(ExpressionList sequence) {
    return new Expr(sequence);
  }
  protected ExpressionList tom_get_slot_Expr_sequence(Expression subject) {
    Expr e = (Expr) subject; return e.getSequence();
  }
  /**
   * Refines Expr to a sequence with zero members; size is called on getSequence, so this test
   * needs a non-null sequence list. Example: an Expr over [a] fails, an Expr over [] passes.
   */
  protected boolean tom_is_fun_sym_EmptyExpr(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.EXPR) &&
             (((Expr) subject).getSequence().size() == 0);
  }
  /**
   * A fresh Expr over a new empty list, so the result satisfies tom_is_fun_sym_EmptyExpr and
   * shares no list with the tree.
   */
  protected Expression tom_make_EmptyExpr() {
    return new Expr(new DefaultExpressionList());
  }
  /**
   * stable is an int flag converted with == 1, so only 1 marks a stable order by.
   */
  protected Expression tom_make_OrderByClause(int stable, ExpressionList orderSpecList) {
    return new OrderByClause(stable == 1, orderSpecList);
  }
  protected boolean tom_is_fun_sym_QuantifiedExpr(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.QUANTIFIED_EXPR;
  }
  /**
   * type is an int code for the quantifier; variables holds the quantifier bindings.
   */
  protected Expression tom_make_QuantifiedExpr(int type, ExpressionList variables, Expression satisfiesExpression) {
    return new QuantifiedExpr(type, variables, satisfiesExpression);
  }
  protected int tom_get_slot_QuantifiedExpr_type(Expression subject) {
    QuantifiedExpr qe = (QuantifiedExpr) subject; return qe.getType();
  }

  protected ExpressionList tom_get_slot_QuantifiedExpr_variables(Expression subject) {
    QuantifiedExpr qe = (QuantifiedExpr) subject; return qe.getVariables();
  }
  protected Expression tom_get_slot_QuantifiedExpr_satisfiesExpression(Expression subject) {
    QuantifiedExpr qe = (QuantifiedExpr) subject; return qe.getSatisfiesExpression();
  }
  protected boolean tom_is_fun_sym_TypeswitchExpr(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.TYPESWITCH_EXPR;
  }
  /**
   * Casts defaultVarName to VarName; caseClauses holds the CaseClause nodes.
   */
  protected Expression tom_make_TypeswitchExpr(Expression typeswitchExpression, ExpressionList caseClauses, Expression defaultVarName, Expression defaultReturnExpression) {
    return new TypeswitchExpr(typeswitchExpression, caseClauses, (VarName) defaultVarName, defaultReturnExpression);
  }
  protected Expression tom_get_slot_TypeswitchExpr_typeswitchExpression(Expression subject) {
    TypeswitchExpr te = (TypeswitchExpr) subject; return te.getTypeswitchExpression();
  }
  protected ExpressionList tom_get_slot_TypeswitchExpr_caseClauses(Expression subject) {
    TypeswitchExpr te = (TypeswitchExpr) subject; return te.getCaseClauses();
  }
  protected Expression tom_get_slot_TypeswitchExpr_defaultVarName(Expression subject) {
    TypeswitchExpr te = (TypeswitchExpr) subject; return te.getDefaultVarName();
  }
  protected Expression tom_get_slot_TypeswitchExpr_defaultReturnExpression(Expression subject) {
    TypeswitchExpr te = (TypeswitchExpr) subject; return te.getDefaultReturnExpression();
  }
  protected boolean tom_is_fun_sym_SequenceType(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.SEQUENCE_TYPE;
  }
  /**
   * occurrenceIndicator is an int code passed through; itemType is the item type node.
   */
  protected Expression tom_make_SequenceType(int occurrenceIndicator, Expression itemType) {
    return new SequenceType(occurrenceIndicator, itemType);
  }
  protected int tom_get_slot_SequenceType_occurrenceIndicator(Expression subject) {
    SequenceType st = (SequenceType) subject; return st.getOccurrenceIndicator();
  }
  protected Expression tom_get_slot_SequenceType_itemType(Expression subject) {
    SequenceType st = (SequenceType) subject; return st.getItemType();
  }
  /**
   * zeroOrOne is an int flag converted with == 1, so 0 and every other value mean false.
   */
  protected Expression tom_make_SingleType(Expression atomicType, int zeroOrOne) {
    return new SingleType((AtomicType) atomicType, zeroOrOne == 1);
  }
  protected boolean tom_is_fun_sym_TreatExpr(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.TREAT_EXPR;
  }
  protected Expression tom_make_TreatExpr(Expression expression, Expression sequenceType) {
    return new TreatExpr(expression, (SequenceType) sequenceType);
  }
  protected Expression tom_get_slot_TreatExpr_expression(Expression subject) {
    TreatExpr te = (TreatExpr) subject; return te.getExpression();
  }
  protected Expression tom_get_slot_TreatExpr_sequenceType(Expression subject) {
    TreatExpr te = (TreatExpr) subject; return te.getSequenceType();
  }
  protected boolean tom_is_fun_sym_UnaryExpr(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.UNARY_EXPR;
  }
  protected Expression tom_make_UnaryExpr(int operator, Expression expression) {
    return new UnaryExpr(operator, expression);
  }
  protected int tom_get_slot_UnaryExpr_operator(Expression subject) {
    UnaryExpr ue = (UnaryExpr) subject; return ue.getOperator();
  }
  protected Expression tom_get_slot_UnaryExpr_expression(Expression subject) {
    UnaryExpr ue = (UnaryExpr) subject; return ue.getExpression();
  }
  protected boolean tom_is_fun_sym_VarDecl(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.VAR_DECL;
  }
  /**
   * Casts name to QName and typeDeclaration to SequenceType; type is the int kind code of the
   * declaration.
   */
  protected Expression tom_make_VarDecl(int type, Expression name, Expression typeDeclaration, Expression expression) {
    return new VarDecl(type, (QName) name, (SequenceType) typeDeclaration, expression);
  }
  protected int tom_get_slot_VarDecl_type(Expression subject) {
    VarDecl vd = (VarDecl) subject; return vd.getType();
  }
  protected Expression tom_get_slot_VarDecl_name(Expression subject) {
    VarDecl vd = (VarDecl) subject; return vd.getName();
  }
  protected Expression tom_get_slot_VarDecl_typeDeclaration(Expression subject) {
    VarDecl vd = (VarDecl) subject; return vd.getTypeDeclaration();
  }
  protected Expression tom_get_slot_VarDecl_expression(Expression subject) {
    VarDecl vd = (VarDecl) subject; return vd.getExpression();
  }
  protected boolean tom_is_fun_sym_AxisStep(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.AXIS_STEP;
  }
  /**
   * axis is an int code; predicates is the step's predicate list.
   */
  protected Expression tom_make_AxisStep(int axis, Expression nodeTest, ExpressionList predicates) {
    return new AxisStep(axis, nodeTest, predicates);
  }
  protected int tom_get_slot_AxisStep_axis(Expression subject) {
    AxisStep as = (AxisStep) subject; return as.getAxis();
  }
  protected Expression tom_get_slot_AxisStep_nodeTest(Expression subject) {
    AxisStep as = (AxisStep) subject; return as.getNodeTest();
  }
  protected ExpressionList tom_get_slot_AxisStep_predicates(Expression subject) {
    AxisStep as = (AxisStep) subject; return as.getPredicates();
  }
  protected boolean tom_is_fun_sym_PathExpr(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.PATH_EXPR;
  }
  /**
   * steps is taken as the path's step list and read back through getSteps.
   */
  protected Expression tom_make_PathExpr(ExpressionList steps) {
    return new PathExpr(steps);
  }
  protected ExpressionList tom_get_slot_PathExpr_steps(Expression subject) {
    PathExpr pe = (PathExpr) subject; return pe.getSteps();
  }
  protected boolean tom_is_fun_sym_FLWORExpr(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.FLWOR_EXPR;
  }
  /**
   * orderby must be an OrderByClause or null because of the cast; vars holds the for and let
   * declarations, read back through getVariables.
   */
  protected Expression tom_make_FLWORExpr(ExpressionList vars, Expression whereExpr, Expression orderby, Expression returnExpr) {
    return new FLWORExpr(vars, whereExpr, (OrderByClause) orderby, returnExpr);
  }
  protected ExpressionList tom_get_slot_FLWORExpr_vars(Expression subject) {
    FLWORExpr f = (FLWORExpr) subject; return f.getVariables();
  }
  protected Expression tom_get_slot_FLWORExpr_whereExpr(Expression subject) {
    FLWORExpr f = (FLWORExpr) subject; return f.getWhereClause();
  }
  protected Expression tom_get_slot_FLWORExpr_orderby(Expression subject) {
    FLWORExpr f = (FLWORExpr) subject; return f.getOrderByClause();
  }
  /**
   * Returns the return clause; the extract methods compare parts of it with the column found in
   * the where clause.
   */
  protected Expression tom_get_slot_FLWORExpr_returnExpr(Expression subject) {
    FLWORExpr f = (FLWORExpr) subject; return f.getReturnExpression();
  }
  protected boolean tom_is_fun_sym_VarName(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.VAR_NAME;
  }
  /**
   * Wraps a QName into a variable reference; name must be a QName.
   */
  protected Expression tom_make_VarName(Expression name) {
    return new VarName((QName) name);
  }
  protected Expression tom_get_slot_VarName_name(Expression subject) {
    VarName vn = (VarName) subject; return vn.getName();
  }
  /**
   * Tests the same VAR_NAME kind as tom_is_fun_sym_VarName; the two shapes differ only in their
   * getters, the QName for VarName and the declaration the reference points to for DeclVarName.
   */
  protected boolean tom_is_fun_sym_DeclVarName(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.VAR_NAME;
  }
  /**
   * Delegates to VarDecl.createVarName, so decl must be a VarDecl; the result is a VAR_NAME node
   * that tom_get_slot_DeclVarName_decl reads through getVariableDeclaration.
   */
  protected Expression tom_make_DeclVarName(Expression decl) {
    return ((VarDecl) decl).createVarName();
  }
  protected Expression tom_get_slot_DeclVarName_decl(Expression subject) {
    VarName vn = (VarName) subject; return vn.getVariableDeclaration();
  }
  // 2301 marks a "for" variable, 2302 a "let" variable
  protected boolean tom_is_fun_sym_ForVar(Expression subject) {
    // Ignores typeDeclaration, so both typed and untyped for variables match; the extract methods
    // use this predicate, so a typed for variable bound to 0 also qualifies.
    return (subject != null) && (subject.getExpressionKind() == Expression.VAR_DECL) &&
             (((VarDecl) subject).getType() == VarDecl.FOR);
  }
  /**
   * Built with the three-argument VarDecl constructor with no type declaration;
   * tom_make_ForVarUntyped builds the same node.
   */
  protected Expression tom_make_ForVar(Expression name, Expression expr) {
    return new VarDecl(VarDecl.FOR, (QName) name, expr);
  }

  protected Expression tom_get_slot_ForVar_name(Expression subject) {
    VarDecl vd = (VarDecl) subject; return vd.getName();
  }
  protected Expression tom_get_slot_ForVar_expr(Expression subject) {
    VarDecl vd = (VarDecl) subject; return vd.getExpression();
  }
  /**
   * Narrows ForVar to declarations whose typeDeclaration is null, which is the form both for
   * makers produce.
   */
  protected boolean tom_is_fun_sym_ForVarUntyped(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.VAR_DECL) &&
             (((VarDecl) subject).getType() == VarDecl.FOR) &&
             ((VarDecl) subject).getTypeDeclaration() == null;
  }
  protected Expression tom_make_ForVarUntyped(Expression name, Expression expr) {
    return new VarDecl(VarDecl.FOR, (QName) name, expr);
  }

  protected Expression tom_get_slot_ForVarUntyped_name(Expression subject) {
    VarDecl vd = (VarDecl) subject; return vd.getName();
  }
  protected Expression tom_get_slot_ForVarUntyped_expr(Expression subject) {
    VarDecl vd = (VarDecl) subject; return vd.getExpression();
  }
  /**
   * Ignores typeDeclaration like tom_is_fun_sym_ForVar, so it accepts typed and untyped let
   * variables alike.
   */
  protected boolean tom_is_fun_sym_LetVar(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.VAR_DECL) &&
             (((VarDecl) subject).getType() == VarDecl.LET);
  }
  /**
   * Same three-argument VarDecl constructor as the for makers, with the LET kind.
   */
  protected Expression tom_make_LetVar(Expression name, Expression expr) {
    return new VarDecl(VarDecl.LET, (QName) name, expr);
  }
  protected Expression tom_get_slot_LetVar_name(Expression subject) {
    VarDecl vd = (VarDecl) subject; return vd.getName();
  }
  protected Expression tom_get_slot_LetVar_expr(Expression subject) {
    VarDecl vd = (VarDecl) subject; return vd.getExpression();
  }
  /**
   * Narrows LetVar to declarations with a null typeDeclaration.
   */
  protected boolean tom_is_fun_sym_LetVarUntyped(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.VAR_DECL) &&
             (((VarDecl) subject).getType() == VarDecl.LET) &&
             ((VarDecl) subject).getTypeDeclaration() == null;
  }
  protected Expression tom_make_LetVarUntyped(Expression name, Expression expr) {
    return new VarDecl(VarDecl.LET, (QName) name, expr);
  }
  protected Expression tom_get_slot_LetVarUntyped_name(Expression subject) {
    VarDecl vd = (VarDecl) subject; return vd.getName();
  }
  protected Expression tom_get_slot_LetVarUntyped_expr(Expression subject) {
    VarDecl vd = (VarDecl) subject; return vd.getExpression();
  }
  protected boolean tom_is_fun_sym_AndExpr(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.AND_EXPR;
  }
  /**
   * Builds a two-sided and expression; its getters are named lhs and rhs rather than leftHandSide
   * and rightHandSide.
   */
  protected Expression tom_make_AndExpr(Expression lhs, Expression rhs) {
    return new AndExpr(lhs, rhs);
  }
  protected Expression tom_get_slot_AndExpr_lhs(Expression subject) {
    AndExpr ae = (AndExpr) subject; return ae.getLeftHandSide();
  }
  protected Expression tom_get_slot_AndExpr_rhs(Expression subject) {
    AndExpr ae = (AndExpr) subject; return ae.getRightHandSide();
  }
  protected boolean tom_is_fun_sym_Literal(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.LITERAL;
  }
  /**
   * type is the int literal code; characters holds the literal text.
   */
  protected Expression tom_make_Literal(int type, String characters) {
    return new Literal(type, characters);
  }
  protected int tom_get_slot_Literal_type(Expression subject) {
    Literal l = (Literal) subject; return l.getType();
  }
  protected String tom_get_slot_Literal_characters(Expression subject) {
    Literal l = (Literal) subject; return l.getCharacters();
  }
  // literal type 1702 is an integer, 1703 a string
  protected boolean tom_is_fun_sym_LiteralInteger(Expression subject) {
    // The value getter returns the literal's character text, not a number, so callers compare it
    // as a string.
    return (subject != null) && (subject.getExpressionKind() == Expression.LITERAL) &&
             (((Literal) subject).getType() == Literal.INTEGER);
  }
  /**
   * value is stored as the literal's text under the INTEGER code, unparsed.
   */
  protected Expression tom_make_LiteralInteger(String value) {
    return new Literal(Literal.INTEGER, value);
  }
  protected String tom_get_slot_LiteralInteger_value(Expression subject) {
    Literal l = (Literal) subject; return l.getCharacters();
  }
  protected boolean tom_is_fun_sym_LiteralString(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.LITERAL) &&
             (((Literal) subject).getType() == Literal.STRING);
  }
  /**
   * value is stored as the literal's text under the STRING code.
   */
  protected Expression tom_make_LiteralString(String value) {
    return new Literal(Literal.STRING, value);
  }
  protected String tom_get_slot_LiteralString_value(Expression subject) {
    Literal l = (Literal) subject; return l.getCharacters();
  }
  protected boolean tom_is_fun_sym_FunctionCall(Expression subject) {
    return (subject != null) && subject.getExpressionKind() == Expression.FUNCTION_CALL;
  }
  /**
   * name is cast to QName; args becomes the call's argument list.
   */
  protected Expression tom_make_FunctionCall(Expression name, ExpressionList args) {
    return new FunctionCall((QName) name, args);
  }
  protected Expression tom_get_slot_FunctionCall_name(Expression subject) {
    FunctionCall fc = (FunctionCall) subject; return fc.getName();
  }
  protected ExpressionList tom_get_slot_FunctionCall_args(Expression subject) {
    FunctionCall fc = (FunctionCall) subject; return fc.getArguments();
  }
  /**
   * Matches any function call that reports isContextItemFunction, whatever built-in it is; only
   * its argument list is exposed.
   */
  protected boolean tom_is_fun_sym_ContextItemFunctionCall(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).isContextItemFunction());
  }
  protected ExpressionList tom_get_slot_ContextItemFunctionCall_args(Expression subject) {
    FunctionCall fc = (FunctionCall) subject; return fc.getArguments();
  }
  /**
   * Null by default, so built-in calls keep the name that StaticContext gives them. Once set, it
   * applies to every later call made through tomCreateBuiltInFunctionCall, which covers the Fn and
   * Xs makers but not the sa makers, since those go through FunctionDecl.createFunctionCall.
   */
  private String builtInFunctionCallNamePrefix = null;
  protected void setBuiltInFunctionCallNamePrefix(String prefix) {
    builtInFunctionCallNamePrefix = prefix;
  }
  /**
   * Creates the call through StaticContext.createBuiltInFunctionCall and then, if a prefix was
   * set, overwrites the prefix of the call's name QName in place. Example: with the prefix set to
   * fn, a new FN_COUNT call gets fn as its name prefix, and calls made before the setter ran keep
   * theirs.
   */
  protected FunctionCall tomCreateBuiltInFunctionCall(int functionCode, ExpressionList arguments) {
    FunctionCall f = StaticContext.createBuiltInFunctionCall(functionCode, arguments);
    if (builtInFunctionCallNamePrefix != null) {
      f.getName().setPrefix(builtInFunctionCallNamePrefix);
    }
    return f;
  }
  /**
   * Built-in predicates identify the call by its getBuiltInFunction code, not by its name QName,
   * so a changed name prefix does not affect the match.
   */
  protected boolean tom_is_fun_sym_FnAvg(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getBuiltInFunction() == BuiltInFunctions.FN_AVG);
  }
  protected Expression tom_make_FnAvg(Expression arg) {
    // Single-argument built-ins wrap their argument with DefaultExpressionList.create(arg), giving
    // a one-element list.
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_AVG, DefaultExpressionList.create(arg));
  }
  protected Expression tom_get_slot_FnAvg_arg(Expression subject) {
    // Reads argument 0 without checking the argument count, which the predicate does not test
    // either.
    FunctionCall fc = (FunctionCall) subject; return fc.getArguments().get(0);
  }
  protected boolean tom_is_fun_sym_FnMin(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getBuiltInFunction() == BuiltInFunctions.FN_MIN);
  }
  protected Expression tom_make_FnMin(Expression arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_MIN, DefaultExpressionList.create(arg));
  }
  protected Expression tom_get_slot_FnMin_arg(Expression subject) {
    FunctionCall fc = (FunctionCall) subject; return fc.getArguments().get(0);
  }
  protected boolean tom_is_fun_sym_FnMax(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getBuiltInFunction() == BuiltInFunctions.FN_MAX);
  }
  protected Expression tom_make_FnMax(Expression arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_MAX, DefaultExpressionList.create(arg));
  }
  protected Expression tom_get_slot_FnMax_arg(Expression subject) {
    FunctionCall fc = (FunctionCall) subject; return fc.getArguments().get(0);
  }
  protected boolean tom_is_fun_sym_FnTrue(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getBuiltInFunction() == BuiltInFunctions.FN_TRUE);
  }
  /**
   * The zero-argument built-ins true and false are built with a new empty argument list.
   */
  protected Expression tom_make_FnTrue() {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_TRUE, new DefaultExpressionList());
  }
  protected boolean tom_is_fun_sym_FnFalse(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getBuiltInFunction() == BuiltInFunctions.FN_FALSE);
  }
  protected Expression tom_make_FnFalse() {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_FALSE, new DefaultExpressionList());
  }
  protected boolean tom_is_fun_sym_FnBoolean(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getBuiltInFunction() == BuiltInFunctions.FN_BOOLEAN);
  }
  protected Expression tom_make_FnBoolean(Expression arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_BOOLEAN, DefaultExpressionList.create(arg));
  }
  protected Expression tom_get_slot_FnBoolean_arg(Expression subject) {
    FunctionCall fc = (FunctionCall) subject; return fc.getArguments().get(0);
  }
  /**
   * The count shape is recognised by its built-in code, like the other Fn predicates.
   */
  protected boolean tom_is_fun_sym_FnCount(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getBuiltInFunction() == BuiltInFunctions.FN_COUNT);
  }
  protected Expression tom_make_FnCount(Expression arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_COUNT, DefaultExpressionList.create(arg));
  }
  protected Expression tom_get_slot_FnCount_arg(Expression subject) {
    FunctionCall fc = (FunctionCall) subject; return fc.getArguments().get(0);
  }
  /**
   * Two-argument built-ins pack both arguments with DefaultExpressionList.create(arg1, arg2),
   * keeping their order.
   */
  protected Expression tom_make_FnConcat(Expression arg1, Expression arg2) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_CONCAT, DefaultExpressionList.create(arg1, arg2));
  }
  protected Expression tom_make_FnContains(Expression arg1, Expression arg2) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_CONTAINS, DefaultExpressionList.create(arg1, arg2));
  }
  protected boolean tom_is_fun_sym_FnDistinctValues(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getBuiltInFunction() == BuiltInFunctions.FN_DISTINCT_VALUES);
  }
  protected Expression tom_make_FnDistinctValues(Expression arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_DISTINCT_VALUES, DefaultExpressionList.create(arg));
  }
  protected Expression tom_get_slot_FnDistinctValues_arg(Expression subject) {
    FunctionCall fc = (FunctionCall) subject; return fc.getArguments().get(0);
  }
  protected boolean tom_is_fun_sym_FnData(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getBuiltInFunction() == BuiltInFunctions.FN_DATA);
  }
  protected Expression tom_make_FnData(Expression arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_DATA, DefaultExpressionList.create(arg));
  }
  protected Expression tom_get_slot_FnData_arg(Expression subject) {
    FunctionCall fc = (FunctionCall) subject; return fc.getArguments().get(0);
  }
  protected Expression tom_make_FnEmpty(Expression arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_EMPTY, DefaultExpressionList.create(arg));
  }
  /**
   * Matched by built-in code; the extract methods use it to find fn:exists around a column in a
   * where clause.
   */
  protected boolean tom_is_fun_sym_FnExists(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getBuiltInFunction() == BuiltInFunctions.FN_EXISTS);
  }
  protected Expression tom_make_FnExists(Expression arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_EXISTS, DefaultExpressionList.create(arg));
  }
  protected Expression tom_get_slot_FnExists_arg(Expression subject) {
    // Returns the single argument of fn:exists, which the extract methods then test for a column
    // call.
    FunctionCall fc = (FunctionCall) subject; return fc.getArguments().get(0);
  }
  protected Expression tom_make_FnLast() {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_LAST, null);
  }
  protected Expression tom_make_FnLocalName(Expression arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_LOCAL_NAME, DefaultExpressionList.create(arg));
  }
  protected Expression tom_make_FnName(Expression arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_NAME, DefaultExpressionList.create(arg));
  }
  protected Expression tom_make_FnNamespaceURI(Expression arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_NAMESPACE_URI, DefaultExpressionList.create(arg));
  }
  protected boolean tom_is_fun_sym_FnNodeName(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getBuiltInFunction() == BuiltInFunctions.FN_NODE_NAME);
  }
  protected Expression tom_make_FnNodeName(Expression arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_NODE_NAME, DefaultExpressionList.create(arg));
  }
  protected Expression tom_get_slot_FnNodeName_arg(Expression subject) {
    FunctionCall fc = (FunctionCall) subject; return fc.getArguments().get(0);
  }
  protected boolean tom_is_fun_sym_FnPosition(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getBuiltInFunction() == BuiltInFunctions.FN_POSITION);
  }
  protected Expression tom_make_FnPosition() {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_POSITION, null);
  }
  protected Expression tom_make_FnRoot(Expression arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_ROOT, DefaultExpressionList.create(arg));
  }
  protected Expression tom_make_FnStringJoin(Expression arg1, Expression arg2) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_STRING_JOIN, DefaultExpressionList.create(arg1, arg2));
  }
  protected boolean tom_is_fun_sym_FnStringLength(Expression subject) {
    return (subject != null) && (subject != null) &&
             (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getBuiltInFunction() == BuiltInFunctions.FN_STRING_LENGTH);
  }
  protected Expression tom_make_FnStringLength(Expression arg1) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_STRING_LENGTH, DefaultExpressionList.create(arg1));
  }
  protected Expression tom_get_slot_FnStringLength_arg1(Expression subject) {
    FunctionCall fc = (FunctionCall) subject; return fc.getArguments().get(0);
  }
  protected Expression tom_make_FnSubStringAfter(Expression arg1, Expression arg2) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_SUBSTRING_AFTER, DefaultExpressionList.create(arg1, arg2));
  }
  protected Expression tom_make_FnSubStringBefore(Expression arg1, Expression arg2) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_SUBSTRING_BEFORE, DefaultExpressionList.create(arg1, arg2));
  }
  protected Expression tom_make_XsDouble(Expression arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.XS_DOUBLE, DefaultExpressionList.create(arg));
  }
  /**
   * Matched by built-in code; its getter reads argument 0 only.
   */
  protected boolean tom_is_fun_sym_XsString(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getBuiltInFunction() == BuiltInFunctions.XS_STRING);
  }
  protected Expression tom_make_XsString(Expression arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.XS_STRING, DefaultExpressionList.create(arg));
  }
  protected Expression tom_get_slot_XsString_arg(Expression subject) {
    FunctionCall fc = (FunctionCall) subject; return fc.getArguments().get(0);
  }
  protected boolean tom_is_fun_sym_XsQName(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getBuiltInFunction() == BuiltInFunctions.XS_QNAME);
  }
  protected Expression tom_get_slot_XsQName_arg(Expression subject) {
    FunctionCall fc = (FunctionCall) subject; return fc.getArguments().get(0);
  }
  /**
   * Matched by built-in code; extractNullableColCastFromData tests it around a column and around a
   * call on a column.
   */
  protected boolean tom_is_fun_sym_XsUntypedAtomic(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getBuiltInFunction() == BuiltInFunctions.XS_UNTYPEDATOMIC);
  }
  protected Expression tom_make_XsUntypedAtomic(Expression arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.XS_UNTYPEDATOMIC, DefaultExpressionList.create(arg));
  }
  /**
   * Returns argument 0 of xs:untypedAtomic; any further arguments are not looked at.
   */
  protected Expression tom_get_slot_XsUntypedAtomic_arg(Expression subject) {
    FunctionCall fc = (FunctionCall) subject; return fc.getArguments().get(0);
  }
  /**
   * Matched by built-in code; the not call has one argument, read by the getter below.
   */
  protected boolean tom_is_fun_sym_FnNot(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getBuiltInFunction() == BuiltInFunctions.FN_NOT);
  }
  protected Expression tom_make_FnNot(Expression arg) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_NOT, DefaultExpressionList.create(arg));
  }
  protected Expression tom_get_slot_FnNot_arg(Expression subject) {
    FunctionCall fc = (FunctionCall) subject; return fc.getArguments().get(0);
  }
  protected boolean tom_is_fun_sym_FnQName(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getBuiltInFunction() == BuiltInFunctions.FN_QNAME);
  }
  /**
   * Both arguments are kept in order, and the getters read them back from positions 0 and 1.
   */
  protected Expression tom_make_FnQName(Expression arg1, Expression arg2) {
    return tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_QNAME, DefaultExpressionList.create(arg1, arg2));
  }
  protected Expression tom_get_slot_FnQName_arg1(Expression subject) {
    return ((FunctionCall) subject).getArguments().get(0);
  }
  protected Expression tom_get_slot_FnQName_arg2(Expression subject) {
    return ((FunctionCall) subject).getArguments().get(1);
  }
  /** This method is never called. It is here to make sure that the
   * generated accessors and constructors get loaded for the tom compiler */
  private final void dummyMakeFunctionLoader() {
    // Throws AssertionError at once when assertions are enabled; the rest runs only when they are
    // off.
    assert false;
    // null instanceof Expression is false in Java, so this block never executes; it only contains
    // calls to predicates and slot getters.
    if (null instanceof Expression) {
      Expression subject = (Expression) null;
      boolean matched1 = false;
      if (tom_is_fun_sym_LiteralString(subject)) {
        String subjectValue = tom_get_slot_LiteralString_value(subject);
        if (tom_terms_equal_String("", subjectValue)) {
          matched1 = true;
        }
      }
      if (tom_is_fun_sym_EmptyExpr(subject)) {
        matched1 = true;
      }
      if (tom_is_fun_sym_FnFalse(subject)) {
        matched1 = true;
      }
      if (tom_is_fun_sym_FnTrue(subject)) {
        matched1 = true;
      }
      if (tom_is_fun_sym_LetVar(subject)) {
        tom_get_slot_LetVar_name(subject);
        tom_get_slot_LetVar_expr(subject);
        matched1 = true;
      }
      if (tom_is_fun_sym_VarName(subject)) {
        Expression subjectName = tom_get_slot_VarName_name(subject);
        Expression first = subjectName;
        matched1 = true;
      }
      if (tom_is_fun_sym_DeclVarName(subject)) {
        Expression subjectDecl = tom_get_slot_DeclVarName_decl(subject);
        Expression first = subjectDecl;
        matched1 = true;
      }
      if (tom_is_fun_sym_Literal(subject)) {
        int subjectType = tom_get_slot_Literal_type(subject);
        String subjectCharacters = tom_get_slot_Literal_characters(subject);
        if (tom_terms_equal_int(0, subjectType) && tom_terms_equal_String("", subjectCharacters)) {
          matched1 = true;
        }
      }
      if (tom_is_fun_sym_FnDistinctValues(subject)) {
        Expression subjectArg = tom_get_slot_FnDistinctValues_arg(subject);
        Expression first = subjectArg;
        matched1 = true;
      }
      if (tom_is_fun_sym_OrderSpec(subject)) {
        Expression subjectExpression = tom_get_slot_OrderSpec_expression(subject);
        int subjectOrder = tom_get_slot_OrderSpec_order(subject);
        int subjectEmptyOrder = tom_get_slot_OrderSpec_emptyOrder(subject);
        Expression subjectCollation = tom_get_slot_OrderSpec_collation(subject);
        Expression first = subjectExpression;
        if (tom_terms_equal_int(0, subjectOrder) && tom_terms_equal_int(0, subjectEmptyOrder)) {
          Expression second = subjectCollation;
          matched1 = true;
        }
      }
      if (tom_is_fun_sym_PathExpr(subject)) {
        tom_get_slot_PathExpr_steps(subject);
        matched1 = true;
      }
      if (tom_is_fun_sym_PathExpr(subject)) {
        ExpressionList subjectSteps = tom_get_slot_PathExpr_steps(subject);
        ExpressionList first = subjectSteps;
        matched1 = true;
      }
      if (tom_is_fun_sym_QuantifiedExpr(subject)) {
        int subjectType = tom_get_slot_QuantifiedExpr_type(subject);
        ExpressionList subjectVariables = tom_get_slot_QuantifiedExpr_variables(subject);
        Expression subjectSatisfiesExpression = tom_get_slot_QuantifiedExpr_satisfiesExpression(subject);
        if (tom_terms_equal_int(0, subjectType)) {
          ExpressionList elements = subjectVariables;
          Expression first = subjectSatisfiesExpression;
          matched1 = true;
        }
      }
      if (tom_is_fun_sym_FilterExpr(subject)) {
        Expression subjectExpression = tom_get_slot_FilterExpr_expression(subject);
        ExpressionList subjectPredicates = tom_get_slot_FilterExpr_predicates(subject);
        Expression first = subjectExpression;
        ExpressionList elements = subjectPredicates;
        matched1 = true;
      }
      if (tom_is_fun_sym_ComparisonExpr(subject)) {
        Expression subjectLeftHandSide = tom_get_slot_ComparisonExpr_leftHandSide(subject);
        int subjectOperator = tom_get_slot_ComparisonExpr_operator(subject);
        Expression subjectRightHandSide = tom_get_slot_ComparisonExpr_rightHandSide(subject);
        Expression first = subjectLeftHandSide;
        if (tom_terms_equal_int(0, subjectOperator)) {
          Expression second = subjectRightHandSide;
          matched1 = true;
        }
      }
      if (tom_is_fun_sym_FnStringLength(subject)) {
        Expression subjectArg1 = tom_get_slot_FnStringLength_arg1(subject);
        Expression first = subjectArg1;
        matched1 = true;
      }
      if (tom_is_fun_sym_AxisStep(subject)) {
        int subjectAxis = tom_get_slot_AxisStep_axis(subject);
        Expression subjectNodeTest = tom_get_slot_AxisStep_nodeTest(subject);
        ExpressionList subjectPredicates = tom_get_slot_AxisStep_predicates(subject);
        if (tom_terms_equal_int(0, subjectAxis)) {
          Expression first = subjectNodeTest;
          ExpressionList elements = subjectPredicates;
          matched1 = true;
        }
      }
      if (tom_is_fun_sym_IfExpr(subject)) {
        Expression subjectIfExpression = tom_get_slot_IfExpr_ifExpression(subject);
        Expression subjectThenExpression = tom_get_slot_IfExpr_thenExpression(subject);
        tom_get_slot_IfExpr_elseExpression(subject);
        Expression first = subjectIfExpression;
        Expression second = subjectThenExpression;
        matched1 = true;
      }
      if (tom_is_fun_sym_AndExpr(subject)) {
        Expression subjectLhs = tom_get_slot_AndExpr_lhs(subject);
        Expression subjectRhs = tom_get_slot_AndExpr_rhs(subject);
        Expression first = subjectLhs;
        Expression second = subjectRhs;
        matched1 = true;
      }
      if (tom_is_fun_sym_OrExpr(subject)) {
        Expression subjectLeftHandSide = tom_get_slot_OrExpr_leftHandSide(subject);
        Expression subjectRightHandSide = tom_get_slot_OrExpr_rightHandSide(subject);
        Expression first = subjectLeftHandSide;
        Expression second = subjectRightHandSide;
        matched1 = true;
      }
      if (tom_is_fun_sym_CompCommentConstructor(subject)) {
        Expression subjectExpression = tom_get_slot_CompCommentConstructor_expression(subject);
        Expression first = subjectExpression;
        matched1 = true;
      }
      if (tom_is_fun_sym_ContextItemExpr(subject)) {
        matched1 = true;
      }
      if (tom_is_fun_sym_XsQName(subject)) {
        Expression subjectArg = tom_get_slot_XsQName_arg(subject);
        Expression first = subjectArg;
        matched1 = true;
      }
      if (tom_is_fun_sym_FnQName(subject)) {
        Expression subjectArg1 = tom_get_slot_FnQName_arg1(subject);
        Expression subjectArg2 = tom_get_slot_FnQName_arg2(subject);
        Expression first = subjectArg1;
        Expression second = subjectArg2;
        matched1 = true;
      }
      if (tom_is_fun_sym_FnBoolean(subject)) {
        Expression subjectArg = tom_get_slot_FnBoolean_arg(subject);
        Expression first = subjectArg;
        matched1 = true;
      }
      if (tom_is_fun_sym_CompDocConstructor(subject)) {
        Expression subjectExpression = tom_get_slot_CompDocConstructor_expression(subject);
        Expression first = subjectExpression;
        matched1 = true;
      }
      if (tom_is_fun_sym_CompPIConstructor(subject)) {
        Expression subjectTarget = tom_get_slot_CompPIConstructor_target(subject);
        Expression subjectCharacters = tom_get_slot_CompPIConstructor_characters(subject);
        Expression first = subjectTarget;
        Expression second = subjectCharacters;
        matched1 = true;
      }
      if (tom_is_fun_sym_FnNot(subject)) {
        Expression subjectArg = tom_get_slot_FnNot_arg(subject);
        Expression first = subjectArg;
        matched1 = true;
      }
      if (tom_is_fun_sym_DirElemConstructor2(subject)) {
        Expression subjectName = tom_get_slot_DirElemConstructor2_name(subject);
        ExpressionList subjectAttributes = tom_get_slot_DirElemConstructor2_attributes(subject);
        ExpressionList subjectContent = tom_get_slot_DirElemConstructor2_content(subject);
        tom_get_slot_DirElemConstructor2_nscontext(subject);
        Expression first = subjectName;
        ExpressionList elements = subjectAttributes;
        ExpressionList elements2 = subjectContent;
        if (tom_terms_equal_jtExpressionList(elements, elements2)) {
          matched1 = true;
        }
      }
      if (tom_is_fun_sym_Attribute(subject)) {
        Expression subjectName = tom_get_slot_Attribute_name(subject);
        Expression subjectValue = tom_get_slot_Attribute_value(subject);
        Expression first = subjectName;
        Expression second = subjectValue;
        matched1 = true;
      }
      if (tom_is_fun_sym_AdditiveExpr(subject)) {
        Expression subjectLeftHandSide = tom_get_slot_AdditiveExpr_leftHandSide(subject);
        int subjectOperator = tom_get_slot_AdditiveExpr_operator(subject);
        Expression subjectRightHandSide = tom_get_slot_AdditiveExpr_rightHandSide(subject);
        Expression first = subjectLeftHandSide;
        if (tom_terms_equal_int(0, subjectOperator)) {
          Expression second = subjectRightHandSide;
          matched1 = true;
        }
      }
      if (tom_is_fun_sym_AttributeValue(subject)) {
        int subjectType = tom_get_slot_AttributeValue_type(subject);
        ExpressionList subjectContent = tom_get_slot_AttributeValue_content(subject);
        if (tom_terms_equal_int(0, subjectType)) {
          ExpressionList first = subjectContent;
          matched1 = true;
        }
      }
      if (tom_is_fun_sym_AttrCharContent(subject)) {
        int subjectType = tom_get_slot_AttrCharContent_type(subject);
        String subjectCharacters = tom_get_slot_AttrCharContent_characters(subject);
        if (tom_terms_equal_int(0, subjectType)) {
          String first = subjectCharacters;
          matched1 = true;
        }
      }
      if (tom_is_fun_sym_ElementCharContent(subject)) {
        String subjectCharacters = tom_get_slot_ElementCharContent_characters(subject);
        if (tom_terms_equal_String("", subjectCharacters)) {
          matched1 = true;
        }
      }
      if (tom_is_fun_sym_MultiplicativeExpr(subject)) {
        Expression subjectLeftHandSide = tom_get_slot_MultiplicativeExpr_leftHandSide(subject);
        int subjectOperator = tom_get_slot_MultiplicativeExpr_operator(subject);
        Expression subjectRightHandSide = tom_get_slot_MultiplicativeExpr_rightHandSide(subject);
        Expression first = subjectLeftHandSide;
        if (tom_terms_equal_int(0, subjectOperator)) {
          Expression second = subjectRightHandSide;
          matched1 = true;
        }
      }
      if (tom_is_fun_sym_FnNodeName(subject)) {
        Expression subjectArg = tom_get_slot_FnNodeName_arg(subject);
        Expression first = subjectArg;
        matched1 = true;
      }
      if (tom_is_fun_sym_XsString(subject)) {
        Expression subjectArg = tom_get_slot_XsString_arg(subject);
        Expression first = subjectArg;
        matched1 = true;
      }
      if (tom_is_fun_sym_FnData(subject)) {
        Expression subjectArg = tom_get_slot_FnData_arg(subject);
        Expression first = subjectArg;
        matched1 = true;
      }
      if (tom_is_fun_sym_UnaryExpr(subject)) {
        int subjectOperator = tom_get_slot_UnaryExpr_operator(subject);
        Expression subjectExpression = tom_get_slot_UnaryExpr_expression(subject);
        if (tom_terms_equal_int(0, subjectOperator)) {
          Expression first = subjectExpression;
          matched1 = true;
        }
      }
      if (tom_is_fun_sym_CastExpr(subject)) {
        Expression subjectExpression = tom_get_slot_CastExpr_expression(subject);
        Expression subjectSingleType = tom_get_slot_CastExpr_singleType(subject);
        Expression first = subjectExpression;
        Expression second = subjectSingleType;
        matched1 = true;
      }
      if (tom_is_fun_sym_RangeExpr(subject)) {
        Expression subjectLeftHandSide = tom_get_slot_RangeExpr_leftHandSide(subject);
        Expression subjectRightHandSide = tom_get_slot_RangeExpr_rightHandSide(subject);
        Expression first = subjectLeftHandSide;
        Expression second = subjectRightHandSide;
        matched1 = true;
      }
      if (tom_is_fun_sym_CastableExpr(subject)) {
        Expression subjectExpression = tom_get_slot_CastableExpr_expression(subject);
        Expression subjectSingleType = tom_get_slot_CastableExpr_singleType(subject);
        Expression first = subjectExpression;
        Expression second = subjectSingleType;
        matched1 = true;
      }
      if (tom_is_fun_sym_UnionExpr(subject)) {
        Expression subjectLeftHandSide = tom_get_slot_UnionExpr_leftHandSide(subject);
        Expression subjectRightHandSide = tom_get_slot_UnionExpr_rightHandSide(subject);
        Expression first = subjectLeftHandSide;
        Expression second = subjectRightHandSide;
        matched1 = true;
      }
      if (tom_is_fun_sym_FnMax(subject)) {
        Expression subjectArg = tom_get_slot_FnMax_arg(subject);
        Expression first = subjectArg;
        matched1 = true;
      }
      if (tom_is_fun_sym_InstanceofExpr(subject)) {
        Expression subjectExpression = tom_get_slot_InstanceofExpr_expression(subject);
        Expression subjectSequenceType = tom_get_slot_InstanceofExpr_sequenceType(subject);
        Expression first = subjectExpression;
        Expression second = subjectSequenceType;
        matched1 = true;
      }
      if (tom_is_fun_sym_FnAvg(subject)) {
        Expression subjectArg = tom_get_slot_FnAvg_arg(subject);
        Expression first = subjectArg;
        matched1 = true;
      }
      if (tom_is_fun_sym_FnMin(subject)) {
        Expression subjectArg = tom_get_slot_FnMin_arg(subject);
        Expression first = subjectArg;
        matched1 = true;
      }
      if (tom_is_fun_sym_FLWORExpr(subject)) {
        ExpressionList subjectVars = tom_get_slot_FLWORExpr_vars(subject);
        Expression subjectWhereExpr = tom_get_slot_FLWORExpr_whereExpr(subject);
        Expression subjectOrderby = tom_get_slot_FLWORExpr_orderby(subject);
        Expression subjectReturnExpr = tom_get_slot_FLWORExpr_returnExpr(subject);
        ExpressionList elements = subjectVars;
        Expression first = subjectWhereExpr;
        Expression second = subjectOrderby;
        Expression third = subjectReturnExpr;
        matched1 = true;
      }
      if (tom_is_fun_sym_NullExpr(subject)) {
        matched1 = true;
      }
      if (tom_is_fun_sym_VarDecl(subject)) {
        int subjectType = tom_get_slot_VarDecl_type(subject);
        Expression subjectName = tom_get_slot_VarDecl_name(subject);
        Expression subjectTypeDeclaration = tom_get_slot_VarDecl_typeDeclaration(subject);
        Expression subjectExpression = tom_get_slot_VarDecl_expression(subject);
        if (tom_terms_equal_int(0, subjectType)) {
          Expression first = subjectName;
          Expression second = subjectTypeDeclaration;
          Expression third = subjectExpression;
          matched1 = true;
        }
      }
      if (tom_is_fun_sym_ForVar(subject)) {
        Expression subjectName = tom_get_slot_ForVar_name(subject);
        Expression subjectExpr = tom_get_slot_ForVar_expr(subject);
        Expression first = subjectName;
        Expression second = subjectExpr;
        matched1 = true;
      }
      if (tom_is_fun_sym_ForVarUntyped(subject)) {
        Expression subjectName = tom_get_slot_ForVarUntyped_name(subject);
        Expression subjectExpr = tom_get_slot_ForVarUntyped_expr(subject);
        Expression first = subjectName;
        Expression second = subjectExpr;
        matched1 = true;
      }
      if (tom_is_fun_sym_LetVarUntyped(subject)) {
        Expression subjectName = tom_get_slot_LetVarUntyped_name(subject);
        Expression subjectExpr = tom_get_slot_LetVarUntyped_expr(subject);
        Expression first = subjectName;
        Expression second = subjectExpr;
        matched1 = true;
      }
      if (tom_is_fun_sym_FnCount(subject)) {
        Expression subjectArg = tom_get_slot_FnCount_arg(subject);
        Expression first = subjectArg;
        matched1 = true;
      }
      if (tom_is_fun_sym_SequenceType(subject)) {
        int subjectOccurrenceIndicator = tom_get_slot_SequenceType_occurrenceIndicator(subject);
        Expression subjectItemType = tom_get_slot_SequenceType_itemType(subject);
        if (tom_terms_equal_int(0, subjectOccurrenceIndicator)) {
          Expression first = subjectItemType;
          matched1 = true;
        }
      }
      if (tom_is_fun_sym_AtomicType(subject)) {
        String subjectPrefix = tom_get_slot_AtomicType_prefix(subject);
        String subjectLocalPart = tom_get_slot_AtomicType_localPart(subject);
        String subjectUri = tom_get_slot_AtomicType_uri(subject);
        if (tom_terms_equal_String("", subjectPrefix)
            && tom_terms_equal_String("", subjectLocalPart)
            && tom_terms_equal_String("", subjectUri)) {
          matched1 = true;
        }
      }
      if (tom_is_fun_sym_FunctionCall(subject)) {
        Expression subjectName = tom_get_slot_FunctionCall_name(subject);
        ExpressionList subjectArgs = tom_get_slot_FunctionCall_args(subject);
        Expression first = subjectName;
        ExpressionList elements = subjectArgs;
        matched1 = true;
      }
      if (tom_is_fun_sym_FnPosition(subject)) {
        matched1 = true;
      }
      if (tom_is_fun_sym_IntersectExceptExpr(subject)) {
        Expression subjectLeftHandSide = tom_get_slot_IntersectExceptExpr_leftHandSide(subject);
        int subjectOperator = tom_get_slot_IntersectExceptExpr_operator(subject);
        Expression subjectRightHandSide = tom_get_slot_IntersectExceptExpr_rightHandSide(subject);
        Expression first = subjectLeftHandSide;
        if (tom_terms_equal_int(0, subjectOperator)) {
          Expression second = subjectRightHandSide;
          matched1 = true;
        }
      }
      if (tom_is_fun_sym_TreatExpr(subject)) {
        Expression subjectExpression = tom_get_slot_TreatExpr_expression(subject);
        Expression subjectSequenceType = tom_get_slot_TreatExpr_sequenceType(subject);
        Expression first = subjectExpression;
        Expression second = subjectSequenceType;
        matched1 = true;
      }
      if (tom_is_fun_sym_TypeswitchExpr(subject)) {
        Expression subjectTypeswitchExpression = tom_get_slot_TypeswitchExpr_typeswitchExpression(subject);
        ExpressionList subjectCaseClauses = tom_get_slot_TypeswitchExpr_caseClauses(subject);
        Expression subjectDefaultVarName = tom_get_slot_TypeswitchExpr_defaultVarName(subject);
        Expression subjectDefaultReturnExpression = tom_get_slot_TypeswitchExpr_defaultReturnExpression(subject);
        Expression first = subjectTypeswitchExpression;
        ExpressionList elements = subjectCaseClauses;
        Expression second = subjectDefaultVarName;
        Expression third = subjectDefaultReturnExpression;
        matched1 = true;
      }
      if (tom_is_fun_sym_ContextItemFunctionCall(subject)) {
        ExpressionList subjectArgs = tom_get_slot_ContextItemFunctionCall_args(subject);
        ExpressionList elements = subjectArgs;
        matched1 = true;
      }
      if (tom_is_fun_sym_CaseClause(subject)) {
        Expression subjectVarName = tom_get_slot_CaseClause_varName(subject);
        Expression subjectSequenceType = tom_get_slot_CaseClause_sequenceType(subject);
        Expression subjectReturnExpression = tom_get_slot_CaseClause_returnExpression(subject);
        Expression first = subjectVarName;
        Expression second = subjectSequenceType;
        Expression third = subjectReturnExpression;
        matched1 = true;
      }
    }
    // Also false for null, so the list check inside never runs.
    if (null instanceof ExpressionList) {
      ExpressionList subject2 = (ExpressionList) null;
      boolean matched2 = false;
      if (tom_is_fun_sym_NullExpressionList(subject2)) {
        matched2 = true;
      }
    }
    // These maker calls run only if the method is entered with assertions off; every argument is
    // null or 0, and casting null to any class succeeds in Java.
    tom_make_QName(null, null, null);
    tom_make_AnyItemType();
    tom_make_Attribute(null, null);
    tom_make_CaseClause(null, null, null);
    tom_make_CastableExpr(null, null);
    tom_make_CastExpr(null, null);
    tom_make_CompAttrConstructor(null, null);
    tom_make_CompAttrConstructor2(null, null, null);
    tom_make_CompCommentConstructor(null);
    tom_make_CompDocConstructor(null);
    tom_make_CompElemConstructor(null, null);
    tom_make_CompElemConstructor2(null, null, null);
    tom_make_CompNCName(null);
    tom_make_CompPIConstructor(null, null);
    tom_make_CompTextConstructor(null);
    tom_make_ContextItemExpr();
    tom_make_DirCommentConstructor(null);
    tom_make_DirElemConstructor(null, null, null);
    tom_make_DirElemConstructor2(null, null, null, null);
    tom_make_DirPIConstructor(null, null);
    tom_make_IfExpr(null, null, null);
    tom_make_InstanceofExpr(null, null);
    tom_make_AnyKindTest();
    tom_make_AttributeTest(null, null);
    tom_make_CommentTest();
    tom_make_DocumentTest(null);
    tom_make_ElementTest(null, null, 0);
    tom_make_PITest(null);
    tom_make_TextTest();
    tom_make_AdditiveExpr(null, 0, null);
    tom_make_ComparisonExpr(null, 0, null);
    tom_make_IntersectExceptExpr(null, 0, null);
    tom_make_MultiplicativeExpr(null, 0, null);
    tom_make_OrExpr(null, null);
    tom_make_RangeExpr(null, null);
    tom_make_UnionExpr(null, null);
    tom_make_MainModule(null, null, null);
    tom_make_NameTest(null);
    tom_make_AttributeValue(0, null);
    tom_make_FunctionDecl(null, null, null, null);
    tom_make_FilterExpr(null, null);
    tom_make_OrderSpec(null, 0, 0, null);
    tom_make_Param(null, null);
    tom_make_AttrCharContent(0, null);
    tom_make_ElementCharContent(null);
    tom_make_Expr(null);
    tom_make_EmptyExpr();
    tom_make_OrderByClause(0, null);
    tom_make_QuantifiedExpr(0, null, null);
    tom_make_TypeswitchExpr(null, null, null, null);
    tom_make_SequenceType(0, null);
    tom_make_SingleType(null, 0);
    tom_make_TreatExpr(null, null);
    tom_make_UnaryExpr(0, null);
    tom_make_VarDecl(0, null, null, null);
    tom_make_AxisStep(0, null, null);
    tom_make_PathExpr(null);
    tom_make_FLWORExpr(null, null, null, null);
    tom_make_VarName(null);
    tom_make_DeclVarName(null);
    tom_make_ForVar(null, null);
    tom_make_ForVarUntyped(null, null);
    tom_make_LetVar(null, null);
    tom_make_LetVarUntyped(null, null);
    tom_make_AndExpr(null, null);
    tom_make_Literal(0, null);
    tom_make_LiteralInteger(null);
    tom_make_LiteralString(null);
    tom_make_FunctionCall(null, null);
    tom_make_FnAvg(null);
    tom_make_FnMin(null);
    tom_make_FnMax(null);
    tom_make_FnTrue();
    tom_make_FnFalse();
    tom_make_FnNot(null);
    tom_make_FnBoolean(null);
    tom_make_FnCount(null);
    tom_make_FnConcat(null, null);
    tom_make_FnContains(null, null);
    tom_make_FnDistinctValues(null);
    tom_make_FnData(null);
    tom_make_FnEmpty(null);
    tom_make_FnExists(null);
    tom_make_FnLast();
    tom_make_XsString(null);
    tom_make_XsDouble(null);
    tom_make_PathExpr(null);
    tom_make_FnSubStringAfter(null, null);
    tom_make_FnSubStringBefore(null, null);
    tom_make_FnStringLength(null);
    tom_make_FnNamespaceURI(null);
    tom_make_FnName(null);
    tom_make_FnNodeName(null);
    tom_make_FnQName(null, null);
    tom_make_FnLocalName(null);
    tom_make_FnRoot(null);
    tom_make_XsUntypedAtomic(null);
    tom_make_FnStringJoin(null, null);
    tom_make_FnPosition();
    tom_make_AtomicType(null, null, null);
  }
  /**
   * Matches any function call whose name equalsIgnorePrefix SqlConstants.QN_COL, so the test is on
   * the name rather than on a built-in code. The four getters below read arguments 0 to 3 and rely
   * on the call having that many.
   */
  protected boolean tom_is_fun_sym_SaCol(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getName().equalsIgnorePrefix(SqlConstants.QN_COL));
  }
  protected Expression tom_get_slot_SaCol_arg1(Expression subject) {
    return ((FunctionCall) subject).getArguments().get(0);
  }
  protected Expression tom_get_slot_SaCol_arg2(Expression subject) {
    return ((FunctionCall) subject).getArguments().get(1);
  }
  protected Expression tom_get_slot_SaCol_arg3(Expression subject) {
    return ((FunctionCall) subject).getArguments().get(2);
  }
  protected Expression tom_get_slot_SaCol_arg4(Expression subject) {
    return ((FunctionCall) subject).getArguments().get(3);
  }
  /**
   * Column-call variant with two argument slots, read from positions 0 and 1.
   */
  protected boolean tom_is_fun_sym_SaXmlCol(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getName().equalsIgnorePrefix(SqlConstants.QN_XMLCOL));
  }
  protected Expression tom_get_slot_SaXmlCol_arg1(Expression subject) {
    return ((FunctionCall) subject).getArguments().get(0);
  }
  protected Expression tom_get_slot_SaXmlCol_arg2(Expression subject) {
    return ((FunctionCall) subject).getArguments().get(1);
  }
  /**
   * Table-call shape with three argument slots, read from positions 0 to 2.
   */
  protected boolean tom_is_fun_sym_SaTable(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getName().equalsIgnorePrefix(SqlConstants.QN_TABLE));
  }
  protected Expression tom_get_slot_SaTable_arg1(Expression subject) {
    return ((FunctionCall) subject).getArguments().get(0);
  }
  protected Expression tom_get_slot_SaTable_arg2(Expression subject) {
    return ((FunctionCall) subject).getArguments().get(1);
  }
  protected Expression tom_get_slot_SaTable_arg3(Expression subject) {
    return ((FunctionCall) subject).getArguments().get(2);
  }
  /**
   * Name-based test like the other sa predicates, against SqlConstants.QN_I2N.
   */
  protected boolean tom_is_fun_sym_SaI2n(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getName().equalsIgnorePrefix(SqlConstants.QN_I2N));
  }
  /**
   * Looks up the declared function for SqlConstants.QN_I2N in staticContext and wraps arg in a
   * call to it, so staticContext must be non-null here; the no-argument constructor leaves it
   * null. The built-in prefix field does not apply to this call.
   */
  protected Expression tom_make_SaI2n(Expression arg) {
    return
      FunctionDecl.createFunctionCall(
        staticContext.getFunction(SqlConstants.QN_I2N),
        DefaultExpressionList.create(arg));
  }
  protected Expression tom_get_slot_SaI2n_arg(Expression subject) {
    return ((FunctionCall) subject).getArguments().get(0);
  }
  protected boolean tom_is_fun_sym_SaI2av(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getName().equalsIgnorePrefix(SqlConstants.QN_I2AV));
  }
  /**
   * Same lookup as tom_make_SaI2n, for SqlConstants.QN_I2AV, with one argument.
   */
  protected Expression tom_make_SaI2av(Expression arg) {
    return
      FunctionDecl.createFunctionCall(
        staticContext.getFunction(SqlConstants.QN_I2AV),
        DefaultExpressionList.create(arg));
  }
  protected Expression tom_get_slot_SaI2av_arg(Expression subject) {
    return ((FunctionCall) subject).getArguments().get(0);
  }
  protected boolean tom_is_fun_sym_SaKeyVal(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getName().equalsIgnorePrefix(SqlConstants.QN_KEYVAL));
  }
  /**
   * Same lookup through staticContext, for SqlConstants.QN_KEYVAL, with one argument.
   */
  protected Expression tom_make_SaKeyVal(Expression arg1) {
    return
      FunctionDecl.createFunctionCall(
        staticContext.getFunction(SqlConstants.QN_KEYVAL),
        DefaultExpressionList.create(arg1));
  }
  protected Expression tom_get_slot_SaKeyVal_arg1(Expression subject) {
    return ((FunctionCall) subject).getArguments().get(0);
  }
  protected boolean tom_is_fun_sym_SaSortGroup(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getName().equalsIgnorePrefix(SqlConstants.QN_SORTGROUP));
  }
  /**
   * Same lookup through staticContext, for SqlConstants.QN_SORTGROUP, with two arguments kept in
   * order.
   */
  protected Expression tom_make_SaSortGroup(Expression arg1, Expression arg2) {
    return
      FunctionDecl.createFunctionCall(
        staticContext.getFunction(SqlConstants.QN_SORTGROUP),
        DefaultExpressionList.create(arg1, arg2));
  }
  protected Expression tom_get_slot_SaSortGroup_arg1(Expression subject) {
    return ((FunctionCall) subject).getArguments().get(0);
  }
  protected Expression tom_get_slot_SaSortGroup_arg2(Expression subject) {
    return ((FunctionCall) subject).getArguments().get(1);
  }
  /**
   * Name-based test against SqlConstants.QN_EXTVAR; the three getters read arguments 0 to 2.
   */
  protected boolean tom_is_fun_sym_SaExtVar(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getName().equalsIgnorePrefix(SqlConstants.QN_EXTVAR));
  }
  protected Expression tom_get_slot_SaExtVar_arg1(Expression subject) {
    return ((FunctionCall) subject).getArguments().get(0);
  }
  protected Expression tom_get_slot_SaExtVar_arg2(Expression subject) {
    return ((FunctionCall) subject).getArguments().get(1);
  }
  protected Expression tom_get_slot_SaExtVar_arg3(Expression subject) {
    return ((FunctionCall) subject).getArguments().get(2);
  }
  /**
   * Only the name is tested and no getters exist, so rules can match this call but not take it
   * apart here.
   */
  protected boolean tom_is_fun_sym_SaExtVarInstances(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getName().equalsIgnorePrefix(SqlConstants.QN_EXTVARINSTANCES));
  }
  /**
   * Name-based test against SqlConstants.QN_EXTVARINSTANCE; its two getters read arguments 0 and
   * 1.
   */
  protected boolean tom_is_fun_sym_SaExtVarInstance(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getName().equalsIgnorePrefix(SqlConstants.QN_EXTVARINSTANCE));
  }
  protected Expression tom_get_slot_SaExtVarInstance_arg1(Expression subject) {
    return ((FunctionCall) subject).getArguments().get(0);
  }
  protected Expression tom_get_slot_SaExtVarInstance_arg2(Expression subject) {
    return ((FunctionCall) subject).getArguments().get(1);
  }
  protected boolean tom_is_fun_sym_SaIfNull(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getName().equalsIgnorePrefix(SqlConstants.QN_IFNULL));
  }
  /**
   * Same lookup through staticContext, for SqlConstants.QN_IFNULL, with two arguments kept in
   * order.
   */
  protected Expression tom_make_SaIfNull(Expression arg1, Expression arg2) {
    return
      FunctionDecl.createFunctionCall(
        staticContext.getFunction(SqlConstants.QN_IFNULL),
        DefaultExpressionList.create(arg1, arg2));
  }
  protected Expression tom_get_slot_SaIfNull_arg1(Expression subject) {
    return ((FunctionCall) subject).getArguments().get(0);
  }
  protected Expression tom_get_slot_SaIfNull_arg2(Expression subject) {
    return ((FunctionCall) subject).getArguments().get(1);
  }
  protected boolean tom_is_fun_sym_SaXmlQuery(Expression subject) {
    return (subject != null) && (subject.getExpressionKind() == Expression.FUNCTION_CALL) &&
             (((FunctionCall) subject).getName().equalsIgnorePrefix(SqlConstants.QN_XMLQUERY));
  }
  /**
   * Same lookup through staticContext, for SqlConstants.QN_XMLQUERY, with one argument.
   */
  protected Expression tom_make_SaXmlQuery(Expression arg1) {
    return
      FunctionDecl.createFunctionCall(
        staticContext.getFunction(SqlConstants.QN_XMLQUERY),
        DefaultExpressionList.create(arg1));
  }
  protected Expression tom_get_slot_SaXmlQuery_arg1(Expression subject) {
    return ((FunctionCall) subject).getArguments().get(0);
  }
  /** This method is never called. It is here to make sure that the
   * generated accessors and constructors get loaded for the tom compiler */
  private final void dummyMakeFunctionLoader2() {
    // Fails at once with AssertionError when assertions are enabled, as in the first loader.
    assert false;
    // Always false for null, so none of the sa predicates or getters below execute.
    if (null instanceof Expression) {
      Expression subject3 = (Expression) null;
      boolean matched3 = false;
      if (tom_is_fun_sym_SaCol(subject3)) {
        tom_get_slot_SaCol_arg1(subject3);
        tom_get_slot_SaCol_arg2(subject3);
        tom_get_slot_SaCol_arg3(subject3);
        tom_get_slot_SaCol_arg4(subject3);
        matched3 = true;
      }
      if (tom_is_fun_sym_SaXmlCol(subject3)) {
        Expression subjectArg1 = tom_get_slot_SaXmlCol_arg1(subject3);
        Expression subjectArg2 = tom_get_slot_SaXmlCol_arg2(subject3);
        Expression first = subjectArg1;
        Expression second = subjectArg2;
        matched3 = true;
      }
      if (tom_is_fun_sym_SaTable(subject3)) {
        Expression subjectArg1 = tom_get_slot_SaTable_arg1(subject3);
        Expression subjectArg2 = tom_get_slot_SaTable_arg2(subject3);
        Expression subjectArg3 = tom_get_slot_SaTable_arg3(subject3);
        Expression first = subjectArg1;
        Expression second = subjectArg2;
        Expression third = subjectArg3;
        matched3 = true;
      }
      if (tom_is_fun_sym_SaI2n(subject3)) {
        Expression subjectArg = tom_get_slot_SaI2n_arg(subject3);
        Expression first = subjectArg;
        matched3 = true;
      }
      if (tom_is_fun_sym_SaI2av(subject3)) {
        Expression subjectArg = tom_get_slot_SaI2av_arg(subject3);
        Expression first = subjectArg;
        matched3 = true;
      }
      if (tom_is_fun_sym_SaKeyVal(subject3)) {
        Expression subjectArg1 = tom_get_slot_SaKeyVal_arg1(subject3);
        Expression first = subjectArg1;
        matched3 = true;
      }
      if (tom_is_fun_sym_SaSortGroup(subject3)) {
        Expression subjectArg1 = tom_get_slot_SaSortGroup_arg1(subject3);
        Expression subjectArg2 = tom_get_slot_SaSortGroup_arg2(subject3);
        Expression first = subjectArg1;
        Expression second = subjectArg2;
        matched3 = true;
      }
      if (tom_is_fun_sym_SaExtVar(subject3)) {
        Expression subjectArg1 = tom_get_slot_SaExtVar_arg1(subject3);
        Expression subjectArg2 = tom_get_slot_SaExtVar_arg2(subject3);
        Expression subjectArg3 = tom_get_slot_SaExtVar_arg3(subject3);
        Expression first = subjectArg1;
        Expression second = subjectArg2;
        Expression third = subjectArg3;
        matched3 = true;
      }
      if (tom_is_fun_sym_SaExtVarInstances(subject3)) {
        matched3 = true;
      }
      if (tom_is_fun_sym_SaExtVarInstance(subject3)) {
        Expression subjectArg1 = tom_get_slot_SaExtVarInstance_arg1(subject3);
        Expression subjectArg2 = tom_get_slot_SaExtVarInstance_arg2(subject3);
        Expression first = subjectArg1;
        Expression second = subjectArg2;
        matched3 = true;
      }
      if (tom_is_fun_sym_SaIfNull(subject3)) {
        Expression subjectArg1 = tom_get_slot_SaIfNull_arg1(subject3);
        Expression subjectArg2 = tom_get_slot_SaIfNull_arg2(subject3);
        Expression first = subjectArg1;
        Expression second = subjectArg2;
        matched3 = true;
      }
      if (tom_is_fun_sym_SaXmlQuery(subject3)) {
        Expression subjectArg1 = tom_get_slot_SaXmlQuery_arg1(subject3);
        Expression first = subjectArg1;
        matched3 = true;
      }
    }
    // Reached only with assertions off; these six makers all look up functions through
    // staticContext and so need it to be set.
    tom_make_SaSortGroup(null, null);
    tom_make_SaIfNull(null, null);
    tom_make_SaI2n(null);
    tom_make_SaI2av(null);
    tom_make_SaKeyVal(null);
    tom_make_SaXmlQuery(null);
  }

  /**
   * Every log overload tests isLoggable first, so message strings and toString calls are only
   * built when this logger is enabled.
   */
  private Logger logger = LogManager.getInstance().comEllefenXqueryExtractorNormalize;

  /**
   * Result of a whole substituteAll run: reset at its start and set once any pass reports
   * exprChanged; getChanged exposes it.
   */
  protected boolean changed = false;
  /**
   * Per-pass flag: substitute clears it before each pass, and substituteAll keeps looping while it
   * is true afterwards. Nothing in this class sets it to true, so a rewrite that changes the tree
   * has to, or substituteAll stops after one pass.
   */
  protected boolean exprChanged = false;

  /**
   * Name generator handed out by getVarNameGenerator; it starts null and no code here assigns it.
   */
  protected VarNameGenerator vng = null;

  /**
   * Static and not final, so an assignment through any instance or subclass changes it for all of
   * them.
   */
  protected static String sa_prefix = "sa";
  /**
   * Namespace that getParentNodeConstructor requires of an i2n call before walking through it.
   * Static and not final; extractNullableCol compares attribute namespaces with a separate literal
   * of the same text, so reassigning this field does not change that check.
   */
  protected static String sa_uri = "http://www.datadirect.com/xquery/sql-adaptor";

  /**
   * Pass limit read once per instance from the maxNormLoop system property, default 250; a value
   * that is not an integer makes construction throw NumberFormatException. With the default,
   * substituteAll stops after at most 252 passes, as traced at its loop check.
   */
  private int maxNormLoop = new Integer(System.getProperty("maxNormLoop", "250")).intValue();

  /**
   * Used by the sa makers to look up function declarations; null unless the StaticContext
   * constructor is used or a subclass assigns it.
   */
  protected StaticContext staticContext;
  /**
   * Never assigned in this class, yet substituteAll asserts it is non-null, so a subclass or
   * caller must set it before normalizing.
   */
  protected ExtractorPragma extractorPragma;

  /**
   * Leaves staticContext null, so the sa makers cannot be used until it is assigned.
   */
  public TomBaseSubstitutionVisitor() {
  }

  /**
   * Stores the static context that the sa makers use for their function lookups.
   */
  public TomBaseSubstitutionVisitor(StaticContext sc) {
    this.staticContext = sc;
  }

  /**
   * Runs substitute again and again, feeding each result into the next pass, until a pass leaves
   * exprChanged false, and returns the last tree. changed then tells the caller whether any pass
   * rewrote anything.
   */
  public Expression substituteAll(Expression e) throws XQueryException {
    assert this.extractorPragma != null;
    Expression ret = e;
    // Cleared once per run rather than per pass, so it collects the result of every pass.
    changed = false;

    int loops = 0;
    do {
      // Each pass starts from the previous pass's result, so rules see the tree as rewritten so
      // far.
      ret = substitute(ret);

      // Same as changed || exprChanged: once true it stays true for the rest of the run.
      changed = changed ? changed : exprChanged;

      // loops is compared before it is incremented, so the test first succeeds on the pass where
      // loops already equals maxNormLoop + 1. With 250, passes 1 to 251 continue and pass 252
      // stops; with assertions on the assert then throws AssertionError, and with them off the
      // partly normalized tree is returned.
      if (loops++ > this.maxNormLoop) {
        assert false : "Normalization failed - maxNormLoop exceeded";
        break;
      }

    } while (exprChanged);

    return ret;
  }

  /**
   * One rewrite pass: clears exprChanged so the flag reflects this pass alone, then delegates to
   * the inherited SubstituteVisitor.substitute. The parent-link checks around the call run only
   * with assertions enabled.
   */
  @Override
  public Expression substitute(Expression e) throws XQueryException {
    Expression ret = e;

    // Must precede super.substitute, because rewrites during the pass set the flag and
    // substituteAll reads it right after.
    exprChanged = false;
    // verify that the parents in the expression tree are ok
    assert CheckParentsVisitor.checkExpression(ret);

    // The inherited visitor may return a different root node, so the result replaces ret instead
    // of being ignored.
    ret = super.substitute(ret);

    // verify that the parents in the expression tree are ok
    assert CheckParentsVisitor.checkExpression(ret);
    return ret;
  }
  /**
   * True if any pass of the latest substituteAll run changed the tree.
   */
  public boolean getChanged() {
    return changed;
  }
  /**
   * Reports only the latest pass, unlike getChanged.
   */
  public boolean getExprChanged() {
    return exprChanged;
  }

  /**
   * Accepts only a FLWOR expression and returns null for anything else, including null. A FLWOR
   * with an order by clause is refused before any matching; otherwise its variables, where clause
   * and return clause go to the three-argument overload, which returns the column call or null.
   */
  public Expression extractNullableColFromData(Expression expr) throws XQueryException {
    if (expr instanceof Expression) {
      Expression subject4 = expr;
      boolean matched4 = false;
      if (tom_is_fun_sym_FLWORExpr(subject4)) {
        ExpressionList subject4Vars = tom_get_slot_FLWORExpr_vars(subject4);
        Expression subject4WhereExpr = tom_get_slot_FLWORExpr_whereExpr(subject4);
        // The order by value is discarded; hasOrderByClause decides below.
        tom_get_slot_FLWORExpr_orderby(subject4);
        Expression subject4ReturnExpr = tom_get_slot_FLWORExpr_returnExpr(subject4);
        ExpressionList vars = subject4Vars;
        Expression predicate = subject4WhereExpr;
        Expression returnClause = subject4ReturnExpr;
        matched4 = true;
        if (matched4) {
          if (((FLWORExpr) expr).hasOrderByClause()) {
            return null;
          } else {
            return extractNullableColFromData(vars, predicate, returnClause);
          }
        }
      }
    }
    return null;
  }

  /**
   * Recognises two shapes, tried in order: for $v in 0 where fn:exists(C) return C with C a sa:col
   * call, then the same with a sa:xmlcol call. It returns the return-clause C when it
   * equalsExpression the C inside fn:exists. Example: for $v in 0 where fn:exists(sa:col(a,b,c,d))
   * return sa:col(a,b,c,d) yields the second sa:col node; a different column in either place
   * yields null.
   */
  public Expression extractNullableColFromData(ExpressionList vars, Expression pred, Expression returnExpr) throws XQueryException {
    if (vars instanceof ExpressionList) {
      ExpressionList varList = vars;
      boolean matched4 = false;
      // instanceof is false for null, so a FLWOR without a where clause falls through to null; the
      // same holds for a null return clause just below.
      if (pred instanceof Expression) {
        Expression predTerm = pred;
        if (returnExpr instanceof Expression) {
          Expression returnTerm = returnExpr;

          // for $x in 0 where fn:exists(sa:col(...)) return sa:col(...)
          if (tom_is_fun_sym_ExpressionList(varList)) {
            ExpressionList varRest = varList;
            // The list must have a first entry, and after it is taken the rest must be empty, as
            // tested below, so exactly one variable binding is allowed.
            if (!(tom_is_empty_ExpressionList_jtExpressionList(varRest))) {
              Expression varHead = tom_get_head_ExpressionList_jtExpressionList(varRest);
              varRest = tom_get_tail_ExpressionList_jtExpressionList(varRest);
              // ForVar also accepts a typed for variable; a let variable fails here.
              if (tom_is_fun_sym_ForVar(varHead)) {
                Expression varN = tom_get_slot_ForVar_name(varHead);
                Expression varExpr = tom_get_slot_ForVar_expr(varHead);
                if (tom_is_fun_sym_LiteralInteger(varExpr)) {
                  String lv = tom_get_slot_LiteralInteger_value(varExpr);
                  // Compared as text, so the bound literal must be written exactly 0.
                  if (tom_terms_equal_String("0", lv)) {
                    // Rejects a second binding: for $v in 0, $w in 1 does not match.
                    if (tom_is_empty_ExpressionList_jtExpressionList(varRest)) {
                      // The where clause must itself be the fn:exists call, not a conjunction
                      // containing one.
                      if (tom_is_fun_sym_FnExists(predTerm)) {
                        Expression predArg = tom_get_slot_FnExists_arg(predTerm);
                        if (tom_is_fun_sym_SaCol(predArg)) {
                          Expression p_arg1 = tom_get_slot_SaCol_arg1(predArg);
                          Expression p_arg2 = tom_get_slot_SaCol_arg2(predArg);
                          Expression p_arg3 = tom_get_slot_SaCol_arg3(predArg);
                          Expression p_arg4 = tom_get_slot_SaCol_arg4(predArg);
                          Expression c1 = predArg;
                          // The return clause must be the column call itself, with no wrapping.
                          if (tom_is_fun_sym_SaCol(returnTerm)) {
                            Expression r_arg1 = tom_get_slot_SaCol_arg1(returnTerm);
                            Expression r_arg2 = tom_get_slot_SaCol_arg2(returnTerm);
                            Expression r_arg3 = tom_get_slot_SaCol_arg3(returnTerm);
                            Expression r_arg4 = tom_get_slot_SaCol_arg4(returnTerm);
                            Expression c2 = returnTerm;
                            matched4 = true;
                            if (matched4) {
                              // Compares with equalsExpression, whereas extractNullableColFromText
                              // and extractNullableCol compare toString output.
                              if (c1.equalsExpression(c2)) {
                                // Returns the node from the return clause, not the one inside
                                // fn:exists, so the caller receives the subtree attached as the
                                // FLWOR's return expression.
                                return c2;
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }

          // for $x in 0 where fn:exists(sa:xmlcol(...)) return sa:xmlcol(...)
          if (tom_is_fun_sym_ExpressionList(varList)) {
            ExpressionList varRest = varList;
            if (!(tom_is_empty_ExpressionList_jtExpressionList(varRest))) {
              Expression varHead = tom_get_head_ExpressionList_jtExpressionList(varRest);
              varRest = tom_get_tail_ExpressionList_jtExpressionList(varRest);
              if (tom_is_fun_sym_ForVar(varHead)) {
                Expression varN = tom_get_slot_ForVar_name(varHead);
                Expression varExpr = tom_get_slot_ForVar_expr(varHead);
                if (tom_is_fun_sym_LiteralInteger(varExpr)) {
                  String lv = tom_get_slot_LiteralInteger_value(varExpr);
                  if (tom_terms_equal_String("0", lv)) {
                    if (tom_is_empty_ExpressionList_jtExpressionList(varRest)) {
                      if (tom_is_fun_sym_FnExists(predTerm)) {
                        Expression predArg = tom_get_slot_FnExists_arg(predTerm);
                        // sa:xmlcol is read with two argument slots, against four for sa:col.
                        if (tom_is_fun_sym_SaXmlCol(predArg)) {
                          Expression p_arg1 = tom_get_slot_SaXmlCol_arg1(predArg);
                          Expression p_arg2 = tom_get_slot_SaXmlCol_arg2(predArg);
                          Expression c1 = predArg;
                          if (tom_is_fun_sym_SaXmlCol(returnTerm)) {
                            Expression r_arg1 = tom_get_slot_SaXmlCol_arg1(returnTerm);
                            Expression r_arg2 = tom_get_slot_SaXmlCol_arg2(returnTerm);
                            Expression c2 = returnTerm;
                            matched4 = true;
                            if (matched4) {
                              // Same equalsExpression test as in the sa:col case.
                              if (c1.equalsExpression(c2)) {
                                return c2;
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    // Neither shape matched, or the columns differed.
    return null;
  }

  /**
   * Same gatekeeping as extractNullableColFromData: only a FLWOR without order by reaches the
   * three-argument overload, and anything else, including null, gives null.
   */
  public Expression extractNullableColCastFromData(Expression expr) throws XQueryException {
    if (expr instanceof Expression) {
      Expression subject6 = expr;
      boolean matched6 = false;
      if (tom_is_fun_sym_FLWORExpr(subject6)) {
        ExpressionList subject6Vars = tom_get_slot_FLWORExpr_vars(subject6);
        Expression subject6WhereExpr = tom_get_slot_FLWORExpr_whereExpr(subject6);
        tom_get_slot_FLWORExpr_orderby(subject6);
        Expression subject6ReturnExpr = tom_get_slot_FLWORExpr_returnExpr(subject6);
        ExpressionList vars = subject6Vars;
        Expression pred = subject6WhereExpr;
        Expression returnExpr = subject6ReturnExpr;
        matched6 = true;
        if (matched6) {
          if (((FLWORExpr) expr).hasOrderByClause()) {
            return null;
          } else {
            return extractNullableColCastFromData(vars, pred, returnExpr);
          }
        }
      }
    }
    return null;
  }

  /**
   * Same header as extractNullableColFromData, one for variable bound to the literal 0 and where
   * fn:exists(sa:col(...)), but the return clause must wrap that column in a call. Three wrappings
   * are tried in order and the whole return expression is returned, so the caller gets the cast
   * together with the column. Example: return xs:double(sa:col(a,b,c,d)) with the same column in
   * fn:exists returns the xs:double call, while a bare sa:col return gives null.
   */
  public Expression extractNullableColCastFromData(ExpressionList vars, Expression pred, Expression returnExpr) throws XQueryException {
    if (vars instanceof ExpressionList) {
      ExpressionList varList = vars;
      boolean matched6 = false;
      // A null where clause fails instanceof and gives null; the return clause is only tested once
      // the header has matched.
      if (pred instanceof Expression) {
        Expression predTerm = pred;
        if (tom_is_fun_sym_ExpressionList(varList)) {
          ExpressionList varRest = varList;
          if (!(tom_is_empty_ExpressionList_jtExpressionList(varRest))) {
            Expression varHead = tom_get_head_ExpressionList_jtExpressionList(varRest);
            varRest = tom_get_tail_ExpressionList_jtExpressionList(varRest);
            if (tom_is_fun_sym_ForVar(varHead)) {
              Expression varN = tom_get_slot_ForVar_name(varHead);
              Expression varExpr = tom_get_slot_ForVar_expr(varHead);
              if (tom_is_fun_sym_LiteralInteger(varExpr)) {
                String lv = tom_get_slot_LiteralInteger_value(varExpr);
                if (tom_terms_equal_String("0", lv)) {
                  // Exactly one binding, as in the other extract methods.
                  if (tom_is_empty_ExpressionList_jtExpressionList(varRest)) {
                    if (tom_is_fun_sym_FnExists(predTerm)) {
                      Expression predArg = tom_get_slot_FnExists_arg(predTerm);
                      // Only sa:col is accepted in the where clause here; there is no sa:xmlcol
                      // variant of this method.
                      if (tom_is_fun_sym_SaCol(predArg)) {
                        Expression p_arg1 = tom_get_slot_SaCol_arg1(predArg);
                        Expression p_arg2 = tom_get_slot_SaCol_arg2(predArg);
                        Expression p_arg3 = tom_get_slot_SaCol_arg3(predArg);
                        Expression p_arg4 = tom_get_slot_SaCol_arg4(predArg);
                        Expression c1 = predArg;
                        matched6 = true;
                        // A null return clause fails instanceof and gives null.
                        if (matched6 && returnExpr instanceof Expression) {
                          Expression returnTerm = returnExpr;
                          // fc(sa:col(...))
                          if (tom_is_fun_sym_FunctionCall(returnTerm)) {
                            Expression fn1s = tom_get_slot_FunctionCall_name(returnTerm);
                            ExpressionList fn2 = tom_get_slot_FunctionCall_args(returnTerm);
                            if (tom_is_fun_sym_ExpressionList(fn2)) {
                              ExpressionList fn2terms = fn2;
                              if (!(tom_is_empty_ExpressionList_jtExpressionList(fn2terms))) {
                                Expression fn3 = tom_get_head_ExpressionList_jtExpressionList(fn2terms);
                                fn2terms = tom_get_tail_ExpressionList_jtExpressionList(fn2terms);
                                if (tom_is_fun_sym_SaCol(fn3)) {
                                  Expression r_arg1 = tom_get_slot_SaCol_arg1(fn3);
                                  Expression r_arg2 = tom_get_slot_SaCol_arg2(fn3);
                                  Expression r_arg3 = tom_get_slot_SaCol_arg3(fn3);
                                  Expression r_arg4 = tom_get_slot_SaCol_arg4(fn3);
                                  Expression c2 = fn3;
                                  // The call must have exactly one argument; f(C, x) does not
                                  // match.
                                  if (tom_is_empty_ExpressionList_jtExpressionList(fn2terms)) {
                                    matched6 = true;
                                    if (matched6) {
                                      Expression castFc = returnTerm;
                                      // equalsExpression decides, and a mismatch falls through to
                                      // the next wrapping rather than returning.
                                      if (c1.equalsExpression(c2)) {
                                        return castFc;
                                      }
                                    }
                                  }
                                }
                              }
                            }
                          }

                          // xs:untypedAtomic(fc(sa:col(...)))
                          if (tom_is_fun_sym_XsUntypedAtomic(returnTerm)) {
                            Expression fn1 = tom_get_slot_XsUntypedAtomic_arg(returnTerm);
                            if (tom_is_fun_sym_FunctionCall(fn1)) {
                              Expression fn2s = tom_get_slot_FunctionCall_name(fn1);
                              ExpressionList fn2 = tom_get_slot_FunctionCall_args(fn1);
                              if (tom_is_fun_sym_ExpressionList(fn2)) {
                                ExpressionList fn2terms = fn2;
                                if (!(tom_is_empty_ExpressionList_jtExpressionList(fn2terms))) {
                                  Expression fn3 = tom_get_head_ExpressionList_jtExpressionList(fn2terms);
                                  fn2terms = tom_get_tail_ExpressionList_jtExpressionList(fn2terms);
                                  if (tom_is_fun_sym_SaCol(fn3)) {
                                    Expression r_arg1 = tom_get_slot_SaCol_arg1(fn3);
                                    Expression r_arg2 = tom_get_slot_SaCol_arg2(fn3);
                                    Expression r_arg3 = tom_get_slot_SaCol_arg3(fn3);
                                    Expression r_arg4 = tom_get_slot_SaCol_arg4(fn3);
                                    Expression c2 = fn3;
                                    // The inner call must have exactly one argument, just as in
                                    // the first wrapping.
                                    if (tom_is_empty_ExpressionList_jtExpressionList(fn2terms)) {
                                      matched6 = true;
                                      if (matched6) {
                                        Expression castFc = returnTerm;
                                        // On a match the outer xs:untypedAtomic call is returned,
                                        // not the inner call.
                                        if (c1.equalsExpression(c2)) {
                                          return castFc;
                                        }
                                      }
                                    }
                                  }
                                }
                              }
                            }
                          }

                          // xs:untypedAtomic(sa:col(...))
                          if (tom_is_fun_sym_XsUntypedAtomic(returnTerm)) {
                            Expression fn1 = tom_get_slot_XsUntypedAtomic_arg(returnTerm);
                            if (tom_is_fun_sym_SaCol(fn1)) {
                              Expression r_arg1 = tom_get_slot_SaCol_arg1(fn1);
                              Expression r_arg2 = tom_get_slot_SaCol_arg2(fn1);
                              Expression r_arg3 = tom_get_slot_SaCol_arg3(fn1);
                              Expression r_arg4 = tom_get_slot_SaCol_arg4(fn1);
                              Expression c2 = fn1;
                              matched6 = true;
                              if (matched6) {
                                Expression castFc = returnTerm;
                                if (c1.equalsExpression(c2)) {
                                  return castFc;
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    // No wrapping matched, or the columns differed.
    return null;
  }

  /**
   * Recognises for $v in 0 where fn:exists(C) return text { C } with C a sa:col call and returns
   * the inner C, not the text constructor. Equality is by toString, so two column calls that print
   * the same count as the same. Order by is checked only after the full shape matched, and a null
   * argument reaches the final assert.
   */
  public Expression extractNullableColFromText(Expression expr) {
    if (expr instanceof Expression) {
      Expression subject9 = expr;
      boolean matched9 = false;
      if (tom_is_fun_sym_FLWORExpr(subject9)) {
        ExpressionList subject9Vars = tom_get_slot_FLWORExpr_vars(subject9);
        Expression subject9WhereExpr = tom_get_slot_FLWORExpr_whereExpr(subject9);
        tom_get_slot_FLWORExpr_orderby(subject9);
        Expression subject9ReturnExpr = tom_get_slot_FLWORExpr_returnExpr(subject9);

        if (tom_is_fun_sym_ExpressionList(subject9Vars)) {
          // Exactly one for binding to the literal 0 is required, checked the same way as in
          // extractNullableColFromData.
          ExpressionList subject9VarsRest = subject9Vars;
          if (!(tom_is_empty_ExpressionList_jtExpressionList(subject9VarsRest))) {
            Expression subject9VarsHead = tom_get_head_ExpressionList_jtExpressionList(subject9VarsRest);
            subject9VarsRest = tom_get_tail_ExpressionList_jtExpressionList(subject9VarsRest);
            if (tom_is_fun_sym_ForVar(subject9VarsHead)) {
              tom_get_slot_ForVar_name(subject9VarsHead);
              Expression subject9VarsHeadExpr = tom_get_slot_ForVar_expr(subject9VarsHead);
              if (tom_is_fun_sym_LiteralInteger(subject9VarsHeadExpr)) {
                String subject9VarsHeadExprValue = tom_get_slot_LiteralInteger_value(subject9VarsHeadExpr);
                if (tom_terms_equal_String("0", subject9VarsHeadExprValue)) {
                  if (tom_is_empty_ExpressionList_jtExpressionList(subject9VarsRest)) {
                    if (tom_is_fun_sym_FnExists(subject9WhereExpr)) {
                      Expression subject9WhereExprArg = tom_get_slot_FnExists_arg(subject9WhereExpr);
                      if (tom_is_fun_sym_SaCol(subject9WhereExprArg)) {
                        tom_get_slot_SaCol_arg1(subject9WhereExprArg);
                        tom_get_slot_SaCol_arg2(subject9WhereExprArg);
                        tom_get_slot_SaCol_arg3(subject9WhereExprArg);
                        tom_get_slot_SaCol_arg4(subject9WhereExprArg);
                        Expression c1 = subject9WhereExprArg;
                        // The return clause must be a computed text constructor directly around
                        // the column.
                        if (tom_is_fun_sym_CompTextConstructor(subject9ReturnExpr)) {
                          Expression subject9ReturnExprExpression = tom_get_slot_CompTextConstructor_expression(subject9ReturnExpr);
                          if (tom_is_fun_sym_SaCol(subject9ReturnExprExpression)) {
                            tom_get_slot_SaCol_arg1(subject9ReturnExprExpression);
                            tom_get_slot_SaCol_arg2(subject9ReturnExprExpression);
                            tom_get_slot_SaCol_arg3(subject9ReturnExprExpression);
                            tom_get_slot_SaCol_arg4(subject9ReturnExprExpression);
                            Expression c2 = subject9ReturnExprExpression;
                            matched9 = true;
                            if (matched9) {
                              // A FLWOR with order by is refused here, after the shape matched.
                              if (((FLWORExpr) expr).hasOrderByClause()) {
                                return null;
                              } else {
                                // Compares printed forms rather than using equalsExpression.
                                if (c1.toString().equals(c2.toString())) {
                                  return c2;
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      // Any non-null input that did not match ends here with null.
      return null;
    }
    // Reached only for a null expr, since every non-null Expression passes instanceof; with
    // assertions on this throws AssertionError, otherwise null is returned.
    assert false;
    return null;
  }

  /**
   * Extracts the nullable column from a FLWOR expression.
   *
   * @param expr FLWOR expression to search
   * @return the nullable column, or null
   */
  public Expression extractNullableCol(Expression expr) {
    // Two attempts on the same FLWOR, first with sa:col and then with sa:xmlcol: for $v in 0 where
    // fn:exists(C) return element N { attribute A {...}, text { C } }. The element content must be
    // an Expr of exactly two members with the attribute first, and the attribute name's namespace
    // URI must equal the same text as sa_uri. The text's C is returned when it prints the same as
    // the where clause's C.
    if (expr instanceof Expression) {
      Expression subject10 = expr;
      boolean matched10 = false;
      if (tom_is_fun_sym_FLWORExpr(subject10)) {
        ExpressionList subject10Vars = tom_get_slot_FLWORExpr_vars(subject10);
        Expression subject10WhereExpr = tom_get_slot_FLWORExpr_whereExpr(subject10);
        tom_get_slot_FLWORExpr_orderby(subject10);
        Expression subject10ReturnExpr = tom_get_slot_FLWORExpr_returnExpr(subject10);

        if (tom_is_fun_sym_ExpressionList(subject10Vars)) {
          ExpressionList subject10VarsRest = subject10Vars;
          if (!(tom_is_empty_ExpressionList_jtExpressionList(subject10VarsRest))) {
            Expression subject10VarsHead = tom_get_head_ExpressionList_jtExpressionList(subject10VarsRest);
            subject10VarsRest = tom_get_tail_ExpressionList_jtExpressionList(subject10VarsRest);
            if (tom_is_fun_sym_ForVar(subject10VarsHead)) {
              tom_get_slot_ForVar_name(subject10VarsHead);
              Expression subject10VarsHeadExpr = tom_get_slot_ForVar_expr(subject10VarsHead);
              if (tom_is_fun_sym_LiteralInteger(subject10VarsHeadExpr)) {
                String subject10VarsHeadExprValue = tom_get_slot_LiteralInteger_value(subject10VarsHeadExpr);
                if (tom_terms_equal_String("0", subject10VarsHeadExprValue)) {
                  if (tom_is_empty_ExpressionList_jtExpressionList(subject10VarsRest)) {
                    if (tom_is_fun_sym_FnExists(subject10WhereExpr)) {
                      Expression subject10WhereExprArg = tom_get_slot_FnExists_arg(subject10WhereExpr);
                      if (tom_is_fun_sym_SaCol(subject10WhereExprArg)) {
                        tom_get_slot_SaCol_arg1(subject10WhereExprArg);
                        tom_get_slot_SaCol_arg2(subject10WhereExprArg);
                        tom_get_slot_SaCol_arg3(subject10WhereExprArg);
                        tom_get_slot_SaCol_arg4(subject10WhereExprArg);
                        Expression c1 = subject10WhereExprArg;
                        // The element name is read but not matched, so any computed element
                        // qualifies.
                        if (tom_is_fun_sym_CompElemConstructor(subject10ReturnExpr)) {
                          tom_get_slot_CompElemConstructor_name(subject10ReturnExpr);
                          Expression subject10ReturnExprExpression = tom_get_slot_CompElemConstructor_expression(subject10ReturnExpr);
                          // The element content must be a sequence expression; a lone text
                          // constructor as content does not match.
                          if (tom_is_fun_sym_Expr(subject10ReturnExprExpression)) {
                            ExpressionList subject10ReturnExprSequence = tom_get_slot_Expr_sequence(subject10ReturnExprExpression);
                            if (tom_is_fun_sym_ExpressionList(subject10ReturnExprSequence)) {
                              ExpressionList subject10ReturnExprSequenceRest = subject10ReturnExprSequence;
                              if (!(tom_is_empty_ExpressionList_jtExpressionList(subject10ReturnExprSequenceRest))) {
                                Expression subject10ReturnExprSequenceHead = tom_get_head_ExpressionList_jtExpressionList(subject10ReturnExprSequenceRest);
                                subject10ReturnExprSequenceRest = tom_get_tail_ExpressionList_jtExpressionList(subject10ReturnExprSequenceRest);
                                // The first member must be a computed attribute; its value
                                // expression is read but not matched.
                                if (tom_is_fun_sym_CompAttrConstructor(subject10ReturnExprSequenceHead)) {
                                  Expression subject10ReturnExprSequenceHeadName = tom_get_slot_CompAttrConstructor_name(subject10ReturnExprSequenceHead);
                                  tom_get_slot_CompAttrConstructor_expression(subject10ReturnExprSequenceHead);
                                  // The name of a computed attribute is a QName, so this test
                                  // fails only for a null name.
                                  if (tom_is_fun_sym_QName(subject10ReturnExprSequenceHeadName)) {
                                    tom_get_slot_QName_prefix(subject10ReturnExprSequenceHeadName);
                                    tom_get_slot_QName_localPart(subject10ReturnExprSequenceHeadName);
                                    String uri = tom_get_slot_QName_uri(subject10ReturnExprSequenceHeadName);
                                    // A second member must exist, and below the rest must then be
                                    // empty, so the sequence has exactly two members.
                                    if (!(tom_is_empty_ExpressionList_jtExpressionList(subject10ReturnExprSequenceRest))) {
                                      Expression subject10ReturnExprSequenceSecond = tom_get_head_ExpressionList_jtExpressionList(subject10ReturnExprSequenceRest);
                                      subject10ReturnExprSequenceRest = tom_get_tail_ExpressionList_jtExpressionList(subject10ReturnExprSequenceRest);
                                      // The second member must be a text constructor directly
                                      // around the column.
                                      if (tom_is_fun_sym_CompTextConstructor(subject10ReturnExprSequenceSecond)) {
                                        Expression subject10ReturnExprSequenceSecondExpression = tom_get_slot_CompTextConstructor_expression(subject10ReturnExprSequenceSecond);
                                        if (tom_is_fun_sym_SaCol(subject10ReturnExprSequenceSecondExpression)) {
                                          tom_get_slot_SaCol_arg1(subject10ReturnExprSequenceSecondExpression);
                                          tom_get_slot_SaCol_arg2(subject10ReturnExprSequenceSecondExpression);
                                          tom_get_slot_SaCol_arg3(subject10ReturnExprSequenceSecondExpression);
                                          tom_get_slot_SaCol_arg4(subject10ReturnExprSequenceSecondExpression);
                                          Expression c2 = subject10ReturnExprSequenceSecondExpression;
                                          if (tom_is_empty_ExpressionList_jtExpressionList(subject10ReturnExprSequenceRest)) {
                                            matched10 = true;
                                            if (matched10) {
                                              // Order by is checked only after the whole shape
                                              // matched.
                                              if (((FLWORExpr) expr).hasOrderByClause()) {
                                                return null;
                                              } else {
                                                // The literal has the same text as sa_uri, and a
                                                // null uri, as for an attribute in no namespace,
                                                // simply fails the test. Example: content (attribute
                                                // x {1}, text {C}) with x in no namespace gives
                                                // null.
                                                if (uri != null && uri.equals("http://www.datadirect.com/xquery/sql-adaptor")
                                                    && c1.toString().equals(c2.toString())) {
                                                  return c2;
                                                }
                                              }
                                            }
                                          }
                                        }
                                      }
                                    }
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      // Second attempt, identical apart from sa:xmlcol in both places; reached only when the first
      // one did not return.
      if (tom_is_fun_sym_FLWORExpr(subject10)) {
        ExpressionList subject10Vars = tom_get_slot_FLWORExpr_vars(subject10);
        Expression subject10WhereExpr = tom_get_slot_FLWORExpr_whereExpr(subject10);
        tom_get_slot_FLWORExpr_orderby(subject10);
        Expression subject10ReturnExpr = tom_get_slot_FLWORExpr_returnExpr(subject10);

        if (tom_is_fun_sym_ExpressionList(subject10Vars)) {
          ExpressionList subject10VarsRest = subject10Vars;
          if (!(tom_is_empty_ExpressionList_jtExpressionList(subject10VarsRest))) {
            Expression subject10VarsHead = tom_get_head_ExpressionList_jtExpressionList(subject10VarsRest);
            subject10VarsRest = tom_get_tail_ExpressionList_jtExpressionList(subject10VarsRest);
            if (tom_is_fun_sym_ForVar(subject10VarsHead)) {
              tom_get_slot_ForVar_name(subject10VarsHead);
              Expression subject10VarsHeadExpr = tom_get_slot_ForVar_expr(subject10VarsHead);
              if (tom_is_fun_sym_LiteralInteger(subject10VarsHeadExpr)) {
                String subject10VarsHeadExprValue = tom_get_slot_LiteralInteger_value(subject10VarsHeadExpr);
                if (tom_terms_equal_String("0", subject10VarsHeadExprValue)) {
                  if (tom_is_empty_ExpressionList_jtExpressionList(subject10VarsRest)) {
                    if (tom_is_fun_sym_FnExists(subject10WhereExpr)) {
                      Expression subject10WhereExprArg = tom_get_slot_FnExists_arg(subject10WhereExpr);
                      if (tom_is_fun_sym_SaXmlCol(subject10WhereExprArg)) {
                        tom_get_slot_SaXmlCol_arg1(subject10WhereExprArg);
                        tom_get_slot_SaXmlCol_arg2(subject10WhereExprArg);
                        Expression c1 = subject10WhereExprArg;
                        if (tom_is_fun_sym_CompElemConstructor(subject10ReturnExpr)) {
                          tom_get_slot_CompElemConstructor_name(subject10ReturnExpr);
                          Expression subject10ReturnExprExpression = tom_get_slot_CompElemConstructor_expression(subject10ReturnExpr);
                          if (tom_is_fun_sym_Expr(subject10ReturnExprExpression)) {
                            ExpressionList subject10ReturnExprSequence = tom_get_slot_Expr_sequence(subject10ReturnExprExpression);
                            if (tom_is_fun_sym_ExpressionList(subject10ReturnExprSequence)) {
                              ExpressionList subject10ReturnExprSequenceRest = subject10ReturnExprSequence;
                              if (!(tom_is_empty_ExpressionList_jtExpressionList(subject10ReturnExprSequenceRest))) {
                                Expression subject10ReturnExprSequenceHead = tom_get_head_ExpressionList_jtExpressionList(subject10ReturnExprSequenceRest);
                                subject10ReturnExprSequenceRest = tom_get_tail_ExpressionList_jtExpressionList(subject10ReturnExprSequenceRest);
                                if (tom_is_fun_sym_CompAttrConstructor(subject10ReturnExprSequenceHead)) {
                                  Expression subject10ReturnExprSequenceHeadName = tom_get_slot_CompAttrConstructor_name(subject10ReturnExprSequenceHead);
                                  tom_get_slot_CompAttrConstructor_expression(subject10ReturnExprSequenceHead);
                                  if (tom_is_fun_sym_QName(subject10ReturnExprSequenceHeadName)) {
                                    tom_get_slot_QName_prefix(subject10ReturnExprSequenceHeadName);
                                    tom_get_slot_QName_localPart(subject10ReturnExprSequenceHeadName);
                                    String uri = tom_get_slot_QName_uri(subject10ReturnExprSequenceHeadName);
                                    if (!(tom_is_empty_ExpressionList_jtExpressionList(subject10ReturnExprSequenceRest))) {
                                      Expression subject10ReturnExprSequenceSecond = tom_get_head_ExpressionList_jtExpressionList(subject10ReturnExprSequenceRest);
                                      subject10ReturnExprSequenceRest = tom_get_tail_ExpressionList_jtExpressionList(subject10ReturnExprSequenceRest);
                                      if (tom_is_fun_sym_CompTextConstructor(subject10ReturnExprSequenceSecond)) {
                                        Expression subject10ReturnExprSequenceSecondExpression = tom_get_slot_CompTextConstructor_expression(subject10ReturnExprSequenceSecond);
                                        if (tom_is_fun_sym_SaXmlCol(subject10ReturnExprSequenceSecondExpression)) {
                                          tom_get_slot_SaXmlCol_arg1(subject10ReturnExprSequenceSecondExpression);
                                          tom_get_slot_SaXmlCol_arg2(subject10ReturnExprSequenceSecondExpression);
                                          Expression c2 = subject10ReturnExprSequenceSecondExpression;
                                          if (tom_is_empty_ExpressionList_jtExpressionList(subject10ReturnExprSequenceRest)) {
                                            matched10 = true;
                                            if (matched10) {
                                              if (((FLWORExpr) expr).hasOrderByClause()) {
                                                return null;
                                              } else {
                                                // Same namespace and printed-form test as in the
                                                // sa:col attempt.
                                                if (uri != null && uri.equals("http://www.datadirect.com/xquery/sql-adaptor")
                                                    && c1.toString().equals(c2.toString())) {
                                                  return c2;
                                                }
                                              }
                                            }
                                          }
                                        }
                                      }
                                    }
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      // Neither attempt matched.
      return null;
    }
    // Reached only for a null expr; throws AssertionError with assertions on, else returns null.
    assert false;
    return null;
  }

  /**
   * Cheap when logging is off: isLoggable is tested before anything is passed on.
   */
  protected void log(String s) {
    if (logger.isLoggable()) {
      logger.log(s);
    }
  }

  /**
   * Calls e.toString only when logging is on, so e must then be non-null.
   */
  protected void log(String s, Expression e) {
    if (logger.isLoggable()) {
      String fullMessage = s + e.toString();
      logger.log(fullMessage);
    }
  }

  /**
   * Prefixes msg with indent spaces. Example: indent 3 and msg "rule" log "   rule". indent must
   * be non-negative; the assert checks this only with assertions enabled, and the same value sizes
   * the StringBuffer.
   */
  protected void log(int indent, String msg) {
    if (logger.isLoggable()) {
      assert (indent >= 0);
      StringBuffer sb = new StringBuffer(indent);

      assert (indent >= 0);
      for (int i = 0; i < indent; i++) {
        sb.append(' ');
      }

      sb.append(msg);

      logger.log(sb.toString());
    }
  }
  /**
   * Joins msg and e by string concatenation, so a null e prints as null instead of failing, then
   * indents through log(int, String).
   */
  protected void log(int indent, String msg, Expression e) {
    if (logger.isLoggable()) {
      String s = msg + e;
      log(indent, s);
    }
  }

  /**
   * Returns vng as it stands, which is null unless a subclass assigned it.
   */
  public VarNameGenerator getVarNameGenerator() {
    return vng;
  }

  /**
   * Walks up from node through parents that only pass a value along, and returns the nearest
   * document or element constructor, computed or direct, that holds it as content, or null. A
   * FLWOR is passed only if node is its return clause, a sequence Expr always, and a function call
   * only if it is i2n in the sa_uri namespace. Example: in element e { for $x in ... return
   * (sa:i2n(C)) }, starting from C the walk passes i2n, the Expr and the FLWOR and returns the
   * element constructor.
   */
  public static Expression getParentNodeConstructor(Expression node) {
    // A null node, or a root with no parent, yields null.
    if (node == null || node.getParent() == null) return null;
    Expression parent = node.getParent();

    if (parent.getExpressionKind() == Expression.FLWOR_EXPR) {
      FLWORExpr flwor = (FLWORExpr) parent;
      // Identity comparison: a node in the where clause or in a binding is not content, so the
      // walk stops with null.
      if (flwor.getReturnExpression() == node) {
        return getParentNodeConstructor(parent);
      } else {
        return null;
      }
    } else if (parent.getExpressionKind() == Expression.EXPR) {
      // A sequence Expr passes content along, whatever position node has in it.
      return getParentNodeConstructor(parent);
    } else if (parent.getExpressionKind() == Expression.FUNCTION_CALL &&
        ((FunctionCall) parent).getName().getNamespaceURI().equals(sa_uri) &&
        ((FunctionCall) parent).getName().getLocalPart().equals("i2n")) {
      // Only an i2n call in the sa_uri namespace is looked through; the prefix of its name is not
      // consulted.
      return getParentNodeConstructor(parent);
    } else if (parent.getExpressionKind() == Expression.COMP_DOC_CONSTRUCTOR
        || parent.getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR
        || parent.getExpressionKind() == Expression.DIR_ELEM_CONSTRUCTOR) {
      // Attribute, text, comment and PI constructors are not in this test, so content inside them
      // yields null.
      return parent;
    } else {
      return null;
    }
  }

  /**
   * True exactly when getParentNodeConstructor finds a document or element constructor above node.
   */
  public static boolean inNodeContent(Expression node) {
    Expression parent = getParentNodeConstructor(node);
    return parent != null;
  }

  /**
   * Clears the normalization context of this node and all its subnodes.
   *
   * @param expr expression to reset
   * @throws XQueryException
   */
  public static void resetExprId(Expression expr) throws XQueryException {
    // Clears in fPost, so each node is reset after its children have been visited; fPre does
    // nothing.
    AllExpressionVisitor.Functor resetExprId = new AllExpressionVisitor.Functor() {
      @Override
      public void fPost(Expression expr) {
        expr.setNormalizationContext(null);
      }
      @Override
      public void fPre(Expression expr) {
      }
    };

    // The traversal order and which nodes are reached come from AllExpressionVisitor; this method
    // only supplies the functor.
    AllExpressionVisitor rev = new AllExpressionVisitor(resetExprId);
    expr.accept(rev);
  }

  /**
   * Created on the first hookUpInParent call and reused by later calls on this instance; typed as
   * SubstituteVisitor, so hookUpInParent casts it back to its local class.
   */
  SubstituteVisitor hookupVisitor = null;

  /**
   * Replaces the original expression with the new one among the
   * children of the parent.
   *
   * @param parent parent to update
   * @param origExpr item to remove from parent
   * @param newExpr the new item to hook up in the parent
   * @throws XQueryException
   */
  void hookUpInParent(Expression parent, Expression origExpr, Expression newExpr) throws XQueryException {
    // Runs a substitution over parent that keeps every node as it is except origExpr, which is
    // replaced by newExpr, so newExpr takes origExpr's place among the nodes the substitution
    // reaches. Nodes are matched by identity, so an equal but distinct copy of origExpr stays
    // where it is. The final assert requires that parent itself comes back and that newExpr now
    // has parent as its parent.
    class HookupVisitor extends SubstituteVisitor implements AllExpressionVisitor.Functor {
      private Expression startExpr = null;
      private Expression origExpr = null;
      private Expression newExpr = null;
      private int level = 0;

      /**
       * Registers itself as the pre/post function, so the inherited substitute calls fPre and
       * fPost on the nodes it visits.
       */
      public HookupVisitor() { setPrePostFunction(this); }

      @Override
      public Expression substitute(Expression e) throws XQueryException {
        // Records the root so fPre can leave it alone; the root must come back as itself for the
        // assert in hookUpInParent to hold.
        this.startExpr = e;
        return super.substitute(e);
      }

      /**
       * Drops the three node references so the reused visitor keeps no old trees between calls;
       * level is not touched.
       */
      public void reset() { this.startExpr = null; this.origExpr = null; this.newExpr = null; }
      public void setOrigExpr(Expression origExpr) { this.origExpr = origExpr; }
      public void setNewExpr(Expression newExpr) { this.newExpr = newExpr; }

      @Override
      public void fPre(Expression c) throws XQueryException {
        // The root gets no substitute expression of its own.
        if (c == this.startExpr) {
          return;
        }

        // Identity match: only the exact object passed as origExpr is replaced.
        if (c == this.origExpr) {
          setSubstituteExpression(this.newExpr);
        } else {
          // Every other node is substituted by itself, which leaves it in place.
          setSubstituteExpression(c);
        }
      }

      @Override
      public void fPost(Expression c) throws XQueryException {
      }
    }
    // Lazy creation; the same visitor serves every later call on this instance.
    if (hookupVisitor == null) {
      hookupVisitor = new HookupVisitor();
    }

    ((HookupVisitor) hookupVisitor).setOrigExpr(origExpr);
    ((HookupVisitor) hookupVisitor).setNewExpr(newExpr);

    // The substitution starts at parent, so origExpr is only replaced if the substitution reaches
    // it from there.
    Expression s = hookupVisitor.substitute(parent);

    // Checked only with assertions enabled; reset runs only when substitute returned normally, and
    // the next call sets origExpr and newExpr again anyway.
    assert (s == parent && newExpr.getParent() == parent);
    ((HookupVisitor) hookupVisitor).reset();
  }
}
