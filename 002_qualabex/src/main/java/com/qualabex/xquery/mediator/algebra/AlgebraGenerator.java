package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.ModuleStaticContext;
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
import com.qualabex.xquery.expr.CastExpr;
import com.qualabex.xquery.expr.CastableExpr;
import com.qualabex.xquery.expr.CommentTest;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompCommentConstructor;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompNCName;
import com.qualabex.xquery.expr.CompPIConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.DeleteExpr;
import com.qualabex.xquery.expr.DirCommentConstructor;
import com.qualabex.xquery.expr.DirElemConstructor;
import com.qualabex.xquery.expr.DirPIConstructor;
import com.qualabex.xquery.expr.DocumentTest;
import com.qualabex.xquery.expr.ElementCharContent;
import com.qualabex.xquery.expr.ElementTest;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FilterExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.InsertExpr;
import com.qualabex.xquery.expr.InstanceofExpr;
import com.qualabex.xquery.expr.IntersectExceptExpr;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.MultiplicativeExpr;
import com.qualabex.xquery.expr.NameTest;
import com.qualabex.xquery.expr.OrExpr;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.PITest;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QuantifiedExpr;
import com.qualabex.xquery.expr.RangeExpr;
import com.qualabex.xquery.expr.RenameExpr;
import com.qualabex.xquery.expr.ReplaceExpr;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.SingleType;
import com.qualabex.xquery.expr.TextTest;
import com.qualabex.xquery.expr.TransformExpr;
import com.qualabex.xquery.expr.TreatExpr;
import com.qualabex.xquery.expr.UnaryExpr;
import com.qualabex.xquery.expr.UnionExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.expr.WindowClause;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.PassThroughInfo;
import com.qualabex.xquery.mediator.PrepareContextImpl;
import com.qualabex.xquery.mediator.UpdateBatchContext;
import com.qualabex.xquery.mediator.normalize.NormalizeVisitor;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.SetUtility;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;
import java.util.List;

/**
 * Algebra builder generates an {@link com.qualabex.xquery.mediator.algebra.Algebra Algebra} for the
 * <code>main module</code>, the called <code>functions</code> and the used <code>prolog variables</code>.
 *
 * <p>Algebra generation is performed by the
 * {@link com.qualabex.xquery.mediator.algebra.AlgebraGenerator#generate(com.qualabex.xquery.mediator.algebra.AlgebraPrepareContext, com.qualabex.xquery.expr.Expression) generate}
 * method. It requires a {@link com.qualabex.xquery.mediator.algebra.AlgebraPrepareContext AlgebraPrepareContext} with
 * no algebras yet and a <code>static context</code> with a <code>main module</code>.
 *
 * <p>Algebra generation is recursive. First, the body of the <code>main module</code> is processed, its root
 * operator is generated and an Algebra object is added to the supplied <code>Algebra Prepare Context</code>.
 *
 * <p>Next, all the user <code>function</code> declarations which are called and the <code>prolog variables</code> used in
 * the Query Body or the Query Body of a called function are processed. For user functions, Algebra Generation is
 * recursive and all the functions and prolog variables called or used by the functions are processed.
 *
 * <p>Note: the following invariants should hold when this method finishes successfully:
 *
 * <ul>
 *      <li>There is an {@link com.qualabex.xquery.mediator.algebra.Algebra Algebra} object registered in the
 *          <code>algebra prepare context</code> with algebra name <code>:main:</code> and algebra type
 *          <code>main</code>.</li>
 *
 *      <li>For each called user function which is not a pass-through function there is an Algebra with algebra name
 *          equal to the function name and algebra type set to <code>function</code>.</li>
 *
 *      <li>For each used prolog variable which is not external there is an Algebra with algebra name equal to the
 *          variable name and algebra type set to <code>prolog variable</code>.</li>
 *
 *      <li>No algebra is generated twice for the same user function or prolog variable.</li>
 * </ul>
 *
 * @see com.qualabex.xquery.mediator.algebra.Algebra
 * @see com.qualabex.xquery.mediator.algebra.AlgebraPrepareContext
 */
public class AlgebraGenerator {
    private static Logger logger = LogManager.getInstance().comEllefenXqueryMediatorAlgebra;

    /**
     * The constructor has private access as this class is not supposed to be instantiated.
     */
    private AlgebraGenerator() {
    }

    /**
     * Generates the algebra which defines the evaluation <code>algorithm</code> of the <code>main module</code>.
     *
     * <p>Note: the <code>AlgebraPrepareContext</code> should not have any Algebra objects initially.
     * @param algebraPrepareContext the AlgebraPreparecontext object
     * @param mainQueryBody the query body of the Main query
     * @throws com.qualabex.xquery.util.XQueryException
     * @see com.qualabex.xquery.mediator.algebra.AlgebraPrepareContext
     */
    public static void generate(AlgebraPrepareContext algebraPrepareContext,
                                final Expression mainQueryBody) throws XQueryException {

        /* Validate parameters. */
        assert algebraPrepareContext != null;
        // Generation must start from an empty context. Functions and variables are skipped
        // whenever an algebra of that name already exists.
        assert algebraPrepareContext.getNrOfAlgebras() == 0;
        assert algebraPrepareContext.getStaticContext() != null;
        assert algebraPrepareContext.getStaticContext().getMainModule() != null;
        assert mainQueryBody != null;

        final StaticContext staticContext = algebraPrepareContext.getStaticContext();

        /* Algebra generation for the Main module (algebra type 0). */
        final ModuleStaticContext mainModule = staticContext.getMainModule();
        // The main algebra is registered under this name. Function and variable algebras use their
        // own names, so they never collide with it.
        final String main = ":main:";
        generate(algebraPrepareContext, 0, main, false, mainModule, mainQueryBody, mainQueryBody);

        assert algebraPrepareContext.getAlgebra(main) != null;
        assert algebraPrepareContext.getAlgebra(main).getType() == Algebra.TYPE_MAIN;
    }

    /**
     * Generates the algebra which defines the evaluation <code>algorithm</code> of the query <code>body</code> of a
     * <code>user function</code> or <code>prolog variable</code>.
     *
     * <p>Note: this method assumes that the whole <code>XQuery</code> <code>expression</code> corresponding to a
     * <code>user function declaration</code> or <code>prolog variable</code> is contained in the supplied
     * <code>declaringExpression</code>.
     * @param algebraPrepareContext
     * @param type algebra type
     * @param name algebra name
     * @param recursive
     * @param moduleStaticContext
     * @param declaringExpression
     * @param expression The expression which needs to be processed and Algebra generated.
     * @throws com.qualabex.xquery.util.XQueryException
     */
    public static void generate(AlgebraPrepareContext algebraPrepareContext,
                                final int type, final String name, final boolean recursive,
                                final ModuleStaticContext moduleStaticContext,
                                final Expression declaringExpression,
                                final Expression expression) throws XQueryException {

        /* Validate parameters. */
        assert algebraPrepareContext != null;
        assert name != null;
        // Each algebra name is generated at most once. Callers check for an existing algebra
        // before recursing.
        assert algebraPrepareContext.getAlgebra(name) == null;
        assert expression != null;

        /* Generate algebra into algebraPrepareContext */
        generate(expression, moduleStaticContext, algebraPrepareContext, type, name);

        /* Retrieve newly generated Algebra. */
        final Algebra algebra = algebraPrepareContext.getAlgebra(name);

        /* Original expression is kept only for user functions and prolog variables. */
        algebra.setRecursive(recursive);
        // Type 0 is the main module. Its declaring expression is not stored, while functions (1)
        // and prolog variables (2) keep theirs.
        if (algebra.getType() != Algebra.TYPE_MAIN) {
            algebra.setOriginalExpression(declaringExpression);
        }

        /* Root algebra operator of the Algebra. */
        XOperator initialAlgebra = algebra.getRoot();
        assert initialAlgebra != null;

        /* Statistics computed for the algebra. */
        AlgebraUpdateStatistics.update(algebra);

        /* Data quantifiers should be calculated for subtrees. */
        AlgebraCalculateQuantifiers.calculateQuantifiers(algebra, false, true);

        /* Check the consistency of the algebra. */
        assert AlgebraValidation.isValid(name, algebraPrepareContext, 4);

        /* Serialize if the logging option is set. */
        if (logger.isLoggable()) {
            AlgebraSerializer.log(algebra, "Initial Algebra of '" + name + "'");
        }

        /* Process the prolog variables used by the algebra. */
        XDeclare xDeclare = XDeclare.findXDeclare(initialAlgebra);
        if (xDeclare != null) {
            StaticContext staticContext = algebraPrepareContext.getStaticContext();
            assert staticContext != null;
            Iterator iter = xDeclare.getAllDeclaredVariables().iterator();
            while (iter.hasNext()) {
                String declaredVariable = (String) iter.next();

                /* Process the variable if there is no corresponding algebra. */
                if (algebraPrepareContext.getAlgebra(declaredVariable) == null) {
                    VarDecl varDecl = xDeclare.getVariable(declaredVariable).getVarDecl();

                    /* Process only the prolog variables with an expression. */
                    if (varDecl.isProlog() && !varDecl.isExternal()) {
                        Expression varDeclExpr = varDecl.getExpression();
                        assert varDeclExpr != null;

                        if (logger.isLoggable()) {
                            logger.log("Preparing body of prolog variable " + varDecl.getName()
                                    + " (original name: " + varDecl.getOriginalName() + ")");
                        }

                        /* Generate algebra for the prolog variable (algebra type 2). */
                        ModuleStaticContext varModuleStaticContext = staticContext.getModuleOfVariable(varDecl.getName());
                        assert varModuleStaticContext != null;
                        generate(algebraPrepareContext, 2,
                                declaredVariable, false, varModuleStaticContext, varDecl, varDeclExpr);
                    }
                }
            }
        }

        /* Process all called user functions. */
        List allXFunction = algebra.getAllXFunction();
        if (!allXFunction.isEmpty()) { 
           Iterator it = allXFunction.iterator();
            while (it.hasNext()) {
                XFunction operator = (XFunction) it.next();

                /* Process only user functions with no algebra that are not pass-through functions. */
                assert !operator.isExternal() && !operator.isNative();
                FunctionDecl[] decls = algebraPrepareContext.getStaticContext().getFunction(operator.getNameAsQName(),
                                                                                            operator.nrOfArguments());
                // Exactly one declaration is expected for a given name and arity.
                assert decls != null && decls.length == 1;
                FunctionDecl decl = decls[0];
                // Each algebra is added to the prepare context before its called functions are
                // scanned. A self-recursive or mutually recursive function therefore already has
                // an algebra when it is met again, and generation does not loop. Pass-through
                // functions never get an algebra of their own.
                if (algebraPrepareContext.getAlgebra(operator.getName()) == null && !decl.isPassThrough()) {

                    if (logger.isLoggable()) {
                        logger.log("Preparing body of function " + operator.getName());
                    }

                    /* Generate algebra for the function declaration (algebra type 1). */
                    ModuleStaticContext fnModuleStaticContext = algebraPrepareContext.getStaticContext().getModuleOfFunction(operator.getNameAsQName(), operator.nrOfArguments());
                    assert fnModuleStaticContext != null;
                    // For functions, the declaration serves as both the declaring and the
                    // processed expression. visit(FunctionDecl) builds the body and declares the
                    // parameters.
                    generate(algebraPrepareContext, 1, operator.getName(), operator.isRecursive(),
                             fnModuleStaticContext, decl, decl);
                }
            }
        }
    }

    /**
     * This is a special case of algebra generation. When the whole expression can be routed to a database for
     * evaluation, there is no real need to generate an entire algebra, instead much less code can do the job.
     *
     * <p>In this case, one <code>XSource</code> operator is generated which returns the whole result of the
     * <code>XQuery</code> <code>expression</code> supplied. If the static context has external prolog variables,
     * the source is joined with an <code>XDeclare</code> of these variables and an <code>XReturn</code> operator is
     * placed on top.
     * @param expression
     * @param algebraPrepareContext
     * @param sourceId The source Id of the query.
     *
     * @throws com.qualabex.xquery.util.XQueryException
     */
    public static void generateForPassThrough(final Expression expression,
                                              final AlgebraPrepareContext algebraPrepareContext,
                                              final SourceId sourceId) throws XQueryException {
        final String main = ":main:";

        /* Validate the parameters */
        assert expression != null;
        assert algebraPrepareContext != null;
        assert sourceId != null;

        final boolean isSqlUpdate = algebraPrepareContext.getStaticContext().isUpdating();
        final String tmpVarName = "PT";

        /* Bind the expression to $PT: a let clause for updates (2302), a for clause otherwise (2301). */
        final int type = isSqlUpdate ? VarDecl.LET : VarDecl.FOR;
        final VarName varName = ExprUtil.createVarDeclVarName(expression, tmpVarName, type);
        final DefaultExpressionList expressionList = new DefaultExpressionList(1);
        expressionList.add(varName.getVariableDeclaration());

        // Create a new FLWOR expression: for/let $PT := expression return $PT
        final FLWORExpr flworExpr = new FLWORExpr(expressionList, varName);

        /* Type the FLWOR expression surrounding the original expression */
        TypeVisitor typeVisitor = algebraPrepareContext.getTypeVisitor();
        typeVisitor.setNoRetypeFlag(true);
        typeVisitor.setStopIfTypedFlag(true);
        typeVisitor.typeExpression(flworExpr);
        typeVisitor.setNoRetypeFlag(false);
        typeVisitor.setStopIfTypedFlag(false);


        /* Create a source operator with the newly created FLWOR expression. */
        XSource xSource = new XSource(flworExpr, tmpVarName, sourceId);
        xSource.setStaticContext(algebraPrepareContext.getStaticContext(), algebraPrepareContext.getStaticContext().getMainModule());
        xSource.setTypeSafe(); // All PT-s should be type safe
        xSource.setSqlUpdate(isSqlUpdate);
        xSource.calculateVariables();

        XOperator currentXOperator = xSource;

        XDeclare xDeclare = null;
        Iterator iter = algebraPrepareContext.getStaticContext().getPrologVariables();
        while (iter.hasNext()) {
            VarDecl varDecl = (VarDecl) iter.next();
            // Only external prolog variables are declared here. Non-external ones are left inside
            // the pushed FLWOR.
            if (varDecl.isExternal()) {
                if (xDeclare == null) {
                    xDeclare = new XDeclare();
                }
                xDeclare.addVariable(new XDeclare.Var(varDecl));
            }
        }

        if (xDeclare != null) {
            xDeclare.calculateVariables();
            // The declare is on the left of a dependent join, so the external values are bound
            // before the source runs. XReturn then returns $PT. With no external variables, the
            // XSource alone is the root.
            currentXOperator = new XDJoin(xDeclare, currentXOperator);
            currentXOperator.calculateVariables();
            currentXOperator = new XReturn("PT", currentXOperator);
            currentXOperator.calculateVariables();
        }

        Algebra algebra = new Algebra(Algebra.TYPE_MAIN, main, null, null, currentXOperator, algebraPrepareContext);
        AlgebraCalculateQuantifiers.calculateQuantifiers(algebra, false, false);
        algebraPrepareContext.addAlgebra(algebra);

        // For updates, the context must be a PrepareContextImpl, or the cast throws. A fresh
        // UpdateBatchContext is installed each time.
        if (isSqlUpdate) {
            ((PrepareContextImpl) algebraPrepareContext).setSqlUpdate(true);

            // For update push this to UpdateBatchContext
            UpdateBatchContext updateBatchContext = new UpdateBatchContext();
            ((PrepareContextImpl) algebraPrepareContext).setUpdateBatchContext(updateBatchContext);
        }
    }

    /**
     * Generates an <code>algebra</code> for the supplied <code>expression</code> and <code>static context</code>. A
     * <code>copy</code> of the supplied expression is used to generate the algebra so as not to change the original
     * expression. The generated algebra is added to the <code>algebra prepare context</code>.
     * @param expression
     * @param moduleStaticContext
     * @param algebraPrepareContext
     * @param type
     * @param name
     * @throws com.qualabex.xquery.util.XQueryException
     */
    public static void generate(Expression expression,
                                final ModuleStaticContext moduleStaticContext,
                                AlgebraPrepareContext algebraPrepareContext,
                                final int type, final String name) throws XQueryException {
        assert expression != null;
        assert moduleStaticContext != null;
        assert algebraPrepareContext != null;
        assert moduleStaticContext != null;
        assert name != null;

        // The visitor works on a deep clone. It rebinds VarName declarations (see createXSource)
        // and the clone is kept inside operators, while the uncloned declaring expression is
        // stored on the algebra as its original expression.
        expression = expression.cloneExpression(true);

        AlgebraGeneratorVisitor exprVisitor = new AlgebraGeneratorVisitor(algebraPrepareContext, moduleStaticContext);
        expression.accept(exprVisitor);
        exprVisitor.processPrologVariables();

        assert exprVisitor.currentXOperator != null;

        /* Algebra object is created including the root operator; and added to prepare context. */
        Algebra algebra = new Algebra(type, name, moduleStaticContext.getModuleURI(), moduleStaticContext.getLocationURI(),
                                      exprVisitor.currentXOperator, algebraPrepareContext);

        algebra.setMediatorEvaluatePragma(exprVisitor.hasMediatorEvaluatePragma);
        algebraPrepareContext.addAlgebra(algebra);
    }

    private static class AlgebraGeneratorVisitor extends ExprAllVisitor {
        /**
         * The prepare context used to look up source ids, pass-through information and the variable name generator.
         */
        private AlgebraPrepareContext algebraPrepareContext;

        /**
         * Representing a reference to the Static Context associated with the expression.
         */
        private ModuleStaticContext moduleStaticContext;

        /**
         * The current XQuery operator which is populated successively during the traversal of the expression
         * tree and finally holds the root operator of the algebra.
         */
        private XOperator currentXOperator;

        /**
         * The <code>target variable</code> of the most recently generated <code>current XQuery operator</code>.
         */
        private String currentTargetVariable;

        /**
         * Provides an algebra-wide unique variable names.
         */
        private VarNameGenerator generator;

        /**
         * indicates if there is an pragma attached to Mediator Evaluate command
         */
        private boolean hasMediatorEvaluatePragma;

        private AlgebraGeneratorVisitor(AlgebraPrepareContext algebraPrepareContext, ModuleStaticContext moduleStaticContext){
            this.algebraPrepareContext = algebraPrepareContext;
            this.moduleStaticContext = moduleStaticContext;
            generator = algebraPrepareContext.getAlgebraVarNameGenerator();
            hasMediatorEvaluatePragma = false;
        }

        /**
         * Helper method to handle prolog variables.
         *
         * @throws XQueryException
         */
        private void processPrologVariables() throws XQueryException {
            XDeclare xDeclare = XDeclare.findXDeclare(currentXOperator);
            boolean foundXDeclare = xDeclare != null;
            boolean prologVariablesAdded = false;
            XOperator attachToOperator = currentXOperator;
            Iterator iter = moduleStaticContext.getStaticContext().getPrologVariables();

            while (iter.hasNext()) {
                if (xDeclare == null) {
                    xDeclare = new XDeclare();
                }
                VarDecl varDecl = (VarDecl) iter.next();
                assert varDecl.isProlog();
                xDeclare.addVariable(new XDeclare.Var(varDecl));
                prologVariablesAdded = true;
            }

            // Every prolog variable of the whole static context is added, not only those of this
            // module. If an XDeclare already exists in the tree, the new variables go into it in
            // place. The join above it may then need to become dependent. Otherwise a new XDeclare
            // is attached under the root XReturn.
            if (xDeclare != null) {
                xDeclare.calculateVariables();

                /* If the XDeclare is already attached under the XReturn, recalculate the join below the XReturn. */
                if ((prologVariablesAdded) && (foundXDeclare)) {
                    // When an XDeclare was found, it is assumed to be the left child of the join
                    // directly under a root XReturn, with no join expression. Any other shape
                    // makes these casts fail.
                    XJoinOperator jo = (XJoinOperator) ((XReturn) currentXOperator).getChild();
                    assert jo.getLeftChild() == xDeclare;
                    assert jo.getExpression() == null;

                    /* A plain join (kind 5) becomes a dependent join if the right side uses the declared variables. */
                    if ((jo.getOperatorKind() == XOperator.XJOIN) &&
                            (!SetUtility.intersectIsEmpty(jo.getAllLeftDeclaredVariables(), jo.getAllRightExternalVariables()))) {
                        // The declare's new variables may now be used by the right side, so a
                        // plain join is rebuilt as an XDJoin over the same two children.
                        jo = new XDJoin(jo.getLeftChild(), jo.getRightChild());
                        ((XReturn) currentXOperator).setChild(jo);
                    }
                    jo.calculateVariables();
                    currentXOperator.calculateVariables();
                } else if (prologVariablesAdded) {
                    attachXDeclare(xDeclare, attachToOperator);
                }
            }
        }

        /**
         * Performs traversal for an {@link com.qualabex.xquery.expr.AdditiveExpr AdditiveExpr}.
         *
         * <p>An XEvaluate operator is created.
         * @param additiveExpr The expression
         */
        public void visit(final AdditiveExpr additiveExpr) throws XQueryException {
            createXEvaluate(additiveExpr);
        }

        public void visit(AndExpr expression) throws XQueryException {
            createXEvaluate(expression);
        }

        /**
         * @see com.qualabex.xquery.expr.ExprVisitor#visit(com.qualabex.xquery.expr.AnyItemType)
         */
        public final void visit(AnyItemType expression) throws XQueryException {
            assert false;
        }

        public void visit(AnyKindTest expression) throws XQueryException {
            assert false;
        }

        /**
         * @see com.qualabex.xquery.expr.ExprVisitor#visit(com.qualabex.xquery.expr.AtomicType)
         */
        public final void visit(AtomicType expression) throws XQueryException {
            assert false;
        }

        /**
         * @see com.qualabex.xquery.expr.ExprVisitor#visit(com.qualabex.xquery.expr.AttrCharContent)
         */
        public final void visit(AttrCharContent expression) throws XQueryException {
            assert false;
        }

        /**
         * @see com.qualabex.xquery.expr.ExprVisitor#visit(com.qualabex.xquery.expr.Attribute)
         */
        public final void visit(Attribute expression) throws XQueryException {
            assert false;
        }

        public void visit(AttributeTest expression) throws XQueryException {
            assert false;
        }

        /**
         * @see com.qualabex.xquery.expr.ExprVisitor#visit(com.qualabex.xquery.expr.AttributeValue)
         */
        public final void visit(AttributeValue expression) throws XQueryException {
            assert false;
        }

        /**
     * This method is never called as
     * {@link AlgebraGeneratorVisitor#visit(com.qualabex.xquery.expr.PathExpr) visit(PathExpr)} does not descend into
     * the <code>axis steps</code> of a <code>path expression</code>.
     *
     * @param expression
     */
        public void visit(AxisStep expression) throws XQueryException {
            assert false;
        }

        public final void visit(CastableExpr expression) throws XQueryException {
            createXEvaluate(expression);
        }

        public final void visit(CastExpr expression) throws XQueryException {
            createXEvaluate(expression);
        }

        public void visit(CommentTest expression) throws XQueryException {
            assert false;
        }

        public void visit(ComparisonExpr expression) throws XQueryException {
            createXEvaluate(expression);
        }

        /**
         * @param compAttrConstructor
         * @throws XQueryException
         * @see com.qualabex.xquery.expr.ExprVisitor#visit(com.qualabex.xquery.expr.CompAttrConstructor)
         */
        public void visit(CompAttrConstructor compAttrConstructor) throws XQueryException {
            createXTag(compAttrConstructor);
        }

        public void visit(CompCommentConstructor commentConstructor) throws XQueryException {
            createXTag(commentConstructor);
        }

        public void visit(CompDocConstructor docConstructor) throws XQueryException {
            createXTag(docConstructor);
        }

        /**
         * @param compElemConstructor
         * @throws XQueryException
         * @see com.qualabex.xquery.expr.ExprVisitor#visit(com.qualabex.xquery.expr.CompElemConstructor)
         */
        public void visit(CompElemConstructor compElemConstructor) throws XQueryException {
            createXTag(compElemConstructor);
        }

        public void visit(CompNCName ncName) throws XQueryException {
            assert false;
        }

        public void visit(CompPIConstructor piConstructor) throws XQueryException {
            createXTag(piConstructor);
        }

        public void visit(CompTextConstructor textConstructor) throws XQueryException {
            createXTag(textConstructor);
        }

        public final void visit(DeleteExpr expression) throws XQueryException {
            createXUpdate(expression);
        }

        /**
         * @param commentConstructor
         * @throws XQueryException
         * @see com.qualabex.xquery.expr.ExprVisitor#visit(com.qualabex.xquery.expr.DirCommentConstructor)
         */
        public final void visit(DirCommentConstructor commentConstructor) throws XQueryException {
            createXTag(commentConstructor);
        }

        /**
         * @param directConstructor
         * @throws XQueryException
         * @see com.qualabex.xquery.expr.ExprVisitor#visit(com.qualabex.xquery.expr.DirElemConstructor)
         */
        public final void visit(DirElemConstructor directConstructor) throws XQueryException {
            createXTag(directConstructor);
        }

        public final void visit(DirPIConstructor piConstructor) throws XQueryException {
            createXTag(piConstructor);
        }

        /**
         * @param documentTest
         * @throws XQueryException
         * @see com.qualabex.xquery.expr.ExprVisitor#visit(com.qualabex.xquery.expr.DocumentTest)
         */
        public void visit(DocumentTest documentTest) throws XQueryException {
            assert false;
        }

        /**
         * @see com.qualabex.xquery.expr.ExprVisitor#visit(com.qualabex.xquery.expr.ElementCharContent)
         */
        public final void visit(ElementCharContent expression) throws XQueryException {
            assert false;
        }

        /**
         * @param elementTest
         * @throws XQueryException
         * @see com.qualabex.xquery.expr.ExprVisitor#visit(com.qualabex.xquery.expr.ElementTest)
         */
        public void visit(ElementTest elementTest) throws XQueryException {
            assert false;
        }

        public void visit(Expr expression) throws XQueryException {
            // Only a non-empty sequence made entirely of literals is evaluated as one XEvaluate.
            // An empty Expr becomes an XSequence with no children.
            if (expression.isEmpty() || !ExprUtil.isLiteralOrSequenceOfLiterals(expression)) {
                /* Create an empty XSequence operator and set a new target variable. */
                String tmpVarName = generator.newVarName();
                XSequence xSequence = new XSequence(tmpVarName);

                /* Create children for each sub-expression in the Expr object. */
                ExpressionList list = expression.getSequence();
                int len = list.size();
                for (int i = 0; i < len; i++) {
                    /* Generate an algebra for the i-th sub-expression and add the new operator to the Sequence. */
                    list.get(i).accept(this);
                    xSequence.addChild(currentXOperator);
                    // Clearing the operator after each item keeps the next item from keeping or
                    // joining onto the previous item's operator (see visit(FLWORExpr) and
                    // visit(VarDecl)).
                    currentXOperator = null;
                }

                /* The newly generated XSequence operator should be set to the current operator. */
                currentXOperator = xSequence;
                currentXOperator.calculateVariables();
                currentTargetVariable = tmpVarName;
            } else {
                createXEvaluate(expression);
            }
        }

        /**
         * @param ifExpr The expression
         * @see com.qualabex.xquery.expr.ExprVisitor#visit(com.qualabex.xquery.expr.IfExpr)
         */
        public void visit(final IfExpr ifExpr) throws XQueryException {
            // If-expressions and typeswitches whose branches are literals only are evaluated as a
            // whole, with no XIf.
            if (ExprUtil.isIfExprWithLiterals(ifExpr) || ExprUtil.isTypeSwitchWithLiterals(ifExpr)) {
                /* Evaluate the whole expression as it contains literals only. */
                createXEvaluate(ifExpr);

            } else {
                ifExpr.getThenExpression().accept(this);
                XOperator thenChild = currentXOperator;
                // The operator is cleared so the else branch does not build on the then branch's
                // subtree. The condition itself is not turned into an operator; it stays as an
                // expression inside XIf.
                currentXOperator = null;
                ifExpr.getElseExpression().accept(this);
                XOperator elseChild = currentXOperator;
                String tmpVarName = generator.newVarName();
                XIf xIf = new XIf(ifExpr.getIfExpression(), tmpVarName, thenChild, elseChild);
                currentXOperator = xIf;
                currentXOperator.calculateVariables();
                currentTargetVariable = tmpVarName;
            }
        }

        public final void visit(final InsertExpr expression) throws XQueryException {
            createXUpdate(expression);
        }

        public void visit(FilterExpr filterExpr) throws XQueryException {
            assert ExprUtil.isFilterAtomicType(filterExpr);
            createXEvaluate(filterExpr);
        }

        public void visit(final FLWORExpr flworExpr) throws XQueryException {
            // check if there is a pragma attached
            if (flworExpr.hasMediatorEvaluatePragma()) {
                // Input functions cannot be evaluated in memory.
                flworExpr.accept(ValidInMemoryExpression.getInstance());
                assert flworExpr.getReturnExpression() instanceof VarName;
                String tmpVarName = ((VarName) flworExpr.getReturnExpression()).getName().getLocalPart();
                currentXOperator = new XEvaluate(flworExpr, tmpVarName);
                currentXOperator.calculateVariables();
                currentTargetVariable = tmpVarName;
                hasMediatorEvaluatePragma = true;
                return;
            }

            boolean clearCurrentXOperator = true;

            /* Check whether the current operator is kept or cleared. */
            if (currentXOperator != null) {
                int kind = currentXOperator.getOperatorKind();

                /* A source operator (kind 17) is kept. */
                if (kind == XOperator.XDECLARE) {
                    clearCurrentXOperator = false;

                    /* A join (kind 5) is kept only if it is a left-deep chain of joins over sources. */
                } else if (kind == XOperator.XJOIN) {
                    // The current operator is kept only when it is a left-deep chain of joins
                    // whose right children are all sources and whose bottom-left child is a
                    // source. For example, Join(Join(Source, Source), Source) is kept, while
                    // Join(Source, Evaluate) or Join(Evaluate, Source) is cleared. A kept chain
                    // becomes the left side that the first for/let binding is joined onto in
                    // visit(VarDecl).
                    clearCurrentXOperator = false;

                    /* Descend the join tree on the left side.  If a right side is not a source then clear the current operator. */
                    for (XJoin join = (XJoin) currentXOperator; join != null; join = (XJoin) join.getLeftChild()) {
                        if (join.getRightChild().getOperatorKind() != XOperator.XDECLARE) {
                            clearCurrentXOperator = true;
                            break;
                        }
                        int leftKind = join.getLeftChild().getOperatorKind();
                        if (leftKind == XOperator.XDECLARE) {
                            clearCurrentXOperator = false;
                            break;
                        } else if (leftKind != XOperator.XJOIN) {
                            clearCurrentXOperator = true;
                            break;
                        }
                    }
                }
            }

            if (clearCurrentXOperator) {
                currentXOperator = null;
            }

            /* Descend into component ``For'' or ``Let'' expressions. */
            flworExpr.getVariables().accept(this);

            /* Convert ``Where'' clause. */
            if (flworExpr.hasWhereClause()) {
                createXSelect(flworExpr.getWhereClause(), TypeVisitor.hasSingleForClause(flworExpr));
            }

            /* Convert ``Order by'' clause. */
            if (flworExpr.hasOrderByClause()) {
                createXSort(flworExpr.getOrderByClause());
            }

            /* The value of the last variable is ``Return''-ed. */
            assert flworExpr.getReturnExpression() instanceof VarName;
            // XReturn's target is the FLWOR's return variable itself, so the operator above sees
            // that name rather than a generated one.
            createXReturn(((VarName) flworExpr.getReturnExpression()).getName().getLocalPart());
        }

        public void visit(FunctionCall functionCall) throws XQueryException {
            // SQL adaptor extension calls set a context-wide flag before any operator is built.
            // Each call then becomes an XFunction rather than a source or an evaluation.
            if (functionCall.isBuiltInFunction() || functionCall.isSQLAdaptorExtension()) {
                if (functionCall.isSQLAdaptorExtension()) {
                    // set flag if there are SQL adaptor extension functions.
                    algebraPrepareContext.setSQLExtensionFunctions(true);
                }

                // fn:collection, fn:doc and HTTP calls are turned into sources, so the whole call
                // can be pushed to its data source.
                if (ExprUtil.isFnCollection(functionCall) || ExprUtil.isFnDoc(functionCall)) {
                    createXSource(functionCall, functionCall);
                } else if (ExprUtil.isElleFenHttp(functionCall)) {
                    createXSource(functionCall, functionCall);
                } else if (functionCall.isSQLAdaptorExtension()){
                    createXFunction(functionCall);
                } else if (functionCall.isSQLUpdate()){
                    createXFunction(functionCall);
                } else {
                    createXEvaluate(functionCall);
                }
            } else {
                /* Check if the function call is a NodeType (EJF) function. */
                if (ExprUtil.isEJFNodeType(functionCall)) {
                    createXSource(functionCall, functionCall);
                } else {
                    /* user functions and pass-through functions. */
                    createXFunction(functionCall);
                }
            }
        }

        public void visit(FunctionDecl functionDecl) throws XQueryException {
            functionDecl.getBody().accept(this);
            // A function without parameters adds no XDeclare.
            if (functionDecl.hasParameters()) {
                XDeclare xDeclare = XDeclare.findXDeclare(currentXOperator);
                boolean foundXDeclare = xDeclare != null;
                XOperator attachToOperator = currentXOperator;
                for (ExpressionIterator parameters = functionDecl.getParameters().iterator(); parameters.hasNext();) {
                    Param param = (Param) parameters.next();
                    VarDecl varDecl = moduleStaticContext.getVariable(param.getName().getName());
                    assert varDecl != null && varDecl.isParam();
                    // The parameter's declared type is written onto the module's declaration
                    // before cloning, so the clone placed in the XDeclare carries that type. The
                    // clone keeps the operator from sharing the module's VarDecl instance.
                    varDecl.setXQType(param.getName().getXQType());
                    if (xDeclare == null) {
                        xDeclare = new XDeclare();
                    }
                    VarDecl clonedVarDecl = (VarDecl) varDecl.cloneExpression();
                    xDeclare.addVariable(new XDeclare.Var(clonedVarDecl));
                }
                if (xDeclare != null) {
                    xDeclare.calculateVariables();
                    // If the body already produced an XDeclare, the parameters are added to it and
                    // it is not attached a second time. A fresh one is joined under the body's
                    // root XReturn.
                    if (!foundXDeclare) {
                        attachXDeclare(xDeclare, attachToOperator);
                    }
                }
            }
        }

        public final void visit(InstanceofExpr expression) throws XQueryException {
            createXEvaluate(expression);
        }

        public void visit(IntersectExceptExpr expression) throws XQueryException {
            createXEvaluate(expression);
        }

        public void visit(Literal expression) throws XQueryException {
            createXEvaluate(expression);
        }

        public void visit(MultiplicativeExpr expression) throws XQueryException {
            createXEvaluate(expression);
        }

        /**
         * @param nameTest
         * @throws XQueryException
         * @see com.qualabex.xquery.expr.ExprVisitor#visit(com.qualabex.xquery.expr.NameTest)
         */
        public void visit(NameTest nameTest) throws XQueryException {
            assert false;
        }

        public void visit(OrderByClause orderByClause) throws XQueryException {
            assert false;
        }

        public void visit(OrderSpec orderSpec) throws XQueryException {
            assert false;
        }

        public void visit(OrExpr expression) throws XQueryException {
            createXEvaluate(expression);
        }

        /**
         * @param pathExpression PathExpression
         * @throws XQueryException
         * @see com.qualabex.xquery.expr.ExprVisitor#visit(com.qualabex.xquery.expr.PathExpr)
         */
        public void visit(final PathExpr pathExpression) throws XQueryException {
            // Namespace-preserving wrappers are constructors, not navigation, so they become an
            // XTag.
            if (NormalizeVisitor.isNamespacePreserveWrapper(
                    pathExpression)) {
                createXTag(pathExpression);
            } else {
                // The first step decides the operator. A function call (32) or a variable
                // reference (71) is the only first step accepted.
                Expression firstStep = pathExpression.getSteps().get(0);
                switch (firstStep.getExpressionKind()) {
                    case Expression.FUNCTION_CALL : {
                        /* Function call as first step. */
                        final FunctionCall functionCall = (FunctionCall) firstStep;
                        final int function = functionCall.getBuiltInFunction();
                        // For these two built-ins, EJF node-type calls and HTTP calls, the whole
                        // path is pushed into the source, not just the call.
                        if ((function == BuiltInFunctions.FN_COLLECTION) || (function == BuiltInFunctions.FN_DOC)) {
                            createXSource(pathExpression, functionCall);
                        } else {
                            if (ExprUtil.isEJFNodeType(functionCall)) {
                                createXSource(pathExpression, functionCall);
                            } else {
                                if (ExprUtil.isElleFenHttp(functionCall)) {
                                    createXSource(pathExpression, functionCall);
                                } else {
                                    assert false;
                                }
                            }
                        }
                        break;
                    }
                    case Expression.VAR_NAME : {
                        /* Variable reference as first step. */
                        VarName varName = (VarName) firstStep;
                        // A path starting at an external node-typed variable is pushed as a
                        // source. Any other variable-rooted path is evaluated in memory.
                        if (ExprUtil.isExtVarNodeType(varName)) {
                            createXSource(pathExpression);
                            break;
                        }
                        createXEvaluate(pathExpression);
                        break;
                    }
                    default : {
                        assert false;
                    }
                }
            }
        }

        /**
         * @param piTest
         * @throws XQueryException
         * @see com.qualabex.xquery.expr.ExprVisitor#visit(com.qualabex.xquery.expr.PITest)
         */
        public void visit(PITest piTest) throws XQueryException {
            assert false;
        }

        public final void visit(QuantifiedExpr expression) throws XQueryException {
            assert expression.getType() == QuantifiedExpr.EVERY || expression.getType() == QuantifiedExpr.SOME;
            // The satisfies part must already be reduced to a variable reference. It is kept as an
            // expression on XEvery or XSome rather than turned into an operator.
            assert expression.getSatisfiesExpression() instanceof VarName;

            String tmpVarName = generator.newVarName();
            XQuantify xquantify;
            /* 1601: every, otherwise some. */
            if (expression.getType() == QuantifiedExpr.EVERY) {
                xquantify = new XEvery(tmpVarName, expression.getSatisfiesExpression());
            } else {
                xquantify = new XSome(tmpVarName, expression.getSatisfiesExpression());
            }

            ExpressionList list = expression.getVariables();
            int len = list.size();
            for (int i = 0; i < len; i++) {
                list.get(i).accept(this);
                // Each binding must leave a bare XRename as the current operator. A binding that
                // was joined to an earlier operator would not pass this check.
                assert currentXOperator instanceof XRename;
                ((XRename) currentXOperator).setChildOfXQuantify();
                xquantify.addChild(currentXOperator);
            }
            currentXOperator = xquantify;
            currentXOperator.calculateVariables();
            currentTargetVariable = tmpVarName;
        }

        public final void visit(RenameExpr expression) throws XQueryException {
            createXUpdate(expression);
        }

        public void visit(RangeExpr expression) throws XQueryException {
            createXEvaluate(expression);
        }

        public final void visit(ReplaceExpr expression) throws XQueryException {
            createXUpdate(expression);
        }

        public final void visit(SequenceType expression) throws XQueryException {
        }

        public final void visit(SingleType expression) throws XQueryException {
            assert false;
        }

        public void visit(TextTest expression) throws XQueryException {
            assert false;
        }

        public final void visit(TransformExpr expression) throws XQueryException {
            // Copy, modify and return are visited in that order. Each child is whatever operator
            // is current after its part has been visited.
            expression.getVariables().accept(this);
            XOperator copyChild = currentXOperator;
            expression.getModifyExpression().accept(this);
            XOperator modifyChild = currentXOperator;
            expression.getReturnExpression().accept(this);
            XOperator returnChild = currentXOperator;
            String tmpVarName = generator.newVarName();
            XTransform xtransform = new XTransform(tmpVarName, copyChild, modifyChild, returnChild);
            currentXOperator = xtransform;
            currentXOperator.calculateVariables();
            currentTargetVariable = tmpVarName;
        }

        public final void visit(TreatExpr expression) throws XQueryException {
            createXEvaluate(expression);
        }

        public void visit(UnaryExpr expression) throws XQueryException {
            createXEvaluate(expression);
        }

        public void visit(UnionExpr expression) throws XQueryException {
            createXEvaluate(expression);
        }

        public void visit(VarDecl expression) throws XQueryException {
            // The previous operator is saved and cleared, so the binding expression builds a fresh
            // subtree. The new binding operator is then joined onto the saved one. If the clearing
            // happened after super.visit, the binding subtree would be built on top of the earlier
            // clauses.
            XOperator attachToOperator = currentXOperator;
            currentXOperator = null;
            super.visit(expression);
            /* 2301: for, 2302: let, 2303: bound without join, 2305: nothing to do, 2307: copy. */
            switch (expression.getType()) {
                case VarDecl.FOR:
                    // A positional variable ("at $i") is carried by the same XRename as the bound
                    // variable.
                    if (expression.hasPositionalVar()) {
                        currentXOperator = new XRename(currentTargetVariable, expression.getName().getLocalPart(),
                                expression.getPositionalVar().getName().getLocalPart(), currentXOperator);
                    } else {
                        currentXOperator = new XRename(currentTargetVariable, expression.getName().getLocalPart(),
                                currentXOperator);
                    }
                    if (expression.hasTypeDeclaration()) {
                        ((XRename) currentXOperator).setTypeDeclaration(expression.getTypeDeclaration());
                    }
                    currentXOperator.calculateVariables();
                    attachToOperator(attachToOperator);
                    break;
                case VarDecl.LET:
                    currentXOperator = new XLet(currentTargetVariable, expression.getName().getLocalPart(),
                            currentXOperator);
                    if (expression.hasTypeDeclaration()) {
                        ((XLet) currentXOperator).setTypeDeclaration(expression.getTypeDeclaration());
                    }
                    currentXOperator.calculateVariables();
                    attachToOperator(attachToOperator);
                    break;
                // Unlike 2301, 2302 and 2307, this binding is not joined to the saved operator.
                // The bare XRename becomes the current operator.
                case VarDecl.QUANTIFIED:
                    currentXOperator = new XRename(currentTargetVariable, expression.getName().getLocalPart(),
                            currentXOperator);
                    if (expression.hasTypeDeclaration()) {
                        ((XRename) currentXOperator).setTypeDeclaration(expression.getTypeDeclaration());
                    }
                    currentXOperator.calculateVariables();
                    break;
                case VarDecl.POSITIONAL:
                    break;
                case VarDecl.TRANSFORM:
                    currentXOperator = new XLet(currentTargetVariable, expression.getName().getLocalPart(),
                            currentXOperator);
                    ((XLet) currentXOperator).setCopy(true);
                    // A copy binding never has a type declaration.
                    assert !expression.hasTypeDeclaration();
                    currentXOperator.calculateVariables();
                    attachToOperator(attachToOperator);
                    break;
                default:
                    assert false;
                    break;
            }
        }

        /**
         * Only external node-typed variables become sources. Other references become an XUngroup
         * that copies the variable into a new target variable.
         */
        public void visit(VarName expression) throws XQueryException {
            if (ExprUtil.isExtVarNodeType(expression)) {
                createXSource(expression);
            } else {
                createXUngroup(expression.getName().getLocalPart());
            }
        }

        public void visit(WindowClause expression) throws XQueryException {
            // The window input must be a variable reference, so it becomes an XUngroup or an
            // XSource. The finished window is joined to the operator that was current on entry,
            // like a for/let binding.
            assert expression.getExpression().getExpressionKind() == Expression.VAR_NAME;
            XOperator attachToOperator = currentXOperator;
            currentXOperator = null;
            expression.getExpression().accept(this);
            XWindow xwindow = new XWindow(expression.getWindowType(), currentTargetVariable,
                    expression.getName().getLocalPart(), currentXOperator);
            if (expression.hasTypeDeclaration()) {
                xwindow.setTypeDeclaration(expression.getTypeDeclaration());
            }

            /* Start and optional end conditions. */
            expression.getStartCondition().accept(this);
            XOperator startConditionChild = currentXOperator;
            xwindow.setStartConditionChild(startConditionChild);
            // The end condition is optional. When it is absent, no end-condition child is set.
            if (expression.hasEndCondition()) {
                expression.getEndCondition().accept(this);
                XOperator endConditionChild = currentXOperator;
                xwindow.setEndConditionChild(endConditionChild);
            }

            /* Window variables. */
            if (expression.hasStartItem()) {
                String startItem = expression.getStartItem().getName().getLocalPart();
                xwindow.setStartItem(startItem);
            }
            if (expression.hasStartItemPosition()) {
                String startItemPosition = expression.getStartItemPosition().getName().getLocalPart();
                xwindow.setStartItemPosition(startItemPosition);
            }
            if (expression.hasStartNextItem()) {
                String startNextItem = expression.getStartNextItem().getName().getLocalPart();
                xwindow.setStartNextItem(startNextItem);
            }
            if (expression.hasStartPreviousItem()) {
                String startPreviousItem = expression.getStartPreviousItem().getName().getLocalPart();
                xwindow.setStartPreviousItem(startPreviousItem);
            }
            if (expression.hasEndItem()) {
                String endItem = expression.getEndItem().getName().getLocalPart();
                xwindow.setEndItem(endItem);
            }
            if (expression.hasEndItemPosition()) {
                String endItemPosition = expression.getEndItemPosition().getName().getLocalPart();
                xwindow.setEndItemPosition(endItemPosition);
            }
            if (expression.hasEndNextItem()) {
                String endNextItem = expression.getEndNextItem().getName().getLocalPart();
                xwindow.setEndNextItem(endNextItem);
            }
            if (expression.hasEndPreviousItem()) {
                String endPreviousItem = expression.getEndPreviousItem().getName().getLocalPart();
                xwindow.setEndPreviousItem(endPreviousItem);
            }
            if (expression.isOnlyEnd()) {
                xwindow.setOnlyEnd(true);
            }
            currentXOperator = xwindow;
            currentXOperator.calculateVariables();
            attachToOperator(attachToOperator);
        }

        private void createXEvaluate(Expression expression) throws XQueryException {
            /* Create a temporary variable name to be used as the target variable of the algebra. */
            String tmpVarName = generator.newVarName();
            currentXOperator = new XEvaluate(expression, tmpVarName);
            currentXOperator.calculateVariables();
            currentTargetVariable = tmpVarName;
        }

        /**
         * Creates an XFunction operator for a SQL update, pass-through or other function call.
         * @param functionCall FunctionCall
         * @throws XQueryException
         */
        private void createXFunction(FunctionCall functionCall) throws XQueryException {
            /* Create a temporary variable name to be used as the target variable of the algebra. */
            String tmpVarName = generator.newVarName();
            // A SQL update is checked before pass-through. A call that is both gets a SourceId and
            // no PassThroughInfo.
            boolean isSqlUpdate = functionCall.isSQLUpdate();
            if (isSqlUpdate) {
                // The source name is derived from the update call itself, and the resulting
                // SourceId is attached to the XFunction.
                String sourceName = SourceId.getSourceFromSqlUpdate(functionCall, algebraPrepareContext);
                SourceId sourceId = new SourceId(sourceName, 1);
                currentXOperator = new XFunction(functionCall, tmpVarName, sourceId);

            } else if (ExprUtil.isPassThrough(functionCall)) {
                PassThroughInfo passThroughInfo = ExprUtil.getPassThroughInfo(functionCall, algebraPrepareContext);
                currentXOperator = new XFunction(functionCall, tmpVarName, passThroughInfo);
            } else {
                currentXOperator = new XFunction(functionCall, tmpVarName);
            }
            currentXOperator.calculateVariables();
            currentTargetVariable = tmpVarName;
        }

        private void createXReturn(String targetVariable) throws XQueryException {
            currentXOperator = new XReturn(targetVariable, currentXOperator);
            currentXOperator.calculateVariables();
            currentTargetVariable = targetVariable;
        }

        private void createXSelect(Expression expression, boolean singleFor) throws XQueryException {
            /* An and-expression (kind 1) is split into one select per operand. */
            if (expression.getExpressionKind() == Expression.AND_EXPR) {
                AndExpr andExpression = (AndExpr) expression;
                createXSelect(andExpression.getLeftHandSide(), singleFor);
                createXSelect(andExpression.getRightHandSide(), singleFor);
            } else {
                // Each select filters the operator built so far by the FLWOR's bindings. The
                // positional-filter flag is computed from the condition and the count of for clauses.
                XSelect xselect = new XSelect(expression, currentXOperator);
                boolean is01Filter = singleFor && TypeVisitor.isPositionalFilterInWhere(expression);
                xselect.set01Filter(is01Filter);
                currentXOperator = xselect;
                currentXOperator.calculateVariables();
            }
        }

        private void createXSort(OrderByClause expression) throws XQueryException {
            currentXOperator = new XSort(expression, currentXOperator);
            currentXOperator.calculateVariables();
        }

        /**
         * Creates an XSource operator for a collection, doc, http or NodeType function call.
         * @param expression The expression which is pushed
         * @param fc The function call object
         * @throws XQueryException
         */
        private void createXSource(Expression expression, FunctionCall fc) throws XQueryException {
            assert expression != null;
            assert fc != null;
            assert ExprUtil.isFnCollection(fc) || ExprUtil.isFnDoc(fc) || ExprUtil.isEJFNodeType(fc) ||
                   ExprUtil.
                   isElleFenHttp(fc);

            /* Create a temporary variable name to be used as the target variable of the algebra. */
            String tmpVarName = generator.newVarName();

            /* Calculate the source id for the functionCall. */
            SourceId sourceId = SourceId.getSourceId(algebraPrepareContext, fc);
            XSource xSource = new XSource(expression, tmpVarName, sourceId);

            /* Declare all external variables. */
            Iterator i = ExprGetAllVariableNames.getVarNameExpressions(fc).iterator();
            while (i.hasNext()) {
                VarName vn = (VarName) i.next();

                VarDecl vd = getVarDecl(vn, sourceId.isSql());

                vn.setVariableDeclaration(vd);
                xSource.declareExternalVariable(vd);
            }
            currentXOperator = xSource;
            currentXOperator.calculateVariables();
            currentTargetVariable = tmpVarName;
        }

        /**
         * Creates an XSource operator for an <code>external variable</code> of a node type.
         * @param expression The external variable which is pushed
         * @throws com.qualabex.xquery.util.XQueryException
         */
        private void createXSource(VarName expression) throws XQueryException {
            assert expression != null;
            assert expression.getVariableDeclaration() != null;
            assert expression.getVariableDeclaration().isExternal();
            assert expression.getVariableDeclaration().getXQTypeOrNone().isNode();

            /* Create a temporary variable name to be used as the target variable of the algebra. */
            String tmpVarName = generator.newVarName();

            /* Calculate the source id for the variable. */
            SourceId sourceId = SourceId.getSourceId(algebraPrepareContext, expression);
            XSource xSource = new XSource(expression, tmpVarName, sourceId);

            /* Declare the external variable. */
            VarDecl vd = getVarDecl(expression, sourceId.isSql());

            // The reference in the cloned tree is rebound to the new external declaration.
            expression.setVariableDeclaration(vd);
            xSource.declareExternalVariable(vd);

            currentXOperator = xSource;
            currentXOperator.calculateVariables();
            currentTargetVariable = tmpVarName;
        }

        /**
         * Creates an XSource operator for a path expression whose first step is an <code>external variable</code>
         * of a node type.
         * @param expression The path expression which is pushed
         * @throws com.qualabex.xquery.util.XQueryException
         */
        private void createXSource(PathExpr expression) throws XQueryException {
            assert expression != null;
            assert expression.getSteps().get(0).getExpressionKind() == Expression.VAR_NAME;

            /* Get the VarName and perform assertions before creating a source. */
            VarName varName = (VarName) expression.getSteps().get(0);
            assert varName.getVariableDeclaration() != null;
            assert varName.getVariableDeclaration().isExternal();
            assert varName.getVariableDeclaration().getXQTypeOrNone().isNode();

            /* Create a temporary variable name to be used as the target variable of the algebra. */
            String tmpVarName = generator.newVarName();

            /* Calculate the source id for the variable. */
            SourceId sourceId = SourceId.getSourceId(algebraPrepareContext, varName);
            XSource xSource = new XSource(expression, tmpVarName, sourceId);

            /* Declare the external variable. */
            VarDecl vd = getVarDecl(varName, sourceId.isSql());

            varName.setVariableDeclaration(vd);
            xSource.declareExternalVariable(vd);

            currentXOperator = xSource;
            currentXOperator.calculateVariables();
            currentTargetVariable = tmpVarName;
        }

        private void createXTag(Expression expression) throws XQueryException {
            String tmpVarName = generator.newVarName();
            currentXOperator = new XTag(expression, tmpVarName);
            currentXOperator.calculateVariables();
            currentTargetVariable = tmpVarName;
        }

        private void createXUngroup(final String sourceVariable) throws XQueryException {
            String tmpVarName = generator.newVarName();
            currentXOperator = new XUngroup(sourceVariable, tmpVarName);
            currentXOperator.calculateVariables();
            currentTargetVariable = tmpVarName;
        }

        private void createXUpdate(Expression expression) throws XQueryException {
            String tmpVarName = generator.newVarName();
            currentXOperator = new XUpdate(expression, tmpVarName);
            currentXOperator.calculateVariables();
            currentTargetVariable = tmpVarName;
        }

        private VarDecl getVarDecl(VarName varName, boolean isSql) throws XQueryException {
            assert varName != null;
            // Each call creates a new declaration marked external. Its static type comes from the
            // reference, or "none" when the reference is untyped.
            VarDecl vd = new VarDecl(VarDecl.PROLOG, varName.getName().cloneQName());
            vd.setExternal(true);
            vd.setTypeDeclaration(ExprUtil.createSequenceType(varName.getXQTypeOrNone(), isSql));
            vd.setXQType(varName.getXQTypeOrNone());
            return vd;
        }

        /**
         * Joins the current operator to the supplied operator; a dependent join is used if the current operator
         * uses variables declared by the supplied operator.
         * @param attachToOperator
         * @throws XQueryException
         */
        private void attachToOperator(XOperator attachToOperator) throws XQueryException {
            // With nothing to attach to, the new operator stays unjoined as the root of its
            // subtree.
            if (attachToOperator == null) {
                return;
            }

            // A plain XJoin is used only when the new operator references none of the variables
            // declared by the operator it is attached to. Otherwise an XDJoin is used, so the
            // right side can see the left side's bindings. For example, "for $a in ... for $b in
            // $a/x" gets an XDJoin, because the second binding uses $a.
            if (SetUtility.intersectIsEmpty(attachToOperator.getAllDeclaredVariables(),
                    currentXOperator.getAllExternalVariables())) {
                currentXOperator = new XJoin(attachToOperator, currentXOperator);
            } else {
                currentXOperator = new XDJoin(attachToOperator, currentXOperator);
            }
            currentXOperator.calculateVariables();
        }

        private void attachXDeclare(XDeclare xDeclare, XOperator attachToOperator) throws XQueryException {
            assert xDeclare != null;
            assert attachToOperator != null;
            // The root XReturn stays on top. The XDeclare is joined with the XReturn's former
            // child, with the declare on the left, so its variables are in scope for the whole
            // body. The return's target variable is unchanged.
            assert currentXOperator instanceof XReturn;
            XReturn xReturn = (XReturn) currentXOperator;
            currentXOperator = xReturn.getChild();
            attachToOperator = xDeclare;
            attachToOperator(attachToOperator);
            assert currentXOperator instanceof XJoinOperator;
            xReturn.setChild(currentXOperator);
            xReturn.calculateVariables();
            currentXOperator = xReturn;
            currentTargetVariable = xReturn.getTargetVariable();
        }
    }

    private static class ValidInMemoryExpression extends AllExpressionVisitor{
        /**
         * A new visitor is returned on every call, so no state carries over between validations.
         */
        public static ValidInMemoryExpression getInstance(){
            return new ValidInMemoryExpression();
        }

        public void visit(FunctionCall expression) throws XQueryException {
            if (expression.isInputFunction() || expression.getBuiltInFunction() == BuiltInFunctions.FN_DOC_AVAILABLE) {
                throw new XQueryException(
                        "ME0044",
                        MediatorMessage.Messages,
                        new Object[]{new Integer(expression.getLineNumber()), new Integer(expression.getColumnNumber())});
            } else {
                super.visit(expression);
            }
        }
    }
}
