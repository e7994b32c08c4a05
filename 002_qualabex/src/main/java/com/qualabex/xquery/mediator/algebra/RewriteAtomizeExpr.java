/*
 * Splits operator expressions of an algebra tree so that each remaining piece can be evaluated by
 * one source. Each split-off piece moves into an XLet operator of its own, and its old place gets
 * a variable reference. rewrite picks one of two paths from the algorithm constant. For algebras
 * without stream sources it runs up to three passes in a fixed order: split operands of mixed or
 * unsupported operators, turn references to XDeclare variables into new prolog variables with
 * their own algebras, and, for non built-in sources, move XSelect and XIf conditions into XLets.
 * For stream sources a single pass lifts aggregate, fn:data and fn:document-uri calls on stream
 * variables. Algebra visitors walk the operators and hand each expression to an expression
 * visitor, which queues new XLets in a list that the algebra visitor joins back into the tree and
 * then clears.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AdditiveExpr;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.CastExpr;
import com.qualabex.xquery.expr.CastableExpr;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.InstanceofExpr;
import com.qualabex.xquery.expr.IntersectExceptExpr;
import com.qualabex.xquery.expr.LeftRightHandSideExpression;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.MultiplicativeExpr;
import com.qualabex.xquery.expr.OrExpr;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.RangeExpr;
import com.qualabex.xquery.expr.SubstituteVisitor;
import com.qualabex.xquery.expr.TreatExpr;
import com.qualabex.xquery.expr.UnaryExpr;
import com.qualabex.xquery.expr.UnaryExpression;
import com.qualabex.xquery.expr.UnionExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Rewrite rule that atomizes sub-expressions of operator expressions and moves them into
 * separate let operators, so that each remaining expression can be evaluated by a single source.</p>
 */
public class RewriteAtomizeExpr extends RewriteRule
{
    /**
     * Selects the path for algebras with no stream source at all; rewriteAtomizeNonStreamSources
     * asserts that getNrOfStreamSources() is 0.
     */
    public static final int NON_STREAM_SOURCES = 1;
    /**
     * Selects the path for algebras with at least one stream source; rewriteAtomizeStreamSources
     * asserts that the count is above 0.
     */
    public static final int STREAM_SOURCES     = 2;

    // Interface.
    public void rewrite(Algebra algebra, int algorithm) throws XQueryException
    {
        assert(algebra != null);
        assert(algebra.getRoot() != null);
        assert(algebra.getAlgebraPrepareContext() != null);
        assert(algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
        assert(algebra.getAlgebraPrepareContext().getStaticContext() != null);
        assert(algebra.getAlgebraPrepareContext().getTypeVisitor() != null);
        // The caller must pass one of the two constants. With assertions disabled, any other value
        // reaches the default branch, which does nothing and leaves the result flags as they were.
        assert(algorithm == NON_STREAM_SOURCES || algorithm == STREAM_SOURCES);

        switch(algorithm) {
        case NON_STREAM_SOURCES: rewriteAtomizeNonStreamSources(algebra); break;
        case STREAM_SOURCES:     rewriteAtomizeStreamSources(algebra); break;
        default: assert(false);
        }
    }

    // Implementation.
    private void rewriteAtomizeNonStreamSources(Algebra algebra) throws XQueryException
    {
        assert(algebra != null);
        assert(algebra.getRoot() != null);
        assert(algebra.getAlgebraPrepareContext() != null);
        assert(algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
        assert(algebra.getAlgebraPrepareContext().getStaticContext() != null);
        assert(algebra.getAlgebraPrepareContext().getTypeVisitor() != null);
        // This path keeps the precondition that there are no stream sources; stream variables are
        // handled only by RewriteAtomizeExprForStreamVisitor.
        assert(algebra.getNrOfStreamSources() == 0);

        AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();

        // Atomize the operator expressions whose operands come from different sources.
        RewriteAtomizeExprVisitor atomizeVisitor = new RewriteAtomizeExprVisitor();
        // The expression visitor keeps a back-reference to the algebra visitor. Through it, it
        // reads the source maps, type visitor and name generator, and queues its new XLet
        // operators. Each pass builds new instances, so no per-run state carries over from one
        // pass to the next.
        ExprAtomizeVisitor exprAtomizeVisitor = new ExprAtomizeVisitor(atomizeVisitor);
        boolean isAtomizeChanged = atomizeVisitor.rewrite(algebra, exprAtomizeVisitor, algebraPrepareContext);

        // Atomize references to variables declared by the XDeclare operator.
        RewriteAtomizeExprVisitor declaresVisitor = new RewriteAtomizeExprVisitor();
        // Runs on the tree the first pass left behind. Its new prolog variable declarations
        // collect in declaresVisitor.allVarDeclToAdd and are added to the root XDeclare at the end
        // of its rewrite call.
        ExprAtomizeDeclaresVisitor exprAtomizeDeclaresVisitor = new ExprAtomizeDeclaresVisitor(algebraPrepareContext, declaresVisitor);
        boolean isDeclaresChanged = declaresVisitor.rewrite(algebra, exprAtomizeDeclaresVisitor, algebraPrepareContext);
        
        // Atomize the conditions of XSelect and XIf operators of non built-in sources.
        boolean isXSelectXIfChanged = false;
        // The condition pass is skipped for the built-in XQuery source;
        // RewriteAtomizeXSelectXIfExprVisitor.rewrite asserts that it never sees that source.
        if(algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY) {
            RewriteAtomizeXSelectXIfExprVisitor xSelectXIfVisitor = new RewriteAtomizeXSelectXIfExprVisitor();
            isXSelectXIfChanged = xSelectXIfVisitor.rewrite(algebra);
        }
        
        // The rule reports a change when any pass changed something, and asks for new statistics
        // only then. Quantifiers are not requested here, because the declares pass computes them
        // itself for each algebra it creates.
        isChanged = isAtomizeChanged || isDeclaresChanged || isXSelectXIfChanged; 
        isCalculateQuantifiersNeeded = false;
        isUpdateStatisticsNeeded = isChanged;
    }

    private void rewriteAtomizeStreamSources(Algebra algebra) throws XQueryException {
        assert(algebra != null);
        assert(algebra.getRoot() != null);
        assert(algebra.getAlgebraPrepareContext() != null);
        assert(algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
        assert(algebra.getNrOfStreamSources() > 0);
        
        // The stream path uses its own visitor pair, with no source-instance map and no queued
        // prolog declarations.
        RewriteAtomizeExprForStreamVisitor visitor = new RewriteAtomizeExprForStreamVisitor();
        isChanged = visitor.rewrite(algebra);

        isCalculateQuantifiersNeeded = false;
        // As on the other path, statistics are requested only when the tree actually changed.
        isUpdateStatisticsNeeded = isChanged;
    }

    /**
     * Algebra visitor that atomizes the expressions of the algebra's operators with the help of an
     * expression visitor.
     * <p>
     * How to atomize:<ol>
     *     <li>Depending on whether the expression should eventually return its boolean or its data
     *         value, the expression is embedded is a "fn:data(...)" or a "fn:boolean(...)" function
     *         call.</li>
     *     <li>The resulting expression is put into an XLet operator of it's own.</li>
     *     <li>The expression is replaced by a variable reference expression (which is a variable
     *         declaration expression) to an artificial variable.</li>
     * </ol></p>
     */
    private static class RewriteAtomizeExprVisitor extends AlgebraPreOrderSubstituteVisitor 
    {
        /**
         * Binds all per-run state, derives the variable-to-source-instance and
         * variable-to-source-id maps from the current root, and walks the tree. It then adds any
         * prolog declarations collected during the walk. The asserts after the walk check three
         * things: no operator substitution is left pending, every queued XLet was joined into the
         * tree by some operator, and only the declares visitor collects declarations.
         */
        private boolean rewrite(Algebra algebra, AbstractExprAtomizeVisitor exprVisitor, AlgebraPrepareContext algebraPrepareContext) throws XQueryException
        {
            assert(algebra != null);
            assert(algebra.getRoot() != null);
            assert(algebra.getAllVariablesUsedOnce() != null);
            assert(exprVisitor != null);
            assert(algebraPrepareContext != null);

            this.exprVisitor = exprVisitor;
            this.algebra = algebra;
            root = algebra.getRoot();
            generator = algebraPrepareContext.getAlgebraVarNameGenerator();
            typeVisitor = algebraPrepareContext.getTypeVisitor();
            // Both maps are looked up by the local part of a variable name, for example by
            // PathExpr, VarName and the declares visitor.
            variableToSourceInstMap = SourceInst.getVariableToSourceInstMapping(root, algebraPrepareContext);
            variableToSourceIdMap = AlgebraGetVariableToSourceIdMapping.getVariableToSourceIdMapping(root, algebraPrepareContext);
            this.algebraPrepareContext = algebraPrepareContext;
            
            isChanged = false;
            // Reset on each run and set by visit(XDeclare) during the walk. Until an XDeclare has
            // been seen, isDeclaredByXDeclare answers false for every variable.
            xdeclare = null;
            allVarDeclToAdd = new ArrayList();  // In general, this ArrayList will be empty.
            root.accept(this);
            assert(substitute == null);
            assert(externalExpressions.isEmpty());
            assert((this.exprVisitor instanceof ExprAtomizeVisitor && allVarDeclToAdd.isEmpty())
                    || this.exprVisitor instanceof ExprAtomizeDeclaresVisitor);
            // Only ExprAtomizeDeclaresVisitor fills this list, so after the operand pass the list
            // is empty and the root is not touched.
            if(!allVarDeclToAdd.isEmpty()) {
                addAllVarDecl();
            }
            return isChanged;
        }

        /**
         * Assumes the root is an XReturn over an XDJoin whose left child is the XDeclare, and the
         * casts fail otherwise. Each collected declaration becomes an XDeclare.Var.
         */
        private void addAllVarDecl() throws XQueryException
        {
            assert(!allVarDeclToAdd.isEmpty());
            assert(root.getOperatorKind() == XOperator.XRETURN);  // XReturn

            XReturn xreturn = (XReturn) root;
            XDJoin xdjoin = (XDJoin) xreturn.getChild();
            XDeclare xdeclare = (XDeclare) xdjoin.getLeftChild();
            
            for(Iterator it=allVarDeclToAdd.iterator(); it.hasNext(); ) {
                VarDecl varDecl = (VarDecl) it.next();
                xdeclare.addVariable(new XDeclare.Var(varDecl));
            }
            // Variables are recalculated from the XDeclare upwards, so that the XDJoin and then
            // the root XReturn see the added declarations.
            xdeclare.calculateVariables();
            xdjoin.calculateVariables();
            xreturn.calculateVariables();  // Update root algebra !
        }

        // Visitor.
        public void visit(XDeclare operator) throws XQueryException
        {
            // Only records the operator for isDeclaredByXDeclare; super.visit is not called here.
            xdeclare = operator;
        }

        public void visit(XDJoin operator) throws XQueryException
        {
            // The children are visited first, so atomized parts of nested operators are already
            // placed before this join's own condition is handled.
            super.visit(operator);
            visitXJoinOperator(operator);
        }

        public void visit(XEvaluate operator) throws XQueryException
        {
            if(!operator.getExpression().hasMediatorEvaluatePragma()) {
                // Unlike the selection and join cases, XEvaluate does not place the queued XLets
                // itself. They stay in externalExpressions until the enclosing XLet or XRename
                // visit joins them in.
                if(exprVisitor.atomize(root, operator.getExpression())) {
                    recalculateVariablesFlags.setRecalculateAllExternalVariables();
                    isChanged = true;
                    // The expression was rewritten in place. It is set again before
                    // calculateVariables so that the operator's variable sets reflect the new
                    // variable references.
                    operator.setExpression(operator.getExpression());
                    operator.calculateVariables();
                }
            }
        }

        public void visit(XEvery operator) throws XQueryException
        {
            // Quantifier bodies must consume every XLet they create, so no queued XLet may cross
            // into or out of an XEvery; the same holds for XSome and XSequence.
            assert(externalExpressions.isEmpty());

            super.visit(operator);
            assert(externalExpressions.isEmpty());
        }

        public void visit(XIf operator) throws XQueryException
        {
            assert(externalExpressions.isEmpty());
            // Both branches of an XIf are expected to end in XReturn operators.
            assert(operator.getThenChild().getOperatorKind() == XOperator.XRETURN);  // XReturn
            assert(operator.getElseChild().getOperatorKind() == XOperator.XRETURN);  // XReturn

            super.visit(operator);
            // The branches must have placed all their own XLets before the condition is looked at.
            assert(externalExpressions.isEmpty());             
            // XLets produced from the condition stay queued and are joined by the enclosing XLet
            // or XRename, which visits this XIf through its super.visit call.
            if(exprVisitor.atomize(root, operator.getExpression())) {
                recalculateVariablesFlags.setRecalculateAllExternalVariables();
                isChanged = true;
                operator.setExpression(operator.getExpression());
                operator.calculateVariables(recalculateVariablesFlags);
            }
        }

        public void visit(XJoin operator) throws XQueryException
        {
            super.visit(operator);
            visitXJoinOperator(operator);
        }

        public void visit(XLet operator) throws XQueryException
        {
            super.visit(operator);
            // The queued XLets are combined and become the left input of a new XDJoin whose right
            // input is this XLet. Through substitute, the join replaces the XLet in its parent.
            if(!externalExpressions.isEmpty()) {
                XOperator allXLet = getJoinAtomizedExpressions();
                substitute = AlgebraUtil.createXDJoinVarQfyCal(allXLet, operator, algebra);
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
            assert(externalExpressions.isEmpty());
        }

        public void visit(XOuterJoin operator) throws XQueryException
        {
            // XOuterJoin operators are not expected in the trees this visitor is run on.
            assert(false);
        }

        public void visit(XRename operator) throws XQueryException
        {
            super.visit(operator);
            if(!externalExpressions.isEmpty()) {
                // An XRename directly under a quantifier must not receive extra XLets at this
                // point.
                assert(!operator.isChildOfXQuantify());
                XOperator allXLet = getJoinAtomizedExpressions();
                substitute = AlgebraUtil.createXDJoinVarQfyCal(allXLet, operator, algebra);
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
            assert(externalExpressions.isEmpty());
        }

        public void visit(XSelect operator) throws XQueryException
        {
            super.visit(operator);
            // A selection keeps its new XLets below itself: addAtomizedExpressions joins them with
            // its child, so the new variables exist before the condition is applied.
            if(exprVisitor.atomize(root, operator.getExpression())) {
                recalculateVariablesFlags.setRecalculateAllExternalVariables();
                isChanged = true;
                operator.setExpression(operator.getExpression());
                operator.calculateVariables(recalculateVariablesFlags);
                if(!externalExpressions.isEmpty()) {
                    addAtomizedExpressions(operator);
                    recalculateVariablesFlags.setRecalculateAllVariables();
                }
            }
        }

        public void visit(XSequence operator) throws XQueryException
        {
            assert(externalExpressions.isEmpty());
            assert(AlgebraUtil.isAllChildrenXReturn(operator));

            super.visit(operator);
            assert(externalExpressions.isEmpty());
        }

        public void visit(XSome operator) throws XQueryException
        {
            assert(externalExpressions.isEmpty());

            super.visit(operator);
            assert(externalExpressions.isEmpty());
        }

        public void visit(XSort operator) throws XQueryException
        {
            super.visit(operator);
            // Sort keys are treated like selection conditions: atomized parts are joined under the
            // sort's child before ordering happens.
            if(exprVisitor.atomize(root, operator.getExpression())) {
                recalculateVariablesFlags.setRecalculateAllExternalVariables();
                isChanged = true;
                operator.setExpression(operator.getExpression());
                operator.calculateVariables(recalculateVariablesFlags);
                if(!externalExpressions.isEmpty()) {
                    addAtomizedExpressions(operator);
                    recalculateVariablesFlags.setRecalculateAllVariables();
                }
            }
        }

        private void visitXJoinOperator(XJoinOperator operator) throws XQueryException
        {
            // Joins without a condition expression have nothing to atomize.
            if(operator.getExpression() != null) {
                if(exprVisitor.atomize(root, operator.getExpression())) {
                    recalculateVariablesFlags.setRecalculateAllExternalVariables();
                    isChanged = true;
                    operator.setExpression(operator.getExpression());
                    operator.calculateVariables(recalculateVariablesFlags);
                    if(!externalExpressions.isEmpty()) {
                        // The queued XLets go into the join's own input through the matching
                        // addAtomizedExpressions overload, not to an enclosing operator.
                        addAtomizedExpressions(operator);
                        recalculateVariablesFlags.setRecalculateAllVariables();
                    }
                }
            }
        }

        // Implementation.
        private XOperator getJoinAtomizedExpressions() throws XQueryException
        {
            // Combines every queued XLet into one operator and empties the queue, so each XLet is
            // placed in the tree exactly once. The caller must insert the returned operator.
            assert(!externalExpressions.isEmpty());

            XOperator join = AlgebraUtil.getJoinAllOperatorsVarQfyCal(externalExpressions, algebra);
            externalExpressions.clear();
            return join;
        }

        private void addAtomizedExpressions(XUnaryOperator operator) throws XQueryException
        {
            assert(operator != null);
            assert(!externalExpressions.isEmpty());

            XOperator leftChild, rightChild, join;

            // For a unary operator, the old child becomes the left input and the combined XLets
            // the right input of a new join, which then replaces the child.
            leftChild = operator.getChild();
            rightChild = getJoinAtomizedExpressions();
            join = AlgebraUtil.createXJoinOperatorVarQfyCal(leftChild, rightChild, algebra);
            operator.setChild(join);
            operator.calculateVariables();
        }
        
        private void addAtomizedExpressions(XBinaryOperator operator) throws XQueryException
        {
            assert(operator != null);
            assert(!externalExpressions.isEmpty());

            XOperator leftChild, rightChild, join;

            // For a binary operator only the right child is wrapped: it becomes the left input of
            // an XDJoin whose right input is the combined XLets. The left child is not changed.
            leftChild = operator.getRightChild();
            rightChild = getJoinAtomizedExpressions();
            join = AlgebraUtil.createXDJoinVarQfyCal(leftChild, rightChild, algebra);
            operator.setRightChild(join);
            operator.calculateVariables();
        }

        // Variables.
        private Algebra algebra;
        private XOperator root;
        private VarNameGenerator generator;
        private Map variableToSourceInstMap;
        private Map variableToSourceIdMap;
        /**
         * XLet operators created by ExprAtomizeVisitor.atomizeExpression that have not yet been
         * joined into the tree. The list must be empty whenever a quantifier, sequence or if
         * boundary is crossed, and at the end of rewrite.
         */
        private ArrayList externalExpressions = new ArrayList();
        private AbstractExprAtomizeVisitor exprVisitor;
        private TypeVisitor typeVisitor;
        private AlgebraPrepareContext algebraPrepareContext;
        private XDeclare xdeclare;
        /**
         * Prolog declarations created by ExprAtomizeDeclaresVisitor. Each one needs an
         * XDeclare.Var in the root XDeclare, which addAllVarDecl adds.
         */
        private ArrayList allVarDeclToAdd;
        /**
         * Set when an atomize call modifies an operator's expression; returned by rewrite.
         */
        private boolean isChanged;
    }

    /**
     * Abstract expression visitor that atomizes an expression.
     */
    private abstract static class AbstractExprAtomizeVisitor extends ExprAllVisitor
    {
        protected AbstractExprAtomizeVisitor(RewriteAtomizeExprVisitor atomizeVisitor)
        {
            this.atomizeVisitor = atomizeVisitor;
        }

        /**
         * Rewrites the expression tree in place and returns whether anything was replaced; both
         * implementations reset expressionIsModified on each call.
         */
        public abstract boolean atomize(XOperator root, Expression expression) throws XQueryException;

        /**
         * Returns true only for a non-atomic, non-empty expression whose parent consumes typed
         * values. Such parents are arithmetic, cast, order spec, range, value or general
         * comparison, or a function parameter declared atomic. Example: an element-typed $x/price
         * under an AdditiveExpr gives true, so callers wrap it in fn:data.
         */
        protected boolean getAtomizedValue(Expression expression)
        {
            boolean atomize = false;
            Expression parent = expression.getParent();
            XQType xqtype = expression.getXQTypeOrNone();
            // Atomic or empty types need no fn:data, so for them the answer is false whatever the
            // parent.
            if(!xqtype.isAtomicType() && !xqtype.isEmpty()) {
                switch(parent.getExpressionKind()) {
                case Expression.ADDITIVE_EXPR:
                case Expression.CAST_EXPR:
                case Expression.MULTIPLICATIVE_EXPR:
                case Expression.ORDER_SPEC:
                case Expression.RANGE_EXPR:
                    atomize = true;
                    break;
                case Expression.COMPARISON_EXPR:
                    // NOTE: Don't use getEffectiveBooleanValue(...), since
                    // "expression" is the left hand side(or right hand side).
                    if(!((ComparisonExpr) parent).isNodeComparison()) {
                        atomize = true;
                    }
                    break;
                case Expression.FUNCTION_CALL:
                    atomize = getAtomizedValue((FunctionCall) parent, expression);
                    break;
                default:
                    break;
                }
            }
            return atomize;
        }

        /**
         * Finds the argument by object identity in the call's argument list and reports whether
         * the declared parameter type at the same position is atomic. For a call whose second
         * parameter is declared atomic, passing the second argument gives true.
         */
        protected boolean getAtomizedValue(FunctionCall functionCall, Expression argument)
        {
            assert(functionCall != null);
            assert(argument != null);
            assert(functionCall.hasArguments());
            boolean atomize = true;
            boolean found = false;
            QName name = functionCall.getName();
            ExpressionList args = functionCall.getArguments();
            int arity = args.size();
            FunctionDecl functionDecl = getFunctionDecl(name, arity);
            for(int i=0; i<arity && !found; i++) {
                Expression expression = args.get(i);
                // Identity, not equality: an equal but distinct expression would not match, and
                // the assert below would fire.
                if(expression == argument) {
                    XQType xqtype = functionDecl.getParameters().get(i).getXQTypeOrNone();
                    atomize = xqtype.isAtomicType();
                    found = true;
                }
            }
            assert(found);
            return atomize;
        }

        /**
         * Returns true only for a non-atomic, non-empty operand of and, or, or of fn:not, where
         * only the effective boolean value is used. Such operands are wrapped in fn:boolean
         * instead of fn:data.
         */
        protected boolean getEffectiveBooleanValue(Expression expression)
        {
            boolean effectiveBooleanValue = false;
            Expression parent = expression.getParent();
            XQType xqtype = expression.getXQTypeOrNone();
            if(!xqtype.isAtomicType() && !xqtype.isEmpty()) {
                switch(parent.getExpressionKind()) {
                case Expression.AND_EXPR:
                case Expression.OR_EXPR:
                    effectiveBooleanValue = true;
                    break;
                case Expression.FUNCTION_CALL:
                    FunctionCall functionCall = (FunctionCall) parent;
                    if(functionCall.isBuiltInFunction() && functionCall.getBuiltInFunction() == BuiltInFunctions.FN_NOT) {
                        effectiveBooleanValue = true;
                    }
                    break;
                default:
                    break;
                }
            }
            return effectiveBooleanValue;
        }

        /**
         * Looks the function up in the static context of the shared type visitor. The first
         * declaration returned is used, and at least one must exist for the given name and arity.
         */
        protected FunctionDecl getFunctionDecl(QName name, int arity)
        {
            assert(arity > 0);
            StaticContext staticContext = atomizeVisitor.typeVisitor.getStaticContext();
            FunctionDecl [] functionDecl = staticContext.getFunction(name, arity);
            assert(functionDecl.length > 0);
            return functionDecl[0];
        }

        /**
         * True only when the XDeclare of this algebra has already been visited, declares a
         * variable with this local name, and that variable is not a parameter.
         */
        protected boolean isDeclaredByXDeclare(String variable)
        {
            assert(variable != null);
            boolean isDeclaredByXDeclare = false;
            
            if(atomizeVisitor.xdeclare != null) {
                XDeclare.Var var = atomizeVisitor.xdeclare.getVariable(variable);
                isDeclaredByXDeclare = (var != null) && !var.getVarDecl().isParam();
            }
            return isDeclaredByXDeclare;
        }

        // Variables.
        protected RewriteAtomizeExprVisitor atomizeVisitor;
        /**
         * Set by the concrete visitors whenever they replace an expression; reset at the start of
         * each atomize call.
         */
        protected boolean expressionIsModified = false;
    }

    /**
     * Expression visitor that atomizes the operands of sub-expressions whose operands come from
     * different sources or that are not supported by their source.
     */
    private static class ExprAtomizeVisitor extends AbstractExprAtomizeVisitor
    {
        private ExprAtomizeVisitor(RewriteAtomizeExprVisitor atomizeVisitor)
        {
            super(atomizeVisitor);
        }
        
        // Interface.
        public boolean atomize(XOperator root, Expression expression) throws XQueryException
        {
            // childSources works as a stack of operand sources. Each composite visit saves the
            // parent list, collects one SourceInst per operand, and then passes the common source
            // back up into the parent's list.
            assert(root != null);
            assert(expression != null);
            assert(!expression.hasMediatorEvaluatePragma());
            assert(atomizeVisitor.algebraPrepareContext != null);
            
            // When the prepare context reports the expression as supported, the source-support
            // checks for function calls and unary expressions are skipped.
            isSupportedBySource = atomizeVisitor.algebraPrepareContext.isSupported();
            expressionIsModified = false;
            childSources = new ArrayList();
            expression.accept(this);
            return expressionIsModified;
        }

        // Visitor.
        public void visit(AdditiveExpr expression) throws XQueryException
        {
            List parentChildSources = childSources;
            // postVisit reads indices 0 and 1, so both operands must each add exactly one entry.
            childSources = new ArrayList(2);  // Binary operator.
            super.visit(expression);
            postVisit(expression, parentChildSources);
        }

        public void visit(AndExpr expression) throws XQueryException
        {
            List parentChildSources = childSources;
            childSources = new ArrayList(2);
            super.visit(expression);
            postVisit(expression, parentChildSources);
        }

        public void visit(CastableExpr expression) throws XQueryException
        {
            List parentChildSources = childSources;
            childSources = new ArrayList(1);  // Unary operator.
            super.visit(expression);
            postVisit(expression, parentChildSources);
        }

        public void visit(CastExpr expression) throws XQueryException
        {
            List parentChildSources = childSources;
            childSources = new ArrayList(1);  // Unary operator.
            super.visit(expression);
            postVisit(expression, parentChildSources);
        }

        public void visit(ComparisonExpr expression) throws XQueryException
        {
            List parentChildSources = childSources;
            childSources = new ArrayList(2);  // Binary operator.
            super.visit(expression);
            postVisit(expression, parentChildSources);
        }
        
        public void visit(Expr expression) throws XQueryException
        {
            // An empty sequence expression counts as built-in XQuery, so it never forces its
            // sibling operands apart.
            if(expression.isEmpty()) {
                childSources.add(SourceInst.SOURCEINST_BUILTIN_XQUERY);
            } else {
                super.visit(expression);
            }
        }
        
        public void visit(FunctionCall expression) throws XQueryException
        {
            // Only built-in functions and SQL adaptor extensions are expected in expressions
            // reaching this visitor.
            assert(expression.isBuiltInFunction() || expression.isSQLAdaptorExtension());
            
            boolean tryToAtomize = false;
            List parentChildSources = childSources;
            boolean hasArguments = expression.hasArguments();
            if(hasArguments) {
                childSources = new ArrayList(expression.getArguments().size());
            } else {
                childSources = new ArrayList(1);
            }
            super.visit(expression);
            // One entry per argument has been collected. SOURCEINST_NONE from getCommonSourceInst
            // means the arguments have no single common source.
            SourceInst mySource = SourceInst.getCommonSourceInst(childSources);
            
            if(mySource == SourceInst.SOURCEINST_NONE) {
                tryToAtomize = true;
            } else if(mySource != SourceInst.SOURCEINST_BUILTIN_XQUERY) {
                SourceId sourceId = AlgebraUtil.getSourceId(mySource, atomizeVisitor.algebraPrepareContext);
                // A call is split only when its common real source cannot evaluate it and the
                // context has not marked the expression as supported.
                if(!isSupportedBySource && !SourceId.supports(sourceId, expression, atomizeVisitor.algebraPrepareContext)) {
                    tryToAtomize = true;
                    // Reporting NONE upwards tells the enclosing expression that this call cannot
                    // be evaluated by a single source.
                    mySource = SourceInst.SOURCEINST_NONE;
                }
            }
            if(tryToAtomize) {
                // The source list runs in step with the argument list, one entry per argument.
                // Each argument is atomized or kept by the two-argument atomizeExpression,
                // depending on its own source.
                Iterator sourceIterator = childSources.iterator();
                int size = hasArguments ? expression.getArguments().size() : 0;
                for(int i=0; i<size; i++) {
                    assert(sourceIterator.hasNext());
                    SourceInst sourceInst = (SourceInst) sourceIterator.next();
                    Expression child = expression.getArguments().get(i);
                    expression.getArguments().set(i, atomizeExpression(child, sourceInst));
                }
            }
            // Restores the parent's list and adds this call's source as its single operand entry.
            childSources = parentChildSources;
            childSources.add(mySource);
        }

        public void visit(IfExpr expression) throws XQueryException
        {
            // Only the condition of an if is visited; then and else branches are visited only when
            // they are themselves if expressions. Nothing is added to childSources for the if
            // itself.
            expression.getIfExpression().accept(this);
            if(expression.getThenExpression().getExpressionKind() == Expression.IF_EXPR) {
                expression.getThenExpression().accept(this);
            }
            if(expression.getElseExpression().getExpressionKind() == Expression.IF_EXPR) {
                expression.getElseExpression().accept(this);
            }
        }
        
        public void visit(InstanceofExpr expression) throws XQueryException
        {
            List parentChildSources = childSources;
            childSources = new ArrayList(1);
            super.visit(expression);
            postVisit(expression, parentChildSources);
        }

        public void visit(Literal expression) throws XQueryException
        {
            // Literals belong to no external source and count as built-in XQuery.
            childSources.add(SourceInst.SOURCEINST_BUILTIN_XQUERY);
        }
        
        public void visit(IntersectExceptExpr expression) throws XQueryException
        {
            List parentChildSources = childSources;
            childSources = new ArrayList(2);
            super.visit(expression);
            postVisit(expression, parentChildSources);
        }
        
        public void visit(MultiplicativeExpr expression) throws XQueryException
        {
            List parentChildSources = childSources;
            childSources = new ArrayList(2);
            super.visit(expression);
            postVisit(expression, parentChildSources);
        }

        public void visit(OrderByClause expression) throws XQueryException
        {
            List parentChildSources = childSources;
            // Every order spec expression is atomized through the one-argument atomizeExpression,
            // whatever its source; the common source is only passed upwards.
            ExpressionList orderSpecList = expression.getOrderSpecList();
            childSources = new ArrayList(orderSpecList.size());
            super.visit(expression);
            SourceInst mySource = SourceInst.getCommonSourceInst(childSources);
            int size = orderSpecList.size();
            for(int i=0; i<size; i++) {
                OrderSpec orderSpec= (OrderSpec) orderSpecList.get(i);
                Expression child = orderSpec.getExpression();
                orderSpec.setExpression(atomizeExpression(child));
            }
            childSources = parentChildSources;
            childSources.add(mySource);
        }

        public void visit(OrExpr expression) throws XQueryException
        {
            List parentChildSources = childSources;
            childSources = new ArrayList(2);
            super.visit(expression);
            postVisit(expression, parentChildSources);
        }

        public void visit(PathExpr expression) throws XQueryException
        {
            // The first step must be a variable reference. The whole path is attributed to that
            // variable's source and its other steps are not visited.
            assert(expression.getSteps().get(0) instanceof VarName);
            VarName firstStep = (VarName) expression.getSteps().get(0);
            childSources.add(atomizeVisitor.variableToSourceInstMap.get(firstStep.getName().getLocalPart()));
        }

        public void visit(RangeExpr expression) throws XQueryException
        {
            List parentChildSources = childSources;
            childSources = new ArrayList(2);  // Binary operator.
            super.visit(expression);
            postVisit(expression, parentChildSources);
        }

        public void visit(TreatExpr expression) throws XQueryException
        {
            List parentChildSources = childSources;
            childSources = new ArrayList(1);  // Unary operator.
            super.visit(expression);
            postVisit(expression, parentChildSources);
        }

        public void visit(UnaryExpr expression) throws XQueryException
        {
            List parentChildSources = childSources;
            childSources = new ArrayList(1);  // Unary operator.
            super.visit(expression);
            postVisit(expression, parentChildSources);
        }

        public void visit(UnionExpr expression) throws XQueryException
        {
            List parentChildSources = childSources;
            childSources = new ArrayList(2);  // Binary operator.
            super.visit(expression);
            postVisit(expression, parentChildSources);
        }
        
        public void visit(VarName expression) throws XQueryException
        {
            // The source of a variable reference comes from the map built at the start of the run;
            // an unmapped name adds null.
            childSources.add(atomizeVisitor.variableToSourceInstMap.get(expression.getName().getLocalPart()));
        }

        // Implementation.
        private void postVisit(LeftRightHandSideExpression expression, List parentChildSources) throws XQueryException
        {
            // Example: $a/price < $b/price with $a and $b on different sources gives NONE. Both
            // sides then pass through atomizeExpression with their own sources: element-typed
            // sides become fn:data(...) in new XLets, and the comparison ends up comparing two new
            // let variables.
            SourceInst mySource = SourceInst.getCommonSourceInst(childSources);
            SourceInst leftSourceInst = (SourceInst) childSources.get(0);
            SourceInst rightSourceInst = (SourceInst) childSources.get(1);
            
            if(mySource == SourceInst.SOURCEINST_NONE) {           
                expression.setLeftHandSide(atomizeExpression(expression.getLeftHandSide(), leftSourceInst));
                expression.setRightHandSide(atomizeExpression(expression.getRightHandSide(), rightSourceInst));
            } else if(mySource != SourceInst.SOURCEINST_BUILTIN_XQUERY) {
                SourceId sourceId = AlgebraUtil.getSourceId(mySource, atomizeVisitor.algebraPrepareContext);
                // Operands share one real source, but that source cannot evaluate this operator.
                // Each side is handled by the three-argument overload, which splits out sides the
                // source cannot evaluate even when they are built-in.
                if(!SourceId.isExpressionSupportedBySource(sourceId, expression, atomizeVisitor.algebra)) {
                    expression.setLeftHandSide(atomizeExpression(expression.getLeftHandSide(), leftSourceInst, sourceId));
                    expression.setRightHandSide(atomizeExpression(expression.getRightHandSide(), rightSourceInst, sourceId));
                    // After splitting, this expression is no longer tied to one source, so the
                    // parent sees NONE.
                    mySource = SourceInst.SOURCEINST_NONE;
                }
            }
            childSources = parentChildSources;
            childSources.add(mySource);
        }
        
        private void postVisit(UnaryExpression expression, List parentChildSources) throws XQueryException
        {
            SourceInst mySource = SourceInst.getCommonSourceInst(childSources);
            
            // Unlike binary expressions, a unary expression whose operand has no single source is
            // left as it is.
            if(mySource == SourceInst.SOURCEINST_NONE || mySource == SourceInst.SOURCEINST_BUILTIN_XQUERY) {
                // Nothing to do.
            } else {
                SourceId sourceId = AlgebraUtil.getSourceId(mySource, atomizeVisitor.algebraPrepareContext);
                if(!isSupportedBySource && !SourceId.supports(sourceId, expression, atomizeVisitor.algebraPrepareContext)) {
                    // The single operand is split out unconditionally through the one-argument
                    // atomizeExpression.
                    Expression X = expression.getExpression();
                    expression.setExpression(atomizeExpression(X));
                    mySource = SourceInst.SOURCEINST_NONE;
                }
            }
            childSources = parentChildSources;
            childSources.add(mySource);
        }

        /**
         * Atomizes "expression" if it comes from a real source, or, when it has no such source, only
         * if it is of expression kind 9 or an fn:data or fn:boolean function call.
         */
        private Expression atomizeExpression(Expression expression, SourceInst sourceInst) throws XQueryException
        {
            if(sourceInst == SourceInst.SOURCEINST_NONE || sourceInst == SourceInst.SOURCEINST_BUILTIN_XQUERY) {
                if(expression.getExpressionKind() == Expression.CAST_EXPR
                    || ExprUtil.isFnData(expression) || ExprUtil.isFnBoolean(expression)
                ) {
                    return atomizeExpression(expression);
                } else {
                    return expression;
                }
            } else {
                return atomizeExpression(expression);
            }
        }

        private Expression atomizeExpression(Expression expression, SourceInst sourceInst, SourceId sourceId) throws XQueryException
        {
            // Sides the source cannot evaluate are atomized outright; otherwise the decision falls
            // back to their own source instance.
            if(!isSupportedBySource && !SourceId.isExpressionSupportedBySource(sourceId, expression, atomizeVisitor.algebra)) {
                return atomizeExpression(expression);
            }
            return atomizeExpression(expression, sourceInst);
        }
        
        private Expression atomizeExpression(Expression expression) throws XQueryException
        {
            // Chooses how to split the expression out. fn:data is used when the parent needs typed
            // values, fn:boolean when it needs a truth value, and otherwise the expression itself,
            // unless it is a plain variable reference. The new variable's type comes from the type
            // visitor's fn_data or fn_boolean for the first two choices.
            boolean atomize = false;
            XQType xqtypeVarName = null;

            if(getAtomizedValue(expression)) {
                // Example: an element()* expression under a multiplication becomes fn:data(expr)
                // with the type fn_data computes. An XLet binds it to a generated variable, and
                // the multiplication then reads that variable.
                xqtypeVarName = atomizeVisitor.typeVisitor.fn_data(expression.getXQTypeOrNone());
                expression = ExprUtil.createFunctionCall(BuiltInFunctions.FN_DATA, expression);
                expression.setXQType(xqtypeVarName);
                atomize = true;
            } else if(getEffectiveBooleanValue(expression)) {
                xqtypeVarName = atomizeVisitor.typeVisitor.fn_boolean(expression.getXQTypeOrNone());
                expression = ExprUtil.createFunctionCall(BuiltInFunctions.FN_BOOLEAN, expression);
                expression.setXQType(xqtypeVarName);
                atomize = true;
            } else if(expression.getExpressionKind() != Expression.VAR_NAME) {
                // Don't atomize a plain variable reference.
                xqtypeVarName = expression.getXQTypeOrNone();
                atomize = true;
            }
            if(atomize) {
                // The XLet binds a generated target variable to an XEvaluate of the expression; it
                // waits in the shared queue until an operator visit joins it into the tree.
                XLet xlet = AlgebraUtil.createXLetXEvaluateVarQfyCal(expression, atomizeVisitor.generator, atomizeVisitor.algebra);
                atomizeVisitor.externalExpressions.add(xlet);
                expressionIsModified = true;
                // The returned reference takes the place of the expression in its parent, typed
                // with the type chosen above.
                VarName varName = ExprUtil.createVarDeclVarName(expression, xlet.getTargetVariable(), VarDecl.LET, xqtypeVarName);
                return varName;
            }
            return expression;
        }

        // Variables.
        private List childSources;
        /**
         * Cached from the prepare context at the start of each atomize call.
         */
        private boolean isSupportedBySource;
    }          

    /**
     * Expression visitor that atomizes references to variables declared by the XDeclare operator.
     * Each atomized reference gets a new variable declaration with an algebra of its own.
     */
    private static class ExprAtomizeDeclaresVisitor extends AbstractExprAtomizeVisitor
    {
        private ExprAtomizeDeclaresVisitor(AlgebraPrepareContext algebraPrepareContext, RewriteAtomizeExprVisitor atomizeVisitor)
        {
            super(atomizeVisitor);
            // The context supplies the static context in which the new prolog variables are
            // registered and the list of algebras the new ones join.
            assert(algebraPrepareContext != null);
            
            this.algebraPrepareContext = algebraPrepareContext;
        }

        // Interface.
        public boolean atomize(XOperator root, Expression expression) throws XQueryException
        {
            assert(root != null);
            assert(expression != null);
            assert(!expression.hasMediatorEvaluatePragma());
            
            // This visitor keeps no source stack. Every operand of arithmetic, logical, comparison
            // and range expressions, and every function argument, is checked after its own
            // children.
            expressionIsModified = false;
            expression.accept(this);
            return expressionIsModified;
        }

        // Visitor.
        public void visit(AdditiveExpr expression) throws XQueryException
        {
            super.visit(expression);
            // Children are visited first, so nested operands are replaced before this expression's
            // own operands.
            postVisit(expression);
        }

        public void visit(AndExpr expression) throws XQueryException
        {
            super.visit(expression);
            postVisit(expression);
        }
        
        public void visit(ComparisonExpr expression) throws XQueryException
        {
            super.visit(expression);
            postVisit(expression);
        }

        public void visit(FunctionCall expression) throws XQueryException
        {
            super.visit(expression);
            // Only arguments that were actually replaced are written back into the argument list.
            if(expression.hasArguments()) {
                ExpressionList arguments = expression.getArguments();
                int size = arguments.size();
                for(int ix=0; ix<size; ix++) {
                    Expression argument = arguments.get(ix);
                    Expression atomizedArgument = atomizeExpression(argument);
                    if(argument != atomizedArgument) {
                        arguments.set(ix, atomizedArgument);
                    }
                }
            }
        }
        
        public void visit(MultiplicativeExpr expression) throws XQueryException
        {
            super.visit(expression);
            postVisit(expression);
        }
        
        public void visit(OrExpr expression) throws XQueryException
        {
            super.visit(expression);
            postVisit(expression);
        }

        public void visit(RangeExpr expression) throws XQueryException
        {
            super.visit(expression);
            postVisit(expression);
        }

        // Implementation.
        private void postVisit(LeftRightHandSideExpression expression) throws XQueryException
        {
            assert(expression != null);
            // Both sides are checked independently; a side that is not a reference to an XDeclare
            // variable comes back unchanged.
            expression.setLeftHandSide(atomizeExpression(expression.getLeftHandSide()));
            expression.setRightHandSide(atomizeExpression(expression.getRightHandSide()));
        }

        private Expression atomizeExpression(Expression expression) throws XQueryException
        {
            assert(expression != null);
            // Plain references and paths starting with a reference are checked. Parameters,
            // variables not declared by the XDeclare, and references whose parent does not need
            // fn:data or fn:boolean are returned unchanged.
            VarName varName = getVarName(expression);
            if(varName == null) {
                return expression;
            } else {
                VarDecl varDecl = varName.getVariableDeclaration();
                if(varDecl != null && varDecl.isParam()) {
                    return expression;
                }
                QName qname = varName.getName();
                String variable = qname.getLocalPart();
                if(isDeclaredByXDeclare(variable)) {
                    boolean atomize = false;
                    XQType xqtypeVarName = null;
                    
                    // Unlike ExprAtomizeVisitor, there is no fallback for a raw expression: a
                    // reference is moved out only when it is wrapped in fn:data or fn:boolean.
                    if(getAtomizedValue(expression)) {
                        xqtypeVarName = atomizeVisitor.typeVisitor.fn_data(expression.getXQTypeOrNone());
                        expression = ExprUtil.createFunctionCall(BuiltInFunctions.FN_DATA, expression);
                        expression.setXQType(xqtypeVarName);
                        atomize = true;
                    } else if(getEffectiveBooleanValue(expression)) {
                        expression = ExprUtil.createFunctionCall(BuiltInFunctions.FN_BOOLEAN, expression);
                        // The fn:boolean result is typed as plain xs:boolean here, rather than
                        // through the type visitor.
                        xqtypeVarName = XQType.createXsBoolean();
                        expression.setXQType(xqtypeVarName);
                        atomize = true;
                    }
                    if(atomize) {
                        String newVariable = atomizeVisitor.generator.newVarName();
                        // The wrapped expression becomes the body of a new prolog variable with a
                        // generated name. It is registered in the module that declares the
                        // original variable, and queued for the root XDeclare.
                        VarDecl atomizedVarDecl = new VarDecl(VarDecl.PROLOG, new QName(newVariable), expression);
                        atomizedVarDecl.setXQType(xqtypeVarName);
                        ModuleStaticContext moduleStaticContext = algebraPrepareContext.getStaticContext().getModuleOfVariable(qname);
                        assert(moduleStaticContext != null);
                        moduleStaticContext.addVariable(atomizedVarDecl);
                        assert(atomizeVisitor.allVarDeclToAdd != null);
                        atomizeVisitor.allVarDeclToAdd.add(atomizedVarDecl);

                        // The new variable gets an algebra of its own that declares the original
                        // variable and evaluates the wrapped expression.
                        XOperator root = generateAlgebra(varDecl, expression);
                        assert(root != null);

                        // The new algebra inherits the source id of the original variable, so it
                        // is evaluated where that variable lives.
                        SourceId sourceId = (SourceId) atomizeVisitor.variableToSourceIdMap.get(variable);
                        assert(sourceId != null);

                        Algebra algebra = new Algebra(
                                Algebra.TYPE_VARIABLE, newVariable, moduleStaticContext.getModuleURI(), moduleStaticContext.getLocationURI(), root, algebraPrepareContext
                        );
                        algebra.setOriginalExpression(atomizedVarDecl);
                        algebra.setSourceId(sourceId);
                        // The only reference to the new variable is the one returned below, so the
                        // reference count starts at 1.
                        algebra.setReferenceCount(1);
                        algebraPrepareContext.addAlgebra(algebra);

                        // The new algebra is complete at this point, so its quantifiers and its
                        // set of variables used once are computed here, not by the calling rule.
                        AlgebraCalculateQuantifiers.calculateQuantifiers(algebra, false, true);
                        
                        Set allVariablesUsedOnce = AlgebraGetAllVariablesUsedOnce.getAllVariablesUsedOnce(root);
                        algebra.setAllVariablesUsedOnce(allVariablesUsedOnce);
                        algebra.setAllXFunction(Collections.EMPTY_LIST);
                        assert(AlgebraValidation.isValid(newVariable, algebraPrepareContext, 2));
                        
                        // The enclosing operators must recompute all their variables, since a new
                        // prolog variable now appears in their expressions.
                        atomizeVisitor.recalculateVariablesFlags.setRecalculateAllVariables();
                        expressionIsModified = true;
                        
                        VarName varname;
                        varname = atomizedVarDecl.createVarName();
                        // The replacing reference carries the same type as the new declaration.
                        varname.setXQType(xqtypeVarName);
                        return varname;
                    } else {
                        return expression;
                    }
                } else {
                    return expression;
                }
            }
        }

        /**
         * Builds XReturn(letVariable) over XDJoin(XDeclare(externalVariable), XLet(letVariable
         * over XEvaluate(tmpVariable, expression))). The root has the XReturn, XDJoin and XDeclare
         * shape that addAllVarDecl expects. Both variable names are fresh from the generator.
         */
        private XReturn generateAlgebra(VarDecl externalVariable, Expression expression) throws XQueryException
        {
            assert(externalVariable != null);
            assert(expression != null);

            XDeclare xdeclare = AlgebraUtil.createXDeclareVarCal(externalVariable);
            String tmpVariable = atomizeVisitor.generator.newVarName();
            XEvaluate xevaluate = AlgebraUtil.createXEvaluateVarCal(tmpVariable, expression);
            String letVariable = atomizeVisitor.generator.newVarName();
            XLet xlet = AlgebraUtil.createXLetVarCal(tmpVariable, letVariable, xevaluate);
            XDJoin xdjoin = AlgebraUtil.createXDJoinVarCal(xdeclare, xlet);
            XReturn xreturn = AlgebraUtil.createXReturnVarCal(letVariable, xdjoin);
            return xreturn;
        }

        /**
         * Returns the reference itself, or the first step of a path, searched recursively; any
         * other kind gives null. Example: $d/a/b yields $d.
         */
        private VarName getVarName(Expression expression)
        {
            assert(expression != null);
            VarName varName = null;
            if(expression.getExpressionKind() == Expression.VAR_NAME) {  // Variable reference.
                varName = (VarName) expression;
            } else if(expression.getExpressionKind() == Expression.PATH_EXPR) {  // Path expression.
                PathExpr pathExpr = (PathExpr) expression;
                Expression step = pathExpr.getSteps().get(0);
                varName = getVarName(step);
            }
            return varName;
        }
        
        private AlgebraPrepareContext algebraPrepareContext;
    }

    /**
     * Expression visitor that replaces aggregate, fn:data and fn:document-uri function calls on a
     * variable reference of a stream source by a reference to a new variable, and collects an
     * XLet operator for each replaced function call.
     */
    private static class ExprAtomizeForStreamVisitor extends SubstituteVisitor
    {
        /**
         * Rewrites the expression in place and returns the XLet operators created for it; the list
         * is empty when nothing matched. Each XLet evaluates one lifted call and binds it to a
         * generated variable.
         */
        private ArrayList atomizeForStream(Expression expression, Algebra algebra, Map variableToSourceIdMapping) throws XQueryException
        {
            assert(expression != null);
            assert(algebra != null);
            assert(algebra.getAlgebraPrepareContext() != null);
            assert(algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
            assert(algebra.getNrOfStreamSources() > 0);
            assert(variableToSourceIdMapping != null && !variableToSourceIdMapping.isEmpty());

            this.expression = expression;
            this.algebra = algebra;
            this.varNameGenerator = algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator();
            this.allXLet = new ArrayList();
            this.variableToSourceIdMapping = variableToSourceIdMapping;

            expression.accept(this);
            return allXLet;
        }

        // Visitor.
        public void visit(FunctionCall expression) throws XQueryException
        {
            super.visit(expression);
            // The expression handed to atomizeForStream is never itself replaced, even if it is
            // such a call; only calls nested inside it are lifted.
            if(this.expression != expression) {
                if(isSupportedByStream(expression)) {
                    assert(expression.hasArguments());

                    // isSupportedByStream accepts only patterns whose argument is a variable
                    // reference, so the first argument is cast to VarName.
                    VarName varName = (VarName) expression.getArguments().get(0);
                    SourceId sourceId = (SourceId) variableToSourceIdMapping.get(varName.getName().getLocalPart());
                    // Calls on variables of non-stream sources stay in place.
                    if(sourceId.isStream()) {
                        assert(SourceId.supports(sourceId, expression, XOperator.XEVALUATE, Collections.EMPTY_SET, algebra));
                        
                        String variable = varNameGenerator.newVarName();
                        
                        VarName newVarName;
                        newVarName = ExprUtil.createVarDeclVarName(expression, variable, VarDecl.LET);
                        newVarName.setXQType(expression.getXQType());
                        // The new reference, typed like the call, is handed to SubstituteVisitor
                        // as the replacement for this call.
                        setSubstituteExpression(newVarName);
                        
                        XLet xlet;
                        // The XLet binds the same generated variable that the replacing reference
                        // names, so the two stay linked by name.
                        xlet = AlgebraUtil.createXLetXEvaluateVarQfyCal(variable, expression, varNameGenerator, algebra);
                        boolean isAdded = allXLet.add(xlet);
                        assert(isAdded);
                    }
                }
            }
        }

        /**
         * Accepts aggregate functions, fn:document-uri and fn:data, each only with a variable
         * reference argument; any other call gives false.
         */
        private boolean isSupportedByStream(FunctionCall expression)
        {
            assert(expression != null);
            if(ExprUtil.isAggregateFunctionWithVarNameArgument(expression)) {
                return true;
            }
            if(ExprUtil.isFnDocumentUriWithVarNameArgument(expression)) {
                return true;
            }
            if(ExprUtil.isFnDataVarName(expression)) {
                return true;
            }
            return false;
        }

        // Variables.
        private Expression expression;
        private Algebra algebra;
        private VarNameGenerator varNameGenerator;
        private ArrayList allXLet;
        private Map variableToSourceIdMapping;
    }
            
    /**
     * Algebra visitor that atomizes a function call expression that is an aggregate function,
     * fn:data or fn:document-uri with a variable reference argument, if the variable is a stream
     * variable.
     */
    private static class RewriteAtomizeExprForStreamVisitor extends AlgebraPreOrderSubstituteVisitor
    {
        /**
         * Builds the variable-to-source-id map once per run and walks the tree; isChanged is set
         * only when some XLet or XRename actually joins lifted calls.
         */
        private boolean rewrite(Algebra algebra) throws XQueryException
        {
            assert(algebra != null);
            assert(algebra.getNrOfStreamSources() > 0);
            assert(algebra.getRoot() != null);
            assert(algebra.getAlgebraPrepareContext() != null);
            
            this.algebra = algebra;
            isChanged = false;

            XOperator root = algebra.getRoot();
            variableToSourceIdMapping = AlgebraGetVariableToSourceIdMapping.getVariableToSourceIdMapping(root, algebra.getAlgebraPrepareContext());
            root.accept(this);
            return isChanged;
        }

        // Implementation.
        private ArrayList atomizeForStream(Expression expression) throws XQueryException
        {
            assert(expression != null);

            ExprAtomizeForStreamVisitor visitor = new ExprAtomizeForStreamVisitor();
            return visitor.atomizeForStream(expression, algebra, variableToSourceIdMapping);
        }
        
        // Visitor.
        public void visit(XEvaluate operator) throws XQueryException
        {
            // Lifted XLets are kept in the allXLet field until the enclosing XLet or XRename
            // visit, after its super.visit, joins them above itself.
            Expression expresssion = operator.getExpression();
            allXLet = atomizeForStream(expresssion);
            assert(allXLet != null);

            if(!allXLet.isEmpty()) {
                // The root expression object was changed in place and is set again, so that the
                // operator recomputes its variables.
                operator.setExpression(expresssion);
                operator.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllExternalVariables();
            }
        }

        public void visit(XLet operator) throws XQueryException
        {
            super.visit(operator);
            // allXLet is null before any XEvaluate is seen and after each join, so each batch is
            // joined only once.
            if(allXLet != null && !allXLet.isEmpty()) {
                substitute = joinAllXLet(operator);
                recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
                isChanged = true;
            }
        }

        public void visit(XRename operator) throws XQueryException
        {
            super.visit(operator);
            if(allXLet != null && !allXLet.isEmpty()) {
                substitute = joinAllXLet(operator);
                recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
                isChanged = true;
            }
        }
        
        /**
         * Combines the pending XLets, clears the field, and returns an XDJoin with the combined
         * XLets as left input and this operator as right input; the caller installs it through
         * substitute.
         */
        private XDJoin joinAllXLet(XOperator operator) throws XQueryException
        {
            assert(operator != null);
            assert(operator.getOperatorKind() == XOperator.XLET || operator.getOperatorKind() == XOperator.XRENAME);  // XLet or XRename
            assert(allXLet != null);
            assert(!allXLet.isEmpty());

            XOperator joinAllXLet = AlgebraUtil.getJoinAllOperatorsVarQfyCal(allXLet, algebra);
            allXLet = null;
            return AlgebraUtil.createXDJoinVarQfyCal(joinAllXLet, operator, algebra);
        }
            
        // Variables.
        private Algebra algebra;
        private ArrayList allXLet;
        private Map variableToSourceIdMapping;
        private boolean isChanged;
    }

    /**
     * Algebra visitor that moves the conditions of XSelect operators and of XIf operators below an
     * XLet or XRename operator into XLet operators of their own, when the variables of the condition
     * share a common source. The condition is replaced by a reference to the new variable.
     */
    private static class RewriteAtomizeXSelectXIfExprVisitor extends AlgebraPreOrderSubstituteVisitor
    {
        /**
         * Resets per-run state, builds the variable-to-source-instance map for the root, and walks
         * the tree. Only non built-in sources are allowed, which rewriteAtomizeNonStreamSources
         * guarantees.
         */
        private boolean rewrite(Algebra algebra) throws XQueryException
        {
            assert(algebra != null);
            assert(algebra.getRoot() != null);
            assert(algebra.getAllVariablesUsedOnce() != null);
            assert(algebra.getAlgebraPrepareContext() != null);
            assert(algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY);
            
            this.algebra = algebra;
            
            XOperator root = algebra.getRoot();
            algebraPrepareContext = algebra.getAlgebraPrepareContext();
            generator = algebraPrepareContext.getAlgebraVarNameGenerator();
            variableToSourceInstMap = SourceInst.getVariableToSourceInstMapping(root, algebraPrepareContext);
            isChanged = false;
            // Positional variable names of the XRename operators seen so far in the walk;
            // isAllPosVar uses them to leave position-only conditions in place.
            allPosVar = new HashSet();
            
            root.accept(this);
            assert(substitute == null);            
            return isChanged;
        }

        // Visitor.
        public void visit(XSelect operator) throws XQueryException
        {
            super.visit(operator);

            Set expressionVariables = operator.getExpressionVariables();
            // Conditions without variables have no source to belong to and are skipped.
            if(!expressionVariables.isEmpty()) {
                Expression expression = operator.getExpression();
                // Conditions referring only to positional variables are kept in the selection.
                if(!isAllPosVar(expression)) {
                    SourceInst sourceInst = SourceInst.getCommonSourceInst(variableToSourceInstMap, expressionVariables);
                    // Only conditions whose variables share one real source are moved out.
                    if(sourceInst == SourceInst.SOURCEINST_NONE || sourceInst == SourceInst.SOURCEINST_BUILTIN_XQUERY) {
                        // Nothing to do.
                    } else {
                        XQType xqtypeVarName = null;
                        XQType xqtypeExpression = expression.getXQType();
                        // Empty-typed conditions, and conditions that are already a boolean
                        // variable reference, stay as they are.
                        if(!xqtypeExpression.isEmpty() && !(expression.getExpressionKind() == Expression.VAR_NAME && xqtypeExpression.isXsBoolean())) {
                            if(!xqtypeExpression.isXsBoolean()) {
                                // Add fn:boolean(.).
                                xqtypeVarName = algebraPrepareContext.getTypeVisitor().fn_boolean(xqtypeExpression);
                                expression = ExprUtil.createFunctionCall(BuiltInFunctions.FN_BOOLEAN, expression);
                                expression.setXQType(xqtypeVarName);
                            } else {
                                // A condition already typed xs:boolean is moved unchanged; its
                                // type is cloned for the new variable.
                                xqtypeVarName = (XQType) xqtypeExpression.clone();
                            }
                            XLet xlet = AlgebraUtil.createXLetXEvaluateVarQfyCal(expression, generator, algebra);                                
                            // The new XLet joins with the selection's old child, so the selection
                            // reads the new boolean variable from its input.
                            XJoinOperator xjoin = AlgebraUtil.createXJoinOperatorVarQfyCal(operator.getChild(), xlet, algebra);
                            VarName varname = ExprUtil.createVarDeclVarName(expression, xlet.getTargetVariable(), VarDecl.LET, xqtypeVarName);
                            operator.setExpression(varname);
                            operator.setChild(xjoin);
                            operator.calculateVariables();

                            recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
                            isChanged = true;
                        }
                    }
                }
            }
        }

        public void visit(XLet operator) throws XQueryException
        {
            super.visit(operator);
            // An XIf directly under this XLet has its condition handled once its subtree has been
            // visited.
            if(operator.getChild().getOperatorKind() == XOperator.XIF) {  // XIf
                XIf xif = (XIf) operator.getChild();
                handleXIf(xif, operator);
            }
        }

        public void visit(XRename operator) throws XQueryException
        {
            // Positional variables are registered before descending, so selections below this
            // XRename can recognise them; the assert requires each name to be unique in the tree.
            if(operator.hasPositionalVariable()) {
                String posVar = operator.getPositionalVariable();
                boolean isAdded = allPosVar.add(posVar);
                assert(isAdded);
            }
            super.visit(operator);
            if(operator.getChild().getOperatorKind() == XOperator.XIF) {  // XIf
                XIf xif = (XIf) operator.getChild();
                handleXIf(xif, operator);
            }
        }

        // Implementation.
        private void handleXIf(XIf xif, XOperator parent) throws XQueryException
        {
            assert(xif != null);
            assert(parent != null);
            assert(parent.getOperatorKind() == XOperator.XLET || parent.getOperatorKind() == XOperator.XRENAME);  // XLet or XRename
            Set expressionVariables = xif.getExpressionVariables();
            if(!expressionVariables.isEmpty()) {
                Expression expression = xif.getExpression();
                SourceInst sourceInst = SourceInst.getCommonSourceInst(variableToSourceInstMap, expressionVariables);
                if(sourceInst == SourceInst.SOURCEINST_NONE || sourceInst == SourceInst.SOURCEINST_BUILTIN_XQUERY) {
                    // Nothing to do.
                } else {
                    XQType xqtypeVarName = null;
                    XQType xqtypeExpression = expression.getXQType();                       
                    boolean isXsBoolean = xqtypeExpression.isXsBoolean();
                    if(!((expression.getExpressionKind() == Expression.VAR_NAME || expression.getExpressionKind() == Expression.INSTANCEOF_EXPR) && isXsBoolean)) {
                        if(isXsBoolean) {
                            xqtypeVarName = (XQType) xqtypeExpression.clone();
                        } else {
                            // Add fn:boolean(.).
                            xqtypeVarName = algebraPrepareContext.getTypeVisitor().fn_boolean(xqtypeExpression);
                            expression = ExprUtil.createFunctionCall(BuiltInFunctions.FN_BOOLEAN, expression);
                            expression.setXQType(xqtypeVarName);
                        }     
                        XLet xlet = AlgebraUtil.createXLetXEvaluateVarQfyCal(expression, generator, algebra);                                
                        VarName varname = ExprUtil.createVarDeclVarName(expression, xlet.getTargetVariable(), VarDecl.LET, xqtypeVarName);

                        xif.setExpression(varname);
                        xif.calculateVariables();
                        // The XIf and then its parent recompute their variables before being
                        // wrapped, so the XDJoin is built from up-to-date variable sets.
                        parent.calculateVariables();

                        XDJoin xdjoin = AlgebraUtil.createXDJoinVarQfyCal(xlet, parent, algebra);
                        substitute = xdjoin;
                        recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
                        isChanged = true;
                    }
                }
            }
        }

        /**
         * Only called once positional variables are known; with none recorded, the answer is false
         * and no visitor runs.
         */
        private boolean isAllPosVar(Expression expression) throws XQueryException
        {
            assert(expression != null);
            assert(allPosVar != null);

            boolean isAllPosVar = false;
            if(!allPosVar.isEmpty()) {
                ExprIsAllPosVarVisitor visitor = new ExprIsAllPosVarVisitor();
                isAllPosVar = visitor.isAllPosVar(expression, allPosVar);
            }
            return isAllPosVar;
        }

        // Variables.
        private Algebra algebra;
        private VarNameGenerator generator;
        private Map variableToSourceInstMap;
        private boolean isChanged;
        private AlgebraPrepareContext algebraPrepareContext;
        private Set allPosVar;
    }

    /**
     * Expression visitor that returns "true" if all variable references of "expression" refer to
     * positional variables.
     */
    private static class ExprIsAllPosVarVisitor extends ExprAllVisitor
    {
        // Interface.
        private boolean isAllPosVar(Expression expression, Set allPosVar) throws XQueryException
        {
            assert(expression != null);
            assert(allPosVar != null);
            assert(!allPosVar.isEmpty());
            
            // Starts true and drops to false at the first reference to a non-positional variable,
            // so an expression with no references at all yields true.
            isAllPosVar = true;
            this.allPosVar = allPosVar;
            expression.accept(this);
            return isAllPosVar;
        }
        
        // Visitor.
        public void visit(VarName expression) throws XQueryException
        {
            // Once a non-positional reference has been found, further references are not checked.
            if(isAllPosVar){
                String variable = expression.getName().getLocalPart();
                if(!allPosVar.contains(variable)){
                    isAllPosVar = false;
                }
            }
        }
        
        // Variables.
        private Set allPosVar;
        private boolean isAllPosVar;
    }
}
