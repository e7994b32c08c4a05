package com.qualabex.xquery.mediator.normalize;

import com.qualabex.xquery.Constants;
import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.ExpressionListIterator;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.InstanceofExpr;
import com.qualabex.xquery.expr.IntersectExceptExpr;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.MultiplicativeExpr;
import com.qualabex.xquery.expr.OrExpr;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QuantifiedExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.algebra.ExprUtil;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Rewrites expressions so that operands of function calls and of several operators are simple
 * expressions or variable references, moving other subexpressions into let variables. It also
 * collects the function declarations that are still called after inlining.
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor
        implements AllExpressionVisitor.Functor
{
    /**
     * Identity sentinel for referencedDeclarations. Before the first add, this shared immutable
     * set is swapped for a new LinkedHashSet, because adding to the shared set itself would throw.
     */
    private static final Set EmptySet = Collections.EMPTY_SET;

    private final VarNameGenerator vng;
    /**
     * When set, the visit methods return without rewriting.
     */
    private boolean ancestorChanged = false;

    private NormalizeInlining inliner;

    protected ModuleStaticContext moduleStaticContext;

    private Set referencedDeclarations;

    @Override
    protected void subVisit(FunctionCall expression) throws XQueryException
    {
        // Children are normalized first, so the arguments are already rewritten when the checks
        // below run.
        super.subVisit(expression);

        // Once an ancestor has been rewritten in this pass, no further rewrite is attempted here.
        if (this.ancestorChanged)
        {
            return;
        }

        // File collection calls whose parent is not a clause list (kind 70)
        // are moved as a whole into a let variable.
        if (expression.isFileCollection() && expression.getParent() != null &&
                expression.getParent().getExpressionKind() != 70)
        {
            moveExpression2VarDeclAndSubstitute(expression);
            return;
        }

        // fn:root calls may be replaced by a variable reference
        if (expression.getBuiltInFunction() == 50161)
        {
            VarName varName = NormalizeUtil.getSubstituteFnRoot(expression);

            if (varName != null)
            {
                setSubstituteExpression(varName);
                exprChanged();
                return;
            }
        }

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

                    Expression inlinedExpr = this.inliner.inline(expression);

                    // The inliner returns the same instance when it does not inline, so an
                    // identity comparison is what tells the two outcomes apart.
                    if (inlinedExpr != expression)
                    {
                        setSubstituteExpression(inlinedExpr);
                        exprChanged();
                        return;
                    } else
                    {
                        if (this.referencedDeclarations == EmptySet)
                        {
                            this.referencedDeclarations = new LinkedHashSet();
                        }

                        // Because LinkedHashSet ignores duplicates, repeated calls to one function
                        // record its declaration once, in first-seen order.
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
                if (isXQMSQLUpdateFunction(expression))
                {
                    // Arguments that are neither literals nor variable references (kind 71)
                    // are moved into let variables.
                    ExpressionListIterator eli = expression.getArguments().listIterator();
                    while (eli.hasNext())
                    {
                        Expression e = eli.next();
                        // External variable references are kept as arguments here, unlike in the
                        // general branch below.
                        if (!ExprUtil.isLiteralOrSequenceOfLiterals(e) &&
                                e.getExpressionKind() != 71)
                        {
                            // The argument is replaced in place by the reference that
                            // moveExpression2VarDecl returns.
                            eli.set(moveExpression2VarDecl(e));
                        }
                    }
                } else
                {
                    ExpressionListIterator eli = expression.getArguments().listIterator();
                    while (eli.hasNext())
                    {
                        Expression e = eli.next();
                        // Unlike the SQL update branch, variable references are also moved here
                        // when they refer to an external variable of node type. The cast to
                        // VarName is reached only when the kind is 71, because of the
                        // short-circuit.
                        if (!ExprUtil.isLiteralOrSequenceOfLiterals(e) &&
                                (e.getExpressionKind() != 71 ||
                                        (((VarName) e).getVariableDeclaration().isExternal() &&
                                                e.getXQTypeOrNone().isNode())))
                        {
                            eli.set(moveExpression2VarDecl(e));
                        }
                    }
                }
            }

            if (this.ancestorChanged)
            {
                return;
            }

            Expression parent = expression.getParent();
            if (null == parent)
            {
                // With no parent, the call is wrapped as "let $x := call return $x" so that it
                // ends up inside a clause list.
                VarDecl letDecl = (VarDecl) tom_make_LetVar(createUniqueName(vng), expression);
                FLWORExpr flwor = createFLWORExpr(letDecl, tom_make_DeclVarName(letDecl));
                // Typed before substitution so that the new nodes carry types.
                typeExpression(flwor);
                setSubstituteExpression(flwor);
                exprChanged();
                return;
            } else if (parent.getExpressionKind() != 70)
            {
                moveExpression2VarDeclAndSubstitute(expression);
            }
        }
        // builtin or isXQMInputFunction && ! isXQMSQLUpdateFunction
        else
        {
            int bi = expression.getBuiltInFunction();

            // fn:QName with a string literal argument is rewritten to a call
            // that takes the resolved namespace URI and the QName.
            if ((bi == 50042) &&
                    Literal.isStringLiteral(expression.getArguments().get(0)) &&
                    !this.isSubstitutionRegistered())
            {
                Literal paramQName = (Literal) expression.getArguments().get(0);

                String prefix = paramQName.getCharacters();
                // Example: "x:item" gives prefix "x"; "item" has no colon and gives null, which
                // selects the default element namespace.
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
                    // An out-of-scope prefix is expected to be predefined or reserved. With
                    // assertions disabled, the lookup still falls through to the module static
                    // context.
                    assert Constants.isPredefinedPrefix(prefix) || Constants.isReservedPrefix(prefix);

                    // check static prolog and predefined prefixes
                    uri = moduleStaticContext.getNamespaceURI(prefix);
                }

                // A missing namespace becomes the empty string, so the first argument is always a
                // string literal.
                uri = uri == null ? "" : uri;
                Literal paramURI = new Literal(1703, uri);
                paramURI.setXQType(XQType.createXsString());
                // Argument order is the namespace URI first, then the original QName literal.
                ExpressionList arguments = DefaultExpressionList.create(paramURI, paramQName);
                FunctionCall fnQName = tomCreateBuiltInFunctionCall(50079, arguments);

                typeExpression(fnQName);
                setSubstituteExpression(fnQName);
                exprChanged();
                return;
            }

            if (expression.hasArguments())
            {
                if (isXQMInputFunction(expression))
                {
                    ExpressionListIterator eli = expression.getArguments().listIterator();
                    while (eli.hasNext())
                    {
                        Expression e = eli.next();
                        // Whether an argument may stay depends on the built-in function id bi as
                        // well as on the argument itself.
                        if (!isXQMInputFunctionArgument(bi, e))
                        {
                            eli.set(moveExpression2VarDecl(e));
                        }
                    }
                } else if (ExprUtil.isFnPut(expression) ||
                        ExprUtil.isEllefenSerialize(expression))
                {
                    // Outside a clause list the whole call is moved into a let variable.
                    if (expression.getParent() != null && expression.getParent().getExpressionKind() != 70)
                    {
                        // Returns before the arguments are touched, since the call as a whole is
                        // moved.
                        moveExpression2VarDeclAndSubstitute(expression);
                        return;
                    }

                    // Arguments other than variable references (71) and kind 79
                    // are moved into let variables.
                    ExpressionListIterator eli = expression.getArguments().listIterator();
                    while (eli.hasNext())
                    {
                        Expression e = eli.next();
                        // Only kinds 71 and 79 stay as direct arguments.
                        if (e.getExpressionKind() != 71 && e.getExpressionKind() != 79)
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
                        if (!isXQMSimpleExpression(e))
                        {
                            eli.set(moveExpression2VarDecl(e));
                        }
                    }
                }
            }

            // An id of -1 is asserted to be a native function; its first declaration is recorded
            // like a user-defined one.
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
        // Unlike the other operators, this check runs before the children are visited.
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
                        // Produces "let $v := cond return if ($v) then ... else ...". The whole
                        // if-expression becomes the FLWOR's return expression.
                        VarDecl let = (VarDecl) tom_make_LetVar(createUniqueName(vng), nonXqmExpr);
                        Expression flwor = tom_make_FLWORExpr(tom_cons_list_ExpressionList(let, tom_empty_list_ExpressionList()), null, null, expression);

                        typeExpression(flwor);

                        // The condition is replaced only after the FLWOR exists, and it is typed
                        // separately because it is a new node.
                        expression.setIfExpression(let.createVarName());

                        typeExpression(expression.getIfExpression());

                        setSubstituteExpression(flwor);
                        exprChanged();
                        return;
                    }
                }
            }
        }

        // Children are visited only when no rewrite happened; otherwise the substituted FLWOR is
        // handled on a later visit.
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
                        expression.setExpression(moveExpression2VarDecl(nonXqmExpr));
                    }
                }
            }
        }
    }

    @Override
    public void visit(IntersectExceptExpr expression) throws XQueryException
    {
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
                        // Assumes the OrderSpec's parent is the order-by clause and that clause's
                        // parent is the FLWOR; any other shape throws ClassCastException.
                        FLWORExpr flwor = (FLWORExpr) (expression.getParent()).getParent();
                        ExpressionList variables = flwor.getVariables();
                        VarDecl let = (VarDecl) tom_make_LetVar(createUniqueName(vng), nonVarName);
                        typeExpression(let);
                        // The let is appended after all existing clauses, so the moved key can
                        // still see every variable the FLWOR binds.
                        variables.add(let);
                        expression.setExpression(let.createVarName());
                        typeExpression(expression.getExpression());

                        // Nothing is substituted here: the OrderSpec is changed in place, and only
                        // the change flag is raised.
                        exprChanged();
                    }
                }
            }
        }
    }

    @Override
    public void visit(OrExpr expression) throws XQueryException
    {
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
        if (this.ancestorChanged)
        {
            return;
        }

        // A path always has at least one step.
        assert expression.getSteps().size() > 0;
        if (expression.getSteps().size() == 1)
        {
            // Removing the step detaches it from the path before it takes the path's place.
            setSubstituteExpression(expression.getSteps().remove(0));
            exprChanged();
            return;
        }

        Expression normalizedPexpr = normalizePathExpression(expression);

        // Null means normalization changed nothing, and the default visit handles the children.
        if (normalizedPexpr != null)
        {
            setSubstituteExpression(normalizedPexpr);
            exprChanged();
        } else
        {
            super.visit(expression);
        }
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
                    // Merging only happens for the same quantifier kind. Two nested "some" or two
                    // nested "every" flatten without changing meaning; a "some" inside an "every"
                    // does not.
                    if (mergeConstraintsOk && subject1 == subject2)
                    {
                        // Inner variables are appended after the outer ones, so inner binding
                        // expressions can still refer to outer variables.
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
                if (tom_is_fun_sym_NoVarName(subject3))
                {
                    Expression satisfiesExpr = subject3;

                    boolean wrapConstraintsOk = true;
                    Expression quantifiedExpr = tmpTom_match1;
                    if (wrapConstraintsOk)
                    {
                        Expression letVar1 = tom_make_LetVar(createUniqueName(vng), satisfiesExpr);
                        Expression letVar2 = tom_make_LetVar(createUniqueName(vng), tom_make_FnBoolean(tom_make_DeclVarName(letVar1)));
                        // The satisfies expression becomes "let $a := E, $b := fn:boolean($a)
                        // return $b", so its value is always a single boolean bound to a variable.
                        satisfiesExpr = tom_make_FLWORExpr(tom_cons_list_ExpressionList(letVar1, tom_cons_list_ExpressionList(letVar2, tom_empty_list_ExpressionList())), null, null, tom_make_DeclVarName(letVar2));

                        typeExpression(satisfiesExpr);

                        ((QuantifiedExpr) quantifiedExpr).setSatisfiesExpression(satisfiesExpr);

                        // The wrapped FLWOR is then moved out into a let variable, and satisfies
                        // is left as a reference to it.
                        expression.setSatisfiesExpression(moveExpression2VarDecl(satisfiesExpr));

                        exprChanged();
                    }
                }
            }
        }

        // Runs after both rewrites, so the merged variables and the new satisfies expression are
        // visited too.
        super.visit(expression);
    }

}
