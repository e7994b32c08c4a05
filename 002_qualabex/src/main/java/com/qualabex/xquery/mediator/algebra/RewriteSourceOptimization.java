package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.UniqueVariableNameVisitor;
import com.qualabex.xquery.VariableContext;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.QuantifiedExpr;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.TypingUtils;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 将绑定到数据源的 xproject 运算符改写为带有 flwor 表达式的
 * xsource 运算符.
 */
public class RewriteSourceOptimization extends RewriteRule {
    /**
     * <p>将 xproject 运算符改写成带有 flwor 表达式的 xsource 运算符,
     * 并将已有 xsource 运算符的表达式包装成 flwor 表达式.</p>
     * 
     * <p>改写对 xproject 运算符的表达式执行以下步骤:</p>
     * 
     * <ol>
     * <li>将当前表达式 expr 包装为 :
     *     <code>for $V in expr return $V</code>.</li>
     * <li>删除多余的 for-return flwor 表达式.</li>
     * <li>声明外部变量并重新计算类型.</li>
     * </ol>
     */
    public void rewrite(Algebra algebra, int algorithm) throws XQueryException {
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebra.getAlgebraPrepareContext() != null;
        assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
        assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
        assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
        // Only algorithm 0 is supported.
        assert algorithm == 0;
        
        AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();
        // Rewrite the algebra
        RewriteSourceOptimizationVisitor visitor = new RewriteSourceOptimizationVisitor();
        // The same flag decides whether quantifiers and statistics are recalculated; when nothing
        // was rewritten both later steps are skipped.
        isChanged = visitor.rewrite(algebra, algebraPrepareContext);
        isCalculateQuantifiersNeeded = isChanged;
        isUpdateStatisticsNeeded = isChanged;
    }
    
    /**
     * <p>将整个代数从根运算符开始转换为一个表达式.</p>
     * 
     * @param algebra the algebra
     * @param algebraPrepareContext the context
     * @return the std expression
     * @throws XQueryException
     */
    public static Expression algebraToExpression(Algebra algebra,
        AlgebraPrepareContext algebraPrepareContext) throws XQueryException
    {
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebraPrepareContext != null;

        XOperator root = algebra.getRoot();
        // The type mapping is built for the whole tree first, because the expression visitor
        // asserts a non-empty mapping and looks up the types of return targets.
        Map variablesToXQTypeMapping = AlgebraGetVariableToXQTypeMapping.getVariableToXQTypeMapping(root, algebraPrepareContext);
        // Get the expression from the algebra
        AlgebraGetExpressionVisitor visitor = new AlgebraGetExpressionVisitor();
        // Passing true clones every operator expression before it is placed in the result, so
        // resetting declarations does not touch the algebra's own expressions.
        visitor.getExpression(root, algebraPrepareContext, variablesToXQTypeMapping, true, null);
        assert visitor.expression != null;
        return visitor.expression;
    }


    /**
     * <p>Converts a part of an algebra into a FLWOR expression.</p>
     * 
     * @param startAt the start operator
     * @param algebra the algebra
     * @param algebraPrepareContext the context
     * @param variableToXQTypeMapping the variable map
     * @param exprInfo the expression information
     * @return the std expression
     * @throws XQueryException
     */
    public static Expression algebraToExpression(XOperator startAt,Algebra algebra,
        AlgebraPrepareContext algebraPrepareContext, Map variableToXQTypeMapping, ExprInfo exprInfo)
            throws XQueryException
    {
        assert startAt != null;
        assert algebra != null;
        assert algebraPrepareContext != null;
        assert variableToXQTypeMapping != null;
        // The caller must supply a non-empty type mapping; it is not computed here.
        assert !variableToXQTypeMapping.isEmpty();

        // Get the expression from the algebra
        AlgebraGetExpressionVisitor visitor = new AlgebraGetExpressionVisitor();
        visitor.getExpression(startAt, algebraPrepareContext, variableToXQTypeMapping, true, exprInfo);
        assert visitor.expression != null;
        return visitor.expression;
    }

    /**
     * <p>Visits the algebra in preorder and replaces each xproject
     * operator by an XSource operator bound to its data source, with
     * the needed external variables declared. The expressions of
     * existing xsource operators are wrapped in a for-return flwor.
     * </p>
     */
    private static class RewriteSourceOptimizationVisitor extends AlgebraPreOrderSubstituteVisitor {
        /** The algebra prepare context. */
        private AlgebraPrepareContext algebraPrepareContext;
        /** The algebra. */
        private Algebra algebra;
        /** The is changed. */
        private boolean isChanged;
        /** The variable to xq type mapping. */
        private Map variablesToXQTypeMapping;
        /** The set of all variables which are sql updated. */
        private Set allVariablesSqlUpdate;

        /**
         * <p>Rewrites the xsource/xproject operators of the algebra.</p>
         * 
         * @param algebra the algebra to rewrite
         * @param algebraPrepareContext the context of the algebra
         * @return true if algebra was changed
         * @throws XQueryException
         */
        private boolean rewrite(Algebra algebra,
            AlgebraPrepareContext algebraPrepareContext) throws XQueryException
        {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert algebraPrepareContext != null;
            assert algebraPrepareContext.getTypeVisitor() != null;
            assert algebraPrepareContext.getAlgebraVarNameGenerator() != null;

            this.algebra = algebra;
            XOperator root = algebra.getRoot();
            this.algebraPrepareContext = algebraPrepareContext;
            variablesToXQTypeMapping = AlgebraGetVariableToXQTypeMapping.getVariableToXQTypeMapping(root, this.algebraPrepareContext);
            allVariablesSqlUpdate = algebra.getAllVariablesSqlUpdate();
            // rewrite the source or project operator
            root.accept(this);
            // A substitute left after visiting the root means the root itself was replaced, and
            // the root has no parent to take the new operator, so the algebra is updated here.
            if (substitute != null) {
                assert isChanged;
                algebra.setRoot(substitute);
            }
            return isChanged;
        }
        
        /**
         * {@inheritDoc}
         * <p>Visits an XProject operator and tries to optimize it.
         * </p>
         */
        public void visit(XProject operator) throws XQueryException {
            assert operator.getSourceInfo() != null;
            optimize(operator);
        }

        /**
         * {@inheritDoc}
         * <p>Visits a XSource operator and typecheck it.
         * </p>
         */
        public void visit(XSource operator) throws XQueryException {
            Expression expression = operator.getExpression();
            // The expression must not already be of kind 30 and a target variable must exist; an
            // xsource whose expression was already wrapped by an earlier run fails this assertion.
            assert expression.getExpressionKind() != Expression.FLWOR_EXPR;
            assert operator.hasTargetVariable();
            // wrap the expression in a for-return flwor
            FLWORExpr flworExpr = ExprUtil.createForReturnFLWOR(expression,
                operator.getTargetVariable());
            // The flwor is typed before it is set on the operator, so a typing exception leaves
            // the old expression in place.
            typeExpression(flworExpr);
            operator.setExpression(flworExpr);
            // Every visited xsource counts as a change, so any algebra containing one reports a
            // change.
            isChanged = true;
        }

        /**
         * Tries to rewrite an XProject operator into an
         * XSource operator.
         * @param operator the project operator
         * @throws XQueryException
         */
        private void optimize(XProject operator) throws XQueryException {
            assert operator != null;
            assert operator.getSourceInfo() != null;
            SourceInfo sourceInfo = operator.getSourceInfo();

            // Passing false means the expression is not cloned and shares objects with the
            // project's subtree; that subtree is replaced below, so the new xsource takes over
            // those objects.
            Expression expression = getExpression(operator);
            if (ExprUtil.isForReturnFLWOR(expression)) {
                Expression e = ExprUtil.removeRedundantFLWOR((FLWORExpr) expression);
                // make the variables of the source expression unique
                UniqueVariableNameVisitor uniqueVarVisitor = new UniqueVariableNameVisitor();
                // Variable names in the extracted source expression are renamed with the algebra's
                // shared name generator.
                uniqueVarVisitor.makeUniqueVariables(e, new VariableContext(),
                    algebraPrepareContext.getAlgebraVarNameGenerator());
            }
            else if (expression.getExpressionKind() != Expression.FLWOR_EXPR) {
                // wrap the expression in a for-return flwor
                String targetVariable = getTargetVariable(operator);
                assert targetVariable != null;
                expression = createForReturnExpr(expression, targetVariable);
            }
            assert expression.getExpressionKind() == Expression.FLWOR_EXPR;
            // create an xsource operator
            XSource xsource = new XSource((FLWORExpr) expression, sourceInfo.getSourceId());
            // check if some variables are needed by an xsource-expression
            // and must be declared as external variables
            if (!operator.getAllExternalVariables().isEmpty()) {
                Map allExtVarDecl = getAllExtVarDecl(operator);
                // add dependent variables as extern variables
                Iterator it = allExtVarDecl.values().iterator();
                while (it.hasNext()) {
                    VarDecl varDecl = (VarDecl) it.next();
                    xsource.declareExternalVariable(varDecl);
                }
            }
            // fix the variable declarations of the xsource operator
            AlgebraUtil.fixVarDecls(xsource);
            // re-typecheck the expression
            typeExpression((FLWORExpr) expression);
            // take over the sql update and scope flags of the source info
            if (sourceInfo.isSqlUpdate()) {
                xsource.setSqlUpdate(true);
            }
            if (sourceInfo.isScopeSensitive()) {
                xsource.setScopeSensitive(true);
            }
            // setAllExternalVariablesSqlUpdate reads the external variables of the xsource, so
            // they are calculated first.
            xsource.calculateVariables();
            // record which external variables are sql updated
            setAllExternalVariablesSqlUpdate(xsource);
            // recalculate the quantifiers
            xsource.calculateQuantifiers(algebra);
            // replace the project operator by the new xsource operator
            substitute = xsource;
            isChanged = true;
        }
        
        /**
         * <p>Gets the std expression from XProject operator.</p>
         * 
         * @return the expression
         */
        private Expression getExpression(XProject operator) throws XQueryException {
            assert operator != null;
            assert operator.getSourceInfo() != null;
            AlgebraGetExpressionVisitor visitor = new AlgebraGetExpressionVisitor();
            Expression expression = visitor.getExpression(operator,
                algebraPrepareContext, variablesToXQTypeMapping, false, null);
            assert expression != null;
            return expression;
        }

        /**
         * <p>Returns the declarations of all external variables of the
         * operator subtree.</p>
         * 
         * @return all external variable declarations
         * @throws XQueryException
         */
        private Map getAllExtVarDecl(XProject operator) throws XQueryException {
            assert operator != null;
            assert operator.getSourceInfo() != null;
            AlgebraGetAllExtVarDeclVisitor visitor = new AlgebraGetAllExtVarDeclVisitor();
            Map allExtVarDecl = visitor.getAllExtVarDecl(operator,
                algebraPrepareContext, variablesToXQTypeMapping, allVariablesSqlUpdate);
            return allExtVarDecl;
        }
        
        /**
         * Sets the set of all external variables which are sql updated.
         * @param operator the xsource operator with sql update expression
         */
        private void setAllExternalVariablesSqlUpdate(XSource operator) {
            assert operator != null;
            assert allVariablesSqlUpdate != null;
            // Without sql update or external variables, the operator's set is left as it was.
            if (operator.isSqlUpdate()) {
                Set allExternalVariables = operator.getAllExternalVariables();
                if (!allExternalVariables.isEmpty()) {
                    // The result is the intersection of the algebra's sql-updated variables and
                    // this operator's external variables; with {a, b, c} and {b, d} it is {b}.
                    Set allExternalVariablesSqlUpdate = new HashSet();
                    Iterator it = allVariablesSqlUpdate.iterator();
                    while (it.hasNext()) {
                        String variable = (String) it.next();
                        if (allExternalVariables.contains(variable)) {
                            boolean isAdded = allExternalVariablesSqlUpdate.add(variable);
                            // The source is a Set, so each variable can be added only once.
                            assert isAdded;
                        }
                    }
                    operator.setAllExternalVariablesSqlUpdate(allExternalVariablesSqlUpdate);
                }
            }
        }
        
        /**
         * <p>Typecheck the FLWOR expression.</p>
         * 
         * @param expression the expression
         * @throws XQueryException
         */
        private void typeExpression(FLWORExpr expression) throws XQueryException {
            assert expression != null;
            TypeVisitor typeVisitor = algebraPrepareContext.getTypeVisitor();
            assert typeVisitor != null;
            // The retype flag is cleared again after typing, and typeExpression may throw before
            // that reset.
            typeVisitor.setNoRetypeFlag(true);
            typeVisitor.setStopIfTypedFlag(true);
            typeVisitor.typeExpression(expression);
            typeVisitor.setNoRetypeFlag(false);
        }

        /**
         * <p>Gets the name of the target variable for the variable operators.</p>
         * 
         * @return the target variable name 
         */
        private String getTargetVariable(XOperator operator) {
            assert operator != null;
            // Each kind is paired with the cast on the next line; kind 19 qualifies only with
            // exactly one declared variable.
            if (operator.getOperatorKind() == XOperator.XEVALUATE) {
                return ((XEvaluate) operator).getTargetVariable();
            }
            else if (operator.getOperatorKind() == XOperator.XEVERY) {
                return ((XEvery) operator).getTargetVariable();
            }
            else if (operator.getOperatorKind() == XOperator.XFUNCTION) {
                return ((XFunction) operator).getTargetVariable();
            }
            else if (operator.getOperatorKind() == XOperator.XIF) {
                return ((XIf) operator).getTargetVariable();
            }
            else if (operator.getOperatorKind() == XOperator.XSEQUENCE) {
                return ((XSequence) operator).getTargetVariable();
            }
            else if (operator.getOperatorKind() == XOperator.XSOME) {
                return ((XSome) operator).getTargetVariable();
            }
            else if (operator.getOperatorKind() == XOperator.XTAG) {
                return ((XTag) operator).getTargetVariable();
            }
            else if (operator.getOperatorKind() == XOperator.XUNGROUP) {
                return ((XUngroup) operator).getTargetVariable();
            }
            else if (operator.getOperatorKind() == XOperator.XSOURCE) {
                return ((XSource) operator).getTargetVariable();
            }
            else if (operator.getOperatorKind() == XOperator.XPROJECT
                && operator.getAllDeclaredVariables().size() == 1)
            {
                return ((String) operator.getAllDeclaredVariables().iterator().next());
            }
            // Any other kind fails the assertion; with assertions disabled null is returned and
            // the caller's assertion is the only guard.
            assert false;
            return null;
        }

        /**
         * Creates a for clause
         * <pre>
         *      for $variable in expression
         * </pre>
         * with return expression $variable.
         * 
         * @param expression the for expression
         * @param variable the for variable 
         * @return the new created flwor
         * @throws XQueryException
         */
        private static FLWORExpr createForReturnExpr(Expression expression,
            String variable) throws XQueryException
        {
            assert expression != null;
            assert variable != null;
            // Builds for $variable in expression return $variable with one clause, using the same
            // kind value as createForExpr.
            VarName varName = ExprUtil.createVarDeclVarName(expression, variable,
                VarDecl.FOR);
            DefaultExpressionList expressionList =
                new DefaultExpressionList(1);
            expressionList.add(varName.getVariableDeclaration());
            FLWORExpr flworExpr =
                new FLWORExpr(expressionList, varName);
            return flworExpr;
        }
    }


    /**
     * <p> Gets the expression of an operator tree. The expression contains
     * nested flwor expressions built from the operators of the tree.</p>
     */
    private static class AlgebraGetExpressionVisitor extends AlgebraPreOrderVisitor {
        /** The expression. */
        private Expression expression;
        /** The algebra prepare context. */
        private AlgebraPrepareContext algebraPrepareContext;
        /** The variables to xqtype mapping. */
        private Map variablesToXQTypeMapping;
        /** The clone all expressions. */
        private boolean cloneExpression;
        /**
         * When non-null, evaluate, function, if, select, tag and update operators merge their
         * unsupported sources into it; null skips merging.
         */
        private ExprInfo exprInfo;
        
        /**
         * Gets the expression.
         * 
         * @param root the root operator
         * @param algebraPrepareContext the context
         * @param variablesToXQTypeMapping the variables type mapping 
         * @param cloneExpression the clone all expressions
         * @param exprInfo the expression information to merge into, may be null
         * @return the expression
         * @throws XQueryException
         */
        private Expression getExpression(XOperator root, AlgebraPrepareContext algebraPrepareContext,
            Map variablesToXQTypeMapping, boolean cloneExpression, ExprInfo exprInfo)
            throws XQueryException
        {
            assert root != null;
            assert algebraPrepareContext != null;
            assert variablesToXQTypeMapping != null;
            assert !variablesToXQTypeMapping.isEmpty();

            this.algebraPrepareContext = algebraPrepareContext;
            this.variablesToXQTypeMapping = variablesToXQTypeMapping;
            this.cloneExpression = cloneExpression;
            // All state is reset per call, and the result is nulled so the assertion below catches
            // a tree that yields no expression.
            expression = null;
            this.exprInfo = exprInfo;
            root.accept(this);
            assert expression != null;
            return expression;
        }
        
        /**
         * {@inheritDoc}
         */
        public void visit(XDJoin operator) throws XQueryException {
            visitXJoinOperator(operator);
        }

        /**
         * {@inheritDoc}
         * <p>Gets the expression from the tree without visiting.
         * </p>
         */
        public void visit(XEvaluate operator) throws XQueryException {
            expression =
                cloneExpression ? operator.getExpression().cloneExpression() : operator.getExpression();
            ExprResetVarDecls.resetVarDecls(expression);
            if (exprInfo != null) {
                merge(exprInfo, operator.getExprInfo());
            }
        }

        /**
         * {@inheritDoc}
         */
        public void visit(XEvery operator) throws XQueryException {
            int size = operator.size();
            DefaultExpressionList expressionList = new DefaultExpressionList(size);
            // Each child result becomes an in-clause of the quantified expression, in child order;
            // every and some pass different kind values.
            for (int i = 0; i < size; i++) {
                operator.getChild(i).accept(this);
                expressionList.add(expression);
            }
            Expression satisfiesCondition =
                cloneExpression ? operator.getExpression().cloneExpression() : operator.getExpression();
            ExprResetVarDecls.resetVarDecls(satisfiesCondition);        
            expression = new QuantifiedExpr(QuantifiedExpr.EVERY, expressionList,
                satisfiesCondition);
        }

        /**
         * {@inheritDoc}
         * <p>Gets the expression from the tree without visiting.
         * </p>
         */
        public void visit(XFunction operator) throws XQueryException {
            expression =
                cloneExpression ? operator.getExpression().cloneExpression() : operator.getExpression();
            ExprResetVarDecls.resetVarDecls(expression);
            if (exprInfo != null) {
                merge(exprInfo, operator.getExprInfo());
            }
        }
        
        /**
         * {@inheritDoc}
         */
        public void visit(XIf operator) throws XQueryException {
            // The field holds the result of the last visited subtree, so the then-expression is
            // read before the else-branch overwrites it.
            operator.getThenChild().accept(this);
            Expression thenExpr = expression;
            thenExpr = removeRedundantFLWOR(thenExpr);
            operator.getElseChild().accept(this);
            Expression elseExpr = expression;
            elseExpr = removeRedundantFLWOR(elseExpr);
            Expression testExpr = 
                cloneExpression ? operator.getExpression().cloneExpression() : operator.getExpression();
            ExprResetVarDecls.resetVarDecls(testExpr);
            expression = new IfExpr(testExpr, thenExpr, elseExpr);
            if (exprInfo != null) {
                merge(exprInfo, operator.getExprInfo());
            }
        }
        
        /**
         * {@inheritDoc}
         */
        public void visit(XJoin operator) throws XQueryException {
            visitXJoinOperator(operator);
        }
        
        /**
         * Visit XLet operator.
         */
        public void visit(XLet operator) throws XQueryException {
            operator.getChild().accept(this);
            SequenceType typeDecl = null;
            if (operator.hasTypeDeclaration()) {
                typeDecl = operator.getTypeDeclaration();
            }
            expression = createLetExpr(expression, operator.getTargetVariable(), typeDecl);
        }
        
        /**
         * Visit outer join operator.
         */
        public void visit(XOuterJoin operator) throws XQueryException {
            assert false; // not implemented
        }
        
        /**
         * {@inheritDoc}
         */
        public void visit(XProject operator) throws XQueryException {
            operator.getChild().accept(this);
            Set variables = operator.getVariables();
            // only the projected variables are returned
            if (variables.size() != operator.getChild().getAllDeclaredVariables().size()) {
                assert expression instanceof FLWORExpr;
                FLWORExpr flwor = (FLWORExpr) expression;
                // manipulate flwor to replace or create a return expression
                if (variables.size() == 1) {
                    setReturnExpr(flwor, (String) variables.iterator().next());
                }
                else {
                    setReturnExpr(flwor, variables);
                }
            }
        }
        
        /**
         * {@inheritDoc}
         */
        public void visit(XRename operator) throws XQueryException {
            operator.getChild().accept(this);
            SequenceType typeDecl = null;
            if (operator.hasTypeDeclaration()) {
                typeDecl = operator.getTypeDeclaration();
            }
            // A positional variable always gives a for clause; without one, a child of a
            // quantifier gives a bare in clause, otherwise a plain for clause.
            if (operator.hasPositionalVariable()) {
                // the positional variable exists in the forclause
                expression = createForExpr(expression, operator.getTargetVariable(),
                    operator.getPositionalVariable(), typeDecl);
            }
            else if (operator.isChildOfXQuantify()) {
                // in-clauses of quantifiers
                expression = createInClauseExpr(expression, operator.getTargetVariable(),
                    typeDecl);
            }
            else {
                // normal for-clauses without positional variable (standard)
                expression =
                    createForExpr(expression, operator.getTargetVariable(), typeDecl);
            }
        }
        
        /**
         * Visit XReturn operator.
         */
        public void visit(XReturn operator) throws XQueryException {
            operator.getChild().accept(this);
            assert expression instanceof FLWORExpr;
            FLWORExpr flwor = (FLWORExpr) expression;
            // manipulate flwor to replace or create a return expression
            setReturnExpr(flwor, operator.getTargetVariable());
            
            // wrap the flwor in a for clause unless it is an sql update
            // or the quantifier of the target variable is 0
            XQType xqtype = (XQType) variablesToXQTypeMapping.get(operator.getTargetVariable());
            assert xqtype != null;
            int quantifier = xqtype.quantifier();
            boolean isSqlUpdate =
                algebraPrepareContext.isSqlUpdate() ? ExprUtil.isSqlUpdate(flwor) : false;
            // Otherwise the result becomes for $target in flwor return $target, after the
            // redundant for-return is removed from the inner flwor.
            if (!isSqlUpdate && quantifier != Quantifier.ONE) {
                expression = createForExpr(flwor, operator.getTargetVariable(), null);
            }         
        }
               
        /**
         * {@inheritDoc}
         */
        public void visit(XSelect operator) throws XQueryException {
            operator.getChild().accept(this);
            assert this.expression instanceof FLWORExpr;
            FLWORExpr flwor = (FLWORExpr) this.expression;
            Expression whereClause = flwor.getWhereClause();
            // The local name shadows the field, which is reached through this.
            Expression expression =
                cloneExpression ? operator.getExpression().cloneExpression() : operator.getExpression();
            ExprResetVarDecls.resetVarDecls(expression);
            // The select predicate is ANDed after any existing where clause, and the type is
            // cleared so the flwor is typed again.
            if (whereClause == null) {
                flwor.setWhereClause(expression);
            }
            else {
                flwor.setWhereClause(new AndExpr(whereClause, expression));
            }
            flwor.setXQType(null);
            if (exprInfo != null) {
                merge(exprInfo, operator.getExprInfo());
            }
        }

        /**
         * {@inheritDoc}
         */
        public void visit(XSequence operator) throws XQueryException {
            // get all expressions of all child operators
            int size = operator.size();
            DefaultExpressionList expressionList = new DefaultExpressionList(size);
            for (int i = 0; i < size; i++) {
                operator.getChild(i).accept(this);
                // Each child's redundant for-return flwor is removed before it joins the sequence.
                expression = removeRedundantFLWOR(expression);
                expressionList.add(expression);
            }
            // create a sequence expression of all child expressions
            expression = new Expr(expressionList);
        }
        
        /**
         * {@inheritDoc}
         */
        public void visit(XSome operator) throws XQueryException {
            int size = operator.size();
            DefaultExpressionList expressionList = new DefaultExpressionList(size);
            for (int i = 0; i < size; i++) {
                operator.getChild(i).accept(this);
                expressionList.add(expression);
            }
            Expression satisfiesExpression =
                cloneExpression ? operator.getExpression().cloneExpression() : operator.getExpression();
            ExprResetVarDecls.resetVarDecls(satisfiesExpression);
            expression = new QuantifiedExpr(QuantifiedExpr.SOME, expressionList,
                satisfiesExpression);
        }
        
        /**
         * {@inheritDoc}
         */
        public void visit(XSort operator) throws XQueryException {
            operator.getChild().accept(this);
            assert expression instanceof FLWORExpr;
            OrderByClause orderByClause = 
                cloneExpression ? (OrderByClause) operator.getExpression().cloneExpression() : operator.getExpression();
            ExprResetVarDecls.resetVarDecls(orderByClause);
            FLWORExpr flworExpr = (FLWORExpr) expression;
            // The order-by clause replaces any order-by the child flwor already had.
            flworExpr.setOrderByClause(orderByClause);
            flworExpr.setXQType(null);
        }

        /**
         * Visit XSOURCE operator.
         */
        public void visit(XSource operator) throws XQueryException {
            // Unlike other leaves, the xsource expression keeps its declarations and merges no
            // expression information.
            expression =
                cloneExpression ? operator.getExpression().cloneExpression() : operator.getExpression();
        }


        /**
         * {@inheritDoc}
         * <p>Gets the expression from the tree without visiting.
         * </p>
         */
        public void visit(XTag operator) throws XQueryException {
            expression =
                cloneExpression ? operator.getExpression().cloneExpression() : operator.getExpression();
            ExprResetVarDecls.resetVarDecls(expression);
            if (exprInfo != null) {
                merge(exprInfo, operator.getExprInfo());
            }
        }
        
        /**
         * Visit XUNGROUP operator.
         */
        public void visit(XUngroup operator) throws XQueryException {
            // The result is a reference to the source variable; the ungroup's children are not
            // visited.
            QName qname = new QName(operator.getSourceVariable());
            expression = new VarName(qname.cloneQName());
       }
        
        /**
         * {@inheritDoc}
         * <p>Gets the expression from the tree without visiting.
         * </p>
         */
        public void visit(XUpdate operator) throws XQueryException {
            expression =
                cloneExpression ? operator.getExpression().cloneExpression() : operator.getExpression();
            ExprResetVarDecls.resetVarDecls(expression);
            if (exprInfo != null) {
                merge(exprInfo, operator.getExprInfo());
            }
        }
        
        // Visits DJoin and other xjoin operators.
        protected void visitXJoinOperator(XJoinOperator operator) throws XQueryException {
            // With a left child of kind 17 only the right child's expression is used, and the join
            // must have no predicate.
            if (operator.getLeftChild().getOperatorKind() != XOperator.XDECLARE) {
                operator.getLeftChild().accept(this);
                assert (this.expression instanceof FLWORExpr);
                FLWORExpr leftChild = (FLWORExpr) this.expression;
                
                operator.getRightChild().accept(this);
                assert (this.expression instanceof FLWORExpr);
                FLWORExpr rightChild = (FLWORExpr) this.expression;
                
                // Clauses of the left child come before those of the right, and the join predicate
                // is ANDed to the combined where clause.
                this.expression = createFLWORExpr(leftChild, rightChild);
                if (operator.getExpression() != null) {
                    Expression expression =
                        cloneExpression ? operator.getExpression().cloneExpression() : operator.getExpression();
                    ExprResetVarDecls.resetVarDecls(expression);                    
                    FLWORExpr flwor = (FLWORExpr) this.expression;
                    Expression whereClause = flwor.getWhereClause();
                    if (whereClause == null) {
                        flwor.setWhereClause(expression);
                    }
                    else {
                        flwor.setWhereClause(new AndExpr(whereClause, expression));    
                    }
                }
            }
            else {
                assert (operator.getExpression() == null);
                operator.getRightChild().accept(this);
            }
        }


        /**
         * <p>Removes all redundant unnecessary for-return expressions if possible.</p>
         * 
         * @param expression the expression
         * @return the std expression
         * @throws XQueryException
         */
        private static Expression removeRedundantFLWOR (Expression expression) throws XQueryException {
            assert expression != null;
            // Anything that is not a for-return flwor of kind 30 is returned unchanged.
            if (expression.getExpressionKind() == Expression.FLWOR_EXPR &&
                ExprUtil.isForReturnFLWOR((FLWORExpr) expression))
            {
                return ExprUtil.removeRedundantFLWOR((FLWORExpr) expression);
            }
            return expression;
        }
        
        /**
         * Creates a let-clause
         * <pre>
         *      let $letVar := letExpr
         * </pre>
         * with return expression $letVar.
         * The variable $letVar must not be null
         * 
         * @param letExpr the let expression
         * @param letVar the let variable
         * @param typeDecl the type declaration, may be null
         * @return the new created flwor
         * @throws XQueryException
         */
        private static FLWORExpr createLetExpr(Expression letExpr, String letVar,
            SequenceType typeDecl)
                throws XQueryException 
        {
            assert letExpr != null;
            assert letVar != null;      
            
            letExpr = removeRedundantFLWOR(letExpr);
            
            // Builds let $letVar := letExpr return $letVar; the type declaration is attached only
            // when given.
            VarName varName = ExprUtil.createVarDeclVarName(letExpr,
                letVar, VarDecl.LET);
            if (typeDecl != null) {
                VarDecl varDecl = varName.getVariableDeclaration();
                varDecl.setTypeDeclaration(typeDecl);
            }
            DefaultExpressionList expressionList = new DefaultExpressionList(1);
            expressionList.add(varName.getVariableDeclaration());
            return new FLWORExpr(expressionList, varName);
        }
    
        /**
         * Creates a for clause
         * <pre>
         *      for $forVar
         * </pre>
         * with return expression $forVar.
         * 
         * @param forExpr the for expression
         * @param forVar the for variable 
         * @return the new created flwor
         * @throws XQueryException
         */
        private static FLWORExpr createForExpr(Expression forExpr, String forVar,
            SequenceType typeDecl) throws XQueryException 
        {   
            assert forExpr != null;
            assert forVar != null;

            forExpr = removeRedundantFLWOR(forExpr);

            VarName varName = ExprUtil.createVarDeclVarName(forExpr, forVar,
                VarDecl.FOR);
            if (typeDecl != null) {
                VarDecl varDecl = varName.getVariableDeclaration();
                varDecl.setTypeDeclaration(typeDecl);
            }
            DefaultExpressionList expressionList = new DefaultExpressionList(1);
            expressionList.add(varName.getVariableDeclaration());
            return new FLWORExpr(expressionList, varName);
        }

        /**
         * Creates a for clause with a positional variable.
         * <pre>
         *      for $forVar at $posVar 
         * </pre>
         * with return expression ($forVar, $posVar).
         * 
         * @param forExpr the for expression
         * @param forVar the for variable
         * @param posVar the positional variable
         * @return the new created flwor
         * @throws XQueryException
         */
        private static FLWORExpr createForExpr(Expression forExpr, String forVar,
            String posVar, SequenceType typeDecl)
                throws XQueryException
        {
            assert forExpr != null;
            assert forVar != null;
            assert posVar != null;

            forExpr = removeRedundantFLWOR(forExpr);
            
            VarName forVarName = ExprUtil.createVarDeclVarName(forExpr, forVar,
                VarDecl.FOR);
            // The positional variable gets a declaration without an expression and is returned
            // next to the for variable as ($forVar, $posVar).
            VarName posVarName = createVarDeclVarName(posVar);
            VarDecl forVarDecl = forVarName.getVariableDeclaration();
            VarDecl posVarDecl = posVarName.getVariableDeclaration();
            forVarDecl.setPositionalVar(posVarDecl);
            if (typeDecl != null) {
                forVarDecl.setTypeDeclaration(typeDecl);
            }
            DefaultExpressionList expressionList = new DefaultExpressionList(1);
            expressionList.add(forVarDecl);
            DefaultExpressionList returnExprList = new DefaultExpressionList(2);
            returnExprList.add(forVarName);
            returnExprList.add(posVarName);
            Expr expr = new Expr(returnExprList);
            return new FLWORExpr(expressionList, expr);
        }
        
        /**
         * Create an flwor expression from two flwor expressions
         * @param flwor1 the left child
         * @param flwor2 the right child
         * @return the new created flwor
         * @throws XQueryException
         */
        private static FLWORExpr createFLWORExpr(FLWORExpr flwor1, FLWORExpr flwor2)
            throws XQueryException
        {
            assert flwor1 != null;
            assert flwor2 != null;

            ExpressionList expressionList = new DefaultExpressionList();
            // For clauses keep their order: all clauses of the left flwor, then all of the right.
            expressionList.addAll(flwor1.getVariables());
            expressionList.addAll(flwor2.getVariables());
              
            // concatenate both return expressions into one sequence
            Expression return1 = flwor1.getReturnExpression();
            Expression return2 = flwor2.getReturnExpression();
            Expr newReturn;
            // A return of kind 29 is cast to Expr and reused as the combined sequence, so the left
            // flwor's own return object is extended in place rather than copied.
            if (return1.getExpressionKind() == Expression.EXPR) {
                newReturn = (Expr) return1;
            }
            else {
                newReturn = new Expr();
                newReturn.getSequence().add(return1);
            }
            // A right return of kind 29 is flattened into the combined sequence, so return1 ($a,
            // $b) and return2 $c give ($a, $b, $c) rather than a nested sequence.
            if (return2.getExpressionKind() == Expression.EXPR) {
                newReturn.getSequence().addAll(((Expr) return2).getSequence());
            }
            else {
                newReturn.getSequence().add(return2);
            }
            // Types in the combined return are reset, because its sequence now holds expressions
            // from both sides.
            ExprResetXQTypes.resetXQTypes(newReturn, true);
            FLWORExpr flwor = new FLWORExpr(expressionList, newReturn);
            
            Expression where1 = flwor1.getWhereClause();
            Expression where2 = flwor2.getWhereClause();
            // Where clauses are kept when only one side has one and ANDed left then right when
            // both have one.
            if (where1 == null) {
                flwor.setWhereClause(where2);
            }
            else if (where2 == null) {
                flwor.setWhereClause(where1);
            }
            else {
                flwor.setWhereClause(new AndExpr(where1, where2));
            }
            OrderByClause orderByClause1 = flwor1.getOrderByClause();
            OrderByClause orderByClause2 = flwor2.getOrderByClause();
            // At most one side may carry an order-by clause; it is kept as it is.
            if (orderByClause1 != null) {
                assert orderByClause2 == null;
                flwor.setOrderByClause(orderByClause1);
            }
            else if (orderByClause2 != null) {
                assert orderByClause1 == null;
                flwor.setOrderByClause(orderByClause2);
            }
            return flwor;
        }

        /**
         * Creates an in clause of a quantifier expression
         * <pre>
         *      $qVar in qExpr
         * </pre>
         * 
         * @param qExpr the in expression
         * @param qVar the quantified variable
         * @param typeDecl the type declaration, may be null
         * @return the new created in clause
         * @throws XQueryException
         */
        private static Expression createInClauseExpr(Expression qExpr, String qVar,
            SequenceType typeDecl)
                throws XQueryException
        {      
            qExpr = removeRedundantFLWOR(qExpr);
            // The result is a bare declaration rather than a flwor, because it becomes one
            // in-clause of a quantified expression.
            VarDecl varDecl = new VarDecl(VarDecl.QUANTIFIED, new QName(qVar), qExpr);
            if (typeDecl != null) {
                varDecl.setTypeDeclaration(typeDecl);
            }
            return varDecl;
        }

        
        /**
         * <p>Create a positional variable declaration from a variable name.</p>
         * 
         * @param variable
         * @return the varname
         */
        private static VarName createVarDeclVarName (String variable) {
            QName qname = new QName(variable);
            VarDecl varDecl = new VarDecl(VarDecl.POSITIONAL, qname, null, null);
            // The reference gets its own cloned QName, so declaration and reference share no name
            // object.
            VarName varName = new VarName(qname.cloneQName());
            varName.setVariableDeclaration(varDecl);
            return varName;
        }
       
        /**
         * Sets the return expression of the following for-return flwor 
         * <pre>
         *     for ... return $var
         * </pre> 
         * 
         * @param flwor the flwor expression
         * @param var the variable name
         * @throws XQueryException
         */
        private static void setReturnExpr(FLWORExpr flwor, String var) throws XQueryException {
            assert flwor != null;
            assert var != null;
            VarDecl varDecl = ExprGetVarDecl.getVarDecl(flwor, var);
            // A variable declared in the flwor is bound to its declaration; otherwise the return
            // is an unbound reference by name.
            if (varDecl != null) {
                QName qname = varDecl.getName();
                VarName varName = new VarName(qname.cloneQName());
                varName.setVariableDeclaration(varDecl);
                flwor.setReturnExpression(varName);
            }
            else {
                QName qname = new QName(var);
                VarName varName = new VarName(qname);
                flwor.setReturnExpression(varName);
            }
            flwor.setXQType(null);
        }
        
        /**
         * <p>Sets the return expression of the flwor to the sequence of
         * the given variables.</p>
         *  
         * @param flwor the flwor expression
         * @param allVariables the set of variables for the return expression (sequence)
         * @throws XQueryException
         */
        private static void setReturnExpr(FLWORExpr flwor, Set allVariables)
            throws XQueryException
        {
            assert flwor != null;
            assert allVariables != null;
            // A single variable goes to the String overload, so the set must hold at least two.
            assert allVariables.size() > 1;
            VarDecl varDecl;
            Expr expr = new Expr();
            // The order of the returned sequence is the set's iteration order.
            Iterator it = allVariables.iterator();
            while (it.hasNext()) {
                String variable = (String) it.next();
                varDecl = ExprGetVarDecl.getVarDecl(flwor, variable);
                if (varDecl != null) {
                    QName qname = varDecl.getName();
                    VarName varName = new VarName(qname.cloneQName());
                    varName.setVariableDeclaration(varDecl);
                    expr.getSequence().add(varName);
                }
                else {
                    QName qname = new QName(variable);
                    VarName varName = new VarName(qname);
                    expr.getSequence().add(varName);
                }
            }
            flwor.setReturnExpression(expr);
            flwor.setXQType(null);
        }

        /**
         * <p>Marks every source not supporting expression info 2 as not
         * supporting expression info 1, unless expression info 1 already
         * has an entry for that source.</p>
         * 
         * @param exprInfo1
         * @param exprInfo2
         */
        private static void merge(ExprInfo exprInfo1, ExprInfo exprInfo2) {
            assert exprInfo1 != null;
            assert exprInfo2 != null;
            assert exprInfo1 != exprInfo2;
            SourceId sourceId;
            Iterator it = exprInfo2.getSourcesNotSupportingExpression();
            while (it.hasNext()) {
                sourceId = (SourceId) it.next();
                // Only sources without an entry are marked unsupported; an existing entry, true or
                // false, is kept, so with S1 already supported and S1, S2 listed, only S2 becomes
                // false.
                if (exprInfo1.getSupportedBySource(sourceId) == null) {
                    exprInfo1.setSupportedBySource(false, sourceId);
                }
            }
        }
    }

    /**
     * <p>Gets all needed external variable declarations. All needed
     * variables will be returned in a map of variable name to variable
     * declarations.</p>
     * 
     */
    private static class AlgebraGetAllExtVarDeclVisitor extends AlgebraPreOrderVisitor {
        /** The algebra prepare context. */
        private AlgebraPrepareContext algebraPrepareContext;
        /** The needed external variables. */
        private Set allExternalVariables;
        /** The external variable declaration list. */
        private HashMap allExtVarDecl;
        /** The variables to xqtype mapping. */
        private Map variablesToXQTypeMapping;
        /** The set of all variables which are sql updated. */
        private Set allVariablesSqlUpdate;
        /** The source info. */
        private SourceInfo sourceInfo;        
              
        /**
         * <p>Returns the declarations of all needed external variables.</p>
         * 
         * @param operator the xproject operator
         * @param algebraPrepareContext the context    
         * @param variablesToXQTypeMapping the variables types
         * @param allVariablesSqlUpdate the set of all variables which are sql updated
         * @return a map containing all external variable decl (var->varDecl)
         * @throws XQueryException
         */
        private HashMap getAllExtVarDecl(XProject operator, AlgebraPrepareContext algebraPrepareContext,
            Map variablesToXQTypeMapping, Set allVariablesSqlUpdate) throws XQueryException
        {
            assert operator != null;
            assert operator.getSourceInfo() != null;
            assert !operator.getAllExternalVariables().isEmpty();
            assert algebraPrepareContext != null;
            assert variablesToXQTypeMapping != null;
            assert !variablesToXQTypeMapping.isEmpty();
            this.algebraPrepareContext = algebraPrepareContext;

            allExternalVariables = operator.getAllExternalVariables();
            allExtVarDecl = new HashMap(allExternalVariables.size());
            this.variablesToXQTypeMapping = variablesToXQTypeMapping;
            sourceInfo = operator.getSourceInfo();
            this.allVariablesSqlUpdate = allVariablesSqlUpdate;
            operator.accept(this);

            // Every external variable of the project must have turned up in a visited expression,
            // giving exactly one declaration per variable.
            assert !allExtVarDecl.isEmpty();
            assert allExtVarDecl.size() == allExternalVariables.size();

            return allExtVarDecl;
        }
        
        /**
         * {@inheritDoc}
         */
        public void visit(XDJoin operator) throws XQueryException 
        {
            // Children are visited before the operator's own expression, so declarations from
            // deeper operators are registered first and later uses only adjust their quantifier.
            super.visit(operator);
            Expression expression = operator.getExpression();
            if (expression != null) {
                // expression can be null
                addExtVarDecl(expression);
            }
        }
        
        /**
         * {@inheritDoc}
         */
        public void visit(XEvaluate operator) throws XQueryException 
        {
             super.visit(operator);
             addExtVarDecl(operator.getExpression());
        }

        /**
         * {@inheritDoc}
         */
        public void visit(XEvery operator) throws XQueryException 
        {
            super.visit(operator);
            addExtVarDecl(operator.getExpression());
        }

        /**
         * {@inheritDoc}
         */
        public void visit(XFunction operator) throws XQueryException {
           super.visit(operator);
           addExtVarDecl(operator.getExpression());
        }

        /**
         * {@inheritDoc}
         */
        public void visit(XIf operator) throws XQueryException 
        {
            super.visit(operator);
            addExtVarDecl(operator.getExpression());
        }

        /**
         * {@inheritDoc}
         */
        public void visit(XJoin operator) throws XQueryException 
        {
            super.visit(operator);
            Expression expression = operator.getExpression();
            if (expression != null) {
                // expression can be null
                addExtVarDecl(expression);
            }
        }

        /**
         * {@inheritDoc}
         */
        public void visit(XSelect operator) throws XQueryException 
        {
            super.visit(operator);
            addExtVarDecl(operator.getExpression());
        }
        
        /**
         * {@inheritDoc}
         */
        public void visit(XSort operator) throws XQueryException 
        {
            super.visit(operator);
            addExtVarDecl(operator.getExpression());
        }

        /**
         * {@inheritDoc}
         */
        public void visit(XSome operator) throws XQueryException 
        {
            super.visit(operator);
            addExtVarDecl(operator.getExpression());
        }
        
        /**
         * {@inheritDoc}
         */
        public void visit(XSource operator) throws XQueryException 
        {
            super.visit(operator);
            addExtVarDecl(operator.getExpression());
        }

        /**
         * {@inheritDoc}
         */
        public void visit(XTag operator) throws XQueryException 
        {
            super.visit(operator);
            addExtVarDecl(operator.getExpression());
        }
        
        /**
         * {@inheritDoc}
         */
        public void visit(XUpdate operator) throws XQueryException 
        {
            super.visit(operator);
            addExtVarDecl(operator.getExpression());
        }

        /**
         * Visits the XUNGROUP operator.
         */
        public void visit(XUngroup operator) throws XQueryException {
            // The children of an ungroup are not visited here; only its source variable is checked
            // as a possible external variable.
            QName qname = new QName(operator.getSourceVariable());
            VarName varName = new VarName(qname);
            addExtVarDecl(varName);
        }
       
        /**
         * <p>Adds the declarations of all external variables used in the
         * expression to the map, or adapts the quantifier of an already
         * registered declaration.
         * </p><p>
         * The algorithm is based on ExprGetAllVariableNames which extracts
         * all varname expressions of the expression.
         * </p>
         *   
         * @param expression the expression
         * @throws XQueryException
         */
        private void addExtVarDecl(Expression expression) throws XQueryException {
            assert expression != null;
            Set allVariableNames = ExprGetAllVariableNames.getVarNameExpressions(expression);
            Iterator it = allVariableNames.iterator();
            while (it.hasNext()) {
                VarName varName = (VarName) it.next();
                // Variables are matched by local part only, so references that differ only in
                // their prefix count as the same external variable.
                String variable = varName.getName().getLocalPart();
                if (allExternalVariables.contains(variable)) {
                   XQType varType = (XQType) variablesToXQTypeMapping.get(variable);
                   // the external variables are declared in the algebra
                   assert varType != null;
                   // The type is cloned because the mapping's type is shared for the whole
                   // algebra; setting the occurrence on it directly would change the type every
                   // later lookup of this variable sees.
                   XQType reducedVarType = (XQType) varType.clone();
                   int parentQuantifier =
                    AlgebraUtil.getQuantifierVariable(varName, reducedVarType,
                        algebraPrepareContext.getStaticContext());
                   reducedVarType.setOccurrence(parentQuantifier);
                   reducedVarType = ExprUtil.reduce(reducedVarType);
                   addExtVarDecl(variable, reducedVarType, varType);
                }
            }
            // This retypes every declaration gathered so far, not only those added by this
            // expression, so earlier declarations are typed again on each call.
            typeExtVarSequenceTypes();
        }
        
        /**
         * <p>Add an external variable declaration. It is possible that a
         * variable is used with different occurrence indicators; the max.
         * indicator will always be used.</p>
         * 
         * @param varName the variable name
         * @param reduced the reduced xq-type of the external variable 
         * @param original the current xq-type of the external variable
         * @throws XQueryException
         */
        private void addExtVarDecl(String varName, XQType reduced, XQType original)
            throws XQueryException 
        {
            assert varName != null;
            assert reduced != null;
            assert original != null;
            VarDecl vd = (VarDecl) allExtVarDecl.get(varName);
            if (vd == null) {
                boolean isUsedInSqlUpdate = isUsedInSqlUpdate(varName, reduced);
                // A row-type declaration built from the unreduced type is used only when the
                // variable is sql updated and the source is SQL; in every other case the
                // declaration is built from the reduced type.
                if (isUsedInSqlUpdate && sourceInfo.getSourceId().isSql()) {
                    vd = ExprUtil.createExternalVarDeclForRowType(varName, original);
                }
                else {
                    vd = ExprUtil.createExternalVarDecl(varName, reduced,
                        sourceInfo.getSourceId().isSql());
                }
                // The declaration always carries the unreduced type, even when its sequence type
                // was built from the reduced one.
                vd.setXQType(original);
                allExtVarDecl.put(varName, vd);
            }
            else {
                // the external variable is already declared, we have to
                // recalculate the quantifier
                int q1 = TypingUtils.quantifierExpr2XQType(vd.getTypeDeclaration().getOccurrenceIndicator());
                int q2 = reduced.quantifier();
                int q3 = TypingUtils.calculateMinMaxQuantifier(q1, q2);
                SequenceType typeDeclaration = vd.getTypeDeclaration();
                typeDeclaration.setOccurrenceIndicator(
                    TypingUtils.quantifierXQType2Expr(q3, reduced.isEmpty()));
                // the xq-type of the external variable must be the same
                assert vd.getXQType() == original;
            }
        }
        
        /**
         * Typechecks all sequence types of the external variables.
         * @throws XQueryException
         */
        private void typeExtVarSequenceTypes() throws XQueryException {
            Iterator it = allExtVarDecl.values().iterator();
            while (it.hasNext()) {
                VarDecl varDecl = (VarDecl) it.next();
                SequenceType sequenceType = varDecl.getTypeDeclaration();
                TypeVisitor typeVisitor = algebraPrepareContext.getTypeVisitor();
                // Row types are allowed only while these sequence types are typed, because
                // sql-update declarations may hold a row type; the flag is cleared again after
                // each one.
                typeVisitor.setAllowRowtypes(true);
                typeVisitor.typeExpression(sequenceType);
                typeVisitor.setAllowRowtypes(false);
            }
        }
            
        /**
         * Checks if the variable is used in an sql update.
         * @param variable the variable name
         * @param xqtype the xq-type of the variable
         * @return true if the variable is sql updateable
         */
        private boolean isUsedInSqlUpdate(String variable, XQType xqtype) {
            assert variable != null;
            assert xqtype != null;
            assert allVariablesSqlUpdate != null;
            if (allVariablesSqlUpdate.contains(variable)) {
                // variables used in sql updates must be elements
                assert xqtype.isElement();
                return true;
            }
            return false;
        }
    }
}
