/*
 * Rewrites an XQuery expression tree so that operators, conditions, function arguments,
 * constructor content, update targets and FLWOR clauses refer only to simple expressions or
 * variable references, binding everything else to fresh let variables. normalize stores the module
 * context, type visitor and query body, then hands the tree to the inherited substitution walk,
 * whose callbacks reach the visit and subVisit overrides here; many of them normalize children
 * first and then test each operand. moveExpression2VarDecl is the shared tool: it climbs to the
 * nearest enclosing FLWOR, if, quantified, transform, window or sequence expression, places a let
 * there and returns a typed reference. Because such a move restructures nodes above the one being
 * visited, it sets ancestorChanged, and later visits in the same substitute pass return early;
 * substitute clears that flag and the referencedDeclarations set at its start. New nodes get types
 * through typeExpression only when a type visitor was supplied.
 */
package com.qualabex.xquery.mediator.normalize;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.Constants;
import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.NamespaceContext;
import com.qualabex.xquery.NamespaceContextImpl;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AdditiveExpr;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.Attribute;
import com.qualabex.xquery.expr.AttributeValue;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.CastExpr;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompCommentConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompPIConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.DeleteExpr;
import com.qualabex.xquery.expr.DirElemConstructor;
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
import com.qualabex.xquery.expr.InsertExpr;
import com.qualabex.xquery.expr.InstanceofExpr;
import com.qualabex.xquery.expr.IntersectExceptExpr;
import com.qualabex.xquery.expr.LeftRightHandSideExpression;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.expr.MultiplicativeExpr;
import com.qualabex.xquery.expr.OrExpr;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.Pragma;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.QuantifiedExpr;
import com.qualabex.xquery.expr.RangeExpr;
import com.qualabex.xquery.expr.RenameExpr;
import com.qualabex.xquery.expr.ReplaceExpr;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.StepExpr;
import com.qualabex.xquery.expr.TransformExpr;
import com.qualabex.xquery.expr.TreatExpr;
import com.qualabex.xquery.expr.TypeswitchExpr;
import com.qualabex.xquery.expr.UnaryExpr;
import com.qualabex.xquery.expr.UnionExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.expr.WindowClause;
import com.qualabex.xquery.mediator.ContextFactory;
import com.qualabex.xquery.mediator.algebra.ExprUtil;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class NormalizeVisitor extends TomBaseSubstitutionVisitor
        implements AllExpressionVisitor.Functor {
    /**
     * Collections.EMPTY_SET is immutable, so callers must not add to it.
     *
     * Identity sentinel for referencedDeclarations. Before the first add, this shared immutable
     * set is swapped for a new LinkedHashSet, because adding to the shared set itself would throw.
     *
     * Shared sentinel for "no prolog declarations referenced yet".
     */
    private static final Set EmptySet = Collections.EMPTY_SET;

    /**
     * Used by the no-argument constructor; every fresh let and for variable of the visitor is
     * named by the generator it holds, through createUniqueName.
     */
    public static final VarNameGenerator createVarNameGenerator () {
        return new VarNameGenerator("mnrm");
    }

    /**
     * Exposes the test of PreserveScopedNamespacesVisitor so normalizePathExpression can leave
     * such wrapper paths exactly as they were built.
     */
    public static boolean isNamespacePreserveWrapper (PathExpr expression) {
        return PreserveScopedNamespacesVisitor.isNamespacePreserveWrapper(expression);
    }

    // Placeholder else-branch, replaced while chaining the typeswitch cases
    // A dummy expression to be passed as return expression of a FLWORExpr
    private static final Expression dummyExpr = new Literal (Literal.STRING, "dummy");

    /**
     * Type predicate that holds when a type cannot be a number: a sequence or union is checked
     * member by member through forEachInSequence or forEachInUnion with this same singleton, and a
     * leaf holds when it is non-numeric or a node type.
     */
    private static class NotNumeric implements XQType.BooleanFunction {
        public static NotNumeric Singleton = new NotNumeric();
        @Override
        public boolean f (XQType type) {
            if (type.isSequence())
                return type.forEachInSequence(Singleton);
            else if (type.isUnion())
                return type.forEachInUnion(Singleton);
            else
                return !type.isNumeric() || type.isNode();
        }
    }

    /**
     * Decides, for predicateTruthValueType, whether a predicate's type rules out a single atomic
     * number. An empty type or one of two or more items cannot be one number, so those answer true
     * at once; sequences defer to NotNumeric, unions recurse member by member, and a leaf answers
     * false when it is numeric or xs:anyAtomicType and not a node.
     */
    private static class NotAtomicNumeric implements XQType.BooleanFunction {
        public static NotAtomicNumeric Singleton = new NotAtomicNumeric();
        @Override
        public boolean f (XQType type) {
            if (type.isEmpty() || type.isTwoOrMore())
                return true;
            else if (type.isSequence()) {
                boolean b = type.forEachInSequence(NotNumeric.Singleton);
                if (b) return true;
                else return false;
            } else if (type.isUnion()) {
                boolean b = type.forEachInUnion(Singleton);
                if (b) return true;
                else return false;
            }
            // xs:anyAtomicType, as in item(), may be a number at run time.
            if ((type.isNumeric() || type.equalsIgnoreOccurrence(XQType.createXdtAnyAtomicType())) && !type.isNode()) return false;
            else
                return true;
        }
    }

    /**
     * Null-safe equality: two nulls are equal, one null is unequal to anything, and otherwise
     * equals decides.
     */
    private static boolean cmpFunSym(Object s1, Object s2) {
        if (s1 == null && s2 == null) return true;
        if (s1 == null || s2 == null) return false;
        return s1.equals(s2);
    }

    /**
     * Inserts at index 0 and returns the same list instance, so the caller's list is changed in
     * place rather than copied.
     */
    private static ExpressionList addList(ExpressionList l, Expression e) {
        l.add(0, e);
        return l;
    }

    /**
     * intern() returns the canonical instance of the string, so these tags are identical, by ==,
     * to any equal string literal in the program.
     */
    private static final Object TOM_EXPRESSION = new String("E").intern();
    private static final Object TOM_EXPRESSION_LIST = new String("L").intern();
    /**
     * Prefix put on the name of every built-in call this visitor builds through
     * tomCreateBuiltInFunctionCall; the constructor sets it, and null keeps the prefix that
     * StaticContext gave the name.
     */
    private String tomBuiltInFunctionCallNamePrefix = null;
    @Override
    protected void setBuiltInFunctionCallNamePrefix(String prefix) {
        tomBuiltInFunctionCallNamePrefix = prefix;
    }
    @Override
    protected FunctionCall tomCreateBuiltInFunctionCall(int fo, ExpressionList arguments) {
        FunctionCall f = StaticContext.createBuiltInFunctionCall(fo, arguments);
        if (tomBuiltInFunctionCallNamePrefix != null)
            f.getName().setPrefix(tomBuiltInFunctionCallNamePrefix);
        return f;
    }

    /**
     * Source of every fresh variable name, also handed out through getVarNameGenerator.
     */
    private final VarNameGenerator vng;
    /**
     * Replaces the context item by a for variable in the return expressions and where clauses that
     * normalizePathExpression builds.
     */
    private final SubstituteContextItemVisitor scv;
    /**
     * Redirects variable references, used when a let clause that only renames another variable is
     * dropped and when typeswitch case variables become let variables.
     */
    private final SubstituteVarNameVisitor svv;
    /**
     * Called first in moveExpression2VarDecl, before a subexpression leaves its place in the tree.
     */
    private final PreserveScopedNamespacesVisitor psnv;
    /**
     * Null while inlining is off; setInlining creates it on demand and subVisit(FunctionCall)
     * consults it for user-defined calls.
     */
    private NormalizeInlining inliner;
    /** The module context, used to preserve the scoped namespaces of
     * expressions that are moved. */
    protected ModuleStaticContext moduleStaticContext;
    // typing of new expressions needed
    private TypeVisitor typeVisitor; // Supplied type visitor.
    /**
     * Null when a library module is normalized; normalize asserts that this matches whether the
     * module has a URI.
     */
    private Expression mainQueryBody;
    /**
     * referencedDeclarations starts as the EmptySet sentinel, is reset by each substitute call and
     * becomes a LinkedHashSet only at its first add, so it keeps the order in which prolog
     * variables, user-defined and native function declarations were first met. allUsedVariables
     * holds local names of visited variable references and is recreated by restoreDefaults.
     */
    private Set referencedDeclarations, allUsedVariables;
    /**
     * Stored by normalize, which asserts that it is non-null.
     */
    protected Set allPassThroughFunctionDecl;

    /*
     * Never meant to run: it only references every generated matching, slot and
     * constructor helper so that all of them are kept and loaded.
     */
    private final void dummyTomMakeFunctionLoader() {
        assert false;
        // null instanceof is always false, so even with assertions disabled no branch below runs
        // and no slot of the null subject is read.
        if (null instanceof Expression) {
            Expression tom_match1_1 = (Expression) null;
            if (tom_is_fun_sym_LiteralString(tom_match1_1)) {
                String tom_match1_1_value = tom_get_slot_LiteralString_value(tom_match1_1);
                if (tom_terms_equal_String("", tom_match1_1_value)) {
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_EmptyExpr(tom_match1_1)) {
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_FnFalse(tom_match1_1)) {
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_FnTrue(tom_match1_1)) {
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_LetVar(tom_match1_1)) {
                tom_get_slot_LetVar_name(tom_match1_1);
                tom_get_slot_LetVar_expr(tom_match1_1);
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_VarName(tom_match1_1)) {
                Expression tom_match1_1_name = tom_get_slot_VarName_name(tom_match1_1);
                Expression tom_e = tom_match1_1_name;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_DeclVarName(tom_match1_1)) {
                Expression tom_match1_1_decl = tom_get_slot_DeclVarName_decl(tom_match1_1);
                Expression tom_e = tom_match1_1_decl;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_Literal(tom_match1_1)) {
                int tom_match1_1_type = tom_get_slot_Literal_type(tom_match1_1);
                String tom_match1_1_characters = tom_get_slot_Literal_characters(tom_match1_1);
                if (tom_terms_equal_int(0, tom_match1_1_type) && tom_terms_equal_String("", tom_match1_1_characters)) {
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_FnDistinctValues(tom_match1_1)) {
                Expression tom_match1_1_arg = tom_get_slot_FnDistinctValues_arg(tom_match1_1);
                Expression tom_e = tom_match1_1_arg;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_OrderSpec(tom_match1_1)) {
                Expression tom_match1_1_expression = tom_get_slot_OrderSpec_expression(tom_match1_1);
                int tom_match1_1_order = tom_get_slot_OrderSpec_order(tom_match1_1);
                int tom_match1_1_emptyOrder = tom_get_slot_OrderSpec_emptyOrder(tom_match1_1);
                Expression tom_match1_1_collation = tom_get_slot_OrderSpec_collation(tom_match1_1);
                Expression tom_e = tom_match1_1_expression;
                if (tom_terms_equal_int(0, tom_match1_1_order) && tom_terms_equal_int(0, tom_match1_1_emptyOrder)) {
                    Expression tom_f = tom_match1_1_collation;
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_PathExpr(tom_match1_1)) {
                tom_get_slot_PathExpr_steps(tom_match1_1);
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_PathExpr(tom_match1_1)) {
                ExpressionList tom_match1_1_steps = tom_get_slot_PathExpr_steps(tom_match1_1);
                ExpressionList tom_e = tom_match1_1_steps;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_QuantifiedExpr(tom_match1_1)) {
                int tom_match1_1_type = tom_get_slot_QuantifiedExpr_type(tom_match1_1);
                ExpressionList tom_match1_1_variables = tom_get_slot_QuantifiedExpr_variables(tom_match1_1);
                Expression tom_match1_1_satisfiesExpression = tom_get_slot_QuantifiedExpr_satisfiesExpression(tom_match1_1);
                if (tom_terms_equal_int(0, tom_match1_1_type)) {
                    ExpressionList tom_el = tom_match1_1_variables;
                    Expression tom_e = tom_match1_1_satisfiesExpression;
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_FilterExpr(tom_match1_1)) {
                Expression tom_match1_1_expression = tom_get_slot_FilterExpr_expression(tom_match1_1);
                ExpressionList tom_match1_1_predicates = tom_get_slot_FilterExpr_predicates(tom_match1_1);
                Expression tom_e = tom_match1_1_expression;
                ExpressionList tom_el = tom_match1_1_predicates;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_ComparisonExpr(tom_match1_1)) {
                Expression tom_match1_1_leftHandSide = tom_get_slot_ComparisonExpr_leftHandSide(tom_match1_1);
                int tom_match1_1_operator = tom_get_slot_ComparisonExpr_operator(tom_match1_1);
                Expression tom_match1_1_rightHandSide = tom_get_slot_ComparisonExpr_rightHandSide(tom_match1_1);
                Expression tom_e = tom_match1_1_leftHandSide;
                if (tom_terms_equal_int(0, tom_match1_1_operator)) {
                    Expression tom_f = tom_match1_1_rightHandSide;
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_FnStringLength(tom_match1_1)) {
                Expression tom_match1_1_arg1 = tom_get_slot_FnStringLength_arg1(tom_match1_1);
                Expression tom_e = tom_match1_1_arg1;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_AxisStep(tom_match1_1)) {
                int tom_match1_1_axis = tom_get_slot_AxisStep_axis(tom_match1_1);
                Expression tom_match1_1_nodeTest = tom_get_slot_AxisStep_nodeTest(tom_match1_1);
                ExpressionList tom_match1_1_predicates = tom_get_slot_AxisStep_predicates(tom_match1_1);
                if (tom_terms_equal_int(0, tom_match1_1_axis)) {
                    Expression tom_e = tom_match1_1_nodeTest;
                    ExpressionList tom_el = tom_match1_1_predicates;
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_IfExpr(tom_match1_1)) {
                Expression tom_match1_1_ifExpression = tom_get_slot_IfExpr_ifExpression(tom_match1_1);
                Expression tom_match1_1_thenExpression = tom_get_slot_IfExpr_thenExpression(tom_match1_1);
                tom_get_slot_IfExpr_elseExpression(tom_match1_1);
                Expression tom_e = tom_match1_1_ifExpression;
                Expression tom_f = tom_match1_1_thenExpression;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_AndExpr(tom_match1_1)) {
                Expression tom_match1_1_lhs = tom_get_slot_AndExpr_lhs(tom_match1_1);
                Expression tom_match1_1_rhs = tom_get_slot_AndExpr_rhs(tom_match1_1);
                Expression tom_e = tom_match1_1_lhs;
                Expression tom_f = tom_match1_1_rhs;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_OrExpr(tom_match1_1)) {
                Expression tom_match1_1_leftHandSide = tom_get_slot_OrExpr_leftHandSide(tom_match1_1);
                Expression tom_match1_1_rightHandSide = tom_get_slot_OrExpr_rightHandSide(tom_match1_1);
                Expression tom_e = tom_match1_1_leftHandSide;
                Expression tom_f = tom_match1_1_rightHandSide;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_CompCommentConstructor(tom_match1_1)) {
                Expression tom_match1_1_expression = tom_get_slot_CompCommentConstructor_expression(tom_match1_1);
                Expression tom_e = tom_match1_1_expression;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_ContextItemExpr(tom_match1_1)) {
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_XsQName(tom_match1_1)) {
                Expression tom_match1_1_arg = tom_get_slot_XsQName_arg(tom_match1_1);
                Expression tom_e = tom_match1_1_arg;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_FnQName(tom_match1_1)) {
                Expression tom_match1_1_arg1 = tom_get_slot_FnQName_arg1(tom_match1_1);
                Expression tom_match1_1_arg2 = tom_get_slot_FnQName_arg2(tom_match1_1);
                Expression tom_e = tom_match1_1_arg1;
                Expression tom_f = tom_match1_1_arg2;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_FnBoolean(tom_match1_1)) {
                Expression tom_match1_1_arg = tom_get_slot_FnBoolean_arg(tom_match1_1);
                Expression tom_e = tom_match1_1_arg;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_CompDocConstructor(tom_match1_1)) {
                Expression tom_match1_1_expression = tom_get_slot_CompDocConstructor_expression(tom_match1_1);
                Expression tom_e = tom_match1_1_expression;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_CompPIConstructor(tom_match1_1)) {
                Expression tom_match1_1_target = tom_get_slot_CompPIConstructor_target(tom_match1_1);
                Expression tom_match1_1_characters = tom_get_slot_CompPIConstructor_characters(tom_match1_1);
                Expression tom_e = tom_match1_1_target;
                Expression tom_f = tom_match1_1_characters;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_FnNot(tom_match1_1)) {
                Expression tom_match1_1_arg = tom_get_slot_FnNot_arg(tom_match1_1);
                Expression tom_e = tom_match1_1_arg;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_DirElemConstructor2(tom_match1_1)) {
                Expression tom_match1_1_name = tom_get_slot_DirElemConstructor2_name(tom_match1_1);
                ExpressionList tom_match1_1_attributes = tom_get_slot_DirElemConstructor2_attributes(tom_match1_1);
                ExpressionList tom_match1_1_content = tom_get_slot_DirElemConstructor2_content(tom_match1_1);
                tom_get_slot_DirElemConstructor2_nscontext(tom_match1_1);
                Expression tom_e = tom_match1_1_name;
                ExpressionList tom_el = tom_match1_1_attributes;
                ExpressionList tom_el_content = tom_match1_1_content;
                if (tom_terms_equal_jtExpressionList(tom_el, tom_el_content)) {
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_Attribute(tom_match1_1)) {
                Expression tom_match1_1_name = tom_get_slot_Attribute_name(tom_match1_1);
                Expression tom_match1_1_value = tom_get_slot_Attribute_value(tom_match1_1);
                Expression tom_e = tom_match1_1_name;
                Expression tom_f = tom_match1_1_value;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_AdditiveExpr(tom_match1_1)) {
                Expression tom_match1_1_leftHandSide = tom_get_slot_AdditiveExpr_leftHandSide(tom_match1_1);
                int tom_match1_1_operator = tom_get_slot_AdditiveExpr_operator(tom_match1_1);
                Expression tom_match1_1_rightHandSide = tom_get_slot_AdditiveExpr_rightHandSide(tom_match1_1);
                Expression tom_e = tom_match1_1_leftHandSide;
                if (tom_terms_equal_int(0, tom_match1_1_operator)) {
                    Expression tom_f = tom_match1_1_rightHandSide;
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_AttributeValue(tom_match1_1)) {
                int tom_match1_1_type = tom_get_slot_AttributeValue_type(tom_match1_1);
                ExpressionList tom_match1_1_content = tom_get_slot_AttributeValue_content(tom_match1_1);
                if (tom_terms_equal_int(0, tom_match1_1_type)) {
                    ExpressionList tom_e = tom_match1_1_content;
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_AttrCharContent(tom_match1_1)) {
                int tom_match1_1_type = tom_get_slot_AttrCharContent_type(tom_match1_1);
                String tom_match1_1_characters = tom_get_slot_AttrCharContent_characters(tom_match1_1);
                if (tom_terms_equal_int(0, tom_match1_1_type)) {
                    String tom_e = tom_match1_1_characters;
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_ElementCharContent(tom_match1_1)) {
                String tom_match1_1_characters = tom_get_slot_ElementCharContent_characters(tom_match1_1);
                if (tom_terms_equal_String("", tom_match1_1_characters)) {
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_MultiplicativeExpr(tom_match1_1)) {
                Expression tom_match1_1_leftHandSide = tom_get_slot_MultiplicativeExpr_leftHandSide(tom_match1_1);
                int tom_match1_1_operator = tom_get_slot_MultiplicativeExpr_operator(tom_match1_1);
                Expression tom_match1_1_rightHandSide = tom_get_slot_MultiplicativeExpr_rightHandSide(tom_match1_1);
                Expression tom_e = tom_match1_1_leftHandSide;
                if (tom_terms_equal_int(0, tom_match1_1_operator)) {
                    Expression tom_f = tom_match1_1_rightHandSide;
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_FnNodeName(tom_match1_1)) {
                Expression tom_match1_1_arg = tom_get_slot_FnNodeName_arg(tom_match1_1);
                Expression tom_e = tom_match1_1_arg;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_XsString(tom_match1_1)) {
                Expression tom_match1_1_arg = tom_get_slot_XsString_arg(tom_match1_1);
                Expression tom_e = tom_match1_1_arg;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_FnData(tom_match1_1)) {
                Expression tom_match1_1_arg = tom_get_slot_FnData_arg(tom_match1_1);
                Expression tom_e = tom_match1_1_arg;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_UnaryExpr(tom_match1_1)) {
                int tom_match1_1_operator = tom_get_slot_UnaryExpr_operator(tom_match1_1);
                Expression tom_match1_1_expression = tom_get_slot_UnaryExpr_expression(tom_match1_1);
                if (tom_terms_equal_int(0, tom_match1_1_operator)) {
                    Expression tom_e = tom_match1_1_expression;
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_CastExpr(tom_match1_1)) {
                Expression tom_match1_1_expression = tom_get_slot_CastExpr_expression(tom_match1_1);
                Expression tom_match1_1_singleType = tom_get_slot_CastExpr_singleType(tom_match1_1);
                Expression tom_e = tom_match1_1_expression;
                Expression tom_f = tom_match1_1_singleType;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_RangeExpr(tom_match1_1)) {
                Expression tom_match1_1_leftHandSide = tom_get_slot_RangeExpr_leftHandSide(tom_match1_1);
                Expression tom_match1_1_rightHandSide = tom_get_slot_RangeExpr_rightHandSide(tom_match1_1);
                Expression tom_e = tom_match1_1_leftHandSide;
                Expression tom_f = tom_match1_1_rightHandSide;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_CastableExpr(tom_match1_1)) {
                Expression tom_match1_1_expression = tom_get_slot_CastableExpr_expression(tom_match1_1);
                Expression tom_match1_1_singleType = tom_get_slot_CastableExpr_singleType(tom_match1_1);
                Expression tom_e = tom_match1_1_expression;
                Expression tom_f = tom_match1_1_singleType;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_UnionExpr(tom_match1_1)) {
                Expression tom_match1_1_leftHandSide = tom_get_slot_UnionExpr_leftHandSide(tom_match1_1);
                Expression tom_match1_1_rightHandSide = tom_get_slot_UnionExpr_rightHandSide(tom_match1_1);
                Expression tom_e = tom_match1_1_leftHandSide;
                Expression tom_f = tom_match1_1_rightHandSide;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_FnMax(tom_match1_1)) {
                Expression tom_match1_1_arg = tom_get_slot_FnMax_arg(tom_match1_1);
                Expression tom_e = tom_match1_1_arg;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_InstanceofExpr(tom_match1_1)) {
                Expression tom_match1_1_expression = tom_get_slot_InstanceofExpr_expression(tom_match1_1);
                Expression tom_match1_1_sequenceType = tom_get_slot_InstanceofExpr_sequenceType(tom_match1_1);
                Expression tom_e = tom_match1_1_expression;
                Expression tom_f = tom_match1_1_sequenceType;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_FnAvg(tom_match1_1)) {
                Expression tom_match1_1_arg = tom_get_slot_FnAvg_arg(tom_match1_1);
                Expression tom_e = tom_match1_1_arg;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_FnMin(tom_match1_1)) {
                Expression tom_match1_1_arg = tom_get_slot_FnMin_arg(tom_match1_1);
                Expression tom_e = tom_match1_1_arg;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_FLWORExpr(tom_match1_1)) {
                ExpressionList tom_match1_1_vars = tom_get_slot_FLWORExpr_vars(tom_match1_1);
                Expression tom_match1_1_whereExpr = tom_get_slot_FLWORExpr_whereExpr(tom_match1_1);
                Expression tom_match1_1_orderby = tom_get_slot_FLWORExpr_orderby(tom_match1_1);
                Expression tom_match1_1_returnExpr = tom_get_slot_FLWORExpr_returnExpr(tom_match1_1);
                ExpressionList tom_el = tom_match1_1_vars;
                Expression tom_e = tom_match1_1_whereExpr;
                Expression tom_f = tom_match1_1_orderby;
                Expression tom_g = tom_match1_1_returnExpr;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_NullExpr(tom_match1_1)) {
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_VarDecl(tom_match1_1)) {
                int tom_match1_1_type = tom_get_slot_VarDecl_type(tom_match1_1);
                Expression tom_match1_1_name = tom_get_slot_VarDecl_name(tom_match1_1);
                Expression tom_match1_1_typeDeclaration = tom_get_slot_VarDecl_typeDeclaration(tom_match1_1);
                Expression tom_match1_1_expression = tom_get_slot_VarDecl_expression(tom_match1_1);
                if (tom_terms_equal_int(0, tom_match1_1_type)) {
                    Expression tom_e = tom_match1_1_name;
                    Expression tom_f = tom_match1_1_typeDeclaration;
                    Expression tom_g = tom_match1_1_expression;
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_ForVar(tom_match1_1)) {
                Expression tom_match1_1_name = tom_get_slot_ForVar_name(tom_match1_1);
                Expression tom_match1_1_expr = tom_get_slot_ForVar_expr(tom_match1_1);
                Expression tom_e = tom_match1_1_name;
                Expression tom_f = tom_match1_1_expr;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_ForVarUntyped(tom_match1_1)) {
                Expression tom_match1_1_name = tom_get_slot_ForVarUntyped_name(tom_match1_1);
                Expression tom_match1_1_expr = tom_get_slot_ForVarUntyped_expr(tom_match1_1);
                Expression tom_e = tom_match1_1_name;
                Expression tom_f = tom_match1_1_expr;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_LetVarUntyped(tom_match1_1)) {
                Expression tom_match1_1_name = tom_get_slot_LetVarUntyped_name(tom_match1_1);
                Expression tom_match1_1_expr = tom_get_slot_LetVarUntyped_expr(tom_match1_1);
                Expression tom_e = tom_match1_1_name;
                Expression tom_f = tom_match1_1_expr;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_FnCount(tom_match1_1)) {
                Expression tom_match1_1_arg = tom_get_slot_FnCount_arg(tom_match1_1);
                Expression tom_e = tom_match1_1_arg;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_SequenceType(tom_match1_1)) {
                int tom_match1_1_occurrenceIndicator = tom_get_slot_SequenceType_occurrenceIndicator(tom_match1_1);
                Expression tom_match1_1_itemType = tom_get_slot_SequenceType_itemType(tom_match1_1);
                if (tom_terms_equal_int(0, tom_match1_1_occurrenceIndicator)) {
                    Expression tom_e = tom_match1_1_itemType;
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_AtomicType(tom_match1_1)) {
                String tom_match1_1_prefix = tom_get_slot_AtomicType_prefix(tom_match1_1);
                String tom_match1_1_localPart = tom_get_slot_AtomicType_localPart(tom_match1_1);
                String tom_match1_1_uri = tom_get_slot_AtomicType_uri(tom_match1_1);
                if (tom_terms_equal_String("", tom_match1_1_prefix)
                        && tom_terms_equal_String("", tom_match1_1_localPart)
                        && tom_terms_equal_String("", tom_match1_1_uri)) {
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_FunctionCall(tom_match1_1)) {
                Expression tom_match1_1_name = tom_get_slot_FunctionCall_name(tom_match1_1);
                ExpressionList tom_match1_1_args = tom_get_slot_FunctionCall_args(tom_match1_1);
                Expression tom_e = tom_match1_1_name;
                ExpressionList tom_el = tom_match1_1_args;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_FnPosition(tom_match1_1)) {
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_IntersectExceptExpr(tom_match1_1)) {
                Expression tom_match1_1_leftHandSide = tom_get_slot_IntersectExceptExpr_leftHandSide(tom_match1_1);
                int tom_match1_1_operator = tom_get_slot_IntersectExceptExpr_operator(tom_match1_1);
                Expression tom_match1_1_rightHandSide = tom_get_slot_IntersectExceptExpr_rightHandSide(tom_match1_1);
                Expression tom_e = tom_match1_1_leftHandSide;
                if (tom_terms_equal_int(0, tom_match1_1_operator)) {
                    Expression tom_f = tom_match1_1_rightHandSide;
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_TreatExpr(tom_match1_1)) {
                Expression tom_match1_1_expression = tom_get_slot_TreatExpr_expression(tom_match1_1);
                Expression tom_match1_1_sequenceType = tom_get_slot_TreatExpr_sequenceType(tom_match1_1);
                Expression tom_e = tom_match1_1_expression;
                Expression tom_f = tom_match1_1_sequenceType;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_TypeswitchExpr(tom_match1_1)) {
                Expression tom_match1_1_typeswitchExpression = tom_get_slot_TypeswitchExpr_typeswitchExpression(tom_match1_1);
                ExpressionList tom_match1_1_caseClauses = tom_get_slot_TypeswitchExpr_caseClauses(tom_match1_1);
                Expression tom_match1_1_defaultVarName = tom_get_slot_TypeswitchExpr_defaultVarName(tom_match1_1);
                Expression tom_match1_1_defaultReturnExpression = tom_get_slot_TypeswitchExpr_defaultReturnExpression(tom_match1_1);
                Expression tom_e = tom_match1_1_typeswitchExpression;
                ExpressionList tom_el = tom_match1_1_caseClauses;
                Expression tom_f = tom_match1_1_defaultVarName;
                Expression tom_g = tom_match1_1_defaultReturnExpression;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_ContextItemFunctionCall(tom_match1_1)) {
                ExpressionList tom_match1_1_args = tom_get_slot_ContextItemFunctionCall_args(tom_match1_1);
                ExpressionList tom_el = tom_match1_1_args;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_CaseClause(tom_match1_1)) {
                Expression tom_match1_1_varName = tom_get_slot_CaseClause_varName(tom_match1_1);
                Expression tom_match1_1_sequenceType = tom_get_slot_CaseClause_sequenceType(tom_match1_1);
                Expression tom_match1_1_returnExpression = tom_get_slot_CaseClause_returnExpression(tom_match1_1);
                Expression tom_e = tom_match1_1_varName;
                Expression tom_f = tom_match1_1_sequenceType;
                Expression tom_g = tom_match1_1_returnExpression;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
        }
        // Same guard as above: this branch never runs.
        if (null instanceof ExpressionList) {
            ExpressionList tom_match2_1 = (ExpressionList) null;
            if (tom_is_fun_sym_NullExpressionList(tom_match2_1)) {
                boolean tom_match2_tom_anti_constraints_status = true;
            }
        }
        // These constructor calls are only reachable when assertions are disabled, since the
        // method starts with assert false.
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

///////////////////////////////////////////////////////////////////////////////

  /**
   * Determines if the provided expression is in forward document order.
   *
   * @param expression the expression to evaluate.
   * @return true if the expression is in forward document order; false otherwise.
   */
  @Override
  protected boolean isForwardDocumentOrder(Expression expression) {
    // Only paths and axis steps are inspected: a path is judged by its last step, an axis step by
    // its axis code, and every other expression, such as a variable reference or a function call,
    // is taken as forward.
    assert(expression != null);
    if (expression instanceof Expression) {
      if (tom_is_fun_sym_PathExpr(expression)) {
        ExpressionList steps = tom_get_slot_PathExpr_steps(expression);
        if (tom_is_fun_sym_ExpressionList(steps)) {
          // The loop walks to the last cell of the step list and recurses on that step; for the
          // path a/b/c only c decides.
          for (ExpressionList end = steps; !tom_is_empty_ExpressionList_jtExpressionList(end);
               end = tom_get_tail_ExpressionList_jtExpressionList(end)) {
            Expression lastStep = tom_get_head_ExpressionList_jtExpressionList(end);
            ExpressionList rest = tom_get_tail_ExpressionList_jtExpressionList(end);
            if (tom_is_empty_ExpressionList_jtExpressionList(rest)) {
              // Recursively check last step in the path.
              return isForwardDocumentOrder(lastStep);
            }
          }
        }
      }
      if (tom_is_fun_sym_AxisStep(expression)) {
        int axis = tom_get_slot_AxisStep_axis(expression);
        // Exactly these five axis codes yield true; any other axis step makes the whole path count
        // as not forward.
        return (axis == 1102 || axis == 1100 || axis == 1101 || axis == 1104 || axis == 1103);
      }
      return true;
    }
    // Reached only for a null argument with assertions disabled, since every non-null value is an
    // Expression.
    assert(false);
    return true;
  }

  /**
   * Returns {@code true} if the specified expression is a call to an XQM Input Function.
   */
  static boolean isXQMInputFunction(Expression expression) {
    if (expression == null) {
      return false;
    }
    else if (expression.getExpressionKind() == Expression.FUNCTION_CALL) {
      FunctionCall fc = (FunctionCall)expression;
      switch (fc.getBuiltInFunction()) {
        // A result of -1 marks a call that is no built-in; such a call counts as input only when
        // it is native and its static type is a node type.
        case -1:
          return (fc.isNative() && fc.getXQTypeOrNone().isNode());
        // The HTTP built-ins, fn:collection and fn:doc are input functions whatever their
        // arguments are.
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
        default:
          return false;
      }
    }
    else if (expression.getExpressionKind() == Expression.VAR_NAME) {
      // Check if it is an external var_name node.
      // Not looking at value at compile time, just examining XQType.
      return (ExprUtil.isExtVarNodeType((VarName) expression) ||
        ExprUtil.isElleFenContextItem((VarName) expression));
    }
    else {
      return false;
    }
  }

  /**
   * Returns {@code true} if the specified expression is a call to an XQM SQL Update Function.
   */
  static boolean isXQMSQLUpdateFunction(Expression expression) {
    if (expression == null) {
      return false;
    } else if (expression.getExpressionKind() == Expression.FUNCTION_CALL) {
      // The cast holds because the kind was checked as a function call first.
      return XQMSQLUpdateFunction((FunctionCall) expression);
    } else {
      return false;
    }
  }

   /**
   * Returns {@code true} if the specified expression is an XQM SQL Update Function Call.
   */
  static boolean XQMSQLUpdateFunction(FunctionCall fc) {
    if(fc == null) {
      return false;
    }
    // Defers entirely to the call's own SQL-update flag.
    return fc.isSQLUpdate();
  }
  /**
   * Returns {@code true} if the specified expression is an argument to a
   * call to an XQM Input Function.
   */
  static boolean isXQMInputFunctionArgument(int bi, Expression argument) {
    // Decides which arguments of an input call may stay in place; subVisit moves every other
    // argument into a let variable. A variable reference always stays, and a literal stays only if
    // it is a string and bi is one of the HTTP built-ins, fn:collection or fn:doc. So
    // fn:doc("in.xml") keeps its literal, while fn:doc(concat($d, "in.xml")) gets its argument
    // bound to a fresh variable.
    if (argument == null)
      return false;

    switch (argument.getExpressionKind()) {
      case Expression.VAR_NAME :
        return true;

      case Expression.LITERAL :
        return (bi == BuiltInFunctions.ELLEFEN_HTTP_HEAD ||
                bi == BuiltInFunctions.ELLEFEN_HTTP_OPTIONS ||
                bi == BuiltInFunctions.ELLEFEN_HTTP_POST ||
                bi == BuiltInFunctions.ELLEFEN_HTTP_DELETE ||
                bi == BuiltInFunctions.ELLEFEN_HTTP_GET ||
                bi == BuiltInFunctions.ELLEFEN_HTTP_PUT ||
                bi == BuiltInFunctions.ELLEFEN_HTTP_TRACE ||
                bi == BuiltInFunctions.FN_COLLECTION ||
                bi == BuiltInFunctions.FN_DOC) &&
               ((Literal)argument).isString();
      default :
        return false;
    }
  }

  /**
   * Returns {@code true} if the specified expression is an algebra expression.
   */
  static boolean isXQMAlgebraExpression(Expression expression) {
    // Tells moveExpression2VarDecl where a new let may be placed: a comma sequence that is not all
    // literals, a path whose first step is a call to an input function, and FLWOR, if, quantified,
    // transform and window expressions.
    if (expression == null) {
      return false;
    }
    switch (expression.getExpressionKind()) {
      case Expression.EXPR :
        return !ExprUtil.isLiteralOrSequenceOfLiterals(expression);

      case Expression.PATH_EXPR :
        // Assumes a non-empty path; a first step that is a filter over an input call does not
        // count here, unlike in isXQMInputPathExpr.
        return isXQMInputFunction(
                ((PathExpr)expression).getSteps().get(0));

      case Expression.FLWOR_EXPR :
      case Expression.IF_EXPR :
      case Expression.QUANTIFIED_EXPR :
      case Expression.TRANSFORM_EXPR :
      case Expression.WINDOW_CLAUSE :
        return true;

      default :
        return false;
    }
  }

  /**
   * Returns {@code true} if the specified expression is a Simple expression, and thus
   * does not need to be assigned a name in FOR_LET expressions
   */
  static boolean isXQMSimpleExpression(Expression expression) {
    // Simple expressions stay where they are; for every other kind the visit methods bind the
    // operand to a let variable. The listed operator, test and literal kinds are always simple,
    // and the cases below depend on the operand's content.
    if (expression == null) {
      return false;
    }
    switch (expression.getExpressionKind()) {
      case Expression.ADDITIVE_EXPR :
      case Expression.AND_EXPR :
      case Expression.ANY_KIND_TEST :
      case Expression.ATTRIBUTE_TEST :
      case Expression.AXIS_STEP :
      case Expression.CAST_EXPR :
      case Expression.CASTABLE_EXPR :
      case Expression.COMMENT_TEST :
      case Expression.COMPARISON_EXPR :
      case Expression.CONTEXT_ITEM_EXPR :
      case Expression.DOCUMENT_TEST :
      case Expression.ELEMENT_TEST :
      case Expression.INSTANCEOF_EXPR :
      case Expression.INTERSECT_EXCEPT_EXPR :
      case Expression.MULTIPLICATIVE_EXPR :
      case Expression.NAME_TEST :
      case Expression.OR_EXPR :
      case Expression.PI_TEST :
      case Expression.RANGE_EXPR :
      case Expression.TEXT_TEST :
      case Expression.TREAT_EXPR :
      case Expression.UNARY_EXPR :
      case Expression.UNION_EXPR :
      case Expression.LITERAL :
        return true;
      case Expression.VAR_NAME :
        // A variable is simple unless ExprUtil reports an external variable of node type or the
        // context-item variable.
        return (!ExprUtil.isExtVarNodeType(expression) && !ExprUtil.isElleFenContextItem(expression));
      case Expression.FILTER_EXPR :
        // E[p] is simple only when E is a variable reference, whatever its predicates are.
        return (((FilterExpr)expression).getExpression().getExpressionKind() == Expression.VAR_NAME);
      case Expression.EXPR :
        // A sequence of literals only, such as (1, 2, 3), is simple; any other comma sequence
        // falls through to the final false.
        if (ExprUtil.isLiteralOrSequenceOfLiterals(expression)) {
          return true;
        }
        break;
      case Expression.PATH_EXPR :
        // A path counts by its first step: an axis step or a variable start is simple unless
        // ExprUtil reports an external node or context-item path, and any other start, such as a
        // function call, is not.
        switch (((PathExpr) expression).getSteps().get(0).getExpressionKind()) {
          case Expression.AXIS_STEP :
          case Expression.VAR_NAME :
            return !(ExprUtil.isExtVarNodeType(expression) || ExprUtil.isElleFenContextItem(expression));
          default:
            return false;
        }
      case Expression.FUNCTION_CALL :
        // Every call except one to an input function is simple, so a user-defined call like f($x)
        // stays as an operand.
        return !isXQMInputFunction((FunctionCall)expression);
      default :
        break;
    }
    return false;
  }

  /**
   * Returns {@code true} if the specified expression is an XQuery Constructor Item
   */
  static boolean isXQMConstructorItem(Expression expression) {
    // Constructor items are what element constructors may hold without a let: variables and
    // literals, computed and direct constructors, and comma sequences, whose members
    // normalizeConstructorSequence checks one by one.
    if (expression == null)
      return false;
    if (isXQMConstructorContent(expression) ||
        isXQMCompConstructor(expression) ||
        isXQMDirConstructor(expression) ||
        (expression.getExpressionKind() == Expression.EXPR)
    )
      return true;
    else
      return false;
  }

  /**
   * Returns {@code true} if the specified expression is an XQuery Constructor Name
   */
  static boolean isXQMConstructorName(Expression expression) {
    if (expression == null)
      return false;
    // Names of computed constructors may be a QName, a variable or a literal;
    // normalizeCompElemConstructor and normalizeCompAttrConstructor move any other name.
    switch (expression.getExpressionKind()) {
      case Expression.QNAME :
      case Expression.VAR_NAME :
      case Expression.LITERAL :
        return true;
      default :
        return false;
    }
  }

  /**
   * Returns {@code true} if the specified expression is an XQuery Constructor Content
   */
  static boolean isXQMConstructorContent(Expression expression) {
    if (expression == null)
      return false;
    // Only variables and literals are accepted as content; anything else that reaches
    // moveConstructorContent or normalizeAttribute is bound to a let variable.
    switch (expression.getExpressionKind()) {
      case Expression.VAR_NAME :
      case Expression.LITERAL :
        return true;
      default :
        return false;
    }
  }

  /**
   * Returns {@code true} if the specified expression is an XQuery computed constructor
   */
  static boolean isXQMCompConstructor(Expression expression) {
    if (expression == null)
      return false;
    switch (expression.getExpressionKind()) {
      case Expression.COMP_ATTR_CONSTRUCTOR :
      case Expression.COMP_COMMENT_CONSTRUCTOR :
      case Expression.COMP_DOC_CONSTRUCTOR :
      case Expression.COMP_ELEM_CONSTRUCTOR :
      case Expression.COMP_TEXT_CONSTRUCTOR :
      case Expression.COMP_PI_CONSTRUCTOR :
        return true;
      default :
        return false;
    }
  }

  /**
   * Returns {@code true} if the specified expression is an XQuery direct constructor
   */
  static boolean isXQMDirConstructor(Expression expression) {
    if (expression == null)
      return false;
    switch (expression.getExpressionKind()) {
      case Expression.DIR_COMMENT_CONSTRUCTOR :
      case Expression.DIR_ELEM_CONSTRUCTOR :
      case Expression.DIR_PI_CONSTRUCTOR :
        return true;
      default :
        return false;
    }
  }

  /**
   * Determines if the expression occurs within an XQuery Constructor
   *
   * @param expression the expression to evaluate.
   * @return true if the expression is in within an XQuery Constructor; false otherwise.
   */
  static boolean isNestedInXQMConstructor(Expression expression) {
    // Walks up the parent chain: comma sequences are passed through, the first other constructor
    // item answers true and the first ancestor that is no constructor item answers false. For
    // <a>{(1, $x)}</a>, starting at $x the sequence is skipped and the element constructor yields
    // true.
    assert(expression != null);

    for (Expression parentExpression = expression.getParent(); parentExpression != null;
                    parentExpression = parentExpression.getParent()) {
      if (isXQMConstructorItem(parentExpression)) {
        // If the parentExpression is a SequenceExpression then keep traversing
        if (parentExpression.getExpressionKind() != Expression.EXPR) {
          return true;
        }
      }
      else {
        return false;
      }
    }

    return false;
  }

  /**
   * Returns {@code true} if the first step of the specified path expression, or the
   * expression filtered by that step, is a call to an XQM Input Function.
   */
  static boolean isXQMInputPathExpr(PathExpr expression) {
    if (expression == null) {
      return false;
    }
    Expression firstStep = expression.getSteps().get(0);
    // Assumes at least one step. For doc("d.xml")[1]/item the filter is unwrapped and its base,
    // the fn:doc call, decides.
    Expression firstStepExpression = (firstStep.getExpressionKind() == Expression.FILTER_EXPR) ?
                                       ((FilterExpr)firstStep).getExpression() : firstStep;
    return isXQMInputFunction(firstStepExpression);
  }

  /**
   * Returns {@code true} if the specified type is atomic and numeric.
   */
  static boolean isAtomicNumeric(XQType type) {
    assert(type != null);
    // Only occurrence codes 0 and 1 qualify, and node types never do, so a numeric type allowing
    // several items is not atomic numeric here.
    int occ = type.getOccurrence();
    return (type.isNumeric() && !type.isNode() && (occ == 0 || occ == 1));
  }

  ///////////////////////////////////////////////////////////////////////////////
  // A flag that helps us estimate if a re-attach of an expression
  // is needed.
  private boolean ancestorChanged = false;
  // The last created FLWOR.
  private FLWORExpr lastCreatedFLWOR = null;

  public NormalizeVisitor() {
    // Uses a fresh generator from createVarNameGenerator.
    this(createVarNameGenerator());
  }

  public NormalizeVisitor(VarNameGenerator vng) {
    // The context-item and namespace helpers are built around this visitor; allUsedVariables stays
    // null until restoreDefaults runs, and typing stays off until normalize supplies a type
    // visitor.
    assert(vng != null);
    this.vng = vng;
    this.scv = new SubstituteContextItemVisitor(this);
    this.svv = new SubstituteVarNameVisitor();
    this.psnv = new PreserveScopedNamespacesVisitor(this);
    this.inliner = null;
    // Registers this object as the pre/post functor, so fPre and fPost take part in the walk.
    setPrePostFunction(this);
    // Built-in calls created through tomCreateBuiltInFunctionCall get this prefix on their names.
    setBuiltInFunctionCallNamePrefix("ellefen-fn");
    moduleStaticContext = null;
    typeVisitor = null;
    this.referencedDeclarations = EmptySet;
  }

  // References the Tom matching predicates; never executed.
  private final void dummyTomMakeFunctionLoader3() {
    // Fails at once with assertions enabled; its body only names matcher predicates.
    assert(false);
    if (null instanceof Expression) {
      Expression subject = (Expression) null;
      tom_is_fun_sym_XQMInputFunction(subject);
      tom_is_fun_sym_NoXQMSimpleExpression(subject);
      tom_is_fun_sym_One(subject);
      tom_is_fun_sym_NoVarName(subject);
    }
  }

  public Expression normalize(
                        ModuleStaticContext moduleStaticContext,
                        TypeVisitor typeVisitor,
                        Expression mainQueryBody,
                        Expression expression,
                        Set allPassThroughFunctionDecl) throws XQueryException {
    assert(moduleStaticContext != null);
    assert(expression != null);
    // Exactly one of the two is null: a main module has a query body and no URI, a library module
    // a URI and no body.
    assert(((mainQueryBody == null) ?
              (moduleStaticContext.getModuleURI() != null) : (moduleStaticContext.getModuleURI() == null)));
    assert(allPassThroughFunctionDecl != null);
  
    // The fields must be set before substituteAll starts, since visit methods read the module
    // context, type visitor and query body during the walk.
    this.moduleStaticContext = moduleStaticContext;
    this.typeVisitor = typeVisitor;
    this.mainQueryBody = mainQueryBody;
    this.allPassThroughFunctionDecl = allPassThroughFunctionDecl;

    NamespaceContext namespaceContext = new NamespaceContextImpl();
    // The walk runs against a new namespace context; afterwards the inherited namespaceContext
    // field is reset to its defaults.
    Expression returnExpr = substituteAll(namespaceContext, expression);
    this.namespaceContext.restoreDefaults();
    
    return returnExpr;
  }

  @Override
  protected void restoreDefaults() throws XQueryException {
    ((NamespaceContextImpl)this.namespaceContext).restoreDefaults(moduleStaticContext);
    allUsedVariables = new HashSet();
  }

  public Set getReferencedDeclarations() {
    // May return the shared immutable sentinel when nothing was referenced, so callers must only
    // read it.
    return referencedDeclarations;
  }

  public void setInlining(boolean enable) {
    // Enabling keeps an inliner that already exists; disabling drops it.
    inliner = enable ? (inliner != null ? inliner : new NormalizeInlining(this)) : null;
  }

  public boolean getInlining() {
    return (inliner != null);
  }

  VarNameGenerator getVarNameGenerator() {
    return vng;
  }

  Expression getMainQueryBody() {
    return mainQueryBody;
  }

  /**
   * Ensures that the specified <code>expression</code> is a FLWOR expression.
   *
   * @param expression a main module, function declaration, prolog variable declaration
   *                   or body expression.
   */
  public Expression ensureFLWOR(Expression expression) throws XQueryException {
    assert(expression != null);

    MainModule mainModule = null;
    FunctionDecl functionDecl = null;
    VarDecl varDecl = null;
    Expression let;

    switch (expression.getExpressionKind()) {
      case Expression.MAIN_MODULE :
        mainModule = (MainModule) expression;
        expression = mainModule.getQueryBody();
        break;
      case Expression.FUNCTION_DECL :
        functionDecl = (FunctionDecl) expression;
        expression = functionDecl.getBody();
        break;
      case Expression.VAR_DECL :
        varDecl = (VarDecl) expression;
        // Only prolog variables with an initializing expression are accepted.
        assert(varDecl.isProlog() && !varDecl.isExternal());
        expression = varDecl.getExpression();
        break;
    }

    // If prolog variable(s) exist or the function is not null then make sure the body is wrapped by a FLWOR
    if (moduleStaticContext.getStaticContext().getPrologVariables().hasNext() || functionDecl != null) {
      if ((expression instanceof Expression)
          && !(tom_is_fun_sym_FLWORExpr(expression) && !expression.hasMediatorEvaluatePragma())) {
        let = tom_make_LetVar(createUniqueName(vng), expression);
        expression = tom_make_FLWORExpr(tom_cons_list_ExpressionList(let, tom_empty_list_ExpressionList() ), null, null, tom_make_DeclVarName(let));
        // The wrapper is typed with partial typing, so the already typed body is not walked again.
        this.typeExpression(expression);
      }
    }

    if (mainModule != null) {
      // The query body must be fully typed when a type visitor is in use.
      assert(typeVisitor == null || ContextFactory.CheckXQType.checkXQType(expression));
      mainModule.setQueryBody(expression);
      return mainModule;
    }
    else if (functionDecl != null) {
      functionDecl.setBody(expression);
      return functionDecl;
    }
    else if (varDecl != null) {
      varDecl.setExpression(expression);
      return varDecl;
    }
    // Any other kind is returned, wrapped or not, with no container to update.
    return expression;
  }

  /**
   * Returns the normalized form of the specified <code>expression</code>.
   *
   * @param expression the root of the expression tree to evaluate.
   */
  @Override
  public Expression substitute(Expression expression) throws XQueryException {
    // Each pass starts with no referenced declarations and with ancestorChanged cleared, so a move
    // in an earlier pass does not stop this one.
    referencedDeclarations = EmptySet;
    // The assignment inside the assert runs only with assertions enabled, as does the check below;
    // before holds the value key of the tree as it was.
    Object before = null; assert((before = expression.getValueKey()) != null);
    ancestorChanged = false;
    Expression normExpr = super.substitute(expression);
    // The value key must differ exactly when a change was reported: a rewrite that leaves the key
    // equal, or a reported change that did not alter it, trips this check.
    assert(hasExprChanged() ?
            !before.equals(normExpr.getValueKey()) : before.equals(normExpr.getValueKey()));
    // A move that set ancestorChanged must also have reported a change.
    assert(!ancestorChanged || hasExprChanged());
    return normExpr;
  }
  
  @Override
  protected void setSubstituteExpression(Expression expression) {
    // After a move restructured the ancestors, the place the base visitor would write a substitute
    // into may be stale, so substituting is refused until the next pass.
    assert(!ancestorChanged) : "Ancestor hierarchy has been changed.";
    super.setSubstituteExpression(expression);
  }

  @Override
  protected void setSubstituteExpressionList(ExpressionList expressionList) {
    // The same rule holds for list substitutes.
    assert(!ancestorChanged) : "Ancestor hierarchy has been changed.";
    super.setSubstituteExpressionList(expressionList);
  }

  @Override
  public void visit(AdditiveExpr expression) throws XQueryException {
    // Operands are normalized first; a side that the NoXQMSimpleExpression matcher accepts is then
    // bound to a let. For (for $i in $s return $i) + 1 the left side is a FLWOR, which is not
    // simple, and is replaced by a fresh variable bound in the nearest enclosing algebra
    // expression.
    super.visit(expression);
    // Once a child's normalization moved something above this node, nothing more is done here in
    // this pass.
    if (ancestorChanged) return;
    if (expression instanceof Expression) {
      if (tom_is_fun_sym_AdditiveExpr(expression)
          && tom_is_fun_sym_NoXQMSimpleExpression(tom_get_slot_AdditiveExpr_leftHandSide(expression))) {
        moveLhs2VarDecl(expression);
      }
      // Runs even after the left side was moved, so both sides can be bound in one call.
      if (tom_is_fun_sym_AdditiveExpr(expression)
          && tom_is_fun_sym_NoXQMSimpleExpression(tom_get_slot_AdditiveExpr_rightHandSide(expression))) {
        moveRhs2VarDecl(expression);
      }
    }
  }

  @Override
  public void visit(AndExpr expression) throws XQueryException {
    // Same operand rule as for additive expressions, applied to both sides of and.
    super.visit(expression);
    if (ancestorChanged) return;
    if (expression instanceof Expression) {
      if (tom_is_fun_sym_AndExpr(expression)
          && tom_is_fun_sym_NoXQMSimpleExpression(tom_get_slot_AndExpr_lhs(expression))) {
        moveLhs2VarDecl(expression);
      }
      if (tom_is_fun_sym_AndExpr(expression)
          && tom_is_fun_sym_NoXQMSimpleExpression(tom_get_slot_AndExpr_rhs(expression))) {
        moveRhs2VarDecl(expression);
      }
    }
  }

  @Override
  public void visit(CastExpr expression) throws XQueryException {
    super.visit(expression);
    if (ancestorChanged) return;
    // A cast operand that is not simple is moved into a let variable, as for instance of.
    if (tom_is_fun_sym_NoXQMSimpleExpression(tom_get_slot_CastExpr_expression(expression))) {
      // The reference returned by moveExpression2VarDecl takes the operand's place; the let itself
      // sits in the nearest enclosing algebra expression.
      expression.setExpression(moveExpression2VarDecl(expression.getExpression()));
    }
  }

  @Override
  public void visit(ComparisonExpr expression) throws XQueryException {
    // Comparisons follow the same rule: each non-simple side is bound to a let variable, the left
    // one first.
    super.visit(expression);
    if (ancestorChanged) return;
    if (tom_is_fun_sym_NoXQMSimpleExpression(tom_get_slot_ComparisonExpr_leftHandSide(expression))) {
      moveLhs2VarDecl(expression);
    }
    if (tom_is_fun_sym_NoXQMSimpleExpression(tom_get_slot_ComparisonExpr_rightHandSide(expression))) {
      moveRhs2VarDecl(expression);
    }
  }

	/*
	 * Normalization of FLWOR expressions: simplifies nested and redundant
	 * clauses, substitutes variables, and introduces let clauses where needed.
	 */
	@Override
	public void visit(FLWORExpr expression) throws XQueryException {
		// Children are normalized first; the rewrites below then run in order, several returning
		// at once because they replace or reshape this node.
		super.visit(expression);
		if (ancestorChanged)
			return;
		// Unused constant declarations are removed only when nothing else changed in this pass;
		// the names gathered in allUsedVariables during the pass decide which declarations count
		// as used.
		if (!hasExprChanged()) {
			if (NormalizeUtil.removeUnusedConstantDecls(expression, allUsedVariables)) {
				exprChanged();
				return;
			}
		}
		if (expression instanceof Expression) {
			Expression subject = expression;

			// let $x := e return $x  =>  e
			if (tom_is_fun_sym_FLWORExpr(subject)) {
				// The single-clause case: an untyped let with no where or order by, returning its
				// own variable.
				ExpressionList vars = tom_get_slot_FLWORExpr_vars(subject);
				Expression whereExpr = tom_get_slot_FLWORExpr_whereExpr(subject);
				Expression orderBy = tom_get_slot_FLWORExpr_orderby(subject);
				Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(subject);
				if (tom_is_fun_sym_ExpressionList(vars)) {
					ExpressionList rest = vars;
					if (!tom_is_empty_ExpressionList_jtExpressionList(rest)) {
						Expression first = tom_get_head_ExpressionList_jtExpressionList(rest);
						rest = tom_get_tail_ExpressionList_jtExpressionList(rest);
						if (tom_is_fun_sym_VarDecl(first)) {
							Expression name1 = tom_get_slot_VarDecl_name(first);
							Expression typeDeclaration = tom_get_slot_VarDecl_typeDeclaration(first);
							Expression boundExpr = tom_get_slot_VarDecl_expression(first);
							if (tom_is_fun_sym_NullExpr(typeDeclaration)) {
								// let $x := $a/b return $x becomes $a/b; the clause must be the
								// only one and the return must name the bound variable itself.
								if (tom_is_empty_ExpressionList_jtExpressionList(rest)
										&& tom_is_fun_sym_NullExpr(whereExpr)
										&& tom_is_fun_sym_NullExpr(orderBy)
										&& tom_is_fun_sym_VarName(returnExpr)) {
									Expression name2 = tom_get_slot_VarName_name(returnExpr);
									if (boundExpr.getExpressionKind() != Expression.FUNCTION_CALL && !expression.hasMediatorEvaluatePragma()
											&& name1.getValueKey().equals(name2.getValueKey())) {
										// subsitute a let-expression by its atom
										setSubstituteExpression(boundExpr);
										exprChanged();
										return;
									}
								}
							}
						}
					}
				}
			}

			// A variable clause whose expression is itself a FLWOR expression with only let clauses
			// and no where or order by: insert the inner clauses before it and bind it to the
			// inner return expression. This is a kind of associative law for flwor expressions.
			if (tom_is_fun_sym_FLWORExpr(subject)) {
				ExpressionList outerVars = tom_get_slot_FLWORExpr_vars(subject);
				ExpressionList newVarList = null;
				int extraOffset = 0;
				if (outerVars instanceof ExpressionList) {
					if (tom_is_fun_sym_ExpressionList(outerVars)) {
						for (ExpressionList end = outerVars; !tom_is_empty_ExpressionList_jtExpressionList(end); end = tom_get_tail_ExpressionList_jtExpressionList(end)) {
							// head is the part of the list before the current clause, so its size
							// is the clause's index in the original list.
							ExpressionList head = tom_get_slice_ExpressionList(outerVars, end);
							Expression varExpr = tom_get_head_ExpressionList_jtExpressionList(end);
							if (tom_is_fun_sym_VarDecl(varExpr)) {
								Expression typeDeclaration = tom_get_slot_VarDecl_typeDeclaration(varExpr);
								Expression boundExpr = tom_get_slot_VarDecl_expression(varExpr);
								if (tom_is_fun_sym_NullExpr(typeDeclaration) && tom_is_fun_sym_FLWORExpr(boundExpr)) {
									ExpressionList innerVars = tom_get_slot_FLWORExpr_vars(boundExpr);
									Expression innerWhere = tom_get_slot_FLWORExpr_whereExpr(boundExpr);
									Expression innerOrderBy = tom_get_slot_FLWORExpr_orderby(boundExpr);
									Expression innerReturn = tom_get_slot_FLWORExpr_returnExpr(boundExpr);
									if (tom_is_fun_sym_NullExpr(innerWhere) && tom_is_fun_sym_NullExpr(innerOrderBy)) {
										boolean canNormalize = true;
										if (boundExpr.hasMediatorEvaluatePragma()) {
											canNormalize = false;
										}
										// only let clauses may be moved out of the inner expression
										if (canNormalize && innerVars instanceof ExpressionList) {
											if (tom_is_fun_sym_ExpressionList(innerVars)) {
												for (ExpressionList innerEnd = innerVars; !tom_is_empty_ExpressionList_jtExpressionList(innerEnd); innerEnd = tom_get_tail_ExpressionList_jtExpressionList(innerEnd)) {
													Expression innerVar = tom_get_head_ExpressionList_jtExpressionList(innerEnd);
													// A single clause that is not a let, such as a for
													// clause, stops the flattening of this inner FLWOR.
													if (!tom_is_fun_sym_LetVar(innerVar)) {
														canNormalize = false;
														break;
													}
												}
											}
										}
										if (canNormalize) {
											VarDecl var = (VarDecl) varExpr;
											// Indexes refer to the original list, so extraOffset
											// shifts them past clauses inserted earlier. With
											// outer clauses [$x, $y] bound to FLWORs of 2 and 1
											// lets, $x's lets go to index 0, the offset becomes 2,
											// and $y's let goes to 1 + 2 = 3, just before $y.
											int varIx = head.size();
											if (newVarList == null) {
												// The copy is made at the first match, so outerVars
												// stays unchanged while it is being iterated.
												newVarList = tom_empty_list_ExpressionList();
												newVarList.addAll(outerVars);
											}
											newVarList.addAll(varIx + extraOffset, innerVars);
											// The clause keeps its variable but is now bound to
											// the inner return expression, which follows the inner
											// lets in the new list.
											var.setExpression(innerReturn);
											extraOffset += innerVars.size();
										}
									}
								}
							}
						}
					}
				}
				// The new list replaces the clauses only when at least one inner FLWOR was
				// flattened.
				if (newVarList != null) {
					expression.setVariables(newVarList);
					exprChanged();
				}
			}

			// Untyped let clauses that only rename another variable are removed and their
			// references substituted by the referenced variable.
			if (tom_is_fun_sym_FLWORExpr(subject)) {
				// let $y := $x is dropped and each reference to $y is redirected to the
				// declaration of $x; a clause binding an external node variable or the
				// context-item variable is kept.
				ExpressionList outerVars = tom_get_slot_FLWORExpr_vars(subject);
				ExpressionList newVarList = null;
				boolean retypeExpression = false;
				scan: {
					if (outerVars instanceof ExpressionList) {
						if (tom_is_fun_sym_ExpressionList(outerVars)) {
							for (ExpressionList end = outerVars; !tom_is_empty_ExpressionList_jtExpressionList(end); end = tom_get_tail_ExpressionList_jtExpressionList(end)) {
								ExpressionList head = tom_get_slice_ExpressionList(outerVars, end);
								Expression varExpr = tom_get_head_ExpressionList_jtExpressionList(end);
								if (varExpr instanceof Expression) {
									if (tom_is_fun_sym_LetVarUntyped(varExpr)) {
										Expression boundExpr = tom_get_slot_LetVarUntyped_expr(varExpr);
										if (tom_is_fun_sym_VarName(boundExpr)) {
											// A FLWOR whose only clause renames a variable is left
											// as it is.
											if (outerVars.size() == 1) {
												break scan;
											}
											VarDecl newVarDecl = ((VarName) boundExpr).getVariableDeclaration();
											// external node variables and the context item are kept
											if ((newVarDecl.isExternal() && newVarDecl.getXQTypeOrNone().isNode())
													|| ExprUtil.isElleFenContextItem(boundExpr)) {
												// Before the first removal the original list stands,
												// so kept clauses are copied only once a copy
												// exists.
												if (newVarList != null) {
													newVarList.add(varExpr);
												}
												continue;
											}
											VarDecl var = (VarDecl) varExpr;
											if (newVarList == null) {
												newVarList = tom_empty_list_ExpressionList();
												// The clauses before the first removed one are
												// copied in one go.
												newVarList.addAll(head);
											}
											QName oldVarName = var.getName();
											// References anywhere in this FLWOR, including later
											// clauses, where and return, now point at the renamed
											// variable's declaration.
											svv.substituteVarName(expression, oldVarName, newVarDecl);
											// Redirecting to a positional variable changes the
											// types of the references, so the whole tree is
											// retyped from its root in full.
											if (newVarDecl.isPositional()) {
												retypeExpression = true;
											}
											continue;
										}
									}
									if (newVarList != null) {
										newVarList.add(varExpr);
									}
								}
							}
						}
					}
				}
				if (newVarList != null) {
					// When no clause remains, the return expression is bound to a fresh let in a
					// new FLWOR that replaces this one.
					if (newVarList.size() == 0) {
						// every clause was removed: bind the return expression to a fresh let variable
						VarDecl letDecl = (VarDecl) tom_make_LetVar(createUniqueName(vng),
								expression.getReturnExpression());
						FLWORExpr flwor = createFLWORExpr(letDecl, tom_make_DeclVarName(letDecl));
						typeExpression(flwor);
						setSubstituteExpression(flwor);
						exprChanged();
						return;
					}
					assert newVarList.size() > 0;
					expression.setVariables(newVarList);
					if (retypeExpression) {
						typeExpression(expression.root(), true);
					}
					exprChanged();
				}
			}

			// A FLWOR expression returning another FLWOR expression (neither with order by)
			// is merged into one, the where clauses being combined.
			if (tom_is_fun_sym_FLWORExpr(subject)) {
				ExpressionList outerVars = tom_get_slot_FLWORExpr_vars(subject);
				Expression outerWhere = tom_get_slot_FLWORExpr_whereExpr(subject);
				Expression outerOrderBy = tom_get_slot_FLWORExpr_orderby(subject);
				Expression outerReturn = tom_get_slot_FLWORExpr_returnExpr(subject);
				if (tom_is_fun_sym_NullExpr(outerOrderBy) && tom_is_fun_sym_FLWORExpr(outerReturn)) {
					ExpressionList innerVars = tom_get_slot_FLWORExpr_vars(outerReturn);
					Expression innerWhere = tom_get_slot_FLWORExpr_whereExpr(outerReturn);
					Expression innerOrderBy = tom_get_slot_FLWORExpr_orderby(outerReturn);
					Expression innerReturn = tom_get_slot_FLWORExpr_returnExpr(outerReturn);
					if (tom_is_fun_sym_NullExpr(innerOrderBy)) {
						if (!outerReturn.hasMediatorEvaluatePragma()) {
							Expression newPredicate = null;
							// A combined predicate is a new node and is typed at once; a single
							// where clause is reused as it is.
							if (outerWhere != null && innerWhere != null) {
								newPredicate = tom_make_AndExpr(outerWhere, innerWhere);
								typeExpression(newPredicate);
							} else if (outerWhere != null) {
								newPredicate = outerWhere;
							} else if (innerWhere != null) {
								newPredicate = innerWhere;
							}
							// The inner clauses are appended to the outer list in place, after all
							// outer clauses.
							outerVars.addAll(innerVars);
							expression.setWhereClause(newPredicate);
							expression.setReturnExpression(innerReturn);
							exprChanged();
							return;
						}
					}
				}
			}

			// A where clause that is not a simple expression is bound to a new let variable.
			if (tom_is_fun_sym_FLWORExpr(subject)) {
				Expression whereExpr = tom_get_slot_FLWORExpr_whereExpr(subject);
				// where (some $i in $s satisfies $i > 1) becomes let $w := some ... appended to
				// the clauses, and where $w.
				if (tom_is_fun_sym_NoXQMSimpleExpression(whereExpr)) {
					Expression whereClause = whereExpr;
					ExpressionList vars = expression.getVariables();
					VarDecl let = new VarDecl(VarDecl.LET, createUniqueName(vng), whereClause);
					// The new let goes after every existing clause, so all bound variables stay in
					// scope for the moved condition.
					vars.add(let);
					typeExpression(let);
					// The where clause now refers to the new variable; the declaration and the
					// reference are each typed.
					whereClause = let.createVarName();
					typeExpression(whereClause);
					expression.setWhereClause(whereClause);
					exprChanged();
				}
			}

			// A return expression that is not a variable reference is bound to a new let variable.
			if (tom_is_fun_sym_FLWORExpr(subject)) {
				Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(subject);
				// Every FLWOR reaching this point ends up returning a variable: return $a + 1
				// becomes let $r := $a + 1 return $r. The let is appended after all clauses,
				// including one just added for the where clause.
				if (tom_is_fun_sym_NoVarName(returnExpr)) {
					Expression returnExpression = returnExpr;
					ExpressionList vars = expression.getVariables();
					VarDecl let = new VarDecl(VarDecl.LET, createUniqueName(vng), returnExpression);
					vars.add(let);
					typeExpression(let);
					returnExpression = let.createVarName();
					typeExpression(returnExpression);
					expression.setReturnExpression(returnExpression);
					exprChanged();
				}
			}
		}
	}

    // A filter expression E[p] is normalized as the path of its one step, so its predicates move
    // into the where clause of a FLWOR expression iterating over E.
    @Override
    public void visit(FilterExpr expression) throws XQueryException
    {
        // The filter is rewritten before its children are visited.
        if (this.ancestorChanged)
        {
            return;
        }

        // The filter becomes the only step of a new path, so the filter rules of
        // normalizePathExpression apply: predicates move to a where clause, and a filter without
        // predicates over a non-input expression is bound to a let.
        setSubstituteExpression(normalizePathExpression(
                (PathExpr) tom_make_PathExpr(tom_cons_list_ExpressionList(expression, tom_empty_list_ExpressionList()))));
        exprChanged();
    }

    @Override
    protected void subVisit(FunctionCall expression) throws XQueryException
    {
        // Arguments are normalized before the call itself.
        super.subVisit(expression);

        if (this.ancestorChanged)
        {
            return;
        }

        // File collection calls whose parent is not a clause list (kind 70)
        // are moved as a whole into a let variable.
        if (expression.isFileCollection() && expression.getParent() != null &&
                expression.getParent().getExpressionKind() != Expression.VAR_DECL)
        {
            // The call becomes a let clause and its reference takes the call's place.
            moveExpression2VarDeclAndSubstitute(expression);
            return;
        }

        // fn:root calls may be replaced by a variable reference
        if (expression.getBuiltInFunction() == BuiltInFunctions.FN_ROOT)
        {
            // NormalizeUtil gives the variable to use instead of fn:root, or null to keep the
            // call.
            VarName varName = NormalizeUtil.getSubstituteFnRoot(expression);

            if (varName != null)
            {
                setSubstituteExpression(varName);
                exprChanged();
                return;
            }
        }

        // This branch takes calls that are neither built-in nor input-function calls, and every
        // SQL update call; the else branch takes the remaining built-in and input calls.
        if (!(expression.isBuiltInFunction() || isXQMInputFunction(expression)) ||
                isXQMSQLUpdateFunction(expression))
        {
            // Inlining and bookkeeping use the first function declaration.
            FunctionDecl functionDecl = expression.getFunctionDeclarations()[0];
            if (functionDecl.isUserDefined())
            {
                // User-defined functions that are not inlined are recorded
                // as referenced declarations.
                if (null != this.inliner)
                {
                    if (this.ancestorChanged)
                    {
                        return;
                    }

                    // The inliner returns the same call when it does not inline it; any other
                    // result replaces the call.
                    Expression inlinedExpr = this.inliner.inline(expression);

                    if (inlinedExpr != expression)
                    {
                        setSubstituteExpression(inlinedExpr);
                        exprChanged();
                        return;
                    } else
                    {
                        // The shared immutable sentinel is swapped for a real set before the first
                        // add.
                        if (this.referencedDeclarations == EmptySet)
                        {
                            this.referencedDeclarations = new LinkedHashSet();
                        }

                        this.referencedDeclarations.add(functionDecl);
                    }
                } else
                {
                    if (this.referencedDeclarations == EmptySet)
                    {
                        this.referencedDeclarations = new LinkedHashSet();
                    }

                    this.referencedDeclarations.add(functionDecl);
                }
            }

            if (expression.hasArguments())
            {
                // SQL update arguments keep literals, literal sequences and variable references in
                // place.
                if (isXQMSQLUpdateFunction(expression))
                {
                    // Arguments that are neither literals nor variable references (kind 71)
                    // are moved into let variables.
                    ExpressionListIterator eli = expression.getArguments().listIterator();
                    while (eli.hasNext())
                    {
                        Expression e = eli.next();
                        if (!ExprUtil.isLiteralOrSequenceOfLiterals(e) &&
                                e.getExpressionKind() != Expression.VAR_NAME)
                        {
                            eli.set(moveExpression2VarDecl(e));
                        }
                    }
                } else
                {
                    ExpressionListIterator eli = expression.getArguments().listIterator();
                    while (eli.hasNext())
                    {
                        Expression e = eli.next();
                        // Other calls keep literals and variable references, except that an
                        // external variable of node type is moved like any other argument.
                        if (!ExprUtil.isLiteralOrSequenceOfLiterals(e) &&
                                (e.getExpressionKind() != Expression.VAR_NAME ||
                                        (((VarName) e).getVariableDeclaration().isExternal() &&
                                                e.getXQTypeOrNone().isNode())))
                        {
                            eli.set(moveExpression2VarDecl(e));
                        }
                    }
                }
            }

            // Moving an argument sets ancestorChanged, and the call is then left as it is for this
            // pass.
            if (this.ancestorChanged)
            {
                return;
            }

            // A call with no parent is the root: it is wrapped as let $v := call return $v, which
            // replaces it.
            Expression parent = expression.getParent();
            if (null == parent)
            {
                VarDecl letDecl = (VarDecl) tom_make_LetVar(createUniqueName(vng), expression);
                FLWORExpr flwor = createFLWORExpr(letDecl, tom_make_DeclVarName(letDecl));
                typeExpression(flwor);
                setSubstituteExpression(flwor);
                exprChanged();
                return;
            } else if (parent.getExpressionKind() != Expression.VAR_DECL)
            {
                // A call already bound by a clause stays; any other call is bound to a let and
                // replaced by its variable.
                moveExpression2VarDeclAndSubstitute(expression);
            }
        }
        // builtin or isXQMInputFunction && ! isXQMSQLUpdateFunction
        else
        {
            int bi = expression.getBuiltInFunction();

            // fn:QName with a string literal argument is rewritten to a call
            // that takes the resolved namespace URI and the QName.
            if ((bi == BuiltInFunctions.XS_QNAME) &&
                    Literal.isStringLiteral(expression.getArguments().get(0)) &&
                    !this.isSubstitutionRegistered())
            {
                // The check is on the XS_QNAME built-in, and the replacement is an FN_QNAME call
                // taking the resolved URI and the original literal; nothing happens while a
                // substitution is already registered.
                Literal paramQName = (Literal) expression.getArguments().get(0);

                String prefix = paramQName.getCharacters();
                // The prefix is the part before the first colon: "p:item" gives p, while "item"
                // has none and takes the default element/type namespace.
                int ix = prefix.indexOf(':');
                if (ix == -1)
                {
                    prefix = null;
                } else
                {
                    prefix = prefix.substring(0, ix);
                }

                String uri = null;

                if (prefix == null)
                {
                    uri = namespaceContext.getDefaultElementTypeNamespace();
                } else if (namespaceContext.isInScopePrefix(prefix))
                {
                    uri = namespaceContext.getNamespaceURI(prefix);
                } else
                {
                    // A prefix not in scope in the walk's namespace context must be predefined or
                    // reserved, and the module's static context resolves it.
                    assert Constants.isPredefinedPrefix(prefix) || Constants.isReservedPrefix(prefix);

                    // check static prolog and predefined prefixes
                    uri = moduleStaticContext.getNamespaceURI(prefix);
                }

                // A missing URI becomes a string literal too, typed xs:string like the rest.
                uri = uri == null ? "" : uri;
                Literal paramURI = new Literal(Literal.STRING, uri);
                paramURI.setXQType(XQType.createXsString());
                // Arguments in order: the URI, then the original QName literal.
                ExpressionList arguments = DefaultExpressionList.create(paramURI, paramQName);
                FunctionCall fnQName = tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_QNAME, arguments);

                typeExpression(fnQName);
                setSubstituteExpression(fnQName);
                exprChanged();
                return;
            }

            if (expression.hasArguments())
            {
                // Input-call arguments are checked by isXQMInputFunctionArgument with the call's
                // built-in code.
                if (isXQMInputFunction(expression))
                {
                    ExpressionListIterator eli = expression.getArguments().listIterator();
                    while (eli.hasNext())
                    {
                        Expression e = eli.next();
                        if (!isXQMInputFunctionArgument(bi, e))
                        {
                            eli.set(moveExpression2VarDecl(e));
                        }
                    }
                } else if (ExprUtil.isFnPut(expression) ||
                        ExprUtil.isEllefenSerialize(expression))
                {
                    // Outside a clause list the whole call is moved into a let variable.
                    if (expression.getParent() != null && expression.getParent().getExpressionKind() != Expression.VAR_DECL)
                    {
                        // As with file collections, fn:put and the serialize call are bound as a
                        // whole unless a clause binds them already.
                        moveExpression2VarDeclAndSubstitute(expression);
                        return;
                    }

                    // Arguments other than variable references (71) and kind 79
                    // are moved into let variables.
                    ExpressionListIterator eli = expression.getArguments().listIterator();
                    while (eli.hasNext())
                    {
                        Expression e = eli.next();
                        // Only variable references and literals remain as arguments; a literal
                        // sequence such as (1, 2) is not of literal kind, so it is moved here,
                        // unlike in the branches above.
                        if (e.getExpressionKind() != Expression.VAR_NAME && e.getExpressionKind() != Expression.LITERAL)
                        {
                            eli.set(moveExpression2VarDecl(e));
                        }
                    }
                } else
                {
                    ExpressionListIterator eli = expression.getArguments().listIterator();
                    while (eli.hasNext())
                    {
                        Expression e = eli.next();
                        // For other built-ins, simple arguments stay: count($s/item) keeps its
                        // path argument, while count(for $i in $s return $i) gets the FLWOR bound
                        // to a let.
                        if (!isXQMSimpleExpression(e))
                        {
                            eli.set(moveExpression2VarDecl(e));
                        }
                    }
                }
            }

            // A native call, coded -1, has its declaration recorded like a user-defined function.
            if (bi == -1)
            {
                assert expression.isNative();
                FunctionDecl functionDecl = expression.getFunctionDeclarations()[0];

                if (this.referencedDeclarations == EmptySet)
                {
                    this.referencedDeclarations = new LinkedHashSet();
                }

                this.referencedDeclarations.add(functionDecl);
            }
        }
    }

    @Override
    public void visit(IfExpr expression) throws XQueryException
    {
        // Unlike most visits here, the condition is tested before the children; when it is bound,
        // the method returns without calling super.visit.
        if (this.ancestorChanged)
        {
            return;
        }

        if (expression instanceof Expression)
        {
            Expression tmpTom_match1 = expression;
            if (tom_is_fun_sym_IfExpr(tmpTom_match1))
            {
                Expression ifCondition = tom_get_slot_IfExpr_ifExpression(tmpTom_match1);
                tom_get_slot_IfExpr_thenExpression(tmpTom_match1);
                tom_get_slot_IfExpr_elseExpression(tmpTom_match1);

                // A condition that is not a simple expression is bound to a let
                // variable and the if-expression is wrapped in a FLWOR over it.
                if (tom_is_fun_sym_NoXQMSimpleExpression(ifCondition))
                {
                    Expression nonXqmExpr = ifCondition;

                    boolean ifConstraintsOk = true;
                    if (ifConstraintsOk)
                    {
                        // if (some $x in $s satisfies $x) then A else B becomes let $c := some ...
                        // return if ($c) then A else B, and the FLWOR replaces the if.
                        VarDecl let = (VarDecl) tom_make_LetVar(createUniqueName(vng), nonXqmExpr);
                        Expression flwor = tom_make_FLWORExpr(tom_cons_list_ExpressionList(let, tom_empty_list_ExpressionList()), null, null, expression);

                        // The FLWOR is typed before the condition is replaced, then the new
                        // reference is typed on its own.
                        typeExpression(flwor);

                        expression.setIfExpression(let.createVarName());

                        typeExpression(expression.getIfExpression());

                        setSubstituteExpression(flwor);
                        exprChanged();
                        return;
                    }
                }
            }
        }

        super.visit(expression);
    }

    @Override
    public void visit(InstanceofExpr expression) throws XQueryException
    {
        super.visit(expression);

        if (this.ancestorChanged)
        {
            return;
        }

        if (expression instanceof Expression)
        {
            Expression tmpTom_match1 = expression;
            if (tom_is_fun_sym_InstanceofExpr(tmpTom_match1))
            {
                Expression tom_expr = tom_get_slot_InstanceofExpr_expression(tmpTom_match1);
                tom_get_slot_InstanceofExpr_sequenceType(tmpTom_match1);

                // A tested expression that is not simple is moved into a let variable.
                if (tom_is_fun_sym_NoXQMSimpleExpression(tom_expr))
                {
                    Expression nonXqmExpr = tom_expr;

                    boolean instanceofConstraintsOk = true;
                    if (instanceofConstraintsOk)
                    {
                        // The reference returned by moveExpression2VarDecl replaces the tested
                        // expression; the let sits in the nearest enclosing algebra expression.
                        expression.setExpression(moveExpression2VarDecl(nonXqmExpr));
                    }
                }
            }
        }
    }

    @Override
    public void visit(IntersectExceptExpr expression) throws XQueryException
    {
        // Left and right operands of intersect or except are handled one after the other, as for
        // the other binary operators.
        super.visit(expression);

        if (this.ancestorChanged)
        {
            return;
        }

        if (expression instanceof Expression)
        {
            Expression tmpTom_match1 = expression;
            if (tom_is_fun_sym_IntersectExceptExpr(tmpTom_match1))
            {
                Expression subject1 = tom_get_slot_IntersectExceptExpr_leftHandSide(tmpTom_match1);
                tom_get_slot_IntersectExceptExpr_operator(tmpTom_match1);
                tom_get_slot_IntersectExceptExpr_rightHandSide(tmpTom_match1);
                if (tom_is_fun_sym_NoXQMSimpleExpression(subject1))
                {
                    boolean subject1_constraint = true;
                    if (subject1_constraint)
                    {
                        moveLhs2VarDecl(expression);
                    }
                }
            }
            if (tom_is_fun_sym_IntersectExceptExpr(tmpTom_match1))
            {
                tom_get_slot_IntersectExceptExpr_leftHandSide(tmpTom_match1);
                tom_get_slot_IntersectExceptExpr_operator(tmpTom_match1);
                Expression subject3 = tom_get_slot_IntersectExceptExpr_rightHandSide(tmpTom_match1);
                if (tom_is_fun_sym_NoXQMSimpleExpression(subject3))
                {
                    boolean subject3_constraint = true;
                    if (subject3_constraint)
                    {
                        moveRhs2VarDecl(expression);
                    }
                }
            }
        }
    }

    @Override
    public void visit(MultiplicativeExpr expression) throws XQueryException
    {
        // The multiplicative operators follow the same operand rule.
        super.visit(expression);

        if (this.ancestorChanged)
        {
            return;
        }

        if (expression instanceof Expression)
        {
            Expression tmpTom_match1 = expression;
            if (tom_is_fun_sym_MultiplicativeExpr(tmpTom_match1))
            {
                Expression subject1 = tom_get_slot_MultiplicativeExpr_leftHandSide(tmpTom_match1);
                tom_get_slot_MultiplicativeExpr_operator(tmpTom_match1);
                tom_get_slot_MultiplicativeExpr_rightHandSide(tmpTom_match1);

                if (tom_is_fun_sym_NoXQMSimpleExpression(subject1))
                {
                    boolean subject1_constraint = true;
                    if (subject1_constraint)
                    {
                        moveLhs2VarDecl(expression);
                    }
                }
            }

            if (tom_is_fun_sym_MultiplicativeExpr(tmpTom_match1))
            {
                tom_get_slot_MultiplicativeExpr_leftHandSide(tmpTom_match1);
                tom_get_slot_MultiplicativeExpr_operator(tmpTom_match1);
                Expression subject3 = tom_get_slot_MultiplicativeExpr_rightHandSide(tmpTom_match1);

                if (tom_is_fun_sym_NoXQMSimpleExpression(subject3))
                {
                    boolean subject3_constraint = true;
                    if (subject3_constraint)
                    {
                        moveRhs2VarDecl(expression);
                    }
                }
            }
        }
    }

    @Override
    public void visit(OrderSpec expression) throws XQueryException
    {
        // Children first; an order key that is not a variable reference is bound in the enclosing
        // FLWOR.
        super.visit(expression);

        if (this.ancestorChanged)
        {
            return;
        }

        if (expression instanceof Expression)
        {
            Expression tmpTom_match1 = expression;
            if (tom_is_fun_sym_OrderSpec(tmpTom_match1))
            {
                Expression tom_expr = tom_get_slot_OrderSpec_expression(tmpTom_match1);
                tom_get_slot_OrderSpec_order(tmpTom_match1);
                tom_get_slot_OrderSpec_emptyOrder(tmpTom_match1);
                tom_get_slot_OrderSpec_collation(tmpTom_match1);

                // An order key that is not a variable reference is bound to a new
                // let variable of the enclosing FLWOR expression.
                if (tom_is_fun_sym_NoVarName(tom_expr))
                {
                    Expression nonVarName = tom_expr;

                    boolean orderSpecConstraintsOk = true;
                    if (orderSpecConstraintsOk)
                    {
                        // The order spec's grandparent must be the FLWOR, with the order-by clause
                        // between them; the cast fails otherwise.
                        FLWORExpr flwor = (FLWORExpr) (expression.getParent()).getParent();
                        ExpressionList variables = flwor.getVariables();
                        VarDecl let = (VarDecl) tom_make_LetVar(createUniqueName(vng), nonVarName);
                        // order by $p/price becomes a let $k := $p/price appended to the clauses
                        // and order by $k; the let is typed before it joins the clause list.
                        typeExpression(let);
                        variables.add(let);
                        expression.setExpression(let.createVarName());
                        typeExpression(expression.getExpression());

                        exprChanged();
                    }
                }
            }
        }
    }

    @Override
    public void visit(OrExpr expression) throws XQueryException
    {
        // Each side of or is treated as in the other binary visits.
        super.visit(expression);

        if (this.ancestorChanged)
        {
            return;
        }

        if (expression instanceof Expression)
        {
            Expression tmpTom_match1 = expression;
            if (tom_is_fun_sym_OrExpr(tmpTom_match1))
            {
                Expression subject1 = tom_get_slot_OrExpr_leftHandSide(tmpTom_match1);
                tom_get_slot_OrExpr_rightHandSide(tmpTom_match1);
                if (tom_is_fun_sym_NoXQMSimpleExpression(subject1))
                {
                    boolean subject1_constraint = true;
                    if (subject1_constraint)
                    {
                        moveLhs2VarDecl(expression);
                    }
                }
            }

            if (tom_is_fun_sym_OrExpr(tmpTom_match1))
            {
                tom_get_slot_OrExpr_leftHandSide(tmpTom_match1);
                Expression subject2 = tom_get_slot_OrExpr_rightHandSide(tmpTom_match1);
                if (tom_is_fun_sym_NoXQMSimpleExpression(subject2))
                {
                    boolean subject2_constraint = true;
                    if (subject2_constraint)
                    {
                        moveRhs2VarDecl(expression);
                    }
                }
            }
        }
    }

    // A path with a single step is replaced by that step; otherwise the
    // path is normalized, falling back to the default visit when nothing changes.
    @Override
    public void visit(PathExpr expression) throws XQueryException
    {
        // A rewritten path is replaced without visiting its steps here.
        if (this.ancestorChanged)
        {
            return;
        }

        assert expression.getSteps().size() > 0;
        if (expression.getSteps().size() == 1)
        {
            // remove(0) also detaches the step from the old path's list before it takes the path's
            // place.
            setSubstituteExpression(expression.getSteps().remove(0));
            exprChanged();
            return;
        }

        // Null means the path needs no rewrite, so its steps are visited normally.
        Expression normalizedPexpr = normalizePathExpression(expression);

        if (normalizedPexpr != null)
        {
            setSubstituteExpression(normalizedPexpr);
            exprChanged();
        } else
        {
            super.visit(expression);
        }
    }

    /**
     * Normalizes a path expression of two or more steps, or of one filter step, and returns the
     * expression that replaces it, or null if the path needs no normalization.
     * <p>A first step that is neither a variable reference, an axis step, a context item, a filter
     * with predicates nor a call to an XQM input function is bound to a let variable, and the path
     * continues from that variable: E/s2/s3 becomes let $v := E return $v/s2/s3.
     * <p>Otherwise the predicates of the first step that has predicates move into the where clause
     * of a FLWOR expression iterating over the step without predicates. The context item,
     * position() and last() in the predicates are replaced by the for variable and the variables
     * derived from it. Predicates that do not depend on the context position are merged into one
     * where clause, and the preceding steps stay in the for expression:
     * s1/s2[p]/s3 becomes let $s := (for $v in s1/s2 where p($v) return $v) return $s/s3.
     * Positional predicates are applied one after the other, each relative to the context items
     * of the step, so after the first step an outer for clause binds each context item:
     * s1/s2[p]/s3 becomes let $s := (for $c in s1 return for $v at $i in $c/s2 where p($v, $i)
     * return $v) return $s/s3.
     */
    private Expression normalizePathExpression(PathExpr expression) throws XQueryException
    {
        assert expression != null;
        // One-step paths only arrive here from the filter visit.
        assert expression.getSteps().size() > 1 || expression.getSteps().get(0).getExpressionKind() == Expression.FILTER_EXPR;

        // The wrapper preserving scoped namespaces is kept as it was built.
        if (isNamespacePreserveWrapper(expression))
        {
            return null;
        }

        ExpressionList steps = expression.getSteps();
        int nrOfSteps = steps.size();
        Expression firstStep = steps.get(0);
        int firstStepKind = firstStep.getExpressionKind();
        // A filter with predicates is left to the predicate rules below instead of being bound as
        // a whole.
        boolean isFilterWithPredicates = firstStepKind == Expression.FILTER_EXPR && ((FilterExpr) firstStep).hasPredicates();

        // E/rest  =>  let $v := E return $v/rest
        if (firstStepKind != Expression.AXIS_STEP && firstStepKind != Expression.CONTEXT_ITEM_EXPR && firstStepKind != Expression.VAR_NAME
                && !isFilterWithPredicates && !isXQMInputPathExpr(expression))
        {
            // Example: f($x)/name becomes let $v := f($x) return $v/name; the first step itself
            // becomes the let binding and the later steps follow the variable.
            VarDecl let = (VarDecl) tom_make_LetVar(createUniqueName(vng), firstStep);
            ExpressionList pathSteps = tom_empty_list_ExpressionList();
            pathSteps.add(tom_make_DeclVarName(let));
            for (int ix = 1; ix < nrOfSteps; ix++)
            {
                pathSteps.add(steps.get(ix));
            }
            FLWORExpr flwor = createFLWORExpr(let, tom_make_PathExpr(pathSteps));
            typeExpression(flwor);
            return flwor;
        }

        // The path of an input function is a source of axis steps only. Another step is applied
        // to each item of the steps before it, through a for variable in place of the context
        // item: I/s2/F/rest  =>  for $v in I/s2 return F($v)/rest. The predicates of a filter
        // step move to a where clause first. A streaming plan takes a variable's path as axis
        // steps after the context item too, and a call without arguments on it, so another step
        // of it is applied the same way.
        boolean isInputPath = isXQMInputPathExpr(expression);
        // For an input path or a path starting at a variable, look for the first later step that
        // is not allowed as such.
        if (isInputPath || firstStepKind == Expression.VAR_NAME)
        {
            int otherIx = -1;
            for (int ix = 1; ix < nrOfSteps && otherIx == -1; ix++)
            {
                Expression step = steps.get(ix);
                // For an input path only axis steps are allowed; a variable path also allows the
                // context item and calls with no arguments.
                if (isInputPath ? step.getExpressionKind() != Expression.AXIS_STEP
                        : step.getExpressionKind() != Expression.AXIS_STEP && step.getExpressionKind() != Expression.CONTEXT_ITEM_EXPR
                                && !(step.getExpressionKind() == Expression.FUNCTION_CALL && ((FunctionCall) step).nrOfArguments() == 0))
                {
                    otherIx = ix;
                }
            }
            // A filter with predicates at that position is left to the predicate rules below.
            if (otherIx != -1 && !(steps.get(otherIx).getExpressionKind() == Expression.FILTER_EXPR
                    && ((FilterExpr) steps.get(otherIx)).hasPredicates()))
            {
                Expression inExpression = firstStep;
                // With one allowed step before it, the first step alone is iterated; otherwise the
                // steps up to it form a path that keeps the original's absoluteness.
                if (otherIx > 1)
                {
                    ExpressionList forSteps = tom_empty_list_ExpressionList();
                    for (int ix = 0; ix < otherIx; ix++)
                    {
                        forSteps.add(steps.get(ix));
                    }
                    inExpression = tom_make_PathExpr(forSteps);
                    ((PathExpr) inExpression).setAbsolute(expression.isAbsolute());
                }
                // A parenthesized step of nodes gives them in document order without duplicates
                // over all items of the steps before it, as the union of its members on a let
                // variable does: I/s2/(a, b)/rest  =>  let $v := I/s2 return ($v/a | $v/b)/rest;
                // a union, intersect or except step is taken on the let variable as it is.
                Expression otherStep = steps.get(otherIx);
                int otherKind = otherStep.getExpressionKind();
                boolean isNodeSequence = (otherKind == Expression.EXPR || otherKind == Expression.UNION_EXPR || otherKind == Expression.INTERSECT_EXCEPT_EXPR)
                        && otherStep.getXQTypeOrNone().isNode();
                if (isNodeSequence && otherKind == Expression.EXPR)
                {
                    // (a, b, c) becomes (a | b) | c, folded from the left; a sequence of at least
                    // one member is assumed.
                    ExpressionList members = ((Expr) otherStep).getSequence();
                    otherStep = members.get(0);
                    for (int ix = 1; ix < members.size(); ix++)
                    {
                        otherStep = tom_make_UnionExpr(otherStep, members.get(ix));
                    }
                }
                // Any other step of nodes gives them in document order without duplicates over all
                // items too: I/s2/F/rest  =>  let $s := for $v in I/s2 return F($v) return $s/./rest.
                boolean isNodeStep = !isNodeSequence && otherStep.getXQTypeOrNone().isNode();
                Expression returnExpression = otherStep;
                // Trailing steps go inside the return only for a non-node step; for a node step
                // they follow the extra let built below.
                if (otherIx < nrOfSteps - 1 && !isNodeStep)
                {
                    ExpressionList pathSteps = tom_empty_list_ExpressionList();
                    pathSteps.add(otherStep);
                    for (int ix = otherIx + 1; ix < nrOfSteps; ix++)
                    {
                        pathSteps.add(steps.get(ix));
                    }
                    returnExpression = tom_make_PathExpr(pathSteps);
                }
                // A node sequence binds all items once with let, as the union applies to the whole
                // in-expression; other steps iterate with for.
                VarDecl forVar = (VarDecl) (isNodeSequence ? tom_make_LetVar(createUniqueName(vng), inExpression)
                        : tom_make_ForVar(createUniqueName(vng), inExpression));
                FLWORExpr flwor = createFLWORExpr(forVar, returnExpression);
                typeExpression(flwor);
                // The forward order of the in-expression is passed to the context-item
                // substitution.
                boolean forwardDocumentOrder = isForwardDocumentOrder(inExpression);
                flwor.setReturnExpression(scv.substituteContextItem(returnExpression, forVar, forwardDocumentOrder));
                // The return changed after the first typing, so the FLWOR is retyped in full.
                typeExpression(flwor, true);
                if (isNodeStep)
                {
                    // doc("d")/a/f(.)/b with f returning nodes becomes let $s := (for $v in
                    // doc("d")/a return f($v)) return $s/./b.
                    VarDecl let = (VarDecl) tom_make_LetVar(createUniqueName(vng), flwor);
                    ExpressionList pathSteps = tom_empty_list_ExpressionList();
                    pathSteps.add(tom_make_DeclVarName(let));
                    pathSteps.add(tom_make_ContextItemExpr());
                    for (int ix = otherIx + 1; ix < nrOfSteps; ix++)
                    {
                        pathSteps.add(steps.get(ix));
                    }
                    flwor = createFLWORExpr(let, tom_make_PathExpr(pathSteps));
                    typeExpression(flwor);
                }
                return flwor;
            }
        }

        // The first step with predicates.
        int stepIx = -1;
        // Only axis and filter steps can carry predicates.
        for (int ix = 0; ix < nrOfSteps && stepIx == -1; ix++)
        {
            Expression step = steps.get(ix);
            if ((step.getExpressionKind() == Expression.AXIS_STEP || step.getExpressionKind() == Expression.FILTER_EXPR)
                    && ((StepExpr) step).hasPredicates())
            {
                stepIx = ix;
            }
        }
        // No step has predicates, so there is nothing to rewrite.
        if (stepIx == -1)
        {
            return null;
        }

        StepExpr step = (StepExpr) steps.get(stepIx);
        ExpressionList predicates = step.getPredicates();
        int nrOfPredicates = predicates.size();
        // Numeric predicates and calls of position() or last() are relative to the context items of
        // the step. This is decided before numeric predicates become comparisons with position().
        boolean isPositional = hasPositionalPredicate(step) || dependsOnContextPosition(predicates);
        // Numeric predicates turn into position() comparisons; boolean ones stay.
        applyPredicateTruthValue(predicates);

        // The step without its predicates.
        Expression bareStep;
        if (step.getExpressionKind() == Expression.AXIS_STEP)
        {
            AxisStep axisStep = (AxisStep) step;
            // A new axis step with the same axis and node test but no predicates, keeping the
            // source position.
            bareStep = new AxisStep(axisStep.getAxis(), axisStep.getNodeTest(), null, axisStep.isAbbrev());
            bareStep.copyLineColumnNumbering(axisStep);
        } else
        {
            bareStep = ((FilterExpr) step).getExpression();
        }

        // The where clauses: each positional predicate on its own, otherwise all predicates merged.
        Expression[] whereClauses;
        if (isPositional)
        {
            // a[@x][1] gives two where clauses, @x for the inner FLWOR and position() = 1 for the
            // one over it, so the position counts only items that passed @x.
            whereClauses = new Expression[nrOfPredicates];
            for (int ix = 0; ix < nrOfPredicates; ix++)
            {
                whereClauses[ix] = predicates.get(ix);
            }
        } else
        {
            // a[@x][@y] gives one where clause, @x and @y.
            Expression whereClause = predicates.get(0);
            for (int ix = 1; ix < nrOfPredicates; ix++)
            {
                whereClause = tom_make_AndExpr(whereClause, predicates.get(ix));
            }
            whereClauses = new Expression[] { whereClause };
        }

        // The for expression keeps the preceding steps. With positional predicates they are bound
        // to an outer for variable, and the step starts at that variable.
        Expression inExpression;
        VarDecl contextVar = null;
        if (stepIx > 0)
        {
            ExpressionList forSteps = tom_empty_list_ExpressionList();
            for (int ix = 0; ix < stepIx; ix++)
            {
                forSteps.add(steps.get(ix));
            }
            // With positional predicates the earlier steps become for $c in s1, and the step
            // restarts from $c, so position() counts per context item as a path step does.
            if (isPositional)
            {
                PathExpr contextPathExpr = (PathExpr) tom_make_PathExpr(forSteps);
                contextPathExpr.setAbsolute(expression.isAbsolute());
                contextVar = (VarDecl) tom_make_ForVar(createUniqueName(vng), contextPathExpr);
                forSteps = tom_empty_list_ExpressionList();
                forSteps.add(tom_make_DeclVarName(contextVar));
            }
            forSteps.add(bareStep);
            PathExpr forPathExpr = (PathExpr) tom_make_PathExpr(forSteps);
            // The inner path is absolute only when it still starts with the original first step.
            forPathExpr.setAbsolute(expression.isAbsolute() && contextVar == null);
            inExpression = forPathExpr;
        } else
        {
            inExpression = bareStep;
        }
        // Positional predicates of a reverse axis step count in reverse document order, so the
        // FLWOR expressions iterate over reverse(E), and their result is reversed back.
        boolean isReverseStep = isPositional && step.getExpressionKind() == Expression.AXIS_STEP && ((AxisStep) step).hasReverseAxis();
        if (isReverseStep)
        {
            // For a reverse-axis step such as preceding-sibling::x[1], iteration runs over
            // reverse(E), so position 1 is the nearest node.
            inExpression = tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_REVERSE, DefaultExpressionList.create(inExpression));
        }

        // for $v in E return $v, one FLWOR expression over the other for each where clause.
        FLWORExpr[] flwors = new FLWORExpr[whereClauses.length];
        // One FLWOR per where clause, each iterating over the previous one: for $v1 in E return
        // $v1, then for $v2 in that FLWOR return $v2. The where clauses are attached after typing.
        for (int ix = 0; ix < whereClauses.length; ix++)
        {
            VarDecl forVar = (VarDecl) tom_make_ForVar(createUniqueName(vng), inExpression);
            flwors[ix] = createFLWORExpr(forVar, tom_make_DeclVarName(forVar));
            inExpression = flwors[ix];
        }
        // Reversing again restores document order of the result.
        if (isReverseStep)
        {
            inExpression = tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_REVERSE, DefaultExpressionList.create(inExpression));
        }
        // The outer for over the context items returns the chain of FLWORs.
        if (contextVar != null)
        {
            // for $c in s1 return FLWOR
            inExpression = createFLWORExpr(contextVar, inExpression);
        }

        Expression normalizedExpr;
        // A node step iterated per context item needs distinct nodes in document order, as a path
        // step would deliver.
        boolean isNodeStepOfContextItems = contextVar != null && step.getXQTypeOrNone().isNode();
        if (stepIx < nrOfSteps - 1 || isNodeStepOfContextItems)
        {
            // let $s := FLWOR return $s/rest; the nodes of several context items, or of elements
            // nested in one another, are made distinct and put in document order as a path does:
            // let $s := FLWOR return $s/./rest.
            VarDecl let = (VarDecl) tom_make_LetVar(createUniqueName(vng), inExpression);
            ExpressionList pathSteps = tom_empty_list_ExpressionList();
            pathSteps.add(tom_make_DeclVarName(let));
            for (int ix = stepIx + 1; ix < nrOfSteps; ix++)
            {
                pathSteps.add(steps.get(ix));
            }
            // The context item goes right after the variable: s1/s2[p]/s3 gives $s/./s3.
            pathSteps.add(1, tom_make_ContextItemExpr());
            normalizedExpr = createFLWORExpr(let, tom_make_PathExpr(pathSteps));
        } else
        {
            normalizedExpr = inExpression;
        }
        // The for variables are typed before the context item is replaced by them.
        typeExpression(normalizedExpr);

        // Each FLWOR gets its where clause with the context item replaced by its own for variable,
        // in the order given by its in-expression.
        for (int ix = 0; ix < flwors.length; ix++)
        {
            VarDecl forVar = (VarDecl) flwors[ix].getVariables().get(0);
            boolean forwardDocumentOrder = isForwardDocumentOrder(forVar.getExpression());
            flwors[ix].setWhereClause(whereClauses[ix]);
            flwors[ix].setWhereClause(scv.substituteContextItem(whereClauses[ix], forVar, forwardDocumentOrder));
        }
        // Full retype, since the where clauses and substitutions were added after the first
        // typing.
        typeExpression(normalizedExpr, true);

        return normalizedExpr;
    }

    @Override
    public void visit(QuantifiedExpr expression) throws XQueryException
    {
        // Merge 2 immediately consecutive "every" or "some" expressions to one.
        // e.g. "every $i in $i1
        //       satisfies every $j in $j1
        //                 satisfies Expr"
        // is normalized to
        // "every $i in $i1, $j in $j1
        //  satisfies Expr"
        if (expression instanceof Expression)
        {
            Expression tmpTom_match1 = expression;
            // Both rewrites run before the children are visited.
            if (tom_is_fun_sym_QuantifiedExpr(tmpTom_match1))
            {
                int outerType = tom_get_slot_QuantifiedExpr_type(tmpTom_match1);
                ExpressionList outerVariables = tom_get_slot_QuantifiedExpr_variables(tmpTom_match1);
                Expression outerSatisfies = tom_get_slot_QuantifiedExpr_satisfiesExpression(tmpTom_match1);
                int subject1 = outerType;
                ExpressionList vars1 = outerVariables;
                if (tom_is_fun_sym_QuantifiedExpr(outerSatisfies))
                {
                    int innerType = tom_get_slot_QuantifiedExpr_type(outerSatisfies);
                    ExpressionList innerVariables = tom_get_slot_QuantifiedExpr_variables(outerSatisfies);
                    Expression innerSatisfies = tom_get_slot_QuantifiedExpr_satisfiesExpression(outerSatisfies);
                    int subject2 = innerType;
                    ExpressionList vars2 = innerVariables;
                    Expression satisfiesExpr = innerSatisfies;
                    boolean mergeConstraintsOk = true;
                    // Only two some or two every quantifiers merge.
                    if (mergeConstraintsOk && subject1 == subject2)
                    {
                        // The inner variables are appended to the outer list in place.
                        vars1.addAll(vars2);
                        expression.setSatisfiesExpression(satisfiesExpr);
                        exprChanged();
                    }
                }
            }

            // If satisfiesExpr is no VarName move the expr to a Let variable.
            if (tom_is_fun_sym_QuantifiedExpr(tmpTom_match1))
            {
                tom_get_slot_QuantifiedExpr_type(tmpTom_match1);
                tom_get_slot_QuantifiedExpr_variables(tmpTom_match1);
                Expression subject3 = tom_get_slot_QuantifiedExpr_satisfiesExpression(tmpTom_match1);
                // satisfies P becomes let $a := P let $b := boolean($a) return $b, which
                // moveExpression2VarDecl then moves again; when the quantified expression is its
                // parent, it becomes one more quantified variable and the satisfies clause refers
                // to it.
                if (tom_is_fun_sym_NoVarName(subject3))
                {
                    Expression satisfiesExpr = subject3;

                    boolean wrapConstraintsOk = true;
                    Expression quantifiedExpr = tmpTom_match1;
                    if (wrapConstraintsOk)
                    {
                        Expression letVar1 = tom_make_LetVar(createUniqueName(vng), satisfiesExpr);
                        Expression letVar2 = tom_make_LetVar(createUniqueName(vng), tom_make_FnBoolean(tom_make_DeclVarName(letVar1)));
                        satisfiesExpr = tom_make_FLWORExpr(tom_cons_list_ExpressionList(letVar1, tom_cons_list_ExpressionList(letVar2, tom_empty_list_ExpressionList())), null, null, tom_make_DeclVarName(letVar2));

                        typeExpression(satisfiesExpr);

                        ((QuantifiedExpr) quantifiedExpr).setSatisfiesExpression(satisfiesExpr);

                        expression.setSatisfiesExpression(moveExpression2VarDecl(satisfiesExpr));

                        exprChanged();
                    }
                }
            }
        }

        // Children are visited after the rewrites.
        super.visit(expression);
    }

	@Override
	public void visit(RangeExpr expression) throws XQueryException {
		// Both bounds of a range follow the binary operand rule.
		super.visit(expression);
		if (ancestorChanged) {
			return;
		}

		if (expression instanceof Expression) {
			Expression rangeMatch = (Expression) expression;

			if (rangeMatch instanceof RangeExpr) {
				{
					if (tom_is_fun_sym_RangeExpr(rangeMatch)) {
						Expression lhs = tom_get_slot_RangeExpr_leftHandSide(rangeMatch);
						tom_get_slot_RangeExpr_rightHandSide(rangeMatch);
						{
							if (tom_is_fun_sym_NoXQMSimpleExpression(lhs)) {
								boolean constraints = true;
								if (constraints) {
									moveLhs2VarDecl(expression);
								}

							}

						}

					}

				}

			}

		}

		if (expression instanceof Expression) {
			Expression rangeMatch2 = (Expression) expression;

			if (rangeMatch2 instanceof RangeExpr) {
				{
					if (tom_is_fun_sym_RangeExpr(rangeMatch2)) {
						tom_get_slot_RangeExpr_leftHandSide(rangeMatch2);
						Expression rhs = tom_get_slot_RangeExpr_rightHandSide(rangeMatch2);
						{
							if (tom_is_fun_sym_NoXQMSimpleExpression(rhs)) {
								boolean constraints = true;
								if (constraints) {
									moveRhs2VarDecl(expression);
								}

							}

						}

					}

				}

			}

		}

	}

	@Override
	public void visit(TreatExpr expression) throws XQueryException {
		// Children first; a non-simple operand of treat is then bound to a let.
		super.visit(expression);
		if (ancestorChanged) {
			return;
		}

		if (expression instanceof Expression) {
			Expression treatMatch = (Expression) expression;

			if (treatMatch instanceof TreatExpr) {
				{
					if (tom_is_fun_sym_TreatExpr(treatMatch)) {
						Expression treatOperand = tom_get_slot_TreatExpr_expression(treatMatch);
						tom_get_slot_TreatExpr_sequenceType(treatMatch);
						{
							if (tom_is_fun_sym_NoXQMSimpleExpression(treatOperand)) {
								Expression nxe = treatOperand;
								boolean constraints = true;
								if (constraints) {
									expression.setExpression(moveExpression2VarDecl(nxe));
								}

							}

						}

					}

				}

			}

		}

		if (ancestorChanged) {
			return;
		}

		// Only in a pass with no other change: treat as document-node() of fn:root($d) becomes $d
		// when the static type of $d is already a document.
		if (!hasExprChanged() && expression.getSequenceType().getItemType() != null) {
			if (expression.getSequenceType().getItemType().getExpressionKind() == Expression.DOCUMENT_TEST) {
				Expression expr = expression.getExpression();
				if (expr.getExpressionKind() == Expression.FUNCTION_CALL) {
					FunctionCall fc = (FunctionCall) expr;
					if (fc.getBuiltInFunction() == BuiltInFunctions.FN_ROOT && fc.nrOfArguments() == 1) {
						Expression arg0 = fc.getArguments().get(0);
						if (arg0.getXQTypeOrNone().isDocument()) {
							setSubstituteExpression(arg0);
							exprChanged();
						}

					}

				}

			}

		}

	}

	@Override
	public void visit(TypeswitchExpr expression) throws XQueryException {
		// The whole typeswitch is replaced before its children are visited.
		if (ancestorChanged) {
			return;
		}

		VarDecl letVar = null;
		IfExpr ifExpr = null;
		IfExpr rootIfExpr = null;

		if (expression instanceof Expression) {
			Expression switchMatch = (Expression) expression;

			if (switchMatch instanceof TypeswitchExpr) {
				{
					if (tom_is_fun_sym_TypeswitchExpr(switchMatch)) {
						tom_get_slot_TypeswitchExpr_typeswitchExpression(switchMatch);
						ExpressionList matchCaseClauses = tom_get_slot_TypeswitchExpr_caseClauses(switchMatch);
						Expression matchDefaultVarName = tom_get_slot_TypeswitchExpr_defaultVarName(switchMatch);
						Expression matchDefaultReturnExpression = tom_get_slot_TypeswitchExpr_defaultReturnExpression(switchMatch);
						ExpressionList caseClauses = matchCaseClauses;
						Expression defaultVarName = matchDefaultVarName;
						Expression defaultReturnExpression = matchDefaultReturnExpression;
						{
							boolean constraints = true;
							if (constraints) {
								Expression twExpr = expression.getTypeswitchExpression();
								VarName twExprAsVarName = (twExpr.getExpressionKind() == Expression.VAR_NAME ? (VarName) twExpr : null);
								// typeswitch ($x) case $a as element() return R1 default $d return
								// R0 becomes let $t := $x return if ($t instance of element())
								// then (let $i := $t treat as element() return R1) else R0, with
								// $a and $x renamed to $i in R1 and $d renamed to $t in R0.
								letVar = (VarDecl) tom_make_LetVar(createUniqueName(vng), twExpr);
								if (caseClauses instanceof ExpressionList) {
									ExpressionList caseList = caseClauses;
									if (tom_is_fun_sym_ExpressionList(caseList)) {
										ExpressionList listHead = caseList;
										ExpressionList listBegin = listHead;
										for (ExpressionList listEnd = listHead; !tom_is_empty_ExpressionList_jtExpressionList(listEnd); listEnd = tom_get_tail_ExpressionList_jtExpressionList(listEnd)) {
											listHead = listEnd;
											Expression caseClause = tom_get_head_ExpressionList_jtExpressionList(listHead);
											listHead = tom_get_tail_ExpressionList_jtExpressionList(listHead);
											if (tom_is_fun_sym_CaseClause(caseClause)) {
												Expression caseVarName = tom_get_slot_CaseClause_varName(caseClause);
												Expression caseSequenceType = tom_get_slot_CaseClause_sequenceType(caseClause);
												Expression caseReturnExpression = tom_get_slot_CaseClause_returnExpression(caseClause);
												Expression varName = caseVarName;
												Expression sequenceType = caseSequenceType;
												Expression returnExpression = caseReturnExpression;
												{
													boolean constraints2 = true;
													if (constraints2) {
														Expression instanceOf = tom_make_InstanceofExpr(letVar.createVarName(), sequenceType);
														// The treat gets a cloned sequence type, so the
														// instance of and the treat do not share one node.
														Expression treatAs = tom_make_TreatExpr(letVar.createVarName(), (sequenceType).cloneExpression());
														VarDecl ifLet = (VarDecl) tom_make_LetVar(createUniqueName(vng), treatAs);
														FLWORExpr ifFlwor = createFLWORExpr(ifLet, returnExpression);
														if (varName != null) {
															// References to the case variable in the case's
															// return now point at the treated let variable.
															svv.substituteVarName(returnExpression, ((VarName) varName).getName(), ifLet);
														}

														if (twExprAsVarName != null) {
															// When the operand is a variable, its references
															// inside the case return also read the treated
															// value.
															svv.substituteVarName(returnExpression, twExprAsVarName.getName(), ifLet);
														}

														IfExpr prevIfExpr = ifExpr;
														// The else branch is dummyExpr until the next case
														// or the default fills it in.
														ifExpr = (IfExpr) tom_make_IfExpr(instanceOf, ifFlwor, dummyExpr);
														if (prevIfExpr == null) {
															rootIfExpr = ifExpr;
														}
														 else {
															// Each later case becomes the else of the previous
															// one, keeping the case order.
															prevIfExpr.setElseExpression(ifExpr);
														}

													}

												}

											}

										}

										listHead = listBegin;
									}

								}

								if (defaultVarName != null) {
									// The default variable is renamed to the let bound to the
									// operand, since no treat applies there.
									svv.substituteVarName(defaultReturnExpression, ((VarName) defaultVarName).getName(), letVar);
								}

								// ifExpr is the last case's if; the typeswitch grammar requires at
								// least one case clause, so it is set by now.
								ifExpr.setElseExpression(defaultReturnExpression);
							}

						}

					}

				}

			}

		}

		assert letVar != null;
		Expression flwor = tom_make_FLWORExpr(tom_cons_list_ExpressionList(letVar, tom_empty_list_ExpressionList()), null, null, rootIfExpr);
		typeExpression(flwor);
		setSubstituteExpression(flwor);
		exprChanged();
	}

	@Override
	public void visit(UnaryExpr expression) throws XQueryException {
		super.visit(expression);
		if (ancestorChanged) {
			return;
		}

		if (expression instanceof Expression) {
			Expression unaryMatch = (Expression) expression;

			if (unaryMatch instanceof UnaryExpr) {
				{
					if (tom_is_fun_sym_UnaryExpr(unaryMatch)) {
						tom_get_slot_UnaryExpr_operator(unaryMatch);
						Expression operand = tom_get_slot_UnaryExpr_expression(unaryMatch);
						{
							if (tom_is_fun_sym_NoXQMSimpleExpression(operand)) {
								Expression nxe = operand;
								boolean constraints = true;
								if (constraints) {
									expression.setExpression(moveExpression2VarDecl(nxe));
								}

							}

						}

					}

				}

			}

		}

	}

	@Override
	public void visit(UnionExpr expression) throws XQueryException {
		super.visit(expression);
		if (ancestorChanged) {
			return;
		}

		if (expression instanceof Expression) {
			Expression unionMatch = (Expression) expression;

			if (unionMatch instanceof UnionExpr) {
				{
					if (tom_is_fun_sym_UnionExpr(unionMatch)) {
						Expression lhs = tom_get_slot_UnionExpr_leftHandSide(unionMatch);
						tom_get_slot_UnionExpr_rightHandSide(unionMatch);
						{
							if (tom_is_fun_sym_NoXQMSimpleExpression(lhs)) {
								boolean constraints = true;
								if (constraints) {
									moveLhs2VarDecl(expression);
								}

							}

						}

					}

				}

			}

		}

		if (expression instanceof Expression) {
			Expression unionMatch2 = (Expression) expression;

			if (unionMatch2 instanceof UnionExpr) {
				{
					if (tom_is_fun_sym_UnionExpr(unionMatch2)) {
						tom_get_slot_UnionExpr_leftHandSide(unionMatch2);
						Expression rhs = tom_get_slot_UnionExpr_rightHandSide(unionMatch2);
						{
							if (tom_is_fun_sym_NoXQMSimpleExpression(rhs)) {
								boolean constraints = true;
								if (constraints) {
									moveRhs2VarDecl(expression);
								}

							}

						}

					}

				}

			}

		}

	}

	@Override
	public void visit(VarName expression) throws XQueryException {
		VarDecl varDecl = expression.getVariableDeclaration();
		Expression parent = expression.getParent();

		// A reference is replaced by its declaration's value when the declaration is a plain,
		// untyped, non-external, non-parameter let or prolog variable bound to a literal or,
		// outside a path, to a literal sequence, and the parent is one that can hold such a
		// constant.
		if (!ancestorChanged) {
			// Substitute local variables which can be substituted
			if ((varDecl.getType() == VarDecl.LET || varDecl.getType() == VarDecl.PROLOG) && !varDecl.isExternal() && !varDecl.isParam() && !varDecl.hasTypeDeclaration() && (varDecl.getExpression().getExpressionKind() == Expression.LITERAL
					|| (!NormalizeUtil.isParentPathExpr(expression) && ExprUtil.isLiteralOrSequenceOfLiterals(varDecl.getExpression())))
					&& ((parent != null && (ExprUtil.isFnDoc(parent) || ExprUtil.isFileCollection(parent)) && (varDecl.getExpression().getExpressionKind() == Expression.LITERAL)) || isXQMSimpleExpression(parent) || NormalizeUtil.isParentExpr(expression) || NormalizeUtil.isParentIfExpr(expression) || NormalizeUtil.isParentFilterExpr(expression))
					&& ((!ExprUtil.isFnPut(parent) && !ExprUtil.isEllefenSerialize(parent)) || varDecl.getExpression().getExpressionKind() == Expression.LITERAL)) {
				// Example: let $n := 5 ... $n + 1 becomes 5 + 1; each reference gets its own
				// clone, and the declaration loses this reference.
				setSubstituteExpression(((varDecl.getExpression()).cloneExpression()));
				varDecl.removeReference(expression);
				exprChanged();
				return;
			}

		}

		// References that stay to non-external prolog variables record the declaration; this runs
		// even while ancestorChanged is set.
		if (varDecl.isProlog() && !varDecl.isExternal()) {
			if (referencedDeclarations == EmptySet) {
				referencedDeclarations = new LinkedHashSet();
			}

			referencedDeclarations.add(varDecl);
		}

		super.visit(expression);
		// Names are recorded by local part only, so two variables with one local name in different
		// namespaces count as one; the set must exist, which restoreDefaults ensures.
		allUsedVariables.add(expression.getName().getLocalPart());
	}

	@Override
	public void visit(WindowClause expression) throws XQueryException {
		// Children first; the window's binding expression stays only as a variable reference that
		// is not an external node variable.
		super.visit(expression);
		Expression child = expression.getExpression();
		if (child.getExpressionKind() != Expression.VAR_NAME || ExprUtil.isExtVarNodeType(child)) {
			expression.setExpression(moveExpression2VarDecl(child));
		}

	}

	@Override
	protected void subVisit(DirElemConstructor expression) throws XQueryException {
		// Children are normalized before the constructor's own attributes and content.
		super.subVisit(expression);
		normalizeDirElemConstructor(expression);
	}

	@Override
	protected void subVisit(CompElemConstructor expression) throws XQueryException {
		// The computed element's name and content are checked after its children.
		super.subVisit(expression);
		normalizeCompElemConstructor(expression);
	}

	@Override
	protected void subVisit(CompAttrConstructor expression) throws XQueryException {
		// The computed attribute's name and value are checked after its children.
		super.subVisit(expression);
		normalizeCompAttrConstructor(expression);
	}

	@Override
	public void visit(CompTextConstructor expression) throws XQueryException {
		// Text content must end up as a variable or a literal.
		super.visit(expression);
		if (ancestorChanged) return;
		expression.setExpression(moveConstructorContent(expression.getExpression()));
	}

	@Override
	public void visit(CompCommentConstructor expression) throws XQueryException {
		// Comment content must end up as a variable or a literal.
		super.visit(expression);
		if (ancestorChanged) return;
		expression.setExpression(moveConstructorContent(expression.getExpression()));
	}

	@Override
	public void visit(CompPIConstructor expression) throws XQueryException {
		// Target and characters of a processing instruction each end up as a variable or a
		// literal.
		super.visit(expression);
		if (ancestorChanged) return;
		// A target written as a name stays as it is.
		if (expression.getPITarget().getExpressionKind() != Expression.COMP_NCNAME) {
			expression.setPITarget(moveConstructorContent(expression.getPITarget()));
		}
		expression.setCharacters(moveConstructorContent(expression.getCharacters()));
	}

	/**
	 * Constructor content that is not a variable or a literal is moved into a let variable, as
	 * the node builder takes only these.
	 */
	private Expression moveConstructorContent(Expression content) throws XQueryException {
		// Null content passes through unchanged.
		return content == null || isXQMConstructorContent(content) ? content : moveExpression2VarDecl(content);
	}

	@Override
	public void visit(InsertExpr expression) throws XQueryException {
		// Source and target of an insert must be variable references; anything else, a literal
		// included, is moved into a let.
		super.visit(expression);
		Expression sourceExpression = expression.getSourceExpression();
		if (sourceExpression.getExpressionKind() != Expression.VAR_NAME) {
			expression.setSourceExpression(moveExpression2VarDecl(sourceExpression));
		}

		Expression targetExpression = expression.getTargetExpression();
		if (targetExpression.getExpressionKind() != Expression.VAR_NAME) {
			expression.setTargetExpression(moveExpression2VarDecl(targetExpression));
		}

	}

	@Override
	public void visit(DeleteExpr expression) throws XQueryException {
		// The delete target follows the same rule.
		super.visit(expression);
		Expression targetExpression = expression.getTargetExpression();
		if (targetExpression.getExpressionKind() != Expression.VAR_NAME) {
			expression.setTargetExpression(moveExpression2VarDecl(targetExpression));
		}

	}

	@Override
	public void visit(ReplaceExpr expression) throws XQueryException {
		// Replace moves its target and its new value under the same rule.
		super.visit(expression);
		Expression targetExpression = expression.getTargetExpression();
		if (targetExpression.getExpressionKind() != Expression.VAR_NAME) {
			expression.setTargetExpression(moveExpression2VarDecl(targetExpression));
		}

		Expression newValueExpression = expression.getNewValueExpression();
		if (newValueExpression.getExpressionKind() != Expression.VAR_NAME) {
			expression.setNewValueExpression(moveExpression2VarDecl(newValueExpression));
		}

	}

	@Override
	protected void subVisit(RenameExpr expression) throws XQueryException {
		// Rename moves its target and its new name, after its children were visited.
		super.subVisit(expression);
		Expression targetExpression = expression.getTargetExpression();
		if (targetExpression.getExpressionKind() != Expression.VAR_NAME) {
			expression.setTargetExpression(moveExpression2VarDecl(targetExpression));
		}

		Expression newNameExpression = expression.getNewNameExpression();
		if (newNameExpression.getExpressionKind() != Expression.VAR_NAME) {
			expression.setNewNameExpression(moveExpression2VarDecl(newNameExpression));
		}

	}

	@Override
	public void fPre(Expression expression) throws XQueryException {
		if (ancestorChanged) {
			return;
		}

		if (expression.getExpressionKind() != Expression.FLWOR_EXPR) {
			Pragma pragma = expression.removeMediatorEvaluatePragma();

			if (pragma != null) {
				Expression let = tom_make_LetVar(createUniqueName(vng), expression);
				expression = tom_make_FLWORExpr(tom_cons_list_ExpressionList(let, tom_empty_list_ExpressionList()), null, null, tom_make_DeclVarName(let));
				typeExpression(expression);

				expression.setPragmas(tom_cons_list_ExpressionList(pragma, tom_empty_list_ExpressionList()));

				setSubstituteExpression(expression);
				exprChanged();
			}

		}

	}

	@Override
	public void fPost(Expression expression) throws XQueryException {
	}

	/*	Applies normalization rules to minimize expressions where needed.
	 * @ellefen.internal
	 */
	private void normalizeDirElemConstructor( DirElemConstructor dec ) throws XQueryException {
		// Attributes first, then content: character content stays, comma sequences are flattened
		// and normalized, and anything else that is not a constructor item becomes a variable
		// reference in the content list. <a>{$x + 1}</a> gets $x + 1 bound to a let, and the
		// content holds its reference.
		assert dec != null;
		if (dec.hasAttributes()) {
			ExpressionIterator iter = dec.getAttributes().iterator();
			while (iter.hasNext()) {
				Attribute attribute = (Attribute) iter.next();
				normalizeAttribute( attribute );
			}
		}
		if (dec.hasContent()) {
			ExpressionListIterator iter = dec.getContent().listIterator();
			while (iter.hasNext()) {
				Expression value = iter.next();
				// Content items that are neither constructor items nor of kind 78 are bound to
				// fresh variables, and the reference takes their place in the list. A comma
				// sequence is entered item by item.
				if (value.getExpressionKind() == Expression.EXPR) {
					normalizeConstructorSequence( (Expr) value );
				} else if (!isXQMConstructorItem( value ) && value.getExpressionKind() != Expression.ELEMENT_CHAR_CONTENT) {
					iter.set( moveExpression2VarDecl( value ) );
				}
			}
		}
	}

	private void normalizeAttribute( Attribute attribute ) throws XQueryException {
		// Attribute value parts stay only as variables, literals or character content; an enclosed
		// {count($s)} is moved.
		assert attribute != null;
		AttributeValue attributeValue = attribute.getValue();
		if (attributeValue.hasContent()) {
			ExpressionListIterator iter = attributeValue.getContent().listIterator();
			while (iter.hasNext()) {
				Expression value = iter.next();
				if (!isXQMConstructorContent( value ) && value.getExpressionKind() != Expression.ATTR_CHAR_CONTENT) {
					iter.set( moveExpression2VarDecl( value ) );
				}
			}
		}
	}

	private void normalizeCompElemConstructor( CompElemConstructor cec ) throws XQueryException {
		assert cec != null;
		{
			Expression name = cec.getName();
			// A computed element name that is not a QName, variable or literal is bound to a let.
			if (!isXQMConstructorName( name )) {
				cec.setName( moveExpression2VarDecl( cec.getName() ) );
			}
		}
		{
			Expression content = cec.getExpression();
			// A comma sequence is flattened item by item; any other content that is not a
			// constructor item is moved whole.
			if (content != null && content.getExpressionKind() == Expression.EXPR) {
				normalizeConstructorSequence( (Expr) content );
			} else {
				if (content != null && !isXQMConstructorItem( content )) {
					cec.setExpression( moveExpression2VarDecl( content ) );
				}
			}
		}
	}

	/**
	 * Moves each item of a comma sequence in constructor content that is not a constructor item
	 * into a variable. A nested sequence is normalized the same way and its items take its place,
	 * as the node builder reads one level of sequence.
	 */
	private void normalizeConstructorSequence( Expr sequence ) throws XQueryException {
		// (a, (b, c)) ends up as (a, b, c): the nested sequence is normalized first, removed, and
		// its items inserted where it was.
		ExpressionListIterator eli = sequence.getSequence().listIterator();
		while (eli.hasNext()) {
			Expression curr = eli.next();
			if (curr.getExpressionKind() == Expression.EXPR) {
				normalizeConstructorSequence( (Expr) curr );
				eli.remove();
				ExpressionIterator items = ((Expr) curr).getSequence().iterator();
				while (items.hasNext()) {
					eli.add( items.next() );
				}
			} else if (!isXQMConstructorItem( curr )) {
				// A non-item member is replaced in the sequence by its variable reference.
				eli.set( moveExpression2VarDecl( curr ) );
			}
		}
	}

	private void normalizeCompAttrConstructor( CompAttrConstructor cac ) throws XQueryException {
		assert cac != null;
		// Attribute names follow the same rule as element names.
		if (!isXQMConstructorName( cac.getName() )) {
			cac.setName( moveExpression2VarDecl( cac.getName() ) );
		}
		// The value is taken as a whole, so a sequence is moved as one.
		cac.setExpression( moveConstructorContent( cac.getExpression() ) );
	}

	// assert: predicateTruthAtomicTypes.length == predicateConstructorFunction.length
	static final String predicateTruthAtomicTypes[] = { "decimal" , "double" , "float" };
	/**
	 * Each constructor matches the type name at the same index in predicateTruthAtomicTypes.
	 */
	static final int predicateConstructorFunction[] = { BuiltInFunctions.XS_DECIMAL, BuiltInFunctions.XS_DOUBLE, BuiltInFunctions.XS_FLOAT };

	private void applyPredicateTruthValue( ExpressionList predicates ) throws XQueryException
	{
		// Rewrites predicates by their truth value type: a known single number p becomes
		// position() = p, a predicate that can never be a number stays, and one that may be a
		// number at run time becomes an if chain testing the numeric types. [2] becomes
		// [position() = 2].
		if (predicates == null) return;
		ExpressionListIterator listIter = predicates.listIterator();
		while ( listIter.hasNext() ) {
			Expression predicate = listIter.next();
			Expression newPredicate = null;

			XQType xqType = predicate.getXQType();
			// The first untyped predicate ends the rewrite, and it and those after it stay
			// unchanged.
			if (xqType == null) return; // No type information available
			int predicateTruthValueType = predicateTruthValueType( xqType );
			if (predicateTruthValueType == 1) {
				newPredicate = new ComparisonExpr( tom_make_FnPosition(), ComparisonExpr.EQ, predicate );
			}
			else if (predicateTruthValueType == 2) {
				newPredicate = null; // Keep as-is
			}
			else {
				assert predicateTruthValueType == 3;
				FLWORExpr flwor = null;
				// Create a variable if needed
				VarDecl predicateVarDecl = (predicate.getExpressionKind() == Expression.VAR_NAME) ?
					((VarName)predicate).getVariableDeclaration() : null;

				// A predicate that is not a variable is bound by a let in a new FLWOR, so the if
				// chain can refer to it by name.
				if (predicateVarDecl == null) {
					predicateVarDecl = (VarDecl) tom_make_LetVar( createUniqueName(vng),
																predicate );
					// The dummy return is replaced at the end by the variable bound to the if
					// chain.
					flwor = (FLWORExpr) tom_make_FLWORExpr( tom_cons_list_ExpressionList(predicateVarDecl, tom_empty_list_ExpressionList()),
															null,
															null,
															dummyExpr );
				}

				assert predicateVarDecl != null;

				IfExpr ifExpr = null;
				// Build a conditional expression out of the predicate cases we support:
				// if the value is an instance of one of the atomic numeric types, compare
				// position() against the value cast to that type, otherwise keep the value.
				{
					// the conditions are nested so that decimal is tested first,
					// then double, then float
					int startIx = predicateTruthAtomicTypes.length - 1;
					// Built from the last index down: float first, then double wraps it as else,
					// then decimal outermost. For $p the result is if ($p instance of decimal)
					// then position() = xs:decimal($p) else if (double test) ... else if (float
					// test) ... else $p.
					for ( int ix = startIx ; ix >= 0 ; --ix ) {
						Expression if_;
						{
							Expression itemType = tom_make_AtomicType( "ellefen-xs",
																	predicateTruthAtomicTypes[ix],
																	"http://www.w3.org/2001/XMLSchema" );
							// Occurrence indicator code used for every instance-of test in the
							// chain.
							int occurrenceIndicator = 103;
							SequenceType st = (SequenceType)
								tom_make_SequenceType( occurrenceIndicator,
														itemType );
							if_ = tom_make_InstanceofExpr( tom_make_DeclVarName( predicateVarDecl ),
														st );
						}
						Expression then_;
						{
							// Compare position() against the value cast to the atomic type
							FunctionCall xsf = StaticContext.createBuiltInFunctionCall( predicateConstructorFunction[ix],
																						tom_cons_list_ExpressionList(tom_make_DeclVarName(predicateVarDecl), tom_empty_list_ExpressionList()));
							// Ensure the ellefen-xs namespace prefix for the constructors.
							xsf.getName().setPrefix( "ellefen-xs" );

							then_ = new ComparisonExpr( tom_make_FnPosition(), ComparisonExpr.EQ, xsf );
						}
						if (ix == startIx) {
							assert ifExpr == null;
							// The innermost if falls back to the value itself, so a non-numeric
							// value is used as it is.
							ifExpr = (IfExpr) tom_make_IfExpr( if_,
																then_,
																tom_make_DeclVarName(predicateVarDecl) );
						} else {
							assert ifExpr != null;
							ifExpr = (IfExpr) tom_make_IfExpr( if_,
																then_,
																ifExpr );
						}
					}
				}
				if (flwor == null) {
					newPredicate = ifExpr;
				} else {
					// The FLWOR becomes let $p := predicate let $i := if-chain return $i.
					VarDecl ifVarDecl = (VarDecl)
						tom_make_LetVar( createUniqueName(vng),
											ifExpr );
					flwor.getVariables().add( ifVarDecl );
					flwor.setReturnExpression( tom_make_DeclVarName( ifVarDecl ) );
					newPredicate = flwor;
				}
			}
			if (newPredicate != null) {
				// Each new predicate is typed before it replaces the old one in the list.
				typeExpression( newPredicate );
				listIter.set( newPredicate );
			}
		}
	}
	/**
	 * Codes 1 and 3 both count, since a predicate that may be a number at run time can also select
	 * by context position.
	 */
	public static boolean hasPositionalPredicate( StepExpr expression ) {
		assert expression != null;
		if (expression.hasPredicates()) {
			ExpressionList predicates = expression.getPredicates();
			int nrOfPredicates = predicates.size();
			for ( int ix = 0 ; ix < nrOfPredicates ; ++ix ) {
				Expression predicate = predicates.get(ix);
				XQType type = predicate.getXQTypeOrNone();
				int predicateTruthValue = predicateTruthValueType( type );
				if (predicateTruthValue == 1 || predicateTruthValue == 3)
					return true;
			}
		}
		return false;
	}

	// Returns 1 for a numeric (positional) predicate, 2 for a boolean one
	// and 3 when this is only known at run time.
	public static int predicateTruthValueType( XQType type ) {
		// A single xs:integer gives 1, while xs:anyAtomicType gives 3 because NotAtomicNumeric
		// treats it as possibly numeric; a none or empty type counts as boolean.
		assert type != null;
		if (type.isNone() || type.isEmpty()) return 2;
		if (isAtomicNumeric(type)) return 1;
		if (type.forEachInUnion(NotAtomicNumeric.Singleton)) {
			return 2;
		}
		return 3;
	}

	private void moveLhs2VarDecl( LeftRightHandSideExpression expression ) throws XQueryException {
		assert expression != null;
		// The left side is replaced by the reference to its new let variable.
		expression.setLeftHandSide( moveExpression2VarDecl( expression.getLeftHandSide() ) );
	}

	private void moveRhs2VarDecl( LeftRightHandSideExpression expression ) throws XQueryException {
		assert expression != null;
		expression.setRightHandSide( moveExpression2VarDecl( expression.getRightHandSide() ) );
	}

	// Move an expression to a variable declaration. If the created FLWORExpr
	// is a child of the expression's original parent, the variable reference
	// becomes its return expression; otherwise the variable reference is
	// supplied as substitute expression.
	private void moveExpression2VarDeclAndSubstitute( Expression expression ) throws XQueryException {
		// Captured before the move, which may reparent the expression.
		Expression parent = expression.getParent();
		VarName varName = moveExpression2VarDecl( expression );
		// The new FLWOR sits directly under the original parent when the expression itself was
		// wrapped; its return still holds the expression and is switched to the variable.
		if (lastCreatedFLWOR != null &&
				lastCreatedFLWOR.getParent() == parent) {
			lastCreatedFLWOR.setReturnExpression( varName );
			// Re-attach the let clause expression to its declaration.
			VarDecl letClause = (VarDecl) lastCreatedFLWOR.getVariables().get(0);
			// The let clause is made the parent of its expression again, after the expression
			// served as the FLWOR's return.
			letClause.getExpression().setParent( letClause );
		} else {
			// The base setter is used because ancestorChanged is now set and the override here
			// would fail its assertion.
			super.setSubstituteExpression( varName );
		}
	}

	/** Move the given expression to a variable declaration.
	 *	This may add a new FLWORExpr or extend the variable list of an
	 * existing one. Even if the expression is a variable reference, this
	 * still moves it.
	 * Returns a reference to the new variable.
	 */
	private VarName moveExpression2VarDecl( Expression expression ) throws XQueryException {
		assert expression != null;
		// Cleared first, so callers only see a FLWOR built by this call.
		lastCreatedFLWOR = null;
		// search for a place to store the expression. Child tracks expression
		// on the first iteration.
		Expression child = expression;
		// The search climbs from the expression's parent, with child always the node directly
		// below parent.
		Expression parent = child.getParent();
		// Scoped namespaces are preserved before the expression leaves its place.
		psnv.preserveScopedNamespaces( expression, moduleStaticContext, namespaceContext );
		boolean foundPlace = false;
		while ((parent != null)) {
			// Module roots, function declarations and prolog variables end the climb without a
			// host.
			if ((parent.getExpressionKind() == Expression.MAIN_MODULE)
			|| (parent.getExpressionKind() == Expression.FUNCTION_DECL)
			|| ((parent.getExpressionKind() == Expression.VAR_DECL) && ((VarDecl)parent).isProlog())) 
				break;
			if (isXQMAlgebraExpression( parent )) {
				// we cannot create a FLWORExpr inside a Constructor
				Expression parentParent = parent.getParent();
				int parentExpressionKind = parent.getExpressionKind();
				// A sequence inside a constructor, a transform's copy variable and a window's
				// binding expression cannot host the let, so the climb goes on.
				if ((parentExpressionKind == Expression.EXPR
					&& parentParent != null
					&& isXQMConstructorItem( parentParent ))
				||
					(parentExpressionKind == Expression.TRANSFORM_EXPR
						&& NormalizeUtil.isVariableFromTransformExpr( (TransformExpr) parent, child))
				||
					(parentExpressionKind == Expression.WINDOW_CLAUSE && 
						NormalizeUtil.isExpressionChild( (WindowClause) parent, child))) {
					// keep searching upwards
				} else {
					foundPlace = true;
					break;
				}
			}
			child = parent;
			parent = parent.getParent();
		}
		assert (!foundPlace) || (parent != null);
		assert child != null;

		// The new let binds the original expression, whose parent link may change during typing
		// and is restored below.
		VarDecl varDecl = new VarDecl( VarDecl.LET,
											createUniqueName( vng ),
											expression );
		// Type the declaration, so references to it get their type.
		typeExpression( varDecl );

		Expression exprToType = null;
		if (foundPlace) {
			boolean foundChildInParent = false;
			// The expression can be bound to variable right before
			int parentKind = parent.getExpressionKind();
			// In a FLWOR, a child that is the where, order by or return gets the let appended
			// after all clauses, and a child that is a clause gets it inserted just before,
			// keeping earlier variables in scope. Moving the if out of for $b in $a + (if ($c)
			// then 1 else 2) inserts let $v := if ... before that for clause.
			if (parentKind==Expression.FLWOR_EXPR) {
				FLWORExpr parentFLWOR = (FLWORExpr) parent;
				if ( (parentFLWOR.hasWhereClause() && parentFLWOR.getWhereClause() == child) ||
						(parentFLWOR.hasOrderByClause() && parentFLWOR.getOrderByClause() == child) ||
						(parentFLWOR.getReturnExpression() == child) ) {
					parentFLWOR.getVariables().add( varDecl );
					foundChildInParent = true;
				}
				else {
					ExpressionList variables = parentFLWOR.getVariables();
					int ix = variables.indexOf( child );
					assert ix != -1;
					variables.add( ix, varDecl );
					foundChildInParent = true;
				}
			}
			else if (parentKind == Expression.QUANTIFIED_EXPR) {
				QuantifiedExpr qExpr = (QuantifiedExpr) parent;
				ExpressionList variables = qExpr.getVariables();
				// In the satisfies clause the binding becomes one more quantified variable; in a
				// binding clause, that clause's expression is wrapped as let $v := E return
				// original.
				if (qExpr.getSatisfiesExpression() == child) {
					varDecl.setType( VarDecl.QUANTIFIED );
					variables.add( varDecl );
					foundChildInParent = true;
				}
				else {
					assert variables.indexOf( child ) != -1;
					assert child.getExpressionKind() == Expression.VAR_DECL;
					VarDecl qVar = (VarDecl) child;
					// Create a new FLWOR expression.
					// the original sub-expression is the return expression
					lastCreatedFLWOR = createFLWORExpr( varDecl, qVar.getExpression() );
					qVar.setExpression( lastCreatedFLWOR );
					foundChildInParent = true;
					exprToType = lastCreatedFLWOR;
				}
			}
			else {
				// The expression is wrapped into a FLWOR expression replacing
				// it in the parent.
				FLWORExpr newFLWORExpr = createFLWORExpr( varDecl, child );
				switch (parentKind) {
				case Expression.EXPR: {
					ExpressionList sequence = ((Expr) parent).getSequence();
					int ix = sequence.indexOf( child );
					assert ix != -1;
					sequence.set( ix, newFLWORExpr );
					foundChildInParent = true;	// Failure to set expression in parent will lead to assert failure
				} break;
				case Expression.PATH_EXPR: {
					ExpressionList steps = ((PathExpr) parent).getSteps();
					int stepIx = steps.indexOf( child );
					assert stepIx != -1;
					steps.set( stepIx, newFLWORExpr );
					foundChildInParent = true;	// Failure to set expression in parent will lead to assert failure
				} break;
				case Expression.IF_EXPR: {
					IfExpr ifExpr = (IfExpr) parent;
					if (ifExpr.getIfExpression() == child) {
						ifExpr.setIfExpression( newFLWORExpr );
					} else if (ifExpr.getThenExpression() == child) {
						ifExpr.setThenExpression( newFLWORExpr );
					} else {
						assert ifExpr.getElseExpression() == child;
						ifExpr.setElseExpression( newFLWORExpr );
					}
					foundChildInParent = true;	// Failure to set expression in parent will lead to assert failure
				} break;
				case Expression.TRANSFORM_EXPR: {
					TransformExpr transformExpr = (TransformExpr) parent;
					if (transformExpr.getModifyExpression() == child) {
						transformExpr.setModifyExpression( newFLWORExpr );
					} else {
						assert transformExpr.getReturnExpression() == child;
						transformExpr.setReturnExpression( newFLWORExpr );
					}
					foundChildInParent = true;	// Failure to set expression in parent will lead to assert failure
				} break;
				case Expression.WINDOW_CLAUSE: {
					WindowClause windowClause = (WindowClause) parent;
					assert windowClause.getExpression() != child;
					if (windowClause.getStartCondition() == child) {
						windowClause.setStartCondition( newFLWORExpr );
					} else {
						assert windowClause.hasEndCondition() && windowClause.getEndCondition() == child;
						windowClause.setEndCondition( newFLWORExpr );
	                }
	                foundChildInParent = true;  // failure to set expression in parent will lead to assert failure
				} break;
                default: {
					// Unimplemented moving expression from parent
					assert false : "Unimplemented move to (" + parent.getExpressionName() + ").";
				} break;
				}
				lastCreatedFLWOR = newFLWORExpr;
				exprToType = lastCreatedFLWOR;
			}
			assert foundChildInParent;
		} else {
			// With no algebra ancestor, the child just under the root, or the root itself, is
			// wrapped in the new FLWOR.
			FLWORExpr rootFLWORExpr = createFLWORExpr( varDecl, child );
			if (parent != null) {
				switch (parent.getExpressionKind()) {
				case Expression.FUNCTION_DECL:
					((FunctionDecl) parent).setBody(rootFLWORExpr);
					break;
				case Expression.MAIN_MODULE:
					((MainModule) parent).setQueryBody(rootFLWORExpr);
					break;
				case Expression.VAR_DECL: {
					assert ((VarDecl) parent).isProlog();
					((VarDecl) parent).setExpression( rootFLWORExpr );
				} break;
				default:
				// Unsupported root expression
					assert false : "Unsupported expression root " + parent.getExpressionName();
				}
			} else {
				// No parent. Declare the new root
				overrideRootExpr( rootFLWORExpr );
			}
			lastCreatedFLWOR = rootFLWORExpr;
			exprToType = lastCreatedFLWOR;
		}
		if (exprToType != null) {
			// Typing can change the expression's parent link, so it is saved and restored around
			// the call.
			Expression savedParent = expression.getParent();
			// Type using the initial parent (search target)
			typeExpression( exprToType );
			// Re-attach the parent pointer
			expression.setParent( savedParent );
		}
		exprChanged();
		// From here on the current node's ancestors are no longer what the walk expects, so the
		// remaining visits of this pass stop early.
		ancestorChanged = true;

		// Each call returns a new reference node for the same declaration.
		VarName returnVarName = varDecl.createVarName();
		// Type the return variable
		typeExpression( returnVarName );
		return returnVarName;
	}

	// The type visitor recurses and fills in existing type on-the-fly.
	// Because we are done generating new expressions, we'll use this to add
	// type information to them.
	void typeExpression( Expression expression ) throws XQueryException {
		assert expression != null;
		// Without a type visitor, new nodes stay untyped.
		if (typeVisitor == null) return;
		typeExpression( expression, false );
	}

	// This method allows for optimization if part of the tree is type-complete
	void typeExpression( Expression expression, boolean full ) throws XQueryException {
		assert expression != null;
		if (typeVisitor == null) return;
		if (full) {
			// Full typing walks everything again, as needed after substitutions inside already
			// typed subtrees.
			typeVisitor.typeExpression( expression );
			assert typeVisitor == null || ContextFactory.CheckXQType.checkXQType( expression );
		} else {
			// Partial typing stops at already typed subtrees, and the flag is reset afterwards so
			// a later full typing is not cut short.
			typeVisitor.setStopIfTypedFlag( true );
			typeVisitor.typeExpression( expression );
			typeVisitor.setStopIfTypedFlag( false );
			assert typeVisitor == null || ContextFactory.CheckXQType.checkXQType( expression );
		}
	}

	private FLWORExpr createFLWORExpr( VarDecl variable, Expression returnExpression ) {
		// A single for or let clause with no where or order by.
		assert variable != null && (variable.isFor() || variable.isLet());
		assert returnExpression != null;
		return (FLWORExpr) tom_make_FLWORExpr( tom_cons_list_ExpressionList(variable, tom_empty_list_ExpressionList()),
												null,
												null,
												returnExpression );
	}

	static QName createUniqueName( VarNameGenerator vng ) {
		// No prefix and no namespace, only the local name from the generator.
		return new QName( null, vng.newVarName(), null );
	}

	/** Returns, whether the expression depends on the context position.
	 * @param list the expression list
	 * @return true if any of the expresions depend(s) on the context position
	 * @throws XQueryException if an error occurs
	 */
	private static boolean dependsOnContextPosition( ExpressionList list ) throws XQueryException {
		assert list != null;
		// Stops at the first expression that depends on the context position.
		ExpressionIterator iter = list.iterator();
		while ( iter.hasNext() ) {
			if (dependsOnContextPosition( iter.next() )) return true;
		}
		return false;
	}

	/** Returns, whether the expression depends on the context position.
	 * @param expression the expression to test its context position dependency
	 * @return true if the expressions depends on the context position
	 * @throws XQueryException if an error occurs
	 */
	private static boolean dependsOnContextPosition( Expression expression ) throws XQueryException {
		assert expression != null;
		// A fresh visitor each call, so the flag starts false.
		DependsOnContextPositionVisitor visitor = new DependsOnContextPositionVisitor();
		expression.accept( visitor );
		return visitor.dependsOnContextPosition;
	}

	// Flags calls to the built-in functions that depend on the context position.
	private static class DependsOnContextPositionVisitor extends AllExpressionVisitor {
		boolean dependsOnContextPosition = false;
		DependsOnContextPositionVisitor () { }
		public void visit( FunctionCall expression ) throws XQueryException {
			switch (expression.getBuiltInFunction()) {
			case BuiltInFunctions.FN_LAST:
			case BuiltInFunctions.FN_POSITION:
				dependsOnContextPosition = true;
				break;
			default: // OK to visit this function call
				break;
			}
			// Arguments are still visited, so position() nested in another call's arguments is
			// found.
			super.visit( expression );
		}

		public void visit( PathExpr expression ) throws XQueryException {
			// Only the first step is evaluated in the outer context.
			expression.getSteps().get(0).accept( this );
		}

		public void visit( AxisStep expression ) throws XQueryException {
			expression.getNodeTest().accept( this );
		}

		public void visit( FilterExpr expression ) throws XQueryException {
			expression.getExpression().accept( this );
		}
	}

}
