package com.qualabex.xquery.mediator.projection;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.expr.AdditiveExpr;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.AttributeTest;
import com.qualabex.xquery.expr.AttributeValue;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.CaseClause;
import com.qualabex.xquery.expr.CastExpr;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompCommentConstructor;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompPIConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.ContextItemExpr;
import com.qualabex.xquery.expr.DirElemConstructor;
import com.qualabex.xquery.expr.DocumentTest;
import com.qualabex.xquery.expr.ElementTest;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FilterExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.InstanceofExpr;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.expr.MultiplicativeExpr;
import com.qualabex.xquery.expr.NameTest;
import com.qualabex.xquery.expr.OrExpr;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.PITest;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.QuantifiedExpr;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.StepExpr;
import com.qualabex.xquery.expr.TypeswitchExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.expr.WindowClause;
import com.qualabex.xquery.mediator.normalize.NormalizeVisitor;
import com.qualabex.xquery.util.UnsynchronizedStack;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Compiler which builds the initial projection tree and optimizes
 * the projection path trees.
 */
final class ProjectionCompiler
{

    /**
     * Compiles the projection paths of the specified query and adds it
     * to the specified repository.
     *
     * @param expression The expression to compile projection paths for.
     * @param interning <code>true</code> when the value of properties need
     * to be interned; <code>false</code> otherwise.
     * @param stableFileCollection <code>true</code> compile projection tree
     * that is independant of files in any collections
     * @return A ProjectionRepository.
     * @throws XQueryException An error occurred.
     */
    static ProjectionRepository compileQuery(MainModule expression
            , boolean interning
            , boolean stableFileCollection)
            throws XQueryException
    {
        assert expression != null;

        // Compile as all the projection paths of the query
        ProjectionRepository repository = new ProjectionRepository();
        CompilerVisitor visitor = new CompilerVisitor(repository, interning);
        // The query is translated with no context, so only calls and external variables that start
        // a tree of their own add steps.
        visitor.translate(expression, Step.EMPTY_ARRAY);

        // Set the direct context of the expression which is the document node.
        Tree computedDocTree = null;
        // The computed-document tree is taken out first so it is not extended with its own first
        // steps; it is added back below.
        computedDocTree = repository.remove("ellefen://doc");
        if (computedDocTree != null)
        {
            // Fresh clones are made for each tree, so no two trees share a Step.
            Step[] clonedFirstSteps
                    = new Step[computedDocTree.firstSteps.length];

            Iterator iter = repository.iterator();
            while (iter.hasNext())
            {
                Tree tree = (Tree) iter.next();

                for (int stepIx = 0; stepIx < clonedFirstSteps.length; stepIx++)
                {
                    clonedFirstSteps[stepIx]
                            = computedDocTree.firstSteps[stepIx].cloneStep();
                }

                // For each of the projection trees, extend the tree with steps
                // of the computed document root.
                tree.addFirstSteps(clonedFirstSteps);
            }
            // And add the extended computed document root back to the
            //  repository.
            repository.add(computedDocTree);
        }

        // A second pass in the other direction: the computed-document tree receives clones of
        // every other tree's first steps.
        if (stableFileCollection && visitor.hasFileCollection)
        {
            // Removed again so it is not among the trees it collects from while the repository is
            // iterated; it is added back after the loop.
            computedDocTree = repository.remove("ellefen://doc");
            if (computedDocTree == null)
            {
                // Created when the query has no computed document call.
                computedDocTree = new Tree("ellefen://doc");
            }

            Iterator iter = repository.iterator();
            while (iter.hasNext())
            {
                Tree tree = (Tree) iter.next();
                Step[] clonedFirstSteps
                        = new Step[tree.firstSteps.length];
                for (int stepIx = 0; stepIx < clonedFirstSteps.length; stepIx++)
                {
                    clonedFirstSteps[stepIx]
                            = tree.firstSteps[stepIx].cloneStep();
                }
                computedDocTree.addFirstSteps(clonedFirstSteps);
            }
            repository.add(computedDocTree);
        }

        return repository;
    }

    /**
     * Compiles an expression and returns a tree.
     *
     * @param expression The expression to build the projection tree for.
     * @param interning <code>true</code> when the value of properties need
     * to be interned; <code>false</code> otherwise.
     * @param createInitialNodeStep If this parameter is <code>true</code>,
     * an initial 'self::node()' step is created; if <code>false</code>, not.
     * @return The projection tree that was compiled for the expression.
     * @throws XQueryException An error occurred.
     */
    static Tree compileExpression(Expression expression
            , boolean interning
            , boolean createInitialNodeStep)
            throws XQueryException
    {
        assert expression != null;

        Tree tree = new Tree("");
        if (createInitialNodeStep)
        {
            createInitialNodeStep(tree);
        }

        // Trees started by calls inside the expression go into this repository, which is not
        // returned; only the steps of tree reach the caller.
        ProjectionRepository repository = new ProjectionRepository(tree);
        CompilerVisitor visitor = new CompilerVisitor(repository, interning);
        // When no initial step was created, relative paths can only extend steps the tree already
        // has.
        visitor.translate(expression, tree.firstSteps);

        return tree;
    }

    /**
     * Optimizes the specified projection repository.
     *
     * @param repository The repository with the projection paths to optimize.
     * @throws XQueryException
     */
    static void optimize(ProjectionRepository repository)
            throws XQueryException
    {
        assert repository != null;

        repository.hasTree("ellefen://doc");

        // Optimize the trees.
        ListIterator iter = repository.iterator();
        if (iter.hasNext())
        {
            // One optimizer serves all trees; its phase flags are set afresh at the start of each
            // optimize call.
            TreeOptimizer optimizer = new TreeOptimizer();

            while (iter.hasNext())
            {
                Tree tree = (Tree) iter.next();
                optimizer.optimize(tree);

                // Checked after optimizing, once the main path has been reduced as far as it goes.
                if (isEverythingProjected(tree))
                {
                    tree.everythingProjected = true;
                    // From here on, the flag is the only record that the tree projects everything,
                    // since its steps are gone.
                    tree.firstSteps = Step.EMPTY_ARRAY;
                }
            }
        }
    }

    /**
     * Optimizes the specified projection tree.
     *
     * @param tree The projection tree to optimize.
     * @throws XQueryException
     */
    static void optimize(Tree tree)
            throws XQueryException
    {
        assert tree != null;

        // Optimize the projection tree.
        TreeOptimizer optimizer = new TreeOptimizer();
        optimizer.optimize(tree);
    }

    /**
     * True only for a tree with exactly one first step whose single chain of steps without
     * listeners ends in an any-kind step, or in a mask 2 node kind step with no next steps. Every
     * step on that chain must share an axis bit with neededAxis.
     */
    static boolean isEverythingProjected(Tree tree)
    {
        assert tree != null;

        // Everything is projected when the main path of the tree selects
        // any node without listeners.
        if (tree.firstSteps.length == 1)
        {
            Step step = tree.firstSteps[0];
            // This is a bit test, not an equality. With neededAxis 9, axis 8 (8 & 9 = 8) and axis
            // 1 pass, while axis 2 (2 & 9 = 0) ends the walk. After a leading document step,
            // neededAxis is 8, so axis 1 ends it too.
            short neededAxis = Step.BITMASK_DESCENDANT_OR_SELF;

            // Projection paths may begin with a document root;
            // check it.
            if (step.axis == Step.BITMASK_SELF
                && step.nodeTest.isDocumentTest()
                && step.listeners == null
                && step.nextSteps.length == 1)
            {
                step = step.nextSteps[0];

                // Are there element nodes in the projection paths?
                neededAxis = Step.BITMASK_DESCENDANT;
                // One axis 2 element step directly under the document step is skipped as well.
                if (step.axis == Step.BITMASK_CHILD
                    && step.nodeTest.isAnElementTest()
                    && step.nextSteps.length == 1
                    && step.listeners == null)
                {
                    step = step.nextSteps[0];
                }
            }

            // Check all the steps of the main path...
            while ((step.axis & neededAxis) != 0
                && step.listeners == null)
            {
                // Are there any kind tests in the projection paths?
                if (step.nodeTest.isAnyKindTest())
                {
                    return true;

                }
                if (step.nodeTest.isNodeKindTest()
                    && step.nodeTest.nodeTypeMask == NodeTest.BITMASK_ELEMENT)
                {
                    // Is this the last step of the projection paths?
                    if (step.nextSteps.length == 0)
                    {
                        return true;

                    }
                    // A branching main path is never reported as projecting everything.
                    if (step.nextSteps.length == 1)
                    {
                        // There is one step in the main path to investigate;
                        // continue with the next step of the main path.
                        step = step.nextSteps[0];

                    } else
                    {
                        return false;
                    }
                } else
                {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Creates an initial document step for the specified tree.
     *
     * @param tree The tree to add the initial document projection step to.
     */
    static Step createInitialDocumentStep(Tree tree)
    {
        // Always appends a new first step, even when the tree already has one; the caller extends
        // the returned step.
        assert tree != null;

        Step firstStep
                = new Step(Step.BITMASK_SELF
                       , NodeTestFactory.createAnyTest(NodeTest.BITMASK_DOCUMENT));

        tree.addFirstStep(firstStep);
        return firstStep;
    }

    /**
     * Creates an initial node step for the specified tree.
     *
     * @param tree The tree to add the initial node projection step to.
     */
    static Step createInitialNodeStep(Tree tree)
    {
        assert tree != null;

        // Same as createInitialDocumentStep, but with mask 255 instead of mask 1.
        Step firstStep
                = new Step(Step.BITMASK_SELF
                       , NodeTestFactory.createAnyTest(NodeTest.BITMASK_ANY_KIND));

        tree.addFirstStep(firstStep);
        return firstStep;
    }

    // A visitor for building projection paths: for each of the expressions
    // below a projection path disignator will be introduced:
    // - direction path expressions
    // - path expressions
    //
    // Also the following child expressions determine the projection path
    // that needs to be taken into account:
    // - textual content of attribute expression and text nodes;
    // - identifying data of elements.
    private static class CompilerVisitor
            extends AllExpressionVisitor
            implements AllExpressionVisitor.Functor
    {
        private final ProjectionRepository repository;
        private final boolean interning;
        /**
         * Maps a variable's value key to the set of steps its value refers to. A value may be null
         * or an empty set, so VarName uses containsKey to tell a visited prolog variable from one
         * never seen.
         */
        private final Map variableToPath;
        /**
         * One step set per native or http identifier, so repeated calls of the same function share
         * one initial document step, unlike document calls.
         */
        private final Map functionToPath;
        private Step[] currentSteps;
        /**
         * Null until something is collected. While a frame is open, the caller's set holds a
         * Boolean marker alongside the steps.
         */
        private Set referencedSteps;
        private boolean collectReferencingSteps;
        private Set returnedSteps;
        /**
         * Declarations on the current call chain; copied on entry to a call, so calls in sibling
         * expressions do not see each other.
         */
        private Set visitedUDFs;
        public boolean hasFileCollection;

        public CompilerVisitor(ProjectionRepository repository
                , boolean interning)
        {
            assert repository != null;

            setPrePostFunction(this);
            this.repository = repository;
            this.interning = interning;
            this.variableToPath = new HashMap();
            this.functionToPath = new HashMap();
            this.referencedSteps = null;
            this.returnedSteps = new HashSet();
            this.visitedUDFs = new HashSet();
        }

        // Translates the specified expression into projection paths.
        public void translate(Expression expression
                , Step[] currentSteps)
                throws XQueryException
        {
            assert expression != null;
            assert currentSteps != null;

            // Per-translation state is reset here. functionToPath keeps its contents across
            // translations by the same visitor.
            this.currentSteps = currentSteps;
            this.collectReferencingSteps = false;
            this.variableToPath.clear();
            this.referencedSteps = null;
            this.returnedSteps.clear();
            this.hasFileCollection = false;
            // collectReferencingSteps starts out false, so nothing is collected until a visit
            // opens a collecting frame; MainModule does this for a whole query.
            expression.accept(this);

            // Add a content selector step for each of the returned steps
            // that needs one...
            Iterator iter = this.returnedSteps.iterator();
            while (iter.hasNext())
            {
                Step step = (Step) iter.next();
                step.visit(null
                        , null
                        , new Step.VisitFunctor()
                {

                    public void visit(Tree tree
                            , UnsynchronizedStack ancestors
                            , Step step)
                    {
                        // The added selector has axis 8 and mask 255. Since 8 & 9 = 8,
                        // needContentSelectorStep is false for it, so reaching it during this
                        // visit adds nothing further.
                        if (needContentSelectorStep(step))
                        {
                            step.addNextStep(new Step(
                                    Step.BITMASK_DESCENDANT
                                    , NodeTestFactory.createAnyTest(
                                    NodeTest.BITMASK_ANY_KIND)));
                        }
                    }
                });
            }
        }

        // Determines whether the specified step needs a content selector step.
        private static boolean needContentSelectorStep(Step step)
        {
            assert step != null;

            switch (step.nodeTest.nodeTypeMask)
            {
            case NodeTest.BITMASK_DOCUMENT:
            case NodeTest.BITMASK_ELEMENT:
                // Elements and document nodes always need a content selector
                // step (possibly dynamically).
                return true;

            // For example, axis 2 gives 2 & 9 = 0 and needs a selector, while axis 8 gives 8 and
            // axis 1 gives 1, and neither needs one.
            case NodeTest.BITMASK_ANY_KIND:
                // Any node can be an element or document node: a content
                // selector step is needed unless the axis already covers
                // the node itself or its descendants.
                return (step.axis & Step.BITMASK_DESCENDANT_OR_SELF) <= 0;

            default:
                // All other node types don't need a content selector step:
                // text nodes are always atomized (when needed) and comment
                // nor PI contents is relevant.
                return false;
            }
        }

        public void fPre(Expression expression)
                throws XQueryException
        {
        }

        public void fPost(Expression expression)
                throws XQueryException
        {
        }

        // BooleanExpr
        public void visit(AndExpr expression)
                throws XQueryException
        {
            // Visited in a dropped frame without atomizing, so the operands' nodes are neither
            // returned nor given text steps.
            Object state = saveReferencedState(true);
            super.visit(expression);
            restoreReferencedState(state);
        }

        // ArithmeticExpr
        public void visit(AdditiveExpr expression)
                throws XQueryException
        {
            Object state = saveReferencedState(true);
            super.visit(expression);
            atomizeReferencedSteps();
            restoreReferencedState(state);
        }

        // Attribute value is atomized.
        public void visit(AttributeValue expression)
                throws XQueryException
        {
            Object state = saveReferencedState(true);
            super.visit(expression);
            atomizeReferencedSteps();
            restoreReferencedState(state);
        }

        // Path Expressions.
        public void visit(AxisStep expression)
                throws XQueryException
        {
            short projectedAxis;
            NodeTest projectedNodeTest;
            Expression nodeTest;

            // A copy, because addCurrentStep writes the new steps into the live array. The copy is
            // put back at the end, so only the referenced set reports the new steps.
            Step[] savedSteps = saveCurrentSteps(false);

            // Labelled so that a document test with an element test can skip the shared
            // addCurrentStep below after adding its own steps.
            addSteps:
            if (hasCurrentSteps())
            {
                Step[] s = getCurrentSteps();

                // Convert the expression axis to a step axis...
                projectedAxis = Step.convertExpressionAxisToStepAxis(expression.
                        getAxis());
                projectedNodeTest = null;

                // Based on the node test the projection path
                // needs to be extended.
                nodeTest = expression.getNodeTest();
                switch (nodeTest.getExpressionKind())
                {
                case Expression.ANY_KIND_TEST:
                    projectedNodeTest = NodeTestFactory.createAnyTest(
                            NodeTest.BITMASK_ANY_KIND);

                    break;

                case Expression.ELEMENT_TEST:
                    projectedNodeTest = compile((ElementTest) nodeTest);
                    // A null test matches nothing. Returning here leaves an empty context for the
                    // caller and skips the predicates, so later steps of the same path add
                    // nothing.
                    if (projectedNodeTest == null)
                    {
                        // Don't care about this projection path, it doesn't
                        // match anything!
                        restoreCurrentSteps(Step.EMPTY_ARRAY);
                        return;
                    }
                    break;

                case Expression.ATTRIBUTE_TEST:
                    AttributeTest at = (AttributeTest) nodeTest;
                    String alp = null;
                    String ans = null;
                    if (at.isAttributeNameWildcard())
                    {
                        ans = "*"; // any namespace
                        alp = "*"; // wildcard

                    } else
                    {
                        QName aqn = at.getAttributeName();
                        alp = aqn.getLocalPart();
                        ans = aqn.getNamespaceURI();
                    }
                    int schemaType = NodeTest.toSchemaType(at.getTypeName());

                    // The untyped and any schema types are not supported by
                    // the name tests: treat them as no schema type.
                    if (schemaType == BuiltInType.XDT_ANYATOMICTYPE
                        || schemaType == BuiltInType.XDT_UNTYPEDATOMIC)
                    {
                        schemaType = NodeTest.NO_SCHEMA_TYPE;
                    }

                    projectedNodeTest
                            = NodeTestFactory.createNameTest(NodeTest.BITMASK_ATTRIBUTE
                                    , alp
                                    , ans
                                    , this.interning
                                    , schemaType);
                    break;

                case Expression.DOCUMENT_TEST:
                    DocumentTest dt = (DocumentTest) nodeTest;
                    projectedNodeTest
                            = NodeTestFactory.createAnyTest(NodeTest.BITMASK_DOCUMENT);

                    // An element test on a document node
                    if (dt.hasElementTest())
                    {
                        // The document step is added first and becomes the context; the element
                        // steps are then attached below each document step.
                        addCurrentStep(projectedAxis, projectedNodeTest);
                        s = getCurrentSteps();

                        projectedAxis = Step.BITMASK_CHILD;
                        projectedNodeTest = compile(
                                (ElementTest) dt.getElementTest());

                        if (projectedNodeTest == null)
                        {
                            // Don't care about this projection path,
                            // it doesn't
                            // match anything!
                            restoreCurrentSteps(Step.EMPTY_ARRAY);
                            return;
                        }
                        // copy node test over the new steps..
                        for (int ix = 0; ix < s.length; ix++)
                        {
                            if (ix > 0)
                            {
                                // The first new step uses the compiled test and every further one
                                // gets a clone, so no two steps share a NodeTest.
                                projectedNodeTest = projectedNodeTest.cloneNodeTest();
                            }
                            // These element steps are neither referenced nor made current; the
                            // document steps remain the current steps.
                            s[ix].addNextStep(new Step(projectedAxis
                                    , projectedNodeTest));
                        }
                        // The steps have been added already.
                        break addSteps;
                    }
                    break;

                case Expression.PI_TEST:
                    PITest pit = (PITest) nodeTest;
                    projectedNodeTest
                            = NodeTestFactory.createPITest(pit.getPITarget());
                    break;

                case Expression.COMMENT_TEST:
                    projectedNodeTest
                            = NodeTestFactory.createAnyTest(NodeTest.BITMASK_COMMENT);
                    break;

                case Expression.TEXT_TEST:
                    projectedNodeTest
                            = NodeTestFactory.createAnyTest(NodeTest.BITMASK_TEXT);
                    break;

                case Expression.NAME_TEST:
                    NameTest nt = (NameTest) nodeTest;
                    // The node kind of a name test follows the axis: 4 on axis 4, otherwise 2.
                    int projectedNodeTypeMask = (projectedAxis == Step.BITMASK_ATTRIBUTE
                            ? NodeTest.BITMASK_ATTRIBUTE
                            : NodeTest.BITMASK_ELEMENT);
                    QName qnt = nt.getName();
                    if (nt.isAnyQName())
                    {
                        projectedNodeTest
                                = NodeTestFactory.createAnyTest(
                                projectedNodeTypeMask);

                    } else
                    {
                        if (nt.isAnyLocalPart())
                        {
                            projectedNodeTest
                                    = NodeTestFactory.createNameTest(
                                    projectedNodeTypeMask
                                    , "*"
                                    , qnt.getNamespaceURI()
                                    , this.interning
                                    , NodeTest.NO_SCHEMA_TYPE);

                        } else
                        {
                            if (nt.isAnyPrefix())
                            {
                                projectedNodeTest
                                        = NodeTestFactory.createNameTest(
                                        projectedNodeTypeMask
                                        , qnt.getLocalPart()
                                        , "*"
                                        , this.interning
                                        , NodeTest.NO_SCHEMA_TYPE);

                            } else
                            {
                                projectedNodeTest
                                        = NodeTestFactory.createNameTest(
                                        projectedNodeTypeMask
                                        , qnt.getLocalPart()
                                        , qnt.getNamespaceURI()
                                        , this.interning
                                        , NodeTest.NO_SCHEMA_TYPE);
                            }
                        }
                    }
                    // The name tests have not been selected based on the
                    // available schema, but only based on untyped schema.
                    break;

                default:
                    // Any other node test kind violates this visitor's precondition.
                    assert false;
                }

                assert projectedNodeTest != null;

                // Execute the additional current step of the path on the
                // evaluator...
                addCurrentStep(projectedAxis, projectedNodeTest);
            }

            // Now visit the predicates and the relative path...
            this.prePostFunction.fPre(expression);
            // Predicates are visited with the new steps as context, before the saved context is
            // put back.
            nodeTest = expression.getNodeTest();
            nodeTest.accept(this);
            visitStepPredicates(expression);
            this.prePostFunction.fPost(expression);
            restoreCurrentSteps(savedSteps);
        }

        public void visit(CaseClause expression)
                throws XQueryException
        {
            this.prePostFunction.fPre(expression);
            expression.getReturnExpression().accept(this);
            this.prePostFunction.fPost(expression);
        }

        // Cast is atomized.
        public void visit(CastExpr expression)
                throws XQueryException
        {
            Object state = saveReferencedState(true);
            super.visit(expression);
            atomizeReferencedSteps();
            restoreReferencedState(state);
        }

        /**
         * Node comparisons compare identity or document order, not values, so their operands get
         * no text steps.
         */
        public void visit(ComparisonExpr expression)
                throws XQueryException
        {
            // Only atomize values when it is not a node comparison.
            boolean atomize = (expression.isNodeComparison() == false);

            Object state = saveReferencedState(atomize);
            super.visit(expression);
            if (atomize)
            {
                atomizeReferencedSteps();
            }
            restoreReferencedState(state);
        }

        // The name and the content of the attribute are atomized.
        public void visit(CompAttrConstructor expression)
                throws XQueryException
        {
            this.prePostFunction.fPre(expression);

            // Only the atomic representation of the name is relevant:
            // possible new steps due to this are NOT returned to the context.
            Object state = saveReferencedState(true);
            expression.getName().accept(this);
            atomizeReferencedSteps();
            restoreReferencedState(state);

            if (expression.hasExpression())
            {
                state = saveReferencedState(true);
                expression.getExpression().accept(this);

                // For the atributes, the values are atomized, which is
                // something different than creating a new node.
                atomizeReferencedSteps();
                restoreReferencedState(state);
            }
            this.prePostFunction.fPost(expression);
        }

        // The content of the comment is atomized.
        public void visit(CompCommentConstructor expression)
                throws XQueryException
        {
            this.prePostFunction.fPre(expression);

            // Only the atomic representation of the content is relevant.
            Object state = saveReferencedState(true);
            expression.getExpression().accept(this);
            atomizeReferencedSteps();
            restoreReferencedState(state);

            this.prePostFunction.fPost(expression);
        }

        public void visit(CompDocConstructor expression)
                throws XQueryException
        {
            this.prePostFunction.fPre(expression);

            // The references steps of the content expression are returned:
            // these are possible new steps due to have been introduced by
            // the content expression.
            Object state = saveReferencedState(true);
            expression.getExpression().accept(this);
            addReferencedStepsToReturnedSteps();
            restoreReferencedState(state);

            this.prePostFunction.fPost(expression);
        }

        public void visit(CompElemConstructor expression)
                throws XQueryException
        {
            this.prePostFunction.fPre(expression);

            // Only the atomic representation of the name is relevant:
            // possible new steps due to this are NOT returned to the context.
            Object state = saveReferencedState(true);
            expression.getName().accept(this);
            atomizeReferencedSteps();
            restoreReferencedState(state);

            // The references steps of the content expression are returned:
            // these are possible new steps due to have been introduced by
            // the content expression.
            if (expression.hasExpression())
            {
                state = saveReferencedState(true);
                expression.getExpression().accept(this);
                addReferencedStepsToReturnedSteps();
                restoreReferencedState(state);
            }

            this.prePostFunction.fPost(expression);
        }

        // The target and the characters are atomized.
        public void visit(CompPIConstructor expression)
                throws XQueryException
        {
            this.prePostFunction.fPre(expression);

            // Only the atomic representation of the target is relevant.
            Object state = saveReferencedState(true);
            expression.getPITarget().accept(this);
            atomizeReferencedSteps();
            restoreReferencedState(state);

            // Only the atomic representation of the characters is relevant.
            if (expression.hasCharacters())
            {
                state = saveReferencedState(true);
                expression.getCharacters().accept(this);
                atomizeReferencedSteps();
                restoreReferencedState(state);
            }

            this.prePostFunction.fPost(expression);
        }

        // The content of the text node is atomized.
        public void visit(CompTextConstructor expression)
                throws XQueryException
        {
            this.prePostFunction.fPre(expression);

            // Only the atomic representation of the content is relevant.
            Object state = saveReferencedState(true);
            expression.getExpression().accept(this);
            atomizeReferencedSteps();
            restoreReferencedState(state);

            this.prePostFunction.fPost(expression);
        }

        public void visit(ContextItemExpr expression)
                throws XQueryException
        {
            addReferencedSteps(getCurrentSteps());
            super.visit(expression);
        }

        public void visit(DirElemConstructor expression)
                throws XQueryException
        {
            this.prePostFunction.fPre(expression);

            // The name is visited in the caller's frame, unlike the computed constructors, which
            // atomize the name in a frame of their own.
            expression.getName().accept(this);

            if (expression.hasAttributes())
            {
                // The references steps of the attribute expressions are
                // relative to the context: Those steps need to be atomized.
                Object state = saveReferencedState(true);
                expression.getAttributes().accept(this);
                atomizeReferencedSteps();
                restoreReferencedState(state);
            }

            if (expression.hasContent())
            {
                // The references steps of the content expression are returned:
                // these are possible new steps due to have been introduced by
                // the content expression.
                Object state = saveReferencedState(true);
                expression.getContent().accept(this);
                addReferencedStepsToReturnedSteps();
                restoreReferencedState(state);
            }

            this.prePostFunction.fPost(expression);
        }

        public void visit(FilterExpr expression)
                throws XQueryException
        {
            // With predicates, the primary expression is visited in its own frame. The steps it
            // refers to become the predicates' context and are then handed to the caller's frame.
            // Without predicates, it is visited in the caller's frame directly.
            Object state;

            // The primary expression is visited first; the predicates are
            // visited with the steps of the primary expression as the
            // current steps.
            Step[] savedSteps = saveCurrentSteps(false);

            this.prePostFunction.fPre(expression);
            state = null;

            boolean hasPredicates = expression.hasPredicates();
            if (hasPredicates)
            {
                state = saveReferencedState(true);
            }

            expression.getExpression().accept(this);

            if (hasPredicates)
            {
                assert state != null;
                // Taken before restoring, since restoring drops this set.
                Set stepsInFilterExpr = this.referencedSteps;

                // The predicates of the expression need to be executed on
                // the evaluator with the context the new initial
                // steps...
                if (stepsInFilterExpr != null && !stepsInFilterExpr.isEmpty())
                {
                    // Only the steps belonging to the filter expression
                    // are now relevant...
                    restoreCurrentSteps(stepsInFilterExpr);
                }

                restoreReferencedState(state);
                if (stepsInFilterExpr != null)
                {
                    addReferencedSteps(stepsInFilterExpr);
                }
                state = null;
            }

            visitStepPredicates(expression);
            this.prePostFunction.fPost(expression);
            // The caller's context is put back; what the filter refers to reaches the caller only
            // through the referenced steps.
            restoreCurrentSteps(savedSteps);
        }

        // FlworExpr:
        // -------------------------------------------------------------
        // - The variables, where and order by clauses are visited with
        //   their own referenced state...
        // - The return expression is visited in the current referenced state.
        public void visit(FLWORExpr expression)
                throws XQueryException
        {
            this.prePostFunction.fPre(expression);

            // The frame for the clauses is dropped. Their steps reach the return expression only
            // through variableToPath, when it refers to a bound variable.
            Object state = saveReferencedState(true);
            expression.getVariables().accept(this);

            if (expression.hasWhereClause())
            {
                expression.getWhereClause().accept(this);
            }
            if (expression.hasOrderByClause())
            {
                expression.getOrderByClause().accept(this);
            }

            restoreReferencedState(state);

            // The return expression is visited in the caller's frame, so its nodes are what the
            // FLWOR expression refers to.
            expression.getReturnExpression().accept(this);

            this.prePostFunction.fPost(expression);
        }

        // Built-in functions determine whether their arguments need their
        // content, are atomized or start new projection trees; user defined
        // functions are visited through their bodies.
        public void visit(FunctionCall expression)
                throws XQueryException
        {
            // When restoreSaved is set, saved becomes the context after the call. Otherwise,
            // whatever context the branch left behind stays.
            boolean restoreSaved;
            Step[] saved;
            Set savedVisitedUDFs;

            restoreSaved = false;
            saved = saveCurrentSteps(false);
            savedVisitedUDFs = null;
            int bi = expression.getBuiltInFunction();
            boolean isFileCollection = expression.isFileCollection();
            // Sticky: once any call in the translation is a file collection, the flag stays true.
            this.hasFileCollection = isFileCollection ? true : this.hasFileCollection;
            // Document and file collection calls start a projection path
            // of their own...
            if (bi == BuiltInFunctions.FN_DOC || isFileCollection)
            {
                // The projection id selects the tree. Each distinct URL literal has its own tree,
                // and all computed URLs of one function share one tree.
                String projectionId = null;
                if (!expression.hasArguments())
                {
                    // A call without arguments refers to the default
                    // directory...
                    projectionId = "ellefen://default-dir";

                } else
                {
                    // Test whether the argument is a literal
                    assert expression.nrOfArguments() == 1;
                    Expression arg0 = expression.getArguments().get(0);

                    // Expression kind 79 is handled as a literal. Calls with the same literal get
                    // the same identifier and so land in the same tree.
                    if (arg0.getExpressionKind() == Expression.LITERAL)
                    {
                        // A fixed URL literal...
                        projectionId = ProjectionFactory.identifierFor((Literal) arg0);

                    } else
                    {
                        // The URL expression is only atomized; its nodes do not become part of the
                        // call's result.
                        Object state = saveReferencedState(true);
                        super.visit(expression);
                        atomizeReferencedSteps();
                        restoreReferencedState(state);

                        // An expression evaluating to a URL: the tree of
                        // the computed documents or directories is used.
                        projectionId = (bi == BuiltInFunctions.FN_DOC
                                ? "ellefen://doc"
                                : (bi == BuiltInFunctions.FN_COLLECTION
                                ? "ellefen://dir"
                                : null));
                    }
                }

                // Only the two built-ins above have a shared computed tree. Any other computed
                // argument must not reach this point.
                assert projectionId != null;

                Tree tree = this.repository.get(projectionId);

                if (tree == null)
                {
                    tree = createTree(projectionId);
                }

                // Create an initial document step identifying the document
                // of the document URL.
                Step firstStep = ProjectionCompiler.createInitialDocumentStep(tree);
                // Every call adds a new initial document step, even when the tree already exists.
                // Two calls on the same URL therefore give two first steps, which the optimizer
                // can union later.
                addReferencedStep(firstStep);
                restoreSaved = true;
                // After the call, the document step is the context, so a following step of the
                // same path starts at the document node.
                saved = new Step[]{firstStep};

            } else
            {
                // Built-in branch: bi is not -1 and the call isn't http. Everything else, http
                // calls included, takes the user defined branch.
                if (bi != -1 && !expression.isHttp())
                {
                    assert expression.isBuiltInFunction();

                    // Determine whether the arguments need their content or
                    // are atomized.
                    boolean needContent = true;
                    boolean atomize = false;

                    // needContent and atomize choose one of three treatments: arguments returned
                    // with content, arguments atomized, or arguments visited without being
                    // returned.
                    switch (bi)
                    {
                    case BuiltInFunctions.FN_BASE_URI:
                    case BuiltInFunctions.FN_BOOLEAN:
                    case BuiltInFunctions.FN_COUNT:
                    case BuiltInFunctions.FN_DOCUMENT_URI:
                    case BuiltInFunctions.FN_EMPTY:
                    case BuiltInFunctions.FN_EXISTS:
                    case BuiltInFunctions.FN_LOCAL_NAME:
                    case BuiltInFunctions.FN_NAME:
                    case BuiltInFunctions.FN_NAMESPACE_URI:
                    case BuiltInFunctions.FN_NODE_NAME:
                    case BuiltInFunctions.FN_NOT:
                        // The content of the arguments is not needed.
                        needContent = false;
                        atomize = false;
                        break;

                    case BuiltInFunctions.FN_DATA:
                        // The arguments are atomized: we don't need the content.
                        needContent = false;
                        atomize = true;
                        break;

                    default:
                        if (expression.isConstructorFunction())
                        {
                            // All constructor functions just require their arguments
                            // to be atomized.
                            needContent = false;
                            atomize = true;
                        }
                        // Every current step is marked positional. Positional next steps block the
                        // reductions in reducePaths, unionSteps and removeRedundantSteps that
                        // would fold away the step above them.
                        if (bi == BuiltInFunctions.FN_POSITION || bi == BuiltInFunctions.FN_LAST)
                        {
                            // Any step evaluated is a positional step.
                            for (int currentStepIx = 0
                                 ; currentStepIx < this.currentSteps.length
                                 ; currentStepIx++)
                            {
                                Step step = this.currentSteps[currentStepIx];
                                step.positional = true;
                            }
                        }
                        break;
                    }

                    // With no argument, the current steps are replaced by new initial document
                    // steps of their trees, so following steps start at the document node. This
                    // branch does not restore the saved context.
                    if (bi == BuiltInFunctions.FN_ROOT)
                    {
                        int nrOfArguments = expression.nrOfArguments();

                        if (nrOfArguments == 0 && hasCurrentSteps())
                        {
                            Step[] current = getCurrentSteps();
                            if (hasReferencedSteps())
                            {
                                // remove all the current steps from the referenced
                                // steps.
                                for (int ix = 0; ix < current.length; ix++)
                                {
                                    // The context steps themselves are not returned, only their
                                    // document steps.
                                    this.referencedSteps.remove(current[ix]);
                                }
                            }
                            Step[] firstSteps = new Step[current.length];
                            for (int ix = 0; ix < current.length; ix++)
                            {
                                firstSteps[ix] = ProjectionCompiler.createInitialDocumentStep(this.repository.treeOf(current[ix]));
                                // Add the initial document step referencing a
                                // tree of a URI...
                                addReferencedStep(firstSteps[ix]);
                            }

                            restoreCurrentSteps(firstSteps);

                        } else
                        {
                            if (nrOfArguments == 1)
                            {
                                assert nrOfArguments == 1;
                                // With one argument, the argument's nodes only select the trees. A
                                // new initial document step in each of those trees is referenced
                                // and becomes the context.
                                Object state = saveReferencedState(true);
                                // Visit the argument of the function...
                                visit(expression.getArguments());

                                // Clean the referenced steps...
                                Set effectiveReferencedSteps = null;
                                if (hasReferencedSteps())
                                {
                                    effectiveReferencedSteps = new HashSet();
                                    Iterator iter = this.referencedSteps.iterator();
                                    while (iter.hasNext())
                                    {
                                        Step step = (Step) iter.next();
                                        effectiveReferencedSteps.add(ProjectionCompiler.createInitialDocumentStep(this.repository.treeOf(step)));
                                    }
                                }
                                restoreReferencedState(state);

                                // But now add the referenced steps of the
                                // function call...
                                addReferencedSteps(effectiveReferencedSteps);
                                // No referenced steps leaves an empty context, so a following
                                // relative step adds nothing.
                                if (effectiveReferencedSteps != null)
                                {
                                    restoreCurrentSteps(effectiveReferencedSteps);

                                } else
                                {
                                    restoreCurrentSteps(Step.EMPTY_ARRAY);
                                }
                            }
                        }

                    } else if (bi == BuiltInFunctions.FN_ID || bi == BuiltInFunctions.FN_IDREF || bi == BuiltInFunctions.FN_LANG)
                    {
                        // For each tree involved, a new document step with an axis 9 any-node
                        // child is added: fn:id and fn:idref find nodes anywhere in it, fn:lang
                        // reads xml:lang on the ancestors. The call leaves an empty context.
                        int nrOfArguments = expression.nrOfArguments();

                        if (nrOfArguments == 1)
                        {
                            // For each of the current nodes...
                            Step[] idSteps = getCurrentSteps();
                            // With one argument, the context steps pick the trees; without context
                            // steps nothing is added.
                            for (int ix = 0; ix < idSteps.length; ix++)
                            {
                                Step firstStep = ProjectionCompiler.createInitialDocumentStep(this.repository.treeOf(idSteps[ix]));
                                firstStep.addNextStep(new Step(
                                        Step.BITMASK_DESCENDANT_OR_SELF
                                        , NodeTestFactory.createAnyTest(
                                        NodeTest.BITMASK_ANY_KIND)));
                            }
                        } else
                        {
                            assert nrOfArguments == 2;
                            Object state = null;
                            ExpressionList arguments = expression.getArguments();

                            // The first argument is visited in a frame of its own and its steps
                            // are dropped. Only the second argument's steps pick the trees.
                            state = saveReferencedState(true);
                            Expression node = arguments.get(0);
                            node.accept(this);
                            restoreReferencedState(state);

                            state = saveReferencedState(true);
                            node = arguments.get(1);
                            node.accept(this);
                            if (hasReferencedSteps())
                            {
                                Set idSteps = this.referencedSteps;

                                Iterator idIter = idSteps.iterator();
                                while (idIter.hasNext())
                                {
                                    Step idStep = (Step) idIter.next();
                                    Step firstStep = ProjectionCompiler.createInitialDocumentStep(this.repository.treeOf(idStep));
                                    firstStep.addNextStep(new Step(
                                            Step.BITMASK_DESCENDANT_OR_SELF
                                            , NodeTestFactory.createAnyTest(
                                            NodeTest.BITMASK_ANY_KIND)));
                                }
                            }
                            restoreReferencedState(state);
                        }
                        restoreSaved = true;
                        saved = Step.EMPTY_ARRAY;

                    } else
                    {
                        // The argument's steps are passed on to the caller's frame as the call's
                        // own, without a content selector. An atomic parameter type still atomizes
                        // them.
                        if (bi == BuiltInFunctions.FN_EXACTLY_ONE
                                || bi == BuiltInFunctions.FN_ONE_OR_MORE
                                || bi == BuiltInFunctions.FN_ZERO_OR_ONE)
                        {
                            // The steps of the argument are added to the
                            // referenced steps...
                            assert expression.nrOfArguments() == 1;
                            assert expression.getFunctionDeclarations().length == 1;

                            Param param = (Param) (expression.getFunctionDeclarations()[0].getParameters()).get(0);
                            Object state = saveReferencedState(true);
                            Expression arg0 = expression.getArguments().get(0);
                            visitFunctionCallArgument(param, arg0, false);
                            // Taken before restoring, since restoring drops the inner set.
                            Set stepsToAdd = this.referencedSteps;
                            restoreReferencedState(state);

                            addReferencedSteps(stepsToAdd);

                        } else
                        {
                            // With needContent, arguments of non-atomic parameters join the
                            // returned steps and get a content selector at the end of translate.
                            if (needContent)
                            {
                                visitFunctionCallArguments(expression, true);

                            } else
                            {
                                if (atomize)
                                {
                                    Object state = saveReferencedState(true);
                                    visitFunctionCallArguments(expression, true);
                                    atomizeReferencedSteps();
                                    restoreReferencedState(state);

                                } else
                                {
                                    // This outer frame does not collect, but each argument still
                                    // opens a collecting frame in visitFunctionCallArguments.
                                    // Their paths are built into the tree and then dropped, so
                                    // they get neither content nor text steps.
                                    Object state = saveReferencedState(false);
                                    visitFunctionCallArguments(
                                            expression
                                            , false);
                                    restoreReferencedState(state);
                                }
                            }
                        }
                    }

                } else
                {
                    // Precondition: exactly one declaration.
                    assert expression.getFunctionDeclarations().length == 1;
                    FunctionDecl decl = expression.getFunctionDeclarations()[0];
                    assert decl != null;

                    // A recursive call of a user defined function doesn't
                    // visit the body again.
                    boolean udfRecursiveVisit = this.visitedUDFs.contains(decl);
                    // The set is copied rather than extended, so that once this call finishes, the
                    // declaration entered here is gone for sibling calls.
                    if (!udfRecursiveVisit)
                    {
                        savedVisitedUDFs = this.visitedUDFs;
                        this.visitedUDFs = new HashSet();
                        this.visitedUDFs.addAll(savedVisitedUDFs);
                        this.visitedUDFs.add(decl);
                    }

                    this.prePostFunction.fPre(expression);
                    expression.getName().accept(this);

                    if (expression.hasArguments())
                    {
                        ExpressionList parameters = decl.getParameters();
                        ExpressionList arguments = expression.getArguments();

                        int nrOfArguments = arguments.size();
                        for (int argIx = 0; argIx < nrOfArguments; argIx++)
                        {
                            // Arguments and parameters are matched by position, so the declaration
                            // must have at least as many parameters as the call has arguments.
                            Param param = (Param) parameters.get(argIx);
                            Expression arg = arguments.get(argIx);

                            Object state = saveReferencedState(true);
                            visitFunctionCallArgument(param, arg, false);
                            // These calls have no body to follow, so whatever the argument refers
                            // to is returned with content.
                            if (decl.isNative() || expression.isHttp())
                            {
                                addReferencedStepsToReturnedSteps();
                            }

                            // Map the parameter to the steps of its argument.
                            Object key = param.getName().getName().getValueKey();
                            // A recursive call keeps the mapping made by the outer call unless
                            // none exists yet.
                            if (!udfRecursiveVisit
                                    || !this.variableToPath.containsKey(key))
                            {
                                // The mapping stores the inner set itself, which is null when the
                                // argument referenced nothing.
                                this.variableToPath.put(key, this.referencedSteps);
                            }
                            // The body is not visited again for a recursive call, so the
                            // argument's steps cannot be followed through it and are returned with
                            // content instead.
                            if (udfRecursiveVisit)
                            {
                                addReferencedStepsToReturnedSteps();
                            }
                            restoreReferencedState(state);
                        }
                    }

                    this.prePostFunction.fPost(expression);

                    if (!decl.isNative() && !expression.isHttp())
                    {
                        if (!decl.isExternal() && !udfRecursiveVisit)
                        {
                            // The body is visited with no context. Relative paths in it add
                            // nothing; only parameters, prolog variables and tree-starting calls
                            // contribute steps.
                            restoreCurrentSteps(Step.EMPTY_ARRAY);
                            Object state = saveReferencedState(true);
                            decl.getBody().accept(this);

                            Set stepsToAdd = null;
                            SequenceType type = decl.getResultType();
                            // With a declared atomic result, the body's steps are atomized and
                            // dropped, and the context stays empty after the call.
                            if (type != null
                                    && (type.isEmpty() == false)
                                    && type.getItemType().getExpressionKind() == Expression.ATOMIC_TYPE)
                            {
                                // An atomic result only needs the atomized
                                // steps of the body.
                                atomizeReferencedSteps();

                            } else
                            {
                                // The steps of the body become the current
                                // steps of the call.
                                restoreSaved = true;
                                // Otherwise, the steps the body refers to become the call's
                                // context and are also referenced in the caller's frame.
                                if (this.referencedSteps == null)
                                {
                                    saved = Step.EMPTY_ARRAY;

                                } else
                                {
                                    saved = new Step[this.referencedSteps.size()];
                                    this.referencedSteps.toArray(saved);
                                }
                                stepsToAdd = this.referencedSteps;
                            }
                            restoreReferencedState(state);

                            addReferencedSteps(stepsToAdd);
                        }

                    } else
                    {
                        // Native and http functions introduce a tree of
                        // their own.
                        String projectionId = ProjectionFactory.identifierFor(expression);
                        // The step set is cached per identifier, so only the first call creates
                        // the tree. The assertion requires that no other tree already uses the
                        // identifier.
                        Set steps = (Set) this.functionToPath.get(projectionId);
                        if (steps == null)
                        {
                            assert this.repository.get(projectionId) == null;
                            Tree tree = createTree(projectionId);
                            Step firstStep = ProjectionCompiler.createInitialDocumentStep(tree);
                            steps = new HashSet();
                            steps.add(firstStep);
                            this.functionToPath.put(projectionId, steps);
                        }
                        addReferencedSteps(steps);
                    }
                }
            }

            // Restores happen after all branches, so visitedUDFs and the context hold for the
            // whole call, body visit included.
            if (restoreSaved)
            {
                restoreCurrentSteps(saved);
            }
            if (savedVisitedUDFs != null)
            {
                this.visitedUDFs = savedVisitedUDFs;
            }
        }

        // Visits the function arguments for their required
        // projection steps.
        private void visitFunctionCallArguments(FunctionCall expression
                , boolean addContentIfNoAtomicType)
                throws XQueryException
        {
            assert expression != null;

            // Function with no parameters requires no treatment...
            if (!expression.hasArguments())
            {
                return;
            }

            // Precondition: the call has a declaration whose parameter list is at least as long as
            // the argument list.
            FunctionDecl decl = expression.getFunctionDeclarations()[0];
            assert decl != null;

            // The node paths required by the function need to be applied to
            // the parameters...
            ExpressionList parameters = decl.getParameters();
            ExpressionList arguments = expression.getArguments();

            int nrOfArguments = arguments.size();
            for (int argIx = 0; argIx < nrOfArguments; argIx++)
            {
                Param param = (Param) parameters.get(argIx);
                Expression arg = arguments.get(argIx);

                // Each argument gets its own frame, which is dropped afterwards. The only lasting
                // effects of an argument are text steps from atomization and additions to the
                // returned steps.
                Object state = saveReferencedState(true);
                visitFunctionCallArgument(param, arg, addContentIfNoAtomicType);
                restoreReferencedState(state);
            }
        }

        // Visits the specified function argument of the specified parameter.
        private void visitFunctionCallArgument(Param param
                , Expression arg
                , boolean addContentIfNoAtomicType)
                throws XQueryException
        {
            // Leaves the argument's steps in the current frame, so the caller can pass them on or
            // drop them. A parameter with no declared type, or with a type for which isEmpty is
            // true, counts as non-atomic.
            assert param != null;
            assert arg != null;

            arg.accept(this);

            SequenceType type = param.getTypeDeclaration();
            if (type != null
                    && (type.isEmpty() == false)
                    && type.getItemType().getExpressionKind()
                    == Expression.ATOMIC_TYPE)
            {
                // An atomic value is processed: no content parts of the atom,
                // only the atom itself is need...
                atomizeReferencedSteps();

            } else
            {
                if (addContentIfNoAtomicType)
                {
                    // The node paths of the argument are returned with
                    // their content...
                    addReferencedStepsToReturnedSteps();
                }
            }
        }

        public void visit(IfExpr expression)
                throws XQueryException
        {
            this.prePostFunction.fPre(expression);

            // The steps of the condition are not returned.
            Object state = saveReferencedState(true);
            expression.getIfExpression().accept(this);
            restoreReferencedState(state);

            // Both branches are visited in the caller's frame, since either one may supply the
            // result.
            expression.getThenExpression().accept(this);
            expression.getElseExpression().accept(this);
            this.prePostFunction.fPost(expression);
        }

        // The sequence type tests the operand's nodes and their content, as a typeswitch's case
        // types do, so its steps are returned with their content.
        public void visit(InstanceofExpr expression)
                throws XQueryException
        {
            Object state = saveReferencedState(true);
            super.visit(expression);
            addReferencedStepsToReturnedSteps();
            restoreReferencedState(state);
        }

        // After visiting a query all referenced paths need to be the
        // returned paths of the query!
        public void visit(MainModule expression)
                throws XQueryException
        {
            // The returned paths need to be all the referenced paths
            // independent of the context within a query.
            this.collectReferencingSteps = true;
            // Collection is switched on for the whole module. Whatever is left in the top frame
            // afterwards becomes the returned steps.
            super.visit(expression);
            assert this.collectReferencingSteps;
            addReferencedStepsToReturnedSteps();
        }

        // ArithmeticExpr
        public void visit(MultiplicativeExpr expression)
                throws XQueryException
        {
            Object state = saveReferencedState(true);
            super.visit(expression);
            atomizeReferencedSteps();
            restoreReferencedState(state);
        }

        // BooleanExpr
        public void visit(OrExpr expression)
                throws XQueryException
        {
            // Visited in a dropped frame without atomizing, so the operands' nodes are neither
            // returned nor given text steps.
            Object state = saveReferencedState(true);
            super.visit(expression);
            restoreReferencedState(state);
        }

        // Order content is atomized.
        public void visit(OrderByClause expression)
                throws XQueryException
        {
            Object state = saveReferencedState(true);
            super.visit(expression);
            atomizeReferencedSteps();
            restoreReferencedState(state);
        }

        /**
         * Each step of the path is visited with the steps referenced by the previous step as its
         * context. After step i, the referenced set becomes the current steps for step i+1 and is
         * emptied. The final current steps are handed to the caller's frame, and the caller's own
         * current steps are put back.
         */
        public void visit(PathExpr expression)
                throws XQueryException
        {
            // This is a copy, because addCurrentStep overwrites the live current array slot by
            // slot while the steps of the path are visited.
            Step[] saved = saveCurrentSteps(false);

            // Only the new steps produced by the path
            // of the expression need to be taken into account...
            Object state = saveReferencedState(true);

            this.prePostFunction.fPre(expression);

            Set referencedStepsInPath = new HashSet();
            ExpressionList steps = expression.getSteps();
            int size = steps.size();

            for (int stepIx = 0; stepIx < size; stepIx++)
            {
                Expression step = steps.get(stepIx);
                // An axis step puts back the context it was given before it returns. What it added
                // is reported only through the referenced set, which is why the referenced set,
                // not the current steps, drives the next step.
                step.accept(this);

                if (hasReferencedSteps())
                {
                    referencedStepsInPath.addAll(this.referencedSteps);

                    Step[] current = getCurrentSteps();
                    for (int ix = 0; ix < current.length; ix++)
                    {
                        referencedStepsInPath.remove(current[ix]);
                    }

                    // restoreCurrentSteps copies the set into a new array, so emptying the set
                    // right afterwards does not empty the current steps. A step that references
                    // nothing leaves the context unchanged for the next step.
                    restoreCurrentSteps(this.referencedSteps);

                    // Already added to the global set,
                    // so can be cleared here...
                    this.referencedSteps.clear();

                    if (hasCurrentSteps())
                    {
                        appendCurrentSteps(referencedStepsInPath);
                    }
                }
            }

            this.prePostFunction.fPost(expression);

            if (hasCurrentSteps())
            {
                appendCurrentSteps(referencedStepsInPath);
            }

            restoreReferencedState(state);
            // Only the last steps of the path reach the caller. Intermediate steps stay in the
            // tree for navigation but are neither returned nor atomized by the caller.
            addReferencedSteps(getCurrentSteps());

            restoreCurrentSteps(saved);
        }

        public void visit(QuantifiedExpr expression)
                throws XQueryException
        {
            // Visited in a dropped frame without atomizing, so the nodes it ranges over are
            // neither returned nor given text steps.
            Object state = saveReferencedState(true);
            super.visit(expression);
            restoreReferencedState(state);
        }

        public void visit(TypeswitchExpr expression)
                throws XQueryException
        {
            // The operand is visited in a dropped frame. Its steps reach the case bodies only
            // through the case variables, which all share the same set. The case types test the
            // operand's nodes and their content, so its steps are returned with their content.
            Object state = saveReferencedState(true);
            expression.getTypeswitchExpression().accept(this);
            addReferencedStepsToReturnedSteps();

            Set typeswitchSteps = (hasReferencedSteps()
                    ? this.referencedSteps
                    : null);
            restoreReferencedState(state);

            // Without referenced steps, no variable is mapped, and references to the case
            // variables add nothing.
            if (typeswitchSteps != null)
            {
                // Map the variables of the case clauses to the steps of the
                // typeswitch expression.
                ExpressionIterator iter = expression.getCaseClauses().iterator();
                while (iter.hasNext())
                {
                    CaseClause c = (CaseClause) iter.next();
                    if (c.hasVarName())
                    {
                        VarDecl decl = c.getVarName().getVariableDeclaration();
                        assert decl != null && decl.isTypeswitch();
                        this.variableToPath.put(decl.getName().getValueKey()
                                , typeswitchSteps);
                    }
                }

                if (expression.hasDefaultVarName())
                {
                    VarDecl decl = expression.getDefaultVarName().getVariableDeclaration();
                    assert decl != null && decl.isTypeswitch();
                    this.variableToPath.put(decl.getName().getValueKey()
                            , typeswitchSteps);
                }
            }
            // visit(CaseClause) visits only the return expression.
            expression.getCaseClauses().accept(this);
            expression.getDefaultReturnExpression().accept(this);
        }

        // For all projected variables a mapping is made with the relative
        // paths of the variable.
        public void visit(VarDecl expression)
                throws XQueryException
        {
            // The binding expression is visited in a dropped frame. The declaration itself adds
            // nothing to the result; only later references through VarName do.
            Object state = saveReferencedState(true);
            // All statements of the relative expression need to
            // be visited...
            super.visit(expression);
            // A non-external prolog variable is mapped even without steps, as the empty set, so
            // VarName does not visit it again.
            if (hasReferencedSteps()
                    || (expression.isProlog() && (expression.isExternal() == false)))
            {
                // Include the variable for all local and non external global
                // variables...
                this.variableToPath.put(expression.getName().getValueKey()
                        , this.referencedSteps == null
                        ? Collections.EMPTY_SET
                        : this.referencedSteps);
            } else
            {
                if (expression.isProlog() && expression.isExternal())
                {
                    // An external global variable that is not referenced yet
                    // introduces a new Tree for the global variable...
                    Object key = expression.getName().getValueKey();
                    String projectionId
                            = ProjectionFactory.identifierFor(expression);

                    assert this.repository.get(projectionId) == null;
                    // An external variable that is not yet referenced gets a tree of its own,
                    // whose identifier no other tree may already use.
                    Tree tree = createTree(projectionId);

                    Step firstStep = ProjectionCompiler.createInitialDocumentStep(tree);
                    // Unless declared as a document, the value is taken as nodes below the
                    // document step: an axis 2 any-node step is added and mapped instead. A
                    // variable declared without a type is bound to the document a source gives.
                    if (expression.hasTypeDeclaration()
                            && expression.getXQType().isDocument() == false)
                    {
                        // Only create the child step when the type of the
                        // expression is not a document node.
                        firstStep = firstStep.addNextStep(new Step(
                                Step.BITMASK_CHILD
                                        , NodeTestFactory.
                                createAnyTest(NodeTest.BITMASK_ANY_KIND)));
                    }
                    Set steps = new HashSet();
                    steps.add(firstStep);
                    this.variableToPath.put(key, steps);
                }
            }

            restoreReferencedState(state);
        }

        public void visit(VarName expression)
                throws XQueryException
        {
            Object key = expression.getName().getValueKey();
            VarDecl varDecl;
            Set steps = (Set) this.variableToPath.get(key);

            if (steps == null)
            {
                varDecl = expression.getVariableDeclaration();
                assert varDecl != null;
                // Prolog variables are visited lazily, at their first reference, with an empty
                // context. containsKey tells a variable mapped to null from one never visited.
                if (varDecl.isProlog()
                        && (this.variableToPath.containsKey(key) == false))
                {
                    // Prolog variables need to be visited in a context
                    // where no steps are available...
                    Step[] saved = saveCurrentSteps(true);
                    visit(varDecl);

                    restoreCurrentSteps(saved);

                    steps = (Set) this.variableToPath.get(key);
                    assert steps != null;
                }
            }

            // Add the steps of the variable to the
            // current steps and just return the variable expression
            // as if it were visited...
            addReferencedSteps(steps);

            super.visit(expression);
        }

        public void visit(WindowClause expression)
                throws XQueryException
        {
            // The window variable is handled as a VarDecl first; all start and end item variables
            // then share its steps.
            visit((VarDecl) expression);

            // This is null when the window variable was not mapped; the item variables are then
            // mapped to null as well.
            Object windowClauseValue
                    = this.variableToPath.get(expression.getName().getValueKey());
            if (expression.hasStartItem())
            {
                this.variableToPath.put(expression.getStartItem().getName()
                        .getValueKey()
                        , windowClauseValue);
            }
            if (expression.hasStartPreviousItem())
            {
                this.variableToPath.put(expression.getStartPreviousItem().
                        getName().getValueKey(), windowClauseValue);
            }
            if (expression.hasStartNextItem())
            {
                this.variableToPath.put(expression.getStartNextItem().getName()
                        .getValueKey(), windowClauseValue);
            }

            // Start item variables are mapped before the start condition, and end item variables
            // before the end condition, so each condition can refer to them. Both conditions are
            // visited in dropped frames.
            Object state = saveReferencedState(true);
            expression.getStartCondition().accept(this);
            restoreReferencedState(state);

            if (expression.hasEndItem())
            {
                this.variableToPath.put(expression.getEndItem().getName()
                        .getValueKey(), windowClauseValue);

            }
            if (expression.hasEndPreviousItem())
            {
                this.variableToPath.put(expression.getEndPreviousItem().getName()
                        .getValueKey(), windowClauseValue);
            }
            if (expression.hasEndNextItem())
            {
                this.variableToPath.put(expression.getEndNextItem().getName()
                        .getValueKey(), windowClauseValue);
            }

            if (expression.hasEndCondition())
            {
                state = saveReferencedState(true);
                expression.getEndCondition().accept(this);
                restoreReferencedState(state);
            }
        }

        // Visit all the predicates of the specified step expressions dealing
        // with the fact that their might be positional predicates involved,
        // which require special treatment.
        private void visitStepPredicates(StepExpr expression)
                throws XQueryException
        {
            assert expression != null;
            // The predicates' own frame does not collect, so direct references in them, such as
            // the context item, are not recorded. Nested expressions that open a collecting frame
            // still build their steps into the tree.
            if (expression.hasPredicates())
            {
                // Visit the predicates...
                Object state = saveReferencedState(false);
                ExpressionList predicates = expression.getPredicates();

                // Predicates with a truth value type that may be positional
                // make the current steps positional...
                ExpressionIterator iter = predicates.iterator();
                while (iter.hasNext())
                {
                    Expression predicate = iter.next();
                    int truthType = NormalizeVisitor.
                            predicateTruthValueType(predicate.getXQTypeOrNone());
                    // Marks the current steps: the steps the axis step just added, or for a
                    // filter, the steps of its primary expression.
                    if (truthType == 1 || truthType == 3)
                    {
                        // All the relevant steps are marked as positional...
                        for (int currentStepIx = 0
                             ; currentStepIx < this.currentSteps.length
                             ; currentStepIx++)
                        {
                            Step step = this.currentSteps[currentStepIx];
                            step.positional = true;
                        }
                    }
                }

                predicates.accept(this);
                restoreReferencedState(state);
            }
        }

        // Compiles the specified element test to a node test that can be added to
        // a projection path.
        private NodeTest compile(ElementTest et)
        {
            // Callers treat a null result as a test that matches nothing.
            assert et != null;

            String localPart = null;
            String namespaceURI = null;

            if (et.isElementNameWildcard())
            {
                namespaceURI = "*"; // any namespace
                localPart = "*";
            } else
            {
                QName eqn = et.getElementName();
                localPart = eqn.getLocalPart();
                namespaceURI = eqn.getNamespaceURI();
            }
            int schemaType = NodeTest.toSchemaType(et.getTypeName());
            return NodeTestFactory.createNameTest(NodeTest.BITMASK_ELEMENT
                    , localPart
                    , namespaceURI
                    , this.interning
                    , schemaType);
        }

        private Tree createTree(String projectionId)
        {
            Tree tree = new Tree(projectionId);
            this.repository.add(tree);
            return tree;
        }

        /**
         * With clear, the live array is handed back and the visitor continues with no steps, so
         * relative expressions add nothing; nothing writes to the detached array meanwhile.
         * Without clear, a copy is returned, because addCurrentStep writes into the live array.
         */
        private Step[] saveCurrentSteps(boolean clear)
        {
            Step[] steps = null;
            if (clear)
            {
                // Remember the current steps...
                steps = this.currentSteps;
                // Now relative expressions need to be visited...
                this.currentSteps = Step.EMPTY_ARRAY;

            } else
            {
                steps = new Step[this.currentSteps.length];
                System.arraycopy(this.currentSteps, 0, steps, 0, steps.length);
            }
            assert steps != null;
            return steps;
        }

        private void restoreCurrentSteps(Step[] steps)
        {
            assert steps != null;
            this.currentSteps = steps;
        }

        private void restoreCurrentSteps(Set steps)
        {
            assert steps != null;
            this.currentSteps = new Step[steps.size()];
            steps.toArray(this.currentSteps);
        }

        /**
         * Precondition: at least one current step. Every current step gets its own new Step, but
         * all of them share the one NodeTest instance.
         */
        private void addCurrentStep(short axis, NodeTest nodeTest)
        {
            assert nodeTest != null;
            assert hasCurrentSteps();

            for (int ix = 0; ix < this.currentSteps.length; ix++)
            {
                Step nextStep = new Step(axis, nodeTest);
                // Each slot is overwritten with what addNextStep returns, which is why saved
                // context arrays are copies.
                this.currentSteps[ix] = this.currentSteps[ix].addNextStep(nextStep);
                addReferencedStep(nextStep);
            }
        }

        private void appendCurrentSteps(Set steps)
        {
            // Add the current steps to the specified set.
            for (int ix = 0; ix < this.currentSteps.length; ix++)
            {
                steps.add(this.currentSteps[ix]);
            }
        }

        private Step[] getCurrentSteps()
        {
            return this.currentSteps;
        }

        private boolean hasCurrentSteps()
        {
            return (this.currentSteps.length > 0);
        }

        /**
         * Ignored while collection is disabled or for null. Steps built inside a non-collecting
         * frame still exist in the tree but are never returned or atomized.
         */
        private void addReferencedStep(Step step)
        {
            if (this.collectReferencingSteps == false
                    || step == null)
            {
                return;
            }

            if (this.referencedSteps == null)
            {
                this.referencedSteps = new HashSet();
                this.referencedSteps.add(step);

            } else
            {
                // Each referenced step has to vanish if the added step is
                // one of its next steps...
                Iterator iter = this.referencedSteps.iterator();
                // Keeps only the deepest step of each path: adding a direct next step of a
                // referenced step replaces that parent. For example, {a} plus a child b of a gives
                // {b}. Only direct children are checked, and addReferencedSteps does no such
                // replacement.
                while (iter.hasNext())
                {
                    Step referencedStep = (Step) iter.next();
                    for (int stepIx = 0
                         ; stepIx < referencedStep.nextSteps.length
                         ; stepIx++)
                    {
                        Step nextStep = referencedStep.nextSteps[stepIx];
                        if (nextStep == step)
                        {
                            // The parent step is replaced by the added step.
                            iter.remove();
                            break;
                        }
                    }
                }

                this.referencedSteps.add(step);
            }
        }

        private void addReferencedSteps(Set steps)
        {
            if (this.collectReferencingSteps == false
                    || steps == null)
            {
                return;
            }

            if (this.referencedSteps == null)
            {
                this.referencedSteps = new HashSet();
            }
            this.referencedSteps.addAll(steps);
        }

        private void addReferencedSteps(Step[] steps)
        {
            if (this.collectReferencingSteps == false
                    || steps == null
                    || steps.length == 0)
            {
                return;
            }

            if (this.referencedSteps == null)
            {
                this.referencedSteps = new HashSet();
            }
            for (int ix = 0; ix < steps.length; ix++)
            {
                this.referencedSteps.add(steps[ix]);
            }
        }

        private boolean hasReferencedSteps()
        {
            return (this.referencedSteps != null
                    && (this.referencedSteps.isEmpty() == false));
        }

        /**
         * Opens a frame for collecting referenced steps. The caller's set (created empty if it was
         * null) receives a Boolean marker holding the caller's collect flag, and that set is
         * returned as the token. The visitor then continues with no set and with the given flag.
         * Frames must be closed in reverse order, each token exactly once.
         */
        private Object saveReferencedState(boolean enable)
        {
            // Save the global boolean value to restore it at the end
            // of the visit.
            this.referencedSteps
                    = this.referencedSteps == null
                    ? new HashSet()
                    : this.referencedSteps;

            // A set may carry only one marker, so a set already saved as a token must never be
            // saved again. This keeps nesting strictly last in, first out.
            assert (this.referencedSteps.contains(Boolean.TRUE)
                    || this.referencedSteps.contains(Boolean.FALSE)) == false;

            // Pushed to the set of referenced steps.
            this.referencedSteps.add(this.collectReferencingSteps
                    ? Boolean.TRUE
                    : Boolean.FALSE);

            // The boolean value is part of the set until the state
            // is restored...
            Object state = this.referencedSteps;

            // Reset the state for the expressions to be visited...
            this.collectReferencingSteps = enable;
            this.referencedSteps = null;

            return state;
        }

        /**
         * Closes the most recent frame: the caller's set becomes current again, and its marker is
         * removed to restore the collect flag. Steps collected inside the frame are dropped, so
         * callers that need them take the inner set into a local first, as FilterExpr and
         * FunctionCall do.
         */
        private void restoreReferencedState(Object state)
        {
            this.referencedSteps = (Set) state;

            assert this.referencedSteps.contains(Boolean.TRUE)
                    || this.referencedSteps.contains(Boolean.FALSE);

            // The final true is reached only when neither marker is present, which the assertion
            // above excludes.
            this.collectReferencingSteps
                    = (this.referencedSteps.remove(Boolean.TRUE)
                    ? true
                    : (this.referencedSteps.remove(Boolean.FALSE)
                    ? false
                    : true));
        }

        // Adds text node steps to the referenced steps that need content.
        private void atomizeReferencedSteps()
        {
            Step step;
            Step text;

            if (hasReferencedSteps() == false)
            {
                return;
            }

            // Each step needing content gets a text step with axis 8 and mask 8, not the any-node
            // selector that translate adds to returned steps.
            Iterator iter = this.referencedSteps.iterator();
            while (iter.hasNext())
            {
                step = (Step) iter.next();
                if (needContentSelectorStep(step))
                {
                    text
                            = new Step(Step.BITMASK_DESCENDANT
                            , NodeTestFactory.createAnyTest(NodeTest.BITMASK_TEXT));

                    // Step automatically added to the child steps of the specified parent step.
                    step.addNextStep(text);
                }
            }
        }

        // Adds all referenced steps to the set of returned steps.
        private void addReferencedStepsToReturnedSteps()
        {
            // Returned steps get their content selector only at the end of translate.
            if (hasReferencedSteps() == false)
            {
                return;
            }
            assert this.referencedSteps.contains(null) == false;
            this.returnedSteps.addAll(referencedSteps);
        }

    }

    // Optimizes a projection within a tree.
    private static class TreeOptimizer
            implements Step.VisitFunctor
    {
        private boolean changed;
        private boolean textToNode;
        private boolean translateAxisSteps;
        private boolean translateSelfSteps;
        private boolean unionSteps;
        private boolean reducePaths;
        private boolean removeRedundantSteps;
        private boolean finalizeSteps;

        /**
         * Phases run in a fixed order, each to a fixpoint except union and finalization, which run
         * once. Finalization must come last, because it counts and finalizes every step that is
         * left.
         */
        public void optimize(Tree tree)
                throws XQueryException
        {
            assert tree != null;

            UnsynchronizedStack ancestors = new UnsynchronizedStack();

            // Translate the text tests to node tests, and translate the axis
            // and self steps...
            this.textToNode = true;
            this.translateAxisSteps = true;
            this.translateSelfSteps = true;
            this.unionSteps = false;
            this.reducePaths = false;
            this.removeRedundantSteps = false;
            this.finalizeSteps = false;
            // Repeated until a whole pass changes nothing.
            do
            {
                this.changed = false;
                for (int stepIx = 0; stepIx < tree.firstSteps.length; stepIx++)
                {
                    tree.firstSteps[stepIx].visit(tree, ancestors, this);
                }
                // Each visit must pop whatever it pushed.
                assert ancestors.empty();
            } while (this.changed);

            // Union the steps...
            this.textToNode = false;
            this.translateAxisSteps = false;
            this.translateSelfSteps = false;
            this.unionSteps = true;
            this.reducePaths = false;
            this.removeRedundantSteps = false;
            this.finalizeSteps = false;

            // visit only unions the next steps of visited steps, so the first steps are unioned
            // here explicitly.
            tree.firstSteps = unionSteps(tree.firstSteps);
            // A single pass. unionSteps loops on its own local flag and never sets the changed
            // field.
            this.changed = false;
            for (int stepIx = 0; stepIx < tree.firstSteps.length; stepIx++)
            {
                tree.firstSteps[stepIx].visit(tree, ancestors, this);
            }
            assert ancestors.empty();

            // Coalesce paths, once they are unioned: reducePaths keeps a node kind step whose next
            // step has a sibling of the same test on another axis, and the paths of two calls or
            // references of one document only become siblings in the union.
            this.textToNode = false;
            this.translateAxisSteps = false;
            this.translateSelfSteps = false;
            this.unionSteps = false;
            this.reducePaths = true;
            this.removeRedundantSteps = false;
            this.finalizeSteps = false;

            do
            {
                this.changed = false;
                for (int stepIx = 0; stepIx < tree.firstSteps.length; stepIx++)
                {
                    tree.firstSteps[stepIx].visit(tree, ancestors, this);
                }
                assert ancestors.empty();
            } while (this.changed);

            // Remove the redundant steps...
            do
            {
                this.changed = false;

                this.textToNode = false;
                this.translateAxisSteps = false;
                this.translateSelfSteps = false;
                this.unionSteps = false;
                this.reducePaths = false;
                this.removeRedundantSteps = true;
                this.finalizeSteps = false;

                for (int stepIx = 0; stepIx < tree.firstSteps.length; stepIx++)
                {
                    tree.firstSteps[stepIx].visit(tree, ancestors, this);
                }
                assert ancestors.empty();
            } while (this.changed);

            // Finalize the steps...
            this.textToNode = false;
            this.translateAxisSteps = false;
            this.translateSelfSteps = false;
            this.unionSteps = false;
            this.reducePaths = false;
            this.removeRedundantSteps = false;
            this.finalizeSteps = true;

            // Reset so the count covers only the finished tree.
            tree.nrOfSteps = 0;
            this.changed = false;
            for (int stepIx = 0; stepIx < tree.firstSteps.length; stepIx++)
            {
                tree.firstSteps[stepIx].visit(tree, ancestors, this);
            }
            assert ancestors.empty();
        }

        public void visit(Tree tree
                , UnsynchronizedStack ancestors
                , Step step)
                throws XQueryException
        {
            if (this.textToNode)
            {
                textToNode(tree, ancestors, step);
            }
            if (this.translateAxisSteps)
            {
                translateAxisSteps(tree, ancestors, step);
            }
            if (this.translateSelfSteps)
            {
                translateSelfSteps(tree, ancestors, step);
            }
            if (this.reducePaths)
            {
                reducePaths(tree, ancestors, step);
            }
            if (this.unionSteps)
            {
                step.nextSteps = unionSteps(step.nextSteps);
            }
            if (this.removeRedundantSteps)
            {
                step.nextSteps = removeRedundantSteps(tree, step.nextSteps);
            }
            if (this.finalizeSteps)
            {
                finalizeSteps(tree, ancestors, step);
            }
        }

        // A text node test without listeners is replaced by an any node test.
        private void textToNode(Tree tree, UnsynchronizedStack ancestors, Step step)
        {
            // Widening the mask to 255 lets the step match every node kind. A step with listeners
            // keeps its text test.
            if (step.listeners == null && step.nodeTest.isTextTest())
            {
                assert step.nodeTest.matcher == null;
                step.nodeTest.nodeTypeMask = NodeTest.BITMASK_ANY_KIND;
            }
        }

        // Translates the steps of axes that cannot be evaluated while
        // streaming into steps relative to their ancestors or to a new
        // initial document step.
        private void translateAxisSteps(Tree tree
                , UnsynchronizedStack ancestors
                , Step step)
                throws XQueryException
        {
            boolean ancestorDescendants;

            // At most one move per pass, since a move changes the branches the running traversal
            // is walking. The caller's loop starts a new pass while anything changed.
            if (this.changed)
            {
                return;
            }

            // For axis 16 there are four cases. If an ancestor has bit 8 set and the depth is
            // above 1, the step is dropped and the first step gains an axis 9 any-node child.
            // Otherwise, under an axis 2 parent, an any-kind step hands its next steps to the
            // grandparent. Failing that, with depth above 2, the step moves to the
            // great-grandparent with axis 2. Failing all of these, it moves below a new initial
            // document step with axis 9.
            if (step.axis == Step.BITMASK_PARENT)
            {
                ancestorDescendants = false;
                Iterator ancestorIter = ancestors.iterator();
                while (ancestorIter.hasNext())
                {
                    Step ancestor = (Step) ancestorIter.next();
                    if ((ancestor.axis & Step.BITMASK_DESCENDANT) > 0)
                    {
                        ancestorDescendants = true;
                        break;
                    }
                }

                assert ancestors.empty() == false;
                Step parentStep = (Step) ancestors.peek();
                if (ancestorDescendants && ancestors.size() > 1)
                {
                    // The step's own next steps are dropped with it. The axis 9 any-node step
                    // added to the first step takes their place.
                    parentStep.removeNextStep(step);

                    // Add a step selecting any node to the first step
                    // of the tree...
                    short axis = Step.BITMASK_DESCENDANT_OR_SELF;
                    tree.firstSteps[0].addNextStep(new Step(axis
                            , NodeTestFactory.createAnyTest(NodeTest.BITMASK_ANY_KIND)));

                } else
                {
                    if (parentStep.axis == Step.BITMASK_CHILD
                            && step.nodeTest.isAnyKindTest()
                            && ancestors.size() > 1)
                    {
                        // The next steps of the step are moved to the
                        // grandparent step.
                        Object poppedParent = ancestors.pop();
                        // The parent is popped only to peek further up and is pushed back
                        // afterwards, so the stack stays balanced for the visit in progress.
                        assert step.hasListeners() == false;

                        parentStep.removeNextStep(step);
                        Step grandParentStep = (Step) ancestors.peek();

                        grandParentStep.addNextSteps(step.nextSteps);
                        ancestors.push(poppedParent);

                    } else
                    {
                        if (parentStep.axis == Step.BITMASK_CHILD
                                && ancestors.size() > 2)
                        {
                            // The step is moved to the great grandparent step.
                            Object poppedParent = ancestors.pop();
                            assert step.hasListeners() == false;

                            parentStep.removeNextStep(step);
                            Object poppedGrandParent = ancestors.pop();
                            Step greatGrandParentStep = (Step) ancestors.peek();

                            step.axis = Step.BITMASK_CHILD;
                            greatGrandParentStep.addNextStep(step);
                            ancestors.push(poppedGrandParent);
                            ancestors.push(poppedParent);
                        } else
                        {
                            Step firstStep = ProjectionCompiler.createInitialDocumentStep(tree);

                            parentStep.removeNextStep(step);
                            step.axis = Step.BITMASK_DESCENDANT_OR_SELF;
                            firstStep.addNextStep(step);
                        }
                    }
                }
                this.changed = true;
                return;
            }

            // A descendant step of a name test is taken as descendant-or-self::node()/child::, the
            // form of //, so that reducePaths folds it back only where no child path of that test
            // beside it reads the nodes between as parents.
            if (step.axis == Step.BITMASK_DESCENDANT
                    && step.nodeTest.isNodeKindTest() == false
                    && ancestors.empty() == false)
            {
                Step parentStep = (Step) ancestors.peek();
                parentStep.removeNextStep(step);
                step.axis = Step.BITMASK_CHILD;
                parentStep.addNextStep(new Step(Step.BITMASK_DESCENDANT_OR_SELF
                        , NodeTestFactory.createAnyTest(NodeTest.BITMASK_ANY_KIND))).addNextStep(step);
                this.changed = true;
                return;
            }

            // Each move adds another first step to the tree. Equal first steps can be merged later
            // in the union phase.
            if (step.axis == Step.BITMASK_ANCESTOR
                    || step.axis == Step.BITMASK_ANCESTOR_OR_SELF
                    || step.axis == Step.BITMASK_FOLLOWING
                    || step.axis == Step.BITMASK_FOLLOWING_SIBLING
                    || step.axis == Step.BITMASK_PRECEDING
                    || step.axis == Step.BITMASK_PRECEDING_SIBLING)
            {
                Step firstStep = ProjectionCompiler.createInitialDocumentStep(tree);

                // The step is moved to a new initial document step.
                assert ancestors.empty() == false;
                Step parentStep = (Step) ancestors.peek();

                parentStep.removeNextStep(step);
                // The moved step still starts at the nodes of the parent step: like those of a
                // positional step, they keep their parents, so no reduction folds the path away.
                parentStep.positional = true;
                step.axis = Step.BITMASK_DESCENDANT_OR_SELF;
                firstStep.addNextStep(step);
                this.changed = true;
            }
        }

        // If a step is followed by a "self::" step, the self step
        // can be merged into its parent by a union of the node tests.
        private void translateSelfSteps(Tree tree
                , UnsynchronizedStack ancestors
                , Step step)
        {
            // A merge requires that a parent exists, that this step is its only next step, that
            // its axis is 1, 2, 8 or 9, that it has no listeners, and that the node tests have a
            // union. The parent then takes the step's listeners and next steps.
            Step parent;
            short unionAxis;
            NodeTest unionTest;
            boolean canMerge;

            // Only self steps are translated...
            if (step.axis != Step.BITMASK_SELF)
            {
                return;
            }

            // Initial self steps cannot be translated.
            if (ancestors.empty())
            {
                return;
            }

            // Steps having more than one next branches cannot be translated.
            parent = (Step) ancestors.peek();
            if (parent.nextSteps.length > 1)
            {
                return;
            }

            canMerge = true;

            // Combining a anything except the following axis isn't possible.
            unionAxis = (short) 0;
            switch (parent.axis)
            {
            case Step.BITMASK_SELF:
            case Step.BITMASK_CHILD:
            case Step.BITMASK_DESCENDANT:
            case Step.BITMASK_DESCENDANT_OR_SELF:
                unionAxis = parent.axis;
                break;
            }

            unionTest = null;
            if (unionAxis == 0)
            {
                canMerge = false;
            } else
            {
                // A null union means the tests cannot be combined, and nothing changes.
                unionTest = parent.nodeTest.union(step.nodeTest, NodeTest.UNION_MOST_SPECIFIC);
                if (unionTest == null)
                {
                    canMerge = false;
                }
            }

            if (canMerge && parent.listeners == null)
            {
                // Let's replace the parent by its union...
                parent.axis = unionAxis;
                parent.nodeTest = unionTest;
                parent.listeners = step.listeners;

                Step removedStep = parent.removeNextStep(step);
                assert removedStep != null;

                for (int nextIx = 0; nextIx < step.nextSteps.length; nextIx++)
                {
                    parent.addNextStep(step.nextSteps[nextIx]);
                }
                this.changed = true;
            }
        }

        // A node kind step whose next steps can take over its axis is
        // removed from the path.
        private void reducePaths(Tree tree
                , UnsynchronizedStack ancestors
                , Step step)
                throws XQueryException
        {
            // Lifts the next steps of an axis 9 node kind step into its parent. Example: P / (axis
            // 9, node kind) / (axis 2, name a) becomes P / (axis 8, name a); a next step on axis 1
            // or 9 takes axis 9. Every next step must share a mask bit with the step, avoid axis 4,
            // carry listeners only on axis 1, not be positional, and not be a node kind step with
            // children on an axis without bit 8. A sibling of the step with an equal node test
            // must itself use the axis the next step takes, as must a step of that test further
            // down the sibling's path.
            Step siblingStep;
            Step parentStep;
            Step nextStep;
            NodeTest nextNodeTest;
            final short wildCardAxis = Step.BITMASK_DESCENDANT_OR_SELF;

            if (step.axis == wildCardAxis
                    && step.nodeTest.isNodeKindTest()
                    && step.nextSteps.length > 0
                    && step.listeners == null
                    && ancestors.empty() == false)
            {
                int nodeTypeMask = step.nodeTest.nodeTypeMask;
                parentStep = (Step) ancestors.peek();

                for (int stepIx2 = 0; stepIx2 < step.nextSteps.length; stepIx2++)
                {
                    nextStep = step.nextSteps[stepIx2];
                    nextNodeTest = nextStep.nodeTest;
                    int nodeTypeMask2 = nextNodeTest.nodeTypeMask;

                    // The node type masks must be compatible.
                    if ((nodeTypeMask & nodeTypeMask2) == 0)
                    {
                        // Any next step that fails a check leaves the whole step unchanged.
                        return;
                    }

                    if (nextStep.axis == Step.BITMASK_ATTRIBUTE)
                    {
                        return;
                    }

                    // Any listening step's output cannot be reduced...
                    if (nextStep.listeners != null
                            && nextStep.axis != Step.BITMASK_SELF)
                    {
                        return;
                    }

                    if ((nextStep.axis & Step.BITMASK_DESCENDANT) == 0
                            && nextStep.nodeTest.isNodeKindTest()
                            && nextStep.nextSteps.length > 0)
                    {
                        return;
                    }

                    // Positional steps cannot be reduced...
                    if (nextStep.positional)
                    {
                        return;
                    }

                    for (int stepIy = 0; stepIy < parentStep.nextSteps.length; stepIy++)
                    {
                        siblingStep = parentStep.nextSteps[stepIy];
                        if (step != siblingStep)
                        {
                            // Steps may be equal, but the sibling axis need
                            // to be the same, and so must that of an equal step
                            // further down the sibling's path...
                            if (hasEqualStepOnOtherAxis(siblingStep, nextNodeTest,
                                    (nextStep.axis & Step.BITMASK_SELF) | Step.BITMASK_DESCENDANT))
                            {
                                return;
                            }
                        }
                    }
                }

                // Tree can be simplified: the next steps take over the axis
                // of the step, with the self axis only if they had it.
                for (int stepIx2 = 0; stepIx2 < step.nextSteps.length; stepIx2++)
                {
                    nextStep = step.nextSteps[stepIx2];
                    // The next steps take over axis 9 or 8 before they are moved to the parent.
                    nextStep.axis = (short) ((nextStep.axis & Step.BITMASK_SELF) | Step.BITMASK_DESCENDANT);
                }

                if (parentStep == null)
                {
                    tree.removeFirstStep(step);
                    for (int stepIx2 = 0; stepIx2 < step.nextSteps.length; stepIx2++)
                    {
                        nextStep = step.nextSteps[stepIx2];
                        tree.addFirstStep(nextStep);
                    }

                } else
                {
                    parentStep.removeNextStep(step);
                    for (int stepIx2 = 0; stepIx2 < step.nextSteps.length; stepIx2++)
                    {
                        nextStep = step.nextSteps[stepIx2];
                        parentStep.addNextStep(nextStep);
                    }
                }
                this.changed = true;
            }
        }

        // Whether the step or a step below it has an equal node test on an axis other than the
        // given one: such a child path reads the nodes between as parents, so they must stay in
        // the projection.
        private static boolean hasEqualStepOnOtherAxis(Step step, NodeTest nodeTest, int axis)
        {
            if (nodeTest.equals(step.nodeTest) && step.axis != axis)
            {
                return true;
            }
            for (int stepIx = 0; stepIx < step.nextSteps.length; stepIx++)
            {
                if (hasEqualStepOnOtherAxis(step.nextSteps[stepIx], nodeTest, axis))
                {
                    return true;
                }
            }
            return false;
        }

        // Try to unify steps with the same node test...
        private Step[] unionSteps(Step[] steps)
                throws XQueryException
        {
            // Merges pairs of steps whose axes have a union and whose node tests are equal, until
            // no pair merges. Two steps that both have listeners stay apart, as do two axis 9 node
            // kind steps when either has positional next steps. The merged step is positional if
            // either was, and it takes the first non-null listeners.
            Step step1;
            Step step2;
            boolean changed;

            // An empty array is returned as it is.
            if (steps.length == 0)
            {
                return steps;
            }

            do
            {
                changed = false;

                for (int stepIy = 0; stepIy < steps.length; stepIy++)
                {
                    step1 = steps[stepIy];

                    for (int stepIx = 0; stepIx < steps.length; stepIx++)
                    {
                        step2 = steps[stepIx];

                        // Both checks are needed. After a merge at stepIy with a lower stepIx, the
                        // merged step shifts one place down and stepIy no longer points at it, so
                        // only the identity test catches the self-pair.
                        if (stepIx == stepIy || step1 == step2)
                        {
                            continue;
                        }

                        if (step1.listeners != null
                                && step2.listeners != null)
                        {
                            // Output of both steps needed...
                            continue;
                        }

                        short unionAxis = Step.
                                unionAxis(step1.axis, step2.axis);
                        // A listening step keeps its axis, as in reducePaths: a wider union would
                        // hand its listener the nodes of the other step's axis too.
                        // A leaf step keeps the nodes of its own axis: unioned into a wider step
                        // with next steps, the node kind step of a // path, reducePaths would fold
                        // that step away and those nodes with it.
                        if (unionAxis == 0
                                || step1.listeners != null && unionAxis != step1.axis
                                || step2.listeners != null && unionAxis != step2.axis
                                || step1.nextSteps.length == 0 && step2.nextSteps.length > 0
                                        && unionAxis != step1.axis
                                || step2.nextSteps.length == 0 && step1.nextSteps.length > 0
                                        && unionAxis != step2.axis)
                        {
                            continue;
                        }

                        NodeTest unionNodeTest = null;
                        unionNodeTest = step1.nodeTest.equals(step2.nodeTest)
                                ? step1.nodeTest
                                : null;

                        if (unionNodeTest == null)
                        {
                            continue;
                        }

                        if (step1.axis == Step.BITMASK_DESCENDANT_OR_SELF
                            && step1.nodeTest.isNodeKindTest()
                            && step2.axis == Step.BITMASK_DESCENDANT_OR_SELF
                            && step2.nodeTest.isNodeKindTest())
                        {
                            boolean cont = false;

                            if (!cont)
                            {
                                for (int ix = 0; ix < step1.nextSteps.length; ix++)
                                {
                                    if (step1.nextSteps[ix].positional)
                                    {
                                        cont = true;
                                        break;
                                    }
                                }
                            }

                            if (!cont)
                            {
                                for (int ix = 0; ix < step2.nextSteps.length; ix++)
                                {
                                    if (step2.nextSteps[ix].positional)
                                    {
                                        cont = true;
                                        break;
                                    }
                                }
                            }

                            if (cont)
                            {
                                continue;
                            }
                        }

                        // Recursive steps don't need next steps to be added if they are
                        // any kind tests...
                        boolean addNextSteps = true;
                        // A leaf any-kind step on an axis with bit 8 already reaches everything
                        // below it. So the next steps of both sides are dropped, unless some of
                        // them have listeners.
                        if (((step1.axis & Step.BITMASK_DESCENDANT) != 0
                             && step1.nodeTest.isAnyKindTest()
                             && step1.nextSteps.length == 0)
                            || ((step2.axis & Step.BITMASK_DESCENDANT) != 0
                            && step2.nodeTest.isAnyKindTest()
                                && step2.nextSteps.length == 0))
                        {
                            addNextSteps = false;
                            for (int ix = 0; ix < step1.nextSteps.length; ix++)
                            {
                                if (step1.nextSteps[ix].hasListeners())
                                {
                                    addNextSteps = true;
                                    break;
                                }
                            }
                            for (int ix = 0; ix < step2.nextSteps.length; ix++)
                            {
                                if (step2.nextSteps[ix].hasListeners())
                                {
                                    addNextSteps = true;
                                    break;
                                }
                            }
                        }

                        Step unionStep = new Step(unionAxis, unionNodeTest);
                        unionStep.positional = step1.positional || step2.positional;
                        if (step1.listeners != null)
                        {
                            unionStep.listeners = step1.listeners;
                        } else
                        {
                            if (step2.listeners != null)
                            {
                                unionStep.listeners = step2.listeners;
                            }
                        }
                        if (addNextSteps)
                        {
                            unionStep.addNextSteps(step1.nextSteps);
                            unionStep.addNextSteps(step2.nextSteps);
                        }
                        step1 = unionStep;
                        // Worked example: merging index 0 with index 2 of [A, B, C] gives [A+C,
                        // B]. stepIx is then decremented so the element moved into its slot is
                        // compared too.
                        steps[stepIy] = unionStep;

                        Step[] oldSteps = steps;
                        steps = new Step[oldSteps.length - 1];
                        System.arraycopy(oldSteps, 0, steps, 0, stepIx);
                        System.arraycopy(oldSteps
                                , stepIx + 1
                                , steps
                                , stepIx
                                , steps.length - stepIx);
                        stepIx--;
                        changed = true;
                    }
                }
            } while (changed);
            return steps;
        }

        // Removes the steps that don't change the projection:
        // - node kind steps whose next steps guarantee a restricted node
        //   type are reduced;
        // - steps covered by a step selecting any node are removed;
        // - attribute steps without listeners are removed.
        private Step[] removeRedundantSteps(Tree tree, Step[] steps)
                throws XQueryException
        {
            // Handles one next-step array of a visited step. Steps with listeners are never
            // removed or reduced.
            int nodeTypeMask;
            int nodeTypeMask2;
            int stepIx;
            Step step;
            Step nextStep;
            Step siblingStep;

            assert steps != null;

            for (int stepIy = 0; stepIy < steps.length; stepIy++)
            {
                step = steps[stepIy];

                // Steps with listeners are kept.
                if (step.hasListeners())
                {
                    continue;
                }

                if (step.axis == Step.BITMASK_DESCENDANT_OR_SELF
                    && step.nodeTest.isNodeKindTest())
                {
                    boolean reduceChildSteps = false;
                    nodeTypeMask = step.nodeTest.nodeTypeMask;
                    if (step.nodeTest.nodeTypeMask != NodeTest.BITMASK_ANY_KIND
                            && step.nextSteps.length == 1
                            && step.nextSteps[0].axis == Step.BITMASK_DESCENDANT
                            && step.nextSteps[0].nodeTest.isAnyKindTest()
                            && step.nextSteps[0].nextSteps.length == 0)
                    {
                        reduceChildSteps = false;

                    } else if (step.nextSteps.length > 0)
                    {
                        // First see if there is 'a restricted path' in
                        // the next steps of the step...
                        int specificMask = 0;
                        // A leaf next step of mask 255 keeps nodes of every kind, not only the
                        // parents of further steps, so it allows no narrower mask.
                        boolean anyKindLeaf = false;
                        // Narrows the step to the one specific mask found among its non-attribute
                        // next steps. Example: a mask 255 step with next steps of masks 2 and 255
                        // becomes an any-test of mask 2, and its next steps are replaced by their
                        // own next steps. A second, different specific mask, one disjoint from
                        // the step's mask, or a narrower mask beside a leaf step of mask 255 (the
                        // node() leaf of a text() test, which the narrowed step would drop) stops
                        // the reduction.
                        for (int nextStepIx = 0; nextStepIx < step.nextSteps.length; nextStepIx++)
                        {
                            nextStep = step.nextSteps[nextStepIx];
                            nodeTypeMask2 = nextStep.nodeTest.nodeTypeMask;

                            // Attributes don't have any influence here.
                            if (nodeTypeMask2 == NodeTest.BITMASK_ATTRIBUTE)
                            {
                                continue;
                            }

                            if (nodeTypeMask2 != NodeTest.BITMASK_ANY_KIND)
                            {
                                if (specificMask == 0)
                                {
                                    // Initial specific mask...
                                    specificMask = nodeTypeMask2;

                                } else
                                {
                                    // More than one kind of node type mask, or
                                    // a node type that doesn't match the step.
                                    if (specificMask != nodeTypeMask2
                                            || (nodeTypeMask & nodeTypeMask2) == 0)
                                    {
                                        reduceChildSteps = false;
                                        break;
                                    }
                                }
                            } else if (nextStep.nextSteps.length == 0)
                            {
                                anyKindLeaf = true;
                            }
                            reduceChildSteps = true;
                            nodeTypeMask
                                    = (nodeTypeMask2 != NodeTest.BITMASK_ANY_KIND)
                                    ? nodeTypeMask2
                                    : nodeTypeMask;
                        }
                        if (anyKindLeaf && nodeTypeMask != NodeTest.BITMASK_ANY_KIND)
                        {
                            reduceChildSteps = false;
                        }
                    }

                    if (reduceChildSteps == true)
                    {
                        step.nodeTest = NodeTestFactory.createAnyTest(nodeTypeMask);
                    }

                    // Positional next steps cannot be reduced...
                    boolean positional = false;
                    // A positional next step keeps the next steps in place, and the siblings are
                    // left untouched.
                    for (int nextStepIx = 0; nextStepIx < step.nextSteps.length; nextStepIx++)
                    {
                        nextStep = step.nextSteps[nextStepIx];
                        if (nextStep.positional)
                        {
                            positional = true;
                            break;
                        }
                    }
                    if (positional)
                    {
                        continue;
                    }

                    assert step.hasListeners() == false;

                    if (reduceChildSteps)
                    {
                        Step[] nextSteps = step.nextSteps;
                        step.clearNextSteps();
                        for (int nextStepIx = 0; nextStepIx < nextSteps.length; nextStepIx++)
                        {
                            step.addNextSteps(nextSteps[nextStepIx].nextSteps);
                        }
                        this.changed = true;
                    }

                    // An axis 9 any-kind step covers the node itself and its descendants, so among
                    // its siblings only those with listeners are kept.
                    if (step.nodeTest.isAnyKindTest())
                    {
                        // Only the current step and the steps with
                        // listeners are kept...
                        Step[] reducedSteps = new Step[1];
                        reducedSteps[0] = step;

                        for (int stepIz = 0; stepIz < steps.length; stepIz++)
                        {
                            Step stepz = steps[stepIz];
                            if (stepz != step && stepz.hasListeners())
                            {
                                Step[] previousReduced = reducedSteps;
                                reducedSteps = new Step[previousReduced.length + 1];
                                System.arraycopy(previousReduced
                                        , 0
                                        , reducedSteps
                                        , 0
                                        , previousReduced.length);
                                reducedSteps[previousReduced.length] = stepz;
                            }
                        }
                        return reducedSteps;
                    }
                    // Returns after the first axis 9 node kind step without positional next steps.
                    // Later steps in the array are not examined in this call.
                    return steps;

                } else
                {
                    if (step.axis == Step.BITMASK_DESCENDANT
                            && step.nodeTest.isAnyKindTest())
                    {
                        // The sibling steps covered by this step are removed.
                        for (stepIx = 0; stepIx < steps.length; stepIx++)
                        {
                            siblingStep = steps[stepIx];
                            if (step != siblingStep
                                    && siblingStep.hasListeners() == false)
                            {
                                // A sibling without listeners is removed when its axis folds into
                                // axis 8 under Step.unionAxis. stepIx is decremented so the slot
                                // that now holds the next sibling is checked.
                                if (Step.unionAxis(step.axis, siblingStep.axis)
                                        == step.axis)
                                {
                                    Step[] oldSteps = steps;
                                    steps = new Step[oldSteps.length - 1];
                                    System.arraycopy(oldSteps, 0, steps, 0, stepIx);
                                    System.arraycopy(oldSteps
                                            , stepIx + 1
                                            , steps
                                            , stepIx
                                            , steps.length - stepIx);

                                    stepIx--;
                                }
                            }
                        }

                    } else
                    {
                        if (step.axis == Step.BITMASK_ATTRIBUTE)
                        {
                            // The attribute step is removed from the steps.
                            assert step.hasListeners() == false;
                            Step[] oldSteps = steps;
                            steps = new Step[oldSteps.length - 1];
                            System.arraycopy(oldSteps, 0, steps, 0, stepIy);
                            System.arraycopy(oldSteps
                                    , stepIy + 1
                                    , steps
                                    , stepIy
                                    , steps.length - stepIy);
                            // Stays on this slot, which now holds the following step.
                            stepIy--;
                        }
                    }
                }
            }

            return steps;
        }

        // The steps of the tree need to be finished, before they can be
        // used by the evaluator.
        private void finalizeSteps(Tree tree
                , UnsynchronizedStack ancestors
                , Step step)
        {
            // Runs once per step reached by the traversal, after all structural changes are done.
            tree.nrOfSteps++;
            step.nodeTest.finalize(tree);
        }
    }

    // A visitor that finds the steps of a projection tree matched by
    // an expression.
    final static class FindStepVisitor
            extends AllExpressionVisitor
            implements AllExpressionVisitor.Functor
    {
        private final Tree tree;
        /**
         * Set by the caller before visiting. matchedSteps receives the current steps when this
         * expression is post-visited with a non-empty context; a later match overwrites an earlier
         * one.
         */
        public Expression exprToFind;
        public Step[] matchedSteps;
        private Step[] currentSteps;
        /**
         * These contexts are reused for every match and their fields are overwritten on each call,
         * so a context is valid only until the next match.
         */
        protected final NodeTest.MatchContext attributeContext
                = new NodeTest.MatchContext(NodeTest.BITMASK_ATTRIBUTE);
        protected final NodeTest.MatchContext elementContext
                = new NodeTest.MatchContext(NodeTest.BITMASK_ELEMENT);
        protected final NodeTest.MatchContext piContext
                = new NodeTest.MatchContext(NodeTest.BITMASK_PI);

        /**
         * Set while a native call's arguments are visited.
         */
        private boolean inNativeFunctionCall;
        private final Map symbolTable;

        FindStepVisitor(Tree tree, Step[] initialSteps)
        {
            assert tree != null;

            this.symbolTable = new HashMap();
            this.tree = tree;
            this.currentSteps = Step.EMPTY_ARRAY;
            this.inNativeFunctionCall = false;
            setPrePostFunction(this);
            // A null initialSteps starts the walk at the tree's first steps.
            if (initialSteps == null)
            {
                this.currentSteps = tree.firstSteps;
            } else
            {
                this.currentSteps = initialSteps;
            }
        }

        public void fPre(Expression expression)
                throws XQueryException
        {
        }

        public void fPost(Expression expression)
                throws XQueryException
        {
            if (expression == this.exprToFind
                    && this.currentSteps.length > 0)
            {
                this.matchedSteps = this.currentSteps;
            }
        }

        public void visit(AxisStep expression)
                throws XQueryException
        {
            short axis
                    = Step.convertExpressionAxisToStepAxis(expression.getAxis());
            Expression nodeTest = expression.getNodeTest();
            match(axis, nodeTest);
            super.visit(expression);
        }

        private void match(short axis, Expression expression)
                throws XQueryException
        {
            assert expression != null;

            NodeTest.MatchContext matchContext = null;

            switch (expression.getExpressionKind())
            {
            case Expression.ANY_KIND_TEST:
                matchContext = NodeTest.MatchContext.AnyKindContext;
                break;

            case Expression.ATTRIBUTE_TEST:
                AttributeTest at = (AttributeTest) expression;
                matchContext = this.attributeContext;
                // A wildcard name is matched with the attribute context of no name, as * is.
                if (at.isAttributeNameWildcard())
                {
                    matchContext.localPart = "";
                    matchContext.namespaceURI = "";
                    matchContext.schemaType = NodeTest.NO_SCHEMA_TYPE;
                    break;
                }
                QName aqn = at.getAttributeName();
                matchContext.localPart = intern(aqn.getLocalPart());
                matchContext.namespaceURI = aqn.getNamespaceURI();
                matchContext.namespaceURI
                        = intern(matchContext.namespaceURI == null
                        ? ""
                        : matchContext.namespaceURI);
                matchContext.schemaType = NodeTest.toSchemaType(at.getTypeName());
                break;

            case Expression.COMMENT_TEST:
                matchContext = NodeTest.MatchContext.AnyCommentContext;
                break;

            case Expression.DOCUMENT_TEST:
                matchContext = NodeTest.MatchContext.AnyDocumentContext;
                break;

            case Expression.ELEMENT_TEST:
                ElementTest et = (ElementTest) expression;
                if (et.isElementNameWildcard())
                {
                    // Elements of any name, as for *, not nodes of any kind.
                    matchContext = this.elementContext;
                    matchContext.localPart = "";
                    matchContext.namespaceURI = "";
                    matchContext.schemaType = NodeTest.NO_SCHEMA_TYPE;
                    break;
                }
                matchContext = this.elementContext;
                QName eqn = et.getElementName();
                matchContext.localPart = intern(eqn.getLocalPart());
                matchContext.namespaceURI = eqn.getNamespaceURI();
                matchContext.namespaceURI
                        = intern(matchContext.namespaceURI == null
                        ? ""
                        : matchContext.namespaceURI);
                matchContext.schemaType = NodeTest.toSchemaType(et.getTypeName());
                break;

            case Expression.NAME_TEST:
                NameTest nt = (NameTest) expression;
                matchContext = ((axis == Step.BITMASK_ATTRIBUTE)
                        ? this.attributeContext
                        : this.elementContext);
                // Both name fields are cleared first, so values left by the previous match do not
                // carry over.
                matchContext.namespaceURI = "";
                matchContext.localPart = "";
                matchContext.schemaType = NodeTest.NO_SCHEMA_TYPE;
                QName qnt = nt.getName();
                if (nt.isAnyQName())
                {
                    // * takes the nodes of its axis' kind of any name: the context of that kind
                    // with the names cleared above. The any-kind context would also find the
                    // comment() or text() step of another path over the same nodes.
                    matchContext.schemaType = NodeTest.NO_SCHEMA_TYPE;
                } else
                {
                    if (nt.isAnyLocalPart())
                    {
                        matchContext.namespaceURI = intern(qnt.getNamespaceURI());
                    } else
                    {
                        if (nt.isAnyPrefix())
                        {
                            matchContext.localPart = intern(qnt.getLocalPart());
                        } else
                        {
                            matchContext.localPart = intern(qnt.getLocalPart());
                            matchContext.namespaceURI = qnt.getNamespaceURI();
                            matchContext.namespaceURI
                                    = intern(matchContext.namespaceURI == null
                                    ? ""
                                    : matchContext.namespaceURI);
                        }
                    }
                }
                break;

            case Expression.PI_TEST:
                PITest pit = (PITest) expression;
                matchContext = this.piContext;
                this.piContext.target = intern(pit.getPITarget());
                break;

            case Expression.TEXT_TEST:
                matchContext = NodeTest.MatchContext.AnyTextContext;
                break;

            default:
                assert false;
            }

            assert matchContext != null;
            this.currentSteps
                    = AbstractProjectingImpl.evaluateNextSteps(axis
                    , matchContext
                    , this.currentSteps);
        }

        public void visit(FunctionCall expression)
                throws XQueryException
        {
            Boolean saved = null;
            // The document function and native function calls start at
            // the document root of the tree...
            switch (expression.getBuiltInFunction())
            {
            // Document and native calls must be visited with no context; they restart at the
            // tree's first steps.
            case BuiltInFunctions.FN_DOC:
                assert this.currentSteps == Step.EMPTY_ARRAY;
                this.currentSteps
                        = AbstractProjectingImpl.evaluate(NodeTest.MatchContext.AnyDocumentContext
                        , this.tree.firstSteps);
                break;

            case -1:
                if (expression.isNative())
                {
                    assert this.currentSteps == Step.EMPTY_ARRAY;
                    this.currentSteps
                            = AbstractProjectingImpl.evaluate(NodeTest.
                            MatchContext.AnyDocumentContext
                            , this.tree.firstSteps);
                    // Saved as a Boolean so that nested native calls restore the outer value.
                    saved = this.inNativeFunctionCall;
                    this.inNativeFunctionCall = true;
                }
                break;

            case BuiltInFunctions.FN_DATA:
                break;

            // Any other built-in violates this visitor's precondition.
            default:
                assert false;

            }

            super.visit(expression);

            if (saved != null)
            {
                this.inNativeFunctionCall = saved;
            }
        }

        public void visit(VarName expression)
                throws XQueryException
        {
            // External variables relate to the document too...
            VarDecl varDecl = expression.getVariableDeclaration();
            // Outside native calls, an external prolog variable restarts at the document; inside
            // one, it keeps the current context.
            if (varDecl.isExternal()
                    && (this.inNativeFunctionCall == false))
            {
                assert varDecl.isProlog();
                assert this.currentSteps == Step.EMPTY_ARRAY;
                this.currentSteps
                        = AbstractProjectingImpl.evaluate(NodeTest.MatchContext.AnyDocumentContext
                        , this.tree.firstSteps);
            }
            super.visit(expression);
        }

        /**
         * Per-visitor table: equal names passed here come back as one String instance, and null
         * stays null.
         */
        private String intern(String s)
        {
            if (s == null)
            {
                return null;
            }
            String interned = (String) this.symbolTable.get(s);
            if (interned == null)
            {
                interned = s;
                this.symbolTable.put(interned, interned);
            }
            assert interned != null;
            return interned;
        }

    }

    // Ensure that we cannot create new instances of this class.
    private ProjectionCompiler()
    {
    }

}
