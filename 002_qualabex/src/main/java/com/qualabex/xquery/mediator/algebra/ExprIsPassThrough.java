/*
 * Decides whether a user-defined XQuery function is pass-through: its body yields at most one
 * atomic value and is built only from expression kinds the visitor accepts. The public
 * isPassThrough first checks the body's static type, then runs a fresh ExprIsPassThroughVisitor
 * over the body; any rejected expression throws the shared AbortException, which ends the walk and
 * yields false. On success the visitor records a PassThroughInfo in the caller's map, and the
 * public method may remove it again if the configured SQL adapter does not support the body's SQL
 * adapter extensions. The map passed in must not already hold the declaration.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.config.SqlAdapterConfig;
import com.qualabex.xquery.expr.AbortException;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.CaseClause;
import com.qualabex.xquery.expr.CastExpr;
import com.qualabex.xquery.expr.CastableExpr;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompCommentConstructor;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompNCName;
import com.qualabex.xquery.expr.CompPIConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.ConstructionDecl;
import com.qualabex.xquery.expr.ContextItemExpr;
import com.qualabex.xquery.expr.DeleteExpr;
import com.qualabex.xquery.expr.DirCommentConstructor;
import com.qualabex.xquery.expr.DirElemConstructor;
import com.qualabex.xquery.expr.DirPIConstructor;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FilterExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.InsertExpr;
import com.qualabex.xquery.expr.InstanceofExpr;
import com.qualabex.xquery.expr.IntersectExceptExpr;
import com.qualabex.xquery.expr.LeftRightHandSideExpression;
import com.qualabex.xquery.expr.OrExpr;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QuantifiedExpr;
import com.qualabex.xquery.expr.RangeExpr;
import com.qualabex.xquery.expr.RenameExpr;
import com.qualabex.xquery.expr.ReplaceExpr;
import com.qualabex.xquery.expr.TransformExpr;
import com.qualabex.xquery.expr.TreatExpr;
import com.qualabex.xquery.expr.TypeswitchExpr;
import com.qualabex.xquery.expr.UnionExpr;
import com.qualabex.xquery.expr.ValidateExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.expr.WindowClause;
import com.qualabex.xquery.mediator.PassThroughInfo;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the static entry points and the helpers that test whether expression types are atomic
 * under the strict or relaxed quantifier rule.
 */
public class ExprIsPassThrough
{
    /**
     * Walks one function body and throws AbortException.Singleton at the first expression it
     * refuses. Visit methods that accept an expression pass it to super.visit for the default
     * traversal. isPassThrough resets the per-run fields before each walk.
     */
    private static class ExprIsPassThroughVisitor extends AllExpressionVisitor
    {
        /**
         * Resets the per-run state, walks the body and returns true only if nothing aborted and
         * every declared parameter is referenced. With no parameters, or when
         * ExprUtil.isAllAtomicParamMaxOne accepts the declaration, isQuantifierMaxOne is false and
         * isAtomic applies its relaxed test; otherwise every checked type must pass the strict
         * test. On success it stores a PassThroughInfo under functionDecl, holding the
         * SQL-extension flag, the pass-through callees and the prolog variables used.
         */
        private boolean isPassThrough(FunctionDecl functionDecl, Map allPassThroughFunctionDecl) throws XQueryException
        {
            assert functionDecl!=null;
            assert functionDecl.isUserDefined();
            assert functionDecl.getBody()!=null;
            assert functionDecl.isUserDefined() &&
                !functionDecl.isSQLAdaptorExtension() &&
                !functionDecl.isExternal();
            assert allPassThroughFunctionDecl!=null;
            assert !allPassThroughFunctionDecl.containsKey(functionDecl);

            this.functionDecl = functionDecl;
            this.allPassThroughFunctionDecl = allPassThroughFunctionDecl;

            this.isPassThrough = true;
            this.isSqlAdapterExtension = false;

            this.isAllAtomicParamMaxOne = !functionDecl.hasParameters() || 
                ExprUtil.isAllAtomicParamMaxOne(functionDecl);

            this.allUsedParameters = new HashSet();

            this.setPrePostFunction(new HasMediatorEvaluateFunctor());

            this.allPassThroughFunctionDeclCalled = new HashSet();
            this.allPrologVarDecl = new HashSet();

            this.body = functionDecl.getBody();

            // Strict mode is the inverse of the parameter check: a declaration whose parameters
            // fail ExprUtil.isAllAtomicParamMaxOne forces every checked sub-expression to pass the
            // strict atomic test.
            isQuantifierMaxOne = !isAllAtomicParamMaxOne;

            // The abort works as a control-flow signal: catching it here turns any rejection deep
            // in the body into a false result.
            try {
                this.body.accept(this);
            }
            catch (AbortException e)
            {
                this.isPassThrough = false;
            }

            // Parameters are tracked by local name in a set, so repeated uses count once. For
            // example, with parameters $a and $b and a body that uses $a twice, the set is {a};
            // its size 1 differs from 2, so the function is not pass-through.
            if(this.isPassThrough && functionDecl.hasParameters())
            {
                assert this.allUsedParameters.size()<=functionDecl.getParameters().size();

                if(this.allUsedParameters.size()!=functionDecl.getParameters().size())
                    this.isPassThrough = false;
            }

            if(this.isPassThrough)
            {
                PassThroughInfo passThroughInfo = 
                    new PassThroughInfo(
                        this.isSqlAdapterExtension, 
                        this.allPassThroughFunctionDeclCalled, 
                        this.allPrologVarDecl);

                // Only successful runs write to the map. Because the key was asserted absent on
                // entry, put must return null.
                Object o = 
                    this.allPassThroughFunctionDecl.put(functionDecl, passThroughInfo);

                assert o==null;
            }

            return this.isPassThrough;
        }

        /**
         * An and-expression is accepted only as an operand of another and/or expression or as the
         * test of an if; anywhere else it aborts even when its operands are atomic. Both operands
         * must also pass isAtomic under the current mode.
         */
        public final void visit(AndExpr andExpr) throws XQueryException
        {
            Expression parent = andExpr.getParent();

            if( (parent.getExpressionKind()==Expression.OR_EXPR ||
                 parent.getExpressionKind()==Expression.AND_EXPR) ||
                 ExprUtil.isTestClauseIfExpr(andExpr))
            {
                if(ExprIsPassThrough.isAllAtomic(
                    andExpr, 
                    this.isQuantifierMaxOne))
                {
                    super.visit(andExpr);
                }
                else
                    throw AbortException.Singleton;
            }
            else
                throw AbortException.Singleton;
        }

        /**
         * Path navigation is rejected outright. The constructors, set operators and other
         * node-oriented kinds below that simply throw are rejected the same way.
         */
        public final void visit(AxisStep axisStep) throws XQueryException
        {
            throw AbortException.Singleton;
        }

        /**
         * The case's return expression must pass isAtomic under the current mode. When the case
         * binds a variable, that variable's type must pass as well.
         */
        public final void visit(CaseClause caseClause) throws XQueryException
        {
            Expression returnExpr = caseClause.getReturnExpression();

            XQType returnExprXQType = returnExpr.getXQType();

            if(!ExprIsPassThrough.isAtomic(
                returnExprXQType, 
                this.isQuantifierMaxOne))
            {
                throw AbortException.Singleton;
            }

            VarName varName = caseClause.getVarName();

            if(varName!=null)
            {
                returnExprXQType = varName.getXQType();

                if(!ExprIsPassThrough.isAtomic(returnExprXQType, this.isQuantifierMaxOne))
                    throw AbortException.Singleton;
            }

            super.visit(caseClause);
        }

        /**
         * Only the operand is tested. The cast's own result type is asserted to be a single atomic
         * item rather than checked.
         */
        public final void visit(CastExpr castExpr) throws XQueryException
        {
            Expression expr = castExpr.getExpression();

            XQType xqType = expr.getXQType();

            if(!ExprIsPassThrough.isAtomic(
                xqType, 
                this.isQuantifierMaxOne))
            {
                throw AbortException.Singleton;
            }

            assert ExprUtil.isAtomicQuantifierMaxOne(castExpr.getXQType());

            super.visit(castExpr);
        }

        /**
         * Castable follows the same rule as cast: the operand must pass isAtomic, and the result
         * is asserted to be a single atomic item.
         */
        public final void visit(CastableExpr castableExpr) throws XQueryException
        {
            Expression expr = castableExpr.getExpression();

            XQType xqType = expr.getXQType();

            if(!ExprIsPassThrough.isAtomic(
                xqType, 
                this.isQuantifierMaxOne))
            {
                throw AbortException.Singleton;
            }

            assert ExprUtil.isAtomicQuantifierMaxOne(castableExpr.getXQType());

            super.visit(castableExpr);
        }

        public final void visit(CompAttrConstructor compAttrConstructor) throws XQueryException
        {
            throw AbortException.Singleton;
        }

        /**
         * Node comparisons always abort, and general comparisons need both operands atomic. Value
         * comparisons go straight to super.visit with no extra type check here.
         */
        public final void visit(ComparisonExpr comparisonExpr) throws XQueryException
        {
            if(comparisonExpr.isNodeComparison())
                throw AbortException.Singleton;

            if(comparisonExpr.isGeneralComparison())
            {
                if(!ExprIsPassThrough.isAllAtomic(comparisonExpr, this.isQuantifierMaxOne))
                    throw AbortException.Singleton;
            }

            super.visit(comparisonExpr);
        }

        public final void visit(CompCommentConstructor compCommentConstructor) throws XQueryException
        {
            throw AbortException.Singleton;
        }

        public final void visit(CompDocConstructor compDocConstructor) throws XQueryException
        {
            throw AbortException.Singleton;
        }

        public final void visit(CompElemConstructor compElemConstructor) throws XQueryException
        {
            throw AbortException.Singleton;
        }

        public final void visit(CompNCName compNCName) throws XQueryException
        {
            throw AbortException.Singleton;
        }

        public final void visit(CompPIConstructor compPIConstructor) throws XQueryException
        {
            throw AbortException.Singleton;
        }

        public final void visit(CompTextConstructor compTextConstructor) throws XQueryException
        {
            throw AbortException.Singleton;
        }

        public final void visit(ConstructionDecl constructionDecl) throws XQueryException
        {
            throw AbortException.Singleton;
        }

        public final void visit(ContextItemExpr contextItemExpr) throws XQueryException
        {
            throw AbortException.Singleton;
        }

        /**
         * Update expressions are not expected in the body, because the public isPassThrough
         * asserts that the function is not updating. This method does not pass the expression on
         * to super.visit.
         */
        public final void visit(DeleteExpr deleteExpr) throws XQueryException
        {
            assert false;
        }

        public final void visit(DirCommentConstructor dirCommentConstructor) throws XQueryException
        {
            throw AbortException.Singleton;
        }

        public final void visit(DirElemConstructor dirElemConstructor) throws XQueryException
        {
            throw AbortException.Singleton;
        }

        public final void visit(DirPIConstructor dirPIConstructor) throws XQueryException
        {
            throw AbortException.Singleton;
        }

        /**
         * An Expr typed as empty is always accepted. A non-empty one is accepted only in relaxed
         * mode and only when ExprUtil.isSequenceOfLiterals holds. Either way, super.visit is not
         * called here.
         */
        public final void visit(Expr emptyExpr) throws XQueryException
        {
            if(!emptyExpr.getXQType().isEmpty())
            {
                if(this.isQuantifierMaxOne || ! ExprUtil.isSequenceOfLiterals(emptyExpr))
                    throw AbortException.Singleton;
            }
        }

        /**
         * The filtered base must pass isAtomic. After the default traversal, the filter's own type
         * is asserted to be a single atomic item.
         */
        public final void visit(FilterExpr filterExpr) throws XQueryException
        {
            Expression expr = filterExpr.getExpression();

            XQType xqType = expr.getXQType();

            if(!ExprIsPassThrough.isAtomic(
                xqType, 
                this.isQuantifierMaxOne))
            {
                throw AbortException.Singleton;
            }

            super.visit(filterExpr);

            assert ExprUtil.isAtomicQuantifierMaxOne(filterExpr.getXQType());
        }

        /**
         * A FLWOR with a where or order by clause aborts. Otherwise the whole FLWOR's type must
         * pass isAtomic before its clauses are visited.
         */
        public final void visit(FLWORExpr flworExpr) throws XQueryException
        {
            assert this.isPassThrough;

            if(flworExpr.hasWhereClause())
                throw AbortException.Singleton;

            if(flworExpr.hasOrderByClause())
                throw AbortException.Singleton;

            XQType xqtype = flworExpr.getXQType();

            if(!ExprIsPassThrough.isAtomic(
                xqtype, 
                this.isQuantifierMaxOne))
            {
                throw AbortException.Singleton;
            }

            super.visit(flworExpr);
        }

        /**
         * Built-in functions and SQL adapter extensions must be built-in, SQL adapter extension or
         * constructor calls whose types are acceptable. A user function must be either the
         * function under test (recursion) or a declaration already marked pass-through.
         */
        public final void visit(FunctionCall functionCall) throws XQueryException
        {
            assert this.isPassThrough;

            FunctionDecl functionDecl = ExprUtil.getFunctionDecl(functionCall);

            if(!functionDecl.isUserDefined() || functionDecl.isSQLAdaptorExtension())
            {
                if(!this.isAllowed(functionCall) || 
                    !this.isAllXQTypeAllowed(functionCall, functionDecl))
                    throw AbortException.Singleton;

                if(!this.isSqlAdapterExtension && functionCall.isSQLAdaptorExtension())
                    this.isSqlAdapterExtension = true;
            }
            else
            {
                if(!( functionDecl==this.functionDecl || functionDecl.isPassThrough()))
                    throw AbortException.Singleton;

                if(!this.isSqlAdapterExtension)
                {
                    // The SQL-extension flag propagates from callees: a callee whose recorded info
                    // has the flag marks this function too. A self-call finds no entry, because
                    // this declaration is only added to the map after the walk.
                    PassThroughInfo passThroughInfo = 
                        (PassThroughInfo)this.allPassThroughFunctionDecl.get(functionDecl);

                    if(passThroughInfo!=null && passThroughInfo.isSqlAdapterExtension())
                        this.isSqlAdapterExtension = true;
                }

                // Only callees carrying the pass-through mark are recorded for PassThroughInfo.
                if(functionDecl.isPassThrough())
                    this.allPassThroughFunctionDeclCalled.add(functionDecl);
            }

            super.visit(functionCall);
        }

        /**
         * Only a bare variable reference used as the test is type-checked here. Other test kinds
         * are handled by their own visit methods; for example, an and-expression is accepted there
         * because it is an if test.
         */
        public final void visit(IfExpr ifExpr) throws XQueryException
        {
            Expression testExpr = ifExpr.getIfExpression();

            if(testExpr.getExpressionKind() == Expression.VAR_NAME)
            {
                XQType xqType = testExpr.getXQType();

                if(!ExprIsPassThrough.isAtomic(
                    xqType, 
                    this.isQuantifierMaxOne))
                {
                    throw AbortException.Singleton;
                }
            }

            super.visit(ifExpr);
        }

        public final void visit(InsertExpr insertExpr) throws XQueryException
        {
            assert false;
        }

        public final void visit(InstanceofExpr instanceofExpr) throws XQueryException
        {
            Expression expr = instanceofExpr.getExpression();

            XQType xqType = expr.getXQType();

            if(!ExprIsPassThrough.isAtomic(
                xqType, 
                this.isQuantifierMaxOne))
            {
                throw AbortException.Singleton;
            }

            super.visit(instanceofExpr);
        }

        public final void visit(IntersectExceptExpr intersectExceptExpr) throws XQueryException
        {
            throw AbortException.Singleton;
        }

        /**
         * Unlike an and-expression, an or-expression is accepted in any position as long as both
         * operands pass isAtomic.
         */
        public final void visit(OrExpr orExpr) throws XQueryException
        {
            if(!ExprIsPassThrough.isAllAtomic(orExpr, this.isQuantifierMaxOne))
                throw AbortException.Singleton;

            super.visit(orExpr);
        }

        public final void visit(PathExpr pathExpr) throws XQueryException
        {
            throw AbortException.Singleton;
        }

        public final void visit(QuantifiedExpr quantifiedExpr) throws XQueryException
        {
            throw AbortException.Singleton;
        }

        /**
         * Ranges, and the rename expressions below, are allowed only in relaxed mode.
         */
        public final void visit(RangeExpr rangeExpr) throws XQueryException
        {
            if(this.isQuantifierMaxOne)
                throw AbortException.Singleton;

            super.visit(rangeExpr);
        }

        public final void visit(RenameExpr renameExpr) throws XQueryException
        {
            if(this.isQuantifierMaxOne)
                throw AbortException.Singleton;

            super.visit(renameExpr);
        }

        public final void visit(ReplaceExpr replaceExpr) throws XQueryException
        {
            assert false;
        }

        /**
         * The switched operand, the default return and, when present, the default variable must
         * all pass isAtomic. Individual case clauses are checked in their own visit method.
         */
        public final void visit(TypeswitchExpr typeswitchExpr) throws XQueryException
        {
            Expression typeswitchExpression = typeswitchExpr.getTypeswitchExpression();

            XQType xqType = typeswitchExpression.getXQType();

            if(!ExprIsPassThrough.isAtomic(xqType, this.isQuantifierMaxOne))
                throw AbortException.Singleton;

            Expression defaultReturnExpr = typeswitchExpr.getDefaultReturnExpression();

            xqType = defaultReturnExpr.getXQType();

            if(!ExprIsPassThrough.isAtomic(xqType, this.isQuantifierMaxOne))
                throw AbortException.Singleton;

            VarName defaultVarName = typeswitchExpr.getDefaultVarName();

            if(defaultVarName!=null)
            {
                if(!ExprIsPassThrough.isAtomic(defaultVarName.getXQType(), this.isQuantifierMaxOne))
                    throw AbortException.Singleton;
            }

            super.visit(typeswitchExpr);
        }

        public final void visit(TransformExpr transformExpr) throws XQueryException
        {
            throw AbortException.Singleton;
        }

        /**
         * Treat always uses the strict single-atomic test on both its operand and its result,
         * whatever the current mode.
         */
        public final void visit(TreatExpr treatExpr) throws XQueryException
        {
            Expression expr = treatExpr.getExpression();

            XQType xqType = expr.getXQType();

            if(!ExprUtil.isAtomicQuantifierMaxOne(xqType))
                throw AbortException.Singleton;

            xqType = treatExpr.getXQType();

            if(!ExprUtil.isAtomicQuantifierMaxOne(xqType))
                throw AbortException.Singleton;

            super.visit(treatExpr);
        }

        public final void visit(ValidateExpr validateExpr) throws XQueryException
        {
            throw AbortException.Singleton;
        }

        /**
         * Positional variables abort. Transform-type declarations are asserted to be absent.
         */
        public final void visit(VarDecl varDecl) throws XQueryException
        {
            assert varDecl.getType()!=VarDecl.TRANSFORM;

            if(varDecl.getType()==VarDecl.POSITIONAL)
                throw AbortException.Singleton;

            super.visit(varDecl);
        }

        /**
         * A variable name whose parent is the function declaration itself aborts. A prolog
         * variable must be external and typed as a single atomic item, and it is recorded for
         * PassThroughInfo. A parameter reference adds its local name to allUsedParameters for the
         * check after the walk.
         */
        public final void visit(VarName varName) throws XQueryException
        {
            if(varName.getParent()==this.functionDecl)
                throw AbortException.Singleton;

            VarDecl varDecl = varName.getVariableDeclaration();

            if(varDecl.isProlog())
            {
                if(!varDecl.isExternal())
                    throw AbortException.Singleton;

                if(!ExprUtil.isAtomicQuantifierMaxOne(varName.getXQType()))
                    throw AbortException.Singleton;

                this.allPrologVarDecl.add(varDecl);
            }

            if(varDecl.isParam())
            {
                this.allUsedParameters.add(varName.getName().getLocalPart());
            }
        }

        public final void visit(UnionExpr unionExpr) throws XQueryException
        {
            throw AbortException.Singleton;
        }

        public final void visit(WindowClause windowClause) throws XQueryException
        {
            throw AbortException.Singleton;
        }

        // Built-in functions, SQL adapter extensions and constructor functions are allowed
        private boolean isAllowed(FunctionCall functionCall)
        {
            assert functionCall!=null;

            boolean isAllow = false;

            if(functionCall.isBuiltInFunction() || 
               functionCall.isSQLAdaptorExtension() ||
               functionCall.isConstructorFunction()
            )
                isAllow = true;

            return isAllow;
        }

        /**
         * The call's result type must pass isAtomic. Arguments are checked only in strict mode and
         * only when the callee has parameters; since isQuantifierMaxOne is true in that case,
         * isAllAtomicParam applies its strict per-argument test.
         */
        private boolean isAllXQTypeAllowed(FunctionCall functionCall, FunctionDecl functionDecl)
        {
            assert functionCall!=null;
            assert functionCall.getXQType()!=null;
            assert functionDecl!=null;
            assert ExprUtil.getFunctionDecl(functionCall)==functionDecl;
            assert !functionDecl.isUserDefined() || functionDecl.isSQLAdaptorExtension();

            boolean isAllow = true;

            XQType xqType = functionCall.getXQType();

            if(!ExprIsPassThrough.isAtomic(xqType, this.isQuantifierMaxOne))
            {
                isAllow = false;
            }
            else
            {
                if(!this.isAllAtomicParamMaxOne && functionDecl.hasParameters() &&
                    !ExprIsPassThrough.isAllAtomicParam(
                        functionCall, 
                        functionDecl, 
                        this.isQuantifierMaxOne))
                {
                    isAllow = false;
                }
            }

            return isAllow;
        }

        private class HasMediatorEvaluateFunctor extends DefaultFunctor
        {
            public void fPre(Expression expr) throws XQueryException 
            {
                if(expr.hasMediatorEvaluatePragma())
                    throw AbortException.Singleton;
            }
        }

        /**
         * Declaration under test. It is compared with call targets to allow recursion and with
         * variable parents.
         */
        private FunctionDecl functionDecl;
        /**
         * Caller-owned map from FunctionDecl to PassThroughInfo. It is read for callee SQL flags
         * and written once, on success.
         */
        private Map allPassThroughFunctionDecl;
        /**
         * Result of the current run. It is cleared when an abort is caught or when a parameter
         * goes unused.
         */
        private boolean isPassThrough;
        /**
         * Set once any SQL adapter extension call is seen, whether direct or through a callee's
         * info. It is not cleared during a walk.
         */
        private boolean isSqlAdapterExtension;
        /**
         * True when there are no parameters or when ExprUtil.isAllAtomicParamMaxOne accepts the
         * declaration.
         */
        private boolean isAllAtomicParamMaxOne;
        /**
         * Local names of the parameters the body references.
         */
        private Set allUsedParameters;
        /**
         * Pass-through user functions the body calls.
         */
        private Set allPassThroughFunctionDeclCalled;
        /**
         * External prolog variables the body references.
         */
        private Set allPrologVarDecl;
        private Expression body;
        /**
         * Strict-mode flag, always the negation of isAllAtomicParamMaxOne. It selects the test
         * isAtomic applies.
         */
        private boolean isQuantifierMaxOne;
    }

    /**
     * Returns true only if the body's type is a single atomic item, the visitor accepts the body
     * and, when SQL adapter extensions are used, the single configured adapter supports the whole
     * body. A rejected run either never adds an entry or removes the one the visitor added, so the
     * map holds the declaration exactly when true is returned. Functions with parameters then get
     * those parameters updated through setAllParamPassThroughFunctionDecl.
     */
    public static boolean isPassThrough(
        FunctionDecl functionDecl, 
        Map allPassThroughFunctionDecl,
        AlgebraPrepareContext apc) 
            throws XQueryException
    {
        assert functionDecl!=null;
        assert functionDecl.isUserDefined();
        assert !functionDecl.isSQLAdaptorExtension();
        assert !functionDecl.isExternal();
        assert !functionDecl.isUpdating();
        assert functionDecl.getBody()!=null;
        assert allPassThroughFunctionDecl!=null;
        assert ! allPassThroughFunctionDecl.containsKey(functionDecl);
        assert apc!=null;
        assert apc.getTypeVisitor()!=null;

        boolean isPassThrough = false;

        Expression body = functionDecl.getBody();

        XQType xqType = body.getXQType();        

        // This cheap type test runs first, so a body not typed as a single atomic item never
        // reaches the visitor.
        if(ExprUtil.isAtomicQuantifierMaxOne(xqType))
        {
            ExprIsPassThroughVisitor visitor = new ExprIsPassThroughVisitor();

            isPassThrough = visitor.isPassThrough(functionDecl, allPassThroughFunctionDecl);

            if(isPassThrough)
            {
                PassThroughInfo passThroughInfo = 
                    (PassThroughInfo)allPassThroughFunctionDecl.get(functionDecl);

                assert passThroughInfo!=null;

                // The body is checked against a SourceId built from the adapter's name and the
                // number 1. The assertion expects exactly one SQL adapter configuration.
                if(passThroughInfo.isSqlAdapterExtension())
                {
                    assert AlgebraUtil.isOneSqlAdapterConfig(apc);
                    SqlAdapterConfig sqlAdapterConfig = AlgebraUtil.getSqlAdapterConfig(apc);
                    String sqlAdapterName = sqlAdapterConfig.getName();
                    SourceId sourceId = new SourceId(sqlAdapterName, 1);

                    boolean supported = ExprIsSupportedBySource.isSupportedBySource(
                        body, sourceId, apc);

                    if(!supported)
                    {
                        isPassThrough = false;
                        Object o = allPassThroughFunctionDecl.remove(functionDecl);
                        assert o==passThroughInfo;
                    }
                }
                else
                {
                    // Without SQL extensions, the body is expected to be supported by the built-in
                    // XQuery source. This is only asserted, not enforced.
                    assert ExprIsSupportedBySource.isSupportedBySource(
                        body, SourceId.SOURCEID_BUILTIN_XQUERY, apc);
                }
            
                // This runs after any removal above, so parameters are updated only for functions
                // that stay pass-through.
                if(isPassThrough && functionDecl.hasParameters())
                    ExprUtil.setAllParamPassThroughFunctionDecl(
                        functionDecl, passThroughInfo, apc.getTypeVisitor());
            }
        }

        return isPassThrough;
    }

    /**
     * Collects, in iterator order, the parameters whose type is not atomic, and returns an empty
     * list when all are atomic. The declaration must have parameters.
     */
    public static List getAllNonAtomicParam(FunctionDecl functionDecl)
    {
        assert functionDecl!=null;
        assert functionDecl.hasParameters();

        List allNonAtomicParam = new ArrayList();

        ExpressionIterator it = functionDecl.getParameters().iterator();

        while(it.hasNext())
        {
            Param param = (Param)it.next();

            if(!param.getXQType().isAtomicType())
                allNonAtomicParam.add(param);
        }

        return allNonAtomicParam;
    }

    /**
     * Strict mode requires ExprUtil.isAtomicQuantifierMaxOne, while relaxed mode accepts any type
     * that XQType.isAtomicType accepts. Both modes also accept the none type.
     */
    private static boolean isAtomic(XQType xqType, boolean isQuantifierMaxOne)
    {
        assert xqType!=null;

        if(isQuantifierMaxOne)
            return ExprUtil.isAtomicQuantifierMaxOne(xqType) || xqType.isNone();
        else
            return xqType.isAtomicType() || xqType.isNone();
    }

    /**
     * Delegates the per-argument check to ExprUtil. The call and the declaration must have the
     * same nonzero number of arguments and parameters.
     */
    private static boolean isAllAtomicParam(
        FunctionCall functionCall, 
        FunctionDecl functionDecl, 
        boolean isQuantifierMaxOne)
    {
        assert functionCall!=null;
        assert functionDecl!=null;
        assert ExprUtil.getFunctionDecl(functionCall)==functionDecl;
        assert functionCall.hasArguments();
        assert functionDecl.hasParameters();
        assert functionCall.nrOfArguments()==functionDecl.nrOfParameters();

        if(isQuantifierMaxOne)
            return ExprUtil.isAllAtomicParamMaxOne(functionCall, functionDecl);
        else
            return ExprUtil.isAllAtomicParam(functionCall, functionDecl);
    }

    /**
     * Both operands of a binary expression must pass isAtomic. The right side is tested only if
     * the left side passes.
     */
    private static boolean isAllAtomic(
        LeftRightHandSideExpression lrExpression, 
        boolean isQuantifierMaxOne)
    {
        assert lrExpression!=null;

        Expression lhsExpression = lrExpression.getLeftHandSide();
        assert lhsExpression.getXQType() != null;

        Expression rhsExpression = lrExpression.getRightHandSide();
        assert rhsExpression.getXQType() != null;

        XQType xqType = lhsExpression.getXQType();

        boolean isAllAtomic = ExprIsPassThrough.isAtomic(xqType, isQuantifierMaxOne);

        if(isAllAtomic)
        {
            xqType = rhsExpression.getXQType();

            isAllAtomic = ExprIsPassThrough.isAtomic(xqType, isQuantifierMaxOne);
        }

        return isAllAtomic;
    }
}
