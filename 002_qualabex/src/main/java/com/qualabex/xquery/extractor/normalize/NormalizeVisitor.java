package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.NamespaceContext;
import com.qualabex.xquery.ReplaceVariableNameVisitor;
import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xml.schema.Declaration;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.VariableContext;
import com.qualabex.xquery.expr.AbortException;
import com.qualabex.xquery.expr.AdditiveExpr;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.AnyKindTest;
import com.qualabex.xquery.expr.AtomicType;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.CastExpr;
import com.qualabex.xquery.expr.CheckParentsVisitor;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompCommentConstructor;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompNCName;
import com.qualabex.xquery.expr.CompPIConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.DirCommentConstructor;
import com.qualabex.xquery.expr.DirElemConstructor;
import com.qualabex.xquery.expr.DirPIConstructor;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.ExpressionListIterator;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FilterExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.IntersectExceptExpr;
import com.qualabex.xquery.expr.LeftRightHandSideExpression;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.expr.Module;
import com.qualabex.xquery.expr.MultiplicativeExpr;
import com.qualabex.xquery.expr.OrExpr;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.OrderingModeDecl;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.Prolog;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.QuantifiedExpr;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.SingleType;
import com.qualabex.xquery.expr.TreatExpr;
import com.qualabex.xquery.expr.UnaryExpr;
import com.qualabex.xquery.expr.UnionExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.CheckSupportedAfterNormalization;
import com.qualabex.xquery.extractor.CheckSupportedBeforeNormalization;
import com.qualabex.xquery.extractor.ExtractorConnection;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorPragma;
import com.qualabex.xquery.extractor.metadata.Attribute;
import com.qualabex.xquery.extractor.metadata.ExtractorMetaData;
import com.qualabex.xquery.extractor.metadata.FunctionMetaData;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.extractor.util.SqlUtil;
import com.qualabex.xquery.saxon.type.SchemaType;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQElemuteType;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

@SuppressWarnings("fallthrough")
public class NormalizeVisitor extends TomBaseSubstitutionVisitor {
  protected final Logger logger = LogManager.getInstance().comEllefenXqueryExtractorNormalize;
  protected final Logger extractorlogger = LogManager.getInstance().comEllefenXqueryExtractor;

  /**
   * This must be set before evalNamespaceURI reaches the FLWOR rule, because that rule resolves
   * QN_I2AV through it.
   *
   * Must be set before nodeStringValue builds an fn:concat call, which reads it without a null
   * check.
   *
   * Must be set before isAtomicFromExpr meets a FunctionCall that is not an SQL update, because
   * the declaration lookup goes through it.
   *
   * Must be set before any of the tests meets a function call, or getFunction is invoked on null.
   */
  StaticContext staticContext = null;
  private PreNormalizeVisitor _preNormalizeVisitor = null;
  protected ExtractorConnection _extractorConnection = null;
  protected ExtractorMetaData extractorMetaData = null;

  private int fixedId;
  /**
   * Inlined collections keyed by the string literal passed to the collection call, so repeated
   * calls for one name reuse one InlinedCollection.
   */
  private Map inlinedCollectionMap;
  /**
   * The same InlinedCollection objects keyed by their metadata type name; filled together with
   * inlinedCollectionMap.
   */
  private Map inlinedCollectionMapBySchemaType;
  /**
   * Saved and cleared around each where clause visit in normalizeFLWORExpression. If it is set
   * after the visit, the FLWOR counts as changed.
   *
   * Set when a general comparison was turned into a value comparison because only its effective
   * boolean value is needed.
   */
  private boolean GCtoVCOccurred;
  // cached expressions keyed by Integer id
  HashMap treeExpressions;
  /**
   * Recomputed from option 13 at the start of each query.
   */
  boolean generateNodeIds; // one time per tree
  protected AllExpressionVisitor resetXQTypeVisitor = null;
  /**
   * Visitor that marks an expression for another normalization attempt. It is used on the
   * grandparent of an unnormalized distinct-values call.
   */
  protected AllExpressionVisitor setTryNormalizationVisitor = null;
  protected AllExpressionVisitor clearTryNormalizationVisitor = null;

  private NormalizeFlworExpr normalizeFlwor = null;
  private ReducePathExprVisitor reducePathExpr = null;
  private AssignExprId assignExprId = null;

  private boolean retypeNormalized;
  private boolean retryNormalized;

  private boolean localNormalizeOptimization;

  boolean buildExistsTopPredicate;

  boolean keepIfExpr;

  boolean doPrenormalizationStuff = true;

  /**
   * Used for every clone of shared arguments when one SQL call is split into several.
   */
  private Expression.CloneContext cloneContext;

  /**
   * Flag used to notify the normalize visitor that the query we are normalizing
   * contains updates.
   *
   * Set to true once any SQL insert or update call is seen. It is never reset here.
   */
  protected boolean isUpdatingQuery;

  /**
   * Used only for the final fallback, when no simplification rule applies.
   */
  protected NormalizeVisitorUtil nvu;

  //this value is used only for computing the indentation in the logs
  private int neIndent = -1;
  // counters reported in the log
  private int neCnt = 0; // normalize expression count
  private int exprChangedCnt = 0;
  private ExpressionList _mainModuleDeclarations = null;

  /**
   * Null-safe equality: two nulls count as equal, and a single null never equals a non-null
   * symbol.
   */
  private static boolean cmpFunSym(Object s1, Object s2) {
    if (s1 == null && s2 == null)
      return true;
    else if (s1 != null && s2 != null)
      return s1.equals(s2);
    return false;
  }

  /**
   * Prepends in place, so the caller's list is changed and the same instance is returned; a null
   * list fails here.
   */
  private static ExpressionList addList(ExpressionList l, Expression e) {
    l.add(0, e);
    return (l);

  }

  /**
   * intern() returns the canonical instance of "E", so this constant is the same object as the
   * literal "E" and matches it even under identity comparison.
   */
  private static final Object TOM_EXPRESSION = new String("E").intern();
  private static final Object TOM_EXPRESSION_LIST = new String("L").intern();

  private String tomBuiltInFunctionCallNamePrefix = null;

  /**
   * When creating built in function calls, set the name prefix to be used
   */
  @Override
  protected void setBuiltInFunctionCallNamePrefix(String prefix) {
    // Passing null restores the default naming used by tomCreateBuiltInFunctionCall.
    tomBuiltInFunctionCallNamePrefix = prefix;
  }

  /**
   * Substitute call to StaticContext using correct prefix.
   */
  @Override
  protected FunctionCall tomCreateBuiltInFunctionCall(int fo, ExpressionList arguments) {
    FunctionCall f = StaticContext.createBuiltInFunctionCall(fo, arguments);
    // The prefix is set after creation, so with no prefix the name is whatever StaticContext
    // assigned.
    if (tomBuiltInFunctionCallNamePrefix != null) {
      f.getName().setPrefix(tomBuiltInFunctionCallNamePrefix);
    }
    return f;
  }

/**
 * Private and final, so only code in this class can reach it. No caller needs its result: it
 * returns nothing, and every value it computes or builds is thrown away.
 */
private final void dummyTomMakeFunctionLoader() {
		 /* Dummy function, do NOT call it:
			it only references every matched pattern and every constructor symbol.
		*/

		assert (false);
		// The assert above stops a call only when assertions are enabled. Even without it, this
		// test is always false in Java, because null is never an instance of anything, so nothing
		// in this block ever runs. Casting null to Expression only gives the variable a static
		// type, so the symbol tests and slot readers below resolve to their Expression overloads.
		if (null instanceof Expression) {
final Expression tom_match1_1 = (Expression) null;
{
// Each pattern sits in its own brace block so that locals such as tom_e, tom_f and the status flag
// can be declared again in every block without clashing. None of them outlives its block.
if (tom_is_fun_sym_LiteralString(tom_match1_1)) {
final String tom_string=tom_get_slot_LiteralString_value(tom_match1_1);
if(tom_terms_equal_String("",tom_string)) { boolean tom_match1_tom_anti_constraints_status = true;}
}

}
{
if (tom_is_fun_sym_EmptyExpr(tom_match1_1)) {
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_FnFalse(tom_match1_1)) {
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_FnTrue(tom_match1_1)) {
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_LetVar(tom_match1_1)) {
tom_get_slot_LetVar_name(tom_match1_1);
tom_get_slot_LetVar_expr(tom_match1_1);
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_VarName(tom_match1_1)) {
final Expression tom_name=tom_get_slot_VarName_name(tom_match1_1);
final Expression tom_e=tom_name;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_DeclVarName(tom_match1_1)) {
final Expression tom_decl=tom_get_slot_DeclVarName_decl(tom_match1_1);
final Expression tom_e=tom_decl;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_Literal(tom_match1_1)) {
final int tom_type=tom_get_slot_Literal_type(tom_match1_1);
final String tom_string=tom_get_slot_Literal_characters(tom_match1_1);
// Both fields are compared against constants, and the flag is set only when both match. The same
// check holds for every pattern below that tests a number or string against a fixed value.
if(tom_terms_equal_int(0,tom_type)&&tom_terms_equal_String("",tom_string)) { boolean tom_match1_tom_anti_constraints_status = true;}
}

}
{
if (tom_is_fun_sym_FnDistinctValues(tom_match1_1)) {
final Expression tom_arg=tom_get_slot_FnDistinctValues_arg(tom_match1_1);
final Expression tom_e=tom_arg;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_OrderSpec(tom_match1_1)) {
final Expression tom_expression=tom_get_slot_OrderSpec_expression(tom_match1_1);
final int tom_order=tom_get_slot_OrderSpec_order(tom_match1_1);
final int tom_emptyOrder=tom_get_slot_OrderSpec_emptyOrder(tom_match1_1);
final Expression tom_collation=tom_get_slot_OrderSpec_collation(tom_match1_1);
final Expression tom_e=tom_expression;
// Here the constant tests come after tom_e is bound, so only tom_f depends on them. Moving a
// binding across such a test changes which slots count as bound only when the constants match.
if(tom_terms_equal_int(0,tom_order)&&tom_terms_equal_int(0,tom_emptyOrder)) {
final Expression tom_f=tom_collation;
 boolean tom_match1_tom_anti_constraints_status = true;
}
}

}
{
if (tom_is_fun_sym_PathExpr(tom_match1_1)) {
// This pattern reads the steps slot and drops it. The pattern in the next block tests the same
// symbol but binds the steps, so PathExpr is referenced by two patterns.
tom_get_slot_PathExpr_steps(tom_match1_1);
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_PathExpr(tom_match1_1)) {
final ExpressionList tom_steps=tom_get_slot_PathExpr_steps(tom_match1_1);
final ExpressionList tom_e=tom_steps;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_QuantifiedExpr(tom_match1_1)) {
final int tom_type=tom_get_slot_QuantifiedExpr_type(tom_match1_1);
final ExpressionList tom_variables=tom_get_slot_QuantifiedExpr_variables(tom_match1_1);
final Expression tom_satisfiesExpression=tom_get_slot_QuantifiedExpr_satisfiesExpression(tom_match1_1);
if(tom_terms_equal_int(0,tom_type)) {
final ExpressionList tom_el=tom_variables;
final Expression tom_e=tom_satisfiesExpression;
 boolean tom_match1_tom_anti_constraints_status = true;
}
}

}
{
if (tom_is_fun_sym_FilterExpr(tom_match1_1)) {
final Expression tom_expression=tom_get_slot_FilterExpr_expression(tom_match1_1);
final ExpressionList tom_predicates=tom_get_slot_FilterExpr_predicates(tom_match1_1);
final Expression tom_e=tom_expression;
final ExpressionList tom_el=tom_predicates;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_ComparisonExpr(tom_match1_1)) {
final Expression tom_leftHandSide=tom_get_slot_ComparisonExpr_leftHandSide(tom_match1_1);
final int tom_operator=tom_get_slot_ComparisonExpr_operator(tom_match1_1);
final Expression tom_rightHandSide=tom_get_slot_ComparisonExpr_rightHandSide(tom_match1_1);
final Expression tom_e=tom_leftHandSide;
if(tom_terms_equal_int(0,tom_operator)) {
final Expression tom_f=tom_rightHandSide;
 boolean tom_match1_tom_anti_constraints_status = true;
}
}

}
{
if (tom_is_fun_sym_FnStringLength(tom_match1_1)) {
final Expression tom_arg1=tom_get_slot_FnStringLength_arg1(tom_match1_1);
final Expression tom_e=tom_arg1;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_AxisStep(tom_match1_1)) {
final int tom_axis=tom_get_slot_AxisStep_axis(tom_match1_1);
final Expression tom_nodeTest=tom_get_slot_AxisStep_nodeTest(tom_match1_1);
final ExpressionList tom_predicates=tom_get_slot_AxisStep_predicates(tom_match1_1);
if(tom_terms_equal_int(0,tom_axis)) {
final Expression tom_e=tom_nodeTest;
final ExpressionList tom_el=tom_predicates;
 boolean tom_match1_tom_anti_constraints_status = true;
}
}

}
{
if (tom_is_fun_sym_IfExpr(tom_match1_1)) {
final Expression tom_ifExpression=tom_get_slot_IfExpr_ifExpression(tom_match1_1);
final Expression tom_thenExpression=tom_get_slot_IfExpr_thenExpression(tom_match1_1);
// The else branch is read but never bound; only the condition and the then branch are kept.
tom_get_slot_IfExpr_elseExpression(tom_match1_1);
final Expression tom_e=tom_ifExpression;
final Expression tom_f=tom_thenExpression;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_AndExpr(tom_match1_1)) {
final Expression tom_lhs=tom_get_slot_AndExpr_lhs(tom_match1_1);
final Expression tom_rhs=tom_get_slot_AndExpr_rhs(tom_match1_1);
final Expression tom_e=tom_lhs;
final Expression tom_f=tom_rhs;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_OrExpr(tom_match1_1)) {
final Expression tom_leftHandSide=tom_get_slot_OrExpr_leftHandSide(tom_match1_1);
final Expression tom_rightHandSide=tom_get_slot_OrExpr_rightHandSide(tom_match1_1);
final Expression tom_e=tom_leftHandSide;
final Expression tom_f=tom_rightHandSide;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_CompCommentConstructor(tom_match1_1)) {
final Expression tom_expression=tom_get_slot_CompCommentConstructor_expression(tom_match1_1);
final Expression tom_e=tom_expression;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_ContextItemExpr(tom_match1_1)) {
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_XsQName(tom_match1_1)) {
final Expression tom_arg=tom_get_slot_XsQName_arg(tom_match1_1);
final Expression tom_e=tom_arg;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_FnQName(tom_match1_1)) {
final Expression tom_arg1=tom_get_slot_FnQName_arg1(tom_match1_1);
final Expression tom_arg2=tom_get_slot_FnQName_arg2(tom_match1_1);
final Expression tom_e=tom_arg1;
final Expression tom_f=tom_arg2;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_FnBoolean(tom_match1_1)) {
final Expression tom_arg=tom_get_slot_FnBoolean_arg(tom_match1_1);
final Expression tom_e=tom_arg;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_CompDocConstructor(tom_match1_1)) {
final Expression tom_expression=tom_get_slot_CompDocConstructor_expression(tom_match1_1);
final Expression tom_e=tom_expression;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_CompPIConstructor(tom_match1_1)) {
final Expression tom_target=tom_get_slot_CompPIConstructor_target(tom_match1_1);
final Expression tom_characters=tom_get_slot_CompPIConstructor_characters(tom_match1_1);
final Expression tom_e=tom_target;
final Expression tom_f=tom_characters;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_FnNot(tom_match1_1)) {
final Expression tom_arg=tom_get_slot_FnNot_arg(tom_match1_1);
final Expression tom_e=tom_arg;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_DirElemConstructor2(tom_match1_1)) {
final Expression tom_name=tom_get_slot_DirElemConstructor2_name(tom_match1_1);
final ExpressionList tom_attributes=tom_get_slot_DirElemConstructor2_attributes(tom_match1_1);
final ExpressionList tom_content=tom_get_slot_DirElemConstructor2_content(tom_match1_1);
tom_get_slot_DirElemConstructor2_nscontext(tom_match1_1);
final Expression tom_e=tom_name;
final ExpressionList tom_el=tom_attributes;
final ExpressionList tom_renamedvar_el_1=tom_content;
// The same list variable appears twice in this pattern, for both attributes and content. The
// second occurrence gets its own name, and the pattern holds only when the two lists compare
// equal. Removing this check would let any two lists match.
if(tom_terms_equal_jtExpressionList(tom_el,tom_renamedvar_el_1)) { boolean tom_match1_tom_anti_constraints_status = true;}
}

}
{
if (tom_is_fun_sym_Attribute(tom_match1_1)) {
final Expression tom_name=tom_get_slot_Attribute_name(tom_match1_1);
final Expression tom_value=tom_get_slot_Attribute_value(tom_match1_1);
final Expression tom_e=tom_name;
final Expression tom_f=tom_value;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_AdditiveExpr(tom_match1_1)) {
final Expression tom_leftHandSide=tom_get_slot_AdditiveExpr_leftHandSide(tom_match1_1);
final int tom_operator=tom_get_slot_AdditiveExpr_operator(tom_match1_1);
final Expression tom_rightHandSide=tom_get_slot_AdditiveExpr_rightHandSide(tom_match1_1);
final Expression tom_e=tom_leftHandSide;
if(tom_terms_equal_int(0,tom_operator)) {
final Expression tom_f=tom_rightHandSide;
 boolean tom_match1_tom_anti_constraints_status = true;
}
}

}
{
if (tom_is_fun_sym_AttributeValue(tom_match1_1)) {
final int tom_type=tom_get_slot_AttributeValue_type(tom_match1_1);
final ExpressionList tom_content=tom_get_slot_AttributeValue_content(tom_match1_1);
if(tom_terms_equal_int(0,tom_type)) {
final ExpressionList tom_e=tom_content;
 boolean tom_match1_tom_anti_constraints_status = true;
}
}

}
{
if (tom_is_fun_sym_AttrCharContent(tom_match1_1)) {
final int tom_type=tom_get_slot_AttrCharContent_type(tom_match1_1);
final String tom_characters=tom_get_slot_AttrCharContent_characters(tom_match1_1);
if(tom_terms_equal_int(0,tom_type)) {
final String tom_e=tom_characters;
 boolean tom_match1_tom_anti_constraints_status = true;
}
}

}
{
if (tom_is_fun_sym_ElementCharContent(tom_match1_1)) {
final String tom_characters=tom_get_slot_ElementCharContent_characters(tom_match1_1);
if(tom_terms_equal_String("",tom_characters)) { boolean tom_match1_tom_anti_constraints_status = true;}
}

}
{
if (tom_is_fun_sym_MultiplicativeExpr(tom_match1_1)) {
final Expression tom_leftHandSide=tom_get_slot_MultiplicativeExpr_leftHandSide(tom_match1_1);
final int tom_operator=tom_get_slot_MultiplicativeExpr_operator(tom_match1_1);
final Expression tom_rightHandSide=tom_get_slot_MultiplicativeExpr_rightHandSide(tom_match1_1);
final Expression tom_e=tom_leftHandSide;
if(tom_terms_equal_int(0,tom_operator)) {
final Expression tom_f=tom_rightHandSide;
 boolean tom_match1_tom_anti_constraints_status = true;
}
}

}
{
if (tom_is_fun_sym_FnNodeName(tom_match1_1)) {
final Expression tom_arg=tom_get_slot_FnNodeName_arg(tom_match1_1);
final Expression tom_e=tom_arg;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_XsString(tom_match1_1)) {
final Expression tom_arg=tom_get_slot_XsString_arg(tom_match1_1);
final Expression tom_e=tom_arg;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_FnData(tom_match1_1)) {
final Expression tom_arg=tom_get_slot_FnData_arg(tom_match1_1);
final Expression tom_e=tom_arg;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_UnaryExpr(tom_match1_1)) {
final int tom_operator=tom_get_slot_UnaryExpr_operator(tom_match1_1);
final Expression tom_expression=tom_get_slot_UnaryExpr_expression(tom_match1_1);
if(tom_terms_equal_int(0,tom_operator)) {
final Expression tom_e=tom_expression;
 boolean tom_match1_tom_anti_constraints_status = true;
}
}

}
{
if (tom_is_fun_sym_CastExpr(tom_match1_1)) {
final Expression tom_expression=tom_get_slot_CastExpr_expression(tom_match1_1);
final Expression tom_singleType=tom_get_slot_CastExpr_singleType(tom_match1_1);
final Expression tom_e=tom_expression;
final Expression tom_f=tom_singleType;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_RangeExpr(tom_match1_1)) {
final Expression tom_leftHandSide=tom_get_slot_RangeExpr_leftHandSide(tom_match1_1);
final Expression tom_rightHandSide=tom_get_slot_RangeExpr_rightHandSide(tom_match1_1);
final Expression tom_e=tom_leftHandSide;
final Expression tom_f=tom_rightHandSide;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_CastableExpr(tom_match1_1)) {
final Expression tom_expression=tom_get_slot_CastableExpr_expression(tom_match1_1);
final Expression tom_singleType=tom_get_slot_CastableExpr_singleType(tom_match1_1);
final Expression tom_e=tom_expression;
final Expression tom_f=tom_singleType;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_UnionExpr(tom_match1_1)) {
final Expression tom_leftHandSide=tom_get_slot_UnionExpr_leftHandSide(tom_match1_1);
final Expression tom_rightHandSide=tom_get_slot_UnionExpr_rightHandSide(tom_match1_1);
final Expression tom_e=tom_leftHandSide;
final Expression tom_f=tom_rightHandSide;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_FnMax(tom_match1_1)) {
final Expression tom_arg=tom_get_slot_FnMax_arg(tom_match1_1);
final Expression tom_e=tom_arg;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_InstanceofExpr(tom_match1_1)) {
final Expression tom_expression=tom_get_slot_InstanceofExpr_expression(tom_match1_1);
final Expression tom_sequenceType=tom_get_slot_InstanceofExpr_sequenceType(tom_match1_1);
final Expression tom_e=tom_expression;
final Expression tom_f=tom_sequenceType;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_FnAvg(tom_match1_1)) {
final Expression tom_arg=tom_get_slot_FnAvg_arg(tom_match1_1);
final Expression tom_e=tom_arg;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_FnMin(tom_match1_1)) {
final Expression tom_arg=tom_get_slot_FnMin_arg(tom_match1_1);
final Expression tom_e=tom_arg;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_FLWORExpr(tom_match1_1)) {
final ExpressionList tom_vars=tom_get_slot_FLWORExpr_vars(tom_match1_1);
final Expression tom_whereExpr=tom_get_slot_FLWORExpr_whereExpr(tom_match1_1);
final Expression tom_orderby=tom_get_slot_FLWORExpr_orderby(tom_match1_1);
final Expression tom_returnExpr=tom_get_slot_FLWORExpr_returnExpr(tom_match1_1);
final ExpressionList tom_el=tom_vars;
final Expression tom_e=tom_whereExpr;
final Expression tom_f=tom_orderby;
final Expression tom_g=tom_returnExpr;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_NullExpr(tom_match1_1)) {
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_VarDecl(tom_match1_1)) {
final int tom_type=tom_get_slot_VarDecl_type(tom_match1_1);
final Expression tom_name=tom_get_slot_VarDecl_name(tom_match1_1);
final Expression tom_typeDeclaration=tom_get_slot_VarDecl_typeDeclaration(tom_match1_1);
final Expression tom_expression=tom_get_slot_VarDecl_expression(tom_match1_1);
if(tom_terms_equal_int(0,tom_type)) {
final Expression tom_e=tom_name;
final Expression tom_f=tom_typeDeclaration;
final Expression tom_g=tom_expression;
 boolean tom_match1_tom_anti_constraints_status = true;
}
}

}
{
if (tom_is_fun_sym_ForVar(tom_match1_1)) {
final Expression tom_name=tom_get_slot_ForVar_name(tom_match1_1);
final Expression tom_expr=tom_get_slot_ForVar_expr(tom_match1_1);
final Expression tom_e=tom_name;
final Expression tom_f=tom_expr;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_ForVarUntyped(tom_match1_1)) {
final Expression tom_name=tom_get_slot_ForVarUntyped_name(tom_match1_1);
final Expression tom_expr=tom_get_slot_ForVarUntyped_expr(tom_match1_1);
final Expression tom_e=tom_name;
final Expression tom_f=tom_expr;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_LetVarUntyped(tom_match1_1)) {
final Expression tom_name=tom_get_slot_LetVarUntyped_name(tom_match1_1);
final Expression tom_expr=tom_get_slot_LetVarUntyped_expr(tom_match1_1);
final Expression tom_e=tom_name;
final Expression tom_f=tom_expr;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_FnCount(tom_match1_1)) {
final Expression tom_arg=tom_get_slot_FnCount_arg(tom_match1_1);
final Expression tom_e=tom_arg;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_SequenceType(tom_match1_1)) {
final int tom_occurrenceIndicator=tom_get_slot_SequenceType_occurrenceIndicator(tom_match1_1);
final Expression tom_itemType=tom_get_slot_SequenceType_itemType(tom_match1_1);
if(tom_terms_equal_int(0,tom_occurrenceIndicator)) {
final Expression tom_e=tom_itemType;
 boolean tom_match1_tom_anti_constraints_status = true;
}
}

}
{
if (tom_is_fun_sym_AtomicType(tom_match1_1)) {
final String tom_prefix=tom_get_slot_AtomicType_prefix(tom_match1_1);
final String tom_localPart=tom_get_slot_AtomicType_localPart(tom_match1_1);
final String tom_uri=tom_get_slot_AtomicType_uri(tom_match1_1);
// All three name parts must equal the same constant string for this pattern to hold.
if(tom_terms_equal_String("",tom_prefix)&&tom_terms_equal_String("",tom_localPart)&&tom_terms_equal_String("",tom_uri)) { boolean tom_match1_tom_anti_constraints_status = true;}
}

}
{
if (tom_is_fun_sym_FunctionCall(tom_match1_1)) {
final Expression tom_name=tom_get_slot_FunctionCall_name(tom_match1_1);
final ExpressionList tom_args=tom_get_slot_FunctionCall_args(tom_match1_1);
final Expression tom_e=tom_name;
final ExpressionList tom_el=tom_args;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_FnPosition(tom_match1_1)) {
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_IntersectExceptExpr(tom_match1_1)) {
final Expression tom_leftHandSide=tom_get_slot_IntersectExceptExpr_leftHandSide(tom_match1_1);
final int tom_operator=tom_get_slot_IntersectExceptExpr_operator(tom_match1_1);
final Expression tom_rightHandSide=tom_get_slot_IntersectExceptExpr_rightHandSide(tom_match1_1);
final Expression tom_e=tom_leftHandSide;
if(tom_terms_equal_int(0,tom_operator)) {
final Expression tom_f=tom_rightHandSide;
 boolean tom_match1_tom_anti_constraints_status = true;
}
}

}
{
if (tom_is_fun_sym_TreatExpr(tom_match1_1)) {
final Expression tom_expression=tom_get_slot_TreatExpr_expression(tom_match1_1);
final Expression tom_sequenceType=tom_get_slot_TreatExpr_sequenceType(tom_match1_1);
final Expression tom_e=tom_expression;
final Expression tom_f=tom_sequenceType;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_TypeswitchExpr(tom_match1_1)) {
final Expression tom_typeswitchExpression=tom_get_slot_TypeswitchExpr_typeswitchExpression(tom_match1_1);
final ExpressionList tom_caseClauses=tom_get_slot_TypeswitchExpr_caseClauses(tom_match1_1);
final Expression tom_defaultVarName=tom_get_slot_TypeswitchExpr_defaultVarName(tom_match1_1);
final Expression tom_defaultReturnExpression=tom_get_slot_TypeswitchExpr_defaultReturnExpression(tom_match1_1);
final Expression tom_e=tom_typeswitchExpression;
final ExpressionList tom_el=tom_caseClauses;
final Expression tom_f=tom_defaultVarName;
final Expression tom_g=tom_defaultReturnExpression;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_ContextItemFunctionCall(tom_match1_1)) {
final ExpressionList tom_args=tom_get_slot_ContextItemFunctionCall_args(tom_match1_1);
final ExpressionList tom_el=tom_args;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_CaseClause(tom_match1_1)) {
final Expression tom_varName=tom_get_slot_CaseClause_varName(tom_match1_1);
final Expression tom_sequenceType=tom_get_slot_CaseClause_sequenceType(tom_match1_1);
final Expression tom_returnExpression=tom_get_slot_CaseClause_returnExpression(tom_match1_1);
final Expression tom_e=tom_varName;
final Expression tom_f=tom_sequenceType;
final Expression tom_g=tom_returnExpression;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
}
// This is the same always-false test as the one above, here for the ExpressionList type, so the
// list pattern inside never runs either.
if (null instanceof ExpressionList) {
final ExpressionList tom_match2_1 = (ExpressionList) null;
{
if (tom_is_fun_sym_NullExpressionList(tom_match2_1)) {
 boolean tom_match2_tom_anti_constraints_status = true;
}

}
}
// When assertions are disabled, execution skips both blocks above and reaches these calls. Every
// constructor below is then invoked with null for each object field and 0 for each number field,
// and each result is dropped. The argument count of each call must match that constructor's field
// count, or this class will not compile.
tom_make_QName(null,
				  null,
				  null);
tom_make_AnyItemType();
tom_make_Attribute(null,
						 null);
tom_make_CaseClause(null,
						  null,
						  null);
tom_make_CastableExpr(null,
							  null);
tom_make_CastExpr(null,
						null);
tom_make_CompAttrConstructor(null,
								   null);
tom_make_CompAttrConstructor2(null,
									null,
									null);
tom_make_CompCommentConstructor(null);
tom_make_CompDocConstructor(null);
tom_make_CompElemConstructor(null,
								   null);
tom_make_CompElemConstructor2(null,
									null,
									null);
tom_make_CompNCName(null);
tom_make_CompPIConstructor(null,
								 null);
tom_make_CompTextConstructor(null);
tom_make_ContextItemExpr();
tom_make_DirCommentConstructor(null);
tom_make_DirElemConstructor(null,
								  null,
								  null);
tom_make_DirElemConstructor2(null,
								   null,
								   null,
								   null);
tom_make_DirPIConstructor(null,
								null);
tom_make_IfExpr(null,
					  null,
					  null);
tom_make_InstanceofExpr(null,
							  null);
tom_make_AnyKindTest();
tom_make_AttributeTest(null,
							 null);
tom_make_CommentTest();
tom_make_DocumentTest(null);
// The third argument is a number, not an object, so it takes 0 where the others take null.
tom_make_ElementTest(null,
						   null,
						   0);
tom_make_PITest(null);
tom_make_TextTest();
tom_make_AdditiveExpr(null,
							0,
							null);
tom_make_ComparisonExpr(null,
							  0,
							  null);
tom_make_IntersectExceptExpr(null,
								   0,
								   null);
tom_make_MultiplicativeExpr(null,
								  0,
								  null);
tom_make_OrExpr(null,
					  null);
tom_make_RangeExpr(null,
						 null);
tom_make_UnionExpr(null,
						 null);
tom_make_MainModule(null,
						  null,
						  null);
tom_make_NameTest(null);
tom_make_AttributeValue(0,
						  null);
tom_make_FunctionDecl(null,
							null,
							null,
							null);
tom_make_FilterExpr(null,
					      null);
tom_make_OrderSpec(null,
					      0,
					      0,
					      null);
tom_make_Param(null,
				     null);
tom_make_AttrCharContent(0,
						       null);
tom_make_ElementCharContent(null);
tom_make_Expr(null);
tom_make_EmptyExpr();
tom_make_OrderByClause(0,
				   null);
tom_make_QuantifiedExpr(0,
				   null,
				   null);
tom_make_TypeswitchExpr(null,
				   null,
				   null,
				   null);
tom_make_SequenceType(0,
				   null);
tom_make_SingleType(null,
				   0);
tom_make_TreatExpr(null,
				   null);
tom_make_UnaryExpr(0,
				   null);
tom_make_VarDecl(0,
				   null,
				   null,
				   null);
tom_make_AxisStep(0,
				   null,
				   null);
// PathExpr is built twice in this list; the second call below repeats this one with the same
// arguments.
tom_make_PathExpr(null);
tom_make_FLWORExpr(null,
				   null,
				   null,
				   null);
tom_make_VarName(null);
tom_make_DeclVarName(null);
tom_make_ForVar(null,
				null);
tom_make_ForVarUntyped(null,
				       null);
tom_make_LetVar(null,
				null);
tom_make_LetVarUntyped(null,
				       null);
tom_make_AndExpr(null,
				 null);
tom_make_Literal(0,
		       null);
tom_make_LiteralInteger(null);
tom_make_LiteralString(null);
tom_make_FunctionCall(null,
				      null);
tom_make_FnAvg(null);
tom_make_FnMin(null);
tom_make_FnMax(null);
tom_make_FnTrue();
tom_make_FnFalse();
tom_make_FnNot(null);
tom_make_FnBoolean(null);
tom_make_FnCount(null);
tom_make_FnConcat(null,
					null);
tom_make_FnContains(null,
				    null);
tom_make_FnDistinctValues(null);
tom_make_FnData(null);
tom_make_FnEmpty(null);
tom_make_FnExists(null);
tom_make_FnLast();
tom_make_XsString(null);
tom_make_XsDouble(null);
tom_make_PathExpr(null);
tom_make_FnSubStringAfter(null,
						null);
tom_make_FnSubStringBefore(null,
						 null);
tom_make_FnStringLength(null);
tom_make_FnNamespaceURI(null);
tom_make_FnName(null);
tom_make_FnNodeName(null);
tom_make_FnQName(null,
				   null);
tom_make_FnLocalName(null);
tom_make_FnRoot(null);
tom_make_XsUntypedAtomic(null);
tom_make_FnStringJoin(null,
				      null);
tom_make_FnPosition();
tom_make_AtomicType(null,
				 null,
				 null);
 }

    /*
     * The method to invoke on the object is substituteAll.<br/>
     * -- A rewriting of XQuery expressions produced by the XQuery parser,
     * using information from the static context.
     */
    // references the Tom slot accessors and constructors; never meant to run
    private final void dummyTomMakeFunctionLoader2() {
        // null instanceof is always false, so the block below never runs. If this were called with
        // assertions disabled, only the tom_make calls at the end would execute, with null
        // arguments.
        assert false;
        if (null instanceof Expression) {
            Expression tom_match3_1 = (Expression) null;
            if (tom_is_fun_sym_SaCol(tom_match3_1)) {
                tom_get_slot_SaCol_arg1(tom_match3_1);
                tom_get_slot_SaCol_arg2(tom_match3_1);
                tom_get_slot_SaCol_arg3(tom_match3_1);
                tom_get_slot_SaCol_arg4(tom_match3_1);
                boolean tom_match3_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_SaXmlCol(tom_match3_1)) {
                Expression tom_match3_1_arg1 = tom_get_slot_SaXmlCol_arg1(tom_match3_1);
                Expression tom_match3_1_arg2 = tom_get_slot_SaXmlCol_arg2(tom_match3_1);
                Expression tom_e = tom_match3_1_arg1;
                Expression tom_f = tom_match3_1_arg2;
                boolean tom_match3_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_SaTable(tom_match3_1)) {
                Expression tom_match3_1_arg1 = tom_get_slot_SaTable_arg1(tom_match3_1);
                Expression tom_match3_1_arg2 = tom_get_slot_SaTable_arg2(tom_match3_1);
                Expression tom_match3_1_arg3 = tom_get_slot_SaTable_arg3(tom_match3_1);
                Expression tom_e = tom_match3_1_arg1;
                Expression tom_f = tom_match3_1_arg2;
                Expression tom_g = tom_match3_1_arg3;
                boolean tom_match3_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_SaI2n(tom_match3_1)) {
                Expression tom_match3_1_arg = tom_get_slot_SaI2n_arg(tom_match3_1);
                Expression tom_e = tom_match3_1_arg;
                boolean tom_match3_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_SaI2av(tom_match3_1)) {
                Expression tom_match3_1_arg = tom_get_slot_SaI2av_arg(tom_match3_1);
                Expression tom_e = tom_match3_1_arg;
                boolean tom_match3_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_SaKeyVal(tom_match3_1)) {
                Expression tom_match3_1_arg1 = tom_get_slot_SaKeyVal_arg1(tom_match3_1);
                Expression tom_e = tom_match3_1_arg1;
                boolean tom_match3_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_SaSortGroup(tom_match3_1)) {
                Expression tom_match3_1_arg1 = tom_get_slot_SaSortGroup_arg1(tom_match3_1);
                Expression tom_match3_1_arg2 = tom_get_slot_SaSortGroup_arg2(tom_match3_1);
                Expression tom_e = tom_match3_1_arg1;
                Expression tom_f = tom_match3_1_arg2;
                boolean tom_match3_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_SaExtVar(tom_match3_1)) {
                Expression tom_match3_1_arg1 = tom_get_slot_SaExtVar_arg1(tom_match3_1);
                Expression tom_match3_1_arg2 = tom_get_slot_SaExtVar_arg2(tom_match3_1);
                Expression tom_match3_1_arg3 = tom_get_slot_SaExtVar_arg3(tom_match3_1);
                Expression tom_e = tom_match3_1_arg1;
                Expression tom_f = tom_match3_1_arg2;
                Expression tom_g = tom_match3_1_arg3;
                boolean tom_match3_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_SaExtVarInstances(tom_match3_1)) {
                boolean tom_match3_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_SaExtVarInstance(tom_match3_1)) {
                Expression tom_match3_1_arg1 = tom_get_slot_SaExtVarInstance_arg1(tom_match3_1);
                Expression tom_match3_1_arg2 = tom_get_slot_SaExtVarInstance_arg2(tom_match3_1);
                Expression tom_e = tom_match3_1_arg1;
                Expression tom_f = tom_match3_1_arg2;
                boolean tom_match3_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_SaIfNull(tom_match3_1)) {
                Expression tom_match3_1_arg1 = tom_get_slot_SaIfNull_arg1(tom_match3_1);
                Expression tom_match3_1_arg2 = tom_get_slot_SaIfNull_arg2(tom_match3_1);
                Expression tom_e = tom_match3_1_arg1;
                Expression tom_f = tom_match3_1_arg2;
                boolean tom_match3_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_SaXmlQuery(tom_match3_1)) {
                Expression tom_match3_1_arg1 = tom_get_slot_SaXmlQuery_arg1(tom_match3_1);
                Expression tom_e = tom_match3_1_arg1;
                boolean tom_match3_tom_anti_constraints_status = true;
            }
        }
        tom_make_SaSortGroup(null, null);
        tom_make_SaIfNull(null, null);
        tom_make_SaI2n(null);
        tom_make_SaI2av(null);
        tom_make_SaKeyVal(null);
        tom_make_SaXmlQuery(null);
    }

    public NormalizeVisitor(StaticContext sc, ExtractorConnection conn,
                            NormalizeVisitorUtil nvu) throws XQueryException {
        super(sc);
        // conn is dereferenced two lines below, so a null conn throws there even when assertions
        // are disabled.
        assert (sc != null && conn != null);
        // The clone context shares this generator, so clones get fresh names with the same prefix
        // as the visitor's own variables.
        vng = new VarNameGenerator("nrm");
        cloneContext = new Expression.CloneContext(true, new VariableContext(), vng);
        staticContext = sc;
        _extractorConnection = conn;
        // The connection's metadata must be an ExtractorMetaData, or construction fails with a
        // ClassCastException.
        extractorMetaData = (ExtractorMetaData)_extractorConnection.getXQueryMetaData();

        // Types are cleared bottom-up over every node so a later retype starts from nothing.
        resetXQTypeVisitor = new AllExpressionVisitor( new AllExpressionVisitor.Functor() {
                @Override
			public void fPost(Expression expr) {
                    expr.setXQType(null);
                }
                @Override
			public void fPre(Expression expr) {
                }
            });
        // Every node except kind 79 is marked to be tried for normalization.
        setTryNormalizationVisitor = new AllExpressionVisitor( new AllExpressionVisitor.Functor() {
                @Override
			public void fPost(Expression expr) {
                    if (expr.getExpressionKind() == Expression.LITERAL)
                        expr.setTryNormalization(false);
                    else
                        expr.setTryNormalization(true);
                }
                @Override
			public void fPre(Expression expr) {
                }
            });
        // Marks a whole subtree so the normalization rules leave it alone.
        clearTryNormalizationVisitor = new AllExpressionVisitor( new AllExpressionVisitor.Functor() {
                @Override
			public void fPost(Expression expr) {
                    expr.setTryNormalization(false);
                }
                @Override
			public void fPre(Expression expr) {
                }
            });

        assignExprId = new AssignExprId(this);
        fixedId = 0;
        treeExpressions = new HashMap();
        inlinedCollectionMap = new HashMap();
        inlinedCollectionMapBySchemaType = new HashMap();

        // Both helpers receive this before construction finishes; nvu must be non-null and is
        // linked back to this visitor.
        _preNormalizeVisitor = new PreNormalizeVisitor(this);
        this.nvu = nvu;
        nvu.setNormalizeVisitor(this);
    }

    /**
     * With nvIsCachedAtConnection false the three maps are dropped. The helper visitors are reset
     * in both cases.
     */
    public void reset(boolean nvIsCachedAtConnection) {
        if (! nvIsCachedAtConnection) {
            inlinedCollectionMap = null;
            inlinedCollectionMapBySchemaType = null;
            treeExpressions = null;
        }
        if (_preNormalizeVisitor != null)
            _preNormalizeVisitor.reset();
        if (normalizeFlwor != null)
            normalizeFlwor.reset();
        if (reducePathExpr != null)
            reducePathExpr.reset();
    }

    /**
     * Public method to call on this object.
     * Performs the normalization of a query.
     * @param expression - The raw query from the query analyzer.
     * @param extractorPragma - A class containing parsed 'extractor' pragma options.
     * @return A normalized query.
     */
    public Expression substituteAll(Expression expression, ExtractorPragma extractorPragma)
        throws XQueryException
    {
        Expression retval = substituteAll(new Expression[] {expression}, extractorPragma);
        return retval;
    }

    /**
     * Same as substituteAll(Expression ...), but uses multiple Expressions.
     * Used to normalize all modules at once and get a single MainModule.
     * @return A single normalized query, with the other modules' declarations of kind 70
     * added to the first module's prolog.
     */
    public Expression substituteAll(Expression[] expression, ExtractorPragma extractorPragma)
        throws XQueryException
    {
        // The first element must be a Module; it receives the kind 70 declarations of every later
        // module, in module order and then declaration order. An empty array fails on the index
        // before any work is done.
        assert(expression[0] instanceof Module);
        // collect the other modules' declarations of kind 70 in the main module's prolog
        Module mainModule = (Module)expression[0];
        for (int mc = 1; mc < expression.length; mc++) {
            assert(expression[mc] instanceof Module);
            Prolog cp = ((Module)expression[mc]).getProlog();
            ExpressionList decls = cp.getDeclarations();
            for (int dc = 0; dc < decls.size(); dc++) {
                Expression currDecl = decls.get(dc);
                if (currDecl.getExpressionKind() == Expression.VAR_DECL) {
                    mainModule.getProlog().getDeclarations().add(currDecl);
                }
            }
        }
        // The full path is requested here, so pre-normalization is followed by the main traversal.
        Expression retval = substituteAll(expression[0], extractorPragma, false);
        // The updating flag found during normalization must agree with the static context; only a
        // true value is pushed onto the main module.
        assert(staticContext.isUpdating() == isUpdatingQuery);
        if (isUpdatingQuery) {
            mainModule.setUpdating(true);
        }
        // reset(true) keeps the maps so a visitor cached on the connection can be reused for the
        // next query.
        reset(true);
        return retval;
    }

    private Expression substituteAll(Expression expression, ExtractorPragma extractorPragma,
                                     boolean preNormalizeOnly)
            throws XQueryException {
        // Entries with negative keys survive from one call to the next; only non-negative ids are
        // purged. The map is null after reset(false), hence the guard.
        if (treeExpressions != null) {
            // drop the cached treeExpressions with non-negative ids
            Iterator keys = treeExpressions.keySet().iterator();
            while (keys.hasNext()) {
                Integer currKey = (Integer)keys.next();
                if (currKey.intValue() >= 0)
                    keys.remove();
            }
        }
        // initOptions reads from extractorPragma, so the field must be assigned first; it also
        // clears isUpdatingQuery for this query.
        this.extractorPragma = extractorPragma;
        initOptions();
        // if there is a statement option 'generateNodeIds' set to true generate nIds
        generateNodeIds = false;
        // A missing option 13 means no ids; the value is recomputed on every call rather than kept
        // from the previous query.
        if (staticContext.getOption(StaticContext.OPTION_SQL_GET_NODE_ID_SUPPORTED) != null)
            generateNodeIds   = staticContext.getOption(StaticContext.OPTION_SQL_GET_NODE_ID_SUPPORTED).getTypedValueAsBoolean();
        else
            generateNodeIds = false;

        nvu.doInitialTyping(expression);

        class CSBNF implements StaticContext.VisitFunctor {
            CheckSupportedBeforeNormalization csbn = null;
            public CSBNF(CheckSupportedBeforeNormalization csbn) {
                this.csbn = csbn;
            }
            @Override
            public void visit(Expression expression) throws XQueryException {
                expression.accept(csbn);
            }
        }
        // Supported-feature checking runs on the typed but unmodified tree, before the body is
        // reshaped below.
        staticContext.visit(new CSBNF(new CheckSupportedBeforeNormalization(_extractorConnection)),
                            expression);

        // if the main module body is a flwor with one variable declaration
        // whose return expression is just that variable,
        // replace the whole flwor with the expression of the variable declaration

        eatDummyMediatorFlwor(expression);

        if (doPrenormalizationStuff) {
            // prenormalize all user defined functions, then the query itself
            Iterator fdit = staticContext.getUserDefinedFunctions();
            // User defined functions are pre-normalized before the query body, in the order the
            // static context yields them.
            while (fdit.hasNext()) {
                _preNormalizeVisitor.preNormalize((Expression)fdit.next());
            }

            if (logger.isLoggable()) {
                logger.log(">P:"+expression);
            }
            _preNormalizeVisitor.preNormalize(expression);
            if (logger.isLoggable()) {
                logger.log("<P:"+expression);
            }
            // Pre-normalization must leave every child pointing at its correct parent before the
            // main traversal starts.
            assert(CheckParentsVisitor.checkExpression(expression));

            if (preNormalizeOnly)
                return expression;
        }

        // super.substituteAll iterates down into the parse tree, by calling the visit methods for
        // each type of node in the parse tree.
        GCtoVCOccurred = false;
        Expression returnExpression = super.substituteAll(expression);

        // Removing kind 70 declarations and the final retype happen only when the traversal
        // reported a change; an unchanged tree keeps its declarations and types.
        if (changed) {
            if (_mainModuleDeclarations != null) {
                // remove the main module declarations of kind 70
                ExpressionListIterator vi = _mainModuleDeclarations.listIterator();
                while (vi != null && vi.hasNext()) {
                    Expression currDecl = vi.next();
                    if (currDecl.getExpressionKind() == Expression.VAR_DECL)
                        vi.remove();
                }
            }
            assert( NormalizeVisitorUtil.varNamesAreUnique(returnExpression));
            // retype the normalized tree
            nvu.finalRetype(returnExpression);
        }
        // The after-normalization check runs whether or not anything changed.
        new CheckSupportedAfterNormalization(staticContext).check(returnExpression);

        // Numbering starts at 1 over the final tree; the assertion expects a return value of 1.
        if (generateNodeIds) {
            int numIds = assignExprId(returnExpression, 1);
            assert(numIds == 1);
        }

        if (extractorlogger.isLoggable()) {
            extractorlogger.log("extractor normalization: rules invoked="+neCnt+"; normalized="+exprChangedCnt);
            assignExprId.logCounters(fixedId);
            nvu.logCounters();
        }

        return returnExpression;
    }
    /**
     * Stops after pre-normalization and returns the same tree. The main traversal, retype,
     * after-check and reset are all skipped.
     */
    protected Expression prenormalizeOnly(Expression expression, ExtractorPragma extractorPragma)
        throws XQueryException {
        return substituteAll(expression, extractorPragma, true);
    }

    private void initOptions() {
        retypeNormalized = extractorPragma.retypeNormalized();
        retryNormalized = extractorPragma.retryNormalized();
        localNormalizeOptimization = extractorPragma.localNormalizeOptimization();
        buildExistsTopPredicate = extractorPragma.buildExistsTopPredicate();
        keepIfExpr = extractorPragma.keepIfExpr();
        doPrenormalizationStuff = extractorPragma.doPrenormalizationStuff();
        isUpdatingQuery = false;
    }

    /**
     * The main module body is replaced by a variable's expression only when all of these hold. The
     * body is a FLWORExpr with no order by and no where clause. It binds exactly one variable. Its
     * return, after unwrapping a kind 29 with a single item, is a kind 71 naming that same
     * variable. The variable's expression is not a kind 32 call to built-in 50105. Otherwise the
     * tree is left as it is.
     */
    private void eatDummyMediatorFlwor(Expression e) throws XQueryException {
        if (e.getExpressionKind() == Expression.MAIN_MODULE) {
            Expression mme = ((MainModule)e).getQueryBody();
            if (mme.getExpressionKind() == Expression.FLWOR_EXPR) {
                FLWORExpr fe = (FLWORExpr)mme;
                Expression re = fe.getReturnExpression();
                // A kind 29 return is unwrapped only when its sequence has exactly one item; with
                // zero or several items it stays as it is and the kind 71 test below fails.
                if (re.getExpressionKind() == Expression.EXPR &&
                    ((Expr)re).getSequence().size() == 1)
                    re = ((Expr)re).getSequence().get(0);
                if ((! fe.hasOrderByClause()) && (! fe.hasWhereClause())) {
                    if (fe.getVariables().size() == 1) {
                        if (re.getExpressionKind() == Expression.VAR_NAME) {
                            VarDecl vd = (VarDecl)fe.getVariables().get(0);
                            Expression vde = vd.getExpression();
                            nvu.exprQuantifier(vd.getExpression());
                            if (vd.getName().equalsExpression(((VarName)re).getName())) {
                                if (!(vde.getExpressionKind() == Expression.FUNCTION_CALL &&
                                      ((FunctionCall)vde).getBuiltInFunction() == BuiltInFunctions.FN_DISTINCT_VALUES )) {
                                    ((MainModule)e).setQueryBody(vd.getExpression());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each visit simply hands the node to normalizeExpression; FunctionCall is the only kind with
     * its own handling.
     */
    @Override
	public void visit(FilterExpr expression)
        throws XQueryException {
        normalizeExpression(expression);
    }

    @Override
	public void visit(FLWORExpr expression)
        throws XQueryException {
        normalizeExpression(expression);
    }

    @Override
	public void visit(QuantifiedExpr expression)
        throws XQueryException {
        normalizeExpression(expression);
    }

    @Override
	public void visit(ComparisonExpr ce)
        throws XQueryException {
        normalizeExpression(ce);
        return;
    }

    @Override
	public void visit(DirElemConstructor expression)
        throws XQueryException {
        normalizeExpression(expression);
    }

    @Override
	public void visit(DirCommentConstructor expression)
        throws XQueryException {
        normalizeExpression(expression);
    }

    @Override
	public void visit(DirPIConstructor expression)
        throws XQueryException {
        normalizeExpression(expression);
    }

    @Override
	public void visit(CompElemConstructor expression)
        throws XQueryException {
        normalizeExpression(expression);
        return;
    }

    @Override
	public void visit(CompAttrConstructor expression)
        throws XQueryException {
        normalizeExpression(expression);
        return;
    }

    @Override
	public void visit(CompTextConstructor expression)
        throws XQueryException {
        normalizeExpression(expression);
        return;
    }

    @Override
	public void visit(CompPIConstructor expression)
        throws XQueryException {
        normalizeExpression(expression);
        return;
    }

    @Override
	public void visit(CompCommentConstructor expression)
        throws XQueryException {
        normalizeExpression(expression);
        return;
    }

    @Override
	public void visit(CompDocConstructor expression)
        throws XQueryException {
        normalizeExpression(expression);
        return;
    }

    @Override
	public void visit(Expr expression)
        throws XQueryException {
        normalizeExpression(expression);
    }

    @Override
	public void visit(AdditiveExpr ae)
            throws XQueryException {
        normalizeExpression(ae);
    }

    @Override
	public void visit(UnaryExpr ue)
            throws XQueryException {
        normalizeExpression(ue);
    }

    @Override
	public void visit(MultiplicativeExpr me)
            throws XQueryException {
        normalizeExpression(me);
    }

    /**
     * For an XMLQUERY call only the bound variable expressions are visited. The call itself and
     * its return expression are marked so no rule rewrites them.
     */
    @Override
	public void visit(FunctionCall fc)
        throws XQueryException {
        if (! nvu.isXMLQuery(fc)) {
            normalizeExpression(fc);
        } else {
            FLWORExpr xmlqueryArg = nvu.getXMLQueryArg(fc);
            ExpressionList lets = xmlqueryArg.getVariables();
            int maxI = lets.size();
            for (int i = 0; i < maxI; i++) {
                VarDecl let = (VarDecl)lets.get(i);
                let.getExpression().accept(this);
            }
            fc.setTryNormalization(false);
            // the return expression of an XMLQUERY is not normalized
            xmlqueryArg.getReturnExpression().accept(clearTryNormalizationVisitor);
        }
    }

    @Override
	public void visit(TreatExpr te)
        throws XQueryException {
        normalizeExpression(te);
    }

    @Override
	public void visit(IfExpr ie)
        throws XQueryException {
        normalizeExpression(ie);
    }

    @Override
	public void visit(AndExpr ae)
        throws XQueryException {
        normalizeExpression(ae);
    }

    @Override
	public void visit(OrExpr oe)
        throws  XQueryException {
        normalizeExpression(oe);
    }

    @Override
	public void visit(MainModule mm)
        throws XQueryException {
        normalizeExpression(mm);
    }

    @Override
	public void visit(CastExpr ce)
        throws XQueryException {
        normalizeExpression(ce);
    }

    @Override
	public void visit(UnionExpr ue)
        throws XQueryException {
        normalizeExpression(ue);
    }

    @Override
	public void visit(IntersectExceptExpr iee)
            throws XQueryException {
        normalizeExpression(iee);
    }

    @Override
	public void visit(PathExpr expression)
        throws XQueryException {
        normalizeExpression(expression);
    }

    /*
     * The normalization driver. The visit methods above hand every node to normalizeExpression,
     * which first normalizes the children through the substitution walk of the base visitor and
     * then, if the node is marked for normalization, tries the rules of its kind. A rule returns
     * null to leave the node as it is, which clears the mark, or the expression that takes the
     * node's place, which exprWasNormalized hooks into the tree and marks for the next pass.
     */

    /**
     * Returns true, and counts and logs the rule invocation, when e is marked for normalization.
     */
    private boolean beginNormalizeExpression(Expression e) {
        if (! e.getTryNormalization())
            return false;
        neCnt++;
        log(neIndent * 2, ">" + e.getExpressionName() + ":", e);
        return true;
    }

    /**
     * Records the outcome of a rule tried on e. The parent and type are those e had before the
     * rule ran; a change makes substituteAll run another pass.
     */
    private void endNormalizeExpression(Expression origParent, Expression e, XQType origXQType,
                                        Expression result) throws XQueryException {
        if (result == null) {
            e.setTryNormalization(false);
            return;
        }
        exprChangedCnt++;
        exprChanged = true;
        log(neIndent * 2, "<" + e.getExpressionName() + ":", result);
        exprWasNormalized(origParent, e, origXQType, result);
    }

    // The arguments of endNormalizeExpression are evaluated left to right, so the parent and the
    // type are read before the rule changes anything.

    private void normalizeExpression(FilterExpr fe)
        throws XQueryException {
        neIndent++;
        try {
            super.visit(fe);
            if (beginNormalizeExpression(fe))
                endNormalizeExpression(fe.getParent(), fe, fe.getXQType(), normalizeFilterExpr(fe));
        } finally {
            neIndent--;
        }
    }

    /**
     * normalizeFLWORExpression visits the clauses itself, so the children are walked here only
     * when the FLWOR is not marked for normalization.
     */
    private void normalizeExpression(FLWORExpr fe)
        throws XQueryException {
        neIndent++;
        try {
            if (beginNormalizeExpression(fe))
                endNormalizeExpression(fe.getParent(), fe, fe.getXQType(), normalizeFLWORExpression(fe));
            else
                super.visit(fe);
        } finally {
            neIndent--;
        }
    }

    private void normalizeExpression(QuantifiedExpr qe)
        throws XQueryException {
        neIndent++;
        try {
            super.visit(qe);
            if (beginNormalizeExpression(qe))
                endNormalizeExpression(qe.getParent(), qe, qe.getXQType(), normalizeQuantifiedExpression(qe));
        } finally {
            neIndent--;
        }
    }

    private void normalizeExpression(ComparisonExpr ce)
        throws XQueryException {
        neIndent++;
        try {
            super.visit(ce);
            if (beginNormalizeExpression(ce))
                endNormalizeExpression(ce.getParent(), ce, ce.getXQType(), normalizeComparisonExpr(ce));
        } finally {
            neIndent--;
        }
    }

    private void normalizeExpression(DirElemConstructor dec)
        throws XQueryException {
        neIndent++;
        try {
            super.visit(dec);
            if (beginNormalizeExpression(dec))
                endNormalizeExpression(dec.getParent(), dec, dec.getXQType(), normalizeDirElemConstructor(dec));
        } finally {
            neIndent--;
        }
    }

    private void normalizeExpression(DirCommentConstructor dcc)
        throws XQueryException {
        neIndent++;
        try {
            super.visit(dcc);
            if (beginNormalizeExpression(dcc)) {
                // <!--c--> == comment {"c"}
                Expression ccc = tom_make_CompCommentConstructor(tom_make_LiteralString(dcc.getCharacters()));
                ccc.copyLineColumnNumbering(dcc);
                endNormalizeExpression(dcc.getParent(), dcc, dcc.getXQType(), ccc);
            }
        } finally {
            neIndent--;
        }
    }

    private void normalizeExpression(DirPIConstructor dpc)
        throws XQueryException {
        neIndent++;
        try {
            super.visit(dpc);
            if (beginNormalizeExpression(dpc)) {
                // <?t c?> == processing-instruction t {"c"}
                Expression cpc = tom_make_CompPIConstructor(tom_make_CompNCName(dpc.getTarget()),
                                                            tom_make_LiteralString(dpc.getCharacters()));
                cpc.copyLineColumnNumbering(dpc);
                endNormalizeExpression(dpc.getParent(), dpc, dpc.getXQType(), cpc);
            }
        } finally {
            neIndent--;
        }
    }

    // The computed constructors are the normal form of node construction: only their content is
    // normalized.

    private void normalizeExpression(CompElemConstructor cec)
        throws XQueryException {
        super.visit(cec);
        cec.setTryNormalization(false);
    }

    private void normalizeExpression(CompAttrConstructor cac)
        throws XQueryException {
        super.visit(cac);
        cac.setTryNormalization(false);
    }

    private void normalizeExpression(CompTextConstructor ctc)
        throws XQueryException {
        super.visit(ctc);
        ctc.setTryNormalization(false);
    }

    private void normalizeExpression(CompPIConstructor cpc)
        throws XQueryException {
        super.visit(cpc);
        cpc.setTryNormalization(false);
    }

    private void normalizeExpression(CompCommentConstructor ccc)
        throws XQueryException {
        super.visit(ccc);
        ccc.setTryNormalization(false);
    }

    private void normalizeExpression(CompDocConstructor cdc)
        throws XQueryException {
        super.visit(cdc);
        cdc.setTryNormalization(false);
    }

    private void normalizeExpression(Expr expr)
        throws XQueryException {
        neIndent++;
        try {
            super.visit(expr);
            if (beginNormalizeExpression(expr))
                endNormalizeExpression(expr.getParent(), expr, expr.getXQType(), normalizeExpr(expr));
        } finally {
            neIndent--;
        }
    }

    private void normalizeExpression(AdditiveExpr ae)
        throws XQueryException {
        neIndent++;
        try {
            super.visit(ae);
            if (beginNormalizeExpression(ae))
                endNormalizeExpression(ae.getParent(), ae, ae.getXQType(), normalizeAdditiveExpr(ae));
        } finally {
            neIndent--;
        }
    }

    private void normalizeExpression(UnaryExpr ue)
        throws XQueryException {
        neIndent++;
        try {
            super.visit(ue);
            if (beginNormalizeExpression(ue))
                endNormalizeExpression(ue.getParent(), ue, ue.getXQType(), normalizeUnaryExpr(ue));
        } finally {
            neIndent--;
        }
    }

    private void normalizeExpression(MultiplicativeExpr me)
        throws XQueryException {
        neIndent++;
        try {
            super.visit(me);
            if (beginNormalizeExpression(me))
                endNormalizeExpression(me.getParent(), me, me.getXQType(), normalizeMultiplicativeExpr(me));
        } finally {
            neIndent--;
        }
    }

    private void normalizeExpression(FunctionCall fc)
        throws XQueryException {
        neIndent++;
        try {
            super.visit(fc);
            if (beginNormalizeExpression(fc))
                endNormalizeExpression(fc.getParent(), fc, fc.getXQType(), normalizeFunctionCall(fc));
        } finally {
            neIndent--;
        }
    }

    /**
     * No rule rewrites a treat expression; only its operand is normalized.
     */
    private void normalizeExpression(TreatExpr te)
        throws XQueryException {
        super.visit(te);
        te.setTryNormalization(false);
    }

    private void normalizeExpression(IfExpr ie)
        throws XQueryException {
        neIndent++;
        try {
            super.visit(ie);
            if (beginNormalizeExpression(ie))
                endNormalizeExpression(ie.getParent(), ie, ie.getXQType(), normalizeIfExpr(ie));
        } finally {
            neIndent--;
        }
    }

    private void normalizeExpression(AndExpr ae)
        throws XQueryException {
        neIndent++;
        try {
            super.visit(ae);
            if (beginNormalizeExpression(ae))
                endNormalizeExpression(ae.getParent(), ae, ae.getXQType(), normalizeAndExpr(ae));
        } finally {
            neIndent--;
        }
    }

    private void normalizeExpression(OrExpr oe)
        throws XQueryException {
        neIndent++;
        try {
            super.visit(oe);
            if (beginNormalizeExpression(oe))
                endNormalizeExpression(oe.getParent(), oe, oe.getXQType(), normalizeOrExpr(oe));
        } finally {
            neIndent--;
        }
    }

    /**
     * The prolog and the query body are normalized before the global variables are inlined.
     */
    private void normalizeExpression(MainModule mm)
        throws XQueryException {
        neIndent++;
        try {
            super.visit(mm);
            if (beginNormalizeExpression(mm))
                endNormalizeExpression(mm.getParent(), mm, mm.getXQType(), normalizeMainModule(mm));
        } finally {
            neIndent--;
        }
    }

    private void normalizeExpression(CastExpr ce)
        throws XQueryException {
        neIndent++;
        try {
            super.visit(ce);
            if (beginNormalizeExpression(ce))
                endNormalizeExpression(ce.getParent(), ce, ce.getXQType(), normalizeCastExpr(ce));
        } finally {
            neIndent--;
        }
    }

    private void normalizeExpression(UnionExpr ue)
        throws XQueryException {
        neIndent++;
        try {
            super.visit(ue);
            if (beginNormalizeExpression(ue))
                endNormalizeExpression(ue.getParent(), ue, ue.getXQType(), normalizeUnionExpr(ue));
        } finally {
            neIndent--;
        }
    }

    private void normalizeExpression(IntersectExceptExpr iee)
        throws XQueryException {
        neIndent++;
        try {
            super.visit(iee);
            if (beginNormalizeExpression(iee))
                endNormalizeExpression(iee.getParent(), iee, iee.getXQType(), normalizeIntersectExceptExpr(iee));
        } finally {
            neIndent--;
        }
    }

    /**
     * Predicates and filter steps become FLWOR expressions first. A path without them is reduced
     * against the nodes its first step yields.
     */
    private void normalizeExpression(PathExpr pe)
        throws XQueryException {
        neIndent++;
        try {
            super.visit(pe);
            if (beginNormalizeExpression(pe)) {
                Expression origParent = pe.getParent();
                XQType origXQType = pe.getXQType();
                Expression res = normalizePathExprPreds(pe);
                if (res == null)
                    res = normalizePathExprSteps(pe);
                endNormalizeExpression(origParent, pe, origXQType, res);
            }
        } finally {
            neIndent--;
        }
    }

    /**
     * E[p1][p2] == for $v in E where p1' and p2' return $v, where the context item in the
     * predicates is replaced by $v. A filter without predicates is its expression.
     */
    private Expression normalizeFilterExpr(FilterExpr fe)
        throws XQueryException {
        if (! fe.hasPredicates())
            return fe.getExpression();
        VarDecl forVarDecl = (VarDecl) tom_make_ForVar(tom_make_QName(null, vng.newVarName(), null), fe.getExpression());
        SubstituteContextItemVisitor scv = new SubstituteContextItemVisitor(forVarDecl, NormalizeVisitor.this);
        Expression whereExpr = scv.substitute(MergePredicates(fe.getPredicates()));
        return tom_make_FLWORExpr(tom_cons_list_ExpressionList(forVarDecl, tom_empty_list_ExpressionList()), whereExpr, null, forVarDecl.createVarName());
    }

    /**
     * Rewrites a direct element constructor into the computed form that the later steps work on.
     * The attributes become computed attributes ahead of the content, their character content
     * string literals; character content becomes text constructors, enclosed expressions and the
     * (already normalized) nested constructors stay as they are. Namespace declaration attributes
     * are dropped, the namespace context holds them.
     * <pre>
     * &lt;e a="x{$v}"&gt;t{$w}&lt;/e&gt; == element e {attribute a {("x", $v)}, text {"t"}, $w}
     * </pre>
     */
    private Expression normalizeDirElemConstructor(DirElemConstructor dec) {
        Map nsContext = dec.getNsContext();
        ExpressionList content = tom_empty_list_ExpressionList();

        if (dec.hasAttributes()) {
            // as for computed attributes, an unprefixed attribute name is in no namespace
            Map attrNsContext = null;
            if (nsContext != null) {
                attrNsContext = new HashMap(nsContext);
                attrNsContext.put(null, null);
            }
            ExpressionIterator ai = dec.getAttributes().iterator();
            while (ai.hasNext()) {
                Expression attr = ai.next();
                QName attrName = (QName) tom_get_slot_Attribute_name(attr);
                if ("http://www.w3.org/TR/REC-xml-names".equals(attrName.getNamespaceURI()))
                    continue;
                ExpressionList parts = tom_empty_list_ExpressionList();
                ExpressionList attrValue = tom_get_slot_AttributeValue_content(tom_get_slot_Attribute_value(attr));
                if (attrValue != null) {
                    ExpressionIterator vi = attrValue.iterator();
                    while (vi.hasNext()) {
                        Expression part = vi.next();
                        if (tom_is_fun_sym_AttrCharContent(part))
                            part = tom_make_LiteralString(tom_get_slot_AttrCharContent_characters(part));
                        parts.add(part);
                    }
                }
                Expression cacContent;
                if (parts.size() == 0)
                    cacContent = tom_make_LiteralString("");
                else if (parts.size() == 1)
                    cacContent = parts.get(0);
                else
                    cacContent = tom_make_Expr(parts);
                Expression cac = tom_make_CompAttrConstructor2(attrName, cacContent, attrNsContext);
                cac.copyLineColumnNumbering(attr);
                content.add(cac);
            }
        }

        if (dec.hasContent()) {
            ExpressionIterator ci = dec.getContent().iterator();
            while (ci.hasNext()) {
                Expression item = ci.next();
                if (tom_is_fun_sym_ElementCharContent(item)) {
                    Expression text = tom_make_CompTextConstructor(tom_make_LiteralString(tom_get_slot_ElementCharContent_characters(item)));
                    text.copyLineColumnNumbering(item);
                    item = text;
                }
                content.add(item);
            }
        }

        Expression cecContent = null;
        if (content.size() == 1)
            cecContent = content.get(0);
        else if (content.size() > 1)
            cecContent = tom_make_Expr(content);
        Expression cec = tom_make_CompElemConstructor2(dec.getName(), cecContent, nsContext);
        cec.copyLineColumnNumbering(dec);
        return cec;
    }

	/**
	 * Computed once. The size checks guarded by it run only when assertions are enabled.
	 *
	 * Mirrors the class's assertion status, so the assertion checks below throw only when
	 * assertions are enabled for this class; otherwise execution continues past them to the
	 * fallback return.
	 */
	private static final boolean $assertionsOff = !NormalizeVisitor.class.desiredAssertionStatus();

	private Expression normalizeQuantifiedExpression(final QuantifiedExpr e) throws XQueryException
	{
		final int qeType = e.getType();
		final ExpressionList qeVars = e.getVariables();
		Expression qeExpr   = e.getSatisfiesExpression();
		// An 'every' is rewritten into a negated 'some' and returned at once, so everything below
		// only ever handles the 'some' form.
		if (qeType == QuantifiedExpr.EVERY)
		{
			/* every $x in $p satisfies C  ==  not(some $x in $p satisfies not(C)) */
			e.setType(QuantifiedExpr.SOME);
			Expression fnNotSatisfies = tom_make_FnNot(qeExpr);
			e.setSatisfiesExpression( fnNotSatisfies );
			e.setTryNormalization(true);
			Expression fnNotSome = tom_make_FnNot(e);
			assert CheckParentsVisitor.checkExpression(fnNotSome);
			return fnNotSome;
		}
		
		assert qeType == QuantifiedExpr.SOME;
		Expression rewritten = nvu.rewriteSomeXmlqueryIntoExistsFLWOR(e);
		if(rewritten != null)
			return rewritten;
		
		// A 'some' whose condition is fn:false() is false for any bindings, so the condition
		// itself is the result.
		if (qeExpr != null && tom_is_fun_sym_FnFalse(qeExpr))
			return qeExpr;
	
		Expression effB = effectiveBoolean(qeExpr, false, false);
		if (effB != null)
		{
			e.setSatisfiesExpression(effB);
			e.setTryNormalization(true);
			return e;
		}
		if (qeExpr != null && tom_is_fun_sym_QuantifiedExpr(qeExpr))
		{
			final int tom_qeType = tom_get_slot_QuantifiedExpr_type(qeExpr);
			final ExpressionList tom_qeVars = tom_get_slot_QuantifiedExpr_variables(qeExpr);
			final Expression tom_qeExpr = tom_get_slot_QuantifiedExpr_satisfiesExpression(qeExpr);
			if (tom_qeType == QuantifiedExpr.SOME)
			{
				/* 'merge' nested 'some' into this one */
				qeVars.addAll(tom_qeVars);
				e.setSatisfiesExpression(tom_qeExpr);
				e.setTryNormalization(true);
				return e;
			}
		}

		/* 'split up' quantifiers */
		ExpressionList normSomeVars = null;
		ExpressionList varsHandled = new DefaultExpressionList();
		for (final ExpressionListIterator eli = qeVars.listIterator();
		                                  eli.hasNext();)
		{
			boolean matched = false;
			VarDecl currVar = (VarDecl)eli.next();
			Expression varExpr = currVar.getExpression();
			if (varExpr != null)
			{
				if (tom_is_fun_sym_FLWORExpr(varExpr))
				{
					final ExpressionList tom_flwrVars = tom_get_slot_FLWORExpr_vars(varExpr);
					final Expression tom_flwrPred = tom_get_slot_FLWORExpr_whereExpr(varExpr);
					final Expression tom_flwrRet = tom_get_slot_FLWORExpr_returnExpr(varExpr);
					if (tom_is_fun_sym_ExpressionList(tom_flwrVars))
					{
						matched = true;
						boolean foundLet = false;
						for (ExpressionList rest = tom_flwrVars;
						     !tom_is_empty_ExpressionList_jtExpressionList(rest);
						     rest = tom_get_tail_ExpressionList_jtExpressionList(rest))
						{
							if (tom_is_fun_sym_LetVar(tom_get_head_ExpressionList_jtExpressionList(rest)))
							{
								foundLet = true;
								break;
							}
						}
						
						// Only a FLWOR with no let is flattened. some $x in (for $y in P where W
						// return R) satisfies C becomes some $y in P, $x in R satisfies C and W.
						if (!foundLet)
						{
							// Reusing varsHandled keeps the earlier plain variables first and in
							// order. From then on varsHandled stops growing (see the check at the
							// end of the loop).
							if (normSomeVars == null) // make sure we only add them ONCE!
								normSomeVars = varsHandled.size() != 0 ? varsHandled : new DefaultExpressionList();
							
							// put children for-vars in 'normal quantifier' position
							for (ExpressionList rest = tom_flwrVars;
							     !tom_is_empty_ExpressionList_jtExpressionList(rest);
							     rest = tom_get_tail_ExpressionList_jtExpressionList(rest))
							{
								final Expression tom_qvar = tom_get_head_ExpressionList_jtExpressionList(rest);
								if (tom_is_fun_sym_ForVar(tom_qvar))
								{
									((VarDecl)tom_qvar).setType(VarDecl.QUANTIFIED);
									normSomeVars.add(tom_qvar);
								}
							}
							
							currVar.setExpression(tom_flwrRet);
							currVar.setXQType(null);
							normSomeVars.add(currVar);
							
							if (tom_flwrPred != null) { // move the 'where' clause inside 'some'
								qeExpr = tom_make_AndExpr(qeExpr, tom_flwrPred);
								e.setSatisfiesExpression(qeExpr);
								e.setTryNormalization(true);
							}
						}
						else if (normSomeVars != null) // found a let and there are quantifiers - merge them
							normSomeVars.add(currVar);
					}
				}
				
				if (tom_is_fun_sym_Expr(varExpr))
				{
					ExpressionList seq = tom_get_slot_Expr_sequence(varExpr);
					
					// An empty sequence gives no binding at all, so the 'some' is false.
					if (seq.size() == 0)
						return tom_make_FnFalse();
					
					Expression orExpr = null;
					
					// add "earlier" quantifiers
					ExpressionList newQeEl = new DefaultExpressionList();
					if (normSomeVars != null)
						newQeEl.addAll(normSomeVars);
					else if (varsHandled.size() > 0)
						newQeEl.addAll(varsHandled);
					
					// add current 
					newQeEl.add(currVar);
					// Position of currVar in each copied variable list, used to find its clone in
					// every later disjunct.
					final int currVarPos = newQeEl.size()-1;
					
					// add "later" quantifiers
					if (eli.nextIndex() < qeVars.size())
					{
						for (final ExpressionListIterator elin = qeVars.listIterator(eli.nextIndex());
						                                  elin.hasNext();)
							newQeEl.add((VarDecl)elin.next());
					}
					
					/* one 'some' per sequence member, joined by 'or' */
					for (ExpressionList rest = seq;
					     !tom_is_empty_ExpressionList_jtExpressionList(rest);
					     rest = tom_get_tail_ExpressionList_jtExpressionList(rest))
					{
						final Expression candidate = tom_get_head_ExpressionList_jtExpressionList(rest);
						// The first member reuses the original nodes, and later members work on
						// clones so that no node is shared. some $x in (a, b) satisfies C gives
						// (some $x in a satisfies C) or (some $x in b satisfies C).
						if (orExpr == null)
						{
							currVar.setExpression(candidate);
							orExpr = tom_make_QuantifiedExpr(QuantifiedExpr.SOME, newQeEl, qeExpr);
							nvu.clearXQType(currVar);
							qeExpr.setTryNormalization(true);
						}
						else
						{
							QuantifiedExpr newQe = (QuantifiedExpr)tom_make_QuantifiedExpr(QuantifiedExpr.SOME,
							                                                               cloneExpressionList(newQeEl),
							                                                               cloneExpression(qeExpr));
							
							/* replace this sequence member */
							((VarDecl)newQe.getVariables().get(currVarPos)).setExpression(candidate);
							nvu.clearXQType((VarDecl)newQe.getVariables().get(currVarPos));
							newQe.getSatisfiesExpression().setTryNormalization(true);
							
							orExpr = tom_make_OrExpr(orExpr, newQe);
						}
					}
					
					VariableContext varctxt = new VariableContext();
					varctxt.restoreDefaults();
					final UniqueVariableNameVisitor uvn = new UniqueVariableNameVisitor();
					// The clones repeat the same variable names, so they are renamed to be unique
					// before the result is returned.
					uvn.makeUniqueVariables(orExpr, varctxt, vng);
					return orExpr;
				}
				
				if (!matched)
				{
					/* see if we really can remove this quantifier */
					final int quantifier = nvu.exprQuantifier(varExpr);
					if (((quantifier == Quantifier.ONE) || (quantifier == Quantifier.ZERO_OR_ONE)) 
					    && (nvu.isAtomic(varExpr) || (assignExprId(varExpr, 1) == 1)) )
					{
						if (!NormalizeVisitorUtil.isSaTable(varExpr)
						    && !nvu.isXMLQuery(varExpr))
						{
							SubstituteVarNameVisitor svn = new SubstituteVarNameVisitor(currVar.createVarName(), varExpr, this);
							
							qeExpr = svn.substitute(qeExpr);
							if (svn.getSubstCounter() != 0)
							{
								e.setTryNormalization(true);
							}
							// If substitution turned the whole condition into varExpr itself, a
							// clone is used so the node is not held in two places.
							if (qeExpr == varExpr)
							{
								qeExpr = cloneAndMakeUnique(qeExpr);
							}
							
							if (quantifier == Quantifier.ZERO_OR_ONE)
							{
								// Wrapping varExpr in exists() reparents it. The old parent is
								// restored afterwards so varExpr stays attached where it was.
								Expression origParent = varExpr.getParent();
								final FunctionCall exists = (FunctionCall)tom_make_FnExists(varExpr);
								
								/* make sure not to add exists() more than once */
								if (!predIncludesFnExistsOnCol(qeExpr, exists))
									qeExpr = tom_make_AndExpr(qeExpr, cloneAndMakeUnique((Expression)exists));
								
								varExpr.setParent(origParent);
							}
							
							// Later variable declarations may use the removed variable, so the
							// same substitution is applied to them.
							if (eli.nextIndex() < qeVars.size())
							{
								for (final ExpressionListIterator elin = qeVars.listIterator(eli.nextIndex());
								     elin.hasNext();)
								{
									VarDecl cv = (VarDecl)elin.next();
									final int currSubstCnt = svn.getSubstCounter();
									cv = (VarDecl)svn.substitute(cv);
									if (svn.getSubstCounter() != currSubstCnt)
										e.setTryNormalization(true);
								}
							}
							
							// Setting normSomeVars stops the substituted variable from being added
							// to varsHandled, so it drops out of the quantifier.
							if (normSomeVars == null) // make sure we only add them ONCE!
							{
								normSomeVars = varsHandled.size() != 0  ? varsHandled: new DefaultExpressionList();
							}
							continue; // substituted; next quantified variable
						}
					}
					
					if (normSomeVars != null) // maintain all variables encountered thus far
						normSomeVars.add(currVar);
				}
			}
			
			if (normSomeVars == null) // no type of replacement made so add as 'normal'
				varsHandled.add(currVar);
		}
		
		if (normSomeVars != null)
		{
			// Every variable was substituted away, so no quantifier remains and the condition
			// becomes the result as an effective boolean. Whether an empty result counts depends
			// on the parent.
			if (normSomeVars.size() == 0)
			{
				assert CheckParentsVisitor.checkExpression(qeExpr);
				
				final boolean treatEmpty = isNullSensitiveFnBoolean(e);
				final Expression fnBooleanOfSatisifies = effectiveBoolean(qeExpr, false, treatEmpty);
				return fnBooleanOfSatisifies != null ? fnBooleanOfSatisifies: qeExpr;
			}
			else
			{
				e.setVariables(normSomeVars);
				e.setSatisfiesExpression(qeExpr);
				e.setTryNormalization(true);
				
				assert CheckParentsVisitor.checkExpression(e);
				
				final Expression rewrittenSome = nvu.rewriteSomeXmlqueryIntoExistsFLWOR(e);
				if (rewrittenSome != null)
					return rewrittenSome;
				
				return e;
			}
		}
		
		// Null tells the caller that no rewrite was made.
		return null;
	}

	/**
	 * Find out whether surrounding fn:boolean wrapper, if any,
	 * can eliminate empty sequences
	 * 
	 * @param expr the extracted expression
	 * 
	 * @return false if an empty result is treated like false by the parent, true otherwise
	 *
	 * @throws XQueryException
	 */
	private boolean isNullSensitiveFnBoolean(final Expression expr)
		throws XQueryException
	{
		// With no parent there is nothing to absorb an empty result, so it is treated as
		// significant.
		Expression parent = expr.getParent();
		if (parent == null)
			return true;
		
		switch (expr.getParent().getExpressionKind())
		{
			case Expression.AND_EXPR:
			case Expression.OR_EXPR:
				return false;
			
			case Expression.AXIS_STEP:
				return !((AxisStep)expr.getParent())
						.getPredicates()
						.contains(expr);
	
			case Expression.EXPR:
				return isNullSensitiveFnBoolean(parent);
			
			case Expression.FLWOR_EXPR:
				// A where clause treats an empty result like false. A return clause passes the
				// question up to the FLWOR's own parent.
				if (expr == ((FLWORExpr)parent).getWhereClause())
					return false;
				if (expr == ((FLWORExpr)parent).getReturnExpression())
					return isNullSensitiveFnBoolean(parent);
				break;
			
			case Expression.IF_EXPR:
				if (expr == ((IfExpr)parent).getIfExpression())
					return false;
				return isNullSensitiveFnBoolean(parent);
			
			case Expression.QUANTIFIED_EXPR:
				if (expr == ((QuantifiedExpr)parent).getSatisfiesExpression())
					return false;
				break;
			
			default:
				break;
		}
		// Any parent not handled above is assumed to tell an empty result apart from false.
		return true;
	}

    // Rewrites XQuery expressions into a normalized form.
    /**
    * Normalizes a path expression whose steps carry predicates into an equivalent
    * chain of nested FLWOR expressions: each step with predicates becomes a for clause
    * whose where clause holds the merged predicates.
    */
    private Expression normalizePathExprPreds(PathExpr e)
                throws XQueryException {
        ExpressionList runningPE = tom_empty_list_ExpressionList();
        FLWORExpr rootFLWOR = null, currFLWOR = null;
        Expression currStep = null;            //axis::nodetest or primaryexpr
        ExpressionList currPredicates = null;
        boolean currIsAxisStep = false;

        boolean addDdo = false;

        boolean isNode = nvu.isNode(e);

        if (e instanceof Expression) {
            Expression pathExpr = e;
            if (tom_is_fun_sym_PathExpr(pathExpr)) {
                ExpressionList steps = tom_get_slot_PathExpr_steps(pathExpr);
                int stepNumber = 0;
                if (steps instanceof ExpressionList) {
                    if (tom_is_fun_sym_ExpressionList(steps)) {
                        for (ExpressionList rest = steps; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                            Expression step = tom_get_head_ExpressionList_jtExpressionList(rest);
                            stepNumber++;
                            isNode = nvu.isNode(step);

                            matchStep: {
                                if (step instanceof Expression) {
                                    if (tom_is_fun_sym_AxisStep(step)) {
                                        int axis = tom_get_slot_AxisStep_axis(step);
                                        Expression nodeTest = tom_get_slot_AxisStep_nodeTest(step);
                                        ExpressionList preds = tom_get_slot_AxisStep_predicates(step);
                                        if (preds != null) {
                                            currPredicates = preds;
                                            // The predicates move into the where clause, so the
                                            // step is rebuilt without them. Line and column
                                            // numbers are copied so messages still point at the
                                            // original step.
                                            currStep = tom_make_AxisStep(axis, nodeTest, null);
                                            currStep.copyLineColumnNumbering(step);
                                            currIsAxisStep = true;
                                        }
                                        else {
                                            currPredicates = null;
                                            currIsAxisStep = true;
                                        }
                                        break matchStep;
                                    }
                                    if (tom_is_fun_sym_ContextItemExpr(step)) {
                                        currPredicates = null;
                                        currIsAxisStep = true;
                                        break matchStep;
                                    }
                                    if (tom_is_fun_sym_FilterExpr(step)) {
                                        Expression inner = tom_get_slot_FilterExpr_expression(step);
                                        ExpressionList preds = tom_get_slot_FilterExpr_predicates(step);

                                        // A filter step after the first that yields nodes and
                                        // depends on the context can produce duplicates or
                                        // out-of-order nodes. The whole result then needs
                                        // distinct-doc-order.
                                        addDdo = addDdo ||
                                            (stepNumber > 1 && isNode && nvu.dependsOnContext(step, true));

                                        currPredicates = preds;
                                        currStep = inner;
                                        currIsAxisStep = false;

                                        break matchStep;
                                    }

                                    // Any other step after the first that yields nodes needs
                                    // distinct-doc-order in the same way.
                                    addDdo = addDdo || (stepNumber > 1 && isNode);
                                    currPredicates = null;
                                    currStep = step;
                                    currIsAxisStep = false;
                                }
                            }

                            // A for clause is built when the step has predicates, or when it is
                            // not an axis step and is not the first step. Other steps only collect
                            // in runningPE. Example: a/b[p]/c becomes "for $v in a/b where p'
                            // return $v/c", where p' is p with the context item replaced by $v.
                            if (currPredicates != null || !(currIsAxisStep || stepNumber <= 1)) {
                                Expression flworInExpr = null, flworWhereExpr = null, flworRetExpr = null;

                                String varName = vng.newVarName();
                                if (currIsAxisStep) {
                                    if (currFLWOR != null) {
                                        // The collected steps continue from the variable of the
                                        // innermost FLWOR, so its return variable becomes the
                                        // first step of the path.
                                        runningPE.add(0, currFLWOR.getReturnExpression());
                                    }
                                    runningPE.add(currStep);

                                    // A single step is used directly instead of as a one-step
                                    // PathExpr.
                                    if (runningPE.size() > 1) {
                                        flworInExpr = tom_make_PathExpr(runningPE);
                                    }
                                    else
                                        flworInExpr = runningPE.get(0);

                                    VarDecl forVarDecl = (VarDecl) tom_make_ForVar(tom_make_QName(null, varName, null), flworInExpr);

                                    SubstituteContextItemVisitor scv = new SubstituteContextItemVisitor(forVarDecl, NormalizeVisitor.this);
                                    // The predicates are merged into one where condition, and the
                                    // context item inside them is replaced by the new for
                                    // variable.
                                    flworWhereExpr = scv.substitute(MergePredicates(currPredicates));

                                    flworRetExpr = forVarDecl.createVarName();

                                    FLWORExpr tmpFLWOR = (FLWORExpr) tom_make_FLWORExpr(tom_cons_list_ExpressionList(forVarDecl, tom_empty_list_ExpressionList()), flworWhereExpr, null, flworRetExpr);

                                    if (currFLWOR == null) {
                                        currFLWOR = tmpFLWOR;
                                        rootFLWOR = currFLWOR;
                                    }
                                    else {
                                        currFLWOR.setReturnExpression(tmpFLWOR);
                                        currFLWOR = tmpFLWOR;
                                    }
                                }
                                else {
                                    // Steps collected so far are bound in a for clause of their
                                    // own first. The filter or primary step then gets a second for
                                    // clause over that variable.
                                    if (runningPE.size() != 0) {
                                        if (currFLWOR != null) {
                                            runningPE.add(0, currFLWOR.getReturnExpression());
                                        }

                                        if (runningPE.size() > 1) {
                                            flworInExpr = tom_make_PathExpr(runningPE);
                                        }
                                        else
                                            flworInExpr = runningPE.get(0);

                                        VarDecl forVarDecl = (VarDecl) tom_make_ForVar(tom_make_QName(null, varName, null), flworInExpr);

                                        flworRetExpr = forVarDecl.createVarName();

                                        FLWORExpr tmpFLWOR = (FLWORExpr) tom_make_FLWORExpr(tom_cons_list_ExpressionList(forVarDecl, tom_empty_list_ExpressionList()), null, null, flworRetExpr);

                                        if (currFLWOR == null) {
                                            currFLWOR = tmpFLWOR;
                                            rootFLWOR = currFLWOR;
                                        }
                                        else {
                                            currFLWOR.setReturnExpression(tmpFLWOR);
                                            currFLWOR = tmpFLWOR;
                                        }

                                        // The first name was used by the for clause just built, so
                                        // the step's own for clause needs a fresh one.
                                        varName = vng.newVarName();
                                    }

                                    // The results of an atomic step are not nodes, so the node
                                    // sequence built so far is wrapped in ddo here, before the
                                    // atomic step is bound. addDdo is then cleared so the wrap is
                                    // not applied a second time at the end.
                                    if (addDdo && nvu.isAtomic(currStep)) {
                                        //ddo(rootFLWOR)
                                        assert rootFLWOR != null;
                                        FunctionDecl[] ddoDecl = staticContext.getFunction(SqlConstants.QN_DDO);
                                        FunctionCall ddoFc = FunctionDecl.createFunctionCall(ddoDecl, tom_cons_list_ExpressionList(rootFLWOR, tom_empty_list_ExpressionList()));

                                        VarDecl forVarDecl = (VarDecl) tom_make_ForVar(tom_make_QName(null, vng.newVarName(), null), ddoFc);

                                        rootFLWOR = (FLWORExpr) tom_make_FLWORExpr(tom_cons_list_ExpressionList(forVarDecl, tom_empty_list_ExpressionList()), null, null, forVarDecl.createVarName());

                                        currFLWOR = rootFLWOR;

                                        addDdo = false;
                                    }

                                    // The return expression of currFLWOR is always the VarName of
                                    // its single for variable. The step's context item is replaced
                                    // by that variable so the step is evaluated per binding.
                                    if (currFLWOR != null) {
                                        //adapt the step to the current return expression
                                        SubstituteContextItemVisitor scv = new SubstituteContextItemVisitor(((VarName) currFLWOR.getReturnExpression()).getVariableDeclaration(), NormalizeVisitor.this);
                                        currStep = scv.substitute(currStep);
                                    }

                                    flworInExpr = currStep;

                                    VarDecl forVarDecl = (VarDecl) tom_make_ForVar(tom_make_QName(null, varName, null), flworInExpr);

                                    if (currPredicates != null) {
                                        SubstituteContextItemVisitor scv = new SubstituteContextItemVisitor(forVarDecl, NormalizeVisitor.this);
                                        flworWhereExpr = scv.substitute(MergePredicates(currPredicates));
                                    }
                                    else
                                        flworWhereExpr = null;

                                    flworRetExpr = forVarDecl.createVarName();

                                    FLWORExpr tmpFLWOR = (FLWORExpr) tom_make_FLWORExpr(tom_cons_list_ExpressionList(forVarDecl, tom_empty_list_ExpressionList()), flworWhereExpr, null, flworRetExpr);

                                    if (currFLWOR == null) {
                                        currFLWOR = tmpFLWOR;
                                        rootFLWOR = currFLWOR;
                                    }
                                    else {
                                        currFLWOR.setReturnExpression(tmpFLWOR);
                                        currFLWOR = tmpFLWOR;
                                    }

                                }

                                // Each new FLWOR consumes the steps collected before it.
                                runningPE = tom_empty_list_ExpressionList();
                            }
                            else
                                runningPE.add(step);
                        }
                    }
                }

                // Trailing steps without predicates are attached as a path starting from the
                // innermost for variable.
                if (rootFLWOR != null && runningPE.size() > 0) {
                    runningPE.add(0, currFLWOR.getReturnExpression());
                    currFLWOR.setReturnExpression(tom_make_PathExpr(runningPE));
                }

                assert rootFLWOR == null || CheckParentsVisitor.checkExpression(rootFLWOR);
                assert !(rootFLWOR == null) || CheckParentsVisitor.checkExpression(e);
                // The ddo wrap is only added when at least one FLWOR was built. A path that needed
                // no rewriting returns null.
                if (addDdo && rootFLWOR != null) {
                    //ddo(rootFLWOR)
                    FunctionDecl[] ddoDecl = staticContext.getFunction(SqlConstants.QN_DDO);
                    FunctionCall ddoFc = FunctionDecl.createFunctionCall(ddoDecl, tom_cons_list_ExpressionList(rootFLWOR, tom_empty_list_ExpressionList()));

                    return ddoFc;
                }
                return rootFLWOR;
            }
        }

        // A non-path input also returns null.
        return null;
    }

    /** Reduces and normalizes the steps of a path expression.
     */
    private Expression normalizePathExprSteps(PathExpr e)
                throws XQueryException {
        if (reducePathExpr == null)
            reducePathExpr = new ReducePathExprVisitor(this);

        // A result of -1 from assignExprId stops the reduction, and null is returned.
        int exprIdMode = assignExprId(e.getSteps().get(0), 1);
        if (exprIdMode == -1)
            return null;

        Expression rpeRes = reducePathExpr.substitute(e);
        // null is returned when the reducer changed nothing. Only a changed result is
        // post-processed and returned.
        if (reducePathExpr.getExprChanged()) {
            assert rpeRes != null;
            Expression rpeRes2 = null;
            // 32: function call
            if (rpeRes.getExpressionKind() == Expression.FUNCTION_CALL) {
                QName fcName = ((FunctionCall) rpeRes).getName();
                // A ddo call produced by the reducer is evaluated further. Any other result is
                // returned as it is.
                if (fcName != null && fcName.equalsIgnorePrefix(SqlConstants.QN_DDO)) {
                    log(neIndent * 2, "+ddo:", rpeRes);
                    rpeRes2 = evalDistinctDocOrder((FunctionCall) rpeRes);
                }
            }
            Expression res = (rpeRes2 != null) ? rpeRes2 : rpeRes;
            nvu.copyNodes(e, res);
            return res;
        }
        return null;
    }

    public Expression normalizeFLWORExpression(FLWORExpr e)
              throws XQueryException {
        if (normalizeFlwor == null)
            normalizeFlwor = new NormalizeFlworExpr(this);

        // The variable clauses are visited before the FLWOR as a whole is normalized.
        super.visit(e.getVariables());

        // normalize FLWOR expr
        Expression nfe = normalizeFlwor.normalize(e);
        // Any result whose kind is not 30 replaces the FLWOR outright. A kind-30 result is handled
        // below as a FLWORExpr.
        if (nfe != null && nfe.getExpressionKind() != Expression.FLWOR_EXPR) {
            if (nvu.isXMLQuery(nfe) && e.getParent().getExpressionKind() == Expression.VAR_DECL) {
                //try to normalize upward
                e.getParent().getParent().accept(setTryNormalizationVisitor);
            }

            return nfe;
        }
        if (nfe != null) {
            if (nfe != e) {
                // The replacement is hooked into e's parent before its clauses are visited, so
                // that substitutions made by the visits apply to the new FLWOR.
                NormalizeVisitorUtil.hookUpInParent(e.getParent(), e, nfe);
            }
            e = (FLWORExpr) nfe;
        }

        Expression whereClause = e.getWhereClause();
        if (whereClause != null) {
            // The flag is saved and cleared so that only a conversion inside this where clause is
            // seen. It is restored afterwards so that an enclosing FLWOR keeps its own state.
            boolean rememberGCtoVCOccurred = GCtoVCOccurred;
            GCtoVCOccurred = false;

            whereClause.accept(this);
            // A conversion in the where clause counts as a change even when normalize returned
            // null, so the caller receives the FLWOR.
            if (GCtoVCOccurred && nfe == null)
                nfe = e;
            GCtoVCOccurred = rememberGCtoVCOccurred;

            // A substitution registered by the visit replaces the clause. It is reset so that the
            // next clause does not pick it up.
            if (isSubstitutionRegistered()) {
                e.setWhereClause(getSubstituteExpression());
                resetSubstitution();
            }
        }

        OrderByClause orderByClause = e.getOrderByClause();
        if (orderByClause != null) {
            orderByClause.accept(this);

            if (isSubstitutionRegistered()) {
                e.setOrderByClause((OrderByClause) getSubstituteExpression());
                resetSubstitution();
            }
        }

        e.getReturnExpression().accept(this);
        if (isSubstitutionRegistered()) {
            e.setReturnExpression(getSubstituteExpression());
            resetSubstitution();
        }

        //take the updating flag over from the return expression
        e.setUpdating(e.getReturnExpression().isUpdating());

        // null means the FLWOR was neither replaced nor changed.
        return nfe;
    }

    private Expression normalizeComparisonExpr(ComparisonExpr ce)
              throws XQueryException {
        //try to push the comparison into an XML query
        Expression pushedPred = nvu.pushComparisonInXmlquery(ce);
        if (pushedPred != null) {
            return pushedPred;
        }

        // Pushing into a conditional is tried only for general and node comparisons. Value
        // comparisons go straight to normalization.
        if (ce.isGeneralComparison() || ce.isNodeComparison()) {
            //try to push the comparison into a conditional expression
            Expression ifExpr = pushComparsisonInIf(ce);
            if (ifExpr != null)
                return ifExpr;
        }

        if( ce.isGeneralComparison() || ce.isValueComparison() )
            return normalizeGeneralOrValueComparisonExpr(ce);
        else if( ce.isNodeComparison() )
            return normalizeNodeComparisonExpr( ce );
        // Reached only if the comparison is none of general, value or node. With assertions
        // disabled, null is returned.
        assert false;
        return null;
    }

    /*
     * Substitution visitor that normalizes comparison expressions into simpler forms, constant results
     * or value comparisons.
     */
    /**
     * Rewrites one comparison node, or returns null when no rule applies. The first block only
     * handles operator code 200 and tries its patterns in order, so the first match wins. If none
     * returns, control falls through to the general/value block at 273, which is reached for every
     * operator. Callers must treat null as "leave the node unchanged".
     */
    private Expression normalizeGeneralOrValueComparisonExpr(ComparisonExpr ce) throws XQueryException {
        if (ce instanceof Expression) {
            Expression subject = ce;
            if (tom_is_fun_sym_ComparisonExpr(subject)) {
                Expression lhs = tom_get_slot_ComparisonExpr_leftHandSide(subject);
                int compOp = tom_get_slot_ComparisonExpr_operator(subject);
                Expression rhs = tom_get_slot_ComparisonExpr_rightHandSide(subject);
                if (compOp == ComparisonExpr.EQ && lhs instanceof Expression && rhs instanceof Expression) {
                    if (tom_is_fun_sym_SaKeyVal(lhs)) {
                        Expression varName1 = tom_get_slot_SaKeyVal_arg1(lhs);
                        if (tom_is_fun_sym_SaKeyVal(rhs)) {
                            Expression varName2 = tom_get_slot_SaKeyVal_arg1(rhs);
                            // Equal first arguments on both SaKeyVal sides fold to true.
                            // equalsExpression is called with false here.
                            if (varName1.equalsExpression(varName2, false)) {
                                return tom_make_FnTrue();
                            }
                        }
                    }
                    if (tom_is_fun_sym_VarName(lhs)) {
                        Expression varName1 = tom_get_slot_VarName_name(lhs);
                        Expression varRef1 = lhs;
                        if (tom_is_fun_sym_VarName(rhs)) {
                            Expression varName2 = tom_get_slot_VarName_name(rhs);
                            Expression varRef2 = rhs;
                            // Same variable on both sides folds to true only when both references
                            // have quantifier 0. With any other quantifier the comparison is left
                            // alone.
                            if (varName1.equalsExpression(varName2, false)) {
                                int quant1 = nvu.exprQuantifier(varRef1);
                                int quant2 = nvu.exprQuantifier(varRef2);
                                if (quant1 == Quantifier.ONE && quant2 == Quantifier.ONE) {
                                    return tom_make_FnTrue();
                                }
                            }
                        }
                    }
                    if (tom_is_fun_sym_XsQName(lhs)) {
                        Expression qnArg = tom_get_slot_XsQName_arg(lhs);
                        if (tom_is_fun_sym_LiteralString(qnArg)) {
                            String qn = tom_get_slot_LiteralString_value(qnArg);
                            Expression xsQName = lhs;
                            if (tom_is_fun_sym_FnQName(rhs)) {
                                Expression rhsUri = tom_get_slot_FnQName_arg1(rhs);
                                Expression rhsName = tom_get_slot_FnQName_arg2(rhs);
                                String prefix = null, name = null, uri = null;
                                int ix;
                                // Splits only at the first colon, and only when it is not at index
                                // 0. For example, "p:x" gives prefix "p" and name "x". ":x" and
                                // "x" both take the default-namespace branch, with ":x" kept whole
                                // as the local name.
                                if ((ix = qn.indexOf(':')) > 0) {
                                    prefix = qn.substring(0, ix);
                                    name = qn.substring(ix + 1);
                                    uri = resolvePrefix(((FunctionCall) xsQName).getNsContext(), prefix);
                                } else {
                                    prefix = null;     //use default namespace
                                    name = qn;
                                    uri = resolvePrefix(((FunctionCall) xsQName).getNsContext(), prefix);
                                }
                                assert uri != null;
                                Expression uri2 = tom_make_LiteralString(uri);
                                Expression name2 = tom_make_LiteralString(name);
                                // The fn:QName side is always passed first, so both mixed orders
                                // at 51 and 77 reach genericQNameCompare with the same argument
                                // layout.
                                return genericQNameCompare(rhsUri, rhsName, uri2, name2);
                            }
                        }
                    }
                    if (tom_is_fun_sym_FnQName(lhs)) {
                        Expression lhsUri = tom_get_slot_FnQName_arg1(lhs);
                        Expression lhsName = tom_get_slot_FnQName_arg2(lhs);
                        if (tom_is_fun_sym_XsQName(rhs)) {
                            Expression qnArg = tom_get_slot_XsQName_arg(rhs);
                            if (tom_is_fun_sym_LiteralString(qnArg)) {
                                String qn = tom_get_slot_LiteralString_value(qnArg);
                                Expression xsQName = rhs;
                                String prefix = null, name = null, uri = null;
                                int ix;
                                if ((ix = qn.indexOf(':')) > 0) {
                                    prefix = qn.substring(0, ix);
                                    name = qn.substring(ix + 1);
                                    uri = resolvePrefix(((FunctionCall) xsQName).getNsContext(), prefix);
                                } else {
                                    prefix = null;     //use default namespace
                                    name = qn;
                                    uri = resolvePrefix(((FunctionCall) xsQName).getNsContext(), prefix);
                                }
                                assert uri != null;
                                Expression uri2 = tom_make_LiteralString(uri);
                                Expression name2 = tom_make_LiteralString(name);
                                return genericQNameCompare(lhsUri, lhsName, uri2, name2);
                            }
                        }
                    }
                    if (tom_is_fun_sym_FnQName(lhs)) {
                        Expression lhsUri = tom_get_slot_FnQName_arg1(lhs);
                        Expression lhsName = tom_get_slot_FnQName_arg2(lhs);
                        if (tom_is_fun_sym_FnQName(rhs)) {
                            Expression rhsUri = tom_get_slot_FnQName_arg1(rhs);
                            Expression rhsName = tom_get_slot_FnQName_arg2(rhs);
                            return genericQNameCompare(lhsUri, lhsName, rhsUri, rhsName);
                        }
                    }
                    if (tom_is_fun_sym_XsQName(lhs)) {
                        Expression qnArg1 = tom_get_slot_XsQName_arg(lhs);
                        if (tom_is_fun_sym_LiteralString(qnArg1)) {
                            String qualName1 = tom_get_slot_LiteralString_value(qnArg1);
                            Expression qName1 = lhs;
                            if (tom_is_fun_sym_XsQName(rhs)) {
                                Expression qnArg2 = tom_get_slot_XsQName_arg(rhs);
                                if (tom_is_fun_sym_LiteralString(qnArg2)) {
                                    String qualName2 = tom_get_slot_LiteralString_value(qnArg2);
                                    Expression qName2 = rhs;

                                    String prefix1 = null, localName1 = null, uri1 = null;
                                    int ix;
                                    if ((ix = qualName1.indexOf(':')) > 0) {
                                        prefix1 = qualName1.substring(0, ix);
                                        localName1 = qualName1.substring(ix + 1);
                                        uri1 = resolvePrefix(((FunctionCall) qName1).getNsContext(), prefix1);
                                    } else {
                                        prefix1 = null;     //use default namespace
                                        localName1 = qualName1;
                                        uri1 = resolvePrefix(((FunctionCall) qName1).getNsContext(), prefix1);
                                    }
                                    assert uri1 != null;

                                    String prefix2 = null, localName2 = null, uri2 = null;
                                    if ((ix = qualName2.indexOf(':')) > 0) {
                                        prefix2 = qualName2.substring(0, ix);
                                        localName2 = qualName2.substring(ix + 1);
                                        uri2 = resolvePrefix(((FunctionCall) qName2).getNsContext(), prefix2);
                                    } else {
                                        prefix2 = null;     //use default namespace
                                        localName2 = qualName2;
                                        uri2 = resolvePrefix(((FunctionCall) qName2).getNsContext(), prefix2);
                                    }
                                    assert uri2 != null;

                                    // Two literal QNames are decided here: only the resolved URI
                                    // and the local name matter, and the prefix is ignored. "p:x"
                                    // and "q:x" give true when both prefixes resolve to the same
                                    // URI.
                                    if (uri1.equals(uri2) && localName1.equals(localName2))
                                        return tom_make_FnTrue();
                                    else
                                        return tom_make_FnFalse();
                                }
                            }
                        }
                    }
                    // true compared with e collapses to e only when e has quantifier 0 and is
                    // boolean. Otherwise the comparison is kept.
                    if (tom_is_fun_sym_FnTrue(lhs)) {
                        Expression tom_e = rhs;
                        if (nvu.exprQuantifier(tom_e) == Quantifier.ONE && nvu.isBoolean(tom_e)) {
                            return tom_e;
                        }
                    }
                    // Mirror of the rule above with true on the right. tom_e is bound before the
                    // test because the match needs lhs whatever rhs is.
                    Expression tom_e = lhs;
                    if (tom_is_fun_sym_FnTrue(rhs)) {
                        if (nvu.exprQuantifier(tom_e) == Quantifier.ONE && nvu.isBoolean(tom_e)) {
                            return tom_e;
                        }
                    }
                    if (tom_is_fun_sym_FLWORExpr(lhs)) {
                        ExpressionList vars = tom_get_slot_FLWORExpr_vars(lhs);
                        Expression whereExpr = tom_get_slot_FLWORExpr_whereExpr(lhs);
                        Expression orderby = tom_get_slot_FLWORExpr_orderby(lhs);
                        Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(lhs);
                        if (tom_is_fun_sym_ExpressionList(vars)) {
                            ExpressionList remainingVars = vars;
                            if (!tom_is_empty_ExpressionList_jtExpressionList(remainingVars)) {
                                Expression firstVar = tom_get_head_ExpressionList_jtExpressionList(remainingVars);
                                remainingVars = tom_get_tail_ExpressionList_jtExpressionList(remainingVars);
                                if (tom_is_fun_sym_ForVar(firstVar)) {
                                    tom_get_slot_ForVar_name(firstVar);
                                    Expression forExpr = tom_get_slot_ForVar_expr(firstVar);
                                    if (tom_is_fun_sym_LiteralInteger(forExpr)) {
                                        String forValue = tom_get_slot_LiteralInteger_value(forExpr);
                                        // Matches exactly one for variable over the integer
                                        // literal "0", with a where of the form string-length(e)
                                        // op 0. A second for variable, a non-zero bound or any
                                        // other where shape stops the rewrite.
                                        if (tom_terms_equal_String("0", forValue)
                                                && tom_is_empty_ExpressionList_jtExpressionList(remainingVars)
                                                && tom_is_fun_sym_ComparisonExpr(whereExpr)) {
                                            Expression whereLhs = tom_get_slot_ComparisonExpr_leftHandSide(whereExpr);
                                            int whereOp = tom_get_slot_ComparisonExpr_operator(whereExpr);
                                            Expression whereRhs = tom_get_slot_ComparisonExpr_rightHandSide(whereExpr);
                                            if (tom_is_fun_sym_FnStringLength(whereLhs)) {
                                                Expression strLenArg = tom_get_slot_FnStringLength_arg1(whereLhs);
                                                int op = whereOp;
                                                if (tom_is_fun_sym_LiteralInteger(whereRhs)) {
                                                    String whereRhsValue = tom_get_slot_LiteralInteger_value(whereRhs);
                                                    if (tom_terms_equal_String("0", whereRhsValue)) {
                                                        Expression orderBy = orderby;
                                                        Expression letReturnElem = returnExpr;
                                                        if (tom_is_fun_sym_LiteralString(rhs)) {
                                                            tom_get_slot_LiteralString_value(rhs);
                                                            Expression lit = rhs;
                                                            // An order by, an inner operator other than 201, or
                                                            // an empty literal rhs leaves the node unchanged.
                                                            // The empty-literal case is checked at 202.
                                                            if (orderBy == null && op == ComparisonExpr.NE) {
                                                                String litVal = ((Literal) lit).getCharacters();
                                                                if (litVal.length() != 0) {
                                                                    final Expression parent = ce.getParent();
                                                                    if (parent != null) {
                                                                        parent.getExpressionKind();
                                                                        if (parent instanceof Expression) {
                                                                            Expression parentExpr = parent;
                                                                            if (tom_is_fun_sym_AndExpr(parentExpr)) {
                                                                                tom_get_slot_AndExpr_lhs(parentExpr);
                                                                                tom_get_slot_AndExpr_rhs(parentExpr);
                                                                                // The string-length argument must equal the return
                                                                                // expression structurally. Otherwise the where tests
                                                                                // a different value than the one being compared.
                                                                                if (strLenArg.equalsExpression(letReturnElem)) {
                                                                                    // The new comparison uses the outer operator compOp,
                                                                                    // not the inner op 201. It compares the FLWOR's
                                                                                    // return expression directly with the non-empty
                                                                                    // literal, dropping the for/where wrapper.
                                                                                    Expression res = tom_make_ComparisonExpr(letReturnElem, compOp, lit);
                                                                                    return res;
                                                                                }
                                                                            }
                                                                            if (tom_is_fun_sym_OrExpr(parentExpr)) {
                                                                                tom_get_slot_OrExpr_leftHandSide(parentExpr);
                                                                                tom_get_slot_OrExpr_rightHandSide(parentExpr);
                                                                                if (strLenArg.equalsExpression(letReturnElem)) {
                                                                                    Expression res = tom_make_ComparisonExpr(letReturnElem, compOp, lit);
                                                                                    return res;
                                                                                }
                                                                            }
                                                                            if (tom_is_fun_sym_FnNot(parentExpr)) {
                                                                                tom_get_slot_FnNot_arg(parentExpr);
                                                                                if (strLenArg.equalsExpression(letReturnElem)) {
                                                                                    Expression res = tom_make_ComparisonExpr(letReturnElem, compOp, lit);
                                                                                    return res;
                                                                                }
                                                                            }
                                                                            if (tom_is_fun_sym_FnBoolean(parentExpr)) {
                                                                                tom_get_slot_FnBoolean_arg(parentExpr);
                                                                                if (strLenArg.equalsExpression(letReturnElem)) {
                                                                                    Expression res = tom_make_ComparisonExpr(letReturnElem, compOp, lit);
                                                                                    return res;
                                                                                }
                                                                            }
                                                                            if (tom_is_fun_sym_IfExpr(parentExpr)) {
                                                                                Expression ifExpr = tom_get_slot_IfExpr_ifExpression(parentExpr);
                                                                                tom_get_slot_IfExpr_thenExpression(parentExpr);
                                                                                tom_get_slot_IfExpr_elseExpression(parentExpr);
                                                                                // Identity check: the rewrite applies only when this
                                                                                // comparison is the if condition itself, not the
                                                                                // then or else branch. A comparison used there as a
                                                                                // value keeps its original form.
                                                                                if (ifExpr == ce && strLenArg.equalsExpression(letReturnElem)) {
                                                                                    Expression res = tom_make_ComparisonExpr(letReturnElem, compOp, lit);
                                                                                    return res;
                                                                                }
                                                                            }
                                                                            if (tom_is_fun_sym_FLWORExpr(parentExpr)) {
                                                                                tom_get_slot_FLWORExpr_vars(parentExpr);
                                                                                Expression parentWhere = tom_get_slot_FLWORExpr_whereExpr(parentExpr);
                                                                                tom_get_slot_FLWORExpr_orderby(parentExpr);
                                                                                tom_get_slot_FLWORExpr_returnExpr(parentExpr);
                                                                                // Same rule for a FLWOR parent: only the where
                                                                                // clause counts. The comparison must be that exact
                                                                                // node, not an equal copy, and not a use in the
                                                                                // return or order by.
                                                                                if (parentWhere == ce && strLenArg.equalsExpression(letReturnElem)) {
                                                                                    Expression res = tom_make_ComparisonExpr(letReturnElem, compOp, lit);
                                                                                    return res;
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
            if (tom_is_fun_sym_ComparisonExpr(subject)) {
                Expression lhs = tom_get_slot_ComparisonExpr_leftHandSide(subject);
                int compOp = tom_get_slot_ComparisonExpr_operator(subject);
                Expression rhs = tom_get_slot_ComparisonExpr_rightHandSide(subject);

                // Used for every quantified wrapper built below, including the nested two-variable
                // form.
                int quant = QuantifiedExpr.SOME;     // "some" quantifier
                int VAR_EXPR = VarDecl.QUANTIFIED;  // kind of the variables bound by the quantified expression

                XQType lhsXQType = nvu.getExprType(lhs);
                XQType rhsXQType = nvu.getExprType(rhs);

                // A missing static type, or one equal to xdt:anyAtomicType, blocks every rewrite
                // below. No operator-specific step is tried then.
                if (   lhsXQType == null || lhsXQType.equalsIgnoreOccurrence(XQType.createXdtAnyAtomicType())
                    || rhsXQType == null || rhsXQType.equalsIgnoreOccurrence(XQType.createXdtAnyAtomicType()))
                {
                    return null;
                }

                // True for xdt:untypedAtomic and xs:string. forEachR applies this to the type's
                // members, so a sequence passes only if all of them qualify.
                XQType.BooleanFunction isUntypedAtomicOrString = new XQType.BooleanFunction() {
                                                                        @Override
                                                                        public boolean f(XQType type) {
                                                                            return type.isXdtUntypedAtomic() || type.isXsString();
                                                                        }
                                                                   };
                boolean lhsIsSingleAtomicOrNumericType = (   lhsXQType != null && (   (   lhsXQType.isSingleAtomic() && !lhsXQType.isSequence() && !lhsXQType.isUnion() && !lhsXQType.equalsIgnoreOccurrence(XQType.createXdtAnyAtomicType())
                                                                                        || nvu.isNumeric(lhs))
                                                                                        || //OR: is string/untypedAtomic or sequence whose members are all strings/untypedAtomic
                                                                                        lhsXQType.forEachR(isUntypedAtomicOrString)));
                boolean rhsIsSingleAtomicOrNumericType = (   rhsXQType != null && (   (   rhsXQType.isSingleAtomic() && !rhsXQType.isSequence() && !rhsXQType.isUnion() && !rhsXQType.equalsIgnoreOccurrence(XQType.createXdtAnyAtomicType())
                                                                                        || nvu.isNumeric(rhs))
                                                                                        || //OR: is string/untypedAtomic or sequence whose members are all strings/untypedAtomic
                                                                                        rhsXQType.forEachR(isUntypedAtomicOrString)));
                // Each side must be a single non-sequence, non-union atomic type other than
                // anyAtomicType, or numeric, or only string/untypedAtomic, or empty. Both sides
                // must qualify before the value-comparison form is built.
                boolean canConvertToValueComparision = (lhsIsSingleAtomicOrNumericType || isEmpty(lhs)) && (rhsIsSingleAtomicOrNumericType || isEmpty(rhs));

                // These six codes are the operators that generalToValueCompOp maps to a
                // value-comparison operator. Any other code skips to the atomize-and-cast step at
                // 387.
                if (   compOp == ComparisonExpr.EQUAL || compOp == ComparisonExpr.GREATER_THAN || compOp == ComparisonExpr.GREATER_THAN_OR_EQUAL
                    || compOp == ComparisonExpr.LESS_THAN || compOp == ComparisonExpr.LESS_THAN_OR_EQUAL || compOp == ComparisonExpr.NOT_EQUAL)
                {
                    int valueCompOp = generalToValueCompOp(compOp);

                    int lhsQ = nvu.exprQuantifier(lhs);
                    int rhsQ = nvu.exprQuantifier(rhs);

                    Expression result = null;
                    //
                    // If the result is only being used for an effective boolean value, then
                    // GC can be treated as a VC when the variable range quantifiers are
                    // different.
                    //
                    if (   (   (lhsQ == Quantifier.ONE && rhsQ == Quantifier.ZERO_OR_ONE)
                            || (rhsQ == Quantifier.ONE && lhsQ == Quantifier.ZERO_OR_ONE)
                           )
                        && canConvertToValueComparision && compOp == ComparisonExpr.EQUAL && onlyEffectiveBooleanNeeded(ce))
                    {
                        // The EBV shortcut applies only to operator 300 when one quantifier is 0
                        // and the other is 1. This method only ever sets the flag and never clears
                        // it.
                        GCtoVCOccurred = true;
                        result = createValueCompFromGeneralComp(ce, lhs, nvu.isXdtUntypedAtomic(lhs), valueCompOp, rhs, nvu.isXdtUntypedAtomic(rhs));
                    } else if (lhsQ == 0 && rhsQ == 0) {
                        // With both quantifiers 0 the only rewrite is a direct value comparison,
                        // so an unconvertible pair yields null rather than a quantified wrapper.
                        if (! canConvertToValueComparision) {
                            return null;
                        }
                        //can rewrite as a VC
                        result = createValueCompFromGeneralComp(ce, lhs, nvu.isXdtUntypedAtomic(lhs), valueCompOp, rhs, nvu.isXdtUntypedAtomic(rhs));
                    } else if (lhsQ == 0) {
                        //can rewrite as
                        //  some $x in rhs satisfies op:value-compare(lhs,$x)
                        String vn1 = vng.newVarName();
                        // The binding is built from the original rhs before ce's right side is
                        // replaced, so the sequence being iterated is captured first.
                        VarDecl vd1 = (VarDecl) tom_make_VarDecl(VAR_EXPR, tom_make_QName(null, vn1, null), null, rhs);
                        if (! canConvertToValueComparision) {
                            //some $x in rhs satisfies (lhs op $x)
                            ce.setRightHandSide(vd1.createVarName());
                            result = tom_make_QuantifiedExpr(quant, tom_cons_list_ExpressionList(vd1, tom_empty_list_ExpressionList()), ce);
                        } else {
                            // The untypedAtomic flag for the bound variable comes from the rhs
                            // sequence, since each bound value is a member of it.
                            Expression valueComp = createValueCompFromGeneralComp(ce, lhs, nvu.isXdtUntypedAtomic(lhs), valueCompOp, vd1.createVarName(), nvu.isXdtUntypedAtomic(rhs));
                            assert(null != valueComp);
                            result = tom_make_QuantifiedExpr(quant, tom_cons_list_ExpressionList(vd1, tom_empty_list_ExpressionList()), valueComp);
                        }
                    } else if (rhsQ == 0) {
                        //can rewrite as
                        //  some $x in lhs satisfies op:value-compare($x,rhs)
                        String vn1 = vng.newVarName();
                        VarDecl vd1 = (VarDecl) tom_make_VarDecl(VAR_EXPR, tom_make_QName(null, vn1, null), null, lhs);
                        if (! canConvertToValueComparision) {
                            //some $x in lhs satisfies ($x op rhs)
                            ce.setLeftHandSide(vd1.createVarName());
                            result = tom_make_QuantifiedExpr(quant, tom_cons_list_ExpressionList(vd1, tom_empty_list_ExpressionList()), ce);
                        } else {
                            Expression valueComp = createValueCompFromGeneralComp(ce, vd1.createVarName(), nvu.isXdtUntypedAtomic(lhs), valueCompOp, rhs, nvu.isXdtUntypedAtomic(rhs));
                            assert(null != valueComp);
                            result = tom_make_QuantifiedExpr(quant, tom_cons_list_ExpressionList(vd1, tom_empty_list_ExpressionList()), valueComp);
                        }
                    } else {
                        //can rewrite as
                        //  some $x in lhs satisfies some $y in rhs satisfies op:value-compare($x,$y)
                        String vn1 = vng.newVarName();
                        String vn2 = vng.newVarName();
                        // vd1 binds lhs and is the outer quantifier, while vd2 binds rhs and is
                        // the inner one. Each gets its own fresh name from vng, so the two never
                        // collide.
                        VarDecl vd1 = (VarDecl) tom_make_VarDecl(VAR_EXPR, tom_make_QName(null, vn1, null), null, lhs);
                        VarDecl vd2 = (VarDecl) tom_make_VarDecl(VAR_EXPR, tom_make_QName(null, vn2, null), null, rhs);
                        if (! canConvertToValueComparision) {
                            //some $x in lhs satisfies some $y in rhs satisfies ($x op $y)
                            ce.setLeftHandSide(vd1.createVarName());
                            ce.setRightHandSide(vd2.createVarName());
                            result = tom_make_QuantifiedExpr(quant, tom_cons_list_ExpressionList(vd1, tom_empty_list_ExpressionList()),
                                                                    tom_make_QuantifiedExpr(quant, tom_cons_list_ExpressionList(vd2, tom_empty_list_ExpressionList()),
                                                                                                      ce));
                        } else {
                            Expression valueComp = createValueCompFromGeneralComp(ce, vd1.createVarName(), nvu.isXdtUntypedAtomic(lhs), valueCompOp, vd2.createVarName(), nvu.isXdtUntypedAtomic(rhs));
                            assert(null != valueComp);
                            result = tom_make_QuantifiedExpr(quant, tom_cons_list_ExpressionList(vd1, tom_empty_list_ExpressionList()),
                                                                    tom_make_QuantifiedExpr(quant, tom_cons_list_ExpressionList(vd2, tom_empty_list_ExpressionList()),
                                                                                                      valueComp));
                        }
                    }
                    return result;
                }

                //Else first atomize/untypedAtomic-cast of operands to VC is necessary
                if (! canConvertToValueComparision) {
                    return null;
                }
                //Return the empty sequence if either operand is empty
                if (lhs instanceof Expression && rhs instanceof Expression) {
                    // An empty operand makes the whole comparison the empty sequence, so no cast
                    // is built.
                    if (tom_is_fun_sym_EmptyExpr(lhs)) {
                        return tom_make_EmptyExpr();
                    }
                    if (tom_is_fun_sym_EmptyExpr(rhs)) {
                        return tom_make_EmptyExpr();
                    }
                }

                //atomize all args and then cast untypedAtomic to string
                Expression lhsCast = nvu.atomizeAllAndCastUntypedAtomic(lhs, new AtomicType(new QName("xs", "string", "http://www.w3.org/2001/XMLSchema")), false, false);
                Expression rhsCast = nvu.atomizeAllAndCastUntypedAtomic(rhs, new AtomicType(new QName("xs", "string", "http://www.w3.org/2001/XMLSchema")), false, false);
                if (lhsCast != null)
                    ce.setLeftHandSide(lhsCast);
                if (rhsCast != null)
                    ce.setRightHandSide(rhsCast);

                // ce is returned only if at least one side changed. Otherwise the method ends with
                // null, so an unchanged node is never reported as rewritten.
                if (lhsCast != null || rhsCast != null)
                    return ce;
            }
        }
        return null;
    }

	/*
	 * Rewrites expressions during normalization; the helpers below build value comparisons and QName
	 * tests from tom_make_* nodes.
	 */
	// True if the parent of the expression only uses its effective boolean value,
	// judged by the parent's expression kind.
	private boolean onlyEffectiveBooleanNeeded(Expression e) {
		// The parent must exist; calling this on an expression with no parent throws a
		// NullPointerException.
		Expression p = e.getParent();
		
		switch (p.getExpressionKind()) {
		case Expression.AND_EXPR:
			return true;
			
		case Expression.AXIS_STEP:
			// True only when e is one of the step's predicates, not when it appears elsewhere in
			// the step.
			return ((AxisStep) p).getPredicates().contains(e);
			
		case Expression.FLWOR_EXPR:
			// Compared by identity: e must be the where clause itself, not some other clause of
			// the FLWOR.
			return ((FLWORExpr) p).getWhereClause() == e;
			
		case Expression.EXPR:
			// Kind 29 defers to its own parent, so the answer can depend on several ancestors.
			return onlyEffectiveBooleanNeeded(p);
		
		case Expression.OR_EXPR:
			return true;
			
		default:
			return false;
		}
	}
	
	// Builds an expression that is true when the two QNames, given as URI and name
	// expressions, are equal. URIs match if equal, both empty, or one empty and the
	// other the empty string; names are compared on the part after any ":".
	private Expression genericQNameCompare(Expression uri1, Expression name1, 
			Expression uri2, Expression name2) throws XQueryException {
		// value comparison "eq"
		int eq = ComparisonExpr.EQ;
		
		// uri1 and uri2 are placed in the tree as they are only here; every other use, and every
		// use of the names, goes through cloneAndMakeUnique.
		Expression uriEq1 = new ComparisonExpr(uri1, eq, uri2);
		// both URIs are empty
		Expression uriEq2 = tom_make_AndExpr(
  		  tom_make_FnEmpty(cloneAndMakeUnique(uri1)),
          tom_make_FnEmpty(cloneAndMakeUnique(uri2)));
		// first URI is empty, the second is the empty string
		Expression uriEq3 = tom_make_AndExpr( 
		  tom_make_FnEmpty(cloneAndMakeUnique(uri1)),
		  tom_make_ComparisonExpr(cloneAndMakeUnique(uri2),
				eq, tom_make_LiteralString("")));
		// second URI is empty, the first is the empty string
		Expression uriEq4 = tom_make_AndExpr(
          tom_make_FnEmpty(cloneAndMakeUnique(uri2)),
          tom_make_ComparisonExpr(cloneAndMakeUnique(uri1),
        		eq, tom_make_LiteralString("")));
		
		Expression uriEq = tom_make_OrExpr(uriEq1,
				tom_make_OrExpr(uriEq2,
						 tom_make_OrExpr(uriEq3, uriEq4)));
		
		// case 1 name1 contains : and name two contains :
		Expression nameEq1 = tom_make_AndExpr(
				tom_make_AndExpr(tom_make_FnContains(cloneAndMakeUnique(name1), 
				    tom_make_LiteralString(":")), tom_make_FnContains(cloneAndMakeUnique(name2), tom_make_LiteralString(":"))),
				    tom_make_ComparisonExpr(
						    tom_make_FnSubStringAfter(cloneAndMakeUnique(name1),tom_make_LiteralString(":")), // $name1
						    eq, 
						    tom_make_FnSubStringAfter(cloneAndMakeUnique(name2),tom_make_LiteralString(":")))); // $name2
		
		// case 2 name1 contains : and name two does not contains :
		Expression nameEq2 = tom_make_AndExpr(
				tom_make_AndExpr(tom_make_FnContains(cloneAndMakeUnique(name1),tom_make_LiteralString(":")), 
				tom_make_FnNot(tom_make_FnContains(cloneAndMakeUnique(name2),(tom_make_LiteralString(":"))))),
				tom_make_ComparisonExpr(tom_make_FnSubStringAfter(cloneAndMakeUnique(name1),tom_make_LiteralString(":")), eq, cloneAndMakeUnique(name2)));
		
		// case 3 name1 does not contain : and name two does contain :
		Expression nameEq3 = tom_make_AndExpr(tom_make_AndExpr(tom_make_FnNot(tom_make_FnContains(cloneAndMakeUnique(name1),(tom_make_LiteralString(":")))), 
                  tom_make_FnContains(cloneAndMakeUnique(name2),tom_make_LiteralString(":"))),
                   tom_make_ComparisonExpr(cloneAndMakeUnique(name1),
		                   eq, 
		                   tom_make_FnSubStringAfter(cloneAndMakeUnique(name2),tom_make_LiteralString(":"))));
		
		// case 4 name1 doesnt contain :, and name two doesn't contain a :
		Expression nameEq4 = tom_make_AndExpr(tom_make_AndExpr(tom_make_FnNot(tom_make_FnContains(cloneAndMakeUnique(name1),(tom_make_LiteralString(":")))), 
		               tom_make_FnNot(tom_make_FnContains(cloneAndMakeUnique(name2),(tom_make_LiteralString(":"))))),
                tom_make_ComparisonExpr(cloneAndMakeUnique(name1),
		               		eq, cloneAndMakeUnique(name2)));
		// The contains tests make the four cases mutually exclusive, so at most one applies.
		// Prefixes are ignored: "a:x" matches "x" (case 2) and also "b:x" (case 1).
		Expression nameEq = tom_make_OrExpr(nameEq1,
				tom_make_OrExpr(nameEq2, tom_make_OrExpr(nameEq3, nameEq4)));
		
		Expression eqExpr = tom_make_AndExpr(uriEq, nameEq);
		
		return eqExpr;
	}
	
	private Expression createValueCompFromGeneralComp(ComparisonExpr ce,
			Expression lhs, boolean lhsIsUntyped, int valueCompOp,
			Expression rhs, boolean rhsIsUntyped) throws XQueryException {
		// ce is changed in place and returned, so the caller's node is reused rather than
		// replaced.
		ce.setTryNormalization(true);
		ce.setOperator(valueCompOp);
		ce.setLeftHandSide(lhs);
		ce.setRightHandSide(rhs);
		
		if (!lhsIsUntyped && !rhsIsUntyped) {
			return ce;
		} else if (lhsIsUntyped && rhsIsUntyped) {
			// When both sides are untyped, both become xs:string and are compared as strings.
			ce.setLeftHandSide(tom_make_XsString(lhs));
			ce.setRightHandSide(tom_make_XsString(rhs));			
			return ce;						
		} else if (lhsIsUntyped) {
			ce.setLeftHandSide(castUntypedGeneralComparisonArg(lhs, rhs));
			return ce;
		} else if (rhsIsUntyped) {
			ce.setRightHandSide(castUntypedGeneralComparisonArg(rhs, lhs));
			return ce;
		}
		
		// Unreachable: the four branches above cover every combination of the two flags.
		assert(false);
		return null;
	}
		
	private Expression castUntypedGeneralComparisonArg(Expression untyped,
			Expression typed) throws XQueryException {
		// String or untypedAtomic is checked before numeric. Against a numeric side the untyped
		// value becomes xs:double, so untyped "10" against an integer 9 is compared as doubles.
		if (nvu.isStringOrUntypedAtomic(typed)) {
			return tom_make_XsString(untyped);
		} else if (nvu.isNumeric(typed)) {
			return tom_make_XsDouble(untyped);
		}
		
		XQType typedType = nvu.getExprType(typed);
		int biat = nvu.getBaseBuiltInTypeId(typedType);
		
		// Types that are not simple atomic get no cast, and the untyped argument is returned
		// unchanged.
		if (!nvu.isSimpleAtomic(biat)) {
			return untyped;
		}
		
		String xsTypeStr = BuiltInType.asString(biat, null, null);
		
		// cast via the xs: constructor function of the typed side's built-in type
		return FunctionDecl.createFunctionCall(
				staticContext.getFunction(
						new QName("xs", xsTypeStr, "http://www.w3.org/2001/XMLSchema")),
				DefaultExpressionList.create(untyped));		
	}
		
	// Maps a general comparison operator (=, !=, >, >=, <, <=) to its value comparison counterpart.
	protected int generalToValueCompOp(int generalOp) {
		// For example, 300 becomes 200, which genericQNameCompare uses as "eq".
		switch(generalOp) {
			case ComparisonExpr.EQUAL:
				return ComparisonExpr.EQ;
			case ComparisonExpr.NOT_EQUAL:
				return ComparisonExpr.NE;
			case ComparisonExpr.LESS_THAN:
				return ComparisonExpr.LT;
			case ComparisonExpr.LESS_THAN_OR_EQUAL:
				return ComparisonExpr.LE;	
			case ComparisonExpr.GREATER_THAN:
				return ComparisonExpr.GT;
			case ComparisonExpr.GREATER_THAN_OR_EQUAL:
				return ComparisonExpr.GE;
			default:
				// With assertions disabled, an unknown operator yields -1.
				assert(false);
				return -1;
		}
	}

	/*
	 * A normalization transformer.
	 * Normalizes an abstract syntax tree for an expression.
	 */
	/**
	 * Rewrites a comparison by its operands. A FLWOR or sequence operand is restructured and
	 * returned at once. Node constructors, query calls and for-variables over a query get an
	 * ExprId, and the two ids are compared. Returns null when either id is missing or assignment
	 * fails.
	 */
	private Expression normalizeNodeComparisonExpr(ComparisonExpr ce)
	throws XQueryException
	{
			    ExprId rhsNodeId = null;
			    ExprId lhsNodeId = null;
			
			// instanceof is false for null, so a null ce falls through to the final return null.
			if (ce instanceof Expression) {
				if (tom_is_fun_sym_ComparisonExpr(ce)) {
					Expression lhs = tom_get_slot_ComparisonExpr_leftHandSide(ce);
					int compOp = tom_get_slot_ComparisonExpr_operator(ce);
					Expression rhs = tom_get_slot_ComparisonExpr_rightHandSide(ce);

					if (lhs instanceof Expression) {
						if (tom_is_fun_sym_FLWORExpr(lhs)) {
							// Moves the comparison inside the FLWOR, e.g. (for $x in S return E)
							// op R becomes for $x in S return (E op R). The comparison must take
							// the return expression as its left side before setReturnExpression
							// replaces it with the comparison.
							tom_get_slot_FLWORExpr_vars(lhs);
							tom_get_slot_FLWORExpr_whereExpr(lhs);
							tom_get_slot_FLWORExpr_orderby(lhs);
							tom_get_slot_FLWORExpr_returnExpr(lhs);
							/* Flatten return expression. */
							ce.setLeftHandSide(((FLWORExpr)lhs).getReturnExpression());
							// Both rewritten nodes are flagged for another normalization pass and
							// lose their cached type, because their result shape has changed.
							ce.setTryNormalization(true);
							ce.setXQType(null);
							((FLWORExpr)lhs).setReturnExpression(ce);
							((FLWORExpr)lhs).setTryNormalization(true);
							((FLWORExpr)lhs).setXQType(null);
							// The right-hand side is not examined here; it is handled when the
							// returned comparison is normalized again.
							return lhs;
						}
						if (tom_is_fun_sym_Expr(lhs)) {
							// Push comparison inside sequence constructor. Access each item and put it under the operator
							ExpressionList el = tom_get_slot_Expr_sequence(lhs);
							// Distributes the comparison over the items, e.g. (a, b) = r becomes
							// (a = r, b = r'). Only the first item reuses the original right side;
							// later items get a unique clone so no subtree has two parents.
							ExpressionListIterator eli = el.listIterator();
							boolean first = true;
							while (eli.hasNext()) {
								if (first) {
									// next() is evaluated as an argument, so it runs before set.
									eli.set(tom_make_ComparisonExpr(eli.next(), ce.getOperator(), ce.getRightHandSide()));
								} else {
									eli.set(tom_make_ComparisonExpr(eli.next(), ce.getOperator(), cloneAndMakeUnique(ce.getRightHandSide())));
								}
								first = false;
							}
							// An empty sequence yields an empty expression instead of an empty
							// sequence node.
							return (el.size() > 0) ? lhs : tom_make_EmptyExpr();
						}
						if (tom_is_fun_sym_CompElemConstructor(lhs)) {
							// CElems[Name[...],C]
							tom_get_slot_CompElemConstructor_name(lhs);
							tom_get_slot_CompElemConstructor_expression(lhs);
						    // The ExprId is kept as the node's normalization context, so a node
						    // already seen reuses its id rather than getting a new one.
						    lhsNodeId = (ExprId)(lhs.getNormalizationContext());
						    if (lhsNodeId == null) {
						    	// Assign fresh ExprId.
								if (assignExprId(lhs, 1) != 1)
									return null;
								// Retrieve assigned lhsNodeId.
								lhsNodeId = (ExprId)(lhs.getNormalizationContext());
								// Only checked when assertions are enabled.
								assert(lhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_CompDocConstructor(lhs)) {
							// CDocs[{C}]
							tom_get_slot_CompDocConstructor_expression(lhs);
						    lhsNodeId = (ExprId)(lhs.getNormalizationContext());
						    if (lhsNodeId == null) {
								// Assign fresh ExprId.
								if (assignExprId(lhs, 1) != 1)
							    	return null;
								// Retrieve assigned lhsNodeId.
								lhsNodeId = (ExprId)(lhs.getNormalizationContext());
								assert(lhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_CompAttrConstructor(lhs)) {
							// CAttrs[Name[...],C]
							tom_get_slot_CompAttrConstructor_name(lhs);
							tom_get_slot_CompAttrConstructor_expression(lhs);
						    lhsNodeId = (ExprId)(lhs.getNormalizationContext());
						    if (lhsNodeId == null) {
								// Assign fresh ExprId.
								if (assignExprId(lhs, 1) != 1)
							    	return null;
								// Retrieve assigned lhsNodeId.
								lhsNodeId = (ExprId)(lhs.getNormalizationContext());
								assert(lhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_CompTextConstructor(lhs)) {
							// CTexts["..."]
							tom_get_slot_CompTextConstructor_expression(lhs);
						    lhsNodeId = (ExprId)(lhs.getNormalizationContext());
						    if (lhsNodeId == null) {
								// Assign fresh exprId.
								if (assignExprId(lhs, 1) != 1)
							    	return null;
								// Retrieve assigned lhsNodeId.
								lhsNodeId = (ExprId)(lhs.getNormalizationContext());
								assert(lhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_CompCommentConstructor(lhs)) {
							// CComments[""]
							tom_get_slot_CompCommentConstructor_expression(lhs);
						    lhsNodeId = (ExprId)(lhs.getNormalizationContext());
						    if (lhsNodeId == null) {
								// Assign fresh exprId.
								if (assignExprId(lhs, 1) != 1)
							    	return null;
								// Retrieve assigned lhsNodeId.
								lhsNodeId = (ExprId)(lhs.getNormalizationContext());
								assert(lhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_CompPIConstructor(lhs)) {
							// CPIs[PITarget[""],PIContent[""]]
							tom_get_slot_CompPIConstructor_target(lhs);
							tom_get_slot_CompPIConstructor_characters(lhs);
						    lhsNodeId = (ExprId)(lhs.getNormalizationContext());
						    if (lhsNodeId == null) {
								// Assign fresh exprId.
								if (assignExprId(lhs, 1) != 1)
									    return null;
								// Retrieve assigned lhsNodeId.
								lhsNodeId = (ExprId)(lhs.getNormalizationContext());
								assert(lhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_SaXmlQuery(lhs)) {
							// {}
							tom_get_slot_SaXmlQuery_arg1(lhs);
						    lhsNodeId = (ExprId)(lhs.getNormalizationContext());
						    if (lhsNodeId == null) {
								// Assign fresh exprId.
								if (assignExprId(lhs, 1) != 1)
								    	return null;
								// Retrieve assigned lhsNodeId.
								lhsNodeId = (ExprId)(lhs.getNormalizationContext());
								assert(lhsNodeId != null);
						    }
						}
						// Only a variable bound by a for clause over a query call gets an id. The
						// id is stored on the variable reference, not on its declaration.
						if (tom_is_fun_sym_DeclVarName(lhs)) {
							Expression decl = tom_get_slot_DeclVarName_decl(lhs);
							if (tom_is_fun_sym_ForVar(decl)) {
								tom_get_slot_ForVar_name(decl);
								Expression declExpr = tom_get_slot_ForVar_expr(decl);
								if (tom_is_fun_sym_SaXmlQuery(declExpr)) {
									tom_get_slot_SaXmlQuery_arg1(declExpr);
								    lhsNodeId = (ExprId)(lhs.getNormalizationContext());
								    if (lhsNodeId == null) {
										// Assign fresh exprId.
										if (assignExprId(lhs, 1) != 1)
										    	return null;
										// Retrieve assigned lhsNodeId.
										lhsNodeId = (ExprId)(lhs.getNormalizationContext());
										assert(lhsNodeId != null);
								    }
								}
							}
						}
					}

					// Reached only if the left side was not a FLWOR or sequence. lhsNodeId keeps
					// whatever value the checks above gave it.
					if (rhs instanceof Expression) {
						if (tom_is_fun_sym_FLWORExpr(rhs)) {
							tom_get_slot_FLWORExpr_vars(rhs);
							tom_get_slot_FLWORExpr_whereExpr(rhs);
							tom_get_slot_FLWORExpr_orderby(rhs);
							tom_get_slot_FLWORExpr_returnExpr(rhs);
							/* Flatten return expression. */
							ce.setRightHandSide(((FLWORExpr)rhs).getReturnExpression());
							ce.setTryNormalization(true);
							ce.setXQType(null);
							((FLWORExpr)rhs).setReturnExpression(ce);
							((FLWORExpr)rhs).setTryNormalization(true);
							((FLWORExpr)rhs).setXQType(null);
							return rhs;
						}
						if (tom_is_fun_sym_Expr(rhs)) {
							// Push comparison inside sequence constructor. Access each item and put it under the operator
							ExpressionList el = tom_get_slot_Expr_sequence(rhs);
							ExpressionListIterator eli = el.listIterator();
							boolean first = true;
							while (eli.hasNext()) {
								if (first) {
									// The first item keeps the original left side; later items get
									// unique clones of it.
									eli.set(tom_make_ComparisonExpr(ce.getLeftHandSide(), ce.getOperator(), eli.next()));
								} else {
									eli.set(tom_make_ComparisonExpr(cloneAndMakeUnique(ce.getLeftHandSide()), ce.getOperator(), eli.next()));
								}
								first = false;
							}
							// The cached type is cleared because the items are now comparisons.
							rhs.setXQType(null);
							// An empty sequence yields an empty expression.
							return (el.size() > 0) ? rhs : tom_make_EmptyExpr();
						}
						if (tom_is_fun_sym_CompElemConstructor(rhs)) {
							// {CElems[Name[...],C]}
							tom_get_slot_CompElemConstructor_name(rhs);
							tom_get_slot_CompElemConstructor_expression(rhs);
						    // Same id lookup and assignment as on the left side.
						    rhsNodeId = (ExprId)(rhs.getNormalizationContext());
						    if (rhsNodeId == null) {
								// Assign fresh ExprId.
								if (assignExprId(rhs, 1) != 1)
								    return null;
								// Retrieve assigned rhsNodeId.
								rhsNodeId = (ExprId)(rhs.getNormalizationContext());
								assert(rhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_CompDocConstructor(rhs)) {
							// {CDocs[...]}
							tom_get_slot_CompDocConstructor_expression(rhs);
						    rhsNodeId = (ExprId)(rhs.getNormalizationContext());
						    if (rhsNodeId == null) {
								// Assign fresh ExprId.
								if (assignExprId(rhs, 1) != 1)
								    return null;
								// Retrieve assigned rhsNodeId.
								rhsNodeId = (ExprId)(rhs.getNormalizationContext());
								assert(rhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_CompAttrConstructor(rhs)) {
							// {CAttrs[Name[...],C]}
							tom_get_slot_CompAttrConstructor_name(rhs);
							tom_get_slot_CompAttrConstructor_expression(rhs);
						    rhsNodeId = (ExprId)(rhs.getNormalizationContext());
						    if (rhsNodeId == null) {
								// Assign fresh ExprId.
								if (assignExprId(rhs, 1) != 1)
								    return null;
								// Retrieve assigned rhsNodeId.
								rhsNodeId = (ExprId)(rhs.getNormalizationContext());
								assert(rhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_CompTextConstructor(rhs)) {
							// {CTexts["..."]}
							tom_get_slot_CompTextConstructor_expression(rhs);
						    rhsNodeId = (ExprId)(rhs.getNormalizationContext());
						    if (rhsNodeId == null) {
								// Assign fresh ExprId.
								if (assignExprId(rhs, 1) != 1)
								    return null;
								// Retrieve assigned rhsNodeId.
								rhsNodeId = (ExprId)(rhs.getNormalizationContext());
								assert(rhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_CompCommentConstructor(rhs)) {
							// {CComments[""]}
							tom_get_slot_CompCommentConstructor_expression(rhs);
						    rhsNodeId = (ExprId)(rhs.getNormalizationContext());
						    if (rhsNodeId == null) {
								// Assign fresh ExprId.
								if (assignExprId(rhs, 1) != 1)
								    return null;
								// Retrieve assigned rhsNodeId.
								rhsNodeId = (ExprId)(rhs.getNormalizationContext());
								assert(rhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_CompPIConstructor(rhs)) {
							// {CPIs[PITarget["..."],PIContent[{}]]}
							tom_get_slot_CompPIConstructor_target(rhs);
							tom_get_slot_CompPIConstructor_characters(rhs);
						    rhsNodeId = (ExprId)(rhs.getNormalizationContext());
						    if (rhsNodeId == null) {
								// Assign fresh ExprId.
								if (assignExprId(rhs, 1) != 1)
								    return null;
								// Retrieve assigned rhsNodeId.
								rhsNodeId = (ExprId)(rhs.getNormalizationContext());
								assert(rhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_SaXmlQuery(rhs)) {
							// {}
							tom_get_slot_SaXmlQuery_arg1(rhs);
						    rhsNodeId = (ExprId)(rhs.getNormalizationContext());
						    if (rhsNodeId == null) {
								// Assign fresh ExprId.
								if (assignExprId(rhs, 1) != 1)
								    return null;
								// Retrieve assigned rhsNodeId.
								rhsNodeId = (ExprId)(rhs.getNormalizationContext());
								assert(rhsNodeId != null);
						    }
						}
						if (tom_is_fun_sym_DeclVarName(rhs)) {
							Expression decl = tom_get_slot_DeclVarName_decl(rhs);
							if (tom_is_fun_sym_ForVar(decl)) {
								tom_get_slot_ForVar_name(decl);
								Expression declExpr = tom_get_slot_ForVar_expr(decl);
								if (tom_is_fun_sym_SaXmlQuery(declExpr)) {
									tom_get_slot_SaXmlQuery_arg1(declExpr);
								    rhsNodeId = (ExprId)(rhs.getNormalizationContext());
								    if (rhsNodeId == null) {
										// Assign fresh ExprId.
										if (assignExprId(rhs, 1) != 1)
											return null;
										// Retrieve assigned rhsNodeId.
										rhsNodeId = (ExprId)(rhs.getNormalizationContext());
										assert(rhsNodeId != null);
								    }
								}
							}
						}
					}

					/* Return only if both ExprId could be retrieved 
					 * or assigned.
					 */
					if ((lhsNodeId != null) && (rhsNodeId != null)) {
						// Uses the operator read from the original comparison.
						return compareNodeIds(lhsNodeId, compOp, rhsNodeId);
					}
					// Null when either side has no id, for example when one side is a literal.
					return null;
				}
				// A ComparisonExpr always matches the pattern above.
				assert false;
			}
			// Reached only when ce is null.
			return null;
	}

	// compOp: 400 = eq, 500 = lt, 501 = gt
	// value comparison: 200 = eq, 202 = lt, 204 = gt
	private Expression compareNodeIds(ExprId lhsNodeId, int compOp, ExprId rhsNodeId)
	throws XQueryException {
		// Comparison results come in three forms: FnTrue/FnFalse when the ids decide it, null when
		// the order cannot be determined (two XML-query ids with the same tree and fixed id), and
		// otherwise an expression over the remaining keys that is evaluated at run time.
		int lhsTreeId = lhsNodeId.getTreeId();
		int rhsTreeId = rhsNodeId.getTreeId();
		int lhsFixedNodeId = lhsNodeId.getFixedId();
		int rhsFixedNodeId = rhsNodeId.getFixedId();
		boolean lhsTreeIsXMLType = lhsNodeId.isXMLQueryId();
		boolean rhsTreeIsXMLType = rhsNodeId.isXMLQueryId();

		// first handle the case where the nodes originate from different trees
		// in this case document order is not important as long as we're
		// consistent in the document ordering
		if (lhsTreeId != rhsTreeId) {
			// Nodes of different trees are never equal, and lt/gt follow the tree ids. For
			// example, tree 1 against tree 2 gives true for 500 and false for 501.
			switch (compOp) {
				case ComparisonExpr.IS:
					return tom_make_FnFalse();

				case ComparisonExpr.BEFORE:
					return (lhsTreeId < rhsTreeId)? tom_make_FnTrue() : tom_make_FnFalse();

				case ComparisonExpr.AFTER:
					return (lhsTreeId > rhsTreeId)? tom_make_FnTrue() : tom_make_FnFalse();

				default:
					assert false;
					return null;
			}
		}
		else if (lhsFixedNodeId != rhsFixedNodeId) {
			// from here on, treeIds are equal
			if (compOp == ComparisonExpr.IS) {
				// Same tree but different fixed ids can never be equal. This is what lets the
				// equality branches below assume that the fixed ids match.
				return tom_make_FnFalse();
			}
		}

		// get a list of all keys before the ordering
		ExprId lhsOrigExprId = (ExprId)lhsNodeId.getExpression().getNormalizationContext();
		// The key lists are cloned because the pruning below removes elements through the
		// iterators. Without the clone the ExprIds' own key lists would shrink.
		LinkedList lhsOrigKeys = (LinkedList)lhsOrigExprId.getKeys().clone();
		ListIterator lhsOrigKeyIt = lhsOrigKeys.listIterator();

		ExprId rhsOrigExprId = (ExprId)rhsNodeId.getExpression().getNormalizationContext();
		LinkedList rhsOrigKeys = (LinkedList)rhsOrigExprId.getKeys().clone();
		ListIterator rhsOrigKeyIt = rhsOrigKeys.listIterator();

		// create a clone of the original lists containing all keys
		LinkedList lhsKeys = (LinkedList)lhsNodeId.getKeys().clone();
		ListIterator lhsKeyIt = lhsKeys.listIterator();

		LinkedList rhsKeys = (LinkedList)rhsNodeId.getKeys().clone();
		ListIterator rhsKeyIt = rhsKeys.listIterator();

		// All leading keys are pruned from the keylists as long as they match.
		// Once a non-matching key is found, the iteration is terminated
		while (lhsKeyIt.hasNext() && rhsKeyIt.hasNext()) {
			Expression lhsCurrKey = (Expression)lhsKeyIt.next();
			// The original key lists advance in step with the current ones. They must be at least
			// as long, or next() throws NoSuchElementException.
			Expression lhsOrigCurrKey = (Expression)lhsOrigKeyIt.next();
			Expression rhsCurrKey = (Expression)rhsKeyIt.next();
			Expression rhsOrigCurrKey = (Expression)rhsOrigKeyIt.next();

			// check if the original key expressions match with each other
			// and check whether the respective key expressions match with each other
			if (!lhsOrigCurrKey.equalsExpression(rhsOrigCurrKey) ||
				!lhsCurrKey.equalsExpression(rhsCurrKey))
			{
				// found the divergence
				break;
			}

			// prune all successfully compared key expressions from the lists
			lhsKeyIt.remove();
			lhsOrigKeyIt.remove();
			rhsKeyIt.remove();
			rhsOrigKeyIt.remove();
		}

		// One side ran out of keys inside a fully matching prefix. For example, keys [a,b] against
		// [a,b] leave both lists empty, so the ids alone decide.
		if (lhsKeys.size() == 0 || rhsKeys.size() == 0) {
			// at least one side has no remaining keys,
			// so the order is decided without any keys
			if (lhsFixedNodeId == rhsFixedNodeId) {
				// same fixed, treeIds are equal
				if (lhsTreeIsXMLType && !rhsTreeIsXMLType) {
					// xml source before no source
					return (compOp==ComparisonExpr.BEFORE)? tom_make_FnTrue() : tom_make_FnFalse();
				}
				else if (!lhsTreeIsXMLType && rhsTreeIsXMLType) {
					// no source after xml source
					return (compOp==ComparisonExpr.AFTER)? tom_make_FnTrue() : tom_make_FnFalse();
				}
				else if (lhsTreeIsXMLType && rhsTreeIsXMLType) {
					// both xml sources. can't determine order
					return null;
				}
			}

			// decide by the fixed ids alone
			switch (compOp) {
				case ComparisonExpr.IS:
					// For 400 the fixed ids are equal here, because unequal fixed ids already
					// returned false above.
					return (lhsFixedNodeId == rhsFixedNodeId)? tom_make_FnTrue() : tom_make_FnFalse();

				case ComparisonExpr.BEFORE:
					return (lhsFixedNodeId < rhsFixedNodeId)? tom_make_FnTrue() : tom_make_FnFalse();

				case ComparisonExpr.AFTER:
					return (lhsFixedNodeId > rhsFixedNodeId)? tom_make_FnTrue() : tom_make_FnFalse();

				default:
					assert false;
					return null;
			}
		}

		// both xml sources with the same fixed id: can't determine order
		if (lhsTreeIsXMLType && rhsTreeIsXMLType && lhsFixedNodeId == rhsFixedNodeId) {
			// Callers must handle null as "order unknown"; it is not a false result.
			return null;
		}

		// Both sides have remaining keys: build an expression that compares
		// them at run time. It is an OR over the key positions of
		// (all previous keys equal AND this key satisfies the comparison).
		Expression trueExpr = null;
		// Node comparison 400/500/501 maps to value comparison 200/202/204. Any other operator
		// leaves -1 and hits the assertion further down.
		int valCompOp = -1;
		switch (compOp) {
			case ComparisonExpr.IS:
				valCompOp = ComparisonExpr.EQ;
				break;

			case ComparisonExpr.BEFORE:
				valCompOp = ComparisonExpr.LT;
				break;

			case ComparisonExpr.AFTER:
				valCompOp = ComparisonExpr.GT;
				break;

			default:
				// not a node comparison
				break;
		}
		// comparison used for equal key values
		int eqValCompOp = ComparisonExpr.EQ;

		// conjunction of equality comparisons of the keys handled so far
		Expression eqPrefix = null;

		// helper variables for the key values
		Expression lhsExpr = null;
		Expression lhsOrigExpr = null;
		Expression rhsExpr = null;
		Expression rhsOrigExpr = null;
		Expression eic = null;
		Expression exprPart = null;

		// reset all iterators
		lhsKeyIt = lhsKeys.listIterator();
		lhsOrigKeyIt = lhsOrigKeys.listIterator();
		rhsKeyIt = rhsKeys.listIterator();
		rhsOrigKeyIt = rhsOrigKeys.listIterator();

		while (lhsKeyIt.hasNext() && rhsKeyIt.hasNext()) {
			// store the original key
			lhsOrigExpr = (Expression)lhsOrigKeyIt.next();
			rhsOrigExpr = (Expression)rhsOrigKeyIt.next();

			// stop at keys that can't be compared with each other
			if (!lhsOrigExpr.equalsExpression(rhsOrigExpr) &&
				!comparableSortGroups(lhsOrigExpr, rhsOrigExpr))
			{
				// Keys whose original expressions differ and do not share a literal sort-group
				// name cannot be compared. Keys after this point add nothing to the result.
				break;
			}

			lhsExpr = (Expression)lhsKeyIt.next();
			rhsExpr = (Expression)rhsKeyIt.next();

			eic = buildExprIdComparison(lhsExpr, compOp, rhsExpr);
			exprPart = null;

			// and create "AND" with equal expressions where key columns match
			if (eqPrefix != null) {
				// eqPrefix is reused by later keys and by the final result, so each use gets its
				// own unique copy. Example for 500 with keys k1,k2: (l1<r1) OR (l1=r1 AND l2<r2).
				exprPart = tom_make_AndExpr(
						cloneAndMakeUnique(eqPrefix),
						eic);
			} else {
				exprPart = eic;
			}

			// and create "OR" with AndExpr or the expression directly
			if (trueExpr != null) {
				trueExpr = tom_make_OrExpr(
						trueExpr,
						exprPart);
			} else {
				trueExpr = exprPart;
			}

			// Remember we have to add expressions for the equal case
			// extract the key from the key expression
			lhsExpr = extractKeyExpr(lhsExpr);
			rhsExpr = extractKeyExpr(rhsExpr);

			if (eqPrefix == null) {
				eqPrefix = tom_make_ComparisonExpr(cloneAndMakeUnique(lhsExpr), eqValCompOp, cloneAndMakeUnique(rhsExpr));
			} else {
				eqPrefix = tom_make_AndExpr(eqPrefix,
						tom_make_ComparisonExpr(cloneAndMakeUnique(lhsExpr), eqValCompOp, cloneAndMakeUnique(rhsExpr)));
			}
		}

		// whether the fixed ids alone satisfy the comparison
		boolean fixedCompare = false;
		switch (valCompOp) {
			case ComparisonExpr.EQ:
				// Equal fixed ids for 200 are guaranteed by the early false return for unequal
				// fixed ids in the same tree.
				assert lhsFixedNodeId == rhsFixedNodeId;
				fixedCompare = true;
				break;

			case ComparisonExpr.LT:
				// lhsFixedId simply less than rhsFixedId
				fixedCompare = (lhsFixedNodeId < rhsFixedNodeId);
				break;

			case ComparisonExpr.GT:
				// lhsFixedId simply greater than rhsFixedId
				fixedCompare = (lhsFixedNodeId > rhsFixedNodeId);
				break;

			default:
				assert false;
				break;
		}

		// now its time to check the fixedId compare
		if (valCompOp == ComparisonExpr.EQ) {
			// for equality all keys must be equal
			trueExpr = cloneAndMakeUnique(eqPrefix);
		} else if ((trueExpr != null) && fixedCompare && (eqPrefix != null)) {
			// all keys equal and the fixed ids satisfy the comparison
			trueExpr = tom_make_OrExpr(trueExpr, cloneAndMakeUnique(eqPrefix));
		} else {
			assert trueExpr != null;
		}

		return trueExpr;
	}

	/**
	 * Reduces a key to the value it compares: a distinct-values variable becomes the variable, an
	 * OrderSpec over a sort group becomes the group's second argument, another OrderSpec becomes
	 * its expression, and a VarName stays as is. A null key passes through unchanged.
	 */
	private Expression extractKeyExpr(Expression expr)
	throws XQueryException {
		if (expr instanceof Expression) {
			if (tom_is_fun_sym_SaKeyVal(expr)) {
				Expression term_arg1 = tom_get_slot_SaKeyVal_arg1(expr);
				// The SaKeyVal argument must be a VarName, or the cast throws ClassCastException.
				Expression term_declaration = ((VarName)term_arg1).getVariableDeclaration().getExpression();
				if (term_declaration instanceof Expression) {
					if (tom_is_fun_sym_FnDistinctValues(term_declaration)) {
						tom_get_slot_FnDistinctValues_arg(term_declaration);
						// a variable bound to distinct values is its own key
						return term_arg1;
					}
					return expr;
				}
			}
			// This check must stay before the general OrderSpec check at 285, or sort groups would
			// be returned unwrapped only one level.
			if (tom_is_fun_sym_OrderSpec(expr)) {
				Expression term_expression = tom_get_slot_OrderSpec_expression(expr);
				tom_get_slot_OrderSpec_order(expr);
				tom_get_slot_OrderSpec_emptyOrder(expr);
				tom_get_slot_OrderSpec_collation(expr);
				if (tom_is_fun_sym_SaSortGroup(term_expression)) {
					tom_get_slot_SaSortGroup_arg1(term_expression);
					Expression term_arg2 = tom_get_slot_SaSortGroup_arg2(term_expression);
					return term_arg2;
				}
			}
			if (tom_is_fun_sym_OrderSpec(expr)) {
				Expression term_expression = tom_get_slot_OrderSpec_expression(expr);
				tom_get_slot_OrderSpec_order(expr);
				tom_get_slot_OrderSpec_emptyOrder(expr);
				tom_get_slot_OrderSpec_collation(expr);
				return term_expression;
			}

			// a variable reference is its own key
			if (tom_is_fun_sym_VarName(expr)) {
				tom_get_slot_VarName_name(expr);
				return expr;
			}

			// unexpected key expression
			assert false;
		}

		// fallback
		return expr;
	}

	/**
	 * Builds the comparison for one key position. Descending keys swap lt and gt: 500 with order
	 * 1401 compares with 204. Only OrderSpec keys read the order; other keys use the plain
	 * operator.
	 */
	private Expression buildExprIdComparison(Expression lhsExpr, int compOp, Expression rhsExpr)
	throws XQueryException {
		int valCompOp = 0;
		int descValCompOp = 0;
		int eqValCompOp = ComparisonExpr.EQ;
		switch (compOp) {
			case ComparisonExpr.IS:
				valCompOp = ComparisonExpr.EQ;
				descValCompOp = ComparisonExpr.EQ;
				break;

			case ComparisonExpr.BEFORE:
				valCompOp = ComparisonExpr.LT;
				descValCompOp = ComparisonExpr.GT;
				break;

			case ComparisonExpr.AFTER:
				valCompOp = ComparisonExpr.GT;
				descValCompOp = ComparisonExpr.LT;
				break;

			default:
				// not a node comparison
				break;
		}
		int currCompOp = valCompOp;

		if (lhsExpr instanceof Expression) {
			if (tom_is_fun_sym_SaKeyVal(lhsExpr)) {
				Expression term_arg1 = tom_get_slot_SaKeyVal_arg1(lhsExpr);
				Expression term_declaration = ((VarName)term_arg1).getVariableDeclaration().getExpression();
				if (term_declaration instanceof Expression) {
					if (tom_is_fun_sym_FnDistinctValues(term_declaration)) {
						tom_get_slot_FnDistinctValues_arg(term_declaration);
						// compare the distinct-values variables themselves
						lhsExpr = term_arg1;

						// Now we check the other Expression
						if (rhsExpr instanceof Expression) {
							if (tom_is_fun_sym_SaKeyVal(rhsExpr)) {
								Expression term_2_arg1 = tom_get_slot_SaKeyVal_arg1(rhsExpr);
								Expression term_2_declaration = ((VarName)term_2_arg1).getVariableDeclaration().getExpression();
								if (term_2_declaration instanceof Expression) {
									if (tom_is_fun_sym_FnDistinctValues(term_2_declaration)) {
										tom_get_slot_FnDistinctValues_arg(term_2_declaration);
										// We save the VarName expression
										rhsExpr = term_2_arg1;

										return tom_make_ComparisonExpr(cloneAndMakeUnique(lhsExpr), currCompOp, cloneAndMakeUnique(rhsExpr));
									}
									assert false;
								}
							}
							assert false;
						}
					}
				}
				// An SaKeyVal that is not bound to distinct values is compared as the SaKeyVal
				// expression itself.
				return tom_make_ComparisonExpr(cloneAndMakeUnique(lhsExpr), currCompOp, cloneAndMakeUnique(rhsExpr));
			}
			if (tom_is_fun_sym_OrderSpec(lhsExpr)) {
				Expression term_expression = tom_get_slot_OrderSpec_expression(lhsExpr);
				int term_order = tom_get_slot_OrderSpec_order(lhsExpr);
				tom_get_slot_OrderSpec_emptyOrder(lhsExpr);
				tom_get_slot_OrderSpec_collation(lhsExpr);
				lhsExpr = term_expression;
				// descending order (1401) reverses the comparison
				currCompOp = (term_order == OrderSpec.DESCENDING)?
						descValCompOp : valCompOp;

				if (rhsExpr instanceof Expression) {
					if (tom_is_fun_sym_OrderSpec(rhsExpr)) {
						Expression term_2_expression = tom_get_slot_OrderSpec_expression(rhsExpr);
						int term_2_order = tom_get_slot_OrderSpec_order(rhsExpr);
						tom_get_slot_OrderSpec_emptyOrder(rhsExpr);
						tom_get_slot_OrderSpec_collation(rhsExpr);
						// Both sides must sort in the same direction, because one operator is
						// applied to both sides.
						assert term_order == term_2_order;
						rhsExpr = term_2_expression;
						// for sort groups on both sides compare the sort group values
						if (lhsExpr instanceof Expression) {
						if (rhsExpr instanceof Expression) {
						if (tom_is_fun_sym_SaSortGroup(lhsExpr)) {
							tom_get_slot_SaSortGroup_arg1(lhsExpr);
							Expression term_arg2 = tom_get_slot_SaSortGroup_arg2(lhsExpr);
							if (tom_is_fun_sym_SaSortGroup(rhsExpr)) {
								tom_get_slot_SaSortGroup_arg1(rhsExpr);
								Expression term_2_arg2 = tom_get_slot_SaSortGroup_arg2(rhsExpr);
								lhsExpr = term_arg2;
								rhsExpr = term_2_arg2;
							}
						}
						}
						}
						return tom_make_ComparisonExpr(cloneAndMakeUnique(lhsExpr), currCompOp, cloneAndMakeUnique(rhsExpr));
					}
					assert false;
				}
			}
			else if (tom_is_fun_sym_VarName(lhsExpr)) {
				tom_get_slot_VarName_name(lhsExpr);
				if (rhsExpr instanceof Expression) {
					if (tom_is_fun_sym_VarName(rhsExpr)) {
						tom_get_slot_VarName_name(rhsExpr);
						// simply generate a predicate out of both
						return tom_make_ComparisonExpr(cloneAndMakeUnique(lhsExpr), currCompOp, cloneAndMakeUnique(rhsExpr));
					}
					assert false;
				}
			}
			// unexpected key expression
			assert false;
		}

		// fallback
		return tom_make_ComparisonExpr(cloneAndMakeUnique(lhsExpr), currCompOp, cloneAndMakeUnique(rhsExpr));
	}

	/**
	 * True only when both keys are OrderSpecs over SaSortGroups whose first arguments are literal
	 * strings with equal text. Every other shape gives false.
	 */
	private boolean comparableSortGroups(Expression lhsOrigExpr, Expression rhsOrigExpr) {
		if (lhsOrigExpr instanceof Expression) {
		if (rhsOrigExpr instanceof Expression) {
			// we only can compare sort group values when they are of type OrderSpec
			if (tom_is_fun_sym_OrderSpec(lhsOrigExpr)) {
				Expression term_exp = tom_get_slot_OrderSpec_expression(lhsOrigExpr);
				tom_get_slot_OrderSpec_order(lhsOrigExpr);
				tom_get_slot_OrderSpec_emptyOrder(lhsOrigExpr);
				tom_get_slot_OrderSpec_collation(lhsOrigExpr);
				// we only can compare sort group values when they are of type
				// SaSortGroup with a literal group name
				if (tom_is_fun_sym_SaSortGroup(term_exp)) {
					Expression term_exp_arg1 = tom_get_slot_SaSortGroup_arg1(term_exp);
					tom_get_slot_SaSortGroup_arg2(term_exp);
					if (tom_is_fun_sym_LiteralString(term_exp_arg1)) {
						String term_exp_arg1TXT = tom_get_slot_LiteralString_value(term_exp_arg1);
					if (tom_is_fun_sym_OrderSpec(rhsOrigExpr)) {
					Expression term_2_exp = tom_get_slot_OrderSpec_expression(rhsOrigExpr);
					tom_get_slot_OrderSpec_order(rhsOrigExpr);
					tom_get_slot_OrderSpec_emptyOrder(rhsOrigExpr);
					tom_get_slot_OrderSpec_collation(rhsOrigExpr);
					if (tom_is_fun_sym_SaSortGroup(term_2_exp)) {
						Expression term_2_exp_arg1 = tom_get_slot_SaSortGroup_arg1(term_2_exp);
						tom_get_slot_SaSortGroup_arg2(term_2_exp);
						if (tom_is_fun_sym_LiteralString(term_2_exp_arg1)) {
							String term_2_exp_arg1TXT = tom_get_slot_LiteralString_value(term_2_exp_arg1);
							return term_exp_arg1TXT.equals(term_2_exp_arg1TXT);
						}
					}
					}
					}
				}
			}
		}
		}

		// fallback
		return false;
	}

  /*
   * Normalizes expressions one at a time. Each method returns the expression that replaces its
   * input, or null to leave the input in place.
   */
  /**
   * Returns a replacement for expr, or null when expr stays as it is. The same null convention
   * holds for every normalize method below.
   */
  private Expression normalizeExpr(Expr expr) throws XQueryException {

    ExpressionList exprList = expr.getSequence();

    DefaultExpressionList newExprList = new DefaultExpressionList();

    boolean changed = false;

    if (exprList instanceof ExpressionList) {
      ExpressionList seq = exprList;
      // This first pass checks only whether the sequence has exactly one item. That item is
      // returned as it is, even when it is itself a sequence, so it is not flattened here.
      if (tom_is_fun_sym_ExpressionList(seq)) {
        ExpressionList seqList = seq;
        if (!(tom_is_empty_ExpressionList_jtExpressionList(seqList))) {
          Expression singleSub = tom_get_head_ExpressionList_jtExpressionList(seqList);
          seqList = tom_get_tail_ExpressionList_jtExpressionList(seqList);
          if (tom_is_empty_ExpressionList_jtExpressionList(seqList)) {
            // a sequence of one item is replaced by that item
            return singleSub;
          }
        }
      }
      // Second pass flattens nested sequences one level deep. For example, (x, ()) becomes [x] and
      // returns x, and ((), ()) becomes an empty list and returns EmptyExpr.
      if (tom_is_fun_sym_ExpressionList(seq)) {
        ExpressionList seqList = seq;
        while (!(tom_is_empty_ExpressionList_jtExpressionList(seqList))) {
          Expression sub = tom_get_head_ExpressionList_jtExpressionList(seqList);
          seqList = tom_get_tail_ExpressionList_jtExpressionList(seqList);
          if (sub instanceof Expression) {
            if (tom_is_fun_sym_Expr(sub)) {
              // nested sequences are flattened into this one
              ExpressionList el = tom_get_slot_Expr_sequence(sub);
              newExprList.addAll(el);
              changed = true;

              continue;
            }

            newExprList.add(sub);
          }
        }
      }
    }
    // Null tells the caller that nothing changed. A sequence with no nested sequence is left as it
    // is.
    if (!changed) {
      assert CheckParentsVisitor.checkExpression(expr);
      return null;
    } else {
      // A flattened list of two or more items replaces the sequence in place. Exactly one item is
      // returned on its own without the sequence wrapper.
      if (newExprList.size() > 1) {
        expr.setSequence(newExprList);
        assert CheckParentsVisitor.checkExpression(expr);
        return expr;

      } else if (newExprList.size() == 1) {
        return newExprList.get(0);
      } else {
        return  (Expression) ((Object)(tom_make_EmptyExpr()));
      }
    }

  }

  /**
   * Each side that atomizeExpression leaves unchanged but that is a node is wrapped in fn:data, so
   * a node operand is never passed on as is. Returns lre itself, changed in place, or null when
   * neither side needed atomizing.
   */
  private Expression normalizeLRExpr(LeftRightHandSideExpression lre, boolean supportSequence)
    throws XQueryException {
    LeftRightHandSideExpression normExpr = null;

    Expression lhs = lre.getLeftHandSide();
    Expression rhs = lre.getRightHandSide();

    Expression atomLhs = atomizeExpression(lhs, supportSequence);
    if (atomLhs == null && nvu.isNode(lhs)) {
      atomLhs =  (Expression) ((Object)(tom_make_FnData(lhs)));
    }
    Expression atomRhs = atomizeExpression(rhs, supportSequence);
    if (atomRhs == null && nvu.isNode(rhs)) {
      atomRhs =  (Expression) ((Object)(tom_make_FnData(rhs)));
    }

    if (atomLhs != null || atomRhs != null) {
      normExpr = lre;
      normExpr.setLeftHandSide((atomLhs == null) ? lre.getLeftHandSide() : atomLhs);
      normExpr.setRightHandSide((atomRhs == null) ? lre.getRightHandSide() : atomRhs);
    }

    return normExpr;
  }

  /**
   * An empty operand makes the whole arithmetic expression empty, as XQuery arithmetic requires.
   * Otherwise each side is atomized, and untyped atomic values are cast to xs:double. Returns ae
   * changed in place, or null when neither side changed.
   */
  private Expression normalizeAdditiveExpr(AdditiveExpr ae)
      throws XQueryException {

    Expression origLhs = ae.getLeftHandSide();
    Expression origRhs = ae.getRightHandSide();

    Expression lhs,rhs;
    if (origLhs instanceof Expression) {
      Expression first = origLhs;
      if (origRhs instanceof Expression) {
        Expression second = origRhs;
        if (tom_is_fun_sym_EmptyExpr(first)) {
          return  (Expression) ((Object)(tom_make_EmptyExpr()));
        }
        if (tom_is_fun_sym_EmptyExpr(second)) {
          return  (Expression) ((Object)(tom_make_EmptyExpr()));
        }
      }
    }

    lhs = nvu.atomizeAllAndCastUntypedAtomic(
      origLhs,
      new AtomicType(
        new QName("xs", "double", "http://www.w3.org/2001/XMLSchema")),
      false,
      false);

    rhs = nvu.atomizeAllAndCastUntypedAtomic(
      origRhs,
      new AtomicType(
        new QName("xs", "double", "http://www.w3.org/2001/XMLSchema")),
      false,
      false);

    if (lhs != null) {
      ae.setLeftHandSide(lhs);
    }
    if (rhs != null) {
      ae.setRightHandSide(rhs);
    }

    if (lhs == null && rhs == null) {
      return null;
    } else {
      return ae;
    }
  }

  /**
   * Same rules as addition: an empty operand yields empty, and otherwise each side is atomized
   * with untyped values cast to xs:double. The result is me changed in place, or null.
   */
  private Expression normalizeMultiplicativeExpr(MultiplicativeExpr me)
      throws XQueryException {


    Expression origLhs = me.getLeftHandSide();
    Expression origRhs = me.getRightHandSide();

    Expression lhs,rhs;
    if (origLhs instanceof Expression) {
      Expression first = origLhs;
      if (origRhs instanceof Expression) {
        Expression second = origRhs;
        if (tom_is_fun_sym_EmptyExpr(first)) {
          return  (Expression) ((Object)(tom_make_EmptyExpr()));
        }
        if (tom_is_fun_sym_EmptyExpr(second)) {
          return  (Expression) ((Object)(tom_make_EmptyExpr()));
        }
      }
    }

    boolean changed = false;
    int op = me.getOperator();

    lhs = rhs = null;



    lhs = nvu.atomizeAllAndCastUntypedAtomic(
      origLhs,
      new AtomicType(
        new QName("xs", "double", "http://www.w3.org/2001/XMLSchema")),
      false,
      false);
    if (lhs != null) {
      me.setLeftHandSide(lhs);
      changed = true;
    }

    rhs = nvu.atomizeAllAndCastUntypedAtomic(
      origRhs,
      new AtomicType(
        new QName("xs", "double", "http://www.w3.org/2001/XMLSchema")),
      false,
      false);

    if (rhs != null) {
      me.setRightHandSide(rhs);
      changed = true;
    }


    return (changed ? me : null);
  }

  /**
   * An empty operand yields empty. Atomizing runs first and the xs:double cast runs on its result,
   * so the cast sees the atomized operand. Null means neither step changed anything.
   */
  private Expression normalizeUnaryExpr(UnaryExpr ue) throws XQueryException {
    UnaryExpr normExpr = null;
    Expression curr = ue.getExpression();
    if (curr instanceof Expression) {
      Expression operand = curr;
      if (tom_is_fun_sym_EmptyExpr(operand)) {
        return  (Expression) ((Object)(tom_make_EmptyExpr()));
      }
    }
    Expression atomExpr = atomizeExpression(curr, false);
    if (atomExpr != null) {
      curr = atomExpr;
    }

    Expression castAtomExpr = nvu.atomizeAllAndCastUntypedAtomic(
      curr,
      new AtomicType(
        new QName("xs", "double", "http://www.w3.org/2001/XMLSchema")),
      false,
      false);

    if (castAtomExpr != null) {
      curr = castAtomExpr;
    }
    if (atomExpr != null || castAtomExpr != null) {
      normExpr = ue;
      normExpr.setExpression(curr);
    }
    return normExpr;
  }

  // function call helper methods
   private Expression normalizeFunctionCall(FunctionCall fc)
    throws XQueryException {

    int bif = fc.getBuiltInFunction();

    // The order of checks matters: a built-in function id wins over the namespace checks, and
    // anything that matches no namespace is treated as user-defined.
    if (bif != -1) {
      return normalizeBuiltInFunctionCall(fc);
    }

    QName fcName = fc.getName();
    if (fcName.getNamespaceURI().equals(sa_uri)) {
      return normalizeSaFunctionCall(fc);
    }

    if (fcName.getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-function") ||
        fcName.getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-jdbc-escape-function")) {
      return normalizeSqlFunctionCall(fc);
    }


    return normalizeUserDefFunctionCall(fc);
  }

  private Expression normalizeBuiltInFunctionCall(FunctionCall fc)
    throws XQueryException {
    Expression e;
    // A non-null result from the null-parameter handling replaces the call before any per-function
    // handling.
    e = normalizeNullParameteredFunctionCalls(fc);
    if (e != null) return e;

    switch (fc.getBuiltInFunction()) {
      case BuiltInFunctions.ELLEFEN_DECIMAL:
      case BuiltInFunctions.XS_DECIMAL:
        return evalConstructorCall(fc, 14);
      // built-in functions that need no special treatment
      case BuiltInFunctions.ELLEFEN_LTRIM:
      case BuiltInFunctions.ELLEFEN_RTRIM:
      case BuiltInFunctions.XS_ENTITY:
      case BuiltInFunctions.XS_ID:
      case BuiltInFunctions.XS_IDREF:
      case BuiltInFunctions.XS_NCNAME:
      case BuiltInFunctions.XS_NMTOKEN:
      case BuiltInFunctions.XS_NAME:
      case BuiltInFunctions.XS_QNAME:
      case BuiltInFunctions.XS_ANYURI:
      case BuiltInFunctions.XS_BASE64BINARY:
      case BuiltInFunctions.XS_DAYTIMEDURATION:
      case BuiltInFunctions.XS_DURATION:
      case BuiltInFunctions.XS_GDAY:
      case BuiltInFunctions.XS_GMONTH:
      case BuiltInFunctions.XS_GMONTHDAY:
      case BuiltInFunctions.XS_GYEAR:
      case BuiltInFunctions.XS_GYEARMONTH:
      case BuiltInFunctions.XS_LANGUAGE:
      case BuiltInFunctions.XS_NORMALIZEDSTRING:
      case BuiltInFunctions.XS_TOKEN:
      case BuiltInFunctions.XS_YEARMONTHDURATION:
      case BuiltInFunctions.FN_ABS:
      case BuiltInFunctions.FN_ADJUST_DATE_TO_TIMEZONE:
      case BuiltInFunctions.FN_ADJUST_DATETIME_TO_TIMEZONE:
      case BuiltInFunctions.FN_ADJUST_TIME_TO_TIMEZONE:
      case BuiltInFunctions.FN_BASE_URI:
      case BuiltInFunctions.FN_CEILING:
      case BuiltInFunctions.FN_CODEPOINTS_TO_STRING:
      case BuiltInFunctions.FN_CONCAT:
      case BuiltInFunctions.FN_CONTAINS:
      case BuiltInFunctions.FN_CURRENT_DATE:
      case BuiltInFunctions.FN_CURRENT_DATETIME:
      case BuiltInFunctions.FN_CURRENT_TIME:
      case BuiltInFunctions.FN_DATETIME:
      case BuiltInFunctions.FN_DAY_FROM_DATE:
      case BuiltInFunctions.FN_DAY_FROM_DATETIME:
      case BuiltInFunctions.FN_DAYS_FROM_DURATION:
      case BuiltInFunctions.FN_DEEP_EQUAL:
      case BuiltInFunctions.FN_DEFAULT_COLLATION:
      case BuiltInFunctions.FN_DOCUMENT_URI:
      case BuiltInFunctions.FN_ENCODE_FOR_URI:
      case BuiltInFunctions.FN_ENDS_WITH:
      case BuiltInFunctions.FN_ERROR:
      case BuiltInFunctions.FN_ESCAPE_HTML_URI:
      case BuiltInFunctions.FN_EXACTLY_ONE:
      case BuiltInFunctions.FN_FALSE:
      case BuiltInFunctions.FN_FLOOR:
      case BuiltInFunctions.FN_HOURS_FROM_DATETIME:
      case BuiltInFunctions.FN_HOURS_FROM_DURATION:
      case BuiltInFunctions.FN_HOURS_FROM_TIME:
      case BuiltInFunctions.FN_ID:
      case BuiltInFunctions.FN_IDREF:
      case BuiltInFunctions.FN_IMPLICIT_TIMEZONE:
      case BuiltInFunctions.FN_IN_SCOPE_PREFIXES:
      case BuiltInFunctions.FN_INDEX_OF:
      case BuiltInFunctions.FN_INSERT_BEFORE:
      case BuiltInFunctions.FN_IRI_TO_URI:
      case BuiltInFunctions.FN_LANG:
      case BuiltInFunctions.FN_LAST:
      case BuiltInFunctions.FN_LOWER_CASE:
      case BuiltInFunctions.FN_MATCHES:
      case BuiltInFunctions.FN_MINUTES_FROM_DATETIME:
      case BuiltInFunctions.FN_MINUTES_FROM_DURATION:
      case BuiltInFunctions.FN_MINUTES_FROM_TIME:
      case BuiltInFunctions.FN_MONTH_FROM_DATE:
      case BuiltInFunctions.FN_MONTH_FROM_DATETIME:
      case BuiltInFunctions.FN_MONTHS_FROM_DURATION:
      case BuiltInFunctions.FN_NAMESPACE_URI_FOR_PREFIX:
      case BuiltInFunctions.FN_NILLED:
      case BuiltInFunctions.FN_NORMALIZE_SPACE:
      case BuiltInFunctions.FN_NORMALIZE_UNICODE:
      case BuiltInFunctions.FN_ONE_OR_MORE:
      case BuiltInFunctions.FN_POSITION:
      case BuiltInFunctions.FN_REMOVE:
      case BuiltInFunctions.FN_REPLACE:
      case BuiltInFunctions.FN_RESOLVE_QNAME:
      case BuiltInFunctions.FN_RESOLVE_URI:
      case BuiltInFunctions.FN_REVERSE:
      case BuiltInFunctions.FN_ROUND:
      case BuiltInFunctions.FN_ROUND_HALF_TO_EVEN:
      case BuiltInFunctions.FN_SECONDS_FROM_DATETIME:
      case BuiltInFunctions.FN_SECONDS_FROM_DURATION:
      case BuiltInFunctions.FN_SECONDS_FROM_TIME:
      case BuiltInFunctions.FN_STARTS_WITH:
      case BuiltInFunctions.FN_STRING_LENGTH:
      case BuiltInFunctions.FN_STRING_TO_CODEPOINTS:
      case BuiltInFunctions.FN_SUBSEQUENCE:
      case BuiltInFunctions.FN_SUBSTRING:
      case BuiltInFunctions.FN_SUBSTRING_AFTER:
      case BuiltInFunctions.FN_SUBSTRING_BEFORE:
      case BuiltInFunctions.FN_TIMEZONE_FROM_DATE:
      case BuiltInFunctions.FN_TIMEZONE_FROM_DATETIME:
      case BuiltInFunctions.FN_TIMEZONE_FROM_TIME:
      case BuiltInFunctions.FN_TOKENIZE:
      case BuiltInFunctions.FN_TRACE:
      case BuiltInFunctions.FN_TRANSLATE:
      case BuiltInFunctions.FN_TRUE:
      case BuiltInFunctions.FN_UNORDERED:
      case BuiltInFunctions.FN_UPPER_CASE:
      case BuiltInFunctions.FN_YEAR_FROM_DATE:
      case BuiltInFunctions.FN_YEAR_FROM_DATETIME:
      case BuiltInFunctions.FN_YEARS_FROM_DURATION:
      case BuiltInFunctions.FN_ZERO_OR_ONE: {
        return evalFunctionCall(fc);
      }
      // SQL functions
      case BuiltInFunctions.ELLEFEN_SQL_DELETE:
      case BuiltInFunctions.ELLEFEN_SQL_INSERT:
      case BuiltInFunctions.ELLEFEN_SQL_UPDATE: {
        return normalizeSqlFunctionCall(fc);
      }
      case BuiltInFunctions.ELLEFEN_TRIM: {
        return evalTrim(fc);
      }

      // constructor functions
      case BuiltInFunctions.XS_BOOLEAN: {
        return evalConstructorCall(fc, 39);
      }
      case BuiltInFunctions.XS_BYTE: {
        return evalConstructorCall(fc, 21);
      }
      case BuiltInFunctions.XS_DATE: {
        return evalConstructorCall(fc, 32);
      }
      case BuiltInFunctions.XS_DATETIME: {
        return evalConstructorCall(fc, 31);
      }
      case BuiltInFunctions.XS_DOUBLE: {
        return evalConstructorCall(fc, 13);
      }
      case BuiltInFunctions.XS_FLOAT: {
        return evalConstructorCall(fc, 12);
      }
      case BuiltInFunctions.XS_HEXBINARY: {
        return evalConstructorCall(fc, 41);
      }
      case BuiltInFunctions.XS_INT: {
        return evalConstructorCall(fc, 19);
      }
      case BuiltInFunctions.XS_INTEGER: {
        return evalConstructorCall(fc, 15);
      }
      case BuiltInFunctions.XS_LONG: {
        return evalConstructorCall(fc, 18);
      }
      case BuiltInFunctions.XS_NEGATIVEINTEGER: {
        return evalConstructorCall(fc, 17);
      }
      case BuiltInFunctions.XS_NONNEGATIVEINTEGER: {
        return evalConstructorCall(fc, 22);
      }
      case BuiltInFunctions.XS_NONPOSITIVEINTEGER: {
        return evalConstructorCall(fc, 16);
      }
      case BuiltInFunctions.XS_POSITIVEINTEGER: {
        return evalConstructorCall(fc, 27);
      }
      case BuiltInFunctions.XS_SHORT: {
        return evalConstructorCall(fc, 20);
      }
      case BuiltInFunctions.XS_STRING: {
        return evalConstructorCall(fc, 2);
      }
      case BuiltInFunctions.XS_TIME: {
        return evalConstructorCall(fc, 33);
      }
      case BuiltInFunctions.XS_UNSIGNEDBYTE: {
        return evalConstructorCall(fc, 26);
      }
      case BuiltInFunctions.XS_UNSIGNEDINT: {
        return evalConstructorCall(fc, 24);
      }
      case BuiltInFunctions.XS_UNSIGNEDLONG: {
        return evalConstructorCall(fc, 23);
      }
      case BuiltInFunctions.XS_UNSIGNEDSHORT: {
        return evalConstructorCall(fc, 25);
      }
      case BuiltInFunctions.XS_UNTYPEDATOMIC: {
        return evalConstructorCall(fc, 1);
      }

      // special case built-in functions
      case BuiltInFunctions.FN_QNAME: {
        return evalQName(fc);
      }
      case BuiltInFunctions.FN_AVG: {
        return evalAvg(fc);
      }
      case BuiltInFunctions.FN_BOOLEAN: {
        return evalBoolean(fc);
      }
      case BuiltInFunctions.FN_COLLECTION: {
        return evalCollection(fc);
      }
      case BuiltInFunctions.FN_COMPARE: {
        return evalCompare(fc);
      }
      case BuiltInFunctions.FN_COUNT: {
        return evalCount(fc);
      }
      case BuiltInFunctions.FN_DATA: {
        return evalData(fc, true);
      }
      // When distinct-values stays unnormalized and the call is marked for another try, the
      // grandparent is visited with setTryNormalizationVisitor. This happens only when the parent
      // is of kind 70 and the grandparent is of kind 30, the kind that is cast to FLWORExpr
      // further down.
      case BuiltInFunctions.FN_DISTINCT_VALUES: {
        Expression edv = evalDistinctValues(fc);
        // when distinct-values could not be normalized, mark the grandparent
        // expression for another normalization attempt
        if (edv == null &&
          fc.getTryNormalization()) {
          if (fc.getParent() != null &&
            fc.getParent().getExpressionKind() == Expression.VAR_DECL) {
            if (fc.getParent().getParent() != null &&
              fc.getParent().getParent().getExpressionKind() == Expression.FLWOR_EXPR) {
              fc.getParent().getParent().accept(setTryNormalizationVisitor);
            }

          }
        }

        return edv;
      }
      case BuiltInFunctions.FN_DOC: {
        return evalDoc(fc);
      }
      case BuiltInFunctions.FN_EMPTY: {
        return evalEmpty(fc);
      }
      case BuiltInFunctions.FN_EXISTS: {
        return evalExists(fc);
      }
      case BuiltInFunctions.FN_LOCAL_NAME: {
        return evalLocalName(fc);
      }
      case BuiltInFunctions.FN_LOCAL_NAME_FROM_QNAME: {
        return evalLocalNameFromQName(fc);
      }
      case BuiltInFunctions.FN_MAX: {
        return evalMax(fc);
      }
      case BuiltInFunctions.FN_MIN: {
        return evalMin(fc);
      }
      case BuiltInFunctions.FN_NAME: {
        return evalName(fc);
      }
      case BuiltInFunctions.FN_NAMESPACE_URI: {
        return evalNamespaceURI(fc);
      }
      case BuiltInFunctions.FN_NAMESPACE_URI_FROM_QNAME: {
        return evalNamespaceURIFromQName(fc);
      }
      case BuiltInFunctions.FN_NODE_NAME: {
        return evalNodeName(fc);
      }
      case BuiltInFunctions.FN_NOT: {
        return evalNot(fc);
      }
      case BuiltInFunctions.FN_NUMBER: {
        return evalNumber(fc);
      }
      case BuiltInFunctions.FN_PREFIX_FROM_QNAME: {
        return evalPrefixFromQName(fc);
      }
      case BuiltInFunctions.FN_ROOT: {
        return evalRoot(fc);
      }
      case BuiltInFunctions.FN_STRING: {
        return evalString(fc);
      }
      case BuiltInFunctions.FN_STRING_JOIN: {
        return evalStringJoin(fc);
      }
      case BuiltInFunctions.FN_SUM: {
        return evalSum(fc);
      }
      // With assertions disabled, an unknown id returns null and the call is left unchanged.
      default: {
        // every built-in function is handled by one of the cases above
        assert (false);
        return null;
      }
    }
  }





  private Expression normalizeSaFunctionCall(FunctionCall fc) throws XQueryException {
    QName fcName = fc.getName();

    // These calls are never normalized here.
    if (fcName.getLocalPart().equals("col")       ||
        fcName.getLocalPart().equals("table")     ||
        fcName.getLocalPart().equals("xmlcol")) {
      return null;
    }

    if (fcName.getLocalPart().equals("i2n")) {
      return nvu.evali2n(fc,false);
    }

    if (fcName.getLocalPart().equals("i2av")) {
      return nvu.evali2av(fc,false);
    }

    if (fcName.getLocalPart().equals("sortGroup")) {
      return evalFunctionCall(fc);
    }

    if (fcName.getLocalPart().equals("extVarInstance") ||
        fcName.getLocalPart().equals("extVarInstances")) {
      return evalExtVarInstance(fc);
    }

    if (fcName.getLocalPart().equals("ddo")) {
      return evalDistinctDocOrder(fc);
    }

    if (fcName.getLocalPart().equals("pknode")) {
      return evalPknode(fc);
    }

    // For calls whose type equals the SQL row type, ignoring occurrence, order-by is removed from
    // each argument in place. The call is returned only if some argument changed.
    XQType fct = nvu.getExprType(fc);
    if (fct != null &&
      fc.hasArguments() &&
      XQType.createSQlRowType().equalsIgnoreOccurrence(fct)) {
      ExpressionListIterator eli = fc.getArguments().listIterator();

      boolean changed = false;

      while (eli.hasNext()) {
        Expression arg = eli.next();
        Expression remOb = nvu.removeOrderBy(arg);
        if (remOb != null) {
          eli.set(remOb);
          changed = true;
        }
      }
      if (changed) {
        return fc;
      }
    }

    return null;
  }

  /**
   * Acts only on built-in 50029. It marks the call and the query as updating and always returns
   * null, so the tree itself is left as it is.
   */
  private Expression normalizeSqlInsertFunctionCall(FunctionCall fc) throws XQueryException {
    int bif = fc.getBuiltInFunction();
    if (bif != BuiltInFunctions.ELLEFEN_SQL_INSERT) return null;

    fc.setUpdating(true);
    isUpdatingQuery = true;

    return null;
  }

  /**
   * Acts only on built-in 50030. The call and the query are marked updating before the first
   * argument is looked at, so the flag stays set even when the first argument's kind matches no
   * case and null is returned.
   */
  private Expression normalizeSqlUpdateFunctionCall(FunctionCall fc) throws XQueryException {
    Expression retval = null;
    int bif = fc.getBuiltInFunction();
    if (bif != BuiltInFunctions.ELLEFEN_SQL_UPDATE) return null;

    fc.setUpdating(true);
    isUpdatingQuery = true;

    ExpressionList args = fc.getArguments();
    // The first argument is split off and the other arguments go along with it. At least three
    // arguments are asserted.
    assert args.size() >= 3;
    Expression arg1 = args.get(0);
    ExpressionList otherargs = args.subList(1,args.size());

    switch (arg1.getExpressionKind()) {

      // a sequence: one call per item
      case Expression.EXPR : {
                                                ExpressionList arg1list = ((Expr) arg1).getSequence();
                                                ExpressionList fclist = new DefaultExpressionList();
                                                ExpressionIterator i = arg1list.iterator();
                                                while (i.hasNext()) {
                                                   Expression item = i.next();
                                                   ExpressionList params = new DefaultExpressionList();
                                                   params.add(item);
                                                   params.addAll(otherargs.cloneExpressionList(cloneContext));
                                                   Expression addit = FunctionDecl.createFunctionCall(fc.getFunctionDeclarations(),params);
                                                   addit.copyLineColumnNumbering(fc);
                                                   fclist.add(addit);
                                                }
                                                retval = new Expr(fclist);
                                                retval.setUpdating(true);
                                                break;
      }

      // The constructor's expression is cleared only when its ExprId has a negative tree id and a
      // fixed id of 1. retval stays null, so the caller sees no replacement even though cec may
      // have been changed.
      case Expression.COMP_ELEM_CONSTRUCTOR : {
                             CompElemConstructor cec = (CompElemConstructor) arg1;
                             ExprId exprId = (ExprId) cec.getNormalizationContext();
                             if (exprId != null && exprId.getTreeId() < 0 && exprId.getFixedId() == 1) {
                               cec.setExpression(null);
                             }
                             break;
      }

      // a FLWOR expression: the call moves into the return clause
      case Expression.FLWOR_EXPR : {
                                              FLWORExpr f = (FLWORExpr) arg1;

                                              ExpressionList params = new DefaultExpressionList();
                                              params.add(f.getReturnExpression());
                                              params.addAll(otherargs);
                                              Expression newretclause = FunctionDecl.createFunctionCall(fc.getFunctionDeclarations(),params);
                                              newretclause.copyLineColumnNumbering(fc);
                                              f.setReturnExpression(newretclause);
                                              retval = f;
                                              retval.setUpdating(true);
                                              nvu.clearXQType(retval);
                     break;
      }


      // an if expression: the call moves into both the then and the else branch
      case Expression.IF_EXPR : {
                                              IfExpr ie = (IfExpr) arg1;

                                              ExpressionList paramz = new DefaultExpressionList();
                                              paramz.add(ie.getThenExpression());
                                              paramz.addAll(otherargs.cloneExpressionList(cloneContext));
                                              Expression newthenclause = FunctionDecl.createFunctionCall(fc.getFunctionDeclarations(),paramz);
                                              newthenclause.copyLineColumnNumbering(fc);
                                              ie.setThenExpression(newthenclause);

                                              paramz = new DefaultExpressionList();
                                              paramz.add(ie.getElseExpression());
                                              paramz.addAll(otherargs.cloneExpressionList(cloneContext));
                                              Expression newelseclause = FunctionDecl.createFunctionCall(fc.getFunctionDeclarations(),paramz);
                                              newelseclause.copyLineColumnNumbering(fc);
                                              ie.setElseExpression(newelseclause);

                                              retval = ie;
                                              retval.setUpdating(true);
                     nvu.clearXQType(retval);
                     break;
      }

      default :
                     break;
    }

    return retval;
  }

	/*
	 * Rewrites function calls during normalization. Each normalize method returns the replacement
	 * expression, or null when the call is left as it is.
	 */
	/**
	 * Handles only built-in 50028 and returns null for any other call. The call and the query are
	 * flagged as updating before the argument kind is checked, so an argument of an unhandled kind
	 * still leaves both flags set, although the result is null.
	 */
	private Expression normalizeSqlDeleteFunctionCall(FunctionCall fc) throws XQueryException {
		Expression retval = null;
		if (fc.getBuiltInFunction() != BuiltInFunctions.ELLEFEN_SQL_DELETE) {
			return null;
		}
		fc.setUpdating(true);
		this.isUpdatingQuery = true;
		ExpressionList args = fc.getArguments();
		assert args.size() == 1;
		Expression arg1 = args.get(0);
		switch (arg1.getExpressionKind()) {
		case Expression.COMP_ELEM_CONSTRUCTOR: {
			CompElemConstructor cec = (CompElemConstructor) arg1;
			ExprId exprId = (ExprId) cec.getNormalizationContext();
			if((exprId!=null) && (exprId.getTreeId()<0) && (exprId.getFixedId()==1)) {
				//we've constructed it and it does not have to be marked for deletion
				cec.setExpression(null);
			}
			break;
		}
		// Each new call reuses the declarations of the original call and its line and column
		// numbers, e.g. a sequence (a, b) becomes (call(a), call(b)).
		case Expression.EXPR: {
			// push the delete call down onto each item of the sequence
			ExpressionList arg1list = ((Expr) arg1).getSequence();
			ExpressionList fclist = new DefaultExpressionList();
			for (ExpressionIterator iter = arg1list.iterator(); iter.hasNext();) {
				Expression item = iter.next();
				ExpressionList params = new DefaultExpressionList();
				params.add(item);
				Expression addit = FunctionDecl.createFunctionCall(fc.getFunctionDeclarations(), params);
				addit.copyLineColumnNumbering(fc);
				fclist.add(addit);
			}
			retval = new Expr(fclist);
			retval.setUpdating(true);
			break;
		}
		// The return clause now holds a new call, so the cached type of the FLWOR is cleared.
		case Expression.FLWOR_EXPR: {
			FLWORExpr f = (FLWORExpr) arg1;
			ExpressionList params = new DefaultExpressionList();
			params.add(f.getReturnExpression());
			Expression newretclause = FunctionDecl.createFunctionCall(fc.getFunctionDeclarations(), params);
			newretclause.copyLineColumnNumbering(fc);
			f.setReturnExpression(newretclause);
			retval = f;
			retval.setUpdating(true);
			nvu.clearXQType(retval);
			break;
		}
		// Both branches are wrapped, so the condition is evaluated once and only the chosen branch
		// is passed to the call.
		case Expression.IF_EXPR: {
			IfExpr ie = (IfExpr) arg1;
			ExpressionList paramz = new DefaultExpressionList();
			paramz.add(ie.getThenExpression());
			Expression newthenclause = FunctionDecl.createFunctionCall(fc.getFunctionDeclarations(), paramz);
			newthenclause.copyLineColumnNumbering(fc);
			ie.setThenExpression(newthenclause);

			paramz = new DefaultExpressionList();
			paramz.add(ie.getElseExpression());
			Expression newelseclause = FunctionDecl.createFunctionCall(fc.getFunctionDeclarations(), paramz);
			newelseclause.copyLineColumnNumbering(fc);
			ie.setElseExpression(newelseclause);

			retval = ie;
			retval.setUpdating(true);
			nvu.clearXQType(retval);
			break;
		}
		default:
			break;
		}
		return retval;
	}

	/**
	 * Tries insert, then update, then delete. The first non-null result wins, so the order decides
	 * which handler sees a call.
	 */
	private Expression normalizeSqlUpdateFunctionCalls(FunctionCall fc) throws XQueryException {
		Expression retval = null;
		retval = normalizeSqlInsertFunctionCall(fc);
		if (retval != null) {
			return retval;
		}
		retval = normalizeSqlUpdateFunctionCall(fc);
		if (retval != null) {
			return retval;
		}
		retval = normalizeSqlDeleteFunctionCall(fc);
		return retval;
	}

	/**
	 * Returns null when the call has no arguments or no rule applies. The rules fire only when an
	 * argument's static type is known to be empty.
	 */
	private Expression normalizeNullParameteredFunctionCalls(FunctionCall fc) throws XQueryException {
		Expression retval = null;
		ExpressionList argList = fc.getArguments();
		if ((argList != null) && (argList.size() >= 1)) {
			switch (fc.getBuiltInFunction()) {
			case BuiltInFunctions.ELLEFEN_LTRIM:
			case BuiltInFunctions.ELLEFEN_RTRIM:
			case BuiltInFunctions.FN_ABS:
			case BuiltInFunctions.FN_CEILING:
			case BuiltInFunctions.FN_FLOOR:
			case BuiltInFunctions.FN_ROUND:
			case BuiltInFunctions.FN_ROUND_HALF_TO_EVEN:
				// an empty first argument gives the empty sequence
				if ((argList.get(0).getXQType() != null) && (argList.get(0).getXQType().isEmpty())) {
					retval = tom_make_EmptyExpr();
				}
				break;
			case BuiltInFunctions.FN_CODEPOINTS_TO_STRING:
			case BuiltInFunctions.FN_LOWER_CASE:
			case BuiltInFunctions.FN_NORMALIZE_SPACE:
			case BuiltInFunctions.FN_NORMALIZE_UNICODE:
			case BuiltInFunctions.FN_REPLACE:
			case BuiltInFunctions.FN_STRING_JOIN:
			case BuiltInFunctions.FN_SUBSTRING:
			case BuiltInFunctions.FN_SUBSTRING_AFTER:
			case BuiltInFunctions.FN_SUBSTRING_BEFORE:
			case BuiltInFunctions.FN_TOKENIZE:
			case BuiltInFunctions.FN_TRANSLATE:
			case BuiltInFunctions.FN_UPPER_CASE:
				// an empty first argument gives the empty string
				if ((argList.get(0).getXQType() != null) && (argList.get(0).getXQType().isEmpty())) {
					retval = tom_make_LiteralString("");
				}
				break;
			case BuiltInFunctions.FN_CONCAT: {
				// drop empty arguments; with none left the result is "", with one left it is that argument as a string
				int argNo = 0;
				// The index advances only when nothing is removed, because removal shifts the next
				// argument into the current slot.
				while (argNo < argList.size()) {
					if ((argList.get(argNo) != null) && (argList.get(argNo).getXQType() != null)
							&& (argList.get(argNo).getXQType().isEmpty())) {
						argList.remove(argNo);
						retval = fc;
					} else {
						argNo++;
					}
				}
				if (argList.size() == 0) {
					retval = tom_make_LiteralString("");
				} else if (argList.size() == 1) {
					retval = argList.get(0);
					// The quantifier is read from the argument before atomization.
					int argQuantifier = nvu.exprQuantifier(retval);
					retval = nvu.atomizeAllAndCastUntypedAtomic(argList.get(0), new AtomicType(new QName("xs", "string", "http://www.w3.org/2001/XMLSchema")), false, true);
					if (retval == null)
						retval = argList.get(0);
					// For quantifiers 1 and 3 an empty value must still give "". The argument is
					// cloned for the test because the same node cannot appear twice in the tree.
					if ((argQuantifier == Quantifier.ZERO_OR_ONE) || (argQuantifier == Quantifier.ZERO_OR_MORE)) {
						retval = tom_make_IfExpr(tom_make_FnEmpty(cloneAndMakeUnique(retval)), tom_make_LiteralString(""), retval);
					}
				} else {
					// With two or more arguments left after a removal, the declaration is looked
					// up again for the new arity, e.g. (a, (), b) becomes a 2-argument call.
					if (retval != null) {
						fc.setFunctionDeclarations(staticContext.getFunction(fc.getName(), argList.size()));
					}
				}
				break;
			}
			case BuiltInFunctions.FN_STRING_LENGTH:
				// an empty first argument gives 0
				if ((argList.get(0).getXQType() != null) && (argList.get(0).getXQType().isEmpty())) {
					retval = tom_make_LiteralInteger("0");
				}
				break;
			default:
				break;
			}
		} else {
			return null;
		}
		return retval;
	}

	/**
	 * Update handling comes first, then the empty-argument rules, then conversion of each
	 * argument. Table inlining is tried after the arguments are converted, and it takes precedence
	 * over rebuilding the call.
	 */
	private Expression normalizeSqlFunctionCall(FunctionCall fc) throws XQueryException {
		boolean changed = false;
		FunctionDecl[] fd = fc.getFunctionDeclarations();
		assert fd.length == 1;

		Expression e = null;

		e = normalizeSqlUpdateFunctionCalls(fc);
		if (e != null) {
			return e;
		}

		e = normalizeNullParameteredFunctionCalls(fc);
		if (e != null) {
			return e;
		}

		LinkedList newArgs = new LinkedList();

		if (fd[0].hasParameters()) {
			ExpressionList params = fd[0].getParameters();
			ExpressionList args = fc.getArguments();
			assert params.size() == args.size();
			for (int i = 0; i < params.size(); i++) {
				Expression arg = args.get(i);
				Expression newArg = null;
				Expression param = params.get(i);

				Expression removedOrderBy = nvu.removeOrderBy(arg);

				SequenceType sq = ((Param) param).getTypeDeclaration();
				// Occurrence indicators 101 and 102 mean the parameter takes a sequence, so the
				// argument is converted item by item and FLWOR arguments may be expanded.
				boolean isSequence = ((sq.getOccurrenceIndicator() == SequenceType.ZERO_OR_MORE) || (sq.getOccurrenceIndicator() == SequenceType.ONE_OR_MORE));
				Expression convertedArg = convertFunctionCallExpr((removedOrderBy == null) ? arg : removedOrderBy, sq.getItemType(), isSequence);
				if ((removedOrderBy != null) || (convertedArg != null)) {
					newArg = (convertedArg != null) ? convertedArg : removedOrderBy;
					changed = true;
				}
				if ((sq.getOccurrenceIndicator() == SequenceType.ZERO_OR_MORE) || (sq.getOccurrenceIndicator() == SequenceType.ONE_OR_MORE)) {
					ExpressionList expArgs = new DefaultExpressionList();
					if (expandFLWORExpr((newArg == null) ? arg : newArg, expArgs, false)) {
						newArg = new Expr(expArgs);
						changed = true;
					}
				}
				newArgs.add((newArg != null) ? newArg : arg);
			}
		}

		Expression inlinedSqlTableFc = inlineSqlTableFc(fc, newArgs);
		if (inlinedSqlTableFc != null) {
			return inlinedSqlTableFc;
		}

		// A new call is built rather than editing the arguments in place, and every attribute is
		// copied except the arguments. Null means no change.
		if (changed) {
			FunctionCall fc2 = new FunctionCall(fc.getName());
			fc2.copyLineColumnNumbering(fc);
			fc2.setFunctionDeclarations(fc.getFunctionDeclarations());
			fc2.setDependantOnInitialContext(fc.isDependantOnInitialContext());
			fc2.setNormalizationContext(fc.getNormalizationContext());
			fc2.setNsContext(fc.getNsContext());
			fc2.setXQType(fc.getXQType());
			fc2.setPragmas(fc.getPragmas());
			fc2.setArguments(new DefaultExpressionList());
			fc2.getArguments().addAll(newArgs);
			assert (CheckParentsVisitor.checkExpression(fc2));
			return fc2;
		} else {
			assert (CheckParentsVisitor.checkExpression(fc));
		}
		return null;
	}

	/**
	 * Inlines a call whose type is a document and whose local name has table function metadata. It
	 * returns null for any other call. The call is changed in place: it is renamed into the
	 * ellefen-sa namespace, returns ellefen:sqlrow items, and becomes the for binding of a FLWOR that
	 * builds one element per row.
	 */
	private Expression inlineSqlTableFc(FunctionCall fc, LinkedList fcArgs) throws XQueryException {
		// only calls typed as document and backed by table function metadata are inlined
		XQType xqt = nvu.getExprType(fc);
		if ((xqt == null) || !nvu.getExprType(fc).isDocument()) {
			return null;
		}

		Collection fmdCollection = extractorMetaData.getFunctionMetaData(fc.getName().getLocalPart());
		if ((fmdCollection == null) || (fmdCollection.size() == 0)) {
			return null;
		}
		assert fmdCollection.size() == 1;

		// turn the call into a ellefen-sa call returning sqlrow items and wrap it in a document
		// holding one element per row, with one element per column built from ellefen-sa:col calls

		Iterator it = fmdCollection.iterator();
		FunctionMetaData fmd = (FunctionMetaData) it.next();

		String fnRowVarName = vng.newVarName();
		String fnNSURI = fmd.getTargetNamespace();
		if (fnNSURI == null) {
			fnNSURI = "";
		}
		String typesNSURI = fnNSURI; // presently identical
		String colNSURI = fnNSURI; // presently identical
		boolean forest = extractorMetaData.getOptionMapSQL2Forest();

		// The declaration is cloned so the change of name and result type does not reach the
		// declaration shared with other calls. A further clone is added to the main module.
		FunctionDecl fd2 = (FunctionDecl) cloneExpression(fc.getFunctionDeclarations()[0]);
		fd2.setResultType(new SequenceType(SequenceType.ZERO_OR_MORE, new AtomicType(new QName("ellefen", "sqlrow", "http://www.datadirect.com/xquery"))));
		QName fdqn = fc.getName();
		fdqn.setNamespaceURI("http://www.datadirect.com/xquery/sql-adaptor");
		fdqn.setPrefix("ellefen-sa");
		fd2.setName(fdqn);
		fd2.setXQType((XQType.createSQlRowType()).setOccurrence(Quantifier.ZERO_OR_MORE));
		assert staticContext.getMainModule() != null;
		staticContext.getMainModule().addFunction((FunctionDecl) cloneExpression(fd2));
		fc.setFunctionDeclarations(new FunctionDecl[] { fd2 });
		fc.setXQType((XQType.createSQlRowType()).setOccurrence(Quantifier.ZERO_OR_MORE));
		QName fcqn = fc.getName();
		fcqn.setNamespaceURI("http://www.datadirect.com/xquery/sql-adaptor");
		fcqn.setPrefix("ellefen-sa");
		fc.setName(fcqn);
		if (fcArgs != null)
			fc.setArguments2(new DefaultExpressionList(fcArgs));

		VarDecl forVar = (VarDecl) tom_make_ForVar(tom_make_QName(null, fnRowVarName, null), fc);
		DefaultExpressionList colExprList = new DefaultExpressionList();

		for (int ix = 0; ix < fmd.getAttributeCount(); ix++) {
			Attribute currCol = fmd.getAttribute(ix);
			// generate col element-cons for each col

			int nullableFlag;
			if (currCol.getType().getNullable())
				nullableFlag = 1;
			else
				nullableFlag = 0;

			JdbcType colJdbcType = currCol.getType();
			String xsAttrValue = null;
			FunctionCall fnCol = null;
			Expression fnColNode = null;
			// Columns whose JDBC code is 4000 take their node from the xmlcol call as is. Every
			// other column wraps a col call in a text node, passing the nullable flag (1 or 0) and
			// the mapped atomic type code.
			if (colJdbcType.getCode() != 4000) {
				xsAttrValue = Integer.toString(SqlUtil.MapJDBC2AtomicType(currCol.getType().getCode()));
				fnCol = FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_COL),
						tom_cons_list_ExpressionList(tom_make_DeclVarName(forVar), tom_cons_list_ExpressionList(tom_make_LiteralString(currCol.getName()), tom_cons_list_ExpressionList(
								tom_make_LiteralInteger(Integer.toString(nullableFlag)), tom_cons_list_ExpressionList(tom_make_LiteralInteger(xsAttrValue), tom_empty_list_ExpressionList())))));
				fnColNode = tom_make_CompTextConstructor(fnCol);
			} else {
				fnCol = FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_XMLCOL), tom_cons_list_ExpressionList(tom_make_DeclVarName(forVar),
						tom_cons_list_ExpressionList(tom_make_LiteralString(currCol.getName()), tom_empty_list_ExpressionList())));
				fnColNode = fnCol;
			}

			StringBuffer schemaTypeAttr = new StringBuffer();
			// The schema type value is the namespace, a comma and the type name, e.g. "urn:t" and
			// "EmpType" give "urn:t,EmpType". An unset namespace gives ",EmpType".
			schemaTypeAttr.append(typesNSURI).append(",").append(currCol.getXmlTypeName());
			Expression typeAttr = tom_make_CompAttrConstructor(SqlConstants.QN_SCHEMATYPE.cloneExpression(), tom_make_LiteralString(schemaTypeAttr.toString()));

			Expression currColElemCons = null;
			currColElemCons = tom_make_CompElemConstructor(tom_make_QName(null, currCol.getXmlName(), colNSURI), tom_make_Expr(tom_cons_list_ExpressionList(typeAttr, tom_cons_list_ExpressionList(
					fnColNode, tom_empty_list_ExpressionList()))));
			((CompElemConstructor) currColElemCons).setNsContext(new HashMap());
			colExprList.add(currColElemCons);
		}

		StringBuffer schemaTypeAttr = new StringBuffer();
		schemaTypeAttr.append(typesNSURI).append(",").append(fmd.getXMLRowTypeName());
		// Inserted at index 0 so the row's type attribute comes before the column elements that
		// were already added.
		colExprList.add(0, tom_make_CompAttrConstructor(SqlConstants.QN_SCHEMATYPE.cloneExpression(), tom_make_LiteralString(schemaTypeAttr.toString())));

		Expression rowWrapper = null;
		// In forest mode each row element is named after the table and the rows go straight into
		// the document. Otherwise rows are named "row" and are wrapped in one table-named element
		// that carries its own type attribute.
		if (forest) {
			rowWrapper = tom_make_CompElemConstructor(tom_make_QName(null, fmd.getXMLName(), fnNSURI), tom_make_Expr(colExprList));
		} else {
			rowWrapper = tom_make_CompElemConstructor(tom_make_QName(null, "row", fnNSURI), tom_make_Expr(colExprList));
		}
		((CompElemConstructor) rowWrapper).setNsContext(new HashMap());

		FLWORExpr flwor = (FLWORExpr) tom_make_FLWORExpr(tom_cons_list_ExpressionList(forVar, tom_empty_list_ExpressionList()), null, null, rowWrapper);

		int ascending = OrderSpec.ASCENDING;
		int emptyOrder = -1;

		// in ordered mode the rows are ordered by the row key
		if ((staticContext.getMainModule() != null) && staticContext.getMainModule().getOrderingMode() == OrderingModeDecl.ORDERED) {
			OrderByClause obc = (OrderByClause) tom_make_OrderByClause(0, tom_cons_list_ExpressionList(tom_make_OrderSpec(tom_make_SaKeyVal(forVar.createVarName()), ascending, emptyOrder,
					null), tom_empty_list_ExpressionList()));
			flwor.setOrderByClause(obc);
		}

		Expression docContent = null;

		if (forest) {
			docContent = flwor;
		} else {
			schemaTypeAttr = new StringBuffer();
			schemaTypeAttr.append(typesNSURI).append(",").append(fmd.getXMLTypeName());
			Expression typeAttr = tom_make_CompAttrConstructor(SqlConstants.QN_SCHEMATYPE.cloneExpression(), tom_make_LiteralString(schemaTypeAttr.toString()));

			docContent = tom_make_CompElemConstructor(tom_make_QName(null, fmd.getXMLName(), fnNSURI), tom_make_Expr(tom_cons_list_ExpressionList(typeAttr, tom_cons_list_ExpressionList(flwor,
					tom_empty_list_ExpressionList()))));
			((CompElemConstructor) docContent).setNsContext(new HashMap());
		}

		Expression inlinedFc = tom_make_CompDocConstructor(docContent);

		return inlinedFc;
	}

	private Expression normalizeUserDefFunctionCall(FunctionCall fc) throws XQueryException {
		return evalFunctionCall(fc);
	}

	/**
	 * Arguments are rewritten in place in the list of the original call. result is set to fc only
	 * to report that something changed.
	 */
	private Expression evalFunctionCall(FunctionCall fc) throws XQueryException {
		Expression result = null;
		ExpressionList args = fc.getArguments();
		boolean builtIn = (fc.getBuiltInFunction() != -1);
		FunctionDecl[] fd = fc.getFunctionDeclarations();
		assert (fd != null) && (fd.length > 0);
		Expression body = null;
		ExpressionList params = null;
		Expression resultType = null;
		// without a declared result type the result is item()*, a sequence
		boolean resultIsSequence = true;

		// With several declarations, the one whose arity matches the arguments is used.
		if (fd.length != 1) {
			for (int fdIx = 0; fdIx < fd.length; fdIx++) {
				if (fd[fdIx].getParameters().size() == args.size()) {
					params = fd[fdIx].getParameters();
					if (fd[fdIx].getResultType() != null) {
						resultType = fd[fdIx].getResultType().getItemType();
						resultIsSequence = (fd[fdIx].getResultType().getOccurrenceIndicator() == SequenceType.ZERO_OR_MORE)
								|| (fd[fdIx].getResultType().getOccurrenceIndicator() == SequenceType.ONE_OR_MORE);
					}
					body = fd[fdIx].getBody();

					break;
				} else {
					// no declaration matches the arity
					if (fdIx == fd.length - 1) {
						return null;
					}
				}
			}
		} else {
			params = fd[0].getParameters();

			if (fd[0].getResultType() != null) {
				resultType = fd[0].getResultType().getItemType();
				resultIsSequence = (fd[0].getResultType().getOccurrenceIndicator() == SequenceType.ZERO_OR_MORE)
						|| (fd[0].getResultType().getOccurrenceIndicator() == SequenceType.ONE_OR_MORE);
			}
			body = fd[0].getBody();
		}

		if (args != null) {
			assert args.size() == params.size();
			ExpressionIterator paramIt = params.listIterator();
			int paramIx = 0;
			while (paramIt.hasNext()) {
				Param currParam = (Param) paramIt.next();
				boolean isSequence = ((currParam.getTypeDeclaration().getOccurrenceIndicator() == SequenceType.ZERO_OR_MORE) || (currParam.getTypeDeclaration()
						.getOccurrenceIndicator() == SequenceType.ONE_OR_MORE));
				Expression itemType = currParam.getTypeDeclaration().getItemType();
				switch (fc.getBuiltInFunction()) {
				case BuiltInFunctions.FN_ABS:
				case BuiltInFunctions.FN_CEILING:
				case BuiltInFunctions.FN_FLOOR:
				case BuiltInFunctions.FN_ROUND:
				case BuiltInFunctions.FN_ROUND_HALF_TO_EVEN:
					// the first argument of these functions is converted to xs:double
					if (paramIx == 0)
						itemType = new AtomicType(new QName("xs", "double", "http://www.w3.org/2001/XMLSchema"));
					break;
				default:
					break;
				}
				Expression arg = args.get(paramIx);
				Expression removedOrderBy = null;
				if (builtIn) { // only remove orderby from builtin function arguments
					removedOrderBy = nvu.removeOrderBy(arg);
				}

				Expression convertedArg = convertFunctionCallExpr((removedOrderBy == null) ? arg : removedOrderBy, itemType, isSequence);
				if ((removedOrderBy != null) || (convertedArg != null)) {
					args.set(paramIx, (convertedArg != null) ? convertedArg : removedOrderBy);
					result = fc;
				}
				paramIx++;
			}
		}

		if (body != null) {
			Expression inlinedFc = inlineFunctionCall(fc);

			if (inlinedFc != null) {
				Expression convertedRetExpr = convertFunctionCallExpr(inlinedFc, resultType, resultIsSequence);
				result = (convertedRetExpr != null) ? convertedRetExpr : inlinedFc;

				// A single result is bound by a let variable typed with the declared result type,
				// so that type is applied to the inlined body.
				if (!resultIsSequence) {
					// bind the single result in a let clause typed with the declared result type
					String varName = vng.newVarName();
					VarDecl flwrVd = (VarDecl) tom_make_LetVar(tom_make_QName(null, varName, null), result);
					flwrVd.setTypeDeclaration((SequenceType) fd[0].getResultType().cloneExpression());
					Expression funcBodyFlwor = tom_make_FLWORExpr(tom_cons_list_ExpressionList(flwrVd, tom_empty_list_ExpressionList()), null, null, flwrVd.createVarName());

					result = funcBodyFlwor;
				}
			}
		}

		return result;
	}

	/**
	 * Converts only to atomic types other than xs:untypedAtomic and ellefen:sqlrow. It returns null
	 * when no conversion is made.
	 */
	private Expression convertFunctionCallExpr(Expression src, Expression trgtType, boolean isSequence) throws XQueryException {
		Expression convertedExpr = null;
		if ((trgtType != null) && (trgtType.getExpressionKind() == Expression.ATOMIC_TYPE)) {
			AtomicType t = (AtomicType) trgtType;
			if (!((t.getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")) && (t.getName().getLocalPart().equals("untypedAtomic")))) {
				if (!((t.getName().getNamespaceURI().equals("http://www.datadirect.com/xquery")) && (t.getName().getLocalPart().equals("sqlrow")))) {
					convertedExpr = nvu.atomizeAllAndCastUntypedAtomic(src, (AtomicType) trgtType, isSequence, true);
				}
			}
		}

		return convertedExpr;
	}

    /*
     * Normalizes built-in function calls. Each eval method returns a replacement expression, the same
     * call changed in place, or null when it has no rewrite to offer.
     */
    /**
     * Shared rewrite for aggregate-style calls on the first argument. The argument is atomized,
     * untyped atomic values are optionally cast to untypedAtomicType, and FLWOR expressions are
     * expanded. A bounded atomic or empty argument replaces the whole call. A changed argument is
     * stored back into fc. Null means nothing changed.
     */
    private Expression evalAgg(FunctionCall fc, AtomicType untypedAtomicType, boolean dupAllowed) throws XQueryException {
        ExpressionList args = fc.getArguments();

        Expression arg = args.get(0);
        Expression atomArg = atomizeExpression(arg, true);
        if (untypedAtomicType != null) {
            if (atomArg == null) {
                atomArg = nvu.atomizeAllAndCastUntypedAtomic(arg, untypedAtomicType, true, false);
            } else {
                Expression castArg = nvu.atomizeAllAndCastUntypedAtomic(atomArg, untypedAtomicType, true, false);
                if (castArg != null) {
                    atomArg = castArg;
                }
            }
        }

        ExpressionList expArgs = new DefaultExpressionList();
        boolean changed = false;
        if (atomArg == null) {
            changed = expandFLWORExpr(arg, expArgs, dupAllowed);
        } else {
            // Atomization already rewrote the argument, so the call counts as changed whatever the
            // expansion reports.
            changed = true;
            expandFLWORExpr(atomArg, expArgs, dupAllowed);
        }
        if (changed) {
            // An expansion to zero items leaves arg as it was.
            if (expArgs.size() > 1) {
                arg = tom_make_Expr(expArgs);
            } else if (expArgs.size() == 1) {
                arg = expArgs.get(0);
            }
        }
        int argQuantifier = nvu.exprQuantifier(arg);

        // An argument with a bounded quantifier that is atomic or empty is returned in place of
        // the call, so the aggregate disappears.
        if (!Quantifier.unbounded(argQuantifier) && (nvu.isAtomic(arg) || isEmpty(arg))) {
            return arg;
         } else if (changed) {
            args.set(0, arg);
            assert CheckParentsVisitor.checkExpression(fc);
            return fc;
         } else {
            return null;
         }
    }

    /**
     * Untyped atomic inputs are cast to xs:double, and duplicates are not allowed when expanding.
     */
    private Expression evalAvg(FunctionCall fc) throws XQueryException {
        return evalAgg(
                fc,
                 new AtomicType(new QName("xs", "double", "http://www.w3.org/2001/XMLSchema")),
                false);
     }
    private Expression evalBoolean(FunctionCall fc) throws XQueryException {
        Expression arg = fc.getArguments().get(0);

         boolean treatEmpty = isNullSensitiveFnBoolean(fc);
        Expression ebv = effectiveBoolean(arg, true, treatEmpty);

        return ebv;
    }

    /**
     * If either argument is the empty sequence, the result is the empty sequence without
     * evaluating the other. Otherwise the generic function-call path handles it.
     */
    private Expression evalCompare(FunctionCall fc) throws XQueryException {
        assert fc.getArguments().size() == 2;
        Expression a1 = fc.getArguments().get(0);
        Expression a2 = fc.getArguments().get(1);

        if (a1 instanceof Expression) {
            Expression arg1Match = a1;
            if (a2 instanceof Expression) {
                Expression arg2Match = a2;
                if (tom_is_fun_sym_EmptyExpr(arg1Match)) {
                    boolean antiConstraintsOk = true;
                    if (antiConstraintsOk) {
                        return tom_make_EmptyExpr();
                    }
                }

                if (tom_is_fun_sym_EmptyExpr(arg2Match)) {
                    boolean antiConstraintsOk = true;
                    if (antiConstraintsOk) {
                        return tom_make_EmptyExpr();
                    }

                }

            }
        }
        return evalFunctionCall(fc);
    }
    /**
     * Only a single string-literal argument is inlined; any other form gives null. The first call
     * for a name caches the collection and returns a clone. The second call hands out the cached
     * expression itself and sets the flag. Every later call gets a unique clone, so no two uses
     * share one tree.
     */
    private Expression evalCollection(FunctionCall fc) throws XQueryException {
        if (fc.getArguments().size() != 1) {
            assert false;
            return null;
        }
        Expression collectionArg = fc.getArguments().get(0);
        // 79: literal expression
        if (collectionArg.getExpressionKind() == Expression.LITERAL && ((Literal)collectionArg).isString()) {
            String collection = ((Literal)collectionArg).getCharacters();
            InlinedCollection cachedCollection = (InlinedCollection)inlinedCollectionMap.get(collection);
            if (cachedCollection != null) {
                if (!cachedCollection.isMainFLWVarCloneNecessary()) {
                    cachedCollection.setMainFLWORVarCloneNecessary(true);
                    return cachedCollection.getInlinedCollection();
                } else {
                    return cloneAndMakeUnique(cachedCollection.getInlinedCollection());
                }
            } else {
                cachedCollection = new InlinedCollection(fc, this);
                inlinedCollectionMap.put(collection, cachedCollection);
                inlinedCollectionMapBySchemaType.put(cachedCollection.getMetadataTypeName(), cachedCollection);
                return cachedCollection.getInlinedCollection().cloneExpression();
            }
        }
        assert false;
        return null;
    }

    /**
     * Rewrites count(...) into simpler forms. The argument is first expanded in place; expArgs
     * records that, so the unchanged branches can still report the call as changed.
     */
    private Expression evalCount(FunctionCall fc) throws XQueryException {
        boolean expArgs = false;
        ExpressionList ea = new DefaultExpressionList();
         if (expandFLWORExpr(fc.getArguments().get(0), ea, false)) {
            expArgs = true;
            if (ea.size() == 1) {
                fc.getArguments().set(0, ea.get(0));
             } else {
                fc.getArguments().set(0, tom_make_Expr(ea));
             }
        }

        ExpressionList args = fc.getArguments();
        assert args.size() == 1;
        Expression arg = args.get(0);

        if (arg instanceof Expression) {
            Expression argMatch = arg;
            if (tom_is_fun_sym_FLWORExpr(argMatch)) {
                ExpressionList varsMatch = tom_get_slot_FLWORExpr_vars(argMatch);
                tom_get_slot_FLWORExpr_whereExpr(argMatch);
                tom_get_slot_FLWORExpr_orderby(argMatch);
                Expression matchReturnExpr = tom_get_slot_FLWORExpr_returnExpr(argMatch);
                if (tom_is_fun_sym_ExpressionList(varsMatch)) {
                    ExpressionList flwrVars = varsMatch;
                    Expression flwrRet = matchReturnExpr;

                    boolean antiConstraintsOk = true;
                    Expression flwr = argMatch;
                    if (antiConstraintsOk) {
                        FLWORExpr flwor = (FLWORExpr)flwr;
                        // Judging by the results built here, quantifier 0 means exactly one item
                        // and 1 means at most one. At most one item gives the exists test instead
                        // of a count.
                        if (nvu.exprQuantifier(arg) == Quantifier.ZERO_OR_ONE) {
                            return tom_make_IfExpr(tom_make_FnExists(arg), tom_make_LiteralInteger("1"), tom_make_LiteralInteger("0"));
                        }
                        int flwrQ = nvu.exprQuantifier(flwrRet);
                        // One item per iteration: the count equals the number of iterations. The
                        // return becomes literal 1, and order by is dropped because order does not
                        // affect a count. The type is reset, and the FLWOR is marked for
                        // normalization again.
                        if (flwrQ == Quantifier.ONE) {
                            // A literal return has already been rewritten this way, so nothing
                            // more is done; this stops the rewrite from repeating.
                            if (flwrRet.getExpressionKind() == Expression.LITERAL) {
                                return expArgs ? fc : null;
                             }
                            flwor.setReturnExpression(tom_make_LiteralInteger("1"));
                            flwor.setOrderByClause(null);
                            flwor.setXQType(null);
                            flwor.setTryNormalization(true);
                            return fc;
                        } else if (flwrRet.getExpressionKind() != Expression.EXPR && flwrRet.getExpressionKind() != Expression.FLWOR_EXPR) {
                            // count the items of the return expression through an extra for variable
                            String vn = vng.newVarName();
                            // Example: count(for $x in X return $x/a) becomes count(for $x in X,
                            // $v in $x/a return 1), which yields one 1 per returned item.
                            flwor.setOrderByClause(null);
                            Expression for4FlwrRet = tom_make_ForVar(tom_make_QName(null, vn, null), flwrRet);
                            flwrVars.add(for4FlwrRet);
                            flwor.setReturnExpression(tom_make_LiteralInteger("1"));
                            flwor.setXQType(null);
                            flwor.setTryNormalization(true);
                            return fc;
                        } else {
                            return expArgs ? fc : null;
                        }
                    }
                }
            }
            if (tom_is_fun_sym_Expr(argMatch)) {
                ExpressionList tom_el = tom_get_slot_Expr_sequence(argMatch);

                boolean antiConstraintsOk = true;
                if (antiConstraintsOk) {
                    if (tom_el != null && tom_el.size() != 0) {
                        // A sequence of one item is unwrapped and counted directly.
                        if (tom_el.size() == 1) {
                            fc.setArguments(tom_cons_list_ExpressionList(tom_el.get(0), tom_empty_list_ExpressionList()));
                            return fc;
                        }
                        // sum of the counts of every sequence item
                        Expression addAllCount = null;
                        if (tom_el instanceof ExpressionList) {
                            if (tom_is_fun_sym_ExpressionList(tom_el)) {
                                ExpressionList cursor = tom_el;
                                while (!tom_is_empty_ExpressionList_jtExpressionList(cursor)) {
                                    Expression tom_expr = tom_get_head_ExpressionList_jtExpressionList(cursor);
                                    cursor = tom_get_tail_ExpressionList_jtExpressionList(cursor);
                                    boolean itemAntiConstraintsOk = true;

                                    if (itemAntiConstraintsOk) {
                                        if (addAllCount == null) {
                                            addAllCount = tom_make_FnCount(tom_expr);
                                        } else {
                                            int plus = AdditiveExpr.PLUS;
                                            Expression newCount = tom_make_FnCount(tom_expr);
                                            addAllCount = tom_make_AdditiveExpr(addAllCount, plus, newCount);
                                        }
                                    }
                                }
                            }
                        }
                        return addAllCount;
                    }
                    // count of the empty sequence is 0.
                    return tom_make_LiteralInteger("0");
                }
            }
            boolean antiConstraintsOk = true;
            if (antiConstraintsOk) {

                if (nvu.exprQuantifier(arg) == Quantifier.ONE) {
                     return tom_make_LiteralInteger("1");
                } else if (nvu.exprQuantifier(arg) == Quantifier.ZERO_OR_ONE) {
                     return tom_make_IfExpr(tom_make_FnExists(arg), tom_make_LiteralInteger("1"), tom_make_LiteralInteger("0"));
                } else {
                    // Any other multi-item argument becomes count(for $v in arg return 1).
                    String vn = vng.newVarName();
                    fc.getArguments().set(0,
                            tom_make_FLWORExpr(
                                tom_cons_list_ExpressionList(tom_make_ForVar(tom_make_QName(null, vn, null), arg), tom_empty_list_ExpressionList()),
                                null,
                                null,
                                tom_make_LiteralInteger("1")));
                    return fc;
                 }
            }
        }
        assert false;
        return null;
    }
    /**
     * An atomic or empty argument is already its own data value. Otherwise atomization is tried,
     * and null means it could not be done.
     */
    private Expression evalData(FunctionCall fc, boolean supportSequence) throws XQueryException {
        Expression arg = fc.getArguments().get(0);
        if (nvu.isAtomic(arg) || isEmpty(arg)) {
            return arg;
        } else {
            Expression ae = atomizeExpression(arg, supportSequence);
            return ae != null ? ae : null;
        }
    }
    private Expression evalDoc(FunctionCall fc) throws XQueryException {
        if (!extractorPragma.enableFnDoc())
            return null;

        return nvu.fnDoc(staticContext, fc);
    }

     private Expression evalDistinctValues(FunctionCall fc) throws XQueryException {

         ExpressionList args = fc.getArguments();
        assert args.size() == 1;
        Expression arg = args.get(0);

        if (isEmpty(arg))
            return tom_make_EmptyExpr();
        AtomicType targettype = null;
		// If the argument can be untyped atomic, it is cast to xs:string before the values are
		// compared.
		boolean xmlType = this.nvu.canBeXdtUntypedAtomic(fc);
		if (xmlType) {
			targettype = new AtomicType(new QName("xs", "string", "http://www.w3.org/2001/XMLSchema"));
		 }
         boolean changed = false;
        Expression eval = evalAgg(fc, targettype, true);
        if (eval != null) {
            // If evalAgg returned anything other than a built-in call with id 50105, that result
            // is final. Otherwise normalization continues on the returned call, which is marked
            // for another normalization pass.
            if (!NormalizeVisitorUtil.isBuiltinFunctionCall(eval, BuiltInFunctions.FN_DISTINCT_VALUES)) {
                return eval;
             }
            changed = true;
            fc = (FunctionCall) eval;
            fc.setTryNormalization(true);
         }
        args = fc.getArguments();
        assert args.size() == 1;
        arg = args.get(0);

         int argQuantifier = this.nvu.exprQuantifier(arg);
        boolean atomic = this.nvu.isAtomic(arg);

        // A single value cannot contain duplicates, so an atomic argument replaces the call.
        if (argQuantifier == Quantifier.ONE || argQuantifier == Quantifier.ZERO_OR_ONE) {
            return atomic ? arg : null;
        } else {
            boolean allHandled = true;
            ExpressionList numericArgs = new DefaultExpressionList();
            Map otherArgs = new HashMap();
            if (arg instanceof Expression) {
                Expression argMatch = arg;
                if (tom_is_fun_sym_Expr(argMatch)) {
                    ExpressionList tom_el = tom_get_slot_Expr_sequence(argMatch);

                    boolean antiConstraintsOk = true;
                    if (antiConstraintsOk) {
                        // group the sequence items by numeric and by built-in base type
                        obtainList: {
                            if (tom_el instanceof ExpressionList) {
                                if (tom_is_fun_sym_ExpressionList(tom_el)) {
                                    ExpressionList cursor = tom_el;
                                    while (!tom_is_empty_ExpressionList_jtExpressionList(cursor)) {
                                        Expression tom_curr = tom_get_head_ExpressionList_jtExpressionList(cursor);
                                        cursor = tom_get_tail_ExpressionList_jtExpressionList(cursor);
                                        boolean itemAntiConstraintsOk = true;

                                        if (itemAntiConstraintsOk) {
                                            if (this.nvu.isNumeric(tom_curr)) {
                                                numericArgs.add(tom_curr);
                                             } else {
                                                XQType currType = this.nvu.getExprType(tom_curr);
                                                int bit = this.nvu.getBaseBuiltInTypeId(currType);
                                                if (currType == null || !currType.isAtomic() || currType.isSequence() || currType.isUnion()) {
                                                    allHandled = false;
                                                    break obtainList;
                                                 }
                                                assert this.nvu.isSimpleAtomic(bit);
                                                // type id 1 is grouped with type id 2
                                                if (bit == BuiltInType.XDT_UNTYPEDATOMIC) bit = BuiltInType.XS_STRING;
                                                Integer bitInteger = new Integer(bit);
                                                ExpressionList tl = (ExpressionList) otherArgs.get(new Integer(bit));
                                                if (tl == null) {
                                                    tl = new DefaultExpressionList();
                                                    otherArgs.put(bitInteger, tl);
                                                 }
                                                tl.add(tom_curr);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The split happens only when there is more than one group. Example:
                        // distinct-values((1, 2.0, "a", "a")) becomes (distinct-values((1, 2.0)),
                        // distinct-values(("a", "a"))).
                        if (allHandled &&
                            (((numericArgs.size() > 0) && (otherArgs.size() > 0)) || otherArgs.size() > 1)) {
                            ExpressionList distValList = new DefaultExpressionList();
                            Expr expr = (Expr) tom_make_Expr(distValList);

                            if (numericArgs.size() == 1) {
                                distValList.add(tom_make_FnDistinctValues(numericArgs.get(0)));
                            } else if (numericArgs.size() > 1) {
                                distValList.add(tom_make_FnDistinctValues(tom_make_Expr(numericArgs)));
                            }
                            // The numeric group comes first, and the other groups follow in
                            // HashMap order. The result order therefore does not follow the input
                            // order.
                            Iterator it = otherArgs.values().iterator();
                            while (it.hasNext()) {
                                ExpressionList oa = (ExpressionList)it.next();
                                if (oa.size() == 1) {
                                    distValList.add(tom_make_FnDistinctValues(oa.get(0)));
                                 } else if (oa.size() > 1) {
                                    distValList.add(tom_make_FnDistinctValues(tom_make_Expr(oa)));
                                 }
                            }
                            return expr;
                        }
                    }
                }
            }
            // The wrapper built below puts this call directly inside a variable declaration, so
            // this shape check stops the call being wrapped again on a later pass.
            Expression dvP1 = fc.getParent();
            Expression dvP2 = dvP1 != null ? dvP1.getParent() : null;
            if (dvP1 != null && dvP2 != null) {
                if (dvP1.getExpressionKind() == Expression.VAR_DECL
                    && ((dvP2.getExpressionKind() == Expression.FLWOR_EXPR && ((VarDecl)dvP1).isFor())
                        || dvP2.getExpressionKind() == Expression.QUANTIFIED_EXPR)) {
                    return (changed) ? fc : null;
                 }
             }
            // Wraps the call as for $v in distinct-values(...) return $v, with the returned
            // variable reference bound to its declaration.
            String vn = vng.newVarName();
            int forVar = VarDecl.FOR;
            VarDecl flworVar = (VarDecl)tom_make_VarDecl(forVar, tom_make_QName(null, vn, null), null, fc);

            VarName flworRet = flworVar.createVarName();
            flworRet.setVariableDeclaration(flworVar);
            return
                tom_make_FLWORExpr(
                    tom_cons_list_ExpressionList(flworVar, tom_empty_list_ExpressionList()),
                    null,
                    null,
                    flworRet);
         }
    }
    /**
     * empty(x) is rewritten as not(exists(x)).
     */
    private Expression evalEmpty(FunctionCall fc) throws XQueryException {
        assert fc.hasArguments() && fc.getArguments().size() == 1;
        Expression arg = fc.getArguments().get(0);
        return tom_make_FnNot(tom_make_FnExists(arg));
    }

    private boolean isTopLevelText(CompTextConstructor ct) {
        Expression curr = ct;
        if (ct.getNormalizationContext() != null) {
            // The walk starts from the expression that this text constructor was normalized from,
            // not from the constructor itself.
            curr = ((ExprId) ct.getNormalizationContext()).getExpression();
        }

        // The nearest matching ancestor decides the answer: an enclosing element or document
        // constructor makes the text non-top-level, while SaI2av or SaI2n ends the search as
        // top-level. Reaching the root with neither also counts as top-level.
        while (curr != null) {
            if (tom_is_fun_sym_CompElemConstructor(curr)) {
                return false;
            }
            if (tom_is_fun_sym_CompDocConstructor(curr)) {
                return false;
            }
            if (tom_is_fun_sym_SaI2av(curr)) {
                return true;
            }
            if (tom_is_fun_sym_SaI2n(curr)) {
                return true;
            }
            curr = curr.getParent();
        }
        return true;
    }

    /**
     *  Evaluate max functions on sequences
     *  returns max value from a sequence
     */
    private Expression evalMax(FunctionCall fc) throws XQueryException {
        // The target type is xs:double for both max and min.
        return evalAgg(fc,new AtomicType(new QName("xs", "double","http://www.w3.org/2001/XMLSchema") ),true);
    }
     /**
     *  Evaluate min functions on sequences
     *  returns min value from a sequence
     */
    private Expression evalMin(FunctionCall fc) throws XQueryException {
       return  evalAgg(fc,new AtomicType(new QName("xs", "double","http://www.w3.org/2001/XMLSchema") ),true);
    }

    private Expression evalNamespaceURI(FunctionCall fc) throws XQueryException {
        ExpressionList fcArgs = fc.getArguments();
        //namespace-uri() is location dependent
        if (fcArgs == null || fcArgs.size() == 0) {
            return null;
        } else {
            // Pushing the whole call into an SaXmlQuery is tried first. Only if that fails is the
            // URI worked out from node-name().
            Expression r= nvu.pushInSaXmlQuery(fc, false);
            if (r != null) {
                return tom_make_XsString(r);
            }

            Expression nodeExpr = fcArgs.get(0);

            // Building the node-name() wrapper below can reparent nodeExpr, so the original parent
            // is kept and put back only when no rule matches; a branch that returns keeps the
            // rewritten tree.
            Expression origParent = nodeExpr.getParent();
            Expression nodeName = evalNodeName(
                    (FunctionCall) tom_make_FnNodeName(nodeExpr));

            if (nodeName != null) {
                if (tom_is_fun_sym_Literal(nodeName)) {
                    // node-name() will return the empty sequence when the context
                    // node is an unnamed node, such as a text node, a comment node,
                    // or a document node, or when the context item is an atomic value.
                    return tom_make_CompTextConstructor(tom_make_EmptyExpr());
                }
                if (tom_is_fun_sym_EmptyExpr(nodeName)) {
                    return tom_make_CompTextConstructor(tom_make_EmptyExpr());
                }
                if (tom_is_fun_sym_FnQName(nodeName)) {
                    Expression uri = tom_get_slot_FnQName_arg1(nodeName);
                    if (tom_is_fun_sym_EmptyExpr(uri)) {
                        // The namespace URI is represented
                        // by the empty string instead of the empty sequence.
                        return tom_make_LiteralString("");
                    }
                    return uri;
                }

                if (tom_is_fun_sym_FLWORExpr(nodeName)) {
                    Expression re = tom_get_slot_FLWORExpr_returnExpr(nodeName);
                    if (tom_is_fun_sym_FnQName(re)) {
                        Expression uri = tom_get_slot_FnQName_arg1(re);
                        // The FLWOR from node-name() is changed in place and returned, so its
                        // return clause now yields the URI instead of the QName.
                        FLWORExpr flworArg = (FLWORExpr) nodeName;
                        flworArg.setReturnExpression(uri);
                        return flworArg;
                    }

                    if (isEmpty(re)) {
                        // return the empty sequence
                        return re;
                    }

                    // The return value is not yet a QName. It is wrapped as namespace-uri(element
                    // {re} {}) and the whole FLWOR is passed to the QN_I2AV function, which is
                    // looked up through staticContext.
                    FLWORExpr flworArg = (FLWORExpr) nodeName;
                    flworArg.setReturnExpression(tom_make_FnNamespaceURI(
                                tom_make_CompElemConstructor(re,
                                    tom_make_EmptyExpr())));

                    FunctionCall tmp = FunctionDecl.createFunctionCall(staticContext.
                            getFunction(SqlConstants.QN_I2AV),
                            tom_cons_list_ExpressionList(flworArg,
                                tom_empty_list_ExpressionList()));

                    return tmp;
                }

                if (tom_is_fun_sym_IfExpr(nodeName)) {
                    Expression e1 = tom_get_slot_IfExpr_thenExpression(nodeName);
                    Expression e2 = tom_get_slot_IfExpr_elseExpression(nodeName);
                    IfExpr ifExprArg = (IfExpr) nodeName;

                    // Only when both branches are already QNames can each branch be replaced
                    // directly by its URI. Otherwise each branch is wrapped in its own
                    // namespace-uri call.
                    if (tom_is_fun_sym_FnQName(e1) && tom_is_fun_sym_FnQName(e2)) {
                        Expression uri1 = tom_get_slot_FnQName_arg1(e1);
                        Expression uri2 = tom_get_slot_FnQName_arg1(e2);
                        ifExprArg.setThenExpression(uri1);
                        ifExprArg.setElseExpression(uri2);

                        return ifExprArg;
                    }

                    ifExprArg.setThenExpression(tom_make_FnNamespaceURI(
                                tom_make_CompElemConstructor(e1,
                                    tom_make_EmptyExpr())));

                    ifExprArg.setElseExpression(tom_make_FnNamespaceURI(
                                tom_make_CompElemConstructor(e2,
                                    tom_make_EmptyExpr())));

                    return ifExprArg;
                }

                if (tom_is_fun_sym_Expr(nodeName)) {
                    ExpressionList el = tom_get_slot_Expr_sequence(nodeName);

                    DefaultExpressionList newEl = new DefaultExpressionList();
                    if (el != null && tom_is_fun_sym_ExpressionList(el)) {
                        for (ExpressionList rest = el; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                            Expression curr = tom_get_head_ExpressionList_jtExpressionList(rest);
                            // Null items are dropped, so the new sequence can be shorter than the
                            // original.
                            if (curr == null) {
                                continue;
                            }
                            if (tom_is_fun_sym_FnQName(curr)) {
                                newEl.add(tom_get_slot_FnQName_arg1(curr));
                                continue;
                            }
                            newEl.add(tom_make_FnNamespaceURI(
                                        tom_make_CompElemConstructor(curr,
                                            tom_make_EmptyExpr())));
                        }
                    }
                    return tom_make_Expr(newEl);
                }

                if (tom_is_fun_sym_SaXmlQuery(nodeName)) {
                    // push the namespace-uri call down into the query
                    FunctionCall newFc = NormalizeVisitorUtil.newFc(BuiltInFunctions.FN_NAMESPACE_URI_FROM_QNAME,
                            nodeName);

                    Expression pushed = nvu.pushInSaXmlQuery(newFc,
                            false);
                    if (pushed != null) {
                        return tom_make_XsString(pushed);

                    } else {
                        // With assertions disabled, the unpushed call newFc is returned as the
                        // result.
                        assert false : "should be pushed??";

                        return newFc;
                    }
                }
            }

            // no rule matched: restore the original parent
            nodeExpr.setParent(origParent);
            // A null result tells the caller that this call was not rewritten.
            return null;
        }
    }

    private Expression evalNamespaceURIFromQName(FunctionCall fc) throws XQueryException {
        // expects QName as type
        Expression origParent = fc.getArguments().get(0).getParent();
        // wrap the argument in an element constructor
        Expression enu=evalNamespaceURI((FunctionCall) tom_make_FnNamespaceURI(
                        tom_make_CompElemConstructor(fc.getArguments().
                            get(0),
                            tom_make_EmptyExpr())));
        if (enu == null) {
            // restore old parent
            fc.getArguments().get(0).setParent(origParent);
        }
        return enu;
    }

    private Expression evalName(FunctionCall fc) throws XQueryException {
        ExpressionList fcArgs = fc.getArguments();

        // name() with no argument depends on the context item, so it is left unchanged.
        if (fcArgs == null || fcArgs.size() == 0) {
            return null;
        } else {
            Expression arg = fcArgs.get(0);

            Expression r=nvu.pushInSaXmlQuery(fc, false);

            if(r!=null){
                return tom_make_XsString(r);
            }

            if (arg != null) {
                if (tom_is_fun_sym_CompElemConstructor(arg)) {
                    Expression name = tom_get_slot_CompElemConstructor_name(arg);
                    // The cast requires every name of kind 55 to be a QName, and the one at line
                    // 243 requires kind 77 to be a CompNCName. Any other name is converted to a
                    // string at runtime.
                    if (name.getExpressionKind()==Expression.QNAME) {
                        QName qName = ((QName) name);
                        String local = qName.getLocalPart();
                        String prefix = qName.getPrefix();

                        if (prefix != null &&
                                prefix.length() > 0) {
                            // "\072" is the octal escape for ':', so prefix "xs" and local part
                            // "double" give the string "xs:double".
                            return tom_make_LiteralString(prefix +
                                "\072" +
                                local);
                        } else {
                            return tom_make_LiteralString(local);
                        }
                    } else if (name.getExpressionKind()==Expression.COMP_NCNAME) {
                        CompNCName n = (CompNCName) name;
                        return tom_make_LiteralString(n.getName());
                    } else {
                        return tom_make_XsString(name);
                    }
                }

                if (tom_is_fun_sym_CompAttrConstructor(arg)) {
                    Expression name = tom_get_slot_CompAttrConstructor_name(arg);
                    if (name.getExpressionKind()==Expression.QNAME) {
                        QName qName = ((QName) name);
                        String local = qName.getLocalPart();
                        String prefix = qName.getPrefix();

                        if (prefix != null &&
                                prefix.length() > 0) {
                            return tom_make_LiteralString(prefix +
                                "\072" +
                                local);
                        } else {
                            return tom_make_LiteralString(local);
                        }
                    } else if (name.getExpressionKind()==Expression.COMP_NCNAME) {
                        CompNCName n = (CompNCName) name;
                        return tom_make_LiteralString(n.getName());
                    } else {
                        return tom_make_XsString(name);
                    }
                }

                if (tom_is_fun_sym_CompPIConstructor(arg)) {
                    Expression name = tom_get_slot_CompPIConstructor_target(arg);
                    if (name.getExpressionKind()==Expression.QNAME) {
                        QName qName = ((QName) name);
                        String local = qName.getLocalPart();
                        String prefix = qName.getPrefix();

                        if (prefix != null &&
                                prefix.length() > 0) {
                            return tom_make_LiteralString(prefix +
                                "\072" +
                                local);
                        } else {
                            return tom_make_LiteralString(local);
                        }
                    } else if (name.getExpressionKind()==Expression.COMP_NCNAME) {
                        CompNCName n = (CompNCName) name;
                        return tom_make_LiteralString(n.getName());
                    } else {
                        return tom_make_XsString(name);
                    }
                }

                // Document, text and comment nodes have no name, and an empty argument has none
                // either, so each of these yields the empty string.
                if (tom_is_fun_sym_CompDocConstructor(arg)) {
                    return tom_make_LiteralString("");
                }

                if (tom_is_fun_sym_CompTextConstructor(arg)) {
                    return tom_make_LiteralString("");
                }

                if (tom_is_fun_sym_CompCommentConstructor(arg)) {
                    return tom_make_LiteralString("");
                }

                if (tom_is_fun_sym_EmptyExpr(arg)) {
                    return tom_make_LiteralString("");
                }

                if (tom_is_fun_sym_FLWORExpr(arg)) {
                    Expression ret = tom_get_slot_FLWORExpr_returnExpr(arg);
                    FLWORExpr flworArg = ((FLWORExpr) arg);
                    flworArg.setReturnExpression(tom_make_FnName(ret));
                    // Once the return clause is a name() call, the type recorded for the old
                    // return no longer fits, so it is cleared.
                    flworArg.setXQType(null);

                    return flworArg;
                }

                if (tom_is_fun_sym_IfExpr(arg)) {
                    Expression t = tom_get_slot_IfExpr_thenExpression(arg);
                    Expression e = tom_get_slot_IfExpr_elseExpression(arg);
                    IfExpr ie = ((IfExpr) arg);
                    ie.setThenExpression(tom_make_FnName(t));
                    ie.setElseExpression(tom_make_FnName(e));

                    return ie;
                }

                if (tom_is_fun_sym_Expr(arg)) {
                    ExpressionList el = tom_get_slot_Expr_sequence(arg);

                    DefaultExpressionList newEl = new DefaultExpressionList();
                    if (el != null && tom_is_fun_sym_ExpressionList(el)) {
                        for (ExpressionList rest = el; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                            Expression curr = tom_get_head_ExpressionList_jtExpressionList(rest);
                            newEl.add(tom_make_FnName(curr));
                        }
                    }
                    return tom_make_Expr(newEl);
                }
            }

            // no rule matched
            return null;
        }
    }

    /**
     * Rewrites a node-name call by looking at its single argument. A null result means the call is
     * left as it is; any other result replaces it.
     */
    private Expression evalNodeName(FunctionCall fc) throws XQueryException{        
        ExpressionList fcArgs = fc.getArguments();
        assert(fcArgs.size()==1);
        Expression arg = fcArgs.get(0);
        // A rewrite from pushInSaXmlQuery takes priority over every case below.
        Expression r = nvu.pushInSaXmlQuery(fc, false);
        if(r != null)return r;
        if (arg instanceof Expression) {
            if (tom_is_fun_sym_CompElemConstructor(arg)) {
                Expression  name= tom_get_slot_CompElemConstructor_name(arg);
                
                /* a static QName becomes fn:QName(uri, prefixed local name) */
                if(name.getExpressionKind() == Expression.QNAME){
                    QName qName = (QName)name;
                    String uri = qName.getNamespaceURI();
                    // Null namespace, local part and prefix become "", so the literals below never
                    // hold null.
                    uri = uri == null ? "" : uri;
                    Expression fnQNameArg1 = tom_make_LiteralString(uri);
                    String local = qName.getLocalPart();
                    local = local == null ? "" : local;
                    String prefix = qName.getPrefix();
                    prefix = prefix == null ? "" : prefix;
                    Expression fnQNameArg2 = null;
                    // Prefix "x" with local "a" gives "x:a". An empty prefix gives just "a".
                    if(prefix != null && prefix.length() > 0){
                        fnQNameArg2 = tom_make_LiteralString(prefix + ":" + local);
                    }else{
                        fnQNameArg2 = tom_make_LiteralString(local);
                    }
                    return tom_make_FnQName(fnQNameArg1, fnQNameArg2);
                }
                
                if(name.getExpressionKind() == Expression.FUNCTION_CALL){
                    if(tom_is_fun_sym_FnQName(name)){
                        return name;
                    }
                    
                    if(tom_is_fun_sym_XsQName(name)){
                        Expression  qne= tom_get_slot_XsQName_arg(name);
                        if(tom_is_fun_sym_LiteralString(qne)){
                            String  qn= tom_get_slot_LiteralString_value(qne);
                            String prefix = null;
                            String uri = null;
                            // Only a colon after the first character counts as a prefix, so ":a"
                            // is handled as unprefixed.
                            final int ix = qn.indexOf(':');
                            if(ix > 0){
                                prefix =  qn.substring(0, ix);
                                uri = resolvePrefix(((FunctionCall) name).getNsContext() , prefix);
                                assert(uri != null);
                                // The original literal is reused as the second argument. Only the
                                // URI is resolved.
                                return tom_make_FnQName(tom_make_LiteralString(uri), qne);
                            }else{
                                prefix = null;
                                // With no prefix, resolvePrefix is called with null. Both branches
                                // build the same shape of call.
                                uri = resolvePrefix(((FunctionCall) name).getNsContext() , prefix);
                                assert(uri != null);
                                return tom_make_FnQName(tom_make_LiteralString(uri), qne);
                            }    
                        }
                    }
                    
                    /* push the node-name call into the return clause of the query that computes the name */
                    if(tom_is_fun_sym_SaXmlQuery(name)){
                        Expression  xmlQuery= tom_get_slot_SaXmlQuery_arg1(name);
                        FLWORExpr xmlqueryArg = (FLWORExpr)xmlQuery;
                        // The constructor drops its content and takes the query's old return
                        // expression as its name. The node-name call then becomes the new return.
                        // The query replaces the name call's first argument, so the name call
                        // returned below wraps the whole query.
                        switch(arg.getExpressionKind()){
                            case Expression.COMP_ATTR_CONSTRUCTOR : 
                                ((CompAttrConstructor)arg).setExpression(null);
                                ((CompAttrConstructor)arg).setName(xmlqueryArg.getReturnExpression());
                                break;                                                                                  
                            case Expression.COMP_ELEM_CONSTRUCTOR:
                                ((CompElemConstructor)arg).setExpression(null);
                                ((CompElemConstructor)arg).setName(xmlqueryArg.getReturnExpression());
                                break;
                            default:assert(false);
                                break;
                        }
                        fcArgs.set(0, arg);
                        xmlqueryArg.setReturnExpression(fc);
                        ((FunctionCall) name).getArguments().set(0, xmlqueryArg);
                        return name;
                    }
                }

                // These name kinds, and an empty sequence, are returned unchanged in place of the
                // call.
                if(name.getExpressionKind() == Expression.IF_EXPR){
                    return name;
                }
                
                if(name.getExpressionKind() == Expression.FLWOR_EXPR){
                    return name;
                }
                
                if(name.getExpressionKind() == Expression.EXPR && ((Expr)name).isEmpty()){
                    return name;
                }
                // Any other name kind leaves the call unevaluated.
                return null;
            }
            // Same rules as the element case above.
            if (tom_is_fun_sym_CompAttrConstructor(arg)) {
                Expression  name= tom_get_slot_CompAttrConstructor_name(arg);
                
                /* a static QName becomes fn:QName(uri, prefixed local name) */
                if(name.getExpressionKind() == Expression.QNAME){
                    QName qName = (QName)name;
                    String uri = qName.getNamespaceURI();
                    uri = uri == null ? "" : uri;
                    Expression fnQNameArg1 = tom_make_LiteralString(uri);
                    String local = qName.getLocalPart();
                    local = local == null ? "" : local;
                    String prefix = qName.getPrefix();
                    prefix = prefix == null ? "" : prefix;
                    Expression fnQNameArg2 = null;
                    if(prefix != null && prefix.length() > 0){
                        fnQNameArg2 = tom_make_LiteralString(prefix + ":" + local);
                    }else{
                        fnQNameArg2 = tom_make_LiteralString(local);
                    }
                    return tom_make_FnQName(fnQNameArg1, fnQNameArg2);
                }
                
                if(name.getExpressionKind() == Expression.FUNCTION_CALL){
                    if(tom_is_fun_sym_FnQName(name)){
                        return name;
                    }
                    
                    if(tom_is_fun_sym_XsQName(name)){
                        Expression  qne= tom_get_slot_XsQName_arg(name);
                        if(tom_is_fun_sym_LiteralString(qne)){
                            String  qn= tom_get_slot_LiteralString_value(qne);
                            String prefix = null;
                            String uri = null;
                            final int ix = qn.indexOf(':');
                            if(ix > 0){
                                prefix =  qn.substring(0, ix);
                                uri = resolvePrefix(((FunctionCall) name).getNsContext() , prefix);
                                assert(uri != null);
                                return tom_make_FnQName(tom_make_LiteralString(uri), qne);
                            }else{
                                prefix = null;
                                uri = resolvePrefix(((FunctionCall) name).getNsContext() , prefix);
                                assert(uri != null);
                                return tom_make_FnQName(tom_make_LiteralString(uri), qne);
                            }    
                        }
                    }
                    
                    /* push the node-name call into the return clause of the query that computes the name */
                    if(tom_is_fun_sym_SaXmlQuery(name)){
                        Expression  xmlQuery= tom_get_slot_SaXmlQuery_arg1(name);
                        FLWORExpr xmlqueryArg = (FLWORExpr)xmlQuery;
                        switch(arg.getExpressionKind()){
                            case Expression.COMP_ATTR_CONSTRUCTOR : 
                                ((CompAttrConstructor)arg).setExpression(null);
                                ((CompAttrConstructor)arg).setName(xmlqueryArg.getReturnExpression());
                                break;                                                                                  
                            case Expression.COMP_ELEM_CONSTRUCTOR:
                                ((CompElemConstructor)arg).setExpression(null);
                                ((CompElemConstructor)arg).setName(xmlqueryArg.getReturnExpression());
                                break;
                            default:assert(false);
                                break;
                        }
                        fcArgs.set(0, arg);
                        xmlqueryArg.setReturnExpression(fc);
                        ((FunctionCall) name).getArguments().set(0, xmlqueryArg);
                        return name;
                    }
                }

                if(name.getExpressionKind() == Expression.IF_EXPR){
                    return name;
                }
                
                if(name.getExpressionKind() == Expression.FLWOR_EXPR){
                    return name;
                }
                
                if(name.getExpressionKind() == Expression.EXPR && ((Expr)name).isEmpty()){
                    return name;
                }
                return null;
            }
            if (tom_is_fun_sym_CompPIConstructor(arg)) {
                Expression  name= tom_get_slot_CompPIConstructor_target(arg);
                 
                // A processing instruction always gets an empty namespace URI. A plain NCName
                // target is turned into a string literal; any other target expression is passed
                // through.
                if(name.getExpressionKind()==Expression.COMP_NCNAME){
                    final CompNCName ncnam = (CompNCName)name;
                    return tom_make_FnQName(tom_make_LiteralString(""), tom_make_LiteralString(ncnam.getName()));
                }
                return tom_make_FnQName(tom_make_LiteralString(""), name);
            }
            // Document, text and comment nodes, and the empty sequence, have no name, so the
            // result is the empty sequence.
            if (tom_is_fun_sym_CompDocConstructor(arg)) {
                return tom_make_EmptyExpr();
            }
            if (tom_is_fun_sym_CompTextConstructor(arg)) {
                return tom_make_EmptyExpr();
            }
            if (tom_is_fun_sym_CompCommentConstructor(arg)) {
                return tom_make_EmptyExpr();
            }
            if (tom_is_fun_sym_EmptyExpr(arg)) {
                return tom_make_EmptyExpr();
            }
            if (tom_is_fun_sym_FLWORExpr(arg)) {
                Expression  ret= tom_get_slot_FLWORExpr_returnExpr(arg);
                FLWORExpr flworArg = (FLWORExpr)arg;
                // The call moves into the return clause, so it is applied to each item the FLWOR
                // yields.
                flworArg.setReturnExpression(tom_make_FnNodeName(ret));
                // The stored type described the old return values, not names, so it is cleared.
                flworArg.setXQType(null);
                flworArg.setTryNormalization(true);
                return flworArg;
            }
            if (tom_is_fun_sym_IfExpr(arg)) {
                Expression  thenPart= tom_get_slot_IfExpr_thenExpression(arg);
                Expression  elsePart= tom_get_slot_IfExpr_elseExpression(arg);
                IfExpr ifExprArg = (IfExpr)arg;
                // Both branches are wrapped, so the choice made at run time is kept.
                ifExprArg.setThenExpression(tom_make_FnNodeName(thenPart));
                ifExprArg.setElseExpression(tom_make_FnNodeName(elsePart));
                ifExprArg.setXQType(null);
                ifExprArg.setTryNormalization(true);
                return ifExprArg;
            }
            if (tom_is_fun_sym_Expr(arg)) {
                ExpressionList  list= tom_get_slot_Expr_sequence(arg);
                DefaultExpressionList newEl = new DefaultExpressionList();
                
                /* apply node-name to every item of the sequence */
                if (list instanceof ExpressionList) {
                    if (tom_is_fun_sym_ExpressionList(list)) {
                        // Each item gets its own node-name call. An empty sequence gives an empty
                        // result.
                        for (ExpressionList rest = list; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                            newEl.add(tom_make_FnNodeName(tom_get_head_ExpressionList_jtExpressionList(rest)));
                        }
                    }
                }
                return tom_make_Expr(newEl);
            }
        }
         
        // Argument kinds not matched above are not evaluated.
        return null;
    }
    /**
     * Gets the local name from a QName value by wrapping it in an element constructor and reusing
     * evalLocalName.
     */
    private Expression evalLocalNameFromQName(FunctionCall fc) throws XQueryException {
        // An empty argument gives an empty sequence, and no constructor is built.
        if(isEmpty(fc.getArguments().get(0))){
            return new Expr();
        }
        // Saved first, because building the constructor on the next line changes the argument's
        // parent.
        final Expression origParent = fc.getArguments().get(0).getParent();
        final FunctionCall eln = (FunctionCall) tom_make_FnLocalName(tom_make_CompElemConstructor(fc.getArguments().get(0), tom_make_EmptyExpr()));
        final Expression elnm = evalLocalName(eln);
        if(elnm == null){ /* not evaluated: restore the argument's original parent */
            fc.getArguments().get(0).setParent(origParent);
        }
        return elnm;
    }

    /* This class applies a term rewriting system that normalizes XQuery expressions. */
    /**
     * Returns a rewritten replacement for a local-name call, or null when no rewrite applies and
     * the call must stay as it is.
     */
    private Expression evalLocalName(FunctionCall fc) throws XQueryException {
        ExpressionList fcArgs = fc.getArguments();
        if(fcArgs == null || fcArgs.size() == 0) {
            return null;
        } else {
            // Here, we optimize when the argument is a sa XML document. 
            Expression r = nvu.pushInSaXmlQuery(fc, false);
            // The result of pushing the call into the query is wrapped as an xs:string.
            if(r != null) {
                return tom_make_XsString(r);
            }
            // When the push fails, exactly one argument is expected.
            assert fcArgs.size() == 1;
        }
        Expression arg = fc.getArguments().get(0);
        if(arg instanceof Expression) {
            if(tom_is_fun_sym_CompElemConstructor(arg)) {
                Expression name = tom_get_slot_CompElemConstructor_name(arg);
                tom_get_slot_CompElemConstructor_expression(arg);
                if(name.getExpressionKind() == Expression.QNAME) {
                    QName qName = (QName) name;
                    String local = qName.getLocalPart();
                    // A missing local part becomes an empty string, so the literal never holds
                    // null.
                    local = local == null ? "" : local;
                    return tom_make_LiteralString(local);
                }
                if(name.getExpressionKind() == Expression.COMP_NCNAME) {
                    CompNCName ncName = (CompNCName) name;
                    return tom_make_LiteralString(ncName.getName());
                }
                if(name.getExpressionKind() == Expression.FUNCTION_CALL) {
                    // computed name: match on the form of the name expression
                    if(tom_is_fun_sym_XsQName(name)) {
                        Expression qne = tom_get_slot_XsQName_arg(name);
                        if(tom_is_fun_sym_LiteralString(qne)) {
                            String qn = tom_get_slot_LiteralString_value(qne);
                            // For "ns:item", ix is 2 and the result is "item". When there is no
                            // colon (ix is -1) or the colon comes first (ix is 0), the literal is
                            // returned unchanged.
                            int ix = qn.indexOf(':');
                            if (ix > 0) {
                                String local = qn.substring(ix+1);
                                return tom_make_LiteralString(local);
                            }
                            return qne;
                        }
                    }
                    if(tom_is_fun_sym_FnNodeName(name)) {
                        tom_get_slot_FnNodeName_arg(name);
                        // A name taken from another node cannot be known statically, so the call
                        // is left alone.
                        return null;
                    }
                    if(tom_is_fun_sym_VarName(name)) {
                        tom_get_slot_VarName_name(name);
                        // A name held in a variable is likewise unknown until run time.
                        return null;
                    }
                    if(tom_is_fun_sym_FunctionCall(name)) {
                        tom_get_slot_FunctionCall_name(name);
                        tom_get_slot_FunctionCall_args(name);
                        Expression fcArg = name;
                        // User-defined functions outside sa_uri block the rewrite. Built-in and
                        // sa_uri functions fall through to the FnQName test and then to the
                        // generic rewrite.
                        if(((FunctionCall)fcArg).getBuiltInFunction() == -1
                                && !((FunctionCall)fcArg).getName().getNamespaceURI().equals(sa_uri)) {
                            return null;
                        }
                    }
                    if(tom_is_fun_sym_FnQName(name)) {
                        tom_get_slot_FnQName_arg1(name);
                        Expression qn = tom_get_slot_FnQName_arg2(name);
                        // The lexical QName is the second argument, so the result is if
                        // contains(qn, ":") then substring-after(qn, ":") else qn. For example,
                        // "p:item" gives "item" and "item" stays "item". The test and the
                        // substring each get their own clone because the same subtree would
                        // otherwise sit in three places of the tree.
                        return tom_make_IfExpr(
                          tom_make_FnContains(cloneAndMakeUnique(qn), tom_make_LiteralString(":")),
                          tom_make_FnSubStringAfter(cloneAndMakeUnique(qn), tom_make_LiteralString(":")),
                          qn);
                    }
                    // Any other computed name gets the same contains/substring-after rewrite,
                    // applied to the name expression itself.
                    return tom_make_IfExpr(
                      tom_make_FnContains(cloneAndMakeUnique(name), tom_make_LiteralString(":")),
                      tom_make_FnSubStringAfter(cloneAndMakeUnique(name), tom_make_LiteralString(":")),
                      name);
                }
                // Name expressions of any other kind are not rewritten.
                return null;
            }
            // Attribute constructors follow exactly the same name rules as element constructors.
            if(tom_is_fun_sym_CompAttrConstructor(arg)) {
                Expression name = tom_get_slot_CompAttrConstructor_name(arg);
                tom_get_slot_CompAttrConstructor_expression(arg);
                if(name.getExpressionKind() == Expression.QNAME) {
                    QName qName = (QName) name;
                    String local = qName.getLocalPart();
                    local = local == null ? "" : local;
                    return tom_make_LiteralString(local);
                }
                if(name.getExpressionKind() == Expression.COMP_NCNAME) {
                    CompNCName ncName = (CompNCName) name;
                    return tom_make_LiteralString(ncName.getName());
                }
                if(name.getExpressionKind() == Expression.FUNCTION_CALL) {
                    // computed name: match on the form of the name expression
                    if(tom_is_fun_sym_XsQName(name)) {
                        Expression qne = tom_get_slot_XsQName_arg(name);
                        if(tom_is_fun_sym_LiteralString(qne)) {
                            String qn = tom_get_slot_LiteralString_value(qne);
                            int ix = qn.indexOf(':');
                            if (ix > 0) {
                                String local = qn.substring(ix+1);
                                return tom_make_LiteralString(local);
                            }
                            return qne;
                        }
                    }
                    if(tom_is_fun_sym_FnNodeName(name)) {
                        tom_get_slot_FnNodeName_arg(name);
                        return null;
                    }
                    if(tom_is_fun_sym_VarName(name)) {
                        tom_get_slot_VarName_name(name);
                        return null;
                    }
                    if(tom_is_fun_sym_FunctionCall(name)) {
                        tom_get_slot_FunctionCall_name(name);
                        tom_get_slot_FunctionCall_args(name);
                        Expression fcArg = name;
                        if(((FunctionCall)fcArg).getBuiltInFunction() == -1
                                && !((FunctionCall)fcArg).getName().getNamespaceURI().equals(sa_uri)) {
                            return null;
                        }
                    }
                    if(tom_is_fun_sym_FnQName(name)) {
                        tom_get_slot_FnQName_arg1(name);
                        Expression qn = tom_get_slot_FnQName_arg2(name);
                        return tom_make_IfExpr(
                          tom_make_FnContains(cloneAndMakeUnique(qn), tom_make_LiteralString(":")),
                          tom_make_FnSubStringAfter(cloneAndMakeUnique(qn), tom_make_LiteralString(":")),
                          qn);
                    }
                    return tom_make_IfExpr(
                      tom_make_FnContains(cloneAndMakeUnique(name), tom_make_LiteralString(":")),
                      tom_make_FnSubStringAfter(cloneAndMakeUnique(name), tom_make_LiteralString(":")),
                      name);
                }
                return null;
            }
            // For processing instructions, the target takes the place of the name under the same
            // rules.
            if(tom_is_fun_sym_CompPIConstructor(arg)) {
                Expression name = tom_get_slot_CompPIConstructor_target(arg);
                tom_get_slot_CompPIConstructor_characters(arg);
                if(name.getExpressionKind() == Expression.QNAME) {
                    QName qName = (QName) name;
                    String local = qName.getLocalPart();
                    local = local == null ? "" : local;
                    return tom_make_LiteralString(local);
                }
                if(name.getExpressionKind() == Expression.COMP_NCNAME) {
                    CompNCName ncName = (CompNCName) name;
                    return tom_make_LiteralString(ncName.getName());
                }
                if(name.getExpressionKind() == Expression.FUNCTION_CALL) {
                    // computed name: match on the form of the name expression
                    if(tom_is_fun_sym_XsQName(name)) {
                        Expression qne = tom_get_slot_XsQName_arg(name);
                        if(tom_is_fun_sym_LiteralString(qne)) {
                            String qn = tom_get_slot_LiteralString_value(qne);
                            int ix = qn.indexOf(':');
                            if (ix > 0) {
                                String local = qn.substring(ix+1);
                                return tom_make_LiteralString(local);
                            }
                            return qne;
                        }
                    }
                    if(tom_is_fun_sym_FnNodeName(name)) {
                        tom_get_slot_FnNodeName_arg(name);
                        return null;
                    }
                    if(tom_is_fun_sym_VarName(name)) {
                        tom_get_slot_VarName_name(name);
                        return null;
                    }
                    if(tom_is_fun_sym_FunctionCall(name)) {
                        tom_get_slot_FunctionCall_name(name);
                        tom_get_slot_FunctionCall_args(name);
                        Expression fcArg = name;
                        if(((FunctionCall)fcArg).getBuiltInFunction() == -1
                                && !((FunctionCall)fcArg).getName().getNamespaceURI().equals(sa_uri)) {
                            return null;
                        }
                    }
                    if(tom_is_fun_sym_FnQName(name)) {
                        tom_get_slot_FnQName_arg1(name);
                        Expression qn = tom_get_slot_FnQName_arg2(name);
                        return tom_make_IfExpr(
                          tom_make_FnContains(cloneAndMakeUnique(qn), tom_make_LiteralString(":")),
                          tom_make_FnSubStringAfter(cloneAndMakeUnique(qn), tom_make_LiteralString(":")),
                          qn);
                    }
                    return tom_make_IfExpr(
                      tom_make_FnContains(cloneAndMakeUnique(name), tom_make_LiteralString(":")),
                      tom_make_FnSubStringAfter(cloneAndMakeUnique(name), tom_make_LiteralString(":")),
                      name);
                }
                return null;
            }
            // Document, text and comment nodes have no name, so local-name on them is the empty
            // string.
            if(tom_is_fun_sym_CompDocConstructor(arg)) {
                tom_get_slot_CompDocConstructor_expression(arg);
                return tom_make_LiteralString("");
            }
            if(tom_is_fun_sym_CompTextConstructor(arg)) {
                tom_get_slot_CompTextConstructor_expression(arg);
                return tom_make_LiteralString("");
            }
            if(tom_is_fun_sym_CompCommentConstructor(arg)) {
                tom_get_slot_CompCommentConstructor_expression(arg);
                return tom_make_LiteralString("");
            }
            // local-name of the empty sequence is the empty string.
            if(tom_is_fun_sym_EmptyExpr(arg)) {
                return tom_make_LiteralString("");
            }
            if(tom_is_fun_sym_FLWORExpr(arg)) {
                tom_get_slot_FLWORExpr_vars(arg);
                tom_get_slot_FLWORExpr_whereExpr(arg);
                tom_get_slot_FLWORExpr_orderby(arg);
                Expression ret = tom_get_slot_FLWORExpr_returnExpr(arg);
                // The FLWOR node is changed in place so that local-name is applied to each
                // returned item. Clearing the type forces it to be computed again, and the
                // normalization flag lets the new inner call be rewritten in turn.
                FLWORExpr flworArg = (FLWORExpr) arg;
                flworArg.setReturnExpression(tom_make_FnLocalName(ret));
                flworArg.setXQType(null);
                flworArg.setTryNormalization(true);
                return flworArg;
            }
            // The if node is changed in place the same way, wrapping both branches, so each branch
            // can later fold to a literal on its own.
            if(tom_is_fun_sym_IfExpr(arg)) {
                tom_get_slot_IfExpr_ifExpression(arg);
                Expression thenExpr = tom_get_slot_IfExpr_thenExpression(arg);
                Expression elseExpr = tom_get_slot_IfExpr_elseExpression(arg);
                ((IfExpr)arg).setThenExpression(tom_make_FnLocalName(thenExpr));
                ((IfExpr)arg).setElseExpression(tom_make_FnLocalName(elseExpr));
                arg.setXQType(null);
                arg.setTryNormalization(true);
                return arg;
            }
            // Each item of the sequence is wrapped in its own local-name call. An empty sequence
            // yields an empty Expr.
            if(tom_is_fun_sym_Expr(arg)) {
                ExpressionList sequence = tom_get_slot_Expr_sequence(arg);
                DefaultExpressionList newEl = new DefaultExpressionList();
                if(sequence instanceof ExpressionList && tom_is_fun_sym_ExpressionList(sequence)) {
                    for(ExpressionList rest = sequence; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                        newEl.add(tom_make_FnLocalName(tom_get_head_ExpressionList_jtExpressionList(rest)));
                    }
                }
                return tom_make_Expr(newEl);
            }
        }
        // No pattern matched, so the call stays unchanged.
        return null;
    }
    
    /**
     * Returns a simplified replacement for a not call, or null when nothing changes. The call must
     * have exactly one argument.
     */
    private Expression evalNot(FunctionCall fc) throws XQueryException {
        assert fc.hasArguments() && fc.getArguments().size() == 1;
        Expression arg = fc.getArguments().get(0);
        if(nvu.isXMLQuery(arg)) {
            // The push is tried only when the argument is an XML query, and it is done with the
            // second flag set.
            Expression pushed = nvu.pushInSaXmlQuery(fc, true);
            if(pushed != null) {
                return pushed;
            }
        }
        if(arg instanceof Expression) {
            // Constant arguments are folded directly.
            if(tom_is_fun_sym_FnFalse(arg)) {
                return tom_make_FnTrue();
            }
            if(tom_is_fun_sym_FnTrue(arg)) {
                return tom_make_FnFalse();
            }
            // The empty sequence has effective boolean value false, so its negation is true.
            if(tom_is_fun_sym_EmptyExpr(arg)) {
                return tom_make_FnTrue();
            }
            if(tom_is_fun_sym_FunctionCall(arg)) {
                tom_get_slot_FunctionCall_name(arg);
                ExpressionList notArgs = tom_get_slot_FunctionCall_args(arg);
                // a nested not call with a single argument
                if(tom_is_fun_sym_ExpressionList(notArgs)
                        && !tom_is_empty_ExpressionList_jtExpressionList(notArgs)
                        && tom_is_empty_ExpressionList_jtExpressionList(tom_get_tail_ExpressionList_jtExpressionList(notArgs))
                        && ((FunctionCall)arg).getBuiltInFunction() == BuiltInFunctions.FN_NOT) {
                    // Double negation: not(not(x)) becomes the effective boolean value of x. When
                    // that cannot be formed, x itself is returned.
                    assert notArgs != null && notArgs.size() == 1;
                    Expression notArg = notArgs.get(0);
                    Expression effBool = effectiveBoolean(notArg, false, true);
                    if(effBool != null) {
                        return effBool;
                    }
                    return notArg;
                }
            }
            
            /* Otherwise, replace the argument of the not by its effective boolean value */
            Expression argEffBool =null;
            // The flags here differ from the nested case, so the two calls of effectiveBoolean are
            // not interchangeable.
            argEffBool = effectiveBoolean(arg, false, false);
            if(argEffBool !=null){
                // The argument is replaced inside the existing call, so the caller gets back the
                // same node it passed in.
                fc.getArguments().set(0, argEffBool);
                return fc;
            }
            else{
                return null;
            }
        }
        // Reached only when the argument is null.
        assert false;
        return null;
    }

    /*
     * Rewrites built-in function calls into normalized forms. Each eval method returns the replacement
     * expression, or null where it makes no rewrite.
     */
    /**
     * The cases are tried in order: FLWOR first, then a sequence expression, then anything else.
     * The last branch accepts every Expression, so it must come after the two more specific
     * matches.
     */
    private Expression evalNumber(FunctionCall fc) throws XQueryException {
        ExpressionList fcArgs=fc.getArguments();

        if ((fcArgs==null) || (fcArgs.size() == 0)){
            return null;
        }

        if (!$assertionsOff && !(fcArgs.size() == 1)) {
            throw new AssertionError();
        }

        Expression arg = fcArgs.get(0);
        Expression matched;

        if ((arg instanceof Expression) &&
                tom_is_fun_sym_FLWORExpr(matched = arg)) {

            Expression flwor = matched;
            tom_get_slot_FLWORExpr_vars(matched);
            tom_get_slot_FLWORExpr_whereExpr(matched);
            tom_get_slot_FLWORExpr_orderby(matched);
            Expression retExpr = tom_get_slot_FLWORExpr_returnExpr(matched);
            boolean llltmcond;
            if (llltmcond = true) {

                // number(for $v1 in exp1 ... for $vn in expn return exp) =
                // for $v1 in exp1 ... for $vn in expn return xs:double(exp)

                XQType retT = nvu.getExprType(retExpr);
                // an xs:double return value needs no conversion
                if ((retT != null) && retT.isXsDouble()) {
                    return flwor;
                }

                ((FLWORExpr) flwor).setReturnExpression(tom_make_XsDouble(retExpr));
                // The FLWOR is changed in place. Only its return expression is wrapped, so the
                // for/where/order by clauses still drive the iteration.
                return flwor;

            }
        }

        if ((arg instanceof Expression) &&
                tom_is_fun_sym_Expr(matched = arg)) {

            Expression expr = matched;
            ExpressionList el = tom_get_slot_Expr_sequence(matched);

            boolean llltmcond;
            if (llltmcond = true) {

                // convert every item of the sequence that is not already xs:double
                boolean changed = false;
                // Items are copied into a new list in their original order. The original sequence
                // is left as it was.
                ExpressionList newEl = new DefaultExpressionList();
                ExpressionList matchedListHead = el;
                if (((matchedListHead instanceof ExpressionList) && tom_is_fun_sym_ExpressionList(matchedListHead))) {

                    // el0 and matchedListHead move forward together. The head is read before the
                    // tail is taken, so each item is visited exactly once.
                    for (ExpressionList el0 = el;
                            !(tom_is_empty_ExpressionList_jtExpressionList(el0));
                            el0 = tom_get_tail_ExpressionList_jtExpressionList(el0), matchedListHead = el0) {
                        Expression curr = tom_get_head_ExpressionList_jtExpressionList(matchedListHead);
                        matchedListHead = tom_get_tail_ExpressionList_jtExpressionList(matchedListHead);
                        boolean llltmcond0;
                        if (llltmcond0 = true) {
                            XQType currT = nvu.getExprType(curr);
                            if ((currT != null) && currT.isXsDouble()) {
                                newEl.add(curr);
                            } else {
                                newEl.add(tom_make_XsDouble(curr));
                                changed = true;
                            }
                        }
                    }
                }
                // If every item was already xs:double, the original expression is returned and no
                // new node is built.
                if (!changed) {
                    return expr;
                }
                return tom_make_Expr(newEl);

            }
        }

        if (arg instanceof Expression) {
            boolean llltmcond;
            if (llltmcond = true) {

                // number(xs:double) = xs:double
                // number(xs:XXX) = xs:double(xs:XXX) for numeric and string types
                // number(other) = xs:double(xs:string(other))

                XQType argT = nvu.getExprType(arg);
                if ((argT != null) && argT.isXsDouble()) {
                    return arg;
                }

                // numeric and string values convert directly to xs:double
                if ((argT != null) && (argT.isNumeric() || argT.isXsString())){
                    return tom_make_XsDouble(fcArgs.get(0));
                }

                // A value that is neither numeric nor a string is first turned into a string, then
                // into xs:double.
                return tom_make_XsDouble(tom_make_XsString(fcArgs.get(0)));

            }
        }

        if (!$assertionsOff) {
            throw new AssertionError();
        }

        return null;

    }


    /**
     * Check to see if an expression structurally contains an xmlquery function call
     *
     * @param e an <code>Expression</code>
     * @return true if no xmlquery function in e, else false
     */
    private boolean doesNotContainXmlQuery(Expression e)
    throws XQueryException
    {
        class FindXmlQueryVisitor extends AllExpressionVisitor
        {
           public boolean xmlqueryfound = false;

           @Override
           public void visit(FunctionCall fn) throws XQueryException
           {
               // The match ignores the prefix, so a call is found under any prefix bound to the
               // xmlquery name.
               if (fn.getName().equalsIgnorePrefix(SqlConstants.QN_XMLQUERY))
               {
                   xmlqueryfound = true;
               }
           }
        }

        FindXmlQueryVisitor vis = new FindXmlQueryVisitor();
        // The whole tree is walked. The flag is never reset, so a single xmlquery call anywhere
        // makes the result false.
        e.accept(vis);
        return !vis.xmlqueryfound;
    }

    private Expression evalRoot(FunctionCall fc) throws XQueryException {
        ExpressionList args=fc.getArguments();

        if ((fc.getArguments() == null) || (fc.getArguments().size() == 0)){
            return null;
        }

        Expression root;
        Expression matched;

        if (
                ((root = args.get(0))instanceof Expression) &&
                (tom_is_fun_sym_EmptyExpr(matched =root))) {

            boolean llltmcond;
            if (llltmcond = true) {
                // root(()) = ()
                return root;
            }
        }

        if (
                ((root = args.get(0))instanceof Expression) &&
                (tom_is_fun_sym_IfExpr(matched =root))) {

            Expression ie = matched;
            tom_get_slot_IfExpr_ifExpression(matched);
            tom_get_slot_IfExpr_thenExpression(matched);
            tom_get_slot_IfExpr_elseExpression(matched);
            boolean llltmcond;
            if (llltmcond = true) {

                // root ( if ( c ) then e1 else e2 ) =
                // if ( c ) then root(e1) else root(e2)

                ((IfExpr) ie).setThenExpression(tom_make_FnRoot(((IfExpr) ie).getThenExpression()));
                ((IfExpr) ie).setElseExpression(tom_make_FnRoot(((IfExpr) ie).getElseExpression()));
                // The IfExpr is changed in place. The condition stays as it is, and only the two
                // branches are wrapped.
                return ie;

            }
        }

        if (
                ((root = args.get(0))instanceof Expression) &&
                (tom_is_fun_sym_Expr(matched =root))) {

            ExpressionList el = tom_get_slot_Expr_sequence(matched);

            boolean llltmcond;
            if (llltmcond = true) {

                // root ( (e1, ...,en) ) = (root(e1), ..., root(en))

                nvu.typeVisitor.typeExpression(fc);

                ExpressionListIterator ei = el.listIterator();

                while (ei.hasNext()) {
                    // set replaces the item that next just returned. Each item is wrapped once, in
                    // order.
                    ei.set(tom_make_FnRoot(ei.next()));
                }

                // The same sequence node is returned, now holding the wrapped items.
                return root;

            }
        }

        // Otherwise walk up the parent axis until no further parent is found.

        Expression currParentNode = root;
        Expression lastParentNode = currParentNode;
        Expression parent;

        while (true) {
            // Checked before every step up. A node from an xmlquery, even one reached through a
            // FLWOR return or a bound variable, raises EX0101.
            if (returnsDbXMLTypeNode(currParentNode))
                throw new XQueryException("EX0101", ExtractorMessage.Messages);

            PathExpr pe = new PathExpr();
            // The current node is cloned, so building the path does not attach it to a second
            // parent.
            pe.getSteps().add(cloneExpression(currParentNode));
            pe.getSteps().add(new AxisStep(AxisStep.PARENT, new AnyKindTest()));
            parent = normalizePathExprSteps(pe);

            // If normalizing the step fails, the whole root rewrite gives up.
            if (parent == null) {
                return null;
            }


            if (
                    (parent instanceof Expression) &&
                    (tom_is_fun_sym_EmptyExpr(matched =parent))) {

                boolean llltmcond;
                if (llltmcond = true) {
                    // When no further parent exists, the last node reached is the root.
                    return lastParentNode;
                }
            }

            if (isEmptyFromExpr(parent)) {
                return lastParentNode;
            }

            currParentNode = parent;
            lastParentNode = currParentNode;

        }


    }


    private boolean returnsDbXMLTypeNode(Expression e)
    throws XQueryException
    {
        // the result of an xmlquery is a database XML node
        if (nvu.isXMLQuery(e) || nvu.isVarBoundToXMLQuery(e))
            return true;

        // Kind 30 is treated as a FLWORExpr, and its return expression decides the result.
        if (e.getExpressionKind() == Expression.FLWOR_EXPR)
            return returnsDbXMLTypeNode(((FLWORExpr)e).getReturnExpression());

        return false;
    }


    /**
     * Takes the part of the string form before ":". For example, "xs:int" gives "xs".
     */
    private Expression evalPrefixFromQName(FunctionCall fc) throws XQueryException {
        Expression arg = fc.getArguments().get(0);
        Expression res = tom_make_FnSubStringBefore(tom_make_XsString(arg), tom_make_LiteralString(":"));
        int argQ = nvu.exprQuantifier(arg);
        if ((argQ == Quantifier.ZERO_OR_ONE) ||
            (argQ == Quantifier.ZERO_OR_MORE)) {
            // For quantifiers 1 and 3, an empty input yields the empty sequence instead of "". The
            // argument is cloned because the test and the result may not share nodes.
            res = tom_make_IfExpr(tom_make_FnEmpty(cloneAndMakeUnique(arg)), tom_make_EmptyExpr(), res);
        }

        return res;
    }

    private Expression evalQName(FunctionCall fc) throws XQueryException {
        Expression retval=null;

        ExpressionList args=fc.getArguments();

        Expression arg = fc.getArguments().get(1);
        nvu.exprQuantifier(arg);
        if (isEmpty(arg)) {
            // An empty second argument is wrapped with a "" default, and the call is returned as
            // is, without going through evalFunctionCall.
            args.set(1,tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_CONCAT,DefaultExpressionList.create(arg,tom_make_LiteralString(""))));
            return fc;
        }

        return evalFunctionCall(fc);

    }

    private Expression evalString(FunctionCall fc) throws XQueryException {
        ExpressionList fcArgs=fc.getArguments();

        if ((fcArgs==null) || (fcArgs.size() == 0)){
            return null;
        }

        if (!$assertionsOff && !(fcArgs.size() == 1)) {
            throw new AssertionError();
        }

        Expression arg = fcArgs.get(0);

        // string(()) = ""
        if ((arg.getExpressionKind() == Expression.EXPR) &&
            (((Expr)arg).getSequence().size() == 0)) {

            return tom_make_LiteralString("");
        }


        boolean atomic = nvu.isAtomic(arg);
        boolean node = nvu.isNode(arg);

        boolean string = nvu.isString(arg);
        int quantifier = nvu.exprQuantifier(arg);

        Expression nsv;

        if (atomic) {

            // string(atomic) =
            //  0      = arg if it is a string, else xs:string(arg)
            //  2      = xs:string(arg)
            //  others = if (fn:exists(arg)) then xs:string(arg) else ""

            if (quantifier == Quantifier.ONE) {

                if (string) {
                    return arg;
                }
                return tom_make_XsString(arg);

            } else if (quantifier == Quantifier.ONE_OR_MORE) {
                return tom_make_XsString(arg);
            }

            if (string) {
                // The argument is cloned so the condition and the then-branch each hold their own
                // node.
                return tom_make_IfExpr(tom_make_FnExists(cloneAndMakeUnique(arg)), arg, tom_make_LiteralString(""));
            } else {
                return tom_make_IfExpr(tom_make_FnExists(cloneAndMakeUnique(arg)), tom_make_XsString(arg), tom_make_LiteralString(""));
            }
        } else if (node) {
            // string(node) = string value of the node
                  nsv = nodeStringValue(arg);
                    if (nsv!=null){
                    	if (nvu.isString(nsv))
                    		return nsv;
                          else
                        	  return tom_make_XsString(nsv);
                    }
                    else
                        return null;

    	}
        return null;
    }

    private Expression evalStringJoin(FunctionCall fc) throws XQueryException {

        Expression arg = fc.getArguments().get(0);
        // The quantifier comes from the argument before atomization, so the switch below uses the
        // original cardinality.
        int quantifier = nvu.exprQuantifier(arg);

        Expression atomArg = atomizeExpression(arg, true);//The input expression can be a sequence expression but it has to be atomizable
        arg = (atomArg == null ? arg : atomArg);
        boolean isAtomic = nvu.isAtomic(arg);
        boolean isString = nvu.isString(arg);

        // abort when arg is not atomic
        if (!isAtomic) {
            return null;
        }

        //a)  0, 1   = arg if it is a string, else xs:string(arg); for 1 an empty arg gives ""
        //b)  others = string-join with the atomized arg, if atomizing changed it

        switch (quantifier) {
        case Quantifier.ONE:
        case Quantifier.ZERO_OR_ONE:
            if (quantifier == Quantifier.ZERO_OR_ONE) {
                return tom_make_IfExpr(tom_make_FnEmpty(cloneAndMakeUnique(arg)), tom_make_LiteralString(""), isString ? arg : tom_make_XsString(arg));
            }
            if (isString) {
                return arg;
            } else {
                return tom_make_XsString(arg);
            }

        default:
            if (atomArg != null) {
                // The atomized argument replaces the first argument of the original call.
                fc.getArguments().set(0, atomArg);
                return fc;
            } else {
                return null;
            }
        }

    }

	private Expression evalSum(FunctionCall fc) throws XQueryException
    {
		Expression eval = null;
        ExpressionList args=fc.getArguments();

        boolean changed = false;

        if (!$assertionsOff && !(fc.hasArguments() &&
                 ((args.size() == 1) || (args.size() == 2)))) {
             throw new AssertionError();
        }

        // The second argument is atomized first. A string or untypedAtomic value then becomes
        // xs:double, so both sides of the sum share that type.
        if (args.size() == 2) { // the 2nd arg is the value returned for an empty sequence
            Expression arg2 = args.get(1);

            Expression atomArg2 = atomizeExpression(arg2, true);
            if (atomArg2 != null) {
                args.set(1, atomArg2);
                arg2 = atomArg2;
                changed = true;
            }

            if (nvu.isStringOrUntypedAtomic(arg2)) {
                args.set(1, tom_make_XsDouble(arg2));
                changed = true;
            }
        }

        if ((eval=evalAgg(fc, new AtomicType(new QName("xs","double","http://www.w3.org/2001/XMLSchema")), false)) != null){
        	// If the aggregate was rewritten into something other than call 50177, it is guarded
        	// with an exists check. The empty case yields the second argument, or literal "0" when
        	// the call has only one argument.
        	if (!NormalizeVisitorUtil.isBuiltinFunctionCall(eval, BuiltInFunctions.FN_SUM)){
                Expression nullExpr = (args.size() == 2 ? args.get(1) : tom_make_Literal(Literal.INTEGER,"0"));

                // eval itself serves as the condition, and a unique clone serves as the
                // then-branch.
                return tom_make_IfExpr(tom_make_FnExists(eval),cloneAndMakeUnique(eval), nullExpr);
            }
            changed = true;
            fc=(FunctionCall)eval;
        }

        // null tells the caller that nothing was rewritten.
        return (changed ? fc : null);
	}

	private Expression evalTrim(FunctionCall fc) throws XQueryException
    {
	 	ExpressionList args=fc.getArguments();

	    boolean changed = false;

	    if (!$assertionsOff && !(fc.hasArguments() &&
	                 ((args.size() == 1)))) {
	             throw new AssertionError();
	    }

	    // The inner call receives the original argument list. The outer call wraps the inner call
	    // as its only argument.
	    FunctionCall lt = StaticContext.createBuiltInFunctionCall(BuiltInFunctions.ELLEFEN_LTRIM,args);
	    return StaticContext.createBuiltInFunctionCall(BuiltInFunctions.ELLEFEN_RTRIM, DefaultExpressionList.create(lt));
	}

    /**
     * Rewrites a constructor call on its first argument. Returns the replacement expression, fc
     * itself when only its argument was rewritten, or null when nothing changed. The assert
     * requires one or three arguments; only argument 0 is ever rewritten.
     */
    private Expression evalConstructorCall(FunctionCall fc, int builtInTypeId) throws XQueryException {
        assert (fc.hasArguments() && (fc.getArguments().size() == 1 || fc.getArguments().size() == 3));

        Expression arg = fc.getArguments().get(0);
        // A constructor applied to an empty expression is replaced by that empty expression.
        if (arg != null && tom_is_fun_sym_EmptyExpr(arg)) {
            return arg;
        }

        boolean changed = false;

        // A non-null result means the argument was atomized into a new expression, which replaces
        // argument 0.
        Expression atomArg = atomizeExpression(arg, false);
        if (atomArg != null) {
            changed = true;
            fc.getArguments().set(0, atomArg);
        } else if (nvu.isAtomic(arg) || isEmpty(arg)) {
            atomArg = arg;
        } else if (!NormalizeVisitorUtil.isBuiltinFunctionCall(arg, BuiltInFunctions.FN_DATA)) {
            changed = true;
            atomArg = tom_make_FnData(arg);
            fc.getArguments().set(0, atomArg);
        } else {
            atomArg = arg;
        }

        if (atomArg != null && tom_is_fun_sym_EmptyExpr(atomArg)) {
            return arg;
        }

        //push the call into the FLWOR's return expression
        if (atomArg.getExpressionKind() == Expression.FLWOR_EXPR) {
            FLWORExpr argFlwor = (FLWORExpr) atomArg;
            int q = nvu.exprQuantifier(atomArg);
            // The call moves into the return clause only for quantifier 0 or 1. fc then takes the
            // old return expression as its argument, and the FLWOR's type is cleared so it is
            // recomputed.
            if (q == Quantifier.ONE || q == Quantifier.ZERO_OR_ONE) {
                fc.getArguments().set(0, argFlwor.getReturnExpression());
                argFlwor.setReturnExpression(fc);
                argFlwor.setXQType(null);
                fc.setTryNormalization(true);
                assert (CheckParentsVisitor.checkExpression(argFlwor));
                return argFlwor;
            }
        }

        //push the call into the then/else branches
        if (atomArg.getExpressionKind() == Expression.IF_EXPR) {
            IfExpr argIf = (IfExpr) atomArg;
            // Each branch gets its own cloned argument list so the two new calls share no list.
            // Any further arguments are copied unchanged.
            ExpressionList thenargs = fc.getArguments().cloneExpressionList();
            thenargs.set(0, argIf.getThenExpression());
            FunctionCall te = StaticContext.createBuiltInFunctionCall(fc.getBuiltInFunction(), thenargs);
            ExpressionList elseargs = fc.getArguments().cloneExpressionList();
            elseargs.set(0, argIf.getElseExpression());
            FunctionCall ee = StaticContext.createBuiltInFunctionCall(fc.getBuiltInFunction(), elseargs);
            argIf.setThenExpression(te);
            argIf.setElseExpression(ee);
            argIf.setXQType(null);
            return argIf;
        }

        XQType argType = nvu.getExprType(atomArg);
        assert (argType == null || argType.isAtomicType() || argType.isEmpty());
        int q = nvu.exprQuantifier(atomArg);
        // The argument already has the target base type and quantifier 0 or 1, so the constructor
        // may be redundant.
        if (argType != null && nvu.getBaseBuiltInTypeId(argType) == builtInTypeId && (q == Quantifier.ONE || q == Quantifier.ZERO_OR_ONE)) {
            // The argument replaces the call unless its atomic type id is 15, the function is
            // 50004, or the argument is an XML query; in those cases the call is kept.
            if (argType.getBuiltInAtomicTypeId() != BuiltInType.XS_INTEGER && fc.getBuiltInFunction() != BuiltInFunctions.ELLEFEN_DECIMAL
                    && !nvu.isXMLQuery(atomArg)) {
                return atomArg;
            }
            // Reports the earlier argument rewrite so the caller still sees a change.
            if (changed) {
                return fc;
            }
            return null;
        }

        //try substitutions
        if (tom_is_fun_sym_XsString(fc)) {
            Expression xsu = tom_get_slot_XsString_arg(fc);
            if (tom_is_fun_sym_XsUntypedAtomic(xsu)) {
                Expression e = tom_get_slot_XsUntypedAtomic_arg(xsu);
                fc.getArguments().set(0, e);
                return fc;
            }
        }
        if (tom_is_fun_sym_XsUntypedAtomic(fc)) {
            Expression xss = tom_get_slot_XsUntypedAtomic_arg(fc);
            if (tom_is_fun_sym_XsString(xss)) {
                Expression e = tom_get_slot_XsString_arg(xss);
                fc.getArguments().set(0, e);
                return fc;
            }
        }
        // A string or untypedAtomic constructor around a QName constructor is replaced by the
        // inner constructor's argument.
        if (tom_is_fun_sym_XsString(fc)) {
            Expression xsq = tom_get_slot_XsString_arg(fc);
            if (tom_is_fun_sym_XsQName(xsq)) {
                Expression qname = tom_get_slot_XsQName_arg(xsq);
                return qname;
            }
        }
        if (tom_is_fun_sym_XsString(fc)) {
            Expression xsq = tom_get_slot_XsString_arg(fc);
            if (tom_is_fun_sym_FnQName(xsq)) {
                // For FnQName only the second argument is returned.
                tom_get_slot_FnQName_arg1(xsq);
                Expression qname = tom_get_slot_FnQName_arg2(xsq);
                return qname;
            }
        }
        if (tom_is_fun_sym_XsUntypedAtomic(fc)) {
            Expression xsq = tom_get_slot_XsUntypedAtomic_arg(fc);
            if (tom_is_fun_sym_XsQName(xsq)) {
                Expression qname = tom_get_slot_XsQName_arg(xsq);
                return qname;
            }
        }
        if (tom_is_fun_sym_XsUntypedAtomic(fc)) {
            Expression xsq = tom_get_slot_XsUntypedAtomic_arg(fc);
            if (tom_is_fun_sym_FnQName(xsq)) {
                tom_get_slot_FnQName_arg1(xsq);
                Expression qname = tom_get_slot_FnQName_arg2(xsq);
                return qname;
            }
        }
        // xs:string(FnNodeName(n)) is rewritten to FnName(n).
        if (tom_is_fun_sym_XsString(fc)) {
            Expression nid = tom_get_slot_XsString_arg(fc);
            if (tom_is_fun_sym_FnNodeName(nid)) {
                Expression naNid = tom_get_slot_FnNodeName_arg(nid);
                return tom_make_FnName(naNid);
            }
        }
        if (tom_is_fun_sym_XsUntypedAtomic(fc)) {
            Expression nid = tom_get_slot_XsUntypedAtomic_arg(fc);
            if (tom_is_fun_sym_FnNodeName(nid)) {
                Expression naNid = tom_get_slot_FnNodeName_arg(nid);
                return tom_make_FnName(naNid);
            }
        }
        // A normalized SaI2av argument is replaced by the evali2av result when there is one. This
        // only sets changed, so the sort-group check below still runs.
        if (tom_is_fun_sym_XsString(fc)) {
            Expression i2av = tom_get_slot_XsString_arg(fc);
            if (tom_is_fun_sym_SaI2av(i2av)) {
                tom_get_slot_SaI2av_arg(i2av);
                if (nvu.isNormalized(i2av, true)) {
                    Expression el = nvu.evali2av((FunctionCall) i2av, true);
                    if (el != null) {
                        fc.getArguments().set(0, el);
                        changed = true;
                    }
                }
            }
        }
        if (tom_is_fun_sym_XsUntypedAtomic(fc)) {
            Expression i2av = tom_get_slot_XsUntypedAtomic_arg(fc);
            if (tom_is_fun_sym_SaI2av(i2av)) {
                tom_get_slot_SaI2av_arg(i2av);
                if (nvu.isNormalized(i2av, true)) {
                    Expression el = nvu.evali2av((FunctionCall) i2av, true);
                    if (el != null) {
                        fc.getArguments().set(0, el);
                        changed = true;
                    }
                }
            }
        }

        //check unwrapping of sorting
        if (tom_is_fun_sym_SaSortGroup(arg)) {
            tom_get_slot_SaSortGroup_arg1(arg);
            Expression e = tom_get_slot_SaSortGroup_arg2(arg);
            fc.getArguments().set(0, e);
            ((FunctionCall) arg).getArguments().set(1, fc);
            arg.setXQType(null);
            return arg;
        }
        if (changed) {
            return fc;
        }
        return null;
    }


    //transforms for(x in e1, y in e2,...) return for(u in e2, v in e2) return... into single FLWOR
    private boolean expandFLWORExpr(Expression currExpr, ExpressionList newExprList, boolean dupAllowed) throws XQueryException {
        boolean changed = false;
        if (currExpr == null) {
            return changed;
        }
        if (tom_is_fun_sym_FLWORExpr(currExpr)) {
            tom_get_slot_FLWORExpr_vars(currExpr);
            tom_get_slot_FLWORExpr_whereExpr(currExpr);
            Expression order = tom_get_slot_FLWORExpr_orderby(currExpr);
            tom_get_slot_FLWORExpr_returnExpr(currExpr);
            FLWORExpr flwor = (FLWORExpr) currExpr;
            // Exist calls in the where clause are unnested only when duplicates are allowed.
            if (dupAllowed) {
                changed = nvu.unnestExistCalls(flwor, flwor.getWhereClause());
            }
            if (order != null) {
                flwor.setOrderByClause(null);
                changed = true;
            }
        }
        if (tom_is_fun_sym_FLWORExpr(currExpr)) {
            ExpressionList vd1 = tom_get_slot_FLWORExpr_vars(currExpr);
            Expression pr1 = tom_get_slot_FLWORExpr_whereExpr(currExpr);
            tom_get_slot_FLWORExpr_orderby(currExpr);
            Expression rc = tom_get_slot_FLWORExpr_returnExpr(currExpr);
            // A FLWOR whose return is another FLWOR is merged into one. Variables are merged, both
            // where clauses are joined by an and, or whichever one exists is kept, and order by is
            // dropped.
            if (tom_is_fun_sym_FLWORExpr(rc)) {
                ExpressionList vd2 = tom_get_slot_FLWORExpr_vars(rc);
                Expression pr2 = tom_get_slot_FLWORExpr_whereExpr(rc);
                tom_get_slot_FLWORExpr_orderby(rc);
                Expression rc2 = tom_get_slot_FLWORExpr_returnExpr(rc);
                Expression newPredicate = null;
                if (pr1 != null && pr2 != null) {
                    newPredicate = tom_make_AndExpr(pr1, pr2);
                } else if (pr1 != null) {
                    newPredicate = pr1;
                } else if (pr2 != null) {
                    newPredicate = pr2;
                }
                ((FLWORExpr) currExpr).setVariables(MergeExpressionLists(vd1, vd2));
                ((FLWORExpr) currExpr).setWhereClause(newPredicate);
                ((FLWORExpr) currExpr).setOrderByClause(null);
                ((FLWORExpr) currExpr).setReturnExpression(rc2);
                currExpr.setXQType(null);
                currExpr.setTryNormalization(true);
                changed = true;
            }
        }

        //if return expression is not a single expression, split returns into separate FLWORs
        if (tom_is_fun_sym_FLWORExpr(currExpr)) {
            tom_get_slot_FLWORExpr_vars(currExpr);
            tom_get_slot_FLWORExpr_whereExpr(currExpr);
            tom_get_slot_FLWORExpr_orderby(currExpr);
            Expression ret = tom_get_slot_FLWORExpr_returnExpr(currExpr);

            // return (a, b, c) yields three FLWORs returning a, b and c. The original FLWOR keeps
            // the first item; each later item gets a clone with unique variables.
            if (tom_is_fun_sym_Expr(ret)) {
                ExpressionList retExpList = tom_get_slot_Expr_sequence(ret);
                FLWORExpr flwor = (FLWORExpr) currExpr;
                boolean first = true;
                if (retExpList != null && tom_is_fun_sym_ExpressionList(retExpList)) {
                    for (ExpressionList el1 = retExpList; !tom_is_empty_ExpressionList_jtExpressionList(el1); el1 = tom_get_tail_ExpressionList_jtExpressionList(el1)) {
                        Expression currRetExpr = tom_get_head_ExpressionList_jtExpressionList(el1);
                        if (!first) {
                            Expression oldRet = flwor.getReturnExpression();
                            flwor.setReturnExpression(currRetExpr);
                            FLWORExpr newFlwor = (FLWORExpr) cloneAndMakeUnique(flwor);
                            newFlwor.setXQType(null);
                            newFlwor.setTryNormalization(true);
                            newExprList.add(newFlwor);
                            changed = true;
                            // The return is restored so the original keeps the first item after
                            // each clone.
                            flwor.setReturnExpression(oldRet);
                        } else {
                            flwor.setReturnExpression(currRetExpr);
                            flwor.setXQType(null);
                            flwor.setTryNormalization(true);
                            newExprList.add(flwor);
                            first = false;
                        }
                    }
                }
                // A one-item sequence reports no change even though the return was replaced by its
                // item.
                return changed;
            }
        }

        //unfold sequence
        if (tom_is_fun_sym_Expr(currExpr)) {
            ExpressionList el = tom_get_slot_Expr_sequence(currExpr);
            if (el != null && tom_is_fun_sym_ExpressionList(el)) {
                for (ExpressionList el1 = el; !tom_is_empty_ExpressionList_jtExpressionList(el1); el1 = tom_get_tail_ExpressionList_jtExpressionList(el1)) {
                    Expression curr = tom_get_head_ExpressionList_jtExpressionList(el1);
                    // Each sequence member is expanded recursively into the same list with the
                    // same dupAllowed.
                    boolean currChanged = expandFLWORExpr(curr, newExprList, dupAllowed);
                    changed = changed ? true : currChanged;
                }
            }
            return changed;
        }

        //default: keep the expression as is
        newExprList.add(currExpr);
        return changed;
    }

	/**
	 * Rewrites an if expression into FLWOR form, or simplifies it when a branch or the condition
	 * is trivial. Returns null only when the if expression is kept and nothing in it changed.
	 */
	private Expression normalizeIfExpr(IfExpr ie) throws XQueryException{
		boolean changed = false;
		
		Expression if1 = ie.getIfExpression();    		
		if ((if1 instanceof Expression)) {
			Expression tom_match35_4 = if1;
			// A constant condition collapses to the branch it selects, so the other branch is
			// dropped unevaluated.
			if (tom_is_fun_sym_FnTrue(tom_match35_4)) {
				boolean constraints_ok35_0 = true;
				if (constraints_ok35_0) {
					return ie.getThenExpression();
				}
			}        		
			if (tom_is_fun_sym_FnFalse(tom_match35_4)) {
				boolean constraints_ok35_1 = true;
				if (constraints_ok35_1) {
					return ie.getElseExpression();
				}
			}        	
		}        
		Expression then1 = ie.getThenExpression();    	
		Expression else1 = ie.getElseExpression();
		if ((then1 instanceof Expression)) {
			Expression tom_match35_5 = then1;
			if ((else1 instanceof Expression)) {
				Expression tom_match35_6 = else1;
				// If both branches are empty, the whole expression is empty whatever the
				// condition.
				if (tom_is_fun_sym_EmptyExpr(tom_match35_5) && 
						tom_is_fun_sym_EmptyExpr(tom_match35_6)) {
					boolean constraints_ok35_2 = true;
					if (constraints_ok35_2) {
						return tom_make_EmptyExpr();
					}
				}
			}
		}

		if ((then1 instanceof Expression)) {
			if ((else1 instanceof Expression)) {
				Expression elseMatch = else1;        		
				if (tom_is_fun_sym_EmptyExpr(elseMatch)) {
					boolean constraints_ok35_3 = true;
					if (constraints_ok35_3) {
						// The fresh name cannot clash with variables in the condition or branches.
						// A for over the single literal 0 runs exactly once, so the where clause
						// acts as a filter on the then branch.
						String vn = vng.newVarName();
						
						VarDecl vd = (VarDecl)tom_make_ForVar(

								tom_make_QName(null, vn, null), 
								tom_make_LiteralInteger("0"));
						Expression result = tom_make_FLWORExpr(tom_cons_list_ExpressionList(vd, tom_empty_list_ExpressionList()), 
								if1,
								null, 
								ie.getThenExpression());

						return result;
					}
				}     
			}
		}
		if ((then1 instanceof Expression)) {
			Expression thenMatch = then1;

			if ((else1 instanceof Expression)) {
				if (tom_is_fun_sym_EmptyExpr(thenMatch)) {
					boolean constraints_ok35_4 = true;
					if (constraints_ok35_4) {
						// This mirrors the empty-else case: negating the condition keeps only the
						// else branch.
						String vn = vng.newVarName();
						
						VarDecl vd = (VarDecl)tom_make_ForVar(

								tom_make_QName(null, vn, null), 
								tom_make_LiteralInteger("0"));        				
						Expression result = tom_make_FLWORExpr(tom_cons_list_ExpressionList(vd, tom_empty_list_ExpressionList()), 
								tom_make_FnNot(if1),
								null, 
								ie.getElseExpression());
						return result;
					}
				}
			}
		}

		// Keep the IfExpr when it yields at most one item and its type is not empty
		if (keepIfExpr(ie)) {
			// Reduce the condition to an effective boolean value			
			Expression ebv = effectiveBoolean(ie.getIfExpression(), false, false);
			if (ebv != null) {
				changed = true;				
				// Later steps work on the reduced condition through if1.
				if1 = ebv;				
				ie.setIfExpression(ebv);				
				// The cached type is cleared so it is computed again for the new condition.
				ie.getIfExpression().setXQType(null);
				ie.getIfExpression().setTryNormalization(true);
			}

			// Remove the order by from the condition
			Expression wob = nvu.removeOrderBy(if1);
			if (wob != null) {
				changed = true;
				if1 = wob;
			}

			// The if expression is kept only for zero or one item with a type that is not empty. A
			// null type counts as not empty.
			int q = nvu.exprQuantifier(ie);
			if (q == Quantifier.ONE || q == Quantifier.ZERO_OR_ONE) {
				XQType xqt = nvu.getExprType(ie);
				if (xqt == null || !xqt.isEmpty()) {
					if (changed) {
						return ie;
					} else {
						return null;
					}
				}
			}
		}

		// The general case becomes two single-pass FLWORs, each guarded by one of the two
		// complementary conditions.
		String vn1 = vng.newVarName();		
		VarDecl vd1 = (VarDecl)tom_make_ForVar(

				tom_make_QName(null, vn1, null), 
				tom_make_LiteralInteger("0"));
		String vn2 = vng.newVarName();		
		VarDecl vd2 = (VarDecl)tom_make_ForVar(

				tom_make_QName(null, vn2, null), 
				tom_make_LiteralInteger("0"));
		final Expression result1 = tom_make_FLWORExpr(tom_cons_list_ExpressionList(vd1, tom_empty_list_ExpressionList()), 
				ie.getIfExpression(),
				null, 
				ie.getThenExpression());
		// Updating flags come from the branch each FLWOR returns. The sequence is updating if
		// either part is.
		result1.setUpdating(ie.getThenExpression().isUpdating());
		final Expression result2 = tom_make_FLWORExpr(tom_cons_list_ExpressionList(vd2, 		 
				tom_empty_list_ExpressionList()), 
				tom_make_FnNot(cloneAndMakeUnique(ie.getIfExpression())),
				null, 
				ie.getElseExpression());
		result2.setUpdating(ie.getElseExpression().isUpdating());

		Expression result = tom_make_Expr(tom_cons_list_ExpressionList(result1, tom_cons_list_ExpressionList(result2, tom_empty_list_ExpressionList())));

		result.setUpdating(result1.isUpdating() || result2.isUpdating());

		assert(CheckParentsVisitor.checkExpression(result));

		return result;
	}

	/**
	 * Returns whether the if expression should be kept instead of being
	 * rewritten into a sequence of two FLWOR expressions.
	 */
	private boolean keepIfExpr(IfExpr ie) {
		return keepIfExpr;
	}
	
	/**
	 * Moves a FLWOR expression whose single for clause ranges over an SA:XMLQuery
	 * and whose return expression is an SA:XMLQuery (possibly wrapped in constructor
	 * functions) into the returned SA:XMLQuery. Returns null if the pattern does not match.
	 */
	public Expression moveSequenceIntoXMLQuery(Expression expr, boolean supportSequence) throws XQueryException {
		// Matches a for over an SA:XMLQuery, with no other variables and no where clause.
		if (expr instanceof Expression) {
			Expression tom_match121_27 = expr;
			{
				{
					if (tom_is_fun_sym_FLWORExpr(tom_match121_27)) {
						ExpressionList tom_match121_30 = tom_get_slot_FLWORExpr_vars(tom_match121_27);
						{
							{
								if (tom_is_fun_sym_ExpressionList(tom_match121_30)) {
									if (!(tom_is_empty_ExpressionList_jtExpressionList(tom_match121_30))) {
										Expression tom_match121_32 = tom_get_head_ExpressionList_jtExpressionList(tom_match121_30);
										ExpressionList remainingVars = tom_get_tail_ExpressionList_jtExpressionList(tom_match121_30);
										if (tom_is_fun_sym_ForVar(tom_match121_32)) {
											tom_get_slot_ForVar_name(tom_match121_32);
											Expression tom_match121_33 = tom_get_slot_ForVar_expr(tom_match121_32);
											{
												{
													if (tom_is_fun_sym_SaXmlQuery(tom_match121_33)) {
														Expression xmlQueryArg1 = tom_get_slot_SaXmlQuery_arg1(tom_match121_33);
														{
															{
																Expression whereExpr = tom_get_slot_FLWORExpr_whereExpr(tom_match121_27);
																tom_get_slot_FLWORExpr_orderby(tom_match121_27);
																if (tom_is_empty_ExpressionList_jtExpressionList(remainingVars)) {
																	if (tom_is_fun_sym_NullExpr(whereExpr)) {

																		// Merge the outer SA:XMLQuery into the one in the return expression

																		Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(tom_match121_27);																
																		{
																			boolean constraints_ok121_2 = true;
																			if (constraints_ok121_2) {
																				Expression saXmlQuery = returnExpr;																			
																				// Steps through constructor functions, which wrap
																				// their operand as argument 0, to reach the inner
																				// SA:XMLQuery.
																				while (NormalizeVisitorUtil.isConstructorFunction(saXmlQuery)) {
																					saXmlQuery = ((FunctionCall)saXmlQuery).getArguments().get(0);																				
																				}
																																				
																				if (nvu.isXMLQuery(saXmlQuery)) {
																					// The cast assumes that the SA:XMLQuery argument is
																					// a FLWOR expression.
																					FLWORExpr outerFlwor = (FLWORExpr) xmlQueryArg1;
																					FLWORExpr flworExpr = nvu.getXMLQueryArg(saXmlQuery);																				

																					if (flworExpr.getVariables().size() == 1) {

																						Expression varExpr = ((VarDecl)flworExpr.getVariables().get(0)).getExpression();
																						if (varExpr.getExpressionKind() == Expression.VAR_NAME) {
																							Expression varParent = ((VarName)varExpr).getVariableDeclaration().getParent();
																							// The inner FLWOR must iterate over the variable
																							// bound by this outer FLWOR.
																							if (varParent == expr) {
																								
																								if (supportSequence) {
																									Expression current = saXmlQuery.getParent();																			
																									while (current != null && NormalizeVisitorUtil.isConstructorFunction(current)) {
																										Expression origParent = current.getParent();																				
																										FunctionCall constructorCall = (FunctionCall)current;
																										// Each enclosing constructor is pushed inside the
																										// SA:XMLQuery. The result replaces argument 0 of the
																										// next constructor up, so the chain stays linked.
																										current = nvu.pushInSaXmlQuery(constructorCall, false);
																										assert(current != null);
																																						
																										// 32: function call
																										if(origParent.getExpressionKind() == Expression.FUNCTION_CALL) {
																											assert(((FunctionCall)origParent).isConstructorFunction());
																											((FunctionCall)origParent).getArguments().set(0, current);
																										}
																										current = origParent;																				
																									}																																			
																									
																									((FLWORExpr)expr).setReturnExpression(saXmlQuery);
																								}

																								// The result has the form "for outer-vars return for
																								// new-var in outer-return return inner-return".
																								// References to the old inner variable are renamed
																								// to the new one.
																								VarDecl vdl = nvu.newForVar(outerFlwor.getReturnExpression());

																								SubstituteVarNameVisitor svn = new SubstituteVarNameVisitor(((VarDecl)flworExpr.getVariables().get(0)).createVarName(), vdl.createVarName(), this);
																								flworExpr.setVariables(outerFlwor.getVariables());
																								flworExpr.setReturnExpression(new FLWORExpr(
																										DefaultExpressionList.create(vdl), 
																										null, 
																										null, 
																										svn.substitute(flworExpr.getReturnExpression())));
																								flworExpr.setXQType(null);
																								
																								saXmlQuery = ((FLWORExpr)expr).getReturnExpression();																																					

																								// Every wrapper and the query itself now hold new
																								// content, so their cached types are cleared.
																								while (NormalizeVisitorUtil.isConstructorFunction(saXmlQuery)) {
																									saXmlQuery.setXQType(null);
																									saXmlQuery = ((FunctionCall)saXmlQuery).getArguments().get(0);																				
																								}																																				
																								saXmlQuery.setXQType(null);

																								return ((FLWORExpr)expr).getReturnExpression();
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

		// Null means the pattern did not match and nothing was changed.
		return null;
	}	

    /*
     * Rewrites string values, typed values and effective boolean values into explicit function calls
     * and comparisons, using nvu for the type tests.
     */
    /**
     * Returns expr itself when it is already a string, so repeated calls never nest xs:string.
     */
    private Expression castToString(Expression expr)
        throws XQueryException {
        if (nvu.isString(expr))
            return expr;
        else {
            expr = tom_make_XsString(expr);
            return expr;
        }
    }

    private Expression nodeStringValue(final Expression expr)
        throws XQueryException {
        if (expr instanceof Expression) {
            Expression node = expr;

            // For attribute, comment and processing-instruction
            // constructors the value is the concatenation of the
            // string values of their content items.
            if (tom_is_fun_sym_CompAttrConstructor(node)) {
                tom_get_slot_CompAttrConstructor_name(node);
                Expression content = tom_get_slot_CompAttrConstructor_expression(node);
                // Null content fails instanceof and falls through to the general string-value
                // visitor below.
                if (content instanceof Expression) {
                    if (tom_is_fun_sym_Expr(content)) {
                        // Concatenate a list of string values
                        ExpressionList items = tom_get_slot_Expr_sequence(content);
                        // Reconstruct the arg list, casting them to string
                        if (items.size() > 1) {
                            ExpressionList concatArgs = new DefaultExpressionList();
                            ExpressionIterator elit = items.iterator();
                            while (elit.hasNext()) {
                                Expression curr = elit.next();
                                concatArgs.add(castToString(curr));
                            }
                            if (concatArgs.size() == 1)
                                return concatArgs.get(0);
                            // fn:concat is looked up with an arity equal to the argument count,
                            // e.g. three content items need concat with three arguments.
                            return FunctionDecl.createFunctionCall(staticContext.getFunction(new QName("fn", "concat", "http://www.w3.org/2005/xpath-functions"), concatArgs.size()), concatArgs);
                        } else if (items.size() == 0) {
                            return tom_make_LiteralString("");
                        } else {
                            Expression curr = items.get(0);
                            return castToString(curr);
                        }
                    }
                    // Content that is not a sequence expression is cast as a whole.
                    return castToString(content);
                }
            }

            if (tom_is_fun_sym_CompCommentConstructor(node)) {
                Expression content = tom_get_slot_CompCommentConstructor_expression(node);
                if (content instanceof Expression) {
                    if (tom_is_fun_sym_Expr(content)) {
                        // Concatenate a list of string values
                        ExpressionList items = tom_get_slot_Expr_sequence(content);
                        // Reconstruct the arg list, casting them to string
                        if (items.size() > 1) {
                            ExpressionList concatArgs = new DefaultExpressionList();
                            ExpressionIterator elit = items.iterator();
                            while (elit.hasNext()) {
                                Expression curr = elit.next();
                                concatArgs.add(castToString(curr));
                            }
                            if (concatArgs.size() == 1)
                                return concatArgs.get(0);
                            return FunctionDecl.createFunctionCall(staticContext.getFunction(new QName("fn", "concat", "http://www.w3.org/2005/xpath-functions"), concatArgs.size()), concatArgs);
                        } else if (items.size() == 0) {
                            return tom_make_LiteralString("");
                        } else {
                            Expression curr = items.get(0);
                            return castToString(curr);
                        }
                    }
                    return castToString(content);
                }
            }

            if (tom_is_fun_sym_CompPIConstructor(node)) {
                tom_get_slot_CompPIConstructor_target(node);
                Expression characters = tom_get_slot_CompPIConstructor_characters(node);
                if (characters instanceof Expression) {
                    if (tom_is_fun_sym_Expr(characters)) {
                        // Concatenate a list of string values
                        ExpressionList items = tom_get_slot_Expr_sequence(characters);
                        // Reconstruct the arg list, casting them to string
                        if (items.size() > 1) {
                            ExpressionList concatArgs = new DefaultExpressionList();
                            ExpressionIterator elit = items.iterator();
                            while (elit.hasNext()) {
                                Expression curr = elit.next();
                                concatArgs.add(castToString(curr));
                            }
                            if (concatArgs.size() == 1)
                                return concatArgs.get(0);
                            return FunctionDecl.createFunctionCall(staticContext.getFunction(new QName("fn", "concat", "http://www.w3.org/2005/xpath-functions"), concatArgs.size()), concatArgs);
                        } else if (items.size() == 0) {
                            return tom_make_LiteralString("");
                        } else {
                            Expression curr = items.get(0);
                            return castToString(curr);
                        }
                    }
                    return castToString(characters);
                }
            }

            // If none of the above are true, then an explicit
            // string-value is needed
            NodeStringValueVisitor nsvv = new NodeStringValueVisitor(this);
            // If the visitor aborts, no string value can be built and the caller gets null.
            try {
                Expression cExpr = cloneAndMakeUnique(expr);
                cExpr.accept(nsvv);
            } catch (AbortException ae) {
                return null;
            }
            Expression nsv = nsvv.getStringValue();
            int nsvQuantifier = nvu.exprQuantifier(nsv);
            // An unbounded result is joined into one string with an empty separator. A bounded one
            // is cast to xs:string unless it is a string already.
            if (Quantifier.unbounded(nsvQuantifier))
                nsv = tom_make_FnStringJoin(nsv,
                    tom_make_LiteralString(""));
            else if (!nvu.isString(nsv))
                nsv = tom_make_XsString(nsv);
            return nsv;
        }
        // Reached only when expr is null, since instanceof fails on null. With assertions off,
        // this returns null.
        assert false;
        return null;
    }

    /**
     * Returns the column expression only for that exact content shape. Any other shape, or a null
     * expr, yields null.
     */
    private Expression nodeTypedValue(Expression expr)
        throws XQueryException {
        if (expr instanceof Expression) {
            Expression node = expr;

            // Matches an element constructor whose content is exactly one
            // attribute constructor followed by a text constructor over a
            // column; the typed value is that column expression.
            if (tom_is_fun_sym_CompElemConstructor(node)) {
                tom_get_slot_CompElemConstructor_name(node);
                Expression content = tom_get_slot_CompElemConstructor_expression(node);
                if (tom_is_fun_sym_Expr(content)) {
                    ExpressionList seq = tom_get_slot_Expr_sequence(content);
                    if (tom_is_fun_sym_ExpressionList(seq)) {
                        ExpressionList rest = seq;
                        if (!tom_is_empty_ExpressionList_jtExpressionList(rest)) {
                            Expression first = tom_get_head_ExpressionList_jtExpressionList(rest);
                            rest = tom_get_tail_ExpressionList_jtExpressionList(rest);
                            if (tom_is_fun_sym_CompAttrConstructor(first)) {
                                tom_get_slot_CompAttrConstructor_name(first);
                                tom_get_slot_CompAttrConstructor_expression(first);
                                if (!tom_is_empty_ExpressionList_jtExpressionList(rest)) {
                                    Expression second = tom_get_head_ExpressionList_jtExpressionList(rest);
                                    rest = tom_get_tail_ExpressionList_jtExpressionList(rest);
                                    if (tom_is_fun_sym_CompTextConstructor(second)) {
                                        Expression textContent = tom_get_slot_CompTextConstructor_expression(second);
                                        if (tom_is_fun_sym_SaCol(textContent)) {
                                            tom_get_slot_SaCol_arg1(textContent);
                                            tom_get_slot_SaCol_arg2(textContent);
                                            tom_get_slot_SaCol_arg3(textContent);
                                            tom_get_slot_SaCol_arg4(textContent);
                                            // The list must end here, so the element content holds
                                            // exactly the attribute and the text constructor.
                                            if (tom_is_empty_ExpressionList_jtExpressionList(rest)) {
                                                return textContent;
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
        return null;
    }

    /**
     * Compute the effective boolean value of an expression.
     *
     * @param expr expression to apply effective boolean value to
     * @param isFnBooleanCall if true this expr the target of a fn:boolean()
     *        already, and redundant application should be avoided.
     * @param treatEmpty if true then the caller expects the empty sequence to
     *        yield true or false. If false, leave it alone.
     *
     * @return new (normalized) expression for the effective boolean value,
     *         or null where no rewrite is needed
     * @throws XQueryException
     */
    Expression effectiveBoolean(Expression expr, boolean isFnBooleanCall,
        boolean treatEmpty) throws XQueryException {
        final int eq = ComparisonExpr.EQ; final int ne = ComparisonExpr.NE; final int gt = ComparisonExpr.GT; final int quantVar = VarDecl.QUANTIFIED; final int someQE = QuantifiedExpr.SOME; final int litString = Literal.STRING;
        boolean bool = nvu.isBoolean(expr);
        int quantifier = nvu.exprQuantifier(expr);

        // Already boolean and not under fn:boolean: no rewrite when the quantifier is 0, or 1 when
        // treatEmpty is false.
        if (!isFnBooleanCall
                && (bool
                && ((quantifier == Quantifier.ONE)
                || (!(treatEmpty) && (quantifier == Quantifier.ZERO_OR_ONE)))))
            return null;
        XQType exprType = nvu.getExprType(expr);
        // A bare xdt:anyAtomicType, whatever its occurrence, cannot be split by category, so it
        // gets a plain fn:boolean unless the caller is fn:boolean already.
        if ((exprType != null)
                && XQType.createXdtAnyAtomicType().equalsIgnoreOccurrence(exprType))
            return isFnBooleanCall ? null : tom_make_FnBoolean(expr);
        boolean atomic = ((exprType != null) && nvu.isAtomic(expr));
        boolean node = nvu.isNode(expr);
        boolean numeric = nvu.isNumeric(expr);
        boolean stringOrUntyped = nvu.isStringOrUntypedAtomic(expr);
        boolean empty = isEmpty(expr);

        // A statically empty expression becomes false before any category checks, whatever
        // treatEmpty says.
        if (empty)
            return tom_make_FnFalse();

        // A sequence or union type counts as mixed unless exactly one of the boolean, numeric,
        // string-or-untyped and node flags is set. For example, boolean plus numeric is mixed,
        // numeric alone is not, and a sequence type with none of the flags set is also mixed.
        boolean mixed = ((exprType != null)
            && (exprType.isSequence() || exprType.isUnion()) && (!(bool) || numeric || stringOrUntyped)
            && (!(numeric) || bool || stringOrUntyped)
            && (!(stringOrUntyped) || bool || numeric)
            && (!(node) || (bool || numeric || stringOrUntyped)));
        if (mixed) {

            // for a sequence expression, or together fn:boolean() of each item
            if (expr.getExpressionKind() == Expression.EXPR) {
                ExpressionList el = ((Expr) expr).getSequence();
                Expression oe = null;
                // Builds a left-nested or of fn:boolean over each item, e.g. (a, b, c) becomes
                // (boolean(a) or boolean(b)) or boolean(c). An empty sequence leaves oe null,
                // which the caller reads as no rewrite.
                for (int i = 0; i < el.size(); i++) {
                    Expression fnb = tom_make_FnBoolean(el.get(i));
                    if (oe == null)
                        oe = fnb;
                    else
                        oe = tom_make_OrExpr(oe, fnb);
                }
                return oe;
            } else if (expr.getExpressionKind() == Expression.IF_EXPR) {
                // move the fn:boolean() inside the if expr
                IfExpr ie = (IfExpr) expr;
                Expression ebv = effectiveBoolean(ie.getThenExpression(), false, treatEmpty);
                if (ebv != null) {
                    // The branch's cached type no longer fits the rewritten expression, so it is
                    // cleared and the branch is flagged for another normalization pass.
                    ebv.setXQType(null);
                    ebv.setTryNormalization(true);
                    ie.setThenExpression(ebv);
                }
                else
                    ie.setThenExpression(tom_make_FnBoolean(ie.getThenExpression()));
                ebv = effectiveBoolean(ie.getElseExpression(), isFnBooleanCall, treatEmpty);

                if (ebv != null) {
                    ebv.setXQType(null);
                    ebv.setTryNormalization(true);
                    ie.setElseExpression(ebv);
                }
                else
                    ie.setElseExpression(tom_make_FnBoolean(ie.getElseExpression()));
                ie.setXQType(null);
                ie.setTryNormalization(true);
                // The IfExpr is changed in place, so the caller's own expr object now holds the
                // rewritten branches.
                return ie;
            } else if (expr.getExpressionKind() == Expression.FLWOR_EXPR) {
                // move the fn:boolean() inside the flwor return clause
                FLWORExpr flwor = (FLWORExpr) expr;
                Expression newRetExpr = tom_make_FnBoolean(flwor.getReturnExpression());
                // The FLWOR is changed in place, like the IfExpr above.
                flwor.setReturnExpression(newRetExpr);
                flwor.setXQType(null);
                flwor.setTryNormalization(true);
                return flwor;
            } else
                return isFnBooleanCall ? null : tom_make_FnBoolean(expr);
        }

        if (node) {
            // Nillable node sequences test for existence. Any other node quantifier is asserted to
            // be 2 or 0 and yields true outright.
            if (Quantifier.nillable(quantifier))
                return tom_make_FnExists(expr);
            else {
                assert (quantifier == Quantifier.ONE_OR_MORE
                    || quantifier == Quantifier.ONE);
                return tom_make_FnTrue();
            }
        }

        Expression test = null;
        if (bool) {
            // A boolean that is not unbounded is its own test. An unbounded one is compared with
            // fn:true() using the eq code.
            if (!Quantifier.unbounded(quantifier))
                test = expr;
            else
                test = tom_make_ComparisonExpr(expr, eq, tom_make_FnTrue());
        }
        if ((test == null) && numeric)
            test = tom_make_ComparisonExpr(expr, ne,
                    tom_make_LiteralInteger("0"));

        if ((test == null) && stringOrUntyped) {
            if (!nvu.isString(expr))
                expr = tom_make_XsString(expr);
            test = tom_make_ComparisonExpr(expr, ne, tom_make_Literal(litString, ""));
        }
        if (test != null) {
            // expr already sits inside test, so fn:exists gets its own copy from
            // cloneAndMakeUnique. Because expr may have been wrapped in xs:string above, the copy
            // is of the cast form.
            if (treatEmpty && Quantifier.nillable(quantifier))
                return tom_make_AndExpr(tom_make_FnExists(
                        cloneAndMakeUnique(expr)), test);
            else
                return test;
        }
        // Only an untyped or empty type is expected to fall through to a plain fn:boolean.
        assert ((exprType == null)
            || ((exprType != null) && exprType.isEmpty()));
        return isFnBooleanCall ? null : tom_make_FnBoolean(expr);
    }

    /*
     * A visitor that knows how to traverse an expression tree and can do normalization.
     */
    /**
     * Simplifies an and-expression; falls back to merging xml queries when no rule applies.
     */
    private Expression normalizeAndExpr(AndExpr ae) throws XQueryException {
        // Rules are tried top to bottom and the first one that returns wins, so their order is
        // part of the behavior. A node that is not an Expression skips every rule and goes
        // straight to the xml-query merge at the end.
        if(ae instanceof Expression) {
            Expression tom_expr = (Expression)ae;
            // and(true, x) reduces to x, in its effective-boolean form when effectiveBoolean
            // offers one. A null result means no conversion, and x is returned unchanged.
            if(tom_is_fun_sym_AndExpr(tom_expr)) {
                Expression tom_match_NormalizeVisitor_13_1_tom_term = tom_get_slot_AndExpr_lhs(tom_expr);
                Expression tom_match_NormalizeVisitor_13_1_tom_lhs = tom_get_slot_AndExpr_rhs(tom_expr);
                if(tom_is_fun_sym_FnTrue(tom_match_NormalizeVisitor_13_1_tom_term)) {
                    Expression tom_match_NormalizeVisitor_13_2_tom_expr;
                    boolean tom_match_NormalizeVisitor_13_2_tom_termFlag =false;
                    tom_match_NormalizeVisitor_13_2_tom_expr = tom_match_NormalizeVisitor_13_1_tom_lhs;
                    tom_match_NormalizeVisitor_13_2_tom_termFlag =true;
                    if(tom_match_NormalizeVisitor_13_2_tom_termFlag) {
                        {
                            //empty and false may differ here, so check whether the context is null-sensitive
                            final boolean treatEmpty = isNullSensitiveFnBoolean(ae);
                            final Expression e2 = effectiveBoolean(tom_match_NormalizeVisitor_13_2_tom_expr, false, treatEmpty);
                            if(e2!=null) {
                                    return e2;
                            }
                            return tom_match_NormalizeVisitor_13_2_tom_expr;
                        }
                    }
                }

            }

            // Mirror of the rule above, for and(x, true).
            if (tom_is_fun_sym_AndExpr(tom_expr)) {
                Expression tom_match_NormalizeVisitor_13_1_tom_lhs = tom_get_slot_AndExpr_lhs(tom_expr);
                Expression tom_match_NormalizeVisitor_13_1_tom_term = tom_get_slot_AndExpr_rhs(tom_expr);
                if (tom_is_fun_sym_FnTrue(tom_match_NormalizeVisitor_13_1_tom_term)) {
                    Expression tom_match_NormalizeVisitor_13_2_tom_expr;
                    boolean tom_match_NormalizeVisitor_13_2_tom_termFlag = false;
                    tom_match_NormalizeVisitor_13_2_tom_expr = tom_match_NormalizeVisitor_13_1_tom_lhs;
                    tom_match_NormalizeVisitor_13_2_tom_termFlag = true;
                    if (tom_match_NormalizeVisitor_13_2_tom_termFlag) {
                        {
                            //empty and false may differ here, so check whether the context is null-sensitive
                            final boolean treatEmpty = isNullSensitiveFnBoolean(ae);
                            final Expression e2 = effectiveBoolean(tom_match_NormalizeVisitor_13_2_tom_expr, false, treatEmpty);
                            if (e2 != null) {
                                    return e2;
                            }
                            return tom_match_NormalizeVisitor_13_2_tom_expr;
                        }
                    }
                }

            }

            // A false operand makes the whole conjunction false whatever the other side is, so the
            // other operand is not inspected.
            if(tom_is_fun_sym_AndExpr(tom_expr)) {
                tom_get_slot_AndExpr_lhs(tom_expr);
                Expression tom_match_NormalizeVisitor_13_1_tom_term = tom_get_slot_AndExpr_rhs(tom_expr);
                if(tom_is_fun_sym_FnFalse(tom_match_NormalizeVisitor_13_1_tom_term)) {
                    return tom_make_FnFalse();
                }

            }
            if(tom_is_fun_sym_AndExpr(tom_expr)) {
                Expression tom_match_NormalizeVisitor_13_1_tom_term = tom_get_slot_AndExpr_lhs(tom_expr);
                tom_get_slot_AndExpr_rhs(tom_expr);
                if(tom_is_fun_sym_FnFalse(tom_match_NormalizeVisitor_13_1_tom_term)) {
                    return tom_make_FnFalse();
                }

            }
            // For and(exists(col), pred), the exists test is dropped when pred already contains an
            // exists check on the same column, because pred then cannot hold without it.
            if(tom_is_fun_sym_AndExpr(tom_expr)) {
                Expression tom_match_NormalizeVisitor_13_1_tom_lhs = tom_get_slot_AndExpr_lhs(tom_expr);
                Expression tom_match_NormalizeVisitor_13_1_tom_term = tom_get_slot_AndExpr_rhs(tom_expr);
                if(tom_is_fun_sym_FnExists(tom_match_NormalizeVisitor_13_1_tom_lhs)) {
                    {
                        tom_get_slot_FnExists_arg(tom_match_NormalizeVisitor_13_1_tom_lhs);
                        final Expression fnExistsE1 = tom_match_NormalizeVisitor_13_1_tom_lhs;
                        final Expression pred = tom_match_NormalizeVisitor_13_1_tom_term;
                        if( predIncludesFnExistsOnCol(pred,(FunctionCall)fnExistsE1 ) ) {
                            return pred;
                        }
                        {
                            // If pred lacks the check, only the direct parent is consulted. If
                            // that parent is an and-expression whose other operand holds an exists
                            // check on the same column, the sibling already enforces the check, so
                            // pred alone is kept. The loop always breaks after its first pass, so
                            // grandparents are never examined.
                            Expression parent = ae.getParent();
                            while (parent != null) {
                                if (parent instanceof Expression) {
                                    Expression tom_parent = parent;
                                    if (tom_is_fun_sym_AndExpr(tom_parent)) {
                                        Expression tom_match_NormalizeVisitor_40_1_tom_e1 = tom_get_slot_AndExpr_lhs(tom_parent);
                                        Expression tom_match_NormalizeVisitor_40_1_tom_e2 = tom_get_slot_AndExpr_rhs(tom_parent);
                                        {
                                            // ae is compared by reference to find out which side
                                            // of the parent it occupies.
                                            if (ae == tom_match_NormalizeVisitor_40_1_tom_e1 && predIncludesFnExistsOnCol(tom_match_NormalizeVisitor_40_1_tom_e2, (FunctionCall) fnExistsE1)) {
                                                return pred;
                                            }
                                            if (ae == tom_match_NormalizeVisitor_40_1_tom_e2 && predIncludesFnExistsOnCol(tom_match_NormalizeVisitor_40_1_tom_e1, (FunctionCall) fnExistsE1)) {
                                                return pred;
                                            }
                                            parent = parent.getParent();
                                        }
                                    }
                                    if (true) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

            }

            // Mirror of the exists rule, with fn:exists on the right-hand side and the predicate
            // on the left.
            if(tom_is_fun_sym_AndExpr(tom_expr)) {
                Expression tom_match_NormalizeVisitor_13_1_tom_lhs = tom_get_slot_AndExpr_lhs(tom_expr);
                Expression tom_match_NormalizeVisitor_13_1_tom_term = tom_get_slot_AndExpr_rhs(tom_expr);
                if(tom_is_fun_sym_FnExists(tom_match_NormalizeVisitor_13_1_tom_term)) {
                    {
                        tom_get_slot_FnExists_arg(tom_match_NormalizeVisitor_13_1_tom_term);
                        final Expression fnExistsE1 = tom_match_NormalizeVisitor_13_1_tom_term;
                        final Expression pred = tom_match_NormalizeVisitor_13_1_tom_lhs;
                        if( predIncludesFnExistsOnCol(pred, (FunctionCall)fnExistsE1) ) {
                            return pred;
                        }
                        {
                            Expression parent = ae.getParent();
                            while (parent != null) {
                                if (parent instanceof Expression) {
                                    Expression tom_parent = parent;
                                    if (tom_is_fun_sym_AndExpr(tom_parent)) {
                                        Expression tom_match_NormalizeVisitor_50_1_tom_e1 = tom_get_slot_AndExpr_lhs(tom_parent);
                                        Expression tom_match_NormalizeVisitor_50_1_tom_e2 = tom_get_slot_AndExpr_rhs(tom_parent);
                                        {
                                            if (ae == tom_match_NormalizeVisitor_50_1_tom_e1 && predIncludesFnExistsOnCol(tom_match_NormalizeVisitor_50_1_tom_e2, (FunctionCall) fnExistsE1)) {
                                                return pred;
                                            }
                                            if (ae == tom_match_NormalizeVisitor_50_1_tom_e2 && predIncludesFnExistsOnCol(tom_match_NormalizeVisitor_50_1_tom_e1, (FunctionCall) fnExistsE1)) {
                                                return pred;
                                            }
                                            parent = parent.getParent();
                                        }
                                    }
                                    if (true) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

            }

            // For a and (a and b), or a and (b and a), the outer a is already required by the
            // inner conjunction, so the inner and-expression is returned as it stands.
            if(tom_is_fun_sym_AndExpr(tom_expr)) {
                Expression tom_match_NormalizeVisitor_13_1_tom_arg1 = tom_get_slot_AndExpr_lhs(tom_expr);
                Expression tom_match_NormalizeVisitor_13_1_tom_arg2 = tom_get_slot_AndExpr_rhs(tom_expr);
                if(tom_is_fun_sym_AndExpr(tom_match_NormalizeVisitor_13_1_tom_arg2)) {
                    Expression tom_match_NormalizeVisitor_13_2_tom_arg2_a = tom_get_slot_AndExpr_lhs(tom_match_NormalizeVisitor_13_1_tom_arg2);
                    Expression tom_match_NormalizeVisitor_13_2_tom_arg2_b = tom_get_slot_AndExpr_rhs(tom_match_NormalizeVisitor_13_1_tom_arg2);
                    if((tom_match_NormalizeVisitor_13_1_tom_arg1).equalsExpression(tom_match_NormalizeVisitor_13_2_tom_arg2_a) || (tom_match_NormalizeVisitor_13_1_tom_arg1).equalsExpression(tom_match_NormalizeVisitor_13_2_tom_arg2_b)) {
                        final Expression e = tom_match_NormalizeVisitor_13_1_tom_arg2;
                        return e;
                    }

                }

            }
            // Mirror for (a and b) and a, or (b and a) and a.
            if(tom_is_fun_sym_AndExpr(tom_expr)) {
                Expression tom_match_NormalizeVisitor_13_1_tom_arg2 = tom_get_slot_AndExpr_lhs(tom_expr);
                Expression tom_match_NormalizeVisitor_13_1_tom_arg1 = tom_get_slot_AndExpr_rhs(tom_expr);
                if(tom_is_fun_sym_AndExpr(tom_match_NormalizeVisitor_13_1_tom_arg2)) {
                    Expression tom_match_NormalizeVisitor_13_2_tom_arg2_a = tom_get_slot_AndExpr_lhs(tom_match_NormalizeVisitor_13_1_tom_arg2);
                    Expression tom_match_NormalizeVisitor_13_2_tom_arg2_b = tom_get_slot_AndExpr_rhs(tom_match_NormalizeVisitor_13_1_tom_arg2);
                    if((tom_match_NormalizeVisitor_13_1_tom_arg1).equalsExpression(tom_match_NormalizeVisitor_13_2_tom_arg2_a) || (tom_match_NormalizeVisitor_13_1_tom_arg1).equalsExpression(tom_match_NormalizeVisitor_13_2_tom_arg2_b)) {
                        final Expression e = tom_match_NormalizeVisitor_13_1_tom_arg2;
                        return e;
                    }

                }

            }
            // Absorption: a and (a or b) equals a, since the or-branch is true whenever a is.
            if(tom_is_fun_sym_AndExpr(tom_expr)) {
                Expression tom_match_NormalizeVisitor_13_1_tom_arg1 = tom_get_slot_AndExpr_lhs(tom_expr);
                Expression tom_match_NormalizeVisitor_13_1_tom_arg2 = tom_get_slot_AndExpr_rhs(tom_expr);
                if(tom_is_fun_sym_OrExpr(tom_match_NormalizeVisitor_13_1_tom_arg2)) {
                    Expression tom_match_NormalizeVisitor_13_2_tom_arg2_a = tom_get_slot_OrExpr_leftHandSide(tom_match_NormalizeVisitor_13_1_tom_arg2);
                    Expression tom_match_NormalizeVisitor_13_2_tom_arg2_b = tom_get_slot_OrExpr_rightHandSide(tom_match_NormalizeVisitor_13_1_tom_arg2);
                    if((tom_match_NormalizeVisitor_13_1_tom_arg1).equalsExpression(tom_match_NormalizeVisitor_13_2_tom_arg2_a) || (tom_match_NormalizeVisitor_13_1_tom_arg1).equalsExpression(tom_match_NormalizeVisitor_13_2_tom_arg2_b)) {
                        final Expression e = tom_match_NormalizeVisitor_13_1_tom_arg1;
                        return e;
                    }

                }

            }
            // Mirror for (a or b) and a.
            if(tom_is_fun_sym_AndExpr(tom_expr)) {
                Expression tom_match_NormalizeVisitor_13_1_tom_arg2 = tom_get_slot_AndExpr_lhs(tom_expr);
                Expression tom_match_NormalizeVisitor_13_1_tom_arg1 = tom_get_slot_AndExpr_rhs(tom_expr);
                if(tom_is_fun_sym_OrExpr(tom_match_NormalizeVisitor_13_1_tom_arg2)) {
                    Expression tom_match_NormalizeVisitor_13_2_tom_arg2_a = tom_get_slot_OrExpr_leftHandSide(tom_match_NormalizeVisitor_13_1_tom_arg2);
                    Expression tom_match_NormalizeVisitor_13_2_tom_arg2_b = tom_get_slot_OrExpr_rightHandSide(tom_match_NormalizeVisitor_13_1_tom_arg2);
                    if((tom_match_NormalizeVisitor_13_1_tom_arg1).equalsExpression(tom_match_NormalizeVisitor_13_2_tom_arg2_a) || (tom_match_NormalizeVisitor_13_1_tom_arg1).equalsExpression(tom_match_NormalizeVisitor_13_2_tom_arg2_b)) {
                        final Expression e = tom_match_NormalizeVisitor_13_1_tom_arg1;
                        return e;
                    }

                }

            }
            // This rule matches every and-expression, so the rules below it run only when neither
            // operand has an effective-boolean rewrite and the two operands differ.
            if(tom_is_fun_sym_AndExpr(tom_expr)) {
                Expression tom_match_NormalizeVisitor_13_1_tom_arg1 = tom_get_slot_AndExpr_lhs(tom_expr);
                Expression tom_match_NormalizeVisitor_13_1_tom_arg2 = tom_get_slot_AndExpr_rhs(tom_expr);
                {
                    {
                        Expression e1 = tom_match_NormalizeVisitor_13_1_tom_arg1;
                        Expression e2 = tom_match_NormalizeVisitor_13_1_tom_arg2;
                        // Both operands are converted with the null-sensitivity flag fixed at
                        // false. Only the collapsed duplicate further down checks whether the
                        // context is null-sensitive.
                        Expression e1b = effectiveBoolean(e1, false, false);
                        Expression e2b = effectiveBoolean(e2, false, false);
                        if(e1b!=null || e2b!=null) {
                            // The node is changed in place and the same instance is returned, so
                            // anything already holding a reference to ae sees the new operands.
                            ae.setLeftHandSide(e1b!=null?e1b:e1);
                            ae.setRightHandSide(e2b!=null?e2b:e2);
                            return ae;
                        }
                        //duplicate operands collapse into one
                        if(e1.equalsExpression(e2)){
                            //empty and false may differ here, so check whether the context is null-sensitive
                            final boolean treatEmpty = isNullSensitiveFnBoolean(ae);
                            final Expression e3 = effectiveBoolean(e1, false, treatEmpty);
                            if(e3!=null) {
                                return e3;
                            }else{
                                return e1;
                            }
                        }
                    }
                }
            }

            // Matches string-length(x) compared with operator code 201 against the integer literal
            // 0, together with x compared with operator code 200 against a string literal. Only
            // the second comparison is kept.
            if(tom_is_fun_sym_AndExpr(tom_expr)) {
                Expression tom_match_NormalizeVisitor_13_1_tom_lhs = tom_get_slot_AndExpr_lhs(tom_expr);
                Expression tom_match_NormalizeVisitor_13_1_tom_rhs = tom_get_slot_AndExpr_rhs(tom_expr);
                if(tom_is_fun_sym_ComparisonExpr(tom_match_NormalizeVisitor_13_1_tom_lhs)) {
                    final Expression tom_match_NormalizeVisitor_16_2_tom_lhs = tom_get_slot_ComparisonExpr_leftHandSide(tom_match_NormalizeVisitor_13_1_tom_lhs);
                    int tom_match_NormalizeVisitor_16_2_tom_operator = tom_get_slot_ComparisonExpr_operator(tom_match_NormalizeVisitor_13_1_tom_lhs);
                    final Expression tom_match_NormalizeVisitor_16_2_tom_rhs = tom_get_slot_ComparisonExpr_rightHandSide(tom_match_NormalizeVisitor_13_1_tom_lhs);
                    if(tom_is_fun_sym_FnStringLength(tom_match_NormalizeVisitor_16_2_tom_lhs)) {
                        Expression tom_match_NormalizeVisitor_16_3_tom_arg1 = tom_get_slot_FnStringLength_arg1(tom_match_NormalizeVisitor_16_2_tom_lhs);
                        if(tom_is_fun_sym_LiteralInteger(tom_match_NormalizeVisitor_16_2_tom_rhs)) {
                            String tom_match_NormalizeVisitor_16_3_tom_value = tom_get_slot_LiteralInteger_value(tom_match_NormalizeVisitor_16_2_tom_rhs);
                            // The integer literal is matched by its exact text "0", so a zero
                            // written another way, such as "00", does not trigger this rule.
                            if(tom_terms_equal_String("0", tom_match_NormalizeVisitor_16_3_tom_value)) {
                                if(tom_is_fun_sym_ComparisonExpr(tom_match_NormalizeVisitor_13_1_tom_rhs)) {
                                    Expression tom_match_NormalizeVisitor_16_4_tom_lhs = tom_get_slot_ComparisonExpr_leftHandSide(tom_match_NormalizeVisitor_13_1_tom_rhs);
                                    int tom_match_NormalizeVisitor_16_4_tom_operator = tom_get_slot_ComparisonExpr_operator(tom_match_NormalizeVisitor_13_1_tom_rhs);
                                    final Expression tom_match_NormalizeVisitor_16_4_tom_rhs = tom_get_slot_ComparisonExpr_rightHandSide(tom_match_NormalizeVisitor_13_1_tom_rhs);
                                    if(tom_is_fun_sym_LiteralString(tom_match_NormalizeVisitor_16_4_tom_rhs)) {
                                        tom_get_slot_LiteralString_value(tom_match_NormalizeVisitor_16_4_tom_rhs);
                                        {
                                            if(tom_match_NormalizeVisitor_16_2_tom_operator == (ComparisonExpr.NE) && tom_match_NormalizeVisitor_16_4_tom_operator == (ComparisonExpr.EQ)) {
                                                // An empty string literal blocks the rewrite. The
                                                // string-length argument must also be the same
                                                // expression, by equalsExpression, as the one
                                                // compared against the string.
                                                if(!((Literal) tom_match_NormalizeVisitor_16_4_tom_rhs).getCharacters().isEmpty() && tom_match_NormalizeVisitor_16_3_tom_arg1.equalsExpression(tom_match_NormalizeVisitor_16_4_tom_lhs)) {
                                                    // The result reuses the string-length argument,
                                                    // which equalsExpression has matched to the original
                                                    // left-hand side, along with the second comparison's
                                                    // operator and literal.
                                                    Expression tom_result= tom_make_ComparisonExpr(tom_match_NormalizeVisitor_16_3_tom_arg1,tom_match_NormalizeVisitor_16_4_tom_operator,tom_match_NormalizeVisitor_16_4_tom_rhs);
                                                    return tom_result;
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
            // The same reduction with the comparisons in the opposite order: the string comparison
            // on the left, the string-length test on the right.
            if(tom_is_fun_sym_AndExpr(tom_expr)) {
                Expression tom_match_NormalizeVisitor_13_1_tom_lhs = tom_get_slot_AndExpr_lhs(tom_expr);
                Expression tom_match_NormalizeVisitor_13_1_tom_rhs = tom_get_slot_AndExpr_rhs(tom_expr);
                if(tom_is_fun_sym_ComparisonExpr(tom_match_NormalizeVisitor_13_1_tom_lhs)) {
                    final Expression tom_match_NormalizeVisitor_15_2_tom_lhs = tom_get_slot_ComparisonExpr_leftHandSide(tom_match_NormalizeVisitor_13_1_tom_lhs);
                    final int tom_match_NormalizeVisitor_15_2_tom_operator = tom_get_slot_ComparisonExpr_operator(tom_match_NormalizeVisitor_13_1_tom_lhs);
                    final Expression tom_match_NormalizeVisitor_15_2_tom_rhs = tom_get_slot_ComparisonExpr_rightHandSide(tom_match_NormalizeVisitor_13_1_tom_lhs);
                    if(tom_is_fun_sym_LiteralString(tom_match_NormalizeVisitor_15_2_tom_rhs)) {
                        tom_get_slot_LiteralString_value(tom_match_NormalizeVisitor_15_2_tom_rhs);
                        if(tom_is_fun_sym_ComparisonExpr(tom_match_NormalizeVisitor_13_1_tom_rhs)) {
                            Expression tom_match_NormalizeVisitor_15_4_tom_lhs = tom_get_slot_ComparisonExpr_leftHandSide(tom_match_NormalizeVisitor_13_1_tom_rhs);
                            int tom_match_NormalizeVisitor_15_4_tom_operator = tom_get_slot_ComparisonExpr_operator(tom_match_NormalizeVisitor_13_1_tom_rhs);
                            final Expression tom_match_NormalizeVisitor_15_4_tom_rhs = tom_get_slot_ComparisonExpr_rightHandSide(tom_match_NormalizeVisitor_13_1_tom_rhs);
                            if(tom_is_fun_sym_FnStringLength(tom_match_NormalizeVisitor_15_4_tom_lhs)) {
                                Expression tom_match_NormalizeVisitor_15_5_tom_arg1 = tom_get_slot_FnStringLength_arg1(tom_match_NormalizeVisitor_15_4_tom_lhs);
                                if(tom_is_fun_sym_LiteralInteger(tom_match_NormalizeVisitor_15_4_tom_rhs)) {
                                    String tom_match_NormalizeVisitor_15_6_tom_value = tom_get_slot_LiteralInteger_value(tom_match_NormalizeVisitor_15_4_tom_rhs);
                                    {
                                        if(tom_terms_equal_String("0", tom_match_NormalizeVisitor_15_6_tom_value)) {
                                            if(tom_match_NormalizeVisitor_15_4_tom_operator == (ComparisonExpr.NE) && tom_match_NormalizeVisitor_15_2_tom_operator == (ComparisonExpr.EQ)) {
                                                if(!((Literal) tom_match_NormalizeVisitor_15_2_tom_rhs).getCharacters().isEmpty() && tom_match_NormalizeVisitor_15_5_tom_arg1.equalsExpression(tom_match_NormalizeVisitor_15_2_tom_lhs)) {
                                                    Expression tom_result= tom_make_ComparisonExpr(tom_match_NormalizeVisitor_15_5_tom_arg1,tom_match_NormalizeVisitor_15_2_tom_operator,tom_match_NormalizeVisitor_15_2_tom_rhs);
                                                    return tom_result;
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
        // Reached when no rule returned, including exists rules whose checks did not hold. The
        // and-expression is handed to mergeXmlQueries as it stands.
        return nvu.mergeXmlQueries(ae);
    }

    /**
     * Tries the rewrite rules in order, and the first one that matches returns. "true or x" and "x
     * or true" become true. "x or false" and "false or x" reduce to x. Absorption turns "a or (a
     * and b)" into a and "a or (a or b)" into the inner or. Any other or has its sides reduced to
     * their effective boolean form, or collapses when both sides are equal.
     */
    private Expression normalizeOrExpr(OrExpr oe) throws XQueryException {
        {
            if (oe instanceof Expression) {
                Expression orNode = (Expression) ((Object) oe);
                if (tom_is_fun_sym_OrExpr(orNode)) {
                    Expression  leftHandSide  = tom_get_slot_OrExpr_leftHandSide(orNode) ;
                    tom_get_slot_OrExpr_rightHandSide(orNode);
                    if (tom_is_fun_sym_FnTrue(leftHandSide) ) {
                        boolean tomMatch296_1= true ;
                        if(tomMatch296_1) {
                            {
                                return tom_make_FnTrue();
                            }
                        }
                    }
                }
                if (tom_is_fun_sym_OrExpr(orNode)) {
                    tom_get_slot_OrExpr_leftHandSide(orNode);
                    Expression  rightHandSide  = tom_get_slot_OrExpr_rightHandSide(orNode) ;
                    if (tom_is_fun_sym_FnTrue(rightHandSide) ) {
                        boolean tomMatch297_1= true ;
                        if(tomMatch297_1) {
                            {
                                return tom_make_FnTrue();
                            }
                        }
                    }
                }
                if (tom_is_fun_sym_OrExpr(orNode)) {
                    Expression  leftHandSide  = tom_get_slot_OrExpr_leftHandSide(orNode) ;
                    Expression  rightHandSide  = tom_get_slot_OrExpr_rightHandSide(orNode) ;
                    Expression  operand  = leftHandSide;
                    if (tom_is_fun_sym_FnFalse(rightHandSide) ) {
                        boolean tomMatch298_1= true ;
                        if(tomMatch298_1) {
                            {
                                // An XML query operand is returned unchanged, without being
                                // wrapped as an effective boolean.
                                if (nvu.isXMLQuery(operand)) {
                                    return operand;
                                }
                                // Whether an empty result counts is decided from the enclosing or
                                // expression, not from the operand.
                                boolean treatEmpty = isNullSensitiveFnBoolean(oe);
                                Expression effBool = effectiveBoolean(operand, false, treatEmpty);
                                // A null result means effectiveBoolean made no rewrite, so the
                                // operand is kept.
                                return (effBool != null) ? effBool : operand;
                            }
                        }
                    }
                }
                if (tom_is_fun_sym_OrExpr(orNode)) {
                    Expression  leftHandSide  = tom_get_slot_OrExpr_leftHandSide(orNode) ;
                    Expression  rightHandSide  = tom_get_slot_OrExpr_rightHandSide(orNode) ;
                    if (tom_is_fun_sym_FnFalse(leftHandSide) ) {
                        Expression  operand  = rightHandSide;
                        boolean tomMatch299_1= true ;
                        if(tomMatch299_1) {
                            {
                                if (nvu.isXMLQuery(operand)) {
                                    return operand;
                                }
                                boolean treatEmpty = isNullSensitiveFnBoolean(oe);
                                Expression effBool = effectiveBoolean(operand, false, treatEmpty);
                                return (effBool != null) ? effBool : operand;
                            }
                        }
                    }
                }
                if (tom_is_fun_sym_OrExpr(orNode)) {
                    Expression  leftHandSide  = tom_get_slot_OrExpr_leftHandSide(orNode) ;
                    Expression  rightHandSide  = tom_get_slot_OrExpr_rightHandSide(orNode) ;
                    Expression  arg1  = leftHandSide;
                    if (tom_is_fun_sym_AndExpr(rightHandSide) ) {
                        Expression  rightHandSideLhs  = tom_get_slot_AndExpr_lhs(rightHandSide) ;
                        Expression  rightHandSideRhs  = tom_get_slot_AndExpr_rhs(rightHandSide) ;
                        Expression  arg2  = rightHandSideLhs;
                        Expression  arg3  = rightHandSideRhs;
                        boolean tomMatch300_3= true ;
                        // Absorption rule, for example "$a or ($a and $b)" becomes "$a". It
                        // applies whichever side of the and repeats the left operand.
                        if(tomMatch300_3) if(!((arg1.equalsExpression(arg2) || arg1.equalsExpression(arg3))==true)) tomMatch300_3= false;
                        if(tomMatch300_3) {
                            {
                                return arg1;
                            }
                        }
                    }
                }
                if (tom_is_fun_sym_OrExpr(orNode)) {
                    Expression  leftHandSide  = tom_get_slot_OrExpr_leftHandSide(orNode) ;
                    Expression  rightHandSide  = tom_get_slot_OrExpr_rightHandSide(orNode) ;
                    if (tom_is_fun_sym_AndExpr(leftHandSide) ) {
                        Expression  leftHandSideLhs  = tom_get_slot_AndExpr_lhs(leftHandSide) ;
                        Expression  leftHandSideRhs  = tom_get_slot_AndExpr_rhs(leftHandSide) ;
                        Expression  arg2  = leftHandSideLhs;
                        Expression  arg3  = leftHandSideRhs;
                        Expression  arg1  = rightHandSide;
                        boolean tomMatch301_3= true ;
                        if(tomMatch301_3) if(!((arg1.equalsExpression(arg2) || arg1.equalsExpression(arg3))==true)) tomMatch301_3= false;
                        if(tomMatch301_3) {
                            {
                                return arg1;
                            }
                        }
                    }
                }
                if (tom_is_fun_sym_OrExpr(orNode)) {
                    Expression  leftHandSide  = tom_get_slot_OrExpr_leftHandSide(orNode) ;
                    Expression  rightHandSide  = tom_get_slot_OrExpr_rightHandSide(orNode) ;
                    Expression  arg1  = leftHandSide;
                    if (tom_is_fun_sym_OrExpr(rightHandSide) ) {
                        Expression  rightHandSideLeftHandSide  = tom_get_slot_OrExpr_leftHandSide(rightHandSide) ;
                        Expression  rightHandSideRightHandSide  = tom_get_slot_OrExpr_rightHandSide(rightHandSide) ;
                        Expression  arg2  = rightHandSideLeftHandSide;
                        Expression  arg3  = rightHandSideRightHandSide;
                        // In "$a or ($a or $b)" the outer $a is redundant, so the inner or is
                        // returned.
                        Expression  innerBoolOp  = rightHandSide;
                        boolean tomMatch302_3= true ;
                        if(tomMatch302_3) if(!((arg1.equalsExpression(arg2) || arg1.equalsExpression(arg3))==true)) tomMatch302_3= false;
                        if(tomMatch302_3) {
                            {
                                return innerBoolOp;
                            }
                        }
                    }
                }
                if (tom_is_fun_sym_OrExpr(orNode)) {
                    Expression  leftHandSide  = tom_get_slot_OrExpr_leftHandSide(orNode) ;
                    Expression  rightHandSide  = tom_get_slot_OrExpr_rightHandSide(orNode) ;
                    if (tom_is_fun_sym_OrExpr(leftHandSide) ) {
                        Expression  leftHandSideLeftHandSide  = tom_get_slot_OrExpr_leftHandSide(leftHandSide) ;
                        Expression  leftHandSideRightHandSide  = tom_get_slot_OrExpr_rightHandSide(leftHandSide) ;
                        Expression  arg2  = leftHandSideLeftHandSide;
                        Expression  arg3  = leftHandSideRightHandSide;
                        Expression  innerBoolOp  = leftHandSide;
                        Expression  arg1  = rightHandSide;
                        boolean tomMatch303_3= true ;
                        if(tomMatch303_3) if(!((arg1.equalsExpression(arg2) || arg1.equalsExpression(arg3))==true)) tomMatch303_3= false;
                        if(tomMatch303_3) {
                            {
                                return innerBoolOp;
                            }
                        }
                    }
                }
                if (tom_is_fun_sym_OrExpr(orNode)) {
                    Expression  leftHandSide  = tom_get_slot_OrExpr_leftHandSide(orNode) ;
                    Expression  rightHandSide  = tom_get_slot_OrExpr_rightHandSide(orNode) ;
                    Expression  lhs  = leftHandSide;
                    Expression  rhs  = rightHandSide;
                    boolean tomMatch304_1= true ;
                    // This is the fallback for any or expression that the rules above did not
                    // match.
                    if(tomMatch304_1) { {
                        Expression effBoolLhs = effectiveBoolean(lhs, false, false);
                        Expression effBoolRhs = effectiveBoolean(rhs, false, false);
                        // The matching sides are rewritten in place, and the same OrExpr is
                        // returned. Because of this early return, the equal-sides check below is
                        // reached only when neither side could be rewritten.
                        if (effBoolLhs != null  || effBoolRhs  != null ) {
                            oe.setLeftHandSide(effBoolLhs != null ? effBoolLhs : lhs);
                            oe.setRightHandSide(effBoolRhs != null ? effBoolRhs : rhs);
                            return oe;
                        }
                        // "x or x" reduces to x, or to its effective boolean form when one exists.
                        if (lhs.equalsExpression(rhs)) {
                            boolean treatEmpty = isNullSensitiveFnBoolean(oe);
                            Expression effBool = effectiveBoolean(lhs, false, treatEmpty);
                            return (effBool != null) ? effBool : lhs;
                        } // if
                    }}
                }
            }
        }
        // Reached only when no rule above returned.
        return nvu.mergeXmlQueries(oe);
    }
    /**
     * Substitutes every prolog variable declaration into e and returns true if any occurrence was
     * replaced. Returns false when no declarations were recorded, and also when an external
     * variable has no type declaration, even if earlier declarations were already substituted.
     */
    private boolean inlineGlobalVars(Expression e) throws XQueryException {
        boolean changed = false;
        ExpressionListIterator vi = null;
        if (_mainModuleDeclarations == null) {
            return false;
        } // if
        vi = _mainModuleDeclarations.listIterator();
        while (vi != null && vi.hasNext() ) {
            Expression currDecl = vi.next();
            // Only declarations of kind 70 are handled, and they are cast to VarDecl. All other
            // declarations are passed over.
            if (currDecl.getExpressionKind() != Expression.VAR_DECL) {
               continue;
            } // if
            VarDecl vd = (VarDecl) currDecl;
            if (! $assertionsOff && ! vd.isProlog()) throw new AssertionError();
            // An external variable is replaced by a value fetched at run time. Its declared type
            // decides whether it becomes an element row lookup or an extvar call.
            if (vd.isExternal()) {
                if (! vd.hasTypeDeclaration()) {
                    if (! $assertionsOff) throw new AssertionError();
                    return false;
                } // if
                int literalString = Literal.STRING;
                int literalInteger = Literal.INTEGER;
                Expression arg1 = tom_make_Literal (literalString, vd.getOriginalName().toString());
                vd.setXQType(null);
                XQType xqt = nvu.getExprType(vd);
                Expression extVarFn = null;
                Expression extVarRes = null;
                // An element-typed external variable becomes a copy of the FLWOR expression of the
                // collection already inlined under the schema type's display name. Its order by is
                // dropped, and a where clause compares each row's key value with the external key
                // value. If no such collection was inlined earlier, the assertion fails.
                if (xqt.isElement()) {
                    XQElemuteType elemtype = (XQElemuteType) xqt;
                    Declaration d = elemtype.getDeclaration();
                    SchemaType s = d.getSchemaType();
                    String name = s.getDisplayName();
                    InlinedCollection coll = inLineCollections (name);
                    if (! $assertionsOff && coll == null) 
                        throw new AssertionError("extvar was typed as element(*, " + name + "), but found no earlier reference to " +
                                "collection(\"" + d.getQName().getLocalPart() + "\") in this connection.");
                    // Works on a cloned copy, so the FLWOR expression held by the inlined
                    // collection is left untouched.
                    FLWORExpr f = (FLWORExpr) cloneAndMakeUnique (coll.getFlowerExpression());
                    nvu.clearXQType(f);
                    ExpressionList el = f.getVariables();
                    // The copied FLWOR expression must have exactly one variable binding and must
                    // return the node cast to CompElemConstructor below.
                    if (! $assertionsOff && el.size()!=1) throw new AssertionError();
                    Expression vde = el.get(0);
                    if (  ! $assertionsOff && vde.getExpressionKind() != Expression.VAR_DECL ) throw new AssertionError();
                    VarDecl forvardecl = (VarDecl) vde;
                    nvu.clearXQType(forvardecl);
                    f.setOrderByClause(null);
                    Expression rownodecandidate = f.getReturnExpression();
                    if (  ! $assertionsOff && rownodecandidate.getExpressionKind() != Expression.COMP_ELEM_CONSTRUCTOR ) throw new AssertionError();
                    CompElemConstructor rownode = (CompElemConstructor) rownodecandidate;
                    FunctionCall saKeyVal = FunctionDecl.createFunctionCall( staticContext.getFunction (SqlConstants.QN_KEYVAL), 
                            DefaultExpressionList.create(forvardecl.createVarName()));
                    // The tree id and fixed id of the row element's normalization context are
                    // passed to the external key call as integer literals, together with the
                    // variable name and the occurrence.
                    ExprId  denid  = (ExprId) rownode.getNormalizationContext();
                    Expression extKeyValArg1 = forvardecl.createVarName();
                    Expression extKeyValArg2 = arg1;
                    Expression extKeyValArg3 = tom_make_Literal(literalInteger, Integer.toString(denid.getTreeId()));
                    Expression extKeyValArg4 = tom_make_Literal(literalInteger, Integer.toString(denid.getFixedId()));
                    Expression extKeyValArg5 = tom_make_Literal(literalInteger, Integer.toString(xqt.getOccurrence()));
                    ExpressionList elist = DefaultExpressionList.create(extKeyValArg1, extKeyValArg2, extKeyValArg3, extKeyValArg4);
                    elist.add(extKeyValArg5);
                    FunctionCall saextVarKey = FunctionDecl.createFunctionCall( staticContext.getFunction(SqlConstants.QN_EXTKEYVAL), elist);
                    ComparisonExpr ce = new ComparisonExpr(saKeyVal, ComparisonExpr.EQ, saextVarKey);
                    f.setWhereClause(ce);
                    nvu.getExprType(f, true);
                    extVarRes = f;
                } // if
                else {
                    Expression arg2 = tom_make_Literal (literalInteger, Integer.toString(xqt.getBaseBuiltInTypeId()));
                    int quant = xqt.getOccurrence();
                    Expression arg3 = tom_make_Literal (literalInteger, Integer.toString(quant));
                    extVarFn = FunctionDecl.createFunctionCall( staticContext.getFunction (SqlConstants.QN_EXTVAR), 
                            DefaultExpressionList.create(arg1, arg2, arg3));
                    // With occurrence 0 or 1 the call is used as the value directly. Any other
                    // occurrence wraps it as "for $v in call return $v", using a fresh variable
                    // name, so that each item of the sequence is bound in turn.
                    if (quant == Quantifier.ONE || quant ==Quantifier.ZERO_OR_ONE) {
                        extVarRes = extVarFn;
                    } // if
                    else {
                        final String varName = vng.newVarName();
                        final VarDecl flwrVd = (VarDecl) tom_make_ForVar (tom_make_QName (null, varName, null), extVarFn);
                        extVarRes = tom_make_FLWORExpr(tom_cons_list_ExpressionList(flwrVd,
                                tom_empty_list_ExpressionList()),
                                null,null,flwrVd.createVarName());
                    } // else
                } // else
                SubstituteVarNameVisitor svn = new SubstituteVarNameVisitor(vd.createVarName(), extVarRes, this);
                // The counter starts at 1, and changed is set only when substitute has raised it
                // above that value.
                svn.setSubstCounter(1);
                e = svn.substitute(e);
                if (svn.getSubstCounter() > 1) {
                   changed = true;
                } // if
                continue;
            } // if
            // A non-atomic initializer is inlined only when assignExprId returns 1 for it.
            // Otherwise this declaration is skipped.
            if (nvu.isAtomic(vd.getExpression()) == false) { 
                final int exprId = assignExprId (vd.getExpression(),1);
                if (exprId != 1) {
                    continue;
                } // if
            } // if
            SubstituteVarNameVisitor svn = new SubstituteVarNameVisitor(vd.createVarName(), vd.getExpression(), this);
            svn.setSubstCounter(1);
            e = svn.substitute(e);
            if (svn.getSubstCounter() > 1) {
               changed = true;
            } // if
        } // while
        return changed;
    }
    /**
     * Returns mm when at least one global variable was inlined. Otherwise it returns null, which
     * also happens when there is no static context and assertions are disabled. The stored
     * declarations are replaced only when this module's prolog has some, so otherwise the
     * previously stored list is used.
     */
    private Expression normalizeMainModule(MainModule mm) throws XQueryException {
        if (staticContext == null) {
            if (! $assertionsOff) throw new AssertionError();
            return null;
        }
        boolean changed = false;
        if (mm.getProlog() != null && mm.getProlog().getDeclarations() != null) {
            _mainModuleDeclarations = mm.getProlog().getDeclarations();
        } // if
        changed = inlineGlobalVars(mm);
        if (changed) {
            return (Expression)mm;
        }
        return null;
    }

    /**
     * Delegates to isEmptyFromExpr.
     */
    public boolean isEmpty(Expression expr) {
        boolean isEmptyfromExpr;
        isEmptyfromExpr = isEmptyFromExpr(expr);
        return isEmptyfromExpr;
    }

    /**
     * Decides statically whether expr always yields the empty sequence. A result of false only
     * means it is not known to be empty.
     */
    public boolean isEmptyFromExpr(Expression expr) {
    	  {
              if (expr instanceof Expression) {
                  Expression node = (Expression) ((Object) expr);
                  if (tom_is_fun_sym_EmptyExpr(node)) {
                      boolean tomMatch305_1= true ;
                      if(tomMatch305_1) {
                          {
                              return true;
                          }
                      }
                  }
                  if (tom_is_fun_sym_Expr(node)) {
                      ExpressionList sequence = tom_get_slot_Expr_sequence(node) ;
                      ExpressionList el = sequence;
                      boolean tomMatch306_1= true ;
                      // A sequence is empty only if every member is empty, and a sequence with no
                      // members counts as empty.
                      if(tomMatch306_1) { { { if (el instanceof ExpressionList) {
                          ExpressionList elementList = el;
                          if (tom_is_fun_sym_ExpressionList(elementList)) {
                              for (ExpressionList  tom___el = elementList ; !tom_is_empty_ExpressionList_jtExpressionList(tom___el) ;
                                      tom___el = tom_get_tail_ExpressionList_jtExpressionList(tom___el)) {
                                  {
                                      Expression i = tom_get_head_ExpressionList_jtExpressionList(tom___el) ;
                                      boolean tomMatch307_7= true ;
                                      if(tomMatch307_7) {
                                          {
                                              if (!isEmptyFromExpr(i)) {
                                                  return false;
                                              }
                                          }
                                      }
                                  }
                              }
                          }
                      }}}
                          return true;
                      }
                  }
                  if (tom_is_fun_sym_FLWORExpr(node)) {
                      // The bindings, the where clause and the order by are not examined.
                      // Emptiness depends on the return expression alone.
                      tom_get_slot_FLWORExpr_vars(node);
                      tom_get_slot_FLWORExpr_whereExpr(node);
                      tom_get_slot_FLWORExpr_orderby(node);
                      Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(node) ;
                      Expression retExpr = returnExpr;
                      boolean tomMatch308_1= true ;
                      if(tomMatch308_1) {
                          {
                              return isEmptyFromExpr(retExpr);
                          }
                      }
                  }
                  if (tom_is_fun_sym_VarName(node)) {
                      tom_get_slot_VarName_name(node);
                      boolean tomMatch309_1= true ;
                      if(tomMatch309_1) {
                          {
                              // An external variable is never treated as empty. Any other variable
                              // follows its declaration's initializer, and a variable with no
                              // declaration or no initializer falls through to false.
                              VarDecl vd = ((VarName) expr).getVariableDeclaration();
                              if (vd != null) {
                                  if (vd.isExternal()) {
                                      return false;
                                  } // if
                                  //empty if expression associated to vardecl is empty 
                                  if(vd.getExpression() != null)
                                      return isEmptyFromExpr(vd.getExpression());
                              }
                          }
                      }
                  }
                  boolean tomMatch310_1= true ;
                  if(tomMatch310_1) {
                      {
                          return false;
                      }
                  }
              }
          }
          // Reached only when expr is null, because any non-null expr passes the instanceof test
          // and returns above.
          if (! $assertionsOff) throw new AssertionError();
          return false;
        }

    /*
     * Three predicates that classify what an expression yields by matching on its node kind; any kind
     * not matched below gives false.
     */
    /**
     * Tells whether the expression yields atomic values only.
     */
    protected boolean isAtomicFromExpr(Expression expr) {
        {
            Expression  term = expr;
            if ((term instanceof Expression)) {
                Expression tmp_0 = term;
                // Casts, castable and instance-of tests, arithmetic, comparisons, logical
                // operators, ranges, literals, quantified and unary expressions count as atomic
                // from their kind alone; operands are never inspected. The slot reads return
                // values that are not used.
                if (tom_is_fun_sym_CastableExpr(tmp_0)) {
                    tom_get_slot_CastableExpr_expression(tmp_0);
                    tom_get_slot_CastableExpr_singleType(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_CastExpr(tmp_0)) {
                    tom_get_slot_CastExpr_expression(tmp_0);
                    tom_get_slot_CastExpr_singleType(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_InstanceofExpr(tmp_0)) {
                    tom_get_slot_InstanceofExpr_expression(tmp_0);
                    tom_get_slot_InstanceofExpr_sequenceType(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_AdditiveExpr(tmp_0)) {
                    tom_get_slot_AdditiveExpr_leftHandSide(tmp_0);
                    tom_get_slot_AdditiveExpr_operator(tmp_0);
                    tom_get_slot_AdditiveExpr_rightHandSide(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_ComparisonExpr(tmp_0)) {
                    tom_get_slot_ComparisonExpr_leftHandSide(tmp_0);
                    tom_get_slot_ComparisonExpr_operator(tmp_0);
                    tom_get_slot_ComparisonExpr_rightHandSide(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_MultiplicativeExpr(tmp_0)) {
                    tom_get_slot_MultiplicativeExpr_leftHandSide(tmp_0);
                    tom_get_slot_MultiplicativeExpr_operator(tmp_0);
                    tom_get_slot_MultiplicativeExpr_rightHandSide(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_OrExpr(tmp_0)) {
                    tom_get_slot_OrExpr_leftHandSide(tmp_0);
                    tom_get_slot_OrExpr_rightHandSide(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_RangeExpr(tmp_0)) {
                    tom_get_slot_RangeExpr_leftHandSide(tmp_0);
                    tom_get_slot_RangeExpr_rightHandSide(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_Literal(tmp_0)) {
                    tom_get_slot_Literal_type(tmp_0);
                    tom_get_slot_Literal_characters(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_QuantifiedExpr(tmp_0)) {
                    tom_get_slot_QuantifiedExpr_type(tmp_0);
                    tom_get_slot_QuantifiedExpr_variables(tmp_0);
                    tom_get_slot_QuantifiedExpr_satisfiesExpression(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_UnaryExpr(tmp_0)) {
                    tom_get_slot_UnaryExpr_operator(tmp_0);
                    tom_get_slot_UnaryExpr_expression(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_AndExpr(tmp_0)) {
                    tom_get_slot_AndExpr_lhs(tmp_0);
                    tom_get_slot_AndExpr_rhs(tmp_0);
                    return true;
                }
                // Judged by its first argument only.
                if (tom_is_fun_sym_SaXmlQuery(tmp_0)) {
                    Expression  tmp_arg1 = tom_get_slot_SaXmlQuery_arg1(tmp_0);
                    {
                        Expression  arg = tmp_arg1;
                        return isAtomicFromExpr(arg);
                    }
                }
                if (tom_is_fun_sym_FunctionCall(tmp_0)) {
                    tom_get_slot_FunctionCall_name(tmp_0);
                    tom_get_slot_FunctionCall_args(tmp_0);
                    {
                        Expression  fc = term;
                        // SQL update calls are atomic without consulting the static context.
                        if (((FunctionCall ) fc).isSQLUpdate()) {
                            return true;
                        } else {
                            // Only the first declaration found under the name is checked. A
                            // missing result type or item type is treated as atomic, as is an item
                            // type of kind 3; any other declared item type falls through to false.
                            FunctionDecl[] fds = staticContext.getFunction(((FunctionCall ) fc).getName());
                            if (fds != null) {
                                FunctionDecl fd = fds[0];
                                assert (fd!=null);
                                SequenceType rt = fd.getResultType();
                                Expression it = rt == null? null : rt.getItemType();
                                if (it == null || it.getExpressionKind() == Expression.ATOMIC_TYPE) {
                                    return true;
                                }
                            } else if (((FunctionCall ) fc).getName().equalsIgnorePrefix(SqlConstants.QN_COL)) {
                                return true;
                            } else if (((FunctionCall ) fc).getBuiltInFunction() == BuiltInFunctions.FN_CONCAT) {
                                return true;
                            }
                            return false;
                        }
                    }
                }
                // Only the return clause decides; the for/let variables, where and order-by
                // clauses do not change the kind of item returned.
                if (tom_is_fun_sym_FLWORExpr(tmp_0)) {
                    tom_get_slot_FLWORExpr_vars(tmp_0);
                    tom_get_slot_FLWORExpr_whereExpr(tmp_0);
                    tom_get_slot_FLWORExpr_orderby(tmp_0);
                    Expression  tmp_returnExpr = tom_get_slot_FLWORExpr_returnExpr(tmp_0);
                    {
                        Expression  retExpr = tmp_returnExpr;
                        return isAtomicFromExpr(retExpr);
                    }
                }
                // An explicit empty expression is not atomic, whereas a sequence with no items
                // passes the loop below and returns true.
                if (tom_is_fun_sym_EmptyExpr(tmp_0)) {
                    return false;
                }
                if (tom_is_fun_sym_Expr(tmp_0)) {
                    ExpressionList  tmp_sequence = tom_get_slot_Expr_sequence(tmp_0);
                    {
                        ExpressionList el = tmp_sequence;
                        if ((el instanceof ExpressionList)) {
                            ExpressionList tmp_1 = el;
                            if (tom_is_fun_sym_ExpressionList(tmp_1)) {
                                // every item of the sequence has to be atomic
                                for (ExpressionList rest = tmp_1; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                                    Expression curr = tom_get_head_ExpressionList_jtExpressionList(rest);
                                    if (!isAtomicFromExpr(curr)) {
                                        return false;
                                    }
                                }
                            }
                        }
                        // Also reached when the sequence is not a matching ExpressionList, which
                        // counts as atomic.
                        return true;
                    }
                }
                // Both branches must be atomic; the condition does not affect the result.
                if (tom_is_fun_sym_IfExpr(tmp_0)) {
                    tom_get_slot_IfExpr_ifExpression(tmp_0);
                    Expression  tmp_thenExpression = tom_get_slot_IfExpr_thenExpression(tmp_0);
                    Expression  tmp_elseExpression = tom_get_slot_IfExpr_elseExpression(tmp_0);
                    {
                        Expression  thenExpr = tmp_thenExpression;
                         {
                             
                            Expression  elseExpr = tmp_elseExpression;
                            return isAtomicFromExpr(thenExpr) && isAtomicFromExpr(elseExpr);
                        }
                    }
                }
                
                // An external variable is assumed atomic. Otherwise the bound expression is
                // classified instead; a variable without a declaration or without an expression
                // falls through to false.
                if (tom_is_fun_sym_VarName(tmp_0)) {
                    tom_get_slot_VarName_name(tmp_0);
                    {
                        VarDecl vd = ((VarName ) expr).getVariableDeclaration();
                        if (vd != null) {                        
                            if ( vd.isExternal()){
                                return true;
                            }                           
                            if (vd.getExpression() != null) {
                                return isAtomicFromExpr(vd.getExpression());
                            }
                        }
                    }
                }
                return false;
            }
            // Reached only when expr is null, since instanceof fails on null; with assertions
            // enabled this throws, otherwise null is reported as not atomic.
            assert false;
            return false;
        }
    }
    
    
    /**
     * Tells whether the expression yields nodes only.
     */
    protected boolean isNodeFromExpr(Expression expr) {
    	// Null is not a node source.
    	if(expr == null)return false;
        {
            Expression  term = expr;
            if ((term instanceof Expression)) {
                Expression tmp_0 = term;
                // Constructors and path expressions count as nodes from their kind alone; a path's
                // steps are not inspected.
                if (tom_is_fun_sym_CompElemConstructor(tmp_0)) {
                    tom_get_slot_CompElemConstructor_name(tmp_0);
                    tom_get_slot_CompElemConstructor_expression(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_CompDocConstructor(tmp_0)) {
                    tom_get_slot_CompDocConstructor_expression(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_CompAttrConstructor(tmp_0)) {
                    tom_get_slot_CompAttrConstructor_name(tmp_0);
                    tom_get_slot_CompAttrConstructor_expression(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_CompTextConstructor(tmp_0)) {
                    tom_get_slot_CompTextConstructor_expression(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_CompCommentConstructor(tmp_0)) {
                    tom_get_slot_CompCommentConstructor_expression(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_CompPIConstructor(tmp_0)) {
                    tom_get_slot_CompPIConstructor_target(tmp_0);
                    tom_get_slot_CompPIConstructor_characters(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_PathExpr(tmp_0)) {
                    tom_get_slot_PathExpr_steps(tmp_0);
                    return true;
                }
                // Judged by its first argument only.
                if (tom_is_fun_sym_SaXmlQuery(tmp_0)) {
                    Expression  tmp_arg1 = tom_get_slot_SaXmlQuery_arg1(tmp_0);
                    {
                        Expression  arg = tmp_arg1;
                        return isNodeFromExpr(arg);
                    }
                }
                // Only the return clause decides the kind of item produced.
                if (tom_is_fun_sym_FLWORExpr(tmp_0)) {
                    tom_get_slot_FLWORExpr_vars(tmp_0);
                    tom_get_slot_FLWORExpr_whereExpr(tmp_0);
                    tom_get_slot_FLWORExpr_orderby(tmp_0);
                    Expression  tmp_returnExpr = tom_get_slot_FLWORExpr_returnExpr(tmp_0);
                    {
                        Expression  retExpr = tmp_returnExpr;
                        return isNodeFromExpr(retExpr);
                    }
                }
                // An explicit empty expression does not count as nodes, but a sequence with no
                // items returns true below.
                if (tom_is_fun_sym_EmptyExpr(tmp_0)) {
                    return false;
                }
                if (tom_is_fun_sym_Expr(tmp_0)) {
                    ExpressionList  tmp_sequence = tom_get_slot_Expr_sequence(tmp_0);
                    {
                        ExpressionList el = tmp_sequence;
                        if ((el instanceof ExpressionList)) {
                            ExpressionList tmp_1 = el;
                            if (tom_is_fun_sym_ExpressionList(tmp_1)) {
                                // every item of the sequence has to be a node
                                for (ExpressionList rest = tmp_1; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                                    Expression curr = tom_get_head_ExpressionList_jtExpressionList(rest);
                                    if (!isNodeFromExpr(curr)) {
                                        return false;
                                    }
                                }
                            }
                        }
                        return true;
                    }
                }
                // Unlike isAtomicFromExpr, an external variable is not assumed to yield nodes. A
                // variable without a declaration or bound expression falls through to false.
                if (tom_is_fun_sym_VarName(tmp_0)) {
                    tom_get_slot_VarName_name(tmp_0);
                    {
                        VarDecl vd = ((VarName ) expr).getVariableDeclaration();
                        if (vd != null) {
                            if (vd.isExternal()){
                                return false;
                            }
                            if (vd.getExpression() != null) {
                                return isNodeFromExpr(vd.getExpression());
                            }
                        }
                    }
                }
                return false;
            }
            assert false;
            return false;
        }
    }
    
    
    /**
     * Tells whether the expression may yield a text node.
     */
    protected boolean canbeTextFromExpr(Expression expr) {
        if (expr == null) {
        	return false;
        }
        {
            Expression  term = expr;
            if ((term instanceof Expression)) {
                Expression tmp_0 = term;
                // Only a text constructor counts directly.
                if (tom_is_fun_sym_CompTextConstructor(tmp_0)) {
                    tom_get_slot_CompTextConstructor_expression(tmp_0);
                    return true;
                }
                // Judged by its first argument only.
                if (tom_is_fun_sym_SaXmlQuery(tmp_0)) {
                    Expression  tmp_arg1 = tom_get_slot_SaXmlQuery_arg1(tmp_0);
                    {
                        Expression  arg = tmp_arg1;
                        return canbeTextFromExpr(arg);
                    }
                }
                // Only the return clause decides.
                if (tom_is_fun_sym_FLWORExpr(tmp_0)) {
                    tom_get_slot_FLWORExpr_vars(tmp_0);
                    tom_get_slot_FLWORExpr_whereExpr(tmp_0);
                    tom_get_slot_FLWORExpr_orderby(tmp_0);
                    Expression  tmp_returnExpr = tom_get_slot_FLWORExpr_returnExpr(tmp_0);
                    {
                        Expression  retExpr = tmp_returnExpr;
                        return canbeTextFromExpr(retExpr);
                    }
                }
                if (tom_is_fun_sym_EmptyExpr(tmp_0)) {
                    return false;
                }
                if (tom_is_fun_sym_Expr(tmp_0)) {
                    ExpressionList  tmp_sequence = tom_get_slot_Expr_sequence(tmp_0);
                    {
                        ExpressionList el = tmp_sequence;
                        if ((el instanceof ExpressionList)) {
                            ExpressionList tmp_1 = el;
                            if (tom_is_fun_sym_ExpressionList(tmp_1)) {
                                // one item that can be text is enough
                                for (ExpressionList rest = tmp_1; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                                    Expression curr = tom_get_head_ExpressionList_jtExpressionList(rest);
                                    if (canbeTextFromExpr(curr)) {
                                        return true;
                                    }
                                }
                            }
                        }
                        return false;
                    }
                }
                
                // External variables are not assumed to be text; otherwise the bound expression is
                // checked, and a variable without one gives false.
                if (tom_is_fun_sym_VarName(tmp_0)) {
                    tom_get_slot_VarName_name(tmp_0);
                    {
                        VarDecl vd = ((VarName ) expr).getVariableDeclaration();
                        if (vd != null) {
                            if (vd.isExternal()){
                                return false;
                            }
                            if (vd.getExpression() != null) {
                                return canbeTextFromExpr(vd.getExpression());
                            }
                        }
                    }
                }
                return false;
            }
            assert false;
            return false;
        }
    }

  /*
   * Classifies query expressions by the atomic type they yield: numeric, string or untypedAtomic.
   * Each test returns at the first branch that matches, so the order of branches decides the result.
   */
  /**
   * Tells whether expr counts as numeric. Any expression no branch recognizes gives false.
   */
  boolean isNumericFromExpr( Expression expr )
  {
    {
      {
        // Arithmetic, range and unary expressions count as numeric without looking at their
        // operands, so (2 + 3) gives true at once.
        if ( expr instanceof Expression ) {
          Expression tomMatch11_1= expr;
          if ( tom_is_fun_sym_AdditiveExpr(tomMatch11_1) ) {
            tom_get_slot_AdditiveExpr_leftHandSide(tomMatch11_1);
            tom_get_slot_AdditiveExpr_operator(tomMatch11_1);
            tom_get_slot_AdditiveExpr_rightHandSide(tomMatch11_1);
            boolean tomMatch11_2= true;
            if ( tomMatch11_2 ) {
              return true;
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch11_8= expr;
          if ( tom_is_fun_sym_MultiplicativeExpr(tomMatch11_8) ) {
            tom_get_slot_MultiplicativeExpr_leftHandSide(tomMatch11_8);
            tom_get_slot_MultiplicativeExpr_operator(tomMatch11_8);
            tom_get_slot_MultiplicativeExpr_rightHandSide(tomMatch11_8);
            boolean tomMatch11_9= true;
            if ( tomMatch11_9 ) {
              return true;
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch11_15= expr;
          if ( tom_is_fun_sym_RangeExpr(tomMatch11_15) ) {
            tom_get_slot_RangeExpr_leftHandSide(tomMatch11_15);
            tom_get_slot_RangeExpr_rightHandSide(tomMatch11_15);
            boolean tomMatch11_16= true;
            if ( tomMatch11_16 ) {
              return true;
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch11_22= expr;
          if ( tom_is_fun_sym_UnaryExpr(tomMatch11_22) ) {
            tom_get_slot_UnaryExpr_operator(tomMatch11_22);
            tom_get_slot_UnaryExpr_expression(tomMatch11_22);
            boolean tomMatch11_23= true;
            if ( tomMatch11_23 ) {
              return true;
            }
          }
        }
      }
      {
        if ( expr instanceof Expression ) {
          Expression tomMatch13_1= expr;
          // Only arg1 decides the result; the query wrapper itself carries no type here.
          if ( tom_is_fun_sym_SaXmlQuery(tomMatch13_1) ) {
            Expression tomMatch13_3= tom_get_slot_SaXmlQuery_arg1(tomMatch13_1);
            boolean tomMatch13_2= true;
            if ( tomMatch13_2 ) {
              Expression arg= tomMatch13_3;
              return isNumericFromExpr(arg);
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch13_9= expr;
          if ( tom_is_fun_sym_Literal(tomMatch13_9) ) {
            int tomMatch13_12= tom_get_slot_Literal_type(tomMatch13_9);
            tom_get_slot_Literal_characters(tomMatch13_9);
            int tomMatch13_10= tomMatch13_12;
            boolean tomMatch13_11= true;
            // Every literal whose type code differs from the string one counts as numeric.
            if ( tomMatch13_11 ) {
              {
                // 1703 is the literal type code of string literals
                if (tomMatch13_10 == Literal.STRING) {
                  return false;
                }
              }
              return true;
            }
          }
        }
      }
      {
        if ( expr instanceof Expression ) {
          Expression tomMatch15_1= expr;
          // A cast is judged by its target type alone and returns here, so the operand is never
          // examined. The singleType slot must hold a SingleType or the cast below throws
          // ClassCastException.
          if ( tom_is_fun_sym_CastExpr(tomMatch15_1) ) {
            tom_get_slot_CastExpr_expression(tomMatch15_1);
            Expression tomMatch15_4= tom_get_slot_CastExpr_singleType(tomMatch15_1);
            boolean tomMatch15_2= true;
            if ( tomMatch15_2 ) {
              Expression _st= tomMatch15_4;
              {
                QName tn=((SingleType) _st).getAtomicType().getName();
                // A target outside the XML Schema namespace always gives false.
                if(tn.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema"))
                {
                  String lp=tn.getLocalPart();
                  if(lp.equals("decimal")
                  ||lp.equals("float")
                  ||lp.equals("double")
                  ||lp.equals("integer")
                  ||lp.equals("long")
                  ||lp.equals("int")
                  ||lp.equals("short")
                  ||lp.equals("byte") )
                  {
                    return true;
                  }
                }
                return false;
              }
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch15_16= expr;
          if ( tom_is_fun_sym_FunctionCall(tomMatch15_16) ) {
            tom_get_slot_FunctionCall_name(tomMatch15_16);
            tom_get_slot_FunctionCall_args(tomMatch15_16);
            boolean tomMatch15_17= true;
            Expression _call= tomMatch15_16;
            if ( tomMatch15_17 ) {
              // getFunction returns null when the name is unknown. Only the first declaration in
              // the array is looked at, so an empty array would throw.
              FunctionDecl[] fds=staticContext.getFunction(((FunctionCall)_call).getName());
              if(fds!=null)
              {
                FunctionDecl fd=fds[0];
                assert( fd!=null );
                SequenceType rt=fd.getResultType();
                // A declaration with no result type returns false here, before the column test
                // below is reached.
                if(rt==null) return false;
                // The item type must be non-null, since it is dereferenced without a check.
                Expression it=rt.getItemType();
                // expression kind 3 is an atomic type
                if(
                  it.getExpressionKind()==Expression.ATOMIC_TYPE
                 &&((AtomicType)it).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")
                )
                {
                  String lp=((AtomicType)it).getName().getLocalPart();
                  if(lp.equals("decimal")
                  ||lp.equals("float")
                  ||lp.equals("double")
                  ||lp.equals("integer")
                  ||lp.equals("long")
                  ||lp.equals("int")
                  ||lp.equals("short")
                  ||lp.equals("byte") )
                  {
                    return true;
                  }
                }
              }
              // A declared function whose result is not one of the numeric types still reaches
              // this test. Argument index 3 must be a Literal holding a decimal integer, or this
              // throws ClassCastException, IndexOutOfBoundsException or NumberFormatException.
              if(((FunctionCall)_call).getName().equalsIgnorePrefix(SqlConstants.QN_COL))
              {
                // column type codes that count as numeric
                int bit=Integer.parseInt(((Literal)((FunctionCall)_call).getArguments().get(3)).getCharacters());
                if(bit==14
                ||bit==12
                ||bit==13
                ||bit==15
                ||bit==18
                ||bit==19
                ||bit==20
                ||bit==21
                )
                {
                  return true;
                }
                return false;
              }
            }
          }
        }
      }
      {
        if ( expr instanceof Expression ) {
          Expression tomMatch18_1= expr;
          // Only the return clause decides. The bindings, where clause and order by do not change
          // the result.
          if ( tom_is_fun_sym_FLWORExpr(tomMatch18_1) ) {
            tom_get_slot_FLWORExpr_vars(tomMatch18_1);
            tom_get_slot_FLWORExpr_whereExpr(tomMatch18_1);
            tom_get_slot_FLWORExpr_orderby(tomMatch18_1);
            Expression tomMatch18_13= tom_get_slot_FLWORExpr_returnExpr(tomMatch18_1);
            boolean tomMatch18_11= true;
            if ( tomMatch18_11 ) {
              Expression retExpr= tomMatch18_13;
              return isNumericFromExpr(retExpr);
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch18_19= expr;
          // The empty sequence is never numeric.
          if ( tom_is_fun_sym_EmptyExpr(tomMatch18_19) ) {
            boolean tomMatch18_20= true;
            if ( tomMatch18_20 ) {
              return false;
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch18_25= expr;
          if ( tom_is_fun_sym_Expr(tomMatch18_25) ) {
            ExpressionList tomMatch18_28= tom_get_slot_Expr_sequence(tomMatch18_25);
            boolean tomMatch18_26= true;
            if ( tomMatch18_26 ) {
              {{
                  if ( tomMatch18_28 instanceof ExpressionList ) {
                    ExpressionList tomMatch18_29= tomMatch18_28;
                    // A sequence is numeric only if every member is. An empty list gives true. For
                    // (1, "a") the second literal has the string code, so the whole sequence gives
                    // false.
                    if ( tom_is_fun_sym_ExpressionList(tomMatch18_29) ) {
                      {
                        ExpressionList tomMatch18_31=tomMatch18_29;
                        ExpressionList tom_begin_kMon=tomMatch18_31;
                        // The outer loop runs once and ends at the break. Restoring the list
                        // afterwards has no effect on the result.
                        while(true) {
                          ExpressionList tom__end_kMon=tomMatch18_31;
                          while (!(tom_is_empty_ExpressionList_jtExpressionList(tom__end_kMon))) {
                            tomMatch18_31= tom__end_kMon;
                            Expression tom_expr= tom_get_head_ExpressionList_jtExpressionList(tomMatch18_31);
                            tomMatch18_31= tom_get_tail_ExpressionList_jtExpressionList(tomMatch18_31);
                            boolean tomMatch18_33= true;
                            if ( tomMatch18_33 ) {
                              if (!(isNumericFromExpr(tom_expr))) {
                                return false;
                              }
                            }
                            tom__end_kMon=tomMatch18_31;
                          }
                          break;
                        }
                        tomMatch18_31=tom_begin_kMon;
                      }
                    }
                  }
                }
                // Also reached when the sequence slot does not match ExpressionList.
                return true;
              }
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch18_39= expr;
          if ( tom_is_fun_sym_VarName(tomMatch18_39) ) {
            tom_get_slot_VarName_name(tomMatch18_39);
            boolean tomMatch18_40= true;
            if ( tomMatch18_40 ) {
              // An external variable is judged by its declared type. Otherwise the initializing
              // expression is tested recursively. A variable with neither, or an external one of
              // another type, falls through to false.
              VarDecl vd=((VarName) expr).getVariableDeclaration();
              if(vd!=null&&vd.isExternal())
              {
                SequenceType st=vd.getTypeDeclaration();
                // The type declaration of an external variable must be non-null here.
                Expression it=st.getItemType();
                if(
                  it.getExpressionKind()==Expression.ATOMIC_TYPE
                 &&((AtomicType)it).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")
                )
                {
                  String lp=((AtomicType)it).getName().getLocalPart();
                  if(lp.equals("decimal")
                  ||lp.equals("float")
                  ||lp.equals("double")
                  ||lp.equals("integer")
                  ||lp.equals("long")
                  ||lp.equals("int")
                  ||lp.equals("short")
                  ||lp.equals("byte") )
                  {
                    return true;
                  }
                }
              } else if(vd!=null&&vd.getExpression()!=null)return isNumericFromExpr(vd.getExpression());
            }
          }
        }
      }
      {
        // Catch-all for every expression not decided above, including function calls that are
        // neither numeric declarations nor columns.
        if ( expr instanceof Expression ) {
          boolean tomMatch18_60= true;
          if ( tomMatch18_60 ) {
            return false;
          }
        }
      }
    }
    // Reached only when expr is null, since null fails every instanceof test. This fails with
    // assertions enabled and returns false without them.
    assert(false);
    return false;
  }

  /**
   * Tells whether expr counts as a string, mirroring isNumericFromExpr but without the arithmetic
   * branches.
   */
  boolean isStringFromExpr( Expression expr )
  {
    {
      {
        if ( expr instanceof Expression ) {
          Expression tomMatch23_1= expr;
          if ( tom_is_fun_sym_Literal(tomMatch23_1) ) {
            int tomMatch23_4= tom_get_slot_Literal_type(tomMatch23_1);
            tom_get_slot_Literal_characters(tomMatch23_1);
            int tomMatch23_2= tomMatch23_4;
            boolean tomMatch23_3= true;
            if ( tomMatch23_3 ) {
              {
                // Only literals with the string type code are strings. Every other literal returns
                // false here.
                if (tomMatch23_2 == Literal.STRING) {
                  return true;
                }
              }
              return false;
            }
          }
        }
      }
      {
        if ( expr instanceof Expression ) {
          Expression tomMatch25_1= expr;
          if ( tom_is_fun_sym_SaXmlQuery(tomMatch25_1) ) {
            Expression tomMatch25_3= tom_get_slot_SaXmlQuery_arg1(tomMatch25_1);
            boolean tomMatch25_2= true;
            if ( tomMatch25_2 ) {
              Expression arg= tomMatch25_3;
              return isStringFromExpr(arg);
            }
          }
        }
      }
      {
        if ( expr instanceof Expression ) {
          Expression tomMatch26_1= expr;
          // Only a cast to xs:string counts. Any other target, or one outside the XML Schema
          // namespace, returns false without looking at the operand.
          if ( tom_is_fun_sym_CastExpr(tomMatch26_1) ) {
            tom_get_slot_CastExpr_expression(tomMatch26_1);
            Expression tomMatch26_4= tom_get_slot_CastExpr_singleType(tomMatch26_1);
            boolean tomMatch26_2= true;
            if ( tomMatch26_2 ) {
              Expression _st= tomMatch26_4;
              {
                QName tn=((SingleType) _st).getAtomicType().getName();
                if(tn.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema"))
                {
                  String lp=tn.getLocalPart();
                  if(lp.equals("string")
                   )
                  {
                    return true;
                  }
                }
                return false;
              }
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch26_14= expr;
          if ( tom_is_fun_sym_FunctionCall(tomMatch26_14) ) {
            tom_get_slot_FunctionCall_name(tomMatch26_14);
            tom_get_slot_FunctionCall_args(tomMatch26_14);
            boolean tomMatch26_15= true;
            Expression _call= tomMatch26_14;
            if ( tomMatch26_15 ) {
              // Only the first declaration is consulted. A declaration without a result type
              // returns false before the column test.
              FunctionDecl[] fds=staticContext.getFunction(((FunctionCall)_call).getName());
              if(fds!=null)
              {
                FunctionDecl fd=fds[0];
                assert( fd!=null );
                SequenceType rt=fd.getResultType();
                if(rt==null) return false;
                Expression it=rt.getItemType();
                if(
                  it.getExpressionKind()==Expression.ATOMIC_TYPE
                 &&((AtomicType)it).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")
                )
                {
                  String lp=((AtomicType)it).getName().getLocalPart();
                  if(lp.equals("string") )
                  {
                    return true;
                  }
                }
              }
              // Argument index 3 must be a Literal holding an integer string, as in the numeric
              // test.
              if(((FunctionCall)_call).getName().equalsIgnorePrefix(SqlConstants.QN_COL))
              {
                // column type code that counts as string
                int bit=Integer.parseInt(((Literal)((FunctionCall)_call).getArguments().get(3)).getCharacters());
                if(bit==2)
                {
                  return true;
                }
                return false;
              }
            }
          }
        }
      }
      {
        if ( expr instanceof Expression ) {
          Expression tomMatch29_1= expr;
          if ( tom_is_fun_sym_FLWORExpr(tomMatch29_1) ) {
            tom_get_slot_FLWORExpr_vars(tomMatch29_1);
            tom_get_slot_FLWORExpr_whereExpr(tomMatch29_1);
            tom_get_slot_FLWORExpr_orderby(tomMatch29_1);
            Expression tomMatch29_13= tom_get_slot_FLWORExpr_returnExpr(tomMatch29_1);
            boolean tomMatch29_11= true;
            if ( tomMatch29_11 ) {
              Expression retExpr= tomMatch29_13;
              return isStringFromExpr(retExpr);
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch29_19= expr;
          if ( tom_is_fun_sym_EmptyExpr(tomMatch29_19) ) {
            boolean tomMatch29_20= true;
            if ( tomMatch29_20 ) {
              return false;
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch29_25= expr;
          if ( tom_is_fun_sym_Expr(tomMatch29_25) ) {
            ExpressionList tomMatch29_28= tom_get_slot_Expr_sequence(tomMatch29_25);
            boolean tomMatch29_26= true;
            if ( tomMatch29_26 ) {
              {{
                  // Every member must be a string. An empty sequence, or one whose slot does not
                  // match ExpressionList, gives true.
                  if ( tomMatch29_28 instanceof ExpressionList ) {
                    ExpressionList tomMatch29_29= tomMatch29_28;
                    if ( tom_is_fun_sym_ExpressionList(tomMatch29_29) ) {
                      {
                        ExpressionList tomMatch29_31=tomMatch29_29;
                        ExpressionList tom_begin_kMon=tomMatch29_31;
                        while(true) {
                          ExpressionList tom__end_kMon=tomMatch29_31;
                          while (!(tom_is_empty_ExpressionList_jtExpressionList(tom__end_kMon))) {
                            tomMatch29_31= tom__end_kMon;
                            Expression tom_expr= tom_get_head_ExpressionList_jtExpressionList(tomMatch29_31);
                            tomMatch29_31= tom_get_tail_ExpressionList_jtExpressionList(tomMatch29_31);
                            boolean tomMatch29_33= true;
                            if ( tomMatch29_33 ) {
                              if (!(isStringFromExpr(tom_expr))) {
                                return false;
                              }
                            }
                            tom__end_kMon=tomMatch29_31;
                          }
                          break;
                        }
                        tomMatch29_31=tom_begin_kMon;
                      }
                    }
                  }
                }
                return true;
              }
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch29_39= expr;
          if ( tom_is_fun_sym_VarName(tomMatch29_39) ) {
            tom_get_slot_VarName_name(tomMatch29_39);
            boolean tomMatch29_40= true;
            if ( tomMatch29_40 ) {
              // Same rules as the numeric test: an external variable goes by its declared item
              // type, any other by its initializer.
              VarDecl vd=((VarName) expr).getVariableDeclaration();
              if(vd!=null&&vd.isExternal())
              {
                SequenceType st=vd.getTypeDeclaration();
                Expression it=st.getItemType();
                if(
                  it.getExpressionKind()==Expression.ATOMIC_TYPE
                 &&((AtomicType)it).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")
                )
                {
                  String lp=((AtomicType)it).getName().getLocalPart();
                  if(lp.equals("string") )
                  {
                    return true;
                  }
                }
              } else if(vd!=null&&vd.getExpression()!=null) return isStringFromExpr(vd.getExpression());
            }
          }
        }
      }
      {
        // Catch-all for unrecognized expressions, including literals and casts that did not match
        // above.
        if ( expr instanceof Expression ) {
          boolean tomMatch29_50= true;
          if ( tomMatch29_50 ) {
            return false;
          }
        }
      }
    }
    // Reached only for a null expr.
    assert(false);
    return false;
  }

  /**
   * Tells whether expr yields xs:untypedAtomic. Literals, casts, arithmetic and sequences always
   * give false.
   */
  boolean isXdtUntypedAtomicFromExpr( Expression expr )
  {
    {
      {
        if ( expr instanceof Expression ) {
          Expression tomMatch31_1= expr;
          if ( tom_is_fun_sym_SaXmlQuery(tomMatch31_1) ) {
            Expression tomMatch31_3= tom_get_slot_SaXmlQuery_arg1(tomMatch31_1);
            boolean tomMatch31_2= true;
            if ( tomMatch31_2 ) {
              Expression arg= tomMatch31_3;
              return isXdtUntypedAtomicFromExpr(arg);
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch31_10= expr;
          if ( tom_is_fun_sym_FunctionCall(tomMatch31_10) ) {
            tom_get_slot_FunctionCall_name(tomMatch31_10);
            tom_get_slot_FunctionCall_args(tomMatch31_10);
            boolean tomMatch31_11= true;
            Expression _call= tomMatch31_10;
            if ( tomMatch31_11 ) {
              // Unlike the other two tests, function calls have no column fallback. Only the
              // declaration decides.
              FunctionDecl[] fds=staticContext.getFunction(((FunctionCall)_call).getName());
              if(fds!=null)
              {
                FunctionDecl fd=fds[0];
                assert( fd!=null );
                // A declaration named QN_I2AV gives true whatever its declared result type.
                if(fd.getName().equalsIgnorePrefix(SqlConstants.QN_I2AV))
                {
                  return true;
                }

                else if(!fd.getName().getNamespaceURI().equals(sa_uri))
                {

                  SequenceType rt=fd.getResultType();
                  if(rt==null)return false;
                  Expression it=rt.getItemType();
                  // Only this test checks the item type for null before using it.
                  if(
                    it!=null
                   &&it.getExpressionKind()==Expression.ATOMIC_TYPE
                   &&((AtomicType)it).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")
                  )
                  {
                    String lp=((AtomicType)it).getName().getLocalPart();
                    if(lp.equals("untypedAtomic") )
                    {
                      return true;
                    }
                  }
                }
              }
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch31_34= expr;
          if ( tom_is_fun_sym_VarName(tomMatch31_34) ) {
            tom_get_slot_VarName_name(tomMatch31_34);
            boolean tomMatch31_35= true;
            if ( tomMatch31_35 ) {
              VarDecl vd=((VarName) expr).getVariableDeclaration();
              // The item type of an external variable is dereferenced without a null check.
              if(vd!=null&&vd.isExternal())
              {
                SequenceType st=vd.getTypeDeclaration();
                Expression it=st.getItemType();
                if(
                  it.getExpressionKind()==Expression.ATOMIC_TYPE
                 &&((AtomicType)it).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")
                )
                {
                  String lp=((AtomicType)it).getName().getLocalPart();
                  if(lp.equals("untypedAtomic") )
                  {
                    return true;
                  }
                }
              } else if(vd!=null&&vd.getExpression()!=null) return isXdtUntypedAtomicFromExpr(vd.getExpression());
            }
          }
        }
      }
      {
        if ( expr instanceof Expression ) {
          Expression tomMatch33_1= expr;
          // As in the other tests, only the return clause decides.
          if ( tom_is_fun_sym_FLWORExpr(tomMatch33_1) ) {
            tom_get_slot_FLWORExpr_vars(tomMatch33_1);
            tom_get_slot_FLWORExpr_whereExpr(tomMatch33_1);
            tom_get_slot_FLWORExpr_orderby(tomMatch33_1);
            Expression tomMatch33_13= tom_get_slot_FLWORExpr_returnExpr(tomMatch33_1);
            boolean tomMatch33_11= true;
            if ( tomMatch33_11 ) {
              Expression returnValue= tomMatch33_13;
              return isXdtUntypedAtomicFromExpr(returnValue);
            }
          }
        }
      }
      {
        // Catch-all: every other expression, including calls that matched no rule above, gives
        // false.
        if ( expr instanceof Expression ) {
          boolean tomMatch33_18= true;
          if ( tomMatch33_18 ) {
            return false;
          }
        }
      }
    }
    // Reached only for a null expr.
    assert(false);
    return false;
  }

  /*
   * Substitution visitor that rewrites XQuery expressions into normalized forms. The eval and
   * normalize helpers return null when they leave an expression unchanged, and exprWasNormalized
   * hooks each result back into the tree.
   */
  /*
   * Checks whether expr yields only strings or untyped atomic values,
   * looking through FLWOR return clauses and sequence items.
   */
  boolean isStringOrUntypedFromExpr(Expression expr) {
    // Recurses into a FLWOR return clause and into every item of a sequence. A sequence with no
    // items counts as true. A null expr falls through to the assert below and returns false when
    // assertions are off.
    if ( expr instanceof Expression ) {
      Expression tom_is_fun_sym_var_expr = expr;
      if ( tom_is_fun_sym_FLWORExpr(tom_is_fun_sym_var_expr) ) {
	Expression retExpr = tom_get_slot_FLWORExpr_returnExpr(tom_is_fun_sym_var_expr);
	if (  true ) {
	  return isStringOrUntypedFromExpr(retExpr);
	}
      }
      if ( tom_is_fun_sym_Expr(tom_is_fun_sym_var_expr) ) {
	ExpressionList sequence = tom_get_slot_Expr_sequence(tom_is_fun_sym_var_expr);
	ExpressionList el = sequence;
	if (  true ) {
	  if ( el instanceof ExpressionList ) {
	    ExpressionList tom_is_fun_sym_var_el = el;
	    if ( tom_is_fun_sym_ExpressionList(tom_is_fun_sym_var_el) ) {
	      // A single item that fails the check makes the whole sequence fail.
	      for ( ExpressionList tmp = tom_is_fun_sym_var_el; !tom_is_empty_ExpressionList_jtExpressionList(tmp); tmp = tom_get_tail_ExpressionList_jtExpressionList(tmp) ) {
		Expression curr = tom_get_head_ExpressionList_jtExpressionList(tmp);
		if ( !isStringOrUntypedFromExpr(curr) ) {
		  return false;
		}
	      }
	    }
	  }
	  return true;
	}
      }
      if (  true ) {
	return isStringFromExpr(expr) || isXdtUntypedAtomicFromExpr(expr);
      }
    }

    assert false;
    return false;

  }

  /**
   * Returns null when nothing is rewritten. When the first argument is taken as a FLWOR, a second
   * argument must exist, because it is read without a size check.
   */
  private Expression evalExtVarInstance(FunctionCall fc) throws XQueryException {
    Expression retval = null;

    if ( fc.getArguments() != null && // may be uninstantiated arguments
        fc.getArguments().get(0).getExpressionKind() == Expression.FLWOR_EXPR ) {
      FLWORExpr f = (FLWORExpr) fc.getArguments().get(0);
      Expression extvarinstanceparam2 = fc.getArguments().get(1);
      Expression w = f.getWhereClause();
      if ( w != null && w.getExpressionKind() == Expression.COMPARISON_EXPR ) {
        ComparisonExpr comp = (ComparisonExpr) w;
        if ( comp.getOperator() == ComparisonExpr.EQ
            ) {
          // The left side is checked first, so only one side of the comparison is ever rewritten.
          // The replaced side becomes extvarinstance(extKeyVal call, second argument), and the
          // FLWOR is returned instead of the call.
          if ( comp.getLeftHandSide().getExpressionKind() == Expression.FUNCTION_CALL &&
              ((FunctionCall) comp.getLeftHandSide()).getName().getLocalPart().equals("extKeyVal") ) {
            // check for extKeyVal()
            ExpressionList extvarinstanceparams = DefaultExpressionList.create( comp.getLeftHandSide(), extvarinstanceparam2);
            FunctionCall extVarInstanceCall = FunctionDecl.createFunctionCall(
                staticContext.getFunction(SqlConstants.QN_EXTVARINSTANCE), extvarinstanceparams);
            comp.setLeftHandSide(extVarInstanceCall);
            retval = f;
          } else if  (comp.getRightHandSide().getExpressionKind() == Expression.FUNCTION_CALL &&
              ((FunctionCall) comp.getRightHandSide()).getName().getLocalPart().equals("extKeyVal") ) {
            // check for extKeyVal()
            ExpressionList extvarinstanceparams = DefaultExpressionList.create( comp.getRightHandSide(), extvarinstanceparam2);
            FunctionCall extVarInstanceCall = FunctionDecl.createFunctionCall(
                staticContext.getFunction(SqlConstants.QN_EXTVARINSTANCE), extvarinstanceparams);
            comp.setRightHandSide(extVarInstanceCall);
            retval = f;
          }
        }
      }
    }
    if ( retval == null ) {
      // wrap the call in a for-FLWOR unless it is already bound by a for clause
      // or used inside an exists check

      int quant = nvu.exprQuantifier(fc);

      // Only quantifier values 2 and 3 lead to wrapping. Any other value leaves retval null.
      if ( quant == Quantifier.ZERO_OR_MORE || quant == Quantifier.ONE_OR_MORE ) {

        Expression fcP1 = fc.getParent();
        Expression fcP2 = fcP1!=null?fcP1.getParent():null;
        // Wrapping is skipped when the call is already bound by a for clause of a FLWOR, or when
        // its grandparent has kind 56. A missing parent or grandparent always leads to wrapping.
        if ( fcP1 == null || fcP2 == null ||
            ! ( fcP1.getExpressionKind() == Expression.VAR_DECL &&
                ( (fcP2.getExpressionKind() == Expression.FLWOR_EXPR && ((VarDecl)fcP1).isFor() ) ||
                    (fcP2.getExpressionKind() == Expression.QUANTIFIED_EXPR ) )))
        {

          // A fresh name keeps the new variable from clashing with names already in the query. The
          // call is rewritten as "for $v in call return $v".
          String vn = vng.newVarName();
          int forVar = VarDecl.FOR;
          VarDecl flworVar = (VarDecl) tom_make_VarDecl(forVar,tom_make_QName( null, vn,null), null, fc);
          VarName flworRet = flworVar.createVarName();

          retval = tom_make_FLWORExpr(tom_cons_list_ExpressionList(flworVar,tom_empty_list_ExpressionList()) , null, null, flworRet);
        }
      }
    }
    return retval;
  }

  /**
   * Pushes pknode() down through sequences, FLWOR returns and both if branches. Returns null for
   * other calls and for unsupported argument shapes. Exactly one argument is expected.
   */
  private Expression evalPknode(FunctionCall fc) throws XQueryException {
    Expression retval = null;

    if (! fc.getName().equalsIgnorePrefix(SqlConstants.QN_PKNODE)) {
      return retval;
    }
    ExpressionList args = fc.getArguments();
    assert args.size() == 1;
    Expression arg1 = args.get(0);
    switch (arg1.getExpressionKind() ) {
      case Expression.COMP_ELEM_CONSTRUCTOR: {

        CompElemConstructor cec = (CompElemConstructor) arg1;
        ExprId ef = (ExprId) cec.getNormalizationContext();
        assert ef != null && ef.isCollectionRowNodeId()
          : "argument of ellefen-sql:pknode() must be row node element with nodeid";
        // The element constructor itself is kept, and its content is cleared.
        cec.setExpression(null); // drop the element content
        retval = cec;
        break;
      }
      case Expression.EXPR: {
        ExpressionList arg1list = ((Expr)arg1).getSequence(); // wrap each item
        // of the sequence in its own pknode() call

        ExpressionList fclist = new DefaultExpressionList();

        // Each item gets its own call, so (a, b) becomes (pknode(a), pknode(b)).
        ExpressionIterator i = arg1list.iterator();
        while (i.hasNext()) {
          Expression item = i.next();
          ExpressionList params = new DefaultExpressionList();
          Expression addit = FunctionDecl.createFunctionCall(
              staticContext.getFunction(SqlConstants.QN_PKNODE), params);
          params.add(item);
          fclist.add(addit);
        }
        retval = new Expr(fclist);
        break;
      }
      case Expression.FLWOR_EXPR: {
        FLWORExpr f = (FLWORExpr) arg1;
        ExpressionList params = new DefaultExpressionList();
        Expression newretclause = FunctionDecl.createFunctionCall(
            staticContext.getFunction(SqlConstants.QN_PKNODE), params);
        params.add(f.getReturnExpression());
        f.setReturnExpression(newretclause);
        retval = f;
        break;
      }
      case Expression.IF_EXPR: {
        IfExpr ie = (IfExpr) arg1;
        ExpressionList paramz = new DefaultExpressionList();
        Expression newthenclause = FunctionDecl.createFunctionCall(
            staticContext.getFunction(SqlConstants.QN_PKNODE), paramz);
        paramz.add(ie.getThenExpression());
        ie.setThenExpression(newthenclause);
        // The else branch needs a new list, because paramz already belongs to the then call.
        paramz = new DefaultExpressionList();
        Expression newelseclause = FunctionDecl.createFunctionCall(
            staticContext.getFunction(SqlConstants.QN_PKNODE), paramz);
        paramz.add(ie.getElseExpression());
        ie.setElseExpression(newelseclause);
        retval = ie;
        break;
      }
      default:
        retval = null; // do nothing
        break;
    }

    return retval;
  }

  private Expression evalDistinctDocOrder(FunctionCall fc) throws XQueryException {
    Expression ddoArg = fc.getArguments().get(0);
    // Returning the argument itself removes the ddo call entirely.
    if (nvu.isAtomic(ddoArg) || isEmpty(ddoArg) ) {
      // ddo on an atomic or empty argument is not needed
      return ddoArg;
    }

    int assignedMode = assignExprId(ddoArg, 1);

    // A result of -1 makes the method give up, and the caller keeps the original call.
    if (assignedMode == -1) {
      // no expression id could be assigned
      return null;
    }
    NormalizeDistinctDocOrder ndo = new NormalizeDistinctDocOrder(this);
    Expression ddoRes = ndo.normalizeDdo(fc);

    return ddoRes;
  }


  /**
   * Rewrites a cast as a one-argument constructor call, so that "$x cast as xs:integer" becomes
   * xs:integer($x).
   */
  private Expression normalizeCastExpr(CastExpr ce) {
    //cast as xs:something->xs:something(...)

    FunctionCall constructor = FunctionDecl.createFunctionCall(
        staticContext.getFunction(
            ce.getSingleType().getAtomicType().getName(),
            1),
            DefaultExpressionList.create(ce.getExpression()));
    return constructor;
  }


  /**
   * Returns null when the sides cannot get expression ids. The both-empty test must come first,
   * otherwise the rhs-empty branch would build ddo() around an empty left side.
   */
  private Expression normalizeUnionExpr(UnionExpr ue) throws XQueryException {
    FunctionDecl[] ddoDecl = staticContext.getFunction(SqlConstants.QN_DDO);

    assert ddoDecl != null;
    {
      {
        if ( ue instanceof Expression ) {
          Expression tom_is_fun_sym_var_ue = ue;
          if ( tom_is_fun_sym_UnionExpr(tom_is_fun_sym_var_ue) ) {
            Expression leftHandSide = tom_get_slot_UnionExpr_leftHandSide(tom_is_fun_sym_var_ue);
            Expression rightHandSide = tom_get_slot_UnionExpr_rightHandSide(tom_is_fun_sym_var_ue);
            Expression tom_lhs = leftHandSide;
            Expression tom_rhs = rightHandSide;
            if (  true ) {
              if ( tom_lhs instanceof Expression ) {
                Expression tom_is_fun_sym_var_tom_lhs = tom_lhs;
                {
                  if ( tom_rhs instanceof Expression ) {
                    Expression tom_is_fun_sym_var_tom_rhs = tom_rhs;
                    if ( tom_is_fun_sym_EmptyExpr(tom_is_fun_sym_var_tom_lhs) && tom_is_fun_sym_EmptyExpr(tom_is_fun_sym_var_tom_rhs) ) {
                      {
                        if (  true ) {
                          return tom_make_EmptyExpr();
                        }
                      }
                    }
                    if ( tom_is_fun_sym_EmptyExpr(tom_is_fun_sym_var_tom_rhs) ) {
                      {
                        if (  true ) {
                          FunctionCall ddoFc = FunctionDecl.createFunctionCall(ddoDecl, tom_cons_list_ExpressionList(tom_make_Expr(tom_cons_list_ExpressionList(tom_lhs,tom_empty_list_ExpressionList())), tom_empty_list_ExpressionList()));
                          return ddoFc;
                        }
                      }
                    }
                    if ( tom_is_fun_sym_EmptyExpr(tom_is_fun_sym_var_tom_lhs) ) {
                      {
                        if (  true ) {
                          FunctionCall ddoFc = FunctionDecl.createFunctionCall(ddoDecl, tom_cons_list_ExpressionList(tom_make_Expr(tom_cons_list_ExpressionList(tom_rhs,tom_empty_list_ExpressionList())), tom_empty_list_ExpressionList()));
                          return ddoFc;
                        }
                      }
                    }
                    if (  true ) {
                      // both sides need expression ids before the union becomes a ddo call
                      int lh = assignExprId(tom_lhs, 1);
                      int rh = assignExprId(tom_rhs, 1);
                      // Continues only when both sides were assigned mode 1.
                      if ( !( lh != 1 || rh != 1 ) )  {
                        FunctionCall ddoFc = null;
                        ddoFc = FunctionDecl.createFunctionCall(ddoDecl,tom_cons_list_ExpressionList(tom_make_Expr(tom_cons_list_ExpressionList(tom_lhs,tom_cons_list_ExpressionList(tom_rhs,tom_empty_list_ExpressionList()))), tom_empty_list_ExpressionList()));
                        Expression ddoRes = evalDistinctDocOrder(ddoFc);
                        return ddoRes;
                      }
                      return null;
                    }
                  }
                }
              }
            }
          }
        }
        {
          if (  true ) {
            assert false;
          }
        }
      }
    }
    assert false;
    return null;
  }

  /**
   * Rewrites "L op R" as ddo(for $a in L where P return $a). P tests for $b in R where $a compares
   * to $b by operator 400. Each side gets its own fresh variable.
   */
  private Expression normalizeIntersectExceptExpr(IntersectExceptExpr iee) throws XQueryException  {

    String vn1 = vng.newVarName();
    String vn2 = vng.newVarName();

    int forVar = VarDecl.FOR;

    VarDecl fv1 = (VarDecl) tom_make_VarDecl(forVar,tom_make_QName( null, vn1, null), null, iee.getLeftHandSide());
    VarDecl fv2 = (VarDecl) tom_make_VarDecl(forVar,tom_make_QName( null, vn2, null), null, iee.getRightHandSide());
    Expression comparison = tom_make_ComparisonExpr(fv1.createVarName(), ComparisonExpr.IS, fv2.createVarName());
    // Line and column are copied so that errors raised on the comparison point at the original
    // expression.
    comparison.copyLineColumnNumbering(iee);
    FLWORExpr flwr4pred = (FLWORExpr) tom_make_FLWORExpr(tom_cons_list_ExpressionList(fv2,tom_empty_list_ExpressionList()), comparison, null, fv2.createVarName());
    Expression pred = null;
    // Operator 900 keeps only left nodes that have a match. Every other operator is handled as
    // except.
    if ( iee.getOperator() ==  IntersectExceptExpr.INTERSECT) {

      pred = tom_make_FnExists(flwr4pred);

    } else { // except
      // keep only nodes not found on the right-hand side
      pred = tom_make_FnNot(tom_make_FnExists(flwr4pred));    }
    FLWORExpr flwr = (FLWORExpr) tom_make_FLWORExpr(tom_cons_list_ExpressionList(fv1,tom_empty_list_ExpressionList()), pred, null, fv1.createVarName());
    FunctionDecl[] ddoDecl = staticContext.getFunction(SqlConstants.QN_DDO);
    FunctionCall ddoRes = FunctionDecl.createFunctionCall(ddoDecl,
        tom_cons_list_ExpressionList(flwr,tom_empty_list_ExpressionList()) );
    return ddoRes;
  }


  /**
   * origExpr was just normalized into newExpr. This function hooks newExpr
   * into origParent in place of origExpr and resets normalization and
   * typing state on the new expression.
   *
   * @param origParent  parent of the normalized expression, may be null
   * @param origExpr    Expression normalized
   * @param origXQType  type of the normalized expression
   * @param newExpr     Expression normalized result
   */
  void exprWasNormalized(
      Expression origParent, Expression origExpr, XQType origXQType, 
      Expression newExpr) throws XQueryException {
    // A null parent means newExpr is not hooked anywhere, and the updating flag is not propagated.
    if ( origParent != null ) {
      nvu.hookUpInParent(origParent, origExpr, newExpr);
      // An updating result marks its parent and the whole query as updating.
      if ( newExpr.isUpdating() ) {
        origParent.setUpdating(true);
        this.isUpdatingQuery = true;
      }
    }
    // without local normalization optimization the new expression is
    // reported through setSubstituteExpression
    if ( ! localNormalizeOptimization ) {
      setSubstituteExpression(newExpr);
    }
    // Stale normalization and type state is reset first. The retry and retype passes below run
    // only after this reset.
    nvu.resetTryNormAndXQType(null, origParent, origExpr, origXQType, newExpr);

    if ( retryNormalized ) {
      newExpr.accept(setTryNormalizationVisitor);
    }
    if ( retypeNormalized ) {
      newExpr.accept(resetXQTypeVisitor);
    }
  }

  /**
   * Reports whether pred being true implies that fnExists is true. A null predicate implies
   * nothing, and a null fnExists reaches the assert at the end. For example, "A and fn:exists($c)"
   * implies fn:exists($c), but "A or fn:exists($c)" does not.
   */
  boolean predIncludesFnExistsOnCol(Expression pred, FunctionCall fnExists) throws XQueryException
  {
    if (pred == null)
     return false; // no predicate, so no

    Expression fnMatch=fnExists;
    // instanceof is false only for null, so a null fnExists skips every case and falls to the
    // assert.
    if (fnMatch instanceof Expression) { 
      {
        Expression predMatch=pred;
        if (predMatch instanceof Expression) { 
          // With a conjunction, proving either side is enough, because both sides must hold.
          if (tom_is_fun_sym_AndExpr(predMatch)) {
            Expression predLhs=tom_get_slot_AndExpr_lhs(predMatch);
            Expression predRhs=tom_get_slot_AndExpr_rhs(predMatch);
            return predIncludesFnExistsOnCol(predLhs,fnExists) || 
            predIncludesFnExistsOnCol(predRhs,fnExists);
          }
        }
      }

      {
        Expression predMatch=pred;
        if (predMatch instanceof Expression) { 
          // With a disjunction, both branches must imply the exists test, because either branch
          // alone can make pred true.
          if (tom_is_fun_sym_OrExpr(predMatch)) {
            Expression predLhs=tom_get_slot_OrExpr_leftHandSide(predMatch);
            Expression predRhs=tom_get_slot_OrExpr_rightHandSide(predMatch);
            return predIncludesFnExistsOnCol(predLhs,fnExists) && 
            predIncludesFnExistsOnCol(predRhs,fnExists);
          }
        }

      }

      {
        // both sides test the existence of a column: compare variable, name and type
        Expression predMatch=pred;
        // This case must stay ahead of the general fn:exists case below. When both arguments are
        // SaCol, the result is decided here by comparing the string forms of slots 1, 2 and 4.
        // Slot 3 is ignored, so columns that differ only there count as equal. If fnExists is not
        // on an SaCol, control falls through to the structural comparison.
        if (predMatch instanceof Expression) { 
          if (tom_is_fun_sym_FnExists(predMatch)) {
            Expression predCol=tom_get_slot_FnExists_arg(predMatch);
            if (tom_is_fun_sym_SaCol(predCol)) {
              Expression var1=tom_get_slot_SaCol_arg1(predCol);
              Expression name1=tom_get_slot_SaCol_arg2(predCol);
              tom_get_slot_SaCol_arg3(predCol);
              Expression type1=tom_get_slot_SaCol_arg4(predCol);
              if (tom_is_fun_sym_FnExists(fnMatch)) {
                Expression fnCol=tom_get_slot_FnExists_arg(fnMatch);
                if (tom_is_fun_sym_SaCol(fnCol)) {
                  Expression var2=tom_get_slot_SaCol_arg1(fnCol);
                  Expression name2=tom_get_slot_SaCol_arg2(fnCol);
                  tom_get_slot_SaCol_arg3(fnCol);
                  Expression type2=tom_get_slot_SaCol_arg4(fnCol);
                  return var1.toString().equals(var2.toString())
                  && name1.toString().equals(name2.toString())
                  && type1.toString().equals(type2.toString());
                }
              }
            }
          }
        }

      }

      {
        Expression predMatch=pred;
        if (predMatch instanceof Expression) { 
          if (tom_is_fun_sym_FnExists(predMatch)) {
            Expression e1=tom_get_slot_FnExists_arg(predMatch);
            if (fnMatch instanceof Expression) { 
              if (tom_is_fun_sym_FnExists(fnMatch)) {
                Expression e2=tom_get_slot_FnExists_arg(fnMatch);
                // The second argument of equalsExpression is true here, as in every other call in
                // this method.
                return e1.equalsExpression(e2, true);
              }
            }

          }
        }

      }

      {
        Expression predMatch=pred;
        if (predMatch instanceof Expression) { 
          // A comparison can only prove that its operand exists when it is used as a condition.
          // The loop below climbs the parents to check that.
          if (tom_is_fun_sym_ComparisonExpr(predMatch)) {
            Expression lhs=tom_get_slot_ComparisonExpr_leftHandSide(predMatch);
            tom_get_slot_ComparisonExpr_operator(predMatch);
            Expression rhs=tom_get_slot_ComparisonExpr_rightHandSide(predMatch);
            if (fnMatch instanceof Expression) { 
              if (tom_is_fun_sym_FnExists(fnMatch)) {
                Expression existsArg=tom_get_slot_FnExists_arg(fnMatch);
                // find predicates 
                boolean foundPred = false;
                // prev trails curr by one level. The "continue" statements go to the update step,
                // so the climb keeps going only through and, or and fn:not. The first other
                // ancestor ends it with foundPred still false.
                for(Expression prev=pred,curr=pred.getParent();
                curr != null && !foundPred;
                prev=curr,curr=prev.getParent()) {
                  {
                    Expression currMatch=curr;
                    if (currMatch instanceof Expression) { 
                      if (tom_is_fun_sym_FLWORExpr(currMatch)) {
                        tom_get_slot_FLWORExpr_vars(currMatch);
                        Expression currPred=tom_get_slot_FLWORExpr_whereExpr(currMatch);
                        tom_get_slot_FLWORExpr_orderby(currMatch);
                        tom_get_slot_FLWORExpr_returnExpr(currMatch);
                        // Identity (==), not structural equality: the chain must be the where
                        // clause itself, not an equal copy of it.
                        if (currPred == prev)
                        {
                          foundPred = true;
                          break;
                        }
                      }
                    }
                  }

                  {
                    Expression currMatch=curr;
                    if (currMatch instanceof Expression) { 
                      if (tom_is_fun_sym_IfExpr(currMatch)) {
                        // Only the condition of an if counts. Reaching the then or else branch
                        // does not.
                        Expression currPred=tom_get_slot_IfExpr_ifExpression(currMatch);
                        tom_get_slot_IfExpr_thenExpression(currMatch);
                        tom_get_slot_IfExpr_elseExpression(currMatch);
                        if (currPred == prev)
                        {
                          foundPred = true;
                          break;
                        }
                      }
                    }

                  }

                  {
                    Expression currMatch=curr;
                    if (currMatch instanceof Expression) { 
                      if (tom_is_fun_sym_QuantifiedExpr(currMatch)) {
                        tom_get_slot_QuantifiedExpr_type(currMatch);
                        tom_get_slot_QuantifiedExpr_variables(currMatch);
                        // Only the satisfies clause counts. The range bindings of the quantifier
                        // do not.
                        Expression currPred=tom_get_slot_QuantifiedExpr_satisfiesExpression(currMatch);
                        if (currPred == prev)
                        {
                          foundPred = true;
                          break;
                        }
                      }
                    }

                  }

                  {
                    Expression currMatch=curr;
                    if (currMatch instanceof Expression) { 
                      if (tom_is_fun_sym_OrExpr(currMatch)) {
                        tom_get_slot_OrExpr_leftHandSide(currMatch);
                        tom_get_slot_OrExpr_rightHandSide(currMatch);
                        continue;
                      }
                    }

                  }

                  {
                    Expression currMatch=curr;
                    if (currMatch instanceof Expression) { 
                      if (tom_is_fun_sym_AndExpr(currMatch)) {
                        tom_get_slot_AndExpr_lhs(currMatch);
                        tom_get_slot_AndExpr_rhs(currMatch);
                        continue;
                      }
                    }

                  }

                  {
                    Expression currMatch=curr;
                    if (currMatch instanceof Expression) { 
                      if (tom_is_fun_sym_FnNot(currMatch)) {
                        tom_get_slot_FnNot_arg(currMatch);
                        continue;
                      }
                    }

                  }

                  break;
                }

                // we can only do comparison only in predicates
                if (!foundPred)
                  return false;

                // A comparison that holds with the tested expression directly as one operand
                // implies that the expression is non-empty.
                if (lhs.equalsExpression(existsArg, true) ||
                rhs.equalsExpression(existsArg, true)) {
                  return true;
                }

                // Each side is unwrapped once before a second comparison. fn:min, fn:max and
                // fn:avg give their argument. A constructor in the XML Schema namespace gives its
                // first argument, or the inner argument when that argument is an untypedAtomic
                // cast.
                Expression leftHs = lhs;
                Expression rghtHs = rhs;
                if (foundPred) {
                  matchLhs: {
                    Expression lhsMatch=lhs;
                    if (lhsMatch instanceof Expression) { 
                      if (tom_is_fun_sym_FnMin(lhsMatch)) {
                        Expression lhsArg=tom_get_slot_FnMin_arg(lhsMatch);
                        leftHs = lhsArg; // for min, max and avg
                        break matchLhs;
                      }
                    }

                    if (lhsMatch instanceof Expression) { 
                      if (tom_is_fun_sym_FnMax(lhsMatch)) {
                        Expression lhsArg=tom_get_slot_FnMax_arg(lhsMatch);
                        leftHs = lhsArg; // for min, max and avg
                        break matchLhs;
                      }
                    }

                    if (lhsMatch instanceof Expression) { 
                      if (tom_is_fun_sym_FnAvg(lhsMatch)) {
                        Expression lhsArg=tom_get_slot_FnAvg_arg(lhsMatch);
                        leftHs = lhsArg; // for min, max and avg
                        break matchLhs;
                      }
                    }

                    if (lhsMatch instanceof Expression) { 
                      if (tom_is_fun_sym_FunctionCall(lhsMatch)) {
                        Expression fcName=tom_get_slot_FunctionCall_name(lhsMatch);
                        tom_get_slot_FunctionCall_args(lhsMatch);
                        // This cast assumes every FunctionCall name is a QName. The call to get(0)
                        // assumes that the constructor has at least one argument.
                        if (((QName)fcName).getNamespaceURI().
                          equals("http://www.w3.org/2001/XMLSchema")) {
                          Expression arg=((FunctionCall)lhs).getArguments().get(0);
                          if (arg instanceof Expression) { 
                            if (tom_is_fun_sym_XsUntypedAtomic(arg)) {
                              Expression lhsArg=tom_get_slot_XsUntypedAtomic_arg(arg);
                              leftHs = lhsArg; // case type casting, string is type
                              break matchLhs;
                            }

                            // Other XML Schema constructors are unwrapped only one level.
                            leftHs = arg;
                          }
                        }
                      }
                    }

                  }

                  matchRhs: {
                    Expression rhsMatch=rhs;
                    if (rhsMatch instanceof Expression) { 
                      if (tom_is_fun_sym_FnMin(rhsMatch)) {
                        Expression rhsArg=tom_get_slot_FnMin_arg(rhsMatch);
                        rghtHs = rhsArg; // for min, max and avg
                        break matchRhs;
                      }
                    }

                    if (rhsMatch instanceof Expression) { 
                      if (tom_is_fun_sym_FnMax(rhsMatch)) {
                        Expression rhsArg=tom_get_slot_FnMax_arg(rhsMatch);
                        rghtHs = rhsArg; // for min, max and avg
                        break matchRhs;
                      }
                    }

                    if (rhsMatch instanceof Expression) { 
                      if (tom_is_fun_sym_FnAvg(rhsMatch)) {
                        Expression rhsArg=tom_get_slot_FnAvg_arg(rhsMatch);
                        rghtHs = rhsArg; // for min, max and avg
                        break matchRhs;
                      }
                    }

                    if (rhsMatch instanceof Expression) { 
                      if (tom_is_fun_sym_FunctionCall(rhsMatch)) {
                        Expression fcName=tom_get_slot_FunctionCall_name(rhsMatch);
                        tom_get_slot_FunctionCall_args(rhsMatch);
                        if (((QName)fcName).getNamespaceURI().
                          equals("http://www.w3.org/2001/XMLSchema")) {
                          Expression arg=((FunctionCall)rhs).getArguments().get(0);
                          if (arg instanceof Expression) { 
                            if (tom_is_fun_sym_XsUntypedAtomic(arg)) {
                              Expression rhsArg=tom_get_slot_XsUntypedAtomic_arg(arg);
                              rghtHs = rhsArg; // case type casting, string is type
                              break matchRhs;
                            }

                            rghtHs = arg;
                          }
                        }
                      }
                    }

                  }

                  // find matching predicates
                  if (leftHs.equalsExpression(existsArg, true) ||
                  rghtHs.equalsExpression(existsArg, true)) {
                    return true;
                  }

                  // This case covers a FLWOR on one side and an existsArg that is a FLWOR
                  // returning the literal 0. When nvu reports quantifier 0 for the side's return
                  // expression, the two are compared as if that return were also 0. For example, a
                  // FLWOR that returns a column value is compared with the same for/where clauses
                  // that return 0.
                  if (leftHs instanceof Expression) { 
                    Expression leftMatch=leftHs;
                    if (existsArg instanceof Expression) { 
                      Expression eMatch=existsArg;
                      if (tom_is_fun_sym_FLWORExpr(leftMatch)) {
                        tom_get_slot_FLWORExpr_vars(leftMatch);
                        tom_get_slot_FLWORExpr_whereExpr(leftMatch);
                        tom_get_slot_FLWORExpr_orderby(leftMatch);
                        Expression leftReturn=tom_get_slot_FLWORExpr_returnExpr(leftMatch);
                        if (tom_is_fun_sym_FLWORExpr(eMatch)) {
                          tom_get_slot_FLWORExpr_vars(eMatch);
                          tom_get_slot_FLWORExpr_whereExpr(eMatch);
                          tom_get_slot_FLWORExpr_orderby(eMatch);
                          Expression eReturnExpr=tom_get_slot_FLWORExpr_returnExpr(eMatch);
                          if (tom_is_fun_sym_LiteralInteger(eReturnExpr)) {
                            String eReturnValue=tom_get_slot_LiteralInteger_value(eReturnExpr);
                            if (tom_terms_equal_String(("0"),eReturnValue)) {
                              int rq=nvu.exprQuantifier(leftReturn);
                              if (rq==Quantifier.ONE) {
                                Expression tmpR1=leftReturn;
                                ((FLWORExpr)leftHs).setReturnExpression(tom_make_LiteralInteger(("0")));
                                boolean ee=leftHs.equalsExpression(existsArg, true);
                                ((FLWORExpr)leftHs).setReturnExpression(tmpR1);
                                return ee;
                              }
                            }
                          }
                        }
                      }
                    }
                  }

                  // This mirrors the left-hand case for the right operand. It is reached only when
                  // the left side did not return.
                  if (rghtHs instanceof Expression) { 
                    Expression rightMatch=rghtHs;
                    if (existsArg instanceof Expression) { 
                      Expression eMatch=existsArg;
                      if (tom_is_fun_sym_FLWORExpr(rightMatch)) {
                        tom_get_slot_FLWORExpr_vars(rightMatch);
                        tom_get_slot_FLWORExpr_whereExpr(rightMatch);
                        tom_get_slot_FLWORExpr_orderby(rightMatch);
                        Expression rightReturn=tom_get_slot_FLWORExpr_returnExpr(rightMatch);
                        if (tom_is_fun_sym_FLWORExpr(eMatch)) {
                          tom_get_slot_FLWORExpr_vars(eMatch);
                          tom_get_slot_FLWORExpr_whereExpr(eMatch);
                          tom_get_slot_FLWORExpr_orderby(eMatch);
                          Expression eReturnExpr=tom_get_slot_FLWORExpr_returnExpr(eMatch);
                          if (tom_is_fun_sym_LiteralInteger(eReturnExpr)) {
                            String eReturnValue=tom_get_slot_LiteralInteger_value(eReturnExpr);
                            if (tom_terms_equal_String(("0"),eReturnValue)) {
                              int rq=nvu.exprQuantifier(rightReturn);
                              if (rq==Quantifier.ONE) {
                                Expression tmpR1=rightReturn;
                                ((FLWORExpr)rghtHs).setReturnExpression(tom_make_LiteralInteger(("0")));
                                boolean ee=rghtHs.equalsExpression(existsArg, true);
                                // we need to restore the updates.
                                ((FLWORExpr)rghtHs).setReturnExpression(tmpR1);
                                return ee;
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

      // Any other predicate shape is not recognised as implying existence.
      return false;
    }

    assert false;
    return false;
  }

  /**
   * Numbers the subexpressions of expr starting at fixedId, and returns the mode that assignExprId
   * settled on, or -1. assignExprId starts as null, so it must be set before the first non-atomic
   * call.
   */
  int assignExprId(Expression expr, int mode) throws XQueryException {
    // optmization: if one expr, we
    // do nothing and return mode
    if (nvu.isAtomic(expr))
    {
      // An atomic expression takes no ids, so fixedId stays where it is and the incoming mode is
      // returned unchanged.
      return mode;
    }

    int res = assignExprId.assignExprIds(expr, fixedId, mode);
    // On failure, fixedId is not advanced, so the next call reuses the same starting id.
    if (res == -1) {
      assert(assignExprId.getAssignedMode() == -1);
      return -1;
    }

    // res is the number of ids that were consumed. With fixedId 10 and res 3, the next expression
    // starts at 13, so ids never overlap between calls.
    fixedId += res;

    assert (!nvu.dependsOnContext(expr, true));
    return assignExprId.getAssignedMode();
  }
  /**
   * A null input gives null. Otherwise the expression's own cloneExpression is called with true.
   */
  Expression cloneExpression(Expression e2) throws XQueryException
  {
    if (e2 != null)
      return e2.cloneExpression(true);
    return null;
  }

	/**
	 * Returns null for null input; otherwise clones each element, keeping order and size.
	 */
	ExpressionList cloneExpressionList(ExpressionList el) throws XQueryException {
		if (el != null) {
			ExpressionList cloneList = new DefaultExpressionList(el.size());
			for (int ix=0; ix < el.size(); ix++) {
				cloneList.add(cloneExpression(el.get(ix)));
			}
			return cloneList;
		} else
			return null;
	}

	/**
	 * Clones the expression using the shared clone context.
	 * @param e the expression to clone, may be null
	 * @return the clone, or null if e is null
	 * @throws XQueryException
	 */
	Expression cloneAndMakeUnique(Expression e) throws XQueryException {
		if (e != null) {
			return e.cloneExpression(cloneContext);
		} else
			return null;
	}



	class F2 extends XQType.UnaryFunctor {
		private XQType[] prev_;
		private boolean[] result_;

		public F2(XQType[] prev, boolean[] result) {
			prev_ = prev;
			result_ = result;
		}

		@Override
		public XQType f(XQType type) throws XQueryException {
			if (type.isSequence())
				return type.forEachInSequence(new F1(prev_, result_));
			assert !type.isUnion();
			assert !type.isSequence();
			if (type.isText())
				return type.forEachInSequence(new F1(prev_, result_));
			return null;
		}
	}

	/**
	 * F1 and F2 pass the same one-element arrays to each other, so prev_ and result_ persist
	 * across nested union and sequence walks.
	 */
	class F1 extends XQType.UnaryFunctor {
		private XQType[] prev_;
		private boolean[] result_;

		public F1(XQType[] prev, boolean[] result) {
			prev_ = prev;
			result_ = result;
		}

		@Override
		public XQType f(XQType type) throws XQueryException {
			if (type.isUnion())
				return type.forEachInUnion(new F2(prev_, result_));
			assert !type.isUnion();
			assert !type.isSequence();
			if (type.isText()) {
				if (type.getOccurrence() == Quantifier.ZERO_OR_MORE || type.getOccurrence() == Quantifier.ONE_OR_MORE || (prev_[0] != null && prev_[0].isText())) {
					// The flag is set before throwing because the exception only ends the
					// traversal; callers learn the outcome from result_[0].
					result_[0] = true;
					// exit this traversal
					throw new XQueryException("break");
				}
				prev_[0] = type;
				prev_[0] = type;
			}
			// A non-nillable type also becomes the previous type, even if it is not text.
			if (!type.isNillable())
				prev_[0] = type;
			return null;
		}
	}

    /**
     * Resolves a prefix through the namespace map saved on an xs:QName call. A null prefix asks for
     * the default element namespace, which the map keeps under the key null. A prefix missing from
     * the map, such as a predefined one, is looked up in the static context. A prefix bound
     * nowhere, or a declaration without a URI, gives "" (no namespace), never null.
     */
    private String resolvePrefix(Map nsContext, String prefix) {
        NamespaceContext.NamespaceDeclaration decl = (NamespaceContext.NamespaceDeclaration) nsContext.get(prefix);
        String uri = decl == null ? null : decl.uri;
        if (decl == null && prefix != null) {
            uri = staticContext.getNamespaceURI(prefix);
        }
        return uri == null ? "" : uri;
    }

    /**
     * Joins the predicates of one step into a single where condition, left to right: [a, b, c]
     * gives (a and b) and c. One predicate is returned as it is. Positional predicates never get
     * here, they are rejected before normalization.
     */
    private Expression MergePredicates(ExpressionList predicates) throws XQueryException {
        assert predicates != null && predicates.size() > 0;
        Expression merged = null;
        if (tom_is_fun_sym_ExpressionList(predicates)) {
            for (ExpressionList rest = predicates; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                Expression pred = tom_get_head_ExpressionList_jtExpressionList(rest);
                if (merged == null) {
                    merged = pred;
                } else {
                    merged = tom_make_AndExpr(merged, pred);
                }
            }
        }
        return merged;
    }

    /**
     * Appends the items of el2 to el1 and returns el1, so the result keeps the owner of el1 and
     * the items of el1 come first: for clauses of an outer FLWOR before those of the inner one,
     * outer order specs before inner ones. A null list counts as empty.
     */
    ExpressionList MergeExpressionLists(ExpressionList el1, ExpressionList el2) {
        if (el1 == null) {
            return el2;
        }
        if (el2 != null) {
            el1.addAll(el2);
        }
        return el1;
    }

    /**
     * Atomizes expr by pushing the atomization into it. Returns the atomized expression, or null
     * when expr is atomic or empty already, or when no rewrite is known for it; a caller that needs
     * atomic values then wraps fn:data around expr itself.
     * <ul>
     * <li>an xmlquery, or an XML value, gets fn:data pushed inside by pushInSaXmlQuery; with
     *     supportSequence an unbounded xmlquery is atomized item by item</li>
     * <li>a FLWOR atomizes its return expression, an if expression its branches and a sequence its
     *     items, each in place; a part with no rewrite of its own gets fn:data</li>
     * <li>the element constructor of a column gives the column (see nodeTypedValue)</li>
     * <li>other element, attribute, text and document constructors give xs:untypedAtomic of their
     *     string value, comment and processing-instruction constructors their string value</li>
     * </ul>
     */
    Expression atomizeExpression(Expression expr, boolean supportSequence) throws XQueryException {
        if (expr == null) {
            return null;
        }
        if (nvu.isAtomic(expr) || isEmpty(expr)) {
            return null;
        }

        if (nvu.isXMLQuery(expr) || nvu.isXMLValue(expr)) {
            Expression origParent = expr.getParent();
            FunctionCall fnData = (FunctionCall) tom_make_FnData(expr);
            Expression pushed = nvu.pushInSaXmlQuery(fnData, supportSequence);
            // The helper call is dropped. If expr was not moved into the result, it goes back to
            // its parent until the caller puts the result in its place.
            if (expr.getParent() == fnData) {
                expr.setParent(origParent);
            }
            return pushed;
        }

        if (tom_is_fun_sym_FLWORExpr(expr)) {
            Expression retExpr = tom_get_slot_FLWORExpr_returnExpr(expr);
            Expression atomRet = atomizeOrWrap(retExpr, supportSequence);
            if (atomRet == null) {
                return null;
            }
            ((FLWORExpr) expr).setReturnExpression(atomRet);
            expr.setXQType(null);
            expr.setTryNormalization(true);
            return expr;
        }

        if (tom_is_fun_sym_IfExpr(expr)) {
            Expression thenExpr = tom_get_slot_IfExpr_thenExpression(expr);
            Expression elseExpr = tom_get_slot_IfExpr_elseExpression(expr);
            Expression atomThen = atomizeOrWrap(thenExpr, supportSequence);
            Expression atomElse = atomizeOrWrap(elseExpr, supportSequence);
            if (atomThen == null && atomElse == null) {
                return null;
            }
            if (atomThen != null) {
                ((IfExpr) expr).setThenExpression(atomThen);
            }
            if (atomElse != null) {
                ((IfExpr) expr).setElseExpression(atomElse);
            }
            expr.setXQType(null);
            expr.setTryNormalization(true);
            return expr;
        }

        if (tom_is_fun_sym_Expr(expr)) {
            ExpressionList items = tom_get_slot_Expr_sequence(expr);
            boolean changed = false;
            for (int ix = 0; ix < items.size(); ix++) {
                Expression atomItem = atomizeOrWrap(items.get(ix), supportSequence);
                if (atomItem != null) {
                    items.set(ix, atomItem);
                    changed = true;
                }
            }
            if (!changed) {
                return null;
            }
            expr.setXQType(null);
            expr.setTryNormalization(true);
            return expr;
        }

        // The typed value of a column element is the column itself.
        if (tom_is_fun_sym_CompElemConstructor(expr)) {
            Expression colExpr = nodeTypedValue(expr);
            if (colExpr != null) {
                return colExpr;
            }
        }
        if (tom_is_fun_sym_CompElemConstructor(expr) ||
            tom_is_fun_sym_CompAttrConstructor(expr) ||
            tom_is_fun_sym_CompTextConstructor(expr) ||
            tom_is_fun_sym_CompDocConstructor(expr)) {
            Expression nsv = nodeStringValue(expr);
            if (nsv == null) {
                return null;
            }
            return tom_make_XsUntypedAtomic(nsv);
        }
        if (tom_is_fun_sym_CompCommentConstructor(expr) ||
            tom_is_fun_sym_CompPIConstructor(expr)) {
            return nodeStringValue(expr);
        }
        return null;
    }

    /**
     * One part of a FLWOR, if or sequence expression for atomizeExpression: null when the part is
     * atomic or empty, else its atomized form, else the part wrapped in fn:data.
     */
    private Expression atomizeOrWrap(Expression part, boolean supportSequence) throws XQueryException {
        if (nvu.isAtomic(part) || isEmpty(part)) {
            return null;
        }
        Expression atomPart = atomizeExpression(part, supportSequence);
        if (atomPart == null) {
            atomPart = tom_make_FnData(part);
        }
        return atomPart;
    }

    /**
     * Pushes a comparison with a conditional operand into both branches:
     * (if (c) then a else b) op x becomes if (c) then a op x else b op x', where x' is a unique
     * clone of x; the mirrored form is handled the same way. Returns null when neither operand is
     * an if expression.
     */
    private Expression pushComparsisonInIf(ComparisonExpr ce) throws XQueryException {
        Expression lhs = ce.getLeftHandSide();
        Expression rhs = ce.getRightHandSide();
        int compOp = ce.getOperator();

        if (tom_is_fun_sym_IfExpr(lhs)) {
            Expression cond = tom_get_slot_IfExpr_ifExpression(lhs);
            Expression thenExpr = tom_get_slot_IfExpr_thenExpression(lhs);
            Expression elseExpr = tom_get_slot_IfExpr_elseExpression(lhs);
            Expression thenComp = tom_make_ComparisonExpr(thenExpr, compOp, rhs);
            Expression elseComp = tom_make_ComparisonExpr(elseExpr, compOp, cloneAndMakeUnique(rhs));
            return tom_make_IfExpr(cond, thenComp, elseComp);
        }
        if (tom_is_fun_sym_IfExpr(rhs)) {
            Expression cond = tom_get_slot_IfExpr_ifExpression(rhs);
            Expression thenExpr = tom_get_slot_IfExpr_thenExpression(rhs);
            Expression elseExpr = tom_get_slot_IfExpr_elseExpression(rhs);
            Expression thenComp = tom_make_ComparisonExpr(lhs, compOp, thenExpr);
            Expression elseComp = tom_make_ComparisonExpr(cloneAndMakeUnique(lhs), compOp, elseExpr);
            return tom_make_IfExpr(cond, thenComp, elseComp);
        }
        return null;
    }

    /**
     * Inlines the call of a function that has a body:
     * f(a1, ..., an) becomes let $v1 := a1, ..., $vn := an return body', where body' is a unique
     * copy of the body whose parameter references are bound to the new let variables. A function
     * without parameters gives the copy alone. Gives null, and leaves fc alone, when no
     * declaration of the call's arity has a body, or when the function is external or recursive.
     */
    private Expression inlineFunctionCall(FunctionCall fc) throws XQueryException {
        ExpressionList args = fc.getArguments();
        int nrOfArgs = fc.nrOfArguments();
        FunctionDecl[] fds = fc.getFunctionDeclarations();
        FunctionDecl fd = null;
        for (int fdIx = 0; fds != null && fdIx < fds.length; fdIx++) {
            if (fds[fdIx].nrOfParameters() == nrOfArgs) {
                fd = fds[fdIx];
                break;
            }
        }
        if (fd == null || fd.getBody() == null || fd.isExternal() || fd.isRecursive()) {
            return null;
        }

        Expression body = cloneAndMakeUnique(fd.getBody());
        if (nrOfArgs == 0) {
            return body;
        }

        ExpressionList params = fd.getParameters();
        ExpressionList lets = tom_empty_list_ExpressionList();
        Map paramToLet = new HashMap();
        for (int ix = 0; ix < nrOfArgs; ix++) {
            Param param = (Param) params.get(ix);
            VarDecl letVd = (VarDecl) tom_make_LetVar(tom_make_QName(null, vng.newVarName(), null), args.get(ix));
            lets.add(letVd);
            paramToLet.put(param.getName().getValueKey(), letVd);
        }
        new ReplaceVariableNameVisitor().replaceAllVariableNames(body, paramToLet);

        Expression inlined = tom_make_FLWORExpr(lets, null, null, body);
        inlined.setUpdating(body.isUpdating());
        return inlined;
    }

    /**
     * Looks up the collection inlined for an element type: name is the display name of the row's
     * schema type. A collection not inlined yet under that name is inlined now, the name being
     * tried as a collection name first and as a row type name next.
     */
    InlinedCollection inLineCollections(String name) throws XQueryException {
        InlinedCollection coll = (InlinedCollection) inlinedCollectionMapBySchemaType.get(name);
        if (coll == null) {
            coll = new InlinedCollection(name, this);
            inlinedCollectionMapBySchemaType.put(coll.getMetadataTypeName(), coll);
        }
        return coll;
    }

    /**
     * Returns the inlined form of a collection call with one string literal argument. Like
     * evalCollection it keeps one InlinedCollection per collection name, so repeated calls share it.
     */
    InlinedCollection inLineCollections(FunctionCall fc) throws XQueryException {
        assert fc.getArguments().size() == 1;
        Expression collectionArg = fc.getArguments().get(0);
        assert collectionArg.getExpressionKind() == Expression.LITERAL && ((Literal) collectionArg).isString();
        String collection = ((Literal) collectionArg).getCharacters();
        InlinedCollection coll = (InlinedCollection) inlinedCollectionMap.get(collection);
        if (coll == null) {
            coll = new InlinedCollection(fc, this);
            inlinedCollectionMap.put(collection, coll);
            inlinedCollectionMapBySchemaType.put(coll.getMetadataTypeName(), coll);
        }
        return coll;
    }

    /**
     * Rewrites exists(...). The argument is expanded first, as for count, here with duplicates
     * allowed, since only the existence of an item counts. An empty argument gives false, and one
     * that always holds an item gives true. A sequence becomes the or of the exists calls of its
     * items. Over a FLWOR the order by goes, and the return becomes literal 1, through an extra
     * for variable when it may give no item or several; an xmlquery bound by the last variable is
     * then moved into the where clause. Null means nothing changed.
     */
    private Expression evalExists(FunctionCall fc) throws XQueryException {
        assert fc.hasArguments() && fc.getArguments().size() == 1;
        boolean changed = false;
        ExpressionList ea = new DefaultExpressionList();
        if (expandFLWORExpr(fc.getArguments().get(0), ea, true)) {
            changed = true;
            if (ea.size() == 1) {
                fc.getArguments().set(0, ea.get(0));
            } else {
                fc.getArguments().set(0, tom_make_Expr(ea));
            }
        }

        Expression arg = fc.getArguments().get(0);
        if (isEmpty(arg)) {
            return tom_make_FnFalse();
        }

        if (tom_is_fun_sym_Expr(arg)) {
            ExpressionList items = tom_get_slot_Expr_sequence(arg);
            if (items.size() == 1) {
                fc.setArguments(tom_cons_list_ExpressionList(items.get(0), tom_empty_list_ExpressionList()));
                return fc;
            }
            // exists((a, b, c)) gives (exists(a) or exists(b)) or exists(c)
            Expression existsAny = null;
            for (ExpressionList rest = items; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                Expression itemExists = tom_make_FnExists(tom_get_head_ExpressionList_jtExpressionList(rest));
                existsAny = existsAny == null ? itemExists : tom_make_OrExpr(existsAny, itemExists);
            }
            return existsAny;
        }

        if (!Quantifier.nillable(nvu.exprQuantifier(arg))) {
            return tom_make_FnTrue();
        }

        if (tom_is_fun_sym_FLWORExpr(arg)) {
            FLWORExpr flwor = (FLWORExpr) arg;
            boolean flworChanged = false;
            if (flwor.hasOrderByClause()) {
                flwor.setOrderByClause(null);
                flworChanged = true;
            }
            Expression flwrRet = flwor.getReturnExpression();
            if (flwrRet.getExpressionKind() != Expression.LITERAL) {
                int flwrQ = nvu.exprQuantifier(flwrRet);
                if (!Quantifier.nillable(flwrQ)) {
                    // every iteration gives an item
                    flwor.setReturnExpression(tom_make_LiteralInteger("1"));
                    flworChanged = true;
                } else if (flwrRet.getExpressionKind() != Expression.EXPR && flwrRet.getExpressionKind() != Expression.FLWOR_EXPR) {
                    // exists(for $x in X return $x/a) becomes exists(for $x in X, $v in $x/a return 1)
                    Expression for4FlwrRet = tom_make_ForVar(tom_make_QName(null, vng.newVarName(), null), flwrRet);
                    flwor.getVariables().add(for4FlwrRet);
                    flwor.setReturnExpression(tom_make_LiteralInteger("1"));
                    flworChanged = true;
                }
            }
            if (flworChanged) {
                flwor.setXQType(null);
                flwor.setTryNormalization(true);
                changed = true;
            }
            if (flwor.getReturnExpression().getExpressionKind() == Expression.LITERAL) {
                Expression moved = nvu.evalExistsOnXmlqueryFlwor(fc);
                if (moved != null) {
                    return moved;
                }
            }
        }
        return changed ? fc : null;
    }

    /**
     * Quantifier of expr from its structure, for when no static type is available: 0 exactly one,
     * 1 zero or one, 2 one or more, 3 zero or more. Kinds not matched below give 3.
     */
    protected int exprQuantifierFromExpr(Expression expr) {
        if (expr == null) {
            assert false;
            return Quantifier.ZERO_OR_MORE;
        }
        // one item whatever the operands
        if (tom_is_fun_sym_Literal(expr) ||
            tom_is_fun_sym_CompElemConstructor(expr) ||
            tom_is_fun_sym_CompAttrConstructor(expr) ||
            tom_is_fun_sym_CompDocConstructor(expr) ||
            tom_is_fun_sym_CompCommentConstructor(expr) ||
            tom_is_fun_sym_CompPIConstructor(expr) ||
            tom_is_fun_sym_DirElemConstructor2(expr) ||
            tom_is_fun_sym_AndExpr(expr) ||
            tom_is_fun_sym_OrExpr(expr) ||
            tom_is_fun_sym_QuantifiedExpr(expr) ||
            tom_is_fun_sym_InstanceofExpr(expr) ||
            tom_is_fun_sym_CastableExpr(expr) ||
            tom_is_fun_sym_ContextItemExpr(expr)) {
            return Quantifier.ONE;
        }
        // A text constructor over empty content builds no node, and arithmetic over an empty
        // operand is empty.
        if (tom_is_fun_sym_CompTextConstructor(expr) ||
            tom_is_fun_sym_AdditiveExpr(expr) ||
            tom_is_fun_sym_MultiplicativeExpr(expr) ||
            tom_is_fun_sym_UnaryExpr(expr)) {
            return Quantifier.ZERO_OR_ONE;
        }
        // A general comparison is always true or false; value and node comparisons are empty for
        // an empty operand.
        if (tom_is_fun_sym_ComparisonExpr(expr)) {
            return ((ComparisonExpr) expr).isGeneralComparison() ? Quantifier.ONE : Quantifier.ZERO_OR_ONE;
        }
        if (tom_is_fun_sym_CastExpr(expr)) {
            Expression st = tom_get_slot_CastExpr_singleType(expr);
            return ((SingleType) st).isZeroOrOne() ? Quantifier.ZERO_OR_ONE : Quantifier.ONE;
        }
        if (tom_is_fun_sym_TreatExpr(expr)) {
            SequenceType st = (SequenceType) tom_get_slot_TreatExpr_sequenceType(expr);
            return Quantifier.fromSequenceTypeConstants(st.getOccurrenceIndicator());
        }
        // the empty sequence counts as zero or one, as in its static type
        if (tom_is_fun_sym_EmptyExpr(expr)) {
            return Quantifier.ZERO_OR_ONE;
        }
        if (tom_is_fun_sym_Expr(expr)) {
            ExpressionList el = tom_get_slot_Expr_sequence(expr);
            int quant = -1;
            for (ExpressionList rest = el; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                int currQuant = exprQuantifierFromExpr(tom_get_head_ExpressionList_jtExpressionList(rest));
                quant = quant == -1 ? currQuant : Quantifier.sequence(quant, currQuant);
            }
            return quant;
        }
        if (tom_is_fun_sym_IfExpr(expr)) {
            return Quantifier.choice(exprQuantifierFromExpr(tom_get_slot_IfExpr_thenExpression(expr)),
                                     exprQuantifierFromExpr(tom_get_slot_IfExpr_elseExpression(expr)));
        }
        // Each for clause multiplies by the items of its binding, the return by its own items; a
        // where clause may drop every iteration.
        if (tom_is_fun_sym_FLWORExpr(expr)) {
            ExpressionList vars = tom_get_slot_FLWORExpr_vars(expr);
            Expression whereExpr = tom_get_slot_FLWORExpr_whereExpr(expr);
            Expression retExpr = tom_get_slot_FLWORExpr_returnExpr(expr);
            int quant = Quantifier.ONE;
            for (ExpressionList rest = vars; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                Expression var = tom_get_head_ExpressionList_jtExpressionList(rest);
                if (tom_is_fun_sym_ForVar(var)) {
                    quant = Quantifier.product(quant, exprQuantifierFromExpr(tom_get_slot_ForVar_expr(var)));
                }
            }
            quant = Quantifier.product(quant, exprQuantifierFromExpr(retExpr));
            if (whereExpr != null) {
                quant = Quantifier.choice(quant, Quantifier.ZERO_OR_ONE);
            }
            return quant;
        }
        if (tom_is_fun_sym_SaXmlQuery(expr)) {
            return exprQuantifierFromExpr(tom_get_slot_SaXmlQuery_arg1(expr));
        }
        // A call has the occurrence of its declared result type.
        if (tom_is_fun_sym_FunctionCall(expr)) {
            FunctionCall fc = (FunctionCall) expr;
            FunctionDecl[] fds = staticContext.getFunction(fc.getName(), fc.nrOfArguments());
            if (fds != null && fds.length > 0 && fds[0].getResultType() != null) {
                return Quantifier.fromSequenceTypeConstants(fds[0].getResultType().getOccurrenceIndicator());
            }
            return Quantifier.ZERO_OR_MORE;
        }
        // A for, quantified or positional variable holds one item; an external or parameter
        // variable has the occurrence of its declared type; any other variable that of its
        // expression.
        if (tom_is_fun_sym_VarName(expr)) {
            VarDecl vd = ((VarName) expr).getVariableDeclaration();
            if (vd != null) {
                if (vd.isFor() || vd.isQuantified() || vd.isPositional()) {
                    return Quantifier.ONE;
                }
                if (vd.isExternal() || vd.isParam()) {
                    if (vd.getTypeDeclaration() != null) {
                        return Quantifier.fromSequenceTypeConstants(vd.getTypeDeclaration().getOccurrenceIndicator());
                    }
                    return Quantifier.ZERO_OR_MORE;
                }
                if (vd.getExpression() != null) {
                    return exprQuantifierFromExpr(vd.getExpression());
                }
            }
            return Quantifier.ZERO_OR_MORE;
        }
        return Quantifier.ZERO_OR_MORE;
    }

    /**
     * Tells whether the expression yields text nodes only.
     */
    protected boolean isTextFromExpr(Expression expr) {
        if (expr == null) {
            return false;
        }
        {
            Expression  term = expr;
            if ((term instanceof Expression)) {
                Expression tmp_0 = term;
                if (tom_is_fun_sym_CompTextConstructor(tmp_0)) {
                    tom_get_slot_CompTextConstructor_expression(tmp_0);
                    return true;
                }
                // Judged by its first argument only.
                if (tom_is_fun_sym_SaXmlQuery(tmp_0)) {
                    Expression  tmp_arg1 = tom_get_slot_SaXmlQuery_arg1(tmp_0);
                    return isTextFromExpr(tmp_arg1);
                }
                // Only the return clause decides.
                if (tom_is_fun_sym_FLWORExpr(tmp_0)) {
                    tom_get_slot_FLWORExpr_vars(tmp_0);
                    tom_get_slot_FLWORExpr_whereExpr(tmp_0);
                    tom_get_slot_FLWORExpr_orderby(tmp_0);
                    Expression  tmp_returnExpr = tom_get_slot_FLWORExpr_returnExpr(tmp_0);
                    return isTextFromExpr(tmp_returnExpr);
                }
                if (tom_is_fun_sym_IfExpr(tmp_0)) {
                    tom_get_slot_IfExpr_ifExpression(tmp_0);
                    Expression  tmp_thenExpression = tom_get_slot_IfExpr_thenExpression(tmp_0);
                    Expression  tmp_elseExpression = tom_get_slot_IfExpr_elseExpression(tmp_0);
                    return isTextFromExpr(tmp_thenExpression) && isTextFromExpr(tmp_elseExpression);
                }
                if (tom_is_fun_sym_EmptyExpr(tmp_0)) {
                    return false;
                }
                if (tom_is_fun_sym_Expr(tmp_0)) {
                    ExpressionList  tmp_sequence = tom_get_slot_Expr_sequence(tmp_0);
                    if (tom_is_fun_sym_ExpressionList(tmp_sequence)) {
                        // every item of the sequence has to be text
                        for (ExpressionList rest = tmp_sequence; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                            if (!isTextFromExpr(tom_get_head_ExpressionList_jtExpressionList(rest))) {
                                return false;
                            }
                        }
                    }
                    return true;
                }
                // External variables are not assumed to be text; otherwise the bound expression is
                // checked, and a variable without one gives false.
                if (tom_is_fun_sym_VarName(tmp_0)) {
                    tom_get_slot_VarName_name(tmp_0);
                    VarDecl vd = ((VarName ) expr).getVariableDeclaration();
                    if (vd != null && !vd.isExternal() && vd.getExpression() != null) {
                        return isTextFromExpr(vd.getExpression());
                    }
                }
                return false;
            }
            assert false;
            return false;
        }
    }

    /**
     * Tells whether the expression yields xs:boolean values only.
     */
    protected boolean isBooleanFromExpr(Expression expr) {
        if (expr == null) {
            return false;
        }
        {
            Expression  term = expr;
            if ((term instanceof Expression)) {
                Expression tmp_0 = term;
                // Comparisons, logical operators, quantified, instance-of and castable expressions
                // are boolean from their kind alone.
                if (tom_is_fun_sym_ComparisonExpr(tmp_0) ||
                    tom_is_fun_sym_AndExpr(tmp_0) ||
                    tom_is_fun_sym_OrExpr(tmp_0) ||
                    tom_is_fun_sym_QuantifiedExpr(tmp_0) ||
                    tom_is_fun_sym_InstanceofExpr(tmp_0) ||
                    tom_is_fun_sym_CastableExpr(tmp_0)) {
                    return true;
                }
                if (tom_is_fun_sym_Literal(tmp_0)) {
                    return false;
                }
                // A cast is judged by its target type alone.
                if (tom_is_fun_sym_CastExpr(tmp_0)) {
                    Expression  tmp_singleType = tom_get_slot_CastExpr_singleType(tmp_0);
                    QName tn = ((SingleType) tmp_singleType).getAtomicType().getName();
                    return tn.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema") && tn.getLocalPart().equals("boolean");
                }
                // Judged by its first argument only.
                if (tom_is_fun_sym_SaXmlQuery(tmp_0)) {
                    Expression  tmp_arg1 = tom_get_slot_SaXmlQuery_arg1(tmp_0);
                    return isBooleanFromExpr(tmp_arg1);
                }
                // A call is boolean by the item type of its first declaration; a column by its
                // type code (39, xs:boolean).
                if (tom_is_fun_sym_FunctionCall(tmp_0)) {
                    FunctionCall fc = (FunctionCall) tmp_0;
                    FunctionDecl[] fds = staticContext.getFunction(fc.getName());
                    if (fds != null) {
                        FunctionDecl fd = fds[0];
                        assert (fd != null);
                        SequenceType rt = fd.getResultType();
                        Expression it = rt == null ? null : rt.getItemType();
                        if (it != null &&
                            it.getExpressionKind() == Expression.ATOMIC_TYPE &&
                            ((AtomicType) it).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema") &&
                            ((AtomicType) it).getName().getLocalPart().equals("boolean")) {
                            return true;
                        }
                    }
                    if (fc.getName().equalsIgnorePrefix(SqlConstants.QN_COL)) {
                        int bit = Integer.parseInt(((Literal) fc.getArguments().get(3)).getCharacters());
                        return bit == 39;
                    }
                    return false;
                }
                // Only the return clause decides.
                if (tom_is_fun_sym_FLWORExpr(tmp_0)) {
                    tom_get_slot_FLWORExpr_vars(tmp_0);
                    tom_get_slot_FLWORExpr_whereExpr(tmp_0);
                    tom_get_slot_FLWORExpr_orderby(tmp_0);
                    Expression  tmp_returnExpr = tom_get_slot_FLWORExpr_returnExpr(tmp_0);
                    return isBooleanFromExpr(tmp_returnExpr);
                }
                // Both branches must be boolean; the condition does not affect the result.
                if (tom_is_fun_sym_IfExpr(tmp_0)) {
                    tom_get_slot_IfExpr_ifExpression(tmp_0);
                    Expression  tmp_thenExpression = tom_get_slot_IfExpr_thenExpression(tmp_0);
                    Expression  tmp_elseExpression = tom_get_slot_IfExpr_elseExpression(tmp_0);
                    return isBooleanFromExpr(tmp_thenExpression) && isBooleanFromExpr(tmp_elseExpression);
                }
                if (tom_is_fun_sym_EmptyExpr(tmp_0)) {
                    return false;
                }
                if (tom_is_fun_sym_Expr(tmp_0)) {
                    ExpressionList  tmp_sequence = tom_get_slot_Expr_sequence(tmp_0);
                    if (tom_is_fun_sym_ExpressionList(tmp_sequence)) {
                        // every item of the sequence has to be boolean
                        for (ExpressionList rest = tmp_sequence; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                            if (!isBooleanFromExpr(tom_get_head_ExpressionList_jtExpressionList(rest))) {
                                return false;
                            }
                        }
                    }
                    return true;
                }
                // An external variable goes by its declared item type, any other by its bound
                // expression.
                if (tom_is_fun_sym_VarName(tmp_0)) {
                    tom_get_slot_VarName_name(tmp_0);
                    VarDecl vd = ((VarName ) expr).getVariableDeclaration();
                    if (vd != null && vd.isExternal()) {
                        SequenceType st = vd.getTypeDeclaration();
                        Expression it = st == null ? null : st.getItemType();
                        return it != null &&
                            it.getExpressionKind() == Expression.ATOMIC_TYPE &&
                            ((AtomicType) it).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema") &&
                            ((AtomicType) it).getName().getLocalPart().equals("boolean");
                    }
                    if (vd != null && vd.getExpression() != null) {
                        return isBooleanFromExpr(vd.getExpression());
                    }
                }
                return false;
            }
            assert false;
            return false;
        }
    }

    /**
     * Tells whether the expression yields attribute nodes only.
     */
    protected boolean isAttributeFromExpr(Expression expr) {
        if (expr == null) {
            return false;
        }
        {
            Expression  term = expr;
            if ((term instanceof Expression)) {
                Expression tmp_0 = term;
                if (tom_is_fun_sym_CompAttrConstructor(tmp_0)) {
                    tom_get_slot_CompAttrConstructor_name(tmp_0);
                    tom_get_slot_CompAttrConstructor_expression(tmp_0);
                    return true;
                }
                // A step on the attribute axis, alone or as the last step of a path.
                if (tom_is_fun_sym_AxisStep(tmp_0)) {
                    return tom_get_slot_AxisStep_axis(tmp_0) == AxisStep.ATTRIBUTE;
                }
                if (tom_is_fun_sym_PathExpr(tmp_0)) {
                    ExpressionList  tmp_steps = tom_get_slot_PathExpr_steps(tmp_0);
                    Expression lastStep = tmp_steps.get(tmp_steps.size() - 1);
                    return tom_is_fun_sym_AxisStep(lastStep) && tom_get_slot_AxisStep_axis(lastStep) == AxisStep.ATTRIBUTE;
                }
                // Judged by its first argument only.
                if (tom_is_fun_sym_SaXmlQuery(tmp_0)) {
                    Expression  tmp_arg1 = tom_get_slot_SaXmlQuery_arg1(tmp_0);
                    return isAttributeFromExpr(tmp_arg1);
                }
                // Only the return clause decides.
                if (tom_is_fun_sym_FLWORExpr(tmp_0)) {
                    tom_get_slot_FLWORExpr_vars(tmp_0);
                    tom_get_slot_FLWORExpr_whereExpr(tmp_0);
                    tom_get_slot_FLWORExpr_orderby(tmp_0);
                    Expression  tmp_returnExpr = tom_get_slot_FLWORExpr_returnExpr(tmp_0);
                    return isAttributeFromExpr(tmp_returnExpr);
                }
                if (tom_is_fun_sym_IfExpr(tmp_0)) {
                    tom_get_slot_IfExpr_ifExpression(tmp_0);
                    Expression  tmp_thenExpression = tom_get_slot_IfExpr_thenExpression(tmp_0);
                    Expression  tmp_elseExpression = tom_get_slot_IfExpr_elseExpression(tmp_0);
                    return isAttributeFromExpr(tmp_thenExpression) && isAttributeFromExpr(tmp_elseExpression);
                }
                if (tom_is_fun_sym_EmptyExpr(tmp_0)) {
                    return false;
                }
                if (tom_is_fun_sym_Expr(tmp_0)) {
                    ExpressionList  tmp_sequence = tom_get_slot_Expr_sequence(tmp_0);
                    if (tom_is_fun_sym_ExpressionList(tmp_sequence)) {
                        // every item of the sequence has to be an attribute
                        for (ExpressionList rest = tmp_sequence; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                            if (!isAttributeFromExpr(tom_get_head_ExpressionList_jtExpressionList(rest))) {
                                return false;
                            }
                        }
                    }
                    return true;
                }
                // External variables are not assumed to be attributes; otherwise the bound
                // expression is checked, and a variable without one gives false.
                if (tom_is_fun_sym_VarName(tmp_0)) {
                    tom_get_slot_VarName_name(tmp_0);
                    VarDecl vd = ((VarName ) expr).getVariableDeclaration();
                    if (vd != null && !vd.isExternal() && vd.getExpression() != null) {
                        return isAttributeFromExpr(vd.getExpression());
                    }
                }
                return false;
            }
            assert false;
            return false;
        }
    }
}
